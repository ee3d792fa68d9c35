/*
 * Sends the challenge off the main thread and reports the result as a long toast. The toast shows
 * the server's display_string when the reply has a non-empty one, a connection error text when the
 * reply is null, and nothing when display_string is empty. Only the first Bundle is read.
 */
package app.achievements;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.HashMap;

import org.json.JSONObject;

import app.util.Toaster;

// Challenges a friend (Bundle "godname") to a fight: god command "chf" with the opponent's name
public class OpponentTask extends AsyncTask<Bundle, Void, JSONObject> {

    @Override
    protected JSONObject doInBackground(Bundle... bundles) {
        String name = bundles[0].getString("godname");
        HashMap data = new HashMap();
        data.put("opp", name);
        return MobApi.sendGodCommand("chf", data);
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        Context context = DalvalioApp.getContext();
        if (response != null) {
            String ds = response.optString("display_string");
            if (ds.length() > 0)
                Toaster.showText(context, ds, Toaster.ToastDuration.Long);
        } else {
            Toaster.showText(context, context.getString(R.string.connection_error), Toaster.ToastDuration.Long);
        }
    }
}
