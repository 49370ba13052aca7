/*
 * Shows a list of users who follow, or are followed by, either the signed-in user or another user
 * named in the launch extras. onCreate reads the extras, wires the RecyclerView to UserAdapter and
 * starts FollowerIdsTask, which fills users with ids and marks each avatar IMG_NEEDED. As rows
 * bind, bindRow starts UserDetailsTask to page names and counts into userInfo, and queues
 * ImageDownloadTask for avatars, whose results land in bitmapCache and imageStates. Finished tasks
 * redraw through refreshVisibleRows or bindImage. The set of followed ids is kept in
 * AppUtils.following, which FollowingSyncTask refreshes and the follow button extends before
 * FollowTask posts the request.
 */
package talmelia.pro.library;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.http.HttpRequests;
import app.text.TextDecoder;
import app.util.ActivityListener;
import util.ListOwner;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.BitmapLoader;
import app.util.ListDividerDecoration;
import app.util.SettingsStore;

import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrInterface;

public class Followers extends FragmentActivity implements View.OnClickListener, ActivityListener, ListOwner {

	/**
	 * Holds the slide-to-close handle returned by Slidr.attach; nothing in this class loads images
	 * through it.
	 */
	SlidrInterface imageLoader;
	Button backButton;
	ProgressBar progressBar;
	TextView emptyText;
	RelativeLayout emptyLayout;
	/**
	 * Boxed Integer user ids in server order; adapter positions index straight into this list, and
	 * UserDetailsTask pages through it using userInfo.size() as the offset.
	 */
	ArrayList users;
	private UserAdapter adapter;
	ItemTouchHelper itemTouchHelper;
	private RecyclerView recyclerView;
	LinearLayoutManager layoutManager;
	/**
	 * Set once the screen is leaving; background tasks check it so results that arrive afterwards
	 * are dropped instead of touching views.
	 */
	boolean finished = false;
	boolean paused = true;
	int retryCount = 0;
	/**
	 * Id whose follow request came back with "Session expired"; SessionTask resends it after
	 * logging in again.
	 */
	int pendingFollowUserId = 0;
	/**
	 * bindRow starts downloads for the bound row and this many rows after it, so with 5 a bind at
	 * row 10 covers rows 10 to 15.
	 */
	int prefetchAhead = 5;
	/**
	 * bindRow may start a UserDetailsTask for every row without info; only the task that finds
	 * this false does network work, the rest return at once.
	 */
	boolean loadingDetails = false;
	int pageSize = 100;
	/**
	 * Maps id to "followers:#following:#firstName:#details". Each details page adds an entry for
	 * every requested id, so the size also equals how many list entries have been fetched.
	 */
	HashMap<Integer, String> userInfo = new HashMap<Integer, String>();
	/**
	 * True when no "user_id" extra was given, meaning the list belongs to the signed-in user.
	 */
	boolean ownList = true;
	int targetUserId = -1;
	int listType = 0; //0 = following, otherwise followers
	String targetName = "";

