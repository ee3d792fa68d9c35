/*
 * Exercises the Stats tab of the hero screen under Robolectric. Each test seeds a World.Account
 * with hero and stats JSON and opens the screen through openStats. It taps rows of the stats
 * RecyclerView by their cell or type key and drives the dialogs, menus, alerts and web pages that
 * open. It then waits until the account's JSON, the shown texts or the last toast change.
 * openStats sets the shared fields account, hero and stats in that order, and reuses an account a
 * test built and edited beforehand.
 */
package app.achievements;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.dalvalio.android4.base.activities.GVBrowser;
import ru.dalvalio.android4.base.activities.SettingsActivity;
import ru.dalvalio.android4.base.dialogs.ArkNameFragment;
import ru.dalvalio.android4.base.dialogs.BossDialogFragment;
import ru.dalvalio.android4.base.dialogs.DuelsHistoryDialog;
import ru.dalvalio.android4.base.dialogs.HeatActionsDialog;
import ru.dalvalio.android4.base.dialogs.MottoFragment;
import ru.dalvalio.android4.base.dialogs.OrdersDialog;
import ru.dalvalio.android4.base.dialogs.PetNameDialog;
import ru.dalvalio.android4.base.dialogs.PetsDialog;
import ru.dalvalio.android4.base.dialogs.ProgressDialogFragment;
import ru.dalvalio.android4.base.dialogs.RelicsDialog;
import ru.dalvalio.android4.base.dialogs.ShopNameDialog;
import ru.dalvalio.android4.base.dialogs.UpgradesDialogFragment;
import ru.dalvalio.android4.base.dialogs.WrdDmapDialogFragment;
import ru.dalvalio.android4.base.fragments.StatsFragment;
import standin.World;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The Stats tab: the god's and hero's stats and the dialogs it opens, from the hero screen. */
@Config(qualifiers = "w360dp-h3000dp") // a tall screen: the whole stats list is laid out
public class StatsTest extends GameTest {
    /**
     * Account the test seeds and later inspects; the UI actions change its hero and stats JSON,
     * and the assertions read those objects back to see what a command did.
     */
    World.Account account;
    /**
     * The launched hero screen, set by openStats; used to find fragments, check started
     * activities, read string resources and reach the local broadcast manager.
     */
    Activity hero;
    /**
     * The Stats tab fragment, found after openStats selects tab index 2; tap(String) searches its
     * list.
     */
    StatsFragment stats;

    @Test
    public void showsTheHeroAndGodStats() throws Exception {
        openStats();
        // The collection of shown texts is joined into one string, so each expected piece below
        // can be looked for as a substring of any row.
        String shown = texts(stats.getView()).toString();
        // The values match data seeded by account(), for example "Quests done: 9" for
        // quests_completed 9, "345" for the gold, "Rex" and "dragonling" for the pet, and
        // "swordplay" for the single skill.
        for (String s : new String[]{"god", "Hero", "Onward", "kind", "Seekers (elder)", "12.5%", "12 (40%)", "Quests done: 9",
                "Find the road to the first town (30%)", "Jobs done: 2", "Side job", "Gather herbs (55%)", "345", "5 / 2", "Rex", "dragonling",
                "100.0%", "Shop \"Odds and Ends\"", "4 (20%)", "swordplay"}) {
            // The message carries everything that was shown, so a failure tells what was there
            // instead.
            assertTrue(s + " is not shown in " + shown, shown.contains(s));
        }
    }

    @Test
    public void opensTheGodAndGuildPages() throws Exception {
        openStats();
        // Tapping the god name row must start GVBrowser on the god's page at the test server's
        // host.
        tap("godname");
        assertEquals("http://" + server.host() + "/gods/god", browserUrl());
        // browserUrl takes the earlier intent off the queue, so this check sees only the intent
        // from the guild tap.
        tap("clan");
        assertEquals("http://" + server.host() + "/stats/guild/Seekers", browserUrl());
    }

