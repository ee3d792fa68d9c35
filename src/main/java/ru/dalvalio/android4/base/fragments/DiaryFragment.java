/*
 * Drives the hero's diary tab and the travel map popover that goes with it. buildCells turns the
 * shared hero state into a list of immutable cell maps. A local broadcast receiver rebuilds that
 * list, or moves the hero on the map, whenever hero updates arrive. Server requests go through
 * startLoader with a cmd_type, then through loadResponse and then handleResponse, which route on
 * that same id. One WebView in a static field is kept across fragment instances and shown inside a
 * Popover. Page scripts call back through JsBridge, and the app calls page functions through
 * evaluateJs, but only while the page has reported itself visible and the popover is open.
 */
package ru.dalvalio.android4.base.fragments;

import app.achievements.AppConfig;
import app.achievements.CellAdapter;
import app.achievements.DalvalioApp;
import app.achievements.MobApi;
import app.achievements.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.util.AppHelpers;
import app.util.BaseMessageHandler;
import app.util.DateParser;
import app.util.FetchTask;
import app.util.HttpApi;
import app.util.Logger;
import app.util.Popover;
import app.util.Toaster;

import android.widget.SailWebView;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.json.JSONObject;

import ru.dalvalio.android4.base.activities.GVBrowser;
import ru.dalvalio.android4.base.dialogs.DiaryDialog;
import ru.dalvalio.android4.base.dialogs.ConfirmDialog;
import ru.dalvalio.android4.base.dialogs.NotifSettingsDialog;
import ru.dalvalio.android4.base.dialogs.VoiceMessageDialog;
import ru.dalvalio.android4.base.themes.ThemeManager;

/**
 * Depends on fields and hooks of ReminderSheetFragment that are not declared here: items, adapter,
 * filter, receiver, stateSaved, startLoader and the typeId constants. The static fields are shared
 * by every instance, so a recreated fragment sees the map state left by the previous one.
 */
public class DiaryFragment extends ReminderSheetFragment {
    /**
     * Key for this tab. Nothing in the code shown reads it.
     */
    protected String tabKey = "diary";
    /**
     * visible becomes true only when the page calls ready("true"). popoverOpen follows the
     * popover's didShow and didDismiss callbacks. friendRequestSent is true from sendChfResponse
     * until loadResponse runs the typeId0 request, and while it is true no new chf dialog is
     * raised.
     */
    private static boolean visible = false, popoverOpen = false, friendRequestSent = false;
    /**
     * Created lazily by setupWebView and destroyed in onDestroy. In between, showPopover reuses
     * it: it is detached from its old parent and put into each new Popover.
     */
    public static SailWebView webView = null;
    /**
     * Updated in onCreate and onResume to point at the latest instance. isAlive and the
     * WebViewClient read the fragment through it, so they see the newest fragment rather than the
     * one that created the WebView.
     */
    private static WeakReference<DiaryFragment> instance;
    /**
     * Created in onCreate and set to null in onDestroy. onStart and onStop resume and pause it, so
     * any dialog it shows is tied to the started lifecycle.
     */
    DiaryMessageHandler msgHandler;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the fragment. JsBridge and evaluateJs use it to get work back onto that thread.
     */
    Handler uiHandler = new Handler();
    /**
     * Format string loaded once in onCreate. The receiver fills it with a single argument, the
     * pending friend name, to build the confirm text.
     */
    private String chfFormat;
    /**
     * Starts at -1, which is never a real distance, so the first updateHeroPosition call always
     * sends a move.
     */
    private int lastDistance =- 1;
    private String lastDir = "";
    /**
     * Time of the last travel map load, or null when the map has to be reloaded. Page errors,
     * finished non-map pages and onDestroy reset it to null.
     */
    private static DateTime lastLoadTime;
    /**
     * Full travel map address, built from AppConfig.scheme and the host. onPageFinished compares
     * against it exactly, so a map URL with any extra query string counts as some other page.
     */
    final String travelMapUrl = String.format("%s://%s/hero/travel_map", AppConfig.scheme, AppConfig.getHost());

    public class JsBridge {
        Context context;

        JsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void msg(String text) {
            Toaster.makeToast(context, text, Toaster.ToastDuration.Short).show();
        }

        @JavascriptInterface
        public void pinfo(String objNo) {
            HashMap info = DalvalioApp.heroState.findAllyByPrefix(objNo);
            if (info != null) {
                String heroText = (String) info.get("hero");
                String godText = (String) info.get("god");
                Integer hp = (Integer) info.get("hp");
                Integer maxHp = (Integer) info.get("hpm");
                String clName = (String) info.get("c");
                String infoText = String.format(context.getString(R.string.d_ally_html), heroText, godText, hp, maxHp, clName);
                Toaster.makeToast(context, infoText, Toaster.ToastDuration.Short).show();
            }
        }

