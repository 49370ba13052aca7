/*
 * Screen where the user writes a reply to a story passed in by Intent extras. onCreate reads
 * story_id, story_text and poster_first_name, builds a preview and a hint, focuses the input and
 * opens the keyboard. Tapping send trims and length-limits the text into responseText, then
 * SubmitResponseTask encrypts the request fields with AES, POSTs them and gives the server reply
 * to handleResult, which sets commentId and shows an alert. A session-expired reply runs
 * SessionTask once, which logs in again and resubmits. Confirming an id-2 alert, closing the
 * keyboard while not paused, the close button or a missing story_id all lead to finishWithResult.
 */
package talmelia.pro.library;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.r0adkll.slidr.Slidr;

import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrPosition;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrListener;

import app.http.HttpRequests;


import app.util.ActivityListener;
import app.util.AlertDialogFragment;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.KeyboardResizer;

public class ReplyToStoryEntry extends FragmentActivity implements View.OnClickListener, ActivityListener
{
    Button submitButton;
    TextView counterView;
    RelativeLayout progressOverlay;
    TextView statusView;

    // Set from the Intent extra "story_id" in onCreate().
    String storyId = "";
    /**
     * Assigned in onCreate. rootLayout feeds isKeyboardOpen, and responseField is read at submit
     * and refocused after a pause.
     */
    ScrollView scrollView = null;
    CardView cardView = null;
    RelativeLayout rootLayout = null;
    EditText responseField = null;

    // Tracks whether the soft keyboard is currently visible, used to detect
    // the moment the keyboard closes (transitions from true → false).
    private boolean keyboardVisible = false;

    // True while the activity is paused. Prevents onGlobalLayout from
    // treating keyboard-dismiss events during pause as user-initiated
    // "finish" signals.
    private boolean paused = false;

    // When true, onWindowFocusChanged will attempt to restore focus and the
    // soft keyboard.  Set when onPause fires so that returning to this
    // activity re-focuses the response field.
    private boolean refocusPending = false;

    // An alert raised while paused; onResumeFragments shows it.
    private Runnable pendingAlert = null;
    private int maxRetries = 3;
    /**
     * Longest text that submitResponse keeps unchanged.
     */
    private int maxLength = 2000;

    // Guards against using an already-destroyed Activity context in callbacks.
    boolean destroyed = false;

    // Text of the story being replied to; set from Intent extra "story_text" in onCreate().
    String storyText = "";

    // First name of the story's poster; set from Intent extra "poster_first_name" in onCreate().
    String posterName = "";
    /**
     * Stays 0 until handleResult parses a "comment_id:" reply, and finishWithResult returns data
     * only when it is positive.
     */
    int commentId = 0;
    /**
     * Counts session refreshes. handleResult allows one SessionTask retry while this is 0 and
     * shows the failure alert after that.
     */
    int retryCount = 0;
    /**
     * Snapshot taken by submitResponse. SubmitResponseTask sends this value, so it is sent again
     * unchanged on a session retry, and it is returned to the caller.
     */
    String responseText = "";
    /**
     * Handle from Slidr.attach for the drag-to-dismiss behaviour set up in onCreate.
     */
    SlidrInterface overlaySheet;

    // 20% of the larger display dimension.
    int keyboardThreshold = (int)( ( AppUtils.screenWidth > AppUtils.screenHeight ? AppUtils.screenWidth : AppUtils.screenHeight ) * 0.2F );

    /**
     * handleResult searches the server reply for these substrings. The expired text starts the
     * session retry, and the blocked text shows the blocked-account alert.
     */
    String blockedMessage = "account has been blocked";
    String expiredMessage = "Session expired";

    /**
     * Hides the keyboard and finishes this activity.
     *
     * If {@code commentId} is above 0, RESULT_OK is set with the comment_id,
     * story_id, and response_text extras; otherwise no result is set.
     */
    private void finishWithResult()
    {
        AppUtils.hideKeyboard( this );
        Intent result = new Intent();
        // When no comment was posted, setResult is never called, so the caller gets the Activity
        // default of RESULT_CANCELED.
        if ( commentId > 0 )
        {
            result.putExtra( "comment_id", commentId );
            result.putExtra( "story_id", storyId );
            result.putExtra( "response_text", responseText );
            setResult( RESULT_OK, result );
        }
        finish();
    }

