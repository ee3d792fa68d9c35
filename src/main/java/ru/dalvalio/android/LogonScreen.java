/*
 * Hosts the registration and login screens as two tabs, and shows a banner with the current
 * social-auth provider. The static start method opens the screen and passes a tab index plus an
 * optional description, which reaches the login tab through the copied intent extras. Further
 * start calls are ignored until onCreate clears the pending flag. Listeners for social-auth state,
 * social login and the event bus's logged-in value are added in onResume and removed in onPause,
 * so they only run while the screen is in the foreground. The static helpers take the screen as an
 * argument, so those listener objects can show messages and start a token login through its
 * session.
 */
package ru.dalvalio.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.dalvalio.android.components.Backgrounds;
import ru.dalvalio.android.components.CustomTabActivity;
import ru.dalvalio.android.core.AuthListener;
import ru.dalvalio.android.core.AuthProvider;
import ru.dalvalio.android.core.AuthState;
import ru.dalvalio.android.core.Credentials;
import ru.dalvalio.android.core.EventBus;
import ru.dalvalio.android.tools.GVApplication;
import ru.dalvalio.android.tools.GVLocalSettings;
import ru.dalvalio.android.tools.ValueListener;
import ru.dalvalio.android.tools.ui.Dialogs;

public class LogonScreen extends CustomTabActivity {

	/**
	 * Process-wide flag, set by start and cleared at the end of onCreate; while it is true, start
	 * returns without launching, so repeated calls before the first instance is created open only
	 * one screen.
	 */
	public static boolean sStartPending = false;

	/**
	 * Application event bus, assigned at the end of onCreate; loginWith reads it, so it must not
	 * run before onCreate.
	 */
	EventBus session;

	// Shows a message unless it is empty or the literal "null"
	static void showMessage(final LogonScreen aScreen, final String aMessage) {
		// The isFinishing check keeps the dialog from being attached to an activity that is going
		// away.
		if (!aScreen.isFinishing() && !a.a.a.a.b_2.aq(aMessage) && !a.a.a.a.b_2.l(aMessage, "null")) {
			new AlertDialog.Builder(aScreen).setMessage(aMessage).setNeutralButton(StringIds.ok, Dialogs.dismissListener).show();
		}
	}

	/**
	 * Builds credentials from the social-auth token, with a callback bound to this screen; the
	 * progress dialog is shown only when session.login returns true.
	 */
	static void loginWith(final LogonScreen aScreen, final AuthState aState) {
		final LogonLoginCallback lCallback = new LogonLoginCallback(aScreen);
		if (aScreen.session.login(lCallback, new Credentials(true, aState.getToken()))) {
			// showDialog goes through onCreateDialog, which lets Dialogs.createOrDefault build the
			// dialog for this id.
			aScreen.showDialog(2131406789);
		}
	}

	/**
	 * Does nothing when a launch is already pending or the caller is itself a LogonScreen; the
	 * SCREEN extra of 1 selects the login tab on any run after the first.
	 */
	public static void start(final Activity aActivity, final String aDescription) {
		if (!sStartPending) {
			if (!(aActivity instanceof LogonScreen)) {
				sStartPending = true;
				final Intent lIntent = new Intent(aActivity, LogonScreen.class);
				lIntent.putExtra("LogonScreen.SCREEN", 1);
				if (a.a.a.a.b_2.ar(aDescription)) {
					lIntent.putExtra("LoginScreen.description", aDescription);
				}
				aActivity.startActivity(lIntent);
			}
		}
	}

	// Moves the activity's own view to the root, dropping the default content frame
	@Override
	protected final View createContentView(final Window aWindow) {
		// Takes the first child of the content frame, empties both the frame and the root, then
		// adds the child directly to the root. It is removed from the frame first because Android
		// refuses to add a view that still has a parent. If no content frame is found, the view is
		// returned unchanged.
		final View lView = super.createContentView(aWindow);
		final FrameLayout lNewContent = (FrameLayout) lView.findViewById(android.R.id.content);
		if (lNewContent != null) {
			final View lNewActivityView = lNewContent.getChildAt(0);
			lNewContent.removeAllViews();
			((ViewGroup) lView).removeAllViews();
			((ViewGroup) lView).addView(lNewActivityView);
		}
		return lView;
	}

	private View bannerView;
	private TextView bannerText;
	private View bannerButton;

