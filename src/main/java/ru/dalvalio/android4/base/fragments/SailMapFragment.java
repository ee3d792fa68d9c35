/*
 * Shows a sail map page in a single WebView kept in a static field and shared by every instance,
 * above a list built from the hero's fight log. onCreateView builds the WebViewClient, attaches or
 * rebuilds the static WebView and loads mapUrl; the page answers through the "Snav" bridge, and
 * its ready call makes updateMap push hero state into the page's make_map function. Bridge calls
 * for moves and messages run through loaders whose results come back to onLoadFinished as toasts.
 * Broadcasts for "hero_update" rebuild the list and redraw the map, and "async_token_updated"
 * reloads a page that is not ready. The static pageReady and lastPermLink fields, with onPause's
 * needsPermLinkCheck, decide when the view is reused, reloaded or rebuilt.
 */
package ru.dalvalio.android4.base.fragments;

import app.achievements.AppConfig;
import app.achievements.CellAdapter;
import app.achievements.DalvalioApp;
import app.achievements.R;
import app.achievements.MobApi;
import app.achievements.StringIds;
import app.achievements.ThemedActivity;
import app.util.FetchTask;
import app.util.HttpApi;
import app.util.Logger;
import app.util.Toaster;
import android.widget.SailWebView;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalvalio.android4.base.themes.ThemeManager;

public class SailMapFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<HashMap> {

    /**
     * Static, so it outlives each fragment view: onDestroyView detaches it and the next
     * onCreateView or createMapView adds it back to the new container.
     */
    public static SailWebView mapView;

    /**
     * Becomes true only when the page calls Snav.ready("true"); load errors, refresh and
     * reattaching set it false, and updateMap does nothing while it is false.
     */
    private static boolean pageReady;

    /**
     * The perm_link value the current static WebView was built for; a null or different value
     * makes onCreateView or updateMap discard the view and build a new one.
     */
    private static String lastPermLink;
    /**
     * -1 never matches a real step count, so the first updateMap always redraws; onRefresh sets it
     * back to -1 for the same reason.
     */
    private int lastArenaStep = -1;
    /**
     * The sdir last sent to make_map, compared in updateMap with the arena step so an unchanged
     * state is not redrawn.
     */
    private Integer lastSdir = -1;
    /**
     * Set by onPause and cleared by the next updateMap that runs, so perm_link is checked once per
     * pause.
     */
    private boolean needsPermLinkCheck = false;
    /**
     * Theme the user agent was last built for; null is treated by prepareItems as a change.
     */
    private Boolean lastNightTheme = null;
    /**
     * Default WebView user agent, kept only when this instance creates the view, so prepareItems
     * can rebuild the agent without adding a second suffix.
     */
    private String baseUserAgent = "";
    /**
     * The map_container view; while it is null createMapView cannot attach the WebView and returns
     * false.
     */
    private ViewGroup container = null;

    final String mapUrl;

    /**
     * Made in onCreateView before createMapView runs, because createMapView installs it on a newly
     * built view.
     */
    private WebViewClient webClient;

    public SailMapFragment() {
        String host = AppConfig.getHost();
        mapUrl = String.format("%s://%s/hero/sail_map", AppConfig.scheme, host);
    }

