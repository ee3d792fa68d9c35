/*
 * Shows a searchable list of the user's friend gods, sorted by name. Each row reads "god (hero)",
 * with a check mark when the hero appears in the cached known-names list. Tapping a row asks for
 * confirmation, then FaithChangeTask sends "chf" with the god's name and dismisses the dialog on
 * success. When no known-names list is cached at creation, the same task is run with "chf_f" to
 * fetch it, cache it and rebuild the rows. allGods holds the full sorted list. filteredGods feeds
 * both the rows and the click positions, so the two must be rebuilt together.
 */
package ru.dalvalio.android4.base.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.SimpleTextWatcher;
import app.util.Toaster;
import app.achievements.CellAdapter;
import app.achievements.DalvalioApp;
import app.achievements.MobApi;
import app.achievements.R;

public class GodSelectDialog extends ListDialogFragment {
    /**
     * Guards against dismissing twice if more than one successful reply arrives.
     */
    private Boolean faithChanged = false;
    /**
     * Sorted copy of the friend list. Each entry is a map with "name" and "heroname" strings.
     */
    private ArrayList<Map> allGods;
    private ArrayList<Map> filteredGods = new ArrayList<>();
    private String filterText = "";
    /**
     * Used as a set of hero names; the values are always empty strings.
     */
    HashMap knownNames;

    CellAdapter adapter;
    private Map selectedGod = null;

    /**
     * The bundle's "cmd" picks the request. The result map carries "cmd_type" and, when a reply
     * arrived, "response", so onPostExecute can branch on both.
     */
    private class FaithChangeTask extends AsyncTask<Bundle, Void, HashMap> {