    @Test
    public void changesTheMotto() throws Exception {
        openStats();
        tap("motto");
        // dialog polls until the fragment's dialog is showing, because it appears only after the
        // main looper has run.
        MottoFragment motto = dialog(MottoFragment.class);
        ((EditText) motto.getView().findViewById(R.id.motto_input)).setText("Never give up");
        motto.getView().findViewById(R.id.ok_button).performClick();
        // The save finishes later, so the test polls until the stats list shows the new motto,
        // then checks the account holds it too.
        waitFor("the new motto in the stats", () -> texts(stats.getView()).contains("Never give up"));
        assertEquals("Never give up", account.hero.getString("motto"));
        // A successful save must also dismiss the motto dialog.
        assertFalse(motto.isAdded());

        // the screen goes away while the motto is being saved
        tap("motto");
        MottoFragment again = dialog(MottoFragment.class);
        ((EditText) again.getView().findViewById(R.id.motto_input)).setText("Onwards");
        again.getView().findViewById(R.id.ok_button).performClick();
        // Polls the account without calling settle, so the screen closes while the save's answer
        // may still be waiting on the main looper.
        while (!account.hero.getString("motto").equals("Onwards")) {
            Thread.sleep(20);
        }
        // settle afterwards runs whatever is left, and the test passes only if that raises no
        // error once the screen is gone.
        close(hero);
        settle();
    }

    @Test
    public void renamesThePetTheArkAndTheShop() throws Exception {
        openStats();
        tap("pet_rename");
        PetNameDialog pet = dialog(PetNameDialog.class);
        ((EditText) pet.getView().findViewById(R.id.I)).setText("Fang");
        // The dialog's button leads to a confirmation alert, and clickLatest presses that alert's
        // positive button.
        pet.getView().findViewById(R.id.o1).performClick();
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        waitFor("the pet's new name", () -> texts(stats.getView()).contains("Fang"));

        tap("ark_rename");
        ArkNameFragment ark = dialog(ArkNameFragment.class);
        ((EditText) ark.getView().findViewById(R.id.ark_input)).setText("Dawn");
        ark.getView().findViewById(R.id.ok_button).performClick();
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        // The ark name shows inside a longer row text, so this check looks in the joined string
        // rather than for a whole text.
        waitFor("the ark's name", () -> texts(stats.getView()).toString().contains("Dawn"));

        tap("shop_rename");
        ShopNameDialog shop = dialog(ShopNameDialog.class);
        ((EditText) shop.getView().findViewById(R.id.I)).setText("Fine Wares");
        shop.getView().findViewById(R.id.o1).performClick();
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        waitFor("the shop's new name", () -> texts(stats.getView()).contains("Shop \"Fine Wares\""));
        // The pet name is stored in stats.pet, while the ark and shop names are stored on the hero
        // object.
        assertEquals("Fang", account.stats.getJSONObject("pet").getString("pet_name"));
        assertEquals("Dawn", account.hero.getString("ark_name"));
        assertEquals("Fine Wares", account.hero.getString("shop_name"));
    }

    @Test
    public void aRefusedNameShowsTheServersMessage() throws Exception {
        openStats();
        tap("motto");
        MottoFragment motto = dialog(MottoFragment.class);
        ((EditText) motto.getView().findViewById(R.id.motto_input)).setText("A motto far too long to be carved on any hero's shield");
        motto.getView().findViewById(R.id.ok_button).performClick();
        TextView status = motto.getView().findViewById(R.id.status_text);
        // A refused motto leaves the dialog open and shows the server's message in its status
        // text.
        waitFor("the motto refusal", () -> status.getText().toString().equals("The motto may be at most 40 characters long."));
        // The back key must still close the dialog while it shows an error.
        motto.getDialog().onBackPressed();
        settle();
        assertFalse("the back key closes the motto dialog", motto.isAdded());

        tap("pet_rename");
        PetNameDialog pet = dialog(PetNameDialog.class);
        ((EditText) pet.getView().findViewById(R.id.I)).setText("X");
        pet.getView().findViewById(R.id.o1).performClick();
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        TextView message = pet.getView().findViewById(R.id.F);
        waitFor("the pet name refusal", () -> message.getText().toString().equals("The pet name is too short."));
        // The pet dialog stays open after the refusal, and neither refused value reaches the
        // account: the motto is still "Onward" and the pet still "Rex".
        assertTrue(pet.isAdded());
        assertEquals("Onward", account.hero.getString("motto"));
        assertEquals("Rex", account.stats.getJSONObject("pet").getString("pet_name"));
    }

