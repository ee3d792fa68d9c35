/*
 * Drives the Friends tab and its dialogs through the UI, checking the results on the accounts of a
 * World. Each test seeds gods, friendships, messages and hero fields, then opens a tab and acts on
 * list rows, context menus, dialogs and menu items. It then asserts on row texts, toasts, opened
 * pages and the accounts' social and hero data. openFriends sets the hero and friends fields,
 * which list, refresh, unread and type then read, so it must run before any of them.
 */
package app.achievements;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ru.dalvalio.android4.base.activities.InviteFriendActivity;
import ru.dalvalio.android4.base.fragments.FriendsFragment;
import standin.Friends;
import standin.World;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Friends tab (FriendsFragment + FriendsManager), its dialogs and the challenge from the Control tab. */
public class FriendsTest extends SocialTest {
    /**
     * Activity of the Friends tab, except in challengeAFriendFromTheControlTab, which points it at
     * the Control tab instead.
     */
    Activity hero;
    /**
     * Null until openFriends runs, so every helper below that reads its view needs openFriends
     * first.
     */
    FriendsFragment friends;

    void openFriends() {
        hero = tab("Friends");
        friends = fragment(hero, FriendsFragment.class);
    }

    /**
     * Looked up again on every call, so rows read after a refresh or filter come from the current
     * view.
     */
    RecyclerView list() {
        return friends.getView().findViewById(R.id.recycler_view);
    }

    void refresh() {
        pullToRefresh(friends.getView().findViewById(R.id.swipe_refresh));
    }

    /**
     * A row counts as unread when its icon view is visible; the row may be found by a friend's
     * name or by message text.
     */
    boolean unread(String friend) {
        return row(list(), friend).findViewById(R.id.icon).getVisibility() == View.VISIBLE;
    }

    /**
     * settle runs after setText so the filter has been applied before the test reads any rows.
     */
    void type(String text) {
        ((EditText) friends.getView().findViewById(R.id.filter_text)).setText(text);
        settle();
    }

    @Test
    public void listShowsPinnedFirstThenByLatestMessageWithUnreadMarks() {
        players();
        World.Account ares = god("Ares", "Kyknos"), apollo = god("Apollo", "Orpheus"), athena = god("Athena", "Odysseus");
        for (World.Account f : new World.Account[] {hera, ares, apollo, athena}) {
            friends(zeus, f);
        }
        // Order of sending is Ares, Hera, then Zeus to Athena, so Athena's exchange is the latest
        // and Ares's the oldest.
        Friends.send(ares, zeus, "War!");
        Friends.send(hera, zeus, "Hello");
        Friends.send(zeus, athena, "Wisdom?");
        // Marks Apollo as pinned on the account before the tab opens, so the first load already
        // has him pinned.
        zeus.social.friends.put("Apollo", true);
        openFriends();
        List<String> rows = rows(list());
        // Row 0 is not compared. The prefix cut keeps just the name: six characters for Apollo and
        // Athena, four for Hera and Ares. Expected Apollo (pinned) first, then Athena, Hera and
        // Ares by latest message.
        assertEquals("pinned first, then by latest message: " + rows, List.of("Apollo", "Athena", "Hera", "Ares"),
                List.of(rows.get(1).substring(0, 6).trim(), rows.get(2).substring(0, 6).trim(), rows.get(3).substring(0, 4), rows.get(4).substring(0, 4)));
        assertEquals(View.VISIBLE, row(list(), "Apollo").findViewById(R.id.messageHeader).getVisibility());
        assertTrue("Hera's message is unread", unread("Hera"));
        assertTrue("Ares's message is unread", unread("Ares"));
        // Athena's latest message was written by Zeus, so her row shows no unread icon.
        assertFalse("one's own message is not marked", unread("Athena"));
    }

    @Test
    public void newMessagesAreMarkedOnlyWhenTheFriendWroteThem() {
        players();
        World.Account apollo = god("Apollo", "Orpheus");
        friends(zeus, hera);
        friends(zeus, apollo);
        openFriends();
        // Refreshing before Hera writes makes her message arrive as new on the next refresh.
        refresh();
        Friends.send(hera, zeus, "Hello, brother");
        refresh();
        assertTrue("Hera's first message is new: " + rows(list()), unread("Hello, brother"));
        // written by Zeus on another phone, while he pinned Hera there
        Friends.send(zeus, apollo, "Play for me");
        // Pinned through Friends and not through the menu, so the list learns of it only from the
        // refresh that follows.
        Friends.pin(zeus, "Hera", true);
        refresh();
        // Polled, since the reordering shows only once the refreshed data is bound: Hera in row 1,
        // Apollo's message in row 2.
        waitFor("Apollo's message and Hera pinned", () -> rows(list()).get(2).contains("Play for me") && rows(list()).get(1).startsWith("Hera"));
        assertFalse("one's own first message is not new", unread("Play for me"));
        assertTrue("Hera's message stays new: " + DalvalioApp.userData._friendList, unread("Hello, brother"));
    }

