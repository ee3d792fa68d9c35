/*
 * Robolectric tests of the hero screen's Diary tab and of the fight tab's reminder sheet, answered
 * by the World test server. Each test takes an account from loggedIn, shapes its hero and diary
 * JSON before launch(), then drives the screen through the static helpers at the end of the class
 * and polls the server-side diaryState, hero or commands until the request arrives. Rows are found
 * by text among the RecyclerView's attached children, long presses open an AlertDialog list whose
 * items are read and clicked through the dialog shadow, and dialog fragments are found by tag.
 * Pushes are handed to the notification sender directly and their actions are fired the way the
 * system would fire them.
 */
package app.achievements;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.dalvalio.android4.base.activities.FeedbackActivity;
import ru.dalvalio.android4.base.dialogs.DiaryDialog;
import ru.dalvalio.android4.base.dialogs.NotifSettingsDialog;
import ru.dalvalio.android4.base.fragments.DiaryFragment;
import ru.dalvalio.android4.base.fragments.DuelFragment;
import standin.World;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The Diary tab, from the start through the hero screen's Diary tab, answered by the stand-in server. */
public class DiaryTest extends GameTest {

    /** The screens of earlier tests stay registered with the (static) LocalBroadcastManager: each test starts with a fresh one. */
    @Test
    public void newsAndDiaryAreRefreshedWithTheHero() throws Exception {
        // Before any change the tab shows the hero in Dalvalio, the news text and the first diary
        // entry.
        World.Account a = loggedIn("god", "pass", "Hero");
        Activity screen = launch();
        DiaryFragment tab = diaryTab(screen);
        List<String> shown = texts(tab.getView());
        assertTrue("the news line says where the hero is: " + shown, shown.contains("The hero is in Dalvalio"));
        assertTrue("the news: " + shown, shown.contains("Hero is on the way to Dalvalio."));
        assertTrue("the diary: " + shown, shown.contains("Hero set out from Dalvalio to see the world."));

        // An empty town_name with a distance puts the hero on the road, so the news line reports
        // the 7 miles and a fight line appears for the monster.
        a.hero.put("town_name", "").put("distance", 7).put("monster_name", "Grumpy Ogre");
        addEntry(a, new JSONObject().put("time", "2026-01-02T10:05:00Z").put("msg", "Hero met a Grumpy Ogre."));
        // onRefresh is called directly, as a pull-to-refresh would; the new entry appearing in the
        // view marks the end of the refresh.
        tab.onRefresh();
        waitFor("the refreshed diary", () -> texts(tab.getView()).contains("Hero met a Grumpy Ogre."));
        shown = texts(tab.getView());
        assertTrue("the news line follows the hero on the road: " + shown, shown.contains("The hero walks, 7 miles to go"));
        assertTrue("the monster being fought: " + shown, shown.contains("Fighting Grumpy Ogre"));
    }

