package app.achievements;

/**
 * What the app has already offered the player during this login: the "rate the app" prompt is offered after
 * achievements at most once a session. reset() at logout.
 */
public class ServiceState {

    private boolean reported = false;

    // true when the prompt was already offered in this session; the first call marks it offered
    public boolean isReportSuppressed() {
        if (reported) {
            return true;
        }
        reported = true;
        return false;
    }

    public void reset() {
        reported = false;
    }
}