	@Override
	public void onDialogResult(String tag, boolean cancelled, CharSequence args) {
		String tagInfo[];
		if (!cancelled && tag.startsWith("alert:")) {
			try {
				tagInfo = tag.split(":");
				int userId = Integer.parseInt(tagInfo[1]);
			} catch (Exception ex) {
			}
		} else if (cancelled && tag.startsWith("alert:")) {
			try {
				tagInfo = tag.split(":");
				int userId = Integer.parseInt(tagInfo[1]);
			} catch (Exception ex) {
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		// The back button goes to the main screen for the user's own list and simply finishes
		// otherwise, via goBack.
		if (v.getId() == R.id.BACK_BUTTON) {
			goBack();
		} else if (v.getId() == R.id.WRITE_STORY_BUTTON) {
			Intent intent = new Intent(this, MainScreen_Integrated.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			setResult(RESULT_OK, intent);
			intent.putExtra("redirectToStoryEntry", "1");
			finished = true;
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.followers);
		// The top and bottom bars are sized to the system insets AppUtils recorded, keeping
		// content clear of the status and navigation bars.
		findViewById(R.id.TOP_BAR).getLayoutParams().height = AppUtils.topInsetPx;
		findViewById(R.id.BOTTOM_BAR).getLayoutParams().height = AppUtils.bottomInsetPx;
		imageLoader = Slidr.attach(this, new SlidrConfig.Builder().sensitivity(0.4F).build());
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("user_id")) {
				ownList = false;
				targetUserId = extras.getInt("user_id", -1);
			}
			if (extras.containsKey("followingOrFollowers")) {
				listType = extras.getInt("followingOrFollowers", 0);
			}
			if (extras.containsKey("first_name")) {
				targetName = extras.getString("first_name", "");
			}
		}
		// Another user's list cannot be loaded without a valid id, so the screen leaves.
		if (!ownList && targetUserId < 0) {
			//bail
			goBack();
		}
		// The title is only changed for another user's list; with no name and listType 1, the
		// layout's own title text stays.
		if (!ownList) {
			if ("".equals(targetName)) {
				if (listType == 0) {
					((TextView)findViewById(R.id.TITLE_TEXT)).setText("Following");
				}
			} else {
				String name = TextDecoder.decode(targetName).trim();
				// With a first name "Ann", listType 0 gives "Ann is following" and any other value
				// gives "Ann's Followers".
				String title = listType == 0 ? name + " is following" : name + "'s Followers";
				((TextView)findViewById(R.id.TITLE_TEXT)).setText(title);
			}
		}
		users = new ArrayList();
		backButton = (Button)findViewById(R.id.BACK_BUTTON);
		backButton.setOnClickListener(this);
		backButton.setTypeface(AppUtils.appTypeface);
		progressBar = (ProgressBar)findViewById(R.id.PROGRESS_BAR);
		recyclerView = (RecyclerView)findViewById(R.id.RECYCLER_VIEW);
		recyclerView = (RecyclerView)findViewById(R.id.RECYCLER_VIEW);
		adapter = new UserAdapter(this);
		layoutManager = new LinearLayoutManager(getApplicationContext());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.addItemDecoration(new ListDividerDecoration(this));
		recyclerView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		// SwipeCallback disables both long-press drag and swiping, so this helper only adds its
		// drawing and selection hooks.
		ItemTouchHelper.Callback callback = new SwipeCallback(adapter);
		itemTouchHelper = new ItemTouchHelper(callback);
		itemTouchHelper.attachToRecyclerView(recyclerView);
		emptyLayout = (RelativeLayout)findViewById(R.id.EMPTY_LAYOUT);
		emptyText = (TextView)findViewById(R.id.EMPTY_TEXT);
		((Button)findViewById(R.id.WRITE_STORY_BUTTON)).setOnClickListener(this);
		// The spinner stays up until FollowerIdsTask returns and picks either the list or the
		// empty layout.
		progressBar.setVisibility(View.VISIBLE);
		recyclerView.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.GONE);
		new FollowerIdsTask().execute(new Void[0]);
		//refresh who the user follows when the last check is stale
		if ((AppUtils.nowSeconds() - AppUtils.lastFollowingFetch) > 300L) {
			// The timestamp is set before the task starts, so opening this screen again within 300
			// seconds does not start a second sync.
			AppUtils.lastFollowingFetch = AppUtils.nowSeconds();
			new FollowingSyncTask().execute(new Void[0]);
		}
	}

