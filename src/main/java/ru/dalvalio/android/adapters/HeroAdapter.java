/*
 * Turns one Hero into an ordered list of HeroRow title and value rows. setHero is the one place
 * that rebuilds the rows, and withoutLinks, withoutNavigation and setAlternateMode rerun it so
 * their flags take effect; withDetails does not, so it only affects the next setHero call.
 * Progress rows record view type 2 or 3 in viewTypeByPosition. getItemViewType reads that map with
 * the position shifted by one, and getViewForType inflates the progress layouts for those types.
 * Rows holding the shared placeholder listener have their icon hidden.
 */
package ru.dalvalio.android.adapters;

import a.a.a.a.b_2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.dalvalio.android.model.Hero;
import ru.dalvalio.android.components.BaseItemAdapter;
import ru.dalvalio.android.components.ItemDescriptor;
import ru.dalvalio.android.ViewIdRes;
import ru.dalvalio.android.LayoutIds;
import ru.dalvalio.android.StringIds;
import ru.dalvalio.android.tools.ui.ViewBinder;

public class HeroAdapter extends BaseItemAdapter {
    /**
     * One shared instance, compared by identity in setHero and bindItemView.
     */
    static final View.OnClickListener placeholderClickListener = new NoOpClickListener();

    boolean alternateMode = false;

    // extra view types of rows, keyed by row index
    private Map<Integer, Integer> viewTypeByPosition = new HashMap<>();
    private boolean showDetails = false;
    private boolean showLinks = true;
    private boolean allowNavigation = true;

    /**
     * Kept so the flag setters can rebuild the rows; it may be null, which setHero turns into an
     * empty list.
     */
    Hero hero;

    public HeroAdapter(Context context) {
        super(context, LayoutIds.title_value_item);
        setTitle(StringIds.hero_title);
        // Two extra types, matching the 2 and 3 cases in getViewForType.
        super.setExtraViewTypeCount(2);
    }

    private HeroRow createRow(int titleRes, String value) {
        return new HeroRow(this, titleRes, value);
    }

    private HeroRow createFormattedRow(int titleRes, String valueFormat, Object... valueArgs) {
        // Java's formatter ignores surplus arguments, so the format "%s" with (heroClass,
        // classDetail) yields only the class.
        String value = String.format(valueFormat, valueArgs);
        return createRow(titleRes, value);
    }

    private void addRowWithType(List list, HeroRow row, int itemViewType, boolean... conditions) {
        boolean added = addRowIf(list, row, conditions);

        if (added) {
            // After a successful add, the new row's index is size minus one, and that index is the
            // key recorded here.
            int position = list.size() - 1;
            viewTypeByPosition.put(position, itemViewType);
        }
    }

    // adds the row only if every condition holds and the row has a value
    private static boolean addRowIf(List list, HeroRow row, boolean... conditions) {
        boolean add = true;
        // A single false condition stops the loop, and passing no conditions leaves add true.
        for (boolean condition : conditions) {
            if (!condition) {
                add = false;
                break;
            }
        }

        boolean added = false;

        if (add && b_2.ar(row.value)) {
            added = list.add(row);
        }

        return added;
    }

    private View.OnClickListener createLinkListener(String link) {
        return new LinkClickListener(this, link);
    }

    public final HeroAdapter withDetails(boolean showDetails) {
        this.showDetails = true;
        return this;
    }

    public final HeroAdapter withoutLinks(boolean showLinks) {
        this.showLinks = false;
        setHero(hero);
        return this;
    }

    public final HeroAdapter withoutNavigation(boolean allowNavigation) {
        this.allowNavigation = false;
        setHero(hero);
        return this;
    }

    public final HeroAdapter setAlternateMode(boolean alternateMode) {
        if (this.alternateMode != alternateMode) {
            this.alternateMode = alternateMode;
            setTitle(alternateMode ? StringIds.hero_title_alternate : StringIds.hero_title);
            setHero(hero);
        }
        return this;
    }

