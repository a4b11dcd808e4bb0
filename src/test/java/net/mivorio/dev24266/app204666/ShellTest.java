/*
 * Builds the app's activities with Robolectric and checks the shell they share. It covers the
 * launch intent and navigation list, switching pages and going home, the common menu's about
 * dialog and preferences entry, toggling a preference, analytics opt-out, the layout with no ad
 * network, and the three web pages. checkWebPage runs one fixed sequence per page: loaded URL and
 * asset text, the refresh indicator driven by WebViewClient callbacks, reload, back through
 * history, saved state, and the download hand-off. clickPreference finds a preference by key among
 * the list rows and clicks that row.
 */
package net.mivorio.dev24266.app204666;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.google.analytics.tracking.android.GoogleAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shell of every page (launcher, navigation, common menu, preferences, analytics, ads) and
 * the three web pages.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void launcherOpensWithItsNavigationList() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher's class is the package name plus the activity_launcher_name string.
		assertEquals(app.getPackageName() + "." + app.getString(R.string.activity_launcher_name),
				launch.getComponent().getClassName());
		Custompage77828 page = Robolectric.buildActivity(Custompage77828.class, launch).setup().get();
		ActionBar actionBar = page.getSupportActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_LIST, actionBar.getNavigationMode());
		// Nine navigation entries, with the launcher itself at index 0.
		assertEquals(9, actionBar.getNavigationItemCount());
		assertEquals(0, actionBar.getSelectedNavigationIndex());
	}

	@Test
	public void choosingAPageOpensItAndHomeOpensTheLauncher() {
		Custompage77828 page = Robolectric.buildActivity(Custompage77828.class).setup().get();
		// Choosing item 2 starts Custompage77830 once the main looper has run, and the launcher's
		// own selection is back at 0 afterwards.
		page.getSupportActionBar().setSelectedNavigationItem(2);
		ShadowLooper.idleMainLooper();
		Intent opened = shadowOf(page).getNextStartedActivity();
		assertEquals(Custompage77830.class.getName(), opened.getComponent().getClassName());
		assertEquals(0, page.getSupportActionBar().getSelectedNavigationIndex());

		Custompage77830 other = Robolectric.buildActivity(Custompage77830.class, opened).setup().get();
		// The opened page selects its own entry, index 2.
		assertEquals(2, other.getSupportActionBar().getSelectedNavigationIndex());
		assertTrue(shadowOf(other).clickMenuItem(android.R.id.home));
		Intent home = shadowOf(other).getNextStartedActivity();
		assertEquals(Custompage77828.class.getName(), home.getComponent().getClassName());
		// Home starts the launcher with CLEAR_TOP set.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// Home on the launcher itself is left to the platform.
		assertFalse(ActionBarHelper.handleOptionsItemSelected(page,
				new com.actionbarsherlock.internal.view.menu.MenuItemWrapper(
						new org.robolectric.fakes.RoboMenuItem(android.R.id.home))));
	}

	@Test
	public void commonMenuShowsAboutAndOpensPreferences() {
		Custompage77829 page = Robolectric.buildActivity(Custompage77829.class).setup().get();
		assertTrue(shadowOf(page).clickMenuItem(R.id.about));
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals(app.getString(R.string.app_name), shadowOf(about).getTitle().toString());
		assertTrue(shadowOf(about).getMessage().toString().contains("Version 1.0"));

		assertTrue(shadowOf(page).clickMenuItem(R.id.preferences));
		assertEquals(MivorioPreferencesActivity.class.getName(),
				shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void preferencesAreShownChangedAndReadBack() {
		ActivityController<MivorioPreferencesActivity> controller =
				Robolectric.buildActivity(MivorioPreferencesActivity.class).setup();
		MivorioPreferencesActivity preferences = controller.get();
		assertNotNull(preferences.findPreference("playback_mode"));
		// The preference starts false: the first click stores true and the second stores false.
		clickPreference(preferences, "cellular_downloads");
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
		assertTrue(settings.getBoolean("cellular_downloads", false));
		clickPreference(preferences, "cellular_downloads");
		assertFalse(settings.getBoolean("cellular_downloads", true));
	}

	@Test
	public void optingOutStopsTheEventsThatReachAnalytics() {
		ActivityController<Custompage77828> controller =
				Robolectric.buildActivity(Custompage77828.class).setup();
		// The hits list of the analytics library's GoogleAnalytics class in the test build; the
		// last hit is the launcher's screen view.
		List<String> hits = GoogleAnalytics.getInstance(app).tracker.hits;
		assertEquals("screen:Custom Page", hits.get(hits.size() - 1));

		MivorioPreferencesActivity preferences =
				Robolectric.buildActivity(MivorioPreferencesActivity.class).setup().get();
		// Once opted out, stopping the launcher and setting up another page must add no hits.
		clickPreference(preferences, Analytics.PREF_OPT_OUT);
		assertTrue(GoogleAnalytics.getInstance(app).optedOut);
		int before = hits.size();
		controller.pause().stop();
		Robolectric.buildActivity(Custompage77829.class).setup();
		assertEquals(before, hits.size());

		// Clicking again opts back in, and the launcher's restart adds exactly one hit.
		clickPreference(preferences, Analytics.PREF_OPT_OUT);
		controller.restart();
		assertEquals(before + 1, hits.size());
	}

	@Test
	public void aPageShowsWithNoAdNetworkEnabled() {
		Custompage77830 page = Robolectric.buildActivity(Custompage77830.class).setup().get();
		LinearLayout content = (LinearLayout) page.findViewById(R.id.contentLayout);
		// With no ad network enabled, the content layout holds only the web view.
		assertEquals(1, content.getChildCount());
		assertTrue(content.getChildAt(0) instanceof WebView);
	}

	@Test
	public void webPagesShowTheirPageReloadAndWalkBack() throws Exception {
		checkWebPage(Custompage77828.class, R.string.Custompage77828_webview_content, "Page 77828");
		checkWebPage(Custompage77829.class, R.string.Custompage77829_webview_content, "Page 77829");
		checkWebPage(Custompage77830.class, R.string.Custompage77830_webview_content, "Page 77830");
	}

	private void checkWebPage(Class<? extends com.actionbarsherlock.app.SherlockActivity> pageClass,
			int contentRes, String text) throws Exception {
		ActivityController<? extends com.actionbarsherlock.app.SherlockActivity> controller =
				Robolectric.buildActivity(pageClass).setup();
		com.actionbarsherlock.app.SherlockActivity page = controller.get();
		WebView webView = (WebView) page.findViewById(R.id.webView1);
		String url = page.getString(contentRes);
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());
		try (InputStream in = page.getAssets().open(url.substring("file:///android_asset/".length()));
				Scanner scanner = new Scanner(in, "UTF-8")) {
			assertTrue(scanner.useDelimiter("\\A").next().contains(text));
		}

		// The page fills a RoboMenu, so the refresh item exists for the client callbacks to
		// change.
		RoboMenu menu = new RoboMenu(page);
		page.onCreateOptionsMenu(menu);
		// onPageStarted must give the refresh item an action view, and onPageFinished must remove
		// it.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
		assertNotNull(menu.findItem(R.id.refresh).getActionView());
		shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
		assertNull(menu.findItem(R.id.refresh).getActionView());

		assertTrue(shadowOf(page).clickMenuItem(R.id.refresh));
		assertEquals(1, shadowOf(webView).getReloadInvocations());

		// The user follows the page's link.
		shadowOf(webView).pushEntryToHistory(url);
		shadowOf(webView).pushEntryToHistory("file:///android_asset/more.html");
		// With history to go back through, the back key is consumed: the page goes back once and
		// the activity does not finish.
		assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(page.isFinishing());
		Bundle state = new Bundle();
		// Saved state must include the view hierarchy.
		controller.saveInstanceState(state);
		assertTrue(state.containsKey("android:viewHierarchyState"));

		// A download is handed on as an ACTION_VIEW intent carrying the same URL.
		shadowOf(webView).getDownloadListener().onDownloadStart("http://127.0.0.1/a.pdf", "",
				"", "application/pdf", 10);
		Intent view = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/a.pdf", view.getDataString());
	}

	private static void clickPreference(MivorioPreferencesActivity activity, String key) {
		// Positions count every adapter row, so only rows that are Preference objects are compared
		// by key. A key with no row fails the test.
		ListView list = activity.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof android.preference.Preference
					&& key.equals(((android.preference.Preference) item).getKey())) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}
}