    @Test
    public void showsTheArenaHistory() throws Exception {
        // Seeded before openStats, which then reuses this account instead of building a fresh one.
        account = account();
        // One opponent with 3 wins and 1 loss, shown in the history as "3 / 1".
        account.stats.put("fights_list", new JSONArray().put(new JSONObject().put("name", "Brutus").put("username", "brutus_god")
                .put("duels_won", 3).put("duels_lost", 1)));
        openStats();
        tap("winlost");
        DuelsHistoryDialog history = dialog(DuelsHistoryDialog.class);
        assertTrue(texts(history.getDialog().getWindow().getDecorView()).containsAll(List.of("Brutus", "3 / 1")));
        // The progress dialog shown while the history loads must be gone once the history is up.
        assertNull("the progress dialog is still up", shownDialog(ProgressDialogFragment.class));
        // Tapping the first row opens that opponent's god page, built from username rather than
        // from the shown name.
        tapRow(history.getDialog(), 0);
        assertEquals("http://" + server.host() + "/gods/brutus_god", browserUrl());
    }

    @Test
    public void releasesAndRestoresThePetsInTheArk() throws Exception {
        account = account();
        // Two pets kept in the ark: Tibbles has a level and shows as "Tibbles, catling, level 2",
        // while Bun has none and shows without it.
        account.stats.put("pets", new JSONArray().put(new JSONObject().put("pet_name", "Tibbles").put("pet_class", "catling").put("pet_level", 2).put("ra", -1))
                .put(new JSONObject().put("pet_name", "Bun").put("pet_class", "hare").put("ra", 3)));
        openStats();
        tap("show_pets");
        PetsDialog pets = dialog(PetsDialog.class);
        assertTrue(texts(pets.getDialog().getWindow().getDecorView()).containsAll(List.of("Tibbles, catling, level 2", "Bun, hare")));
        tapRow(pets.getDialog(), 0);
        chooseMenuItem("Release");
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        // Releasing Tibbles shrinks the pets array from 2 to 1; later then lets the hero update
        // that follows the command come in.
        waitFor("Tibbles released", () -> account.stats.optJSONArray("pets").length() == 1);
        later();

        tap("show_pets");
        // After the release Bun is in row 0.
        tapRow(dialog(PetsDialog.class).getDialog(), 0);
        chooseMenuItem("Restore");
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        // Restoring Bun makes it the current pet; Rex, the pet it replaces, goes into the pets
        // array at index 0.
        waitFor("Bun restored", () -> "Bun".equals(account.stats.optJSONObject("pet").optString("pet_name")));
        later();
        waitFor("Bun in the stats", () -> texts(stats.getView()).contains("Bun"));
        assertEquals("Rex", account.stats.getJSONArray("pets").getJSONObject(0).getString("pet_name"));
    }

    @Test
    public void storesThePet() throws Exception {
        openStats();
        tap("pet_store");
        // Storing the pet asks for confirmation first.
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        // The seeded stats have no pets array, so the test waits until one appears holding the
        // stored pet.
        waitFor("the pet stored", () -> account.stats.optJSONArray("pets") != null && account.stats.optJSONArray("pets").length() == 1);
        waitFor("the command's answer", () -> "Rex went to the ark.".equals(lastToast()));
        later();
        waitFor("no pet in the stats", () -> !texts(stats.getView()).contains("Rex"));
        // The command costs godpower: the hero starts with 100 in account() and keeps 50.
        assertEquals(50, account.hero.getInt("godpower"));
    }

    @Test
    public void sendsTheHeroToTradeAndStopsTrading() throws Exception {
        openStats();
        tap("send_to_shop");
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        // t_cmd starts at 1 in account() and becomes 2 once the hero is sent to trade.
        waitFor("the hero trading", () -> account.hero.optInt("t_cmd") == 2);
        later();
        // While the hero trades, the stats list shows the leave-shop button instead.
        waitFor("the leave button", () -> texts(stats.getView()).contains(hero.getString(R.string.leaveShopButton)));
        tap("view_orders");
        // Tapping the orders row while the hero trades gives a toast rather than the orders
        // dialog.
        waitFor("the trading notice", () -> "The hero is trading: at the stall in Dalvalio".equals(lastToast()));
        tap("leave_shop");
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        waitFor("the hero back from the shop", () -> account.hero.optInt("t_cmd") == 1);
        // The account's command list records both the sending and the stopping.
        assertTrue(account.commands.containsAll(List.of("send_trader", "stop_trader")));
    }

