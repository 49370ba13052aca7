/*
 * Part of the server stand-in: posting a listing (backup, photos, licence photo, photo order, the
 * encrypted posting data, the account's record) and the account's postings (list, data for
 * editing, delete, top-post). New listings go into ListingRoutes' store, their photos into
 * MediaRoutes.images under /ph/<listing id>/<n>w, so the search and the listing viewer find them.
 */
package standin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import standin.StandInServer.Reply;

public class PostingRoutes {
    /** A posting being sent: keyed by the posting id the app sends (its own for a new one). */
    static class Pending {
        final Map<Integer, byte[]> photos = new HashMap<>();
        byte[] license;
        /** server photo index -> position in the app's grid */
        final Map<Integer, Integer> order = new HashMap<>();
        Map<String, String> fields;
        String timestamp = "";
    }

    static final Map<String, Pending> pending = new HashMap<>();
    /** The account host's record: user id -> that user's listing ids. */
    public static final Map<Integer, List<String>> accountPostings = new HashMap<>();
    /** Title and text of each posting attempt (/a/bkp.x), newest last. */
    public static final List<String[]> backups = new ArrayList<>();
    /** Licence photos of listings whose category needs one: listing id -> JPEG bytes. */
    public static final Map<String, byte[]> licenses = new HashMap<>();
    static final int FREE_TOP_POST_SECONDS = 172800;

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static Pending pendingFor(String postingId) {
        synchronized (pending) {
            return pending.computeIfAbsent(postingId, k -> new Pending());
        }
    }

    static byte[] imageBytes(String dataUrl) {
        int comma = dataUrl.indexOf("base64,");
        if (comma < 0) return null;
        try {
            return Base64.getMimeDecoder().decode(dataUrl.substring(comma + 7));
        } catch (Exception e) {
            return null;
        }
    }

    /** The listing with this id when it belongs to the user, else null. */
    static Map<String, String> ownListing(Store.User u, String id) {
        synchronized (ListingRoutes.listings) {
            Map<String, String> l = ListingRoutes.listings.get(id);
            return l != null && ("" + u.id).equals(l.get("user_id")) ? l : null;
        }
    }

    static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    /** Copies of the listings in a user's account record, oldest first. */
    public static List<Map<String, String>> listingsOf(int userId) {
        List<Map<String, String>> out = new ArrayList<>();
        synchronized (accountPostings) {
            synchronized (ListingRoutes.listings) {
                for (String id : accountPostings.getOrDefault(userId, new ArrayList<>()))
                    if (ListingRoutes.listings.containsKey(id)) out.add(new LinkedHashMap<>(ListingRoutes.listings.get(id)));
            }
        }
        return out;
    }

