/*
 * Part of the server stand-in: stories, their images, comments, likes, views, follows and
 * reports (the /st/ paths), kept in memory.
 *
 * A story record is "key=::=value" fields joined by FIELD_SEP; a list of them is joined by
 * STORY_SEP (the app's AppUtils.fieldSeparator and AppUtils.storySeparator). Text fields travel
 * url-encoded. A comment row is "commentId:userId:unixTime:urlEnc(firstName):urlEnc(text)";
 * rows are joined by "##".
 */
package standin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.StandInServer.Reply;

public class StoryRoutes {
    static final String FIELD_SEP = "~=#:~";
    static final String STORY_SEP = "~==~";

    public static class Story {
        public String id, text, photoId = "";
        public int userId;
        public long timestamp;
        public boolean inDating;
        public final Set<String> likes = new LinkedHashSet<>();
        public final Set<String> viewers = new LinkedHashSet<>();
        public final List<String> comments = new ArrayList<>();
        public final Set<String> reports = new LinkedHashSet<>();
    }

    /** Stories by id, oldest first. */
    public static final Map<String, Story> stories = new LinkedHashMap<>();
    /** Follows: user id -> ids followed. */
    public static final Map<String, Set<String>> follows = new HashMap<>();
    /** Uploaded story images by story id. */
    public static final Map<String, byte[]> images = new HashMap<>();
    private static int nextCommentId = 1;

    static void register(StandInServer server) {
        Store store = server.store;

        server.route("/st/uq.x", r -> {
            synchronized (stories) {
                return Reply.text("unique:" + (stories.containsKey(r.get("story_id")) || images.containsKey(r.get("story_id")) ? 0 : 1));
            }
        });

        server.route("/st/si_fileupload.x", r -> {
            String id = r.get("story_id");
            byte[] data = r.files.get("image");
            if (id.isEmpty() || data == null || data.length == 0) return Reply.text("error:no image");
            synchronized (stories) {
                images.put(id, data);
            }
            server.route("/si/" + id + "/f/1", q -> {
                synchronized (stories) {
                    byte[] img = images.get(id);
                    return img == null ? null : Reply.bytes("image/jpeg", img);
                }
            });
            return Reply.text("result:ok");
        });

        server.route("/st/di.x", r -> {
            synchronized (stories) {
                if (!stories.containsKey(r.get("story_id"))) images.remove(r.get("story_id"));
            }
            return Reply.text("result:ok");
        });

        // a new story (encrypted fields)
        server.route("/st/us.x", r -> {
            Map<String, String> f = store.decrypt(r.get("e"));
            Store.User u = session(store, f.get("user_id"), f.get("session_id"));
            if (u == null) return Reply.text("error:Session expired");
            String text = decode(f.get("story_text")).trim();
            if (text.isEmpty()) return Reply.text("error:Your story is empty.");
            synchronized (stories) {
                String id = f.getOrDefault("story_id", "");
                if (id.isEmpty() || stories.containsKey(id)) return Reply.text("error:This story id is taken.");
                Story s = new Story();
                s.id = id;
                s.text = text;
                s.userId = u.id;
                s.timestamp = System.currentTimeMillis() / 1000;
                s.inDating = "1".equals(f.get("in_dating"));
                if ("1".equals(f.get("has_image")) && images.containsKey(id)) s.photoId = "1:" + f.getOrDefault("img_server", "");
                stories.put(id, s);
            }
            return Reply.text("result:ok");
        });

        // a reply to a story (encrypted fields)
        server.route("/st/urs.x", r -> {
            Map<String, String> f = store.decrypt(r.get("e"));
            Store.User u = session(store, f.get("user_id"), f.get("session_id"));
            if (u == null) return Reply.text("error:Session expired");
            String text = f.getOrDefault("response_text", "");
            synchronized (stories) {
                Story s = stories.get(f.getOrDefault("story_id", ""));
                if (s == null || decode(text).trim().isEmpty()) return Reply.text("comment_id:0");
                int id = nextCommentId++;
                s.comments.add(id + ":" + u.id + ":" + System.currentTimeMillis() / 1000 + ":"
                        + enc(decode(f.getOrDefault("commenter_first_name", ""))) + ":" + enc(decode(text)));
                return Reply.text("comment_id:" + id);
            }
        });

        // the public feed, newest first; listing a story to a signed-in user counts a view
        server.route("/st/ls.x", r -> {
            int from = num(r.get("f")), n = num(r.get("n")), maxComments = num(r.get("max_comments"));
            boolean inDating = "1".equals(r.get("in_dating"));
            List<Story> all = new ArrayList<>();
            synchronized (stories) {
                for (Story s : stories.values()) if (s.inDating == inDating) all.add(0, s);
                List<String> out = new ArrayList<>();
                for (int i = from; i < all.size() && i < from + n; i++) {
                    Story s = all.get(i);
                    if (!r.get("u").isEmpty() && !r.get("u").equals("" + s.userId)) s.viewers.add(r.get("u"));
                    out.add(record(store, s, maxComments));
                }
                return Reply.text("stories:" + String.join(STORY_SEP, out));
            }
        });

        // the signed-in user's own stories
        server.route("/st/rs.x", r -> {
            Store.User u = session(store, r.get("u"), r.get("s"));
            if (u == null) return Reply.text("error:Session expired");
            List<String> out = new ArrayList<>();
            synchronized (stories) {
                for (Story s : stories.values()) if (s.userId == u.id) out.add(0, record(store, s, num(r.get("max_comments"))));
            }
            return Reply.text(out.isEmpty() ? "no stories" : "stories:" + String.join(STORY_SEP, out));
        });

        server.route("/st/ds.x", r -> {
            Store.User u = session(store, r.get("u"), r.get("s"));
            if (u == null) return Reply.text("error:Session expired");
            synchronized (stories) {
                Story s = stories.get(r.get("i"));
                if (s == null || s.userId != u.id) return Reply.text("error:No such story.");
                stories.remove(s.id);
                images.remove(s.id);
            }
            return Reply.text("result:ok");
        });

        // a story's comments, oldest first, in pages
        server.route("/st/lc.x", r -> {
            synchronized (stories) {
                Story s = stories.get(r.get("s"));
                if (s == null) return Reply.text("error:No such story.");
                int from = num(r.get("f")), n = num(r.get("n"));
                List<String> page = s.comments.subList(Math.min(from, s.comments.size()), Math.min(from + n, s.comments.size()));
                return Reply.text("comments:" + String.join("##", page));
            }
        });

        // like (encrypted fields); one like per user and story
        server.route("/st/al.x", r -> {
            Map<String, String> f = store.decrypt(r.get("e"));
            Store.User u = session(store, f.get("user_id"), f.get("session_id"));
            if (u == null) return Reply.text("error:Session expired");
            synchronized (stories) {
                Story s = stories.get(f.getOrDefault("story_id", ""));
                if (s == null) return Reply.text("error:No such story.");
                if (s.userId != u.id) s.likes.add("" + u.id);
                return Reply.text("n_likes:" + s.likes.size());
            }
        });

        // follow (encrypted fields)
        server.route("/st/nf.x", r -> {
            Map<String, String> f = store.decrypt(r.get("e"));
            Store.User u = session(store, f.get("user_id"), f.get("session_id"));
            if (u == null) return Reply.text("error:Session expired");
            String other = f.getOrDefault("to_follow", "");
            if (store.byId(other) == null || other.equals("" + u.id)) return Reply.text("error:No such user.");
            synchronized (stories) {
                follows.computeIfAbsent("" + u.id, k -> new LinkedHashSet<>()).add(other);
            }
            return Reply.text("result:ok");
        });

        // the ids a user follows, as ":12:34:"
        server.route("/st/rf.x", r -> {
            synchronized (stories) {
                Set<String> ids = follows.getOrDefault(r.get("u"), new LinkedHashSet<>());
                return Reply.text("following::" + (ids.isEmpty() ? "" : String.join(":", ids) + ":"));
            }
        });

        // report a story
        server.route("/st/fs.x", r -> {
            synchronized (stories) {
                Story s = stories.get(r.get("s"));
                if (s == null) return Reply.text("error:No such story.");
                s.reports.add(r.get("u"));
            }
            return Reply.text("result:ok");
        });
    }

