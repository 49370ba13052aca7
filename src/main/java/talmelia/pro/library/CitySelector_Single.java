/*
 * Lets the user pick a city, saves it as the app's location through AppUtils.saveLocation and
 * finishes with RESULT_OK. Each edit of the input starts a CitySearchTask against
 * AppUtils.searchCities, and pressing Enter starts a GeocodeTask on the platform Geocoder, which
 * disables input and shows a sliding progress bar until it finishes. Both tasks fill the shared
 * cities list with "lat\tlng\tname" strings, CityAdapter renders them with their distance from the
 * device, and a tapped row goes to selectCity. A local "GPSPositionAndCityAvailable" broadcast,
 * which onCreate requests by sending "CheckDevicePosition", reveals a button that returns the
 * device's current location.
 */
package talmelia.pro.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrPosition;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;


import app.util.ActivityListener;
import app.util.AppUtils;
import app.util.BackgroundTask;

public class CitySelector_Single extends FragmentActivity implements View.OnClickListener, ActivityListener {
  /**
   * Handle returned by Slidr.attach in onCreate, which lets the user dismiss the screen by swiping
   * from the top edge.
   */
  SlidrInterface overlay;
 
  private RecyclerView cityList;
  private CityAdapter adapter;
 
  TranslateAnimation slideAnimation;
  /**
   * Mirrors whether cityInput is enabled; only setSearchEnabled writes it.
   */
  boolean searchEnabled = false;
  /**
   * Set to true when a geocode finishes and reset on every text edit; updateHints uses it to
   * choose between "No matches" and "Press Search".
   */
  private boolean noMatches = false;
  
  /**
   * Rows shown by CityAdapter, each a tab-separated "lat\tlng\tname" string. Both search tasks
   * replace its contents in their post-execute callbacks, and getItemCount, bindCityRow and
   * selectCity read it.
   */
  ArrayList cities = new ArrayList();

  /**
   * Registered in onCreate and unregistered in onDestroy; hands every broadcast to onGpsBroadcast.
   */
  private BroadcastReceiver gpsReceiver = new BroadcastReceiver(){
    @Override
    public void onReceive(Context context, Intent intent) {
      onGpsBroadcast(context, intent);
    }
  };

  private void showProgress() {
    RelativeLayout progress = (RelativeLayout) findViewById(R.id.searchProgress);
    progress.setVisibility(View.VISIBLE);      
    RelativeLayout img = (RelativeLayout) findViewById(R.id.searchProgressBar);

	  // The bar moves from 20dp to the screen width plus 20dp, each rounded to the nearest pixel;
	  // with density 2.0 it runs from 40px to screenWidth+40px.
	  slideAnimation = new TranslateAnimation(
			  (int) (AppUtils.density * 20.0 + 0.5),
			  AppUtils.screenWidth + (int) (AppUtils.density * 20.0 + 0.5), 
			  0.0f,
			  0.0f);
	  slideAnimation.setDuration(2000);
	  slideAnimation.setFillAfter(true);
	  slideAnimation.setRepeatCount(Animation.INFINITE);
	  slideAnimation.setRepeatMode(-1);
	  img.startAnimation(slideAnimation);
  }
  
  private void hideProgress() {
    RelativeLayout progress = (RelativeLayout) findViewById(R.id.searchProgress);
    progress.setVisibility(View.INVISIBLE);      
    RelativeLayout img = (RelativeLayout) findViewById(R.id.searchProgressBar);
    // Stops the infinitely repeating animation started by showProgress; hiding the container alone
    // would not stop it.
    img.clearAnimation();
  }

  
  /**
   * Disabling also posts a check to the main looper 5 seconds later, so the input is re-enabled
   * after that delay even if the geocode has not returned.
   */
  private void setSearchEnabled(boolean enable) {
    searchEnabled = enable;
    EditText editText = (EditText) findViewById(R.id.cityInput);
    editText.setEnabled(enable);
    if(!enable) {
      final CitySelector_Single self = this;
      new Handler(Looper.getMainLooper()).postDelayed(() -> self.reenableSearchIfIdle(), 5000);
    }
  }