    /**
     * Displays an AlertDialogFragment with the given title and message, or keeps it for the
     * next resume while the screen is paused.
     */
    private void showAlert( int alertId, String title, String message, boolean isFullAlert, boolean orderFlip )
    {
        // A dialog cannot be committed while paused, so the same call is wrapped in a Runnable for
        // onResumeFragments to replay. Each new paused alert overwrites pendingAlert, so only the
        // latest one survives.
        if ( paused )
        {
            pendingAlert = () -> showAlert( alertId, title, message, isFullAlert, orderFlip );
            return;
        }
        try
        {
            // The tag "alert:" plus the id, e.g. "alert:2", is how onDialogResult identifies the
            // alert. If showing throws, the exception is swallowed, so no dialog appears and no
            // callback follows.
            AlertDialogFragment.newWithMessage( title, message, isFullAlert, orderFlip )
                    .show( getSupportFragmentManager().beginTransaction(), "alert:" + alertId );
        }
        catch ( Exception ignored )
        {}
    }

    /**
     * Returns true when the root view is more than 100 dp taller than the
     * root layout, which is taken to mean the soft keyboard is open.
     */
    private boolean isKeyboardOpen()
    {
        View rootView;
        rootView = rootLayout.getRootView();
        // Example: a 2000 px root view over a 1200 px layout gives a diff of 800 px, which exceeds
        // 100 dp on typical densities, so the keyboard counts as open.
        int diff = rootView.getHeight() - rootLayout.getHeight();
        return diff > AppUtils.dpToPx( 100f );
    }

    /**
     * Runs from the send button. Text that is empty after trimming raises alert 5, which
     * onDialogResult ignores, so the screen stays open for editing.
     */
    private void submitResponse()
    {
        String text;
        String truncatedText;
        text = responseField.getText().toString().trim();
        if ( text.isEmpty() )
        {
            showAlert( 5, "", "Your response is too short. Please write at least a word.", true,
                      false );
        }
        else
        {
            // Longer text is cut to maxLength - 4 characters plus "...". For example, 2500
            // characters become 1996 + 3 = 1999.
            truncatedText = ( text.length() > maxLength ) ? text.substring(0, maxLength - 4) + "..." : text;
            responseText = truncatedText;
            new SubmitResponseTask().execute( new String[0] );
        }
    }

    /**
     * Only a confirmed alert whose tag is "alert:" plus a number acts, and only id 2 does
     * anything: it finishes the screen. An unparsable suffix leaves i at -1, and nothing happens.
     */
    @Override
    public void onDialogResult( String tag, boolean cancelled, CharSequence input )
    {
        int i = -1;
        if ( !cancelled && tag.startsWith( "alert:" ) )
        {
            try
            {
                i = Integer.parseInt( tag.split( ":" )[1] );
            }
            catch ( Exception ex )
            {}
            if ( i >= 0 )
            {
                switch ( i )
                {
                    case 2:
                        finishWithResult();
                        break;
                    default:
                        break;
                }
            }
        }
        else if ( cancelled && tag.startsWith( "alert:" ) )
        {
            try
            {
                Integer.parseInt( tag.split( ":" )[1] );
            }
            catch ( Exception ignored )
            {}
        }
    }

    protected void onActivityResult( int i, int j, Intent intent )
    {
        super.onActivityResult( i, j, intent );
    }

    /**
     * Only the close button reaches this listener. The send button has its own listener, set in
     * onCreate.
     */
    public void onClick( View v )
    {
        if ( v.getId() == R.id.closeButton )
        {
            finishWithResult();
        }
    }

    public void onConfigurationChanged( Configuration configuration )
    {
        super.onConfigurationChanged( configuration );
    }

