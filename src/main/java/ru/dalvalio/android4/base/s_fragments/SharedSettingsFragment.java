package ru.dalvalio.android4.base.s_fragments;

import common.RangeValidator;
import common.IntParser;

import app.Strings;
import app.achievements.DalvalioApp;

import app.util.Toaster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.h_2;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.g_2;

import java.util.HashMap;

import ru.dalvalio.android4.base.activities.SettingsActivity;

abstract public class SharedSettingsFragment extends h_2 {
    public BroadcastReceiver receiver;

    public void onCommandCompleted(Integer cmd) {}
    void onFingerprintEnabled(){}

    public HashMap getSettingsMap(){
        return SettingsActivity.settings;
    }

    public void loadSettings(){
    }

    public CheckBoxPreference setCheckBoxValue(String key, boolean value) {
        CheckBoxPreference checkBoxPreference = (CheckBoxPreference) o(key);
        if (checkBoxPreference != null) { checkBoxPreference.Z0(value); }
        return checkBoxPreference;
    }

    public boolean getCheckBoxValue(String key) {
        CheckBoxPreference checkBoxPreference = (CheckBoxPreference) o(key);
        return checkBoxPreference == null ? false : checkBoxPreference.Y0();
    }

    public Integer getIntegerPreferenceValue(String key){
        EditTextPreference editTextPreference = (EditTextPreference) o(key);
        String value = editTextPreference.h1();
        return IntParser.parse(value);
    }

    public void setupIntPreference(String key, int subLabelResOk, int subLabelResEmpty, int labelRes, int min, int max, int dialogIconRes){
        setupRangedPreference(key, subLabelResOk, subLabelResEmpty, B().getString(labelRes), min, max, dialogIconRes);
    }

    public void setupRangedPreference(String key, final int subLabelResOk, final int subLabelResEmpty, String labelTxt, final int min, final int max, final int dialogIconRes){
        final EditTextPreference editTextPreference = (EditTextPreference) o(key);
        editTextPreference.f1(labelTxt);
        editTextPreference.e1(dialogIconRes);
        final Context context = B();
        // Zero turns the notification off; any other value must lie within [min, max]
        Preference.d_2 listener = new Preference.d_2() {
            @Override
            public boolean a(Preference preference, Object newValue) {
                if (newValue == null) { return false; }
                String value = newValue.toString();
                Integer hpt = IntParser.parse(value);
                RangeValidator validator = new RangeValidator(min, max);
                if (!validator.isValid(hpt) && hpt != 0) {
                    Toaster.show(
                            context,
                            String.format(context.getText(Strings.value_out_of_range).toString(),
                                    min,
                                    max),
                            Toaster.ToastDuration.Long);
                    return false;
                } else {
                    hpt = hpt < min ? 0 : Math.min(hpt, max);
                    editTextPreference.j1(hpt.toString());
                    if (hpt == 0){
                        editTextPreference.O0(subLabelResEmpty);
                    } else {
                        editTextPreference.P0(String.format(context.getString(subLabelResOk), hpt));
                    }
                }
                return true;
            }
        };
        Preference.e_2 clickListener = new Preference.e_2() {
            @Override
            public boolean a(Preference preference) {
                return true;
            }
        };

        editTextPreference.L0(listener);
        editTextPreference.M0(clickListener);
        listener.a(editTextPreference, ((EditTextPreference)o(key)).h1());
    }

    void setupRangedPreferenceWithInputType(String key, final Integer inputType, final int subLabelResOk, final int subLabelResEmpty, String labelTxt, final int min, final int max, final int dialogIconRes){
        final EditTextPreference editTextPreference = (EditTextPreference) o(key);
        editTextPreference.f1(labelTxt);
        editTextPreference.e1(dialogIconRes);
        final Context context = B();
        Preference.d_2 listener = new Preference.d_2() {
            @Override
            public boolean a(Preference preference, Object newValue) {
                if (newValue == null) { return false; }
                String value = newValue.toString();
                Integer hpt = IntParser.parse(value);
                RangeValidator validator = new RangeValidator(min, max);
                if (!validator.isValid(hpt) && hpt != 0) {
                    Toaster.show(
                            context,
                            String.format(context.getText(Strings.value_out_of_range).toString(),
                                    min,
                                    max),
                            Toaster.ToastDuration.Long);
                    return false;
                } else {
                    hpt = hpt < min ? 0 : Math.min(hpt, max);
                    editTextPreference.j1(hpt.toString());
                    if (hpt == 0){
                        editTextPreference.O0(subLabelResEmpty);
                    } else {
                        editTextPreference.P0(String.format(context.getString(subLabelResOk), hpt));
                    }
                }
                return true;
            }
        };
        Preference.e_2 clickListener = new Preference.e_2() {
            @Override
            public boolean a(Preference preference) {
                return true;
            }
        };

        editTextPreference.i1(new EditTextPreference.a_2() {
            @Override
            public void a(EditText editText) {
                if (inputType != 0) {
                    editText.setInputType(inputType);
                }
                editText.selectAll();
            }
        });

        editTextPreference.L0(listener);
        editTextPreference.M0(clickListener);
        listener.a(editTextPreference, ((EditTextPreference)o(key)).h1());
    }

    @Override
    public void K0(Bundle savedInstanceState) {
        super.K0(savedInstanceState);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("settings_cmd_completed")) {
                    Integer cmd = intent.getExtras().getInt("cmd");
                    onCommandCompleted(cmd);
                } else if (action.equals("on_settings_loaded")) {
                    loadSettings();
                    onCommandCompleted(SettingsActivity.loadSettingsCommand);
                } else if (action.equals("fp_enabled")) {
                    onFingerprintEnabled();
                }
            }
        };
        Z.a_2.b(B())
                .c(receiver, new IntentFilter("settings_cmd_completed"));
        Z.a_2.b(B())
                .c(receiver, new IntentFilter("on_settings_loaded"));
        Z.a_2.b(B())
                .c(receiver, new IntentFilter("fp_enabled"));
    }

    @Override
    public void p2(Bundle bundle, String s) {
    }

    public EditTextPreference setEditTextValue(String key, Object value) {
        EditTextPreference editTextPreference = (EditTextPreference) o(key);
        editTextPreference.j1(value.toString());

        Preference.d_2 setting = editTextPreference.I();
        if (setting != null) {
            setting.a(editTextPreference, value.toString());
        }
        return editTextPreference;
    }

    public void sendSettingsCommand(Integer... cmds){
        SettingsActivity activity = (SettingsActivity) B();
        activity.runCommands(cmds);
    }

    public void sendSettingsToActivity(){
        HashMap settings = getSettingsMap();
        ((SettingsActivity) B()).applySettings(settings);
    }

    @Override
    public void P0() {
        if (receiver != null) {
            Z.a_2.b(B()).e(receiver);
        }
        super.P0();
    }

    @Override
    public void j1(View view, Bundle savedInstanceState) {
        super.j1(view, savedInstanceState);
        RecyclerView rv = k2();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rv.getLayoutParams();
        if (!DalvalioApp.isStatusBarOnTop()) {
            params.setMargins(0, 0, 0, 50);
        } else {
            params.setMargins(0, 50, 0, 0);
        }
        rv.setLayoutParams(params);
        rv.j(new g_2(rv.getContext(), 1));
    }

    public void putCheckBoxValue(HashMap settings, String key, String pKey) {
        CheckBoxPreference checkBoxPreference = (CheckBoxPreference) o(pKey);
        if (checkBoxPreference != null) {
            settings.put(key, checkBoxPreference.Y0());
        }
    }
}
