/*
 * Part of the server stand-in: account, session and device paths.
 */
package standin;

import standin.StandInServer.Reply;

class AccountRoutes {
    static void register(StandInServer server) {
        Store store = server.store;
        // The app's activity ping: keeps the device's messaging token with the user it runs for.
        server.route("/st/d_act.x", r -> {
            if (r.get("d").isEmpty()) return Reply.text("error:no device");
            synchronized (store) {
                store.devices.put(r.get("d"), r.get("u"));
            }
            return Reply.text("result:ok");
        });
    }
}
