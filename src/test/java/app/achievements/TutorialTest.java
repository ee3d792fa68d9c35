package app.achievements;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ru.dalvalio.android4.base.activities.HeroTabsPager;
import ru.dalvalio.android4.base.fragments.RegistrationFragment;
import standin.World;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The new player's tutorial (bubbles over the hero screen, reported to /mob/tutn) and the achievement pop-ups. */
public class TutorialTest extends GameTest {

    /**
     * waitFor does the repeating; each check here first runs the main looper 100 ms forward, so
     * delayed main-thread work such as a bubble appearing gets to run between checks.
     */
    private static void waitTicking(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    /** Registers a new player through the registration tab and follows the program to the hero screen. */
    private HeroTabsPager register() {
        Activity screen = launch();
        View form = fragment(screen, RegistrationFragment.class).getView();
        ((EditText) form.findViewById(R.id.reg_god_name)).setText("Newgod");
        ((EditText) form.findViewById(R.id.reg_password)).setText("secret");
        ((EditText) form.findViewById(R.id.reg_hero_name)).setText("Newbie");
        form.findViewById(R.id.register_button).performClick();
        // Registration can pass through more than one activity; each pass waits until the current
        // one has started another, and next() moves on to it.
        while (!(screen instanceof HeroTabsPager)) {
            final Activity from = screen;
            waitFor("the next screen", () -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
            screen = next(screen);
        }
        return (HeroTabsPager) screen;
    }

    /** Counts the confetti broadcasts (the hero screen shows confetti for each). */
    private static int[] confettiCount() {
        // A one-element array lets the anonymous receiver raise a count the caller keeps reading;
        // the receiver stays registered, and local broadcasts are counted only as the main looper
        // delivers them.
        int[] count = {0};
        LocalBroadcastManager.getInstance(DalvalioApp.getContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                count[0]++;
            }
        }, new IntentFilter("confetti"));
        return count;
    }

