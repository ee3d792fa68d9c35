/*
 * Shows the "royale" fight screen: a list of boss cells, a turn-count header, a cell that hosts an
 * embedded web map, and buttons for the duel link and fight reminders. prepareItems builds the
 * rows and creates a single static WebView that loads mapUrl. The page calls back through the
 * "Snav" bridge: ready() leads to updateMap, which pushes hero state into the page's make_map
 * function, and bdir()/msg() start loaders. Server work runs as loader actions keyed by
 * "action_type": loadResponse stores results in a map that handleResponse reads. The hero_update,
 * async_token_updated and theme_changed broadcasts drive list rebuilds, map pushes, reloads and
 * discarding of the web view.
 */
package ru.dalvalio.android4.base.fragments;

import app.achievements.AppConfig;
import app.achievements.CellAdapter;
import app.achievements.DalvalioApp;
import app.achievements.MobApi;
import app.achievements.R;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.util.AppHelpers;
import app.util.FetchTask;
import app.util.HttpApi;
import app.util.Logger;
import app.util.Toaster;

import android.widget.SailWebView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ru.dalvalio.android4.base.activities.FriendMessageActivity;
import ru.dalvalio.android4.base.activities.GVBrowser;
import ru.dalvalio.android4.base.dialogs.HeroInfoDialog;
import ru.dalvalio.android4.base.dialogs.ProgressDialogFragment;
import ru.dalvalio.android4.base.themes.ThemeManager;

/**
 * List fragment whose rows are maps with "cell", "type" and "c_type" keys that CellAdapter
 * renders. It also acts as the loader callback for every action this screen starts through
 * startLoader.
 */
public class RoyaleMapFragment extends ReminderSheetFragment implements LoaderManager.LoaderCallbacks<HashMap> {
    /**
     * Set when a boss cell asks for details, and cleared by ResponseHandler once the opponent
     * reply has been handled.
     */
    public ProgressDialogFragment progressDialog;

    private WebViewClient mapWebViewClient;
    /**
     * Turn count last sent to the page; -1 means nothing has been sent yet. The first real turn
     * count always differs from it, so it triggers a push.
     */
    private int lastStepCount = -1;
    private String lastRdir = "";
    private String lastNb = "";
    private String lastToken = "";
    /**
     * Raised by onResume; the next updateMap with a ready map clears it and checks whether the
     * duel link changed.
     */
    private boolean needsReload = false;
    /**
     * Loader ids come from the superclass constants; each action type gets its own id so the
     * requests stay apart.
     */
    private final Integer oppDetailsLoaderId = typeId15;
    private final Integer addFriendLoaderId = typeId16;
    private final Integer bdirLoaderId = typeId17;
    private final Integer toastLoaderId = typeId9;

    /**
     * Static so the same map view survives view recreation and is shared by every instance of this
     * fragment. It has to be detached from its old parent before it can be placed again.
     */
    public static SailWebView webView;
    /**
     * True once the loaded page has reported ready("true"). Page errors, theme changes, onHide and
     * onDestroy set it back to false, and a false value allows mapUrl to be loaded again.
     */
    private static boolean mapReady = false;
    /**
     * Duel link last seen. A change, or a null on either side, makes the map view be rebuilt.
     */
    private static String lastPermLink = null;
    final String mapUrl = String.format("%s://%s/hero/r_map", AppConfig.scheme, AppConfig.getHost());
    /**
     * Created with the fragment, so posted runnables run on that thread's looper rather than on
     * the thread that called them.
     */
    Handler handler = new Handler();

    /**
     * Carries opponent-detail replies from handleResponse to a dialog, and dismisses the progress
     * dialog.
     */
    ResponseHandler responseHandler = new ResponseHandler(this);
    /**
     * Static, holding only a weak reference, so queued messages do not keep a destroyed fragment
     * alive. Messages for a fragment that has already been collected are dropped.
     */
    static class ResponseHandler extends Handler {
        WeakReference<RoyaleMapFragment> activityRef;
        ResponseHandler(RoyaleMapFragment a) {
            activityRef = new WeakReference<RoyaleMapFragment>(a);
        }

