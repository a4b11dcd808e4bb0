/*
 * Feeds an audio page's list from a Playlist, one row per track, reusing rows through convertView.
 * A row's state text is the track's cache state from the page's AudioCacheService when that is
 * neither NONE nor READY. Otherwise it is the playlist's playback state on the current row, and
 * empty elsewhere.
 */
package net.mivorio.dev24266.app204666;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The list of an audio page: a row per track with its title, description and the track's state
 * as the page's cache service holds it, or else, on the current track, the playback state.
 */
final class PlaylistAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final int rowLayoutId;
	private Playlist playlist;

	PlaylistAdapter(Context context, Playlist playlist, int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Without notifyDataSetChanged the list would go on showing the old rows and count.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public AudioItem getItem(int position) {
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = (convertView != null) ? convertView : inflater.inflate(rowLayoutId, parent, false);
		AudioItem item = getItem(position);
		((TextView) row.findViewById(R.id.row_title)).setText(item.getTitle());
		((TextView) row.findViewById(R.id.row_description)).setText(item.getDescription());
		AudioCacheService cache = getCache();
		// No bound service counts as NONE. Example: a downloading track shows its cache state even
		// while playing, a READY current track shows the playlist state such as Stopped, and other
		// rows show nothing.
		CacheState state = cache != null ? cache.getItemStatus(item.getKey()) : CacheState.NONE;
		((TextView) row.findViewById(R.id.row_state)).setText(
				state != CacheState.NONE && state != CacheState.READY ? state.name()
						: playlist.isCurrent(position) ? playlist.getState().name() : "");
		return row;
	}

	/** The cache service of the page that shows the list, while it is bound. */
	private AudioCacheService getCache() {
		// Relies on the inflater's context being the page that made the adapter; any other context
		// gets no cache service.
		Context page = inflater.getContext();
		if (page instanceof Audio23288) {
			return ((Audio23288) page).audioCacheService;
		}
		if (page instanceof Audio23289) {
			return ((Audio23289) page).audioCacheService;
		}
		return page instanceof Audio23290 ? ((Audio23290) page).audioCacheService : null;
	}
}
