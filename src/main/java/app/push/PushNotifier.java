/*
 * Turns incoming push payloads (string maps) into Android notifications, and keeps the device's
 * push tokens registered with a server for four token kinds: GCM, ADM, Pushkit and RS. The
 * constructor checks support, reloads two id maps from private files and, on API 26 and up,
 * creates the notification channels, so channelIds is filled before handleMessage picks a channel.
 * handleMessage derives a numeric notification id, drops repeats through shownIds, replaces the
 * earlier notification of the same kind through notificationIds, and writes both maps back to
 * disk. Registration requests go through RegisterTask: its background step calls MobApi, and its
 * main-thread step updates the flags inherited from PushProvider and the stored ids. That step can
 * chain into unregisterAll and checkRegistration, and the path chosen depends on the app-wide
 * isPaused, isVisible and isPremium flags and the "notif_rs" preference.
 */
package app.push;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import app.achievements.AppConfig;
import app.achievements.DrawableIds;
import app.achievements.DalvalioApp;
import app.achievements.MobApi;
import app.achievements.R;

import app.util.DateParser;
import app.util.Logger;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import ru.dalvalio.android4.base.NotificationDismissedReceiver;
import ru.dalvalio.android4.base.NotificationReplyReceiver;
import ru.dalvalio.android4.base.activities.FriendMessageActivity;
import ru.dalvalio.android4.base.activities.GVBrowser;
import ru.dalvalio.android4.base.activities.GuildCouncilActivity;
import ru.dalvalio.android4.base.activities.HeroTabsPager;
import ru.dalvalio.android4.base.activities.LaunchActivity;
import ru.dalvalio.android4.base.fragments.ReminderSheetFragment;

public class PushNotifier extends PushProvider {

    /**
     * Guards GCM registration. registerGcm sets it to true and ignores further calls until
     * onPostExecute of a register command sets it back to false. The other register paths reset it
     * to false before queuing their own task.
     */
    private Boolean registering = false;
    /**
     * Set by checkSupport during construction. It gates the GCM branch of isRegistered,
     * getPendingToken, the token refresh in refreshToken and the fallback answer of isAvailable.
     */
    public Boolean supported = false;

    /**
     * Keys are notification ids written as decimal strings. A present key means that id was
     * already shown or cleared, so a repeated delivery with the same id is dropped. The map is
     * persisted to ridsFile by saveShownIds.
     */
    private ConcurrentHashMap<String, Boolean> shownIds = new ConcurrentHashMap<>();
    /**
     * Maps a message's id field (its kind) to the decimal notification id last posted for that
     * kind, so the next message of that kind can cancel it first. It is persisted to idsFile by
     * saveIds.
     */
    private ConcurrentHashMap<String, String> notificationIds = new ConcurrentHashMap<>();
    /**
     * Holds only the channel ids actually created by createChannels; handleMessage uses a mapped
     * id as channel only when it is a key here. Below API 26 the map stays empty, so every message
     * goes to "default".
     */
    private ConcurrentHashMap<String, Boolean> channelIds = new ConcurrentHashMap<>();
    /**
     * Both names are files in the app's private storage, opened with MODE_PRIVATE on write and
     * overwritten whole each time.
     */
    private String idsFile = "ntfids.dat";
    private String ridsFile = "ntfrids.dat";

    /**
     * Codes stored under "cmd" in the Bundle handed to RegisterTask. Each provider has a pair: the
     * even code registers and the following odd code unregisters.
     */
    public static final Integer CMD_GCM_REGISTER = 0;
    public static final Integer CMD_GCM_UNREGISTER = 1;
    public static final Integer CMD_ADM_REGISTER = 2;
    public static final Integer CMD_ADM_UNREGISTER = 3;
    public static final Integer CMD_PUSHKIT_REGISTER = 4;
    public static final Integer CMD_PUSHKIT_UNREGISTER = 5;
    public static final Integer CMD_RS_REGISTER = 6;
    public static final Integer CMD_RS_UNREGISTER = 7;

    /**
     * Order matters: supported must be known before any registration method runs, and the maps
     * must be loaded before the first handleMessage call reads them.
     */
    public PushNotifier() {
        this.checkSupport();
        // A missing or unreadable file makes the loader return false, and the map then starts
        // empty, so the first run behaves like a device with no history.
        if(!loadIds()) {
            notificationIds = new ConcurrentHashMap<>();
        }
        if(!loadShownIds()) {
            shownIds = new ConcurrentHashMap<>();
        }
        // Notification channels exist only from API 26, so older devices skip creation and keep
        // channelIds empty.
        if(Build.VERSION.SDK_INT >= 26) {
            createChannels(DalvalioApp.getContext());
        }
    }

