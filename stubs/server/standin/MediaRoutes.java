/*
 * Part of the server stand-in: the image paths the app builds
 * (listing photos /ph/..., profile photos /ff/... and /fx/...).
 */
package standin;

import java.util.HashMap;
import java.util.Map;

import standin.StandInServer.Reply;

public class MediaRoutes {

    /** Uploaded image bytes by path (e.g. "/ph/123/1w"); paths not here get no picture. */
    public static final Map<String, byte[]> images = new HashMap<>();

    static void register(StandInServer server) {
        Store store = server.store;

        // Listing photos: the uploaded picture, else none.
        server.route("/ph/*", r -> image(r.path));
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

    private static Reply image(String path) {
        byte[] stored;
        synchronized (images) {
            stored = images.get(path);
        }
        return stored == null ? null : Reply.bytes("image/jpeg", stored);
    }
}