        @JavascriptInterface
        public void ready(String isVisible) {
            final boolean visibleNow = isVisible.equals("true");
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DiaryFragment.this.setVisible(visibleNow);
                }
            }, 0);
        }
    }

    /**
     * Static nested class that holds the fragment only through a WeakReference, so queued messages
     * do not keep a destroyed fragment alive. The dialogs it opens are chosen by the "cmd" string
     * in each message's data bundle.
     */
    static class DiaryMessageHandler extends BaseMessageHandler {
        WeakReference<DiaryFragment> fragmentRef;
        protected Activity activity;
        DiaryMessageHandler(DiaryFragment parentFragment) {
            fragmentRef = new WeakReference<>(parentFragment);
        }

        /**
         * The dialog cannot be cancelled, so the user has to answer it with its buttons. The
         * "chf_dialog" tag is the one the chf_response branch of the receiver looks up to remove
         * the dialog afterwards.
         */
        private void showChfDialog(FragmentManager fm, String confirmText, String src) {
            final ConfirmDialog cd = new ConfirmDialog();
            cd.setCancelable(false);
            Bundle bundle = new Bundle();
            bundle.putString("confirm_text", confirmText);
            bundle.putString("chf_from", src);
            cd.setArguments(bundle);
            cd.show(fm, "chf_dialog");
        }

        @Override
        public void processMessage(Message msg) {
            if (activity == null) { return; }
            DiaryFragment fr = fragmentRef.get();
            Bundle reply = msg.getData();
            String cmd = reply.getString("cmd");
            if (fr != null && cmd != null) {
                if(cmd.equals("show_third_eye")) {
                    // Showing a DialogFragment after the state has been saved makes the
                    // FragmentManager throw, so the third-eye dialog is skipped in that state. The
                    // chf branch depends on its sender, which checks stateSaved before it posts.
                    if(!fr.stateSaved) {
                        FragmentManager fm = fr.getParentFragmentManager();
                        DiaryDialog diaryDialog = new DiaryDialog();
                        diaryDialog.show(fm, "third_eye_dialog");
                    }
                } else if(cmd.equals("show_chf_dialog_cmd")) {
                    showChfDialog(fr.getParentFragmentManager(), reply.getString("message"), reply.getString("chf_from"));
                }
            }
        }

        /**
         * Called from onStart with the current activity. Until this has run, processMessage
         * ignores every message.
         */
        final void attachActivity(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected boolean storeMessage(Message msg) {
            return false;
        }
    }

    /**
     * Builds the shared WebView on first use, or detaches the existing one for reuse. After that,
     * it loads the travel map when the page is not visible and the last load is unknown or at
     * least 60 seconds old.
     */
    private void setupWebView(final ViewGroup parent) {
        if (webView == null) {
            webView = new SailWebView(getActivity());
            // A new WebView has no page yet, so visible is reset until the new page calls ready.
            visible = false;
            String userAgent="";
            // In night theme, " (TH:DARK)" goes at the end of the user agent, which lets the page
            // tell the theme from each request.
            if(ThemeManager.is_night_theme()) {
                userAgent=" (TH:DARK)";
            }

            // WebView remote debugging is turned on only for a debuggable build while
            // AppConfig.isPaused is set.
            if( (0 != (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) && AppConfig.isPaused) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
            final CookieManager cookieManager = CookieManager.getInstance();
            // Copies the cookie string from HttpApi.getCookieHeader into the WebView's
            // CookieManager for the host, so page requests carry the same cookies. When that
            // string is null, no cookie is set.
            String cookiesString = HttpApi.getCookieHeader();
            if (cookiesString != null) {
                String url = String.format("http://%s/", AppConfig.getHost());
                cookieManager.setCookie(url, cookiesString);
                cookieManager.setAcceptCookie(true);
                CookieSyncManager.getInstance().sync();
            }
            // Local WebViewClient. It keeps travel map links inside the WebView, sends every other
            // link to GVBrowser, and clears lastLoadTime after errors so the map is fetched again
            // next time.
            class NewWebViewClient extends WebViewClient {
                private void handleError(WebView view, int errCode, String sDesc, Uri reqUri ) {
                    String host = reqUri.getHost();
                    String scheme = reqUri.getScheme();
                    // Whatever the error, clearing the load time makes the next setupWebView or
                    // async_token_updated load the map again instead of keeping a failed page.
                    DiaryFragment.lastLoadTime = null;
                }
                private boolean shouldOverrideURL(WebView view, String url) {
                    // Any URL that contains "travel_map" loads inside the WebView because this
                    // returns false. Every other URL opens in GVBrowser, and returning true stops
                    // the WebView from loading it.
                    if (url.indexOf("travel_map") != -1) { return false; }
                    GVBrowser.launchBrowser(DiaryFragment.instance.get().requireActivity(), url);
                    return true;
                }
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // A finished page other than the exact map URL means the WebView was sent
                    // somewhere else, so the load time is cleared to force a map reload. If that
                    // page's URL contains "redirect_url", a FetchTask is also run with an empty
                    // argument.
                    if (!url.equals(travelMapUrl)) {
                        DiaryFragment.lastLoadTime = null;
                        if (url.contains("redirect_url")) {
                            new FetchTask().execute("");
                        }
                    }
                }
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }
                /**
                 * Newer error callback with the request and error objects. It reduces them to the
                 * same code, description and Uri that handleError takes.
                 */
                @TargetApi(android.os.Build.VERSION_CODES.M)
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    Uri uri = request.getUrl();
                    handleError(view, error.getErrorCode(), error.getDescription().toString(), uri);
                }
                @TargetApi(android.os.Build.VERSION_CODES.M)
                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);
                    Uri uri = request.getUrl();
                    handleError(view, errorResponse.getStatusCode(), errorResponse.getReasonPhrase().toString(), uri);
                }
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    super.onReceivedSslError(view, handler, error);
                }
                @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return shouldOverrideURL(view, request.getUrl().toString());
                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return shouldOverrideURL(view, url);
                }
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    handleError(view, errorCode, description, Uri.parse(failingUrl));
                }
            }
            // Example: default agent "UA", host "h" and night theme give "UA AGVP h (TH:DARK)". In
            // day theme the result is "UA AGVP h".
            String newUA = String.format("%s AGVP %s%s", webView.getSettings().getUserAgentString(), DalvalioApp.appConfig.getHost(), userAgent);
            webView.getSettings().setUserAgentString(newUA);
            // Exposes JsBridge to page scripts as window.Snav. JavaScript has to be enabled, as it
            // is a few lines below, for the page to call it.
            webView.addJavascriptInterface(new JsBridge(getActivity()), "Snav");
            webView.setWebViewClient(new NewWebViewClient());
            WebSettings wset = webView.getSettings();
            wset.setJavaScriptEnabled(true);
            wset.setUseWideViewPort(true);
            webView.setVerticalScrollBarEnabled(true);
            webView.setVerticalScrollBarEnabled(true);
            // Pinch zoom stays on. On HONEYCOMB and later, the on-screen zoom buttons are hidden.
            wset.setBuiltInZoomControls(true);
            if (DalvalioApp.sdkVersion.intValue() >= Build.VERSION_CODES.HONEYCOMB) {
                wset.setDisplayZoomControls(false);
            }
            // A scale of 0 leaves the initial zoom to the WebView default. Combined with wide
            // viewport and overview mode, the page is fitted to the popover width.
            webView.setInitialScale(0);
            wset.setLoadWithOverviewMode(true);
            wset.setUseWideViewPort(true);
            WebChromeClient wcClient = createChromeClient();
            webView.setWebChromeClient(wcClient);
        } else {
            if (webView != null) {
                // A View can have only one parent, so the reused WebView must leave its previous
                // container before a new Popover can add it.
                ViewParent parentView = webView.getParent();
                if(parentView != null) {
                    ViewGroup vg = (ViewGroup) parentView;
                    vg.removeView(webView);
                }
            }
            Logger.log("Gvd", String.format("re-use travel map"));
        }
        // Example: a map loaded 59 seconds ago gives 59, which is under 60, so there is no reload.
        // At 60 seconds or more, or when lastLoadTime is null, a reload is due.
        boolean isUpdNeed = DiaryFragment.lastLoadTime == null || Seconds.secondsBetween(DiaryFragment.lastLoadTime, new DateTime()).getSeconds() >= 60;
        // A page that has reported itself visible is not reloaded even when the data is stale. The
        // 60-second clock restarts only when a load is actually started.
        if (!visible && isUpdNeed) {
            webView.loadUrl(travelMapUrl);
            DiaryFragment.lastLoadTime = new DateTime();
        }
    }

    /**
     * Builds a "javascript:" URL-style string that calls expr with the arguments given as
     * JavaScript literals, wrapped in try/catch so script errors go to the console. Example:
     * ("toggle_night", true) gives
     * javascript:try{toggle_night(true)}catch(error){console.error(error.message);}.
     */
    private void evaluateJs(WebView view, String expr, Object... args) {
        StringBuilder jsString = new StringBuilder();
        jsString.append("javascript:try{");
        jsString.append(expr);
        jsString.append("(");
        String separator = "";
        for(Object o: args) {
            jsString.append(separator);
            // Only Strings are quoted. Any other argument is added through its toString, and a
            // null argument is added as the word null, which JavaScript reads as null.
            boolean isStringArg = (o instanceof String);
            if (isStringArg) jsString.append("'");
            // string arguments are escaped so they stay inside the quoted literal
            jsString.append(isStringArg ? ((String) o).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r") : o);
            if (isStringArg) jsString.append("'");
            separator = ",";
        }
        jsString.append(")}catch(error){console.error(error.message);}");
        final String jsExpr = jsString.toString();
        // evaluateJavascript has to run on the UI thread, so the call is posted. It runs against
        // whatever the static webView holds at the moment the posted task runs.
        uiHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                webView.evaluateJavascript(jsExpr, null);
            }

        }, 0);
    }

    /**
     * Picks the hint key for the news cell, checking in this order: a wanted marker in the monster
     * name, any ability marker character in the name, then news that starts with the fishing
     * prefix. Returns null when none of them match.
     */
    private String hintFor(String monsterName, String news) {
        // monster modifier
        if (monsterName != null && monsterName.contains(getContext().getString(R.string.d_wanted))) {
            return "monster_mod";
        }
        // monster ability
        if (monsterName != null) {
            String abilMarker = getContext().getString(R.string.d_ability);
            int offs = 0;
            // Walks the ability marker one code point at a time, so surrogate pairs such as emoji
            // are compared whole. Example: a marker made of two emoji, each taking two chars, is
            // tested as two 2-char substrings, and the name needs to contain only one of them.
            while (offs < abilMarker.length()) {
                int aLen = Character.charCount(abilMarker.codePointAt(offs));
                if (monsterName.contains(abilMarker.substring(offs, offs + aLen))) return "monster_ab";
                offs += aLen;
            }
        }
        // fishing
        if (news != null && news.startsWith(getContext().getString(R.string.d_fishing))) {
            return "fishing";
        }
        return null;
    }

    /**
     * Passes the hero's current "t_ntf" value to the dialog as its starting setting.
     */
    private void showNotifDialog() {
        final NotifSettingsDialog notifDialog = new NotifSettingsDialog();
        Bundle bundle = new Bundle();
        bundle.putString("t_ntf", DalvalioApp.heroState.getString("t_ntf"));
        notifDialog.setArguments(bundle);
        notifDialog.show(getParentFragmentManager(), "diary_notif");
    }

    /**
     * Opens the third-eye dialog. It also clears the "new" flag, rebuilds the cells so the diary
     * header loses its new mark, and sends the last timestamp only when the flag was set before
     * this call.
     */
    private void showThirdEye() {
        boolean isNew = DalvalioApp.preferences.getBool("diary_i_is_new", false);
        DalvalioApp.preferences.putBool("diary_i_is_new", false);
        buildCells();
        if (adapter != null) {
            adapter.setItems(items);
        }
        if (isNew) {
            sendLastTimestamp();
        }
        // Goes through msgHandler instead of showing the dialog directly. That way the handler's
        // activity check and stateSaved check decide whether the dialog may appear.
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("cmd", "show_third_eye");
        msg.setData(bundle);
        msgHandler.sendMessage(msg);
    }

    private void openIdeaBox() {
        GVBrowser.launchBrowserWithPath(requireActivity(), AppConfig.getHost(), String.format("/ideabox/cards"));
    }

    /**
     * Called from JsBridge.ready on the UI thread. When the page turns visible, the hero's current
     * position is pushed to the map right away.
     */
    private void setVisible(boolean flag) {
        DiaryFragment.visible = flag;
        if (flag == true) updateHeroPosition();
    }

    /**
     * Converts the time of the first important entry to whole Unix seconds. Integer division
     * truncates, so 5,999 ms becomes 5. The list must not be empty, because get(0) would throw.
     */
    private void sendLastTimestamp() {
        long unixSec = DateParser.parse((String) ((Map) DalvalioApp.heroState.importantEntries.get(0)).get("time")).toCalendar(Locale.getDefault()).getTime().getTime() / 1000;
        boolean pd = DalvalioApp.heroState.hasPdEntry(DalvalioApp.heroState.importantEntries);
        sendTimestampRequest(unixSec, pd);
    }

    /**
     * Sends page console output to Logger together with its source line and file. It also answers
     * page confirm() calls with a native dialog.
     */
    private WebChromeClient createChromeClient() {
        return new WebChromeClient() {
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                Logger.log("GV WebView console", message + " -- From line "
                        + lineNumber + " of "
                        + sourceID);
            }
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(DalvalioApp.getTopListener())
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }})
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                    }})
                        .create()
                        .show();
                return true;
            }
        };
    }

    @Override
    protected void prepareItems() {
        buildCells();
    }

    /**
     * Rebuilds items from scratch, in this order: one news row, then either a progress row or the
     * monster name and news rows, then, if the diary has entries, a header, one row per entry and
     * a footer. It returns without touching items when the fragment has no activity.
     */
    protected void buildCells() {
        if (getActivity() == null) { return; }
        items = new ArrayList<>();
        final View.OnClickListener newsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopover(view);
            }
        };
        final View.OnClickListener notifClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!DalvalioApp.notificationSender.isEnabled()) {
                    Toaster.show(requireActivity(), R.string.notifications_disabled, Toaster.ToastDuration.Long);
                } else {
                    showNotifDialog();
                }
            }
        };

        final String dir = DalvalioApp.heroState.getString("dir");
        final String news = DalvalioApp.heroState.getString("news_h");
        // Heroes at level 5 or below get "-1" in place of their notification setting.
        final String tNtf = (DalvalioApp.heroState.getInt("level") > 5) ?DalvalioApp.heroState.getString("t_ntf") : "-1";
        final String monsterName = DalvalioApp.heroState.getString("monster_name");
        // The first row has three variants. It shows the news text if there is any. Otherwise it
        // shows a "heading to town" text when a real town name is set. Otherwise it shows the
        // walked distance, or a waiting text when the distance is null or 0.
        if (news != null && news.length() > 0) {
            final String hint = hintFor(monsterName, news);
            // Each cell is an anonymous HashMap subclass filled in its initializer and wrapped
            // read-only, so CellAdapter cannot change the list entries.
            items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "news_nearby_cell");
                put("type", "string");
                put("value", news);
                put("c_type", CellAdapter.CELL_TYPE_34);
                put("snow_nearby", true);
                put("dir", dir);
                put("listener", newsClickListener);
                put("t_ntf", tNtf);
                put("t_ntf_listener", notifClickListener);
                put("hint", hint);
            }}));
        } else {
            final String townName = DalvalioApp.heroState.getString("town_name");
            // The town name is treated as missing when it is null, empty or the literal text
            // "null".
            if (townName != null && !townName.equals("") && !townName.equals("null")) {
                final String waitStr = String.format(getContext().getString(R.string.h_news_town), townName);
                final String hint = hintFor(monsterName, waitStr);
                items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell", "news_nearby_cell");
                    put("type", "string");
                    put("value", waitStr);
                    put("c_type", CellAdapter.CELL_TYPE_34);
                    put("snow_nearby", true);
                    // This variant always passes "tt" as the direction and does not use the hero's
                    // "dir" value.
                    put("dir", "tt");
                    put("listener", newsClickListener);
                    put("t_ntf", tNtf);
                    put("t_ntf_listener", notifClickListener);
                    put("hint", hint);
                }}));
            } else {
                final boolean snowNearby = true;
                Integer distance = DalvalioApp.heroState.getInt("distance");
                final String waitStr = (distance != null && distance.intValue() > 0) ?
                        String.format(getContext().getString(R.string.h_news_walk), AppHelpers.formatDistance(distance)) :
                        getContext().getString(R.string.h_news_wait);
                final String hint = hintFor(monsterName, waitStr);
                items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell", "news_nearby_cell");
                    put("type", "string");
                    put("value", waitStr);
                    put("c_type", CellAdapter.CELL_TYPE_34);
                    put("snow_nearby", snowNearby);
                    put("dir", dir);
                    put("listener", newsClickListener);
                    put("t_ntf", tNtf);
                    put("t_ntf_listener", notifClickListener);
                    put("hint", hint);
                }}));
            }
        }

        // With no monster, the row shows heroState.newsMsg as progress. With a monster, two rows
        // are added that carry no value of their own.
        if (monsterName == null || monsterName.equals("") || monsterName.equals("null")) {
            final String newsMsg = DalvalioApp.heroState.newsMsg;
            items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "news_progress");
                put("type", "integer");
                put("value", newsMsg);
                put("c_type", CellAdapter.CELL_TYPE_20);
            }}));
        } else {
            items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "monster_name");
                put("type", "string");
                put("c_type", CellAdapter.CELL_TYPE_2);
            }}));
            items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "news_cell");
                put("type", "string");
                put("c_type", CellAdapter.CELL_TYPE_7);
            }}));
        }

        int diarySize = DalvalioApp.heroState.diary.size();
        if(diarySize > 0) {
            final String diaryHeaderStr = getContext().getString(R.string.h_diary);
            final Boolean canVote = DalvalioApp.heroState.getFlag("vote_av");
            // The header becomes the clickable third-eye header, type 15, only when important
            // entries exist. The eye_new mark follows the "diary_i_is_new" preference. When there
            // are no important entries, a plain type 3 header tagged "dc_ref" is used.
            if (DalvalioApp.heroState.importantEntries.size() > 0) {
                boolean isNew = DalvalioApp.preferences.getBool("diary_i_is_new", false);
                if (isNew) {
                    items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                        put("cell", "header_diary");
                        put("type", "string");
                        put("value", diaryHeaderStr);
                        put("c_type", CellAdapter.CELL_TYPE_15);
                        put("eye_new", true);
                        put("can_vote", canVote);
                    }}));
                } else {
                    items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                        put("cell", "header_diary");
                        put("type", "string");
                        put("value", diaryHeaderStr);
                        put("c_type", CellAdapter.CELL_TYPE_15);
                        put("eye_new", false);
                        put("can_vote", canVote);
                    }}));
                }
            } else {
                HashMap headers = new HashMap<String, Object>() {{
                    put("cell", "header");
                    put("type", "string");
                    put("value", diaryHeaderStr);
                    put("c_type", CellAdapter.CELL_TYPE_3);
                }};
                headers.put("t_ref", "dc_ref");
                items.add(Collections.unmodifiableMap(headers));
            }
            // gr_idx holds the entry's position in heroState.diary. Only the first entry gets the
            // "d0_ref" tag.
            for (Integer i = 0; i < diarySize; i++) {
                final Map cellObject = (Map) DalvalioApp.heroState.diary.get(i);
                final Integer groupIndex = i;
                HashMap headers = new HashMap<String, Object>() {{
                    put("cell", "diary_cell");
                    put("type", "string");
                    put("object", cellObject);
                    put("gr_idx", groupIndex);
                    put("c_type", CellAdapter.CELL_TYPE_6);
                }};
                if (i == 0) {
                    headers.put("t_ref", "d0_ref");
                }
                items.add(Collections.unmodifiableMap(headers));
            }
            final String footerStr = getString(R.string.d_adv);
            items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "footer");
                put("type", "string");
                put("value", footerStr);
                put("c_type", CellAdapter.CELL_TYPE_16);
            }}));
        }
    }

    @Override
    public void onHintClick(Map cellObject) {
        if (cellObject != null && cellObject.get("hint") != null) {
            requestHint((String) cellObject.get("hint"));
        }
    }

    @Override
    protected void loadItems() {
        if (receiver != null) LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(receiver);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("hero_update")) {
                    // A missing extra reads as -1. So the list is rebuilt only when at least one
                    // of the diary, stats or news extras is present, whatever its value.
                    if(intent.getIntExtra("diary", -1) != -1 || intent.getIntExtra("stats", -1) != -1 || intent.getIntExtra("news", -1) != -1) {
                        buildCells();
                        if (adapter != null) {
                            adapter.setItems(items);
                        }
                    }

                    if (intent.getIntExtra("distance", -1) != -1) {
                        updateHeroPosition();
                    }

                    String chfPending = intent.getStringExtra("chf_pending");
                    // A pending friend request raises a dialog once per new name. Storing the name
                    // in heroState.status makes later updates with the same name skip this block.
                    // Example: status "A" and chf_pending "A" shows nothing. While a response is
                    // still in flight, friendRequestSent blocks the dialog as well.
                    if(chfPending != null && chfPending.length() > 0 && !DalvalioApp.heroState.status.equals(chfPending) && !DiaryFragment.friendRequestSent) {
                        DalvalioApp.heroState.status = chfPending;
                        String confirmText = String.format(chfFormat, chfPending);
                        // The status is updated even when no dialog can be shown, so that name
                        // will not raise a dialog later either.
                        if(!stateSaved && isAlive()) {
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("message", confirmText);
                            bundle.putString("chf_from", chfPending);
                            bundle.putString("cmd", "show_chf_dialog_cmd");
                            msg.setData(bundle);
                            msgHandler.sendMessage(msg);
                        }
                    }
                } else if (action.equals("show_third_eye")) {
                    if(isAlive()) {
                        showThirdEye();
                    }
                } else if (action.equals("show_vote_page")) {
                    if(isAlive()) {
                        openIdeaBox();
                    }
                } else if(action.equals("chf_response")) {
                    Boolean response = intent.getBooleanExtra("response", false);
                    String friendName= intent.getStringExtra("chf_pending");
                    String src= intent.getStringExtra("chf_src");
                    sendChfResponse(friendName, response, src);
                    DalvalioApp.heroState.setChfPending(friendName);
                    if(!stateSaved && isAlive()) {
                        Fragment chfDlg = getParentFragmentManager().findFragmentByTag("chf_dialog");
                        if(chfDlg != null) {
                            getParentFragmentManager().beginTransaction().remove(chfDlg).commit();
                        }
                        getParentFragmentManager().executePendingTransactions();
                    }
                } else if(action.equals("tab_selected")) {
                    if(intent.getIntExtra("tab_idx", -1) != -1) {
                        DalvalioApp.showTooltip("sb_ref", (ViewGroup)getActivity().findViewById(R.id.tooltip_layout));
                    }
                    if(DalvalioApp.settingsStore != null) {
                        DalvalioApp.settingsStore.dismiss(false);
                        DalvalioApp.settingsStore = null;
                    }
                } else if (action.equals("async_token_updated")) {
                    if (DiaryFragment.lastLoadTime == null && DiaryFragment.webView != null) {
                        DiaryFragment.lastLoadTime = new DateTime();
                        DiaryFragment.webView.loadUrl(travelMapUrl);
                    }
                } else if (action.equals("send_sign")) {
                    String sign_id = intent.getStringExtra("sign_id");
                    // The sign_id extra must be a decimal integer string. Integer.parseInt throws
                    // NumberFormatException on null or any other text.
                    DiaryFragment.this.sendSign(Integer.parseInt(sign_id));
                }
            }
        };
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(receiver, new IntentFilter("hero_update"));
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(receiver, new IntentFilter("show_third_eye"));
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(receiver, new IntentFilter("show_vote_page"));
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(receiver, new IntentFilter("chf_response"));
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(receiver, new IntentFilter("tab_selected"));
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(receiver, new IntentFilter("async_token_updated"));
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(receiver, new IntentFilter("send_sign"));
    }

    @Override
    void handleResponse(HashMap result) {
        super.handleResponse(result);
        final Integer cmdType = (Integer) result.get("cmd_type");
        final JSONObject response = (JSONObject) result.get("response");
        if (response != null) {
            if(cmdType == typeId0) { // chf response
                String msg = response.optString("msg");
                if (msg != null && msg.length() > 0) {
                    Toaster.makeToast(requireActivity(), msg, Toaster.ToastDuration.Long);
                }
                String status = response.optString("status");
                if (status != null && status.equals("success")) {
                    String friendName = (String)result.get("friend_name");
                }
            } else if(cmdType == typeId1) { // send voice vote
                // A status other than "success" leaves the diary untouched. The server's "desc" is
                // used when it is not empty, otherwise the generic failure text.
                if (!"success".equals(response.optString("status"))) {
                    String desc = response.optString("desc");
                    Toaster.makeToast(requireActivity(), desc.length() > 0 ? desc : getString(R.string.request_failed), Toaster.ToastDuration.Long);
                    return;
                }
                Toaster.makeToast(requireActivity(), DalvalioApp.getContext().getString(R.string.f_thanks_for_voice_vote), Toaster.ToastDuration.Long);
                // On success, the voice is removed from the diary by the id that loadResponse
                // stored under "vote_id", and the list is rebuilt so the change shows.
                String voiceId = (String)result.get("vote_id");
                DalvalioApp.heroState.clearDiaryVoice(voiceId);
                buildCells();
                if (adapter != null) {
                    adapter.setItems(items);
                }
            } else if(cmdType == typeId3) { // timestamp sync, nothing to show

            } else if(cmdType == typeId26) {
                String displayString = response.optString("display_string");
                if (displayString != null && displayString.length() > 0) {
                    Toaster.makeToast(requireActivity(), displayString, Toaster.ToastDuration.Long);
                }
            }
        } else {
            String msg = getString(R.string.request_failed);
            Toaster.makeToast(requireActivity(), msg, Toaster.ToastDuration.Long);
        }
    }

    @Override
    void loadResponse(HashMap params, Bundle bundle) {
        super.loadResponse(params, bundle);
        Integer cmdType = bundle.getInt("cmd_type");
        JSONObject r = null;
        params.put("cmd_type", cmdType);
        if(cmdType == typeId0) { // friend response
            // Clearing the flag here, when the chf request runs, lets the receiver raise a dialog
            // for a later friend request.
            friendRequestSent = false;
            String friendName = bundle.getString("friend_name");
            String src = bundle.getString("src");
            params.put("friend_name", friendName);
            r = MobApi.chfResponse(friendName, bundle.getBoolean("accepted"), src);
        } else if(cmdType == typeId1) {
            String voiceId = bundle.getString("vote_id");
            String vote = bundle.getString("vote");
            params.put("vote_id", voiceId);
            r = MobApi.sendVoiceVote(voiceId, vote);
        } else if(cmdType == typeId3) {
            r = MobApi.syncTime(bundle.getLong("timestamp"), bundle.getBoolean("pd"));
        } else if(cmdType == typeId26) {
            // The sign id goes to the server as the "value" of a "sign" god command.
            Integer signId = bundle.getInt("sign_id");
            HashMap rp = new HashMap<String,Object>();
            rp.put("value", signId);
            r = MobApi.sendGodCommand("sign", rp);
        }
        if (r != null) params.put("response", r);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if(menuItem.getGroupId() != 1) {
            return false;
        }
        Map cellObject=null;
        Map objectHash = filter;
        if (objectHash != null) {
            if ( ((String)objectHash.get("cell")).equals("diary_cell") ) {
                cellObject = (Map) objectHash.get("object");
            }
            switch(menuItem.getItemId()) {
                // Reads the voice id, author and message from the diary entry and passes them to
                // the report dialog.
                case 3:
                    Bundle bundle = new Bundle();
                    String voiceId = (String) cellObject.get("voice_id");
                    String voiceA = (String) cellObject.get("voice_a");
                    String message = (String) cellObject.get("msg");
                    bundle.putString("voice_id", voiceId);
                    bundle.putString("voice_a", voiceA);
                    bundle.putString("msg", message);
                    FragmentManager fm = getParentFragmentManager();
                    VoiceMessageDialog voiceMessageDialog = new VoiceMessageDialog();
                    voiceMessageDialog.setArguments(bundle);
                    voiceMessageDialog.show(fm, "report_voice_dialog");
                    return true;
                case 27:
                    if (cellObject != null) {
                        String fightId = (String) cellObject.get("f_id");
                        // Example: f_id "abc" opens the path /duels/log/abc on the main host.
                        String wikiUrl = String.format("/duels/log/%s", fightId);
                        GVBrowser.launchBrowserWithPath(getActivity(), AppConfig.getHost(), wikiUrl);
                    }
                    return true;
                case 14: // friend_god
                    if (cellObject != null) {
                        String friendName = (String) cellObject.get("friend_name");
                        if (friendName != null) {
                            GVBrowser.openGodPage(requireActivity(), friendName);
                        }
                    }
                    return true;
                case 4: // diary_god
                    if (cellObject != null) {
                        String diaryGod = (String) cellObject.get("voice_a");
                        if (diaryGod != null) {
                            GVBrowser.openGodPage(requireActivity(), diaryGod);
                        }
                    }
                    return true;
                case 20: // uph_author
                    if (cellObject != null) {
                        String uphGod = (String) cellObject.get("uph_author");
                        if (uphGod != null) {
                            GVBrowser.openGodPage(requireActivity(), uphGod);
                        }
                    }
                    return true;
                // Opens the monster's page on the alternate host. The entry's m_wiki value is used
                // first, and the hero's current monster name is the fallback.
                case 5:
                    String monsterWiki = null;
                    if (cellObject != null) {
                        monsterWiki = (String) cellObject.get("m_wiki");
                    }
                    if (monsterWiki == null) {
                        monsterWiki = DalvalioApp.heroState.getString("monster_name");
                        if (monsterWiki != null) { // strip leading emoji and WANTED marks
                            // Anchored at the start and repeated, so only a leading run of emoji,
                            // joiners, spaces and WANTED marks is removed. Example: "WANTED Bear"
                            // becomes "Bear", while a WANTED inside the name stays.
                            final String wantedRegex = "^([\\x{1F000}-\\x{1FFFF}\\x{2600}-\\x{27FF}\\u200D\\uFE0F\u2620\\s]|(WANTED))+";
                            monsterWiki = monsterWiki.replaceAll(wantedRegex, "");
                        }
                    }
                    if (monsterWiki != null) {
                        GVBrowser.launchBrowserWithPath(requireActivity(), AppConfig.getAlternateHost(), String.format("/%s", monsterWiki));
                    }
                    return true;
                // Items 22 and 23 send a positive or a negative vote on the entry's voice. These
                // cases, 36 and 37 break out of the switch and reach the final return true.
                case 22:
                    String positiveVoiceId = (String)cellObject.get("voice_id");
                    sendVote(positiveVoiceId, "true");
                    break;
                case 23:
                    String negativeVoiceId = (String)cellObject.get("voice_id");
                    sendVote(negativeVoiceId, "false");
                    break;
                case 36:
                    showMonsterNameDialog();
                    break;
                case 37:
                    Map signHash = (Map)cellObject.get("sgn");
                    Integer sign_id = (Integer)signHash.get("id");
                    showSignDialog(sign_id);
                    break;
                // All other ids in group 1, such as 0, 1, 6, 7, 8, 12 and 21, are left to the
                // parent class.
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        msgHandler = new DiaryMessageHandler(this);
        super.onCreate(savedInstanceState);
        instance = new WeakReference<>(this);
        chfFormat = getString(R.string.d_chf);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        DiaryFragment.popoverOpen = false;
        // Dropping the handler reference means this fragment cannot start any more message-driven
        // dialogs.
        msgHandler = null;
        // the travel map and its balloon are built on this screen's activity: they go with it
        if (DalvalioApp.settingsStore != null) {
            DalvalioApp.settingsStore.dismiss(false);
            DalvalioApp.settingsStore = null;
        }
        if (webView != null) {
            webView.destroy();
            webView = null;
            lastLoadTime = null;
        }
    }

    /**
     * Asks the user to confirm spending up to 25 godpower, the same number shown in the text.
     * Godpower is checked only when the user confirms, so the check uses the amount available at
     * that moment.
     */
    public void showSignDialog(Integer signId) {
        final Integer maxGp = 25;
        String message = String.format(getString(R.string.sign_confirm), maxGp);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message)
            .setPositiveButton(R.string.dialog_positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (!DalvalioApp.heroState.hasEnoughGodpower(maxGp)) {
                        Toaster.show(requireActivity(), R.string.not_enough_godpower, Toaster.ToastDuration.Long);
                        return;
                    }
                    sendSign(signId);
                }
            })
            .setNegativeButton(R.string.dialog_negative, null)
        .show();
    }

    /**
     * The cmd_type in the bundle matches the loader id, and loadResponse reads "sign_id" back
     * under that key.
     */
    void sendSign(Integer signId) {
        Bundle bundle = new Bundle();
        bundle.putInt("cmd_type", typeId26);
        bundle.putInt("sign_id", signId);
        startLoader(typeId26, bundle, this);
    }

    /**
     * Checks the latest registered instance, not necessarily this one. It returns true only if
     * that instance has an activity that is not finishing.
     */
    public Boolean isAlive() {
        if(instance.get() != null && instance.get().getActivity() != null) {
            if(!instance.get().getActivity().isFinishing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets friendRequestSent after starting the loader. loadResponse clears it again when the
     * request runs, so the receiver does not raise a new friend dialog in between.
     */
    public void sendChfResponse(String friendName, Boolean accepted, String src) {
        Bundle bundle = new Bundle();
        bundle.putInt("cmd_type", typeId0);
        bundle.putString("friend_name", friendName);
        bundle.putString("src", src);
        bundle.putBoolean("accepted", accepted);
        startLoader(typeId0, bundle, this);
        DiaryFragment.friendRequestSent = true;
    }

    /**
     * vote is the string "true" or "false", as sent by context items 22 and 23.
     */
    void sendVote(String voiceId, String vote) {
        Bundle bundle = new Bundle();
        bundle.putInt("cmd_type", typeId1);
        bundle.putString("vote_id", voiceId);
        bundle.putString("vote", vote);
        startLoader(typeId1, bundle, this);
    }

    @Override
    public void onCellClick(View view, int position, Map cellObject) {
        String cellType = (String)cellObject.get("cell");
        String cellSubType = (String)cellObject.get("type");
        if (cellType.equals("header_diary")) {
            // The third-eye header opens the dialog only when there are important entries, which
            // sendLastTimestamp needs when the new flag is set.
            if (DalvalioApp.heroState.importantEntries.size() > 0) {
                showThirdEye();
            }
        } else if (cellSubType.equals("fight_notify")) {
            showReminderSheet();
        } else if (cellType.equals("header_town")) {
            String townName = (String)cellObject.get("town_name");
            String wikiUrl = String.format("/%s", townName);
            GVBrowser.launchBrowserWithPath(getActivity(), AppConfig.getAlternateHost(), wikiUrl);
        } else if (cellType.equals("news_nearby_cell")) {
            showPopover(view);
        } else if (cellType.equals("diary_cell")) {
            Map dcObject = (Map)cellObject.get("object");
            // Diary entries that carry a sign open the sign dialog directly. Entries without one
            // do nothing on tap.
            if(dcObject.containsKey("sgn")) {
                Map signHash = (HashMap)dcObject.get("sgn");
                Integer sign_id = (Integer)signHash.get("id");
                showSignDialog(sign_id);
            }
        }
    }

    /**
     * Works as a toggle. A second call while the popover is open dismisses it. Otherwise the
     * shared WebView is prepared and placed in a new Popover anchored to the tapped view, and that
     * Popover is stored in DalvalioApp.settingsStore.
     */
    public void showPopover(View view) {
        if(popoverOpen) {
            if (DalvalioApp.settingsStore != null) {
                DalvalioApp.settingsStore.dismiss(true);
                DalvalioApp.settingsStore = null;
            }
            return;
        };
        ViewGroup vg = (ViewGroup) getActivity().findViewById(R.id.content_frame);
        setupWebView(vg);
        Popover.bgColor = ThemeManager.color_by_name("popover_bg");
        Popover.leftColor = ThemeManager.color_by_name("popover_left");
        Popover.rightColor = ThemeManager.color_by_name("popover_right");
        Popover.upColor = ThemeManager.color_by_name("popover_up");
        Popover.downColor = ThemeManager.color_by_name("popover_down");
        DalvalioApp.settingsStore = new Popover(getActivity(), webView);
        DalvalioApp.settingsStore.setDelegate(new Popover.Delegate() {
            @Override
            public void willShow(Popover k) { }

            @Override
            public void didShow(Popover k) {
                // Map commands are only sent once the popover is shown. That is why the flag is
                // set here and the position and theme are pushed right after.
                DiaryFragment.popoverOpen = true;
                updateHeroPosition();
                toggleNight(ThemeManager.is_night_theme());
            }
            @Override
            public void didDismiss(Popover k) {
                DiaryFragment.popoverOpen = false;
                // Detaching the WebView on dismiss lets the next popover or setupWebView add it to
                // a new parent.
                ViewParent parentView = DiaryFragment.webView.getParent();
                if(parentView != null) {
                    ViewGroup vg = (ViewGroup) parentView;
                    vg.removeView(webView);
                }
                DalvalioApp.settingsStore = null;
            }

            @Override
            public void willDismiss(Popover k) {
            }
        });

        Resources r = getResources();
        // The dp sizes are turned into pixels for this screen. Example: at density 2.0, 330 by 345
        // dp becomes 660 by 690 px.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 330, r.getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 345, r.getDisplayMetrics());
        DalvalioApp.settingsStore.setContentSizeForViewInPopover(new Point(width, height));
        DalvalioApp.settingsStore.present(vg, Popover.frameForView(view), 1, true);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Points instance back at this fragment in case another instance replaced it while this
        // one was paused.
        instance = new WeakReference<>(this);
        DalvalioApp.showTooltip("sb_ref", (ViewGroup)getActivity().findViewById(R.id.tooltip_layout));
    }

    /**
     * unixTime is in whole seconds, as sendLastTimestamp produces it. pd tells whether heroState
     * found a pd entry among the important entries.
     */
    public void sendTimestampRequest(long unixTime, boolean pd) {
        Bundle bundle = new Bundle();
        bundle.putInt("cmd_type", typeId3);
        bundle.putLong("timestamp", unixTime);
        bundle.putBoolean("pd", pd);
        startLoader(typeId3, bundle, this);
    }

    /**
     * Does nothing unless the page has reported itself visible and the popover is open. didShow
     * calls this again, so the theme is applied each time the map appears.
     */
    void toggleNight(boolean night) {
        if (webView != null && DiaryFragment.visible && DiaryFragment.popoverOpen) {
            evaluateJs(webView, "toggle_night", night);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        FragmentActivity v = getActivity();
        // Attaches the activity before resuming, because processMessage drops messages while no
        // activity is attached.
        msgHandler.attachActivity(v);
        msgHandler.resume();
    }

    @Override
    public void onStop() {
        super.onStop();
        msgHandler.pause();
    }

    /**
     * Moves the hero marker only when the map can receive it and the distance or direction has
     * changed since the last send. A null distance skips the update and leaves the last values
     * alone.
     */
    void updateHeroPosition() {
        if (webView != null && DiaryFragment.visible && DiaryFragment.popoverOpen) {
            Integer dist = DalvalioApp.heroState.getInt("distance");
            String dir = DalvalioApp.heroState.getString("dir");
            if (dist == null) return;
            // Example: the last sent values are 12 and "ft". Distance 12 with "ft" again sends
            // nothing, while 13, or a different non-null direction, sends a move. A null direction
            // changes nothing on its own.
            if (lastDistance != dist || (dir != null && !dir.equals(lastDir))) {
                lastDistance = dist;
                lastDir = dir;
                String townName = DalvalioApp.heroState.getString("town_name");
                String pTown = DalvalioApp.heroState.getString("p_town");
                // The town hint is shown only when a real town name is set, and the hero counts as
                // heading to town when the direction is "tt".
                boolean needHint = (townName != null && !townName.equals("") && !townName.equals("null"));
                boolean toTown = (dir != null && dir.equals("tt"));
                WebView view = webView;
                Boolean ttFlag = toTown;
                Boolean needHintFlag = needHint;
                // Calls move_hero(dist, toTown, needHint, poi, pTown, tlcs) in the page. Values
                // that are not Strings are written as their toString text, and null is written as
                // JavaScript null.
                evaluateJs(view, "move_hero", dist, ttFlag, needHintFlag, DalvalioApp.heroState.poi, pTown, DalvalioApp.heroState.tlcs);
            }
        }
    }

    public Boolean isCellMenuEnabled() {
        // Every row is offered a context menu. addContextMenuItems then leaves header rows empty.
        return true;
    }

    @Override
    public void addContextMenuItems(ContextMenu menu, int position) {
        if (position >= items.size()) return;
        Map filterObject = items.get(position);
        String filterType = (String)filterObject.get("cell");

        if(filterType.equals("header_diary") || filterType.equals("header") || filterType.equals("button")) {
            return;
        }

        if(position >= items.size()) {
            return;
        }

        filter = filterObject;

        Integer godLvl = DalvalioApp.heroState.getInt("level");

        Map cellObject = (Map)filterObject.get("object");
        // For a diary entry, a sign item comes first. An entry with a real voice author and voice
        // id gets the voice items and then returns early, so it shows none of the general items
        // below.
        if(cellObject != null) {
            if(cellObject.containsKey("sgn")) {
                menu.add(1, 37, 0, getText(R.string.d_item_sign));
            }
            String diaryGod = (String) cellObject.get("voice_a");
            String diaryVoiceId = (String) cellObject.get("voice_id");
            if (diaryGod != null && !diaryGod.equals("null") && diaryVoiceId != null) {
                final String s = String.format(getString(R.string.f_report_voice_from), diaryGod);
                menu.add(1, 4, 0, String.format(getString(R.string.d_god_page), diaryGod));
                menu.add(1, 22, 0, getText(R.string.d_voice_positive));
                menu.add(1, 23, 0, getText(R.string.d_voice_negative));
                menu.add(1, 3, 0, getText(R.string.d_report_voice));
                // The private message item needs a logged-in user whose level is at least 10.
                if (AppConfig.isLoggedIn && godLvl != null && godLvl >= 10) {
                    menu.add(1, 12, 0, getText(R.string.d_pm_voice));
                }
                return;
            } else if (diaryGod != null) {
                menu.add(1, 4, 0, String.format(getString(R.string.d_god_page), diaryGod));
            }
            String uphAuthor = (String) cellObject.get("uph_author");
            if (uphAuthor != null && !uphAuthor.equals("null")) {
                menu.add(1, 20, 0, String.format(getString(R.string.d_uph_author), uphAuthor));
            }
        }

        // The news, habits and hero items are added to every remaining row.
        menu.add(1, 0,0, getText(R.string.d_item_news));
        menu.add(1, 21,0, getText(R.string.d_item_habits));
        menu.add(1, 1, 0, getText(R.string.d_item_hero));

        // Each row kind adds its own extra items, but only when heroState reports a high level for
        // that part.
        if(filterType.equals("diary_cell") && DalvalioApp.heroState.isHighLevel("diary")) {
            if (AppConfig.isLoggedIn && godLvl != null && godLvl >= 10) {
                menu.add(1, 12, 0, getText(R.string.d_pm_voice));
            }
            menu.add(1, 6, 0, getText(R.string.d_item_stats));
        } else if((filterType.equals("news_cell") || filterType.equals("news_progress")) && DalvalioApp.heroState.isHighLevel("news_fields")) {
            if (AppConfig.isLoggedIn && godLvl != null && godLvl >= 10) {
                menu.add(1, 12, 0, getText(R.string.d_pm_voice));
            }
            menu.add(1, 7, 0, getText(R.string.d_item_arena));
        } else if(filterType.equals("monster_name") && DalvalioApp.heroState.isHighLevel("monster")) {
            String invitedMonster = DalvalioApp.heroState.getString("inv_m");
            Integer ml = DalvalioApp.heroState.getInt("invites_left");
            // The invite item appears only when no monster has been invited yet and at least one
            // invite is left.
            if((invitedMonster == null || invitedMonster.length() == 0) && ml != null && ml > 0) {
                menu.add(1, 36, 0, getText(R.string.d_item_invite_monster));
            }
            menu.add(1, 8, 0, getText(R.string.d_item_monster));
            String mSpeach = DalvalioApp.heroState.getString("monster_s");
        }

        // Adds link items for whichever of friend_link, m_wiki and f_id the row's object carries.
        // The ids match the cases handled in onContextItemSelected.
        Map userInfo=(Map)filterObject.get("object");
        if(userInfo != null) {
            if(((String)userInfo.get("friend_link"))!=null) {
                menu.add(1, 14, 0, String.format(getString(R.string.h_friend_page), (String)userInfo.get("friend_name")));
            }
            if(((String)userInfo.get("m_wiki"))!=null) {
                menu.add(1, 5, 0, getText(R.string.h_item_monster));
            }
            if(((String)userInfo.get("f_id"))!=null) {
                menu.add(1, 27, 0, getText(R.string.d_item_arena_log));
            }
        }
    }
}
