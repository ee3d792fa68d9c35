/*
 * Shows the god voices stored for the hero's current fight mode as a list dialog and keeps them in
 * step with the server. onCreateDialog reads the stored voices, turns them into row maps for a
 * CellAdapter, and adds buttons that either reload voices from the server or upload the stored
 * ones; both go through GodvoiceRequestTask. A tap on a voice broadcasts it under the
 * "godvoice_edit" extra and closes the dialog. The context menu edits a voice in preferences and
 * rebuilds the rows in place. Several methods read the fight mode from heroState the same way: a
 * "fight_type" of "dungeon" means dungeon, and otherwise the "arena_fight" flag decides.
 */
package ru.dalvalio.android4.base.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.achievements.DalvalioApp;
import app.achievements.CellAdapter;
import app.achievements.MobApi;
import app.achievements.R;
import app.util.JsonConverter;
import app.util.Toaster;

public class GodvoiceListDialogFragment extends ListDialogFragment {
    /**
     * Assigned only in onCreateDialog and null before that, so applyGodvoices and its callers need
     * the dialog to exist first.
     */
    private CellAdapter choiceAdapter;

    /**
     * Row maps shown by choiceAdapter. rebuildMenuItems clears and refills this same list instead
     * of replacing it, so the adapter built over it sees the new rows after notifyDataSetChanged.
     */
    private ArrayList menuItems = new ArrayList();
    /**
     * Voice texts in the same order as the first rows of menuItems, so a row position maps
     * straight to an index here.
     */
    private List<String> godvoices = new ArrayList<String>();

    public final Integer menuGroupId = 0;

    /**
     * Makes one server call off the main thread, chosen by the bundle's "cmd" int: 0 loads voices
     * and 1 uploads the stored ones. onPostExecute applies the result on the main thread.
     */
    private class GodvoiceRequestTask extends AsyncTask<Bundle, Void, HashMap> {
        @Override
        protected HashMap doInBackground(Bundle... args) {
            int cmd = args[0].getInt("cmd");
            // Boxed so that onPostExecute can read it back from the map as an Integer and compare
            // it.
            Integer cmdi = (Integer)cmd;

            Boolean onArena = DalvalioApp.heroState.getFlag("arena_fight");
            Boolean dungeonFight = false;
            String fight_type = DalvalioApp.heroState.getString("fight_type");
            if (fight_type != null && fight_type.equals("dungeon"))
                dungeonFight = true;

            String gameType;
            // Dungeon wins over arena: with fight_type "dungeon" and arena_fight true the code is
            // "dg". Arena alone gives "dl", and neither gives "tr".
            if (dungeonFight)
                gameType = "dg";
            else if (onArena)
                gameType = "dl";
            else
                gameType = "tr";

            // Carries the mode flags captured here to onPostExecute, so loaded voices are stored
            // under the mode that was active when the request started.
            HashMap map = new HashMap();

            map.put("on_arena", onArena);
            map.put("is_dungeon", dungeonFight);
            map.put("cmd", cmdi);

            // Any other cmd value makes no request and leaves "res" unset, which onPostExecute
            // reports as a communication error.
            if (cmd == 0) {
                JSONObject response = MobApi.loadVoices(gameType);
                map.put("res", response);
            } else if (cmd == 1) {
                List<String> voices = DalvalioApp.preferences.getGodvoices(onArena, dungeonFight);
                // The stored list is reversed before it is sent.
                Collections.reverse(voices);
                JSONObject response = MobApi.saveVoices(gameType, voices);
                map.put("res", response);
            }

            return map;
        }

