/*
 * Gives the settings screens shared helpers for reading and writing checkbox and text preferences
 * by key, and for range-checking numeric text fields. It also passes settings maps and commands to
 * the host, which must be a SettingsActivity because of the casts. onCreate registers one local
 * broadcast receiver that routes three actions to hooks subclasses can override:
 * onCommandCompleted, loadSettings and onFingerprintEnabled. onDestroy unregisters it.
 * onViewCreated adds a margin and list dividers to the preference list.
 */
package ru.dalvalio.android4.base.s_fragments;

import common.RangeValidator;
import common.IntParser;

import app.achievements.R;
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
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

import ru.dalvalio.android4.base.activities.SettingsActivity;

abstract public class SharedSettingsFragment extends PreferenceFragmentCompat {
    /**
     * Created in onCreate and registered for three actions, then unregistered in onDestroy.
     */
    public BroadcastReceiver receiver;

    /**
     * No-op hooks for subclasses. The receiver calls them when the matching broadcast arrives.
     */
    public void onCommandCompleted(Integer cmd) {}
    void onFingerprintEnabled(){}

    /**
     * By default returns SettingsActivity.pushSettings itself, not a copy.
     */
    public HashMap getSettingsMap(){
        return SettingsActivity.pushSettings;
    }

    public void loadSettings(){
    }

    /**
     * A missing key is ignored, and null is returned instead of the preference.
     */
    public CheckBoxPreference setCheckBoxValue(String key, boolean value) {
        CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference(key);
        if (checkBoxPreference != null) { checkBoxPreference.setChecked(value); }
        return checkBoxPreference;
    }

    public boolean getCheckBoxValue(String key) {
        CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference(key);
        return checkBoxPreference == null ? false : checkBoxPreference.isChecked();
    }

    /**
     * Requires the key to exist, because getText is called without a null check.
     */
    public Integer getIntegerPreferenceValue(String key){
        EditTextPreference editTextPreference = (EditTextPreference) findPreference(key);
        String value = editTextPreference.getText();
        return IntParser.parse(value);
    }

    /**
     * Resolves the label resource to text, then delegates to setupRangedPreference.
     */
    public void setupIntPreference(String key, int subLabelResOk, int subLabelResEmpty, int labelRes, int min, int max, int dialogIconRes){
        setupRangedPreference(key, subLabelResOk, subLabelResEmpty, getActivity().getString(labelRes), min, max, dialogIconRes);
    }

