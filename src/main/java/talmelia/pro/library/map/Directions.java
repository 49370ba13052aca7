package talmelia.pro.library.map;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.res.IntentLinkClient;
import app.res.LayoutIds;
import app.res.ViewIds;
import app.util.AppUtils;

import rb.b_2;

/**
 * Opens a map page in the WebView routed from the device's current position to the "location"
 * extra.
 */
public class Directions extends FragmentActivity implements View.OnClickListener
{
	Button closeButton;
	WebView mapWebView;
	
	b_2 adBanner;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(LayoutIds.directions);
		
		findViewById(ViewIds.top_bar).getLayoutParams().height = AppUtils.topBarHeight;
		findViewById(ViewIds.bottom_bar).getLayoutParams().height = AppUtils.bottomBarHeight;
		adBanner = qb.d_2.a(this, new rb.a_2.b_2().b((float) 0.4).a());
		
		TextView titleLabel = (TextView)findViewById(ViewIds.title_label);
		titleLabel.setText("");
		
		closeButton = (Button)findViewById(ViewIds.close_button);
		closeButton.setOnClickListener(this);
		closeButton.setTypeface(AppUtils.buttonTypeface);
		
		mapWebView = (WebView)findViewById(ViewIds.map_web_view);
		WebSettings webSettings = mapWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
	    webSettings.setBuiltInZoomControls(true);
	    mapWebView.setWebViewClient(new IntentLinkClient(this));
	    
	    // Without extras no URL is loaded and the WebView stays empty.
	    Bundle bundle = getIntent().getExtras();
		if(bundle!=null)
		{
			String saddr = ""; 
			String daddr = bundle.getString("location");
	        // saddr joins AppUtils.currentLatitude and currentLongitude with a comma, e.g. 40.71
	        // and -74.0 give "40.71,-74.0". daddr goes into the URL exactly as received.
	        saddr = AppUtils.currentLatitude + "," + AppUtils.currentLongitude;
	        
	        String destination = "https://maps.google.com/maps?saddr="+saddr+"&daddr="+daddr;
	        
			mapWebView.loadUrl(destination);
		}
	}
	
	@Override
	protected void onResumeFragments()
	{
		super.onResumeFragments();
		AppUtils.updateActivity(this);
	}

	@Override
	public void onClick(View view) 
	{
		if(view.getId()==ViewIds.close_button)
		{
			finish();
		}
	}
}
