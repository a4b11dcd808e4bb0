/*
 * Runs on a posted call to start an animation on a view held only weakly, doing nothing if the
 * view was collected, the animation is null, or the view is GONE.
 */
package net.mivorio.dev24266.app204666;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {

	/**
	 * A weak reference, so a pending runnable does not keep the view alive.
	 */
	private final WeakReference viewRef;
	private final Animation animation;

	public AnimationStarter(View view, Animation animation) {
		viewRef = new WeakReference(view);
		this.animation = animation;
	}

	public final void run() {
		View v = (View)this.viewRef.get();
		Animation a = this.animation;
		if (v != null && a != null && v.getVisibility() != View.GONE) {
			v.startAnimation(a);
		}
	}

}
