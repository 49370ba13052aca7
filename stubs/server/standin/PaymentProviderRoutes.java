/*
 * Part of the server stand-in: a plain stand-in of the payment provider's REST API and of its
 * pages (sign-in, order approval, merchant onboarding), reached under the provider's own host
 * names through the stand-in's proxy. It never takes real money. A page "signs in" the account
 * named by its `as` parameter (as the user would on the provider's page) and answers with the
 * return link the browser would follow; only the approval page, fetched so, approves an order.
 */
package standin;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandInServer.Reply;

public class PaymentProviderRoutes {
    public static class Account {
        public String email, payerId, merchantId = "", merchantClientId = "";
        public boolean confirmed, receivable = true;
    }

    public static class Order {
        public String id, returnUrl, referenceId, payerId = "", captureId = "";
        public double amount, platformFee;
        public boolean approved, captured, refunded;
    }

    static final Map<String, Account> accounts = new HashMap<>();
    static final Map<String, String> accessTokens = new HashMap<>();   // token -> app id
    static final Map<String, Account> idTokens = new HashMap<>();
    static final Map<String, Account> codes = new HashMap<>();
    static final Map<String, String> referrals = new HashMap<>();      // referral token -> return url
    static final Map<String, Order> orders = new HashMap<>();
    static StandInServer server;
    static String partnerId = "";

    /** A provider account the test's user signs in with. */
    public static synchronized Account addAccount(String email, boolean confirmed) {
        Account a = new Account();
        a.email = email;
        a.confirmed = confirmed;
        a.payerId = "PAYER" + server.store.token(5).toUpperCase();
        accounts.put(email, a);
        return a;
    }

    public static synchronized Order order(String id) {
        return orders.get(id);
    }

    // ---- what the app's server asks the provider (server to server) ----
    static synchronized String issueAccessToken(String appId) {
        String t = "A21AA" + server.store.token(12);
        accessTokens.put(t, appId);
        return t;
    }

    static synchronized Order createOrder(double amount, double platformFee, String returnUrl, String referenceId) {
        Order o = new Order();
        o.id = server.store.token(8).toUpperCase();
        o.amount = amount;
        o.platformFee = platformFee;
        o.returnUrl = returnUrl;
        o.referenceId = referenceId;
        orders.put(o.id, o);
        return o;
    }

    /** Captures an approved order once; null when it is not approved or already captured. */
    static synchronized Order capture(String orderId) {
        Order o = orders.get(orderId);
        if (o == null || !o.approved || o.captured) return null;
        o.captured = true;
        o.captureId = "CAP" + server.store.token(6).toUpperCase();
        return o;
    }

    static synchronized JSONObject userInfo(String idToken) throws Exception {
        Account a = idTokens.get(idToken);
        if (a == null) return null;
        JSONObject email = new JSONObject().put("value", a.email).put("primary", true).put("confirmed", a.confirmed);
        return new JSONObject().put("payer_id", a.payerId).put("verified_account", a.confirmed ? "true" : "false")
                .put("emails", new JSONArray().put(email));
    }

    static synchronized Account byCode(String code) {
        return codes.remove(code);
    }

    static void register(StandInServer s, String partner) {
        server = s;
        partnerId = partner;

        // Sign-in page: gives the redirect with a one-time code and an id token.
        s.route("/connect", r -> {
            Account a = accounts.get(r.get("as"));
            if (a == null) return page("Log in failed", "");
            String code = s.store.token(6), idToken = "idt" + s.store.token(12);
            synchronized (PaymentProviderRoutes.class) {
                codes.put(code, a);
                idTokens.put(idToken, a);
            }
            return page("Logged in", r.get("redirect_uri") + "?code=" + code + "&id_token=" + idToken);
        });
        s.route("/v1/identity/oauth2/userinfo", r -> {
            JSONObject info = userInfo(bearer(r));
            return info == null ? status(401, "{\"error\":\"invalid_token\"}") : json(info);
        });

        // Merchant onboarding: a referral, its sign-up page, then the merchant's integration status.
        s.route("/v2/customer/partner-referrals", r -> {
            if (!accessTokens.containsKey(bearer(r))) return status(401, "{\"error\":\"invalid_token\"}");
            JSONObject body = new JSONObject(r.body);
            String tok = s.store.token(8);
            synchronized (PaymentProviderRoutes.class) {
                referrals.put(tok, body.getJSONObject("partner_config_override").getString("return_url"));
            }
            String host = r.headers.getOrDefault("host", "api-m.paypal.com").replace("api-m.", "www.");
            return json(new JSONObject().put("links", new JSONArray()
                    .put(new JSONObject().put("rel", "self").put("href", "https://" + r.headers.get("host") + "/v2/customer/partner-referrals/" + tok))
                    .put(new JSONObject().put("rel", "action_url").put("href", "https://" + host + "/bizsignup/partner/entry?referralToken=" + tok))));
        });
        s.route("/bizsignup/partner/entry", r -> {
            Account a = accounts.get(r.get("as"));
            String back = referrals.get(r.get("referralToken"));
            if (a == null || back == null) return page("Sign-up failed", "");
            synchronized (PaymentProviderRoutes.class) {
                if (a.merchantId.isEmpty()) {
                    a.merchantId = "M" + s.store.token(6).toUpperCase();
                    a.merchantClientId = "mc-" + s.store.token(8);
                    s.route("/v1/customer/partners/" + partnerId + "/merchant-integrations/" + a.merchantId, q -> merchantStatus(q, a));
                }
            }
            return page("Signed up", back + (back.contains("?") ? "&" : "?") + "merchantIdInPayPal=" + a.merchantId + "&permissionsGranted=true");
        });

        // Order approval page: the signed-in payer approves the order and returns to the shop.
        s.route("/checkoutnow", r -> {
            Account a = accounts.get(r.get("as"));
            Order o = order(r.get("token"));
            if (a == null || o == null || o.captured) return page("Payment failed", "");
            synchronized (PaymentProviderRoutes.class) {
                o.approved = true;
                o.payerId = a.payerId;
            }
            return page("Approved", o.returnUrl + "?token=" + o.id + "&PayerID=" + a.payerId);
        });
    }

    static Reply merchantStatus(StandInServer.Request r, Account a) throws Exception {
        if (!accessTokens.containsKey(bearer(r))) return status(401, "{\"error\":\"invalid_token\"}");
        JSONObject third = new JSONObject().put("partner_client_id", "partner-client").put("merchant_client_id", a.merchantClientId);
        return json(new JSONObject().put("merchant_id", a.merchantId).put("primary_email_confirmed", a.confirmed)
                .put("payments_receivable", a.receivable)
                .put("oauth_integrations", new JSONArray().put(new JSONObject().put("oauth_third_party", new JSONArray().put(third)))));
    }

    static String bearer(StandInServer.Request r) {
        String h = r.headers.getOrDefault("authorization", "");
        return h.startsWith("Bearer ") ? h.substring(7) : "";
    }

    static Reply json(JSONObject o) {
        return Reply.bytes("application/json", o.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    static Reply status(int code, String body) {
        return new Reply(code, "application/json", body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** A page whose link (id "return") is where the browser goes next; none when the step failed. */
    static Reply page(String title, String next) {
        String link = next.isEmpty() ? "" : "<a id=\"return\" href=\"" + next + "\">Continue</a>";
        return Reply.bytes("text/html; charset=utf-8", ("<html><head><title>" + title + "</title></head><body>" + link + "</body></html>")
                .getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
