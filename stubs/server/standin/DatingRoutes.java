/*
 * Part of the server stand-in: each user's dating profile (/dt/up.x stores the encrypted fields
 * it is posted, /dt/rd.x returns them with the photo flag and whether the profile is complete),
 * and the profile photo upload (/i/pu.x).
 */
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

import standin.StandInServer.Reply;

public class DatingRoutes {
    /** user id -> the profile's fields as posted (text fields stay url-encoded, as the app sends them) */
    public static final Map<Integer, Map<String, String>> profiles = new LinkedHashMap<>();

    /** user id -> the uploaded profile photo (JPEG bytes) */
    public static final Map<Integer, byte[]> photos = new LinkedHashMap<>();

    static void register(StandInServer server) {
        Store store = server.store;

        // Profile photo: u = user id, image = "data:image/jpeg;base64,..."; no image removes it.
        server.route("/i/pu.x", r -> {
            Store.User u = store.byId(r.get("u"));
            if (u == null) return Reply.text("error:unknown user");
            String image = r.get("image");
            synchronized (photos) {
                if (image.isEmpty()) photos.remove(u.id);
                else photos.put(u.id, java.util.Base64.getMimeDecoder().decode(image.substring(image.indexOf(',') + 1)));
                u.hasPhoto = image.isEmpty() ? 0 : 1;
            }
            return Reply.text("u:1");
        });

        // Read: s = session id, u = user id; "result:" + key=value fields joined by "~=#:~".
        server.route("/dt/rd.x", r -> {
            Store.User u = AccountRoutes.bySession(store, r.get("s"));
            if (u == null || !r.get("u").equals("" + u.id)) return Reply.text("Session expired. Please log in again.");
            StringBuilder sb = new StringBuilder("result:hph=" + u.hasPhoto);
            synchronized (profiles) {
                Map<String, String> p = profiles.getOrDefault(u.id, new LinkedHashMap<>());
                for (Map.Entry<String, String> e : p.entrySet()) sb.append("~=#:~").append(e.getKey()).append('=').append(e.getValue());
                sb.append("~=#:~profile_complete=").append(complete(u, p) ? 1 : 0);
            }
            return Reply.text(sb.toString());
        });

        // Update: p = the encrypted fields, the first being session_id.
        server.route("/dt/up.x", r -> {
            Map<String, String> f = store.decrypt(r.get("p"));
            Store.User u = AccountRoutes.bySession(store, f.remove("session_id"));
            if (u == null) return Reply.text("error:Session expired. Please log in again.");
            if (!f.containsKey("dating_active")) return Reply.text("error:Unable to read your dating profile.");
            synchronized (profiles) {
                profiles.computeIfAbsent(u.id, k -> new LinkedHashMap<>()).putAll(f);
            }
            return Reply.text("result:ok");
        });
    }

    /** Complete: active, a photo, both genders, a birthday and a position. */
    private static boolean complete(Store.User u, Map<String, String> p) {
        for (String k : new String[]{"gender_self", "gender_other", "birthday", "gps"})
            if (p.getOrDefault(k, "").isEmpty()) return false;
        return u.hasPhoto == 1 && "1".equals(p.get("dating_active"));
    }
}
