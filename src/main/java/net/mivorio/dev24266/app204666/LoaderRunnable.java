/*
 * Drains DrawableLoader's request list from the front. A request already in the cache gets a
 * DeliverCachedRunnable; otherwise the drawable is read from the icons TypedArray at the request's
 * index, cached, and posted to the handler in a DeliverDrawableRunnable, so callbacks run on the
 * handler's thread.
 */
package net.mivorio.dev24266.app204666;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

final class LoaderRunnable implements Runnable {

	final DrawableLoader loader;

	LoaderRunnable(DrawableLoader loader) {
		this.loader = loader;
	}

	public final void run() {
		synchronized(this) {
			while(loader.items.size() > 0) {
				LoadRequest request = (LoadRequest)loader.items.remove(0);
				if (request != null) {
					if (loader.adapter.contains(request.resourceId) && loader.adapter.get(request.resourceId) != null) {
						loader.handler.post(new DeliverCachedRunnable(this, request));
						continue;
					}	
					Context context = null;
					if (loader.contextRef != null) {
						context = (Context)loader.contextRef.get();
					}
					TypedArray icons = null;
					if (loader.iconsRef != null) {
						icons = (TypedArray)loader.iconsRef.get();
					}						
					// The array is obtained again when its weak reference was cleared or
					// recycleIcons dropped it; this needs a live context.
					if (icons == null && context != null) {
						loader.reloadIcons(context.getResources());	
						if (loader.iconsRef != null) {
							icons = (TypedArray)loader.iconsRef.get();
						}							
					}
					// Indices outside the array are skipped with no callback: with three icons,
					// index 5 fails the length check.
					if (context != null && icons != null && request != null
							&& request.resourceId >= 0 && request.resourceId < 0xFFFFFF
							&& request.resourceId < icons.length()) {						
						try {
							Drawable drawable = icons.getDrawable(request.resourceId);
							if (drawable != null) {							
								loader.adapter.put(request.resourceId, drawable);
								loader.handler.post(new DeliverDrawableRunnable(this, request, drawable));
							}
						} catch (Resources.NotFoundException e) {
							// A missing resource skips this request without a callback; the loop
							// goes on.
							continue;
						}
					}
				}
			}
		}
	}
}
