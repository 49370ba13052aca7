package talmelia.pro.library;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.util.ActivityListener;
import app.util.AppUtils;

/**
 * The main screen: searches listings and leads to every other part of the app.
 */
public class MainScreen_Integrated extends FragmentActivity implements ActivityListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_screen_integrated);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.onActivityResumed(this);
    }

    @Override
    public void onDialogResult(String dialogTag, boolean isCancelButton, CharSequence itemSelected) {
    }

    public void onSettingsChanged() {
    }

    public void reloadResults() {
    }
}