    static void register(StandInServer server) {
        Store store = server.store;

        server.route("/a/bkp.x", r -> {
            if (store.byId(r.get("user_id")) == null) return Reply.text("error:Please log in again.");
            if (r.get("title").trim().isEmpty()) return Reply.text("error:Please enter a title for your posting.");
            synchronized (backups) {
                backups.add(new String[]{r.get("user_id"), r.get("title"), r.get("text"), r.get("cat")});
            }
            return Reply.text("result:ok");
        });
        // One photo: tag "img<N>" is its server index.
        server.route("/i/pi.x", r -> {
            byte[] jpeg = imageBytes(r.get("image"));
            int n;
            try {
                n = Integer.parseInt(r.get("tag").replace("img", ""));
            } catch (NumberFormatException e) {
                n = -1;
            }
            if (jpeg == null || n < 1 || r.get("posting_id").isEmpty()) return Reply.text("error:No image.");
            Pending p = pendingFor(r.get("posting_id"));
            synchronized (p) {
                p.photos.put(n, jpeg);
            }
            return Reply.text("result:ok");
        });
        server.route("/i/lcns.x", r -> {
            byte[] jpeg = imageBytes(r.get("image"));
            if (jpeg == null || r.get("posting_id").isEmpty()) return Reply.text("error:No image.");
            Pending p = pendingFor(r.get("posting_id"));
            synchronized (p) {
                p.license = jpeg;
            }
            return Reply.text("result:ok");
        });
        // The photo order: "serverIndex:gridPosition,...".
        server.route("/i/pd2.x", r -> {
            if (store.byId(r.get("user_id")) == null || r.get("posting_id").isEmpty()) return Reply.text("error:Unknown user.");
            Pending p = pendingFor(r.get("posting_id"));
            synchronized (p) {
                p.order.clear();
                for (String pair : r.get("photo_map").split(",")) {
                    String[] ab = pair.split(":");
                    if (ab.length == 2) p.order.put(Integer.parseInt(ab[0].trim()), Integer.parseInt(ab[1].trim()));
                }
            }
            return Reply.text("result:ok");
        });
        // The posting itself, encrypted: answered with the timestamp /a/nup.x must bring back.
        server.route("/t/np_ssl.x", r -> {
            Map<String, String> f;
            try {
                f = store.decrypt(r.get("e"));
            } catch (Exception e) {
                return Reply.text("error:Unreadable posting data.");
            }
            Store.User u = AccountRoutes.bySession(store, f.get("s"));
            if (u == null) return Reply.text("error:Session expired. Please log in again.");
            String id = f.getOrDefault("posting_id", "");
            if (id.isEmpty() || f.getOrDefault("title", "").trim().isEmpty()) return Reply.text("error:The posting is incomplete.");
            if ("1".equals(f.get("in_editing")) && ownListing(u, id) == null) return Reply.text("error:This posting is no longer available.");
            Pending p = pendingFor(id);
            synchronized (p) {
                p.fields = f;
                p.timestamp = "" + now();
                return Reply.text("result:" + p.timestamp);
            }
        });
        // The account's record of the posting: the listing is stored (or updated) here.
        server.route("/a/nup.x", r -> {
            Store.User u = AccountRoutes.bySession(store, r.get("s"));
            if (u == null) return Reply.text("error:Session expired. Please log in again.");
            Pending p;
            synchronized (pending) {
                p = pending.get(r.get("posting_id"));
            }
            if (p == null || p.fields == null || !p.timestamp.equals(r.get("timestamp")))
                return Reply.text("error:The posting data did not arrive. Please try again.");
            synchronized (pending) {
                pending.remove(r.get("posting_id"));
            }
            return Reply.text(store(u, p, "1".equals(p.fields.get("in_editing")) ? r.get("posting_id") : null));
        });

        // The account's postings: "postings:" server_t, uid, then one record per posting.
        server.route("/a/mp.x", r -> {
            Store.User u = AccountRoutes.bySession(store, r.get("s"));
            if (u == null) return Reply.text("error:Session expired. Please log in again.");
            StringBuilder out = new StringBuilder("postings:server_t:" + now() + "_::_=:uid:" + u.id);
            List<String> ids;
            synchronized (accountPostings) {
                ids = new ArrayList<>(accountPostings.getOrDefault(u.id, new ArrayList<>()));
            }
            for (int i = ids.size() - 1; i >= 0; i--) {
                Map<String, String> l = ownListing(u, ids.get(i));
                if (l == null) continue;
                String cat = l.getOrDefault("categ", "").split("::")[0];
                String place = l.getOrDefault("location", "");
                out.append("_::_=:").append(String.join("#_=#", cat + "::" + (place.isEmpty() ? "-" : place),
                        l.getOrDefault("title", "").replace("&", "&amp;").replace("<", "&lt;").replace("\n", " "),
                        "" + now(), l.getOrDefault("updated", "0"), l.getOrDefault("price", ""), "1", "1", ids.get(i)));
            }
            return Reply.text(out.toString());
        });
        // One posting's data for editing, values url-encoded.
        server.route("/t/dt.x", r -> {
            Store.User u = store.byId(r.get("user_id"));
            Map<String, String> l = u == null ? null : ownListing(u, r.get("posting_id"));
            if (l == null) return Reply.text("error:This posting is no longer available.");
            String[] categ = l.getOrDefault("categ", "").split("::");
            Map<String, String> d = new LinkedHashMap<>();
            d.put("posting_id", l.get("posting_id"));
            d.put("title", enc(l.get("title")));
            d.put("text", enc(l.get("text")));
            for (String label : new String[]{"price", "age", "rent / price"}) d.put(label, enc(l.getOrDefault("price", "")));
            d.put("bedrooms", enc(l.getOrDefault("bedrooms", "")));
            d.put("bathrooms", enc(l.getOrDefault("bathrooms", "")));
            d.put("categ", categ[0]);
            d.put("subcat", categ.length > 1 ? categ[1] : "");
            d.put("photo_info", l.getOrDefault("photo_info", "0:"));
            List<String> extra = new ArrayList<>();
            for (Map.Entry<String, String> e : l.entrySet())
                if (e.getKey().startsWith("xtra_")) extra.add(e.getKey() + "=" + e.getValue());
            d.put("extra", String.join(", ", extra));
            return Reply.text("result:" + ListingRoutes.json(d));
        });
        // Delete: the posting host drops the listing and its photos, then the account its record.
        server.route("/g/dp.x", r -> {
            Store.User u = AccountRoutes.bySession(store, r.get("s"));
            if (u == null || !r.get("user_id").equals("" + u.id)) return Reply.text("error:Session expired. Please log in again.");
            String id = r.get("posting_id");
            if (ownListing(u, id) == null) return Reply.text("error:This posting is no longer available.");
            synchronized (ListingRoutes.listings) {
                ListingRoutes.listings.remove(id);
            }
            synchronized (MediaRoutes.images) {
                MediaRoutes.images.keySet().removeIf(k -> k.startsWith("/ph/" + id + "/"));
            }
            return Reply.text("result:ok");
        });
        server.route("/a/dp.x", r -> {
            Store.User u = AccountRoutes.bySession(store, r.get("s"));
            if (u == null) return Reply.text("error:Session expired. Please log in again.");
            synchronized (accountPostings) {
                List<String> ids = accountPostings.get(u.id);
                if (ids == null || !ids.remove(r.get("posting_id"))) return Reply.text("error:This posting is not in your account.");
            }
            return Reply.text("result:ok");
        });
        // Top-post: free once 48 hours have passed, else ("p") only with coins enough for the app's price.
        server.route("/g/rp.x", r -> {
            Store.User u = AccountRoutes.bySession(store, r.get("s"));
            if (u == null || !r.get("user_id").equals("" + u.id)) return Reply.text("error:Session expired. Please log in again.");
            Map<String, String> l = ownListing(u, r.get("posting_id"));
            if (l == null) return Reply.text("error:This posting is no longer available.");
            long age = now() - Long.parseLong(l.getOrDefault("updated", "0"));
            if (age < FREE_TOP_POST_SECONDS) {
                if (!"p".equals(r.get("p"))) return Reply.text("error:This posting can be top-posted for free 48 hours after it was posted.");
                int price = Math.max(1, (int) (200 * Math.sqrt(1.0 * (FREE_TOP_POST_SECONDS - age) / FREE_TOP_POST_SECONDS)));
                if (CoinsRoutes.balance(u.id) < price) return Reply.text("error:You do not have enough cPro Coins to top-post.");
            }
            String t = "" + now();
            synchronized (ListingRoutes.listings) {
                l.put("updated", t);
            }
            return Reply.text("result:" + t);
        });
        server.route("/a/up.x", r -> {
            Store.User u = AccountRoutes.bySession(store, r.get("s"));
            if (u == null) return Reply.text("error:Session expired. Please log in again.");
            Map<String, String> l = ownListing(u, r.get("posting_id"));
            if (l == null || !r.get("timestamp").equals(l.get("updated"))) return Reply.text("error:The top-post was not recorded.");
            return Reply.text("result:ok");
        });
    }

