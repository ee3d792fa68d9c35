/*
 * Lists the hero's pets in a dialog, one row per slot up to pets_max, and lets the user act on a
 * pet through a context menu. onCreateDialog takes pets and pets_max from DalvalioApp.heroState
 * and builds the rows once. A tap stores the row position and opens the context menu, whose items
 * restore, release, open a pet page or copy the pet's text. Restore and release each show a
 * confirmation shaped by hero checks, then send a god command on a background AsyncTask whose
 * reply may dismiss the dialog and show a message from the server.
 */
package ru.dalvalio.android4.base.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.achievements.AppConfig;
import app.achievements.DalvalioApp;
import app.achievements.CellAdapter;
import app.achievements.HeroData;
import app.achievements.MobApi;
import app.achievements.R;
import ru.dalvalio.android4.base.activities.GVBrowser;
import app.util.AppHelpers;
import app.util.Toaster;

public class PetsDialog extends ListDialogFragment {
    /**
     * Set from the hero's pet list in onCreateDialog; each element is read as a Map with pet_name,
     * pet_class, pet_level and ra. Its index order matches the row order, since pets fill the
     * first slots.
     */
    private ArrayList pets;
    /**
     * Number of slot rows to draw, read from the hero's pets_max.
     */
    private Integer petsMax;

    public final Integer menuGroupId = 0;

    /**
     * Row maps handed to CellAdapter, built once in onCreateDialog.
     */
    ArrayList cells = new ArrayList();

