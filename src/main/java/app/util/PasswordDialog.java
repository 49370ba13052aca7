/*
 * Dialog fragment for changing the account password and reaching support options. onCreateDialog
 * inflates the layout passed to newInstance and keeps it in dialogView, which every view lookup
 * falls back to because getView() returns null when the fragment supplies no view of its own.
 * Submitting validates both fields, swaps the button for a progress indicator and runs
 * PasswordChangeTask. Its result restores the UI and, on success, stores the new password and
 * closes the dialog through cancelDialog. Feedback travels as MainScreenAlert broadcasts, and
 * results go to the host activity as an ActivityListener.
 */
package app.util;

import talmelia.pro.library.R;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.http.HttpRequests;

public class PasswordDialog extends DialogFragment implements View.OnClickListener, DialogInterface.OnClickListener {

	/**
	 * Inner class so the result handler can reach the dialog's views and dismissed flag;
	 * newPassword is kept so the success path can store it.
	 */
	private class PasswordChangeTask extends BackgroundTask {
		private String newPassword = "";
		@Override public Object doInBackground(Object[] in) { return changePasswordOnServer((String[])in); }
		@Override public void onPostExecute(Object result) { onPasswordChanged((String) result); }
		@Override public void onPreExecute() { }

		public String changePasswordOnServer(String... params) {
			newPassword = params[0];
			String result = "";
			// AES key is the first 16 characters of the derived secret
			String strKey = AppUtils.decodeSecret(AppUtils.getKey(1), false).substring(0, 16);
			// Fields are joined with the literal ~=#:~ separator rather than
			// AppUtils.fieldSeparator, and the current password is read from currentUser.mimeType.
			String plaintextRequest = "u=" + AppUtils.currentUser.url
					+ "~=#:~p=" + AppUtils.currentUser.mimeType
					+ "~=#:~n=" + newPassword;
			try {
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				String strIV = AppUtils.decodeSecret(AppUtils.ivSeed(AppUtils.KeyColor.BLUE), false);
				IvParameterSpec iv = new IvParameterSpec(strIV.getBytes("UTF8"));
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(strKey.getBytes("UTF8"), "AES"), iv);
				String encrypted = Base64.encodeToString(cipher.doFinal(plaintextRequest.getBytes("UTF8")), Base64.DEFAULT);
				encrypted = AppUtils.urlEncode(encrypted);
				HashMap<String, String> requestParams = new HashMap<>();
				String uri = "https://" + AppUtils.serverHost + "/a/chp_ssl.x";
				requestParams.put("e", encrypted);
				result = HttpRequests.request("POST", uri, requestParams).trim();
				// Only a reply starting with ch:1 maps to the success marker; any other reply, or
				// the empty string after an exception, is returned unchanged and treated as
				// failure.
				if (result.startsWith("ch:1")) result = "request successful";
			} catch (Exception ex) { }
			return result;
		}

		public void onPasswordChanged(String result) {
			// A dialog closed while the request ran ignores the result, so no alert and no
			// password save happen.
			if (dismissed) return;
			View v = getView();
			if (v == null) v = dialogView;
			if (v != null) {
				v.findViewById(R.id.submitButton).setVisibility(View.VISIBLE);
				v.findViewById(R.id.progressIndicator).setVisibility(View.INVISIBLE);
				((AppCompatEditText)v.findViewById(R.id.newPasswordField)).setText("");
				((AppCompatEditText)v.findViewById(R.id.retypePasswordField)).setText("");
				// The section collapses and the notification button returns whatever the outcome,
				// matching the collapsed state of toggleSection.
				v.findViewById(R.id.passwordSection).setVisibility(View.GONE);
				v.findViewById(R.id.notificationSettingsButton).setVisibility(View.VISIBLE);
			}
			if (!result.contains("request successful")) {
				showAlert("The server is not responding. Please try again in 5-10 minutes.");
				return;
			}
			showAlert("Your password has been changed.");
			// The stored password is replaced only after server confirmation, and it is persisted
			// through SettingsStore before the dialog closes.
			AppUtils.currentUser.mimeType = newPassword;
			SettingsStore.saveCproSession();
			cancelDialog();
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id for every button wired by attachClickListeners.
		if ((v.getId() == R.id.closeButton)) { cancelDialog(); return; }
		if ((v.getId() == R.id.toggleButton)) { toggleSection(); return; }
		if ((v.getId() == R.id.submitButton)) { submitPasswordChange(); return; }
		if ((v.getId() == R.id.notificationSettingsButton)) {
			hideKeyboard();
			Intent i = new Intent("OpenNotificationSettings");
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
		}
	}
	/**
	 * doCancel is true only for the negative button; the tag lets the host tell which dialog
	 * answered.
	 */
	@Override public void onClick(DialogInterface d,int which) { boolean doCancel = (which == DialogInterface.BUTTON_NEGATIVE); ActivityListener hostActivity = (ActivityListener)getActivity(); if (hostActivity != null) hostActivity.onDialogResult(getTag(), doCancel, "Ok"); }