    @Test
    public void theNewsRowOpensTheTravelMap() throws Exception {
        World.Account a = loggedIn("god", "pass", "Hero");
        // distance, dir and p_town are the values the travel map script below is expected to
        // carry.
        a.hero.put("distance", 3).put("dir", "ft").put("p_town", "Dalvalio");
        Activity screen = launch();
        DiaryFragment tab = diaryTab(screen);
        row(tab, "The hero is in Dalvalio").performClick();
        animate();
        assertNotNull("the travel map popover", DalvalioApp.settingsStore);
        // The map's WebView is a static of DiaryFragment, so the test reaches it once the popover
        // is built.
        ShadowWebView page = Shadows.shadowOf(DiaryFragment.webView);
        assertEquals("http://" + server.host() + "/hero/travel_map", page.getLastLoadedUrl());

        // the page, once loaded, tells the app it is ready: the app moves the hero on the map
        DiaryFragment.JsBridge snav = (DiaryFragment.JsBridge) page.getJavascriptInterface("Snav");
        // The page's JavaScript interface is registered as "Snav"; calling ready directly stands
        // in for the loaded page calling it.
        snav.ready("true");
        idle(null);
        String js = page.getLastEvaluatedJavascript();
        // Only pieces of the script are matched: the distance 3 with the two flags after it, and
        // the quoted town name.
        assertTrue("the hero is moved on the map: " + js, js.contains("move_hero(3,false,true,") && js.contains("'Dalvalio'"));
        snav.msg("The road is long");
        idle(null);
        // A msg call from the page is shown as a toast.
        assertEquals("The road is long", lastToast());

        // the page is loaded again and says it is ready: the hero has not moved, the map is not moved again
        DiaryFragment.webView.evaluateJavascript("probe()", null);
        snav.ready("true");
        idle(null);
        assertEquals("no move_hero when the hero has not moved", "probe()", page.getLastEvaluatedJavascript());

        // the hero screen is opened anew while the map is open: the map is built on the new screen
        close(screen);
        Activity again = launch();
        row(diaryTab(again), "The hero is in Dalvalio").performClick();
        animate();
        // After a relaunch the WebView is built with the new screen as its context, not kept from
        // the closed one.
        assertSame("the map belongs to the new screen", again, DiaryFragment.webView.getContext());
    }

