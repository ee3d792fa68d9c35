/*
 * Shows the notification settings screen and moves its values between the preference widgets and
 * the shared maps on SettingsActivity. onCreatePreferences inflates the XML, attaches range checks
 * to the numeric fields and calls setupPreferences, which wires click and change listeners and
 * removes options that do not apply to the current hero. loadSettings copies
 * SettingsActivity.pushSettings into the widgets. onResume triggers it, and so does the base class
 * receiver on "on_settings_loaded". getSettingsMap reads the widgets back into a map that onStop
 * and the test button hand to the activity. getSettingsMap also sets SettingsActivity.forceSend
 * and writes the collapse flag into SettingsActivity.savedSettings.
 */
package ru.dalvalio.android4.base.s_fragments;

import app.achievements.DrawableIds;
import app.achievements.DalvalioApp;
import app.achievements.R;
import app.achievements.StyleIds;
import app.achievements.AppConfig;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import java.util.HashMap;
import java.util.Map;

import ru.dalvalio.android4.base.activities.GVBrowser;
import ru.dalvalio.android4.base.activities.SettingsActivity;

public class NotificationSettingsFragment extends SharedSettingsFragment {
    /**
     * Set on the first loadSettings call and never cleared here, so widgets are filled from
     * pushSettings at most once per fragment instance, whichever trigger comes first.
     */
    private boolean initialized = false;

    /**
     * Kept as a field so the pet-death dialog buttons can tick or untick the same checkbox through
     * getPetDeathPreference.
     */
    private CheckBoxPreference petDeathPreference;

    /**
     * Maps each preference key to the key name stored in pushSettings. A checkbox that is missing
     * from the screen reads as false through getCheckBoxValue. Numeric fields are parsed from
     * their text by getIntegerPreferenceValue, which needs the preference to exist.
     */
    @Override
    public HashMap getSettingsMap() {
        HashMap settings = new HashMap();
        settings.put("on_hero_death", getCheckBoxValue("get_notification_preference_death"));
        settings.put("on_pd", getCheckBoxValue("get_notification_preference_pet_death"));
        settings.put("on_arena_fight_start", getCheckBoxValue("get_notification_preference_fight"));
        settings.put("on_dungeon_fight", getCheckBoxValue("get_notification_preference_dungeon"));
        settings.put("on_mini_q", getCheckBoxValue("get_notification_preference_mini_quest_start"));
        settings.put("on_q2", getCheckBoxValue("get_notification_preference_q2"));
        settings.put("on_quest_complete", getCheckBoxValue("get_notification_preference_quest"));
        settings.put("on_level_up", getCheckBoxValue("get_notification_preference_level"));
        settings.put("on_s_artifact", getCheckBoxValue("get_notification_preference_item"));
        settings.put("on_return_town", getCheckBoxValue("get_notification_preference_return_town"));
        settings.put("on_invite", getCheckBoxValue("get_notification_preference_invite"));
        settings.put("on_sign", getCheckBoxValue("get_notification_preference_sign"));
        settings.put("on_se", getCheckBoxValue("get_notification_preference_shop"));
        settings.put("on_fs", getCheckBoxValue("get_notification_preference_fishing"));
        settings.put("on_prana_threshold", getIntegerPreferenceValue("get_notification_preference_godpower"));
        settings.put("on_hpt_t", getIntegerPreferenceValue("get_notification_preference_health_t"));
        settings.put("on_health_threshold", getIntegerPreferenceValue("get_notification_preference_health"));
        settings.put("on_coins_threshold", getIntegerPreferenceValue("get_notification_preference_gold"));
        settings.put("on_inv_threshold", getIntegerPreferenceValue("get_notification_preference_inv"));
        settings.put("on_msg", getCheckBoxValue("get_notification_preference_friends_message"));
        settings.put("on_gc_msg", getCheckBoxValue("get_notification_preference_guild_chat_message"));
        Boolean on_gcm = getCheckBoxValue("get_notification_preference_guild_chat_mention");
        // forceSend becomes true only when the guild-chat mention choice differs from the value
        // held in pushSettings, which loadSettings used to fill the checkbox.
        SettingsActivity.forceSend = (Boolean) SettingsActivity.pushSettings.get("on_gcm") != on_gcm;
        settings.put("on_gcm", on_gcm);
        settings.put("on_rmd", getIntegerPreferenceValue("get_notification_preference_reminder"));
        settings.put("on_td", getIntegerPreferenceValue("get_notification_preference_td"));
        settings.put("on_sm", getCheckBoxValue("get_notification_preference_sm"));
        settings.put("on_aa", getCheckBoxValue("get_notification_preference_aa"));
        // putCheckBoxValue writes nothing for a removed preference. getCheckBoxValue on the next
        // lines writes false in that case.
        putCheckBoxValue(settings, "on_da", "get_notification_preference_da");
        putCheckBoxValue(settings, "on_sa", "get_notification_preference_sa");
        putCheckBoxValue(settings, "on_ra", "get_notification_preference_ra");
        settings.put("on_sa", getCheckBoxValue("get_notification_preference_sa"));
        settings.put("on_ra", getCheckBoxValue("get_notification_preference_ra"));
        // setupPreferences may remove da, sa or ra from the screen. For each removed one,
        // findPreference returns null, so the value already in pushSettings is copied back.
        // Without this, a hidden option would be sent as false.
        for (String hidden : new String[] {"da", "sa", "ra"}) {
            if (findPreference("get_notification_preference_" + hidden) == null) { settings.put("on_" + hidden, SettingsActivity.pushSettings.get("on_" + hidden)); }
        }
        // The collapse checkbox is stored inverted as c_d, and in savedSettings rather than the
        // returned map. For example, a ticked checkbox stores c_d = false, and loadSettings
        // inverts it back.
        SettingsActivity.savedSettings.put("c_d", !getCheckBoxValue("get_notification_preference_collapse"));
        return settings;
    }

