package ru.dalvalio.android4.base.fragments;

import androidx.recyclerview.widget.ListUpdateCallback;

class FriendsListCallback implements ListUpdateCallback {
    private final FriendsUpdateReceiver rcv;

    FriendsListCallback(FriendsUpdateReceiver receiver) {
        rcv = receiver;
    }

    @Override
    public void a(int position, int count) {
        rcv.fragment.adapter.s(position, count);
    }

    @Override
    public void b(int position, int count) {
        rcv.fragment.adapter.r(position, count);
    }

    @Override
    public void c(int fromPosition, int toPosition) {
        rcv.fragment.adapter.p(fromPosition, toPosition);
    }

    @Override
    public void onChanged(int position, int count, Object payload) {
        if (position == 0) {
            if (count > 1) {
                rcv.fragment.adapter.notifyItemRangeChanged(1, count - 1, payload);
            }
        } else {
            rcv.fragment.adapter.notifyItemRangeChanged(position, count, payload);
        }
    }
}
