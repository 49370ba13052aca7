/*
 * Shows the saved searches held in the shared AppUtils.savedSearches list, newest saved first, and
 * lets the user open, edit in place or delete each one. visibleIndices maps each list row to an
 * index in that shared list; it is rebuilt on create, on every resume and after each deletion,
 * because removals shift the indexes. At most one row is expanded at a time, and it hosts an
 * embedded SearchFormFragment. When that row is collapsed or another row is expanded, the name,
 * query and filter edits are written back into its ResultDetails and saved through SettingsStore.
 * Deletions are confirmed through an alert whose tag carries a request code that onDialogResult
 * reads back, and opening a search hands its index and previous check time to
 * MainScreen_Integrated in the result intent.
 */
package talmelia.pro.library;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrListener;

import com.r0adkll.slidr.Slidr;

import app.res.CategoryFilters;
import app.res.LabelValuePair;
import res.NotificationIds;
import app.res.ResultDetails;
import app.res.SearchFormFragment;

import app.util.ActivityListener;
import app.util.AlertDialogFragment;
import app.util.AppUtils;
import app.util.SearchState;
import app.util.SettingsStore;

public class SavedSearches_cPro extends FragmentActivity implements View.OnClickListener, ActivityListener {
    /**
     * Handle returned by Slidr.attach in onCreate, which adds the swipe-to-close gesture to this
     * activity.
     */
    SlidrInterface adHelper;
    ListView listView;
    SavedSearchAdapter adapter;
    /**
     * True while the per-row delete panels and the delete-all panel are shown; bindView reads it
     * on every bind.
     */
    boolean editMode = false;
    /**
     * List position to savedSearches index, as Integer values, in descending startTime order.
     * Every lookup by position goes through this list, never straight into savedSearches.
     */
    ArrayList visibleIndices = new ArrayList();
    /**
     * List position remembered by confirmDelete so deleteSelected knows which row the confirmed
     * alert refers to.
     */
    int deletePosition = 0;
    /**
     * List position of the expanded row, or -1 when none is expanded. It is a position, so it must
     * be mapped through visibleIndices to reach the search.
     */
    int expandedPosition = -1;
    /**
     * Height of the expanded panel in dp; bindView multiplies it by AppUtils.density to get
     * pixels, and adjustExpandedHeight recomputes it from the measured form.
     */
    int expandedHeight = 350;
    /**
     * Filter state shared by the expanded row's fragment (as its searchState) and by
     * saveEditedSettings (passed to buildQueryString). initSettings replaces it on each expanded
     * bind.
     */
    CategoryFilters settingsHolder = null;

    /**
     * Closes the screen once no rows remain, for example after the last search or all searches are
     * deleted.
     */
    private void finishIfEmpty() {
        if (visibleIndices.size() == 0) {
            finish();
        }
    }

    /**
     * The dialog tag is "alert:" plus requestCode, and onDialogResult parses that tag back to pick
     * the action: 0 deletes one search and 3 deletes all. If show throws, the exception is
     * swallowed and no dialog appears, so nothing is deleted.
     */
    private void showAlert(final int requestCode, String title, String message, boolean cancelable, boolean allowBackdropTapClose) {
        final DialogFragment dialog = AlertDialogFragment.newWithMessage(title, message, cancelable, allowBackdropTapClose);

        try { // ALERT SHOW CODE
            dialog.show(getSupportFragmentManager().beginTransaction(), "alert:" + requestCode);
        } catch (Exception ex) {
            // COULDN'T SHOW ALERT
        }
    }

    /**
     * Starts a fresh filter holder whose default option carries the search's type under the label
     * "none". Returns the stored filter string, which bindView hands to the fragment as its
     * fallback.
     */
    private String initSettings(SearchState searchState) {
        settingsHolder = new CategoryFilters();
        settingsHolder.defaultSearchOption = new LabelValuePair("none", searchState.type);
        return searchState.filters;
    }

