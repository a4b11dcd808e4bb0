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
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import com.android.internal.view.menu.MenuBuilder;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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
	private static final String APP = "net.mivorio.dev24266.app204666.";
	private static final String TONE = "http://127.0.0.1:8765/tone_e4.ogg";

	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceHost host = new ServiceHost();
	private final List<DataSource> sources = new ArrayList<DataSource>();
	private LiveStreamServer server;
	private ActivityController<Audio23288> controller;
	private Audio23288 page;
	private AudioService service;

	@Before
	public void startServicesAndServer() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sources.add(source);
			return new ShadowMediaPlayer.MediaInfo(1500, 0);
		});
		// Other test runs on this machine may hold the port for a while
		for (int i = 0; server == null; i++) {
			try {
				server = LiveStreamServer.start(8765, new File("src/main/assets/Audio23288"));
			} catch (BindException e) {
				if (i == 1200) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		// The cache service first: the audio service binds it as it is created
		host.bindable(new Intent(APP + "AudioCache.action.START"));
		host.bindable(new Intent(APP + "audio.action.START"));
		service = host.get(AudioService.class);
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	private Audio23288 open(Intent intent) {
		controller = Robolectric.buildActivity(Audio23288.class, intent).setup();
		host.run();
		return page = controller.get();
	}

	private void reopen() {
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

	/** The context menu's item of a group for the track at this position. */
	private void context(int group, int position) {
		page.onContextItemSelected(new RoboMenu(page).add(group, position, 0, ""));
		host.run();
	}

	private String text(int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private String titles() {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < page.getListAdapter().getCount(); i++) {
			titles.add(((AudioItem) page.getListAdapter().getItem(i)).getTitle());
		}
		return titles.toString();
	}

	@Test
	public void showsItsPlaylistExpandedSavedAndLoadedAgain() {
		Custompage77828 launcher = Robolectric.buildActivity(Custompage77828.class).setup().get();
		launcher.getSupportActionBar().setSelectedNavigationItem(3);
		ShadowLooper.idleMainLooper();
		open(shadowOf(launcher).getNextStartedActivity());
		assertEquals(3, page.getSupportActionBar().getSelectedNavigationIndex());
		// No playlist saved yet: the arrays are expanded, the remote M3U's tones in place of its entry
		assertEquals("[E4 Tone, G4 Tone, Live Stream, tone_e4.ogg, tone_g4.ogg]", titles());
		assertTrue(app.getFileStreamPath("Audio23288_playlist.json").exists());

		MenuBuilder menu = new MenuBuilder(page);
		page.onCreateOptionsMenu(menu);
		shadowOf(page).clickMenuItem(R.id.refresh);
		assertTrue(menu.findItem(R.id.refresh).getActionView() != null);
		host.run();
		assertNull(menu.findItem(R.id.refresh).getActionView());

		// Without the server, the saved playlist still holds the remote tones
		server.stop();
		server = null;
		reopen();
		assertEquals("[E4 Tone, G4 Tone, Live Stream, tone_e4.ogg, tone_g4.ogg]", titles());
	}

	@Test
	public void playsPausesBlinksSeeksMovesAndStops() {
		open(null);
		shadowOf(page.getListView()).performItemClick(1);
		host.run();
		assertEquals("G4 Tone", text(R.id.track_title));
		assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
		assertEquals(1500, page.progressBar.getMax());
		assertEquals("0:01", text(R.id.time_total));
		idle(1000);
		assertTrue(page.progressBar.getProgress() >= 1000);
		assertEquals("0:01", text(R.id.time_current));

		click(R.id.pause);
		assertEquals(PlaybackState.Paused, service.getState());
		assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
		idle(500);
		assertEquals(View.INVISIBLE, page.blinkView.getVisibility());
		idle(500);
		assertEquals(View.VISIBLE, page.blinkView.getVisibility());

		// The user drags the seek bar
		shadowOf(page.progressBar).getOnSeekBarChangeListener().onProgressChanged(page.progressBar, 300, true);
		idle(0);
		assertEquals(300, service.getPosition());
		assertEquals("0:00", text(R.id.time_current));

		click(R.id.play);
		assertEquals(PlaybackState.Playing, service.getState());
		click(R.id.next);
		assertEquals("Live Stream", text(R.id.track_title));
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("E4 Tone", text(R.id.track_title));
		menu(R.id.stop);
		assertEquals(PlaybackState.Stopped, service.getState());
		assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
		assertEquals("0:00", text(R.id.time_current));
	}
}
