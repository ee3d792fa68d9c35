/*
 * Shows the won/lose list dialog: show() does nothing while the application reports offline;
 * otherwise it shows a progress dialog and posts a CallbackRequest whose DialogCallback holds this
 * object and that progress dialog. The static helpers build the list dialog itself, over either a
 * single-item fallback adapter or a given one.
 */
package ru.dalvalio.android.components;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import ru.dalvalio.android.LayoutIds;
import ru.dalvalio.android.StringIds;
import ru.dalvalio.android.api.requests.CallbackRequest;
import ru.dalvalio.android.events.EventBus;
import ru.dalvalio.android.tools.GVApplication;
import ru.dalvalio.android.tools.dialogs.DialogHelper;

public class HeroWonLoseDialog {

	Context context;
    private EventBus eventBus;

    public HeroWonLoseDialog(Context context) {
		super();
		this.context = context;
		this.eventBus = GVApplication.from(context).getEventBus();
	}

	/**
	 * Adapter with a single item, shown when there is nothing else to list
	 */
	static ArrayAdapter<CharSequence> createAdapter(Context context) {
		return new ArrayAdapter<>(context, LayoutIds.dialogListItem,
				new CharSequence[]{context.getText(StringIds.wonLoseItem)});
	}

	/**
	 * Builds the list dialog; the positive button is added only when requested
	 */
	static Dialog createDialog(HeroWonLoseDialog wonLoseDialog, Context context, boolean showPositive, BaseAdapter adapter) {
		// Only a HeroResultAdapter has its item taps routed to AdapterClickListener; any other
		// adapter, such as the single-item one, just dismisses on tap.
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(StringIds.wonLoseTitle)
				.setNegativeButton(StringIds.close, DialogHelper.dismissListener)
				.setAdapter(adapter,
						adapter instanceof HeroResultAdapter ? new AdapterClickListener(wonLoseDialog, adapter, context) : DialogHelper.dismissListener);
		if (showPositive) {
			builder.setPositiveButton(StringIds.wonLosePositive, new PositiveButtonListener(wonLoseDialog, context));
		}
		AlertDialog alertDialog = builder.create();
		// Touching outside the dialog also dismisses it.
		alertDialog.setCanceledOnTouchOutside(true);
		return alertDialog;
	}

	public final void show() {
		if (GVApplication.from(context).isOnline()) {
			final Dialog dia = DialogHelper.createProgressDialog(context, null);
			dia.show();
			// The progress dialog is not dismissed here; it is handed to the callback together
			// with this object.
			eventBus.post(new CallbackRequest(new DialogCallback(this, dia)));
		}
	}

}
