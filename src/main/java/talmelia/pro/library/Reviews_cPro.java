/*
 * Shows a poster's existing reviews and lets the signed-in user add or replace their own star
 * rating and comment. onCreate reads the poster and posting ids from the launching intent, builds
 * the five-star picker, slides the panel in and starts three background tasks for the review list,
 * the poster's photo and the poster's level. Reviews are kept as raw "::"-separated strings in one
 * list that parsing, sorting, rendering, posting and the rating-average upload all read.
 * Submitting posts the review, then an updated average for the posting, then thanks the user. The
 * closing flag makes late callbacks return early once the panel starts sliding away.
 */
package talmelia.pro.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrListener;
import com.r0adkll.slidr.model.SlidrPosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import app.http.HttpRequests;
import app.util.ActivityListener;
import app.util.AlertDialogFragment;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.BitmapLoader;
import app.util.HttpUtil;
import app.util.KeyboardResizer;

public class Reviews_cPro extends FragmentActivity implements View.OnClickListener, ActivityListener {

    SlidrInterface slideControl;

    /**
     * Filled from the launching intent's extras in onCreate. An empty photoUrl makes loadPhoto
     * return without loading, and an empty posterId makes the review and level fetches return ""
     * without any request.
     */
    String photoUrl = "";
    String firstName = "";
    String posterId = "";

    EditText commentInput;
    TextView charCountText;

    /**
     * Only drives the counter label, which turns red when the comment length equals this exactly;
     * e.g. 200 characters shows "200 / 200" in red, while 199 shows grey.
     */
    int maxChars = 200;

    /**
     * Maps star position 0 to 4 (Integer keys) to the generated id of that star's ImageView;
     * buildStarRating fills it and setStarRating reads it.
     */
    HashMap starViewIds = new HashMap();
    /**
     * Zero-based index of the chosen star, or -1 while none is chosen; submitReview refuses to
     * post at -1, and the value sent is selectedStar + 1, so 1 to 5.
     */
    int selectedStar = -1;

    /**
     * Each entry is one review record as a String of fields joined by "::": user name first, star
     * count third, encoded comments fourth and epoch seconds sixth.
     */
    ArrayList reviews = new ArrayList();

    /**
     * Both must come from the intent: a negative centerId or an empty postingId makes onCreate
     * start closing. PostStatsTask sends the new average under postingId.
     */
    int centerId = -1;
    String postingId = "";

    private enum PanelState { SHOW, HIDE }

    /**
     * Milliseconds used for both the slide-in and the slide-out of the panel.
     */
    private static int slideDuration = 250;

    /**
     * Created by startShimmer and cancelled by hideLoadingOverlay, so startShimmer must run first
     * for the cancel to have an object to act on.
     */
    TranslateAnimation shimmerAnimation = null;

    /**
     * Set once by close() and never cleared; background callbacks and the delayed hides check it
     * and do nothing once the panel starts leaving.
     */
    boolean closing = false;

    /**
     * SHOW drops the landing panel in from half a screen height above its place. HIDE lifts it a
     * full screen height and finishes the activity when that animation ends. setFillAfter holds
     * the panel at its end position, so it does not jump back before finish runs.
     */
    private void slidePanel(PanelState panelState) {
        final RelativeLayout landing = (RelativeLayout) findViewById(R.id.landing);
        Animation anim;

        if (panelState == PanelState.SHOW) {
            anim = new TranslateAnimation(0,0, -AppUtils.screenHeight/2,0);

        } else {
            anim = new TranslateAnimation(0,0, 0, -AppUtils.screenHeight);
            anim.setAnimationListener(new Animation.AnimationListener(){
                public void onAnimationEnd(Animation arg0) {
                    Reviews_cPro.this.finish();
                }
                public void onAnimationRepeat(Animation arg0) {}
                public void onAnimationStart(Animation arg0) {}
            });
        }

        anim.setDuration(slideDuration);
        anim.setFillAfter(true);
        landing.startAnimation(anim);
    }

