/*
 * Part of the stand-in game server (see GameServer): the Diary tab: voices, signs, challenges, reminders, travel notifications.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Diary {
    /** The travel events a notification can be asked for (NotifSettingsDialog's options). */
    static final List<String> TRAVEL_EVENTS = List.of("d_end", "m_end", "r2t", "en_t", "st_tr", "st_pr", "ex_t", "r2q");
    static final int SIGN_COST = 25;

    /** What the Diary tab's calls keep for an account (World.Account.diaryState). */
    public static class State {
        /** The third eye's important entries, answered as imp_e. */
        public final JSONArray importantEntries = new JSONArray();
        /** Voice id -> "true"/"false". */
        public final Map<String, String> votes = new HashMap<>();
        public final List<JSONObject> reports = new ArrayList<>(), corrections = new ArrayList<>(), feedback = new ArrayList<>(),
                challengeAnswers = new ArrayList<>(), fightNotifyCalls = new ArrayList<>();
        public boolean fightEndNotify;
        /** Remind after this many turns, remind in this many minutes; null when off. */
        public Integer afterTurns, reminderMinutes;
    }

    /** Adds this area's part of the hero state (GET /mob/hero/...). */
    static void addState(World.Account a, JSONObject state) throws JSONException {
        if (a.diaryState.importantEntries.length() > 0) {
            state.put("imp_e", new JSONArray(a.diaryState.importantEntries.toString()));
        }
    }

    /** Answers the calls of this area, or null for a call that is not this area's. */
    static Object handle(World w, GameServer.Request r) throws Exception {
        World.Account a = r.account;
        State s = a.diaryState;
        JSONObject in = r.obj();
        switch (r.path) {
            case "/hero/travel_map":
                // the page tells the app when it is ready and moves the hero where the app says
                return "<html><body><canvas id=map width=330 height=345></canvas><script>"
                        + "function move_hero(dist, toTown, needHint, poi, pTown, tlcs) { document.title = dist + (toTown ? ' to ' : ' from ') + pTown; }"
                        + "function toggle_night(night) { document.body.style.background = night ? '#000' : '#fff'; }"
                        + "Snav.ready('true');</script></body></html>";
            case "/mob/send_voice_vote": {
                JSONObject entry = entry(a, "voice_id", in.optString("vote_id"));
                if (entry == null || s.votes.containsKey(in.optString("vote_id"))) {
                    return GameServer.status("error", "This voice can no longer be voted for.");
                }
                s.votes.put(in.optString("vote_id"), in.optString("vote"));
                entry.remove("voice_id");
                return GameServer.status("success", null);
            }
            case "/mob/report_voice":
                if (entry(a, "voice_id", in.optString("vote_id")) == null) {
                    return GameServer.status("error", "No such voice.");
                }
                s.reports.add(in);
                return GameServer.status("success", null);
            case "/mob/send_correction":
                s.corrections.add(in);
                return GameServer.status("success", null);
            case "/mob/send_feedback":
                if (in.optString("msg").trim().isEmpty()) {
                    return GameServer.status("error", "Please write what you want to tell us.");
                }
                s.feedback.add(in);
                return GameServer.status("success", null);
            case "/mob/te_sync":
                a.hero.put("lte", in.optLong("t"));
                return GameServer.status("success", null);
            case "/mob/chf_reponse": {
                String by = in.optString("chfr_by");
                if (!by.equals(a.hero.optString("chf_pending"))) {
                    return GameServer.status("error", null).put("msg", "There is no challenge from " + by + ".");
                }
                boolean accepted = in.optString("chfr").equals("1");
                s.challengeAnswers.add(in);
                a.hero.remove("chf_pending");
                World.addDiary(a, a.heroName + (accepted ? " accepted the challenge of " : " turned down the challenge of ") + by + ".");
                return GameServer.status("success", null).put("msg", accepted ? "The challenge is accepted." : "The challenge is declined.");
            }
            case "/mob/travel_notify": {
                String id = in.optString("id");
                if (!id.isEmpty() && !TRAVEL_EVENTS.contains(id)) {
                    return GameServer.status("error", null);
                }
                a.hero.put("t_ntf", id);
                return GameServer.status("success", null);
            }
            case "/mob/fight_notify":
                return fightNotify(s, in);
            case "/mob/god_command":
                return in.optString("action").equals("sign") ? sign(a, in.optInt("value")) : null;
            default:
                return null;
        }
    }

    static JSONObject fightNotify(State s, JSONObject in) throws JSONException {
        s.fightNotifyCalls.add(in);
        String c = in.optString("c");
        if (c.equals("f_end_on") || c.equals("f_end_off")) {
            s.fightEndNotify = c.equals("f_end_on");
            return GameServer.status("success", null).put("disp", s.fightEndNotify ? "You will be notified when the fight ends." : "No notification at the fight's end.");
        } else if (c.equals("aft_on") && in.optInt("v") > 0) {
            s.afterTurns = in.optInt("v");
            return GameServer.status("success", null).put("disp", "You will be reminded after " + s.afterTurns + " turns.");
        } else if (c.equals("aft_off")) {
            s.afterTurns = null;
            return GameServer.status("success", null).put("disp", "The reminder after turns is off.");
        } else if (c.startsWith("d_t_on_:")) {
            s.reminderMinutes = Integer.valueOf(c.substring("d_t_on_:".length()));
            return GameServer.status("success", null);
        } else if (c.equals("d_t_off")) {
            s.reminderMinutes = null;
            return GameServer.status("success", null);
        }
        return GameServer.status("error", "Unknown notification.");
    }

    /** A sign: a diary entry's offer that costs godpower. */
    static JSONObject sign(World.Account a, int id) throws JSONException {
        JSONObject entry = null;
        for (int i = 0; i < a.diary.length(); i++) {
            JSONObject sgn = a.diary.getJSONObject(i).optJSONObject("sgn");
            if (sgn != null && sgn.optInt("id") == id) {
                entry = a.diary.getJSONObject(i);
            }
        }
        a.commands.add("sign");
        if (entry == null) {
            return GameServer.status("error", null).put("display_string", "This sign is gone.");
        }
        int gp = a.hero.optInt("godpower");
        if (gp < SIGN_COST) {
            return GameServer.status("error", null).put("display_string", "Not enough godpower.");
        }
        a.hero.put("godpower", gp - SIGN_COST);
        entry.remove("sgn");
        World.addDiary(a, a.heroName + " saw a sign from above and took heart.");
        return GameServer.status("success", null).put("display_string", "The sign is sent.");
    }

    static JSONObject entry(World.Account a, String key, String value) throws JSONException {
        for (int i = 0; i < a.diary.length(); i++) {
            if (value.equals(a.diary.getJSONObject(i).optString(key, null))) {
                return a.diary.getJSONObject(i);
            }
        }
        return null;
    }
}