    @Test
    public void friendsAreFetchedAgainAfterAFailedRequest() {
        players();
        friends(zeus, hera);
        // With unavailable set to 1, the load on opening shows no Hera; only the pull to refresh
        // that follows brings her row.
        zeus.social.unavailable = 1;
        openFriends();
        assertFalse(String.join(",", rows(list())).contains("Hera"));
        refresh();
        // The returned row is not used; only the lookup for this text matters.
        row(list(), "Hera (heroine Io)");
    }

    @Test
    public void filterShowsTheMatchingFriends() {
        players();
        friends(zeus, hera);
        friends(zeus, god("Ares", "Kyknos"));
        openFriends();
        // "KYK" matches Ares's hero Kyknos despite the different case, and Hera's row is filtered
        // out.
        type("KYK");
        String shown = String.join(",", rows(list()));
        assertTrue(shown, shown.contains("Ares") && !shown.contains("Hera"));
        // Matching nothing leaves a "No friends found" row in place of the friends.
        type("zz");
        shown = String.join(",", rows(list()));
        assertTrue(shown, shown.contains("No friends found") && !shown.contains("Ares"));
    }

    @Test
    public void searchGodByNameOpensTheGodPage() {
        players();
        god("Poseidon", "Theseus");
        openFriends();
        type("Poseidon");
        row(list(), "Search for a god with this name").performClick();
        settle();
        // The expected page is built from the server's host and the god's name.
        assertEquals("http://" + server.host() + "/gods/Poseidon", pageOpened(hero));
    }

    @Test
    public void failedSearchOffersTheSearchAgain() {
        players();
        openFriends();
        type("Nobody");
        row(list(), "Search for a god with this name").performClick();
        settle();
        String shown = String.join(",", rows(list()));
        // After the server refuses "Nobody", no "Searching" row may remain and the search row must
        // be offered again.
        assertFalse("still searching after the server's refusal: " + shown, shown.contains("Searching"));
        row(list(), "Search for a god with this name");
    }

    @Test
    public void inviteFriendByEmail() throws Exception {
        players();
        // The count of 2 must appear both in the row text and on the invite screen, and one is
        // used up by the sent invitation.
        zeus.hero.put("invites_left", 2);
        openFriends();
        row(list(), "Invite a friend (2 invitations left)").performClick();
        Activity invite = next(hero);
        assertTrue(texts(invite).contains("Invitations left: 2"));
        ((EditText) invite.findViewById(R.id.invite_email)).setText("ann at example");
        Shadows.shadowOf(invite).clickMenuItem(R.id.action_send_invite);
        settle();
        assertEquals("This is not an e-mail address.", toast());
        assertFalse(invite.isFinishing());
        ((EditText) invite.findViewById(R.id.invite_email)).setText("ann@example.com");
        ((EditText) invite.findViewById(R.id.invite_message)).setText("Come and play");
        Shadows.shadowOf(invite).clickMenuItem(R.id.action_send_invite);
        settle();
        assertEquals("The invitation was sent to ann@example.com.", toast());
        assertTrue(invite.isFinishing());
        // The typed message is stored under "msg" in the first invitation on Zeus's account.
        assertEquals("Come and play", zeus.social.invitations.get(0).getString("msg"));
        assertEquals(1, zeus.hero.getInt("invites_left"));
        assertTrue(invite instanceof InviteFriendActivity);
    }

    @Test
    public void inviteTheMonster() throws Exception {
        players();
        // After the confirmation the monster's name is stored under inv_m on Zeus's hero.
        zeus.hero.put("level", 12).put("invites_left", 1).put("monster_name", "Boar");
        openFriends();
        row(list(), "Invite a monster").performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Boar", zeus.hero.getString("inv_m"));
        assertEquals("the server's reply is shown", "Boar has been invited to the world of gods.", toast());
        // After a refresh the invite row turns into "Invited monster: Boar".
        refresh();
        row(list(), "Invited monster: Boar");
    }

