/*
 * Hosts the settings screens and keeps the settings data in static fields that its preference
 * fragments read and write. Server work runs through CommandTask, an AsyncTask chosen by CMD_*
 * codes. Its onPostExecute updates the static caches from successful replies and then announces
 * the outcome with the local broadcasts "on_settings_loaded" and "settings_cmd_completed".
 * onResume reloads the profile only when the last load is stale. saveSettings sends push settings
 * only when they differ from what was loaded. Sub-screens are opened through
 * onPreferenceStartFragment, and a title stack is kept in step with the back button.
 */
package ru.dalvalio.android4.base.activities;

import app.achievements.DrawableIds;
import app.achievements.DalvalioApp;
import app.achievements.R;
import app.achievements.MobApi;
import app.achievements.ProgressOverlay;
import app.achievements.StringIds;
import app.achievements.AppConfig;
import app.util.AppHelpers;
import app.util.JsonConverter;
import app.util.Logger;
import app.util.ResultCallback;
import app.util.Toaster;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.Minutes;
import org.json.JSONException;
import org.json.JSONObject;

import api.ApiException;
import ru.dalvalio.android4.base.dialogs.FingerprintDialogHelper;
import ru.dalvalio.android4.base.s_fragments.MainSettingsFragment;
import ru.dalvalio.android4.base.s_fragments.NotificationSettingsFragment;
import ru.dalvalio.android4.base.s_fragments.SharedSettingsFragment;

public class SettingsActivity extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {
    /**
     * pushSettings holds the last confirmed push settings. pendingPushSettings holds the set being
     * saved, and it replaces pushSettings only when the save reply reports success.
     */
    public static HashMap pushSettings, pendingPushSettings;
    /**
     * Holds the hero_settings map from the last successful reply. The voice, phrase and
     * auto-update commands write their new values into it.
     */
    public static Map heroSettings;
    /**
     * Holds the settings parsed from the "is" string inside pushSettings, and it is what
     * saveSettings serializes back into that entry.
     */
    public static HashMap savedSettings;
    /**
     * Passed to the push-settings save call as its second argument.
     */
    public static boolean forceSend;
    private AppCompatActivity activityRef;

    /**
     * Stack of toolbar titles: the root title is pushed in onCreate, one per opened sub-screen,
     * and one is popped per back press.
     */
    private ArrayList<String> titleHistory;
    private ProgressOverlay settingsHelper;
    public static org.joda.time.DateTime lastSettingsLoad;
    public static String timezone, accountEmail;
    public static Boolean emailConfirmed;

    /**
     * minutesBetween counts whole minutes, so a load 90 seconds ago gives 1 and is fresh, while 2
     * minutes 30 seconds gives 2 and is stale. Before any successful load the value is null and
     * the result is false.
     */
    public static boolean isSettingsFresh() {
        if(lastSettingsLoad != null) {
            org.joda.time.DateTime currentTime = new org.joda.time.DateTime();

            Minutes periodStorage = Minutes.minutesBetween(lastSettingsLoad, currentTime);

            if(periodStorage.getMinutes() <= 1) return true;
        }

        return false;
    }

    public static final Integer CMD_LOAD_SETTINGS = 0;
    public static final Integer CMD_SET_VOICE = 1;
    public static final Integer CMD_SAVE_SETTINGS = 3;
    public static final Integer CMD_REREGISTER_PUSH = 4;
    public static final Integer CMD_SET_PHRASE = 5;
    public static final Integer CMD_SET_AU = 6;
    public static final Integer CMD_SHOW_DESC = 7;
    public static final Integer CMD_FINGERPRINT_SETUP = 8;

    /**
     * Read only by the fingerprint-setup result. On success pendingPinValue is stored as the pin
     * value. On failure backupX and backupY are copied back into AppConfig.serverType and
     * AppConfig.prefixMode.
     */
    public static int pendingPinValue, backupX, backupY;
    public static boolean fingerprintEnabled;

    private WindowInsetsCompat applyPaddingInsets(int initLeft, int initTop, int initRight, int initBottom,
                                                  View topPanel, boolean left, boolean top, boolean right, boolean bottom, Boolean consume,
                                                  View view, WindowInsetsCompat windowInsets) {
        // System bars and display cutout are combined, so padding also clears a notch.
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        Logger.log("gv_padding", String.format("system: left: %d, top: %d, right: %d, bottom: %d", insets.left, insets.top, insets.right, insets.bottom));

        if(topPanel != null) {
            ActionBar ab = getSupportActionBar();

            if(ab != null && ab.isShowing() && ab.getHeight() == 0) {
                TypedValue typedValue = new TypedValue();
                if(getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, typedValue, true)) {
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    // The computed action bar height is not used.
                    TypedValue.complexToDimensionPixelSize(typedValue.data, metrics);
                }
            }
        }

