/*
 * Shows a list dialog of heat state and actions, loaded and changed by an AsyncTask that calls
 * MobApi.getSlData on a background thread. Opening the dialog sends a request with no argument.
 * Each successful reply is stored in response, buildCells turns it into cell maps in the shared
 * cells list, and the adapter is told to redraw. Clicking a button cell checks the stored reply
 * with canUseHeat or canUseImmortal, asks for confirmation, and then sends a command string
 * through the same task, whose reply rebuilds the list or closes the dialog. The single
 * context-menu item opens HintsDialog.
 */
package ru.dalvalio.android4.base.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.achievements.DalvalioApp;
import app.achievements.CellAdapter;
import app.achievements.MobApi;
import app.achievements.R;
import app.achievements.ThemedActivity;
import app.util.JsonConverter;
import app.util.Toaster;

public class HeatActionsDialog extends ListDialogFragment {
    /**
     * Sent as the cmd value of every request and reused as the id of the only context-menu item.
     * Only replies whose cmd equals it update the list.
     */
    private final Integer heatCommandId = 1;
    public final Integer menuGroupId = 0;

    /**
     * Created in onCreateDialog over the cells list. onPostExecute calls notifyDataSetChanged on
     * it after each rebuild, and that callback runs on the main thread only after onCreateDialog
     * has returned, so the adapter is assigned by then.
     */
    CellAdapter adapter;
    /**
     * Shared with the adapter by reference, so buildCells clears and refills it in place rather
     * than replacing it.
     */
    ArrayList cells = new ArrayList();
    /**
     * Last successful reply, null until the first one arrives; buildCells, canUseHeat and
     * canUseImmortal all read this field.
     */
    JSONObject response = null;

    /**
     * Runs one request off the main thread and hands cmd, arg and the reply back to onPostExecute
     * in a map.
     */
    private class HeatRequestTask extends AsyncTask<Bundle, Void, Map> {
        @Override
        protected Map doInBackground(Bundle... params) {
            Bundle bandle = params[0];
            Integer cmd = bandle.getInt("cmd");
            // The arg key is absent when sendCommand got null, as for the initial load from
            // onCreateDialog, and then getString yields null.
            String arg = bandle.getString("arg");

            Map returnMap = new HashMap();
            returnMap.put("cmd", cmd);
            returnMap.put("arg", arg);

            // Stays null when cmd differs from heatCommandId or the call yields nothing; the
            // response key is then left out of the map, which onPostExecute treats as a failed
            // request.
            JSONObject response = null;

            if (cmd.equals(heatCommandId)) {
                response = MobApi.getSlData(arg);
            }

            if (response != null) {
                returnMap.put("response", response);
            }

            return returnMap;
        }

        @Override
        protected void onPostExecute(Map result) {
            if (result != null) {
                Integer cmd = (Integer)result.get("cmd");
                String arg = (String)result.get("arg");
                JSONObject response = (JSONObject)result.get("response");

                if (response == null) {
                    Toaster.show(DalvalioApp.getContext(), DalvalioApp.getContext().getString(R.string.request_failed), Toaster.ToastDuration.Long);
                } else {
                    // optString with a default returns an empty string for a missing status, so
                    // any reply whose status is not success is dropped without a toast.
                    String status = response.optString("status", "");

                    if (status.equals("success")) {
                        if (cmd.equals(heatCommandId)) {
                            // Stored before buildCells because buildCells reads the field, not
                            // this local.
                            HeatActionsDialog.this.response = response;
                            buildCells();
                            adapter.notifyDataSetChanged();
                        }

                        // Only replies to an action, with a non-null arg, can close the dialog;
                        // the initial load never does, even if act is close.
                        if ((arg != null) && response.optString("act", "").equals("close")) {
                            HeatActionsDialog.this.dismiss();
                        }
                    }
                }
            } else {
                Toaster.show(DalvalioApp.getContext(), DalvalioApp.getContext().getString(R.string.request_failed), Toaster.ToastDuration.Long);
            }
        }
    }

