/*
 * Stand-in for the push SDK wrapper (Google's push service is not rebuilt here).
 * Written from PushNotifier's calls: it holds a push token for this device, made up
 * when first asked for, can be enabled/disabled and dropped; no message ever comes
 * from a real push service.
 */
package app.push;

import java.util.UUID;

public class ApiClient {

    private static boolean enabled = true;
    private static String token = null;

    public static boolean isSupported() {
        return true;
    }

    public static synchronized void setEnabled(boolean enable) {
        enabled = enable;
    }

    /**
     * @return this device's token, or null while disabled
     */
    public static synchronized String getToken() {
        if (!enabled) {
            return null;
        }
        if (token == null) {
            token = "dev-" + UUID.randomUUID().toString().replace("-", "");
        }
        return token;
    }

    /**
     * Drops the token; the next getToken() makes a new one.
     */
    public static synchronized void clearToken() {
        token = null;
    }
}
