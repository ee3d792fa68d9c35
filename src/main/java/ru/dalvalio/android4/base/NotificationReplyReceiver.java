/*
 * Handles the inline reply from a notification. Empty text only closes the notification. Any other
 * text is posted on a background thread, and the notification is closed on the main thread, with a
 * failure toast when the server does not confirm.
 */
package ru.dalvalio.android4.base;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.RemoteInput;

import org.json.JSONObject;

import app.achievements.DalvalioApp;
import app.achievements.MobApi;
import app.achievements.R;
import app.util.Toaster;

/**
 * Sends the text typed into a notification's inline "Reply" field: to the friend
 * (m_type 0) or to the guild council (m_type 1), then closes the notification.
 */
public class NotificationReplyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Other actions sent to this receiver are ignored.
        if (!"pm_reply".equals(intent.getAction())) {
            return;
        }
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        // Results are null when the intent carries no remote input, and that case is treated like
        // an empty reply.
        final CharSequence reply = results != null ? results.getCharSequence("key_text_reply") : null;
        final String friendName = intent.getStringExtra("friend_name");
        final int notificationId = intent.getIntExtra("n_id", 0);
        final int messageType = intent.getIntExtra("m_type", 0);

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Whitespace-only text counts as empty, so nothing is sent.
        if (reply == null || reply.toString().trim().length() == 0) {
            notificationManager.cancel(notificationId);
            return;
        }

        // goAsync keeps the receiver alive until finish() is called on the main thread once the
        // result is known.
        final PendingResult pending = goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject result;
                if (messageType == 1) {
                    // Council messages go to the current hero's guild council id and need no
                    // friend name.
                    result = MobApi.postGcMessage(DalvalioApp.heroState.gcMid, reply.toString());
                } else {
                    result = MobApi.sendMsg(friendName, reply.toString());
                }
                // Only a response with status "success" counts as sent, so a missing response also
                // brings up the toast.
                final boolean sent = result != null && "success".equals(result.optString("status"));
                // Cancelling the notification and showing the toast are posted to the main looper,
                // because this code runs on the worker thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        notificationManager.cancel(notificationId);
                        if (!sent) {
                            Toaster.showResId(context, R.string.notification_reply_failed, Toaster.ToastDuration.Long);
                        }
                        pending.finish();
                    }
                });
            }
        }).start();
    }
}
