/*
 * Shows the shared static inventory as a list dialog and turns a tap on an entry into a god
 * phrase. The phrase combines a random entry from a string array, the craft item from the fragment
 * arguments and the tapped item's name. If the hero state reports enough godpower for 5, the
 * phrase is stored in HeroControlFragment.lastGodPhrase, broadcast locally as "hero_update", and
 * the dialog closes. The inventory must be assigned before the dialog is created, because
 * rebuildItems iterates it.
 */
package ru.dalvalio.android4.base.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import ru.dalvalio.android4.base.fragments.HeroControlFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.achievements.CellAdapter;
import app.achievements.DalvalioApp;
import app.achievements.R;

public class CraftDialog extends ListDialogFragment {
    /**
     * Static and shared by every instance; positions in this list line up one-to-one with
     * adapterItems, which onCellClick relies on.
     */
    public static ArrayList<Map> inventory;
    String craftItem;
    /**
     * Cell maps handed to the CellAdapter; filled by rebuildItems in inventory order.
     */
    ArrayList adapterItems = new ArrayList();

    private void sendCraftMessage(String craftItem, String ingredientItem) {
        String[] messages = getResources().getStringArray(R.array.d);
        // nextInt(length) yields an index from 0 to length-1, so with 4 messages one of entries
        // 0..3 is picked; an empty array would make nextInt throw.
        String god_phrase = String.format(getString(R.string.n1), new Object[]{messages[new Random().nextInt(messages.length)], craftItem, ingredientItem});
        HeroControlFragment.lastGodPhrase = god_phrase;
        // The phrase goes out both as the "godvoice_edit" extra and through the static field,
        // together with a flag asking receivers to switch to control.
        Intent intent = new Intent("hero_update");
        intent.putExtra("godvoice_edit", god_phrase);
        intent.putExtra("switch_to_control", true);
        LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(intent);
    }

    void rebuildItems() {
        // Cleared first so repeated calls do not duplicate cells.
        this.adapterItems.clear();
        Iterator it = inventory.iterator();
        while (it.hasNext()) {
            final Map object = (Map) it.next();
            // The inventory map itself is kept under "object" inside an unmodifiable cell map.
            this.adapterItems.add(Collections.unmodifiableMap(new HashMap<String, Object>() {
                {
                    put("cell", "inv_cell");
                    put("type", "string");
                    put("c_type", CellAdapter.CELL_INVENTORY);
                    put("object", object);
                }
            }));
        }
    }

    @Override
    public void onCellClick(View view, int position, Map map) {
        // Positions past the end of the inventory are ignored.
        if (position < inventory.size()) {
            final String name = (String) ((Map) inventory.get(position)).get("name");
            // Without enough godpower an alert is shown and the dialog stays open; nothing is
            // sent.
            if (!DalvalioApp.heroState.hasEnoughGodpower(5)) {
                new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.D6)).setNegativeButton(R.string.H, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
                return;
            }
            sendCraftMessage(this.craftItem, name);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Requires arguments to be set; getArguments returning null would throw here.
        this.craftItem = args.getString("craft_item");
        args.getString("pairs");
        // Cells must exist before the adapter is built on the same list.
        rebuildItems();
        CellAdapter adapter = new CellAdapter(getActivity(), this.adapterItems, this);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.b0).setNegativeButton(R.string.I, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setView(createListView(adapter));
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