    /**
     * Sets the dialog title and icon, attaches a validating change listener, and then runs that
     * listener once on the stored text. That way the summary and clamping apply before any user
     * edit.
     */
    public void setupRangedPreference(String key, final int subLabelResOk, final int subLabelResEmpty, String labelTxt, final int min, final int max, final int dialogIconRes){
        final EditTextPreference editTextPreference = (EditTextPreference) findPreference(key);
        editTextPreference.setDialogTitle(labelTxt);
        editTextPreference.setDialogIcon(dialogIconRes);
        final Context context = getActivity();
        // Zero turns the notification off; any other value must lie within [min, max]
        Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue == null) { return false; }
                String value = newValue.toString();
                Integer hpt = IntParser.parse(value);
                RangeValidator validator = new RangeValidator(min, max);
                // Example with min 1500 and max 100000: typing 500 fails the check and is not 0,
                // so a toast shows the range and the change is rejected. Typing 0 is accepted with
                // the "off" summary, and 2000 is accepted with the formatted summary.
                if (!validator.isValid(hpt) && hpt != 0) {
                    Toaster.show(
                            context,
                            String.format(context.getText(R.string.value_out_of_range).toString(),
                                    min,
                                    max),
                            Toaster.ToastDuration.Long);
                    return false;
                } else {
                    // Values below min become 0 and values above max are capped at max. When min
                    // is 0, an entry of 0 stays 0 and still selects the "off" summary.
                    hpt = hpt < min ? 0 : Math.min(hpt, max);
                    editTextPreference.setText(hpt.toString());
                    if (hpt == 0){
                        editTextPreference.setSummary(subLabelResEmpty);
                    } else {
                        editTextPreference.setSummary(String.format(context.getString(subLabelResOk), hpt));
                    }
                }
                return true;
            }
        };
        Preference.OnPreferenceClickListener clickListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return true;
            }
        };

        editTextPreference.setOnPreferenceChangeListener(listener);
        editTextPreference.setOnPreferenceClickListener(clickListener);
        // If the preference has no stored text, null reaches the first check and is rejected, so
        // no summary is set.
        listener.onPreferenceChange(editTextPreference, ((EditTextPreference)findPreference(key)).getText());
    }

    /**
     * Same as setupRangedPreference. In addition, each time the edit dialog binds its field, the
     * given input type is applied and the text is selected so typing replaces it.
     */
    void setupRangedPreferenceWithInputType(String key, final Integer inputType, final int subLabelResOk, final int subLabelResEmpty, String labelTxt, final int min, final int max, final int dialogIconRes){
        final EditTextPreference editTextPreference = (EditTextPreference) findPreference(key);
        editTextPreference.setDialogTitle(labelTxt);
        editTextPreference.setDialogIcon(dialogIconRes);
        final Context context = getActivity();
        Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue == null) { return false; }
                String value = newValue.toString();
                Integer hpt = IntParser.parse(value);
                RangeValidator validator = new RangeValidator(min, max);
                if (!validator.isValid(hpt) && hpt != 0) {
                    Toaster.show(
                            context,
                            String.format(context.getText(R.string.value_out_of_range).toString(),
                                    min,
                                    max),
                            Toaster.ToastDuration.Long);
                    return false;
                } else {
                    hpt = hpt < min ? 0 : Math.min(hpt, max);
                    editTextPreference.setText(hpt.toString());
                    if (hpt == 0){
                        editTextPreference.setSummary(subLabelResEmpty);
                    } else {
                        editTextPreference.setSummary(String.format(context.getString(subLabelResOk), hpt));
                    }
                }
                return true;
            }
        };
        Preference.OnPreferenceClickListener clickListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return true;
            }
        };

        editTextPreference.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
            @Override
            public void onBindEditText(EditText editText) {
                // An input type of 0 leaves the field's default type unchanged.
                if (inputType != 0) {
                    editText.setInputType(inputType);
                }
                editText.selectAll();
            }
        });

        editTextPreference.setOnPreferenceChangeListener(listener);
        editTextPreference.setOnPreferenceClickListener(clickListener);
        listener.onPreferenceChange(editTextPreference, ((EditTextPreference)findPreference(key)).getText());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("settings_cmd_completed")) {
                    // getInt returns 0 when the "cmd" extra is absent.
                    Integer cmd = intent.getExtras().getInt("cmd");
                    onCommandCompleted(cmd);
                } else if (action.equals("on_settings_loaded")) {
                    // Settings that arrive from the activity refill the widgets first. Completion
                    // is then reported as CMD_LOAD_SETTINGS, so subclasses see it like any other
                    // finished command.
                    loadSettings();
                    onCommandCompleted(SettingsActivity.CMD_LOAD_SETTINGS);
                } else if (action.equals("fp_enabled")) {
                    onFingerprintEnabled();
                }
            }
        };
        // The same receiver is registered once for each action. Each registration uses its own
        // filter.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(receiver, new IntentFilter("settings_cmd_completed"));
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(receiver, new IntentFilter("on_settings_loaded"));
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(receiver, new IntentFilter("fp_enabled"));
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
    }

    /**
     * The text is set before the change listener runs, so it stays set even when the listener
     * rejects the value. Both the key and a non-null value are required.
     */
    public EditTextPreference setEditTextValue(String key, Object value) {
        EditTextPreference editTextPreference = (EditTextPreference) findPreference(key);
        editTextPreference.setText(value.toString());

        Preference.OnPreferenceChangeListener setting = editTextPreference.getOnPreferenceChangeListener();
        if (setting != null) {
            setting.onPreferenceChange(editTextPreference, value.toString());
        }
        return editTextPreference;
    }

    /**
     * Passes one or more command codes to the host SettingsActivity's runCommand.
     */
    public void sendSettingsCommand(Integer... cmds){
        SettingsActivity activity = (SettingsActivity) getActivity();
        activity.runCommand(cmds);
    }

    /**
     * Uses the subclass's getSettingsMap, so each screen saves its own keys.
     */
    public void sendSettingsToActivity(){
        HashMap settings = getSettingsMap();
        ((SettingsActivity) getActivity()).saveSettings(settings);
    }

    @Override
    public void onDestroy() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    /**
     * Adds a 50-pixel margin below the list, or above it when the status bar is on top. Then adds
     * dividers, where orientation 1 is VERTICAL.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView rv = getListView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rv.getLayoutParams();
        if (!DalvalioApp.isStatusBarOnTop()) {
            params.setMargins(0, 0, 0, 50);
        } else {
            params.setMargins(0, 50, 0, 0);
        }
        rv.setLayoutParams(params);
        rv.addItemDecoration(new DividerItemDecoration(rv.getContext(), 1));
    }

    /**
     * Writes only when the preference exists. Otherwise any existing entry for the key stays
     * unchanged.
     */
    public void putCheckBoxValue(HashMap settings, String key, String pKey) {
        CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference(pKey);
        if (checkBoxPreference != null) {
            settings.put(key, checkBoxPreference.isChecked());
        }
    }
}