    @Test
    public void aLongPressBelowTheRowsAfterTheListShrank() throws Exception {
        World.Account a = loggedIn("god", "pass", "Hero");
        a.hero.put("monster_name", "Grumpy Ogre");
        Activity screen = launch();
        DiaryFragment tab = diaryTab(screen);
        // The first long press only reads the menu; that dialog is dismissed before the list
        // shrinks.
        assertTrue(menuItems(tab, "writes the diary on his own").contains("Copy"));
        ShadowDialog.getLatestDialog().dismiss();
        a.hero.put("monster_name", "");
        tab.onRefresh();
        // Clearing monster_name removes the fight row, so the list ends up shorter than before.
        waitFor("the end of the monster fight", () -> !texts(tab.getView()).contains("Fighting Grumpy Ogre"));
        Dialog before = ShadowDialog.getLatestDialog();
        // The long press lands on the RecyclerView itself, below the rows; no new dialog may open,
        // so the latest dialog stays the one taken before.
        tab.getView().findViewById(R.id.recycler_view).performLongClick();
        idle(null);
        assertEquals("no menu for the empty space below the rows", before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void voteForAndAgainstAVoice() throws Exception {
        World.Account a = loggedIn("god", "pass", "Hero");
        addEntry(a, entry("A voice from above: rest!").put("voice_id", "v2").put("voice_a", "Hera"));
        addEntry(a, entry("A voice from above: fight!").put("voice_id", "v1").put("voice_a", "Zeus"));
        // addEntry puts each new entry on top, so from the top the list reads sleep, fight, rest,
        // then the first entry.
        addEntry(a, entry("A voice from above: sleep!").put("voice_id", "v3").put("voice_a", "Hypnos"));
        Activity screen = launch();
        DiaryFragment tab = diaryTab(screen);
        menu(tab, "fight!", "Vote for the voice");
        // Votes are stored by voice id as the strings "true" and "false": v1 for, v2 against.
        waitFor("the vote for", () -> a.diaryState.votes.containsKey("v1"));
        menu(tab, "rest!", "Vote against the voice");
        waitFor("the vote against", () -> a.diaryState.votes.containsKey("v2"));
        settle();
        assertEquals("true", a.diaryState.votes.get("v1"));
        assertEquals("false", a.diaryState.votes.get("v2"));
        assertEquals("Thank you for your vote!", lastToast());
        // Once a voice is voted on, its row's menu no longer offers the vote.
        assertFalse("a voice is voted once: " + menuItems(tab, "fight!"), menuItems(tab, "fight!").contains("Vote for the voice"));
        // A vote must not also go through the fight-notification call.
        assertEquals("a diary command posts no fight notification", 0, a.diaryState.fightNotifyCalls.size());

        a.diaryState.votes.put("v3", "true"); // voted for on the web meanwhile: the server refuses
        menu(tab, "sleep!", "Vote for the voice");
        settle();
        assertEquals("This voice can no longer be voted for.", lastToast());
    }

    @Test
    public void reportAVoiceWithAComment() throws Exception {
        World.Account a = loggedIn("god", "pass", "Hero");
        addEntry(a, entry("A voice from above: rude words").put("voice_id", "v7").put("voice_a", "Loki"));
        Activity screen = launch();
        DiaryFragment tab = diaryTab(screen);
        menu(tab, "rude words", "Report the voice");
        // The report dialog is looked up by its fragment tag once it has been added.
        DialogFragment report = dialog(screen, "report_voice_dialog");
        ((EditText) report.getView().findViewById(R.id.report_message)).setText("Offensive");
        report.getView().findViewById(R.id.report_send).performClick();
        waitFor("the report", () -> a.diaryState.reports.size() == 1);
        settle();
        JSONObject sent = a.diaryState.reports.get(0);
        // The report carries the voice id under vote_id, its author, the whole entry text and the
        // comment typed.
        assertEquals("v7", sent.getString("vote_id"));
        assertEquals("Loki", sent.getString("author"));
        assertEquals("A voice from above: rude words", sent.getString("text"));
        assertEquals("Offensive", sent.getString("desc"));
        assertEquals("Your report has been sent", lastToast());
        // After sending, the report fragment is removed from the manager.
        assertNull("the dialog is closed", ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("report_voice_dialog"));
    }

    @Test
    public void suggestACorrection() throws Exception {
        World.Account a = loggedIn("god", "pass", "Hero");
        a.hero.put("level", 12);
        Activity screen = launch();
        DiaryFragment tab = diaryTab(screen);
        menu(tab, "set out from", "Suggest a correction");
        DialogFragment edit = dialog(screen, "correction_dialog");
        EditText text = edit.getView().findViewById(R.id.t);
        // The editor starts with the entry's text, which is sent back as "original" beside the
        // edited text.
        assertEquals("Hero set out from Dalvalio to see the world.", text.getText().toString());
        text.setText("Hero set out from Dalvalio to see the wide world.");
        ((EditText) edit.getView().findViewById(R.id.s)).setText("wider");
        edit.getView().findViewById(R.id.o1).performClick();
        waitFor("the correction", () -> a.diaryState.corrections.size() == 1);
        settle();
        JSONObject sent = a.diaryState.corrections.get(0);
        assertEquals("Hero set out from Dalvalio to see the world.", sent.getString("original"));
        assertEquals("Hero set out from Dalvalio to see the wide world.", sent.getString("corrected"));
        assertEquals("wider", sent.getString("explanation"));
        assertEquals("Thank you, your correction has been sent", lastToast());
    }

    @Test
    public void copyAndShareAnEntry() throws Exception {
        World.Account a = loggedIn("god", "pass", "Hero");
        addEntry(a, entry("Hero found a shiny coin."));
        Activity screen = launch();
        DiaryFragment tab = diaryTab(screen);
        // The expected prefix is built with the app's own DateParser from the entry's stored time,
        // so it matches however the screen formats it.
        String time = app.util.DateParser.formatTime(a.diary.getJSONObject(0).getString("time"));
        menu(tab, "shiny coin", "Copy");
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(time + " Hero found a shiny coin.", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        menu(tab, "shiny coin", "Share");
        Intent chooser = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the copied text with " #dalvalio" added.
        assertEquals(time + " Hero found a shiny coin. #dalvalio", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void feedbackAboutAnEntry() throws Exception {
        World.Account a = loggedIn("god", "pass", "Hero");
        a.hero.put("level", 12);
        Activity screen = launch();
        DiaryFragment tab = diaryTab(screen);
        menu(tab, "set out from", "Feedback about diary");
        Activity feedback = next(screen);
        assertTrue(feedback instanceof FeedbackActivity);
        assertTrue("the diary is the feedback's type: " + texts(feedback), texts(feedback).contains("Diary entry"));
        ((EditText) feedback.findViewById(R.id.feedback_message)).setText("The hero never sees the world.");
        ((EditText) feedback.findViewById(R.id.feedback_comment)).setText("diary line 1");
        feedback.findViewById(R.id.send_button).performClick();
        // Sending asks for a confirmation; button1 is the positive button of the platform
        // AlertDialog.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        waitFor("the feedback", () -> a.diaryState.feedback.size() == 1);
        settle();
        JSONObject sent = a.diaryState.feedback.get(0);
        // Feedback sent from a diary entry has the type "diary".
        assertEquals("diary", sent.getString("type"));
        assertEquals("The hero never sees the world.", sent.getString("msg"));
        assertEquals("diary line 1", sent.getString("comment"));
    }

    @Test
    public void theThirdEyeShowsTheDiaryByDay() throws Exception {
        World.Account a = loggedIn("god", "pass", "Hero");
        // Times are relative to now, so "Today", "Yesterday" and "3 days ago" hold whenever the
        // test runs.
        org.joda.time.DateTime now = new org.joda.time.DateTime();
        a.diary.put(entry("Hero slept under a tree.").put("time", now.minusDays(1).toString()));
        a.diary.put(entry("Hero left the temple.").put("time", now.minusDays(3).toString()));
        // The important entry drops its millis so its time in seconds can be compared exactly with
        // the lte the server stores.
        a.diaryState.importantEntries.put(entry("Hero was blessed.").put("time", now.minusHours(1).withMillisOfSecond(0).toString()));
        Activity screen = launch();
        DiaryFragment tab = diaryTab(screen);
        leaveAndComeBack(screen, () -> { }); // the home key, and back
        row(tab, "Diary").performClick();
        DialogFragment eye = dialog(screen, "third_eye_dialog");
        assertTrue(eye instanceof DiaryDialog);
        List<String> shown = texts(eye.getDialog().getWindow().getDecorView());
        // subList(1, 7) skips the first text and takes three day headings with one entry each;
        // withoutTimes drops the HH:MM stamps first.
        assertEquals("the whole diary, by day: " + shown, List.of("Today", "Hero set out from Dalvalio to see the world.", "Yesterday",
                "Hero slept under a tree.", "3 days ago", "Hero left the temple."), withoutTimes(shown).subList(1, 7));
        waitFor("the third eye's time sync", () -> a.hero.has("lte"));
        // lte is in seconds: the important entry's millis divided by 1000.
        assertEquals(now.minusHours(1).withMillisOfSecond(0).getMillis() / 1000, a.hero.getLong("lte"));
    }

    @Test
    public void sendASign() throws Exception {
        World.Account a = loggedIn("god", "pass", "Hero");
        // An entry holding an sgn object offers a sign; its id here is 7.
        addEntry(a, entry("Hero sees a strange light.").put("sgn", new JSONObject().put("id", 7)));
        Activity screen = launch();
        DiaryFragment tab = diaryTab(screen);
        row(tab, "strange light").performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Use the sign? It costs 25% of godpower.", message(confirm));
        // The use is confirmed first; the server's godpower ending at 25 shows that the sign
        // arrived.
        confirm.findViewById(android.R.id.button1).performClick();
        waitFor("the sign", () -> a.hero.optInt("godpower") == 25);
        settle();
        // Using the sign removes the sgn object from the diary on the server.
        assertFalse("the sign is used", a.diary.toString().contains("sgn"));
        assertEquals("The sign is sent.", lastToast());
    }

    @Test
    public void aSignNeedsGodpower() throws Exception {
        World.Account a = loggedIn("god", "pass", "Hero");
        // With godpower at 10 the toast reports too little godpower and no sign command reaches
        // the server.
        a.hero.put("godpower", 10);
        addEntry(a, entry("Hero sees a strange light.").put("sgn", new JSONObject().put("id", 7)));
        Activity screen = launch();
        DiaryFragment tab = diaryTab(screen);
        menu(tab, "strange light", "Use the sign");
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        settle();
        assertEquals("Not enough godpower", lastToast());
        assertFalse("nothing is sent", a.commands.contains("sign"));
    }

    @Test
    public void sendASignFromAPushNotification() throws Exception {
        World.Account a = loggedIn("god", "pass", "Hero");
        addEntry(a, entry("Hero sees a strange light.").put("sgn", new JSONObject().put("id", 7)));
        Activity screen = launch();
        diaryTab(screen);
        // The push carries id "sgn" and sign_id 7, matching the entry's sign; its action sends the
        // sign.
        tapNotificationAction(screen, push("sgn", "Your hero sees a sign", "sign_id", "7"), "Send a sign");
        waitFor("the sign", () -> a.hero.optInt("godpower") == 25);
        assertFalse("the sign is used", a.diary.toString().contains("sgn"));
    }

    @Test
    public void answerAChallenge() throws Exception {
        World.Account a = loggedIn("god", "pass", "Hero");
        Activity screen = launch();
        DiaryFragment tab = diaryTab(screen);
        // A second hero screen is opened and closed while the first is away; the first still has
        // to show the challenge afterwards.
        leaveAndComeBack(screen, () -> close(launch())); // a notification opened a second hero screen meanwhile
        a.hero.put("chf_pending", "Ares");
        tab.onRefresh(); // pull to refresh
        settle();
        // The challenge dialog is polled for by its "chf_dialog" tag.
        waitFor("the challenge", () -> ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("chf_dialog") != null);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Ares challenges your hero to a fight. Accept?", message(ask));
        ask.findViewById(android.R.id.button1).performClick();
        waitFor("the answer", () -> a.diaryState.challengeAnswers.size() == 1);
        settle();
        // Accepting sends chfr "1" with the challenger in chfr_by; the reject action from the push
        // sends "0".
        assertEquals("1", a.diaryState.challengeAnswers.get(0).getString("chfr"));
        assertEquals("Ares", a.diaryState.challengeAnswers.get(0).getString("chfr_by"));
        // The answered challenge is cleared from the hero on the server, and the dialog fragment
        // is gone.
        assertFalse("the challenge is answered", a.hero.has("chf_pending"));
        assertEquals("The challenge is accepted.", lastToast());
        assertNull(((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("chf_dialog"));
    }

    @Test
    public void rejectAChallengeFromThePushNotification() throws Exception {
        World.Account a = loggedIn("god", "pass", "Hero");
        a.hero.put("chf_pending", "Ares");
        Activity screen = launch();
        diaryTab(screen);
        tapNotificationAction(screen, push("cf", "Ares challenges your hero", "chf_by", "Ares"), "Reject");
        waitFor("the answer", () -> a.diaryState.challengeAnswers.size() == 1);
        assertEquals("0", a.diaryState.challengeAnswers.get(0).getString("chfr"));
        assertEquals("Ares", a.diaryState.challengeAnswers.get(0).getString("chfr_by"));
    }

    @Test
    public void chooseTheTravelEventToBeNotifiedOf() throws Exception {
        World.Account a = loggedIn("god", "pass", "Hero");
        // t_ntf starts empty; picking a row stores its code, "en_t" for entering a town.
        a.hero.put("level", 6).put("t_ntf", "");
        Activity screen = launch();
        DiaryFragment tab = diaryTab(screen);
        // The extra icon on the news row opens the travel notification choice.
        row(tab, "The hero is in Dalvalio").findViewById(R.id.extraIcon).performClick();
        DialogFragment choose = dialog(screen, "diary_notif");
        assertTrue(choose instanceof NotifSettingsDialog);
        listRow(choose.getDialog(), "Hero enters a town").performClick();
        waitFor("the travel notification", () -> a.hero.optString("t_ntf").equals("en_t"));
        settle();
        assertEquals("You will be notified: Hero enters a town", lastToast());
    }

    @Test
    public void aTravelNotificationThatGetsNoReplySaysSo() throws Exception {
        World.Account a = loggedIn("god", "pass", "Hero");
        a.hero.put("level", 6).put("t_ntf", "");
        Activity screen = launch();
        DiaryFragment tab = diaryTab(screen);
        row(tab, "The hero is in Dalvalio").findViewById(R.id.extraIcon).performClick();
        DialogFragment choose = dialog(screen, "diary_notif");
        // With the server stopped before the pick, the request gets no reply and the app reports
        // it with a toast.
        server.stop();
        listRow(choose.getDialog(), "Hero enters a town").performClick();
        waitFor("the failure", () -> "The request failed".equals(lastToast()));
    }

    @Test
    public void notifyAtTheFightsEnd() throws Exception {
        World.Account a = loggedIn("god", "pass", "Hero");
        // inAFight launches into the fight tab, where the reminder sheet opens.
        Activity screen = inAFight(a);
        Dialog sheet = reminderSheet(screen);
        assertTrue(texts(sheet.getWindow().getDecorView()).contains("Notify me when the fight ends"));
        sheet.findViewById(R.id.fight_end_cell).performClick();
        waitFor("the fight-end notification", () -> a.diaryState.fightEndNotify);
        settle();
        assertEquals("You will be notified when the fight ends.", lastToast());
        // The sheet is built anew on each open, and its label turns into the opposite choice once
        // the notification is on.
        assertTrue(texts(reminderSheet(screen).getWindow().getDecorView()).contains("Don't notify me when the fight ends"));
    }

    @Test
    public void remindAfterTurns() throws Exception {
        World.Account a = loggedIn("god", "pass", "Hero");
        Activity screen = inAFight(a);
        reminderSheet(screen).findViewById(R.id.after_turns_cell).performClick();
        DialogFragment picker = dialog(screen, "remind_after_turns_dialog");
        picker.getView().findViewById(R.id.increaseButton).performClick();
        picker.getView().findViewById(R.id.increaseButton).performClick();
        // Two taps on increase and a confirm give 3 turns, so the picker starts at 1.
        picker.getView().findViewById(R.id.confirmButton).performClick();
        waitFor("the reminder after turns", () -> Integer.valueOf(3).equals(a.diaryState.afterTurns));
        settle();
        assertEquals("You will be reminded after 3 turns.", lastToast());
        reminderSheet(screen).findViewById(R.id.after_turns_cell).performClick();
        // Tapping the cell again while the reminder is set turns it off, clearing afterTurns on
        // the server.
        waitFor("the reminder after turns to be off", () -> a.diaryState.afterTurns == null);
        settle();
    }

    @Test
    public void aLocalReminderInMinutesAndItsCancel() throws Exception {
        World.Account a = loggedIn("god", "pass", "Hero");
        Activity screen = inAFight(a);
        reminderSheet(screen).findViewById(R.id.reminder_cell).performClick();
        DialogFragment picker = dialog(screen, "remind_in_dialog");
        ((EditText) picker.getView().findViewById(R.id.valueEdit)).setText("5");
        picker.getView().findViewById(R.id.confirmButton).performClick();
        waitFor("the reminder", () -> Integer.valueOf(5).equals(a.diaryState.reminderMinutes));
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) screen.getSystemService(Context.ALARM_SERVICE));
        assertNotNull("an alarm is set", alarms.peekNextScheduledAlarm());

        // the reminder fires: a notification
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle(null);
        NotificationManager nm = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean shown = false;
        for (Notification n : Shadows.shadowOf(nm).getAllNotifications()) {
            // Scans every notification, since others may be posted as well, for the reminder's
            // text.
            shown |= "Time to check on your hero!".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        assertTrue("the reminder's notification", shown);

        // a new one, cancelled from the sheet
        reminderSheet(screen).findViewById(R.id.reminder_cell).performClick();
        // Confirmed without typing this time, so the picker's current value is used.
        dialog(screen, "remind_in_dialog").getView().findViewById(R.id.confirmButton).performClick();
        // Polled until the local reminder counts as scheduled.
        waitFor("the second reminder", () -> DalvalioApp.isReminderScheduled(screen));
        Dialog sheet = reminderSheet(screen);
        assertTrue(texts(sheet.getWindow().getDecorView()).contains("Cancel the timed reminder"));
        sheet.findViewById(R.id.reminder_cell).performClick();
        waitFor("the cancel", () -> a.diaryState.reminderMinutes == null);
        // Cancelling clears both the server value and the local alarm.
        assertFalse("no reminder is left", DalvalioApp.isReminderScheduled(screen));
        assertEquals("Reminder cancelled", lastToast());
    }

    // ---- helpers

    static JSONObject entry(String msg) throws Exception {
        // Dated now with millis cleared; tests that need another time put their own "time"
        // afterwards.
        return new JSONObject().put("time", new org.joda.time.DateTime().withMillisOfSecond(0).toString()).put("msg", msg);
    }

    /** Selects the Diary tab as a user would and returns its page once it is up. */
    static DiaryFragment diaryTab(Activity screen) {
        TabLayout tabs = screen.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Finds the tab by its title text; with no tab titled "Diary" nothing is selected.
            if ("Diary".contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
            }
        }
        // The page shows up only after the selection takes effect, so the fragment is polled for
        // before it is returned.
        waitFor("the Diary tab", () -> fragment(screen, DiaryFragment.class) != null);
        settle();
        return fragment(screen, DiaryFragment.class);
    }

    /** The hero in an arena fight: the hero screen shows the fight tab instead of the diary. */
    Activity inAFight(World.Account a) throws Exception {
        // Both fields are set before launch, so the hero screen opens on the fight tab instead of
        // the diary.
        a.hero.put("arena_fight", true).put("fight_type", "arena");
        Activity screen = launch();
        waitFor("the fight tab", () -> fragment(screen, DuelFragment.class) != null);
        settle();
        return screen;
    }

    /** Taps the fight tab's "Fight notifications" button: the reminder sheet. */
    static Dialog reminderSheet(Activity screen) {
        RecyclerView list = fragment(screen, DuelFragment.class).getView().findViewById(R.id.recycler_view);
        // The sheet opens from a row of the fight tab's list; the latest dialog after idling is
        // taken as the sheet.
        listRowIn(list, "Fight notifications").performClick();
        idle(null);
        return ShadowDialog.getLatestDialog();
    }

    /** The list row of the tab that shows the given text. */
    static View row(DiaryFragment tab, String text) {
        // Idles first so rows bound after the last change are in the list.
        idle(null);
        return listRowIn(tab.getView().findViewById(R.id.recycler_view), text);
    }

    static View listRow(Dialog dialog, String text) {
        // Dialog lists use the id RECYCLER_VIEW, unlike the tab's recycler_view.
        return listRowIn(dialog.getWindow().getDecorView().findViewById(R.id.RECYCLER_VIEW), text);
    }

    @Test
    public void anEntryLinksAWikiWordAFriendAndAForumThread() throws Exception {
        World.Account a = loggedIn("god", "pass", "Hero");
        addEntry(a, new JSONObject().put("time", "2026-01-02T10:05:00Z").put("msg", "Hero saw Ares ride a Dragon.")
                .put("m_wiki", "Dragon").put("friend_link", "Ares").put("f_id", "77"));
        List<String> shown = texts(diaryTab(launch()).getView());
        // Only the visible text is checked: the message followed by a space and the arrow U+21E8.
        assertTrue("both links and the forum arrow on the entry's text: " + shown, shown.contains("Hero saw Ares ride a Dragon. \u21E8"));
    }

    static String message(Dialog dialog) {
        return ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Lets the animations run (the popover fades in and out). */
    static void animate() {
        // Advances the main looper by one second so fade animations finish.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** A new diary entry on the server, on top as the game writes it. */
    static void addEntry(World.Account a, JSONObject e) throws Exception {
        for (int i = a.diary.length(); i > 0; i--) {
            // Shifts each entry down by one from the end; put at index length appends, so [A, B]
            // becomes [A, B, B], then [A, A, B], and [e, A, B] after the put below.
            a.diary.put(i, a.diary.get(i - 1));
        }
        a.diary.put(0, e);
    }

    static View listRowIn(View listView, String text) {
        RecyclerView list = (RecyclerView) listView;
        // Returns the first attached child whose texts contain the text; rows not laid out are not
        // searched.
        for (int i = 0; i < list.getChildCount(); i++) {
            for (String t : texts(list.getChildAt(i))) {
                if (t.contains(text)) {
                    return list.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no row shows \"" + text + "\": " + texts(list));
    }

    /** Long-presses the row and picks the item of its context menu. */
    static void menu(DiaryFragment tab, String rowText, String item) {
        List<String> items = menuItems(tab, rowText);
        // Taken right after menuItems opened it, so the index of the item in the list is also its
        // index in this dialog.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        if (!items.contains(item)) {
            throw new AssertionError("no \"" + item + "\" in the menu: " + items);
        }
        Shadows.shadowOf(menu).clickOnItem(items.indexOf(item));
        idle(null);
    }

    static List<String> menuItems(DiaryFragment tab, String rowText) {
        row(tab, rowText).performLongClick();
        idle(null);
        // The long press opens an AlertDialog list; its adapter items are read as strings in
        // order.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(list.getAdapter().getItem(i).toString());
        }
        return items;
    }

    static DialogFragment dialog(Activity screen, String tag) {
        // Polls the support fragment manager until a fragment with this tag has been added.
        waitFor("the dialog " + tag, () -> ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag(tag);
    }

    static String lastToast() {
        Toast t = ShadowToast.getLatestToast();
        // A toast with its own view is read from that view's texts joined by spaces, a plain one
        // through the shadow's text, and null when no toast was shown.
        return t == null ? null : t.getView() != null ? String.join(" ", texts(t.getView())) : ShadowToast.getTextOfLatestToast();
    }

    static List<String> withoutTimes(List<String> texts) {
        List<String> out = new ArrayList<>(texts);
        // Removes only texts that are exactly two digits, a colon and two digits, such as 10:05.
        out.removeIf(t -> t.matches("\\d\\d:\\d\\d"));
        return out;
    }

    /**
     * Push data with id and msg plus one extra pair, such as id "sgn" with sign_id "7".
     */
    static Map<String, String> push(String id, String msg, String key, String value) {
        Map<String, String> data = new HashMap<>();
        data.put("id", id);
        data.put("msg", msg);
        data.put(key, value);
        return data;
    }

    /** A push arrives (as the push service hands it on), and the player taps the action of its notification. */
    static void tapNotificationAction(Activity screen, Map<String, String> data, String action) throws Exception {
        DalvalioApp.notificationSender.handleMessage(data, null);
        NotificationManager nm = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : Shadows.shadowOf(nm).getAllNotifications()) {
            // Notifications without actions are passed over through an empty array.
            for (Notification.Action act : n.actions != null ? n.actions : new Notification.Action[0]) {
                if (action.contentEquals(act.title)) {
                    act.actionIntent.send();
                    // send() only records the started activity in the application shadow, so the
                    // test reads that intent and delivers it itself.
                    Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                    // the hero screen is on top (singleTop): the intent comes to it
                    new Instrumentation().callActivityOnNewIntent(screen, intent);
                    idle(null);
                    return;
                }
            }
        }
        // Reached only when no posted notification has an action with that title.
        throw new AssertionError("no notification with the action " + action);
    }
}
