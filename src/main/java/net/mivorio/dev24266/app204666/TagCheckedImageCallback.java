/*
 * Sets a loaded drawable on an ImageView only if its Integer tag still equals the tag given at
 * construction, so a view retagged since the request ignores the stale result.
 */
package net.mivorio.dev24266.app204666;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

public final class TagCheckedImageCallback implements DrawableCallback {

	/**
	 * Soft reference, so a pending load does not keep the view from collection.
	 */
	private final SoftReference viewRef;
	private final int expectedTag;

	public TagCheckedImageCallback(ImageView view, int tag) {
		viewRef = new SoftReference(view);
		expectedTag = tag;
	}

	@Override
	public final void onDrawableLoaded(Drawable result) {

		ImageView view = (ImageView)viewRef.get();

		if (view != null) {
			Object tag = view.getTag();
			if (tag != null && tag instanceof Integer) {
				Integer iTag = (Integer)tag;
				if (iTag == expectedTag) {
					// Clearing the tag makes any later delivery for this view a no-op.
					view.setTag(null);
					view.setImageDrawable(result);
				}
			}
		}
	}

}
