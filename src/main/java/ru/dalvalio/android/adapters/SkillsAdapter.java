/*
 * Lists skills in skill_item rows, sorted by SkillComparator whenever a list is set. An empty list
 * is shown as the title plus one message row. getCount, getItemViewType and getViewForType work
 * together to make that row type 2 and inflate empty_message_item for it.
 */
package ru.dalvalio.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

import ru.dalvalio.android.model.Skill;
import ru.dalvalio.android.components.BaseItemAdapter;
import ru.dalvalio.android.components.ItemDescriptor;
import ru.dalvalio.android.ViewIdRes;
import ru.dalvalio.android.LayoutIds;
import ru.dalvalio.android.StringIds;
import ru.dalvalio.android.tools.ui.ViewBinder;

public class SkillsAdapter extends BaseItemAdapter {

    public SkillsAdapter(Context context) {
        super(context, LayoutIds.skill_item);

        setTitle(StringIds.skills_title);

        // One extra type, used for the empty-list message row.
        super.setExtraViewTypeCount(1);
    }

    @Override
    protected final View getViewForType(int position, int itemViewType, View view, ViewGroup parent) {
        switch (itemViewType) {
            case 2: {
                if (view == null) {
                    view = inflate(LayoutIds.empty_message_item, parent);
                }

                // The message text is fixed, so a recycled view only needs its text set again.
                ViewBinder.setText(view, ViewIdRes.text, StringIds.skills_empty);
                break;
            }

            default: {
                view = null;
                break;
            }
        }
        return view;
    }

    @Override
    protected final View bindItemView(int position, View view, ViewGroup parent) {
        Skill skill = (Skill) getItem(position);

        ViewBinder.setText(view, ViewIdRes.skill_name, skill.name);
        ViewBinder.setText(view, ViewIdRes.skill_level, Integer.valueOf(skill.level));
        ViewBinder.setText(view, ViewIdRes.skill_category, skill.category.id);

        // Example: name "Archery", a category string "Combat" and level 3 give the description
        // "Archery Combat 3".
        bindClickListener(view, null, new ItemDescriptor(skill, getContext()).withDescription("%s %s %s", skill.name, getContext().getString(skill.category.id), skill.level));
        return view;
    }

    @Override
    public final boolean updateItems(List list) {
        // Sorts the caller's list in place before storing it, so the list must be mutable;
        // Collections.sort throws UnsupportedOperationException on an unmodifiable list.
        Collections.sort(list, new SkillComparator(this));
        return super.updateItems(list);
    }

    // the empty list shows the title and a message row
    @Override
    public int getCount() {
        return isListEmpty() ? 2 : super.getCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 1 of an empty list gets type 2; position 0 keeps the base type.
        return position == 1 && isListEmpty() ? 2 : super.getItemViewType(position);
    }
}
