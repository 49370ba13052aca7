/*
 * Screen for writing and sending one message to another user, opened with the recipient and
 * posting details in its intent extras. onCreate reads those extras, wires the views, opens the
 * soft keyboard and starts a background load of the recipient's picture. The Send button hands the
 * typed text to SendMessageTask, which posts it and on success confirms with alert 2, whose
 * dismissal closes the screen through onDialogResult. The paused flag is shared by the alert path
 * and the layout listener: alerts raised while paused wait for onResumeFragments, and the
 * empty-keyboard auto-close is held off. The closed flag keeps background results from touching
 * views once the screen is finishing.
 */
package talmelia.pro.library;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.r0adkll.slidr.model.SlidrInterface;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;


import app.http.HttpRequests;

import app.util.ActivityListener;
import app.util.AlertDialogFragment;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.BitmapLoader;
import app.util.KeyboardResizer;

public class ContactUser  extends androidx.fragment.app.FragmentActivity implements View.OnClickListener, ActivityListener {

	SlidrInterface bottomSheet;
	CardView profileCard=null;
	RelativeLayout rootLayout=null;
	EditText messageInput=null;
	/**
	 * Set once the layout listener has seen the keyboard open; only after that can a closed
	 * keyboard with empty text finish the screen.
	 */
	private boolean keyboardVisible=false;
	private boolean paused=false;
	/**
	 * Set in onPause; the next window focus gain consumes it and reopens the keyboard on the
	 * message field.
	 */
	private boolean refocusPending=false;
	// An alert raised while paused; onResumeFragments shows it.
	private Runnable pendingAlert=null;
	RelativeLayout loadingOverlay;
	Button closeButton;
	TextView statusText;
	TextView footerText;

	/**
	 * Set before finishing and in onDestroy; both background tasks check it before touching views.
	 */
	boolean closed=false;
	/**
	 * Copy of the field taken by sendMessage when Send is pressed; SendMessageTask reads this
	 * copy, not the live field.
	 */
	String messageText="";
	/**
	 * Recipient id from the user_id extra; stays 0 when the extra is absent.
	 */
	int userId=0;
	String firstName="";
	String postingId="";
	String shortTitle="";
	String categorySubcat="";
	/**
	 * Built from posting_id in onCreate; stays empty when no posting was passed, and is sent as
	 * the r: field.
	 */
	String postingUrl="";
	/**
	 * Used when no message_type extra is given; only the value "4" makes the request carry the
	 * current user's path in its e: field.
	 */
	String messageType="98";

	/**
	 * Infers the keyboard from the height the root layout has lost to the window's root view: a
	 * difference above 100 dp, as converted by AppUtils.dpToPx, counts as open.
	 */
	private boolean isKeyboardOpen(){
		int keyboardHeight = rootLayout.getRootView().getHeight() - rootLayout.getHeight();
		return keyboardHeight > AppUtils.dpToPx(100);
	}

