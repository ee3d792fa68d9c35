package ru.dalvalio.android4.base.s_fragments;

import app.achievements.DrawableIds;
import app.achievements.DalvalioApp;
import app.Strings;
import app.achievements.StyleIds;
import app.achievements.AppConfig;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.a_2;
import androidx.fragment.app.t_2;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import java.util.HashMap;
import java.util.Map;

import ru.dalvalio.android4.base.activities.GVBrowser;
import ru.dalvalio.android4.base.activities.SettingsActivity;

public class NotificationSettingsFragment extends SharedSettingsFragment {
    private boolean initialized = false;

    private CheckBoxPreference petDeathPreference;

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
        SettingsActivity.guildMentionChanged = (Boolean) SettingsActivity.settings.get("on_gcm") != on_gcm;
        settings.put("on_gcm", on_gcm);
        settings.put("on_rmd", getIntegerPreferenceValue("get_notification_preference_reminder"));
        settings.put("on_td", getIntegerPreferenceValue("get_notification_preference_td"));
        settings.put("on_sm", getCheckBoxValue("get_notification_preference_sm"));
        settings.put("on_aa", getCheckBoxValue("get_notification_preference_aa"));
        putCheckBoxValue(settings, "on_da", "get_notification_preference_da");
        putCheckBoxValue(settings, "on_sa", "get_notification_preference_sa");
        putCheckBoxValue(settings, "on_ra", "get_notification_preference_ra");
        settings.put("on_sa", getCheckBoxValue("get_notification_preference_sa"));
        settings.put("on_ra", getCheckBoxValue("get_notification_preference_ra"));
        SettingsActivity.additionalSettings.put("c_d", !getCheckBoxValue("get_notification_preference_collapse"));
        return settings;
    }

    @Override
    public void loadSettings() {
        if (initialized) { return; }
        initialized = true;
        setupIntPreference("get_notification_preference_gold", Strings.gold_summary, Strings.gold_summary_off, Strings.gold_title, 1500, 100000, DrawableIds.ic_gold);
        setupIntPreference("get_notification_preference_inv", Strings.inventory_summary, Strings.inventory_summary_off, Strings.inventory_title, 0, 65, DrawableIds.ic_inventory);
        setupIntPreference("get_notification_preference_td", Strings.td_summary, Strings.td_summary_off, Strings.td_title, 1, 1500, DrawableIds.ic_td);
        setupIntPreference("get_notification_preference_health_t", Strings.health_summary, Strings.health_summary_off, Strings.health_title, 1, 800, DrawableIds.ic_health);
        setupIntPreference("get_notification_preference_health", Strings.health_summary, Strings.health_summary_off, Strings.health_title, 1, 800, DrawableIds.ic_health);
        setupIntPreference("get_notification_preference_reminder", Strings.reminder_summary, Strings.reminder_summary_off, Strings.reminder_title, 1, 21, DrawableIds.ic_health);

        Integer godpower = DalvalioApp.heroState.getGodpower();
        setupRangedPreference("get_notification_preference_godpower", Strings.godpower_summary, Strings.godpower_summary_off, String.format(k0(Strings.godpower_title), godpower), 1, godpower, DrawableIds.ic_godpower);

        HashMap settings = SettingsActivity.settings;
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
        setCheckBoxValue("get_notification_preference_collapse", !(c_d!=null?c_d:false));
    }

    protected void setupPreferences() {
        final t_2 activity = B();

        petDeathPreference = (CheckBoxPreference) o("get_notification_preference_pet_death");
        petDeathPreference.L0(new Preference.d_2() {
            @Override
            public boolean a(Preference preference, Object newValue) {
                if ((Boolean)newValue) {
                    new a_2.a_3(activity)
                            .v("")
                            .h(Strings.pet_death_warning)
                            .q(Strings.dialog_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getPetDeathPreference(NotificationSettingsFragment.this).Z0(true);
                                }
                            })
                            .k(Strings.dialog_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getPetDeathPreference(NotificationSettingsFragment.this).Z0(false);
                                }
                            })
                            .x();
                }
                return true;
            }
        });

        CheckBoxPreference gcm = (CheckBoxPreference) o("get_notification_preference_guild_chat_mention");
        gcm.P0(String.format(k0(Strings.guild_chat_mention_summary), DalvalioApp.heroState.getName()));

        CheckBoxPreference sound = (CheckBoxPreference) o("get_notification_preference_sound");
        Preference ringtone = o("get_notification_preference_ringtone");
        CheckBoxPreference vibrate = (CheckBoxPreference) o("get_notification_preference_vibrate");
        CheckBoxPreference soundLimitation = (CheckBoxPreference) o("get_notification_preference_sound_limitation");
        Preference soundStart = o("get_notification_preference_sound_start");
        Preference soundStop = o("get_notification_preference_sound_stop");

        PreferenceCategory hideCat = (PreferenceCategory) o("additional_notification_settings");
        hideCat.h1(sound);
        hideCat.h1(vibrate);

        o("get_notification_preference_forum").M0(new Preference.e_2() {
            @Override
            public boolean a(Preference preference) {
                GVBrowser.launchBrowserWithPath(activity, AppConfig.getHost(), "/forums/subs");
                return true;
            }
        });

        Preference preferencesPreference = o("get_android_notification_preferences");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            preferencesPreference.O0(Strings.android_notification_settings_unsupported);
        }
        preferencesPreference.M0(new Preference.e_2() {
            @Override
            public boolean a(Preference preference) {
                Intent intent = new Intent();
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("app_package", activity.getPackageName());
                intent.putExtra("app_uid", activity.getApplicationInfo().uid);
                intent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());

                e2(intent);
                return true;
            }
        });

        Preference notificationPreference = o("get_notification_preference_send_test");
        if (DalvalioApp.isPaused) { notificationPreference.O0(Strings.send_test_summary_paused); }
        if (DalvalioApp.isVisible) { notificationPreference.O0(Strings.send_test_summary_visible); }
        notificationPreference.M0(new Preference.e_2() {
            @Override
            public boolean a(Preference preference) {
                sendSettingsToActivity();
                sendSettingsCommand(SettingsActivity.testNotificationCommand);
                return true;
            }
        });

        // Remove notification types that do not apply to this hero
        PreferenceCategory hiddenCat = (PreferenceCategory) o("get_notification_types");
        String temple_completed_at = DalvalioApp.heroState.getString("temple_completed_at");
        if(temple_completed_at == null || temple_completed_at.length() == 0) {
            hiddenCat.h1((CheckBoxPreference) o("get_notification_preference_da"));
        }
        Integer wood_cnt = DalvalioApp.heroState.getInteger("wood_cnt");
        if(wood_cnt == null || wood_cnt == 0) {
            hiddenCat.h1((CheckBoxPreference) o("get_notification_preference_sa"));
        }
        String bss_name = DalvalioApp.heroState.getString("bss_name");
        if(bss_name == null || bss_name.length() == 0) {
            hiddenCat.h1((CheckBoxPreference) o("get_notification_preference_ra"));
        }
        Boolean trader_av = DalvalioApp.heroState.getBoolean("trader_av");
        if(trader_av == null || !trader_av) {
            hiddenCat.h1((CheckBoxPreference) o("get_notification_preference_shop"));
        }
    }

    @Override
    public void f1(){
        super.f1();
        if (SettingsActivity.isSettingsFresh()){
            loadSettings();
        }
    }

    @Override
    public void i1(){
        super.i1();
        if (SettingsActivity.isSettingsFresh()){
            sendSettingsToActivity();
        }
    }

    @Override
    public void p2(Bundle bundle, String s) {
        x2(StyleIds.notification_preferences, s);

        setupRangedPreferenceWithInputType(
                "get_notification_preference_gold",
                android.text.InputType.TYPE_CLASS_NUMBER,
                Strings.gold_summary,
                Strings.gold_summary_off,
                k0(Strings.gold_title),
                1500,
                100000,
                DrawableIds.ic_gold);

        setupRangedPreferenceWithInputType(
                "get_notification_preference_inv",
                android.text.InputType.TYPE_CLASS_NUMBER,
                Strings.inventory_summary,
                Strings.inventory_summary_off,
                k0(Strings.inventory_title),
                0,
                65,
                DrawableIds.ic_inventory);

        setupRangedPreferenceWithInputType(
                "get_notification_preference_td",
                android.text.InputType.TYPE_CLASS_NUMBER,
                Strings.td_summary,
                Strings.td_summary_off,
                k0(Strings.td_title),
                1,
                1500,
                DrawableIds.ic_td);

        setupRangedPreferenceWithInputType(
                "get_notification_preference_health_t",
                android.text.InputType.TYPE_CLASS_NUMBER,
                Strings.health_summary,
                Strings.health_summary_off,
                k0(Strings.health_title),
                1,
                800,
                DrawableIds.ic_health);

        setupRangedPreferenceWithInputType(
                "get_notification_preference_health",
                android.text.InputType.TYPE_CLASS_NUMBER,
                Strings.health_summary,
                Strings.health_summary_off,
                k0(Strings.health_title),
                1,
                800,
                DrawableIds.ic_health);

        setupRangedPreferenceWithInputType(
                "get_notification_preference_reminder",
                android.text.InputType.TYPE_CLASS_NUMBER,
                Strings.reminder_summary,
                Strings.reminder_summary_off,
                k0(Strings.reminder_title),
                1,
                21,
                DrawableIds.ic_health);

        final Integer godpower = DalvalioApp.heroState.getGodpower();
        setupRangedPreferenceWithInputType(
                "get_notification_preference_godpower",
                android.text.InputType.TYPE_CLASS_NUMBER,
                Strings.godpower_summary,
                Strings.godpower_summary_off,
                String.format(k0(Strings.godpower_title), godpower),
                1,
                godpower,
                DrawableIds.ic_godpower);

        setupPreferences();
    }

    static CheckBoxPreference getPetDeathPreference(NotificationSettingsFragment nf) {
        return nf.petDeathPreference;
    }
}
