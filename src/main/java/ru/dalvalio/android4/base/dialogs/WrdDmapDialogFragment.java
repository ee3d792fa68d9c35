/*
 * Shows a dialog with a web view that loads the hero's dungeon map page from the configured host
 * and passes data both ways. The page calls the JsBridge methods exposed as "Snav". Its ready call
 * marks the page as able to take data, which pushes the current map JSON into the page's dm
 * function. Its cmd call sends a command, with the last locations reported through loc, to the
 * server in DungeonMapFetchTask, and a successful reply replaces the map data and is pushed again.
 * A local "wb_rld" broadcast asks for a fresh map until the dialog is closed.
 */
package ru.dalvalio.android4.base.dialogs;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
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
import app.util.JsonConverter;
import app.util.Logger;
import app.util.Toaster;
import android.widget.SailWebView;

public class WrdDmapDialogFragment extends BaseDialogFragment {
	private SailWebView webView=null;
	private WebViewClient webClient;

	/**
	 * Built from the configured scheme, the host and the fixed path /hero/dungeon_map; also used
	 * to tell the map page apart in onPageFinished.
	 */
	final String dungeonUrl;
	/**
	 * Set only from the page through JsBridge.ready or cleared on a main-frame load error; while
	 * false, sendDungeonData pushes nothing.
	 */
	private boolean pageReady=false;
	
	/**
	 * Last map JSON: first the "response" argument, later each successful server reply; stays null
	 * if the argument does not parse.
	 */
	private JSONObject dungeonData=null;
	/**
	 * Makes the close button's handler act only on its first click.
	 */
	private Boolean confirmed=false;
	View dialogView;
	/**
	 * Bound to the looper of the thread that constructs the fragment; bridge calls arrive on a
	 * WebView thread and are posted here before touching the dialog.
	 */
	Handler handler=new Handler();
	private BroadcastReceiver dungeonReceiver;

	public WrdDmapDialogFragment(){
		String host=AppConfig.getHost();
		dungeonUrl= String.format("%s://%s/hero/dungeon_map", AppConfig.scheme,host);
	}
	
