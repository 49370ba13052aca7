/*
 * Part of the server stand-in: crowdfunding paths (campaigns, the campaigner's profile, supporters,
 * refunds) and the app's own payment paths (/pp/*.x). Everything is kept in memory.
 */
package standin;

import java.net.URLDecoder;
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

    /** A campaigner's profile. reviewStatus: -1 never submitted, 0 waiting, 1 in review, 2 rejected, 3 approved. */
    public static class Profile {
        public final Map<String, String> fields = new LinkedHashMap<>();
        public int reviewStatus = -1;
        public byte[] photo, licensePhoto;
    }

    public static final Map<String, Campaign> campaigns = new LinkedHashMap<>();
    public static final Map<Integer, Profile> profiles = new LinkedHashMap<>();
    public static final List<Support> supports = new ArrayList<>();
    private static int nextCampaign = 501;

    static void register(StandInServer server) {
        Store store = server.store;
        PaymentProviderRoutes.register(server, "cpro-partner");
        registerPayments(server);
        registerProfiles(server);
        registerManagement(server);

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

    /** The campaigner's profile: read, save (encrypted, optionally sent for review), photos. */
    static void registerProfiles(StandInServer server) {
        Store store = server.store;
        server.route("/cm/cm_read_profile.x", r -> {
            Store.User u = session(store, r);
            if (u == null) return Reply.text("Session expired. Please log in again.");
            Profile p = profile(u.id);
            synchronized (p) {
                JSONObject o = new JSONObject();
                for (Map.Entry<String, String> e : p.fields.entrySet()) o.put(e.getKey(), e.getValue());
                o.put("review_status", "" + p.reviewStatus);
                o.put("has_photo", p.photo == null ? "0" : "1");
                o.put("has_license_photo", p.licensePhoto == null ? "0" : "1");
                o.put("ssn_needed", "0");
                o.put("address_needed", "0");
                o.put("license_photo_needed", "0");
                return Reply.text(o.toString());
            }
        });
        // p = encrypted "session_id=..", then the profile's "k=v" fields (names URL-encoded), review_requested=1 to submit.
        server.route("/cm/cm_save_profile.x", r -> {
            Map<String, String> f = store.decrypt(r.get("p"));
            Store.User u = bySession(store, f.getOrDefault("session_id", ""));
            if (u == null) return Reply.text("Session expired. Please log in again.");
            Profile p = profile(u.id);
            synchronized (p) {
                for (String k : new String[]{"first_name", "last_name", "birthday", "ssn", "address", "city", "state", "zip_code",
                        "country", "paypal_payer_id", "paypal_email", "merchant_id", "merchant_client_id"}) {
                    if (!f.containsKey(k)) continue;
                    String v = f.get(k).trim();
                    p.fields.put(k, k.endsWith("_name") ? URLDecoder.decode(v, StandardCharsets.UTF_8) : v);
                }
                if (!"1".equals(f.get("review_requested"))) return Reply.text("profile_submission:ok");
                String missing = p.fields.getOrDefault("first_name", "").isEmpty() || p.fields.getOrDefault("last_name", "").isEmpty()
                        ? "Please enter your first and last name."
                        : parseInt(p.fields.get("birthday")) == 0 ? "Please enter your date of birth."
                        : p.photo == null ? "Please add a photo of yourself."
                        : p.fields.getOrDefault("paypal_email", "").isEmpty() || p.fields.getOrDefault("merchant_id", "").isEmpty()
                        ? "Please connect and link your PayPal account." : "";
                if (!missing.isEmpty()) return Reply.text("profile_error:" + missing);
                p.reviewStatus = 0;
                return Reply.text("profile_submission:ok\nWe will review your profile.");
            }
        });
        // The profile photo (/i/cu.x) and the photo ID (/i/clp.x): u = user id, image = a JPEG data URL (none: removed).
        server.route("/i/cu.x", r -> photoUpload(store, r, false));
        server.route("/i/clp.x", r -> photoUpload(store, r, true));
        StandInServer.Route photo = r -> {
            String[] parts = r.path.split("/");
            Store.User u = parts.length > 2 ? store.byId(parts[2]) : null;
            byte[] b = u == null ? null : profile(u.id).photo;
            return b == null ? null : Reply.bytes("image/jpeg", b);
        };
        server.route("/cx/*", photo);
        server.route("/cf/*", photo);
        // A campaign's photo: /cmx/<campaign>/0/<nnnn>.
        server.route("/cmx/*", r -> {
            String[] parts = r.path.split("/");
            Campaign c = parts.length > 2 ? campaigns.get(parts[2]) : null;
            return c == null || c.photo == null ? null : Reply.bytes("image/jpeg", c.photo);
        });
    }

    static Reply photoUpload(Store store, StandInServer.Request r, boolean license) {
        Store.User u = store.byId(r.get("u"));
        if (u == null) return Reply.text("u:0");
        String image = r.get("image");
        byte[] b = null;
        if (!image.isEmpty()) {
            if (!image.startsWith("data:image/jpeg;base64,")) return Reply.text("u:0");
            b = Base64.getMimeDecoder().decode(image.substring(23));
        }
        Profile p = profile(u.id);
        synchronized (p) {
            if (license) p.licensePhoto = b;
            else p.photo = b;
        }
        return Reply.text("u:1");
    }

    public static Profile profile(int userId) {
        synchronized (profiles) {
            return profiles.computeIfAbsent(userId, k -> new Profile());
        }
    }

    /** One's campaigns: count, list, stop, pause/restart; a campaign's supporters. */
    static void registerManagement(StandInServer server) {
        Store store = server.store;
        server.route("/cm/cm_count_active_campaigns.x", r -> {
            Store.User u = session(store, r);
            if (u == null) return Reply.text("Session expired. Please log in again.");
            int n = 0;
            synchronized (campaigns) {
                for (Campaign c : campaigns.values()) if (c.ownerId == u.id && c.status != 5) n++;
            }
            return Reply.text("n_active:" + n);
        });
        // All of the user's campaigns, oldest first: {"<id>": {campaign}, ...}.
        server.route("/cm/cm_fetch_campaigns.x", r -> {
            Store.User u = session(store, r);
            if (u == null) return Reply.text("Session expired. Please log in again.");
            StringBuilder out = new StringBuilder("{");
            synchronized (campaigns) {
                for (Campaign c : campaigns.values()) {
                    if (c.ownerId != u.id) continue;
                    int supporters = 0;
                    for (Support p : supports) if (p.campaignId.equals(c.id) && !p.refunded) supporters++;
                    JSONObject o = new JSONObject().put("campaign_id", c.id).put("title", c.title)
                            .put("details", c.details.replace("\n", "\\n")).put("user_id", "" + c.ownerId)
                            .put("first_created", "" + c.created).put("last_updated", "" + c.updated)
                            .put("funding_goal", "" + c.goal).put("funding_received", String.format(java.util.Locale.US, "%.2f", c.received))
                            .put("n_photos", "" + c.photos).put("hashtags", c.hashtags).put("n_supporters", "" + supporters)
                            .put("n_views", "" + c.views).put("status", "" + c.status);
                    if (out.length() > 1) out.append(',');
                    out.append(JSONObject.quote(c.id)).append(':').append(o);
                }
            }
            return Reply.text(out.append('}').toString());
        });
        // Ends one of the user's campaigns for good.
        server.route("/cm/cm_stop_campaign.x", r -> {
            Store.User u = session(store, r);
            if (u == null) return Reply.text("Session expired. Please log in again.");
            synchronized (campaigns) {
                Campaign c = campaigns.get(r.get("c"));
                if (c == null || c.ownerId != u.id || c.status == 5) return Reply.text("campaign_stopped:0");
                c.status = 5;
                c.updated = now();
            }
            return Reply.text("campaign_stopped:1");
        });
        // r = 0 pauses a running campaign, r = 1 resumes a paused one.
        server.route("/cm/cm_pause_restart_campaign.x", r -> {
            Store.User u = session(store, r);
            if (u == null) return Reply.text("Session expired. Please log in again.");
            boolean resume = "1".equals(r.get("r"));
            synchronized (campaigns) {
                Campaign c = campaigns.get(r.get("c"));
                if (c == null || c.ownerId != u.id || c.status != (resume ? 4 : 3)) return Reply.text("campaign_updated:0");
                c.status = resume ? 3 : 4;
                c.updated = now();
            }
            return Reply.text("campaign_updated:1");
        });
        // Payments to one campaign (c), or to all of the user's campaigns: {"<n>": {payment}, ...}.
        server.route("/cm/cm_fetch_supporters.x", r -> {
            Store.User u = session(store, r);
            if (u == null) return Reply.text("Session expired. Please log in again.");
            String only = r.get("c");
            StringBuilder out = new StringBuilder("{");
            synchronized (campaigns) {
                int n = 0;
                for (Support p : supports) {
                    if (only.isEmpty() ? p.ownerId != u.id : !only.equals(p.campaignId)) continue;
                    Store.User s = store.byId("" + p.supporterId);
                    double net = p.gross - p.providerFee - p.platformFee;
                    JSONObject o = new JSONObject().put("campaign_id", p.campaignId).put("transaction_id", p.transactionId)
                            .put("comment", enc(p.comment.replace("\n", "\\n"))).put("user_id", p.ownerId).put("supporter_id", p.supporterId)
                            .put("supporter_location", enc(s == null ? "" : s.cityState)).put("supporter_full_name", enc(s == null ? "" : s.fullName))
                            .put("refunded", p.refunded ? 1 : 0).put("timestamp", p.timestamp).put("amount_value", p.gross)
                            .put("currency", p.currency).put("gross_amount", p.gross).put("paypal_fee", p.providerFee)
                            .put("platform_fees", p.platformFee).put("net_amount", Math.round(net * 100) / 100.0);
                    if (out.length() > 1) out.append(',');
                    out.append(JSONObject.quote("" + n++)).append(':').append(o);
                }
            }
            return Reply.text(out.append('}').toString());
        });
    }

    /** Campaign id's record for the listing search and viewer while it runs (else null), with its owner's merchant id. */
    static Map<String, String> asListing(Store store, String id) {
        Campaign c;
        synchronized (campaigns) {
            c = campaigns.get(id);
        }
        if (c == null || c.status != 3) return null;
        Store.User u = store.byId("" + c.ownerId);
        Map<String, String> l = new LinkedHashMap<>();
        l.put("posting_id", c.id);
        l.put("campaign_id", c.id);
        l.put("title", enc(c.title));
        l.put("text", enc(c.details));
        l.put("location", enc(u == null ? "" : u.cityState));
        l.put("categ", "sss::cmx");
        l.put("updated", "" + c.updated);
        l.put("user_id", "" + c.ownerId);
        l.put("full_name", u == null ? "" : u.fullName);
        l.put("photo_info", c.photos > 0 ? c.photos + ":" : "");
        l.put("merchant_id", profile(c.ownerId).fields.getOrDefault("merchant_id", ""));
        return l;
    }

    static List<Map<String, String>> runningListings(Store store) {
        List<Map<String, String>> out = new ArrayList<>();
        synchronized (campaigns) {
            for (String id : campaigns.keySet()) {
                Map<String, String> l = asListing(store, id);
                if (l != null) out.add(l);
            }
        }
        return out;
    }

    static String enc(String s) {
        return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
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
