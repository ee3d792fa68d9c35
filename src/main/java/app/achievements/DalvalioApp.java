/*
 * Holds the process-wide static state of the app, filled in by onCreate: the preference store,
 * hero and friend data, notifiers, and the server selection read from preferences. No static
 * method here works before onCreate runs, because the handler, preferences, listener set and data
 * holders start out null. A counter of in-flight requests drives the idle work. When that count
 * drops back to zero, friend data is saved, launcher shortcuts are rebuilt, the app reminder is
 * rescheduled and widgets are refreshed. Reminders pair an AlarmManager broadcast with a one-shot
 * receiver, and forced updates share one runnable on the main-thread handler.
 */
package app.achievements;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.drawable.Icon;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.TimePickerPreference;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import app.billing.BillingHelper;
import app.push.PushNotifier;
import app.push.PushProvider;
import app.session.SessionState;
import app.util.AppInfo;
import app.util.Codec;
import app.util.HttpApi;
import app.util.Logger;
import app.util.Popover;
import app.util.RequestLimiter;
import app.util.Toaster;
import ru.dalvalio.android4.base.activities.FriendMessageActivity;
import ru.dalvalio.android4.base.activities.GVBrowser;
import ru.dalvalio.android4.base.activities.GuildCouncilActivity;
import ru.dalvalio.android4.base.activities.HeroTabsPager;
import ru.dalvalio.android4.base.activities.TabbedActivity;
import ru.dalvalio.android4.base.themes.ThemeManager;
import ru.dalvalio.android4.base.widget.WidgetUpdateWorker;

@SuppressWarnings("deprecation")
public class DalvalioApp extends Application implements androidx.work.Configuration.Provider
{
    public static HashMap<String,Boolean> featureFlags = new HashMap<String,Boolean>();
    public static DalvalioApp instance;
    /**
     * Insertion-ordered, so getTopListener can return the most recently added activity. It is
     * created in onCreate and is null before that.
     */
    private static LinkedHashSet<AppCompatActivity> listeners;
    /**
     * Only whether this is null matters here: showTooltip shows nothing until a layout has been
     * set.
     */
    private static FrameLayout bannerLayout;

    public static Integer lastCount;
    public static boolean isEnabled;
    public static Integer defaultMode = 2;
    public static Integer pendingRequests = 0;
    /**
     * Changed one step at a time by incrementProgress and decrementProgress, and each change is
     * announced with an "nw_progress" local broadcast.
     */
    public static Integer remainingSeconds = 0;

    public static Popover popover;
    public static Popover settingsStore;

    public static FriendsManager userData;
    public static HeroData heroState;
    private static TutorialController tutorial;
    public static RatingPrompt ratingPrompt;
    public static PhraseSource broadcaster;
    public static AchievementNotifier timers;
    public static PushProvider notificationSender;
    public static ServiceState serviceState;
    public static SessionState connectionState;
    public static Locale locale;
    public static String versionName;
    public static String buildNumber;
    public static String serverKey;
    public static AppPrefs preferences;
    public static Integer sdkVersion;
    public static BillingHelper cache;
    public static Boolean reminderScheduled;
    public static Boolean confettiEnabled = false;
    /**
     * Count of outstanding requests. Going from 0 to 1 marks the connection busy; going from 1 to
     * 0 starts the idle work in decrementRequests.
     */
    public static Integer activeRequests = 0;
    public static Boolean cancelled = false;
    public static AppInfo appConfig;
    public static boolean initialized = false;

    /**
     * Null means getTextSize reads the preference again on its next call. resetTextSize sets it
     * back to null after the setting changes.
     */
    private static Integer cachedTextSize = null;

    public static Boolean hasSession = false;

    public static Class<?> mainActivityClass = TabbedActivity.class;
    public static Boolean isFirstRun = true;

    public static List dataList = null;
    public static Date lastUpdated = null;

    /**
     * Created in onCreate on the main thread, so every force-update runnable runs there. The
     * schedule and cancel methods need onCreate to have run first.
     */
    private static Handler mainHandler = null;
    public static Boolean pendingRefresh = null;
    public static Boolean isPaused = false;
    public static Boolean isVisible = false;
    public static Boolean isDirty = false;
    public static Boolean isPremium = false;
    public static Boolean isConnected = false;
    public static Boolean isLocked = false;

    public static RequestLimiter scheduler = new RequestLimiter(1);

