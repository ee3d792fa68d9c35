/*
 * Lets the user type a pet name, confirm it in a second alert, and send it to the server through
 * MobApi.renamePet on an AsyncTask. On a "success" status the name goes into the shared
 * DalvalioApp.heroState, first as a locally built {"hero":{"pet_name":...}} update and then as the
 * server reply, and the dialog closes. Any non-null reply also fills the message view. The
 * submitted flag is set by the success path, the cancel button, the unchanged-name path and the
 * dismiss listener, and each close call checks it first.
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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

import app.achievements.DalvalioApp;
import app.achievements.MobApi;
import app.achievements.R;

public class PetNameDialog extends DialogFragment {

    private EditText nameInput;
    private TextView messageView;
    private String currentName;
    /**
     * Once true, later close requests skip their dismiss call.
     */
    private Boolean submitted = false;

    protected void changePetName(final String name) {

        final PetNameDialog dialog = this;

        // currentName starts as "" in onCreateView, so submitting empty text sends nothing and
        // just closes the dialog.
        if (!currentName.equals(name)) {
            new AsyncTask<Void, Void, JSONObject>() {

                @Override
                protected JSONObject doInBackground(Void... params) {
                    // Runs off the main thread; the reply is handled in onPostExecute on the UI
                    // thread.
                    return MobApi.renamePet(name);
                }

                @Override
                protected void onPostExecute(JSONObject result) {
                    // A null reply changes nothing and leaves the dialog open for another try.
                    if (result != null) {
                        try {
                            if (result.optString("status").equals("success")) {
                                // Remembering the accepted name makes a repeat submission of the
                                // same text close without a second request.
                                currentName = name;

                                // mimic hero update
                                JSONObject heroUpdate = new JSONObject();
                                try {
                                    JSONObject hero = new JSONObject();
                                    hero.put("pet_name", name);
                                    heroUpdate.put("hero", hero);
                                } catch (JSONException ignored) {

                                }
                                // Applied in this order: the locally built pet_name update, then
                                // the full server reply.
                                DalvalioApp.heroState.applyUpdate(heroUpdate, false, false);
                                DalvalioApp.heroState.applyUpdate(result, false, true);
                                if (!submitted) {
                                    submitted = true;
                                    if (dialog != null)
                                        dialog.dismissAllowingStateLoss();
                                }
                            }

                            // optString returns "" for a missing key, so showMessage runs on every
                            // non-null reply, success or not.
                            String description = result.optString("desc");
                            if (description != null) {
                                showMessage(description);
                            }

                        } catch (JSONException e) {
                            return;
                        }
                    }
                }
            }.execute();
        } else {
            if (!submitted) {
                dismiss();
                submitted = true;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f0, container);

        TextView textView = (TextView) view.findViewById(R.id.H);
        textView.setText(R.string.G1);

        nameInput = (EditText) view.findViewById(R.id.I);
        messageView = (TextView) view.findViewById(R.id.F);

        getDialog().setTitle(R.string.z1);
        getDialog().setCanceledOnTouchOutside(false);

        // The input starts empty each time the view is built, because no argument supplies the
        // current name.
        currentName = "";
        nameInput.setText(currentName);

        view.findViewById(R.id.o1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read at click time and captured for the confirm alert, so edits made
                // after the alert opens are ignored.
                final String newName = nameInput.getText().toString();

                new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.F1, newName))
                        .setNegativeButton(R.string.H, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setPositiveButton(R.string.K, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button of the alert starts the rename.
                                changePetName(newName);
                            }
                        })
                        .show();
            }
        });

        final PetNameDialog dialog = this;

        view.findViewById(R.id.k).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!submitted) {
                    submitted = true;
                    dialog.dismissAllowingStateLoss();
                }
            }
        });

        // Marks submitted on any dismissal, including one started outside this class, so a late
        // server reply does not try to dismiss again.
        getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                submitted = true;
            }
        });


        return view;
    }

    private void showMessage(String description) {
        // The view is made visible before its text is set, so the reply text appears at once.
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(description);
    }
}
