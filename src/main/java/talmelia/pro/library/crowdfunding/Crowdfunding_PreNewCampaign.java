/*
 * Shows the screen that comes before starting a new crowdfunding campaign: it loads the user's
 * profile review status and active campaign count from the server in background tasks and enables
 * the two step controls to match. The photoLoading and statusLoading flags, together with
 * reviewStatus, feed updateStep, which picks a FormStep and applies it through setStep.
 * PhotoLoadListener clears photoLoading when the profile photo finishes. A local
 * "UpdateReviewStatusIndicator" broadcast reloads the status. The leaving flag makes task
 * callbacks that arrive after the user leaves return early.
 */
package talmelia.pro.library.crowdfunding;

import talmelia.pro.library.R;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;

import talmelia.pro.library.MainScreen_Integrated;

import java.util.HashMap;

import com.r0adkll.slidr.Slidr;

import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrConfig;


import app.util.ActivityListener;
import app.util.AlertDialogFragment;
import app.util.AppUtils;
import app.util.AppUtils.ReviewState;
import app.util.BackgroundTask;
import app.util.HttpUtil;

public class Crowdfunding_PreNewCampaign extends FragmentActivity implements View.OnClickListener, ActivityListener {
	/**
	 * LOADING disables both buttons, STEP1READY allows only profile editing, and STEP2READY also
	 * enables starting a campaign once the campaign count is known.
	 */
	private enum FormStep {LOADING, STEP1READY, STEP2READY}
	SlidrInterface banner;
	float density;
	int screenWidth;
    /**
     * updateStep stays in LOADING while either loading flag is true; leaving is set by every exit
     * path so late async callbacks do nothing.
     */
    boolean photoLoading = false, statusLoading = false, leaving = false;
    /**
     * Allows exactly one automatic relogin when the server reports an expired session; the next
     * expiry sends the user back to the main screen.
     */
    int reloginAttempts = 0;
    /**
     * -1 means the count has not loaded or could not be parsed; the start button stays disabled
     * while it is -1.
     */
    int activeCampaignCount = -1;
    FormStep step = FormStep.LOADING;
    ReviewState reviewStatus = ReviewState.LOADING;

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this action was registered in onCreate; it restarts the status load, which also
            // clears the current status display.
            if (intent.getAction().equals("UpdateReviewStatusIndicator")) {
                new ReviewStatusLoader().execute();
            }
        }
    };

	protected void onResumeFragments() {
		super.onResumeFragments();
		AppUtils.applyDisplaySettings(this);
	}

	/**
	 * Loading wins over status: an APPROVED profile whose photo is still loading stays in LOADING
	 * until PhotoLoadListener clears photoLoading, then becomes STEP2READY.
	 */
	void updateStep() {
		if (photoLoading || statusLoading) {
			setStep(FormStep.LOADING);
		} else {
			if (reviewStatus != ReviewState.APPROVED) setStep(FormStep.STEP1READY);
			else setStep(FormStep.STEP2READY);
		}
	}

	private void updateSubmitButton() {
		// The count task runs independently of the status task, so this re-checks the button when
		// the count arrives after setStep. For example, STEP2READY with the count still -1 leaves
		// the button disabled until this runs.
		findViewById(R.id.startCampaignButton).setEnabled(step == FormStep.STEP2READY && activeCampaignCount > -1);
	}

	private void refreshStatusView() {
		RelativeLayout panel = (RelativeLayout) findViewById(R.id.statusPanel);
		RelativeLayout loadingLabel = (RelativeLayout) findViewById(R.id.statusLoadingPanel);
		// While the status is LOADING, only the loading panel is visible.
		panel.setVisibility(reviewStatus == ReviewState.LOADING ? View.GONE : View.VISIBLE);
		loadingLabel.setVisibility(reviewStatus == ReviewState.LOADING ? View.VISIBLE : View.GONE);
		CardView card = (CardView) findViewById(R.id.statusCard);
		TextView t = (TextView) findViewById(R.id.statusLabel);
		switch(reviewStatus) {
			case WAITING_FOR_REVIEW:
				card.setCardBackgroundColor(Color.parseColor("#F6BE00"));
				t.setText("waiting for review");
				break;
			case IN_REVIEW:
				card.setCardBackgroundColor(Color.parseColor("#0CA6F5"));
				t.setText("in review");
				break;
			case REJECTED:
				card.setCardBackgroundColor(Color.parseColor("#ff0000"));
				t.setText("rejected");
				break;
			case APPROVED:
				card.setCardBackgroundColor(Color.parseColor("#00cc00"));
				t.setText("approved");
				break;

			// Reached for LOADING and for any ReviewState not listed above.
			default:
				card.setCardBackgroundColor(Color.parseColor("#ff8888"));
				t.setText("incomplete");
		}
	}

	/**
	 * Each branch sets the same set of views, so no visual state from the previous step is left
	 * behind.
	 */
	private void setStep(FormStep step) {
		this.step = step;
		if (step == FormStep.STEP2READY) {
			findViewById(R.id.loadingIndicator).setVisibility(View.GONE);
			findViewById(R.id.editProfileButton).setEnabled(true);
			findViewById(R.id.startCampaignButton).setEnabled(activeCampaignCount > -1);
			findViewById(R.id.step2Overlay).setVisibility(View.GONE);
			((CardView)findViewById(R.id.step2Card)).setCardBackgroundColor(ContextCompat.getColor(this, R.color.activeStep));
			((TextView)findViewById(R.id.step2Label)).setTextColor(ContextCompat.getColor(this, R.color.activeStep));
			findViewById(R.id.step2Line).setBackgroundColor(ContextCompat.getColor(this, R.color.activeStep));
		} else if (step == FormStep.STEP1READY) {
			findViewById(R.id.loadingIndicator).setVisibility(View.GONE);
			findViewById(R.id.editProfileButton).setEnabled(true);
			findViewById(R.id.startCampaignButton).setEnabled(false);
			findViewById(R.id.step2Overlay).setVisibility(View.VISIBLE);
			((CardView)findViewById(R.id.step2Card)).setCardBackgroundColor(Color.parseColor("#cccccc"));
			((TextView)findViewById(R.id.step2Label)).setTextColor(Color.parseColor("#cccccc"));
			findViewById(R.id.step2Line).setBackgroundColor(Color.parseColor("#888888"));
		} else {
			findViewById(R.id.loadingIndicator).setVisibility(View.VISIBLE);
			findViewById(R.id.editProfileButton).setEnabled(false);
			findViewById(R.id.startCampaignButton).setEnabled(false);
			findViewById(R.id.step2Overlay).setVisibility(View.VISIBLE);
			((CardView)findViewById(R.id.step2Card)).setCardBackgroundColor(Color.parseColor("#cccccc"));
			((TextView)findViewById(R.id.step2Label)).setTextColor(Color.parseColor("#cccccc"));
			findViewById(R.id.step2Line).setBackgroundColor(Color.parseColor("#888888"));
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pre_new_campaign);

		// size the header and footer bars
		findViewById(R.id.header).getLayoutParams().height = AppUtils.topInsetPx;
		findViewById(R.id.footer).getLayoutParams().height = AppUtils.bottomInsetPx;

		// init the banner
		banner = Slidr.attach(this, new SlidrConfig.Builder().sensitivity(0.4f).build());

		AppUtils.applyDisplaySettings(this);
		density = getResources().getDisplayMetrics().density;

		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		screenWidth = size.x;

		Button b = (Button) findViewById(R.id.homeButton);
		b.setOnClickListener(this);
		b.setTypeface(AppUtils.appTypeface);

		b = (Button) findViewById(R.id.backButton);
		b.setOnClickListener(this);
		b.setTypeface(AppUtils.appTypeface);

		findViewById(R.id.editProfileButton).setOnClickListener(this::onEditButtonClick);
		findViewById(R.id.startCampaignButton).setOnClickListener(this::onStartButtonClick);

		// Starts disabled until both the status and any photo load have finished.
		setStep(FormStep.LOADING);

        // listen for review status updates
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("UpdateReviewStatusIndicator");
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, intentFilter);
        // Forces the first status load that finds a photo to fetch it once.
        AppUtils.needPhotoRefresh = true;
        refreshStatusView();
		// Both tasks run independently, and their results may arrive in either order.
		new ReviewStatusLoader().execute();
		new ActiveCampaignCounter().execute();
	}

	private void editProfile() {
		if (reviewStatus ==  ReviewState.APPROVED) {
			// Request code 69 becomes the dialog tag "alert:69"; onDialogResult opens the profile
			// editor when the user confirms.
			showConfirmDialog(69, "",
                    "Editing an approved profile will result in a review of the revised profile. Active crowdfunding campaigns will be suspended while the profile is under review and will require a re-review thereafter." +
                            " Would you like to edit your crowdfunding profile?",
			"Edit", "Cancel");
		} else {
			openProfileScreen();
		}
	}

	private void openProfileScreen() {
		Intent startIntent = new Intent(this, Campaign_Profile.class);
		startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(startIntent);
	}

	private void showErrorAlert(String message) {
		showAlertDialog(1, "", message, true, false);
	}

	private void postLoadProfilePhoto() {
		runOnUiThread(this::loadProfilePhoto);
	}

	private void loadProfilePhoto() {
		// Takes whole seconds modulo 10000 as four zero-padded digits; for example 42000 ms gives
		// 42, which becomes "0042".
		String stamp = String.format("%04d", (int) (System.currentTimeMillis() / 1000) % 10000);
		// Changing the last path segment gives Glide a different model than an earlier load, so an
		// image cached under a previous URL is not reused.
		String profilePhotoURL = "https://img.mediahost.example/cf/" + AppUtils.currentUser.name + "/" + stamp;
		Glide.with(this).load(profilePhotoURL).centerCrop().listener(new PhotoLoadListener(this)).into((ImageView) findViewById(R.id.profilePhoto));
	}

	private void onEditButtonClick(View v) {
		editProfile();
	}

	private void onStartButtonClick(View v) {
	    startNewCampaign();
	}

	private void finishWithRelogin() {
		leaving = true;
		Intent startIntent = new Intent(this, MainScreen_Integrated.class);
		startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The caller receives this intent, carrying the needRelogin extra, as the activity result
		// when finish completes.
		setResult(RESULT_OK, startIntent);
		startIntent.putExtra("needRelogin", "1");
		finish();
	}

