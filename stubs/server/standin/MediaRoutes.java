/*
 * Part of the server stand-in: the image paths the app builds
 * (listing photos /ph/..., profile photos /ff/... and /fx/...).
 */
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import standin.StandInServer.Reply;

public class MediaRoutes {

    /** Uploaded image bytes by path (e.g. "/ph/123/1w"); paths not here get a generated picture. */
    public static final Map<String, byte[]> images = new HashMap<>();

    static void register(StandInServer server) {
        Store store = server.store;

        // Listing photos: the uploaded picture, else one generated from the path.
        server.route("/ph/*", r -> image(r.path, true));
        // Profile photos /ff/<uid>/<nnnn> and /fx/<uid>/<nnnn>: the one the user uploaded (/i/pu.x).
        StandInServer.Route profile = r -> {
            String[] parts = r.path.split("/");
            Store.User u = parts.length > 2 ? store.byId(parts[2]) : null;
            byte[] photo;
            synchronized (DatingRoutes.photos) {
                photo = u == null || u.hasPhoto == 0 ? null : DatingRoutes.photos.get(u.id);
            }
            return photo == null ? null : Reply.bytes("image/jpeg", photo);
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
