/*
 * Part of the server stand-in: account, session and device paths.
 */
package standin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer.Reply;

public class AccountRoutes {
    /** Mails the server would have sent: "reset:<email>", "username:<email>", "validate:<email>". */
    public static final List<String> mails = java.util.Collections.synchronizedList(new ArrayList<>());
    /** Per-user action counts (index = action key, as the level screen reads them). */
    static final Map<Integer, int[]> actionCounts = new HashMap<>();
    /** Level rules: for level N, "max-key|key" items; a level is reached when all its items are met. */
    public static final String LEVELS = "lvl1__1-0,1-2;lvl2__3-2,1-3,1-6;lvl3__5-4|5,1-11,1-15|16;lvl4__10-7,3-12|13,1-19;lvl5__25-7,10-20,5-4";

    static void register(StandInServer server) {
        Store store = server.store;
        // The app's activity ping: keeps the device's messaging token with the user it runs for.
        server.route("/st/d_act.x", r -> {
            if (r.get("d").isEmpty()) return Reply.text("error:no device");
            synchronized (store) {
                store.devices.put(r.get("d"), r.get("u"));
            }
            return Reply.text("result:ok");
        });

        // Sign-up: encrypted se/sn/su/sp/... fields; a new account with its first session.
        server.route("/a/n_ssl.x", r -> {
            Map<String, String> f = store.decrypt(r.get("e"));
            String user = f.getOrDefault("su", ""), pwd = f.getOrDefault("sp", ""), email = f.getOrDefault("se", "");
            if (!user.matches("[a-zA-Z0-9]{7,250}") || pwd.length() < 8 || !email.contains("@"))
                return Reply.text("error:Please check your sign-up details and try again.");
            Store.User u;
            synchronized (store) {
                if (store.byUsername(user) != null)
                    return Reply.text("error:This username is already taken. Please choose another one.");
                for (Store.User o : store.users.values())
                    if (o.email.equalsIgnoreCase(email))
                        return Reply.text("error:An account already exists for this email address. Please log in instead.");
                u = store.addUser(user, pwd, f.getOrDefault("sn", ""), email);
                u.cityState = f.getOrDefault("cs", "");
                store.startSession(u);
                mails.add("validate:" + email);
            }
            return json(session(u));
        });

        // Log-in: encrypted lu/lp fields; a new session and the account's details.
        server.route("/a/l_ssl.x", r -> {
            Map<String, String> f = store.decrypt(r.get("e"));
            Store.User u = store.byUsername(f.getOrDefault("lu", ""));
            if (!store.checkPassword(u, f.getOrDefault("lp", "")))
                return Reply.text("error:Incorrect username or password. Please try again.");
            store.startSession(u);
            return json(session(u), "full_name", enc(u.fullName), "email", enc(u.email), "city_state", enc(u.cityState),
                    "email_validated", "" + u.emailValidated, "has_photo", "" + u.hasPhoto);
        });

        // Password reset and username reminder: p = "e=<email>#_$^".
        server.route("/a/pr.x", r -> mailTo(store, fields(r.get("p")).get("e"), "reset:"));
        server.route("/a/ue.x", r -> mailTo(store, fields(r.get("p")).get("e"), "username:"));

        // Account info: p = "s=<session>#_$^u=-999#_$^" for one's own account, else u=<id> for a public profile.
        server.route("/a/ui.x", r -> {
            Map<String, String> f = fields(r.get("p"));
            String uid = f.getOrDefault("u", "");
            if (!"-999".equals(uid)) {
                Store.User o = store.byId(uid);
                if (o == null) return Reply.text("error:User not found.");
                return json(new String[0], "user_id", "" + o.id, "full_name", enc(o.fullName), "location", enc(o.cityState),
                        "has_photo", "" + o.hasPhoto);
            }
            Store.User u = bySession(store, f.get("s"));
            if (u == null) return Reply.text("error:Session expired. Please log in again.");
            return json(new String[0], "user_id", "" + u.id, "email", u.email, "full_name", enc(u.fullName), "location", enc(u.cityState),
                    "email_validated", "" + u.emailValidated, "has_photo", "" + u.hasPhoto);
        });

        // Profile update: p = "s-:!:-<session>#_$^full_name-:!:-..#_$^location-:!:-..#_$^[email-:!:-..#_$^]".
        server.route("/a/sp.x", r -> {
            Map<String, String> f = new HashMap<>();
            for (String item : r.get("p").split("#_\\$\\^")) {
                int i = item.indexOf("-:!:-");
                if (i > 0) f.put(item.substring(0, i), item.substring(i + 5));
            }
            Store.User u = bySession(store, f.get("s"));
            if (u == null) return Reply.text("error:Session expired. Please log in again.");
            String email = f.get("email");
            if (email != null && !email.contains("@")) return Reply.text("error:Please enter a valid email address.");
            synchronized (store) {
                if (f.containsKey("full_name")) u.fullName = f.get("full_name");
                if (f.containsKey("location")) u.cityState = f.get("location");
                if (email != null && !email.equalsIgnoreCase(u.email)) {
                    u.email = email;
                    u.emailValidated = 0;
                }
            }
            return Reply.text("result:ok");
        });

        // Send the e-mail validation mail again: s = session.
        server.route("/a/ev.x", r -> {
            Store.User u = bySession(store, r.get("s"));
            if (u == null) return Reply.text("error:Session expired. Please log in again.");
            synchronized (store) {
                mails.add("validate:" + u.email);
            }
            return Reply.text("result:ok");
        });

        // Password change: encrypted u/p/n fields (username, current and new password); "ch:1" when changed.
        server.route("/a/chp_ssl.x", r -> {
            Map<String, String> f = store.decrypt(r.get("e"));
            Store.User u = store.byUsername(f.getOrDefault("u", ""));
            String pwd = f.getOrDefault("n", "");
            if (!store.checkPassword(u, f.getOrDefault("p", "")) || pwd.length() < 8) return Reply.text("ch:0");
            synchronized (store) {
                u.passwordHash = Store.hash(u.salt, pwd);
            }
            return Reply.text("ch:1");
        });

        // Notification settings (u/k): one "type:value:key:label" line each; a save sends them back in s.
        server.route("/a/not_sets.x", r -> {
            Store.User u = store.authenticated(r.get("u"), r.get("k"));
            if (u == null) return Reply.text("error:Session expired. Please log in again.");
            synchronized (notifications) {
                return Reply.text(String.join("\n", notifications(u.id).values()));
            }
        });
        server.route("/a/not_save.x", r -> {
            Store.User u = store.authenticated(r.get("u"), r.get("k"));
            if (u == null) return Reply.text("error:Session expired. Please log in again.");
            synchronized (notifications) {
                Map<String, String> mine = notifications(u.id);
                for (String line : r.get("s").split("\n")) {
                    String[] p = line.split(":");
                    String id = p.length >= 4 ? p[0] + ":" + p[2] : "";
                    if (mine.containsKey(id) && p[1].matches("[01]")) mine.put(id, mine.get(id).replaceFirst(":[01]:", ":" + p[1] + ":"));
                }
            }
            return Reply.text("result:ok");
        });

        // Level status: s = level reached, r = action counts joined by ":_", l = the level rules.
        server.route("/s/xr.x", r -> {
            Store.User u = store.byId(r.get("u"));
            if (u == null) return Reply.text("error:User not found.");
            int[] counts;
            synchronized (actionCounts) {
                counts = actionCounts.computeIfAbsent(u.id, k -> new int[21]).clone();
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < counts.length; i++) sb.append(i == 0 ? "" : ":_").append(counts[i]);
            return json(new String[0], "s", "" + level(counts), "r", sb.toString(), "l", LEVELS);
        });
    }

