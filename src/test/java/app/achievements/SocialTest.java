package app.achievements;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import standin.Friends;
import standin.World;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/** What the tests of friends, private chat and the guild council share: two players on the server. */
public abstract class SocialTest extends GameTest {
    protected World.Account zeus, hera;

    /** Zeus is the player of the app; Hera plays on another phone. */
    protected void players() {
        // Logged in, so the app starts as Zeus; Hera exists only on the server.
        zeus = loggedIn("Zeus", "pass1", "Herakles");
        hera = server.register("Hera", "pass2", "Io", "female", "female", "");
    }

    /**
     * A further player on the server, password "pass", not stored in the app.
     */
    protected World.Account god(String god, String hero) {
        return server.register(god, "pass", hero, "male", "male", "");
    }

    protected static void friends(World.Account a, World.Account b) {
        Friends.befriend(a, b);
    }

    /** Starts the program and opens the given tab of the hero screen. */
    protected Activity tab(String title) {
        Activity hero = launch();
        settle();
        TabLayout tabs = hero.findViewById(R.id.tabs);
        // Every tab with an equal text is selected, the last one winning; with none, the current
        // tab stays and nothing fails.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (title.contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
            }
        }
        settle();
        return hero;
    }

    /** The texts of the list's rows, one string a row. */
    protected static List<String> rows(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            out.add(String.join(" | ", texts(rowAt(list, i))));
        }
        return out;
    }

    protected static View rowAt(RecyclerView list, int position) {
        // Measures and lays out by hand at a fixed 1000 × 3000 px so the holder for the position
        // is bound without waiting for a frame.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    /** The first row that shows the text. */
    protected static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = rowAt(list, i);
            // Matches anywhere in the " | "-joined text, so a span across two views also counts.
            if (String.join(" | ", texts(row)).contains(text)) {
                return row;
            }
        }
        fail("no row shows \"" + text + "\" in " + rows(list));
        // fail throws; this return only satisfies the compiler.
        return null;
    }

    /** Touches and holds the row, then picks the item of the context menu that opens. */
    protected static void contextMenu(View row, String item) {
        row.performLongClick();
        idle(null);
        pick(ShadowDialog.getLatestDialog(), item);
        settle();
    }

    /** Taps the item of a list dialog (a context menu, a choice). */
    protected static void pick(Dialog dialog, String item) {
        // Both platform and AndroidX AlertDialogs; any other dialog throws ClassCastException.
        ListView items = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getListView()
                : ((androidx.appcompat.app.AlertDialog) dialog).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (item.equals(String.valueOf(items.getItemAtPosition(i)))) {
                items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
                idle(null);
                return;
            }
        }
        List<String> all = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            all.add(String.valueOf(items.getItemAtPosition(i)));
        }
        fail("no item \"" + item + "\" in " + all);
    }

    /** Answers the latest dialog with its button (DialogInterface.BUTTON_POSITIVE / _NEGATIVE). */
    protected static void answer(int button) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) d).getButton(button).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) d).getButton(button).performClick();
        }
        settle();
    }

    /** The visible view that shows the text. */
    protected static View shows(View root, String text) {
        // A view that is not VISIBLE hides its whole subtree from the search.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Whole-text match, depth-first, first hit in child order.
        if (root instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) root).getText())) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View found = shows(((android.view.ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Pulls the list down to refresh it. */
    protected static void pullToRefresh(SwipeRefreshLayout swipe) {
        // Calls the listener in the private field mListener directly, so the refreshing state is
        // never set; with no listener set this throws.
        SwipeRefreshLayout.OnRefreshListener l = ReflectionHelpers.getField(swipe, "mListener");
        l.onRefresh();
        settle();
    }

    /** The text of the latest toast. */
    protected static String toast() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null) {
            return null;
        }
        // Toasts with their own view yield its texts joined by spaces.
        return t.getView() != null ? String.join(" ", texts(t.getView())) : ShadowToast.getTextOfLatestToast();
    }

    /** The address of the web page the activity opened last (GVBrowser). */
    protected static String pageOpened(Activity from) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next started
        // activity.
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " opened no page", intent);
        return intent.getStringExtra("URL");
    }
}
