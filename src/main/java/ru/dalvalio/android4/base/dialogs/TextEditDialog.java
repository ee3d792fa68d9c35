package ru.dalvalio.android4.base.dialogs;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;

import ru.dalvalio.android4.base.themes.ThemeManager;

public class TextEditDialog extends DialogFragment {

    private EditText textInput;
    private EditText extraInput;
    private String originalText;
    private String successMessage;
    private String unchangedMessage;

    protected void saveText() {
        final String enteredText = textInput.getText().toString();
        final String extraText = extraInput.getText().toString();

        final TextEditDialog dialog = this;

        if (!originalText.equals(enteredText)) {
            new AsyncTask<Void, Void, JSONObject>() {

                @Override
                protected JSONObject doInBackground(Void... params) {
                    return AppResources.ServerApi.sendCorrection(
                            originalText, enteredText, extraText);
                }

                @Override
                protected void onPostExecute(JSONObject result) {
                    if (result != null) {

                        if (result.optString("status").equals("success")) {
                            FragmentActivity activity = B();
                            if (activity != null)
                                Toasts.Toaster.showMessage(activity, successMessage, Toasts.Toaster.ToastDuration.Long);
                        }

                        dialog.l2();
                    }
                }
            }.execute();
        } else {
            Toasts.Toaster.showMessage(B(), unchangedMessage, Toasts.Toaster.ToastDuration.Long);
            m2();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.LayoutRes.Z, container);

        textInput = (EditText) view.findViewById(AppResources.IdRes.t);
        extraInput = (EditText) view.findViewById(AppResources.IdRes.s);

        o2().setTitle(AppResources.StringRes.i6);
        o2().setCanceledOnTouchOutside(false);

        originalText = H().getString("original_text");
        textInput.setText(originalText);

        if (ThemeManager.is_night_theme()) {
            if(AppResources.AppContext.sdkVersion < 11) {
                textInput.setTextColor(0xFFFFFFFF);
            }
        }

        successMessage = getString(AppResources.StringRes.S8);
        unchangedMessage = getString(AppResources.StringRes.T8);

        view.findViewById(AppResources.IdRes.o1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveText();
            }
        });

        final TextEditDialog dialog = this;

        view.findViewById(AppResources.IdRes.k).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.m2();
            }
        });

        return view;
    }
}
