package app.achievements;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.billingclient.api.ProductDetails;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import ru.dalvalio.android4.base.fragments.WalletFragment;
import standin.World;

import static app.achievements.SettingsTest.find;
import static app.achievements.SettingsTest.frame;
import static app.achievements.SettingsTest.tab;
import static app.achievements.SettingsTest.tapRow;
import static app.achievements.SettingsTest.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The Charges tab. No store runs here: Google Play's answers (billing connected, the product details) are
 * the tests' own calls where a test needs them, and nothing is ever paid.
 */
public class WalletTest extends GameTest {
    /**
     * Exact text the tab shows while billing has not answered; tests wait for it before going
     * further.
     */
    static final String NOT_AVAILABLE = "Purchases through Google Play are not available on this device.";
    World.Account god;

    @Before
    public void account() throws Exception {
        // the wallet keeps what billing and the server answered for the whole run of the app
        for (String name : new String[] {"products", "setupDone", "intro", "currencyCode", "purchaseInProgress"}) {
            // Each of the five statics is reset: "intro" to the empty string, Boolean-typed fields
            // to FALSE, the rest to null.
            Field f = WalletFragment.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, name.equals("intro") ? "" : f.getType() == Boolean.class ? Boolean.FALSE : null);
        }
        WalletFragment.productDetails = new HashMap<>();
        god = loggedIn("god", "pass", "Hero");
    }

    @After
    public void keyBack() {
        // packagesNotSignedWithTheAppsKeyAreRefused overwrites AppConfig.lastError with a fresh
        // RSA public key; this puts AppConfig.region's value back after every test.
        AppConfig.lastError = AppConfig.region;
    }

    @Test
    public void withoutAStoreNothingCanBeBoughtAndRefreshEnds() throws Exception {
        billingNotAnsweredYet();
        Activity hero = launch();
        tab(hero, "Charges");
        waitForText(hero, NOT_AVAILABLE);

        WalletFragment wallet = fragment(hero, WalletFragment.class);
        SwipeRefreshLayout pull = wallet.getView().findViewById(R.id.swipe_refresh);
        // No waiting between onRefresh() and the assert: without a store the refresh has to end
        // the spinner within the call.
        pull.setRefreshing(true);
        wallet.onRefresh();
        assertFalse("the pull to refresh ends", pull.isRefreshing());
    }

    @Test
    public void purchaseHistoryFromTheServer() throws Exception {
        god.hero.put("accumulator", 3);
        billingNotAnsweredYet();
        // Expected as "3 charges" for the accumulator and "5 charges (gifted)" for this entry, its
        // date shown day first, "01.05.2024…".
        god.settings.put("prana_log", new JSONArray().put(new JSONObject().put("type", "gifted").put("initial", 5).put("date", "2024-05-01T12:00:00+00:00")));
        Activity hero = launch();
        tab(hero, "Charges");
        waitForText(hero, NOT_AVAILABLE);
        tapRow(hero, "Purchase history");
        waitFor("the history", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        List<String> shown = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(List.of("Charge history", "3 charges", "5 charges (gifted)")));
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.startsWith("01.05.2024")));
    }

    @Test
    public void chargePackagesSignedByTheServerAreOffered() throws Exception {
        Activity hero = launch();
        storeAnswers(hero);
        List<String> shown = texts(hero).stream().map(String::trim).collect(Collectors.toList());
        assertTrue(shown.toString(), shown.containsAll(List.of("Charges fill the accumulator of your godpower.", "5 charges", "$0.99", "Gift charges to a friend")));

        find(hero.getWindow().getDecorView(), "$0.99").performClick();
        // storeAnswers only fakes the details; the billing client is still disconnected, so a
        // purchase stops at Play's error.
        assertEquals("Play answers that it is not connected", "Google Play error SERVICE_DISCONNECTED", toastText());
        // optInt gives 0 when the field is absent, so this also passes when the server never saw a
        // payment.
        assertEquals("nothing reached the purchase check", 0, god.settings.optInt("refused_payments"));
    }

    @Test
    public void packagesNotSignedWithTheAppsKeyAreRefused() throws Exception {
        // With a key that did not sign the server's packages, loading them fails and the tab shows
        // the error below.
        AppConfig.lastError = Base64.getEncoder().encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded());
        DalvalioApp.pendingRefresh = true;
        Activity hero = launch();
        tab(hero, "Charges");
        waitForText(hero, "Could not load the charge packages.");
    }

    @Test
    public void chargesAreGiftedToAFriendFoundByName() throws Exception {
        server.register("Friend", "pass", "Buddy", "male", "male", "");
        Activity hero = launch();
        storeAnswers(hero);
        tapRow(hero, "Gift charges to a friend");
        Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.search_field)).setText("friend");
        tapRow(search, "Search for “friend”");
        waitForText(hero, "Gift to god Friend");
        assertTrue(texts(hero).contains("hero Buddy"));

        find(hero.getWindow().getDecorView(), "$0.99").performClick();
        android.app.AlertDialog confirm = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(confirm.getWindow().getDecorView()).contains("Gift 5 charges to Friend?"));
        confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle(hero);
        assertEquals("Google Play error SERVICE_DISCONNECTED", toastText());
    }

    /**
     * A new run of the app: billing has not answered yet. A wallet tab opened by an earlier test decides 5 s after it
     * opened that billing did not answer (its own timer): that is let pass first.
     */
    static void billingNotAnsweredYet() throws InterruptedException {
        // Half a second past the earlier tab's 5 s timer, then the main looper runs whatever that
        // timer posted.
        Thread.sleep(5500);
        ShadowLooper.idleMainLooper();
        DalvalioApp.pendingRefresh = null;
    }

    static Object wallet(String field) {
        try {
            Field f = WalletFragment.class.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            // A reflection failure fails the test with its cause instead of going unchecked.
            throw new AssertionError(e);
        }
    }

    /**
     * Stands in for Google Play: billing connects, the wallet loads the packages from the server, and the store
     * answers the details of one of them, 5 charges for $0.99 (the test's own call; no store runs here).
     */
    void storeAnswers(Activity hero) throws Exception {
        // Makes the tab load the packages from the server when it opens.
        DalvalioApp.pendingRefresh = true;
        tab(hero, "Charges");
        // The static "products" is set once the server's package list has arrived.
        waitFor("the packages from the server", () -> wallet("products") != null);
        settle();
        // ProductDetails is built through its declared String constructor from the product's JSON,
        // made accessible by reflection.
        Constructor<ProductDetails> details = ProductDetails.class.getDeclaredConstructor(String.class);
        details.setAccessible(true);
        WalletFragment.productDetails.put("charges_5", details.newInstance(new JSONObject().put("productId", "charges_5")
                .put("type", "inapp").put("title", "5 charges (Dalvalio)").put("name", "5 charges").put("description", "")
                .put("oneTimePurchaseOfferDetails", new JSONObject().put("priceAmountMicros", 990000)
                        .put("priceCurrencyCode", "USD").put("formattedPrice", "$0.99").put("offerIdToken", "offer")).toString()));
        // Tells the wallet the store's details are in, so it draws the package with its price.
        LocalBroadcastManager.getInstance(hero).sendBroadcast(new Intent("gplay").putExtra("inventory_loaded", 1));
        settle();
        frame(hero.getWindow().getDecorView());
    }
}
