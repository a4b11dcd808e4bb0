/*
 * Provides a SlidingBanner whose overrides only return false, 0 or null, so it never builds a
 * view, inflates into an activity or slides in.
 */
package net.mivorio.dev24266.app204666;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * <p>
 * Banner implementation whose methods do nothing and report failure.
 * </p>
 */
public final class AudioPlayer extends SlidingBanner {

	@Override
	protected final boolean isEnabled() {
		return false;
	}

	@Override
	protected final int getLayoutId() {
		// Zero is not a valid Android resource id, so no layout is named.
		return 0;
	}

	@Override
	protected final int getStubId() {
		return 0;
	}

	@Override
	protected final boolean onViewCreated(View protoView) {
		return false;
	}

	@Override
	public final View createView(LayoutInflater inflater) {
		// Callers get null instead of a view and must check for it.
		return null;
	}

	@Override
	public final boolean inflateInto(Activity activity) {
		return false;
	}

	@Override
	public final boolean slideIn(Activity activity, ViewGroup root,
			SlideDirection direction) {
		return false;
	}

}
