/*
 * Turns a JSON response string into rows for a list dialog and shows them. buildRows parses the
 * response into immutable maps, each with a "cell" kind and display values: one section from the
 * "acc" array and one from the "log" array. Each section sits under a header row and falls back to
 * a centered placeholder row when it has no entries. onCreateDialog reads the response from the
 * fragment arguments, wraps the rows in a CellAdapter and puts the list view from the inherited
 * createListView inside an AlertDialog.
 */
package ru.dalvalio.android4.base.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.achievements.CellAdapter;
import app.achievements.R;
import app.util.AppHelpers;
import app.util.DateParser;
import app.util.JsonConverter;

public class RelicInfoDialog extends ListDialogFragment
{
  /**
   * Returns rows in display order; on a JSONException it returns whatever rows were added before
   * the failure, so an unparsable string yields an empty list and a missing "log" key yields only
   * the first section.
   */
  private ArrayList<Map> buildRows(String response)
  {
    ArrayList rows = new ArrayList();
    try {
      JSONObject root = new JSONObject(response);
      final String hTitle = getString(R.string.acc_header);
      HashMap title = new HashMap()
      {
        {
          put("cell", "header");
          put("type", "string");
          put("value", hTitle);
          put("c_type", CellAdapter.TYPE_HEADER);
        }
      };
      // The first header is added before checking for "acc", so it appears even when that key is
      // absent and no entries follow it.
      rows.add(Collections.unmodifiableMap(title));
      if (root.has("acc"))
      {
        JSONArray acc = root.getJSONArray("acc");
        ArrayList accList = (ArrayList)JsonConverter.toList(acc);
        // A null conversion and an empty array both lead to the placeholder row.
        if ((accList != null) && (accList.size() > 0)) {
          for (int i = 0; i < accList.size(); i++) {
            // Each "acc" element must convert to a list whose first two items are strings: index 0
            // becomes the row title, index 1 its value.
            ArrayList accEntry = (ArrayList)accList.get(i);
            final String t = (String)accEntry.get(0);
            final String v = (String)accEntry.get(1);
            HashMap row = new HashMap()
            {
              {
                put("cell", "name");
                put("title", t);
                put("value", v);
                put("type", "string");
              }
            };
            rows.add(Collections.unmodifiableMap(row));
          }
        }
        else {
          final String emptyMarker = getString(R.string.acc_empty);
          HashMap emptyRow = new HashMap()
          {
            {
              put("cell", "center_text");
              put("type", "string");
              put("value", emptyMarker);
              put("c_type", CellAdapter.TYPE_CENTER_TEXT);
              put("click_disabled", 1);
            }
          };
          rows.add(Collections.unmodifiableMap(emptyRow));
        }
      }

      JSONArray log = root.getJSONArray("log");
      ArrayList logList = (ArrayList)JsonConverter.toList(log);
      // Unlike the first section, a null converted log adds no header at all, while an empty one
      // gets a header plus the placeholder.
      if (logList != null)
      {
        final String lTitle = getString(R.string.log_header);
        HashMap header = new HashMap()
        {
          {
            put("cell", "header");
            put("type", "string");
            put("value", lTitle);
            put("c_type", CellAdapter.TYPE_HEADER);
          }
        };
        rows.add(Collections.unmodifiableMap(header));
        if (logList.size() == 0)
        {
          final String emptyLog = getString(R.string.log_empty);
          HashMap logRow = new HashMap()
          {
            {
              put("cell", "center_text");
              put("type", "string");
              put("value", emptyLog);
              put("c_type", CellAdapter.TYPE_CENTER_TEXT);
              put("click_disabled", 1);
            }
          };
          rows.add(Collections.unmodifiableMap(logRow));
        }
        else
        {
          for (int i = 0; i < logList.size(); i++) {
            Map logEntry = (Map)logList.get(i);
            String logType = (String)logEntry.get("type");
            // Only the types "gifted" and "gift" get a label; any other type leaves type null, and
            // no suffix is appended.
            String type = null;
            if (logType.equals("gifted")) {
              type = getString(R.string.log_gifted);
            }
            else if (logType.equals("gift")) {
              type = getString(R.string.log_gift);
            }

            String date = (String)logEntry.get("date");
            Object o = logEntry.get("initial");
            String charge;
            // A fractional amount is printed with one decimal and the plural form for 2, while an
            // integer gets the form for its own count. For example, initial 1.5 gives "1.5" plus
            // the form for 2, with a locale-dependent decimal separator. Initial 3 with type
            // "gift" gives "3", the form for 3, then the gift label in parentheses.
            if ((o instanceof Double))
              charge = String.format("%.1f %s", new Object[] { (Double)o, AppHelpers.pluralizeCharges(Integer.valueOf(2)) });
            else {
              charge = String.format("%d %s", new Object[] { (Integer)o, AppHelpers.pluralizeCharges((Integer)o) });
            }
            // The reformatted entry date becomes the row title, and the amount text becomes its
            // value.
            final String text = DateParser.formatDate(date);
            if (type != null)
              charge = String.format("%s (%s)", new Object[] { charge, type });
            final String value = charge;
            HashMap logRow = new HashMap()
            {
              {
                put("cell", "name");
                put("title", text);
                put("value", value);
                put("type", "string");
              }
            };
            rows.add(Collections.unmodifiableMap(logRow));
          }
        }
      }
    }
    catch (JSONException localJSONException)
    {
    }

    return rows;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Expects a "response" string argument; the dialog shows whatever rows buildRows could extract
    // from it.
    Bundle args = getArguments();
    String response = args.getString("response");

    ArrayList rows = buildRows(response);
    CellAdapter adapter = new CellAdapter(getActivity(), rows, this);
    // The close button's listener is empty; an AlertDialog's negative button dismisses the dialog
    // by itself after the click.
    androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(getActivity()).setTitle(R.string.relic_info_title).setNegativeButton(R.string.close, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int id)
      {
      }
    });
    View lv = createListView(adapter);
    alertDialogBuilder.setView(lv);
    Dialog dialog = alertDialogBuilder.create();
    dialog.setCanceledOnTouchOutside(true);
    return dialog;
  }
}
