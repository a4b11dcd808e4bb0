/*
 * Drives the Audio23288 page through Robolectric while its services run in-process under
 * ServiceHost. Each helper acts the way a user would and then calls host.run(), so the services
 * handle what the page sent before anything is asserted. A local server on port 8765 serves the
 * page's asset folder, so the remote M3U entries, the web tone and the live stream's status page
 * all resolve to files the tests know. Media players report a 1500 ms duration and every data
 * source they receive is recorded, so the tests can check which file played and how the clock and
 * progress bar read.
 */
package net.mivorio.dev24266.app204666;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Audio23288 page's jobs, run from the page as a user runs them, with its services played by
 * ServiceHost, Robolectric's media player (each track lasts 1.5 s) and the stand-in server, whose
 * M3U lists the page's two tones.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio23288Test {
	/**
	 * Prefix of the app's intent action names, as in APP + "audio.action.START".
	 */
	private static final String APP = "net.mivorio.dev24266.app204666.";
	/**
	 * Web address of the served E4 tone; it must use the same port as the server started before
	 * each test.
	 */
	private static final String TONE = "http://127.0.0.1:8765/tone_e4.ogg";

	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceHost host = new ServiceHost();
	/**
	 * Every data source handed to a media player, in order, so the last entry is the one that
	 * plays now.
	 */
	private final List<DataSource> sources = new ArrayList<DataSource>();
	private LiveStreamServer server;
	/**
	 * Kept so that reopen and the lifecycle tests can pause, stop or destroy the current page.
	 */
	private ActivityController<Audio23288> controller;
	private Audio23288 page;
	private AudioService service;

	@Before
	public void startServicesAndServer() throws Exception {
		// MediaInfo(1500, 0) gives every track a length of 1.5 s and no preparation delay, which
		// is why the total time reads "0:01".
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sources.add(source);
			return new ShadowMediaPlayer.MediaInfo(1500, 0);
		});
		// Other test runs on this machine may hold the port for a while
		for (int i = 0; server == null; i++) {
			try {
				// The server serves the page's own asset folder, so its M3U and tones are the
				// shipped files.
				server = LiveStreamServer.start(8765, new File("src/main/assets/Audio23288"));
			} catch (BindException e) {
				// Gives up after 1200 retries of 100 ms each, about two minutes, by rethrowing the
				// BindException.
				if (i == 1200) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		// The cache service first: the audio service binds it as it is created
		host.bindable(new Intent(APP + "AudioCache.action.START"));
		host.bindable(new Intent(APP + "audio.action.START"));
		// The page's own AudioService instance, used to read the state that the page should match.
		service = host.get(AudioService.class);
	}

	@After
	public void stopServer() {
		// Clears any descriptor transform a test has set, so it does not carry over into the next
		// test.
		DataSource.reset();
		// Tests that stop the server themselves set it to null, so it is not stopped twice.
		if (server != null) {
			server.stop();
		}
	}

	private Audio23288 open(Intent intent) {
		// setup() takes the page through create, start, post-create, resume and visible before the
		// services answer.
		controller = Robolectric.buildActivity(Audio23288.class, intent).setup();
		host.run();
		return page = controller.get();
	}

	private void reopen() {
		// The old page goes through its full teardown, and the services handle whatever that sent,
		// before a fresh page opens with no intent.
		controller.pause().stop().destroy();
		host.run();
		open(null);
	}

	private void click(int id) {
		page.findViewById(id).performClick();
		host.run();
	}

	private void menu(int id) {
		shadowOf(page).clickMenuItem(id);
		host.run();
	}

	/** Chooses an entry of the page's context menu for the track at this position. */
	private void choose(int title, int position) {
		// Builds the context menu that a long press on the list would show, with the position also
		// used as the row id.
		ContextMenuBuilder menu = new ContextMenuBuilder(page);
		page.onCreateContextMenu(menu, page.getListView(), new AdapterView.AdapterContextMenuInfo(null, position, position));
		for (int i = 0; i < menu.size(); i++) {
			// Entries are matched by their visible title, so a renamed string resource ends in the
			// AssertionError below rather than picking another entry.
			if (menu.getItem(i).getTitle().equals(page.getString(title))) {
				page.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		throw new AssertionError("no entry " + page.getString(title));
	}

	private void context(int title, int position) {
		// Unlike choose, this also lets the services act, so callers that must first inspect the
		// started service intent use choose alone.
		choose(title, position);
		host.run();
	}

	private String text(int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private void idle(long millis) {
		// Advances the main looper's clock and runs whatever falls due, such as progress updates
		// and the pause blink; idle(0) runs only what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The state that the list shows in the track's row. */
	private String rowState(int position) {
		// A new row is built from the adapter each time, so it shows the current cache state
		// rather than a recycled view's.
		View row = page.getListAdapter().getView(position, null, page.getListView());
		return ((TextView) row.findViewById(R.id.row_state)).getText().toString();
	}

	/** Whether a spinning bar shows, as the refresh item's does while a Refresh runs. */
	private static boolean showsProgress(View view) {
		// Recurses through the view tree and returns true at the first indeterminate bar that is
		// actually shown.
		if (view instanceof ProgressBar) {
			return ((ProgressBar) view).isIndeterminate() && view.isShown();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (showsProgress(((ViewGroup) view).getChildAt(i))) {
				return true;
			}
		}
		return false;
	}

	private String titles() {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < page.getListAdapter().getCount(); i++) {
			titles.add(((AudioItem) page.getListAdapter().getItem(i)).getTitle());
		}
		// List.toString gives text such as "[E4 Tone, G4 Tone]", which the assertions compare
		// whole.
		return titles.toString();
	}

	@Test
	public void showsItsPlaylistExpandedSavedAndLoadedAgain() {
		Custompage77828 launcher = Robolectric.buildActivity(Custompage77828.class).setup().get();
		// Index 3 of the navigation list opens this page, which is then started from the intent
		// the launcher sent.
		launcher.getSupportActionBar().setSelectedNavigationItem(3);
		ShadowLooper.idleMainLooper();
		open(shadowOf(launcher).getNextStartedActivity());
		assertEquals(3, page.getSupportActionBar().getSelectedNavigationIndex());
		// No playlist saved yet: the arrays are expanded, the remote M3U's tones in place of its entry
		assertEquals("[E4 Tone, G4 Tone, Live Stream, tone_e4.ogg, tone_g4.ogg]", titles());
		// The expanded playlist is saved under the page's name in the app's private files.
		assertTrue(app.getFileStreamPath("Audio23288_playlist.json").exists());

		// An options menu is created by hand so that the refresh item's action view can be
		// inspected.
		MenuBuilder menu = new MenuBuilder(page);
		page.onCreateOptionsMenu(menu);
		shadowOf(page).clickMenuItem(R.id.refresh);
		// While the refresh runs, the item shows an action view; it is removed once the services
		// finish.
		assertTrue(menu.findItem(R.id.refresh).getActionView() != null);
		host.run();
		assertNull(menu.findItem(R.id.refresh).getActionView());

		// Without the server, the saved playlist still holds the remote tones
		server.stop();
		// Setting the field to null keeps the After method from stopping the server again.
		server = null;
		reopen();
		assertEquals("[E4 Tone, G4 Tone, Live Stream, tone_e4.ogg, tone_g4.ogg]", titles());
	}

	@Test
	public void playsPausesBlinksSeeksMovesAndStops() {
		open(null);
		// Row 1 is G4 Tone, the second of the page's asset tones.
		shadowOf(page.getListView()).performItemClick(1);
		host.run();
		assertEquals("G4 Tone", text(R.id.track_title));
		assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
		// The bar's range equals the 1500 ms duration, and "0:01" comes from 1500 ms truncating to
		// 1 s.
		assertEquals(1500, page.progressBar.getMax());
		assertEquals("0:01", text(R.id.time_total));
		idle(1000);
		// After 1000 ms of playback, the bar has moved at least that far and the clock reads 1 s.
		assertTrue(page.progressBar.getProgress() >= 1000);
		assertEquals("0:01", text(R.id.time_current));

		click(R.id.pause);
		assertEquals(PlaybackState.Paused, service.getState());
		assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
		// While playback is paused, the blink view is hidden after 500 ms and shown again after
		// another 500 ms.
		idle(500);
		assertEquals(View.INVISIBLE, page.blinkView.getVisibility());
		idle(500);
		assertEquals(View.VISIBLE, page.blinkView.getVisibility());

		// The user drags the seek bar
		shadowOf(page.progressBar).getOnSeekBarChangeListener().onProgressChanged(page.progressBar, 300, true);
		idle(0);
		// A drag to 300 moves the service to 300 ms; that is under one second, so the clock reads
		// "0:00".
		assertEquals(300, service.getPosition());
		assertEquals("0:00", text(R.id.time_current));

		click(R.id.play);
		assertEquals(PlaybackState.Playing, service.getState());
		// From row 1, next moves to row 2, the live stream; two presses of prev then reach row 0.
		click(R.id.next);
		assertEquals("Live Stream", text(R.id.track_title));
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("E4 Tone", text(R.id.track_title));
		menu(R.id.stop);
		assertEquals(PlaybackState.Stopped, service.getState());
		assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
		// Stopping resets the clock to the start.
		assertEquals("0:00", text(R.id.time_current));

		// Back on the page while the service plays its playlist as another visit of the page has it
		controller.pause().stop();
		host.run();
		// The service's playlist is replaced while the page is stopped; when the page starts
		// again, it must show the service's single-track list rather than its own.
		service.setPlaylist(new PlaylistExpander(page.playlist.getId(), "Audio23288/playlist").withTracks(
				new String[] {"tone_g4.ogg"}, new String[] {"G4 Tone"}, new String[0], new String[] {"asset"}).build());
		controller.start();
		host.run();
		assertEquals("[G4 Tone]", titles());
	}

	@Test
	public void shuffleAndRepeatFollowTheBoxesAndMenuAndAreKept() {
		open(null);
		shadowOf(page.getListView()).performItemClick(0);
		host.run();
		// Clicking the box turns shuffle on in the service, and the page confirms it with a toast
		// and a new indicator icon.
		click(R.id.indicator_shuffle_box);
		assertEquals(PlayOrder.SHUFFLE, service.getPlayOrder());
		assertEquals("Shuffle is on.", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
		// Each click steps the repeat mode, first to ONE_TRACK and then to ALL_TRACKS.
		click(R.id.indicator_repeat_box);
		assertEquals(LoopMode.ONE_TRACK, service.getLoopMode());
		click(R.id.indicator_repeat_box);
		assertEquals(LoopMode.ALL_TRACKS, service.getLoopMode());
		// The menu items set a mode directly instead of stepping it.
		menu(R.id.shuffle_mode_off);
		menu(R.id.repeat_mode_single);
		assertEquals(PlayOrder.SEQUENTIAL, service.getPlayOrder());
		assertEquals(LoopMode.ONE_TRACK, service.getLoopMode());

		// Kept for the page's next visit
		reopen();
		// After reopening, the modes come from the saved playlist and the indicators are redrawn
		// from them.
		assertEquals(LoopMode.ONE_TRACK, page.playlist.getLoopMode());
		assertEquals(R.drawable.ic_indicator_repeat_one, indicator(R.id.indicator_repeat));
		assertEquals(R.drawable.ic_indicator_shuffle_off, indicator(R.id.indicator_shuffle));
	}

	private int indicator(int id) {
		// The resource id the indicator's drawable was created from, which tells which icon is
		// showing.
		return shadowOf(((ImageView) page.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void trackInfoShowsTagsStatusFailureUnavailableAndCancels() throws Exception {
		open(null);
		// The page opens its own descriptor of the asset: the same asset, the same tags
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset " + offset);
		// Keys are built from the offset alone, so the test's descriptor and the page's map to the
		// same data source and therefore to its artist tag.
		AssetFileDescriptor asset = app.getAssets().openFd("Audio23288/tone_e4.ogg");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
				asset.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tones Inc");
		// Row 0 is an asset, so its tags come from the metadata registered above.
		context(R.string.audio_context_menu_track_info, 0);
		// The dialog appears only after a background lookup, so the flag is awaited before the
		// dialog is read.
		AudioServiceTest.until(() -> page.showingTrackInfo);
		assertEquals("E4 Tone", dialogText(R.id.title_text));
		assertEquals("Tones Inc", dialogText(R.id.artist_text));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(page.showingTrackInfo);

		// The live stream's status, from its server's 7.html
		context(R.string.audio_context_menu_track_info, 2);
		AudioServiceTest.until(() -> page.showingTrackInfo);
		// The live stream's title is followed by the title its 7.html page reports.
		assertEquals("Live Stream\n\nE4 Tone", dialogText(R.id.title_text));
		assertTrue(dialogText(R.id.shoutcast_text).startsWith("Status: online\nCurrent Listeners: 0 (0 unique)"));
		// The description shows the stream address from the string resources.
		assertEquals(app.getString(R.string.audio_stream_url), dialogText(R.id.description_text));
		ShadowDialog.getLatestDialog().cancel();
		ShadowLooper.idleMainLooper();
		assertFalse(page.showingTrackInfo);

		// An asset that can't be opened shows its title and description
		page.playlist.getTracks().add(new AudioItem("none.ogg", "No Tone", "Not shipped.", TrackType.ASSET));
		// Row 5 is the track appended above, after the five loaded ones; an asset that cannot be
		// opened gets its dialog at once, with the artist line hidden.
		context(R.string.audio_context_menu_track_info, 5);
		assertEquals("No Tone", dialogText(R.id.title_text));
		assertEquals("Not shipped.", dialogText(R.id.description_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
		ShadowDialog.getLatestDialog().cancel();

		// A web track whose tags can't be read
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TONE, new HashMap<String, String>()),
				new IllegalArgumentException("unreadable"));
		// Row 3 is the web E4 tone, whose reading fails as registered above, so a toast replaces
		// the dialog and the task field is cleared.
		context(R.string.audio_context_menu_track_info, 3);
		AudioServiceTest.until(() -> "Unable to get track info for that item.".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(page.trackInfoTask);

		// Cancelling dialog 3 stops the lookup before its result comes
		List<Runnable> waiting = new ArrayList<Runnable>();
		// Background work is held in a list instead of being run, so the lookup is still pending
		// when its progress dialog is cancelled.
		ShadowPausedAsyncTask.overrideExecutor(waiting::add);
		context(R.string.audio_context_menu_track_info, 2);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) page.trackInfoTask;
		ShadowDialog.getLatestDialog().cancel();
		ShadowLooper.idleMainLooper();
		assertTrue(task.isCancelled());
		assertNull(page.trackInfoTask);
		// Running the held work after the cancel must not show the info dialog.
		waiting.forEach(Runnable::run);
		ShadowLooper.idleMainLooper();
		assertFalse(page.showingTrackInfo);
	}

	@Test
	public void sharesWhatPlaysAndATrackOfTheList() {
		open(null);
		shadowOf(page.getListView()).performItemClick(0);
		host.run();
		// The share item describes what plays now by its title.
		menu(R.id.share);
		Intent share = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to E4 Tone", share.getStringExtra(Intent.EXTRA_TEXT));
		context(R.string.audio_context_menu_share, 3);
		// Sharing a list row also gives the track's address, here the web tone's.
		assertEquals("Listening to tone_e4.ogg " + TONE, shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void setsATrackAsRingtoneOrAlarmButNotAStreamNorWithoutStorage() throws Exception {
		open(null);
		// Setting a ringtone needs mounted storage; the last step of the test removes it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		context(R.string.audio_context_menu_ringtone, 0);
		byte[] copy = new byte[8192];
		// One read of up to 8192 bytes must return the whole copied file, and its length must
		// match the asset's.
		int length = app.getContentResolver().openInputStream(
				RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)).read(copy);
		assertEquals(app.getAssets().openFd("Audio23288/tone_e4.ogg").getLength(), length);
		context(R.string.audio_context_menu_alarm_sound, 1);
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);

		// Row 2 is the live stream, which the page refuses, so the notification default stays
		// unset.
		context(R.string.audio_context_menu_notification_sound, 2);
		assertEquals("A live stream can't be set as notification sound.", ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With storage removed, even a valid track is refused with a toast.
		context(R.string.audio_context_menu_ringtone, 1);
		assertEquals("No external storage: can't set the ringtone.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pauseAndStopWaitForTheServiceAndAReopenDuringRefreshSendsNoSecondLoad() throws Exception {
		// The page is only created, not started, so it has no service yet when pause and stop are
		// pressed.
		controller = Robolectric.buildActivity(Audio23288.class).create();
		page = controller.get();
		page.findViewById(R.id.pause).performClick();
		page.onCreateOptionsMenu(new MenuBuilder(page));
		// The stop item must be handled even before the page has started.
		assertTrue(shadowOf(page).clickMenuItem(R.id.stop));
		// Completing the start lifecycle and then running the services lets the play click reach
		// the service.
		controller.start().postCreate(null).resume().visible();
		host.run();
		click(R.id.play);
		assertTrue(service.isPlaying());

		// Refresh waits for the remote playlist while the page is opened again
		server.stop();
		server = null;
		CountDownLatch asked = new CountDownLatch(1);
		CountDownLatch answer = new CountDownLatch(1);
		// A server on the same port holds each request until it is released and then answers 404,
		// so the refresh stays in flight.
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		slow.createContext("/", exchange -> {
			asked.countDown();
			try {
				answer.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		slow.start();
		try {
			shadowOf(page).clickMenuItem(R.id.refresh);
			// The playlist manager is fed the refresh's start intent directly, so its load begins
			// now.
			host.get(Audio23288_PlaylistManager.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 0);
			// Waits up to 5 s for the load's request to reach the server.
			assertTrue(asked.await(5, TimeUnit.SECONDS));
			controller.pause().stop().destroy();
			page = Robolectric.buildActivity(Audio23288.class).setup().get();
			// The reopened page must start no second load while the first one is pending.
			for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
				assertFalse(Audio23288_PlaylistManager.ACTION_LOAD.equals(started.getAction()));
			}
			// Instead, it shows the refresh spinner for the load that is still running.
			assertTrue(showsProgress(page.getWindow().getDecorView()));
		} finally {
			// Releasing the held request lets the load finish with 404 before the server stops.
			answer.countDown();
			host.run();
			slow.stop(0);
		}
	}

	@Test
	public void downloadsPlaysResetsCancelsAndDeletesInItsOwnCacheFile() throws Exception {
		// Set before the page opens, so that the page's services see it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("cellular_downloads", true).commit();
		open(null);
		AudioCacheService cache = host.get(AudioCacheService.class);
		// The page keeps its downloads in a cache file named after the page.
		assertEquals("Audio23288_cache.dat", cache.cacheFileName);
		context(R.string.audio_context_menu_download, 3);
		String path = cache.getItemPath(TONE);
		assertTrue(new File(path).exists());
		// Row 3, the web E4 tone, reads DOWNLOADED, while row 1, an asset, shows no state.
		assertEquals("DOWNLOADED", rowState(3));
		assertEquals("", rowState(1));

		// Downloaded, then played from its copy; the list's cache state follows the service
		String other = "http://127.0.0.1:8765/tone_g4.ogg";
		context(R.string.audio_context_menu_download_and_play, 4);
		AudioServiceTest.until(() -> service.isPlaying());
		// Playback uses the path of the downloaded file rather than the web address.
		assertEquals(DataSource.toDataSource(cache.getItemPath(other)), sources.get(sources.size() - 1));
		AudioServiceTest.until(() -> cache.getItemStatus(other) == CacheState.PLAYING);
		assertEquals("PLAYING", rowState(4));
		// After 600 ms of playback, reset must put the position back near the start.
		idle(600);
		context(R.string.audio_context_menu_reset, 4);
		idle(0);
		assertTrue(service.getPosition() < 100);

		// A download under way is cancelled through FileDownloader
		cache.setItemStatus(TONE, CacheState.DOWNLOADING);
		// The status set to DOWNLOADING makes the menu offer cancel; choose runs without host.run,
		// so the cancel intent is still queued when it is read.
		choose(R.string.audio_context_menu_cancel_download, 3);
		Intent cancel = shadowOf(app).getNextStartedService();
		assertEquals(APP + "FileDownloader.action.CANCEL", cancel.getAction());
		assertEquals(FileDownloader.class.getName(), cancel.getComponent().getClassName());
		context(R.string.audio_context_menu_delete_download, 3);
		// Deleting clears the row's state and removes the cached file.
		AudioServiceTest.until(() -> rowState(3).isEmpty());
		assertFalse(new File(path).exists());
	}
}
