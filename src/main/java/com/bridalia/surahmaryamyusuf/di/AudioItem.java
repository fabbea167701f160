/*
 * Holds a track's fields, which do not change after construction, and carries them between
 * components as a Parcelable. The type alone decides whether the track is an asset, whether it can
 * be cached (only STREAM) and whether its URI goes into a share.
 */
package com.bridalia.surahmaryamyusuf.di;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset's URI is a file name under the playlist's asset folder.
 */
public class AudioItem implements Parcelable {
	private final String uri;
	private final String title;
	private final String artist;
	private final String rating;
	private final String duration;
	private final String description;
	private final TrackType type;

	public AudioItem(String uri, String title, String artist, String rating, String duration,
			String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.artist = artist;
		this.rating = rating;
		this.duration = duration;
		this.description = description;
		this.type = type;
	}

	public String getUri() {
		return uri;
	}

	public String getTitle() {
		return title;
	}

	public String getArtist() {
		return artist;
	}

	public String getRating() {
		return rating;
	}

	public String getDuration() {
		return duration;
	}

	public String getDescription() {
		return description;
	}

	public TrackType getType() {
		return type;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	public boolean isCacheable() {
		return type == TrackType.STREAM;
	}

	public boolean includeUriInShare() {
		return !isAsset();
	}

	/** True for the same object, or two items with equal URIs. */
	public static boolean isSame(AudioItem a, AudioItem b) {
		// Two distinct items with null URIs are not the same; two null items are, through a == b.
		return a == b || (a != null && b != null && a.uri != null && a.uri.equals(b.uri));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The seven fields go out in the order createFromParcel reads them back; type must not be
		// null, since its name is written.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(artist);
		out.writeString(rating);
		out.writeString(duration);
		out.writeString(description);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates these arguments left to right, so each readString fills the
			// constructor parameter in the order the fields were written.
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), TrackType.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
