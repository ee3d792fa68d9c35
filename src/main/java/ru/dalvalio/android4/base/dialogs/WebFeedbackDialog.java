/*
 * Shows a dialog holding a WebView that loads the server's feedback page and reports device
 * details to that page once it has loaded. onCreateDialog inflates the layout, and setupWebView
 * fills it: it configures the view, copies HttpApi cookies into the WebView cookie store, extends
 * the user agent and starts the load. When the WebViewClient sees the feedback URL finish loading,
 * it sets pageReady, and sendDeviceInfo then calls the page's set_m function through runJs.
 * onStart sizes the dialog window after it exists.
 */
package ru.dalvalio.android4.base.dialogs;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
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

import app.achievements.AppConfig;
import app.achievements.DalvalioApp;
import app.achievements.R;
import ru.dalvalio.android4.base.activities.GVBrowser;
import ru.dalvalio.android4.base.themes.ThemeManager;
import app.achievements.ThemedActivity;
import app.util.FetchTask;
import app.util.HttpApi;
import app.util.Logger;
import android.widget.SailWebView;

public class WebFeedbackDialog extends DialogFragment {
	private SailWebView webView=null;
	private WebViewClient webClient;

	final String feedbackUrl;
	private boolean pageReady=false;
	/**
	 * Set on the first click of the close button, so later clicks do not dismiss again.
	 */
	private Boolean feedbackSent=false;
	View dialogView;
	Handler handler=new Handler();

	public WebFeedbackDialog(){
		String host=AppConfig.getHost();
		// onPageFinished compares URLs to this string exactly, so a finished URL with a query
		// string or trailing slash does not count as the feedback page.
		feedbackUrl= String.format("%s://%s/ideabox/feedback", AppConfig.scheme,host);
	}
	
