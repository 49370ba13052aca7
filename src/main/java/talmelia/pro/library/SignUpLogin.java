/*
 * Runs one activity that shows one of several account panels at a time (sign-up, login, password
 * reset, username recovery, email validation), chosen by the integer mode. The caller supplies the
 * mode, a prefill email, a top message and a success code as intent extras. Each form validates
 * its input locally, flips a button/progress pair through setLoading, and starts a BackgroundTask
 * whose onComplete hands the server reply to a matching handle…Response method on the UI side.
 * Successful sign-up and validation copy values into AppUtils.currentUser and persist them through
 * SettingsStore. The screen ends through finishWithResult, which returns resultCode, or through
 * plain finish() on close or back. The finishing flag stops replies that arrive after that from
 * touching the UI.
 */
package talmelia.pro.library;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.http.HttpRequests;
import app.res.GeoPoint;
import app.util.ActivityListener;
import app.util.AlertDialogFragment;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.HttpUtil;
import app.util.KeyboardResizer;
import app.util.SettingsStore;

import talmelia.pro.library.account.MyProfile_cPro;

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

public class SignUpLogin extends FragmentActivity implements View.OnClickListener, ActivityListener
{
	/**
	 * Handle returned by Slidr.attach; it is kept here but not used again in this class.
	 */
	SlidrInterface panel;

	/**
	 * Panel numbering here is not the same as setLoading's: the username recovery panel is 6 for
	 * mode and setStatusMessage, but 4 for setLoading.
	 */
	private int mode = 0; //1=sign up form, 2=login form, 3=reset password form, 4=verify email, 6=username recovery
	/**
	 * Sent back as the "return_code" extra by finishWithResult; it stays 0 unless a sign-up, login
	 * or validation succeeds and copies successCode into it.
	 */
	private int resultCode = 0;
	private int successCode = 0;
	/**
	 * Set just before every finish() so that server replies arriving later (handleSignUpResponse,
	 * AccountStatusTask.onPostExecute) return without touching the closing screen.
	 */
	private boolean finishing = false;

	/**
	 * Last values submitted on the sign-up form, kept so handleSignUpResponse can copy them into
	 * AppUtils.currentUser after the reply arrives; email is also overwritten by the reset and
	 * recovery forms for their reply messages.
	 */
	private String name = "";
	private String username = "";
	private String password = "";
	private String email = "";

