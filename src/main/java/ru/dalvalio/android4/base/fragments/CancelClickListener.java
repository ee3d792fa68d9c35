/*
 * Handles the confirmation dialog's negative button; it keeps its owner but does nothing, so the
 * action is not run.
 */
package ru.dalvalio.android4.base.fragments;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
	final FriendClickListener owner;

	CancelClickListener(FriendClickListener owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		/* Cancelled. */
	}
}