    @Override
    protected final View getViewForType(int position, int itemViewType, View view, ViewGroup parent) {
        switch (itemViewType) {
            case 2:
            case 3: {
                // The view is inflated only when none is recycled, and the layout depends on the
                // type: 2 gives progress_item and 3 gives status_progress_item.
                if (view == null) {
                    int itemResource = itemViewType == 2 ? LayoutIds.progress_item : LayoutIds.status_progress_item;
                    view = inflate(itemResource, parent);
                }

                HeroRow row = (HeroRow) getItem(position);
                // Text set directly on a row wins over its resource id, for both the title and the
                // value.
                if (row.titleText != null) {
                    ViewBinder.setText(view, ViewIdRes.title, row.titleText);
                } else {
                    ViewBinder.setText(view, ViewIdRes.title, row.titleResource);
                }
                if (row.value != null) {
                    ViewBinder.setText(view, ViewIdRes.value, row.value);
                } else {
                    ViewBinder.setText(view, ViewIdRes.value, row.valueResource);
                }
                // A negative progress value hides the bar, for example a levelPercent of -1.
                ViewBinder.setVisible(view, ViewIdRes.progress, row.progress >= 0);
                ViewBinder.setProgress(view, ViewIdRes.progress, row.progress, row.max);
                bindClickListener(view, row.clickListener, new ItemDescriptor(row, getContext()));
                break;
            }

            default: {
                view = super.getViewForType(position, itemViewType, view, parent);
                break;
            }
        }
        return view;
    }

    @Override
    protected final View bindItemView(int position, View view, ViewGroup parent) {
        HeroRow row = (HeroRow) getItem(position);
        if (row.titleText != null) {
            ViewBinder.setText(view, ViewIdRes.title, row.titleText);
        } else {
            ViewBinder.setText(view, ViewIdRes.title, row.titleResource);
        }
        if (row.value != null) {
            ViewBinder.setText(view, ViewIdRes.value, row.value);
        } else {
            ViewBinder.setText(view, ViewIdRes.value, row.valueResource);
        }
        bindClickListener(view, row.clickListener, new ItemDescriptor(row, getContext()));
        // The icon is hidden only for rows holding the shared placeholder listener; rows with any
        // other listener, or with none, keep it.
        ViewBinder.setVisible(view, ViewIdRes.icon, row.clickListener != placeholderClickListener);
        return view;
    }

