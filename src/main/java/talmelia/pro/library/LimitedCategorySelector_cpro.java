/*
 * Shows a list of the entries stored under the first key of AppUtils.categoryApp, plus one extra
 * final row that opens a store page. CategoryAdapter reports one more row than getCategoryCount,
 * so its last position is the store link, and every row's click goes to selectCategory. A valid
 * pick passes to applyCategory, which writes the entry's two " :: " halves into the shared
 * defaultSearchOption, saves it, broadcasts a recordEvent and returns RESULT_OK with a refresh
 * flag before finishing. The row whose first half matches that option's value is drawn
 * highlighted.
 */
package talmelia.pro.library;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.r0adkll.slidr.Slidr;

import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrPosition;
import com.r0adkll.slidr.model.SlidrConfig;

import app.res.CategoryFilters;
import app.res.LabelValuePair;

import app.util.AppUtils;
import app.util.SettingsStore;

public class LimitedCategorySelector_cpro extends FragmentActivity implements View.OnClickListener {
    private CategoryAdapter adapter;
    SlidrInterface tooltip;

    /**
     * Starts at -1, meaning no row has been picked in this screen yet.
     */
    private int selectedIndex = -1;
    /**
     * Both scroll fields start at zero, so restoreScroll puts the first row back at the top of the
     * list.
     */
    private int topOffset = 0;
    private int topPosition = 0;
    private ListView listView = null;
    private String categoryKey = "";

    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    private void restoreScroll() {
        listView.setSelectionFromTop(topPosition, topOffset);
    }

