/*
 * Robolectric tests that drive the hero screen's Inventory, Pantheons and Menu tabs as a user
 * would, against a test game server whose account state the tests seed before launching and
 * inspect afterwards. A test puts items, hero fields, hints or achievements into the account,
 * starts the app with start, selects a tab with tab, finds list rows by their shown text with row,
 * and works dialogs, context menus and started activities through Robolectric shadows. The app
 * talks to the server off the main thread, so results are awaited with waitFor, and the main
 * looper is drained before views are read. The acc field is shared by the helpers and the test
 * body, so a test that seeds the account must assign acc before calling start.
 */
package app.achievements;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.dalvalio.android4.base.activities.FeedbackActivity;
import ru.dalvalio.android4.base.activities.GVBrowser;
import ru.dalvalio.android4.base.activities.HeroTabsPager;
import ru.dalvalio.android4.base.activities.ImageShareActivity;
import ru.dalvalio.android4.base.activities.SettingsActivity;
import ru.dalvalio.android4.base.dialogs.HintsDialog;
import ru.dalvalio.android4.base.fragments.BaseFragment;
import ru.dalvalio.android4.base.fragments.InventoryFragment;
import ru.dalvalio.android4.base.fragments.MenuFragment;
import ru.dalvalio.android4.base.fragments.PantheonsFragment;
import standin.World;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The Inventory, Pantheons and Menu tabs and what they open. A tall screen, so that whole lists show. */
@Config(qualifiers = "h1200dp")
public class MenuTest extends GameTest {
    /**
     * The account the current test works on; start reuses it when already set, and calls counts
     * the request paths recorded on it, so every server check in a test refers to this one
     * account.
     */
    World.Account acc;

    /**
     * As in a new process: a fresh LocalBroadcastManager (the one of an earlier test still holds the receivers of that
     * test's screens), FileProvider roots of this test's files, and no pantheons, hints or web page kept from an earlier test.
     */
    // ---- helpers of these tests

    /** A logged-in account whose hero has the given level, the program started at its hero screen. */
    Activity start(int level) throws Exception {
        // Reusing acc keeps whatever inventory, hero or achievement data the test put in before
        // start; only when no account is logged in yet does it log in a default one.
        acc = acc != null ? acc : loggedIn("god", "pass", "Hero");
        // The level is written into the server's hero before launching, so the first hero fetch
        // already carries it; startInPantheons calls start(10) so that both gods are level 10.
        acc.hero.put("level", level);
        Activity a = launch();
        settle();
        return a;
    }

    /**
     * Builds one inventory entry in the server's JSON shape, always with count 1; godpower is the
     * percentage the activation dialog shows, and byUser and onArena decide where activation is
     * allowed. The crafting test passes -1, an empty description and both flags false for plain
     * ingredients.
     */
    static JSONObject item(int pos, String description, int godpower, boolean byUser, boolean onArena) throws Exception {
        return new JSONObject().put("cnt", 1).put("pos", pos).put("description", description).put("needs_godpower", godpower)
                .put("activate_by_user", byUser).put("activate_on_arena", onArena);
    }

