/*
 * Adapts a Picasso LruCache of bitmaps to DrawableCache, keyed by the id's decimal string. put
 * turns any drawable into a bitmap; get wraps a cached bitmap in a new BitmapDrawable using the
 * weakly held context's resources.
 */
package net.mivorio.dev24266.app204666;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.LruCache;

import java.lang.ref.WeakReference;

public final class LruDrawableCache implements DrawableCache {

	private WeakReference contextRef = null;
	private final LruCache cache;

	public LruDrawableCache(Context context) {
		cache = new LruCache(context);
		contextRef = new WeakReference(context);
	}

	@Override
	public final Drawable get(int resourceId) {

		// The key is the decimal string, so id 42 maps to "42".
		Bitmap bm = (Bitmap)cache.get(Integer.toString(resourceId));
		Context context = null;
		Resources res = null;

        if (contextRef != null) {
            context = (Context)contextRef.get();
            if (context != null) { 
                res = context.getResources();
            }
        }

		// Returns null whenever the context is gone, even if the bitmap is cached; contains still
		// reports true then.
		if (bm != null && res != null) {
			return new BitmapDrawable(res, bm);	
		} else {
			return null;
		}
	}

	@Override
	public final void put(int resourceId, Drawable drawable) {

		Bitmap bm = null;

		if (drawable instanceof BitmapDrawable) {
			bm = ((BitmapDrawable)drawable).getBitmap();
		} else {
			// Non-positive intrinsic sizes (-1 when a drawable has none) become 1, giving a 1x1
			// bitmap, because Bitmap.createBitmap rejects zero or negative sizes.
			int width = drawable.getIntrinsicWidth();
			if (width <= 0) {
				width = 1;
			}
			int height = drawable.getIntrinsicHeight();
			if (height <= 0) {
				height = 1;
			}
			Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			// Bounds match the canvas so the drawing fills the whole bitmap; this changes the
			// drawable's own bounds.
			drawable.setBounds(0, 0, c.getWidth(), c.getHeight());
	        drawable.draw(c);
	        bm = b;		
		}
		if (bm != null) {
			cache.set(Integer.toString(resourceId), bm);
		}
	}

	@Override
	public final boolean contains(int resourceId) {
		// Checks only the bitmap cache, not the context, so it can be true when get returns null.
		return (cache.get(Integer.toString(resourceId)) != null);
	}

}
