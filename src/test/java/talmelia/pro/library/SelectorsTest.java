package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.util.AppUtils;
import app.util.SettingsStore;

/** Issue 5: category and city selection, saved searches and favourites, reached as the main screen starts them. */
@RunWith(RobolectricTestRunner.class)
public class SelectorsTest {

    @Before
    public void loadSettings() {
        AppUtils.initGlobals();
        SettingsStore.loadAllSettings();
    }

    /** Lays out a ListView's rows and clicks the row at position. */
    static void clickRow(ListView list, int position) {
        shadowOf(list).populateItems();
        list.getChildAt(position - list.getFirstVisiblePosition()).performClick();
    }

    static String rowText(ListView list, int position, int textId) {
        shadowOf(list).populateItems();
        return ((TextView) list.getChildAt(position).findViewById(textId)).getText().toString();
    }

    @Test
    public void categorySelectorSavesTheChosenSubcategoryAndReopensOnItsGroup() throws Exception {
        ActivityController<CategorySelector_cpro> c = Robolectric.buildActivity(CategorySelector_cpro.class).setup();
        CategorySelector_cpro a = c.get();
        TestServer.waitFor(() -> a.findViewById(R.id.loading_view).getVisibility() == View.GONE, 0);

        ListView groups = a.findViewById(R.id.category_list);
        ListView subs = a.findViewById(R.id.subcategory_list);
        assertEquals("Housing", rowText(groups, 1, R.id.row_title));
        clickRow(groups, 1);
        TestServer.waitFor(() -> subs.getAdapter().getCount() == 4, 0);
        assertEquals("All Housing", rowText(subs, 0, R.id.row_title));
        clickRow(subs, 2);

        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("yes", shadowOf(a).getResultIntent().getStringExtra("refreshCatLabels"));
        assertEquals("roo", AppUtils.categoryFilters.defaultSearchOption.value);
        // saved: a fresh load reads the same category back
        AppUtils.categoryFilters.defaultSearchOption.value = "sss";
        SettingsStore.loadAllSettings();
        assertEquals("roo", AppUtils.categoryFilters.defaultSearchOption.value);
        assertEquals("Rooms & Shares", AppUtils.categoryFilters.defaultSearchOption.label);

        // opening again shows the saved group's subcategories
        CategorySelector_cpro b = Robolectric.buildActivity(CategorySelector_cpro.class).setup().get();
        TestServer.waitFor(() -> b.findViewById(R.id.loading_view).getVisibility() == View.GONE, 0);
        ListView subs2 = b.findViewById(R.id.subcategory_list);
        assertEquals("Rooms & Shares", rowText(subs2, 2, R.id.row_title));
    }

    @Test
    public void limitedSelectorPicksOneOfTheAppsSubcategories() throws Exception {
        LimitedCategorySelector_cpro a = Robolectric.buildActivity(LimitedCategorySelector_cpro.class).setup().get();
        ListView list = a.findViewById(R.id.categoryList);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("100+ additional categories in main cPro", rowText(list, 2, R.id.categoryLabel));
        clickRow(list, 2);
        assertEquals("market://details?id=cpro.app", shadowOf(a).getNextStartedActivity().getDataString());
        assertFalse(a.isFinishing());

        clickRow(list, 1);
        assertTrue(a.isFinishing());
        assertEquals("yes", shadowOf(a).getResultIntent().getStringExtra("refreshCatLabels"));
        assertEquals("fud", AppUtils.categoryFilters.defaultSearchOption.value);
        assertEquals("by dealer", AppUtils.categoryFilters.defaultSearchOption.label);

        // the chosen row is the highlighted one next time
        ListView again = Robolectric.buildActivity(LimitedCategorySelector_cpro.class).setup().get().findViewById(R.id.categoryList);
        shadowOf(again).populateItems();
        assertEquals(Color.WHITE, ((TextView) again.getChildAt(1).findViewById(R.id.categoryLabel)).getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) again.getChildAt(0).findViewById(R.id.categoryLabel)).getCurrentTextColor());
    }
}
