/*
 * Part of the server stand-in: profiles and social paths (reviews of posters and their level,
 * listing ratings, questions and answers on listings, a user's stories and listings, followers
 * and following lists, unfollow, profile views), kept in memory. Follows and stories are the
 * ones StoryRoutes keeps.
 */
package standin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.StandInServer.Reply;

public class PeopleRoutes {
    /** Reviews: poster id -> reviewer id -> "uid::name::stars::comments::ip::epoch" (text fields url-encoded). */
    public static final Map<String, Map<String, String>> reviews = new LinkedHashMap<>();
    /** Rating posted for a listing after a review: posting id -> {average, count}. */
    public static final Map<String, String[]> listingRatings = new LinkedHashMap<>();
    /** Questions by posting id, oldest first. */
    public static final Map<String, List<Question>> questions = new LinkedHashMap<>();
    private static int nextQuestionId = 1;
    /** Profile views: user id -> ids of the followers who viewed the profile. */
    public static final Map<String, Set<String>> profileViews = new LinkedHashMap<>();
    /** Reported users: user id -> ids of the users who reported them. */
    public static final Map<String, Set<String>> reportedUsers = new LinkedHashMap<>();

    public static class Question {
        public String id, askerId, askerName, text, ip, posterId, answer = "";
        public long time, answerTime;

        String line() {
            return askerId + "::" + askerName + "::" + text + "::" + ip + "::" + time + "::" + id + "::" + posterId
                    + "::" + answer + "::" + (answer.isEmpty() ? "" : "" + answerTime);
        }
    }