        @Override
        protected HashMap doInBackground(Bundle... bundles) {

            Bundle args = bundles[0];
            String cType = args.getString("cmd");
            HashMap result = new HashMap();
            result.put("cmd_type", cType);
            JSONObject response = null;
            // Any other cmd sends nothing and returns a map without "response".
            if (cType.equals("chf")) {
                String name = args.getString("godname");
                HashMap data = new HashMap();
                data.put("opp", name);
                response = MobApi.sendGodCommand("chf", data);
            } else if (cType.equals("chf_f")) {
                response = MobApi.getChfPast();
            }
            if (response != null)
                result.put("response", response);
            return result;
        }
        @Override
        protected void onPostExecute(HashMap response) {
            String cType = (String) response.get("cmd_type");
            JSONObject r = (JSONObject) response.get("response");
            if (cType.equals("chf")) {
                if (r != null) {
                    // The "display_string" is toasted whatever the status; only a "success" status
                    // closes the dialog.
                    if (r.optString("status", "").equals("success") && !faithChanged) {
                        faithChanged = true;
                        dismiss();
                    }
                    String ds = r.optString("display_string");
                    if ((ds != null) && (ds.length() > 0))
                        Toaster.showText(DalvalioApp.getContext(), ds, Toaster.ToastDuration.Long);
                } else {
                    // Only the "chf" command reports a missing reply. A failed "chf_f" fetch is
                    // silently ignored and the rows keep their plain names.
                    Toaster.showText(DalvalioApp.getContext(), DalvalioApp.getContext().getString(R.string.connection_error), Toaster.ToastDuration.Long);
                }
            } else if (cType.equals("chf_f")) {
                if ((r != null) && r.optString("status", "").equals("success")) {
                    response.get("response");
                    JSONArray arr = null;
                    try {
                        arr = r.getJSONArray("a");
                    } catch (JSONException err) {

                    }
                    // Only a readable "a" array is cached. The rows are then rebuilt so the new
                    // check marks appear.
                    if (arr != null) {
                        DalvalioApp.userData.cacheFriendsChf(arr);
                        loadKnownNames();
                        buildRows();
                        adapter.refresh();
                    }
                }
            }
        }
    }
    public void applyFilter(String _fText) {
        // The comparison ignores case, so typing "Ra" after "ra" keeps the current list.
        if (_fText.equalsIgnoreCase(filterText))
            return;
        filterText = _fText;
        ArrayList<Map> _cGods = new ArrayList<Map> (allGods.size());
        // An empty filter reuses allGods itself instead of copying it.
        if (filterText.length() == 0)
            _cGods = allGods;
        else {
            for (Map g: allGods) {
                String godName = (String) g.get("name");
                String heroName = (String) g.get("heroname");
                // Case-insensitive substring match on either name using DalvalioApp.locale. For
                // example, filter "ra" matches a god named "Ra" or a hero named "Sarah".
                if (godName.toLowerCase(DalvalioApp.locale).contains(filterText.toLowerCase(DalvalioApp.locale)) || heroName.toLowerCase(DalvalioApp.locale).contains(filterText.toLowerCase(DalvalioApp.locale))) {
                    _cGods.add(g);
                }
            }
        }
        filteredGods = _cGods;
        buildRows();
        adapter.refresh();
    }
    private ArrayList rows = new ArrayList();
    /**
     * Builds one row per filtered god in the same order, so a row position is also an index into
     * filteredGods. An empty filter result gives a single non-clickable hint row instead.
     */
    void buildRows() {
        rows.clear();

        if (filteredGods.size() == 0) {
            final String hintText = DalvalioApp.getContext().getString(R.string.empty_list);
            rows.add(Collections.unmodifiableMap(new HashMap() {{ put("cell", "center_text"); put("type", "string"); put("value", hintText); put("c_type", CellAdapter.CELL_TYPE_13); put("click_disabled", 1); }}));
            return;
        }

        for (Map g: filteredGods) {
            String godName = (String) g.get("name");
            String heroName = (String) g.get("heroname");
            String text;
            // heroes from the known names list get a check mark
            if (knownNames.containsKey(heroName))
                text = String.format("%s (%s) ✓", godName, heroName);
            else
                text = String.format("%s (%s)", godName, heroName);
            // The value is copied into a final local so the anonymous HashMap initializer can read
            // it.
            final String itemText = text;
            rows.add(Collections.unmodifiableMap(new HashMap() {{ put("cell", "left_text"); put("type", "string"); put("value", itemText); put("tap", true); }}));
        }
    }
    /**
     * knownNames is replaced before the cache is checked, so it is an empty map rather than null
     * when the method returns false.
     */
    protected Boolean loadKnownNames() {
        knownNames = new HashMap();
        JSONArray a = DalvalioApp.userData.getCachedFriends();
        if (a != null) {
            for (int i = 0; i < a.length(); i++) {
                try {
                    String kn = a.getString(i);
                    // Unreadable entries are logged and skipped; the rest are still loaded.
                    knownNames.put(kn, "");
                } catch (JSONException err) {
                    err.printStackTrace();
                }
            }
        } else
            return false;
        return true;
    }
    @Override
    public void onCellClick(View cell, int position, Map data) {
        // With an empty list the only row is the hint, and position 0 would index an empty list.
        if (filteredGods.size() == 0)
            return;
        // This relies on the rows having been built from the current filteredGods.
        final Map god = filteredGods.get(position);
        if (god != null) {
            final String name = (String) god.get("name");

            new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.change_faith_confirm, name))
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Bundle params = new Bundle();
                            params.putString("godname", name);
                            params.putString("cmd", "chf");
                            (new FaithChangeTask()).execute(params);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    })
                    .show();
        }
    }
    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // ArrayList.clone makes a shallow copy, so sorting here does not reorder the shared friend
        // list.
        ArrayList _gods = (ArrayList) DalvalioApp.userData._friendList.clone();
        Collections.sort(_gods, new Comparator<HashMap>() {
            public int compare(HashMap t0, HashMap t1) {
                // Names are compared ignoring case, so "apollo" sorts before "Zeus".
                return ((String) t0.get("name")).compareToIgnoreCase((String) t1.get("name"));
            }
        });
        // The known names are loaded before the first buildRows so the check marks are present. If
        // none are cached, a "chf_f" fetch is started instead.
        if (!loadKnownNames()) {
            Bundle args = new Bundle();
            args.putString("cmd", "chf_f");
            (new FaithChangeTask()).execute(args);
        }
        filteredGods = _gods;
        // Both references start as the same sorted list until a filter is typed.
        allGods = filteredGods;
        // This list is handed to the adapter. buildRows later refills it in place and
        // adapter.refresh redraws the rows.
        rows = new ArrayList();
        buildRows();
        adapter = new CellAdapter(getActivity(), rows, this);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity()).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        View dialogLayout = inflateListView(adapter, R.layout.dialog_search_list);
        builder.setView(dialogLayout);
        Dialog d = builder.create();
        d.setCanceledOnTouchOutside(true);
        EditText input = (EditText) dialogLayout.findViewById(R.id.search_field);
        input.addTextChangedListener(new SimpleTextWatcher() {
            public void afterTextChanged(Editable s) {
                // Every edit re-filters the list. Edits that differ only in case are ignored by
                // applyFilter.
                applyFilter(s.toString());
            }
        });

        return d;
    }
}