	@SuppressLint("NewApi")
	private void setupWebView(ViewGroup llayout) {
		ThemedActivity mainActivity = (ThemedActivity) getActivity();
		webView=new SailWebView(mainActivity);
		pageReady=false;

		String is_night_theme="";
		// Appended to the user agent below, so the page can tell when the app uses its night
		// theme.
		if(ThemeManager.is_night_theme()) is_night_theme=" (TH:DARK)";

		// remote WebView debugging only for debuggable builds with the debug switch on
		if(getActivity()!=null && (mainActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)!=0 && AppConfig.debugMode){
			WebView.setWebContentsDebuggingEnabled(true);
		}

		webClient=new WebViewClient(){
			
			private void handleError(WebView view, int errorCode,String description, Uri uri){
				String host=uri.getHost();
				String scheme=uri.getScheme();
				// A failed load clears pageReady, so sendDeviceInfo does nothing until a later
				// finished load of feedbackUrl sets it again.
				pageReady=false;
			}
			
			@TargetApi(Build.VERSION_CODES.M)
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
				Uri uri=request.getUrl();
				handleError(view,error.getErrorCode(),error.getDescription().toString(),uri);
			}
			@TargetApi(Build.VERSION_CODES.M)
			public void onReceivedHttpError(WebView view,WebResourceRequest request, WebResourceResponse error) {
				super.onReceivedHttpError(view, request, error);
				Uri uri=request.getUrl();
				handleError(view,error.getStatusCode(),error.getReasonPhrase().toString(),uri);
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if(url.equals(feedbackUrl)){
					pageReady=true;
					sendDeviceInfo(true);
				} else if(url.contains("redirect_url")){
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
				// A URL without the substring "feedback" opens in GVBrowser, and returning true
				// stops the WebView from loading it. For example, ".../ideabox/feedback?page=2"
				// stays in the dialog, while a link elsewhere on the host leaves it.
				int fbk=url.indexOf("feedback");
				if(fbk == -1){
					GVBrowser.launchBrowser(getActivity(),url);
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
		// Scale 0 leaves the initial zoom to the WebView, which, with overview mode and wide
		// viewport, fits the page to the dialog width.
		webView.setInitialScale(0);
		ws.setLoadWithOverviewMode(true);
		ws.setUseWideViewPort(true);

		CookieManager cookieManager = CookieManager.getInstance();
		// Only a non-null header is copied, so the page request carries the same cookies that
		// HttpApi holds for the host.
		String cookieHeader=HttpApi.getCookieHeader();
		if(cookieHeader!=null){
			cookieManager.setCookie(String.format("http://%s/",AppConfig.getHost()),cookieHeader);
			cookieManager.setAcceptCookie(true);
			CookieSyncManager.getInstance().sync();
		}

		String userAgent=webView.getSettings().getUserAgentString();
		// For example, the default agent becomes "<default> AGVP <host> (TH:DARK)" when the night
		// theme is on.
		userAgent=String.format("%s AGVP %s%s",userAgent,DalvalioApp.appConfig.getHost(),is_night_theme);
		webView.getSettings().setUserAgentString(userAgent);

		webView.setWebChromeClient(createChromeClient());
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,1.0f);
		// Inserted as the container's first child with weight 1, so it fills the space the layout
		// leaves.
		llayout.addView(webView,0,llp);


		if(webView!=null && !pageReady){
			// pageReady was cleared at the start of this method, so the feedback page loads each
			// time the view is set up.
			webView.loadUrl(feedbackUrl);
		}
	}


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

	private void sendDeviceInfo(boolean page_changed){
		// Does nothing before setupWebView has created the view, or while the feedback page has
		// not finished loading.
		if(webView==null) return;
		if(pageReady){

			int serverType= AppConfig.serverType;
			// For example, serverType 2 gives "[Proxy:2]"; zero or a negative value adds nothing.
			String serverTypeStr=serverType>0 ? String.format("[Proxy:%d]",serverType):"";

			// Produces text such as
			// "GVP(Android)[HW:<model>][API:<sdk>][Version:<name>][Turbo:false][Proxy:2]".
			String message=String.format("GVP(Android)[HW:%s][API:%s][Version:%s][Turbo:%b]%s",
					Build.MODEL,
					DalvalioApp.sdkVersion,
					DalvalioApp.versionName,
					DalvalioApp.connectionState.turboEnabled,
					serverTypeStr
			);

			runJs(webView,"set_m",message);
		}
	}
	private WebChromeClient createChromeClient(){
		return new WebChromeClient() {

			// Forwards page console output, including errors caught by runJs scripts, to the app
			// log.
			public void onConsoleMessage(String message, int lineNumber, String sourceID) {
				Logger.log("GV WebView console", message + " -- From line "
						+ lineNumber + " of "
						+ sourceID);
			}

			// Shows page alerts as native dialogs on the top listener. The dialog cannot be
			// cancelled, so the only way out is OK, which confirms the result. Returning true
			// tells the WebView that the app handles the alert.
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				new AlertDialog.Builder(DalvalioApp.getTopListener())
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

			// Same as the alert handler, but Cancel calls result.cancel(), so the page's confirm()
			// returns false.
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				new AlertDialog.Builder(DalvalioApp.getTopListener())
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
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onStart(){
		
		super.onStart();

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Window window = getDialog().getWindow();
		// Without a window, the dialog keeps its default size.
		if(window==null) return;
		WindowManager.LayoutParams params = window.getAttributes();

		// preferred size is 360x600 dp, clamped to the screen size
		float density = metrics.density;
		// The preferred size is 360x600 dp in pixels. At density 2.0 that is 720x1200. On a screen
		// 600 px wide, the width is clamped to 600 and the height stays at 1200 if the screen is
		// tall enough.
		int min_width=(int)(360.0f * density);
		int min_height=(int)(600.0f * density);

		int max_width= getActivity().getResources().getDisplayMetrics().widthPixels;
		int max_height= getActivity().getResources().getDisplayMetrics().heightPixels;

		min_height = min_height > max_height ? max_height : min_height;
		min_width = min_width > max_width ? max_width : min_width;

		params.width = min_width;
		params.height = min_height;
		
		window.setAttributes(params);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Inflated with no parent, because the AlertDialog supplies the container when setView
		// attaches the view.
		@SuppressLint("InflateParams") View view = inflater.inflate(R.layout.dialog_webview, null);
		builder.setTitle(R.string.feedback_title)
				.setView(view);
		dialogView=view;

		// The WebView is inserted into this container, not into the dialog root.
		ViewGroup mDrawerLayout = view.findViewById(R.id.webview_container);
		final WebFeedbackDialog dialog=this;
		builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				if(!feedbackSent){
					feedbackSent=true;
					dialog.dismissAllowingStateLoss();
				}
			}
		});
		// The WebView must be in place before create(), so the built dialog already contains it
		// and starts loading the page.
		setupWebView(mDrawerLayout);
		AlertDialog dlg = builder.create();

		dlg.show();
		return dlg;
	}
}
