/*
 * Shows a list of banned gods parsed from the JSON "response" argument, and lets the user open a
 * god's page or, when the entry's "a" flag is true, lift the ban after a confirmation.
 * onCreateDialog turns each element of the "gods" array into an adapter cell that holds the raw
 * god map under "object". An empty array instead gives a single centered, non-clickable message.
 * Tapping a cell builds an options menu whose listener maps index 0 to the god page and any other
 * index to a yes/no confirmation. Confirming runs GodActionTask, which calls the unban API off the
 * main thread and reports the server's description or a connection error as a toast.
 */
package ru.dalvalio.android4.base.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.appcompat.app.AlertDialog;
import app.achievements.DalvalioApp;
import app.achievements.CellAdapter;
import app.achievements.MobApi;
import app.achievements.R;
import app.achievements.ThemedActivity;
import ru.dalvalio.android4.base.activities.GVBrowser;
import app.util.JsonConverter;
import app.util.Toaster;

public class BannedGodsDialog extends ListDialogFragment {

    /**
     * Command id put into the task bundle and compared again in both task callbacks; only this
     * value makes the task send the unban request.
     */
    private final Integer commandCode = 1;

    /**
     * Packs the command id and god name into a Bundle so the background task knows which request
     * to send; the result arrives later, as a toast.
     */
    private void executeGodCommand(final String godName) {
        Bundle executionBundle = new Bundle();
        executionBundle.putInt("cmd", commandCode);
        executionBundle.putString("godname", godName);
        new GodActionTask().execute(executionBundle);
    }

    @Override
    public void onCellClick(View view, int index, Map cellData) {
        // Cells built in onCreateDialog keep the god's server map under "object"; the empty-list
        // cell has no such key, so tapping it ends here.
        Map itemData = (Map) cellData.get("object");
        if (itemData == null) {
            return;
        }

        // Only a non-null true "a" flag adds the unban entry, giving a two-item menu; otherwise
        // the menu holds just the page entry at index 0.
        Boolean isAllowed = (Boolean) itemData.get("a");
        final String godName = (String) itemData.get("u");

        ArrayList<String> optionList = new ArrayList<String>();
        optionList.add(getActivity().getString(R.string.open_god_page));

        if (isAllowed != null && isAllowed) {
            String actionTemplate = getActivity().getString(R.string.unban_god_format);
            String actionLabel = String.format(actionTemplate, godName);
            optionList.add(actionLabel);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The listener relies on this item order: index 0 is always the page entry, and index 1 is
        // the unban entry when it is present.
        builder.setItems(optionList.toArray(new CharSequence[optionList.size()]), new GodItemClickListener(this, godName));
        Dialog menuDialog = builder.create();
        menuDialog.show();
    }

    /**
     * Keeps the fragment and the god name so that menu clicks, and the nested confirmation, can
     * act on the chosen entry after the menu closes.
     */
    class GodItemClickListener implements DialogInterface.OnClickListener {
        final BannedGodsDialog dialog;
        final String godName;

        GodItemClickListener(BannedGodsDialog bannedGodsDialog, String targetGod) {
            this.dialog = bannedGodsDialog;
            this.godName = targetGod;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == 0) {
                GVBrowser.openGodPage(this.dialog.getActivity(), this.godName);
            } else {
                // Any index other than 0 can only be the unban entry, so it asks for confirmation
                // first; the negative button has no listener and only closes the dialog.
                String confirmMsg = this.dialog.getActivity().getString(R.string.unban_god_confirm, this.godName);
                new AlertDialog.Builder(this.dialog.getActivity())
                        .setMessage(confirmMsg)
                        .setPositiveButton(R.string.confirm_yes, new ConfirmRemoveListener(this))
                        .setNegativeButton(R.string.confirm_no, null)
                        .show();
            }
        }

        /**
         * Reaches back through the enclosing listener to the fragment, so the unban request runs
         * only after the positive button is pressed.
         */
        class ConfirmRemoveListener implements DialogInterface.OnClickListener {
            final GodItemClickListener parent;

            ConfirmRemoveListener(GodItemClickListener listener) {
                this.parent = listener;
            }

            @Override
            public void onClick(DialogInterface confirmDialog, int i) {
                parent.dialog.executeGodCommand(parent.godName);
            }
        }
    }

