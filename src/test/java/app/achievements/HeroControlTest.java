/*
 * Tests the hero screen against the server: the hero data and its refreshes, the themes, and every
 * command on the Control tab. player() registers and logs in an account and sets hero fields on
 * the server. control() starts the launcher, builds HeroTabsPager from the intent the launcher
 * asks for, and selects the Control tab. Tests then tap the texts shown there and check the
 * toasts, dialogs, the server's hero fields, its commands and diary, and the tab as it is redrawn.
 * Refreshes and the updates that follow commands are scheduled with delays, so tests move the main
 * looper's clock on explicitly.
 */
package app.achievements;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GodVoiceEdit;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.dalvalio.android4.base.activities.HeroTabsPager;
import ru.dalvalio.android4.base.activities.LaunchActivity;
import ru.dalvalio.android4.base.fragments.DiaryFragment;
import ru.dalvalio.android4.base.fragments.HeroControlFragment;
import ru.dalvalio.android4.base.themes.DayTheme;
import ru.dalvalio.android4.base.themes.NightTheme;
import standin.World;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The hero screen (HeroTabsPager), the hero state and its refreshes, the themes, and the jobs of the Control tab. */
public class HeroControlTest extends GameTest {
    /**
     * Kept as a controller so that tests can pause, restart or send a new intent to the screen. It
     * is built directly rather than through open().
     */
    private ActivityController<HeroTabsPager> screen;
    private World.Account account;

    /** A phone whose settings hold the night theme when the app starts. */
    public static class NightPhone extends DalvalioApp {
        @Override
        public void onCreate() {
            // commit() writes synchronously, so the night theme is already stored when
            // super.onCreate() runs.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("theme", "night").commit();
            super.onCreate();
        }
    }

    /** A logged-in player whose hero gets the given fields on the server. */
    private World.Account player(Object... heroFields) throws JSONException {
        // Fields come as name, value pairs; for example, player("level", 10, "godpower", 60) puts
        // level=10 and godpower=60. Every even position must be a String.
        account = loggedIn("god", "pass", "Hero");
        for (int i = 0; i < heroFields.length; i += 2) {
            account.hero.put((String) heroFields[i], heroFields[i + 1]);
        }
        return account;
    }

    /** Starts the program and opens the Control tab as the player would. */
    private HeroControlFragment control() {
        // The launcher is set up only to capture the intent it starts; the hero screen is then
        // built from that intent with whatever extras it carries.
        Intent next = Shadows.shadowOf(Robolectric.buildActivity(LaunchActivity.class).setup().get()).getNextStartedActivity();
        screen = Robolectric.buildActivity(HeroTabsPager.class, next).setup();
        settle();
        return controlTab();
    }

    /**
     * Tab 0 is Control, as the tab order checked in heroScreenShowsTheHeroFromTheServer shows.
     */
    private HeroControlFragment controlTab() {
        ((TabLayout) screen.get().findViewById(R.id.tabs)).getTabAt(0).select();
        settle();
        HeroControlFragment control = fragment(screen.get(), HeroControlFragment.class);
        // fragment() returns only a resumed fragment, so a Control tab that has not come up yet
        // fails here with a clear message.
        if (control == null) {
            fail("the Control tab is not shown");
        }
        return control;
    }

    private static List<String> shown(HeroControlFragment control) {
        return texts(control.getView());
    }

    /** The shown view with this text, as the player sees and taps it. */
    private static View view(HeroControlFragment control, String text) {
        View v = find(control.getView(), text);
        if (v == null) {
            fail("\"" + text + "\" is not shown; the tab shows " + shown(control));
        }
        return v;
    }

    /**
     * Depth-first search for an exact text match. A hidden view is skipped together with its whole
     * subtree, and the first match in child order wins.
     */
    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void tap(HeroControlFragment control, String text) {
        view(control, text).performClick();
        settle();
    }

