/*
 * Resizes an activity's content view so that it ends just above the soft keyboard. attach
 * registers a global layout listener, which holds the instance. On each layout where the visible
 * frame height changed, adjustLayout sets the content height and requests a new layout.
 */
package app.util;

import talmelia.pro.library.R;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class KeyboardResizer {
    private View content;
    private int lastHeight;

    private KeyboardResizer(final Activity activity) {
        super();

        // Requires the first child of the content root to use FrameLayout.LayoutParams; its height
        // is changed in place.
        FrameLayout parent = (FrameLayout) activity.findViewById(android.R.id.content);
        content = parent.getChildAt(0);
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adjustLayout();
            }
        });

        contentParams = (FrameLayout.LayoutParams) content.getLayoutParams();
    }

    public static void attach(Activity activity) {
        new KeyboardResizer(activity);
    }

    private FrameLayout.LayoutParams contentParams;

    private int getVisibleHeight() {
        Rect r = new Rect();
        content.getWindowVisibleDisplayFrame(r);
        return r.bottom - r.top;
    }

    private void adjustLayout() {
        int visibleHeight = getVisibleHeight();
        if (visibleHeight != lastHeight) {
            int rootHeight = content.getRootView().getHeight();
            int keyboardHeight = rootHeight - visibleHeight;
            // A gap of more than a quarter of the root height counts as a keyboard. For example,
            // root 2000 and visible 1200 give 800 > 500, so the height becomes 1200; visible 1950
            // gives 50, which restores 2000.
            if (keyboardHeight > (rootHeight / 4)) {
                // keyboard probably just became visible

                // shrink main container
                contentParams.height = rootHeight - keyboardHeight;
            } else {
                // keyboard probably just became hidden

                // reset container to original height
                contentParams.height = rootHeight;
            }
            content.requestLayout();
            lastHeight = visibleHeight;
        }
    }
}
