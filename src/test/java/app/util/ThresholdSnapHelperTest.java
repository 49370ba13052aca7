/*
 * Checks ThresholdSnapHelper's snap distance on a laid-out vertical list. A row sticking out just
 * above the top is pulled back, and a row farther down than a fifth of AppUtils.screenHeight gets
 * no snap.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThresholdSnapHelperTest {

    @Test
    public void snapsARowToTheStartUnlessItIsFartherThanTheThreshold() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        LinearLayoutManager lm = new LinearLayoutManager(activity);
        list.setLayoutManager(lm);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View v = new View(parent.getContext());
                // Every row is 100 px tall, so row n starts at n × 100 before scrolling.
                v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return new RecyclerView.ViewHolder(v) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 20;
            }
        });
        ThresholdSnapHelper snap = new ThresholdSnapHelper();
        snap.attachToRecyclerView(list);
        // Measure and layout at 400x800 create the visible rows, which findViewByPosition needs.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 800);
        // After scrolling 30 px, row 0 starts at -30 and row 3 at 300 - 30 = 270.
        list.scrollBy(0, 30);
        // The threshold is read from this global: a fifth of 1000 is 200, and 270 is past it.
        AppUtils.screenHeight = 1000;

        // the first row sticks out 30 px above the top: it is pulled back to the start
        assertArrayEquals(new int[]{0, -30}, snap.calculateDistanceToFinalSnap(lm, lm.findViewByPosition(0)));
        // a row 270 px down is farther than a fifth of the screen: no snap
        assertArrayEquals(new int[]{0, 0}, snap.calculateDistanceToFinalSnap(lm, lm.findViewByPosition(3)));
    }
}
