/*
 * Holds a page's tracks with a play order, a loop mode and the current track, and steps through
 * them for the player. The order array maps play positions to track indexes, while currentIndex
 * names a track index, not a position. So shuffling or unshuffling changes what comes next without
 * changing what is playing. Parcelling and PlaylistStorage carry the fields between processes and
 * across restarts.
 */
package net.mivorio.dev24266.app204666;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A page's playlist: its tracks, the play order and loop mode, and the current track. Built by
 * {@link PlaylistExpander}, kept by {@link PlaylistStorage}, and passed between the pages, the
 * managers and the audio service as a parcel.
 */
final class Playlist implements Parcelable {
	/**
	 * A Parcelable must expose this public static CREATOR so Android can rebuild the object from a
	 * parcel.
	 */
	public static final Parcelable.Creator CREATOR = new PlaylistCreator();

	// Shared by every playlist's shuffle
	private static Random random = new Random();

	/**
	 * Strings default to empty, not null. isSamePlaylist calls id.equals, and the expander swaps
	 * an empty id for the name.
	 */
	String id = "";
	String name = "";
	String description = "";
	String imageUrl = "";
	String category = "";
	String group = "";
	String owner = "";
	PlaylistPolicy policy = PlaylistPolicy.AUTOMATIC;
	PlayOrder playOrder = PlayOrder.SEQUENTIAL;
	LoopMode loopMode = LoopMode.OFF;
	PlaybackState state = PlaybackState.Stopped;
	final List<AudioItem> tracks = new ArrayList<AudioItem>();
	// Play position -> track index; the identity while the order is sequential
	int[] order = new int[0];
	/**
	 * -1 means no current track; getItem, getCurrentItem and isCurrent treat it as out of range.
	 */
	int currentIndex = -1;

	Playlist() {
	}

	/**
	 * Must read in exactly the order writeToParcel writes. An enum name this code does not know
	 * makes valueOf throw IllegalArgumentException.
	 */
	Playlist(Parcel source) {
		id = source.readString();
		name = source.readString();
		description = source.readString();
		imageUrl = source.readString();
		category = source.readString();
		group = source.readString();
		owner = source.readString();
		policy = PlaylistPolicy.valueOf(source.readString());
		playOrder = PlayOrder.valueOf(source.readString());
		loopMode = LoopMode.valueOf(source.readString());
		state = PlaybackState.valueOf(source.readString());
		source.readTypedList(tracks, AudioItem.CREATOR);
		order = source.createIntArray();
		currentIndex = source.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeString(imageUrl);
		dest.writeString(category);
		dest.writeString(group);
		dest.writeString(owner);
		dest.writeString(policy.name());
		dest.writeString(playOrder.name());
		dest.writeString(loopMode.name());
		dest.writeString(state.name());
		dest.writeTypedList(tracks);
		dest.writeIntArray(order);
		dest.writeInt(currentIndex);
	}

	/** Starts a new random sequence for the shuffles that follow. */
	static void reset() {
		random = new Random();
	}

