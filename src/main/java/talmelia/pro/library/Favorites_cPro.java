/*
 * Shows the user's saved favorite listings in a scrolling list, newest first, and lets them open,
 * delete or email them. Each listing is one string of "xx:value" fields joined by "=_#", and
 * sortListings rebuilds the list from the shared AppUtils maps. A background thread
 * (VisibleItemLoader) watches which rows are on screen and starts ImageLoadTasks for them. Those
 * tasks fill the size-capped bitmapCache, and every per-URL LoadState change happens under the
 * bitmapCache lock. When a task finishes, the matching rows on screen are redrawn. Checkbox
 * selections feed the delete action, which the user confirms through an alert dialog with the tag
 * "alert:3".
 */
package talmelia.pro.library;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.ActivityListener;
import app.util.AlertDialogFragment;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.BitmapLoader;
import app.util.SettingsStore;

import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrConfig;

public class Favorites_cPro extends FragmentActivity implements View.OnClickListener, ActivityListener
{
	/**
	 * Holds the interface returned by Slidr.attach in onCreate, which lets the user close this
	 * screen by swiping.
	 */
	SlidrInterface imageLoader;
	ListingsAdapter adapter;
	ListView listView = null;
	/**
	 * Raw listing strings in display order; adapter positions index straight into this list, and
	 * sortListings replaces its contents under its own lock because the loader thread also reads
	 * it.
	 */
	ArrayList listings = new ArrayList();
	boolean destroyed = false;
	/**
	 * Keys are the Integer positions of checked rows and the values are ignored; it must be
	 * cleared whenever the list is re-sorted, because positions then point at other listings.
	 */
	HashMap selectedPositions = new HashMap();
	VisibleItemLoader visibleLoader = null;
	private boolean paused = false;
	/**
	 * Number of ImageLoadTasks started but not yet finished; the loader thread starts new loads
	 * only while this is below 10.
	 */
	int pendingLoads = 0;
	private ArrayList pendingTasks = new ArrayList();
	/**
	 * Fallback image host picked in onCreate; it is used when a listing's own host lacks ".com",
	 * and always for "cmx_" ids.
	 */
	String imageHost = "";
	/**
	 * Maps each image URL to its LoadState, where a missing entry or NONE means the URL may be
	 * loaded; it is read and written under the bitmapCache lock.
	 */
	HashMap loadStates = new HashMap();
	private final int maxCacheSize = 100;
	/**
	 * Mirrors the keys stored in bitmapCache; applyCachedImage shows a bitmap only when its key is
	 * in both maps.
	 */
	private HashMap cachedKeys = new HashMap();
	// Bitmap cache that drops its oldest entries once it holds more than maxCacheSize bitmaps
	LinkedHashMap bitmapCache = new LinkedHashMap()
	{
		private static final long serialVersionUID = 7157379001641128768L;
		
		@Override
		protected boolean removeEldestEntry(Map.Entry eldest)
		{
			// LinkedHashMap calls this after every put, so the 101st bitmap evicts the oldest one;
			// dropping that URL's load state lets the loader fetch it again if its row comes back
			// on screen.
			boolean remove = size() > maxCacheSize;
			if(remove)
			{
				String key = (String) eldest.getKey();
				if(loadStates.containsKey(key))
					loadStates.remove(key);
				cachedKeys.remove(eldest.getKey());
			}
			return remove;
		}
	};
	
	/**
	 * Fills AppUtils.listingIds with each listing's "id" value in display order, so the position
	 * passed in openListing indexes the same listing; a listing without an id adds "" to keep the
	 * indices aligned.
	 */
	private void collectListingIds()
	{
		AppUtils.listingIds.clear();
		
		for(int i = 0; i < listings.size(); i++)
		{
			String value = (String) listings.get(i);
			
			String fields[] = value.split("=_#");
			// A field name is exactly two letters or digits before the colon, so "tt:Red bike"
			// gives the name "tt" and the value "Red bike"; fields that don't match are skipped.
			Pattern r = Pattern.compile("^([a-zA-Z0-9]{2}):(.+?)$");
			String id = "";
			for(int j = 0; j < fields.length; j++)
			{
				Matcher m = r.matcher(fields[j]);
				String name = "";
				String valT = "";
				if(m.find())
				{
					name = m.group(1);
					valT = m.group(2);
					if("id".equals(name))
						id = valT;
				}
			}
			AppUtils.listingIds.add(id);
		}
	}
	
