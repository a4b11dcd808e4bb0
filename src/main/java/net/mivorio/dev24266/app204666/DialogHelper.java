/*
 * Builds and refreshes the shared about dialog. createDialog makes it once with the base text, and
 * prepareDialog, which runs each time the dialog is shown, appends the installed version.
 */
package net.mivorio.dev24266.app204666;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Builds dialog 0 of every page: the app's name, version and a short text.
 */
final class DialogHelper {

	static Dialog createDialog(Activity activity) {
		return new AlertDialog.Builder(activity)
				.setTitle(R.string.app_name)
				.setIcon(R.drawable.ic_launcher)
				.setMessage(R.string.about_text)
				.setPositiveButton(R.string.ok, null)
				.create();
	}

	/**
	 * Casts to AlertDialog, so it expects a dialog made by createDialog.
	 */
	static void prepareDialog(Dialog dialog) {
		Context context = dialog.getContext();
		((AlertDialog) dialog).setMessage(context.getString(R.string.about_text)
				+ "\n\n" + getVersionText(context));
	}

	/** "Version x.y" of the installed app, as dialog 0 and the About page show it. */
	static String getVersionText(Context context) {
		// If the package lookup fails, the version stays empty and the format string still gets a
		// value, so no exception reaches the dialog.
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return context.getString(R.string.version, version);
	}
}
