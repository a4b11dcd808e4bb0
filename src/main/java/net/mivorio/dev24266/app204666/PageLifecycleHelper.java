/*
 * Forwards a page's life-cycle events to the fallback ad networks: start and resume resume them,
 * pause, suspend and stop pause them, and back destroys them.
 */
package net.mivorio.dev24266.app204666;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Passes a page's life cycle on to its ad banner and the fallback ad networks. With no ad network
 * enabled nothing is shown and the page keeps all its room.
 */
final class PageLifecycleHelper {

	/**
	 * One loader is shared by every page, which is why setUp resets its fallback index each time.
	 */
	private static final FallbackAdLoader fallbackAdLoader = new FallbackAdLoader();

	static void setUp(Activity activity, ViewGroup contentLayout) {
		// When slideIn reports that nothing was shown, the fallback chain restarts from its first
		// network inside contentLayout.
		if (!new AudioPlayer().slideIn(activity, contentLayout, SlideDirection.DOWN)) {
			fallbackAdLoader.resetFallbackIndex();
			fallbackAdLoader.loadNextFallback(contentLayout);
		}
	}

	static void onStart() {
		FallbackAdLoader.resumeNetworks();
	}

	static void onResume(Activity activity) {
		FallbackAdLoader.resumeNetworks();
	}

	static void onPause() {
		FallbackAdLoader.pauseNetworks();
	}

	static void suspend() {
		FallbackAdLoader.pauseNetworks();
	}

	static void onStop() {
		FallbackAdLoader.pauseNetworks();
	}

	static void onBackPressed(Activity activity) {
		FallbackAdLoader.destroyNetworks();
	}
}
