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

import ru.dalvalio.android4.base.themes.ThemeManager;
import util.Toaster;

public class ChangePasswordDialog
{
    private Dialog dialog;
    private EditText oldPasswordInput;
    private TextView oldLabel;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    private TextView errorView;
    private Boolean hasPremium = false;
    private Boolean passwordIsDefault = false;


    private void showError(int msgId) {
        errorView.setVisibility(View.VISIBLE);
        errorView.setText(msgId);
    }

    protected void submitPasswordChange() {
        String newPassword = newPasswordInput.getText().toString();
        String newPassConfirmation = confirmPasswordInput.getText().toString();

        if (newPassword.length() < 4) {
            showError(AppResources.StringRes.password_too_short);
            return;
        } else if (!newPassword.equals(newPassConfirmation)) {
            showError(AppResources.StringRes.passwords_mismatch);
            return;
        }

        oldPasswordInput.setEnabled(false);
        newPasswordInput.setEnabled(false);
        (new ChangePasswordTask()).execute();
    }

    private class ChangePasswordTask extends AsyncTask<Void, Void, JSONObject> {

        protected JSONObject doInBackground(Void... voids) {
            // the old password is only typed in when it is neither stored nor derived from the login
            String oldPassword;
            if (hasPremium) {
                oldPassword = AppResources.AppContext.preferences.getPassword();
            } else if (passwordIsDefault) {
                oldPassword = AppResources.AppContext.computeDeviceHash(AppResources.AppContext.preferences.getLogin());
            } else {
                oldPassword = oldPasswordInput.getText().toString();
            }

            String newPassword = newPasswordInput.getText().toString();
            return AppResources.ServerApi.changePassword(oldPassword, newPassword, null);
        }

        protected void onPostExecute (JSONObject response) {
            if (response != null) {
                String status = response.optString("status", "");
                if (status.equals("success")) {
                    AppResources.AppContext.preferences.setPassword(newPasswordInput.getText().toString());

                    // clear the values stored under the login key
                    String hashKey = AppResources.AppContext.preferences.getLogin();
                    AppResources.AppContext.preferences.putValue(hashKey, "");
                    AppResources.AppContext.preferences.putValue(hashKey + "~iv", "");
                    if (dialog.isShowing()) {
                        try {
                            dialog.dismiss();
                        } catch (IllegalArgumentException err) {
                        }
                    }
                    Toaster.showResource(AppResources.AppContext.getContext(), AppResources.StringRes.password_changed, Toaster.ToastDuration.Short);
                } else {
                    if (status.equals("short_password")) {
                        showError(AppResources.StringRes.password_too_short);
                    } else if (status.equals("wrong_old_password")) {
                        showError(AppResources.StringRes.wrong_old_password);
                    } else {
                        showError(AppResources.StringRes.password_change_error);
                    }
                }
            }
            oldPasswordInput.setEnabled(true);
            newPasswordInput.setEnabled(true);
        }
    }

    public ChangePasswordDialog(Activity context) {
        dialog = new Dialog(context);
        dialog.setContentView(AppResources.LayoutRes.change_password_dialog);
        hasPremium = AppResources.AppContext.heroState.isDmoOn();

        // the account still uses the password derived from the login
        String hashKey = AppResources.AppContext.preferences.getLogin();
        if (AppResources.AppContext.preferences.getPassword().equals(AppResources.AppContext.computeDeviceHash(hashKey))) {
            passwordIsDefault = true;
        }

        if (passwordIsDefault || hasPremium) {
            dialog.setTitle(AppResources.StringRes.set_password_title);
        } else {
            dialog.setTitle(AppResources.StringRes.change_password_title);
        }

        errorView = (TextView) dialog.findViewById(AppResources.IdRes.password_error);
        oldLabel = (TextView) dialog.findViewById(AppResources.IdRes.old_password_label);
        oldPasswordInput = (EditText) dialog.findViewById(AppResources.IdRes.old_password);
        newPasswordInput = (EditText) dialog.findViewById(AppResources.IdRes.new_password);
        confirmPasswordInput = (EditText) dialog.findViewById(AppResources.IdRes.confirm_password);
        if (ThemeManager.is_night_theme() || (AppResources.AppContext.sdkVersion < 11)) {
            oldPasswordInput.setTextColor(Color.WHITE);
            newPasswordInput.setTextColor(Color.WHITE);
            if (AppResources.AppContext.sdkVersion < 11) {
                ((Button)dialog.findViewById(AppResources.IdRes.ok_button)).setTextColor(Color.WHITE);
                ((Button)dialog.findViewById(AppResources.IdRes.cancel_button)).setTextColor(Color.WHITE);
            }
        }
        dialog.setCanceledOnTouchOutside(true);

        dialog.findViewById(AppResources.IdRes.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPasswordChange();
            }
        });
        dialog.findViewById(AppResources.IdRes.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();

            }
        });
    }

    public void show() {
        String hashKey = AppResources.AppContext.preferences.getLogin();
        if (!AppResources.AppContext.isDisabledFlag() && !AppResources.AppContext.preferences.getPassword().equals(AppResources.AppContext.computeDeviceHash(hashKey)) && !hasPremium) {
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