    /**
     * Tries the market: scheme first, which only opens if a store app handles it.
     */
    private void openStorePage() {
        try {
            startActivity(
                    new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=cpro.app")));
        } catch (ActivityNotFoundException exception) {
            // With no store app to handle the market: link, the same page opens as a web URL
            // instead.
            startActivity(
                    new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=cpro.app")));
        }
    }

    /**
     * Redraws the rows on the UI thread, then posts the scroll reset so it runs after the list has
     * handled the data change.
     */
    private void refreshList() {
        runOnUiThread(this::refreshAdapter);
        listView.post(this::restoreScroll);
    }

    /**
     * The store row sits at index getCategoryCount, one past the real entries; with 3 entries,
     * rows 0 to 2 pick a category and row 3 opens the store.
     */
    public void selectCategory(int index) {
        if (index == getCategoryCount()) {
            openStorePage();
            return;
        }
        if (index < 0 || AppUtils.categoryApp.size() <= 0) {
            return;
        }
        // Only the list under the map's first key is ever shown or selected.
        String homeKey = (String) AppUtils.categoryApp.keySet().toArray()[0];
        ArrayList<String> items = AppUtils.categoryApp.get(homeKey);
        if (index >= items.size()) {
            return;
        }
        selectedIndex = index;
        applyCategory(index);
        refreshList();
    }

    /**
     * Returns 0 when the map is empty or its first key is an empty string, which leaves the
     * adapter showing only the store row.
     */
    public int getCategoryCount() {
        if (AppUtils.categoryApp.size() <= 0) {
            return 0;
        }
        String homeKey = (String) AppUtils.categoryApp.keySet().toArray()[0];
        if (homeKey.isEmpty() || !AppUtils.categoryApp.containsKey(homeKey)) {
            return 0;
        }
        return AppUtils.categoryApp.get(homeKey).size();
    }

    /**
     * The refreshCatLabels extra tells the calling screen to reload its category labels.
     */
    public void finishWithRefresh() {
        Intent result = new Intent();
        result.putExtra("refreshCatLabels", "yes");
        setResult(RESULT_OK, result);
        finish();
    }

    public void applyCategory(int index) {
        if (index < 0 || AppUtils.categoryApp.size() <= 0) {
            return;
        }
        String homeKey = (String) AppUtils.categoryApp.keySet().toArray()[0];
        // The first key must be in "first :: second" form, or reading homeParts[1] throws.
        String[] homeParts = homeKey.split(" :: ");
        String homeName = homeParts[0];
        String homeValue = homeParts[1];
        if (index >= AppUtils.categoryApp.get(homeKey).size()) {
            return;
        }

        String itemKey = AppUtils.categoryApp.get(homeKey).get(index);
        // An entry such as "7 :: Books" splits into itemName "7" and itemValue "Books".
        String[] itemParts = itemKey.split(" :: ");
        String itemName = itemParts[0];
        String itemValue = itemParts[1];

        CategoryFilters filters = AppUtils.categoryFilters;
        LabelValuePair selected = filters.defaultSearchOption;
        // The halves are stored crossed over, so "7 :: Books" gives label "Books" and value "7";
        // bindView compares against value using the first half in the same way.
        selected.label = itemValue;
        selected.value = itemName;

        // Saves the changed option before the broadcast and before the result is returned, so the
        // caller reads the new choice.
        SettingsStore.saveSelectedCategory();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "1"));
        finishWithRefresh();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.closeButton) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_limited_category_selector);
        findViewById(R.id.topSpacer).getLayoutParams().height = AppUtils.topInsetPx;
        findViewById(R.id.headerBar).getLayoutParams().height = AppUtils.titleBarHeight;
        findViewById(R.id.topSpacer).setBackgroundColor(0);
        // Lets the screen be dragged down from its top edge to close it; edgeSize is a fraction of
        // the screen width, so on a 360dp-wide screen 48/360 gives about 0.133.
        tooltip = Slidr.attach(this, new SlidrConfig.Builder()
                .position(SlidrPosition.TOP)
                .edge(true)
                .edgeSize(48f / AppUtils.screenWidthDp)
                .scrimColor(Color.parseColor("#bb000000"))
                .scrimStartAlpha(0.4f)
                .build());
        int i = R.id.closeButton;
        ((Button) findViewById(i)).setOnClickListener(this);
        ((Button) findViewById(i)).setTypeface(AppUtils.appTypeface);
        adapter = new CategoryAdapter();
        listView = (ListView) findViewById(R.id.categoryList);
        listView.setAdapter(adapter);
        refreshList();
    }

    @Override
    public boolean onKeyUp(int i, KeyEvent keyEvent) {
        // Key code 4 is the back key, which simply closes the screen without choosing anything.
        if (i == 4) {
            finish();
            return true;
        } else {
            boolean z;
            z = super.onKeyUp(i, keyEvent);
            return z;
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.onActivityResumed(this);
    }

    public class CategoryAdapter extends BaseAdapter {
        /**
         * Fills a reused or new row for the given position and rebinds its click so that a
         * recycled view acts on its current position.
         */
        private void bindView(final int position, View view) {
            String itemName = "";
            String itemValue = "";

            if (AppUtils.categoryApp.size() > 0) {
                String homeKey = (String) AppUtils.categoryApp.keySet().toArray()[0];
                if (position < AppUtils.categoryApp.get(homeKey).size()) {
                    itemName = AppUtils.categoryApp.get(homeKey).get(position);
                }
            }

            TextView textView = (TextView) view.findViewById(R.id.categoryLabel);
            if (textView != null) {
                // The final row is the store link and has no map entry behind it.
                if (position == getCount() - 1) {
                    textView.setText("100+ additional categories in main cPro");
                    itemValue = ""; // No need to parse for show more button
                } else {
                    // For "7 :: Books" the row shows "Books" and keeps "7" to test against the
                    // saved option; an entry without " :: " shows blank text.
                    if (itemName.contains(" :: ")) {
                        String[] itemParts = itemName.split(" :: ");
                        itemValue = itemParts[0];
                        itemName = itemParts[1];
                        textView.setText(itemName);
                    } else {
                        itemValue = "";  // Default to empty if parse fails
                        textView.setText("");
                    }
                }
            }

            // Get the RelativeLayout that will handle the background color
            RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.categoryRow);

            // The store row always gets a cream background, whatever the current selection is.
            if (position == getCount() - 1) {
                relativeLayout.setBackgroundColor(Color.parseColor("#FFF5DD"));
                textView.setTextColor(Color.BLACK);
            } else {
                // A row is highlighted only when its first half equals defaultSearchOption.value;
                // a missing filter object or option leaves every row white.
                if (AppUtils.categoryFilters == null || AppUtils.categoryFilters.defaultSearchOption == null
                        || !itemValue.equals(AppUtils.categoryFilters.defaultSearchOption.value)) {
                    relativeLayout.setBackgroundColor(Color.rgb(255, 255, 255));
                    textView.setTextColor(Color.parseColor("#000000"));
                } else {
                    relativeLayout.setBackgroundColor(getResources().getColor(R.color.selected_row, null));
                    textView.setTextColor(Color.WHITE);
                }
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    selectCategory(position);
                }
            });
        }

        private View createView(int i, ViewGroup viewGroup) {
            return LimitedCategorySelector_cpro.this.getLayoutInflater().inflate(R.layout.category_row_item, viewGroup, false);
        }

        @Override
        public int getCount() {
            // Adds one row to the entry count for the store link.
            return getCategoryCount() + 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0L;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Inflates a row only when the list has no view to recycle; bindView then resets all
            // of its text, colours and click behaviour.
            if (view == null) {
                view = createView(position, parent);
            }

            bindView(position, view);
            return view;
        }
    }
}
