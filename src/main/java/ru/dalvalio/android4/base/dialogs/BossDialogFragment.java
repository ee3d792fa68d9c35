/*
 * Shows the boss screen as a list dialog built from a server JSON reply passed in the "response"
 * argument, and turns taps and long-press menu choices into server commands. onCreateDialog fills
 * the shared cells list in a fixed order: summon rows and their footer, replace rows, the progress
 * row, part rows, then the boss name or an absence hint. The click and menu handlers read rows
 * back by list position. Each action asks for confirmation first. Then awakeBoss, deletePart,
 * replaceBoss or summonBoss packs a command Bundle for CommandTask, which calls MobApi off the
 * main thread and closes the dialog on success.
 */
package ru.dalvalio.android4.base.dialogs;

import android.app.Dialog;
import android.content.Context;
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.achievements.DalvalioApp;
import app.achievements.CellAdapter;
import app.achievements.MobApi;
import app.achievements.R;
import ru.dalvalio.android4.base.activities.ImageShareActivity;
import app.util.AppHelpers;
import app.util.JsonConverter;
import app.util.Toaster;
import app.util.Toaster.ToastDuration;

public class BossDialogFragment extends ListDialogFragment {

    /**
     * Confirmation message for waking the boss, taken from the reply's "confirm" field in
     * onCreateDialog and shown when an awake_boss button row is tapped.
     */
    private String confirmText = "";

    /**
     * Set from "c_e" in onCreateDialog; when true and a boss name is present, an awake button row
     * is added.
     */
    private Boolean canAwake = false;

    /**
     * Row maps in display order; positions from the adapter and from listener.position are indexes
     * into this list. Keys: "cell" is the row kind the context menu checks, "type" picks the tap
     * action, "c_type" the adapter layout, "object" the raw server entry.
     */
    private ArrayList cells = new ArrayList();

    // the position of the first row of the bosses that can replace the current one
    private int replaceStart = 0;