    /** The shown view with this text, or null. */
    private static View shownText(View v, String text) {
        // isShown() is false for a view in a hidden subtree, so the whole subtree is skipped;
        // otherwise the search is depth-first and returns the first exact (equals, not contains)
        // match in child order.
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = shownText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The tutorial bubble shown over the screen, or null. */
    private static ViewGroup bubble(Activity a) {
        // The topmost decor child counts as the tutorial overlay only when its class name begins
        // with "x0."; the bubble is that overlay's first child.
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        View top = decor.getChildAt(decor.getChildCount() - 1);
        return top.getClass().getName().startsWith("x0.") ? (ViewGroup) ((ViewGroup) top).getChildAt(0) : null;
    }

    private static String bubbleText(Activity a) {
        ViewGroup b = bubble(a);
        // The bubble's second child holds its text; null when no bubble is shown.
        return b == null ? null : ((TextView) b.getChildAt(1)).getText().toString();
    }

    @Test
    public void newPlayerGetsConfettiAndTheTutorialSkipIsReported() throws Exception {
        // Registered before register() so the confetti sent on reaching the hero screen is
        // counted; the assert below expects exactly one.
        int[] confetti = confettiCount();
        HeroTabsPager hero = register();
        waitTicking("the first bubble", () -> bubble(hero) != null);
        assertEquals("the confetti", 1, confetti[0]);
        assertTrue(bubbleText(hero), bubbleText(hero).startsWith("Welcome, god! Down below lives your hero, who believes in you. He lives his own life"));

        // A tap on the bubble moves the tutorial to its next step.
        bubble(hero).performClick();
        waitTicking("the diary bubble", () -> bubbleText(hero) != null && bubbleText(hero).startsWith("This is your hero's diary"));
        ViewGroup b = bubble(hero);
        b.getChildAt(b.getChildCount() - 1).performClick(); // Skip
        World.Account a = server.account("Newgod");
        waitFor("the skip reported", () -> a.tutorial != null);
        // After a skip the report's "s" is "s", and "t" lists only the first step, "[t1]".
        assertEquals("s", a.tutorial.optString("s"));
        assertEquals("the steps gone through", "[t1]", a.tutorial.optString("t"));
        waitFor("the tutorial over", () -> !DalvalioApp.confettiEnabled);
        assertEquals(null, bubble(hero));
    }

    @Test
    public void tutorialGoneThroughIsReportedFinished() throws Exception {
        HeroTabsPager hero = register();
        World.Account a = server.account("Newgod");
        // The step text holds {shown|target} markup; the regex keeps the part before the bar, so
        // "Press {Encourage|btn} now" becomes "Press Encourage now", the text the bubble shows.
        String encourageStep = hero.getString(R.string.tutorialStep9).replaceAll("\\{([^}|]*)\\|([^}]*)\\}", "$1");
        Set<String> seen = new HashSet<>();
        // At most 40 passes, so a tutorial that never reports stops the loop; waitFor below then
        // decides.
        for (int i = 0; i < 40 && a.tutorial == null; i++) {
            waitTicking("a bubble or the report", () -> bubble(hero) != null || a.tutorial != null);
            if (a.tutorial != null) {
                break;
            }
            String text = bubbleText(hero);
            // A set keeps distinct texts only; the final count of 17 is of different step texts.
            seen.add(text);
            if (text.equals(encourageStep)) {
                // this step waits for a tap on the encourage button it points at
                View overlay = (View) bubble(hero).getParent();
                View target = shownText(hero.getWindow().getDecorView(), hero.getString(R.string.encourageLabel));
                int[] o = new int[2], t = new int[2];
                overlay.getLocationInWindow(o);
                target.getLocationInWindow(t);
                // Both locations are in window coordinates, so their difference places the target
                // inside the overlay; adding half the size gives its centre. Overlay at (0,48),
                // target at (120,500) sized 80×40: x = 120 + 40 = 160, y = 452 + 20 = 472.
                float x = t[0] - o[0] + target.getWidth() / 2f, y = t[1] - o[1] + target.getHeight() / 2f;
                overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
            } else {
                bubble(hero).performClick();
            }
            // Gives the step change 200 ms of main-looper time before the next pass.
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        }
        waitFor("the finish reported", () -> a.tutorial != null);
        assertEquals("f", a.tutorial.optString("s"));
        assertEquals("every step shown once", 17, seen.size());
        assertTrue("the encourage step did not encourage", a.commands.contains("encourage"));
    }

    @Test
    public void achievementsPopUpOverTheHeroScreenAndAreMarkedSeen() throws Exception {
        World.Account god = loggedIn("god", "pass", "Hero");
        // 100 marks an achievement finished; dth at 40 is unfinished, and sk5 is the lower tier of
        // sk5_2.
        god.achievements.put("a10", 100).put("sk5", 100).put("sk5_2", 100).put("dth", 40);
        // Puts the app's first run four days (4 × 86,400,000 ms) back.
        DalvalioApp.preferences.putLong("first_run", System.currentTimeMillis() - 4 * 86400000L);
        int[] confetti = confettiCount();
        HeroTabsPager hero = (HeroTabsPager) launch();

        waitTicking("the pop-up", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("the confetti", 1, confetti[0]);
        Set<String> titles = new HashSet<>();
        titles.add(((TextView) popup.findViewById(R.id.achievementTitle)).getText().toString());
        // a tap shows the next one in the queue
        popup.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        titles.add(((TextView) popup.findViewById(R.id.achievementTitle)).getText().toString());
        // Exactly two titles: sk5 gets no pop-up of its own.
        assertEquals("the new achievements, the lower tier sk5 not shown", Set.of("Gladiator", "Skilled"), titles);

        // shown for three seconds at least, then a tap closes it and the rating prompt follows
        waitFor("the pop-up closed by a tap after its time", () -> {
            // Taps before the pop-up's minimum time do not close it, so the check keeps tapping
            // until one does.
            popup.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
            return !popup.isShowing();
        });
        AlertDialog rating = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull("no rating prompt", rating);
        assertEquals(hero.getString(R.string.RATING_MESSAGE), ((TextView) rating.findViewById(android.R.id.message)).getText().toString());
        // The server learns of the seen achievements only after the pop-ups close, hence the wait.
        waitFor("the achievements marked as seen", () -> god.achievementsSeen.has("a10") && god.achievementsSeen.has("sk5_2"));
        assertTrue("the lower tier marked without a pop-up", god.achievementsSeen.has("sk5"));
        assertTrue("an unfinished one marked", !god.achievementsSeen.has("dth"));
    }
}
