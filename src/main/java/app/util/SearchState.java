/*
 * Holds a location search (place name, coordinates, query, category type and filter string) and
 * the request parameters built from them. It converts itself to one delimited string and back. The
 * first constructor fills it from a GeoPoint and category filters and then builds params. The
 * string constructor restores params as saved. saveLocations stores a location list, and
 * selectLocation picks one entry from it.
 */
package app.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import app.res.CategoryFilters;
import app.res.GeoPoint;

public class SearchState {
	public String name = "";
	public double latitude = 0;
	public double longitude = 0;
	public String fieldSeparator = "=_=:=";
	public String recordSeparator = ";__=;";
	public String pairSeparator = ":__:";
	public HashMap params = new HashMap();
	public String query = "";
	public String type = "";
	public String extra = "";
	public String filters = "";
	public String locations = "";

	public SearchState(GeoPoint g, String locationQuery, CategoryFilters cf, HashMap filters) {
		this.name = g.name;
		this.latitude = g.latitude;
		this.longitude = g.longitude;
		this.query = locationQuery;
		this.type = cf.defaultSearchOption.value;

		this.extra = AppUtils.getCategoryKey(this.type);

		// The filter string is looked up by the type's category key; a missing or empty entry
		// gives no filters.
		if ((filters.get(this.extra) != null) && (!((String)filters.get(this.extra)).isEmpty()))
			this.filters = ((String)filters.get(this.extra));
		else {
			this.filters = "";
		}
		if (this.type.equals("zip")) {
			// Zip searches drop f and t filters with numeric values; for example, &f=10&r=5
			// becomes &r=5.
			this.filters = this.filters.replaceAll("(&[ft]=[0-9]+)", "");
		}
		refreshParams();
	}

	public SearchState(String source) {
		// Field order matches serialize: field 0 is the version, 3 the site and 5 a placeholder,
		// all ignored here. With fewer than ten fields, everything but locations keeps its
		// default.
		String[] fields = source.split(this.fieldSeparator);
		if (fields.length >= 10) {
			this.name = fields[1];
			this.latitude = 0.0D;
			this.longitude = 0.0D;

			String[] latLon = fields[2].split(",");
			// Coordinates stay 0,0 unless the field holds exactly two comma-separated parts.
			if (latLon.length == 2) {
				this.latitude = AppUtils.parseDouble(latLon[0], 0.0D, -1.7976931348623157E+308D, 1.7976931348623157E+308D);
				this.longitude = AppUtils.parseDouble(latLon[1], 0.0D,
						-1.7976931348623157E+308D, 1.7976931348623157E+308D);
			}
			
			String paramsString = fields[4];
			this.filters = fields[6];
			this.query = fields[7];
	      		
			this.extra = fields[8];
			this.type = fields[9]; 

			// Params come from the saved pairs, not from refreshParams; pairs with an empty key or
			// value are dropped.
			this.params.clear();
			String[] pairs = paramsString.split(this.recordSeparator);
			for (String e : pairs) {
				String[] pair = e.split(this.pairSeparator);
				if ((pair.length == 2) && (pair[0].length() > 0) && (pair[1].length() > 0)) {
					this.params.put(pair[0], pair[1]);
				}
			}
		}
		this.locations = (fields.length >= 11 ? fields[10] : "");
	}

	public void saveLocations() {
		ArrayList<String> locationList = new ArrayList();

		for (int i = 0; i < AppUtils.locations.size(); i++) {
			GeoPoint gp = (GeoPoint)AppUtils.locations.get(i);
			// Each record has the form latitude:__:longitude:__:name, the three-field form that
			// getLocation parses back.
			String pair = gp.latitude + this.pairSeparator + gp.longitude + this.pairSeparator + gp.name;
			locationList.add(pair);
		}
		this.locations = TextUtils.join(this.recordSeparator, locationList);
	}

	public HashMap copyParams() {
		// A new map with the same entries, so callers can change it without touching params.
		HashMap<String, String> output = new HashMap();
		for (String key : (Set<String>) this.params.keySet()) {
			output.put(key, (String)this.params.get(key));
		}
		return output;
	}

	public void refreshParams()
	{
		buildParams();
	}

	private void buildParams() {
		this.params.clear();
		// q appears only with a non-empty query, while c and u are always set. Filters like
		// &r=5&s= add r=5 and skip both the empty first part and s=.
		if (this.query.length() > 0) {
			this.params.put("q", this.query);
		}
		this.params.put("c", this.type);
		this.params.put("u", this.latitude + "," + this.longitude);

		if (this.filters.length() == 0) {
			return;
		}
		String[] pairs = this.filters.split("&");
		for (int i = 0; i < pairs.length; i++) {
			String[] kv = pairs[i].split("=");
			if ((kv.length == 2) && (kv[0].length() > 0) && (kv[1].length() > 0))
				this.params.put(kv[0], kv[1]);
		}
	}

	public int locationCount() {
		if ("".equals(this.locations)) {
			// With no stored list, the state itself counts as the single location, matching
			// getLocation.
			return 1;
		}
		return this.locations.split(this.recordSeparator).length;
	}

	public GeoPoint getLocation(int loc) {
		if ("".equals(this.locations)) {
			return new GeoPoint(this.latitude, this.longitude, this.name);
		}
		String[] records = this.locations.split(this.recordSeparator);
		if ((loc >= 0) && (loc < records.length)) {
			String[] fields = records[loc].split(this.pairSeparator);
			if (fields.length == 3) {
				return new GeoPoint(
						AppUtils.parseDouble(fields[0], 0.0D, -1.7976931348623157E+308D, 1.7976931348623157E+308D),
						AppUtils.parseDouble(fields[1], 0.0D, -1.7976931348623157E+308D, 1.7976931348623157E+308D),
						fields[2]);
			}
		}
		// fallback for an index out of range or a malformed record
		return new GeoPoint(40.7128D, -74.006D, "New York");
	}

	public String serialize() {
		ArrayList<String> elements = new ArrayList();
		for (Iterator i = this.params.keySet().iterator(); i.hasNext(); ) {
			String k = (String)i.next();
			// Empty values are left out; the string constructor would drop them anyway.
			if (((String)this.params.get(k)).length() <= 0) continue;
			String item = k + this.pairSeparator + (String)this.params.get(k);
			elements.add(item);
		}
		// The trailing EOF keeps split in the string constructor from discarding empty trailing
		// fields, such as an empty locations entry.
		String output = "1" + this.fieldSeparator + this.name + this.fieldSeparator + 
				this.latitude + "," + this.longitude + this.fieldSeparator + 
				AppUtils.searchSite + this.fieldSeparator + 
				TextUtils.join(this.recordSeparator, elements) + this.fieldSeparator + 
				"unused" + this.fieldSeparator + 
				this.filters + this.fieldSeparator + 
				this.query + this.fieldSeparator + 
				this.extra + this.fieldSeparator + 
				this.type + this.fieldSeparator + 
				this.locations + this.fieldSeparator + "EOF";
		return output;
	}

	/**
	 * Only the name and coordinates change; params keep the old u until refreshParams is called.
	 */
	public void selectLocation(int loc) {
		GeoPoint g = getLocation(loc);
		this.latitude = g.latitude;
		this.longitude = g.longitude;
		this.name = g.name;
	}
}
