/*
 * Runs a slide-in dialog where users read questions about one listing, ask a new question, and,
 * when they are the listing's poster, answer existing ones. onCreate reads the listing and poster
 * from intent extras, slides the dialog in under a loading overlay, and starts two background
 * tasks: one POSTs for the question records and one loads the poster's photo. Records are
 * "::"-separated strings kept in items; renderItems sorts them newest first, builds one row per
 * record and records each row's view id in layoutIds so the reply and answer handlers can find
 * rows by position. Asking or answering POSTs to the same endpoint and, on success, adds or
 * replaces the local record and re-renders. Once close() sets closing, late task and timer
 * callbacks skip their UI work while the hide animation runs and then finishes the activity.
 */
package talmelia.pro.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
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

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import app.util.ActivityListener;
import app.util.AlertDialogFragment;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.BitmapLoader;
import app.util.KeyboardResizer;
import app.http.HttpRequests;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrPosition;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrListener;

public class Questions_cPro extends FragmentActivity implements View.OnClickListener, ActivityListener {

    /**
     * Duration in milliseconds of both the slide-in and the slide-out in slide().
     */
    private static int animationDuration = 250;
    /**
     * Handle returned by Slidr.attach in onCreate for the swipe-from-top gesture.
     */
    SlidrInterface popup;
    String posterPhotoUrl = "";
    String posterFirstName = "";
    /**
     * Poster's id from the extras; rows offer a reply button only when it equals the signed-in
     * user's name, and when it is empty fetchItems skips the request entirely.
     */
    String posterId = "";
    /**
     * Denominator shown by the question and answer counters; a counter turns red only when the
     * text length equals this value exactly.
     */
    int maxLength = 200;
    /**
     * Raw question records split on "::": field 1 is the asker's encoded label, 2 the encoded
     * question, 4 the posting time in seconds, 5 the question id, 7 the encoded answer and 8 the
     * answer time. After renderItems sorts it, index i matches row i.
     */
    ArrayList items = new ArrayList();
    /**
     * Read from the extras with a default of -1; a negative value makes onCreate close the dialog
     * at once.
     */
    int centerId = -1;
    EditText questionInput;
    TextView counterView;
    private TextWatcher counterWatcher;
    String postingId = "";
    String listingTitle = "";
    String listingUrl = "";
    /**
     * Maps a list position to the generated view id of its row from the latest render; cleared and
     * rebuilt on every renderItems call.
     */
    HashMap layoutIds = new HashMap();
    /**
     * Created in showOverlay; hideOverlay cancels it, so showOverlay has to run before
     * hideOverlay.
     */
    TranslateAnimation shimmerAnimation = null;

    /**
     * Set by close() before the hide animation starts; task results, photo updates and timed hides
     * check it and do nothing once it is true.
     */
    boolean closing = false;

