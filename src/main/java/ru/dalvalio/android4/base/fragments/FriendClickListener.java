/*
 * Click handler that first debounces the view, then runs an action either at once or after the
 * user confirms it. When HeroTabsPager supplies a hint for the action, the hint is shown in a
 * dialog, and ConfirmClickListener runs the action while CancelClickListener drops it.
 */
package ru.dalvalio.android4.base.fragments;

import app.achievements.DalvalioApp;
import app.achievements.R;
import app.util.ViewClicks;

import android.app.AlertDialog;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import ru.dalvalio.android4.base.activities.HeroTabsPager;

class FriendClickListener implements View.OnClickListener {
	final HeroControlFragment control;
	final String action;
	final FragmentActivity fragment;
	final View actionView;

	FriendClickListener(HeroControlFragment control, String action, FragmentActivity fragment, View actionView) {
		this.control = control;
		this.action = action;
		this.fragment = fragment;
		this.actionView = actionView;
	}

	@Override
	public void onClick(final View v) {
		ViewClicks.debounce(v);
		String hint;
		Boolean featureDisabled = DalvalioApp.featureFlags.get(action);
		// Proceeds only when an action is set and featureFlags has no value for it, so any stored
		// value, true or false, blocks the click.
		if (action != null && featureDisabled == null) {
			if ((hint = HeroTabsPager.getActionHint(fragment, action)) != null) {
				// With a hint the action waits for the dialog's positive button; without one the
				// else branch runs it straight away.
				final String action = this.action;
				new AlertDialog.Builder(control.getActivity())
					.setMessage(hint)
					.setPositiveButton(R.string.actionConfirmPositive, new ConfirmClickListener(this, action))
					.setNegativeButton(R.string.actionConfirmNegative, new CancelClickListener(this))
					.show();
			} else {
				HeroControlFragment.invokeActionClick(control, actionView, action);
			}
		}
	}
}
