/*
 * Tests the guild council's chat screen against the game server. Each test builds the guild on the
 * server side with guild(), then opens the council from the Friends tab with openCouncil(). It
 * then acts through the screen's views, context menus and option-menu items, and checks both the
 * server's guild records and the rows the list shows. list(), input() and option() read the
 * council field, so they work only after openCouncil() has run. Each action is followed by
 * settle() so that the background requests have answered before anything is asserted.
 */
package app.achievements;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ru.dalvalio.android4.base.activities.GuildCouncilActivity;
import ru.dalvalio.android4.base.fragments.FriendsFragment;
import ru.dalvalio.android4.base.fragments.HeroControlFragment;
import standin.Friends;
import standin.World;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The guild council's chat (GuildCouncilActivity), opened from the Friends tab. */
public class GuildCouncilTest extends SocialTest {
    /**
     * A new guild is made for every test instance; the test reads back its topic, posts and banned
     * map to see what the app sent to the server.
     */
    Friends.Guild olympians = new Friends.Guild("Olympians");
    /**
     * Set by openCouncil(); a second openCouncil() replaces it with the newly opened screen.
     */
    Activity council;

    /** Zeus (a keeper of the council) and Hera sit in the Olympians' council; Hera wrote first. */
    void guild() throws Exception {
        players();
        // Zeus joins with the flag set, and posts sent from the screen come back with author Zeus,
        // so he is the player using the app.
        Friends.join(zeus, olympians, true);
        Friends.join(hera, olympians, false);
        olympians.topic = "Feast on Friday";
        // The council starts with exactly this one post, so it sits at index 0 of posts and a post
        // sent from the screen lands at index 1.
        Friends.post(olympians, hera, "Hello council");
    }

    void openCouncil() {
        Activity hero = tab("Friends");
        RecyclerView list = fragment(hero, FriendsFragment.class).getView().findViewById(R.id.recycler_view);
        row(list, "Guild council").performClick();
        // next() fails the test if tapping the row started no activity.
        council = next(hero);
        // Waits until the council's first requests have answered, so the title, topic and messages
        // are filled before any test reads them.
        settle();
    }

    RecyclerView list() {
        return council.findViewById(R.id.messages_list);
    }

    EditText input() {
        return council.findViewById(R.id.message_input);
    }

    /**
     * Picks an options-menu item by id as the player would, then settles so that the request,
     * dialog or page it starts is in place.
     */
    void option(int id) {
        Shadows.shadowOf(council).clickMenuItem(id);
        settle();
    }

    @Test
    public void readAndPostMessagesUnderTheTopic() throws Exception {
        guild();
        openCouncil();
        assertEquals("Olympians", council.getTitle().toString());
        assertEquals("Feast on Friday", ((TextView) council.findViewById(R.id.topic_text)).getText().toString());
        // Rows read as "author | middle part | text"; the middle part is matched loosely with .*.
        assertTrue(rows(list()).get(0), rows(list()).get(0).matches("Hera \\| .* \\| Hello council"));
        input().setText("Greetings");
        council.findViewById(R.id.send_button).performClick();
        settle();
        assertEquals("Greetings", olympians.posts.get(1).text);
        assertEquals("Zeus", olympians.posts.get(1).author);
        // A successful send leaves the input empty.
        assertEquals("", input().getText().toString());
        // The sent post is checked only after a pull-to-refresh reloads the list. The player's own
        // posts are then shown under "Me" and listed first, so the newest post is at the top.
        pullToRefresh(council.findViewById(R.id.swipe_refresh));
        assertTrue(rows(list()).get(0), rows(list()).get(0).matches("Me \\| .* \\| Greetings"));
    }

    @Test
    public void postsSinceTheLastVisitAreMarkedOff() throws Exception {
        guild();
        openCouncil();
        // The first council is destroyed here, so reopening it counts as a later visit with one
        // unread post.
        close(council);
        Friends.post(olympians, hera, "Feast moved to Saturday");
        openCouncil(); // the player comes back to the council later
        List<String> rows = rows(list()); // the separator is drawn from its tile (gc_sep_bg, decoded as a bitmap)
        // Newest first: the unread post, then the separator row, which shows no text and so reads
        // as empty, then the post seen on the earlier visit.
        assertTrue(rows.toString(), rows.get(0).matches("Hera \\| .* \\| Feast moved to Saturday") && rows.get(1).isEmpty()
                && rows.get(2).matches("Hera \\| .* \\| Hello council"));
        contextMenu(row(list(), "Hello council"), "Copy"); // the last post, below the separator, has its menu too
    }