	/**
	 * Marks each checked listing as "DELETE:<id>" in cproActiveFavorites and saves it;
	 * sortListings then leaves those listings out, because stored entries with a pending change
	 * are skipped and only "UPDATE:" values are added back.
	 */
	private void deleteSelected()
	{
		for(int i = 0; i < listings.size(); i++)
		{
			if(selectedPositions.containsKey(i))
			{
				String id = getListingId(i);
				// A listing with no parsable id can't be marked, so it stays in the list.
				if(id.length() > 0)
					AppUtils.cproActiveFavorites.put(id, "DELETE:" + id);
			}
		}
		SettingsStore.saveCproActiveFavorites();
		selectedPositions.clear();
		Button deletebtn = (Button) findViewById(R.id.deleteButton);
		deletebtn.setVisibility(View.INVISIBLE);
		
		int numListings = sortListings();
		refreshOnUiThread();
		if(numListings == 0)
			finish();
	}
	
	/**
	 * The tag "alert:<ordinal>" is how onDialogResult tells which dialog was confirmed; any
	 * exception from show is swallowed, and the dialog then simply does not appear.
	 */
	private void showAlert(int ordinal, String title, String msg, boolean showCancel, boolean messageIsHtml)
	{
		DialogFragment dialog = AlertDialogFragment.newWithMessage(title, msg, showCancel, messageIsHtml);
		try
		{
			dialog.show(getSupportFragmentManager().beginTransaction(),
				"alert:" + ordinal);
		}
		catch(Exception ex)
		{}
	}
	