    /**
     * Fills every widget from pushSettings. Each on_* key read here must be present. A missing
     * Boolean fails when it is unboxed for setCheckBoxValue, and a missing Integer fails on
     * toString.
     */
    @Override
    public void loadSettings() {
        if (initialized) { return; }
        initialized = true;
        // These calls reinstall the change listeners that onCreatePreferences attached, with the
        // same ranges. The input-type bind listener from onCreatePreferences is left in place.
        // Inventory is the only range starting at 0.
        setupIntPreference("get_notification_preference_gold", R.string.gold_summary, R.string.gold_summary_off, R.string.gold_title, 1500, 100000, R.drawable.ic_gold);
        setupIntPreference("get_notification_preference_inv", R.string.inventory_summary, R.string.inventory_summary_off, R.string.inventory_title, 0, 65, R.drawable.ic_inventory);
        setupIntPreference("get_notification_preference_td", R.string.td_summary, R.string.td_summary_off, R.string.td_title, 1, 1500, R.drawable.ic_td);
        setupIntPreference("get_notification_preference_health_t", R.string.health_summary, R.string.health_summary_off, R.string.health_title, 1, 800, R.drawable.ic_health);
        setupIntPreference("get_notification_preference_health", R.string.health_summary, R.string.health_summary_off, R.string.health_title, 1, 800, R.drawable.ic_health);
        setupIntPreference("get_notification_preference_reminder", R.string.reminder_summary, R.string.reminder_summary_off, R.string.reminder_title, 1, 21, R.drawable.ic_health);

        // The prana threshold allows 1 up to the hero's current godpower. That value is also
        // formatted into the dialog title.
        Integer godpower = DalvalioApp.heroState.getGodpower();
        setupRangedPreference("get_notification_preference_godpower", R.string.godpower_summary, R.string.godpower_summary_off, String.format(getString(R.string.godpower_title), godpower), 1, godpower, R.drawable.ic_godpower);

        HashMap settings = SettingsActivity.pushSettings;
        // "is" holds a serialized settings string. It is parsed only to read the c_d collapse
        // flag.
        String is = (String)settings.get("is");
        Map parsedSettings = DalvalioApp.preferences.parseSettings(is);

        setCheckBoxValue("get_notification_preference_death", (Boolean)settings.get("on_hero_death"));
        setCheckBoxValue("get_notification_preference_pet_death", (Boolean)settings.get("on_pd"));
        setCheckBoxValue("get_notification_preference_fight", (Boolean)settings.get("on_arena_fight_start"));
        setCheckBoxValue("get_notification_preference_dungeon", (Boolean)settings.get("on_dungeon_fight"));
        setCheckBoxValue("get_notification_preference_mini_quest_start", (Boolean)settings.get("on_mini_q"));
        setCheckBoxValue("get_notification_preference_q2", (Boolean)settings.get("on_q2"));
        setCheckBoxValue("get_notification_preference_quest", (Boolean)settings.get("on_quest_complete"));
        setCheckBoxValue("get_notification_preference_level", (Boolean)settings.get("on_level_up"));
        setCheckBoxValue("get_notification_preference_item", (Boolean)settings.get("on_s_artifact"));
        setCheckBoxValue("get_notification_preference_return_town", (Boolean)settings.get("on_return_town"));
        setCheckBoxValue("get_notification_preference_invite", (Boolean)settings.get("on_invite"));
        setCheckBoxValue("get_notification_preference_sign", (Boolean)settings.get("on_sign"));
        setCheckBoxValue("get_notification_preference_shop", (Boolean)settings.get("on_se"));
        setCheckBoxValue("get_notification_preference_fishing", (Boolean)settings.get("on_fs"));
        // setEditTextValue sets the text and then runs the field's change listener, so each value
        // is checked, clamped and summarised as if it had been typed.
        setEditTextValue("get_notification_preference_reminder", ((Integer)settings.get("on_rmd")).toString());
        setEditTextValue("get_notification_preference_godpower", ((Integer)settings.get("on_prana_threshold")).toString());
        setEditTextValue("get_notification_preference_health_t", ((Integer)settings.get("on_hpt_t")).toString());
        setEditTextValue("get_notification_preference_health", ((Integer)settings.get("on_health_threshold")).toString());
        setEditTextValue("get_notification_preference_gold", ((Integer)settings.get("on_coins_threshold")).toString());
        setEditTextValue("get_notification_preference_inv", ((Integer)settings.get("on_inv_threshold")).toString());
        setCheckBoxValue("get_notification_preference_friends_message", (Boolean)settings.get("on_msg"));
        setCheckBoxValue("get_notification_preference_guild_chat_message", (Boolean)settings.get("on_gc_msg"));
        setCheckBoxValue("get_notification_preference_guild_chat_mention", (Boolean)settings.get("on_gcm"));
        setEditTextValue("get_notification_preference_td", ((Integer)settings.get("on_td")).toString());
        setCheckBoxValue("get_notification_preference_sm", (Boolean)settings.get("on_sm"));
        setCheckBoxValue("get_notification_preference_aa", (Boolean)settings.get("on_aa"));
        setCheckBoxValue("get_notification_preference_da", (Boolean)settings.get("on_da"));
        setCheckBoxValue("get_notification_preference_sa", (Boolean)settings.get("on_sa"));
        setCheckBoxValue("get_notification_preference_ra", (Boolean)settings.get("on_ra"));
        Boolean c_d = (Boolean)parsedSettings.get("c_d");
        // An absent c_d counts as false, so the collapse checkbox shows ticked.
        setCheckBoxValue("get_notification_preference_collapse", !(c_d!=null?c_d:false));
    }

