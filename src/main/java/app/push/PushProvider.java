package app.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

/**
 * A push service the app registers with the game server, and the notifications it shows.
 */
public abstract class PushProvider {

    // device registered with the server through Amazon ADM / Huawei PushKit / RuStore
    public static Boolean admRegistered = false;
    public static Boolean pushkitRegistered = false;
    public static Boolean rsRegistered = false;

    // the push service in use is PushKit / RuStore
    public static boolean pushKit = false;
    public static boolean ruStore = false;

    public abstract boolean checkSupport();

    public abstract Boolean updateRegistration(Boolean registerId);

    public abstract Boolean isRegistered();

    public abstract String getPendingToken();

    public abstract String getPushToken();

    public abstract String getRsId();

    public abstract Boolean isAvailable();

    public abstract void handleMessage(Map<String, String> data, String mId);

    public abstract Boolean refreshToken(String token);

    public abstract Boolean checkRegistration();

    public abstract void saveGcmId(String gcmId);

    public abstract void showNotification(String message, Integer nId);

    public abstract void unregisterAll();

    public abstract void resetRegistrations();

    public Boolean register(Boolean registerId) {
        return updateRegistration(registerId);
    }

    public void unregister() {
        unregisterAll();
    }

    public void reset() {
        resetRegistrations();
    }

    public Boolean isEnabled() {
        return isRegistered();
    }

    // pushes are possible on this device but it is not registered yet
    public Boolean isPending() {
        return isAvailable() && !isRegistered();
    }

    public String getVkPushToken() {
        return getRsId();
    }

    public void setPrevGcmId(String gcmId) {
        saveGcmId(gcmId);
    }

    protected PendingIntent buildLaunchIntent(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }

    protected PendingIntent buildActivityIntent(Context context, int requestCode, Intent intent) {
        intent.setPackage(context.getPackageName());
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
