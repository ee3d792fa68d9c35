/*
 * Bottom sheet with three cells: fight-end notifications, a reminder after a number of turns, and
 * a timed reminder. Each tap sends a command through sendCommandWithArgs, which packs the command
 * type and arguments into a Bundle and starts a loader. onCreateLoader runs loadResponse off the
 * main thread, and onLoadFinished hands the resulting map to handleResponse. handleResponse
 * updates the flags on a success status and toasts the reply's message. Number picker results come
 * back through onActivityResult and re-enter the same command path.
 */
package ru.dalvalio.android4.base.fragments;

import app.achievements.DalvalioApp;
import app.achievements.R;
import app.achievements.MobApi;
import app.achievements.StringIds;
import app.util.Toaster;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.HashMap;

import org.json.JSONObject;

import ru.dalvalio.android4.base.dialogs.NumberPickerDialog;
import ru.dalvalio.android4.base.themes.ThemeManager;

public class ReminderSheetFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<HashMap> {

    /**
     * Per instance, so a new fragment starts with it off until a successful f_end_on reply sets
     * it.
     */
    private boolean fightEndOn = false;
    /**
     * Static, so every instance shares one value; only handleResponse changes it.
     */
    public static boolean remindAfterTurnsOn;

    @Override
    protected void prepareItems() {

    }

    @Override
    protected void loadItems() {

    }

    @Override
    public void onLoaderReset(Loader<HashMap> objectLoader) {

    }

    /**
     * Runs on the main thread with the map built by loadResponse. With no JSON response it does
     * nothing; a status other than success leaves both flags unchanged and shows no toast.
     */
    void handleResponse(HashMap data) {
        Integer cmdType = (Integer) data.get("cmd_type");
        String arg = (String) data.get("arg");
        JSONObject jdoc = (JSONObject) data.get("response");
        if (jdoc != null) {
            String status = jdoc.optString("status");
            String disp = null;
            if (status != null && status.equals("success")) {
                // Only command types typeId11 and typeId12 change state here; replies to typeId10
                // commands set no flag and show no toast.
                if (cmdType == typeId11) {
                    if (arg.equals("f_end_on")) {
                        fightEndOn = true;
                    } else if (arg.equals("f_end_off")) {
                        fightEndOn = false;
                    }
                    disp = jdoc.optString("disp");

                } else if (cmdType == typeId12) {
                    if (arg.equals("aft_on")) {
                        remindAfterTurnsOn = true;
                    } else {
                        remindAfterTurnsOn = false;
                    }
                    disp = jdoc.optString("disp");
                }
            }
            // optString returns an empty string when disp is absent, so the length check avoids an
            // empty toast.
            if (disp != null && disp.length() > 0) {
                Toaster.show(getHostActivity(), disp, Toaster.ToastDuration.Short);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns a different result code, so nothing is scheduled or sent.
        if (resultCode == Activity.RESULT_OK) {
            if(requestCode == NumberPickerDialog.TYPE_TIMER) {
                // -1 stands in when the picker returns no minutes extra, and it is passed on
                // unchanged.
                int minutes = data.getIntExtra(NumberPickerDialog.minutesExtraKey, -1);
                DalvalioApp.scheduleReminder(getActivity(), minutes, getString(R.string.reminder_message));
                // The local alarm is set before the command is sent; for example, 15 minutes sends
                // arg d_t_on_:15.
                sendCommand(typeId10, String.format("d_t_on_:%d", minutes));
            } else if(requestCode == NumberPickerDialog.TYPE_AFTER){
                int turns = data.getIntExtra(NumberPickerDialog.turnsExtraKey, -1);
                // The turn count goes as arg2: 3 turns gives arg aft_on and arg2 "3". The flag
                // turns on only once the reply succeeds.
                sendCommandWithArgs(typeId12, "aft_on", String.format("%d", turns));
            }
        }
    }

    /**
     * Called from loadInBackground, so the network call below runs off the main thread. cmd_type
     * and arg go into the map first so handleResponse can match the reply to the command that
     * produced it.
     */
    void loadResponse(HashMap data, Bundle args) {
        // Bundle.getInt returns 0 when the key is missing.
        Integer cmdType = args.getInt("cmd_type");
        String arg = args.getString("arg");
        String arg2 = args.getString("arg2");

        data.put("cmd_type", cmdType);
        data.put("arg", arg);
        if (arg == null) return; // a subclass's own command: no fight notification

        // arg2 is null for commands sent through sendCommand.
        JSONObject jdoc = MobApi.fightNotify(arg, arg2);
        if (jdoc != null) {
            data.put("response", jdoc);
        }
    }

    @Override
    public void onLoadFinished(Loader<HashMap> objectLoader, HashMap data) {
        handleResponse(data);
    }

    /**
     * Builds a new sheet on each call, so the labels reflect the flags as they are now. Every
     * cell's click handler dismisses the sheet.
     */
    public void showReminderSheet() {
        final BottomSheetDialog sheet;
        final View view = getActivity().getLayoutInflater().inflate(R.layout.reminder_sheet, null);
        final LinearLayout rootLayout = (LinearLayout) view.findViewById(R.id.reminder_sheet_root);
        final TextView fightEndText = (TextView) view.findViewById(R.id.fight_end_text);
        final TextView reminderText = (TextView) view.findViewById(R.id.reminder_text);
        final TextView afterTurnsText = (TextView) view.findViewById(R.id.after_turns_text);
        // Kept so the anonymous listeners can name this fragment as the picker's target; inside a
        // listener, this would mean the listener itself.
        final ReminderSheetFragment fragment = this;

        if(fightEndOn){
            fightEndText.setText(R.string.fight_end_notify_on);
        } else {
            fightEndText.setText(R.string.fight_end_notify_off);
        }

        sheet = new BottomSheetDialog(getActivity());
        sheet.setContentView(view);
        sheet.show();

        final LinearLayout statOneCell = (LinearLayout) view.findViewById(R.id.fight_end_cell);
        statOneCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current flag decides which command goes out; the flag itself flips only
                // after a successful reply.
                if (ReminderSheetFragment.isFightEndOn(ReminderSheetFragment.this)) {
                    sendCommand(typeId11, "f_end_off");
                } else {
                    sendCommand(typeId11, "f_end_on");
                }
                sheet.dismiss();
            }
        });



