/*
 * Loads a fallback ad network into a given view: loadNextFallback advances a shared index, scans
 * positions up to maxNetworks, marks the chosen network shown with this loader as its listener,
 * then inflates its layout under the top view. All state is static, so every instance shares the
 * index and references.
 */
package net.mivorio.dev24266.app204666;

import android.view.View;

public final class FallbackAdLoader implements AdNetworkCallback {

	/**
	 * Shared by all instances; each may be null, and pauseNetworks, resumeNetworks and
	 * destroyNetworks check every one before use.
	 */
	private static PlayerSettings playerSettings;
	private static AudioPlayer audioPlayer;
	private static PlaylistStore playlistStore;
	private static FallbackNetwork fallbackNetwork;
	private static AdCache adCache;
	private static AdConfig2 adConfig;
	private static ImageLoader imageLoader;

	private static final boolean leadBoltEnabled = false;
	private static final boolean debugMode = false;

	/**
	 * Set to 0 by resetFallbackIndex and raised by one before each scan, so the first scan after a
	 * reset starts at 1.
	 */
	private static int fallbackIndex;
	/**
	 * Math.max(leadBoltEnabled ? 1 : 0, 7) is 7 for either flag value, so scans end at index 7.
	 */
	private static final int maxNetworks = Math.max(leadBoltEnabled ? 1 : 0, 7);

	private static int slot1 = -1, slot2 = -1, slot3 = -1,
			slot4 = 0, slot5 = -1, slot6 = -1, slot7 = -1,
			slot8 = -1, slot9 = -1, slot10 = -1, slot11 = -1,
			slot12 = -1, slot13 = -1, slot14 = -1;

	private static boolean checked = false;

	static void pauseNetworks() {
		if (playerSettings != null) {
			PlayerSettings settings = playerSettings;
		}
		if (audioPlayer != null) {
			AudioPlayer player = audioPlayer;
		}
		if (playlistStore != null) {
			PlaylistStore store = playlistStore;
		}
		if (fallbackNetwork != null) {
			FallbackNetwork network = fallbackNetwork;
		}
		if (adCache != null) {
			AdCache cache = adCache;
		}
		if (adConfig != null) {
			AdConfig2 config = adConfig;
		}
		if (imageLoader != null) {
			ImageLoader loader = imageLoader;
		}
	}

	static void resumeNetworks() {
		if (playerSettings != null) {
			PlayerSettings settings = playerSettings;
		}
		if (audioPlayer != null) {
			AudioPlayer player = audioPlayer;
		}
		if (playlistStore != null) {
			PlaylistStore store = playlistStore;
		}
		if (fallbackNetwork != null) {
			FallbackNetwork network = fallbackNetwork;
		}
		if (adCache != null) {
			AdCache cache = adCache;
		}
		if (adConfig != null) {
			AdConfig2 config = adConfig;
		}
		if (imageLoader != null) {
			ImageLoader loader = imageLoader;
		}
	}

	static void destroyNetworks() {
		if (playerSettings != null) {
			PlayerSettings settings = playerSettings;
		}
		if (audioPlayer != null) {
			AudioPlayer player = audioPlayer;
		}
		if (playlistStore != null) {
			PlaylistStore store = playlistStore;
		}
		if (fallbackNetwork != null) {
			FallbackNetwork network = fallbackNetwork;
		}
		if (adCache != null) {
			AdCache cache = adCache;
		}
		if (adConfig != null) {
			AdConfig2 config = adConfig;
		}
		if (imageLoader != null) {
			ImageLoader loader = imageLoader;
		}
	}

	@Override
	public final void resetFallbackIndex() {
		fallbackIndex = 0;
	}

	@Override
	public final void loadNextFallback(View topView) {

		// Returns before the index moves, so a call without a view uses up no position.
		if (topView == null) return;

		fallbackIndex = fallbackIndex + 1;
		SlidingBanner network = null;

		// Inclusive range: after a reset it visits 1 through 7; once fallbackIndex passes 7 the
		// body never runs, network stays null and nothing is inflated.
		for (int i = fallbackIndex; i <= maxNetworks; i++) {
			if (leadBoltEnabled && i == -1) {

				// Created on first use and kept in the static field for later calls.
				if (fallbackNetwork == null) {
					fallbackNetwork = new FallbackNetwork();
				}
				network = fallbackNetwork;
				break;
			}
		}

		if (network != null) {
			// set ourself as the callback for the fallback network
			network.listener = this;

			// mark this network as visible
			network.shown = true;
		}

		if (network != null) {
			// onViewCreated runs only when inflation returns a view.
			View networkView = AdViewInflater.inflate(topView, network.getLayoutId());
			if (networkView != null) {
				network.onViewCreated(networkView);
			}
		}

	}

}