    @Test
    public void reactToAMessage() throws Exception {
        guild();
        openCouncil();
        contextMenu(row(list(), "Hello council"), "React");
        // The reactions popup is reached through the activity's static sharedPopup; its first
        // child is the choice recorded below as 👍 under Zeus's name.
        LinearLayout choices = (LinearLayout) GuildCouncilActivity.sharedPopup.getContentView();
        ChatTest.touch(choices.getChildAt(0));
        settle();
        assertEquals("👍", olympians.posts.get(0).reactions.get("Zeus"));
        // The row then shows the reaction together with its count, here 1.
        assertTrue(rows(list()).get(0), rows(list()).get(0).contains("👍 1"));
    }

    @Test
    public void replyToAnAuthorByName() throws Exception {
        guild();
        openCouncil();
        contextMenu(row(list(), "Hello council"), "Reply to Hera");
        assertEquals("@Hera, ", input().getText().toString());
    }

    @Test
    public void writeToAFriendOrAddTheAuthorToFriends() throws Exception {
        guild();
        friends(zeus, hera);
        // Ares joins the guild but is not made Zeus's friend, unlike Hera; the two rows are then
        // offered different menu items.
        World.Account ares = god("Ares", "Kyknos");
        Friends.join(ares, olympians, false);
        Friends.post(olympians, ares, "War!");
        openCouncil();
        contextMenu(row(list(), "Hello council"), "Write a message");
        // Only the intent is checked here; the chat is not opened, and the friend is passed in the
        // friend_name extra.
        Intent chat = Shadows.shadowOf(council).getNextStartedActivity();
        assertEquals("Hera", chat.getStringExtra("friend_name"));
        contextMenu(row(list(), "War!"), "Add to friends");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(zeus.social.friends.containsKey("Ares"));
        assertEquals("Ares is now your friend.", toast());
    }

    @Test
    public void openTheAuthorsGodPage() throws Exception {
        guild();
        openCouncil();
        contextMenu(row(list(), "Hello council"), "God's page");
        // The god page URL is built from the server's host and the author's name.
        assertEquals("http://" + server.host() + "/gods/Hera", pageOpened(council));
    }

    @Test
    public void banAnAuthorThenUnbanFromTheBannedList() throws Exception {
        guild();
        openCouncil();
        contextMenu(row(list(), "Hello council"), "Moderate Hera");
        answer(DialogInterface.BUTTON_POSITIVE);
        // The ban is recorded under the author's name, together with the text of the post it was
        // made from.
        assertEquals("Hello council", olympians.banned.get("Hera"));
        assertEquals("Hera is banned from the council.", toast());
        option(R.id.banned_list);
        // The banned list opens in a dialog; its rows show the god, the hero and the post that led
        // to the ban.
        RecyclerView banned = ShadowDialog.getLatestDialog().findViewById(R.id.RECYCLER_VIEW);
        row(banned, "Hera (hero Io): Hello council").performClick();
        pick(ShadowDialog.getLatestDialog(), "Unban Hera");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(olympians.banned.containsKey("Hera"));
        assertEquals("Hera may write in the council again.", toast());
    }

    @Test
    public void guildPagesAndTheTopicOpenInTheBrowser() throws Exception {
        guild();
        openCouncil();
        String host = server.host();
        option(R.id.guild_page);
        assertEquals("http://" + host + "/stats/guild/Olympians", pageOpened(council));
        option(R.id.guild_stats);
        // Unlike the other pages, the stats page goes to the host with a "stats." prefix.
        assertEquals("http://stats." + host + "/guilds/Olympians", pageOpened(council));
        option(R.id.guild_control);
        assertEquals("http://" + host + "/stats/guild_control", pageOpened(council));
        council.findViewById(R.id.topic_text).performClick();
        assertEquals("http://" + host + "/stats/gc_topic_click", pageOpened(council));
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp")
    public void controlPanelBesideTheChats() throws Exception {
        guild();
        friends(zeus, hera);
        // Level 10 and is_chf_available are set so that the panel offers "Challenge a friend".
        zeus.hero.put("level", 10).put("is_chf_available", true);
        openCouncil();
        Fragment side = ((FragmentActivity) council).getSupportFragmentManager().findFragmentById(R.id.side_container);
        assertTrue(side instanceof HeroControlFragment);
        assertTrue(texts(side.getView()).toString(), side.getView().isShown() && texts(side.getView()).contains("Challenge a friend"));
        contextMenu(row(list(), "Hello council"), "Write a message");
        // The chat opened from the council also places a HeroControlFragment, in its G1 container.
        Activity chat = next(council);
        assertTrue(((FragmentActivity) chat).getSupportFragmentManager().findFragmentById(R.id.G1) instanceof HeroControlFragment);
    }
}
