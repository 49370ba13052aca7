/*
 * Part of the server stand-in: each user's favourite listings (/a/fav.x: apply the app's
 * pending changes, answer with the list) and the new-results count of a saved search
 * (/s/ssc.x: the stored listings its parameters find that came in since it was last checked).
 */
package standin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer.Reply;

public class SelectorRoutes {
    /** user id -> listing id -> favourite record, in the order added */
    public static final Map<Integer, Map<String, String>> favourites = new LinkedHashMap<>();

    private static final Pattern ID_FIELD = Pattern.compile("^id:([^=]+?)=");

    static void register(StandInServer server) {
        Store store = server.store;
        server.route("/a/fav.x", r -> {
            Store.User u = store.authenticated(r.get("u"), r.get("k"));
            if (u == null) return Reply.text("error:Session expired. Please log in again.");
            synchronized (favourites) {
                Map<String, String> mine = favourites.computeIfAbsent(u.id, k -> new LinkedHashMap<>());
                for (String change : r.get("c").split("\n")) {
                    if (change.startsWith("DELETE:")) mine.remove(change.substring(7));
                    else if (change.startsWith("UPDATE:")) {
                        String record = change.substring(7);
                        Matcher m = ID_FIELD.matcher(record);
                        if (m.find()) mine.put(m.group(1), record);
                    }
                }
                StringBuilder sb = new StringBuilder("result:ok");
                for (String record : mine.values()) sb.append('\n').append(record);
                return Reply.text(sb.toString());
            }
        });
        server.route("/s/ssc.x", r -> {
            long since;
            try {
                since = Long.parseLong(r.get("t").trim());
            } catch (NumberFormatException e) {
                return Reply.text("error:Bad time.");
            }
            if (r.get("c").isEmpty()) return Reply.text("error:No category.");
            int count = 0;
            synchronized (ListingRoutes.listings) {
                for (Map<String, String> l : ListingRoutes.listings.values()) {
                    long updatedMs = Long.parseLong(l.getOrDefault("updated", "0")) * 1000;
                    if (updatedMs > since && ListingRoutes.matches(l, r.params)) count++;
                }
            }
            return Reply.text("result:ok\ncount:" + count);
        });
    }
}