    public static boolean isDebug = false;
    public static long lastActivityTime = 0;
    public static long lastSyncId = -1;

    public static boolean isDownloading = false;
    public static boolean isWatching = false;
    public static boolean legacyPermissions = false;
    public static String pendingToast = "";
    public static String pendingMessage = "";
    public static boolean luxDebug = false;
    // the latest app version code on the server (login field "a_v"); MenuFragment offers an update when it is newer
    public static Integer sessionId = null;
    // login field "pd" was sent
    public static Boolean updateRunning = false;
    // the server interface version this client speaks; a login reply with a higher "if_v" offers an update
    public static Integer retryLimit = 1;

    /**
     * Removing before posting keeps at most one run pending. The delay is given in seconds and
     * turned into milliseconds, so 30 becomes 30000 ms.
     */
    public static void scheduleLongForceUpdate(Integer duration) {
        Logger.debug("force update", "register long sec");
        mainHandler.removeCallbacks(forceUpdateRunnable);
        mainHandler.postDelayed(forceUpdateRunnable, duration * 1000);
    }

    /**
     * Same cancel-then-post pattern with a fixed 3 s delay. It replaces any longer delay already
     * pending.
     */
    public static void scheduleShortForceUpdate() {
        Logger.debug("force update", "register short");
        mainHandler.removeCallbacks(forceUpdateRunnable);
        mainHandler.postDelayed(forceUpdateRunnable, 3000);
    }