    /**
     * Runs one command per execute call. doInBackground makes the server call off the main thread
     * and returns a map holding "cmd", the id under its own key for register commands, and
     * "response" when a call was made. onPostExecute then applies the outcome on the main thread.
     */
    private class RegisterTask extends AsyncTask<Bundle, Void, Map> {
        @Override
        protected Map doInBackground(Bundle... params) {
            Bundle arg = params[0];
            Map<String, Object> results = new HashMap<>();
            // A Bundle without "cmd" yields 0 from getInt, which matches CMD_GCM_REGISTER. Callers
            // in this class always set the key.
            Integer cmd = arg.getInt("cmd");
            JSONObject result = null;
            results.put("cmd", cmd);
            // The old id is sent only when a non-empty stored id differs from the new one. For
            // example, stored "" with new "B" gives previous null; stored "A" with new "B" gives
            // previous "A"; stored "B" with new "B" gives null, and the call is still made. The
            // stored id must be non-null, because length() is called on it directly.
            if (cmd == CMD_GCM_REGISTER) {
                String gcmId = arg.getString("gcm_id");
                results.put("gcm_id", gcmId);
                String oldGcmId = DalvalioApp.preferences.getGcmId();
                String previousGcmId = null;
                if (oldGcmId.length() != 0 && !oldGcmId.equals(gcmId)) {
                    Logger.log("test", "test");
                    previousGcmId = oldGcmId;
                }
                result = MobApi.notifyC2dm(previousGcmId, gcmId);
            } else if (cmd == CMD_ADM_REGISTER) {
                String admId = arg.getString("adm_id");
                results.put("adm_id", admId);
                String oldAdmId = DalvalioApp.preferences.getAdmId();
                String previousAdmId = null;
                if (oldAdmId.length() != 0 && !oldAdmId.equals(admId)) {
                    Logger.log("test", "test");
                    previousAdmId = oldAdmId;
                }
                result = MobApi.notifyAdm(previousAdmId, admId);
            } else if (cmd == CMD_PUSHKIT_REGISTER) {
                String pushkitId = arg.getString("pushkit_id");
                results.put("pushkit_id", pushkitId);
                String oldPushkitId = DalvalioApp.preferences.getPushkitId();
                if(oldPushkitId.length() == 0) {
                    result = MobApi.notifyPushkit(null, pushkitId);
                } else if(!oldPushkitId.equals(pushkitId)) {
                    result = MobApi.notifyPushkit(oldPushkitId, pushkitId);
                }
            } else if (cmd == CMD_RS_REGISTER) {
                String token = arg.getString("token");
                results.put("token", token);
                String oldToken = DalvalioApp.preferences.getRsToken();
                if(oldToken.length() == 0) {
                    result = MobApi.notifyRs(null, token);
                } else if(!oldToken.equals(token)) {
                    result = MobApi.notifyRs(oldToken, token);
                }
            } else if (cmd == CMD_GCM_UNREGISTER) {
                String gcmId = arg.getString("gcm_id");
                result = MobApi.notifyC2dm(gcmId, null);
            } else if(cmd == CMD_ADM_UNREGISTER) {
                if(admRegistered) {
                    String admId = arg.getString("adm_id");
                    result = MobApi.notifyAdm(admId, null);
                }
            } else if(cmd == CMD_PUSHKIT_UNREGISTER) {
                if(pushkitRegistered) {
                    String pushkitId = arg.getString("pushkit_id");
                    result = MobApi.notifyPushkit(pushkitId, null);
                }
            } else if(cmd == CMD_RS_UNREGISTER) {
                if(rsRegistered) {
                    String token = arg.getString("token");
                    result = MobApi.notifyRs(token, null);
                }
            }
            // "cmd" is in the map in every case, so onPostExecute can branch on it even when no
            // server call was made.
            if(result != null) results.put("response", result);
            return results;
        }

        @Override
        protected void onPostExecute(Map response) {
            if (response != null) {
                JSONObject result = (JSONObject)response.get("response");
                Integer cmd = (Integer)response.get("cmd");
                // The server reply decides the branch. A reply with no "status" field counts as
                // "error" through optString's default, so it is treated as a failure.
                if(result != null) {
                    String status = result.optString("status", "error");
                    // GCM register: clear the guard, keep the id on success, and unregister
                    // everything on failure. Separately, a true "gcm_re_reg" in the reply forces
                    // unregisterAll and then checkRegistration, which runs refreshToken(null)
                    // again.
                    if (cmd == CMD_GCM_REGISTER) {
                        registering = false;
                        if (status.equals("success")) {
                            String gcmId = (String) response.get("gcm_id");
                            if (gcmId != null) {
                                saveGcmId(gcmId);
                            }
                        } else {
                            unregisterAll();
                        }
                        if (result.optBoolean("gcm_re_reg")) {
                            unregisterAll();
                            checkRegistration();
                        }
                    } else if (cmd == CMD_ADM_REGISTER) {
                        // The ADM flag is set as soon as a reply arrives, before the status is
                        // checked, so it stays true even when the failure branch below runs.
                        PushProvider.admRegistered = true;
                        registering = false;
                        if (status.equals("success")) {
                            String admId = (String) response.get("adm_id");
                            if (admId != null) {
                                DalvalioApp.preferences.setAdmId(admId);
                            }
                        } else {
                            unregisterAll();
                        }
                        if (result.optBoolean("adm_re_reg")) {
                            unregisterAll();
                            checkRegistration();
                        }
                    } else if (cmd == CMD_PUSHKIT_REGISTER) {
                        // A successful Pushkit registration also calls resendGcmRegistration,
                        // which queues an unregister of the stored GCM id.
                        PushProvider.pushkitRegistered = true;
                        registering = false;
                        if (status.equals("success")) {
                            String pushkitId = (String) response.get("pushkit_id");
                            if (pushkitId != null) {
                                DalvalioApp.preferences.setPushkitId(pushkitId);
                            }
                            resendGcmRegistration();
                        } else {
                            unregisterAll();
                        }
                        if (result.optBoolean("pushkit_re_reg")) {
                            unregisterAll();
                            checkRegistration();
                        }
                    } else if (cmd == CMD_RS_REGISTER) {
                        // Unlike the GCM, ADM and Pushkit branches, a failed RS status does not
                        // trigger unregisterAll here; only "rs_re_reg" does.
                        PushProvider.rsRegistered = true;
                        registering = false;
                        if (status.equals("success")) {
                            String token = (String) response.get("token");
                            if (token != null) {
                                DalvalioApp.preferences.setRsToken(token);
                            }
                            resendGcmRegistration();
                        }
                        if (result.optBoolean("rs_re_reg")) {
                            unregisterAll();
                            checkRegistration();
                        }
                    } else if (cmd == CMD_GCM_UNREGISTER) {
                        if (status.equals("success")) {
                            ApiClient.setEnabled(false);
                            ApiClient.clearToken();
                            saveGcmId("");
                        }
                    } else if (cmd == CMD_ADM_UNREGISTER) {
                        PushProvider.admRegistered = false;
                        DalvalioApp.preferences.setAdmId("");
                    } else if (cmd == CMD_PUSHKIT_UNREGISTER) {
                        PushProvider.pushkitRegistered = false;
                        DalvalioApp.preferences.setPushkitId("");
                    } else if (cmd == CMD_RS_UNREGISTER) {
                        PushProvider.rsRegistered = false;
                        DalvalioApp.preferences.setRsToken("");
                        checkRegistration();
                    }
                } else {
                    registering = false;
                    unregisterAll();
                }
            } else {
                unregisterAll();
            }
        }
    }

    /**
     * Null or empty ids are ignored, so no task is queued without a token.
     */
    private void registerIfNotEmpty(String gcmId) {
        if(gcmId != null && gcmId.length() > 0) {
            registerGcm(gcmId);
        }
    }