    @Test
    public void placesAnOrderOfTheTrader() throws Exception {
        account = account();
        // Two items the trader can order; row 1 is "lamp".
        account.stats.put("orders", new JSONArray().put("sword").put("lamp"));
        openStats();
        tap("view_orders");
        OrdersDialog orders = dialog(OrdersDialog.class);
        assertTrue(texts(orders.getDialog().getWindow().getDecorView()).containsAll(List.of("sword", "lamp")));
        tapRow(orders.getDialog(), 1);
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        waitFor("the order placed", () -> account.stats.optJSONArray("ordered") != null);
        // Only the tapped item ends up in the ordered array.
        assertEquals("[\"lamp\"]", account.stats.getJSONArray("ordered").toString());
        waitFor("the order toast", () -> "Order placed".equals(lastToast()));
    }

    @Test
    public void activatesAndMarksRelics() throws Exception {
        account = account();
        account.hero.put("rl_t", "Relics");
        // Two relics: activating the first one adds an "on" key, and marking the second adds a
        // "marked" key.
        account.stats.put("relics", new JSONArray().put(new JSONObject().put("t", "Amulet").put("i", "r1").put("a", 1))
                .put(new JSONObject().put("t", "Crown").put("i", "r2").put("m", 1)));
        openStats();
        tap("open_relics");
        RelicsDialog relics = dialog(RelicsDialog.class);
        waitFor("the relics", () -> texts(relics.getDialog().getWindow().getDecorView()).containsAll(List.of("Amulet", "Crown")));
        tapRow(relics.getDialog(), 0);
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        waitFor("Amulet active", () -> account.stats.optJSONArray("relics").optJSONObject(0).has("on"));
        waitFor("the activation toast", () -> "Amulet is active.".equals(lastToast()));
        tapRow(relics.getDialog(), 1);
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        waitFor("Crown marked", () -> account.stats.optJSONArray("relics").optJSONObject(1).has("marked"));
        // Together the two actions bring godpower from 100 down to 25.
        assertEquals(25, account.hero.getInt("godpower"));
    }

    @Test
    public void summonsReplacesAndAwakesBossesAndDeletesAPart() throws Exception {
        account = account();
        account.hero.put("mf_at", "2024-03-01");
        // The lab starts with no boss, one part in res, two bosses in s_e and one in s_s.
        account.stats.put("lab", new JSONObject().put("p", "40%").put("pc", 40).put("boss", "").put("confirm", "Awake the boss?").put("c_e", false)
                .put("res", new JSONArray().put(new JSONArray().put("horn").put("Horn of").put("Gorgon")))
                .put("s_e", new JSONArray().put(new JSONArray().put("Gorgon").put(60).put(true).put(JSONObject.NULL))
                        .put(new JSONArray().put("Hydra").put(30).put(true).put(JSONObject.NULL)))
                .put("s_s", new JSONArray().put(new JSONArray().put("Titan").put(20).put(true).put(JSONObject.NULL))));
        openStats();
        BossDialogFragment lab = openLab();
        // Row 1 holds Hydra, as the assertion below confirms.
        tapRow(lab.getDialog(), 1);
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        waitFor("a boss summoned", () -> !account.stats.optJSONObject("lab").optString("boss").isEmpty());
        assertEquals("the tapped boss is summoned", "Hydra", account.stats.getJSONObject("lab").getString("boss"));

        // openLab settles first, so the reopened dialog lists the state left by the previous
        // command.
        lab = openLab();
        // Row 3 holds Titan, which replaces the summoned Hydra.
        tapRow(lab.getDialog(), 3);
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        waitFor("the boss replaced", () -> account.stats.optJSONObject("lab").optString("boss").equals("Titan"));

        lab = openLab();
        assertTrue(texts(lab.getDialog().getWindow().getDecorView()).contains("Titan"));
        // Rows found by their type key rather than position: awaking empties the boss field, and
        // deleting a part empties the res array.
        tapRow(lab.getDialog(), "awake_boss");
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        waitFor("the boss awake", () -> account.stats.optJSONObject("lab").optString("boss").isEmpty());

        lab = openLab();
        tapRow(lab.getDialog(), "part_cell");
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        waitFor("the part deleted", () -> account.stats.optJSONObject("lab").optJSONArray("res").length() == 0);
    }

