/*
 * Fetches hero data on a background thread and applies it to the shared hero state on the main
 * thread. The fetch happens only when the numeric id in params[0] is higher than any id already
 * accepted.
 */
package app.achievements;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class HeroRefreshTask extends AsyncTask<String, Integer, JSONObject>
{
    /**
     * Shared by all instances. An id equal to or lower than the stored one, e.g. 7 after 7,
     * returns null and nothing is applied.
     */
    private static Integer lastParsedId = 0;

    @Override
    protected JSONObject doInBackground(String... params)
    {
        Integer id;
        if ((id = Integer.parseInt(params[0])) > lastParsedId) {
            lastParsedId = id;
            return MobApi.getHero(params[0]);
        }
        return null;
    }
    @Override
    protected void onPostExecute(JSONObject result)
    {
        if (result != null)
        {
            try {
                DalvalioApp.heroState.applyUpdate(result, true, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
