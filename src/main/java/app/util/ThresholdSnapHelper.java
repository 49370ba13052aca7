package app.util;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.k_2;

public class ThresholdSnapHelper extends k_2 {

    public float threshold=0.2f;
    public boolean snapEnabled=true;
    public OrientationHelper verticalHelper;
    public OrientationHelper horizontalHelper;

    private OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
        if (verticalHelper == null) {
            verticalHelper =  OrientationHelper.a(layoutManager);
        }
        return verticalHelper;
    }

    private OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
        if (horizontalHelper == null) {
            horizontalHelper = OrientationHelper.c(layoutManager);
        }
        return horizontalHelper;
    }

    @Override
    public void b(RecyclerView recyclerView) {
        super.b(recyclerView);
    }

    @Override
    public int[] c(RecyclerView.LayoutManager layoutManager, View v) {
        int[] ra = new int[2];
        if (layoutManager.y()) {
            int i = distanceToEnd(v, getVerticalHelper(layoutManager));
            int s = distanceToStart(v, getVerticalHelper(layoutManager));
            if (Math.abs(i) >= Math.abs(s)) {
                ra[0] = s;
            } else {
                ra[0] = i;
            }
        } else {
            ra[0] = 0;
        }
        if (layoutManager.z()) {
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
            ra[1] = 0;
        }
        return ra;
    }

    @Override
    public View h(RecyclerView.LayoutManager layoutManager) {
        if (layoutManager instanceof LinearLayoutManager) {
            if (layoutManager.y()) {
                return findSnapViewByHelper(layoutManager,getVerticalHelper(layoutManager));
            }
            else {
                return findSnapViewByHelper(layoutManager,getHorizontalHelper(layoutManager));
            }
        }
        return super.h(layoutManager);
    }

    public int distanceToStart(View targetView, OrientationHelper helper) {
        if (!snapEnabled) { return Integer.MAX_VALUE; }
        return helper.d(targetView) - helper.i();
    }

    public int distanceToEnd(View targetView, OrientationHelper helper) {
        return helper.g(targetView) - helper.m();
    }

    private View findSnapViewByHelper(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        if (layoutManager instanceof LinearLayoutManager) {
            int firstChild = ((LinearLayoutManager) layoutManager).k2();
            boolean isLastItemVisible = ((LinearLayoutManager) layoutManager).l2() == layoutManager.m0() - 1;

            if (firstChild == RecyclerView.NO_POSITION || isLastItemVisible) {
                return null;
            }

            View child = layoutManager.Q(firstChild);
            if (helper.d(child) >= helper.e(child) / 2 && helper.d(child) > 0) {
                return child;
            } else {
                if (((LinearLayoutManager) layoutManager).l2() == layoutManager.m0() - 1) {
                    return null;
                } else {
                    return layoutManager.Q(firstChild + 1);
                }
            }
        } else {
            return super.h(layoutManager);
        }
    }

}
