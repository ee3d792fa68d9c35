/*
 * Wraps the game server's endpoints as static calls. Each call builds a small JSON body, sends it,
 * and returns the parsed JSON reply or null. Most calls go through postField into requestPost, or
 * through requestGet. Both helpers bracket the work with DalvalioApp's progress counter. On a
 * session_expired reply they log in again with the stored credentials through loginSession and
 * repeat the request. Login, logout and registration instead post field lists whose secrets are
 * RSA-encrypted by buildLoginParams and rsaEncrypt. applyLoginResponse then copies proxy, push-id,
 * news-counter, warning and key data from the reply into shared DalvalioApp state and preferences.
 * Most failures end in a null return, so callers must treat null as any failure.
 */
package app.achievements;

import android.content.Context;
import android.content.Intent;
import android.view.accessibility.AccessibilityManager;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.Codec;
import app.util.HttpApi;
import app.util.JsonConverter;
import api.ApiException;
import api.RetryException;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class MobApi {

    /**
     * sid is sent only when a starting message id is given, and perms only when permanent is true,
     * so a call with (null, false) posts an empty object. Unlike most builders here, a
     * JSONException is rethrown unchecked instead of being ignored.
     */
    public static JSONObject getGcMessages(Integer sinceMsgId, Boolean permanent) {
        JSONObject params = new JSONObject();
        try {
            if (sinceMsgId != null) {
                params.put("sid", sinceMsgId);
            }
            if (permanent) {
                params.put("perms", true);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return requestPost("/mob/gc_get_messages", params.toString());

    }

    /**
     * Even though this is a /login path, it goes through requestGet, so it still gets the
     * session-expired re-login and one retry.
     */
    public static JSONObject getSearchList() {
        return requestGet("/login/search_list");
    }

    /**
     * Both keys are always written; org.json drops a key whose value is null, so a null msg leaves
     * only sid in the body.
     */
    public static JSONObject postGcMessage(Integer sid, String msg) {
        JSONObject params = new JSONObject();
        try {
            params.put("sid", sid);
            params.put("msg", msg);
        } catch (JSONException ignored) {
        }
        return requestPost("/mob/gc_post", params.toString());
    }

    /**
     * page_id is a fixed tag sent with every correction; the three texts follow unchanged.
     */
    public static JSONObject sendCorrection(String original, String corrected, String explanation) {
        JSONObject params = new JSONObject();
        try {
            params.put("page_id", "andr_pro");
            params.put("original", original);
            params.put("corrected", corrected);
            params.put("explanation", explanation);
        } catch (JSONException ignored) {
        }
        return requestPost("/mob/send_correction", params.toString());
    }

    /**
     * Builds the same {id, c} body as addMsgReaction but posts it to the guild council reaction
     * path.
     */
    public static JSONObject sendGcReaction(Integer msgId, String emojiId) {
        JSONObject params = new JSONObject();
        try {
            params.put("id", msgId);
            params.put("c", emojiId);
        } catch (JSONException ignored) {
        }
        return requestPost("/mob/gc_reaction", params.toString());
    }

    public static JSONObject sendEmailConfirm() {
        return requestGet("/mob/send_email_confirm");
    }

    /**
     * Sent as a one-key body {"u": name} through postField.
     */
    public static JSONObject unbanGcMember(String un) {
        return postField("/mob/gc_unban", "u", un);
    }

    public static JSONObject sendMsg(String to, String message) {
        JSONObject params = new JSONObject();
        try {
            params.put("to", to);
            params.put("msg", message);
        } catch (JSONException ignored) {
        }
        return requestPost("/mob/send_msg", params.toString());
    }

    /**
     * The hash goes under c, the same key that verifyCp uses when it sends the answer for this
     * image.
     */
    public static JSONObject getCaptchaImage(String hash) {
        JSONObject params = new JSONObject();
        try {
            params.put("c", hash);
        } catch (JSONException ignored) {
        }
        return requestPost("/login/cp_image", params.toString());
    }

    /**
     * The id is written into the path with %d, and the body is always the empty object {}.
     */
    public static JSONObject sendTestPush(long userId) {
        JSONObject params = new JSONObject();
        return requestPost(String.format("/mob/test_push/%d", userId), params.toString());
    }

    /**
     * Integer division truncates, so the result steps only once every 100 seconds; two calls 30
     * seconds apart usually return the same value. buildLoginParams encrypts it as the s field of
     * every login.
     */
    private static Long currentTimestamp() {
        // Time in units of 100 seconds, shifted by a fixed offset
        Long result = System.currentTimeMillis() / 1000 / 100 - 15147648L;
        return result;
    }

    /**
     * gcm_id is added only for a non-empty id; otherwise the request carries an empty object.
     */
    public static JSONObject sendTestAndroidNotif(String suggestedGcmId) {
        JSONObject params = new JSONObject();
        try {
            if (suggestedGcmId != null && suggestedGcmId.length() > 0) {
                params.put("gcm_id", suggestedGcmId);
            }
        } catch (JSONException ignored) {
        }
        return requestPost("/mob/test_andr_notif", params.toString());
    }

    /**
     * A positive level switches to a POST with l; zero or a negative value sends a plain GET with
     * no parameters.
     */
    public static JSONObject getFriends(int glVision) {
        if (glVision > 0) {
            JSONObject params = new JSONObject();
            try {
                params.put("l", glVision);
            } catch (JSONException ignored) {
            }
            return requestPost("/mob/get_friends", params.toString());
        } else {
            return requestGet("/mob/get_friends");
        }
    }

    /**
     * The forced update is scheduled before the request is sent, so it happens whether or not the
     * vote succeeds.
     */
    public static JSONObject sendVoiceVote(String voiceId, String vote) {
        JSONObject params = new JSONObject();
        try {
            params.put("vote_id", voiceId);
            params.put("vote", vote);
        } catch (JSONException ignored) {
        }

        DalvalioApp.scheduleShortForceUpdate();
        return requestPost("/mob/send_voice_vote", params.toString());
    }

    /**
     * Runs its own retry loop instead of requestGet. It allows three GETs instead of two, returns
     * null on a login_error re-login, and also maps NumberFormatException to null. The progress
     * counter is decremented in finally, so every path balances the increment.
     */
    public static JSONObject getHero(String suffix) {
        DalvalioApp.incrementProgress();
        try {
            String url = String.format("/mob/hero/%s", suffix);
            // In demo mode the same path is requested with the query dmo=1 appended.
            if (DalvalioApp.heroState.isDmoOn())
                url = String.format("/mob/hero/%s?dmo=1", suffix);

            int attempts = 0;

            while (true) {
                // Trace: three session_expired replies raise attempts to 1, 2 and 3; the check
                // then sees 3 > 2 and returns null, so at most three requests go out.
                if (attempts > 2)
                    return null;

                String response = HttpApi.get2(url);
                if (response == null)
                    return null;

                JSONObject result = new JSONObject(response);
                // A reply without status makes get throw JSONException, which the handler below
                // turns into null.
                if (result.get("status").equals("session_expired")) {
                    // Session expired, relogin
                    JSONObject loginResult = loginSession(DalvalioApp.preferences.getUsername(), DalvalioApp.preferences.getPassword(), DalvalioApp.preferences.getLToken());
                    // Only an explicit login_error stops the loop. A null login result, for
                    // example when the guard in loginWithPassword skips the request, still counts
                    // as an attempt and retries.
                    if (loginResult != null && loginResult.optString("status", "").equals("login_error")) {
                        return null;
                    }
                    attempts++;
                    continue;
                }

                return result;
            }
        } catch (ApiException e) {
            e.printStackTrace();
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (NumberFormatException e) {
            return null;
        } finally {
            DalvalioApp.decrementProgress();
        }
    }

    public static JSONObject setArkName(String arkName) {
        return postField("/mob/set_ark_name", "name", arkName);
    }


    /**
     * r=1 is added only for the first page, so later pages carry just name and page. page must not
     * be null because it is unboxed in the comparison.
     */
    public static JSONObject getMsgForFriend(String friendName, Integer page) {
        JSONObject postParams = new JSONObject();
        try {
            postParams.put("name", friendName);
            postParams.put("page", page);
            if (page == 1)
                postParams.put("r", 1);
        } catch (JSONException ignored) {
        }

        return requestPost("/mob/get_msg_for_friend", postParams.toString());
    }

    /**
     * Any value other than 1 sends 0. au is sent as a number, while the phrase and voice setters
     * send the strings "1" and "0".
     */
    public static JSONObject setAutoUpdate(Integer enabled) {
        JSONObject json = new JSONObject();
        try {
            if (enabled == 1)
                json.put("au", 1);
            else
                json.put("au", 0);

            // postField nests the object itself, so the body becomes {"hero_settings":{"au":1}}
            // for an enabled value.
            return postField("/mob/set_settings", "hero_settings", json);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The id is sent as a JSON number under key id.
     */
    public static JSONObject getPlayerInfo(Integer playerId) {
        return postField("/mob/get_player_info", "id", playerId);
    }

    public static JSONObject setEmail(String email) {
        return postField("/mob/set_email", "email", email);
    }

    public static JSONObject getOrders() {
        return requestGet("/mob/get_orders");
    }

    /**
     * Same nesting as setAutoUpdate, with u_phr as a string flag inside hero_settings.
     */
    public static JSONObject setPhrasesEnabled(Integer enabled) {
        JSONObject json = new JSONObject();
        try {
            if (enabled == 1)
                json.put("u_phr", "1");
            else
                json.put("u_phr", "0");

            return postField("/mob/set_settings", "hero_settings", json);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static JSONObject getPantheonPos() {
        return requestGet("/mob/panth_pos");
    }

    /**
     * Same nesting as setAutoUpdate, with voices as a string flag inside hero_settings.
     */
    public static JSONObject setVoicesEnabled(Integer enabled) {
        JSONObject json = new JSONObject();
        try {
            if (enabled == 1)
                json.put("voices", "1");
            else
                json.put("voices", "0");

            return postField("/mob/set_settings", "hero_settings", json);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static JSONObject getArenaFightLogs() {
        return requestGet("/mob/arena_fight_logs");
    }

    /**
     * The zone id is sent as given under key zone.
     */
    public static JSONObject setTimezone(String timezoneId) {
        return postField("/mob/set_timezone", "zone", timezoneId);
    }

    /**
     * One-key body {"u": name} through postField.
     */
    public static JSONObject checkGnName(String un) {
        return postField("/mob/gn_check", "u", un);
    }

    /**
     * cmd is omitted when null, which posts {}.
     */
    public static JSONObject getSlData(String cmd) {
        JSONObject params = new JSONObject();
        try {
            if (cmd != null)
                params.put("cmd", cmd);
        } catch (JSONException ignored) {
        }
        return requestPost("/mob/sl_data", params.toString());
    }


    /**
     * Passes a null map, so the body holds only action and ts.
     */
    public static JSONObject sendGodCommand(String commandName) {
        return sendGodCommand(commandName, null);
    }

    /**
     * Both values are sent unchanged under t and s.
     */
    public static JSONObject sendSlg(String t, String s) {
        JSONObject params = new JSONObject();
        try {
            params.put("t", t);
            params.put("s", s);
        } catch (JSONException ignored) {
        }
        return requestPost("/mob/slg", params.toString());
    }


    /**
     * ts is the wall-clock millisecond time when the body is built. Map entries are copied after
     * action and ts, so a map key named action or ts replaces those values. Keys are converted
     * with toString.
     */
    public static JSONObject sendGodCommand(String commandName, Map params) {
        JSONObject postParams = new JSONObject();
        try {
            postParams.put("action", commandName);
            postParams.put("ts", System.currentTimeMillis());
            if (params != null) {
                Iterator<Map.Entry> it = params.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = it.next();
                    postParams.put(entry.getKey().toString(), entry.getValue());
                }
            }
        } catch (JSONException e) {
            // JSONObject.put rejects values it cannot serialize, such as a non-finite double, and
            // that failure surfaces here as an unchecked exception.
            throw new RuntimeException(e);
        }


        // The forced update is scheduled before the request and does not depend on its outcome.
        DalvalioApp.scheduleShortForceUpdate();

        return requestPost("/mob/god_command", postParams.toString());
    }

    /**
     * The boss id is sent as a number under key t.
     */
    public static JSONObject summonBoss(Integer bossId) {

        return postField("/mob/summon_boss", "t", bossId);
    }

    /**
     * The query string is part of the path handed to requestGet, so retries repeat it unchanged.
     */
    public static JSONObject getGpPackages() {
        return requestGet("/market_pay_callback92a/get_gp_packages?v3=1");
    }

    /**
     * t is always sent; pd=1 is added only when planDone is true.
     */
    public static JSONObject syncTime(long t, boolean planDone) {
        JSONObject params = new JSONObject();
        try {
            params.put("t", t);
            if (planDone)
                params.put("pd", 1);
        } catch (JSONException ignored) {
        }
        return requestPost("/mob/te_sync", params.toString());
    }

    /**
     * The hint id is formatted straight into the path without escaping.
     */
    public static JSONObject resolveHint(String hintId) {
        return requestGet(String.format("/mob/hint_resolve/%s", hintId));
    }

    /**
     * Reads through HttpApi.getFromPath instead of get2. There is no progress counter and no
     * session retry. Both exceptions are swallowed, so any failure returns null.
     */
    public static JSONObject getCachedHero() {
        JSONObject result = null;
        try {
            String body = HttpApi.getFromPath("/mob/hero");
            if (body != null)
                result = new JSONObject(body);
        } catch (ApiException e) {
        } catch (JSONException e) {
        }

        return result;
    }


    /**
     * The body is a bare JSON array of ids in list order; an empty list posts [].
     */
    public static JSONObject sendHints(ArrayList<String> hints) {
        JSONArray json = new JSONArray();
        for (String hintId : hints) {
            json.put(hintId);
        }
        return requestPost("/mob/hints", json.toString());
    }


    /**
     * The location id is sent under key id.
     */
    public static JSONObject notifyTravel(String locId) {
        JSONObject postParams = new JSONObject();
        try {
            postParams.put("id", locId);
        } catch (JSONException ignored) {
        }
        return requestPost("/mob/travel_notify", postParams.toString());
    }

    /**
     * Allows at most two GETs: attempts starts at 0, is raised on each session_expired reply, and
     * the loop exits once it exceeds 1. Unlike requestPost, the re-login result is not inspected,
     * so a failed login still leads to the second try. A null response, a parse error or an
     * ApiException ends with null.
     */
    private static JSONObject requestGet(String url) {
        DalvalioApp.incrementProgress();

        int attempts = 0;

        try {
            while (true) {
                if (attempts > 1)
                    break;

                String response = HttpApi.get2(url);
                if (response == null)
                    break;

                JSONObject result = new JSONObject(response);
                // A reply with no status field throws JSONException here and the method returns
                // null.
                if (result.get("status").equals("session_expired")) {
                    // Session expired, relogin
                    loginSession(DalvalioApp.preferences.getUsername(), DalvalioApp.preferences.getPassword(), DalvalioApp.preferences.getLToken());
                    attempts++;
                    continue;
                }
                return result;
            }
        } catch (ApiException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            DalvalioApp.decrementProgress();
        }

        return null;
    }


    /**
     * Tutorial id, step name and answer are sent under s, c and t.
     */
    public static JSONObject sendTutorial(String tutId, String stepName, String answer) {
        JSONObject postParams = new JSONObject();
        try {
            postParams.put("s", tutId);
            postParams.put("c", stepName);
            postParams.put("t", answer);
        } catch (JSONException ignored) {
        }

        return requestPost("/mob/tutn", postParams.toString());
    }

    /**
     * Central POST path for nearly every endpoint here. The same JSON string is resent on retry.
     * At most two POSTs are made. A login_error from the re-login stops immediately.
     * RetryException, ApiException and JSONException all lead to null, and finally keeps the
     * progress counter balanced.
     */
    private static JSONObject requestPost(String url, String json) {
        DalvalioApp.incrementProgress();
        int attempts = 0;
        try {
            while (true) {
                if (attempts > 1)
                    break;

                String response = HttpApi.postForm(url, json);
                if (response == null)
                    break;
                JSONObject result = new JSONObject(response);
                if (result.get("status").equals("session_expired")) {
                    // Session expired, relogin
                    JSONObject loginResult = loginSession(DalvalioApp.preferences.getUsername(), DalvalioApp.preferences.getPassword(), DalvalioApp.preferences.getLToken());
                    // Breaking here returns null without a second POST, because retrying after a
                    // rejected login could not succeed.
                    if (loginResult != null && loginResult.optString("status", "").equals("login_error")) {
                        break;
                    }
                    attempts++;
                    continue;
                }

                return result;
            }
        } catch (ApiException e) {
            e.printStackTrace();
        } catch (RetryException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            DalvalioApp.decrementProgress();
        }
        return null;
    }


    /**
     * cmd is sent as a raw string, while type goes through JsonConverter first; each is omitted
     * when null.
     */
    public static JSONObject upgradeData(String cmd, String type) {
        JSONObject params = new JSONObject();
        try {
            if (cmd != null)
                params.put("cmd", cmd);
            if (type != null)
                params.put("t", JsonConverter.convertToJson(type));
        } catch (JSONException ignored) {
        }
        return requestPost("/mob/upg_data", params.toString());
    }


    /**
     * The name argument travels under key msg and comment under key src. A forced update is
     * scheduled before sending.
     */
    public static JSONObject inviteFriend(String email, String name, String comment) {
        JSONObject params = new JSONObject();
        try {
            params.put("email", email);
            params.put("msg", name);
            params.put("src", comment);

        } catch (JSONException ignored) {
        }

        DalvalioApp.scheduleShortForceUpdate();

        return requestPost("/mob/invite_friend", params.toString());
    }


    /**
     * b_for is added only when non-null; the purchase payload, signature, product id and receipt
     * are sent unchanged.
     */
    public static JSONObject notifyPayment(String originalJson, String signature, String productId, String deviceReceipt, String bFor) {
        JSONObject params = new JSONObject();
        try {
            params.put("payload", originalJson);
            params.put("signature", signature);
            params.put("pid", productId);
            params.put("token", deviceReceipt);
            if (bFor != null)
                params.put("b_for", bFor);
        } catch (JSONException ignored) {
        }

        return requestPost("/market_pay_callback92a/notify_382n18", params.toString());
    }


    public static JSONObject loadLab() {
        return requestGet("/mob/load_lab");
    }

    public static JSONObject confirmWood() {
        return requestGet("/mob/wood_confirm");
    }

    public static JSONObject getProfile() {
        return requestGet("/mob/profile_android");
    }

    /**
     * Like upgradeData, cmd is raw and the map is converted through JsonConverter; null inputs are
     * left out.
     */
    public static JSONObject getDmap(String cmd, HashMap loc) {
        JSONObject params = new JSONObject();
        try {
            if (cmd != null)
                params.put("cmd", cmd);
            if (loc != null)
                params.put("loc", JsonConverter.convertToJson(loc));
        } catch (JSONException ignored) {
        }
        return requestPost("/mob/wrd_dmap", params.toString());
    }

    public static JSONObject getTimezones() {
        return requestGet("/mob/get_timezones");
    }


    /**
     * The type string is sent under key t.
     */
    public static JSONObject loadVoices(String type) {
        JSONObject params = new JSONObject();
        try {
            params.put("t", type);
        } catch (JSONException ignored) {
        }
        return requestPost("/mob/load_voices", params.toString());
    }

    /**
     * Posts a bare JSON array of achievement ids in list order.
     */
    public static JSONObject describeAchievements(ArrayList<String> achs) {
        JSONArray json = new JSONArray();
        for (String ach : achs) {
            json.put(ach);
        }
        return requestPost("/mob/ach_desc", json.toString());
    }

    /**
     * Called by the request helpers with the stored username, password and token. A non-empty
     * token is used only while isFeatureEnabled is false. Otherwise it falls back to the password
     * route with disableCp set, so that re-login sends no cp, t or wg fields.
     */
    public static JSONObject loginSession(String login, String password, String lToken) throws ApiException {

        if (lToken != null && lToken.length() > 0 && !DalvalioApp.isFeatureEnabled())
            return loginWithToken(login, lToken, password);
        else
            return loginWithPassword(login, password, false, true, false);
    }

    /**
     * Schedules a forced update, then posts the item id under key id.
     */
    public static JSONObject activateItem(String itemId) {
        DalvalioApp.scheduleShortForceUpdate();
        return postField("/mob/activate_item", "id", itemId);
    }

    /**
     * Makes no request and returns null unless the feature flag is on or the password is
     * non-empty. fl and dmo are set inside the JSON that buildLoginParams encrypts. The reply is
     * posted directly, so there is no retry or progress count. A non-success status triggers a
     * logout broadcast. A success hands the reply to applyLoginResponse.
     */
    public static JSONObject loginWithPassword(String login, String password, Boolean passwordAccess, Boolean disableCp, Boolean demoMode) throws ApiException {

        if (DalvalioApp.isFeatureEnabled() || password.length() != 0) {
            JSONObject json = new JSONObject();
            try {
                json.put("name", login);
                json.put("password", password);
                json.put("api", AppConfig.language);

                if (passwordAccess)
                    json.put("fl", 1);
                if (demoMode)
                    json.put("dmo", 1);
            } catch (JSONException ignored) {
            }

            // Filled by buildLoginParams with the one push id it chose; applyLoginResponse later
            // stores that id as the previous one.
            HashMap gcmIds = new HashMap();

            List<String> postFields = buildLoginParams(gcmIds, json);

            // The token is sent as t only in the cp branch. getApiKey must return non-null because
            // its length is read below.
            String lToken = DalvalioApp.preferences.getLToken();
            String wgKey = DalvalioApp.preferences.getApiKey();

            if (!disableCp) {
                // Request a cp
                postFields.add("cp");
                postFields.add("1");
                postFields.add("t");
                postFields.add(lToken);
                // wg=1 is requested only while no key is stored; once applyLoginResponse saves a
                // returned wg key, later logins omit it.
                if (wgKey.length() == 0) {
                    postFields.add("wg");
                    postFields.add("1");
                }
            }

            // The stored counter is sent only when it is below the in-memory pendingRequests. For
            // example, stored 5 and in-memory 7 sends lbp=5, while equal values or a missing
            // stored value send nothing.
            Integer pendingRequests = DalvalioApp.preferences.getInt2("lbp");
            if (pendingRequests != null && pendingRequests < DalvalioApp.pendingRequests){
                postFields.add("lbp");
                postFields.add(pendingRequests.toString());
            }

            String[] fields = new String[postFields.size()];
            postFields.toArray(fields);

            String response = HttpApi.postFields("/login/login_mob", fields);
            JSONObject result = null;
            if (response != null) {
                try {
                    result = new JSONObject(response);

                    // Check result for errors or warnings
                    String status = result.optString("status", "");
                    // On any status other than success, the description, when non-empty, rides
                    // along as switch_to_login on the logout broadcast. The reply is returned
                    // without applying its settings.
                    if (status != null && !status.equals("success")) {
                        // login failed, show error and exit
                        String errorText = result.optString("description", "");
                        Intent intent = new Intent("logout");
                        if (errorText != null && errorText.length() > 0)
                            intent.putExtra("switch_to_login", errorText);

                        LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(intent);
                        return result;
                    }

                    // If this throws JSONException, for example on a warning without wrnl, the
                    // settings applied before that point stay and the parsed result is still
                    // returned.
                    applyLoginResponse(gcmIds, result);

                } catch (JSONException e) {
                }
            }
            // Null here means no response or an unparseable one.
            return result;
        }
        return null;
    }

    /**
     * Builds the same {id, t} body as markRelic but posts to the activation path.
     */
    public static JSONObject activateRelic(String relicId, String command) {
        JSONObject params = new JSONObject();
        try {
            params.put("id", relicId);
            params.put("t", command);
        } catch (JSONException ignored) {
        }
        return requestPost("/mob/act_relic", params.toString());
    }


    /**
     * Uses the same guard as loginWithPassword. The password only decides whether to proceed and
     * is never sent. User name and token travel inside the encrypted JSON. cp=1 is always
     * requested, and wg=1 is requested while no key is stored.
     */
    public static JSONObject loginWithToken(String un, String lToken, String password) throws ApiException {
        if (DalvalioApp.isFeatureEnabled() || password.length() != 0) {
            JSONObject json = new JSONObject();
            String wgKey = DalvalioApp.preferences.getApiKey();

            try {
                json.put("u", un);
                json.put("t", lToken);
                json.put("api", AppConfig.language);
            } catch (JSONException ignored) {
            }
            HashMap gcmIds = new HashMap();
            List<String> postFields = buildLoginParams(gcmIds, json);

            DalvalioApp.preferences.getLToken();

            // Request a cp
            postFields.add("cp");
            postFields.add("1");

            if (wgKey.length() == 0) {
                postFields.add("wg");
                postFields.add("1");
            }

            Integer pendingRequests = DalvalioApp.preferences.getInt2("lbp");
            if (pendingRequests != null && pendingRequests < DalvalioApp.pendingRequests){
                postFields.add("lbp");
                postFields.add(pendingRequests.toString());
            }

            String[] fields = new String[postFields.size()];
            postFields.toArray(fields);

            // Posted directly with HttpApi.postFields, so there is no session retry and no
            // progress counter.
            String response = HttpApi.postFields("/login/login_t", fields);
            JSONObject result = null;
            if (response != null) {
                try {
                    result = new JSONObject(response);

                    // Check result for errors or warnings
                    String status = result.optString("status", "");
                    if (status != null && !status.equals("success")) {
                        // Clearing the stored token makes the next loginSession take the password
                        // route.
                        if (status.equals("delete_token")) {
                            DalvalioApp.preferences.setLToken("");
                        }

                        // login failed, show error and exit
                        String errorText = result.optString("description", "");
                        Intent intent = new Intent("logout");

                        if (errorText != null && errorText.length() > 0)
                            intent.putExtra("switch_to_login", errorText);

                        LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(intent);
                        return result;
                    }

                    applyLoginResponse(gcmIds, result);

                } catch (JSONException e) {
                }
            }
            return result;
        }
        return null;
    }

    public static JSONObject checkFightAvailable(String type) {
        return postField("/mob/check_fight_available", "type", type);
    }

    /**
     * An auth token, when present, is sent as at; otherwise the other token is sent as gt. The
     * host goes as v and the stored token as t. A non-success status broadcasts logout and returns
     * early. A success clears the stored previous adm id only on the auth-token path.
     */
    public static JSONObject logout(String googleToken, String authToken) throws ApiException {
        JSONObject result = null;
        String version = DalvalioApp.appConfig.getHost();
        String lToken = DalvalioApp.preferences.getLToken();

        String response;
        if (authToken != null && authToken.length() > 0)
            response = HttpApi.postFields("/login/logout_mob", "at", authToken, "v", version, "t", lToken);
        else
            response = HttpApi.postFields("/login/logout_mob", "gt", googleToken, "v", version, "t", lToken);

        if (response != null) {
            try {
                result = new JSONObject(response);
                // Check result for errors or warnings
                String status = result.optString("status", "");

                if (status != null) {
                    if (!status.equals("success")) {
                        // logout failed, show error and exit
                        String errorText = result.optString("description", "");

                        Intent intent = new Intent("logout");
                        if (errorText != null && errorText.length() > 0)
                            intent.putExtra("switch_to_login", errorText);

                        LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(intent);
                        return result;
                    } else {
                        if (authToken != null && authToken.length() > 0)
                            DalvalioApp.preferences.setPrevAdmId("");
                    }

                }
                // Passing null skips the push-id bookkeeping, since logout posted no push ids.
                applyLoginResponse(null, result);

            } catch (JSONException e) {
            }
        }

        return result;
    }

    public static JSONObject awakeBoss() {
        return requestGet("/mob/awake_boss");
    }

    /**
     * The type is sent under key artifact.
     */
    public static JSONObject makeOrder(String type) {

        return postField("/mob/make_order", "artifact", type);

    }


    public static JSONObject getBlockedFriends() {
        return requestGet("/mob/blocked_friends");
    }

    /**
     * Copies the caller's list and serializes the copy, in the same order, as a bare JSON array.
     */
    public static JSONObject markAchievements(ArrayList<String> achs) {
        List<String> toAchieve = new ArrayList<String>();
        toAchieve.addAll(achs);
        JSONArray json = new JSONArray();
        for (String ach : toAchieve)
            json.put(ach);

        return requestPost("/mob/mark_ach", json.toString());
    }


    /**
     * The motto is sent unchanged under key motto.
     */
    public static JSONObject setMotto(String motto) {
        return postField("/mob/set_motto", "motto", motto);
    }

    /**
     * Posts a bare JSON array of tip ids.
     */
    public static JSONObject markFriendTips(ArrayList<String> tipIds) {
        JSONArray json = new JSONArray();
        for (String tipId : tipIds) {
            json.put(tipId);
        }
        return requestPost("/mob/mark_ft", json.toString());
    }

    /**
     * Manages its own progress counter and posts directly, so there is no session retry. m=1 only
     * signals that an offset was given; the offset value itself is never sent. The encrypted JSON
     * goes as json, plus t when a token is stored.
     */
    public static JSONObject changePassword(String oldPassword, String newPassword, Integer serverTimeOffset) {
        DalvalioApp.incrementProgress();
        JSONObject json = new JSONObject();
        try {
            json.put("api", AppConfig.language);
            json.put("old_password", oldPassword);
            json.put("new_password", newPassword);
            if (serverTimeOffset != null)
                json.put("m", 1);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        String data = json.toString();
        String encrypted = rsaEncrypt(data, AppConfig.region);

        try {
            String response;
            String lToken = DalvalioApp.preferences.getLToken();
            if (lToken != null && lToken.length() > 0)
                response = HttpApi.postFields("/mob/change_password", "json", encrypted, "t", lToken);
            else
                response = HttpApi.postFields("/mob/change_password", "json", encrypted);

            // Null covers both a missing response and, through the handlers, parse or API
            // failures.
            if (response == null)
                return null;
            return new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (ApiException e) {
            e.printStackTrace();
            return null;
        } finally {
            DalvalioApp.decrementProgress();
        }
    }

    /**
     * Posts a bare JSON array of hint ids.
     */
    public static JSONObject markHints(ArrayList<String> hints) {
        JSONArray json = new JSONArray();
        for (String hint : hints) {
            json.put(hint);
        }
        return requestPost("/mob/mark_hints", json.toString());
    }


    /**
     * The new name is sent under key name.
     */
    public static JSONObject renamePet(String name) {
        return postField("/mob/rename_pet", "name", name);
    }


    /**
     * Same {id, t} body as activateRelic, posted to the marking path.
     */
    public static JSONObject markRelic(String relicId, String command) {
        JSONObject params = new JSONObject();
        try {
            params.put("id", relicId);
            params.put("t", command);
        } catch (JSONException ignored) {
        }
        return requestPost("/mob/mark_relic", params.toString());
    }


    /**
     * The new name is sent under key name.
     */
    public static JSONObject renameShop(String name) {
        return postField("/mob/rename_shop", "name", name);
    }

    /**
     * Reports a new push id under adm_id, adding the old one as adm_id_o only when it is
     * non-empty. notifyC2dm, notifyPushkit and notifyRs follow the same pattern with their own
     * keys.
     */
    public static JSONObject notifyAdm(String oldId, String newId) {
        JSONObject params = new JSONObject();
        try {
            params.put("adm_id", newId);
            if (oldId != null && oldId.length() > 0)
                params.put("adm_id_o", oldId);
        } catch (JSONException ignored) {
        }
        return requestPost("/mob/notify_adm", params.toString());
    }

    /**
     * Sends the image hash as c and the typed answer as r.
     */
    public static JSONObject verifyCp(String hash, String answer) {
        JSONObject postParams = new JSONObject();
        try {
            postParams.put("c", hash);
            postParams.put("r", answer);
        } catch (JSONException ignored) {
        }
        return requestPost("/login/cp_verify", postParams.toString());
    }

    /**
     * gcm_id_o is included only for a non-empty previous id.
     */
    public static JSONObject notifyC2dm(String oldId, String newId) {
        JSONObject params = new JSONObject();
        try {
            params.put("gcm_id", newId);
            if (oldId != null && oldId.length() > 0)
                params.put("gcm_id_o", oldId);
        } catch (JSONException ignored) {
        }
        return requestPost("/mob/notify_c2dm", params.toString());
    }

    /**
     * The name and language are RSA-encrypted into one json field and posted directly, with no
     * progress counter or re-login. Any failure leaves result null.
     */
    public static JSONObject checkHeroName(String heroName) {
        JSONObject json = new JSONObject();
        try {
            json.put("hero_name", heroName);
            json.put("api", AppConfig.language);
        } catch (JSONException ignored) {
        }

        String data = json.toString();
        String encrypted = rsaEncrypt(data, AppConfig.region);
        JSONObject result = null;
        try {
            String response = HttpApi.postFields("/login/check_hero_name_mob", "json", encrypted);

            if (response != null)
                result = new JSONObject(response);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ApiException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * pk_id_o is included only for a non-empty previous id.
     */
    public static JSONObject notifyPushkit(String oldId, String newId) {
        JSONObject params = new JSONObject();
        try {
            params.put("pk_id", newId);
            if (oldId != null && oldId.length() > 0)
                params.put("pk_id_o", oldId);
        } catch (JSONException ignored) {
        }
        return requestPost("/mob/notify_pushkit", params.toString());
    }

    /**
     * Same flow as checkHeroName, with the name under key god_name.
     */
    public static JSONObject checkUserName(String un) {
        JSONObject json = new JSONObject();
        try {
            json.put("god_name", un);
            json.put("api", AppConfig.language);
        } catch (JSONException ignored) {
        }

        String data = json.toString();
        String encrypted = rsaEncrypt(data, AppConfig.region);
        JSONObject result = null;
        try {
            String response = HttpApi.postFields("/login/check_user_name_mob", "json", encrypted);

            if (response != null)
                result = new JSONObject(response);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ApiException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * rs_id_o is included only for a non-empty previous id.
     */
    public static JSONObject notifyRs(String oldId, String newId) {
        JSONObject params = new JSONObject();
        try {
            params.put("rs_id", newId);
            if (oldId != null && oldId.length() > 0)
                params.put("rs_id_o", oldId);
        } catch (JSONException ignored) {
        }
        return requestPost("/mob/notify_rs", params.toString());
    }

    public static JSONObject getChfPast() {
        return requestGet("/mob/chf_past");
    }

    public static JSONObject getRelics() {
        return requestGet("/mob/get_relics");
    }

    /**
     * The boolean is sent as the string "1" or "0", and a forced update is scheduled before
     * posting.
     */
    public static JSONObject chfResponse(String gnId, Boolean response, String language) {
        JSONObject params = new JSONObject();
        try {
            params.put("chfr", response ? "1" : "0");
            params.put("chfr_by", gnId);
            params.put("chfr_src", language);
        } catch (JSONException ignored) {
        }
        DalvalioApp.scheduleShortForceUpdate();
        return requestPost("/mob/chf_reponse", params.toString());
    }


    /**
     * p is sent as a JSON boolean, not as a string flag.
     */
    public static JSONObject pinFriend(String name, boolean p) {
        JSONObject postParams = new JSONObject();
        try {
            postParams.put("name", name);
            postParams.put("p", p);
        } catch (JSONException ignored) {
        }
        return requestPost("/mob/pin_friend", postParams.toString());
    }

    /**
     * The id is appended raw to the path, so it must contain no characters that would alter the
     * URL.
     */
    public static JSONObject clearGcmBadge(String gcmId) {
        return requestGet("/mob/clear_gcm_badge/" + gcmId);
    }

    /**
     * Builds the same {id, c} body as sendGcReaction, posted to the message reaction path.
     */
    public static JSONObject addMsgReaction(Integer msgId, String emojiId) {
        JSONObject params = new JSONObject();
        try {
            params.put("id", msgId);
            params.put("c", emojiId);
        } catch (JSONException ignored) {
        }
        return requestPost("/mob/add_msg_reaction", params.toString());
    }


    /**
     * The name goes under friend_name.
     */
    public static JSONObject deleteBlockedFriend(String friendGn) {
        return postField("/mob/del_blocked_friend", "friend_name", friendGn);
    }

    public static JSONObject getPranaLogs() {
        return requestGet("/mob/prana_logs");
    }


    /**
     * del is sent as a JSON boolean together with the name.
     */
    public static JSONObject deleteFriend(String name, boolean del) {
        JSONObject postParams = new JSONObject();
        try {
            postParams.put("name", name);
            postParams.put("del", del);
        } catch (JSONException ignored) {
        }
        return requestPost("/mob/delete_friend", postParams.toString());
    }


    /**
     * Returns a flat list of alternating names and values that callers extend and then convert to
     * an array for HttpApi.postFields. It always starts with the encrypted payload, host,
     * encrypted timestamp and formatted date. It may add one push id and the device id. Whichever
     * push id it adds is also recorded in idParams.
     */
    private static List<String> buildLoginParams(HashMap idParams, JSONObject json) {
        Date currentDate = Calendar.getInstance().getTime();
        // SimpleDateFormat without a locale uses the default locale and time zone, so the month
        // abbreviation and hour depend on the device.
        DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
        String dateFormatted = dateFormat.format(currentDate);

        Long ts = currentTimestamp();
        JSONObject jsonTs = new JSONObject();

        try {
            jsonTs.put("s", ts.toString());
        } catch (JSONException e) {
        }

        String tsStr = jsonTs.toString();

        // The timestamp is encrypted separately from the payload and sent as s.
        String tsEncrypted = rsaEncrypt(tsStr, AppConfig.region);
        String jsonStr = json.toString();
        String encryptedData = rsaEncrypt(jsonStr, AppConfig.region);
        String gcmId = DalvalioApp.notificationSender.getPushToken();
        String host = DalvalioApp.appConfig.getHost();
        String pkId = DalvalioApp.notificationSender.getPushToken();
        String vkpId = DalvalioApp.notificationSender.getVkPushToken();
        // readString must return non-null here because equals is called on the result.
        String rsEnabled = DalvalioApp.preferences.readString("notif_rs");

        List<String> postFields = new ArrayList<String>(Arrays.asList("json", encryptedData, "v", host, "s", tsEncrypted, "d", dateFormatted));
        // Priority order: vkp_id when notif_rs is "true", the user is premium and that token is
        // set; else pk_id when the app is visible; else gcm_id. At most one id is sent per login.
        if (rsEnabled.equals("true") && DalvalioApp.isPremium && vkpId != null && vkpId.length() > 0) {
            idParams.put("vkp_id", vkpId);
            postFields.add("vkp_id");
            postFields.add(vkpId);
        } else if (DalvalioApp.isVisible && pkId != null && pkId.length() > 0) {
            idParams.put("pk_id", pkId);
            postFields.add("pk_id");
            postFields.add(pkId);
        } else if (gcmId != null && gcmId.length() > 0) {
            idParams.put("gcm_id", gcmId);
            postFields.add("gcm_id");
            postFields.add(gcmId);
        }
        // did is added only for a non-empty device id.
        if (AppPrefs.deviceId.length() > 0) {
            postFields.add("did");
            postFields.add(AppPrefs.deviceId);
        }
        return postFields;
    }

    public static JSONObject deleteMsg(Integer msgId) {

        return postField("/mob/delete_msg", "id", msgId);
    }

    /**
     * Applies a successful login or logout reply to shared state in a fixed order: proxy, previous
     * push ids, news counter, hero gender, update flag, session id, pending warning, API key. A
     * JSONException from the warning step leaves the earlier steps applied and skips the key step.
     */
    public static void applyLoginResponse(HashMap<String, String> gcmIds, JSONObject result) throws JSONException {
        String proxyAddr = result.optString("p_addr", "");
        // Missing fields fall back to an empty address and port 0, and these are saved anyway, so
        // a reply without proxy data overwrites any stored proxy.
        Integer proxyPort = result.optInt("p_port", 0);
        DalvalioApp.preferences.setProxy(proxyPort, proxyAddr);

        if (gcmIds != null) {
            // Each saved id is the one buildLoginParams actually sent, so only one of these three
            // branches can match after a login.
            if (gcmIds.containsKey("gcm_id") && ((String) gcmIds.get("gcm_id")).length() > 0) {
                DalvalioApp.notificationSender.setPrevGcmId((String) gcmIds.get("gcm_id"));
            }
            if (gcmIds.containsKey("pk_id") && ((String) gcmIds.get("pk_id")).length() > 0) {
                DalvalioApp.preferences.setPrevPushkitId((String) gcmIds.get("pk_id"));
            }
            if (gcmIds.containsKey("vkp_id") && ((String) gcmIds.get("vkp_id")).length() > 0) {
                DalvalioApp.preferences.setPrevRstId((String) gcmIds.get("vkp_id"));
            }
        }

        // The reply's counter always replaces pendingRequests. Stored -1 is seeded with it first,
        // so a first login does not count as news.
        int lbp = result.optInt("lbp", -1);
        if (lbp != -1) {
            DalvalioApp.pendingRequests = lbp;

            Integer prevLbp = DalvalioApp.preferences.getInt2("lbp");
            if (prevLbp == -1)
                DalvalioApp.preferences.putIntIfChanged("lbp", DalvalioApp.pendingRequests);

            prevLbp = DalvalioApp.preferences.getInt2("lbp");               // Get previous post id from storage
            String message = result.optString("lbp_t", "");

            // Example: stored 5 and server 7 broadcasts the notification text. The stored 5 is not
            // raised here, so the next login again sends lbp=5.
            if (DalvalioApp.pendingRequests > prevLbp) {
                Intent intent = new Intent("hero_update");
                intent.putExtra("blog_post_notification", true);
                intent.putExtra("blog_post_notification_text", message);
                LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(intent);
            }
        }

        String hg = result.optString("hg", "");
        if (hg != null && hg.length() > 0) {
            String prevHg = DalvalioApp.preferences.readString("h_gender");
            // A different gender, or none stored yet, resets the broadcaster before the new value
            // is saved.
            if (prevHg == null || !prevHg.equals(hg)) {
                // Hero gender changed
                DalvalioApp.broadcaster.reset();
                DalvalioApp.preferences.setStringIfChanged("h_gender", hg);
            }
        }

        int pd = result.optInt("pd", -1);


        // Only the presence of pd matters; any value other than -1 marks an update as running.
        if (pd != -1) {
            DalvalioApp.updateRunning = true;
        } else {
            DalvalioApp.updateRunning = false;
        }


        // optInt yields 0 when a_v is missing, so the session id is reset rather than kept.
        DalvalioApp.sessionId = result.optInt("a_v");

        String wrn = result.optString("wrn", "");
        if (wrn.length() > 0){
            DalvalioApp.pendingToast = wrn;
            // getString throws JSONException when wrnl is absent, and that exception propagates to
            // the login caller.
            DalvalioApp.pendingMessage = result.getString("wrnl");
        }
        else {
            DalvalioApp.pendingToast = "";
            DalvalioApp.pendingMessage = "";
        }

        // A returned key is stored, which stops loginWithPassword and loginWithToken from asking
        // for wg=1 again.
        String wgKey = result.optString("wg", "");
        if (wgKey.length() > 0) {
            // Save it
            DalvalioApp.preferences.setApiKey(wgKey);
        }




    }

    /**
     * The friend's name is sent under key name.
     */
    public static JSONObject deleteFriendMsgs(String un) {
        return postField("/mob/delete_msgs_friend", "name", un);
    }

    /**
     * Only the credentials object is RSA-encrypted; the rest travels as plain JSON inside the json
     * field. The reply updates the proxy and possibly the confetti flag, but does not pass through
     * applyLoginResponse. email must be non-null because its length is always read.
     */
    public static JSONObject registerAccount(String login, String hero_name, String password, String god_gender, String hero_gender, String email, Boolean demoMode) {

        if (demoMode) {
            // Demo mode: every account field takes the email value
            login = hero_name = password = hero_gender = god_gender = email;
        }
        // ts stays 1 unless the accessibility service is on with touch exploration, and it is sent
        // as the string "1" or "0".
        AccessibilityManager am = (AccessibilityManager) DalvalioApp.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        int ts = 1;
        if (am.isEnabled() && am.isTouchExplorationEnabled()) {
            // TalkBack on
            ts = 0;
        }

        JSONObject json = new JSONObject();
        try {
            JSONObject credentialsJson = new JSONObject();
            credentialsJson.put("api", AppConfig.language);
            credentialsJson.put("god_name", login);
            credentialsJson.put("password", password);
            json.put("hero_name", hero_name);
            json.put("god_gender", god_gender);
            json.put("hero_gender", hero_gender);
            // dmo is sent as a JSON boolean, while cp and ts are string flags.
            json.put("dmo", demoMode);
            if (email.length() > 0)
                json.put("email", email);
            json.put("credentials", rsaEncrypt(credentialsJson.toString(), AppConfig.region));
            json.put("cp", "1");
            String lToken = DalvalioApp.preferences.getLToken();
            if (lToken != null && lToken.length() > 0)
                json.put("t", lToken);

            if (ts != 0)
                json.put("ts", "1");
            else
                json.put("ts", "0");

            if (AppPrefs.deviceId.length() > 0)
                json.put("did", AppPrefs.deviceId);
        } catch (JSONException ignored) {
        }

        JSONObject result = null;

        try {
            // The JSON is posted without encryption as a whole, with no progress counter or
            // session retry.
            String response = HttpApi.postFields("/login/register_mob", "json", json.toString());

            if (response != null) {
                result = new JSONObject(response);
                String proxyAddr = result.optString("p_addr", "");
                Integer proxyPort = result.optInt("p_port", 0);
                DalvalioApp.preferences.setProxy(proxyPort, proxyAddr);
                // Only an explicit ts of 1 in the reply turns confetti on; nothing here turns it
                // off.
                if (result.optInt("ts", -1) == 1)
                    DalvalioApp.confettiEnabled = true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ApiException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * The part id is sent under key item_type.
     */
    public static JSONObject deletePart(String partId) {
        return postField("/mob/delete_part", "item_type", partId);

    }

    /**
     * The boss type is sent as a number under key idx.
     */
    public static JSONObject replaceBoss(Integer bossType) {


        return postField("/mob/replace_boss", "idx", bossType);

    }

    /**
     * The key string is decoded by Codec into X.509 SubjectPublicKeyInfo bytes for an RSA public
     * key. The input is encrypted as one block and the ciphertext is re-encoded with Codec. Any
     * failure, such as a bad key or oversized input, is thrown as an unchecked RuntimeException.
     */
    private static String rsaEncrypt(String data, String publicKeyBase64) {
        try {
            byte[] publicKeyBytes = Codec.decode(publicKeyBase64);
            X509EncodedKeySpec publicXSpec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(publicXSpec);

            // encrypt the data using the public key
            Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1PADDING");
            // PKCS#1 v1.5 padding is randomized, so the same input yields different ciphertext
            // each call. With a single doFinal, the input must fit one block: for a 2048-bit key
            // that is at most 245 bytes.
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // getBytes uses the platform default charset, which on Android is UTF-8.
            byte[] encryptedData = cipher.doFinal(data.getBytes());
            return Codec.encode(encryptedData);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Posts to the same path as deleteFriend with a body holding only the name.
     */
    public static JSONObject deleteFriendByName(String friendName, boolean del) {
        JSONObject postParams = new JSONObject();
        try {
            postParams.put("name", friendName);
        } catch (JSONException ignored) {
        }
        return requestPost("/mob/delete_friend", postParams.toString());
    }

    /**
     * The voice id goes under vote_id alongside text, author and desc, and a forced update is
     * scheduled first.
     */
    public static JSONObject reportVoice(String voiceId, String voiceAuthor, String voiceText, String comment) {
        JSONObject params = new JSONObject();
        try {
            params.put("vote_id", voiceId);
            params.put("text", voiceText);
            params.put("author", voiceAuthor);
            params.put("desc", comment);
        } catch (JSONException ignored) {
        }

        DalvalioApp.scheduleShortForceUpdate();
        return requestPost("/mob/report_voice", params.toString());
    }

    /**
     * v is added only when advert is non-null; claim is always written as c.
     */
    public static JSONObject fightNotify(String claim, String advert) {
        JSONObject postParams = new JSONObject();
        try {
            postParams.put("c", claim);
            if (advert != null) {
                postParams.put("v", advert);
            }
        } catch (JSONException ignored) {
        }
        return requestPost("/mob/fight_notify", postParams.toString());
    }

    /**
     * Posts a bare JSON array of tip types.
     */
    public static JSONObject describeFriendTips(ArrayList<String> tips) {
        JSONArray json = new JSONArray();
        for (String tipType : tips) {
            json.put(tipType);
        }
        return requestPost("/mob/ft_desc", json.toString());
    }

    /**
     * Wraps one value in a one-key object. The value may be a nested JSONObject, as the settings
     * setters use. A null value makes org.json drop the key, which posts {}.
     */
    private static JSONObject postField(String url, String fieldName, Object value) {
        JSONObject postParams = new JSONObject();
        try {
            postParams.put(fieldName, value);
        } catch (JSONException ignored) {
        }
        return requestPost(url, postParams.toString());
    }

    /**
     * Sends the member name as u and the log id as m.
     */
    public static JSONObject banGcMember(String un, String dlgLogId) {
        JSONObject params = new JSONObject();
        try {
            params.put("u", un);
            params.put("m", dlgLogId);
        } catch (JSONException ignored) {
        }
        return requestPost("/mob/gc_ban", params.toString());
    }

    /**
     * The converted map is cast to JSONObject, so settings must convert to an object. g carries
     * the clan only when enabled is true. There is no hero_settings wrapper here.
     */
    public static JSONObject setPushSettings(HashMap settings, boolean enabled) {
        JSONObject params = new JSONObject();
        try {
            params.put("push_settings", (JSONObject) JsonConverter.convertToJson(settings));
            if (enabled)
                params.put("g", DalvalioApp.heroState.getClan());
        } catch (JSONException ignored) {
        }
        return requestPost("/mob/set_settings", params.toString());
    }

    /**
     * Type, message and comment are sent unchanged.
     */
    public static JSONObject sendFeedback(String type, String message, String comment) {
        JSONObject params = new JSONObject();
        try {
            params.put("type", type);
            params.put("msg", message);
            params.put("comment", comment);
        } catch (JSONException ignored) {
        }
        return requestPost("/mob/send_feedback", params.toString());
    }

    public static JSONObject getGcBanned() {
        return requestGet("/mob/gc_banned");
    }

    // the guild council calls under the names the guild council screen uses
    public static JSONObject getGuildCouncil(Integer sinceMsgId, Boolean permanent) {
        return getGcMessages(sinceMsgId, permanent);
    }

    public static JSONObject postGuildCouncilMessage(Integer sid, String msg) {
        return postGcMessage(sid, msg);
    }

    public static JSONObject reactToMessage(Integer msgId, String emojiId) {
        return sendGcReaction(msgId, emojiId);
    }

    public static JSONObject moderateMessage(String un, String dlgLogId) {
        // Posts to the ban path with the same u and m fields as banGcMember.
        return banGcMember(un, dlgLogId);
    }

    public static JSONObject getBannedList() {
        return getGcBanned();
    }

    public static JSONObject sendFriendRequest(String email, String name, String comment) {
        // Delegates to inviteFriend, so it also schedules a forced update and uses its msg and src
        // keys.
        return inviteFriend(email, name, comment);
    }

    /**
     * The ids become a nested JSON array under vt, next to the type under t.
     */
    public static JSONObject saveVoices(String t, List<String> votesIds) {
        JSONArray json = new JSONArray();

        for (String voiceId : votesIds) {
            json.put(voiceId);
        }

        JSONObject params = new JSONObject();
        try {
            params.put("t", t);
            params.put("vt", json);
        } catch (JSONException ignored) {
        }
        return requestPost("/mob/save_voices", params.toString());
    }
}