	/**
	 * Marks the screen closed first so pending background callbacks bail out, then hides the
	 * keyboard and finishes with RESULT_OK and an empty intent; the close button, the
	 * empty-keyboard listener and the sent confirmation all end here.
	 */
	private void closeWithResult(){
		closed=true;
		AppUtils.hideKeyboard(this);
		Intent intent=new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * The tag "alert:<which>" is how onDialogResult recovers which alert it was. While paused the
	 * alert waits for the next resume. Any exception while showing is swallowed, so the alert is
	 * just not shown.
	 */
	private void showAlert(int which,String title,String message,boolean cancelable,boolean autoClose){
		// Captures the same arguments in a Runnable so the alert can be rebuilt after resume; a
		// second alert raised while paused replaces the first.
		if(paused){
			pendingAlert=()->showAlert(which,title,message,cancelable,autoClose);
			return;
		}
		try {
			AlertDialogFragment dialog = AlertDialogFragment.newWithMessage(title, message, cancelable, autoClose);
			dialog.show(getSupportFragmentManager().beginTransaction(), "alert:" + which);
		}catch(Exception e){
		}
	}

	@Override
	public void onDialogResult(String tag, boolean cancelled, CharSequence input) {
		// Only confirmed alerts act: the number after "alert:" is parsed, -1 is kept if parsing
		// fails, and only alert 2 closes the screen. For example, "alert:1" (a send error) just
		// returns, leaving the typed text for a retry.
		if (!cancelled && tag.startsWith("alert:")) {
			int which=-1;
			try{
				which=Integer.parseInt(tag.split(":")[1]);
			}catch(Exception e){}

			if(which>-1){
				// alert 2 is the "message sent" confirmation
				if(which==2){
					closeWithResult();
				}
			return;
			}

			return;
		}

		if (cancelled && tag.startsWith("alert:")) {
			try{
				Integer.parseInt(tag.split(":")[1]);
			}catch(Exception e){}
		}
	}


	private class ProfileImageLoader extends BackgroundTask {
		Bitmap bitmap=null;

		@Override
		public Object doInBackground(Object[] p1) {
			return loadQrBitmap((Integer[]) p1);
		}

		@Override
		public void onPostExecute(Object result) {
			showQrBitmap((String)result);
		}

		@Override
		public void onPreExecute() {
		}

		public String loadQrBitmap(Integer... p){
			// The sub-folder is the id's last four digits, zero-padded: user 123456 gives "3456",
			// and user 42 gives "0042".
			String imageSubFolder=String.format("%04d", userId%10000);
			String url="https://"+ AppUtils.imageHost(userId)+"/ff/"+userId+"/"+imageSubFolder;
			// Requests a 120 by 120 image; a null or zero-sized result makes showQrBitmap hide the
			// frame.
			bitmap=BitmapLoader.loadBitmap(url,ContactUser.this,120,120);
			return "";
		}

		public void showQrBitmap(String results){
			// The screen may have closed during the load; its views are then left alone.
			if(closed){
				return;
			}

			CardView qrFrame=(CardView)findViewById(R.id.qr_frame);
			ImageView qrImg=(ImageView)findViewById(R.id.qr_img);
			if(bitmap!=null && bitmap.getHeight()>0 && bitmap.getWidth()>0){
				qrFrame.setVisibility(View.VISIBLE);
				qrImg.setImageBitmap(bitmap);
			}else{
				qrFrame.setVisibility(View.GONE);
				qrImg.setImageBitmap(null);
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.contact_user);

	KeyboardResizer.attach(ContactUser.this);

	// Sizes the status-bar spacer to the top inset and makes it transparent.
	findViewById(R.id.statusbar_overlay).getLayoutParams().height=AppUtils.topInsetPx;
	findViewById(R.id.statusbar_overlay).setBackgroundColor(0);

	// Lets the screen be dragged from its top edge; the edge size is the top inset plus 48,
	// divided by AppUtils.density.
	bottomSheet=com.r0adkll.slidr.Slidr.attach(
		this,
		new com.r0adkll.slidr.model.SlidrConfig.Builder()
			.position(com.r0adkll.slidr.model.SlidrPosition.TOP)
			.edge(true)
			.edgeSize((AppUtils.topInsetPx+48.0F)/AppUtils.density)
			.scrimColor(Color.parseColor("#bb000000"))
			.scrimStartAlpha((float)0.40)
			.listener(new com.r0adkll.slidr.model.SlidrListener() {

					@Override
					public void onSlideChange(float p1) { }

					@Override
					public void onSlideStateChanged(int p1) { }

					@Override
					public void onSlideOpened() { }

					@Override
					public boolean onSlideClosed() {
						// Hides the keyboard when the screen is slid away.
						AppUtils.hideKeyboard(ContactUser.this);
						return false;
					}

				})
			.build()
	);

		Bundle b=getIntent().getExtras();
		if(b!=null){
			if(b.containsKey("user_id")){
				userId=b.getInt("user_id",0);
			}
			if(b.containsKey("first_name")){
				firstName=b.getString("first_name","");
			}
			if(b.containsKey("posting_id")){
				postingId=b.getString("posting_id","");
				postingUrl="https://"+AppUtils.serverHost+"/l/"+postingId+"/";
			}
			if(b.containsKey("short_title")){
				shortTitle=b.getString("short_title","");
			}
			if(b.containsKey("cat_subcat")){
				categorySubcat=b.getString("cat_subcat","");
			}
			if(b.containsKey("message_type")){
				messageType=b.getString("message_type","98");
			}
		}

	// A negative user id closes the screen at once.
	if(userId<0){
		closeWithResult();
	}

	TextView toText=(TextView)findViewById(R.id.contact_user_to);
	// The name is wrapped in bold markup and rendered through AppUtils.fromHtml.
	String toStr="<b>"+firstName+"</b>";
	toText.setText(AppUtils.fromHtml(toStr));

	rootLayout=(RelativeLayout)findViewById(R.id.root);
	statusText=(TextView)findViewById(R.id.contact_user_status);
	closeButton=(Button)findViewById(R.id.close_button);
	closeButton.setOnClickListener(this);
	closeButton.setTypeface(AppUtils.appTypeface);
	Button sendButton=(Button)findViewById(R.id.send_button);
	sendButton.setTypeface(AppUtils.appTypeface);
	sendButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View p1) {
			sendMessage();
		}
	});
	loadingOverlay=(RelativeLayout)findViewById(R.id.loading_overlay);
	loadingOverlay.setVisibility(View.VISIBLE);
	footerText=(TextView)findViewById(R.id.footer_text);
	loadingOverlay.setVisibility(View.INVISIBLE);

