/*
 * Tests the app's start, registration, login, logout, lost session and crash report against the
 * local game server that GameTest starts for each test. Each test drives the real views by id and
 * clicks them, then uses waitFor to run the main looper until the app's background request has
 * answered. It then checks both the screen state and the server's account record. Screens are
 * followed with next(), which opens whatever activity the previous one started, so a test walks
 * the same chain a phone would.
 */
package app.achievements;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;


import ru.dalvalio.android4.base.activities.HeroTabsPager;
import ru.dalvalio.android4.base.activities.LaunchActivity;
import ru.dalvalio.android4.base.activities.LoginTabsPager;
import standin.World;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Start, register, log in (with the captcha when asked), log out, a lost session, the crash report. */
public class LoginTest extends GameTest {

    /**
     * setText changes the field's content only; focus does not move, so the registration test
     * moves focus itself to trigger the name check.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Logs in on the Login tab and follows the app to the screen it opens. */
    private Activity logIn(Activity login, String god, String password) {
        ((ViewPager2) login.findViewById(R.id.pager)).setCurrentItem(1, false);
        // Lets the pager switch to the Login page and attach its fields before they are looked up
        // by id.
        idle(login);
        type(login, R.id.login, god);
        type(login, R.id.password, password);
        login.findViewById(R.id.login_button).performClick();
        // The wait ends on any of three outcomes: a success finishes the login screen, a refusal
        // shows an alert message, or the server demands a captcha, recognised by a dialog holding
        // a captcha_answer field; callers then assert which one happened.
        waitFor("the login reply", () -> login.isFinishing() || dialogMessage() != null
                || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.captcha_answer) != null);
        // Returns the login screen itself, not the screen it opened, so callers can check it and
        // follow it with next().
        return login;
    }


    @Test
    public void startOpensTheLoginScreenThenTheHeroScreenOnceLoggedIn() {
        // With no stored credentials, the launcher routes to the login tabs.
        Activity first = launch();
        assertTrue(first instanceof LoginTabsPager);
        assertTrue(texts(first).containsAll(java.util.Arrays.asList("Registration", "Login")));

        // loggedIn stores the credentials, so a second launch goes straight to the hero tabs.
        loggedIn("Zeus", "thunder", "Heracles");
        Activity hero = launch();
        assertTrue(hero instanceof HeroTabsPager);
        // The diary arrives from the server after the screen opens, so the test waits for the text
        // instead of reading it once.
        waitFor("the hero's diary", () -> texts(hero).contains("Heracles set out from Dalvalio to see the world."));
    }

    @Test
    public void registerANewAccount() {
        // Registering Ares first makes the god name taken for the check below.
        server.register("Ares", "warlike", "Kratos", "male", "male", "");
        Activity login = launch();
        // a taken god name: the server's check shows on the field when the player leaves it
        EditText god = login.findViewById(R.id.reg_god_name);
        // Focus enters the field and then leaves it for the hero name field; the check runs on
        // that focus change.
        god.requestFocus();
        type(login, R.id.reg_god_name, "Ares");
        login.findViewById(R.id.reg_hero_name).requestFocus();
        // The check answers on a background thread, so the error appears only after the looper has
        // run.
        waitFor("the name check", () -> god.getError() != null);
        assertEquals("This god name is taken.", god.getError().toString());

        type(login, R.id.reg_god_name, "Athena");
        type(login, R.id.reg_password, "owl-eyes");
        type(login, R.id.reg_hero_name, "Odysseus");
        type(login, R.id.reg_email, "athena@example.org");
        login.findViewById(R.id.reg_hero_female).performClick();
        login.findViewById(R.id.register_button).performClick();
        // A successful registration finishes the login screen.
        waitFor("the registration", login::isFinishing);

        World.Account a = server.account("Athena");
        assertNotNull(a);
        assertEquals("Odysseus", a.heroName);
        assertEquals("female", a.heroGender);
        assertEquals("athena@example.org", a.email);
        // The login screen starts the launcher, which then starts the hero screen, so two next()
        // calls are needed.
        Activity hero = next(next(login));
        assertTrue(hero instanceof HeroTabsPager);
    }

    @Test
    public void aRefusedRegistrationShowsTheServersMessage() {
        Activity login = launch();
        type(login, R.id.reg_god_name, "Hermes");
        // The server refuses this three-letter password as too short.
        type(login, R.id.reg_password, "abc");
        type(login, R.id.reg_hero_name, "Autolycus");
        login.findViewById(R.id.register_button).performClick();
        waitFor("the refusal", () -> dialogMessage() != null);
        assertEquals("The password is too short.", dialogMessage());
        assertNull(server.account("Hermes"));
        // The button is enabled again after the refusal, so the player can correct the form and
        // retry.
        assertTrue(login.findViewById(R.id.register_button).isEnabled());
    }

    @Test
    public void logInWithLoginAndPassword() {
        server.register("Zeus", "thunder", "Heracles", "male", "male", "");
        Activity login = logIn(launch(), "Zeus", "thunder");
        assertTrue(login.isFinishing());
        // The app can still read the password back, yet no shared preference holds it in plain
        // text.
        assertEquals("thunder", DalvalioApp.preferences.getPassword());
        assertFalse("the password is kept encrypted", androidx.preference.PreferenceManager.getDefaultSharedPreferences(login).getAll().containsValue("thunder"));
        Activity launcher = next(login);
        assertTrue(launcher instanceof LaunchActivity);
        assertTrue(next(launcher) instanceof HeroTabsPager);

        // A freshly installed key store no longer has the key that encrypted the saved password,
        // and a new AppPrefs reads the preferences as a new process would; the password cannot be
        // read, so the login screen shows again.
        device.AndroidKeyStoreStandIn.install(); // the app's data restored on another device, without the key,
        DalvalioApp.preferences = new AppPrefs(login); // and read there by a new process
        assertTrue("the password is asked for again", launch() instanceof LoginTabsPager);
    }

    @Test
    public void aWrongPasswordShowsTheServersDescription() {
        server.register("Zeus", "thunder", "Heracles", "male", "male", "");
        Activity login = logIn(launch(), "Zeus", "lightning");
        assertEquals("Wrong god name or password.", dialogMessage());
        assertTrue(!login.isFinishing());
        // A refused login leaves the stored password empty.
        assertEquals("", DalvalioApp.preferences.getPassword());
    }

    @Test
    public void anEmptyPasswordFallsBackToTheDevicePassword() {
        // the code sends the device-derived password when the field is empty
        server.register("Zeus", DalvalioApp.computeDeviceHash("Zeus"), "Heracles", "male", "male", "");
        // The account's password is the device hash, so this login succeeds only if the app sends
        // that hash for an empty field.
        Activity login = logIn(launch(), "Zeus", "");
        assertTrue(login.isFinishing());
    }

    @Test
    public void theServerAsksForACaptchaAfterFailedLogins() {
        World.Account a = server.register("Zeus", "thunder", "Heracles", "male", "male", "");
        Activity login = logInUntilTheCaptcha(a);
        Dialog captcha = ShadowDialog.getLatestDialog();
        // The challenge image loads in the background after the dialog opens.
        waitFor("the challenge image", () -> ((ImageView) captcha.findViewById(R.id.recaptcha)).getDrawable() != null);
        assertTrue(!login.isFinishing());

        // The server keeps the expected answer of each captcha it issued; this test has issued
        // exactly one.
        String answer = server.captchas.values().iterator().next();
        ((EditText) captcha.findViewById(R.id.captcha_answer)).setText(answer);
        captcha.findViewById(R.id.captcha_verify).performClick();
        waitFor("the login to go on", login::isFinishing);
        // A correct captcha lets the login through, and the server resets the failed-login count.
        assertEquals(0, a.failedLogins);
    }

    @Test
    public void aCancelledCaptchaLeavesTheLoginScreen() {
        Activity login = logInUntilTheCaptcha(server.register("Zeus", "thunder", "Heracles", "male", "male", ""));
        ShadowDialog.getLatestDialog().findViewById(R.id.captcha_cancel).performClick();
        // Idling lets the dialog's fragment be removed before the tag lookup.
        idle(login);
        assertNull("the dismissed captcha is not kept to come back", ((FragmentActivity) login).getSupportFragmentManager().findFragmentByTag("captcha_dialog"));
    }

    /** After three failed logins the server asks for a captcha: logs in once more and waits for its dialog. */
    private Activity logInUntilTheCaptcha(World.Account a) {
        // Sets the count directly, so the next login asks for a captcha even with the right
        // password.
        a.failedLogins = 3;
        Activity login = logIn(launch(), "Zeus", "thunder");
        waitFor("the captcha dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.captcha_answer) != null);
        return login;
    }

    @Test
    public void logOutReturnsToTheLoginScreen() {
        loggedIn("Zeus", "thunder", "Heracles");
        Activity hero = launch();
        // Lets the hero screen's start-up requests answer before the logout, so none of them
        // arrives afterwards.
        settle();
        // The hero screen reacts to a local broadcast with the action "logout".
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(hero).sendBroadcast(new Intent("logout"));
        idle(hero);
        assertTrue(hero.isFinishing());
        assertEquals("", DalvalioApp.preferences.getPassword());
        Activity login = next(hero);
        assertTrue(login instanceof LoginTabsPager);
        // the login field keeps the god name, so the Login tab is the one shown
        assertEquals(1, ((ViewPager2) login.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void aLostSessionReturnsToTheLoginScreenWithTheServersMessage() {
        World.Account a = loggedIn("Zeus", "thunder", "Heracles");
        Activity hero = launch();
        settle();
        // With the password changed and every session dropped, the app's stored credentials no
        // longer work and its re-login is refused.
        a.password = "changed elsewhere";
        server.dropSessions();
        // Starts a hero update directly, so a request meets the dropped session without waiting
        // for the app to send one.
        new HeroUpdateTask().execute("true", "test");
        waitFor("the logout", hero::isFinishing);
        assertTrue("the server's message was not shown",
                org.robolectric.shadows.ShadowToast.showedCustomToast("Wrong god name or password.", R.id.toastText));
        assertTrue(next(hero) instanceof LoginTabsPager);
    }

    @Test
    public void afterACrashTheLoginScreenOffersToMailTheReport() throws Exception {
        // a crash on any thread reaches the handler the app installed at its start
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        // join makes sure the thread has died and the crash handler has stored its report before
        // the check.
        crashing.start();
        crashing.join();
        app.util.AppInfo reporter = DalvalioApp.appConfig;
        assertTrue(reporter.hasCrashReport());

        Activity login = launch();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertNotNull(offer);
        ((androidx.appcompat.app.AlertDialog) offer).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle(login);
        Intent chooser = Shadows.shadowOf(login).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("boom"));
        assertTrue(!reporter.hasCrashReport());
    }
}
