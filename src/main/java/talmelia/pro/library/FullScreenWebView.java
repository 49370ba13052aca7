/*
 * Full-screen page viewer: it opens the url extra in a WebView with JavaScript on, under a
 * progress overlay that is removed when the page finishes or after four seconds, whichever comes
 * first. The close button finishes the activity, and Slidr is attached so the screen can also be
 * dragged away.
 */
package talmelia.pro.library;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.r0adkll.slidr.model.SlidrInterface;

import app.res.IntentLinkClient;

import app.util.AppUtils;

public class FullScreenWebView extends androidx.fragment.app.FragmentActivity implements View.OnClickListener {

	SlidrInterface sheet;

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		AppUtils.onActivityResumed(this);
	}

	@Override
	public void onClick(View view){
		if(view.getId()==R.id.close_button){
			finish();
		}
	}

	private void hideProgress(){
		findViewById(R.id.web_progress_overlay).setVisibility(View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.full_screen_webview);

		// Top and bottom spacers take the system inset heights and are made transparent.
		findViewById(R.id.statusbar_overlay).getLayoutParams().height=AppUtils.topInsetPx;
		findViewById(R.id.footer_overlay).getLayoutParams().height=AppUtils.bottomInsetPx;

		findViewById(R.id.statusbar_overlay).setBackgroundColor(0);
		findViewById(R.id.footer_overlay).setBackgroundColor(0);

		sheet=com.r0adkll.slidr.Slidr.attach(
			this,
			new com.r0adkll.slidr.model.SlidrConfig.Builder()
				.scrimStartAlpha((float)0.40)
				.build()
		);

		Intent intent=getIntent();

		Button closeButton=(Button)findViewById(R.id.close_button);
		closeButton.setOnClickListener(this);
		closeButton.setTypeface(AppUtils.appTypeface);

		// Precondition: the url extra must be set, since it is used directly below.
		String url=intent.getStringExtra("url");
		WebView wv=(WebView)findViewById(R.id.the_web_view);

		wv.getSettings().setJavaScriptEnabled(true);
		// Urls containing "cpro" use IntentLinkClient, which supplies its own link handling; any
		// other url uses a plain WebViewClient. Both only remove the overlay when the page
		// finishes.
		if(url.contains("cpro")){
			wv.setWebViewClient(new IntentLinkClient(this){
				@Override
				public void onPageFinished(WebView view, String url) {
					FullScreenWebView.this.findViewById(R.id.web_progress_overlay).setVisibility(View.GONE);
				}
			});
		}else{
			wv.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url) {
						FullScreenWebView.this.findViewById(R.id.web_progress_overlay).setVisibility(View.GONE);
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
