/*
 * Shows the preference screen from R.xml.preferences with up navigation, and listens to just one
 * preference, the analytics opt-out, so that a change to it reaches AnalyticsTracker at once.
 */
package net.mivorio.dev24266.app204666;

import android.os.Bundle;
import android.preference.Preference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * The settings that the app reads: playback mode, downloads over cellular networks and the
 * analytics opt-out, which is handed on to AnalyticsTracker as it changes.
 */
public class MivorioPreferencesActivity extends SherlockPreferenceActivity implements
		Preference.OnPreferenceChangeListener {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		findPreference(Analytics.PREF_OPT_OUT).setOnPreferenceChangeListener(this);
		ActionBarHelper.setupHomeAndTitle(getSupportActionBar(), true);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The cast expects the opt-out preference to hand over a Boolean; returning true lets the
		// new value be saved.
		AnalyticsTracker.getInstance().setOptOut((Boolean) newValue);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shared action-bar items are handled first, and only items they leave unhandled reach the
		// default handling.
		return ActionBarHelper.handleOptionsItemSelected(this, item)
				|| super.onOptionsItemSelected(item);
	}
}
