/*
 * Tests the settings screen reached from the hero's Menu tab, covering both its main and
 * notification parts and the fingerprint login it enables. The @Before step clears the settings
 * screen's load time and logs in an account with an e-mail address. The @After step puts back the
 * static app values the tests change, which would otherwise carry over into the next test. Most
 * tests follow one path: launch, open the settings through the Menu tab, click a preference or
 * fill its dialog, settle, and then check the server's account record and the preference
 * summaries. The helpers at the end drive tabs, RecyclerView rows, and the dialogs of list and
 * text preferences.
 */
package app.achievements;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.Arrays;

import ru.dalvalio.android4.base.activities.HeroTabsPager;
import ru.dalvalio.android4.base.activities.SettingsActivity;
import ru.dalvalio.android4.base.fragments.LoginFragment;
import ru.dalvalio.android4.base.s_fragments.MainSettingsFragment;
import ru.dalvalio.android4.base.s_fragments.NotificationSettingsFragment;
import ru.dalvalio.android4.base.themes.NightTheme;
import ru.dalvalio.android4.base.themes.ThemeManager;
import standin.World;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The settings, the notification settings and the fingerprint login, from the Menu tab's "Settings". */
public class SettingsTest extends GameTest {
    /**
     * The account record on the server; tests edit its e-mail and settings before opening screens
     * and read the app's changes back from it.
     */
    World.Account god;

    @Before
    public void account() {
        // the settings screen keeps what it loaded for a minute; each test has its own server
        SettingsActivity.lastSettingsLoad = null;
        god = loggedIn("god", "pass", "Hero");
        // Set on the server record after registration, so the profile shows it as an unconfirmed
        // address.
        god.email = "god@example.org";
    }

    @After
    public void appSettingsBack() {
        // These are static, so they outlive the test: the server choice and prefix mode go back to
        // the values that withoutConnectionTheSettingsSayItAndKeepTheirValues checks as "the
        // server in use".
        AppConfig.serverType = -1;
        AppConfig.prefixMode = 0;
        DalvalioApp.resetTextSize();
        DalvalioApp.preferences.remove("theme");
        // Recomputes the current theme once the stored choice is removed, so the next test does
        // not start in the night theme.
        ThemeManager.change_current_theme();
    }

    @Test
    public void settingsLoadFromTheServerAndChangesAreKept() throws Exception {
        Activity hero = launch();
        SettingsActivity settings = openSettings(hero);
        MainSettingsFragment main = fragment(settings, MainSettingsFragment.class);
        CheckBoxPreference voices = main.findPreference("voices"), phrases = main.findPreference("u_phr"), au = main.findPreference("au");
        // The new account starts with all three of these settings turned on.
        assertTrue("voices, phrases and auto-update as the server holds them", voices.isChecked() && phrases.isChecked() && au.isChecked());
        assertEquals("god@example.org (not confirmed, tap to confirm)", ((Preference) main.findPreference("email")).getSummary().toString());

        voices.performClick();
        phrases.performClick();
        au.performClick();
        // Each click sends its own request, and settle waits until all three have answered.
        settle();
        JSONObject hs = god.settings.getJSONObject("hero_settings");
        // The server holds each turned-off setting as 0, so the joined string reads "0 0 0".
        assertEquals("the server holds the hero settings", "0 0 0", hs.get("voices") + " " + hs.get("u_phr") + " " + hs.get("au"));
        assertFalse(voices.isChecked() || phrases.isChecked() || au.isChecked());

        // choose picks by entry value, while the summaries show the entry labels "Big" and
        // "Night".
        choose(main.findPreference("enlarged_text"), "big");
        choose(main.findPreference("theme"), "night");
        ((Preference) main.findPreference("sb_top")).performClick();
        ((Preference) main.findPreference("need_control_action_confirmation")).performClick();
        assertEquals("Big Night", main.findPreference("enlarged_text").getSummary() + " " + main.findPreference("theme").getSummary());
        // After "big" is chosen, the lists use a text size of 18.
        assertEquals("the text size the lists use", 18, (int) DalvalioApp.getTextSize());
        assertTrue("the status bar goes to the top", DalvalioApp.isStatusBarOnTop());
        assertNotNull("control actions ask first", HeroTabsPager.getActionHint(settings, "encourage"));

        settings.finish();
        // The theme applies to newly opened screens, so the settings screen is finished and the
        // hero screen launched again.
        launch();
        assertTrue("the hero screen shows the night theme", NightTheme.class.isAssignableFrom(ThemeManager.current_theme()));
    }

