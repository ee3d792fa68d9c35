/*
 * Shows a guild council message feed in a RecyclerView and lets the user post, react to, copy,
 * share, reply to and moderate messages. Every server call follows one path: a helper packs its
 * arguments into a Bundle and starts a loader under a command id, onCreateLoader calls the
 * matching MobApi method in the background, and onLoadFinished dispatches on the "cmd" key of the
 * result. Fetched messages are merged into one list by prependMessages, and rebuildCells turns
 * that list into cell maps for CellAdapter. The screen reads and writes the shared
 * DalvalioApp.heroState.gcMid as the start id for fetches and as the separator marker. Local
 * broadcasts "gc_update", "gc_react" and "gc_react_up" trigger reloads and reaction updates from
 * outside the activity.
 */
package ru.dalvalio.android4.base.activities;

import app.achievements.AppConfig;
import app.achievements.CellAdapter;
import app.achievements.DalvalioApp;
import app.achievements.HeroRefreshTask;
import app.achievements.HeroUpdateTask;
import app.achievements.R;
import app.achievements.MobApi;
import app.achievements.StringIds;
import app.achievements.ThemedActivity;

import app.util.AppHelpers;
import app.util.JsonConverter;
import app.util.SimpleTextWatcher;
import app.util.Toaster;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalvalio.android4.base.dialogs.BannedGodsDialog;
import ru.dalvalio.android4.base.dialogs.ProgressDialogFragment;
import ru.dalvalio.android4.base.fragments.HeroControlFragment;
import ru.dalvalio.android4.base.themes.ThemeManager;

/**
 * Acts as LoaderCallbacks for every request it makes, so each result arrives on the main thread in
 * onLoadFinished as a HashMap holding "cmd", an optional "response" and, for loads, "is_first".
 */
public class GuildCouncilActivity extends ThemedActivity implements LoaderManager.LoaderCallbacks<HashMap> {

    protected RecyclerView recyclerView;
    protected CellAdapter adapter;
    private TextView topicView;
    private EditText inputField;
    private Button sendButton;

    private View.OnTouchListener cellTouchListener;
    /**
     * Cell maps last handed to the adapter; they are rebuilt in full from messages on every change
     * rather than edited in place.
     */
    private ArrayList<Map> cells;
    /**
     * Message maps as converted from the server JSON; stays null until the first successful load,
     * which rebuildCells shows as a loading cell instead of the empty-list text.
     */
    private ArrayList<Map> messages;
    /**
     * Ids of every message already added to messages, used by prependMessages to drop duplicates
     * across pages and refreshes; it is never reset in this class, so a message with a known id is
     * not replaced by a later copy.
     */
    private HashMap seenIds = new HashMap();
    /**
     * Copied from the "is_first" flag of the most recent finished load; it decides whether
     * rebuildCells places a separator at the gcMid message and whether permissions are read from
     * the response.
     */
    private Boolean isFirstPage = false;
    /**
     * Ids of messages that get a separator cell above them; only the keys are checked, and the map
     * is replaced only when a first-page load starts.
     */
    private HashMap separatorIds = new HashMap();

    /**
     * Loader ids and command tags. They stay within -128..127, where Java reuses boxed Integer
     * instances, which is why the Integer-to-Integer == tests in onLoadFinished match the tag
     * stored in the result.
     */
    private final Integer loadCmd = 10;
    private final Integer postCmd = 11;
    private final Integer messageCmd = 12;
    private final Integer markCmd = 13;
    private final Integer chatCmd = 14;
    private final Integer reactCmd = 15;

    private String guildName = "";
    private Integer pageNumber = 1;

    /**
     * Set when the launching intent asked for a refresh; the Up action then opens HeroTabsPager
     * before finishing.
     */
    private Boolean refreshRequested = false;
    /**
     * True only when the last load left exactly 25 messages in the list; it adds the "more
     * messages" button cell.
     */
    private Boolean hasMoreMessages = false;
    /**
     * Both permissions come from the first-page response ("wr_p" and "ext_p") and stay false until
     * one arrives, which keeps input disabled and hides the moderation entries.
     */
    private Boolean canWrite = false;
    private Boolean canModerate = false;
    private BroadcastReceiver updateReceiver;
    /**
     * Reaction strings from "r_p"; empty until a first page is loaded, and the react entry is
     * offered only while it is non-empty.
     */
    private List reactions;
    /**
     * Used by onResume to reload when the screen was paused for at least a whole minute; it is
     * null before the first pause.
     */
    private org.joda.time.DateTime lastPauseTime;
    /**
     * Message chosen in onCreateContextMenu and read by onContextItemSelected, which depends on
     * the menu having been built first.
     */
    private Map contextMessage;

    /**
     * Set when a feed load starts and cleared when its result arrives; onResume skips its own
     * reload while this is true.
     */
    private boolean loadInProgress = false;