        final LinearLayout statTwoCell = (LinearLayout) view.findViewById(R.id.after_turns_cell);
        if (remindAfterTurnsOn) {
            afterTurnsText.setText(R.string.remind_after_turns_on);
        } else {
            afterTurnsText.setText(R.string.remind_after_turns_off);
        }
        statTwoCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turning this on first needs a turn count from the picker, whose result reaches
                // onActivityResult under TYPE_AFTER. Turning it off sends aft_off directly.
                if(!remindAfterTurnsOn) {
                    FragmentManager fm = getSupportFragmentManager();
                    NumberPickerDialog dialog = new NumberPickerDialog();
                    Bundle bundle = new Bundle();
                    bundle.putInt("type", NumberPickerDialog.TYPE_AFTER);
                    dialog.setArguments(bundle);
                    dialog.setTargetFragment(fragment, NumberPickerDialog.TYPE_AFTER);
                    dialog.show(fm, "remind_after_turns_dialog");

                } else {
                    sendCommand(typeId12, "aft_off");
                }
                sheet.dismiss();
            }
        });



        final LinearLayout statThreeCell = (LinearLayout) view.findViewById(R.id.reminder_cell);
        // The cell's action is chosen once, when the sheet is built: cancel if a reminder is
        // already scheduled, otherwise open the minutes picker.
        if (DalvalioApp.isReminderScheduled(getActivity())) {
            reminderText.setText(R.string.reminder_scheduled);
            statThreeCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendCommand(typeId10, "d_t_off");
                    // The local alarm is cancelled at once, without waiting for the reply. The
                    // toast is shown here because handleResponse shows nothing for typeId10
                    // commands.
                    DalvalioApp.cancelAlarm(getActivity(), 1, "gv_reminder");
                    Toaster.show(getHostActivity(), R.string.reminder_cancelled, Toaster.ToastDuration.Short);
                    sheet.dismiss();
                }
            });
        } else {
            reminderText.setText(R.string.reminder_not_scheduled);
            statThreeCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentManager fm = getSupportFragmentManager();
                    NumberPickerDialog dialog = new NumberPickerDialog();
                    Bundle bundle = new Bundle();
                    bundle.putInt("type", NumberPickerDialog.TYPE_TIMER);
                    dialog.setArguments(bundle);
                    dialog.setTargetFragment(fragment, NumberPickerDialog.TYPE_TIMER);
                    dialog.show(fm, "remind_in_dialog");
                    sheet.dismiss();
                }
            });
        }

        // Theme colours are applied after the sheet is shown, to the same views it displays.
        view.findViewById(R.id.first_divider).setBackgroundColor(ThemeManager.color_by_name("cell_border_color"));
        view.findViewById(R.id.second_divider).setBackgroundColor(ThemeManager.color_by_name("cell_border_color"));

        rootLayout.setBackgroundColor(ThemeManager.color_by_name("bottom_sheet_bg_color"));

        fightEndText.setTextColor(ThemeManager.color_by_name("button_text_color"));
        afterTurnsText.setTextColor(ThemeManager.color_by_name("button_text_color"));
        reminderText.setTextColor(ThemeManager.color_by_name("button_text_color"));

    }

    // Lets the sheet's click listener read the private fight-end flag.
    static boolean isFightEndOn(ReminderSheetFragment reminderSheetFragment) {
        return reminderSheetFragment.fightEndOn;
    }

    public void sendCommand(Integer cmdType, String arg) {
        sendCommandWithArgs(cmdType, arg, null);
    }

    /**
     * arg2 is stored only when it is non-null, so loadResponse reads null for it otherwise.
     */
    public void sendCommandWithArgs(Integer cmdType, String arg, String arg2) {
        Bundle loaderData = new Bundle();
        loaderData.putInt("cmd_type", cmdType);
        loaderData.putString("arg", arg);
        if(arg2 != null)
            loaderData.putString("arg2", arg2);
        // Every command starts the loader under the same id, typeId10, whatever its command type.
        startLoader(typeId10, loaderData, this);
    }

    @Override
    public Loader<HashMap> onCreateLoader(int id, final Bundle args) {
        // Captures args so the background load works on this command's Bundle.
        Loader<HashMap> loader = new AsyncTaskLoader<HashMap>(getHostActivity()) {
            @Override
            public HashMap loadInBackground() {
                HashMap data = new HashMap();
                loadResponse(data, args);
                return data;
            }
        };
        // Starts the load at once, rather than relying on onStartLoading to trigger it.
        loader.forceLoad();
        return loader;
    }

    @Override
    public Boolean usesSwipeRefresh() {return true;}

}
