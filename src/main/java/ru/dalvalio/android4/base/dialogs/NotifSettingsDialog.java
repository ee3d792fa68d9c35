/*
 * Offers a list dialog of eight fixed notification keys, plus a row that clears the current one
 * when one is set. onCreateDialog reads the current key from the "t_ntf" argument, and buildCells
 * turns the OPTIONS table into rows, marking the current key with a check mark. A tap on any
 * unmarked row starts NotifSettingTask with that row's notif_id and closes the dialog at once. The
 * task later reports the server reply through toasts on the application context.
 */
package ru.dalvalio.android4.base.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.achievements.DalvalioApp;
import app.achievements.CellAdapter;
import app.achievements.MobApi;
import app.achievements.R;
import app.util.Toaster;

public class NotifSettingsDialog extends ListDialogFragment {

    /**
     * Keys passed to MobApi.notifyTravel, paired with their label resources; the rows appear in
     * this order.
     */
    private static final NotifOption[] OPTIONS = {
            new NotifOption("d_end", R.string.notif_d_end),
            new NotifOption("m_end", R.string.notif_m_end),
            new NotifOption("r2t", R.string.notif_r2t),
            new NotifOption("en_t", R.string.notif_en_t),
            new NotifOption("st_tr", R.string.notif_st_tr),
            new NotifOption("st_pr", R.string.notif_st_pr),
            new NotifOption("ex_t", R.string.notif_ex_t),
            new NotifOption("r2q", R.string.notif_r2q),
    };

    /**
     * Current key from the arguments, empty when none; selectedLabel is set by buildCells to the
     * matching option's label.
     */
    private String selectedType;
    private String selectedLabel;
    private ArrayList cells = new ArrayList<>();

    /**
     * Rebuilds cells from scratch on each call, with the disable row first when a key is selected,
     * then one row per option.
     */
    private void buildCells() {
        cells.clear();
        selectedLabel = "";

        // an empty notif_id marks the cell that turns the current notification off
        if (selectedType != null && selectedType.length() > 0) {
            final String resetLabel = getString(R.string.notif_disable);
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "left_text");
                put("type", "string");
                put("value", resetLabel);
                put("c_type", CellAdapter.CELL_TYPE_14);
                put("notif_id", "");
            }}));
        }

        for (final NotifOption option : OPTIONS) {
            String text = getString(option.labelRes);
            if (option.key.equals(selectedType)) {
                selectedLabel = text;
                text = text + " \u2713";
            }
            final String key = option.key;
            final String label = text;
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "left_text");
                put("type", "string");
                put("value", label);
                put("c_type", CellAdapter.CELL_TYPE_14);
                put("notif_id", key);
            }}));
        }
    }

    @Override
    public void onCellClick(View view, int position, Map cell) {
        String cellValue = (String) cell.get("value");
        // the check mark marks the option that is already selected
        if (cellValue.endsWith(" \u2713")) return;

        String notifId = (String) cell.get("notif_id");
        // For the disable row, the message is the label of the option being turned off; otherwise
        // it is the tapped row's label, which here never carries the check mark.
        String msg = (notifId == null || notifId.length() == 0) ? selectedLabel : cellValue;

        NotifSettingTask task = new NotifSettingTask();
        // An empty notif_id is sent as is and marks a reset. Because the dialog is dismissed right
        // away, the task reports through DalvalioApp's context instead of this fragment.
        task.resetMode = notifId == null || notifId.length() == 0;
        task.message = msg;
        task.execute(notifId);
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // Missing arguments and a missing key both give an empty selection, which hides the
        // disable row and marks no option.
        selectedType = (bundle != null) ? bundle.getString("t_ntf", "") : "";

        buildCells();
        CellAdapter cellType = new CellAdapter(getActivity(), cells, this);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                .setTitle(R.string.notif_title)
                .setNegativeButton(R.string.close, (dialog, which) -> ignoreClick(dialog, which));

        builder.setView(createListView(cellType));
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    /**
     * Sends the chosen key through MobApi.notifyTravel in the background; resetMode and message
     * are set before execute and read only in onPostExecute.
     */
    private class NotifSettingTask extends AsyncTask<String, Void, JSONObject> {
        private boolean resetMode;
        private String message;

        @Override
        protected JSONObject doInBackground(String... args) {
            return MobApi.notifyTravel(args[0]);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (result == null) result = new JSONObject(); // no reply: the request failed
            // Any "disp" text from the reply is shown first. A "status" of "success" then gives
            // the disabled toast, or the enabled toast built from message; any other status gives
            // the request_failed toast.
            String dispMsg = result.optString("disp");
            if (dispMsg != null && dispMsg.length() > 0) {
                Context context = DalvalioApp.getContext();
                Toaster.show(context, dispMsg, Toaster.ToastDuration.Long);
            }

            if (result.optString("status", "").equals("success")) {
                if (resetMode) {
                    Context context = DalvalioApp.getContext();
                    String toastStr = context.getString(R.string.notif_disabled);
                    Toaster.show(context, toastStr, Toaster.ToastDuration.Long);
                } else {
                    Context context = DalvalioApp.getContext();
                    String toastStr = context.getString(R.string.notif_enabled_format, message);
                    Toaster.show(context, toastStr, Toaster.ToastDuration.Long);
                }
            } else {
                Context context = DalvalioApp.getContext();
                Toaster.show(context, context.getString(R.string.request_failed), Toaster.ToastDuration.Long);
            }
        }
    }

    /**
     * Empty handler for Close, because the AlertDialog button closes the dialog by itself.
     */
    private static void ignoreClick(DialogInterface dialog, int which) {}

    private static class NotifOption {
        String key;
        int labelRes;

        NotifOption(String k, int l) {
            key = k;
            labelRes = l;
        }
    }
}