	profileCard=(CardView)findViewById(R.id.profile_card);

	String yourTitle="";

	// The hint names the recipient only when a first name was passed.
	if(firstName.length()>0){
		yourTitle="Enter your message to "+firstName;
	}else{
		yourTitle="Enter your message";
	}
	messageInput = (EditText)findViewById(R.id.message_edit_text);
	messageInput.setHint(yourTitle);
	// Focuses the field and asks for the keyboard right away; the layout listener below relies on
	// this to see the keyboard open.
	messageInput.requestFocus();
	showSoftKeyboard(messageInput);

	messageInput.addTextChangedListener(new TextWatcher() {
		@Override
		public void afterTextChanged(Editable p1) {
			return;
		}

		@Override
		public void beforeTextChanged(CharSequence p1, int start, int count, int after) {
			return;
		}

		@Override
		public void onTextChanged(CharSequence p1, int start, int before, int count) {
			return;
		}

	});

	// close the screen when the keyboard is dismissed without any text entered
	rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout(){
			// Records that the keyboard has been seen open; only a later layout with it closed can
			// trigger the close below.
			if(isKeyboardOpen()){
				keyboardVisible=true;
				return;
			}
			// Nothing closes while paused or once any text is typed; for example, a dismissed
			// keyboard with "Hi" in the field leaves the screen open.
			if(keyboardVisible && !paused && messageInput.getText().toString().length()==0){
				closeWithResult();
			}
			return;
		}
	});

	// Starts the picture load with no arguments; the task reads userId directly.
	new ProfileImageLoader().execute(new Integer[0]);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
	public void onClick(View view){
		// Only the close button is routed here; Send has its own listener.
		if(view.getId()==R.id.close_button){
			closeWithResult();
		}
	}

	@Override
	protected void onDestroy() {
		// Catches task callbacks that arrive after the activity is destroyed.
		closed=true;
		super.onDestroy();
	}

	@Override
	protected void onPause(){
	paused=true;
	// Clearing keyboardVisible keeps the keyboard hiding during pause from being read as a
	// dismissal, and refocusPending asks for the keyboard again at the next focus gain.
	keyboardVisible=false;
	refocusPending=true;
		messageInput.clearFocus();

	super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
	super.onResume();
	// From here alerts show at once; one queued while paused is run by onResumeFragments.
	paused=false;

	}

	@Override
	public void onStop() {
	super.onStop();

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	super.onWindowFocusChanged(hasFocus);

		if(hasFocus){
			if(refocusPending){
				refocusPending=false;
				// Clears and then requests focus on the message field so the keyboard is asked for
				// again after the screen returns.
				messageInput.clearFocus();
				showSoftKeyboard(messageInput);
			}
		}
	}

	@Override
	protected void onResumeFragments () {
	super.onResumeFragments();
	AppUtils.onActivityResumed(this);
	if(pendingAlert!=null){
		// Clears the queued alert before running it, so it is shown only once.
		Runnable alert=pendingAlert;
		pendingAlert=null;
		alert.run();
	}

	}

	public void showSoftKeyboard(View view) {
    	// Asks for the keyboard only when the view takes focus; SHOW_IMPLICIT is a request the
    	// input method may decline.
    	if (view.requestFocus()) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Posts messageText in the background and reports the outcome; the loading overlay covers the
	 * screen from onPreExecute until a result arrives.
	 */
	private class SendMessageTask extends BackgroundTask {
		@Override
		public Object doInBackground(Object[] p1) {
			return postMessage((String[]) p1);
		}
		@Override
		public void onPostExecute(Object result) {
			onMessageSent((String)result);
		}
		@Override
		public void onPreExecute() {
			ContactUser.this.findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);
		}

		public String postMessage(String... p){

			// Builds the request as letter-prefixed fields in a fixed order. The message text and
			// sender alias are URL-encoded one by one, then the whole joined string is encoded
			// again as parameter p.
			List<String> msgFields=new ArrayList<>();
			String encodedFromAlias=AppUtils.urlEncode(AppUtils.currentUser.getFirstWord());
			msgFields.add("c:");
			msgFields.add("u:"+AppUtils.currentUser.name);
			msgFields.add("k:"+AppUtils.currentUser.extra);
			msgFields.add("o:"+userId);
			msgFields.add("t:"+messageType);
			msgFields.add("p:"+shortTitle);
			msgFields.add("r:"+postingUrl);
			msgFields.add("y:");
			msgFields.add("m:"+AppUtils.urlEncode(messageText));
			msgFields.add("i:");
			msgFields.add("n:"+encodedFromAlias);
			// Only message type "4" carries the current user's path; every other type sends an
			// empty e: field.
			if("4".equals(messageType)){
				msgFields.add("e:"+AppUtils.currentUser.path);
			}else{
				msgFields.add("e:");
			}
			String url="https://"+AppUtils.serverHost+"/m.x";
			// For example, fields "c:" and "u:x" join to "c:#_=#u:x".
			String parts=TextUtils.join("#_=#",msgFields);
			final HashMap<String,String> params=new HashMap<>();
			params.put("p",AppUtils.urlEncode(parts));
			// Returns the server's response text; onMessageSent treats a result starting with
			// "error:" as a failure.
			return HttpRequests.request("POST",url,params);
		}

		public void onMessageSent(String sendMessageJsonResponse){
			if(closed){
				return;
			}
			// A failed send is reported and the screen stays open with the message for another try.
			if(sendMessageJsonResponse.startsWith("error:")){
				ContactUser.this.findViewById(R.id.loading_overlay).setVisibility(View.INVISIBLE);
				// The "error:" prefix is removed so only the server's text shows, as alert 1,
				// which onDialogResult does not act on.
				showAlert(1,"",sendMessageJsonResponse.replace("error:",""),true,false);
				return;
			}

			// On success, two local broadcasts report the event and the coin action to any
			// registered receivers.
			LocalBroadcastManager.getInstance(ContactUser.this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "4"));
			LocalBroadcastManager.getInstance(ContactUser.this).sendBroadcast(new Intent("recordCoinAction").putExtra("actionCode", "cnt"));

			ContactUser.this.findViewById(R.id.loading_overlay).setVisibility(View.INVISIBLE);

			// With a first name the text reads "Your message to <name> has been sent"; with none,
			// the " to" part is left out.
			String alertText1="Your message"+(firstName.length()>0? " to "+firstName : "")+" has been sent";

			showAlert(2,"",alertText1,true,false);

		}

	}

	private void sendMessage(){
		// An empty field sends nothing. Otherwise the text is copied to messageText before the
		// task starts, so edits during the request do not change what is sent.
		String mt=messageInput.getText().toString();

		if(mt.length()<1){
			return;
		}
		messageText=mt;
		final SendMessageTask sendMessage=new SendMessageTask();
		sendMessage.execute(new String[0]);
	}

}
