/*
 * Keeps filter definitions for each listing category as compact spec strings. When constructed, it
 * parses them into parsedFilters, which maps each category label to a map from field id to that
 * field's "type:default" text. Plain UI state fields sit alongside.
 */
package app.res;

import java.util.HashMap;
import java.util.Set;

public class CategoryFilters {

    public CategoryFilters() {
        // Field initializers run before this body, so filterSpecs is already filled when it is
        // parsed here.
        parseFilterSpecs();
    }

    public LabelValuePair defaultSearchOption = new LabelValuePair("All For Sale", "sss");

    public HashMap<String, HashMap<String, String>> parsedFilters = null;

    /**
     * The map is a raw anonymous subclass filled in an instance initializer, so its values are
     * read back through casts.
     */
    public final HashMap filterSpecs = new HashMap() {
        {
            put("For Sale", "range-from:int:0,range-to:int:0,year-from:int:0,year-to:int:0,miles-from:int:0,miles-to:int:0");
            put("Housing", "cats:boolean:false,dogs:boolean:false,rent-min:int:0,rent-max:int:0,slider:int:0,housing_type:int:0");
            put("Jobs", new StringBuilder().append("telecommute:boolean:false,contract:boolean:false,internship:boolean:false,part-time:boolean:false,non-profit:boolean:false").toString());
            put("Gigs", "pay:boolean:false,no-pay:boolean:false");
            put("Dating", "range-from:int:0,range-to:int:0");
        }
    };

    public boolean enabled = false;
    public boolean hasFilters = false;
    public boolean expanded = false;
    public int selectedIndex = 0;

    // Each spec entry is "field:type:default"; stored per category as field -> "type:default".
    public void parseFilterSpecs() {
        // A fresh map is built on each call, so parsing again replaces earlier results instead of
        // merging into them.
        parsedFilters = new HashMap();
        for (String catLabel : (Set<String>) filterSpecs.keySet()) {
            parsedFilters.put(catLabel, new HashMap());
            String[] fs = ((String)filterSpecs.get(catLabel)).split(",");
            for (String f : fs) {
                // Every entry needs at least three colon-separated parts, or the indexing below
                // throws, and any further parts are dropped. For example, "cats:boolean:false"
                // stores cats mapped to "boolean:false".
                String[] destructured = f.split(":");
                String fieldId = destructured[0];
                String fieldType = destructured[1];
                String defaultValue = destructured[2];
                ((HashMap) parsedFilters.get(catLabel)).put(fieldId, fieldType + ":" + defaultValue);
            }
        }
    }

}
