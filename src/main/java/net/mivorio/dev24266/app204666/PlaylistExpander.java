/*
 * Chained setters write straight into the one Playlist that build() fills and returns. Build runs
 * on a worker thread and turns the stored arrays into tracks placed after any preset ones. It
 * checks for a cancel before each entry and again at the end, so a cancelled build returns null
 * even if every entry was read.
 */
package net.mivorio.dev24266.app204666;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds a {@link Playlist} from a page's four arrays (files, titles, descriptions, track types).
 * An entry of type playlist names a remote playlist file: building reads it (over the network, so
 * on a worker thread) and puts its entries in its place. A cancel from another thread stops the
 * build between entries.
 */
final class PlaylistExpander {
	/**
	 * Settings and built tracks all land in this object, and build returns this same instance.
	 */
	private final Playlist playlist = new Playlist();
	private final List<AudioItem> tracks = new ArrayList<AudioItem>();
	private String[] files = {};
	private String[] titles = {};
	private String[] descriptions = {};
	private String[] types = {};
	/**
	 * Volatile because the build loop reads it on its own thread while cancel writes it from
	 * another.
	 */
	private volatile OperationState state = OperationState.PENDING;

	/** A page's playlist, owned by the page. */
	PlaylistExpander(Context context) {
		// The owner is the runtime class name of the given context.
		playlist.owner = context.getClass().getName();
	}

	/** The expansion of a playlist that has this id and name. */
	PlaylistExpander(String id, String name) {
		playlist.id = id;
		playlist.name = name;
	}

	/** The name is "folder/name": the folder holds the playlist's asset tracks. */
	PlaylistExpander setName(String name) {
		playlist.name = name;
		return this;
	}

	PlaylistExpander setOwner(String owner) {
		playlist.owner = owner;
		return this;
	}

	PlaylistExpander setDescription(String description) {
		playlist.description = description;
		return this;
	}

	PlaylistExpander withDescription(String description) {
		return setDescription(description);
	}

	/** The image's address. */
	PlaylistExpander set(String imageUrl) {
		playlist.imageUrl = imageUrl;
		return this;
	}

	PlaylistExpander withCategory(String category) {
		playlist.category = category;
		return this;
	}

	PlaylistExpander withGroup(String group) {
		playlist.group = group;
		return this;
	}

	PlaylistExpander setPolicy(PlaylistPolicy policy) {
		playlist.policy = policy;
		return this;
	}

	PlaylistExpander set(PlaylistPolicy policy) {
		return setPolicy(policy);
	}

	PlaylistExpander withOptions(PlaylistPolicy policy) {
		return setPolicy(policy);
	}

	PlaylistExpander setPlayOrder(PlayOrder playOrder) {
		// Goes through Playlist.setPlayOrder. With SHUFFLE the order that counts is shuffled
		// later, when build calls setTracks on the filled playlist.
		playlist.setPlayOrder(playOrder);
		return this;
	}

	PlaylistExpander setLoopMode(LoopMode loopMode) {
		playlist.setLoopMode(loopMode);
		return this;
	}

	/** Tracks that come before the arrays' entries. */
	PlaylistExpander set(List<AudioItem> items) {
		tracks.clear();
		tracks.addAll(items);
		return this;
	}

	PlaylistExpander setTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
		Resources resources = context.getResources();
		return withTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
				resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
	}

	PlaylistExpander setTrackInfo(String[] files, String[] titles, String[] descriptions, String[] types) {
		return withTracks(files, titles, descriptions, types);
	}

	/** A missing title, description or type is empty, empty and asset. */
	PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		// The arrays are kept as passed and only read in build, where files alone sets the number
		// of entries.
		this.files = files;
		this.titles = titles;
		this.descriptions = descriptions;
		this.types = types;
		return this;
	}

	/** The playlist, or null when cancelled. */
	Playlist build() {
		if (!moveTo(OperationState.RUNNING)) {
			return null;
		}
		List<AudioItem> items = new ArrayList<AudioItem>(tracks);
		// A cancel stops the loop before the next entry; an expand already under way still runs to
		// its end or its timeouts.
		for (int i = 0; i < files.length && !isCancelled(); i++) {
			TrackType type = i < types.length ? TrackType.fromName(types[i]) : TrackType.ASSET;
			if (type.isExpandable()) {
				// An expandable entry is replaced by every track its file lists, in that order, so
				// one entry can yield many tracks or none.
				items.addAll(expand(files[i]));
			} else {
				items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
						i < descriptions.length ? descriptions[i] : "", type));
			}
		}
		for (AudioItem item : items) {
			// Every track, preset or parsed, takes the playlist's policy, overriding what it had.
			item.options = playlist.policy;
		}
		// An id left null or empty becomes the name, so the name "jazz/evening" also serves as the
		// id that isSamePlaylist compares.
		if (playlist.id == null || playlist.id.length() == 0) {
			playlist.id = playlist.name;
		}
		playlist.setTracks(items);
		// A cancel that arrives after the loop still wins here: the playlist is already filled,
		// but null is returned.
		return moveTo(OperationState.DONE) ? playlist : null;
	}

	/** An unreadable remote playlist gives no tracks: the page keeps its other ones. */
	@SuppressWarnings("unchecked")
	private List<AudioItem> expand(String address) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			// Connecting and each read are capped at 15000 ms.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				InputStream in = connection.getInputStream();
				return new ArrayList<AudioItem>(new TrackInfoParser().parse(in, address).entries);
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// The failure is logged and yields an empty list, so the build goes on with the other
			// entries.
			return Collections.emptyList();
		}
	}

	// A cancel is final: no later state replaces it.
	private synchronized boolean moveTo(OperationState next) {
		// Synchronized with cancel, so no cancel can slip in between this check and the write.
		if (state == OperationState.CANCELLED) {
			return false;
		}
		state = next;
		return true;
	}

	synchronized void cancel() {
		state = OperationState.CANCELLED;
	}

	boolean isCancelled() {
		return state == OperationState.CANCELLED;
	}

	boolean isPending() {
		return state == OperationState.PENDING;
	}

	boolean isRunning() {
		return state == OperationState.RUNNING;
	}
}
