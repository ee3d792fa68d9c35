/*
 * Runs the login screen: fills the form from stored credentials, starts a background login when
 * the user presses the button, presses a key in the password field or decrypts a saved password
 * with a fingerprint, and then acts on the server's answer. Each path shows a progress dialog and
 * restarts loader 0 with a cmd_type. The AsyncTaskLoader built in onCreateLoader calls
 * MobApi.loginWithPassword. onLoadFinished then asks for a captcha, finishes the login or shows an
 * error. Dismissing the progress dialog and showing the captcha dialog go through UiHandler
 * messages. The loginName and password fields are written on the UI thread and read, and sometimes
 * replaced, by the background load. The static pendingResponse holds a response that waits for a
 * captcha until the "captcha_solved" broadcast receiver consumes it.
 */
package ru.dalvalio.android4.base.fragments;

import app.achievements.AppConfig;
import app.achievements.DalvalioApp;
import app.achievements.R;
import app.achievements.MobApi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalvalio.android4.base.activities.GVBrowser;
import ru.dalvalio.android4.base.dialogs.ChallengeDialog;
import ru.dalvalio.android4.base.dialogs.FingerprintDialogHelper;
import ru.dalvalio.android4.base.dialogs.ProgressDialogFragment;
import ru.dalvalio.android4.base.themes.ThemeManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import util.KeyPressListener;
import app.util.Logger;
import app.util.ResultCallback;
import app.util.Toaster;
import api.ApiException;
import app.achievements.ThemedActivity;

/**
 * The loader result is a HashMap with two keys, "cmd_type" (the Integer passed in the loader args)
 * and "response" (the JSONObject returned by the API, or null).
 */
public class LoginFragment extends BaseAuthFragment implements LoaderManager.LoaderCallbacks<HashMap>, View.OnClickListener {
    private FingerprintManagerCompat fingerprintManager;
    private Button submitButton;
    private TextView loginText;
    private TextView passwordText;
    public ProgressDialogFragment progressDialog;
    private Boolean pendingFlag = false;
    /**
     * UiHandler is created with the fragment instance, so every message it handles refers back to
     * this fragment through a weak reference.
     */
    UiHandler handler = new UiHandler(this);

    /**
     * Both fields are set just before the loader is restarted. The background load may replace
     * password with a fallback value, and that replaced value is what later gets saved.
     */
    private String loginName, password;
    private ImageView logoView;
    View rootView;
    private RelativeLayout fingerprintLayout;

    private BroadcastReceiver captchaReceiver;

    // we use it in onLoad in case for captcha state recovery
    private static Integer commandType = 1;
    /**
     * Being static, this survives the fragment instance. It is set only when a response carries a
     * non-empty "cpc" and is read by captchaReceiver.
     */
    private static JSONObject pendingResponse = null;


    /**
     * Posts a "progress" command; UiHandler looks up the fragment tagged "progress_dialog",
     * dismisses it and clears progressDialog.
     */
    private void sendProgressMessage() {
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putString("cmd", "progress");
        msg.setData(data);
        handler.sendMessage(msg);
    }