	/** Whether the page's arrays name an entry that only expanding turns into tracks. */
	static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		// Only indexes present in both arrays are checked, so surplus types or files are ignored.
		// An expandable type counts only when its file entry is non-empty.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TrackType.fromName(types[i]).isExpandable() && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/** Sets the tracks; the first becomes current and the order starts sequential. */
	void setTracks(List<AudioItem> items) {
		tracks.clear();
		tracks.addAll(items);
		// The identity order replaces any earlier shuffle; for three tracks order becomes {0, 1,
		// 2} and the current index 0.
		order = new int[tracks.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		currentIndex = tracks.isEmpty() ? -1 : 0;
		// Under SHUFFLE the fresh order is shuffled at once, so the first track stays current but
		// may sit at any position.
		if (playOrder == PlayOrder.SHUFFLE) {
			shuffle();
		}
	}

	String getId() {
		return id;
	}

	String getName() {
		return name;
	}

	String getTitle() {
		return getName();
	}

	/** The asset folder of the playlist's tracks: its name up to the last slash. */
	String getFolder() {
		// For the name "jazz/evening" this gives "jazz". A name with no slash, or whose only slash
		// is its first character, gives "".
		int slash = name.lastIndexOf('/');
		return slash > 0 ? name.substring(0, slash) : "";
	}

	String getDescription() {
		return description;
	}

	String getImageUrl() {
		return imageUrl;
	}

	String getCategory() {
		return category;
	}

	String getGroup() {
		return group;
	}

	PlaylistPolicy getOptions() {
		return policy;
	}

	PlaylistPolicy getType() {
		return getOptions();
	}

	List<AudioItem> getTracks() {
		return tracks;
	}

	int size() {
		return tracks.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < tracks.size();
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	String getUriAt(int index) {
		return isValidIndex(index) ? tracks.get(index).getUri() : null;
	}

	int indexOf(AudioItem item) {
		for (int i = 0; i < tracks.size(); i++) {
			if (tracks.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	int indexOfUri(String uri) {
		for (int i = 0; i < tracks.size(); i++) {
			if (tracks.get(i).getUri().equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		currentIndex = index;
	}

	boolean isCurrent(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	PlaybackState getState() {
		return state;
	}

	void setState(PlaybackState state) {
		this.state = state;
	}

	LoopMode getLoopMode() {
		return loopMode;
	}

	void setLoopMode(LoopMode loopMode) {
		this.loopMode = loopMode;
	}

	PlayOrder getPlayOrder() {
		return playOrder;
	}

	/** Switching to shuffle shuffles the order; switching back restores the sequence. */
	void setPlayOrder(PlayOrder playOrder) {
		// Asking for the current order again does nothing, so a second SHUFFLE does not reshuffle.
		if (playOrder != this.playOrder) {
			this.playOrder = playOrder;
			if (playOrder == PlayOrder.SHUFFLE) {
				shuffle();
			} else {
				for (int i = 0; i < order.length; i++) {
					order[i] = i;
				}
			}
		}
	}

	/** A new random play order; the current track stays current. */
	void shuffle() {
		// Fisher–Yates from the end: slot i swaps with a random j in 0..i, so every permutation is
		// equally likely. Only order moves and currentIndex is untouched, so next and previous
		// continue from the current track's new position.
		for (int i = order.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}
	}

	boolean hasSameOrder(Playlist other) {
		return other != null && Arrays.equals(order, other.order);
	}

	/**
	 * Makes the next track in play order current and returns its index. A track that ends
	 * repeats under ONE_TRACK, and playback ends (-1, the current track unchanged) after the last
	 * one unless the loop mode is ALL_TRACKS; the user's Next goes round to the first.
	 */
	int next(PlaylistAdvance advance) {
		if (tracks.isEmpty()) {
			return -1;
		}
		// ONE_TRACK repeats only when the track ended by itself; a MANUAL Next still moves on.
		boolean ended = advance == PlaylistAdvance.AUTOMATIC;
		if (ended && loopMode == LoopMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return currentIndex;
		}
		// With no current track positionOf gives -1, so play starts at position 0. Example: with
		// order {2, 0, 1} and current 0 at position 1, position becomes 2 and the next track is 1.
		int position = positionOf(currentIndex) + 1;
		if (position == order.length) {
			// On this -1 path currentIndex is left alone, so the last track remains current for a
			// later Next or previous.
			if (ended && loopMode != LoopMode.ALL_TRACKS) {
				return -1;
			}
			position = 0;
		}
		currentIndex = order[position];
		return currentIndex;
	}

	/** Makes the previous track in play order current, from the first round to the last. */
	int previous() {
		if (tracks.isEmpty()) {
			return -1;
		}
		// With no current track the position is -2, which also wraps, so previous starts at the
		// last track in play order.
		int position = positionOf(currentIndex) - 1;
		if (position < 0) {
			position = order.length - 1;
		}
		currentIndex = order[position];
		return currentIndex;
	}

	private int positionOf(int index) {
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index) {
				return i;
			}
		}
		return -1;
	}

	/** The same page's playlist, whatever its tracks. */
	boolean isSamePlaylist(Playlist other) {
		return other != null && id.equals(other.id);
	}

	boolean contains(Playlist other) {
		return isSamePlaylist(other);
	}

	/** The same page's playlist with the same tracks. */
	boolean matches(Playlist other) {
		// Tracks are compared pairwise in list order with isSameAs, so the same tracks in another
		// list order do not match. Play order and current track are not compared.
		if (!isSamePlaylist(other) || other.tracks.size() != tracks.size()) {
			return false;
		}
		for (int i = 0; i < tracks.size(); i++) {
			if (!tracks.get(i).isSameAs(other.tracks.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** The same page's playlist with other tracks. */
	boolean differs(Playlist other) {
		return isSamePlaylist(other) && !matches(other);
	}
}
