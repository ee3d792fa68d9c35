/*
 * Background task that logs in again with the stored login, password and token, and broadcasts
 * async_token_updated locally when the reply's status is success. A static timestamp shared by
 * every instance allows one attempt per 60 seconds; a skipped or failed attempt returns null and
 * sends nothing.
 */
package app.util;

import api.ApiException;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.achievements.DalvalioApp;
import app.achievements.MobApi;

import android.content.Intent;
import android.os.AsyncTask;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.json.JSONObject;

public class FetchTask extends AsyncTask<String, Integer, JSONObject> {

    private static DateTime lastRefresh;

    @Override
    protected JSONObject doInBackground(String... params) {

        // Skip the relogin if the last one was too recent
        if (lastRefresh == null || Seconds.secondsBetween(lastRefresh, new DateTime()).getSeconds() > 60) {

            // Set before the call, so a failed login also starts the 60-second wait.
            lastRefresh = new DateTime();
            try {
                return MobApi.loginSession(DalvalioApp.preferences.getLogin(), DalvalioApp.preferences.getPassword(),
                        DalvalioApp.preferences.getLToken());
            } catch (ApiException e) {
                Logger.debug("Gvd", "relogin error");
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        if (result != null) {
            // The empty default makes a missing status count as a failure.
            if (result.optString("status", "").equals("success")) {
                Intent intent = new Intent("async_token_updated");
                LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(intent);
            }
        }
    }
}
