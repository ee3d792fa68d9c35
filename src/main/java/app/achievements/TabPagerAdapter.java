package app.achievements;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link FragmentStateAdapter} for {@link ViewPager2} that manages a list of
 * {@link Fragment} pages identified by their fully-qualified class names.
 *
 * <p>
 * Usage:
 * 
 * <pre>
 * {@code
 *   TabLayout tabs = findViewById(R.id.tabs);
 *   ViewPager2 vp = findViewById(R.id.pager);
 *
 *   TabPagerAdapter adapter = new TabPagerAdapter(this, vp);
 *   adapter.addTab(HomeFragment.class, "Home");
 *   adapter.addTab(SecondFragment.class, "Settings");
 *
 *   vp.setAdapter(adapter);
 *   adapter.attachTabLayout(tabs);   // optional - keeps TabLayout in sync
 * }
 * </pre>
 */
public class TabPagerAdapter extends FragmentStateAdapter {

    // -------------------------------------------------------------------------
    // Internal page descriptor
    // -------------------------------------------------------------------------

    static final class PageInfo {
        final Class<? extends Fragment> pageClass;
        final CharSequence title;
        final Bundle args;
        final int iconRes; // 0 = no icon
        final View customView; // null = no custom view

        /**
         * A page built this way has no icon and no custom view.
         */
        PageInfo(Class<? extends Fragment> pageClass, CharSequence title, Bundle args) {
            this.pageClass = pageClass;
            this.title = title;
            this.args = args;
            this.iconRes = 0;
            this.customView = null;
        }

        PageInfo(Class<? extends Fragment> pageClass, CharSequence title, Bundle args,
                int iconRes, View customView) {
            this.pageClass = pageClass;
            this.title = title;
            this.args = args;
            this.iconRes = iconRes;
            this.customView = customView;
        }
    }

    // -------------------------------------------------------------------------
    // Fields
    // -------------------------------------------------------------------------

    private final FragmentActivity activity;
    private final List<PageInfo> pages = new ArrayList<>();
    private final ViewPager2 viewPager;
    private TabLayout tabLayout; // nullable - set via attachTabLayout()
    private boolean looping = false;
    /**
     * Read by the page and tab callbacks when they move the pager.
     */
    private Boolean smoothScroll = true;
    private ViewPager2.OnPageChangeCallback pageCallback; // kept so we can unregister it
    private TabLayout.OnTabSelectedListener tabSelectedListener; // kept so we can unregister it
    /**
     * Incremented on every page-set or looping change, and folded into item ids.
     */
    private long generation = 0;

    // -------------------------------------------------------------------------
    // Construction
    // -------------------------------------------------------------------------

    public TabPagerAdapter(FragmentActivity activity,
            ViewPager2 viewPager) {
        super(activity);
        this.activity = activity;
        this.viewPager = viewPager;
    }

    // -------------------------------------------------------------------------
    // Adding pages
    // -------------------------------------------------------------------------

    /**
     * Adds a tab that shows a Fragment. A null title produces a tab with no label.
     *
     * @param pageClass Fragment class for this page.
     * @param title     Tab title. Pass {@code null} to omit the label.
     */
    public void addTab(Class<? extends Fragment> pageClass, CharSequence title) {
        addTabWithArgs(pageClass, title, null);
    }

    /**
     * Adds a tab that shows a Fragment with arguments. A null title produces a tab
     * with no label.
     *
     * @param pageClass Fragment class for this page.
     * @param title     Tab title. Pass {@code null} to omit the label.
     * @param args      Optional Bundle passed to the Fragment.
     */
    public void addTabWithArgs(Class<? extends Fragment> pageClass, CharSequence title, Bundle args) {
        pages.add(new PageInfo(pageClass, title, args));
        // The generation is bumped before notifying, so all earlier ids fail containsItem and
        // every page is created fresh.
        bumpGeneration();
        notifyDataSetChanged();
        syncTabs();
        if (isLoopEnabled()) {
            registerPageListener();
            // The pager lands on view 1, the first real page, and not on view 0, which is the copy
            // of the last page.
            viewPager.setCurrentItem((int) 1, false);
        }
        updateTabVisibility();
    }

