package talmelia.pro.library;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import banner.AdBanner;

import app.res.IntentLinkClient;
import core.LayoutIds;
import core.ViewIds;

import util.AppUtils;

/**
 * Shows the "url" extra in a WebView with JavaScript enabled. The close button only finishes.
 */
public class FullScreenWebView extends androidx.fragment.app.FragmentActivity implements View.OnClickListener {

	AdBanner sheet;

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		AppUtils.onScreenResumed(this);
	}

	@Override
	public void onClick(View view){
		if(view.getId()==ViewIds.close_button){
			finish();
		}
	}

	/**
	 * Called by the 4-second timer even if onPageFinished has already hidden the overlay. Hiding
	 * it twice has no further effect.
	 */
	private void hideProgress(){
		findViewById(ViewIds.web_progress_overlay).setVisibility(View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.full_screen_webview);

		findViewById(ViewIds.statusbar_overlay).getLayoutParams().height=AppUtils.statusBarHeight;
		findViewById(ViewIds.footer_overlay).getLayoutParams().height=AppUtils.navBarHeight;

		findViewById(ViewIds.statusbar_overlay).setBackgroundColor(0);
		findViewById(ViewIds.footer_overlay).setBackgroundColor(0);

		sheet=ads.AdManager.attach(
			this,
			new banner.BannerConfig.BannerConfigBuilder()
				.overlayAlpha((float)0.40)
				.build()
		);

		Intent intent=getIntent();

		Button closeButton=(Button)findViewById(ViewIds.close_button);
		closeButton.setOnClickListener(this);
		closeButton.setTypeface(AppUtils.mainTypeface);

		// The "url" extra is required, because contains() is called on it directly.
		String url=intent.getStringExtra("url");
		WebView wv=(WebView)findViewById(ViewIds.the_web_view);

		wv.getSettings().setJavaScriptEnabled(true);
		// URLs containing "cpro" go through IntentLinkClient, all others through a plain
		// WebViewClient. Both hide the overlay when the page finishes.
		if(url.contains("cpro")){
			wv.setWebViewClient(new IntentLinkClient(this){
				@Override
				public void onPageFinished(WebView view, String url) {
					FullScreenWebView.this.findViewById(ViewIds.web_progress_overlay).setVisibility(View.GONE);
				}
			});
		}else{
			wv.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url) {
						FullScreenWebView.this.findViewById(ViewIds.web_progress_overlay).setVisibility(View.GONE);
					}
				});
		}
		wv.loadUrl(url);

		// hide the progress overlay even if the page never finishes loading
		new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(
			this::hideProgress,
			4000
		);

	}

}