	/**
	 * Builds the web view, wires its clients, cookies, user agent and bridge, adds it to the given
	 * container and starts loading the map page.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView(ViewGroup llayout) {
		ThemedActivity baseActivity = (ThemedActivity) requireActivity();
		webView=new SailWebView(baseActivity);
		pageReady=false;

		// Appended to the user agent, so the page can see the dark theme.
		String is_night_theme="";
		if(ThemeManager.is_night_theme()) is_night_theme=" (TH:DARK)";

		// remote WebView debugging only for debuggable builds with the debug switch on
		if(baseActivity!=null && (baseActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)!=0 && AppConfig.debugMode){
			WebView.setWebContentsDebuggingEnabled(true);
		}

		webClient=new WebViewClient(){
			
			private void handleError(WebView view, int errorCode,String description, Uri uri){
				String host=uri.getHost();
				String scheme=uri.getScheme();
				// A failed main-frame load clears readiness, so no map data is pushed into an
				// error page.
				pageReady=false;
			}
			
			@TargetApi(Build.VERSION_CODES.M)
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
				Uri uri=request.getUrl();
				if(request.isForMainFrame())
					handleError(view,error.getErrorCode(),error.getDescription().toString(),uri);
			}
			@TargetApi(Build.VERSION_CODES.M)
			public void onReceivedHttpError(WebView view,WebResourceRequest request, WebResourceResponse error) {
				super.onReceivedHttpError(view, request, error);
				Uri uri=request.getUrl();
				if(request.isForMainFrame())
					handleError(view,error.getStatusCode(),error.getReasonPhrase().toString(),uri);
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// readiness is reported by the page itself through the JS bridge
				if(!url.equals(dungeonUrl) && url.contains("redirect_url")){
					new FetchTask().execute("");
				}
			}

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Uri uri=Uri.parse(failingUrl);
			}

			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				super.onReceivedSslError(view, handler, error);
			}
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
			    	// Any address without "dungeon_map" opens in an outside browser and returns
			    	// true so the view does not load it; map addresses return false and load in
			    	// place.
			    	int fbk=url.indexOf("dungeon_map");
			    	if(fbk == -1){
			    		GVBrowser.launchBrowser(requireActivity(),url);
			    		return true;
			    	} else {
			    		return false;
			    	}

			}
		};

		webView.setWebViewClient(webClient);

		WebSettings ws=webView.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setUseWideViewPort(true);
		webView.setVerticalScrollBarEnabled(true);

		webView.setVerticalScrollBarEnabled(true);
		ws.setBuiltInZoomControls(true);
		if (DalvalioApp.sdkVersion >= 11) {
			ws.setDisplayZoomControls(false);
		}
		// Scale 0 keeps the default scale, which with overview mode fits the wide page to the
		// view's width.
		webView.setInitialScale(0);
		ws.setLoadWithOverviewMode(true);
		ws.setUseWideViewPort(true);

		// Copies the session cookie header from HttpApi into the WebView cookie store so the page
		// loads under the same session; skipped when there is no header.
		CookieManager cookieManager = CookieManager.getInstance();
		String cookieHeader=HttpApi.getCookieHeader();
		if(cookieHeader!=null){
			cookieManager.setCookie(String.format("http://%s/",AppConfig.getHost()),cookieHeader);
			cookieManager.setAcceptCookie(true);
			CookieSyncManager.getInstance().sync();
		}

		// For example the default agent followed by " AGVP", the host and, at night, " (TH:DARK)".
		String userAgent=webView.getSettings().getUserAgentString();
		userAgent=String.format("%s AGVP %s%s",userAgent,DalvalioApp.appConfig.getHost(),is_night_theme);
		webView.getSettings().setUserAgentString(userAgent);
		webView.addJavascriptInterface(new JsBridge(baseActivity), "Snav");

		webView.setWebChromeClient(createChromeClient());
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,1.0f);
		// Index 0 puts the web view first in the container, and weight 1 lets it fill the space
		// left.
		llayout.addView(webView,0,llp);


		// pageReady was just reset to false, so the page is always loaded here.
		if(webView!=null && !pageReady){
			webView.loadUrl(dungeonUrl);
		}
	}


	/**
	 * Builds a javascript: call wrapped in try/catch that logs a failure to the console. Strings
	 * are quoted and escaped; other values are appended by toString, so a boolean becomes true or
	 * false, a JSONObject its JSON text (a JS object literal) and null becomes null. E.g. ("dm",
	 * true, {"a":1}) gives dm(true,{"a":1}).
	 */
	private void runJs(WebView webView,String func,Object... params){
		StringBuilder sb=new StringBuilder();
		sb.append("javascript:try{");
		sb.append(func);
		sb.append("(");
		String sep="";
		for(Object param:params){
			sb.append(sep);
			if(param instanceof String){
				sb.append("'");
				sb.append(escapeJsString((String) param));
				sb.append("'");
			} else {
				sb.append(param);
			}
			sep=",";
		}
		sb.append(")}catch(error){console.error(error.message);}");
		final String script=sb.toString();
		// Zero delay still defers the call to the handler's thread, after the work already queued
		// there.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				webView.evaluateJavascript(script, null);
			}
		}, 0);
	}
	
	private static String escapeJsString(String value){
		StringBuilder out=new StringBuilder(value.length());
		for(int i=0;i<value.length();i++){
			char c=value.charAt(i);
			if(c=='\\' || c=='\'' || c=='"' || c<0x20 || c==0x2028 || c==0x2029 || c=='<' || c=='>'){
				out.append(String.format("\\u%04x",(int)c));
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Readiness true pushes the map at once; false only holds back later pushes until the page
	 * reports ready again.
	 */
	private void setPageReady(boolean ready){
		pageReady = ready;
		if(pageReady){
			sendDungeonData(true);
		}
	}

	/**
	 * Sends the result of hasEnoughGodpower(50) and the current map data to the page's dm
	 * function; if dungeonData is null, dm receives null.
	 */
	private void sendDungeonData(boolean page_changed){
		if (webView == null) return;
		if (pageReady) {
			runJs(webView, "dm", DalvalioApp.heroState.hasEnoughGodpower(50), dungeonData);
		}
	}


	/**
	 * The alert and confirm dialogs cannot be cancelled, so each JsResult is settled by a button,
	 * and returning true tells the web view the app shows the dialog.
	 */
	private WebChromeClient createChromeClient(){
		return new WebChromeClient() {

			public void onConsoleMessage(String message, int lineNumber, String sourceID) {
				Logger.log("GV WebView console", message + " -- From line "
						+ lineNumber + " of "
						+ sourceID);
			}

			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				new AlertDialog.Builder(requireActivity())
						.setMessage(message)
						.setCancelable(false)
						.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						})
						.create()
						.show();
				return true;
			};

			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				new AlertDialog.Builder(requireActivity())
						.setMessage(message)
						.setCancelable(false)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								result.cancel();
							}
						})
						.create()
						.show();
				return true;
			};
		};
	}

	
	/**
	 * Expects a "response" string in the arguments; text that does not parse leaves dungeonData
	 * null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String response = getArguments().getString("response");

		try {
			dungeonData = new JSONObject(response);
		} catch (JSONException e) {
		}

		if (dungeonData!= null) {
			String status = dungeonData.optString("status");
			if (status.equals("success")) {
			}
		}
	}

	/**
	 * A null command or the JS text "undefined" sends no "cmd" entry; locations are added only
	 * when the page has reported them.
	 */
	public void requestCommand(String command,HashMap all_loc) {
		Bundle data = new Bundle();
		if (command != null && !command.equals("undefined"))
			data.putString("cmd", command);

		if(all_loc!=null){
			data.putSerializable("all_loc",all_loc);
		}

		new DungeonMapFetchTask().execute(data);
	}
	
	/**
	 * Preferred size is 360 by 600 dp, capped at the screen. E.g. density 2.0 gives 720 by 1200
	 * px; on a 600 by 1000 px screen that is cut to 600 by 1000.
	 */
	@Override
	public void onStart(){
		
		super.onStart();

		DisplayMetrics metrics = new DisplayMetrics();
		requireActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Window window = getDialog().getWindow();
		if(window==null) return;
		WindowManager.LayoutParams params = window.getAttributes();

		// preferred size is 360x600 dp, clamped to the screen size
		float density = metrics.density;
		int min_width=(int)(360.0f * density);
		int min_height=(int)(600.0f * density);

		int max_width= requireActivity().getResources().getDisplayMetrics().widthPixels;
		int max_height= requireActivity().getResources().getDisplayMetrics().heightPixels;

		min_height = min_height > max_height ? max_height : min_height;
		min_width = min_width > max_width ? max_width : min_width;

		params.width = min_width;
		params.height = min_height;
		
		window.setAttributes(params);
	}
	
	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		super.onDismiss(dialogInterface);
		// closed with Back or a tap outside too: no more reloads for this map
		if(dungeonReceiver!=null){
			LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(dungeonReceiver);
		}
		dungeonReceiver=null;
	}

	/**
	 * The web view is set up before the dialog is created, so the map starts loading with the
	 * dialog.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
		// Get the layout inflater
		LayoutInflater inflater = LayoutInflater.from(getContext());
		@SuppressLint("InflateParams") View view = inflater.inflate(R.layout.dialog_webview, null);
		builder.setTitle(R.string.dungeon_map_title)
				.setView(view);
		dialogView=view;

		ViewGroup mDrawerLayout = view.findViewById(R.id.webview_container);
		final WrdDmapDialogFragment dialog=this;
		builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				if(!confirmed){
					confirmed=true;
					// The receiver is nulled after unregistering, so onDismiss, which follows,
					// does not unregister it again.
					dialog.dismissAllowingStateLoss();
					LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(dungeonReceiver);
					dungeonReceiver=null;
				}
			}
		});
		setupWebView(mDrawerLayout);
		AlertDialog dlg = builder.create();

		// Each "wb_rld" broadcast asks the server for the map with no command and no locations.
		dungeonReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action=intent.getAction();
				if(action.equals("wb_rld")){
					requestCommand(null,null);
				}
			}
		};
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(dungeonReceiver, new IntentFilter(
				"wb_rld"));

		return dlg;
	}

	/**
	 * Methods run on a WebView thread when the page calls them. The locations set by loc are read
	 * by the next cmd, and a loc with bad JSON keeps the previous ones.
	 */
	public class JsBridge{
		Context context;
		private HashMap locations=null;
		JsBridge(Context ctx){
			context=ctx;
		}
		@JavascriptInterface
		public void cmd(final String command){
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					requestCommand(command,locations);
				}
			}, 0);
		}
		@JavascriptInterface
		public void loc(String json){
			try {
				JSONObject jsonObject=new JSONObject(json);
				locations = (HashMap) JsonConverter.toMap(jsonObject);
			} catch (JSONException e) {
			}
		}

		@JavascriptInterface
		public void msg(final String message){
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Toaster.showText(context, message, Toaster.ToastDuration.Short).show();
				}
			}, 0);
		}
		@JavascriptInterface
		public void ready(String val){
			// Any value other than "true" marks the page as not ready; the change is applied on
			// the main looper.
			final boolean isReady=val.equals("true");
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					setPageReady(isReady);
				}
			});
		}

	}

	/**
	 * Fetches the map off the main thread and hands the command and reply, keyed "cmd" and
	 * "response", to onPostExecute on the main thread.
	 */
	private class DungeonMapFetchTask extends AsyncTask<Bundle, Void, HashMap> {
		@Override
		protected HashMap doInBackground(Bundle... data) {
			HashMap response = new HashMap();
			Bundle options = data[0];
			String command=options.getString("cmd");
			response.put("cmd",command);
			response.put("response", MobApi.getDmap(command,(HashMap) options.getSerializable("all_loc")));
			return response;
		}

		@Override
		protected void onPostExecute(HashMap response_holder) {
			// A null reply counts as a connection error. Otherwise a "success" status stores and
			// pushes the new map, and err_desc and desc each show a toast when not empty, so both
			// can appear.
			JSONObject res=(JSONObject)response_holder.get("response");
			if (res != null) {
				String command=(String)response_holder.get("cmd");
				String status = res.optString("status");
				if (status.equals("success")) {
					dungeonData=res;
					sendDungeonData(true);
				}

				String err_desc = res.optString("err_desc");
				if (err_desc != null && err_desc.length() > 0) {
					Toaster.showText(DalvalioApp.getContext(), err_desc, Toaster.ToastDuration.Long).show();
				}

				String desc = res.optString("desc");
				if (desc != null && desc.length() > 0) {
					Toaster.showText(DalvalioApp.getContext(), desc, Toaster.ToastDuration.Long).show();
				}
			} else {
				String msg=DalvalioApp.getContext().getString(R.string.connection_error);
				Toaster.showText(DalvalioApp.getContext(), msg, Toaster.ToastDuration.Long).show();
			}
		}
	}
}
