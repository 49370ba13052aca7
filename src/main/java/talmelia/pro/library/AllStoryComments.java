package talmelia.pro.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import app.http.HttpRequests;
import app.util.ActivityListener;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.BitmapLoader;
import app.util.ListDividerDecoration;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrConfig;

public class AllStoryComments extends FragmentActivity implements OnClickListener, ActivityListener {

	int imageMaxWidth = 900;
	int imageMaxHeight = 900;
	SlidrInterface imageLoader;
	LinearLayoutManager layoutManager;

	ArrayList comments = new ArrayList();
	Bitmap image = null;
    HashMap readComments = new HashMap();

	enum ImageState{IMG_NEEDED,IMG_DOWNLOADING,DOWNLOAD_COMPLETE,IMG_FAILED};
	public ImageState imageState = ImageState.IMG_NEEDED;
	boolean hasMore = false;
	boolean canLoadMore = true;
    /**
     * Rows requested per LoadCommentsTask call.
     */
    int pageSize = 100;

	String posterFirstName = "", storyText = "", storyId = "", photoId = "";
	int posterUserId = 0;
	int likeCount = 0, viewCount = 0, followerCount = 0;

	TextView headerText, emptyText;

    private RecyclerView recyclerView;
    private CommentAdapter adapter;
    Button closeButton, commentButton;
	ProgressBar progressBar;
	RelativeLayout emptyLayout;
    RelativeLayout stickyHeader;
	/**
	 * The sticky bar's fade distance, 48 dp converted to pixels.
	 */
	int stickyHeight = AppUtils.dpToPx(48.0F);

