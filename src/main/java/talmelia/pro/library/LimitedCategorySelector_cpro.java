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

import p1.LocalBroadcast;

import qb.AdManager;

import rb.AdBanner;
import rb.AdPosition;
import rb.BannerConfig;

import app.res.CategoryFilters;
import app.res.ColorIds;
import app.res.LabelValuePair;
import app.res.LayoutIds;
import app.res.ViewIds;

import app.util.AppUtils;
import app.util.SettingsStore;

public class LimitedCategorySelector_cpro extends FragmentActivity implements View.OnClickListener {
    private CategoryAdapter adapter;
    AdBanner tooltip;

    private int selectedIndex = -1;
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

    private void openStorePage() {
        // The market: scheme needs a store app; without one, startActivity throws
        // ActivityNotFoundException and the web page is opened instead.
        try {
            startActivity(
                    new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=cpro.app")));
        } catch (ActivityNotFoundException exception) {
            startActivity(
                    new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=cpro.app")));
        }
    }

    private void refreshList() {
        // The data refresh runs on the UI thread, and the scroll restore is posted so it runs
        // after the list has laid out the new data.
        runOnUiThread(this::refreshAdapter);
        listView.post(this::restoreScroll);
    }

    public void selectCategory(int index) {
        // The adapter appends one extra row after the categories, so index == getCategoryCount()
        // is that row. This check must run before the bounds checks below, which would reject it.
        if (index == getCategoryCount()) {
            openStorePage();
            return;
        }
        if (index < 0 || AppUtils.limitedCategories.size() <= 0) {
            return;
        }
        // Only the first key of the map's key set is used; which entry that is depends on the
        // map's iteration order.
        String homeKey = (String) AppUtils.limitedCategories.keySet().toArray()[0];
        ArrayList<String> items = AppUtils.limitedCategories.get(homeKey);
        if (index >= items.size()) {
            return;
        }
        selectedIndex = index;
        applyCategory(index);
        refreshList();
    }

    public int getCategoryCount() {
        if (AppUtils.limitedCategories.size() <= 0) {
            return 0;
        }
        String homeKey = (String) AppUtils.limitedCategories.keySet().toArray()[0];
        // An empty home key counts as no categories, leaving only the extra row.
        if (homeKey.isEmpty() || !AppUtils.limitedCategories.containsKey(homeKey)) {
            return 0;
        }
        return AppUtils.limitedCategories.get(homeKey).size();
    }

    public void finishWithRefresh() {
        Intent result = new Intent();
        // Tells the caller that category labels need refreshing.
        result.putExtra("refreshCatLabels", "yes");
        setResult(RESULT_OK, result);
        finish();
    }

    public void applyCategory(int index) {
        if (index < 0 || AppUtils.limitedCategories.size() <= 0) {
            return;
        }
        String homeKey = (String) AppUtils.limitedCategories.keySet().toArray()[0];
        // Keys must have the form "name :: value"; without the separator, index 1 does not exist
        // and this throws.
        String[] homeParts = homeKey.split(" :: ");
        String homeName = homeParts[0];
        String homeValue = homeParts[1];
        if (index >= AppUtils.limitedCategories.get(homeKey).size()) {
            return;
        }

        String itemKey = AppUtils.limitedCategories.get(homeKey).get(index);
        String[] itemParts = itemKey.split(" :: ");
        String itemName = itemParts[0];
        String itemValue = itemParts[1];

        CategoryFilters filters = AppUtils.categoryFilters;
        LabelValuePair selected = filters.selectedCategory;
        // The fields are crossed on purpose: the first part becomes value. bindView highlights a
        // row by comparing its first part with selected.value.
        selected.label = itemValue;
        selected.value = itemName;

        SettingsStore.saveSelectedCategory();
        LocalBroadcast.getInstance(this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "1"));
        finishWithRefresh();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ViewIds.closeButton) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(LayoutIds.activityLimitedCategorySelector);
        findViewById(ViewIds.topSpacer).getLayoutParams().height = AppUtils.topSpacerHeight;
        findViewById(ViewIds.headerBar).getLayoutParams().height = AppUtils.headerBarHeight;
        findViewById(ViewIds.topSpacer).setBackgroundColor(0);
        // Edge size is 48dp as a fraction of screen width, e.g. 48 / 360 ≈ 0.133 on a 360dp-wide
        // screen.
        tooltip = AdManager.attach(this, new BannerConfig.BannerConfigBuilder()
                .position(AdPosition.TOP)
                .edge(true)
                .edgeSize(48f / AppUtils.screenWidthDp)
                .scrimColor(Color.parseColor("#bb000000"))
                .scrimStartAlpha(0.4f)
                .build());
        int i = ViewIds.closeButton;
        ((Button) findViewById(i)).setOnClickListener(this);
        ((Button) findViewById(i)).setTypeface(AppUtils.buttonTypeface);
        adapter = new CategoryAdapter();
        listView = (ListView) findViewById(ViewIds.categoryList);
        listView.setAdapter(adapter);
        refreshList();
    }

