/*
 * Provides the shared behaviour of list-style fragments that show rows of raw Maps through a
 * CellAdapter in a RecyclerView. onCreate has the subclass fill `items` through prepareItems and
 * loadItems and wraps that list in the adapter; onCreateView then inflates either a
 * swipe-to-refresh layout or a plain list layout and attaches the adapter. In the swipe layout, a
 * local broadcast receiver redraws the list and stops the spinner when an update broadcast
 * arrives. A long press stores the cell's position, and onContextItemSelected turns that cell into
 * share text and a detail string, then copies, shares, opens feedback, a correction editor or
 * image sharing according to the menu item id. Loaders started through startLoader are destroyed
 * in onStop, and the scroll position is recorded while scrolling and restored on later resumes and
 * after reloadData.
 */
package ru.dalvalio.android4.base.fragments;

import app.achievements.CellAdapter;
import app.achievements.FriendsHelper;
import app.achievements.DalvalioApp;
import app.achievements.HeroUpdateTask;
import app.achievements.R;
import app.achievements.ThemedActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.achievements.AppConfig;
import app.achievements.MobApi;

import app.util.AppHelpers;
import app.util.DateParser;
import app.util.Toaster;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.dalvalio.android4.base.activities.FeedbackActivity;
import ru.dalvalio.android4.base.activities.GVBrowser;
import ru.dalvalio.android4.base.activities.ImageShareActivity;
import ru.dalvalio.android4.base.dialogs.HintsDialog;
import ru.dalvalio.android4.base.dialogs.TextEditDialog;
import ru.dalvalio.android4.base.themes.ThemeManager;

/**
 * Subclasses must supply prepareItems and loadItems; they may also set layoutResId or filter, and
 * override usesSwipeRefresh, mapPosition, addContextMenuItems and onCellClick to change layout,
 * position mapping, menu entries and click handling.
 */
@SuppressLint("UseSparseArrays")
public abstract class BaseFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener,CellAdapter.CellListener {
    /**
     * Numeric ids meant for the id argument of startLoader, held as boxed Integer instance fields
     * so every fragment instance carries its own copies; values 2, 7 and 8 have no field here.
     */
    public final Integer typeId0 = 0;
    public final Integer typeId1 = 1;
    public final Integer typeId3 = 3;
    public final Integer typeId4 = 4;
    public final Integer typeId5 = 5;
    public final Integer typeId6 = 6;
    public final Integer typeId9 = 9;
    public final Integer typeId10 = 10;
    public final Integer typeId11 = 11;
    public final Integer typeId12 = 12;
    public final Integer typeId13 = 13;
    public final Integer typeId14 = 14;
    public final Integer typeId15 = 15;
    public final Integer typeId16 = 16;
    public final Integer typeId17 = 17;
    public final Integer typeId18 = 18;
    public final Integer typeId19 = 19;
    public final Integer typeId20 = 20;
    public final Integer typeId21 = 21;
    public final Integer typeId22 = 22;
    public final Integer typeId23 = 23;
    public final Integer typeId24 = 24;
    public final Integer typeId25 = 25;
    public final Integer typeId26 = 26;
    public final Integer typeId27 = 27;
    public final Integer typeId28 = 28;
    public final Integer typeId29 = 29;
    // the same loader ids under the names the stats tab uses
    public final Integer TYPE_18 = typeId18;
    public final Integer TYPE_19 = typeId19;
    public final Integer TYPE_20 = typeId20;
    public final Integer TYPE_21 = typeId21;
    public final Integer TYPE_23 = typeId23;
    public final Integer TYPE_24 = typeId24;
    public final Integer TYPE_25 = typeId25;
    public final Integer TYPE_29 = typeId29;

    /**
     * Read from the "split_view" argument in onCreateView; when true the list background is
     * painted with the theme's split view colour.
     */
    protected Boolean splitView = false;

    /**
     * Row data: each Map carries at least a String under "cell" that selects how the row is shown
     * and shared, plus keys such as "object", "value", "title", "type", "index" or "quest_num"
     * depending on that cell kind.
     */
    protected ArrayList<Map> items = new ArrayList<Map>();
    protected String name = "base fragment";
	/**
	 * Records which layout branch onCreateView took: true for the swipe-to-refresh layout, false
	 * for the plain list.
	 */
	private Boolean usesSwipeRefreshFlag = false;
    /**
     * True from onSaveInstanceState until the next onResume, so subclasses can tell when the
     * fragment's state is already saved.
     */
    protected Boolean stateSaved = false;

    protected RecyclerView recyclerView;
    protected SwipeRefreshLayout swipeRefresh;
    protected CellAdapter adapter;