  private void updateHints() {
    RelativeLayout hints = (RelativeLayout) findViewById(R.id.hintsLayout);
    // Hints appear only while no rows are listed.
    hints.setVisibility(cities.size() == 0 ? View.VISIBLE : View.GONE);

    String query = ((EditText) findViewById(R.id.cityInput)).getText().toString().toLowerCase().trim();
    
    TextView msg = (TextView) findViewById(R.id.hintText);    
    // Empty query gives "Enter a nearby city name"; a non-empty query after a finished geocode
    // gives "No matches"; a non-empty query with only the quick search run gives "No quick
    // matches. Press Search."
    msg.setText(query.isEmpty() ? "Enter a nearby city name" :
    	(noMatches ? "No matches" : 
    		"No quick matches. Press Search."));

    // The word "or" is dropped only when a typed query has already been geocoded without matches.
    String or = query.isEmpty() || !noMatches ? "or select nearby" : "select nearby";
    msg = (TextView) findViewById(R.id.nearbyLabel);    
    msg.setText(or);
  }

  /**
   * Clamps pos into 0..size-1, so NO_POSITION (-1) from a stale click selects row 0 and too large
   * an index selects the last row.
   */
  private void selectCity(int pos) {
    if(cities.size() == 0)
      return;
    if(pos >= cities.size())
      pos = cities.size()-1;
    if(pos < 0)
      pos = 0;
    String city = (String) cities.get(pos);
    if(city == null)
      return;
  
    String s[] = city.split("\t");

    // Rows with fewer than three fields get coordinates 0,0 and the whole string as name, which
    // returnLocation then rejects. "40.7\t-74.0\tNew York, NY" yields lat 40.7, lng -74.0, name
    // "New York, NY".
    double lat = s.length >= 3 ? AppUtils.parseDouble(s[0], 0.0, -180.0, 180.0) : 0,
           lng = s.length >= 3 ? AppUtils.parseDouble(s[1], 0.0, -180.0, 180.0) : 0;
    String cname = s.length >= 3 ? s[2] : city;
    
    returnLocation(lat, lng, cname);
  }
  

  private void reenableSearchIfIdle() {
    if(!searchEnabled)
      setSearchEnabled(true);
  }
              
  private void onGpsAvailable() {
    updateGpsButton();
  }

  private void returnLocation(double lat, double lng, String name) {
    // Accepts the location only if a coordinate is more than 0.1 from zero and the name is
    // non-empty. Otherwise nothing is saved and the screen stays open, so (0.05, -0.02) is
    // ignored.
    if((Math.abs(lat) > 0.1 || Math.abs(lng) > 0.1) && name.length() > 0) {
      AppUtils.saveLocation(lat, lng, name);
      setResult(RESULT_OK, new Intent());
      finish();
    }
  }
  
  // ############ ADAPTER ############  
  
  public void onGpsBroadcast(Context ctx, Intent notify) {
    String param = notify.getStringExtra("notificationParamStr");
    String action = notify.getAction();
    
    // The receiver is registered only for this action, so this check matches every broadcast it
    // gets.
    if(action.equals("GPSPositionAndCityAvailable")) {
      final CitySelector_Single self = this;
      // Posts the button update to the UI thread because it touches views.
      runOnUiThread(() -> self.onGpsAvailable());
    }
  }
  
  public class CityViewHolder extends RecyclerView.ViewHolder {
    TextView cityName;
    TextView distance;
    RelativeLayout row;
    
    public CityViewHolder (View itemView) {
      super(itemView);
      cityName  = (TextView) itemView.findViewById(R.id.cityName);
      distance  = (TextView) itemView.findViewById(R.id.cityDistance);
      // Despite its name, this view is the row's divider, which bindCityRow hides on the last row.
      row = (RelativeLayout) itemView.findViewById(R.id.cityDivider);
    }
    
  }
  
  private void bindCityRow(int pos, CityViewHolder holder) {
    String city = (String) cities.get(pos);
    String s[] = city.split("\t");

    double lat = s.length >= 3 ? AppUtils.parseDouble(s[0], 0.0, -180.0, 180.0) : 0,
           lng = s.length >= 3 ? AppUtils.parseDouble(s[1], 0.0, -180.0, 180.0) : 0;
    String cname = s.length >= 3 ? s[2] : (String) cities.get(pos);
    String dist = "0";
    try {
      // Distance from the device's stored coordinates; if AppUtils.distance throws, the label
      // keeps "0".
      double ddist = AppUtils.distance(lat, lng, AppUtils.deviceLatitude, AppUtils.deviceLongitude);
      // Over 100 shows no decimals, over 10 one decimal, otherwise two: 123.4 → "123", 45.67 →
      // "45.7", 3.456 → "3.46". String.format uses the default locale, so the separator may be a
      // comma.
      dist = ddist > 100 ? String.format("%.0f", ddist) : 
    	  ddist > 10 ? String.format("%.1f", ddist) : String.format("%.2f", ddist);
    } catch(Exception ex) {

    }
    
    holder.cityName.setText(cname);
    holder.distance.setText(dist +" miles");
    // The divider appears under every row except the last.
    holder.row.setVisibility(pos < cities.size()-1 ? View.VISIBLE : View.GONE);
  }
  
