/*
 * Runs one chat screen between the current user and one other user. It reads the conversation and
 * the peer from the launching intent, loads the history page by page from the server, appends live
 * messages that arrive by local broadcast, and sends text, photo and coin-gift messages. Every row
 * becomes a RelativeLayout bubble, plus a drawn tail, chained with BELOW rules inside
 * messageContainer. Two hand-assigned id counters let newer rows grow downward while older pages
 * are spliced in under a loading row. Network work runs in BackgroundTask subclasses whose
 * post-execute steps touch views on the UI thread and return early once leaving is set; photo
 * messages share pendingImageLayouts, imageFileNames and pendingUploads across those tasks.
 */
package talmelia.pro.library;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrPosition;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrListener;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.http.HttpRequests;
import app.text.TextDecoder;
import app.util.ActivityListener;
import app.util.AlertDialogFragment;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.BitmapLoader;
import app.util.FilePaths;
import app.util.KeyboardResizer;
import app.util.OverscrollListener;

import talmelia.pro.library.account.CProCameraPhoto;
import talmelia.pro.library.commons.FullSizePhotoView;
import talmelia.pro.library.commons.ScrollViewOverscroll;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MessagingInterface extends FragmentActivity implements View.OnClickListener, ActivityListener {

	/**
	 * Static, so it is shared by every instance of this screen; set true in onStart and false in
	 * onStop.
	 */
	static boolean isVisible = false;
	/**
	 * Static and shared like isVisible; true only between onResume and onPause.
	 */
	static boolean isResumed = false;
	/**
	 * Set only by leaveConversation. Every async callback, the broadcast receiver and the download
	 * retry return early once it is true, so views are not updated after finish().
	 */
	private boolean leaving = false;
	/**
	 * Taken from the global AppUtils.messagingSessionCount right after it is incremented in
	 * onCreate, so each opened chat gets a new number.
	 */
	private int sessionId = 0;
	private RelativeLayout messageContainer = null;
	/**
	 * Id counter for newer rows appended at the bottom. Each bubble takes one id and its tail the
	 * next. Children reuse the bubble id plus 100000 or plus 200000.
	 */
	private int nextViewId = 367001;
	/**
	 * Id of the last view in the downward chain, which may be a tail, a date row or the loading
	 * row; the next newer row is placed BELOW it. Zero means the loading row does not exist yet.
	 */
	private int topLayoutId = 0;
	/**
	 * Separate id counter for rows of older pages, starting well above nextViewId so the two
	 * chains get distinct ids.
	 */
	private int nextReplyId = 867001;
	/**
	 * Last view in the chain of older rows being inserted; reset to the loading row at the start
	 * of each older page.
	 */
	private int lastLayoutId = 0;
	private int headerState = 0; // 0: not loaded; 1: loading fx; 2: given up; 3: fx ready
	/**
	 * Id of the row sitting directly under the loading row; applyConversationUpdate re-anchors it
	 * below each newly inserted older page.
	 */
	private int firstNewId = 0;
	/**
	 * Timestamp in seconds of the last date separator inside the older page being inserted; -1
	 * forces a separator on the page's first row.
	 */
	private long lastGiftTime = -1;
	/**
	 * Id of the loading-more row, the head of every chain; assigned once by addLoadingMoreRow.
	 */
	private int loadingMoreId = 0;
	/**
	 * Timestamp in seconds of the last date separator among newer rows; -1 until the first
	 * separator is added.
	 */
	private long lastDateTime = -1;
	/**
	 * Time in milliseconds of the last handled back key, used to ignore a repeat within 250 ms.
	 */
	private long lastBackPress = 0;
	private String tempPhotoName = "temp_messaging_photo.jpg";
	/**
	 * Holds the layout id string of the outgoing photo bubble, as returned by saveAndScaleImage,
	 * so setImageProgress can find that bubble's progress bar.
	 */
	private String pendingPhotoPath = "";
	/**
	 * Maps an image name (the part of the server file name before the first dot) to the id string
	 * of its placeholder bubble. Filled in handleMmsPart and read when a ThumbnailLoader finishes.
	 */
	private HashMap pendingImageLayouts = new HashMap();
	/**
	 * Number of ThumbnailLoader downloads in flight; incremented in downloadMmsImage and
	 * decremented in onThumbnailLoaded.
	 */
	private int pendingUploads = 0;
	/**
	 * Cap on pendingUploads; further downloads retry every 100 ms until a slot frees.
	 */
	private int maxConcurrentUploads = 2;
	/**
	 * Maps an ImageView id, as a string, to the local file that openFullSizePhoto opens; an empty
	 * path makes a tap do nothing.
	 */
	private HashMap imageFileNames = new HashMap();
	private ScrollViewOverscroll scrollView = null;
	/**
	 * True when the server reported more messages than loadedCount. Cleared before each page
	 * request, so one scroll can start only one request.
	 */
	private boolean hasMoreMessages = false;
	/**
	 * Sum of the counts in each N_MESSAGES record received. Sent as the page offset; once above
	 * zero, it makes the next page insert above the existing rows.
	 */
	private int loadedCount = 0;
	/**
	 * Row at the head of the chain that shows the loading text; kept 1 px high and invisible
	 * except while an older page loads.
	 */
	RelativeLayout loadingMoreLayout = null;
	/**
	 * Last keyboard state seen by the global layout listener, so margins change only on a
	 * transition.
	 */
	private boolean keyboardVisible = false;
	boolean cameraRequested = false;
	private long lastUpdateTime = 0;
	/**
	 * Longest edge in pixels for images that are decoded, scaled, cached and uploaded.
	 */
	private int maxImageSize = 800;
	/**
	 * Set by a live image message, so the next finished thumbnail scrolls the list to the bottom
	 * once.
	 */
	private boolean hasNewMms = false;
	/**
	 * Whether the gift amount panel is shown; flipped only when its fade animation ends.
	 */
	private boolean giftPanelVisible = false;
	/**
	 * Coins chosen on the gift panel, kept until the confirm dialog answers; GiftSender copies
	 * this value and zeroes it before sending.
	 */
	private int giftAmount = 0;
	/**
	 * Marker text for gifts. addMessageLine renders any message containing it as a gift bubble,
	 * and addGiftBubble reads the amount just before it.
	 */
	private String giftSuffix = " cPro Coins as a gift.";
	/**
	 * Replacement for giftSuffix in typed text, so only GiftSender's own message renders as a
	 * gift.
	 */
	private String presentSuffix = " cPro Coins as a present.";
	/**
	 * Remembers whether the last attach action was camera or gallery, so
	 * onRequestPermissionsResult can retry the same one.
	 */
	boolean useCamera = false;
	/**
	 * Conversation and peer details copied from the intent extras in onCreate; they stay empty
	 * strings when an extra is absent.
	 */
	public String conversationId = "";
	public String otherUserId = "";
	public String otherName = "";
	public String otherLocation = "";
	public boolean otherGpsOn = false;
	public String postingTitle = "";
	public String postingId = "";
    /**
     * First word of otherName passed through TextDecoder; shown in the header and the gift prompt,
     * and stored in the block list.
     */
    public String firstName = "";
    Button sendButton;
    Button clearButton;
    EditText messageInput;
    CardView sendCard;
    /**
     * Handle returned by Slidr.attach for the slide-to-close gesture from the top edge.
     */
    SlidrInterface keyboardWatcher;
	private CardView inputCard;

	/**
	 * Builds the screen, reads the conversation from the intent, wires all listeners and starts
	 * the first page load and the header image load. The order matters: messageContainer must
	 * exist before the receiver is registered and before any bubble is added.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messaging);
        
        KeyboardResizer.attach(this);
        
		int keyboardBgId = R.id.statusBarSpacer;
		// Sizes the status bar spacer to the top inset and makes it transparent.
		findViewById(keyboardBgId).getLayoutParams().height = AppUtils.topInsetPx;
		findViewById(keyboardBgId).setBackgroundColor(0);
		AppUtils.applyDisplaySettings(this);
		// The slide edge is a fraction of screen height: a 24 dp inset on an 800 dp screen gives
		// (24 + 48) / 800 = 0.09. onSlideClosed hides the keyboard and returns false.
		keyboardWatcher = Slidr.attach(this, new SlidrConfig.Builder()
				.position(SlidrPosition.TOP).edge(true).edgeSize((AppUtils.topInsetDp + 48.0F) / AppUtils.screenHeightDp)
				.scrimColor(Color.parseColor("#88000000")).scrimStartAlpha(0.4f).listener(new SlidrListener() {
					@Override public void onSlideStateChanged(int state) {}
					@Override public void onSlideChange(float slide) {}
					@Override public boolean onSlideClosed() { AppUtils.hideKeyboard(MessagingInterface.this); return false; }
					@Override public void onSlideOpened() {}
				}).build());

	    // Each extra is copied only when present, so missing ones keep the empty-string defaults.
	    Bundle bundle = this.getIntent().getExtras();
	    if(bundle != null) {
	    	if(bundle.getString("conversation_id") != null) {
	    		conversationId = bundle.getString("conversation_id");
	    	}
	    	if(bundle.getString("posting_title") != null) {
	    		postingTitle = bundle.getString("posting_title");
	    	}
	    	if(bundle.getString("posting_id") != null) {
	    		postingId = bundle.getString("posting_id");
	    	}
	    	if(bundle.getString("other_user_id") != null) {
	    		otherUserId = bundle.getString("other_user_id");
	    	}
	    	if(bundle.getString("other_name") != null) {
	    		otherName = bundle.getString("other_name");
	    	}
	    	// firstName comes from the raw otherName before decoding. A name that starts with a
	    	// space has an empty first token and becomes Anonymous; an empty otherName leaves
	    	// firstName empty.
	    	if(otherName.length() > 0) {
	    		String[] nameParts = otherName.split(" ");
	    		if(nameParts.length > 0 && nameParts[0].length() > 0) {
	    			firstName = TextDecoder.decode(nameParts[0]);
	    		}else{
	    			firstName = "Anonymous";
	    		}
	    	}
	    	if(bundle.getString("other_location") != null) {
	    		otherLocation = bundle.getString("other_location");
	    	}
	    	if(bundle.getString("other_gps_on") != null) {
	    		// Only the exact string 1 counts as GPS on.
	    		otherGpsOn = "1".equals(bundle.getString("other_gps_on"));
	    	}
	    }
	    // finish() does not return from onCreate, so the setup below still runs with the empty
	    // ids.
	    if(otherUserId.length() == 0 || conversationId.length() == 0) {
	    	finish();
	    }
	    // Clears the local unread mark at once; the server is told only when leaving.
	    markConversationRead(false);

		// With no posting, the listing button is hidden but keeps its space, and the title
		// collapses. With a posting, the title shows only when it is non-empty.
		if("".equals(postingId)) {
	    	findViewById(R.id.listingButton).setVisibility(View.INVISIBLE);
	    	findViewById(R.id.postingTitleLabel).setVisibility(View.GONE);
	    	((TextView)findViewById(R.id.postingTitleLabel)).setText("");
		}else{
	    	findViewById(R.id.listingButton).setVisibility(View.VISIBLE);
	    	((TextView)findViewById(R.id.postingTitleLabel)).setText(postingTitle);
	    	if("".equals(postingTitle)) {
	    		findViewById(R.id.postingTitleLabel).setVisibility(View.GONE);
	    	}else{
	    		findViewById(R.id.postingTitleLabel).setVisibility(View.VISIBLE);
	    	}
	    }

	    // Hides the content behind a spinner until applyConversationUpdate handles the first page.
	    setLoadingState(true);
	    
	    sendButton = (Button)findViewById(R.id.sendButton);
	    clearButton = (Button)findViewById(R.id.clearButton);
	    messageInput = (EditText)findViewById(R.id.messageInput);
	    sendCard = (CardView)findViewById(R.id.sendCard);
	    // Listeners are attached before updateSendButton, so the initial empty input already
	    // disables send.
	    setupTextListeners();
	    updateSendButton();
		inputCard = (CardView)findViewById(R.id.inputCard);
		
		final RelativeLayout rootLayout = (RelativeLayout)findViewById(R.id.rootLayout);
		rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Compares the window's root view with the activity's root layout; a gap above 100
				// dp counts as an open keyboard. Taking dpToPx(100) as 300 px, heights of 2000 and
				// 1300 give 700 > 300, so the keyboard is open.
				int heightDiff = rootLayout.getRootView().getHeight() - rootLayout.getHeight();
				boolean isOpen = (heightDiff > AppUtils.dpToPx(100));
				// Acts only on a change of state, because global layout fires on every layout
				// pass.
				if(isOpen != keyboardVisible) {
					keyboardVisible = isOpen;
					if(keyboardVisible) {
						ViewGroup.MarginLayoutParams params = (RelativeLayout.LayoutParams)inputCard.getLayoutParams();
						// Open keyboard: the input card's bottom margin is 5 dp. Closed: it is 20
						// dp and display settings are reapplied. Both cases then scroll to the
						// newest row.
						params.setMargins(AppUtils.dpToPx(5), AppUtils.dpToPx(30), AppUtils.dpToPx(5), AppUtils.dpToPx(5));
						inputCard.setLayoutParams(params);
					}else{
						AppUtils.applyDisplaySettings(MessagingInterface.this);
						ViewGroup.MarginLayoutParams params = (RelativeLayout.LayoutParams)inputCard.getLayoutParams();
						params.setMargins(AppUtils.dpToPx(5), AppUtils.dpToPx(30), AppUtils.dpToPx(5), AppUtils.dpToPx(20));
						inputCard.setLayoutParams(params);
					}
					scrollToBottomDeferred();
				}
			}
		});
	    

	    findViewById(R.id.attachButton).setOnClickListener(this);
	    clearButton.setOnClickListener(this);
	    sendButton.setOnClickListener(this);
	    findViewById(R.id.backButton).setOnClickListener(this);
		findViewById(R.id.listingButton).setOnClickListener(this);
	    findViewById(R.id.blockButton).setOnClickListener(this);
	    findViewById(R.id.userButton).setOnClickListener(this);
	    findViewById(R.id.giftButton).setOnClickListener(this);
	    findViewById(R.id.giftAmountButton1).setOnClickListener(this);
	    findViewById(R.id.giftAmountButton2).setOnClickListener(this);
	    findViewById(R.id.giftAmountButton3).setOnClickListener(this);
	    findViewById(R.id.giftAmountButton4).setOnClickListener(this);
	    ((TextView)findViewById(R.id.fxMessage)).setTypeface(AppUtils.iconTypeface);
	    ((Button)findViewById(R.id.backButton)).setTypeface(AppUtils.iconTypeface);
	    ((Button)findViewById(R.id.listingButton)).setTypeface(AppUtils.iconTypeface);
	    ((Button)findViewById(R.id.sendButton)).setTypeface(AppUtils.iconTypeface);
	    ((Button)findViewById(R.id.giftButton)).setTypeface(AppUtils.iconTypeface);
	    sendButton.setTypeface(AppUtils.appTypeface);
	    clearButton.setTypeface(AppUtils.appTypeface);
	    ((Button)findViewById(R.id.attachButton)).setTypeface(AppUtils.appTypeface);
	    scrollView = (ScrollViewOverscroll)findViewById(R.id.scrollView);
	    // Overscroll events drive paging: onScrollChanged loads the next older page when the list
	    // reaches its top.
	    scrollView.setScrollViewListener(new OverscrollListener() {
            @Override
			public void onOverscrolled(ScrollViewOverscroll scrollView, int x, int y, int oldx, int oldy) {
				MessagingInterface.this.onScrollChanged(scrollView, x, y, oldx, oldy);
			}
		});
	    
	    messageContainer = (RelativeLayout)findViewById(R.id.messageContainer);
	    // Everything below needs the container; without it, no receiver is registered and no
	    // messages load.
	    if(messageContainer == null) {
	    	return;
	    }
	    // Live messages arrive as local broadcasts with action MessageReceived; the receiver is
	    // removed in onDestroy.
	    IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction("MessageReceived");
	    LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, intentFilter);
	    
	    ++AppUtils.messagingSessionCount;
	    sessionId = AppUtils.messagingSessionCount;
	    // First page request; loadedCount is 0 here, so these rows are appended downward.
	    new MessagingInterface.ConversationPoller().execute(new Integer[] { Integer.valueOf(loadedCount) });
	    showUserHeader();
	    // The header image loads independently of the messages and only drives the header
	    // indicators.
	    new MessagingInterface.FxImageLoader().execute(new Integer[] {});
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
		super.onDestroy();
	}

	@Override
	protected void onStart() {
	    super.onStart();
	    isVisible = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		isResumed = true;
		AppUtils.messagingVisible = true;
		AppUtils.applyDisplaySettings(this);
		if(messageInput != null) {
			// Opens the keyboard on the input every time the screen resumes.
			AppUtils.showKeyboard(messageInput, this);
		}
	}
	
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		AppUtils.applyDisplaySettings(this);
	}
	
	@Override
	protected void onPause() {
		isResumed = false;
		AppUtils.messagingVisible = false;
		super.onPause();
	}
	
	@Override
	protected void onStop() {
	    isVisible = false;
	    super.onStop();
	} 
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back presses within 250 ms of the last handled one are swallowed. Otherwise an open
	    // attachment panel is closed first, and only a back press with no panel open leaves the
	    // conversation. The key is always consumed, so the default back handling never runs.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	long timestamp = System.currentTimeMillis();
	    	if(timestamp > lastBackPress + 250) {
	    		lastBackPress = timestamp;
	    		RelativeLayout fullPanel = (RelativeLayout)findViewById(R.id.fullPanel);
	    		if(fullPanel != null && fullPanel.getVisibility() == View.VISIBLE) {
					fullPanel.setVisibility(View.GONE);
					return true;
	    		}else{
	    			leaveConversation();
	    		}
	    	}
	        return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Closes the attachment panel and records gallery mode so a permission grant can retry. On API
	 * 29 and above no storage check is made; below that it proceeds only when
	 * AppUtils.checkPermission(this, 7) passes. The pick comes back to onActivityResult with
	 * request code 4999, and launch failures are ignored.
	 */
	public void openGallery() {
    	hideFullPanel();
    	useCamera = false;
    	
		if(android.os.Build.VERSION.SDK_INT >= 29 || AppUtils.checkPermission(this, 7)) {
			try{
					// get bitmap from Photos app
				Intent intentPhoto = new Intent(Intent.ACTION_GET_CONTENT,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intentPhoto.setType("image/*");
				intentPhoto.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
				startActivityForResult(Intent.createChooser(intentPhoto, "Select a Photo"), 4999);
			} catch (Exception e) {
			}
		}    	
	}
	
	/**
	 * Records camera mode, then launches CProCameraPhoto only when checkPermission(this, 6) passes
	 * and, below API 29, checkPermission(this, 7) passes too. The result returns with request code
	 * 9036, and the photo path is read from AppUtils.capturedPhotoPath.
	 */
	public void openCamera() {
    	hideFullPanel();
    	
    	useCamera = true;
    	if(!AppUtils.checkPermission(this, 6)) {
    	// Camera permission Denied
    	}else if(android.os.Build.VERSION.SDK_INT >= 29 || AppUtils.checkPermission(this, 7)) {
			// open camera with temp photo file
			Intent intent = new Intent(this, CProCameraPhoto.class);
			intent.putExtra("selfieFaceMode", false);
			intent.putExtra("checkNSFW", false);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(intent, 9036);
		} else{
			// Storage permission Denied : Only if android pre-Q
		}	
	}

	/**
	 * A gallery pick is decoded and re-saved on a new thread, so the full-size bitmap work stays
	 * off the UI thread. A camera shot is already a file and goes straight to PhotoUploader.
	 * Cancelled results do nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		super.onActivityResult(requestCode, responseCode, intent);

		if ((requestCode == 4999 || requestCode == 9036) && responseCode == Activity.RESULT_CANCELED) {
			// Image capture canceled
		}else if (requestCode == 4999 && responseCode == Activity.RESULT_OK) {
			new Thread(() -> saveGalleryImage(intent)).start();
		}
		if (requestCode == 9036 && responseCode == Activity.RESULT_OK) {
			if(AppUtils.capturedPhotoPath != null && AppUtils.capturedPhotoPath.length() > 0){
				new PhotoUploader().execute(new String[] {AppUtils.capturedPhotoPath});
			}
		}
	}
	
	/**
	 * Runs off the UI thread. It decodes the picked image through MediaStore; if that returns null
	 * it resolves a file path and, on API 28 and above, decodes it with ImageDecoder. The bitmap
	 * is written as a quality-100 JPEG to the temp photo path, normalized, and passed to
	 * startPhotoUpload on the UI thread. Exceptions at each stage are swallowed.
	 */
	private void saveGalleryImage(Intent imageReturnedIntent) {
		String filePath = "";
		try {
			
			// load to bitmap
			Uri selectedFileUri = imageReturnedIntent.getData();
			Bitmap bitmap = android.provider.MediaStore.Images.Media.getBitmap(getContentResolver(), selectedFileUri);
			if(bitmap == null) {
				String sourcePath = FilePaths.getPath(this, selectedFileUri);
				if(!sourcePath.isEmpty()) {
					File sourceFile = new File(sourcePath);
					// decode from the file path
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
						ImageDecoder.Source source = ImageDecoder.createSource(sourceFile);
						try {
							bitmap = ImageDecoder.decodeBitmap(source);
						} catch (Exception e) {}
					}
				}
			}
			
			// save bitmap to temp photo file
			filePath = AppUtils.getTempPhotoPath(this);
			try { 
				OutputStream fOut = new FileOutputStream(new File(filePath));
				BufferedOutputStream bos = new BufferedOutputStream(fOut);
				// Streams are flushed and closed whether or not compress throws.
				if(bitmap != null) {
					try{
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
						bos.flush();
						bos.close();
						fOut.flush();
						fOut.close();
					} catch (Exception e) {
						bos.flush();
						bos.close();
						fOut.flush();
						fOut.close();
					}
				}
			} catch (Exception e) {
			}
			AppUtils.normalizeImageFile(filePath, 0);
				
		}catch(Exception e){
		}
		
		// The upload starts whenever a temp path was obtained; PhotoUploader's own checks decide
		// whether anything is sent.
		if(filePath != null && filePath.length() > 0) {
			final String uploadPath = filePath;
			runOnUiThread(() -> startPhotoUpload(uploadPath));
		}
	}
	
	/**
	 * Routes the answers of dialogs shown with the tag alert:<code>. A tag without a parsable
	 * number leaves the code at -1 and is ignored. On confirm, 17 blocks the user, 27 sends the
	 * chosen gift and 28 opens the wallet. Cancelling 27 drops the chosen amount.
	 */
	@Override
	public void onDialogResult(String tag, boolean cancel, CharSequence input) {
        if(tag.startsWith("alert:")) {
        	int alertCode = -1;
        	try {
        		alertCode = Integer.parseInt(tag.split(":")[1]);
        	}catch(Exception e) {
        	}
        	if(alertCode >= 0){
        		if(!cancel) {
        			switch(alertCode) {
        			case 17:
        				// Blocking starts the server task, records firstName and location, each
        				// URL-encoded and joined by a comma, in the local block list, tells other
        				// screens through BlockingNewUser, and closes the chat.
        				new AppUtils.BlockUserTask().execute(new String[] { otherUserId });
						AppUtils.blockedUsers.put(otherUserId, AppUtils.urlEncode(firstName)+","+AppUtils.urlEncode(otherLocation));
        				AppUtils.blockedUsersChanged = true;
		        		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("BlockingNewUser").putExtra("blockingUserId", otherUserId));
		        		leaveConversation();
        				break;
        			case 27:
        				showGiftProgress();
        				break;
        			case 28:
        				openWallet();
        				break;
        			}
        		}else{
        			switch(alertCode) {
        			case 27:
        				giftAmount = 0;
        				break;
        			}
        		}
        	}
        }
	}

	/**
	 * One click handler for the buttons registered in onCreate and showGiftPanel; the view id
	 * selects the action.
	 */
	@Override
	public void onClick(final View view) {
		if(view.getId() == R.id.clearButton) { // Clear text
			if(messageInput != null) {
				messageInput.setText("");
			}			
		}else if(view.getId() == R.id.attachButton){ // Open attachment panel
			// The attach button opens the camera and gallery panel through showGiftPanel; the gift
			// button uses toggleGiftPanel instead.
			showGiftPanel();
		}else if(view.getId() == R.id.sendButton){ // Send message
			// Empty input is ignored here; updateSendButton also disables the button while the
			// input is empty.
			if(!messageInput.getText().toString().equals("")) {
				sendTextMessage(messageInput.getText().toString(), false);
			}
		}else if(view.getId() == R.id.backButton){ // Leave conversation
			leaveConversation();
		}else if(view.getId() == R.id.listingButton){ // View posting
			openListing();
		}else if(view.getId() == R.id.blockButton){ // Block User
			confirmBlockUser();
		}else if(view.getId() == R.id.userButton){ // View User
			openUserStories();
		}else if(view.getId() == R.id.fullPanel){ // Close Full Panel
			hideFullPanel();
		}else if(view.getId() == R.id.cameraButton){ // Open Camera
			openCamera();
		}else if(view.getId() == R.id.galleryButton){ // Open Gallery
			openGallery();
		}else if(view.getId() == R.id.giftButton){ // Gift Panel
			toggleGiftPanel();
		}else if(view.getId() == R.id.giftAmountButton1
				|| view.getId() == R.id.giftAmountButton2
				|| view.getId() == R.id.giftAmountButton3
				|| view.getId() == R.id.giftAmountButton4
				) { // gift amount buttons
			onGiftAmountClicked(view);
		}
	}
	
	/**
	 * Fills the header with firstName and the peer's location; each view is null-checked before
	 * use.
	 */
	private void showUserHeader() {
		RelativeLayout layoutHeader = (RelativeLayout)findViewById(R.id.userHeader);
		if(layoutHeader != null) {
			layoutHeader.setVisibility(View.VISIBLE);
		}
		TextView labelName = (TextView)findViewById(R.id.userNameLabel);
		if(labelName != null) {
			labelName.setText(firstName);
		}
		TextView labelLocation = (TextView)findViewById(R.id.userLocationLabel);
		if(labelLocation != null) {
			labelLocation.setText(otherLocation);
		}
	}

	/**
	 * Posting ids with the prefix dt_ are rewritten to dt_ plus the other user's id before
	 * opening. The listing screen gets its single id through the shared AppUtils.listingIds at
	 * index 0.
	 */
	private void openListing() {
		if(postingId.startsWith("dt_")) {
			postingId = "dt_" + otherUserId;
		}
		AppUtils.listingIds = new ArrayList<>(Arrays.asList(new String[] { postingId }));
		Intent intent = new Intent(this, CProListingDisplay.class);
		intent.putExtra("iListing", 0);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, 9011);
	}

	private void openUserStories() {
		AppUtils.hideKeyboard(this);
		if(!"".equals(otherUserId)) {
			// Ids that do not parse to 0 or more fall back to -1 and open nothing.
			int userId = AppUtils.parseIntInRange(otherUserId, -1, -1, Integer.MAX_VALUE);
			if(userId >= 0) {
				Intent intent = new Intent(this, UsersStoriesAndListings.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("user_id", userId);
				intent.putExtra("first_name", firstName);
				startActivityForResult(intent, 9040,
						ActivityOptionsCompat.makeSceneTransitionAnimation(this, findViewById(R.id.userButton), "userStoriesListingsTransition").toBundle());
			}
		}
	}

	/**
	 * Opening the wallet is left to whatever listens for the OpenWalletView local broadcast.
	 */
	private void openWallet() {
		Intent intent = new Intent("OpenWalletView");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	
	// -----------------------------------------------
	private class FxImageLoader extends BackgroundTask {
	
		/**
		 * Bitmap handed from the background step to showFxImage; cleared after use.
		 */
		private Bitmap fxBitmap = null;

		@Override
		public Object doInBackground(Object[] params) {
			return fetchFxImage((Integer[]) params);
		}

		@Override
		public void onPostExecute(Object result) {
			showFxImage((String) result);
		}
		
		/**
		 * Moves headerState from 0 to 1. When it is already above 0, only this update is skipped;
		 * the fetch still runs.
		 */
		@Override
		public void onPreExecute() {
			if(headerState > 0) {
				// skip if already loading or loaded
				return;
			}
			headerState = 1;
		}

		/**
		 * Builds the URL from the peer's image host, the peer id and a four-digit seed. For a
		 * non-negative random value the seed is value % 10000, zero-padded, so 42 becomes 0042 and
		 * each call asks for a different URL. The bitmap loads at most 360×360. headerState
		 * becomes 3 on success and 2 on failure; it is set here on the background thread and read
		 * later in updateProgressIndicators.
		 */
		public String fetchFxImage(Integer... params) {
	    	// fetch the user's fx image
	    	String seed = String.format("%04d", Long.valueOf(AppUtils.randomLong() % 10000L));
	    	String fxImageUrl = "https://"+AppUtils.imageHost(otherUserId)+"/fx/"+otherUserId+"/"+seed;
	    	fxBitmap = BitmapLoader.loadBitmap(fxImageUrl, MessagingInterface.this, 360, 360);
	    	headerState = fxBitmap != null? 3 : 2;
	        return "";
	    }
	    
	    /**
	     * Returns early once leaving. Otherwise it shows a loaded bitmap, drops the reference and
	     * refreshes the header indicators.
	     */
	    public void showFxImage(String result) {
	    	if(leaving) return;
	        
	        // do something with the result on the main (UI) thread
	        if(fxBitmap != null) {
	        	final ImageView fxImageView = (ImageView)findViewById(R.id.fxImage);
	        	fxImageView.setImageBitmap(fxBitmap);
	        }
	        fxBitmap = null;
	        updateProgressIndicators();
	    }
	}

	/**
	 * Acts only after loading ends. It hides the header spinner and shows the fx message for state
	 * 2 or the coin card for state 3; states 0 and 1 change nothing.
	 */
	private void updateProgressIndicators() {
		if(headerState > 1) {
			final ProgressBar progressSpinner = (ProgressBar)findViewById(R.id.headerProgress);
			progressSpinner.setVisibility(View.INVISIBLE);
			final CardView coinCard = (CardView)findViewById(R.id.coinCard);
			final TextView fxMessage = (TextView)findViewById(R.id.fxMessage);
			fxMessage.setVisibility(headerState == 2? View.VISIBLE : View.INVISIBLE);
			coinCard.setVisibility(headerState == 3? View.VISIBLE : View.INVISIBLE);
		}
	}

	
	// -----------------------------------------------
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() 
    {
        // Broadcasts are ignored after leaving; only MessageReceived carries msg_components.
        @Override
        public void onReceive(Context context, Intent intent) 
        {
			if(leaving) return;
        	
	        String action = intent.getAction();
	        if(action == null) return;
	        
	        if(action.equals("MessageReceived")) {
	        	String msg_components = intent.getStringExtra("msg_components");
	        	MessagingInterface.this.onMessageReceived(msg_components);
	        }
        }
    };
    /**
     * Splits the broadcast payload on AppUtils.fieldSeparator and needs at least five fields:
     * field 0 is the encoded text, 1 the conversation id and 4 the recipient. Only messages for
     * this conversation and this user are shown. They are re-packed into the four-field line that
     * addMessageLine expects, with the peer as sender and the local clock as timestamp.
     */
    private void onMessageReceived(String msg_components)
    {
		String[] messageComps = msg_components.split(AppUtils.fieldSeparator);	
		if(messageComps.length >= 5) {
			// get message text
			String messageText = AppUtils.decode(messageComps[0]);
			// get conversation and recipient
			String messageFrom = messageComps[1];
			String messageTo = messageComps[4];
			// ensure the message belongs to this conversation and is addressed to the current user
			if(messageFrom.equals(conversationId) && messageTo.equals(AppUtils.currentUser.name)) {
				// An image message arms hasNewMms, so its thumbnail scrolls into view once
				// downloaded.
				if(messageText.contains("#mms:")) {
					hasNewMms = true;
				}
				long timestamp = System.currentTimeMillis() / 1000;
			    String[] linkMessageComps = {otherUserId, AppUtils.currentUser.name, "" + timestamp, messageText};
				addMessageLine(TextUtils.join(AppUtils.fieldSeparator, linkMessageComps), false);
			}
		}
    }
	
	// -----------------------------------------------
	private class ConversationPoller extends BackgroundTask {

		@Override
		public Object doInBackground(Object[] params) {
			return fetchMessages((Integer[]) params);
		}

		@Override
		public void onPostExecute(Object result) {
			handleMessagesResponse((String) result);
		}

	    /**
	     * Clears hasMoreMessages, so scrolling cannot start a second page request while this one
	     * runs.
	     */
	    @Override
		public void onPreExecute() {
			hasMoreMessages = false;
		}

		/**
		 * Posts the user name, pendingId, conversation id, an action code and the page offset to
		 * the conversation endpoint, then returns the raw body. params[0] is the number of
		 * messages already loaded.
		 */
		public String fetchMessages(Integer... params) {
	    	int pageIndex = (Integer)params[0];
	    	// prepare params
	    	HashMap content = new HashMap();
	        content.put("u", AppUtils.currentUser.name);
	        content.put("s", AppUtils.currentUser.pendingId);
	        content.put("c", conversationId);
	        content.put("a", "r");
	        content.put("i", ""+pageIndex);
	        String url = "https://"+AppUtils.serverHost+"/msg/cnv.x";
	        
	        return HttpRequests.request("POST", url, content);
	    }
	    
	    /**
	     * Responses without the :done: marker are dropped, and the spinners stay as they are.
	     */
	    public void handleMessagesResponse(String result) {
	    	if(leaving) return;
	        
	        // do something with the result on the main (UI) thread
	        if(result.contains(":done:")) {
	    		applyConversationUpdate(result);
	        }
	    }
	    
	}

	/**
	 * Parses one page. Records are split on AppUtils.recordSeparator and walked from last to
	 * first; each is either the N_MESSAGES count record or a message line. On the first page
	 * (loadedCount 0), rows chain downward from the loading row. Later pages build a second chain
	 * under the loading row, and the previous first row is re-anchored below it, so older messages
	 * appear above.
	 */
	private void applyConversationUpdate(String response) {
		setLoadingMoreVisible(false);
        boolean loadDirection = loadedCount > 0; // true: older messages are inserted above the current ones
        int firstLoadedId = 0;
        
        // For an older page the chain starts at the loading row. It remembers which row used to
        // sit directly under that row and resets the separator clock, so the page opens with a
        // date row.
        if(loadDirection) {
        	lastLayoutId = loadingMoreId;
        	firstLoadedId = firstNewId;
        	lastGiftTime = -1;
        }
        
       	String[] messages = response.split(AppUtils.recordSeparator);
       	for(int i=messages.length - 1; i>=0; --i) {
       		String message = messages[i];
       		
            // The count record has the form N_MESSAGES:<n>::TOTAL_MESSAGES:<t>. With n 20 and t
            // 45, loadedCount becomes 20 and more pages remain. Numbers that cannot be parsed
            // count as 0.
            if(message.startsWith("N_MESSAGES")) {
            	String[] indexComps = message.split("::");
            	if(indexComps.length >= 2) {
            		int messageCount = AppUtils.parseIntInRange(indexComps[0].replace("N_MESSAGES:", ""), 0, 0, Integer.MAX_VALUE);
            		int totalCount = AppUtils.parseIntInRange(indexComps[1].replace("TOTAL_MESSAGES:", ""), 0, 0, Integer.MAX_VALUE);
            		loadedCount += messageCount;
                	if(loadedCount < totalCount) {
                		hasMoreMessages = true;
                	}
            	}
            }else if(message.contains(AppUtils.fieldSeparator)) {
            	addMessageLine(message, loadDirection);
            }
            
       	}
       	
       	if(loadDirection) {
       		// Placing the old first row below the last inserted older row joins the two chains.
       		// The scroll is posted so it runs after layout and keeps the previously top row in
       		// view.
       		final RelativeLayout targetLayout = (RelativeLayout)messageContainer.findViewById(firstLoadedId);
       		if(targetLayout != null) {
    			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)targetLayout.getLayoutParams();
    			param.addRule(RelativeLayout.BELOW, lastLayoutId);
 				scrollView.post(() -> {
 					scrollToLayout(targetLayout);
 				});
       		}
        }
       	
        // Shows the content after every handled page, including the first.
        setLoadingState(false);
	}

	/**
	 * Scrolls so the row sits 75 px below the top edge, clamped at 0; a row whose top is at 60
	 * scrolls to 0.
	 */
	private void scrollToLayout(RelativeLayout layout) {
		int scrollY = layout.getTop() - 75;
		scrollView.scrollTo(0, scrollY < 0? 0 : scrollY);
	}
	
	/**
	 * Renders one line of the form sender, recipient, seconds timestamp, text, joined by
	 * AppUtils.fieldSeparator. A line with fewer than four fields adds nothing but still scrolls.
	 * direction false appends newer rows at the bottom; true inserts into the older-page chain.
	 */
	private void addMessageLine(String line, boolean direction) {
        String[] lineComps = line.split(AppUtils.fieldSeparator);
        if(lineComps.length >= 4) {
            // get message info
        	String timeString = lineComps[2];
        	long timestamp = 0;
        	// A timestamp that cannot be parsed stays 0, which suppresses the date row.
        	try {
        		timestamp = Long.parseLong(timeString);
        	}catch(Exception e) {}
        	boolean isCurrentUser = lineComps[0].equals(AppUtils.currentUser.name);
        	String messageString = lineComps[3];

        	// Each direction keeps its own separator clock. A row more than 3600 s after the last
        	// separator gets a new one: with lastTime 1000, a message at 4700 adds a row and one
        	// at 4500 does not. The first separator has a 5 dp top margin, later ones 15 dp.
        	long lastTime = direction? lastGiftTime : lastDateTime;
        	int topMargin =  lastTime < 0? 5 : 15;
    		if(timestamp > 0 && (timestamp - lastTime) > 3600) {
    			if(direction) {
    				lastGiftTime = timestamp;
    			}else{
    				lastDateTime = timestamp;
    			}
	    		RelativeLayout dateLayout = addBubbleLayout(true, false, topMargin, 0, 10, direction, false);
	    		addTextBubble(dateLayout, formatTimestamp(timeString), true, false);
	    	}
            
            // add: gift message
           	if(messageString.contains(giftSuffix)) {
	        	RelativeLayout container = addBubbleLayout(false, isCurrentUser, 10, 0, 10, direction, true);
	        	addGiftBubble(container, messageString, isCurrentUser);
           	// add: image message
           	}else if(messageString.startsWith("#mms:")) {
           		handleMmsPart(messageString, isCurrentUser, direction);
           	// add: text message
            }else{
            	RelativeLayout container = addBubbleLayout(false, isCurrentUser, 10, 0, 10, direction, false);
            	addTextBubble(container, messageString, false, isCurrentUser);
            }
        	
        }
	        
        // Only newer rows scroll to the bottom; older pages keep the position set in
        // applyConversationUpdate.
        if(!direction) scrollToBottomDeferred();
	}

	/**
	 * Fills a gold bubble with a 60 dp gift icon and a bold amount line under it. The children's
	 * ids are the bubble id plus 200000 and plus 100000.
	 */
	private void addGiftBubble(RelativeLayout layout, String messageString, boolean isCurrentUser) {

        final int imageId = layout.getId() + 200000;
        final int textId = layout.getId() + 100000;
        
        // gift image
        final ImageView image = new ImageView(this);
        image.setId(imageId);
        RelativeLayout.LayoutParams layoutA = new RelativeLayout.LayoutParams(AppUtils.dpToPx(60), AppUtils.dpToPx(60));
    	layoutA.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	image.setLayoutParams(layoutA);
    	image.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.gift_icon, null));
        layout.addView(image);
        
        // extract gift text for status
    	String statusText = isCurrentUser? "gift sent" : "gift received";
    	// Captures the digits and commas just before giftSuffix. For text ending in sent you 1,500
    	// followed by giftSuffix, the amount is 1,500; with no match, only the coin label is
    	// shown.
    	Pattern pattern = Pattern.compile(" ([0-9,]+?)"+giftSuffix);
    	Matcher m = pattern.matcher(messageString);
    	String valueText = "cPro Coins";
        if(m.find()) {
        	valueText = m.group(1)+" cPro Coins";
        }
        
        // gift text
        final TextView text = new TextView(this);
        text.setId(textId);
        RelativeLayout.LayoutParams layoutT = new RelativeLayout.LayoutParams(
    			RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	layoutT.addRule(RelativeLayout.BELOW, image.getId());
    	text.setLayoutParams(layoutT);
		text.setGravity(Gravity.CENTER);
    	text.setTextColor(Color.parseColor("#000000"));
		text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		text.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        text.setText(AppUtils.fromHtml("<b>"+valueText+"</b><br><small>"+statusText+"</small>"));
        layout.addView(text);
	}

	/**
	 * Image message text has the form #mms:<server>::<name>; anything other than exactly two parts
	 * after splitting on :: is ignored. The part of the name before the first dot keys both the
	 * local cache and pendingImageLayouts, and the full name plus .jpg forms the download URL. A
	 * cached file shows at once; otherwise a placeholder bubble with a progress bar is added and a
	 * download is queued.
	 */
	private void handleMmsPart(String messageString, boolean isCurrentUser, boolean direction) {
    	// get the server and image
    	messageString = messageString.replace("#mms:", "");
    	String[] mmsComps = messageString.split("::");
    	if(mmsComps.length == 2) {
    		String serverName = mmsComps[0];
    		String imageName = mmsComps[1];
    		String[] imageParts = imageName.split("\\.");
    		// The cache key is the random file name that PhotoUploader gave the local copy,
    		// because the uploaded message appends a dot and the server reply to that name. The
    		// sender's own photos are therefore found in the cache.
    		String thumbnailName = imageParts[0]; // without ext
			String filename = imageName + ".jpg";
            String imageUrl = "https://"+serverName+"/mp/"+filename;
    		String imagePath = AppUtils.getMessageImagePath(this, thumbnailName);
    		File file = new File(imagePath);
			if(file.exists()) {
				Bitmap thumbnail = AppUtils.loadBitmap(imagePath, maxImageSize, maxImageSize);
            	if(thumbnail != null) {
            		String layoutId = addPhotoBubble(isCurrentUser, thumbnail, imagePath, direction);
            		if(layoutId.length() > 0) {
            			setImageProgress(layoutId, false);
            		}
            	}
			}else{
            	RelativeLayout container = addBubbleLayout(false, isCurrentUser, 10, 0, 5, direction, false);
        		addImageBubble(container, null, true, "");
        		pendingImageLayouts.put(thumbnailName, ""+container.getId());
            	downloadMmsImage(thumbnailName, imageUrl);
			}
    	}
	}

	/**
	 * Adds the current user's photo bubble at the bottom, first adding a date row under the same
	 * 3600 s rule as addMessageLine. Returns the bubble id as a string and runs on the UI thread
	 * through storeResultPath.
	 */
	private String addOutgoingPhoto(Bitmap thumbnail, String imagePath) {
		long timestamp = System.currentTimeMillis() / 1000;
    	long lastTime = lastDateTime;
    	int topMargin =  lastTime < 0? 5 : 15;
    	if(timestamp > 0 && (timestamp - lastTime) > 3600) {
    		lastDateTime = timestamp;
    		RelativeLayout dateLayout = addBubbleLayout(true, false, topMargin, 0, 10, false, false);
    		addTextBubble(dateLayout, formatTimestamp("" + timestamp), true, false);
    	}
    	
    	return addPhotoBubble(true, thumbnail, imagePath, false);
	}
	
	/**
	 * Wraps addImageBubble in a new bubble and returns its id as a string for setImageProgress;
	 * the progress bar starts visible.
	 */
	private String addPhotoBubble(boolean isCurrentUser, Bitmap thumbnail, String imagePath, boolean direction) {
        RelativeLayout container = addBubbleLayout(false, isCurrentUser, 10, 0, 5, direction, false);
		addImageBubble(container, thumbnail, true, imagePath);
        if(!direction) scrollToBottomDeferred();
		return ""+container.getId();
	}

	/**
	 * Replaces a placeholder once its download finishes. The image view is resized with
	 * fitImageSize and the file is recorded so a tap opens it; a null thumbnail gives a 1×1 view.
	 * The progress bar keeps its placeholder width.
	 */
	private void updateImageBubble(RelativeLayout layout, Bitmap thumbnail, String imagePath) {

        final int imageId = layout.getId() + 100000;
    	int width = thumbnail != null? thumbnail.getWidth() : 1;
    	int height = thumbnail != null? thumbnail.getHeight() : 1;
        int[] imageSize = fitImageSize(width, height);
    	width = thumbnail != null? imageSize[0] : 1;
    	height = thumbnail != null? imageSize[1] : 1;

        final ImageView imageView = (ImageView)layout.findViewById(imageId);
        if(imageView != null) {
        	RelativeLayout.LayoutParams layoutA = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
    		layoutA.width = width;
    		layoutA.height = height;
        	imageView.setLayoutParams(layoutA);
        	imageView.setImageBitmap(thumbnail);
        	imageFileNames.put(""+imageId, imagePath);
        }
	}

    /**
     * Creates the image view at bubble id + 100000 and a 2 dp progress bar at + 200000 below it.
     * Without a thumbnail, fitImageSize(1, 1) supplies a square's width and the height is forced
     * to 1, so the placeholder is a full-width 1 px strip with the bar underneath. A tap opens the
     * full photo through imageFileNames.
     */
    private void addImageBubble(RelativeLayout layout, Bitmap thumbnail, boolean showLoading, String imagePath) {

        final int imageId = layout.getId() + 100000;
    	final int progressId = layout.getId() + 200000;
    	int width = thumbnail != null? thumbnail.getWidth() : 1;
    	int height = thumbnail != null? thumbnail.getHeight() : 1;
        int[] imageSize = fitImageSize(width, height);
    	width = imageSize[0];
    	height = thumbnail != null? imageSize[1] : 1;

        final ImageView image = new ImageView(this);
        image.setId(imageId);
        RelativeLayout.LayoutParams layoutA = new RelativeLayout.LayoutParams(width, height);
    	image.setLayoutParams(layoutA);
    	image.setImageBitmap(thumbnail);
    	layout.setPadding(0, 0, 0, 1);
        layout.addView(image);
        imageFileNames.put(""+imageId, imagePath);
        image.setOnClickListener(new OnClickListener() { public void onClick(View view) {
        	openFullSizePhoto(view.getId());
        } });

        final ProgressBar progressSpinner = (ProgressBar)getLayoutInflater().inflate(R.layout.progress_bar_horizontal, null);
        progressSpinner.setId(progressId);
        RelativeLayout.LayoutParams layoutB = new RelativeLayout.LayoutParams(
    			width, AppUtils.dpToPx(2));
    	layoutB.addRule(RelativeLayout.BELOW, image.getId());
    	layoutB.setMargins(0, thumbnail != null? AppUtils.dpToPx(5) : 0, 0, 0);
    	progressSpinner.setLayoutParams(layoutB);
    	progressSpinner.setVisibility(showLoading? View.VISIBLE : View.GONE);
        layout.addView(progressSpinner);
    }
    
    /**
     * Adds a centered text view at bubble id + 100000. Link style, used for date rows, is 14 dp
     * black HTML text. Ordinary text is 16 dp plain text, white on outgoing bubbles and black on
     * incoming ones.
     */
    private void addTextBubble(RelativeLayout layout, String messageString, boolean linkStyle, boolean isCurrentUser) {

        final int textId = layout.getId() + 100000;

        final TextView text = new TextView(this);
        text.setId(textId);
        RelativeLayout.LayoutParams layoutC = new RelativeLayout.LayoutParams(
    			RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	text.setGravity(Gravity.CENTER);
		text.setLayoutParams(layoutC);
		text.setTextColor(!isCurrentUser || linkStyle? Color.argb(255,0,0,0) : Color.argb(255,255,255,255));
    	text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, linkStyle? 14 : 16);
		text.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        text.setText(linkStyle? AppUtils.fromHtml(messageString) : messageString);
        layout.addView(text);
    }
    
    /**
     * Creates one bubble row and links it into a chain. Newer rows take ids from nextViewId and go
     * below topLayoutId; older rows take ids from nextReplyId and go below lastLayoutId. Non-link
     * bubbles get a BubbleTail with the next id, and the chain end moves to the last id used, so
     * the following row sits below the tail. Link rows are transparent and centered; other rows
     * are blue and right-aligned for the current user, grey and left-aligned for the peer, or gold
     * when paidStyle.
     */
    private RelativeLayout addBubbleLayout(boolean linkStyle, boolean isCurrentUser, int topMargin, int bottomMargin, int sideMargin, boolean direction, boolean paidStyle) {

        // The first bubble ever created adds the loading row, which becomes the head of the chain.
        if(topLayoutId == 0) {
        	// add loadingMoreLayout
        	addLoadingMoreRow();
        }
        
        final int layoutId;
        int aboveId;
        if(!direction) {
        	layoutId = nextViewId + 1;
	       	nextViewId = layoutId;
	       	aboveId = topLayoutId;
	    } else{
	    	layoutId = nextReplyId + 1;
	       	nextReplyId = layoutId;
	       	aboveId = lastLayoutId;
	    }
        
        // The row placed directly under the loading row is recorded so a later older page can
        // re-anchor it.
        if(aboveId == loadingMoreId) {
        	firstNewId = layoutId;
        }

        final int bottomMarginPx = AppUtils.dpToPx(bottomMargin);
        int topMarginPx = AppUtils.dpToPx(topMargin);

        RelativeLayout layout = new RelativeLayout(this);
        layout.setId(layoutId);
        RelativeLayout.LayoutParams layoutA = new RelativeLayout.LayoutParams(
    			RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutA.addRule(RelativeLayout.BELOW, aboveId);
        layout.setBackgroundResource(R.drawable.rounded_background);
        // mutate() gives this bubble its own drawable state, so setting its color does not recolor
        // other views that use the same resource.
        GradientDrawable layoutBackground = (GradientDrawable)layout.getBackground().mutate();
        int backgroundColor;
        if(linkStyle) {
        	backgroundColor = Color.parseColor("#00FFFFFF");
        	// Rules such as CENTER_HORIZONTAL and ALIGN_PARENT_* are on for any non-zero value;
        	// aboveId is non-zero once the loading row exists.
        	layoutA.addRule(RelativeLayout.CENTER_HORIZONTAL, aboveId);
        }else{
	        if(isCurrentUser) {
	        	backgroundColor = Color.parseColor("#077DFF");
	        	layoutA.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, aboveId);
	        }else{
	        	backgroundColor = Color.parseColor("#E6E5EB");
	        	layoutA.addRule(RelativeLayout.ALIGN_PARENT_LEFT, aboveId);
	        }
	        if(paidStyle) {
	        	backgroundColor = Color.parseColor("#FFD700");
	        }
        }
        layoutBackground.setColor(backgroundColor);
        if(linkStyle) {
        	layoutA.bottomMargin = bottomMarginPx;
        }
        layoutA.topMargin = topMarginPx;
        layout.setLayoutParams(layoutA);
        // Padding is 5 dp top and bottom and sideMargin dp on each side.
        final int vertMarginPx = AppUtils.dpToPx(5);
        final int sideMarginPx = AppUtils.dpToPx(sideMargin);
        layout.setPadding(sideMarginPx, vertMarginPx, sideMarginPx, vertMarginPx);
        messageContainer.addView(layout);

        if(!linkStyle) {
        	// The tail's size and margins are raw pixels, not dp.
        	final int tailWidth = 42;
        	final int tailHeight = 13;

        	BubbleTail bubbleTail = new BubbleTail(this, null, backgroundColor, tailWidth, tailHeight, isCurrentUser);

        	int tailId;
            if(!direction) {
            	tailId = nextViewId + 1;
    	       	nextViewId = tailId;
    	    }else{
    	    	tailId = nextReplyId + 1;
    	       	nextReplyId = tailId;
    	    }
            bubbleTail.setId(tailId);
            RelativeLayout.LayoutParams layoutB = new RelativeLayout.LayoutParams(42, 13);
            layoutB.addRule(RelativeLayout.BELOW, layout.getId());
            // The tail hangs under the bubble's right edge for outgoing messages and its left edge
            // for incoming ones. For non-link bubbles the requested bottom margin is applied to
            // the tail rather than the bubble.
            layoutB.addRule(isCurrentUser? RelativeLayout.ALIGN_RIGHT : RelativeLayout.ALIGN_LEFT, layout.getId());
            layoutB.setMargins(4, 0, 4, bottomMarginPx);
        	bubbleTail.setLayoutParams(layoutB);
        	messageContainer.addView(bubbleTail);
        }

        // The chain end becomes the last id allocated, which is the tail when there is one;
        // hideImageLayout relies on the tail having the bubble id + 1.
        if(direction) {
        	lastLayoutId = nextReplyId;
        }else{
        	topLayoutId = nextViewId;
        }
        
        return layout;
    }

	// --------------------------------------------
    public class BubbleTail extends View {

    	/**
    	 * Fill color matches the bubble; round joins and caps smooth the curved edge.
    	 */
    	private Paint paint;
    	float bubbleWidth;
    	float bubbleHeight;
    	boolean isOutgoing;
    	
        /**
         * Not focusable, so it never takes focus from the input. width and height are pixels that
         * bound the drawing.
         */
        public BubbleTail(Context context, AttributeSet attrs, int color, int width, int height, boolean outgoing) {
            super(context, attrs);
            setFocusable(false);
            setFocusableInTouchMode(false);
            setupPaint(color);
            this.bubbleWidth = width;
            this.bubbleHeight = height;
            isOutgoing = outgoing;
        }

        // --------------------------------------------
        private void setupPaint(int color) {
        	paint = new Paint();
        	paint.setColor(color);
        	paint.setAntiAlias(true);
        	paint.setStrokeWidth(1);
        	paint.setStyle(Paint.Style.FILL_AND_STROKE);
        	paint.setStrokeJoin(Paint.Join.ROUND);
        	paint.setStrokeCap(Paint.Cap.ROUND);
        }

        /**
         * Draws a curved triangle inside the width×height box: a top edge from startX to lineX, a
         * quadratic curve down to the bottom corner (toX, height), and a second curve back to
         * startX. For an outgoing 42×13 tail, startX is 0, lineX 33.6 and toX 42, with control
         * points (20.16, 6.5) and (10.5, 11.7). An incoming tail mirrors this, starting at 42 with
         * lineX 8.4 and ending at 0.
         */
        @Override
        protected void onDraw(Canvas canvas) {

        	float startX = bubbleWidth;
        	float lineX = bubbleWidth * 0.8f;
        	float toY = bubbleHeight;
        	float toX;
        	if(!isOutgoing) {
        		lineX = startX - lineX;
        		toX = 0f;
        	}else{
        		toX = startX;
        		startX = 0f;
        	}
        	float c1X = startX + (lineX - startX)*0.6f;
        	float c1Y = 0f + (toY - 0f)*0.50f;
        	float c2X = startX + (toX - startX)*0.25f;
        	float c2Y = 0f + (toY - 0f)*0.9f;
        	
        	Path path = new Path();
        	path.moveTo(startX, 0f);            // draw Line A
        	path.lineTo(lineX, 0f);
        	path.quadTo(c1X, c1Y, toX, toY);    // draw Bezier Arc B
        	path.quadTo(c2X, c2Y, startX, 0f);  // draw Bezier Arc C
        	canvas.drawPath(path, paint);

        }
        
    }
    
    // -----------------------------------------------
    private void openFullSizePhoto(int viewId) {
    	// Looks up the tapped view's file in imageFileNames and opens FullSizePhotoView with it;
    	// placeholders registered with an empty path open nothing.
    	final ImageView imageView = (ImageView)messageContainer.findViewById(viewId);
        if(imageView != null) {
        	String keyString = ""+imageView.getId();
        	if(imageFileNames.containsKey(keyString)) {
        		String imageName = (String)imageFileNames.get(keyString);
        		if(imageName.length() > 0) {
			        Intent messagingIntent = new Intent(this, FullSizePhotoView.class);
			        messagingIntent.putExtra("imageFileName", imageName);
			        startActivity(messagingIntent);
        		}
        	}
        }
    }
    
    // -----------------------------------------------
    private void downloadMmsImage(String thumbnailImage, String sourceUrl) {
		// Once leaving is set, pending retries stop here.
		if(leaving) {
			return;
		}
    	
    	// At most maxConcurrentUploads downloads run at once. Beyond that the request re-queues
    	// itself on the main looper every 100 ms until a slot frees.
    	if(pendingUploads >= maxConcurrentUploads) {
    		new Handler(Looper.getMainLooper()).postDelayed(() -> {
    			retryImageDownload(thumbnailImage, sourceUrl);
            }, 100);
    	}else{
	    	++pendingUploads;
    		new ThumbnailLoader().execute(new String[] {thumbnailImage, sourceUrl});
    	}
    }

    /**
     * Re-enters downloadMmsImage, which checks leaving and the slot count again.
     */
    private void retryImageDownload(String thumbnailImage, String sourceUrl) {
		downloadMmsImage(thumbnailImage, sourceUrl);
	}
    
	// --------------------------------------------
	private class ThumbnailLoader extends BackgroundTask {

	    /**
	     * Set by the background step and read on the UI thread by onThumbnailLoaded.
	     */
	    private Bitmap thumbnail = null;
		/**
		 * Image name used both as the cache key and as the pendingImageLayouts key.
		 */
		String imagePath = "";
		String localPath = "";

		@Override
		public Object doInBackground(Object[] params) {
			return loadThumbnail((String[]) params);
		}

		@Override
		public void onPostExecute(Object result) {
			onThumbnailLoaded((String) result);
		}

		@Override
		public void onPreExecute() {
		}
	    
	    /**
	     * Downloads the image, scaled to at most maxImageSize on each side, and caches it at
	     * localPath; a failed download leaves thumbnail null.
	     */
	    public String loadThumbnail(String... params) {
	    	
	    	imagePath = params[0];
	    	String imageUrl = params[1];
	    	localPath = AppUtils.getMessageImagePath(MessagingInterface.this, imagePath);

	    	// query the server to fetch image
	    	thumbnail = AppUtils.loadBitmap(imageUrl, maxImageSize, maxImageSize);
	    	if(thumbnail != null) {
				// cache the downloaded bitmap
				AppUtils.saveBitmap(thumbnail, localPath);
	    	}
	    	
	        return "";
	    }
	    
		/**
		 * Frees a download slot, then finds the placeholder bubble through pendingImageLayouts. A
		 * loaded image fills the bubble and hides its progress bar; a failed one collapses the
		 * whole row.
		 */
		public void onThumbnailLoaded(String result) {
			if(leaving) return;
			
			// The slot is released before any lookup, so a failed download still frees it.
			--pendingUploads;
	        // do something with the result on the main (UI) thread
			String keyString = imagePath;
			if(pendingImageLayouts.containsKey(keyString)) {
		        String layoutId = (String)pendingImageLayouts.get(keyString);
	        	int targetId = 0;
	        	try {
	        		targetId = Integer.parseInt(layoutId);	        		
	        	}catch(Exception e) {}
	        	// retrieve the relevant layout
	        	RelativeLayout targetLayout = targetId > 0? (RelativeLayout)findViewById(targetId) : null;
				if(targetLayout != null) {
					if(thumbnail != null) {
						// add image Bubble
						updateImageBubble(targetLayout, thumbnail, localPath);
						setImageProgress(""+targetId, false);
						if(hasNewMms) { // ensure we can see new pictures only
							hasNewMms = false;
							scrollToBottomDeferred();
						}
					}else{
						// hide layout
						hideImageLayout(targetLayout);
					}
				}
			}
		}

	}

	/**
	 * Collapses a row to zero size, margins and padding and hides it, then does the same for its
	 * tail, found at the bubble id + 1 as allocated in addBubbleLayout. Rows below stay chained to
	 * the collapsed views.
	 */
	private void hideImageLayout(RelativeLayout targetLayout) {
		RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams)targetLayout.getLayoutParams();
		imageParams.height = 0;
		imageParams.width = 0;
		imageParams.bottomMargin = 0;
		imageParams.topMargin = 0;
		targetLayout.setLayoutParams(imageParams);
		targetLayout.setPadding(0, 0, 0, 0);
		targetLayout.setVisibility(View.INVISIBLE);
		View bubbleTail = (BubbleTail)messageContainer.findViewById(targetLayout.getId()+1);
		RelativeLayout.LayoutParams tailParams = (RelativeLayout.LayoutParams)bubbleTail.getLayoutParams();
		tailParams.height = 0;
		tailParams.width = 0;
		tailParams.bottomMargin = 0;
		tailParams.topMargin = 0;
		bubbleTail.setLayoutParams(tailParams);
		bubbleTail.setPadding(0, 0, 0, 0);
		bubbleTail.setVisibility(View.INVISIBLE);
	}

	/**
	 * Takes a bubble id as a string; an id that cannot be parsed or is not found does nothing. The
	 * progress bar lives at the bubble id + 200000.
	 */
	private void setImageProgress(String layoutId, boolean visible) {
    	int targetId = 0;
    	try {
    		targetId = Integer.parseInt(layoutId);	        		
    	}catch(Exception e) {}
    	// retrieve the relevant layout
    	RelativeLayout targetLayout = targetId > 0? (RelativeLayout)findViewById(targetId) : null;
    	if(targetLayout != null) {
	    	final ProgressBar progressSpinner = (ProgressBar)targetLayout.findViewById(targetId+200000);
	    	if(progressSpinner != null) {
	    		progressSpinner.setVisibility(visible? View.VISIBLE : View.GONE);
	    	}
    	}   	
    }

	/**
	 * Swaps the full-screen spinner and the content; INVISIBLE keeps the content measured while it
	 * is hidden.
	 */
	private void setLoadingState(boolean loading) {
		ProgressBar contentLoader = (ProgressBar)findViewById(R.id.contentLoader);
		RelativeLayout contentWrapper = (RelativeLayout)findViewById(R.id.contentWrapper);
		if(contentLoader != null) contentLoader.setVisibility(loading? View.VISIBLE : View.GONE);
		if(contentWrapper != null) contentWrapper.setVisibility(loading? View.INVISIBLE : View.VISIBLE);
	}
	
	private void scrollToBottom() {
		scrollView.fullScroll(View.FOCUS_DOWN);
	}
	
	/**
	 * Posting defers the scroll until after the pending layout pass, so a newly added row's height
	 * is counted.
	 */
	private void scrollToBottomDeferred() {
		if(scrollView != null) {
			scrollView.post(() -> scrollToBottom());
		}
	}
	
	// -----------------------------------------------
	private class MessageSender extends BackgroundTask {
		
		/**
		 * Error text from the server without its error: prefix; empty on success.
		 */
		String sendResult = "";

		@Override
		public Object doInBackground(Object[] params) {
			return buildAndSendMessage((String[]) params);
		}

		@Override
		public void onPostExecute(Object result) {
			onMessageSent((String) result);
		}

	    @Override
		public void onPreExecute() {
		}

		/**
		 * Sends one message as prefix:value fields joined by #_=#. The text and sender label are
		 * URL-encoded individually, then the whole string is encoded again and posted as parameter
		 * p. Fields with no value are still sent empty.
		 */
		public String buildAndSendMessage(String... params) {
	    	String messageText = params[0];

	    	ArrayList sentComps = new ArrayList();
	    	String senderName = AppUtils.urlEncode(AppUtils.currentUser.label);
    		sentComps.add("c:"+conversationId);
    		sentComps.add("u:"+AppUtils.currentUser.name);
    		sentComps.add("k:"+AppUtils.currentUser.extra);
    		sentComps.add("o:"+otherUserId);
    		sentComps.add("t:"+"99");
    		sentComps.add("p:");
    		sentComps.add("r:");
    		sentComps.add("y:");
    		sentComps.add("m:"+AppUtils.urlEncode(messageText));
    		sentComps.add("i:");
    		sentComps.add("e:");
    		sentComps.add("n:"+senderName);
	        String messageUrl = "https://"+AppUtils.serverHost+"/m.x";
	        String postData = TextUtils.join("#_=#", sentComps);
	        HashMap contentMessage = new HashMap();
	        contentMessage.put("p", AppUtils.urlEncode(postData));
	        String response = HttpRequests.request("POST", messageUrl, contentMessage);
	        if(response.startsWith("error:")) sendResult = response.replace("error:", "");
	        return response;
	    }
	    
	    /**
	     * Only errors are shown, because sendTextMessage or the photo path has already added the
	     * row locally.
	     */
	    public void onMessageSent(String result) {
	    	if(leaving) return;
	        
	        // do something with the result on the main (UI) thread
	        if(sendResult.length() > 0) {
				showStatusText(sendResult);
	        }
	    }

	}
	
	/**
	 * Fades the status toast in over 250 ms and schedules the fade-out 8 s after that; null or
	 * empty text shows nothing. The Handler is created inside the animation callback, which runs
	 * on the main thread.
	 */
	private void showStatusText(String message) {
		if(message == null || message.length() == 0) return;
		
		final TextView toast = (TextView)findViewById(R.id.statusToast);
		toast.setText(message);
		toast.setAlpha(0f);
		toast.setVisibility(View.VISIBLE);
		toast.animate().alpha(1f).setDuration(250).setListener(new AnimatorListenerAdapter() {
			@Override public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				new Handler().postDelayed(() -> {
					runOnUiThread(() -> {
						hideStatusText();
					});
				}, 8000);
			}
		});
	}
	
	/**
	 * Fades out over 250 ms, then hides the toast, restores its alpha and clears its text so the
	 * next showStatusText starts clean. Skipped once leaving.
	 */
	private void hideStatusText() {
		if(leaving) {
			return;
		}
		
		final TextView toast = (TextView)findViewById(R.id.statusToast);
		toast.animate().alpha(0f).setDuration(250).setListener(new AnimatorListenerAdapter() {
			@Override public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				toast.setVisibility(View.GONE);
				toast.setAlpha(1f);
				toast.setText("");
			}
		});
	}
	
	// -----------------------------------------------
	private String pickUploadServer() {
		// AppUtils.imageServers is a colon-separated host list, and one host is picked uniformly:
		// with a:b:c, each has a one-in-three chance. An empty string yields a single empty host.
		String[] serversList = AppUtils.imageServers.split(":");
	    Random rand = new Random();
	    int randomNum = rand.nextInt((serversList.length - 0));
	    return serversList[randomNum];
	}  

	// -----------------------------------------------
	private class PhotoUploader extends BackgroundTask {
		
		String resultPath = "";

		@Override
		public Object doInBackground(Object[] params) {
			return uploadPhoto((String[]) params);
		}

		@Override
		public void onPostExecute(Object result) {
			onPhotoUploaded((String) result);
		}

	    @Override
		public void onPreExecute() {
		}

		/**
		 * Runs in the background. It scales and saves the photo under a random 20-character name,
		 * which also adds the local bubble. Then it shows that bubble's progress, disables attach,
		 * uploads to a random server and builds the image message. A response containing - counts
		 * as success.
		 */
		public String uploadPhoto(String... params) {
	    	String originalImage = params[0];
	        if (!"".equals(originalImage)) {
	        	// scale the image to the max dimension and save it
                String filename = AppUtils.randomString(20);
                String[] resultComps = saveAndScaleImage(originalImage, filename);
                String savePath = resultComps[0];
                String resultImage = resultComps[1];
                
                if(savePath.length() > 0 && resultImage.length() > 0) {
	                // upload result and add to conversation
                	pendingPhotoPath = resultImage;
                	runOnUiThread(() -> {
                		setImageProgress(pendingPhotoPath, true);
                		setSendEnabled(false);
                	});
	                // upload the bitmap to server
                	String uploadHost = pickUploadServer();
	                String response = uploadImageToServer(savePath, uploadHost, filename);
	                if(response.contains("-")) {
	                	String serverInfo = "#mms:" + uploadHost + "::" + filename + "." + response;
	                	resultPath = serverInfo;
	                }
                }
	        }
    	   
	        return "";
	    }
	    
		/**
		 * Unless leaving is set, it clears temp photos, hides the progress bar and re-enables
		 * attach. The image message is sent only when the upload succeeded.
		 */
		public void onPhotoUploaded(String result) {
			if(leaving) return;
	        
	        // do something with the result on the main (UI) thread
	        AppUtils.clearTempPhotos();
	        if(!"".equals(resultPath)) {
				new MessageSender().execute(new String[] {resultPath});
	        }
	        setImageProgress(pendingPhotoPath, false);
	        setSendEnabled(true);
		}

	}
	
	private void startPhotoUpload(String imagePath) {
		new PhotoUploader().execute(new String[] {imagePath});
	}
	
	/**
	 * Acts on the attach button: enabled with the accent color, or disabled and grey while a photo
	 * uploads.
	 */
	private void setSendEnabled(boolean enabled) {
		Button sendButton = (Button)findViewById(R.id.attachButton);
		if(sendButton != null) {
			sendButton.setEnabled(enabled);
			sendButton.setTextColor(enabled? AppUtils.accentColor() : Color.parseColor("#888888"));
		}
	}
	
	/**
	 * Fits an image into 67% of screen width, keeping its aspect ratio, and caps the height at 33%
	 * of screen height by narrowing the width to match. On a 1080×1920 screen an 800×600 image
	 * gets 724×543. A 600×800 image hits the cap at 633.6 and gets 475×634. Inputs below 1 count
	 * as 1, and outputs are at least 1.
	 */
	private int[] fitImageSize(float actualWidth, float actualHeight) {
		if(actualWidth < 1) {
			actualWidth = 1;
		}
		if(actualHeight < 1) {
			actualHeight = 1;
		}
		float maxWidth = AppUtils.screenWidth * 0.67f;
		float maxHeight = maxWidth * 1f * actualHeight / (actualWidth * 1f);
		if(maxHeight > AppUtils.screenHeight * 0.33f) {
			maxHeight = AppUtils.screenHeight * 0.33f;
			maxWidth = maxHeight * 1f * actualWidth / (actualHeight * 1f);
		}
		int width = Math.round(maxWidth);
		int height = Math.round(maxHeight);
		return new int[] { width < 1? 1 : width, height < 1? 1 : height };
	}

	/**
	 * Reloads the saved file at most maxImageSize per side, re-encodes it as a quality-100 JPEG
	 * and posts it as a base64 data URI, with the file name as the id. Returns the first line
	 * after result: in the response, or an empty string on any failure.
	 */
	private String uploadImageToServer(String imagePath, String uploadHost, String filename) {
		String postImage = "";
		String postId = filename;
		Bitmap bitmap = AppUtils.loadBitmap(imagePath, maxImageSize, maxImageSize);
		if(bitmap != null) {
			try{
		        ByteArrayOutputStream baos = new ByteArrayOutputStream();
		        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		        byte[] b = baos.toByteArray();
		        postImage = Base64.encodeToString(b, Base64.DEFAULT);
	        }catch(Exception e) {}
		}
        if(postImage.length() > 0) {
        	String jpegImage = "data:image/jpeg;base64,"+postImage;
	        HashMap content = new HashMap();
    		String mmsUrl = "https://"+uploadHost+"/i/msg_pu.x";
        	content.put("image", jpegImage);
        	content.put("id", ""+postId);
	        String response = HttpRequests.request("POST", mmsUrl, content);
        	if(response.startsWith("result:")) {
	        	String[] result_comps = response.replace("result:","").split("\n");
	        	return result_comps[0];
        	}
        }
        return "";
	}
	
	/**
	 * Sets leaving first, so callbacks arriving during finish do nothing. It then asks other
	 * screens to refresh their contacts, marks the conversation read on the server and closes.
	 */
	private void leaveConversation() {
		leaving = true;
		AppUtils.hideKeyboard(this);
		Intent intent = new Intent("refreshFavoritesFansAndContacts");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		markConversationRead(true);
		finish();
	}
	
	/**
	 * Background helper that returns {savePath, bubbleId}; both stay empty on failure. It reads
	 * the file into memory, decodes at a power-of-two sample size, rotates by the EXIF orientation
	 * and scales the longest edge down to maxImageSize. It then saves to the message image path
	 * and adds the outgoing bubble on the UI thread.
	 */
	private String[] saveAndScaleImage(String originalPath, String filename) {
		String[] resultComps = {"",""};
		BufferedInputStream bIS = null;
		OutputStream oS = null;
		try{
			bIS = new BufferedInputStream(new FileInputStream(originalPath), 4096);
			ExifInterface exif = new ExifInterface(originalPath);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			ByteArrayOutputStream temp = new ByteArrayOutputStream();
			oS = new BufferedOutputStream(temp, 4096);
			AppUtils.copyStream(bIS, oS);
			oS.flush();
			byte[] bytesFromStream = temp.toByteArray();

			// use options to read the size of the bitmap
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(bytesFromStream, 0, bytesFromStream.length, opt);
			int actualWidth = opt.outWidth;
			int actualHeight = opt.outHeight;
			int actualDimension = (actualWidth > actualHeight) ? actualWidth : actualHeight;
			int scaledSampleSize = 1;

			// Doubles the sample size while twice the target edge still fits. A 4000 px image
			// gives 1600 ≤ 4000, so 2; then 3200 ≤ 4000, so 4; then 6400 > 4000 stops, and it
			// decodes at 1000 px. A 1500 px image stays at 1.
			while((maxImageSize * scaledSampleSize * 2) <= actualDimension) {
				scaledSampleSize = scaledSampleSize * 2;
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = scaledSampleSize;
			options.inPurgeable = true;

			Bitmap temporaryBitmap = BitmapFactory.decodeByteArray(bytesFromStream, 0, bytesFromStream.length, options);

			// Only the three pure rotations are handled; any other orientation is kept as decoded.
			switch(orientation) {
		     case ExifInterface.ORIENTATION_ROTATE_90:
		    	 temporaryBitmap = AppUtils.rotateBitmap(temporaryBitmap, (float) 90);
		         break;
		     case ExifInterface.ORIENTATION_ROTATE_180:
		    	 temporaryBitmap = AppUtils.rotateBitmap(temporaryBitmap, (float) 180);
		    	 break;
		     case ExifInterface.ORIENTATION_ROTATE_270:
		    	 temporaryBitmap = AppUtils.rotateBitmap(temporaryBitmap, (float) 270);
		    	 break;

			}
			
			int pixelWidth = temporaryBitmap.getWidth();
			int pixelHeight = temporaryBitmap.getHeight();
			int pixelDimension = (pixelWidth > pixelHeight) ? pixelWidth : pixelHeight;
			if(pixelWidth > 0 && pixelHeight > 0) {
				// save the scaled result
				String savePath = AppUtils.getMessageImagePath(this, filename);
			    float scaleAmount = 1.0f;
			    // From a 1000 px edge the scale is 800 / 1000 = 0.8; images already within
			    // maxImageSize are copied at scale 1.
			    if(pixelDimension > maxImageSize) {
			    	scaleAmount = (1.0f * maxImageSize) / pixelDimension;
			    }
				Matrix matrixC = new Matrix();
				matrixC.postScale(scaleAmount, scaleAmount);
				Bitmap scaledBitmap = Bitmap.createBitmap(temporaryBitmap, 0, 0, pixelWidth, pixelHeight, matrixC, true);
				AppUtils.saveBitmap(scaledBitmap, savePath);
				
				if(scaledBitmap != null) {
					// Adding the bubble touches views, so it runs on the UI thread. get() blocks
					// this background thread until resultComps[1] is filled, and an exception
					// there leaves it empty.
					Runnable longTask = () -> {
						storeResultPath(resultComps, scaledBitmap, savePath);
    				};
    				FutureTask waitTask = new FutureTask(longTask, null);
    				runOnUiThread(waitTask);
    				try {waitTask.get();} catch (Exception e){};
    				resultComps[0] = savePath;
				}
			}
			
		}catch(Exception e){
			// On any failure the result stays empty and a garbage collection is requested.
			try {System.gc();} catch(Throwable t) {}
		} finally {
			AppUtils.closeQuietly(bIS);
			AppUtils.closeQuietly(oS);
		}
		return resultComps;
	}

	/**
	 * Fills the bubble id slot of the result array; called only on the UI thread from
	 * saveAndScaleImage.
	 */
	private void storeResultPath(String[] resultCmps, Bitmap resultBitmap, String savePath) {
		resultCmps[1] = addOutgoingPhoto(resultBitmap, savePath);
	}
	
	/**
	 * Shows a message dialog tagged alert:<requestCode> so onDialogResult can route its answer.
	 * Exceptions from show are ignored, and the dialog may then not appear.
	 */
	private void showConfirmDialog(int requestCode, String title, String message, boolean cancelable, boolean showCancel) {
        DialogFragment newFragment = AlertDialogFragment.newWithMessage(
            title,
            message,
            cancelable,
            showCancel
        );
        try {
        	newFragment.show(getSupportFragmentManager().beginTransaction(), "alert:" + requestCode);
        } catch (Exception e) {
    	}
	}

	/**
	 * Turns a timestamp in seconds into a bold medium date plus a short time in the device locale.
	 * The text comma, space, current year is removed wherever it appears in the date, so dates in
	 * the current year show no year. A comma follows the date inside the bold tag. Input that
	 * cannot be parsed returns an empty string.
	 */
	private String formatTimestamp(String timestamp) {
		String resultString = "";
		try {
			long timestampMs = Long.parseLong(timestamp);
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(timestampMs * 1000L);
			Locale locale = getResources().getConfiguration().locale;
			DateFormat pickedDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
			DateFormat pickedTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
			String dateString = pickedDateFormat.format(cal.getTime());
			String timeString = pickedTimeFormat.format(cal.getTime());
			String currentYearString = ", "+Calendar.getInstance().get(Calendar.YEAR);
			if(dateString.length() > 0) {
				dateString = dateString.replaceAll(currentYearString,  "");
			}
			
			dateString = "<strong>"+(dateString.length() > 0? dateString+"," : dateString)+"</strong>";
			resultString = dateString + " " + timeString;
		}catch(Exception e) {}
		return resultString;
	}
	
	/**
	 * Creates the chain head once: it takes the next newer-row id, records it as loadingMoreId and
	 * topLayoutId, and keeps the row 1 px high and invisible. Its text and progress bar show only
	 * after setLoadingMoreVisible(true).
	 */
	private void addLoadingMoreRow() {
		
		if(loadingMoreLayout != null) {
			return;
		}
		
		final int layoutId = nextViewId + 1;
       	nextViewId = layoutId;
       	loadingMoreId = layoutId;
       	topLayoutId = layoutId;

        final int topMarginPx = 5;

        loadingMoreLayout = new RelativeLayout(this);
        loadingMoreLayout.setId(loadingMoreId);
        RelativeLayout.LayoutParams layoutA = new RelativeLayout.LayoutParams(
    			RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	layoutA.addRule(RelativeLayout.CENTER_HORIZONTAL, loadingMoreId);
    	layoutA.bottomMargin = topMarginPx;
    	layoutA.topMargin = topMarginPx;
    	loadingMoreLayout.setLayoutParams(layoutA);
    	messageContainer.addView(loadingMoreLayout);
    	loadingMoreLayout.setVisibility(View.INVISIBLE);
    	loadingMoreLayout.getLayoutParams().height = 1;

    	// add text
        final TextView textMore = new TextView(this);
        textMore.setId(R.id.loadingMoreText);
        RelativeLayout.LayoutParams layoutB = new RelativeLayout.LayoutParams(
    			RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The child margins here are raw pixels.
        layoutB.setMargins(0, 20, 0, 0);
		textMore.setGravity(Gravity.CENTER);
		textMore.setLayoutParams(layoutB);
		textMore.setTextColor(Color.parseColor("#3F51B5"));
    	textMore.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		textMore.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		textMore.setText("loading more messages...");
    	loadingMoreLayout.addView(textMore);
                    
    	// add spinner - progress
        final ProgressBar progressSpinner = (ProgressBar)getLayoutInflater().inflate(R.layout.progress_bar_horizontal, null);
        RelativeLayout.LayoutParams layoutC = new RelativeLayout.LayoutParams(
    			RelativeLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(2));
        layoutC.setMargins(50, 20, 50, 10);
    	layoutC.addRule(RelativeLayout.BELOW, textMore.getId());
    	progressSpinner.setLayoutParams(layoutC);
    	loadingMoreLayout.addView(progressSpinner);
        
	}

	/**
	 * Clears hasMoreMessages before requesting, so repeated scroll events cannot queue a second
	 * page. The next page starts at loadedCount.
	 */
	private void loadMoreMessages() {
		if(!hasMoreMessages) return;
		
		hasMoreMessages = false;
		setLoadingMoreVisible(true);
		new ConversationPoller().execute(new Integer[] { Integer.valueOf(loadedCount) });
	}
	
	/**
	 * Switches the row between hidden at 1 px and visible at wrap-content height; does nothing
	 * before the row exists.
	 */
	private void setLoadingMoreVisible(boolean visible) {
		if(loadingMoreLayout == null) {
			return;
		}
		loadingMoreLayout.setVisibility(visible? View.VISIBLE : View.INVISIBLE);
		if(visible) {
			loadingMoreLayout.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		}else{
			loadingMoreLayout.getLayoutParams().height = 1;			
		}
	}
	
	/**
	 * Measures the scroll offset from the top of the scroll view's last child. Within 5 px of it,
	 * and with more pages available, the next older page loads.
	 */
	private void onScrollChanged(ScrollViewOverscroll scrollView, int x, int y, int oldx, int oldy) {
		
		View view = (View) scrollView.getChildAt(scrollView.getChildCount() - 1);
		int diff = (scrollView.getScrollY() - view.getTop());
		
		if (hasMoreMessages && diff <= 5) {
			loadMoreMessages();
		}
	}

	/**
	 * Typed text (origical false) has giftSuffix replaced by presentSuffix so it never renders as
	 * a gift; GiftSender passes true to keep the suffix. The message is sent in the background and
	 * shown at once as an outgoing row with local time, without waiting for the server.
	 */
	private void sendTextMessage(String messageString, boolean origical) {
		if(!origical) {
			// deflate price
			messageString = messageString.replace(giftSuffix, presentSuffix);
		}
		new MessageSender().execute(new String[] {messageString});
		if(messageInput != null) {
			messageInput.setText("");
		}
        long timestamp = System.currentTimeMillis() / 1000;
        String[] linkMessageComps = {AppUtils.currentUser.name, otherUserId, "" + timestamp, messageString};
		addMessageLine(TextUtils.join(AppUtils.fieldSeparator, linkMessageComps), false);
	}

	/**
	 * The keyboard's send action behaves like the send button, and every edit refreshes the send
	 * and clear buttons. Nothing is wired unless the input, the clear button and the send card all
	 * exist.
	 */
	private void setupTextListeners() {
		if(messageInput != null && clearButton != null && sendCard != null) {
			messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
					boolean handled = false;
					if(actionId == EditorInfo.IME_ACTION_SEND) {
						if(!messageInput.getText().toString().equals("")) {
							sendTextMessage(messageInput.getText().toString(), false);
						}
						handled = true;
					}
					return handled;
				}
			});
			messageInput.addTextChangedListener(new TextWatcher() {
				@Override public void afterTextChanged(Editable editable) {}
				@Override public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
				@Override public void onTextChanged(CharSequence sequence, int start, int before, int count) {
					updateSendButton();
				}
			});
			messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override public void onFocusChange(View view, boolean hasFocus) {}
			});
		}
	}

	/**
	 * Empty input hides clear, disables send, greys its icon and makes the send card transparent.
	 * Any text shows clear and fills the card with the accent color.
	 */
	private void updateSendButton() {
		if(messageInput != null && clearButton != null && sendCard != null) {
			boolean isEmpty = messageInput.getText().toString().equals("");
			clearButton.setVisibility(isEmpty? View.GONE : View.VISIBLE);
			sendButton.setEnabled(!isEmpty);
			sendButton.setTextColor(Color.parseColor(isEmpty? "#888888" : "#ffffff"));
			sendCard.setCardBackgroundColor(isEmpty? Color.parseColor("#00ffffff") : AppUtils.accentColor());
		}
	}
	
	/**
	 * Shows the full-screen attachment panel and wires its camera and gallery buttons, plus the
	 * panel itself so a tap outside closes it, to onClick. The shadow and the content fade in
	 * together over AppUtils.animationDuration.
	 */
	private void showGiftPanel() {
    	
		RelativeLayout fullPanel = (RelativeLayout)findViewById(R.id.fullPanel);
		if(fullPanel != null) {
			fullPanel.setVisibility(View.VISIBLE);
			fullPanel.setOnClickListener(this);
			Button buttonCamera = (Button)findViewById(R.id.cameraButton);
			Button buttonGallery = (Button)findViewById(R.id.galleryButton);
			if(buttonCamera != null && buttonGallery != null) {
				buttonCamera.setOnClickListener(this);
				buttonGallery.setOnClickListener(this);
			}

			final RelativeLayout shadowLayout = (RelativeLayout)findViewById(R.id.panelShadow);
			final RelativeLayout giftLayout = (RelativeLayout)findViewById(R.id.panelContent);
			if(shadowLayout != null && giftLayout != null) {
				Animator shadowFx = ObjectAnimator.ofFloat(shadowLayout, View.ALPHA, 0f, 1f);
				shadowFx.addListener(new Animator.AnimatorListener() {
					@Override public void onAnimationStart(Animator animation) {
						shadowLayout.setAlpha(0);
						shadowLayout.setVisibility(View.VISIBLE);
					}
					@Override public void onAnimationEnd(Animator animation) {}
					@Override public void onAnimationCancel(Animator animation) {}
					@Override public void onAnimationRepeat(Animator animation) {}
				});
				Animator giftFx = ObjectAnimator.ofFloat(giftLayout, View.ALPHA, 0f, 1f);
				giftFx.addListener(new Animator.AnimatorListener() {
					@Override public void onAnimationStart(Animator animation) {
						giftLayout.setAlpha(0);
						giftLayout.setVisibility(View.VISIBLE);
					}
					@Override public void onAnimationEnd(Animator animation) {}
					@Override public void onAnimationCancel(Animator animation) {}
					@Override public void onAnimationRepeat(Animator animation) {}
				});
				AnimatorSet animSet = new AnimatorSet();
				animSet.playTogether(shadowFx, giftFx);
				animSet.setDuration(AppUtils.animationDuration);
				animSet.start();
			}
		}
	}

	/**
	 * Removes the conversation from AppUtils.unreadConversations and broadcasts the change. With
	 * requestServer, it also broadcasts markConversationRead with the id for other code to act on.
	 * Does nothing without a conversation id.
	 */
	private void markConversationRead(boolean requestServer) {
		if("".equals(conversationId)) {
			return;
		}
		AppUtils.unreadConversations.remove(conversationId);
		Intent intentB = new Intent("unreadConversationsUpdated");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intentB);
		if(requestServer) {
    		// request conversation update
    		Intent intent = new Intent("markConversationRead");
    		intent.putExtra("conversationId", conversationId);
    		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}

	/**
	 * Fades the gift amount panel in or out over 250 ms. The view stays visible during the fade.
	 * The flag flips and the real visibility is set only when the fade ends, with alpha reset to 1
	 * because the animation, not the view's alpha, controls what shows.
	 */
	private void toggleGiftPanel() {
		final boolean wasVisible = giftPanelVisible;
		float fromVal = wasVisible? 1 : 0;
		float toVal = wasVisible? 0 : 1;
		RelativeLayout giftPanel = (RelativeLayout)findViewById(R.id.giftPanel);
		AlphaAnimation alpha = new AlphaAnimation(fromVal, toVal);
		alpha.setDuration(250);
		alpha.setFillEnabled(true);
		alpha.setFillAfter(true);
		alpha.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {
            	giftPanel.setAlpha(fromVal);
        		giftPanel.setVisibility(View.VISIBLE);
            }
            @Override public void onAnimationRepeat (Animation animation) {}
            @Override public void onAnimationEnd(Animation animation) {
            	giftPanelVisible = !wasVisible;
        		giftPanel.setVisibility(giftPanelVisible? View.VISIBLE : View.INVISIBLE);
            	giftPanel.setAlpha(1);
            }
        });
		giftPanel.startAnimation(alpha);
	}

	private void hideFullPanel() {
		RelativeLayout fullPanel = (RelativeLayout)findViewById(R.id.fullPanel);
		if(fullPanel != null && fullPanel.getVisibility() == View.VISIBLE) {
			fullPanel.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads the amount from the button label with coins removed, parsed within 0 to 100000 and 0
	 * on error. It then closes the panel, hides the keyboard and asks for confirmation with dialog
	 * 27.
	 */
	private void onGiftAmountClicked(View view) {
		Button btn = (Button)view;
		String giftAmountString = btn.getText().toString().replace(" coins", "");
		giftAmount = AppUtils.parseIntInRange(giftAmountString, 0, 0, 100000);
		toggleGiftPanel();
		AppUtils.hideKeyboard(this);
		String giftText = "Would you like to gift "+giftAmount+" cPro Coins to "+firstName+"?";
		showConfirmDialog(27, "", giftText, true, true);
	}

	/**
	 * Shows the gift spinner until onGiftSent hides it, then starts the transfer.
	 */
	private void showGiftProgress() {
		findViewById(R.id.giftProgress).setVisibility(View.VISIBLE);
		new GiftSender().execute(new Void[] {});
	}

	// -----------------------------------------------
	private class GiftSender extends BackgroundTask {

		/**
		 * Amount captured at start, so a later choice on the panel cannot change a running
		 * transfer.
		 */
		int giftValue = 0;

		@Override
		public Object doInBackground(Object[] params) {
			return sendGift((Void[]) params);
		}

		@Override
		public void onPostExecute(Object result) {
			onGiftSent((String) result);
		}
		
		@Override
		public void onPreExecute() {
			// Runs on the UI thread before the background step; zeroing giftAmount here means a
			// second confirm without a new choice sends 0.
			giftValue = giftAmount;
			giftAmount = 0;
		}
		
		/**
		 * Builds a ~-separated transfer record of sender, sender extra, recipient, amount, a
		 * colon-joined gift descriptor, the posting id and 1. The record is encrypted with
		 * AES/CBC/PKCS5Padding, base64-encoded, URL-encoded and posted as e. The key is the first
		 * 16 characters of a value from AppUtils.decodeSecret, and the IV comes from
		 * AppUtils.ivSeed. Failures leave the result empty, and a 500 ms pause always follows.
		 */
		public String sendGift(Void... params) {
			
			final String giftFxn = "gift";
			final String CIPHER_NAME = "AES/CBC/PKCS5Padding";
			Cipher _c;
			String key = AppUtils.decodeSecret(AppUtils.getKey(1), false).substring(0, 16);
			String giftInfo = AppUtils.currentUser.name + "~" + AppUtils.currentUser.extra + "~" + otherUserId + "~" + giftValue + "~" + giftFxn
					+ ":" + giftValue + ":" + AppUtils.currentUser.name + ":" + otherUserId + "~" + postingId + "~1";
			String gResult = "";
			try {
				_c = Cipher.getInstance(CIPHER_NAME);
				IvParameterSpec iv = new IvParameterSpec(AppUtils.decodeSecret(AppUtils.ivSeed(AppUtils.KeyColor.BLUE), false).getBytes("UTF8"));
				SecretKeySpec k = new SecretKeySpec(key.getBytes("UTF8"), "AES");
				_c.init(Cipher.ENCRYPT_MODE, k, iv);
				byte[] info_bytes = _c.doFinal(giftInfo.getBytes("UTF8"));
				String gBytes = Base64.encodeToString(info_bytes, Base64.DEFAULT);
				String ePaym = AppUtils.urlEncode(gBytes);
				String paymUrl = "https://"+AppUtils.serverHost+"/c/transfer.php";
				HashMap paymContent = new HashMap();
				paymContent.put("e", ePaym);
				gResult = HttpRequests.request("POST", paymUrl, paymContent);
				gResult = gResult.trim();
			} catch (Exception e) {
			}

			try {Thread.sleep(500);} catch(Exception e) {}
			
	        return gResult;
	    }
	    
		/**
		 * Hides the spinner, then branches on the response. Insufficient balance offers the wallet
		 * through dialog 28, and an error: response shows its message. Any other response posts
		 * the gift message with origical true, so it renders as a gift bubble.
		 */
		public void onGiftSent(String response) {
			if(leaving) return;
	        
	        // do something with the result on the main (UI) thread
			findViewById(R.id.giftProgress).setVisibility(View.GONE);
			if(response.contains("Insufficient balance")) {
				showAlertDialog(28, "Insufficient funds", "You need a few more cPro Coins to send this gift.", "Open Wallet", "Cancel");
			}else if(response.startsWith("error:")) {
				response = response.replace("error:","");
				showStatusText(response);
			}else{
				sendTextMessage(AppUtils.currentUser.label+" sent you "+giftValue+giftSuffix, true);
			}
		}
	
	}

	/**
	 * Two-button version of showConfirmDialog, using the same alert:<code> tag routing.
	 */
	private void showAlertDialog(int requestCode, String title, String message, String positiveLabel, String negativeLabel) {
        DialogFragment newFragment = AlertDialogFragment.newWithButtons(
            title,
            message,
            positiveLabel,
            negativeLabel
        );
        try {
        	newFragment.show(getSupportFragmentManager().beginTransaction(), "alert:" + requestCode);
        } catch (Exception e) {
    	}
	}
	
	/**
	 * Dialog 17; confirming it blocks the user in onDialogResult.
	 */
	private void confirmBlockUser() {
		showAlertDialog(17, "User blocking", "Would you like to block this user from contacting you?", "Block", "Cancel");
	}
	
	/**
	 * When camera or storage access is granted, retries the last attach action recorded in
	 * useCamera.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    for(int i = 0; i < permissions.length; i++) {
	        String permission = permissions[i];
	        int grantResult = grantResults[i];

	        if(permission.equals(Manifest.permission.CAMERA) || permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	            if (grantResult == PackageManager.PERMISSION_GRANTED) { 
	            	if(useCamera) {
	            		openCamera();
	            	}else{
	            		openGallery();
	            	}
	            }
	        }
	    }

	}

}
