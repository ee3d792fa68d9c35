package app.achievements;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.impl.WorkManagerImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.util.HttpApi;
import ru.dalvalio.android4.base.activities.LaunchActivity;
import standin.GameServer;
import standin.World;

import static org.junit.Assert.fail;

/** Base of the tests: the stand-in game server on a free port, the app started as a phone starts it. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    protected GameServer server;

    @Before
    public void startServer() throws Exception {
        device.AndroidKeyStoreStandIn.install(); // the device's key store, empty
        server = GameServer.start(0);
        AppConfig.host = server.host();
        HttpApi.clearSession();
    }

    @After
    public void stopServer() throws Exception {
        settle(); // the answers still on their way reach this run's screens, not the next run
        server.stop();
        // the screens this run opened end with it: their receivers, timers and tasks stop
        for (org.robolectric.android.controller.ActivityController<? extends Activity> screen : screens) {
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException | AssertionError alreadyGone) {
                // finished or destroyed by the run itself
            }
        }
        freshProcess();
    }

    /** An account on the server, stored in the app as a logged-in player would have it. */
    protected World.Account loggedIn(String god, String password, String hero) {
        World.Account a = server.register(god, password, hero, "male", "male", "");
        DalvalioApp.preferences.saveCredentials(god, password);
        return a;
    }

    private final List<org.robolectric.android.controller.ActivityController<? extends Activity>> screens = new ArrayList<>();

    /** Creates, starts and resumes an activity as Android would; it is closed after the test. */
    protected <A extends Activity> A open(Class<A> cls, Intent intent) {
        org.robolectric.android.controller.ActivityController<A> screen = Robolectric.buildActivity(cls, intent);
        screens.add(screen);
        return screen.setup().get();
    }

    /** Leaves the screen as the back key does: it is paused, stopped and destroyed. */
    protected void close(Activity a) {
        for (org.robolectric.android.controller.ActivityController<? extends Activity> screen : screens) {
            if (screen.get() == a) {
                screen.pause().stop().destroy();
            }
        }
    }

    /** The screen goes to the background, its state saved, as on the home key; it comes back after meanwhile has run. */
    protected void leaveAndComeBack(Activity a, Runnable meanwhile) {
        for (org.robolectric.android.controller.ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
            if (screen.get() == a) {
                screen.pause().saveInstanceState(new android.os.Bundle()).stop();
                meanwhile.run();
                screen.restart().resume();
            }
        }
    }

    /** Starts the program at its launcher activity and follows it to the screen it opens. */
    protected Activity launch() {
        return next(open(LaunchActivity.class, null));
    }

    /** Starts the activity that the given one asked for, as Android would. */
    protected Activity next(Activity from) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            fail(from.getClass().getSimpleName() + " started no activity");
        }
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return idle(open(cls, intent));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static <T> T idle(T t) {
        ShadowLooper.idleMainLooper();
        return t;
    }

    /** Runs the main looper until the condition holds (background requests answer on their own threads). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Lets the app's requests finish: runs the main looper until no request has been in flight for a while. */
    protected static void settle() {
        long quietSince = System.currentTimeMillis(), end = quietSince + 20000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 500) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (DalvalioApp.remainingSeconds != 0) {
                quietSince = System.currentTimeMillis();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The message of the dialog shown last, or null while none (or only a progress dialog) is up. */
    protected static String dialogMessage() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        TextView message = d != null && d.isShowing() ? (TextView) d.findViewById(android.R.id.message) : null;
        // a progress dialog's own message sits in its custom view; the one found here is the alert's, left empty
        return message != null && message.length() > 0 ? message.getText().toString() : null;
    }

    /** The text of the toast shown last (the app's toasts carry their own view). */
    protected static String toastText() {
        android.widget.Toast t = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (t == null) {
            return null;
        }
        List<String> shown = t.getView() != null ? texts(t.getView()) : new ArrayList<String>();
        return shown.isEmpty() ? org.robolectric.shadows.ShadowToast.getTextOfLatestToast() : shown.get(0);
    }

    /** Every text shown in the view tree, in order. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    protected static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** The resumed fragment of the given class. */
    protected static <T extends Fragment> T fragment(Activity a, Class<T> cls) {
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f) && f.isResumed()) {
                return cls.cast(f);
            }
        }
        return null;
    }

    /**
     * The next test's app starts as in a fresh process: the static state the program and its libraries keep is reset
     * (the screens' count, the tutorial flag, WorkManager and LocalBroadcastManager, which hold the old app).
     */
    /**
     * A phone starts a new process for the next run: what lives in static fields dies with this one. The next app
     * installs its own crash handler, gets new local broadcast and work managers (the receivers of this run's screens
     * die with the process), and the screens' static state starts empty.
     */
    static void freshProcess() throws Exception {
        DalvalioApp.confettiEnabled = false;
        DalvalioApp.activeRequests = 0;
        for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
            Field f = WorkManagerImpl.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
        Thread.setDefaultUncaughtExceptionHandler(null);
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        Field lastLogin = app.util.FetchTask.class.getDeclaredField("lastRefresh");
        lastLogin.setAccessible(true);
        lastLogin.set(null, null);
        Field lastPush = HeroRefreshTask.class.getDeclaredField("lastParsedId");
        lastPush.setAccessible(true);
        lastPush.set(null, 0);
        DalvalioApp.dataList = null;
        DalvalioApp.lastUpdated = null;
        DalvalioApp.popover = null;
        DalvalioApp.settingsStore = null;
        app.push.ApiClient.setEnabled(true);
        app.push.ApiClient.clearToken();
        ru.dalvalio.android4.base.activities.GVBrowser.resetUrlState();
        ru.dalvalio.android4.base.dialogs.HintsDialog.clearCache();
        ru.dalvalio.android4.base.fragments.DiaryFragment.webView = null;
        ru.dalvalio.android4.base.fragments.SailMapFragment.mapView = null;
        ru.dalvalio.android4.base.fragments.RoyaleMapFragment.webView = null;
    }
}
