/*
 * Keeps the audio cache in memory as an insertion-ordered map from track URI to CacheItem and
 * answers the CacheStore calls from it. Every setter goes through item(), so setting any field of
 * an unknown URI adds an entry. The getters instead fall back to the shared empty CacheItem
 * without adding one. One byte layout serves both the private cache file, through write and read,
 * and the parcel, through writeToParcel and CREATOR.
 */
package com.bridalia.surahmaryamyusuf.di;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache as a map of track URI to CacheItem. It travels to the saver and back from the
 * loader as a parcelable extra; the callback stays with the map it was set on.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

	static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private CacheCallback callback;

	public AudioCacheMap() {
	}

	/** The item for the URI, added when missing. */
	private CacheItem item(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	@Override
	public boolean hasItem(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public boolean isSaved(String fromUri) {
		CacheItem item = items.get(fromUri);
		// Both checks are needed: an entry with a path that is not marked playable, or a playable
		// one whose path is "", does not count as saved.
		return item != null && item.playable && item.path.length() > 0;
	}

	@Override
	public void setPriority(String fromUri, int priority) {
		item(fromUri).priority = priority;
	}

	@Override
	public String getCachePath() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.bridalia.surahmaryamyusuf.di/cache/audio").getPath();
	}

	@Override
	public String getPath(String fromUri) {
		return getItem(fromUri).path;
	}

	@Override
	public String getAlias(String fromUri) {
		String path = getPath(fromUri);
		// For a path such as "/storage/x/audio/ab12_track.mp3", this gives "ab12_track.mp3".
		return path.length() > 0 ? new File(path).getName() : "";
	}

	@Override
	public ItemStatus getStatus(String fromUri) {
		return getItem(fromUri).status;
	}

	@Override
	public CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// A missing URI is not added here, and the same empty item is returned for every such URI.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public void setCallback(CacheCallback callback) {
		this.callback = callback;
	}

	@Override
	public void setPlayable(String fromUri, boolean playable) {
		item(fromUri).playable = playable;
	}

	@Override
	public void setPath(String fromUri, String path) {
		item(fromUri).path = path != null ? path : "";
	}

	@Override
	public void setStatus(String fromUri, ItemStatus itemStatus) {
		CacheItem item = item(fromUri);
		// The callback fires only on a real change, so setting the same status twice notifies
		// once.
		if (item.status != itemStatus) {
			item.status = itemStatus;
			if (callback != null) {
				callback.onStatusChanged(fromUri, itemStatus);
			}
		}
	}

	/** The URI's last path segment, made safe as a file name and prefixed by the URI's hash. */
	@Override
	public String generatePath(String fromUri) {
		String name = Uri.parse(fromUri).getLastPathSegment();
		if (name == null) {
			name = "";
		}
		name = Integer.toHexString(fromUri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getCachePath(), name).getPath();
	}

	@Override
	public void setItemStatusAt(String fromUri, int priority, ItemStatus itemStatus) {
		// Priority is set first, so a status callback that reads the item already sees the new
		// priority.
		setPriority(fromUri, priority);
		setStatus(fromUri, itemStatus);
	}

	/** Writes the items in the format read back by read. */
	void write(DataOutputStream out) throws IOException {
		// The layout is the entry count, then for each entry its key, path, status name, priority,
		// playable flag and playback position; read must take the fields in exactly this order.
		// writeUTF throws for a string over 65535 encoded bytes.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.path);
			out.writeUTF(item.status.name());
			out.writeInt(item.priority);
			out.writeBoolean(item.playable);
			out.writeInt(item.playbackPosition);
		}
	}

	static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			// item() reuses an existing entry, so a key repeated in the data leaves one entry
			// holding the later values.
			CacheItem item = map.item(in.readUTF());
			item.path = in.readUTF();
			// A status name that is not an ItemStatus constant throws IllegalArgumentException
			// rather than IOException.
			item.status = ItemStatus.valueOf(in.readUTF());
			item.priority = in.readInt();
			item.playable = in.readBoolean();
			item.playbackPosition = in.readInt();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/** The parcel carries the items in the file format of write and read. */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			write(new DataOutputStream(bytes));
		} catch (IOException e) {
			// Writing to memory does not fail.
			throw new IllegalStateException(e);
		}
		dest.writeByteArray(bytes.toByteArray());
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			try {
				// An IOException here means the bytes end early or are malformed; it is rethrown
				// unchecked because createFromParcel cannot declare it.
				return read(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
