/*
 * Shows the hero upgrades web page in a dialog and relays data between that page and the game API.
 * The page, loaded from upgradesUrl, calls the "Snav" JavascriptBridge: ready pushes the current
 * upgrade data into it through its JS function "dm", and t followed by cmd sends a command via
 * UpgradeRequestTask to MobApi.upgradeData. A successful reply replaces upgradesResponse and is
 * pushed again, and a "retry" reply repeats the request after one second. The initial data comes
 * from the "response" argument parsed in onCreate. A "wb_rld" local broadcast, registered in
 * onCreateDialog until Done or dismissal, triggers a request without a command.
 */
package ru.dalvalio.android4.base.dialogs;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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
import androidx.fragment.app.DialogFragment;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.achievements.AppConfig;
import app.achievements.DalvalioApp;
import app.achievements.MobApi;
import app.achievements.R;
import ru.dalvalio.android4.base.activities.GVBrowser;
import ru.dalvalio.android4.base.themes.ThemeManager;
import app.achievements.ThemedActivity;
import app.util.FetchTask;
import app.util.HttpApi;
import app.util.Logger;
import app.util.Toaster;
import android.widget.SailWebView;

public class UpgradesDialogFragment extends DialogFragment {
    View dialogView;
    private SailWebView webView = null;
    private WebViewClient webViewClient;
    /**
     * True only between the page's ready("true") call and the next load error or ready("false").
     * pushUpgradesToPage does nothing while this is false.
     */
    private boolean pageReady = false;
    /**
     * Holds the latest upgrade data: first from the fragment arguments, then from each successful
     * request. It is passed to the page as the second argument of "dm".
     */
    private JSONObject upgradesResponse = null;
    /**
     * Makes the Done button act only once.
     */
    private Boolean upgradeRequested = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the fragment. callJs and the bridge's cmd and msg use it to move their work onto that
     * thread.
     */
    Handler handler = new Handler();

    final String upgradesUrl;

    /**
     * Builds the page address from AppConfig's scheme, the current host and the path
     * "/hero/upgrades". onPageFinished compares finished URLs against this exact string.
     */
    public UpgradesDialogFragment() {
        String host = AppConfig.getHost();
        upgradesUrl = String.format("%s://%s/hero/upgrades", AppConfig.scheme, host);
    }

    /**
     * Calls MobApi.upgradeData in the background with the bundle's "cmd" and "t" values, either of
     * which may be null, and handles the reply on the main thread.
     */
    private class UpgradeRequestTask extends AsyncTask<Bundle, Void, HashMap> {
        @Override
        protected HashMap doInBackground(Bundle... args) {
            Bundle bundle = args[0];
            String cmd = bundle.getString("cmd");

            HashMap map = new HashMap();
            map.put("cmd", cmd);
            JSONObject object = null;
            // "t" is read with getSerializable because sendCommand stores it with putSerializable.
            object = MobApi.upgradeData(cmd, (String) bundle.getSerializable("t"));
                map.put("response", object);

            return map;
        }

