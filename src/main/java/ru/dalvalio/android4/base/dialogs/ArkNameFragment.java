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

public class ArkNameFragment extends androidx.fragment.app.n_2 {
    private Boolean closed = false;
    private String currentArk;

    private EditText arkInput;
    private TextView descriptionView;

    private void showDescription(String message) {
        descriptionView.setVisibility(View.VISIBLE);
        descriptionView.setText(message);
    }

    protected void loadArkName(final String newArkName) {
        if (!currentArk.equals(newArkName)) {
            final androidx.fragment.app.n_2 that = this;
            (new AsyncTask<Void, Void, JSONObject>() {
                @Override
                protected JSONObject doInBackground(Void... voids) {
                    return AppResources.ServerApi.setArkName(newArkName);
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
                                AppResources.AppContext.heroState.applyUpdate(hero, false, false);
                                AppResources.AppContext.heroState.applyUpdate(aLong, false, true);

                                if (!closed) {
                                    closed = Boolean.valueOf(true);
                                    if (that != null)
                                        that.l2();
                                }
                            }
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
            l2();
            closed = true;
        }
    }

    @Override
    public View O0(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(AppResources.LayoutRes.ark_name_dialog, container);

        TextView dialogTitle = (TextView) rootView.findViewById(AppResources.IdRes.ark_label);
        dialogTitle.setText(AppResources.StringRes.ark_name_label);
        arkInput = (EditText) rootView.findViewById(AppResources.IdRes.ark_input);
        descriptionView = (TextView) rootView.findViewById(AppResources.IdRes.status_text);
        o2().setTitle(AppResources.StringRes.ark_name_title);
        o2().setCanceledOnTouchOutside(false);
        currentArk = "";
        arkInput.setText("");

        rootView.findViewById(AppResources.IdRes.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String arkName = arkInput.getText().toString();
                androidx.appcompat.app.a_2.a_3 builder = new androidx.appcompat.app.a_2.a_3(B()).i(l0(AppResources.StringRes.ark_name_confirm, arkName))
                        .k(AppResources.StringRes.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
                builder.q(AppResources.StringRes.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        loadArkName(arkName);
                    }
                });
                builder.x();
            }
        });
        final androidx.fragment.app.n_2 self = this;
        rootView.findViewById(AppResources.IdRes.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!closed) {
                    closed = Boolean.valueOf(true);
                    self.m2();
                }
            }
        });
        o2().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                closed = Boolean.valueOf(true);
            }
        });

        return rootView;
    }
}
