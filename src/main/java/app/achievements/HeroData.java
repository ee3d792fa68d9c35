/*
 * Keeps the current hero's state as received from the game server and turns each JSON payload into
 * change notifications for the screens. applyUpdate is the entry point. It drops payloads that are
 * stale or come without a stored password, diffs the hero object against heroStats through
 * diffStats, and rebuilds lists such as diary, inventory, equipment, skills, allies, opponents and
 * bosses only when their contents differ. It then merges the arena map through updateRMap and
 * sends one local "hero_update" broadcast whose extras name the sections that changed, plus
 * separate friends, guild-chat and reaction broadcasts. The getters read heroStats with defaults
 * of false, 0 or null, so they mean something only after a payload has been applied; resetAll and
 * clearFightState return the object to its empty state. Hints travel to and from the server on two
 * AsyncTasks, and the pending-challenge state lives in static fields shared by every instance.
 */
package app.achievements;

import app.util.DateParser;
import app.util.JsonConverter;
import app.util.Logger;
import app.util.Toaster;

import app.session.SessionState;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalvalio.android4.base.activities.HeroTabsPager;
import ru.dalvalio.android4.base.dialogs.HintsDialog;
import ru.dalvalio.android4.base.fragments.ReminderSheetFragment;

/**
 * Most collections are public and are replaced by new objects on change rather than edited in
 * place, so a screen holding an earlier reference keeps the old contents. The item maps built for
 * inventory, skills and equipment are unmodifiable.
 */
public class HeroData {

    public String newsMsg;
    /**
     * Arena map note taken from "mn"; raText below holds the "ra" report, and clearFightState
     * empties both.
     */
    public String mainNote = "";
    public String raText = "";
    public String status = "";
    public String secondQuestText = "";
    public JSONArray bossDirs;
    /**
     * Saved arena grid merged cell by cell in updateRMap; each row is a JSONArray whose cells are
     * either a string or an array with the string first.
     */
    public JSONArray rMapRows;
    public JSONArray smap;
    public JSONArray smh;
    public JSONObject dirs;
    public JSONObject setn;
    /**
     * poi and tlcs start empty so readers never see null before the first payload that carries
     * them.
     */
    public JSONArray poi = new JSONArray();
    public JSONObject tlcs = new JSONObject();
    /**
     * Keys of the form "column_row" for cells that changed during the current arena step, built by
     * updateRMap.
     */
    public JSONObject rMapUpdate;
    public ArrayList diary;
    public ArrayList<ArrayList<String>> dmap;
    public ArrayList pets;
    public ArrayList importantEntries;
    /**
     * Starts as an empty list so the first q2 comparison in applyUpdate has something to compare
     * against.
     */
    public ArrayList secondQuests = new ArrayList<String>();
    public ArrayList allies;
    public ArrayList opponents;
    public ArrayList arenaFightLog;
    public ArrayList bosses;
    public ArrayList equipment;
    public ArrayList skills;
    public ArrayList inventory;
    public List lastReaction;
    /**
     * Hints waiting to be shown; shownHints holds those already shown and reported by
     * syncHiddenHints, and hintsMap is the server's reply for the queued hints.
     */
    public ArrayList<String> hints;
    public ArrayList<String> shownHints;
    public Map hintsMap;
    public HashMap opponentStats;
    public HashMap gcr;
    /**
     * Starts true after resetAll; applyUpdate acts only when a payload's expired flag differs from
     * this value.
     */
    public Boolean expired;
    /**
     * Set once a successful payload has been applied to an unloaded hero. Cleared when the hero
     * expires, on reset, or after more than 15 minutes without an applied update.
     */
    private Boolean loaded = false;
    /**
     * Last inventory_serial seen; a different serial in heroStats is what raises the inventory
     * extra.
     */
    private Integer inventorySerial;
    /**
     * gcMid is the guild-chat message id in use; gcMidSaved is the latest id from gc_mid, sent
     * with gc_update, and gcMid is refilled from it when null or 0.
     */
    public Integer gcMid;
    public Integer gcMidSaved;
    /**
     * Copy of turn_progress as a float, updated whenever that stat changes.
     */
    public float turnProgress = 0;
    /**
     * Arena step for which rMapUpdate was started; the -1 set by clearFightState forces a new
     * change set.
     */
    private Integer lastArenaStepCount;
    /**
     * String stats copied from the pet object into heroStats; keys the pet object lacks are
     * removed.
     */
    public String[] petKeys = {"pet_name","pet_class","pet_birthday_string","pet_is_dead_str","pet_rename","pet_rc"};
    /**
     * All hero stats by key, of mixed types: strings, Integers, Booleans and the Double
     * accumulator. The getters cast by key, so each key must keep one type.
     */
    HashMap<String, Object> heroStats;
    /**
     * Whether prx has been written for the current server type; applyUpdate sets and re-arms it.
     */
    boolean prxSent = false;

    /**
     * Last non-null clan read from heroStats, mirrored to the l_guild preference by getClan.
     */
    private String cachedClan = null;
    /**
     * Perm link of the current fight; a different one in a later payload means a new fight and
     * resets the fight state.
     */
    private String permLink = "";
    /**
     * Static, so the pending challenge and the time it was set are shared by all instances.
     * setChfPending keeps the two set or cleared together, which shouldShowChf relies on.
     */
    private static String chfPending = null;
    private static Date lastFightTime = null;

    /**
     * Builds the four key sets that decide which hero and opponent fields diffStats reads, after
     * resetAll has set every collection to empty. A key missing from these arrays is ignored in
     * every payload, and the stored value 1 only marks membership.
     */
    public HeroData() {
        heroKeys = new HashMap<String, Integer>();
        heroNumKeys = new HashMap<String, Integer>();
        opponentKeys = new HashMap<String, Integer>();
        opponentNumKeys = new HashMap<String, Integer>();
        resetAll();
        //options to parse
        String [] heroStrOptns = {/*1*/"name", /*2*/"godname", /*3*/"gender", /*4*/"gold_approx", /*5*/"quest", /*6*/"alignment", /*7*/"aln", /*8*/"motto", /*9*/"clan", /*10*/"clan_position",
                /*11*/"time_zone", /*12*/"town_name", /*13*/"p_town", /*14*/"news_h", /*15*/"gold_we", /*16*/"age_str", /*17*/"birthday", /*18*/"dir", /*19*/"retirement", /*20*/"monster_name",
                /*21*/"monster_d", /*22*/"aura_name", /*23*/"temple_completed_at", /*24*/"ark_completed_at", /*25*/"mf_at", /*26*/"fight_type", /*27*/"perm_link", /*28*/"chf_pending", /*29*/"c_town",
                /*30*/"daura", /*31*/"shop_name", /*32*/"shop_rename", /*33*/"ark_name", /*34*/"mname", /*35*/"cargo", /*36*/"rdir", /*37*/"bl", /*38*/"bls", /*39*/"nb", /*40*/"r_t", /*41*/"bss_name",
                /*42*/"wrd", /*43*/"book_at", /*44*/"souls_at", /*45*/"rl_at", /*46*/"inv_m", /*47*/"sl", /*48*/"rl", /*49*/"rl_t", /*50*/"rt_cnt", /*51*/"bld", /*52*/"t_ntf"
        };
        for (int i = 0; i < heroStrOptns.length; i++) {
            heroKeys.put(heroStrOptns[i],1);
        }

        String[] heroNumOptns = { /*1*/"level", /*2*/"quest_progress", /*3*/"exp_progress", /*4*/"health", /*5*/"hp_d", /*6*/"max_health", /*7*/"inventory_num", /*8*/"inventory_max_num",
                /*9*/"distance", /*10*/"godpower", /*11*/"arena_cmd_left", /*12*/"invites_left", /*13*/"gold", /*14*/"monsters_killed", /*15*/"death_count", /*16*/"arena_won",
                /*17*/"arena_lost", /*18*/"bricks_cnt", /*19*/"pending_ignore", /*20*/"pending_ignore", /*21*/"quests_completed", /*22*/"monster_progress", /*23*/"s_progress", /*24*/"arena_send_after",
                /*25*/"d_send_after", /*26*/"s_send_after", /*27*/"r_after", /*28*/"chfr_after", /*29*/"last_fight_id", /*30*/"aura_time", /*31*/"inventory_serial", /*32*/"arena_step_count",
                /*33*/"turn_length", /*34*/"turn_progress", /*35*/"wood_cnt", /*36*/"pets_max", /*37*/"t_level", /*38*/"t_level_pr", /*39*/"t_cmd", /*40*/"max_gp", /*41*/"sdir", /*42*/"water",
                /*43*/"water_m", /*44*/"ark_m", /*45*/"ark_f", /*46*/"lte", /*47*/"au", /*48*/"bhp", /*49*/"bhpm", /*50*/"bhp_d", /*51*/"n_b", /*52*/"n_l", /*53*/"n_r", /*54*/"n_a", /*55*/"dmo"
        };
        for (int i = 0; i < heroNumOptns.length; i++) {
            heroNumKeys.put(heroNumOptns[i], 1);
        }
        //opponent string options
        String[] opponentStrOptns = {/*1*/"name", /*2*/"godname", /*3*/"motto", /*4*/"clan", /*5*/"alignment", /*6*/"gold_approx", /*7*/"c"};
        for (int i = 0; i < opponentStrOptns.length; i++) {
            opponentKeys.put(opponentStrOptns[i],1);
        }
        //opponent int options
        String[] opponentNumOptns = {/*1*/"bricks_cnt", /*2*/"arena_won", /*3*/"arena_lost", /*4*/"level", /*5*/"ark_m", /*6*/"ark_f"};
        for (int i = 0; i < opponentNumOptns.length; i++) {
            opponentNumKeys.put(opponentNumOptns[i],1);
        }
    }