    /**
     * Adds a tab that shows a Fragment with an icon. A null title shows icon only.
     *
     * @param pageClass Fragment class for this page.
     * @param title     Tab title. Pass {@code null} to omit the label.
     * @param args      Optional Bundle passed to the Fragment.
     * @param iconRes   Drawable resource ID for the tab icon.
     */
    public void addTabWithIcon(Class<? extends Fragment> pageClass, CharSequence title, Bundle args, int iconRes) {
        addTabWithView(pageClass, title, args, iconRes, null);
    }

    /**
     * Adds a tab that shows a Fragment with a custom view. When customView is
     * non-null,
     * iconRes and title are ignored for tab display.
     *
     * @param pageClass  Fragment class for this page.
     * @param title      Tab title. Pass {@code null} to omit the label.
     * @param args       Optional Bundle passed to the Fragment.
     * @param iconRes    Drawable resource ID for the tab icon (0 for no icon).
     * @param customView Custom view to use as tab. If non-null, iconRes is ignored.
     */
    public void addTabWithView(Class<? extends Fragment> pageClass, CharSequence title, Bundle args, int iconRes,
            View customView) {
        PageInfo pageInfo = new PageInfo(pageClass, title, args, iconRes, customView);
        pages.add(pageInfo);
        bumpGeneration();
        notifyDataSetChanged();
        syncTabs();
        if (isLoopEnabled()) {
            registerPageListener();
            // The pager lands on view 1, the first real page, and not on view 0, which is the copy
            // of the last page.
            viewPager.setCurrentItem((int) 1, false);
        }
        updateTabVisibility();
    }

    // -------------------------------------------------------------------------
    // FragmentStateAdapter contract
    // -------------------------------------------------------------------------

    @Override
    public int getItemCount() {
        if (isLoopEnabled()) {
            // Adds the two end copies, e.g. 3 pages give 5 items.
            return pages.size() + 2;
        }
        return pages.size();
    }

    @Override
    public Fragment createFragment(int position) {
        // With no pages, an empty placeholder Fragment is returned.
        if (pages.isEmpty())
            return new Fragment();
        int dataPos = toDataPosition(position);
        // A position outside the pages also gets an empty placeholder.
        if (dataPos < 0 || dataPos >= pages.size())
            return new Fragment();
        PageInfo info = pages.get(dataPos);
        // The Fragment is built from its class name by reflection. The page class needs a public
        // no-argument constructor, or instantiation throws.
        return Fragment.instantiate(activity, info.pageClass.getName(), info.args);
    }

    // Ids carry the generation, so pages created before a change are not reused
    @Override
    public long getItemId(int position) {
        // Each id packs the generation and the position, e.g. generation 3 at position 4 gives
        // 300004. Decoding only works while positions stay below 100000.
        return (generation * 100000L) + position;
    }

    /**
     * The cast keeps only the low 32 bits. The result differs from getItemId once ids pass
     * Integer.MAX_VALUE, e.g. from generation 21475 on.
     */
    public Integer getIntItemId(int position) {
        return (int) getItemId(position);
    }

    @Override
    public boolean containsItem(long itemId) {
        // Reverses getItemId. Ids from an earlier generation return false, so FragmentStateAdapter
        // drops those fragments instead of reusing them after a change.
        long gen = itemId / 100000L;
        long pos = itemId % 100000L;
        return gen == generation && pos >= 0 && pos < getItemCount();
    }

    // -------------------------------------------------------------------------
    // Page access
    // -------------------------------------------------------------------------

    /**
     * Returns the number of registered tabs.
     */
    public int getPageCount() {
        return pages.size();
    }

