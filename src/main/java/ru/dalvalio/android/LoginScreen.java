/*
 * Login form activity. It pre-fills the login and hero fields from the stored Dalvalio
 * credentials. On click it builds an Account from them, using the device identifier when the hero
 * field is empty, and calls session.login. A true result from login shows a progress dialog, a
 * false result while offline shows a failure message, and an invalid account shows dialog 1.
 * stateListener is registered with authManager only while the screen is active, and every activity
 * result is passed to authManager.
 */
package ru.dalvalio.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import ru.dalvalio.android.components.GVActivity;
import ru.dalvalio.android.model.Account;
import ru.dalvalio.android.model.AccountType;
import ru.dalvalio.android.model.AuthListener;
import ru.dalvalio.android.model.Credentials;
import ru.dalvalio.android.model.EventBus;
import ru.dalvalio.android.model.SocialLogin;
import ru.dalvalio.android.tools.GVApplication;
import ru.dalvalio.android.tools.RequestCallback;
import ru.dalvalio.android.tools.ui.Dialogs;
import ru.dalvalio.android.tools.ui.ViewUtils;

public class LoginScreen extends GVActivity implements View.OnClickListener {
    View socialLoginView;

    private EventBus session;
    private RequestCallback loginCallback;
    private final AuthListener stateListener = new LoginAuthListener(this);

    final void showMessage(final String message) {
        // The dialog is skipped while the activity is finishing, when b_2.aq reports true for the
        // message, or when b_2.l reports true against the literal "null".
        if (!isFinishing() && !a.a.a.a.b_2.aq(message) && !a.a.a.a.b_2.l(message, "null"))
            new AlertDialog.Builder(this).setMessage(message).setNeutralButton(R.string.enotok, Dialogs.dismissListener).show();
    }

    static GVApplication applicationOf(final LoginScreen screen) {
        return GVApplication.from(screen);
    }

    @Override protected final void onActivate() {
        final GVApplication app = GVApplication.from(this);
        app.authManager.addListener(stateListener);
    }

    @Override protected final void onDeactivate() {
        GVApplication.from(this).authManager.removeListener(stateListener);
    }

    @Override
    protected final boolean requiresLogin() {
        return false;
    }

    @Override
    protected final boolean showsNotifications() {
        return false;
    }

    @Override
    protected final boolean showsOptionsMenu() {
        return false;
    }

    protected final void showConfirmDialog() {
        new AlertDialog.Builder(this).setMessage(R.string.tosConfirmation)
                .setNegativeButton(R.string.close, new DeclineTermsListener(this))
                .setPositiveButton(R.string.tosAccept, new AcceptTermsListener(this)).show();
    }

    @Override protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        GVApplication.from(this).authManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onClick(final View view) {
        // The device status is refreshed before the finishing check, so it runs even when the
        // click is ignored.
        GVApplication.from(this).deviceStatus.update();
        if (isFinishing()) return;

        final String hero = ViewUtils.getText(this, R.id.edit_hero);
        // A null or empty hero field is replaced by the identifier from
        // GVApplication.getDeviceIdentifier.
        final String name = TextUtils.isEmpty(hero) ? GVApplication.from(this).getDeviceIdentifier() : hero;
        final Account account = new Account(true,
                new Credentials(ViewUtils.getText(this, R.id.edit_login), name),
                GVApplication.from(this).authManager.getToken());

        if (account.isValid()) {
            // The callback is created on first use and reused for later clicks.
            if (session.login(loginCallback == null ? loginCallback = new LoginCallback(this) : loginCallback, account))
                showDialog(2131406789);
            else if (!(GVApplication.from(this).isOnline())) {
                showMessage(getText(R.string.accountOperationFailed).toString());
            }
        } else {
            // Dialog 1 is the loginByDevice message built in onCreateDialog.
            showDialog(1);
        }
    }

    @Override public void onCreate(final Bundle savedInstanceState) {
        session = GVApplication.from(this).getSession();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        ((Button)findViewById(R.id.login_button)).setOnClickListener(this);

        final View editHero = findViewById(R.id.edit_hero);
        editHero.setOnKeyListener(new HeroKeyListener(this));

        final Bundle extra = getIntent().getExtras();
        // A caller can pass a message under this extra key. It is shown on creation, subject to
        // the checks in showMessage.
        if (extra != null && extra.containsKey("LoginScreen.description"))
            showMessage(extra.getString("LoginScreen.description"));

        // The loaded credentials are cast to Credentials, and their login and hero fill the form.
        final Credentials credentials = ((Credentials) Account.load(this).getCredentials(AccountType.Dalvalio));
        ViewUtils.setText(this, R.id.edit_login, credentials.login);
        ViewUtils.setText(this, R.id.edit_hero, credentials.hero);
        findViewById(R.id.register_button).setOnClickListener(new RegisterClickListener(this));

        socialLoginView = findViewById(R.id.social_login);
        // The social login view is hidden when unavailable, so its listener is attached only when
        // the view is shown.
        if (!SocialLogin.isAvailable())
            socialLoginView.setVisibility(View.GONE);
        else
            socialLoginView.setOnClickListener(new SocialLoginClickListener(this));
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;
        switch (id) {
            case 1:
                dialog = new AlertDialog.Builder(this).setMessage(R.string.loginByDevice).setNeutralButton(R.string.enotok, Dialogs.dismissListener).create();
                break;
            default:
                // Any other id goes to Dialogs.createOrDefault, with the superclass dialog as the
                // fallback.
                dialog = Dialogs.createOrDefault(this,id,super.onCreateDialog(id));
                break;
        }
        return dialog;
    }
}
