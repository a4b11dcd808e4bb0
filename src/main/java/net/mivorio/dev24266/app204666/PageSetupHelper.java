/*
 * Sets up the page's banner through a new AudioPlayer on each call, so nothing is kept between
 * pages.
 */
package net.mivorio.dev24266.app204666;

import android.app.Activity;

/**
 * Fills a page's banner stub, if the page has one and an ad network is enabled.
 */
final class PageSetupHelper {

	static void setUp(Activity activity) {
		new AudioPlayer().inflateInto(activity);
	}
}
