/*
 * Lets the user pick a friend from a searchable copy of the user data's friend list, sorted by
 * name ignoring case. Each text change in the search field filters the list by name or hero name.
 * For any non-empty query it also puts a stub entry at the top that stands for looking up the
 * typed text itself. filteredGods and the adapter's cells are built in the same order, so a tapped
 * position maps straight to a god. Picking an entry sends the name to the server for checking; on
 * success the god and hero names go out in a local "wallet_friend_selected" broadcast and the
 * dialog closes.
 */
package ru.dalvalio.android4.base.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import androidx.appcompat.app.AlertDialog;
import app.achievements.DalvalioApp;
import app.achievements.CellAdapter;
import app.achievements.MobApi;
import app.achievements.R;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.util.SimpleTextWatcher;
import app.util.Toaster;

public class FriendSearchDialog extends ListDialogFragment {
	CellAdapter searchAdapter;
	/**
	 * Backs the adapter; rebuildCells clears and refills this same list, so the adapter's
	 * reference stays valid between searches.
	 */
	private ArrayList cellList = new ArrayList();
	/**
	 * Full sorted friend list; filteredGods is either this same list (empty query) or a new
	 * filtered list, and this one is not modified.
	 */
	private ArrayList<Map> allGods;
	private ArrayList<Map> filteredGods = new ArrayList<Map>();
	/**
	 * Last applied query; it starts empty, so an initial empty text change is skipped.
	 */
	public String searchQuery = "";

	public void onSearchChanged(String text) {
		// Case-insensitive comparison: a change only in letter case does not refilter, and
		// searchQuery keeps its earlier casing.
		if (text.equalsIgnoreCase(searchQuery)) {
			return;
		}

		searchQuery = text;
		// Marker name for the search stub; rebuildCells and onCellClick recognise the stub by this
		// exact string.
		final String stubName = "_search_stub_name_";
		ArrayList<Map> newGods;

		if (text.length() == 0) {
			newGods = this.allGods;
		} else {
			newGods = new ArrayList<Map>(allGods.size());
			HashMap searchStub = new HashMap();
			searchStub.put("name", stubName);
			searchStub.put("heroname", stubName);
			// The stub goes first, so with a non-empty query position 0 always means look up the
			// typed text, and real matches start at 1. For example, the query "an" over "Anna (X)"
			// and "Bob (Dan)" gives stub, Anna, Bob, with Bob matching through the hero name.
			newGods.add(searchStub);

			for (Map god : allGods) {
				String name = (String)god.get("name");
				String hero = (String)god.get("heroname");
				// Substring match on either the name or the hero name, lower-cased with the app
				// locale on both sides so that case never matters.
				if (name.toLowerCase(DalvalioApp.locale).contains(text.toLowerCase(DalvalioApp.locale))
						|| hero.toLowerCase(DalvalioApp.locale).contains(text.toLowerCase(DalvalioApp.locale))) {
					newGods.add(god);
				}
			}
		}

		this.filteredGods = newGods;
		// Cells must be rebuilt before the adapter is notified, otherwise it would redraw the old
		// rows.
		rebuildCells();
		searchAdapter.notifyDataSetChanged();
	}

