package ru.dalvalio.android4.base.fragments;

import app.achievements.CellAdapter;
import app.achievements.FriendsHelper;
import app.achievements.DalvalioApp;
import app.achievements.HeroUpdateTask;
import core.LayoutIds;
import app.achievements.MenuRes;
import core.Strings;
import core.ViewIds;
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

import ru.dalvalio.android4.base.activities.FeedbackWebActivity;
import ru.dalvalio.android4.base.activities.GVBrowser;
import ru.dalvalio.android4.base.activities.ImageShareActivity;
import ru.dalvalio.android4.base.dialogs.HintsDialog;
import ru.dalvalio.android4.base.dialogs.TextEditDialog;
import ru.dalvalio.android4.base.themes.ThemeManager;

@SuppressLint("UseSparseArrays")
public abstract class BaseFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener,CellAdapter.CellListener {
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

    protected Boolean splitView = false;

    protected ArrayList<Map> items = new ArrayList<Map>();
    protected String name = "base fragment";
	private Boolean usesSwipeRefreshFlag = false;
    protected Boolean stateSaved = false;

    protected RecyclerView recyclerView;
    protected SwipeRefreshLayout swipeRefresh;
    protected CellAdapter adapter;

    protected LinearLayoutManager layoutManager;
    protected BroadcastReceiver updateReceiver;
    protected BroadcastReceiver receiver;

    private HashMap<Integer,Boolean> loaderRequests = new HashMap<Integer,Boolean>();
    protected Map filter = null;
    protected int layoutResId = 0;
    protected boolean initialized = false;
    private ui.HostActivity activity;
    private CellAdapter.PositionInfo contextItem;


    protected Integer scrollPosition = -1;
    protected Integer scrollOffset = typeId0;
    private Boolean listenerAttached = false;
    private Boolean scrollIdle = true;
    private Handler scrollHandler = null;

    protected abstract void prepareItems();
    protected abstract void loadItems();

