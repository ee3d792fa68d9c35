/*
 * Shows the hero's fragment tabs in a ViewPager2 whose second slot holds either the diary or one
 * of three fight tabs, chosen from the hero state, and rebuilds the tabs when a hero update
 * changes that choice. Launch and notification intents go through handleIntent, and sendToTab
 * turns their actions into local broadcasts: it selects the target tab and waits until that
 * fragment is resumed before sending. One local receiver, registered in onCreate and removed in
 * onDestroy, handles logout, confetti, voices, theme changes and hero updates. The static
 * chfSuppressed flag records whether the screen is in the foreground.
 */
package ru.dalvalio.android4.base.activities;

import app.achievements.DalvalioApp;
import app.achievements.HeroRefreshTask;
import app.achievements.HeroUpdateTask;
import app.achievements.MobApi;
import app.achievements.R;
import app.achievements.TabPagerAdapter;
import app.achievements.ThemedActivity;
import app.util.Toaster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

import ru.dalvalio.android4.base.fragments.BaseFragment;
import ru.dalvalio.android4.base.fragments.DiaryFragment;
import ru.dalvalio.android4.base.fragments.DuelFragment;
import ru.dalvalio.android4.base.fragments.FriendsFragment;
import ru.dalvalio.android4.base.fragments.HeroControlFragment;
import ru.dalvalio.android4.base.fragments.InventoryFragment;
import ru.dalvalio.android4.base.fragments.MenuFragment;
import ru.dalvalio.android4.base.fragments.PantheonsFragment;
import ru.dalvalio.android4.base.fragments.RoyaleMapFragment;
import ru.dalvalio.android4.base.fragments.SailMapFragment;
import ru.dalvalio.android4.base.fragments.StatsFragment;
import ru.dalvalio.android4.base.fragments.WalletFragment;
import ru.dalvalio.android4.base.themes.ThemeManager;

/**
 * The hero screen: the tabs of the hero (control, diary or the current fight, hero, inventory, friends,
 * pantheons, wallet, menu). Notification actions reach it as intents and go on to the tabs as local broadcasts.
 */
public class HeroTabsPager extends ThemedActivity {
    /**
     * Public and static so other code can read it; true from onPause until the next onResume.
     */
    public static boolean chfSuppressed;
    public static String cachedUrl;
    public static Date cachedAt;

    /**
     * Parallel arrays: the action at each index is paired with the text at the same index, so both
     * must keep the same length and order.
     */
    private static final String[] HINT_ACTIONS = {"encourage", "punish", "third_action", "resurrect", "leave_shop",
            "to_arena", "to_dungeon_str", "to_sail", "to_royale", "accumulate", "acc_restore"};
    private static final int[] HINT_TEXTS = {R.string.hint_encourage, R.string.hint_punish, R.string.hint_third_action,
            R.string.hint_resurrect, R.string.hint_leave_shop, R.string.hint_to_arena, R.string.hint_to_dungeon,
            R.string.hint_to_sail, R.string.hint_to_royale, R.string.hint_accumulate, R.string.hint_acc_restore};

    ViewPager2 viewPager;
    TabPagerAdapter pagerAdapter;
    TabLayout tabLayout;
    private String fightTab;
    private int selectedTab = -1;
    private BroadcastReceiver receiver;
    private boolean tutorialStarted;