    @Test
    public void contextMenuCopiesTheNameOpensTheGodPageAndChallenges() throws Exception {
        players();
        friends(zeus, hera);
        // The same level and challenge flag are set in challengeAFriendFromTheControlTab before
        // its challenge.
        zeus.hero.put("level", 10).put("is_chf_available", true);
        openFriends();
        contextMenu(row(list(), "Hera"), "Copy name");
        ClipboardManager clipboard = (ClipboardManager) hero.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hera", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        contextMenu(row(list(), "Hera"), "Open god page");
        assertEquals("http://" + server.host() + "/gods/Hera", pageOpened(hero));
        contextMenu(row(list(), "Hera"), "Challenge to a fight");
        answer(DialogInterface.BUTTON_POSITIVE);
        // The challenge is recorded on Hera's hero as chf_pending holding the challenger's name.
        assertEquals("Zeus", hera.hero.getString("chf_pending"));
        assertEquals("Hera has been challenged to a duel.", toast());
    }

    /** Zeus's friends list with Hera and Ares, Ares having written last. */
    private void heraAndAres() {
        players();
        World.Account ares = god("Ares", "Kyknos");
        friends(zeus, hera);
        friends(zeus, ares);
        // Ares wrote last, so he leads the unpinned friends until Hera is pinned.
        Friends.send(ares, zeus, "War!");
        openFriends();
    }

    @Test
    public void pinAndUnpinMoveTheFriend() {
        heraAndAres();
        contextMenu(row(list(), "Hera"), "Pin to the top");
        // The account changes at once, but the list order changes only after the refresh below.
        assertTrue(zeus.social.friends.get("Hera"));
        refresh();
        assertTrue(rows(list()).toString(), rows(list()).get(1).startsWith("Hera"));
        contextMenu(row(list(), "Hera"), "Unpin");
        assertFalse(zeus.social.friends.get("Hera"));
        refresh();
        // Unpinned, Hera falls back behind Ares, whose message is the latest.
        assertTrue(rows(list()).toString(), rows(list()).get(1).startsWith("Ares"));
    }

    @Test
    public void blockAndDeleteFriends() {
        heraAndAres();
        contextMenu(row(list(), "Hera"), "Block");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(zeus.social.blocked.contains("Hera"));
        contextMenu(row(list(), "Ares"), "Delete friend");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse("Ares is no longer a friend", zeus.social.friends.containsKey("Ares"));
        // Deleting removes Ares from friends without adding him to the blocked set.
        assertFalse(zeus.social.blocked.contains("Ares"));
        refresh();
        String shown = String.join(",", rows(list()));
        // After the refresh neither the blocked Hera nor the deleted Ares is listed.
        assertFalse(shown, shown.contains("Hera") || shown.contains("Ares"));
    }

    @Test
    public void blockedListAddsTheGodBack() {
        players();
        zeus.social.blocked.add("Hera");
        openFriends();
        row(list(), "Blocked gods").performClick();
        settle();
        // The blocked gods are listed in the latest dialog, not in the fragment's list.
        RecyclerView blocked = ShadowDialog.getLatestDialog().findViewById(R.id.RECYCLER_VIEW);
        row(blocked, "Hera (Io)").performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue("Hera is a friend again", zeus.social.friends.containsKey("Hera"));
        assertFalse(zeus.social.blocked.contains("Hera"));
        assertEquals("Hera is your friend again.", toast());
        // With its only entry restored, the dialog's list holds just the empty-list text.
        assertEquals(List.of("You have blocked no one."), rows(blocked));
    }

    @Test
    public void challengeAFriendFromTheControlTab() throws Exception {
        players();
        World.Account ares = god("Ares", "Kyknos");
        friends(zeus, hera);
        friends(zeus, ares);
        // Challenged gods are stored by hero name, so Kyknos ticks Ares's row.
        zeus.social.challenged.add("Kyknos");
        zeus.hero.put("level", 10).put("is_chf_available", true);
        hero = tab("Control");
        shows(hero.getWindow().getDecorView(), "Challenge a friend").performClick();
        settle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView gods = dialog.findViewById(R.id.RECYCLER_VIEW);
        // Ares is listed before Hera, and only the previously challenged god carries the tick.
        assertEquals("gods challenged before are ticked", List.of("Ares (Kyknos) ✓", "Hera (Io)"), rows(gods));
        ((EditText) dialog.findViewById(R.id.search_field)).setText("he");
        assertEquals(List.of("Hera (Io)"), rows(gods));
        rowAt(gods, 0).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Zeus", hera.hero.getString("chf_pending"));
        assertEquals("Hera has been challenged to a duel.", toast());
        // Confirming the challenge also closes the dialog.
        assertFalse(dialog.isShowing());
    }
}
