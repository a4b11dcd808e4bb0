/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the track, its asset
 * folder and the ringtone type from prefixed extras, writes a media-store entry, copies the audio
 * bytes into it, and then makes that entry the default for the type. The outcome always goes out
 * as exactly one broadcast with CATEGORY_DEFAULT, so a receiver listens for both the RINGTONE_SET
 * and the ERROR action.
 */
package net.mivorio.dev24266.app204666;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm: adds it to the media store,
 * copies it to the matching folder of the external storage and sets it. Broadcasts RINGTONE_SET,
 * or ERROR with the reason.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Every extra name and broadcast action is this prefix plus a short suffix, such as PREFIX +
	 * "ERROR".
	 */
	private static final String PREFIX = "net.mivorio.dev24266.app204666.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// When the extra is missing, the type defaults to TYPE_RINGTONE.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result = new Intent(PREFIX + "RINGTONE_SET");
		try {
			if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				throw new IOException("No external storage");
			}
			// Alarm and notification types go to their own public folders; every other type goes
			// to Ringtones.
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: Environment.DIRECTORY_RINGTONES;
			String uri = item.getUri();
			String name = uri.substring(uri.lastIndexOf('/') + 1);
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri));
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			Uri ringtone;
			OutputStream out;
			if (Build.VERSION.SDK_INT >= 29) {
				// The media store places the file and hands out a stream to write it
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				ringtone = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// The content URI returned by insert is opened for writing, so the bytes land in
				// the entry the media store created.
				out = getContentResolver().openOutputStream(ringtone);
			} else {
				File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				// The public folder may not exist yet; creating it first lets the FileOutputStream
				// below open.
				file.getParentFile().mkdirs();
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				ringtone = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = new FileOutputStream(file);
			}
			// Asset tracks are read from the app's assets, under the folder when one is given:
			// folder "Audio23288" and uri "tone_e4.ogg" open "Audio23288/tone_e4.ogg". Every other
			// track is fetched from its URL.
			InputStream in = item.isAsset()
					? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + uri : uri)
					: new URL(uri).openStream();
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				in.close();
				out.close();
			}
			// The default is set only after the copy has finished, so it points at a complete
			// file.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtone);
			result.putExtra(PREFIX + "RINGTONE_TYPE", type);
		} catch (IOException e) {
			// The error broadcast replaces the success intent and carries e.toString(), for
			// example "java.io.IOException: No external storage".
			result = new Intent(PREFIX + "ERROR");
			result.putExtra(PREFIX + "ERROR_MESSAGE", e.toString());
		} catch (RuntimeException e) {
			result = new Intent(PREFIX + "ERROR");
			result.putExtra(PREFIX + "ERROR_MESSAGE", e.toString());
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(result);
	}
}