        @Override
        public void handleMessage(Message msg) {
            RoyaleMapFragment instance = activityRef.get();
            if (instance == null) return;
            Bundle bundle = msg.getData();
            String rString = bundle.getString("response");
            String oppType = bundle.getString("opp_type");
            // The "response" key is absent when the lookup failed, so only the dialog is skipped
            // in that case; the progress dialog below is still dismissed.
            if (rString != null) {
                FragmentManager fm = instance.getSupportFragmentManager();
                HeroInfoDialog hid = new HeroInfoDialog();
                Bundle b = new Bundle();
                b.putString("response", rString);
                b.putString("opp_type", oppType);
                hid.setArguments(b);
                hid.show(fm, "opp_info_dialog");
            }
            // Dismisses without state checks, so a reply that arrives after state was saved does
            // not throw.
            if (instance != null && instance.progressDialog != null) {
                if (instance.getSupportFragmentManager() != null) instance.progressDialog.dismissAllowingStateLoss();
                instance.progressDialog = null;
            }
        }
    }

    /**
     * Methods exposed to the page as window.Snav. WebView calls them on its own background thread,
     * so each one hands its work to handler instead of touching the fragment directly.
     */
    public class JsBridge {
        Context mContext;

        JsBridge(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void ready(String ready) {
            // Only the exact string "true" counts as ready; any other value marks the map not
            // ready.
            final boolean r = ready.equals("true");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    applyReady(RoyaleMapFragment.this, r);
                }
            }, 0);
        }

        @JavascriptInterface
        public void bdir(final String dir) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendBdir(dir);
                }
            }, 0);
        }

        @JavascriptInterface
        public void msg(final String msg) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendToast(msg);
                }
            }, 0);
        }

        /**
         * The page can call this, but it has no effect.
         */
        @JavascriptInterface
        public void pinfo(String godName) {

        }
    }

    /**
     * Builds a call of the form
     * javascript:try{make_map("a",3,true)}catch(error){console.error(error.message);}. Strings go
     * through quoteJsString; other values are written with their toString form, so null becomes
     * null and Booleans become true or false. A script error is logged to the page console instead
     * of being thrown.
     */
    private void evaluateJsFunction(final WebView webView, final String funcName, final Object... args) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("javascript:");
        stringBuilder.append("try{");
        stringBuilder.append(funcName);
        stringBuilder.append("(");

        String prefix = "";
        // prefix is empty before the first argument and "," after it, so no trailing comma is
        // written. A call with no arguments produces f().
        for (Object arg : args) {
            stringBuilder.append(prefix);

            boolean isString = arg instanceof String;
            if (isString) {
                stringBuilder.append(quoteJsString((String) arg));
            } else {
                stringBuilder.append(arg);
            }

            prefix = ",";
        }

        stringBuilder.append(")");
        stringBuilder.append("}catch(error){console.error(error.message);}");
        final String call = stringBuilder.toString();

        // evaluateJavascript must run on the view's thread. Posting to handler lets callers on
        // other threads use this method too.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(call, null);
            }
        }, 0);
    }

    /**
     * JSONObject.quote wraps the value in double quotes and escapes quotes, backslashes and
     * control characters. U+2028 and U+2029 are valid in JSON but can end a line inside a
     * JavaScript string literal, so they are escaped as well.
     */
    private static String quoteJsString(String value) {
        return JSONObject.quote(value).replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }

    /**
     * Does nothing while a view exists. It runs from prepareItems, so the view is created lazily
     * on the first list build after the old one was dropped.
     */
    private void initWebView() {
        if (webView == null) {
            webView = new SailWebView(getActivity());
            webView.setScrollIntercept(false);
            // A fresh view has no page yet, so readiness starts false until the page calls
            // ready().
            mapReady = false;
            // The user agent carries the host and a dark-theme marker, both fixed when the view is
            // created. This is why a theme change discards the view instead of restyling it.
            String is_dark = ThemeManager.is_night_theme() ? " (TH:DARK)" : "";
            String ua = String.format("%s AGVP %s%s", webView.getSettings().getUserAgentString(), DalvalioApp.appConfig.getHost(), is_dark);
            webView.getSettings().setUserAgentString(ua);
            // The bridge is registered before any page loads, so the page can find Snav on its
            // first run.
            webView.addJavascriptInterface(new JsBridge(getActivity()), "Snav");
            // This may still be null when the list is built before onCreateView; onCreateView then
            // attaches the client to the existing view.
            webView.setWebViewClient(mapWebViewClient);
            WebSettings set = webView.getSettings();
            set.setJavaScriptEnabled(true);
            set.setUseWideViewPort(true);
            webView.setVerticalScrollBarEnabled(true);
            webView.setVerticalScrollBarEnabled(true);
            set.setBuiltInZoomControls(true);
            // setDisplayZoomControls exists only from API 11. Below that, pinch zoom comes with
            // the on-screen zoom buttons.
            if (DalvalioApp.sdkVersion >= 11)
                set.setDisplayZoomControls(false);
            // A scale of 0 leaves the initial zoom to WebView, which, with overview mode and wide
            // viewport, fits the page width.
            webView.setInitialScale(0);
            set.setLoadWithOverviewMode(true);
            set.setUseWideViewPort(true);
            webView.setWebChromeClient(createChromeClient());

        }
    }

    static void applyReady(RoyaleMapFragment instance, final boolean ready){
        instance.onReadyChanged(ready);
    }
    /**
     * A ready page gets a forced push, even if the cached values are unchanged, because the new
     * page has no state yet.
     */
    private void onReadyChanged(final boolean ready) {
        mapReady = ready;
        if (ready)
            updateMap(true);
    }


    static void addFriendFrom(RoyaleMapFragment instance, final String godName){
        instance.sendAddFriend(godName);
    }
    /**
     * The reply comes back through loadResponse and handleResponse as "add_to_friends", and its
     * "desc" is shown as a toast.
     */
    private void sendAddFriend(final String godName) {
        Bundle b = new Bundle();
        b.putString("action_type", "add_to_friends");
        b.putString("godname", godName);
        startLoader(addFriendLoaderId, b, this);

    }
    static void refreshTurnCells(RoyaleMapFragment instance){
        instance.refreshBossCells();
    }
    /**
     * Updates only the rows currently attached to recyclerView, using the CellHolder tag to find
     * each row's custom key. Rows off screen are left for the adapter to bind later from items.
     */
    private void refreshBossCells() {
        int n = recyclerView.getChildCount();
        ArrayList<Map<String,Object>> bosses = DalvalioApp.heroState.bosses;

        for (int i = 0; i < n; i++) {
            View c = recyclerView.getChildAt(i);
            // Children without a holder tag, or without a custom key (buttons, the map cell), are
            // skipped.
            CellAdapter.CellHolder t = (CellAdapter.CellHolder) c.getTag();
            if (t == null)
                continue;
            if (t.customKey == null)
                continue;

            if(t.customKey.equals("turn_cnt")) {
                Integer turnCnt = DalvalioApp.heroState.getInt("arena_step_count");
                String value  = String.format(getHostActivity().getString(R.string.royale_turn_count), turnCnt);
                t.titleView.setText(value);
            }else {
                // A key such as "boss_2" splits into ["boss","2"], giving nId 2, which indexes
                // heroState.bosses. prepareItems counts null bosses too, so the index matches the
                // list position.
                String[] arr = t.customKey.split("_");

                if (arr.length > 0 && arr[0].equals("boss")) {
                    int nId = Integer.parseInt(arr[1]);
                    // The boss list may have shrunk since the rows were built; rows past its end
                    // keep their old content.
                    if (nId < bosses.size()) {
                        Map<String, Object> rowData = buildBossCell(bosses.get(nId), nId);
                        CellAdapter.bindFighter(c,rowData,t);
                    }
                }
            }
        }
    }

    /**
     * Sends page console output to Logger and shows JavaScript confirm() as a native dialog on the
     * top activity.
     */
    private WebChromeClient createChromeClient() {
        return new WebChromeClient() {
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                Logger.log("GV WebView console", message + " -- From line " + lineNumber + " of " + sourceID);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message,
                                         final JsResult result) {


                // The dialog cannot be cancelled, so the page's pending confirm always ends
                // through either the OK or the Cancel button.
                new androidx.appcompat.app.AlertDialog.Builder(DalvalioApp.getTopListener()).setMessage(message)
                        .setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        }).create().show();
                // Returning true tells WebView that the result will be delivered through JsResult,
                // so it shows no dialog of its own.
                return true;

            }
        };
    }

    /**
     * Separate from the hero receiver so that theme_changed only discards the web view.
     */
    protected BroadcastReceiver themeReceiver;
    @Override
    protected void prepareItems() {
        if (getActivity() == null)
            return;
        // Items are rebuilt from scratch each time. The web view is created before the fight-type
        // check, so it exists even when no rows are shown.
        items = new ArrayList<Map>();

        initWebView();

        String fightType = DalvalioApp.heroState.getString2("fight_type");
        // Any fight type other than "royale", including none, leaves the list empty.
        if (fightType == null || !fightType.equals("royale")) {
            return ;
        }

        // nId advances for null entries too, so a row key "boss_N" always matches position N in
        // heroState.bosses.
        int nId = 0;
        for(Map<String,Object> boss: (ArrayList<Map<String,Object>>) DalvalioApp.heroState.bosses){
            if(boss != null){
                Map<String, Object> rowData = buildBossCell(boss, nId);
                items.add(rowData);

            }
            ++nId;
        }

        final Integer turnCnt = DalvalioApp.heroState.getInt("arena_step_count");
        String value  = String.format(getHostActivity().getString(R.string.royale_turn_count), turnCnt);

        // Row order is: bosses, turn header, map cell, the two duel-link buttons when a link
        // exists, then the reminder button. The header's "turn_cnt" key lets refreshBossCells
        // update its text in place.
        items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put ("cell", "header_no_top");

            put("custom_key", "turn_cnt");

            put ("type", "string");
            put ("value", value);
            put ("c_type", CellAdapter.CELL_TYPE_HEADER);
            put("hint", "ft_royale");
        }}));
        // This row only reserves the place where the adapter shows the map view; it carries no
        // data.
        Map<String, Object> rmapCell = Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put ("cell", "rmap_cell");
            put ("type", "rmap_cell");
            put ("c_type", CellAdapter.CELL_TYPE_RMAP);
        }});
        items.add(rmapCell);

        String link = DalvalioApp.heroState.getString2("perm_link");
        // A link that is empty or the literal text "null" counts as no link, and both link buttons
        // are left out.
        if (link != null && link.length() > 0 && !link.equals("null")) {
            items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "button");
                put("type", "duel_perm_link");
                put ("loc_id", R.string.duel_perm_link);
                put("c_type", CellAdapter.CELL_TYPE_BUTTON);
            }}));

            items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "button");
                put("type", "duel_perm_link_copy");
                put ("loc_id", R.string.duel_perm_link_copy);
                put("c_type", CellAdapter.CELL_TYPE_BUTTON);
            }}));
        }
        items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("cell", "button");
            put("type", "fight_notify");
            put ("loc_id", R.string.fight_notify);
            put("c_type", CellAdapter.CELL_TYPE_BUTTON);
        }}));
        // Sends current state to the page when it is already loaded. updateMap itself does nothing
        // while the map is not ready.
        if (webView != null) {
            updateMap(false);
        }
    }



    /**
     * Builds one boss row. Finished bosses use the "all_cell_finished" layout and the others
     * "all_cell". The raw boss map is kept under "object" so clicks and context menus can read its
     * id, god and hero.
     */
    protected Map<String, Object> buildBossCell(final Map<String,Object> boss, int nId){
        String name = (String)boss.get("name");
        String god  = (String)boss.get("god");

        Boolean details = false;
        Boolean fr      = false;

        // Only bosses with a non-empty god name can show details or be befriended. onCellClick and
        // addContextMenuItems rely on "details" and "god".
        if (god != null && god.length() > 0) {
            details = true;
            fr = DalvalioApp.userData.isFriend(god);
        }

        final Boolean v_fr      = fr;
        final Boolean v_details = details;
        final String bossKey = String.format("boss_%d", nId);

        Map<String, Object> rowData;

        Boolean bossFightEnd = (Boolean)boss.get("fight_end");
        if (bossFightEnd != null && bossFightEnd) {
            rowData = Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put ("cell", "all_cell_finished");
                put ("type", "string");
                put ("details", v_details);
                put ("object", boss);
                put ("fr", v_fr);
                put("custom_key", bossKey);
            }});
        }
        else {
            rowData =  Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put ("cell", "all_cell");
                put ("type", "string");
                put ("details", v_details);
                put ("object", boss);
                put ("fr", v_fr);
                put("custom_key", bossKey);
            }});
        }
        return rowData;
    }


    /**
     * Only the turn header carries a "hint" ("ft_royale"); other rows do nothing here.
     */
    @Override
    public void onHintClick(Map datum){
        if(datum != null) {
            if(datum.get("hint") != null)
                showHint((String) datum.get("hint"));
        }
    }

    /**
     * Sets up the broadcast receivers instead of loading rows directly. One receiver serves both
     * hero_update and async_token_updated, and the other handles theme changes.
     */
    @Override
    protected void loadItems() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("hero_update")) {
                    // The extras are only checked against -1, so any value present means the boss
                    // list changed. A missing extra skips the rebuild.
                    int nBosses = intent.getIntExtra("r_bosses", -1);
                    if (nBosses != -1) {
                        // With an empty list, the adapter is told of a full change. Otherwise the
                        // new items are swapped in and only the visible rows are rebound in place.
                        if (items.size() == 0) {
                            prepareItems();
                            if (adapter != null) {
                                adapter.items = items;
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            prepareItems();
                            adapter.items = items;

                            refreshTurnCells(RoyaleMapFragment.this);
                        }
                    }

                    // A map change just pushes new state when values differ; it does not reload
                    // the page.
                    int nMap = intent.getIntExtra("r_map", -1);
                    if (nMap != -1) {
                        updateMap(false);
                    }
                } else if(action.equals("async_token_updated") && webView != null && !isMapReady()){

                    // The refreshed token may let a page that failed or was not ready load now, so
                    // mapUrl is loaded again.
                    webView.loadUrl(mapUrl);
                }
            }
        };
        // Drops the map view so the next prepareItems builds one with the new theme marker in its
        // user agent.
        themeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(webView==null)return;
                ViewGroup parent = (ViewGroup) webView.getParent();
                if (parent != null) parent.removeView(webView);
                webView=null;setMapReady(false);
            }
        };

        // Receivers are registered on the local broadcast manager, so only broadcasts sent inside
        // the app reach them.
        LocalBroadcastManager.getInstance(getHostActivity()).registerReceiver(receiver, new IntentFilter("hero_update"));
        LocalBroadcastManager.getInstance(getHostActivity()).registerReceiver(receiver, new IntentFilter("async_token_updated"));
        LocalBroadcastManager.getInstance(getHostActivity()).registerReceiver(themeReceiver, new IntentFilter("theme_changed"));
    }

    @SuppressWarnings("deprecation")
    @Override
    void handleResponse(HashMap _data) {
        super.handleResponse(_data);

        String action_type = (String)_data.get("action_type");
        if (action_type != null) {
            if(action_type.equals("bdir")){
                JSONObject rObj = (JSONObject) _data.get("response");

                if(rObj != null) {
                    String toastMsg = rObj.optString("display_string");
                    if(toastMsg != null && toastMsg.length() > 0) {
                        Toaster.makeText(getHostActivity(), toastMsg, Toaster.ToastDuration.Short);
                    }
                }
            }
            // A message is sent whether or not the lookup succeeded, so ResponseHandler always
            // gets to dismiss the progress dialog. The bundle is empty on failure, so no dialog
            // opens.
            if (action_type.equals("opp_details")) {
                Message msg = new Message();
                Bundle bundle = new Bundle();

                JSONObject rObj = (JSONObject) _data.get("response");
                String oppType = (String)_data.get("opp_type");
                if(rObj != null && rObj.optString("status").equals("success")) {
                    bundle.putString("response", rObj.toString());
                    bundle.putString("opp_type", oppType);
                } else {
                    Toaster.makeText(getHostActivity(), getHostActivity().getString(R.string.opp_details_error), Toaster.ToastDuration.Long);
                }
                msg.setData(bundle);
                responseHandler.sendMessage(msg);
            } 
            else if (action_type.equals("add_to_friends")) {
                JSONObject rObj = (JSONObject) _data.get("response");
                if (rObj != null) {
                    String toastMsg = rObj.optString("desc");
                    if (toastMsg != null && toastMsg.length()>0) {
                        Toaster.makeText(DalvalioApp.getContext(), toastMsg, Toaster.ToastDuration.Long);
                    }
                }
            } 
            else if (action_type.equals("show_toast")) {
                String todt = (String)_data.get("text");
                Toaster.makeText(getHostActivity(), todt, Toaster.ToastDuration.Short);
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    void loadResponse(HashMap _data, Bundle b) {
        super.loadResponse(_data, b);

        String action_type = b.getString("action_type");
        _data.put("action_type", action_type);
        if (action_type != null) {
            if(action_type.equals("bdir")){

                String bdir = b.getString("bdir");
                HashMap props = new HashMap();
                props.put("bdir", bdir);
                // Sends the direction chosen on the map page as a "bdir" god command;
                // handleResponse shows the reply's "display_string".
                JSONObject _json = MobApi.sendGodCommand("bdir", props);

                _data.put("response", _json);
            }
            if (action_type.equals("opp_details")) {
                // The id comes from onCellClick; a missing "opp_id" would read as 0.
                JSONObject _json = MobApi.getPlayerInfo(b.getInt("opp_id"));
                String oppType = b.getString("opp_type");
                _data.put("response", _json);
                _data.put("opp_type", oppType);
            } 
            else if (action_type.equals("add_to_friends")) {
                JSONObject _json = MobApi.inviteFriend(b.getString("godname"), "", "opp_page");
                // A null reply leaves "response" unset, so handleResponse shows nothing.
                if (_json != null) _data.put("response", _json);
            }
            else if (action_type.equals("show_toast")) {
                // No server call is made here; the text only passes through the loader so the
                // toast is shown from handleResponse.
                _data.put("text", b.getString("text"));               
            }            
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != 10)
            return false;

        switch (item.getItemId()) {
            case 25: {
                if (filter != null) {
                    String godName = (String) ((Map) filter.get("object")).get("god");
                    Intent intent = new Intent(getActivity(), FriendMessageActivity.class);
                    Bundle b = new Bundle();
                    b.putString("friend_name", godName);
                    intent.putExtras(b);
                    startActivity(intent);

                    return true;
                }
            }
            case 30: {
                if (filter != null) {
                    final String godName = (String) ((Map) filter.get("object")).get("god");
                    final String heroName = (String) ((Map) filter.get("object")).get("hero");
                    // A boss with a known hero is shown as "god (hero)" in the confirmation;
                    // otherwise only the god name is shown.
                    final String displayName = heroName != null ? String.format("%s (%s)", godName, heroName) : godName;
                    new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.add_friend_confirm, displayName))
                        .setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                // The request starts only after the user agrees; the negative
                                // button just closes the dialog.
                                addFriendFrom(RoyaleMapFragment.this, godName);
                            }
                        })
                        .setNegativeButton(R.string.confirm_no, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {


                            }
                        }).show();
                    return true;
                }
            }
        }
        return super.onContextItemSelected(item);

    }

    /**
     * Prepares WebView cookies and the page client, detaches the shared map view from any old
     * parent, and loads the map if it is not ready yet.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        boolean needsReload = false;

        // Remote debugging of page content is turned on only for debuggable builds while
        // AppConfig.isPaused is set.
        if (((getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) && AppConfig.isPaused) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Copies the API session cookie into the WebView cookie store for the host, so the map
        // page loads with the same session as the app's HTTP calls.
        CookieManager cm = CookieManager.getInstance();
        String rawCookie = HttpApi.getCookieHeader();
        if(rawCookie != null) {
            cm.setCookie(String.format("http://%s/", AppConfig.getHost()), rawCookie);
            cm.setAcceptCookie(true);
            CookieSyncManager csm = CookieSyncManager.getInstance();
            csm.sync();
        }

        // Each page error marks the map not ready, which lets the async_token_updated broadcast or
        // the next onCreateView load mapUrl again.
        mapWebViewClient = new WebViewClient() {


            private void handleError(WebView view, int errorCode,
                                     String description, Uri failingUri) {
                String host = failingUri.getHost();
                String scheme = failingUri.getScheme();
                RoyaleMapFragment.setMapReady(false);
            }


            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Only a finished page other than the map itself whose address carries
                // "redirect_url" starts FetchTask.
                if(!url.equals(mapUrl) && url.contains("redirect_url")){
                    new FetchTask().execute("");
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @TargetApi(23)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                super.onReceivedError(view, request, error);
                Uri failingUri = request.getUrl();
                handleError(view, error.getErrorCode(), error.getDescription().toString(), failingUri);
            }

            @Override
            @TargetApi(23)
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                            WebResourceResponse error) {
                super.onReceivedHttpError(view, request, error);
                Uri failingUri = request.getUrl();
                // Only errors on the main page count; failed images or scripts do not reset
                // readiness.
                if (request.isForMainFrame())
                    handleError(view,  error.getStatusCode(), error.getReasonPhrase().toString(), failingUri);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }

            // Error callback used on platforms older than API 23; it feeds the same handleError.
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                handleError(view,  errorCode, description, Uri.parse(failingUrl));
            }

        };
        // the map view may already stand (built with the list): it gets its page client now
        if (webView != null)
            webView.setWebViewClient(mapWebViewClient);

        // A view still attached to an old parent is dropped and the list is rebuilt; a view with
        // no parent is kept.
        String new_link = DalvalioApp.heroState.getString2("perm_link");
        if(webView != null) {
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
                webView = null;
                needsReload = true;
            }
        }

        // Records the current link so updateMap can detect later changes. The view was already
        // dropped above if it had a parent.
        if((new_link == null) || (lastPermLink == null) || !lastPermLink.equals(new_link)) {
            lastPermLink = new_link;

            if(webView != null) {
                ViewGroup parent = (ViewGroup) webView.getParent();
                if (parent != null) {
                    parent.removeView(webView);
                    webView = null;
                    needsReload = true;
                }
            }
        }
        // refreshItems is expected to rebuild the rows, which also creates a fresh map view
        // through prepareItems.
        if(needsReload)
            refreshItems();
        // A kept view whose page never became ready is loaded again. A ready page keeps its state.
        if(webView!=null && !mapReady)
            webView.loadUrl(mapUrl);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // A view can have only one parent, so the static map view is taken out of this hierarchy
        // to be placed in the next one.
        if(webView != null){
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // the map is built on this screen's activity: it goes with it, as on a change of theme
        webView = null;
        setMapReady(false);
        super.onDestroy();
    }

    void sendToast(String text) {
        Bundle b = new Bundle();
        b.putString("action_type", "show_toast");
        b.putString("text", text);
        startLoader(toastLoaderId, b, this);
    }

    /**
     * Needs godpower of 15, the same threshold updateMap reports to the page. Below it, only a
     * toast is shown and no request is sent.
     */
    void sendBdir(String dir) {

        if(!DalvalioApp.heroState.hasEnoughGodpower(15)){
            Toaster.makeText(DalvalioApp.getTopListener(), DalvalioApp.instance.getString( R.string.not_enough_godpower ), Toaster.ToastDuration.Short).show();
            return ;
        }
        Bundle b = new Bundle();
        b.putString("action_type", "bdir");
        b.putString("bdir", dir);
        startLoader(bdirLoaderId, b, this);
    }

    static boolean isMapReady() {
        return mapReady;
    }

    static void setMapReady(boolean ready) {
        mapReady = ready;
    }

    /**
     * Pushes hero state to the page when it differs from the last push or force is set. It does
     * nothing without a ready map view.
     */
    void updateMap(boolean force) {
        if (webView != null && isMapReady()) {

            // After a resume, a changed duel link (or a null link) replaces the view and rebuilds
            // the list instead of pushing. The new page will call ready(), which forces a push.
            if(needsReload) {

                needsReload = false;
                String new_link = DalvalioApp.heroState.getString2("perm_link");
                if ((new_link == null) || (lastPermLink == null) || !lastPermLink.equals(new_link)) {
                    lastPermLink = new_link;
                    ViewGroup parent = (ViewGroup) webView.getParent();
                    if (parent != null) {
                        parent.removeView(webView);
                    }
                    webView = null;

                    refreshItems();
                    if (webView != null && !mapReady)
                        webView.loadUrl(mapUrl);

                    return;
                }
            }

            Integer turnCnt = DalvalioApp.heroState.getInt("arena_step_count");
            String note = DalvalioApp.heroState.getString2("nb");
            String rdir = DalvalioApp.heroState.getString2("rdir");
            String dirs = DalvalioApp.heroState.raText;

            // Null strings are turned into "" so the equals checks below and the values sent to
            // the page never hold null.
            if(rdir == null ) rdir = "";
            if(note == null ) note = "";
            if(dirs == null ) dirs = "";

            // Any changed turn, direction, note or direction text triggers a push. For example,
            // lastStepCount -1 and turn 4 push, and the cache then holds 4.
            if(lastStepCount != turnCnt || !lastRdir.equals(rdir) || !lastNb.equals(note) || lastToken != dirs || force) {
                lastStepCount = turnCnt;
                lastRdir = rdir;
                lastNb  = note;
                lastToken =dirs;
                Boolean hasGodpower = false;
                if (DalvalioApp.heroState.hasEnoughGodpower(15))
                    hasGodpower = true;

                Boolean survival = DalvalioApp.heroState.getFlag("fight_end");
                // The argument order must match the page's make_map signature: rows, direction,
                // update, main note, note, boss directions, godpower flag, fight-end flag,
                // direction text, turn count.
                evaluateJsFunction(webView, "make_map", DalvalioApp.heroState.rMapRows, rdir, DalvalioApp.heroState.rMapUpdate, DalvalioApp.heroState.mainNote, note, DalvalioApp.heroState.bossDirs, hasGodpower, survival, dirs, turnCnt);
            }
        }
    }

    /**
     * Dispatches by row "type" first (duel link buttons, reminder), then by "cell" for boss rows.
     */
    @Override
    public void onCellClick(View view, int position, final Map datum){

        String type = (String) datum.get("type");
        String cell = (String) datum.get("cell");

        if (type.equals("duel_perm_link_copy")) {
            String link = DalvalioApp.heroState.getString2("perm_link");
            // The copied link is built on AppConfig.getDomain, while the link opened below uses
            // AppConfig.getHost.
            String fullLink = String.format("http://%s/duels/log/%s", AppConfig.getDomain() , link);
            AppHelpers.copyToClipboard(fullLink);
        }else if (type.equals("duel_perm_link")) {
            String link = DalvalioApp.heroState.getString2("perm_link");
            String fullLink = String.format("http://%s/duels/log/%s", AppConfig.getHost() , link);
            GVBrowser.launchBrowser(view.getContext(), fullLink);
        }else if (type.equals("fight_notify")){
            showReminderSheet();
        }else if (cell.equals("all_cell") || cell.equals("all_cell_finished")) {
            Map<String,Object> boss = (Map<String, Object>)datum.get("object");
            FragmentManager fm = getSupportFragmentManager();
            // Boss details are requested only after the list is initialized and only for bosses
            // with a god name. The progress dialog shown here is dismissed by ResponseHandler when
            // the reply arrives.
            if (initialized) {
                Boolean details = (Boolean) datum.get("details");
                if (!details)
                    return;

                progressDialog = new ProgressDialogFragment();
                progressDialog.show(fm, "progress_dialog");

                Integer bossID = (Integer) boss.get("id");

                Bundle b = new Bundle();
                b.putString("opp_type", "boss");
                b.putInt("opp_id", bossID);
                b.putString("action_type", "opp_details");
                startLoader(oppDetailsLoaderId, b, this);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();


        // Sets the field, not a local, so the next updateMap with a ready map checks whether the
        // duel link changed.
        needsReload = true;
    }

    /**
     * On hide, the map view is detached and the list rebuilt. If a view still exists, its page is
     * reset and reloaded, so showing the screen again starts from a fresh ready() and a forced
     * push.
     */
    @Override
    public void onHide() {

        if(webView == null) {
            super.onHide();
            return;
        }

        ViewGroup parent = (ViewGroup) webView.getParent();
        if (parent != null) {
            parent.removeView(webView);
        }
        refreshItems();

        if(webView != null) {

            mapReady = false;
            // Clearing readiness and the turn cache means stale pushes are skipped and the next
            // push is sent in full.
            lastStepCount = -1;

            webView.stopLoading();

            // The reload is posted so it runs after stopLoading and the list refresh have
            // finished.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if(webView != null) {
                        webView.loadUrl(mapUrl);
                    }
                }
            }, 0);
        }
        super.onHide();
    }


    /**
     * Adds menu items only for rows other than headers, buttons and the map cell, and keeps the
     * row in filter for onContextItemSelected. Items 0, 21 and 1 are handled by the superclass.
     */
    @Override
    public void addContextMenuItems(ContextMenu menu, int position) {
        if (position >= items.size())
            return;

        Map<String, Object> rowData = items.get(position);
        String cell = (String) rowData.get("cell");

        if (cell.equals("header") || cell.equals("button") || cell.equals("rmap_cell") || cell.equals("button"))
            return;

        filter = rowData;

        menu.add(10, 0, 0, getText(R.string.context_item_0));
        menu.add(10, 21, 0, getText(R.string.context_item_21));
        menu.add(10, 1, 0, getText(R.string.context_item_1));

        // For a boss with a god name, a friend gets "send message" (25). A non-friend gets "add to
        // friends" (30) unless the name matches the player's own god name, compared
        // case-insensitively in the app locale.
        if (cell.equals("all_cell") || cell.equals("all_cell_finished")) {
            String godName=(String)((Map)filter.get("object")).get("god");
            if (godName != null && godName.length() > 0) {
                if (DalvalioApp.userData.isFriend(godName)) {
                    menu.add(10, 25, 0, getText(R.string.send_message));
                } else if (!godName.toLowerCase(DalvalioApp.locale).equals(DalvalioApp.heroState.getGodName().toLowerCase(DalvalioApp.locale))) {
                    menu.add(10, 30, 0, getText(R.string.add_to_friends));
                }
            }
        }
    }

    @Override
    public Boolean usesSwipeRefresh() {
        return true;
    }
}
