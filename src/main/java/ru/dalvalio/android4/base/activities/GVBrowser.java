package ru.dalvalio.android4.base.activities;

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

import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.ProgressBar;

import org.apache.commons.lang.StringUtils;

import app.achievements.AppConfig;
import app.achievements.HeroRefreshTask;
import app.achievements.R;
import app.achievements.ThemedActivity;
import app.util.HttpApi;
import app.util.Logger;
import ru.dalvalio.android4.base.themes.ThemeManager;

@SuppressLint("SetJavaScriptEnabled")
public class GVBrowser extends ThemedActivity {

	private String lastCookie;
	
	WebView webView;
	
	ProgressBar toolbarHelper;

	/** The page shown last in the browser (the menu's "last web page"). */
	public static String currentUrl;
	
	public static void openGodPage(Context ctx, String godName) {
		launchBrowserWithPath(ctx, AppConfig.getHost(), String.format("/gods/%s", godName));
	}
	
	public static void openProfile(Context ctx, String godName) {
		openGodPage(ctx, godName);
	}

	public static void openGodPageWithQuery(Context ctx, String godName, String param) {
		URI uri;
		try {
			uri = new URI(AppConfig.scheme, AppConfig.getHost(), String.format("/gods/%s", godName), null);
			launchBrowser(ctx, new StringBuilder(uri.toASCIIString()).append("?").append(param).append("=").append(param).toString());
		} catch (URISyntaxException e) {
			// an address that cannot be built is not opened
		}
	}
	
	public static void openUrl(Context ctx, String godName, String gid) {
		ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("http://%s%s", godName, gid))));
	}
	
	public static void openUrl(Context ctx, String uri) {
		ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	}
	
	public static void openPage(Context context, String host, String path) {
		launchBrowserWithPath(context, host, path);
	}

	public static void launchBrowserWithPath(Context context, String host, String path) { 
		URI uri;
		try {
			uri = new URI(AppConfig.scheme, "//" + host + path, null);
			launchBrowser(context, uri.toASCIIString());
		} catch (URISyntaxException e) {
			// an address that cannot be built is not opened
		}
	}
	
	public static void launchBrowser(Context context, String url) {
		context.startActivity(new Intent(context, GVBrowser.class).putExtra("URL", url));
	}
	
	public static View.OnClickListener createOpenListener(Context ctx, String url) {
		return new OpenLinkListener(ctx, url);
	}

	/** Forgets the cookies and the stored web data of the pages (logout). */
	public static void clearWebData(Context context) {
		CookieManager.getInstance().removeAllCookies(null);
		CookieManager.getInstance().flush();
		WebStorage.getInstance().deleteAllData();
		WebViewDatabase.getInstance(context).clearHttpAuthUsernamePassword();
		WebViewDatabase.getInstance(context).clearFormData();
	}

	public static void resetUrlState() {
		currentUrl = null;
	}

	private void goBack() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
			if (getIntent().getStringExtra("notification") != null) {
				startActivity(new Intent(this, HeroTabsPager.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(ThemeManager.color_by_name("current_theme_no_ab"));
		super.onCreate(savedInstanceState);

		setContentView(R.layout.browser_screen);

		setupToolbar("");

		getWindow().setBackgroundDrawable(new ColorDrawable(0x888888));

		toolbarHelper = (ProgressBar) findViewById(R.id.web_progress);

        CookieSyncManager.createInstance(this);  
        
        Bundle extras = getIntent().getExtras();
        String url = extras == null ? null : extras.getString("URL");
        if (StringUtils.isBlank(url)) {
        	url = getIntent().getData().toString().replace("gvurl://", "");
        }
        Logger.debug("GVBrowser", String.format("url=%s", url));
        String serial = extras == null ? null : extras.getString("serial");
        if (serial != null) {
            new HeroRefreshTask().execute(serial);
        }
        webView = (WebView) findViewById(R.id.web_view);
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
        String cookieString = HttpApi.getCookieHeader();
        if (cookieString != null) {
            if (!StringUtils.equals(lastCookie, cookieString)) {
            	lastCookie = cookieString;
                Logger.debug("GVBrowser", "session cookie set");
                cookieManager.setCookie(String.format("%s://%s/", AppConfig.scheme, AppConfig.getHost()), cookieString);
                cookieManager.setCookie(String.format("%s://%s/", AppConfig.scheme, AppConfig.getDomain()), cookieString);
                cookieManager.setAcceptCookie(true);
                CookieSyncManager.getInstance().sync();
            }
        }
        
        currentUrl = url;
        webView.loadUrl(url);

	}

	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.browser, menu);
		return true;
	};
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_reload) {
			webView.reload();
			return true;
		} else if (id == R.id.menu_back) {
			goBack();
			return true;
		} else if (id == R.id.menu_close) {
			finish();
			return true;
		} else if (id == R.id.menu_select_text) {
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

	/** Keeps game pages in the browser and hands other schemes (market:, mailto:, tel: ...) to the system. */
	private static class BrowserWebViewClient extends WebViewClient {
		private final GVBrowser browser;

		BrowserWebViewClient(GVBrowser browser, byte unused) {
			this.browser = browser;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("http://") || url.startsWith("https://")) {
				return false;
			}
			try {
				openUrl(browser, url.replace("gvurl://", ""));
			} catch (android.content.ActivityNotFoundException e) {
				Logger.debug("GVBrowser", "no application for " + url);
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			currentUrl = url;
			CookieSyncManager.getInstance().sync();
		}
	}

	/** Shows the page title in the toolbar and the loading progress under it. */
	private static class BrowserChromeClient extends WebChromeClient {
		private final GVBrowser browser;

		BrowserChromeClient(GVBrowser browser) {
			this.browser = browser;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (browser.toolbarHelper != null) {
				browser.toolbarHelper.setProgress(newProgress);
				browser.toolbarHelper.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
			}
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			if (browser.getSupportActionBar() != null) browser.getSupportActionBar().setTitle(title);
		}
	}

	/** Opens a fixed address in the browser when a view is clicked. */
	private static class OpenLinkListener implements View.OnClickListener {
		private final Context ctx;
		private final String url;

		OpenLinkListener(Context ctx, String url) {
			this.ctx = ctx;
			this.url = url;
		}

		@Override
		public void onClick(View v) {
			launchBrowser(ctx, url);
		}
	}
}
