/*
 * Stores drawables by int id; LoaderRunnable checks, reads and fills it.
 */
package net.mivorio.dev24266.app204666;

import android.graphics.drawable.Drawable;

public interface DrawableCache {
	Drawable get(int resId);
	void put(int resId, Drawable drawable);
	boolean contains(int resId);
}
