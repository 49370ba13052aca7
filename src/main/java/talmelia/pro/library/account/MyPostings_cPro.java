/*
 * Shows the signed-in user's postings in a list and lets each one be copied, deleted or top-posted
 * through chains of server requests. LoadPostingsTask fills the shared postings list with
 * separator-joined record strings. PostingAdapter renders those records, and the action tasks
 * parse them again by row index. A one-second ticker revisits the rows in freeTopPostIds so their
 * free top-post countdown and coin price stay current, using the device-to-server clock offset.
 * pendingActions marks rows with a request in flight, and paused decides whether an alert is shown
 * at once or after the screen is brought back to the front.
 */
package talmelia.pro.library.account;

import talmelia.pro.library.R;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import talmelia.pro.library.CProListingDisplay;
import talmelia.pro.library.CoinsPurchaseView;
import talmelia.pro.library.MainScreen_Integrated;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.r0adkll.slidr.Slidr;

import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrInterface;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.http.HttpRequests;


import app.util.ActivityListener;
import app.util.AlertDialogFragment;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.HttpUtil;

public class MyPostings_cPro extends FragmentActivity implements View.OnClickListener, ActivityListener {
    int serverTime;
    int currentTime;
    // Device time minus server time, in seconds.
    int timeOffset;
    ListView postingsList;
    ProgressBar loadingBar;
    PostingAdapter postingAdapter;
    SlidrInterface imageLoader;
    ArrayList postings;
    TextView emptyMessage;
    /**
     * Time-posted value returned by the top-post request, written into field 3 of the row's record
     * in onTopPostResult.
     */
    String serverTimestamp;
    /**
     * Allows one session refresh per screen; a second "Session expired" reply sends the user back
     * to log in.
     */
    int sessionRetries = 0;
    /**
     * Splits each record into fields. The code reads field 0 as "category::location", 1 as title,
     * 3 as time posted in epoch seconds, 4 as price, 5 as status, 6 as center id and 7 as posting
     * id.
     */
    String fieldSeparator = "#_=#";
    /**
     * Keyed by row index as a string: "1" while a request for that row runs (spinner shown), "0"
     * once it ends.
     */
    HashMap pendingActions = new HashMap();
    /**
     * Row indices, as strings, that are still inside the free top-post window; only these rows are
     * refreshed by countdownTicker.
     */
    HashMap freeTopPostIds = new HashMap();
    /**
     * Row waiting for delete confirmation, because the alert tag only carries the action code 2.
     */
    int selectedIndex;
    RelativeLayout emptyLayout;
    Button homeButton;
    /**
     * Set when the screen is leaving so countdownTicker shuts the scheduler down on its next tick.
     */
    boolean finishing = false;
    /**
     * Length of the paid window in seconds (172800 / 3600 = 48 hours); after it ends, top-posting
     * costs no coins.
     */
    int freeTopPostWindow = 172800;
	/**
	 * Coin price right at posting time; the price falls from here as the window runs out.
	 */
	int coinBasePrice = 200;
	ScheduledExecutorService scheduler;
	/**
	 * Starts true so alerts raised before the first onResume take the deferred path in showAlert.
	 */
	boolean paused = true;

    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_postings);
		// Sizes the bars to the system insets stored in AppUtils.
		findViewById(R.id.topBar).getLayoutParams().height = AppUtils.topInsetPx;
		findViewById(R.id.bottomBar).getLayoutParams().height = AppUtils.bottomInsetPx;
		
		imageLoader = Slidr.attach(this, new SlidrConfig.Builder().sensitivity(.4f).build());
		// Clears any copy left from an earlier visit; CopyPostingTask sets it again before
		// leaving.
		AppUtils.copiedPosting = "";
		postings = new ArrayList();
		homeButton = findViewById(R.id.homeButton);
		homeButton.setOnClickListener(this);
		homeButton.setTypeface(AppUtils.appTypeface);
		loadingBar = (ProgressBar)findViewById(R.id.loadingBar);
		postingsList = findViewById(R.id.postingsList);
		postingAdapter = new PostingAdapter();
		postingsList.setAdapter(postingAdapter);
		emptyMessage = findViewById(R.id.emptyMessage);
		emptyLayout = findViewById(R.id.emptyLayout);
		findViewById(R.id.newPostingButton).setOnClickListener(this);
		
		// Only the loading bar shows until onPostingsLoaded picks either the list or the empty
		// state.
		loadingBar.setVisibility(View.VISIBLE);
		postingsList.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.GONE);
		
		new LoadPostingsTask().execute(new Void[0]);

		IntentFilter localFilter = new IntentFilter();
		localFilter.addAction("ForcedTopPost");
		// Lets another screen request a forced top-post of a row; unregistered in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(forcedTopPostReceiver,  localFilter);

		scheduler = Executors.newScheduledThreadPool(1);
		// First tick runs immediately, then once per second on the single scheduler thread.
		scheduler.scheduleAtFixedRate(countdownTicker, 0, 1, TimeUnit.SECONDS);
	}
	
    Runnable countdownTicker = new Runnable() {
        public void run() {
            // shutdown stops future ticks, but the rest of this tick still runs.
            if (finishing) scheduler.shutdown();
            if (freeTopPostIds.size()==0) return;
            // Row views may only be touched on the main thread, so the refresh is posted there.
            runOnUiThread(new Runnable() {
				@Override
            public void run() {
					// Iterate over a copy, updateItemState may remove entries
					for(String ix:new ArrayList<String>((Set<String>)freeTopPostIds.keySet())) {
						// Keys that do not parse give -1 and are skipped, as are indices past the
						// end of the list.
						int i = AppUtils.parseIntInRange(ix, -1, -1, Integer.MAX_VALUE);
						if (i>-1 && i<postings.size()) {
							updateItemState(null, i);
						}
					}
				}
			});
        }
    };
	

	/**
	 * Binds rows straight from the postings strings; the position is the only identity a row has.
	 */
	public class PostingAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return postings.size();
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
		public View getView(int i, View view, ViewGroup parent) {
			// Inflates only when there is no recycled view, but always rebinds because a recycled
			// view still shows an earlier row.
			if (view==null) view = newView(i, parent);
			bindView(i, view);
			return view;
		}

		private View newView(int i, ViewGroup viewGroup) {
			return getLayoutInflater().inflate(R.layout.posting_item, viewGroup, false);
		}

		private void bindView(final int index, View view) {
			TextView postingTitle = view.findViewById(R.id.postingTitle);
			TextView postingPrice = view.findViewById(R.id.postingPrice);
			TextView postingLocationAndDate = view.findViewById(R.id.postingLocationAndDate);
			RelativeLayout postingStatusLayout = view.findViewById(R.id.postingStatusLayout);
			TextView postingStatusLeyend = view.findViewById(R.id.postingStatusText);

			// A record with fewer than 8 fields or a malformed field 0 keeps the texts of a
			// recycled view, but still gets its state and listeners below.
			if (index<postings.size()) {
				String[] parts = ((String) postings.get(index)).split(fieldSeparator);
				if (parts.length >= 8) {
					String postingData = parts[0];
					String[] categoryParts = postingData.split("::");
					if (categoryParts.length==2) {
						String postingCategory = categoryParts[0];
						String locationName = categoryParts[1];
						locationName = AppUtils.formatLocation(locationName);
						String postingTitle_Str = parts[1];
						String timestamp = parts[2];
						AppUtils.parseIntInRange(timestamp,0,0,Integer.MAX_VALUE);
						String  time_posted_Str = parts[3];
						String price = parts[4];
						String postingStatus = parts[5];
						String cPro_center_id = parts[6];
						String posting_id = parts[7];
						// Status "2" shows as flagged; any other value shows as active.
						if (postingStatus.equals("2")) {
							postingStatusLayout.setBackgroundColor(Color.parseColor("#cc5555"));
							postingStatusLeyend.setText("flagged");
						}
						else {
							postingStatusLayout.setBackgroundColor(Color.parseColor("#55cc55"));
							postingStatusLeyend.setText(" active");
						}

						// A non-empty price gets a dollar sign unless the category is "ppp".
						if (!"ppp".equals(postingCategory) && price.length()>0) price = "$"+price;
						int ts = AppUtils.parseIntInRange(time_posted_Str,0,0,Integer.MAX_VALUE);
						String dateStr = formatPostingDate(ts);

						postingTitle.setText(AppUtils.fromHtml(postingTitle_Str));
						postingPrice.setText( price );
						postingLocationAndDate.setText(locationName + " ・ " + dateStr);

					}
				}
			}
			// Sets the spinner and the countdown for this row; a row still in the paid window is
			// also added to freeTopPostIds here.
			updateItemState(view, index);

			Button copyButton = view.findViewById(R.id.copyButton);
			copyButton.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							// Action codes for runPostingAction: 1 copy, 2 delete, 3 top-post.
							runPostingAction(index, 1);
						}
					}
			);
			Button deleteButton = view.findViewById(R.id.deleteButton);
			deleteButton.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							selectedIndex = index;
							// The tag becomes "alert:2", and onDialogResult turns a confirmed
							// alert with that tag into a delete of selectedIndex.
							showAlert(2, "", "Would you like to delete this posting from cPro?", true, true);
						}
					}
			);
			Button topPostButton = view.findViewById(R.id.topPostButton);
			topPostButton.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							runPostingAction(index, 3);
						}
					}
			);
			view.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							onPostingClicked(index, v);
						}
					}
			);
		}

	}

	/**
	 * Marks the row pending and starts the matching background task. A top-post inside the paid
	 * window opens the coin purchase screen instead.
	 */
	private void runPostingAction(int index, int action) {
		if (action==3) {
			int secondsSincePosted = secondsSincePosted(index);
			// Any positive price means the window has not ended, because calcTopPostCoins returns
			// at least 1 inside it.
			int coins = calcTopPostCoins(secondsSincePosted);
			if (coins>0) {
				showCoinsPurchase(index);
				return;
			}
		}
		// Marked before the task starts so the spinner is visible while the request runs.
		pendingActions.put(index+"","1");
		updateItemState(null, index);
		if (action==2) new DeletePostingTask().execute(new Integer[]{index});
		else if (action==3) new TopPostTask().execute(new Integer[]{index, 0});
		else if (action==1) new CopyPostingTask().execute(new Integer[]{index});
	}

	/**
	 * Price scales with the square root of the window still left. Example: 129600 s after posting,
	 * 43200/172800 = 0.25, sqrt 0.5, so 100 coins; at 0 s it is 200; at 172799 s the product
	 * truncates to 0 and is raised to 1.
	 */
	private int calcTopPostCoins(int secondsSincePosted) {
		if (secondsSincePosted>=freeTopPostWindow) return 0;
		double percentageLeft = 1.0 * (freeTopPostWindow - secondsSincePosted) / freeTopPostWindow;
		int coins = (int) (coinBasePrice * Math.sqrt(percentageLeft));
		return coins<1?1:coins;
	}

	private void showAlert(int postingIndex, String title, String message, boolean okButton, boolean cancelButton) {
		// While in the background, this screen is brought back with CLEAR_TOP|SINGLE_TOP and
		// ShowAlertTask calls showAlert again after 100 ms. If the screen is still paused by then,
		// the same cycle repeats.
		if (paused) {
			// Bring this screen to the front and show the alert shortly after
			Intent toOpenMain = new Intent(this, MyPostings_cPro.class);
			toOpenMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(toOpenMain, 9023);
			new ShowAlertTask().execute(new String[]{
				""+postingIndex, title, message, okButton?"1":"0", cancelButton?"1":"0"
			});
			return;
		}
		DialogFragment
				dialog = AlertDialogFragment.newWithMessage(title, message, okButton, cancelButton);
		try {
			// The tag "alert:"+index is parsed back in onDialogResult; any exception from show is
			// swallowed, so the alert is simply dropped.
			dialog.show(
					getSupportFragmentManager().beginTransaction(),
					"alert:" + postingIndex);
		}
		catch(Exception e) {}
	}

	private void showPostingList() {
		emptyLayout.setVisibility(View.GONE);
		// Pending marks are keyed by index and would point at the wrong rows of a newly loaded
		// list.
		pendingActions.clear();
		postingAdapter.notifyDataSetChanged();
		postingsList.setVisibility(View.VISIBLE);
	}

	@Override
    protected void onResumeFragments() {
        super.onResumeFragments();

		AppUtils.onActivityResumed(this);
    }
    /**
     * Sends the main screen a result asking for a new login and closes this screen; finishing also
     * stops the ticker.
     */
    private void returnToMainForRelogin() {

        Intent toOpenMain = new Intent(this, MainScreen_Integrated.class);
        toOpenMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        setResult(RESULT_OK, toOpenMain);
        toOpenMain.putExtra("needRelogin", "1");
        finishing = true;
        finish();
    }

    private void showEmptyState() {
		emptyLayout.setVisibility(View.VISIBLE);
		emptyMessage.setText(AppUtils.fromHtml("No active postings...<br><br><b>Tap here</b> to create a new posting."));
    }
	
    private String formatPostingDate(int ts) {
        // Seconds are widened to long before multiplying by 1000; in int arithmetic the product
        // would overflow for current timestamps. Formatting uses the device's default time zone.
        Date date = new Date(ts * 1000L);
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy HH:mm");
        String formattedDate = sdf.format(date);
        return formattedDate;
    }
    /**
     * Opens the listing viewer over every row with a usable posting id, starting at the clicked
     * row. Example: rows 0 to 3 where row 1 has an empty id and row 3 was clicked give ids of rows
     * 0, 2 and 3 and iListing 2.
     */
    private void showListingDisplay(int index) {
        if (index >= postings.size()) return;
        int len = postings.size();
        ArrayList _pdLocs = new ArrayList();
        int iListing = 0;
        for (int ix = 0; ix < len; ++ix) {
					String[] parts = ((String) postings.get(ix)).split(fieldSeparator);
					if (parts.length >= 8) {
						if ("".equals(parts[7])) continue;
						_pdLocs.add(parts[7]);
						if (ix==index) iListing = _pdLocs.size()-1;
					}
        }
		// A clicked row without a usable id leaves iListing at 0, so the viewer starts at the
		// first listing.
		if (iListing>= _pdLocs.size()) iListing = 0;
		// The viewer reads the ids from this shared AppUtils list; only the start position travels
		// in the intent.
		AppUtils.listingIds = new ArrayList(_pdLocs);
        Intent intent = new Intent(this, CProListingDisplay.class);
		intent.putExtra("iListing", iListing);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, 9011);
    }
	/**
	 * Passes the current coin price and the row's ids to the purchase screen; its outcome comes
	 * back in onActivityResult under request code 9030.
	 */
	private void showCoinsPurchase(int i_posting) {
		int secondsSincePosted = secondsSincePosted(i_posting);
		int coins = calcTopPostCoins(secondsSincePosted);
		String cPro_center_id = "";
		String posting_id = "";

		if (i_posting<postings.size()) {
			String[] parts = ((String) postings.get(i_posting)).split(fieldSeparator);
			if (parts.length >= 8) {
				String postingData = parts[0];
				String[] categoryParts = postingData.split("::");
				if (categoryParts.length==2) {
					cPro_center_id = parts[6];
					posting_id = parts[7];
				}
			}
		}

		Intent intent = new Intent(this, CoinsPurchaseView.class);
		intent.putExtra("startingPage", "paid_topposting_message");
		intent.putExtra("price", coins);
		intent.putExtra("i_posting", i_posting);
		intent.putExtra("posting_id", posting_id);
		intent.putExtra("posting_center_id", cPro_center_id);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, 9030);
	}

    /**
     * Converts the device clock to server time by subtracting timeOffset, then subtracts the
     * posted time. Example: device 1000100 and server 1000000 at load give offset 100; a posting
     * made at 999000 checked when the device reads 1000200 gives 1100 seconds.
     */
    private int secondsSincePosted(int i_posting) {
        int ts = 0;
        if (i_posting<postings.size()) {
            String[] parts = ((String) postings.get(i_posting)).split(fieldSeparator);
            if (parts.length>=8) {
                String postingData = parts[0];
                String[] categoryParts = postingData.split("::");
                if (categoryParts.length==2) {
                    // A record that cannot be read leaves ts at 0, which yields a huge age, so the
                    // row is treated as past the window.
                    ts = AppUtils.parseIntInRange(parts[3],0,0,Integer.MAX_VALUE);
                }
			}
		}

        currentTime = (int)(System.currentTimeMillis()/1000);
        int secondsSincePosting = (currentTime-timeOffset-ts);
        return secondsSincePosting;
	}

	@Override
	public void onDialogResult(String tag, boolean cancelled, CharSequence message) {
		// Only a confirmed alert whose tag carries code 2 leads to a delete; other alerts just
		// close.
		if (!cancelled && tag.startsWith("alert:")) {
			int i = -1;
			try {
				i = Integer.parseInt(tag.split(":")[1]);
			}
			catch(Exception ignored) {}
			if (i>=0 && i==2) {
				runPostingAction(selectedIndex, 2);
			}
		}
		else if (cancelled && tag.startsWith("alert:")) {
			int i = -1;
			try {
				i = Integer.parseInt(tag.split(":")[1]);
			}
			catch(Exception ignored) {}
		}
	}

	/**
	 * Returns the countdown as its two largest units, or "" once the window has passed. Example:
	 * 82800 s since posting leaves 90000 s, which is 1 day plus 3600 s, giving "1d 1h"; 3725 s
	 * left gives "1h 2m".
	 */
	private String formatTopPostRemaining(int secondsSincePosted) {
    	String remaining="";
    	if (secondsSincePosted<freeTopPostWindow) {
			int secondsRemaining = freeTopPostWindow - secondsSincePosted;
			int daysRemaining = secondsRemaining/86400;
			secondsRemaining -= daysRemaining*86400;
			int hoursRemaining = secondsRemaining/3600;
			secondsRemaining -= hoursRemaining*3600;
			int minutesRemaining = secondsRemaining/60;
			secondsRemaining -= minutesRemaining*60;
			if (daysRemaining>0) {
				if (hoursRemaining>0) remaining = daysRemaining+"d "+hoursRemaining+"h";
				else remaining = daysRemaining+"d";
			}
			else if (hoursRemaining>0) {
				remaining = hoursRemaining+"h "+minutesRemaining+"m";
			}
			else if (minutesRemaining>0) {
				remaining = minutesRemaining+"m "+secondsRemaining+"s";
			}
			else if (secondsRemaining>0) {
				remaining = secondsRemaining+"s";
			}
		}
		return remaining;
	}


	/**
	 * Deletes a row in two requests. The second is sent only when the first reply is neither empty
	 * nor an error, and every failure comes back as an "error:" string for the UI thread.
	 */
	private class DeletePostingTask extends BackgroundTask {
        /**
         * Kept in a field so onPostExecute knows which row the result belongs to.
         */
        int i_posting = -1;
        @Override
        public Object doInBackground(Object[] object) {
            return deletePosting((Integer[])object);
		}

        @Override
        public void onPostExecute(Object result) {
            onDeleteResult((String)result);
		}
        @Override
        public void onPreExecute() {
		}

        public String deletePosting(Integer ... param) {
            i_posting = param[0];
            String cPro_center_id = "";
            String posting_id = "";
            if (i_posting<postings.size()) {
                String[] parts = ((String) postings.get(i_posting)).split(fieldSeparator);
                if (parts.length>=8) {
                    String postingData = parts[0];
                    String[] categoryParts = postingData.split("::");
                    if (categoryParts.length==2) {
						cPro_center_id = parts[6];
						posting_id = parts[7];
                    }
				}
			}
            // The request needs both ids, so a record without them fails before any network call.
            if (posting_id.length()==0 || cPro_center_id.length()==0) {
                return "error:Corrupted posting record. Please contact support for help with this posting.";
			}
            HashMap params = new HashMap();
            params.put("s", AppUtils.currentUser.pendingId);
            params.put("posting_id", posting_id);
            params.put("user_id", AppUtils.currentUser.name);
            String res = HttpRequests.request("POST", "https://"+ AppUtils.serverHost+"/g/dp.x", params);
            if (res.length()==0) {
                return ("error:The posting server is not responding. Please try again in a few minutes.");
			}
            if (res.startsWith("error:")) {
                return res;
			}
            params.clear();
            params.put("s", AppUtils.currentUser.pendingId);
            params.put("posting_id", posting_id);
            res = HttpRequests.request("POST", "https://"+ AppUtils.serverHost+"/a/dp.x", params);
            if (res.length()==0) {
				return ("error:The posting server 2 is not responding. Please try again in a few minutes.");
			}
            return res;
		}

        public void onDeleteResult(String result) {
            // The row is unmarked first so the spinner goes away whether the delete worked or not.
            pendingActions.put(""+i_posting,"0");
            updateItemState(null, i_posting);
            if (result.startsWith("error:")) {
				showAlert(1, "", result.replace("error:", "Error. "), true, false);
            }
            else {
                if (i_posting<postings.size()) {
                    // Removing a row shifts the indices of later rows, so pending marks keyed by
                    // index are dropped.
                    pendingActions.clear();
					if (freeTopPostIds.containsKey(i_posting+"")) freeTopPostIds.remove(i_posting+"");
                    postings.remove(i_posting);
                    postingAdapter.notifyDataSetChanged();
                }
                showAlert(1, "", "The listing was deleted from your account.", true, false);
				// Deleting the last row switches to the empty-state message.
				if (postings.size()==0) {
					showEmptyState();
				}
			}
		}
	}

	/**
	 * Top-posts a row in two requests: the first returns a new time-posted value, and the second
	 * sends that value back under the same posting id.
	 */
	private class TopPostTask extends BackgroundTask {
		int i_posting = -1;
		boolean isForced = false;
		@Override
		public Object doInBackground(Object[] object) {
			return topPostPosting((Integer[])object);

		}

		@Override
		public void onPostExecute(Object result) {
			onTopPostResult((String)result);
		}
		@Override
		public void onPreExecute() {
		}
		public String topPostPosting(Integer ... param) {
			i_posting = param[0];
			String cPro_center_id = "";
			String posting_id = "";
			// 1 means the request came from the ForcedTopPost broadcast; the server is then sent
			// "p" instead of "0".
			isForced = (param[1].intValue()==1);
			
			if (i_posting<postings.size()) {
				String[] parts = ((String) postings.get(i_posting)).split(fieldSeparator);
				if (parts.length>=8) {
					String postingData = parts[0];
					String[] categoryParts = postingData.split("::");
					if (categoryParts.length==2) {
						cPro_center_id = parts[6];
						posting_id = parts[7];
					}
				}
			}
			if (posting_id.length()==0 || cPro_center_id.length()==0) {
				return "error:Corrupted posting record. Please contact support for help with this posting.";
			}
			HashMap params = new HashMap();
			params.put("s", AppUtils.currentUser.pendingId);
			params.put("posting_id", posting_id);
			params.put("user_id", AppUtils.currentUser.name);
			params.put("p", ""+(isForced?"p":"0"));
			String res = HttpRequests.request("POST", "https://"+ AppUtils.serverHost+"/g/rp.x", params).trim();
			if (res.length()==0) {
				return ("error:The posting server is not responding. Please try again in a few minutes.");
			}
			if (res.startsWith("error:")) {
				return res;
			}
			// The first reply must split on ":" into exactly two parts with a non-empty second
			// part; that part becomes the new time posted.
			String[] parts = res.split(":");
			if (parts.length!=2 || parts[1].length()==0) {
				return ("error:Incorrect server response.");
			}
			serverTimestamp = parts[1];
			params.clear();
			params.put("s", AppUtils.currentUser.pendingId);
			params.put("posting_id", posting_id);
			params.put("timestamp", serverTimestamp);
			res = HttpRequests.request("POST", "https://"+ AppUtils.serverHost+"/a/up.x", params);
			if (res.length()==0) {
				return ("error:The posting server #2 is not responding. Please try again in a few minutes.");
			}
			return res;
		}
		
		public void onTopPostResult(String result) {
			pendingActions.put(i_posting+"","0");
			updateItemState(null, i_posting);
			if (result.startsWith("error:")) {
				showAlert(1, "", result.replace("error:", "Error. "), true, false);
			}
			else {
				if (i_posting<postings.size()) {
					View existingView = getChildViewAt(i_posting, postingsList);
					TextView postingLocationAndDate = existingView.findViewById(R.id.postingLocationAndDate);
					String locationName = "";
					String[] parts = ((String) postings.get(i_posting)).split(fieldSeparator);
					if (parts.length >= 8) {
						String postingData = parts[0];
						String[] categoryParts = postingData.split("::");
						if (categoryParts.length==2) {
							String postingCategory = categoryParts[0];
							locationName = categoryParts[1];
							locationName = AppUtils.formatLocation(locationName);
							// Writing the new time into field 3 restarts the countdown locally,
							// without reloading the list.
							parts[3] = serverTimestamp;
						}
					}
					String serverPosting = TextUtils.join(fieldSeparator, parts);
					postings.set(i_posting, serverPosting);
					
					int ts = AppUtils.parseIntInRange(parts[3],0,0,Integer.MAX_VALUE);
					String dateStr = formatPostingDate(ts);
					postingLocationAndDate.setText(locationName + " ・ " + dateStr);
					
					// Recomputed after the record changes, so the row's countdown and button text
					// use the new time posted.
					updateItemState(null, i_posting);
				}

				// A forced top-post reports back by local broadcast instead of an alert.
				if (!isForced) showAlert(1, "", "This posting has been top-posted.", true, false);
				else {
					Intent toSend = new Intent("ForcedTopPostFinishedOk");
					LocalBroadcastManager.getInstance(MyPostings_cPro.this).sendBroadcast(toSend);
				}
			}
		}
	}

	/**
	 * Returns the on-screen row view when the position is visible, otherwise a newly bound
	 * detached view. Example: first visible 5 with 4 children covers positions 5 to 8, so position
	 * 7 is child 2.
	 */
	public View getChildViewAt(int position, ListView list) {
		int firstPos = list.getFirstVisiblePosition();
		int listCount = list.getChildCount() + firstPos - 1;
		if (position >= firstPos && position <= listCount) {
			return list.getChildAt(position - firstPos);
		}
		else {
			return list.getAdapter().getView(position, null, list);
		}
	}

	/**
	 * Fetches a row's full data so the main screen can open a new posting pre-filled from it.
	 */
	private class CopyPostingTask extends BackgroundTask {
        int i_posting = -1;
        @Override
        public Object doInBackground(Object[] object) {
            return fetchPostingData((Integer[])object);
		}

        @Override
        public void onPostExecute(Object result) {
            onPostingDataResult((String)result);
		}
        @Override
        public void onPreExecute() {
		}

        public String fetchPostingData(Integer ... param) {
            i_posting = param[0];
            String cPro_center_id = "";
            String posting_id = "";
            if (i_posting<postings.size()) {
                String[] parts = ((String) postings.get(i_posting)).split(fieldSeparator);
                if (parts.length>=8) {
                    String postingData = parts[0];
                    String[] categoryParts = postingData.split("::");
                    if (categoryParts.length==2) {
						cPro_center_id = parts[6];
						posting_id = parts[7];
                    }
				}
			}
            if (posting_id.length()==0 || cPro_center_id.length()==0) {
                return "error:Corrupted posting record. Please contact support for help with this posting.";
			}
            HashMap params = new HashMap();
            params.put("posting_id", posting_id);
            params.put("user_id", AppUtils.currentUser.name);
            String res = HttpRequests.request("POST", "https://"+ AppUtils.serverHost+"/t/dt.x", params);
            // Anything not starting with "result:" is reported as an unresponsive server.
            if (res.length()==0 || !res.startsWith("result:")) {
                return ("error:The posting server is not responding. Please try again in a few minutes.");
			}
            res = res.trim().replace("result:","");
            // Strips the outer braces and appends a center_id member, so the value is the inside
            // of a JSON-like object. Example: result:{"a":"b"} with center X becomes
            // "a":"b","center_id":"X".
            res = res.replaceAll("^\\{","").replaceAll("\\}$","");
            res += ",\"center_id\":\""+cPro_center_id+"\"";
            return res;
		}

        public void onPostingDataResult(String result) {
            pendingActions.put(""+i_posting,"0");
            updateItemState(null, i_posting);
            if (result.startsWith("error:") || result.length()==0) {
				showAlert(1, "", result.replace("error:", "Error. "), true, false);
			}
            else {
                // Stored in AppUtils for the main screen, which is asked through the result intent
                // to open a new posting.
                AppUtils.copiedPosting = result;
                Intent toOpenMain = new Intent(MyPostings_cPro.this, MainScreen_Integrated.class);
                toOpenMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                setResult(RESULT_OK, toOpenMain);
                toOpenMain.putExtra("redirectToNewPosting", "1");
                finishing = true;
                finish();
			}
		}
	}

	private class LoadPostingsTask extends BackgroundTask {

		@Override
		public Object doInBackground(Object[] object) {
			return fetchPostings((Void[])object);
		}

		@Override
		public void onPostExecute(Object result) {
			onPostingsLoaded((String)result);
		}
		@Override
		public void onPreExecute() {
		}
		public String fetchPostings(Void ... param) {
			// The current time is also sent as the t query parameter.
			currentTime = (int)(System.currentTimeMillis()/1000);

			String url = "https://"+AppUtils.serverHost+"/a/mp.x?s="+AppUtils.currentUser.pendingId
					+"&t="+currentTime;

			String res = HttpUtil.fetchBody(url);
			return res;
		}
		public void onPostingsLoaded(String result) {
			HashMap postingsData = AppUtils.parseResponse(result);
			loadingBar.setVisibility(View.GONE);
			// The first expired session triggers one refresh and reload; a repeat sends the user
			// back to log in.
			if (postingsData.containsKey("error")
					&& ((String) postingsData.get("error")).contains("Session expired")) {
				if (sessionRetries==0) {
					sessionRetries++;
					new RefreshSessionTask().execute(new Void[0]);
				}
				else {
					returnToMainForRelogin();
				}

				return;
			}
			postings.clear();
			// The payload is only read when it contains both "server_t" and "uid"; otherwise the
			// empty state shows.
			if (postingsData.containsKey("postings")
					&& ((String) postingsData.get("postings")).contains("server_t")
					&& ((String) postingsData.get("postings")).contains("uid")) {
				String pdata = (String) postingsData.get("postings");
				// Pieces are split on "_::_=:". The server_t piece sets the clock offset, pieces
				// holding the field separator become records, and any other piece is dropped.
				String[] parts = pdata.split("_::_=:");
				for(int i =0;i<parts.length;i++) {
					String part = parts[i];
					if (part.startsWith("server_t:")) {
						serverTime = AppUtils.parseIntInRange(part.replace("server_t:",""),0,0,Integer.MAX_VALUE);
						currentTime = (int)(System.currentTimeMillis()/1000);
						// Positive when the device clock is ahead of the server clock;
						// secondsSincePosted subtracts this offset.
						timeOffset = (currentTime-serverTime);
					}
					else if (part.contains(fieldSeparator)) {
						postings.add(part);
					}
				}
				if (postings.size()==0) {
					showEmptyState();
				}
				else {
					showPostingList();
				}
			} else {
				showEmptyState();
			}
		}
	}
	
	/**
	 * Clears the session and logs in again on the background thread, then reloads the postings
	 * once.
	 */
	private class RefreshSessionTask extends BackgroundTask {
		@Override
		public Object doInBackground(Object[] object) {
			return refreshSession((Void[])object);
		}
		@Override
		public void onPostExecute(Object result) {
			restartLoad((String)result);
		}
		@Override
		public void onPreExecute() {
		}
		public String refreshSession(Void ... param) {
			boolean recaptchaAllowed = true;
			boolean retriedOnce = false;
			// Both flags are passed as named locals to clearSession.
			AppUtils.clearSession(MyPostings_cPro.this, recaptchaAllowed, retriedOnce);
			AppUtils.login(MyPostings_cPro.this, AppUtils.currentUser.url, AppUtils.currentUser.mimeType);
			return "";
		}
		public void restartLoad(String result) {
			new LoadPostingsTask().execute(new Void[0]);
		}
	}

	private class ShowAlertTask extends BackgroundTask {
		String alertTitle;
		String alertMessage;
		boolean isError;
		boolean isFinal;
		int postingIndex;
		@Override
		public Object doInBackground(Object[] object) {
			return prepareAlert((String[])object);
		}

		@Override
		public void onPostExecute(Object result) {
			showDeferredAlert((String)result);
		}
		public String prepareAlert(String ... param) {
			// An index that does not parse becomes 0.
			postingIndex = AppUtils.parseIntInRange(param[0],0,0,Integer.MAX_VALUE);
			alertTitle = param[1];
			alertMessage = param[2];
			isError = "1".equals(param[3]);
			isFinal = "1".equals(param[4]);
			try {
				// Gives the relaunched screen a short moment to resume before showAlert checks
				// paused again.
				Thread.sleep(100);
			}
			catch(Exception ex) {}
			return param[0];
		}
		public void showDeferredAlert(String result) {
			showAlert(postingIndex, alertTitle, alertMessage, isError, isFinal);
		}
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The purchase screen reports a successful top-post through the topPostingOk extra.
		if (requestCode==9030 && resultCode==RESULT_OK && data!=null) {
			Bundle b = data.getExtras();
			if (b==null) return;
			String okFlag = b.getString("topPostingOk");
			if (okFlag!=null) {
				showAlert(1, "", "This posting has been top-posted.", true, false);
			}
		}
		if (requestCode==9030 && resultCode==RESULT_CANCELED && data!=null) {
			Bundle b = data.getExtras();
			if (b==null) return;
			String errorFlag = b.getString("errorMessage");
			if (errorFlag!=null) {
				// An error arrives as "title:::message" and is shown only when it splits into
				// exactly two parts.
				String[] parts = errorFlag.split(":::");
				if (parts.length==2) showAlert(4, parts[0], parts[1], true, false);
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId()==R.id.homeButton) {
			goToMainScreen();
		}
		else if (view.getId()==R.id.newPostingButton) {
			Intent toOpenMain = new Intent(this, MainScreen_Integrated.class);
			toOpenMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			setResult(RESULT_OK, toOpenMain);
			toOpenMain.putExtra("redirectToNewPosting", "1");
			finishing = true;
			finish();
		}
	}

	/**
	 * Opens the main screen without finishing this one, so the ticker keeps running.
	 */
	private void goToMainScreen() {
		Intent toOpenMain = new Intent(this, MainScreen_Integrated.class);
		toOpenMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(toOpenMain);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
    public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(forcedTopPostReceiver);
		// Stops the ticker on its next run, since the scheduler is not shut down here directly.
		finishing = true;
		super.onDestroy();
	}

	private BroadcastReceiver forcedTopPostReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent message) {
			String action = message.getAction();
			if (action.equals("ForcedTopPost")) {
				// Starts a forced top-post for the row sent in the broadcast; the result goes out
				// as ForcedTopPostFinishedOk.
				int i = message.getIntExtra("i_posting",-1);
				if (i<postings.size()) new TopPostTask().execute(new Integer[]{i, 1});
			}
		}
	};

    @Override
    public void onPause() {
		paused = true;
		super.onPause();
	}

    @Override
    public void onResume() {
        super.onResume();
		paused = false;
    }

@Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
        }

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back press closes the screen, so the ticker is told to stop.
			finishing = true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Refreshes one row's spinner, countdown banner and top-post button. When no view is given,
	 * the row is found through getChildViewAt.
	 */
	private void updateItemState(View v, int postingInPending) {
		if (postingInPending<0) return;
		if (v==null) v = getChildViewAt(postingInPending, postingsList);

		final RelativeLayout topPostLayout = v.findViewById(R.id.topPostLayout);
		final RelativeLayout pendingActionsLayout = v.findViewById(R.id.pendingLayout);
		// The spinner shows only while the row is marked "1" in pendingActions.
		boolean isVisible = (pendingActions.containsKey(""+postingInPending) && pendingActions.get(""+postingInPending).equals("1"));

		int secondsSincePosted = secondsSincePosted(postingInPending);
		String remaining = formatTopPostRemaining(secondsSincePosted);
		int coins = calcTopPostCoins(secondsSincePosted);
		RelativeLayout.LayoutParams topPostLayoutParams = (RelativeLayout.LayoutParams)topPostLayout.getLayoutParams();
		boolean showTopPost = (remaining.length()>0);
		TextView topPostText = topPostLayout.findViewById(R.id.topPostText);
		if (showTopPost) {
			topPostLayout.setVisibility(View.VISIBLE);
			topPostLayoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			topPostLayout.setLayoutParams(topPostLayoutParams);
			topPostText.setText("Top-post for free in "+remaining);
		}
		else {
			topPostLayout.setVisibility(View.INVISIBLE);
			// Zero height collapses the banner; INVISIBLE alone would still keep its space in the
			// row.
			topPostLayoutParams.height = 0;
			topPostLayout.setLayoutParams(topPostLayoutParams);
			topPostText.setText("");
		}

		pendingActionsLayout.setVisibility(isVisible?View.VISIBLE:View.GONE);
		Button topPostButton = v.findViewById(R.id.topPostButton);
		if (topPostButton!=null) {
			if (remaining.length()>0) {
				topPostButton.setText(AppUtils.fromHtml("top-post now<br><small>"+coins+" cPro Coins</small>"));
				// Rows are added to freeTopPostIds while their window runs and removed when it
				// ends, which is how the ticker stops revisiting a row.
				freeTopPostIds.put(""+postingInPending,"1");
			}
			else {
				topPostButton.setText("Top-post");
				if (freeTopPostIds.containsKey(postingInPending+"")) freeTopPostIds.remove(postingInPending+"");
			}
		}
	}

	/**
	 * Opens the listing viewer for the row, then refreshes that row's state.
	 */
	private void onPostingClicked(int position, View view) {
		showListingDisplay(position);
		updateItemState(view, position);
	}
}
