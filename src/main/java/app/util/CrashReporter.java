/*
 * Gathers app and device details, installs a CrashHandler as the process-wide default
 * uncaught-exception handler, and writes each crash as a timestamped .stacktrace file in the app's
 * internal files directory. register() has to run first, because it fills filesPath and the
 * version and device fields that the header and the file listing read. hasReports, readReports and
 * deleteReports all work on the names returned by listStacktraces.
 */
package app.util;

import app.achievements.DalvalioApp;
import app.achievements.R;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import org.joda.time.DateTime;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashReporter {

    private static final String lineSeparator = System.getProperty("line.separator");
    private static final String separatorLine = "----------------------------------------------" + lineSeparator;
    /**
     * Used for report file names; with millisecond precision, two saves only share a name if they
     * fall in the same millisecond.
     */
    private final static DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd-HH-mm-ss-SSS-Z");
    private final Context context;
    public String versionName;
    public Integer versionCode;
    public String packageName;
    /**
     * Null until register() runs; string concatenation would then build paths starting with the
     * text null.
     */
    private String filesPath;
    private String androidVersion;
    private String sdkVersion;
    private String logTag = "crash_report";

    // PHONE_MODEL
    public String model;
    // MANUFACTURER
    public String manufacturer;

    public CrashReporter(Context context) {
        this.context = context;
    }

    /**
     * Returns bare file names, not paths, so callers prefix filesPath themselves. File.list yields
     * null when the directory can't be read, and that case becomes an empty array.
     */
    private String[] listStacktraces() {
        File filesDir = new File(filesPath + "/");
        filesDir.mkdir();

        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".stacktrace");
            }
        };

        String[] list = filesDir.list(filter);
        if (list == null) {
            return new String[0];
        }
        return list;

    }

    /**
     * Delete reports
     */
    public void deleteReports() {
        // Delete results are not checked, so a file that can't be removed stays listed.
        for (String line : listStacktraces()) {
            new File(filesPath + "/" + line).delete();
        }
    }

    /**
     * Read reports and return them
     */
    public String readReports() {

        Logger.debug(logTag, "Looking for exceptions in: " + filesPath);

        String[] list = listStacktraces();

        StringBuilder sb = new StringBuilder();

        for (String line : list) {
            String reportPathname = filesPath + "/" + line;

            // The dashes follow the file name on the same line, since no line break is appended
            // between them.
            sb.append(line).append(separatorLine);
            BufferedReader br;
            try {
                br = new BufferedReader(new FileReader(reportPathname));
                String line_;
                while ((line_ = br.readLine()) != null) {
                    sb.append(line_).append(lineSeparator);
                }
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            sb.append(lineSeparator).append(lineSeparator);
        }
        return sb.toString();
    }

    /**
     * Returns the versionName of the app as defined in the manifest
     */
    public String getVersionName() {
        return versionName;
    }

    /**
     * Returns the version code of the app
     */
    public Integer getVersionCode() {
        return versionCode;
    }

    /**
     * Finds out if reports have been saved
     */
    public boolean hasReports() {
        return !(listStacktraces().length <= 0);
    }

    /**
     * Header added to each report
     */
    public String buildReportHeader() {
        // The title comes from a string resource and GODNAME from the stored preferences, so both
        // must be reachable when a crash is saved.
        return String.format("%s\n\nAPP_VERSION: %s\nAPP_PACKAGE: %s\nFILES_PATH: %s\nPHONE_MODEL: %s\nMANUFACTURER: %s\nANDROID_VERSION: %s (%s)\nGODNAME: %s\n",
                context.getString(R.string.crashReportTitle), getVersionName(), packageName, filesPath, model, manufacturer, androidVersion, sdkVersion,
                DalvalioApp.preferences.getGodName());
    }

    /**
     * Registers the exception handler.
     */
    public CrashReporter register() {
        // Get information about the Package
        PackageManager pm = context.getPackageManager();
        // Empty fallback so the field reads below still work if the package lookup throws; the
        // version and package fields then keep this object's default values.
        PackageInfo pi = new PackageInfo();
        // Version
        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionName = pi.versionName;
        versionCode = pi.versionCode;
        // Package name
        packageName = pi.packageName;
        // Files dir for storing the stack traces
        filesPath = context.getFilesDir().getAbsolutePath();
        // Device model
        model = Build.MODEL;
        // Device manufacturer
        manufacturer = Build.MANUFACTURER;
        // Android version
        androidVersion = Build.VERSION.RELEASE;
        sdkVersion = Build.VERSION.SDK;

        Logger.info(logTag, buildReportHeader());

        Logger.info(logTag, "Registering default exceptions handler");

        // Get current handler
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (currentHandler != null) {
            Logger.debug(logTag, "current handler class=" + currentHandler.getClass().getName());
        }

        // Register if not already registered
        if (!(currentHandler instanceof CrashHandler)) {
            // Skipping when a CrashHandler is already the default stops repeated register() calls
            // from chaining handlers and saving each crash more than once.
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(currentHandler, this));
        }

        return this;
    }

    /**
     * Saves the stack trace to a file
     */
    public void saveReport(Throwable t) {
        StringWriter stackTrace = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stackTrace);
        // Each file starts with the header, followed by the traces.
        printWriter.append(buildReportHeader()).append(lineSeparator);

        // Walks the cause chain, printing each throwable, and stops at a throwable that is its own
        // cause. printStackTrace already prints the Caused by sections, so a cause appears both
        // inside its parent's trace and again on its own.
        do {
            t.printStackTrace(printWriter);
            printWriter.append(lineSeparator);
            if (t.getCause() == t) {
                t = null;
            } else {
                t = t.getCause();
            }
        } while (t != null);

        // The current time in the default zone names the file; a crash at 14:03:07.250 in a +0100
        // zone ends in -14-03-07-250-+0100.stacktrace.
        DateTime now = new DateTime();
        String timeStamp = now.toString(dateFormat);

        BufferedWriter writer;
        try {
            writer = new BufferedWriter(new FileWriter(filesPath + "/" + timeStamp + ".stacktrace"));
            printWriter.flush();
            String stacktrace = stackTrace.toString();
            writer.write(stacktrace);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
