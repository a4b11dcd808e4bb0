/*
 * Checks two background jobs of the Audio23290 page and the ringtone service. MetadataTask and
 * FileLoadTask report to an OnCancellableTaskReady callback, recorded in ready as result, task and
 * exception. Their tags come from ShadowMediaMetadataRetriever, keyed by the data source that the
 * task opens. The ringtone test starts SetRingtoneService through ServiceHost, checks its
 * broadcasts and the default ringtone's bytes, then repeats with external storage removed.
 */
package net.mivorio.dev24266.app204666;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * A track's info as the Audio23290 page asks for it, and a track set as ringtone through
 * SetRingtoneService as the page starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoRingtoneTest {
	private static final String RINGTONE = "net.mivorio.dev24266.app204666.SetRingtoneService.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Object[]> ready = new ArrayList<Object[]>();
	/**
	 * Each report is stored as [result Bundle, task, exception], and AudioServiceTest.until polls
	 * the list's size.
	 */
	private final OnCancellableTaskReady<Bundle> onReady = (result, task, ex) -> ready.add(new Object[] {result, task, ex});

	/**
	 * Title, artist, album and year, each printed as "null" when absent.
	 */
	private String tags(int index) {
		Bundle tags = (Bundle) ready.get(index)[0];
		return tags.getString(MetadataHelper.METADATA_TITLE) + ", " + tags.getString(MetadataHelper.METADATA_ARTIST) + ", "
				+ tags.getString(MetadataHelper.METADATA_ALBUM) + ", " + tags.getString(MetadataHelper.METADATA_YEAR);
	}

	@Test
	public void theTagsOfAnAssetOrAFileReachThePageWithTheirTask() throws Exception {
		AssetFileDescriptor asset = app.getAssets().openFd("Audio23290/tone_a4.ogg");
		// The source must match what the task opens: the asset's descriptor together with its
		// offset and length.
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "A4");
		// Only the album artist is given, and the test expects it as the artist "Tones Inc".
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Tones Inc");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		MetadataTask metadataTask = new MetadataTask(onReady);
		metadataTask.execute(asset);
		AudioServiceTest.until(() -> ready.size() == 1);
		assertEquals("A4, Tones Inc, Tones, 2024", tags(0));
		assertSame(metadataTask, ready.get(0)[1]);

		String url = "http://127.0.0.1:8765/tone_c5.ogg";
		// A URL source with an empty header map; only the artist is set, so the other three tags
		// come back null.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "C5 Artist");
		FileLoadTask fileTask = new FileLoadTask(onReady);
		fileTask.execute(url);
		AudioServiceTest.until(() -> ready.size() == 2);
		assertEquals("null, C5 Artist, null, null", tags(1));
		assertSame(fileTask, ready.get(1)[1]);

		// A file that cannot be read gives no tags and the reason
		String missing = "http://127.0.0.1:8765/none.ogg";
		// The registered exception makes the retriever throw for this source, so the report
		// carries no result but the exception.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing, new HashMap<String, String>()),
				new IllegalArgumentException("unreadable"));
		new FileLoadTask(onReady).execute(missing);
		AudioServiceTest.until(() -> ready.size() == 3);
		assertNull(ready.get(2)[0]);
		assertTrue(ready.get(2)[2] instanceof IllegalArgumentException);

		// Cancelled (the page's progress dialog), a lookup reports nothing
		new FileLoadTask(onReady).execute(url).cancel(true);
		Thread.sleep(200);
		ShadowLooper.idleMainLooper();
		assertEquals(3, ready.size());
	}

	@Test
	public void aTrackBecomesTheDefaultRingtone() throws Exception {
		List<Intent> received = new ArrayList<Intent>();
		IntentFilter filter = new IntentFilter(RINGTONE + "RINGTONE_SET");
		filter.addAction(RINGTONE + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		ServiceHost host = new ServiceHost();
		// External storage must be mounted for the copy to succeed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent intent = new Intent(app, SetRingtoneService.class);
		// The item, the asset folder it lives in and the ringtone type, all keyed by the service's
		// prefix.
		intent.putExtra(RINGTONE + "AUDIO_ITEM", new AudioItem("tone_a4.ogg", "A4 Tone", "", TrackType.ASSET));
		intent.putExtra(RINGTONE + "AUDIO_FOLDER", "Audio23290");
		intent.putExtra(RINGTONE + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		app.startService(intent);
		host.run();
		assertEquals(RINGTONE + "RINGTONE_SET", received.get(0).getAction());
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		byte[] copy = new byte[8192];
		// One read into 8 KiB must return the asset's full length, so the test relies on the asset
		// fitting in that buffer.
		int length = app.getContentResolver().openInputStream(ringtone).read(copy);
		assertEquals(app.getAssets().openFd("Audio23290/tone_a4.ogg").getLength(), length);

		// The receiver stays registered, so with storage removed the ERROR broadcast is the second
		// one received, and its message names the missing storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		app.startService(intent);
		host.run();
		assertEquals(RINGTONE + "ERROR", received.get(1).getAction());
		assertTrue(received.get(1).getStringExtra(RINGTONE + "ERROR_MESSAGE").contains("No external storage"));
	}
}
