/*
 * Part of the stand-in game server (see GameServer): the Inventory, Pantheons and Menu tabs, about, hints, pages, feedback, app update.
 * Items are activated from the account's inventory (godpower spent, arena limits), pantheon positions are the god's
 * ranks among the server's accounts, hints come from the small catalogue below, log
 * lines are kept as sent, the game's web pages are answered as small HTML pages, and the app's package is served.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Menu {
    /** Pantheons: group, name, id, link, and the hero field that ranks the gods in it. */
    static final String[][] PANTHEONS = {
            {"Wealth", "Gold", "1", "gold", "gold"}, {"Wealth", "Builders", "2", "builders", "bricks_cnt"},
            {"Might", "Arena", "3", "arena", "arena_won"}, {"Might", "Hunters", "4", "hunters", "monsters_killed"}};
    /** Hints: id, caption, text, link, and what the "?" of a row with this hint opens (type:value). */
    static final String[][] HINTS = {
            {"inventory", "Inventory", "The hero carries his loot here. Items marked @ can be activated.", "wiki/Inventory", "hint:inventory"},
            {"equipment", "Equipment", "What the hero wears and fights with.", null, "text:What the hero wears and fights with."},
            {"pantheons", "Pantheons", "The gods' places in the pantheons.", null, "url:/pantheon"},
            {"relic_examine", "Relics", "Relics are activated by the hero himself.", null, "wiki:Relics"}};
    /** The game's web pages that the app opens in its browser. */
    static final String[] PAGES = {"/announcements", "/news", "/forums", "/ideabox", "/help/", "/pantheon", "/wiki", "/gods/"};

    /** Answers the calls of this area, or null for a call that is not this area's. */
    static Object handle(World w, GameServer.Request r) throws Exception {
        World.Account a = r.account;
        for (String page : PAGES) {
            if (r.method.equals("GET") && r.path.startsWith(page) && !r.path.startsWith("/gods/wg_api")) {
                a.calls.add(r.path);
                return "<html><head><title>" + r.path + "</title></head><body><p>" + a.god + "</p></body></html>";
            }
        }
        String path = r.path.startsWith("/mob/hint_resolve/") ? "/mob/hint_resolve/" : r.path;
        switch (path) {
            case "/mob/activate_item":
                a.calls.add(path);
                return activate(a, r.obj().optString("id"));
            case "/mob/panth_pos":
                a.calls.add(path);
                return pantheons(w, a);
            case "/mob/hints": {
                a.calls.add(path);
                JSONArray ids = new JSONArray();
                JSONObject hints = new JSONObject();
                for (int i = 0; i < r.arr().length(); i++) {
                    for (String[] h : HINTS) {
                        if (h[0].equals(r.arr().optString(i))) {
                            ids.put(h[0]);
                            hints.put(h[0], new JSONObject().put("capt", h[1]).put("msg", h[2]).putOpt("url", h[3] == null ? null : w.server.host() + "/" + h[3]));
                        }
                    }
                }
                return GameServer.status("success", null).put("ids", ids).put("hints", hints);
            }
            case "/mob/hint_resolve/": {
                a.calls.add(r.path);
                for (String[] h : HINTS) {
                    if (r.path.endsWith("/" + h[0])) {
                        String[] t = h[4].split(":", 2);
                        return GameServer.status("success", null).put("hint", new JSONArray().put(t[0]).put(t[1]));
                    }
                }
                return GameServer.status("error", "No such hint.");
            }
            case "/mob/slg":
                a.logs.add(r.obj().optString("t") + " " + r.obj().optString("s"));
                return GameServer.status("success", null);
            default:
                return null;
        }
    }

    /** What the hero state (GET /mob/hero) shows of this area: equipment, hints, the inventory's serial. */
    static void heroState(World.Account a, JSONObject o) throws JSONException {
        o.getJSONObject("hero").put("inventory_serial", a.inventory.toString().hashCode()).put("inventory_num", a.inventory.length());
        o.put("equipment", new JSONObject(a.equipment.toString())).put("hints", new JSONArray(a.hints));
    }

    /** Activates an item of the hero's inventory, as the game allows it. */
    static JSONObject activate(World.Account a, String name) throws JSONException {
        JSONObject item = a.inventory.optJSONObject(name);
        if (item == null) {
            return GameServer.status("error", "The hero has no such item.");
        }
        boolean arena = a.hero.optBoolean("arena_fight"), dungeon = arena && "dungeon".equals(a.hero.optString("fight_type"));
        boolean byUser = item.optBoolean("activate_by_user"), onArena = item.optBoolean("activate_on_arena");
        if (!(byUser && !arena || onArena && arena && !dungeon)) {
            return GameServer.status("error", "This item cannot be activated now.");
        }
        int gp = a.hero.optInt("godpower"), cost = item.optInt("needs_godpower");
        if (gp < cost) {
            return GameServer.status("error", "Not enough godpower.");
        }
        a.hero.put("godpower", gp - cost);
        if (item.optInt("cnt", 1) > 1) {
            item.put("cnt", item.optInt("cnt", 1) - 1);
        } else {
            a.inventory.remove(name);
        }
        World.addDiary(a, a.heroName + " activated the " + name + ".");
        return GameServer.status("success", null).put("display_string", "The " + name + " is activated.");
    }

    /** The god's places in the pantheons: the rank among all gods by the pantheon's field ("—" while it is 0). */
    static JSONObject pantheons(World w, World.Account a) throws JSONException {
        JSONArray groups = new JSONArray();
        JSONObject group = null;
        for (String[] p : PANTHEONS) {
            if (group == null || !group.getString("group_name").equals(p[0])) {
                group = new JSONObject().put("group_name", p[0]).put("pantheons", new JSONArray());
                groups.put(group);
            }
            int value = a.hero.optInt(p[4]), position = 1;
            for (World.Account other : w.server.accounts.values()) {
                position += other.hero.optInt(p[4]) > value ? 1 : 0;
            }
            group.getJSONArray("pantheons").put(new JSONObject().put("id", Integer.parseInt(p[2])).put("name", p[1])
                    .put("position", value > 0 ? (Object) position : "—").put("l", p[3]));
        }
        return GameServer.status("success", null).put("groups", groups);
    }

    /** The app's package file (no session needed). */
    static Object download(GameServer server, GameServer.Request r) {
        return r.path.equals("/download/dalvalio.apk") ? server.appFile : null;
    }
}