    protected boolean startLoader(Integer id, Bundle args, androidx.loader.app.LoaderManager.LoaderCallbacks callback) {
        androidx.loader.app.LoaderManager lm = getLoaderManager();
        if (lm != null) {
            loaderRequests.put(id,true);
            lm.e(id,args,callback);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onHintClick(Map cell_item) {
        FriendsHelper.handle(this,cell_item);
    }

    @Override
    public void E0(Bundle savedInstanceState)
    {
        super.E0(savedInstanceState);
        initialized = true;
    }

    @Override
    public void H0(Context context)
    {
        super.H0(context);
        if (context instanceof Activity){
            activity=(ui.HostActivity) context;
        }
    }

    @Override
    public final Context J()
    {
        if (
            v0()){
            return getHostActivity().getApplicationContext();
        }
        // Not attached: fall back to the top activity or the application context
        if (DalvalioApp.getTopListener() != null) {
            return DalvalioApp.getTopListener();
        } else {
            return DalvalioApp.getContext();
        }
    }

    @Override
    public boolean J0(MenuItem item) {
        if (contextItem == null) return false;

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
            cell = (String) map.get("cell");
        }

        String detail_source = null;

        Map cell_object = null;

        String text = "";
        String shareText = "";

        if (cell.equals("diary_cell")) {
            Map diary_mess = (Map) map.get("object");
            cell_object = diary_mess;
            String msgText = (String) diary_mess.get("msg");
            String msgTime = (String) diary_mess.get("time");
            shareText = String.format("%s %s",DateParser.formatTime(msgTime),msgText);
            detail_source = msgText;
        } else if (cell.equals("monster_name")) {
            String mon_name = DalvalioApp.heroState.getStringValue("monster_name");
            shareText = String.format(k0(Strings.monster_format),mon_name);
        } else if (cell.equals("news_cell") || cell.equals("news_progress")) {
            shareText = DalvalioApp.heroState.newsText;
            cell_object = (Map) map.get("object");
        } else if (cell.equals("inv_cell")) {
            cell_object = (Map) map.get("object");
            text = (String) cell_object.get("name");
            shareText = text;
        } else if (cell.equals("equip_cell")) {
            Integer eq_index = (Integer) map.get("index");
            if (eq_index<DalvalioApp.heroState.equipment.size()){
                Map equip = (Map) DalvalioApp.heroState.equipment.get(eq_index);
                String eq_title = DalvalioApp.heroState.getEquipmentTitle(eq_index);
                text = (String) equip.get("name");
                String eq_level = (String) equip.get("level");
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
            if (position_obj instanceof Integer) {
                text = ((Integer) position_obj).toString();
            } else if (position_obj instanceof String) {
                text = (String) position_obj;
            }
            text = String.format("%s: %s", artName, text);
            shareText = String.format(p0(Strings.pantheon_share_format).toString(), text);
        } else if (cell.equals("skill_cell")) {
            Map skill = (Map) map.get("object");
            String name = (String) skill.get("name");
            Integer level = (Integer) skill.get("level");
            String type = (String) skill.get("type");
            if (type.trim().equals("travel")) {
                type = k0(Strings.skill_type_travel);
            } else if (type.trim().equals("trade")) {
                type = k0(Strings.skill_type_trade);
            } else if (type.trim().equals("fight")) {
                type = k0(Strings.skill_type_fight);
            }
            shareText = String.format(k0(Strings.skill_format), name, level.toString(), type);
            detail_source = String.format("%s: %s", k0(Strings.skills_title), shareText);
        } else if (cell.equals("level_progress")) {
            Integer val1 = DalvalioApp.heroState.getIntValue("level");
            Integer val2 = DalvalioApp.heroState.getIntValue("exp_progress");
            shareText = (String) map.get("value");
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
            if (name == null) {
                name = (String) opponent.get("name");
            }
            text = String.format("%d / %d", (Integer) opponent.get("hp"), (Integer) opponent.get("hpm"));
            shareText = String.format("%s: %s", name, text);
        } else if (cell.equals("all_cell_finished") || cell.equals("opp_cell_finished")) {
            Map opponent = (Map) map.get("object");
            String name = (String) opponent.get("hero");
            text = String.format("%s: %s",name,DalvalioApp.getContext().getString(Strings.opponent_finished));
            shareText = text;
        } else {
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
                detail_source = String.format("%s: %s", k0(Strings.pet_title), shareText);
            } else if (cell.equals("shop_name")) {
                detail_source = String.format("%s: %s", k0(Strings.shop_title), shareText);
            } else {
                String title = DalvalioApp.heroState.getTitle(cell);
                if (title != null) {
                    detail_source = String.format("%s: %s", title, shareText);
                }
            }
        }

        if (detail_source == null) {
            detail_source = shareText;
        }

        switch (item.getItemId()) {
            case 0:
                AppHelpers.copyToClipboard(shareText);
                return true;
            case 1:
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                String shareString = String.format(p0(Strings.share_format).toString(), shareText);
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, k0(Strings.share_subject));
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareString);
                e2(Intent.createChooser(shareIntent, k0(Strings.share_chooser_title)));
                return true;
            case 6: {
                Intent intent = new Intent(getHostActivity(), FeedbackWebActivity.class);
                Bundle args = new Bundle();
                args.putString("feedback_type", "diary");
                intent.putExtras(args);
                e2(intent);
                return true;
            }
            case 7: {
                Intent intent = new Intent(getHostActivity(), FeedbackWebActivity.class);
                Bundle args = new Bundle();
                args.putString("feedback_type", "news_fields");
                intent.putExtras(args);
                e2(intent);
                return true;
            }
            case 8: {
                Intent intent = new Intent(getHostActivity(), FeedbackWebActivity.class);
                Bundle args = new Bundle();
                args.putString("feedback_type", "monster");
                intent.putExtras(args);
                e2(intent);
                return true;
            }
            case 9: {
                Intent intent = new Intent(getHostActivity(), FeedbackWebActivity.class);
                Bundle args = new Bundle();
                args.putString("feedback_type", "trophy");
                intent.putExtras(args);
                e2(intent);
                return true;
            }
            case 10: {
                Intent intent = new Intent(getHostActivity(), FeedbackWebActivity.class);
                Bundle args = new Bundle();
                args.putString("feedback_type", "equip");
                intent.putExtras(args);
                e2(intent);
                return true;
            }
            case 11: {
                Intent intent = new Intent(getHostActivity(), FeedbackWebActivity.class);
                Bundle args = new Bundle();
                args.putString("feedback_type", "quest");
                intent.putExtras(args);
                e2(intent);
                return true;
            }
            case 12:
                if (cell_object == null || (String) cell_object.get("voice_a") == null) {
                    showCorrectionDialog(detail_source);
                    return true;
                } else {
                    final String correction = detail_source;
                    new AlertDialog.Builder(getHostActivity())
                            .setMessage(Strings.correction_confirm_message)
                            .setNegativeButton(Strings.button_cancel, null)
                            .setPositiveButton(Strings.button_correct, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    showCorrectionDialog(correction);
                                }
                            })
                            .show();
                    return true;
                }
            case 13: {
                Intent intent = new Intent(getHostActivity(), FeedbackWebActivity.class);
                Bundle args = new Bundle();
                args.putString("feedback_type", "arena");
                intent.putExtras(args);
                e2(intent);
                return true;
            }
            case 19: {
                Intent intent = new Intent(getHostActivity(), FeedbackWebActivity.class);
                Bundle args = new Bundle();
                args.putString("feedback_type", "dungeon");
                intent.putExtras(args);
                e2(intent);
                return true;
            }
            case 21:
                shareImage(detail_source);
                return true;
            case 26: {
                Intent intent = new Intent(getHostActivity(), FeedbackWebActivity.class);
                Bundle args = new Bundle();
                args.putString("feedback_type", "sail");
                intent.putExtras(args);
                e2(intent);
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    public void K0(Bundle savedInstanceState) {
        super.K0(savedInstanceState);
        initialized = true;
        prepareItems();
        loadItems();
        adapter = new CellAdapter(getHostActivity(),items,this);
    }

    @Override
    public void N0(Menu menu, MenuInflater inflater) {
        inflater.inflate(MenuRes.fragment_menu, menu);
    }

    @Override
    public View O0(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.O0(inflater, container, savedInstanceState);

        View result = null;

        if (usesSwipeRefresh()) {
            usesSwipeRefreshFlag = true;
            int systemResId = LayoutIds.fragment_list_refresh;
            int useResId = (layoutResId == 0) ? systemResId : layoutResId;
            result = inflater.inflate(useResId, container, false);
            swipeRefresh = result.findViewById(ViewIds.swipe_refresh);
            if (swipeRefresh != null) {
                swipeRefresh.setOnRefreshListener(this);
            }
            recyclerView = result.findViewById(ViewIds.recycler_view);
            if (recyclerView != null) {
                layoutManager = new LinearLayoutManager(getHostActivity());
                recyclerView.setLayoutManager(layoutManager);

                try {
                    DividerItemDecoration divider = new DividerItemDecoration(
                            J(),
                            layoutManager.l2()
                    );
                    int top_color = ThemeManager.color_by_name("cell_border_color_start");
                    int central_color = ThemeManager.color_by_name("cell_border_color");
                    int[] colors = {top_color, central_color, top_color};
                    GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
                    gradientDrawable.setSize(0, (int) (e0().getDisplayMetrics().density * 0.5F));
                    divider.l(
                            gradientDrawable
                    );
                    recyclerView.j(divider);
                } catch (Exception e) {

                }
            }
            updateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent bcast_intent) {
                    String action = bcast_intent.getAction();
                    if (action.equals("async_update_completed") || action.equals("friends_update_completed")) {
                        adapter.n();
                        if (swipeRefresh != null && swipeRefresh.l()) {
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                }
            };
            broadcast.LocalBroadcast.getInstance(getHostActivity()).registerReceiver(updateReceiver, new IntentFilter("async_update_completed"));
            broadcast.LocalBroadcast.getInstance(getHostActivity()).registerReceiver(updateReceiver, new IntentFilter("friends_update_completed"));
            attachAdapter();
        } else {
            usesSwipeRefreshFlag = false;
            int systemResId = LayoutIds.fragment_list;
            int useResId = (layoutResId == 0) ? systemResId : layoutResId;
            result = inflater.inflate(useResId, container, false);
            recyclerView = result.findViewById(ViewIds.recycler_view);
            if (recyclerView != null) {
                layoutManager = new LinearLayoutManager(getHostActivity());
                recyclerView.setLayoutManager(layoutManager);
            }
            attachAdapter();
        }
        int top_color = ThemeManager.color_by_name("cell_border_color_start");
        int central_color = ThemeManager.color_by_name("cell_border_color");

        Bundle args = H();
        if (args != null) {
            splitView = args.getBoolean("split_view",false);
        }

        if (splitView) {
            int splitViewBgColor = ThemeManager.color_by_name("split_view_bg_color");
            recyclerView.setBackgroundColor(splitViewBgColor);
        }

        return result;
    }

    @Override
    public void P0()
    {
        if (receiver != null) {
           broadcast.LocalBroadcast.getInstance(getHostActivity()).unregisterReceiver(receiver);
           receiver = null;
        }
        if (updateReceiver != null) {
            broadcast.LocalBroadcast.getInstance(getHostActivity()).unregisterReceiver(updateReceiver);
            updateReceiver = null;
        }
        super.P0();
    }

    @Override
    public void S0() {
        super.S0();
        activity = null;
    }

    @Override
    public void onCellClick(View v, int position, Map cellItem) {

    }

    @Override
    public void f1() {
        super.f1();

        if (!listenerAttached) {
            attachScrollListener();
            listenerAttached = true;
        } else {
            if (scrollPosition != -1 && recyclerView != null && layoutManager != null) {
                layoutManager.y2(scrollPosition, scrollOffset);
            }
        }
    }

    @Override
    public void g1(Bundle outState) {
        stateSaved = true;
        initialized = false;
        super.g1(outState);
        if (outState.isEmpty()) {
            outState.putBoolean("bug:fix", true);
        }
    }

    @Override
    public void h1() {
        super.h1();
        if (DalvalioApp.isConnected) {
            ThemeManager.change_current_theme();
            DalvalioApp.isConnected = false;
            Intent intent = new Intent("theme_changed");
            SailMapFragment.mapView = null;
            broadcast.LocalBroadcast.getInstance(DalvalioApp.getContext()).sendBroadcast(intent);
        }
    }

    @Override
    public void i1() {
        super.i1();
        androidx.loader.app.LoaderManager lm = getLoaderManager();
        if (lm != null) {
            for (Map.Entry<Integer, Boolean> entry : loaderRequests.entrySet()) {
                lm.a(entry.getKey());
            }
            loaderRequests = new HashMap<Integer, Boolean>();
        }
    }

    @Override
    public void j1(View v, Bundle savedInstanceState) {
        super.j1(v, savedInstanceState);
        if (recyclerView != null) {
            GestureDetector gestureDetector = new GestureDetector(J(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent event) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    if (recyclerView == null) {
                        return;
                    }
                    recyclerView.X(e.getX(), e.getY());
                }
            });
            recyclerView.m(new RecyclerView.OnItemTouchListener() {
                @Override
                public boolean a(RecyclerView rv, MotionEvent e) {
                    return false;
                }

                @Override
                public void b(RecyclerView rv, MotionEvent e) {
                }

                @Override
                public void c(boolean disallowIntercept) {
                }
            });
            J1(recyclerView);
            recyclerView.setOnCreateContextMenuListener(this);
        }
    }

    public void showMonsterNameDialog() {
        final String name = DalvalioApp.heroState.getStringValue("monster_name");
        Boolean arena_fight = DalvalioApp.heroState.getBoolValue("arena_fight");
        if (name == null || name.length() == 0 || arena_fight) {
            new AlertDialog.Builder(getHostActivity())
                    .setTitle("")
                    .setMessage(Strings.monster_name_unavailable)
                    .setNegativeButton(Strings.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                dialog.dismiss();
                            } catch (IllegalArgumentException e) {

                            }
                        }
                    })
                    .show();
        } else {
            String format = String.format(k0(Strings.monster_name_confirm_format),name);
            new AlertDialog.Builder(getHostActivity())
                    .setTitle("")
                    .setMessage(format)
                    .setNegativeButton(Strings.button_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                dialog.dismiss();
                            } catch (IllegalArgumentException e) {

                            }
                        }
                    })
                    .setPositiveButton(Strings.button_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            DalvalioApp.userData.sendMonsterName(name);
                        }
                    })
                    .show();
        }
    }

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

    public void addContextMenuItems(ContextMenu menu, int position) {
    }

    public ui.HostActivity getHostActivity()
    {
        if (activity != null) {
            return activity;
        } else {
            ui.HostActivity host = (ui.HostActivity)B();
            if (host != null) {
                return host;
            }
        }
        return DalvalioApp.getTopListener();
    }

    @Override
    public void q() {
        if (swipeRefresh != null && !swipeRefresh.l()) {
            swipeRefresh.setRefreshing(true);
        }

        new HeroUpdateTask().execute("true","base_ptr");
    }

    protected FragmentManager getSupportFragmentManager() {
        return getHostActivity().c0();
    }

    protected androidx.loader.app.LoaderManager getLoaderManager() {
        FragmentActivity host = getHostActivity();
        if (host != null) {
            return host.d0();
        }

        return null;
    }

    @Override
    public void onCellLongPress(CellAdapter.PositionInfo info) {
        contextItem = info;
    }

    protected void requestHint(final String hint_url) {
        if (hint_url == null) {
            return;
        }
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... voids) {
                return MobApi.getJson(hint_url);
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                if (result != null) {
                    String status = result.optString("status","");
                    if ("success".equals(status)) {
                        JSONArray hint = result.optJSONArray("hint");
                        if (hint != null && hint.length() >= 2) {
                            String type = hint.optString(0);
                            String value = hint.optString(1);
                            switch (type) {
                                case "hint": {
                                    Bundle args = new Bundle();
                                    args.putString("hint_id", value);
                                    HintsDialog hd = new HintsDialog();
                                    hd.U1(args);
                                    hd.y2(getSupportFragmentManager(),"game_hints_dialog");
                                    break;
                                }
                                case "wiki": {
                                    GVBrowser.launchBrowserWithPath(getHostActivity(), AppConfig.wikiUrl(), String.format("/%s", value));
                                    break;
                                }
                                case "abs_url": {
                                    GVBrowser.launchBrowser(getHostActivity(), value);
                                    break;
                                }
                                case "url": {
                                    GVBrowser.launchBrowserWithPath(getHostActivity(), AppConfig.siteUrl(), value);
                                    break;
                                }
                                case "text":
                                {
                                    new AlertDialog.Builder(getHostActivity())
                                    .setMessage(value)
                                    .setPositiveButton(Strings.button_ok,null)
                                    .show();
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    } else {
                        Toaster.show(DalvalioApp.getContext(), k0(Strings.hint_load_error), Toaster.ToastDuration.Long);
                    }
                } else {
                    Toaster.show(DalvalioApp.getContext(), k0(Strings.hint_load_error), Toaster.ToastDuration.Long);
                }
            }

            @Override
            protected void onPreExecute() {
                Toaster.show(DalvalioApp.getContext(), k0(Strings.hint_loading), Toaster.ToastDuration.Short);
            }
        }.execute();
    }


    public Boolean usesSwipeRefresh() {
        return false;
    }

    public void reloadData() {
        if (!v0()) {
            return;
        }
        prepareItems();
        if (adapter != null) {
            adapter.items = items;
            adapter.n();
            attachAdapter();
            if (scrollPosition != -1 && recyclerView != null) {
                layoutManager.y2(scrollPosition, scrollOffset);
            }
        }
    }

    public void attachAdapter() {
        if (recyclerView != null && adapter != null) {
            recyclerView.setAdapter(adapter);
        }
    }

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
        ViewPager2 viewPager = findViewPager(recyclerView);
        if (recyclerView != null && layoutManager != null) {
            recyclerView.n(new RecyclerView.OnScrollListener() {
                @Override
                public void a(RecyclerView recyclerView, int newState) {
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
                public void b(RecyclerView recyclerView, int dx, int dy) {
                    int pos = layoutManager.Y1();
                    scrollPosition = pos;
                    if (recyclerView.getChildCount() > 0 && recyclerView.getChildAt(0) != null) {
                        scrollOffset = recyclerView.getChildAt(0).getTop();
                    }
                }
            });
        }
    }

    public void showCorrectionDialog(String detail) {
        Bundle bundle = new Bundle();
        bundle.putString("original_text",detail);
        FragmentManager fm = getSupportFragmentManager();
        TextEditDialog editNameDialog = new TextEditDialog();
        editNameDialog.U1(bundle);
        editNameDialog.y2(fm, "correction_dialog");
    }

    public void shareImage(String shareText) {
        Intent intent = new Intent(getHostActivity(), ImageShareActivity.class);
        Bundle args = new Bundle();
        args.putString("text", shareText);
        intent.putExtras(args);
        e2(intent);
    }
}
