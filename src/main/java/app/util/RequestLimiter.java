package app.util;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Runs scheduled background requests, at most the given number at a time.
 */
public class RequestLimiter extends ScheduledThreadPoolExecutor {

    public RequestLimiter(int maxConcurrent) {
        super(maxConcurrent);
    }
}
