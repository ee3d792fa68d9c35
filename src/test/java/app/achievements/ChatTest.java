/*
 * Robolectric tests of the private chat screen, reached from the Friends tab, from a launcher
 * shortcut and from a push notification. Each test starts with players() and friends(zeus, hera),
 * sends messages through Friends.send where it needs them, then drives the screen and checks both
 * what the list shows and the players' social data. The chat field holds the screen under test:
 * openChat fills it from the Friends tab, and the shortcut and push tests fill it by building the
 * activity from the intent they captured. list() and option() read that field, so they work only
 * after it is set.
 */
package app.achievements;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.app.RemoteInput;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.dalvalio.android4.base.activities.FriendMessageActivity;
import ru.dalvalio.android4.base.activities.HeroTabsPager;
import ru.dalvalio.android4.base.fragments.FriendsFragment;
import standin.Friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The private chat with a friend (FriendMessageActivity), opened from the Friends tab, a shortcut or a push. */
public class ChatTest extends SocialTest {
    /**
     * Screen under test, set by openChat or by building the activity from an intent; list() and
     * option() read it.
     */
    Activity chat;

    /** Opens the chat with Hera from the Friends tab. */
    void openChat() {
        // Goes through the hero screen's Friends tab as a user would, instead of starting the chat
        // activity directly.
        Activity hero = tab("Friends");
        RecyclerView list = fragment(hero, FriendsFragment.class).getView().findViewById(R.id.recycler_view);
        row(list, "Hera").performClick();
        // The chat is the screen started by the click on Hera's row.
        chat = next(hero);
        settle();
    }

    RecyclerView list() {
        return chat.findViewById(R.id.L1);
    }

    /**
     * Odd i passes hera first and zeus second, even i the other way round; n = 3 gives message 1
     * and 3 with hera first and message 2 with zeus first.
     */
    void messages(int n) {
        for (int i = 1; i <= n; i++) {
            Friends.send(i % 2 == 0 ? zeus : hera, i % 2 == 0 ? hera : zeus, "message " + i);
        }
    }

    void option(int id) {
        // Clicks the options-menu item through the activity shadow, then settles the work it
        // started.
        Shadows.shadowOf(chat).clickMenuItem(id);
        settle();
    }

    @Test
    public void readMessagesPageByPage() {
        players();
        friends(zeus, hera);
        messages(30);
        openChat();
        List<String> rows = rows(list());
        // With 30 messages the first load shows 26 rows: 25 messages, newest first, and the
        // "Earlier messages" row at index 25.
        assertEquals(26, rows.size());
        assertTrue(rows.get(0), rows.get(0).contains("message 30"));
        assertTrue(rows.get(25), rows.get(25).contains("Earlier messages"));
        // Opening the chat alone marks read every message Zeus holds that Zeus did not send.
        assertTrue("opening the chat read Hera's messages", zeus.social.messages.stream().allMatch(m -> m.read || m.from.equals("Zeus")));
        row(list(), "Earlier messages").performClick();
        settle();
        rows = rows(list());
        // After the tap all 30 messages show, with message 1 last and no "Earlier messages" row
        // left.
        assertEquals(30, rows.size());
        assertTrue(rows.get(29), rows.get(29).contains("message 1"));
    }

    @Test
    public void pullToRefreshThenEarlierMessagesGoOnWithPageTwo() {
        players();
        friends(zeus, hera);
        messages(60);
        openChat();
        // The pull reloads the first page; the next "Earlier messages" tap then fetches page two
        // instead of page one again.
        pullToRefresh(chat.findViewById(R.id.D1));
        row(list(), "Earlier messages").performClick();
        settle();
        List<String> rows = rows(list());
        // With 60 messages the first page holds 60 down to 36 in rows 0 to 24, so row 25 after one
        // tap is message 35, the top of page two.
        assertTrue("page 2 follows page 1: " + rows.get(25), rows.get(25).contains("message 35"));
    }

