/*
 * Part of the server stand-in: coins, kept in memory per user. Balance, coin packs bought through
 * Play Billing (verified against the billing stand-in's tokens), coins spent on top-posts, gifts
 * between users, coins earned for rewarded actions within their limits, the event stats upload,
 * and the album-photo upload bought with coins.
 */
package standin;

import com.android.billingclient.api.StandInStore;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import standin.StandInServer.Reply;

public class CoinsRoutes {
    static final String SEP = "~=#:~";
    /** Coins of each coin pack. */
    static final Map<String, Integer> PACKS = Map.of("coin_pack_1", 100, "coin_pack_2", 350, "coin_pack_3", 1500);
    /** Rewarded actions: coins and the hours before the next one counts (-1: once). */
    static final Map<String, int[]> REWARDS = Map.of("pst", new int[]{10, 24}, "cnt", new int[]{5, 1}, "rev", new int[]{5, 1},
            "shr", new int[]{20, 24}, "app", new int[]{100, -1}, "em1", new int[]{1500, -1}, "e12", new int[]{1500, -1},
            "emX", new int[]{1500, -1});
    static final int PHOTO_UPLOAD_PRICE = 900;

    /** user id -> coins; user id -> the part of them that was bought. */
    public static final Map<Integer, Integer> balances = new HashMap<>(), paid = new HashMap<>();
    /** user id -> reward code -> when it was last earned (server seconds). */
    public static final Map<Integer, Map<String, Long>> earned = new HashMap<>();
    /** Verified Play orders: order id -> {user id, token, coins, credited 0/1}. */
    static final Map<String, Object[]> orders = new LinkedHashMap<>();
    /** Users who bought the album-photo upload. */
    public static final Set<Integer> photoUpload = new HashSet<>();

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    public static synchronized int balance(int userId) {
        return balances.getOrDefault(userId, 0);
    }

    public static synchronized void add(int userId, int coins, boolean bought) {
        balances.put(userId, balance(userId) + coins);
        if (bought) paid.put(userId, paid.getOrDefault(userId, 0) + coins);
    }

    /** Takes coins (free ones first), or false without enough. */
    static synchronized boolean take(int userId, int coins) {
        int bal = balance(userId);
        if (coins <= 0 || bal < coins) return false;
        balances.put(userId, bal - coins);
        int p = paid.getOrDefault(userId, 0);
        paid.put(userId, Math.min(p, bal - coins));
        return true;
    }

