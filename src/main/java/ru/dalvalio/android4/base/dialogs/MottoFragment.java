/*
 * Shows a dialog where the user edits their motto and saves it to the server. onCreateView fills
 * the input from the "motto" argument and wires the OK and cancel buttons. OK runs saveMotto.
 * Unchanged text simply closes the dialog. Changed text is sent in a background task, and its
 * result either updates the shared hero state and closes the dialog, or shows an error line. The
 * closed flag is shared by every close path.
 */
package ru.dalvalio.android4.base.dialogs;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalvalio.android4.base.themes.ThemeManager;
import app.achievements.DalvalioApp;
import app.achievements.MobApi;
import app.achievements.R;

public class MottoFragment extends BaseDialogFragment {
    /**
     * Set by every close path, including the dismiss listener, so later clicks or a late save
     * response do not dismiss the dialog again.
     */
    private Boolean closed = false;
    /**
     * The motto the input is compared against; it is replaced only after the server reports
     * success.
     */
    private String currentMotto;

    private EditText mottoInput;
    private TextView statusView;

    /**
     * Used only when a save fails.
     */
    private void showStatus(String message) {
        statusView.setVisibility(View.VISIBLE);
        statusView.setText(message);
    }

    protected void saveMotto() {
        final String newMotto = mottoInput.getText().toString();

        if (!currentMotto.equals(newMotto)) {
            // MobApi.setMotto runs off the main thread; its result is handled in onPostExecute on
            // the main thread.
            final BaseDialogFragment that = this;
            (new AsyncTask<Void, Void, JSONObject>() {
                @Override
                protected JSONObject doInBackground(Void... voids) {
                    return MobApi.setMotto(newMotto);
                }

                @Override
                protected void onPostExecute(JSONObject response) {
                    // A null response leaves the dialog open and shows no message.
                    if (response != null) {
                        try {
                            String msg = response.optString("msg");
                            String status = response.optString("status");
                            if (status.equals("success")) {
                                currentMotto = newMotto;
                                // The new motto is applied locally in the form
                                // {"hero":{"motto":...}} before the server's own response is
                                // applied.
                                JSONObject hero = new JSONObject();
                                try {
                                    JSONObject mottoO = new JSONObject();
                                    mottoO.put("motto", newMotto);
                                    hero.put("hero", mottoO);
                                } catch (JSONException err) {
                                }
                                DalvalioApp.heroState.applyUpdate(hero, false, false);
                                DalvalioApp.heroState.applyUpdate(response, false, true);
                                if (!isAdded()) return; // the screen went away meanwhile, and the dialog with it

                                if (!closed) {
                                    closed = true;
                                    if (that != null)
                                        that.dismissAllowingStateLoss();
                                }
                            } else if (isAdded()) {
                                // For example, {"status":"error"} has no msg, so the generic
                                // motto_error text is shown instead.
                                if ((msg != null) && (msg.length() > 0))
                                    showStatus(msg);
                                else
                                    showStatus(getString(R.string.motto_error));
                            }
                        } catch (JSONException err) {
                        }

                    }
                }
            }).execute();
        } else if (!closed) {
            closed = true;
            dismiss();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LayoutInflater fresh;
        if ((getDialog() != null) && (getDialog().getContext() != null)) {
            // Inflating with the dialog's context makes the views take the dialog's theme rather
            // than the host's.
            fresh = inflater.cloneInContext(getDialog().getContext());
        } else {
            fresh = inflater;
        }

        View rootView = fresh
                .inflate(R.layout.motto_dialog, container, false);

        mottoInput = (EditText) rootView.findViewById(R.id.motto_input);
        statusView = (TextView) rootView.findViewById(R.id.status_text);
        getDialog().setTitle(R.string.motto_title);
        // Touches outside the dialog do not close it.
        getDialog().setCanceledOnTouchOutside(false);
        // The caller must put the current motto in the arguments under "motto".
        currentMotto = getArguments().getString("motto");
        mottoInput.setText(currentMotto);
        if (ThemeManager.is_night_theme() && (DalvalioApp.sdkVersion < 11)) {
            mottoInput.setTextColor(Color.WHITE);
        }

        rootView.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveMotto();
            }
        });
        final BaseDialogFragment self = this;
        rootView.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!closed) {
                    closed = true;
                    self.dismissAllowingStateLoss();
                }
            }
        });
        // Marking closed here covers dismissals from outside the buttons, so a save that finishes
        // later will not try to close the dialog again.
        getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                closed = true;
                // this listener stands in for the fragment's own: it is removed with the dialog
                self.onDismiss(dialogInterface);
            }
        });

        return rootView;
    }
}