    static void register(StandInServer server) {
        Store store = server.store;

        // Reviews of a poster: a=r:1 lists them (o = poster); a=x:s:<stars>=_#t:<comments> writes one.
        server.route("/a/r.x", r -> {
            String posterId = r.get("o"), action = r.get("a");
            if (action.equals("r:1")) {
                synchronized (reviews) {
                    return Reply.text(String.join("\n", reviews.getOrDefault(posterId, new LinkedHashMap<>()).values()));
                }
            }
            Store.User u = store.authenticated(r.get("u"), r.get("k"));
            if (u == null) return Reply.text("error:Session expired. Please log in again.");
            if (u.emailValidated != 1) return Reply.text("error:Please validate your email address first.");
            if (store.byId(posterId) == null) return Reply.text("error:No such poster.");
            if (("" + u.id).equals(posterId)) return Reply.text("error:You cannot review yourself.");
            if (!action.startsWith("x:s:") || !action.contains("=_#t:")) return Reply.text("error:Bad request.");
            int stars = StoryRoutes.num(action.substring(4, action.indexOf("=_#t:")));
            if (stars < 1 || stars > 5) return Reply.text("error:Please choose 1 to 5 stars.");
            String comments = action.substring(action.indexOf("=_#t:") + 5);
            synchronized (reviews) {
                reviews.computeIfAbsent(posterId, k -> new LinkedHashMap<>()).put("" + u.id,
                        u.id + "::" + r.get("n") + "::" + stars + "::" + comments + "::127.0.0.1::" + System.currentTimeMillis() / 1000);
            }
            return Reply.text("result:ok");
        });

        // A poster's level (0..5), from the same action counts as the account's level screen.
        server.route("/s/r.x", r -> {
            Store.User u = store.byId(r.get("u"));
            if (u == null) return Reply.text("error:User not found.");
            int[] counts;
            synchronized (AccountRoutes.actionCounts) {
                counts = AccountRoutes.actionCounts.computeIfAbsent(u.id, k -> new int[21]).clone();
            }
            return Reply.text("s:" + AccountRoutes.level(counts));
        });

        // The average rating and count of a listing's poster, posted after a review.
        server.route("/l/ul.x", r -> {
            if (store.authenticated(r.get("u"), r.get("k")) == null) return Reply.text("error:Session expired. Please log in again.");
            if (r.get("p").isEmpty()) return Reply.text("error:No such listing.");
            synchronized (listingRatings) {
                listingRatings.put(r.get("p"), new String[]{r.get("s"), r.get("r")});
            }
            return Reply.text("result:ok");
        });

        // Questions on a listing: a=r:1 lists them (p = posting); a=q:<text> asks; a=a:<text> answers question q.
        server.route("/l/q.x", r -> {
            String postingId = r.get("p"), action = r.get("a");
            if (action.equals("r:1")) {
                List<String> out = new ArrayList<>();
                synchronized (questions) {
                    for (Question q : questions.getOrDefault(postingId, new ArrayList<>())) out.add(q.line());
                }
                return Reply.text(String.join("\n", out));
            }
            Store.User u = store.authenticated(r.get("u"), r.get("k"));
            if (u == null) return Reply.text("error:Session expired. Please log in again.");
            if (postingId.isEmpty()) return Reply.text("error:No such listing.");
            long now = System.currentTimeMillis() / 1000;
            synchronized (questions) {
                if (action.startsWith("q:")) {
                    if (u.emailValidated != 1) return Reply.text("error:Please validate your email address first.");
                    if (StoryRoutes.decode(action.substring(2)).trim().length() < 10) return Reply.text("error:Please type a longer question.");
                    Question q = new Question();
                    q.id = "" + nextQuestionId++;
                    q.askerId = "" + u.id;
                    q.askerName = r.get("n");
                    q.text = action.substring(2);
                    q.ip = "127.0.0.1";
                    q.time = now;
                    q.posterId = r.get("o");
                    questions.computeIfAbsent(postingId, k -> new ArrayList<>()).add(q);
                    return Reply.text("result:ok");
                }
                if (action.startsWith("a:")) {
                    for (Question q : questions.getOrDefault(postingId, new ArrayList<>())) {
                        if (!q.id.equals(r.get("q"))) continue;
                        if (!q.posterId.equals("" + u.id)) return Reply.text("error:Only the poster can answer.");
                        q.answer = action.substring(2);
                        q.answerTime = now;
                        return Reply.text("result:ok");
                    }
                    return Reply.text("error:No such question.");
                }
            }
            return Reply.text("error:Bad request.");
        });

        // A user's stories (newest first) and follower/following counts, one item per line.
        server.route("/st/user_s.x", r -> {
            Store.User u = store.byId(r.get("u"));
            if (u == null) return Reply.text("error:No such user.");
            List<String> out = new ArrayList<>();
            synchronized (StoryRoutes.stories) {
                for (StoryRoutes.Story s : StoryRoutes.stories.values())
                    if (s.userId == u.id) out.add(0, StoryRoutes.record(store, s, StoryRoutes.num(r.get("max_comments"))));
                return Reply.text((out.isEmpty() ? "" : "stories:" + String.join(StoryRoutes.STORY_SEP, out) + "\n")
                        + "n_followers:" + followers("" + u.id).size() + "\nn_following:"
                        + StoryRoutes.follows.getOrDefault("" + u.id, new LinkedHashSet<>()).size());
            }
        });

        // A user's active listings, one flat "key":"value" line each (text fields url-encoded).
        server.route("/a/ut.x", r -> {
            StringBuilder out = new StringBuilder();
            synchronized (ListingRoutes.listings) {
                for (Map<String, String> l : ListingRoutes.listings.values()) {
                    if (!r.get("u").equals(l.get("user_id"))) continue;
                    StringBuilder line = new StringBuilder();
                    for (Map.Entry<String, String> e : l.entrySet()) {
                        boolean text = e.getKey().matches("title|text|location|notes");
                        line.append(line.length() == 0 ? "" : ",").append('"').append(e.getKey()).append("\":\"")
                                .append(text ? enc(e.getValue()) : e.getValue()).append('"');
                    }
                    out.append(line).append('\n');
                }
            }
            return Reply.text(out.toString());
        });

        // A follower looked at a profile: u = viewer, f = profile.
        server.route("/st/slc.x", r -> {
            if (store.byId(r.get("u")) == null || store.byId(r.get("f")) == null) return Reply.text("error:No such user.");
            synchronized (StoryRoutes.stories) {
                profileViews.computeIfAbsent(r.get("f"), k -> new LinkedHashSet<>()).add(r.get("u"));
            }
            return Reply.text("result:ok");
        });

        // A user reported for inappropriate postings: u = reporter, p = reported user.
        server.route("/st/fpr.x", r -> {
            if (store.byId(r.get("u")) == null || store.byId(r.get("p")) == null) return Reply.text("error:No such user.");
            synchronized (StoryRoutes.stories) {
                reportedUsers.computeIfAbsent(r.get("p"), k -> new LinkedHashSet<>()).add(r.get("u"));
            }
            return Reply.text("result:ok");
        });

        // The ids following u, as "followers::12:34:".
        server.route("/st/flrs.x", r -> {
            synchronized (StoryRoutes.stories) {
                Set<String> ids = followers(r.get("u"));
                return Reply.text("followers::" + (ids.isEmpty() ? "" : String.join(":", ids) + ":"));
            }
        });

        // Details of listed users (l = "12:34"): "info:id:#followers:#following:#name:#place", names url-encoded.
        server.route("/st/ulist_details.x", r -> {
            StringBuilder out = new StringBuilder();
            synchronized (StoryRoutes.stories) {
                for (String id : r.get("l").split(":")) {
                    Store.User u = store.byId(id);
                    if (u == null) continue;
                    out.append("info:").append(u.id).append(":#").append(followers("" + u.id).size()).append(":#")
                            .append(StoryRoutes.follows.getOrDefault("" + u.id, new LinkedHashSet<>()).size()).append(":#")
                            .append(enc(u.fullName)).append(":#").append(enc(u.cityState.isEmpty() ? "null, " : u.cityState)).append('\n');
                }
            }
            return Reply.text(out.toString());
        });

        // Unfollow (encrypted fields: session_id, user_id, unfollow).
        server.route("/st/uf.x", r -> {
            Map<String, String> f = store.decrypt(r.get("e"));
            Store.User u = StoryRoutes.session(store, f.get("user_id"), f.get("session_id"));
            if (u == null) return Reply.text("error:Session expired");
            synchronized (StoryRoutes.stories) {
                Set<String> mine = StoryRoutes.follows.get("" + u.id);
                if (mine == null || !mine.remove(f.getOrDefault("unfollow", ""))) return Reply.text("error:Not following this user.");
            }
            return Reply.text("result:ok");
        });
    }

    /** The ids that follow a user (call holding the StoryRoutes.stories lock). */
    static Set<String> followers(String userId) {
        Set<String> out = new LinkedHashSet<>();
        for (Map.Entry<String, Set<String>> e : StoryRoutes.follows.entrySet())
            if (e.getValue().contains(userId)) out.add(e.getKey());
        return out;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }
}
