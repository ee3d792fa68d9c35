package ru.dalvalio.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.cookie.Cookie;

import ru.dalvalio.android.api.Hosts;
import ru.dalvalio.android.components.GVActivity;
import ru.dalvalio.android.tools.DebugLog;
import ru.dalvalio.android.tools.GVApplication;
import ru.dalvalio.android.tools.SessionCookies;
import ru.dalvalio.android.tools.ui.ToolbarProgress;

@SuppressLint("SetJavaScriptEnabled")
public class GVBrowser extends GVActivity {

	private String lastCookie;
	
	WebView webView;
	
	ToolbarProgress toolbarHelper;
	
	public static void openGodProfile(Context ctx, String godName) {
		openHostPath(ctx, Hosts.getSiteHost(), String.format("/gods/%s", godName));
	}
	
	public static void openGodWithParam(Activity ctx, String godName, String param) {
		URI uri;
		try {
			uri = new URI("http", Hosts.getSiteHost(), String.format("/gods/%s", godName), null);
			startWithUrl(ctx, new StringBuilder(uri.toASCIIString()).append("?").append(param).append("=").append(param).toString());
		} catch (URISyntaxException e) {
			// an address that cannot be built is not opened
		}
	}
	
	public static void openInBrowser(Context ctx, String godName, String gid) {
		ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("http://%s%s", godName, gid))));
	}
	
	public static void openUri(Context ctx, String uri) {
		ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	}
	
	public static void openHostPath(Context context, String host, String path) { 
		URI uri;
		try {
			uri = new URI("http", host, path, null);
			startWithUrl(context, uri.toASCIIString());
		} catch (URISyntaxException e) {
			// an address that cannot be built is not opened
		}
	}
	
	public static void startWithUrl(Context context, String url) {
		context.startActivity(new Intent(context, GVBrowser.class).putExtra("URL", url));
	}
	
	public static View.OnClickListener createOpenListener(Context ctx, String url) {
		return new OpenLinkListener(ctx, url);
	}

	private void goBack() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(GVApplication.get(this).getSkin().getThemeId());
		super.onCreate(savedInstanceState);

		setContentView(Layouts.browser_screen);

		getTitleBar().setup();

		getWindow().setBackgroundDrawable(new ColorDrawable(0x888888));

		toolbarHelper = new ToolbarProgress(this, getTitleBar());

        CookieSyncManager.createInstance(this);  
        
        Bundle extras = getIntent().getExtras();
        String url = extras == null ? null : extras.getString("URL");
        if (a.a.a.a.b_2.ao(url)) {
        	url = getIntent().getData().toString().replace("gvurl://", "");
        }
        DebugLog.debug("GVBrowser: url=%s", url);
        webView = (WebView) findViewById(Ids.web_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new BrowserWebViewClient(this, (byte) 0));
        webView.setWebChromeClient(new BrowserChromeClient(this));
        FrameLayout decorView = (FrameLayout)getWindow().getDecorView().findViewById(android.R.id.content);
        View view = webView.getZoomControls();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
        decorView.addView(view, layoutParams);
        view.setVisibility(View.VISIBLE);
        
        CookieManager cookieManager = CookieManager.getInstance();
        Cookie sessionCookie = SessionCookies.getSessionCookie();
        if (sessionCookie != null) {
            String cookieString = String.format("%s=%s; domain=%s", sessionCookie.getName(), sessionCookie.getValue(), sessionCookie.getDomain());
            if (!a.a.a.a.b_2.l(lastCookie, cookieString)) {
            	lastCookie = cookieString;
                DebugLog.debug("GVBrowser: cookie=%s", sessionCookie.getName());
                cookieManager.setCookie(String.format("http://%s/", Hosts.getSiteHost()), cookieString);
                cookieManager.setCookie(String.format("http://%s/", Hosts.getApiHost()), cookieString);
                cookieManager.setAcceptCookie(true);
                CookieSyncManager.getInstance().sync();
            }
        }
        
        webView.loadUrl(url);

	}

	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(Menus.browser, menu);
		return true;
	};
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == Ids.menu_reload) {
			webView.reload();
			return true;
		} else if (id == Ids.menu_back) {
			goBack();
			return true;
		} else if (id == Ids.menu_close) {
			finish();
			return true;
		} else if (id == Ids.menu_select_text) {
            try {
                Class webViewClass = WebView.class;
				Method emulateShiftHeld = webViewClass.getMethod("emulateShiftHeld", null);
                emulateShiftHeld.invoke(webView, null);
            } catch (Exception e) {
                e.printStackTrace();
                // fallback
                KeyEvent shiftKey = new KeyEvent(0, 0,
                        KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0,
                        0);
                shiftKey.dispatch(webView);
            }
            return true;
		}
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	    	goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
}