    /**
     * Rebuilds cells from response in display order. A null response gives only a loading line,
     * and a non-empty na gives only that message. Otherwise the rows are: an optional sl count,
     * the header, one row per s entry, h_err text or the add_heat button, the progress bar,
     * al_left text or the lock button, the prepare button, and, when im_a is true, the imm
     * section.
     */
    private void buildCells() {
        cells.clear();

        if (response == null) {
            // Each row is a double-brace HashMap wrapped read-only; CellAdapter reads its keys.
            cells.add(Collections.unmodifiableMap(new HashMap() {{
                put("cell", "center_text");
                put("type", "string");
                put("value", DalvalioApp.getContext().getString(R.string.loading));
                put("c_type", CellAdapter.CELL_TYPE_13);
                put("click_disabled", 1);
            }}));
        } else {
            // optString with a default returns an empty string for a missing key, so length() > 0
            // is the presence test used throughout this method.
            String na = response.optString("na", "");

            if (na.length() > 0) {
                cells.add(Collections.unmodifiableMap(new HashMap() {{
                    put("cell", "center_text");
                    put("type", "string");
                    put("value", na);
                    put("c_type", CellAdapter.CELL_TYPE_13);
                    put("click_disabled", 1);
                }}));
            } else {
                String sl = response.optString("sl", "");

                if (sl.length() > 0) {
                    cells.add(Collections.unmodifiableMap(new HashMap() {{
                        put("cell", "sl_cnt");
                        put("type", "string");
                        put("loc_id", R.string.heat_sl_count);
                        put("value", sl);
                    }}));
                }

                cells.add(Collections.unmodifiableMap(new HashMap() {{
                    put("cell", "header");
                    put("type", "string");
                    put("loc_id", R.string.heat_header);
                    put("c_type", CellAdapter.CELL_TYPE_3);
                }}));

                JSONArray sArray = response.optJSONArray("s");

                if (sArray != null) {
                    try {
                        // If toList throws, the rows already added for earlier entries stay, and
                        // the rest of the list is still built after the stack trace is printed.
                        for (Object s: JsonConverter.toList(sArray)) {
                            cells.add(Collections.unmodifiableMap(new HashMap() {{
                                put("cell", "left_text");
                                put("type", "string");
                                put("value", s);
                                put("c_type", CellAdapter.CELL_TYPE_14);
                            }}));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                String heatError = response.optString("h_err", "");

                // A non-empty h_err replaces the add_heat button with its text, so add cannot be
                // sent while h_err is set.
                if (heatError.length() > 0) {
                    cells.add(Collections.unmodifiableMap(new HashMap() {{
                        put("cell", "center_text");
                        put("type", "string");
                        put("value", heatError);
                        put("c_type", CellAdapter.CELL_TYPE_13);
                        put("click_disabled", 1);
                    }}));
                } else {
                    cells.add(Collections.unmodifiableMap(new HashMap() {{
                        put("cell", "button");
                        put("type", "add_heat");
                        put("loc_id", R.string.add_heat);
                        put("c_type", CellAdapter.CELL_TYPE_10);
                    }}));
                }

                final String progressName = "souls_heat";
                // optInt yields 0 for a missing h or mh.
                final Integer h = response.optInt("h");
                // Shows the raw h, so h 150 reads as 150%.
                final String progressValue = String.format("%d%%", h);
                final Integer mh = response.optInt("mh");
                // When mh is over 100, h is scaled with integer division. For example, h 150 and
                // mh 200 give 150*100/200 = 75. Otherwise, including mh 0 from a missing key, h is
                // used as it is.
                final Integer progressLevel = (mh > 100) ? h * 100 / mh : h;

                cells.add(Collections.unmodifiableMap(new HashMap() {{
                    put("cell", "progress");
                    put("type", "string");
                    put("c_type", CellAdapter.CELL_TYPE_1);
                    put("value", progressValue);
                    put("progress", progressLevel);
                    put("loc_id", R.string.heat_progress);
                    put("hint", progressName);
                }}));

                String alLeft = response.optString("al_left", "");

                // A non-empty al_left text takes the place of the use_heat_lock button.
                if (alLeft.length() > 0) {
                    cells.add(Collections.unmodifiableMap(new HashMap() {{
                        put("cell", "center_text");
                        put("type", "string");
                        put("value", alLeft);
                        put("c_type", CellAdapter.CELL_TYPE_13);
                        put("click_disabled", 1);
                    }}));
                } else {
                    cells.add(Collections.unmodifiableMap(new HashMap() {{
                        put("cell", "button_with_note");
                        put("type", "use_heat_lock");
                        put("loc_id", R.string.use_heat_lock);
                        put("note", DalvalioApp.getContext().getString(R.string.use_heat_note));
                        put("c_type", CellAdapter.CELL_TYPE_45);
                    }}));
                }

                // The prepare button is always added and has no text alternative.
                cells.add(Collections.unmodifiableMap(new HashMap() {{
                    put("cell", "button_with_note");
                    put("type", "use_heat_prepare");
                    put("loc_id", R.string.use_heat_prepare);
                    put("note", DalvalioApp.getContext().getString(R.string.use_heat_note));
                    put("c_type", CellAdapter.CELL_TYPE_45);
                }}));

                // optBoolean is false when im_a is missing, so the whole imm section is then left
                // out.
                if (response.optBoolean("im_a")) {
                    String immLeft = response.optString("imm_left", "");

                    if (immLeft.length() > 0) {
                        cells.add(Collections.unmodifiableMap(new HashMap() {{
                            put("cell", "center_text");
                            put("type", "string");
                            put("value", immLeft);
                            put("c_type", CellAdapter.CELL_TYPE_13);
                            put("click_disabled", 1);
                        }}));
                    } else {
                        final String note = DalvalioApp.getContext().getString(R.string.use_heat_imm_note);

                        // An empty use_heat_imm_note resource switches the cell to a plain button
                        // without a note.
                        if (note.length() > 0) {
                            cells.add(Collections.unmodifiableMap(new HashMap() {{
                                put("cell", "button_with_note");
                                put("type", "use_heat_imm_on");
                                put("loc_id", R.string.use_heat_imm_on);
                                put("note", note);
                                put("c_type", CellAdapter.CELL_TYPE_45);
                            }}));
                        } else {
                            cells.add(Collections.unmodifiableMap(new HashMap() {{
                                put("cell", "button");
                                put("type", "use_heat_imm_on");
                                put("loc_id", R.string.use_heat_imm_on);
                                put("c_type", CellAdapter.CELL_TYPE_10);
                            }}));
                        }
                    }
                }
            }
        }
    }

    /**
     * Packs cmd and an optional arg into a Bundle and starts a new task on each call, because an
     * AsyncTask instance can be executed only once.
     */
    private void sendCommand(String arg) {
        Bundle args = new Bundle();
        args.putInt("cmd", heatCommandId);

        if (arg != null) {
            args.putString("arg", arg);
        }

        new HeatRequestTask().execute(args);
    }

    /**
     * Expects response to be non-null; the buttons that call this exist only in lists built from a
     * reply. Fails with a toast when h is below 100 or the hero lacks 50 godpower, checked in that
     * order.
     */
    boolean canUseHeat() {
        if (response.optInt("h") < 100) {
            String msg = String.format(DalvalioApp.getContext().getString(R.string.heat_too_low_format), 100);
            Toaster.show(DalvalioApp.getContext(), msg, Toaster.ToastDuration.Long);

            return false;
        }

        if (! DalvalioApp.heroState.hasEnoughGodpower(50)) {
            Toaster.show(DalvalioApp.getContext(), DalvalioApp.getContext().getString(R.string.not_enough_godpower), Toaster.ToastDuration.Long);

            return false;
        }

        return true;
    }

    /**
     * optString without a default returns an empty string for a missing imm_err, and optInt gives
     * 0 for a missing imm_gp. A reply lacking both therefore passes the first check and asks
     * hasEnoughGodpower for 0.
     */
    boolean canUseImmortal() {
        String immErr = response.optString("imm_err");
        Integer gp = response.optInt("imm_gp");

        if ((immErr != null) && (immErr.length() > 0)) {
            Toaster.show(DalvalioApp.getContext(), immErr, Toaster.ToastDuration.Long);

            return false;
        }

        if (! DalvalioApp.heroState.hasEnoughGodpower(gp)) {
            String msg = String.format(getString(R.string.not_enough_godpower_format), gp);
            Toaster.show(DalvalioApp.getContext(), msg, Toaster.ToastDuration.Long);

            return false;
        }

        return true;
    }

    @Override
    public void onCellClick(View v, int resId, Map cellData) {
        // Cells whose type matches no branch, such as plain string rows, are ignored.
        String type = (String)cellData.get("type");

        if (type.equals("add_heat")) {
            // add_heat is sent at once, with no precondition check and no confirmation.
            sendCommand("add");
        } else if (type.equals("use_heat_lock")) {
            if (canUseHeat()) {
                // The confirmation sends the command only on OK; Cancel closes it without sending
                // anything.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.use_heat_lock_confirm)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            sendCommand("use");
                        }
                    });

                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Do nothing.
                    }
                });