	private TextView titleLabel = null;
	private Button actionButton = null;
	private Button dismissButton = null;
	private RelativeLayout mainLayout = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.a_signup_login);

		KeyboardResizer.attach(this);

		// Swipe-down-to-close panel from the top edge; edgeSize is a fraction of screen height,
		// e.g. a 72 px top inset on a 2400 px screen gives (48 + 72) / 2400 = 0.05 of the height
		// as the grab zone.
		panel = Slidr.attach(this, new SlidrConfig.Builder().position(SlidrPosition.TOP)
				.edge(true)
				.edgeSize((48f + AppUtils.topInsetPx) / (float) AppUtils.screenHeight)
				.scrimColor(Color.parseColor("#bb000000"))
				.scrimStartAlpha(0.4f)
				.listener(new SlidrListener() {
			@Override
			public void onSlideChange(float e1) {

			}

			@Override
			public boolean onSlideClosed() {
				//close any keyboard that may be open
				AppUtils.hideKeyboard(SignUpLogin.this);
				return false;
			}

			@Override
			public void onSlideStateChanged(int e1) {

			}

			@Override
			public void onSlideOpened() {

			}
		}).build());

		//check the real screen size
		AppUtils.applyDisplaySettings(this);

		// The spacers take the system bar insets that applyDisplaySettings has just measured, so
		// they must run after that call.
		findViewById(R.id.top_spacer).getLayoutParams().height = AppUtils.topInsetPx;
		findViewById(R.id.top_spacer).setBackgroundColor(Color.TRANSPARENT);

		findViewById(R.id.bottom_spacer).getLayoutParams().height = AppUtils.bottomInsetPx;
		findViewById(R.id.bottom_spacer).setBackgroundColor(Color.TRANSPARENT);

		// Form submit and panel-switch buttons all go to onClick, which dispatches on the view id.
		findViewById(R.id.signup_button_create_account).setOnClickListener(this);
		findViewById(R.id.login_button_login).setOnClickListener(this);
		findViewById(R.id.button_send_password_reset).setOnClickListener(this);
		findViewById(R.id.button_send_username_reminder).setOnClickListener(this);


		findViewById(R.id.signup_button_have_account).setOnClickListener(this);
		findViewById(R.id.login_button_create_account).setOnClickListener(this);
		findViewById(R.id.login_button_close).setOnClickListener(this);
		((Button)findViewById(R.id.login_button_close)).setTypeface(AppUtils.iconTypeface);



		actionButton = (Button)findViewById(R.id.signup_login_button_action);
		dismissButton = (Button)findViewById(R.id.signup_login_button_dismiss);

		// The two bottom buttons have no fixed meaning; handleActionButton decides what they do
		// from their current label text.
		actionButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				handleActionButton(1);
			}
		});

		dismissButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				handleActionButton(2);
			}
		});

		titleLabel = (TextView)findViewById(R.id.signup_login_title_label);
		titleLabel.setText("cPro");

		mainLayout = (RelativeLayout)findViewById(R.id.signup_login_main_layout);

		((TextView)findViewById(R.id.signup_tos_check)).setMovementMethod(LinkMovementMethod.getInstance());

		String email = "";
		String topMessage = "";
		String activationType = "";

		//get sign-up form types
		Bundle extras = getIntent().getExtras();
		// With no extras, mode stays 0 and the activity finishes below.
		if(extras != null)
		{
			mode = extras.getInt("type", 0);
			email = extras.getString("email", "");
			topMessage = extras.getString("top_message", "");
			successCode = extras.getInt("success_return_code", 0);
			// activation_type is spliced into the validation instructions sentence by
			// showUnvalidatedEmail.
			activationType = extras.getString("activation_type", "communications with others");
		}

		// Only modes 1–4 may be requested by a caller; recovery mode 6 is reachable only from
		// inside the screen. finish() does not return early, so showScreen and the code after it
		// still run for the closing activity.
		if(mode < 1 || mode > 4)
		{
			//not called properly, quit
			finishing = true;
			AppUtils.hideKeyboard(SignUpLogin.this);
			finish();
		}

		showScreen(mode);

		// The prefill email only goes into the sign-up form; other modes ignore it.
		if(email.length() > 0 && mode == 1)
			((EditText)findViewById(R.id.edit_text_signup_email)).setText(email);

		if(topMessage.length() > 0)
			setStatusMessage(mode, topMessage);

		// The login panel leaves the soft keyboard state alone so the focused password field can
		// bring it up; all other panels start with it hidden.
		if (mode != 2) {
			//hide the keyboard immediately
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}

		if(mode == 4)
		{
			// currentUser.path holds the email saved by handleSignUpResponse; a fixed phrase is
			// shown when it is empty.
			String e = AppUtils.currentUser.path.length() > 0 ? AppUtils.currentUser.path : "Your email address";
			showUnvalidatedEmail(activationType, e);

			//try and get account status too
			if(mode == 4)
			{
				// Asks the server whether the email has since been validated; the reply either
				// closes the screen with success or reveals the resend panel.
				new AccountStatusTask().execute(new Void[0]);
			}
		}
	}

	@Override
	protected void onResumeFragments()
	{
		super.onResumeFragments();
		// Display insets are measured again on every resume, as well as once in onCreate.
		AppUtils.applyDisplaySettings(this);
	}

	/**
	 * Chooses an action by matching the lowercased label set by updateButtonLabels, e.g. "Forgot
	 * password?" becomes "forgot password?", which holds both "forgot" and "password", so screen 3
	 * opens. Changing a label's wording changes or breaks what the button does.
	 */
	private void handleActionButton(int button)
	{
		Button source = (button == 1) ? actionButton : dismissButton;

		if(source != null)
		{
			String title = source.getText().toString().toLowerCase();

			if(title.contains("forgot") && title.contains("username"))
			{
				showScreen(6);
			}
			else if(title.contains("forgot") && title.contains("password"))
			{
				showScreen(3);
			}
			else if(title.contains("account settings"))
			{
				openAccountSettings();
			}
		}
	}

	/**
	 * Hides all five panels, resets the shared state, then fades in the one for the new mode;
	 * modes outside 1, 2, 3, 4, 6 leave every panel hidden.
	 */
	private void showScreen(int which)
	{
		mode = which;

		RelativeLayout layout = (RelativeLayout)findViewById(R.id.signup_panel);
		layout.setVisibility(View.GONE);

		layout = (RelativeLayout)findViewById(R.id.login_panel);
		layout.setVisibility(View.GONE);

		layout = (RelativeLayout)findViewById(R.id.reset_password_panel);
		layout.setVisibility(View.GONE);

		layout = (RelativeLayout)findViewById(R.id.remind_username_panel);
		layout.setVisibility(View.GONE);

		layout = (RelativeLayout)findViewById(R.id.email_validation_panel);
		layout.setVisibility(View.GONE);

		((CardView)findViewById(R.id.signup_login_card)).requestLayout();

		//remove any old error
		clearErrors();

		//reset show/ hide of the sign-up screen progress bar
		setLoading(1, true);

		//set the bottom button labels for this screen
		updateButtonLabels();

		switch(mode)
		{
			case 1:
				layout = (RelativeLayout)findViewById(R.id.signup_panel);
				showPanel("create a new account", layout);
				break;

			case 2:
				layout = (RelativeLayout)findViewById(R.id.login_panel);
				showPanel("account login", layout);

				// A saved username from an earlier sign-up or login is prefilled, and focus moves
				// to the password field so only that has to be typed.
				if(AppUtils.currentUser.url.length() > 0)
				{
					TextView usernameField = (TextView)findViewById(R.id.login_edit_text_username);
					usernameField.setText(AppUtils.currentUser.url);

					//focus cursor on the password field
					((TextView)findViewById(R.id.login_edit_text_password)).requestFocus();
				}

				break;

			case 3:
				layout = (RelativeLayout)findViewById(R.id.reset_password_panel);
				showPanel("password reset", layout);
				break;

			case 6:
				layout = (RelativeLayout)findViewById(R.id.remind_username_panel);
				showPanel("username recovery", layout);
				break;

			case 4:
				layout = (RelativeLayout)findViewById(R.id.email_validation_panel);
				showPanel("email validation", layout);
				break;
		}
	}

	/**
	 * Starts the panel at 25% opacity and animates it to full over 500 ms, so every switch gives a
	 * short fade-in.
	 */
	private void showPanel(String title, View panel)
	{
		titleLabel.setText(title);
		panel.setAlpha(0.25f);
		panel.setVisibility(View.VISIBLE);
		panel.animate().alpha(1.0f).setDuration(500);
	}

	/**
	 * The labels set here are exactly what handleActionButton parses, so each label must keep the
	 * words it matches on.
	 */
	private void updateButtonLabels()
	{
		switch(mode)
		{
			case 1:
			case 2:
				setButtonLabels("Forgot password?", "Forgot username?");
				break;

			case 3:
				setButtonLabels("Forgot username?", "");
				break;

			case 4:
				setButtonLabels("Account settings", "");
				break;

			case 6:
				setButtonLabels("Forgot password?", "");
				break;
		}
	}

	/**
	 * An empty dismiss label hides both the second button and its separator, leaving one full
	 * action button.
	 */
	private void setButtonLabels(String action, String dismiss)
	{
		actionButton.setText(action);
		dismissButton.setText(dismiss);

		//the separator and the second button are only shown when there is a second label
		View separator = (RelativeLayout)findViewById(R.id.signup_login_button_separator);
		if("".equals(dismiss))
		{
			separator.setVisibility(View.GONE);
			dismissButton.setVisibility(View.GONE);
		}
		else
		{
			separator.setVisibility(View.VISIBLE);
			dismissButton.setVisibility(View.VISIBLE);
		}

		mainLayout.requestLayout();
	}

	//used by the show/ hide mechanism for the progress bar and the sign up button
	private void setLoading(int which, boolean loaded)
	{
		final Button signUnButton;
		final ProgressBar progressBar;

		switch(which)
		{
			case 1:
				signUnButton = (Button)findViewById(R.id.signup_button_create_account);
				progressBar = (ProgressBar)findViewById(R.id.signup_progress_bar);
				break;

			case 2:
				signUnButton = (Button)findViewById(R.id.login_button_login);
				progressBar = (ProgressBar)findViewById(R.id.login_progress_bar);
				break;

			case 3:
				signUnButton = (Button)findViewById(R.id.button_send_password_reset);
				progressBar = (ProgressBar)findViewById(R.id.reset_password_progress_bar);
				break;

			case 4:
				signUnButton = (Button)findViewById(R.id.button_send_username_reminder);
				progressBar = (ProgressBar)findViewById(R.id.remind_username_progress_bar);
				break;

			default:
				signUnButton = null;
				progressBar = null;
				break;
		}

		if(signUnButton != null)
		{
			signUnButton.setVisibility(loaded ? View.VISIBLE : View.INVISIBLE);
		}

		if(progressBar != null)
		{
			progressBar.setVisibility(loaded ? View.INVISIBLE : View.VISIBLE);
		}

		mainLayout.setVisibility(loaded ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Only forms 1–3 have an entry here; any other index, including username recovery, finds no
	 * view and does nothing. An empty message hides the view (GONE).
	 */
	private void setErrorMessage(int which, String message)
	{
		TextView currentTextView = null;

		switch(which)
		{
			case 1:
				currentTextView = (TextView)findViewById(R.id.signup_ipse_error_message);
				break;

			case 2:
				currentTextView = (TextView)findViewById(R.id.login_text_view_error_message);
				break;

			case 3:
				currentTextView = (TextView)findViewById(R.id.reset_password_signup_ipse_error_message);
				break;

		}

		if(currentTextView != null)
		{
			if(message.length() == 0)
				currentTextView.setVisibility(View.GONE);
			else
			{
				currentTextView.setText(message);
				currentTextView.setVisibility(View.VISIBLE);
			}
		}

	}


	//show information about the unvalidated user email address
	private void showUnvalidatedEmail(String activationType, String email)
	{
		// The instructions go to the mode-4 activation view, and the separate status view shows
		// the address followed by "not validated".
		int verifyEmailViewID = R.id.reg_verify_email_statusText;
		setStatusMessage(4, "Please follow the instructions in the email sent to you to validate your email address and enable " + activationType + ".\n\nPlease check your Junk / Spam email folder if you don't see the validation email in your Inbox before requesting a new validation email. Use the Account Settings button below if you would like to either change the email address or request another validation email.");

		TextView statusMessage = (TextView)findViewById(verifyEmailViewID);
		statusMessage.setText(email + "\nnot validated");
	}

	/**
	 * Hides the error views of forms 1–3 only; the username recovery error view is cleared by
	 * submitUsernameRecovery itself.
	 */
	private void clearErrors()
	{

		for(int i = 1; i <= 3; i++)
			setErrorMessage(i, "");
	}

	/**
	 * Any reply that does not start with "ok" counts as a failure: a leading "ERROR:" is removed,
	 * e.g. "ERROR:Wrong password" shows "Wrong password", and a bare "ERROR:" falls back to the
	 * generic text. Success copies successCode into resultCode and closes the screen at once.
	 */
	private void handleLoginResponse(String response)
	{
		setLoading(2, true);
		String message = "";

		if(response.startsWith("ERROR:") || !response.startsWith("ok"))
		{
			message = response.replaceAll("^ERROR:", "");
			if(message.length() == 0) message = "Login error. Please try again.";
		}

		if(message.length() > 0)
		{
			RelativeLayout layout = (RelativeLayout)findViewById(R.id.login_panel);
			TextView errorMessage = (TextView)layout.findViewById(R.id.login_text_view_error_message);
			errorMessage.setText(message);
			errorMessage.setVisibility(View.VISIBLE);
		}
		else
		{
			resultCode = successCode;
			finishWithResult();
		}
	}

	private void handlePasswordResetResponse(String response)
	{
		setLoading(3, true);
		// The connection-error text stays unless the parsed reply has a non-empty "error" value,
		// or a "result" starting with "ok", which clears it to mean success.
		String message = "Connection error. Please try again.";

		HashMap foundErrors = AppUtils.parseResponse(response);

		if(foundErrors.containsKey("error"))
		{
			String error = (String)foundErrors.get("error");
			if(error.length() != 0) message = error;
		}
		else if(foundErrors.containsKey("result") && ((String)foundErrors.get("result")).startsWith("ok"))
		{
			message = "";
		}

		if(message.length() > 0)
		{
			//prepare a dialog
			message = message.replace(" using this email", " using " + email);
			// Messages containing "will be able" open dialog 2, whose confirmation switches to the
			// sign-up form; all others use dialog 1, whose confirmation closes the screen.
			if(message.contains("will be able"))
				showAlertDialog(2, "", message, true, false);
			else
				showMessage(message);
			return;
		}

		//show a message the email for password reset contains instructions to change password
		showMessage("Please check your email for password reset instructions. Check your Junk / Spam email folder if you don't see an email from cPro in your Inbox in about 5 to 10 minutes.");
	}

	private void openAccountSettings()
	{
		Intent myProfile = new Intent(SignUpLogin.this, MyProfile_cPro.class);
		// CLEAR_TOP with SINGLE_TOP reuses an existing profile activity in the task instead of
		// stacking a new one; the reply comes back under request code 9024.
		myProfile.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(myProfile, 9024);
	}

	/**
	 * Stores the four values in fields for handleSignUpResponse, then builds an encrypted
	 * key=value payload and posts it through SignUpTask; setLoading(1, false) has already been
	 * called by validateSignUpForm.
	 */
	private void submitSignUp(String username, String password, String email, String name)
	{
		this.name = name;
		this.username = username;
		this.password = password;
		this.email = email;

		// Defaults use the live device position and area name; when location is disabled and a
		// saved location exists, the first saved location replaces both.
		String areaId = "" + AppUtils.deviceLocationName;
		String locationCode = AppUtils.deviceLatitude + "," + AppUtils.deviceLongitude;

		//get all the additional info that needs to be sent together with the sign up form
		String locationInfo = "";
		// "gl" is added only from a live fix, while "ul" is always present and may come from the
		// saved location.
		if(AppUtils.isLocationEnabled())
		{
			locationInfo = AppUtils.deviceLatitude + "," + AppUtils.deviceLongitude;
		}

		if(!AppUtils.isLocationEnabled())
		{
			if(AppUtils.locations.size() > 0)
			{
				locationCode = "" + ((GeoPoint)AppUtils.locations.get(0)).latitude + "," + ((GeoPoint)AppUtils.locations.get(0)).longitude;
				areaId = "" + ((GeoPoint)AppUtils.locations.get(0)).areaName;
			}
		}

		ArrayList<String> tempConfigValues = new ArrayList<>();

		tempConfigValues.add("se=" + email);
		tempConfigValues.add("sn=" + name);
		tempConfigValues.add("su=" + username);
		tempConfigValues.add("sp=" + password);
		tempConfigValues.add("ul=" + locationCode);
		tempConfigValues.add("cs=" + areaId);

		if(AppUtils.deviceId.length() > 0) tempConfigValues.add("ud=" + AppUtils.deviceId);
		if(locationInfo.length() > 0) tempConfigValues.add("gl=" + locationInfo);
		tempConfigValues.add("ai=" + getPackageName());

		String configString = TextUtils.join("~=#:~", tempConfigValues);


		//encode the string using AES
		String kAesKey = AppUtils.decodeSecret(AppUtils.getKey(1), false);
		// The first 16 characters of the decoded key become the AES key bytes, which makes 16
		// bytes (AES-128) when those characters are single-byte in UTF-8.
		String sslPwd = kAesKey.substring(0, 16);

		String newString = "";

		try
		{
			// AES in CBC mode with PKCS5 padding; the ciphertext is Base64-encoded and then
			// URL-encoded so it can travel as a form value.
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			IvParameterSpec iv = new IvParameterSpec(AppUtils.decodeSecret(AppUtils.ivSeed(AppUtils.KeyColor.BLUE), false).getBytes("UTF8"));
			SecretKeySpec key = new SecretKeySpec(sslPwd.getBytes("UTF8"), "AES");
			cipher.init(Cipher.ENCRYPT_MODE, key, iv);

			byte[] encryptedConfigString = cipher.doFinal(configString.getBytes("UTF8"));
			newString = Base64.encodeToString(encryptedConfigString, Base64.DEFAULT);
			newString = AppUtils.urlEncode(newString);
		}
		catch(Exception e){}

		SignUpTask task = new SignUpTask();
		task.execute(new String[]{newString});
	}

	private void handleSignUpResponse(String result)
	{
		// Replies that arrive after the screen has started closing are dropped without touching
		// the UI.
		if(finishing) return;
		HashMap respVals = null;
		respVals = AppUtils.parseResponse(result);
		setLoading(1, true);

		String errorMessage;
		if(respVals.containsKey("error"))
			//get the actual error from the dictionary
			errorMessage = (String)respVals.get("error");
		else if(respVals.containsKey("user_id") && respVals.containsKey("session_id") && respVals.containsKey("expiration_time"))
		{
			//extract values from dictionary using keys
			String sessionId = (String)respVals.get("session_id");
			// The expiry must parse to a value above 0 for the sign-up to count as successful
			// below.
			long sessionExpiry = AppUtils.parseLongOrDefault((String) respVals.get("expiration_time"), 0L, 0L, Long.MAX_VALUE);
			String userId = (String)respVals.get("user_id");
			String key = respVals.containsKey("key") ? (String)respVals.get("key") : "";

			// All three session values must be present and non-empty; anything less is shown as
			// the server-not-responding error.
			if(sessionId.length() > 0 && sessionExpiry > 0 && userId.length() > 0)
			{
				//save the values in our session info
				AppUtils.currentUser.pendingId = sessionId;
				AppUtils.currentUser.pendingTime = sessionExpiry;
				AppUtils.currentUser.name = userId;
				AppUtils.currentUser.extra = key;
				AppUtils.currentUser.label = name;
				AppUtils.currentUser.url = username;
				AppUtils.currentUser.mimeType = password;
				AppUtils.currentUser.path = email;
				// count records the validation state: 1 only when the server reports
				// "email_validated" as "1".
				AppUtils.currentUser.count = ("1".equals(respVals.get("email_validated"))) ? 1 : 0;
				AppUtils.currentUser.accountState = 0;

				//get the area name
				String areaName = "";
				// The live device area name wins; otherwise the first saved location's area is
				// used, or it stays empty.
				if(!"".equals(AppUtils.deviceLocationName))
				{
					areaName = AppUtils.deviceLocationName;
				}
				else
				{
					if(AppUtils.locations.size() > 0) areaName = ((GeoPoint)AppUtils.locations.get(0)).areaName;
				}

				AppUtils.currentUser.note = areaName;

				SettingsStore.saveCproSession();

				// resultCode is set now but only returned when the user confirms dialog 1, which
				// calls finishWithResult.
				resultCode = successCode;
				showMessage("Please check your email for email validation instructions. Check your Junk / Spam email folders if you don't see the cPro activation email in your Inbox. You will be able to post and communicate with other cPro users after you validate your email address.");
				return;
			}
			else
			{
				errorMessage = "cPro server is not responding. Please try again in a few minutes.";
			}
		}
		else
		{
			errorMessage = "cPro server is not responding. Please try again in a few minutes.";
		}
		// Every failure path ends here and shows its text in the sign-up form's error view.
		setErrorMessage(1, errorMessage);
	}

	private void submitSignUpForm()
	{
		validateSignUpForm();
	}

	/**
	 * Checks that both fields are filled, shows or hides the login error view, and only then shows
	 * progress and starts LoginTask with the two values in that order.
	 */
	private void submitLogin()
	{
		//close any keyboard that may be open
		AppUtils.hideKeyboard(SignUpLogin.this);

		RelativeLayout layout = (RelativeLayout)findViewById(R.id.login_panel);
		EditText usernameField = (EditText)layout.findViewById(R.id.login_edit_text_username);
		EditText passwordField = (EditText)layout.findViewById(R.id.login_edit_text_password);
		TextView errorMessage = (TextView)layout.findViewById(R.id.login_text_view_error_message);

		String username = usernameField.getText().toString();
		String password = passwordField.getText().toString();
		String message = "";

		final String emptyError = "Please enter your cPro username.";
		final String emptyPasswordError = "Please enter your password.";

		if(username.length() == 0)
			message = emptyError;
		else if(password.length() == 0)
			message = emptyPasswordError;

		errorMessage.setText(message);
		errorMessage.setVisibility(message.length() == 0 ? View.GONE : View.VISIBLE);

		if(message.length() > 0) return;

		//show loading
		setLoading(2, false);

		//call log in
		LoginTask task = new LoginTask();
		task.execute(new String[]{username, password});
	}

	//validates sign up form, shows an error message or performs the sign up
	private void validateSignUpForm()
	{
		//close any keyboard that may be open
		AppUtils.hideKeyboard(SignUpLogin.this);

		RelativeLayout layout = (RelativeLayout)findViewById(R.id.signup_panel);

		EditText usernameField = (EditText)layout.findViewById(R.id.edit_text_signup_username);
		EditText passwordField = (EditText)layout.findViewById(R.id.edit_text_signup_password);
		EditText emailField = (EditText)layout.findViewById(R.id.edit_text_signup_email);
		EditText nameField = (EditText)layout.findViewById(R.id.edit_text_signup_name);

		TextView errorMessage = (TextView)layout.findViewById(R.id.signup_ipse_error_message);

		CompoundButton agreeTerms = (AppCompatCheckBox)findViewById(R.id.tos_checkbox);
		CompoundButton ageConfirm = (AppCompatCheckBox)findViewById(R.id.signup_age_confirmation_checkbox);


		//validate here, show errors in case something is not validated properly on our end
		String username = usernameField.getText().toString();
		String password = passwordField.getText().toString();
		String email = emailField.getText().toString();
		String name = nameField.getText().toString();

		String message = "";

		final String emptyUsername = "Please enter a username you would like to use.";
		final String emptyPassword = "Please enter a password.";
		final String emptyEmail = "Please enter your email address.";

		if(username.length() == 0)
			message = emptyUsername;
		else if(password.length() == 0)
			message = emptyPassword;
		else if(email.length() == 0 || !email.contains("@") || !email.contains("."))
			message = emptyEmail;
		else if(email.length() > 250)
			message = "Your email should be shorter than 250 characters.";
		else if(!username.matches("[a-zA-Z0-9]+"))
			message = "Please use only letters and numbers in your username.";
		else if(username.length() < 7)
			message = "Your username should be at least 7 characters long.";
		else if(name.length() < 4)
			message = "Please enter your full name (first and last name).";
		else if(username.length() > 250)
			message = "Your username should be shorter than 250 characters.";
		else if(password.length() < 8)
			message = "Your password should be at least 8 characters long.";
		else if(!agreeTerms.isChecked())
		{
			message = "Please read and accept our Terms of Use to register with cPro Marketplace.";
		}
		else if(!ageConfirm.isChecked())
		{
			message = "Please confirm that you are at least 18 years old.";
		}

		errorMessage.setText(message);
		errorMessage.setVisibility(message.length() == 0 ? View.GONE : View.VISIBLE);

		if(message.length() > 0) return;

		//show loading
		setLoading(1, false);

		submitSignUp(username, password, email, name);
	}

	/**
	 * Stores the typed address in the email field, so the reply handler can put it into server
	 * messages, then applies the same email rules as sign-up before starting PasswordResetTask.
	 */
	private void submitPasswordReset()
	{
		//close any keyboard that may be open
		AppUtils.hideKeyboard(SignUpLogin.this);

		RelativeLayout layout = (RelativeLayout)findViewById(R.id.reset_password_panel);
		EditText emailField = (EditText)layout.findViewById(R.id.reset_password_edit_text_email);
		TextView errorMessage = (TextView)layout.findViewById(R.id.reset_password_signup_ipse_error_message);

		String message = "";

		email = emailField.getText().toString();

		final String emptyEmail = "Please enter your email address.";

		if(email.length() == 0 || !email.contains("@") || !email.contains("."))
			message = emptyEmail;
		else if(email.length() > 250)
			message = "Your email should be shorter than 250 characters.";

		errorMessage.setText(message);
		errorMessage.setVisibility(message.length() == 0 ? View.GONE : View.VISIBLE);

		if(message.length() > 0) return;

		//show loading
		setLoading(3, false);

		PasswordResetTask task = new PasswordResetTask();
		task.execute(new String[]{email});
	}

	/**
	 * Uses mode numbering (6 for username recovery), unlike setLoading and setErrorMessage. An
	 * empty message makes the view INVISIBLE, so it keeps its space.
	 */
	private void setStatusMessage(int which, String message)
	{
		TextView tv = null;
		switch(which)
		{
			case 1:
				tv = (TextView)findViewById(R.id.signup_ipse_activation_message);
				break;

			case 2:
				tv = (TextView)findViewById(R.id.login_text_view_activation_message);
				break;

			case 3:
				tv = (TextView)findViewById(R.id.reset_password_signup_ipse_activation_message);
				break;

			case 6:
				tv = (TextView)findViewById(R.id.remind_username_signup_activation_message);
				break;

			case 4:
				tv = (TextView)findViewById(R.id.ev_signup_activation_message);
				break;
		}

		if(tv != null)
		{
			if(message.length() == 0)
				tv.setVisibility(View.INVISIBLE);
			else
			{
				tv.setText(message);
				tv.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Runs the encrypted sign-up payload as a POST on a background thread; onComplete passes the
	 * reply back to the activity.
	 */
	public class SignUpTask extends BackgroundTask
	{
		@Override
		public Object runInBackground(Object[] params)
		{
			return requestDoInBackground((String[]) params);
		}

		@Override
		public void onComplete(Object result)
		{
			onPostExecute((String) result);
		}

		public String requestDoInBackground(String... data)
		{
			//encrypted configuration string
			String configData = data[0];

			//send sign up information to the server
			HashMap<String, String> postParams = new HashMap<String, String>();
			// The whole encrypted payload travels in the single form field "e".
			postParams.put("e", configData);

			return HttpRequests.request("POST", "https://" + AppUtils.serverHost + "/a/n_ssl.x", postParams);
		}

		public void onPostExecute(String result)
		{
			// The reply is handled only while the sign-up form is still shown; if the user has
			// switched panels, it is dropped.
			if(mode == 1)
				handleSignUpResponse(result);
		}
	}

	/**
	 * Background login; the reply string from AppUtils.login is read by handleLoginResponse, which
	 * expects it to start with "ok" on success.
	 */
	public class LoginTask extends BackgroundTask
	{
		@Override
		public Object runInBackground(Object[] params)
		{
			return requestDoInBackground((String[]) params);
		}

		@Override
		public void onComplete(Object result)
		{
			onPostExecute((String) result);
		}

		public String requestDoInBackground(String... data)
		{
			String username = data[0];
			String password = data[1];
			return AppUtils.login(SignUpLogin.this, username, password);
		}

		public void onPostExecute(String result)
		{
			handleLoginResponse(result);
		}
	}

	/**
	 * Sends the entered email to the username-recovery endpoint as a GET and hands the raw body to
	 * handleUsernameRecoveryResponse.
	 */
	public class UsernameRecoveryTask extends BackgroundTask
	{
		@Override
		public Object runInBackground(Object[] params)
		{
			return requestDoInBackground((String[]) params);
		}

		@Override
		public void onComplete(Object result)
		{
			onPostExecute((String) result);
		}

		public String requestDoInBackground(String... data)
		{
			String email = data[0];
			// The value is wrapped as "e=<email>#_$^" and URL-encoded into parameter p; t carries
			// the current time in milliseconds, so every request URL is different.
			String configurationString = "e=" + email + "#_$^";
			String encoded = AppUtils.urlEncode(configurationString);

			String requestUrl = "https://" + AppUtils.serverHost + "/a/ue.x?p=" + encoded + "&t=" + ("" + System.currentTimeMillis());

			String result = HttpUtil.fetchBody(requestUrl);
			return result;
		}

		public void onPostExecute(String result)
		{
			handleUsernameRecoveryResponse(result);
		}
	}

	/**
	 * Same request shape as UsernameRecoveryTask, sent to the password-reset endpoint.
	 */
	public class PasswordResetTask extends BackgroundTask
	{
		@Override
		public Object runInBackground(Object[] params)
		{
			return requestDoInBackground((String[]) params);
		}

		@Override
		public void onComplete(Object result)
		{
			onPostExecute((String) result);
		}

		public String requestDoInBackground(String... data)
		{
			String email = data[0];
			String result = "";

			String configurationString = "e=" + email + "#_$^";
			String encoded = AppUtils.urlEncode(configurationString);

			String requestUrl = "https://" + AppUtils.serverHost + "/a/pr.x?p=" + encoded + "&t=" + ("" + System.currentTimeMillis());

			result = HttpUtil.fetchBody(requestUrl);

			return result;
		}

		public void onPostExecute(String result)
		{
			handlePasswordResetResponse(result);
		}
	}

	/**
	 * Fetches account info for the pending session on a background thread, logging in again once
	 * if the session has expired, and then decides between closing with success and showing the
	 * pending-validation panel.
	 */
	public class AccountStatusTask extends BackgroundTask
	{
		@Override
		public Object runInBackground(Object[] params)
		{
			return requestDoInBackground((Void[]) params);
		}

		@Override
		public void onComplete(Object result)
		{
			onPostExecute((String) result);
		}

		public String requestDoInBackground(Void... data)
		{
			// The pending session id from handleSignUpResponse goes in parameter "s", with entries
			// ended by "#_$^" like the other requests.
			final String configurationString = "s=" + AppUtils.currentUser.pendingId + "#_$^u=-999#_$^";
			String encoded = AppUtils.urlEncode(configurationString);

			String requestUrl = "https://" + AppUtils.serverHost + "/a/ui.x?p=" + encoded;

			String result = HttpUtil.fetchBody(requestUrl);

			HashMap responseValues = AppUtils.parseResponse(result);
			if(responseValues.containsKey("error"))
			{
				String errorMessage = (String)responseValues.get("error");
				// Only an error starting with "Session expired" triggers a retry. The re-login
				// uses the username and password saved in currentUser.url and mimeType, and runs
				// here on the background thread.
				if(errorMessage.startsWith("Session expired"))
				{
					//log in again and retry with the new session
					AppUtils.login(SignUpLogin.this, AppUtils.currentUser.url, AppUtils.currentUser.mimeType);

					// The retry happens once, and only if the login left a non-empty pending
					// session id; otherwise the first (error) reply is returned.
					if(AppUtils.currentUser.pendingId.length() > 0)
					{
						final String configurationString2 = "s=" + AppUtils.currentUser.pendingId + "#_$^u=-999#_$^";
						String encoded2 = AppUtils.urlEncode(configurationString2);

						String requestUrl2 = "https://" + AppUtils.serverHost + "/a/ui.x?p=" + encoded2;

						String result2 = HttpUtil.fetchBody(requestUrl2);
						return result2;
					}
				}
			}

			return result;
		}

		public void onPostExecute(String result)
		{
			if(finishing) return;

			//parse the keys and values from result
			HashMap params = AppUtils.parseResponse(result);

			// Any error reply, a missing "email_validated" key, or a value other than "1" all fall
			// through to showValidationPending.
			if(!params.containsKey("error"))
			{
				//email_validated set to 1 means the address has been validated
				if(params.containsKey("email_validated"))
				{
					if(((String)params.get("email_validated")).equals("1"))
					{
						// The validated state is saved before the screen closes with successCode
						// as its result.
						AppUtils.currentUser.count = 1;
						SettingsStore.saveCproSession();

						resultCode = successCode;
						finishWithResult();

						return;
					}
				}
			}

			//otherwise show that validation is pending
			showValidationPending();
		}
	}


	//message dialog; dismissing it closes this screen
	public void showMessage(String message)
	{
		showAlertDialog(1, "", message, true, false);
	}

	/**
	 * The result code travels as a string extra, e.g. successCode 5 becomes "5", and RESULT_OK is
	 * always used; only the extra tells success apart. Closing through back or the close button
	 * never calls this, so the caller gets Android's default cancelled result.
	 */
	public void finishWithResult()
	{
		//close this screen and return the result code
		Intent result = new Intent();
		result.putExtra("return_code", "" + resultCode);
		setResult(RESULT_OK, result);
		finishing = true;
		AppUtils.hideKeyboard(this);
		finish();
	}

	/**
	 * Swaps the change-email panel for the resend-validation panel inside the email validation
	 * screen.
	 */
	public void showValidationPending()
	{
		//the email account is still not validated
		RelativeLayout changeEmailLayout = (RelativeLayout)findViewById(R.id.email_validation_change_email_panel);
		changeEmailLayout.setVisibility(View.GONE);

		RelativeLayout resendLayout = (RelativeLayout)findViewById(R.id.resend_validation_email_panel);
		resendLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * The dialog tag "alert:<id>" is how onDialogResult later knows which dialog was answered. An
	 * exception from show is caught and ignored, so no dialog appears and no result comes back.
	 */
	private void showAlertDialog(int id, String title, String message, boolean positive, boolean negative)
	{
		DialogFragment alertDialog = AlertDialogFragment.newWithMessage(title, message, positive, negative);

		try
		{
			alertDialog.show(getSupportFragmentManager().beginTransaction(), "alert:"+ id);
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Reads the number after "alert:" from the tag; a tag without a valid number leaves the index
	 * at -1 and does nothing. Confirming dialog 1 closes the screen with resultCode, and
	 * confirming dialog 2 opens the sign-up form.
	 */
	@Override
	public void onDialogResult(String id, boolean cancelled, CharSequence userInput)
	{
		//alert 1 closes this screen, alert 2 opens the sign up form
		if(!cancelled && id.startsWith("alert:"))
		{
			int buttonIndex = -1;

			try
			{
				String[] temp = id.split(":");
				buttonIndex = Integer.parseInt(temp[1]);
			}
			catch(Exception e){}

			if(buttonIndex < 0) return;

			switch(buttonIndex)
			{
				case 1:
					finishWithResult();
					break;

				case 2:
					showScreen(1);
					break;
			}
		}

		if(cancelled && id.startsWith("alert:"))
		{
			try
			{
				String[] temp = id.split(":");
				Integer.parseInt(temp[1]);
			}
			catch(Exception e){}
		}
	}

	@Override
	public void onClick(View view)
	{
		// The close button has no return, but the remaining checks cannot match its id, so nothing
		// else runs.
		if(view.getId() == R.id.login_button_close)
		{
			finishing = true;
			AppUtils.hideKeyboard(this);
			finish();
		}

		if(view.getId() == R.id.signup_button_have_account)
		{
			showScreen(2);
			return;
		}

		if(view.getId() == R.id.login_button_create_account)
		{
			showScreen(1);
			return;
		}

		if(view.getId() == R.id.signup_button_create_account)
		{
			submitSignUpForm();
			return;
		}

		if(view.getId() == R.id.login_button_login)
		{
			submitLogin();
			return;
		}

		if(view.getId() == R.id.button_send_password_reset)
		{
			submitPasswordReset();
			return;
		}

		if(view.getId() == R.id.button_send_username_reminder)
		{
			submitUsernameRecovery();
			return;
		}
	}

	/**
	 * Same email rules as the reset form; the address is kept in the email field for the reply
	 * message, and its own error view is updated here because clearErrors and setErrorMessage
	 * don't cover it.
	 */
	private void submitUsernameRecovery()
	{
		//close any keyboard that may be open
		AppUtils.hideKeyboard(SignUpLogin.this);

		RelativeLayout layout= (RelativeLayout)findViewById(R.id.remind_username_panel);
		EditText email = (EditText)layout.findViewById(R.id.remind_username_edit_text_email);
		TextView message = (TextView)layout.findViewById(R.id.remind_username_signup_ipse_error_message);

		String temp = "";

		this.email = email.getText().toString();

		final String inputEmailError = "Please enter your email address.";

		if(this.email.length() == 0 || !this.email.contains("@") || !this.email.contains("."))
			temp = inputEmailError;
		else if(this.email.length() > 250)
			temp = "Your email should be shorter than 250 characters.";

		message.setText(temp);
		message.setVisibility(temp.length() == 0 ? View.GONE : View.VISIBLE);

		if(temp.length() > 0) return;

		// Index 4 in setLoading is the username reminder pair, although the mode number for this
		// panel is 6.
		setLoading(4, false);

		UsernameRecoveryTask task = new UsernameRecoveryTask();
		task.execute(new String[]{this.email});
	}

	/**
	 * Reads the reply the same way as handlePasswordResetResponse: connection error by default, a
	 * non-empty server error replaces it, and a "result" starting with "ok" means success.
	 * Messages with "will be able" open dialog 2 (go to sign-up), the rest open dialog 1 (close
	 * the screen).
	 */
	private void handleUsernameRecoveryResponse(String result)
	{
		setLoading(4, true);

		String message = "Connection error. Please try again.";

		HashMap foundErrors = AppUtils.parseResponse(result);

		if(foundErrors.containsKey("error"))
		{
			String error = (String)foundErrors.get("error");
			if(error.length() != 0) message = error;
		}
		else if(foundErrors.containsKey("result") && ((String)foundErrors.get("result")).startsWith("ok"))
		{
			message = "";
		}

		if(message.length() > 0)
		{
			message = message.replace(" using this email", " using " + email);
			if(message.contains("will be able"))
				showAlertDialog(2, "", message, true, false);
			else
				showMessage(message);
			return;
		}

		//display a message that the username was emailed to the entered email address
		showMessage("Your username has been emailed to your email address. Please check your Junk / Spam email folder if you don't see an email from cPro in your Inbox in about 5 to 10 minutes.");
	}

	/**
	 * Back is handled on key release and closes the screen without setting a result, marking it
	 * finishing first so late server replies are ignored.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		//close on back
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finishing = true;
			AppUtils.hideKeyboard(this);
			finish();
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

}
