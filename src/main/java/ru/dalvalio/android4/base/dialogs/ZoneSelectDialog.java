/*
 * Searchable dialog listing time zones fetched from the server, and saving the one the user taps.
 * Creating the dialog builds the adapter over a placeholder cell, then starts ZonesLoader with 0;
 * a success response containing "zones" fills both lists and refreshes. Typing in the search field
 * filters by case-insensitive substring of name or offset, rebuilding the shared items list in
 * place. A tap stores the zone title and starts ZonesLoader with 1; a success response without
 * "zones" shows a toast, notifies the optional listener and dismisses.
 */
package ru.dalvalio.android4.base.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.achievements.CellAdapter;
import app.achievements.DalvalioApp;
import app.achievements.MobApi;
import app.achievements.R;
import app.util.JsonConverter;
import app.util.ResultCallback;
import app.util.SimpleTextWatcher;
import app.util.Toaster;

public class ZoneSelectDialog extends ListDialogFragment {
    /**
     * Full server list; after setZones, filteredZones points to this same list until a filter is
     * applied.
     */
    private ArrayList<Map> allZones = new ArrayList();
    private ArrayList<Map> filteredZones = new ArrayList();
    /**
     * Last applied filter text, compared case-insensitively to skip redundant filtering.
     */
    private String filter = "";
    private String selectedZone;
    CellAdapter adapter;
    private ArrayList items = new ArrayList();
    /**
     * Optional; called with the saved zone name after a successful save.
     */
    private ResultCallback<String> zonesListener;

    // 0 loads the zone list, any other value saves the selected zone
    private class ZonesLoader extends AsyncTask<Integer, Void, JSONObject> {
        protected JSONObject doInBackground(Integer... params) {
            if (params[0] == 0) {
                return MobApi.getTimezones();
            } else {
                return MobApi.setTimezone(ZoneSelectDialog.this.selectedZone);
            }
        }

        protected void onPostExecute(JSONObject data) {
            if (data != null) {
                try {
                    // Converted before the status check; a JSONException here ends the callback
                    // silently.
                    Map<String, Object> resultMap = JsonConverter.toMap(data);
                    // Responses without a success status are ignored without any message.
                    if (data.optString("status", "").equals("success")) {
                        // The presence of "zones" is what tells a load response apart from a save
                        // response.
                        if (data.has("zones")) {
                            ZoneSelectDialog.this.setZones((ArrayList) resultMap.get("zones"));
                            return;
                        }
                        ZoneSelectDialog.this.showToast(R.string.L1);
                        if (ZoneSelectDialog.this.zonesListener != null) {
                            ResultCallback<String> zonesListener2 = ZoneSelectDialog.this.zonesListener;
                            ZoneSelectDialog zoneSelectDialog = ZoneSelectDialog.this;
                            zonesListener2.onResult(zoneSelectDialog, zoneSelectDialog.selectedZone);
                        }
                        // An IllegalArgumentException thrown by dismiss is caught and ends the
                        // callback quietly.
                        try {
                            ZoneSelectDialog.this.dismiss();
                        } catch (IllegalArgumentException exception) {
                            return;
                        }
                    }
                } catch (JSONException e) {
                    return;
                }
            } else {
                // A null result shows a long error toast using the application context.
                Toaster.showText(DalvalioApp.getContext(), DalvalioApp.getContext().getString(R.string.g), Toaster.ToastDuration.Long);
            }
        }
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public ZoneSelectDialog withListener(ResultCallback<String> listener) {
        this.zonesListener = listener;
        return this;
    }

    private void setZones(ArrayList zones) {
        this.filteredZones = zones;
        this.allZones = zones;
        rebuildItems();
        // Needs the adapter, which onCreateDialog builds before starting the loader.
        this.adapter.refresh();
    }

    private void showToast(int resourceId) {
        Toaster.show(getActivity(), resourceId, Toaster.ToastDuration.Short);
    }

    public void filterZones(String filterText) {
        // Because of equalsIgnoreCase, changing only letter case, for example "eu" to "EU", keeps
        // the current results.
        if (!filterText.equalsIgnoreCase(this.filter)) {
            this.filter = filterText;
            ArrayList filtered = new ArrayList(this.allZones.size());
            // Empty text restores the full list by reference, not a copy.
            if (filterText.length() == 0) {
                filtered = this.allZones;
            } else {
                Iterator it = this.allZones.iterator();
                while (it.hasNext()) {
                    Map zone = (Map) it.next();
                    String name = (String) zone.get("name");
                    String offset = (String) zone.get("offset");
                    // Both sides are lowercased with the app locale; e.g. the filter "LON" matches
                    // a zone whose name contains "London".
                    if (name.toLowerCase(DalvalioApp.locale).contains(filterText.toLowerCase(DalvalioApp.locale)) || offset.toLowerCase(DalvalioApp.locale).contains(filterText.toLowerCase(DalvalioApp.locale))) {
                        filtered.add(zone);
                    }
                }
            }
            this.filteredZones = filtered;
            rebuildItems();
            this.adapter.refresh();
        }
    }

    void rebuildItems() {
        // Cleared in place because the adapter holds this same list object.
        this.items.clear();
        // With no zones, a single centred, click-disabled text cell stands in for the list.
        if (this.filteredZones.size() == 0) {
            final Context appContext = DalvalioApp.getContext();
            this.items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {
                {
                    put("cell", "center_text");
                    put("type", "string");
                    put("value", appContext.getString(R.string.K1));
                    put("c_type", CellAdapter.CENTER_TEXT);
                    put("click_disabled", Integer.valueOf(1));
                }
            }));
            return;
        }
        // One cell per zone, in list order, with the name as title and the offset as value.
        for (Map zone : this.filteredZones) {
            final String zoneName = (String) zone.get("name");
            final String offset = (String) zone.get("offset");
            this.items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {
                {
                    put("cell", "tz_cell");
                    put("type", "string");
                    put("title", zoneName);
                    put("value", offset);
                    put("c_type", CellAdapter.y);
                }
            }));
        }
    }

    @Override
    public void onCellClick(View v, int position, Map item) {
        String value = (String) item.get("title");
        // An empty title does nothing; otherwise the name is kept for the save request, which
        // reads selectedZone in the background.
        if (value.length() > 0) {
            this.selectedZone = value;
            new ZonesLoader().execute(new Integer[]{Integer.valueOf(1)});
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A fresh list each time the dialog is created, filled before the adapter wraps it.
        this.items = new ArrayList();
        rebuildItems();
        this.adapter = new CellAdapter(getActivity(), this.items, this);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.M1).setNegativeButton(R.string.I, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // The search layout provides the search_field looked up below.
        View view = inflateListView(this.adapter, R.layout.dialog_search_list);
        builder.setView(view);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        ((TextView) view.findViewById(R.id.search_field)).addTextChangedListener(new SimpleTextWatcher() {
            public void afterTextChanged(Editable s) {
                // Every text change refilters.
                ZoneSelectDialog.this.filterZones(s.toString());
            }
        });
        // Started last so the adapter exists when setZones refreshes it.
        new ZonesLoader().execute(new Integer[]{Integer.valueOf(0)});
        return dialog;
    }
}
