/*
 * Shows the message thread with one friend and lets the user send, delete, clear and react to
 * messages. Each server call goes through onCreateLoader, which runs one MobApi request in a
 * background loader chosen by a task code. onLoadFinished then switches on that code to update the
 * messages list, paging flags and input state, and rebuildCells turns the messages into the
 * adapter's cell maps. Pages of 25 are appended when "more" is tapped, and a successful send
 * schedules a page-1 reload two seconds later on a single-thread scheduler. Local broadcasts
 * trigger reloads, pin-menu changes, reaction updates and leaving the screen, and unsent text is
 * kept in preferences between pause and resume.
 */
package ru.dalvalio.android4.base.activities;

import app.achievements.CellAdapter;
import app.achievements.HeroRefreshTask;
import app.achievements.HeroUpdateTask;
import app.achievements.R;
import app.achievements.DalvalioApp;
import app.achievements.MobApi;
import app.achievements.OpponentTask;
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
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalvalio.android4.base.fragments.HeroControlFragment;
import ru.dalvalio.android4.base.themes.ThemeManager;

public class FriendMessageActivity extends ThemedActivity implements LoaderManager.LoaderCallbacks<HashMap>
{
    /**
     * Cell maps handed to the adapter; rebuildCells replaces the whole list on each rebuild rather
     * than editing it in place.
     */
    private ArrayList<Map> cells;
    protected CellAdapter adapter;
    protected RecyclerView recyclerView;

    private EditText messageInput;
    private Button sendButton;
    private String friendName;
    /**
     * Stays null until the first page-1 load succeeds, and rebuildCells shows a placeholder while
     * it is null. An empty list means the thread has no messages, or was cleared.
     */
    private ArrayList<Map> messages = null;

    /**
     * These task codes serve both as loader ids for initLoader and as the "cmd" value that
     * onLoadFinished dispatches on.
     */
    private final Integer TASK_LOAD = 0;
    private final Integer TASK_SEND = 1;
    private final Integer TASK_DELETE = 2;
    private final Integer TASK_CLEAR = 3;
    private final Integer TASK_REACT = 4;

    /**
     * Holds the next page number to request. It starts at 1, the value of TASK_SEND, and is reset
     * to 1 by a page-1 load or a clear.
     */
    private Integer currentPage = TASK_SEND;
    /**
     * Set by onLoadFinished from the page-size rule and read by rebuildCells to decide whether to
     * add the "more" button.
     */
    private Boolean moreAvailable = false;
    /**
     * True when the activity was opened with the "refresh" extra. Leaving the screen then restarts
     * HeroTabsPager with CLEAR_TOP instead of simply finishing.
     */
    private Boolean returnToHeroTabs = false;

    /**
     * Runs only the delayed reload after a send. Because it has a single thread, reloads never run
     * at the same time as each other.
     */
    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Handle for the pending delayed reload, so a newer send or any direct loadPage call can
     * cancel it before it fires.
     */
    ScheduledFuture<?> pendingReload = null;

    MenuItem pinMenuItem, unpinMenuItem;
    private BroadcastReceiver updateReceiver;

    /**
     * Reaction strings from the "ar" field of a page-1 response. An empty list hides the react
     * entry in the context menu.
     */
    private List reactions;

    /**
     * Static, so the reaction touch handlers can dismiss it; the dismiss listener sets it back to
     * null.
     */
    static public PopupWindow contextPopup;

    /**
     * Runs on the scheduler thread, not the UI thread, so loadPage has to re-post itself to the
     * main looper.
     */
    Runnable reloadTask = new Runnable() {
        @Override
        public void run() {
            loadPage(1);
        }
    };

