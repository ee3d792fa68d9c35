/*
 * Arena screen for fights of type monster_m, with log, allies, enemies, chat and hero tabs. When
 * the hero's state no longer fits this screen, handleState redirects to the right screen and
 * finishes this one.
 */
package ru.dalvalio.android;

import android.app.Activity;
import android.content.Intent;

import ru.dalvalio.android.core.FightType;
import ru.dalvalio.android.core.Hero;
import ru.dalvalio.android.tabs.AlliesTab;
import ru.dalvalio.android.tabs.ChatTab;
import ru.dalvalio.android.tabs.EnemiesTab;
import ru.dalvalio.android.tabs.HeroTab;
import ru.dalvalio.android.tabs.MassArenaLogTab;

public class MassArenaScreen extends ArenaScreen {

	public static void start(final Activity aActivity) {
		aActivity.startActivity(new Intent(aActivity, MassArenaScreen.class));
	}

	@Override
	protected final boolean handleState(final Hero aHero) {
		boolean lResult = true;
		if (!aHero.inFight) {
			startActivity(new Intent(MassArenaScreen.this, HeroScreen.class));
			finish();
		} else if (aHero.fightType == FightType.monster_m) {
			lResult = false;
		} else {
			ArenaScreen.start(this);
			finish();
		}
		return lResult;
	}

	@Override
	protected final void setupTabs() {
		// The order of the addTab calls is the order of the tabs; the log tab's title comes from
		// pickTabTitle instead of a fixed string.
		addTab(MassArenaLogTab.class, pickTabTitle(), TabIdRes.logTabIcon);
		addTab(AlliesTab.class, StringIds.alliesTabTitle, TabIdRes.alliesTabIcon);
		addTab(EnemiesTab.class, StringIds.enemiesTabTitle, TabIdRes.enemiesTabIcon);
		addTab(ChatTab.class, StringIds.chatTabTitle, TabIdRes.chatTabIcon);
		addTab(HeroTab.class, StringIds.heroTabTitle, TabIdRes.heroTabIcon);
	}
}
