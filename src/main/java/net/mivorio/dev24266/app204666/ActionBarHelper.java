package net.mivorio.dev24266.app204666;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import junit.framework.Assert;

/**
 * Helper class to handle common action bar and menu related tasks across all
 * activities.
 */
final class ActionBarHelper {
	/**
	 * Entries in activity_classes are stored without the package prefix. Returns -1 when no entry
	 * matches. Example: package "a.b" and entry "Main" match class "a.b.Main".
	 */
	static int getActivityIndex(final Context context) {
		int activityIndex = -1;

		final Resources resources = context.getResources();
		final String[] activityClasses = resources
				.getStringArray(R.array.activity_classes);
		int activityCount = activityClasses.length;

		final String className = context.getClass().getName();
		final String packageName = context.getPackageName() + ".";
		for (int idx = 0; idx < activityCount; idx++) {
			if (className.equals(packageName + activityClasses[idx])) {
				activityIndex = idx;
				break;
			}
		}

		return (activityIndex);
	}

	/**
	 * An index outside activity_titles, including -1 from getActivityIndex, gives an empty title.
	 */
	static String getActivityTitle(final Context context, int activityIndex) {
		String title = "";

		final Resources resources = context.getResources();
		final String[] activityTitles = resources
				.getStringArray(R.array.activity_titles);

		if ((activityTitles != null) && (activityIndex >= 0)
				&& (activityIndex < activityTitles.length)) {
			title = activityTitles[activityIndex];
		}

		return (title);
	}

	static String getActivityClassName(final Context context, String title) {
		String className = "";

		final Resources resources = context.getResources();
		final String[] activityClasses = resources
				.getStringArray(R.array.activity_classes);
		final int activityCount = activityClasses.length;

		final String packageName = context.getPackageName() + ".";
		// The title is compared against the class entries ignoring case. The last match wins, and
		// no match leaves the empty string.
		for (int idx = 0; idx < activityCount; idx++) {
			if (title.equalsIgnoreCase(activityClasses[idx])) {
				className = packageName + activityClasses[idx];
			}
		}

		return (className);
	}

	/**
	 * Set the selected action bar tab or drop down list item in the
	 * ActionBarSherlock instance.
	 */
	static void setSelectedItem(final ActionBar actionBar, int selectedItemIdx) {
		if (actionBar != null) {
			actionBar.setSelectedNavigationItem(selectedItemIdx);
		}

		return;
	}

	static void setTitle(final ActionBar actionBar, final String title) {
		if (actionBar != null) {
			actionBar.setTitle(title);
		}

		return;
	}

	/**
	 * Set up common ActionBar properties.
	 */
	static void setupHomeAndTitle(final ActionBar actionBar,
			boolean displayTitle) {
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayShowCustomEnabled(false);

			// The home button stays clickable while the up arrow ends up
			// switched off.
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(false);

			actionBar.setDisplayShowTitleEnabled(displayTitle);
		}

		return;
	}

	/**
	 * Fill the menu from our menu descriptors.
	 */
	static void inflateOptionsMenus(MenuInflater inflater, Menu menu) {
		inflater.inflate(R.menu.mivorio_preferences_options_menu, menu);
		inflater.inflate(R.menu.default_options_menu, menu);
	}

	/**
	 * Handle an option item selection from the action bar and forward it to the
	 * corresponding handler component.
	 */
	static boolean handleOptionsItemSelected(final Activity activity,
			final MenuItem item) {
		// Returns false only for home without a launcher intent and for unknown IDs, so the caller
		// can fall back to default handling.
		boolean isHandled = true;

		switch (item.getItemId()) {
		case android.R.id.home: {
			// Open the configured "launcher" activity.
			final Intent launcherIntent = createLauncherIntent(activity);
			if (launcherIntent != null) {
				activity.startActivity(launcherIntent);
			} else {
				isHandled = false;
			}
			break;
		}

		case R.id.about: {
			// Dialog ID 0 must be handled by the activity's onCreateDialog.
			activity.showDialog(0);
			break;
		}

		case R.id.preferences: {
			Intent preferencesIntent = new Intent(activity,
					MivorioPreferencesActivity.class);
			// If preferences is already in the task, the activities above it are finished instead
			// of another copy being stacked on top.
			preferencesIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(preferencesIntent);
			break;
		}

		default: {
			// Don't handle the menu item.
			isHandled = false;
			break;
		}
		}

		return (isHandled);
	}

	/**
	 * Create a launcher intent. Returns null if no launcher name is defined,
	 * the class is not an activity, or it is the current activity.
	 */
	private static Intent createLauncherIntent(final Context context) {
		Intent launcherIntent = null;

		final String packageName = context.getPackageName();
		final String activityName = context.getClass().getName();
		final Resources resources = context.getResources();

		// Without a launcher name there is nothing to open.
		String launcherName = resources
				.getString(R.string.activity_launcher_name);
		// The name is relative to the package: "Main" becomes "<package>.Main".
		if (!launcherName.equals("")) {
			String className = packageName + "." + launcherName;
			try {
				Class<?> activityClass = Activity.class;
				Class<?> launcherClass = Class.forName(className);

				// Pressing home on the launcher itself therefore leaves the item unhandled instead
				// of restarting it.
				if ((activityClass.isAssignableFrom(launcherClass))
						&& (!activityName.equals(launcherClass.getName()))) {
					launcherIntent = new Intent(context, launcherClass);

					// Clear the activities above the launcher.
					launcherIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				}
			} catch (ClassNotFoundException e) {
				// A missing class is logged and treated like having no launcher, so the result
				// stays null.
				e.printStackTrace();
			}

		}

		return (launcherIntent);
	}

	/**
	 * Prepare and configure the navigation dropdown menu.
	 */
	static void setupNavigationDropdown(final ActionBar actionBar,
			int activityIndex) {
		// Callers must pass an index that was found. -1 from getActivityIndex fails this
		// assertion.
		Assert.assertTrue(activityIndex >= 0);

		if (actionBar != null) {
			// The themed context styles the dropdown to match the action bar rather than the
			// activity.
			Context context = actionBar.getThemedContext();

			// Prepare the title entries for the drop down list.
			ArrayAdapter<CharSequence> adapter = ArrayAdapter
					.createFromResource(context, R.array.activity_titles,
							R.layout.sherlock_spinner_dropdown_item);
			adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);

			// Enable the spinner box featuring the drop down list.
			actionBar
					.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

			// Activate the drop down navigation.
			actionBar.setListNavigationCallbacks(adapter, new NavigationCallback(
					context, activityIndex, actionBar));
		}

		return;
	}
}
