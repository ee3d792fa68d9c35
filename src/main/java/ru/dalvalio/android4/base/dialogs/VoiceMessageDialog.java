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
import core.AppContext;
import core.IdRes;
import core.LayoutRes;
import core.ServerApi;
import core.StringRes;
import ru.dalvalio.android4.base.themes.ThemeManager;
import util.Toaster;

public class VoiceMessageDialog extends DialogFragment {

    private EditText messageField;

    String voiceId = "";
    String voiceAlias  = "";
    String message = "";
    String replyText = "";

    protected void sendVoiceMessage(){
        final VoiceMessageDialog dialog = this;
        AsyncTask<Void, Void, JSONObject> task = new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                JSONObject response = ServerApi.reportVoice(voiceId, voiceAlias, message, replyText);
                return response;
            }

            @Override
            protected void onPostExecute(JSONObject response) {
                // Обработка результата запроса
                if (response != null) {
                    // Успешный запрос
                    if(response.optString("status").equals("success")) {
                        Context context = B();
                        if(context != null) {
                            Toaster.showText(context, getString(StringRes.report_sent), Toaster.ToastDuration.Long);
                        }
                    }
                    dialog.l2();
                    return;
                }
            }
        };

        task.execute();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(LayoutRes.voice_report_dialog, container);

        messageField = ((EditText) view.findViewById(IdRes.report_message));

        o2().setCanceledOnTouchOutside(true);
        o2().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        Bundle args = H();
        voiceId = args.getString("voice_id");
        voiceAlias = args.getString("voice_a");
        message = args.getString("msg");

        if(ThemeManager.is_night_theme() && AppContext.sdkVersion < 11) {
            messageField.setTextColor(Color.WHITE);
        }
        
        view.findViewById(IdRes.report_send).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                replyText = messageField.getText().toString();
                sendVoiceMessage();
            }
        });

        final VoiceMessageDialog dialog = this;
        view.findViewById(IdRes.report_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.m2();
            }
        });

        return view;
    }

}