	boolean destroyed = false;
	/**
	 * Starts true. Only onResumeFragments clears it, and onPause sets it again.
	 */
	boolean paused = true;
    int pendingAlert = -1;


    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("DataMessageReceived")) {
                String actionType = intent.getStringExtra("ping_type");
                String params = intent.getStringExtra("params");
                if("new_story_reply".equals(actionType)) {
                    // add this comment to our list
                    receiveComment(params);
                }
            }
        }
    };

    private void closeScreen() {
        AppUtils.hideKeyboard(this);
        finish();
    }

	private void openUserStories(int rowPosition, View rowView) {

		// Position 0 is the header and the footer lies past comments.size(), so only comment rows
		// open a profile.
		if (rowPosition < 1 || rowPosition > comments.size())
			return;

		// open up this user's stories and listings
		String[] fields = ((String)comments.get(rowPosition - 1)).split(":");
		// Rows with fewer than five ':' columns are ignored. The user id is the second column and
		// the first name is the fourth.
		if (fields.length >= 5) {
			// open the user's stories and listings
			int userId = AppUtils.parseIntInRange(fields[1], 0, 0, Integer.MAX_VALUE);
			String firstName = AppUtils.decode(fields[3]);
			Intent intent = new Intent(AllStoryComments.this, UsersStoriesAndListings.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("user_id", userId);
			intent.putExtra("first_name", firstName);
			// start the user's stories activity
			startActivityForResult(intent, 9040, ActivityOptionsCompat.
					makeSceneTransitionAnimation(AllStoryComments.this,
					rowView, "userStoriesListingsTransition").toBundle());
		}

	}

	private void showComments() {
		// hide the emptyLayout and show the recyclerview
		emptyLayout.setVisibility(View.GONE);
		adapter.notifyDataSetChanged();
		recyclerView.setVisibility(View.VISIBLE);
	}

	private void addCommentOnUiThread(String commaDelimited) {
		receiveComment(commaDelimited);
	}

	private void receiveComment(String commaDelimited) {
		// The receiver may deliver off the UI thread. This re-posts the same call onto the UI
		// thread, because the list and adapter are only touched there.
		if (!AppUtils.isMainThread()) {
			// run this on the UI thread instead
			final String pendingComment = commaDelimited;
			runOnUiThread(() -> AllStoryComments.this.addCommentOnUiThread(pendingComment));
			return;
		}

		// if our comment is not empty...
		if (!"".equals(commaDelimited)) {
			// is this the right story?
			String[] fields = commaDelimited.split(":_==:");
			// Pushed params must be "<storyId>:_==:<row>" with exactly two non-empty parts.
			// Anything else is ignored, and so are rows for another story.
			if (fields.length != 2 || fields[0].isEmpty() || fields[1].isEmpty())
				return;
			String refersToId = fields[0];
			commaDelimited = fields[1];
			// if we have the right story...
			if (storyId.equals(refersToId)) {
				String[] commentFields = commaDelimited.split(":");
				// the first column identifies the comment
				int commenterId = AppUtils.parseIntInRange(commentFields[0], 0, 0, Integer.MAX_VALUE);
				// The key is the first column parsed as an int. bindRow looks up the same column,
				// so only rows with a positive first column can be highlighted.
				if (commenterId > 0) {
					// highlight this comment
					readComments.put(Integer.valueOf(commenterId), Integer.valueOf(1));
				}

				// add this comment to our local list
				comments.add(commaDelimited);
				adapter.notifyItemInserted(comments.size());
                // update just the visible rows
                updateVisibleRows();
			}
		}

	}

	private void showEmptyState() {
		// display this comment stream is empty, and explain how to post a comment as well
		emptyLayout.setVisibility(View.VISIBLE);
		emptyText.setText(AppUtils.fromHtml("<center><br>No comments yet.<br><br><b>Post</b> a new comment.</center>"));
	}

    private class ImageRef {
        public int imageId = 0;
        public String imageHost = "";
        public ImageRef(int imageId, String imageHost) {
            this.imageId = imageId;
            this.imageHost = imageHost;
        }
    }

    private ImageRef parseImageRef(String imageRefFromStoryRow) {
        ImageRef imageRef = new ImageRef(0, "");
        // the photo reference is a joined id:host value
        String[] fields = imageRefFromStoryRow.split(":");
        // A reference is used only when it has exactly two parts, an id that parses as positive
        // and a non-empty host. Otherwise imageId stays 0, which callers treat as no image.
        if (fields.length == 2) {
            int imageId = AppUtils.parseIntInRange(fields[0], 0, 0, 100);
            String imageHost = fields[1];
            if (imageId > 0 && !"".equals(imageHost)) {
                imageRef.imageId = imageId;
                imageRef.imageHost = imageHost;
            }
        }
        return imageRef;
    }


    public class CommentViewHolder extends RecyclerView.ViewHolder {
		int position;
		RelativeLayout commentRow, headerLayout, footerLayout, commentLayout;
		TextView viewsText, likesText, followersText, posterNameText, storyTextView;
		ProgressBar imageProgress;
		TextView commenterName, commentTime, commentBody;
		ImageView storyImage;
		Button replyButton;

		public CommentViewHolder(View itemView) {
			super(itemView);
			commentRow = itemView.findViewById(R.id.commentRow);
			// story image row
			headerLayout = itemView.findViewById(R.id.storyHeader);
			storyImage = itemView.findViewById(R.id.storyImage);
			storyTextView = itemView.findViewById(R.id.storyText);
			likesText = itemView.findViewById(R.id.likesText);
			viewsText = itemView.findViewById(R.id.viewsText);
			followersText = itemView.findViewById(R.id.followersText);
			imageProgress = itemView.findViewById(R.id.imageProgress);
			posterNameText = itemView.findViewById(R.id.posterName);
			// list footer
			footerLayout = itemView.findViewById(R.id.listFooter);
			footerLayout.setVisibility(View.GONE);
			// comment entry object
			commentLayout = itemView.findViewById(R.id.commentLayout);
			commenterName = itemView.findViewById(R.id.commenterName);
			commentTime = itemView.findViewById(R.id.commentTime);
			replyButton = itemView.findViewById(R.id.replyButton);
			replyButton.setTypeface(AppUtils.appTypeface);
			replyButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// open up the comment text entry layout
					boolean signedIn = AppUtils.requireSignIn(AllStoryComments.this, 1726, 1725, "Sign in to your cPro account to comment on stories.");
					if (signedIn)
						openReplyEntry();
				}
			});
			commentBody = itemView.findViewById(R.id.commentBody);
		}

		public void showImage() {
			if (AllStoryComments.this.image != null) {
				int fullWidth = AllStoryComments.this.image.getWidth();
				int fullHeight = AllStoryComments.this.image.getHeight();
				int imgHeight = 0;
				// A bitmap with a zero side leaves the height at 0, which hides the image.
				if (fullHeight > 0 && fullWidth > 0) {
					// what's the ideal aspect ratio, from 2:3 (tall portrait) to wider than 1:1?
					float aspectRatio = fullWidth*1.0f/(fullHeight*1.0f);
					// clamp
					if (aspectRatio < 0.67f)
						aspectRatio = 0.67f;
					// Ratios below 0.67 are raised to 0.67, so tall images stay under about 1.5
					// times the list width while wide ones just get shorter. Example: a 600x1200
					// bitmap (0.5) on a 1080 px list gets 1611 px; a 1200x600 bitmap (2.0) gets
					// 540 px.
					float listItemWidth = AllStoryComments.this.recyclerView.getMeasuredWidth();
					// to display this image, our images are centered, and will have this height on-screen, based
					// on our device's width
					imgHeight = (int)(listItemWidth / aspectRatio);
				}
				storyImage.getLayoutParams().height = imgHeight;
				storyImage.setImageBitmap(AllStoryComments.this.image);
			} else {
				storyImage.getLayoutParams().height = 0;
				storyImage.setImageBitmap(null);
			}
		}

	}

	public class CommentAdapter extends RecyclerView.Adapter {

		public CommentAdapter() {
		}

		public void bindComment(final CommentViewHolder holder, int position) {
			holder.setIsRecyclable(false);
			bindRow(position, holder);
		}

		@Override
		public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View rowView = getLayoutInflater().inflate(R.layout.story_comment_row, parent, false);
			CommentViewHolder holder = new CommentViewHolder(rowView);
			rowView.setTag(holder);
			rowView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// open the commenter's stories and listings for this row
					int storyRow = ((CommentViewHolder)rowView.getTag()).getAdapterPosition();
					openUserStories(storyRow, rowView);
				}
			});
			return holder;
		}

		@Override
		public int getItemCount() {
			// account for a header (story summary) and a footer (Load more button or progress) as well
			return AllStoryComments.this.comments.size() + 1 + (AllStoryComments.this.hasMore ? 1 : 0);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindComment((CommentViewHolder)holder, position);
		}

	}

	private void bindRow(int position, CommentViewHolder holder) {

		if (position == 0) {
			// display this layout
			holder.headerLayout.setVisibility(View.VISIBLE);
			holder.footerLayout.setVisibility(View.GONE);
			holder.commentLayout.setVisibility(View.GONE);

			// the header row is showing

			// if this story has a media item...
			ImageRef imgRef = parseImageRef(photoId);
			// Without a valid image reference the state is forced to DOWNLOAD_COMPLETE. That keeps
			// LoadImageTask from starting and hides the progress bar.
			if (imgRef.imageId == 0) {
				// no image to show
				imageState = ImageState.DOWNLOAD_COMPLETE;
				image = null;
				holder.storyImage.setImageBitmap(null);
				holder.storyImage.getLayoutParams().height = 0;
			}

			// if the image has finished downloading, display it
			if (imageState == ImageState.DOWNLOAD_COMPLETE && image != null) {
				// display the downloaded image
				holder.showImage();
			} else {
				// if the image has not been requested yet, do so now
				holder.storyImage.setImageBitmap(null);
				holder.storyImage.getLayoutParams().height = 0;

				// Moving to IMG_DOWNLOADING before starting the task means later re-binds of the
				// header do not launch another download.
				if (imageState == ImageState.IMG_NEEDED) {
					// begin the load operation now
					imageState = ImageState.IMG_DOWNLOADING;
					new LoadImageTask().execute(new Void[]{});
				}

			}

			// show the image download progress bar, if the image is still downloading
			holder.imageProgress.setVisibility(imageState != ImageState.DOWNLOAD_COMPLETE ? View.VISIBLE : View.GONE);

			// show the number of views this story has received
			holder.viewsText.setText(viewCount == 1 ? "1 view" : "" + viewCount + " views");
			// show the number of likes this story has received
			holder.likesText.setText(likeCount == 1 ? "1 like" : "" + likeCount + " likes");
			// show the number of followers this story has received
			holder.followersText.setText(followerCount == 1 ? "1 follower" : "" + followerCount + " followers");
			// show the poster's first name
			String posterText = posterFirstName;
			// Names longer than 20 characters keep 19 and gain "...", so a 25-character name shows
			// as 22 characters.
			if (posterText.length() > 20)
				posterText = posterText.substring(0, 19) + "...";
			// show the poster's first name
			holder.posterNameText.setText(posterText);

			// display the story text
			holder.storyTextView.setText(storyText);

		} else if (position <= comments.size()) {
			// display this layout
			holder.commentLayout.setVisibility(View.VISIBLE);
			holder.headerLayout.setVisibility(View.GONE);
			holder.footerLayout.setVisibility(View.GONE);

			// display this comment row
			String commaDelimited = (String)comments.get(position-1);

			holder.position = position;
			String[] fields = commaDelimited.split(":");
			// columns are id, user id, time, first name, body
			int userId  = fields.length > 0 ? AppUtils.parseIntInRange(fields[0], 0, 0, Integer.MAX_VALUE) : 0;
			int storyId = fields.length > 1 ? AppUtils.parseIntInRange(fields[1], 0, 0, Integer.MAX_VALUE) : 0;
			long time   = fields.length > 2 ? AppUtils.parseLongOrDefault(fields[2], 0l, 0l, Long.MAX_VALUE) : 0l;
			String firstName = fields.length > 3 ? AppUtils.decode(fields[3]) : "";
			String body = fields.length > 4 ? AppUtils.decode(fields[4]) : "";

			// highlight comments that were marked on arrival
			if (readComments.containsKey(userId) && ((Integer)readComments.get(userId)).intValue() == 1) {
				// shade this comment
				holder.commentRow.setBackgroundColor(getResources().getColor(R.color.highlightedComment));
			} else {
				holder.commentRow.setBackgroundColor(Color.parseColor("#ffffff"));
			}

			holder.commenterName.setText(firstName);
			holder.commentBody.setText(body.trim());
			holder.commentTime.setText(AppUtils.timeSince((int)time) + " ago");

		} else {

			// display this layout
			holder.footerLayout.setVisibility(View.VISIBLE);
			holder.headerLayout.setVisibility(View.GONE);
			holder.commentLayout.setVisibility(View.GONE);

			// it is the footer row - "Load more" - (and it's currently visible)
			// do we need to load more?
			if (!canLoadMore) {
                // start loading the next page of comments
				new LoadCommentsTask().execute(new Void[]{});
			}
		}

	}


    /**
     * Re-binds on-screen rows in place instead of notifying the adapter. While paused it schedules
     * a RefreshTask that sleeps 50 ms and calls back here, so the retry repeats until
     * onResumeFragments clears paused or the screen is destroyed. Because paused starts true, updates that arrive before the
     * first resume are deferred the same way.
     */
    private void updateVisibleRows() {
        // update all rows that are currently visible
        if (paused) {
            // pause briefly before trying to update visible elements
            if (!destroyed)
                new RefreshTask().execute(new Void[]{});
            return;
        }
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
        if (firstVisibleItemPosition >= 0 && lastVisibleItemPosition >= 0) {
            // Child index i of the RecyclerView is taken to be adapter position
            // firstVisibleItemPosition + i. The holder is read back from the view tag set in
            // onCreateViewHolder. A negative value from either index call skips the whole pass.
            for (int i = 0; i <= lastVisibleItemPosition - firstVisibleItemPosition; i++){
                int rowPosition = i + firstVisibleItemPosition;
                if (rowPosition < comments.size()) {
                    CommentViewHolder holder = (CommentViewHolder) recyclerView.getChildAt(i).getTag();

                    // re-bind this comment row
                    bindRow(rowPosition, holder);
                }
            }
        }
    }

    private void scrollToEnd() {
        if (comments.size() > 0) {
            // Posted so the scroll runs after the RecyclerView has handled the pending insert.
            recyclerView.post(() -> AllStoryComments.this.scrollToLast());
        }
    }

	private void scrollToLast() {
		recyclerView.scrollToPosition(AllStoryComments.this.comments.size());
	}

    private class LoadCommentsTask extends BackgroundTask {

        @Override
        public void onPreExecute() {
            canLoadMore = true;
        }

        public String fetchComments(Void... params) {
            // The offset is the current list size, so rows added by a push or a local reply also
            // advance it. Example: 100 loaded rows plus 1 pushed reply request the next page from
            // offset 101.
            int offset = comments.size();
            // fetch the next X comment rows from the server
            HashMap args = new HashMap();
            // The "u" argument is omitted when the current user id is empty.
            if (!"".equals(AppUtils.currentUser.name))
                args.put("u", AppUtils.currentUser.name);
            args.put("s", storyId);
            args.put("f", "" + offset);
            args.put("n", "" + pageSize);

            // get the next page of comment rows for this story, starting at the given position
            String httpResponse = HttpRequests.request("POST", "https://" + AppUtils.serverHost + "/st/lc.x", args);
            return httpResponse;
        }

        public void applyComments(String result) {

            // hide the progress indicator
            progressBar.setVisibility(View.GONE);

            // hasMore becomes true only when this page held at least one row, and that adds the
            // footer row. An empty or unrecognised response removes the footer, which ends paging.
            hasMore = false;

            // Only responses starting with "comments:" are parsed. Rows are split on "##", and any
            // row without a ':' is dropped.
            if (result.startsWith("comments:")) {
                result = result.trim().replaceFirst("^comments:", "");
                final String[] rowCsvs = result.split("##");
                for (String rowCsv : rowCsvs) {
                    if (rowCsv.contains(":")) {
                        // add this to our collection
                        comments.add(rowCsv);
                        // append this row and indicate that we have at least one row
                        adapter.notifyItemInserted(comments.size() - 1);
                        hasMore = true;
                    }
                }
            }

            adapter.notifyDataSetChanged();
            canLoadMore = false;

            // if the list is empty, show a zerostate
            if (comments.size() == 0) {
                showEmptyState();
            } else {
                // show the populated listview as well as the comment button
                showComments();
            }

        }


        @Override
        public Object doInBackground(Object[] cast) {
            return fetchComments((Void[])cast);
        }

        @Override
        public void onPostExecute(Object cast) {
            applyComments((String)cast);
        }

    }

    private class RefreshTask extends BackgroundTask {

        public Void pauseBriefly(Void... params) {
            try {
                Thread.sleep(50);
            } catch(Exception e) {
            }
            return null;
        }


        public void refreshRows(Void result) {
            updateVisibleRows();
        }


        @Override
        public Object doInBackground(Object[] cast) {
            return pauseBriefly((Void[])cast);
        }

        @Override
        public void onPostExecute(Object cast) {
            refreshRows((Void)cast);
        }

    }

    private class LoadImageTask extends BackgroundTask {

        @Override
        public void onPreExecute() {
        }

        public Void fetchImage(Void... params) {

            // load the media file associated with this story
            ImageRef imageRef = parseImageRef(photoId);
            if (imageRef.imageId > 0)
                downloadImage(imageRef.imageHost);
            return null;

        }

        public void onImageFetched(Void cast) {
            // image is now loaded. Update the UI to reflect this
            imageState = ImageState.DOWNLOAD_COMPLETE;
            updateVisibleRows();
        }


        @Override
        public Object doInBackground(Object[] cast) {
            return fetchImage((Void[])cast);
        }

        @Override
        public void onPostExecute(Object cast) {
            onImageFetched((Void)cast);
        }

    }

    public void downloadImage(String imageHost) {
        // The loaded bitmap is bounded by imageMaxWidth x imageMaxHeight, 900 x 900.
        Bitmap bitmap = BitmapLoader.loadCachedBitmap("https://" + imageHost + "/si/" + storyId + "/f/1", AllStoryComments.this, imageMaxWidth, imageMaxHeight, false);
        // This runs from LoadImageTask's background work. Once destroyed is set, by onDestroy or a
        // back key release, the result is dropped.
        if (AllStoryComments.this.destroyed) {
            // do nothing
            return;
        }
        // Bitmaps under 10 px on either side count as no image.
        if (bitmap == null || bitmap.getWidth() < 10 || bitmap.getHeight() < 10) {
            AllStoryComments.this.image = null;
        } else {
            AllStoryComments.this.image = bitmap;
        }
    }


	public void openReplyEntry() {
		// start the reply entry object
		Intent intent = new Intent(AllStoryComments.this, ReplyToStoryEntry.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("poster_first_name", posterFirstName);
		intent.putExtra("story_text", storyText);
		intent.putExtra("story_id", storyId);
		// start the reply activity
		startActivityForResult(intent, 9041, ActivityOptionsCompat.
				makeSceneTransitionAnimation(AllStoryComments.this,
				recyclerView, "storyReplyTransition").toBundle());
	}



	@Override
	public void onDialogResult(String tag, boolean cancelled, CharSequence text) {
		// given that we set this object as the listener, we are notified of all dialog responses from here

		if (!cancelled && tag.startsWith("alert:")) {
			try {
				Integer.parseInt(tag.split(":")[1]);
			} catch(Exception e) {
			}
		} else if (cancelled && tag.startsWith("alert:")) {
			// the dialog is a cancelled response alert
			int formId = -1;
			try {
				formId = Integer.parseInt(tag.split(":")[1]);
			} catch(Exception e) {
			}
			// Only a cancelled "alert:2" clears pendingAlert. A missing or non-numeric suffix
			// leaves formId at -1.
			if (formId >= 0 && formId == 2) {
				pendingAlert = -1;
			}
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 9041 is the request code openReplyEntry uses. The reply is only added when the result
		// carries a positive comment id and non-empty text.
		if (requestCode == 9041 && resultCode == RESULT_OK && data != null && data.getExtras() != null) {
			Bundle params = data.getExtras();
			int replyCommentId = params.containsKey("comment_id") ? params.getInt("comment_id", 0) : 0;
			String replyStoryId = params.containsKey("story_id") ? params.getString("story_id", "") : "";
			String responseText = params.containsKey("response_text") ? params.getString("response_text", "") : "";
			if (replyCommentId > 0 && !"".equals(replyCommentId) && !"".equals(responseText)) {
				// The new row uses the same five columns bindRow splits (first column, user id,
				// time, name, body). Name and body go through encodeField, matching decodeField on
				// read.
				long crdate = AppUtils.nowSeconds();
				String userName = AppUtils.urlEncode(AppUtils.currentUser.getFirstWord());
				responseText = AppUtils.urlEncode(responseText);
				// add this comment to our local list
				String newComment = "" + replyCommentId + ":" + AppUtils.currentUser.name + ":" + crdate + ":" + userName + ":" + responseText;
				// add the comment (append this comment to the end of the list)
				comments.add(newComment);
				adapter.notifyItemInserted(comments.size() - 1);
				// show the listview as well as the comment button.
				showComments();
				// update the visible comments
				updateVisibleRows();
				// scroll to end
				scrollToEnd();
			}
		}

	}


	@Override
	public void onClick(View buttonView) {
		if (buttonView.getId() == R.id.closeButton) {
			closeScreen();
			return;
		}
		if (buttonView.getId() == R.id.emptyCommentsText) {
			// open up the comment entry
			boolean signedIn = AppUtils.requireSignIn(this, 1726, 1725, "Sign in to your cPro account to comment on stories.");
			if (signedIn)
				openReplyEntry();
		}
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// display the layout XML
        setContentView(R.layout.all_story_comments);

		// size this screen's bars to fit the space properly
		View headerLayout = findViewById(R.id.topBar);
		headerLayout.getLayoutParams().height = AppUtils.topInsetPx;

		View observerLayout = findViewById(R.id.bottomBar);
		observerLayout.getLayoutParams().height = AppUtils.bottomInsetPx;

		imageLoader = Slidr.attach(AllStoryComments.this,
				new SlidrConfig.Builder().sensitivity(0.4f).build());

		// read the bundled extras passed to this component from the former, calling activity
		Bundle params = getIntent().getExtras();
		if (params != null) {
			posterFirstName = params.getString("poster_first_name") != null ? params.getString("poster_first_name") : posterFirstName;
			storyText = params.getString("story_text") != null ? params.getString("story_text") : storyText;
			storyId = params.getString("story_id") != null ? params.getString("story_id") : storyId;
			photoId = params.getString("photo_id") != null ? params.getString("photo_id") : photoId;
			posterUserId = params.containsKey("user_id") ? params.getInt("user_id", 0) : posterUserId;
			likeCount = params.containsKey("n_likes") ? params.getInt("n_likes", 0) : likeCount;
			viewCount = params.containsKey("n_views") ? params.getInt("n_views", 0) : viewCount;
			followerCount = params.containsKey("n_followers") ? params.getInt("n_followers", 0) : followerCount;
		}

		// if the storyId is not known, or the poster's user id is not known, close this screen
		if ("".equals(storyId) || posterUserId < 1) {
			closeScreen();
		}

        comments = new ArrayList();

		// bind the close button
		closeButton = findViewById(R.id.closeButton);
		closeButton.setOnClickListener(this);
		closeButton.setTypeface(AppUtils.appTypeface);

		// bind the progress indicator
		progressBar = findViewById(R.id.progressBar);

		// bind the comment list
        recyclerView = findViewById(R.id.commentsList);
        recyclerView.addOnScrollListener(new RecyclerScrollListener());

		recyclerView = findViewById(R.id.commentsList);
		adapter = new CommentAdapter();
		layoutManager = new LinearLayoutManager(getApplicationContext());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.addItemDecoration(new ListDividerDecoration(AllStoryComments.this,false));
		recyclerView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		// show a friendly state when the list is empty
		emptyText = findViewById(R.id.emptyCommentsText);
		emptyText.setOnClickListener(this);
		headerText = findViewById(R.id.emptyCommentsTitle);
		headerText.setTypeface(AppUtils.appTypeface);
		emptyLayout = findViewById(R.id.emptyCommentsLayout);

		// Until the first page returns only the progress bar shows. applyComments then reveals
		// either the list or the empty state.
		progressBar.setVisibility(View.VISIBLE);
		recyclerView.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.GONE);

        stickyHeader = findViewById(R.id.stickyHeader);
        stickyHeader.setVisibility(View.GONE);
        stickyHeader.setAlpha(0);

		commentButton = findViewById(R.id.commentButton);
		commentButton.setTypeface(AppUtils.appTypeface);
		commentButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View buttonView) {
				// open up the comment entry
				boolean signedIn = AppUtils.requireSignIn(AllStoryComments.this, 1726, 1725, "Sign in to your cPro account to comment on stories.");
				if (signedIn)
					openReplyEntry();
			}
		} );

        // listen for new replies pushed to this story
        IntentFilter messageFilter = new IntentFilter();
        messageFilter.addAction("DataMessageReceived");
        // register
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, messageFilter);

		// always try to load the first few rows
		new LoadCommentsTask().execute(new Void[]{});
	}

	
	@Override
	public void onDestroy() {
		// unregister
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);

		// mark it so any async operations do not result in making non-apply-able changes to the list view
		destroyed = true;
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Key code 4 is KEYCODE_BACK. destroyed is set here already, so a download finishing
		// during the exit is not applied.
		if (keyCode == 4) {
			destroyed = true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onPause() {
		paused = true;
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}


	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		paused = false;

		AppUtils.onActivityResumed(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public class RecyclerScrollListener extends RecyclerView.OnScrollListener {
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy)
		{
			int topVisibleIndex = layoutManager.findFirstVisibleItemPosition();
			int bottomVisibleIndex = layoutManager.findLastVisibleItemPosition();
			// Once the top index moves past the story header, the sticky bar shows fully. While
			// the header is still on screen, the bar fades with the top of the view at index 1
			// relative to stickyHeight.
			if (topVisibleIndex > 0) {
				stickyHeader.setVisibility(View.VISIBLE);
				stickyHeader.setAlpha(1.0f);
			} else if (bottomVisibleIndex < 1) {
				stickyHeader.setVisibility(View.GONE);
				stickyHeader.setAlpha(0);
			} else {
				View header = layoutManager.findViewByPosition(1);
				int headerTop = header.getTop();

				if (headerTop > stickyHeight) {
					stickyHeader.setVisibility(View.GONE);
					stickyHeader.setAlpha(0);
				} else {

					stickyHeader.setVisibility(View.VISIBLE);
					// Example: with stickyHeight at 144 px, a headerTop of 72 gives frac 0.5 and
					// alpha 0.625. A headerTop of 0 gives alpha 1.0, and above 144 the bar is
					// hidden.
					float stickyFrac = (stickyHeight - headerTop) * 1.0f / stickyHeight;
					float alpha = 0.25f + 0.75f * stickyFrac;
					stickyHeader.setAlpha(alpha);
				}
			}
		}
	}

}
