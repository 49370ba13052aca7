/*
 * Posting_SelectSubCategory opens this screen for the "waa" subcategory; it offers two option
 * cards and then opens the matching screen. onCreate clears AppUtils.selectedSubCategory and
 * paints both cards as unselected. A tap on either card goes through selectOption, which records
 * the choice in selectedOption, repaints the cards and starts the next activity. The Home and
 * Cancel buttons share onClick.
 */
package talmelia.pro.library.posting;

import talmelia.pro.library.R;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;

import talmelia.pro.library.MainScreen_Integrated;
import talmelia.pro.library.crowdfunding.Crowdfunding_PreNewCampaign;

import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrInterface;


import app.util.ActivityListener;
import app.util.AppUtils;

public class Posting_WantedOrFunding extends FragmentActivity implements View.OnClickListener, ActivityListener {

	SlidrInterface 
	imageLoader;
	
	float density;
	int screenWidth;

	
	Button
	homeButton;
	
	/**
	 * Index of the chosen card: 0 for wanted, 1 for funding, and -1 while none is chosen;
	 * updateOptionColors reads it.
	 */
	int
	selectedOption = -1;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wanted_or_funding);
	
	    
		
		
		findViewById(R.id.header).getLayoutParams().height = AppUtils.topInsetPx;

		
		findViewById(R.id.footer).getLayoutParams().height = AppUtils.bottomInsetPx;

		
		SlidrConfig config = new SlidrConfig.Builder()
				.sensitivity(0.4f)
				.build();

		imageLoader = Slidr.attach(this, config);

		
		AppUtils.applyDisplaySettings(this);
		
		density = getResources().getDisplayMetrics().density;
	
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		screenWidth = size.x;

		
		homeButton = (Button)findViewById(R.id.buttonHome);
		homeButton.setOnClickListener(this);
		homeButton.setTypeface(AppUtils.appTypeface);

		Button buttonCancel = (Button)findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(this);
		buttonCancel.setTypeface(AppUtils.appTypeface);

		findViewById(R.id.optionWanted).setOnClickListener(this::onWantedClick);
		findViewById(R.id.optionFunding).setOnClickListener(this::onFundingClick);

		// Starts with no subcategory and no highlighted card, even if an earlier screen set one.
		AppUtils.selectedSubCategory = "";
		selectedOption = -1;
		updateOptionColors();
		
	}

	@Override
	public void onResume() {
		super.onResume();
		
		
		
		
	}

	
	  @Override
	  protected void onResumeFragments() {
	    super.onResumeFragments();
	   	    
		AppUtils.applyDisplaySettings(this);
	  
	  }

	  

	  private void onWantedClick(View v) {
		 
		  selectOption(0);
		  
		 
		  
	  }


	  private void onFundingClick(View v) {
			 
		  selectOption(1);
		  
	  }


	  private void goHome() {
			
			AppUtils.hideKeyboard(this);
			
			// Resets only the subcategory; AppUtils.selectedCategory keeps whatever selectOption
			// or an earlier screen stored.
			AppUtils.selectedSubCategory = "";
	
			Intent intent = new Intent(this, MainScreen_Integrated.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		    
		}

	
	private void updateOptionColors()
	{
		CardView cardOption1 = (CardView) findViewById(R.id.cardWanted);
		CardView cardOption2 = (CardView)findViewById(R.id.cardFunding);

		// The selected card gets a pale blue tint and the other stays grey, e.g. selectedOption 1
		// tints only the funding card.
		cardOption1.setCardBackgroundColor(Color.parseColor(selectedOption==0?"#e8e8ff":"#f0f0f0"));
		cardOption2.setCardBackgroundColor(Color.parseColor(selectedOption==1?"#e8e8ff":"#f0f0f0"));
		
		
		
	}
	
	

	
	
	/**
	 * Index 0 stores "waa" as the subcategory, looks up its main category key through
	 * AppUtils.getCategoryKey and opens PostAnAd_cPro with the sub-category extra. Any other index
	 * opens Crowdfunding_PreNewCampaign without touching the globals. Both are started for a
	 * result with request code 9003.
	 */
	public void selectOption(int selectedIndex)
	{
		selectedOption = selectedIndex; 
		
		updateOptionColors();
		
		
		if(selectedIndex==0)
		{
			AppUtils.selectedSubCategory = "waa"; 
			AppUtils.selectedCategory = AppUtils.getCategoryKey("waa");

			// Wanted Ads
			Intent intent = new Intent(this, PostAnAd_cPro.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("CALLED_FROM_SUB_CATEGORY_SELECTION", "1");
			startActivityForResult(intent, 9003);



		} else {

			Intent intent = new Intent(this, Crowdfunding_PreNewCampaign.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(intent, 9003);


		}
		
		
	}
	
	
	
	
	
	@Override
	public void onDialogResult(final String tag, boolean cancelled, CharSequence inputText) {
		// Alert results need no action here; the alert number is only parsed
		if(!cancelled && tag.startsWith("alert:"))

		{
			try {
				Integer.parseInt(tag.split(":")[1]);
			} catch (Exception ex) {
			}
		}


		else if(cancelled && tag.startsWith("alert:"))

		{
			try {
				Integer.parseInt(tag.split(":")[1]);
			} catch (Exception ex) {
			}
		}
	}



	/**
	 * Home returns to the main screen through goHome; Cancel hides the keyboard and finishes,
	 * going back to the screen that started this one.
	 */
	public void onClick(View view) {

		if (view.getId() == R.id.buttonHome)
		{
			goHome();

		} else if (view.getId() == R.id.buttonCancel)
		{
			AppUtils.hideKeyboard(this);
			finish();

		}			

	}

	


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	

}
