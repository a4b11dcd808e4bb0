/*
 * Chooses the store by the device maker and starts a view intent for the store's URI, falling back
 * to the web page when nothing handles that URI.
 */
package net.mivorio.dev24266.app204666;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Opens an app's page in the device's app store.
 */
final class StoreLauncher {

	/**
	 * Amazon's devices ship its store instead of Google Play.
	 */
	static boolean useAmazonStore() {
		// The comparison ignores case, so "amazon" and "AMAZON" match as well.
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * Opens appUri in the store app, or webUrl in a browser when no store app handles it.
	 */
	static void openStore(Context context, String appUri, String webUrl) {
		try {
			// Only the ActivityNotFoundException thrown by this first start is caught.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUri)));
		} catch (ActivityNotFoundException e) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
		}
	}
}