                builder.create().show();
            }
        } else if (type.equals("use_heat_prepare")) {
            if (canUseHeat()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.use_heat_prepare_confirm)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            sendCommand("use_prepare");
                        }
                    });

                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Do nothing.
                    }
                });

                builder.create().show();
            }
        } else if (type.equals("use_heat_imm_on")) {
            // This path checks imm_err and imm_gp from the reply instead of the fixed heat and
            // godpower limits.
            if (canUseImmortal()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity())
                    .setMessage(this.getString(R.string.use_heat_imm_on_confirm))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            sendCommand("imm_on");
                        }
                    });

                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Do nothing.
                    }
                });

                builder.create().show();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Only one item is added, so it sits at index 0 for getItem.
        menu.add(menuGroupId, heatCommandId, 0, getText(R.string.menu_hint));
        menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Bundle args = new Bundle();
                args.putString("hint_id", "souls_add_heat");

                // The hints dialog is shown through the host activity's fragment manager, with the
                // fixed souls_add_heat hint id.
                FragmentManager fragMan = getActivity().getSupportFragmentManager();

                HintsDialog hintsDialog = new HintsDialog();
                hintsDialog.setArguments(args);
                hintsDialog.show(fragMan, "game_hints_dialog");

                return true;
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ThemedActivity hostActivity = (ThemedActivity)getActivity();

        // The request starts before the adapter exists; its reply is applied in onPostExecute,
        // which can run only after this method returns.
        sendCommand(null);

        adapter = new CellAdapter(getActivity(), cells, this);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity()).setTitle(R.string.heat_title);
        // A null listener makes Close simply dismiss the dialog.
        builder.setNegativeButton(R.string.close, null);
        builder.setView(createListView(adapter));

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }
}
