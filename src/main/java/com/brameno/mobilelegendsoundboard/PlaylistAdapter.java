/*
 * Shows a Playlist as RecyclerView rows and routes taps and long presses to the screen. Binding
 * reads each item, plus the playlist's current index and playback state, only when a row is drawn,
 * so a change to either shows up only after setPlaylist or another notify. On a long press, the
 * screen's menu listener runs first and addRowActions then appends the row actions, each keyed by
 * group id and by the row's position.
 */
package com.brameno.mobilelegendsoundboard;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Lists a Playlist with the screen's row layout (ids row_title, row_description, row_state). A tap
 * goes to the click listener and a long press opens the row's context menu, which the menu listener
 * fills; the adapter then adds the play, pause, stop, restart and download entries (groups 11 to 19)
 * that the screens' onContextItemSelected handles. The current row is highlighted, and its
 * indicator shows whether it plays or is paused.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	/**
	 * RowHolder.onClick calls this with the row's adapter position.
	 */
	public interface PlaylistItemClickListener {
		/** A row was tapped; position may be RecyclerView.NO_POSITION. */
		void onPlaylistItemClick(int position);
	}

	public interface PlaylistItemContextMenuListener {
		/** Fills the context menu of a long-pressed row; position may be RecyclerView.NO_POSITION. */
		void onPlaylistItemContextMenu(ContextMenu menu, int position);
	}

	// Group ids of the row actions, as the screens' onContextItemSelected reads them. Each item id
	// is the row's position.
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESTART = 18;
	private static final int MENU_DELETE_DOWNLOAD = 19;

	private final PlaylistItemClickListener clickListener;
	private final PlaylistItemContextMenuListener menuListener;
	private final int rowLayoutRes;
	/**
	 * The theme's primary colour with alpha 0x40, that is 64 of 255 or about a quarter opaque.
	 */
	private final int highlightColor;
	/**
	 * May be null, which gives zero rows.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, PlaylistItemClickListener clickListener,
			PlaylistItemContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
		// the theme's primary colour, light enough to keep the row text readable
		int primary = ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
		// Example: a primary colour of 0xFF3F51B5 becomes 0x403F51B5.
		this.highlightColor = Color.argb(0x40, Color.red(primary), Color.green(primary), Color.blue(primary));
	}

	/**
	 * Shows another playlist (or the same one changed). The rows are redrawn where they are, so the
	 * list keeps its scroll position.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is rebound. This is also how a new current index or playback state reaches the
		// highlight and the indicator.
		notifyDataSetChanged();
	}

	/** The item of a row, or null when there is no such row. */
	public AudioItem getItem(int position) {
		// An out-of-range position, including NO_POSITION (-1), gives null.
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The row is inflated with the parent's layout params but not attached, because
		// RecyclerView attaches it itself.
		View row = LayoutInflater.from(parent.getContext()).inflate(rowLayoutRes, parent, false);
		return new RowHolder(row);
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		if (item == null)
			return;
		// A null or empty title shows the placeholder string.
		if ((item.title != null) && (item.title.length() > 0))
			holder.title.setText(item.title);
		else
			holder.title.setText(R.string.track_has_no_title);
		boolean hasDescription = (item.description != null) && (item.description.length() > 0);
		holder.description.setText(hasDescription ? item.description : "");
		// GONE removes the empty description's space, so a row without one gets shorter.
		holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);

		// Both the background and the indicator are set on every bind, because a recycled row may
		// still show another item's highlight or icon.
		boolean current = playlist.isCurrentIndex(position);
		holder.itemView.setBackgroundColor(current ? highlightColor : Color.TRANSPARENT);
		// Paused shows the pause icon, Playing or Preparing shows the play icon, and any other
		// state hides it. INVISIBLE keeps the icon's space so the text doesn't shift.
		if (current && (playlist.playbackState == AudioService.PlaybackState.Paused)) {
			holder.state.setImageResource(R.drawable.ic_pause_24dp);
			holder.state.setVisibility(View.VISIBLE);
		}
		else if (current && ((playlist.playbackState == AudioService.PlaybackState.Playing)
				|| (playlist.playbackState == AudioService.PlaybackState.Preparing))) {
			holder.state.setImageResource(R.drawable.ic_play_24dp);
			holder.state.setVisibility(View.VISIBLE);
		}
		else
			holder.state.setVisibility(View.INVISIBLE);
	}

	/**
	 * Adds the row actions that apply to the item: play for every row; pause and stop for the
	 * current row; restart for the current row and for items that can be downloaded (which keep a
	 * stored position); download and play, download, cancel and delete download for items that
	 * can be downloaded (cacheable and not live).
	 */
	private void addRowActions(ContextMenu menu, int position) {
		AudioItem item = getItem(position);
		if (item == null)
			return;
		// For NO_POSITION the item is null and the method has already returned, so only the
		// listener's entries remain.
		boolean current = playlist.isCurrentIndex(position);
		// Example: a cacheable item that is not live gets play, restart and the four download
		// entries. A current live stream gets play, pause, stop and restart.
		boolean downloadable = item.isCacheable() && !item.source.isLive();
		// The item id carries the row position. Every entry has order 0, so the entries keep the
		// order in which they are added.
		menu.add(MENU_PLAY, position, 0, R.string.audio_context_menu_play);
		if (current) {
			menu.add(MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
			menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
		}
		if (current || downloadable)
			menu.add(MENU_RESTART, position, 0, R.string.audio_context_menu_restart);
		if (downloadable) {
			menu.add(MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
			menu.add(MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
			menu.add(MENU_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
		}
	}

	class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final ImageView state;

		RowHolder(View row) {
			super(row);
			title = row.findViewById(R.id.row_title);
			description = row.findViewById(R.id.row_description);
			state = row.findViewById(R.id.row_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			clickListener.onPlaylistItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			// The listener fills the menu first, so its entries come before the row actions.
			menuListener.onPlaylistItemContextMenu(menu, position);
			addRowActions(menu, position);
		}
	}
}