        // The starting padding is captured once in applyWindowPadding, so repeated inset passes do
        // not add up. For example, an initial top of 8 with a 24 px status bar gives 32 every
        // time, not 56 on the second pass.
        int l = initLeft + (left ? insets.left : 0);
        int t = initTop + (top ? insets.top : 0);
        int r = initRight + (right ? insets.right : 0);
        int b = initBottom + (bottom ? insets.bottom : 0);

        Logger.log("gv_padding", String.format("applying paddings: left: %d, top: %d, right: %d, bottom: %d", l, t, r, b));
        view.setPadding(l, t, r, b);

        // Returning CONSUMED stops the insets from reaching child views, so they are not padded a
        // second time.
        return consume ? WindowInsetsCompat.CONSUMED : windowInsets;
    }

    private void onNavigationClick(View v) { onBackPressed(); }

    public void applyWindowPadding(final View view, final boolean left, final boolean top, final boolean right, final boolean bottom, final Boolean consume) {
        if(view == null) return;

        final View topPanel = getWindow().getDecorView().findViewById(android.R.id.content);
        // The view's own padding is read before the listener is set and is used as the fixed base
        // for every later inset pass.
        final int l = view.getPaddingLeft(), t = view.getPaddingTop(), r = view.getPaddingRight(), b = view.getPaddingBottom();

        final SettingsActivity activityRef = this;

        ViewCompat.setOnApplyWindowInsetsListener(view, (v, inset) -> activityRef.applyPaddingInsets(l, t, r, b, topPanel, left, top, right, bottom, consume, v, inset));
    }

    /**
     * Sent after a successful load, when cached data is still fresh, and at the end of most
     * commands, so fragments can redraw from the static fields.
     */
    void broadcastSettingsLoaded() {
        Intent i = new Intent("on_settings_loaded");
        LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(i);
    }

    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.settings_theme);
        super.onCreate(savedInstanceState);

        // With no extras the id stays -1. With extras but no "notif_settings" key, getInt yields
        // 0. Only the value 1 selects the notification screen.
        Bundle extras = getIntent().getExtras(); int notifSettingsId = -1;

        if(extras != null) notifSettingsId = extras.getInt("notif_settings");
        this.activityRef = this;
        titleHistory = new ArrayList<String>();

        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        CharSequence text = getTitle();
        String title = text.toString();

        toolbar.setTitle(title);
        setTitle(title);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);

        final SettingsActivity activityInstance = this;
        toolbar.setNavigationOnClickListener((v) -> activityInstance.onNavigationClick(v));

        SharedSettingsFragment contentFragment;
        Boolean pushEnabled = DalvalioApp.preferences.isPushEnabled();

        // a permission granted since the last start counts at once, as onResume counts it
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) DalvalioApp.legacyPermissions = true;
        // The notification screen opens directly only when it was requested, notification
        // permission is recorded, and push is enabled. Otherwise the main settings screen is
        // shown.
        if(notifSettingsId == 1 && DalvalioApp.legacyPermissions && pushEnabled) {
            contentFragment = new NotificationSettingsFragment();
            title = getString(R.string.notification_settings); getSupportActionBar().setTitle(title);
        } else contentFragment = new MainSettingsFragment();

        getSupportFragmentManager().beginTransaction().replace(R.id.settings_container, contentFragment).commit();
        // The first title pushed is the root title, and onBackPressed restores it after leaving a
        // sub-screen.
        titleHistory.add(title);

        int sivs = R.id.main_layout; ViewGroup saicRef = findViewById(sivs);
        applyWindowPadding(findViewById(sivs), true, true, true, true, true);
        saicRef.setBackgroundColor(0xff000000);

        View overlayView = getLayoutInflater().inflate(R.layout.progress_overlay, saicRef, false);

        // The progress overlay goes in at child index 1 when the status bar is on top. Otherwise
        // it is appended after the last child, and the same flag is passed to attach.
        Integer progressViewIndex = 1; boolean otStatusBar = true;

        if(!DalvalioApp.isStatusBarOnTop()) {
            progressViewIndex = saicRef.getChildCount(); otStatusBar = false;
        }

        saicRef.addView(overlayView, (int) progressViewIndex);

        settingsHelper = new ProgressOverlay();
        settingsHelper.enabled = Boolean.TRUE;
        settingsHelper.attach(this, otStatusBar);
    }

    protected void onDestroy() {
        // Pairs with attach at the end of onCreate.
        settingsHelper.detach(this);
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) { this.onBackPressed(); return true; }
        return super.onOptionsItemSelected(item);
    }

    public void onBackPressed() {
        // The title stack is popped before the fragment change. Once it is empty, no title is
        // restored and the toolbar keeps its current title.
        if(titleHistory.size() > 0) titleHistory.remove(titleHistory.size() - 1);
        if(titleHistory.size() > 0) getSupportActionBar().setTitle((String) titleHistory.get(titleHistory.size() - 1));

        // Back closes the activity when getFragmentManager's back stack is empty, and otherwise
        // pops one entry from it.
        if (getFragmentManager().getBackStackEntryCount() == 0) super.onBackPressed();
        else { getFragmentManager().popBackStack(); }
    }

    /**
     * pushSettings must already be set by a successful reply, because its "is" entry is read
     * first. The reminder delay is saved locally at once. A request goes out only if newOptions
     * differs from pushSettings, or the saved settings differ from the copy parsed from storage.
     */
    public void saveSettings(HashMap newOptions) {
        String savedSettingsKey = (String) pushSettings.get("is");
        HashMap settings = DalvalioApp.preferences.parseSettings(savedSettingsKey);

        Integer newReminderDelay = (Integer) newOptions.get("on_rmd");
        if(newReminderDelay != null) DalvalioApp.preferences.putInt("rmnd_d", newReminderDelay);

        if(!AppHelpers.compareHashes(newOptions, pushSettings) || !AppHelpers.compareHashes(savedSettings, settings)) {
            try {
                // The current savedSettings are serialized to JSON and stored under "is", so that
                // string goes to the server along with the push options.
                newOptions.put("is", ((JSONObject) JsonConverter.convertToJson(savedSettings)).toString());

                // pendingPushSettings is kept until the reply arrives. On success it becomes
                // pushSettings, and on failure pushSettings stays unchanged.
                pendingPushSettings = newOptions;
                new CommandTask().execute(CMD_SAVE_SETTINGS);
            } catch (JSONException e) { e.printStackTrace(); }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first grant result is checked, and the request code is not checked at all.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            String password = DalvalioApp.preferences.getPassword();

            FingerprintDialogHelper dialog = new FingerprintDialogHelper(this, password, null, Boolean.TRUE).withCallback(new ResultCallback<HashMap>() {
                @Override
                public void onResult(Object sender, HashMap result) {
                    String password = (String) result.get("password");
                    String iv = (String) result.get("iv");

                    if(password != null && password.length() > 0) {
                        String lg = DalvalioApp.preferences.getLogin();

                        // The password from the dialog is stored under the login as the key, and
                        // its iv under the login plus "~iv". Other screens learn of this through
                        // the "fp_enabled" broadcast.
                        DalvalioApp.preferences.putString(lg, password);
                        DalvalioApp.preferences.putString(lg + "~iv", iv);
                        LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(new Intent("fp_enabled"));
                    }
                }
            }); dialog.show();
        }
    }

    protected void onResume() {
        super.onResume();

        // The flag is only ever raised here, never cleared, so once permission is seen it counts
        // for the rest of the process.
        if(!DalvalioApp.legacyPermissions) {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                DalvalioApp.legacyPermissions = true;
            }
        }

        // A stale cache (two minutes or more, or never loaded) triggers a profile reload. A fresh
        // one just re-announces the cached data.
        if(!isSettingsFresh()) {
            new CommandTask().execute(CMD_LOAD_SETTINGS);
        } else {
            broadcastSettingsLoaded();
        }
    }

    /**
     * The request counter goes up on start and down on stop, so these two calls always pair within
     * one visible period.
     */
    protected void onStart() { super.onStart(); DalvalioApp.incrementRequests(); }
    protected void onStop() { DalvalioApp.decrementRequests(); super.onStop(); }

    public class CommandTask extends AsyncTask<Integer, Void, Map> {
        /**
         * params[0] is the command. The voice, phrase and auto-update commands also need params[1]
         * as the new value. The map always carries "cmd", and it carries "response" only when the
         * call returned a reply.
         */
        protected Map doInBackground(Integer... params) {
            Integer cmd = params[0]; org.json.JSONObject objResponse = null;

            HashMap returnMap = new HashMap();
            returnMap.put("cmd", cmd);

            if(cmd.equals(CMD_LOAD_SETTINGS)) {
                objResponse = MobApi.getProfile();
            } else if(cmd.equals(CMD_SAVE_SETTINGS)) {
                objResponse = MobApi.setPushSettings(pendingPushSettings, forceSend);
            } else if(cmd.equals(CMD_SET_VOICE)) {
                Integer val = params[1];
                objResponse = MobApi.setVoicesEnabled(val);
                // Voice and phrase values are returned as strings, while auto-update returns an
                // Integer. Each is written into heroSettings in the form it has here.
                returnMap.put("val", val.toString());
            } else if(cmd.equals(CMD_REREGISTER_PUSH)) {
                objResponse = MobApi.sendTestAndroidNotif(DalvalioApp.preferences.getPushToken());
            } else if(cmd.equals(CMD_SET_PHRASE)) {
                Integer val = params[1];
                objResponse = MobApi.setPhrasesEnabled(val);
                returnMap.put("val", val.toString());
            } else if(cmd.equals(CMD_SET_AU)) {
                Integer val = params[1];
                objResponse = MobApi.setAutoUpdate(val);
                returnMap.put("val", val);
            } else if(cmd.equals(CMD_SHOW_DESC)) {
                objResponse = MobApi.sendEmailConfirm();
            } else if(cmd.equals(CMD_FINGERPRINT_SETUP)) {
                try {
                    String token = DalvalioApp.preferences.getLogin();
                    String password = DalvalioApp.preferences.getPassword();
                    String code = DalvalioApp.preferences.getCode();

                    // Logs in again with the stored login, password and code. An ApiException
                    // becomes a null reply, which the result handler treats as failure.
                    objResponse = MobApi.loginSession(token, password, code);
                } catch (ApiException e) { objResponse = null; }
            }

            if(objResponse != null) returnMap.put("response", objResponse);
            return returnMap;
        }

        protected void onPostExecute(Map result) {
            if(result != null) {
                try {
                    JSONObject object = (JSONObject) result.get("response");
                    Integer cmd = (Integer) result.get("cmd");

                    // The map form of the reply is built once here, and the load branch and the
                    // hero_settings copy read from it.
                    Map responseMap = object != null ? JsonConverter.toMap(object) : null;
                    Object value = null;

                    if(object != null && object.optString("status", "").equals("success")) {
                        // Any successful reply that carries both push_settings and hero_settings
                        // refreshes the static caches, whichever command was run.
                        if(object.has("push_settings") && object.has("hero_settings")) {
                            pushSettings = DalvalioApp.preferences.parsePushSettings(object.optJSONObject("push_settings"));
                            heroSettings = (Map) responseMap.get("hero_settings");

                            String settingsKey = (String) pushSettings.get("is");
                            savedSettings = DalvalioApp.preferences.parseSettings(settingsKey);
                        }

                        // "val" is taken only from a successful reply, so heroSettings changes
                        // only when the server accepted the new value.
                        if(result.containsKey("val")) value = result.get("val");
                    }

                    if(cmd == CMD_LOAD_SETTINGS) {
                        if(object != null && object.optString("status", "").equals("success")) {
                            lastSettingsLoad = new org.joda.time.DateTime();

                            timezone = (String) responseMap.get("tz");

                            accountEmail = (String) responseMap.get("email");

                            DalvalioApp.preferences.setEmail(accountEmail);
                            emailConfirmed = (Boolean) responseMap.get("ec");

                            broadcastSettingsLoaded();
                            // A successful load returns early, skipping the shared tail, because
                            // broadcastSettingsLoaded has just run and no completion broadcast is
                            // sent for loads.
                            return;
                        }
                    } else if(cmd == CMD_SAVE_SETTINGS) {
                        if(object != null && object.optString("status", "").equals("success")) {
                            pushSettings = pendingPushSettings;

                            String settingsKey = (String) pushSettings.get("is");
                            Map<String, Object> parsedHash = null;

                            try {
                                // If the "is" string does not parse as JSON, the settings are not
                                // saved locally and savedSettings stays as before, even though
                                // pushSettings has already been replaced.
                                parsedHash = JsonConverter.toMap(new org.json.JSONObject(settingsKey));
                            } catch(JSONException e) {}

                            if(parsedHash != null) {
                                DalvalioApp.preferences.savePushSettings(pushSettings, parsedHash);
                                savedSettings = DalvalioApp.preferences.parseSettings(settingsKey);
                            }
                        }
                    } else if(cmd == CMD_REREGISTER_PUSH) {
                        if(object != null) {
                            if(object.optString("status", "").equals("success")) {
                                Boolean reregGcm = object.optBoolean("gcm_re_reg");
                                Boolean reregAdm = object.optBoolean("adm_re_reg");
                                Boolean reregPuck = object.optBoolean("pk_re_reg");
                                Boolean reregHuawei = object.optBoolean("rs_re_reg");
                                Boolean doRegister;

                                // Exactly one re-registration flag from the reply is used, picked
                                // by app state in this order: isPaused uses adm_re_reg, then
                                // isVisible uses pk_re_reg, then isPremium uses rs_re_reg, and
                                // otherwise gcm_re_reg.
                                if(DalvalioApp.isPaused) {
                                    doRegister = reregAdm;
                                } else if(DalvalioApp.isVisible) {
                                    doRegister = reregPuck;
                                } else if(DalvalioApp.isPremium) {
                                    doRegister = reregHuawei;
                                } else doRegister = reregGcm;

                                // Registration is dropped before registering again, so the sender
                                // gets a new registration rather than keeping the old one.
                                if(doRegister) {
                                    DalvalioApp.notificationSender.unregister();
                                    DalvalioApp.notificationSender.register(Boolean.TRUE);
                                }

                                Toaster.show(activityRef, getString(R.string.test_notification_sent), Toaster.ToastDuration.Long);
                            } else {
                                Toaster.show(activityRef, getString(R.string.test_notification_failed), Toaster.ToastDuration.Long);
                            }
                        } else {
                            Toaster.show(activityRef, getString(R.string.test_notification_failed), Toaster.ToastDuration.Long);
                        }
                    } else if(cmd.equals(CMD_SET_VOICE) && value != null) {
                        heroSettings.put("voices", value);
                    } else if(cmd.equals(CMD_SET_PHRASE) && value != null) {
                        heroSettings.put("u_phr", value);
                    } else if(cmd.equals(CMD_SET_AU) && value != null) {
                        heroSettings.put("au", value);
                    } else if(cmd.equals(CMD_SHOW_DESC)) {
                        if(object != null) {
                            String message = object.optString("desc", "");

                            if(message.length() > 0) {
                                AlertDialog.Builder dialog = new AlertDialog.Builder(activityRef);

                                dialog.setTitle("").setMessage(message)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {} }).show();
                            }
                        }
                    } else if(cmd.equals(CMD_FINGERPRINT_SETUP)) {
                        // A null reply or any status other than "success" counts as failure.
                        fingerprintEnabled = object != null && object.optString("status", "").equals("success");

                        if(fingerprintEnabled) {
                            // A pin value of 0 also removes the stored "prx" preference before the
                            // value is saved. The connection state is then reset.
                            if(pendingPinValue == 0) DalvalioApp.preferences.remove("prx");
                            DalvalioApp.preferences.setPinValue(pendingPinValue); DalvalioApp.connectionState.reset();
                        } else { AppConfig.serverType = backupX; AppConfig.prefixMode = backupY; }

                        Intent intent = new Intent("settings_cmd_completed");
                        intent.putExtra("cmd", (int) cmd);
                        LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(intent);

                        // Returns early, so this command never shows the generic connection-error
                        // toast and never sends "on_settings_loaded".
                        return;
                    }

                    // A missing reply shows a connection error, except for push re-registration,
                    // which has already shown its own failure toast. A reply with a non-success
                    // status shows nothing here.
                    if(object == null && !cmd.equals(CMD_REREGISTER_PUSH)) Toaster.show(activityRef, getString(R.string.connection_error), Toaster.ToastDuration.Long);
                    broadcastSettingsLoaded();

                    Intent intent = new Intent("settings_cmd_completed");
                    intent.putExtra("cmd", cmd);
                    LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(intent);
                } catch (JSONException e) {}
            } else {
                Toaster.show(activityRef, getString(R.string.connection_error), Toaster.ToastDuration.Long);
            }
        }
    }

    /**
     * Used by the settings fragments to run a command, for example runCommand(CMD_SET_VOICE, 1) to
     * turn voices on, with the result arriving through the broadcasts.
     */
    public void runCommand(Integer... args) {
        new CommandTask().execute(args);
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        Bundle args = pref.getExtras();
        // The fragment class is the one named on the preference, and the preference's extras are
        // passed to it as arguments.
        Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(this.getClassLoader(), pref.getFragment());

        fragment.setArguments(args);
        // A title is pushed for each sub-screen so that onBackPressed can pop it and restore the
        // previous one.
        titleHistory.add(pref.getTitle().toString());

        getSupportActionBar().setTitle(pref.getTitle());

        fragment.setTargetFragment(caller, 0);

        // The new screen replaces the container and is added to the support back stack, so back
        // returns to the calling screen.
        getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.settings_container, fragment)
            .addToBackStack(null)
            .commit();

        // Returning true tells the preference library the navigation was handled here.
        return true;
    }
}
