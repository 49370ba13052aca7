/*
 * Lists three posting categories (free, wanted/crowdfunding and barter) and sends a tap on to the
 * matching next posting screen. Each entry in categories is a "code :: title :: description"
 * string. The adapter splits it into row text and picks an icon by code, and selectCategory uses
 * the code to choose the next screen. selectedIndex is shared by the adapter and
 * refreshVisibleRows, so the tapped row is redrawn highlighted before the next screen opens.
 */
package talmelia.pro.library.posting;

import talmelia.pro.library.R;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import talmelia.pro.library.MainScreen_Integrated;

import java.util.ArrayList;

import app.util.ActivityListener;
import app.util.AppUtils;

import com.r0adkll.slidr.model.SlidrInterface;

//
// Free/Barter/Wanted category
//
public class Posting_FreeBarterWantedCategory extends FragmentActivity implements View.OnClickListener, ActivityListener 
{
	Button backButton;

	/**
	 * Holds the raw "code :: title :: description" strings filled in onCreate. A title may contain
	 * a newline.
	 */
	private ArrayList categories = new ArrayList();

	ListView categoryList;
	private Posting_FreeBarterWantedCategory.FreeBarterCategoryAdapter categoryAdapter;
	
	/**
	 * -1 means no row is highlighted. selectCategory sets it.
	 */
	int selectedIndex = -1;
	
	int screenWidth;
	float density;
	
