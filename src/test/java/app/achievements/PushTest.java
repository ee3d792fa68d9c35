/*
 * Robolectric tests of the app's push handling, run against a fake game server on which the
 * logged-in account `god` is set up before each test. A push is simulated by starting
 * `PushService` with an intent whose string extras come from key/value pairs. The resulting
 * notification is read back from the shadow `NotificationManager`. Its content intent or actions
 * are then inspected, or fired so that the running hero screen receives them through `newIntent`.
 * Tests that tap must call `launchHero` first, because `tap` hands the intent to the controller
 * kept in `hero`. Other tests cover the push id sent to the server across login and logout, the
 * come-back reminder alarm and the launcher shortcuts.
 */
package app.achievements;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.push.ApiClient;
import app.push.PushService;
import ru.dalvalio.android4.base.activities.FriendMessageActivity;
import ru.dalvalio.android4.base.activities.GVBrowser;
import ru.dalvalio.android4.base.activities.GuildCouncilActivity;
import ru.dalvalio.android4.base.activities.HeroTabsPager;
import ru.dalvalio.android4.base.activities.LaunchActivity;
import ru.dalvalio.android4.base.activities.SettingsActivity;
import ru.dalvalio.android4.base.fragments.LoginFragment;
import standin.Friends;
import standin.World;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Push notifications (a delivered message becomes PushNotifier's notification, and its actions), the device's push id
 * on the server, the reminders and the launcher shortcuts.
 */
public class PushTest extends GameTest {
    /**
     * Server-side account of the player the app is logged in as; tests change its hero, inventory
     * or badge and read back its commands and push ids.
     */
    private World.Account god;
    /**
     * Controller of the running hero screen, set only by `launchHero`; it stays null in tests that
     * never launch, so `tap` cannot be used there.
     */
    private ActivityController<HeroTabsPager> hero;
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test so the push token and enabled flag do not leak from one test to the
     * next.
     */
    @Before
    public void account() {
        // the push SDK stand-in keeps its state between tests: a fresh device
        ApiClient.setEnabled(true);
        // Clearing the token makes the next `getToken` return a fresh one, which the login
        // registration then sends to the server.
        ApiClient.clearToken();
        god = loggedIn("god", "pass", "Hero");
    }

    /** Starts the program and keeps the hero screen it opens, so that it can be left or handed a notification. */
    private HeroTabsPager launchHero() {
        // The launcher's `setup()` runs its whole start, and the intent it starts is replayed to
        // build the hero screen the way the app itself opens it.
        Activity launcher = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        hero = Robolectric.buildActivity(HeroTabsPager.class, Shadows.shadowOf(launcher).getNextStartedActivity()).setup();
        // Lets pending background work and main-looper tasks finish, so the screen has loaded
        // before a push arrives.
        settle();
        return hero.get();
    }

    /** The push SDK delivers a message to the app's push service. */
    static void deliver(String... keyValues) {
        Intent intent = new Intent(PushService.MESSAGE);
        // Arguments are read in key/value pairs; an odd count would make `keyValues[i + 1]` throw
        // `ArrayIndexOutOfBoundsException`.
        for (int i = 0; i < keyValues.length; i += 2) {
            intent.putExtra(keyValues[i], keyValues[i + 1]);
        }
        // Starting the service with the message intent runs the same `onStartCommand` path as a
        // real delivery; the flags are 0 and the start id is 1.
        Robolectric.buildService(PushService.class, intent).create().startCommand(0, 1);
    }

    static ShadowNotificationManager notifications() {
        return Shadows.shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    static Notification shown(int id) {
        // A null result means either that no notification with that id was posted or that it was
        // cancelled since.
        Notification n = notifications().getNotification(id);
        assertNotNull("no notification " + id, n);
        return n;
    }

    static String text(Notification n) {
        // Reads the notification's body text; the tests compare it with the push's `msg` value.
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * Finds an action by comparing its title with the string resource, so the match follows the
     * app's current wording.
     */
    private Notification.Action action(Notification n, int title) {
        List<String> titles = new ArrayList<>();
        // A notification without actions is treated as an empty array, so the failure lists no
        // titles instead of throwing `NullPointerException`.
        for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions) {
            if (a.title.toString().equals(app.getString(title))) {
                return a;
            }
            titles.add(a.title.toString());
        }
        throw new AssertionError("no action " + app.getString(title) + " among " + titles);
    }

    static Intent intentOf(PendingIntent p) {
        return Shadows.shadowOf(p).getSavedIntent();
    }

    /** Taps a notification or one of its actions that opens the hero screen: the running one gets it (singleTop). */
    private void tap(PendingIntent p) throws Exception {
        // Sending without a context records the started activity on the shadow application, where
        // it is read back below.
        p.send();
        Intent started = Shadows.shadowOf((android.app.Application) app).getNextStartedActivity();
        // Fails at once if the tap would open another screen instead of the hero screen.
        assertEquals(HeroTabsPager.class.getName(), started.getComponent().getClassName());
        // Delivering the recorded intent to the existing controller mimics singleTop: the same
        // activity instance receives it rather than a new one.
        hero.newIntent(started);
    }

    /** Types a reply into the notification's inline reply field and sends it. */
    private void reply(Notification n, String text) throws Exception {
        Notification.Action action = action(n, R.string.replyLabel);
        Intent fill = new Intent();
        Bundle results = new Bundle();
        // `addResultsToIntent` keeps only results whose key matches a `RemoteInput` of the action,
        // so this key must be the one the reply action declares, or the app receives no text.
        results.putCharSequence("key_text_reply", text);
        android.app.RemoteInput.addResultsToIntent(action.getRemoteInputs(), fill, results);
        // The fill-in intent's extras are merged into the action's intent, as the system does when
        // the user sends an inline reply.
        action.actionIntent.send(app, 0, fill);
    }

    /** waitFor, also letting the main looper's clock run (the hero screen hands actions to its tabs with delays). */
    private static void waitTicking(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            // Each poll advances the main looper's clock by 100 ms, so work posted with delays
            // runs while the condition is awaited.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    @Test
    public void friendMessageShowsNotificationAndInlineReplyReachesFriend() throws Exception {
        World.Account friend = server.register("Friend", "pass", "Friendly", "male", "male", "");
        Friends.befriend(god, friend);
        // `id` selects the kind of message and `s` becomes the notification id, so the serial 7 is
        // what `shown(7)` looks up.
        deliver("id", "m", "f", "Friend", "msg", "Friend: are you there?", "s", "7");

        Notification n = shown(7);
        assertEquals("Friend: are you there?", text(n));
        Intent open = intentOf(n.contentIntent);
        assertEquals(FriendMessageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Friend", open.getStringExtra("friend_name"));

        reply(n, "Yes, at the arena");
        // Polls because the reply is sent to the server asynchronously after the action intent
        // fires.
        waitFor("the reply on the server", () -> friend.social.messages.size() == 1);
        assertEquals("god", friend.social.messages.get(0).from);
        assertEquals("Yes, at the arena", friend.social.messages.get(0).text);
        // The notification is expected to close only after the reply has gone out, hence a second
        // wait.
        waitFor("the notification closed", () -> notifications().getNotification(7) == null);
    }

    @Test
    public void guildCouncilMessageOpensTheCouncilAndInlineReplyPostsThere() throws Exception {
        Friends.Guild knights = new Friends.Guild("Knights");
        Friends.join(god, knights, false);
        // The hero screen has to be running so that the council reply action has an app state to
        // act on.
        launchHero();
        deliver("id", "gcm", "msg", "Council: we meet at dawn", "s", "8");

        Notification n = shown(8);
        Intent open = intentOf(n.contentIntent);
        assertEquals(GuildCouncilActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Knights", open.getStringExtra("guild_name"));

        reply(n, "I will be there");
        waitFor("the reply in the council", () -> knights.posts.size() == 1);
        assertEquals("I will be there", knights.posts.get(0).text);
    }

    @Test
    public void challengeOffersAcceptAndRejectToTheDiary() throws Exception {
        launchHero();
        deliver("id", "cf", "chf_by", "Friend", "msg", "Friend challenges your hero to a duel", "s", "9");

        Notification n = shown(9);
        // Only the reject intent carries a `chf_response` value, while accept is told apart by its
        // action string and carries who challenged.
        Intent reject = intentOf(action(n, R.string.rejectLabel).actionIntent);
        assertEquals("cf_reject", reject.getStringExtra("chf_response"));
        Intent accept = intentOf(action(n, R.string.acceptLabel).actionIntent);
        assertEquals("chf_action_accept", accept.getAction());
        assertEquals("Friend", accept.getStringExtra("chf_by"));

        // the answer goes to the diary, which sends it
        tap(action(n, R.string.acceptLabel).actionIntent);
        // Page 1 of the pager is the diary; the check passes only once the tab switch posted with
        // delays has run.
        waitTicking("the diary tab shown for the answer", () -> hero.get().<ViewPager2>findViewById(R.id.pager).getCurrentItem() == 1);
    }

    @Test
    public void itemNotificationActivatesTheArtifact() throws Exception {
        // `activate_by_user` and `needs_godpower` 0 make the artifact activatable, and its
        // description is what the prompt must show.
        god.inventory.put("magic ball", new org.json.JSONObject().put("activate_by_user", true).put("needs_godpower", 0)
                .put("description", "A ball that glows."));
        launchHero();
        deliver("id", "gi", "artifact", "magic ball", "msg", "Your hero found a magic ball", "s", "10");

        tap(action(shown(10), R.string.activateArtifactLabel).actionIntent);
        waitTicking("the activation prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String prompt = Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The prompt counts as the artifact's only if it includes the server's description.
        assertTrue(prompt, prompt.contains("A ball that glows."));
    }

    @Test
    public void heroDeathOffersResurrect() throws Exception {
        launchHero();
        // the hero dies while the app still holds it alive: the push's hero state decides
        god.hero.put("health", 0);
        deliver("id", "hd", "msg", "Your hero has died", "s", "11");

        synchronized (Friends.class) { // the stand-in answers the hero state under this lock: the answer comes late
            // The tap and a ten-second run of the main looper happen while the lock is held, so
            // the screen's delayed steps run before any hero state arrives.
            tap(action(shown(11), R.string.resurrectLabel).actionIntent);
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        }
        // Leaving the lock lets the held answer through; only then can the resurrect command reach
        // the server.
        waitTicking("the resurrect command on the server", () -> god.commands.contains("resurrect"));
    }

    @Test
    public void signNotificationSendsTheSign() throws Exception {
        launchHero();
        deliver("id", "sgn", "sign_id", "3", "msg", "A sign is ready", "s", "12");

        tap(action(shown(12), R.string.sendSignLabel).actionIntent);
        waitTicking("the sign command on the server", () -> god.commands.contains("sign"));
    }

    @Test
    public void forumReplyOpensThePost() {
        deliver("id", "fm", "tid", "41", "pid", "907", "msg", "A reply in your topic", "s", "13");

        Intent open = intentOf(shown(13).contentIntent);
        assertEquals(GVBrowser.class.getName(), open.getComponent().getClassName());
        // Worked example: topic `tid` 41 and post `pid` 907 give the path
        // `/forums/redirect_to_post/41?post=907` on the configured scheme and host.
        assertEquals(AppConfig.scheme + "://" + AppConfig.getHost() + "/forums/redirect_to_post/41?post=907", open.getStringExtra("URL"));
    }

    @Test
    public void fightNotificationRefreshesTheHeroScreen() throws Exception {
        launchHero();
        deliver("id", "af", "msg", "The arena fight has begun", "s", "14");
        Notification n = shown(14);
        // Fight notifications are posted with high priority, unlike the ordinary messages.
        assertEquals(Notification.PRIORITY_HIGH, n.priority);
        assertTrue(intentOf(n.contentIntent).getBooleanExtra("refresh", false));

        // Changed after the push arrived, so 77 can only reach the app through the refresh that
        // the tap triggers.
        god.hero.put("godpower", 77);
        tap(n.contentIntent);
        // The content intent's `refresh` extra makes the hero screen fetch the state again; the
        // wait ends when the app's copy shows 77.
        waitFor("the hero state refreshed", () -> Integer.valueOf(77).equals(DalvalioApp.heroState.getInt("godpower")));
    }

    @Test
    public void fightAvailableReminderOffersTheFight() throws Exception {
        deliver("id", "aav", "msg", "The arena is open", "s", "15");

        Notification n = shown(15);
        // The reminder is posted on its own channel, `Xav`, with the reminder category.
        assertEquals("Xav", n.getChannelId());
        assertEquals(Notification.CATEGORY_REMINDER, n.category);
        Intent go = intentOf(action(n, R.string.aavActionLabel).actionIntent);
        // The action does not open a screen; it sends an action string with the message kind
        // `aav`.
        assertEquals("send_t_x", go.getAction());
        assertEquals("aav", go.getStringExtra("send_to_x"));
    }

    @Test
    public void dismissedNotificationClearsTheServersBadge() throws Exception {
        launchHero();
        // A badge count the server keeps; dismissing a notification must reset it.
        god.pushBadge = 3;
        deliver("id", "m", "f", "Friend", "msg", "Friend: hi", "s", "16");

        // Sending the delete intent is what the system does when the user swipes the notification
        // away.
        shown(16).deleteIntent.send();
        waitFor("the badge cleared", () -> god.pushBadge == 0);
    }

    @Test
    public void notificationIdsComeFromTheMessageTime() {
        // no serial: the id is the message time in seconds
        deliver("id", "it", "msg", "A gift for your hero", "t", "1767225600");
        // With no `s` in the message, the numeric `t` value itself becomes the notification id.
        assertEquals("A gift for your hero", text(shown(1767225600)));
        // a time the app cannot read still shows the message
        deliver("id", "it", "msg", "Another gift", "t", "tomorrow");
        // An unparsable `t` must not throw; the notification is shown under the hash code of a
        // fixed string instead.
        assertEquals("Another gift", text(shown("gv_proit".hashCode())));
    }

    @Test
    public void aMessageIsShownOnceAndClearClosesTheOlderOnes() {
        deliver("id", "m", "f", "Friend", "msg", "Friend: hi", "s", "21");
        // Cancelling stands for the user dismissing it; the second delivery with the same serial
        // must not show it again, so the app remembers serials it has shown.
        app.getSystemService(NotificationManager.class).cancel(21);
        deliver("id", "m", "f", "Friend", "msg", "Friend: hi", "s", "21");
        assertNull("the same message shown again", notifications().getNotification(21));

        deliver("id", "it", "msg", "A gift", "s", "22");
        deliver("id", "hd", "msg", "Your hero has died", "s", "24");
        // A `clr` with serial 23 closes the one with the lower serial, 22, and keeps 24, which
        // came after it.
        deliver("id", "clr", "s", "23");
        assertNull("read on another device, still shown", notifications().getNotification(22));
        assertNotNull("a newer one closed", notifications().getNotification(24));
    }

    @Test
    public void pushIdRegisteredAtLoginAndDroppedAtLogout() throws Exception {
        launchHero();
        // The login at `launchHero` sent this token to the server under the key `gcm_id`.
        String token = ApiClient.getToken();
        assertEquals("the login registers this device's push id", token, god.pushIds.get("gcm_id"));

        // the push SDK hands the app a new token: the server gets it in place of the old one
        ApiClient.clearToken();
        // After the clear, `getToken` returns a different value; the service is told about it just
        // as the push SDK would.
        Intent newToken = new Intent(PushService.NEW_TOKEN).putExtra("token", ApiClient.getToken());
        Robolectric.buildService(PushService.class, newToken).create().startCommand(0, 1);
        waitFor("the new push id on the server", () -> ApiClient.getToken().equals(god.pushIds.get("gcm_id")));

        // log out from the settings
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0)).findPreference("logout").performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Logout clears the push id kept in the app's preferences, removes it from the server and
        // leaves the SDK without a token.
        waitFor("the push id dropped by the app", () -> DalvalioApp.preferences.getGcmId().isEmpty());
        assertTrue("the server still pushes to the logged-out device", god.pushIds.isEmpty());
        assertNull("the push SDK still hands out a token", ApiClient.getToken());
        settle();

        // the next login registers the device again (the logout's own start of the login screen is left aside)
        while (Shadows.shadowOf((android.app.Application) app).getNextStartedActivity() != null) {
        }
        // Starts the program afresh, which now shows the login form because the account was logged
        // out.
        Activity login = launch();
        LoginFragment form = fragment(login, LoginFragment.class);
        ((EditText) form.getView().findViewById(R.id.password)).setText("pass");
        form.getView().findViewById(R.id.login_button).performClick();
        waitFor("the hero screen", () -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(HeroTabsPager.class, next(next(login)).getClass());
        // Registration follows the login asynchronously, so the test waits before comparing it
        // with the new token.
        waitFor("the push id registered again", () -> god.pushIds.get("gcm_id") != null);
        assertEquals(ApiClient.getToken(), god.pushIds.get("gcm_id"));
    }

    @Test
    public void leavingTheAppSchedulesTheComeBackReminder() throws Exception {
        god.hero.put("gender", "female");
        // The reminder delay preference is in days; 3 here should give an alarm 3 × 86,400,000 ms
        // ahead.
        DalvalioApp.preferences.putInt("rmnd_d", 3);
        launchHero();
        // Pausing and stopping the hero screen is how leaving the app is simulated.
        hero.pause().stop();

        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull("no reminder scheduled", alarm);
        // The alarm must fire 259,200,000 ms after now, with 1,000 ms of tolerance for the time
        // the test takes.
        assertEquals(3 * 86400000L, alarm.triggerAtTime - android.os.SystemClock.elapsedRealtime(), 1000);
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();

        // The reminder's notification always uses id 599.
        String message = text(shown(599));
        List<String> female = new ArrayList<>();
        for (String m : app.getResources().getStringArray(R.array.app_reminder_messages)) {
            // Each `{a|b}` choice in the texts is replaced by its second alternative, e.g.
            // `{he|she} waits` becomes `she waits`, which is the form for a heroine.
            female.add(m.replaceAll("\\{([^}|]*)\\|([^}]*)\\}", "$2"));
        }
        assertTrue("not a come-back text for a heroine: " + message, female.contains(message));
    }

    @Test
    public void leavingTheAppUpdatesTheLauncherShortcuts() throws Exception {
        // Joining a guild is what brings the guild council shortcut onto the list.
        Friends.Guild knights = new Friends.Guild("Knights");
        Friends.join(god, knights, false);
        launchHero();
        hero.pause().stop();

        List<String> ids = new ArrayList<>();
        for (ShortcutInfo s : app.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            ids.add(s.getId());
        }
        // The order counts: the guild council shortcut comes before forum subscriptions.
        assertEquals(Arrays.asList("gc_", "forum_subs"), ids);
    }
}
