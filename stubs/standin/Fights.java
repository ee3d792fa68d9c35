/*
 * Part of the stand-in game server (see GameServer): the fight tabs: duel, dungeon, sail, royale.
 * The fight's state beside the hero (Account.fight: opps, alls, bs, dmap, smap/smh, r_map, arena_fight_log...) goes
 * out with the hero state; the fighters' info cards, the fight's directions (dir, bdir), friend requests from a
 * fighter's card and the fight's notices are answered from it. The map pages are plain pages that draw the map they
 * are given and call the app's bridge (Snav).
 */
package standin;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Fights {
    static final String[] INFO_KEYS = {"godname", "name", "motto", "clan", "level", "alignment", "gold_approx", "arena_won", "arena_lost", "bricks_cnt"};

    /** Answers the calls of this area, or null for a call that is not this area's. */
    static Object handle(World w, GameServer.Request r) throws Exception {
        World.Account a = r.account;
        JSONObject json = r.obj();
        switch (r.path) {
            case "/mob/get_player_info":
                return playerInfo(w, a, json.optInt("id", -1));
            case "/mob/invite_friend":
                return json.optString("src").equals("opp_page") ? invite(w, a, json.optString("email").trim()) : null;
            case "/mob/god_command": {
                String action = json.optString("action");
                return action.equals("dir") || action.equals("bdir") ? direction(a, action, json.optString(action)) : null;
            }
            case "/hero/sail_map":
                return page("move");
            case "/hero/r_map":
                return page("bdir");
            default:
                return r.path.startsWith("/duels/log/") ? fightLog(w, r.path.substring("/duels/log/".length())) : null;
        }
    }

    /** Adds the current fight's state to the hero state the app reads. */
    static void heroState(World.Account a, JSONObject o) throws JSONException {
        JSONObject copy = new JSONObject(a.fight.toString());
        for (Iterator<String> it = copy.keys(); it.hasNext(); ) {
            String key = it.next();
            o.put(key, copy.get(key));
        }
    }

    /** A fighter of the hero's fight by id: an ally, an opponent or a boss. */
    static JSONObject fighter(World.Account a, int id) {
        for (String list : new String[] {"alls", "opps", "bs"}) {
            JSONArray fighters = a.fight.optJSONArray(list);
            for (int i = 0; fighters != null && i < fighters.length(); i++) {
                JSONObject f = fighters.optJSONObject(i);
                if (f != null && f.optInt("id", -1) == id) {
                    return f;
                }
            }
        }
        return null;
    }

    /** The info card of a fighter: a player's hero as the server keeps it, or what the fight knows of a monster. */
    static JSONObject playerInfo(World w, World.Account a, int id) throws JSONException {
        JSONObject f = fighter(a, id);
        if (f == null) {
            return GameServer.status("error", "No such fighter.");
        }
        World.Account player = f.optString("god").isEmpty() ? null : w.server.account(f.optString("god"));
        JSONObject hero = new JSONObject();
        for (String key : INFO_KEYS) {
            hero.putOpt(key, player != null ? player.hero.opt(key) : f.opt(key));
        }
        if (player != null) {
            hero.put("g_gender", player.godGender.startsWith("f") ? "female" : "male");
        } else {
            hero.put("name", f.optString("hero", f.optString("name")));
        }
        return GameServer.status("success", null).put("hero", hero);
    }

    /** A friend request sent from a fighter's card: kept on the other god's account. */
    static JSONObject invite(World w, World.Account a, String god) throws JSONException {
        World.Account other = w.server.account(god);
        if (other == null) {
            return GameServer.status("error", "There is no god named " + god + ".");
        }
        if (other == a) {
            return GameServer.status("error", "You cannot befriend yourself.");
        }
        if (other.friendInvites.contains(a.god)) {
            return GameServer.status("error", "You have already asked " + other.god + " to be friends.");
        }
        other.friendInvites.add(a.god);
        return GameServer.status("success", "Your friend request was sent to " + other.god + ".");
    }

    /** The fight's notices: at the fight's end (f_end_*), after some turns (aft_*), the phone's own timer (d_t_*). */
    /** A direction for the ark in a sail (dir, 5 godpower) or for the hero in a royale (bdir, 15 godpower). */
    static JSONObject direction(World.Account a, String action, String dir) throws JSONException {
        a.commands.add(action);
        boolean sail = action.equals("dir");
        int cost = sail ? 5 : 15, gp = a.hero.optInt("godpower");
        if (!a.hero.optBoolean("arena_fight") || !a.hero.optString("fight_type").equals(sail ? "sail" : "royale")) {
            return GameServer.status("error", null).put("display_string", sail ? "The hero is not at sea." : "The hero is not in a royale.");
        }
        if (dir.isEmpty()) {
            return GameServer.status("error", null).put("display_string", "No direction was given.");
        }
        if (gp < cost) {
            return GameServer.status("error", null).put("display_string", "Not enough godpower.");
        }
        a.hero.put("godpower", gp - cost);
        if (sail) {
            JSONArray log = a.fight.optJSONArray("arena_fight_log");
            a.fight.put("arena_fight_log", log = log == null ? new JSONArray() : log);
            log.put(new JSONObject().put("time", "now").put("msg", "A voice from above told the crew to steer " + dir + ".")
                    .put("arena", String.valueOf(a.hero.optInt("arena_step_count"))));
        } else {
            a.hero.put("rdir", dir);
        }
        return GameServer.status("success", null).put("display_string", sail ? "The crew will steer " + dir + "." : "The hero will go " + dir + ".");
    }

    /** A fight's log by its permanent link. */
    static Object fightLog(World w, String link) throws JSONException {
        for (World.Account a : w.server.accounts.values()) {
            if (!link.isEmpty() && link.equals(a.hero.optString("perm_link"))) {
                StringBuilder b = new StringBuilder("<html><body><h1>" + a.heroName + "</h1>");
                for (int i = 0; i < a.diary.length(); i++) {
                    b.append("<p>").append(a.diary.getJSONObject(i).optString("msg")).append("</p>");
                }
                return b.append("</body></html>").toString();
            }
        }
        return null;
    }

    /** A map page: make_map(rows, ...) draws the rows and four arrows that call Snav.<call>(direction). */
    static String page(String call) {
        return "<html><body><pre id=m></pre><div id=d></div><script>"
                + "function make_map(rows){document.getElementById('m').textContent=(rows||[]).map(function(r){"
                + "return r.map(function(c){return Array.isArray(c)?c[0]:c;}).join('');}).join('\\n');}"
                + "['n','e','s','w'].forEach(function(d){var b=document.createElement('button');b.textContent=d;"
                + "b.onclick=function(){Snav." + call + "(d);};document.getElementById('d').appendChild(b);});"
                + "Snav.ready('true');</script></body></html>";
    }
}
