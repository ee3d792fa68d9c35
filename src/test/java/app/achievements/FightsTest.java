/*
 * Robolectric tests that drive the hero screen's fight tab in its duel/dungeon, sail and royale
 * forms against the game server model reached through server and World.Account. Each test first
 * seeds the account's hero and fight JSON through inFight, or its wrappers atSea and inRoyale. It
 * then opens the tab with fightTab and acts through rows, dialogs, toasts or the map page's script
 * bridge, checking both the screen text and the server-side state. Tests change god's JSON in
 * place to make the server answer with the next turn, then trigger a refresh and wait for the
 * screen to catch up.
 */
package app.achievements;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;


import ru.dalvalio.android4.base.activities.FriendMessageActivity;
import ru.dalvalio.android4.base.activities.GVBrowser;
import ru.dalvalio.android4.base.activities.HeroTabsPager;
import ru.dalvalio.android4.base.dialogs.HeroInfoDialog;
import ru.dalvalio.android4.base.fragments.DuelFragment;
import ru.dalvalio.android4.base.fragments.RoyaleMapFragment;
import ru.dalvalio.android4.base.fragments.SailMapFragment;
import standin.World;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The fight tabs: duel / dungeon, sail and royale, with the hero put in the fight on the stand-in server. */
@Config(qualifiers = "w400dp-h1600dp")
public class FightsTest extends GameTest {
    /**
     * Set by inFight and shared by every helper and test that follows it; it is null until inFight
     * runs, so atSea, inRoyale and each test call inFight first.
     */
    World.Account god;

    /**
     * One entry in the shape the fight lists ("alls", "opps", "bs") hold; hp and hpm are shown
     * together on the row, so fighter(2, "Rival", "Brute", 12, 50) appears as "12 / 50".
     */
    static JSONObject fighter(int id, String god, String hero, int hp, int hpm) throws Exception {
        return new JSONObject().put("id", id).put("god", god).put("hero", hero).put("hp", hp).put("hpm", hpm);
    }

    /**
     * A diary or fight-log entry with a fixed time; the turn goes under "arena" as a string, so
     * entry(..., "3") belongs to turn 3.
     */
    static JSONObject entry(String msg, String turn) throws Exception {
        return new JSONObject().put("time", "12:00").put("msg", msg).put("arena", turn);
    }

    /** The player "god" (hero "Hero") in a fight of the given type, on the server. */
    World.Account inFight(String type, int turn) throws Exception {
        god = loggedIn("god", "pass", "Hero");
        // These keys put the hero in a fight. fight_type picks the tab's title ("duel" and
        // "dungeon" show "Fight", "sail" shows "Sail", "royale" shows "Royale"), and
        // arena_step_count is the turn in the header, so ("duel", 3) shows "Duel, turn 3".
        god.hero.put("arena_fight", true).put("fight_type", type).put("arena_step_count", turn);
        return god;
    }