	SlidrInterface adBanner;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.posting_free_barter_wanted_category);
		
		findViewById(R.id.top_bar).getLayoutParams().height = AppUtils.topInsetPx;
    	findViewById(R.id.bottom_bar).getLayoutParams().height = AppUtils.bottomInsetPx;
    	adBanner = com.r0adkll.slidr.Slidr.attach(this, new com.r0adkll.slidr.model.SlidrConfig.Builder().sensitivity((float) 0.4).build());

		AppUtils.onActivityResumed(this);

		density = getResources().getDisplayMetrics().density;

		screenWidth = 0;
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		screenWidth = size.x;

		backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(this);
		backButton.setTypeface(AppUtils.iconTypeface);
		
		// Reset on each creation, so only selectCategory sets the subcategory again.
		AppUtils.selectedSubCategory = "";
		
		categories.clear();
		
		categories.add("zip :: Give away an item :: Free stuff");
		categories.add("waa :: Ask for a free item\nor financial support :: Wanted and Crowdfunding");
		categories.add("bar :: Barter or trade :: Barter");
		
		categoryAdapter = new FreeBarterCategoryAdapter();

		categoryList = (ListView) findViewById(R.id.category_list);

		categoryList.setAdapter(categoryAdapter);
	}
	
	/**
	 * CLEAR_TOP together with SINGLE_TOP returns to an existing MainScreen_Integrated by finishing
	 * the activities above it, instead of stacking a new one.
	 */
	private void returnToMain()
	{
		AppUtils.hideKeyboard(this);
		
		AppUtils.selectedSubCategory = "";
		
		Intent intent = new Intent(this, MainScreen_Integrated.class);
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	startActivity(intent);
	}

	/**
	 * Reapplies the highlight to on-screen rows without rebuilding the list. Each row's tag holds
	 * its adapter position as text, and that tag decides which position highlightRow compares with
	 * selectedIndex. The loop runs one past the last visible position; getChildAt then returns
	 * null and the step is skipped. Rows whose tag is missing or not a number are skipped too.
	 */
	private void refreshVisibleRows() 
	{
		int first = categoryList.getFirstVisiblePosition();
		int last = categoryList.getLastVisiblePosition();
		for (int i = first; i <= last + 1; i++) {
			if (i < 0 || i >= categories.size()) {
				continue;
			}
			View row = categoryList.getChildAt(i - first);
			if (row == null || row.getTag() == null) {
				continue;
			}
			String tagStr = (String) row.getTag();
			int idx = -1;
			try {
				idx = Integer.parseInt(tagStr);
			} catch (Exception ignored) {}
			if (idx < 0 || idx >= categories.size()) {
				continue;
			}
			categoryAdapter.highlightRow(idx, row);
		}
	}

	/**
	 * Highlights the tapped row, then branches on the code before the first " :: ". For "zip" or
	 * "bar", the code becomes AppUtils.selectedSubCategory and AppUtils.getCategoryKey derives
	 * selectedCategory from it, then PostAnAd_cPro opens with a marker extra. For "waa",
	 * Posting_WantedOrFunding opens and the AppUtils selections are left as they were. A position
	 * at or past the end of the list does nothing.
	 */
	public void selectCategory(int position) 
	{
		if (position >= categories.size()) 
		{
			return;
		}
		String categoryCode = ((String) categories.get(position)).split(" :: ")[0];
		selectedIndex = position;
		refreshVisibleRows();

		if(!"waa".equals(categoryCode))	//not wanted/crowdfunding
		{
			AppUtils.selectedSubCategory = categoryCode;
			AppUtils.selectedCategory = AppUtils.getCategoryKey(categoryCode);
			Intent intent = new Intent(this, PostAnAd_cPro.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("CALLED_FROM_SUB_CATEGORY_SELECTION","1");
			startActivityForResult(intent,9003);
		}
		else
		{
			Intent intent = new Intent(this, Posting_WantedOrFunding.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(intent,9003);
		}
	}


	@Override
	public void onDialogResult(String identifier, boolean cancelled, CharSequence text) 
	{
		if(!cancelled && identifier.startsWith("alert:"))
		{
			try
			{
				int requestCode = Integer.parseInt(identifier.split(":")[1]);
				
				// not used!
			}
			catch(Exception ex)
			{
				
			}
		}
		else if(cancelled && identifier.startsWith("alert:"))
		{
			try
			{
				int requestCode = Integer.parseInt(identifier.split(":")[1]);
				
				// not used!
			}
			catch(Exception ex)
			{
				
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onClick(View view) 
	{
		if(view.getId()==R.id.back_button)
		{
			returnToMain();
		}
	}

	@Override
	public void onResume() 
	{
		super.onResume();
	}

	@Override
	protected void onResumeFragments() 
	{
		super.onResumeFragments();
		AppUtils.onActivityResumed(this);
	}

	/**
	 * getItem and getItemId return placeholders, so rows are tied to their entries only through
	 * the categories list and the row tags.
	 */
	public class FreeBarterCategoryAdapter extends BaseAdapter 
	{
		public int getCount() 
		{
			return categories.size();
		}

		public Object getItem(int position) 
		{
			return null;
		}

		public long getItemId(int position) 
		{
			return 0;
		}

		private void bindView(int position, View row) 
		{
			// The position is stored as a String tag, so refreshVisibleRows can map a recycled row
			// back to its entry.
			row.setTag("" + position);

			String categoryNumber = "";
			String categoryName = "";
			String categoryDescription = "";
			if (position < categories.size()) 
			{
				String[] parts = ((String) categories.get(position)).split(" :: ");
				// An entry with fewer than three parts shows blank text and no icon, because its
				// code stays empty.
				if(parts.length >= 3) 
				{
					categoryNumber 		= parts[0];
					categoryName 		= parts[1];
					categoryDescription = parts[2];
				}
			}

			TextView categoryNameText = (TextView) row.findViewById(R.id.category_name);
			TextView categoryDescriptionText = (TextView) row.findViewById(R.id.category_description);
			ImageView imageCtrl = (ImageView) row.findViewById(R.id.category_icon);

			categoryNameText.setText(categoryName);
			categoryDescriptionText.setText(categoryDescription);

			switch(categoryNumber) 
			{
				case "zip":	// Free stuff
				{
					imageCtrl.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_free_stuff,null));
					break;
				}
				case "waa":	// Wanted and crowdfunding
				{
					imageCtrl.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_wanted_crowdfunding,null));
					break;
				}
				case "bar":	// Barter
				{
					imageCtrl.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_barter,null));
					break;
				}
				default:	// No icon
				{
					imageCtrl.setImageDrawable(null);
					break;
				}
			}

			highlightRow(position,row);

			Button itemButton = (Button) row.findViewById(R.id.item_button);
			// The lambda captures this bind's position, so a recycled row's button selects the
			// entry the row now shows.
			itemButton.setOnClickListener(view -> onItemButtonClick(position,view));
		}

		private void onItemButtonClick(int position, View v) 
		{
			selectCategory(position);
		}

		private View createView(int position, ViewGroup parent) 
		{
			return getLayoutInflater().inflate(R.layout.free_barter_wanted_row, parent, false);
		}

		private void highlightRow(int position, View convertView) 
		{
			if(convertView==null)
			{
				return;
			}
			RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.row_layout);
			if(layout==null) 
			{
				return;
			}
			// Only the row equal to selectedIndex is tinted. Every other row is set back to white,
			// which a recycled row needs.
			if (position == selectedIndex) 
			{
				layout.setBackgroundColor(Color.parseColor("#f5f5ff"));
			} 
			else 
			{
				layout.setBackgroundColor(Color.parseColor("#ffffff"));
			}
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View row = convertView;
			if (row == null) 
			{
				row = createView(position, parent);
			}

			bindView(position, row);
			
			return row;
		}
	}
}
