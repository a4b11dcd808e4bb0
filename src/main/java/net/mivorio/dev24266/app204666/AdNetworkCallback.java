/*
 * Lets a failed ad network reset the fallback sequence or move on to the next network.
 */
package net.mivorio.dev24266.app204666;

import android.view.View;

/**
 * Told by an ad network whose banner failed, so that the next network can be tried.
 */
interface AdNetworkCallback {
	void resetFallbackIndex();

	void loadNextFallback(View topView);
}
