/*
 * Edits a text passed in as the "original_text" argument, along with an extra field, and sends the
 * original, the edited text and the extra text through MobApi.sendCorrection on an AsyncTask. If
 * the text is unchanged, nothing is sent: the unchanged-message toast shows and the dialog closes.
 * A non-null reply closes the dialog, with the success toast only when the status is "success". A
 * null reply leaves the dialog open.
 */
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

import app.achievements.DalvalioApp;
import app.achievements.MobApi;
import app.achievements.R;
import app.util.Toaster;

import ru.dalvalio.android4.base.themes.ThemeManager;

public class TextEditDialog extends DialogFragment {

    private EditText textInput;
    private EditText extraInput;
    private String originalText;
    private String successMessage;
    private String unchangedMessage;

    protected void saveText() {
        // Both fields are read once, before the task starts, so the background call uses fixed
        // values.
        final String enteredText = textInput.getText().toString();
        final String extraText = extraInput.getText().toString();

        final TextEditDialog dialog = this;

        // A missing "original_text" argument leaves originalText null, and this call would throw.
        if (!originalText.equals(enteredText)) {
            new AsyncTask<Void, Void, JSONObject>() {

                @Override
                protected JSONObject doInBackground(Void... params) {
                    return MobApi.sendCorrection(
                            originalText, enteredText, extraText);
                }

                @Override
                protected void onPostExecute(JSONObject result) {
                    if (result != null) {

                        if (result.optString("status").equals("success")) {
                            // The fragment may be detached when the reply arrives, so the activity
                            // is checked before the toast.
                            FragmentActivity activity = getActivity();
                            if (activity != null)
                                Toaster.showText(activity, successMessage, Toaster.ToastDuration.Long);
                        }

                        // Closes on any non-null reply, even when the status is not "success".
                        dialog.dismissAllowingStateLoss();
                    }
                }
            }.execute();
        } else {
            Toaster.showText(getActivity(), unchangedMessage, Toaster.ToastDuration.Long);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.z, container);

        textInput = (EditText) view.findViewById(R.id.t);
        extraInput = (EditText) view.findViewById(R.id.s);

        getDialog().setTitle(R.string.i6);
        getDialog().setCanceledOnTouchOutside(false);

        originalText = getArguments().getString("original_text");
        textInput.setText(originalText);

        if (ThemeManager.is_night_theme()) {
            // White text is forced only with the night theme on SDK versions below 11.
            if(DalvalioApp.sdkVersion < 11) {
                textInput.setTextColor(0xFFFFFFFF);
            }
        }

        // Resolved while attached, so onPostExecute can show them later without calling getString.
        successMessage = getString(R.string.S8);
        unchangedMessage = getString(R.string.T8);

        view.findViewById(R.id.o1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveText();
            }
        });

        final TextEditDialog dialog = this;

        view.findViewById(R.id.k).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without sending anything.
                dialog.dismissAllowingStateLoss();
            }
        });

        return view;
    }
}