    /** Selects the tab with the given title as a user taps it, and returns the tab's fragment. */
    static <T extends BaseFragment> T tab(Activity a, int title, Class<T> cls) {
        // The title is compared as localized text, so the same tab is found under any translation
        // the resources give.
        TabLayout tabs = a.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (a.getString(title).contentEquals(tabs.getTabAt(i).getText())) {
                // Selecting through the TabLayout runs the same path as a tap; the loop does not
                // stop at a match, so if two tabs shared a title the later one would end up
                // selected.
                tabs.getTabAt(i).select();
            }
        }
        // The pager attaches the tab's fragment only after the selection is processed, so the
        // looper is settled before the fragment is looked up.
        settle();
        T f = fragment(a, cls);
        assertNotNull(cls.getSimpleName() + " is not shown", f);
        return f;
    }

    /** The shown row of the tab's (or the dialog's) list that shows the given text. */
    static View row(BaseFragment f, String text) {
        // Both overloads only pick the root view and hand over to row(View, String), so tabs and
        // dialogs are matched the same way.
        return row(f.getView(), text);
    }

    static View row(Dialog d, String text) {
        return row(d.getWindow().getDecorView(), text);
    }

    static View row(View root, String text) {
        // Pending main-looper tasks are run first, so the adapter's latest data is bound to row
        // views before they are scanned.
        ShadowLooper.idleMainLooper();
        // Only the first RecyclerView found depth-first is searched; a row inside some later list
        // under the same root cannot be matched.
        RecyclerView list = find(root, RecyclerView.class);
        // Only attached children are scanned, i.e. rows actually laid out; the tall h1200dp screen
        // of the class is what lets whole lists lay out.
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row matches when its texts joined with "|" contain the text as a substring, and
            // the first match in child order wins; a pantheon row showing 2, Gold and 1 ↓ reads
            // "2|Gold|1 ↓" and so matches "Gold".
            if (String.join("|", texts(list.getChildAt(i))).contains(text)) {
                return list.getChildAt(i);
            }
        }
        // The failure lists every text of the list, so a mismatch in wording can be seen without a
        // debugger.
        throw new AssertionError("no row shows \"" + text + "\": " + texts(list));
    }

    /**
     * Depth-first preorder search that returns the view itself when it already has the class, and
     * null when no view of the class is found anywhere below it.
     */
    static <V extends View> V find(View v, Class<V> cls) {
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                V found = find(((android.view.ViewGroup) v).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static Dialog dialog() {
        // Dialogs shown by posted tasks exist only after the looper runs. The latest dialog is
        // returned even when already dismissed; theEmptyHintListTakesNoTaps relies on this to show
        // that no newer dialog was created.
        ShadowLooper.idleMainLooper();
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog is shown", d);
        return d;
    }

    static String shown(Dialog d) {
        // All texts of the dialog's window are joined with "|", so assertions can look for
        // substrings across the title, the message and the rows at once.
        return String.join("|", texts(d.getWindow().getDecorView()));
    }

    static Button button(Dialog d, int which) {
        // The app builds dialogs from both the AndroidX and the platform AlertDialog classes; any
        // other Dialog type fails with a ClassCastException here.
        return d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which);
    }

    static boolean hasButton(Dialog d, int which) {
        // A button counts as offered only while visible; the inventory tests read a hidden
        // positive button as activation not being allowed.
        return button(d, which).getVisibility() == View.VISIBLE;
    }

    static void press(Dialog d, int which) {
        // The presence check comes first, so a failing press reports the dialog's text instead of
        // a click on a hidden button.
        assertTrue("the dialog has no button " + which + ": " + shown(d), hasButton(d, which));
        button(d, which).performClick();
        // The click's handlers may post work, such as the server request, which runs only once the
        // looper is idled.
        ShadowLooper.idleMainLooper();
    }

    /** Long-presses a row and picks the entry of its context menu. */
    static void contextMenu(View row, String entry) {
        // Robolectric shows a long-press context menu as a platform AlertDialog whose adapter
        // holds MenuItem entries, which is what the cast and the loop below rely on.
        row.performLongClick();
        android.app.AlertDialog menu = (android.app.AlertDialog) dialog();
        ListView list = menu.getListView();
        StringBuilder all = new StringBuilder();
        // All titles are collected while searching, so a missing entry fails with the full menu in
        // the message.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            CharSequence title = ((MenuItem) list.getAdapter().getItem(i)).getTitle();
            all.append(title).append('|');
            if (entry.contentEquals(title)) {
                Shadows.shadowOf(menu).clickOnItem(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("the context menu has no \"" + entry + "\": " + all);
    }

    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // Returns "" when no toast was shown, so callers compare with equals without a null check;
        // a toast with a custom view is read from its views, a plain one through ShadowToast's
        // text.
        return t == null ? "" : t.getView() != null ? String.join("|", texts(t.getView())) : ShadowToast.getTextOfLatestToast();
    }

    /** The address the in-app browser was asked to open last. */
    static String browserUrl(Activity a) {
        // getNextStartedActivity removes the intent from the queue, so each call checks the next
        // started activity; menuOpensTheGamePagesInTheBrowser relies on this to check one page per
        // tap.
        Intent i = Shadows.shadowOf(a).getNextStartedActivity();
        assertNotNull("no activity was started", i);
        // Only the class name after the last dot is compared, so the browser activity is accepted
        // from any package.
        assertEquals("GVBrowser", i.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        return i.getStringExtra("URL");
    }

    String base() {
        // Root of the test server, to which the browser tests append the expected path, for
        // example base() + "/pantheon".
        return "http://" + server.host();
    }

    /** How many times the app called the server's path. */
    long calls(String path) {
        // Counts exact matches only, so "/mob/hints" and "/mob/hint_resolve/inventory" are counted
        // apart.
        return acc.calls.stream().filter(path::equals).count();
    }

    // ---- Inventory

    @Test
    public void inventoryShowsItemsAndEquipment() throws Exception {
        acc = loggedIn("god", "pass", "Hero");
        // The second item has count 2 and no description, and is expected to show as "rusty key
        // (2)".
        acc.inventory.put("healing potion", item(0, "Heals the hero.", 30, true, false)).put("rusty key", new JSONObject().put("cnt", 2).put("pos", 1));
        // The shield's level is the string "null", and the screen is expected to show just "Lid"
        // for it, while the sword shows "Sword +3".
        acc.equipment.put("weapon", new JSONObject().put("name", "Sword").put("level", "+3").put("b", 0))
                .put("shield", new JSONObject().put("name", "Lid").put("level", "null").put("b", 0));
        InventoryFragment f = tab(start(3), R.string.tab_inventory, InventoryFragment.class);
        String shown = String.join("|", texts(f.getView()));
        for (String s : new String[] {"Inventory", "healing potion", "rusty key (2)", "Equipment", "Sword +3", "Lid"}) {
            assertTrue(s + " is not shown: " + shown, shown.contains(s));
        }
    }

    @Test
    public void activatingAnItemSpendsGodpower() throws Exception {
        acc = loggedIn("god", "pass", "Hero");
        acc.inventory.put("healing potion", item(0, "Heals the hero.", 30, true, false));
        Activity a = start(3);
        InventoryFragment f = tab(a, R.string.tab_inventory, InventoryFragment.class);
        row(f, "healing potion").performClick();
        Dialog d = dialog();
        // The dialog must show the item's description and its cost of 30 as a percentage before
        // the god confirms.
        assertTrue(shown(d), shown(d).contains("Heals the hero.") && shown(d).contains("30%"));
        press(d, DialogInterface.BUTTON_POSITIVE);
        // Activation is checked on the server: the item leaves the account's inventory and the
        // godpower drops by the cost of 30, leaving 20.
        waitFor("the server to activate the item", () -> !acc.inventory.has("healing potion"));
        assertEquals(20, acc.hero.getInt("godpower"));
        waitFor("the success toast", () -> toast().equals(a.getString(R.string.activate_success)));
        // The looper's clock is moved on three seconds so that the delayed hero refresh runs,
        // after which the activated item must be gone from the list.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // the app refreshes the hero soon after
        settle();
        assertFalse(texts(f.getView()).contains("healing potion"));
    }

    @Test
    public void activationFollowsTheGameRules() throws Exception {
        acc = loggedIn("god", "pass", "Hero");
        // war horn may only be activated on the arena, golden idol costs 80%, more than the god
        // has, and feather costs 40%, which the god can afford when the dialog opens.
        acc.inventory.put("war horn", item(0, "Calls for help.", 10, false, true)).put("golden idol", item(1, "Shines.", 80, true, false))
                .put("feather", item(2, "Light.", 40, true, false));
        InventoryFragment f = tab(start(3), R.string.tab_inventory, InventoryFragment.class);
        // an arena item out of the arena, an item that costs more godpower than the god has: only "OK"
        row(f, "war horn").performClick();
        Dialog d = dialog();
        assertTrue(shown(d), shown(d).contains("only on the arena") && !hasButton(d, DialogInterface.BUTTON_POSITIVE));
        d.dismiss();
        row(f, "golden idol").performClick();
        d = dialog();
        assertTrue(shown(d), shown(d).contains("80%") && !hasButton(d, DialogInterface.BUTTON_POSITIVE)
                && button(d, DialogInterface.BUTTON_NEUTRAL).getText().toString().equals(f.getString(R.string.button_not_enough_godpower)));
        d.dismiss();
        // the godpower went elsewhere before the god confirmed: the server refuses, nothing is activated
        row(f, "feather").performClick();
        d = dialog();
        // The godpower is lowered on the server after the dialog has already offered activation,
        // so the app's own check passes and only the server refuses.
        acc.hero.put("godpower", 10);
        press(d, DialogInterface.BUTTON_POSITIVE);
        // On a refusal nothing changes in the account, so the wait is for the request itself to
        // arrive.
        waitFor("the server's answer", () -> acc.calls.contains("/mob/activate_item"));
        settle();
        assertTrue(acc.inventory.has("feather"));
        assertEquals(10, acc.hero.getInt("godpower"));
        assertFalse(toast().equals(f.getString(R.string.activate_success)));
    }

    @Test
    public void activationInFights() throws Exception {
        acc = loggedIn("god", "pass", "Hero");
        acc.inventory.put("war horn", item(0, "Calls for help.", 10, false, true)).put("feather", item(1, "Light.", 40, true, false));
        acc.hero.put("arena_fight", true).put("fight_type", "dungeon");
        InventoryFragment f = tab(start(3), R.string.tab_inventory, InventoryFragment.class);
        row(f, "feather").performClick();
        assertTrue(shown(dialog()), shown(dialog()).contains("on the arena") && !hasButton(dialog(), DialogInterface.BUTTON_POSITIVE));
        dialog().dismiss();
        row(f, "war horn").performClick();
        assertTrue(shown(dialog()), shown(dialog()).contains("in a dungeon") && !hasButton(dialog(), DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void pushNotificationActivatesAnArtifact() throws Exception {
        acc = loggedIn("god", "pass", "Hero");
        acc.inventory.put("war horn", item(0, "Calls for help.", 10, true, false));
        // The push payload names the artifact that the notification's action offers to activate;
        // it is handed to the app's sender as a received message would be.
        Map<String, String> push = new HashMap<>();
        push.put("id", "si");
        push.put("msg", "The hero found a war horn.");
        push.put("artifact", "war horn");
        push.put("s", "7");
        DalvalioApp.notificationSender.handleMessage(push, null);
        NotificationManager nm = (NotificationManager) DalvalioApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = Shadows.shadowOf(nm).getAllNotifications().get(0);
        Intent tap = null;
        // The action is found by its localized label, and getSavedIntent returns the intent
        // wrapped in its PendingIntent, i.e. what a tap would deliver.
        for (Notification.Action action : n.actions) {
            if (action.title.toString().equals(DalvalioApp.getContext().getString(R.string.activateArtifactLabel))) {
                tap = Shadows.shadowOf(action.actionIntent).getSavedIntent();
            }
        }
        assertNotNull("the notification offers no activation", tap);
        // Launching the hero screen with that intent stands for tapping the action; the app must
        // then open the Inventory tab and the activation dialog for the named artifact.
        Activity a = idle(Robolectric.buildActivity(HeroTabsPager.class, tap).setup().get());
        settle();
        waitFor("the activation dialog", () -> ShadowDialog.getLatestDialog() != null && shown(ShadowDialog.getLatestDialog()).contains("Calls for help."));
        assertNotNull(fragment(a, InventoryFragment.class));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor("the server to activate the horn", () -> !acc.inventory.has("war horn"));
    }

    @Test
    public void craftingFillsTheVoiceAndShowsControl() throws Exception {
        acc = loggedIn("god", "pass", "Hero");
        // Three items with no cost and no activation flags; long-pressing bone must offer bread as
        // a partner but not apple.
        acc.inventory.put("bone", item(0, "", -1, false, false)).put("bread", item(1, "", -1, false, false))
                .put("apple", item(2, "", -1, false, false));
        Activity a = start(3);
        InventoryFragment f = tab(a, R.string.tab_inventory, InventoryFragment.class);
        contextMenu(row(f, "bone"), a.getString(R.string.craft_items));
        Dialog craft = dialog();
        assertTrue(shown(craft), shown(craft).contains("bread") && !shown(craft).contains("apple"));
        row(craft, "bread").performClick();
        settle();
        TabLayout tabs = a.findViewById(R.id.tabs);
        // Picking a partner switches the pager to the Control tab, which is read from the
        // TabLayout's selected position.
        assertEquals(a.getString(R.string.tab_control), tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
        EditText voice = find(fragment(a, ru.dalvalio.android4.base.fragments.HeroControlFragment.class).getView(), EditText.class);
        // The craft command is put into the voice field of the control fragment, which holds a
        // text naming both items.
        assertTrue(voice.getText().toString(), voice.getText().toString().contains("bone with bread"));
    }

    // ---- Pantheons

    /** A god of level 10 with 12 gold and 5 monsters killed; a rival god with 5 gold. */
    Activity startInPantheons() throws Exception {
        // The rival is registered with 5 gold and level 10, so the god is expected to stand first
        // in the Gold pantheon; the god also has 5 monsters killed.
        acc = loggedIn("god", "pass", "Hero");
        acc.hero.put("monsters_killed", 5);
        server.register("rival", "pass", "Rival", "male", "male", "").hero.put("gold", 5).put("level", 10);
        return start(10);
    }

    @Test
    public void pantheonsShowPositionsAndTheirChange() throws Exception {
        Activity a = startInPantheons();
        PantheonsFragment f = tab(a, R.string.tab_pantheons, PantheonsFragment.class);
        // texts of the row list its views in order: the position 1 and the pantheon name, with no
        // change shown on the first fetch.
        assertEquals("[1, Gold]", texts(row(f, "Gold")).toString());
        String shown = texts(f.getView()).toString();
        assertTrue(shown, shown.contains("Wealth") && shown.contains("Hunters") && !shown.contains("Builders"));
        // Raising the rival to 100 gold puts the god second, so after a refresh the row must show
        // 2 and a drop of one place as "1 ↓".
        server.account("rival").hero.put("gold", 100);
        f.onRefresh(); // pull to refresh
        waitFor("the new position", () -> texts(row(f, "Gold")).contains("2"));
        assertEquals("[2, Gold, 1 \u2193]", texts(row(f, "Gold")).toString());
    }

    @Test
    public void pantheonsAreFetchedAtMostEveryTenMinutes() throws Exception {
        tab(startInPantheons(), R.string.tab_pantheons, PantheonsFragment.class);
        // The first visit to the tab fetches positions from the server once.
        assertEquals(1, calls("/mob/panth_pos"));
        // the hero screen shown again within ten minutes shows the positions it has
        PantheonsFragment f = tab(launch(), R.string.tab_pantheons, PantheonsFragment.class);
        assertEquals("[1, Gold]", texts(row(f, "Gold")).toString());
        // A new hero screen within ten minutes shows the kept positions without calling the server
        // again.
        assertEquals(1, calls("/mob/panth_pos"));
        // Moving the last update 11 minutes back (11 * 60 * 1000 ms) passes the ten-minute limit,
        // so the next visit fetches again and the count becomes 2.
        DalvalioApp.lastUpdated = new java.util.Date(System.currentTimeMillis() - 11 * 60 * 1000);
        tab(launch(), R.string.tab_pantheons, PantheonsFragment.class);
        assertEquals(2, calls("/mob/panth_pos"));
    }

    @Test
    public void pantheonsOpenTheirPages() throws Exception {
        Activity a = startInPantheons();
        PantheonsFragment f = tab(a, R.string.tab_pantheons, PantheonsFragment.class);
        // A pantheon row opens that pantheon's page, and the All pantheons and Achievements rows
        // open their pages in the in-app browser.
        row(f, "Gold").performClick();
        assertEquals(base() + "/pantheon/show/gold", browserUrl(a));
        row(f, a.getString(R.string.all_pantheons)).performClick();
        assertEquals(base() + "/pantheon", browserUrl(a));
        row(f, a.getString(R.string.achievements)).performClick();
        assertEquals(base() + "/gods/god?achs=achs", browserUrl(a));
    }

    @Test
    public void aRowIsSharedAsAnImage() throws Exception {
        Activity a = startInPantheons();
        PantheonsFragment f = tab(a, R.string.tab_pantheons, PantheonsFragment.class);
        // Sharing a row starts the image share screen with a text built from the pantheon and the
        // position, "Gold: 1", and a bitmap drawn from the row.
        contextMenu(row(f, "Gold"), a.getString(R.string.menu_share));
        Activity share = next(a);
        assertTrue(share instanceof ImageShareActivity);
        assertEquals(String.format(a.getString(R.string.pantheon_share_format), "Gold: 1"), share.getIntent().getStringExtra("text"));
        assertNotNull(((android.graphics.drawable.BitmapDrawable) ((ImageView) share.findViewById(R.id.share_image)).getDrawable()).getBitmap());
        share.findViewById(R.id.share_button).performClick();
        // The share button starts a chooser that wraps a SEND intent; its PNG is handed over as a
        // content URI of the app's FileProvider authority, with the file written under the cache
        // directory.
        Intent chooser = Shadows.shadowOf(share).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        android.net.Uri png = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(png.toString(), png.toString().startsWith("content://app.achievements.provider/"));
        assertTrue(new java.io.File(share.getCacheDir(), "shared/share.png").length() > 0);
    }

    // ---- Menu

    @Test
    public void menuOpensTheGamePagesInTheBrowser() throws Exception {
        Activity a = start(3);
        MenuFragment f = tab(a, R.string.tab_menu, MenuFragment.class);
        String[][] pages = {{a.getString(R.string.menu_news), "/announcements"}, {a.getString(R.string.menu_newspaper), "/news"},
                {a.getString(R.string.menu_wiki), "/wiki/"}, {a.getString(R.string.menu_forum), "/forums"},
                {a.getString(R.string.menu_ideabox), "/ideabox"}, {a.getString(R.string.menu_faq), "/help/faq_mob"}};
        // Each tap is checked against its path in turn; the page name is the assertion message, so
        // a failure says which menu entry went wrong.
        for (String[] page : pages) {
            row(f, page[0]).performClick();
            assertEquals(page[0], base() + page[1], browserUrl(a));
        }
        // the page opened last is offered again
        row(f, a.getString(R.string.menu_forum)).performClick();
        // The forum tap's started activity is taken with next, and a new hero screen must then
        // offer that page again under the last-web-page row.
        next(a);
        f = tab(launch(), R.string.tab_menu, MenuFragment.class);
        row(f, a.getString(R.string.menu_last_web_page)).performClick();
        // The relaunched screen is a different activity, so its started intent is read from the
        // fragment's own activity.
        assertEquals(base() + "/forums", browserUrl(f.getActivity()));
    }

    @Test
    public void theBrowserShowsGamePagesWithTheSessionAndHandsOtherLinksOn() throws Exception {
        Activity a = startInPantheons();
        row(tab(a, R.string.tab_pantheons, PantheonsFragment.class), "Gold").performClick();
        GVBrowser browser = (GVBrowser) next(a);
        WebView web = find(browser.getWindow().getDecorView(), WebView.class);
        String url = base() + "/pantheon/show/gold";
        // Game pages are loaded in the browser's WebView at exactly the address the row asked for.
        assertEquals(url, Shadows.shadowOf(web).getLastLoadedUrl());
        // the page, asked for with the cookie the browser holds, is the logged-in god's
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        // The page is fetched outside the WebView with only the cookie the CookieManager holds for
        // that address; the god's name on it shows the logged-in session was put there.
        c.setRequestProperty("Cookie", android.webkit.CookieManager.getInstance().getCookie(url));
        String page = new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        assertTrue(page, page.contains("<p>god</p>"));
        // game links stay in the browser, other links go to the system
        WebViewClient client = Shadows.shadowOf(web).getWebViewClient();
        // shouldOverrideUrlLoading returning false lets the WebView load game addresses itself,
        // while true for a mail link means the app has handed that link on.
        assertFalse(client.shouldOverrideUrlLoading(web, base() + "/pantheon"));
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:support@example.com"));
        Intent out = Shadows.shadowOf(browser).getNextStartedActivity();
        // The handed-on link becomes an ACTION_VIEW intent carrying the same address as its data.
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("mailto:support@example.com", out.getDataString());
    }

    @Test
    public void settingsOpenOnTopOfTheHeroScreen() throws Exception {
        Activity a = start(3);
        row(tab(a, R.string.tab_menu, MenuFragment.class), a.getString(R.string.menu_settings)).performClick();
        Intent settings = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Both flags are masked out of the intent's flags, so other flags the app adds do not fail
        // the test.
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK;
        assertEquals(flags, settings.getFlags() & flags);
    }

    @Test
    public void aboutShowsVersionServerAndPushAndOpensTermsAndRules() throws Exception {
        Activity a = start(3);
        row(tab(a, R.string.tab_menu, MenuFragment.class), a.getString(R.string.menu_about)).performClick();
        Dialog about = dialog();
        String shown = shown(about);
        // The about dialog must show the version, the test server's host, the server value text
        // and the push title; String.format with "" may leave trailing blanks, hence the trim
        // below.
        for (String s : new String[] {"Version 1.0", "Server: " + server.host(), a.getString(R.string.about_server_value),
                String.format(a.getString(R.string.push_title), "")}) {
            assertTrue(s + " is not shown: " + shown, shown.contains(s.trim()));
        }
        // The version row opens the release history, and the terms and rules rows open their pages
        // on the game server.
        row(about, "Version 1.0").performClick();
        assertEquals(base() + "/announcements/android_history", browserUrl(a));
        row(about, a.getString(R.string.about_tos_title)).performClick();
        assertEquals(base() + "/login/tos", browserUrl(a));
        row(about, a.getString(R.string.about_rules_title)).performClick();
        assertEquals(base() + "/login/rules", browserUrl(a));
    }

    @Test
    public void rateTheAppFromAbout() throws Exception {
        Activity a = start(3);
        row(tab(a, R.string.tab_menu, MenuFragment.class), a.getString(R.string.menu_about)).performClick();
        row(dialog(), a.getString(R.string.about_rate_title)).performClick();
        // Rating from About opens the store page of the app's package and sends a report to the
        // server's log.
        Intent store = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals("market://details?id=app.achievements", store.getDataString());
        waitFor("the review report", () -> acc.logs.contains("rrm cnt:0 res: d:0 event:about"));
        // After rating, the app records that the god has reviewed it.
        assertTrue(DalvalioApp.preferences.hasReviewed());
    }

    @Test
    public void ratingIsOfferedAfterAnAchievement() throws Exception {
        acc = loggedIn("god", "pass", "Hero");
        // The account has one unseen achievement, and the first run is set four days back (4 * 24
        // * 3600 * 1000 ms), so after the achievement is closed the app offers rating.
        acc.achievements.put("a10", 100);
        DalvalioApp.preferences.putLong("first_run", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L);
        Activity a = start(10);
        waitFor("the achievement", () -> ShadowDialog.getLatestDialog() != null && shown(ShadowDialog.getLatestDialog()).contains("Gladiator"));
        Dialog achievement = dialog();
        Thread.sleep(3100); // it is shown for three seconds at least
        // An ACTION_UP touch on the achievement dialog closes it, which is what leads to the
        // achievement being marked seen and the rating offer.
        achievement.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        waitFor("the achievement marked", () -> acc.achievementsSeen.has("a10"));
        Dialog rate = dialog();
        assertTrue(shown(rate), shown(rate).contains(DalvalioApp.getContext().getString(R.string.RATING_MESSAGE)));
        assertEquals("Rate it", button(rate, DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Play's in-app review finds no store here: the app falls back to the store link, when something opens such links
        android.content.pm.ResolveInfo market = new android.content.pm.ResolveInfo();
        market.activityInfo = new android.content.pm.ActivityInfo();
        market.activityInfo.packageName = "org.example.links";
        market.activityInfo.name = "org.example.links.Open";
        // The resolver entry makes the market address resolvable, so the fallback to the store
        // link can start an activity.
        Shadows.shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse("market://details?id=app.achievements")), market);
        press(rate, DialogInterface.BUTTON_POSITIVE);
        waitFor("the review report", () -> acc.logs.toString().contains("res:yes"));
        // Accepting the offer logs exactly one report, recorded with the achievement's key, and
        // marks the app as reviewed.
        assertEquals("[rrm cnt:1 res:yes d:4 event:a10]", acc.logs.toString());
        assertTrue(DalvalioApp.preferences.hasReviewed());
        waitFor("the store link", () -> Shadows.shadowOf(a).peekNextStartedActivity() != null);
        assertEquals("market://details?id=app.achievements", Shadows.shadowOf(a).getNextStartedActivity().getDataString());
    }

    // ---- Hints

    @Test
    public void hintsShowTheirTextAndLinkAndAreKeptForADay() throws Exception {
        acc = loggedIn("god", "pass", "Hero");
        acc.hints.add("inventory");
        acc.hints.add("pantheons");
        Activity a = start(3);
        MenuFragment f = tab(a, R.string.tab_menu, MenuFragment.class);
        row(f, a.getString(R.string.menu_hints)).performClick();
        Dialog list = dialog();
        // The list fills in once the server's hints arrive, so the wait is for both titles.
        waitFor("the hints", () -> shown(list).contains("Inventory") && shown(list).contains("Pantheons"));
        row(list, "Inventory").performClick();
        Dialog hint = dialog();
        TextView message = hint.findViewById(android.R.id.message);
        assertTrue(shown(hint), shown(hint).contains("Inventory") && message.getText().toString().contains("Items marked @ can be activated.")
                && message.getText().toString().contains(a.getString(R.string.hint_link)));
        // The hint's message carries a link span whose address is the wiki page of that hint on
        // the game server.
        URLSpan[] link = ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class);
        assertEquals(base() + "/wiki/Inventory", link[0].getURL());
        hint.dismiss();
        list.dismiss();
        // asked again the same day: the list comes from what the app keeps
        long asked = calls("/mob/hints");
        row(f, a.getString(R.string.menu_hints)).performClick();
        waitFor("the hints again", () -> shown(dialog()).contains("Pantheons"));
        assertEquals(asked, calls("/mob/hints"));
        dialog().dismiss();
        // a day later the app asks the server again
        java.lang.reflect.Field kept = HintsDialog.class.getDeclaredField("cacheTimestamp");
        kept.setAccessible(true);
        kept.set(null, System.currentTimeMillis() - 24 * 3600 * 1000L - 1000);
        row(f, a.getString(R.string.menu_hints)).performClick();
        // With the list expired, reopening must make exactly one more request to the server.
        waitFor("the hints asked for again", () -> calls("/mob/hints") == asked + 1);
    }

    @Test
    public void aRowsQuestionMarkShowsItsHint() throws Exception {
        acc = loggedIn("god", "pass", "Hero");
        acc.inventory.put("feather", item(0, "Light.", 40, true, false));
        InventoryFragment f = tab(start(3), R.string.tab_inventory, InventoryFragment.class);
        // The Inventory and Equipment header rows each carry a question mark icon; tapping the
        // Inventory one asks the server for that hint through /mob/hint_resolve/inventory.
        row(f, "Inventory").findViewById(R.id.hintIcon).performClick();
        waitFor("the inventory hint", () -> ShadowDialog.getLatestDialog() != null
                && shown(ShadowDialog.getLatestDialog()).contains("Items marked @ can be activated."));
        assertTrue(acc.calls.contains("/mob/hint_resolve/inventory"));
        dialog().dismiss();
        row(f, "Equipment").findViewById(R.id.hintIcon).performClick();
        waitFor("the equipment hint", () -> shown(dialog()).contains("What the hero wears and fights with."));
    }

    @Test
    public void theEmptyHintListTakesNoTaps() throws Exception {
        // The default account has no hints, so the list shows only its empty text.
        Activity a = start(3);
        row(tab(a, R.string.tab_menu, MenuFragment.class), a.getString(R.string.menu_hints)).performClick();
        Dialog list = dialog();
        waitFor("the empty list", () -> shown(list).contains(a.getString(R.string.hints_empty)));
        row(list, a.getString(R.string.hints_empty)).performClick();
        // Tapping the empty text must open nothing new, so the latest dialog is still the list.
        assertEquals(list, dialog());
    }

    // ---- Feedback

    @Test
    public void feedbackKeepsADraftPerTypeAndIsSentAfterConfirming() throws Exception {
        Activity a = start(3);
        row(tab(a, R.string.tab_menu, MenuFragment.class), a.getString(R.string.menu_feedback)).performClick();
        Activity fb = next(a);
        assertTrue(fb instanceof FeedbackActivity);
        Spinner type = fb.findViewById(R.id.feedback_type_spinner);
        EditText message = fb.findViewById(R.id.feedback_message);
        // Spinner position 1 is the idea type, and each type keeps its own draft: switching to
        // position 0 shows an empty field and switching back brings the idea text back.
        type.setSelection(1);
        idle(fb);
        assertEquals(a.getString(R.string.feedback_idea_caption), type.getSelectedItem());
        message.setText("More pets, please");
        type.setSelection(0);
        idle(fb);
        assertEquals("", message.getText().toString());
        type.setSelection(1);
        idle(fb);
        assertEquals("More pets, please", message.getText().toString());
        fb.findViewById(R.id.send_button).performClick();
        Dialog confirm = dialog();
        // Sending first shows a confirmation with the message and its type, and only the positive
        // button sends it.
        assertTrue(shown(confirm), shown(confirm).contains("More pets, please") && shown(confirm).contains(a.getString(R.string.feedback_idea_caption)));
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        waitFor("the feedback on the server", () -> acc.diaryState.feedback.size() == 1);
        JSONObject sent = acc.diaryState.feedback.get(0);
        assertEquals("idea", sent.optString("type"));
        assertEquals("More pets, please", sent.optString("msg"));
        // The server receives the type as "idea", the message, and a comment beginning with
        // "GVP(Android)".
        assertTrue(sent.optString("comment"), sent.optString("comment").startsWith("GVP(Android)"));
        waitFor("the thanks", () -> shown(dialog()).contains(a.getString(R.string.feedback_sent)));
        // After the thanks the message field is empty, so the next feedback starts from an empty
        // draft.
        assertEquals("", message.getText().toString());
        // a second feedback is sent too
        message.setText("And dragons");
        fb.findViewById(R.id.send_button).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor("the second feedback on the server", () -> acc.diaryState.feedback.size() == 2);
        waitFor("the second thanks", () -> message.getText().length() == 0);
        // an empty one: the server's refusal is shown
        fb.findViewById(R.id.send_button).performClick();
        waitFor("the refusal", () -> shown(dialog()).contains("Please write what you want to tell us."));
        assertEquals(2, acc.diaryState.feedback.size());
    }

    // ---- App update

    @Test
    public void anAppUpdateIsDownloadedAndHandedToTheInstaller() throws Exception {
        Class<?> storeBuild = DalvalioApp.mainActivityClass;
        // The saved value is put back in finally, so later tests run with it even when this test
        // fails.
        DalvalioApp.mainActivityClass = null; // a build from the game's site, not from a store
        try {
            // The server offers version 2 with 100000 random bytes from seed 1, so the downloaded
            // file can be compared byte for byte.
            server.appVersion = 2;
            server.appFile = new byte[100000];
            new java.util.Random(1).nextBytes(server.appFile);
            Activity a = start(3);
            row(tab(a, R.string.tab_menu, MenuFragment.class), a.getString(R.string.menu_update)).performClick();
            // The download runs off the main thread, so the test waits until an activity has been
            // started.
            waitFor("the installer", () -> Shadows.shadowOf(a).peekNextStartedActivity() != null);
            Intent install = Shadows.shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The installer gets the package through the app's FileProvider authority, while the
            // file itself is written to the external files directory.
            assertEquals("content://app.achievements.provider/downloads/gv_app.apk", install.getDataString());
            assertTrue(java.util.Arrays.equals(server.appFile,
                    java.nio.file.Files.readAllBytes(new java.io.File(a.getExternalFilesDir(null), "gv_app.apk").toPath())));
            Dialog progress = ShadowDialog.getLatestDialog();
            // The progress dialog shown during the download must be closed once the installer has
            // been started.
            assertTrue(progress instanceof android.app.ProgressDialog && !progress.isShowing());
        } finally {
            DalvalioApp.mainActivityClass = storeBuild;
        }
    }

}