    @Override
    public Loader<HashMap> onCreateLoader(int task_code, Bundle args) {
        final int cmd = task_code;
        final Bundle args2 = args;
        Loader<HashMap> result = new AsyncTaskLoader<HashMap>(getBaseContext()) {
            @Override
            public HashMap loadInBackground() {
                // Stays null when no Bundle was passed, which happens for TASK_CLEAR.
                // Bundle.getInt returns 0 for a missing key.
                Integer page = null;
                if(args2 != null) {
                    page = args2.getInt("page");
                }
                HashMap data = new HashMap();
                data.put("cmd", cmd);
                JSONObject json;
                // TASK_DELETE, TASK_SEND and TASK_REACT read args2 without a null check. Their
                // callers always pass a Bundle; only TASK_CLEAR passes null.
                if(cmd == TASK_LOAD){
                    json = MobApi.getMsgForFriend(friendName, page);
                    // The page number is echoed into the result so onLoadFinished can tell whether
                    // to replace the list or append to it.
                    data.put("page", page);
                    if(json != null) data.put("response", json);
                }else if(cmd == TASK_DELETE) {
                    json = MobApi.deleteMsg(args2.getInt("msg_id"));
                    if(json != null) data.put("response", json);
                }else if(cmd == TASK_CLEAR) {
                    json = MobApi.deleteFriendMsgs(friendName);
                    if(json != null) data.put("response", json);
                }else if(cmd == TASK_SEND){
                    String text = args2.getString("msg");
                    json = MobApi.sendMsg(friendName, text);
                    if(json != null) data.put("response", json);
                }else if(cmd == TASK_REACT){
                    Integer msg_id = args2.getInt("msg_id");
                    String reaction = args2.getString("c");
                    json = MobApi.addMsgReaction(msg_id, reaction);
                    if(json != null) {
                        data.put("response", json);
                        // The message id is added only on success; onLoadFinished needs it to find
                        // which message gets the reaction.
                        data.put("msg_id", msg_id);
                    }
                }
                return data;
            }
        };
        result.forceLoad();
        return result;
    }

