/*
 * Lets the user send a report about a voice item with an optional message. onCreateView inflates
 * the layout, copies voice_id, voice_a and msg from the arguments into fields, and wires the two
 * buttons. The send button stores the typed text in replyText and then starts sendVoiceMessage.
 * That method calls MobApi.reportVoice on a background thread and handles the result on the UI
 * thread.
 */
package ru.dalvalio.android4.base.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import org.json.JSONObject;

import androidx.fragment.app.DialogFragment;
import app.achievements.DalvalioApp;
import app.achievements.MobApi;
import app.achievements.R;
import ru.dalvalio.android4.base.themes.ThemeManager;
import app.util.Toaster;

public class VoiceMessageDialog extends DialogFragment {

    private EditText messageField;

    /**
     * These defaults hold until onCreateView overwrites them from the arguments; a missing key
     * there leaves the field null.
     */
    String voiceId = "";
    String voiceAlias  = "";
    String message = "";
    String replyText = "";

    protected void sendVoiceMessage(){
        // Captured because inside the anonymous AsyncTask, this refers to the task, not the
        // fragment.
        final VoiceMessageDialog dialog = this;
        AsyncTask<Void, Void, JSONObject> task = new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                JSONObject response = MobApi.reportVoice(voiceId, voiceAlias, message, replyText);
                return response;
            }

            @Override
            protected void onPostExecute(JSONObject response) {
                // Обработка результата запроса
                if (response != null) {
                    // Успешный запрос
                    if(response.optString("status").equals("success")) {
                        // getActivity returns null once the fragment is detached, which can happen
                        // before the background request finishes; in that case the toast is
                        // skipped.
                        Context context = getActivity();
                        if(context != null) {
                            Toaster.showText(context, getString(R.string.report_sent), Toaster.ToastDuration.Long);
                        }
                    }
                    // The dialog closes on any non-null response, even one without a success
                    // status; a null response leaves it open with the typed text still in place.
                    dialog.dismiss();
                    return;
                }
            }
        };

        task.execute();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.voice_report_dialog, container);

        messageField = ((EditText) view.findViewById(R.id.report_message));

        getDialog().setCanceledOnTouchOutside(true);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        Bundle args = getArguments();
        voiceId = args.getString("voice_id");
        voiceAlias = args.getString("voice_a");
        message = args.getString("msg");

        if(ThemeManager.is_night_theme() && DalvalioApp.sdkVersion < 11) {
            messageField.setTextColor(Color.WHITE);
        }
        
        view.findViewById(R.id.report_send).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The text is read at click time, so replyText holds exactly what is sent.
                replyText = messageField.getText().toString();
                sendVoiceMessage();
            }
        });

        final VoiceMessageDialog dialog = this;
        view.findViewById(R.id.report_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // dismissAllowingStateLoss lets the dialog close even after the host's state has
                // been saved.
                dialog.dismissAllowingStateLoss();
            }
        });

        return view;
    }

}
