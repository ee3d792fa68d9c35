/*
 * Shows relics in a list dialog and lets the user activate or mark one, with each server call run
 * through the RelicTask AsyncTask. Opening the dialog sends an "open" request. Its JSON reply is
 * kept in relicsState, turned by buildRows into row maps in the shared rows list, and then shown
 * through the CellAdapter. Tapping a relic checks godpower, asks for confirmation and sends
 * "activate" or "mark". After either one, the list is requested again one second later so it shows
 * the server's new state. A long press offers an Examine item that opens a hint dialog.
 */
package ru.dalvalio.android4.base.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.fragment.app.FragmentManager;
import app.achievements.DalvalioApp;
import app.achievements.CellAdapter;
import app.achievements.MobApi;
import app.achievements.R;
import app.achievements.ThemedActivity;
import app.util.JsonConverter;
import app.util.Toaster;

public class RelicsDialog extends ListDialogFragment
{
  /**
   * Group id used for the single Examine item added to the context menu.
   */
  public final Integer menuGroupId = Integer.valueOf(0);
  /**
   * The same list object is handed to the adapter in onCreateDialog, so buildRows must clear and
   * refill it in place rather than replace it, and adapter.refresh() must follow.
   */
  ArrayList rows = new ArrayList();
  /**
   * Stays null until the first successful "open" reply; after that it holds the latest reply,
   * whose "relics" array drives the rows.
   */
  JSONObject relicsState = null;
  CellAdapter adapter;

  private void sendActivate(Map dict)
  {
    Bundle params = new Bundle();
    params.putString("id", (String)dict.get("i"));
    params.putString("t", (String)dict.get("t"));
    params.putString("cmd", "activate");
    new RelicTask().execute(new Bundle[] { params });
  }

  private void requestOpen() {
    Bundle params = new Bundle();
    params.putString("cmd", "open");
    new RelicTask().execute(new Bundle[] { params });
  }

  private void sendMark(Map dict)
  {
    Bundle params = new Bundle();
    params.putString("id", (String)dict.get("i"));
    params.putString("t", (String)dict.get("t"));
    params.putString("cmd", "mark");
    new RelicTask().execute(new Bundle[] { params });
  }

  /**
   * Three cases. With no state yet, a single "not loaded" placeholder row is built. With a
   * "relics" array, there is one row per relic, or an "empty" placeholder row if the array has
   * nothing in it. Whenever state exists, a footer row is appended, even when "relics" is missing
   * or conversion throws.
   */
  private void buildRows()
  {
    rows.clear();
    if (relicsState == null)
    {
      HashMap hash = new HashMap()
      {
        {
          put("cell", "center_text");
          put("type", "string");
          put("value", DalvalioApp.getContext().getString(R.string.relics_not_loaded));
          put("c_type", CellAdapter.TYPE_CENTER_TEXT);
          put("click_disabled", 1);
        }
      };
      rows.add(Collections.unmodifiableMap(hash));
    } else {
      JSONArray relicsData = relicsState.optJSONArray("relics");
      if (relicsData != null) {
        try {
          List relics = JsonConverter.toList(relicsData);
          if (relics.size() == 0)
          {
            HashMap emptyHash = new HashMap()
            {
              {
                put("cell", "center_text");
                put("type", "string");
                put("value", DalvalioApp.getContext().getString(R.string.relics_empty));
                put("c_type", CellAdapter.TYPE_CENTER_TEXT);
                put("click_disabled", 1);
              }
            };
            rows.add(Collections.unmodifiableMap(emptyHash));
          }
          else {
            // Each relic is a JSON object converted to a Map by JsonConverter; its "t" value
            // becomes the row title.
            for (Iterator localIterator = relics.iterator(); localIterator.hasNext(); ) { Object relicData = (Map)localIterator.next();
              final String relicName = (String)((Map)relicData).get("t");
              // relics that can be activated are shown in bold
              if (((Map)relicData).get("a") != null)
              {
                final Object finalObj = relicData;
                HashMap dict = new HashMap()
                {
                  {
                    put("cell", "relic_cell");
                    put("type", "string");
                    put("title", relicName);
                    // The relic map itself rides along under "object" so onCellClick can read its
                    // "a", "m", "i" and "t" keys.
                    put("object", finalObj);
                    put("bold", Boolean.TRUE);
                    put("tap", Boolean.TRUE);
                  }
                };
                rows.add(Collections.unmodifiableMap(dict));
              } else {
                final Object finalObj = relicData;
                HashMap dict = new HashMap()
                {
                  {
                    put("cell", "relic_cell");
                    put("type", "string");
                    put("title", relicName);
                    put("object", finalObj);
                    put("tap", Boolean.TRUE);
                  }
                };
                rows.add(Collections.unmodifiableMap(dict));
              }
            }
          }
        }
        catch (JSONException e)
        {
          e.printStackTrace();
        }
      }
      // The footer stores a string resource id under "loc_id" instead of a resolved "value"
      // string.
      HashMap footerDict = new HashMap()
      {
        {
          put("cell", "footer");
          put("type", "string");
          put("loc_id", R.string.relics_footer);
          put("c_type", CellAdapter.TYPE_FOOTER);
        }
      };
      rows.add(Collections.unmodifiableMap(footerDict));
    }
  }

