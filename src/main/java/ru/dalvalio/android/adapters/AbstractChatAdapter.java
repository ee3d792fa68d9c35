package ru.dalvalio.android.adapters;

import a.b.a.b_2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ru.dalvalio.android.components.PrettyTimeFormatter;
import ru.dalvalio.android.components.BaseItemAdapter;
import ru.dalvalio.android.components.ItemDescriptor;
import ru.dalvalio.android.components.ItemPosition;
import ru.dalvalio.android.DrawableIds;
import ru.dalvalio.android.ViewIdRes;
import ru.dalvalio.android.LayoutIds;
import ru.dalvalio.android.tools.ThemeUtils;
import ru.dalvalio.android.tools.ui.ViewBinder;

public abstract class AbstractChatAdapter extends BaseItemAdapter {
    /**
     * Created once in the constructor and passed into formatTime on every bind, so an override of
     * formatTime can use it.
     */
    private final PrettyTimeFormatter timeFormatter;
    // stays true until the first list of messages is set
    private boolean placeholderMode = true;

    public AbstractChatAdapter(Context context) {
        super(context, LayoutIds.chat_item);

        timeFormatter = new PrettyTimeFormatter(context);
    }

    protected abstract int getStatus(ChatMessage item);
    protected abstract ItemDescriptor getItemDetails(ChatMessage item);
    protected abstract ChatMessage createPlaceholderItem();

    @Override
    protected View bindItemView(int position, View view, ViewGroup parent) {
        ChatMessage item = (ChatMessage) getItem(position);
        // A null item from getItem is replaced by the subclass placeholder, so the getters below
        // always have an object to read.
        if (item == null) {
            item = createPlaceholderItem();
        }

        int status = getStatus(item);
        // Only the message text gets the status colour; the name and time keep their layout
        // colours.
        ColorStateList textColor = ThemeUtils.getColorStateList(getContext(), status);

        ViewBinder.setText(view, ViewIdRes.name, item.getName());
        ViewBinder.setText(view, ViewIdRes.message, item.getMessage()).setTextColor(textColor);
        ViewBinder.setText(view, ViewIdRes.time, formatTime(item.getTime(), timeFormatter));
        bindClickListener(view, null, getItemDetails(item));
        return view;
    }

    /**
     * Hook for subclasses; the default asks the formatter for elapsed-time text.
     */
    protected String formatTime(b_2 timestamp, PrettyTimeFormatter timeFormatter) {
        return timeFormatter.formatElapsed(timestamp);
    }

    @Override
    protected final void styleView(int position, View view, int itemViewType) {
        super.styleView(position, view, itemViewType);

        ItemPosition itemPosition = getItemPosition(position);
        // Type 1 covers messages after the first once a list is set, so the first message and the
        // placeholder views keep their default look. Rows in the Top or Single position get the
        // top title background and all others get the plain one.
        if (itemViewType == 1) {
            view.findViewById(ViewIdRes.background).setPadding(0, 0, 0, itemPadding);
            view.findViewById(ViewIdRes.title).setBackgroundResource(ThemeUtils.resolveResource(getContext(),
                    itemPosition == ItemPosition.Top || itemPosition == ItemPosition.Single ? DrawableIds.title_background_top : DrawableIds.title_background));
        }
    }

    @Override
    protected final View getPlaceholderView(int position, View view, ViewGroup parent) {
        // A recycled view is reused only if its tag equals the placeholder layout id, so a
        // chat_item view passed in is replaced. The tag is set on every fresh inflation so the
        // next pass recognises it.
        if (view == null || view.getTag() == null || !view.getTag().equals(LayoutIds.chat_placeholder)) {
            view = inflate(LayoutIds.chat_placeholder, parent);
            view.setTag(LayoutIds.chat_placeholder);
        }

        return view;
    }

    @Override
    public boolean updateItems(List list) {
        // The flag is cleared even for an empty list and never set back, so getItemViewType then
        // returns 2 instead of 3.
        placeholderMode = false;
        return super.updateItems(list);
    }

    // 3: nothing set yet, 2: empty list, 0: first message, 1: any other message
    @Override
    public int getItemViewType(int position) {
        // Example: after updateItems with three messages, position 0 gives 0 and position 2 gives
        // 1; after an empty list, every position gives 2.
        return placeholderMode ? 3 : (isListEmpty() ? 2 : (position == 0 ? 0 : 1));
    }
}
