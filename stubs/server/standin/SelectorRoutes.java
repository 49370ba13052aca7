/*
 * Part of the server stand-in: each user's favourite listings (/a/fav.x: apply the app's
 * pending changes, answer with the list) and the new-results count of a saved search
 * (/s/ssc.x: listings of its category and query that came in since it was last checked).
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer.Reply;

public class SelectorRoutes {
    /** A listing as the saved-search count sees it; the posting paths add theirs with addListing. */
    public static class Listing {
        public String id, category, group, title;
        public long postedMs;
    }

    public static final List<Listing> listings = new ArrayList<>();
    /** user id -> listing id -> favourite record, in the order added */
    public static final Map<Integer, Map<String, String>> favourites = new LinkedHashMap<>();

    private static final Pattern ID_FIELD = Pattern.compile("^id:([^=]+?)=");

    public static void addListing(String id, String category, String group, String title, long postedMs) {
        Listing l = new Listing();
        l.id = id;
        l.category = category;
        l.group = group;
        l.title = title;
        l.postedMs = postedMs;
        synchronized (listings) {
            listings.add(l);
        }
    }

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
            String category = r.get("c");
            if (category.isEmpty()) return Reply.text("error:No category.");
            long since;
            try {
                since = Long.parseLong(r.get("t").trim());
            } catch (NumberFormatException e) {
                return Reply.text("error:Bad time.");
            }
            String[] words = r.get("q").toLowerCase(Locale.ROOT).trim().split("\\s+");
            int count = 0;
            synchronized (listings) {
                for (Listing l : listings) {
                    if (l.postedMs <= since || !(l.category.equals(category) || l.group.equals(category))) continue;
                    boolean all = true;
                    for (String w : words) all &= l.title.toLowerCase(Locale.ROOT).contains(w);
                    if (all) count++;
                }
            }
            return Reply.text("result:ok\ncount:" + count);
        });
    }
}