    private void onItemEdit(int i) {
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.closeButton) {
            close();
        } else if (view.getId() == R.id.postButton) {
            submitQuestion();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is handled on key up and consumed, so the dialog slides out through close() instead
        // of the activity finishing immediately.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            close();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onDialogResult(String dialogId, boolean canceled, CharSequence selectedValue) {
        // showAlert tags every dialog "alert:<tag>", so only non-canceled results carrying that
        // prefix are handled here.
        if (canceled || !dialogId.startsWith("alert:")) return;

        int clickedTag = -1;
        try {
            // "alert:2" parses to 2; a missing or non-numeric part leaves clickedTag at -1 and the
            // method returns.
            clickedTag = Integer.parseInt(dialogId.split(":")[1]);
        } catch (Exception e) {
        }
        if (clickedTag < 0) return;

        // Takes user back to origin
        if (clickedTag == 2) {
            // Tag 2 is the confirmation shown after a question posts, so confirming it dismisses
            // the whole dialog.
            close();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 9022) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            if (intent == null) return;

            Bundle extras = intent.getExtras();
            if (extras == null) return;

            String returnCode = extras.getString("return_code");
            // 1712 and 1713 are the codes submitQuestion passes to requireSignIn, and 1703 is the
            // one it passes to showMembershipPrompt, so a successful return from either flow
            // retries the submission.
            if (returnCode.equals("1712") || returnCode.equals("1713") || returnCode.equals("1703")) {
                submitQuestion();
            } else if (returnCode.equals("1704") || returnCode.equals("1706")) {
                showAlert(1, "", "Welcome back to cPro, " + AppUtils.currentUser.label + ".", true, false);
            }
        }
    }

    /**
     * Sets closing before anything else so callbacks that arrive during the 250 ms slide-out see
     * it; the activity itself finishes when the HIDE animation ends.
     */
    private void close() {
        closing = true;
        AppUtils.hideKeyboard(this);
        slide(SlideMode.HIDE);
    }

    /**
     * SHOW starts the dialog half a screen above its place and drops it in; HIDE moves it up a
     * full screen height and then calls finish(). With a screenHeight of 2000 px, SHOW runs from
     * -1000 to 0 and HIDE from 0 to -2000. Fill-after keeps the dialog at its end position.
     */
    private void slide(SlideMode slideMode) {
        RelativeLayout dialogView = findViewById(R.id.dialog);

        Animation xlateAnim = null;
        if (slideMode == SlideMode.SHOW) {
            float startYDelta = -AppUtils.screenHeight / 2;
            xlateAnim = new TranslateAnimation(0, 0, startYDelta, 0);
        } else {
            xlateAnim = new TranslateAnimation(0, 0, 0, -AppUtils.screenHeight);
            xlateAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    finish();
                }
            });
        }
        xlateAnim.setDuration(animationDuration);
        xlateAnim.setFillAfter(true);
        dialogView.startAnimation(xlateAnim);
    }

    /**
     * The tag is carried in the fragment tag string so onDialogResult can recover it; any
     * exception while showing is ignored and the alert is simply not shown.
     */
    private void showAlert(int tag, String dialogTitle, String dialogMessage, boolean isCancelable, boolean hasChoice) {
        DialogFragment fragment = AlertDialogFragment.newWithMessage(dialogTitle, dialogMessage, isCancelable, hasChoice);
        try {
            fragment.show(getSupportFragmentManager().beginTransaction(), String.format("alert:%s", tag));
        } catch (Exception e) {
        }
    }

    private static void smoothScrollTo(ScrollView sv, int pixels) {
        sv.smoothScrollTo(0, pixels);
    }

    /**
     * Passes three gates in order: a signed-in session, a membership count equal to 1, and a
     * question of at least 10 characters. A failing gate returns; the sign-in and membership flows
     * come back through onActivityResult, which calls this method again.
     */
    private void submitQuestion() {
        AppUtils.hideKeyboard(this);

        // Check for existing session.
        if (!AppUtils.requireSignIn(this, 1712, 1713, "Sign in to your cPro account to ask questions.")) return;

        // Check for paid membership.
        if (AppUtils.currentUser.count != 1) {
            AppUtils.showMembershipPrompt(this, "Asking Questions", 1703);
            return;
        }

        String questionTxt = ((EditText)findViewById(R.id.questionInput)).getText().toString();

        // "How old?" has 8 characters and is rejected with a message; a 10-character question goes
        // through.
        if (questionTxt.length() < 10) {
            showMessage("Please type a longer question.");
            return;
        }

        // Passing false hides the post button and shows the loader; onQuestionResult passes true
        // to restore them.
        setSubmitting(false);
        AskTask askTask = new AskTask();
        askTask.execute(new String[] { questionTxt });
    }

    /**
     * Sends a new question off the UI thread; sendQuestion fills questionRecord in the background,
     * and onQuestionResult reads it on the UI thread after the request returns.
     */
    private class AskTask extends BackgroundTask {
        String questionRecord = "";

        @Override
        public Object doInBackground(Object[] args) {
            // BackgroundTask hands the arguments over as Object[], so they are copied into a
            // String[] for sendQuestion.
            String[] args2 = new String[args.length];
            for (int i = 0, l = args.length; i < l; i++) {
                args2[i] = (String)args[i];
            }
            return sendQuestion(args2);
        }

        @Override
        public void onPostExecute(Object result) {
            onQuestionResult((String)result);
        }

        @Override
        public void onPreExecute() {
            AppUtils.hideKeyboard(Questions_cPro.this);
        }

        /**
         * Builds a local record in the same "::" layout as fetched records, so the new question
         * can be shown without reloading the list, then POSTs the question.
         */
        public String sendQuestion(String... args) {
            String questionTxt = args[0];
            String username = AppUtils.urlEncode(AppUtils.currentUser.label);
            questionTxt = AppUtils.urlEncode(questionTxt);
            // Posting time in whole seconds, matching the timestamps that sortItems compares and
            // formatDate multiplies by 1000.
            int nowDate = (int)(System.currentTimeMillis() / 1000);

            // Use askers id and name for display.
            questionRecord = "" + AppUtils.currentUser.name + "::" + username + "::" + questionTxt + "::" + "1.1.1.1" + "::" + nowDate + "::" + "0" + "::" + posterId + "::::::";
            // Local variable that shadows the field with the title shortened to at most 40
            // characters.
            String listingTitle = shortTitle();

            HashMap params = new HashMap();
            params.put("u", "" + AppUtils.currentUser.name);
            params.put("k", "" + AppUtils.currentUser.extra);
            params.put("n", "" + username);
            params.put("o", "" + posterId);
            params.put("p", "" + postingId);
            params.put("t", listingTitle);
            params.put("r", listingUrl);
            // The "a" parameter selects the action on the shared endpoint: "q:" plus the text
            // posts a question, "a:" an answer, and "r:1" reads the list.
            params.put("a", String.format("q:%s", questionTxt));

            String url = "https://www.listings.example/l/q.x";
            // The reply is returned as is; onQuestionResult treats a reply starting with "error:"
            // as a failure and anything else as success.
            String s = HttpRequests.request("POST", url, params);

            return s;
        }

        /**
         * Ignored while closing. On error the post button comes back and the server text after
         * "error:" is shown; on success the local record is added, the posted notice shows, an
         * event broadcast goes out and the tag-2 alert follows.
         */
        public void onQuestionResult(String s) {
            if (!closing) {
                if (s.startsWith("error:")) {
                    setSubmitting(true);
                    String msg = s.replace("error:", "").trim();
                    showMessage(msg);
                } else {
                    addItem(questionRecord);
                    setSubmitting(true);
                    showPostedNotice();

                    // Record event.
                    LocalBroadcastManager.getInstance(Questions_cPro.this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "5"));

                    // Tag 2 makes confirming this alert close the dialog through onDialogResult.
                    showAlert(2, "", "Your question has been forwarded to the poster.", true, false);
                }
            }
        }
    }

    /**
     * True means idle, with the post button visible and the loader hidden; false means a request
     * is in flight.
     */
    private void setSubmitting(boolean isSubmitting) {
        View postBtn = (View)findViewById(R.id.postButton);
        View loader = (View) findViewById(R.id.loader);
        postBtn.setVisibility(isSubmitting ? View.VISIBLE : View.INVISIBLE);
        loader.setVisibility(isSubmitting ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Titles longer than 37 characters are cut to 37 and given "...": a 50-character title becomes
     * 40 characters, and one of 37 or fewer is returned unchanged.
     */
    private String shortTitle() {
        String s = listingTitle;
        if (s.length() > 37) {
            s = s.substring(0, 37) + "...";
        }
        return s;
    }

    /**
     * Records with fewer than six fields keep time 0 and sort after the rest. Both times are
     * non-negative ints, so month2 - month1 cannot overflow: comparing 1700 with 1600 gives
     * signum(-100) = -1, which puts 1700 first. Collections.sort is stable, so equal times keep
     * their order.
     */
    private void sortItems() {
        if (items.size() == 0) {
            return;
        }

        // Newest first, by the timestamp in field 4.
        Collections.sort(items, new Comparator<String>() {
            public int compare(String o1, String o2) {
                int month1 = 0;
                int month2 = 0;

                String[] a = o1.split("::");
                String[] b = o2.split("::");
                if (a.length >= 6) {
                    month1 = AppUtils.parseIntInRange(a[4], 0, 0, Integer.MAX_VALUE);
                }
                if (b.length >= 6) {
                    month2 = AppUtils.parseIntInRange(b[4], 0, 0, Integer.MAX_VALUE);
                }

                return Integer.signum(month2 - month1);
            }
        });
    }

    /**
     * The stored value is in seconds, so it is multiplied by 1000 for Date; a value that parses to
     * 0 gives an empty string. Only the date part is formatted, in the default locale and time
     * zone.
     */
    private String formatDate(String s) {
        long d = AppUtils.parseLongOrDefault(s, 0L, 0L, Long.MAX_VALUE);
        if (d == 0) {
            return "";
        }

        Date date = new Date(d * 1000);
        DateFormat df_date = new SimpleDateFormat("MMM d, yyyy");
        DateFormat df_time = new SimpleDateFormat("HH:mm");
        return "" + df_date.format(date);
    }

    /**
     * Reveals the content first, so the overlay clears even when the reply is empty. Lines with
     * fewer than six "::" fields are dropped, and the rest are appended to items without clearing
     * it; nothing is rendered when no line survives.
     */
    private void loadItems(String result) {
        showContent();

        if (!"".equals(result)) {
            String[] itemsArray = result.split("\n");
            if (itemsArray.length > 0) {
                for (int i = 0; i < itemsArray.length; i++) {
                    String[] parts = itemsArray[i].split("::");
                    if (parts.length >= 6) {
                        items.add(itemsArray[i]);
                    }
                }
            }
        }

        if (items.size() > 0) {
            renderItems();
        }
    }

    /**
     * Decodes the label and keeps the part before its first space: "Ann Lee" gives "Ann". An empty
     * label, or one starting with a space, gives an empty first part and falls back to "cPro
     * User".
     */
    private String extractFirstName(String s) {
        s = AppUtils.decode(s);
        String[] parts = s.split(" ");
        if (parts.length > 0 && parts[0].length() > 0) {
            return parts[0];
        } else {
            return "cPro User";
        }
    }

    /**
     * The full re-render re-sorts the list, so a just-posted question with the newest timestamp
     * lands at the top.
     */
    private void addItem(String record) {
        items.add(record);
        renderItems();
    }

    /**
     * Sorting first keeps list index i equal to row i, which the captured positions and layoutIds
     * depend on. Every row is rebuilt from scratch, so any reply form that was open closes on each
     * render.
     */
    private void renderItems() {
        ViewGroup currentView = (RelativeLayout) findViewById(R.id.itemsContainer);
        sortItems();

        currentView.removeAllViews();
        layoutIds.clear();

        View prevView = null;
        int n = items.size();

        for (int i = 0; i < n; i++) {
            String record = (String) items.get(i);
            String[] parts = record.split("::");

            // Inflated with no parent, so the layout attributes of the row's root are not applied;
            // rows after the first get explicit parameters below.
            RelativeLayout item = (RelativeLayout)getLayoutInflater().inflate(R.layout.question_item, null, false);
            // A fresh id for each row, so the RelativeLayout.BELOW rule of the next row can point
            // at this one and layoutIds can find it again.
            int layoutId = AppUtils.generateViewId();
            layoutIds.put(i, layoutId);
            item.setId(layoutId);

            if (prevView != null) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.BELOW, prevView.getId());
                item.setLayoutParams(lp);

            }

            currentView.addView(item);

            // Set Question/Response
            if (parts.length >= 6) {
                ((TextView)item.findViewById(R.id.itemName)).setText(extractFirstName(parts[1]));
                ((TextView)item.findViewById(R.id.itemDate)).setText(formatDate(parts[4]));
                ((TextView)item.findViewById(R.id.itemQuestion)).setText(AppUtils.decode(parts[2]));
            }

            // Set answer.
            if (parts.length >= 9 && parts[7].length() > 0) {
                ((RelativeLayout)item.findViewById(R.id.answerSection)).setVisibility(View.VISIBLE);
                ((TextView)item.findViewById(R.id.answerDate)).setText(formatDate(parts[8]));
                ((TextView)item.findViewById(R.id.answerText)).setText(AppUtils.decode(parts[7]));
                ((EditText)item.findViewById(R.id.answerInput)).setText(AppUtils.decode(parts[7]));
            } else {
                ((RelativeLayout)item.findViewById(R.id.answerSection)).setVisibility(View.GONE);
            }

            // Only the listing's poster sees the reply button (state 1); everyone else gets the
            // read-only state 0.
            if (posterId.equals(AppUtils.currentUser.name)) {
                setItemState(item, 1);
            } else {
                setItemState(item, 0);
            }

            // The position is fixed for this render; the next renderItems call rebuilds every row,
            // so each captured position matches the list order it was made from.
            final int position = i;
            Button replyBtn = (Button)item.findViewById(R.id.replyButton);
            replyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showReplyForm(position);
                }
            });

            Button sendBtn = (Button)item.findViewById(R.id.sendButton);
            sendBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitAnswer(position);
                }
            });

            RelativeLayout rlEdit = (RelativeLayout)item.findViewById(R.id.editArea);
            rlEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemEdit(position);
                }
            });

            // The answer input is prefilled with any existing answer, so a poster sees that text
            // when the form opens.
            final EditText itemField = (EditText)item.findViewById(R.id.answerInput);
            final TextView counter = (TextView)item.findViewById(R.id.answerCounter);

            itemField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Despite its name, this is the number of characters typed: 12 characters show
                    // "12 / 200" in grey, and 200 show it in red.
                    int remaining = charSequence.length();
                    counter.setText(remaining + " / " + maxLength);
                    int colorIndex = (remaining != maxLength) ? 1 : 0;
                    counter.setTextColor(Color.parseColor(colorIndex == 0 ? "#ff0000" : "#888888"));
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });

            // While the answer field has focus, a 300 dp bottom margin on the container gives the
            // scroll view room to lift the field; losing focus removes the margin.
            itemField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        // Push up the other views so we have room to see what's going on.
                        ViewGroup.MarginLayoutParams mlp = (RelativeLayout.LayoutParams) ((RelativeLayout) Questions_cPro.this.findViewById(R.id.itemsContainer)).getLayoutParams();
                        mlp.setMargins(0, 0, 0, AppUtils.dpToPx(300));
                        ((RelativeLayout) Questions_cPro.this.findViewById(R.id.itemsContainer)).setLayoutParams(mlp);

                        ScrollView sv = (ScrollView) findViewById(R.id.scrollView);
                        Rect bounds = new Rect();
                        // An empty rect offset into the scroll view's coordinates yields the
                        // field's top in scroll content. If 40 dp is 80 px and the top is 500, the
                        // view scrolls to 420; a top of 80 or less is used unchanged.
                        sv.offsetDescendantRectToMyCoords(itemField, bounds);
                        int y = bounds.top;
                        if (y > AppUtils.dpToPx(40)) {
                            y = y - AppUtils.dpToPx(40);
                        }
                        scrollTo(y);
                    } else {
                        // Return the views to initial state.
                        ViewGroup.MarginLayoutParams mlp = (RelativeLayout.LayoutParams) ((RelativeLayout) Questions_cPro.this.findViewById(R.id.itemsContainer)).getLayoutParams();
                        mlp.setMargins(0, 0, 0, 0);
                        ((RelativeLayout) Questions_cPro.this.findViewById(R.id.itemsContainer)).setLayoutParams(mlp);
                    }
                }
            });

            prevView = item;
        }
    }

    /**
     * Finds the row through layoutIds and opens its answer form; an unknown position or a missing
     * row does nothing.
     */
    private void showReplyForm(int position) {
        ViewGroup parent = (RelativeLayout)findViewById(R.id.itemsContainer);
        if (layoutIds.containsKey(position)) {
            int layoutId = (int)layoutIds.get(position);
            RelativeLayout item = (RelativeLayout)parent.findViewById(layoutId);
            if (item != null) {
                setItemState(item, 2);
            }
        }
    }

    /**
     * Answers need at least 5 characters: "Yes." with 4 is rejected by an alert. Otherwise the row
     * shows its loader and AnswerTask receives the position as a string along with the text.
     */
    private void submitAnswer(int position) {
        ViewGroup parent = (RelativeLayout)findViewById(R.id.itemsContainer);
        // Try to locate item
        if (layoutIds.containsKey(position)) {
            int layoutId = (int)layoutIds.get(position);
            RelativeLayout item = (RelativeLayout)parent.findViewById(layoutId);
            if (item == null) return;

            String text = ((EditText)item.findViewById(R.id.answerInput)).getText().toString();
            if (text.length() < 5) {
                showAlert(3, "", "Please type a longer response.", true, false);
                return;
            } else {
                // Disable the button and show loader.
                setItemState(item, 3);
                AnswerTask askTask = new AnswerTask();
                askTask.execute(new String[] { position + "", text });
            }
        }
    }

    /**
     * Called from PosterPhotoTask's background work, so the blocking bitmap load stays off the UI
     * thread; an image narrower than 2 px counts as no photo. The circular drawable is then handed
     * to the UI thread.
     */
    private void loadPosterPhoto() {
        if ("".equals(posterPhotoUrl)) return;

        final Bitmap image = BitmapLoader.loadBitmap(posterPhotoUrl, this, 360, 360);
        if (image != null && image.getWidth() >= 2) {
            final RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), image);
            drawable.setCircular(true);

            ((Activity)this).runOnUiThread(() -> setPosterPhoto(drawable));
        }
    }

    /**
     * Swaps the placeholder for the photo, unless the dialog is closing.
     */
    private void setPosterPhoto(final RoundedBitmapDrawable drawable) {
        if (!closing) {
            ((ImageView)findViewById(R.id.posterPhoto)).setVisibility(View.VISIBLE);
            ((ImageView)findViewById(R.id.posterPhoto)).setImageDrawable(drawable);
            ((ImageView)findViewById(R.id.posterPhotoPlaceholder)).setVisibility(View.GONE);
        }
    }

    /**
     * State 0 hides the reply button and the answer form, 1 shows only the reply button, 2 opens
     * the form with Send, and 3 opens the form with the loader. States 0 and 1 leave the send
     * button and loader as they are because the whole form is hidden; any other value changes
     * nothing.
     */
    private void setItemState(RelativeLayout item, int state) {
        if (state == 0) {
            // Default
            ((Button)item.findViewById(R.id.replyButton)).setVisibility(View.GONE);
            ((RelativeLayout)item.findViewById(R.id.answerForm)).setVisibility(View.GONE);
        } else if (state == 1) {
            // Default allowing responses
            ((Button)item.findViewById(R.id.replyButton)).setVisibility(View.VISIBLE);
            ((RelativeLayout)item.findViewById(R.id.answerForm)).setVisibility(View.GONE);
        } else if (state == 2) {
            // Write answer, Send, and Cancel
            ((Button)item.findViewById(R.id.replyButton)).setVisibility(View.GONE);
            ((RelativeLayout)item.findViewById(R.id.answerForm)).setVisibility(View.VISIBLE);
            ((Button)item.findViewById(R.id.sendButton)).setVisibility(View.VISIBLE);
            ((ProgressBar) item.findViewById(R.id.loader)).setVisibility(View.INVISIBLE);
        } else if (state == 3) {
            // Write answer and visible loader
            ((Button)item.findViewById(R.id.replyButton)).setVisibility(View.GONE);
            ((RelativeLayout)item.findViewById(R.id.answerForm)).setVisibility(View.VISIBLE);
            ((Button)item.findViewById(R.id.sendButton)).setVisibility(View.INVISIBLE);
            ((ProgressBar) item.findViewById(R.id.loader)).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null or empty messages are ignored. The message fades in over 250 ms, and a hide is
     * scheduled 8 seconds after the fade-in ends.
     */
    private void showMessage(String message) {
        if (message == null || message.length() == 0) return;

        TextView messageView = (TextView)findViewById(R.id.message);
        messageView.setText(message);
        messageView.setAlpha(0f);
        messageView.setVisibility(View.VISIBLE);
        messageView.animate().alpha(1f).setDuration(250).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideMessage();
                            }
                        });
                    }
                }, 8000);
            }
        });
    }

    /**
     * After fading out, the view is reset to gone, fully opaque and empty, ready for the next
     * showMessage.
     */
    private void hideMessage() {
        if (closing) return;
        final TextView messageView = (TextView)findViewById(R.id.message);
        messageView.animate().alpha(0f).setDuration(250).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                messageView.setVisibility(View.GONE);
                messageView.setAlpha(1f);
                messageView.setText("");
            }
        });
    }

    /**
     * Scrolls to the top first so the notice is in view, then uses the same 250 ms fade-in and
     * 8-second delay as showMessage.
     */
    private void showPostedNotice() {
        final TextView noticeView = (TextView)findViewById(R.id.postedNotice);

        scrollTo(0);

        noticeView.setAlpha(0f);
        noticeView.setVisibility(View.VISIBLE);
        noticeView.animate().alpha(1f).setDuration(250).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hidePostedNotice();
                            }
                        });
                    }
                }, 8000);
            }
        });
    }

    private void hidePostedNotice() {
        if (closing) return;
        final TextView noticeView = (TextView)findViewById(R.id.postedNotice);
        noticeView.animate().alpha(0f).setDuration(250).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                noticeView.setVisibility(View.GONE);
                noticeView.setAlpha(1f);
            }
        });
    }

    /**
     * Stops the shimmer and fades the loading overlay out over 500 ms, hiding it when the fade
     * ends; it relies on showOverlay having created shimmerAnimation.
     */
    public void hideOverlay() {
        shimmerAnimation.cancel();

        Animation hideAnimation = new AlphaAnimation(1.0f, 0.0f);
        hideAnimation.setDuration(500);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation arg0) {  }
            public void onAnimationRepeat(Animation arg0) { }
            public void onAnimationEnd(Animation arg0) {
                RelativeLayout i = (RelativeLayout)findViewById(R.id.loadingOverlay);
                i.setVisibility(View.GONE);
            }
        });

        RelativeLayout i = (RelativeLayout)findViewById(R.id.loadingOverlay);
        i.startAnimation(hideAnimation);
    }

    /**
     * Tints the overlay black at 85/255 alpha and sweeps the shimmer band across the width every 2
     * seconds, without end, until hideOverlay cancels it.
     */
    public void showOverlay() {
        ((RelativeLayout)findViewById(R.id.overlayBackground)).setVisibility(View.VISIBLE);

        // Create a sheen that sweeps across the screen.
        ((RelativeLayout)findViewById(R.id.overlayBackground)).setBackgroundColor(Color.argb(85, 0, 0, 0));
        Resources resources = this.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int width = metrics.widthPixels;
        // 20 dp rounded to pixels: at a density of 2.0 this is 40 px, so on a 1080 px wide screen
        // the shimmer moves from 40 to 1120.
        int sparkWidth = (int) (AppUtils.density * 20 + 0.5);

        shimmerAnimation = new TranslateAnimation(sparkWidth, width + sparkWidth, 0, 0);
        shimmerAnimation.setDuration(2000);

        shimmerAnimation.setFillAfter(true);
        shimmerAnimation.setRepeatCount(Animation.INFINITE);
        shimmerAnimation.setRepeatMode(Animation.INFINITE);
        ((RelativeLayout)findViewById(R.id.shimmer)).startAnimation(shimmerAnimation);
    }

    /**
     * Fades the scroll view in over 500 ms; the listener makes it visible at the start of the
     * animation and sets its alpha to 1 at the end.
     */
    private void showFormFade() {
        Animation animation = new AlphaAnimation(0, 1);
        animation.setDuration(500);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                ScrollView currentView = (ScrollView) findViewById(R.id.scrollView);
                currentView.setAlpha(0.0F);
                currentView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ScrollView currentView = (ScrollView) findViewById(R.id.scrollView);
                currentView.setAlpha(1.0F);
            }
        });

        ScrollView currentView = (ScrollView) findViewById(R.id.scrollView);
        currentView.startAnimation(animation);
    }

    /**
     * Runs when the question list reply arrives, swapping the loading overlay for the content.
     */
    private void showContent() {
        hideOverlay();
        showFormFade();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((Activity)this).setContentView(R.layout.activity_questions);

        KeyboardResizer.attach(this);

        ((View)findViewById(R.id.topPadding)).getLayoutParams().height = AppUtils.topInsetPx;
        ((View)findViewById(R.id.bottomPadding)).getLayoutParams().height = AppUtils.bottomInsetPx;

        ((View)findViewById(R.id.topPadding)).setBackgroundColor(Color.TRANSPARENT);
        ((View)findViewById(R.id.bottomPadding)).setBackgroundColor(Color.TRANSPARENT);

        // The swipe starts only within a top-edge band sized as a fraction of the screen: with a
        // 96 px inset and a 2000 px screen, (96 + 48) / 2000 = 0.072.
        popup = Slidr.attach(this,
                new SlidrConfig.Builder()
                        .position(SlidrPosition.TOP)
                        .edge(true)
                        .edgeSize((AppUtils.topInsetPx + 48.0f) / AppUtils.screenHeight)
                        .scrimColor(Color.parseColor("#bb000000"))
                        .sensitivity(0.4f)
                        .listener(new SlidrListener() {
                            @Override
                            public void onSlideChange(float slideOffset) {
                            }

                            @Override
                            public void onSlideStateChanged(int newState) {
                            }

                            @Override
                            public void onSlideOpened() {
                            }

                            @Override
                            public boolean onSlideClosed() {
                                // Hides the keyboard as the dialog is swiped away; returning false
                                // leaves closing the activity to the library.
                                AppUtils.hideKeyboard(Questions_cPro.this);
                                return false;
                            }
                        })
                        .build());

        // Each value is copied only when present, so a missing extra keeps its empty-string
        // default.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getString("posters_photo_url") != null) {
                posterPhotoUrl = extras.getString("posters_photo_url");
            }
            if (extras.getString("posters_first_name") != null) {
                posterFirstName = extras.getString("posters_first_name");
            }
            if (extras.getString("poster_id") != null) {
                posterId = extras.getString("poster_id");
            }
            if (extras.getString("posting_id") != null) {
                postingId = extras.getString("posting_id");
            }
            if (extras.getString("listing_title") != null) {
                listingTitle = extras.getString("listing_title");
            }
            if (extras.getString("listing_url") != null) {
                listingUrl = extras.getString("listing_url");
            }
            centerId = extras.getInt("center_id", -1);
        }

        // A dialog without a center id or posting id starts closing at once. The rest of onCreate
        // still runs, but closing makes the task callbacks skip their UI work.
        if (centerId < 0 || "".equals(postingId)) {
            close();
        }

        // The overlay stays up until the question list reply arrives and loadItems calls
        // showContent.
        showOverlay();

        ((Button) findViewById(R.id.closeButton)).setOnClickListener(this);
        ((Button) findViewById(R.id.postButton)).setOnClickListener(this);

        questionInput = (EditText)findViewById(R.id.questionInput);
        // The text is cleared before the counter watcher is attached, so this does not fire it.
        questionInput.setText("");

        counterView = ((TextView)findViewById(R.id.questionCounter));
        ((TextView)findViewById(R.id.askLabel)).setText("Ask " + posterFirstName + " a question about this listing.");

        // Same counter rule as the answer rows: length over maxLength, red only at exactly
        // maxLength.
        counterWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                int remaining = charSequence.length();
                counterView.setText(remaining + " / " + maxLength);
                int colorIndex = (remaining != maxLength) ? 1 : 0;
                counterView.setTextColor(Color.parseColor(colorIndex == 0 ? "#ff0000" : "#888888"));
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        };
        questionInput.addTextChangedListener(counterWatcher);

        // Adds the same 300 dp bottom margin while the question field has focus and scrolls to the
        // question box's top, taken from its hit rect in its parent's coordinates.
        questionInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // Push up the other views so we have room to see what's going on.
                    ViewGroup.MarginLayoutParams mlp = (RelativeLayout.LayoutParams)((RelativeLayout)findViewById(R.id.itemsContainer)).getLayoutParams();
                    mlp.setMargins(0, 0, 0, AppUtils.dpToPx(300));
                    ((RelativeLayout)findViewById(R.id.itemsContainer)).setLayoutParams(mlp);

                    Rect bounds = new Rect();
                    RelativeLayout inputBox = (RelativeLayout)findViewById(R.id.questionBox);
                    inputBox.getHitRect(bounds);
                    scrollTo(bounds.top);
                } else {
                    // Return the views to initial state.
                    ViewGroup.MarginLayoutParams mlp = (RelativeLayout.LayoutParams)((RelativeLayout)findViewById(R.id.itemsContainer)).getLayoutParams();
                    mlp.setMargins(0, 0, 0, 0);
                    ((RelativeLayout)findViewById(R.id.itemsContainer)).setLayoutParams(mlp);
                }
            }
        });

        slide(SlideMode.SHOW);

        AppUtils.hideKeyboard(this);

        // The list and the photo load in parallel; only the list reply removes the loading
        // overlay.
        LoadItemsTask itemsTask = new LoadItemsTask();
        itemsTask.execute(new Void[0]);

        PosterPhotoTask posterPhotoTask = new PosterPhotoTask();
        posterPhotoTask.execute(new Void[0]);

    }

    /**
     * The scroll is queued on the scroll view, so it runs after the current focus or layout work
     * instead of inside it.
     */
    private void scrollTo(final int scrollTop) {
        final ScrollView sv = (ScrollView) findViewById(R.id.scrollView);
        sv.post(() -> smoothScrollTo(sv, scrollTop));
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        AppUtils.onActivityResumed(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private class LoadItemsTask extends BackgroundTask {
        @Override
        public Object doInBackground(Object[] args) {
            return fetchItems((Void[]) args);
        }

        @Override
        public void onPostExecute(Object result) {
            onItemsLoaded((String)result);
        }

        @Override
        public void onPreExecute() {

        }

        /**
         * With no poster id, no request is made and "" is returned, which loadItems treats as an
         * empty list.
         */
        public String fetchItems(Void... args) {
            if ("".equals(posterId)) {
                return "";
            }

            HashMap params = new HashMap();
            params.put("p", "" + postingId);
            params.put("a", "r:1");

            String url = "https://www.listings.example/l/q.x";
            String s = HttpRequests.request("POST", url, params);

            return s;
        }

        /**
         * Skipped while closing, so nothing is rendered into a dialog that is sliding away.
         */
        public void onItemsLoaded(String s) {
            if (!closing) {
                loadItems(s);
            }
        }
    }

    /**
     * The loading happens inside doInBackground through loadPosterPhoto, which posts the photo to
     * the UI thread itself; the task's own result is always "".
     */
    private class PosterPhotoTask extends BackgroundTask {
        @Override
        public Object doInBackground(Object[] args) {
            return fetchPhoto((Void[]) args);
        }

        @Override
        public void onPostExecute(Object result) {
            onPhotoLoaded((String)result);
        }

        @Override
        public void onPreExecute() {

        }

        public String fetchPhoto(Void... args) {
            if (!closing) {
                loadPosterPhoto();
            }
            return "";
        }

        public void onPhotoLoaded(String s) {
            if (!closing) {
            }
        }
    }

    /**
     * index and answerRecord are set in the background by sendAnswer and read on the UI thread by
     * onAnswerResult.
     */
    private class AnswerTask extends BackgroundTask {
        int index = -1;
        String answerRecord = "";

        @Override
        public Object doInBackground(Object[] args) {
            String[] args2 = new String[args.length];
            for (int i = 0, l = args.length; i < l; i++) {
                args2[i] = (String)args[i];
            }
            return sendAnswer((String[])args2);
        }

        @Override
        public void onPostExecute(Object result) {
            onAnswerResult((String)result);
        }

        @Override
        public void onPreExecute() {
            AppUtils.hideKeyboard(Questions_cPro.this);
        }

        public String sendAnswer(String... args) {
            // A non-numeric or out-of-range position returns "" with no request; onAnswerResult
            // then sees the bad index and does nothing.
            index = AppUtils.parseIntInRange(args[0], -1, -1, Integer.MAX_VALUE);
            String answerTxt = args[1];
            if (index < 0 || index >= items.size()) {
                return "";
            }

            String record = (String)items.get(index);
            String[] parts = record.split("::");

            String username = AppUtils.urlEncode(AppUtils.currentUser.label);
            answerTxt = AppUtils.urlEncode(answerTxt);
            int nowDate = (int)(System.currentTimeMillis() / 1000);

            // Use responders id and username for display.
            answerRecord = parts[0] + "::" + parts[1] + "::" + parts[2] + "::" + "1.1.1.1" + "::" + parts[4] + "::" + parts[5] + "::" + AppUtils.currentUser.name + "::" + answerTxt + "::" + nowDate + "::";
            String listingTitle = shortTitle();
            // Field 5 of the stored record; for a question added locally by AskTask this is "0".
            String questionId = "" + parts[5];

            HashMap params = new HashMap();
            params.put("u", "" + AppUtils.currentUser.name);
            params.put("k", "" + AppUtils.currentUser.extra);
            params.put("p", "" + postingId);
            params.put("t", listingTitle);
            params.put("r", listingUrl);
            params.put("q", "" + questionId);
            params.put("a", String.format("a:%s", answerTxt));

            String url = "https://www.listings.example/l/q.x";
            String s = HttpRequests.request("POST", url, params);

            return s;
        }

        /**
         * Ignored while closing or when the index is out of range. An error puts the row back into
         * state 2 so the answer can be resent; success replaces the record and re-renders every
         * row.
         */
        public void onAnswerResult(String s) {
            if (index >= 0 && index < items.size() && !closing) {
                // Reset the item.
                if (s.startsWith("error:")) {
                    ViewGroup parent = (RelativeLayout)findViewById(R.id.itemsContainer);
                    if (layoutIds.containsKey(index)) {
                        int layoutId = (int)layoutIds.get(index);
                        RelativeLayout item = (RelativeLayout)parent.findViewById(layoutId);

                        setItemState(item, 2);
                    }

                    String msg = s.replace("error:", "").trim();
                    showAlert(3, "Server error", msg, true, false);
                } else {
                    // Replace record.
                    items.set(index, answerRecord);

                    // Render items.
                    renderItems();

                    showAlert(3, "", "Thank you for answering this question.", true, false);
                }
            }
        }
    }

    /**
     * SHOW drops the dialog into place; HIDE slides it out and finishes the activity.
     */
    private enum SlideMode {
        SHOW, HIDE
    }

}
