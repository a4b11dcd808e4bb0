/*
 * Tells tablets from phones by the screen-size bucket of the current configuration.
 */
package net.mivorio.dev24266.app204666;

import android.content.Context;
import android.content.res.Configuration;

final class DeviceUtils {

	/**
	 * A large or extra large screen counts as a tablet.
	 */
	static boolean isTablet(Context context) {
		// The mask keeps only the size bits, so LARGE and XLARGE both compare at or above LARGE.
		int size = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