    /** Stores a sent posting as a listing (a new one, or editingId's) with its photos in grid order. */
    static String store(Store.User u, Pending p, String editingId) {
        Map<String, String> f = p.fields;
        Map<String, String> l = new LinkedHashMap<>();
        l.put("title", f.getOrDefault("title", ""));
        l.put("text", f.getOrDefault("text", ""));
        l.put("price", f.getOrDefault("item_price", ""));
        if (f.containsKey("item_bedrooms")) l.put("bedrooms", f.get("item_bedrooms"));
        if (f.containsKey("item_bathrooms")) l.put("bathrooms", f.get("item_bathrooms"));
        for (Map.Entry<String, String> e : f.entrySet()) if (e.getKey().startsWith("xtra_")) l.put(e.getKey(), e.getValue());
        l.put("location", enc(f.getOrDefault("loc", "")));
        l.put("latitude", f.getOrDefault("lat", "0"));
        l.put("longitude", f.getOrDefault("lon", "0"));
        l.put("categ", f.getOrDefault("cat", "") + "::" + f.getOrDefault("subcat", ""));
        l.put("user_id", "" + u.id);
        l.put("full_name", u.fullName == null ? "" : u.fullName);
        String id;
        if (editingId == null) {
            id = ListingRoutes.addListing(l);
        } else {
            id = editingId;
            synchronized (ListingRoutes.listings) {
                Map<String, String> old = ListingRoutes.listings.get(id);
                if (old == null) return "error:This posting is no longer available.";
                old.putAll(l);
                old.put("updated", "" + now());
            }
        }
        // photos: uploaded ones by server index, kept ones from the listing's current /ph/ files
        TreeMap<Integer, byte[]> byPosition = new TreeMap<>();
        synchronized (MediaRoutes.images) {
            for (Map.Entry<Integer, Integer> e : p.order.entrySet()) {
                byte[] jpeg = p.photos.containsKey(e.getKey()) ? p.photos.get(e.getKey()) : MediaRoutes.images.get("/ph/" + id + "/" + e.getKey() + "w");
                if (jpeg != null) byPosition.put(e.getValue(), jpeg);
            }
            MediaRoutes.images.keySet().removeIf(k -> k.startsWith("/ph/" + id + "/"));
            int n = 0;
            for (byte[] jpeg : byPosition.values()) {
                n++;
                MediaRoutes.images.put("/ph/" + id + "/" + n + "w", jpeg);
                MediaRoutes.images.put("/ph/" + id + "/" + n + "m", jpeg);
            }
            String host = f.getOrDefault("photo_info", "0:").replaceFirst("^\\d*:", "");
            synchronized (ListingRoutes.listings) {
                ListingRoutes.listings.get(id).put("photo_info", n == 0 ? "" : n + ":" + host);
            }
        }
        if (p.license != null) {
            synchronized (licenses) {
                licenses.put(id, p.license);
            }
        }
        synchronized (accountPostings) {
            List<String> ids = accountPostings.computeIfAbsent(u.id, k -> new ArrayList<>());
            if (!ids.contains(id)) ids.add(id);
        }
        return "result:ok";
    }
}
