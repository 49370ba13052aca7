/*
 * Lets the user pick a subcategory of the current main category, then opens the matching posting
 * screen. onCreate settles AppUtils.selectedCategory, fills subCategories through
 * filterSubCategories and hands that list to SubCategoryAdapter. The search field's watcher
 * refills the same list on every edit and notifies the adapter. Shared state lives both here
 * (subCategories, selectedIndex) and in the static AppUtils fields, which onSubCategorySelected
 * writes before it starts the next activity. onSearchButtonClickImpl and closeSearch switch
 * between the search bar and the list header, so only one of them is visible at a time.
 */
package talmelia.pro.library.posting;

import talmelia.pro.library.R;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;

import talmelia.pro.library.MainScreen_Integrated;
import talmelia.pro.library.crowdfunding.Crowdfunding_PreNewCampaign;

import java.util.ArrayList;
import java.util.Locale;

import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrInterface;


import app.util.ActivityListener;
import app.util.AppUtils;

public class Posting_SelectSubCategory extends FragmentActivity implements View.OnClickListener, ActivityListener {

	/**
	 * Holds the handle returned by Slidr.attach, which adds swipe-to-dismiss to this activity.
	 */
	SlidrInterface imageLoader;
	
	float density;
	int screenWidth;
	private CardView clearButtonCard = null;
 