    /** The user whose id and current session id these are, or null. */
    static Store.User session(Store store, String userId, String sessionId) {
        Store.User u = store.byId(userId == null ? "" : userId);
        if (u == null || sessionId == null || sessionId.isEmpty() || !sessionId.equals(u.sessionId)) return null;
        return u.sessionExpiry < System.currentTimeMillis() / 1000 ? null : u;
    }

    static String record(Store store, Story s, int maxComments) {
        Store.User poster = store.byId("" + s.userId);
        int followers = 0;
        for (Set<String> f : follows.values()) if (f.contains("" + s.userId)) followers++;
        List<String> shown = s.comments.subList(Math.max(0, s.comments.size() - maxComments), s.comments.size());
        List<String> f = new ArrayList<>();
        f.add("story_id=::=" + s.id);
        f.add("story_text=::=" + enc(s.text));
        f.add("user_id=::=" + s.userId);
        f.add("full_name=::=" + enc(poster == null ? "" : poster.fullName));
        f.add("photo_id=::=" + s.photoId);
        f.add("timestamp=::=" + s.timestamp);
        f.add("in_dating=::=" + (s.inDating ? 1 : 0));
        f.add("n_likes=::=" + s.likes.size());
        f.add("n_views=::=" + s.viewers.size());
        f.add("n_followers=::=" + followers);
        f.add("n_comments=::=" + s.comments.size());
        f.add("combined_comments=::=" + String.join("##", shown));
        return String.join(FIELD_SEP, f);
    }

    static int num(String s) {
        try {
            return Math.max(0, Integer.parseInt(s.trim()));
        } catch (Exception e) {
            return 0;
        }
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static String decode(String s) {
        try {
            return java.net.URLDecoder.decode(s == null ? "" : s, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return s;
        }
    }
}