    private void refreshList() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Swaps the Edit and Done buttons, shows or hides the delete-all panel, then redraws so each
     * row's delete panel follows the new mode.
     */
    private void setEditMode(boolean b) {
        editMode = b;

        // TOGGLE EDIT/DONE BUTTONS
        findViewById(R.id.editButton).setVisibility(b ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.doneButton).setVisibility(b ? View.VISIBLE : View.INVISIBLE);

        // TOGGLE UPPER DELETE BUTTON
        findViewById(R.id.deleteAllPanel).setVisibility(b ? View.VISIBLE : View.GONE);

        refreshOnUiThread();
    }

    /**
     * Builds visibleIndices by tagging each search's startTime with its index as
     * "startTime::index", sorting those strings by time and reading the indexes back. Example:
     * start times [100, 300, 200] give "100::0", "300::1", "200::2", which sort to 300, 200, 100
     * and yield [1, 2, 0].
     */
    private void rebuildSortedIndex() {
        visibleIndices.clear();

        // CREATE TEMP LIST OF SAVED TIMES TAGGED WITH THEIR INDEX
        ArrayList tempList = new ArrayList();
        for (int i = 0; i < AppUtils.savedSearches.size(); i++)
            tempList.add(((ResultDetails) AppUtils.savedSearches.get(i)).startTime + "::" + i);

        // The comparator returns 1 when the first time is smaller, so larger (later) start times
        // sort first.
        Collections.sort(tempList, new Comparator() {
            public int compareByTime(String o1, String o2) {
                long date1 = AppUtils.parseLongOrDefault(o1.split("::")[0], 0, 0, Long.MAX_VALUE);
                long date2 = AppUtils.parseLongOrDefault(o2.split("::")[0], 0, 0, Long.MAX_VALUE);

                if (date1 < date2)
                    return 1;
                else if (date1 > date2)
                    return -1;
                else
                    return 0;
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareByTime((String) o1, (String) o2);
            }
        });

        // iterate through temp list and build list of currently used searches in sorted order
        for (int i = 0; i < tempList.size(); i++) {
            // Entries that do not split into exactly two parts, or whose index is outside the
            // list, are dropped, so every kept index is valid for savedSearches at build time.
            String[] pair = ((String) tempList.get(i)).split("::");
            if (pair.length != 2)
                continue;

            int uid = AppUtils.parseIntInRange(pair[1], 0, 0, Integer.MAX_VALUE);
            if (uid >= AppUtils.savedSearches.size())
                continue;

            visibleIndices.add(new Integer(uid));
        }
    }

    /**
     * Turns a stamp produced by AppUtils.dateFormat into a relative age. An empty stamp, or one
     * containing "2001-01-01" or "n/a", yields "n/a". Whitespace runs are collapsed and commas
     * removed before parsing.
     */
    private String formatTimeAgo(String stamp) {
        if (stamp.isEmpty() || stamp.contains("2001-01-01") || stamp.contains("n/a"))
            return "n/a";

        // start starts equal to end, so a stamp that fails to parse gives zero elapsed time and
        // returns "just now".
        Date end = new Date(), start = end;
        stamp = stamp.replaceAll("\\s+", " ").replaceAll(",", "");

        // PARSE DATE STRING VIA AppUtils.dateFormat
        try {
            start = AppUtils.dateFormat.parse(stamp);
        } catch (ParseException ex) {

        }

        long mseconds = end.getTime() - start.getTime();
        if (mseconds <= 0)
            return "just now";

        // Elapsed time is floored to whole minutes, then hours, then days. Example: 125 minutes
        // gives hrs 2 and dmins 5, so "2 hrs 5 mins ago"; 30 hours gives days 1 and dhrs 6, so "1
        // day 6 hrs ago".
        int mins = (int) (mseconds / (1000 * 60));
        int hrs = mins / 60;
        int days = hrs / 24;

        if (mins < 1)
            return "a few seconds ago";
        else if (mins == 1)
            return "1 min ago";
        else if (mins < 60)
            return mins + " mins ago";
        else if (hrs <= 5) {
            // Spare minutes are shown only up to 5 hours; from 6 hours on, only whole hours are
            // shown. A remainder under 2 minutes is dropped, as in "3 hrs ago".
            int dmins = mins - (hrs * 60);
            if (dmins < 2)
                return hrs + " hrs ago";
            else
                return hrs + " hrs " + dmins + " mins ago";

        } else if (hrs < 24)
            return hrs + " hrs ago";
        else if (days < 2) {
            int dhrs = hrs - (days * 24);
            if (dhrs == 0)
                return "1 day ago";
            else if (dhrs == 1)
                return "1 day 1 hr ago";
            else
                return "1 day " + dhrs + " hrs ago";
        } else
            return days + " days ago";
    }