    public final HeroAdapter setHero(Hero hero) {
        this.hero = hero;

        // Both null and a hero equal to Hero.EMPTY count as no hero: the adapter is hidden and
        // gets an empty list.
        boolean heroExists = hero != null && !Hero.EMPTY.equals(hero);
        setVisible(heroExists);

        viewTypeByPosition.clear();

        List rows;
        if (heroExists) {
            rows = new ArrayList(20);

            // The order of these calls fixes the display order and the indexes that addRowWithType
            // records.
            addRowIf(rows, createRow(StringIds.hero_alternate_name, hero.alternateName), !alternateMode);
            HeroRow nameRow = createRow(StringIds.hero_name, hero.name);
            // The name handed to the listener is alternateName in normal mode and name in
            // alternate mode.
            String name = alternateMode ? hero.name : hero.alternateName;
            nameRow.clickListener = new NameClickListener(this, name);
            addRowIf(rows, nameRow);

            addRowIf(rows, createRow(StringIds.hero_subtitle, hero.subtitle), !alternateMode);

            addRowIf(rows, new HeroRow(this, StringIds.hero_type, hero.getTypeResource()), !alternateMode, showDetails);
            HeroRow urlRow;
            // At level 7 or above with links on, the link row is added directly, without the value
            // check of addRowIf. Otherwise, for example at level 5, it appears only in alternate
            // mode, and with links off it gets the placeholder listener so its icon is hidden.
            if (showLinks && hero.level >= 7) {
                urlRow = createRow(StringIds.hero_link, hero.link);
                urlRow.clickListener = createLinkListener(hero.link);
                rows.add(urlRow);
            } else {
                urlRow = createRow(StringIds.hero_link, hero.link);
                urlRow.clickListener = showLinks ? createLinkListener(hero.link) : placeholderClickListener;
                addRowIf(rows, urlRow, hero.level >= 7 || alternateMode);
            }

            addRowIf(rows, createRow(StringIds.hero_rank, hero.rank), !alternateMode);
            // The format is chosen by the check on classDetail; when it is "%s", the detail
            // argument is ignored.
            HeroRow heroClassRow = createFormattedRow(StringIds.hero_class, b_2.ar(hero.classDetail) ? "%s (%s)" : "%s", hero.heroClass, hero.classDetail);
            String heroClass = hero.heroClass;
            heroClassRow.clickListener = new ClassClickListener(this, heroClass);
            addRowIf(rows, heroClassRow, !alternateMode, hero.level >= 12, !b_2.ao(hero.heroClass));
            // For level 15 at 40 percent the value reads "15 (40%)", because "%%" prints a literal
            // percent sign. A negative percent gives just "15", and level 0 gives an empty format,
            // so the value is an empty string.
            addRowWithType(rows,
                    createFormattedRow(StringIds.hero_level, hero.level == 0 ? "" : hero.levelPercent < 0 ? "%s" : "%s (%s%%)", hero.level, hero.levelPercent)
                            .withProgress(hero.levelPercent, 100),
                    2,
                    !alternateMode);
            // The status row uses a ready-formatted label instead of a resource id and gets type
            // 3; it is left out when details are shown.
            String label = getContext().getString(StringIds.hero_status, hero.statusCount);
            String value = hero.getStatusText();
            addRowWithType(rows,
                    new HeroRow(this, label, value).withProgress(hero.statusPercent, 100),
                    3,
                    !alternateMode,
                    !showDetails);
            Integer levelExp = hero.experience;
            Integer levelMax = hero.experienceMax;
            // For example, 250 and 1000 give the value "250 / 1000" and a bar at 250 of 1000.
            addRowWithType(rows,
                    createFormattedRow(StringIds.hero_experience, "%s / %s", levelExp, levelMax).withProgress(levelExp, levelMax),
                    2,
                    showDetails, levelExp >= 0);
            addRowIf(rows, createRow(StringIds.hero_extra_info, hero.extraInfo), showDetails);

            HeroRow clanRow = createRow(StringIds.hero_clan, hero.getClanTitle());
            String clan = hero.clanName;
            clanRow.clickListener = new ClanClickListener(this, clan);
            addRowIf(rows, clanRow, !alternateMode, hero.hasClan());
            addRowIf(rows, createRow(StringIds.hero_counter, hero.getCounterText()), hero.getCounter() > 0, !hero.counterHidden);

            addRowIf(rows, createRow(StringIds.hero_note, hero.note), b_2.ap(hero.note));

            HeroRow levelUpRow = createFormattedRow(StringIds.hero_score, "%s / %s", hero.score, hero.scoreMax);
            // With navigation off, the row gets the placeholder listener, so it does nothing and
            // hides its icon.
            levelUpRow.clickListener = allowNavigation ? new LevelClickListener(this) : placeholderClickListener;
            addRowIf(rows, levelUpRow, !alternateMode, hero.level >= 10);
            addRowIf(rows, createRow(StringIds.hero_place, hero.place), !alternateMode);
            addRowIf(rows, createRow(StringIds.hero_summary, hero.summary), !alternateMode);
        } else
            rows = Collections.EMPTY_LIST;

        super.updateItems(rows);
        return this;
    }

    // row indexes are one less than list positions
    @Override
    public int getItemViewType(int position) {
        // Example: a row recorded at index 4 is looked up for position 5. Positions without an
        // entry fall back to the base type.
        Integer viewType = viewTypeByPosition.get(position - 1);
        if (viewType != null) {
            return viewType;
        }

        return super.getItemViewType(position);
    }
}