    /**
     * Lays out five 32dp white tap targets in a row, each placed RIGHT_OF the previous target's
     * generated id; the first gets a 5dp left margin instead. Each target holds a 24dp empty star
     * centred inside it. Tapping target i calls setStarRating(i), and the inner image id is stored
     * under key i.
     */
    private void buildStarRating() {
        RelativeLayout starryNight = (RelativeLayout) findViewById(R.id.starRatingBar);
        starryNight.removeAllViews();

        int lastId = -1;

        for (int i=0; i < 5; i++) {

            final int starIndex = i;

            RelativeLayout starBg = new RelativeLayout(this);
            starBg.setBackgroundColor(Color.parseColor("#ffffff"));
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(AppUtils.dpToPx(32f), AppUtils.dpToPx(32f));
            if (lastId != -1) {
                layoutParams.addRule(RelativeLayout.RIGHT_OF, lastId);
            } else {
                layoutParams.setMargins(AppUtils.dpToPx(5f), 0, 0, 0);
            }
            starBg.setLayoutParams(layoutParams);


            // The id must be set here, because the next pass uses lastId in its RIGHT_OF rule.
            lastId = AppUtils.generateViewId();
            starBg.setId(lastId);
            starBg.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setStarRating(starIndex);
                }
            });
            starryNight.addView(starBg);

            ImageView starImg = new ImageView(this);

            layoutParams = new RelativeLayout.LayoutParams(AppUtils.dpToPx(24f), AppUtils.dpToPx(24f));
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            starImg.setLayoutParams(layoutParams);

            int starImgId = AppUtils.generateViewId();
            starImg.setId(starImgId);

            starImg.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.star_empty, null));

            starBg.addView(starImg);

            starViewIds.put(i, starImgId);

        }

    }

    /**
     * Sets closing before the hide slide starts, so pending callbacks stop touching views while
     * the panel animates out; finish() runs only when that animation ends.
     */
    private void close() {
        closing = true;

        AppUtils.hideKeyboard(this);
        this.slidePanel(PanelState.HIDE);
    }

    /**
     * The tag "alert:<id>" is how onDialogResult later tells which alert was answered. If the
     * fragment manager rejects the transaction, for instance after state has been saved, the
     * exception is swallowed and no alert appears.
     */
    private void showAlert(int id, String title, String message, boolean canClose, boolean canDelete) {

        DialogFragment d = AlertDialogFragment.newWithMessage(title, message, canClose, canDelete);

        try {
            d.show(getSupportFragmentManager().beginTransaction(), "alert:"+id);
        } catch (Exception fmException) {}
    }

    /**
     * Null or empty messages return before the view is touched. Alpha is set to 0 before the view
     * becomes visible, so the 250ms fade starts from transparent.
     */
    private void showMessage(String message) {
        if (message == null || message.length() == 0) return;

        final TextView capper = (TextView) findViewById(R.id.messageText);
        capper.setText(message);
        capper.setAlpha(0);
        capper.setVisibility(View.VISIBLE);

        capper.animate()
                .alpha(1)
                .setDuration(250)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        // fade the message out again after eight seconds
                        Handler handler = new Handler();
                        // The Handler is created inside an animation callback on the main thread,
                        // so the delayed runnable already runs there and runOnUiThread executes it
                        // at once.
                        handler.postDelayed(()-> {

                            runOnUiThread(()->{
                                hideMessage();
                            });

                        }, 8000);
                    }
                });
    }

    /**
     * Sorts the list newest first, then rebuilds the stack from scratch with one inflated
     * review_item per entry. Each box after the first is placed BELOW the previous one. Entries
     * with fewer than six fields still get a box and a click handler, but their stars and texts
     * stay as inflated.
     */
    private void renderReviews() {

        RelativeLayout reviewStack = (RelativeLayout) findViewById(R.id.reviewStack);
        sortReviews();
        reviewStack.removeAllViews();

        View lastView = null;
        for (int i=0; i < reviews.size(); i++) {
            final int reviewIndex = i;

            java.lang.String review = (java.lang.String) reviews.get(reviewIndex);
            java.lang.String mon[] = review.split("::");

            // Inflated without a parent, so only the boxes after the first receive layout params,
            // through the BELOW rule set just below.
            RelativeLayout reviewBox = (RelativeLayout) getLayoutInflater().inflate(R.layout.review_item, null, false);
            int reviewBoxId = AppUtils.generateViewId();
            reviewBox.setId(reviewBoxId);

            if (lastView != null) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.BELOW, lastView.getId());
                reviewBox.setLayoutParams(layoutParams);
            }

            reviewStack.addView(reviewBox);

            if (mon.length >= 6) {

                // The third field is the star count, read into 1 to 5 with 1 as the default; e.g.
                // "3" fills the first three star images and empties the other two.
                int starCount = AppUtils.parseIntInRange(mon[2], 1, 1, 5);

                int starIds[] = {R.id.reviewStar1, R.id.reviewStar2, R.id.reviewStar3, R.id.reviewStar4, R.id.reviewStar5};

                for (int j=0; j < 5; j++) {

                    ImageView star = (ImageView) reviewBox.findViewById(starIds[j]);
                    if (j < starCount) {
                        star.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.star_filled, null));
                    } else {
                        star.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.star_empty, null));
                    }

                }

                TextView posterName = (TextView) reviewBox.findViewById(R.id.reviewerName);
                posterName.setText(this.formatName(mon[1]));

                TextView reviewDate = (TextView) reviewBox.findViewById(R.id.reviewDate);
                // The sixth field holds epoch seconds; a value read as 0 gives an empty date
                // label.
                reviewDate.setText(this.formatDate(mon[5]));

                TextView reviewText = (TextView) reviewBox.findViewById(R.id.reviewText);
                // Comments are stored encoded and decoded only for display, which matches how
                // PostReviewTask URL-encodes them into its local record.
                java.lang.String commentsString = AppUtils.decode(mon[3]);
                reviewText.setText(commentsString);

            }

            // reviewIndex is the position after sorting, so it stays valid only until the next
            // renderReviews call sorts the list again.
            RelativeLayout reviewButton = (RelativeLayout) reviewBox.findViewById(R.id.reviewButton);
            reviewButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onReviewSelected(reviewIndex);
                }
            });

            lastView = reviewBox;
        }

    }

    /**
     * Scrolls the content to the top first so the thanks text is in view, then uses the same
     * fade-in and delayed hide as showMessage.
     */
    private void showThanks() {
        final TextView capper = (TextView) findViewById(R.id.thanksText);
        this.scrollToPosition(0);
        capper.setAlpha(0);
        capper.setVisibility(View.VISIBLE);

        capper.animate()
        .alpha(1)
        .setDuration(250)
        .setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                Handler handler = new Handler();
                handler.postDelayed(()-> {

                    runOnUiThread(()->{
                        hideThanks();
                    });

                }, 8000);
            }
        });
    }

    private void onReviewSelected(int reviewId) {

    }

    /**
     * Decodes the name field and keeps the first space-separated word; e.g. an encoded "first
     * last" gives "first". A decoded empty string splits into one empty part, which falls back to
     * the default label.
     */
    private java.lang.String formatName(java.lang.String sam) {
        java.lang.String samParts[] = AppUtils.decode(sam).split(" ");
        java.lang.String mySam = "cPro User";
        if (samParts.length > 0 && samParts[0].length() > 0) {
            mySam = samParts[0];
        }

        return mySam;
    }

    /**
     * Multiplies epoch seconds by 1000 for Date's milliseconds and formats only the date, in the
     * device's default locale and time zone; e.g. 86400 gives "Jan 2, 1970" when that zone is UTC.
     * Zero returns "", so a missing timestamp shows nothing.
     */
    private java.lang.String formatDate(java.lang.String timestamp) {

        long epoch_s = AppUtils.parseLongOrDefault(timestamp, 0, 0, Long.MAX_VALUE);
        if (epoch_s == 0) return "";
        java.util.Date date = new java.util.Date(epoch_s*1000);
        java.text.SimpleDateFormat dateFormat;
        dateFormat = new java.text.SimpleDateFormat("MMM d, yyyy");

        java.text.SimpleDateFormat timeFormat = new java.text.SimpleDateFormat("HH:mm");

        return ""+dateFormat.format(date);
    }

    /**
     * Posting to the view defers the smooth scroll until after the pending layout pass, so margin
     * changes made just before are applied first.
     */
    private void scrollToPosition(final int yPos) {
        final ScrollView sv = (ScrollView) findViewById(R.id.contentScroll);
        sv.post(()->scrollTo(sv, yPos));
    }

    private static void scrollTo(ScrollView sv, final int yPos) {
        sv.smoothScrollTo(0, yPos);
    }

    /**
     * Larger sixth-field timestamps sort first. For example, compare(first at 1000, second at
     * 2000) returns signum(1000) = 1, which places the 2000 entry before the 1000 entry. Entries
     * missing the field count as 0 and sink to the end.
     */
    private void sortReviews() {
        if (reviews.size() == 0) return;

        // newest first, by the timestamp in the sixth field
        Collections.sort(reviews, new Comparator(){

            @Override
            public int compare(Object first, Object second) {
                java.lang.String star1str = (java.lang.String) first;
                java.lang.String star2str = (java.lang.String) second;
                java.lang.String mon[] = star1str.split("::");
                int star1 = mon.length >= 6 ? AppUtils.parseIntInRange(mon[5], 0, 0, Integer.MAX_VALUE) : 0;
                mon = star2str.split("::");
                int star2 = mon.length >= 6 ? AppUtils.parseIntInRange(mon[5], 0, 0, Integer.MAX_VALUE) : 0;
                return Integer.signum(star2 - star1);
            }

        });
    }

    /**
     * Runs once, from FetchReviewsTask on the UI thread. It always reveals the content first, even
     * for an empty response, and then keeps every newline-separated record with at least six
     * fields. A record whose first field equals the signed-in user's name loads its stars and
     * comments into the editor. Records are appended without clearing the list first.
     */
    private void parseReviews(java.lang.String reviewsStr) {
        hideContent();

        if (!"".equals(reviewsStr)) {
            java.lang.String[] reviewsList = reviewsStr.split("\n");

            if (reviewsList.length > 0) {
                for (int i=0; i < reviewsList.length; i++) {

                    java.lang.String r[] = reviewsList[i].split("::");
                    if (r.length >= 6) {
                        reviews.add(reviewsList[i]);

                        if (r[0].length() > 0 && AppUtils.currentUser != null && r[0].equals(AppUtils.currentUser.name)) {
                            // editing an old rating
                            int starCount = AppUtils.parseIntInRange(r[2], 1, 1, 5);
                            java.lang.String commentsString = AppUtils.decode(r[3]);
                            this.applyEditedReview(starCount, commentsString);
                        }
                    }
                }
            }
        }

        if (reviews.size() > 0) {
            renderReviews();
        }

    }

    /**
     * starCount is 1-based while setStarRating takes a zero-based index, hence the minus one; e.g.
     * 4 stars selects index 3.
     */
    private void applyEditedReview(int starCount, java.lang.String comments) {
        EditText input = (EditText) findViewById(R.id.commentInput);
        input.setText(comments);
        this.setStarRating(starCount-1);
    }

    /**
     * Loads the poster's photo off the UI thread. loadPhoto hands the drawable to the UI thread
     * itself, so the returned string carries nothing and onPhotoLoaded only checks closing.
     */
    private class FetchPhotoTask extends BackgroundTask {
        @Override
        public Object doInBackground(Object ... params) {
            return this.fetchPhoto((Void[]) params);
        }

        @Override
        public void onPostExecute(Object bundle) { onPhotoLoaded((java.lang.String) bundle); }

        @Override
        public void onPreExecute() {

        }

        public java.lang.String fetchPhoto(Void ... params) {
            if (!closing) loadPhoto();

            return "";
        }

        public void onPhotoLoaded(java.lang.String response) {

            if (closing) return;
        }

    }
    /**
     * Runs on FetchPhotoTask's background thread. It asks BitmapLoader for the photo at a
     * requested 360 by 360, skips null results and those under 2 pixels wide, wraps the bitmap as
     * a circular drawable and posts showPhoto to the UI thread.
     */
    public void loadPhoto() {
        if ("".equals(photoUrl)) return;

        Bitmap bitmap = BitmapLoader.loadBitmap(photoUrl, this, 360, 360);
        if (bitmap==null || bitmap.getWidth()<2) return;

        final RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(this.getResources(), bitmap);
        rounded.setCircular(true);

        runOnUiThread(() -> {
            showPhoto(rounded);
        });
    }
    /**
     * Replaces the placeholder with the loaded photo, unless closing was set while the photo was
     * loading.
     */
    private void showPhoto(RoundedBitmapDrawable drawable) {
        if (closing) return;

        ((ImageView) findViewById(R.id.posterPhoto)).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.posterPhoto)).setImageDrawable(drawable);
        ((ImageView) findViewById(R.id.posterPhotoPlaceholder)).setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reviews);

        KeyboardResizer.attach(this);

        // The spacers take the top and bottom inset heights stored in AppUtils, so the content
        // clears the system bars; a colour of 0 makes them transparent.
        findViewById(R.id.topSpacer).getLayoutParams().height = AppUtils.topInsetPx;
        findViewById(R.id.bottomSpacer).getLayoutParams().height = AppUtils.bottomInsetPx;
        findViewById(R.id.topSpacer).setBackgroundColor(0);
        findViewById(R.id.bottomSpacer).setBackgroundColor(0);

        // The panel is dismissed by dragging from its top edge. edgeSize is a fraction of screen
        // height covering the top inset plus 48px; e.g. a 72px inset on a 2400px screen gives 120
        // / 2400 = 0.05.
        slideControl = Slidr.attach(this, new SlidrConfig.Builder()
                .position(SlidrPosition.TOP).edge(true)
                .edgeSize((AppUtils.topInsetPx+48f) / AppUtils.screenHeight).scrimColor(Color.parseColor("#bb000000"))
                .sensitivity(0.4f)
                .listener(new SlidrListener() {

                    // Hides the keyboard when a slide closes the panel.
                    public boolean onSlideClosed() {
                        AppUtils.hideKeyboard(Reviews_cPro.this);
                        return false;
                    }

                    public void onSlideChange(float progress) { }
                    public void onSlideStateChanged(int panelState) { }
                    public void onSlideOpened() { }

                })
                .build()
        );

        // Only non-null string extras replace the "" defaults; center_id falls back to -1 when it
        // is absent.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getString("posters_photo_url") != null) photoUrl = extras.getString("posters_photo_url");
            if (extras.getString("posters_first_name") != null) firstName = extras.getString("posters_first_name");
            if (extras.getString("poster_id") != null) posterId = extras.getString("poster_id");
            if (extras.getString("posting_id") != null) postingId = extras.getString("posting_id");
            centerId = extras.getInt("center_id", -1);
        }

        // close() only starts the slide-out, so the setup below still runs and the fetch tasks
        // still start; the closing flag makes their callbacks return without touching views.
        if (centerId < 0 || "".equals(postingId)) {
            close();
        }

        // Must run before the fetch tasks start, because hideLoadingOverlay, reached from the
        // reviews callback, cancels the animation created here.
        startShimmer();

        ((Button) findViewById(R.id.closeButton)).setOnClickListener(this);
        ((Button) findViewById(R.id.submitButton)).setOnClickListener(this);

        commentInput = (EditText) findViewById(R.id.commentInput);
        commentInput.setText("");
        charCountText = (TextView) findViewById(R.id.charCount);
        TextView fn_tv = (TextView) findViewById(R.id.posterFirstName);
        fn_tv.setText(firstName);

        // Updates the "n / 200" counter on every text change.
        textWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) { }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int l = s.length();
                charCountText.setText(l+" / "+maxChars);
                charCountText.setTextColor(Color.parseColor(l==maxChars?"#ff0000":"#888888"));
            }
        };
        commentInput.addTextChangedListener(textWatcher);

        // While the comment box has focus, a 300dp bottom margin on the review stack gives the
        // scroll view room to bring the box above the keyboard, and the view then scrolls to the
        // box's top. Losing focus removes the margin again.
        commentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {

                RelativeLayout.LayoutParams inputStackLayout;

                if (hasFocus) {
                    // leave room for the keyboard and scroll the comment box into view
                    inputStackLayout = (RelativeLayout.LayoutParams) ((RelativeLayout) findViewById(R.id.reviewStack)).getLayoutParams();
                    inputStackLayout.setMargins(0, 0, 0, AppUtils.dpToPx(300));
                    ((RelativeLayout) findViewById(R.id.reviewStack)).setLayoutParams(inputStackLayout);

                    Rect rect = new Rect();
                    ((RelativeLayout) findViewById(R.id.commentBox)).getHitRect(rect);
                    scrollToPosition(rect.top);

                } else {
                    inputStackLayout = (RelativeLayout.LayoutParams) ((RelativeLayout) findViewById(R.id.reviewStack)).getLayoutParams();
                    inputStackLayout.setMargins(0, 0, 0, 0);
                    ((RelativeLayout) findViewById(R.id.reviewStack)).setLayoutParams(inputStackLayout);
                }
            }
        });

        buildStarRating();

        slidePanel(PanelState.SHOW);


        AppUtils.hideKeyboard(this);

        // The three tasks run independently and may finish in any order. Each callback checks
        // closing and updates only its own views, except the reviews callback, which also removes
        // the loading overlay.
        new FetchReviewsTask().execute(new Void[0]);
        new FetchPhotoTask().execute(new Void[0]);
        new FetchLevelTask().execute(new Void[0]);

    }

    private TextWatcher textWatcher;

    /**
     * Back consumes the key-up and runs the same animated close as the close button, instead of
     * finishing at once.
     */
    public boolean onKeyUp(int keyCode, KeyEvent e) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                close();

                return true;
        }

        return super.onKeyUp(keyCode, e);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.closeButton) {
            close();
        } else if (v.getId() == R.id.submitButton) {
            submitReview();
        }
    }

    /**
     * Checks run in this order: signed in (codes 1710 and 1711), membership count equal to 1 (code
     * 1703), then a chosen star. Each failing check returns without posting. onActivityResult
     * calls this again when the sign-in or membership flow returns one of those codes.
     */
    private void submitReview() {

        AppUtils.hideKeyboard(this); // hide keyboard

        if (!AppUtils.requireSignIn(this, 1710, 1711, "Sign in to your cPro account to review posters.")) {
            return;

        } else if (AppUtils.currentUser.count != 1) {
            AppUtils.showMembershipPrompt(this, "Poster Reviewing", 1703);
            return;
        }

        if (selectedStar < 0) {

            showMessage("Please rate your communations with this poster from 1 star (terrible) to 5 stars (outstanding).");

            return;
        }

        // false hides the submit button and shows the progress bar until onReviewPosted or
        // onStatsPosted passes true.
        setSubmitting(false);

        java.lang.String comments = ((EditText) findViewById(R.id.commentInput)).getText().toString();
        new PostReviewTask().execute(new java.lang.String[]{comments});

    }

    /**
     * true shows the button and hides the spinner, and false does the reverse, so exactly one of
     * the two is visible.
     */
    private void setSubmitting(boolean go) {
        ((Button) findViewById(R.id.submitButton)).setVisibility(go?View.VISIBLE:View.INVISIBLE);
        ((ProgressBar) findViewById(R.id.submitProgress)).setVisibility(go?View.INVISIBLE:View.VISIBLE);
    }

    /**
     * Fills every star whose index is at most rating and empties the rest; e.g. rating 2 fills
     * indices 0, 1 and 2, which is three stars. The loop reaches 5, but only keys 0 to 4 exist, so
     * containsKey skips that extra pass. Rating -1 empties all stars.
     */
    private void setStarRating(int rating) {
        selectedStar = rating;

        RelativeLayout starryNight = (RelativeLayout) findViewById(R.id.starRatingBar);

        for (int i=0; i <= 5; i++) {
            if (!starViewIds.containsKey(i)) continue;
            ImageView star = (ImageView) starryNight.findViewById((Integer) starViewIds.get(i));
            if (i <= rating) {
                star.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.star_filled, null));
            } else {
                star.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.star_empty, null));
            }
        }
    }

    /**
     * Posts the review in the background and keeps a copy in rawReview, in the same "::" record
     * shape the list uses, so the UI can show it without fetching again.
     */
    private class PostReviewTask extends BackgroundTask {
        java.lang.String rawReview = "";


        @Override
        public Object doInBackground(Object ... params) {
            return this.postReview((java.lang.String[]) params);
        }

        @Override
        public void onPostExecute(Object bundle) { onReviewPosted((java.lang.String) bundle); }

        @Override
        public void onPreExecute() {

        }


        public java.lang.String postReview(java.lang.String ... params) {

            // The first name and comments are URL-encoded before they go into both the request and
            // the local record; renderReviews decodes them again for display.
            java.lang.String firstName = AppUtils.urlEncode(AppUtils.currentUser.getFirstWord());

            java.lang.String comments = AppUtils.urlEncode(params[0]);

            // Seconds since the epoch, the same unit as the sixth-field timestamps that
            // sortReviews and formatDate read.
            int now = (int) (System.currentTimeMillis() / 1000);

            // user::first name::stars::comments::address::timestamp
            rawReview = AppUtils.currentUser.name+"::"+firstName+"::"+(selectedStar+1)+"::"+comments+"::"+"1.1.1.1::"+now;

            // Stars are sent as selectedStar + 1, so index 4 sends "s:5"; the whole body goes into
            // the a parameter with an "x:" prefix.
            java.lang.String rq = "s:"+(selectedStar+1)+"=_#t:"+comments;

            HashMap<java.lang.String, java.lang.String> params2 = new HashMap<java.lang.String, java.lang.String>();

            params2.put("u", ""+AppUtils.currentUser.name);
            params2.put("k", ""+AppUtils.currentUser.extra);
            params2.put("n", ""+firstName);
            params2.put("o", ""+posterId);
            params2.put("a", "x:"+rq);

            java.lang.String loadResult = HttpRequests.request("POST", "https://"+AppUtils.serverHost+"/a/r.x", params2);

            return loadResult;
        }

        /**
         * A response starting with "error:" restores the submit button and shows the server text
         * after that prefix. Any other response adds rawReview locally and starts the stats
         * upload, which keeps the spinner showing until it finishes.
         */
        public void onReviewPosted(java.lang.String response) {
            if (closing) return;

            if (response.startsWith("error:")) {

                setSubmitting(true);
                java.lang.String message = response.replace("error:", "").trim();
                showMessage(message);

                return;
            }

            addReview(rawReview);

            new PostStatsTask().execute(new java.lang.String[]{""});
        }

    }

    /**
     * Recomputes the posting's average from the local list, which at this point already holds the
     * new or replaced review, and uploads it with the rater count.
     */
    private class PostStatsTask extends BackgroundTask {
        @Override
        public Object doInBackground(Object ... params) {
            return this.postStats((java.lang.String[]) params);
        }

        @Override
        public void onPostExecute(Object bundle) { onStatsPosted((java.lang.String) bundle); }

        @Override
        public void onPreExecute() {

        }

        public java.lang.String postStats(java.lang.String ... params) {

            int avgRating = 0;
            int numRaters = reviews.size();

            // Example: stars 5, 4 and 4 sum to 13 over 3 raters, which is formatted as "4.33".
            for(int i=0; i < numRaters; i++) {
                java.lang.String review = (java.lang.String) reviews.get(i);
                java.lang.String mon[] = review.split("::");
                if (mon.length >= 5) {
                    avgRating += AppUtils.parseIntInRange(mon[2], 1, 1, 5);
                }
            }

            // An empty list sends nothing and returns "", and onStatsPosted still handles that as
            // finished.
            if (numRaters < 1)
                return "";

            java.lang.String ratingStr = String.format("%.2f", (avgRating*1f/numRaters));

            HashMap<java.lang.String, java.lang.String> params2 = new HashMap<java.lang.String, java.lang.String>();

            params2.put("u", ""+ AppUtils.currentUser.name);
            params2.put("k", ""+ AppUtils.currentUser.extra);
            params2.put("p", postingId);
            params2.put("s", ratingStr);
            params2.put("r", ""+numRaters);

            java.lang.String loadResult = HttpRequests.request("POST", "https://"+AppUtils.serverHost+"/l/ul.x", params2);

            return loadResult;
        }

        /**
         * Ignores the response body. It restores the button, shows the thanks text, sends the two
         * local broadcasts and opens alert 2, whose confirmation closes the panel through
         * onDialogResult.
         */
        public void onStatsPosted(java.lang.String response) {
            if (closing) return;

            setSubmitting(true);
            showThanks();

            LocalBroadcastManager.getInstance(Reviews_cPro.this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "20"));
            LocalBroadcastManager.getInstance(Reviews_cPro.this).sendBroadcast(new Intent("recordCoinAction").putExtra("actionCode", "rev"));

            showAlert(2, "", "Thank you for your feedback!", true, false);
        }

    }

    /**
     * Fades out over 250ms, then resets alpha and text so the next showMessage starts clean. It is
     * skipped when closing, so a pending delayed hide does nothing after close.
     */
    private void hideMessage() {
        if (closing) return;

        final TextView capper = (TextView) findViewById(R.id.messageText);
        capper.animate()
                .alpha(0)
                .setDuration(250)
                .setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                capper.setVisibility(View.GONE);
                capper.setAlpha(1);
                capper.setText("");
            }
        });
    }

    /**
     * Removes the loading overlay and fades the scroll view in, replacing the shimmer with the
     * content.
     */
    private void hideContent() {

        hideLoadingOverlay();
        fadeInContent();
    }

    /**
     * The 500ms fade ends with the scroll view visible at full alpha, because the end callback
     * sets alpha to 1 after the animation finishes.
     */
    private void fadeInContent() {
        Animation contentFade = new AlphaAnimation(0f, 1f);
        contentFade.setDuration(500);
        contentFade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                ((ScrollView) findViewById(R.id.contentScroll)).setAlpha(0);
                ((ScrollView) findViewById(R.id.contentScroll)).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ((ScrollView) findViewById(R.id.contentScroll)).setAlpha(1);
            }
        });
        ((ScrollView) findViewById(R.id.contentScroll)).startAnimation(contentFade);
    }

    /**
     * The same fade-out as hideMessage, applied to the thanks text, except that the text is left
     * in place.
     */
    private void hideThanks() {
        if (closing) return;

        final TextView capper = (TextView) findViewById(R.id.thanksText);
        capper.animate().alpha(0).setDuration(250).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                capper.setVisibility(View.GONE);
                capper.setAlpha(1);
            }
        });
    }


    /**
     * When several entries belong to the user, only the last match is removed. The new record is
     * appended, and renderReviews sorts again, so with its current timestamp it normally lands at
     * the top.
     */
    private void addReview(java.lang.String review) {

        // replace the current user's earlier review, if any
        int priorIndex = -1;
        for (int i=0; i < reviews.size(); i++) {
            java.lang.String star1str = (java.lang.String) reviews.get(i);
            java.lang.String mon[] = star1str.split("::");
            if (mon.length >= 1 && mon[0].equals(AppUtils.currentUser.name)) {
                priorIndex = i;
            }
        }

        if (priorIndex != -1)
            reviews.remove(priorIndex);

        reviews.add(review);

        renderReviews();
    }

    /**
     * Fetches all of the poster's reviews with action "r:1". An empty posterId skips the request
     * and yields "", which parseReviews handles as no reviews.
     */
    private class FetchReviewsTask extends BackgroundTask {
        @Override
        public Object doInBackground(Object ... params) {
            return this.fetchReviews((Void[]) params);
        }

        @Override
        public void onPostExecute(Object bundle) { onReviewsLoaded((java.lang.String) bundle); }

        @Override
        public void onPreExecute() {

        }

        public java.lang.String fetchReviews(Void ... params) {

            java.lang.String loadResult;

            if ("".equals(posterId)) {
                loadResult = "";
            } else {
                HashMap<java.lang.String, java.lang.String> params2 = new HashMap<java.lang.String, java.lang.String>();

                params2.put("o", ""+ posterId);
                params2.put("a", "r:1");

                loadResult = HttpRequests.request("POST", "https://"+AppUtils.serverHost+"/a/r.x", params2);

            }

            return loadResult;
        }

        public void onReviewsLoaded(java.lang.String reviewsStr) {
            if (closing) return;

            parseReviews(reviewsStr);
        }

    }

    /**
     * Reads the poster's level with a GET request that carries posterId in the query.
     */
    private class FetchLevelTask extends BackgroundTask {
        @Override
        public Object doInBackground(Object ... params) {
            return this.fetchLevel((Void[]) params);
        }

        @Override
        public void onPostExecute(Object bundle) { onLevelLoaded((java.lang.String) bundle); }

        public java.lang.String fetchLevel(Void ... params) {

            java.lang.String loadResult;

            if ("".equals(posterId))
                loadResult = "";
            else
                loadResult = HttpUtil.fetchBody("https://"+AppUtils.serverHost+"/s/r.x?u="+posterId);


            return loadResult;
        }

        public void onLevelLoaded(java.lang.String response) {
            if (closing) return;

            HashMap r1 = AppUtils.parseResponse(response);

            // The score is read from key "s" within 0 to 1000, defaulting to 0, and any value
            // above 5 falls back to 0, so it always maps to one of six levels; e.g. "3" shows
            // level 4 and "9" shows level 1.
            int score = r1.containsKey("s") ? AppUtils.parseIntInRange((java.lang.String) r1.get("s"), 0, 0, 1000) : 0;

            if (score > 5) score = 0;

            switch (score) {
                case 0:
                    ((ImageView) findViewById(R.id.levelIcon)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.level_novice, null));
                    ((TextView) findViewById(R.id.levelText)).setText("level 1\nnovice");
                    break;
                case 1:
                    ((ImageView) findViewById(R.id.levelIcon)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.level_master, null));
                    ((TextView) findViewById(R.id.levelText)).setText("level 2\nmaster");
                    break;
                case 2:
                    ((ImageView) findViewById(R.id.levelIcon)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.level_expert, null));
                    ((TextView) findViewById(R.id.levelText)).setText("level 3\nexpert");
                    break;
                case 3:
                    ((ImageView) findViewById(R.id.levelIcon)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.level_wizard, null));
                    ((TextView) findViewById(R.id.levelText)).setText("level 4\nwizard");
                    break;
                case 4:
                    ((ImageView) findViewById(R.id.levelIcon)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.level_knight, null));
                    ((TextView) findViewById(R.id.levelText)).setText("level 5\nknight");
                    break;
                case 5:
                    ((ImageView) findViewById(R.id.levelIcon)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.level_royalty, null));
                    ((TextView) findViewById(R.id.levelText)).setText("level 6\nroyalty");
                    break;
                default:
                    ((ImageView) findViewById(R.id.levelIcon)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.level_novice, null));
                    ((TextView) findViewById(R.id.levelText)).setText("level 1\nnovice");
            }

            ((ImageView) findViewById(R.id.levelIcon)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.levelText)).setVisibility(View.VISIBLE);

        }

    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // Reports this activity to AppUtils as resumed each time its fragments resume.
        AppUtils.onActivityResumed(this);
    }
    /**
     * Acts only on confirmed alerts. The number after "alert:" picks the action, and only alert 2,
     * the thanks alert, closes the panel. An id that cannot be parsed stays -1 and does nothing.
     */
    @Override public void onDialogResult(java.lang.String tag, boolean cancelled, CharSequence input) {
        if (!cancelled && tag.startsWith("alert:")) {
            int alertId = -1;
            try {alertId = Integer.parseInt(tag.split(":")[1]);} catch (Exception e) {}
            if (alertId < 0) {

            } else if (alertId==2) {
                close();
            }
        }
    }

    /**
     * Handles only results with request code 9022, RESULT_OK and extras. Return codes that match
     * those passed to requireSignIn or showMembershipPrompt call submitReview again, so the
     * interrupted submit continues. 1704 and 1706 only show a welcome alert.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 9022 && resultCode == Activity.RESULT_OK && data != null) {

            Bundle extras = data.getExtras();
            if (extras != null) {

                java.lang.String returnCode = extras.getString("return_code");

                if (returnCode.equals("1710") || returnCode.equals("1711")) {

                    submitReview();

                } else if (returnCode.equals("1703")) {

                    submitReview();

                } else if (returnCode.equals("1704") || returnCode.equals("1706")) {

                    showAlert(1, "", "Welcome back to cPro, "+ AppUtils.currentUser.getFirstWord()+".", true, false);

                }

            }
        }
    }


    /**
     * Requires startShimmer to have run. It stops the shimmer, fades the overlay out over 500ms
     * and sets it GONE at the end so it stops covering the content.
     */
    public void hideLoadingOverlay() {
        shimmerAnimation.cancel();

        Animation fade = new AlphaAnimation(1,0);
        fade.setDuration(500);
        fade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                ((RelativeLayout) findViewById(R.id.loadingOverlay)).setVisibility(View.GONE);
            }
        });
        ((RelativeLayout) findViewById(R.id.loadingOverlay)).startAnimation(fade);
    }

    /**
     * Darkens the shimmer background and moves the bar from an offset of 20dp, rounded to pixels,
     * to screen width plus that offset every 2000ms; e.g. density 3 on a 1080px-wide screen moves
     * it from 60 to 1140.
     */
    public void startShimmer() {

        ((RelativeLayout) findViewById(R.id.shimmerBackground)).setVisibility(View.VISIBLE);
        ((RelativeLayout) findViewById(R.id.shimmerBackground)).setBackgroundColor(Color.argb(85,0,0,0));

        // sweep the shimmer bar across the screen width, endlessly
        int offset = (int)(20* AppUtils.density + 0.5);
        int sX = getResources().getDisplayMetrics().widthPixels + offset;
        shimmerAnimation = new TranslateAnimation(offset, sX, 0,0);
        shimmerAnimation.setDuration(2000);
        shimmerAnimation.setFillAfter(true);
        shimmerAnimation.setRepeatCount(Animation.INFINITE);
        shimmerAnimation.setRepeatMode(Animation.INFINITE);
        ((RelativeLayout) findViewById(R.id.shimmerBar)).startAnimation(shimmerAnimation);
    }

}