	@Override
	public void onDestroy() {
		// Background tasks still running see this and discard their results.
		finished = true;
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finished = true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		//restart with the new intent
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}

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
	protected void onResumeFragments() {
		super.onResumeFragments();
		AppUtils.onActivityResumed(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Marks the screen finished and hides the keyboard before leaving, for both the home and
	 * plain-finish paths.
	 */
	private void goBack() {
		finished = true;
		AppUtils.hideKeyboard(this);
		if (ownList) {
			//switch to home
			openMainScreen();
		} else {
			finish();
		}
	}

	/**
	 * Called only after users has been filled, so the adapter is refreshed before the list is made
	 * visible.
	 */
	private void showList() {
		emptyLayout.setVisibility(View.GONE);
		adapter.notifyDataSetChanged();
		recyclerView.setVisibility(View.VISIBLE);
	}

	private void showEmpty() {
		emptyLayout.setVisibility(View.VISIBLE);
		// The own-list text is set first and replaced below when viewing another user, where
		// listType chooses between the two messages.
		emptyText.setText(AppUtils.fromHtml("No current followers.<br><br><b>Tap here</b> to post a story and share something about yourself today."));
		if (!ownList) {
			if (listType == 0) {
				emptyText.setText(AppUtils.fromHtml("Nobody is followed yet..."));
			} else {
				emptyText.setText(AppUtils.fromHtml("No current followers."));
			}
		}
	}

	/**
	 * Binds the user's details and avatar to a row, loading missing details and images
	 */
	private void bindRow(int index, UserAdapter.UserViewHolder holder) {
		// Records the row's position so onFollowClicked can find which user the button belongs to.
		holder.boundPosition = index;
		int userId = (Integer)users.get(index);
		//info fetched?
		if (userInfo.containsKey(userId)) {
			holder.statsLayout.setVisibility(View.VISIBLE);
			holder.followLayout.setVisibility(View.VISIBLE);
			holder.placeholderLayout.setVisibility(View.INVISIBLE);
			String info = userInfo.get(userId);
			// A stored value such as "12:#3:#Ann:#..." gives 12 followers, 3 following and the
			// name Ann; missing columns fall back to 0 and "Anonymous".
			String[] cols = info.split(":#");
			int followers = cols.length > 0 ? AppUtils.parseIntInRange(cols[0], 0, 0, Integer.MAX_VALUE) : 0;
			int following = cols.length > 1 ? AppUtils.parseIntInRange(cols[1], 0, 0, Integer.MAX_VALUE) : 0;
			// Only exactly one follower gets the singular label; 0 shows "0 followers".
			holder.followersCountText.setText(followers == 1 ? "1 follower" : followers + " followers");
			holder.followingCountText.setText(following + " following");
			String firstName = cols.length > 2 && cols[2].length() > 0 ? cols[2] : "Anonymous";
			holder.nameText.setText(firstName);
			//is user followed?
			String followKey = ":" + userId + ":";
			// The signed-in user's own row also shows the followed label, so it never offers a
			// follow button.
			if (AppUtils.following.contains(followKey) || ("" + userId).equals(AppUtils.currentUser.name)) {
				holder.followButton.setVisibility(View.INVISIBLE);
				holder.followedLabel.setVisibility(View.VISIBLE);
			} else {
				holder.followButton.setVisibility(View.VISIBLE);
				holder.followedLabel.setVisibility(View.INVISIBLE);
			}
		} else {
			// Until details arrive, the row shows the placeholder and hides the counts and follow
			// controls.
			holder.placeholderLayout.setVisibility(View.VISIBLE);
			holder.statsLayout.setVisibility(View.INVISIBLE);
			holder.followLayout.setVisibility(View.INVISIBLE);
			// A task is started on every such bind; fetchDetails returns at once when a fetch is
			// running or every id already has info.
			new UserDetailsTask().execute(new Void[0]);
		}
		//download image?
		if (!imageStates.containsKey(userId) || imageStates.get(userId) != ImageState.IMG_NEEDED) {
			holder.bindImage(index);
		} else {
			int total = users.size();
			// The loop is inclusive, so it covers prefetchAhead + 1 rows and stops at the end of
			// the list.
			for (int i = 0; i <= prefetchAhead; ++i) {
				int pos = index + i;
				if (pos >= total) {
					return;
				}
				userId = (Integer)users.get(pos);
				if (imageStates.containsKey(userId) && imageStates.get(userId) == ImageState.IMG_NEEDED) {
					// The state becomes IMG_DOWNLOADING before the task starts, so a later bind of
					// a nearby row does not queue the same id again.
					imageStates.put(userId, ImageState.IMG_DOWNLOADING);
					new ImageDownloadTask().execute(new Integer[]{userId});
				}
			}
		}
	}

	/**
	 * Opens only once details are loaded, passing the stored first name and using the row view for
	 * the shared-element transition; result code 9040 is the request code.
	 */
	private void openUserStories(int index, View v) {
		int userId = (Integer)users.get(index);
		if (userInfo.containsKey(userId)) {
			String info = userInfo.get(userId);
			String[] cols = info.split(":#");
			String firstName = cols.length > 2 && cols[2].length() > 0 ? cols[2] : "Anonymous";
			Intent intent = new Intent(Followers.this, UsersStoriesAndListings.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("user_id", userId);
			intent.putExtra("first_name", firstName);
			ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(Followers.this, v, "userStoriesListingsTransition");
			this.startActivityForResult(intent, 9040, options.toBundle());
		}
	}

	/**
	 * Rebinds on-screen rows directly through bindRow rather than notifying the adapter, so
	 * freshly fetched details or following data show at once.
	 */
	private void refreshVisibleRows() {
		int firstVisibleRow = layoutManager.findFirstVisibleItemPosition();
		int lastVisibleRow = layoutManager.findLastVisibleItemPosition();
		if (firstVisibleRow < 0 || lastVisibleRow < 0) {
			return;
		}
		// RecyclerView children are taken to line up with positions from the first visible one, so
		// child i is bound to position firstVisibleRow + i.
		int totalVisibleRows = lastVisibleRow - firstVisibleRow;
		for (int i = 0; i <= totalVisibleRows; ++i) {
			int index = firstVisibleRow + i;
			View row = recyclerView.getChildAt(i);
			if (row != null) {
				// The holder comes from the view tag set in onCreateViewHolder.
				UserAdapter.UserViewHolder holder = (UserAdapter.UserViewHolder)row.getTag();
				if (holder != null) {
					bindRow(index, holder);
				}
			}
		}
	}

	private void openMainScreen() {
		Intent intent = new Intent(this, MainScreen_Integrated.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	/**
	 * Linear search by id; returns -1 when the id is no longer in the list, for example after the
	 * list was reloaded.
	 */
	int indexOfUser(int userId) {
		for (int i = 0; i < users.size(); ++i) {
			if ((Integer)users.get(i) == userId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Downloads the ids of the listed users
	 *
	 * /st/flrs.x, or /st/rf.x for another user's following list
	 */
	private class FollowerIdsTask extends BackgroundTask {

		@Override
		public void onPreExecute() {
		}

		@Override
		public Object doInBackground(Object[] args) {
			return fetchFollowerIds((Void[])args);
		}

		@Override
		public void onPostExecute(Object res) {
			applyFollowerIds((String)res);
		}

		public String fetchFollowerIds(Void... params) {
			HashMap<String, String> request = new HashMap<String, String>();
			// For the own list, "u" carries the signed-in user's name field; for another user it
			// carries the target id as text.
			request.put("u", ownList ? AppUtils.currentUser.name : "" + targetUserId);
			String url = "https://" + AppUtils.serverHost + "/st/flrs.x";
			// Only another user's following list uses rf.x; followers lists and the user's own
			// list use flrs.x.
			if (!ownList && listType == 0) {
				//target user following list
				url = "https://" + AppUtils.serverHost + "/st/rf.x";
			}
			return HttpRequests.request("POST", url, request);
		}

		/**
		 * Clears ids, image states and cached bitmaps before parsing, so a response replaces
		 * rather than extends the previous list.
		 */
		public void applyFollowerIds(String res) {
			progressBar.setVisibility(View.GONE);
			users.clear();
			imageStates.clear();
			bitmapCache.clear();
			// A response with neither marker is treated as no users and shows the empty layout.
			if (!res.contains("followers:") && !res.contains("following:")) {
				showEmpty();
				return;
			}
			// Trimming comes first because both patterns are anchored with ^ and need the marker
			// at the very start.
			res = res.trim();
			res = res.replaceFirst("^followers:", "");
			res = res.replaceFirst("^following:", "");
			String newline = ":";
			res = AppUtils.normalizeSeparators(res, newline);
			// A body "followers:12:34:" ends up as entries "12" and "34"; blank entries are
			// skipped.
			String[] lines = res.split(newline);
			int size = lines.length;
			for (int i = 0; i < size; ++i) {
				if (lines[i].length() > 0) {
					// Any entry that comes back as -1 fails the check below and is left out of the
					// list.
					int userId = AppUtils.parseIntInRange(lines[i], -1, -1, Integer.MAX_VALUE);
					if (userId >= 0) {
						users.add(userId);
						imageStates.put(userId, ImageState.IMG_NEEDED);
					}
				}
			}
			if (users.size() == 0) {
				showEmpty();
			} else {
				showList();
			}
		}

	}

	/**
	 * Refreshes AppUtils.following from the server in the background and, only when the stored
	 * value changed, rebinds the visible rows so follow buttons and labels match.
	 */
	private class FollowingSyncTask extends BackgroundTask {
		private boolean changed;

		@Override
		public void onPreExecute() {
			changed = false;
		}

		@Override
		public Object doInBackground(Object[] args) {
			return updateFollowing((Void[])args);
		}

		@Override
		public void onPostExecute(Object res) {
			onFollowingSynced((String)res);
		}

		public String updateFollowing(Void... args) {
			// Stamped again when the request actually runs, in addition to the stamp in onCreate.
			AppUtils.lastFollowingFetch = AppUtils.nowSeconds();
			HashMap<String, String> request = new HashMap<String, String>();
			String userId = AppUtils.currentUser.name;
			// The "u" field is omitted when the signed-in user's name is empty.
			if (!"".equals(userId)) {
				request.put("u", userId);
			}
			String url = "https://" + AppUtils.serverHost + "/st/rf.x";
			String res = HttpRequests.request("POST", url, request);
			String errorText = "";
			if (res != null) {
				if (res.startsWith("following:")) {
					String following = res.replaceFirst("^following:", "").trim();
					// A bare ":" is stored as an empty string, so an empty following list always
					// reads as "".
					if (":".equals(following)) {
						following = "";
					}
					//update tracker
					if (!AppUtils.following.equals(following)) {
						// The new value is saved through SettingsStore only when it differs, and
						// changed tells onPostExecute to redraw.
						changed = true;
						AppUtils.following = following;
						SettingsStore.saveFollowing();
					}
				}
			}
			// Always returns an empty string; the result that matters is changed and the updated
			// AppUtils.following.
			return errorText;
		}

		public void onFollowingSynced(String errorText) {
			if (changed) {
				refreshVisibleRows();
			}
		}

	}

	/**
	 * Fetches follower counts and names for the next page of users
	 *
	 * /st/ulist_details.x
	 * Each "info:" line holds id, followers count, following count, name and details, separated by ":#"
	 */
	private class UserDetailsTask extends BackgroundTask {
		/**
		 * Colon-joined ids of the page being requested, for example "12:34:56".
		 */
		String idList = "";
		boolean fetchedAny = false;

		/**
		 * Decodes the name and keeps the first space-separated word, so "Ann Lee" gives "Ann" and
		 * an empty name gives "Anonymous".
		 */
		private String firstName(String fullName) {
			String trim = AppUtils.decode(fullName);
			String[] parts = trim.split(" ");
			String name = parts.length > 0 && parts[0].length() > 0 ? parts[0] : "Anonymous";
			return name;
		}

		@Override
		public void onPreExecute() {
			idList = "";
			fetchedAny = false;
		}

		@Override
		public Object doInBackground(Object[] params) {
			return fetchDetails((Void[])params);
		}

		@Override
		public void onPostExecute(Object res) {
			onDetailsLoaded((String)res);
		}

		public String fetchDetails(Void... params) {
			// Returns early when another fetch is running, the list is empty, or every id already
			// has info.
			if (loadingDetails || users.size() <= 0 || userInfo.size() >= users.size()) {
				return "";
			}
			loadingDetails = true;
			fetchedAny = true;
			// With 250 users and 200 entries in userInfo, the page runs from index 200 up to the
			// limit 300, cut short at 250, so 50 ids are sent.
			int offset = userInfo.size();
			ArrayList<Integer> ids = new ArrayList<Integer>();
			int limit = offset + pageSize;
			for (int i = offset; i < limit; ++i) {
				if (i >= users.size()) {
					break;
				}
				int id = (Integer)users.get(i);
				ids.add(id);
			}
			idList = TextUtils.join(":", ids);
			HashMap<String, String> request = new HashMap<String, String>();
			request.put("l", idList);
			String url = "https://" + AppUtils.serverHost + "/st/ulist_details.x";
			String res = HttpRequests.request("POST", url, request);
			// Only lines starting with "info:" are read; other lines in the response are ignored.
			String[] lines = res.split("\n");
			for (String line : lines) {
				if (line.startsWith("info:")) {
					String info = line.replaceFirst("^info:", "").trim();
					String[] cols = info.split(":#");
					// Lines with fewer than five ":#" columns are skipped; their ids get the
					// placeholder entry below.
					if (cols.length >= 5) {
						int userId = AppUtils.parseIntInRange(cols[0], 0, 0, Integer.MAX_VALUE);
						String fName = firstName(cols[3]);
						String userInfo = cols[4].length() == 0 ? "" : AppUtils.decode(cols[4]);
						// "null, " fragments are removed from the decoded details text before
						// storing.
						userInfo = userInfo.replace("null, ", "");
						// The stored form drops the leading id and rearranges the rest so bindRow
						// reads followers at column 0, following at 1 and the name at 2.
						info = cols[1] + ":#" + cols[2] + ":#" + fName + ":#" + userInfo;
						Followers.this.userInfo.put(userId, info);
					}
				}
			}
			//not found?
			for (int id : ids) {
				if (!Followers.this.userInfo.containsKey(id)) {
					Followers.this.userInfo.put(id, "0:#0:#Anonymous:#");
				}
			}
			return res;
		}

		public void onDetailsLoaded(String res) {
			// Cleared on the UI thread after the response, so the next bind can start the
			// following page.
			loadingDetails = false;
			if (fetchedAny) {
				refreshVisibleRows();
			}
		}

	}

	/**
	 * The shown code moves an id from IMG_NEEDED to IMG_DOWNLOADING to DOWNLOAD_COMPLETE, and
	 * bitmap cache eviction moves DOWNLOAD_COMPLETE back to IMG_NEEDED.
	 */
	enum ImageState {
		IMG_NEEDED, IMG_DOWNLOADING, DOWNLOAD_COMPLETE, IMG_FAILED
	}

	private class ImageDownloadTask extends BackgroundTask {
		/**
		 * Kept in a field so onPostExecute knows which row to redraw.
		 */
		private int userId = -1;

		@Override
		public void onPreExecute() {
		}

		@Override
		public Object doInBackground(Object[] args) {
			return downloadImage((Integer[])args);
		}

		@Override
		public void onPostExecute(Object res) {
			onImageLoaded((Void)res);
		}

		public Void downloadImage(Integer... values) {
			userId = values[0];
			// Ids below 1 are not fetched and keep their IMG_DOWNLOADING state.
			if (userId < 1) {
				return null;
			}
			// Uses the last four digits of the current seconds count, so 1234567 gives "4567"; the
			// URL path changes every second and repeats every 10000 seconds.
			String ticks = String.format("%04d", AppUtils.nowSeconds() % 10000);
			String url = "https://" + AppUtils.imageHost(userId) + "/fx/" + userId + "/" + ticks;
			Bitmap bitmap = BitmapLoader.loadBitmap(url, Followers.this, 240, 240);
			if (finished) {
				return null;
			}
			// Marked complete even when the bitmap is unusable, so that row is not queued again
			// and bindImage shows the icon text instead.
			imageStates.put(userId, ImageState.DOWNLOAD_COMPLETE);
			// A null result or one under 10 pixels in either dimension is treated as no avatar,
			// and any older cached bitmap for the id is dropped.
			if (bitmap == null || bitmap.getWidth() < 10 || bitmap.getHeight() < 10) {
				//remove
				if (bitmapCache.containsKey(userId)) {
					bitmapCache.remove(userId);
				}
				return null;
			}
			bitmapCache.put(userId, bitmap);
			//recycle the bitmap if the cache did not keep it
			boolean evicted = bitmapCache.get(userId) != bitmap;
			if (evicted) {
				bitmap.recycle();
			}
			return null;
		}

		/**
		 * Runs on the UI thread; it looks the id up again because positions may have shifted since
		 * the download started.
		 */
		public void onImageLoaded(Void res) {
			if (finished) {
				return;
			}
			if (userId > 0) {
				int index = indexOfUser(userId);
				if (index >= 0 && index < users.size()) {
					// Returns null for rows that are off screen; those pick up the image when they
					// are next bound.
					UserAdapter.UserViewHolder holder = (UserAdapter.UserViewHolder)recyclerView.findViewHolderForAdapterPosition(index);
					if (holder != null) {
						holder.bindImage(index);
					}
				}
			}
		}

	}

	/**
	 * Item touch callback whose drag and swipe gestures are both switched off; it forwards moves
	 * to ItemTouchAdapter and drives row highlight and drawing.
	 */
	private class SwipeCallback extends ItemTouchHelper.Callback {
		private final ItemTouchAdapter touchAdapter;

		public SwipeCallback(ItemTouchAdapter touchAdapter) {
			this.touchAdapter = touchAdapter;
		}

		@Override
		public boolean isLongPressDragEnabled() {
			return false;
		}

		@Override
		public boolean isItemViewSwipeEnabled() {
			return false;
		}

		@Override
		public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			int t = 0;
			int dragFlags = ItemTouchHelper.Callback.makeMovementFlags(t, 16);
			return dragFlags;
		}

		@Override
		public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
			touchAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
			return true;
		}

		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
			touchAdapter.onItemDismiss(viewHolder.getAdapterPosition());
		}

		@Override
		public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int state) {
			// Highlighting only happens when an item becomes active; clearView removes it when the
			// gesture ends.
			if (state != ItemTouchHelper.ACTION_STATE_IDLE) {
				if (viewHolder instanceof SelectableHolder) {
					SelectableHolder itemViewHolder = (SelectableHolder)viewHolder;
					itemViewHolder.onItemSelected(viewHolder);
				}
			}
			super.onSelectedChanged(viewHolder, state);
		}

		@Override
		public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			super.clearView(recyclerView, viewHolder);
			if (viewHolder instanceof SelectableHolder) {
				SelectableHolder itemViewHolder = (SelectableHolder)viewHolder;
				itemViewHolder.onItemCleared(viewHolder);
			}
		}

		@Override
		public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
			if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
				Paint p = new Paint();
				View itemView = viewHolder.itemView;
				// Half the size of a 24dp icon, in pixels.
				float imageHalf = AppUtils.dpToPx(24.0f) / 2.0f;
				if (dX < 0) {
					//swipe left
					p.setColor(AppUtils.accentColor());
					RectF background = new RectF((float)itemView.getRight() + dX, (float)itemView.getTop(), (float)itemView.getRight(), (float)itemView.getBottom());
					c.drawRect(background, p);
					Bitmap b = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.swipe_icon);
					float cy = (float)(itemView.getTop() + itemView.getBottom()) * 0.5f;
					float cx = (float)itemView.getRight() - 3.0f * imageHalf;
					float cx0 = (float)itemView.getRight() - imageHalf;
					// The icon trails the swipe at half its distance, clamped between 3 and 1
					// half-widths from the right edge. With a 12px half, right edge 1000 and dX
					// -100: 950 clamps up to 964; dX -30 gives 985, unchanged; dX -10 gives 995,
					// clamped down to 988.
					float cx1 = (float)itemView.getRight() + 0.5f * dX;
					//clamp
					if (cx1 > cx0) {
						//min
						cx1 = cx0;
					}
					if (cx1 < cx) {
						cx1 = cx;
					}
					RectF dest = new RectF(cx1 - imageHalf, cy - imageHalf, cx1 + imageHalf, cy + imageHalf);
					c.drawBitmap(b, null, dest, p);
				}
			} else if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
				float maxAlpha = 0.5f;
				// Fades by half a row's opacity per row height dragged: dY equal to the height
				// gives 0.5, twice the height gives 0.
				float alpha = 1.0f - Math.abs(dY) * maxAlpha / (float) viewHolder.itemView.getHeight();
				viewHolder.itemView.setAlpha(alpha);
				viewHolder.itemView.setTranslationY(dY);
			}
			super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
		}
	}

	/**
	 * Adapter side of SwipeCallback: receives dismiss and move positions from the touch helper.
	 */
	public interface ItemTouchAdapter {
		void onItemDismiss(int position);
		boolean onItemMove(int fromPosition, int toPosition);
	}

	private int cacheSize = 50;
	HashMap<Integer, ImageState> imageStates = new HashMap<Integer, Followers.ImageState>();
	/**
	 * Insertion-ordered, so removeEldestEntry, which LinkedHashMap calls after each put, drops the
	 * longest-held bitmap once more than cacheSize (50) are stored.
	 */
	LinkedHashMap<Integer, Bitmap> bitmapCache = new LinkedHashMap<Integer, Bitmap>() {
		private static final long serialVersionUID = 7157379001641128767L;

		@Override
		protected boolean removeEldestEntry(Map.Entry eldest) {
			boolean toDelete = size() > cacheSize;
			//reset state if in completed downloads - place back in download queue
			if (toDelete) {
				int id = (Integer)eldest.getKey();
				if (imageStates.containsKey(id) && imageStates.get(id) == ImageState.DOWNLOAD_COMPLETE) {
					imageStates.put(id, ImageState.IMG_NEEDED);
				}
			}
			return toDelete;
		}
	};

	public interface SelectableHolder {
		void onItemSelected(RecyclerView.ViewHolder viewHolder);
		void onItemCleared(RecyclerView.ViewHolder viewHolder);
	}

	/**
	 * Adapter whose item count is the size of users; binding is delegated to the activity's
	 * bindRow.
	 */
	public class UserAdapter extends RecyclerView.Adapter implements ItemTouchAdapter {
		private final ListOwner listener;

		public UserAdapter(ListOwner listener) {
			this.listener = listener;
		}

		@Override
		public void onItemDismiss(int position) {
			notifyItemRemoved(position);
		}

		@Override
		public boolean onItemMove(int fromPosition, int toPosition) {
			notifyItemMoved(fromPosition, toPosition);
			return true;
		}

		public void bindViewHolder(final UserViewHolder holder, int position) {
			// The holder is kept out of RecyclerView's reuse pool.
			holder.setIsRecyclable(false);
			bindRow(position, holder);
		}

		@Override
		public UserAdapter.UserViewHolder onCreateViewHolder(ViewGroup parent, int type) {
			//inflate
			final View view = getLayoutInflater().inflate(R.layout.user_row, parent, false);
			final UserAdapter.UserViewHolder holder = new UserAdapter.UserViewHolder(view);
			// The tag lets refreshVisibleRows and the click handler get the holder back from the
			// row view.
			view.setTag(holder);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UserViewHolder holder = (UserViewHolder)view.getTag();
					// The position is read at click time, so it reflects where the row is now
					// rather than where it was first bound.
					int index = holder.getAdapterPosition();
					openUserStories(index, view);
				}
			});
			return holder;
		}

		@Override
		public int getItemCount() {
			return users.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
			bindViewHolder((UserAdapter.UserViewHolder)holder, position);
		}

		public class UserViewHolder extends RecyclerView.ViewHolder implements SelectableHolder {
			public ImageView avatar;
			public TextView nameText;
			public RelativeLayout rowBackground;
			CardView card;
			RelativeLayout contentLayout;
			TextView followingCountText;
			TextView followersCountText;
			RelativeLayout statsLayout;
			RelativeLayout followLayout;
			RelativeLayout placeholderLayout;
			public Button followButton;
			public TextView followedLabel;
			public int boundPosition = -1;
			TextView iconText;

			@Override
			public void onItemSelected(RecyclerView.ViewHolder viewHolder) {
				// Light grey while an item is active, transparent again once it is cleared.
				rowBackground.setBackgroundColor(Color.parseColor("#eeeeee"));
			}

			@Override
			public void onItemCleared(RecyclerView.ViewHolder viewHolder) {
				rowBackground.setBackgroundColor(Color.parseColor("#00ffffff"));
			}

			/**
			 * Updates AppUtils.following first so the row switches to the followed label at once,
			 * then sends the request through FollowTask.
			 */
			public void onFollowClicked() {
				int userId = (Integer)users.get(boundPosition);
				// Tapping follow on the user's own row does nothing.
				if (AppUtils.currentUser.name.equals("" + userId)) {
					return;
				}
				//add to following list!
				String followKey = ":" + userId + ":";
				if (!AppUtils.following.contains(followKey)) {
					// Keeps the ":a:b:" form: an empty value becomes ":" then ":7:", and ":5:9:"
					// becomes ":5:9:7:".
					if ("".equals(AppUtils.following) || !AppUtils.following.substring(AppUtils.following.length() - 1).equals(":")) {
						AppUtils.following += ":";
					}
					AppUtils.following += userId + ":";
					SettingsStore.saveFollowing();
				}
				// The request is sent whether or not the id was already in the local list.
				new FollowTask().execute(new Integer[]{userId});
				refreshVisibleRows();
			}

			/**
			 * The avatar is shown only when the id is DOWNLOAD_COMPLETE and a non-null bitmap is
			 * cached; every other case shows the icon text placeholder.
			 */
			public void bindImage(int position) {
				int userId = (Integer)users.get(position);
				if (imageStates.containsKey(userId) && imageStates.get(userId) == ImageState.DOWNLOAD_COMPLETE) {
					if (bitmapCache.containsKey(userId)) {
						Bitmap image = bitmapCache.get(userId);
						if (image != null) {
							iconText.setVisibility(View.INVISIBLE);
							avatar.setVisibility(View.INVISIBLE);
							avatar.setImageBitmap(image);
							avatar.setVisibility(View.VISIBLE);
						} else {
							iconText.setVisibility(View.VISIBLE);
							avatar.setVisibility(View.INVISIBLE);
						}
					} else {
						iconText.setVisibility(View.VISIBLE);
						avatar.setVisibility(View.INVISIBLE);
					}
				} else {
					iconText.setVisibility(View.VISIBLE);
					avatar.setVisibility(View.INVISIBLE);
				}
			}

			/**
			 * Looks up the row's views once and routes the follow button to onFollowClicked.
			 */
			public UserViewHolder(View itemView) {
				super(itemView);
				avatar = (ImageView)itemView.findViewById(R.id.AVATAR);
				nameText = (TextView)itemView.findViewById(R.id.NAME_TEXT);
				rowBackground = (RelativeLayout)itemView.findViewById(R.id.ROW_BACKGROUND);
				followingCountText = (TextView)itemView.findViewById(R.id.FOLLOWING_COUNT);
				followersCountText = (TextView)itemView.findViewById(R.id.FOLLOWERS_COUNT);
				followButton = (Button)itemView.findViewById(R.id.FOLLOW_BUTTON);
				followedLabel = (TextView)itemView.findViewById(R.id.FOLLOWED_LABEL);
				iconText = (TextView)itemView.findViewById(R.id.ICON_TEXT);
				iconText.setTypeface(AppUtils.appTypeface);
				contentLayout = (RelativeLayout)itemView.findViewById(R.id.CONTENT_LAYOUT);
				card = (CardView)itemView.findViewById(R.id.CARD);
				statsLayout = (RelativeLayout)itemView.findViewById(R.id.STATS_LAYOUT);
				followLayout = (RelativeLayout)itemView.findViewById(R.id.FOLLOW_LAYOUT);
				placeholderLayout = (RelativeLayout)itemView.findViewById(R.id.PLACEHOLDER_LAYOUT);
				followButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onFollowClicked();
					}
				});
			}

		}
	}

	/**
	 * Clears the stored session and logs in again with the current user's stored url and mimeType,
	 * then resends the follow that failed with "Session expired".
	 */
	private class SessionTask extends BackgroundTask {

		@Override
		public void onPreExecute() {
		}

		@Override
		public Object doInBackground(Object[] args) {
			return fetchSessionInfo((Void[])args);
		}

		@Override
		public void onPostExecute(Object res) {
			onSessionFetched((String)res);
		}

		public String fetchSessionInfo(Void... args) {
			AppUtils.clearSession(Followers.this, true, false);
			AppUtils.login(Followers.this, AppUtils.currentUser.url, AppUtils.currentUser.mimeType);
			return "";
		}

		public void onSessionFetched(String errorText) {
			if (finished) {
				return;
			}
			// Only resent when a follow id was recorded by onFollowResult.
			if (pendingFollowUserId > 0) {
				new FollowTask().execute(new Integer[]{pendingFollowUserId});
			}
		}

	}

	/**
	 * Sends a follow request as one encrypted field and retries once through SessionTask when the
	 * server reports an expired session.
	 */
	private class FollowTask extends BackgroundTask {
		int toFollowId = 0;

		@Override
		public void onPreExecute() {
		}

		@Override
		public Object doInBackground(Object[] args) {
			return followUser((Integer[])args);
		}

		@Override
		public void onPostExecute(Object res) {
			onFollowResult((String)res);
		}

		public String followUser(Integer... arg) {
			toFollowId = arg[0];
			ArrayList values = new ArrayList<String>();
			values.add("session_id"+"="+AppUtils.currentUser.pendingId);
			values.add("user_id"+"="+AppUtils.currentUser.name);
			values.add("to_follow"+"="+toFollowId);
			// The three name=value pairs are joined with "~=#:~" into a single plaintext string.
			String combined = TextUtils.join("~=#:~", values);
			String secret = AppUtils.getKey(1);
			secret = AppUtils.decodeSecret(secret, false);
			// AES needs a 16-, 24- or 32-byte key; the first 16 characters give a 16-byte key when
			// they are single-byte in UTF-8, and CBC also needs a 16-byte IV.
			secret = secret.substring(0, 16);
			String error = "error:Server is not responding. Please try again in about 10 minutes.";
			try {
				Cipher cipher;
				String cipherName = "AES/CBC/PKCS5Padding";
				IvParameterSpec initVector;
				cipher = Cipher.getInstance(cipherName);
				String publicKeyText = AppUtils.ivSeed(AppUtils.KeyColor.BLUE);
				initVector = new IvParameterSpec(AppUtils.decodeSecret(publicKeyText, false).getBytes("UTF8"));
				SecretKeySpec skeySpec = new SecretKeySpec(secret.getBytes("UTF8"), "AES");
				cipher.init(Cipher.ENCRYPT_MODE, skeySpec, initVector);
				byte[] cipherText = cipher.doFinal(combined.getBytes("UTF8"));
				// Base64.DEFAULT output can contain '+', '/', '=' and line breaks, which is why
				// the text is URL-encoded before it goes into the "e" field.
				String encrypted = Base64.encodeToString(cipherText, Base64.DEFAULT);
				String escaped = AppUtils.urlEncode(encrypted);
				HashMap<String, String> request = new HashMap<String, String>();
				request.put("e", escaped);
				String url = "https://" + AppUtils.serverHost + "/st/nf.x";
				String result = HttpRequests.request("POST", url, request);
				return result;
			} catch (Exception ex) {
			}
			// Any exception during encryption or the request returns this fixed error text instead
			// of a server response.
			return error;
		}

		public void onFollowResult(String result) {
			if (finished) {
				return;
			}
			// Only "Session expired" is acted on, and only while retryCount is 0; nothing here
			// resets it, so at most one re-login is tried per screen.
			if (result.contains("Session expired")) {
				if (retryCount == 0) {
					retryCount += 1;
					pendingFollowUserId = toFollowId;
					new SessionTask().execute(new Void[0]);
				}
			}
		}

	}

}