  /**
   * Activation needs at least 50 godpower; below that the user gets a long toast and false.
   */
  boolean canActivate()
  {
    if (!DalvalioApp.heroState.hasEnoughGodpower(50))
    {
      Context context = DalvalioApp.getContext();
      String msg = DalvalioApp.getContext().getString(R.string.relic_activate_unavailable);
      Toaster.showText(context, msg, Toaster.ToastDuration.Long);
      return false;
    }
    return true;
  }

  /**
   * Marking needs at least 25 godpower; below that the user gets a long toast and false.
   */
  boolean canMark() {
    if (!DalvalioApp.heroState.hasEnoughGodpower(25))
    {
      Context context = DalvalioApp.getContext();
      String msg = DalvalioApp.getContext().getString(R.string.relic_mark_unavailable);
      Toaster.showText(context, msg, Toaster.ToastDuration.Long);
      return false;
    }
    return true;
  }

  @Override
  public void onCellClick(View listItem, int index, Map dict)
  {
    String cellType = (String)dict.get("type");
    // Placeholder and footer rows have no "object", so taps on them end here.
    Object relicData = (Map)dict.get("object");
    if (relicData == null) {
      return;
    }

    // "a" marks a relic that can be activated, "m" one that can be marked
    if (((Map)relicData).get("a") != null)
    {
      // "a" is checked first, so a relic carrying both "a" and "m" is only offered activation.
      if (canActivate())
      {
        final Object finalObj = relicData;
        // The confirm message is formatted with the relic's "t" title; the empty negative handler
        // only lets the button close the alert.
        AlertDialog.Builder actionDialog = new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.relic_activate_confirm, new Object[] { ((Map)relicData).get("t") })).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int id)
          {
            RelicsDialog.this.sendActivate((Map)finalObj);
          }
        });
        actionDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int id)
          {
          }
        });
        actionDialog.create().show();
      }
    } else if (((Map)relicData).get("m") != null)
    {
      if (canMark())
      {
        final Object finalObj = relicData;
        AlertDialog.Builder actionDialog = new AlertDialog.Builder(getActivity()).setMessage(R.string.relic_mark_confirm).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int id)
          {
            RelicsDialog.this.sendMark((Map)finalObj);
          }
        });
        actionDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int id)
          {
          }
        });
        actionDialog.create().show();
      }
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu contextMenu, View listView, ContextMenu.ContextMenuInfo contextMenuInfo) {
    // The row position comes from the inherited listener field, not from contextMenuInfo.
    int position = listener.position;

    if (relicsState == null) {
      return;
    }
    JSONArray relicsData = relicsState.optJSONArray("relics");
    try
    {
      List relics = JsonConverter.toList(relicsData);
      // Rows hold the relics first and the footer last, so with 3 relics the footer sits at
      // position 3, fails 3 < 3, and gets no menu.
      if (position >= relics.size()) {
        return;
      }
      Object relicData = relics.get(position);

      // A conversion failure is rethrown unchecked instead of being logged.
      String relicName = (String)((Map)relicData).get("t"); } catch (JSONException e) {
      RuntimeException runtimeException = new RuntimeException(e);
      throw runtimeException;
    }

    contextMenu.add(menuGroupId.intValue(), 1, 0, getText(R.string.examine));
    // Index 0 is the item just added, because this is the only item put into the menu.
    MenuItem item = contextMenu.getItem(0);
    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
    {
      public boolean onMenuItemClick(MenuItem item) {
        Bundle bundle = new Bundle();
        // The hint shown is the general "relic_examine" entry, the same for every relic.
        bundle.putString("hint_id", "relic_examine");
        FragmentManager fm = RelicsDialog.this.getActivity().getSupportFragmentManager();
        HintsDialog dialogFragment = new HintsDialog();
        dialogFragment.setArguments(bundle);
        dialogFragment.show(fm, "game_hints_dialog");
        return true;
      }
    });
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    ThemedActivity activity = (ThemedActivity)getActivity();
    // The open request can start before the adapter exists, because onPostExecute runs on the main
    // thread, which is busy here until this method returns.
    requestOpen();
    adapter = new CellAdapter(getActivity(), rows, this);
    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity()).setTitle(R.string.relics_title);

    // A null listener still lets the Close button dismiss the dialog.
    builder.setNegativeButton(R.string.close, null);
    View lv = createListView(adapter);
    builder.setView(lv);
    Dialog dialog = builder.create();
    dialog.setCanceledOnTouchOutside(true);
    return dialog;
  }

  private class RelicTask extends AsyncTask<Bundle, Void, HashMap>
  {
    private RelicTask()
    {
    }

    @Override
    protected HashMap doInBackground(Bundle[] params)
    {
      HashMap responseMap = new HashMap();
      Bundle firstParam = params[0];
      String cmd = firstParam.getString("cmd");
      responseMap.put("cmd", cmd);
      JSONObject response = null;
      if (cmd.equals("open")) {
        response = MobApi.getRelics();
      } else {
        String id = firstParam.getString("id");
        String t = firstParam.getString("t");
        if (cmd.equals("activate")) {
          response = MobApi.activateRelic(id, t);
        } else if (cmd.equals("mark")) {
          response = MobApi.markRelic(id, t);
        }
      }
      // Leaving out "response" is how a failed call is signalled to onPostExecute.
      if (response != null) {
        responseMap.put("response", response);
      }
      return responseMap;
    }

    @Override
    protected void onPostExecute(HashMap responseMap)
    {
      JSONObject response = (JSONObject)responseMap.get("response");
      String cmd = (String)responseMap.get("cmd");
      if (response != null) {
        String statusStr = response.optString("display_string");
        String commonStatus = response.optString("status", "");
        // optString yields an empty string when "display_string" is missing, so the toast only
        // appears when the server sent text.
        if ((statusStr != null) && (statusStr.length() > 0)) {
          Toaster.showText(DalvalioApp.getContext(), statusStr, Toaster.ToastDuration.Long);
        }
        if ((cmd.equals("mark")) || (cmd.equals("activate"))) {
          // The reply to activate or mark is not stored. Instead a fresh "open" is sent 1000 ms
          // later, on a Handler tied to the main thread this runs on.
          new Handler().postDelayed(new Runnable() {
            public void run() {
              RelicsDialog.this.requestOpen();
            }
          }
          , 1000L);
        } else if (cmd.equals("open")) {
          // Only an "open" reply replaces the state and redraws the list.
          relicsState = response;
          buildRows();
          adapter.refresh();
        }
      } else {
        Context context = DalvalioApp.getContext();
        String msg = DalvalioApp.getContext().getString(R.string.request_failed);
        Toaster.showText(context, msg, Toaster.ToastDuration.Long);
      }
    }
  }
}