  public class CityAdapter extends RecyclerView.Adapter<CityViewHolder>  {


    @Override
    public CityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View itemView = getLayoutInflater()
              .inflate(R.layout.city_row, parent, false);

      final CityViewHolder holder = new CityViewHolder(itemView);
      // The holder is stored as the view's tag so the click listener can read the holder's current
      // position when clicked rather than the position it had at creation.
      itemView.setTag(holder);
      
      itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          CityViewHolder viewHolder = (CityViewHolder) itemView.getTag();
          int pos = viewHolder.getBindingAdapterPosition();
          
          selectCity(pos);
        }
      });

      return holder;
    }

    @Override
    public void onBindViewHolder(CityViewHolder holder, int position) {
      bindHolder(holder, position);
    }
    
    public void bindHolder(CityViewHolder holder, int pos) {
      // Marks each bound holder as not recyclable before filling it.
      holder.setIsRecyclable(false);
      bindCityRow(pos, holder);
    }

    @Override
    public int getItemCount() {
      return cities.size();
    }
    
  }

  // ############ SEARCH TASK ############  

  private class CitySearchTask extends BackgroundTask {
    /**
     * Normalized query this task searched for; showSearchResults compares it with the current
     * input to drop results that arrived after the text changed.
     */
    String lastQuery = "";
    
    @Override
    public Object doInBackground(Object[] theParams) {
      return search((String[]) theParams);
    }
    
    public ArrayList search(String... params) {
      String theQuery = params[0].toLowerCase().trim();
      lastQuery = theQuery;
      // Asks AppUtils.searchCities for at most 50 rows.
      return AppUtils.searchCities(theQuery, 50);
    }

    @Override
    public void onPostExecute(Object result) {
      showSearchResults((ArrayList) result);
    }
    
    /**
     * Incoming rows are "name\tlat\tlng\tregion" and are rewritten to the shared format, e.g.
     * "Springfield\t39.8\t-89.6\tIL" becomes "39.8\t-89.6\tSpringfield, IL". Rows with fewer than
     * four fields are skipped.
     */
    public void showSearchResults(ArrayList results) {
      String query = ((EditText) findViewById(R.id.cityInput)).getText().toString().toLowerCase().trim();
      // If the input changed since this search started, the list is left as is; the hints are
      // still refreshed below.
      if(lastQuery.equals(query)) {
        cities.clear();
        for(String r : (ArrayList<String>) results) {
          String s[] = r.split("\t");
          if(s.length >= 4) {
            String lat = s[1];
            String lng = s[2];
            String cname = s[0] +", "+ s[3];
            String city = lat + "\t" + lng + "\t" + cname;
            cities.add(city);
          }
        }
        adapter.notifyDataSetChanged();
      }
      updateHints();
    }
  }  

  private void setupSearchInput() {
	    EditText editText = (EditText) findViewById(R.id.cityInput);
	    // Starts in the empty state: search icon shown, clear button hidden.
	    updateClearButton(0);
	    
	      editText.addTextChangedListener(new TextWatcher() {
		      @Override
		      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		        // 'after' is the length of the text replacing the changed span; 0 selects the
		        // search-icon state, any other value shows the clear button.
		        if(after == 0)
		          updateClearButton(0);
		        else
		          updateClearButton(1);
		      }
		
		      @Override
		      public void onTextChanged(CharSequence s, int start, int before, int count) {
		      }
		
		      @Override
		      public void afterTextChanged(Editable e) {
		        // Every edit, including one that empties the field, clears noMatches and starts a
		        // new quick search; lastQuery in each task filters out stale results.
		        noMatches = false;
		        String s = e.toString().toLowerCase().trim();
		        String q[] = {s};
		        (new CitySearchTask()).execute(q);
		      }
	    });
	  
	    editText.setOnKeyListener(new View.OnKeyListener() {
		      @Override
		      public boolean onKey(View v, int keyCode, KeyEvent event) {
		        // Enter is handled on key up and consumed, starting the geocode search.
		        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
		          startSearch();
		          return true;
		        } else
		          return false;
		      }
	    });
  }
  
  private void updateGpsButton() {
    // The button shows AppUtils.deviceLocationName while location is enabled and is removed from
    // the layout otherwise.
    if(AppUtils.isLocationEnabled()) {
      Button b = (Button) findViewById(R.id.gpsCityButton);
      b.setText(AppUtils.deviceLocationName);
      View button = (RelativeLayout) findViewById(R.id.gpsCityLayout);
      button.setVisibility(View.VISIBLE);
    }
    else {
      View button = (RelativeLayout) findViewById(R.id.gpsCityLayout);
      button.setVisibility(View.GONE);
    }
  }

  // ############ EVENTS ############  
    
  private void startSearch() {
    AppUtils.hideKeyboard(CitySelector_Single.this);
    
    EditText editText = (EditText) findViewById(R.id.cityInput);
    String query = editText.getText().toString();
    // An empty query does nothing; otherwise progress shows, input is locked, and the untrimmed
    // text goes to GeocodeTask.
    if(query.length() > 0) {
      showProgress();
      setSearchEnabled(false);
      String q[] = {query};
      (new GeocodeTask()).execute(q);
    }
  }
 
  @Override
  public void onClick(View v) {
    // Cancel finishes with RESULT_CANCELED and an empty intent.
    if (v.getId() == R.id.cancelButton) {
      Intent result = new Intent();
      setResult(RESULT_CANCELED, result);
      finish();
    } 
    else if (v.getId() == R.id.clearButton) { // clear
      EditText edit = (EditText) findViewById(R.id.cityInput);
      if(edit != null) {
        // Emptying the text also fires the TextWatcher, which starts a quick search for the empty
        // query.
        edit.setText("");
        updateClearButton(0);
      }
    }
    else if (v.getId() == R.id.gpsCityButton)  { // current location
      // Uses the device's stored position; returnLocation still rejects it when both coordinates
      // are within 0.1 of zero.
      returnLocation(AppUtils.deviceLatitude, AppUtils.deviceLongitude, AppUtils.deviceLocationName);
    }
  }    
 
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.city_selector_single);
    
    // Spacers take the top and bottom inset heights from AppUtils so content sits between the
    // system bars.
    findViewById(R.id.topSpacer).getLayoutParams().height = AppUtils.topInsetPx;
    findViewById(R.id.bottomSpacer).getLayoutParams().height = AppUtils.bottomInsetPx;

    findViewById(R.id.topSpacer).setBackgroundColor(Color.TRANSPARENT);
    // The swipe edge covers the top inset plus 48 pixels as a fraction of screen height; with
    // topInsetPx 96 and screenHeight 2400 that is 0.06.
    overlay = Slidr.attach(this, new SlidrConfig.Builder()
    		.position(SlidrPosition.TOP)
    		.edge(true)
    		.edgeSize((AppUtils.topInsetPx+48.0f)/AppUtils.screenHeight)
    		.scrimColor(Color.parseColor("#bb000000"))
    		.scrimStartAlpha(0.4f)
    		.build());

    findViewById(R.id.cancelButton).setOnClickListener(this);
    findViewById(R.id.clearButton).setOnClickListener(this);
    findViewById(R.id.gpsCityButton).setOnClickListener(this);
    
    Button b = (Button) findViewById(R.id.cancelButton);
    b.setTypeface(AppUtils.appTypeface);

    updateGpsButton();
    
    cityList = findViewById(R.id.cityList);
    adapter = new CityAdapter();
    cityList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
    cityList.setAdapter(adapter);
    
    // The receiver is registered before CheckDevicePosition is sent, so an answering
    // GPSPositionAndCityAvailable broadcast can be received.
    IntentFilter gpsFilter = new IntentFilter();
    gpsFilter.addAction("GPSPositionAndCityAvailable");
    LocalBroadcastManager.getInstance(this).registerReceiver(gpsReceiver, gpsFilter);

    setupSearchInput();
    
    Intent intent = new Intent("CheckDevicePosition");
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    
    updateHints();
  }

  @Override
  public void onDestroy() {
      // Pairs with the registration in onCreate.
      LocalBroadcastManager.getInstance(this).unregisterReceiver(gpsReceiver);
      super.onDestroy();
    }
 

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
      
      // Back finishes without calling setResult, so the caller gets the default RESULT_CANCELED.
      if ((keyCode == android.view.KeyEvent.KEYCODE_BACK)) {
        finish();
        return true;
      }
      
      return super.onKeyUp(keyCode, event);
  }


  private void updateClearButton(int enabled) {
    EditText edit = (EditText) findViewById(R.id.cityInput);
    if(edit != null) {
    	    
      // 0 puts the search icon on the left with left padding 0; any other value removes the icon
      // and sets left padding to ten times the top padding (8px top gives 80px), while the clear
      // button is made visible.
      edit.setCompoundDrawablesWithIntrinsicBounds(enabled == 0 ? R.drawable.search_icon : 0, 0, 0, 0); 
      edit.setPadding(enabled == 0 ? 0 : 10 * edit.getPaddingTop(), edit.getPaddingTop(), 
          edit.getPaddingRight(), edit.getPaddingBottom());
    }
    Button b = (Button) findViewById(R.id.clearButton); 
    if(b != null)
      b.setVisibility(enabled == 0 ? View.INVISIBLE : View.VISIBLE);
  }
  
  private class GeocodeTask extends BackgroundTask {

    /**
     * Maps full admin-area names to their two-letter codes for US results; filled again in every
     * task's onPreExecute.
     */
    HashMap stateCodes = new HashMap();
    /**
     * Geocode results in the shared row format; filled by geocode in the background and copied
     * into cities by onGeocodeDone, because geocode itself returns only "".
     */
    ArrayList<String> found = new ArrayList<String>();
    
    @Override
    public void onPreExecute() {
      TextView msg = (TextView) findViewById(R.id.hintText);
      msg.setText("Searching...");
      
      stateCodes.put("Alabama", "AL");
      stateCodes.put("Alaska", "AK");
      stateCodes.put("Alberta", "AB");
      stateCodes.put("American Samoa", "AS");
      stateCodes.put("Arizona", "AZ");
      stateCodes.put("Arkansas", "AR");
      stateCodes.put("Armed Forces (AE)", "AE");
      stateCodes.put("Armed Forces Americas", "AA");
      stateCodes.put("Armed Forces Pacific", "AP");
      stateCodes.put("British Columbia", "BC");
      stateCodes.put("California", "CA");
      stateCodes.put("Colorado", "CO");
      stateCodes.put("Connecticut", "CT");
      stateCodes.put("Delaware", "DE");
      stateCodes.put("District Of Columbia", "DC");
      stateCodes.put("Florida", "FL");
      stateCodes.put("Georgia", "GA");
      stateCodes.put("Guam", "GU");
      stateCodes.put("Hawaii", "HI");
      stateCodes.put("Idaho", "ID");
      stateCodes.put("Illinois", "IL");
      stateCodes.put("Indiana", "IN");
      stateCodes.put("Iowa", "IA");
      stateCodes.put("Kansas", "KS");
      stateCodes.put("Kentucky", "KY");
      stateCodes.put("Louisiana", "LA");
      stateCodes.put("Maine", "ME");
      stateCodes.put("Manitoba", "MB");
      stateCodes.put("Maryland", "MD");
      stateCodes.put("Massachusetts", "MA");
      stateCodes.put("Michigan", "MI");
      stateCodes.put("Minnesota", "MN");
      stateCodes.put("Mississippi", "MS");
      stateCodes.put("Missouri", "MO");
      stateCodes.put("Montana", "MT");
      stateCodes.put("Nebraska", "NE");
      stateCodes.put("Nevada", "NV");
      stateCodes.put("New Brunswick", "NB");
      stateCodes.put("New Hampshire", "NH");
      stateCodes.put("New Jersey", "NJ");
      stateCodes.put("New Mexico", "NM");
      stateCodes.put("New York", "NY");
      stateCodes.put("Newfoundland", "NF");
      stateCodes.put("North Carolina", "NC");
      stateCodes.put("North Dakota", "ND");
      stateCodes.put("Northwest Territories", "NT");
      stateCodes.put("Nova Scotia", "NS");
      stateCodes.put("Nunavut", "NU");
      stateCodes.put("Ohio", "OH");
      stateCodes.put("Oklahoma", "OK");
      stateCodes.put("Ontario", "ON");
      stateCodes.put("Oregon", "OR");
      stateCodes.put("Pennsylvania", "PA");
      stateCodes.put("Prince Edward Island", "PE");
      stateCodes.put("Puerto Rico", "PR");
      stateCodes.put("Quebec", "PQ");
      stateCodes.put("Rhode Island", "RI");
      stateCodes.put("Saskatchewan", "SK");
      stateCodes.put("South Carolina", "SC");
      stateCodes.put("South Dakota", "SD");
      stateCodes.put("Tennessee", "TN");
      stateCodes.put("Texas", "TX");
      stateCodes.put("Utah", "UT");
      stateCodes.put("Vermont", "VT");
      stateCodes.put("Virgin Islands", "VI");
      stateCodes.put("Virginia", "VA");
      stateCodes.put("Washington", "WA");
      stateCodes.put("West Virginia", "WV");
      stateCodes.put("Wisconsin", "WI");
      stateCodes.put("Wyoming", "WY");
      stateCodes.put("Yukon Territory", "YT");
    }
        
    @Override
    public Object doInBackground(Object[] theParams) {
      return geocode((String[]) theParams);
    }
    
    public String geocode(String... params) {
      String query = params[0].trim();
      
      // Uses the default locale, so admin-area names in another language will not match stateCodes
      // and stay unabbreviated.
      Geocoder coder = new Geocoder(CitySelector_Single.this, Locale.getDefault());
      List<Address> addresses = null;
      try {
          // Asks for at most 20 addresses; any exception leaves addresses null, which gives an
          // empty list and the "No matches" hint.
          addresses = coder.getFromLocationName(query,20);
      } catch (Exception ex) {

      }
      found.clear();
      if(addresses != null && addresses.size() > 0) {        
        for (int i=0; i < addresses.size(); i++) {
          String cname = "";
          Address address = (Address) addresses.get(i);
          if(address != null) {
            double  lat = address.getLatitude(),
                    lng = address.getLongitude();
            String state = address.getAdminArea();
            
            // Names not in the map are kept in full.
            if(stateCodes.containsKey(state))
              state = (String) stateCodes.get(state);
            String cc = address.getCountryCode() == null ? "" : address.getCountryCode();
            String country = address.getCountryName() == null ? "" : address.getCountryName();
            cname  = address.getLocality();

            // Falls back from locality to sub-admin area; if both are missing or the literal
            // "null", the name is "n/a" and the address is skipped below.
            if(cname==null || cname.equals("null") || cname.isEmpty()) {
              cname = address.getSubAdminArea();
              if(cname==null || cname.equals("null") || cname.isEmpty()) {
                cname = "n/a";
              }
            }
           
            String outp = "";
            // US results read "city, ST", others "city (Country)"; e.g. sub-admin area "Kings
            // County" with admin area "New York" gives "Kings County, NY".
            if(cc.toUpperCase().equals("US"))
              outp = cname + ", " + state;
            else
              outp = cname + " (" + country + ")";
            
            // Keeps at most 20 rows and drops exact duplicates of the whole "lat\tlng\tname"
            // string.
            if(found.size() < 20 && !cname.equals("null") && !cname.equals("n/a")) {
              String city = lat+"\t"+lng+"\t"+outp; 
              if(found.size() < 20 && !found.contains(city)) {
                found.add(city);
              }
            }
          }
        }
      }
      
      return "";
    }
    
    @Override
    public void onPostExecute(Object result) {
      onGeocodeDone((String) result);
    }
    
    /**
     * Undoes showProgress and setSearchEnabled(false), then replaces the list with the geocode
     * rows; noMatches is set after the list is filled, so updateHints shows "No matches" only if
     * found was empty.
     */
    public void onGeocodeDone(String result) {
      hideProgress();
      setSearchEnabled(true);
      cities.clear();
      cities.addAll(found);
      adapter.notifyDataSetChanged();
      noMatches = true;
      updateHints();
    }
  } // GeocodeTask  

  @Override
  public void onDialogResult(String tag, boolean cancelled, CharSequence extra) {
    if(cancelled) return;

    if(tag.startsWith("alert:")) {
    	try {
    	  String temp[] = tag.split(":");
      	  Integer.parseInt(temp[1]);
    	}
    	catch(Exception ex) {}
    }  	      
  
  }
  
  @Override
  protected void onResumeFragments() {
    super.onResumeFragments();
    // Reports each resume to AppUtils, passing this activity.
    AppUtils.onActivityResumed(this);
  }
}
