package net.mivorio.dev24266.app204666;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * <p>
 * This class uses an LRU cache to cache drawables loaded from resources.
 * The first time the drawable is requested it is loaded from resources
 * in a background thread, then added to the cache.  Subsequent requests
 * for the drawable are pulled from the cache.
 * </p><p>
 * The purpose of loading drawables this way is to leave the UI of the
 * application unfrozen.  If a drawable is referenced in, say, a list,
 * that list will be drawn completely with the exception of the drawable
 * that needs to be loaded into the cache which will draw when the drawable
 * is loaded.
 * </p>
 */
public final class DrawableLoader {

	/**
	 * Created on the constructing thread, so posted deliveries run on that thread's looper.
	 */
	final Handler handler = new Handler();
	final DrawableCache adapter;
	final ArrayList items;
	final LoaderRunnable loaderRunnable = new LoaderRunnable(this);
	WeakReference contextRef = null;
	WeakReference iconsRef = null;
	private int iconsResId = 0;
	Thread loaderThread = new Thread(loaderRunnable);

	DrawableLoader(DrawableCache adapter, Context callingContext) {
		this.adapter = adapter;
		items = new ArrayList();
		// Kept so reloadIcons can obtain the same array again.
		iconsResId = R.array.activity_icons;

		contextRef = new WeakReference(callingContext);
		Resources res = callingContext.getResources();
		if (res != null) {
			// Held weakly. LoaderRunnable obtains the array again through reloadIcons once it has
			// been collected.
			iconsRef = new WeakReference(
					res.obtainTypedArray(R.array.activity_icons));
		}
	}

	/**
	 * Does nothing if the array was never obtained or has been collected. The recycled array is
	 * let go, so LoaderRunnable obtains it again through reloadIcons.
	 */
	public final void recycleIcons() {
		if (iconsRef != null) {
			TypedArray icons = (TypedArray)iconsRef.get();
			if (icons != null) icons.recycle();
			iconsRef = null;
		}
	}

	/**
	 * With null resources, only the recycle step happens.
	 */
	public final void reloadIcons(Resources res) {
		this.recycleIcons();
		if (res != null) {
			iconsRef = new WeakReference(res.obtainTypedArray(iconsResId));
		}
	}

}
