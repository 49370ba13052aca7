/*
 * Loads notification settings from the server in a background task, builds one checkbox row per
 * setting under email and push headings, and posts the edited list back when the dialog is saved.
 * The settings live in a shared list of colon-separated strings, and toggling a checkbox rewrites
 * the second field of its entry. onCreateView starts the load, applySettings fills the list and
 * then calls buildLayout, and buildLayout polls until a view exists. save runs from the save
 * button or the back key, posts the list, and reports through ActivityListener.onDialogResult. The
 * dismissed and loaded flags stop late task results from acting after the dialog finishes, and
 * stop the layout from being built twice.
 */
package app.util;

import talmelia.pro.library.R;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;

import app.http.HttpRequests;

/**
 * Acts as both kinds of listener: view clicks come from the buttons wired by bindButtons, and
 * dialog-button clicks come through the DialogInterface callback.
 */
public class NotificationSettingsFragment extends DialogFragment implements View.OnClickListener, DialogInterface.OnClickListener {

    /**
     * The view inflated in onCreateDialog. buildLayout and save use it whenever getView() returns
     * null, so they can still reach the progress panel and the settings container.
     */
    private View fallbackView = null;
    /**
     * Set only by finishDialog. Both background tasks check it before sending a request and before
     * handling the result.
     */
    private boolean dismissed = false;
    /**
     * Lets applySettings fill the list and build rows only once. buildLayout appends rows without
     * clearing the container, so a second run would duplicate them.
     */
    private boolean loaded = false;
    // Each entry is a "type:value:...:label" line as returned by the server
    private ArrayList settings = new ArrayList();
    /**
     * Set by any checkbox toggle. While it is false, save finishes the dialog at once, and the
     * save task then skips its request because dismissed is already set.
     */
    private boolean settingsChanged = false;
    /**
     * Counts calls to save. The second and later calls finish the dialog without waiting for the
     * server.
     */
    private int saveAttempts = 0;

    @Override
    public void onClick(View v) {
        // The save button goes through save. The other button only sends a local broadcast, so
        // opening the system settings is left to whatever receiver listens for that action.
        if (v.getId() == R.id.saveButton) {
            save();
        } else if (v.getId() == R.id.notificationSettingsButton) {

            Intent openNotificationSettingsIntent = new Intent("OpenNotificationSettings");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(openNotificationSettingsIntent);

        }
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        // A true result is reported only for the negative button; every other button reports
        // false.
        boolean yes_button_pressed = (button == DialogInterface.BUTTON_NEGATIVE);
        ActivityListener act = (ActivityListener) getActivity();
        if (act != null) act.onDialogResult(getTag(), yes_button_pressed, "Ok");
    }

    /**
     * Walks the view tree depth-first. Groups are searched but not bound themselves, and only
     * Button and ImageButton leaves get this fragment as their click listener.
     */
    private void bindButtons(View root_view) {
        if (root_view == null) return;
        if (root_view instanceof ViewGroup) {
            for (int child_index = 0; child_index < ((ViewGroup) root_view).getChildCount(); ++child_index) {
                View child_view = ((ViewGroup) root_view).getChildAt(child_index);
                bindButtons(child_view);
            }
        } else if ((root_view instanceof Button) || (root_view instanceof ImageButton)) {
            root_view.setOnClickListener(this);
        }
    }

    /**
     * Linear scan over the list. buildLayout uses it to skip a section heading when no entry has
     * that prefix, for example when the list holds no "push:" lines.
     */
    private boolean hasSettingType(String setting_prefix) {
        for (Object setting_o : settings) {
            String setting = (String) setting_o;
            if (setting.startsWith(setting_prefix)) return true;
        }
        return false;
    }

    /**
     * The bounds check guards against indexes derived from checkbox ids. For example,
     * "email:0:x:Digest" with v true becomes "email:1:x:Digest". The change flag is set even if
     * the value is unchanged or the entry has fewer than four fields.
     */
    private void setSettingEnabled(int _i, boolean v) {
        if (_i < 0 || _i >= settings.size()) return;
        settingsChanged = true;
        String[] parts = ((String) settings.get(_i)).split(":");
        if (parts.length >= 4) parts[1] = (v ? "1" : "0");
        String new_setting = TextUtils.join(":", parts);
        settings.set(_i, new_setting);
    }

    /**
     * Adds a 40dp row below above_view holding a full-size button whose id is id + 1, so 3020
     * gives 3021. The row is returned so later rows can stack beneath it.
     */
    private RelativeLayout addDeleteAccountRow(RelativeLayout parent, RelativeLayout above_view, int id) {
        RelativeLayout row_view = new RelativeLayout(getContext());
        row_view.setId(id);
        RelativeLayout.LayoutParams row_lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(40f));
        row_lp.topMargin = AppUtils.dpToPx(20f);
        row_view.setGravity(Gravity.CENTER_VERTICAL);
        if (above_view != null) row_lp.addRule(RelativeLayout.BELOW, above_view.getId());
        row_view.setLayoutParams(row_lp);
        parent.addView(row_view);