    @Test
    public void emailConfirmationIsRequested() throws Exception {
        SettingsActivity settings = openSettings(launch());
        ((Preference) fragment(settings, MainSettingsFragment.class).findPreference("email")).performClick();
        settle();
        // A single click sends exactly one letter.
        assertEquals("letters sent", 1, god.settings.getInt("confirm_mails"));
        assertEquals("A confirmation letter was sent to god@example.org.", dialogMessage());
    }

    @Test
    public void timeZoneAndEmailAreSetOnTheServer() throws Exception {
        // With no address on file, tapping the e-mail entry opens an input dialog instead of
        // sending a confirmation letter as in the previous test.
        god.email = "";
        SettingsActivity settings = openSettings(launch());
        MainSettingsFragment main = fragment(settings, MainSettingsFragment.class);
        ((Preference) main.findPreference("timezone")).performClick();
        settle();
        Dialog zones = ShadowDialog.getLatestDialog();
        ((EditText) zones.findViewById(R.id.search_field)).setText("Tokyo");
        // The search leaves only matching zones, and tapRow clicks the row showing Asia/Tokyo.
        tapRow(zones, "Asia/Tokyo");
        settle();
        assertEquals("Asia/Tokyo", god.settings.getString("tz"));
        assertEquals("Asia/Tokyo", main.findPreference("timezone").getSummary().toString());

        ((Preference) main.findPreference("email")).performClick();
        Dialog email = ShadowDialog.getLatestDialog();
        ((EditText) email.findViewById(R.id.email_input)).setText("no address");
        email.findViewById(R.id.save_button).performClick();
        settle();
        // The invalid address is refused with a message, and the dialog stays open for a second
        // try.
        assertEquals("That is not an e-mail address.", dialogMessage());
        ((EditText) email.findViewById(R.id.email_input)).setText("god@example.org");
        email.findViewById(R.id.save_button).performClick();
        settle();
        assertEquals("god@example.org", god.email);
        assertEquals("god@example.org (not confirmed, tap to confirm)", main.findPreference("email").getSummary().toString());
    }

    @Test
    public void serverChoiceLogsInAgain() throws Exception {
        SettingsActivity settings = openSettings(launch());
        MainSettingsFragment main = fragment(settings, MainSettingsFragment.class);
        choose(main.findPreference("server"), "1");
        settle();
        // After "1" is chosen, the app logs in again through that server; only once this succeeds
        // are 1 stored under prx_usr, serverType set to -2 and the summary changed.
        assertEquals("the choice is kept once the login worked", 1, (int) DalvalioApp.preferences.getInt2("prx_usr"));
        assertEquals(-2, AppConfig.serverType);
        assertEquals("Direct connection", main.findPreference("server").getSummary().toString());
    }

    @Test
    public void withoutConnectionTheSettingsSayItAndKeepTheirValues() throws Exception {
        SettingsActivity settings = openSettings(launch());
        MainSettingsFragment main = fragment(settings, MainSettingsFragment.class);
        // From here on every request fails to connect.
        server.stop();

        CheckBoxPreference voices = main.findPreference("voices");
        voices.performClick();
        settle();
        assertEquals("Connection error", toastText());
        // The checkbox goes back to the value the server last confirmed.
        assertTrue("voices shown as the server still holds them", voices.isChecked());

        ShadowToast.reset();
        choose(main.findPreference("server"), "1");
        settle();
        assertEquals("Connection error", toastText());
        assertEquals("the server in use again", -1, AppConfig.serverType);
        assertEquals("the choice is not kept", "0", ((ListPreference) main.findPreference("server")).getValue());
        // The failed choice is undone everywhere: serverType -1, the list value "0" and prx_usr
        // -1.
        assertEquals(-1, (int) DalvalioApp.preferences.getInt2("prx_usr"));
    }

