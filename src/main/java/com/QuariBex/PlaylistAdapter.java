/*
 * Each list position maps straight to Playlist.getItem(position), so rows follow the playlist's
 * display order and never its shuffled play order. The current index and player state are read
 * again on every getView, so after they change the owner must call notifyDataSetChanged or
 * setPlaylist for the bold title and the mark to move. Rows are recycled through convertView, so
 * every view a row touches is set on each call.
 */
package com.QuariBex;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * List rows of a playlist, in its display order: the title, the description, and on the current
 * track a bold title and a mark of the player's state (play while preparing or playing, pause
 * while paused).
 */
class PlaylistAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final int rowLayout;
	private Playlist playlist;

	PlaylistAdapter(Context context, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (playlist == null) ? 0 : playlist.size();
	}

	@Override
	public Object getItem(int position) {
		return (playlist == null) ? null : playlist.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not survive a change to the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = (convertView != null) ? convertView : inflater.inflate(rowLayout, parent, false);
		AudioItem item = playlist.getItem(position);
		String title = item.getTitle();
		TextView titleView = (TextView) row.findViewById(R.id.row_title);
		// A track with an empty title shows its URI instead.
		titleView.setText((title.length() > 0) ? title : item.getUri());
		titleView.setTypeface(playlist.isCurrentIndex(position) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		TextView description = (TextView) row.findViewById(R.id.row_description);
		description.setText(item.getDescription());
		description.setVisibility((item.getDescription().length() > 0) ? View.VISIBLE : View.GONE);
		ImageView indicator = (ImageView) row.findViewById(R.id.row_indicator);
		PlayerState state = playlist.getPlayerState();
		// Stopped hides the mark even on the current track, and Preparing shows the play icon like
		// Playing. INVISIBLE, unlike GONE, keeps the icon's space in the row.
		if (playlist.isCurrentIndex(position) && (state != PlayerState.Stopped)) {
			indicator.setImageResource((state == PlayerState.Paused) ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
			indicator.setVisibility(View.VISIBLE);
		} else {
			indicator.setVisibility(View.INVISIBLE);
		}
		return row;
	}
}
