/*
 * Wraps a plain Dialog (not a fragment) for changing the account password. The constructor decides
 * where the old password comes from: the stored password when heroState.isDmoOn() is true, the
 * computeDeviceHash value of the login when the stored password still equals it, and otherwise the
 * typed field. show() hides or shows the old-password field from similar checks plus
 * DalvalioApp.isFeatureEnabled(). OK validates the input locally before starting
 * ChangePasswordTask. On success that task stores the new password, blanks the values under the
 * login key, closes the dialog and shows a toast.
 */
package ru.dalvalio.android4.base.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

import app.achievements.DalvalioApp;
import app.achievements.MobApi;
import app.achievements.R;

import ru.dalvalio.android4.base.themes.ThemeManager;
import app.util.Toaster;

public class ChangePasswordDialog
{
    private Dialog dialog;
    private EditText oldPasswordInput;
    private TextView oldLabel;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    private TextView errorView;
    /**
     * Both flags are computed once in the constructor, so later changes to the premium state or
     * the stored password are only seen by a newly built dialog.
     */
    private Boolean hasPremium = false;
    private Boolean passwordIsDefault = false;


    /**
     * Takes a string resource id and makes the error view visible. show() hides the view again
     * each time the dialog is opened.
     */
    private void showError(int msgId) {
        errorView.setVisibility(View.VISIBLE);
        errorView.setText(msgId);
    }

    protected void submitPasswordChange() {
        String newPassword = newPasswordInput.getText().toString();
        String newPassConfirmation = confirmPasswordInput.getText().toString();

        // For example, "abc" is rejected as too short, and "abcd" with confirmation "abce" is
        // rejected as a mismatch. Only input that passes both checks reaches the server, and
        // nothing is disabled on these early returns.
        if (newPassword.length() < 4) {
            showError(R.string.password_too_short);
            return;
        } else if (!newPassword.equals(newPassConfirmation)) {
            showError(R.string.passwords_mismatch);
            return;
        }

        // The old and new inputs stay disabled while the request runs. onPostExecute re-enables
        // them whatever the outcome.
        oldPasswordInput.setEnabled(false);
        newPasswordInput.setEnabled(false);
        (new ChangePasswordTask()).execute();
    }

    private class ChangePasswordTask extends AsyncTask<Void, Void, JSONObject> {

        /**
         * Runs off the main thread and picks the old password by the same priority the constructor
         * set up: the premium flag first, then the login-derived default, then the typed value.
         */
        protected JSONObject doInBackground(Void... voids) {
            // the old password is only typed in when it is neither stored nor derived from the login
            String oldPassword;
            if (hasPremium) {
                oldPassword = DalvalioApp.preferences.getPassword();
            } else if (passwordIsDefault) {
                oldPassword = DalvalioApp.computeDeviceHash(DalvalioApp.preferences.getLogin());
            } else {
                oldPassword = oldPasswordInput.getText().toString();
            }

            String newPassword = newPasswordInput.getText().toString();
            return MobApi.changePassword(oldPassword, newPassword, null);
        }

        protected void onPostExecute (JSONObject response) {
            // A null response shows no error and only re-enables the inputs at the end.
            if (response != null) {
                // A missing status becomes "", which falls through to the generic error message.
                String status = response.optString("status", "");
                if (status.equals("success")) {
                    // The text of the new-password field becomes the saved password.
                    DalvalioApp.preferences.setPassword(newPasswordInput.getText().toString());

                    // clear the values stored under the login key
                    String hashKey = DalvalioApp.preferences.getLogin();
                    // Both the login key and its "~iv" companion key are overwritten with empty
                    // strings.
                    DalvalioApp.preferences.putString(hashKey, "");
                    DalvalioApp.preferences.putString(hashKey + "~iv", "");
                    if (dialog.isShowing()) {
                        // Dialog.dismiss can throw IllegalArgumentException when the dialog's
                        // window is no longer attached. The exception is swallowed so the success
                        // toast still appears.
                        try {
                            dialog.dismiss();
                        } catch (IllegalArgumentException err) {
                        }
                    }
                    Toaster.showResId(DalvalioApp.getContext(), R.string.password_changed, Toaster.ToastDuration.Short);
                } else {
                    // Known failure statuses get their own messages; any other status gets
                    // password_change_error.
                    if (status.equals("short_password")) {
                        showError(R.string.password_too_short);
                    } else if (status.equals("wrong_old_password")) {
                        showError(R.string.wrong_old_password);
                    } else {
                        showError(R.string.password_change_error);
                    }
                }
            }
            oldPasswordInput.setEnabled(true);
            newPasswordInput.setEnabled(true);
        }
    }

    public ChangePasswordDialog(Activity context) {
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.change_password_dialog);
        hasPremium = DalvalioApp.heroState.isDmoOn();

        // the account still uses the password derived from the login
        String hashKey = DalvalioApp.preferences.getLogin();
        // When the stored password equals the value derived from the login, the dialog is titled
        // and handled as setting a password rather than changing one.
        if (DalvalioApp.preferences.getPassword().equals(DalvalioApp.computeDeviceHash(hashKey))) {
            passwordIsDefault = true;
        }

        if (passwordIsDefault || hasPremium) {
            dialog.setTitle(R.string.set_password_title);
        } else {
            dialog.setTitle(R.string.change_password_title);
        }

        errorView = (TextView) dialog.findViewById(R.id.password_error);
        oldLabel = (TextView) dialog.findViewById(R.id.old_password_label);
        oldPasswordInput = (EditText) dialog.findViewById(R.id.old_password);
        newPasswordInput = (EditText) dialog.findViewById(R.id.new_password);
        confirmPasswordInput = (EditText) dialog.findViewById(R.id.confirm_password);
        // White input text is used with the night theme or on SDK below 11. The button text is
        // whitened only on SDK below 11.
        if (ThemeManager.is_night_theme() || (DalvalioApp.sdkVersion < 11)) {
            oldPasswordInput.setTextColor(Color.WHITE);
            newPasswordInput.setTextColor(Color.WHITE);
            if (DalvalioApp.sdkVersion < 11) {
                ((Button)dialog.findViewById(R.id.ok_button)).setTextColor(Color.WHITE);
                ((Button)dialog.findViewById(R.id.cancel_button)).setTextColor(Color.WHITE);
            }
        }
        dialog.setCanceledOnTouchOutside(true);

        dialog.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPasswordChange();
            }
        });
        dialog.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cancel() runs any cancel listener before the dialog is dismissed, unlike
                // dismiss().
                dialog.cancel();

            }
        });
    }

    public void show() {
        String hashKey = DalvalioApp.preferences.getLogin();
        // The old-password field is shown only when the feature flag is off, the stored password
        // is not the login-derived one, and isDmoOn() was false at construction.
        if (!DalvalioApp.isFeatureEnabled() && !DalvalioApp.preferences.getPassword().equals(DalvalioApp.computeDeviceHash(hashKey)) && !hasPremium) {
            oldLabel.setVisibility(View.VISIBLE);
            oldPasswordInput.setVisibility(View.VISIBLE);
        } else {
            oldLabel.setVisibility(View.GONE);
            oldPasswordInput.setVisibility(View.GONE);
        }
        errorView.setVisibility(View.GONE);
        dialog.show();
    }
}