    /** The hero screen, with its fight tab selected as the user selects it. */
    Activity fightTab(String title) {
        // Settling before reading the tabs lets the screen build them; asserting the title of the
        // tab at index 1 first makes a wrong fight type fail here rather than in a later lookup.
        Activity screen = launch();
        settle();
        TabLayout.Tab tab = ((TabLayout) screen.findViewById(R.id.tabs)).getTabAt(1);
        assertEquals("the fight tab", title, String.valueOf(tab.getText()));
        // Selecting the tab as a user would, then idling, lets the fight fragment create its views
        // and load its data before the test reads them.
        tab.select();
        return idle(screen);
    }

    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // A toast with a custom view keeps its text in child views, so those texts are joined with
        // spaces. With no toast at all it returns "", so a waitFor comparing against a message
        // keeps polling instead of throwing.
        return t == null ? "" : t.getView() != null ? String.join(" ", texts(t.getView())) : ShadowToast.getTextOfLatestToast();
    }

    static View row(Activity screen, Class<? extends Fragment> tab, String text) {
        // Only the direct children of the tab's recycler_view are searched, so a row must be laid
        // out to be found; a row matches when any of its texts equals the given text.
        ViewGroup list = fragment(screen, tab).getView().findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text + ": " + texts(list));
    }

    static List<String> dialogTexts() {
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    static String question() {
        // Reads the framework message view of the latest dialog, so it only works for confirmation
        // dialogs built with a plain message.
        return String.valueOf(((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText());
    }

    static void answer(int button) {
        // The latest dialog may be a framework or an AppCompat AlertDialog; the two classes share
        // no getButton method, so each is cast separately. The idle afterwards lets the request
        // that the button starts go out.
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(button) : ((androidx.appcompat.app.AlertDialog) d).getButton(button)).performClick();
        idle(null);
    }

    /** Long-presses a row and chooses an item of the context menu it opens. */
    static void menu(View row, String item) {
        row.performLongClick();
        idle(null);
        // The long press is expected to open a list-style AlertDialog; the cast fails if the menu
        // was built any other way.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (String.valueOf(items.getItemAtPosition(i)).equals(item)) {
                // performItemClick needs a view for the item, so one is built from the list's
                // adapter at the same position; the id passed is the position itself.
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                idle(null);
                return;
            }
        }
        throw new AssertionError("the menu has no " + item + ": " + dialogTexts());
    }

    /** Opens a fighter's info card by a tap on its row. */
    static List<String> card(Activity screen, Class<? extends Fragment> tab, String fighter) {
        row(screen, tab, fighter).performClick();
        // The card does not appear at once on a tap, so the test waits for the HeroInfoDialog
        // fragment; the Ghost case shows that a failed lookup shows a toast and no card.
        waitFor("the info card of " + fighter, () -> fragment(screen, HeroInfoDialog.class) != null);
        return texts(fragment(screen, HeroInfoDialog.class).getDialog().getWindow().getDecorView());
    }

    /** Calls the map page's bridge (Snav) as the page's script does. */
    static void page(WebView map, String call, String arg) throws Exception {
        // Returns the object the map fragment registered under "Snav". Reflection calls the named
        // one-String method on it ("ready", "move", "bdir"), so the call reaches the app by the
        // same entry point the page script uses.
        Object bridge = Shadows.shadowOf(map).getJavascriptInterface("Snav");
        bridge.getClass().getMethod(call, String.class).invoke(bridge, arg);
        idle(null);
    }

    static String clipboard() {
        // getPrimaryClip returns null when nothing was copied, so this throws in that case instead
        // of returning an empty string.
        ClipboardManager cm = (ClipboardManager) DalvalioApp.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        return String.valueOf(cm.getPrimaryClip().getItemAt(0).getText());
    }

    /** Taps the row (or button) that shows the text, as a finger would. */
    static void tap(View root, String text) {
        View v = find(root, text);
        // Rows usually carry their click listener on a container, not on the TextView that shows
        // the text, so the walk climbs parents until one has a listener; leaving the view tree
        // ends it with null.
        while (v != null && !v.hasOnClickListeners()) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        assertNotNull("nothing to tap shows " + text + ": " + texts(root), v);
        v.performClick();
        idle(null);
    }

    static View find(View v, String text) {
        // Depth-first and exact: the first TextView in child order whose whole text equals the
        // given text wins, and a partial match is never returned.
        if (v instanceof android.widget.TextView && text.equals(String.valueOf(((android.widget.TextView) v).getText()))) {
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

    static View dialogView() {
        // The root that tap uses for dialogs and sheets, whose rows are not inside the fragment's
        // list.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void duelShowsFightersHealthLogAndTurn() throws Exception {
        inFight("duel", 3);
        // Rival is registered so that Brute is a real account on the server and not just an entry
        // in the fight's opponent list.
        server.register("Rival", "pass", "Brute", "male", "male", "");
        god.fight.put("alls", new JSONArray().put(fighter(1, "god", "Hero", 40, 40)))
                .put("opps", new JSONArray().put(fighter(2, "Rival", "Brute", 12, 50)));
        // The entry at index 0 of the diary is the one the tab shows; later steps overwrite that
        // same index to give the next turn.
        god.diary.put(0, entry("Brute hit Hero for 5.", "3"));
        Activity screen = fightTab("Fight");
        List<String> shown = texts(screen);
        assertTrue(shown.toString(), shown.containsAll(List.of("Allies", "Hero", "40 / 40", "Opponent", "Brute", "12 / 50", "Duel, turn 3", "Brute hit Hero for 5.")));

        // the next turn on the server, then a pull on the list
        god.hero.put("arena_step_count", 4);
        // The opponent's hp drops from 12 to 7 and the turn-3 entry is replaced; the screen only
        // shows this after the refresh below.
        god.fight.getJSONArray("opps").getJSONObject(0).put("hp", 7);
        god.diary.put(0, entry("Hero hit Brute for 5.", "4"));
        // onRefresh is the pull-to-refresh handler, called directly; the reload is asynchronous,
        // so the test waits on the new header "Duel, turn 4" before reading hp and log.
        fragment(screen, DuelFragment.class).onRefresh();
        waitFor("the next turn on the fight tab", () -> texts(screen).contains("Duel, turn 4"));
        shown = texts(screen);
        assertTrue(shown.toString(), shown.containsAll(List.of("7 / 50", "Hero hit Brute for 5.")));
    }

    @Test
    public void tapOnAFighterShowsItsCardWithAddToFriendsAndWriteTo() throws Exception {
        inFight("dungeon", 3);
        World.Account mate = server.register("Mate", "pass", "Buddy", "female", "male", "");
        // Motto and clan are checked on the card; the level is set but never asserted.
        mate.hero.put("motto", "Together!").put("level", 20).put("clan", "Bears");
        god.fight.put("alls", new JSONArray().put(fighter(1, "god", "Hero", 40, 40)).put(fighter(5, "Mate", "Buddy", 30, 40)));
        Activity screen = fightTab("Fight");

        List<String> card = card(screen, DuelFragment.class, "Buddy");
        assertTrue(card.toString(), card.containsAll(List.of("Ally", "Mate", "Buddy", "Together!", "Bears", "Add to friends")));
        tap(fragment(screen, HeroInfoDialog.class).getDialog().getWindow().getDecorView(), "Add to friends");
        assertEquals("Add Mate to your friends?", question());
        answer(DialogInterface.BUTTON_POSITIVE);
        // The invite is checked on Mate's own account, so it proves the request reached the server
        // and is not only reflected on the screen.
        waitFor("the friend request on the server", () -> mate.friendInvites.contains("god"));
        waitFor("the server's answer shown", () -> toast().equals("Your friend request was sent to Mate."));
        fragment(screen, HeroInfoDialog.class).dismiss();

        // once Mate is a friend the card offers to write to her
        DalvalioApp.preferences.putString("fr_upd_god", "[{\"name\":\"Mate\",\"heroname\":\"Buddy\"}]");
        // The stored friend list names Mate; after a fresh FriendsManager replaces userData, the
        // same card is expected to offer "Write a message" in place of "Add to friends".
        DalvalioApp.userData = new FriendsManager();
        card(screen, DuelFragment.class, "Buddy");
        tap(fragment(screen, HeroInfoDialog.class).getDialog().getWindow().getDecorView(), "Write a message");
        // The chat screen is started from the hero screen, so the intent is read from that
        // activity's shadow.
        Intent chat = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(FriendMessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("Mate", chat.getStringExtra("friend_name"));
    }

    @Test
    public void fighterMenuOffersFriendshipToOthersOnlyAndShowsRefusals() throws Exception {
        inFight("dungeon", 3);
        World.Account mate = server.register("Mate", "pass", "Buddy", "female", "male", "");
        god.fight.put("alls", new JSONArray().put(fighter(1, "god", "Hero", 40, 40)).put(fighter(5, "Mate", "Buddy", 30, 40))
                .put(fighter(6, "", "Ghost", 1, 40)));
        Activity screen = fightTab("Fight");
        // Ghost is removed only after the screen has loaded, so its row is still shown while the
        // server no longer lists it.
        god.fight.getJSONArray("alls").remove(2); // Ghost left the fight

        row(screen, DuelFragment.class, "Hero").performLongClick();
        idle(null);
        assertFalse("the player's own god is offered as a friend: " + dialogTexts(), dialogTexts().contains("Add to friends"));
        // The own hero's menu is dismissed so that the next menu call finds the Buddy menu as the
        // latest dialog.
        ShadowDialog.getLatestDialog().dismiss();

        menu(row(screen, DuelFragment.class, "Buddy"), "Add to friends");
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor("the friend request on the server", () -> mate.friendInvites.contains("god"));
        // A second request to the same player is refused by the server; the invite list afterwards
        // still holds exactly one "god".
        menu(row(screen, DuelFragment.class, "Buddy"), "Add to friends");
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor("the server's refusal shown", () -> toast().equals("You have already asked Mate to be friends."));
        assertEquals(List.of("god"), mate.friendInvites);

        // a fighter who left the fight: no card, the failure is told
        row(screen, DuelFragment.class, "Ghost").performClick();
        // The tap on Ghost's row fails on the server side, and the app shows its generic
        // request_failed text.
        waitFor("the failure shown", () -> toast().equals(screen.getString(R.string.request_failed)));
        settle();
        // settle lets any late card appear first, so the null check proves no card was opened at
        // all.
        assertEquals(null, fragment(screen, HeroInfoDialog.class));
    }

    @Test
    public void dungeonMapShowsItsLegendAndAnArrowSendsTheDirectionAsAVoice() throws Exception {
        inFight("dungeon", 7).hero.put("daura", "Aura of fog");
        // dmap is 5 rows by 4 columns; the hero "@" is at row 2, column 2, with "!" directly above
        // it at row 1, column 2, and "~" to its left at row 2, column 1.
        god.fight.put("alls", new JSONArray().put(fighter(1, "god", "Hero", 40, 40)))
                .put("dmap", new JSONArray("[[\"#\",\"#\",\"#\",\"#\"],[\"#\",\"?\",\"!\",\"#\"],[\"#\",\"~\",\"@\",\"#\"],[\"#\",\"\",\"?\",\"#\"],[\"#\",\"#\",\"#\",\"#\"]]"));
        Activity screen = fightTab("Fight");
        // The map opens from the icon of the header row "Dungeon, step 7", not from a tap on the
        // row itself.
        row(screen, DuelFragment.class, "Dungeon, step 7").findViewById(R.id.icon).performClick();
        idle(null);
        TableLayout map = screen.findViewById(R.id.map_table);
        assertNotNull("no dungeon map popover", map);
        assertTrue(texts(screen).toString(), texts(screen).containsAll(List.of("Dungeon map", "Aura of fog", "@", "~", "!")));

        ((TableRow) map.getChildAt(2)).getChildAt(1).performLongClick();
        // A long press on row 2, column 1 (the "~" cell) explains the symbol in a toast and sends
        // nothing.
        assertEquals("~ — pool of water", toast());

        ((TableRow) map.getChildAt(1)).getChildAt(2).performClick(); // the cell north of the hero
        // A tap on row 1, column 2 is one cell north of "@" at row 2, column 2, so the app offers
        // the voice "North"; it asks first and sends only on the positive answer.
        assertEquals("Send the voice \"North\" to your hero?", question());
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor("the server's answer shown", () -> toast().equals("The hero heard your voice."));
        // The server records the god_phrase command and writes the phrase, in curly quotes, into
        // the newest diary entry.
        assertTrue(god.diary.toString(), god.commands.contains("god_phrase") && god.diary.getJSONObject(0).getString("msg").contains("“North”"));
    }

    @Test
    public void fightLinkOpensAndCopies() throws Exception {
        inFight("duel", 2).hero.put("perm_link", "f1");
        god.fight.put("alls", new JSONArray().put(fighter(1, "god", "Hero", 40, 40)));
        Activity screen = fightTab("Fight");
        // The fight link is built from the server host and the hero's perm_link, here "f1".
        String link = "http://" + server.host() + "/duels/log/f1";

        tap(row(screen, DuelFragment.class, "Open the fight log"), "Open the fight log");
        // The browser may be started from the application context or from the screen, so both
        // shadows are checked in turn.
        Intent browser = Shadows.shadowOf(DalvalioApp.instance).getNextStartedActivity();
        if (browser == null) {
            browser = Shadows.shadowOf(screen).getNextStartedActivity();
        }
        assertEquals(GVBrowser.class.getName(), browser.getComponent().getClassName());
        assertEquals(link, browser.getStringExtra("URL"));

        tap(row(screen, DuelFragment.class, "Copy the fight log link"), "Copy the fight log link");
        assertEquals(link, clipboard());
    }

    @Test
    public void fightEndSheetTurnsTheNoticeOnAndOff() throws Exception {
        inFight("duel", 2);
        Activity screen = fightTab("Fight");
        tap(row(screen, DuelFragment.class, "Fight notifications"), "Fight notifications");
        tap(dialogView(), "Notify me when the fight ends");
        // The sheet's choice is stored in the account's diaryState flag, and only a Boolean TRUE
        // passes, not a missing value.
        waitFor("the notice on the server", () -> Boolean.TRUE.equals(god.diaryState.fightEndNotify));
        waitFor("the server's answer shown", () -> toast().equals("You will be notified when the fight ends."));

        tap(row(screen, DuelFragment.class, "Fight notifications"), "Fight notifications");
        // The same row opens the sheet again; now the opposite choice is offered and the flag must
        // become FALSE.
        tap(dialogView(), "Don't notify me when the fight ends");
        waitFor("the notice off on the server", () -> Boolean.FALSE.equals(god.diaryState.fightEndNotify));
    }

    @Test
    public void sailShowsTheSeaMapPageAndTheTurnLog() throws Exception {
        // sdir, water and mname are hero values the page's make_map call receives; the fight adds
        // the sea grid, heights, directions and a one-entry log.
        inFight("sail", 4).hero.put("sdir", 1).put("water", 3).put("mname", "1");
        god.fight.put("alls", new JSONArray().put(fighter(1, "god", "Hero", 40, 40).put("prfx", "1").put("d", false)))
                .put("smap", new JSONArray("[[\"~\",\"~\"],[\"~\",\"1\"]]")).put("smh", new JSONArray("[[0,0],[0,1]]"))
                .put("dirs", new JSONObject().put("n", 1)).put("arena_fight_log", new JSONArray().put(entry("The ark set sail.", "4")));
        Activity screen = fightTab("Sail");
        assertTrue(texts(screen).toString(), texts(screen).containsAll(List.of("Sail, step 4", "The ark set sail.")));
        // The sail WebView is held in a static field, so it is read from the class and not looked
        // up in the view tree.
        ShadowWebView map = Shadows.shadowOf(SailMapFragment.mapView);
        assertEquals("http://" + server.host() + "/hero/sail_map", map.getLastLoadedUrl());

        // make_map is only evaluated once the page reports "ready" through the bridge.
        page(SailMapFragment.mapView, "ready", "true");
        String js = map.getLastEvaluatedJavascript();
        // The prefix checks the argument order: the smap grid, dirs, sdir 1, mname "1", the smh
        // grid, an empty object, step 4, a map from prefix to value, water 3, and a further string
        // value.
        assertTrue(js, js.startsWith("javascript:try{make_map([[\"~\",\"~\"],[\"~\",\"1\"]],{\"n\":1},1,\"1\",[[0,0],[0,1]],{},4,{\"1\":\"0\"},3,\"green\""));
    }

    World.Account atSea(int godpower) throws Exception {
        // A one-cell sea, a single log entry and a chosen godpower give the direction tests a sail
        // fight with nothing else in it.
        inFight("sail", 4).hero.put("godpower", godpower);
        god.fight.put("smap", new JSONArray("[[\"~\"]]")).put("smh", new JSONArray("[[0]]"))
                .put("arena_fight_log", new JSONArray().put(entry("The ark set sail.", "4")));
        return god;
    }

    @Test
    public void sailDirectionOnTheMapSendsTheGodCommandDir() throws Exception {
        atSea(50);
        fightTab("Sail");
        page(SailMapFragment.mapView, "ready", "true");
        page(SailMapFragment.mapView, "move", "n");
        waitFor("the server's answer shown", () -> toast().equals("The crew will steer n."));
        // Exactly one command reached the server, and the server charged 5 godpower for it, 50 to
        // 45.
        assertEquals(List.of("dir"), god.commands);
        assertEquals(45, god.hero.getInt("godpower"));
        // The server appends its note after the first log entry, so it sits at index 1.
        assertEquals("A voice from above told the crew to steer n.", god.fight.getJSONArray("arena_fight_log").getJSONObject(1).getString("msg"));
    }

    @Test
    public void sailDirectionNeedsGodpower() throws Exception {
        atSea(50);
        Activity screen = fightTab("Sail");
        // The godpower drops only on the server after the tab loaded, so the app still holds 50
        // and sends the command, which the server refuses.
        god.hero.put("godpower", 2); // spent elsewhere: the server refuses
        page(SailMapFragment.mapView, "move", "n");
        waitFor("the server's refusal shown", () -> toast().equals("Not enough godpower."));
        fragment(screen, SailMapFragment.class).onRefresh();
        settle();
        // After the refresh the app knows godpower is 2, so it refuses locally with
        // not_enough_godpower and sends nothing.
        page(SailMapFragment.mapView, "move", "e"); // now the app knows: it asks nothing
        assertEquals(screen.getString(R.string.not_enough_godpower), toast());
        settle();
        // The one "dir" recorded is the earlier refused attempt; the local refusal added none, and
        // godpower stays at 2.
        assertEquals(List.of("dir"), god.commands);
        assertEquals(2, god.hero.getInt("godpower"));
    }

    @Test
    public void sailPullReloadsTheMapAndTheLog() throws Exception {
        atSea(50);
        Activity screen = fightTab("Sail");
        page(SailMapFragment.mapView, "ready", "true");
        god.hero.put("arena_step_count", 5);
        god.fight.getJSONArray("arena_fight_log").put(0, entry("A storm rose.", "5"));
        // The page is moved away from the map, so the check below proves that the refresh loads
        // the sail_map URL again.
        SailMapFragment.mapView.loadUrl("about:blank"); // the page went elsewhere
        fragment(screen, SailMapFragment.class).onRefresh();
        // The step in the header and the log are reloaded with the map, so waiting on "Sail, step
        // 5" also covers the new log entry.
        waitFor("the next step on the sail tab", () -> texts(screen).contains("Sail, step 5"));
        assertTrue(texts(screen).toString(), texts(screen).contains("A storm rose."));
        assertEquals("http://" + server.host() + "/hero/sail_map", Shadows.shadowOf(SailMapFragment.mapView).getLastLoadedUrl());
    }

    World.Account inRoyale() throws Exception {
        inFight("royale", 2).hero.put("perm_link", "r9");
        World.Account rival = server.register("Rival", "pass", "Brute", "male", "male", "");
        rival.hero.put("motto", "Last one standing");
        // Fighters under "bs" are shown as bosses; r_map holds a nested cell ["d",1], and bdirs
        // lists the direction "n".
        god.fight.put("bs", new JSONArray().put(fighter(1, "god", "Hero", 40, 40)).put(fighter(2, "Rival", "Brute", 10, 50)))
                .put("r_map", new JSONArray("[[\"a\",\"b\"],[\"c\",[\"d\",1]]]")).put("mn", "note").put("bdirs", new JSONArray().put("n"));
        return rival;
    }

    @Test
    public void royaleShowsBossesTurnsTheMapAndTheFightLink() throws Exception {
        inRoyale();
        Activity screen = fightTab("Royale");
        assertTrue(texts(screen).toString(), texts(screen).containsAll(List.of("Hero", "40 / 40", "Brute", "10 / 50", "Royale, turn 2")));
        WebView map = RoyaleMapFragment.webView;
        View list = fragment(screen, RoyaleMapFragment.class).getView().findViewById(R.id.recycler_view), in = map;
        // Climbing parents from the WebView to the recycler view proves that the map is drawn as a
        // row of the list, not as a separate view.
        while (in != null && in != list) {
            in = in.getParent() instanceof View ? (View) in.getParent() : null;
        }
        assertNotNull("the map is not in the list", in);
        String url = "http://" + server.host() + "/hero/r_map";
        assertEquals(url, Shadows.shadowOf(map).getLastLoadedUrl());

        // the page is sent to the login (the session is gone): the app logs in again and loads the map anew
        String login = "http://" + server.host() + "/login?redirect_url=%2Fhero%2Fr_map";
        map.loadUrl(login);
        assertNotNull("the map page has no page client", Shadows.shadowOf(map).getWebViewClient());
        // The shadow WebView does not fire page callbacks on its own, so onPageFinished is called
        // by hand with the login URL to start the app's re-login.
        Shadows.shadowOf(map).getWebViewClient().onPageFinished(map, login);
        // RoyaleMapFragment.webView is read anew in each poll, because the app may build a new
        // WebView while loading the map again.
        waitFor("the map loaded anew", () -> url.equals(Shadows.shadowOf(RoyaleMapFragment.webView).getLastLoadedUrl()));
        page(RoyaleMapFragment.webView, "ready", "true");
        String js = Shadows.shadowOf(RoyaleMapFragment.webView).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("javascript:try{make_map([[\"a\",\"b\"],[\"c\",[\"d\",1]]],"));

        tap(row(screen, RoyaleMapFragment.class, "Copy the fight log link"), "Copy the fight log link");
        assertEquals("http://" + server.host() + "/duels/log/r9", clipboard());

        // the hero screen is opened anew: the map is built on the new screen
        close(screen);
        Activity again = fightTab("Royale");
        // The static webView must have been rebuilt with the new screen as its context and must
        // not keep the closed screen.
        assertSame("the map belongs to the new screen", again, RoyaleMapFragment.webView.getContext());
    }

    @Test
    public void royaleDirectionSendsBdir() throws Exception {
        inRoyale();
        fightTab("Royale");
        page(RoyaleMapFragment.webView, "ready", "true");
        page(RoyaleMapFragment.webView, "bdir", "w");
        waitFor("the server's answer shown", () -> toast().equals("The hero will go w."));
        // The direction is stored on the hero as rdir; after the command the hero's godpower reads
        // 35.
        assertEquals("w", god.hero.getString("rdir"));
        assertEquals(35, god.hero.getInt("godpower"));
    }

    @Test
    public void royaleBossCardAndFriendRequest() throws Exception {
        World.Account rival = inRoyale();
        Activity screen = fightTab("Royale");
        List<String> card = card(screen, RoyaleMapFragment.class, "Brute");
        // The card labels a fighter from "bs" as "Boss", where the fight tab's card labels an ally
        // as "Ally".
        assertTrue(card.toString(), card.containsAll(List.of("Boss", "Rival", "Brute", "Last one standing")));
        fragment(screen, HeroInfoDialog.class).dismiss();
        settle();

        menu(row(screen, RoyaleMapFragment.class, "Brute"), "Add to friends");
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor("the friend request on the server", () -> rival.friendInvites.contains("god"));
        waitFor("the server's answer shown", () -> toast().equals("Your friend request was sent to Rival."));

        // once Rival is a friend the menu offers to write to him
        DalvalioApp.preferences.putString("fr_upd_god", "[{\"name\":\"Rival\",\"heroname\":\"Brute\"}]");
        DalvalioApp.userData = new FriendsManager();
        // The royale context menu names the chat item "Write to friend", while the card's button
        // reads "Write a message".
        menu(row(screen, RoyaleMapFragment.class, "Brute"), "Write to friend");
        Intent chat = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(FriendMessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("Rival", chat.getStringExtra("friend_name"));
    }
}
