/*
 * Receives a loaded drawable; both delivery runnables call it.
 */
package net.mivorio.dev24266.app204666;

import android.graphics.drawable.Drawable;

public interface DrawableCallback {
	void onDrawableLoaded(Drawable result);
}