        @Override
        protected void onPostExecute(HashMap map) {
            JSONObject object = (JSONObject)map.get("res");
            if (object != null) {
                Boolean on_arena = (Boolean)map.get("on_arena");
                Boolean is_dungeon = (Boolean)map.get("is_dungeon");

                String status = object.optString("status", "");
                Integer cmd = (Integer)map.get("cmd");

                // Only a successful load (cmd 0) replaces the local voices; an upload's reply
                // changes nothing locally apart from the optional message.
                if (status.equals("success") && cmd == 0) {
                    // Clearing happens before parsing. If "v" is missing or is not an array, the
                    // JSONException is caught and the mode is left with no voices.
                    DalvalioApp.preferences.clearGodvoices(on_arena, is_dungeon);
                    try {
                        ArrayList voices = (ArrayList) JsonConverter.toList(object.getJSONArray("v"));
                        for (int i = 0; i < voices.size(); i++) {
                            String v = (String) voices.get(i);
                            DalvalioApp.preferences.addGodvoice(v, on_arena, is_dungeon);
                        }
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }
                // A server "desc" is shown whatever the status. optString without a fallback
                // returns an empty string when the key is absent, and the length check skips that.
                String desc = object.optString("desc");
                if (desc != null && desc.length() > 0)
                    Toaster.makeText(DalvalioApp.getContext(), desc, Toaster.ToastDuration.Long);
            } else {
                Toaster.makeText(DalvalioApp.getContext(), DalvalioApp.getContext().getString(R.string.CommErr), Toaster.ToastDuration.Long);
            }
        }
    }

    /**
     * Uses the same mode detection as the task and returns the voices stored for that mode.
     */
    private List<String> buildGodvoiceList() {
        Boolean onArena = DalvalioApp.heroState.getFlag("arena_fight");
        Boolean dungeonFight = false;
        String fight_type = DalvalioApp.heroState.getString("fight_type");
        if (fight_type != null && fight_type.equals("dungeon"))
            dungeonFight = true;
        return DalvalioApp.preferences.getGodvoices(onArena, dungeonFight);
    }
    private void requestGodvoices() {
        Bundle bundle = new Bundle();

        bundle.putInt("cmd", 0);
        new GodvoiceListDialogFragment.GodvoiceRequestTask().execute(bundle);
    }
    /**
     * These static entry points let the dialog buttons and the context menu reach the private
     * request and rebuild methods.
     */
    static void refreshGodvoices(GodvoiceListDialogFragment instance) {
        instance.requestGodvoices();
    }

    /**
     * Rereads the stored voices and refreshes the rows. It needs choiceAdapter, so it only works
     * after onCreateDialog.
     */
    private void applyGodvoices() {
        godvoices = buildGodvoiceList();
        rebuildMenuItems();
        choiceAdapter.notifyDataSetChanged();
    }
    static void onGodvoiceEdited(GodvoiceListDialogFragment instance) {
        instance.applyGodvoices();
    }

    /**
     * Sends cmd 1, which uploads the stored voices for the current mode.
     */
    private void requestDeletion() {
        Bundle bundle = new Bundle();

        bundle.putInt("cmd", 1);
        new GodvoiceRequestTask().execute(bundle);
    }
    static void onGodvoiceDeleted(GodvoiceListDialogFragment instance) {
        instance.requestDeletion();
    }

    /**
     * With no voices, one non-clickable placeholder row is added. Otherwise there is one tappable
     * row per voice followed by one footer row; for example, 3 voices give 4 rows, with positions
     * 0 to 2 for voices and 3 for the footer.
     */
    void rebuildMenuItems() {
        menuItems.clear();
        if (godvoices.size() == 0) {
            menuItems.add(
                    Collections.unmodifiableMap(new HashMap<String, Object>() {
                        {
                            put("cell", "center_text");
                            put("type", "string");
                            put("value", DalvalioApp.getContext().getString(R.string.NoGodvoices));
                            put("click_disabled", 1);
                        }
                    }));
        } else {
            // Declared final so that each anonymous map initializer can capture the loop value.
            for (final String gv : godvoices) {
                menuItems.add(
                        Collections.unmodifiableMap(new HashMap<String, Object>() {
                            {
                                put("cell", "left_text");
                                put("type", "string");
                                put("value", gv);
                                put("tap", Boolean.TRUE);
                            }
                        }));
            }
            menuItems.add(
                    Collections.unmodifiableMap(new HashMap<String, Object>() {
                        {
                            put("cell", "footer");
                            put("type", "string");
                            put("loc_id", R.string.GodvoicesListFooter);
                        }
                    }));
        }
    }

