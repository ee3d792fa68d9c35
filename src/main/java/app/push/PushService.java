package app.push;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

import app.achievements.DalvalioApp;

/**
 * The app's push receiving service. The push SDK delivers each message here (its data as the intent's extras), and
 * each new token of this device (action NEW_TOKEN, extra "token"), as its messaging service base would; both are
 * handed to PushNotifier, which shows the notification or registers the token with the game server.
 */
public class PushService extends Service {
    public static final String MESSAGE = "com.google.firebase.MESSAGING_EVENT";
    public static final String NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (intent != null && NEW_TOKEN.equals(intent.getAction())) {
            DalvalioApp.notificationSender.refreshToken(intent.getStringExtra("token"));
        } else if (extras != null) {
            Map<String, String> data = new HashMap<>();
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value != null) {
                    data.put(key, value.toString());
                }
            }
            DalvalioApp.notificationSender.handleMessage(data, null);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