    protected LinearLayoutManager layoutManager;
    protected BroadcastReceiver updateReceiver;
    protected BroadcastReceiver receiver;

    /**
     * Ids of loaders started since the last onStop; the values are always true and only the keys
     * are used, when onStop destroys each of these loaders.
     */
    private HashMap<Integer,Boolean> loaderRequests = new HashMap<Integer,Boolean>();
    /**
     * When non-null, the context menu acts on this map instead of the row at the long-pressed
     * position, whatever that position is.
     */
    protected Map filter = null;
    /**
     * Zero selects the default layout for the chosen branch; any other value must name a layout
     * that contains R.id.recycler_view (and R.id.swipe_refresh for the swipe branch), or those
     * fields stay null.
     */
    protected int layoutResId = 0;
    /**
     * Set true in onCreate and onActivityCreated, and reset to false in onSaveInstanceState.
     */
    protected boolean initialized = false;
    /**
     * Host cached in onAttach and cleared in onDetach; getHostActivity falls back to getActivity
     * and then to the top listener when it is null.
     */
    private ThemedActivity activity;
    /**
     * Last long-pressed cell, stored by onCellLongPress and read by onCreateContextMenu and
     * onContextItemSelected; nothing here clears it, so it keeps the previous cell until the next
     * long press.
     */
    private CellAdapter.PositionInfo contextItem;


    /**
     * First visible adapter position from the last scroll, or -1 when no scroll has been recorded,
     * in which case no position is restored.
     */
    protected Integer scrollPosition = -1;
    /**
     * Pixel top of the first visible child at the last scroll, starting at 0; it is negative when
     * that child is partly scrolled off the top.
     */
    protected Integer scrollOffset = typeId0;
    /**
     * Makes sure the scroll listener is added only once per instance, on the first onResume; later
     * resumes restore the scroll position instead.
     */
    private Boolean listenerAttached = false;
    /**
     * False only while a drag that disabled paging in the enclosing ViewPager2 is in progress and
     * its one-second timeout has not fired.
     */
    private Boolean scrollIdle = true;
    /**
     * Holds the pending timeout that re-enables paging; it is cancelled and set to null when
     * scrolling goes idle or a new drag starts.
     */
    private Handler scrollHandler = null;

    /**
     * Builds or rebuilds the rows in `items`; called once from onCreate and again from every
     * reloadData.
     */
    protected abstract void prepareItems();
    /**
     * Called once from onCreate, right after prepareItems, and before the adapter exists.
     */
    protected abstract void loadItems();

