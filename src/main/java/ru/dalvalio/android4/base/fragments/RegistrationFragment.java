/*
 * Creates a new god with a hero on the server. Leaving the god or hero name field starts a name
 * check, and the Register button starts registration. All three run as AsyncTaskLoaders in the
 * activity's LoaderManager, and onLoadFinished routes each result by the "cmd_type" it carries
 * back. A check result only sets or clears its field's error. A registration result closes the
 * progress dialog and re-enables the button, then either stores the token and credentials and
 * hands the response to handleAuthSuccess, or shows the server's description. The e-mail field is
 * not required.
 */
package ru.dalvalio.android4.base.fragments;

import app.achievements.DalvalioApp;
import app.achievements.MobApi;
import app.achievements.R;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalvalio.android4.base.dialogs.ProgressDialogFragment;

// The Registration tab of LoginTabsPager: a new god with a hero
public class RegistrationFragment extends BaseAuthFragment implements LoaderManager.LoaderCallbacks<HashMap>, View.OnClickListener {
    // loader ids and command types (the login tab uses loader 0)
    private static final int checkUserCommand = 1;
    /**
     * Each command id is also its loader id, so restarting a command replaces only a pending
     * request of the same kind.
     */
    private static final int checkHeroCommand = 2;
    private static final int registerCommand = 3;

    /**
     * The view is kept across view recreation, so onCreateView returns the same widgets with their
     * typed text and errors.
     */
    View rootView;
    private EditText godNameText;
    private EditText passwordText;
    private EditText heroNameText;
    private EditText emailText;
    private RadioGroup godGenderGroup;
    private RadioGroup heroGenderGroup;
    private Button registerButton;

