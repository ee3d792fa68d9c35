/*
 * Main hero screen: it hosts five tabs, shows a loading layout until arena state is loaded, and
 * hands control to an arena screen when the hero is in a fight. While active it listens to hero
 * data and arena state on the session, runs liveUpdater and resumes fightHandler; onDeactivate
 * removes the listeners and stops the updater. onArenaStateChanged decides what to do with each
 * arena state. NOT_LOADED requests a session update. A fight starts MassArenaScreen for monster_m,
 * or ArenaScreen otherwise, and finishes this screen. Any other state goes to fightHandler.
 */
package ru.dalvalio.android;

import android.app.Dialog;
import android.os.Bundle;
import android.view.WindowManager;

import ru.dalvalio.android.components.BackgroundDrawables;
import ru.dalvalio.android.components.GVFragment$GVFragmentActivityWithTabs;
import ru.dalvalio.android.components.LiveUpdater;
import ru.dalvalio.android.model.ArenaState;
import ru.dalvalio.android.model.EventBus;
import ru.dalvalio.android.model.FightHandler;
import ru.dalvalio.android.model.FightType;
import ru.dalvalio.android.model.NotificationType;
import ru.dalvalio.android.tabs.EventsTab;
import ru.dalvalio.android.tabs.ItemsTab;
import ru.dalvalio.android.tabs.OverviewTab;
import ru.dalvalio.android.tabs.PhrasesTab;
import ru.dalvalio.android.tabs.ProfileTab;
import ru.dalvalio.android.tools.DataListener;
import ru.dalvalio.android.tools.GVApplication;
import ru.dalvalio.android.tools.RequestCallback;
import ru.dalvalio.android.tools.ui.Dialogs;
import ru.dalvalio.android.tools.ui.ViewUtils;

public class HeroScreen extends GVFragment$GVFragmentActivityWithTabs {
    private Dialog loadingDialog;
    private LiveUpdater liveUpdater;

    EventBus session;
    FightHandler fightHandler;

    private DataListener dataListener = new HeroDataListener(this);
    private DataListener fightListener = new ArenaStateListener(this);

    static void onArenaStateChanged(final HeroScreen screen, final ArenaState state) {
        // Exactly one of content_layout and loading_layout is visible, chosen by whether state is
        // NOT_LOADED.
        ViewUtils.setVisible(screen, R.id.content_layout, ArenaState.NOT_LOADED != state);
        ViewUtils.setVisible(screen, R.id.loading_layout, ArenaState.NOT_LOADED == state);
        if (ArenaState.NOT_LOADED == state) {
            // The loading layout stays visible until a later state other than NOT_LOADED arrives.
            screen.session.update(true, new RequestCallback[0]);
        }
        if (ArenaState.NOT_LOADED != state) {
            if (state.inFight) {
                if (state.fightType == FightType.monster_m) {
                    MassArenaScreen.start(screen);
                } else {
                    ArenaScreen.start(screen);
                }
                // After launching the arena screen, this screen finishes, and fightHandler is not
                // consulted for that state.
                screen.finish();
            } else if (screen.fightHandler != null) {
                screen.fightHandler.handleState(state);
            }
        }
    }

    @Override
    protected final void onActivate() {
        session.hero.addListenerAndNotify(dataListener);
        liveUpdater.onActivate();
        if(fightHandler != null) fightHandler.resume();
        session.arena.addListenerAndNotify(fightListener);

        // When the application reports being offline, a loading dialog is shown and kept in
        // loadingDialog so that onDeactivate can dismiss it.
        if (!GVApplication.from(this).isOnline()) {
            loadingDialog = Dialogs.create(this, -611592904);
            loadingDialog.show();
        }
    }

    @Override
    protected final void onDeactivate() {
        session.hero.removeListener(dataListener);
        liveUpdater.onDeactivate();

        session.arena.removeListener(fightListener);
        if (loadingDialog != null) {
            // dismiss throws IllegalArgumentException when the dialog's window is no longer
            // attached; that case is ignored. The reference is kept, so a later onDeactivate
            // dismisses it again.
            try { loadingDialog.dismiss(); } catch (final java.lang.IllegalArgumentException ignored) {}
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // session is read before super.onCreate because onActivate and onStart both use it.
        session = GVApplication.from(this).getSession();

        final GVApplication app = GVApplication.from(this);
        // The theme must be set before super.onCreate so that it applies to the views created
        // afterwards.
        setTheme(app.getAppTheme().getStyleId());

        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(BackgroundDrawables.create(getResources(), app.getAppTheme().getBackgroundId(), app.getBackgroundVariant()));
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.main);
        getActionBarHelper().setup();
        setupTabs();

        final int overviewTabTitle = R.string.overviewTab;
        final int overviewTabIconResourceId = R.drawable.ic_tab_overview;
        // Tabs are indexed in the order they are added: overview 0, items 1, profile 2, phrases 3,
        // events 4. Each tab gets its selected-state icon.
        addTab(OverviewTab.class,overviewTabTitle,R.drawable.ic_tab_overview_selected);
        final int itemsTabTitle = R.string.orderedItemsTab;
        final int itemsTabIconResourceId = R.drawable.ic_tab_items;
        addTab(ItemsTab.class,itemsTabTitle,R.drawable.ic_tab_items_selected);
        final int profileTabTitle = R.string.heroDetails;
        final int profileTabIconResourceId = R.drawable.ic_tab_profile;
        addTab(ProfileTab.class,profileTabTitle,R.drawable.ic_tab_profile_selected);
        final int phrasesTabTitle = R.string.godPhraseTab;
        final int phrasesTabIconResourceId = R.drawable.ic_tab_phrases;
        addTab(PhrasesTab.class,phrasesTabTitle,R.drawable.ic_tab_phrases_selected);
        final int eventsTabTitle = R.string.eventLogTab;
        final int eventsTabIconResourceId = R.drawable.ic_tab_events;
        addTab(EventsTab.class, eventsTabTitle, R.drawable.ic_tab_events_selected);

        // Overview is the default tab; the notification switch below runs later and can replace
        // it.
        getTabHost().setCurrentTab(0);
        applyConfiguration(getResources().getConfiguration());
        // onActivate calls into liveUpdater unconditionally, so it must exist by then.
        liveUpdater = new LiveUpdater(this);
        fightHandler = new FightHandler(this);

        restoreTabs(savedInstanceState);

        final Bundle extras = getIntent().getExtras();
        if(extras != null && extras.containsKey("notification")) {
            // valueOf throws IllegalArgumentException for a name outside NotificationType, so the
            // extra must hold a valid constant name.
            final NotificationType notification = NotificationType.valueOf((extras.getString("notification")));
            // Both FriendMessage and GuildChat select index 3, which by add order is the phrases
            // tab. Other types leave the current tab.
            switch (notification) {
                case FriendMessage :
                    getTabHost().setCurrentTab(3);
                    break;
                case GuildChat :
                    getTabHost().setCurrentTab(3);
                    break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // The superclass dialog is built first and passed to Dialogs.createOrDefault as the
        // fallback.
        return Dialogs.createOrDefault(this, id, super.onCreateDialog(id));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A session that is not logged in sends the user to LogonScreen each time the screen
        // starts.
        if (!session.getAuth().isLoggedIn()) LogonScreen.start(this, null);
    }
}