    @Override
    public void onLoadFinished(Loader<HashMap> loader, HashMap data) {
        if(data != null) {
            Integer cmd = (Integer)data.get("cmd");
            JSONObject json = (JSONObject)data.get("response");
            // The task codes are compared as boxed Integers against the cached small values 0 to
            // 4.
            if(cmd == TASK_LOAD) {
                if(json != null) {
                    if(json.optString("status").equals("success")){
                        try {
                            JSONArray jsonMessages = json.getJSONArray("msgs");
                            Integer page = (Integer)data.get("page");
                            ArrayList<Map> newMessageList = (ArrayList<Map>) JsonConverter.toList(jsonMessages);
                            // Page 1 replaces the list, marks the friend's messages as read and
                            // refreshes the reaction choices; any other page is appended to the
                            // existing list.
                            if(page == 1) {
                                currentPage = 1;
                                messages = newMessageList;
                                DalvalioApp.userData.markAsRead(friendName);
                                if(json.has("ar") && json.get("ar") != null) {
                                    JSONArray jsonReactions = json.getJSONArray("ar");
                                    reactions = JsonConverter.toList(jsonReactions);
                                }
                            } else {
                                messages.addAll(newMessageList);
                            }
                            // a full page of 25 means more messages may follow
                            if(messages.size() % 25 == 0){
                                moreAvailable = true;
                                currentPage++;
                            } else {
                                moreAvailable = false;
                            }
                            rebuildCells();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Input is disabled while a send is in flight and by onResume before it
                        // reloads. A successful load re-enables it, even if the send result never
                        // arrived.
                        if(!messageInput.isEnabled()){
                            enableInput();
                        }
                    }
                } else {
                    Toaster.show(
                        getBaseContext(),
                        DalvalioApp.getContext().getString(R.string.g),
                        Toaster.ToastDuration.Long
                    );
                }

                // Runs after every load result, successful or not, so the pull-to-refresh spinner
                // always stops.
                swipeRefresh.setRefreshing(false);
            } else if(cmd == TASK_DELETE) {
                if(json != null) {
                    if(json.optString("status").equals("success")){
                        loadPage(1);
                    }
                }
            } else if(cmd == TASK_SEND) {
                // Input comes back even when the send fails, so the user can retry with the text
                // still in the box.
                enableInput();
                if(json != null) {
                    if(json.optString("status").equals("success")){
                        messageInput.setText("");
                        // A newer successful send cancels the earlier reload so only one reload is
                        // queued. cancel(false) does not interrupt a reload that has already
                        // started.
                        if(pendingReload != null) {
                            pendingReload.cancel(false);
                            pendingReload = null;
                        }
                        // Two seconds after a successful send, reloadTask fetches page 1 so the
                        // sent message appears. It runs on the scheduler thread.
                        pendingReload = scheduler.schedule(reloadTask, 2, TimeUnit.SECONDS);
                    }else{
                        Toaster.show(
                            getBaseContext(),
                            DalvalioApp.getContext().getString(R.string.I3),
                            Toaster.ToastDuration.Short
                        );
                    }
                } else {
                    Toaster.show(
                        getBaseContext(),
                        DalvalioApp.getContext().getString(R.string.g),
                        Toaster.ToastDuration.Long
                    );
                }
            } else if(cmd == TASK_CLEAR) {
                if(json != null) {
                    if(json.optString("status").equals("success")){
                        // After a successful clear the thread is shown as empty. moreAvailable is
                        // not reset here, but rebuildCells ignores it for an empty list.
                        messages = new ArrayList<Map>();
                        rebuildCells();
                        currentPage = 1;
                    }
                }
            } else if(cmd == TASK_REACT) {
                if(json != null) {
                    Integer id = (Integer)data.get("msg_id");
                    try {
                        // The server's own "r" field decides the reaction stored on the message,
                        // not the reaction that was requested.
                        HashMap response = (HashMap) JsonConverter.toMap(json);
                        String reaction = (String)response.get("r");
                        applyReaction(id, reaction);
                        rebuildCells();
                    } catch (JSONException ignore){
                    }
                }
            }
        }
    }

    /**
     * Sets the "r" entry of the first message whose "id" equals the given id, then stops. It
     * mutates the shared message maps, so the caller must run rebuildCells to show the change.
     */
    private void applyReaction(Integer id, String reaction){
        if(messages != null) {
            for (Map message : messages) {
                if (message != null && message.get("id").equals(id)) {
                    message.put("r", reaction);
                    break;
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<HashMap> loader) {
        /*do nothing*/
    }

    /**
     * Sends the text through a TASK_SEND loader. The click handler has already disabled the input,
     * and onLoadFinished re-enables it.
     */
    private void sendMessage(String text) {
        Bundle args = new Bundle();
        args.putString("msg", text);
        initLoader(TASK_SEND, args, FriendMessageActivity.this);
    }

    /**
     * Requests one page of the thread. It is safe to call from any thread, because calls off the
     * main looper are re-posted there before any loader work starts.
     */
    private void loadPage(Integer page) {
        if (Looper.myLooper() != Looper.getMainLooper()) { // the reload after a send comes on the scheduler's thread
            runOnUiThread(() -> loadPage(page));
            return;
        }
        // Any explicit load makes the delayed post-send reload redundant, so that reload is
        // cancelled first.
        if(pendingReload != null) {
            pendingReload.cancel(false);
            pendingReload = null;
        }
        Bundle args = new Bundle();
        args.putInt("page", page);
        initLoader(TASK_LOAD, args, FriendMessageActivity.this);
    }

    /**
     * Asks the server to set a reaction on a message. The reaction shown is the one the server
     * returns, applied in onLoadFinished.
     */
    private void reactToMessage(Integer message, String reaction) {
        Bundle args = new Bundle();
        args.putInt("msg_id", message);
        args.putString("c", reaction);
        initLoader(TASK_REACT, args, FriendMessageActivity.this);
    }

    /**
     * Passes no arguments; onCreateLoader's TASK_CLEAR branch uses only friendName.
     */
    private void requestClearMessages() {
        initLoader(TASK_CLEAR, null, FriendMessageActivity.this);
    }

    /**
     * Deletes one message on the server; a successful delete triggers a full page-1 reload instead
     * of a local removal.
     */
    private void deleteMessage(Integer id) {
        Bundle args = new Bundle();
        args.putInt("msg_id", id);
        initLoader(TASK_DELETE, args, FriendMessageActivity.this);
    }

    /**
     * Turns the current state into cells and gives them to the adapter. A null list gives one
     * placeholder cell, an empty list gives one empty-thread cell, and otherwise there is one
     * "messages" cell per message, in order. A "more" button follows when moreAvailable is set;
     * otherwise a footer follows when fewer than 25 messages are loaded.
     */
    private void rebuildCells() {
        cells = new ArrayList<Map>();
        if(messages == null) {
            final String emptyText = getString(R.string.F6);
            HashMap<String, Object> loadingCell = new HashMap<String, Object>() {
                {
                    put("cell", "center_text");
                    put("type", "string");
                    put("value", emptyText);
                    put("c_type", CellAdapter.CELL_TYPE_TEXT);
                    put("click_disabled", 1);
                }
            };
            // Cells are wrapped read-only; the message map inside a "messages" cell is still the
            // same mutable object held in messages.
            cells.add(Collections.unmodifiableMap(loadingCell));
        } else if(messages.size() == 0) {
            final String emptyText = getString(R.string.m4);
            HashMap<String, Object> emptyCell = new HashMap<String, Object>() {
                {
                    put("cell", "center_text");
                    put("type", "string");
                    put("value", emptyText);
                    put("c_type", CellAdapter.CELL_TYPE_TEXT);
                    put("click_disabled", 1);
                }
            };
            cells.add(Collections.unmodifiableMap(emptyCell));
        } else {
            // Message cells come first in cells, in the same order as messages.
            // onCreateContextMenu relies on this when it uses one position for both lists.
            for(final Map message : messages) {
                HashMap<String, Object> messageCell = new HashMap<String, Object>() {
                    {
                        put("cell", "messages");
                        put("type", "string");
                        put("object", message);
                        put("c_type", CellAdapter.CELL_TYPE_MESSAGE);
                    }
                };
                cells.add(Collections.unmodifiableMap(messageCell));
            }
            if (moreAvailable) {
                HashMap<String, Object> moreButton = new HashMap<String, Object>()
                    {{
                        put("cell", "button");
                        put("type", "more_messages");
                        put("loc_id", R.string.o6);
                        put("c_type", CellAdapter.CELL_TYPE_BUTTON);
                    }};
                    cells.add(Collections.unmodifiableMap(moreButton));
            } else if(messages.size() < 25) {
                final String footerText = getString(R.string.Y3);
                HashMap<String, Object> footerCell = new HashMap<String, Object>()
                    {{
                        put("cell", "footer");
                        put("type", "string");
                        put("value", footerText);
                        put("c_type", CellAdapter.CELL_TYPE_TEXT);
                        put("click_disabled", 1);
                    }};
                    cells.add(Collections.unmodifiableMap(footerCell));
            }
        }
        adapter.items = cells;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCellClick(View view, int position, Map cell) {
        String type = (String)cell.get("type");
        if(type.equals("more_messages")) {
            loadPage(currentPage);
        }
    }

    private void enableInput(){
        sendButton.setEnabled(true);
        messageInput.setEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme must be set before super.onCreate and setContentView, or the views are
        // inflated with the default theme.
        setTheme(ThemeManager.color_by_name("current_theme_no_ab"));
        super.onCreate(savedInstanceState);
        reactions = new ArrayList();
        setContentView(R.layout.i0);
        View content = findViewById(R.id.i);
        content.setBackgroundResource(ThemeManager.color_by_name("bg_image"));
        TextView textView = findViewById(R.id.g0);
        // The g0 view, if this layout has one, is removed from its parent entirely rather than
        // hidden.
        if (textView != null) {
            ViewGroup vg = (ViewGroup) textView.getParent();
            vg.removeView(textView);
        }
        messageInput = findViewById(R.id.O);
        messageInput.setTextSize(DalvalioApp.getTextSize());
        messageInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Keeps the send button enabled only while the box holds text; this also covers text
        // restored from drafts or the saved state.
        messageInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                if(editable.length() == 0){
                    sendButton.setEnabled(false);
                }else{
                    sendButton.setEnabled(true);
                }
            }
        });
        // cells is still null here. The rebuildCells call near the end of onCreate gives the
        // adapter its first list.
        adapter = new CellAdapter(this, cells, this);
        swipeRefresh = findViewById(R.id.D1);
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadPage(1);
                }
            });
        }
        recyclerView = findViewById(R.id.L1);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        registerForContextMenu(recyclerView);
        recyclerView.setOnCreateContextMenuListener(this);
        try {
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, linearLayoutManager.getOrientation());
            int[] colors = {
                    ThemeManager.color_by_name("cell_border_color_start"),
                    ThemeManager.color_by_name("cell_border_color"),
                    ThemeManager.color_by_name("cell_border_color_start")
            };
            GradientDrawable gradientDrawable = new GradientDrawable(
                    GradientDrawable.Orientation.RIGHT_LEFT,
                    colors
            );
            // The divider height is half a density-independent pixel, converted to pixels and
            // truncated to int.
            gradientDrawable.setSize(0, (int) (getResources().getDisplayMetrics()
                    .density * 0.5f));
            dividerItemDecoration.setDrawable(gradientDrawable);
            recyclerView.addItemDecoration(dividerItemDecoration);
        }catch (Exception e){
            //ignore
        }
        sendButton = findViewById(R.id.X1);
        // The button starts disabled and is enabled only by the text watcher or enableInput.
        sendButton.setEnabled(false);
        sendButton.setTextSize(DalvalioApp.getTextSize());
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On click both controls are locked until the TASK_SEND result comes back, so the
                // same text cannot be sent twice.
                String message = messageInput.getText().toString();
                if(message.length() == 0) return;
                sendButton.setEnabled(false);
                messageInput.setEnabled(false);
                sendMessage(message);
            }
        });
        if(getIntent() != null) {
            Bundle extras = getIntent().getExtras();
            // Without extras there is no friend name, so the activity closes. The return skips all
            // later setup, including receiver registration.
            if(extras == null) {
                finish();
                return;
            }
            friendName = extras.getString("friend_name");
            // With the "refresh" extra, HeroUpdateTask is started and returnToHeroTabs is set. The
            // "async_update_completed" broadcast later checks whether this friend still exists.
            if(extras.getBoolean("refresh")){
                returnToHeroTabs = true;
                new HeroUpdateTask().execute("false", "frmsg");
            }
            String serial = extras.getString("serial");
            if(serial != null) {
                new HeroRefreshTask().execute(serial);
            }
        }

        applyInsetsPadding(findViewById(R.id.w2),true,true,true,true,true);
        addProgressView(1);
        setupToolbar(friendName);

        FrameLayout hcSplitContainer = findViewById(R.id.G1);
        // The hero-control fragment is added only when the layout has its container and no
        // fragment is there yet. After a configuration change the fragment manager restores the
        // old one, so a second copy is not added.
        if((hcSplitContainer != null) && (getSupportFragmentManager().findFragmentById(R.id.G1) == null)) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            HeroControlFragment hcFragment = new HeroControlFragment();
            Bundle hcArgs = new Bundle();
            hcArgs.putBoolean("split_view", true);
            hcFragment.setArguments(hcArgs);
            ft.add(R.id.G1, hcFragment);
            ft.commit();
        }

        // One receiver serves five local actions. "friend_update" for this friend reloads page 1,
        // and "pinned_finished" for this friend swaps the pin and unpin items.
        // "async_update_completed" leaves for HeroTabsPager if the friend was removed, "pm_react"
        // sends a reaction, and "pm_react_up" applies the latest incoming reaction.
        this.updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if(action.equals("friend_update")) {
                    String friend = intent.getStringExtra("name");
                    if(friendName != null) {
                        if(friendName.equals(friend)) {
                            loadPage(1);
                        }
                    }
                }else if(action.equals("pinned_finished")){
                    String friend = intent.getStringExtra("friend_name");
                    boolean pinned = intent.getBooleanExtra("p", false);
                    // pinMenuItem and unpinMenuItem are set only once onCreateOptionsMenu has run.
                    if(friendName.equals(friend)) {
                        if(pinned){
                            pinMenuItem.setVisible(false);
                            unpinMenuItem.setVisible(true);
                        }else{
                            pinMenuItem.setVisible(true);
                            unpinMenuItem.setVisible(false);
                        }
                    }
                }else if(action.equals("async_update_completed")){
                    if(returnToHeroTabs && !DalvalioApp.userData.isFriend(friendName)) {
                        Intent notificationIntent = new Intent(context, HeroTabsPager.class);
                        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        FriendMessageActivity.this.startActivity(notificationIntent);
                        FriendMessageActivity.this.finish();
                    }
                } else if(action.equals("pm_react")){
                    // A missing "msg_id" extra comes back as -1, and such broadcasts are ignored.
                    int pos = intent.getIntExtra("msg_id", -1);
                    Integer msgId = pos;
                    if(pos != -1) {
                        String reaction = intent.getStringExtra("ch");
                        reactToMessage(msgId, reaction);
                    }
                } else if(action.equals("pm_react_up")){
                    // entries: friend name, message id, reaction
                    List reaction = DalvalioApp.heroState.lastReaction;
                    // The reaction is applied only when its first entry names the friend this
                    // screen shows.
                    if(reaction != null && reaction.size() > 0 && reaction.get(0).equals(friendName)) {
                        Integer msgId = (Integer)reaction.get(1);
                        String reactionString = (String)reaction.get(2);
                        applyReaction(msgId, reactionString);
                        rebuildCells();
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(this.updateReceiver, new IntentFilter("friend_update"));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.updateReceiver, new IntentFilter("pinned_finished"));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.updateReceiver, new IntentFilter("async_update_completed"));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.updateReceiver, new IntentFilter("pm_react"));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.updateReceiver, new IntentFilter("pm_react_up"));

        // The placeholder cell is shown first, and loadPage(1) then fetches the real thread.
        rebuildCells();
        loadPage(1);
        // Text from a saved instance state is restored after the load has been requested; onResume
        // may then replace it with a stored draft.
        if(savedInstanceState != null) {
            String text = savedInstanceState.getString("message");
            if(text != null) {
                if(text.length() > 0) {
                    messageInput.setText(text);
                }
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if(listener == null) return;
        Integer position = mapValue(listener.position);
        if(position < cells.size() && position < messages.size()) {
            Map cell = cells.get(position);
            selectedMessage = messages.get(position);
            // selectedMessage is set before this check, so a non-message cell returns here with
            // selectedMessage already changed.
            if(!((String)cell.get("cell")).equals("messages")) return;
            Map message = (Map)cell.get("object");
            String author = (String)message.get("from");
            // A message counts as the user's own when its "from" field matches the hero's god
            // name, ignoring case under the app locale. Reactions are offered only on other
            // people's messages.
            Boolean isMine = author.toLowerCase(DalvalioApp.locale).equals(DalvalioApp.heroState.getGodName().toLowerCase(DalvalioApp.locale));
            if(reactions.size() > 0 && !isMine) {
                // Item ids 0, 1, 2 and 4 are the values onContextItemSelected switches on.
                menu.add(0, 4, 0, getText(R.string.k0));
            }
            menu.add(0, 0, 0, getText(R.string.Z));
            menu.add(0, 1, 0, getText(R.string.l0));
            menu.add(0, 2, 0, getText(R.string.Y5));
            // The listener is cleared once a menu has been built, and the early return at the top
            // then blocks a second menu until a new press sets it again.
            listener = null;
        }
    }

    private Map selectedMessage;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String message = (String)selectedMessage.get("msg");
        Integer messageId = (Integer)selectedMessage.get("id");
        int id = item.getItemId();
        if (id == 0) {
            AppHelpers.copyToClipboard(message);
            return true;
        } else if (id == 1) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            // The shared text is the message inserted into the R.string.nb format string.
            share.putExtra(Intent.EXTRA_TEXT, String.format(getText(R.string.nb).toString(), message));
            startActivity(Intent.createChooser(share, getString(R.string.l0)));
            return true;
        } else if (id == 2) {
            // The message stays on screen until the delete succeeds and the page-1 reload replaces
            // the list.
            deleteMessage(messageId);
            return true;
        } else if (id == 4) {
            LinearLayout reactionsPopup = new LinearLayout(this);
            LinearLayout.LayoutParams scrollerParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            reactionsPopup.setLayoutParams(scrollerParams);
            reactionsPopup.setOrientation(LinearLayout.HORIZONTAL);
            // Padding of 8 density-independent pixels, converted to pixels for the current screen.
            int pad10dp = (int) (8 * getResources().getDisplayMetrics().density);
            for(final String reaction : (List<String>)reactions){
                TextView b = new TextView(this);
                b.setPadding(pad10dp, pad10dp, pad10dp, pad10dp);
                b.setText(String.format(reaction));
                b.setGravity(Gravity.CENTER);
                reactionsPopup.addView(b);
                // The reaction is sent on touch rather than on click. Returning false leaves the
                // event unconsumed, and dismissing the popup on the first touch stops more events
                // from reaching it.
                b.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        reactToMessage(messageId, reaction);
                        if(contextPopup != null) {
                            contextPopup.dismiss();
                        }
                        return false;
                    }
                });

            }
            contextPopup = showPopup(
                    findViewById(android.R.id.content).getRootView(),
                    null,
                    reactionsPopup
            );
            // Clearing the static field on dismiss means a later touch handler does not dismiss a
            // popup that is already closed.
            contextPopup.setOnDismissListener(new PopupWindow.OnDismissListener()
            {
                @Override
                public void onDismiss()
                {
                    contextPopup = null;
                }
            });
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.e, menu);
        pinMenuItem = menu.findItem(R.id.W0);
        unpinMenuItem = menu.findItem(R.id.e1);
        if(DalvalioApp.userData.isPinned(friendName)) {
            unpinMenuItem.setVisible(true);
            pinMenuItem.setVisible(false);
        } else {
            pinMenuItem.setVisible(true);
            unpinMenuItem.setVisible(false);
        }

        MenuItem challengeItem = menu.findItem(R.id.d1);
        challengeItem.setVisible(false);


        Integer alevel = DalvalioApp.heroState.getInt("level");
        Boolean fight = DalvalioApp.heroState.getBoolean("arena_fight");
        Integer ahealth = DalvalioApp.heroState.getInt("health");

        if(fight != null && !fight && ahealth > 0) {
            Boolean fb = DalvalioApp.heroState.getBoolean("is_arena_disabled");
            if (alevel >= 10 && !fb) {
                Integer time = DalvalioApp.heroState.getInt("chfr_after");
                // A positive wait shows a disabled item with the remaining time. The value is
                // rounded up to a multiple of 60, then split into hours and minutes; for example
                // 3725 becomes 3780, giving 1 hour and 3 minutes with R.string.A8. 90 becomes 120,
                // giving 0 hours and 2 minutes, which uses R.string.B8.
                if (time > 0) {
                    time = (int) Math.ceil((float) time / 60) * 60;
                    int th = time / 3600;
                    int tm = (int) Math.ceil((float) time / 60 - th * 60);
                    String ath;
                    if (th > 0) {
                        ath = String.format(getString(R.string.A8), th, tm);
                    } else {
                        ath = String.format(getString(R.string.B8), tm);
                    }
                    challengeItem.setTitle(String.format("%s %s", getString(R.string.y8), ath));
                    challengeItem.setVisible(true);
                    challengeItem.setEnabled(false);
                } else {
                    // With no wait left, the item is shown and enabled only when
                    // "is_chf_available" is true.
                    Boolean ic = DalvalioApp.heroState.getBoolean("is_chf_available");
                    if (ic != null && ic) {
                        challengeItem.setTitle(R.string.A0);
                        challengeItem.setEnabled(true);
                        challengeItem.setVisible(true);
                    }
                }
            }
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered once and the field nulled, so a second call does nothing.
        if(updateReceiver != null){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
            updateReceiver= null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            if(returnToHeroTabs) {
                Intent notificationIntent = new Intent(this, HeroTabsPager.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(notificationIntent);
            }
            finish();
            return true;
        } else if (id == R.id.X0) {
            GVBrowser.openGodPage(this, this.friendName);
        } else if (id == R.id.d1) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.R0, friendName))
                    .setPositiveButton(R.string.K, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Bundle params = new Bundle();
                            params.putString("godname", friendName);
                            // The challenge request goes through OpponentTask with the friend's
                            // name as "godname"; no result is handled here.
                            new OpponentTask().execute(params);
                        }
                    })
                    .setNegativeButton(R.string.H, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    })
                    .show();
        } else if (id == R.id.Q0) {
            new AlertDialog.Builder(FriendMessageActivity.this)
                    .setTitle(R.string.v4)
                    .setMessage(R.string.g4)
                    .setNegativeButton(R.string.H, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            try {
                                dialog.dismiss();
                            } catch (IllegalArgumentException ignore) {
                            }
                        }
                    })
                    .setPositiveButton(R.string.L, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Confirmed clearing runs TASK_CLEAR, and the list is emptied only
                            // after the server reports success.
                            requestClearMessages();
                        }
                    })
                    .show();
        } else if (id == R.id.O0) {
            String msg = String.format(getString(R.string.e4), friendName);
            final Activity activity = this;
            new AlertDialog.Builder(this)
                    .setTitle(R.string.f4)
                    .setMessage(msg)
                    .setNegativeButton(R.string.J, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            try {
                                dialog.dismiss();
                            } catch (IllegalArgumentException ignore) {
                            }
                        }
                    })
                    .setPositiveButton(R.string.L, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The friend is removed locally before the activity closes; with
                            // returnToHeroTabs set, HeroTabsPager is started first.
                            DalvalioApp.userData.removeFriend(friendName);
                            if(returnToHeroTabs){
                                Intent notificationIntent = new Intent(activity, HeroTabsPager.class);
                                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(notificationIntent);
                            }
                            FriendMessageActivity.this.finish();
                        }
                    })
                    .show();
        } else if (id == R.id.M0) {
            String msg = String.format(getString(R.string.e4), friendName);
            final Activity activity = this;
            new AlertDialog.Builder(this)
                    .setTitle(R.string.f4)
                    .setMessage(msg)
                    .setNegativeButton(R.string.J, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            try {
                                dialog.dismiss();
                            } catch (IllegalArgumentException ignore) {
                            }
                        }
                    })
                    .setPositiveButton(R.string.L, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Same flow as removal, but the friend is blocked instead; the dialog
                            // reuses the R.string.e4 and R.string.f4 texts.
                            DalvalioApp.userData.blockFriend(friendName);
                            if(returnToHeroTabs){
                                Intent notificationIntent = new Intent(activity, HeroTabsPager.class);
                                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(notificationIntent);
                            }
                            FriendMessageActivity.this.finish();
                        }
                    })
                    .show();

        } else if (id == R.id.a1) {
            DalvalioApp.userData.toggleFriendMute(friendName);
        } else if (id == R.id.W0) {
            DalvalioApp.userData.setPinned(friendName, true);
        } else if (id == R.id.e1) {
            DalvalioApp.userData.setPinned(friendName, false);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        String key = String.format("msg_%s", friendName);
        if(
                messageInput.getText().length() > 0
                        &&
                        messageInput.isEnabled()
        ){
            DalvalioApp.preferences.putString(
                    key,
                    messageInput.getText().toString()
            );
        } else {
            DalvalioApp.preferences.remove(key);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        String key = String.format("msg_%s", friendName);
        String savedText = DalvalioApp.preferences.getString(key);
        if(savedText != null) {
            if(savedText.length() > 0) {
                messageInput.setText(savedText);
            }
        }
        if(!messageInput.isEnabled()) {
            loadPage(1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only non-empty text is saved; onCreate reads it back under the same "message" key.
        String message = messageInput.getText().toString();
        if(message.length() > 0) {
            outState.putString("message", message);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        DalvalioApp.userData.markAsRead(this.friendName);
        Intent notificationIntent = new Intent("friends_update");
        LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(notificationIntent);
    }
}
