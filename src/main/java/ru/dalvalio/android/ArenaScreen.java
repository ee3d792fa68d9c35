/*
 * Shows the arena tabs while the hero is in a fight and keeps them in step with the game model.
 * onCreate applies the skin, builds five tabs and creates the panel helper. attachListeners then
 * subscribes to hero, event and friend changes and starts the refresh handler, and detachListeners
 * undoes each of those steps. Each hero change goes through onHeroChanged, which first lets
 * handleState move to another screen and otherwise copies turn timing from the hero into
 * refreshSeconds and staminaBar.
 */
package ru.dalvalio.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import java.util.List;

import ru.dalvalio.android.components.ArenaPanel;
import ru.dalvalio.android.components.BackgroundDrawables;
import ru.dalvalio.android.components.GVFragment.GVFragmentActivityWithTabs;
import ru.dalvalio.android.model.FightType;
import ru.dalvalio.android.model.GameModel;
import ru.dalvalio.android.model.Hero;
import ru.dalvalio.android.model.LogEntry;
import ru.dalvalio.android.tabs.DiaryTab;
import ru.dalvalio.android.tabs.FightTab;
import ru.dalvalio.android.tabs.FriendsTab;
import ru.dalvalio.android.tabs.HeroTab;
import ru.dalvalio.android.tabs.OpponentTab;
import ru.dalvalio.android.tools.ChangeListener;
import ru.dalvalio.android.tools.GVApplication;

public class ArenaScreen extends GVFragmentActivityWithTabs {
	private GameModel model;
	private ArenaPanel screenHelper;
	int refreshSeconds = 60;
	a.b.a.b_2 staminaBar = new a.b.a.b_2();

	a.b.a.b_2 tabView = null;
	List tabList;
	
	private ChangeListener arenaListener = new ArenaEventsListener(this);
	
	private ChangeListener heroListener = new ArenaHeroListener(this);
	
	private ChangeListener logListener = new ArenaFriendsListener(this);

	private Handler handler = new ArenaRefreshHandler(this);
	
	/**
	 * Runs the updates only while handleState keeps this screen open; a zero or negative
	 * turnLength leaves the previous refreshSeconds, 60 at start, in place.
	 */
	static void onHeroChanged(ArenaScreen screen, Hero hero) {
		if (!screen.handleState(hero)) {
			if (hero.turnLength > 0) {
				screen.refreshSeconds = hero.turnLength;
			}
			// With turnLength 60 and turnProgress 25 the value is 60 * 25 / 100 = 15; integer
			// division drops any fraction.
			if (hero.turnProgress > 0) {
				// the part of the turn already passed, in seconds
				screen.staminaBar = new a.b.a.b_2().V(hero.turnLength * hero.turnProgress / 100);
				// Reads the first entry only when tabList holds one; a null or empty list keeps
				// the old tabView.
				if (screen.tabList != null && screen.tabList.size() > 0) {
					screen.tabView = ((LogEntry) screen.tabList.get(0)).time;
				}
				// Setting turnProgress to -1 consumes the value, so later changes that carry the
				// same Hero object skip this block until a new positive progress is stored.
				hero.turnProgress = -1;
			}
		}
	}
	
	public static void start(Activity activity) {
		activity.startActivity(new Intent(activity, ArenaScreen.class));
	}
	
	/**
	 * Returns true when it has left this screen: outside a fight it opens HeroScreen, and in a
	 * monster_m fight it opens MassArenaScreen. Any other fight type returns false and the arena
	 * stays. Both switching branches call finish, so the arena is not left on the back stack.
	 */
	protected boolean handleState(Hero hero) {
		if (hero.inFight) {
			if (hero.fightType == FightType.monster_m) {
				MassArenaScreen.start(this);
				finish();
			} else {
				return false;
			}
		} else {
			Intent intent = new Intent(this, HeroScreen.class);
			startActivity(intent);
			finish();
		}
		return true;
	}
	
	protected void setupTabs() {
		addTab(FightTab.class, pickTabTitle(), Drawables.ic_tab_fight);

		addTab(HeroTab.class, Strings.tab_hero, Drawables.ic_tab_hero);
		addTab(OpponentTab.class, Strings.tab_opponent, Drawables.ic_tab_hero);
		addTab(DiaryTab.class, Strings.tab_diary, Drawables.ic_tab_diary);
		addTab(FriendsTab.class, Strings.tab_friends, Drawables.ic_tab_friends);
	}
	
	/**
	 * Picks the fight tab title from the hero's current fight type; monster and monster_m share
	 * one title, and any type without its own case gets the default title.
	 */
	protected final int pickTabTitle() {
		switch (((Hero) model.hero.getValue()).fightType) {
			case town:
				return Strings.fight_title_town;
			case monster:
			case monster_m:
				return Strings.fight_title_monster;
			case challenge:
				return Strings.fight_title_challenge;
			default:
				return Strings.fight_title_default;
		}
	}
	
	@Override
	protected final void attachListeners() {
		model.hero.addListener(heroListener);
		model.events.addListener(arenaListener);
		model.friends.addListener(logListener);
		screenHelper.attachListeners();
		handler.sendEmptyMessage(0);
	}

	@Override
	protected final void detachListeners() {
		model.hero.removeListener(heroListener);
		model.events.removeListener(arenaListener);
		model.friends.removeListener(logListener);
		screenHelper.detachListeners();
		handler.removeMessages(0);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that the views inflated later use the skin.
		// model is read before setupTabs because pickTabTitle reads the hero from it.
		setTheme(GVApplication.get(this).getSkin().getThemeId());
		model = GVApplication.get(this).getModel();
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(BackgroundDrawables.create(getResources(), GVApplication.get(this).getSkin().getBackgroundId(), GVApplication.get(this).getBackgroundMode()));
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(Layouts.arena_screen);
		getTitleBar().setup();
		refreshTitleBar();
		// setupTabs adds the fight tab first, so tab 0, which is selected next, is the fight tab.
		setupTabs();
		getTabHost().setCurrentTab(0);
		applyConfiguration(getResources().getConfiguration());
		screenHelper = new ArenaPanel(this);
		refreshSeconds = refreshSeconds;
	}
}