    /**
     * Static so the touch listeners inside the reaction popup can dismiss it; its dismiss listener
     * sets it back to null.
     */
    public static PopupWindow sharedPopup;

    /**
     * Public so ResponseHandler can dismiss it and clear the field once the banned-list request
     * finishes.
     */
    public ProgressDialogFragment progressDialog;

    /**
     * Handles the banned-list result on the thread that created it. It shows BannedGodsDialog when
     * the message carries a "response" string, and in every case dismisses any progress dialog.
     */
    static class ResponseHandler extends Handler {

        /**
         * A weak reference keeps a pending message from holding the activity in memory;
         * handleMessage checks for null because the activity may already be gone.
         */
        WeakReference<GuildCouncilActivity> activityRef;

        ResponseHandler(GuildCouncilActivity activity) {
            activityRef = new WeakReference<GuildCouncilActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            GuildCouncilActivity activity = activityRef.get();
            String response = msg.getData().getString("response");
            if (response != null && activity != null) {
                FragmentManager fm = activity.getSupportFragmentManager();
                BannedGodsDialog dialog = new BannedGodsDialog();
                Bundle args = new Bundle();
                args.putString("response", response);
                dialog.setArguments(args);
                dialog.show(fm, "gc_banned_dialog");
            }
            // Dismissal happens whether or not a dialog was shown, so failures that send an empty
            // bundle still remove the spinner started by markAllRead.
            if (activity != null) {
                ProgressDialogFragment progressDialog = activity.progressDialog;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    activity.progressDialog = null;
                }
            }
        }
    }

    /**
     * Created during construction on the main thread, so its messages are handled on the main
     * looper.
     */
    ResponseHandler resultHandler = new ResponseHandler(this);

    /**
     * Starts the chatCmd request for the given name; its result only produces a toast when the
     * server returns a non-empty "desc".
     */
    private void loadFriendChat(String name){
        Bundle args = new Bundle();
        args.putString("friend_name", name);
        initLoader (chatCmd, args, this);
    }

    /**
     * Inserts a batch before the existing messages while keeping the batch's own order. For a
     * batch [a, b, c] added to [x], c goes in first, then b, then a, giving [a, b, c, x]; an id
     * already in seenIds is skipped.
     */
    private void prependMessages(ArrayList<Map> newMessages) {
        if (messages == null){
            messages = new ArrayList<Map>();
        }
        // Prepend unseen messages while keeping their order
        for (int i = 0; i < newMessages.size(); ++i) {
            Map m = newMessages.get(newMessages.size()-i-1);
            Integer mid = (Integer) m.get("id");
            if (seenIds.get(mid) == null){
                seenIds.put(mid, true);
                messages.add(0, m);
            }
        }
    }

    /**
     * Starts messageCmd with the author and text. It is reached from the moderation confirmation
     * dialog, and its result is reported only as a toast.
     */
    private void sendFriendMessage(String name, String text) {
        Bundle args = new Bundle();
        args.putString("user", name);
        args.putString("msg", text);
        initLoader (messageCmd, args, this);
    }

    /**
     * Empty text is ignored. Button and field are disabled until the postCmd result calls
     * enableInput, so a second tap cannot send the same text twice.
     */
    private void sendInput(){
        String message = inputField.getText().toString();
        if (message.length() == 0) return;

        sendButton.setEnabled(false);
        inputField.setEnabled(false);

        postMessage(message);
    }

    private void enableInput(){
        sendButton.setEnabled(true);
        inputField.setEnabled(true);
    }

    /**
     * Shows a progress dialog, then starts markCmd, whose result is routed through resultHandler
     * to dismiss that dialog and, when there is data, show BannedGodsDialog.
     */
    private void markAllRead() {
        FragmentManager fm = getSupportFragmentManager();
        progressDialog = new ProgressDialogFragment();
        progressDialog.show(fm, "progress_dialog");
        Bundle args = new Bundle();
        initLoader (markCmd, args, this);
    }

    /**
     * A first-page load clears the separator ids so separators are recomputed from gcMid. The
     * start id is 0 for the initial load, swipe refresh and the refresh menu, and gcMid for
     * "more", broadcasts and resume.
     */
    private void loadMessages(Boolean isFirst, Integer mid) {
        if (isFirst) {
            separatorIds = new HashMap<Integer, Integer>();
        }

        Bundle args = new Bundle();
        args.putInt("start_id", mid);
        args.putBoolean("is_first", isFirst);
        initLoader (loadCmd, args, this);
        // The flag is set after initLoader returns; the result always arrives later in
        // onLoadFinished, which clears it.
        loadInProgress = true;
    }

    private void postMessage(String message){
        Bundle args = new Bundle();
        args.putString("msg", message);
        initLoader (postCmd, args, this);
    }

    /**
     * Sends one reaction string for a message id; the reply's "r" and "rs" fields are merged into
     * the stored message by onLoadFinished.
     */
    private void reactToMessage(Integer messageId, String c){
        Bundle args = new Bundle();
        args.putInt("msg_id", messageId);
        args.putString("c", c);
        initLoader (reactCmd, args, this);
    }

    /**
     * Rebuilds the whole cell list from messages. The cases are: no load yet gives a loading cell,
     * an empty list gives a "no messages" cell, and otherwise one cell per message with optional
     * separators and a trailing button or footer.
     */
    private void rebuildCells(){
        cells = new ArrayList<Map>();
        if (messages == null){
            final String message = getString(R.string.loading);
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>(){{
                put("cell", "center_text");
                put("type", "string");
                put("value", message);
                put("c_type", CellAdapter.CELL_TYPE_13);
                put("click_disabled", 1);
            }}));
        } else if (messages.size() == 0) {
            final String message = getString(R.string.no_messages);
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>(){{
                put("cell", "center_text");
                put("type", "string");
                put("value", message);
                put("c_type", CellAdapter.CELL_TYPE_13);
                put("click_disabled", 1);
            }}));
        } else {
            int position = 0;
            for (final Map m: messages){
                final Integer mid = (Integer) m.get("id");
                // A separator goes above any message except the first when its id was marked
                // before, or when this is a first page and the id equals gcMid as it stood before
                // this load updated it. Example: ids [105, 104, 103] with gcMid 104 put a
                // separator between 105 and 104.
                if (position > 0 && (separatorIds.containsKey(mid) || isFirstPage && mid.equals(DalvalioApp.heroState.gcMid))){
                    // Recording the id keeps the separator on later rebuilds, after gcMid has
                    // moved on or a non-first load has cleared isFirstPage.
                    separatorIds.put(mid, "1");
                    cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {
                        {
                            put("cell", "gc_separator");
                            put("type", "string");
                            put("value", "");
                            put("c_type", CellAdapter.CELL_TYPE_29);
                            put("click_disabled", 1);
                        }
                    }));
                }
                final int position_ = position;
                String name = (String) m.get("u");
                Boolean isFriend = false;
                if (DalvalioApp.userData.isFriend(name)) isFriend = true;
                final Boolean isFriend_ = isFriend;

                // The cell holds the live message map, so updateMessage edits show up on the next
                // rebuild. "index" is the message's position in messages, which the context menu
                // uses to find it.
                cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {
                    {
                        put("cell", "gc_messages");
                        put("type", "string");
                        put("object", m);
                        put("c_type", CellAdapter.CELL_TYPE_18);
                        put("index", position_);
                        put("fr", isFriend_);
                    }
                }));
                position += 1;
            }
            // The button needs exactly 25 messages, and the footer needs fewer than 25. A list of
            // 24 shows the footer; a list of 26 or more, after paging, shows neither.
            if (hasMoreMessages) {
                cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {
                    {
                        put("cell", "button");
                        put("type", "more_messages");
                        put("loc_id", R.string.more_messages);
                        put("c_type", CellAdapter.CELL_TYPE_10);
                    }
                }));
            } else if (messages.size() < 25){
                final String message = getString(R.string.council_beginning);
                cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {
                    {
                        put("cell", "footer");
                        put("type", "string");
                        put("value", message);
                        put("c_type", CellAdapter.CELL_TYPE_13);
                        put("click_disabled", 1);
                    }
                }));
            }
        }
        // Replaces the adapter's list and refreshes every row, since cells is a new list each
        // time.
        adapter.items = cells;
        adapter.notifyDataSetChanged();
    }

    /**
     * Finds the message by id and copies its "r" field, plus "rs" when present; an unknown id or a
     * null messages list changes nothing.
     */
    private void updateMessage(Integer mid, Map message){
        if (messages != null){
            for (Map m: messages){
                if (m.get("id").equals(mid)) {
                    m.put("r", message.get("r"));
                    Object rs = message.get("rs");
                    if (rs != null) m.put("rs", rs);
                    break;
                }
            }
        }
    }

    @Override
    public Loader<HashMap> onCreateLoader(int id, final Bundle args) {

        final int id_ = id;
        AsyncTaskLoader loader = new AsyncTaskLoader<HashMap>(getBaseContext()) {

            @Override
            public HashMap loadInBackground() {
                JSONObject jsonObject;
                HashMap result = new HashMap();
                // Every result carries its command so onLoadFinished can dispatch. "response" is
                // added only when the API returned a non-null object, and its absence is treated
                // as a connection error by several branches.
                result.put("cmd", id_);

                if (id_ == loadCmd){
                    Boolean isFirst = args.getBoolean("is_first");
                    jsonObject = MobApi.getGuildCouncil(args.getInt("start_id"), isFirst);
                    result.put("is_first", isFirst);
                    if (jsonObject != null){
                        result.put("response", jsonObject);
                    }
                } else if (id_ == messageCmd) {
                    jsonObject = MobApi.moderateMessage(args.getString("user"), args.getString("msg"));
                    if (jsonObject != null) {
                        result.put("response", jsonObject);
                    }
                } else if (id_ == postCmd) {
                    String message = args.getString("msg");
                    // Reads gcMid from shared hero state on the background thread and posts it
                    // together with the message text.
                    jsonObject = MobApi.postGuildCouncilMessage(DalvalioApp.heroState.gcMid, message);
                    if (jsonObject != null) {
                        result.put("response", jsonObject);
                    }
                } else if (id_ == reactCmd) {
                    jsonObject = MobApi.reactToMessage(args.getInt("msg_id"), args.getString("c"));
                    if (jsonObject != null) {
                        result.put("response", jsonObject);
                    }
                } else if (id_ == markCmd) {
                    // This command fetches the banned list; the options menu entry for it calls
                    // markAllRead.
                    jsonObject = MobApi.getBannedList();
                    if (jsonObject != null){
                        result.put("response", jsonObject);
                    }
                } else if (id_ == chatCmd) {
                    jsonObject = MobApi.sendFriendRequest(args.getString("friend_name"), "", "gc_page");
                    if (jsonObject != null) {
                        result.put("response", jsonObject);
                    }
                }

                return result;
            }
        };

        // Starting the load here means each initLoader call runs its request right away.
        loader.forceLoad();
        return loader;
    }

    @Override
    public void onCellClick(View view, final int position, Map cell) {
        String c_type = (String) cell.get("type");
        // Only the "more messages" button reacts to a tap. It fetches from the current gcMid as a
        // non-first page, so permissions and separators stay as they are.
        if (c_type.equals("more_messages")) {
            loadMessages(false, DalvalioApp.heroState.gcMid);
        }
    }

    @Override
    public void onLoadFinished(Loader<HashMap> loader, HashMap result) {
        if (result != null) {
            // cmd was boxed with Integer.valueOf when stored, so comparing it with == against the
            // small tag fields relies on the boxed-value cache.
            Integer cmd = (Integer) result.get("cmd");

            JSONObject jsonObject = (JSONObject) result.get("response");
            if (cmd == loadCmd) {
                loadInProgress = false;
                // The refresh spinner stops for every load result, including failures, so a swipe
                // never leaves it spinning.
                swipeRefresh.setRefreshing(false);
                if (jsonObject != null) {
                    if (jsonObject.optString("status").equals("success")) {

                        try {
                            JSONArray newMessages = jsonObject.getJSONArray("msg");
                            // Taken from the request's own "is_first" value rather than from the
                            // response.
                            isFirstPage = (Boolean) result.get("is_first");

                            String topic = jsonObject.optString("t");
                            if (topicView != null) {
                                if (topic != null && topic.length() > 0) {
                                    topicView.setText(topic);
                                    topicView.setVisibility(View.VISIBLE);
                                } else {
                                    topicView.setVisibility(View.GONE);
                                }
                            }

                            // New messages are merged before permissions are read. A missing
                            // "wr_p", "ext_p" or "r_p" throws JSONException, which skips the rest
                            // of the block, including rebuildCells.
                            prependMessages((ArrayList<Map>) JsonConverter.toList(newMessages));
                            String description = this.getString(R.string.council_read_only);
                            // Permissions and reactions are read only from first pages; later
                            // pages leave them unchanged.
                            if (isFirstPage) {
                                canWrite = jsonObject.getBoolean("wr_p");
                                canModerate = jsonObject.getBoolean("ext_p");
                                if (canWrite) {
                                    inputField.setEnabled(true);
                                    // Clears the read-only notice only when the field holds
                                    // exactly that text, so a restored draft is kept.
                                    if (description.equals(inputField.getText().toString())) {
                                        inputField.setText("");
                                    }
                                } else {
                                    // optString returns an empty string for a missing key, so the
                                    // length check is what falls back to the default read-only
                                    // text.
                                    String desc = jsonObject.optString("desc");
                                    if (desc == null || desc.length() == 0) desc = description;
                                    inputField.setText(desc);
                                    sendButton.setEnabled(false);
                                }

                                reactions = JsonConverter.toList(jsonObject.getJSONArray("r_p"));
                                // Re-runs onCreateOptionsMenu so the banned-list entry follows the
                                // new canModerate value.
                                invalidateOptionsMenu();
                            }

                            // Counts the whole merged list, not just this page. For example, 25
                            // messages after the first page turn hasMoreMessages on.
                            if (messages.size() == 25) {
                                hasMoreMessages = true;
                                pageNumber += 1;
                            } else {
                                hasMoreMessages = false;
                            }
                            // Cells are rebuilt before gcMid moves, so the separator test sees the
                            // previous gcMid. The first message's id then becomes the new gcMid.
                            rebuildCells();

                            if (messages.size() > 0) {
                                Integer latestId = (Integer) messages.get(0).get("id");
                                DalvalioApp.heroState.setGcMid(latestId);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Re-enables input after a successful load if writing is allowed but the
                        // field is still disabled, such as after the initial disabled state.
                        if (canWrite && !inputField.isEnabled()) enableInput();
                    } else {
                        String desc = jsonObject.optString("desc");
                        if (desc != null) {
                            Toaster.show(DalvalioApp.getContext(), desc, Toaster.ToastDuration.Long);
                        }
                    }
                } else {
                    Toaster.show(getBaseContext(), DalvalioApp.getContext().getString(R.string.connection_error), Toaster.ToastDuration.Long);
                }
            } else if (cmd == postCmd) {
                // Input is re-enabled for every post result, success or failure, undoing the lock
                // set in sendInput.
                enableInput();
                if (jsonObject != null) {
                    if (jsonObject.optString("status").equals("success")) {
                        inputField.setText("");
                        // A posted message no longer needs the draft that onPause saved under
                        // "m_gc".
                        DalvalioApp.preferences.remove("m_gc");
                    } else {
                        String desc = jsonObject.optString("desc");
                        if (desc != null) {
                            Toaster.show(DalvalioApp.getContext(), desc, Toaster.ToastDuration.Long);
                        }
                    }
                } else {
                    Toaster.show(getBaseContext(), DalvalioApp.getContext().getString(R.string.connection_error), Toaster.ToastDuration.Long);
                }
            } else if (cmd == reactCmd) {
                if (jsonObject != null) {
                    // optInt yields 0 when "id" is absent, which normally matches no stored
                    // message. The whole reply is passed as the source of "r" and "rs".
                    Integer id = jsonObject.optInt("id");
                    try {
                        HashMap message = (HashMap) JsonConverter.toMap(jsonObject);
                        updateMessage(id, message);
                        rebuildCells();
                    }catch (JSONException e) {

                    }
                }
            } else if (cmd == messageCmd) {
                // The status test has no effect; any returned "desc", including an empty one, is
                // shown as a toast.
                if (jsonObject != null) {
                    if (jsonObject.optString("status").equals("success")) {
                    }
                    String desc = jsonObject.optString("desc");
                    if (desc != null) {
                        Toaster.show(DalvalioApp.getContext(), desc, Toaster.ToastDuration.Long);
                    }
                }

            } else if (cmd == markCmd) {
                // A handler message is sent in every branch. The bundle holds the JSON text only
                // when there is a response without a non-empty "desc", so the dialog opens only in
                // that case, while the progress dialog is always dismissed.
                Message message = new Message();
                Bundle bundle = new Bundle();

                if (jsonObject != null) {
                    String desc = jsonObject.optString("desc");
                    if (desc != null && desc.length() > 0) {
                        Toaster.show(DalvalioApp.getContext(), desc, Toaster.ToastDuration.Long);
                    } else {
                        bundle.putString("response", jsonObject.toString());
                    }
                } else {
                    Toaster.show(getBaseContext(), DalvalioApp.getContext().getString(R.string.connection_error), Toaster.ToastDuration.Long);
                }
                message.setData(bundle);
                resultHandler.sendMessage(message);

            } else if (cmd == chatCmd) {
                if (jsonObject != null) {
                    String desc = jsonObject.optString("desc");
                    if (desc != null && desc.length() > 0) {
                        Toaster.show(DalvalioApp.getContext(), desc, Toaster.ToastDuration.Long);
                    }
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<HashMap> loader) {
    }

    /**
     * Menu item ids match those added in onCreateContextMenu: 0 copy, 1 share, 3 reply, 4 write, 5
     * god page, 6 moderate, 7 add friend, 8 react.
     */
    @Override
    public boolean onContextItemSelected (final MenuItem item) {
        final Map m = contextMessage;
        final String name = (String) m.get("u");
        final Integer mid = (Integer) m.get("id");
        switch (item.getItemId()) {
            case 0: {
                AppHelpers.copyToClipboard((String) m.get("m"));
                return true;
            }
            case 1: {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                String text = (String) m.get("m");
                sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(this.getText(R.string.share_text).toString(), text));
                startActivity(Intent.createChooser(sendIntent, this.getString(R.string.share)));
                return true;
            }
            // Appends a mention to the draft. With "hi" typed and author Zed, the field becomes
            // "hi @Zed, ".
            case 3: {
                String s = inputField.getText().toString();
                if (s.length() == 0) {
                    inputField.setText(String.format("@%s, ", name));
                } else {
                    inputField.setText(String.format("%s @%s, ", s, name));
                }
                return true;
            }
            case 4: {
                Intent message_intent = new Intent(GuildCouncilActivity.this, FriendMessageActivity.class);
                Bundle b = new Bundle();
                b.putString("friend_name", name);
                message_intent.putExtras(b);
                startActivity(message_intent);
                return true;
            }
            case 5: {
                GVBrowser.openGodPage(GuildCouncilActivity.this, name);
                return true;
            }
            case 6: {
                final String text_ = (String) m.get("m");
                // Moderation runs only after the user confirms; the message text is sent along
                // with the author's name.
                new AlertDialog.Builder(GuildCouncilActivity.this)
                        .setMessage(String.format(GuildCouncilActivity.this.getString(R.string.moderate_confirm), name))
                        .setPositiveButton(R.string.moderate, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sendFriendMessage(name, text_);
                            }
                        }).setNegativeButton(R.string.cancel, null).show();
                return true;
            }
            case 7: {
                new AlertDialog.Builder(GuildCouncilActivity.this)
                        .setMessage(getString(R.string.add_friend_confirm, name))
                        .setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                loadFriendChat(name);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                        .show();
                return true;
            }
            // Builds a horizontal row with one touchable TextView per reaction. A touch sends that
            // reaction for the chosen message and closes the popup.
            case 8: {
                LinearLayout tableLayout = new LinearLayout(GuildCouncilActivity.this);
                tableLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                tableLayout.setOrientation(LinearLayout.HORIZONTAL);

                // Padding of 8 density-independent pixels; at density 2.0 this is 16 px.
                int m16 = (int) (8 * getResources().getDisplayMetrics().density);
                for(final String reaction_ : (List<String>)reactions) {
                    TextView tv = new TextView(GuildCouncilActivity.this);
                    tv.setPadding(m16, m16, m16, m16);
                    tv.setText(String.format(reaction_));

                    tv.setGravity(Gravity.CENTER);
                    tableLayout.addView(tv);
                    final Integer id = mid;
                    tv.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            reactToMessage(id, reaction_);
                            if (sharedPopup != null) sharedPopup.dismiss();
                            return false;
                        }
                    });

                }

                // The popup is anchored to the root view, and the dismiss listener clears the
                // static reference so a stale popup is not dismissed later.
                sharedPopup = showPopup(findViewById(android.R.id.content).getRootView(), null, tableLayout);
                sharedPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        sharedPopup = null;
                    }
                });
                // Case 8 leaves the switch through break and so returns false, unlike the other
                // handled cases.
                break;
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and before inflation so the views pick up its
        // colors.
        setTheme(ThemeManager.color_by_name("current_theme_no_ab"));
        super.onCreate(savedInstanceState);

        final Activity activity = this;

        reactions = new ArrayList();

        setContentView(R.layout.guild_council);
        findViewById (R.id.background_view).setBackgroundResource (ThemeManager.color_by_name ("bg_image"));

        inputField = (EditText)findViewById(R.id.message_input);
        inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        inputField.setTextSize(DalvalioApp.getTextSize());
        inputField.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    sendButton.setEnabled(false);
                } else {
                    sendButton.setEnabled(true);
                }
            }
        });
        // Input stays disabled until a first-page load reports write permission.
        inputField.setEnabled(false);

        // cells is still null here; rebuildCells at the end of onCreate supplies the loading cell.
        adapter = new CellAdapter(GuildCouncilActivity.this, cells, this);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A swipe loads from id 0 as a non-first page, so permissions and separators
                    // are kept.
                    loadMessages(false, 0);
                }
            });
        }

        recyclerView = (RecyclerView) findViewById(R.id.messages_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // The RecyclerView supplies the context menu, built by onCreateContextMenu.
        registerForContextMenu(recyclerView);
        recyclerView.setOnCreateContextMenuListener(this);
        try {
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, layoutManager.getOrientation());
            int borderColor = ThemeManager.color_by_name("cell_border_color");
            int startColor = ThemeManager.color_by_name("cell_border_color_start");
            int[] colors = {startColor, borderColor, startColor};
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
            // Divider height is half a density-independent pixel truncated to int; at density 3.0
            // that gives 1 px, and at 1.0 it gives 0.
            gradient.setSize(0, (int) (0.5f * getResources().getDisplayMetrics().density));
            dividerItemDecoration.setDrawable(gradient);
            recyclerView.addItemDecoration(dividerItemDecoration);
        } catch (Exception e) {
        }

        topicView = (TextView) findViewById(R.id.topic_text);
        if (topicView != null) {
            topicView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GVBrowser.launchBrowserWithPath(activity, AppConfig.getHost(), "/stats/gc_topic_click");
                }
            });
            topicView.setBackgroundColor(ThemeManager.color_by_name("top_sb_bg_color"));
            topicView.setTextColor(ThemeManager.color_by_name("status_bar_text_color"));
            topicView.setAutoLinkMask(Linkify.WEB_URLS);
        }

        sendButton = (Button)findViewById(R.id.send_button);
        sendButton.setEnabled(false);
        sendButton.setTextSize(DalvalioApp.getTextSize());
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendInput();
            }
        });

        // Restores the draft saved by onSaveInstanceState after the activity is recreated.
        if (savedInstanceState != null) {
            String message = savedInstanceState.getString("message");
            if (message != null && message.length() > 0) {
                inputField.setText(message);
            }
        }

        Intent intent = getIntent();
        if (intent != null) {
            Bundle b = intent.getExtras();
            if (b != null) {
                guildName = b.getString("guild_name");
                // A refresh request clears isFirstPage, marks the Up action to reopen
                // HeroTabsPager and starts a hero update.
                Boolean refresh = b.getBoolean("refresh");
                if (refresh) {
                    refreshRequested = true;
                    isFirstPage = false;
                    new HeroUpdateTask().execute("false", "gc");
                }
                String serial = b.getString("serial");
                if (serial != null) {
                    new HeroRefreshTask().execute(serial);
                }
            }
        }

        applyInsetsPadding (findViewById(R.id.main_layout), true, true, true, true, true);
        addProgressView(1);
        setupToolbar(this.guildName);

        // The side fragment is added only when the layout has the container and it is empty, so a
        // recreated activity does not stack a second copy.
        int fragmentContainerId = R.id.side_container;
        if ((FrameLayout) findViewById(fragmentContainerId) != null) {
            if (getSupportFragmentManager().findFragmentById(fragmentContainerId) == null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                Fragment fragment = new HeroControlFragment();
                Bundle args = new Bundle();
                args.putBoolean("split_view", true);
                fragment.setArguments(args);
                transaction.add(fragmentContainerId, fragment);
                transaction.commit();
            }
        }

        // One receiver serves all three actions. "gc_update" loads a first page if nothing is
        // loaded yet and otherwise loads from gcMid, and "gc_react" forwards a reaction when a
        // message id is given.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("gc_update")) {
                    if (messages == null) {
                        loadMessages(true, 0);
                    } else {
                        loadMessages(false, DalvalioApp.heroState.gcMid);
                    }
                } else if (action.equals("gc_react")) {
                    Integer id = intent.getIntExtra("msg_id", -1);
                    if (id != -1){
                        String c = intent.getStringExtra("ch");
                        reactToMessage(id, c);
                    }
                } else if (action.equals("gc_react_up")) {
                    // "gc_react_up" applies the reaction maps stored in heroState.gcr, whose keys
                    // are message ids as strings, then clears gcr and rebuilds once. Example: key
                    // "42" updates message 42.
                    HashMap gcr = DalvalioApp.heroState.gcr;
                    if (gcr != null) {
                        Boolean needsRebuild = false;
                        for (Object i : gcr.keySet()) {
                            Integer id = Integer.parseInt((String) i);
                            Map rs = (Map) gcr.get(i);
                            updateMessage(id, rs);
                            needsRebuild = true;
                            DalvalioApp.heroState.gcr = null;
                        }
                        if (needsRebuild) {
                            rebuildCells();
                        }
                    }
                }
            }
        };

        GuildCouncilActivity activity_ = this;
        cellTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                View tempView = new View((Activity) activity_);
                tempView.setBackgroundColor(Color.RED);
                showPopup(v, event, tempView);
                return false;
            }
        };

        // The same receiver is registered once per action; the single unregister in onDestroy
        // removes all three.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("gc_update"));
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("gc_react"));
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("gc_react_up"));

        // Shows the loading cell before the first fetch so the list is never blank.
        rebuildCells();
        loadMessages(true, 0);
    }

    /**
     * Builds the menu for the long-pressed row, using the base class's stored position info, which
     * is cleared once used so the next menu needs a fresh press.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        CellAdapter.PositionInfo pi = listener;
        if (pi == null) return;

        Integer pos = cellIndexForPosition(pi.position);
        // The cell's "index" maps a row back to its message, because separator cells shift row
        // positions away from message positions.
        if (messages != null && pos < cells.size() && (cells.get(pos).containsKey("index") || pos < messages.size())){
            Map cell = cells.get(pos);

            int index = pos;
            if (cell.containsKey("index")) index = (Integer) cell.get("index");
            contextMessage = messages.get(index);

            String cell_type = (String) cell.get("cell");

            // Only message cells get a menu, though contextMessage was already set above.
            if (!cell_type.equals("gc_messages")) { return; };
            Boolean isFriend = false;
            HashMap obj = (HashMap) cell.get("object");
            String name = (String) obj.get("u");

            // A message carrying an "s" field is handled like the user's own: react, reply,
            // add-friend, god-page and moderate entries are left out.
            String status_ = (String) obj.get("s");
            if (status_ != null) isFriend = true;

            // Author names are compared case-insensitively in the app locale.
            Boolean isOwn = name.toLowerCase(DalvalioApp.locale).equals(DalvalioApp.heroState.getGodName().toLowerCase(DalvalioApp.locale));
            if (reactions.size() > 0 && !isOwn && !isFriend) {
                menu.add(0, 8, 0, this.getText(R.string.react));
            }

            menu.add(0, 0, 0, this.getText(R.string.copy));
            menu.add(0, 1, 0, this.getText(R.string.share));

            name = (String) ((HashMap)cell.get("object")).get("u");

            if (canWrite && !isOwn && !isFriend) {
                menu.add(0, 3, 0, String.format(this.getText(R.string.reply_to).toString(), name));
            }
            // Existing friends get the write-message entry instead of the add-friend entry.
            if (DalvalioApp.userData.isFriend(name)) {
                menu.add(0, 4, 0, this.getText(R.string.write_message));
            } else if (!isOwn && !isFriend) {
                menu.add(0, 7, 0, this.getText(R.string.add_friend));
            }
            if (!isOwn && !isFriend) {
                menu.add(0, 5, 0, this.getText(R.string.god_page));
            }
            if (canModerate && !isOwn && !isFriend) {
                menu.add(0, 6, 0, String.format(this.getText(R.string.moderate_author).toString(), name));
            }
            listener = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.guild_council, menu);
        // The banned-list entry is visible only to moderators; invalidateOptionsMenu after a
        // first-page load re-runs this.
        if (!canModerate) { menu.findItem(R.id.banned_list).setVisible(false); };
        return true;
    }

    @Override
    protected void onDestroy() {
        // Removes every registration of the receiver and clears the field so it is not
        // unregistered twice.
        if (updateReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
            updateReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // When the screen was opened with a refresh request, Up first starts HeroTabsPager
            // with CLEAR_TOP and NEW_TASK, then this activity finishes.
            if (refreshRequested) {
                Intent upIntent = new Intent(this, HeroTabsPager.class);
                upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                upIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(upIntent);
            }
            finish();
            return true;
        } else if (itemId == R.id.guild_page){
            String link = DalvalioApp.heroState.getGuildLink();
            GVBrowser.launchBrowserWithPath(GuildCouncilActivity.this, AppConfig.getHost(), String.format("/stats/guild/%s", link));
        } else if(itemId == R.id.guild_stats) {
            String link = DalvalioApp.heroState.getGuildLink();
            // Guild statistics live on a "stats." subdomain of the configured host, while the
            // other links use the host itself.
            GVBrowser.launchBrowserWithPath(GuildCouncilActivity.this, String.format("stats.%s", AppConfig.getHost()), String.format("/guilds/%s", link));
        } else if(itemId == R.id.guild_control) {
            GVBrowser.launchBrowserWithPath(GuildCouncilActivity.this, AppConfig.getHost(), "/stats/guild_control");
        } else if(itemId == R.id.banned_list) {
            markAllRead();
        } else if(itemId == R.id.refresh) {
            loadMessages(false, 0);
        }
        // Every item except Up falls through to the base class after its action.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // A draft is stored only while writing is allowed, the field is enabled and it holds text;
        // otherwise any old draft is removed, so the read-only notice is never saved.
        if (canWrite && inputField.isEnabled() && inputField.getText().length() > 0) {
            DalvalioApp.preferences.putString("m_gc", inputField.getText().toString());
        } else {
            DalvalioApp.preferences.remove("m_gc");
        }
        lastPauseTime = new org.joda.time.DateTime();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A saved draft replaces the field's text on every resume.
        String message = DalvalioApp.preferences.getString("m_gc");
        if (message != null && message.length() > 0) {
            inputField.setText(message);
        }

        // Skips reloading while a feed load is running. With write permission, a disabled field
        // and text in it, the screen reloads at once; otherwise it reloads only after a pause of
        // at least one whole minute, so 59 seconds counts as 0 and does not reload.
        if (!loadInProgress) {
            if (canWrite && !inputField.isEnabled() && inputField.getText().length() > 0) {
                loadMessages(false, DalvalioApp.heroState.gcMid);
            } else {
                if (lastPauseTime != null) {
                    org.joda.time.DateTime now = new org.joda.time.DateTime();
                    if (org.joda.time.Minutes.minutesBetween(lastPauseTime, now).getMinutes() >= 1) {
                        loadMessages(false, DalvalioApp.heroState.gcMid);
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only non-empty text is saved, matching the length check when onCreate restores it.
        String message = inputField.getText().toString();
        if (message.length() > 0) {
            outState.putString("message", message);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop(){
        super.onStop();
        // Copies heroState.gcMidSaved back into gcMid, which onLoadFinished changed through
        // setGcMid while the screen was shown.
        DalvalioApp.heroState.setGcMid(DalvalioApp.heroState.gcMidSaved);
    }
}