    /**
     * Builds the static WebView only when none exists, then attaches it to container either way;
     * returns true if attached. When an existing view is reused, nightTheme stays null, so
     * lastNightTheme is left unchanged.
     */
    private boolean createMapView() {

        Boolean nightTheme = null;
        if (mapView == null) {

            ThemedActivity host = getHostActivity();
            mapView = new SailWebView(host);

            // A new view has no page yet, so updateMap must wait for the page's ready call.
            pageReady = false;

            nightTheme = ThemeManager.is_night_theme();
            String baseAgent = mapView.getSettings().getUserAgentString();
            baseUserAgent = baseAgent;
            // The agent becomes "<default> AGVP <host>", plus " (TH:DARK)" under the night theme;
            // prepareItems rebuilds it with the same format.
            String themeSuffix = "";
            if (nightTheme) {
                themeSuffix = " (TH:DARK)";
            }
            String userAgent = String.format("%s AGVP %s%s",
                    baseAgent,
                    DalvalioApp.appConfig.getHost(),
                    themeSuffix
            );
            mapView.getSettings().setUserAgentString(userAgent);

            // The page reaches WebAppInterface as the global "Snav"; its methods run off the main
            // thread, so each posts its work to a handler.
            mapView.addJavascriptInterface(new WebAppInterface(host), "Snav");
            mapView.setWebViewClient(webClient);
            WebSettings settings = mapView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setUseWideViewPort(true);
            mapView.setVerticalScrollBarEnabled(true);
            mapView.setVerticalScrollBarEnabled(true);

            settings.setBuiltInZoomControls(true);
            // Keeps pinch zoom while hiding the on-screen zoom buttons, which exist only from API
            // 11.
            if (DalvalioApp.sdkVersion >= 11) {
                settings.setDisplayZoomControls(false);
            }
            // Scale 0 lets the WebView choose the start scale, and overview mode then fits the
            // wide viewport to the screen width.
            mapView.setInitialScale(0);
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);

            mapView.setWebChromeClient(createChromeClient());

        } else {
            Logger.log("Gvd", String.format("re-use sail map"));
        }
        // Index 0 puts the map above the other children; height 0 with weight 1 gives it the space
        // left over.
        if (container != null) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
            container.addView(mapView, 0, lp);
            // Only a call that built the view records the theme used in its user agent.
            if (nightTheme != null) {
                lastNightTheme = nightTheme;
            }
            return true;
        } else {
            return false;
        }
    }


    /**
     * Handler() binds to the looper of the thread that creates the fragment; bridge callbacks and
     * script calls are re-posted through it.
     */
    Handler mainHandler = new Handler();

    // Builds "javascript:try{fn(arg1,arg2,...)}catch(...)" with string arguments as quoted string literals
    private void runJavascript(final WebView webView, String value, Object... args) {
        // Non-string arguments are appended with their toString, so a JSONObject becomes a JSON
        // literal, an Integer a number and null the word null. For example ("f", "a", 3) gives
        // try{f("a",3)} followed by the catch block.
        StringBuilder script = new StringBuilder();

        script.append("javascript:" + "try{").append(value).append("(");

        String sep = "";
        for (Object obj : args) {
            script.append(sep);
            sep = ",";

            if (obj instanceof String) {
                script.append(JSONObject.quote((String) obj));
            } else {
                script.append(obj);
            }
        }

        script.append(")").
                append("}").
                append("catch(error)").append("{").
                append("console.error(error.message);").
                append("}");

        final String script_final = script.toString();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script_final, null);
            }
        };
        // Posting with no delay runs evaluateJavascript on the handler's thread after the current
        // work, not inside the caller.
        mainHandler.postDelayed(runnable, 0L);
    }

    /**
     * A ready page gets a forced redraw, whatever step and sdir were last sent.
     */
    private void setPageReady(boolean isReady) {

        pageReady = isReady;
        if (isReady) {
            updateMap(true);
        }
    }

    /**
     * Sends page console output to Logger and shows page confirm() calls as a native dialog.
     */
    private WebChromeClient createChromeClient() {
        return new WebChromeClient() {
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                Logger.log("GV WebView console",
                                message + " -- From line " + lineNumber + " of " + sourceID);
            }

            @Override
            public boolean onJsConfirm (WebView view, String url, final String message, final JsResult result) {
                // The dialog cannot be cancelled, so the user must press OK or Cancel and the
                // JsResult is always resolved; returning true tells the WebView the dialog is
                // handled here.
                new AlertDialog.Builder(DalvalioApp.getTopListener())
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                result.confirm();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                result.cancel();
                            }
                        })
                        .create().show();
                return true;
            }
        };
    }

    @Override
    protected void prepareItems() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        if (container != null && mapView != null) {
            if (lastNightTheme == null || ThemeManager.is_night_theme() != lastNightTheme) {

                // Steps back in history when possible, then loads mapUrl with the new agent.
                if (mapView.canGoBack()) mapView.goBack();
                lastNightTheme = ThemeManager.is_night_theme();
                String themeSuffix = "";
                if (lastNightTheme) {
                    themeSuffix = " (TH:DARK)";
                }
                String userAgent = String.format("%s AGVP %s%s",
                        baseUserAgent,
                        DalvalioApp.appConfig.getHost(),
                        themeSuffix
                );
                mapView.getSettings().setUserAgentString(userAgent);
                mapView.loadUrl(mapUrl);
                return;
            }
        }

        // Cleared before the fight type check, so any type but "sail" leaves an empty list.
        items = new ArrayList<>();

        final String fightType = DalvalioApp.heroState.getString2("fight_type");
        if (fightType == null || !fightType.equals("sail")) {
            return;
        }

        // Not forced: the map is redrawn only if step or sdir changed.
        if (mapView != null) {
            updateMap(false);
        }

        Integer startFromArenaStep = DalvalioApp.heroState.getInt("arena_step_count");
        String title = String.format(getHostActivity().getString(R.string.sail_map_header), startFromArenaStep);
        final String header = title;

        items.add(Collections.<String, Object>unmodifiableMap(new HashMap<String, Object>() {{
            put("cell", "header");
            put("type", "string");
            put("value", header);
            put("c_type", CellAdapter.CELL_TYPE_3);
        }}));

        ArrayList fightLog = DalvalioApp.heroState.arenaFightLog;
        // Only the leading run of entries with the same arena is taken: for arenas A, A, B, A the
        // loop adds two entries and stops at B. A null arena on the earlier entry does not stop
        // the loop, and only the first entry shows its time.
        for (int i = 0; i<fightLog.size(); i++) {
            final Map diary_cell = (Map) fightLog.get(i);

            final Boolean showTime;
            final Integer grIdx = i;

            final Boolean turnSeparator = false;
            if (i > 0) {
                String pair = (String)(((Map) fightLog.get(i-1)).get("arena"));
                String this_arena = (String)(diary_cell.get("arena"));
                if (pair != null && !pair.equals(this_arena)) {
                    break;
                }
                showTime = false;
            } else {
                showTime = true;
            }

            int c_type = CellAdapter.CELL_TYPE_6;
            items.add(Collections.<String, Object>unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "diary_cell");
                put("type", "string");
                put("object", diary_cell);
                put("c_type", c_type);
                put("show_time", showTime);
                if (turnSeparator) {
                    put("arena_turn_sep", true);
                }
                // gr_idx is the entry's index in arenaFightLog.
                put("gr_idx", grIdx);
            }}));
        }
    }

    @Override
    protected void loadItems() {

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                if (action.equals("hero_update")) {

                    int sdir = intent.getIntExtra("s_map", -1);
                    if (sdir != -1) {

                        prepareItems();
                        if (adapter != null) {
                            adapter.setItems(items);

                            // Scrolls to the top only when there is a header and at least one
                            // entry.
                            if (DalvalioApp.sdkVersion >= 11 && items.size() >= 2) {
                                recyclerView.scrollToPosition(0);
                            }
                        }
                    }

                } else if (action.equals("async_token_updated")) {
                    if(mapView != null && !isPageReady()) {
                        mapView.loadUrl(mapUrl);
                    }
                }
            }

        };

        LocalBroadcastManager.getInstance(getHostActivity()).registerReceiver(receiver,
                new IntentFilter("hero_update"));

        LocalBroadcastManager.getInstance(getHostActivity()).registerReceiver(receiver,
                new IntentFilter("async_token_updated"));
    }

    @Override
    public void onLoaderReset(Loader<HashMap> loader) {
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int groupId = menuItem.getGroupId();
        if (groupId != 9) {
            return false;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onLoadFinished(Loader<HashMap> tHashMapLoader, HashMap tHashMap) {

        String action_type = (String) tHashMap.get("action_type");

        if (action_type.equals("dir_nav")) {
            JSONObject response = (JSONObject) tHashMap.get("response");
            if (response != null) {

                String r = response.optString("display_string");
                // optString yields "" for a missing key, so the length test skips the toast when
                // there is no display_string.
                if (r != null && r.length() > 0) {
                    Toaster.makeText(getHostActivity(), r, Toaster.ToastDuration.Short);
                }
            }
        } else if (action_type.equals("show_toast")) {
            String text = (String) tHashMap.get("text");
            Toaster.makeText(getHostActivity(), text, Toaster.ToastDuration.Short);
        }
    }

    /**
     * The toast travels through a loader so it is shown from onLoadFinished like the move results.
     */
    void showToast(String text) {
        Bundle args = new Bundle();
        args.putString("action_type", "show_toast");
        args.putString("text", text);
        startLoader(typeId5, args, this);
    }

    /**
     * A move needs godpower of at least 5; otherwise a toast is shown and nothing is sent.
     */
    void navigateDir(String dir) {
        if (DalvalioApp.heroState.hasEnoughGodpower(5)) {
            Bundle args = new Bundle();
            args.putString("action_type", "dir_nav");
            args.putString("dir", dir);
            startLoader(typeId4, args, this);
        } else {
            Toaster.makeText(DalvalioApp.getTopListener(),
                    DalvalioApp.instance.getString(R.string.not_enough_godpower),
                    Toaster.ToastDuration.Short
                ).show();
        }
    }

    /**
     * Runs only once the page is ready. After a pause, the first call compares perm_link; on a
     * change it rebuilds the view, reloads it and returns, leaving the redraw to the new page's
     * ready call. Otherwise it calls make_map when the step or sdir changed or force is set.
     */
    void updateMap(boolean force) {
        if (mapView != null && pageReady) {
            if (needsPermLinkCheck) {
                needsPermLinkCheck = false;
                String up_link = DalvalioApp.heroState.getString2("perm_link");
                // A null value on either side counts as a change, so a missing perm_link always
                // forces a rebuild.
                if (up_link == null || lastPermLink == null || !lastPermLink.equals(up_link)) {
                    lastPermLink = up_link;
                    ViewGroup parent = (ViewGroup)mapView.getParent();
                    if (parent != null) {
                        parent.removeView(mapView);
                    }
                    mapView = null;
                    createMapView();
                    if (mapView != null && !isPageReady()) {
                        mapView.loadUrl(mapUrl);
                    }
                    return;
                }
            }

            Integer newArenaStep = DalvalioApp.heroState.getInt("arena_step_count");
            Integer sdir = DalvalioApp.heroState.getInt("sdir");
            if (lastArenaStep != newArenaStep ||
                    sdir != lastSdir ||
                    force) {

                lastArenaStep = newArenaStep;
                lastSdir = sdir;

                JSONObject allyHpGood = new JSONObject();
                JSONObject allyState = new JSONObject();

                // For an ally {prfx:"x", hpm:200, d:true} this yields allyHpGood {"x":1} and
                // allyState {"x":"1"}; hpm below 150 leaves no entry in allyHpGood, and a missing
                // or false d gives "0". Allies without prfx are skipped.
                for(Object obj : DalvalioApp.heroState.allies) {
                    Map oMap = (Map) obj;
                    if (oMap == null) {
                        continue;
                    }
                    Integer hpm = (Integer) oMap.get("hpm");
                    String pfx = (String) oMap.get("prfx");

                    if (pfx != null) {
                        if (hpm != null && hpm >= 150) {
                            try {
                                allyHpGood.put(pfx, 1);
                            } catch (JSONException e) {

                            }
                        }

                        Boolean state;
                        try {
                            state = (Boolean) oMap.get("d");
                            if (state != null && state) {
                                allyState.put(pfx, "1");
                            } else {
                                allyState.put(pfx, "0");
                            }
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }

                Integer hp1 = DalvalioApp.heroState.getInt("health");
                Integer hpm1 = DalvalioApp.heroState.getInt("max_health");

                double hp = (double)hp1;
                double hpm = (double)hpm1;
                // health 25 of 100 gives 25, so "red"; 50 gives "yellow"; 70 or more gives
                // "green". The int cast drops the fraction, so 29.9 counts as 29 and stays red.
                double hpp = (hp / hpm) * 100.0;
                int hpp1 = (int)hpp;

                String hc = "green";
                if (hpp1 < 30) {
                    hc = "red";
                } else if (hpp1 < 70) {
                    hc = "yellow";
                }

                // The argument order must match the parameter order of the page's make_map;
                // strings arrive quoted and JSONObjects as JSON literals.
                runJavascript(mapView, "make_map", DalvalioApp.heroState.smap,
                        DalvalioApp.heroState.dirs, sdir,
                        DalvalioApp.heroState.getString2("mname"),
                        DalvalioApp.heroState.smh, allyHpGood,
                        newArenaStep, allyState,
                        DalvalioApp.heroState.getInt("water"),
                        hc,
                        DalvalioApp.heroState.setn);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        Context context = getContext();
        // Web content debugging is switched on only for a debuggable build while
        // AppConfig.isPaused is set.
        if (context != null && 0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) && AppConfig.isPaused) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        CookieManager cookieManager = CookieManager.getInstance();
        String cookieValue = HttpApi.getCookieHeader();
        if (cookieValue != null) {
            String domain = String.format("http://%s/", AppConfig.getHost());
            cookieManager.setCookie(domain, cookieValue);
            cookieManager.setAcceptCookie(true);
            CookieSyncManager.getInstance().sync();
        }

        lastNightTheme = ThemeManager.is_night_theme();

        webClient = new WebViewClient() {

            // Any reported failure clears the ready flag, which stops updateMap and lets the next
            // onCreateView or "async_token_updated" load the page again.
            private void handleError(WebView webView, int errCode, String description, Uri failingUrl) {

                String host = failingUrl.getHost();
                String scheme = failingUrl.getScheme();

                setPageReadyFlag(false);
            }

            @Override
            public void onPageFinished(WebView webView, String loadedUrl) {

                super.onPageFinished(webView, loadedUrl);

                // When a page other than mapUrl whose URL contains "redirect_url" finishes
                // loading, a FetchTask runs with an empty argument.
                if (!loadedUrl.equals(mapUrl) && loadedUrl.contains("redirect_url")) {

                    FetchTask task = new FetchTask();
                    task.execute("");
                }

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                super.onPageStarted(view, url, favicon);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError errorResponse) {
                super.onReceivedError(webView, request, errorResponse);

                Uri url = request.getUrl();
                handleError(webView, errorResponse.getErrorCode(), errorResponse.getDescription().toString(), url);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse response) {
                super.onReceivedHttpError(webView, request, response);

                Uri url = request.getUrl();
                // Only main-frame HTTP errors clear the ready flag; failed subresources are
                // ignored.
                if (request.isForMainFrame()) {
                    handleError(webView, response.getStatusCode(), response.getReasonPhrase().toString(), url);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Leaves the choice to WebViewClient's default, which cancels the load.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Older callback, given only an error code and a URL string; the URL is parsed so
                // handleError gets a Uri here as well.
                super.onReceivedError(view, errorCode, description, failingUrl);

                handleError(view, errorCode, description, Uri.parse(failingUrl));
            }
        };

        // Set before super.onCreateView, and the view that call returns is then searched for
        // map_container.
        layoutResId = R.layout.sail_map_layout;

        View view = super.onCreateView(inflater, viewGroup, savedInstanceState);
        container = (ViewGroup) view.findViewById(R.id.map_container);

        {
            // The view is always detached from its old parent; if perm_link is null or changed it
            // is also dropped so a new one gets built.
            String up_link = DalvalioApp.heroState.getString2("perm_link");
            if (mapView != null) {
                ViewGroup parent = (ViewGroup)mapView.getParent();
                if (parent != null) {
                    parent.removeView(mapView);
                }
            }
            if (up_link == null || lastPermLink == null || !lastPermLink.equals(up_link)) {
                lastPermLink = up_link;

                if (mapView != null) {
                    ViewGroup parent = (ViewGroup) mapView.getParent();
                    if (parent != null) {
                        parent.removeView(mapView);
                    }
                    mapView = null;
                }
            }
        }

        // A reused view gets a new Snav object tied to the current host activity; a Java interface
        // added this way reaches the page only after a reload, which is why the ready flag is
        // cleared and the load below runs.
        if (mapView == null) {
            createMapView();
        } else if (mapView != null) {
            mapView.addJavascriptInterface(new WebAppInterface(getHostActivity()), "Snav");
            setPageReadyFlag(false);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);

            container.addView(mapView, 0, lp);
        }

        if (mapView != null && !isPageReady()) {
            mapView.loadUrl(mapUrl);
        }


        return view;
    }

    /**
     * Static route the bridge's ready call takes into the instance method.
     */
    static void notifyPageReady(SailMapFragment fragment, boolean isReady) {

        fragment.setPageReady(isReady);
    }

    @Override
    public void onDestroyView() {

        if (mapView != null) {
            ViewGroup parent = (ViewGroup) mapView.getParent();
            if (parent != null) {
                parent.removeView(mapView);
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        needsPermLinkCheck = true;
    }

    @Override
    public void onRefresh() {
        if (swipeRefresh != null && !swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(true);
        }
        if (mapView == null) {
            return;
        }
        ViewGroup parent = (ViewGroup)mapView.getParent();
        if (parent != null) {
            parent.removeView(mapView);
        }
        createMapView();

        if (mapView != null) {
            setPageReadyFlag(false);
            lastArenaStep = -1;
            mapView.stopLoading();
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // Reads the static field when it runs, after the stopLoading above has taken
                    // effect.
                    mapView.loadUrl(mapUrl);
                }
            }, 0L);
        }

        super.onRefresh();
    }

    static void setPageReadyFlag(boolean b) {
        pageReady = b;
    }

    static boolean isPageReady() {
        return pageReady;
    }

    /**
     * Methods the page calls through "Snav"; each hands its work to the main thread. context is
     * the host activity and is used for string resources.
     */
    public class WebAppInterface {

        Context context;
        WebAppInterface(Context v) {
            context = v;
        }

        @JavascriptInterface
        public void move(final String value) {

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    String direction = value;
                    navigateDir(direction);
                }
            };
            mainHandler.postDelayed(runnable, 0L);
        }

        @JavascriptInterface
        public void msg(final String value) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    String msg = value;
                    showToast(msg);
                }
            };
            mainHandler.postDelayed(runnable, 0L);
        }

        @JavascriptInterface
        public void pinfo(final String value) {

            Map oMap = DalvalioApp.heroState.findAllyByPrefix(value);
            if (oMap == null) {
                return;
            }

            String h_name = (String) oMap.get("hero");
            String h_god = (String) oMap.get("god");
            Integer h_hp = (Integer) oMap.get("hp");
            Integer h_maxhp = (Integer) oMap.get("hpm");
            String h_desc = (String) oMap.get("c");

            final String title = String.format(context.getString(R.string.ally_info), h_name, h_god, h_hp, h_maxhp, h_desc);

            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    showToast(title);
                }
            };

            mainHandler.postDelayed(runnable, 0L);
        }

        @JavascriptInterface
        public void ready(String value) {

            final boolean isReady = value.equals(String.valueOf(true));

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {

                    notifyPageReady(SailMapFragment.this, isReady);
                }
            });
        }
    }

    @Override
    public Loader<HashMap> onCreateLoader(int id, final Bundle args) {

        Loader<HashMap> rc = new AsyncTaskLoader<HashMap>(getHostActivity()) {

            @Override
            public HashMap loadInBackground() {

                HashMap hm = new HashMap();
                String action_type = args.getString("action_type");
                hm.put("action_type", action_type);

                if (action_type.equals("dir_nav")) {
                    String dir = args.getString("dir");
                    HashMap godCommand = new HashMap();
                    godCommand.put("dir", dir);
                    JSONObject response = MobApi.sendGodCommand("dir", godCommand);
                    hm.put("response", response);
                } else if (action_type.equals("show_toast")) {
                    String text = args.getString("text");
                    hm.put("text", text);
                }
                return hm;
            }
        };
        rc.forceLoad();
        return rc;
    }

    @Override
    public void addContextMenuItems(ContextMenu menu, int position) {
        if (position >= items.size()) return;
        Map m = items.get(position);
        String cn = (String) m.get("cell");

        if (cn.equals("header") == true ||
                cn.equals("button")) return;

        if (cn.equals("sail_map_cell")) return;

        filter = m;

        menu.add(9, 0, 0, getString(R.string.menu_item_0));
        menu.add(9, 21, 0, getString(R.string.menu_item_21));
        menu.add(9, 1, 0, getString(R.string.menu_item_1));
        if (cn.equals("diary_cell")) {
            menu.add(9, 26, 0, getString(R.string.menu_item_26));
            Integer level = DalvalioApp.heroState.getInt("level");
            if(AppConfig.isLoggedIn && level != null && level >= 10) {
                menu.add(9, 12, 0, getString(R.string.menu_item_12));
            }
        }

    }

    @Override
    public Boolean usesSwipeRefresh() {
        return true;
    }
}
