package app.achievements;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import ru.dalvalio.android4.base.widget.GVAppWidgetENewsSmall;
import ru.dalvalio.android4.base.widget.GVAppWidgetNews;
import ru.dalvalio.android4.base.widget.GVAppWidgetSbSquare;
import standin.World;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The home-screen widgets: WidgetUpdateWorker fetches /gods/wg_api with the key from login, the widgets draw it. */
public class WidgetTest extends GameTest {
    private World.Account god;
    private ShadowAppWidgetManager widgets;

    @Before
    public void account() {
        // a phone's connected network is validated; WorkManager waits for that before it runs the widgets' work
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A capability set holding only VALIDATED, given to the active network.
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), validated);
        god = loggedIn("god", "pass", "Hero");
        widgets = Shadows.shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    private String shown(int widgetId) {
        // The list's toString, such as "[Hero, Health 40/40, …]"; most checks look for substrings,
        // one compares the whole string.
        return texts(widgets.getViewFor(widgetId)).toString();
    }

    @Test
    public void heroWidgetShowsTheHeroAndSendsItsCommands() throws Exception {
        launch();
        settle();
        int id = widgets.createWidget(GVAppWidgetSbSquare.class, R.layout.widget_sb_square);
        waitFor("the hero on the widget", () -> shown(id).contains("Hero"));
        assertTrue(shown(id), shown(id).contains("Health 40/40") && shown(id).contains("Godpower 50%") && shown(id).contains("Gold 12"));

        widgets.getViewFor(id).findViewById(R.id.sqEncourage).performClick();
        waitFor("the command's reply", () -> "The hero is encouraged.".equals(ShadowToast.getTextOfLatestToast()));
        // The server lowered godpower from the 50 shown before to 25, which the widget must
        // redraw.
        assertEquals("the server spent the godpower", 25, god.hero.optInt("godpower"));
        waitFor("the widget redrawn", () -> shown(id).contains("Godpower 25%"));
    }

    @Test
    public void refreshButtonRenewsExpiredData() throws Exception {
        launch();
        settle();
        // The server answers this account's widget requests as expired until the key is renewed.
        god.widgetExpired = true;
        int hero = widgets.createWidget(GVAppWidgetSbSquare.class, R.layout.widget_sb_square);
        int news = widgets.createWidget(GVAppWidgetNews.class, R.layout.widget_news_small);
        waitFor("the expired state", () -> shown(hero).contains(RuntimeEnvironment.getApplication().getString(R.string.widget_expired)));
        assertTrue("the news widget shows its lines while expired: " + shown(news), shown(news).contains("Hero is on the way to Dalvalio."));

        // The news widget's refresh renews the key for every widget, so the hero widget recovers
        // too.
        widgets.getViewFor(news).findViewById(R.id.refreshButton).performClick();
        waitFor("the server renewed the key", () -> !god.widgetExpired);
        waitFor("the hero widget back", () -> shown(hero).contains("Health 40/40"));
    }

    @Test
    public void aKeyTheServerRefusesIsDroppedAndTheWidgetAsksToLogIn() throws Exception {
        launch();
        settle();
        // A different key on the server makes it refuse the one stored by the app.
        god.widgetKey = "renewed elsewhere";
        int id = widgets.createWidget(GVAppWidgetSbSquare.class, R.layout.widget_sb_square);
        waitFor("the setup prompt", () -> shown(id).contains(RuntimeEnvironment.getApplication().getString(R.string.widget_setup)));
        // After the refusal the stored API key reads as the empty string.
        assertEquals("the refused key is kept", "", DalvalioApp.preferences.getApiKey());
    }

    @Test
    public void newsWidgetsShowLoadingWithTheKeyAndHideMissingNews() throws Exception {
        launch();
        settle();
        god.diary.remove(0);
        int news = widgets.createWidget(GVAppWidgetNews.class, R.layout.widget_news_small);
        // Checked at once, without waiting, so this is the news widget's first draw.
        assertEquals("a logged-in player is asked to log in", "[" + RuntimeEnvironment.getApplication().getString(R.string.widget_loading)
                + ", " + RuntimeEnvironment.getApplication().getString(R.string.menu_refresh) + "]", shown(news));

        int small = widgets.createWidget(GVAppWidgetENewsSmall.class, R.layout.widget_enews_small);
        waitFor("the widget's data", () -> widgets.getViewFor(small).findViewById(R.id.contentView).getVisibility() == View.VISIBLE);
        // With the first diary entry removed, the news line is expected to stay GONE.
        assertEquals("the news line stays without news", View.GONE, widgets.getViewFor(small).findViewById(R.id.newsText).getVisibility());
    }
}
