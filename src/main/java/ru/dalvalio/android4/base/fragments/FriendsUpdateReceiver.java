/*
 * Rebuilds a FriendsFragment's list when friend, group or filter broadcasts arrive, and animates
 * the adapter from its old rows to the new ones. For list-changing actions it copies the adapter's
 * current rows, has the fragment rebuild its items, swaps them into the adapter and dispatches a
 * DiffUtil result. A filter update first stores the query and search mode, then either posts a
 * diff or does a full refresh.
 */
package ru.dalvalio.android4.base.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.DiffUtil;

import java.util.ArrayList;

class FriendsUpdateReceiver extends BroadcastReceiver {
    final FriendsFragment fragment;

    FriendsUpdateReceiver(FriendsFragment fragment) {
        this.fragment = fragment;
    }

    private void refreshList(ArrayList oldItems, ArrayList newItems) {
        // The diff goes to a FriendsListCallback built around this receiver, not straight to the
        // adapter; the true flag makes DiffUtil detect moved rows.
        DiffUtil.calculateDiff(FriendsFragment.diffCallbackFor(fragment, oldItems, newItems), true).dispatchUpdatesTo(new FriendsListCallback(this));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final ArrayList oldItems, newItems;
        switch (intent.getAction()) {
            case "friends_update":
            case "gc_update":
            case "invites_left":
                // The copy is taken before prepareItems replaces fragment.items, so the diff
                // compares real old contents; with no adapter or no list the diff starts from an
                // empty list.
                oldItems = fragment.adapter != null && fragment.adapter.items != null ? new ArrayList<>(fragment.adapter.items) : new ArrayList<>();
                fragment.prepareItems();
                newItems = new ArrayList<>(fragment.items);
                fragment.adapter.items = fragment.items;

                DiffUtil.calculateDiff(FriendsFragment.diffCallbackFor(fragment, oldItems, newItems), true).dispatchUpdatesTo(fragment.adapter);

                break;
            case "filter_update":
                FriendsFragment.setSearchQuery(fragment, intent.getStringExtra("f_string"));
                // An empty query turns search mode off, and any text turns it on.
                if (FriendsFragment.getSearchQuery(fragment).length() == 0)
                    FriendsFragment.setSearchMode(fragment, Boolean.FALSE);
                else
                    FriendsFragment.setSearchMode(fragment, Boolean.TRUE);
                FriendsFragment.setLoading(fragment, Boolean.FALSE);

                oldItems = fragment.adapter != null && fragment.adapter.items != null ? new ArrayList<>(fragment.adapter.items) : new ArrayList<>();
                fragment.prepareItems();
                newItems = new ArrayList<>(fragment.items);
                fragment.adapter.items = fragment.items;

                if (FriendsFragment.getSearchable(fragment) && FriendsFragment.getSearchMode(fragment)) {
                    // The diff is posted to the RecyclerView's queue, so it runs on a later UI
                    // pass rather than inside onReceive.
                    fragment.recyclerView.post(() -> refreshList(oldItems, newItems));
                } else
                    fragment.adapter.notifyDataSetChanged();

                break;
        }
    }
}
