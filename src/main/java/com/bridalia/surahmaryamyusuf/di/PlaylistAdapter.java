/*
 * Adapts a Playlist to a list view: getCount sizes the list from the playlist, getView fills each
 * row with its item's title and marks the row whose position is the current index, and setPlaylist
 * swaps the backing playlist and redraws. A null playlist gives an empty list because getCount
 * returns zero.
 */
package com.bridalia.surahmaryamyusuf.di;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/** Lists a playlist's track titles, the current track in bold on a tinted background. */
public class PlaylistAdapter extends BaseAdapter {
	// Translucent blue behind the current track.
	private static final int CURRENT_TRACK_COLOR = 0x6633B5E5;

	private final LayoutInflater inflater;
	private Playlist playlist;

	public PlaylistAdapter(Context context, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (playlist != null ? playlist.size() : 0);
	}

	@Override
	public Object getItem(int position) {
		return playlist.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled row when the list offers one; the layout's root must be a TextView
		// or this cast fails.
		TextView row = (TextView) (convertView != null ? convertView
				: inflater.inflate(R.layout.audio_list_item, parent, false));
		boolean current = playlist.isCurrent(position);
		row.setText(playlist.getItem(position).getTitle());
		// Both branches set typeface and background, so a recycled row that showed the current
		// track loses its bold and tint.
		row.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		row.setBackgroundColor(current ? CURRENT_TRACK_COLOR : 0);
		return row;
	}
}
