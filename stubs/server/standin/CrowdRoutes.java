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

    public static final Map<String, Campaign> campaigns = new LinkedHashMap<>();
    private static int nextCampaign = 501;

    static void register(StandInServer server) {
        Store store = server.store;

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
