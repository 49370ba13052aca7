/*
 * Part of the server stand-in: each user's blocked users (/a/b.x: a=b block, a=u unblock, a=l list).
 */
package standin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import standin.StandInServer.Reply;

public class BlockRoutes {
    /** user id -> ids that user blocked */
    public static final Map<Integer, Set<Integer>> blocked = new LinkedHashMap<>();

    static void register(StandInServer server) {
        Store store = server.store;
        server.route("/a/b.x", r -> {
            Store.User u = store.authenticated(r.get("u"), r.get("k"));
            if (u == null) return Reply.text("error:Session expired. Please log in again.");
            synchronized (blocked) {
                Set<Integer> mine = blocked.computeIfAbsent(u.id, k -> new LinkedHashSet<>());
                String action = r.get("a");
                if (action.equals("l")) {
                    StringBuilder sb = new StringBuilder("result:ok");
                    for (int id : mine) {
                        Store.User o = store.byId("" + id);
                        String name = o == null ? "" : o.fullName, place = o == null ? "" : o.cityState;
                        sb.append('\n').append(id).append(':').append(enc(name)).append(',').append(enc(place));
                    }
                    return Reply.text(sb.toString());
                }
                Store.User other = store.byId(r.get("o"));
                if (other == null) return Reply.text("error:No such user.");
                if (action.equals("b")) mine.add(other.id);
                else if (action.equals("u")) mine.remove(other.id);
                else return Reply.text("error:Unknown action.");
                return Reply.text("result:ok");
            }
        });
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