	/**
	 * Builds one HTML table and one plain-text block for every listing in the list, not only the
	 * checked ones, then offers them through a mail chooser.
	 */
	private void emailSelected()
	{
		if(listings.size() < 1)
		{
			showAlert(6, "",
				"Your Favorites are empty. Nothing to email...", true, false);
			return;
		}
		String bodyHtml = "<br>";
		String bodyPlain = "\n";
		for(int i = 0; i < listings.size(); i++)
		{
			String value = (String) listings.get(i);
			
			String fields[] = value.split("=_#");
			Pattern r = Pattern.compile("^([a-zA-Z0-9]{2}):(.+?)$");
			String title = "";
			String price = "";
			String cat = "";
			String image = "";
			for(int j = 0; j < fields.length; j++)
			{
				Matcher m = r.matcher(fields[j]);
				String name = "";
				String valT = "";
				if(m.find())
				{
					name = m.group(1);
					valT = m.group(2);
					if("tt".equals(name))
					{
						title = valT;
						title = AppUtils.decode(title);
					}
					if("pr".equals(name) && !"0".equals(valT))
					{
						price = valT;
					}
					if("ct".equals(name))
					{
						cat = valT;
					}
					if("ph".equals(name))
					{
						image = valT;
					}
				}
			}
			// Listings whose category starts with "ppp" keep their raw price; all others get a "$"
			// prefix when a price is present.
			if(!cat.startsWith("ppp") && price.length() > 0)
				price = "$" + price;
			// The "ph" field holds "<image count>:<image host>"
			String imgParts[] = image.split(":");
			ArrayList imageUrls = new ArrayList();
			String listingId = getListingId(i);
			if(imgParts.length == 2 && !"".equals(imgParts[0]) && !"".equals(imgParts[1]))
			{
				// The image count is parsed with bounds 0 and 4, which caps how many image URLs
				// each listing adds.
				int imgCount = AppUtils.parseIntInRange(imgParts[0], 0, 0, 4);
				for(int k = 1; k <= imgCount; k++)
				{
					String host = imgParts[1];
					if(!host.contains(".com"))
						host = imageHost;
					String url = "";
					
					if(!listingId.startsWith("dt_"))
						url = "https://" + host + "/ph/" + listingId + "/" + k + "w";
					else
					{
						int id = AppUtils.parseIntInRange(
							listingId.replace("dt_", ""), 0, 0, Integer.MAX_VALUE);
						// The last four digits are zero-padded, so an id of 42 gives "0042".
						String idSuffix = String.format("%04d", (id % 10000));
						host = AppUtils.imageHost(id);
						url =
							"https://" + host + "/ff/" +
								String.valueOf(id) + "/" + idSuffix;
						
					}
					imageUrls.add(url);
				}
			}
			
			String link = "https://" + AppUtils.serverHost + "/l/" + listingId + "/";
			// The row background alternates between listings at even and odd positions.
			bodyHtml += "<table cellpadding=0 cellspacing=1 bgcolor=\"" +
				(i % 2 == 0 ? "fafafa" : "#f0f0f0") + "\"" + " width=300>";
			bodyHtml += "<tr><td colspan=4><strong>" + title + " " + price +
				"</strong></td></tr>";
			if(imageUrls.size() > 0)
			{
				bodyHtml += "<tr>";
				// At most four image cells are added, matching the colspan=4 of the title and link
				// rows.
				for(int k = 0; k < imageUrls.size() && k < 4; k++)
				{
					String imgUrl = (String) imageUrls.get(k);
					bodyHtml += "<td><img width=70 src=\"" + imgUrl + "\"></td>";
				}
				bodyHtml += "</tr>";
			}
			bodyHtml += "<tr><td colspan=4><font size=\"-1\">" + "<a href=\"" + link +
				"\">" + link + "</a></font></td></tr>";
			bodyHtml += "</table><br>";
			
			// The plain-text body runs the title through fromHtml so that markup in it is not sent
			// as literal text.
			bodyPlain += AppUtils.fromHtml(title).toString() + " " + price + "\n";
			bodyPlain += link + "\n\n";
		}
		
		// The mailto URI has no address, so the user picks the recipient in their mail app; if no
		// app can handle it, a toast is shown instead.
		Intent Email =
			new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
		
		Email.putExtra(Intent.EXTRA_EMAIL,
			new String[]
			{ "" });
		
		Email.putExtra(Intent.EXTRA_SUBJECT, "selected cPro listings");
		Email.putExtra(Intent.EXTRA_TEXT, bodyPlain);
		Email.putExtra(Intent.EXTRA_HTML_TEXT, bodyHtml);
		try
		{
			startActivity(Intent.createChooser(Email, "Send mail..."));
		}
		catch(ActivityNotFoundException ex)
		{
			Toast.makeText(Favorites_cPro.this,
				"Unable to send an email from this device", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Runs once no sync is in progress; the list is re-sorted because the sync works on the same
	 * AppUtils maps, and the screen closes if nothing is left to show.
	 */
	private void hideOverlay()
	{
		RelativeLayout overlay = (RelativeLayout) findViewById(R.id.loadingOverlay);
		overlay.setVisibility(View.GONE);
		int numListings = sortListings();
		refreshOnUiThread();
		if(numListings == 0)
			finish();
	}
	
	/**
	 * Finds the id only when the string starts with the "id:" field, reading up to the first "=";
	 * for example "id:abc=_#tt:..." gives "abc", and anything else gives "".
	 */
	private String getListingId(int position)
	{
		String value = (String) listings.get(position);
		Pattern pimg = Pattern.compile("^id:([^=]+?)=");
		Matcher mimg = pimg.matcher(value);
		String listingId = "";
		if(mimg.find())
		{
			listingId = mimg.group(1);
		}
		return listingId;
	}
	
	/**
	 * Also called from the loader thread, so the list is read under its lock with a bounds check,
	 * and an out-of-range position gives "". The returned URL doubles as the cache and load-state
	 * key.
	 */
	private String getImageUrl(int position)
	{
		String value;
		synchronized(listings)
		{
			if(position < 0 || position >= listings.size())
				return "";
			value = (String) listings.get(position);
		}
		Pattern pimg = Pattern.compile("^id:([^=]+?)=.+?#ph:([^=]+?)=");
		Matcher mimg = pimg.matcher(value);
		String listingId = "";
		String host;
		if(mimg.find())
		{
			listingId = mimg.group(1);
			String[] hostParts = mimg.group(2).split(":");
			// The "ph" value must be "<count>:<host>" with both parts non-empty and a count other
			// than "0"; otherwise the listing has no image and "" is returned.
			if(hostParts.length != 2 || "0".equals(hostParts[0]) ||
				hostParts[0].length() < 1 || hostParts[1].length() < 1)
				return "";
			host = hostParts[1];
			if(!host.contains(".com"))
				host = imageHost;
			if(!listingId.startsWith("dt_") &&
				!listingId.startsWith("cmx_"))
				return "https://" + host + "/ph/" + listingId + "/1w";
			
			else if(listingId.startsWith("cmx_"))
				return
					"https://" + imageHost + "/cmx/" + listingId + "/0/1234";
			
			// For "dt_" ids, "dt_7" becomes id 7 with the path suffix "0007", and the host comes
			// from AppUtils.imageHost(7).
			int id = AppUtils.parseIntInRange(
				listingId.replace("dt_", ""), 0, 0, Integer.MAX_VALUE);
			listingId = String.format("%04d", (id % 10000));
			host = AppUtils.imageHost(id);
			return "https://" + host + "/ff/" + String.valueOf(id) + "/" + listingId;
			
		}
		return "";
	}
	
	/**
	 * The progress bar is looked up in the image's parent layout. When the URL is marked FINISHED
	 * but no longer cached (evicted, or cleared by onDestroy), the image is hidden.
	 */
	private void applyCachedImage(String imgKey, ImageView image)
	{
		if(image == null)
			return;
		View v = ((RelativeLayout) image.getParent());
		ProgressBar progressBar = null;
		if(v != null)
			progressBar = (ProgressBar) v.findViewById(R.id.imageProgress);
		
		// An empty key, or a finished load whose bitmap is no longer cached, hides the image;
		// a load still in progress leaves the row as it is
		boolean hide = imgKey.length() == 0;
		
		synchronized(bitmapCache)
		{
			if(imgKey.length() > 0 && loadStates.containsKey(imgKey) &&
				loadStates.get(imgKey) == LoadState.FINISHED)
			{
				hide = true;
				if(cachedKeys.containsKey(imgKey) && bitmapCache.containsKey(imgKey))
				{
					image.setImageBitmap((Bitmap) bitmapCache.get(imgKey));
					image.setVisibility(View.VISIBLE);
					hide = false;
					if(progressBar != null)
						progressBar.setVisibility(View.GONE);
				}
			}
		}
		
		if(hide)
		{
			if(progressBar != null)
				progressBar.setVisibility(View.GONE);
			image.setVisibility(View.INVISIBLE);
		}
	}
	
	private void notifyChanged()
	{
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * notifyDataSetChanged must run on the UI thread; posting it there lets callers on any thread
	 * refresh the list.
	 */
	private void refreshOnUiThread()
	{
		runOnUiThread(() ->
		{
			notifyChanged();
		});
	}
	
	// Rebuilds the listings from the stored favorites and pending updates, newest timestamp first
	private int sortListings()
	{
		// Ordering matters here: each sort key is "<timestamp>::<index>", and the comparator looks
		// only at the timestamp, in descending order. Collections.sort is stable, so equal
		// timestamps keep their build order, with stored listings before updated ones. A listing
		// with no "ts" field sorts with timestamp 0, at the end.
		ArrayList allListings = new ArrayList();
		for(String id : (Set<String>) AppUtils.storedListings.keySet())
		{
			if(!AppUtils.cproActiveFavorites.containsKey(id))
			{
				String value = (String) AppUtils.storedListings.get(id);
				allListings.add(value);
			}
		}
		for(String id : (Set<String>) AppUtils.cproActiveFavorites.keySet())
		{
			String value = (String) AppUtils.cproActiveFavorites.get(id);
			if(value.startsWith("UPDATE:"))
			{
				value = value.replaceAll("^UPDATE:", "");
				allListings.add(value);
			}
		}
		ArrayList duList = new ArrayList();
		Pattern pts = Pattern.compile("#ts:([^=]+?)=");
		for(int i = 0; i < allListings.size(); i++)
		{
			String value = (String) allListings.get(i);
			
			Matcher mimg = pts.matcher(value);
			String timestamp = "0";
			if(mimg.find())
			{
				timestamp = mimg.group(1);
			}
			// For example, listing 0 with ts 100 and listing 1 with ts 200 give the keys "100::0"
			// and "200::1"; after sorting, index 1 comes first.
			String du = timestamp + "::" + i;
			duList.add(du);
		}
		
		Collections.sort(duList, new Comparator()
		{
			public int compare(Object o1, Object o2)
			{
				String s1 = (String) o1;
				String s2 = (String) o2;
				
				String[] id1 = s1.split("::"), id2 = s2.split("::");
				
				// Timestamps are parsed to longs, so "900" compares below "1000" as a number
				// rather than as text.
				long ts1 = AppUtils.parseLongOrDefault(
					id1[0], 0L, 0L, Long.MAX_VALUE);
				long ts2 = AppUtils.parseLongOrDefault(
					id2[0], 0L, 0L, Long.MAX_VALUE);
				if(ts1 < ts2)
					return 1;
				else if(ts1 > ts2)
					return -1;
				return 0;
			}
		});
		
		ArrayList sorted = new ArrayList();
		
		for(int i = 0; i < duList.size(); i++)
		{
			String du = (String) duList.get(i);
			String parts[] = du.split("::");
			if(parts.length == 2)
			{
				int pos = AppUtils.parseIntInRange(
					parts[1], 0, 0, Integer.MAX_VALUE);
				if(pos < allListings.size())
					sorted.add((String) allListings.get(pos));
			}
		}
		
		// The swap happens under the lock shared with getImageUrl, so the loader thread never
		// reads a half-filled list.
		synchronized(listings)
		{
			listings.clear();
			listings.addAll(sorted);
		}
		return listings.size();
	}
	
	// Waits until the favorites sync has finished, then shows the list
	private class ListingsWaitTask extends BackgroundTask
	{
		@Override
		public void onPreExecute()
		{
			
		}
		
		@Override
		public Object doInBackground(Object[] args)
		{
			return waitForSync((Void[]) args);
		}
		
		@Override
		public void onPostExecute(Object result)
		{
			onSyncDone((String) result);
		}
		
		public String waitForSync(Void... args)
		{
			while(!destroyed && AppUtils.syncInProgress)
			{
				try
				{
					Thread.sleep(100);
				}
				catch(Exception ex)
				{}
			}
			return "";
		}
		
		public void onSyncDone(String result)
		{
			hideOverlay();
		}
	}
	
	/**
	 * If no sync is running, the overlay is removed at once; otherwise ListingsWaitTask removes it
	 * when the sync ends.
	 */
	private void loadListings()
	{
		if(AppUtils.syncInProgress)
		{
			ListingsWaitTask task = new ListingsWaitTask();
			task.execute(new Void[] {});
			
		}
		else
		{
			hideOverlay();
		}
		
	}
	
	/**
	 * Rows are identified only by position, which is why getItem returns null and getItemId
	 * returns 0.
	 */
	public class ListingsAdapter extends BaseAdapter
	{
		
		public class ListingViewHolder
		{
			ImageView image;
		}
		
		private View newView(int pos, ViewGroup parent)
		{
			return getLayoutInflater().inflate(
				R.layout.favorite_row,
				parent, false);
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View ret = convertView;

			// Only newly inflated rows get a holder; bindView fills in its image each time the row
			// is reused.
			if(ret == null)
			{
				ret = newView(position, parent);
				ListingViewHolder approve = new ListingViewHolder();
				ret.setTag(approve);
			}

			// Rows past the end of listings are returned without being bound.
			if(position < listings.size())
				bindView(position, ret);

			return ret;
		}

		/**
		 * Returns null for a null row or a row whose holder has no image yet.
		 */
		public ImageView getImageView(View ret)
		{
			if(ret != null)
			{
				ListingViewHolder holder = (ListingViewHolder) ret.getTag();
				ImageView src = holder.image;
				if(src != null)
					return src;
			}
			return null;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public int getCount()
		{
			return listings.size();
		}
		
		private void bindView(final int position, View row)
		{
			ListingViewHolder holder = (ListingViewHolder) row.getTag();
			
			String value = (String) listings.get(position);
			String fields[] = value.split("=_#");
			TextView title = (TextView) row.findViewById(R.id.listingTitle);
			TextView price = (TextView) row.findViewById(R.id.listingPrice);
			TextView location = (TextView) row.findViewById(R.id.listingLocation);
			holder.image = (ImageView) row.findViewById(R.id.listingImage);
			TextView menuBtn = (TextView) row.findViewById(R.id.listingIcon);
			menuBtn.setTypeface(AppUtils.appTypeface);
			Pattern r = Pattern.compile("^([a-zA-Z0-9]{2}):(.+?)$");
			String price_val = "";
			String cat = "";
			String exp = "";
			double lt = 0;
			double lg = 0;
			int cm = 0;
			String loc = "";
			for(int j = 0; j < fields.length; j++)
			{
				Matcher m = r.matcher(fields[j]);
				String name = "";
				String valT = "";
				if(m.find())
				{
					name = m.group(1);
					valT = m.group(2);
					if("tt".equals(name))
						title.setText(AppUtils.fromHtml(AppUtils
							.decode(valT)));
					if("pr".equals(name) && !"0".equals(valT))
						price_val = valT;
					if("ct".equals(name))
						cat = valT;
					if("lc".equals(name) && !"".equals(valT))
						loc = AppUtils.decode(valT);
					if("lt".equals(name) && !"".equals(valT)){
						double llt = AppUtils.parseDouble(valT, 0d, -Double.MAX_VALUE, Double.MAX_VALUE);
						lt = llt;
					}
					if("lg".equals(name) && !"".equals(valT)){
						double llt = AppUtils.parseDouble(valT, 0d, -Double.MAX_VALUE, Double.MAX_VALUE);
						lg = llt;
					}
					if("cm".equals(name) && "1".equals(valT))
						cm = 1;
					if("ex".equals(name) && !"".equals(valT))
						exp = AppUtils.decode(valT);
				}
			}
			
			int dst = 0;
			if(AppUtils.isLocationEnabled() && (Math.abs(lt) > 0.01 || Math.abs(lg) > 0.01))
			{
				double dd = AppUtils.distance(AppUtils.deviceLatitude, AppUtils.deviceLongitude, lt, lg);
				dst = (int)Math.ceil(dd);
				if(dst < 1)
					dst = 1;
			}
			String dstInfo = (dst > 0 ? (dst + " miles") : "");
			if(loc.length() > 0 && dstInfo.length() > 0)
				dstInfo += " • ";
			location.setText(loc);
			String extra = "";
			HashMap<String, String> data = null;
			// Listings with cm=1 show the "xtra_hashtags" extra field in place of a price;
			// parseExtraFields runs only for them because of the short-circuit &&.
			if(cm == 1 && (data = AppUtils.parseExtraFields(exp)).containsKey("xtra_hashtags"))
				extra = data.get("xtra_hashtags");
			price.setText("");
			// Categories starting with "sss" or "hhh" show "$" plus the price, "ppp" shows the raw
			// value, and any other category shows nothing.
			if((cat.startsWith("sss") || cat.startsWith("hhh")) && price_val.length() > 0)
				price.setText(("$" + price_val));
			if(cat.startsWith("ppp") && price_val.length() > 0)
				price.setText(price_val+"");
			if(cm == 1)
				price.setText(extra);
			
			// A row with no price text shrinks that line to 10dp instead of wrapping its content.
			price.getLayoutParams().height =
				"".equals(price.getText().toString()) ?
					AppUtils.dpToPx(10) :
					RelativeLayout.LayoutParams.WRAP_CONTENT;
			String imageUrl = getImageUrl(position);
			applyCachedImage(imageUrl, holder.image);
			AppCompatCheckBox cb =
				(AppCompatCheckBox) row.findViewById(R.id.listingCheckbox);
			// Rows are recycled, so the checkbox state is restored from selectedPositions; the
			// listener keeps the position this row was bound to.
			cb.setChecked(selectedPositions.containsKey(position));
			cb.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View cb)
				{
					if(((AppCompatCheckBox) cb).isChecked())
						selectedPositions.put(position, 1);
					else
						selectedPositions.remove(position);
					Button deletebtn = (Button) findViewById(R.id.deleteButton);
					deletebtn.setVisibility(selectedPositions.size() > 0 ?
						View.VISIBLE : View.INVISIBLE);
				}
			});
			
			RelativeLayout imgLayout =
				(RelativeLayout) row.findViewById(R.id.listingImageLayout);
			
			imgLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					openListing(position);
				}
			});
		}
	}
	
	/**
	 * Fills AppUtils.listingIds first, so the "iListing" position indexes the same ordering; when
	 * the user comes back, onResume rebuilds the list.
	 */
	public void openListing(int position)
	{
		collectListingIds();
		Intent i = new Intent(this, CProListingDisplay.class);
		i.putExtra("iListing", position);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(i, 9011);
	}
	
	/**
	 * Runs on an ImageLoadTask's background thread. The bitmap is decoded outside the lock, and a
	 * null result is still stored and marked FINISHED, so that URL is not requested again while
	 * its state remains.
	 */
	public void cacheBitmap(String url)
	{
		if(destroyed || url.length() == 0)
			return;
		
		Bitmap bitmap = null;
		bitmap = BitmapLoader.loadBitmap(url, this,
			AppUtils.dpToPx(120),
			AppUtils.dpToPx(100));
		
		boolean addedNow = false;
		synchronized(bitmapCache)
		{
			if(!destroyed)
			{
				bitmapCache.put(url, bitmap);
				cachedKeys.put(url, "exists");
				// If the cache does not hold this bitmap under the URL after the put, or the
				// activity was destroyed meanwhile, addedNow stays false.
				boolean removed =
					bitmapCache.get(url) != bitmap;
				loadStates.put(url, LoadState.FINISHED);
				addedNow = !removed;
			}
		}
		
		// A bitmap that did not end up in the cache is no longer needed
		if(!addedNow && bitmap != null)
			bitmap.recycle();
	}
	
	// Polls the list and starts image loads for the visible rows first, then for nearby ones
	public class VisibleItemLoader implements Runnable
	{
		/**
		 * The loop keeps going while this is false; onDestroy sets it to true to stop the thread.
		 */
		public boolean running = false;
		
		@Override
		public void run()
		{
			while(!running)
			{
				// A pass sleeps 100 ms after starting loads, 200 ms when nothing was needed or the
				// positions were invalid, and 500 ms while paused or empty.
				int timeout = 500;
				if(!paused && listings.size() > 0 && listView != null)
				{
					int firstVisible = listView.getFirstVisiblePosition();
					int lastVisible = listView.getLastVisiblePosition();
					int listSize = listView.getCount();
					if(firstVisible < 0)
						firstVisible = 0;
					boolean nonProcess = false;
					// ListView positions can be -1 or out of step with its count, for example
					// before the first layout, so such passes are skipped.
					if(listSize < 0 || lastVisible < 0 ||
						firstVisible > lastVisible || lastVisible >= listSize)
						nonProcess = true;
					
					if(!nonProcess)
					{
						ArrayList posList = new ArrayList();
						ArrayList possibleList = new ArrayList();
						// With rows 5 to 9 on screen, posList holds 5 to 9, and possibleList holds
						// 9 to 19 followed by 4, 3 and 2 for prefetching.
						for(int i = firstVisible; i <= lastVisible &&
							i < listings.size(); i++)
							posList.add(new Integer(i));
						for(int i = lastVisible; i <= lastVisible + 10 &&
							i < listSize && i < listings.size(); i++)
							possibleList.add(new Integer(i));
						for(int i = firstVisible - 1; i >= 0 &&
							i >= firstVisible - 3 && i < listings.size(); i--)
							possibleList.add(new Integer(i));
						
						HashMap positions = new HashMap();
						for(int k = 1; k <= 2; k++)
						{
							ArrayList<Integer> pos = (k == 1) ?
								posList :
								possibleList;
							// The prefetch list is looked at only when no visible row needs a
							// load, so rows on screen always get loaded first.
							if(positions.size() != 0 || pos.size() <= 0)
								continue;
							
							for(int p : pos)
							{
								String imageKey = getImageUrl(p);
								if(imageKey.length() == 0)
									continue;
								
								boolean add = false;
								synchronized(bitmapCache)
								{
									if(!loadStates.containsKey(imageKey))
										add = true;
									else if(loadStates.get(imageKey) ==
										talmelia.pro.library.Favorites_cPro.LoadState.NONE)
										add = true;
								}
								if(add)
									positions.put(p, imageKey);
							}
						}
						if(positions.size() > 0)
						{
							for(Object posObj2 : positions.keySet())
							{
								// Rechecking the state under the lock and marking it LOADING
								// before the task starts means that two positions sharing a URL
								// start only one task.
								if(pendingLoads < 10)
								{
									int posVal = (Integer) posObj2;
									String url = (String) positions.get(posVal);
									
									synchronized(bitmapCache)
									{
										if(loadStates.containsKey(url) &&
											loadStates.get(url) !=
												talmelia.pro.library.Favorites_cPro.LoadState.NONE)
											continue;
										loadStates.put(url, talmelia.pro.library.Favorites_cPro.LoadState.LOADING);
									}

									pendingLoads++;
									// pendingTasks keeps each started task until its finishLoad
									// removes it.
									pendingTasks.add(new ImageLoadTask().execute(new String[] { url }));
								}
							}
							timeout = 100;
						}
						else
							timeout = 200;
					}
					else
						timeout = 200;
				}
				try
				{
					Thread.sleep(timeout);
				}
				catch(Exception ex)
				{}
			}
		}
	};
	
	/**
	 * Loads one URL per task; imageKey remembers it so finishLoad can find the rows that use that
	 * image.
	 */
	private class ImageLoadTask extends BackgroundTask
	{
		String imageKey = "";
		
		@Override
		public Object doInBackground(Object[] urls)
		{
			return loadImage((String[]) urls);
		}
		
		@Override
		public void onPostExecute(Object result)
		{
			finishLoad((Void) result);
		}
		
		public Void loadImage(String... urls)
		{
			imageKey = urls[0];
			if(isCancelled())
				return null;
			
			if(!destroyed)
				cacheBitmap(imageKey);
			
			return null;
		}
		
		/**
		 * Skipped after destroy or cancel. A list position maps to a ListView child by its offset
		 * from the first visible row, so with row 12 first, row 14 is child 2.
		 */
		public void finishLoad(Void result)
		{
			if(destroyed || isCancelled())
				return;
			
			pendingTasks.remove(this);
			
			pendingLoads--;
			if(pendingLoads < 0)
				pendingLoads = 0;
			
			// Show the loaded image in every visible row that uses it
			int firstVisible = listView.getFirstVisiblePosition();
			int lastVisible = listView.getLastVisiblePosition();
			for(int i = firstVisible; i <= lastVisible; i++)
			{
				String url = getImageUrl(i);
				if(!imageKey.equals(url))
					continue;
				if(!destroyed)
				{
					ImageView image = adapter.getImageView(
						listView.getChildAt(i - firstVisible));
					applyCachedImage(imageKey, image);
				}
			}
		}
	}
	
	/**
	 * Order matters here: listings are sorted before the loader thread starts, and syncFavorites
	 * is started before loadListings checks whether a sync is running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.favorites_activity);
		findViewById(R.id.topBar).getLayoutParams().height = AppUtils.topInsetPx;
		findViewById(R.id.bottomBar).getLayoutParams().height = AppUtils.bottomInsetPx;
		
		imageLoader = Slidr.attach(this,
			new SlidrConfig.Builder().sensitivity(0.4f).build());
		
		Button btn = (Button) findViewById(R.id.backButton);
		btn.setOnClickListener(this);
		btn.setTypeface(AppUtils.appTypeface);
		
		btn = (Button) findViewById(R.id.deleteButton);
		btn.setOnClickListener(this);
		btn.setTypeface(AppUtils.appTypeface);
		
		btn = (Button) findViewById(R.id.emailButton);
		btn.setOnClickListener(this);
		
		RelativeLayout layout = (RelativeLayout) getLayoutInflater().inflate(
			R.layout.list_footer, null);
		
		// Spread image requests over one of 20 image hosts
		int rand = ((int) (Math.random() * 100) + 1) % 20;
		// For example, a random value of 37 gives 37 % 20 = 17, then 18, so the host number is
		// always from 1 to 20.
		++rand;
		imageHost = "im" + rand + ".imagehost.example";
		
		listView = (ListView) findViewById(R.id.favoritesList);
		// The footer cannot be selected but counts in the ListView's getCount, which is why the
		// loader also bounds positions by listings.size().
		listView.addFooterView(layout, null, false);
		adapter = new ListingsAdapter();
		
		listView.setAdapter(adapter);
		sortListings();
		
		visibleLoader = new VisibleItemLoader();
		visibleLoader.running = false;
		new Thread(visibleLoader).start();
		
		AppUtils.syncFavorites();
		loadListings();
	}
	
	@Override
	protected void onResumeFragments()
	{
		super.onResumeFragments();
		AppUtils.onActivityResumed(this);
	}
	
	@Override
	protected void onActivityResult(int rqCode, int resultCode,
		Intent data)
	{
		super.onActivityResult(rqCode, resultCode, data);
	}
	
	@Override
	public void onDestroy()
	{
		// destroyed is set first so that running tasks stop caching and redrawing; the caches are
		// then cleared under the same locks the background code uses.
		destroyed = true;
		visibleLoader.running = true;
		synchronized(listings)
		{
			listings.clear();
		}
		synchronized(bitmapCache)
		{
			loadStates.clear();
			cachedKeys.clear();
			bitmapCache.clear();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onPause()
	{
		// While paused, the loader thread keeps polling but starts no loads.
		paused = true;
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		paused = false;
		// Pending changes are shared through AppUtils, so the list is rebuilt each time the screen
		// comes back.
		// Positions move after the re-sort, so the old selection is dropped.
		selectedPositions.clear();
		Button deletebtn = (Button) findViewById(R.id.deleteButton);
		deletebtn.setVisibility(View.INVISIBLE);
		int numListings = sortListings();
		refreshOnUiThread();
		// While a sync is still running, an empty list doesn't close the screen; hideOverlay makes
		// that decision once the sync finishes.
		if(numListings == 0 && !AppUtils.syncInProgress)
			finish();
	}
	
	@Override
	public void onClick(View view)
	{
		if(view.getId() == R.id.backButton)
			finish();
		else if(view.getId() == R.id.deleteButton)
		{
			showAlert(3, "",
				"Would you like to delete the selected favorites?", true, true);
		}
		else if(view.getId() == R.id.emailButton)
		{
			emailSelected();
		}
	}
	
	/**
	 * NONE or no entry means the URL may be loaded; LOADING means a task has claimed it; FINISHED
	 * means a load attempt has ended.
	 */
	enum LoadState
	{
		NONE, LOADING, FINISHED
	}
	
	@Override
	public void onDialogResult(String tag, boolean cancelled,
		CharSequence params)
	{
		
		if(!cancelled)
		{
			if(tag.startsWith("alert:"))
			
			{
				// A tag whose ordinal can't be parsed leaves it at -1 and is ignored; only ordinal
				// 3, the delete confirmation, triggers an action.
				int ordinal = -1;
				try
				{
					ordinal = Integer.parseInt(tag.split(":")[1]);
				}
				catch(Exception ex)
				{}
				if(ordinal < 0)
					return;
				
				if(ordinal == 3)
					deleteSelected();
			}
		}
	}
	
	/**
	 * Has an empty body, so any click routed to it does nothing.
	 */
	public void preventClicks(View v)
	{}
}
