/*
 * Shows recent search queries, stored as one comma-separated setting, in a list whose extra last
 * row clears them. Loading, opening and clearing each retry every 100 ms until the fragment is
 * ready and attached to an activity. Ready means the activity has been created and the view not
 * yet destroyed. Loading then moves to a background thread to read the setting and back to the UI
 * thread to swap in the list. Tapping a query row broadcasts a local "reuseQuery" intent carrying
 * the text before any "~~".
 */
package app.res;

import talmelia.pro.library.R;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import app.util.AppUtils;
import app.util.SettingsStore;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class RecentQueriesFragment extends Fragment {

    public RecentQueriesFragment() {
    }

    ListView listView;
    TextView emptyView;
    QueryAdapter adapter;

    /**
     * Query strings in display order, newest stored first. Both the adapter and the load path use
     * this same instance, whose contents are replaced rather than the list itself.
     */
    ArrayList queries = new ArrayList();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Set once the activity exists and cleared when the view goes away; the retrying methods below
     * wait on it.
     */
    private boolean ready = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ready = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recent_queries, container, false);

        listView = (ListView) rootView.findViewById(R.id.recentQueriesList);
        // No list-level click listener is used; bindView attaches one to each row instead.
        listView.setOnItemClickListener(null);
        emptyView = (TextView) rootView.findViewById(R.id.emptyText);
        adapter = new QueryAdapter();
        listView.setAdapter(adapter);
        // This runs before onActivityCreated, so the first load takes the 100 ms retry path until
        // ready is set.
        refreshQueries();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        ready = false;
        super.onDestroyView();
    }

    public void updateListVisibility() {
        adapter.notifyDataSetChanged();
        int h = AppUtils.dpToPx(125);
        // With three or more queries the list stays at 125 dp and scrolls. Otherwise it fits the
        // rows: 40 dp each for the queries plus the clear row, plus 1 dp. For example, two queries
        // give 1 + 3 * 40 = 121 dp.
        if (queries.size() < 3) {
            h = AppUtils.dpToPx(1 + (queries.size() + 1) * 40); // plus Clear
        }
        listView.getLayoutParams().height = h;
        if (queries.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }
    public void refreshQueries() {
        loadRecentQueries();
    }

    public void clearRecentQueries() {
        
        if (!ready) {
            new android.os.Handler().postDelayed( () -> retryClearRecentQueries(), 100);
            return;
        }
    
        if (getActivity() == null) {
            new android.os.Handler().postDelayed( () -> retryClearRecentQueries(), 100);
            return;
        }

        // Clears the memory list, then writes "" to the setting, so the reload below reads nothing
        // and shows the empty view.
        queries.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        SettingsStore.saveBookmarkedQueries("");
        refreshQueries();
    }

    private void retryClearRecentQueries() {
        clearRecentQueries();
    }

    public void openQuery(final int position) {
        
        if (!ready) {
            new android.os.Handler().postDelayed( () -> retryOpenQuery(position), 100);
            return;
        }
    
        if (getActivity() == null) {
            new android.os.Handler().postDelayed( () -> retryOpenQuery(position), 100);
            return;
        }

        // A position equal to the query count is the clear row, so tapping it clears everything.
        if (position < queries.size()) {
            String q = ((String) queries.get(position));
            // Text from "~~" on is dropped; for example, "bikes~~x" sends "bikes".
            if (q.contains("~~")) q = q.split("~~")[0];
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("reuseQuery").putExtra("query", q));
        } else {
            clearRecentQueries();
        }
    }

    private void retryOpenQuery(int position) {
        openQuery(position);
    }

    public void loadRecentQueries() {
        if (!ready) {
            new android.os.Handler().postDelayed( () -> retryLoadRecentQueries(), 100);
            return;
        }
    
        if (getActivity() == null) {
            new android.os.Handler().postDelayed( () -> retryLoadRecentQueries(), 100);
            return;
        }

        // Reading the stored queries is moved off the main thread.
        if (AppUtils.isMainThread()) {
            new Thread(() -> loadRecentQueriesOffUi()).start();
            return;
        };

        ArrayList loaded = new ArrayList();
        String bookmarks = SettingsStore.getBookmarkedQueries();

        // An empty setting is skipped because splitting "" would yield one blank entry.
        if (bookmarks.length() > 0) {
            String[] bs = bookmarks.split(",");
            // Walks backwards so the last stored entry shows first; for example, "a,b,c" loads as
            // c, b, a.
            for (int i = bs.length - 1; i >= 0; i--) {
                loaded.add(bs[i]);
            };
        };
        getActivity().runOnUiThread(() -> applyLoadedQueriesOnUi(loaded));
    }

    private void retryLoadRecentQueries() {
        loadRecentQueries();
    }

    private void loadRecentQueriesOffUi() {
        loadRecentQueries();
    }

    /**
     * Refilling the existing list keeps the adapter's reference valid before it is notified.
     */
    private void applyLoadedQueriesOnUi(ArrayList loaded) {
        queries.clear();
        queries.addAll(loaded);
        updateListVisibility();
    }

    public class QueryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One extra row always follows the queries for the clear action.
            return 1 + queries.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are bound by position straight from queries, so no item object or id is
            // exposed.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        private void bindView(int position, View retval) {
            String caption = "CLEAR RECENT QUERIES";
            if (position < queries.size()) {
                caption = (String)(queries.get(position));
                // Like openQuery, the row shows only the text before "~~".
                if (caption.contains("~~")) caption = caption.split("~~")[0];
            };

            RelativeLayout rl = (RelativeLayout) retval.findViewById(R.id.queryRow);
            TextView tv = (TextView) retval.findViewById(R.id.queryText);
            RelativeLayout separator = (RelativeLayout) retval.findViewById(R.id.querySeparator);

            // The clear row is last, so it gets no separator below it.
            if (position == queries.size()) {
                separator.setVisibility(View.GONE);
            } else {
                separator.setVisibility(View.VISIBLE);
            };
            separator.setBackgroundColor(Color.parseColor("#eeeeee"));

            tv.setText(caption);
            // Query captions sit at the left, while the clear caption is centered.
            tv.setGravity(Gravity.CENTER_VERTICAL | (position < queries.size() ? Gravity.LEFT : Gravity.CENTER_HORIZONTAL));

            // A new listener is set on each bind so that a recycled row reports its current
            // position.
            rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RecentQueriesFragment.this.openQuery(position);
                }
            });
        }

        private View createView(int position, ViewGroup parent) {
            return getLayoutInflater().inflate(R.layout.item_recent_query, parent, false);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused when given; otherwise a fresh one is inflated.
            View temp = convertView;
            if (temp == null) {
                temp = createView(position, parent);
            };
            View retval = temp;
            bindView(position, retval);
            return retval;
        }
    }
}
