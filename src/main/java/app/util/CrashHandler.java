/*
 * Uncaught-exception handler that has the CrashReporter save a report, then passes the thread and
 * throwable on to the previously installed default handler, if any.
 */
package app.util;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final CrashReporter reporter;
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(Thread.UncaughtExceptionHandler currentHandler, CrashReporter reporter) {
        this.defaultHandler = currentHandler;
        this.reporter = reporter;
    }

    public void uncaughtException(Thread thread, Throwable exception) {
        reporter.saveReport(exception);

        // Null when no default handler was set at registration.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, exception);
        }
    }
}