    /**
     * Dispatches a tapped row by its "type"; a null cell is ignored. Summon rows pass the list
     * position unchanged, while replace rows subtract replaceStart, so with replaceStart 3 a tap
     * on position 4 sends index 1.
     */
    @Override
    public void onCellClick(View target, int position, Map cell) {
        if(cell != null) {
            String type = (String) cell.get("type");

            if(type.equals("summon_boss")) {
                showSummonBossDialog(cell, position);
            }
            else if(type.equals("replace_boss")) {
                showReplaceBossDialog(cell, position - replaceStart);
            }
            else if(type.equals("awake_boss")) {
                // Waking has no local precondition; the message is the server-supplied confirmText
                // and only Yes sends the command.
                AlertDialog.Builder confirmDialog = new AlertDialog.Builder(getActivity());
                confirmDialog.setMessage(confirmText)
                             .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                 public void onClick(DialogInterface dialog, int id) {}
                             });
                confirmDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        awakeBoss();
                    }
                });
                confirmDialog.show();
            }
            else if(type.equals("part_cell")) {
                // Part entries are [name, note, title]; an empty title means the part is hidden,
                // and hidden parts cannot be deleted, so tapping one does nothing.
                Boolean untitled = false;

                ArrayList obj = (ArrayList) cell.get("object");
                String name = (String) obj.get(0);
                String title = (String) obj.get(2);
                if(title.length() == 0){
                    title = getString(R.string.upcase_hidden);
                    untitled = true;
                }

                if(!untitled) {
                    showDeletePartDialog(name, title);
                }
            }
        }
    }

    private void showDeletePartDialog(final String partName, String partTitle) {
        // The hero state must report enough godpower for 50, otherwise a long toast explains the
        // refusal and no dialog appears.
        if(!DalvalioApp.heroState.hasEnoughGodpower(50)) {
            Toaster.show(DalvalioApp.getContext(), getString(R.string.delete_part_denied), ToastDuration.Long); return;
        }
        // The confirm resource is a format string filled with the part's shown title.
        final String msg = String.format(getString(R.string.delete_part_confirm), partTitle);
        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(getActivity());
        confirmDialog.setMessage(msg)
                     .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int id) {}
                     });
        confirmDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Only the part name, entry 0 of the object, is sent to the server; the title is
                // just for display.
                deletePart(partName);
            }
        });
        confirmDialog.show();
    }

    /**
     * Entry 2 of the boss object is the Boolean instant flag; only instant replacements get a
     * confirmation dialog, others only show the denial toast. The index is already relative to
     * replaceStart when it arrives here.
     */
    private void showReplaceBossDialog(Map cell, final int index) {
        ArrayList obj = (ArrayList) cell.get("object");
        Boolean instant = (Boolean) obj.get(2);

        if(instant) {
            final String msg = getString(R.string.replace_boss_confirm);
            AlertDialog.Builder confirmDialog = new AlertDialog.Builder(getActivity());
            confirmDialog.setMessage(msg)
                         .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int id) {}
                         });
            confirmDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    replaceBoss(index);
                }
            });
            confirmDialog.show();
        }
        else {
            Toaster.show(DalvalioApp.getContext(), getString(R.string.replace_boss_denied), ToastDuration.Long);
        }
    }

    /**
     * Same flow as replacement, but for summoning; the index is used exactly as the caller passed
     * it.
     */
    private void showSummonBossDialog(Map cell, final int index) {
        ArrayList obj = (ArrayList) cell.get("object");
        Boolean instant = (Boolean) obj.get(2);

        if(instant) {
            final String msg = getString(R.string.summon_boss_confirm);
            AlertDialog.Builder confirmDialog = new AlertDialog.Builder(getActivity());
            confirmDialog.setMessage(msg)
                         .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int id) {}
                         });
            confirmDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    summonBoss(index);
                }
            });
            confirmDialog.show();
        }
        else {
            Toaster.show(DalvalioApp.getContext(), getString(R.string.summon_boss_denied), ToastDuration.Long);
        }
    }

    /**
     * Builds the long-press menu for the row at listener.position. Part and boss rows get copy,
     * share-image and share items with ids 1, 3 and 2; MenuItemClickHandler switches on these ids,
     * not on their order.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        int position = listener.position;
        Map cell = (Map) cells.get(position);
        String cellName = (String) cell.get("cell");
        String cellType = (String) cell.get("type");

        if(cellName.equals("part_cell") || cellName.equals("boss_cell")) {
            menu.add(0, 1, 0, getText(R.string.menu_copy));
            menu.add(0, 3, 0, getText(R.string.menu_share_image));
            menu.add(0, 2, 0, getText(R.string.menu_share));
            // getItem works by index in insertion order, so indexes 0 to 2 here are copy,
            // share-image and share.
            menu.getItem(0).setOnMenuItemClickListener(new MenuItemClickHandler());
            menu.getItem(1).setOnMenuItemClickListener(new MenuItemClickHandler());
            menu.getItem(2).setOnMenuItemClickListener(new MenuItemClickHandler());
        }

        if(cellName.equals("part_cell")) {
            ArrayList obj = (ArrayList) cell.get("object");
            String title = (String) obj.get(2);

            // Only titled parts get a delete item, matching the rule that hidden parts cannot be
            // deleted; it is the fourth item, hence index 3.
            if(title.length() > 0){
                menu.add(0, 4, 0, getText(R.string.menu_delete_part));
                menu.getItem(3).setOnMenuItemClickListener(new MenuItemClickHandler());
            }
        }
        else if(cellType.equals("summon_boss")) {
            // The summon item likewise follows the three shared items, so it sits at index 3.
            menu.add(0, 5, 0, getText(R.string.submenu_summon_boss));
            menu.getItem(3).setOnMenuItemClickListener(new MenuItemClickHandler());
        }
    }

    /**
     * Handles every item of this menu. All of them are in group 0; any other group returns false
     * and is left unhandled here. The row is re-read from cells at listener.position, since the
     * menu item itself carries only its id.
     */
    private class MenuItemClickHandler implements MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            int order = listener.position;
            int group = menuItem.getGroupId();

            if(group == 0) {
                Map cell = (Map) cells.get(order);
                Boolean untitled = false;

                if(cell != null) {
                    String name = null;
                    String title = "";
                    String clData = null;

                    String cellName = (String) cell.get("cell");
                    if(cellName.equals("part_cell")) {
                        ArrayList obj = (ArrayList) cell.get("object");

                        name = (String) obj.get(0);
                        String note = (String) obj.get(1);
                        title = (String) obj.get(2);

                        // Hidden parts are still copied and shared under the hidden label, but
                        // untitled blocks deletion in case 4.
                        if(title.length() == 0){
                            title = getString(R.string.upcase_hidden);
                            untitled = true;
                        }
                        // Part text joins note and title, e.g. note "A" and title "B" give "A: B".
                        clData = String.format("%s: %s", note, title);

                    }
                    else {
                        // Boss rows share their display title, which already includes the chance,
                        // e.g. "Name (40%)".
                        clData = (String) cell.get("title");
                    }

                    switch(menuItem.getItemId()) {
                        case 1: {
                            AppHelpers.copyToClipboard(clData);
                        }
                        break;

                        case 2: {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                            // The text is wrapped in share_text_format and offered through the
                            // system chooser, titled with the share menu label.
                            intent.putExtra(Intent.EXTRA_TEXT, String.format(getText(R.string.share_text_format).toString(), clData));
                            startActivity(Intent.createChooser(intent, getString(R.string.menu_share)));
                        }
                        return true;

                        case 3: {
                            // ImageShareActivity receives the same text under the "text" extra.
                            Intent intent = new Intent(getActivity(), ImageShareActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("text", clData);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                        return true;

                        case 4: {
                            // Goes through showDeletePartDialog, so the godpower check and the
                            // confirmation still apply.
                            if(!untitled) showDeletePartDialog(name, title);
                        }
                        return true;

                        case 5: {
                            // Uses the menu row position as the summon index, the same value a tap
                            // on that row would send.
                            showSummonBossDialog(cell , order);
                        }
                        return true;

                        case 6: {
                            // Opens the hints dialog for the "first_boss_part" hint through the
                            // activity's support fragment manager.
                            Bundle bundle = new Bundle();
                            bundle.putString("hint_id", "first_boss_part");
                            androidx.fragment.app.FragmentManager fm = getActivity().getSupportFragmentManager();
                            HintsDialog hintsDialog = new HintsDialog();
                            hintsDialog.setArguments(bundle);
                            hintsDialog.show(fm, "game_hints_dialog");
                        }
                        break;
                    }
                }
                // Any group-0 item counts as handled, including unmatched ids and a null row.
                return true;
            }
            return false;
        }
    }

    /**
     * Each command method builds a Bundle with "cmd" plus its arguments and starts a new
     * CommandTask; an AsyncTask instance can execute only once, so one is created per call.
     */
    public void awakeBoss() {
        Bundle bundle = new Bundle();
        bundle.putString("cmd", "awake_boss");
        new CommandTask().execute(bundle);
    }

    public void deletePart(String name) {
        Bundle bundle = new Bundle();
        bundle.putString("cmd", "delete_part");
        bundle.putString("part", name);
        new CommandTask().execute(bundle);
    }

    /**
     * The "idx" here is the entry's position in the server's "s_s" list, as computed in
     * onCellClick.
     */
    public void replaceBoss(Integer index) {
        Bundle bundle = new Bundle();
        bundle.putString("cmd", "replace_boss");
        bundle.putInt("idx", index);
        new CommandTask().execute(bundle);
    }

    /**
     * The "idx" for summoning is the row position passed in by the tap or menu handler.
     */
    public void summonBoss(Integer index) {
        Bundle bundle = new Bundle();
        bundle.putString("cmd", "summon_boss");
        bundle.putInt("idx", index);
        new CommandTask().execute(bundle);
    }

    /**
     * Runs one server command. doInBackground calls the matching MobApi method on a worker thread
     * and returns a map holding "cmd" and "response"; onPostExecute then reacts on the main
     * thread.
     */
    private class CommandTask extends AsyncTask<Bundle, Void, HashMap> {

        @Override
        protected HashMap doInBackground(Bundle... params) {
            HashMap result = new HashMap();
            JSONObject response = null;
            Bundle bundle = params[0];
            String cmd = bundle.getString("cmd");
            result.put("cmd", cmd);
            // An unmatched cmd leaves response null, which onPostExecute reports as a failed
            // request.
            if(cmd.equals("delete_part")) {
                response = MobApi.deletePart(bundle.getString("part"));
            }
            else if(cmd.equals("awake_boss")) {
                response = MobApi.awakeBoss();
            }
            else if(cmd.equals("summon_boss")) {
                response = MobApi.summonBoss(bundle.getInt("idx"));
            }
            else if(cmd.equals("replace_boss")) {
                response = MobApi.replaceBoss(bundle.getInt("idx"));
            }
            result.put("response", response);
            return result;
        }

        @Override
        protected void onPostExecute(HashMap result) {
            // A null response, whatever its cause, shows the generic request_failed toast.
            JSONObject response = (JSONObject) result.get("response");
            if(response != null) {
                String cmd = (String) result.get("cmd");
                String status = response.optString("status");
                // Every known command closes the dialog on status "success".
                // dismissAllowingStateLoss is used because the task may finish after the host has
                // saved its state, when a plain dismiss would throw.
                if(cmd.equals("delete_part")) {
                    if(status.equals("success")) dismissAllowingStateLoss();
                }
                else if(cmd.equals("awake_boss") || cmd.equals("summon_boss") || cmd.equals("replace_boss")) {
                    if(status.equals("success")) dismissAllowingStateLoss();
                }
                // err_desc and desc are checked independently of status, so both, either or
                // neither may be toasted. optString returns "" for a missing key, so absent fields
                // show nothing.
                String errorDesc = response.optString("err_desc");
                if(errorDesc != null && errorDesc.length() > 0) {
                    Toaster.show(DalvalioApp.getContext(), errorDesc, ToastDuration.Long);
                }
                String desc = response.optString("desc");
                if(desc != null && desc.length() > 0) {
                    Toaster.show(DalvalioApp.getContext(), desc, ToastDuration.Long);
                }
            }
            else {
                Toaster.show(DalvalioApp.getContext(), DalvalioApp.getContext().getString(R.string.request_failed), ToastDuration.Long);
            }
        }

    }

    /**
     * Parses the "response" argument and appends rows to cells only when its status is "success";
     * otherwise, including when the JSON fails to parse and the exception is swallowed, the dialog
     * shows an empty list.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String responseJson = args.getString("response");

        JSONObject response = null;
        try {
            response = new JSONObject(responseJson);
        } catch(JSONException e) {}

        if(response != null && response.optString("status").equals("success")) {

            String progressValue = response.optString("p");
            String nameValue = response.optString("boss");
            // "pc" is the numeric progress for the bar and "p" the text shown with it; optInt
            // yields 0 when "pc" is missing.
            Integer pcValue = response.optInt("pc");
            confirmText = response.optString("confirm");
            canAwake = response.optBoolean("c_e");
            String brtValue = response.optString("brt");

            ArrayList<ArrayList> partsValue = null;
            JSONArray jsonArray = null;
            ArrayList<ArrayList> summonEasiest = null;
            ArrayList<ArrayList> summonStrongest = null;

            // "s_e" lists bosses that can be summoned, "s_s" bosses that can replace the current one
            try {
                // getJSONArray throws on a missing key, so if "res" is absent neither summon list
                // is read, and if "s_e" is absent "s_s" is skipped too; the catch leaves those
                // lists null.
                jsonArray = response.getJSONArray("res");
                JSONArray summonEasiestArray = response.getJSONArray("s_e");
                if(summonEasiestArray != null) summonEasiest = (ArrayList) JsonConverter.toList(summonEasiestArray);
                JSONArray summonStrongestArray = response.getJSONArray("s_s");
                if(summonStrongestArray != null) summonStrongest = (ArrayList) JsonConverter.toList(summonStrongestArray);
            } catch(JSONException e) {}

            if(summonEasiest != null) {
                boolean durationExists = false;

                // Each "s_e" entry is [name, chance, instant, duration in seconds or null].
                for (Object obj : summonEasiest) {
                    ArrayList<Object> objArray = (ArrayList<Object>) obj;

                    String value = (String) objArray.get(0);
                    final String bossName = value;

                    final Integer chance = (Integer) objArray.get(1);

                    final Boolean instant = (Boolean) objArray.get(2);

                    Integer duration = (Integer) objArray.get(3);
                    // Duration is rounded up to whole minutes: 3661 s gives ceil(61.02) = 62
                    // minutes, stored as 3720 s.
                    if(duration != null) duration = (int) (Math.ceil(duration / 60.0f)) * 60;

                    String title = String.format("%s (%d%%)", bossName, chance);
                    final String cellTitle = title;

                    // Only a duration strictly above 86400 s (24 hours) adds the increase-duration
                    // note to the footer.
                    if(duration != null && duration - 24*3600 > 0) durationExists = true;

                    // Instant bosses, and those without a duration, show "@" as their value; the
                    // others show the wait time.
                    value = "@";
                    if(!instant && duration != null) {
                        // Continuing the example, 3720 s gives hours 1 and minutes ceil(62 - 60) =
                        // 2, which are passed to hours_minutes_format.
                        int hours = duration / 3600;
                        int minutes = (int) (Math.ceil(duration / 60.0f - hours * 60));

                        String timeLabel = String.format(getString(R.string.hours_minutes_format), hours, minutes);
                        value = String.format(getString(R.string.summon_boss_time_format), timeLabel);
                    }
                    final String cellValue = value;
                    final ArrayList cellObject = objArray;
                    // The double-brace HashMap subclasses read the final locals copied just above,
                    // and unmodifiableMap keeps the handlers from altering a row.
                    cells.add(Collections.unmodifiableMap(new HashMap() {{
                        put("cell", "boss_cell");
                        put("type", "summon_boss");
                        put("c_type", CellAdapter.TYPE_VALUE);
                        put("object", cellObject);
                        put("title", cellTitle);
                        put("value", cellValue);
                    }}));

                    // A separate summon button row follows only when the value text is empty.
                    if (cellValue.equals("")) {
                        cells.add(Collections.unmodifiableMap(new HashMap() {{
                            put("cell", "button");
                            put("type", "summon_boss");
                            put("loc_id", R.string.submenu_summon_boss);
                            put("c_type", CellAdapter.TYPE_BUTTON);
                            put("object", cellObject);
                        }}));
                    }
                }

                String footer = getString(R.string.boss_footer);
                final String sumFooter = durationExists
                        ? String.format("%s %s", footer, getString(R.string.boss_footer_increase_duration))
                        : footer;

                // The footer is added only when "s_e" was read, and it comes before replaceStart
                // is taken.
                cells.add(Collections.unmodifiableMap(new HashMap() {{
                    put("cell", "footer");
                    put("type", "string");
                    put("value", sumFooter);
                    put("c_type", CellAdapter.TYPE_FOOTER);
                    put("click_disabled", 1);
                }}));
            }

            // Taken after all summon rows and their footer, so it marks the first row built from
            // "s_s". Each "s_s" entry, null or not, adds exactly one row, which keeps position -
            // replaceStart equal to the entry's index.
            replaceStart = cells.size();
            if(summonStrongest != null) {
                for (Object obj : summonStrongest) {
                    ArrayList<Object> objArray = (ArrayList<Object>) obj;
                    // A null entry becomes a non-clickable centered notice instead of a boss row,
                    // but it still takes its slot, so later indexes line up.
                    if(objArray == null) {
                        cells.add(Collections.unmodifiableMap(new HashMap() {{
                            put("cell", "center_text");
                            put("type", "string");
                            put("loc_id", R.string.boss_invintem);
                            put("c_type", CellAdapter.TYPE_CENTER_TEXT);
                            put("click_disabled", 1);
                        }}));
                        continue;
                    }
                    String value = (String) objArray.get(0);
                    final String bossName = value;

                    final Integer chance = (Integer) objArray.get(1);

                    final Boolean instant = (Boolean) objArray.get(2);

                    String title = String.format("%s (%d%%)", bossName, chance);
                    // The "name (chance%)" text is wrapped again in replace_boss_title_format.
                    title = String.format(getString(R.string.replace_boss_title_format), title);
                    final String cellTitle = title;

                    value = "@";
                    final String cellValue = value;

                    final ArrayList<Object> cellObject = objArray;
                    cells.add(Collections.unmodifiableMap(new HashMap() {{
                        put("cell", "boss_cell");
                        put("type", "replace_boss");
                        put("c_type", CellAdapter.TYPE_VALUE);
                        put("object", cellObject);
                        put("title", cellTitle);
                        put("value", cellValue);
                    }}));
                }
            }

            String title = getString(R.string.boss_progress_title);
            final String progressTitle = title;
            final String progressValue2 = progressValue;
            final Integer progress = pcValue;
            // The progress row is added on every successful reply, between the replace rows and
            // the parts.
            cells.add(Collections.unmodifiableMap(new HashMap() {{
                put("cell", "progress");
                put("type", "integer");
                put("c_type", CellAdapter.TYPE_PROGRESS);
                put("value", progressValue2);
                put("progress", progress);
                put("title", progressTitle);
                put("hint", "lab");
            }}));

            try {
                // If the conversion throws JSONException or gives null, an empty list is used and
                // no part rows are added.
                partsValue = (ArrayList) JsonConverter.toList(jsonArray);
            } catch(JSONException e) {}
            if(partsValue == null) {
                partsValue = new ArrayList<ArrayList>();
            }
            // Part rows show the note (entry 1) as the title and the title (entry 2) as the value,
            // with the hidden label standing in for an empty title.
            for(Object obj: partsValue) {
                ArrayList<Object> objArray = (ArrayList<Object>) obj;
                String value = (String) objArray.get(0);
                final String partName = value;

                value = (String) objArray.get(1);
                final String cellTitle = value;

                value = (String) objArray.get(2);
                if(value.length() == 0){
                    value = getString(R.string.upcase_hidden);
                }
                final String cellValue = value;
                final ArrayList cellObject = objArray;

                cells.add(Collections.unmodifiableMap(new HashMap() {{
                    put("cell", "part_cell");
                    put("type", "part_cell");
                    put("c_type", CellAdapter.TYPE_VALUE);
                    put("object", cellObject);
                    put("title", cellTitle);
                    put("value", cellValue);
                }}));

            }

            // A non-empty "boss" value shows the boss name. When canAwake holds, it also adds an
            // awake button and, if given, the "brt" text as a footer. Otherwise only a boss-absent
            // hint is shown.
            if(nameValue != null && nameValue.length() > 0) {
                cells.add(Collections.unmodifiableMap(new HashMap() {{
                    put("cell", "center_text");
                    put("type", "string");
                    put("value", nameValue);
                    put("c_type", CellAdapter.TYPE_CENTER_TEXT);
                    put("click_disabled", 1);
                }}));
                if(canAwake) {
                    cells.add(Collections.unmodifiableMap(new HashMap() {{
                        put("cell", "button");
                        put("type", "awake_boss");
                        put("loc_id", R.string.submenu_will_wake);
                        put("c_type", CellAdapter.TYPE_BUTTON);
                    }}));
                    if(brtValue != null && brtValue.length() > 0) {
                        final String brtValue2 = brtValue;
                        cells.add(Collections.unmodifiableMap(new HashMap() {{
                            put("cell", "footer");
                            put("type", "string");
                            put("value", brtValue2);
                            put("c_type", CellAdapter.TYPE_FOOTER);
                            put("click_disabled", 1);
                        }}));
                    }
                }
            }
            else {
                cells.add(Collections.unmodifiableMap(new HashMap() {{
                    put("cell", "center_text");
                    put("type", "string");
                    put("loc_id", R.string.boss_absent_hint);
                    put("c_type", CellAdapter.TYPE_CENTER_TEXT);
                    put("click_disabled", 1);
                }}));
            }
        }

        Context ctx = getActivity();
        CellAdapter adapter = new CellAdapter(ctx, cells, this);
        // Close has no listener, so it only dismisses; touching outside the dialog also cancels
        // it.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
                                         .setTitle(R.string.boss_dialog_title);
        builder.setPositiveButton(R.string.close, null)
               .setView(createListView(adapter));
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
