/*
 * Shows the hero's duel record per opponent, parsed from a JSON string passed in the fragment
 * arguments under "response". onCreateDialog turns "fights_list" into maps and buildCells converts
 * them into CellAdapter rows. The list view comes from ListDialogFragment's createListView.
 * Tapping an opponent row opens that opponent's profile, and a neutral button for the last fight
 * is added only when the response flags it.
 */
package ru.dalvalio.android4.base.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalvalio.android4.base.activities.GVBrowser;
import app.util.JsonConverter;
import app.achievements.AppConfig;
import app.achievements.CellAdapter;
import app.achievements.DalvalioApp;
import app.achievements.R;

public class DuelsHistoryDialog extends ListDialogFragment {

    private ArrayList<Map> fights;
    CellAdapter adapter;
    private ArrayList cells = new ArrayList();

    /**
     * Needs fights to be set first and clears the cells, so repeated calls do not duplicate rows.
     * With no fights, one disabled centred message is the only cell and no footer is added.
     * Otherwise each fight gives a "won / lost" row, for example 5 and 2 giving "5 / 2", followed
     * by the footer.
     */
    void buildCells() {
        cells.clear();
        if (fights.size() == 0) {
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() { {
                put("cell", "center_text");
                put("type", "string");
                put("value", DalvalioApp.getContext().getString(R.string.duels_empty));
                put("click_disabled", 1);
            } } ));
        } else {
            for (Map fight: fights) {
                final String name = (String) fight.get("name");
                final String score = String.format("%d / %d", (Integer)fight.get("duels_won"), (Integer)fight.get("duels_lost"));
                cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell", "wl_cell");
                    put("type", "string");
                    put("title", name);
                    put("value", score);
                    put("tap", true);
                }}));
            }

            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() { {
                put("cell", "footer");
                put("type", "string");
                put("loc_id", R.string.duels_footer);
                put("c_type", CellAdapter.CELL_TYPE_16);
            } } ));
        }
    }

    @Override
    public void onCellClick(View view, int position, Map dict) {
        // Fight rows come first, so a position maps straight to a fight. The footer sits at
        // fights.size() and the empty message sits at 0 with no fights, so both fail this check
        // and do nothing.
        if( position < fights.size()) {
            Map fight= fights.get(position);
            GVBrowser.openProfile(getActivity(), (String)fight.get("username"));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The order matters: fights must be parsed before buildCells runs, and the cells must be
        // built before the adapter receives them.
        String response = getArguments().getString("response");
        try {
            JSONObject responseObj = new JSONObject(response);
            JSONArray fightsJSON = responseObj.getJSONArray("fights_list");
            fights = (ArrayList) JsonConverter.toList(fightsJSON);

            buildCells();

            adapter = new CellAdapter(getActivity(), cells, this);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.duels_title);
            builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // close
                }
            });

            builder.setView(createListView(adapter));
            // optBoolean gives false when the key is missing, so the neutral button appears only
            // when the flag is explicitly true.
            if( responseObj.optBoolean("last_fight_available")) {
                builder.setNeutralButton(R.string.last_fight, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        GVBrowser.openPage(getActivity(), AppConfig.getHost(), "/hero/last_fight");
                    }
                });
            }

            Dialog dia = builder.create();
            dia.setCanceledOnTouchOutside(true);
            return dia;
        } catch (JSONException e) {
            return null;
        }
    }
}