	void rebuildCells() {
		cellList.clear();
		// Reached only with an empty query over an empty friend list, since a non-empty query
		// always adds the stub.
		if (filteredGods.size() == 0) {
			final String emptyString = DalvalioApp.getContext().getString(R.string.friends_list_empty);
			Map emptyCell = Collections.unmodifiableMap(new HashMap<String, Object>() {{
				put("cell", "center_text"); put("type", "string"); put("value", emptyString);
				put("c_type", CellAdapter.CELL_TYPE_13); put("click_disabled", 1);
			}});
			cellList.add(emptyCell);
		} else {
			for (Map god : filteredGods) {
				String godName = (String) god.get("name");
				String heroName = (String) god.get("heroname");
				// The stub shows the search prompt filled with the query; real entries show "name
				// (hero)".
				final String godLabel = godName.equals("_search_stub_name_") ? String.format(getString(R.string.search_god_format), searchQuery) : String.format("%s (%s)", godName, heroName);
				cellList.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
					put("cell", "left_text"); put("type", "string"); put("value", godLabel); put("c_type", CellAdapter.CELL_TYPE_14);
				}}));
			}
		}
	}

	@Override
	public void onCellClick(View v, int position, Map cellData) {
		if (filteredGods.size() == 0) return;  // Empty "no results" cell
		// Position indexes filteredGods directly, because each cell was built from it in the same
		// order.
		Map god = filteredGods.get(position);
		if (god != null) {
			String listGod = (String)god.get("name");
			if (listGod.equals("_search_stub_name_")) {
				Bundle executeBundle = new Bundle();
				// The stub sends the raw query as the name to check, so a god not in the friend
				// list can still be chosen.
				executeBundle.putString("godname", searchQuery);
				new FriendSelectTask().execute(executeBundle);
			} else {
				Bundle executeBundle = new Bundle();
				executeBundle.putString("godname", listGod);
				new FriendSelectTask().execute(executeBundle);
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Clones the shared friend list so that sorting here doesn't reorder the list in user
		// data; ArrayList.clone is shallow, so the god maps themselves are shared.
		ArrayList gods = (ArrayList)DalvalioApp.userData._friendList.clone();
		Collections.sort(gods, new java.util.Comparator<HashMap>() {
			@Override
			public int compare(HashMap lhs, HashMap rhs) {
				// Every entry needs a non-null "name" string; compareToIgnoreCase orders them
				// alphabetically regardless of case.
				return ((String)lhs.get("name")).compareToIgnoreCase((String)rhs.get("name"));
			}
		});
		// Both fields start as the same list, so the unfiltered view shows every friend.
		this.allGods = this.filteredGods = gods;
		this.cellList = new ArrayList();
		rebuildCells();
		searchAdapter = new CellAdapter(getActivity(), cellList, this);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		final View layout = this.inflateListView(searchAdapter, R.layout.dialog_search_list);
		builder.setView(layout);
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		EditText searchInput = (EditText)layout.findViewById(R.id.search_field);
		// Every edit runs the filter; onSearchChanged returns early when the text is unchanged
		// ignoring case.
		searchInput.addTextChangedListener(new SimpleTextWatcher() {
			public void afterTextChanged(Editable s) {
				onSearchChanged(s.toString());
			}
		});
		return dialog;
	}

	/**
	 * Checks the chosen name with the server off the main thread; the reply comes back on the main
	 * thread, where it is broadcast or its error is shown.
	 */
	private class FriendSelectTask extends AsyncTask<Bundle, Void, JSONObject> {
		protected JSONObject doInBackground(Bundle... bundles) {
			String godName = bundles[0].getString("godname");
			return MobApi.checkGnName(godName);
		}

		protected void onPostExecute(JSONObject result) {
			if (result != null) {
				String status = result.optString("status", "");
				if (status.equals("success")) {
					String god_name = result.optString("god");
					String hero_name = result.optString("hero");
					// Receivers registered for this action with LocalBroadcastManager get the
					// server's "god" and "hero" values rather than the text that was tapped.
					Intent intent = new Intent("wallet_friend_selected");
					intent.putExtra("godname", god_name);
					intent.putExtra("heroname", hero_name);
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
					FriendSearchDialog.this.dismiss();
				} else {
					// A failure message appears in its own dialog while the search dialog stays
					// open for another try; an empty "desc" shows nothing.
					String error = result.optString("desc", "");
					if (error.length() > 0) {
						AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
						dialog.setMessage(error);
						dialog.setNeutralButton("OK", null);
						Dialog dlg = dialog.create();
						dlg.show();
					}
				}
				// Checked after both branches, so a display_string toast can accompany either
				// success or failure.
				String display_string = result.optString("display_string");
				if (display_string != null && display_string.length() > 0) {
					Toaster.show(DalvalioApp.getContext(), display_string, Toaster.ToastDuration.Long);
				}
			} else {
				Toaster.show(DalvalioApp.getContext(), DalvalioApp.getContext().getString(R.string.connection_error), Toaster.ToastDuration.Long);
			}
		}
	}
}