    @Test
    public void sendAMessage() {
        players();
        friends(zeus, hera);
        openChat();
        ((EditText) chat.findViewById(R.id.O)).setText("Hi Hera");
        chat.findViewById(R.id.X1).performClick();
        settle();
        assertEquals("Hi Hera", Friends.latest(hera, "Zeus").text);
        // The input field is emptied once the message is sent.
        assertEquals("", ((EditText) chat.findViewById(R.id.O)).getText().toString());
        // The new row appears asynchronously, so the test polls; the newest row is first and
        // starts with "Me".
        waitFor("the sent message in the chat", () -> rows(list()).get(0).contains("Hi Hera"));
        assertTrue(rows(list()).get(0), rows(list()).get(0).startsWith("Me"));
    }

    @Test
    public void deleteOneMessageAndClearTheHistory() {
        players();
        friends(zeus, hera);
        messages(3);
        openChat();
        contextMenu(row(list(), "message 2"), "Delete");
        settle();
        // Deleting removes the message only from Zeus's side: Zeus keeps 2, Hera still has 3.
        assertEquals(2, zeus.social.messages.size());
        assertEquals(3, hera.social.messages.size());
        assertFalse(String.join(",", rows(list())).contains("message 2"));
        option(R.id.Q0);
        // After the menu item and the positive answer, all of Zeus's messages are gone and the
        // list shows only its empty-state row.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(zeus.social.messages.isEmpty());
        assertEquals(List.of("No messages yet"), rows(list()));
    }

    @Test
    public void reactToAMessage() {
        players();
        friends(zeus, hera);
        Friends.Message m = Friends.send(hera, zeus, "Guess who");
        openChat();
        contextMenu(row(list(), "Guess who"), "React");
        // The reaction choices sit in a popup window kept in a static field of the chat activity,
        // which is how the test reaches them.
        LinearLayout choices = (LinearLayout) FriendMessageActivity.contextPopup.getContentView();
        // A single down event on the second choice stores its reaction on the message and shows it
        // on the newest row.
        touch(choices.getChildAt(1));
        settle();
        assertEquals("❤", m.reaction);
        assertTrue(rows(list()).get(0), rows(list()).get(0).contains("❤"));
    }