    @Override
    public void onLoaderReset(Loader<HashMap> hashMapLoader) {  }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // One-shot flag: it is reset before the notice is built, so the dialog appears once per
        // cancellation.
        if (DalvalioApp.cancelled) {
            DalvalioApp.cancelled = false;
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.auth_dialog_title)
                    .setMessage(R.string.auth_notice_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .create().show();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // The receiver is registered in onCreateView; it is unregistered only while an activity is
        // still attached.
        if (captchaReceiver != null && getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(captchaReceiver);
            captchaReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so a repeated onCreateView returns it without wiring
        // listeners or registering the receiver a second time.
        if (rootView != null) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_login, container, false);

        logoView = rootView.findViewById(R.id.logo);

        logoView.setImageResource(ThemeManager.color_by_name("gv_logo"));

        loginText = rootView.findViewById(R.id.login);
        passwordText = rootView.findViewById(R.id.password);

        // Prefers the current login. If that is empty, the saved login and saved password fill the
        // form. For example, getLogin() returns "" and getSavedLogin() returns "bob", so "bob"
        // goes into the login field.
        String login = DalvalioApp.preferences.getLogin();
        if (login.length() == 0) {
            login = DalvalioApp.preferences.getSavedLogin();

            if (login != null && login.length() > 0) {
                loginText.setText(login);

                String password = DalvalioApp.preferences.getSavedPassword();
                if (password != null && password.length() > 0) {
                    passwordText.setText(password);
                }

            }
        } else {
            // With a current login known, only the password is left to type, so focus moves to
            // that field.
            loginText.setText(login);
            passwordText.setFocusableInTouchMode(true);
            passwordText.requestFocus();
        }

        submitButton = rootView.findViewById(R.id.login_button);
        // A null transformation method shows the button text exactly as written in the resource,
        // not transformed to capitals.
        submitButton.setTransformationMethod(null);
        submitButton.setOnClickListener(this);

        // Routes the password field's key handling to the same onClick that the submit button
        // uses.
        rootView.findViewById(R.id.password).setOnKeyListener(new KeyPressListener() {
            @Override
            protected boolean onKeyPressed(View v, KeyEvent events) {
                LoginFragment.this.onClick(v);
                return true;
            }
        });

        Button forgotPasswordButton = rootView.findViewById(R.id.forgot_password_button);
        forgotPasswordButton.setTransformationMethod(null);
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.password_reset_prompt)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setPositiveButton(R.string.password_reset_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                GVBrowser.openUrl(getActivity(), String.format("http://%s/login/password_reset", AppConfig.getHost()));
                            }
                        })
                        .show();
            }
        });

        fingerprintLayout = rootView.findViewById(R.id.fingerprint_layout);

        fingerprintManager = FingerprintManagerCompat.from(getActivity());
        // The fingerprint row and its click handler are set up only when the device reports
        // fingerprint hardware.
        if (fingerprintManager.isHardwareDetected()) {
            fingerprintLayout.setVisibility(View.VISIBLE);
            fingerprintLayout.setBackgroundColor(ThemeManager.color_by_name("fingerprint_bg_color"));
            ((TextView) rootView.findViewById(R.id.fingerprint_label)).setTextColor(ThemeManager.color_by_name("fingerprint_fg_color"));

            final LoginFragment self = this;
            fingerprintLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Fingerprint login needs enrolled fingerprints and an encrypted value stored
                    // under the login currently typed. The permission result arrives in
                    // onRequestPermissionsResult.
                    if (fingerprintManager.hasEnrolledFingerprints()) {
                        String encrypted = DalvalioApp.preferences.getEncryptedValue(loginText.getText().toString());
                        if (encrypted.length() > 0) {
                            self.requestPermissions(new String[]{"android.permission.USE_FINGERPRINT"}, 0);
                        } else {
                            Toaster.show(DalvalioApp.getContext(), R.string.no_saved_password, Toaster.ToastDuration.Long);
                        }
                    } else {
                        Toaster.show(DalvalioApp.getContext(), R.string.no_enrolled_fingerprints, Toaster.ToastDuration.Short);
                    }
                }

            });
        }

        captchaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();

                // The filter already limits delivery to this action; the check guards the handling
                // anyway.
                if(action.equals("captcha_solved")) {
                    // Acts only after onLoadFinished has taken the captcha branch and stored the
                    // response.
                    if (pendingResponse != null) {
                        DalvalioApp.preferences.saveCredentials(loginName, password);

                        // When the login has no "~", the stored "dmo_pwd" entry is removed after
                        // the credentials are saved.
                        if (!loginName.contains("~"))
                            DalvalioApp.preferences.remove("dmo_pwd");

                        try {
                            // Completes the login with the response that was held back while the
                            // captcha was pending.
                            handleAuthSuccess(pendingResponse);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }


                }
            }

        };

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(captchaReceiver, new IntentFilter("captcha_solved"));

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // An interrupted permission request delivers empty result arrays, so there is nothing to
        // act on.
        if (grantResults.length == 0) {
            return;
        }
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            String encrypted = DalvalioApp.preferences.getEncryptedValue(loginText.getText().toString());
            // The IV is kept under the login plus "~iv", e.g. login "bob" reads the entry
            // "bob~iv".
            String ivs = DalvalioApp.preferences.getEncryptedValue(loginText.getText() + "~iv");

            final LoginFragment self = this;
            FingerprintDialogHelper dh = new FingerprintDialogHelper(getActivity(), encrypted, ivs, false);

            dh.withCallback(new ResultCallback<HashMap>() {
                @Override
                public void onResult(Object sender, HashMap result) {
                    // The helper reports the decrypted password under the "password" key; a null
                    // or empty value starts no login.
                    password = (String) result.get("password");

                    if (password != null && password.length() > 0) {
                        loginName = loginText.getText().toString().trim();

                        // Uses the same gate and steps as onClick, but the password comes from the
                        // fingerprint decryption instead of the form.
                        if (loginText.isEnabled()) {
                            FragmentManager fm = getActivityFragmentManager();
                            progressDialog = new ProgressDialogFragment();
                            progressDialog.show(fm, "progress_dialog");

                            Bundle args = new Bundle();
                            args.putInt("cmd_type", commandType);
                            getActivityLoaderManager().restartLoader(0, args, self);
                            submitButton.setEnabled(false);
                        }
                    }
                }
            }).show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Destroying loader 0 on stop drops any login still in progress. The progress dialog is
        // then dismissed and the button re-enabled, so the form is usable on return.
        getActivityLoaderManager().destroyLoader(0);

        sendProgressMessage();
        submitButton.setEnabled(true);
    }


    @Override
    public void onClick(View view) {
        // по кнопке вход - пробуем залогиниться с тем, что есть в форме
        loginName = loginText.getText().toString().trim();
        password = passwordText.getText().toString();

        // An enabled login field is the gate for submitting. When it is disabled, the fields are
        // still read but no request starts.
        if (loginText.isEnabled()) {
            FragmentManager fm = getActivityFragmentManager();
            progressDialog = new ProgressDialogFragment();
            progressDialog.show(fm, "progress_dialog");

            Bundle args = new Bundle();
            args.putInt("cmd_type", commandType);
            // restartLoader discards any existing loader 0 and calls onCreateLoader again, so each
            // press sends a new request.
            getActivityLoaderManager().restartLoader(0, args, this);
            submitButton.setEnabled(false);
        }
    }

    @Override
    public Loader<HashMap> onCreateLoader(int i, Bundle bundle) {
        Logger.debug("loader", "onCreateLoader");

        final Bundle args = bundle;

        // loadInBackground runs off the UI thread and reads loginName, password and the static
        // commandType.
        AsyncTaskLoader<HashMap> loader = new AsyncTaskLoader<HashMap>(getActivity()) {
            @Override
            public HashMap loadInBackground() {
                HashMap result = new HashMap();

                Integer cmdType = args.getInt("cmd_type");

                JSONObject response = null;

                // Only the login command does network work; any other cmd_type returns a map whose
                // response is null.
                if (cmdType == commandType) {
                    // пробуем залогиниться с тем, что есть в форме
                    try {
                        // Fallback order for an empty password: a login containing "~" uses the
                        // stored "dmo_pwd"; if that is still empty, a hash from
                        // computeDeviceHash(loginName) is used. For example, login "a~b" with no
                        // stored value is sent with computeDeviceHash("a~b").
                        if (password.length() == 0) {
                            // empty password: fall back to the stored or derived one
                            if (loginName.contains("~"))
                                password = DalvalioApp.preferences.getString("dmo_pwd");
                            if (password.length() == 0)
                                password = DalvalioApp.computeDeviceHash(loginName);
                        }

                        // An ApiException leaves response null, which onLoadFinished reports as a
                        // connection error.
                        response = MobApi.loginWithPassword(loginName, password, true, false, false);
                    } catch (ApiException e) {
                        response = null;
                    }
                }

                result.put("cmd_type", cmdType);
                result.put("response", response);

                return result;
            }
        };

        // forceLoad starts the background load immediately, without waiting for a content change.
        loader.forceLoad();
        return loader;
    }

    protected FragmentManager getActivityFragmentManager() {
        ThemedActivity activity = (ThemedActivity)(getActivity());
        // Returns null when the fragment is detached; callers such as UiHandler check for this.
        return (activity != null) ? activity.getSupportFragmentManager() : null;
    }

    protected LoaderManager getActivityLoaderManager() {
        // Loader 0 lives in the activity's loader manager, not the fragment's own.
        return getActivity().getSupportLoaderManager();
    }



    @Override
    public void onLoadFinished(Loader<HashMap> loader, HashMap map) {

        // The keys match the ones written in loadInBackground.
        Integer lcommand_type = (Integer)map.get("cmd_type");
        JSONObject response = (JSONObject) map.get("response");


        if (lcommand_type == commandType) {
            if (response != null) {
                try {
                    String status = response.optString("status");
                    String cpc = response.optString("cpc");
                    // A non-empty "cpc" takes priority over "status". Even a "success" response
                    // waits for the captcha, and the credentials are saved later by
                    // captchaReceiver.
                    if (cpc != null && cpc.length() > 0) {
                        // запросить капчу
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("cmd", "captcha");
                        data.putString("cpc", cpc);
                        msg.setData(data);
                        handler.sendMessage(msg);
                        // The response is stored so that captchaReceiver can finish the login
                        // after the challenge.
                        pendingResponse = response;

                    } else if ((status != null) && status.equals("success")) {
                        String token = response.optString("t");
                        // The token is stored only when the response has a non-empty "t".
                        if (token != null && token.length() > 0) {
                            DalvalioApp.preferences.setToken(token);
                        }

                        // Saves the password actually sent, which may be the fallback value chosen
                        // in the background load.
                        DalvalioApp.preferences.saveCredentials(loginName, password);
                        handleAuthSuccess(response);
                    } else {
                        // Any status other than "success", including a missing one, goes to the
                        // description dialog.
                        showDescriptionDialog(response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs for every non-null response, including the captcha branch, so the progress
                // dialog never stays open behind the challenge.
                sendProgressMessage();
                submitButton.setEnabled(true);
            } else {
                // A null response, from an ApiException or a non-login command, is shown as a
                // connection error.
                new AlertDialog.Builder(getActivity())
                        .setTitle(getActivity().getString(R.string.connection_error_title))
                        .setMessage(getString(R.string.connection_error_message))
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                        .show();

                sendProgressMessage();
                submitButton.setEnabled(true);
            }
        } else {
            // Results for other command types are only logged.
            Logger.log("test", "test");
        }
    }

    /**
     * Static, with a weak reference, so queued messages do not keep the fragment alive.
     */
    static class UiHandler extends Handler {

        WeakReference<LoginFragment> fragmentRef;

        UiHandler(LoginFragment fragment) {
            fragmentRef = new WeakReference<LoginFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String command = bundle.getString("cmd");

            LoginFragment fragment = fragmentRef.get();

            // With no fragment or no attached activity, the progress message is ignored.
            if (command.equals("progress")) {
                if (fragment != null) {
                    FragmentManager fm = fragment.getActivityFragmentManager();
                    if (fm != null) {
                        // найти и закрыть диалог прогресса
                        Fragment oldFragment = fm.findFragmentByTag("progress_dialog");
                        if (oldFragment != null && oldFragment instanceof ProgressDialogFragment) {
                            ((ProgressDialogFragment) oldFragment).dismiss();
                            fragment.progressDialog = null;
                        }


                    }
                }
            } else if (command.equals("captcha")) {
                // Shows the challenge with the "cpc" value. The login continues when
                // captchaReceiver gets "captcha_solved".
                FragmentManager fm = fragment.getActivityFragmentManager();
                if (fm != null) {
                    ChallengeDialog challengeDialogFragment = new ChallengeDialog();

                    Bundle args = new Bundle();
                    args.putString("cpc", bundle.getString("cpc"));
                    challengeDialogFragment.setArguments(args);
                    challengeDialogFragment.show(fm, "captcha_dialog");
                }

            }
        }
    }
}
