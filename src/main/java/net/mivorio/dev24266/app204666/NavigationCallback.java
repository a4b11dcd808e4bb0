/*
 * Reacts to picks in the action bar's page list. Choosing another page starts that page's
 * activity, by a class name looked up from R.array.activity_classes; choosing the current page
 * does nothing.
 */
package net.mivorio.dev24266.app204666;

import android.content.Context;
import android.content.Intent;

import com.actionbarsherlock.app.ActionBar;

/**
 * Opens the page chosen in the action bar's navigation list, and keeps the current page selected.
 */
final class NavigationCallback implements ActionBar.OnNavigationListener {

	private final Context context;
	private final int activityIndex;
	private final ActionBar actionBar;

	NavigationCallback(Context context, int activityIndex, ActionBar actionBar) {
		this.context = context;
		this.activityIndex = activityIndex;
		this.actionBar = actionBar;
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		if (itemPosition != activityIndex) {
			// The list position doubles as the index into activity_classes, so that array must be
			// in the same order as the navigation entries.
			final String[] activityClasses = context.getResources()
					.getStringArray(R.array.activity_classes);
			Intent intent = new Intent();
			intent.setClassName(context, ActionBarHelper.getActivityClassName(
					context, activityClasses[itemPosition]));
			context.startActivity(intent);
			// The page shows its own entry again when the user comes back.
			actionBar.setSelectedNavigationItem(activityIndex);
		}
		return true;
	}
}
