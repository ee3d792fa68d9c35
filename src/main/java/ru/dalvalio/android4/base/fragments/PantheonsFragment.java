/*
 * Shows the hero's pantheons as a list of cell maps built from group data fetched from the server,
 * with each pantheon's recent change in position. A load starts from onActivityCreated when the
 * shared data is missing or stale, from onRefresh, or when the local broadcast "update_pantheons"
 * arrives; onCreateLoader's background task calls MobApi.getPantheonPos. onLoadFinished stores the
 * parsed "groups" array in the shared DalvalioApp.dataList with a timestamp, calls reloadData, and
 * then always broadcasts "async_update_completed". prepareItems turns that shared list into cells,
 * keeping saved positions in preferences keyed by god name and pantheon id. Clicks and context
 * menu items act on the cell maps it builds.
 */
package ru.dalvalio.android4.base.fragments;

import app.achievements.AppConfig;
import app.achievements.DalvalioApp;
import app.achievements.R;
import app.achievements.MobApi;
import app.util.JsonConverter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalvalio.android4.base.activities.GVBrowser;

/**
 * Это "Пантеоны".
 * Список пантеонов героя, загружаемый с сервера.
 */
public class PantheonsFragment extends ReminderSheetFragment {

    /**
     * Loader id that fetchPantheons passes to startLoader.
     */
    public final Integer loaderId = typeId11;

    /**
     * Static entry used by the receiver registered in loadItems to start a fresh server load for
     * the given fragment.
     */
    static void refreshFromReceiver(PantheonsFragment fragment) {
        fragment.fetchPantheons();
    }

