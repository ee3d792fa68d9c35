package app.session;

import app.achievements.DalvalioApp;

/**
 * The "turbo" state of the session: while the app is in use and push notifications are registered, hero
 * updates also come by push, so timer refreshes close to the last one are skipped.
 */
public class SessionState {

    // the last hero state from the server was valid (not expired)
    public static boolean heroValid = false;

    // push can deliver updates on this device
    public boolean available = false;
    // push is registered: the player may send a test push (About)
    public boolean testMode = false;
    // updates come by push now
    public Boolean enabled = false;
    public Boolean turboEnabled = false;

    private Boolean idle = true;

    public SessionState() {
        reset();
    }

    // the app is not in use (no screen running requests)
    public void setIdle(Boolean idle) {
        this.idle = idle;
        reset();
    }

    // re-reads the push state (after a login, a server change, idle changes)
    public void reset() {
        available = DalvalioApp.notificationSender != null && DalvalioApp.notificationSender.isAvailable();
        testMode = available && DalvalioApp.notificationSender.isRegistered()
                && DalvalioApp.preferences != null && DalvalioApp.preferences.isPushEnabled();
        enabled = testMode && !idle;
        turboEnabled = enabled;
    }
}