    /** The text of the toast shown last (the app's toasts carry their own view). */
    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // A toast with its own view gives the first visible text in that view; otherwise the text
        // Robolectric recorded for the toast is used.
        return t == null ? null : t.getView() != null ? texts(t.getView()).get(0) : ShadowToast.getTextOfLatestToast();
    }

    private static void waitForToast(String text) {
        // Commands answer on background threads, so this polls for up to 60 s. The failure message
        // also names the last toast, to show what came instead.
        waitFor("the toast \"" + text + "\" (last: " + toast() + ")", () -> text.equals(toast()));
    }

    /** The dialog shown now; fails when none is. */
    private static AlertDialog dialog(String message) {
        // Fails unless the latest alert is showing and shows exactly this message, so a wrong
        // dialog is caught before any button is pressed.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d == null || !d.isShowing()) {
            fail("no dialog is shown; wanted \"" + message + "\"");
        }
        assertEquals(message, ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        return d;
    }

    private static void answer(AlertDialog d, int button) {
        d.getButton(button).performClick();
        settle();
    }

    /** Lets the update that a god command schedules (3 s later) come and the godpower bar settle. */
    private static void updated() {
        // The order matters: 3 s of looper time releases the delayed update, settle() waits for
        // its request to finish, and one more second runs what is posted after the reply.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        settle();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private void assertDiary(String line) {
        // Matched against the whole diary as a string, so any entry that contains the line passes.
        assertTrue("the server's diary lacks \"" + line + "\": " + account.diary, account.diary.toString().contains(line));
    }

    // ---- the hero screen and the hero state

    @Test
    public void heroScreenShowsTheHeroFromTheServer() throws Exception {
        player("godpower", 70);
        account.heroReply.put("ft", new JSONObject().put("t", 1)); // kept only while a balloon is open: no crash
        HeroControlFragment control = control();
        HeroTabsPager hero = screen.get();
        // Once shown, the hero screen must be the app's top listener.
        assertEquals(hero, DalvalioApp.getTopListener());
        List<String> tabs = new ArrayList<>();
        TabLayout tabLayout = hero.findViewById(R.id.tabs);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabs.add(tabLayout.getTabAt(i).getText().toString());
        }
        assertEquals("[Control, Diary, Hero, Inventory, Friends, Pantheons, Charges, Menu]", tabs.toString());
        // The godpower of 70 set on the server is shown as "70%".
        assertTrue(shown(control).toString(), shown(control).contains("70%"));
        assertEquals("Hero", DalvalioApp.heroState.getHeroName());
        tabLayout.getTabAt(1).select();
        settle();
        assertTrue(texts(fragment(hero, DiaryFragment.class).getView()).contains("Hero set out from Dalvalio to see the world."));
    }

    @Test
    public void pullToRefreshShowsTheNewState() throws Exception {
        player();
        HeroControlFragment control = control();
        // With no godpower set, the server's default shows as 50%.
        assertTrue(shown(control).contains("50%"));
        account.hero.put("godpower", 80);
        // onRefresh() is called directly in place of a swipe; the spinner must already be on
        // before settle() lets the request finish.
        control.onRefresh();
        assertTrue("the spinner shows while the hero loads", ((SwipeRefreshLayout) control.getView().findViewById(R.id.swipeRefresh)).isRefreshing());
        settle();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(shown(control).toString(), shown(control).contains("80%"));
        assertFalse(((SwipeRefreshLayout) control.getView().findViewById(R.id.swipeRefresh)).isRefreshing());
    }

    @Test
    public void periodicRefreshKeepsRunning() throws Exception {
        player();
        HeroControlFragment control = control();
        // Half a minute passes before the push, so the next checks show that the refresh timer
        // restarts after the push.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        // a push brings a hero update by its serial; the periodic refresh goes on after it
        screen.newIntent(new Intent(screen.get(), HeroTabsPager.class).putExtra("serial", "7"));
        settle();
        account.hero.put("godpower", 70);
        // A full minute after the push, the periodic refresh fetches the hero again and shows 70%;
        // one more minute gives 90%.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        settle();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue("refreshed a minute after the push: " + shown(control), shown(control).contains("70%"));
        account.hero.put("godpower", 90);
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        settle();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue("refreshed again a minute later: " + shown(control), shown(control).contains("90%"));
    }

    @Test
    @Config(application = NightPhone.class)
    public void themeAndNightModeFollowTheSettings() throws Exception {
        player();
        HeroControlFragment control = control();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(NightTheme.text_color(), ((TextView) view(control, "Godpower")).getCurrentTextColor());
        // the player picks the day theme in the settings and comes back to the hero screen
        DalvalioApp.preferences.putString("theme", "day");
        // The new theme is stored only in the preferences; nothing tells the screen, which must
        // notice it when it comes back.
        DalvalioApp.isConnected = true;
        HeroTabsPager night = screen.get();
        screen.pause().stop();
        screen.restart().start().resume();
        settle();
        // The restart recreates the activity, so the controller now holds a different instance.
        assertTrue("the hero screen is made again in the new theme", screen.get() != night);
        // controlTab() is called again because the earlier fragment belonged to the night-theme
        // activity.
        assertEquals(DayTheme.text_color(), ((TextView) view(controlTab(), "Godpower")).getCurrentTextColor());
    }

    @Test
    public void changesArrivingTogetherAreAllSeen() throws Exception {
        player("dir", "north");
        HeroControlFragment control = control();
        final List<Intent> updates = new ArrayList<>();
        // The receiver is registered after the first load, so only broadcasts from the refresh
        // below are counted.
        LocalBroadcastManager.getInstance(screen.get()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(intent);
            }
        }, new IntentFilter("hero_update"));
        // the hero moves, joins a guild and the royale map changes in one update
        account.hero.put("dir", "south").put("clan", "Owls").put("nb", "b2");
        // The three changes arrive in one reply. They must come as one broadcast that carries both
        // the distance and r_map extras; -1 means an extra is missing.
        control.onRefresh();
        settle();
        assertEquals(1, updates.size());
        assertEquals("distance", 1, updates.get(0).getIntExtra("distance", -1));
        assertEquals("royale map", 1, updates.get(0).getIntExtra("r_map", -1));
        // Joining a guild clears the stored last-message id.
        assertNull("the guild's last message is asked again", DalvalioApp.heroState.gcMid);
    }

    @Test
    public void aNewFightStartsWithoutTheLastFightsLog() throws Exception {
        player("arena_fight", true, "fight_type", "arena");
        // heroReply adds fields to the reply itself: the first fight starts with one log entry.
        account.heroReply.put("arena_fight_log", new JSONArray().put(new JSONObject().put("time", "10:00").put("msg", "Old blow")));
        HeroControlFragment control = control();
        assertEquals(1, DalvalioApp.heroState.arenaFightLog.size());
        account.hero.put("arena_fight", false);
        account.heroReply.remove("arena_fight_log");
        // A refresh with no fight comes between the two fights; then the second fight's reply
        // carries no log at all.
        control.onRefresh();
        settle();
        account.hero.put("arena_fight", true).put("fight_type", "arena");
        controlTab().onRefresh();
        settle();
        assertTrue("the new fight shows the old one's log: " + DalvalioApp.heroState.arenaFightLog,
                DalvalioApp.heroState.arenaFightLog.isEmpty());
    }

    // ---- the Control tab

    @Test
    public void sendAVoice() throws Exception {
        player();
        HeroControlFragment control = control();
        // The voice editor's first child is its text field.
        GodVoiceEdit voice = control.getView().findViewById(R.id.godVoiceEdit);
        ((EditText) voice.getChildAt(0)).setText("Go north");
        // The limit is 120 characters, so "Go north", which has 8, leaves 112.
        assertTrue("the counter shows what is left", shown(control).contains("112"));
        tap(control, "Send");
        waitForToast("The hero heard your voice.");
        assertDiary("Go north");
        // After a voice is sent, the editor stays disabled.
        assertFalse("one voice at a time", voice.isEnabled());
    }

    @Test
    public void voiceTooLongOrEmpty() throws Exception {
        player();
        HeroControlFragment control = control();
        GodVoiceEdit voice = control.getView().findViewById(R.id.godVoiceEdit);
        StringBuilder tooLong = new StringBuilder();
        // 121 characters, one over the limit, so the counter shows -1.
        while (tooLong.length() < 121) {
            tooLong.append("a");
        }
        ((EditText) voice.getChildAt(0)).setText(tooLong);
        assertTrue(shown(control).contains("-1"));
        tap(control, "Send");
        assertEquals("The voice is too long: 121 characters (at most 120)", toast());
        // The long voice is refused in the app, so no command reaches the server.
        assertTrue("nothing is sent", account.commands.isEmpty());
        ((EditText) voice.getChildAt(0)).setText("");
        // The empty voice goes through the toast wait; the editor must still be usable afterwards.
        tap(control, "Send");
        waitForToast("The voice was empty.");
        assertTrue("the voice can be sent again", voice.isEnabled());
    }

    @Test
    public void encourageAndPunish() throws Exception {
        player();
        HeroControlFragment control = control();
        tap(control, "Encourage");
        waitForToast("The hero is encouraged.");
        // Each command takes 25 points: 50 to 25 with Encourage, then 25 to 0 with Punish.
        assertEquals(25, account.hero.getInt("godpower"));
        assertDiary("Hero felt blessed");
        updated();
        assertTrue(shown(control).toString(), shown(control).contains("25%"));
        tap(control, "Punish");
        waitForToast("The hero is punished.");
        assertEquals(0, account.hero.getInt("godpower"));
        updated();
        assertTrue(shown(control).contains("0%"));
        // contains() on the list compares whole texts, so only a button showing exactly
        // "Encourage" counts.
        assertFalse("not enough godpower: no encourage or punish", shown(control).contains("Encourage"));
    }

    @Test
    public void encourageConfirmedAndRefused() throws Exception {
        player();
        // Set before control() so the app reads it when the tab first comes up.
        PreferenceManager.getDefaultSharedPreferences(DalvalioApp.getContext()).edit().putBoolean("need_control_action_confirmation", true).commit();
        HeroControlFragment control = control();
        tap(control, "Encourage");
        answer(dialog("Encourage the hero? It costs a quarter of your godpower."), AlertDialog.BUTTON_NEGATIVE);
        assertTrue("cancelled: nothing is sent", account.commands.isEmpty());
        // meanwhile the godpower went elsewhere: the server refuses
        account.hero.put("godpower", 10);
        tap(control, "Encourage");
        answer(dialog("Encourage the hero? It costs a quarter of your godpower."), AlertDialog.BUTTON_POSITIVE);
        waitForToast("Not enough godpower.");
        assertEquals(10, account.hero.getInt("godpower"));
        // After the refusal the button is enabled again, and the godpower on the server is
        // unchanged.
        assertTrue("the button works again", view(control, "Encourage").isEnabled());
    }

    @Test
    public void thirdAction() throws Exception {
        // With these fields the tab offers Miracle, and it costs 50 of the 60 godpower.
        player("temple_completed_at", "2024-05-01", "godpower", 60);
        HeroControlFragment control = control();
        tap(control, "Miracle");
        waitForToast("A miracle happened to Hero.");
        assertEquals(10, account.hero.getInt("godpower"));
    }

    @Test
    public void resurrectADeadHero() throws Exception {
        // At zero health the tab offers Resurrect and hides Encourage; resurrecting sets health to
        // 40 on the server.
        player("health", 0);
        HeroControlFragment control = control();
        assertFalse(shown(control).contains("Encourage"));
        tap(control, "Resurrect");
        waitForToast("Hero rose from the dead.");
        assertEquals(40, account.hero.getInt("health"));
        updated();
        assertFalse(shown(control).contains("Resurrect"));
        assertTrue(shown(control).contains("Encourage"));
    }

    @Test
    public void leaveTheShop() throws Exception {
        // A t_cmd of 2 shows "Leave the shop" and hides the voice; the command drops it to 1 on
        // the server.
        player("t_cmd", 2);
        HeroControlFragment control = control();
        assertFalse("no voice while trading", shown(control).contains("Send"));
        tap(control, "Leave the shop");
        waitForToast("Hero closed the shop.");
        assertEquals(1, account.hero.getInt("t_cmd"));
        updated();
        assertFalse(shown(control).contains("Leave the shop"));
        assertTrue(shown(control).contains("Send"));
    }

    @Test
    public void sendToTheArenaAndSeeTheCoolDown() throws Exception {
        // Sending to the arena costs 50 of the 60 godpower, and the tab then shows a one-hour
        // cooldown.
        player("level", 10, "godpower", 60);
        HeroControlFragment control = control();
        tap(control, "Send to arena");
        waitForToast("Hero set off to the arena.");
        assertEquals(10, account.hero.getInt("godpower"));
        updated();
        assertTrue(shown(control).toString(), shown(control).contains("Arena in 1 h 0 min"));
        assertFalse(shown(control).contains("Send to arena"));
    }

    @Test
    public void fightCheckAsksOrRefuses() throws Exception {
        // Health of 10 makes the app ask before a sail. The neutral button only sets a reminder;
        // the positive one sends the hero, and the server sets s_send_after to 3600.
        player("health", 10, "godpower", 100);
        HeroControlFragment control = control();
        String ask = "Hero is badly wounded. Send him to the sea anyway?";
        tap(control, "Send to sail");
        answer(dialog(ask), AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Reminder set", toast());
        assertTrue("only reminded: nothing is sent", account.commands.isEmpty());
        tap(control, "Send to sail");
        answer(dialog(ask), AlertDialog.BUTTON_POSITIVE);
        waitForToast("Hero set off to the sea.");
        assertEquals(3600, account.hero.getInt("s_send_after"));
        // the royale: the server finds too little godpower
        account.hero.put("godpower", 20);
        tap(control, "Send to royale");
        answer(dialog("Sending the hero to the royale takes 50% of godpower."), AlertDialog.BUTTON_POSITIVE);
        // Even after the royale dialog is confirmed with only 20 godpower, the command list holds
        // just the sail command.
        assertEquals("[to_sail]", account.commands.toString());
    }

    @Test
    public void sendToTheDungeon() throws Exception {
        // The wood count is carried into the dialog's text: "3 logs of wood".
        player("wood_cnt", 3, "godpower", 60);
        HeroControlFragment control = control();
        tap(control, "Send to dungeon");
        answer(dialog("Send Hero to the dungeon? The 3 logs of wood he carries stay behind."), AlertDialog.BUTTON_POSITIVE);
        waitForToast("Hero set off to the dungeon.");
        updated();
        assertTrue(shown(control).toString(), shown(control).contains("Dungeon in 1 h 0 min"));
    }

    @Test
    public void accumulateAndRestoreGodpower() throws Exception {
        // Charging takes all 100 godpower and puts 1 charge into the accumulator; restoring gives
        // the 100 back and empties it.
        player("level", 3, "godpower", 100);
        HeroControlFragment control = control();
        assertTrue(shown(control).contains("Accumulator is empty"));
        tap(control, "Charge accumulator");
        waitForToast("The god put a charge into the accumulator.");
        assertEquals(0, account.hero.getInt("godpower"));
        updated();
        assertTrue(shown(control).toString(), shown(control).contains("Accumulator: 1"));
        tap(control, "Restore from accumulator");
        waitForToast("The god took a charge from the accumulator.");
        assertEquals(100, account.hero.getInt("godpower"));
        assertEquals(0, account.hero.getDouble("accumulator"), 0);
    }

    @Test
    public void blessTheHero() throws Exception {
        // bla set to true with an empty bld offers Bless.
        player("bla", true, "bld", "");
        HeroControlFragment control = control();
        tap(control, "Bless");
        answer(dialog("Bless Hero for a day?"), AlertDialog.BUTTON_POSITIVE);
        waitForToast("Hero felt a blessing.");
        updated();
        assertTrue(shown(control).toString(), shown(control).contains("Hero is blessed for a day."));
        // Whole-text match: the "Hero is blessed for a day." line does not count as "Bless".
        assertFalse(shown(control).contains("Bless"));
    }
}