    /**
     * Собирает ячейки списка из загруженных с сервера данных.
     */
    @Override
    protected void prepareItems() {

        // The list is rebuilt from scratch on each call, so no cell from an earlier build remains.
        items = new ArrayList<>();

        // While registration is unfinished, only two cells appear: the first has type
        // "finish_reg", which onCellClick sends to the registration page, and the second is a note
        // that cannot be clicked.
        if (DalvalioApp.heroState.isDmoOn()) {
            // Регистрация не завершена.
            items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "center_italic");
                put("type", "finish_reg");
                put("loc_id", R.string.finish_registration);
                put("c_type", R.layout.cell_center_italic);
            }}));
            items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "center_text");
                put("type", "string");
                put("loc_id", R.string.finish_registration_note);
                put("c_type", R.layout.cell_center_text);
                put("click_disabled", 1);
            }}));
        } else {
            // Готовится список пантеонов.
            List listOfMaps = DalvalioApp.dataList;
            // A null or empty dataList, for example before the first load or after a JSON parse
            // error cleared it, ends in the single "no pantheons" cell in the last else branch.
            if (listOfMaps != null && listOfMaps.size()!=0) {
                Integer level = DalvalioApp.heroState.getInt("level");
                // Если у героя маленький уровень. то показываем ему что-то другое.
                if (level != null && level < 7) {
                    items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                        put("cell", "center_text");
                        put("value", getHostActivity().getString(R.string.pantheons_low_level));
                        put("click_disabled", 1);
                        put("c_type", R.layout.cell_center_text);
                    }}));
                    items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                        put("cell", "button");
                        put("type", "all_pantheons");
                        put("loc_id", R.string.all_pantheons);
                        put("c_type", R.layout.cell_button);
                    }}));
                } else {

                    // Counts groups so that only the first group's header carries the "hint" key
                    // that onHintClick needs.
                    Integer ind = 0;
                    for (Object obj: DalvalioApp.dataList) {
                        // Delays adding the header until the group's first pantheon with a numeric
                        // position, so a group with no such pantheon shows no header at all.
                        Boolean addedTitle = false;
                        Map<String, Object> group = (Map<String, Object>)obj;

                        final String groupName = (String)group.get("group_name");
                        final ArrayList<Map<String, Object>> pantheons = (ArrayList<Map<String, Object>>)group.get("pantheons");
                        final Map<String, Object> header;
                        if (ind == 0) {
                            header = Collections.unmodifiableMap(new HashMap<String, Object>() {{
                                put("cell", "header");
                                put("type", "string");
                                put("value", groupName);
                                put("c_type", R.layout.cell_header);
                                put("hint", "pantheons");
                            }});
                        } else {
                            header = Collections.unmodifiableMap(new HashMap<String, Object>() {{
                                put("cell", "header");
                                put("type", "string");
                                put("value", groupName);
                                put("c_type", R.layout.cell_header);
                            }});
                        }
                        ind++;

                        for (Map<String, Object> obj2 : pantheons) {

                            // Позиция не числом - сбрасываем сохранённые позиции.
                            if (obj2.get("position") instanceof String) {
                                clearCachedPositions((HashMap<String, Object>)obj2);
                                continue;
                            }

                            if (!addedTitle) {
                                addedTitle=true;
                                items.add(header);
                            }

                            final Map<String, Object> pantheon = obj2;

                            // The diff is stored next to the raw pantheon map inside the same
                            // cell.
                            final Integer diff = computePositionDiff((HashMap<String, Object>) obj2);

                            items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                                put("cell", "panth_cell");
                                put("type", "string");
                                put("object", pantheon);
                                put("diff", diff);
                            }}));

                        }
                    }

                    // Есть пантеоны или нет.
                    if (items.size()==0) {
                        items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                            put("cell", "center_text");
                            put("value", getHostActivity().getString(R.string.no_pantheons));
                            put("click_disabled", 1);
                            put("c_type", R.layout.cell_center_text);
                        }}));
                    } else
                    {
                        items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                            put("cell", "spacer");
                            put("type", "string");
                            put("value", " ");
                            put("c_type", R.layout.cell_spacer);
                        }}));
                    }

                    items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                        put("cell", "button");
                        put("type", "all_pantheons");
                        put("loc_id", R.string.all_pantheons);
                        put("c_type", R.layout.cell_button);
                    }}));
                    items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                        put("cell", "button");
                        put("type", "achievements");
                        put("loc_id", R.string.achievements);
                        put("c_type", R.layout.cell_button);
                    }}));
                }
            } else {
                items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell", "center_text");
                    put("value", getHostActivity().getString(R.string.no_pantheons));
                    put("click_disabled", 1);
                    put("c_type", R.layout.cell_center_text);
                }}));
            }
        }

    }



    /**
     * Writes -1 to the saved-position and last-position keys, the value computePositionDiff reads
     * as "nothing saved"; the date key is left as is, and a null id changes nothing.
     */
    private void clearCachedPositions(HashMap<String, Object> p) {

        Integer l = (Integer)p.get("id");

        if (l!=null) {
            String keyPos = String.format("p_l_%s_%d", DalvalioApp.heroState.getGodName(), l);
            String keyLast = String.format("p_ll_%s_%d", DalvalioApp.heroState.getGodName(), l);
            // Чистка.
            DalvalioApp.preferences.putInt(keyPos, -1);
            DalvalioApp.preferences.putInt(keyLast, -1);
        }

    }

    /**
     * Returns the change between the current position and the one before the last change, using
     * three stored values per pantheon. First sighting (saved pos -1): stores position 8 in both
     * keys with the current time, so the diff is 0. A later load reports 5: last becomes 8, pos
     * becomes 5, date is reset, and the diff is 5 - 8 = -3. Loads that still report 5 keep
     * returning -3 until more than 24 hours have passed since that change, then 0.
     */
    private Integer computePositionDiff(HashMap<String, Object> p) {

        Integer diff = new Integer(0);
        Integer id = (Integer)p.get("id");
        Integer position = (Integer)p.get("position");
        if (id!=null && position!=null) {
            String keyPos = String.format("p_l_%s_%d", DalvalioApp.heroState.getGodName(), id);
            // "%date" expands to the id followed by the letters "ate", so for id 12 this key ends
            // in "_12ate" and stays distinct from keyPos.
            String keyDate = String.format("p_l_%s_%date", DalvalioApp.heroState.getGodName(), id);
            String keyLast = String.format("p_ll_%s_%d", DalvalioApp.heroState.getGodName(), id);
            // Загрузка
            Integer pos = DalvalioApp.preferences.getInt(keyPos);
            Long date = DalvalioApp.preferences.getLong(keyDate);
            Integer lastPos = DalvalioApp.preferences.getInt(keyLast);
            Long curDate = new Date().getTime();
            // Сохранение.
            if (pos==-1) {
                // Первичное сохранение позиции.
                DalvalioApp.preferences.putInt(keyPos, position);
                DalvalioApp.preferences.putInt(keyLast, position);
                DalvalioApp.preferences.putLong(keyDate, curDate);

                pos=position;
                lastPos = position;
                date = curDate;
            }

            if (!pos.equals(position)) {
                // Позиция изменилась. нужно вычислить разницу.
                DalvalioApp.preferences.putLong(keyDate, curDate);
                DalvalioApp.preferences.putInt(keyPos, position);
                DalvalioApp.preferences.putInt(keyLast, pos);
                lastPos = pos;
                pos = position;
                date = curDate;
            }

            // 24*3600*1000 is 86,400,000 ms; the diff is shown only within a day of the last
            // recorded change.
            if (date!=-1 && curDate-date>24*3600*1000) {
                // Прошло больше 24 часов.
                diff = 0;
            } else {
                // A positive diff means the number got larger since the previous saved position.
                diff = pos - lastPos;
            }
        }

        return diff;

    }

    private void fetchPantheons() {
        // Passing this as the callbacks routes loader creation to onCreateLoader and the result to
        // onLoadFinished.
        startLoader(loaderId, null, this);
    }


    /** shows hint screen **/
    @Override
    public void onHintClick(Map obj) {
        // Ignores clicks on cells without a "hint" key; in this list only the first group header
        // has one, with the value "pantheons".
        if ((obj == null) || ((obj != null) && (obj.get("hint") == null))) { return; }
        String hinttag = (String)obj.get("hint");
        requestHint(hinttag);
    }

    @Override
    protected void loadItems() {
        // Loading is not started here; the method only registers a receiver in the receiver field
        // so that later "update_pantheons" broadcasts trigger a reload.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Repeats the filter's action check before refreshing.
                if (intent.getAction().equals("update_pantheons")) {
                    PantheonsFragment.refreshFromReceiver(PantheonsFragment.this);
                }
            }
        };
        LocalBroadcastManager.getInstance(getHostActivity()).registerReceiver(receiver, new IntentFilter("update_pantheons"));
    }

    @Override
    public void onLoaderReset(Loader<HashMap> loader) {
        // не очищаем данные
    }

    @Override
    public void onLoadFinished(Loader<HashMap> loader, HashMap data) {

        // Only a non-null response whose "status" is "success" updates the data and calls
        // reloadData; null data, a missing response or any other status changes nothing.
        if (data!=null) {

            JSONObject resp = (JSONObject)data.get("response");

            if (resp!=null) {

                String status = resp.optString("status");

                if (status.equals("success")) {

                    // With no "groups" key the previous dataList stays, but reloadData still runs.
                    if (resp.has("groups")) {
                        try {
                            DalvalioApp.dataList = JsonConverter.toList(resp.getJSONArray("groups"));
                            DalvalioApp.lastUpdated = new Date();
                        } catch (JSONException ex) {
                            // Clearing both values together means the next onActivityCreated sees
                            // a null dataList and fetches again before it reads lastUpdated.
                            DalvalioApp.lastUpdated = null;
                            DalvalioApp.dataList = null;
                        }
                    }

                    reloadData();

                }

            }

        }

        // Sent whatever the outcome, so listeners learn the load ended even when nothing was
        // updated.
        Intent intent = new Intent("async_update_completed");
        LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(intent);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Group 4 is the only group addContextMenuItems uses; items from other groups return false
        // and are left unhandled here.
        if(item.getGroupId() != 4){
            return false;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Сразу при создании фрагмента - загрузка пантеонов.
     */
    @Override
    public void onActivityCreated(Bundle savedState) {

        super.onActivityCreated(savedState);

        Date ncurrent = new Date();
        // The null check comes first so lastUpdated is read only when data exists; 10*60*1000 is
        // 600,000 ms, so data shared from an earlier load is reused for up to ten minutes.
        if ((DalvalioApp.dataList == null) ||
                (ncurrent.getTime() - DalvalioApp.lastUpdated.getTime() > 10*60*1000))  // не чаще раза в 10 минут
        {
            fetchPantheons();
        }
    }

    @Override
    public void onCellClick(View view, int position, Map obj) {
        // blockType is null for cells built without a "type" key, such as the low-level message,
        // hence the null check in the last branch.
        String cellType = (String)obj.get("cell");
        String blockType = (String)obj.get("type");

        if (cellType.equals("panth_cell")) {

            // Это клик по пантеону.
            String lnk = (String)((Map<String, Object>)obj.get("object")).get("l");
            GVBrowser.launchBrowserWithPath(view.getContext(), AppConfig.getHost(), String.format("/pantheon/show/%s", lnk));

        } else if (cellType.equals("button")){

            String type = (String)obj.get("type");

            if (type.equals("all_pantheons")) {
                // Клик по кнопке "Все пантеоны"
                GVBrowser.launchBrowserWithPath(view.getContext(), AppConfig.getHost(), "/pantheon");
            } else if (type.equals("achievements")) {
                // Клик по кнопке "Достижения"
                String godname = DalvalioApp.heroState.getString2("godname");
                // Opens the god page with the "achs" query for the god name read from the hero
                // state.
                GVBrowser.openGodPageWithQuery(view.getContext(), godname, "achs");
            }

        } else if (blockType != null && blockType.equals("finish_reg")) {

            GVBrowser.launchBrowserWithPath(getHostActivity(), AppConfig.getHost(), "/login/register_finish");

        }
    }

    @Override
    public void onRefresh() {
        fetchPantheons();
    }

    @Override
    public Loader<HashMap> onCreateLoader(int id, Bundle args) {

        // The background task wraps the response, which may be null, under "response", the key
        // onLoadFinished reads.
        Loader<HashMap> loader = new AsyncTaskLoader<HashMap> (getHostActivity()) {
            @Override
            public HashMap loadInBackground() {
                JSONObject response =  MobApi.getPantheonPos();
                HashMap map = new HashMap();
                map.put("response", response);
                return map;
            }
        };

        // forceLoad starts the request right away instead of waiting for a content change.
        loader.forceLoad();
        return loader;
    }

    @Override
    public void addContextMenuItems(ContextMenu menu, int position) {
        // Keeps the pressed cell in filter; only pantheon cells get menu entries, with ids 0, 21
        // and 1 in group 4, the group onContextItemSelected accepts.
        filter = items.get(position);
        String cellType = (String)filter.get("cell");

        if (cellType.equals("panth_cell")) {
            menu.add(4, 0, 0, getText(R.string.menu_open));
            menu.add(4, 21, 0, getText(R.string.menu_share));
            menu.add(4, 1, 0, getText(R.string.menu_copy_link));
        }
    }

    @Override
    public Boolean usesSwipeRefresh() {
        // Turns on pull-to-refresh, which onRefresh answers by starting a new server load.
        return true;
    }
}
