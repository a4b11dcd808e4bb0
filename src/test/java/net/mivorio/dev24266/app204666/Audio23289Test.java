/*
 * Drives the Audio23289 page through Robolectric the way a user would, reaching it from the
 * launcher's navigation list. Each test calls open() to build the launcher, select item 4 and
 * start the page from the intent the launcher fires, then uses the list, the controls, the options
 * menu and the long-press menu. After every step that reaches the bound audio and cache services
 * it calls host.run(), and asserts on service state only after that. Playback timing comes from
 * the shadow media player, which setUp makes report 1500 ms for every source, and from advancing
 * the main looper's clock. Remote URLs and the live stream come from the server on port 8765,
 * which setUp starts and tearDown stops.
 */
package net.mivorio.dev24266.app204666;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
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
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Audio23289 page, opened from the navigation list, doing each of its jobs with its own
 * playlist and cache file; the stand-in server plays the live stream and serves the remote tones.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio23289Test {
	/**
	 * Prefix of the app's intent actions, for both the services' START actions here and any
	 * others.
	 */
	private static final String APP = "net.mivorio.dev24266.app204666.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceHost host = new ServiceHost();
	private LiveStreamServer server;
	private Audio23289 page;

	@Before
	public void setUp() throws IOException {
		// Every source reports a duration of 1500 ms and a preparation delay of 0. The seek bar's
		// maximum is therefore 1500, and the total time reads "0:01" because 1500 ms shows as
		// whole seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
		// Written before any page opens, so every test starts with cellular downloads allowed.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("cellular_downloads", true).commit();
		server = LiveStreamServer.start(8765, new File("src/main/assets/Audio23289"));
		// Both service actions must be bindable before open(), because the page binds to them
		// while it is being set up.
		host.bindable(new Intent(APP + "AudioCache.action.START"));
		host.bindable(new Intent(APP + "audio.action.START"));
	}

	@After
	public void tearDown() {
		// The playlist test stops the server itself and sets the field to null, so there is
		// nothing left to stop.
		if (server != null) {
			server.stop();
		}
		// Clears the file descriptor transform and the data sources that the track-info test
		// registered, so later tests start without them.
		DataSource.reset();
	}

	/**
	 * Each call builds a new launcher and a new page and replaces the page field, so a second
	 * open() in a test checks what the first one saved.
	 */
	private ActivityController<Audio23289> open() {
		Custompage77828 launcher = Robolectric.buildActivity(Custompage77828.class).setup().get();
		launcher.getSupportActionBar().setSelectedNavigationItem(4);
		// Runs the navigation callback, which starts the page's activity; getNextStartedActivity
		// is empty without this.
		ShadowLooper.idleMainLooper();
		ActivityController<Audio23289> controller =
				Robolectric.buildActivity(Audio23289.class, shadowOf(launcher).getNextStartedActivity()).setup();
		page = controller.get();
		// Lets the bindings the page asked for complete before any assert touches
		// page.audioService or page.playlist.
		host.run();
		return controller;
	}

	/** Long-presses a row and chooses the item with this title from the page's context menu. */
	private void contextItem(int position, int title) {
		// Keyed by title resource, so a test picks a menu entry by its string id rather than by
		// its position in the menu.
		Map<Integer, RoboMenuItem> items = new HashMap<Integer, RoboMenuItem>();
		ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ContextMenu.class},
				(proxy, method, args) -> {
					// Handles add(groupId, itemId, order, titleRes): args[0] becomes the group,
					// args[1] the item id and args[3] the map key. Every other ContextMenu call
					// returns null.
					if (method.getName().equals("add")) {
						RoboMenuItem item = new RoboMenuItem((Integer) args[1]);
						item.setGroupId((Integer) args[0]);
						items.put((Integer) args[3], item);
						return item;
					}
					return null;
				});
		// The target view is null and the id equals the position, so the page can only go by the
		// info's position.
		page.onCreateContextMenu(menu, page.getListView(), new AdapterView.AdapterContextMenuInfo(null, position, position));
		// items.get(title) is null when the page added no entry with that title, and the page must
		// report the chosen item as handled.
		assertTrue(page.onContextItemSelected(items.get(title)));
	}

	private String text(View parent, int id) {
		TextView view = (TextView) parent.findViewById(id);
		// Returns null for a hidden field, so an assert can tell a field the page hid apart from
		// one that shows empty text.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private void click(int id) {
		page.findViewById(id).performClick();
		// Runs the host after the click, so the service has reacted before the next assert.
		host.run();
	}

	private void idle(long millis) {
		// Advancing the main looper's clock runs the page's delayed tasks: the seek bar updates
		// and the blinking of the paused time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private int image(int id) {
		return shadowOf(((ImageView) page.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void playlistIsExpandedAndSavedThenLoadedAndRefreshed() throws Exception {
		ActivityController<Audio23289> first = open();
		assertEquals(4, page.getSupportActionBar().getSelectedNavigationIndex());
		// The arrays' tracks, the remote playlist's two tones in its place
		assertEquals(5, page.getListAdapter().getCount());
		assertEquals("http://127.0.0.1:8765/tone_d4.ogg", ((AudioItem) page.getListAdapter().getItem(4)).getUri());
		assertTrue(app.getFileStreamPath("Audio23289_playlist.json").exists());
		first.pause().stop().destroy();
		// Lets the services handle the page's unbinding before the second open().
		host.run();

		// Opened again with the server gone, the saved playlist still holds the remote tones
		server.stop();
		server = null;
		open();
		assertEquals(5, page.getListAdapter().getCount());

		MenuBuilder menu = new MenuBuilder(page);
		page.onCreateOptionsMenu(menu);
		assertTrue(shadowOf(page).clickMenuItem(R.id.refresh));
		assertNotNull(menu.findItem(R.id.refresh).getActionView());
		host.run();
		assertNull(menu.findItem(R.id.refresh).getActionView());
		// With the server gone, the refresh drops the two remote tones, so the count falls from 5
		// to 3.
		assertEquals(3, page.getListAdapter().getCount());
	}

	@Test
	public void keepsItsOwnPlaylistAfterAnotherPageHasPlayed() {
		ActivityController<Audio23289> controller = open();
		// Navigation item 5 starts Audio23290 from this page, and the test builds it from that
		// intent.
		page.getSupportActionBar().setSelectedNavigationItem(5);
		ShadowLooper.idleMainLooper();
		controller.pause().stop();
		Audio23290 other = Robolectric.buildActivity(Audio23290.class, shadowOf(page).getNextStartedActivity()).setup().get();
		host.run();
		shadowOf(other.getListView()).performItemClick(0);
		host.run();
		// page.audioService reports the other page's track because both pages are bound to the
		// same service.
		assertEquals("A4 Tone", page.audioService.getCurrentItem().getTitle());
		// Back on this page
		controller.restart().resume();
		host.run();
		assertEquals("C4 Tone", ((AudioItem) page.getListAdapter().getItem(0)).getTitle());
	}

	@Test
	public void playsPausesSeeksMovesAndStopsFromItsControls() {
		open();
		shadowOf(page.getListView()).performItemClick(0);
		host.run();
		assertEquals("C4 Tone", text(page.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());
		SeekBar seekBar = (SeekBar) page.findViewById(R.id.seekbar);
		// The 1500 comes from the media info set in setUp.
		assertEquals(1500, seekBar.getMax());
		assertEquals("0:01", text(seekBar.getRootView(), R.id.time_total));
		idle(1000);
		// After 1000 ms of looper time the progress is at least 1000, and 1000 ms still shows as
		// "0:01".
		assertTrue(seekBar.getProgress() >= 1000);
		assertEquals("0:01", text(seekBar.getRootView(), R.id.time_current));

		// The user drags the seek bar back
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 200, true);
		// Runs the posted seek without moving the clock, so the position is exactly 200 and shows
		// as "0:00".
		idle(0);
		assertEquals(200, page.audioService.getPosition());
		assertEquals("0:00", text(seekBar.getRootView(), R.id.time_current));

		// Paused, the time blinks; playing again, it stays
		click(R.id.pause);
		assertTrue(page.audioService.isPaused());
		int paused = page.audioService.getPosition();
		assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
		View time = page.findViewById(R.id.time_current);
		// The paused time turns invisible after 500 ms and visible again after 1000 ms, a 500 ms
		// blink.
		idle(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		idle(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		idle(500);
		click(R.id.play);
		assertTrue(page.audioService.isPlaying());
		// It goes on from where it was paused (the host's waits move the clock a little)
		int position = page.audioService.getPosition();
		assertTrue(position >= paused && position < paused + 100);
		idle(500);
		assertEquals(View.VISIBLE, time.getVisibility());

		click(R.id.next);
		assertEquals("D4 Tone", text(time.getRootView(), R.id.track_title));
		click(R.id.prev);
		assertEquals("C4 Tone", page.audioService.getCurrentItem().getTitle());
		assertTrue(shadowOf(page).clickMenuItem(R.id.stop));
		host.run();
		assertEquals(PlaybackState.Stopped, page.audioService.getState());
		assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeatFollowTheIndicatorsAndTheMenu() {
		open();
		// Each click on the repeat box moves the loop mode one step: OFF, then ONE_TRACK, then
		// ALL_TRACKS, then back to OFF.
		click(R.id.indicator_shuffle_box);
		assertEquals(PlayOrder.SHUFFLE, page.audioService.getPlayOrder());
		assertEquals(R.drawable.ic_indicator_shuffle_on, image(R.id.indicator_shuffle));
		click(R.id.indicator_repeat_box);
		assertEquals(LoopMode.ONE_TRACK, page.audioService.getLoopMode());
		click(R.id.indicator_repeat_box);
		assertEquals(LoopMode.ALL_TRACKS, page.audioService.getLoopMode());
		assertEquals(R.drawable.ic_indicator_repeat_all, image(R.id.indicator_repeat));
		click(R.id.indicator_repeat_box);
		assertEquals(LoopMode.OFF, page.audioService.getLoopMode());

		assertTrue(shadowOf(page).clickMenuItem(R.id.repeat_mode_single));
		assertTrue(shadowOf(page).clickMenuItem(R.id.shuffle_mode_off));
		assertEquals(PlayOrder.SEQUENTIAL, page.audioService.getPlayOrder());
		assertEquals(R.drawable.ic_indicator_repeat_one, image(R.id.indicator_repeat));

		// Kept in the preferences: the page opened again shows and uses them
		open();
		assertEquals(LoopMode.ONE_TRACK, page.playlist.getLoopMode());
		MenuBuilder menu = new MenuBuilder(page);
		page.onCreateOptionsMenu(menu);
		page.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_single).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_off).isChecked());
	}

	private View trackInfo() throws InterruptedException {
		// Polls until the page sets its flag, then reads the latest dialog, which is then the info
		// dialog and not the progress dialog.
		AudioServiceTest.until(() -> page.showingTrackInfo);
		return ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.scrollview);
	}

	@Test
	public void trackInfoShowsTagsStreamStatusAndFailuresAndCanBeCancelled() throws Exception {
		open();
		AssetFileDescriptor asset = app.getAssets().openFd("Audio23289/tone_c4.ogg");
		// Names the data source for an asset by its start offset. The metadata added below is
		// registered under the same name the page's retriever gets when it opens that asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		asset.close();
		contextItem(0, R.string.audio_context_menu_track_info);
		// Right after the choice only the progress dialog is showing, and the info dialog comes
		// later.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		View info = trackInfo();
		// The album field is hidden because no album was added, so text() gives null.
		assertEquals("C4 Tone Tone Maker 2024 null", text(info, R.id.title_text) + " " + text(info, R.id.artist_text)
				+ " " + text(info, R.id.year_text) + " " + text(info, R.id.album_text));
		assertTrue(text(info, R.id.description_text).startsWith("A 262 Hz"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(page.showingTrackInfo);

		// The live stream: its server's status
		contextItem(2, R.string.audio_context_menu_track_info);
		info = trackInfo();
		assertTrue(text(info, R.id.shoutcast_text).startsWith("Status: online\nCurrent Listeners: "));
		assertNull(text(info, R.id.artist_text));
		ShadowDialog.getLatestDialog().cancel();
		ShadowLooper.idleMainLooper();
		assertFalse(page.showingTrackInfo);

		// A track whose file cannot be opened: its title and description
		page.playlist.getTracks().set(1, new AudioItem("gone.ogg", "Gone", "Not there", TrackType.ASSET));
		contextItem(1, R.string.audio_context_menu_track_info);
		info = trackInfo();
		assertEquals("Gone Not there null", text(info, R.id.title_text) + " " + text(info, R.id.description_text)
				+ " " + text(info, R.id.artist_text));
		ShadowDialog.getLatestDialog().cancel();

		// A remote file has no track info
		contextItem(3, R.string.audio_context_menu_track_info);
		ShadowLooper.idleMainLooper();
		assertEquals("Unable to get track info for that item.", ShadowToast.getTextOfLatestToast());

		// Cancelled while it waits, the lookup shows nothing
		contextItem(2, R.string.audio_context_menu_track_info);
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		ShadowLooper.idleMainLooper();
		// Cancelling the progress dialog clears the page's task at once.
		assertNull(page.trackInfoTask);
		// Real time passes so that a lookup still running has finished. After the looper idles, no
		// info dialog is shown and the progress dialog is still the latest one.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertFalse(page.showingTrackInfo);
		assertTrue(ShadowDialog.getLatestDialog() == progress);
	}

	@Test
	public void shareSendsWhatPlaysOrTheChosenTrack() {
		open();
		// Plays row 1, the D4 tone, so the options menu's share names the track that is playing.
		shadowOf(page.getListView()).performItemClick(1);
		host.run();
		assertTrue(shadowOf(page).clickMenuItem(R.id.share));
		assertEquals("Listening to D4 Tone", shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		// The long-press share names the chosen row instead, and for the live stream it adds the
		// stream's URL.
		contextItem(2, R.string.audio_context_menu_share);
		Intent share = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Live Stream http://127.0.0.1:8765/listen.pls", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aTrackBecomesTheNotificationSoundButNotALiveStreamOrWithoutStorage() throws Exception {
		open();
		// The ringtone actions check external storage, so it is mounted here and removed further
		// down.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		contextItem(1, R.string.audio_context_menu_notification_sound);
		host.run();
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		byte[] copy = new byte[16384];
		try (AssetFileDescriptor tone = app.getAssets().openFd("Audio23289/tone_d4.ogg");
				InputStream in = app.getContentResolver().openInputStream(sound)) {
			// One read into 16384 bytes must return the asset's whole length, so the copied sound
			// has exactly the tone's length.
			assertEquals(tone.getLength(), in.read(copy));
		}

		contextItem(2, R.string.audio_context_menu_alarm_sound);
		assertEquals("A live stream can't be set as alarm.", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		contextItem(0, R.string.audio_context_menu_ringtone);
		assertEquals("No external storage: can't set the ringtone.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(qualifiers = "h1000dp")
	public void cacheActionsWorkInThePagesOwnCacheFile() throws Exception {
		open();
		// Each page keeps its own cache file, and this one is named after the page.
		assertEquals("Audio23289_cache.dat", page.audioCacheService.cacheFileName);
		String c4 = page.playlist.getUriAt(3);
		String d4 = page.playlist.getUriAt(4);
		contextItem(3, R.string.audio_context_menu_download);
		host.run();
		File c4File = new File(page.audioCacheService.getItemPath(c4));
		assertTrue(c4File.exists());
		// Gives the row time to show the new download state.
		idle(100);
		assertEquals("DOWNLOADED", text(page.getListView().getChildAt(3), R.id.row_state));

		// Download and play: the service plays the downloaded copy; the list marks it as playing
		contextItem(4, R.string.audio_context_menu_download_and_play);
		host.run();
		AudioServiceTest.until(() -> page.audioService.isPlaying());
		assertEquals(d4, page.audioService.getCurrentItem().getUri());
		// Not streaming means the service plays the downloaded copy, not the remote URL.
		assertFalse(page.audioService.isStreaming());
		AudioServiceTest.until(() -> page.audioCacheService.getItemStatus(d4) == CacheState.PLAYING);

		// Sets a stored position of 50 so the reset below has something to clear back to 0.
		page.audioCacheService.setItemProgress(c4, 50);
		contextItem(3, R.string.audio_context_menu_reset);
		assertEquals(0, page.audioCacheService.getItem(c4).position);

		contextItem(3, R.string.audio_context_menu_delete_download);
		AudioServiceTest.until(() -> !c4File.exists());
	}
}