	/**
	 * Three cases: a null provider hides the banner; UNNAMED shows fixed text without the button;
	 * any other provider shows its name with the button. The banner fields are set in onCreate, so
	 * this must not be called earlier.
	 */
	protected final void updateBanner(final AuthState aAppState) {
		final AuthProvider lBanner = aAppState.getProvider();
		if (lBanner == null) {
			bannerView.setVisibility(View.GONE);
		} else {
			if (lBanner == AuthProvider.UNNAMED) {
				bannerView.setVisibility(View.VISIBLE);
				bannerText.setText(StringIds.unnamedAccount);
				bannerButton.setVisibility(View.GONE);
			} else {
				bannerView.setVisibility(View.VISIBLE);
				bannerText.setText(lBanner.name);
				bannerButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Registered with socialAuth in onResume and removed in onPause, like sessionListener below.
	 */
	private final AuthListener heroListener = new LogonHeroListener(this);

	private AuthListener sessionListener = new LogonSessionListener(this);

	@Override
	protected final int getLayoutId() {
		return LayoutIds.logonScreen;
	}

	@Override
	public void onBackPressed() {
		// Without a login, back finishes the whole application through GVApplication instead of
		// returning to the previous activity.
		if ((Boolean) GVApplication.get(this).getEventBus().loggedIn().getValue()) {
			super.onBackPressed();
		} else {
			GVApplication.get(this).finish();
		}
	}

	@Override
	public void onCreate(final Bundle aSavedInstanceState) {
		// The theme is set before super.onCreate so the views created there use it.
		setTheme(GVApplication.get(this).getSettings().getThemeId());
		super.onCreate(aSavedInstanceState);
		getWindow().setBackgroundDrawable(Backgrounds.create(getResources(), GVApplication.get(this).getSettings().isPlainSkin(), GVApplication.get(this).getBackgroundVariant()));
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Tab 0 is registration and tab 1 is login; only the login tab gets this intent's extras,
		// so it sees the description passed to start. commit follows once both tabs are added.
		addTab(StringIds.registration, new Intent(LogonScreen.this, RegistrationScreen.class));
		addTab(StringIds.login, new Intent(LogonScreen.this, LoginScreen.class).putExtras(getIntent()));
		commit();

		final GVLocalSettings lSettings = new GVLocalSettings(LogonScreen.this);
		// The first time the screen ever opens, the flag is stored and tab 0 (registration) is
		// shown. Later opens use the SCREEN extra, for example 1 from start for the login tab.
		boolean lFirstRun = true;
		if (lSettings.isSet("first_run_login_screen")) {
			lFirstRun = false;
		} else {
			lSettings.set("first_run_login_screen", true);
		}

		if (lFirstRun) {
			setCurrentTab(0);
		} else {
			setCurrentTab(getIntent().getExtras().getInt("LogonScreen.SCREEN"));
		}

		bannerView = findViewById(ViewIdRes.banner);
		bannerText = (TextView)findViewById(ViewIdRes.bannerText);

		bannerButton = findViewById(ViewIdRes.bannerButton);

		bannerButton.setOnClickListener(new BannerClickListener(this));

		// Cleared only after setup, so start can launch the screen again from now on.
		sStartPending = false;

		session = GVApplication.get(this).getEventBus();
	}

	@Override
	protected Dialog onCreateDialog(final int aId) {
		return Dialogs.createOrDefault(this, aId, super.onCreateDialog(aId));
	}

	@Override
	protected final void onPause() {
		// Mirrors onResume: each listener added there is removed here, so none stays attached
		// while the screen is paused.
		super.onPause();
		GVApplication.get(this).activityPaused(LogonScreen.this);
		GVApplication.get(this).socialAuth.removeListener(heroListener);
		GVApplication.get(this).socialAuth.removeLoginListener(sessionListener);
		GVApplication.get(LogonScreen.this).getEventBus().loggedIn().removeListener(settingsListener);
	}

	@Override
	protected final void onResume() {
		super.onResume();
		com.flurry.android.f.aO();
		GVApplication.get(this).activityResumed(LogonScreen.this);
		GVApplication.get(this).socialAuth.addListener(heroListener);
		GVApplication.get(this).socialAuth.addLoginListener(sessionListener);
		GVApplication.get(LogonScreen.this).getEventBus().loggedIn().addListener(settingsListener);
	}

	/**
	 * Created with the instance like the other listeners; it is used only in onResume and onPause,
	 * so its place among the fields does not matter.
	 */
	private ValueListener settingsListener = new LogonSettingsListener(this);

}