    /**
     * Returns the index of the tab backed by the given Fragment class name,
     * or -1 if not found.
     */
    public Integer indexOfClass(String className) {
        // Matches the fully qualified class name. The first matching page wins when a class is
        // added twice, and -1 means no match.
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).pageClass.getName().equals(className)) {
                return Integer.valueOf(i);
            }
        }
        return Integer.valueOf(-1);
    }

    /**
     * Returns the fully-qualified Fragment class name for the tab at
     * {@code index},
     * or {@code null} if the index is past the last tab.
     */
    public String classNameAt(Integer index) {
        // index must be non-null and non-negative. Only the upper bound is checked here.
        if (index.intValue() < Integer.valueOf(pages.size()).intValue()) {
            return pages.get(Integer.valueOf(index)).pageClass.getName();
        }
        return null;
    }

    // -------------------------------------------------------------------------
    // Programmatic navigation
    // -------------------------------------------------------------------------

    /**
     * Programmatically selects a tab by index.
     *
     * @param index  0-based tab index.
     * @param smooth whether to animate the page change.
     */
    public void setCurrentItem(int index, Boolean smooth) {
        // smoothScroll is swapped in for the duration of this call, so the page and tab callbacks
        // read the caller's choice. It is then restored to the previous value.
        Boolean prev = smoothScroll;
        smoothScroll = smooth;
        // index is a data position, and the pager needs the matching view position.
        int viewPos = toViewPosition(index);
        viewPager.setCurrentItem((int) viewPos, smooth);
        smoothScroll = prev;
    }

    /**
     * Enables or disables looping. Looping only takes effect with more than two
     * pages; the first and last pages are then duplicated at the ends of the
     * ViewPager2. Tab positions and titles are unaffected.
     */
    public void setLooping(boolean looping) {
        if (this.looping == looping)
            return;
        // Remember which logical page is visible before we change anything
        int currentViewPos = viewPager.getCurrentItem();
        int currentLogical = toDataPosition(currentViewPos);
        this.looping = looping;
        bumpGeneration();
        // Make sure the page listener is registered
        registerPageListener();
        // Jump to the equivalent position in the new layout
        int newViewPos;
        if (isLoopEnabled()) {
            newViewPos = toViewPosition(currentLogical);
        } else {
            // Without looping there are no end copies, so the old logical index is clamped into
            // 0..size-1. With no pages it becomes 0.
            int clamped = Math.max(0, Math.min(currentLogical, Math.max(0, pages.size() - 1)));
            newViewPos = (int) clamped;
        }
        viewPager.setCurrentItem((int) newViewPos, false);
        // Re-sync TabLayout so it reflects the correct selected tab
        syncTabs();
        notifyDataSetChanged();
        updateTabVisibility();
    }

    /**
     * Hides the TabLayout when there is at most one page.
     */
    private void updateTabVisibility() {
        if (tabLayout == null)
            return;
        int size = pages.size();
        // One page or none hides the tab strip entirely.
        tabLayout.setVisibility(size <= 1 ? View.GONE : View.VISIBLE);
    }

    public void attachTabLayout(TabLayout tabLayout) {
        // The listener is detached from the previously attached TabLayout so it no longer drives
        // the pager. The page callback stays registered and is shared.
        if (this.tabLayout != null && tabSelectedListener != null) {
            this.tabLayout.removeOnTabSelectedListener(tabSelectedListener);
            this.tabLayout = null;
            this.tabSelectedListener = null;
        }
        this.tabLayout = tabLayout;
        // Tabs are rebuilt from the pages in order, so tab index equals data position.
        tabLayout.removeAllTabs();
        for (int i = 0; i < pages.size(); i++) {
            PageInfo info = pages.get(i);
            TabLayout.Tab tabView = tabLayout.newTab();
            if (info.customView != null) {
                // A custom view replaces both icon and title for this tab.
                tabView.setCustomView(info.customView);
            } else {
                if (info.iconRes != 0) {
                    tabView.setIcon(info.iconRes);
                }
                tabView.setText(info.title); // may be null; the tab then shows no label
            }
            tabLayout.addTab(tabView);
        }
        final TabPagerAdapter adapter = this;
        tabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                final int dataPos = tab.getPosition();
                int viewPos = viewPositionFor(adapter, dataPos);
                // The tab index is a data position and is shifted to the view position when
                // looping.
                getViewPager(adapter).setCurrentItem((int) viewPos, getSmoothScroll(adapter));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        };
        tabLayout.addOnTabSelectedListener(tabSelectedListener);
        registerPageListener();
        // With looping, the pager starts on the first real page at view 1 and the first tab is
        // selected. Without it, both start at 0.
        if (isLoopEnabled()) {
            viewPager.setCurrentItem((int) 1, false);
            if (tabLayout.getTabCount() > 0) {
                tabLayout.selectTab(tabLayout.getTabAt(0));
            }
        } else {
            viewPager.setCurrentItem((int) 0, false);
            if (tabLayout.getTabCount() > 0) {
                tabLayout.selectTab(tabLayout.getTabAt(0));
            }
        }
        updateTabVisibility();
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private boolean isLoopEnabled() {
        // With two or fewer pages the loop flag is ignored, and every mapping and the item count
        // fall back to the plain layout.
        return looping && pages.size() > 2;
    }

    /**
     * With looping, view 0 holds a copy of the last page and view size+1 holds a copy of the
     * first. With 3 pages, views 0..4 map to data 2,0,1,2,0.
     */
    private int toDataPosition(int viewPos) {
        if (!isLoopEnabled())
            return viewPos;
        if (viewPos == 0)
            return pages.size() - 1;
        if (viewPos == pages.size() + 1)
            return 0;
        return viewPos - 1;
    }

    /**
     * Looping only shifts positions by one, because the leading copy takes view 0. Callers pass
     * data positions from 0 to size-1.
     */
    private int toViewPosition(int dataPos) {
        if (!isLoopEnabled())
            return dataPos;
        return dataPos + 1;
    }

    private void registerPageListener() {
        // Only one page callback is ever registered. Later calls are no-ops until clear() removes
        // it.
        if (pageCallback != null)
            return;
        final TabPagerAdapter adapter = this;
        pageCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                if (getPages(adapter).isEmpty())
                    return;
                int dataCount = getPages(adapter).size();
                if (isLooping(adapter)) {
                    // The copy of the last page was reached, so jump to the real last page at view
                    // dataCount, e.g. view 3 with 3 pages.
                    if (position == 0) {
                        getViewPager(adapter).setCurrentItem((int) Integer.valueOf(dataCount),
                                getSmoothScroll(adapter));
                        // Tabs are only selected when their count matches the pages. Otherwise
                        // getTabAt could return a tab for the wrong page, or none.
                        if (getTabLayout(adapter) != null
                                && getTabLayout(adapter).getTabCount() == dataCount) {
                            int lastTab = Integer.valueOf(dataCount).intValue() - 1;
                            getTabLayout(adapter).selectTab(
                                    getTabLayout(adapter).getTabAt(lastTab));
                        }
                    } else if (position == dataCount + 1) {
                        // The copy of the first page was reached, so jump back to the real first
                        // page at view 1.
                        getViewPager(adapter).setCurrentItem((int) 1,
                                getSmoothScroll(adapter));
                        if (getTabLayout(adapter) != null
                                && getTabLayout(adapter).getTabCount() == dataCount) {
                            getTabLayout(adapter).selectTab(
                                    getTabLayout(adapter).getTabAt(0));
                        }
                    } else {
                        int dataPosition = Integer.valueOf(position).intValue() - 1;
                        if (getTabLayout(adapter) != null
                                && getTabLayout(adapter).getTabCount() == dataCount) {
                            getTabLayout(adapter).selectTab(
                                    getTabLayout(adapter).getTabAt(dataPosition));
                        }
                    }
                } else {
                    // The clamp keeps the tab index inside 0..dataCount-1 even if the pager
                    // reports a position past the pages.
                    int clamped = Math.max(0, Math.min(position, dataCount - 1));
                    if (getTabLayout(adapter) != null
                            && getTabLayout(adapter).getTabCount() == dataCount) {
                        getTabLayout(adapter).selectTab(
                                getTabLayout(adapter).getTabAt((int) clamped));
                    }
                }
            }
        };
        viewPager.registerOnPageChangeCallback(pageCallback);
    }

    private static int viewPositionFor(TabPagerAdapter adapter, int dataPos) {
        return adapter.toViewPosition(dataPos);
    }

    private static boolean isLooping(TabPagerAdapter adapter) {
        return adapter.isLoopEnabled();
    }

    private static List<PageInfo> getPages(TabPagerAdapter adapter) {
        return adapter.pages;
    }

    private static ViewPager2 getViewPager(TabPagerAdapter adapter) {
        return adapter.viewPager;
    }

    private static TabLayout getTabLayout(TabPagerAdapter adapter) {
        return adapter.tabLayout;
    }

    private static Boolean getSmoothScroll(TabPagerAdapter adapter) {
        return adapter.smoothScroll;
    }

    private void bumpGeneration() {
        generation++;
    }

    public void syncTabs() {
        if (tabLayout == null)
            return;
        tabLayout.removeAllTabs();
        for (int i = 0; i < pages.size(); i++) {
            PageInfo info = pages.get(i);
            TabLayout.Tab tabView = tabLayout.newTab();
            if (info.customView != null) {
                tabView.setCustomView(info.customView);
            } else {
                if (info.iconRes != 0) {
                    tabView.setIcon(info.iconRes);
                }
                tabView.setText(info.title); // may be null; the tab then shows no label
            }
            // The false argument adds tabs without selecting them, so the selection listener does
            // not move the pager while tabs are rebuilt. One tab is selected below from the
            // pager's current position.
            tabLayout.addTab(tabView, false);
        }
        int viewPos = viewPager.getCurrentItem();
        if (pages.isEmpty())
            return;
        if (isLoopEnabled()) {
            // Under looping, the end copies map to the last and first tabs.
            int dataPos = toDataPosition(viewPos);
            tabLayout.selectTab(tabLayout.getTabAt(dataPos));
        } else {
            int clamped = Math.max(0, Math.min(viewPos, pages.size() - 1));
            tabLayout.selectTab(tabLayout.getTabAt((int) clamped));
        }
        updateTabVisibility();
    }

    /**
     * Removes all pages and detaches any associated TabLayout listeners.
     */
    public void clear() {
        if (tabLayout != null && tabSelectedListener != null) {
            tabLayout.removeOnTabSelectedListener(tabSelectedListener);
            tabLayout = null;
            tabSelectedListener = null;
        }
        if (pageCallback != null) {
            viewPager.unregisterOnPageChangeCallback(pageCallback);
            pageCallback = null;
        }
        // Only fragments whose exact class equals a page class are removed; subclasses are not
        // matched. The break limits this to one remove per fragment.
        List<Fragment> allFragments = activity.getSupportFragmentManager().getFragments();
        for (Fragment fragment : allFragments) {
            for (PageInfo pageInfo : pages) {
                if (fragment.getClass() == pageInfo.pageClass) {
                    activity.getSupportFragmentManager().beginTransaction()
                            .remove(fragment)
                            .commit();
                    break;
                }
            }
        }
        pages.clear();
        // The bump invalidates every existing id, so no old page survives the empty data set.
        bumpGeneration();
        notifyDataSetChanged();
        updateTabVisibility();
    }
}
