/*
 * Builds the fight screen's list. It shows ally and opponent sections, a step-count header, one
 * row per diary entry, a spacer and action buttons, and rebuilds whenever a "hero_update"
 * broadcast carries a "duel" extra. Tapping an ally or opponent row shows a progress dialog and
 * starts a loader: loadResponse fetches player info into oppDetails and oppType, then
 * handleResponse posts a message to DuelHandler, which opens HeroInfoDialog and dismisses the
 * progress dialog. In dungeon fights the header opens a resizable popover that draws the map as a
 * glyph grid, with the cells around the hero bound to confirm-and-broadcast direction phrases. The
 * static DalvalioApp.popover is shared with the receivers and touch handlers, which check it for
 * null before use.
 */
package ru.dalvalio.android4.base.fragments;

import app.achievements.R;
import app.achievements.AppConfig;
import app.achievements.CellAdapter;
import app.achievements.DrawableIds;
import app.achievements.DalvalioApp;
import app.achievements.LayoutIds;
import app.achievements.MobApi;
import app.achievements.StringIds;

import app.util.AppHelpers;
import app.util.Popover;
import app.util.Toaster;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;

import app.achievements.ThemedActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import ru.dalvalio.android4.base.activities.FriendMessageActivity;
import ru.dalvalio.android4.base.activities.GVBrowser;
import ru.dalvalio.android4.base.dialogs.HeroInfoDialog;
import ru.dalvalio.android4.base.dialogs.ProgressDialogFragment;
import ru.dalvalio.android4.base.themes.ThemeManager;

/**
 * A list fragment whose loaders deliver HashMap results and which also receives Popover lifecycle
 * callbacks. Reminder-sheet behaviour and list plumbing (items, adapter, filter, startLoader,
 * requestHint) come from the superclass.
 */
public class DuelFragment extends ReminderSheetFragment implements Popover.PopoverListener, LoaderManager.LoaderCallbacks<HashMap> {
    /**
     * Created and shown in onCellClick just before the details loader starts. DuelHandler
     * dismisses it and sets it back to null once a response, success or failure, has been handled.
     */
    public ProgressDialogFragment progressDialog;
    protected String logType = "duel";
    /**
     * Filled in onActivityCreated and used by showPopover as the fallback aura text when the hero
     * state has no "daura" value.
     */
    private String title;
    /**
     * Set by loadResponse for an "opp_details" request and read, then cleared, by handleResponse.
     * Only one pending details request is held at a time.
     */
    private JSONObject oppDetails = null;
    private String oppType = null;
    /**
     * Registered only while the dungeon map popover is open. It is unregistered and nulled either
     * in onPopoverDismissed or in onDestroy, whichever runs first.
     */
    private BroadcastReceiver heroUpdateReceiver = null;
    /**
     * Two distinct loader ids taken from inherited fields, so a details request and a friend
     * invite are tracked as separate loaders.
     */
    private final Integer oppDetailsLoaderId = typeId13;
    private final Integer addFriendsLoaderId = typeId14;

    /**
     * Static nested handler holding the fragment only through a WeakReference, so a queued message
     * does not keep a destroyed fragment in memory. It is built with the no-argument Handler
     * constructor at fragment construction, so messages run on that thread's looper.
     */
    static class DuelHandler extends Handler {
        WeakReference<DuelFragment> owner;
        DuelHandler(DuelFragment owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null once the fragment has been collected, in which case the message is dropped
            // without showing or dismissing anything.
            DuelFragment frag = owner.get();
            Bundle data = msg.getData();
            String response = data.getString("response");
            String oppType = data.getString("opp_type");
            // The "response" key is missing when handleResponse saw a failed request and sent an
            // empty bundle. In that case only the progress-dialog cleanup below runs.
            if (response != null && frag != null) {
                FragmentManager fm = frag.getParentFragmentManager();
                HeroInfoDialog oppDialog = new HeroInfoDialog();
                Bundle arg = new Bundle();
                arg.putString("response", response);
                arg.putString("opp_type", oppType);
                oppDialog.setArguments(arg);
                oppDialog.show(fm, "opp_info_dialog");
            }

            // Runs on both the success and the failure path. dismissAllowingStateLoss lets the
            // dismissal happen even after the fragment's state has been saved, and nulling the
            // field lets the next tap create a fresh dialog.
            if (frag != null && frag.progressDialog != null) {
                if (frag.getParentFragmentManager() != null) {
                    frag.progressDialog.dismissAllowingStateLoss();
                }
                frag.progressDialog = null;
            }
        }
    }

