/*
 * Each request is handled on the IntentService worker thread, one at a time. The reply always
 * repeats the requested filename, even when it is null, and is sent as a broadcast for
 * AudioCacheLoaderReceiver.
 */
package net.mivorio.dev24266.app204666;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map from the app's file named in FILENAME and replies LOADED with it, or
 * CANCELLED or ERROR, naming the file so that AudioCacheService can match the reply.
 */
public class AudioCacheLoader extends IntentService {

	/**
	 * The field is volatile because onDestroy sets it on the main thread while onHandleIntent
	 * reads it on the worker thread.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("net.mivorio.dev24266.app204666.extra.FILENAME");
		Intent reply = new Intent();
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("net.mivorio.dev24266.app204666.extra.FILENAME", filename);
		try {
			AudioCacheMap map;
			try {
				// The stream is closed in the finally block even if read throws.
				DataInputStream in = new DataInputStream(openFileInput(filename));
				try {
					map = AudioCacheMap.read(in);
				} finally {
					in.close();
				}
			} catch (FileNotFoundException e) {
				// A cache file not saved yet holds nothing.
				map = new AudioCacheMap();
			}
			// Cancellation is checked only after the file has been read, so a cancelled load still
			// performs the full read and still attaches the map.
			reply.setAction(cancelled ? "net.mivorio.dev24266.app204666.AudioCacheLoader.broadcast.CANCELLED"
					: "net.mivorio.dev24266.app204666.AudioCacheLoader.broadcast.LOADED");
			reply.putExtra("net.mivorio.dev24266.app204666.extra.AUDIO_CACHE", map);
		} catch (IOException e) {
			// Any other IOException, including one from read or close, sends ERROR with no map
			// attached.
			e.printStackTrace();
			reply.setAction("net.mivorio.dev24266.app204666.AudioCacheLoader.broadcast.ERROR");
		}
		sendBroadcast(reply);
	}
}
