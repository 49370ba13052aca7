/*
 * Callback for ScrollViewOverscroll overscroll deltas and scroll positions.
 */
package app.util;

import talmelia.pro.library.commons.ScrollViewOverscroll;

public interface OverscrollListener {
    void onOverscrolled(ScrollViewOverscroll scrollView, int deltaX, int deltaY, int scrollX, int scrollY);
}
