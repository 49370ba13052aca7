/*
 * Part of the server stand-in: conversations and their messages between two users
 * (/m.x sends, /msg/msg.x lists, /msg/cnv.x reads one, /msg/arc.x archives).
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import standin.StandInServer.Reply;

public class MessagingRoutes {
    static final String FS = "~=#:~", RS = "#_!_#";
    static final int PAGE = 20;

    public static class Message {
        public final String from, to, text;
        public final long time;

        Message(String from, String to, String text, long time) {
            this.from = from;
            this.to = to;
            this.text = text;
            this.time = time;
        }
    }

    public static class Conversation {
        public final String id, user1, user2, postingId, postingTitle, postingUrl;
        public final List<Message> messages = new ArrayList<>();
        long user1LastViewed, user2LastViewed;

        Conversation(String id, String user1, String user2, String postingId, String postingTitle, String postingUrl) {
            this.id = id;
            this.postingUrl = postingUrl;
            this.user1 = user1;
            this.user2 = user2;
            this.postingId = postingId;
            this.postingTitle = postingTitle;
        }

        boolean has(String user) {
            return user1.equals(user) || user2.equals(user);
        }
    }

    public static final Map<String, Conversation> conversations = new LinkedHashMap<>();
    /** user id -> archived conversation ids */
    public static final Map<String, Set<String>> archived = new HashMap<>();

    /** The conversation two users have, or null. */
    public static Conversation between(String a, String b) {
        synchronized (conversations) {
            for (Conversation c : conversations.values()) if (c.has(a) && c.has(b)) return c;
        }
        return null;
    }

    /** The push data the server sends the recipient of each message, oldest first (a test hands them to the app). */
    public static final List<Map<String, String>> pushes = new ArrayList<>();
    /** Uploaded message photos by name ("<id>.<w>-<h>"), served at /mp/<name>.jpg. */
    public static final Map<String, byte[]> photos = new HashMap<>();

    /**
     * Stores a message in conversation convId (a new one when the sender has no such conversation) and
     * queues its push: params = url-encoded text::conversation id::posting id::sender id::recipient id::message id.
     */
    public static Conversation send(Store store, String convId, Store.User from, Store.User to, String text, String postingId, String title, String url) {
        synchronized (conversations) {
            Conversation conv = conversations.get(convId);
            if (conv == null || !conv.has("" + from.id)) {
                conv = new Conversation(store.token(6), "" + from.id, "" + to.id, postingId, title, url);
                conversations.put(conv.id, conv);
            }
            conv.messages.add(new Message("" + from.id, "" + to.id, text, System.currentTimeMillis() / 1000));
            Map<String, String> push = new HashMap<>();
            push.put("title", from.fullName);
            push.put("body", text);
            push.put("params", String.join("::", URLEncoder.encode(text, StandardCharsets.UTF_8), conv.id, conv.postingId, "" + from.id, "" + to.id,
                    Base64.getEncoder().encodeToString((conv.id + "/" + conv.messages.size()).getBytes(StandardCharsets.UTF_8))));
            pushes.add(push);
            return conv;
        }
    }

    static void register(StandInServer server) {
        Store store = server.store;
        server.route("/m.x", r -> {
            Map<String, String> f = new HashMap<>();
            for (String part : URLDecoder.decode(r.get("p"), StandardCharsets.UTF_8).split("#_=#")) {
                int c = part.indexOf(':');
                if (c > 0) f.put(part.substring(0, c), part.substring(c + 1));
            }
            Store.User from = store.authenticated(f.getOrDefault("u", ""), f.getOrDefault("k", ""));
            if (from == null) return Reply.text("error:Session expired. Please log in again.");
            Store.User to = store.byId(f.getOrDefault("o", ""));
            String text = URLDecoder.decode(f.getOrDefault("m", ""), StandardCharsets.UTF_8);
            if (to == null || text.isEmpty()) return Reply.text("error:Message not sent.");
            Conversation conv = send(store, f.getOrDefault("c", ""), from, to, text, f.getOrDefault("y", ""), f.getOrDefault("p", ""), f.getOrDefault("r", ""));
            return Reply.text("result:ok\nc:" + conv.id);
        });
        server.route("/msg/msg.x", r -> {
            Store.User u = store.byId(r.get("u"));
            if (u == null || !u.sessionId.equals(r.get("s"))) return Reply.text("Session expired");
            StringBuilder sb = new StringBuilder();
            synchronized (conversations) {
                for (Conversation c : conversations.values()) {
                    if (!c.has("" + u.id) || c.messages.isEmpty()) continue;
                    Message last = c.messages.get(c.messages.size() - 1);
                    long user1LastResponse = 0;
                    for (Message m : c.messages) if (m.from.equals(c.user1)) user1LastResponse = m.time;
                    Store.User a = store.byId(c.user1), b = store.byId(c.user2);
                    String[] fields = {c.id, c.user1, c.user2, "", "" + user1LastResponse, "" + c.user1LastViewed, "" + c.user2LastViewed, "", "",
                            c.postingId, c.postingTitle, a.fullName, a.cityState, "0", b.fullName, b.cityState, "0", last.text, last.from, "" + last.time};
                    if (sb.length() > 0) sb.append(RS);
                    sb.append(String.join(FS, fields));
                }
            }
            return Reply.text(sb + ":done:");
        });
        server.route("/msg/cnv.x", r -> {
            Store.User u = store.byId(r.get("u"));
            if (u == null || !u.sessionId.equals(r.get("s"))) return Reply.text("Session expired");
            synchronized (conversations) {
                Conversation c = conversations.get(r.get("c"));
                if (c == null || !c.has("" + u.id)) return Reply.text("error:No such conversation.:done:");
                long now = System.currentTimeMillis() / 1000;
                if (c.user1.equals("" + u.id)) c.user1LastViewed = now;
                else c.user2LastViewed = now;
                // newest first, from the offset the app has already loaded
                int skip = Math.max(0, Integer.parseInt("0" + r.get("i").replaceAll("\\D", "")));
                List<String> records = new ArrayList<>();
                int n = 0;
                for (int i = c.messages.size() - 1 - skip; i >= 0 && n < PAGE; i--, n++) {
                    Message m = c.messages.get(i);
                    records.add(String.join(FS, m.from, m.to, "" + m.time, m.text));
                }
                records.add("N_MESSAGES:" + n + "::TOTAL_MESSAGES:" + c.messages.size());
                return Reply.text(String.join(RS, records) + RS + ":done:");
            }
        });
        // A message photo: "image" is a JPEG data URI; the reply names it by its size, and /mp/<id>.<w>-<h>.jpg serves it.
        server.route("/i/msg_pu.x", r -> {
            String data = r.get("image"), id = r.get("id");
            if (!data.startsWith("data:image/jpeg;base64,") || !id.matches("[A-Za-z0-9]+")) return Reply.text("error:no image");
            byte[] jpeg = Base64.getMimeDecoder().decode(data.substring(data.indexOf(',') + 1));
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(jpeg));
            if (img == null) return Reply.text("error:not an image");
            String size = img.getWidth() + "-" + img.getHeight();
            synchronized (photos) {
                photos.put(id + "." + size, jpeg);
            }
            return Reply.text("result:" + size + "\n");
        });
        server.route("/mp/*", r -> {
            synchronized (photos) {
                byte[] jpeg = photos.get(r.path.substring("/mp/".length()).replaceFirst("\\.jpg$", ""));
                return jpeg == null ? null : Reply.bytes("image/jpeg", jpeg);
            }
        });
        server.route("/msg/arc.x", r -> {
            synchronized (conversations) {
                Set<String> mine = archived.computeIfAbsent(r.get("u"), k -> new HashSet<>());
                switch (r.get("a")) {
                    case "2":
                        return Reply.text(String.join("\n", mine) + "\n:done:");
                    case "1":
                        mine.add(r.get("c"));
                        return Reply.text("result:ok");
                    case "0":
                        mine.remove(r.get("c"));
                        return Reply.text("result:ok");
                    default:
                        return Reply.text("error:Unknown action.");
                }
            }
        });
    }
}