    @Test
    public void drivesTheDungeonMapPage() throws Exception {
        account = account();
        account.hero.put("book_at", "2024-04-01");
        openStats();
        tap("show_dnmap");
        WrdDmapDialogFragment map = dialog(WrdDmapDialogFragment.class);
        WebView page = webView(map.getDialog());
        // The page talks to the app through a JavaScript interface named "Snav"; the test calls
        // its methods directly, as the page would.
        WrdDmapDialogFragment.JsBridge bridge = (WrdDmapDialogFragment.JsBridge) Shadows.shadowOf(page).getJavascriptInterface("Snav");
        // Once the page reports ready, the app evaluates script that passes the map, which the
        // test spots by "dm(true,".
        bridge.ready("true");
        waitFor("the map pushed to the page", () -> String.valueOf(Shadows.shadowOf(page).getLastEvaluatedJavascript()).contains("dm(true,"));
        // The reported location is stored under stats.dmap.loc, as the last assertion checks.
        bridge.loc("{\"x\":3,\"y\":4}");
        // A move command's result is pushed back to the page as script containing the command
        // name.
        bridge.cmd("go_n");
        waitFor("the command's result pushed to the page", () -> String.valueOf(Shadows.shadowOf(page).getLastEvaluatedJavascript()).contains("go_n"));
        assertEquals("{\"x\":3,\"y\":4}", account.stats.getJSONObject("dmap").getJSONObject("loc").toString());
    }

    @Test
    public void drivesTheUpgradesPage() throws Exception {
        account = account();
        account.stats.put("upg", new JSONObject().put("speed", 1));
        openStats();
        tap("show_upg");
        UpgradesDialogFragment upgrades = dialog(UpgradesDialogFragment.class);
        WebView page = webView(upgrades.getDialog());
        UpgradesDialogFragment.JavascriptBridge bridge = (UpgradesDialogFragment.JavascriptBridge) Shadows.shadowOf(page).getJavascriptInterface("Snav");
        bridge.ready("true");
        // The seeded upgrade level 1 must reach the page once it is ready.
        waitFor("the upgrades pushed to the page", () -> String.valueOf(Shadows.shadowOf(page).getLastEvaluatedJavascript()).contains("\"speed\":1"));
        // t picks the upgrade, then cmd("up") raises it from 1 to 2 at a cost of 50 godpower.
        bridge.t("speed");
        bridge.cmd("up");
        waitFor("the upgrade pushed to the page", () -> String.valueOf(Shadows.shadowOf(page).getLastEvaluatedJavascript()).contains("\"speed\":2"));
        assertEquals(50, account.hero.getInt("godpower"));
    }

    @Test
    public void addsAndUsesSoulHeat() throws Exception {
        account = account();
        account.hero.put("sl", "2 souls");
        // Two souls with heat 80 out of a maximum of 100, shown as "80%".
        account.stats.put("souls", new JSONObject().put("s", new JSONArray().put("Soul of a baker").put("Soul of a knight")).put("h", 80).put("mh", 100));
        openStats();
        tap("sl");
        HeatActionsDialog souls = dialog(HeatActionsDialog.class);
        waitFor("the souls", () -> texts(souls.getDialog().getWindow().getDecorView()).containsAll(List.of("Soul of a baker", "80%")));
        tapRow(souls.getDialog(), "add_heat");
        // Adding heat fills it to the maximum, shown as "100%".
        waitFor("the heat added", () -> texts(souls.getDialog().getWindow().getDecorView()).contains("100%"));
        tapRow(souls.getDialog(), "use_heat_lock");
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        waitFor("the panel closed", () -> !souls.isAdded());
        // Using the heat closes the panel, resets h to 0 and costs 50 godpower.
        assertEquals(0, account.stats.getJSONObject("souls").getInt("h"));
        assertEquals(50, account.hero.getInt("godpower"));
    }

    @Test
    public void opensTheNotificationSettings() throws Exception {
        // Grants the notification permission, so tapping the header opens the settings directly.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        openStats();
        tap("header_hero_stats");
        // peekNextStartedActivity leaves the intent in the queue while reading it.
        Intent intent = Shadows.shadowOf(hero).peekNextStartedActivity();
        assertEquals(1, intent.getIntExtra("notif_settings", 0));
        // The intent must carry exactly these two flags and no others.
        assertEquals("the flags set", Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
        try {
            // created only: loading the settings is the settings screen's own job
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).create().get();
            assertEquals(hero.getString(R.string.notification_settings), settings.getSupportActionBar().getTitle());
        } finally {
            // A static flag, put back to false whatever the outcome, so later tests in the same
            // JVM start from false.
            DalvalioApp.legacyPermissions = false;
        }
    }

