/*
 * Part of the stand-in game server (see GameServer): the Stats tab and its dialogs: motto, names, pets, trader, relics, lab, maps, upgrades, souls.
 * What the dialogs work on is kept in World.Account.stats: "pet" (the hero's pet), "pets" (the ark), "skills" (these three
 * go out with the hero state), "fights_list" (arena duels), "orders", "ordered", "relics", "lab", "dmap", "upg", "souls".
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Stats {
    /** Answers the calls of this area, or null for a call that is not this area's. */
    static Object handle(World w, GameServer.Request r) throws Exception {
        World.Account a = r.account;
        JSONObject in = r.obj(), s = a.stats, hero = a.hero;
        synchronized (a) {
            switch (r.path) {
                case "/mob/set_motto": {
                    String motto = in.optString("motto").trim();
                    if (motto.length() > 40) {
                        return GameServer.status("error", null).put("msg", "The motto may be at most 40 characters long.");
                    }
                    hero.put("motto", motto);
                    return GameServer.status("success", null);
                }
                case "/mob/rename_pet":
                    return rename(w, hero, s.optJSONObject("pet"), "pet_name", "pet", in.optString("name").trim());
                case "/mob/rename_shop":
                    return rename(w, hero, hero.optBoolean("trader_av") ? hero : null, "shop_name", "shop", in.optString("name").trim());
                case "/mob/set_ark_name":
                    return rename(w, hero, hero.has("ark_completed_at") ? hero : null, "ark_name", "ark", in.optString("name").trim());
                case "/mob/arena_fight_logs":
                    return GameServer.status("success", null).put("fights_list", list(s, "fights_list"))
                            .put("last_fight_available", hero.optInt("arena_won") + hero.optInt("arena_lost") > 0);
                case "/mob/god_command":
                    return godCommand(w, a, in);
                case "/mob/get_orders":
                    if (!hero.optBoolean("trader_av")) {
                        return GameServer.status("error", "The hero has no shop.");
                    }
                    if (hero.optInt("t_cmd") == 2) {
                        return GameServer.status("success", null).put("active", "at the stall in " + hero.optString("town_name"));
                    }
                    return GameServer.status("success", null).put("orders", list(s, "orders"));
                case "/mob/make_order": {
                    String artifact = in.optString("artifact");
                    if (!contains(list(s, "orders"), artifact)) {
                        return GameServer.status("error", "Nobody orders " + artifact + ".");
                    }
                    if (!spend(hero, 50)) {
                        return GameServer.status("error", "Not enough godpower.");
                    }
                    s.put("ordered", list(s, "ordered").put(artifact));
                    return GameServer.status("success", null);
                }
                case "/mob/get_relics":
                    return GameServer.status("success", null).put("relics", list(s, "relics"));
                case "/mob/act_relic":
                case "/mob/mark_relic": {
                    boolean act = r.path.equals("/mob/act_relic");
                    JSONObject relic = find(list(s, "relics"), "i", in.optString("id"));
                    if (relic == null || !relic.has(act ? "a" : "m")) {
                        return GameServer.status("error", null).put("display_string", "This relic cannot be " + (act ? "activated." : "marked."));
                    }
                    if (!spend(hero, act ? 50 : 25)) {
                        return GameServer.status("error", null).put("display_string", "Not enough godpower.");
                    }
                    relic.remove(act ? "a" : "m");
                    relic.put(act ? "on" : "marked", true);
                    if (act) {
                        hero.put("rl", relic.optString("t"));
                    }
                    return GameServer.status("success", null).put("display_string", relic.optString("t") + (act ? " is active." : " is marked."));
                }
                case "/mob/load_lab":
                    return lab(s);
                case "/mob/summon_boss":
                case "/mob/replace_boss": {
                    boolean summon = r.path.equals("/mob/summon_boss");
                    JSONObject lab = s.optJSONObject("lab");
                    JSONArray bosses = lab == null ? null : lab.optJSONArray(summon ? "s_e" : "s_s");
                    int i = summon ? in.optInt("t", -1) : in.optInt("idx", -1);
                    JSONArray boss = bosses == null ? null : bosses.optJSONArray(i);
                    if (boss == null || !boss.optBoolean(2)) {
                        return GameServer.status("error", null).put("err_desc", "This boss cannot be " + (summon ? "summoned" : "put in place") + " now.");
                    }
                    lab.put("boss", boss.getString(0)).put("c_e", true);
                    return lab(s).put("desc", boss.getString(0) + (summon ? " is summoned." : " takes the place of the boss."));
                }
                case "/mob/awake_boss": {
                    JSONObject lab = s.optJSONObject("lab");
                    if (lab == null || !lab.optBoolean("c_e") || lab.optString("boss").isEmpty()) {
                        return GameServer.status("error", null).put("err_desc", "There is no boss to awake.");
                    }
                    String boss = lab.optString("boss");
                    lab.put("boss", "").put("c_e", false);
                    World.addDiary(a, boss + " woke up and went out to the arena.");
                    return lab(s).put("desc", boss + " is awake.");
                }
                case "/mob/delete_part": {
                    JSONObject lab = s.optJSONObject("lab");
                    JSONArray parts = lab == null ? new JSONArray() : lab.optJSONArray("res");
                    for (int i = 0; parts != null && i < parts.length(); i++) {
                        if (parts.getJSONArray(i).getString(0).equals(in.optString("item_type"))) {
                            if (!spend(hero, 50)) {
                                return GameServer.status("error", null).put("err_desc", "Not enough godpower.");
                            }
                            parts.remove(i);
                            return lab(s);
                        }
                    }
                    return GameServer.status("error", null).put("err_desc", "There is no such part.");
                }
                case "/mob/wrd_dmap": {
                    JSONObject map = object(s, "dmap");
                    if (in.has("loc")) {
                        map.put("loc", in.get("loc"));
                    }
                    if (in.has("cmd")) {
                        map.put("cmds", list(map, "cmds").put(in.getString("cmd")));
                    }
                    return GameServer.status("success", null).put("map", new JSONObject(map.toString()));
                }
                case "/mob/upg_data": {
                    JSONObject upg = object(s, "upg");
                    if (in.has("cmd")) {
                        String t = in.optString("t");
                        if (!in.getString("cmd").equals("up") || !upg.has(t)) {
                            return GameServer.status("error", null).put("err_desc", "No such upgrade.");
                        }
                        if (!spend(hero, 50)) {
                            return GameServer.status("error", null).put("err_desc", "Not enough godpower.");
                        }
                        upg.put(t, upg.getInt(t) + 1);
                    }
                    return GameServer.status("success", null).put("u", new JSONObject(upg.toString()));
                }
                case "/mob/sl_data":
                    return souls(a, in.optString("cmd", null));
                default:
                    return null;
            }
        }
    }

    /** The hero state's parts that this area keeps: the pet, the pets in the ark, the skills. */
    static void state(World.Account a, JSONObject state) throws JSONException {
        synchronized (a) {
            JSONObject pet = a.stats.optJSONObject("pet");
            state.put("has_pet", pet != null).put("pet", pet == null ? JSONObject.NULL : new JSONObject(pet.toString()));
            state.put("pets", new JSONArray(list(a.stats, "pets").toString())).put("skills", new JSONArray(list(a.stats, "skills").toString()));
        }
    }

    static JSONObject rename(World w, JSONObject hero, JSONObject holder, String key, String what, String name) throws JSONException {
        if (holder == null) {
            return GameServer.status("error", "The hero has no " + what + ".");
        }
        JSONObject check = w.server.checkName(name, false, what);
        if (!check.getString("status").equals("success")) {
            return check;
        }
        holder.put(key, name);
        // the renamed pet goes back with the answer: the app applies the whole answer to the hero state
        return holder == hero ? GameServer.status("success", null) : GameServer.status("success", null).put(what, new JSONObject(holder.toString()));
    }

    static JSONObject godCommand(World w, World.Account a, JSONObject cmd) throws JSONException {
        String action = cmd.optString("action");
        JSONObject s = a.stats, hero = a.hero, pet = s.optJSONObject("pet");
        JSONArray pets = list(s, "pets");
        String done;
        switch (action) {
            case "store_pet":
                if (pet == null || pets.length() >= hero.optInt("pets_max")) {
                    return refused("There is no room in the ark.");
                }
                if (!spend(hero, 50)) {
                    return refused("Not enough godpower.");
                }
                s.put("pets", pets.put(pet.put("ra", 7)));
                s.remove("pet");
                done = pet.optString("pet_name") + " went to the ark.";
                break;
            case "restore_pet":
            case "release_pet": {
                JSONObject stored = find(pets, "pet_name", cmd.optString("name"));
                boolean restore = action.equals("restore_pet");
                if (stored == null || !stored.optString("pet_class").equals(cmd.optString("class"))) {
                    return refused("There is no such pet in the ark.");
                }
                if (!restore && stored.optInt("ra") != -1) {
                    return refused("The pet can be released in " + stored.optInt("ra") + " days.");
                }
                if (!spend(hero, 50)) {
                    return refused("Not enough godpower.");
                }
                pets.remove(indexOf(pets, stored));
                if (restore) {
                    if (pet != null) {
                        pets.put(pet.put("ra", 7));
                    }
                    stored.remove("ra");
                    s.put("pet", stored);
                }
                done = stored.optString("pet_name") + (restore ? " left the ark and follows the hero again." : " was released into the wild.");
                break;
            }
            case "send_trader":
            case "stop_trader": {
                boolean send = action.equals("send_trader");
                if (hero.optInt("t_cmd") != (send ? 1 : 2)) {
                    return refused(send ? "The hero cannot go trading now." : "The hero is not trading.");
                }
                if (send && !spend(hero, 50)) {
                    return refused("Not enough godpower.");
                }
                hero.put("t_cmd", send ? 2 : 1);
                done = send ? a.heroName + " went to the shop to trade." : a.heroName + " closed the shop.";
                break;
            }
            default:
                return null;
        }
        a.commands.add(action);
        World.addDiary(a, done);
        return GameServer.status("success", null).put("display_string", done);
    }

    static JSONObject souls(World.Account a, String cmd) throws JSONException {
        JSONObject souls = object(a.stats, "souls"), hero = a.hero;
        int h = souls.optInt("h"), mh = souls.optInt("mh", 100);
        String act = "";
        if ("add".equals(cmd)) {
            if (list(souls, "s").length() == 0) {
                return GameServer.status("error", "There are no souls to add heat.");
            }
            souls.put("h", Math.min(mh, h + 10 * list(souls, "s").length()));
        } else if ("use".equals(cmd) || "use_prepare".equals(cmd) || "imm_on".equals(cmd)) {
            int gp = "imm_on".equals(cmd) ? souls.optInt("imm_gp", 50) : 50;
            if (!"imm_on".equals(cmd) && h < 100) {
                return GameServer.status("error", "Not enough heat.");
            }
            if (!spend(hero, gp)) {
                return GameServer.status("error", "Not enough godpower.");
            }
            if ("imm_on".equals(cmd)) {
                souls.put("imm_left", "The hero is immortal for a day.");
            } else {
                souls.put("h", h - 100).put(cmd.equals("use") ? "al_left" : "prepared", cmd.equals("use") ? "The lock holds for a day." : "true");
            }
            act = "close";
        }
        return new JSONObject(souls.toString()).put("status", "success").put("act", act).put("h", souls.optInt("h")).put("mh", mh)
                .put("sl", String.valueOf(list(souls, "s").length()));
    }

    static JSONObject lab(JSONObject s) throws JSONException {
        JSONObject lab = object(s, "lab"), reply = GameServer.status("success", null);
        for (String k : new String[]{"p", "boss", "pc", "confirm", "c_e", "brt", "res", "s_e", "s_s"}) {
            if (lab.has(k)) {
                reply.put(k, new JSONObject(lab.toString()).get(k));
            }
        }
        return reply;
    }

    static boolean spend(JSONObject hero, int gp) throws JSONException {
        if (hero.optInt("godpower") < gp) {
            return false;
        }
        hero.put("godpower", hero.optInt("godpower") - gp);
        return true;
    }

    static JSONObject refused(String why) throws JSONException {
        return GameServer.status("error", null).put("display_string", why);
    }

    static JSONArray list(JSONObject o, String key) throws JSONException {
        if (o.optJSONArray(key) == null) {
            o.put(key, new JSONArray());
        }
        return o.getJSONArray(key);
    }

    static JSONObject object(JSONObject o, String key) throws JSONException {
        if (o.optJSONObject(key) == null) {
            o.put(key, new JSONObject());
        }
        return o.getJSONObject(key);
    }

    static JSONObject find(JSONArray list, String key, String value) {
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o != null && o.optString(key).equals(value)) {
                return o;
            }
        }
        return null;
    }

    static int indexOf(JSONArray list, Object item) {
        for (int i = 0; i < list.length(); i++) {
            if (list.opt(i) == item) {
                return i;
            }
        }
        return -1;
    }

    static boolean contains(JSONArray list, String value) {
        for (int i = 0; i < list.length(); i++) {
            if (list.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }
}
