/*
 * Lists the main posting categories taken from the keys of AppUtils.categoryAll and passes the
 * chosen one to Posting_SelectSubCategory. onCreate clears both AppUtils selections, builds the
 * list and preselects the row that matches AppUtils.currentCategory(). selectCategory stores the
 * code before " :: " in AppUtils.selectedCategory, redraws the highlight through
 * refreshVisibleRows and starts the subcategory screen. The adapter shows the text after the code,
 * with an icon glyph chosen by keywords in that text.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import talmelia.pro.library.MainScreen_Integrated;

import java.util.ArrayList;
import java.util.Locale;

import app.util.ActivityListener;
import app.util.AppUtils;

import com.r0adkll.slidr.model.SlidrInterface;

//
// Main category such as "for sale" or "housing" etc.
//
public class Posting_SelectMainCategory extends FragmentActivity implements View.OnClickListener, ActivityListener 
{
	Button backButton;

	private ArrayList categories = new ArrayList();

	ListView categoryList;
	private Posting_SelectMainCategory.MainCategoryAdapter categoryAdapter;
	
	int selectedIndex = -1;
	
	int screenWidth;
	float density;
	
	SlidrInterface adBanner;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.posting_select_main_category);
		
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
		
		// Both selections are cleared on entry, so only a tap here sets them again.
		AppUtils.selectedCategory = "";
		AppUtils.selectedSubCategory = "";
		
		categories.clear();
		// Rows follow the map's key iteration order. Each key keeps only the text before its first
		// " : ", so "abc :: Name : extra" gives "abc :: Name". Keys without " :: " or containing
		// "ppp" are left out.
		for (int i = 0; i < AppUtils.categoryAll.size(); i++) 
		{
			String category = ((String) AppUtils.categoryAll.keySet().toArray()[i]).split(" : ")[0];
			
			if (!category.contains("ppp") && category.contains(" :: ")) 
			{
				categories.add(category);
				
				// This is a substring test and each match overwrites the last, so the last
				// matching key wins. With no match, selectedIndex stays -1.
				if (category.contains(AppUtils.currentCategory() + " :: ")) 
				{
					selectedIndex = categories.size() - 1;
				}
			}
		}
		
		categoryAdapter = new MainCategoryAdapter();

		categoryList = (ListView) findViewById(R.id.category_list);

		categoryList.setAdapter(categoryAdapter);
	}
	
	/**
	 * Clears both selections, then returns to an existing MainScreen_Integrated by finishing the
	 * activities above it.
	 */
	private void returnToMain()
	{
		AppUtils.hideKeyboard(this);
		
		AppUtils.selectedCategory = "";
		AppUtils.selectedSubCategory = "";
		
		Intent intent = new Intent(this, MainScreen_Integrated.class);
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    startActivity(intent);
	}

	/**
	 * Uses the same tag-based scheme as the adapter: each row's tag names its position, and the
	 * step one past the last visible row finds no child and is skipped.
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

	public void selectCategory(int position) 
	{
		if (position >= categories.size()) 
		{
			return;
		}
		// The subcategory is cleared, so the next screen starts with nothing chosen.
		AppUtils.selectedCategory = ((String) categories.get(position)).split(" :: ")[0];
		AppUtils.selectedSubCategory = "";
		
		selectedIndex = position;
		
		refreshVisibleRows();

		Intent intent = new Intent(this, Posting_SelectSubCategory.class);
		
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("CALLED_FROM_MAIN_CATEGORY_SELECTION","1");
		
		startActivityForResult(intent,9003);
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

	public class MainCategoryAdapter extends BaseAdapter 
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
			// The position is stored as a String tag so refreshVisibleRows can find this row's
			// entry.
			row.setTag("" + position);

			String category = "";
			
			if (position < categories.size()) 
			{
				category = (String) categories.get(position);
			}

			TextView mainCategoryText = (TextView) row.findViewById(R.id.main_category_text);
			TextView iconTextView	  = (TextView) row.findViewById(R.id.category_icon_text);
			
			// The icon starts hidden and empty, so a recycled row never keeps a stale glyph.
			iconTextView.setVisibility(View.GONE);
			iconTextView.setText("");
			
			// The second part becomes the label. The icon comes from the first keyword found,
			// checked in the order written and case-insensitively via Locale.ROOT. If no keyword
			// matches, the icon view is still made visible but shows empty text.
			if(category.contains(" :: ")) 
			{
				String [] parts = category.split(" :: ");
	
				category = parts[1];
				
				String categoryToLowerCase = category.toLowerCase(Locale.ROOT);
				
				mainCategoryText.setText(category);
				
				if(categoryToLowerCase.contains("for sale"))			iconTextView.setText("\uf1cc");
				else if(categoryToLowerCase.contains("housing"))		iconTextView.setText("\ue587");
				else if(categoryToLowerCase.contains("services"))		iconTextView.setText("\uf10b");
				else if(categoryToLowerCase.contains("jobs"))		iconTextView.setText("\ue8f9");
				else if(categoryToLowerCase.contains("community"))	iconTextView.setText("\uea66");
				else if(categoryToLowerCase.contains("gigs"))		iconTextView.setText("\uef49");
				else if(categoryToLowerCase.contains("dating"))		iconTextView.setText("\ue87d");
				
				iconTextView.setTypeface(AppUtils.iconTypeface);
			
				iconTextView.setVisibility(View.VISIBLE);
			}
			else
			{
				mainCategoryText.setText("");
				iconTextView.setText("");
			}
			
			highlightRow(position,row);

			Button itemButton = (Button) row.findViewById(R.id.item_button);
			itemButton.setOnClickListener(view -> onItemButtonClick(position,view));
		}

		private void onItemButtonClick(int position, View v) 
		{
			selectCategory(position);
		}

		private View createView(int position, ViewGroup parent) 
		{
			return getLayoutInflater().inflate(R.layout.main_category_row, parent, false);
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
			// Only the row at selectedIndex gets the darker grey. Every other row is reset, which
			// recycled rows need.
			if (position == selectedIndex) 
			{
				layout.setBackgroundColor(Color.parseColor("#eaeaea"));
			} 
			else 
			{
				layout.setBackgroundColor(Color.parseColor("#f5f5f5"));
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
