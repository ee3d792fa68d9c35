/*
 * Builds the main settings screen from R.xml.main_preferences and connects each preference to a
 * handler. The hero options voices, u_phr and au become numbered commands sent through
 * sendSettingsCommand. The e-mail address and time zone live in static fields of SettingsActivity,
 * and showAccount shows them as summaries. A server change saves the old AppConfig values,
 * switches them and sends CMD_FINGERPRINT_SETUP; if SettingsActivity.fingerprintEnabled is false
 * afterwards, onCommandCompleted resets the list and shows an error. loadSettings ticks the boxes
 * from SettingsActivity.heroSettings, and logout runs LogoutTask off the main thread before
 * broadcasting "logout".
 */
package ru.dalvalio.android4.base.s_fragments;

import app.achievements.AppConfig;
import app.achievements.DalvalioApp;
import app.achievements.MobApi;
import app.achievements.R;
import app.util.ResultCallback;
import app.util.Toaster;

import android.Manifest;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import org.json.JSONObject;

import api.ApiException;
import ru.dalvalio.android4.base.activities.SettingsActivity;
import ru.dalvalio.android4.base.dialogs.ChangePasswordDialog;
import ru.dalvalio.android4.base.dialogs.TextInputDialog;
import ru.dalvalio.android4.base.dialogs.ZoneSelectDialog;

/**
 * The main settings list: hero settings kept on the server (voices, phrases, auto-update), the app's own
 * settings (theme, text size, status bar, action confirmation), the account (e-mail, time zone, password,
 * fingerprint login, server) and logout. Notification settings open as a sub-screen.
 */
public class MainSettingsFragment extends SharedSettingsFragment {
    /**
     * Request code for the USE_FINGERPRINT permission request. The request is made through
     * ActivityCompat with the activity, so the answer reaches the activity's
     * onRequestPermissionsResult and not this fragment.
     */
    private static final int FINGERPRINT_PERMISSION = 1;

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        setPreferencesFromResource(R.xml.main_preferences, rootKey);

        // Each hero checkbox is sent as its command with 1 for ticked and 0 for cleared; for
        // example, ticking voices sends CMD_SET_VOICE with 1. heroSetting returns true, so the box
        // keeps its new state before any reply comes back.
        findPreference("voices").setOnPreferenceChangeListener((p, value) -> heroSetting(SettingsActivity.CMD_SET_VOICE, value));
        findPreference("u_phr").setOnPreferenceChangeListener((p, value) -> heroSetting(SettingsActivity.CMD_SET_PHRASE, value));
        findPreference("au").setOnPreferenceChangeListener((p, value) -> heroSetting(SettingsActivity.CMD_SET_AU, value));

        // the theme applies when the hero screen shows again (BaseFragment.onStart)
        findPreference("theme").setOnPreferenceChangeListener((p, value) -> {
            DalvalioApp.isConnected = true;
            return true;
        });
        findPreference("enlarged_text").setOnPreferenceChangeListener((p, value) -> {
            DalvalioApp.resetTextSize();
            return true;
        });

