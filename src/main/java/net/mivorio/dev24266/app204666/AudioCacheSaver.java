/*
 * Runs on the IntentService worker thread, one intent at a time: it takes the file name and the
 * parcelled map, writes the map with AudioCacheMap.write into a private app file, and always sends
 * exactly one reply that carries the same file name. MODE_PRIVATE replaces any earlier content of
 * that file.
 */
package net.mivorio.dev24266.app204666;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map in AUDIO_CACHE to the app's file named in FILENAME and replies SAVED, or
 * CANCELLED or ERROR, naming the file so that AudioCacheService can match the reply.
 */
public class AudioCacheSaver extends IntentService {

	/**
	 * Set by onDestroy and checked only after the write has finished, so a write that completed
	 * while the service was being destroyed is still reported as CANCELLED.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("net.mivorio.dev24266.app204666.extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra("net.mivorio.dev24266.app204666.extra.AUDIO_CACHE");
		Intent reply = new Intent();
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("net.mivorio.dev24266.app204666.extra.FILENAME", filename);
		try {
			if (map == null) {
				// A missing map reaches the ERROR reply through the same catch as a failed write.
				throw new IOException("No cache map to save");
			}
			DataOutputStream out = new DataOutputStream(openFileOutput(filename, Context.MODE_PRIVATE));
			try {
				map.write(out);
			} finally {
				// Closed in finally so the file is released even when write throws.
				out.close();
			}
			reply.setAction(cancelled ? "net.mivorio.dev24266.app204666.AudioCacheSaver.broadcast.CANCELLED"
					: "net.mivorio.dev24266.app204666.AudioCacheSaver.broadcast.SAVED");
		} catch (IOException e) {
			e.printStackTrace();
			reply.setAction("net.mivorio.dev24266.app204666.AudioCacheSaver.broadcast.ERROR");
		}
		sendBroadcast(reply);
	}
}
