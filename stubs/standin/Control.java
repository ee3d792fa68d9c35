/*
 * Part of the stand-in game server (see GameServer): the hero screen's Control tab: god commands, fight checks.
 * The voice, encourage and punish are World.godCommand's; here are the other commands of the tab and the checks
 * before a fight (check_fight_available: proceed, prompt with a confirmation id, or deny), answered from the hero.
 */
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

class Control {
    /** What sending the hero costs in godpower, and the cool-down it starts (seconds). */
    static final int FIGHT_COST = 50, COOL_DOWN = 3600;
    /** The confirmation id of the last prompt, per account: the command that carries it goes ahead. */
    static final Map<World.Account, String> prompts = new ConcurrentHashMap<>();

    /** Answers the calls of this area, or null for a call that is not this area's. */
    static Object handle(World w, GameServer.Request r) throws Exception {
        World.Account a = r.account;
        switch (r.path) {
            case "/mob/check_fight_available":
                return check(a, r.obj().optString("type"));
            case "/mob/wood_confirm":
                return GameServer.status("success", null).put("msg", "Send " + a.heroName + " to the dungeon? The "
                        + a.hero.optInt("wood_cnt") + " logs of wood he carries stay behind.");
            case "/mob/god_command":
                return command(a, r.obj());
            default:
                return null;
        }
    }

    /** The cool-down field and the availability flag of each way to send the hero. */
    static String[] fightFields(String type) {
        switch (type) {
            case "to_arena":
                return new String[] {"arena_send_after", "is_arena_available", "the arena"};
            case "to_dungeon":
                return new String[] {"d_send_after", "d_a", "the dungeon"};
            case "to_sail":
                return new String[] {"s_send_after", "s_a", "the sea"};
            case "to_royale":
                return new String[] {"r_after", "r_a", "the royale"};
            default:
                return null;
        }
    }

    static JSONObject check(World.Account a, String type) throws JSONException {
        JSONObject h = a.hero;
        if (type.equals("bless_confirm")) {
            return h.optString("bld").isEmpty() ? GameServer.status("prompt", "Bless " + a.heroName + " for a day?")
                    : GameServer.status("deny", a.heroName + " is blessed already.");
        }
        String[] f = fightFields(type);
        String refusal = refusal(a, f);
        if (refusal != null) {
            return GameServer.status("deny", refusal);
        }
        if (h.optInt("health") * 2 < h.optInt("max_health")) {
            String cid = Integer.toHexString(type.hashCode() ^ (int) System.nanoTime());
            prompts.put(a, cid);
            return GameServer.status("prompt", a.heroName + " is badly wounded. Send him to " + f[2] + " anyway?")
                    .put("yes", "Send").put("no", "Wait").put("cid", cid)
                    .put("t", 30).put("tcv", "Your hero has rested: send him to " + f[2] + "?").put("tbv", "Remind me in 30 min");
        }
        return GameServer.status("proceed", null);
    }

    /** Why the hero can't be sent now, or null. */
    static String refusal(World.Account a, String[] f) {
        JSONObject h = a.hero;
        if (h.optInt("health") <= 0) {
            return a.heroName + " is dead.";
        }
        if (!h.optBoolean(f[1]) || h.optInt(f[0]) > 0) {
            return a.heroName + " can't go to " + f[2] + " now.";
        }
        if (h.optInt("godpower") < FIGHT_COST) {
            return "Sending the hero to " + f[2] + " takes " + FIGHT_COST + "% of godpower.";
        }
        return null;
    }

    static JSONObject command(World.Account a, JSONObject cmd) throws JSONException {
        JSONObject h = a.hero;
        String action = cmd.optString("action"), name = a.heroName;
        int gp = h.optInt("godpower"), max = h.optInt("max_gp");
        String[] f = fightFields(action);
        String done;
        if (f != null) {
            String refusal = refusal(a, f);
            if (refusal == null && h.optInt("health") * 2 < h.optInt("max_health") && !cmd.optString("cid").equals(prompts.get(a))) {
                refusal = name + " is badly wounded.";
            }
            if (refusal != null) {
                return GameServer.status("error", null).put("display_string", refusal);
            }
            prompts.remove(a);
            h.put("godpower", gp - FIGHT_COST).put(f[0], COOL_DOWN);
            if (action.equals("to_royale")) {
                h.put("r_t", "st");
            }
            done = name + " set off to " + f[2] + ".";
        } else if (action.equals("third_action")) {
            if (h.optString("temple_completed_at").isEmpty() || gp < 50) {
                return GameServer.status("error", null).put("display_string", "Not enough godpower.");
            }
            h.put("godpower", gp - 50);
            done = "A miracle happened to " + name + ".";
        } else if (action.equals("resurrect")) {
            if (h.optInt("health") > 0) {
                return GameServer.status("error", null).put("display_string", name + " is alive.");
            }
            h.put("health", h.optInt("max_health"));
            done = name + " rose from the dead.";
        } else if (action.equals("accumulate")) {
            if (gp < 100 || h.optDouble("accumulator") >= 3) {
                return GameServer.status("error", null).put("display_string", "The accumulator can't take it.");
            }
            h.put("godpower", gp - 100).put("accumulator", h.optDouble("accumulator") + 1);
            done = "The god put a charge into the accumulator.";
        } else if (action.equals("acc_restore")) {
            if (h.optDouble("accumulator") < 1 || gp >= max) {
                return GameServer.status("error", null).put("display_string", "Nothing to restore.");
            }
            h.put("godpower", Math.min(max, gp + 100)).put("accumulator", h.optDouble("accumulator") - 1);
            done = "The god took a charge from the accumulator.";
        } else if (action.equals("bless")) {
            h.put("bld", name + " is blessed for a day.");
            done = name + " felt a blessing.";
        } else {
            return null;
        }
        World.addDiary(a, done);
        a.commands.add(action);
        return GameServer.status("success", null).put("display_string", done);
    }
}
