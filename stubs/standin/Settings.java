/*
 * Part of the stand-in game server (see GameServer): settings, notification settings and the charge shop.
 * The account's settings live in World.Account.settings: "push_settings" (the notification settings, with the
 * device's own settings as the JSON text "is"), "hero_settings" (voices, u_phr, au), "tz" (one of the JDK's time zone
 * ids), "ec" (e-mail confirmed), "confirm_mails" (confirmation letters sent), "test_pushes" (test notifications sent,
 * to which push id), "prana_log" (the charge history) and "refused_payments". No store runs here, so no purchase is
 * ever confirmed.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.Iterator;
import java.util.TreeSet;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Settings {
    /** The charge packages on sale: product id and charges. */
    static final String PACKAGES = "[{\"id\":\"charges_1\",\"cnt\":1},{\"id\":\"charges_5\",\"cnt\":5},{\"id\":\"charges_12\",\"cnt\":12}]";

    /** Answers the calls of this area, or null for a call that is not this area's. */
    static Object handle(World w, GameServer.Request r) throws Exception {
        World.Account a = r.account;
        JSONObject s = of(a);
        switch (r.path) {
            case "/mob/profile_android":
                return reply(s).put("tz", s.optString("tz")).put("email", a.email).put("ec", s.optBoolean("ec"));
            case "/mob/set_settings": {
                JSONObject json = r.obj();
                merge(json.optJSONObject("push_settings"), s.getJSONObject("push_settings"));
                merge(json.optJSONObject("hero_settings"), s.getJSONObject("hero_settings"));
                if (json.has("g")) {
                    s.put("gcm_guild", json.optString("g"));
                }
                return reply(s);
            }
            case "/mob/get_timezones": {
                JSONArray zones = new JSONArray();
                for (String id : new TreeSet<>(ZoneId.getAvailableZoneIds())) {
                    ZoneOffset offset = ZoneId.of(id).getRules().getOffset(Instant.now());
                    zones.put(new JSONObject().put("name", id).put("offset", "UTC" + (offset.getTotalSeconds() == 0 ? "" : offset.getId())));
                }
                return GameServer.status("success", null).put("zones", zones);
            }
            case "/mob/set_timezone": {
                String zone = r.obj().optString("zone");
                if (!ZoneId.getAvailableZoneIds().contains(zone)) {
                    return GameServer.status("error", "There is no such time zone.");
                }
                s.put("tz", zone);
                return GameServer.status("success", null);
            }
            case "/mob/set_email": {
                String email = r.obj().optString("email").trim();
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    return GameServer.status("error", "That is not an e-mail address.");
                }
                a.email = email;
                s.put("ec", false);
                return GameServer.status("success", null);
            }
            case "/mob/send_email_confirm":
                if (a.email == null || a.email.isEmpty()) {
                    return GameServer.status("error", "Set your e-mail address first.");
                }
                if (s.optBoolean("ec")) {
                    return GameServer.status("error", "Your e-mail address is already confirmed.");
                }
                s.put("confirm_mails", s.optInt("confirm_mails") + 1);
                return GameServer.status("success", "A confirmation letter was sent to " + a.email + ".");
            case "/mob/test_andr_notif": {
                // the test goes to the push id the server holds; a device that suggests another id must register again
                String suggested = r.obj().optString("gcm_id"), known = a.pushIds.get("gcm_id");
                if (known != null && !known.isEmpty()) {
                    s.getJSONArray("test_pushes").put(known);
                }
                return GameServer.status("success", null).put("gcm_re_reg", suggested.isEmpty() || !suggested.equals(known))
                        .put("adm_re_reg", false).put("pk_re_reg", false).put("rs_re_reg", false);
            }
            case "/mob/gn_check": {
                World.Account god = w.server.account(r.obj().optString("u").trim());
                return god == null ? GameServer.status("error", "There is no god of that name.")
                        : GameServer.status("success", null).put("god", god.god).put("hero", god.heroName);
            }
            case "/mob/prana_logs": {
                JSONArray acc = new JSONArray().put(new JSONArray().put("Accumulator").put(a.hero.optInt("accumulator") + " charges"));
                return GameServer.status("success", null).put("acc", acc).put("log", s.getJSONArray("prana_log"));
            }
            case "/market_pay_callback92a/get_gp_packages":
                return GameServer.status("success", null).put("packages", PACKAGES).put("sign", sign(w.server, PACKAGES))
                        .put("intro", "Charges fill the accumulator of your godpower.");
            case "/market_pay_callback92a/notify_382n18":
                // only the store can tell that a purchase was paid, and no store runs here: nothing is credited
                s.put("refused_payments", s.optInt("refused_payments") + 1);
                return GameServer.status("error", "The payment could not be confirmed.");
            default:
                return null;
        }
    }

    /** The account's settings, with the defaults of a new account. */
    static synchronized JSONObject of(World.Account a) throws JSONException {
        JSONObject s = a.settings;
        JSONObject push = part(s, "push_settings"), hero = part(s, "hero_settings");
        for (String on : new String[] {"on_hero_death", "on_arena_fight_start", "on_dungeon_fight", "on_quest_complete",
                "on_level_up", "on_s_artifact", "on_invite", "on_sign", "on_msg", "on_gcm"}) {
            fill(push, on, true);
        }
        for (String off : new String[] {"on_pd", "on_mini_q", "on_q2", "on_return_town", "on_se", "on_fs", "on_gc_msg",
                "on_sm", "on_aa", "on_da", "on_sa", "on_ra"}) {
            fill(push, off, false);
        }
        for (String threshold : new String[] {"on_prana_threshold", "on_hpt_t", "on_health_threshold",
                "on_coins_threshold", "on_inv_threshold", "on_rmd", "on_td"}) {
            fill(push, threshold, 0);
        }
        fill(push, "is", "{\"c_d\":false}");
        fill(hero, "voices", "1");
        fill(hero, "u_phr", "1");
        fill(hero, "au", 1);
        fill(s, "tz", "Europe/Moscow");
        fill(s, "test_pushes", new JSONArray());
        fill(s, "prana_log", new JSONArray());
        return s;
    }

    static JSONObject part(JSONObject s, String name) throws JSONException {
        if (!s.has(name)) {
            s.put(name, new JSONObject());
        }
        return s.getJSONObject(name);
    }

    static void fill(JSONObject o, String key, Object value) throws JSONException {
        if (!o.has(key)) {
            o.put(key, value);
        }
    }

    static JSONObject reply(JSONObject s) throws JSONException {
        return GameServer.status("success", null).put("push_settings", new JSONObject(s.getJSONObject("push_settings").toString()))
                .put("hero_settings", new JSONObject(s.getJSONObject("hero_settings").toString()));
    }

    static void merge(JSONObject from, JSONObject into) throws JSONException {
        if (from != null) {
            for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
                String key = keys.next();
                into.put(key, from.get(key));
            }
        }
    }

    /** The packages' signature that WalletFragment checks with AppConfig.lastError: the SHA-1 of the text, RSA-signed. */
    static String sign(GameServer server, String data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, server.key);
        byte[] hash = MessageDigest.getInstance("SHA1").digest(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(cipher.doFinal(hash));
    }
}
