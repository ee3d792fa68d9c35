/*
 * Part of the stand-in game server (see GameServer): the game world it keeps in memory. Each account has a god and
 * a hero; the hero's state is answered in the fields HeroData reads, and god commands change it (godpower spent,
 * a diary line added, a display_string answered). Only what the app's jobs call is modelled.
 */
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class World {
    final GameServer server;

    World(GameServer server) {
        this.server = server;
    }

    /** A player: the god, the hero and what the server keeps for them. */
    public static class Account {
        public String god, password, heroName, godGender, heroGender, email;
        public final JSONObject hero = new JSONObject();
        public final JSONArray diary = new JSONArray();
        public final JSONObject inventory = new JSONObject();
        /** What the Stats tab's dialogs work on (see Stats): pet, pets, skills, fights_list, orders, relics, lab, ... */
        public final JSONObject stats = new JSONObject();
        public final Map<String, String> pushIds = new HashMap<>();
        public final List<String> commands = new ArrayList<>();
        /** Other top-level fields the hero replies carry (a fight log, "ft", ...), as kept for this player. */
        public final JSONObject heroReply = new JSONObject();
        public String widgetKey, pendingSession;
        public int failedLogins;
        public final Diary.State diaryState = new Diary.State();
        /** The current fight's state beside the hero (opps, alls, bs, dmap, smap, r_map, arena_fight_log...), see Fights. */
        public final JSONObject fight = new JSONObject();
        /** Gods who asked to be this god's friends. */
        public final List<String> friendInvites = new ArrayList<>();
        // the Inventory, Pantheons and Menu tabs (Menu): equipment, hints, achievements, and what the app sent there
        public final JSONObject equipment = new JSONObject();
        public final List<String> hints = new ArrayList<>(),
                logs = new java.util.concurrent.CopyOnWriteArrayList<>(), calls = new java.util.concurrent.CopyOnWriteArrayList<>();
        /** The settings area's state (see Settings): push and hero settings, e-mail confirmation, charge history. */
        public final JSONObject settings = new JSONObject();
        // achievements: progress by id (100 = done) and the ones marked as seen; the tutorial's report (/mob/tutn)
        public final JSONObject achievements = new JSONObject(), achievementsSeen = new JSONObject();
        public JSONObject tutorial;
        // the device's unread push badge; the widget key expired (a refresh renews it)
        public int pushBadge;
        public boolean widgetExpired;
        /** Friends, private messages and the guild council (Friends). */
        public final Friends.Social social = new Friends.Social();
    }

    Account newAccount(String god, String password, String hero, String godGender, String heroGender, String email) {
        Account a = new Account();
        a.god = god;
        a.password = password;
        a.heroName = hero;
        a.godGender = godGender;
        a.heroGender = heroGender;
        a.email = email;
        a.widgetKey = server.newToken();
        try {
            a.hero.put("name", hero).put("godname", god).put("gender", heroGender.startsWith("f") ? "female" : "male")
                    .put("level", 1).put("health", 40).put("max_health", 40).put("godpower", 50).put("max_gp", 100)
                    .put("gold_approx", "a few coins").put("gold", 12).put("exp_progress", 0)
                    .put("quest", "Find the road to the first town").put("quest_progress", 0)
                    .put("motto", "").put("clan", "").put("alignment", "neutral").put("town_name", "Dalvalio")
                    .put("distance", 0).put("inventory_num", 0).put("inventory_max_num", 10).put("accumulator", 0.0)
                    .put("arena_fight", false).put("is_arena_available", true).put("is_chf_available", false)
                    .put("d_a", true).put("s_a", true).put("r_a", true).put("arena_god_cmd_disabled", false)
                    .put("monsters_killed", 0).put("death_count", 0).put("arena_won", 0).put("arena_lost", 0)
                    .put("age_str", "1 day").put("bricks_cnt", 0).put("wood_cnt", 0).put("turn_length", 60);
            addDiary(a, hero + " set out from Dalvalio to see the world.");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return a;
    }

    static void addDiary(Account a, String msg) throws JSONException {
        JSONObject e = new JSONObject().put("time", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date())).put("msg", msg);
        JSONArray d = new JSONArray().put(e);
        for (int i = 0; i < a.diary.length() && i < 49; i++) {
            d.put(a.diary.get(i));
        }
        while (a.diary.length() > 0) {
            a.diary.remove(0);
        }
        for (int i = 0; i < d.length(); i++) {
            a.diary.put(d.get(i));
        }
    }

    /** The hero state as GET /mob/hero/<source> answers it. */
    JSONObject heroState(Account a) throws JSONException {
        JSONObject o = new JSONObject().put("status", "success").put("hero", new JSONObject(a.hero.toString()))
                .put("diary", new JSONArray(a.diary.toString())).put("inventory", new JSONObject(a.inventory.toString()))
                .put("has_pet", false);
        Stats.state(a, o);
        for (java.util.Iterator<String> k = a.heroReply.keys(); k.hasNext(); ) {
            String key = k.next();
            o.put(key, a.heroReply.get(key));
        }
        o.put("news_from_field", new JSONObject().put("msg", a.heroName + " is on the way to " + a.hero.optString("town_name") + "."));
        Diary.addState(a, o);
        Fights.heroState(a, o);
        Menu.heroState(a, o);
        Push.heroState(a, o);
        Friends.heroState(a, o);
        return o;
    }

    /** The calls of a logged-in player (the session is known): the hero state, then each area's calls. */
    Object handle(GameServer.Request r) throws Exception {
        Account a = r.account;
        if (r.path.equals("/mob/hero") || r.path.startsWith("/mob/hero/")) {
            return heroState(a);
        }
        Object reply = Control.handle(this, r);
        reply = reply != null ? reply : Diary.handle(this, r);
        reply = reply != null ? reply : Fights.handle(this, r);
        reply = reply != null ? reply : Stats.handle(this, r);
        reply = reply != null ? reply : Menu.handle(this, r);
        reply = reply != null ? reply : Friends.handle(this, r);
        reply = reply != null ? reply : Settings.handle(this, r);
        reply = reply != null ? reply : Push.handle(this, r);
        if (reply != null) {
            return reply;
        }
        switch (r.path) {
            case "/mob/god_command":
                return godCommand(a, r.obj());
            case "/mob/check_fight_available":
                return GameServer.status("proceed", null);
            default:
                return null;
        }
    }

    JSONObject godCommand(Account a, JSONObject cmd) throws JSONException {
        String action = cmd.optString("action");
        a.commands.add(action);
        int gp = a.hero.optInt("godpower");
        switch (action) {
            case "god_phrase": {
                String phrase = cmd.optString("god_phrase").trim();
                if (phrase.isEmpty()) {
                    return GameServer.status("error", null).put("display_string", "The voice was empty.");
                }
                addDiary(a, "A voice from above said: “" + phrase + "”. " + a.heroName + " listened.");
                return GameServer.status("success", null).put("display_string", "The hero heard your voice.");
            }
            case "encourage":
            case "punish": {
                if (gp < 25) {
                    return GameServer.status("error", null).put("display_string", "Not enough godpower.");
                }
                a.hero.put("godpower", gp - 25);
                boolean good = action.equals("encourage");
                if (good) {
                    a.hero.put("health", Math.min(a.hero.optInt("max_health"), a.hero.optInt("health") + 10));
                }
                addDiary(a, good ? a.heroName + " felt blessed and healed a little." : a.heroName + " was struck by lightning from above.");
                return GameServer.status("success", null).put("display_string", good ? "The hero is encouraged." : "The hero is punished.");
            }
            default:
                addDiary(a, a.heroName + " obeyed the god's command (" + action + ").");
                return GameServer.status("success", null).put("display_string", "Done.");
        }
    }

    /** The widgets' API: /gods/wg_api (see Push.widget). */
    Object widget(GameServer.Request r) throws JSONException {
        return Push.widget(this, r);
    }
}
