/*
 * Wraps a plain Dialog that asks for an email address and submits it to the server. The
 * constructor loads the layout and wires the save and cancel buttons, and callers set a result
 * listener and then call show. Save runs SubmitTask, which sends the text in the background and,
 * back on the main thread, shows any "desc" message from the server. On "success" it closes the
 * dialog and passes the entered text to the listener. Cancel closes the dialog and passes null
 * instead.
 */
package ru.dalvalio.android4.base.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;

import app.achievements.DalvalioApp;
import app.achievements.MobApi;
import app.achievements.R;

import ru.dalvalio.android4.base.themes.ThemeManager;
import app.util.ResultCallback;

public class TextInputDialog {
    private Dialog dialog;
    private Activity activity;
    private EditText input;
    private TextView hintView;
    private ResultCallback<String> resultListener;

    public TextInputDialog(Activity activity) {
        this.activity = activity;
        this.dialog = new Dialog(activity);

        dialog.setContentView(R.layout.email_dialog);
        dialog.setTitle(R.string.email_dialog_title);

        input = dialog.findViewById(R.id.email_input);
        hintView = dialog.findViewById(R.id.hint);

        // Text turns white on the night theme or below SDK 11, while the two buttons are
        // recoloured only below SDK 11.
        if (ThemeManager.is_night_theme() || DalvalioApp.sdkVersion < 11) {
            input.setTextColor(Color.WHITE);
            if (DalvalioApp.sdkVersion < 11) {
                Button save = dialog.findViewById(R.id.save_button);
                save.setTextColor(Color.WHITE);
                Button cancel = dialog.findViewById(R.id.cancel_button);
                cancel.setTextColor(Color.WHITE);
            }
        }

        dialog.setCanceledOnTouchOutside(true);

        dialog.findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });


        dialog.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                // A null result tells the listener the user cancelled, as opposed to the entered
                // text, which it receives on success.
                if (resultListener != null) resultListener.onResult(TextInputDialog.this, null);
            }
        });
    }

    /**
     * The field is disabled while the request is in flight and re-enabled in onPostExecute
     * whatever the outcome.
     */
    protected void submit() {
        input.setEnabled(false);
        SubmitTask task = new SubmitTask();
        task.execute();
    }

    /**
     * Returns this so a caller can chain setResultListener with show.
     */
    public TextInputDialog setResultListener(ResultCallback<String> listener) {
        resultListener = listener;
        return this;
    }

    public void show() {
        // The hint is hidden again on every show.
        hintView.setVisibility(View.GONE);
        dialog.show();
    }

    private class SubmitTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            return MobApi.setEmail(input.getText().toString());
        }

        @Override
        protected void onPostExecute(JSONObject status) {
            // A null status, meaning the request failed, only re-enables the field, and the dialog
            // stays open for another try.
            if (status != null) {
                String result_status = status.optString("status", "");
                String result_desc = status.optString("desc", "");

                // A non-empty "desc" is shown whatever the status, so the server's message appears
                // on failure as well as on success.
                if (result_desc != null && result_desc.length() > 0) {
                    new AlertDialog.Builder(activity).setTitle("").setMessage(result_desc)
                            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }
                    ).show();
                }

                if (result_status.equals("success")) {
                    try {
                        dialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        // a failed dismiss is ignored
                    }
                    // The listener receives the field's current text after the dialog has been
                    // dismissed.
                    if (resultListener != null) resultListener.onResult(TextInputDialog.this, input.getText().toString());
                }
            }
            input.setEnabled(true);
        }
    }
}