	private SubCategoryAdapter adapter;
	/**
	 * Holds entries shaped "short :: long", where the long part is optional. filterSubCategories
	 * rebuilds it in place, so the adapter always reads this same list object.
	 */
	private ArrayList subCategories = new ArrayList();
	private ListView listView;

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_sub_category);
	
		// The header and footer spacers take their heights from the inset values stored in
		// AppUtils.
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

		
		Button buttonHome = (Button)findViewById(R.id.buttonHome);
		buttonHome.setOnClickListener(this);
		buttonHome.setTypeface(AppUtils.appTypeface);

		Button buttonCancel = (Button)findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(this);
		buttonCancel.setTypeface(AppUtils.appTypeface);

		// The cancel button shows only when the caller passed this extra with the value "1"; any
		// other value, or no extra at all, hides it.
		if("1".equals(getIntent().getStringExtra("CALLED_FROM_MAIN_CATEGORY_SELECTION")))
		{
			buttonCancel.setVisibility(View.VISIBLE);
		} else {
			buttonCancel.setVisibility(View.GONE);
		}
		

		// No main category chosen yet: pick one, preferring "sss"
		if("".equals(AppUtils.selectedCategory))
		{
			// Runs only when there are two or more categories. With exactly one, selectedCategory
			// stays empty, and filterSubCategories still lists that category through its size()==1
			// branch.
			if(AppUtils.categoryAll.size()>1)
			{
				for(int i=0;i<AppUtils.categoryAll.size();i++)
				{
					// Keys are visited in key-set order. The first key sets selectedCategory, and
					// a later "sss" key overwrites it, so "sss" wins whenever it is present. The
					// code is the part of the key before " : " and " :: ", so a key "k : rest"
					// yields "k".
					String nextKey = (String)AppUtils.categoryAll.keySet().toArray()[i];
					
					String oneKey = nextKey.split(" : ")[0].split(" :: ")[0];
					if("sss".equals(oneKey) || "".equals(AppUtils.selectedCategory))
					{
						AppUtils.selectedCategory = oneKey;
					}
				}
			}
		}
		
		// Clears any earlier pick, so a subcategory is recorded only through
		// onSubCategorySelected.
		AppUtils.selectedSubCategory = "";
		
		
		
		// Runs before searchField is assigned, so the filter text is empty and every non-excluded
		// subcategory of the category is listed.
		filterSubCategories();
		
		
		adapter = new SubCategoryAdapter(); 
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);
		
		
		
		mainLayout = (RelativeLayout)findViewById(R.id.searchLayout);
		
		Button buttonCancelSearch = (Button)findViewById(R.id.buttonCancelSearch);
		buttonCancelSearch.setTypeface(AppUtils.appTypeface);
		buttonCancelSearch.setOnClickListener(this::onCancelClick);

		Button buttonClear = (Button)findViewById(R.id.buttonClear);
		buttonClear.setTypeface(AppUtils.appTypeface);
		buttonClear.setOnClickListener(this::onClearClick);


		clearButtonCard = (CardView)findViewById(R.id.clearButtonCard);

		searchField = (EditText)findViewById(R.id.searchField);
		
		searchField.setOnFocusChangeListener(this::onSearchFocusChanged);
		
        // On each edit, shows or hides the clear button, rebuilds the list from scratch and
        // notifies the adapter so the ListView redraws.
        searchField.addTextChangedListener(new TextWatcher()
        {
        	  public void afterTextChanged(Editable s) {
        	      if(clearButtonCard!=null)
        	      {
        	    	  clearButtonCard.setVisibility(s.toString().length()>0?View.VISIBLE:View.INVISIBLE);
        	    	  
        	      }
        	      
        	      
        	      
        	      filterSubCategories();
        	      adapter.notifyDataSetChanged();

        	  }
        	  public void beforeTextChanged(CharSequence s, int start, int count, int after){}
        	  public void onTextChanged(CharSequence s, int start, int before, int count){}
        	});
        
		
		
		RelativeLayout headerView = (RelativeLayout)View.inflate(this, R.layout.sub_category_header, null);
		bindHeader(headerView);
		// The header becomes list position 0, ahead of the adapter rows.
		listView.addHeaderView(headerView);
		
	}
	
	@Override
	protected void onDestroy() {

		destroyed = true;
		
		searchField = null;
		mainLayout = null;
		clearButtonCard = null;
		headerLayout = null;

		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		
		
		
	}

	
	  @Override
	  protected void onResumeFragments() {
	    super.onResumeFragments();
	   	    
		// Reapplies the display settings every time fragments resume, in addition to the call in
		// onCreate.
		AppUtils.applyDisplaySettings(this);
	  
	  }

	
	/**
	 * Rebuilds subCategories from AppUtils.categoryAll, using the selected category's key or the
	 * only key. Each entry is split on " :: " into a short code and an optional long text, and
	 * entries whose short code AppUtils.isExcluded accepts are skipped. With a filter, only
	 * entries whose long text contains it are kept, e.g. "abc :: Garden Tools" passes the filter
	 * "tool". An entry with no long part has subLong "", so it matches only an empty filter.
	 */
	private void filterSubCategories()
	{
		subCategories.clear();
		
		String filterText = "";
		if(searchField!=null)
		{
			// Lower-cased with Locale.ROOT, so matching does not depend on the device language.
			filterText = searchField.getText().toString().trim().toLowerCase(Locale.ROOT);
		}
		
		
		for(int i=0;i<AppUtils.categoryAll.size();i++)
		{
			String nextKey = (String)AppUtils.categoryAll.keySet().toArray()[i];
			String oneKey = nextKey.split(" : ")[0].split(" :: ")[0];
			
			if(oneKey.equals(AppUtils.selectedCategory) || AppUtils.categoryAll.size()==1)
			{
				ArrayList sub = (ArrayList)AppUtils.categoryAll.get(nextKey);
				for(int n=0;n<sub.size();n++)
				{
					String oneSubCategory = (String)sub.get(n);
					
					String subShort = oneSubCategory.split(" :: ")[0];
					String subLong = "";
					if(oneSubCategory.split(" :: ").length==2)
					{
						subLong = oneSubCategory.split(" :: ")[1];
					}
					
					if(AppUtils.isExcluded(subShort))
					{
						continue;
					}
					
					
					if("".equals(filterText) || subLong.toLowerCase(Locale.ROOT).contains(filterText)) 
					{
						
						// With a filter active, an entry already in the list is not added a second
						// time; with no filter, duplicates are kept as they appear.
						if("".equals(filterText) || !isInSubCategories(oneSubCategory))
						{
							subCategories.add(oneSubCategory);
						}
						
					}					

				}

			}
			
		}
		
	}

	
	private void clearSearch()
	{
		if(searchField!=null)
		{
			searchField.setText("");
		}
	}
	
	

	
	/**
	 * Linear scan by string equality; null never matches.
	 */
	private boolean isInSubCategories(String category)
	{
		if(category==null)
		{
			return false;
		}
		
		for(int i=0;i<subCategories.size();i++)
		{
			if(category.equals((String)subCategories.get(i)))
			{
				return true;
			}
		}
		
		return false;
		
	}
	
	
	
	
	  RelativeLayout mainLayout = null; 
	  EditText searchField = null;
	  Button searchButton = null;
	  
	  private boolean destroyed = false;
			
	private RelativeLayout headerLayout = null;
	
	/**
	 * Undoes onSearchButtonClickImpl. Emptying the field makes the watcher restore the full list.
	 * It then drops focus, hides the keyboard, hides the search bar and shows the header and
	 * search button again.
	 */
	private void closeSearch()
	{
		if(searchField!=null)
		{
			searchField.setText("");;
		}
		searchField.clearFocus();

		AppUtils.hideKeyboard(this);
		
		mainLayout.setVisibility(View.GONE);
		
		
		if(headerLayout!=null)
		{
			headerLayout.setVisibility(View.VISIBLE);
		}
		
		searchButton.setVisibility(View.VISIBLE);
	}




	private void onCancelClick(View v) {
		closeSearch();
	}
	
	
	private void onClearClick(View v) {
		// Only empties the field, so the search bar stays open while the watcher restores the full
		// list.
		clearSearch();
	}

	
	
	private void showSearchKeyboard()
	{
		
		showKeyboard(searchField);

		
		
	}
	
	
	

	
	/**
	 * Keeps the clear button in step with whether the field has text. When the field gains focus
	 * and can take input, the keyboard request is posted so that it runs after the current focus
	 * event finishes.
	 */
	private void onSearchFocusChanged(View v, boolean hasFocus) {

		if(clearButtonCard!=null)
		{
			clearButtonCard.setVisibility(searchField.getText().toString().equals("")?View.INVISIBLE:View.VISIBLE);
			
		}
		
		if(hasFocus && searchField.isEnabled() && searchField.isFocusable())
		{
			searchField.post(this::showSearchKeyboard);

			
		}
	}


	private void onSearchButtonClick(View v) {

		onSearchButtonClickImpl();
	}



	/**
	 * Shows the search bar in place of the header and search button, then focuses the field, which
	 * lets onSearchFocusChanged raise the keyboard.
	 */
	private void onSearchButtonClickImpl()
	{
		mainLayout.setVisibility(View.VISIBLE);
		searchButton.setVisibility(View.GONE);
		
		if(headerLayout!=null)
		{
			headerLayout.setVisibility(View.GONE);;
		}
		
		searchField.requestFocus();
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








	
	private void bindHeader(RelativeLayout headerView)
	{
		// String.replace removes every "All " it finds, so a name such as "All Items" shows as
		// "Items".
		String categoryTitle = AppUtils.categoryName(AppUtils.selectedCategory).replace("All ", "");
		
		((TextView)headerView.findViewById(R.id.categoryTitle)).setText(categoryTitle);
		
		
		
	    // searchButton and headerLayout live inside the inflated list header, so they stay null
	    // until bindHeader runs.
	    searchButton = (Button)headerView.findViewById(R.id.buttonSearch);
	    searchButton.setTypeface(AppUtils.appTypeface);
	    searchButton.setOnClickListener(this::onSearchButtonClick);
		
	    
	    headerLayout = (RelativeLayout)headerView.findViewById(R.id.headerLayout);
	    
	    
	}
	
	
	
	/**
	 * Resets both selection globals and returns to MainScreen_Integrated. CLEAR_TOP with
	 * SINGLE_TOP reuses an existing instance of it and finishes the activities above it.
	 */
	private void goHome() {
		
		AppUtils.hideKeyboard(this);
		
		AppUtils.selectedCategory = "";
		AppUtils.selectedSubCategory = "";
		
		Intent intent = new Intent(this, MainScreen_Integrated.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	    
	}

	
	  private void showKeyboard(EditText field)
	  {
	      InputMethodManager lManager2 = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
	      lManager2.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
	  }
	    

	  
	/**
	 * Draws subCategories. Rows are inflated fresh on every getView call instead of reusing
	 * convertView, and an empty list still yields one placeholder row.
	 */
	public class SubCategoryAdapter extends BaseAdapter 
	
	{

		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row;

			if(subCategories.size()==0)
			{
				// Placeholder row for an empty list
				
				row = getLayoutInflater().inflate(R.layout.sub_category_empty, parent, false);        
				
			} else {
				
				row = getLayoutInflater().inflate(R.layout.sub_category_row, parent, false);        

				bindRow(position, row);
				
			}
			
			return(row);

		}
		
		

		private void onRowButtonClick(int position, View parent)
		{
			onSubCategorySelected(position);
		}
		
		
		
		private void bindRow(int position, View row) {
			
			// Stores the position as a string tag, so refreshVisibleRows can map a visible child
			// back to its list index.
			row.setTag("" + position);

			String rowData = "";
			if(position<=subCategories.size())
			{
				rowData = (String)subCategories.get(position);
			}
		
			
			TextView categoryDescription = (TextView)row.findViewById(R.id.categoryDescription);
			if(rowData.contains(" :: "))
			{
				// Shows only the long text after " :: ", lower-cased; an entry without one gets an
				// empty description.
				categoryDescription.setText(rowData.split(" :: ")[1].toLowerCase(Locale.ROOT));
				
			} else {
				categoryDescription.setText("");
			}

			highlightRow(position, row);
				
				
			Button buttonSelect = (Button)row.findViewById(R.id.buttonSelect);
			buttonSelect.setOnClickListener((View v) -> {
				onRowButtonClick(position, v);
			});
				
			
			// Hides the divider under the final row only.
			boolean isLastRow = position==(subCategories.size()-1);
			
			View divider = (View)row.findViewById(R.id.divider);
			divider.setVisibility(isLastRow?View.GONE:View.VISIBLE);
			
		}
		
		
		/**
		 * Gives the row at selectedIndex a light grey background and every other row white. It
		 * runs when a row is bound and again from refreshVisibleRows after a selection.
		 */
		private void highlightRow(int position, View row)
		{
			if(row!=null)
			{
				RelativeLayout rowLayout = (RelativeLayout)row.findViewById(R.id.rowLayout);

				if(rowLayout!=null)
				{
					if(position == selectedIndex)
					{
						rowLayout.setBackgroundColor(Color.parseColor("#f0f0f0"));
					} else {
						rowLayout.setBackgroundColor(Color.parseColor("#ffffff")); 
					}

				}



			}
			
		}
		

		@Override
		public int getCount() {
			// One placeholder row when the list is empty
			if(subCategories.size()==0)
			{
				return(1);
			} else {
				return(subCategories.size());
			}
			
		}

		
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}



	}
	
	
	
	
	
	/**
	 * Re-highlights the rows now on screen without rebuilding the adapter. Each visible child is
	 * found by its offset from the first visible position, and its tag is parsed back into a list
	 * index. Children whose tag is missing or not a number are skipped.
	 */
	private void refreshVisibleRows()
	{
		int first = listView.getFirstVisiblePosition();
		int last = listView.getLastVisiblePosition();

		for(int i=first;i<=last+1;i++)
		{
			if(i>=0 && i<subCategories.size())
			{
				int viewIndex = i-first;
					
				View view = listView.getChildAt(viewIndex);

				if(view!=null && view.getTag()!=null)
				{
					String viewPosition = (String) view.getTag();
					
					int position = -1;
					
					try {
						position = Integer.parseInt(viewPosition);
					} catch (Exception ex) {
					}
					
					if(position>=0 && position<subCategories.size())
					{
						adapter.highlightRow(position, view);
					}
				
				}
				
				
				
							
			}
			
		}
		
		
	}
	

	

	/**
	 * Position of the last tapped row, or -1 while nothing is selected; only onSubCategorySelected
	 * sets it.
	 */
	int selectedIndex = -1;
		
	
	/**
	 * Stores the short code (the text before " :: ") in AppUtils.selectedSubCategory, highlights
	 * the row and then routes by that code. "cmx" opens Crowdfunding_PreNewCampaign, and "waa"
	 * opens Posting_WantedOrFunding for a result. Any other code opens PostAnAd_cPro for a result
	 * with the CALLED_FROM_SUB_CATEGORY_SELECTION extra. A position at or past the list size does
	 * nothing.
	 */
	public void onSubCategorySelected(int position)
	{
		if(position<subCategories.size())
		{

			String selectedCategory = (String)subCategories.get(position);
			selectedCategory = selectedCategory.split(" :: ")[0];

			AppUtils.selectedSubCategory = selectedCategory;

			selectedIndex = position;
			
			refreshVisibleRows(); 
			
			if("cmx".equals(selectedCategory))
			{

				Intent intent = new Intent(this, Crowdfunding_PreNewCampaign.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				
			} else if("waa".equals(selectedCategory))
			{
				
				Intent intent = new Intent(this, Posting_WantedOrFunding.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(intent, 9003);

			} else {
				// Launch post an ad immediately
				Intent intent = new Intent(this, PostAnAd_cPro.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("CALLED_FROM_SUB_CATEGORY_SELECTION", "1");
				startActivityForResult(intent, 9003);

			}

		}
	}
	
	
	/**
	 * Home leaves through goHome, which clears the selection globals; Cancel only hides the
	 * keyboard and finishes, leaving the globals as they are.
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