    /**
     * Posts notifyDataSetChanged to the UI thread so the list can be redrawn from any caller.
     */
    private void refreshOnUiThread() {
        final SavedSearches_cPro activity = this;
        activity.runOnUiThread(() -> SavedSearches_cPro.this.refreshList());
    }

    /**
     * Does nothing when no view has focus, because the window token comes from the focused view.
     */
    private void hideKeyboard() {
        View v = SavedSearches_cPro.this.getCurrentFocus();
        if (v != null) {
            ((InputMethodManager) SavedSearches_cPro.this.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                    v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS
            );
        }
    }

    /**
     * Rebuilds the row-to-index mapping from the current contents of the shared list.
     */
    private void reloadSearches() {
        visibleIndices.clear();
        rebuildSortedIndex();
    }

    /**
     * Writes the expanded row's edits back into its ResultDetails. The row is found by its holder
     * id (987000000 + position), and the panel is the holder's grandparent. A new SearchState is
     * parsed from the stored title, given the query text and the fragment's filter string, then
     * serialized back into d.title. The subtitle comes from the name editor.
     */
    private void saveEditedSettings() {
        if (expandedPosition < 0)
            return;

        // FIGURE OUT WHICH SEARCH HAD BEEN EXPANDED FOR EDITING AND GET IT'S UID
        String tag = "settingsFragment" + expandedPosition;
        SearchFormFragment sf = (SearchFormFragment) SavedSearches_cPro.this.getSupportFragmentManager().findFragmentByTag(tag);
        // ITEM HOLDER IDS ARE OFFSET BY 987000000
        RelativeLayout panel = null, holder = ((RelativeLayout) SavedSearches_cPro.this.findViewById(expandedPosition + 987000000));
        if (holder != null)
            panel = (RelativeLayout) holder.getParent().getParent();
        if (panel != null && sf != null) {
            // An index that is now past the end of the list returns without saving anything.
            int uid = (int) visibleIndices.get(expandedPosition);
            if (uid >= AppUtils.savedSearches.size())
                return;

            ResultDetails d = (ResultDetails) AppUtils.savedSearches.get(uid);
            SearchState wrapper = new SearchState(d.title);

            // READ TEXT VALUES FROM EDITORS BACK IN TO APPROPRIATE VAR SLOTS
            d.subtitle = ((EditText) panel.findViewById(R.id.nameEditor)).getText().toString();
            wrapper.query = ((EditText) panel.findViewById(R.id.queryEditor)).getText().toString();

            // PULL FILTER DATA OUT OF SEARCH FRAGMENT
            wrapper.filters = sf.buildQueryString(settingsHolder);

            // BUILD SAVED SEARCH STRING AND SAVE
            wrapper.refreshParams();
            d.title = wrapper.serialize();
        }

        // SAVE SAVED SEARCHES
        SettingsStore.saveCproSavedSearches();
    }

    /**
     * Measures the expanded row's form holder, converts pixels to dp with rounding, adds 342 - 170
     * = 172 dp and applies the result to the panel. Example: at density 2, a 400 px holder is 200
     * dp, so expandedHeight becomes 372 dp and the panel 744 px.
     */
    public void adjustExpandedHeight() {
        // CALCULATE REQ HEIGHT
        RelativeLayout holder = ((RelativeLayout) SavedSearches_cPro.this.findViewById(expandedPosition + 987000000));
        if (holder != null) {
            holder.measure(0, 0);
            expandedHeight = (int) ((holder.getMeasuredHeight() / AppUtils.density) + 0.5);
            expandedHeight = 342 - 170 + expandedHeight;

            // ADJUST EDIT PANEL HEIGHT
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int) ((expandedHeight * AppUtils.density) + 0.5)
            );

