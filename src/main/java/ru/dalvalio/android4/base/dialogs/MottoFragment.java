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
import ui.BaseDialogFragment;

public class MottoFragment extends BaseDialogFragment {
    private Boolean closed = false;
    private String currentMotto;

    private EditText mottoInput;
    private TextView statusView;

    private void showStatus(String message) {
        statusView.setVisibility(View.VISIBLE);
        statusView.setText(message);
    }

    protected void saveMotto() {
        final String newMotto = mottoInput.getText().toString();

        if (!currentMotto.equals(newMotto)) {
            final BaseDialogFragment that = this;
            (new AsyncTask<Void, Void, JSONObject>() {
                @Override
                protected JSONObject doInBackground(Void... voids) {
                    return AppResources.ServerApi.setMotto(newMotto);
                }

                @Override
                protected void onPostExecute(JSONObject response) {
                    if (response != null) {
                        try {
                            String msg = response.optString("msg");
                            String status = response.optString("status");
                            if (status.equals("success")) {
                                currentMotto = newMotto;
                                JSONObject hero = new JSONObject();
                                try {
                                    JSONObject mottoO = new JSONObject();
                                    mottoO.put("motto", newMotto);
                                    hero.put("hero", mottoO);
                                } catch (JSONException err) {
                                }
                                AppResources.AppContext.heroState.applyUpdate(hero, false, false);
                                AppResources.AppContext.heroState.applyUpdate(response, false, true);

                                if (!closed) {
                                    closed = true;
                                    if (that != null)
                                        that.m2();
                                }
                            } else if (v0()) {
                                if ((msg != null) && (msg.length() > 0))
                                    showStatus(msg);
                                else
                                    showStatus(k0(AppResources.StringRes.motto_error));
                            }
                        } catch (JSONException err) {
                        }

                    }
                }
            }).execute();
        } else if (!closed) {
            closed = true;
            l2();
        }
    }

    @Override
    public View O0(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LayoutInflater fresh;
        if ((o2() != null) && (o2().getContext() != null)) {
            fresh = inflater.cloneInContext(o2().getContext());
        } else {
            fresh = inflater;
        }

        View rootView = fresh
                .inflate(AppResources.LayoutRes.motto_dialog, container, false);

        mottoInput = (EditText) rootView.findViewById(AppResources.IdRes.motto_input);
        statusView = (TextView) rootView.findViewById(AppResources.IdRes.status_text);
        o2().setTitle(AppResources.StringRes.motto_title);
        o2().setCanceledOnTouchOutside(false);
        currentMotto = H().getString("motto");
        mottoInput.setText(currentMotto);
        if (ThemeManager.is_night_theme() && (AppResources.AppContext.sdkVersion < 11)) {
            mottoInput.setTextColor(Color.WHITE);
        }

        rootView.findViewById(AppResources.IdRes.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveMotto();
            }
        });
        final BaseDialogFragment self = this;
        rootView.findViewById(AppResources.IdRes.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!closed) {
                    closed = true;
                    self.m2();
                }
            }
        });
        o2().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                closed = true;
            }
        });

        return rootView;
    }
}