    @Test
    public void notificationSettingsAreSaved() throws Exception {
        // Sail notifications are turned on for a hero without a boat, whose screen hides that
        // kind; the save must keep it anyway.
        god.settings.put("push_settings", new JSONObject().put("on_sa", true));
        SettingsActivity settings = openSettings(launch());
        NotificationSettingsFragment notif = openNotifications(settings);
        CheckBoxPreference death = notif.findPreference("get_notification_preference_death");
        assertTrue("hero death as the server holds it", death.isChecked());
        assertNull("no sail notifications for a hero without a boat", notif.findPreference("get_notification_preference_sa"));

        death.performClick();
        type(notif.findPreference("get_notification_preference_gold"), "500");
        // 500 lies below the allowed range of 1500 to 100000, so it is refused with a toast; 2000
        // is accepted next.
        assertEquals("Enter a value from 1500 to 100000, or 0 to turn it off", toastText());
        type(notif.findPreference("get_notification_preference_gold"), "2000");
        type(notif.findPreference("get_notification_preference_reminder"), "3");
        type(notif.findPreference("get_notification_preference_health"), "0");
        assertEquals("When gold reaches 2000", notif.findPreference("get_notification_preference_gold").getSummary().toString());
        // Leaving the notification page sends the whole set of notification settings to the
        // server.
        settings.onBackPressed();
        settle();

        JSONObject push = god.settings.getJSONObject("push_settings");
        assertFalse(push.getBoolean("on_hero_death"));
        assertEquals(2000, push.getInt("on_coins_threshold"));
        assertEquals("0 is off", 0, push.getInt("on_health_threshold"));
        assertEquals(3, push.getInt("on_rmd"));
        // The reminder days are also kept on the device under rmnd_d.
        assertEquals("the reminder days kept on the device", 3, (int) DalvalioApp.preferences.getInt2("rmnd_d"));
        assertTrue("a hidden kind keeps its setting", push.getBoolean("on_sa"));

        // Opening the page again reads the settings back, which shows what was saved.
        notif = openNotifications(settings);
        assertFalse("opened again, the saved settings show", ((CheckBoxPreference) notif.findPreference("get_notification_preference_death")).isChecked());
        assertEquals("2000", ((EditTextPreference) notif.findPreference("get_notification_preference_gold")).getText());
    }

    @Test
    public void testNotificationGoesToTheRegisteredDevice() throws Exception {
        SettingsActivity settings = openSettings(launch());
        ((Preference) openNotifications(settings).findPreference("get_notification_preference_send_test")).performClick();
        settle();
        assertEquals("A test notification has been sent", toastText());
        // The server records the token the app registered as the target of the test push.
        assertEquals("the device the app registered", app.push.ApiClient.getToken(), god.settings.getJSONArray("test_pushes").getString(0));
    }

    @Test
    public void notificationSettingsOpenTheSystemSettingsAndTheForum() {
        SettingsActivity settings = openSettings(launch());
        NotificationSettingsFragment notif = openNotifications(settings);
        ((Preference) notif.findPreference("get_android_notification_preferences")).performClick();
        Intent system = shadowOf(settings).getNextStartedActivity();
        // The intent opens the system's notification settings for this app's package.
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", system.getAction());
        assertEquals(settings.getPackageName(), system.getStringExtra("android.provider.extra.APP_PACKAGE"));

        ((Preference) notif.findPreference("get_notification_preference_forum")).performClick();
        Intent forum = shadowOf(settings).getNextStartedActivity();
        // The forum address is built from the server's host and passed in the "URL" extra.
        assertEquals("http://" + server.host() + "/forums/subs", forum.getStringExtra("URL"));
    }

    @Test
    public void fingerprintLoginOnceEnabledInTheSettings() throws Exception {
        // The device reports fingerprint hardware with one enrolled fingerprint, giving the option
        // a sensor to use.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);

        Activity hero = launch();
        SettingsActivity settings = openSettings(hero);
        MainSettingsFragment main = fragment(settings, MainSettingsFragment.class);
        CheckBoxPreference fingerprint = main.findPreference("fingerprint");
        fingerprint.performClick();
        assertEquals(Manifest.permission.USE_FINGERPRINT, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        // The permission answer is delivered by calling the callback directly with request code 1.
        settings.onRequestPermissionsResult(1, new String[] {Manifest.permission.USE_FINGERPRINT}, new int[] {PackageManager.PERMISSION_GRANTED});
        idle(settings);
        // A successful scan makes the app store the password encrypted under the key "god".
        sensor.authenticationSucceeds();
        idle(settings);
        assertTrue(fingerprint.isChecked());
        String stored = DalvalioApp.preferences.getString("god");
        // The stored value must be non-empty and must not contain the plain password "pass".
        assertTrue("the password is kept encrypted: " + stored, stored.length() > 0 && !stored.contains("pass"));

        ((Preference) main.findPreference("logout")).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the hero screen asked for the notification permission when it opened: the login screen comes after that
        waitFor("the login screen", () -> {
            // The loop only peeks at the next intent, so intents stay queued for next().
            Intent started = shadowOf(hero).peekNextStartedActivity();
            // An intent without a component, here the permission request, is taken off the queue
            // so the following peek sees the next intent.
            if (started != null && started.getComponent() == null) {
                shadowOf(hero).getNextStartedActivity();
            }
            // The wait ends only on an intent naming an activity, which is the login screen.
            return started != null && started.getComponent() != null;
        });
        Activity login = next(hero);
        // The fingerprint login is on the Login tab, and the god name must be typed before the
        // tap.
        tab(login, "Login");
        LoginFragment form = fragment(login, LoginFragment.class);
        ((EditText) form.getView().findViewById(R.id.login)).setText("god");
        form.getView().findViewById(R.id.fingerprint_layout).performClick();
        // The permission for the login fragment arrives with request code 0.
        form.onRequestPermissionsResult(0, new String[] {Manifest.permission.USE_FINGERPRINT}, new int[] {PackageManager.PERMISSION_GRANTED});
        idle(login);
        // The scan unlocks the stored password, and the app logs in with it.
        sensor.authenticationSucceeds();
        waitFor("the login", () -> shadowOf(login).peekNextStartedActivity() != null);
        // The login screen starts the launcher, which then starts the hero screen, so two next()
        // calls are needed.
        assertTrue("logged in with the password the fingerprint unlocked", next(next(login)) instanceof HeroTabsPager);
    }

    // ---- helpers

    /** Selects the tab with the given title, as a tap on it does. */
    static void tab(Activity activity, String title) {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Tabs are matched on their exact title text.
            if (title.contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
                // Lets the requests started by the tab switch answer before the test goes on.
                settle();
                return;
            }
        }
        fail("no tab " + title);
    }

