/*
 * Dialog fragment for picking a positive count, either timer minutes or a number of turns, as
 * chosen by the "type" argument. It starts from the last confirmed value saved in
 * DalvalioApp.preferences and lets the user type the value or step it with plus and minus buttons.
 * On confirm it saves the value back and passes it to the target fragment's onActivityResult. The
 * anonymous listeners share the value field and reach the private views and the dismissed flag
 * through the static accessors at the bottom.
 */
package ru.dalvalio.android4.base.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.achievements.DalvalioApp;
import app.achievements.R;
import app.util.SimpleTextWatcher;

import ru.dalvalio.android4.base.themes.ThemeManager;

public class NumberPickerDialog extends DialogFragment {
    /**
     * type is compared with these using ==. That works only because Integer.valueOf returns cached
     * instances for values from -128 to 127, so any new constant must stay in that range.
     */
    public static final Integer TYPE_TIMER = Integer.valueOf(10);
    public static final Integer TYPE_AFTER = Integer.valueOf(11);
    public static String minutesExtraKey = "d_minutes";
    public static String turnsExtraKey = "d_turns";
    /**
     * Read from the "type" argument. A missing argument gives 0, which matches neither type, so no
     * title or saved value is used and confirm sends a result with no extras.
     */
    Integer type;
    private EditText valueField;
    private Button increaseButton;
    private Button decreaseButton;
    private Boolean dismissed = false;
    /**
     * Current count; the text watcher and both step buttons keep it in sync with valueField.
     */
    Integer value = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getArguments().getInt("type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.number_picker_layout, container);
        valueField = (EditText) v.findViewById(R.id.valueEdit);
        increaseButton = (Button) v.findViewById(R.id.increaseButton);
        decreaseButton = (Button) v.findViewById(R.id.decreaseButton);
        Button confirmButton = (Button) v.findViewById(R.id.confirmButton);
        Button cancelButton = (Button) v.findViewById(R.id.cancelButton);
        TextView titleText = (TextView) v.findViewById(R.id.titleText);
        increaseButton.setTextColor(ThemeManager.color_by_name("text_color"));
        decreaseButton.setTextColor(ThemeManager.color_by_name("text_color"));
        confirmButton.setTextColor(ThemeManager.color_by_name("text_color"));
        cancelButton.setTextColor(ThemeManager.color_by_name("text_color"));
        // Defaults to "1". An empty stored string leaves value at 1 and shows "1" in the field.
        String pref_val = "1";
        if (type == TYPE_TIMER) {
            titleText.setText(R.string.timerTitle);
            pref_val = DalvalioApp.preferences.getString("last_duel_timer_val");
        } else if (type == TYPE_AFTER) {
            titleText.setText(R.string.afterTitle);
            pref_val = DalvalioApp.preferences.getString("last_duel_after_val");
        }
        // Title removal must be requested before the dialog gets its content view, which
        // DialogFragment sets from the view returned here.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        if (pref_val.length() != 0) {
            value = Integer.parseInt(pref_val);
        } else {
            pref_val = "1";
        }
        valueField.setText(pref_val);
        // Typed text updates value as soon as the field is non-empty; clearing the field keeps the
        // previous value.
        valueField.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String s1 = s.toString();
                if (s1.length() > 0) value = Integer.parseInt(s1);
            }
        });
        if (ThemeManager.is_night_theme() && DalvalioApp.sdkVersion < 11) valueField.setTextColor(Color.WHITE);

        /* Increase and decrease listeners */
        increaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Timers step by 1 below 10 and by 5 from 10 up, and a click at 60 or more
                // disables plus instead of stepping; for example 9, 10, 15, and so on up to 60,
                // after which the next click disables plus. Turns step by 1 with no upper limit.
                // Any successful step re-enables minus.
                if (value >= 60 && type != TYPE_AFTER) {
                    getIncreaseButton(NumberPickerDialog.this).setEnabled(false);
                } else {
                    if (value >= 10 && type != TYPE_AFTER) {
                        value+=5;
                    } else {
                        value++;
                    }
                    getDecreaseButton(NumberPickerDialog.this).setEnabled(true);
                }
                // Writing the text also fires the watcher, which parses the same value again.
                getValueField(NumberPickerDialog.this).setText(value.toString());
            }
        });

        decreaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Buttons never take the value below 1. For timers, values of 10 and up drop by 5
                // (10 becomes 5) and smaller ones by 1; turns always drop by 1. A click at 1
                // disables minus.
                if (value > 1) {
                    if(value >= 10 && (type != TYPE_AFTER)) {
                        value-=5;
                    } else {
                        value--;
                    }
                    getIncreaseButton(NumberPickerDialog.this).setEnabled(true);
                } else {
                    getDecreaseButton(NumberPickerDialog.this).setEnabled(false);
                }
                getValueField(NumberPickerDialog.this).setText(value.toString());
            }
        });

        NumberPickerDialog self = this;

        /* Button listeners */
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extra's key depends on type: minutesExtraKey for timers and turnsExtraKey
                // for turns. The value is also saved as the next default.
                Intent resultIntent = new Intent();
                if (type == TYPE_TIMER) {
                    resultIntent.putExtra(minutesExtraKey, value);
                    DalvalioApp.preferences.putString("last_duel_timer_val", value.toString());
                } else if (type == TYPE_AFTER) {
                    resultIntent.putExtra(turnsExtraKey, value);
                    DalvalioApp.preferences.putString("last_duel_after_val", value.toString());
                }

                // Calls the target fragment directly, so the caller must set a target fragment and
                // request code before showing the dialog.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, resultIntent);
                self.dismissAllowingStateLoss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dismissed flag keeps repeated cancel taps from dismissing twice. Cancelling
                // delivers no result.
                if (!isDismissed(NumberPickerDialog.this)) {
                    setDismissed(NumberPickerDialog.this, true);
                    self.dismissAllowingStateLoss();
                }
            }
        });

        /* Dialog other listeners */
        getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                // Any dismissal, including a touch outside the dialog, marks the dialog as
                // dismissed.
                setDismissed(NumberPickerDialog.this, true);
            }
        });
        return v;
    }

    /**
     * These static accessors let the anonymous listeners read and write the private views and the
     * dismissed flag.
     */
    static Button getIncreaseButton(NumberPickerDialog x) {
        return x.increaseButton;
    }

    static Button getDecreaseButton(NumberPickerDialog x) {
        return x.decreaseButton;
    }

    static EditText getValueField(NumberPickerDialog x) {
        return x.valueField;
    }

    static void setDismissed(NumberPickerDialog x, Boolean y) {
        x.dismissed = y;
    }

    static Boolean isDismissed(NumberPickerDialog x) {
        return x.dismissed;
    }
}