    @Test
    public void aFailedLoadClosesTheProgressDialog() throws Exception {
        account = account();
        account.hero.put("mf_at", "2024-03-01").put("book_at", "2024-04-01");
        openStats();
        // With the server down, every load below fails.
        server.stop();
        for (String button : new String[]{"winlost", "show_lab", "show_dnmap", "show_upg"}) {
            tap(button);
            // Lets the failure be handled before checking, so the progress dialog opened for each
            // load must be dismissed again.
            settle();
            assertNull("the progress dialog stays up after " + button + " failed", shownDialog(ProgressDialogFragment.class));
        }
    }

    @Test
    public void closedWebDialogsNoLongerReload() throws Exception {
        account = account();
        account.hero.put("book_at", "2024-04-01");
        account.stats.put("upg", new JSONObject().put("speed", 1));
        openStats();
        tap("show_upg");
        UpgradesDialogFragment upgrades = dialog(UpgradesDialogFragment.class);
        WebView upgradesPage = webView(upgrades.getDialog());
        ((UpgradesDialogFragment.JavascriptBridge) Shadows.shadowOf(upgradesPage).getJavascriptInterface("Snav")).ready("true");
        tap("show_dnmap");
        WrdDmapDialogFragment map = dialog(WrdDmapDialogFragment.class);
        WebView mapPage = webView(map.getDialog());
        ((WrdDmapDialogFragment.JsBridge) Shadows.shadowOf(mapPage).getJavascriptInterface("Snav")).ready("true");
        settle();
        // Both dialogs are cancelled before the data changes.
        map.getDialog().cancel();
        upgrades.getDialog().cancel();
        settle();
        account.stats.getJSONObject("upg").put("speed", 7);
        account.stats.getJSONObject("dmap").put("loc", "moved");
        // The "wb_rld" broadcast is the reload signal; closed dialogs must not push the changed
        // speed or location to their old pages.
        LocalBroadcastManager.getInstance(hero).sendBroadcast(new Intent("wb_rld"));
        settle();
        assertFalse("the closed upgrades page reloaded", Shadows.shadowOf(upgradesPage).getLastEvaluatedJavascript().contains("\"speed\":7"));
        assertFalse("the closed map page reloaded", Shadows.shadowOf(mapPage).getLastEvaluatedJavascript().contains("moved"));
    }

    /** A level 12 hero with a guild, a side quest, a pet, a finished ark, a shop and skills. */
    World.Account account() throws Exception {
        // A logged-in account for god "god" with hero "Hero"; the fields below are added to its
        // hero object.
        World.Account a = loggedIn("god", "pass", "Hero");
        // godpower 100 is the starting amount from which the cost checks in the tests count down.
        a.hero.put("level", 12).put("exp_progress", 40).put("motto", "Onward").put("clan", "Seekers").put("clan_position", "elder")
                .put("alignment", "kind").put("gold", 345).put("bricks_cnt", 125).put("quests_completed", 9).put("quest_progress", 30)
                .put("q2", new JSONArray().put("Gather herbs").put(55).put("Side job")).put("q2t", "Jobs done: 2")
                .put("wood_cnt", 1000).put("ark_completed_at", "2024-01-01").put("souls_at", "2024-02-01").put("pets_max", 3)
                .put("trader_av", true).put("shop_name", "Odds and Ends").put("shop_rename", "true").put("t_level", 4).put("t_level_pr", 20)
                .put("t_cmd", 1).put("arena_won", 5).put("arena_lost", 2).put("godpower", 100);
        a.stats.put("pet", new JSONObject().put("pet_name", "Rex").put("pet_class", "dragonling").put("pet_level", 3)
                .put("pet_birthday_string", "2 months").put("pet_rename", "true"));
        a.stats.put("skills", new JSONArray().put(new JSONObject().put("name", "swordplay").put("type", "combat").put("level", 4)));
        return a;
    }

    void openStats() throws Exception {
        // Keeps an account a test has already built and edited.
        if (account == null) {
            account = account();
        }
        // Launches the screen and settles it, then settles again after selecting tab index 2, so
        // the fragment exists before it is looked up.
        hero = launch();
        settle();
        ((TabLayout) hero.findViewById(R.id.tabs)).getTabAt(2).select();
        settle();
        stats = fragment(hero, StatsFragment.class);
    }

    /** A few seconds pass: the hero update that a god command asks for comes in. */
    static void later() {
        // Settles, advances the main looper by 3 seconds so delayed tasks run, then settles what
        // they started.
        settle();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        settle();
    }