    @Test
    public void copyAndShareAMessage() {
        players();
        friends(zeus, hera);
        Friends.send(hera, zeus, "Olympus at noon");
        openChat();
        contextMenu(row(list(), "Olympus at noon"), "Copy");
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Olympus at noon", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        contextMenu(row(list(), "Olympus at noon"), "Share");
        // Share goes through a chooser, so the text is read from the intent wrapped in
        // EXTRA_INTENT.
        Intent chooser = Shadows.shadowOf(chat).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Olympus at noon", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pinAndMuteTheFriend() {
        players();
        friends(zeus, hera);
        openChat();
        option(R.id.W0);
        // After this option, Hera's entry in Zeus's friend map is true and a further toolbar item
        // becomes visible.
        assertTrue(zeus.social.friends.get("Hera"));
        assertTrue(((androidx.appcompat.widget.Toolbar) chat.findViewById(R.id.toolbar)).getMenu().findItem(R.id.e1).isVisible());
        option(R.id.a1);
        // The next option stores the per-friend preference "fr_mute_" plus the name; the push
        // below, with "f" holding that name, then posts no notification.
        assertTrue(DalvalioApp.preferences.getBool("fr_mute_Hera", false));
        Map<String, String> push = new HashMap<>();
        push.put("msg", "Hera: Are you there?");
        push.put("f", "Hera");
        DalvalioApp.notificationSender.handleMessage(push, null);
        NotificationManager nm = (NotificationManager) DalvalioApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue("a muted friend's message is not notified", Shadows.shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void removeOrBlockTheFriend() {
        players();
        friends(zeus, hera);
        Friends.send(hera, zeus, "Hello");
        openChat();
        option(R.id.O0);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse("Hera is no longer a friend", zeus.social.friends.containsKey("Hera"));
        // Removing the friend keeps the message history, and the chat screen finishes.
        assertEquals("the messages stay", 1, zeus.social.messages.size());
        assertTrue(chat.isFinishing());
        // The friendship is set up again so the chat can be reopened for the next option.
        friends(zeus, hera);
        openChat();
        option(R.id.M0);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(zeus.social.blocked.contains("Hera"));
        assertTrue(chat.isFinishing());
    }

    @Test
    public void godPageAndChallenge() throws Exception {
        players();
        friends(zeus, hera);
        // put returns the same JSONObject, so both fields land on Zeus's hero in one chain before
        // the chat is built.
        zeus.hero.put("level", 10).put("is_chf_available", true);
        openChat();
        option(R.id.X0);
        // This option opens the friend's page on the test server; pageOpened gives the URL that
        // was opened.
        assertEquals("http://" + server.host() + "/gods/Hera", pageOpened(chat));
        assertTrue(((androidx.appcompat.widget.Toolbar) chat.findViewById(R.id.toolbar)).getMenu().findItem(R.id.d1).isVisible());
        option(R.id.d1);
        answer(DialogInterface.BUTTON_POSITIVE);
        // After the positive answer, Hera's hero holds Zeus as the pending challenger.
        assertEquals("Zeus", hera.hero.getString("chf_pending"));
    }

    @Test
    public void openedFromALauncherShortcut() {
        players();
        friends(zeus, hera);
        Friends.send(hera, zeus, "Via the shortcut");
        tab("Friends");
        // Shortcuts are rebuilt after the Friends tab has been shown; Hera's has the id "fr_" plus
        // her name.
        DalvalioApp.updateShortcuts();
        ShortcutManager shortcuts = DalvalioApp.getContext().getSystemService(ShortcutManager.class);
        ShortcutInfo hers = null;
        for (ShortcutInfo s : shortcuts.getDynamicShortcuts()) {
            // Keeps the last shortcut whose id matches; hers stays null when none does.
            hers = "fr_Hera".equals(s.getId()) ? s : hers;
        }
        assertNotNull("a shortcut to Hera's chat", hers);
        // The chat is built from the shortcut's own intent, so the test checks what that intent
        // carries.
        chat = idle(Robolectric.buildActivity(FriendMessageActivity.class, hers.getIntent()).setup().get());
        settle();
        assertTrue(rows(list()).get(0).contains("Via the shortcut"));
    }

    @Test
    public void openedFromAPushNotificationWhoseReplySendsTheMessage() throws Exception {
        players();
        friends(zeus, hera);
        Friends.send(hera, zeus, "Are you there?");
        tab("Friends");
        Map<String, String> push = new HashMap<>();
        push.put("msg", "Hera: Are you there?");
        push.put("f", "Hera");
        DalvalioApp.notificationSender.handleMessage(push, null);
        NotificationManager nm = (NotificationManager) DalvalioApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = Shadows.shadowOf(nm).getAllNotifications().get(0);

        Intent reply = new Intent();
        Bundle text = new Bundle();
        text.putCharSequence("key_text_reply", "Yes, dear");
        // Fills the reply the way the system does: the bundle under "key_text_reply" is added to
        // the fill-in intent as RemoteInput results.
        RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder("key_text_reply").build()}, reply, text);
        // The notification's first action is sent with that fill-in intent, so the typed text
        // reaches the app as an inline reply.
        n.actions[0].actionIntent.send(DalvalioApp.getContext(), 0, reply);
        waitFor("the inline reply on the server", () -> Friends.latest(hera, "Zeus").text.equals("Yes, dear"));
        // Once the reply is sent the notification is removed.
        waitFor("the notification closed", () -> Shadows.shadowOf(nm).getAllNotifications().isEmpty());

        // getSavedIntent returns the intent inside the content PendingIntent, the one a tap on the
        // notification would start.
        Intent open = Shadows.shadowOf(n.contentIntent).getSavedIntent();
        chat = idle(Robolectric.buildActivity(FriendMessageActivity.class, open).setup().get());
        settle();
        assertTrue(rows(list()).get(0).contains("Yes, dear"));
        // Up from a chat opened by a notification starts the hero screen instead of only
        // finishing.
        Shadows.shadowOf(chat).clickMenuItem(android.R.id.home);
        Intent back = Shadows.shadowOf(chat).getNextStartedActivity();
        assertEquals(HeroTabsPager.class.getName(), back.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK;
        // Masking compares just these two flags, ignoring any others; both CLEAR_TOP and NEW_TASK
        // must be set.
        assertEquals("back to the hero screen on top of the task", flags, back.getFlags() & flags);
    }

    static void touch(View v) {
        // One ACTION_DOWN at (1, 1) with the current uptime as both down time and event time; no
        // ACTION_UP follows it.
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }
}