    /**
     * Only one GCM register task runs at a time. A second call while registering is true is
     * dropped, not queued.
     */
    private void registerGcm(String gcmId) {
        if(!registering) {
            registering = true;
            Bundle arg = new Bundle();
            arg.putInt("cmd", CMD_GCM_REGISTER);
            arg.putString("gcm_id", gcmId);
            RegisterTask registration = new RegisterTask();
            registration.execute(arg);
        }
    }

    /**
     * Builds one channel per table entry whose title resource resolves to non-empty text, then
     * removes four channel ids that are no longer created. It runs only on API 26 and up.
     */
    private void createChannels(Context context) {

        if (Build.VERSION.SDK_INT < 26) {
            return;
        }

        ArrayList<NotificationChannel> channels = new ArrayList<>();

        // Each entry holds an "id" string and a "title" string resource id; the loop below reads
        // only these two keys.
        ArrayList<Map<String,Object>> channelList = new ArrayList<>();
        channelList.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("id", "default");
            put("title", R.string.defaultChannelTitle);
            put("desc", R.string.defaultChannelDesc);
        }}));
        channelList.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("id", "hd");
            put("title", R.string.hdChannelTitle);
        }}));
        channelList.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("id", "pd");
            put("title", R.string.pdChannelTitle);
            put("desc", R.string.pdChannelDesc);
        }}));
        channelList.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("id", "af");
            put("title", R.string.afChannelTitle);
            put("desc", R.string.afChannelDesc);
        }}));
        channelList.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("id", "cf");
            put("title", R.string.cfChannelTitle);
            put("desc", R.string.cfChannelDesc);
        }}));
        channelList.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("id", "df");
            put("title", R.string.dfChannelTitle);
            put("desc", R.string.dfChannelDesc);
        }}));
        channelList.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("id", "sf");
            put("title", R.string.dfChannelTitle);
            put("desc", R.string.dfChannelDesc);
        }}));
        channelList.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("id", "rf");
            put("title", R.string.dfChannelTitle);
            put("desc", R.string.dfChannelDesc);
        }}));
        channelList.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("id", "mq");
            put("title", R.string.mqChannelTitle);
        }}));
        channelList.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("id", "q2");
            put("title", R.string.q2ChannelTitle);
        }}));
        channelList.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("id", "qt");
            put("title", R.string.qtChannelTitle);
        }}));
        channelList.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("id", "lc");
            put("title", R.string.lcChannelTitle);
        }}));
        channelList.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("id", "si");
            put("title", R.string.siChannelTitle);
        }}));
        channelList.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("id", "rt");
            put("title", R.string.rtChannelTitle);
        }}));
        channelList.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("id", "gi");
            put("title", R.string.giChannelTitle);
            put("desc", R.string.giChannelDesc);
        }}));
        channelList.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("id", "gt");
            put("title", R.string.gtChannelTitle);
            put("desc", R.string.gtChannelDesc);
        }}));
        channelList.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("id", "ht");
            put("title", R.string.htChannelTitle);
            put("desc", R.string.htChannelDesc);
        }}));
        channelList.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("id", "ct");
            put("title", R.string.ctChannelTitle);
            put("desc", R.string.ctChannelDesc);
        }}));
        channelList.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("id", "it");
            put("title", R.string.itChannelTitle);
            put("desc", R.string.itChannelDesc);
        }}));
        channelList.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("id", "m");
            put("title", R.string.mChannelTitle);
        }}));
        channelList.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("id", "gc");
            put("title", R.string.gcChannelTitle);
            put("desc", R.string.gcChannelDesc);
        }}));
        channelList.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("id", "gcm");
            put("title", R.string.gcmChannelTitle);
            put("desc", R.string.gcmChannelDesc);
        }}));
        channelList.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("id", "td");
            put("title", R.string.tdChannelTitle);
            put("desc", R.string.tdChannelDesc);
        }}));
        channelList.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("id", "spm");
            put("title", R.string.spmChannelTitle);
            put("desc", R.string.spmChannelDesc);
        }}));
        channelList.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("id", "sgn");
            put("title", R.string.sgnChannelTitle);
            put("desc", R.string.sgnChannelDesc);
        }}));
        channelList.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("id", "shp");
            put("title", R.string.shpChannelTitle);
            put("desc", R.string.shpChannelDesc);
        }}));
        channelList.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("id", "fsh");
            put("title", R.string.fshChannelTitle);
            put("desc", R.string.fshChannelDesc);
        }}));
        channelList.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("id", "trn");
            put("title", R.string.trnChannelTitle);
            put("desc", R.string.trnChannelDesc);
        }}));
        channelList.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("id", "nrpl");
            put("title", R.string.nrplChannelTitle);
            put("desc", R.string.nrplChannelDesc);
        }}));

        channelList.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("id", "Xav");
            put("title", R.string.xavChannelTitle);
            put("desc", R.string.xavChannelDesc);
        }}));

        // Importance values are the NotificationManager constants. For example, "cf", "m" and "gc"
        // get 4 (IMPORTANCE_HIGH), "nrpl" gets 2 (IMPORTANCE_LOW), and any other id such as "hd"
        // gets 3 (IMPORTANCE_DEFAULT). The initial 4 is always overwritten by one of the three
        // branches.
        for (int i = 0; i < channelList.size(); i++) {
            Map<String, Object> channel = channelList.get(i);
            String channelTitle = context.getString((Integer) channel.get("title"));
            String channelId = (String) channel.get("id");
            if (channelTitle.length() > 0) {
                int c_importance = 4;
                if (channelId.equals("cf") || channelId.equals("m") || channelId.equals("gc")) {
                    c_importance = 4;
                } else if (channelId.equals("nrpl")) {
                    c_importance = 2;
                } else {
                    c_importance = 3;
                }
                // The id is recorded before the channel is created, so handleMessage can route to
                // it; entries with an empty title are neither recorded nor created.
                channelIds.put(channelId, true);
                NotificationChannel channelObj = new NotificationChannel(channelId, channelTitle, c_importance);
                // "nrpl" is also made silent by clearing the channel sound.
                if(channelId.equals("nrpl")) {
                    channelObj.setSound(null, null);
                }
                channels.add(channelObj);
            }
        }
        // All channels are created in one call. Creating an id that already exists updates its
        // name, but Android keeps the importance the user's channel already has.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannels(channels);

        // These four ids are removed if a channel with them exists. Messages with these ids are
        // now routed to "Xav" by mapChannelId.
        String[] b_channels = new String[]{"aav", "dav", "sav", "rav"};
        for(int i = 0; i < b_channels.length; i++) {
            String channelId = b_channels[i];
            if(notificationManager.getNotificationChannel(channelId) != null) {
                notificationManager.deleteNotificationChannel(channelId);
            }
        }
    }

    /**
     * Builds the delete intent for a notification: a broadcast to NotificationDismissedReceiver
     * carrying the notification id. Using the id as request code gives each notification its own
     * PendingIntent instead of one shared and overwritten slot.
     */
    private PendingIntent createDismissIntent(Context context, int notificationId) {

        Intent buttonIntent = new Intent(context, NotificationDismissedReceiver.class);
        buttonIntent.putExtra("ru.dalvalio.android4.notificationId", notificationId);
        buttonIntent.setPackage(context.getPackageName());
        // delete intent
        PendingIntent deleteIntent = PendingIntent.getBroadcast(
                context.getApplicationContext(),
                notificationId,
                buttonIntent,
                PendingIntent.FLAG_MUTABLE);
        return deleteIntent;
    }

    /**
     * Queues a CMD_GCM_UNREGISTER task for the stored GCM id, only when one is stored. On success,
     * onPostExecute disables ApiClient, clears its token and blanks the stored id.
     */
    private void resendGcmRegistration() {
        // Registration id for Google Cloud Messaging
        final String gcm_id = DalvalioApp.preferences.getGcmId();

        if (gcm_id != null && gcm_id.length() > 0) {
            // The guard is reset first so that a later registerGcm call is not blocked by an
            // earlier register task.
            registering = false;
            Bundle arg = new Bundle();
            arg.putInt("cmd", CMD_GCM_UNREGISTER);
            arg.putString("gcm_id", gcm_id);
            // Hit the API
            RegisterTask registration = new RegisterTask();
            registration.execute(arg);
        }
    }

    /**
     * Resets the GCM guard and queues a CMD_PUSHKIT_UNREGISTER task for the given id. The task
     * calls the server only while pushkitRegistered is true, and its reply clears that flag and
     * the stored Pushkit id.
     */
    private void registerPushkit(String pushkitId) {
        registering = false;
        Bundle arg = new Bundle();
        arg.putInt("cmd", CMD_PUSHKIT_UNREGISTER);
        arg.putString("pushkit_id", pushkitId);
        RegisterTask registration = new RegisterTask();
        registration.execute(arg);
    }

    /**
     * Resets the GCM guard and queues a CMD_RS_UNREGISTER task for the given token. A reply clears
     * rsRegistered and the stored token, then runs checkRegistration.
     */
    private void registerRs(String token) {
        registering = false;
        Bundle arg = new Bundle();
        arg.putInt("cmd", CMD_RS_UNREGISTER);
        arg.putString("token", token);
        RegisterTask registration = new RegisterTask();
        registration.execute(arg);
    }

    public String getPushToken() {
        return ApiClient.getToken();
    }

    /**
     * Returns -1 when the kind has no recorded notification. Stored values are decimal strings
     * written by handleMessage, so parseInt turns them back into the posted id.
     */
    int getNotificationId(String tag) {
        if(notificationIds.containsKey(tag)) {
            String pId = notificationIds.get(tag);
            if (pId != null) {
                return Integer.parseInt(pId);
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Serializes the whole map over the previous file. Errors are only printed, so the in-memory
     * map stays authoritative until the next successful save.
     */
    void saveIds() {
        try {
            FileOutputStream fos = DalvalioApp.instance.openFileOutput(idsFile, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(notificationIds);
            oos.close();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as saveIds, but for shownIds. handleMessage calls it inside a lock on shownIds on one
     * path, so writers of that map see a consistent snapshot.
     */
    void saveShownIds() {
        try {
            FileOutputStream fos = DalvalioApp.instance.openFileOutput(ridsFile, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(shownIds);
            oos.close();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a notification under the fixed id 599, so each call replaces the previous reminder.
     * The notificationId argument only goes to buildLaunchIntent with the LaunchActivity intent.
     */
    public void showReminder(String text, String longText, Integer notificationId) {
        Context context = DalvalioApp.getContext();
        Intent notificationIntent = new Intent(context, LaunchActivity.class);
        notificationIntent.setPackage(context.getPackageName());
        PendingIntent contentIntent = buildLaunchIntent(context, notificationId, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        // The second setDefaults call replaces the first: 5 is DEFAULT_SOUND (1) ORed with
        // DEFAULT_LIGHTS (4), so vibration is not a default for reminders.
        builder
                .setAutoCancel(true)
                .setDefaults(-1)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.notification_icon)
                .setTicker(longText)
                .setContentTitle(text)
                .setContentText(longText)
                .setDefaults(5)
                .setContentIntent(contentIntent)
                .setCategory("reminder")
                .setChannelId("default");
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
        mNotificationManager.notify(599, builder.build());
    }

    /**
     * Only a non-empty stored Pushkit id queues a task; the task's own flag check then decides
     * whether the server is called.
     */
    public void registerPushkitIfNeeded() {
        final String pushkitId = DalvalioApp.preferences.getPushkitId();
        if(pushkitId != null && pushkitId.length() > 0) {
            registerPushkit(pushkitId);
        }
    }

    /**
     * Only a non-empty stored RS token queues a task.
     */
    public void registerRsIfNeeded() {
        final String token = DalvalioApp.preferences.getRsToken();
        if(token != null && token.length() > 0) {
            registerRs(token);
        }
    }

    /**
     * supported only becomes true here. If isSupported returns false without throwing, the field
     * keeps its previous value; either exception sets it to false.
     */
    @Override
    public boolean checkSupport() {
        try {
            if(ApiClient.isSupported()) {
                supported = true;
            }
        } catch(UnsupportedOperationException |IllegalStateException ignore) {
            supported = false;
        }
        return supported;
    }

    /**
     * Checks are ordered: with registerId true, isPaused wins and broadcasts "reg_adm", then
     * isVisible broadcasts "reg_pushkit", then "notif_rs" equal to "true" broadcasts "reg_rs".
     * Receivers elsewhere handle these, and each returns true at once.
     */
    @Override
    public Boolean updateRegistration(Boolean registerId) {
        String notifRs = DalvalioApp.preferences.getStringPref("notif_rs");
        if (registerId && DalvalioApp.isPaused) {
            Intent broadcastIntent = new Intent("reg_adm");
            LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(broadcastIntent);
            return true;
        } else if (registerId && DalvalioApp.isVisible ) {
            Intent broadcastIntent = new Intent("reg_pushkit");
            LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(broadcastIntent);
            return true;
        } else if (registerId && notifRs.equals("true")) {
            Intent broadcastIntent = new Intent("reg_rs");
            LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(broadcastIntent);
            return true;
        } else {
            // GCM path: without a device token nothing is done and false is returned. With one,
            // registerId true registers the push token when it is non-empty; registerId false
            // unregisters all when a push token exists and returns false.
            String deviceToken = DalvalioApp.preferences.getDeviceToken();
            if(deviceToken == null || deviceToken.length() == 0) {
                return false;
            } else {
                String gcmId = getPushToken();
                if (registerId) {
                    registerIfNotEmpty(gcmId);
                    return true;
                } else {
                    if(gcmId != null && gcmId.length() > 0) {
                        unregisterAll();
                    }
                    return false;
                }
            }
        }
    }

    /**
     * Mirrors the path choice of updateRegistration: ADM while paused, Pushkit while visible, RS
     * only for premium with rsRegistered, otherwise a non-empty stored GCM id on a supported
     * device.
     */
    @Override
    public Boolean isRegistered() {
        if(DalvalioApp.isPaused) {
            return admRegistered;
        } else if(DalvalioApp.isVisible) {
            return pushkitRegistered;
        } else if(DalvalioApp.isPremium && rsRegistered) {
            return true;
        } else if(supported) {
            String gcmId = DalvalioApp.preferences.getGcmId();
            if (gcmId != null && gcmId.length() > 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Enabling ApiClient happens before the token is read, as a side effect of asking. When push
     * is off, unsupported or routed to RS, "" is returned and ApiClient is left as it was.
     */
    @Override
    public String getPendingToken() {
        Boolean pushEnabled = DalvalioApp.preferences.isPushEnabled();
        String notifRs = DalvalioApp.preferences.getStringPref("notif_rs");
        if (pushEnabled && supported && !notifRs.equals("true")) {
            ApiClient.setEnabled(true);
            return getPushToken();
        } else {
            return "";
        }
    }

    /**
     * With push disabled this reports "", so callers see no RS id even if a token is stored.
     */
    @Override
    public String getRsId() {
        Boolean pushEnabled = DalvalioApp.preferences.isPushEnabled();
        if(!pushEnabled) {
            return "";
        } else {
            return DalvalioApp.preferences.getRsToken();
        }
    }

    /**
     * ADM and Pushkit paths count as available whenever their app state flag is set; otherwise
     * availability is whatever checkSupport found.
     */
    @Override
    public Boolean isAvailable() {
        if(DalvalioApp.isPaused) {
            return true;
        } else if(DalvalioApp.isVisible) {
            return true;
        } else {
            return supported;
        }
    }

    /**
     * Entry point for one push message. It resolves the kind, channel, time and notification id,
     * handles clear requests and repeats, then builds a notification whose tap target and action
     * buttons depend on the kind, and finally posts it or shows an in-app toast.
     */
    @Override
    public void handleMessage(Map<String, String> data, String mId)
    {
        String id;
        String msg;
        String tLongString;
        String friendName;
        org.joda.time.base.BaseDateTime timestamp = null;
        String serial;
        int notificationId;
        String channelType = "default";
        // An explicit mId overrides the payload's "id"; a payload without "id" gives "".
        if(mId == null) {
            id = data.containsKey("id") ? data.get("id") : "";
        } else {
            id = mId;
        }
        msg = data.get("msg");
        friendName = data.get("f");
        // Messages from a friend whose "fr_mute_<name>" preference is true are dropped before any
        // state changes, so they are neither recorded as shown nor saved.
        if (friendName != null && DalvalioApp.preferences.getBool(String.format("fr_mute_%s", friendName), false)) return; // a muted friend
        tLongString = data.get("t");
        serial = data.get("s");
        // The four ids aav, dav, sav and rav share the "Xav" channel. An id whose channel was not
        // created falls back to "default".
        String mappedId = mapChannelId(id);
        if(channelIds.containsKey(mappedId)) channelType = mappedId;
        // "t" is parsed when present; otherwise the current time is used. Later branches still
        // check for null in case parsing yields null.
        if(tLongString != null && tLongString.length() > 0) {
            timestamp = DateParser.parse(tLongString);
        } else {
            timestamp = new org.joda.time.DateTime();
        }
        // Id selection: a numeric "s" (serial) is used as is, and a non-numeric one makes parseInt
        // throw NumberFormatException. Otherwise the timestamp in whole seconds is used:
        // 1,700,000,000,123 ms gives 1,700,000,000. The hash of "gv_pro" plus the id is used only
        // when parsing gave null.
        if(serial != null) {
            notificationId = Integer.parseInt(serial);
        } else {
            if(timestamp != null) {
                notificationId = (int)(timestamp.getMillis()/1000);
            } else {
                notificationId = ("gv_pro"+id).hashCode();
            }
        }
        // setWhen needs a time even when the id came from the hash branch.
        if(timestamp == null) timestamp = new org.joda.time.DateTime();
        String notificationKey = String.format("%d", notificationId) ;
        // Repeats are dropped, except "clr" messages, which always reach the clear logic below.
        if(shownIds.containsKey(notificationKey) && (id == null || !id.equals("clr"))) {
            return;
        }
        // Clear request (empty msg or id "clr"). With a serial, every shown id up to and including
        // it is cancelled and forgotten, and the serial itself is recorded. For example, shown {5,
        // 9, 12} with serial 10 leaves {10, 12}. Without a serial, all notifications are cancelled
        // and shownIds is kept.
        if(msg == null || msg.length() == 0 || (id != null && id.equals("clr"))) {
            NotificationManager notificationManager = (NotificationManager) DalvalioApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if(serial != null) {
                // Locking the map object keeps this scan and the put below from interleaving with
                // the insert later in this method. ConcurrentHashMap allows removal while its key
                // set is iterated.
                synchronized (shownIds) {
                    for(String shownId : shownIds.keySet()) {
                        if(shownId != null) {
                            int shownNotificationId = Integer.parseInt(shownId);
                            if(shownNotificationId <= notificationId) {
                                notificationManager.cancel(shownNotificationId);
                                String shownKey = String.format("%d", shownNotificationId) ;
                                shownIds.remove(shownKey);
                            }
                        }
                    }
                    shownIds.put(notificationKey, true);
                }
            } else {
                notificationManager.cancelAll();
            }
            saveShownIds();
            return;
        }
        // Cancels the previous notification of this kind, if any, so a new message replaces it in
        // the shade.
        int oldNotificationId = getNotificationId(id);
        if(oldNotificationId != -1) {
            NotificationManager notificationManager = (NotificationManager) DalvalioApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(oldNotificationId);
        }
        // Recorded and saved before the notification is built, so a later failure still leaves
        // this id marked as shown.
        synchronized (shownIds) {
            shownIds.put(notificationKey, true);
            saveShownIds();
        }
        Boolean playSound = true;
        // "c_d" true keeps notifications separate: this one is not recorded for replacement, and
        // fl below becomes random. A null or false value records it, so the next message of this
        // kind cancels it.
        Boolean keepSeparate = DalvalioApp.preferences.getBoolPref("c_d");
        Boolean inAppToast = DalvalioApp.preferences.isInAppToastEnabled();
        if(keepSeparate == null || !keepSeparate) {
            synchronized (notificationIds) {
                notificationIds.put(id, String.format("%d", notificationId));
            }
        }
        NotificationManager notificationManager;
        Notification note;

        Context context = DalvalioApp.getContext();

        Intent notificationIntent;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Integer o_icon = R.drawable.notification_icon;
        // The small icon follows the "aln" value: "good" and "bad" pick their own icons, and
        // anything else, or null, keeps the default.
        String alignment = DalvalioApp.heroState.getString("aln");
        if (alignment != null) {
            if (alignment.equals("good")) {
                o_icon = R.drawable.notification_icon_good;
            } else if (alignment.equals("bad")) {
                o_icon = R.drawable.notification_icon_bad;
            }
        }
        String contentTitle, contentText;

        contentTitle = context.getString(R.string.notificationTitle);

        contentText = msg;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // The full text goes into BigTextStyle so long messages expand. The channel is the one
        // resolved from the id earlier.
        builder.setContentTitle(contentTitle)
                .setSmallIcon(o_icon)
                .setAutoCancel(true)
                .setWhen(timestamp.getMillis())
                .setStyle(
                        new NotificationCompat.BigTextStyle()
                                .bigText(contentText)
                )
                .setChannelId(channelType).setContentText(msg);
        // Only serial-numbered messages get a delete intent, which reports their id when the user
        // swipes them away.
        if(serial != null) {
            PendingIntent dismiss = createDismissIntent(context, notificationId);
            builder.setDeleteIntent(dismiss);
        }

        // LaunchActivity is the default tap target; the branches below replace it and its extras
        // by message kind.
        notificationIntent = new Intent(context, LaunchActivity.class);
        String guildName = DalvalioApp.heroState.getGuildName();
        // Friend messages open the chat with that friend. CLEAR_TOP reuses an open instance, and
        // "refresh" asks the screen to reload.
        if (friendName != null) {
            notificationIntent = new Intent(context, FriendMessageActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            final Bundle data4 = new Bundle();
            data4.putString("friend_name", friendName);
            data4.putBoolean("refresh", true);
            if(serial != null) {
                data4.putString("serial", serial);
            }
            // Inline reply needs API 24. The reply broadcast carries friend name, notification id
            // and m_type 0. Using the notification id as request code keeps each message's reply
            // intent separate, and FLAG_MUTABLE lets the system add the typed text through
            // RemoteInput.
            if (Build.VERSION.SDK_INT >= 24) {
                RemoteInput remoteInput = new RemoteInput.Builder("key_text_reply")
                        .setLabel(context.getString(R.string.replyLabel))
                        .build();
                Intent replyIntent = new Intent(context, NotificationReplyReceiver.class);
                replyIntent.setAction("pm_reply");
                replyIntent.putExtra("friend_name", friendName);
                replyIntent.putExtra("n_id", notificationId);
                replyIntent.putExtra("m_type", 0);
                replyIntent.setPackage(context.getPackageName());

                PendingIntent replyPendingIntent =
                        PendingIntent.getBroadcast(context,
                                notificationId,
                                replyIntent,
                                PendingIntent.FLAG_MUTABLE);
                NotificationCompat.Action action =
                        new NotificationCompat.Action.Builder(R.drawable.reply_icon,
                                context.getString(R.string.replyLabel), replyPendingIntent)
                                .addRemoteInput(remoteInput)
                                .build();
                builder.addAction(action);
            }
            notificationIntent.putExtras(data4);
            builder.setCategory("msg");
            // An empty vibrate pattern and priority 1 (PRIORITY_HIGH) apply to friend messages.
            builder.setVibrate(new long[0]);
            builder.setPriority(1);
        } else if(id != null && (id.equals("gc") || id.equals("gcm")) && guildName != null && guildName.length() > 0) {
            notificationIntent = new Intent(context, GuildCouncilActivity.class);
            final Bundle data4 = new Bundle();
            data4.putString("guild_name", DalvalioApp.heroState.getGuildName());
            data4.putBoolean("refresh", true);
            if(serial != null) {
                data4.putString("serial", serial);
            }
            if(id.equals("gcm")) {
                builder.setCategory("msg");
            }
            if (Build.VERSION.SDK_INT >= 24) {
                RemoteInput remoteInput = new RemoteInput.Builder("key_text_reply")
                        .setLabel(context.getString(R.string.replyLabel))
                        .build();
                Intent replyIntent = new Intent(context, NotificationReplyReceiver.class);
                replyIntent.setAction("pm_reply");
                replyIntent.putExtra("friend_name", "");
                replyIntent.putExtra("n_id", notificationId);
                replyIntent.putExtra("m_type", 1);
                replyIntent.setPackage(context.getPackageName());
                PendingIntent replyPendingIntent =
                        PendingIntent.getBroadcast(context,
                                notificationId,
                                replyIntent,
                                PendingIntent.FLAG_MUTABLE);
                NotificationCompat.Action action =
                        new NotificationCompat.Action.Builder(R.drawable.reply_icon,
                                context.getString(R.string.replyLabel), replyPendingIntent)
                                .addRemoteInput(remoteInput)
                                .build();
                builder.addAction(action);
            }
            notificationIntent.putExtras(data4);
        } else if(id != null && (id.equals("si") || id.equals("gi"))) {
            notificationIntent = new Intent(context, HeroTabsPager.class);
            final Bundle data4 = new Bundle();
            data4.putBoolean("show_stuff", true);
            if (serial != null) {
                data4.putString("serial", serial);
            }
            String aName = data.get("artifact");
            if (aName != null) {
                data4.putString("artifact", aName);
                Intent aIntent = new Intent(context, HeroTabsPager.class);
                aIntent.setAction("activate");
                aIntent.putExtra("activate_artifact", aName);
                if(serial != null) {
                    aIntent.putExtra("serial", serial);
                }
                // Every action intent below is built with 0 as the second argument. The intents
                // differ in their action strings.
                PendingIntent activateIntent = buildActivityIntent(context, 0, aIntent);
                builder.addAction(R.drawable.action_icon, context.getString(R.string.activateArtifactLabel), activateIntent);
            }
            notificationIntent.putExtras(data4);
        } else if(id != null && id.equals("hd")) {
            Intent hrIntent = new Intent(context, HeroTabsPager.class);
            hrIntent.setAction("hero_resurrect");
            hrIntent.putExtra("hero_resurrect", "1");
            if(serial != null) {
                hrIntent.putExtra("serial", serial);
            }
            PendingIntent resurrectIntent = buildActivityIntent(context, 0, hrIntent);
            builder.addAction(R.drawable.action_icon, context.getString(R.string.resurrectLabel), resurrectIntent);
        } else if(id != null && id.equals("sgn")) {
            Intent sSignIntent = new Intent(context, HeroTabsPager.class);
            sSignIntent.setAction("send_sign");
            sSignIntent.putExtra("send_sign", "1");
            if(serial != null) {
                sSignIntent.putExtra("serial", serial);
            }
            String signId = data.get("sign_id");
            if(signId != null) {
                sSignIntent.putExtra("sign_id", signId);
            }
            PendingIntent okIntent = buildActivityIntent(context, 0, sSignIntent);
            builder.addAction(R.drawable.action_icon, context.getString(R.string.sendSignLabel), okIntent);
        } else if(id != null && id.equals("cf")) {
            String chfBy = data.get("chf_by");
            if(chfBy != null) {
                Intent aChfIntent = new Intent(context, HeroTabsPager.class);
                aChfIntent.setAction("chf_action_accept");
                aChfIntent.putExtra("chf_response", "cf_accept");
                aChfIntent.putExtra("chf_by", chfBy);
                Intent rChfIntent = new Intent(context, HeroTabsPager.class);
                rChfIntent.setAction("chf_action_reject");
                rChfIntent.putExtra("chf_response", "cf_reject");
                rChfIntent.putExtra("chf_by", chfBy);
                PendingIntent rPending = buildActivityIntent(context, 0, rChfIntent);
                PendingIntent aPending = buildActivityIntent(context, 0, aChfIntent);
                builder.addAction(R.drawable.action_icon, context.getString(R.string.rejectLabel), rPending);
                builder.addAction(R.drawable.action_icon, context.getString(R.string.acceptLabel), aPending);
            }
        } else if(id != null && id.equals("ht")) {
            Intent htIntent = new Intent(context, HeroTabsPager.class);
            if(serial != null) {
                htIntent.putExtra("serial", serial);
            }
            htIntent.setAction("send_t_x");
            htIntent.putExtra("send_to_x", id);
            PendingIntent okIntent = buildActivityIntent(context, 0, htIntent);
            builder.addAction(R.drawable.action_icon, context.getString(R.string.htActionLabel), okIntent);
        } else if(id != null && id.equals("it")) {
            notificationIntent = new Intent(context, HeroTabsPager.class);
            final Bundle data2 = new Bundle();
            data2.putBoolean("show_stuff", true);
            if (serial != null) {
                data2.putString("serial", serial);
            }
            notificationIntent.putExtras(data2);
        } else if(id != null && id.equals("fm")) {
            notificationIntent = new Intent(context, GVBrowser.class);
            final Bundle data3 = new Bundle();
            if (serial != null) {
                data3.putString("serial", serial);
            }
            String host = AppConfig.getHost();
            String pid = data.get("pid");
            String tid = data.get("tid");
            data3.putString("URL", String.format("%s://%s/forums/redirect_to_post/%s?post=%s", AppConfig.scheme, host, tid, pid));
            data3.putString("notification", "1");
            notificationIntent.putExtras(data3);
        } else if(id != null && (id.equals("af") || id.equals("df"))) {
            builder.setVibrate(new long[0]);
            builder.setPriority(1);
            notificationIntent = new Intent(context, HeroTabsPager.class);
            final Bundle data2 = new Bundle();
            data2.putBoolean("refresh", true);
            if (serial != null) {
                data2.putString("serial", serial);
            }
            notificationIntent.putExtras(data2);
        } else if(id != null && (id.equals("aav") || id.equals("dav") || id.equals("sav") || id.equals("rav"))) {
            builder.setCategory("reminder");
            Intent reminderIntent = new Intent(context, HeroTabsPager.class);
            reminderIntent.setAction("send_t_x");
            reminderIntent.putExtra("send_to_x", id);
            PendingIntent actionIntent = buildActivityIntent(context, 0, reminderIntent);
            if(id.equals("aav")) {
                builder.addAction(R.drawable.action_icon, context.getString(R.string.aavActionLabel), actionIntent);
            } else if(id.equals("dav")) {
                builder.addAction(R.drawable.action_icon, context.getString(R.string.davActionLabel), actionIntent);
            } else if(id.equals("sav")) {
                builder.addAction(R.drawable.action_icon, context.getString(R.string.savActionLabel), actionIntent);
            } else if(id.equals("rav")) {
                builder.addAction(R.drawable.action_icon, context.getString(R.string.ravActionLabel), actionIntent);
            }
        } else if(id != null && id.equals("aft")) {
            ReminderSheetFragment.remindAfterTurnsOn = false;
        } else {
            // Any other kind opens LaunchActivity with just the serial attached, when there is
            // one.
            if (serial != null) {
                final Bundle serialData = new Bundle();
                serialData.putString("serial", serial);
                notificationIntent.putExtras(serialData);
            }
        }

        // Notifications with the same id are grouped together.
        if(id != null) {
            builder.setGroup(id);
        }
        // fl is 0 unless keepSeparate is set, in which case it is a random int; it is passed to
        // buildLaunchIntent together with the tap intent.
        int fl = 0;
        if(keepSeparate != null && keepSeparate) {
            fl = new Random().nextInt();
        }
        notificationIntent.setPackage(context.getPackageName());
        PendingIntent contentIntent = buildLaunchIntent(context, fl, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        note = builder.build();
        // Flags are added after build() so they combine with whatever the builder set. Sound from
        // preferences is applied only below API 24.
        note.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
        note.defaults |= Notification.DEFAULT_LIGHTS;
        if (playSound && Build.VERSION.SDK_INT < 24) {
            note.sound = DalvalioApp.preferences.getSoundUri();
        }
        if (playSound) {
            note.defaults |= Notification.DEFAULT_VIBRATE;
        }

        // When in-app toasts are enabled, a reminder is scheduled and a top listener exists, a
        // "notify_toast" broadcast replaces the system notification. The id is already marked as
        // shown in that case.
        if (inAppToast && Boolean.TRUE.equals(DalvalioApp.reminderScheduled) && DalvalioApp.getTopListener() != null) {
            final Intent broadcastIntent = new Intent("notify_toast");
            broadcastIntent.putExtra("msg", msg);
            LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(broadcastIntent);
        } else {
            // On API 24 and up a failing notify is caught: it shows the fixed-id reminder with the
            // error text and sets isDownloading.
            if (Build.VERSION.SDK_INT >= 24) {
                try {
                    notificationManager.notify(notificationId, note);
                } catch (Exception e) {
                    showReminder(context.getString(R.string.notifyErrorTitle), context.getString(R.string.notifyErrorText), 1);
                    DalvalioApp.isDownloading = true;
                }
            } else {
                notificationManager.notify(notificationId, note);
            }
        }

        // notificationIds is saved on both the posted and the toast paths. The early returns
        // (muted, repeat, clear) skip this.
        saveIds();
    }

    /**
     * On a supported device a null token is replaced by getPendingToken, which returns "" when
     * push is off. A non-empty token that differs from the stored GCM id triggers
     * updateRegistration(pushEnabled), and that result is returned.
     */
    @Override
    public Boolean refreshToken(String token) {
        Boolean pushEnabled;
        if(supported) {
            pushEnabled = DalvalioApp.preferences.isPushEnabled();
            if (token == null) {
                token = getPendingToken();
            } else if (!pushEnabled) {
                return false;
            }
            String oldToken = DalvalioApp.preferences.getGcmId();

            if (token != null && token.length() > 0) {
                if (!token.equals(oldToken)) {
                    return updateRegistration(pushEnabled);
                }
            }
        }
        // The token is still null here only when the device is unsupported and none was passed, or
        // when the push token itself was null. Then the ADM and Pushkit paths are re-requested
        // through updateRegistration(true), which picks the broadcast by app state.
        if(DalvalioApp.isPaused && token == null) {
            updateRegistration(true);
        }
        if(DalvalioApp.isVisible && token == null) {
            updateRegistration(true);
        }
        return false;
    }

    /**
     * Re-checks registration by asking refreshToken to fetch the current token itself.
     */
    @Override
    public Boolean checkRegistration() {
        return refreshToken(null);
    }

    @Override
    public void saveGcmId(String gcmId) {
        DalvalioApp.preferences.setGcmId(gcmId);
    }

    /**
     * Goes through showReminder, so it replaces any reminder under id 599 and uses nId only when
     * building the launch intent.
     */
    @Override
    public void showNotification(String message, Integer nId) {
        String rTitle = DalvalioApp.getContext().getString(R.string.notificationTitle);
        showReminder(rTitle, message, nId);
    }

    /**
     * Does nothing unless a device token or a legacy token is stored. Otherwise the provider is
     * chosen in the same order as updateRegistration, and the GCM path queues an unregister of the
     * stored GCM id.
     */
    @Override
    public void unregisterAll() {
        String urName = DalvalioApp.preferences.getDeviceToken();
        String legacyToken = DalvalioApp.preferences.getLegacyToken();
        if((urName == null || urName.length() <= 0) && (legacyToken == null || legacyToken.length() <= 0)) {
            return;
        }
        if (DalvalioApp.isPaused) {
            final Intent broadcastIntent = new Intent("unreg_adm");
            LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(broadcastIntent);
        } else if (DalvalioApp.isVisible) {
            final Intent broadcastIntent = new Intent("unreg_pushkit");
            LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(broadcastIntent);
        } else if (DalvalioApp.isPremium) {
            final Intent broadcastIntent = new Intent("unreg_rs");
            LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(broadcastIntent);
        } else {
            resendGcmRegistration();
        }
    }

    /**
     * Queues up to three unregister tasks, one for each provider that has a stored id.
     */
    @Override
    public void resetRegistrations() {
        registerPushkitIfNeeded();
        registerRsIfNeeded();
        resendGcmRegistration();
    }

    /**
     * Restores notificationIds from idsFile. A missing file returns false silently, while other
     * read errors are printed and also return false, and the constructor then starts with an empty
     * map.
     */
    Boolean loadIds() {
        try {
            FileInputStream fis = DalvalioApp.instance.openFileInput(idsFile);
            ObjectInputStream ois = new ObjectInputStream(fis);
            // The cast is unchecked: whatever map was serialized is taken as String to String,
            // which holds for files written by saveIds.
            notificationIds = (ConcurrentHashMap<String, String>) ois.readObject();
            ois.close();
            fis.close();
            return true;
        } catch (OptionalDataException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Restores shownIds from ridsFile with the same rules as loadIds.
     */
    Boolean loadShownIds() {
        try {
            FileInputStream fis = DalvalioApp.instance.openFileInput(ridsFile);
            ObjectInputStream ois = new ObjectInputStream(fis);
            shownIds = (ConcurrentHashMap<String, Boolean>) ois.readObject();
            ois.close();
            fis.close();
            return true;
        } catch (OptionalDataException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends aav, dav, sav and rav to the "Xav" channel, which createChannels creates while
     * deleting the four older ids. Other ids pass through unchanged, and id must be non-null.
     */
    String mapChannelId(String id) {
        final String Xav = "Xav";
        if(id.equals("aav") || id.equals("dav") || id.equals("sav") || id.equals("rav")) {
            return Xav;
        }
        return id;
    }
}