    /**
     * onClick sets these three, and the registration loader reads them when it is created.
     */
    private String godName = "", heroName = "", password = "";
    /**
     * These hold the names already sent for checking, so leaving a field again without editing it
     * sends no second request.
     */
    private String lastCheckedGodName = "", lastCheckedHeroName = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On a repeated call the saved view is returned and no listeners are set up again.
        if (rootView != null) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_registration, container, false);

        godNameText = rootView.findViewById(R.id.reg_god_name);
        passwordText = rootView.findViewById(R.id.reg_password);
        heroNameText = rootView.findViewById(R.id.reg_hero_name);
        emailText = rootView.findViewById(R.id.reg_email);
        godGenderGroup = rootView.findViewById(R.id.reg_god_gender);
        heroGenderGroup = rootView.findViewById(R.id.reg_hero_gender);

        // the server checks a name as soon as the player leaves its field
        godNameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // The last checked name is passed by value, and checkName records the new one
                    // itself.
                    checkName(checkUserCommand, godNameText, lastCheckedGodName);
                }
            }
        });
        heroNameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    checkName(checkHeroCommand, heroNameText, lastCheckedHeroName);
                }
            }
        });

        registerButton = rootView.findViewById(R.id.register_button);
        registerButton.setTransformationMethod(null);
        registerButton.setOnClickListener(this);

        Button loginTabButton = rootView.findViewById(R.id.reg_have_account);
        loginTabButton.setTransformationMethod(null);
        loginTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A local broadcast asks the pager hosting this tab to switch to the login tab.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("sw_to_login_tab"));
            }
        });

        return rootView;
    }

    private void checkName(int command, EditText field, String lastChecked) {
        String name = field.getText().toString().trim();
        // An empty name is not checked, and neither is a repeat of the last checked name. For
        // example, leaving "Zeus" twice sends one request.
        if (name.length() == 0 || name.equals(lastChecked)) {
            return;
        }
        // The name is recorded before the request, so a check that gets no answer is not repeated
        // until the text changes.
        if (command == checkUserCommand) {
            lastCheckedGodName = name;
        } else {
            lastCheckedHeroName = name;
        }
        Bundle args = new Bundle();
        args.putInt("cmd_type", command);
        args.putString("name", name);
        getActivityLoaderManager().restartLoader(command, args, this);
    }

    private static String genderOf(RadioGroup group, int maleId) {
        // Any other checked button, or none at all (-1), gives "female".
        return group.getCheckedRadioButtonId() == maleId ? "male" : "female";
    }

    @Override
    public void onClick(View view) {
        godName = godNameText.getText().toString().trim();
        heroName = heroNameText.getText().toString().trim();
        // The password is not trimmed, so leading and trailing spaces count.
        password = passwordText.getText().toString();

        // Fields are checked in order, and only the first empty one gets an error.
        if (godName.length() == 0) {
            godNameText.setError(getString(R.string.reg_field_required));
            return;
        }
        if (password.length() == 0) {
            passwordText.setError(getString(R.string.reg_field_required));
            return;
        }
        if (heroName.length() == 0) {
            heroNameText.setError(getString(R.string.reg_field_required));
            return;
        }

        // The progress dialog is shown only while attached to an activity, and dismissProgress
        // finds it again by its tag.
        FragmentManager fm = getActivityFragmentManager();
        if (fm != null) {
            new ProgressDialogFragment().show(fm, "progress_dialog");
        }

        Bundle args = new Bundle();
        args.putInt("cmd_type", registerCommand);
        args.putString("god_gender", genderOf(godGenderGroup, R.id.reg_god_male));
        args.putString("hero_gender", genderOf(heroGenderGroup, R.id.reg_hero_male));
        args.putString("email", emailText.getText().toString().trim());
        getActivityLoaderManager().restartLoader(registerCommand, args, this);
        // The button stays disabled until the result arrives or the fragment stops, which blocks a
        // second registration in between.
        registerButton.setEnabled(false);
    }

    @Override
    public Loader<HashMap> onCreateLoader(int id, Bundle bundle) {
        final Bundle args = bundle;
        // These values are copied when the loader is created. onClick sets them just before
        // restartLoader, so the registration sends exactly what was validated.
        final String login = godName, hero = heroName, pwd = password;

        AsyncTaskLoader<HashMap> loader = new AsyncTaskLoader<HashMap>(getActivity()) {
            @Override
            public HashMap loadInBackground() {
                // This runs on a background thread. The map carries the command and name back so
                // onLoadFinished can tell which request ended; for registration the args hold no
                // "name", so it is null.
                HashMap result = new HashMap();
                int cmdType = args.getInt("cmd_type");
                JSONObject response = null;

                if (cmdType == checkUserCommand) {
                    response = MobApi.checkUserName(args.getString("name"));
                } else if (cmdType == checkHeroCommand) {
                    response = MobApi.checkHeroName(args.getString("name"));
                } else if (cmdType == registerCommand) {
                    response = MobApi.registerAccount(login, hero, pwd, args.getString("god_gender"),
                            args.getString("hero_gender"), args.getString("email"), false);
                }

                result.put("cmd_type", cmdType);
                result.put("name", args.getString("name"));
                result.put("response", response);
                return result;
            }
        };

        // forceLoad starts the work, because this loader does not start itself on onStartLoading.
        loader.forceLoad();
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<HashMap> loader, HashMap map) {
        int cmdType = (Integer) map.get("cmd_type");
        JSONObject response = (JSONObject) map.get("response");

        if (cmdType == checkUserCommand || cmdType == checkHeroCommand) {
            EditText field = (cmdType == checkUserCommand) ? godNameText : heroNameText;
            // A check result is dropped when there was no answer or the field has changed since.
            // For example, "Ares" was checked but the field now reads "Ares2".
            if (response == null || field == null || !field.getText().toString().trim().equals(map.get("name"))) {
                return;
            }
            if ("success".equals(response.optString("status"))) {
                field.setError(null);
            } else {
                String description = response.optString("description");
                // A generic message is used when the server gives no description.
                field.setError(description.length() > 0 ? description : getString(R.string.reg_name_unavailable));
            }
            return;
        }

        // The dialog is dismissed and the button re-enabled before the outcome is handled, so
        // every path through the registration result leaves the form usable.
        dismissProgress();
        registerButton.setEnabled(true);

        if (response == null) {
            // A null response means no answer from the server. The dialog's OK button only closes
            // it.
            new AlertDialog.Builder(getActivity())
                    .setTitle(getActivity().getString(R.string.connection_error_title))
                    .setMessage(getString(R.string.connection_error_message))
                    .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .show();
            return;
        }

        try {
            if ("success".equals(response.optString("status"))) {
                // optString gives "" for a missing key, so a token already stored is kept when the
                // server sends none.
                String token = response.optString("t");
                if (token != null && token.length() > 0) {
                    DalvalioApp.preferences.setToken(token);
                }
                // Credentials are stored before handleAuthSuccess takes over.
                DalvalioApp.preferences.saveCredentials(godName, password);
                handleAuthSuccess(response);
            } else {
                showDescriptionDialog(response);
            }
        } catch (JSONException e) {
            // A JSONException while handling the response is only printed, and the form stays
            // enabled.
            e.printStackTrace();
        }
    }

    @Override
    public void onLoaderReset(Loader<HashMap> hashMapLoader) {  }

    @Override
    public void onStop() {
        super.onStop();
        LoaderManager lm = getActivityLoaderManager();
        // All three loaders are destroyed, so no result is delivered while stopped. The progress
        // dialog is closed and the button re-enabled, so the form is usable on return.
        lm.destroyLoader(checkUserCommand);
        lm.destroyLoader(checkHeroCommand);
        lm.destroyLoader(registerCommand);
        dismissProgress();
        if (registerButton != null) {
            registerButton.setEnabled(true);
        }
    }

    private void dismissProgress() {
        FragmentManager fm = getActivityFragmentManager();
        if (fm != null) {
            // dismissAllowingStateLoss lets this run from onStop, after the activity may have
            // saved its state.
            Fragment oldFragment = fm.findFragmentByTag("progress_dialog");
            if (oldFragment instanceof ProgressDialogFragment) {
                ((ProgressDialogFragment) oldFragment).dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Returns null when detached, and callers check for it.
     */
    protected FragmentManager getActivityFragmentManager() {
        return (getActivity() != null) ? getActivity().getSupportFragmentManager() : null;
    }

    protected LoaderManager getActivityLoaderManager() {
        // The loader ids are shared with the other tabs of the same activity, and the login tab
        // uses 0.
        return getActivity().getSupportLoaderManager();
    }
}
