/*
 * Shows orders parsed from the JSON string passed in the "response" argument, one row per order
 * name or a single placeholder when there are none. Tapping an order checks that the hero has 50
 * godpower, asks for confirmation and dismisses this dialog. Confirming sends the name to
 * MobApi.makeOrder on ArtifactUseTask and toasts the server's answer. rows is shared with
 * CellAdapter, so buildOrderRows refills it in place before refresh.
 */
package ru.dalvalio.android4.base.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.achievements.DalvalioApp;
import app.achievements.CellAdapter;
import app.achievements.MobApi;
import app.achievements.R;
import app.util.JsonConverter;
import app.util.Toaster;

public class OrdersDialog extends ListDialogFragment {

    CellAdapter adapter;
    /**
     * Order names in list order; when the list is not empty, row positions match these indexes.
     */
    private ArrayList<String> orders;
    private ArrayList rows = new ArrayList();

    private class ArtifactUseTask extends AsyncTask<Bundle, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Bundle... params) {
            Bundle task_data = params[0];
            // Runs on a background thread; a null result is reported as an error in onPostExecute.
            return MobApi.makeOrder(task_data.getString("artifact"));
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            String s;
            if (response != null) {
                //obtain result
                s = response.optString("desc");

                String r_status = response.optString("status", "");
                // On success the local ARTIFACT_USED message replaces the server text.
                if (r_status.equals("success"))
                    s = DalvalioApp.getContext().getString(R.string.ARTIFACT_USED);

                // An empty message shows no toast.
                if (s != null && s.length() > 0) {
                    Toaster.show(DalvalioApp.getContext(), s, Toaster.ToastDuration.Long);
                }
            } else {
                //show error
                Toaster.show(DalvalioApp.getContext(), DalvalioApp.getContext().getString(R.string.ERROR), Toaster.ToastDuration.Long);
            }


        }
    }

    private void useArtifact(String artifact) {
        Bundle task_data = new Bundle();
        task_data.putString("artifact", artifact);
        (new OrdersDialog.ArtifactUseTask()).execute(new Bundle[]{task_data});
    }

    void buildOrderRows() {
        this.rows.clear();
        // An empty order list yields one placeholder row that cannot be clicked.
        if (this.orders.size() == 0) {
            Map row_data = new HashMap<String, Object>() {
                {
                    this.put("cell", "center_text");
                    this.put("type", "string");
                    this.put("value", DalvalioApp.getContext().getString(R.string.EMPTY_TEXT));
                    this.put("c_type", CellAdapter.CENTER_TEXT);
                    this.put("click_disabled", 1);
                }
            };
            this.rows.add(Collections.unmodifiableMap(row_data));
        } else {
            Iterator iterator = this.orders.iterator();

            while (iterator.hasNext()) {
                final String art_type = (String) iterator.next();
                Map row_data = new HashMap<String, Object>() {
                    {
                        this.put("cell", "t_orders");
                        this.put("type", "string");
                        this.put("title", art_type);
                        // Each order row shows the name as its title with "@" as its value and is
                        // marked tappable.
                        this.put("value", "@");
                        this.put("tap", Boolean.TRUE);
                    }
                };
                this.rows.add(Collections.unmodifiableMap(row_data));
            }
        }

    }
    @Override
    public void onCellClick(View view, int position, Map cellData) {
        // Guards the placeholder: with no orders, its row at position 0 fails 0 < 0.
        if (position < this.orders.size()) {
            final String artifact = this.orders.get(position);
            String msg;
            Boolean disabled = false;
            // Below 50 godpower the prompt explains why and offers only Cancel.
            if (!DalvalioApp.heroState.hasEnoughGodpower(50)) {
                msg = this.getString(R.string.NOT_ENOUGH_GOLD);
                disabled = true;
            } else {
                msg = String.format(this.getString(R.string.ARTIFACT_CONFIRM), artifact);
            }

            AlertDialog.Builder d_builder = new AlertDialog.Builder(this.getActivity())
                    .setMessage(msg)
                    .setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            if (!disabled){
                d_builder.setPositiveButton(R.string.CONFIRM, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OrdersDialog.this.useArtifact(artifact);
                    }
                });
            }
            d_builder.show();
            // The orders dialog closes as soon as the prompt appears; the prompt stays open in the
            // activity.
            this.dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = this.getArguments();
        String response = args.getString("response");
        // The list and adapter are created before parsing, so the view can be built even when
        // parsing fails.
        this.rows = new ArrayList();
        this.adapter = new CellAdapter(this.getActivity(), this.rows, this);
        try {
            JSONObject json = new JSONObject(response);
            // "orders" has to be a JSON array; its elements are cast to strings when read.
            this.orders = (ArrayList) JsonConverter.toList(json.getJSONArray("orders"));
            this.buildOrderRows();
            this.adapter.refresh();
        } catch (JSONException e) {
        }

        AlertDialog.Builder d_builder = new AlertDialog.Builder(this.getActivity())
                .setTitle(R.string.ORDERS_TITLE)
                .setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                    }
                });
        d_builder.setView(this.createListView(this.adapter));
        Dialog dialog = d_builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
