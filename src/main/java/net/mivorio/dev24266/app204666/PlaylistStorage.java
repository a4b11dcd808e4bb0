/*
 * Stores one playlist per file as JSON shaped {"timestamp": save time in ms, "playlist": {...}},
 * with toJson and fromJson agreeing key for key. Other threads cancel a load by writing CANCELLED
 * into state, and moveTo keeps that from being overwritten. Only a load that finishes uncancelled
 * replaces the held playlist, and save writes whatever playlist is held.
 */
package net.mivorio.dev24266.app204666;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves a playlist to a JSON file in the app's files, with the time it was saved, and loads it
 * back. The managers read its state from the main thread and cancel a load by setting it.
 */
final class PlaylistStorage {
	/**
	 * Volatile so the read loop sees a CANCELLED written from another thread.
	 */
	volatile OperationState state = OperationState.PENDING;
	// When the loaded file was saved
	long lastModified;
	/**
	 * Given to the constructor for a save, or replaced by a load that reaches DONE; null before
	 * either.
	 */
	private Playlist playlist;

	PlaylistStorage() {
	}

	PlaylistStorage(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * A missing file throws FileNotFoundException, and a file that holds no saved playlist an
	 * IOException, leaving the storage failed. A cancel leaves it cancelled: there is no playlist.
	 */
	void load(Context context, String filename) throws IOException {
		if (!moveTo(OperationState.READING)) {
			return;
		}
		String text;
		try {
			InputStream in = context.openFileInput(filename);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int count;
				// The cancel is checked after each 4096-byte read. If the cut text then fails to
				// parse, the CANCELLED state keeps that failure from being thrown.
				while ((count = in.read(buffer)) != -1 && !isCancelled()) {
					bytes.write(buffer, 0, count);
				}
				text = bytes.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// This also covers FileNotFoundException from openFileInput. The state becomes FAILED
			// unless already cancelled, and the error is rethrown either way.
			moveTo(OperationState.FAILED);
			throw e;
		}
		try {
			JSONObject json = new JSONObject(text);
			// A missing key makes getJSONObject or getLong throw JSONException, and an unknown
			// enum name throws IllegalArgumentException; both end as FAILED.
			Playlist loaded = fromJson(json.getJSONObject("playlist"));
			lastModified = json.getLong("timestamp");
			// Only an uncancelled load replaces the held playlist.
			if (moveTo(OperationState.DONE)) {
				playlist = loaded;
			}
		} catch (JSONException e) {
			// A parse failure is reported only if the load was not cancelled; a cancelled load
			// ends quietly.
			if (moveTo(OperationState.FAILED)) {
				throw new IOException(e);
			}
		} catch (IllegalArgumentException e) {
			if (moveTo(OperationState.FAILED)) {
				throw new IOException(e);
			}
		}
	}

	/** The loaded playlist, or null. */
	Playlist getPlaylist(Context context) {
		return playlist;
	}

	/** Writes the playlist, stamped with the time now. A save is not cancelled. */
	void save(Context context, String filename) throws IOException {
		// Writes state directly rather than through moveTo, so a CANCELLED set elsewhere is
		// replaced and the save still ends at DONE.
		state = OperationState.WRITING;
		try {
			JSONObject json = new JSONObject();
			json.put("timestamp", System.currentTimeMillis());
			json.put("playlist", toJson(playlist));
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(json.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
			state = OperationState.DONE;
		} catch (JSONException e) {
			state = OperationState.FAILED;
			throw new IOException(e);
		} catch (IOException e) {
			state = OperationState.FAILED;
			throw e;
		}
	}

	// A cancel is final for a load: no later state replaces it.
	private synchronized boolean moveTo(OperationState next) {
		if (state == OperationState.CANCELLED) {
			return false;
		}
		state = next;
		return true;
	}

	boolean isCancelled() {
		return state == OperationState.CANCELLED;
	}

	boolean hasFailed() {
		return state == OperationState.FAILED;
	}

	boolean isPending() {
		return state == OperationState.PENDING;
	}

	boolean isReading() {
		return state == OperationState.READING;
	}

	boolean isWriting() {
		return state == OperationState.WRITING;
	}

	boolean isRunning() {
		return isReading() || isWriting();
	}

	/**
	 * Playback state is not written, so a loaded playlist always starts as Stopped. Order and
	 * currentIndex are written, so a shuffle survives.
	 */
	private static JSONObject toJson(Playlist playlist) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", playlist.id);
		json.put("name", playlist.name);
		json.put("description", playlist.description);
		json.put("imageUrl", playlist.imageUrl);
		json.put("category", playlist.category);
		json.put("group", playlist.group);
		json.put("owner", playlist.owner);
		json.put("policy", playlist.policy.name());
		json.put("playOrder", playlist.playOrder.name());
		json.put("loopMode", playlist.loopMode.name());
		json.put("currentIndex", playlist.currentIndex);
		JSONArray order = new JSONArray();
		for (int index : playlist.order) {
			order.put(index);
		}
		json.put("order", order);
		JSONArray tracks = new JSONArray();
		for (AudioItem item : playlist.tracks) {
			JSONObject track = new JSONObject();
			track.put("uri", item.uri);
			track.put("title", item.title);
			track.put("description", item.description);
			track.put("type", item.type.name());
			track.put("artist", item.artist);
			track.put("album", item.album);
			track.put("year", item.year);
			track.put("options", item.options.name());
			tracks.put(track);
		}
		json.put("tracks", tracks);
		return json;
	}

	private static Playlist fromJson(JSONObject json) throws JSONException {
		// Every key is read with a get method, so a file missing any field fails with
		// JSONException instead of taking a default.
		Playlist playlist = new Playlist();
		playlist.id = json.getString("id");
		playlist.name = json.getString("name");
		playlist.description = json.getString("description");
		playlist.imageUrl = json.getString("imageUrl");
		playlist.category = json.getString("category");
		playlist.group = json.getString("group");
		playlist.owner = json.getString("owner");
		playlist.policy = PlaylistPolicy.valueOf(json.getString("policy"));
		playlist.loopMode = LoopMode.valueOf(json.getString("loopMode"));
		List<AudioItem> items = new ArrayList<AudioItem>();
		JSONArray tracks = json.getJSONArray("tracks");
		for (int i = 0; i < tracks.length(); i++) {
			JSONObject track = tracks.getJSONObject(i);
			AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"),
					track.getString("description"), TrackType.valueOf(track.getString("type")));
			item.artist = track.getString("artist");
			item.album = track.getString("album");
			item.year = track.getString("year");
			item.options = PlaylistPolicy.valueOf(track.getString("options"));
			items.add(item);
		}
		// setTracks runs while playOrder is still the default SEQUENTIAL, so it never shuffles
		// here. The identity order it builds is then overwritten from the file.
		playlist.setTracks(items);
		// The saved order and current track replace the fresh ones
		playlist.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
		JSONArray order = json.getJSONArray("order");
		// Copies at most as many entries as there are tracks. Example: three tracks and a saved
		// [2, 0, 1] give order {2, 0, 1}, while a shorter saved array leaves the rest in identity
		// order.
		for (int i = 0; i < order.length() && i < playlist.order.length; i++) {
			playlist.order[i] = order.getInt(i);
		}
		// Taken as saved, so the track that was current stays current after a restart.
		playlist.currentIndex = json.getInt("currentIndex");
		return playlist;
	}
}