    static void register(StandInServer server) {
        Store store = server.store;

        // Balance: e = user SEP key SEP flag; flag 1 adds the server time and the reward times.
        server.route("/c/r.php", r -> {
            String[] f = store.decryptText(r.get("e")).split(SEP, -1);
            Store.User u = f.length == 3 ? store.authenticated(f[0], f[1]) : null;
            if (u == null) return Reply.text("error:Session expired. Please log in again.");
            StringBuilder sb = new StringBuilder();
            synchronized (CoinsRoutes.class) {
                sb.append("cc:").append(balance(u.id)).append(",pc:").append(paid.getOrDefault(u.id, 0));
                if (f[2].equals("1")) {
                    sb.append(";t:").append(now());
                    for (Map.Entry<String, Long> e : earned.getOrDefault(u.id, Map.of()).entrySet())
                        sb.append(";e:").append(e.getKey()).append("#t:").append(e.getValue());
                }
            }
            return Reply.text(sb.toString());
        });

        // A Play purchase to verify: u, k, n (coins), o (order), t, x (token), p (product).
        server.route("/c/p1n.php", r -> {
            Map<String, String> f = store.decrypt(r.get("e"));
            Store.User u = store.authenticated(f.getOrDefault("u", ""), f.getOrDefault("k", ""));
            if (u == null) return Reply.text("error:Session expired.");
            String token = f.getOrDefault("x", ""), order = f.getOrDefault("o", "");
            Integer coins = PACKS.get(f.getOrDefault("p", ""));
            if (coins == null || !("" + coins).equals(f.get("n")) || order.isEmpty() || !StandInStore.isOwned(token))
                return Reply.text("error:Purchase not verified.");
            synchronized (CoinsRoutes.class) {
                Object[] known = orders.get(order);
                if (known != null && !token.equals(known[1])) return Reply.text("error:Purchase not verified.");
                if (known == null) orders.put(order, new Object[]{u.id, token, coins, 0});
            }
            return Reply.text("p1:ok:" + enc(order));
        });

        // The verified purchase was consumed: credit its coins once. Reply p2:<balance>:<message>.
        server.route("/c/p2.php", r -> {
            Map<String, String> f = store.decrypt(r.get("e"));
            Store.User u = store.authenticated(f.getOrDefault("u", ""), f.getOrDefault("k", ""));
            if (u == null) return Reply.text("error:Session expired.");
            synchronized (CoinsRoutes.class) {
                Object[] o = orders.get(f.getOrDefault("o", ""));
                if (o == null || !o[0].equals(u.id) || !o[1].equals(f.get("x"))) return Reply.text("error:Unknown purchase.");
                if (o[3].equals(0)) {
                    if (StandInStore.isOwned((String) o[1])) return Reply.text("error:Purchase not consumed.");
                    o[3] = 1;
                    add(u.id, (Integer) o[2], true);
                }
                return Reply.text("p2:" + balance(u.id) + ":" + enc("Thank you! " + o[2] + " cPro Coins were added."));
            }
        });

        // Coins spent on a top-post: u, k, p (price), i (posting), c (center). Reply s:<balance>:<posting>.
        server.route("/c/s.php", r -> {
            Map<String, String> f = store.decrypt(r.get("e"));
            Store.User u = store.authenticated(f.getOrDefault("u", ""), f.getOrDefault("k", ""));
            if (u == null) return Reply.text("error:Session expired.");
            int price;
            try {
                price = Integer.parseInt(f.getOrDefault("p", ""));
            } catch (NumberFormatException e) {
                return Reply.text("error:Bad price.");
            }
            if (!take(u.id, price)) return Reply.text("error:Insufficient balance.");
            return Reply.text("s:" + balance(u.id) + ":" + f.getOrDefault("i", ""));
        });

        // A gift: user~key~other~coins~note~posting~1. Moves the coins, or refuses without enough.
        server.route("/c/transfer.php", r -> {
            String[] f = store.decryptText(r.get("e")).split("~", -1);
            Store.User u = f.length >= 4 ? store.authenticated(f[0], f[1]) : null;
            if (u == null) return Reply.text("error:Session expired. Please log in again.");
            Store.User other = store.byId(f[2]);
            int coins;
            try {
                coins = Integer.parseInt(f[3].replace(",", ""));
            } catch (NumberFormatException e) {
                coins = 0;
            }
            if (other == null || other.id == u.id || coins <= 0) return Reply.text("error:The gift could not be sent.");
            synchronized (CoinsRoutes.class) {
                if (!take(u.id, coins)) return Reply.text("error:Insufficient balance");
                add(other.id, coins, false);
                return Reply.text("ok:" + balance(u.id));
            }
        });

        // A rewarded action: user SEP device SEP code SEP coins. The server's own table sets coins and limits.
        server.route("/c/e.php", r -> {
            String[] f = store.decryptText(r.get("e")).split(SEP, -1);
            Store.User u = f.length == 4 ? store.byId(f[0]) : null;
            int[] rule = f.length == 4 ? REWARDS.get(f[2]) : null;
            if (u == null || f[1].isEmpty() || rule == null) return Reply.text("error:Unknown action.");
            synchronized (CoinsRoutes.class) {
                Map<String, Long> times = earned.computeIfAbsent(u.id, k -> new LinkedHashMap<>());
                Long last = times.get(f[2]);
                if (last != null && (rule[1] < 0 || now() - last < rule[1] * 3600L)) return Reply.text("error:Already earned.");
                times.put(f[2], now());
                add(u.id, rule[0], false);
                return Reply.text("cc:" + balance(u.id));
            }
        });

        // Event stats: e = seconds~user~device~counts joined by ":_". The counts add to the user's actions.
        server.route("/s/a.x", r -> {
            String[] f = store.decryptText(r.get("e")).split("~", -1);
            Store.User u = f.length == 4 ? store.byId(f[1]) : null;
            if (u == null || f[2].isEmpty()) return Reply.text("error:Unknown user.");
            String[] counts = f[3].split(":_");
            for (int i = 0; i < counts.length && i < 21; i++) {
                int n;
                try {
                    n = Integer.parseInt(counts[i]);
                } catch (NumberFormatException e) {
                    n = 0;
                }
                for (int j = 0; j < n; j++) AccountRoutes.countAction(u.id, i);
            }
            return Reply.text("s:" + now());
        });

        // Whether the album-photo upload was bought: u, k. Reply p:1 or p:0.
        server.route("/a/upph_r1.x", r -> {
            Store.User u = store.authenticated(r.get("u"), r.get("k"));
            if (u == null) return Reply.text("error:Session expired.");
            synchronized (CoinsRoutes.class) {
                return Reply.text("p:" + (photoUpload.contains(u.id) ? 1 : 0));
            }
        });

        // Buy the album-photo upload: user~key~price. Reply b:<balance> t:<time>, or delta_b:<coins missing>.
        server.route("/c/photoupload.php", r -> {
            String[] f = store.decryptText(r.get("e")).split("~", -1);
            Store.User u = f.length == 3 ? store.authenticated(f[0], f[1]) : null;
            if (u == null) return Reply.text("error:Session expired.");
            synchronized (CoinsRoutes.class) {
                if (!photoUpload.contains(u.id)) {
                    if (!take(u.id, PHOTO_UPLOAD_PRICE)) return Reply.text("delta_b:" + (PHOTO_UPLOAD_PRICE - balance(u.id)));
                    photoUpload.add(u.id);
                }
                return Reply.text("b:" + balance(u.id) + " t:" + now());
            }
        });

        // A picture checked before use: u, s (session), image (data URI). Reply nsfw:0 for a readable picture.
        server.route("/a/check_nsfw.x", r -> {
            Store.User u = AccountRoutes.bySession(store, r.get("s"));
            if (u == null || !r.get("u").trim().equals("" + u.id)) return Reply.text("error:Session expired.");
            String image = r.get("image");
            int comma = image.indexOf(',');
            byte[] jpeg = comma < 0 ? new byte[0] : java.util.Base64.getMimeDecoder().decode(image.substring(comma + 1));
            if (jpeg.length < 4 || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8) return Reply.text("error:No picture.");
            return Reply.text("nsfw:0");
        });
    }
}
