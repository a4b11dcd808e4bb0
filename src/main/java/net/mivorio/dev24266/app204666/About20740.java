/*
 * Shows the about page. On create it sets up analytics and the action bar, fills the version
 * label, and inflates one clickable row per link title, giving each row's listener the page and
 * the URL at the same index. Dialog 0 and the options menu are handed to DialogHelper and
 * ActionBarHelper. An analytics session is opened in onStart and closed in onStop.
 */
package net.mivorio.dev24266.app204666;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * Page showing the app's name, version, a short text and its links. Each link opens its URL in
 * a browser.
 */
public class About20740 extends SherlockActivity {
	/**
	 * The page's navigation index from ActionBarHelper. It is -1 until onCreate reads it, and
	 * onStart uses it again to reselect the dropdown entry.
	 */
	int actionBarMode = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about20740);

		// Runs before onStart calls startSession, because initialize loads the opt-out flag that
		// every later Analytics call checks.
		Analytics.initialize(this);

		actionBarMode = ActionBarHelper.getActivityIndex(this);
		ActionBar actionBar = getSupportActionBar();
		// Action bar setup is skipped entirely when there is no action bar.
		if (actionBar != null) {
			ActionBarHelper.setupHomeAndTitle(actionBar, false);
			ActionBarHelper.setupNavigationDropdown(actionBar, actionBarMode);
		}

		((TextView) findViewById(R.id.about_version)).setText(DialogHelper.getVersionText(this));

		// Titles and URLs are two arrays of the same length, paired by index.
		String[] titles = getResources().getStringArray(R.array.about20740_link_titles);
		String[] urls = getResources().getStringArray(R.array.about20740_link_urls);
		LinearLayout links = (LinearLayout) findViewById(R.id.about_links);
		// The loop runs over the titles' length, so urls needs at least as many entries or
		// urls[idx] throws ArrayIndexOutOfBoundsException.
		for (int idx = 0; idx < titles.length; idx++) {
			// Inflated with attachToRoot false, so the row gets the parent's layout params but is
			// added only after its text and listener are set.
			TextView link = (TextView) getLayoutInflater().inflate(R.layout.about20740_link, links, false);
			link.setText(titles[idx]);
			link.setOnClickListener(new AboutLinkClickListener(this, urls[idx]));
			links.addView(link);
		}
	}

	void openUrl(String url) {
		// Any app that handles ACTION_VIEW for the URI opens it. If no app can, startActivity
		// throws ActivityNotFoundException.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only dialog id 0 belongs to this page. Other ids fall through to the default, which
		// returns null.
		return (id == 0) ? DialogHelper.createDialog(this) : super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 0) {
			DialogHelper.prepareDialog(dialog);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBarHelper.inflateOptionsMenus(getSupportMenuInflater(), menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return ActionBarHelper.handleOptionsItemSelected(this, item)
				|| super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so coming back to the page shows it selected in the dropdown again.
		ActionBarHelper.setSelectedItem(getSupportActionBar(), actionBarMode);
		Analytics.startSession(this, "About");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Analytics.endSession(this);
	}
}
