/*
 * Hands a drawable loaded on the loader thread to the request's callback, running through the
 * loader's handler.
 */
package net.mivorio.dev24266.app204666;

import android.graphics.drawable.Drawable;

final class DeliverDrawableRunnable implements Runnable {

	final LoadRequest request;
	final Drawable drawable;
	final LoaderRunnable loaderRef;

	DeliverDrawableRunnable(LoaderRunnable loaderRef, LoadRequest request, Drawable drawable) {
		this.loaderRef = loaderRef;
		this.request = request;
		this.drawable = drawable;
	}

	public final void run() {
		// A request without a callback is skipped.
		if (request.callback != null) {
			request.callback.onDrawableLoaded(drawable);
		}
	}

}
