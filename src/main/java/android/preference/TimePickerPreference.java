/*
 * Keeps a time of day as "HH:mm" text: onSetInitialValue loads the stored or default text,
 * onBindDialogView splits it into the picker's hour and minute, and onDialogClosed formats the
 * picker back into text, stores it and shows it as the summary. The picker field is set by
 * onCreateDialogView, which the dialog calls before binding.
 */
package android.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

/**
 * A setting that holds a time of day ("HH:mm"), chosen in a dialog with a time picker.
 * The app decides once for all pickers whether they show 24 hours (is24HourView).
 */
public class TimePickerPreference extends DialogPreference {
    /**
     * Static, so one value applies to every instance; it is read only when a dialog view is
     * created, so a change takes effect in the next dialog opened.
     */
    public static boolean is24HourView = false;

    private TimePicker picker;
    private String value = "00:00";

    public TimePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    @Override
    protected View onCreateDialogView() {
        picker = new TimePicker(getContext());
        picker.setIs24HourView(is24HourView);
        return picker;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Expects text with a colon between hour and minute; "07:05" gives hour 7 and minute 5, as
        // parseInt ignores the leading zero.
        String[] parts = value.split(":");
        picker.setCurrentHour(Integer.parseInt(parts[0]));
        picker.setCurrentMinute(Integer.parseInt(parts[1]));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // %02d pads each part to two digits, so hour 7 and minute 5 give "07:05", the same
            // form onBindDialogView parses.
            String time = String.format("%02d:%02d", picker.getCurrentHour(), picker.getCurrentMinute());
            // The change listener can refuse the new time; only when it returns true are the
            // field, the stored value and the summary updated together.
            if (callChangeListener(time)) {
                value = time;
                persistString(time);
                setSummary(time);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // Restoring reads the stored string, falling back to the current value ("00:00" at first);
        // otherwise the XML default is used, and a missing default keeps the current value.
        value = restorePersistedValue ? getPersistedString(value) : (defaultValue != null ? (String) defaultValue : value);
        setSummary(value);
    }
}
