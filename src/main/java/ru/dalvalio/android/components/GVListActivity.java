/*
 * Base for list screens: onCreate takes the application's event bus, applies its theme, lets the
 * superclass build the window, then sets the styled background, calls prepareView, installs one
 * CompositeListAdapter over the adapters from createAdapters, styles the list and finally calls
 * onListReady. Subclasses supply the adapters and may use the two callbacks.
 */
package ru.dalvalio.android.components;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import ru.dalvalio.android.TabIdRes;
import ru.dalvalio.android.events.EventBus;
import ru.dalvalio.android.tools.GVApplication;

public abstract class GVListActivity extends GVActivity.GVBaseListActivity {
	public LayoutInflater inflater;
	public EventBus eventBus;

	protected abstract BaseAdapter[] createAdapters();
	protected void onListReady() {
	}

	protected void prepareView() {
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		eventBus = GVApplication.from(this).getEventBus();
		// The theme is set before super.onCreate so that the window is built with it.
		setTheme(GVApplication.from(this).getStyle().getThemeId());
		super.onCreate(savedInstanceState);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		getWindow().setBackgroundDrawable(BackgroundDrawables.create(getResources(), GVApplication.from(this).getStyle().getBackgroundId(), GVApplication.from(this).getBackgroundMode()));
		prepareView();
		setListAdapter(new CompositeListAdapter(createAdapters()));
		getListView().setCacheColorHint(0);
		getListView().setScrollbarFadingEnabled(true);
		getListView().setVerticalFadingEdgeEnabled(false);
		getListView().setHorizontalFadingEdgeEnabled(false);
		getListView().setDivider(null);
		getListView().setDividerHeight(-1);
		getListView().setSelector(TabIdRes.listSelector);
		onListReady();
	}
}