    /**
     * Sets a one-time notification for min minutes from now. The receiver shows notification id 1
     * with msg, cancels the alarm and unregisters itself, so it fires only once.
     */
    public static void scheduleReminder(final Activity act, int min, String msg) {
        final String msgText = msg;
        // Clears any earlier reminder under request code 1 before the new one is set.
        cancelAlarm(act, 1, "gv_reminder");
        registerReceiverCompat(act, new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                notificationSender.showNotification(msgText, 1);
                cancelAlarm(context, 1, "gv_reminder");
                context.unregisterReceiver(this);
            }
        }, "gv_reminder");

        Intent intent = new Intent("gv_reminder");
        // The action and request code 1 match the PendingIntent built by cancelAlarm and
        // isReminderScheduled, so all three refer to the same alarm.
        PendingIntent pending = PendingIntent.getBroadcast(act, 1, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) act.getSystemService(ALARM_SERVICE);
        // Uses elapsed realtime, so changing the wall clock does not move the alarm, and the
        // WAKEUP type fires it even during sleep. For example, min = 5 gives 300000 ms.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + min * 60 * 1000, pending);
        Toaster.showResId(
                act,
                R.string.reminder_set,
                Toaster.ToastDuration.Short
        );
    }

    /**
     * Does nothing unless confettiEnabled. Otherwise it sends an in-app "confetti" broadcast and
     * starts the tutorial controller.
     */
    public static void showConfetti() {
        if (confettiEnabled) {
            Intent confettiIntent = new Intent("confetti");
            LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(confettiIntent);
            tutorial.start();
        }
    }

    /**
     * Skipped when no API key is stored, which is the case after resetSession. The worker cache is
     * cleared first so the update fetches fresh data. The package is set so only this app receives
     * the broadcast.
     */
    public static void forceUpdateWidgets() {
        if (preferences.getApiKey().length() > 0) {
            WidgetUpdateWorker.clearCache();
            Intent updateWidgetIntent = new Intent("GV_ACTION_FORCE_UPDATE");
            updateWidgetIntent.setPackage(DalvalioApp.getContext().getPackageName());
            instance.sendBroadcast(updateWidgetIntent);
        } 
    }

    /**
     * Runs only on API 25 and later, where dynamic shortcuts exist. It builds friend shortcuts
     * from the first two slots of the friend list, then a guild council shortcut when a clan is
     * set. After that it adds a forum shortcut, but only if something was already added. The
     * finished list then replaces every dynamic shortcut.
     */
    public static void updateShortcuts() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager sm = (ShortcutManager) instance.getSystemService(SHORTCUT_SERVICE);
            ArrayList<ShortcutInfo> shortcuts = new ArrayList<>();

            // at most two friend entries are considered, null entries included
            int scCounter = 0;
            for (Object friend : userData._friendList) {
                if (friend != null) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> data = (Map<String, Object>) friend;
                    String name = (String) data.get("name");
                    Intent intent = new Intent(DalvalioApp.instance, FriendMessageActivity.class);
                    intent.setAction(Intent.ACTION_MAIN);
                    Bundle b = new Bundle();
                    b.putString("friend_name", name);
                    intent.putExtras(b);
                    NoOpHelper.noOp();
                    // The id is built from the friend's name, so the same friend keeps the same
                    // shortcut id across rebuilds.
                    ShortcutInfo shortcut = ShortcutBuilderFactory.newShortcutBuilder(instance, String.format("fr_%s", name))
                        .setShortLabel(name)
                        .setLongLabel(name)
                            .setIcon(Icon.createWithResource(instance, R.drawable.ic_shortcut_friend))
                        .setIntent(intent)
                        .build();
                    shortcuts.add(shortcut);
                }
                // The counter moves for every slot, empty or not. For example, a list [null, A, B]
                // yields only A's shortcut.
                scCounter += 1;
                if (scCounter == 2) { break; }
            }

            String clanName = heroState.getClan();
            // Both a null and an empty clan name skip the guild shortcut.
            if (clanName != null && clanName.length() > 0) {
                Intent intent = new Intent(DalvalioApp.instance, GuildCouncilActivity.class);
                intent.setAction(Intent.ACTION_MAIN);
                Bundle b = new Bundle();
                b.putString("guild_name", heroState.getString2("clan"));
                intent.putExtras(b);
                String name = instance.getString(R.string.guild_council);
                NoOpHelper.noOp();
                ShortcutInfo shortcut = ShortcutBuilderFactory.newShortcutBuilder(instance, "gc_")
                    .setShortLabel(name)
                    .setLongLabel(name)
                        .setIcon(Icon.createWithResource(instance, R.drawable.ic_shortcut_guild))
                    .setIntent(intent)
                    .build();
                shortcuts.add(shortcut);
            }

            // With no friend and no clan the list stays empty, so no forum shortcut is added and
            // every shortcut is removed below.
            if (shortcuts.size() > 0) {
                Intent intent = new Intent(DalvalioApp.instance, GVBrowser.class);
                intent.setAction(Intent.ACTION_MAIN);
                Bundle b = new Bundle();
                String host = AppConfig.getHost();
                b.putString("URL", String.format("%s://%s/forums/subs", AppConfig.scheme, host));
                intent.putExtras(b);
                String name = instance.getString(R.string.forum_subscriptions);
                NoOpHelper.noOp();
                ShortcutInfo shortcut = ShortcutBuilderFactory.newShortcutBuilder(instance, "forum_subs")
                    .setShortLabel(name)
                    .setLongLabel(name)
                        .setIcon(Icon.createWithResource(instance, R.drawable.ic_shortcut_forum))
                    .setIntent(intent)
                    .build();
                shortcuts.add(shortcut);
            }

            // setDynamicShortcuts replaces the whole set, so shortcuts for friends no longer
            // listed disappear.
            if (shortcuts.size() > 0) {
                sm.setDynamicShortcuts(shortcuts);
            } else {
                sm.removeAllDynamicShortcuts();
            } 
        }
    }

    /**
     * A tooltip is registered only when a banner layout has been set and confettiEnabled is true.
     */
    public static void showTooltip(String tooltipId, View anchor) {
        if (bannerLayout != null) {
            if (confettiEnabled) {
                tutorial.registerView(tooltipId, anchor);
            } 
        }
    }

    public static void setBannerLayout(FrameLayout layout) {
        bannerLayout = layout;
    }

    /**
     * Adding an activity that is already in the set does not move it to the end, so it does not
     * become the top listener again.
     */
    public static void addListener(AppCompatActivity listener) {
        listeners.add(listener);
    }

    /**
     * Removes whichever pending force update exists, because all schedule methods post the same
     * runnable.
     */
    public static void cancelForceUpdate() {
        Logger.debug("force update", "cancel");
        mainHandler.removeCallbacks(forceUpdateRunnable);
    }

    /**
     * Rebuilds a PendingIntent with the given action and request code, which matches the one used
     * when the alarm was set. It cancels both the alarm and the PendingIntent, so a later
     * FLAG_NO_CREATE lookup returns null. A null context does nothing.
     */
    public static void cancelAlarm(Context context, int requestId, String name) {
        if (context == null) return;
        Intent intent = new Intent(name);
        PendingIntent pending = PendingIntent.getBroadcast(context, requestId, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pending);
        pending.cancel();
    }

    /**
     * Turns confetti off and resets the tutorial. After this, showConfetti and showTooltip do
     * nothing.
     */
    public static void disableConfetti() {
        confettiEnabled = false;
        tutorial.reset();
    }

    /**
     * Only creates the AppInfo holder; its values are read when onCreate calls load.
     */
    public DalvalioApp() {
        appConfig = new AppInfo(this);
    }

    /**
     * Appends a fixed suffix to s, passes the result through Codec.decode and reads the bytes as
     * UTF-8. Any IOException from the decode is passed on to the caller.
     */
    protected String decodeWithSuffixA(String s) throws IOException {
        byte[] arg1 = Codec.decode(s + "WNoNQ==");
        String result = new String(arg1, "UTF-8");
        return result;
    }
    /**
     * Same as the suffix variants, but decodes s unchanged.
     */
    protected String decodeBase64(String s) throws IOException {
        byte[] arg1 = Codec.decode(s);
        String result = new String(arg1, "UTF-8");
        return result;
    }
    /**
     * Like decodeWithSuffixA, but with a different fixed suffix.
     */
    protected String decodeWithSuffixB(String s) throws IOException {
        byte[] arg1 = Codec.decode(s + "REFRQUI=");
        String result = new String(arg1, "UTF-8");
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
             // Loads the AsyncTask class here, on the main thread, so its static setup runs early.
             // Any failure is ignored.
             Class.forName("android.os.AsyncTask");
        } catch(Throwable ignore) {}

        // Below API 33 the flag is set; on newer systems it keeps its default of false.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
            DalvalioApp.legacyPermissions = true;
        }

        listeners = new LinkedHashSet<AppCompatActivity>();
        // Must be set before anything calls getContext or reads instance, including the preference
        // store created next.
        instance = (DalvalioApp) getApplicationContext();

        locale = new Locale(AppConfig.baseUrl);
        preferences = new AppPrefs(instance);

        // load must run before its version fields are copied. The build number is the version code
        // formatted as decimal text, so 57 becomes "57".
        DalvalioApp.appConfig.load();
        DalvalioApp.versionName = DalvalioApp.appConfig.versionName;
        DalvalioApp.buildNumber = String.format("%d", DalvalioApp.appConfig.versionCode);
        DalvalioApp.serverKey = DalvalioApp.appConfig.serverKey;

        int sdk = 0;
        // If Build.VERSION.SDK cannot be parsed, sdkVersion stays 0.
        try { sdk = Integer.valueOf(Build.VERSION.SDK); } catch (NumberFormatException ignore){ }
        DalvalioApp.sdkVersion = sdk;

        Logger.enabled = true;
        TimePickerPreference.is24HourView = true;

        broadcaster = new PhraseSource();
        timers = new AchievementNotifier();
        serviceState = new ServiceState();
        heroState = new HeroData();
        userData = new FriendsManager();
        tutorial = new TutorialController();
        ratingPrompt = new RatingPrompt();
        notificationSender = new PushNotifier();
        // The stored cookie is put back into HttpApi before the session state is created, so the
        // first request can reuse the earlier session.
        HttpApi.setCookie(preferences.getCachedValue());
        connectionState = new SessionState();
        // A Handler made without a looper binds to the current thread's looper. In onCreate that
        // is the main thread.
        mainHandler = new Handler();
        CookieSyncManager.createInstance(instance);

        // show toast handler
        BroadcastReceiver toastReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                if(intent.getAction()=="notify_toast" && getTopListener() != null)  {
                    String message = intent.getStringExtra("msg");
                    Toaster.showText(DalvalioApp.getTopListener(), message, Toaster.ToastDuration.Long);
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(toastReceiver,new IntentFilter("notify_toast"));

        Integer prx_value, prx_usr;

        // Server selection: prx_usr 0 uses the stored prx unless it is -1, and 1 forces serverType
        // -2. Values 2 and 3 set serverType 100 with prefixMode 0 and 1. Any other value only
        // resets prefixMode to 0. For example, prx_usr = 3 gives serverType 100 and prefixMode 1.
        prx_value = DalvalioApp.preferences.getInt2("prx"); 
        prx_usr = DalvalioApp.preferences.getInt2("prx_usr");
        
        // apply the stored server selection
        if (prx_usr == 0) {
            if (prx_value != -1) { AppConfig.serverType = prx_value; }
        } else if (prx_usr == 1) {
            AppConfig.serverType = -2;
        } else if (prx_usr == 2) {
            AppConfig.serverType = 100;
            AppConfig.prefixMode = 0;
        } else if (prx_usr == 3) {
            AppConfig.serverType = 100;
            AppConfig.prefixMode = 1;
        } else {
            AppConfig.prefixMode = 0;
        }
        // Created after the server selection is applied.
        cache = new BillingHelper(DalvalioApp.instance, AppConfig.isPaused);

        // The night mode is set once, at process start, from the theme setting.
        if (ThemeManager.is_night_theme()) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    /**
     * Must be balanced by decrementRequests. Only the first outstanding request marks the
     * connection busy and sets reminderScheduled.
     */
    public static void incrementRequests() {
        if (activeRequests == 0) {
            connectionState.setIdle((Boolean) false);
            reminderScheduled = true;
        } 
        activeRequests += 1;
    }

    public static void decrementProgress() {
        // The shared counter is changed inside the lock, but the broadcast is sent outside it.
        synchronized (DalvalioApp.class) { // requests start and end on many threads at once
        remainingSeconds -= 1;
        }
        Intent progressIntent = new Intent("nw_progress");
        LocalBroadcastManager.getInstance(DalvalioApp.instance).sendBroadcast(progressIntent);
    }

    public static void incrementProgress() {
        synchronized (DalvalioApp.class) { // requests start and end on many threads at once
        remainingSeconds += 1;
        }
        Intent progressIntent = new Intent("nw_progress");
        LocalBroadcastManager.getInstance(DalvalioApp.instance).sendBroadcast(progressIntent);
    }

    /**
     * Walks the whole set and keeps the last element, which is the most recently added activity
     * still registered; it returns null when the set is empty. For example, add A, then B, then
     * remove B, and the result is A.
     */
    public static AppCompatActivity getTopListener() {
        AppCompatActivity last = null;
        if (listeners.size() > 0) {
            for (AppCompatActivity element : listeners) {
                last = element;
            }
        } 

        return last;
    }

    public static void removeListener(AppCompatActivity obj) {
        listeners.remove(obj);
    }

    /**
     * When the last outstanding request ends, the idle tasks run in order. The connection is
     * marked idle and friend data is saved before shortcuts are rebuilt from it. The app reminder
     * is then set for "rmnd_d" days on the top activity, and widgets are forced to refresh.
     */
    public static void decrementRequests() {
        activeRequests -= 1;
        if (activeRequests == 0) {
            connectionState.setIdle((Boolean) true);
            userData.saveIfChanged();
            DalvalioApp.updateShortcuts();
            reminderScheduled = false;
            Integer interval = preferences.getInt2("rmnd_d");
            DalvalioApp.scheduleAppReminder(DalvalioApp.getTopListener(), interval);
            forceUpdateWidgets();
        } 
    }

    /**
     * Shared by every schedule method, so removeCallbacks on it cancels whichever delay is
     * pending. Each run starts one HeroUpdateTask.
     */
    private static Runnable forceUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.debug("force update", "exec update");
            new HeroUpdateTask().execute("false", "apd_fup");
        }
    };

    /**
     * Same cancel-then-post pattern with a 60 s delay.
     */
    public static void scheduleMinuteForceUpdate() {
        Logger.debug("force update", "register long");
        mainHandler.removeCallbacks(forceUpdateRunnable);
        mainHandler.postDelayed(forceUpdateRunnable, 60000);
    }

    /**
     * Always cancels the earlier app reminder (request code 2) first, so days <= 0 or a null
     * activity simply turns it off. Otherwise it sets a one-shot alarm days ahead that shows
     * notification id 2.
     */
    public static void scheduleAppReminder(final Activity act, int days) {
        cancelAlarm(act, 2, "gv_app_reminder");
        if (days > 0 && act != null) {
            Resources res = getContext().getResources();
            String msgs[] = res.getStringArray(R.array.app_reminder_messages);
            String pronoun = heroState.getString2("gender");
            // Picks a random message, then swaps each {a|b} pair for b when the hero's gender is
            // "female" and for a otherwise. For example, "{he|she} waits" becomes "she waits" for
            // a female hero.
            final String message = msgs[new Random().nextInt(msgs.length)].replaceAll("\\{([^}^\\|]*?)\\|([^{^\\|]*?)\\}", pronoun != null && pronoun.equals("female") ? "$2" : "$1");
            registerReceiverCompat(act, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    notificationSender.showNotification(message, 2);
                    cancelAlarm(context, 2, "gv_app_reminder");
                    context.unregisterReceiver(this);
                }
            }, "gv_app_reminder");
            Intent intent = new Intent("gv_app_reminder");
            PendingIntent pending = PendingIntent.getBroadcast(act, 2, intent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) act.getSystemService(ALARM_SERVICE);
            // One day is 86400000 ms, so days = 3 gives 259200000 ms.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + days * 86400000, pending);
        } 
    }

    /**
     * FLAG_NO_CREATE returns null when no matching PendingIntent exists. Only the request code 1
     * reminder is checked, not the app reminder.
     */
    public static boolean isReminderScheduled(Context context) {
        Intent intent = new Intent("gv_reminder");
        PendingIntent pending = PendingIntent.getBroadcast(context, 1, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        return pending != null;
    }

    /**
     * Returns false no matter what state the app is in.
     */
    public static boolean isFeatureEnabled() {
        return false;
    }

    /**
     * Returns Boolean.FALSE no matter what state the app is in.
     */
    public static Boolean isFeatureAvailable() {
        return Boolean.FALSE;
    }

    /**
     * On API 23 and later, hashes "an" + the trimmed, lower-cased input + "WO2m" with MD5 into 32
     * lower-case hex digits. Older systems try the telephony device id, then a UUID from the Wi-Fi
     * MAC address, then one from Build field lengths. If MD5 is unavailable, a fixed string is
     * returned.
     */
    public static String computeFallbackHash(String merz) {
        if (Build.VERSION.SDK_INT >= 23) {
            String concat = String.format("an%sWO2m", merz.trim().toLowerCase());
            try {
                byte[] bMD5 = MessageDigest.getInstance("MD5").digest(concat.getBytes());
                BigInteger bi = new BigInteger(1, bMD5);
                String smth = bi.toString(16);
                while (smth.length() < 32) smth = "0" + smth;
                return smth;
            } catch (NoSuchAlgorithmException nsae) {
                nsae.printStackTrace();
            }
            return "kjb32yiuf9238h";
        }
        try {
            TelephonyManager telephonyManager = (TelephonyManager) instance.getSystemService(TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                String deviceId = telephonyManager.getDeviceId();
                if (deviceId != null && deviceId.length() > 0) return deviceId;
            }
        } catch (SecurityException ignore) { }
        {
            WifiManager wlanMgr = (WifiManager) instance.getSystemService(WIFI_SERVICE);
            String wlanId = wlanMgr.getConnectionInfo().getMacAddress();
            if (wlanId != null && wlanId.length() > 0) {
                // The 32-bit string hash goes into the high half of the UUID and the low half is
                // zero.
                UUID uuid = new UUID(wlanId.hashCode(), 0);
                return uuid.toString();
            }
        }
        {
            // "35" followed by the last digit of each of 13 Build field lengths. For example, a
            // BOARD of length 12 contributes '2'.
            String partial = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) + (Build.USER.length() % 10);
            if (partial.length() > 0) {
                UUID uuid = new UUID(partial.hashCode(), 0);
                return uuid.toString();
            }
            return "kjb32yiuf9238h";
        }
    }

    /**
     * Works like computeFallbackHash, but on API 23 and later it also mixes in a device
     * identifier, the model and sdkVersion. The identifier is Build.SERIAL on API 23 to 27 and
     * ANDROID_ID from API 28.
     */
    public static String computeDeviceHash(String merz)
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            String obfuscated = android.os.Build.SERIAL;
            if (Build.VERSION.SDK_INT >= 28) {
                obfuscated = Settings.Secure.getString(DalvalioApp.instance.getContentResolver(), Settings.Secure.ANDROID_ID);
            }

            // The text hashed is "an", the identifier with model and SDK, "_", the trimmed and
            // lower-cased input, then "WO2m". For example, input " Bob " contributes "bob".
            String concat = String.format("an%s_%sWO2m", obfuscated + Build.MODEL + DalvalioApp.sdkVersion.toString(), merz.trim().toLowerCase());
            try {
                byte[] bMD5 = MessageDigest.getInstance("MD5").digest(concat.getBytes());
                BigInteger bi = new BigInteger(1, bMD5);
                String smth = bi.toString(16);
                while (smth.length() < 32) smth = "0" + smth;
                return smth;
            } catch (NoSuchAlgorithmException nsae) {
                nsae.printStackTrace();
            }
            return "kjb32yiuf9238h";
        }
        try {
            TelephonyManager telephonyManager = (TelephonyManager) instance.getSystemService(TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                String deviceId = telephonyManager.getDeviceId();
                if (deviceId != null && deviceId.length() > 0) return deviceId;
            }
        } catch (SecurityException ignore) { }
        {
            WifiManager wlanMgr = (WifiManager) instance.getSystemService(WIFI_SERVICE);
            String wlanId = wlanMgr.getConnectionInfo().getMacAddress();
            if (wlanId != null && wlanId.length() > 0) {
                UUID uuid = new UUID(wlanId.hashCode(), 0);
                return uuid.toString();
            }
        }
        {
            String partial = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) + (Build.USER.length() % 10);
            if (partial.length() > 0) {
                UUID uuid = new UUID(partial.hashCode(), 0);
                return uuid.toString();
            }
            return "kjb32yiuf9238h";
        }
    }

    /**
     * Returns null until onCreate has set instance.
     */
    public static Context getContext() {
        return instance;
    }

    /**
     * On API 26 and later the receiver is registered as exported, so the alarm's broadcast, which
     * is sent through the system, reaches it. Earlier versions use the call without flags.
     */
    public static void registerReceiverCompat(Activity act, BroadcastReceiver receiver, String alarmCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            act.registerReceiver(receiver, new IntentFilter(alarmCode), Context.RECEIVER_EXPORTED);
        } else {
            act.registerReceiver(receiver, new IntentFilter(alarmCode));
        }
    }

    /**
     * Signs the user out locally and keeps only the username, saving it with an empty password. It
     * clears proxy and server choice, notifications, lists, hero and guild data, email, and cached
     * data. Clearing the API key also turns forceUpdateWidgets into a no-op until a key is stored
     * again.
     */
    public static void resetSession(boolean blankEmail) {
        notificationSender.reset();
        String temp = DalvalioApp.preferences.getUsername();
        DalvalioApp.preferences.saveCredentials(temp, "");
        DalvalioApp.preferences.setProxy(0, null);
        timers.initLists();
        serviceState.reset();
        DalvalioApp.preferences.setGcMid(0);
        userData.clear();
        heroState.resetAll();
        heroState.clearGuild();
        DalvalioApp.preferences.removeKey("prx");
        DalvalioApp.preferences.removeKey("prx_usr");
        DalvalioApp.preferences.setEmail(null);
        DalvalioApp.preferences.setEmailRemindedAt(null);
        DalvalioApp.preferences.putBool("diary_i_is_new", false);
        DalvalioApp.preferences.setPasswordMode(false);
        DalvalioApp.preferences.setApiKey("");
        DalvalioApp.dataList = null;
        DalvalioApp.lastUpdated = null;

        // The HTTP cookie and its stored copy are cleared one second later on the calling thread's
        // looper. Until then HttpApi still holds the old cookie.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run()
            {
                HttpApi.setCookie(null);
                DalvalioApp.preferences.setCachedValue("");
            }
        }, 1000);
        // Browser data and cached tab URLs are cleared at once, not after the delay.
        GVBrowser.clearWebData(DalvalioApp.instance);
        GVBrowser.resetUrlState();
        HeroTabsPager.cachedUrl = null;
        HeroTabsPager.cachedAt = null;
    }

    public static void resetTextSize() {
        cachedTextSize = null;
    }

    /**
     * Maps the "enlarged_text" setting: "big" is 18, "normal+" is 16, "normal-" is 12, and
     * anything else is 14. The result stays cached until resetTextSize is called.
     */
    public static Integer getTextSize() {
        if (cachedTextSize == null) {
            String ts = preferences.readString("enlarged_text");
            if (ts.equals("big")) {
                cachedTextSize = 18;
            } else if (ts.equals("normal+")) {
                cachedTextSize = 16;
            } else if (ts.equals("normal-")) {
                cachedTextSize = 12;
            } else {
                cachedTextSize = 14;
            }
        } 
        return cachedTextSize;
    }

    /**
     * Only the exact string "true" counts; null or any other value gives false.
     */
    public static Boolean isStatusBarOnTop() {
        String result = preferences.readString("sb_top");
        if (result != null && result.equals("true")) {
            return true;
        } else {
            return false;
        } 
    }

    // WorkManager (the widgets' updates) starts when first asked for, with the default settings
    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        return new androidx.work.Configuration.Builder().build();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
