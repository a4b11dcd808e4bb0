/*
 * Inflates a layout and attaches it as the last child of the top view, then returns the new view.
 */
package net.mivorio.dev24266.app204666;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Adds an ad network's layout to the top view. Returns null when there is nothing to add it to.
 */
final class AdViewInflater {

	static View inflate(View topView, int layoutId) {
		// A top view that is not a ViewGroup, or a layout id of 0, gives null without inflating
		// anything.
		if (!(topView instanceof ViewGroup) || layoutId == 0) {
			return null;
		}
		ViewGroup group = (ViewGroup) topView;
		View view = LayoutInflater.from(group.getContext()).inflate(layoutId, group, false);
		group.addView(view);
		return view;
	}
}
