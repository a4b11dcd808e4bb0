/*
 * Drives the launcher's navigation the way a user would and then checks the page it starts: the
 * About page's version text and link intents, the PDF pages' view intents and copied files, and
 * the store dialog a PDF page shows when no viewer is installed. Robolectric records started
 * activities instead of running them, so each check reads the next recorded intent. With
 * checkActivities on, an intent that no installed filter matches fails to start, and that is how
 * the tests take the PDF viewer away.
 */
package net.mivorio.dev24266.app204666;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The About page and the two PDF pages, each opened from the launcher's navigation list.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutPdfTest {

	/**
	 * The shared test application, whose package manager the tests add fake apps to.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void aboutShowsTheDetailsAndItsLinksOpenTheirUrls() throws Exception {
		// Navigation index 8 starts the About page; indexes 6 and 7 start the two PDF pages.
		SherlockActivity about = open(8);
		assertEquals(8, about.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals("Version 1.0",
				((TextView) about.findViewById(R.id.about_version)).getText().toString());
		LinearLayout links = (LinearLayout) about.findViewById(R.id.about_links);
		String[] titles = app.getResources().getStringArray(R.array.about20740_link_titles);
		String[] urls = app.getResources().getStringArray(R.array.about20740_link_urls);
		// There is one link view per URL in the same order, so the titles and urls arrays must
		// stay index-aligned.
		assertEquals(urls.length, links.getChildCount());
		for (int i = 0; i < urls.length; i++) {
			assertEquals(titles[i], ((TextView) links.getChildAt(i)).getText().toString());
			links.getChildAt(i).performClick();
			// Each click must start a view of that link's URL; reading the next started activity
			// also removes it from the queue, so the loop checks exactly one intent per link.
			Intent view = shadowOf(about).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(urls[i], view.getDataString());
		}
		// clickMenuItem returns true only when the page handles the preferences item.
		assertTrue(shadowOf(about).clickMenuItem(R.id.preferences));
	}

	@Test
	public void pdfPagesViewACopyOfTheirDocument() throws Exception {
		// Once this is on, starting an intent that no registered activity resolves throws
		// ActivityNotFoundException, as it would on a device.
		shadowOf(app).checkActivities(true);
		// A viewer for application/pdf lets both pages hand over their document instead of showing
		// the dialog.
		install("viewer", Intent.ACTION_VIEW, null, "application/pdf");
		checkDocument(open(6), R.string.Pdf8215_document);
		checkDocument(open(7), R.string.Pdf8217_document);
	}

	@Test
	public void withoutAViewerTheDialogOffersTheReadersStore() throws Exception {
		shadowOf(app).checkActivities(true);
		// Only browsers are installed, so the PDF view and the market URI find no handler while
		// the web store page does.
		install("browser", Intent.ACTION_VIEW, "https", null);
		install("browser", Intent.ACTION_VIEW, "http", null);

		// No store app answers: its web page opens.
		SherlockActivity second = open(7);
		assertEquals("https://play.google.com/store/apps/details?id=com.adobe.reader",
				clickStore(second));
		// With the maker set to Amazon, the reshown dialog leads to Amazon's web store page
		// instead.
		ShadowBuild.setManufacturer("Amazon");
		second.showDialog(1);
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader",
				clickStore(second));

		ShadowBuild.setManufacturer("Acme");
		// Now something handles market: URIs, so the store app opens and no fallback is needed.
		install("store", Intent.ACTION_VIEW, "market", null);
		SherlockActivity first = open(6);
		assertEquals("market://details?id=com.adobe.reader", clickStore(first));

		first.showDialog(1);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The negative button closes the dialog and starts nothing.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(first).getNextStartedActivity());
	}

	/** Chooses the page in the launcher's navigation list and starts it as Android would. */
	private SherlockActivity open(int index) throws Exception {
		// setup() takes the launcher through create, start and resume, so its navigation list
		// exists before an item is chosen.
		Custompage77828 launcher = Robolectric.buildActivity(Custompage77828.class).setup().get();
		launcher.getSupportActionBar().setSelectedNavigationItem(index);
		// Running the main looper lets the page start that the selection posted actually happen.
		ShadowLooper.idleMainLooper();
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		// The page is built from the class named in the started intent and receives that intent,
		// as Android would launch it.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(SherlockActivity.class), intent).setup().get();
	}

	private void install(String name, String action, String scheme, String type) throws Exception {
		ComponentName component = new ComponentName(name, name + ".Main");
		IntentFilter filter = new IntentFilter(action);
		// Implicit activity starts carry CATEGORY_DEFAULT, so a filter without it would match
		// nothing.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (scheme != null) {
			filter.addDataScheme(scheme);
		}
		if (type != null) {
			filter.addDataType(type);
		}
		// The activity is registered before the filter is attached to it; a second install under
		// the same name only adds another filter.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	private void checkDocument(SherlockActivity page, int assetName) throws Exception {
		Intent view = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		byte[] asset;
		// The page's string resource names the asset it shows, so the same bytes are read from
		// there for comparison.
		try (InputStream in = app.getAssets().open(app.getString(assetName))) {
			asset = in.readAllBytes();
		}
		// The viewed file must hold exactly the asset's bytes and must lie in the app's external
		// files folder.
		assertArrayEquals(asset, Files.readAllBytes(Paths.get(view.getData().getPath())));
		assertTrue(view.getData().getPath().startsWith(app.getExternalFilesDir(null).getPath()));
	}

	/** Clicks the store button of the page's dialog and gives the URI that it started. */
	private static String clickStore(SherlockActivity page) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The page's dialog must already be showing when this is called.
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		return shadowOf(page).getNextStartedActivity().getDataString();
	}
}
