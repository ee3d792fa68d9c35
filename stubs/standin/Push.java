/*
 * Part of the stand-in game server (see GameServer): push registration, achievements, tutorial,
 * the replies typed into a notification, and the home-screen widgets' API (/gods/wg_api).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Push {
    /** Titles and descriptions of the achievements the server knows; the rank is the tier after '_' (1 without). */
    static final String[][] ACHIEVEMENTS = {
            {"a10", "Gladiator", "Won ten arena fights."},
            {"sk5", "Skilled", "Learned five skills."},
            {"dth", "Undying", "Came back from the dead."},
            {"voice", "Heard", "Sent a voice to the hero."},
    };

    /** Answers the calls of this area, or null for a call that is not this area's. */
    static Object handle(World w, GameServer.Request r) throws Exception {
        World.Account a = r.account;
        switch (r.path) {
            case "/mob/notify_c2dm": {
                // a device drops its id also after its session has ended (at logout)
                String old = r.obj().optString("gcm_id_o", null), id = r.obj().optString("gcm_id", null);
                for (World.Account each : w.server.accounts.values()) {
                    if (old != null && old.equals(each.pushIds.get("gcm_id"))) {
                        each.pushIds.remove("gcm_id");
                    }
                }
                if (id != null && a != null) {
                    a.pushIds.put("gcm_id", id);
                } else if (id != null) {
                    return new JSONObject().put("status", "session_expired");
                }
                return GameServer.status("success", null);
            }
            case "/mob/ach_desc": {
                JSONObject ach = new JSONObject();
                for (int i = 0; i < r.arr().length(); i++) {
                    String id = r.arr().getString(i);
                    for (String[] known : ACHIEVEMENTS) {
                        if (id.equals(known[0]) || id.startsWith(known[0] + "_")) {
                            int rank = id.contains("_") ? Integer.parseInt(id.substring(id.indexOf('_') + 1)) : 1;
                            ach.put(id, new JSONObject().put("title", known[1]).put("desc", known[2]).put("rank", rank));
                        }
                    }
                }
                return GameServer.status("success", null).put("ach", ach);
            }
            case "/mob/mark_ach":
                for (int i = 0; i < r.arr().length(); i++) {
                    a.achievementsSeen.put(r.arr().getString(i), System.currentTimeMillis() / 1000);
                }
                return GameServer.status("success", null);
            case "/mob/tutn":
                a.tutorial = r.obj();
                return GameServer.status("success", null);
            default:
                if (r.path.startsWith("/mob/clear_gcm_badge/")) {
                    a.pushBadge = 0;
                    return GameServer.status("success", null);
                }
                return null;
        }
    }

    /** The achievements part of the hero state: progress by id (100 = done) and the ones the player has seen. */
    static void heroState(World.Account a, JSONObject state) throws JSONException {
        if (a.achievements.length() > 0) {
            state.put("gca", new JSONObject(a.achievements.toString())).put("gcak", new JSONObject(a.achievementsSeen.toString()));
        }
    }

    /** A login carries the device's push id: the server keeps it for the god. */
    static void atLogin(GameServer server, GameServer.Request r, Object reply) {
        String id = r.form.get("gcm_id");
        World.Account a = reply instanceof JSONObject ? server.sessions.get(((JSONObject) reply).optString("_session")) : null;
        if (a != null && id != null && !id.isEmpty()) {
            a.pushIds.put("gcm_id", id);
        }
    }

    /**
     * The widgets' API: the form's "id" is the widget key the login handed out. A "cmd" is a god command, "refresh"
     * renews an expired key; otherwise the hero, the forecast lines ("fc"), the latest diary line ("ns") and the
     * quest ("todo") are answered.
     */
    static Object widget(World w, GameServer.Request r) throws JSONException {
        World.Account a = null;
        for (World.Account each : w.server.accounts.values()) {
            if (each.widgetKey.equals(r.form.get("id"))) {
                a = each;
            }
        }
        if (a == null) {
            return new JSONObject().put("status", "invalid");
        }
        if (r.form.containsKey("cmd")) {
            return w.godCommand(a, new JSONObject().put("action", r.form.get("cmd")));
        }
        if (r.form.containsKey("refresh")) {
            a.widgetExpired = false;
            return GameServer.status("success", null);
        }
        JSONObject state = w.heroState(a), hero = state.getJSONObject("hero");
        String latest = a.diary.length() > 0 ? a.diary.getJSONObject(0).optString("msg") : "";
        JSONObject o = GameServer.status("success", null).put("expired", a.widgetExpired);
        for (String key : new String[] {"name", "health", "max_health", "godpower", "gold"}) {
            o.put(key, hero.get(key));
        }
        if (r.form.containsKey("fc")) {
            o.put("fc", new JSONArray().put(state.getJSONObject("news_from_field").optString("msg")).put(latest));
        }
        if (!latest.isEmpty()) {
            o.put("ns", latest);
        }
        if (r.form.containsKey("nw_2do")) {
            o.put("todo", hero.optString("quest"));
        }
        return o;
    }
}
