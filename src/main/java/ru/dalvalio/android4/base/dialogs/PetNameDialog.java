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

public class PetNameDialog extends DialogFragment {

    private EditText nameInput;
    private TextView messageView;
    private String currentName;
    private Boolean submitted = false;

    protected void changePetName(final String name) {

        final PetNameDialog dialog = this;

        if (!currentName.equals(name)) {
            new AsyncTask<Void, Void, JSONObject>() {

                @Override
                protected JSONObject doInBackground(Void... params) {
                    return AppResources.ServerApi.renamePet(name);
                }

                @Override
                protected void onPostExecute(JSONObject result) {
                    if (result != null) {
                        try {
                            if (result.optString("status").equals("success")) {
                                currentName = name;

                                // mimic hero update
                                JSONObject heroUpdate = new JSONObject();
                                try {
                                    JSONObject hero = new JSONObject();
                                    hero.put("pet_name", name);
                                    heroUpdate.put("hero", hero);
                                } catch (JSONException ignored) {

                                }
                                AppResources.AppContext.hero.applyUpdate(heroUpdate, false, false);
                                AppResources.AppContext.hero.applyUpdate(result, false, true);
                                if (!submitted) {
                                    submitted = true;
                                    if (dialog != null)
                                        dialog.l2();
                                }
                            }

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
                l2();
                submitted = true;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.LayoutRes.F0, container);

        TextView textView = (TextView) view.findViewById(AppResources.IdRes.H);
        textView.setText(AppResources.StringRes.G1);

        nameInput = (EditText) view.findViewById(AppResources.IdRes.I);
        messageView = (TextView) view.findViewById(AppResources.IdRes.F);

        o2().setTitle(AppResources.StringRes.z1);
        o2().setCanceledOnTouchOutside(false);

        currentName = "";
        nameInput.setText(currentName);

        view.findViewById(AppResources.IdRes.o1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String newName = nameInput.getText().toString();

                new AlertDialog.Builder(B())
                        .i(getString(AppResources.StringRes.F1, newName))
                        .k(AppResources.StringRes.H, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .q(AppResources.StringRes.K, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                changePetName(newName);
                            }
                        })
                        .x();
            }
        });

        final PetNameDialog dialog = this;

        view.findViewById(AppResources.IdRes.k).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!submitted) {
                    submitted = true;
                    dialog.m2();
                }
            }
        });

        o2().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                submitted = true;
            }
        });


        return view;
    }

    private void showMessage(String description) {
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(description);
    }
}
