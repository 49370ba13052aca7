/*
 * Part of the server stand-in: one message to a user (/m.x) and the image paths the app builds
 * (listing photos /ph/..., profile photos /ff/... and /fx/...).
 */
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import standin.StandInServer.Reply;

public class MediaRoutes {

    /** A message one user sent another, as posted. */
    public static class Message {
        public final int from, to;
        public final String text, type, postingTitle, postingUrl;
        public final long time;

        Message(int from, int to, String text, String type, String postingTitle, String postingUrl) {
            this.from = from;
            this.to = to;
            this.text = text;
            this.type = type;
            this.postingTitle = postingTitle;
            this.postingUrl = postingUrl;
            this.time = System.currentTimeMillis() / 1000;
        }
    }

    /** Every message sent, oldest first (shared with the other areas' paths; lock on the list). */
    public static final List<Message> messages = new ArrayList<>();

    /** Uploaded image bytes by path (e.g. "/ph/123/1w"); paths not here get a generated picture. */
    public static final Map<String, byte[]> images = new HashMap<>();

    static void register(StandInServer server) {
        Store store = server.store;

        // One message: "p" holds url-encoded "key:value" fields joined by "#_=#"; m and n are
        // url-encoded once more. The sender is checked by id and key.
        server.route("/m.x", r -> {
            Map<String, String> f = new HashMap<>();
            for (String field : URLDecoder.decode(r.get("p"), StandardCharsets.UTF_8).split("#_=#", -1)) {
                int c = field.indexOf(':');
                if (c > 0) f.put(field.substring(0, c), field.substring(c + 1));
            }
            Store.User from = store.authenticated(f.getOrDefault("u", ""), f.getOrDefault("k", ""));
            if (from == null) return Reply.text("error:Please log in again");
            Store.User to = store.byId(f.getOrDefault("o", ""));
            if (to == null) return Reply.text("error:No such user");
            String text = URLDecoder.decode(f.getOrDefault("m", ""), StandardCharsets.UTF_8);
            if (text.trim().isEmpty()) return Reply.text("error:Empty message");
            synchronized (messages) {
                messages.add(new Message(from.id, to.id, text, f.getOrDefault("t", ""), f.getOrDefault("p", ""), f.getOrDefault("r", "")));
            }
            return Reply.text("result:ok");
        });

        // Listing photos: the uploaded picture, else one generated from the path.
        server.route("/ph/*", r -> image(r.path, true));
        // Profile photos /ff/<uid>/<nnnn> and /fx/<uid>/<nnnn>: only for users who have one.
        StandInServer.Route profile = r -> {
            String[] parts = r.path.split("/");
            Store.User u = parts.length > 2 ? store.byId(parts[2]) : null;
            return u == null || u.hasPhoto == 0 ? null : image(r.path, true);
        };
        server.route("/ff/*", profile);
        server.route("/fx/*", profile);
    }

    private static Reply image(String path, boolean generate) throws Exception {
        byte[] stored;
        synchronized (images) {
            stored = images.get(path);
        }
        if (stored != null) return Reply.bytes("image/jpeg", stored);
        if (!generate) return null;
        // a small picture in a colour taken from the path, so different photos differ
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Color c = new Color(path.hashCode() & 0xFFFFFF);
        for (int y = 0; y < 48; y++)
            for (int x = 0; x < 64; x++) img.setRGB(x, y, (x < 32) == (y < 24) ? c.getRGB() : c.darker().getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return Reply.bytes("image/jpeg", out.toByteArray());
    }
}
