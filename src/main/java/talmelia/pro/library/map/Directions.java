/*
 * Shows a route in a web map from the device's coordinates in AppUtils to the destination text
 * passed in the "location" extra, with JavaScript and built-in zoom controls enabled. onCreate
 * builds and loads the page once. The close button finishes the activity, and the Slidr attachment
 * also lets a swipe dismiss it.
 */
package talmelia.pro.library.map;

import talmelia.pro.library.R;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.res.IntentLinkClient;
import app.util.AppUtils;

import com.r0adkll.slidr.model.SlidrInterface;

public class Directions extends FragmentActivity implements View.OnClickListener
{
	Button closeButton;
	WebView mapWebView;
	
	SlidrInterface adBanner;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.directions);
		
		// The top and bottom bars take their pixel heights from AppUtils.topInsetPx and
		// bottomInsetPx.
		findViewById(R.id.top_bar).getLayoutParams().height = AppUtils.topInsetPx;
		findViewById(R.id.bottom_bar).getLayoutParams().height = AppUtils.bottomInsetPx;
		adBanner = com.r0adkll.slidr.Slidr.attach(this, new com.r0adkll.slidr.model.SlidrConfig.Builder().scrimStartAlpha((float) 0.4).build());
		
		TextView titleLabel = (TextView)findViewById(R.id.title_label);
		titleLabel.setText("");
		
		closeButton = (Button)findViewById(R.id.close_button);
		closeButton.setOnClickListener(this);
		closeButton.setTypeface(AppUtils.appTypeface);
		
		mapWebView = (WebView)findViewById(R.id.map_web_view);
		WebSettings webSettings = mapWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
	    webSettings.setBuiltInZoomControls(true);
	    // Page navigation goes through IntentLinkClient, which is built with this activity.
	    mapWebView.setWebViewClient(new IntentLinkClient(this));
	    
	    Bundle bundle = getIntent().getExtras();
		// If the intent has no extras, nothing is loaded and the WebView stays blank.
		if(bundle!=null)
		{
			String saddr = ""; 
			String daddr = bundle.getString("location");
	        // saddr joins AppUtils.deviceLatitude and currentLongitude with a comma, e.g. 40.71
	        // and -74.0 give "40.71,-74.0". daddr goes into the URL exactly as received.
	        saddr = AppUtils.deviceLatitude + "," + AppUtils.deviceLongitude;
	        
	        // The saddr parameter is the start of the route and daddr is its end.
	        String destination = "https://maps.google.com/maps?saddr="+saddr+"&daddr="+daddr;
	        
			mapWebView.loadUrl(destination);
		}
	}
	
	@Override
	protected void onResumeFragments()
	{
		super.onResumeFragments();
		// Runs on every resume, after the superclass call, so AppUtils is told each time this
		// screen comes back.
		AppUtils.onActivityResumed(this);
	}

	@Override
	public void onClick(View view) 
	{
		if(view.getId()==R.id.close_button)
		{
			finish();
		}
	}
}
