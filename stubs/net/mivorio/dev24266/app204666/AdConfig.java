// Stand-in for the ad networks' configuration: no ad network is enabled in this build.
package net.mivorio.dev24266.app204666;

import android.content.Context;

final class AdConfig {

	static boolean isEnabled(Context context) {
		return false;
	}
}