    /**
     * Cell maps handed to the CellAdapter; they are rebuilt from scratch each time the dialog is
     * created.
     */
    ArrayList godList;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The "response" argument must hold a JSON object with a "gods" array; a parse failure or
        // a missing array lands in the catch below, and null is returned instead of a dialog.
        final String responseJson = getArguments().getString("response");
        try {
            JSONObject responseObj = new JSONObject(responseJson);
            // JsonConverter turns the array into plain maps, so each god can be stored in a cell
            // and read back by key in onCellClick.
            ArrayList mappedList = (ArrayList) JsonConverter.toList(responseObj.getJSONArray("gods"));
            godList = new ArrayList();

            // An empty array still yields one cell, a centered message with clicks disabled, so
            // the list is never blank.
            if (mappedList.size() == 0) {
                final String emptyLabel = DalvalioApp.getContext().getString(R.string.banned_list_empty);
                Map emptyMap = Collections.unmodifiableMap(new HashMap<String, Object>() {
                    {
                        put("cell", "center_text");
                        put("type", "string");
                        put("value", emptyLabel);
                        put("c_type", CellAdapter.CELL_TYPE_13);
                        put("click_disabled", 1);
                    }
                });
                godList.add(emptyMap);
            } else {
                for (int i = 0; i < mappedList.size(); i++) {
                    final Map currentGod = (Map) mappedList.get(i);
                    // Each cell keeps a reference to the god map under "object"; onCellClick reads
                    // its "a" and "u" keys.
                    Map cellMap = Collections.unmodifiableMap(new HashMap<String, Object>() {
                        {
                            put("cell", "gc_banned");
                            put("type", "string");
                            put("object", currentGod);
                            put("c_type", CellAdapter.CELL_TYPE_14);
                        }
                    });
                    godList.add(cellMap);
                }
            }

            CellAdapter adapter = new CellAdapter(getActivity(), godList, this);
            ThemedActivity host = (ThemedActivity) getActivity();

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.banned_list_title)
                    .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                        // Empty handler: the close button only dismisses the dialog.
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            dialogBuilder.setView(createListView(adapter));
            Dialog finalDialog = dialogBuilder.create();
            finalDialog.setCanceledOnTouchOutside(true);
            return finalDialog;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Runs the bundled command on a background thread. It hands onPostExecute, on the main thread,
     * a map with the command id and, when one came back, the JSON reply.
     */
    private class GodActionTask extends AsyncTask<Bundle, Void, Map> {
        @Override
        protected Map doInBackground(Bundle... params) {
            Bundle bundle = params[0];
            Integer commandType = bundle.getInt("cmd");
            HashMap result = new HashMap();
            result.put("cmd", commandType);

            JSONObject json = null;
            // Only the unban command sends a request; any other id leaves json null, and
            // onPostExecute ignores it because the id doesn't match.
            if (commandType == commandCode) {
                json = MobApi.unbanGcMember(bundle.getString("godname"));
            }
            // A null reply is left out of the map, so onPostExecute finds no "response" and shows
            // the connection-error toast.
            if (json != null) {
                result.put("response", json);
            }
            return result;
        }

        protected void onPostExecute(Map result) {
            if (result != null) {
                Integer commandType = (Integer) result.get("cmd");
                JSONObject json = (JSONObject) result.get("response");

                if (commandType == commandCode) {
                    if (json != null) {
                        String status = json.optString("status", "");
                        status.equals("success");
                        // The server's "desc" text is shown whatever the status, so success and
                        // failure are both reported through the same toast.
                        String desc = json.optString("desc");
                        if (desc != null) {
                            Toaster.show(DalvalioApp.getContext(), desc, Toaster.ToastDuration.Long);
                        }
                    } else {
                        Toaster.show(DalvalioApp.getContext(),
                                DalvalioApp.getContext().getString(R.string.connection_error),
                                Toaster.ToastDuration.Long);
                    }
                }
            } else {
                Toaster.show(DalvalioApp.getContext(),
                        DalvalioApp.getContext().getString(R.string.connection_error),
                        Toaster.ToastDuration.Long);
            }
        }
    }
}
