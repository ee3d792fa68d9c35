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

public class CraftDialog extends ListDialogFragment {
    public static ArrayList<Map> inventory;
    String craftItem;
    ArrayList adapterItems = new ArrayList();

    private void sendCraftMessage(String craftItem, String ingredientItem) {
        String[] messages = getResources().getStringArray(AppResources.ArrayRes.d);
        String god_phrase = String.format(getString(AppResources.StringRes.n1), new Object[]{messages[new Random().nextInt(messages.length)], craftItem, ingredientItem});
        HeroControlFragment.lastGodPhrase = god_phrase;
        Intent intent = new Intent("hero_update");
        intent.putExtra("godvoice_edit", god_phrase);
        intent.putExtra("switch_to_control", true);
        Broadcasts.LocalBroadcaster.getInstance(AppResources.AppContext.getContext()).send(intent);
    }

    void rebuildItems() {
        this.adapterItems.clear();
        Iterator it = inventory.iterator();
        while (it.hasNext()) {
            final Map object = (Map) it.next();
            this.adapterItems.add(Collections.unmodifiableMap(new HashMap<String, Object>() {
                {
                    put("cell", "inv_cell");
                    put("type", "string");
                    put("c_type", AppResources.CellType.s);
                    put("object", object);
                }
            }));
        }
    }

    @Override
    public void onCellClick(View view, int position, Map map) {
        if (position < inventory.size()) {
            final String name = (String) ((Map) inventory.get(position)).get("name");
            if (!AppResources.AppContext.hero.hasEnoughGodpower(5)) {
                new AlertDialog.Builder(B()).i(getString(AppResources.StringRes.D6)).k(AppResources.StringRes.H, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).x();
                return;
            }
            sendCraftMessage(this.craftItem, name);
            l2();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = H();
        this.craftItem = args.getString("craft_item");
        args.getString("pairs");
        rebuildItems();
        AppResources.CellType adapter = new AppResources.CellType(B(), this.adapterItems, this);
        AlertDialog.Builder builder = new AlertDialog.Builder(B()).u(AppResources.StringRes.b0).k(AppResources.StringRes.I, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.w(createListView(adapter));
        Dialog dialog = builder.a();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