    public void onItemClick(View v, int position, Map __) {
        // The bound skips the footer row, whose position equals godvoices.size(). Together with
        // the size check it also skips the placeholder row shown when the list is empty.
        if (godvoices.size() > 0 && position < godvoices.size()) {
            String gv = godvoices.get(position);
            Intent intent = new Intent("hero_update");
            intent.putExtra("godvoice_edit", gv.toString());
            LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(intent);
            dismiss();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo _menuInfo) {
        // The position comes from the superclass listener. Rows at or past godvoices.size(),
        // meaning the footer or the placeholder, get no menu.
        int position = listener.position;

        if (position >= godvoices.size())
            return;

        final String gv = godvoices.get(position);
        menu.add(menuGroupId, 1, 0, getText(R.string.GodvoicesContextDesc));
        // getItem indexes follow the order of the add calls, so index 0 is the edit entry and
        // index 1 is the cancel entry added below.
        menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Boolean on_arena = DalvalioApp.heroState.getFlag("arena_fight");
                Boolean is_dungeon = false;
                String fight_type = DalvalioApp.heroState.getString("fight_type");
                if (fight_type != null && fight_type.equals("dungeon"))
                    is_dungeon = true;
                // The mode is read again at click time, not when the menu was built.
                DalvalioApp.preferences.editGodvoice(gv, on_arena, is_dungeon);
                onGodvoiceEdited(GodvoiceListDialogFragment.this);
                return true;
            }
        });

        menu.add(menuGroupId, 3, 0, getText(R.string.Cancel));
        // Cancel only consumes the click; the menu closes with nothing changed.
        menu.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return true;
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        godvoices = buildGodvoiceList();
        rebuildMenuItems();

        // The title defaults to PG3. When the arena flag is set, a fight_type of "dungeon" picks
        // PGD and any other value picks PGA.
        Integer titleId;
        titleId = R.string.PG3;
        if (DalvalioApp.heroState.getFlag("arena_fight")) {
            if (DalvalioApp.heroState.getString("fight_type").equals("dungeon"))
                titleId = R.string.PGD;
            else
                titleId = R.string.PGA;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(titleId)
                .setCancelable(true)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // Both extra buttons first ask for confirmation in a second dialog, and only its OK starts
        // the server request.
        builder.setNegativeButton(R.string.reset_voices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                AlertDialog.Builder builder2 = new AlertDialog.Builder(getContext())
                        .setTitle(R.string.reset_voices_alert)
                        .setCancelable(true)
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Reloads from the server with cmd 0, which replaces the local
                                // voices on success.
                                refreshGodvoices(GodvoiceListDialogFragment.this);
                            }
                        });

                builder2.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                builder2.show();
            }
        });

        builder.setNeutralButton(R.string.delete_voices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                AlertDialog.Builder builder2 = new AlertDialog.Builder(getContext())
                        .setTitle(R.string.delete_voices_help)
                        .setCancelable(true)
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Uploads the stored voices with cmd 1.
                                onGodvoiceDeleted(GodvoiceListDialogFragment.this);
                            }
                        });

                builder2.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                builder2.show();
            }
        });

        // This is also where choiceAdapter gets its value; applyGodvoices notifies this adapter.
        View view = createListView(choiceAdapter = new CellAdapter(getActivity(), menuItems, this));
        builder.setView(view);

        // Create the AlertDialog object and return it
        Dialog dialog = builder.create();

        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }
}