        int btn_padding = AppUtils.dpToPx(10f);
        Button btn = new Button(getActivity());
        btn.setId(id + 1);
        RelativeLayout.LayoutParams btn_lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        btn.setPadding(btn_padding, btn_padding, btn_padding, btn_padding);
        btn_lp.setMargins(0,0,0,0);
        btn.setLayoutParams(btn_lp);
        btn.setGravity(Gravity.CENTER);
        btn.setAllCaps(false);
        btn.setText("Delete My Account");
        btn.setTextColor(Color.parseColor("#555555"));
        btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        btn.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        Drawable delete_btn_bg_drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.delete_button_background, null);
        btn.setBackground(delete_btn_bg_drawable);
        row_view.addView(btn);

        // The click only asks for confirmation by broadcast; nothing is deleted here.
        btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                requestAccountDeletion();
            }
        });

        return row_view;
    }

    /**
     * A local broadcast, so the confirmation prompt and the actual deletion belong to whichever
     * receiver handles this action.
     */
    private void requestAccountDeletion() {
        Intent intent = new Intent("DeleteAccountRequestConfirmation");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Sets dismissed before notifying the activity, so any task still in flight ignores its
     * result. It always reports false with "Ok".
     */
    private void finishDialog() {
        dismissed = true;
        ActivityListener activity = (ActivityListener) getActivity();
        if (activity != null) activity.onDialogResult(getTag(), false, "Ok");
    }

    /**
     * An empty row of the given pixel height, chained under above_view and returned so the next
     * row sits beneath it.
     */
    private RelativeLayout addSpacer(RelativeLayout parent, RelativeLayout above_view, int id, int height) {
        RelativeLayout row_view = new RelativeLayout(getContext());
        row_view.setId(id);
        RelativeLayout.LayoutParams row_lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, height);
        if (above_view != null) row_lp.addRule(RelativeLayout.BELOW, above_view.getId());
        row_view.setLayoutParams(row_lp);
        parent.addView(row_view);
        return row_view;
    }

    /**
     * Heading row with a 30dp top margin and its text indented 20dp from the left; only the row
     * gets an id.
     */
    private RelativeLayout addSectionHeader(RelativeLayout parent, RelativeLayout above_view, String section_header_text, int id) {
        RelativeLayout row_view = new RelativeLayout(getContext());
        row_view.setId(id);
        RelativeLayout.LayoutParams row_lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        row_lp.topMargin = AppUtils.dpToPx(30f);
        if (above_view != null) row_lp.addRule(RelativeLayout.BELOW, above_view.getId());
        row_view.setLayoutParams(row_lp);
        parent.addView(row_view);

        TextView text = new TextView(getContext());
        RelativeLayout.LayoutParams text_lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        text_lp.setMargins(AppUtils.dpToPx(20f),0,0,0);
        text.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
        text.setLayoutParams(text_lp);
        text.setTextColor(Color.parseColor("#555555"));
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
        text.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        text.setText(section_header_text);
        row_view.addView(text);

        return row_view;
    }

    /**
     * Uses three ids per row: the row itself, the label at id + 250, and the checkbox at id + 500.
     * The checkbox starts checked only when setting is exactly 1.
     */
    private RelativeLayout addSettingRow(RelativeLayout parent, RelativeLayout above_view, String label, int setting, int id) {
        RelativeLayout row_view = new RelativeLayout(getContext());
        row_view.setId(id);
        RelativeLayout.LayoutParams row_lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        row_lp.topMargin = AppUtils.dpToPx(20f);
        row_view.setGravity(Gravity.CENTER_VERTICAL);
        if (above_view != null) row_lp.addRule(RelativeLayout.BELOW, above_view.getId());
        row_view.setLayoutParams(row_lp);
        parent.addView(row_view);

        AppCompatCheckBox sw = new AppCompatCheckBox(getContext());
        sw.setId(id + 500);
        RelativeLayout.LayoutParams sw_lp = new RelativeLayout.LayoutParams(
                AppUtils.dpToPx(70f),
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        sw_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        sw.setLayoutParams(sw_lp);
        sw.setTextColor(Color.parseColor("#ffffff"));
        sw.setChecked(setting == 1);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checkbox id is row id + 500, row id is setting index + 2000
                int setting_id = buttonView.getId() - 500;
                // For setting index 3 the row is 2003 and the checkbox is 2503, so 2503 - 500 -
                // 2000 gives back 3.
                int _i = setting_id - 2000;
                setSettingEnabled(_i, isChecked);
            }
        });
        row_view.addView(sw);

        TextView text = new TextView(getContext());
        text.setId(id + 250);
        RelativeLayout.LayoutParams text_lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        text_lp.setMargins(AppUtils.dpToPx(20f),0,AppUtils.dpToPx(40f),0);
        // The label fills the space to the left of the checkbox, which is pinned to the right
        // edge. That is why the checkbox id must be set before this rule refers to it.
        text_lp.addRule(RelativeLayout.LEFT_OF, sw.getId());
        text.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
        text.setLayoutParams(text_lp);
        text.setMinimumHeight(AppUtils.dpToPx(30f));
        text.setTextColor(Color.parseColor("#000000"));
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        text.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        text.setText(label);
        row_view.addView(text);

        return row_view;
    }

    /**
     * Gives the delayed callback in buildLayout a plain method to re-enter.
     */
    private void retryBuild() {
        buildLayout();
    }

    /**
     * New instance notification settings fragment.
     *
     * @param contentViewId the content view id
     * @return the notification settings fragment
     */
    public static NotificationSettingsFragment newInstance(int contentViewId) {

        // Stores the layout resource id in the arguments. onCreateDialog reads it back with -1
        // meaning no content view.
        NotificationSettingsFragment f = new NotificationSettingsFragment();
        Bundle args = new Bundle();
        args.putInt("alert-viewId", contentViewId);
        f.setArguments(args);
        return f;
    }

    /**
     * May run before the dialog view exists, because the load task can finish first. In that case
     * it reschedules itself instead of building.
     */
    private void buildLayout() {
        View dlg_view = getView();
        if (dlg_view == null) dlg_view = fallbackView;
        if (dlg_view == null) {
            // View not available yet; try again shortly
            new Handler(Looper.getMainLooper()).postDelayed(() ->
                    {
                        retryBuild();
                    },
                    100L);
            return;
        }
        // Hides the loading panel once the rows are about to be added.
        dlg_view.findViewById(R.id.progressPanel).setVisibility(View.GONE);
        RelativeLayout container = (RelativeLayout) dlg_view.findViewById(R.id.settingsContainer);
        RelativeLayout above_view = null;
        // Section 0 is email and section 1 is push. Headings get ids 1000 and 1001, rows get 2000
        // plus the list index, and the spacers after a section get 3000 or 3001.
        for (int section_type = 0; section_type < 2; ++section_type) {
            String setting_prefix = (section_type == 0 ? "email:" : "push:");
            if (!hasSettingType(setting_prefix)) continue;
            String section_header_text = section_type == 0 ? "Emails:" : "Push notifications:";
            above_view = addSectionHeader(container, above_view, section_header_text, 1000+section_type);
            // Scans the whole list for each section and uses the list position for the row id, so
            // a checkbox maps straight back to its entry in settings.
            for (int _i = 0; _i < settings.size(); ++_i) {
                String setting = (String) settings.get(_i);
                String[] parts = setting.split(":");
                if (parts.length < 4) continue;
                if (!setting.startsWith(setting_prefix)) continue;
                // parts[1] holds the enabled flag, which addSettingRow shows as checked only when
                // it is 1; parts[3] is the visible label.
                int setting_val = AppUtils.parseIntInRange(parts[1], 1, 0, 1);
                String setting_label = parts[3];
                above_view = addSettingRow(container, above_view, setting_label, setting_val, 2000+_i);
            }
            if (above_view != null) above_view = addSpacer(container, above_view, 3000+section_type, AppUtils.dpToPx(20f));
        }
        // The trailing spacer (3010), the delete-account row (3020), and a 40dp bottom spacer
        // (3011) are added even when no settings loaded.
        if (above_view != null) above_view = addSpacer(container, above_view, 3010, AppUtils.dpToPx(20f));
        above_view = addDeleteAccountRow(container, above_view, 3020);
        if (above_view != null) above_view = addSpacer(container, above_view, 3011, AppUtils.dpToPx(40f));
    }

    /**
     * On the first call with changes, the dialog stays open until SaveSettingsTask reports back.
     * With no changes, or on a repeat call, finishDialog runs first. That sets dismissed, so the
     * task's saveSettings returns "" without posting.
     */
    public void save() {
        if (++saveAttempts >= 2 || !settingsChanged) finishDialog();

        View dlg_view = this.getView();
        if (dlg_view == null) dlg_view = fallbackView;
        if (dlg_view != null) {
            // Reuses the loading panel as a progress indicator while the save request runs.
            dlg_view.findViewById(R.id.progressPanel).setVisibility(View.VISIBLE);
            ((TextView) dlg_view.findViewById(R.id.progressText)).setText("saving notification settings...");
        }

        new SaveSettingsTask().execute(new Void[0]);
    }

    /**
     * Fetches the settings text in doInBackground and hands it to applySettings in onPostExecute.
     */
    private class SettingsLoadTask extends BackgroundTask {
        public String loadSettings(Void... in) {
            String result = "";
            if (dismissed) return result;
            // Sends a request only when pendingId, name and extra are all non-empty. Otherwise it
            // returns "", and applySettings then ends up with an empty list and builds only the
            // delete-account row.
            if (!"".equals(AppUtils.currentUser.pendingId) && !"".equals(AppUtils.currentUser.name) &&
                    !"".equals(AppUtils.currentUser.extra)) {
                HashMap<String, String> params = new HashMap<String, String>();
                String server_root = "https://" + AppUtils.serverHost;
                String sync_url = server_root + "/a/not_sets.x";

                params.put("u", AppUtils.currentUser.name);
                params.put("k", AppUtils.currentUser.extra);

                result = HttpRequests.request("POST", sync_url, params).trim();
            }
            return result;
        }

        /**
         * Keeps only lines that have at least four colon-separated fields. For example,
         * "push:1:x:Replies" is kept and a bare "ok" is dropped. The list is cleared first, so the
         * server response fully replaces any earlier entries.
         */
        public void applySettings(String result) {
            if (dismissed || loaded) return;
            loaded = true;
            String[] setting_lines = result.split("\n");
            settings.clear();
            for (String setting_value : setting_lines) {
                String[] parts = setting_value.split(":");
                if (parts.length < 4) continue;
                settings.add(setting_value);
            }
            buildLayout();
        }

        @Override
        public Object doInBackground(Object[] objects) {
            // Casts the arguments to Void[] so the typed method can be called.
            Object[] arr = (Void[])objects;
            return loadSettings((Void[])arr);
        }

        @Override
        public void onPostExecute(Object result) {
            applySettings((String) result);
        }

        @Override
        public void onPreExecute() {
            // do nothing
        }
    }

    /**
     * Sends the whole list back in the same line format it was received in, with the entries
     * joined by newlines under "s". Only the second field of toggled entries differs.
     */
    private class SaveSettingsTask extends BackgroundTask {
        public String saveSettings(Void... in) {
            String result = "";
            if (dismissed) return result;
            if (!"".equals(AppUtils.currentUser.pendingId) && !"".equals(AppUtils.currentUser.name) &&
                    !"".equals(AppUtils.currentUser.extra)) {
                HashMap<String, String> params = new HashMap<String, String>();
                String server_root = "https://" + AppUtils.serverHost;
                String sync_url = server_root + "/a/not_save.x";

                params.put("u", AppUtils.currentUser.name);
                params.put("k", AppUtils.currentUser.extra);
                params.put("s", TextUtils.join("\n", settings));

                result = HttpRequests.request("POST", sync_url, params).trim();
            }
            return result;
        }

        /**
         * Ignores the response body; any completed save finishes the dialog unless it was already
         * dismissed.
         */
        public void onSaveResult(String result) {
            if (dismissed) return;
            finishDialog();
        }

        @Override
        public Object doInBackground(Object[] objects) {
            Object[] arr = (Void[])objects;
            return saveSettings((Void[])arr);
        }

        @Override
        public void onPostExecute(Object result) {
            onSaveResult((String) result);
        }

        @Override
        public void onPreExecute() {
            // do nothing
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The dialog is built from an AlertDialog.Builder with the app's dialog theme; its content
        // is the inflated layout set below.
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity(), R.style.dialogTheme);

        Bundle args = getArguments();
        // -1 matches the sentinel written by newInstance when no view id was stored.
        int contentViewId = args.getInt("alert-viewId", -1);

        if (contentViewId != -1) {
            fallbackView = getActivity().getLayoutInflater().inflate(contentViewId, null);
            dlgBuilder.setView(fallbackView);

            // Button binding and marking save as the default button happen only for the
            // notification settings layout.
            if (contentViewId == R.layout.notification_settings_dialog) {
                bindButtons(fallbackView);
                AppUtils.markDefaultButton(R.id.saveButton, fallbackView);
            }
        }

        return dlgBuilder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each call starts a fresh load task. The loaded flag then keeps a second result from
        // rebuilding the rows.
        getDialog().setCanceledOnTouchOutside(true);

        SettingsLoadTask settingsLoadTask = new SettingsLoadTask();
        settingsLoadTask.execute(new Void[0]);

        // The content comes from the dialog built in onCreateDialog, so the result here depends
        // only on the base class.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // No extra work on dismiss; cleanup relies on the dismissed flag set by finishDialog.
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Intercepts the back key so it saves instead of cancelling. Returning true consumes the
        // event, so the dialog is not closed by the default back handling.
        getDialog().setOnKeyListener(
                new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            save();
                            return true;
                        }
                        return false;
                    }
                });
    }
}
