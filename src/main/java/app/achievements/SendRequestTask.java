package app.achievements;

import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * Sends one log line to the server in the background: execute(tag, text) posts
 * {"t": tag, "s": text} to /mob/slg (review prompt results, billing and fingerprint errors).
 */
public class SendRequestTask extends AsyncTask<String, Void, JSONObject> {
    @Override
    protected JSONObject doInBackground(String... params) {
        if (params.length < 2) {
            return null;
        }
        return MobApi.sendSlg(params[0], params[1]);
    }
}
