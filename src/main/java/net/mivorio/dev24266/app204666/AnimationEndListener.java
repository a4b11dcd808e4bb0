/*
 * Sets the given view to GONE when its animation ends, so the hidden view no longer takes layout
 * space. Start and repeat events are ignored.
 */
package net.mivorio.dev24266.app204666;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides a banner once it has slid out of sight.
 */
final class AnimationEndListener implements Animation.AnimationListener {

	private final View view;

	AnimationEndListener(View view) {
		this.view = view;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		view.setVisibility(View.GONE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
