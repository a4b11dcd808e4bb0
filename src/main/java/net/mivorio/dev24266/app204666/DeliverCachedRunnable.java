/*
 * Delivers an already cached drawable to a request's callback on the loader's handler thread.
 */
package net.mivorio.dev24266.app204666;

import android.graphics.drawable.Drawable;

final class DeliverCachedRunnable implements Runnable {

	final LoadRequest request;
	final LoaderRunnable loaderRef;

	DeliverCachedRunnable(LoaderRunnable loaderRef, LoadRequest request) {
		this.loaderRef = loaderRef;
		this.request = request;
	}

	public final void run() {
		if (request.callback != null) {
			// Rereads the cache when run, so if the entry is gone by then, nothing is delivered.
			Drawable drawable = loaderRef.loader.adapter.get(request.resourceId);
			if (drawable != null) {
				request.callback.onDrawableLoaded(drawable);
			}
		}
	}
}
