/*
 * Handles the confirmation dialog's positive button by running the stored action through
 * HeroControlFragment.invokeActionClick with the owner's fragment and view.
 */
package ru.dalvalio.android4.base.fragments;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {
	final FriendClickListener owner;
	final String action;

	ConfirmClickListener(FriendClickListener owner, String action) {
		this.owner = owner;
		this.action = action;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		FriendClickListener o = owner;
		HeroControlFragment.invokeActionClick(o.control, o.actionView, action);
	}
}