    /**
     * Starts a loader in the host activity's loader manager and returns false, without starting
     * anything, when there is no host; restartLoader drops any running loader with the same id, so
     * calling this twice with one id keeps only the newer request.
     */
    protected boolean startLoader(Integer id, Bundle args, androidx.loader.app.LoaderManager.LoaderCallbacks callback) {
        androidx.loader.app.LoaderManager lm = getLoaderManager();
        if (lm != null) {
            // The id is recorded before the restart so that onStop destroys this loader too.
            loaderRequests.put(id,true);
            lm.restartLoader(id,args,callback);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onHintClick(Map cell_item) {
        // Hint taps on cells are handed to FriendsHelper together with this fragment and the
        // tapped cell map.
        FriendsHelper.handle(this,cell_item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        initialized = true;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Only Activity contexts are cached, and the cast means the host must be a ThemedActivity
        // or attaching fails with a ClassCastException.
        if (context instanceof Activity){
            activity=(ThemedActivity) context;
        }
    }

    @Override
    public final Context getContext()
    {
        if (
            isAdded()){
            return getHostActivity().getApplicationContext();
        }
        // Not attached: fall back to the top activity or the application context
        if (DalvalioApp.getTopListener() != null) {
            return DalvalioApp.getTopListener();
        } else {
            return DalvalioApp.getContext();
        }
    }

    /**
     * Derives two strings from the long-pressed row: shareText, the short text used for copying
     * and sharing, and detail_source, a titled form used for corrections and image sharing, then
     * runs the action picked by the menu item id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returning false when no cell has been long-pressed leaves the item unhandled, so Android
        // offers it to other fragments.
        if (contextItem == null) return false;

        // mapPosition lets a subclass translate an adapter position into an index of items; a
        // position past the end leaves map null and the method returns false.
        Integer pos = mapPosition(contextItem.position);
        Map map = null;
        if (filter == null) {
            if (pos < items.size()) {
                map = items.get(pos);
            }
        } else {
            map = filter;
        }

        String cell;
        if (map == null) {
            return false;
        } else {
            // Every row map must carry a String "cell", because the cell kind chains below call
            // equals on it.
            cell = (String) map.get("cell");
        }

        // Stays null for cell kinds that set no detail text, and then falls back to shareText
        // after the chain.
        String detail_source = null;

        // Set only for row kinds that hold an "object" map; correction (id 12) checks it for a
        // "voice_a" entry.
        Map cell_object = null;

        String text = "";
        String shareText = "";

        if (cell.equals("diary_cell")) {
            Map diary_mess = (Map) map.get("object");
            cell_object = diary_mess;
            String msgText = (String) diary_mess.get("msg");
            String msgTime = (String) diary_mess.get("time");
            // The message time is formatted by DateParser and put before the text, giving "<time>
            // <message>".
            shareText = String.format("%s %s",DateParser.formatTime(msgTime),msgText);
            detail_source = msgText;
        } else if (cell.equals("monster_name")) {
            String mon_name = DalvalioApp.heroState.getStringValue("monster_name");
            shareText = String.format(getString(R.string.monster_format),mon_name);
        } else if (cell.equals("news_cell") || cell.equals("news_progress")) {
            shareText = DalvalioApp.heroState.newsMsg;
            cell_object = (Map) map.get("object");
        } else if (cell.equals("inv_cell")) {
            cell_object = (Map) map.get("object");
            text = (String) cell_object.get("name");
            shareText = text;
        } else if (cell.equals("equip_cell")) {
            Integer eq_index = (Integer) map.get("index");
            // An index beyond the hero's equipment list leaves text, shareText and detail_source
            // empty or null, so copy and share then use an empty string.
            if (eq_index<DalvalioApp.heroState.equipment.size()){
                Map equip = (Map) DalvalioApp.heroState.equipment.get(eq_index);
                String eq_title = DalvalioApp.heroState.getEquipmentTitle(eq_index);
                text = (String) equip.get("name");
                String eq_level = (String) equip.get("level");
                // The level is stored as a String, and the literal text "null" marks a missing
                // level; for example name "Sword" with level "+3" gives "Sword +3", while level
                // "null" leaves just "Sword".
                if (!eq_level.equals("null")) {
                    text = String.format ("%s %s",text,eq_level);
                }
                detail_source = String.format("%s: %s", eq_title, text);
                shareText = text;
            }
        } else if (cell.equals("panth_cell")) {
            Map panth_item = (Map) map.get("object");
            cell_object = panth_item;
            String artName = (String) panth_item.get("name");
            Object position_obj = panth_item.get("position");
            // The pantheon position may be an Integer or a String; any other type leaves text
            // empty, so the result reads "<name>: ".
            if (position_obj instanceof Integer) {
                text = ((Integer) position_obj).toString();
            } else if (position_obj instanceof String) {
                text = (String) position_obj;
            }
            text = String.format("%s: %s", artName, text);
            shareText = String.format(getText(R.string.pantheon_share_format).toString(), text);
        } else if (cell.equals("skill_cell")) {
            Map skill = (Map) map.get("object");
            String name = (String) skill.get("name");
            Integer level = (Integer) skill.get("level");
            String type = (String) skill.get("type");
            // Known skill types are compared after trimming and replaced with localized names; any
            // other type is passed on unchanged.
            if (type.trim().equals("travel")) {
                type = getString(R.string.skill_type_travel);
            } else if (type.trim().equals("trade")) {
                type = getString(R.string.skill_type_trade);
            } else if (type.trim().equals("fight")) {
                type = getString(R.string.skill_type_fight);
            }
            shareText = String.format(getString(R.string.skill_format), name, level.toString(), type);
            detail_source = String.format("%s: %s", getString(R.string.skills_title), shareText);
        } else if (cell.equals("level_progress")) {
            Integer val1 = DalvalioApp.heroState.getIntValue("level");
            Integer val2 = DalvalioApp.heroState.getIntValue("exp_progress");
            shareText = (String) map.get("value");
            // With level 12 and exp_progress 45 this gives "12 (45%)", then "<title>: 12 (45%)".
            detail_source = String.format("%d (%d%%)", val1, val2);
            detail_source = String.format("%s: %s", (String) map.get("title"), detail_source);
        } else if (cell.equals("quest")) {
            String quest_num = (String) map.get("quest_num");
            detail_source = String.format("%s %s: %s", DalvalioApp.heroState.getTitle("quest"), quest_num, (String) map.get("value"));
            shareText = String.format("%s: %s", (String) map.get("title"), (String) map.get("value"));
        } else if (cell.equals("side_quest")) {
            String quest_num = (String) map.get("quest_num");
            detail_source = String.format("%s: %s", (String) map.get("title"), (String) map.get("value"));
            shareText = String.format("%s: %s", (String) map.get("title"), (String) map.get("value"));
        } else if (cell.equals("aura")) {
            String aura_name = DalvalioApp.heroState.getStringValue("aura_name");
            Integer aura_time = DalvalioApp.heroState.getIntValue("aura_time");
            // aura_time is in seconds: for 5400 seconds hours = 1 and minutes = 90 - 60 = 30,
            // shown as "<aura> (01:30)".
            int hours = aura_time / 3600;
            int minutes = aura_time / 60 - hours * 60;
            shareText = String.format("%s (%02d:%02d)", aura_name, hours, minutes);
            detail_source = String.format("%s: %s", DalvalioApp.heroState.getTitle(cell), shareText);
        } else if (cell.equals("clan")) {
            shareText = DalvalioApp.heroState.getClanName();
            detail_source = String.format("%s: %s", DalvalioApp.heroState.getTitle(cell), shareText);
        } else if (cell.equals("t_level")) {
            shareText = String.format("%d (%d%%)", DalvalioApp.heroState.getIntValue("t_level"),DalvalioApp.heroState.getIntValue("t_level_pr"));
            detail_source = String.format("%s: %s", DalvalioApp.heroState.getTitle(cell), shareText);
        } else if (cell.equals("opp_cell") || cell.equals("all_cell")) {
            Map opponent = (Map) map.get("object");
            String name = (String) opponent.get("hero");
            // Rows built from a hero carry "hero"; other opponents fall back to "name".
            if (name == null) {
                name = (String) opponent.get("name");
            }
            // hp and hpm must be Integers for %d; for example 40 and 100 give "40 / 100".
            text = String.format("%d / %d", (Integer) opponent.get("hp"), (Integer) opponent.get("hpm"));
            shareText = String.format("%s: %s", name, text);
        } else if (cell.equals("all_cell_finished") || cell.equals("opp_cell_finished")) {
            Map opponent = (Map) map.get("object");
            String name = (String) opponent.get("hero");
            text = String.format("%s: %s",name,DalvalioApp.getContext().getString(R.string.opponent_finished));
            shareText = text;
        } else {
            // Generic rows hold their content under "value", typed by "type": "string" is used as
            // is, "integer" is converted with toString, and any other or missing type leaves
            // shareText empty.
            String type = (String) map.get("type");
            if (type != null) {
                if (type.equals("string")) {
                    String val = (String) map.get("value");
                    if (val != null) {
                        shareText = val;
                    }
                } else if (type.equals("integer")) {
                    Integer val = (Integer) map.get("value");
                    if (val != null) {
                        shareText = val.toString();
                    }
                }
            }
            if (cell.equals("pet_name")) {
                detail_source = String.format("%s: %s", getString(R.string.pet_title), shareText);
            } else if (cell.equals("shop_name")) {
                detail_source = String.format("%s: %s", getString(R.string.shop_title), shareText);
            } else {
                // When the hero state has no title for this cell kind, detail_source stays null
                // and later takes the value of shareText.
                String title = DalvalioApp.heroState.getTitle(cell);
                if (title != null) {
                    detail_source = String.format("%s: %s", title, shareText);
                }
            }
        }

        if (detail_source == null) {
            detail_source = shareText;
        }

        // The ids handled here must match those that addContextMenuItems implementations add: 0
        // copies, 1 shares as text, 12 opens the correction editor, 21 shares as an image, and the
        // remaining handled ids open FeedbackActivity with a fixed feedback_type.
        switch (item.getItemId()) {
            case 0:
                AppHelpers.copyToClipboard(shareText);
                return true;
            case 1:
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // FLAG_ACTIVITY_NEW_DOCUMENT asks Android to open the chooser's target as a
                // separate document task rather than inside this task.
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                // shareText is put into the share_format resource string before sending; the
                // subject comes from share_subject.
                String shareString = String.format(getText(R.string.share_format).toString(), shareText);
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareString);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_chooser_title)));
                return true;
            case 6: {
                // Feedback cases pass only the feedback_type string; no data from the selected
                // cell goes with them.
                Intent intent = new Intent(getHostActivity(), FeedbackActivity.class);
                Bundle args = new Bundle();
                args.putString("feedback_type", "diary");
                intent.putExtras(args);
                startActivity(intent);
                return true;
            }
            case 7: {
                Intent intent = new Intent(getHostActivity(), FeedbackActivity.class);
                Bundle args = new Bundle();
                args.putString("feedback_type", "news_fields");
                intent.putExtras(args);
                startActivity(intent);
                return true;
            }
            case 8: {
                Intent intent = new Intent(getHostActivity(), FeedbackActivity.class);
                Bundle args = new Bundle();
                args.putString("feedback_type", "monster");
                intent.putExtras(args);
                startActivity(intent);
                return true;
            }
            case 9: {
                Intent intent = new Intent(getHostActivity(), FeedbackActivity.class);
                Bundle args = new Bundle();
                args.putString("feedback_type", "trophy");
                intent.putExtras(args);
                startActivity(intent);
                return true;
            }
            case 10: {
                Intent intent = new Intent(getHostActivity(), FeedbackActivity.class);
                Bundle args = new Bundle();
                args.putString("feedback_type", "equip");
                intent.putExtras(args);
                startActivity(intent);
                return true;
            }
            case 11: {
                Intent intent = new Intent(getHostActivity(), FeedbackActivity.class);
                Bundle args = new Bundle();
                args.putString("feedback_type", "quest");
                intent.putExtras(args);
                startActivity(intent);
                return true;
            }
            case 12:
                // Cells whose object has no "voice_a" entry open the correction editor directly;
                // those with one first ask for confirmation in an alert.
                if (cell_object == null || (String) cell_object.get("voice_a") == null) {
                    showCorrectionDialog(detail_source);
                    return true;
                } else {
                    // Copied into a final local so the anonymous click listener can capture it.
                    final String correction = detail_source;
                    new AlertDialog.Builder(getHostActivity())
                            .setMessage(R.string.correction_confirm_message)
                            .setNegativeButton(R.string.button_cancel, null)
                            .setPositiveButton(R.string.button_correct, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    showCorrectionDialog(correction);
                                }
                            })
                            .show();
                    return true;
                }
            case 13: {
                Intent intent = new Intent(getHostActivity(), FeedbackActivity.class);
                Bundle args = new Bundle();
                args.putString("feedback_type", "arena");
                intent.putExtras(args);
                startActivity(intent);
                return true;
            }
            case 19: {
                Intent intent = new Intent(getHostActivity(), FeedbackActivity.class);
                Bundle args = new Bundle();
                args.putString("feedback_type", "dungeon");
                intent.putExtras(args);
                startActivity(intent);
                return true;
            }
            case 21:
                shareImage(detail_source);
                return true;
            case 26: {
                Intent intent = new Intent(getHostActivity(), FeedbackActivity.class);
                Bundle args = new Bundle();
                args.putString("feedback_type", "sail");
                intent.putExtras(args);
                startActivity(intent);
                return true;
            }
            // Ids without a case here are left unhandled so other handlers can process them.
            default:
                return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialized = true;
        prepareItems();
        loadItems();
        adapter = new CellAdapter(getHostActivity(),items,this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Android calls this only when the fragment has enabled its options menu.
        inflater.inflate(R.menu.fragment_menu, menu);
    }

    /**
     * Builds the list view in one of two layouts chosen by usesSwipeRefresh, then applies the
     * split view background.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View result = null;

        if (usesSwipeRefresh()) {
            usesSwipeRefreshFlag = true;
            int systemResId = R.layout.fragment_list_refresh;
            int useResId = (layoutResId == 0) ? systemResId : layoutResId;
            result = inflater.inflate(useResId, container, false);
            swipeRefresh = result.findViewById(R.id.swipe_refresh);
            if (swipeRefresh != null) {
                swipeRefresh.setOnRefreshListener(this);
            }
            recyclerView = result.findViewById(R.id.recycler_view);
            if (recyclerView != null) {
                layoutManager = new LinearLayoutManager(getHostActivity());
                recyclerView.setLayoutManager(layoutManager);

                // Any exception while building the themed divider is caught and ignored, leaving
                // the list without a divider.
                try {
                    DividerItemDecoration divider = new DividerItemDecoration(
                            getContext(),
                            layoutManager.getOrientation()
                    );
                    int top_color = ThemeManager.color_by_name("cell_border_color_start");
                    int central_color = ThemeManager.color_by_name("cell_border_color");
                    // The gradient runs start colour, central colour, start colour across the
                    // width; its height is density × 0.5 cast to int, so density 3.0 gives 1 px
                    // and density 1.0 gives 0 px.
                    int[] colors = {top_color, central_color, top_color};
                    GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
                    gradientDrawable.setSize(0, (int) (getResources().getDisplayMetrics().density * 0.5F));
                    divider.setDrawable(
                            gradientDrawable
                    );
                    recyclerView.addItemDecoration(divider);
                } catch (Exception e) {

                }
            }
            // A receiver from an earlier view of this fragment is unregistered first, so a
            // recreated view does not leave a second registration behind.
            if (updateReceiver != null) {
                LocalBroadcastManager.getInstance(getHostActivity()).unregisterReceiver(updateReceiver);
            }
            // One receiver is registered under two filters; either action refreshes every row and
            // stops a running refresh spinner, and it relies on the adapter already built in
            // onCreate.
            updateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent bcast_intent) {
                    String action = bcast_intent.getAction();
                    if (action.equals("async_update_completed") || action.equals("friends_update_completed")) {
                        adapter.notifyDataSetChanged();
                        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                }
            };
            LocalBroadcastManager.getInstance(getHostActivity()).registerReceiver(updateReceiver, new IntentFilter("async_update_completed"));
            LocalBroadcastManager.getInstance(getHostActivity()).registerReceiver(updateReceiver, new IntentFilter("friends_update_completed"));
            attachAdapter();
        } else {
            usesSwipeRefreshFlag = false;
            int systemResId = R.layout.fragment_list;
            int useResId = (layoutResId == 0) ? systemResId : layoutResId;
            result = inflater.inflate(useResId, container, false);
            recyclerView = result.findViewById(R.id.recycler_view);
            if (recyclerView != null) {
                layoutManager = new LinearLayoutManager(getHostActivity());
                recyclerView.setLayoutManager(layoutManager);
            }
            attachAdapter();
        }
        int top_color = ThemeManager.color_by_name("cell_border_color_start");
        int central_color = ThemeManager.color_by_name("cell_border_color");

        Bundle args = getArguments();
        if (args != null) {
            splitView = args.getBoolean("split_view",false);
        }

        // This path dereferences recyclerView, so a split view layout must contain
        // R.id.recycler_view.
        if (splitView) {
            int splitViewBgColor = ThemeManager.color_by_name("split_view_bg_color");
            recyclerView.setBackgroundColor(splitViewBgColor);
        }

        return result;
    }

    @Override
    public void onDestroy()
    {
        if (receiver != null) {
           LocalBroadcastManager.getInstance(getHostActivity()).unregisterReceiver(receiver);
           receiver = null;
        }
        if (updateReceiver != null) {
            LocalBroadcastManager.getInstance(getHostActivity()).unregisterReceiver(updateReceiver);
            updateReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onCellClick(View v, int position, Map cellItem) {

    }

    @Override
    public void onResume() {
        super.onResume();
        stateSaved = false;

        if (!listenerAttached) {
            attachScrollListener();
            listenerAttached = true;
        } else {
            if (scrollPosition != -1 && recyclerView != null && layoutManager != null) {
                layoutManager.scrollToPositionWithOffset(scrollPosition, scrollOffset);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        stateSaved = true;
        initialized = false;
        super.onSaveInstanceState(outState);
        if (outState.isEmpty()) {
            outState.putBoolean("bug:fix", true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (DalvalioApp.isConnected) {
            ThemeManager.change_current_theme();
            DalvalioApp.isConnected = false;
            Intent intent = new Intent("theme_changed");
            SailMapFragment.mapView = null;
            LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(intent);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        androidx.loader.app.LoaderManager lm = getLoaderManager();
        if (lm != null) {
            for (Map.Entry<Integer, Boolean> entry : loaderRequests.entrySet()) {
                lm.destroyLoader(entry.getKey());
            }
            loaderRequests = new HashMap<Integer, Boolean>();
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        if (recyclerView != null) {
            GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent event) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    if (recyclerView == null) {
                        return;
                    }
                    recyclerView.findChildViewUnder(e.getX(), e.getY());
                }
            });
            recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                    // Returning false means touches on the list are never intercepted here and go
                    // on to the rows as usual.
                    return false;
                }

                @Override
                public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                }

                @Override
                public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
                }
            });
            registerForContextMenu(recyclerView);
            recyclerView.setOnCreateContextMenuListener(this);
        }
    }

    /**
     * Shows an information alert when there is no monster name or an arena fight is on; otherwise
     * it asks for confirmation and sends the name through userData only when Yes is pressed.
     */
    public void showMonsterNameDialog() {
        final String name = DalvalioApp.heroState.getStringValue("monster_name");
        Boolean arena_fight = DalvalioApp.heroState.getBoolValue("arena_fight");
        if (name == null || name.length() == 0 || arena_fight) {
            new AlertDialog.Builder(getHostActivity())
                    .setTitle("")
                    .setMessage(R.string.monster_name_unavailable)
                    .setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // An IllegalArgumentException thrown while dismissing is caught and
                            // ignored.
                            try {
                                dialog.dismiss();
                            } catch (IllegalArgumentException e) {

                            }
                        }
                    })
                    .show();
        } else {
            String format = String.format(getString(R.string.monster_name_confirm_format),name);
            new AlertDialog.Builder(getHostActivity())
                    .setTitle("")
                    .setMessage(format)
                    .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                dialog.dismiss();
                            } catch (IllegalArgumentException e) {

                            }
                        }
                    })
                    .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            DalvalioApp.userData.sendMonsterName(name);
                        }
                    })
                    .show();
        }
    }

    /**
     * Identity by default; subclasses whose adapter positions differ from indices in items
     * override it so the context menu reads the right row.
     */
    public Integer mapPosition(Integer position) {
        return position;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (contextItem != null) {
            addContextMenuItems(menu, contextItem.position);
        }
    }

    /**
     * Hook for subclasses; the item ids they add must be among those handled in
     * onContextItemSelected or the selection is ignored.
     */
    public void addContextMenuItems(ContextMenu menu, int position) {
    }

    // Called by the hero pager when this tab stops being the selected one
    public void onHide() {
    }

    /**
     * Same as reloadData; kept as a protected entry point for subclasses.
     */
    protected void refreshItems() {
        reloadData();
    }

    /**
     * Delegates to requestHint, so a null hint does nothing.
     */
    protected void showHint(String hint) {
        requestHint(hint);
    }

    protected CharSequence getStringRes(int resId) {
        return getText(resId);
    }

    /**
     * Fragment.getString throws when the fragment is not attached, so the application context
     * supplies the string in that case.
     */
    protected String getLocalizedString(int resId) {
        if (!isAdded()) {
            return DalvalioApp.getContext().getString(resId);
        }
        return getString(resId);
    }

    /**
     * Tries the host cached in onAttach, then getActivity, then the top listener; it can return
     * null when all three are missing, and the last cast requires the top listener to be a
     * ThemedActivity.
     */
    public ThemedActivity getHostActivity()
    {
        if (activity != null) {
            return activity;
        } else {
            ThemedActivity host = (ThemedActivity)getActivity();
            if (host != null) {
                return host;
            }
        }
        return (ThemedActivity) DalvalioApp.getTopListener();
    }

    @Override
    public void onRefresh() {
        if (swipeRefresh != null && !swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(true);
        }

        new HeroUpdateTask().execute("true","base_ptr");
    }

    protected FragmentManager getSupportFragmentManager() {
        return getHostActivity().getSupportFragmentManager();
    }

    /**
     * Returns the host activity's loader manager rather than one scoped to this fragment, so
     * loader ids share the activity's id space with every other fragment that uses it.
     */
    public androidx.loader.app.LoaderManager getLoaderManager() {
        FragmentActivity host = getHostActivity();
        if (host != null) {
            return host.getSupportLoaderManager();
        }

        return null;
    }

    @Override
    public void onCellLongPress(CellAdapter.PositionInfo info) {
        contextItem = info;
    }

    /**
     * Shows a loading toast, resolves the hint URL off the main thread, and on a "success" status
     * reads a hint array of [type, value] to open a hints dialog, a wiki or site page, an absolute
     * URL or a plain text alert.
     */
    protected void requestHint(final String hint_url) {
        if (hint_url == null) {
            return;
        }
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... voids) {
                return MobApi.resolveHint(hint_url);
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                if (result != null) {
                    String status = result.optString("status","");
                    if ("success".equals(status)) {
                        JSONArray hint = result.optJSONArray("hint");
                        // Arrays with fewer than two entries, and unknown types, are ignored
                        // without a message; only a missing result or a non-success status shows
                        // the error toast.
                        if (hint != null && hint.length() >= 2) {
                            String type = hint.optString(0);
                            String value = hint.optString(1);
                            switch (type) {
                                case "hint": {
                                    Bundle args = new Bundle();
                                    args.putString("hint_id", value);
                                    HintsDialog hd = new HintsDialog();
                                    hd.setArguments(args);
                                    hd.show(getSupportFragmentManager(),"game_hints_dialog");
                                    break;
                                }
                                case "wiki": {
                                    // The value is used as a path under the wiki URL, so value
                                    // "Page" opens "/Page".
                                    GVBrowser.launchBrowserWithPath(getHostActivity(), AppConfig.wikiUrl(), String.format("/%s", value));
                                    break;
                                }
                                case "abs_url": {
                                    GVBrowser.launchBrowser(getHostActivity(), value);
                                    break;
                                }
                                case "url": {
                                    // Unlike "wiki", the value is passed as the path under the
                                    // site URL without adding a leading slash.
                                    GVBrowser.launchBrowserWithPath(getHostActivity(), AppConfig.siteUrl(), value);
                                    break;
                                }
                                case "text":
                                {
                                    new AlertDialog.Builder(getHostActivity())
                                    .setMessage(value)
                                    .setPositiveButton(R.string.button_ok,null)
                                    .show();
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    } else {
                        Toaster.show(DalvalioApp.getContext(), getString(R.string.hint_load_error), Toaster.ToastDuration.Long);
                    }
                } else {
                    Toaster.show(DalvalioApp.getContext(), getString(R.string.hint_load_error), Toaster.ToastDuration.Long);
                }
            }

            @Override
            protected void onPreExecute() {
                Toaster.show(DalvalioApp.getContext(), getString(R.string.hint_loading), Toaster.ToastDuration.Short);
            }
        }.execute();
    }


    /**
     * Returns false by default; subclasses return true to get the swipe-to-refresh layout, its
     * update receiver and onRefresh, and the answer must be fixed before onCreateView runs.
     */
    public Boolean usesSwipeRefresh() {
        return false;
    }

    /**
     * Does nothing when not attached; otherwise rebuilds the rows, points the adapter at the
     * current items list in case prepareItems replaced it, redraws, reattaches and restores the
     * last scroll position.
     */
    public void reloadData() {
        if (!isAdded()) {
            return;
        }
        prepareItems();
        if (adapter != null) {
            adapter.items = items;
            adapter.notifyDataSetChanged();
            attachAdapter();
            if (scrollPosition != -1 && recyclerView != null) {
                layoutManager.scrollToPositionWithOffset(scrollPosition, scrollOffset);
            }
        }
    }

    /**
     * Attaches only when both the list view and the adapter exist; called from onCreateView and
     * reloadData.
     */
    public void attachAdapter() {
        if (recyclerView != null && adapter != null) {
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Walks up the view parents and returns the first ViewPager2 found, or null when the view is
     * null or none of its parents is a ViewPager2.
     */
    private ViewPager2 findViewPager(View view) {
        ViewPager2 result = null;
        if (view != null) {
            ViewParent parent = view.getParent();
            while (parent != null) {
                if (parent instanceof ViewPager2) {
                    result = (ViewPager2) parent;
                    break;
                }
                parent = parent.getParent();
            }
        }
        return result;
    }

    // Tracks the scroll position and blocks paging in the enclosing ViewPager2
    // while the list is being dragged (for at most one second)
    void attachScrollListener() {
        // The enclosing pager is found once, when the listener is attached; if there is none the
        // pager calls are skipped and only the scroll tracking works.
        ViewPager2 viewPager = findViewPager(recyclerView);
        if (recyclerView != null && layoutManager != null) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // When scrolling goes idle after a drag, paging is turned back on at once and
                    // the pending timeout is cancelled.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && !scrollIdle) {
                        if (viewPager != null) {
                            viewPager.setUserInputEnabled(true);
                        }
                        scrollIdle = true;
                        if (scrollHandler != null) {
                            scrollHandler.removeCallbacksAndMessages(null);
                            scrollHandler = null;
                        }
                    } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING && scrollIdle) {
                        if (scrollHandler != null) {
                            scrollHandler.removeCallbacksAndMessages(null);
                            scrollHandler = null;
                        }
                        scrollHandler = new Handler();
                        scrollHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (viewPager != null) {
                                    viewPager.setUserInputEnabled(true);
                                }
                                scrollIdle = true;
                            }
                        }, 1000);
                        if (viewPager != null) {
                            viewPager.setUserInputEnabled(false);
                        }
                        scrollIdle = false;
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Records the first visible position and the top of the first child, which
                    // reloadData and onResume pass to scrollToPositionWithOffset.
                    int pos = layoutManager.findFirstVisibleItemPosition();
                    scrollPosition = pos;
                    if (recyclerView.getChildCount() > 0 && recyclerView.getChildAt(0) != null) {
                        scrollOffset = recyclerView.getChildAt(0).getTop();
                    }
                }
            });
        }
    }

    /**
     * Opens the text editor dialog with the detail text under "original_text" through the host's
     * fragment manager.
     */
    public void showCorrectionDialog(String detail) {
        Bundle bundle = new Bundle();
        bundle.putString("original_text",detail);
        FragmentManager fm = getSupportFragmentManager();
        TextEditDialog editNameDialog = new TextEditDialog();
        editNameDialog.setArguments(bundle);
        editNameDialog.show(fm, "correction_dialog");
    }

    /**
     * Opens the image share screen with the text under "text".
     */
    public void shareImage(String shareText) {
        Intent intent = new Intent(getHostActivity(), ImageShareActivity.class);
        Bundle args = new Bundle();
        args.putString("text", shareText);
        intent.putExtras(args);
        startActivity(intent);
    }
}
