/*
 * Lets the user type a new ark name, asks for confirmation in a second alert, then sends the name
 * to the server on a background task. On a "success" status the hero state gets the new name and
 * the server reply, and the dialog closes. Any "desc" text in the reply is shown under the input.
 * The closed flag is shared by the success path, the cancel button and the dismiss listener, so
 * that none of them dismisses the fragment again after it has closed.
 */
package ru.dalvalio.android4.base.dialogs;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import app.achievements.DalvalioApp;
import app.achievements.MobApi;
import app.achievements.R;

public class ArkNameFragment extends androidx.fragment.app.DialogFragment {
    /**
     * Set by every closing path and checked before dismissing, so a late server reply or a second
     * button press does not dismiss a fragment that is already gone.
     */
    private Boolean closed = false;
    /**
     * Name last accepted in this dialog. It is reset to "" in onCreateView, so an empty input
     * counts as unchanged.
     */
    private String currentArk;

    private EditText arkInput;
    private TextView descriptionView;

    private void showDescription(String message) {
        descriptionView.setVisibility(View.VISIBLE);
        descriptionView.setText(message);
    }

    /**
     * Sends a request only when the name differs from currentArk. An unchanged name just closes
     * the dialog if it is still open; for example, confirming an empty input right after opening
     * sends nothing.
     */
    protected void loadArkName(final String newArkName) {
        if (!currentArk.equals(newArkName)) {
            final androidx.fragment.app.DialogFragment that = this;
            (new AsyncTask<Void, Void, JSONObject>() {
                @Override
                protected JSONObject doInBackground(Void... voids) {
                    return MobApi.setArkName(newArkName);
                }

                @Override
                protected void onPostExecute(JSONObject aLong) {
                    if (aLong != null) {
                        try {
                            String status = aLong.optString("status");
                            if (status.equals("success")) {
                                currentArk = newArkName;
                                JSONObject hero = new JSONObject();
                                try {
                                    JSONObject arkN = new JSONObject();
                                    arkN.put("ark_name", newArkName);
                                    hero.put("hero", arkN);
                                } catch (JSONException err) {
                                }
                                // The locally built {"hero":{"ark_name":...}} patch is applied
                                // first and the raw server reply second, so fields returned by the
                                // server are applied after the local name.
                                DalvalioApp.heroState.applyUpdate(hero, false, false);
                                DalvalioApp.heroState.applyUpdate(aLong, false, true);

                                if (!closed) {
                                    closed = Boolean.valueOf(true);
                                    if (that != null)
                                        that.dismiss();
                                }
                            }
                            // This runs for failures as well as for success, so the server's
                            // "desc" text is shown either way.
                            String description = aLong.optString("desc");
                            if (description != null) {
                                showDescription(description);
                            }
                        } catch (JSONException err) {
                        }

                    }
                }
            }).execute();
        } else if (!closed) {
            dismiss();
            closed = true;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.ark_name_dialog, container);

        TextView dialogTitle = (TextView) rootView.findViewById(R.id.ark_label);
        dialogTitle.setText(R.string.ark_name_label);
        arkInput = (EditText) rootView.findViewById(R.id.ark_input);
        descriptionView = (TextView) rootView.findViewById(R.id.status_text);
        getDialog().setTitle(R.string.ark_name_title);
        // Outside taps are ignored, so the dialog is closed through its buttons.
        getDialog().setCanceledOnTouchOutside(false);
        currentArk = "";
        arkInput.setText("");

        rootView.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is read once when OK is pressed and captured, so edits made while the
                // confirmation is open do not change what gets sent.
                final String arkName = arkInput.getText().toString();
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity()).setMessage(getString(R.string.ark_name_confirm, arkName))
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The request starts only after the user confirms. The negative button
                        // does nothing and leaves this fragment open for another try.
                        loadArkName(arkName);
                    }
                });
                builder.show();
            }
        });
        final androidx.fragment.app.DialogFragment self = this;
        rootView.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!closed) {
                    closed = Boolean.valueOf(true);
                    // dismissAllowingStateLoss lets cancel close the fragment even after its state
                    // has been saved.
                    self.dismissAllowingStateLoss();
                }
            }
        });
        getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Any dismissal, including one not started by these buttons, marks the dialog
                // closed, so a pending reply will not dismiss it again.
                closed = Boolean.valueOf(true);
            }
        });

        return rootView;
    }
}
