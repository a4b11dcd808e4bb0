/*
 * A WebView that can also report whether its content still has room to scroll horizontally in a
 * given direction.
 */
package net.mivorio.dev24266.app204666;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ExtendedWebView extends WebView {
    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedWebView(Context context) {
        super(context);
    }

    // Whether the content can scroll left (negative direction) or right.
    public final boolean canScrollHorizontal(int direction) {
        final int offset = computeHorizontalScrollOffset();
        final int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        // range is how far the content is wider than the view, e.g. scroll range 800 minus extent
        // 480 gives 320, so scrolling right is possible while the offset is below 319.
        if (range == 0) return false;
        if (direction < 0) {
            return offset > 0;
        } else {
            return offset < range - 1;
        }
    }
}
