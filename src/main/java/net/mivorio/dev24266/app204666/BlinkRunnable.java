/*
 * Each run flips the blink view between visible and invisible using Audio23288's shared
 * blinkVisible flag, so successive runs alternate.
 */
package net.mivorio.dev24266.app204666;

import android.view.View;

final class BlinkRunnable implements Runnable {

	final Audio23288 audio;

	BlinkRunnable(Audio23288 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		if (audio.blinkView != null) {
			if (audio.blinkVisible) {
				audio.blinkView.setVisibility(View.VISIBLE);
			} else {
				audio.blinkView.setVisibility(View.INVISIBLE);
			}
			// The flag is read first and then flipped, so the next run applies the opposite state.
			audio.blinkVisible = !audio.blinkVisible;
		}
	}

}
