/*
 * Shows the hero's inventory and equipment from DalvalioApp.heroState and handles actions on those
 * rows. prepareItems turns both lists into immutable cell maps, and a local-broadcast receiver
 * registered in loadItems rebuilds them on hero updates and takes activation requests. Activating
 * an artifact opens a dialog whose buttons depend on arena state and godpower; confirming starts a
 * loader that calls MobApi.activateItem in the background, stores the response and toasts on
 * success. A static pendingArtifact keeps a request for an artifact not yet in the inventory, and
 * the next rebuild retries it.
 */
package ru.dalvalio.android4.base.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.dalvalio.android4.base.activities.GVBrowser;
import ru.dalvalio.android4.base.dialogs.CraftDialog;

import app.achievements.AppConfig;
import app.achievements.CellAdapter;
import app.achievements.DalvalioApp;
import app.achievements.MobApi;
import app.achievements.R;
import app.util.Toaster;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class InventoryFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<JSONObject> {

    /**
     * Written on the loader's background thread through setActivateResponse, then read and cleared
     * in onLoadFinished.
     */
    private JSONObject activateResponse = null;
    /**
     * Static, so it is shared by every InventoryFragment instance; it is set when an "activate"
     * broadcast names an artifact that is not in the inventory yet.
     */
    private static String pendingArtifact = null;
    protected String section = "inventory";
    /**
     * Id passed to startLoader for every activation request.
     */
    private final Integer loaderId = 7;

    /**
     * Collects inventory items whose first letter, Latin or Cyrillic, equals the first letter of
     * name; these are the craft candidates. The regex flag only widens which characters count as
     * letters, and the captured letters are compared case-sensitively. For "Rusty key" the letter
     * is "R", so "Red apple" matches but "rope" does not.
     */
    private ArrayList<Map> findMatchingItems(final String name) {
        Pattern p = Pattern.compile("([a-zа-яё])", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(name);
        // If name has no letter, letter is empty, and no captured letter can equal it, so the
        // result is empty.
        String letter = m.find() ? m.group(1) : "";
        ArrayList<Map> gear = new ArrayList<>();
        int invSize = DalvalioApp.heroState.inventory.size();
        for (Integer i = 0; i < invSize; i++) {
            Map item = (Map) DalvalioApp.heroState.inventory.get(i);
            String iname = (String) item.get("name");
            Integer icnt = (Integer) item.get("cnt");
            // The named item itself is left out unless more than one copy is held.
            if ((!iname.equals(name) || icnt > 1)) {
                m = p.matcher(iname);
                if (m.find() && m.group(1).equals(letter))
                    gear.add(item);
            }
        }
        return gear;
    }

    @Override
    protected void prepareItems() {

        // The list is replaced, not mutated, so an adapter keeps showing the old list until it is
        // handed the new one.
        items = new ArrayList<>();

        int inventory_size = DalvalioApp.heroState.inventory.size();
        if (inventory_size > 0) {
            // Row order: inventory header, one row per item, an optional bingo button, then the
            // equipment header and one row per equipment slot; each row map is unmodifiable.
            items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "header");
                put("type", "string");
                put("loc_id", R.string.inventory_title);
                put("c_type", CellAdapter.CELL_HEADER);
                put("hint", "inventory");
            }}));

            for(Integer i = 0; i < inventory_size; i++) {
                final Map f = (Map) DalvalioApp.heroState.inventory.get(i);
                final Integer g = i;
                items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell", "inv_cell");
                    put("type", "string");
                    put("c_type", CellAdapter.CELL_INVENTORY);
                    put("object", f);
                    // gr_idx records the item's position in heroState.inventory.
                    put("gr_idx", g);
                }}));
            }

            Integer level = DalvalioApp.heroState.getInt("level");
            // The bingo button appears only at level 6 or higher; a missing level hides it.
            if (level != null && level >= 6 && inventory_size > 0) {
                items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell", "button");
                    put("type", "open_bingo");
                    put("loc_id", R.string.open_bingo);
                    put("c_type", CellAdapter.CELL_BUTTON);
                }}));
            }

        } else {
            // An empty inventory gets its own header and a placeholder row instead.
            items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "header");
                put("type", "string");
                put("loc_id", R.string.inventory_empty_title);
                put("c_type", CellAdapter.CELL_HEADER);
            }}));
            items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "inv_empty_cell");
                put("type", "string");
                put("c_type", CellAdapter.CELL_INVENTORY);
            }}));
        }

        items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("cell", "header");
            put("type", "string");
            put("loc_id", R.string.equipment_title);
            put("c_type", CellAdapter.CELL_HEADER);
            put("hint", "equipment");
        }}));

        ArrayList e_names = DalvalioApp.heroState.equipment;
        for(Integer i = 0; i < e_names.size(); i++) {
            // Slots 0 to 6 become plain rows; from index 7 on, rows carry the relic_examine hint.
            // Rows store only the slot index, not the equipment object.
            if (i < 7) {
                final Integer f = i;
                items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell", "equip_cell");
                    put("type", "string");
                    put("index", f);
                    put("c_type", CellAdapter.CELL_EQUIPMENT);
                }}));
            }
            else { // artifacts
                final Integer f = i;
                items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell", "equip_cell");
                    put("type", "string");
                    put("index", f);
                    put("c_type", CellAdapter.CELL_EQUIPMENT);
                    put("hint", "relic_examine");
                }}));
            }
        }

        // A waiting request is retried after each rebuild; it is cleared whether or not the
        // artifact was found, and a miss shows a toast.
        if (pendingArtifact != null) {
            if (!tryActivateArtifact(pendingArtifact))
                Toaster.show(getActivity(), getString(R.string.artifact_not_found), Toaster.ToastDuration.Long);
            pendingArtifact = null;
        }
    }

    @Override
    public void onHintClick(Map item) {
        // Only rows that carry a hint key react: the two headers with an inventory and the
        // artifact rows.
        if(item != null && item.get("hint") != null) {
            requestHint((String) item.get("hint"));
        }
    }
    @Override
    protected void loadItems() {

        // Instead of loading, this registers one receiver for both "hero_update" and "activate".
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(action.equals("hero_update")) {
                    // Updates that carry neither an inventory nor an equipment extra (both default
                    // to -1 here) are ignored.
                    if (intent.getIntExtra("inventory", -1) == -1 && intent.getIntExtra("equipment", -1) == -1)
                        return;
                    prepareItems();
                    if (adapter != null) {
                        adapter.setItems(items);

                        // A second retry, done only once the adapter has been given the new rows.
                        if (getPendingArtifact() != null) {
                            if (!tryActivateArtifact(getPendingArtifact()))
                                Toaster.show(getActivity(), getString(R.string.artifact_not_found), Toaster.ToastDuration.Long);
                            setPendingArtifact(null);
                        }
                    }
                } else if(action.equals("activate")) {
                    String artifact = intent.getStringExtra("artifact");
                    // If the named artifact isn't held yet, the request is kept for a later hero
                    // update.
                    if (artifact != null && !tryActivateArtifact(artifact)) {
                        setPendingArtifact(artifact);
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(getHostActivity()).registerReceiver(receiver, new IntentFilter("hero_update"));
        LocalBroadcastManager.getInstance(getHostActivity()).registerReceiver(receiver, new IntentFilter("activate"));
    }

    @Override
    public void onLoaderReset(Loader<JSONObject> loader) {
    }

    static void setActivateResponse(InventoryFragment f, JSONObject resp) {
        f.activateResponse = resp;
    }

    static void setPendingArtifact(String artifact) {
        InventoryFragment.pendingArtifact = artifact;
    }

    static String getPendingArtifact() { return InventoryFragment.pendingArtifact; }

    /**
     * Linear search by exact name: the first match opens its dialog and returns true; otherwise it
     * returns false and does nothing else.
     */
    Boolean tryActivateArtifact(String artifact) {
        int invSize = DalvalioApp.heroState.inventory.size();
        for (Integer i = 0; i < invSize; i++) {
            Map item = (Map) DalvalioApp.heroState.inventory.get(i);
            final String name = (String) item.get("name");
            if (name.equals(artifact)) {
                showArtifactDialog(item);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int which = item.getItemId();

        // Group 3 marks the entries added by addContextMenuItems; anything else is declined.
        if (item.getGroupId() != 3) // Make sure it's our view
            return false;

        switch(which) {
            // filter is the row saved when the menu was built. The matches are placed in
            // CraftDialog's static inventory before the dialog is shown, and the item's name goes
            // in its arguments.
            case 24: // craft item
                if (filter != null) {
                    Map<String, Object> citem = (Map<String, Object>) filter.get("object");
                    if (citem != null) {
                        String cname = (String) citem.get("name");

                        ArrayList gear = findMatchingItems(cname);
                        JSONArray jgear = new JSONArray(gear);

                        final CraftDialog craftDialog = new CraftDialog();
                        CraftDialog.inventory = gear;

                        Bundle args = new Bundle();
                        args.putString("craft_item", cname);
                        craftDialog.setArguments(args);
                        craftDialog.show(getSupportFragmentManager(), "crafting_dialog");
                        return true;
                    }
                }
        }
        // Ids other than 24, and a craft request without a filter row or item, fall through to the
        // base class.
        return super.onContextItemSelected(item);
    }

    /**
     * Only items with an activate_by_user or activate_on_arena key get a dialog. The checks run in
     * this order: a user-activated item during an arena fight, an arena-only item outside the
     * arena, and an arena-only item in a dungeon fight each add a note and an OK button.
     * Otherwise, if hasGodpower accepts the cost, an activate or cancel prompt is shown; failing
     * that, the cost is shown with a button that only closes the dialog.
     */
    void showArtifactDialog(Map item) {
        Boolean abu = (Boolean) item.get("activate_by_user");
        Boolean aoa = (Boolean) item.get("activate_on_arena");
        Integer ngp = (Integer) item.get("needs_godpower");
        String descr = (String) item.get("description");
        if (abu != null || aoa != null) {
            final String name = (String) item.get("name");
            String fight_type = DalvalioApp.heroState.getString("fight_type");
            DialogInterface.OnClickListener doNothing = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // do nothing
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity())
                .setMessage(descr);
            if (DalvalioApp.heroState.getBool("arena_fight") && (abu != null && abu != false)) {
                builder.setMessage(descr + getContext().getString(R.string.artifact_not_on_arena)).
                        setNeutralButton(R.string.button_ok, doNothing);
            } else if (!DalvalioApp.heroState.getBool("arena_fight") && (aoa != null && aoa != false)) {
                builder.setMessage(descr + getContext().getString(R.string.artifact_only_on_arena)).
                        setNeutralButton(R.string.button_ok, doNothing);
            } else if (DalvalioApp.heroState.getBool("arena_fight") && (aoa != null && aoa != false) && (fight_type != null && fight_type.equals("dungeon"))) {
                builder.setMessage(descr + getContext().getString(R.string.artifact_in_dungeon)).
                        setNeutralButton(R.string.button_ok, doNothing);
            } else if (DalvalioApp.heroState.hasGodpower(ngp)) {
                // prompt to activate
                String message = ngp == 0 ?
                    String.format(getContext().getString(R.string.activate_free_prompt), descr) :
                    String.format(getContext().getString(R.string.activate_cost_prompt), descr, ngp);
                builder.setMessage(message).
                        setPositiveButton(R.string.button_activate, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Confirming starts the activation loader through useItem for this
                                // item name.
                                useItemFromDialog(InventoryFragment.this, name);
                            }
                        }).
                        setNegativeButton(R.string.button_cancel, doNothing);
            } else {
                builder.setMessage(String.format(getContext().getString(R.string.activate_cost_prompt), descr, ngp));
                builder.setNeutralButton(R.string.button_not_enough_godpower, doNothing);
            }
            builder.show();
        }
    }

    static void useItemFromDialog(InventoryFragment f, String itemName) {
        f.useItem(itemName);
    }

    private void useItem(String itemName) {
        Bundle b = new Bundle();
        b.putString("item_name", itemName);
        // The item name travels in the Bundle under "item_name", the key onCreateLoader reads.
        startLoader(loaderId, b, this);
    }

    @Override
    public Boolean usesSwipeRefresh() { return true; };

    @Override
    public void onLoadFinished(Loader<JSONObject> loader, JSONObject result) {
        Context context = getHostActivity();
        // The result parameter is not used; success is read from activateResponse and cleared
        // after the toast so it shows once. A missing status gives an empty string, so any reply
        // other than "success" shows nothing.
        if (activateResponse != null && activateResponse.optString("status").equals("success")) {
            Toaster.show(context, context.getString(R.string.activate_success), Toaster.ToastDuration.Long);
            activateResponse = null;
        }
    }

    @Override
    public void onCellClick(View view, int pos, Map item) {
        // Positions that map past the end of items are ignored.
        if (mapPosition(pos) >= items.size())
            return;
        String cell = (String) item.get("cell");
        String type = (String) item.get("type");
        // Inventory rows open the artifact dialog; the bingo button opens the configured host's
        // news path with i=1 and the bingo fragment in GVBrowser.
        if (cell.equals("inv_cell")) {
            Map<String, Object> io = (Map<String, Object>) item.get("object");
            showArtifactDialog(io);
        }
        else if(type.equals("open_bingo")) {
            Uri.Builder builder =
                new Uri.Builder()
                    .scheme(AppConfig.scheme)
                    .authority(AppConfig.getHost())
                    .appendPath("news")
                    .appendQueryParameter("i", "1")
                    .fragment("bingo");
            String url = builder.build().toString();
            GVBrowser.launchBrowser(getHostActivity(), url);
        }
    }

    @Override
    public Loader<JSONObject> onCreateLoader(int id, final Bundle args) {
        // The activation call runs on the loader's background thread, and the response is also
        // stored for onLoadFinished.
        AsyncTaskLoader jl = new AsyncTaskLoader<JSONObject>(getHostActivity()) {
            @Override
            public JSONObject loadInBackground() {
        JSONObject jActivate = MobApi.activateItem(args.getString("item_name"));
                setActivateResponse(InventoryFragment.this, jActivate);
                return jActivate;
            }
        };
        // forceLoad starts the work at once instead of waiting for onStartLoading.
        jl.forceLoad();
        return jl;
    }

    @Override
    public void addContextMenuItems(ContextMenu menu, int pos) {
        if (pos >= items.size())
            return;

        // The chosen row is kept in filter so that onContextItemSelected can find the item later.
        filter = items.get(pos);
        String cell = (String) filter.get("cell");
        if (cell.equals("inv_cell") || cell.equals("equip_cell")) {
            // Ids 0, 21 and 1 are not matched by this class's switch and go to the base class.
            menu.add(3, 0, 0, getText(R.string.cell_menu_first));
            menu.add(3, 21, 0, getText(R.string.cell_menu_second));
            menu.add(3, 1, 0, getText(R.string.cell_menu_third));

            // Crafting is offered only outside arena fights, and only when at least one matching
            // item exists.
            if (cell.equals("inv_cell") && !DalvalioApp.heroState.getBool("arena_fight")) {

                Map<String, Object> item = (Map<String, Object>) filter.get("object");
                String name = (String) item.get("name");

                ArrayList<Map> imatching = findMatchingItems(name);

                if (imatching.size() > 0)
                    menu.add(3, 24, 0, getText(R.string.craft_items));
            }

            // Inventory rows may get the trophy action and equipment rows the weapon action, each
            // only when heroState reports it available.
            if (cell.equals("inv_cell") && DalvalioApp.heroState.isAvailable("trophy"))
                menu.add(3, 9, 0, getText(R.string.trophy_action));
            else if (cell.equals("equip_cell") && DalvalioApp.heroState.isAvailable("equip_weapon"))
                menu.add(3, 10, 0, getText(R.string.weapon_action));
        }
    }
}