    /** The confirmation to ask before a control action, or null when the settings ask for none. */
    public static String getActionHint(Context context, String action) {
        // Only the exact stored text "true" turns hints on; any other value returns null before
        // the lookup, and so does an action missing from the list.
        if (!"true".equals(DalvalioApp.preferences.readString("need_control_action_confirmation"))) return null;
        for (int i = 0; i < HINT_ACTIONS.length; i++) {
            if (HINT_ACTIONS[i].equals(action)) return context.getString(HINT_TEXTS[i]);
        }
        return null;
    }

    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView, so the inflated views use it.
        setTheme(ThemeManager.color_by_name("current_theme_no_ab"));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hero_tabs);

        viewPager = findViewById(R.id.pager);
        tabLayout = findViewById(R.id.tabs);
        findViewById(R.id.hero_layout).setBackgroundResource(ThemeManager.color_by_name("bg_image"));
        applyInsetsPadding(findViewById(R.id.main_layout), true, true, true, true, true);
        setupToolbar(getString(R.string.app_name));
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        addProgressView(1);
        // The banner container given here is taken back in onDestroy by passing null.
        DalvalioApp.setBannerLayout((FrameLayout) findViewById(R.id.banner_layout));

        pagerAdapter = new TabPagerAdapter(this, viewPager);
        viewPager.setAdapter(pagerAdapter);
        // Every page change, by swipe or by setCurrentItem, goes through onTabSelected, which
        // keeps the hide and visibility handling in one place.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                onTabSelected(position);
            }
        });
        buildTabs();

        // One receiver serves all five actions; the names it compares must match the ones the loop
        // below registers.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Only intents matching the registered filters arrive, so action is always one of
                // the five names.
                if (action.equals("logout")) {
                    logout(intent.getStringExtra("switch_to_login"));
                } else if (action.equals("confetti")) {
                    showConfetti();
                } else if (action.equals("send_god_phrase")) {
                    // Each voice starts its own task, which shows the result as a toast.
                    new GodPhraseTask().execute(intent.getStringExtra("god_phrase"));
                } else if (action.equals("theme_changed")) {
                    // recreate() runs onCreate again, which applies the new theme.
                    recreate();
                } else if (action.equals("hero_update")) {
                    onHeroUpdate(intent);
                }
            }
        };
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        for (String action : new String[] {"logout", "confetti", "send_god_phrase", "theme_changed", "hero_update"}) {
            lbm.registerReceiver(receiver, new IntentFilter(action));
        }

        // Only on a fresh start; after a re-creation the saved state is present and no new start
        // update is asked for.
        if (savedInstanceState == null) {
            new HeroUpdateTask().execute("false", "start");
            // the device's push id goes to the server once the player is logged in (the task runs after the update)
            DalvalioApp.notificationSender.checkRegistration();
        }
        // Called after the tabs and the receiver exist, because forwarding an action selects a tab
        // and may post a broadcast.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() on the newest intent, so a later re-creation reads this one.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause, so the flag is false while the screen is resumed.
        chfSuppressed = false;
        applyStatusBarStyle();
    }

    @Override
    protected void onPause() {
        // a friend's challenge is not asked for while the hero screen is not shown
        chfSuppressed = true;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The null check and reset make a second call harmless.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            receiver = null;
        }
        DalvalioApp.setBannerLayout(null);
        super.onDestroy();
    }

    /** The fight tab that the hero state asks for: none, the duel log, the sail map or the royale map. */
    private String currentFightTab() {
        // A missing flag (null) counts as no fight.
        Boolean inFight = DalvalioApp.heroState.getFlag("arena_fight");
        if (inFight == null || !inFight) return null;
        // Any fight type other than sail or royale, null included, gets the duel log.
        String fightType = DalvalioApp.heroState.getFightType();
        if ("sail".equals(fightType)) return SailMapFragment.class.getName();
        if ("royale".equals(fightType)) return RoyaleMapFragment.class.getName();
        return DuelFragment.class.getName();
    }

    private void buildTabs() {
        // The open tab is remembered by class name, not index, because swapping the fight tab can
        // change the slots.
        String current = selectedTab >= 0 ? pagerAdapter.classNameAt(selectedTab) : null;
        fightTab = currentFightTab();
        // The tabs are added in a fixed order, and slot 1 always holds the diary or a fight tab,
        // which selectTab(1) relies on elsewhere.
        pagerAdapter.clear();
        pagerAdapter.addTab(HeroControlFragment.class, getString(R.string.tab_control));
        if (SailMapFragment.class.getName().equals(fightTab)) {
            pagerAdapter.addTab(SailMapFragment.class, getString(R.string.tab_sail));
        } else if (RoyaleMapFragment.class.getName().equals(fightTab)) {
            pagerAdapter.addTab(RoyaleMapFragment.class, getString(R.string.tab_royale));
        } else if (fightTab != null) {
            pagerAdapter.addTab(DuelFragment.class, getString(R.string.tab_fight));
        } else {
            pagerAdapter.addTab(DiaryFragment.class, getString(R.string.tab_diary));
        }
        pagerAdapter.addTab(StatsFragment.class, getString(R.string.tab_hero));
        pagerAdapter.addTab(InventoryFragment.class, getString(R.string.tab_inventory));
        pagerAdapter.addTab(FriendsFragment.class, getString(R.string.tab_friends));
        pagerAdapter.addTab(PantheonsFragment.class, getString(R.string.tab_pantheons));
        pagerAdapter.addTab(WalletFragment.class, getString(R.string.tab_wallet));
        pagerAdapter.addTab(MenuFragment.class, getString(R.string.tab_menu));
        pagerAdapter.attachTabLayout(tabLayout);
        pagerAdapter.setLooping(false);
        // the tabs the tutorial points at: the remote control, the diary and the hero page
        DalvalioApp.showTooltip("rc_tb_ref", tabLayout.getTabAt(0).view);
        DalvalioApp.showTooltip("d_tb_ref", tabLayout.getTabAt(1).view);
        DalvalioApp.showTooltip("h_tb_ref", tabLayout.getTabAt(2).view);

        // When no earlier tab class was remembered, or it is no longer among the tabs, slot 1
        // opens.
        int index = current != null ? pagerAdapter.indexOfClass(current) : -1;
        selectTab(index >= 0 ? index : 1);
    }

    private void selectTab(int index) {
        // A negative index, from a class that is not among the tabs, is ignored; switching is done
        // without smooth scrolling.
        if (index >= 0) pagerAdapter.setCurrentItem(index, Boolean.FALSE);
    }

    private void selectTab(Class<? extends Fragment> tabClass) {
        selectTab(pagerAdapter.indexOfClass(tabClass.getName()));
    }

    /**
     * Finds the fragment by the tag "f" plus the adapter's item id, and returns null while that
     * page's fragment has not been made.
     */
    private Fragment tabFragment(int index) {
        return getSupportFragmentManager().findFragmentByTag("f" + pagerAdapter.getItemId(index));
    }

    private void onTabSelected(int position) {
        // The previous tab is hidden only when the position really changed, so selecting the same
        // page again does not hide it.
        Fragment previous = selectedTab >= 0 && selectedTab != position ? tabFragment(selectedTab) : null;
        if (previous instanceof BaseFragment) ((BaseFragment) previous).onHide();
        if (previous != null) previous.setUserVisibleHint(false);
        selectedTab = position;
        Fragment shown = tabFragment(position);
        if (shown != null) shown.setUserVisibleHint(true);

        // The tabs learn the new position through a local broadcast rather than a direct call.
        Intent intent = new Intent("tab_selected");
        intent.putExtra("tab_idx", position);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void onHeroUpdate(Intent intent) {
        // Runs once for each activity instance: tutorialStarted stays true through all later
        // updates.
        if (DalvalioApp.confettiEnabled && !tutorialStarted) {
            // a new player's first hero state: confetti, then the tutorial over the views the tabs registered
            // (the control and hero tabs beside the diary are made at once, their views are in the steps)
            tutorialStarted = true;
            viewPager.setOffscreenPageLimit(1);
            // The confetti is posted half a second later, after this update has been handled.
            viewPager.postDelayed(DalvalioApp::showConfetti, 500);
        }
        // Any of the three switch extras being present (not -1) starts a check, and the tabs are
        // rebuilt only when the wanted fight tab differs from the current one; for example, if
        // fightTab is the duel class and the state no longer shows a fight, wanted is null and the
        // diary comes back.
        if (intent.getIntExtra("switch_arena", -1) != -1 || intent.getIntExtra("switch_hero", -1) != -1
                || intent.getIntExtra("switch_dungeon", -1) != -1) {
            String wanted = currentFightTab();
            if (wanted == null ? fightTab != null : !wanted.equals(fightTab)) {
                // Clearing the selection makes buildTabs open slot 1, the new diary or fight tab.
                selectedTab = -1;
                buildTabs();
            }
        }
        // Several flags may be set; they are applied in this order, so the last true one decides
        // the tab.
        if (intent.getBooleanExtra("switch_to_control", false)) selectTab(HeroControlFragment.class);
        if (intent.getBooleanExtra("switch_to_diary", false)) selectTab(DiaryFragment.class);
        if (intent.getBooleanExtra("switch_to_stats", false)) selectTab(StatsFragment.class);
    }

    /** Passes a notification's action on to the tabs. */
    private void handleIntent(final Intent intent) {
        if (intent == null) return;
        // Opening the inventory does not depend on the action handled below.
        if (intent.getBooleanExtra("show_stuff", false)) selectTab(InventoryFragment.class);
        // When a fight tab exists, a refresh also opens it in slot 1.
        if (intent.getBooleanExtra("refresh", false)) {
            new HeroUpdateTask().execute("false", "notif");
            if (fightTab != null) selectTab(1);
        }

        // Read before it is cleared, so the value is still there for the calls below.
        final String action = intent.getAction();
        // an action is done once, also when the screen is re-created
        intent.setAction(null);
        // With no serial the action runs at once; with one, it waits until HeroRefreshTask
        // finishes, whatever the task returns.
        String serial = intent.getStringExtra("serial");
        if (serial == null) {
            handleAction(action, intent);
            return;
        }
        // the push's action is checked against the hero state that came with it
        new HeroRefreshTask() {
            @Override
            protected void onPostExecute(JSONObject result) {
                // The action is handled after super, even when the result is null.
                super.onPostExecute(result);
                handleAction(action, intent);
            }
        }.execute(serial);
    }

    private void handleAction(String action, Intent intent) {
        // A missing or already used action does nothing, and unknown actions are ignored too.
        if (action == null) return;
        if (action.equals("activate")) {
            sendToTab(InventoryFragment.class, new Intent("activate").putExtra("artifact", intent.getStringExtra("activate_artifact")));
        } else if (action.equals("hero_resurrect")) {
            sendToTab(HeroControlFragment.class, new Intent("send_to_x").putExtra("x_action", "resurrect"));
        } else if (action.equals("send_sign")) {
            sendToTab(DiaryFragment.class, new Intent("send_sign").putExtra("sign_id", intent.getStringExtra("sign_id")));
        } else if (action.equals("chf_action_accept") || action.equals("chf_action_reject")) {
            Intent response = new Intent("chf_response");
            response.putExtra("response", "cf_accept".equals(intent.getStringExtra("chf_response")));
            response.putExtra("chf_pending", intent.getStringExtra("chf_by"));
            response.putExtra("chf_src", "");
            sendToTab(DiaryFragment.class, response);
        } else if (action.equals("send_t_x")) {
            // Unknown ids map to null, and then nothing is sent.
            String xAction = xActionFor(intent.getStringExtra("send_to_x"));
            if (xAction != null) {
                sendToTab(HeroControlFragment.class, new Intent("send_to_x").putExtra("x_action", xAction));
            }
        }
    }

    /** Shows the tab and hands it the broadcast once the tab's fragment is up (it listens while resumed). */
    private void sendToTab(Class<? extends Fragment> tabClass, final Intent broadcast) {
        // If the class is not among the tabs the index is -1: no tab is selected and the broadcast
        // goes out at once.
        final int index = pagerAdapter.indexOfClass(tabClass.getName());
        selectTab(index);
        viewPager.post(new Runnable() {
            // tries belongs to this one Runnable across reposts, so the wait ends after 50 retries
            // of 100 ms, about five seconds, and the broadcast is then sent anyway.
            int tries = 0;

            @Override
            public void run() {
                Fragment tab = index >= 0 ? tabFragment(index) : null;
                if (index >= 0 && (tab == null || !tab.isResumed()) && tries++ < 50) {
                    viewPager.postDelayed(this, 100);
                    return;
                }
                LocalBroadcastManager.getInstance(HeroTabsPager.this).sendBroadcast(broadcast);
            }
        });
    }

    /** The control action a notification offers: help a hero in trouble (ht), or a fight that is available. */
    private static String xActionFor(String id) {
        if ("ht".equals(id)) return "encourage";
        if ("aav".equals(id)) return "to_arena";
        if ("dav".equals(id)) return "to_dungeon_str";
        if ("sav".equals(id)) return "to_sail";
        if ("rav".equals(id)) return "to_royale";
        return null;
    }

    private void showConfetti() {
        final View confetti = findViewById(R.id.confetti_view);
        confetti.setAlpha(1f);
        confetti.setVisibility(View.VISIBLE);
        // ViewPropertyAnimator starts on its own without start(); the end action hides the view
        // with GONE.
        confetti.animate().alpha(0f).setDuration(2500).withEndAction(() -> confetti.setVisibility(View.GONE));
    }

    /** Ends the session and goes back to the login screen, showing why when the server said so. */
    private void logout(String reason) {
        // The session is reset before the toast and the switch to the login screen.
        DalvalioApp.resetSession(false);
        if (reason != null && reason.length() > 0) {
            Toaster.showText(DalvalioApp.getContext(), reason, Toaster.ToastDuration.Long);
        }
        Intent intent = new Intent(this, LoginTabsPager.class);
        // NEW_TASK with CLEAR_TASK clears this task, so Back does not return to the hero screen,
        // and finish() ends this instance as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /** Sends a voice to the hero (the dungeon directions, the voice dialog). */
    static class GodPhraseTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... params) {
            // params[0] is the phrase from the broadcast's god_phrase extra; the request runs off
            // the main thread.
            HashMap<String, String> args = new HashMap<String, String>();
            args.put("god_phrase", params[0]);
            return MobApi.sendGodCommand("god_phrase", args);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            // The server's display_string is shown when present; the generic not-sent text
            // replaces it only when it is empty and the status is not success, so a success with
            // no text leaves text empty.
            String text = response != null ? response.optString("display_string") : "";
            if (text.length() == 0 && (response == null || !response.optString("status").equals("success"))) {
                text = DalvalioApp.getContext().getString(R.string.voice_not_sent);
            }
            Toaster.showText(DalvalioApp.getContext(), text, Toaster.ToastDuration.Short);
        }
    }
}