        @Override
        protected void onPostExecute(HashMap map) {
            JSONObject object = (JSONObject)map.get("response");
            if (object != null) {
                String cmd = (String) map.get("cmd");
                String status = object.optString("status");
                // optString returns an empty string for a missing status, so such a reply matches
                // neither branch and only the messages below apply.
                if (status.equals("success")) {
                    upgradesResponse = object;
                    pushUpgradesToPage(true);
                } else if (status.equals("retry")) {
                    // The repeated request is built from an empty Bundle, so it carries neither
                    // the original cmd nor its text. It repeats every second for as long as the
                    // server keeps answering "retry".
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new UpgradeRequestTask().execute(new Bundle());
                        }
                    }, 1000);
                }
                // Both messages are shown whenever they are non-empty, regardless of the status.
                String err_desc = object.optString("err_desc");
                if (err_desc != null && err_desc.length() > 0)
                    Toaster.showText(DalvalioApp.getContext(), err_desc, Toaster.ToastDuration.Long);
                String desc = object.optString("desc");
                if (desc != null && desc.length() > 0)
                    Toaster.showText(DalvalioApp.getContext(), desc, Toaster.ToastDuration.Long);
            } else {
                Toaster.showText(DalvalioApp.getContext(), DalvalioApp.getContext().getString(R.string.CommErr), Toaster.ToastDuration.Long);
            }

        }
    }

    /**
     * Builds a javascript: URL that calls method with args inside try/catch and logs any error to
     * the page console. Strings are wrapped in single quotes; everything else is appended with its
     * toString, so a JSONObject becomes JSON text, a Boolean becomes true or false, and null
     * becomes the word null. For example, "dm" with true and {"a":1} gives
     * javascript:try{dm(true,{"a":1})}catch(error){console.error(error.message);}. The script is
     * run through the handler with no delay.
     */
    private void callJs(WebView webView, String method, Object... args) {
        String sep = "";
        StringBuilder buf = new StringBuilder();

        buf.append("javascript:try{");
        buf.append(method);
        buf.append("(");

        for (Object arg : args) {
            buf.append(sep);

            boolean is_str = (arg instanceof String);

            if (is_str)
                buf.append("'");

            buf.append(arg);

            if (is_str)
                buf.append("'");

            sep = ",";
        }

        buf.append(")}catch(error){console.error(error.message);}");

        final String js = buf.toString();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(js, null);
            }
        }, 0);
    }
    /**
     * Creates and configures the WebView, inserts it as the first child of layout, and starts
     * loading upgradesUrl.
     */
    private void setupWebView(ViewGroup layout) {
        ThemedActivity a = (ThemedActivity) getActivity();
        Context context = a;

        webView = new SailWebView(a);
        // Reset so that no data is pushed until the newly loaded page calls ready("true").
        pageReady = false;

        // Suffix added to the user agent so the page can tell that the night theme is active.
        String themeName = ThemeManager.is_night_theme() ? " (TH:DARK)" : "";
        // WebView debugging only for debuggable builds with the flag set
        if (getActivity() != null && (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))
                && AppConfig.isPaused) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // When HttpApi has a cookie header, it is copied into the WebView cookie store for the
        // host's http root.
        CookieManager cm = CookieManager.getInstance();
        String cookie_header = HttpApi.getCookieHeader();
        if (cookie_header != null) {
            String domainUrl = String.format("http://%s/", AppConfig.getHost());
            cm.setCookie(domainUrl, cookie_header);
            cm.setAcceptCookie(true);
            CookieSyncManager.getInstance().sync();
        }

        WebSettings webSettings = webView.getSettings();
        String oldAgent = webView.getSettings().getUserAgentString();
        // For example, with the night theme the agent is the old string followed by " AGVP ", the
        // host and " (TH:DARK)". Otherwise it ends at the host.
        String newAgent = String.format("%s AGVP %s%s", oldAgent, DalvalioApp.appConfig.getHost(), themeName);
        webView.getSettings().setUserAgentString(newAgent);

        // Page scripts reach JavascriptBridge as the global object Snav.
        webView.addJavascriptInterface(new JavascriptBridge(context), "Snav");

        webViewClient = new WebViewClient() {
            // Every load error, whatever its code or URL, only marks the page as not ready, which
            // stops pushes until ready is called again.
            private void handleError(WebView view, int errorCode, String description, Uri requestUri) {
                String host = requestUri.getHost();
                String scheme = requestUri.getScheme();

                UpgradesDialogFragment.this.pageReady = false;
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
                // A finished page other than the upgrades page whose URL contains "redirect_url"
                // starts a FetchTask with an empty argument.
                if (!s.equals(upgradesUrl) && s.contains("redirect_url"))
                    new FetchTask().execute("");
            }

            @Override
            public void onPageStarted(WebView webView, String s, Bitmap favicon) {
                super.onPageStarted(webView, s, favicon);
            }

            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                super.onReceivedError(webView, webResourceRequest, webResourceError);

                Uri uri = webResourceRequest.getUrl();
                int errorCode = webResourceError.getErrorCode();
                CharSequence description_ = webResourceError.getDescription();
                String description = description_.toString();

                handleError(webView, errorCode, description, uri);
            }

            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
                super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);

                Uri uri = webResourceRequest.getUrl();
                int errorCode = webResourceResponse.getStatusCode();
                CharSequence description_ = webResourceResponse.getReasonPhrase();
                String description = description_.toString();

                handleError(webView, errorCode, description, uri);
            }

            @Override
            public void onReceivedError(WebView webView, int i, String message, String s1) {
                Uri uri = Uri.parse(s1);
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                super.onReceivedSslError(webView, sslErrorHandler, sslError);
            }

            // URLs containing "dungeon_map" load in this WebView. Every other link is handed to
            // GVBrowser, and returning true stops the WebView from loading it.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String s) {
                if (-1 != s.indexOf("dungeon_map"))
                    return false;
                else
                    GVBrowser.launchBrowser(getActivity(), s);

                return true;
            }
        };

        webView.setWebViewClient(webViewClient);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webView.setVerticalScrollBarEnabled(true);
        webView.setVerticalScrollBarEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        // Pinch zoom stays enabled while the on-screen zoom buttons are hidden.
        if (DalvalioApp.sdkVersion >= 11) {
            webSettings.setDisplayZoomControls(false);
        }
        // A scale of 0 leaves the starting zoom to the WebView, which with overview mode and a
        // wide viewport fits the page to the view width.
        webView.setInitialScale(0);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        webView.setWebChromeClient(createChromeClient());

        LinearLayout.LayoutParams l_param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);

        // Index 0 places the WebView before any other children of the container, and weight 1 lets
        // it take the remaining space.
        layout.addView(webView, 0, l_param);

        // pageReady was just reset, so this load runs on every setup.
        if (webView != null && !this.pageReady)
            webView.loadUrl(upgradesUrl);
    }

    /**
     * The annotated methods are called by the page on a WebView background thread. For that reason
     * cmd, msg and ready post their work to a handler instead of running it directly.
     */
    public class JavascriptBridge {
        Context context;
        /**
         * Set by t and consumed by the next cmd, so the page must call t before cmd for the text
         * to travel with that command.
         */
        private String pendingText = null;

        JavascriptBridge(Context c) {
            context = c;
        }

        @JavascriptInterface
        public void cmd(final String cmd) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // pendingText is read when the runnable runs, not when cmd was called. It is
                    // cleared afterwards so that each text goes with only one command.
                    sendCommand(cmd, pendingText);
                    pendingText = null;
                }
            }, 0);
        }

        @JavascriptInterface
        public void msg(final String message) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Toaster.makeText(context, message, Toaster.ToastDuration.Short).show();
                }
            }, 0);
        }

        @JavascriptInterface
        public void ready(final String is_ready) {
            // Any value other than the exact string "true" counts as not ready.
            final boolean ready = is_ready.equals("true");

            // Unlike cmd and msg, this posts to a new main-looper Handler rather than the
            // fragment's handler.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    UpgradesDialogFragment.this.onPageReadyChanged(ready);
                }
            });
        }

        // Stores the text sent with the next cmd call
        @JavascriptInterface
        public void t(final String text) {
            this.pendingText = text;
        }
    }

    /**
     * Runs on the main thread. Becoming ready pushes the current data at once, so a reloaded page
     * gets it without a new request.
     */
    private void onPageReadyChanged(boolean ready) {
        pageReady = ready;

        if (ready) {
            pushUpgradesToPage(true);
        }
    }

    private void pushUpgradesToPage(boolean force) {
        if (webView != null && pageReady) {
            // Passes the result of hasEnoughGodpower(50) and the latest response. If there is no
            // response yet, the page receives null.
            callJs(webView, "dm", DalvalioApp.heroState.hasEnoughGodpower(50), upgradesResponse);
        }
    }

    /**
     * Page console lines go to Logger, and JavaScript alert and confirm boxes become native
     * dialogs built on DalvalioApp's top listener context.
     */
    private WebChromeClient createChromeClient() {
        WebChromeClient chromeClient = new WebChromeClient() {
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                Logger.log("GV WebView console", message +" -- From line "
                        + lineNumber + " of "
                        + sourceID);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // The dialog is non-cancelable, so the only way out is its button, which resolves
                // result; the page's script waits until then. Returning true tells the WebView
                // that the dialog is handled here.
                new AlertDialog.Builder(DalvalioApp.getTopListener())
                        .setMessage(message)

                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .create()
                        .show();
                return true;
            }
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)  {
                // OK confirms and Cancel cancels, so the page's confirm() returns true or false to
                // match the button pressed.
                new AlertDialog.Builder(DalvalioApp.getTopListener())
                        .setMessage(message)

                        .setCancelable(false)

                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                } )

                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                } )

                        .create()
                        .show();
                return true;

            }
        };
        return chromeClient;
    }

    /**
     * Reads the initial upgrade data from the "response" argument. Text that is not valid JSON
     * leaves upgradesResponse null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        String response = args.getString("response");

        try {
            upgradesResponse = new JSONObject(response);
        } catch (JSONException je) {
            // SKIP
        }

        String responseStatus = upgradesResponse != null ? upgradesResponse.optString("status") : "";
        if (responseStatus.equals("success")) {
        }
    }

    /**
     * A null cmd or the literal "undefined" is left out of the bundle, as is null text, so the
     * task then passes null for that value.
     */
    public void sendCommand(String cmd, String text) {
        Bundle bundle = new Bundle();
        if (cmd != null && !cmd.equals("undefined"))
            bundle.putString("cmd", cmd);
        if (text != null)
            bundle.putSerializable("t", text);
        new UpgradeRequestTask().execute(bundle);
    }

    /**
     * Sizes the dialog window to 360 by 600 dp, with each side clamped to the screen. For example,
     * density 2.0 gives 720 by 1200 px, and on a 1080 by 1000 screen the height becomes 1000.
     */
    @Override
    public void onStart() {
        super.onStart();

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        Window dialog_window = this.getDialog().getWindow();
        // Nothing is resized when the dialog has no window.
        if (dialog_window == null) return;

        WindowManager.LayoutParams lp = dialog_window.getAttributes();
        float density = displaymetrics.density;
        int w = (int) (360 * density);
        int h = (int) (600 * density);

        int scr_w = getActivity().getResources().getDisplayMetrics().widthPixels;
        int scr_h = getActivity().getResources().getDisplayMetrics().heightPixels;

        if (h > scr_h)
            h = scr_h;

        if (w > scr_w)
            w = scr_w;

        lp.width = w;
        lp.height = h;

        dialog_window.setAttributes(lp);
    }

    private BroadcastReceiver updateReceiver;

    /**
     * Unregisters the reload receiver on every way of closing, so "wb_rld" broadcasts no longer
     * start requests.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // closed with Back or a tap outside too: no more reloads for this page
        if (updateReceiver != null)
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(updateReceiver);
        updateReceiver = null;
    }

    /**
     * Builds the dialog from R.layout.d_upg_fragment, puts the WebView into its web_container, and
     * then registers for "wb_rld" broadcasts.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final UpgradesDialogFragment fragment = this;
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.d_upg_fragment, null);

        dialogView = view;
        builder.setTitle(R.string.upgrades);
        builder.setView(view);

        ViewGroup layout = view.findViewById(R.id.web_container);
        builder.setPositiveButton(R.string.Done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (!upgradeRequested) {
                    upgradeRequested = true;
                    // Closes the dialog and stops reload broadcasts. Once the field is null,
                    // onDismiss skips the unregister.
                    fragment.dismissAllowingStateLoss();
                    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(updateReceiver);
                    updateReceiver = null;
                }
            }
        });

        setupWebView(layout);

        // Create the AlertDialog object and return it
        Dialog dialog = builder.create();

        dialog.show();

        // A "wb_rld" broadcast sends a request with no command or text. Its reply, if successful,
        // is pushed to the page like any other.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("wb_rld")) {
                    String cmd = null;
                    String message = null;
                    sendCommand(cmd, message);
                }
            }
        };
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(updateReceiver, new IntentFilter("wb_rld"));

        return dialog;
    }
}