    /**
     * Sets the id in memory and passes the same value to the preferences object.
     */
    public void setGcMid(Integer gcM) {
        gcMid = gcM;
        DalvalioApp.preferences.setGcMid(gcMid);
    }

    public Integer getMaxGp() {
        Integer maxGp = getInt("max_gp");
        if(maxGp != null) {
            return maxGp;
        } else {
            return 100;
        }
    }

    /**
     * Runs HintsHideTask, which reports shownHints in the background.
     */
    public void syncHiddenHints() {
        //report shown hints to the server
        new HintsHideTask().execute();
    }

    /**
     * Returns the object to its state before any payload: not loaded, expired, empty collections,
     * gc ids taken from preferences, and the session marked invalid. A successful payload must be
     * applied again before the getters return real values.
     */
    public void resetAll() {
        loaded = false;
        expired = true;
        // heroStats is recreated before clearFightState runs below, because that method removes
        // rdir from it.
        heroStats = new HashMap<String, Object>();
        inventory = new ArrayList<HashMap>();
        diary = new ArrayList();
        importantEntries = new ArrayList();
        arenaFightLog = new ArrayList();
        pets = new ArrayList();
        equipment = new ArrayList();
        skills = new ArrayList();
        hints = new ArrayList<String>();
        shownHints = new ArrayList<String>();
        newsMsg = "";
        inventorySerial = 0;
        // The preferences object may not exist yet, in which case both ids start at 0.
        if(DalvalioApp.preferences != null) {
            gcMidSaved = DalvalioApp.preferences.getGcMid();
            gcMid = gcMidSaved;
        } else {
            gcMidSaved = 0;
            gcMid = 0;
        }
        status = "";
        //for arena duel
        clearFightState();
        SessionState.heroValid = false;
        // serverType -1 also re-arms the prx write in applyUpdate, which clears prxSent when
        // serverType is negative.
        AppConfig.serverType = -1;
        AppConfig.prefixMode = 0;
        prxSent = false;
    }

    /**
     * Empties everything tied to one fight, including rdir in heroStats, which must already exist.
     * It runs on reset, when a fight starts, and when the perm link changes.
     */
    private void clearFightState() {
        opponentStats = new HashMap();
        allies = new ArrayList();
        opponents = new ArrayList();
        dmap = new ArrayList<>();
        arenaFightLog = new ArrayList();
        bosses = new ArrayList();
        rMapRows = new JSONArray();
        bossDirs = new JSONArray();
        rMapUpdate = new JSONObject();
        mainNote = "";
        raText = "";
        heroStats.remove("rdir");

        lastArenaStepCount = -1;
    }

