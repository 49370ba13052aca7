/*
 * Startup helpers that seed AppUtils globals and the window layout. init resets globals, copies
 * the launch extras, builds the billing manager and then loads settings on a new thread, so
 * settings may not be ready when it returns. applyEdgeToEdge stores the navigation bar height as
 * the starting bottom inset and, on Android P and later, lets the insets listener overwrite the
 * AppUtils inset fields whenever insets are dispatched.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import compat.LayoutParamsHelper;

import talmelia.pro.library.cPro;

public abstract class AppStartup {
	/**
	 * Pixel height of the system navigation bar. It stays 0 until applyEdgeToEdge finds the
	 * platform dimension, and it is the lower bound for the bottom inset.
	 */
	static int navigationBarHeight;

	private static void setDefaultCategory() {
		AppUtils.category = "";
		AppUtils.category = "furniture";
	}

	public static void init(final Intent intent) {
		AppUtils.initGlobals();
		SettingsStore.doNothing();

		// With no extras, launchExtras keeps whatever value it already had.
		if (intent != null && intent.getExtras() != null) {
			AppUtils.launchExtras = new Bundle();
			AppUtils.launchExtras.putAll(intent.getExtras());
		}

		setDefaultCategory();

		AppUtils.billingManager = new BillingManager(cPro.getAppContext());

		AppUtils.initComplete = false;

		// Settings load alongside the caller, after initComplete has been cleared above.
		new Thread(AppStartup::loadDataAsync).start();
	}

	public static void applyEdgeToEdge(final Activity act) {
		Context ctx = cPro.getAppContext();
		Resources resources = ctx.getResources();
		// 0 means the platform has no such dimension, so the previous height is kept.
		int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");

		if (resourceId > 0) {
			navigationBarHeight = resources.getDimensionPixelSize(resourceId);
		}

		AppUtils.bottomInsetPx = navigationBarHeight;
		// Converts px to dp, rounding half up. For example, 126 px at density 2.75 is 45.8, plus
		// 0.5 and floored gives 46.
		AppUtils.bottomInsetDp = (int) Math.floor((double) navigationBarHeight / (double) AppUtils.density + 0.5d);

		// Below Android P the navigation bar height above remains the only inset.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

			WindowManager.LayoutParams attribs = act.getWindow().getAttributes();
			LayoutParamsHelper.setCutoutMode(attribs, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);

			ViewCompat.setOnApplyWindowInsetsListener(act.getWindow().getDecorView(), AppStartup::onApplyWindowInsets);
		}
	}

	private static void loadDataAsync() {
		SettingsStore.loadAllSettings();
	}

	private static WindowInsetsCompat onApplyWindowInsets(final View v, final WindowInsetsCompat insets) {
		// Set even when there are no inset values to read.
		AppUtils.insetsApplied = true;

		if (insets.e() != null) {
			int top = insets.e().d();
			int bottom = insets.e().a();

			// The bottom inset never drops below the navigation bar height read earlier.
			if (bottom < navigationBarHeight) {
				bottom = navigationBarHeight;
			}

			int bottomDp = (int) Math.floor((double) bottom / (double) AppUtils.density + 0.5d);
			int topDp = (int) Math.floor((double) top / (double) AppUtils.density + 0.5d);

			AppUtils.topInsetPx = top;
			AppUtils.bottomInsetPx = bottom;

			AppUtils.topInsetDp = topDp;
			AppUtils.bottomInsetDp = bottomDp;
		}

		// Insets are returned unconsumed, so child views still receive them.
		return insets;
	}
}
