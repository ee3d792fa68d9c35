/*
 * Lists pantheon groups and their entries, with confirm and cancel buttons in a footer when the
 * status allows pantheon actions. onStart asks the event bus to load pantheons with a progress
 * callback and shows the progress dialog. The update listener, attached in startListening and
 * removed in stopListening, receives the results that showPantheons flattens into the single
 * adapter. That adapter is created in createAdapters, so the list must be set up before results
 * are shown.
 */
package ru.dalvalio.android;

import android.app.Dialog;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import ru.dalvalio.android.components.GVListActivity;
import ru.dalvalio.android.core.PantheonEntry;
import ru.dalvalio.android.core.PantheonGroup;
import ru.dalvalio.android.tools.Analytics;
import ru.dalvalio.android.tools.ValueListener;
import ru.dalvalio.android.tools.ui.Dialogs;

public class Pantheons extends GVListActivity {

	PantheonAdapter adapter;

	private final View.OnClickListener cancelClickListener = new PantheonCancelListener(this);

	private final View.OnClickListener confirmClickListener = new PantheonConfirmListener(this);

	// Flattens the non-empty groups and their non-empty entries into one list
	static void showPantheons(final Pantheons aPantheons, final List aGroups) {
		final ArrayList<Object> lItems = new ArrayList<>();
		for (PantheonGroup lGroup : (List<PantheonGroup>) aGroups) {
			if (!lGroup.isEmpty()) {
				lItems.add(lGroup);
				for (PantheonEntry lEntry : (List<PantheonEntry>) lGroup.entries) {
					if (!lEntry.isEmpty()) {
						lItems.add(lEntry);
					}
				}
			}
		}
		aPantheons.adapter.setItems(lItems);
		aPantheons.getListView().setSelection(0);
	}

	@Override
	protected final void prepareView() {
		// The footer is built only when the status reports pantheon actions; otherwise the list
		// has no buttons.
		if (eventBus.status.hasPantheonActions()) {
			final LinearLayout lLayout = new LinearLayout(Pantheons.this);
			lLayout.setOrientation(LinearLayout.VERTICAL);
			// Both buttons share these params, so they get the same size, weight and equal margins
			// on all four sides.
			final LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT,
				17
			);
			final int lPadding = getResources().getDimensionPixelSize(DimenRes.pantheonButtonMargin);
			lParams.leftMargin =
			lParams.rightMargin =
			lParams.topMargin =
			lParams.bottomMargin =
				lPadding;

			final Button lConfirm = new Button(Pantheons.this);
			lConfirm.setText(StringIds.pantheonConfirm);
			lConfirm.setOnClickListener(confirmClickListener);
			lLayout.addView(lConfirm, lParams);

			final Button lCancel = new Button(Pantheons.this);
			lCancel.setText(StringIds.pantheonCancel);
			lCancel.setOnClickListener(cancelClickListener);
			lLayout.addView(lCancel, lParams);
			getListView().addFooterView(lLayout);
		}
	}

	@Override
	protected final BaseAdapter[] createAdapters() {
		// The activity is passed twice, presumably as context and as a second role the adapter
		// needs; the field keeps the adapter for showPantheons.
		adapter = new PantheonAdapter(Pantheons.this, Pantheons.this);
		return new BaseAdapter[] { adapter };
	}

	@Override
	protected final void onListReady() {
		super.onListReady();
		getTitleBar().setup();
	}

	@Override
	protected final void startListening() {
		eventBus.pantheons.addListener(updateListener);
	}

	@Override
	protected final void stopListening() {
		eventBus.pantheons.removeListener(updateListener);
	}

	private ValueListener updateListener = new PantheonUpdateListener(this);

	@Override
	protected Dialog onCreateDialog(final int aId) {
		// Falls back to the base class when Dialogs has no dialog for this id.
		final Dialog lResult = Dialogs.create(this, aId);
		return (lResult == null)
			? super.onCreateDialog(aId)
			: lResult;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The load runs on every onStart, so returning to the screen fetches the list again.
		eventBus.loadPantheons(Dialogs.progressCallback(this));
		showDialog(2131406789);
		Analytics.logEvent("open_pantheons", new Object[0]);
	}
}