        findPreference("email").setOnPreferenceClickListener(p -> {
            // An address that is set but not confirmed (emailConfirmed false or null) is not
            // edited here; the click sends CMD_SHOW_DESC instead. Only an empty or confirmed
            // address opens the input dialog.
            if (SettingsActivity.accountEmail != null && SettingsActivity.accountEmail.length() > 0
                    && !Boolean.TRUE.equals(SettingsActivity.emailConfirmed)) {
                sendSettingsCommand(SettingsActivity.CMD_SHOW_DESC);
            } else {
                new TextInputDialog(getActivity()).setResultListener(new ResultCallback<String>() {
                    @Override
                    public void onResult(Object sender, String email) {
                        // A null result counts as a cancelled dialog and changes nothing. A new
                        // address is stored as unconfirmed, and this listener itself only updates
                        // the static fields and the summaries.
                        if (email != null) {
                            SettingsActivity.accountEmail = email;
                            SettingsActivity.emailConfirmed = false;
                            showAccount();
                        }
                    }
                }).show();
            }
            return true;
        });
        findPreference("timezone").setOnPreferenceClickListener(p -> {
            new ZoneSelectDialog().withListener(new ResultCallback<String>() {
                @Override
                public void onResult(Object sender, String zone) {
                    // As with the e-mail, a null zone leaves the stored zone unchanged.
                    if (zone != null) {
                        SettingsActivity.timezone = zone;
                        showAccount();
                    }
                }
            }).show(getParentFragmentManager(), "zone_dialog");
            return true;
        });
        findPreference("change_password").setOnPreferenceClickListener(p -> {
            new ChangePasswordDialog(getActivity()).show();
            return true;
        });
        findPreference("fingerprint").setOnPreferenceChangeListener((p, value) -> {
            // Returning false leaves the box unticked for now; onFingerprintEnabled ticks it
            // later.
            if ((Boolean) value) {
                // enabled once the password is stored encrypted (SettingsActivity.onRequestPermissionsResult)
                ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.USE_FINGERPRINT}, FINGERPRINT_PERMISSION);
                return false;
            }
            // Turning fingerprint login off deletes the two stored entries keyed by the login. The
            // "~iv" entry is the one whose presence ticks this box when the screen is built, so
            // the box shows cleared next time.
            String login = DalvalioApp.preferences.getLogin();
            DalvalioApp.preferences.remove(login);
            DalvalioApp.preferences.remove(login + "~iv");
            return true;
        });
        findPreference("server").setOnPreferenceChangeListener((p, value) -> {
            // The list value arrives as a string, and chooseServer handles choices 0 to 3. A
            // non-numeric value would make parseInt throw.
            chooseServer(Integer.parseInt(value.toString()));
            return true;
        });
        findPreference("logout").setOnPreferenceClickListener(p -> {
            new AlertDialog.Builder(getActivity()).setMessage(R.string.logout_confirm)
                    .setPositiveButton(R.string.logout, (d, w) -> new LogoutTask().execute())
                    .setNegativeButton(R.string.cancel, null).show();
            return true;
        });

        // Shows the stored server choice, with a negative value shown as entry 0.
        // onCommandCompleted does the same read to undo a failed switch.
        Integer server = DalvalioApp.preferences.getInt2("prx_usr");
        ((ListPreference) findPreference("server")).setValue(String.valueOf(server < 0 ? 0 : server));
        String login = DalvalioApp.preferences.getLogin();
        setCheckBoxValue("fingerprint", DalvalioApp.preferences.getString(login + "~iv").length() > 0);
    }

    /**
     * value must be a Boolean, as a checkbox preference gives; any other type fails the cast.
     */
    private boolean heroSetting(Integer cmd, Object value) {
        sendSettingsCommand(cmd, (Boolean) value ? 1 : 0);
        return true;
    }

    /** Logs in again on the chosen server; the choice is kept only when that works (SettingsActivity). */
    private void chooseServer(int choice) {
        // The old values are saved first so the previous server can be put back. Choice 1 sets
        // serverType to -2 and keeps prefixMode. Choice 2 sets serverType 100 with prefixMode 0,
        // and 3 sets 100 with prefixMode 1. Choice 0 or any other number sets -1 and 0.
        SettingsActivity.backupX = AppConfig.serverType;
        SettingsActivity.backupY = AppConfig.prefixMode;
        if (choice == 1) {
            AppConfig.serverType = -2;
        } else if (choice == 2 || choice == 3) {
            AppConfig.serverType = 100;
            AppConfig.prefixMode = choice - 2;
        } else {
            AppConfig.serverType = -1;
            AppConfig.prefixMode = 0;
        }
        // The choice waits in pendingPinValue until the outcome of the command is known.
        SettingsActivity.pendingPinValue = choice;
        sendSettingsCommand(SettingsActivity.CMD_FINGERPRINT_SETUP);
    }

    private void showAccount() {
        // There are three summaries. A null or empty address shows the "not set" text, and a
        // confirmed address shows the address alone. Any other address (flag false or null) is
        // shown marked as not confirmed.
        String email = SettingsActivity.accountEmail;
        if (email == null || email.length() == 0) {
            findPreference("email").setSummary(R.string.email_not_set);
        } else if (Boolean.TRUE.equals(SettingsActivity.emailConfirmed)) {
            findPreference("email").setSummary(email);
        } else {
            findPreference("email").setSummary(getString(R.string.email_not_confirmed, email));
        }
        findPreference("timezone").setSummary(SettingsActivity.timezone);
    }

    @Override
    public void loadSettings() {
        // Server values are compared as text. So 1 or "1" ticks a box, and anything else,
        // including true, clears it; only au also accepts Boolean true. Without heroSettings the
        // boxes keep their state, but the account summaries are still refreshed.
        if (SettingsActivity.heroSettings != null) {
            setCheckBoxValue("voices", "1".equals(String.valueOf(SettingsActivity.heroSettings.get("voices"))));
            setCheckBoxValue("u_phr", "1".equals(String.valueOf(SettingsActivity.heroSettings.get("u_phr"))));
            Object au = SettingsActivity.heroSettings.get("au");
            setCheckBoxValue("au", "1".equals(String.valueOf(au)) || Boolean.TRUE.equals(au));
        }
        showAccount();
    }

    @Override
    public void onCommandCompleted(Integer cmd) {
        // Only the server switch is checked. If fingerprintEnabled is still false after it, the
        // list goes back to the stored choice and a connection error is shown.
        if (cmd.equals(SettingsActivity.CMD_FINGERPRINT_SETUP) && !SettingsActivity.fingerprintEnabled) {
            Integer server = DalvalioApp.preferences.getInt2("prx_usr");
            ((ListPreference) findPreference("server")).setValue(String.valueOf(server < 0 ? 0 : server));
            Toaster.showText(getActivity(), getString(R.string.connection_error), Toaster.ToastDuration.Long);
        }
    }

    @Override
    void onFingerprintEnabled() {
        setCheckBoxValue("fingerprint", true);
    }

    /** Logs out on the server, then the hero screen ends the session ("logout"). */
    static class LogoutTask extends AsyncTask<Void, Void, JSONObject> {
        /**
         * A static nested class, so the running task keeps no reference to the fragment.
         */
        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                // An ApiException becomes null, and onPostExecute treats null like success.
                return MobApi.logout(DalvalioApp.preferences.getPushToken(), null);
            } catch (ApiException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // a refused logout is broadcast by MobApi itself
            if (result == null || result.optString("status").equals("success")) {
                LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(new Intent("logout"));
            }
        }
    }
}
