/*
 * Clears the server's unread badge when a pushed notification is swiped away. The network call
 * runs off the main thread under goAsync.
 */
package ru.dalvalio.android4.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.achievements.DalvalioApp;
import app.achievements.MobApi;

/**
 * A pushed notification was swiped away: the server's unread badge of this device is cleared.
 */
public class NotificationDismissedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents without a notification id are ignored.
        if (intent.getIntExtra("ru.dalvalio.android4.notificationId", -1) == -1) {
            return;
        }
        final String gcmId = DalvalioApp.preferences.getGcmId();
        // Without a saved device id there is no badge to clear.
        if (gcmId == null || gcmId.length() == 0) {
            return;
        }
        // goAsync keeps the broadcast alive while the background thread runs, and finish()
        // releases it after the request.
        final PendingResult pending = goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                MobApi.clearGcmBadge(gcmId);
                pending.finish();
            }
        }).start();
    }
}
