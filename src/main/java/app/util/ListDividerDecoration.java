/*
 * Draws a divider drawable below each laid-out RecyclerView row, spanning the list width inside
 * its horizontal padding. It is painted in onDrawOver, so it lies on top of item content and takes
 * no layout space.
 */
package app.util;

import talmelia.pro.library.R;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;


public class ListDividerDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;
    /**
     * When false, the last attached child gets no divider; that is the last visible row, not
     * necessarily the last adapter item.
     */
    private boolean drawLastDivider = true;

    public ListDividerDecoration(Context mContext) {
        divider = ContextCompat.getDrawable(mContext, R.drawable.list_divider);
    }

    public ListDividerDecoration(Context mContext, boolean showLastDivider) {
        divider = ContextCompat.getDrawable(mContext, R.drawable.list_divider);
        drawLastDivider = showLastDivider;
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        // With no children and the last divider hidden the count is -1, and the loop does not run.
        int childCount = parent.getChildCount() - (drawLastDivider ? 0 : 1);
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                    .getLayoutParams();

            // The divider begins at the edge of the row's bottom margin and is as tall as the
            // drawable's intrinsic height.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }

}
