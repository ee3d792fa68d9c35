/*
 * Forwards list-diff updates to the adapter of the receiver's fragment. Inserts, removals and
 * moves pass through unchanged, while change notices never include item 0.
 */
package ru.dalvalio.android4.base.fragments;

import androidx.recyclerview.widget.ListUpdateCallback;

class FriendsListCallback implements ListUpdateCallback {
    private final FriendsUpdateReceiver rcv;

    FriendsListCallback(FriendsUpdateReceiver receiver) {
        rcv = receiver;
    }

    @Override
    public void onInserted(int position, int count) {
        rcv.fragment.adapter.notifyItemRangeInserted(position, count);
    }

    @Override
    public void onRemoved(int position, int count) {
        rcv.fragment.adapter.notifyItemRangeRemoved(position, count);
    }

    @Override
    public void onMoved(int fromPosition, int toPosition) {
        rcv.fragment.adapter.notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onChanged(int position, int count, Object payload) {
        // A change starting at 0 is narrowed to start at 1: position 0, count 3 becomes start 1,
        // count 2, and a single change at 0 notifies nothing.
        if (position == 0) {
            if (count > 1) {
                rcv.fragment.adapter.notifyItemRangeChanged(1, count - 1, payload);
            }
        } else {
            rcv.fragment.adapter.notifyItemRangeChanged(position, count, payload);
        }
    }
}
