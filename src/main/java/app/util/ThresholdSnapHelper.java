/*
 * Snaps a RecyclerView with a LinearLayoutManager to its first visible item, or to the next one
 * when less than half of the first is showing, aligning it to whichever edge is nearer.
 * findSnapView picks the view, and calculateDistanceToFinalSnap turns it into a scroll distance
 * per axis. Both use lazily cached OrientationHelpers. Vertical snaps longer than threshold times
 * AppUtils.screenHeight are dropped, and clearing snapEnabled makes the distance end-aligned.
 */
package app.util;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;

public class ThresholdSnapHelper extends LinearSnapHelper {

    /**
     * Fraction of AppUtils.screenHeight: 0.2 on a 2000-pixel screen lets vertical snaps of up to
     * 400 pixels through.
     */
    public float threshold=0.2f;
    public boolean snapEnabled=true;
    public OrientationHelper verticalHelper;
    public OrientationHelper horizontalHelper;

    /**
     * Built once from the first layout manager passed and then reused; it is created with
     * createHorizontalHelper and serves managers that scroll horizontally.
     */
    private OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
        if (verticalHelper == null) {
            verticalHelper =  OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return verticalHelper;
    }

    /**
     * Built once from the first layout manager passed and then reused; it is created with
     * createVerticalHelper and serves managers that scroll vertically.
     */
    private OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
        if (horizontalHelper == null) {
            horizontalHelper = OrientationHelper.createVerticalHelper(layoutManager);
        }
        return horizontalHelper;
    }

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) {
        super.attachToRecyclerView(recyclerView);
    }

    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View v) {
        int[] ra = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            int i = distanceToEnd(v, getVerticalHelper(layoutManager));
            int s = distanceToStart(v, getVerticalHelper(layoutManager));
            // The smaller magnitude wins and a tie picks the start, so a start distance of 40 and
            // an end distance of -260 scroll by 40.
            if (Math.abs(i) >= Math.abs(s)) {
                ra[0] = s;
            } else {
                ra[0] = i;
            }
        } else {
            ra[0] = 0;
        }
        if (layoutManager.canScrollVertically()) {
            int i = distanceToEnd(v, getHorizontalHelper(layoutManager));
            int s = distanceToStart(v, getHorizontalHelper(layoutManager));
            if (Math.abs(i) >= Math.abs(s)) {
                ra[1] = s;
            } else {
                ra[1] = i;
            }
        } else {
            ra[1] = 0;
        }
        // Skip the second-axis snap when it is farther than the threshold share of the screen height
        if (Math.abs(ra[1]) > (int)(threshold * AppUtils.screenHeight)) {
            // With threshold 0.2 and screenHeight 2000, a vertical distance of 450 becomes 0 while
            // 350 is kept; the horizontal distance is never limited.
            ra[1] = 0;
        }
        return ra;
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        if (layoutManager instanceof LinearLayoutManager) {
            if (layoutManager.canScrollHorizontally()) {
                return findSnapViewByHelper(layoutManager,getVerticalHelper(layoutManager));
            }
            else {
                return findSnapViewByHelper(layoutManager,getHorizontalHelper(layoutManager));
            }
        }
        // Other layout managers keep LinearSnapHelper's own center-based choice.
        return super.findSnapView(layoutManager);
    }

    public int distanceToStart(View targetView, OrientationHelper helper) {
        // A disabled helper returns MAX_VALUE, so calculateDistanceToFinalSnap picks the end
        // distance instead.
        if (!snapEnabled) { return Integer.MAX_VALUE; }
        return helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
    }

    public int distanceToEnd(View targetView, OrientationHelper helper) {
        return helper.getDecoratedEnd(targetView) - helper.getEndAfterPadding();
    }

    private View findSnapViewByHelper(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        if (layoutManager instanceof LinearLayoutManager) {
            int firstChild = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            // When the last item is fully visible no view is returned, so no snap scroll happens
            // at the end of the list.
            boolean isLastItemVisible = ((LinearLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition() == layoutManager.getItemCount() - 1;

            if (firstChild == RecyclerView.NO_POSITION || isLastItemVisible) {
                return null;
            }

            View child = layoutManager.findViewByPosition(firstChild);
            // The first item is kept when its end sits at least half its size past the zero edge;
            // a 300-pixel item ending at 120 gives way to the next position.
            if (helper.getDecoratedEnd(child) >= helper.getDecoratedMeasurement(child) / 2 && helper.getDecoratedEnd(child) > 0) {
                return child;
            } else {
                if (((LinearLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition() == layoutManager.getItemCount() - 1) {
                    return null;
                } else {
                    // findViewByPosition returns null when the next position is not laid out, and
                    // then no snap is made.
                    return layoutManager.findViewByPosition(firstChild + 1);
                }
            }
        } else {
            return super.findSnapView(layoutManager);
        }
    }

}