    /**
     * Sends release_pet or restore_pet with the pet's name and class as form data. action_type
     * picks the command, and any value other than release_pet sends restore_pet.
     */
    private class PetActionTask extends AsyncTask<Bundle, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Bundle... params) {
            Bundle bandle = params[0];
            String petName = bandle.getString("pet_name");
            String petClass = bandle.getString("pet_class");
            String actionType = bandle.getString("action_type");

            HashMap formData = new HashMap();
            formData.put("name", petName);
            formData.put("class", petClass);

            return actionType.equals("release_pet")
                   ? MobApi.sendGodCommand("release_pet", formData)
                   : MobApi.sendGodCommand("restore_pet", formData);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            if (response != null) {
                String status = response.optString("status", "");

                // Success closes the whole pets dialog; any other status leaves it open.
                if (status.equals("success")) {
                    PetsDialog.this.dismiss();
                }

                // The display_string toast is shown for any status, failures included. optString
                // gives an empty string when the key is missing, and then no toast is shown.
                String displayString = response.optString("display_string");

                if ((displayString != null) && (displayString.length() > 0)) {
                    Toaster.show(DalvalioApp.getContext(), displayString, Toaster.ToastDuration.Long);
                }
            } else {
                Toaster.show(DalvalioApp.getContext(), DalvalioApp.getContext().getString(R.string.request_failed), Toaster.ToastDuration.Long);
            }
        }
    }

    /**
     * Chooses one message by priority: blocked when the a_cmd flag is true, then not enough
     * godpower below 50, then by ra. Only ra -1 keeps the OK button; any other ra shows the wait
     * text with ra and offers Cancel only. When all checks pass but ra is null, message stays null
     * and no dialog appears.
     */
    private void showReleaseDialog(final Map pet) {
        final String petName = (String)pet.get("pet_name");
        final String petClass = (String)pet.get("pet_class");
        final Integer ra = (Integer)pet.get("ra");

        String message = null;
        Boolean disablePositiveButton = false;

        // getFlag may return null, which is handled the same as false.
        Boolean arenaFlag = DalvalioApp.heroState.getFlag("a_cmd");

        if ((arenaFlag != null) && (arenaFlag)) {
            message = getString(R.string.action_blocked);
            disablePositiveButton = true;
        } else if (! DalvalioApp.heroState.hasEnoughGodpower(50)) {
            message = getString(R.string.not_enough_godpower);
            disablePositiveButton = true;
        } else if (ra != null) {
            if (ra == -1) {
                message = String.format(getString(R.string.release_pet_confirm));
            } else {
                message = String.format(getString(R.string.release_pet_wait_format), ra);
                disablePositiveButton = true;
            }
        }

        if (message != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Do nothing.
                    }
                });

            // Blocked cases get only Cancel, so the release command cannot be sent from them.
            if (! disablePositiveButton) {
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        doReleasePet(petName, petClass);
                    }
                });
            }

            builder.show();
        }
    }

    /**
     * Works like showReleaseDialog but has no ra check, so a dialog always appears. It shows
     * blocked or low-godpower text with Cancel only, or else a confirmation naming the pet.
     */
    private void showRestoreDialog(final Map pet) {
        final String petName = (String)pet.get("pet_name");
        final String petClass = (String)pet.get("pet_class");

        String message;
        Boolean disablePositiveButton = false;

        Boolean arenaFlag = DalvalioApp.heroState.getFlag("a_cmd");

        if ((arenaFlag != null) && (arenaFlag)) {
            message = getString(R.string.action_blocked);
            disablePositiveButton = true;
        } else if (! DalvalioApp.heroState.hasEnoughGodpower(50)) {
            message = getString(R.string.not_enough_godpower);
            disablePositiveButton = true;
        } else {
            message = String.format(getString(R.string.restore_pet_confirm_format), petName);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setMessage(message)
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Do nothing.
                }
            });

        if (! disablePositiveButton) {
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    doRestorePet(petName, petClass);
                }
            });
        }

        builder.show();
    }

    /**
     * Both do* methods build the same Bundle and differ only in action_type, which PetActionTask
     * reads to pick the command.
     */
    private void doReleasePet(String petName, String petClass) {
        Bundle args = new Bundle();
        args.putString("pet_name", petName);
        args.putString("pet_class", petClass);
        args.putString("action_type", "release_pet");

        new PetActionTask().execute(args);
    }

    private void doRestorePet(String petName, String petClass) {
        Bundle args = new Bundle();
        args.putString("pet_name", petName);
        args.putString("pet_class", petClass);
        args.putString("action_type", "restore_pet");

        new PetActionTask().execute(args);
    }

    /**
     * Joins name and class, and adds a formatted level only when pet_level is an Integer other
     * than -1. For example, name A, class B and level -1 give "A, B". The result is used both as
     * the row text and as the copied text.
     */
    protected String formatPetName(Map pet) {
        String petName = (String)pet.get("pet_name");
        String petClass = (String)pet.get("pet_class");
        Object petLevel = pet.get("pet_level");

        String result;

        if (petLevel instanceof Integer && ((Integer)petLevel != -1)) {
            String levelString = String.format(getString(R.string.pet_level_format), petLevel);

            result = String.format("%s, %s, %s", petName, petClass, levelString);
        } else {
            result = String.format("%s, %s", petName, petClass);
        }

        return result;
    }

    void buildCells() {
        cells.clear();

        // With no pets, a single no_pets row replaces all the slots, whatever petsMax is.
        if (pets.size() == 0) {
            cells.add(Collections.unmodifiableMap(new HashMap() {{
                put("cell", "center_text");
                put("type", "string");
                put("value", DalvalioApp.getContext().getString(R.string.no_pets));
                put("c_type", CellAdapter.CELL_TYPE_13);
                put("click_disabled", 1);
            }}));
        } else {
            // Draws one row per slot: indices below pets.size() show a pet, and higher ones show
            // an empty-slot row. For example, petsMax 3 with one pet gives one pet row and two
            // empty rows. Pets past petsMax get no row.
            for (int i = 0; i < petsMax; ++i) {
                if (i >= pets.size()) {
                    cells.add(Collections.unmodifiableMap(new HashMap() {{
                        put("cell", "center_text");
                        put("type", "string");
                        put("value", DalvalioApp.getContext().getString(R.string.empty_pet_slot));
                        put("c_type", CellAdapter.CELL_TYPE_13);
                        put("click_disabled", 1);
                    }}));
                } else {
                    final String petName = formatPetName((Map)pets.get(i));

                    cells.add(Collections.unmodifiableMap(new HashMap() {{
                        put("cell", "left_text");
                        put("type", "string");
                        put("value", petName);
                        // Pet rows carry tap and no click_disabled key, unlike the placeholder
                        // rows.
                        put("tap", true);
                    }}));
                }
            }
        }
    }

    @Override
    public void onCellClick(View v, int resId, Map cellData) {
        // Stores the tapped position in the inherited listener field before opening the menu,
        // because onCreateContextMenu reads the pet index from it.
        listener = new CellAdapter.PositionInfo(resId, v.getId());

        getActivity().openContextMenu(v);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        int itemIndex = listener.position;

        // Row indices at or past pets.size() belong to empty slots and get no menu items.
        if (itemIndex < pets.size()) {
            final Map pet = (Map)pets.get(itemIndex);

            menu.add(menuGroupId, 0, 0, getText(R.string.menu_restore_pet));
            menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    PetsDialog.this.showRestoreDialog(pet);
                    return true;
                }
            });

            // addedItems tracks the index of the next item, so getItem reaches the one just added.
            // Item ids are fixed at 0 to 3, but positions shift down by one when release is left
            // out. For example, with ra null, info sits at index 1 and copy at index 2.
            int addedItems = 1;

            // Release is offered only when the pet has an ra value; showReleaseDialog then decides
            // what to show from that value.
            if ((Integer)pet.get("ra") != null) {
                menu.add(menuGroupId, 1, 0, getText(R.string.menu_release_pet));
                menu.getItem(addedItems).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        PetsDialog.this.showReleaseDialog(pet);
                        return true;
                    }
                });

                ++addedItems;
            }

            menu.add(menuGroupId, 2, 0, getText(R.string.menu_pet_info));
            menu.getItem(addedItems).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    String petClass = (String)pet.get("pet_class");
                    // The pet's class becomes the path on the alternate host; for example, class B
                    // gives /B.
                    String urlSuffix = String.format("/%s", petClass);
                    GVBrowser.openUrl(PetsDialog.this.getActivity(), AppConfig.getAlternateHost(), urlSuffix);

                    return true;
                }
            });

            ++addedItems;

            menu.add(menuGroupId, 3, 0, getText(R.string.menu_copy));
            menu.getItem(addedItems).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Copies the same text that the row shows.
                    AppHelpers.copyToClipboard(formatPetName(pet));

                    return true;
                }
            });
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        HeroData hero = DalvalioApp.heroState;

        // pets and petsMax must be set before buildCells runs, since buildCells and the context
        // menu read these fields.
        pets = hero.pets;
        petsMax = hero.getInt("pets_max");

        buildCells();

        CellAdapter adapter = new CellAdapter(this.getActivity(), cells, this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity()).setTitle(R.string.pets_title);
        // No-op listener, so the button just closes the dialog.
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Do nothing.
            }
        });
        builder.setView(createListView(adapter));

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }
}
