/*
 * Drives CursorFilter through a CursorSource backed by a one-slot array. Filtering swaps in the
 * cursor that runQuery returns, and keeps the current one when runQuery returns null.
 */
package app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CursorFilterTest {

    @Test
    public void filteringSwapsInTheQueriedCursorAndKeepsItWhenThereIsNone() throws Exception {
        MatrixCursor all = new MatrixCursor(new String[]{"_id", "name"});
        MatrixCursor matches = new MatrixCursor(new String[]{"_id", "name"});
        matches.addRow(new Object[]{1, "Austin"});
        Cursor[] current = {all};
        CursorFilter filter = new CursorFilter(new CursorFilter.CursorSource() {
            public Cursor getCursor() {
                return current[0];
            }

            public Cursor runQuery(CharSequence text) {
                // Only the text "aus" matches, and every other text gives null.
                return "aus".contentEquals(text) ? matches : null;
            }

            public void changeCursor(Cursor cursor) {
                current[0] = cursor;
            }

            public CharSequence convertToString(Cursor cursor) {
                return cursor.getString(1);
            }
        });

        filter.filter("aus");
        waitForFilter();
        assertSame(matches, current[0]);
        // convertToString reads column 1 of the current row, so the cursor must be on a row first.
        matches.moveToFirst();
        assertEquals("Austin", filter.convertResultToString(matches));

        // no results: the cursor in use stays
        filter.filter("zzz");
        waitForFilter();
        assertSame(matches, current[0]);
    }

    /**
     * Runs the main looper's pending tasks every 10 ms, 200 times, about 2 s in all, so a filter
     * result posted there from another thread gets delivered.
     */
    private static void waitForFilter() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
