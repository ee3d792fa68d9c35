/*
 * Lists the friends returned by MobApi.getBlockedFriends and lets a tap send a chosen name to
 * MobApi.deleteBlockedFriend. Both calls run in FriendsRequestTask, chosen by a cmd value in a
 * Bundle, and their results come back in onPostExecute on the main thread. The friends and
 * description fields hold the last successful load. buildFriendRows turns them into rows, and
 * refreshFriendsView rebuilds and redraws the list, moving to the main thread when needed. A
 * successful name request starts a fresh load.
 */
package ru.dalvalio.android4.base.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import app.achievements.ThemedActivity;
import app.util.JsonConverter;
import app.util.Toaster;

public class FriendsDialog extends ListDialogFragment {

    /**
     * The server "desc" from the last successful load, shown as the only row when the friends list
     * is empty.
     */
    String description;
    CellAdapter adapter;
    /**
     * Command codes carried under "cmd"; they are boxed, so they are compared with equals.
     */
    private final Integer loadCommand = 1;
    private final Integer addCommand = 2;
    ArrayList rows = new ArrayList();
    /**
     * null means not loaded yet, or cleared while a name request runs. buildFriendRows then shows
     * EMPTY_TEXT and onCellClick ignores taps.
     */
    JSONArray friends = null;

    private class FriendsRequestTask extends AsyncTask<Bundle, Void, Map> {
        @Override
        protected Map doInBackground(Bundle... params) {
            Bundle task_data = params[0];
            Integer cmd = task_data.getInt("cmd");
            Map result = new HashMap();
            // The command travels with the result so onPostExecute knows how to read the response.
            result.put("cmd", cmd);
            JSONObject response = null;
            if (cmd.equals(FriendsDialog.this.addCommand)) {
                // Clears the list first so the placeholder shows while the request runs;
                // refreshFriendsView posts itself to the main thread from this background call.
                FriendsDialog.this.friends = null;
                FriendsDialog.this.refreshFriendsView();
                String godname = task_data.getString("godname");
                response = MobApi.deleteBlockedFriend(godname);
            } else if (cmd.equals(FriendsDialog.this.loadCommand)) {
                response = MobApi.getBlockedFriends();
            }

            // A null response is left out of the map, which onPostExecute treats as an error.
            if (response != null)
                result.put("response", response);

            return result;
        }

        @Override
        protected void onPostExecute(Map callback_data) {
            if (callback_data != null) {
                Integer cmd = (Integer) callback_data.get("cmd");
                JSONObject response = (JSONObject) callback_data.get("response");

                if (response == null) {
                    //show error
                    Toaster.show(DalvalioApp.getContext(), DalvalioApp.getContext().getString(R.string.ERROR), Toaster.ToastDuration.Long);
                } else if (cmd.equals(FriendsDialog.this.addCommand)) {
                    String r_status = response.optString("status", "");
                    String desc;
                    // On success the list is reloaded through a new load task; the server text is
                    // toasted either way.
                    if (r_status.equals("success")) {
                        FriendsDialog.this.fetchFriends();
                    }
                    desc = response.optString("desc");
                    if (desc != null) {
                        //show the response description
                        Toaster.show(DalvalioApp.getContext(), desc, Toaster.ToastDuration.Long);
                    }
                } else if (cmd.equals(FriendsDialog.this.loadCommand)) {
                    String r_status = response.optString("status", "");
                    // A load whose status is not "success" leaves the fields and rows unchanged.
                    if (r_status.equals("success")) {
                        FriendsDialog.this.friends = response.optJSONArray("friends");
                        FriendsDialog.this.description = response.optString("desc");
                        FriendsDialog.this.refreshFriendsView();
                    }
                }
            } else {
                //show error
                Toaster.show(DalvalioApp.getContext(), DalvalioApp.getContext().getString(R.string.ERROR), Toaster.ToastDuration.Long);
            }

        }
    }

    private void sendAddFriend(String godName) {
        Bundle task_data = new Bundle();
        task_data.putInt("cmd", this.addCommand);
        task_data.putString("godname", godName);
        (new FriendsDialog.FriendsRequestTask()).execute(new Bundle[]{task_data});
    }

    private void fetchFriends() {
        Bundle task_data = new Bundle();
        task_data.putInt("cmd", this.loadCommand);
        (new FriendsDialog.FriendsRequestTask()).execute(new Bundle[]{task_data});
    }

    private void buildFriendRows() {
        // Cleared in place because the adapter holds this same list.
        this.rows.clear();
        if (this.friends == null) {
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
            return;
        }

        // Loaded but empty: the server description replaces the list.
        if (this.friends.length() == 0) {
            final String desc = this.description;
            Map row_data = new HashMap<String, Object>() {
                {
                    this.put("cell", "center_text");
                    this.put("type", "string");
                    this.put("value", desc);
                    this.put("c_type", CellAdapter.CENTER_TEXT);
                    this.put("click_disabled", 1);
                }
            };
            this.rows.add(Collections.unmodifiableMap(row_data));
            return;
        }

        try {
            ArrayList friends_list = (ArrayList) JsonConverter.toList(this.friends);
            for (int i = 0; i < friends_list.size(); i++){
                HashMap friend_data = (HashMap) friends_list.get(i);
                // Row text is "name (heroname)"; for example, name Ann and heroname Bob give "Ann
                // (Bob)". The name also goes under "godname" for the tap handler.
                final String hero_text = String.format("%s (%s)", friend_data.get("name"), friend_data.get("heroname"));
                Map row_data = new HashMap<String, Object>() {
                    {
                        this.put("cell", "left_text");
                        this.put("type", "string");
                        this.put("value", hero_text);
                        this.put("godname", friend_data.get("name"));
                        this.put("c_type", CellAdapter.LEFT_TEXT);
                    }
                };
                this.rows.add(Collections.unmodifiableMap(row_data));
            }
        } catch (JSONException e) {
        }
    }

    private void refreshFriendsView() {
        if (Looper.myLooper() != Looper.getMainLooper()) { // the list is redrawn on the main thread
            // Background callers such as doInBackground are re-posted to the main looper, because
            // the adapter may only be touched on that thread.
            new Handler(Looper.getMainLooper()).post(this::refreshFriendsView);
            return;
        }
        this.buildFriendRows();
        this.adapter.refresh();
    }

    @Override
    public void onCellClick(View list, int pos, Map cell_data) {
        // Ignores taps on the placeholder row shown before loading.
        if (this.friends == null)
            return;

        final String god_name = (String) cell_data.get("godname");

        AlertDialog.Builder d_builder = new AlertDialog.Builder(getActivity());
        // The confirmation names the friend. ADD sends the name through sendAddFriend, and CANCEL
        // does nothing.
        d_builder.setMessage(this.getActivity().getString(R.string.FRIEND_ACTION_PROMPT, new Object[]{god_name})).setPositiveButton(R.string.ADD, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FriendsDialog.this.sendAddFriend(god_name);
            }
        }).setNegativeButton(R.string.CANCEL, null);
        d_builder.create().show();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ThemedActivity activity = (ThemedActivity) this.getActivity();
        // The load starts before the adapter exists. Its onPostExecute is posted to the main
        // thread, so it runs only after this method returns and adapter is set.
        this.fetchFriends();
        // Until the load returns, the list shows the EMPTY_TEXT placeholder.
        this.buildFriendRows();
        this.adapter = new CellAdapter(this.getActivity(), this.rows, this);
        AlertDialog.Builder d_builder = new AlertDialog.Builder(this.getActivity())
                .setTitle(R.string.FRIENDS_TITLE)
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
