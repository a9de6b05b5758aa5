package com.VallaNia.suratalkhafiterlengkap;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with the track's title; the current track is bold and marked with an arrow.
 * A tap selects the track, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	/** Told when a row is tapped */
	public interface TrackSelectionListener {
		void onTrackSelected(int index);
	}

	/** Fills the head of a row's context menu */
	public interface ContextMenuListener {
		void onTrackContextMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final TrackSelectionListener selectionListener;
	private final ContextMenuListener menuListener;

	Playlist playlist;

	PlaylistAdapter(Context context, TrackSelectionListener selectionListener, ContextMenuListener menuListener,
			Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.selectionListener = selectionListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;

		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(R.layout.audio_playlist_row, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentTrack(position);
		String title;

		if (item == null) {
			title = "";
		} else {
			title = item.title != null && item.title.length() > 0 ? item.title : item.name;
		}

		holder.title.setText(current ? "\u25B6 " + title : title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
	}

	/**
	 * Add the cache and playback items that onContextItemSelected handles in groups 11 to 19; the item id is the
	 * track index.
	 */
	private void addTrackItems(ContextMenu menu, int index) {
		AudioItem item = playlist.getItem(index);
		AudioService.PlaybackState state;

		if (item != null && item.isDownloadable() && !item.source.isLive()) {
			menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, index, 0, R.string.audio_context_menu_download);
			menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
			menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
		}

		// Only the playlist's current track has a play state of its own.
		state = playlist.isCurrentTrack(index) ? playlist.playbackState : AudioService.PlaybackState.Stopped;

		if (state == AudioService.PlaybackState.Playing) {
			menu.add(16, index, 0, R.string.audio_context_menu_pause);

		} else if (state == AudioService.PlaybackState.Paused) {
			menu.add(15, index, 0, R.string.audio_context_menu_resume);

		} else {
			menu.add(14, index, 0, R.string.audio_context_menu_play);
			return;
		}

		menu.add(17, index, 0, R.string.audio_context_menu_stop);
		menu.add(18, index, 0, R.string.audio_context_menu_play_from_start);
	}

	/** One track row */
	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;

		RowHolder(View view) {
			super(view);

			title = view.findViewById(R.id.row_title);

			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			int index = getAdapterPosition();

			if (index != RecyclerView.NO_POSITION) {
				selectionListener.onTrackSelected(index);
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			int index = getAdapterPosition();

			if (index != RecyclerView.NO_POSITION && playlist != null) {
				menuListener.onTrackContextMenu(menu, index);

				addTrackItems(menu, index);
			}
		}
	}
}