    /**
     * Must run after the XML is inflated, because every findPreference result here is used without
     * a null check.
     */
    protected void setupPreferences() {
        // Captured as final so the anonymous listeners below can use the host activity.
        final FragmentActivity activity = getActivity();

        petDeathPreference = (CheckBoxPreference) findPreference("get_notification_preference_pet_death");
        petDeathPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Enabling pet-death notifications is accepted at once (the method returns true),
                // and a confirmation dialog opens. "Yes" keeps the box ticked and "No" unticks it.
                // Unticking opens no dialog.
                if ((Boolean)newValue) {
                    new AlertDialog.Builder(activity)
                            .setTitle("")
                            .setMessage(R.string.pet_death_warning)
                            .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getPetDeathPreference(NotificationSettingsFragment.this).setChecked(true);
                                }
                            })
                            .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getPetDeathPreference(NotificationSettingsFragment.this).setChecked(false);
                                }
                            })
                            .show();
                }
                return true;
            }
        });

        CheckBoxPreference gcm = (CheckBoxPreference) findPreference("get_notification_preference_guild_chat_mention");
        // The summary is formatted with the hero's name from heroState.
        gcm.setSummary(String.format(getString(R.string.guild_chat_mention_summary), DalvalioApp.heroState.getName()));

        CheckBoxPreference sound = (CheckBoxPreference) findPreference("get_notification_preference_sound");
        Preference ringtone = findPreference("get_notification_preference_ringtone");
        CheckBoxPreference vibrate = (CheckBoxPreference) findPreference("get_notification_preference_vibrate");
        CheckBoxPreference soundLimitation = (CheckBoxPreference) findPreference("get_notification_preference_sound_limitation");
        Preference soundStart = findPreference("get_notification_preference_sound_start");
        Preference soundStop = findPreference("get_notification_preference_sound_stop");

        PreferenceCategory hideCat = (PreferenceCategory) findPreference("additional_notification_settings");
        // Sound and vibrate are taken off the additional settings category. The other
        // sound-related preferences fetched above stay on screen.
        hideCat.removePreference(sound);
        hideCat.removePreference(vibrate);

        findPreference("get_notification_preference_forum").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the forum subscriptions page at /forums/subs on the configured host.
                GVBrowser.launchBrowserWithPath(activity, AppConfig.getHost(), "/forums/subs");
                return true;
            }
        });

        Preference preferencesPreference = findPreference("get_android_notification_preferences");
        // Below Android O (API 26) only the summary changes. The click listener is still attached.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            preferencesPreference.setSummary(R.string.android_notification_settings_unsupported);
        }
        preferencesPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent();
                // The package is passed under two names: "app_package" with "app_uid", and
                // "android.provider.extra.APP_PACKAGE", the value of the
                // Settings.EXTRA_APP_PACKAGE constant. Each name is used by a different range of
                // platform versions.
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("app_package", activity.getPackageName());
                intent.putExtra("app_uid", activity.getApplicationInfo().uid);
                intent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());

                startActivity(intent);
                return true;
            }
        });

        Preference notificationPreference = findPreference("get_notification_preference_send_test");
        if (DalvalioApp.isPaused) { notificationPreference.setSummary(R.string.send_test_summary_paused); }
        // This check runs after the paused check, so when both flags are true the "visible"
        // summary is the one shown.
        if (DalvalioApp.isVisible) { notificationPreference.setSummary(R.string.send_test_summary_visible); }
        notificationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The current widget values are saved to the activity before the push
                // re-registration command is requested.
                sendSettingsToActivity();
                sendSettingsCommand(SettingsActivity.CMD_REREGISTER_PUSH);
                return true;
            }
        });

        // Remove notification types that do not apply to this hero
        PreferenceCategory hiddenCat = (PreferenceCategory) findPreference("get_notification_types");
        // A removed preference makes findPreference return null. getSettingsMap relies on that for
        // da, sa and ra.
        String temple_completed_at = DalvalioApp.heroState.getString("temple_completed_at");
        if(temple_completed_at == null || temple_completed_at.length() == 0) {
            hiddenCat.removePreference((CheckBoxPreference) findPreference("get_notification_preference_da"));
        }
        Integer wood_cnt = DalvalioApp.heroState.getInteger("wood_cnt");
        if(wood_cnt == null || wood_cnt == 0) {
            hiddenCat.removePreference((CheckBoxPreference) findPreference("get_notification_preference_sa"));
        }
        String bss_name = DalvalioApp.heroState.getString("bss_name");
        if(bss_name == null || bss_name.length() == 0) {
            hiddenCat.removePreference((CheckBoxPreference) findPreference("get_notification_preference_ra"));
        }
        // Unlike da, sa and ra, a removed shop option reads as false in getSettingsMap, so on_se
        // is sent as false when no trader is available.
        Boolean trader_av = DalvalioApp.heroState.getBoolean("trader_av");
        if(trader_av == null || !trader_av) {
            hiddenCat.removePreference((CheckBoxPreference) findPreference("get_notification_preference_shop"));
        }
    }

    /**
     * Reloads only when SettingsActivity.isSettingsFresh() is true. Even then, the initialized
     * flag lets loadSettings fill the widgets just once.
     */
    @Override
    public void onResume(){
        super.onResume();
        if (SettingsActivity.isSettingsFresh()){
            loadSettings();
        }
    }

    /**
     * Saves the current values to the activity on stop, under the same freshness condition as
     * onResume. When that condition is false, nothing is sent.
     */
    @Override
    public void onStop(){
        super.onStop();
        if (SettingsActivity.isSettingsFresh()){
            sendSettingsToActivity();
        }
    }

    /**
     * The XML has to be inflated first, because the setup calls below and setupPreferences look up
     * preferences by key. Each numeric field gets a numeric keyboard and its [min, max] range.
     */
    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        setPreferencesFromResource(R.xml.notification_preferences, s);

        setupRangedPreferenceWithInputType(
                "get_notification_preference_gold",
                android.text.InputType.TYPE_CLASS_NUMBER,
                R.string.gold_summary,
                R.string.gold_summary_off,
                getString(R.string.gold_title),
                1500,
                100000,
                R.drawable.ic_gold);

        setupRangedPreferenceWithInputType(
                "get_notification_preference_inv",
                android.text.InputType.TYPE_CLASS_NUMBER,
                R.string.inventory_summary,
                R.string.inventory_summary_off,
                getString(R.string.inventory_title),
                0,
                65,
                R.drawable.ic_inventory);

        setupRangedPreferenceWithInputType(
                "get_notification_preference_td",
                android.text.InputType.TYPE_CLASS_NUMBER,
                R.string.td_summary,
                R.string.td_summary_off,
                getString(R.string.td_title),
                1,
                1500,
                R.drawable.ic_td);

        setupRangedPreferenceWithInputType(
                "get_notification_preference_health_t",
                android.text.InputType.TYPE_CLASS_NUMBER,
                R.string.health_summary,
                R.string.health_summary_off,
                getString(R.string.health_title),
                1,
                800,
                R.drawable.ic_health);

        setupRangedPreferenceWithInputType(
                "get_notification_preference_health",
                android.text.InputType.TYPE_CLASS_NUMBER,
                R.string.health_summary,
                R.string.health_summary_off,
                getString(R.string.health_title),
                1,
                800,
                R.drawable.ic_health);

        setupRangedPreferenceWithInputType(
                "get_notification_preference_reminder",
                android.text.InputType.TYPE_CLASS_NUMBER,
                R.string.reminder_summary,
                R.string.reminder_summary_off,
                getString(R.string.reminder_title),
                1,
                21,
                R.drawable.ic_health);

        // Read once at creation, so the upper limit reflects the hero's godpower at that moment.
        final Integer godpower = DalvalioApp.heroState.getGodpower();
        setupRangedPreferenceWithInputType(
                "get_notification_preference_godpower",
                android.text.InputType.TYPE_CLASS_NUMBER,
                R.string.godpower_summary,
                R.string.godpower_summary_off,
                String.format(getString(R.string.godpower_title), godpower),
                1,
                godpower,
                R.drawable.ic_godpower);

        setupPreferences();
    }

    /**
     * Static accessor that the pet-death dialog callbacks use to reach the checkbox field.
     */
    static CheckBoxPreference getPetDeathPreference(NotificationSettingsFragment nf) {
        return nf.petDeathPreference;
    }
}
