package ru.dalvalio.android4.base.activities;

import app.achievements.R;
import app.achievements.TabPagerAdapter;
import app.achievements.ThemedActivity;

import android.os.Bundle;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import ru.dalvalio.android4.base.fragments.WalletFragment;
import ru.dalvalio.android4.base.themes.ThemeManager;

/**
 * The prana screen of store builds (DalvalioApp.mainActivityClass): the wallet with its charges and
 * purchase history in a tab of its own, opened from the control panel's prana log.
 */
public class TabbedActivity extends ThemedActivity {
    TabPagerAdapter pagerAdapter;

    public void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeManager.color_by_name("current_theme_no_ab"));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabbed);

        ViewPager2 viewPager = findViewById(R.id.pager);
        findViewById(R.id.main_layout).setBackgroundResource(ThemeManager.color_by_name("bg_image"));
        applyInsetsPadding(findViewById(R.id.main_layout), true, true, true, true, true);
        setupToolbar(getString(R.string.tab_wallet));
        addProgressView(1);

        pagerAdapter = new TabPagerAdapter(this, viewPager);
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.addTab(WalletFragment.class, getString(R.string.tab_wallet));
        pagerAdapter.attachTabLayout((TabLayout) findViewById(R.id.tabs));
    }
}
