/*
 * Drives the Audio23290 page through Robolectric as a user would, reaching it from navigation item
 * 5 of the launcher. The @Before method starts the server, registers the two bindable services,
 * takes the shared AudioService from the host and opens the page, so every test begins on a set-up
 * page. Helpers reach the page through its views, its options menu and its long-press menu. The
 * long-press menu is used either through the shown dialog (longPress) or straight by group and row
 * (contextAction). Each action is followed by host.run(), and asserts read the page's views and
 * the service taken from the host.
 */
package net.mivorio.dev24266.app204666;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.BindException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Audio23290 page opened from the navigation and used as a user does: its list, controls,
 * options menu and long-press menu, with the services it binds and the stand-in server of its live
 * stream and remote playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio23290Test {
	/**
	 * Prefix of the app's intent actions, used for the services' START actions and for the cancel
	 * action the cache test expects.
	 */
	private static final String APP = "net.mivorio.dev24266.app204666.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceHost host = new ServiceHost();
	private LiveStreamServer server;
	private ActivityController<Audio23290> controller;
	private Audio23290 page;
	/**
	 * The same AudioService the page binds to, so asserts can check playback without going through
	 * the page.
	 */
	private AudioService service;

	@Before
	public void openFromTheNavigation() throws Exception {
		// Other test runs on this machine may hold the port for a while
		for (int tries = 0; server == null; tries++) {
			try {
				server = LiveStreamServer.start(8765, new File("src/main/assets/Audio23290"));
			} catch (BindException e) {
				if (tries == 50) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
		// Every source reports a duration of 1500 ms, so the seek bar's maximum is 1500 and the
		// total time shows "0:01".
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
		host.bindable(new Intent(APP + "AudioCache.action.START"));
		host.bindable(new Intent(APP + "audio.action.START"));
		// Taken before open(), so it is the service the page binds to.
		service = host.get(AudioService.class);
		open();
	}

	@After
	public void stopServer() {
		// Null when the playlist test has stopped the server itself.
		if (server != null) {
			server.stop();
		}
	}

	private void open() {
		Custompage77828 launcher = Robolectric.buildActivity(Custompage77828.class).setup().get();
		// Item 5 of the navigation starts this page; the test asserts the page shows the same
		// index as selected.
		launcher.getSupportActionBar().setSelectedNavigationItem(5);
		ShadowLooper.idleMainLooper();
		controller = Robolectric.buildActivity(Audio23290.class, shadowOf(launcher).getNextStartedActivity()).setup();
		page = controller.get();
		host.run();
	}

	private void reopen() {
		// Destroying first makes the next open() build a new page, which must load the saved
		// playlist and modes.
		controller.pause().stop().destroy();
		open();
	}

	private View view(int id) {
		return (View) page.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private String rowState(int position) {
		// Shows the playback state text of the row at this position, which is empty on rows that
		// are not the current track.
		return ((TextView) page.getListView().getChildAt(position).findViewById(R.id.row_state)).getText().toString();
	}

	private void click(int id) {
		view(id).performClick();
		host.run();
	}

	private void menu(int id) {
		// The click's result is not checked here; the service state asserted afterwards shows
		// whether it was handled.
		shadowOf(page).clickMenuItem(id);
		host.run();
	}

	private int image(int id) {
		return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
	}

	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Long-presses a row and chooses from its menu. */
	private void longPress(int position, int choice) {
		ListView list = page.getListView();
		// Under Robolectric the context menu shows as an AlertDialog whose list holds the menu
		// items.
		list.showContextMenuForChild(list.getChildAt(position));
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			// Items are matched by their shown text, so the choice is a string resource id. Every
			// item with that text is clicked.
			if (items.getItemAtPosition(i).toString().equals(app.getString(choice))) {
				shadowOf(items).performItemClick(i);
			}
		}
		host.run();
	}

	/** A long-press action that the page handles, by its group and row. */
	private void contextAction(int group, int position) {
		// The item id is the row position and the group selects the action; the asserts in each
		// test show which action a group performs.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		assertTrue(page.onContextItemSelected(item));
	}

	private String sent() {
		// Each call takes the next started activity, so two shares in a row need two calls.
		return shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void listShowsItsPlaylistAndRefreshExpandsItAgain() {
		assertEquals(5, page.getSupportActionBar().getSelectedNavigationIndex());
		ListView list = page.getListView();
		assertEquals(5, list.getCount());
		assertEquals("C5 Tone", ((TextView) list.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
		// The remote tone's title is its file name.
		assertEquals("tone_c5.ogg", ((AudioItem) list.getItemAtPosition(4)).getTitle());

		Menu menu = new MenuBuilder(page);
		page.onCreateOptionsMenu(menu);
		Playlist before = page.playlist;
		assertTrue(shadowOf(page).clickMenuItem(R.id.refresh));
		assertNotNull(menu.findItem(R.id.refresh).getActionView());
		host.run();
		assertNull(menu.findItem(R.id.refresh).getActionView());
		// Refresh builds a new playlist object equal to the old one. The list's item 4 is the very
		// object the new playlist holds, so the adapter now reads the new playlist.
		assertNotSame(before, page.playlist);
		assertTrue(page.playlist.matches(before) && list.getItemAtPosition(4) == page.playlist.getItem(4));

		// Opened again, the page loads the playlist that it saved, with its remote playlist gone
		server.stop();
		server = null;
		reopen();
		assertEquals(5, page.getListView().getCount());
	}

	@Test
	public void tappedTrackPlaysAndTheControlsFollow() {
		shadowOf(page.getListView()).performItemClick(0);
		host.run();
		assertTrue(service.isPlaying());
		assertEquals("A4 Tone", text(R.id.track_title));
		assertEquals("Playing", rowState(0));
		SeekBar seekBar = (SeekBar) view(R.id.seekbar);
		assertEquals(1500, seekBar.getMax());
		assertEquals("0:01", text(R.id.time_total));
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		// 1100 ms of looper time gives a progress of at least 1000, which still shows as "0:01".
		idle(1100);
		assertTrue(seekBar.getProgress() >= 1000);
		assertEquals("0:01", text(R.id.time_current));

		click(R.id.pause);
		assertEquals(PlaybackState.Paused, service.getState());
		assertEquals("Paused", rowState(0));
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		// The paused time blinks: invisible after 500 ms, visible again after 1000 ms.
		idle(500);
		assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
		idle(500);
		assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());

		// Letting go of the seek bar moves playback there and plays on
		seekBar.setProgress(1200);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		host.run();
		assertTrue(service.isPlaying() && service.getPosition() >= 1200);

		click(R.id.next);
		assertEquals("C5 Tone", text(R.id.track_title));
		// The state text follows the current track from row 0 to row 1 and back.
		assertTrue(rowState(0).isEmpty() && !rowState(1).isEmpty());
		click(R.id.prev);
		assertEquals("A4 Tone", text(R.id.track_title));
		assertTrue(rowState(1).isEmpty() && !rowState(0).isEmpty());
		menu(R.id.stop);
		assertEquals(PlaybackState.Stopped, service.getState());
		// Stop returns both the time and the seek bar to zero.
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(0, seekBar.getProgress());
		click(R.id.play);
		// Play after stop starts the playlist's first item again.
		assertTrue(service.isPlaying() && service.getCurrentItem() == page.playlist.getItem(0));
	}

	@Test
	public void shuffleAndRepeatChangeAndStick() {
		click(R.id.indicator_shuffle_box);
		assertEquals(PlayOrder.SHUFFLE, service.getPlayOrder());
		assertEquals("Shuffle is on.", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_indicator_shuffle_on, image(R.id.indicator_shuffle));
		click(R.id.indicator_repeat_box);
		assertEquals(LoopMode.ONE_TRACK, service.getLoopMode());
		assertEquals(R.drawable.ic_indicator_repeat_one, image(R.id.indicator_repeat));

		menu(R.id.repeat_mode_all);
		menu(R.id.shuffle_mode_off);
		assertEquals(LoopMode.ALL_TRACKS, service.getLoopMode());
		assertEquals(PlayOrder.SEQUENTIAL, service.getPlayOrder());
		Menu menu = new MenuBuilder(page);
		page.onCreateOptionsMenu(menu);
		page.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all).isChecked());

		reopen();
		// After reopening, the indicators show the modes from the menu clicks rather than those
		// from the indicator clicks before them.
		assertEquals(R.drawable.ic_indicator_repeat_all, image(R.id.indicator_repeat));
		assertEquals(R.drawable.ic_indicator_shuffle_off, image(R.id.indicator_shuffle));
		assertEquals(LoopMode.ALL_TRACKS, page.playlist.getLoopMode());
	}

	/** Long-press Track info, and the text of the info dialog once it shows. */
	private String trackInfo(int position, int view) throws Exception {
		longPress(position, R.string.audio_context_menu_track_info);
		AudioServiceTest.until(() -> shadowOf(page).getDialogById(2) != null);
		TextView text = (TextView) shadowOf(page).getDialogById(2).findViewById(view);
		// Robolectric prepares a managed dialog only when it creates it; a device does so each time
		page.removeDialog(2);
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
	}

	@Test
	public void trackInfoShowsTagsOrStreamStatusOrItsError() throws Exception {
		// An asset is told apart by where it starts in the app's package
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Built from the same "asset@" + offset form as the transform, so these tags belong to the
		// source the page opens for tone_a4.ogg.
		DataSource a4 = DataSource.toDataSource("asset@" + app.getAssets().openFd("Audio23290/tone_a4.ogg").getStartOffset());
		ShadowMediaMetadataRetriever.addMetadata(a4, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Generator");
		ShadowMediaMetadataRetriever.addMetadata(a4, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		assertEquals("Tone Generator", trackInfo(0, R.id.artist_text));
		// By the time the info dialog shows, the progress dialog is gone.
		assertNull(shadowOf(page).getDialogById(3));
		assertEquals("", trackInfo(0, R.id.album_text));
		assertEquals(app.getResources().getStringArray(R.array.Audio23290_track_descriptions)[0], trackInfo(0, R.id.description_text));

		String status = trackInfo(2, R.id.shoutcast_text);
		// The status must both start with the server's online status and end with its bitrate.
		assertTrue(status, status.startsWith("Status: online") && status.endsWith("Bitrate: 64"));

		// An asset that can't be opened gives the error toast, and the progress dialog goes
		page.playlist.getTracks().add(new AudioItem("none.ogg", "No Tone", "", TrackType.ASSET));
		contextAction(6, page.playlist.size() - 1);
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.track_info_load_error), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(page).getDialogById(3));
		// Clears the toast, so the wait below only succeeds on a new error toast.
		ShadowToast.reset();

		// Unreadable tags give the error toast; a cancelled lookup shows nothing
		DataSource c5 = DataSource.toDataSource("asset@" + app.getAssets().openFd("Audio23290/tone_c5.ogg").getStartOffset());
		// The retriever throws for tone_c5.ogg, so reading its tags fails.
		ShadowMediaMetadataRetriever.addException(c5, new IllegalArgumentException());
		longPress(1, R.string.audio_context_menu_track_info);
		AudioServiceTest.until(() -> app.getString(R.string.track_info_load_error).equals(ShadowToast.getTextOfLatestToast()));
		contextAction(6, 0);
		Dialog progress = shadowOf(page).getDialogById(3);
		// Calls the progress dialog's cancel listener directly, as a user's cancel would.
		shadowOf(progress).getOnCancelListener().onCancel(progress);
		// Real time passes so a lookup still running finishes before the looper idles; no info
		// dialog may appear.
		Thread.sleep(200);
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(page).getDialogById(2));
		// This class has no other reset, so the transform and the added sources are cleared at the
		// end of the test.
		DataSource.reset();
	}

	@Test
	public void shareSendsListeningTo() {
		Menu menu = new MenuBuilder(page);
		page.onCreateOptionsMenu(menu);
		menu(R.id.share);
		// Before anything plays, share names the first track, A4 Tone.
		assertEquals("Listening to A4 Tone", sent());
		shadowOf(page.getListView()).performItemClick(1);
		host.run();
		menu(R.id.share);
		assertEquals("Listening to C5 Tone", sent());
		longPress(2, R.string.audio_context_menu_share);
		assertEquals("Listening to Live Stream http://127.0.0.1:8765/listen.pls", sent());
	}

	@Test
	public void ringtoneNotificationAndAlarmSetTheTrackButNotTheStream() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		longPress(0, R.string.audio_context_menu_ringtone);
		longPress(1, R.string.audio_context_menu_notification_sound);
		for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION}) {
			// A null stream would mean no sound was set for that type.
			assertNotNull(app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, type)));
		}
		longPress(2, R.string.audio_context_menu_alarm_sound);
		assertEquals("A live stream can't be set as alarm.", ShadowToast.getTextOfLatestToast());
		// Refusing the live stream leaves the alarm sound unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		longPress(1, R.string.audio_context_menu_alarm_sound);
		assertEquals("No external storage: can't set the alarm.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cacheActionsGoThroughTheCacheService() throws Exception {
		// Turned on before any download starts, and only in this class's cache test.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("cellular_downloads", true).commit();
		AudioCacheService cache = host.get(AudioCacheService.class);
		assertEquals("Audio23290_cache.dat", cache.cacheFileName);
		String uri = page.playlist.getUriAt(3);
		// Group 12 downloads row 3 and group 19 deletes the copy; the delete finishes
		// asynchronously, so the test polls.
		contextAction(12, 3);
		host.run();
		assertTrue(page.isTrackCached(uri));
		contextAction(19, 3);
		host.run();
		AudioServiceTest.until(() -> !page.isTrackCached(uri));

		// Group 11 downloads and plays: the service plays row 3 from the cached copy, not as a
		// stream.
		contextAction(11, 3);
		host.run();
		AudioServiceTest.until(() -> service.isPlaying());
		assertTrue(page.isTrackCached(uri) && service.getCurrentItem() == page.playlist.getItem(3) && !service.isStreaming());
		service.seekTo(900);
		// Group 18 resets the track, moving playback from 900 ms back near the start.
		contextAction(18, 3);
		assertTrue(service.getPosition() < 100);

		// Marking the item as downloading makes group 13 start the downloader's CANCEL action.
		cache.setItemStatus(page.playlist.getUriAt(4), CacheState.DOWNLOADING);
		contextAction(13, 4);
		assertEquals(APP + "FileDownloader.action.CANCEL", shadowOf(app).getNextStartedService().getAction());
	}
}
