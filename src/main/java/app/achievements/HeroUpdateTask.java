/*
 * Fetches hero data on a background thread and applies it to DalvalioApp.heroState. params[0] is
 * "true" or "false" for a forced refresh, and params[1] is a source tag sent with the request. A
 * non-forced request is skipped when the last applied update is less than a whole minute old. The
 * throttle is bypassed during an arena fight or while the connection state is disabled.
 * onPostExecute applies the result, records the update time, shows a failure toast for forced
 * requests and always broadcasts "async_update_completed", including for skipped requests.
 */
package app.achievements;

import android.content.Intent;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.Logger;
import app.util.Toaster;

public class HeroUpdateTask extends AsyncTask<String, Integer, HashMap>
{
    /**
     * Set per task from params[0]; only the exact string "true" turns it on, and it decides
     * whether a failed fetch shows a toast.
     */
    private Boolean forceRefresh = false;
    /**
     * Shared by all tasks. It is written on the main thread in onPostExecute and read in
     * doInBackground; null means the next request is never throttled, and resetLastUpdate clears
     * it.
     */
    private static org.joda.time.DateTime lastUpdateTime = null;

    public static void resetLastUpdate() {
        lastUpdateTime = null; 
    }

    @Override
    protected HashMap doInBackground(String... params) {
        String updateSource;
        if (params[0].equals("true")) {
            forceRefresh = true;
        }
        updateSource = params[1];
        HashMap resultMap = new HashMap();

        // skip a non-forced update that comes within the same period as the last one
        if (!DalvalioApp.heroState.getFlag("arena_fight") && DalvalioApp.connectionState.enabled) {
            if (params[0] != null && params[0].equals("false") && HeroUpdateTask.lastUpdateTime != null) {
                org.joda.time.DateTime currentTime = new org.joda.time.DateTime();
                org.joda.time.Duration period = new org.joda.time.Duration(HeroUpdateTask.lastUpdateTime, currentTime);
                // getStandardMinutes truncates, so 59 seconds gives 0 and the request is skipped,
                // while 61 seconds gives 1 and it proceeds.
                if (period.getStandardMinutes() == 0) {
                    Logger.info("updater", String.format("async hero update ignored %s", updateSource));
                    resultMap.put("ignore", "1");
                    return resultMap;
                }
            }
        }

        Logger.info("updater", String.format("async hero update %s", updateSource));
        resultMap.put("ret", MobApi.getHero(updateSource));
        return resultMap;
    }

    @Override
    protected void onPostExecute(HashMap resultMap) {
        Intent completionIntent;
        JSONObject jsonResponse;
        // Skipped requests still send the completion broadcast, so listeners hear back either way.
        if (resultMap.get("ignore") != null) {
            completionIntent = new Intent("async_update_completed");
            LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(completionIntent);
            return;
        }
        jsonResponse = (JSONObject) resultMap.get("ret");
        if (jsonResponse != null) {
            try {
                DalvalioApp.heroState.applyUpdate(jsonResponse, true, true);
                // The time is recorded only when the applied data is not marked expired, so
                // expired data does not throttle the next request.
                if (!DalvalioApp.heroState.expired) {
                    HeroUpdateTask.lastUpdateTime = new org.joda.time.DateTime();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // A failed non-forced fetch stays silent; only a forced one tells the user.
            if (forceRefresh) {
                String msg = DalvalioApp.getContext().getString(R.string.update_failed);
                Toaster.showText(DalvalioApp.getContext(), msg, Toaster.ToastDuration.Long);
            }
        }
        completionIntent = new Intent("async_update_completed");
        LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(completionIntent);
    }
}