private void logoutAndOpenMain() {
		AppUtils.clearSession(this);
		Intent startIntent = new Intent(this, MainScreen_Integrated.class);
		startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(startIntent);
	}

	private void startNewCampaign() {
		// A count of -1 passes this check, but the start button is disabled while the count is -1.
		if (activeCampaignCount >= AppUtils.maxActiveCampaigns) {
			showAlertDialog(1, "",
					"The number of active crowdfunding campaigns cannot exceed " + AppUtils.maxActiveCampaigns +
							". Please edit an existing campaign or suspend one of your running campaigns before starting a new one.",
					true, false);
		} else {
			Intent startIntent = new Intent(this, Campaign_Posting.class);
			startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(startIntent, 9003);
		}
	}

	private class ReloginTask extends BackgroundTask<Void, Void, String> {
		@Override
		public String doInBackground(Void... params) {
			// Clears the session and logs in again with the stored user details. The result is
			// always empty, so onReloginFinished only reloads the status.
			AppUtils.clearSession(Crowdfunding_PreNewCampaign.this, true, false);
			AppUtils.login(Crowdfunding_PreNewCampaign.this, AppUtils.currentUser.url, AppUtils.currentUser.mimeType);
			return "";
		}
		@Override
		public void onPreExecute() { }
		@Override
		public void onPostExecute(String result) {
			onReloginFinished(result);
		}
	};

	private void onReloginFinished(String result) {
		// Ignored once the user has left; otherwise the status is fetched again with the new
		// session.
		if (leaving) return;
		new ReviewStatusLoader().execute();
	}

	private class ReviewStatusLoader extends BackgroundTask<Void, Void, String> {
		@Override
		public void onPreExecute() {
			// Marking loading here keeps updateStep in LOADING until this load succeeds.
			statusLoading = true;
			reviewStatus = ReviewState.LOADING;
			refreshStatusView();
        }
		@Override
		public String doInBackground(Void... params) {
            String profileResponse = HttpUtil.fetchBody("https://" + AppUtils.serverHost +
                    "/cm/cm_read_profile.x?s=" + AppUtils.currentUser.pendingId + "&u=" + AppUtils.currentUser.name);
            String message = "";
            // A response that is not JSON is an error. Session-expiry text passes through
            // unchanged so onReviewStatusLoaded can detect it; any other error becomes a generic
            // message.
            if (!profileResponse.startsWith("{")) {
                if (profileResponse.startsWith("Session expired")) {
                    message = profileResponse;
                } else {
                    message = "The server is not responding. Please try again in a few minutes";
                }
            }
            if (!message.equals("")) return message;
            HashMap<String, String> profile = AppUtils.parseResponse(profileResponse);
            // Set on the background thread; the card is redrawn later in onReviewStatusLoaded.
            reviewStatus = AppUtils.parseReviewStatus(profile.get("review_status"));
            boolean hasPhoto = false;
            if (profile.containsKey("has_photo")) {
                hasPhoto = "1".equals(profile.get("has_photo"));
            }
            // photoLoading is set again only when a photo fetch actually starts, and
            // PhotoLoadListener clears it when that fetch ends.
            photoLoading = false;
            if (hasPhoto) {
                // The flag is consumed, so later reloads, such as those triggered by the
                // broadcast, keep the photo already shown.
                if (AppUtils.needPhotoRefresh) {
					AppUtils.needPhotoRefresh = false;
					photoLoading = true;
                    postLoadProfilePhoto();
                }
            } else {
                // With no photo, the image view is hidden on the UI thread.
                runOnUiThread(() -> findViewById(R.id.profilePhoto).setAlpha(0));
            }
            return message;
        }
		@Override
        public void onPostExecute(String result) {
            onReviewStatusLoaded(result);
        }
	};

	private void onReviewStatusLoaded(String result) {
		if (leaving) return;
        // An empty result means success; any other text is an error message from doInBackground.
        if (result.length() > 0) {
            if (result.startsWith("Session expired")) {
                if (reloginAttempts == 0) {
					reloginAttempts ++;
                    new ReloginTask().execute();
                } else {
                    finishWithRelogin();
                }
            } else {
                // After other errors statusLoading stays true, so the screen remains in LOADING
                // with the buttons disabled.
                showErrorAlert(result);
            }
        } else {
            // Only this success path clears statusLoading and redraws the status card with the
            // fetched reviewStatus.
            statusLoading = false;
            updateStep();
            refreshStatusView();
        }
	}

	private class ActiveCampaignCounter extends BackgroundTask<Void, Void, String> {
		@Override
		public String doInBackground(Void... params) {
			String campaignsResponse = HttpUtil.fetchBody("https://" + AppUtils.serverHost +
					"/cm/cm_count_active_campaigns.x?s=" + AppUtils.currentUser.pendingId + "&u=" + AppUtils.currentUser.name);
			// For example, "n_active:3" splits into ["n_active","3"], which gives 3. "n_active:"
			// splits into one part because split drops the trailing empty string, so the count
			// stays -1.
			if (campaignsResponse.startsWith("n_active:")) {
				String[] parts = campaignsResponse.split(":");
				if (parts.length == 2) {
					String s = parts[1];
					if (s != null && !"".equals(s)) {
						try {
							// A value that is not a number leaves the count at -1.
							activeCampaignCount = Integer.parseInt(parts[1]);
						} catch (Exception exx) {
						}
					}
				}
			}
			// The count is passed to the UI through the field, not through the result.
			return "";
		}
		@Override
		public void onPreExecute() { }
		@Override
		public void onPostExecute(String result) {
			onActiveCountLoaded(result);
		}
	};

	private void onActiveCountLoaded(String result) {
		if (leaving) return;
		// The count has been written in the background, so only the button state needs refreshing.
		updateSubmitButton();
	}

	private void showConfirmDialog(int reqCode, String title, String message, String positiveCaption, String negativeCaption) {
		try {
			AlertDialogFragment newFragment = AlertDialogFragment.newWithButtons(title, message, positiveCaption, negativeCaption);
			// The tag "alert:" plus the request code is how onDialogResult identifies the dialog;
			// if showing throws, the dialog is simply not shown.
			newFragment.show(getSupportFragmentManager().beginTransaction(), "alert:" + reqCode);
		} catch (Exception e) {
		}
	}

	private void showAlertDialog(int reqCode, String title, String message, boolean allowBack, boolean quitParent) {
		try {
			AlertDialogFragment newFragment = AlertDialogFragment.newWithMessage(title, message, allowBack, quitParent);
			newFragment.show(getSupportFragmentManager().beginTransaction(), "alert:" + reqCode);
		} catch (Exception e) {
		}
	}

	@Override
	public void onDialogResult(String reqCode, boolean cancelled, CharSequence msg) {
        // Confirmed dialogs are matched by the number after "alert:". For example, "alert:69"
        // opens the profile editor, while "alert:1" has no follow-up action.
        if (!cancelled && reqCode.startsWith("alert:")) {
            int code = -1;
            try {
                code = Integer.parseInt(reqCode.split(":")[1]);
            } catch (Exception ex) {
                // unexpected
            }
            if (code >= 0) {
                if (code ==  69) {
                    openProfileScreen();
                }
            }
        } else if (cancelled && reqCode.startsWith("alert:")) {
            int code = -1;
            try {
                code = Integer.parseInt(reqCode.split(":")[1]);
            } catch (Exception ex) {
                // unexpected
            }
        }
	}

	@Override
	public void onClick(View v) {
		// Both buttons set leaving first and clear the session; home also opens the main screen,
		// while back only closes this one.
		if (v.getId() == R.id.homeButton) {
			leaving = true;
			logoutAndOpenMain();
		} else if (v.getId() == R.id.backButton) {
			leaving = true;
			AppUtils.clearSession(this);
			finish();
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void onDestroy() {
		// Set before unregistering so tasks that finish after destruction return early.
		leaving = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
		super.onDestroy();
	}

	public void onResume() {
		super.onResume();
	}
}