    /** user id -> "type:key" -> that setting's "type:value:key:label" line */
    public static final Map<Integer, Map<String, String>> notifications = new HashMap<>();

    /** A user's notification settings, all on until changed. */
    static Map<String, String> notifications(int userId) {
        return notifications.computeIfAbsent(userId, k -> {
            Map<String, String> m = new java.util.LinkedHashMap<>();
            for (String line : new String[]{"email:1:messages:New messages", "email:1:news:cPro news and tips",
                    "push:1:messages:New messages", "push:1:reviews:New reviews and questions"})
                m.put(line.split(":")[0] + ":" + line.split(":")[2], line);
            return m;
        });
    }

    /** Counts one action of a user (what the app's event reports add up to). */
    public static void countAction(int userId, int action) {
        synchronized (actionCounts) {
            actionCounts.computeIfAbsent(userId, k -> new int[21])[action]++;
        }
    }

    /** The highest level whose rules, and all lower levels' rules, are met. */
    static int level(int[] counts) {
        int level = 0;
        for (String def : LEVELS.split(";")) {
            String[] d = def.split("__");
            for (String item : d[1].split(",")) {
                String[] mk = item.split("-");
                int sum = 0;
                for (String k : mk[1].split("\\|")) sum += counts[Integer.parseInt(k)];
                if (sum < Integer.parseInt(mk[0])) return level;
            }
            level = Integer.parseInt(d[0].substring(3));
        }
        return level;
    }

    private static String[] session(Store.User u) {
        return new String[]{"user_id", "" + u.id, "session_id", u.sessionId, "expiration_time", "" + u.sessionExpiry, "key", u.key};
    }

    /** A flat JSON object of the given key/value pairs (replies with several values). */
    private static Reply json(String[] first, String... more) {
        StringBuilder sb = new StringBuilder("{");
        for (String[] kv : new String[][]{first, more})
            for (int i = 0; i + 1 < kv.length; i += 2)
                sb.append(sb.length() > 1 ? "," : "").append('"').append(kv[i]).append("\":\"")
                        .append(kv[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        return Reply.text(sb.append('}').toString());
    }

    /** The user whose current session this is, while it has not expired. */
    static Store.User bySession(Store store, String sessionId) {
        if (sessionId == null || sessionId.isEmpty()) return null;
        synchronized (store) {
            for (Store.User u : store.users.values())
                if (u.sessionId.equals(sessionId) && u.sessionExpiry > System.currentTimeMillis() / 1000) return u;
        }
        return null;
    }

    private static Reply mailTo(Store store, String email, String kind) {
        if (email == null || email.isEmpty()) return Reply.text("error:Please enter your email address.");
        synchronized (store) {
            for (Store.User u : store.users.values())
                if (u.email.equalsIgnoreCase(email)) {
                    mails.add(kind + u.email);
                    return Reply.text("result:ok");
                }
        }
        return Reply.text("error:No cPro account was found using this email. You will be able to create a new account with it.");
    }

    /** "k=v#_$^k=v#_$^" fields of a p parameter. */
    static Map<String, String> fields(String p) {
        Map<String, String> f = new HashMap<>();
        for (String item : p.split("#_\\$\\^")) {
            int i = item.indexOf('=');
            if (i > 0) f.put(item.substring(0, i), item.substring(i + 1));
        }
        return f;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }
}