    BossDialogFragment openLab() {
        settle();
        tap("show_lab");
        return dialog(BossDialogFragment.class);
    }

    /** Taps the row of the Stats list whose "cell" or "type" is the given one. */
    void tap(String cellOrType) {
        // Rows are maps in the adapter's items list; the first row whose "cell" or "type" matches
        // is tapped.
        RecyclerView list = stats.getView().findViewById(R.id.recycler_view);
        List<Map> items = ((CellAdapter) list.getAdapter()).items;
        for (int i = 0; i < items.size(); i++) {
            if (cellOrType.equals(items.get(i).get("cell")) || cellOrType.equals(items.get(i).get("type"))) {
                tap(list, i);
                return;
            }
        }
        // The error lists what the stats show, so a missing row is easy to spot.
        throw new AssertionError("no row " + cellOrType + " in the stats: " + texts(stats.getView()));
    }

    static void tap(RecyclerView list, int position) {
        // RecyclerView returns no view holder for a position that is not laid out, so the list
        // scrolls to the row and is laid out again before the holder is looked up.
        list.scrollToPosition(position);
        idle(list).layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Idles after the click, so whatever the click posted runs before the caller goes on.
        idle(list);
    }

    static void tapRow(Dialog d, int position) {
        tap(recyclerView(d.getWindow().getDecorView()), position);
    }

    static void tapRow(Dialog d, String type) {
        // Like tap(String) but for a dialog's list, matching only the "type" key.
        RecyclerView list = recyclerView(d.getWindow().getDecorView());
        List<Map> items = ((CellAdapter) list.getAdapter()).items;
        for (int i = 0; i < items.size(); i++) {
            if (type.equals(items.get(i).get("type"))) {
                tap(list, i);
                return;
            }
        }
        throw new AssertionError("no row " + type);
    }

    static RecyclerView recyclerView(View v) {
        // Depth-first search in child order, returning the first RecyclerView found, or null when
        // there is none.
        if (v instanceof RecyclerView) {
            return (RecyclerView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            RecyclerView r = recyclerView(((ViewGroup) v).getChildAt(i));
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    static WebView webView(Dialog d) {
        // The web page sits as the first child of whichever of the two container ids the dialog's
        // layout uses.
        return (WebView) ((ViewGroup) d.findViewById(d.findViewById(R.id.web_container) != null ? R.id.web_container : R.id.webview_container)).getChildAt(0);
    }

    /** Waits for the dialog fragment of the given class to be shown. */
    <T extends DialogFragment> T dialog(Class<T> cls) {
        // Waits until the dialog is shown, then looks it up again to return it.
        waitFor(cls.getSimpleName() + " shown", () -> shownDialog(cls) != null);
        return shownDialog(cls);
    }

    <T extends DialogFragment> T shownDialog(Class<T> cls) {
        // Only an added fragment whose dialog is showing counts, so a dismissed fragment still
        // held by the manager is skipped; the first match in the manager's order is returned.
        for (Fragment f : ((FragmentActivity) hero).getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f) && f.isAdded() && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                return cls.cast(f);
            }
        }
        return null;
    }

    /** Clicks a button of the alert shown last (a confirmation). */
    static void clickLatest(int which) {
        // The latest dialog may be an AppCompat alert or a platform alert, and the button is taken
        // from whichever it is.
        Dialog d = ShadowDialog.getLatestDialog();
        View button = d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which);
        button.performClick();
        // Idles after the click, so the command the button starts is under way before the test
        // waits.
        idle(button);
    }

    /** Chooses the item of the context menu shown last whose title starts with the given text. */
    static void chooseMenuItem(String title) {
        // The context menu is a platform alert listing its items.
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Matches by prefix, so a longer item title still matches the given start.
            if (String.valueOf(menu.getAdapter().getItem(i)).startsWith(title)) {
                Shadows.shadowOf(menu).performItemClick(i);
                idle(menu);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** The address of the page the app asked GVBrowser to open (Robolectric's WebView gives it no zoom controls to start with). */
    String browserUrl() {
        // getNextStartedActivity removes the intent from the queue, so each call returns the next
        // one started.
        Intent intent = Shadows.shadowOf(hero).getNextStartedActivity();
        assertEquals(GVBrowser.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("URL");
    }

    static String lastToast() {
        // Null when no toast has been shown; otherwise the text of the custom toast view's
        // toastText field.
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString();
    }
}
