package app.util;

import android.content.Context;

/**
 * Version info of the installed app and its saved crash reports
 * (the crash part is CrashReporter's).
 */
public class AppInfo extends CrashReporter {

    // key of this build for the server; this build has none
    public String serverKey;

    public AppInfo(Context context) {
        super(context);
    }

    /**
     * Reads the version info and registers the crash handler.
     */
    public AppInfo load() {
        register();
        return this;
    }

    /**
     * The app version as sent to the server ("v") and put into the WebView user agent.
     */
    public String getHost() {
        return getVersionName();
    }

    public boolean hasCrashReport() {
        return hasReports();
    }

    public String getCrashReport() {
        return readReports();
    }

    public void clearCrashReport() {
        deleteReports();
    }

    /**
     * Short version line for the crash report's subject.
     */
    public String getReportInfo() {
        return String.format("%s(%s)", getVersionName(), getVersionCode());
    }
}