    @Override
    public boolean onKeyUp(int i, KeyEvent keyEvent) {
        // 4 is KeyEvent.KEYCODE_BACK.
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

    /**
     * Shows the first entry's categories plus one trailing row that links to the store.
     */
    public class CategoryAdapter extends BaseAdapter {
        private void bindView(final int position, View view) {
            String itemName = "";
            String itemValue = "";

            if (AppUtils.limitedCategories.size() > 0) {
                String homeKey = (String) AppUtils.limitedCategories.keySet().toArray()[0];
                if (position < AppUtils.limitedCategories.get(homeKey).size()) {
                    itemName = AppUtils.limitedCategories.get(homeKey).get(position);
                }
            }

            TextView textView = (TextView) view.findViewById(ViewIds.categoryLabel);
            if (textView != null) {
                // The last row is always the store link, whatever the category data holds.
                if (position == getCount() - 1) {
                    textView.setText("100+ additional categories in main cPro");
                    itemValue = ""; // No need to parse for show more button
                } else {
                    if (itemName.contains(" :: ")) {
                        String[] itemParts = itemName.split(" :: ");
                        // itemValue holds the first part and the display text the second, matching
                        // applyCategory.
                        itemValue = itemParts[0];
                        itemName = itemParts[1];
                        textView.setText(itemName);
                    } else {
                        // Entries without the separator show blank and are never highlighted.
                        itemValue = "";  // Default to empty if parse fails
                        textView.setText("");
                    }
                }
            }

            // Get the RelativeLayout that will handle the background color
            RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(ViewIds.categoryRow);

            if (position == getCount() - 1) {
                relativeLayout.setBackgroundColor(Color.parseColor("#FFF5DD"));
                textView.setTextColor(Color.BLACK);
            } else {
                if (AppUtils.categoryFilters == null || AppUtils.categoryFilters.selectedCategory == null
                        || !itemValue.equals(AppUtils.categoryFilters.selectedCategory.value)) {
                    relativeLayout.setBackgroundColor(Color.rgb(255, 255, 255));
                    textView.setTextColor(Color.parseColor("#000000"));
                } else {
                    // Only the row whose first part equals the saved selection is highlighted.
                    relativeLayout.setBackgroundColor(getResources().getColor(ColorIds.selectedRowBackground, null));
                    textView.setTextColor(Color.WHITE);
                }
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    // Both category rows and the trailing row go through selectCategory, which
                    // tells them apart by position.
                    selectCategory(position);
                }
            });
        }

        private View createView(int i, ViewGroup viewGroup) {
            return LimitedCategorySelector_cpro.this.getLayoutInflater().inflate(LayoutIds.categoryRowItem, viewGroup, false);
        }

        @Override
        public int getCount() {
            // One more than the category count, so an empty map still yields the single store row.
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
            // Recycled rows are rebound in full, so every colour and listener is reset on each
            // bind.
            if (view == null) {
                view = createView(position, parent);
            }

            bindView(position, view);
            return view;
        }
    }
}