    /**
     * Linear scan returning the first ally whose prfx equals prefix, or null if none matches; null
     * entries and allies without prfx are skipped.
     */
    public HashMap findAllyByPrefix(String prefix) {
        for(int i=0; i < allies.size(); i++) {
            HashMap ally = (HashMap) allies.get(i);
            if (ally != null) {
                String prfx = (String) ally.get("prfx");
                if (prfx != null) {
                    if (prfx.equals(prefix)) {
                        return ally;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Setting a challenge records the current time; clearing it clears the time, so shouldShowChf
     * can measure age only while one is pending.
     */
    public void setChfPending(String chp) {
        chfPending = chp;
        if(chfPending != null) {
            lastFightTime = new Date();
        } else {
            lastFightTime = null;
        }
    }

    /**
     * Stores the flag under diary_i_is_new in preferences; applyUpdate sets it after comparing
     * important entries.
     */
    public void setDiaryNew(Boolean isNew) {
        DalvalioApp.preferences.putBool("diary_i_is_new", isNew);
    }

    //pending challenge is shown again after 5 minutes or when it changes
    public boolean shouldShowChf(String chf) {
        // Never shows while HeroTabsPager.chfSuppressed is set, and always shows when nothing is
        // pending. When the pending challenge has expired or differs, it is cleared here, so later
        // calls also return true until setChfPending records one again.
        if (HeroTabsPager.chfSuppressed) {
            return false;
        }
        if (chfPending == null) {
            return true;
        }
        // Elapsed milliseconds become seconds. With 301 s elapsed the pending challenge is dropped
        // and shown; with 120 s and the same challenge it stays hidden.
        if ((float) ((new Date().getTime() - lastFightTime.getTime()) / 1000.0) > 300.0F) {
            lastFightTime = null;
            chfPending = null;
            return true;
        }
        if (chfPending != null) {
            if (!chfPending.equals(chf)) {
                chfPending = null;
                lastFightTime = null;
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Builds a fresh list of entry maps from opts and returns it only if it differs from oldList,
     * otherwise null, so callers keep their current list. It differs on a different length, a
     * first entry with another time, msg, infl or sgn, or an entry that lost its sgn while its msg
     * stayed the same. Beyond that sgn check, only the first entry is compared. Example: old and
     * new both hold 10 entries with the same first time and msg, so the result is null.
     */
    private ArrayList parseDiaryEntries(ArrayList oldList, final JSONArray opts) {
        Boolean needUpdate = false;
        ArrayList newList = new ArrayList();
        for(int i = 0; i < opts.length(); i++) {
            try {
                final JSONObject diaryEntry = opts.getJSONObject(i);
                Map oldEntry = null;
                // The old entry at the same index is used only for the sgn check below.
                if(i < oldList.size()) {
                    oldEntry = (Map)oldList.get(i);
                }

                final String time = diaryEntry.optString("time", "");
                final String msg = diaryEntry.optString("msg", "");
                final String arena = diaryEntry.optString("arena", null);
                final String wiki = diaryEntry.optString("m_wiki", null);
                final String voice_id = diaryEntry.optString("voice_id", null);
                final String voice_a = diaryEntry.optString("voice_a", null);
                final String uph_author = diaryEntry.optString("uph_author", null);
                final String f_link = diaryEntry.optString("friend_link", null);
                final String f_name = diaryEntry.optString("friend_name", null);
                final String b_class = diaryEntry.optString("b", null);
                final String f_id = diaryEntry.optString("f_id", null);
                final String pm = diaryEntry.optString("pm", null);
                final String pd = diaryEntry.optString("pd", null);
                final Boolean infl = diaryEntry.optBoolean("infl");
                final Boolean opp_infl = diaryEntry.optBoolean("opp_infl");
                final Boolean voice = diaryEntry.optBoolean("voice");
                HashMap sgn = null;
                // An entry keeps sgn only when the payload sends it; if the old entry at this
                // index had sgn and the message is unchanged, the missing sgn still forces an
                // update.
                if(diaryEntry.has("sgn")) {
                    sgn = (HashMap)JsonConverter.toMap(diaryEntry.getJSONObject("sgn"));
                } else if(oldEntry != null && oldEntry.containsKey("sgn") && oldEntry.get("msg") != null && oldEntry.get("msg").equals(msg)) {
                    needUpdate = true;
                }
                final HashMap asgn = sgn;

                // Optional fields are stored only when present and flags only when true, so
                // readers should test for missing keys rather than for false values.
                HashMap<String, Object> item = new HashMap<String, Object>() { {
                    put("time", time);
                    put("msg", msg);
                    if(arena != null) { put("arena", arena); }
                    if(wiki != null) { put("m_wiki", wiki); }
                    if(voice_id != null) { put("voice_id", voice_id); }
                    if(voice_a != null) { put("voice_a", voice_a); }
                    if(uph_author != null) { put("uph_author", uph_author); }
                    if(f_link != null) { put("friend_link", f_link); }
                    if(f_name != null) { put("friend_name", f_name); }
                    if(f_id != null) { put("f_id", f_id); }
                    if(pm != null) { put("pm", pm); }
                    if(pd != null) { put("pd", pd); }
                    if(b_class != null) { put("b", b_class); }
                    if(infl) { put("infl", infl); }
                    if(opp_infl) { put("opp_infl", opp_infl); }
                    if(voice) { put("voice", voice); }
                    if(asgn != null) { put("sgn", asgn); }
                } };
                newList.add(item);
            } catch (JSONException e) {
            }
        }
        // Equal sizes with an empty old list mean no entries on either side. Otherwise
        // newList.get(0) exists, and time and msg are always present because they default to empty
        // strings.
        if(oldList.size() != newList.size()) {
            needUpdate = true;
        } else if (!oldList.isEmpty()) {
            Map oldEntry = (Map)oldList.get(0);
            Map newEntry = (Map)newList.get(0);
            if (!oldEntry.get("time").equals(newEntry.get("time"))) {
                needUpdate = true;
            } else if (!oldEntry.get("msg").equals(newEntry.get("msg"))) {
                needUpdate = true;
            } else if (oldEntry.get("infl") != null && !oldEntry.get("infl").equals(newEntry.get("infl"))) {
                needUpdate = true;
            } else if (oldEntry.get("sgn") != null && !oldEntry.get("sgn").equals(newEntry.get("sgn"))) {
                needUpdate = true;
            }
        }
        return needUpdate ? newList : null;
    }

    //known string and int stat keys
    private HashMap<String, Integer> heroKeys, heroNumKeys, opponentKeys, opponentNumKeys;
    /**
     * Returns only the keys of opts that belong to one of the two key sets and whose value differs
     * from oldStats; unknown keys are ignored and oldStats is not modified. Example: old {level:5,
     * motto:"a"} and payload {level:5, motto:"b", foo:1} give {motto:"b"}. The caller merges the
     * result with putAll.
     */
    private HashMap diffStats(HashMap<String, Integer> stringOptns, HashMap<String, Integer> numOptns, final JSONObject opts, HashMap oldStats) {
        final HashMap newStats = new HashMap();
        Iterator keys = opts.keys();
        while(keys.hasNext()) {
            // loop to get the dynamic key
            final String key = (String)keys.next();
            // keys for string vals
            if (stringOptns.containsKey(key)) {
                final String oldSt = (String) oldStats.get(key);
                String newSt = null;
                // A JSON null yields null, so a previously set string is reported as changed to
                // null and is cleared when the caller merges.
                if (!opts.isNull(key)) {
                    if (oldSt != null) {
                        newSt = opts.optString(key, oldSt);
                    } else {
                        newSt = opts.optString(key);
                    }
                }
                if ((newSt != null && oldSt == null) ||
                        (newSt == null && oldSt != null) ||
                        (newSt != null && oldSt != null && !newSt.equals(oldSt))) {
                    newStats.put(key, newSt);
                }
            // keys for int vals
            } else if (numOptns.containsKey(key)) {
                final Integer oldVal = (Integer) oldStats.get(key);
                // optInt yields 0 for a value that cannot be read as a number, so such a value is
                // stored as 0. A numeric key not stored before is always reported.
                final Integer newVal = opts.optInt(key);

                if (key.equals("arena_cmd_left")) {
                    Logger.log("update", "break");
                }
                if (oldVal == null ||  !oldVal.equals(newVal)) {
                        newStats.put(key, newVal);
                }
            }
        }
        return newStats;
    }

    /**
     * Turns the inventory object, keyed by item name, into a list of unmodifiable item maps sorted
     * by pos ascending. cnt defaults to 1 and pos to 0, and price is kept only when present, since
     * -1 marks its absence. A JSONException leaves the items read so far, unsorted.
     */
    private ArrayList parseInventory(JSONObject opts) {

        ArrayList itTemp = new ArrayList();
        try {
            Iterator keys = opts.keys();
            while (keys.hasNext()) {
                final String name = (String) keys.next();
                final JSONObject item = (JSONObject) opts.get(name);
                final Integer cnt = item.optInt("cnt", 1);
                final Integer pos = item.optInt("pos", 0);
                final Integer is_p_1 = item.optInt("price", -1);
                final String fclass = item.optString("type", "");
                final String descr = item.optString("description", "");
                final Integer use_gp = item.optInt("needs_godpower", -1);
                final Boolean a_use1 = item.optBoolean("activate_by_user");
                final Boolean a_use2 = item.optBoolean("activate_on_arena");
                itTemp.add(Collections.unmodifiableMap(new HashMap() {{
                    put("pos", pos);
                    put("name", name);
                    put("cnt", cnt);
                    if (is_p_1 != -1)
                        put("price", is_p_1);
                    if (fclass != "")
                        put("type", fclass);
                    if(a_use1 != null && a_use1)
                        put("activate_by_user", true);
                    if(a_use2 != null && a_use2)
                        put("activate_on_arena", true);
                    // optBoolean returns a primitive that is boxed here, so both values are
                    // non-null and each item gets needs_godpower and description.
                    if(a_use2 != null || a_use1 !=  null) {
                        put("needs_godpower", use_gp);
                        put("description", descr);
                    }
                }}));
            }
            // KeyComparator needs every map to hold an Integer under pos, which each map built
            // above does.
            Collections.sort(itTemp, new KeyComparator("pos"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return itTemp;
    }

    /**
     * Returns newList when it differs from oldList, otherwise null. Lists of different length
     * always differ. Otherwise maps at the same index are compared on the given keys, skipping
     * keys the new map lacks and pairs where either map is null. Example with keys {"hp"}: old
     * [{hp:10}] and new [{hp:8}] returns newList; new [{name:"x"}] returns null.
     */
    private ArrayList changedList(ArrayList oldList, List newList, String[] keys) {
        if (oldList.size() != newList.size()) {
            return (ArrayList)newList;
        }
        //else compare
        for (Integer i = 0; i < oldList.size(); i++) {
            Map oldMap = (Map) oldList.get(i);
            Map newMap = (Map) newList.get(i);
            if (oldMap != null && newMap != null) {
                for (int k = 0; k < keys.length; k++) {
                    String key = keys[k];
                    if (newMap.containsKey(key)) {
                        if (!oldMap.containsKey(key)) {
                            return (ArrayList)newList;
                        } else {
                            Object oldStat = oldMap.get(key);
                            Object newStat = newMap.get(key);
                            if (oldStat == null || !oldStat.equals(newStat)) {
                                return (ArrayList)newList;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Merges the r_map grid into rMapRows and reports whether the map must be redrawn. rMapUpdate
     * collects the cells whose letter changed during the current arena step. A new
     * arena_step_count starts a fresh set, while the same step adds to the existing one. Without
     * r_map nothing changes and false is returned.
     */
    private boolean updateRMap(JSONObject opts) throws JSONException {
        JSONArray rMap;
        JSONObject rMapUp = null;
        boolean doRedraw = false;
        if(opts.has("r_map")) {
            rMap = opts.getJSONArray("r_map");
            Integer stepCount = getInt("arena_step_count");
            // lastArenaStepCount is -1 after clearFightState, so the first map of a fight always
            // starts a new change set and asks for a redraw.
            if(lastArenaStepCount != stepCount) {
                lastArenaStepCount = stepCount;
                rMapUp = new JSONObject();
                doRedraw = true;
            } else {
                rMapUp = rMapUpdate;
            }
            for (int i = 0; i < rMap.length(); i++) {
                JSONArray row = rMap.getJSONArray(i);
                for (int j = 0; j < row.length(); j++) {
                    if (j < 0 && i < 0) {
                        continue;
                    } else {
                        JSONArray savedRow;
                        // A row index equal to the saved row count appends an empty row; cells
                        // beyond a saved row's length are appended and trigger a redraw without
                        // being marked as changed.
                        if (rMapRows.length() == i) {
                            savedRow = new JSONArray();
                            rMapRows.put(savedRow);
                            doRedraw = true;
                        } else {
                            savedRow = (JSONArray)rMapRows.get(i);
                        }
                        if(savedRow.length() <= j) {
                            savedRow.put(j, row.get(j));
                            doRedraw = true;
                        } else {
                            if(!savedRow.get(j).equals(row.get(j))) {
                                Object newCh = row.get(j);
                                Object oldCh = savedRow.get(j);
                                Boolean is_circled = false;
                                String new_str;
                                String old_str;
                                // A cell is either a plain string or an array whose first element
                                // is the string; a non-empty second element marks the cell as
                                // circled.
                                if(newCh instanceof String) {
                                    new_str = (String)newCh;
                                } else {
                                    JSONArray n_arr = (JSONArray)newCh;
                                    new_str = (String)n_arr.get(0);
                                    if(n_arr.length() >= 2) {
                                        String is_cir = (String)n_arr.get(1);
                                        if (is_cir.length() > 0) {
                                            is_circled = true;
                                        }
                                    }
                                }

                                if(oldCh instanceof String) {
                                    old_str = (String)oldCh;
                                } else {
                                    JSONArray o_arr = (JSONArray)oldCh;
                                    old_str = (String)o_arr.get(0);
                                }
                                // Keys are column then row: a change at row 2, column 5 is stored
                                // as "5_2".
                                String key =  String.format("%d_%d", j, i);
                                // Changes to or from A, B, C, D or ?, and changes to a circled
                                // cell, are saved but not marked. For example "." to "#" is
                                // marked, while "?" to "#" is not. The saved cell is updated in
                                // both cases.
                                if(!new_str.equals(old_str) && !new_str.equals("A") && !new_str.equals("B") && !new_str.equals("C") && !new_str.equals("D") &&
                                        !new_str.equals("?") && !old_str.equals("?") && !old_str.equals("A") && !old_str.equals("B") && !old_str.equals("C") && !old_str.equals("D")
                                        && !is_circled
                                ) {
                                    rMapUp.put(key, 1);
                                    doRedraw = true;
                                }
                                savedRow.put(j, row.get(j));
                            }
                        }
                    }
                }
            }
        }
        if(doRedraw && rMapUp != null) {
            rMapUpdate = rMapUp;
        }
        return doRedraw;
    }

    /**
     * Orders maps by the Integer stored under key; both maps must hold a non-null Integer there,
     * or compare throws.
     */
    static class KeyComparator implements Comparator<Map<String, Object>> {

        private final String key;

        public KeyComparator(String key){
            this.key = key;
        }

        @Override
        public int compare(Map<String, Object> first, Map<String, Object> second){
            Integer firstValue = (Integer) first.get(key);
            Integer secondValue = (Integer) second.get(key);
            return firstValue.compareTo(secondValue);
        }

    };

    //my hero stats
    public final String[] heroBoolKeys = {"is_arena_available", "is_chf_available", "d_a", "s_a", "r_a", "is_arena_disabled", "arena_fight", "arena_god_cmd_disabled", "fight_end", "a_cmd", "trader_av", "turn_start", "bla", "vote_av"};
    /**
     * Applies one server payload. The steps run in a fixed order because later checks read
     * heroStats after the hero stats are merged, and all notifications go out only at the end.
     * autoToggle decides whether an unloaded hero may be loaded from this payload, and
     * shouldSchedule whether the next forced update is booked. A JSONException from a malformed
     * required part propagates to the caller before any broadcast, leaving whatever was already
     * merged in place.
     */
    public void applyUpdate(final JSONObject opts, Boolean autoToggle, Boolean shouldSchedule) throws JSONException {
        String id = DalvalioApp.preferences.getPassword();
        // Without a stored password nothing is applied, and the cancelForceUpdate call below is
        // not reached.
        if(id == null || id.length() == 0) { return; }
        DalvalioApp.cancelForceUpdate();
        JSONObject hero = null;
        if (opts.has("hero")) {
            hero = opts.getJSONObject("hero");
        }
        Boolean expired = false;
        if(hero != null && hero.has("expired")) {
            expired = hero.optBoolean("expired");
        }
        // Only a change of the expired state acts here. Turning expired clears loaded, broadcasts
        // hero_update with expired=1 and stops; turning unexpired marks the session valid. A
        // payload without a hero object counts as not expired.
        if (this.expired != expired) {
            this.expired = expired;
            if(expired) {
                loaded = false;
                Intent intent = new Intent("hero_update");
                intent.putExtra("expired", 1);

                LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(intent);
                Logger.log("state", "update expired");
                SessionState.heroValid = false;
                return;
            } else {
                SessionState.heroValid = true;
                // prx is written at most once while serverType is positive; a negative serverType,
                // as resetAll sets, re-arms it.
                if(AppConfig.serverType > 0 && !prxSent) {
                    DalvalioApp.preferences.putIntIfChanged("prx", 1);
                    prxSent = true;
                }
                if(prxSent && AppConfig.serverType < 0) {
                    prxSent = false;
                }
            }
        }
        //ignore old updates
        if(hero != null) {
            boolean arena_fight = hero.optBoolean("arena_fight");
            String fight_type = hero.optString("fight_type");
            int next_turn = hero.optInt("arena_step_count");
            String next_p_link = hero.optString("perm_link");
            // Stale-fight filter, active only once a perm link has been recorded. A payload for
            // the same fight type and perm link whose arena_step_count is below the stored one is
            // dropped. Example: with step 7 stored, a payload at step 6 is ignored, while step 7
            // or 8 is applied.
            if (fight_type != null && permLink.length() > 0) {
                Boolean oldArena = getFlag("arena_fight");
                String oldType = getString2("fight_type");
                Integer oldTurn = getInt("arena_step_count");

                if (arena_fight && oldType != null && oldType.equals(fight_type) &&
                        next_p_link != null && next_p_link.equals(permLink) &&
                        next_turn < oldTurn) {
                    Logger.log("state", "ignore old update");
                    return;
                }
            }
        }
        org.joda.time.DateTime now = new org.joda.time.DateTime();
        // minutesBetween counts whole minutes, so 15 minutes 59 seconds since the last applied
        // update keeps loaded and 16 minutes clears it, sending this payload through the status
        // checks below.
        if (lastUpdate != null && org.joda.time.Minutes.minutesBetween(lastUpdate, now).getMinutes() > 15 && loaded) {
            loaded = false;
        }

        // Until loaded, a payload must carry status "success" and must not be expired; a missing
        // status counts as "error". Any other status neither returns nor sets loaded, so parsing
        // goes on. With autoToggle false the payload is not applied at all, and HeroUpdateTask is
        // started with "false" and "hs_up" instead.
        if (!loaded) {
            String  status = "error";
            if (opts.has("status")) {
                status = opts.optString("status");
            }
            if (!autoToggle) {
                new HeroUpdateTask().execute("false", "hs_up");
                return;
            }
            if (status.equals("error")) {
                return;
            } else if (status.equals("success")) {
                if (expired) {
                    return;
                }
                loaded = true;
            }

        }
        // Each flag either adds an extra to the hero_update broadcast or triggers a separate
        // broadcast; the sections below raise them, and they are read only after all parsing is
        // done.
        boolean statsChanged = false, inventoryChanged = false, equipChanged = false, duelChanged = false, rmapChanged = false, rbossChanged = false, smapChanged = false, newsChanged = false, dmapChanged = false, distanceChanged = false, skillsChanged, diaryChanged = false, invitesChanged = false, friendsChanged = false, godpowerChanged = false, arenaMapChanged = false, turnStart = false, gc_changed = false, gcr_changed = false, arena_changed = false, pmr_changed = false;

        // The arena flag and fight type are read before heroStats is merged, so the end of the
        // method can compare them with the merged values to detect entering, leaving or switching
        // a fight.
        Boolean oldArena = getFlag("arena_fight");
        String oldType = getString2("fight_type");
        if(opts.has("has_pet")) {
            Boolean has_pet = opts.optBoolean("has_pet");
            heroStats.put("has_pet", has_pet);
        }
        if(hero != null) {
            // newStats holds only changed keys, so any key found in it below is a change compared
            // with the stored stats.
            final HashMap newStats = diffStats(heroKeys, heroNumKeys, hero, heroStats);

            if (!newStats.isEmpty()) {
                String oldMon = null;
                if (newStats.get("dir") != null) {
                    oldMon = getString2("dir");
                } else if (newStats.get("clan") != null) {
                    oldMon = getString2("clan");
                } else if (newStats.get("nb") != null) {
                    oldMon = getString2("nb");
                }
                if (newStats.get("dir") != null) {
                    if (oldMon != (String) newStats.get("dir")) {
                        distanceChanged = true;
                    }
                } else if (newStats.get("clan") != null) {
                    if (oldMon != (String) newStats.get("clan")) {
                        gcMid = null;
                    }
                } else if (newStats.get("nb") != null) {
                    if (oldMon != (String) newStats.get("nb")) {
                        rmapChanged = true;
                    }
                }
                // the guild and map checks also run when more than one of them changed in this update
                if (newStats.get("clan") != null) gcMid = null;
                if (newStats.get("nb") != null) rmapChanged = true;
                // monster_s is not a parsed key. It is set here, as "1" or "0", only when the
                // monster name changed, and is merged with the other new stats.
                if (newStats.get("monster_name") != null) {
                    if (getString2("monster_name") != (String) newStats.get("monster_name")) {
                        String skin = hero.optString("monster_s", "");
                        if (skin != null && skin.equals("1")) {
                            newStats.put("monster_s", "1");
                        } else {
                            newStats.put("monster_s", "0");
                        }
                    }
                }
                // A change of inv_m sends the separate friends_update broadcast at the end.
                if (newStats.get("inv_m") != null) {
                    friendsChanged = true;
                }
                //arena state changes
                // arena_fight is a flag, not a diffed key: a fight that starts now is put here so that its reset runs
                if (hero.optBoolean("arena_fight") && !oldArena) newStats.put("arena_fight", true);
                // Starting a fight resets the fight state; rdir is removed from the new stats too,
                // so the old value does not return with the merge. Otherwise a perm_link different
                // from the remembered one also resets it, but the first perm_link is only
                // recorded. Example: "" to "a" just records, while "a" to "b" resets and turns the
                // reminder off.
                if (newStats.get("arena_fight") != null && (Boolean) newStats.get("arena_fight")) {
                    clearFightState();
                    newStats.remove("rdir");
                } else if (newStats.get("perm_link") != null) {
                    String pl = (String) newStats.get("perm_link");
                    if (!pl.equals(permLink)) {
                        if(permLink.length() > 0) {
                            clearFightState();
                            newStats.remove("rdir");
                            ReminderSheetFragment.remindAfterTurnsOn = false;
                        }
                        permLink = pl;
                    }
                }
                // A dmo of 0 is removed from both maps instead of stored; isDmoOn reads an absent
                // value as off.
                if (newStats.get("dmo") != null && Objects.equals(newStats.get("dmo"), 0)) {
                    newStats.remove("dmo");
                    heroStats.remove("dmo");
                }
                // Crossing zero in either direction flags godpower, as 0 to 37 or 37 to 0 does,
                // while 37 to 20 does not. An absent old value reads as 0.
                if (newStats.get("health") != null) {
                    Integer oldHp = getInt("health");
                    Integer newHp = (Integer) newStats.get("health");
                    //means death
                    if ((oldHp == 0 && newHp != 0) || (oldHp != 0 && newHp == 0)) {
                        godpowerChanged = true;
                    }
                }

                // Any level change flags godpower, including a first level after an absent one
                // read as 0; invites_left below works the same way for the friends broadcast.
                if (newStats.get("level") != null) {
                    int newLvl = (Integer) newStats.get("level");
                    int oldLvl = getInt("level");
                    if ((oldLvl == 0 && newLvl != 0) || oldLvl != newLvl) {
                        godpowerChanged = true;
                    }
                }
                if (newStats.get("invites_left") != null) {
                    int oldI = getInt("invites_left");
                    int newI = (Integer) newStats.get("invites_left");
                    if ((oldI == 0 && newI != 0) || oldI != newI) {
                        invitesChanged = true;
                    }
                }
                // au and distance are compared as int values against the stored ones, with an
                // absent old value read as 0.
                if (newStats.get("au") != null) {
                    if (getInt("au").intValue() != ((Integer) newStats.get("au")).intValue()) {
                        godpowerChanged = true;
                    }
                }
                if (newStats.get("distance") != null) {
                    if (getInt("distance").intValue() != ((Integer) newStats.get("distance")).intValue()) {
                        distanceChanged = true;
                    }
                }
                if (newStats.get("sdir") != null) {
                    if (getInt("sdir") != (Integer) newStats.get("sdir")) {
                        arenaMapChanged = true;
                    }
                }
                if (newStats.get("godpower") != null) {
                    godpowerChanged = true;
                }
                // A changed arena_step_count means a new turn: the turn_start extra is sent and
                // the bosses extra is raised.
                if (newStats.get("arena_step_count") != null) {
                    turnStart = true;
                    rbossChanged = true;
                }
                if (newStats.get("turn_progress") != null) {
                    turnProgress = (float) ((Integer) newStats.get("turn_progress")).intValue();
                }

                // Merging happens only after the comparisons above, because getInt and getString2
                // read heroStats and so return the previous values until this line.
                heroStats.putAll(newStats);
                statsChanged = true;
            }

            //board options
            for (String key : heroBoolKeys) {
                // Missing bool keys keep their old value through the optBoolean fallback, so only
                // keys the server sends can flip a flag. turn_start is never stored; a true value
                // only raises the turn-start signal for this update, and a flip of
                // is_arena_disabled also flags godpower.
                Boolean oldVal = (Boolean) heroStats.get(key);
                if (oldVal == null) {
                    oldVal = false;
                }
                if (key == "turn_start") {
                    if (hero.optBoolean(key)) {
                        turnStart = true;
                    }
                } else {
                    Boolean newVal = hero.optBoolean(key, oldVal);
                    if (oldVal != newVal) {
                        if(key == "arena_god_cmd_disabled") {
                            duelChanged = true;
                        }
                        if(key == "is_arena_disabled") {
                            heroStats.put(key, newVal);
                            godpowerChanged = true;
                        }
                        heroStats.put(key, newVal);
                        statsChanged = true;
                        if(key == "vote_av") {
                            diaryChanged = true;
                        }
                    }
                }
            }
            // tlcs is replaced whole whenever it is sent and always counts as a distance change.
            if (hero.has("tlcs")) {
                tlcs = (JSONObject)hero.get("tlcs");
                distanceChanged = true;
            }
            // -1 marks an accumulator not yet received. While none has arrived, -1 is stored and
            // godpower and stats are flagged on every hero payload; after that an absent field
            // keeps the old value. Example: stored 2.0 and incoming 2.5 raise both flags and store
            // 2.5.
            Double oldAcc = (Double)heroStats.get("accumulator"), accumulator;
            if (oldAcc == null) {
                oldAcc = -1D;
            }
            accumulator = hero.optDouble("accumulator", oldAcc);
            if (oldAcc == -1D || !oldAcc.equals(accumulator)) {
                godpowerChanged = true;
                statsChanged = true;
            }
            heroStats.put("accumulator", accumulator);
            //monster id
            Integer mid = hero.optInt("m_id", -1);
            // A non-negative m_id requests a refresh for that id unless an m_idn is present and
            // checkLoadMore accepts the pair.
            if (mid >= 0) {
                Integer idn = hero.optInt("m_idn", -1);
                if(idn < 0 || !DalvalioApp.userData.checkLoadMore(mid, idn)) {
                    DalvalioApp.userData.requestRefreshForMid(mid);
                }
            }
            if (hero.has("poi")) {
                poi = (JSONArray)hero.getJSONArray("poi");
            }
            // q2 is compared element by element with secondQuests. An empty q2 also clears
            // secondQuestText, and a changed list is copied into a new ArrayList; q2t replaces the
            // text only when it differs.
            if(hero.has("q2")) {
                JSONArray secondQuestJson = hero.getJSONArray("q2");
                List secondQuest = JsonConverter.toList(secondQuestJson);
                boolean questsChanged = false;
                if(secondQuest.size() == secondQuests.size()) {
                    for (int i =0; i < secondQuest.size(); i++ ) {
                        if(!secondQuest.get(i).equals(secondQuests.get(i))) {
                            questsChanged = true;
                            break;
                        }
                    }
                } else {
                    questsChanged = true;
                }
                if(questsChanged) {
                    if(secondQuest.size() == 0) {
                        secondQuestText = "";
                    }
                    secondQuests = new ArrayList<String>();
                    secondQuests.addAll(secondQuest);
                    statsChanged = true;
                }
            }
            if(hero.has("q2t")) {
                String q2t = hero.getString("q2t");
                if(!secondQuestText.equals(q2t)) {
                    secondQuestText = q2t;
                    statsChanged = true;
                }
            }
        }
        // A positive gc_mid_k that differs becomes the current id directly. A positive gc_mid that
        // differs from the current id is remembered in gcMidSaved, after a null or 0 current id is
        // filled from the previous saved value. Example: with gcMid 40 and gcMidSaved 40, gc_mid
        // 42 leaves gcMid at 40, sets gcMidSaved to 42, and gc_update carries 42.
        int newLastUpdate = opts.optInt("gc_mid");
        int newLastUpdateKey = opts.optInt("gc_mid_k");
        if(gcMid != null && !gcMid.equals(newLastUpdateKey) && newLastUpdateKey > 0) {
            gc_changed = true;
            gcMid = newLastUpdateKey;
        }
        //remember last seen clan message
        if(newLastUpdate > 0 && (gcMid == null || !gcMid.equals(newLastUpdate))) {
            gc_changed = true;
            if(gcMid == null || gcMid == 0) {
                gcMid = gcMidSaved;
            }
            gcMidSaved = newLastUpdate;
        }
        //reacts updated
        if(opts.has("gcr")) {
            // gcr and pmr are replaced whole whenever present, and each triggers its own reaction
            // broadcast at the end.
            gcr_changed = true;
            gcr = (HashMap)JsonConverter.toMap(opts.getJSONObject("gcr"));
        }
        if(opts.has("pmr")) {
            pmr_changed = true;
            lastReaction = (ArrayList)JsonConverter.toList(opts.getJSONArray("pmr"));
        }

        // An explicit null pet clears only pet_name, and other pet keys stay. For a pet object,
        // each key in petKeys is replaced, or removed when absent; only a new or differing value
        // raises statsChanged. pet_level is stored as -1 when missing.
        if(opts.has("pet")) {
            if(opts.isNull("pet")) {
                heroStats.put("pet_name", null);
            } else {
                JSONObject pet = opts.getJSONObject("pet");
                for (final String key : petKeys) {
                    String oldSt = (String) heroStats.get(key);
                    String newSt = pet.optString(key, null);
                    if(newSt != null) {
                        if (oldSt == null || !oldSt.equals(newSt)) {
                            statsChanged = true;
                        }
                        heroStats.put(key, newSt);
                    } else {
                        heroStats.remove(key);
                    }
                }
                final Integer level = pet.optInt("pet_level", -1);
                heroStats.put("pet_level", level);
            }
        }
        //list of skills
        skillsChanged = false;
        // skillsChanged is raised when the new list is longer than the stored one or an entry at
        // the same index differs in name, type or level; the stored list is replaced whenever
        // skills is present.
        if (opts.has("skills")) {
            JSONArray skillsOpt = opts.getJSONArray("skills");
            ArrayList skillsNew = new ArrayList();
            for(int i = 0; i < skillsOpt.length(); i++) {
                final JSONObject skill = skillsOpt.getJSONObject(i);
                final String s_name = skill.optString("name", "");
                final String s_type = skill.optString("type", "");
                final Integer s_level = skill.optInt("level", 0);
                if(skills.size() <= i) {
                    skillsChanged = true;
                } else {
                    Map oldM = (Map)skills.get(i);
                    if(!oldM.get("name").equals(s_name) || !oldM.get("type").equals(s_type) || !oldM.get("level").equals(s_level)) {
                        skillsChanged = true;
                    }
                }
                skillsNew.add(Collections.unmodifiableMap(new HashMap() { {
                    put("name", s_name);
                    put("type", s_type);
                    put("level", s_level);
                } }));
            }
            skills = skillsNew;
        }
        //imp diary entries
        if (opts.has("imp_e")) {
            // importantEntries is replaced only when parseDiaryEntries reports a change and the
            // new list is non-empty, so an empty imp_e keeps the old entries.
            ArrayList it = parseDiaryEntries(importantEntries, opts.getJSONArray("imp_e"));
            if(it != null && it.size() > 0) {
                importantEntries = it;
                //update important entries diary
                diaryChanged = true;
                //check if we have new diary messages
                long lasteventId = getInt("lte");
                // The diary is marked new when lte, compared as seconds, is below the newest
                // entry's time in seconds, or when lte is 0 and the stored time string differs.
                // Example: lte 1000 and an entry at 1005 s mark it new; lte 1005 and an entry at
                // 1005 s mark it not new.
                String last_time = (String)((Map)importantEntries.get(0)).get("time");
                java.util.Date lastmark_time = DateParser.parse(last_time).toCalendar(Locale.getDefault()).getTime();
                long newEventId = lastmark_time.getTime() / 1000L;
                String oldTime = DalvalioApp.preferences.readString("dairy_i_time");
                //if reset
                if((lasteventId == 0 && oldTime != null && !oldTime.equals(last_time)) || lasteventId < newEventId) {
                    DalvalioApp.preferences.setStringIfChanged("dairy_i_time", last_time);
                    setDiaryNew(true);
                } else {
                    setDiaryNew(false);
                }
            }
        }
        // An empty diary list replaces a non-empty stored one, because a size difference counts as
        // a change.
        if (opts.has("diary")) {
            ArrayList it = parseDiaryEntries(diary, opts.getJSONArray("diary"));
            if(it != null) {
                diary = it;
                diaryChanged = true;
            }
        }
        if (opts.has("arena_fight_log")) {
            ArrayList it = parseDiaryEntries(arenaFightLog, opts.getJSONArray("arena_fight_log"));
            if(it != null) {
                arenaFightLog = it;
                duelChanged = true;
            }
        }
        if (opts.has("opps")) {
            JSONArray secondQuestJson = opts.getJSONArray("opps");
            List oppsJson = JsonConverter.toList(secondQuestJson);
            // opps and alls are compared on opponentCompareKeys; a list of different length, or
            // any changed compared value, replaces the stored one and flags the duel.
            ArrayList opps = changedList(opponents, oppsJson, opponentCompareKeys);
            if(opps != null) {
                opponents = opps;
                duelChanged = true;
            }
        }
        if (opts.has("opponent")) {
            HashMap oppMap = new HashMap();
            JSONObject opp = opts.getJSONObject("opponent");
            // The opponent's hero object must exist, or getJSONObject throws. Only changed known
            // keys are merged into opponentStats, and an opponent inventory, when sent, replaces
            // the stored one whole.
            JSONObject hero_o = opp.getJSONObject("hero");
            HashMap newStats = diffStats(opponentKeys, opponentNumKeys, hero_o, opponentStats);
            if(!newStats.isEmpty()){
                oppMap.putAll(newStats);
            }
            if (opp.has("inventory")) {
                oppMap.put("inventory", (HashMap) JsonConverter.toMap(opp.getJSONObject("inventory")));
            }
            opponentStats.putAll(oppMap);
        }
        if (opts.has("alls")) {
            JSONArray secondQuestJson = opts.getJSONArray("alls");
            List allsJson = JsonConverter.toList(secondQuestJson);
            ArrayList allies = changedList(this.allies, allsJson, opponentCompareKeys);
            if(allies != null) {
                this.allies = allies;
                duelChanged = true;
            }
        }
        if (opts.has("dirs")) {
            JSONObject dirsNew = (JSONObject)opts.getJSONObject("dirs");
            if(dirsNew != null) {
                dirs = dirsNew;
                duelChanged = true;
            }
        }
        // smh is read whenever smap is present, and getJSONArray throws if it is missing; setn is
        // read only alongside smap.
        if (opts.has("smap")) {
            JSONArray smapNew = (JSONArray)opts.getJSONArray("smap");
            if(smapNew != null) {
                smap = smapNew;
                smapChanged = true;
            }
            smapNew = (JSONArray)opts.getJSONArray("smh");
            if(smapNew != null) {
                smh = smapNew;
                smapChanged = true;
            }
            if (opts.has("setn")) {
                JSONObject setnNew = (JSONObject)opts.getJSONObject("setn");
                if (setnNew != null) {
                    setn = setnNew;
                }
            }
            if(!smapChanged) {
                smapChanged = arenaMapChanged;
            }
        }
        // updateRMap runs on every payload and returns false without r_map; |= keeps a true
        // already set by the nb check above.
        rmapChanged |= updateRMap(opts);
        //parse map note
        if(opts.has("mn")) {
            mainNote = opts.optString("mn");
            rmapChanged = true;
        }
        //parse arena map dirs data
        if (opts.has("bdirs")) {
            JSONArray rdirsNew = (JSONArray)opts.getJSONArray("bdirs");
            if(rdirsNew != null) {
                bossDirs = rdirsNew;
            }
        }
        //parse arena map report
        if(opts.has("ra")) {
            raText = opts.optString("ra");
            rmapChanged = true;
        }
        //parse arena bosses
        if (opts.has("bs")) {
            JSONArray secondQuestJson = opts.getJSONArray("bs");
            List bossesJson = JsonConverter.toList(secondQuestJson);
            ArrayList bosses = changedList(this.bosses, bossesJson, bossCompareKeys);
            if(bosses != null) {
                this.bosses = bosses;
                rbossChanged = true;
            }
        }

        // newsMsg is always overwritten, but news is flagged only when the text differs; a missing
        // msg reads as empty.
        if (opts.has("news_from_field")) {
            JSONObject newsObj = opts.getJSONObject("news_from_field");
            String msg = newsObj.optString("msg");
            if (!msg.equals(newsMsg)) {
                newsChanged = true;
            }
            newsMsg = msg;
        }

        if (opts.has("inventory")) {
            // inventory_serial is read from heroStats, which already holds this payload's value
            // because the hero stats were merged earlier. The inventory extra depends on the
            // serial changing, while the item list is rebuilt whenever inventory is present.
            Integer new_in_serial = (Integer) heroStats.get("inventory_serial");
            Logger.log("hero start", String.format("old serial: %d new serial: %d", inventorySerial, new_in_serial));
            if (new_in_serial != null && !new_in_serial.equals(inventorySerial)) {
                inventorySerial = new_in_serial;
                inventoryChanged = true;
            }
            inventory  = parseInventory(opts.getJSONObject("inventory"));
        }

        // Slots are checked in this fixed order, the same order getSlotLabel uses; equipment holds
        // only the slots present in the payload.
        String[] slots = {"weapon", "shield", "head", "body", "arms", "legs", "talisman", "relic"};
        if (opts.has("equipment")) {

            JSONObject eq = (JSONObject) opts.getJSONObject("equipment");
            ArrayList eq_ = new ArrayList();
            for (int i=0; i < slots.length; i++) {
                String slot = slots[i];
                if (eq.has(slot)) {
                    final JSONObject sl = (JSONObject) eq.get(slot);
                    final String name = sl.optString("name", "");
                    final String level = sl.optString("level", "");
                    final String msg = sl.optString("capt", "");
                    final Integer bonus = sl.optInt("b", 0);
                    // Compared by position: a slot at an index beyond the stored list, or any
                    // difference in name, caption, level or bonus, marks the equipment changed.
                    if(equipment.size() <= i) {
                        equipChanged = true;
                    } else {
                        Map oldM = (Map) equipment.get(i);
                        if (!oldM.get("name").equals(name) || !oldM.get("capt").equals(msg) || !oldM.get("level").equals(level) || !oldM.get("b").equals(bonus)) {
                            equipChanged = true;
                        }
                    }
                    eq_.add(Collections.unmodifiableMap(new HashMap() {{
                        put("name", name);
                        put("capt", msg);
                        put("level", level);
                        put("b", bonus);
                    }}));
                }
            }
            // A payload with fewer slots than before marks the equipment changed even when every
            // kept slot matched.
            if (eq_.size() != equipment.size()) {
                equipChanged = true;
            }
            equipment = eq_;
        }
        //hints
        boolean hintsChanged = false;
        if (opts.has("hints")) {
            List newHints = (List)JsonConverter.toList(opts.getJSONArray("hints"));
            for (String hint : (ArrayList<String>)newHints) {
                // A hint is queued only if it is neither queued nor shown already; when any hint
                // is new, the whole queue is sent by HintsLoadTask.
                if (shownHints.indexOf(hint) == -1 && this.hints.indexOf(hint) == -1) {
                    this.hints.add(hint);
                    hintsChanged = true;
                }
            }
            if(hintsChanged) {
                new HintsLoadTask().execute();
            }
        }

        // gca and gcak are passed to the timers store together, and only when both are present.
        if(opts.has("gca") && opts.has("gcak")) {
            HashMap gca = (HashMap)JsonConverter.toMap(opts.getJSONObject("gca"));
            HashMap gcak = (HashMap)JsonConverter.toMap(opts.getJSONObject("gcak"));
            DalvalioApp.timers.putPair(gca, gcak);
        }
        // "ft" is kept only while a balloon is open (DiaryFragment's travel map sets settingsStore)
        if (DalvalioApp.settingsStore == null) opts.remove("ft");
        if(opts.has("ft") && !DalvalioApp.settingsStore.isEmpty()) {
            HashMap ftMap = (HashMap)JsonConverter.toMap(opts.getJSONObject("ft"));
            DalvalioApp.settingsStore.store(ftMap);
            if(!DalvalioApp.timers.isReady()) {
                DalvalioApp.settingsStore.clear();
            }
        }
        if(opts.has("dmap")) {
            dmapChanged = true;
            dmap = (ArrayList)JsonConverter.toList(opts.getJSONArray("dmap"));
        }
        if(opts.has("pets")) {
            pets = (ArrayList)JsonConverter.toList(opts.getJSONArray("pets"));
        }
        //Check if request is push. If it is show server responce time
        if(DalvalioApp.lastActivityTime != 0) {
            // push_test is in seconds and lastActivityTime in milliseconds, so a lastActivityTime
            // of 12,345,678 matches a push_test of 12345. The delay toast appears 500 ms later,
            // and lastActivityTime is reset either way, so only the first payload after the
            // activity is measured.
            int rs = opts.optInt("push_test");
            if(rs == DalvalioApp.lastActivityTime / 1000) {
                final float timeDelta = (float)(((new Date()).getTime() - DalvalioApp.lastActivityTime) / 1000.0);
                if(timeDelta > 0) {
                    final String message = String.format(DalvalioApp.getContext().getString(R.string.push_test_time), timeDelta);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Toaster.show(DalvalioApp.getContext(), message, Toaster.ToastDuration.Long);
                        }
                    }, 500);
                }
            }
            DalvalioApp.lastActivityTime = 0;
        }
        //send update intent
        Intent intent = new Intent("hero_update");
        // Fight transitions are checked only when stats changed. A different fight_type adds
        // switch_dungeon, entering a fight adds switch_arena, and leaving one drops the per-fight
        // stats and adds switch_hero; each sets arena_changed, which resets the feature flags
        // below.
        if (statsChanged) {
            intent.putExtra("stats", 1);
            Logger.log("state", "update stats");
            Boolean newArena = getFlag("arena_fight");
            String newType = getString2("fight_type");
            if(oldType != null && newType != null && !oldType.equals(newType)) {
                intent.putExtra("switch_dungeon", 1);
                arena_changed = true;
            }

            if(newArena != null) {
                if(oldArena != newArena) {
                    if (newArena) {
                        intent.putExtra("switch_arena", 1);
                    } else {
                        // Leaving a fight removes these per-fight stats, so the getters fall back
                        // to defaults until the next fight.
                        heroStats.remove("arena_cmd_left");
                        heroStats.remove("arena_step_count");
                        heroStats.remove("daura");
                        heroStats.remove("fight_type");
                        intent.putExtra("switch_hero", 1);
                    }
                    arena_changed = true;
                }
            }

        }
        // shouldShowChf decides whether this challenge is repeated, and it may clear the pending
        // state as a side effect.
        String chf_pending = getString2("chf_pending");
        if(chf_pending != null && chf_pending.length() > 0 && shouldShowChf(chf_pending)) {
            intent.putExtra("chf_pending", chf_pending);
        }
        if (godpowerChanged) {
            intent.putExtra("godpower", 1);
            Logger.log("state", "update godpower");
        }
        if (equipChanged) {
            intent.putExtra("equipment", 1);
            Logger.log("state", "update equipment");
        }
        if (newsChanged) {
            intent.putExtra("news", 1);
            Logger.log("state", "update news");
        }

        if (skillsChanged) {
            intent.putExtra("skills", 1);
            Logger.log("state", "update skills");
        }

        if (diaryChanged) {
            intent.putExtra("diary", 1);
            Logger.log("state", "update diary");
        }

        if (inventoryChanged) {
            intent.putExtra("inventory", 1);
            Logger.log("state", "update inventory");
        }

        if (duelChanged) {
            intent.putExtra("duel", 1);
            Logger.log("state", "update duel");
        }

        if (smapChanged) {
            intent.putExtra("s_map", 1);
            Logger.log("state", "update smap");
        }

        if (distanceChanged) {
            intent.putExtra("distance", 1);
            Logger.log("state", "update distance");
        }

        if (rmapChanged) {
            intent.putExtra("r_map", 1);
            Logger.log("state", "update rmap");
        }

        if (rbossChanged) {
            intent.putExtra("r_bosses", 1);
            Logger.log("state", "update r bosses");
        }

        if (turnStart) {
            intent.putExtra("turn_start", 1);
        }

        if (statsChanged) {
            if(!this.expired) {
                this.expired = false;
            }
        }

        if(dmapChanged) {
            intent.putExtra("d_map", 1);
        }
        if(invitesChanged || friendsChanged ) {
            Intent invite_intent = new Intent("friends_update");
            LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(invite_intent);
        }
        //reload wb
        if(opts.has("wb_rld")) {
            Intent whIntent = new Intent("wb_rld");
            LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(whIntent);
        }
        //recalculate feature flags
        if(godpowerChanged || turnStart || arena_changed) {
            // Replacing the map with an empty one discards the cached feature flags whenever
            // godpower, turn or arena state moved.
            DalvalioApp.featureFlags = new HashMap();
        }

        //send updates to indicate gc activity
        if(gc_changed) {
            Intent gcIntent = new Intent("gc_update");
            gcIntent.putExtra("gc_mid", gcMidSaved);
            LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(gcIntent);
        }

        //send updates to indicate new reacts
        if(gcr_changed) {
            Intent grUp = new Intent("gc_react_up");
            LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(grUp);
        }

        //send updates to indicate new reacts
        if(pmr_changed) {
            Intent pm_r_up = new Intent("pm_react_up");
            LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(pm_r_up);
        }

        // The main hero_update broadcast is sent even when no extra was added.
        LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(intent);
        // lastUpdate is stamped only here, after a payload has been fully applied; the early
        // returns leave it untouched, so the 15-minute check measures time since the last applied
        // update.
        lastUpdate = now;
        // When scheduling is requested, the next forced update follows turn_length while in a
        // fight with a positive turn length, and the per-minute schedule otherwise.
        if(shouldSchedule) {
            Boolean isInFight = getFlag("arena_fight");
            Integer turnLength = getInt("turn_length");
            if(isInFight != null && isInFight && turnLength != null && turnLength > 0) {
                DalvalioApp.scheduleLongForceUpdate(turnLength);
            } else {
                DalvalioApp.scheduleMinuteForceUpdate();
            }
        }
    }

    /**
     * Needs at least 5 godpower, counting the accumulator allowance in hasEnoughGodpower, and
     * positive health. A royale fight in progress blocks it; other fights do not.
     */
    public boolean canFight()  {
        if (hasEnoughGodpower(5) && getInt("health") > 0) {
            if (getFlag("arena_fight")) {
                String fight_type = getString2("fight_type");
                if (fight_type != null && fight_type.equals("royale")) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * True from level 10; an absent level reads as 0 and gives false.
     */
    public Boolean isHighLevel(String activity) {
        Integer hLevel = getInt("level");
        if( hLevel != null && hLevel >= 10) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Caches any non-null clan in memory and in the l_guild preference, writing the preference
     * only when its value differs. When heroStats has no clan, it falls back to the cached name,
     * then to the stored one, so the result is never null.
     */
    public String getClan() {
        String clan = (String)heroStats.get("clan");
        if (clan != null && (cachedClan == null || !clan.equals(cachedClan))) {
            cachedClan = clan;
            SharedPreferences sharedPref = DalvalioApp.getContext().getSharedPreferences("dalvalio", Context.MODE_PRIVATE);

            String save_g = sharedPref.getString("l_guild", "");
            if (!save_g.equals(clan)) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("l_guild", clan);
                editor.commit();
            }
            return clan;
        }
        if (clan == null || clan.length() == 0) {
            if(cachedClan != null) {
                clan = cachedClan;
            } else {
                SharedPreferences sharedPref = DalvalioApp.getContext().getSharedPreferences("dalvalio", Context.MODE_PRIVATE);
                clan = sharedPref.getString("l_guild", "");
            }
        }
        return clan;
    }

    /**
     * Forgets the guild in the stored l_guild entry, the cached name and the current chat message
     * id. heroStats still holds clan until a payload changes it, so the next getClan call can
     * cache it again.
     */
    public void clearGuild() {
        SharedPreferences sharedPref = DalvalioApp.getContext().getSharedPreferences("dalvalio", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("l_guild");
        editor.commit();
        cachedClan = null;
        gcMid = null;
    }

    /**
     * Replaces the first diary entry with this voice_id by a copy that lacks voice_id, leaving the
     * old map itself unchanged; other entries are untouched.
     */
    public void clearDiaryVoice(String id) {
        for(int i=0; i<diary.size(); i++) {
            Map oldEntry = (Map)diary.get(i);
            String voice_id = (String) oldEntry.get("voice_id");
            if(voice_id != null && voice_id.equals(id)) {
                HashMap diaryItem = new HashMap();
                for (Object entry : oldEntry.entrySet()) {
                    Map.Entry it = (Map.Entry) entry;
                    String key = (String)it.getKey();
                    Object oldData = it.getValue();
                    if(key.equals("voice_id")) {
                        continue;
                    } else {
                        diaryItem.put(key, oldData);
                    }
                }
                diary.set(i, diaryItem);
                break;
            }
        }
    }

    /**
     * Empty string only before any stat is stored; afterwards null when fight_type is absent.
     */
    public String getFightType() {
        String fight_type;
        if (heroStats.size() == 0) {
            fight_type = "";
        } else {
            fight_type = getString2("fight_type");
        }
        return fight_type;
    }

    /**
     * An absent flag reads as false; a non-Boolean value stored under the key would throw
     * ClassCastException.
     */
    public Boolean getFlag(String key) {
        Boolean val = (Boolean)heroStats.get(key);
        if(val == null) {
            val =  false;
        }
        return val;
    }

    /**
     * Returns null until an accumulator is stored; applyUpdate stores one with every hero object,
     * -1 while none has been received.
     */
    public Double getAccumulator(String key) {
        return (Double)heroStats.get(key);
    }

    /**
     * Built once when the class loads and unmodifiable; keys are stat names and values are string
     * resource ids.
     */
    static private final Map<String, Integer> statLabelIds = buildStatLabelIds();
    /**
     * Indexes 0 to 7 follow the slot order used for equipment in applyUpdate; any other index
     * throws ArrayIndexOutOfBoundsException.
     */
    public String getSlotLabel(Integer i) {
        Integer[] ids = {R.string.slot_weapon, R.string.slot_shield, R.string.slot_head, R.string.slot_body, R.string.slot_arms, R.string.slot_legs, R.string.slot_talisman, R.string.slot_relic};
        return DalvalioApp.getContext().getString(ids[i]);
    }

    /**
     * An absent key reads as 0, so callers cannot tell a missing stat from a zero one.
     */
    public Integer getInt(String key) {
        Integer val = (Integer)heroStats.get(key);
        if(val == null) {
            val =  0;
        }
        return val;
    }
    /**
     * Returns null when the key is absent.
     */
    public String getString(String key) {
        String tmest = null;
        Object time = heroStats.get(key);
        if (time != null) {
            tmest = (String)time;
        }
        return tmest;
    }

    // the same getters under the names other classes call them by
    public String getString2(String key) {
        return getString(key);
    }

    public String getStringValue(String key) {
        return getString(key);
    }

    public Integer getIntValue(String key) {
        return getInt(key);
    }

    public Integer getInteger(String key) {
        return getInt(key);
    }

    public Boolean getBoolean(String key) {
        // the feedback screen asks with the names of its topics: whether that topic is open, as isAvailable says
        if (java.util.Arrays.asList("diary", "news_fields", "arena", "monster", "dungeon", "sail", "trophy", "quest", "other").contains(key)) return isAvailable(key);
        return getFlag(key);
    }

    public Boolean getBool(String key) {
        return getFlag(key);
    }

    public Boolean getBoolValue(String key) {
        return getFlag(key);
    }

    public String getEquipmentTitle(Integer i) {
        return getSlotLabel(i);
    }

    public boolean hasGodpower(int godpowerRequired) {
        return hasEnoughGodpower(godpowerRequired);
    }

    public String getName() {
        return getGodName();
    }

    public String getTitle(String key) {
        return getStatLabel(key);
    }

    public String getClanName() {
        return getClan();
    }

    public String getGuildName() {
        return getClan();
    }

    // the guild's name as it stands in the paths of the guild pages
    public String getGuildLink() {
        // Uri.encode percent-encodes the name, so "Red Fox" becomes "Red%20Fox"; with no guild
        // known, an empty string is encoded.
        return android.net.Uri.encode(getClan());
    }

    public Integer getGodpower() {
        return getMaxGp();
    }

    /**
     * Each topic is open from hero level 10, whichever topic is asked about.
     */
    public Boolean isAvailable(String activity) {
        return isHighLevel(activity);
    }

    /**
     * Returns null for keys without a label.
     */
    public String getStatLabel(String key) {
        Integer id = statLabelIds.get(key);
        if(id != null) {
            return DalvalioApp.getContext().getString(id);
        }
        return null;
    }

    /**
     * hp_d counts only during an arena fight; otherwise the result is 0.
     */
    public int getArenaHpDelta() {
        if(getFlag("arena_fight")) {
            return getInt("hp_d");
        }
        return 0;
    }

    /**
     * Falls back to the account username when the stats hold no god name or an empty one.
     */
    public String getGodName() {
        String next_time = (String)heroStats.get("godname");
        if (next_time == null || next_time.length() == 0) {
            next_time = DalvalioApp.preferences.getUsername();
        }
        return next_time;
    }

    /**
     * True when current godpower covers the cost, or when au is 1, the accumulator is at least 1
     * and godpower plus 50 covers it. Example: cost 25, godpower 0, au 1 and accumulator 2.0 gives
     * 50 ≥ 25, so true; with au 0 it is false.
     */
    public boolean hasEnoughGodpower(int godpowerRequired) {
        Integer au = getInt("au");
        Integer gp = getInt("godpower");
        Double accumulator = getAccumulator("accumulator");
        if (gp >= godpowerRequired) {
            return true;
        } else if (au != null && au == 1 && accumulator >= 1.0f && (gp + 50 >= godpowerRequired)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when any important entry carries a pd value.
     */
    public boolean hasPdEntry(ArrayList diaryList) {
        for (int i = 0; i < importantEntries.size(); i++) {
            String voice_id = (String)((Map)importantEntries.get(i)).get("pd");
            if (voice_id != null) {
                return true;
            }
        }
        return false;
    }

    public String getHeroName () {
        return (String)heroStats.get("name");
    }

    /**
     * Only the value 1 turns the mode on; applyUpdate removes dmo when it is 0, so an absent value
     * also means off.
     */
    public Boolean isDmoOn() {
        Boolean modeOn = false;
        if(getInt("dmo") == 1) {
            modeOn = true;
        }
        return modeOn;
    }

    /**
     * True for the three monster fight types; a missing fight_type gives false.
     */
    public boolean isMonsterFight() {
        String fType = getString2("fight_type");
        boolean isInFight = false;
        if(fType != null) {
            if (fType.equals("monster") || fType.equals("monster_m") || fType.equals("multi_monster")) {
                isInFight = true;
            }
        }
        return isInFight;
    }

    public boolean isSailFight() {
        String fType = getString2("fight_type");
        boolean isInFight = false;
        if(fType != null) {
            if(fType.equals("sail")) {
                isInFight = true;
            }
        }
        return isInFight;
    }

    /**
     * Sends the queued hints list to the server off the main thread. On a success status it stores
     * the returned hints map, clears the dialog cache and broadcasts hero_update with hints=1. A
     * null response shows a connection error, and any other status, or a JSONException while
     * converting, changes nothing.
     */
    private class HintsLoadTask extends AsyncTask<Bundle, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Bundle... params) {
            return MobApi.sendHints(hints);
        }

        @Override
        protected void onPostExecute(JSONObject opts) {
            if (opts != null) {
                String status = opts.optString("status", "");
                if(status.equals("success")) {
                    try {
                        Map newHints = JsonConverter.toMap(opts);
                        hintsMap = (Map) newHints.get("hints");
                        HintsDialog.clearCache();
                        Intent intent = new Intent("hero_update");
                        intent.putExtra("hints", 1);
                        LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(intent);
                    } catch (org.json.JSONException e) {
                    }
                }
            } else {
                Toaster.show(DalvalioApp.getContext(), DalvalioApp.getContext().getString(R.string.connection_error), Toaster.ToastDuration.Long);
            }
        }
    }

    /**
     * Reports shownHints to the server. On success the shown list is emptied, and when no hints
     * are queued either, hintsMap is emptied and hide_hints is broadcast. A null response shows a
     * connection error and keeps shownHints for the next sync.
     */
    private class HintsHideTask extends AsyncTask<Bundle, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Bundle... params) {
            return MobApi.markHints(shownHints);
        }

        @Override
        protected void onPostExecute(JSONObject opts) {
            if (opts != null) {
                String status = opts.optString("status", "");
                if(status.equals("success")) {
                    shownHints = new ArrayList<>();
                    if(hints.size() == 0) {
                        hintsMap = new HashMap();
                        Intent intent = new Intent("hero_update");
                        intent.putExtra("hide_hints", 1);
                        LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(intent);
                    }
                }
            } else {
                Toaster.show(DalvalioApp.getContext(), DalvalioApp.getContext().getString(R.string.connection_error), Toaster.ToastDuration.Long);
            }
        }
    }

    /**
     * Time of the last fully applied payload; null until then, which leaves the 15-minute reload
     * check inactive.
     */
    public org.joda.time.DateTime lastUpdate;
    /**
     * Several keys share a label, such as gold and gold_approx or the three pet-name keys.
     */
    private static Map<String, Integer> buildStatLabelIds() {
        Map<String, Integer> m = new HashMap<String, Integer>();
        m.put("godname", R.string.stat_godname);
        m.put("level", R.string.stat_level);
        m.put("quest", R.string.stat_quest);
        m.put("health", R.string.stat_health);
        m.put("motto", R.string.stat_motto);
        m.put("clan", R.string.stat_clan);
        m.put("town", R.string.stat_town);
        m.put("age_str", R.string.stat_age);
        m.put("alignment", R.string.stat_alignment);
        m.put("monsters_killed", R.string.stat_monsters_killed);
        m.put("death_count", R.string.stat_death_count);
        m.put("winlost", R.string.stat_winlost);
        m.put("bricks_cnt", R.string.stat_bricks);
        m.put("wood", R.string.stat_wood);
        m.put("wrd", R.string.stat_wrd);
        m.put("distance", R.string.stat_distance);
        m.put("gold_approx", R.string.stat_gold);
        m.put("gold", R.string.stat_gold);
        m.put("name", R.string.stat_name);
        m.put("m_name", R.string.stat_pet_name);
        m.put("pet_name", R.string.stat_pet_name);
        m.put("pet_rename", R.string.stat_pet_name);
        m.put("pet_class", R.string.stat_pet_class);
        m.put("pet_level", R.string.stat_level);
        m.put("pet_birthday_string", R.string.stat_age);
        m.put("pet_is_dead_str", R.string.stat_pet_is_dead);
        m.put("retirement", R.string.stat_retirement);
        m.put("shop_name", R.string.stat_shop_name);
        m.put("shop_rename", R.string.stat_shop_name);
        m.put("t_level", R.string.stat_t_level);
        m.put("aura", R.string.stat_aura);
        m.put("godpower", R.string.stat_godpower);
        m.put("ark_mf", R.string.stat_ark_mf);
        m.put("sl", R.string.stat_sl);
        m.put("rl", R.string.stat_rl);
        m.put("rt_cnt", R.string.stat_rt_cnt);
        m.put("ark_name", R.string.stat_ark_name);
        return Collections.unmodifiableMap(m);
    }

    /**
     * Keys changedList compares for allies and opponents; bosses are compared on hp, fight_end,
     * name and hp_d.
     */
    public String[] opponentCompareKeys = {"hp", "fight_end", "prfx", "hp_d", "c", "d"};
    public String[] bossCompareKeys = {"hp", "fight_end", "name", "hp_d"};


}
