/*
 * Part of the server stand-in: crowdfunding paths (campaigns, the campaigner's profile, supporters,
 * refunds) and the app's own payment paths (/pp/*.x). Everything is kept in memory.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import standin.StandInServer.Reply;

public class CrowdRoutes {
    /** A campaign. status: 0 waiting for review, 1 in review, 2 rejected, 3 running, 4 paused, 5 stopped. */
    public static class Campaign {
        public String id, title = "", details = "", hashtags = "";
        public int ownerId, goal, status, views, photos;
        public double received;
        public long created, updated;
        public byte[] photo;
    }

    /** One payment to a campaign. */
    public static class Support {
        public String campaignId, transactionId, orderId, comment = "", currency = "USD";
        public int ownerId, supporterId;
        public boolean refunded;
        public long timestamp;
        public double gross, providerFee, platformFee;
    }

    public static final Map<String, Campaign> campaigns = new LinkedHashMap<>();
    public static final List<Support> supports = new ArrayList<>();
    private static int nextCampaign = 501;

    static void register(StandInServer server) {
        Store store = server.store;
        PaymentProviderRoutes.register(server, "cpro-partner");
        registerPayments(server);

        // Writes a new campaign or updates one of the user's own: p = encrypted "k=v" fields.
        server.route("/cm/cm_update_campaign.x", r -> {
            Map<String, String> f = store.decrypt(r.get("p"));
            Store.User u = bySession(store, f.getOrDefault("session_id", ""));
            if (u == null) return Reply.text("Session expired. Please log in again.");
            String title = f.getOrDefault("title", "").trim(), details = f.getOrDefault("details", "").trim();
            int goal = parseInt(f.get("funding_goal"));
            if (details.length() < 200) return Reply.text("campaign_error:Your story is too short.");
            if (title.length() < 8) return Reply.text("campaign_error:Your summary is too short.");
            if (goal < 1 || goal > 1000000) return Reply.text("campaign_error:Please enter a funding goal up to $1 million.");
            synchronized (campaigns) {
                Campaign c;
                String id = f.getOrDefault("campaign_id", "");
                if (id.isEmpty()) {
                    c = new Campaign();
                    c.id = "" + nextCampaign++;
                    c.ownerId = u.id;
                    c.created = now();
                    campaigns.put(c.id, c);
                } else {
                    c = campaigns.get(id);
                    if (c == null || c.ownerId != u.id) return Reply.text("campaign_error:No such campaign.");
                    c.status = 0; // an edited campaign is reviewed again
                }
                c.title = title;
                c.details = details;
                c.hashtags = f.getOrDefault("hashtags", "");
                c.goal = goal;
                c.updated = now();
                return Reply.text("campaign_submission:ok:" + c.id + "\nWe will review your campaign.");
            }
        });

        server.route("/cm/cm_read_campaign.x", r -> {
            Store.User u = session(store, r);
            if (u == null) return Reply.text("Session expired. Please log in again.");
            Campaign c = campaigns.get(r.get("c"));
            if (c == null || c.ownerId != u.id) return Reply.text("error:No such campaign.");
            JSONObject o = new JSONObject();
            o.put("campaign_id", c.id);
            o.put("details", c.details.replace("\n", "\\n"));
            o.put("title", c.title);
            o.put("hashtags", c.hashtags);
            o.put("funding_goal", "" + c.goal);
            o.put("n_photos", "" + c.photos);
            return Reply.text(o.toString());
        });

        // A campaign's photo: c = campaign id, image = a JPEG data URL (none: the photo is removed).
        server.route("/i/cmp.x", r -> {
            Campaign c = campaigns.get(r.get("c"));
            if (c == null) return Reply.text("cmp:0");
            String image = r.get("image");
            if (image.isEmpty()) {
                c.photo = null;
                c.photos = 0;
            } else {
                if (!image.startsWith("data:image/jpeg;base64,")) return Reply.text("cmp:0");
                c.photo = Base64.getMimeDecoder().decode(image.substring(23));
                c.photos = 1;
            }
            return Reply.text("cmp:1");
        });
    }

    /** The app's /pp/*.x paths: it talks to the payment provider for the app; s = the user's key. */
    static void registerPayments(StandInServer server) {
        Store store = server.store;
        server.route("/pp/get_access_token.x", r -> {
            if (byKey(store, r.get("s")) == null) return Reply.text("error:Please log in.");
            return Reply.text("access_token:" + PaymentProviderRoutes.issueAccessToken(r.get("a")));
        });
        server.route("/pp/user_info_from_code.x", r -> {
            if (byKey(store, r.get("s")) == null) return Reply.text("error:Please log in.");
            if (PaymentProviderRoutes.byCode(r.get("c")) == null) return Reply.text("error:invalid code");
            JSONObject info = PaymentProviderRoutes.userInfo(r.get("t"));
            return Reply.text(info == null ? "error:invalid token" : info.toString());
        });
        // A payment to a running campaign: creates the provider's order, replies its approval page.
        server.route("/pp/prepare_order.x", r -> {
            if (byKey(store, r.get("s")) == null) return Reply.text("error:Please log in.");
            Campaign c = campaigns.get(r.get("p"));
            double amount = parseDouble(r.get("amount"));
            if (c == null || c.status != 3) return Reply.text("error:This campaign does not take payments.");
            if (amount < 0.01) return Reply.text("error:Invalid amount.");
            PaymentProviderRoutes.Order o = PaymentProviderRoutes.createOrder(amount, parseDouble(r.get("commission")), r.get("returnUrl"), c.id);
            return Reply.text("https://www." + ("1".equals(r.get("sandbox")) ? "sandbox." : "") + "paypal.com/checkoutnow?token=" + o.id);
        });
        server.route("/pp/capture_order.x", r -> {
            Store.User u = byKey(store, r.get("s"));
            if (u == null) return Reply.text("error:Please log in.");
            PaymentProviderRoutes.Order o = PaymentProviderRoutes.capture(r.get("o"));
            if (o == null) return Reply.text("error:The order is not approved.");
            Support p = new Support();
            synchronized (campaigns) {
                Campaign c = campaigns.get(o.referenceId);
                p.campaignId = c.id;
                p.ownerId = c.ownerId;
                p.supporterId = u.id;
                p.orderId = o.id;
                p.transactionId = o.captureId;
                p.comment = r.get("comment");
                p.timestamp = now();
                p.gross = o.amount;
                p.providerFee = Math.round((o.amount * 0.029 + 0.30) * 100) / 100.0;
                p.platformFee = o.platformFee;
                supports.add(p);
                c.received += o.amount;
            }
            return Reply.text(String.format(java.util.Locale.US, "transaction_recorded:1:$%.2f", o.amount));
        });
        // The campaign's owner refunds a payment: s = the owner's session, t = the transaction.
        server.route("/pp/refund_purchase.x", r -> {
            Store.User u = bySession(store, r.get("s"));
            if (u == null) return Reply.text("Session expired");
            synchronized (campaigns) {
                for (Support p : supports) {
                    if (!p.transactionId.equals(r.get("t")) || p.ownerId != u.id || p.refunded) continue;
                    p.refunded = true;
                    PaymentProviderRoutes.order(p.orderId).refunded = true;
                    campaigns.get(p.campaignId).received -= p.gross;
                    return Reply.text("refunded:1");
                }
            }
            return Reply.text("refunded:0");
        });
        // The onboarding's return page on the app's payment host: back into the app with the merchant id.
        server.route("/paypal/partner_referral_android.x", r -> {
            String link = "paypalpay" + r.get("appId").replace(".", "") + "://acmeapp.example?merchantIdInPayPal=" + r.get("merchantIdInPayPal");
            return PaymentProviderRoutes.page("Account linked", link);
        });
    }

    static Store.User byKey(Store store, String key) {
        if (key.isEmpty()) return null;
        synchronized (store) {
            for (Store.User u : store.users.values()) if (key.equals(u.key)) return u;
        }
        return null;
    }

    static double parseDouble(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** The user whose id (u) and session (s) match. */
    static Store.User session(Store store, StandInServer.Request r) {
        Store.User u = store.byId(r.get("u"));
        return u != null && !u.sessionId.isEmpty() && u.sessionId.equals(r.get("s")) ? u : null;
    }

    static Store.User bySession(Store store, String sessionId) {
        if (sessionId.isEmpty()) return null;
        synchronized (store) {
            for (Store.User u : store.users.values()) if (sessionId.equals(u.sessionId)) return u;
        }
        return null;
    }

    static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