            ((RelativeLayout) holder.getParent().getParent()).setLayoutParams(params);
        }
    }

    /**
     * Clears and saves the shared list first, so the rebuilt index is empty and finishIfEmpty
     * closes the screen.
     */
    public void deleteAllSearches() {
        AppUtils.savedSearches.clear();
        SettingsStore.saveCproSavedSearches();

        visibleIndices.clear();
        reloadSearches();
        refreshOnUiThread();

        finishIfEmpty();
    }

    /**
     * Removes the search at the mapped index and saves. Later searches shift down by one, so
     * visibleIndices is rebuilt instead of adjusted in place.
     */
    public void deleteSelected() {
        int uid = (int) visibleIndices.get(deletePosition);
        AppUtils.savedSearches.remove(uid);
        SettingsStore.saveCproSavedSearches();

        visibleIndices.remove(deletePosition);
        reloadSearches();
        refreshOnUiThread();

        finishIfEmpty();
    }

    /**
     * Only remembers the row; the delete itself runs in onDialogResult after the user confirms
     * alert 0.
     */
    public void confirmDelete(int position) {
        deletePosition = position;
        showAlert(0, "", "Would you like to delete this search?", true, true);
    }

    /**
     * Takes the previous endTime as the last-check value, stamps now and clears count, which also
     * hides the row's new-results badge. It then saves and returns RESULT_OK with the search's
     * index and the previous check time.
     */
    public void openSearch(int position) {
        int uid = (int) visibleIndices.get(position);
        ResultDetails d = (ResultDetails) AppUtils.savedSearches.get(uid);

        // PULL LAST CHECKED DATE
        long lastCheck = d.endTime;
        d.endTime = System.currentTimeMillis();
        d.count = 0;

        // SAVE NEWLY UPDATED STAMP
        SettingsStore.saveCproSavedSearches();

        // SET FLAGS FOR MAIN SCREEN
        AppUtils.openSavedSearch = true;
        AppUtils.resultsLoaded = false;

        // RETURN TO MAIN SCREEN WITH SELECTED SEARCH
        Intent i = new Intent(SavedSearches_cPro.this, MainScreen_Integrated.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // setResult receives the same Intent object the extras are put on below.
        setResult(RESULT_OK, i);
        i.putExtra("savedSearch", uid);
        i.putExtra("searchLastChecked", lastCheck);
        SavedSearches_cPro.this.finish();
    }

    @Override
    public void onDialogResult(String source, boolean cancel, CharSequence filters) {
        if (cancel || !source.startsWith("alert:"))
            return;

        int alertCode = -1;
        try {
            alertCode = Integer.parseInt(source.split(":")[1]);
        } catch (Exception ex) { /* NON VALID ALRT CODE */ }

        if (alertCode < 0)
            return; // SNEAK IN ONLY IF THIS IS OUR ALERT

        switch (alertCode) {
            case 0:
                deleteSelected();
                break;

            case 3:
                deleteAllSearches();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.backButton) {
            finish();
            return;

        } else if (v.getId() == R.id.deleteAllButton) {
            showAlert(3, "", "Would you like to remove all saved searches from your list?", true, true);
            return;

        } else if (v.getId() == R.id.editButton) {
            // IF WE'RE EDITING A SEARCH NOW, SAVE BEFORE ENTERING EDIT MODE
            if (expandedPosition >= 0)
                saveEditedSettings();
            expandedPosition = -1;

            // HIDE KEYBOARD
            hideKeyboard();

            setEditMode(true);

        } else if (v.getId() == R.id.doneButton) {
            setEditMode(false);
            return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.saved_searches);

        // ADJUST HOLDER HEIGHTS
        View parent = findViewById(R.id.contentHolder);
        parent.getLayoutParams().height = AppUtils.contentHolderHeight;

        View reloadLayout = findViewById(R.id.reloadHolder);
        reloadLayout.getLayoutParams().height = AppUtils.reloadHolderHeight;

        adHelper = Slidr.attach(this, new SlidrConfig.Builder().sensitivity(0.4F).listener(new SlidrListener() {
            @Override
            public void onSlideChange(float percent) {
            }

            @Override
            public void onSlideStateChanged(int state) {
            }

            @Override
            public void onSlideOpened() {
            }

            @Override
            public boolean onSlideClosed() {
                AppUtils.hideKeyboard(SavedSearches_cPro.this);
                // AppUtils.hideKeyboard runs here and false is returned.
                return false;
            }

        }).build());

        // CANCEL NOTIFICATION IF WE HAVE ANY
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(NotificationIds.savedSearchNotification);

        // INIT UI AND ADAPTER
        ((TextView) findViewById(R.id.backButton)).setTypeface(AppUtils.appTypeface);
        ((TextView) findViewById(R.id.editButton)).setTypeface(AppUtils.appTypeface);
        ((TextView) findViewById(R.id.doneButton)).setTypeface(AppUtils.appTypeface);

        TextView title = (TextView) findViewById(R.id.titleText);
        title.setText("Saved Searches");

        ((Button) findViewById(R.id.backButton)).setOnClickListener(this);
        ((Button) findViewById(R.id.deleteAllButton)).setOnClickListener(this);
        ((Button) findViewById(R.id.editButton)).setOnClickListener(this);
        ((Button) findViewById(R.id.doneButton)).setOnClickListener(this);

        // INIT VIEW LIST
        rebuildSortedIndex();

        // APPEND FOOTER LAYOUT TO THE LIST
        RelativeLayout holder = (RelativeLayout) getLayoutInflater().inflate(R.layout.saved_searches_footer, null);

        listView = (ListView) findViewById(R.id.searchList);
        // The footer is added as not selectable, so tapping it does nothing.
        listView.addFooterView(holder, null, false);

        adapter = new SavedSearchAdapter();
        listView.setAdapter(adapter);

        // HIDE LIST IF NO SEARCHES
        if (visibleIndices.size() == 0)
            listView.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        visibleIndices.clear();
    }

    @Override
    public void onResume() {
        // The index is rebuilt on each resume so changes made elsewhere to the shared
        // savedSearches list show up.
        super.onResume();

        // LOAD DATA INTO ADAPTER
        reloadSearches();

        // REDRAW STUFF
        refreshOnUiThread();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.onActivityResumed(this);
    }

    /**
     * Rows have no item objects or stable ids; all behavior is attached as click listeners in
     * bindView, which reads the outer activity's fields directly.
     */
    public class SavedSearchAdapter extends BaseAdapter {

        /**
         * Sets every visibility and listener on both the expanded and collapsed paths, so a
         * recycled row never keeps state from its previous position.
         */
        private void bindView(final int position, View v) {
            int uid = (int) visibleIndices.get(position);
            if (uid >= AppUtils.savedSearches.size())
                return;

            ResultDetails d = (ResultDetails) AppUtils.savedSearches.get(uid);

            // GRAB VIEWS
            final TextView contentTitle = (TextView) v.findViewById(R.id.itemTitle);
            TextView lastCheck = (TextView) v.findViewById(R.id.lastCheckedText);
            TextView timeText = (TextView) v.findViewById(R.id.savedDateText);
            ImageView timeImage = (ImageView) v.findViewById(R.id.ageIcon);
            Button editButton = (Button) v.findViewById(R.id.itemEditButton);
            final Button retButton = (Button) v.findViewById(R.id.itemReturnButton);

            editButton.setTypeface(AppUtils.appTypeface);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Switching to a different row first saves the edits of the row that was
                    // expanded; tapping the same row again does not.
                    if (expandedPosition != position)
                        saveEditedSettings();

                    expandedPosition = position;

                    // Leaving edit mode already redraws the list, so an extra refresh is needed
                    // only when edit mode was off.
                    if (editMode)
                        setEditMode(false);
                    else
                        refreshOnUiThread();
                }
            });

            // COLLAPSE EXPANDED SEARCH, SAVING ITS EDITS
            retButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (expandedPosition >= 0)
                        saveEditedSettings();

                    expandedPosition = -1;
                    hideKeyboard();

                    refreshOnUiThread();
                }
            });

            // ASSIGN UNIQUE ID TO EACH ITEM HOLDER WE MAY USE TO ATTACH FRAGMENTS
            if (v.findViewById(R.id.settingsHolder) != null)
                ((RelativeLayout) v.findViewById(R.id.settingsHolder)).setTag("editingSettingsHolder");

            // This id lets saveEditedSettings, adjustExpandedHeight and addSettingsFragment find
            // this row's holder from outside the adapter.
            final int holder_id = 987000000 + position;
            ((RelativeLayout) v.findViewWithTag("editingSettingsHolder")).setId(holder_id);

            String tag = "settingsFragment" + position;
            final SearchFormFragment sf = (SearchFormFragment) SavedSearches_cPro.this.getSupportFragmentManager().findFragmentByTag(tag);

            // Shows the editor panel at expandedHeight and fills the category, location, name and
            // query fields from the stored search.
            if (expandedPosition == position) {
                // ALWAYS HIDDEN ON EXPAND
                ((RelativeLayout) v.findViewById(R.id.collapsedPanel)).setVisibility(View.GONE);

                ((RelativeLayout) v.findViewById(R.id.expandedPanel)).setVisibility(View.VISIBLE);

                // ADJUST EDIT PANEL HEIGHT
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, (int) (expandedHeight * AppUtils.density + 0.5)
                );

                ((RelativeLayout) v.findViewById(R.id.expandedPanel)).setLayoutParams(params);

                // SYNC CURRENT STATE FROM STORED SEARCH STATE WRAPPER VALUES
                SearchState params_raw = new SearchState(d.title);
                String token = initSettings(params_raw);
                // A fragment is added only when none exists for this position's tag, so rebinding
                // does not stack copies. It is posted: the row is attached to the list only after
                // this bind, and addSettingsFragment needs its holder in the window.
                if (sf == null)
                    listView.post(() -> SavedSearchAdapter.this.addSettingsFragment(holder_id, token, tag));

                // SYNC START STATE VALUES
                String target = AppUtils.categoryName(params_raw.type);
                ((TextView) v.findViewById(R.id.categoryText)).setText("category: " + target);
                ((TextView) v.findViewById(R.id.locationText)).setText("location: " + params_raw.name);
                ((EditText) v.findViewById(R.id.nameEditor)).setText(d.subtitle);
                ((Button) v.findViewById(R.id.clearNameButton)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View b) {
                        EditText editor = (EditText) ((RelativeLayout) b.getParent()).findViewById(R.id.nameEditor);
                        if (editor != null)
                            editor.setText("");
                    }
                });

                ((EditText) v.findViewById(R.id.queryEditor)).setText(params_raw.query);
                ((Button) v.findViewById(R.id.clearQueryButton)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View b) {
                        EditText editor = (EditText) ((RelativeLayout) b.getParent()).findViewById(R.id.queryEditor);
                        if (editor != null)
                            editor.setText("");
                    }
                });
            } else {
                ((RelativeLayout) v.findViewById(R.id.expandedPanel)).setVisibility(View.GONE);
                ((RelativeLayout) v.findViewById(R.id.collapsedPanel)).setVisibility(View.VISIBLE);

                // ADJUST COLLAPSED PANEL HEIGHT
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, (int) (90.0 * AppUtils.density + 0.5)
                );

                ((RelativeLayout) v.findViewById(R.id.collapsedPanel)).setLayoutParams(params);

                // SHOW/HIDE NEW RESULTS NOTICE
                boolean newMessages = d.count > 0;
                ((RelativeLayout) v.findViewById(R.id.newResultsBadge)).setVisibility(newMessages ? View.VISIBLE : View.GONE);
                ((VerticalTextView) v.findViewById(R.id.newResultsLabel)).setVisibility(newMessages ? View.VISIBLE : View.GONE);

                // SET LAST CHECKED STRING
                String lastCheckedDate = AppUtils.dateFormat.format(new Date(d.endTime));
                // endTime is formatted and then parsed again by formatTimeAgo, so the shown age
                // depends on that round trip.
                lastCheck.setText("last checked: " + formatTimeAgo(lastCheckedDate));

                // SET SAVED DATE STRING
                lastCheckedDate = AppUtils.dateFormat.format(new Date(d.startTime));
                timeText.setText("saved: " + formatTimeAgo(lastCheckedDate));

                // SHOW DATE IMAGES
                if ((System.currentTimeMillis() - d.endTime) >= 1000 * 60 * 60 * 24) {
                    timeImage.setBackgroundResource(R.drawable.age_day);
                    timeImage.setVisibility(View.VISIBLE);

                } else if ((System.currentTimeMillis() - d.endTime) >= 1000 * 60 * 60) {
                    timeImage.setBackgroundResource(R.drawable.age_hour);
                    timeImage.setVisibility(View.VISIBLE);

                } else if ((System.currentTimeMillis() - d.endTime) >= 1000 * 60 * 15) {
                    timeImage.setBackgroundResource(R.drawable.age_quarter_hour);
                    timeImage.setVisibility(View.VISIBLE);

                } else
                    timeImage.setVisibility(View.GONE);

                // A collapsed row drops any form fragment still attached under its position tag.
                if (sf != null)
                    runOnUiThread(() -> SavedSearchAdapter.this.removeSettingsFragment(sf));
            }

            // SHOW/HIDE DIVIDERS
            ImageView sep = (ImageView) v.findViewById(R.id.separator);
            // The last row hides its separator.
            if (position == (visibleIndices.size() - 1))
                sep.setVisibility(View.GONE);
            else
                sep.setVisibility(View.VISIBLE);

            contentTitle.setText(d.subtitle);

            // SET EDIT MODE VISIBILITY/BUTTON OPTIONS
            ((RelativeLayout) v.findViewById(R.id.itemDeletePanel)).setVisibility(editMode ? View.VISIBLE : View.GONE);

            ((RelativeLayout) v.findViewById(R.id.itemRow)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openSearch(position);
                }
            });

            ((Button) v.findViewById(R.id.itemDeleteButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmDelete(position);
                }
            });
        }

        /**
         * Adds the form only while the holder is in the window and no fragment already uses the
         * tag. executePendingTransactions commits it at once, so the next findFragmentByTag for
         * this position finds it.
         */
        private void addSettingsFragment(int holder_id, String params, String tag) {
            // ONLY IF OUR HOST RELATIVE LAYOUT EXISTS
            if (SavedSearches_cPro.this.findViewById(holder_id) != null
                    && SavedSearches_cPro.this.getSupportFragmentManager().findFragmentByTag(tag) == null) {
                // CREATE AND ADD SEARCH SETTINGS FRAGMENT TO CURRENT LIST POSITION
                SearchFormFragment sf = new SearchFormFragment();
                sf.isEmbedded = true;
                sf.fallback = params; // PASS SERIALIZED FILTER STRING OF THE SAVED SEARCH
                sf.searchState = settingsHolder;

                SavedSearches_cPro.this.getSupportFragmentManager().beginTransaction().add(holder_id, sf, tag).commit();
                SavedSearches_cPro.this.getSupportFragmentManager().executePendingTransactions();
            }
        }

        /**
         * Removes the fragment at once, so a following bind of this position sees no fragment
         * under its tag.
         */
        private void removeSettingsFragment(SearchFormFragment sf) {
            SavedSearches_cPro.this.getSupportFragmentManager().beginTransaction().remove(sf).commit();
            SavedSearches_cPro.this.getSupportFragmentManager().executePendingTransactions();
        }

        private View newView(int position, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            return inflater.inflate(R.layout.saved_search_item, parent, false);
        }

        @Override
        public int getCount() {
            return visibleIndices.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when given; the position check keeps binding within the current
            // index size.
            View v = convertView;

            if (v == null)
                v = newView(position, parent);

            if (position < visibleIndices.size())
                bindView(position, v);

            return v;
        }

    }
}
