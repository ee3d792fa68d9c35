/*
 * Processes a successful authentication response for fragments that extend this base class, then
 * restarts the app at LaunchActivity. It may show a server-supplied description dialog and,
 * separately, an update notice based on the response's if_v value. It also stores push settings
 * and email in DalvalioApp.preferences and resets the shared connection state before relaunching.
 */
package ru.dalvalio.android4.base.fragments;

import app.achievements.DalvalioApp;
import app.achievements.R;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalvalio.android4.base.activities.LaunchActivity;

public abstract class BaseAuthFragment extends Fragment {


    protected void showDescriptionDialog(JSONObject response) {
        String description = response.optString("description");
        // Skips the dialog for an empty value and for the literal text "null", so a missing key or
        // a JSON null shows nothing.
        if (description != null && !description.equals("null") && description.length() > 0) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getActivity().getString(R.string.auth_dialog_title))
                    .setMessage(description)
                    .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    })
                    .show();
        }
    }

    protected void handleAuthSuccess(JSONObject response) throws JSONException {


        // A missing if_v defaults to -1, so the notice appears only when the value exceeds
        // DalvalioApp.retryLimit.
        int if_v = response.optInt("if_v", -1);
        if (if_v > DalvalioApp.retryLimit) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(getActivity().getString(R.string.update_available_message))
                    .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .show();
        }

        // Both keys must be present, but only push_settings is read; the hero settings come from
        // preferences, selected by the push settings' "is" entry.
        if (response.has("push_settings") && response.has("hero_settings")) {
            HashMap push_settings = DalvalioApp.preferences.jsonToMap(response.getJSONObject("push_settings")); // json -> hashmap
            String hero_settings_kind = (String) push_settings.get("is");
            HashMap hero_settings = DalvalioApp.preferences.getHeroSettings(hero_settings_kind);
            DalvalioApp.preferences.applyPushSettings(push_settings, hero_settings);
        }

        if (response.has("email")) {
            // The cast throws ClassCastException if email is not a string.
            String email = (String) response.get("email");
            DalvalioApp.preferences.setEmail(email);
        }

        FragmentActivity activity = getActivity();
        // The reset runs even when the fragment is detached and no relaunch follows.
        DalvalioApp.connectionState.reset();
        if (activity != null) {
            Intent intent = new Intent(activity, LaunchActivity.class);
            // NO_HISTORY keeps LaunchActivity off the back stack, and finishing the current
            // activity keeps the user from returning to the auth screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
            getActivity().finish();
        }
    }
}