    DuelHandler handler = new DuelHandler(this);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run before showPopover, which reads title as the aura fallback text.
        title = getString(R.string.daura_placeholder);
    }

    @Override
    public void onPopoverOpen(Popover popover) {

    }

    @Override
    public void onPopoverReady(Popover popover) {
    }

    /**
     * Stops map and aura refreshes for the closed popover and clears the global reference. The
     * touch listener, the scroll runnables and the "tab_selected" handler all test that reference
     * before using it.
     */
    @Override
    public void onPopoverDismissed(Popover popover) {
        if (heroUpdateReceiver != null) {
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(heroUpdateReceiver);
            heroUpdateReceiver = null;
        }
        DalvalioApp.popover = null;
    }

    /**
     * Divides by display density: 60 px on a density-3.0 screen gives 20 dp.
     */
    public static float pxToDp(Context context, int px) {
        return px/ context.getResources().getDisplayMetrics().density;
    }

    /**
     * Called on long press. It records the pressed item in the inherited filter field so
     * onContextItemSelected can find the opponent later. All entries go into group 5: ids 25 and
     * 30 are handled in this class, and every other id falls through to the superclass.
     */
    @Override
    public void addContextMenuItems(ContextMenu menu, int position) {
        Map item = items.get(position);
        String cell = (String) item.get("cell");
        // Headers, buttons and sail map cells get no menu at all.
        if (cell.equals("header") || cell.equals("button") || cell.equals("sail_map_cell") || cell.equals("button")) {
            return; // not a cell
        }
        if (position >= items.size()) return;
        filter = item;

        menu.add(5, 0, 0, getText(R.string.cell_menu_primary));
        menu.add(5, 21, 0, getText(R.string.cell_menu_secondary));
        menu.add(5, 1, 0, getText(R.string.cell_menu_tertiary));

        // Diary rows get exactly one fight-kind entry chosen by fight_type: 19 for dungeon, 26 for
        // sail, and 13 otherwise, including when fight_type is null. The extended entry is added
        // only when logged in and the hero level is at least 10.
        if (cell.equals("diary_cell")) {
            String fight_type = DalvalioApp.heroState.getString("fight_type");
            if (fight_type != null && fight_type.equals("dungeon")) {
                menu.add(5, 19, 0, getText(R.string.diary_menu_dungeon));
            }
            else if (fight_type != null && fight_type.equals("sail")) {
                menu.add(5, 26, 0, getText(R.string.diary_menu_sail));
            } else {
                menu.add(5, 13, 0, getText(R.string.diary_menu_fight));
            }
            Integer heroLevel = DalvalioApp.heroState.getInteger("level");
            if (AppConfig.isLoggedIn && heroLevel != null && heroLevel >= 10) {
                menu.add(5, 12, 0, getText(R.string.diary_menu_extended));
            }
        } else if (cell.equals("all_cell") || cell.equals("all_cell_finished")) {
            Map details = (Map)item.get("object");
            String opp = (String)details.get("god");
            if (opp != null) {
                if (DalvalioApp.userData.isFriend(opp)) {
                    menu.add(5, 25, 0, getText(R.string.write_to_friend));
                } else if (!opp.toLowerCase(DalvalioApp.locale).equals(DalvalioApp.heroState.getGodName().toLowerCase(DalvalioApp.locale))) {
                    menu.add(5, 30, 0, getText(R.string.add_to_friends));
                }
            }
        } else if ((cell.equals("opp_cell") || cell.equals("opp_cell_finished")) && !DalvalioApp.heroState.isMonsterFight() && !DalvalioApp.heroState.isSailFight()) {
            Map details = (Map)item.get("object");
            String opp = (String)details.get("god");
            if (DalvalioApp.userData.isFriend(opp)) {
                menu.add(5, 25, 0, getText(R.string.write_to_friend));
            } else {
                menu.add(5, 30, 0, getText(R.string.add_to_friends));
            }
        }
    }

    /**
     * Multiplies by display density: 20 dp at density 2.0 gives 40 px. It is used to size the
     * popover's resize handle.
     */
    public static float dpToPx(Context c, float dp) {
        Resources r = c.getResources();
        return dp*r.getDisplayMetrics().density;
    }

    /**
     * isInMultiWindowMode exists only from API 24, so older devices are treated as full screen.
     */
    private boolean isInMultiWindow() {
        if (Build.VERSION.SDK_INT < 24) {
            return false;
        } else {
            return getActivity().isInMultiWindowMode();
        }
    }

    /**
     * Builds the hint key passed through the header's "hint" entry to requestHint. "monster" and
     * "monster_m" both map to "ft_boss", any other type gets an "ft_" prefix ("dungeon" becomes
     * "ft_dungeon"), and null stays null.
     */
    private String getFightTypeKey(String fight_type) {
        String ft_key = null;
        if (fight_type != null) {
            if (fight_type.equals("monster") || fight_type.equals("monster_m")) {
                ft_key = "ft_boss";
            } else {
                ft_key = String.format("ft_%s", fight_type);
            }
        }
        return ft_key;
    }

    // Legend text for a dungeon map glyph, 0 if the glyph has none
    private int getPhraseStringId(String s) {
        // Matches by exact string equality, one glyph per check, in order. Several glyphs
        // deliberately share a legend.
        if (s.equals("@")) return R.string.legend_at;
        if (s.equals("\uD83D\uDEAA")) return R.string.legend_door;
        if (s.equals("#")) return R.string.legend_hash;
        if (s.equals("?")) return R.string.legend_question;
        if (s.equals("~")) return R.string.legend_tilde;
        if (s.equals("!")) return R.string.legend_exclamation;
        if (s.equals("\u2716")) return R.string.legend_cross;
        if (s.equals("\uD83D\uDD73")) return R.string.legend_hole;
        if (s.equals("\uD83D\uDC80")) return R.string.legend_skull;
        if (s.equals("\u26A0")) return R.string.legend_warning;
        if (s.equals("\uD83D\uDD12")) return R.string.legend_lock;
        // All eight arrow glyphs share one legend entry, and the eight angle and corner glyphs
        // below share legend_angles.
        if (s.equals("↖") ||
            s.equals("↑") ||
            s.equals("↗") ||
            s.equals("←") ||
            s.equals("→") ||
            s.equals("↙") ||
            s.equals("↓") ||
            s.equals("↘")
            ) return R.string.legend_arrows;
        if (s.equals("∨")) return R.string.legend_angles;
        if (s.equals("∧")) return R.string.legend_angles;
        if (s.equals(">")) return R.string.legend_angles;
        if (s.equals("<")) return R.string.legend_angles;
        if (s.equals("⌊")) return R.string.legend_angles;
        if (s.equals("⌈")) return R.string.legend_angles;
        if (s.equals("⌉")) return R.string.legend_angles;
        if (s.equals("⌋")) return R.string.legend_angles;
        if (s.equals("✺")) return R.string.legend_sparkle;
        if (s.equals("☀")) return R.string.legend_sun;
        if (s.equals("♨")) return R.string.legend_hot_springs;
        if (s.equals("☁")) return R.string.legend_cloud;
        if (s.equals("❄")) return R.string.legend_snowflake;
        if (s.equals("✵")) return R.string.legend_star;
        if (s.equals("+")) return R.string.legend_plus;
        if (s.equals("◿")) return R.string.legend_triangle;
        if (s.equals("⛲")) return R.string.legend_fountain;
        if (s.equals("╦")) return R.string.legend_box_down;
        if (s.equals("╩")) return R.string.legend_box_up;
        if (s.equals("╣")) return R.string.legend_box_left;
        if (s.equals("╠")) return R.string.legend_box_right;
        // Zero means no legend. The long-press handler in fillPhraseTable tests for it and then
        // shows nothing.
        return 0;
    }

    /**
     * The views list is the map flattened row by row, so cell (x, y) lives at index y * w + x. For
     * example, w = 10, x = 3, y = 2 gives index 23. The caller passes the first grid row's length
     * as w.
     */
    private void bindPhraseButton(ArrayList<TextView> grid, final int x, final int y, int w, final String phrase) {
        TextView v = grid.get(y * w + x);
        // Wall cells keep their wall background; any other neighbour gets the bound-cell
        // background that marks it as tappable.
        if (!v.getText().equals("#")) {
            v.setBackgroundResource(R.drawable.map_cell_bound);
        }
        // A tap asks for confirmation with the phrase inserted into the confirm_god_phrase text.
        // Only the positive button sends the local "send_god_phrase" broadcast, with the phrase in
        // the "god_phrase" extra.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ThemedActivity a = (ThemedActivity)getActivity();
                if (a != null) {
                    final String message = String.format(requireActivity().getString(R.string.confirm_god_phrase), phrase);
                    new AlertDialog.Builder(a)
                        .setMessage(message).setPositiveButton(R.string.dialog_positive, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent("send_god_phrase");
                                intent.putExtra("god_phrase", phrase);
                                LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(intent);
                            }
                        })
                        .setNegativeButton(R.string.dialog_negative, new DialogInterface.OnClickListener() {
                            // The negative button does nothing, so the dialog just closes.
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
                }
            }
        });
    }

    /**
     * Opens the dungeon map popover anchored to the tapped header view. The size comes from the
     * stored dm_w and dm_h in dp, clamped to at least 100 dp, then converted to px. With the
     * defaults (250 x 200 dp) at density 2.0, the content is 500 x 400 px.
     */
    private void showPopover(View anchorView) {
        final Context c = getActivity();
        Resources r = getResources();
        // A stored value of -1 is treated as unset and replaced by the default of 200 dp height
        // and 250 dp width.
        int h = DalvalioApp.preferences.getInt("dm_h") == -1 ? 200 : DalvalioApp.preferences.getInt("dm_h");
        int w = DalvalioApp.preferences.getInt("dm_w") == -1 ? 250 : DalvalioApp.preferences.getInt("dm_w");

        if (w < 100) w = 100;
        if (h < 100) h = 100;

        int w_px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, w, r.getDisplayMetrics());
        int h_px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, h, r.getDisplayMetrics());

        // The sizes are computed first, but nothing is inflated or registered when there is no
        // hosting activity.
        ThemedActivity ha = (ThemedActivity)getActivity();
        if (ha == null) {
            return;
        }
        // The same container is the inflation parent here and the parent passed to Popover.show
        // below.
        ViewGroup f = (ViewGroup) ha.findViewById(R.id.popover_container);
        final View popover = ha.getLayoutInflater().inflate(R.layout.dungeon_map_popover, f, false);

        final ScrollView vScroll = (ScrollView)popover.findViewById(R.id.map_scroll_vertical);
        final HorizontalScrollView hScroll = (HorizontalScrollView)popover.findViewById(R.id.map_scroll_horizontal);
        final TextView dauraView = (TextView)popover.findViewById(R.id.daura_text);
        final TableLayout phraseTable = (TableLayout)popover.findViewById(R.id.map_table);

        TextView textView = (TextView)popover.findViewById(R.id.map_title);
        textView.setText(R.string.dungeon_map_title);
        textView.setTextSize(12);


        // Uses the hero's aura text when it is non-empty, otherwise the placeholder title.
        String daura_text = DalvalioApp.heroState.getString("daura");
        if (daura_text != null && daura_text.length() > 0) {
            dauraView.setText(daura_text);
        } else {
            dauraView.setText(title);
        }

        FrameLayout l = (FrameLayout) popover.findViewById(R.id.map_frame);
        final ImageView collapseButton = new ImageView(getActivity());
        int collapseIcon = R.drawable.resize_handle;
        collapseButton.setImageDrawable(anchorView.getResources().getDrawable(collapseIcon));
        // Dragging the handle resizes the popover; the final size is stored in dp
        collapseButton.setOnTouchListener(new View.OnTouchListener() {
            // The raw screen coordinates of the last ACTION_DOWN. Every later move, up or cancel
            // measures its offset from that press point, not from the previous move event.
            int _xDelta;
            int _yDelta;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();

                switch (event.getAction()) {
                    default:
                        return false;
                    case MotionEvent.ACTION_DOWN:
                        _xDelta = x;
                        _yDelta = y;
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_CANCEL:
                        // The x delta is press minus current, and the y delta is current minus
                        // press. Pressing at (500, 300) and moving to (450, 360) gives dx = 50 and
                        // dy = 60. The converted dp values are computed, but moveBy receives the
                        // raw pixel deltas.
                        int dx = _xDelta - x;
                        int dy = y - _yDelta;
                        float dxdp = pxToDp(c, dx);
                        float dydp = pxToDp(c, dy);
                        boolean finalize = false;
                        // Only ACTION_UP finalizes the resize; move and cancel events resize
                        // without saving.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            finalize = true;
                        }
                        if (DalvalioApp.popover != null) {
                            DalvalioApp.popover.moveBy(dx, dy, finalize);
                            if (finalize) {
                                // The stored size is the popover's size in dp minus 20 on each
                                // side. A 540 px wide popover at density 2.0 is 270 dp, so 250 is
                                // stored as dm_w and read back by the next showPopover.
                                int new_h = (int) pxToDp(c, DalvalioApp.popover.getHeight()) - 20;
                                int new_w = (int) pxToDp(c, DalvalioApp.popover.getWidth()) - 20;
                                DalvalioApp.preferences.putInt("dm_h", new_h);
                                DalvalioApp.preferences.putInt("dm_w", new_w);
                            }
                        }
                        return true;
                }
            }
        });

        // These colours are static on Popover and are set from the current theme before the
        // instance is created.
        Popover.backgroundColor = ThemeManager.color_by_name("popover_bg");
        Popover.leftColor = ThemeManager.color_by_name("popover_left");
        Popover.rightColor = ThemeManager.color_by_name("popover_right");
        Popover.upColor = ThemeManager.color_by_name("popover_up");
        Popover.downColor = ThemeManager.color_by_name("popover_down");

        // The global reference is assigned before fillPhraseTable runs, because the scroll
        // runnables it posts read the content size from DalvalioApp.popover. They run after
        // showPopover returns, so the size set just below is already in place.
        DalvalioApp.popover = new Popover(getActivity(), popover);
        // The first fill scrolls to the hero. Later refreshes from the receiver pass false, so a
        // redraw keeps the user's scroll position.
        fillPhraseTable(getContext(), vScroll, hScroll, phraseTable, true);
        // On "hero_update", the map is redrawn only when the intent carries a "d_map" extra and
        // the list adapter exists. The aura label is replaced only when both the old and new texts
        // are non-empty and differ, so an empty new value never blanks the label.
        heroUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("hero_update")) {
                    if (intent.getIntExtra("d_map", -1) != -1) {
                        if (adapter != null) {
                            fillPhraseTable(getContext(), vScroll, hScroll, phraseTable, false);
                        }
                    }
                    String newDauraPlain = DalvalioApp.heroState.getString("daura");
                    String oldDaura = dauraView.getText().toString();
                    if (oldDaura.length() > 0 && newDauraPlain != null && newDauraPlain.length() > 0 && !oldDaura.equals(newDauraPlain)) {
                        dauraView.setText(newDauraPlain);
                    }
                }
            }
        };
        // The filter covers only "hero_update", so this receiver never sees "tab_selected".
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(heroUpdateReceiver, new IntentFilter("hero_update"));
        DalvalioApp.popover.setContentSizeForViewInPopover(new Point(w_px, h_px));
        DalvalioApp.popover.setDelegate(this);

        boolean tablet = getResources().getBoolean(R.bool.is_tablet);
        Configuration config = getResources().getConfiguration();
        // Direction value 4 is used only on tablets in landscape outside multi-window mode;
        // everywhere else it is 1.
        int dir = 1;
        if (tablet) {
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE && !isInMultiWindow()) {
                dir = 4;
            }
        }
        DalvalioApp.popover.show(f, Popover.rectForView(anchorView), dir, true);

        // The resize handle is a 20 dp square pinned to the bottom of the map frame. It is added
        // after the popover is shown.
        int size = (int)dpToPx(c, 20);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size, Gravity.BOTTOM);
        lp.leftMargin = 0;
        l.addView(collapseButton, lp);
    }

    @Override
    public void onPopoverUpdate(Popover popover) {

    }

    /**
     * loadResponse recognises "add_to_friends" and reads "godname" to send the invite in the
     * background; handleResponse then toasts the server's "desc" text.
     */
    private void addToFriends(String god) {
        Bundle args = new Bundle();
        args.putString("action_type", "add_to_friends");
        args.putString("godname", god);
        startLoader(addFriendsLoaderId, args, this);
    }

    /**
     * Clears the table and rebuilds it with one TableRow per grid row and a 20 dp square TextView
     * per glyph. Each view is appended to views in row-major order so bindPhraseButton can index
     * it. The method also records the hero's "@" position (the last one if several) as posX/posY
     * and its row as tmp, and keeps the first row as start for vertical scrolling.
     */
    private void fillPhraseTable(Context c, final ScrollView vScroll, final HorizontalScrollView hScroll, final TableLayout phraseTable, Boolean scroll_to_current) {
        ArrayList<ArrayList<String>> grid = DalvalioApp.heroState.dmap;
        phraseTable.removeAllViewsInLayout();
        // The map font is loaded from assets on every rebuild, including each refresh from the
        // receiver.
        Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/em.ttf");
        final ArrayList<TextView> views = new ArrayList<TextView>();
        int x = 0;
        int y = 0;
        int posX = 0;
        int posY = 0;

        TableRow tmp = null;
        TableRow start = null;
        for (ArrayList<String> row : grid) {
            final TableRow phraseRow = new TableRow(c);
            phraseRow.setLayoutParams(new TableRow.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
            for (final String phrase : row) {
                final TextView phraseButton = new TextView(c);
                phraseButton.setText(phrase);
                phraseButton.setTextColor(ThemeManager.color_by_name("text_color"));

                phraseButton.setTypeface(font);
                views.add(phraseButton);
                float scale = c.getResources().getDisplayMetrics().density;
                int dpAsPixels = 20;

                phraseButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                // Cell size in px rounds 20 dp to nearest. At density 2.625, 20 * 2.625 + 0.5 =
                // 53, so the cell is 53 x 53 px.
                TableRow.LayoutParams params = new TableRow.LayoutParams((int) (dpAsPixels * scale + 0.5f), (int) (dpAsPixels * scale + 0.5f));
                phraseButton.setLayoutParams(params);
                phraseButton.setGravity(Gravity.CENTER);

                // Long press shows a toast of the form "glyph — legend" only for glyphs
                // getPhraseStringId knows. It returns true in every case, so the long press is
                // always consumed.
                if (phrase != "") {
                    phraseButton.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            int s_id = getPhraseStringId(phrase);
                            if (s_id != 0) {
                                String text = String.format("%s — %s", phrase, requireActivity().getString(s_id));
                                Toaster.showCancelable(requireActivity(), text, Toaster.ToastDuration.Short, true);
                            }
                            return true;
                        }
                    });
                }

                // Any non-hero cell in the first row makes that row the start row. Wall cells take
                // their background from the theme entry "dungeon_own"; every other cell, the
                // hero's included, uses map_cell.
                if (!phrase.equals("@")) {
                    if (start == null && y == 0) {
                        start = phraseRow;
                    }
                    if (phrase.equals("#")) {
                        phraseButton.setBackgroundResource(ThemeManager.color_by_name("dungeon_own"));
                    } else {
                        phraseButton.setBackgroundResource(R.drawable.map_cell);
                    }
                } else {
                    phraseButton.setBackgroundResource(R.drawable.map_cell);
                    // The horizontal scroll is posted so it runs after layout, when getLeft is
                    // measured. It scrolls only when the hero is beyond two-thirds of the content
                    // width, and then centres the hero. With width 500 and x = 400, 400 > 334, so
                    // it scrolls to 150.
                    if (scroll_to_current != null && scroll_to_current) {
                        final TextView this_v = phraseButton;
                        phraseRow.post(new Runnable() {
                            @Override
                            public void run() {
                                int x = this_v.getLeft();
                                if (DalvalioApp.popover != null) {
                                    int width = DalvalioApp.popover.getContentSizeForViewInPopover().x;
                                    if (x > width - width/3) {
                                        hScroll.scrollTo(x - width / 2, 0);
                                    }
                                }
                            }
                        });
                    }

                    // Records the hero's row and coordinates. These feed the neighbour bindings
                    // and the vertical scroll below.
                    tmp = phraseRow;
                    posY = y;
                    posX = x;
                }
                phraseRow.addView(phraseButton);
                x = x + 1;
            }
            // x restarts at zero for each row and y counts rows, matching the row-major order of
            // views.
            x = 0;
            y = y + 1;
            phraseTable.addView(phraseRow, new android.widget.TableLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Direction phrases come from the resource array. Index 3 is bound to the cell left of the
        // hero, 2 to the right, 0 above and 1 below. No cells are bound once hero state reports
        // fight_end true.
        String[] directions = getContext().getResources().getStringArray(R.array.map_directions);
        if (directions.length > 0) {
            List<String> arrows = Arrays.asList(directions);
            Boolean fight_end = (Boolean) DalvalioApp.heroState.getBoolean("fight_end");
            if (fight_end == null || !fight_end) {
                if (grid.get(0).size() > 0) {
                    bindPhraseButton(views, posX - 1, posY, grid.get(0).size(), arrows.get(3));
                    bindPhraseButton(views, posX + 1, posY, grid.get(0).size(), arrows.get(2));
                    bindPhraseButton(views, posX, posY - 1, grid.get(0).size(), arrows.get(0));
                    bindPhraseButton(views, posX, posY + 1, grid.get(0).size(), arrows.get(1));
                }
            }
        }
        // Also posted until after layout. The target offset is the horizontal scroller's top plus
        // the hero row's and first row's tops. It scrolls only past two-thirds of the content
        // height, then centres: height 400 and scrollY 300 (> 267) scrolls to 100.
        if (scroll_to_current) {
            if (tmp != null && start != null) {
                final TableRow anchor = tmp;
                final TableRow first = start;
                anchor.post(new Runnable() {
                    @Override
                    public void run() {
                        int scrollY = hScroll.getTop() + anchor.getTop() + first.getTop();
                        if (DalvalioApp.popover != null) {
                            int height = DalvalioApp.popover.getContentSizeForViewInPopover().y;
                            if (scrollY > height - height/3) {
                                vScroll.scrollTo(0, scrollY - height / 2);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Rebuilds items in a fixed order: allies with a header, opponents with a header, the
     * step-count header, diary rows, a spacer, optional permanent-link buttons, and the notify
     * button. Each entry is an unmodifiable map whose "cell" and "c_type" keys CellAdapter and the
     * click and menu handlers switch on.
     */
    @Override
    protected void prepareItems() {
        if (getActivity() == null) {
            return;
        }
        items = new ArrayList<Map>();

        String fight_type = DalvalioApp.heroState.getString("fight_type");

        // The allies section appears whenever there are allies, even with no fight type. Sail
        // fights use their own header text.
        if (DalvalioApp.heroState.allies.size() > 0) {
            int rv_id = R.string.allies_header;
            if (fight_type != null && fight_type.equals("sail")) {
                rv_id = R.string.allies_header_sail;
            }
            final int final_rv_id = rv_id;
            items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{put("cell", "header"); put("type", "string"); put("loc_id", final_rv_id); put("c_type", CellAdapter.CELL_TYPE_HEADER);}}));
            ArrayList fightOpponents = DalvalioApp.heroState.allies;
            for (final Object opp_obj : fightOpponents) {
                Map map = (Map)opp_obj;
                if (map != null) {
                    String opp_name = (String)map.get("god");
                    // The "fr" flag records whether the ally is already a friend at build time.
                    // Allies whose fight_end is true get the "_finished" cell name.
                    Boolean opp_friend = false;
                    if (DalvalioApp.userData.isFriend(opp_name)) {
                        opp_friend = true;
                    }
                    Boolean fight_end = (Boolean)map.get("fight_end");
                    if (fight_end != null && fight_end) {
                        final Boolean final_opp_friend = opp_friend;
                        items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{put("cell", "all_cell_finished"); put("type", "string"); put("details", true); put("object", opp_obj); put("fr", final_opp_friend);}}));
                    } else {
                        final Boolean final_opp_friend = opp_friend;
                        items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{put("cell", "all_cell"); put("type", "string"); put("details", true); put("object", opp_obj); put("fr", final_opp_friend);}}));
                    }
                }
            }
        }

        final ArrayList opponents = DalvalioApp.heroState.opponents;
        // Opponents are listed only when the fight type is known. The header is the sail variant
        // in sail fights, the singular variant for exactly one opponent, and the plural one
        // otherwise.
        if (fight_type != null && opponents.size() > 0) {
            int rv_id = R.string.opponents_header;
            if (fight_type.equals("sail")) {
                rv_id = R.string.opponents_header_sail;
            } else if (DalvalioApp.heroState.opponents.size() == 1) {
                rv_id = R.string.opponent_header_single;
            }
            final int final_rv_id = rv_id;
            items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{put("cell", "header"); put("type", "string"); put("loc_id", final_rv_id); put("c_type", CellAdapter.CELL_TYPE_HEADER);}}));
            for (final Object opp_obj : opponents) {
                Map map = (Map)opp_obj;
                Boolean fight_end = (Boolean)map.get("fight_end");
                if (fight_end != null && fight_end) {
                    items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{put("cell", "opp_cell_finished"); put("type", "string"); put("details", true); put("object", opp_obj);}}));
                } else {
                    items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{put("cell", "opp_cell"); put("type", "string"); put("details", true); put("object", opp_obj);}}));
                }
            }
        }
        // The step-count text is chosen by fight kind: the duel text by default, the monster text
        // for "monster", "monster_m" and "multi_monster", and separate dungeon and sail texts. The
        // arena_step_count value is formatted into the chosen text.
        int rv_id = R.string.step_count_duel;

        Integer ft = DalvalioApp.heroState.getInteger("arena_step_count");
        if (fight_type != null) {
            if (fight_type.equals("monster") || fight_type.equals("monster_m") || fight_type.equals("multi_monster")) {
                rv_id = R.string.step_count_monster;
            } else if (fight_type.equals("dungeon")) {
                rv_id = R.string.step_count_dungeon;
            } else if (fight_type.equals("sail")) {
                rv_id = R.string.step_count_sail;
            }
        }

        final String ft_text = getFightTypeKey(fight_type);
        final String ft_count = String.format(requireActivity().getString(rv_id), ft);
        // Only dungeon fights get the tappable header, whose listener opens the map popover
        // anchored to the tapped view. All fights carry the hint key for onHintClick.
        if (fight_type != null && fight_type.equals("dungeon")) {
            final View.OnClickListener listener = new View.OnClickListener() {
                public void onClick(View v) {
                    showPopover(v);
                }
            };
            items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{put("cell", "dungeon_header_cell"); put("type", "string"); put("value", ft_count); put("c_type", CellAdapter.CELL_TYPE_DUNGEON_HEADER); put("listener", listener); put("hint", ft_text);}}));
        } else {
            items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{put("cell", "header"); put("type", "string"); put("value", ft_count); put("c_type", CellAdapter.CELL_TYPE_HEADER); put("hint", ft_text);}}));
        }
        // show_time is true for the first diary entry and whenever an entry's arena differs from
        // the previous one. arena_turn_sep is added only on such a change. For arenas A, A, B,
        // show_time is true, false, true, and only the third entry gets the separator. A null
        // previous arena never counts as a change.
        final ArrayList diary = DalvalioApp.heroState.diary;
        for (int i = 0; i < diary.size(); i++) {
            final Map diaryItem = (Map)diary.get(i);
            final int index = i;
            final Boolean showTime;
            Boolean arenaChanged = false;
            if (i > 0) {
                Map prevItem = (Map)diary.get(i - 1);
                String previousArenaName = (String)prevItem.get("arena");
                String currentArenaName = (String)diaryItem.get("arena");
                if (previousArenaName != null && !previousArenaName.equals(currentArenaName)) {
                    arenaChanged = true;
                }
                showTime = arenaChanged;
            } else {
                showTime = true;
            }
            final Boolean arenaTurnSeparator = arenaChanged;
            items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{put("cell", "diary_cell"); put("type", "string"); put("object", diaryItem); put("c_type", CellAdapter.CELL_TYPE_DIARY); put("show_time", showTime); if (arenaTurnSeparator) put("arena_turn_sep", true); put("gr_idx", index);}}));
        }
        // The permanent-link buttons appear only when perm_link is non-empty and not the literal
        // text "null". The notify button is always the last row.
        items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{put("cell", "spacer");     put("type", "string");       put("value", " ");    put("c_type", CellAdapter.CELL_TYPE_SPACER);}}));
        String permLink = DalvalioApp.heroState.getString("perm_link");
        if (permLink != null && permLink.length() > 0  && !permLink.equals("null")) {
            items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{put("cell", "button"); put("type", "duel_perm_link");       put("loc_id", R.string.perm_link_open);    put("c_type", CellAdapter.CELL_TYPE_BUTTON);}}));
            items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{put("cell", "button"); put("type", "duel_perm_link_copy");       put("loc_id", R.string.perm_link_copy);    put("c_type", CellAdapter.CELL_TYPE_BUTTON);}}));
        }
        items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{put("cell", "button"); put("type", "fight_notify");             put("loc_id", R.string.fight_notify);  put("c_type", CellAdapter.CELL_TYPE_BUTTON);}}));
    }

    /**
     * The "hint" value is the key built by getFightTypeKey. Headers without one, for example when
     * fight_type was null, do nothing on hint click.
     */
    @Override
    public void onHintClick(Map data) {
        if (data != null && data.get("hint") != null) {
            String ft = (String)data.get("hint");
            requestHint(ft);
        }
    }

    /**
     * Registers one receiver under two filters. A "hero_update" carrying a "duel" extra rebuilds
     * items and pushes them to the adapter if one exists. "tab_selected" hides and forgets any
     * open map popover.
     */
    @Override
    protected void loadItems() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("hero_update")) {
                    if (intent.getIntExtra("duel", -1) != -1) {
                        prepareItems();
                        if (adapter != null) {
                            adapter.setItems(items);
                        }
                    }
                } else if (action.equals("tab_selected")) {
                    if (DalvalioApp.popover != null) {
                        DalvalioApp.popover.hide(false);
                        DalvalioApp.popover = null;
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(receiver, new IntentFilter("hero_update"));
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(receiver, new IntentFilter("tab_selected"));
    }

    @Override
    public Boolean usesSwipeRefresh() {
        return true;
    }

    /**
     * For "opp_details", a response whose status is "success" is sent to DuelHandler as a JSON
     * string with the opponent type. Otherwise a failure toast is shown and an empty bundle is
     * sent, so the handler only dismisses the progress dialog. Both fields are cleared afterwards
     * for the next request.
     */
    @Override
    void handleResponse(HashMap data) {
        super.handleResponse(data);

        String action = (String)data.get("action_type");
        if (action != null) {
            if (action.equals("opp_details")) {
                Message msg = new Message();
                Bundle arg = new Bundle();
                // optString returns an empty string when "status" is missing, so a reply without
                // it counts as a failure.
                if (oppDetails != null && oppDetails.optString("status").equals("success")) {
                    arg.putString("response", oppDetails.toString());
                    arg.putString("opp_type", oppType);
                } else {
                    String message = requireActivity().getString(R.string.request_failed);
                    Toaster.show(requireActivity(), message, Toaster.ToastDuration.Long);
                }
                msg.setData(arg);
                handler.sendMessage(msg);
                oppDetails = null;
                oppType = null;
            } else if (action.equals("add_to_friends")) {
                JSONObject response = (JSONObject)data.get("response");
                if (response != null) {
                    String s = response.optString("desc");
                    if (s != null && s.length() > 0) {
                        Toaster.show(DalvalioApp.getContext(), s, Toaster.ToastDuration.Long);
                    }
                }
            }
        }
    }

    /**
     * Copies action_type into the result map so handleResponse can branch on it. Bundle.getInt
     * returns 0 when "opp_id" is absent, which is the case for invite requests that never read it.
     */
    @Override
    void loadResponse(HashMap data, Bundle args) {
        super.loadResponse(data, args);

        Integer userId = args.getInt("opp_id");
        String userType = args.getString("opp_type");

        String actionType = args.getString("action_type");
        data.put("action_type", actionType);
        if (actionType != null) {
            if (actionType.equals("opp_details")) {
                // The reply is kept in the field as well as in data; handleResponse reads the
                // field.
                oppDetails = MobApi.getPlayerInfo(userId);
                oppType = userType;
                data.put("response", oppDetails);
            } else if (actionType.equals("add_to_friends")) {
                String godname = args.getString("godname");
                JSONObject responseInviteObject = MobApi.inviteFriend(godname, "", "opp_page");
                if (responseInviteObject != null) {
                    data.put("response", responseInviteObject);
                }
            }
        }
    }

    /**
     * Handles only the message (25) and invite (30) entries of group 5, using the item that
     * addContextMenuItems stored in filter. With no stored item, or any other id, the call goes to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != 5) return false;

        switch (item.getItemId()) {
            case 25:
            case 30:
                if (filter != null) {
                    Map map = (Map)filter.get("object");
                    final String opp = (String)map.get("god");
                    // Messaging opens FriendMessageActivity with the god name as "friend_name" and
                    // skips the confirmation.
                    if (item.getItemId() == 25) {
                        Intent intent = new Intent(getActivity(), FriendMessageActivity.class);
                        Bundle args = new Bundle();
                        args.putString("friend_name", opp);
                        intent.putExtras(args);
                        startActivity(intent);
                        return true;
                    }

                    // The confirmation shows the god name with the hero name in parentheses. God
                    // "Alpha" with hero "Beta" reads "Alpha (Beta)". Only the positive button
                    // starts the invite loader.
                    String h = (String)map.get("hero");
                    String hero = String.format("%s (%s)", opp, h);
                    String question = getString(R.string.add_friend_confirm, hero);
                    new AlertDialog.Builder(getActivity())
                            .setMessage(question).setPositiveButton(R.string.dialog_positive, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            addToFriends(opp);
                        }
                    })
                            .setNegativeButton(R.string.dialog_negative, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                    return true;
                }
                break;
        }
        return super.onContextItemSelected(item);
    }


    /**
     * Unregisters the map receiver in case the fragment is destroyed while the popover is still
     * open.
     */
    @Override
    public void onDestroy() {
        if (heroUpdateReceiver != null) {
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(heroUpdateReceiver);
            heroUpdateReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Dispatches first on "type" for the button rows, then on "cell" for ally and opponent rows.
     * Both link buttons format scheme, server and perm_link under the duels/log path. The copy
     * action uses getDomain, while the open action uses getHost.
     */
    @Override
    public void onCellClick(View view, int position, Map data) {
        String type = (String)data.get("type");
        String cell = (String)data.get("cell");
        if (type.equals("duel_perm_link_copy")) {
            String permLink = DalvalioApp.heroState.getString("perm_link");
            String shareUrl = String.format("%s://%s/duels/log/%s", AppConfig.scheme, AppConfig.getDomain(), permLink);
            AppHelpers.copyToClipboard(shareUrl);
        } else if (type.equals("duel_perm_link")) {
            String permLink = DalvalioApp.heroState.getString("perm_link");
            GVBrowser.launchBrowser(view.getContext(), String.format("%s://%s/duels/log/%s", AppConfig.scheme, AppConfig.getHost(), permLink));
        } else if (type.equals("fight_notify")) {
            showReminderSheet();
        } else if (cell.equals("opp_cell") || cell.equals("all_cell") || cell.equals("opp_cell_finished") || cell.equals("all_cell_finished")) {
            final Map details = (Map)data.get("object");
            String fight = DalvalioApp.heroState.getString("fight_type");
            // Nothing happens without a known fight type. In sail fights, taps on opponents still
            // in the fight are ignored, but finished opponents can still be opened.
            if (fight == null || (fight.equals("sail") && cell.equals("opp_cell"))) {
                return;
            }

            FragmentManager fm = getParentFragmentManager();
            // Requests start only when the inherited initialized flag is set. The progress dialog
            // is shown before the loader so DuelHandler always has one to dismiss.
            if (initialized) {
                progressDialog = new ProgressDialogFragment();
                progressDialog.show(fm, "progress_dialog");

                Integer opp_id = (Integer)details.get("id");
                Bundle args = new Bundle();
                // An ally still in a sail fight is sent as "ally_sail". Either opponent row is
                // sent as "opp", and every other ally row, including a finished ally in a sail
                // fight, as "ally". The type travels through loadResponse and oppType into
                // HeroInfoDialog.
                if (cell.equals("all_cell") && fight.equals("sail")) {
                    args.putString("opp_type", "ally_sail");
                } else if (cell.equals("opp_cell") || cell.equals("opp_cell_finished")) {
                    args.putString("opp_type", "opp");
                } else {
                    args.putString("opp_type", "ally");
                }
                args.putInt("opp_id", opp_id);
                args.putString("action_type", "opp_details");
                startLoader(oppDetailsLoaderId, args, this);
            }
        }
    }
}
