/*
 * Tests the level progress screen. Each test starts it with three extras: the current level "s",
 * the action counts "r" and the level rules "l". It then reads back every text inside the steps
 * layout. The screen shows the next level's steps with their progress, shows a completion message
 * at the top level, treats missing counts as zero, and closes itself when the rules are missing or
 * empty.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class PenguinStatsTest {
    /** A screen this test opened may still be loading: its work ends here, not in the next test's setup. */
    @After
    public void settle() throws Exception {
        TestServer.settle();
    }

    /**
     * setup runs the activity through create, start and resume, so its views are filled before the
     * test reads them.
     */
    static Penguin_Stats open(int level, String counts, String levels) {
        Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), Penguin_Stats.class)
                .putExtra("s", level).putExtra("r", counts).putExtra("l", levels);
        return Robolectric.buildActivity(Penguin_Stats.class, i).setup().get();
    }

    /**
     * Walks the view tree depth first, adding each TextView's text in layout order. It returns the
     * same list so that a call can be written as one expression.
     */
    static ArrayList<String> texts(View v, ArrayList<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    @Test
    public void showsProgressTowardTheNextLevel() {
        // level 1 (master): the lvl2 rules; action 2 done 1 of 3 times, actions 12|13 summed to 2 of 2, rating not yet
        Penguin_Stats s = open(1, "0:_0:_1:_0:_0:_0:_0:_0:_0:_0:_0:_0:_1:_1", "lvl1__1-0;lvl2__3-2,2-12|13,1-19");
        ArrayList<String> t = texts(s.findViewById(R.id.steps_layout), new ArrayList<>());
        // Passing t.toString() as the message prints every text on the screen when the check
        // fails.
        assertTrue(t.toString(), t.contains("master") && t.contains("expert") && t.contains("remaining steps:"));
        assertTrue(t.toString(), t.contains("open an individual listing") && t.contains("1 / 3"));
        assertTrue(t.toString(), t.contains("share a listing with a friend by email/text (x2)"));
        // the rating step leads to the main screen with the rating action
        TextView rate = null;
        // The rating step is searched among the touchables by its text prefix, because only the
        // clickable steps lead elsewhere. If it is not found, rate stays null and the click fails
        // the test.
        for (View v : s.findViewById(R.id.steps_layout).getTouchables())
            if (v instanceof TextView && ((TextView) v).getText().toString().startsWith("rate the cPro app!")) rate = (TextView) v;
        rate.performClick();
        // The main screen reads pendingMainAction, set here to 1 by the rating step, to know which
        // action to take once it opens.
        assertEquals(1, AppUtils.pendingMainAction);
        assertEquals(MainScreen_Integrated.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void topLevelShowsCompletionAndNoRulesClose() {
        // Level 7 with empty counts still shows the completion texts, so the top level does not
        // depend on any count.
        ArrayList<String> t = texts(open(7, "", "lvl1__1-0").findViewById(R.id.steps_layout), new ArrayList<>());
        assertTrue(t.toString(), t.contains("Congratulations!") && t.contains("You made it!"));
        assertTrue(open(1, "", "").isFinishing());
    }

    @Test
    public void missingRecordsCountAsZeroAndMissingRulesClose() {
        // no records yet: every step starts at zero
        Penguin_Stats s = open(1, null, "lvl1__1-0;lvl2__3-2,1-19");
        assertFalse(s.isFinishing());
        ArrayList<String> t = texts(s.findViewById(R.id.steps_layout), new ArrayList<>());
        assertTrue(t.toString(), t.contains("open an individual listing") && t.contains("0 / 3"));
        // no rules: the screen closes
        assertTrue(open(1, "", null).isFinishing());
    }
}