	/**
	 * Walks the view tree depth first, setting this fragment as click listener on every Button and
	 * ImageButton and skipping other leaf views.
	 */
	private void attachClickListeners(View v) {
		if (v == null) return;
		if (!(v instanceof ViewGroup)) {
			if (v instanceof Button) {
				Button btn = (Button)v;
				btn.setOnClickListener(this);
				return;
			}
			if (v instanceof ImageButton) {
				ImageButton ibtn = (ImageButton)v;
				ibtn.setOnClickListener(this);
			}
			return;
		}
		ViewGroup vg = (ViewGroup)v;
		for (int idx = 0; idx < vg.getChildCount(); idx++) attachClickListeners(vg.getChildAt(idx));
	}

	private void sendSupportEmail() {
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","", null));
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@studio.example"});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "cPro General Request");
		emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n[please specify the details of the problem that you have experienced]\n");
		// When no mail app is installed the chooser start throws, and a toast is shown instead.
		try { startActivity(Intent.createChooser(emailIntent, "Send email...")); } catch (android.content.ActivityNotFoundException ex) { Toast.makeText(getActivity(), "Email is not supported on this device", Toast.LENGTH_LONG).show(); }
	}

	/**
	 * Empty messages and a detached fragment drop the alert silently.
	 */
	private void showAlert(String msg) {
		if ("".equals(msg)) return;
		Intent i = new Intent("MainScreenAlert");
		i.putExtra("alert_message", msg);
		if (getActivity() == null) return;
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
	}

	/**
	 * The layout id travels in the arguments bundle so it survives fragment re-creation;
	 * onCreateDialog reads it with -1 as the missing value.
	 */
	public static PasswordDialog newInstance(int viewId) {
		PasswordDialog dialog = new PasswordDialog();
		Bundle args = new Bundle();
		args.putInt("alert-viewId", viewId);
		dialog.setArguments(args);
		return dialog;
	}

	private void toggleSection() {
		View v = getView();
		if (v == null) v = dialogView;
		if (v == null) return;
		// The password section's visibility is the toggle state, and the notification button
		// always shows in the opposite state.
		boolean isExpanded = (v.findViewById(R.id.passwordSection).getVisibility() == View.VISIBLE);
		isExpanded = !isExpanded;
		v.findViewById(R.id.passwordSection).setVisibility(isExpanded ? View.VISIBLE : View.GONE);
		v.findViewById(R.id.notificationSettingsButton).setVisibility(isExpanded ? View.GONE : View.VISIBLE);
	}

	private void submitPasswordChange() {
		View v = getView();
		if (v == null) v = dialogView;
		if (v == null) return;
		String newPass = ((AppCompatEditText)v.findViewById(R.id.newPasswordField)).getText().toString();
		String retypedPass = ((AppCompatEditText)v.findViewById(R.id.retypePasswordField)).getText().toString();
		// Checks stop at the first failure: abc1234 is rejected as too short, while abc12345
		// passes the length check and must then equal the retyped text exactly.
		if ("".equals(newPass)) { showAlert("Please enter your new password."); return; }
		if (newPass.length() < 8) { showAlert("The password is too short. Please use at least 8 characters."); return; }
		if ("".equals(retypedPass)) { showAlert("Please retype your password."); return; }
		if (!newPass.equals(retypedPass)) { showAlert("The passwords do not match."); return; }
		// Hiding the submit button blocks a second submission until onPasswordChanged shows it
		// again.
		v.findViewById(R.id.submitButton).setVisibility(View.INVISIBLE);
		v.findViewById(R.id.progressIndicator).setVisibility(View.VISIBLE);
		hideKeyboard();
		new PasswordChangeTask().execute(new String[] { newPass });
	}
	private void hideKeyboard() { View v = getView(); if (v == null) v = dialogView; if (v == null) return; InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); imm.hideSoftInputFromWindow(v.getWindowToken(), 0); }
	/**
	 * Sets dismissed first so a still-running task drops its result, then reports doCancel false
	 * to the host.
	 */
	public void cancelDialog() { dismissed = true; hideKeyboard(); ActivityListener hostActivity = (ActivityListener)getActivity(); if (hostActivity != null) hostActivity.onDialogResult(getTag(), false, "Ok"); }
	@Override public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); setCancelable(true); }
	@Override public Dialog onCreateDialog(Bundle inState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.dialogTheme);
		// Without an id no view is inflated and dialogView stays null, so the view lookups in this
		// class do nothing.
		int viewId = getArguments().getInt("alert-viewId", -1);
		if (viewId != -1) {
			dialogView = getActivity().getLayoutInflater().inflate(viewId, null);
			builder.setView(dialogView);
			// Click wiring and close-button setup apply only to the password layout, but every
			// inflated layout must contain a supportEmailButton.
			if (viewId == R.layout.password_dialog) {
				attachClickListeners(dialogView);
				AppUtils.prepareButton(R.id.closeButton, dialogView);
			}
			dialogView.findViewById(R.id.supportEmailButton).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { sendSupportEmail(); } });
		}
        return builder.create();
	}
	@Override public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle inState) { Dialog dlg = getDialog(); dlg.setCanceledOnTouchOutside(true); return super.onCreateView(inf, container, inState); }
	private View dialogView = null;
	private boolean dismissed = false;
	@Override public void onDismiss(DialogInterface dialog) { super.onDismiss(dialog); }

	/**
	 * Back is intercepted on each resume so it goes through cancelDialog and reports to the host
	 * instead of a plain cancel.
	 */
	@Override public void onResume() { super.onResume(); getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() { @Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) { if (keyCode == KeyEvent.KEYCODE_BACK) { cancelDialog(); return true; } return false; } }); }

}
