package app.util;

import app.api.ApiException;
import app.broadcast.LocalBroadcast;
import app.achievements.DalvalioApp;
import app.achievements.MobApi;

import android.content.Intent;
import android.os.AsyncTask;

import org.joda.time.b_2;
import org.joda.time.x_2;
import org.json.JSONObject;

public class FetchTask extends AsyncTask<String, Integer, JSONObject> {

    private static b_2 lastRefresh;

    @Override
    protected JSONObject doInBackground(String... params) {

        // Skip the relogin if the last one was too recent
        if (lastRefresh == null || x_2.z(lastRefresh, new b_2()).u() > 60) {

            lastRefresh = new b_2();
            try {
                return MobApi.loginSession(DalvalioApp.preferences.getGodName(), DalvalioApp.preferences.getLogin(),
                        DalvalioApp.preferences.getPassword());
            } catch (ApiException e) {
                Logger.debug("Gvd", "relogin error");
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        if (result != null) {
            if (result.optString("status", "").equals("success")) {
                Intent intent = new Intent("async_token_updated");
                LocalBroadcast.getInstance(DalvalioApp.getContext()).sendBroadcast(intent);
            }
        }
    }
}