    public void onCreate( Bundle savedInstanceState )
    {
        Bundle extras;
        super.onCreate( savedInstanceState );
        setContentView( R.layout.reply_to_story );
        KeyboardResizer.attach(this);
        // The spacer takes the height of the top inset, and colour 0 makes it fully transparent.
        findViewById( R.id.replySpacer ).getLayoutParams().height = AppUtils.topInsetPx;
        findViewById( R.id.replySpacer ).setBackgroundColor( 0 );
        // Dragging from the top edge dismisses the sheet. edgeSize is a fraction of screen height:
        // for example, a 24 dp inset on an 800 dp screen gives (24 + 48) / 800 = 0.09.
        overlaySheet = Slidr.attach( this, new SlidrConfig.Builder()
            .position( SlidrPosition.TOP )
            .edge( true )
            .edgeSize( ( AppUtils.topInsetDp + 48f ) / AppUtils.screenHeightDp )
            .scrimColor( Color.parseColor( "#bb000000" ) )
            .scrimStartAlpha( 0.4f )
            .listener( new SlidrListener()
            {
                public void onSlideChange( float f )
                {
                }

                public void onSlideStateChanged( int i)
                {
                }

                public void onSlideOpened()
                {
                }

                // Hides the keyboard as the sheet closes. Returning false leaves the close to
                // Slidr's own handling.
                public boolean onSlideClosed()
                {
                    AppUtils.hideKeyboard( ReplyToStoryEntry.this );
                    return false;
                }
            } )
            .build() );
        // Each extra is copied only when present, so missing ones keep their empty-string
        // defaults.
        extras = getIntent().getExtras();
        if ( extras != null )
        {
            if ( extras.getString( "poster_first_name" ) != null )
            {
                posterName = extras.getString( "poster_first_name" );
            }
            if ( extras.getString( "story_text" ) != null )
            {
                storyText = extras.getString( "story_text" );
            }
            if ( extras.getString( "story_id" ) != null )
            {
                storyId = extras.getString( "story_id" );
            }
        }
        // With no story id the screen finishes at once, with no result because commentId is 0.
        // finish() does not return early, so the setup below still runs.
        if ( "".equals( storyId ) )
        {
            finishWithResult();
        }
        String displayText = storyText;
        // The preview keeps 199 characters plus "...". For example, a 250-character story shows as
        // 202 characters after the bold poster name.
        if ( displayText.length() > 200 )
        {
            displayText = displayText.substring( 0, 199 ) + "...";
        }
        TextView storyView = (TextView) findViewById( R.id.storyPreview );
        storyView.setText( AppUtils.fromHtml( "<b>" + posterName + ":</b> " + displayText ) );
        rootLayout = (RelativeLayout) findViewById( R.id.replyRoot );
        counterView = (TextView) findViewById( R.id.replyCounter );
        // Despite its name, submitButton holds the close button and goes through onClick. The send
        // button below calls submitResponse directly.
        submitButton = (Button) findViewById( R.id.closeButton );
        submitButton.setOnClickListener( this );
        submitButton.setTypeface( AppUtils.iconTypeface );
        Button submitButtonAlt = (Button) findViewById( R.id.sendButton );
        submitButtonAlt.setTypeface( AppUtils.iconTypeface );
        submitButtonAlt.setOnClickListener(new View.OnClickListener()
        {
            public void onClick( View view )
            {
                submitResponse();
            }
        } );
        progressOverlay = (RelativeLayout) findViewById( R.id.progressOverlay );
        progressOverlay.setVisibility( View.VISIBLE );
        statusView = (TextView) findViewById( R.id.progressText );
        // The overlay ends hidden. SubmitResponseTask.onPreExecute shows it again while a request
        // runs.
        progressOverlay.setVisibility( View.INVISIBLE );
        cardView = (CardView) findViewById( R.id.replyCard );
        scrollView = (ScrollView) findViewById( R.id.replyScroll );
        // Builds the possessive form: a name ending in "s" or "S" gets only an apostrophe, and
        // others get "'s". For example, "Ana" gives "Respond to Ana's story".
        String hint = "Respond to this story";
        if ( posterName.length() > 0 )
        {
            String possessive = posterName.substring( posterName.length() - 1 ).toLowerCase();
            hint = "Respond to " + posterName + "'";
            if ( !"s".equals( possessive ) )
            {
                hint = hint + "s";
            }
            hint = hint + " story";
        }
        responseField = (EditText) findViewById( R.id.replyInput );
        responseField.setHint( hint );
        // Opening the keyboard here lets the layout listener below record keyboardVisible as true
        // on a later pass.
        responseField.requestFocus();
        showSoftKeyboard( responseField );
        responseField.addTextChangedListener( new TextWatcher()
        {
            public void afterTextChanged( Editable arg0 )
            {
            }

            public void beforeTextChanged( CharSequence s, int start, int count, int after )
            {
            }

            public void onTextChanged( CharSequence s, int start, int before, int count )
            {
            }
        } );
        // Runs on every layout pass. Once the keyboard has been seen open, the first pass that
        // finds it closed while not paused finishes the screen, so hiding the keyboard acts as
        // closing. keyboardVisible starts false, so layouts before the keyboard appears do
        // nothing.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    public void onGlobalLayout()
                    {
                        boolean isKeyboardOpenNow;
                        isKeyboardOpenNow = ReplyToStoryEntry.this.isKeyboardOpen();
                        if ( isKeyboardOpenNow )
                        {
                            keyboardVisible = true;
                        }
                        else if ( keyboardVisible )
                        {
                            // Do not finish when the keyboard was dismissed
                            // because the activity is paused.
                            if ( !paused )
                            {
                                ReplyToStoryEntry.this.finishWithResult();
                            }
                        }
                    }
                } );
    }

    protected void onDestroy()
    {
        // handleResult checks this flag and skips all UI work if the reply arrives after
        // destruction.
        destroyed = true;
        super.onDestroy();
    }

    protected void onPause()
    {
        paused = true;
        // Reset so the keyboard hidden by the pause does not count as open-then-closed once layout
        // passes resume.
        keyboardVisible = false;
        // Store pending refocus so onWindowFocusChanged can restore the soft
        // keyboard when the window regains focus.
        refocusPending = true;
        responseField.clearFocus();
        super.onPause();
    }

    protected void onResume()
    {
        super.onResume();
        // Cleared here (before focus is restored in onWindowFocusChanged) so
        // the first keyboard-detection cycle after return is treated normally.
        paused = false;
    }

    @Override
    protected void onResumeFragments()
    {
        super.onResumeFragments();
        AppUtils.onActivityResumed( this );
        if ( pendingAlert != null )
        {
            // Cleared before running, so the replay happens only once, and any alert it stores
            // again is kept.
            Runnable alert = pendingAlert;
            pendingAlert = null;
            alert.run();
        }
    }

    /**
     * Attempts to restore focus to {@code responseField} and re-open the soft
     * keyboard whenever the activity window regains focus after a pause.
     *
     * {@code refocusPending} ensures the keyboard is only re-shown once per
     * pause/resume cycle.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && refocusPending) {
            refocusPending = false;
            // Focus is dropped and then requested again through showSoftKeyboard, which opens the
            // keyboard if the field accepts focus.
            responseField.clearFocus();
            showSoftKeyboard(responseField);
        }
    }

    /**
     * The keyboard is requested only if the view accepts focus. SHOW_IMPLICIT marks it as an
     * implicit request, which the input method may decline.
     */
    public void showSoftKeyboard( View view )
    {
        if ( view.requestFocus() )
        {
            InputMethodManager imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
            imm.showSoftInput( view, InputMethodManager.SHOW_IMPLICIT );
        }
    }

    /**
     * Used after the server reports an expired session. In the background it clears the session
     * and logs in again with the current user's url and mimeType. It returns an empty string, and
     * onSessionLoaded then resubmits in every case. A second expiry is caught by retryCount in
     * handleResult.
     */
    private class SessionTask extends BackgroundTask
    {

        public Object doInBackground( Object[] params )
        {
            return refreshSession( (Void[]) params );
        }

        public void onPostExecute( Object result )
        {
            onSessionLoaded( (String) result );
        }

        public void onPreExecute()
        {
        }

        public String refreshSession( Void... p )
        {
            AppUtils.clearSession( ReplyToStoryEntry.this, true, false );
            AppUtils.login( ReplyToStoryEntry.this, AppUtils.currentUser.url, AppUtils.currentUser.mimeType );
            return "";
        }

        public void onSessionLoaded( String s )
        {
            new SubmitResponseTask().execute( new String[0] );
        }
        
    }

    /**
     * onPreExecute shows the progress overlay. sendResponse builds, encrypts and posts the request
     * off the UI thread, and its string result goes to handleResult on the UI thread.
     */
    private class SubmitResponseTask extends BackgroundTask
    {

        public Object doInBackground( Object[] params )
        {
            return sendResponse( (String[]) params );
        }

        public void onPostExecute( Object result )
        {
            handleResult( (String) result );
        }

        public void onPreExecute()
        {
            findViewById( R.id.progressOverlay ).setVisibility( View.VISIBLE );
        }

        public String sendResponse( String... p )
        {
            ArrayList< String > params;
            String requestCipherText;
            String alertMessage;
            String encryptedResponseBase64;
            String initialVector;
            String initialVectorJson;
            String passphrase;
            String responsePayload;
            String response;
            // Kept as the return value if anything in the try block throws, so any failure is
            // treated as an "error:" reply.
            alertMessage = "error:Server is not responding. Please try again in about 10 minutes.";
            params = new ArrayList<>();
            // Fields are key=value pairs joined with the separator "~=#:~". The first name and the
            // response text are URL-encoded before joining.
            params.add( "session_id=" + AppUtils.currentUser.pendingId );
            params.add( "user_id=" + AppUtils.currentUser.name );
            params.add( "commenter_first_name=" + AppUtils.urlEncode( AppUtils.currentUser.getFirstWord() ) );
            params.add( "story_id=" + storyId );
            params.add( "response_text=" + AppUtils.urlEncode( responseText ) );
            responsePayload = TextUtils.join( "~=#:~", params );
            // The AES key is the first 16 characters of the decoded secret, as UTF-8 bytes. That
            // makes 16 bytes when every character is single-byte.
            passphrase = AppUtils.getKey( 1 );
            requestCipherText = AppUtils.decodeSecret( passphrase, false );
            passphrase = requestCipherText.substring( 0, 16 );
            try
            {
                // AES in CBC mode with PKCS5 padding, with the IV taken from the decoded BLUE
                // seed. Mode 1 is Cipher.ENCRYPT_MODE. The ciphertext is Base64-encoded with
                // default flags, URL-encoded and posted as the single form field "e".
                Cipher cipher = Cipher.getInstance( "AES/CBC/PKCS5Padding" );
                initialVector = AppUtils.ivSeed( AppUtils.KeyColor.BLUE );
                initialVectorJson = AppUtils.decodeSecret( initialVector, false );
                IvParameterSpec iv = new IvParameterSpec( initialVectorJson.getBytes( "UTF8" ) );
                SecretKeySpec keySpec = new SecretKeySpec( passphrase.getBytes( "UTF8" ), "AES" );
                cipher.init( 1, keySpec, iv );
                encryptedResponseBase64 = Base64.encodeToString( cipher.doFinal( responsePayload.getBytes( "UTF8" ) ), 0 );
                requestCipherText = AppUtils.urlEncode( encryptedResponseBase64 );
                HashMap< String, String > paramsMap = new HashMap();
                paramsMap.put( "e", requestCipherText );
                response = HttpRequests.request( "POST", "https://" + AppUtils.serverHost + "/st/urs.x", paramsMap );
                // The raw server reply replaces the default error text as the return value.
                alertMessage = response;
            }
            catch ( Exception ignored )
            {}
            return alertMessage;
        }

        /**
         * A "comment_id:" prefix sets commentId through parseIntInRange, bounded from 0 to
         * Integer.MAX_VALUE. Text with an "error:" prefix becomes the alert message. Otherwise a
         * commentId below 1 gives the not-posted message, and a positive one gives the thank-you
         * message.
         */
        public void handleResult( String s )
        {
            String msg;

            if ( destroyed )
            {
                return;
            }
            else
            {
                if ( s.startsWith( "comment_id:" ) )
                {
                    String commentIdStr = s.replaceFirst( "comment_id:", "" ).trim();
                    commentId = AppUtils.parseIntInRange( commentIdStr, 0, 0, Integer.MAX_VALUE );
                }
                if ( s.startsWith( "error:" ) )
                {
                    msg = s.replace( "error:", "" );
                }
                else if ( commentId < 1 )
                {
                    msg = "Unable to post. Either this story doesn't allow comments or this response is not suitable for posting.";
                }
                else
                {
                    msg = "Thank you for commenting. Your response has been posted.";
                }
                // The expiry check comes before the blocked and message branches, so it wins. The
                // first expiry resubmits through SessionTask and leaves the overlay visible. A
                // second expiry shows a failure alert instead.
                if ( s.contains( expiredMessage ) )
                {
                    if ( retryCount == 0 )
                    {
                        retryCount = retryCount + 1;
                        new SessionTask().execute( new Void[0] );
                    }
                    else
                    {
                        showAlert( 2, "", "Server is not responding. Please try again in about 10 minutes.",
                                  true, false );
                    }
                }
                else if ( s.contains( blockedMessage ) )
                {
                    showAlert( 2, "", "This account has been blocked.", true, false );
                }
                else
                {
                    // Every outcome here uses alert id 2, so confirming it finishes the screen and
                    // returns the comment details when commentId is positive. The overlay is
                    // hidden only in the non-error branch.
                    if ( s.startsWith( "error:" ) )
                    {
                        showAlert( 2, "", msg, true, false );
                    }
                    else
                    {
                        findViewById( R.id.progressOverlay ).setVisibility( View.INVISIBLE );
                        showAlert( 2, "", msg, true, false );
                    }
                }
            }
        }
    }

}
