/*
 * Shows a two-pane picker: a list of category groups and a list of the items in the chosen group,
 * both read live from AppUtils.categoryAll, whose keys and items are "code :: title" strings.
 * onCreate sets up the layout and the Slidr swipe, then a worker thread reads the saved
 * "category:subcategory:position:top" state and hands off to the UI thread to build both lists and
 * apply the selection. Tapping a group resets the item choice. Tapping an item writes it into
 * AppUtils.categoryFilters.defaultSearchOption, persists it, sends a local "recordEvent" broadcast
 * and finishes with a result. Back, by button or key, saves the selection and scroll state only
 * when an item has been chosen.
 */
package talmelia.pro.library;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.Locale;

import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrPosition;
import com.r0adkll.slidr.model.SlidrConfig;

import com.r0adkll.slidr.Slidr;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.res.LabelValuePair;

import app.util.AppUtils;
import app.util.SettingsStore;

/**
 * Implements OnClickListener only for the back button; row taps go through listeners set on each
 * row by the adapters.
 */
public class CategorySelector_cpro extends FragmentActivity
        implements View.OnClickListener {

    /**
     * Neither adapter keeps a copy of the data; both read AppUtils.categoryAll and the selection
     * fields on every bind, so refreshAdapters is what makes a changed selection visible.
     */
    private CategoryListAdapter categoryAdapter;
    private SubcategoryListAdapter subcategoryAdapter;

    /**
     * selectedCategory starts at 0, so the first group is preselected when nothing is saved;
     * selectedSubcategory at -1 means no item chosen, and that gates every save.
     */
    private int selectedCategory = 0;
    private int selectedSubcategory = -1;

    /**
     * scrollTop is the pixel offset of the first visible item row from the list top, paired with
     * scrollPosition (its adapter index) for setSelectionFromTop.
     */
    private int scrollTop = 0;
    private int scrollPosition = 0;

    SlidrInterface adBanner;

    /**
     * Both lists stay null until initViews runs on the UI thread after the background load, and
     * later methods that touch them depend on that having happened.
     */
    private ListView categoryList = null;
    private ListView subcategoryList = null;

    private String emptyText = "";
    private String emptyLabel = "";


    /**
     * Dividers are 1 px of black at alpha 0x33 (about 20%), and the loading view is hidden once
     * both lists have adapters.
     */
    private void initViews() {

        categoryAdapter = new CategoryListAdapter();
        categoryList = findViewById(R.id.category_list);
        categoryList.setAdapter(categoryAdapter);

        subcategoryAdapter = new SubcategoryListAdapter();
        subcategoryList = findViewById(R.id.subcategory_list);
        subcategoryList.setAdapter(subcategoryAdapter);

        categoryList.setDivider(new ColorDrawable(0x33000000));
        categoryList.setDividerHeight(1);
        subcategoryList.setDivider(new ColorDrawable(0x33000000));
        subcategoryList.setDividerHeight(1);

        findViewById(R.id.loading_view).setVisibility(View.GONE);
    }

    /**
     * The market: scheme is tried first; if no installed app handles it, the
     * ActivityNotFoundException switches to the https store page instead.
     */
    private void openPlayStore() {

        try {
            startActivity(
                    new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.example.matchapp")
                    )
            );

        } catch (ActivityNotFoundException ex) {

            startActivity(
                    new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(
                                    "https://play.google.com/store/apps/details?id=com.example.matchapp"
                            )
                    )
            );
        }
    }

    /**
     * Rebinding every visible row is how the highlight colours and the item count follow the
     * current indices.
     */
    private void refreshAdapters() {
        categoryAdapter.notifyDataSetChanged();
        subcategoryAdapter.notifyDataSetChanged();
    }

    /**
     * Example: position 12 with top -30 shows row 12 at the top with its first 30 px scrolled out
     * of view.
     */
    private void restoreScrollPosition() {
        subcategoryList.setSelectionFromTop(
                scrollPosition,
                scrollTop
        );
    }

    /**
     * The order matters: the lists must exist before updateSelectionState posts a scroll to
     * subcategoryList.
     */
    private void initViewsOnUiThread() {
        initViews();
        updateSelectionState();
    }

    // Saved state has the form "category:subcategory:position:top".
    private void loadSavedSelection() {

        // Runs on the worker thread started from onCreate, so it only sets fields and touches no
        // views.
        String savedData =
                SettingsStore.getCategorySelectorState();

        // A value with no colon, or with fewer than four parts, leaves the defaults (group 0, no
        // item, top of list). Example: "2:5:3:-40" gives group 2, item 5, position 3, top -40.
        if (savedData.contains(":")) {

            String[] parts =
                    savedData.split(":");

            if (parts.length >= 4) {

                selectedCategory =
                        Integer.parseInt(parts[0]);

                selectedSubcategory =
                        Integer.parseInt(parts[1]);

                scrollPosition =
                        Integer.parseInt(parts[2]);

                scrollTop =
                        Integer.parseInt(parts[3]);
            }
        }

        // Views may only be built on the UI thread, so list setup is handed back there.
        runOnUiThread(
                this::initViewsOnUiThread
        );
    }

    private void updateSelectionState() {

        runOnUiThread(
                this::refreshAdapters
        );

        // post defers the scroll until the list has laid out its rebound rows; scrolling earlier
        // could act on the old layout.
        subcategoryList.post(
                this::restoreScrollPosition
        );

        // The install banner defaults to hidden, and only the single-item case below reveals it.
        boolean hideInstallDatingLayout = true;

        // This range check recurs wherever an index is used: an empty map or a saved index beyond
        // the current groups skips the lookup instead of indexing past the key array.
        if (
                (AppUtils.categoryAll.size() > 0)
                        && (selectedCategory >= 0)
                        && (selectedCategory < AppUtils.categoryAll.size())
        ) {

            // Category indices are positions in the key iteration order of AppUtils.categoryAll.
            // Both adapters, the saved state and the checks here rely on that order staying the
            // same between calls.
            String groupTitle = (String) AppUtils.categoryAll.keySet().toArray()[selectedCategory];

            // Example: a group whose only item is "x :: CPRO Dating App" lowercases to contain the
            // phrase, so the banner shows; a group with two items never shows it.
            if (AppUtils.categoryAll.get(groupTitle).size() == 1) {

                String subcatTitle = AppUtils.categoryAll.get(groupTitle).get(0);

                if (subcatTitle.toLowerCase().contains("cpro dating app")) {

                    hideInstallDatingLayout = false;
                }
            }
        }

        ((RelativeLayout) findViewById(R.id.install_dating_layout)).setVisibility(
                hideInstallDatingLayout ? View.GONE : View.VISIBLE
        );
    }

    /**
     * The thread is not joined, so onCreate returns before the lists exist.
     */
    private void loadSelectionInBackground() {

        new Thread(
                this::loadSavedSelection
        ).start();
    }

    /**
     * getChildAt(0) is the first row on screen, because child indices count only visible rows. Its
     * top is negative when that row is partly scrolled off, and a list with no children records 0.
     */
    private void saveSelection() {

        scrollPosition =
                subcategoryList.getFirstVisiblePosition();

        View firstVisibleDivider =
                subcategoryList.getChildAt(0);

        scrollTop =
                firstVisibleDivider != null
                        ? firstVisibleDivider.getTop()
                        : 0;

        // Example: group 1, item 4, first visible row 2 and top -18 give "1:4:2:-18", which
        // loadSavedSelection reads back in the same field order.
        String output =
                selectedCategory
                        + ":"
                        + selectedSubcategory
                        + ":"
                        + scrollPosition
                        + ":"
                        + scrollTop;

        SettingsStore.saveCategorySelectorState(output);
    }

    /**
     * Switching group clears the item choice and the scroll, so the item list restarts at the top,
     * and back saves nothing until a new item is picked.
     */
    public void selectCategory(
            int selectedCategory
    ) {
        this.selectedCategory = selectedCategory;
        selectedSubcategory = -1;
        scrollPosition = 0;
        scrollTop = 0;
        updateSelectionState();
    }

    /**
     * A negative index, or one past the current group's item count, is ignored. A valid index is
     * stored before commitSelection runs, because finishWithResult saves only when
     * selectedSubcategory is not -1.
     */
    public void selectSubcategory(
            int selectedSubcategory
    ) {
        if (selectedSubcategory < 0) {
            return;
        }

        if (
                (AppUtils.categoryAll.size() > 0)
                        && (selectedCategory >= 0)
                        && (selectedCategory < AppUtils.categoryAll.size())
        ) {

            String groupTitle = (String) AppUtils.categoryAll.keySet().toArray()[selectedCategory];

            if (selectedSubcategory < AppUtils.categoryAll.get(groupTitle).size()) {

                this.selectedSubcategory = selectedSubcategory;

                commitSelection(selectedSubcategory);
                updateSelectionState();
            }
        }
    }

    /**
     * The caller receives refreshCatLabels="yes" with RESULT_OK, and the state is written before
     * finish so the next open restores it.
     */
    public void finishWithResult() {

        Intent data =
                new Intent();

        data.putExtra(
                "refreshCatLabels",
                "yes"
        );

        setResult(RESULT_OK, data);

        if (selectedSubcategory != -1) {
            saveSelection();
        }

        finish();
    }

    /**
     * Keys and items split on " :: " into a code (part 0) and a title (part 1).
     */
    public void commitSelection(
            int selectedSubcategory
    ) {
        if (selectedSubcategory < 0) {
            return;
        }

        if (
                (AppUtils.categoryAll.size() > 0)
                        && (selectedCategory >= 0)
                        && (selectedCategory < AppUtils.categoryAll.size())
        ) {

            String groupTitle =
                    (String) AppUtils.categoryAll.keySet().toArray()[selectedCategory];

            String[] groupparts =
                    groupTitle.split(" :: ");

            String groupName =
                    groupparts[0];

            String groupTitle2 =
                    groupparts[1];

            if (selectedSubcategory < AppUtils.categoryAll.get(groupTitle).size()) {

                // Example: item "abc :: Bikes" sets the label to "Bikes" and the value to "abc".
                String subTitle = AppUtils.categoryAll.get(groupTitle).get(selectedSubcategory);

                String[] itemparts = subTitle.split(" :: ");

                String itemName = itemparts[0];

                String subTitle2 = itemparts[1];

                // The shared default search option is changed in place rather than replaced, so
                // every holder of that reference sees the new label and value.
                LabelValuePair outgoing =
                        AppUtils.categoryFilters.defaultSearchOption;

                outgoing.label =
                        subTitle2;

                outgoing.value =
                        itemName;

                // Persisting comes after the label and value are set, then a local broadcast with
                // action "recordEvent" and eventType "1" goes out before the activity finishes.
                SettingsStore.saveSelectedCategory();

                LocalBroadcastManager.getInstance(this)
                        .sendBroadcast(
                                new Intent("recordEvent")
                                        .putExtra("eventType", "1")
                        );

                finishWithResult();
            }
        }
    }

    @Override
    public void onClick(View v) {

        // Does the same save-then-finish as the back key in onKeyUp.
        int viewId = v.getId();
        if (viewId == R.id.back_button) {
            if (selectedSubcategory != -1) {
                saveSelection();
            }
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_category_selector);

        // The spacer and the title bar take heights precomputed in AppUtils, and the spacer is
        // made transparent.
        findViewById(R.id.status_bar_spacer).getLayoutParams().height = AppUtils.topInsetPx;
        findViewById(R.id.title_bar).getLayoutParams().height = AppUtils.titleBarHeight;

        findViewById(R.id.status_bar_spacer).setBackgroundColor(0x00000000);

        // Slidr lets the user close the screen by dragging from the top edge. edgeSize is a
        // fraction of screen height: 48 / screenHeightDp, for example 48 / 800 = 0.06, so the top
        // 6% starts the drag.
        adBanner = Slidr.attach(this, new SlidrConfig.Builder()
                .position(SlidrPosition.TOP)
                .edge(true)
                .edgeSize(48.0f / AppUtils.screenHeightDp)
                .scrimColor(Color.parseColor("#bb000000"))
                .scrimStartAlpha(0.4f)
                .build()
        );

        // The worker starts before the listeners and text below are set; it touches views only
        // through runOnUiThread.
        loadSelectionInBackground();

        ((Button) findViewById(R.id.back_button)).setOnClickListener(this);
        ((Button) findViewById(R.id.back_button)).setTypeface(AppUtils.iconTypeface);

        ((TextView) findViewById(R.id.install_dating_text)).setText(
                Html.fromHtml(
                        "Install the <b>Sample Match</b> app to access dating listings and profiles."
                )
        );

        ((Button) findViewById(R.id.install_dating_button)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openPlayStore();
                    }
                }
        );
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is handled on key up and returns true to consume it, so default back handling does
        // not run as well.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (selectedSubcategory != -1) {
                saveSelection();
            }
            finish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        AppUtils.onActivityResumed(this);
    }

    /**
     * There is one row per group. getItem and getItemId are stubs because clicks use a listener on
     * each row rather than the ListView item click.
     */
    public class CategoryListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return AppUtils.categoryAll.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(
                int position,
                View convertView,
                ViewGroup parent
        ) {
            // A row is inflated only when no recycled view arrives, but it is always rebound,
            // since a recycled row still carries another position's text, icon, colours and
            // listener.
            if (convertView == null) {
                convertView =
                        createCategoryRow(
                                position,
                                parent
                        );
            }

            bindCategoryRow(
                    position,
                    convertView
            );

            return convertView;
        }

        private View createCategoryRow(
                int position,
                ViewGroup parent
        ) {
            return getLayoutInflater().inflate(
                    R.layout.category_row,
                    parent,
                    false
            );
        }

        private void bindCategoryRow(
                int position,
                View convertView
        ) {
            String groupTitle = "";

            // Positions past the group count get an empty title, which falls to the blank-row
            // branch below.
            if (position < AppUtils.categoryAll.size()) {
                groupTitle =
                        (String) AppUtils.categoryAll.keySet().toArray()[position];
            }

            TextView rowTitle =
                    convertView.findViewById(R.id.row_title);

            TextView iconView =
                    convertView.findViewById(R.id.row_icon);

            // The icon is cleared first so a recycled row does not keep an old glyph; a title
            // matching no keyword shows a visible but empty icon.
            iconView.setVisibility(View.GONE);
            iconView.setText("");

            if (groupTitle.contains(" :: ")) {

                String[] groupparts =
                        groupTitle.split(" :: ");

                String catTitle =
                        groupparts[1];

                String catTitleLower =
                        catTitle.toLowerCase(Locale.ROOT);

                rowTitle.setText(catTitle);

                // The first match wins in this order; for example, "Jobs & Gigs" gets the jobs
                // glyph, not the gigs one.
                if (catTitleLower.contains("for sale")) {
                    iconView.setText("\uF1CC");
                } else if (catTitleLower.contains("housing")) {
                    iconView.setText("\uE587");
                } else if (catTitleLower.contains("services")) {
                    iconView.setText("\uF10B");
                } else if (catTitleLower.contains("jobs")) {
                    iconView.setText("\uE8F9");
                } else if (catTitleLower.contains("community")) {
                    iconView.setText("\uEA66");
                } else if (catTitleLower.contains("gigs")) {
                    iconView.setText("\uEF49");
                } else if (catTitleLower.contains("dating")) {
                    iconView.setText("\uE87D");
                }

                iconView.setTypeface(AppUtils.iconTypeface);
                iconView.setVisibility(View.VISIBLE);

            } else {
                rowTitle.setText("");
            }

            RelativeLayout rowBackground =
                    convertView.findViewById(R.id.row_background);

            // The selected group gets the selected_row colour with white text and icon; other rows
            // get white with black text and an accent-coloured icon.
            if (position == selectedCategory) {
                rowBackground.setBackgroundColor(
                        getResources().getColor(R.color.selected_row)
                );
                rowTitle.setTextColor(Color.WHITE);
                iconView.setTextColor(Color.WHITE);
            } else {
                rowBackground.setBackgroundColor(Color.rgb(255, 255, 255));
                rowTitle.setTextColor(Color.parseColor("#000000"));
                iconView.setTextColor(AppUtils.accentColor());
            }

            // The listener captures this position; rebinding a recycled row replaces it, so taps
            // always match the shown group.
            convertView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            selectCategory(position);
                        }
                    }
            );
        }
    }

    /**
     * The count follows selectedCategory, so after selectCategory and a refresh the list shows the
     * new group's items; it is 0 when the index is out of range.
     */
    public class SubcategoryListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            if (
                    (AppUtils.categoryAll.size() > 0)
                            && (selectedCategory >= 0)
                            && (selectedCategory < AppUtils.categoryAll.size())
            ) {

                String groupTitle =
                        (String) AppUtils.categoryAll.keySet().toArray()[selectedCategory];

                return AppUtils.categoryAll.get(groupTitle).size();
            }

            return 0;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(
                int position,
                View convertView,
                ViewGroup parent
        ) {
            if (convertView == null) {
                convertView =
                        createSubcategoryRow(
                                position,
                                parent
                        );
            }

            bindSubcategoryRow(
                    position,
                    convertView
            );

            return convertView;
        }

        private View createSubcategoryRow(
                int position,
                ViewGroup parent
        ) {
            return getLayoutInflater().inflate(
                    R.layout.category_row,
                    parent,
                    false
            );
        }

        private void bindSubcategoryRow(
                int position,
                View convertView
        ) {
            String subTitle = "";

            if (
                    (AppUtils.categoryAll.size() > 0)
                            && (selectedCategory >= 0)
                            && (selectedCategory < AppUtils.categoryAll.size())
            ) {

                String groupTitle =
                        (String) AppUtils.categoryAll.keySet().toArray()[selectedCategory];

                if (position < AppUtils.categoryAll.get(groupTitle).size()) {
                    subTitle = AppUtils.categoryAll.get(groupTitle).get(position);
                }
            }

            TextView rowTitle =
                    convertView.findViewById(R.id.row_title);

            // An item row whose title is missing is left unlabeled rather than crashing here.
            if (rowTitle != null) {

                if (subTitle.contains(" :: ")) {

                    String[] itemparts = subTitle.split(" :: ");

                    String catCode = itemparts[0];

                    String catTitle = itemparts[1];

                    // Codes that AppUtils.isAllCategoryCode accepts get an "All " prefix, for
                    // example title "Jobs" becomes "All Jobs".
                    rowTitle.setText(
                            AppUtils.isAllCategoryCode(catCode)
                                    ? "All " + catTitle
                                    : catTitle
                    );

                } else {
                    rowTitle.setText("");
                }
            }

            RelativeLayout rowBackground =
                    convertView.findViewById(R.id.row_background);

            // The chosen item is highlighted the same way as the chosen group; with -1, no row
            // matches.
            if (position == selectedSubcategory) {
                rowBackground.setBackgroundColor(
                        getResources().getColor(R.color.selected_row)
                );
                rowTitle.setTextColor(Color.WHITE);
            } else {
                rowBackground.setBackgroundColor(Color.rgb(255, 255, 255));
                rowTitle.setTextColor(Color.parseColor("#000000"));
            }

            convertView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            selectSubcategory(position);
                        }
                    }
            );
        }
    }

}