    /** Taps the list row that shows the text. */
    static void tapRow(Activity activity, String text) {
        tapRow(activity.getWindow().getDecorView(), text);
    }

    static void tapRow(Dialog dialog, String text) {
        tapRow(dialog.getWindow().getDecorView(), text);
    }

    static void tapRow(View root, String text) {
        // Lays out the window first, so rows added since the last layout can be found.
        frame(root);
        // Takes the first visible TextView, depth first, whose text equals the given text.
        View v = find(root, text);
        if (v == null) {
            fail("no row shows " + text + ": " + texts(root));
        }
        // Climbs to the view that is a direct child of a RecyclerView, the row that takes the
        // click; the text must sit inside such a row.
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        v.performClick();
        // Runs the main looper, so the click's work happens before the caller goes on.
        idle(v);
    }

    /**
     * Lets a frame pass with a new layout of the whole window, so that lists show their new rows (a list that changed
     * while the tab pager scrolled waits for the next layout).
     */
    static void frame(View root) {
        // Marking every view as needing layout makes the next pass lay out the whole tree, not
        // only the views that asked for it.
        forceLayout(root.getRootView());
        root.getRootView().requestLayout();
        // Advancing the looper clock by 50 ms lets a frame run with that layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static void forceLayout(View v) {
        v.forceLayout();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                forceLayout(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    /** Waits until the screen shows the text; says what it shows instead. */
    static void waitForText(Activity a, String text) {
        try {
            waitFor("\"" + text + "\"", () -> {
                // Each poll lays the window out again before reading its texts, so rows added
                // meanwhile are seen.
                frame(a.getWindow().getDecorView());
                return texts(a).contains(text);
            });
        } catch (AssertionError e) {
            // On a timeout, the error also lists every text the screen shows instead.
            throw new AssertionError(e.getMessage() + "; shown: " + texts(a));
        }
    }

    static View find(View v, String text) {
        // Only a match must be visible; hidden groups are still searched, unlike collect in
        // GameTest.
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // Children are searched in order, and the first match is returned.
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Menu tab, "Settings": the settings screen once it has loaded the profile. */
    SettingsActivity openSettings(Activity hero) {
        // Lets the hero screen's start-up requests answer before the Menu tab is used.
        settle();
        tab(hero, "Menu");
        tapRow(hero, "Settings");
        SettingsActivity settings = (SettingsActivity) next(hero);
        // Waits for the settings screen's own load from the server, which sets lastSettingsLoad.
        waitFor("the settings from the server", () -> SettingsActivity.lastSettingsLoad != null);
        // Lets the preferences fill in from that load before the test reads them.
        settle();
        return settings;
    }

    NotificationSettingsFragment openNotifications(SettingsActivity settings) {
        ((Preference) fragment(settings, MainSettingsFragment.class).findPreference("notifications")).performClick();
        settle();
        // fragment returns only a resumed fragment, so this is null if the page did not open.
        NotificationSettingsFragment notif = fragment(settings, NotificationSettingsFragment.class);
        assertNotNull("the notification settings open", notif);
        return notif;
    }

    /** Picks a value of a list entry in its dialog. */
    static void choose(ListPreference list, String value) {
        list.performClick();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The value must be one of the list's entry values; the click goes to the row at that
        // index.
        int i = Arrays.asList(list.getEntryValues()).indexOf(value);
        dialog.getListView().performItemClick(null, i, i);
        settle();
    }

    /** Types a value into a text entry's dialog and confirms it. */
    static void type(EditTextPreference entry, String value) {
        entry.performClick();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(value);
        // Confirming sends the value through the preference's checks; a refused value leaves a
        // toast.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }
}
