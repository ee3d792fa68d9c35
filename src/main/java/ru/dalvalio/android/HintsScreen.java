/*
 * List screen for hints. It opens with a single placeholder row and an info footer. Each onStart
 * sends a HintsRequest through the session and shows a dialog. HintsLoadedListener receives the
 * result, and showHints replaces the adapter.
 */
package ru.dalvalio.android;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ru.dalvalio.android.api.request.HintsRequest;
import ru.dalvalio.android.components.GVActivity$GVBaseListActivity;
import ru.dalvalio.android.model.EventBus;
import ru.dalvalio.android.model.HintsData;
import ru.dalvalio.android.tools.GVApplication;
import ru.dalvalio.android.tools.ui.Dialogs;

public class HintsScreen extends GVActivity$GVBaseListActivity {
    EventBus session;

    static void showHints(final HintsScreen screen, final HintsData data) {
        final List hints = data.getHints();
        // Null hints produce an empty list; otherwise HintsAdapter wraps the list.
        if (hints == null) {
            screen.setListAdapter(new ArrayAdapter<>(screen, android.R.layout.simple_list_item_1, new String[0]));
        } else {
            screen.setListAdapter(new HintsAdapter(screen, screen, hints));
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        session = ((GVApplication)getApplication()).getSession();

        // The theme is applied before super.onCreate so that the list uses it.
        setTheme(R.style.LightShort);
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<CharSequence>(this,
                android.R.layout.simple_list_item_1,
                new CharSequence[] { getText(R.string.enotstick) }));

        getActionBarHelper().setup();

        final TextView textView = new TextView(this);
        textView.setText(R.string.hintsInfo);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        // The footer stays below whichever adapter showHints sets later.
        getListView().addFooterView(textView);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog = Dialogs.create(this, id);
        return dialog == null ? super.onCreateDialog(id) : dialog;
    }

    @Override
    protected void onStart() {
        super.onStart();
        final HintsRequest getHintsRequest = new HintsRequest(new HintsLoadedListener(this));
        // Runs on every onStart, so returning to the screen reloads the hints.
        session.execute(getHintsRequest);
        showDialog(2131406789);
    }
}
