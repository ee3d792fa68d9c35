/*
 * Builds the hero statistics list, turns taps and context-menu choices on its rows into browser
 * pages, dialogs or server commands, and shows the server's answers. prepareItems reads the shared
 * DalvalioApp.heroState and fills the inherited items list with one unmodifiable map per row. A
 * local "hero_update" broadcast rebuilds that list and refreshes the adapter. Server work runs
 * through a loader: a request method or click puts a "cmd" string in a Bundle, onCreateLoader runs
 * the matching MobApi call in the background, and onLoadFinished either shows a toast or posts a
 * Message to StatsHandler, which opens the result dialog. The progressDialog field is shared
 * across these steps: a click sets it before starting a load, and either onLoadFinished or the
 * handler dismisses and clears it.
 */
package ru.dalvalio.android4.base.fragments;

import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.achievements.CellAdapter;
import app.achievements.R;
import app.achievements.AppConfig;
import app.achievements.DalvalioApp;
import app.achievements.MobApi;

import app.util.AppHelpers;
import app.util.Toaster;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalvalio.android4.base.activities.GVBrowser;
import ru.dalvalio.android4.base.activities.SettingsActivity;
import ru.dalvalio.android4.base.dialogs.BossDialogFragment;
import ru.dalvalio.android4.base.dialogs.ProgressDialogFragment;
import ru.dalvalio.android4.base.dialogs.UpgradesDialogFragment;
import ru.dalvalio.android4.base.dialogs.WrdDmapDialogFragment;
import ru.dalvalio.android4.base.dialogs.RelicsDialog;
import ru.dalvalio.android4.base.dialogs.HeatActionsDialog;
import ru.dalvalio.android4.base.dialogs.OrdersDialog;
import ru.dalvalio.android4.base.dialogs.PetsDialog;
import ru.dalvalio.android4.base.dialogs.ShopNameDialog;
import ru.dalvalio.android4.base.dialogs.MottoFragment;
import ru.dalvalio.android4.base.dialogs.ArkNameFragment;
import ru.dalvalio.android4.base.dialogs.PetNameDialog;
import ru.dalvalio.android4.base.dialogs.DuelsHistoryDialog;

/**
 * Acts as the loader callback for its own commands. Every load result is a HashMap with the keys
 * "cmd" and "response", where "response" is the JSONObject from MobApi, or null when the command
 * matched no branch in onCreateLoader.
 */
public class StatsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<HashMap> {

    /**
     * Holds the progress dialog shown while a winloss, trader_orders, load_lab, load_dmap or
     * load_upg load runs, and is null when none is open. Whichever of onLoadFinished or
     * StatsHandler closes it also resets it to null, so the other path skips the close instead of
     * repeating it.
     */
    public ProgressDialogFragment progressDialog;
    protected String statsKey = "stats";
    /**
     * Created with the fragment, so its messages are handled on the looper of the thread that
     * constructed this fragment. It keeps only a weak reference to the fragment, so queued
     * messages do not keep the fragment alive.
     */
    StatsHandler handler = new StatsHandler(this);

    @Override
    protected void prepareItems() {
        // A new list is built on every call, so the receiver in loadItems can hand the whole list
        // to the adapter. Rows appear in the order they are added here. Each row has at least
        // "cell", which the click and menu handlers match on, and "type". Optional keys include
        // "value", "loc_id" (a string resource used in place of a value), "c_type" (the cell
        // layout), "details", "hint" and "progress".
        items = new ArrayList<>();
        // The finish-registration row is added first only when DMO is on. Its "type" of
        // "finish_reg" is what onCellClick matches to open the registration page.
        if (DalvalioApp.heroState.isDmoOn()) {
            items.add(Collections.unmodifiableMap(new HashMap() {{
                put("cell", "center_italic");
                put("type", "finish_reg");
                put("loc_id", R.string.finishRegText);
                put("c_type", CellAdapter.CELL_TYPE_46);
            }}));
        }
        // The header row carries this listener, and onCellClick also opens settings for the same
        // "header_hero_stats" cell, so either route reaches openSettings.
        final View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings(v);
            }
        };
        items.add(Collections.unmodifiableMap(new HashMap() {{
            put("cell", "header_hero_stats");
            put("type", "string");
            put("loc_id", R.string.heroStatsHeader);
            put("c_type", CellAdapter.CELL_TYPE_44);
            put("listener", click);
        }}));
        // The godname row is marked with details true. Tapping it opens the god page in
        // onCellClick, and its context menu gets the extra entry 31.
        final String godname = DalvalioApp.heroState.getString("godname");
        items.add(Collections.unmodifiableMap(new HashMap() {{
            put("cell", "godname");
            put("type", "string");
            put("details", true);
            put("value", godname);
        }}));
        final String name = DalvalioApp.heroState.getString("name");
        items.add(Collections.unmodifiableMap(new HashMap() {{
            put("cell", "name");
            put("type", "string");
            put("value", name);
        }}));
        final String age_str = DalvalioApp.heroState.getString("age_str");
        items.add(Collections.unmodifiableMap(new HashMap() {{
            put("cell", "age_str");
            put("type", "string");
            put("value", age_str);
        }}));
        // level is read once and reused as a gate. Both the motto row here and the arena win/loss
        // row further down are added only when level is 7 or more, so a null level hides both.
        final Integer level = DalvalioApp.heroState.getInt("level");
        //hero
        if (level != null && level >= 7) {
            // motto
            final String motto = DalvalioApp.heroState.getString("motto");
            items.add(Collections.unmodifiableMap(new HashMap() {{
                put("cell", "motto");
                put("type", "string");
                put("details", true);
                put("value", motto);
            }}));
        }
        // Optional rows such as alignment and clan are left out entirely when their value is null
        // or empty, rather than shown blank.
        final String alignment = DalvalioApp.heroState.getString("alignment");
        if (alignment != null && alignment.length() > 0) {
            items.add(Collections.unmodifiableMap(new HashMap() {{
                put("cell", "alignment");
                put("type", "string");
                put("value", alignment);
                put("hint", "alignment");
            }}));
        }
        final String guild_name = DalvalioApp.heroState.getClan();
        if (guild_name != null && guild_name.length() > 0) {
            final String guild_position = DalvalioApp.heroState.getString("clan_position");
            // The clan row shows the guild name followed by the position in parentheses, for
            // example "Wolves (leader)". The same name is used for the guild page in onCellClick
            // and in the context menu.
            final String clan_string = String.format("%s (%s)", guild_name, guild_position);
            items.add(Collections.unmodifiableMap(new HashMap() {{
                put("cell", "clan");
                put("type", "string");
                put("details", true);
                put("value", clan_string);
                put("hint", "guild");
            }}));
        }
        Integer bricks_cnt = DalvalioApp.heroState.getInt("bricks_cnt");
        // The brick count is stored in tenths of a percent and shown only while it is strictly
        // between 0 and 1000. For example, 537 becomes "53.7%", and 1000 or more hides the row.
        if (bricks_cnt != null && bricks_cnt > 0 && bricks_cnt < 1000) {
            final String bricks_str = String.format("%.1f%%", (double) bricks_cnt / 10);
            items.add(Collections.unmodifiableMap(new HashMap() {{
                put("cell", "bricks_cnt");
                put("type", "string");
                put("value", bricks_str);
                put("hint", "bricks_cnt");
            }}));
        }
        final Integer exp_progress = DalvalioApp.heroState.getInt("exp_progress");
        // The level row pairs the level with experience progress, so level 12 at 40 percent reads
        // "12 (40%)". The same exp_progress value drives the row's progress bar, and the caption
        // comes from getStatLabel.
        final String level_string = String.format("%d (%d%%)", level, exp_progress);
        final String level_title = DalvalioApp.heroState.getStatLabel("level");
        items.add(Collections.unmodifiableMap(new HashMap() {{
            put("cell", "level_progress");
            put("type", "string");
            put("c_type", CellAdapter.CELL_TYPE_1);
            put("value", level_string);
            put("progress", exp_progress);
            put("title", level_title);
            put("hint", "level");
        }}));
        //hero
        final Integer quests_completed = DalvalioApp.heroState.getInt("quests_completed");
        final Integer quest_progress = DalvalioApp.heroState.getInt("quest_progress");
        final String quest_title_string = getLocalizedString(R.string.questTitle);
        // The quest counter is formatted from the questCountFormat resource. The progress text
        // uses the raw quest_progress, while the bar uses quest_progress_value, which falls back
        // to 0 when the progress is null.
        final String quest_count_string = String.format(getLocalizedString(R.string.questCountFormat), quests_completed);
        final String quest_progress_string = String.format("%s (%d%%)", DalvalioApp.heroState.getString("quest"), quest_progress);
        final Integer quest_progress_value = quest_progress != null ? quest_progress : 0;
        items.add(Collections.unmodifiableMap(new HashMap() {{
            put("cell", "quest");
            put("type", "string");
            put("c_type", CellAdapter.CELL_TYPE_19);
            put("title", quest_title_string);
            put("value", quest_progress_string);
            put("quest_num", quest_count_string);
            put("progress", quest_progress_value);
            put("t_ref", "q_ref");
            put("hint", "quest");
        }}));
        // The side-quest row reads secondQuests by position: index 0 is the job text, index 1 its
        // Integer progress and index 2 the title. For example, entries "Collect herbs", 30 and a
        // title give the value "Collect herbs (30%)". Once the list is non-empty it must hold at
        // least three entries, and secondQuestText supplies the counter line.
        if (DalvalioApp.heroState.secondQuests != null && DalvalioApp.heroState.secondQuests.size() > 0) {
            final String squest_title_string = (String) DalvalioApp.heroState.secondQuests.get(2);
            final String sjob_count_string = DalvalioApp.heroState.secondQuestText;
            final Integer squest_job_progress = (Integer) DalvalioApp.heroState.secondQuests.get(1);
            final String squest_progress_string = String.format("%s (%d%%)", (String) DalvalioApp.heroState.secondQuests.get(0), squest_job_progress);
            items.add(Collections.unmodifiableMap(new HashMap() {{
                put("cell", "side_quest");
                put("type", "string");
                put("c_type", CellAdapter.CELL_TYPE_19);
                put("title", squest_title_string);
                put("value", squest_progress_string);
                put("quest_num", sjob_count_string);
                put("progress", squest_job_progress);
                put("hint", "side_job");
            }}));
        }
        final String aura_name = DalvalioApp.heroState.getString("aura_name");
        // The aura row has no value of its own, and the literal text "null" counts as no aura.
        // Tapping the row builds a page path from aura_name in onCellClick.
        if (aura_name != null && aura_name.length() > 0 && !aura_name.equals("null")) {
            items.add(Collections.unmodifiableMap(new HashMap() {{
                put("cell", "aura");
                put("type", "string");
                put("hint", "aura");
            }}));
        }
        // wood_cnt and ark_completed_at decide rows in three places: the progress row here, the
        // pet section (a count of 1000 or more opens it) and the ark section. mf_at stays null
        // unless wood_cnt is above zero, because it is only read inside this branch.
        Integer wood_cnt = DalvalioApp.heroState.getInt("wood_cnt");
        final String ark_completed_at = DalvalioApp.heroState.getString("ark_completed_at");
        String mf_at = null;
        if (wood_cnt != null && wood_cnt > 0) {
            // Wood uses the same tenths-of-percent scale as bricks, so 250 becomes "25.0%". While
            // ark_completed_at is null the row sits here with a hint. Once it is set, the row
            // appears in the ark section instead.
            final String wood_str = String.format("%.1f%%", (double) wood_cnt / 10);
            if (ark_completed_at == null) {
                items.add(Collections.unmodifiableMap(new HashMap() {{
                    put("cell", "wood");
                    put("type", "string");
                    put("value", wood_str);
                    put("hint", "wood");
                }}));
            }
            mf_at = DalvalioApp.heroState.getString("mf_at");
            // The pair counts from ark_m and ark_f appear only while mf_at is null, empty or the
            // text "null", and only when at least one count is above zero. The format resource
            // receives the male count first and the female count second. Once mf_at holds other
            // text, the lab button below appears instead.
            if (mf_at == null || mf_at.length() == 0 || mf_at.equals("null")) {
                Integer arkMaleCount = DalvalioApp.heroState.getInt("ark_m");
                Integer arkFemaleCount = DalvalioApp.heroState.getInt("ark_f");
                if (arkMaleCount != null && arkFemaleCount != null && (arkMaleCount > 0 || arkFemaleCount > 0)) {
                    final String mf_str = String.format(DalvalioApp.getContext().getString(R.string.arkMfFormat),
                            arkMaleCount, arkFemaleCount);
                    items.add(Collections.unmodifiableMap(new HashMap() {{
                        put("cell", "ark_mf");
                        put("type", "string");
                        put("value", mf_str);
                        put("hint", "ark_pairs");
                    }}));
                }
            }
        }
        String book_at = DalvalioApp.heroState.getString("book_at");
        String wrd = DalvalioApp.heroState.getString("wrd");
        // The wrd row and the show_dnmap button below both depend on book_at. The row shows while
        // book_at is null, and the button appears once book_at holds anything but the text "null".
        if (wrd != null && wrd.length() > 0 && book_at == null) {
            items.add(Collections.unmodifiableMap(new HashMap() {{
                put("cell", "wrd");
                put("type", "string");
                put("value", wrd);
                put("hint", "words");
            }}));
        }
        String sl = DalvalioApp.heroState.getString("sl");
        String souls_at = DalvalioApp.heroState.getString("souls_at");
        // The sl row shows only until souls_at is set. The separate sl button further down is
        // added whenever sl is non-empty. The upgrades button appears once souls_at holds a value
        // other than "null".
        if (sl != null && sl.length() > 0 && (souls_at == null || souls_at.length() == 0)) {
            items.add(Collections.unmodifiableMap(new HashMap() {{
                put("cell", "sl");
                put("type", "string");
                put("details", true);
                put("value", sl);
                put("hint", "souls_prct");
            }}));
        }
        String relic = DalvalioApp.heroState.getString("rl");
        String rl_at = DalvalioApp.heroState.getString("rl_at");
        // The relic row is hidden once rl_at has any text. Its details flag is set to false,
        // unlike the detail rows above it.
        if (relic != null && relic.length() > 0 && (rl_at == null || rl_at.length() == 0)) {
            items.add(Collections.unmodifiableMap(new HashMap() {{
                put("cell", "rl");
                put("type", "string");
                put("details", false);
                put("value", relic);
                put("hint", "relic");
            }}));
        }
        String retirement = DalvalioApp.heroState.getString("retirement");
        if (retirement != null && retirement.length() > 0) {
            items.add(Collections.unmodifiableMap(new HashMap() {{
                put("cell", "retirement");
                put("type", "string");
                put("value", retirement);
                put("hint", "retirement");
            }}));
        }
        // gold is unboxed into a primitive int, so getInt has to return a non-null value for this
        // key. The row takes its caption from the goldLabel resource.
        final int gold = DalvalioApp.heroState.getInt("gold");
        items.add(Collections.unmodifiableMap(new HashMap() {{
            put("loc_id", R.string.goldLabel);
            put("cell", "gold");
            put("type", "string");
            put("value", String.valueOf(gold));
        }}));
        //arena
        final Integer arena_won = DalvalioApp.heroState.getInt("arena_won");
        final Integer arena_lost = DalvalioApp.heroState.getInt("arena_lost");
        if (level != null && level >= 7) {
            // Win/loss reads as "won / lost", for example "14 / 3". This "winlost" cell is the one
            // onCellClick uses to load the duel history, and the context menu uses it for its
            // last-fight entry.
            final String arena_str = String.format("%d / %d", arena_won, arena_lost);
            items.add(Collections.unmodifiableMap(new HashMap() {{
                put("cell", "winlost");
                put("type", "string");
                put("details", true);
                put("value", arena_str);
                put("hint", "arena_wl");
            }}));
        }
        final Integer monsters_killed = DalvalioApp.heroState.getInt("monsters_killed");
        items.add(Collections.unmodifiableMap(new HashMap() {{
            put("cell", "monsters_killed");
            put("type", "integer");
            put("value", monsters_killed);
        }}));
        final Integer death_count = DalvalioApp.heroState.getInt("death_count");
        items.add(Collections.unmodifiableMap(new HashMap() {{
            put("cell", "death_count");
            put("type", "integer");
            put("value", death_count);
        }}));
        //buttons
        if (mf_at != null && !mf_at.equals("null")) {
            // The lab, souls and upgrades buttons each add the same marker suffix to their caption
            // when their flag (n_l, n_r or n_a) equals 1. Otherwise they show the plain localized
            // caption.
            final String lab_title_string = getLocalizedString(R.string.labButton);
            String labText = lab_title_string;
            final Boolean labUpdated = DalvalioApp.heroState.getInt("n_l") == 1;
            if (labUpdated)
                labText = String.format("%s \uD83C\uDD95", lab_title_string);
            final String finalLabText = labText;
            items.add(Collections.unmodifiableMap(new HashMap() {{
                put("cell", "button");
                put("type", "show_lab");
                put("value", finalLabText);
                put("c_type", CellAdapter.CELL_TYPE_10);
            }}));
        }
        if (book_at != null && !book_at.equals("null")) {
            items.add(Collections.unmodifiableMap(new HashMap() {{
                put("cell", "button");
                put("type", "show_dnmap");
                put("loc_id", R.string.dnmapButton);
                put("c_type", CellAdapter.CELL_TYPE_10);
            }}));
        }
        if (sl != null && sl.length() > 0) {
            final String souls_title_string = getLocalizedString(R.string.soulsButton);
            String soulsText = souls_title_string;
            final Boolean soulsUpdated = DalvalioApp.heroState.getInt("n_r") == 1;
            if (soulsUpdated)
                soulsText = String.format("%s \uD83C\uDD95", souls_title_string);
            final String finalSoulsText = soulsText;
            items.add(Collections.unmodifiableMap(new HashMap() {{
                put("cell", "button");
                put("type", "sl");
                put("value", finalSoulsText);
                put("c_type", CellAdapter.CELL_TYPE_10);
            }}));
        }
        if (souls_at != null && !souls_at.equals("null")) {
            String upgradesText = getLocalizedString(R.string.upgradesButton);
            final Boolean upgradesUpdated = DalvalioApp.heroState.getInt("n_a") == 1;
            if (upgradesUpdated)
                upgradesText = String.format("%s \uD83C\uDD95", upgradesText);
            final String finalUpgradesText = upgradesText;
            items.add(Collections.unmodifiableMap(new HashMap() {{
                put("cell", "button");
                put("type", "show_upg");
                put("value", finalUpgradesText);
                put("c_type", CellAdapter.CELL_TYPE_10);
            }}));
        }
        final String pet_name = DalvalioApp.heroState.getString("pet_name");
        final Boolean hasPet = DalvalioApp.heroState.getFlag("has_pet");
        // The pet section opens either when the hero has a pet or when wood_cnt reaches 1000. With
        // wood but no pet, the header is followed only by the no-pet text, because pet details
        // need has_pet and a non-empty pet_name.
        if ((hasPet != null && hasPet == true) || (wood_cnt != null && wood_cnt >= 1000)) {
            items.add(Collections.unmodifiableMap(new HashMap() {{
                put("cell", "header");
                put("type", "string");
                put("loc_id", R.string.petHeader);
                put("c_type", CellAdapter.CELL_TYPE_3);
                put("hint", "pet");
            }}));
            Boolean showPetInfo = false;
            if (hasPet != null && hasPet && pet_name != null && pet_name.length() > 0) {
                showPetInfo = true;
                final String pet_rename = DalvalioApp.heroState.getString("pet_rename");
                // pet_rename is compared with the text "true". When it matches, the name row
                // becomes a "pet_rename" cell that onCellClick answers with the rename dialog.
                // Otherwise it is a plain "pet_name" row.
                if (pet_rename != null && pet_rename.equals("true")) {
                    items.add(Collections.unmodifiableMap(new HashMap() {{
                        put("cell", "pet_rename");
                        put("type", "string");
                        put("details", true);
                        put("value", pet_name);
                    }}));
                } else {
                    items.add(Collections.unmodifiableMap(new HashMap() {{
                        put("cell", "pet_name");
                        put("type", "string");
                        put("value", pet_name);
                    }}));
                }
                final String pet_class = DalvalioApp.heroState.getString("pet_class");
                items.add(Collections.unmodifiableMap(new HashMap() {{
                    put("cell", "pet_class");
                    put("type", "string");
                    put("details", true);
                    put("value", pet_class);
                }}));
                final Integer pet_level = DalvalioApp.heroState.getInt("pet_level");
                // A pet_level of -1 hides the level row. The comparison unboxes pet_level, so it
                // must be non-null whenever the pet details are built.
                if (pet_level != -1) {
                    items.add(Collections.unmodifiableMap(new HashMap() {{
                        put("cell", "pet_level");
                        put("type", "integer");
                        put("value", pet_level);
                    }}));
                }
                final String pet_birthday_string = DalvalioApp.heroState.getString("pet_birthday_string");
                items.add(Collections.unmodifiableMap(new HashMap() {{
                    put("cell", "pet_birthday_string");
                    put("type", "string");
                    put("value", pet_birthday_string);
                }}));
                final String pet_is_dead_str = DalvalioApp.heroState.getString("pet_is_dead_str");
                // The death text is added only while pet_is_dead_str is non-empty, and the respawn
                // line below it only while pet_rc is also non-empty. The respawn line is a
                // centered cell marked click_disabled.
                if (pet_is_dead_str != null && pet_is_dead_str.length() > 0) {
                    items.add(Collections.unmodifiableMap(new HashMap() {{
                        put("cell", "pet_is_dead_str");
                        put("type", "string");
                        put("value", pet_is_dead_str);
                    }}));
                    final String pet_respawn_str = DalvalioApp.heroState.getString("pet_rc");
                    if (pet_respawn_str != null && pet_respawn_str.length() > 0) {
                        items.add(Collections.unmodifiableMap(new HashMap() {{
                            put("cell", "center_text");
                            put("type", "string");
                            put("value", pet_respawn_str);
                            put("c_type", CellAdapter.CELL_TYPE_13);
                            put("click_disabled", 1);
                        }}));
                    }
                }
            }
            // With wood at 1000 or more and a pet, the store button is offered only when a_cmd is
            // not true and the pet list is shorter than pets_max. For example, 2 pets with
            // pets_max 3 shows it, and a null pets_max hides it. Without a pet, the no-pet text is
            // shown instead.
            if (wood_cnt != null && wood_cnt >= 1000) {
                if (hasPet != null && hasPet) {
                    final Boolean aCmd = DalvalioApp.heroState.getFlag("a_cmd");
                    if (aCmd == null || aCmd != true) {
                        final Integer pets_max = DalvalioApp.heroState.getInt("pets_max");
                        if (pets_max != null && DalvalioApp.heroState.pets.size() < pets_max)
                            items.add(Collections.unmodifiableMap(new HashMap() {{
                                put("cell", "button");
                                put("type", "pet_store");
                                put("loc_id", R.string.petStoreButton);
                                put("c_type", CellAdapter.CELL_TYPE_10);
                            }}));
                    }
                } else if (!showPetInfo) items.add(Collections.unmodifiableMap(new HashMap() {{
                    put("cell", "center_text");
                    put("type", "string");
                    put("loc_id", R.string.petNoPetText);
                    put("c_type", CellAdapter.CELL_TYPE_13);
                    put("click_disabled", 1);
                }}));
            }
        }
        // ark stats
        if (ark_completed_at != null && ark_completed_at.length() > 0) {
            // The ark section exists only once ark_completed_at is non-empty. Its name line and
            // rename button both require souls_at to be set. A non-empty ark_name gives the
            // formatted name row and an empty one gives the "ark_rename" button, so at most one of
            // the two appears.
            items.add(Collections.unmodifiableMap(new HashMap() {{
                put("cell", "header");
                put("type", "string");
                put("loc_id", R.string.arkHeader);
                put("c_type", CellAdapter.CELL_TYPE_3);
            }}));
            String ark_name = DalvalioApp.heroState.getString("ark_name");
            boolean showArkInfo = false;
            if (souls_at != null && souls_at.length() > 0)
                showArkInfo = true;
            if (showArkInfo && ark_name != null && ark_name.length() > 0) {
                final String ark_format_string = getLocalizedString(R.string.arkNameFormat);
                final String ark_name_str = String.format(ark_format_string, ark_name);
                items.add(Collections.unmodifiableMap(new HashMap() {{
                    put("cell", "ark_name");
                    put("type", "string");
                    put("value", ark_name_str);
                }}));
            }
            // In the ark section the wood row repeats the same tenths-of-percent value but carries
            // no hint, so tapping its hint requests nothing.
            if (wood_cnt != null && wood_cnt > 0) {
                final String wood_str = String.format("%.1f%%", (double) wood_cnt / 10);
                items.add(Collections.unmodifiableMap(new HashMap() {{
                    put("cell", "wood");
                    put("type", "string");
                    put("value", wood_str);
                }}));
            }
            final String rt_cnt = DalvalioApp.heroState.getString("rt_cnt");
            if (rt_cnt != null && rt_cnt.length() > 0) {
                items.add(Collections.unmodifiableMap(new HashMap() {{
                    put("cell", "rt_cnt");
                    put("type", "string");
                    put("value", rt_cnt);
                }}));
            }
            items.add(Collections.unmodifiableMap(new HashMap() {{
                put("cell", "button");
                put("type", "show_pets");
                put("loc_id", R.string.showPetsButton);
                put("c_type", CellAdapter.CELL_TYPE_10);
            }}));
            // When a_cmd is true, a disabled-style cell is added under the pets button. The same
            // flag also hides the pet store button in the pet section.
            final Boolean aCmd = DalvalioApp.heroState.getFlag("a_cmd");
            if (aCmd != null && aCmd == true) {
                items.add(Collections.unmodifiableMap(new HashMap() {{
                    put("cell", "disabled_button");
                    put("type", "");
                    put("loc_id", R.string.commandDisabledText);
                    put("c_type", CellAdapter.CELL_TYPE_11);
                }}));
            }
            if (showArkInfo && (ark_name == null || ark_name.length() == 0))
                items.add(Collections.unmodifiableMap(new HashMap() {{
                    put("cell", "button");
                    put("type", "ark_rename");
                    put("loc_id", R.string.arkRenameButton);
                    put("c_type", CellAdapter.CELL_TYPE_10);
                }}));
        }
        // trader stats
        final Boolean traderAvailable = DalvalioApp.heroState.getFlag("trader_av");
        // The shop section appears only when trader_av is true. shop_name is placed into the
        // shopNameFormat resource, and a shop_rename of "true" turns the name row into a rename
        // cell that opens ShopNameDialog.
        if (traderAvailable != null && traderAvailable == true) {
            items.add(Collections.unmodifiableMap(new HashMap() {{
                put("cell", "header");
                put("type", "string");
                put("loc_id", R.string.shopHeader);
                put("c_type", CellAdapter.CELL_TYPE_3);
                put("hint", "shop");
            }}));
            CharSequence sequence = DalvalioApp.getContext().getString(R.string.shopNameFormat);
            final String trader_name_format = sequence.toString();
            final String trader_name_string = DalvalioApp.heroState.getString("shop_name");
            final String trader_name_str = String.format(trader_name_format, trader_name_string);
            final String shop_rename = DalvalioApp.heroState.getString("shop_rename");
            if (shop_rename != null && shop_rename.equals("true")) {
                items.add(Collections.unmodifiableMap(new HashMap() {{
                    put("cell", "shop_rename");
                    put("type", "string");
                    put("details", true);
                    put("value", trader_name_str);
                }}));
            } else {
                items.add(Collections.unmodifiableMap(new HashMap() {{
                    put("cell", "shop_name");
                    put("type", "string");
                    put("value", trader_name_str);
                }}));
            }
            final Integer t_level = DalvalioApp.heroState.getInt("t_level");
            final Integer t_level_pr = DalvalioApp.heroState.getInt("t_level_pr");
            // The trader level row reads as level and percent, so level 3 at 75 gives "3 (75%)".
            // t_level_pr also drives the progress bar, and the caption comes from getStatLabel,
            // like the hero level row.
            final String t_level_str = String.format("%d (%d%%)", t_level, t_level_pr);
            final String t_level_title = DalvalioApp.heroState.getStatLabel("t_level");
            items.add(Collections.unmodifiableMap(new HashMap() {{
                put("cell", "progress");
                put("type", "string");
                put("c_type", CellAdapter.CELL_TYPE_1);
                put("value", t_level_str);
                put("progress", t_level_pr);
                put("title", t_level_title);
            }}));
            // t_cmd picks one action row: 1 gives the send_to_shop button, 2 the leave_shop
            // button, and any other value a centered not-started note. Both buttons ask for
            // confirmation in onCellClick before their request method starts the loader.
            final int t_cmd = DalvalioApp.heroState.getInt("t_cmd");
            if (t_cmd == 1) {
                items.add(Collections.unmodifiableMap(new HashMap() {{
                    put("cell", "button");
                    put("type", "send_to_shop");
                    put("loc_id", R.string.sendToShopButton);
                    put("c_type", CellAdapter.CELL_TYPE_10);
                }}));
            } else if (t_cmd == 2) {
                items.add(Collections.unmodifiableMap(new HashMap() {{
                    put("cell", "button");
                    put("type", "leave_shop");
                    put("loc_id", R.string.leaveShopButton);
                    put("c_type", CellAdapter.CELL_TYPE_10);
                }}));
            } else {
                items.add(Collections.unmodifiableMap(new HashMap() {{
                    put("cell", "center_text");
                    put("type", "string");
                    put("loc_id", R.string.shopNotStartedText);
                    put("c_type", CellAdapter.CELL_TYPE_13);
                    put("click_disabled", 1);
                }}));
            }
            items.add(Collections.unmodifiableMap(new HashMap() {{
                put("cell", "button");
                put("type", "view_orders");
                put("loc_id", R.string.viewOrdersButton);
                put("c_type", CellAdapter.CELL_TYPE_10);
            }}));
            // The relics button takes its caption directly from rl_t rather than from a resource,
            // and is added only when that text is non-empty.
            final String rl_t = DalvalioApp.heroState.getString("rl_t");
            if (rl_t != null && rl_t.length() > 0) {
                items.add(Collections.unmodifiableMap(new HashMap() {{
                    put("cell", "button");
                    put("type", "open_relics");
                    put("value", rl_t);
                    put("c_type", CellAdapter.CELL_TYPE_10);
                }}));
            }
        }
        // skills
        final int skills_count = DalvalioApp.heroState.skills.size();
        // Each skill map is stored as is under "object" in its own row, so the cell layout reads
        // the skill's fields itself. With no skills, the header is skipped too.
        if (skills_count > 0) {
            items.add(Collections.unmodifiableMap(new HashMap() {{
                put("cell", "header");
                put("type", "string");
                put("loc_id", R.string.skillsHeader);
                put("c_type", CellAdapter.CELL_TYPE_3);
                put("hint", "skills");
            }}));
            for (Integer i = 0; i < skills_count; i++) {
                final Map skillItem = (Map) DalvalioApp.heroState.skills.get(i);
                items.add(Collections.unmodifiableMap(new HashMap() {{
                    put("cell", "skill_cell");
                    put("type", "string");
                    put("object", skillItem);
                    put("c_type", CellAdapter.CELL_TYPE_5);
                }}));
            }
        }
        // The footer is always the last row, after every optional section.
        final String footer = getResources().getString(R.string.footerText);
        items.add(Collections.unmodifiableMap(new HashMap() {{
            put("cell", "footer");
            put("type", "string");
            put("value", footer);
            put("c_type", CellAdapter.CELL_TYPE_16);
        }}));
    }

    /**
     * Only rows that carry a "hint" key request a hint, and the key's value, such as "level" or
     * "quest", is passed on as the hint name. A null item or a row without a hint does nothing.
     */
    @Override
    public void onHintClick(Map item) {
        if (item == null)
            return;
        if (item.get("hint") != null) {
            requestHint((String) item.get("hint"));
        }
    }

    @Override
    protected void loadItems() {
        // Each call creates and registers a new receiver with the local broadcast manager,
        // filtered to the "hero_update" action. An intent extra counts as present when it is
        // anything other than the default -1.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // rebuild the list only when stats or skills were updated
                if (intent.getAction().equals("hero_update")
                        && (intent.getIntExtra("stats", -1) != -1 || intent.getIntExtra("skills", -1) != -1)) {
                    // prepareItems replaces items with a new list, so the adapter must be given
                    // the new reference before notifyDataSetChanged. Without that assignment the
                    // adapter would keep showing the old list.
                    prepareItems();
                    if (adapter != null) {
                        adapter.items = items;
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(getHostActivity()).registerReceiver(receiver, new IntentFilter("hero_update"));
    }

    /**
     * Results are used only inside onLoadFinished and are not kept afterwards, so there is nothing
     * to release when the loader resets.
     */
    @Override
    public void onLoaderReset(Loader<HashMap> loader) {
    }

    /**
     * Each request method only builds the Bundle. onCreateLoader picks the MobApi call from the
     * "cmd" string, not from the loader id, so a new request needs both a matching command branch
     * and its own id. requestLab, requestUpgrades and requestDmap are called after onCellClick
     * opens progressDialog. The shop and pet requests run without it and end in a toast.
     */
    public void requestLeaveShop() {
        Bundle loaderData = new Bundle();
        loaderData.putString("cmd", "leave_shop");
        startLoader(TYPE_24, loaderData, this);
    }

    public void requestLab() {
        Bundle loaderData = new Bundle();
        loaderData.putString("cmd", "load_lab");
        startLoader(TYPE_20, loaderData, this);
    }

    public void requestUpgrades() {
        Bundle loaderData = new Bundle();
        loaderData.putString("cmd", "load_upg");
        startLoader(TYPE_29, loaderData, this);
    }

    public void requestDmap() {
        Bundle loaderData = new Bundle();
        loaderData.putString("cmd", "load_dmap");
        startLoader(TYPE_25, loaderData, this);
    }


    @Override
    public void onLoadFinished(Loader<HashMap> loader, HashMap data) {
        // The loader manager calls this on the main thread. "response" is null when the command
        // matched no branch or the MobApi call gave null, and every later branch checks for that.
        JSONObject object = (JSONObject) data.get("response");
        // In the check below, && binds tighter than ||, so object.optString is reached only when
        // object is non-null. A successful winloss keeps the dialog open until StatsHandler closes
        // it after showing the history.
        String cmd = (String) data.get("cmd");
        // a failed load opens no dialog: close the progress dialog here
        if (progressDialog != null && (object == null || "winloss".equals(cmd) && !object.optString("status").equals("success"))) {
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
        }
        // Winloss results go to the handler only when status is "success". A null or failed
        // winloss has already had its progress dialog closed above.
        if (cmd != null && cmd.equals("winloss")) {
            if (object != null) {
                if (object.optString("status").equals("success")) {
                    Message m = new Message();
                    Bundle b = new Bundle();
                    b.putString("cmd", "winloss");
                    b.putString("response", object.toString());
                    m.setData(b);
                    handler.sendMessage(m);
                }
            }
        } else if (object != null && cmd != null && cmd.equals("trader_orders")) {
            // trader is active: show a notice instead of the orders list
            String notice = object.optString("active");
            // optString returns an empty string for a missing key, so the non-empty check picks
            // the active-trader case. The handler's "dismiss_progress" message matches no dialog
            // branch and only closes progressDialog.
            if (notice != null && notice.length() > 0) {
                Message m = new Message();
                Bundle b = new Bundle();
                b.putString("cmd", "dismiss_progress");
                b.putString("response", "");
                m.setData(b);
                handler.sendMessage(m);
                final String trader_active_format = DalvalioApp.getContext().getString(R.string.traderActiveFormat);
                final String active_str = String.format(trader_active_format, notice);
                Toaster.show(getHostActivity(), active_str, Toaster.ToastDuration.Short);
            } else {
                // A missing "orders" array makes getJSONArray throw JSONException. That case and
                // an empty array both end in "dismiss_progress" with no dialog. A non-empty array
                // sends the whole response text, so OrdersDialog can parse it.
                try {
                    JSONArray orders = object.getJSONArray("orders");
                    if (orders != null && orders.length() > 0) {
                        Message m = new Message();
                        Bundle b = new Bundle();
                        b.putString("cmd", "trader_orders");
                        b.putString("response", object.toString());
                        m.setData(b);
                        handler.sendMessage(m);
                    } else {
                        Message m = new Message();
                        Bundle b = new Bundle();
                        b.putString("cmd", "dismiss_progress");
                        b.putString("response", "");
                        m.setData(b);
                        handler.sendMessage(m);
                    }
                } catch (JSONException e) {
                    Message m = new Message();
                    Bundle b = new Bundle();
                    b.putString("cmd", "dismiss_progress");
                    b.putString("response", "");
                    m.setData(b);
                    handler.sendMessage(m);
                }
            }
        } else if (object != null && cmd != null && cmd.equals("load_lab")) {
            // The lab, map and upgrade loads each forward the full JSON text under a display
            // command (show_lab, show_wrdn_map or show_upgrades) that StatsHandler maps to its
            // dialog. The progress dialog is closed there after the dialog is shown.
            Message m = new Message();
            Bundle b = new Bundle();
            b.putString("cmd", "show_lab");
            b.putString("response", object.toString());
            m.setData(b);
            handler.sendMessage(m);
        } else if (object != null && cmd != null && cmd.equals("load_dmap")) {
            Message m = new Message();
            Bundle b = new Bundle();
            b.putString("cmd", "show_wrdn_map");
            b.putString("response", object.toString());
            m.setData(b);
            handler.sendMessage(m);
        } else if (object != null && cmd != null && cmd.equals("load_upg")) {
            Message m = new Message();
            Bundle b = new Bundle();
            b.putString("cmd", "show_upgrades");
            b.putString("response", object.toString());
            m.setData(b);
            handler.sendMessage(m);
        } else if (object != null && cmd != null && (cmd.equals("store_pet") || cmd.equals("restore_pet") || cmd.equals("send_to_shop") || cmd.equals("leave_shop"))) {
            // These four hero commands end in a short toast with the server's display_string. No
            // progress dialog is opened for them.
            String complete_string = object.optString("display_string");
            if (complete_string != null)
                Toaster.show(getHostActivity(), complete_string, Toaster.ToastDuration.Short);
        }
    }

    public void requestStorePet() {
        Bundle loaderData = new Bundle();
        loaderData.putString("cmd", "store_pet");
        startLoader(TYPE_21, loaderData, this);
    }

    /**
     * Entries from any group other than 2 return false. Within group 2, ids 31, 38 and 32 are the
     * godname, clan and winlost entries added in addContextMenuItems. Every other id, including 0,
     * 21, 1 and 11, goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != 2)
            return false;
        if (item.getItemId() == 31) {
            // The own page and the guild page open on the "stats." subdomain of
            // AppConfig.getHost() with paths such as /me, while the last-fight page below uses the
            // host itself.
            GVBrowser.launchBrowserWithPath(getHostActivity(), String.format("stats.%s", AppConfig.getHost()), "/me");
            return true;
        }
        if (item.getItemId() == 38) {
            String path = String.format("/guilds/%s", DalvalioApp.heroState.getClan());
            GVBrowser.launchBrowserWithPath(getHostActivity(), String.format("stats.%s", AppConfig.getHost()), path);
            return true;
        }
        if (item.getItemId() == 32) {
            GVBrowser.launchBrowserWithPath(getHostActivity(), AppConfig.getHost(), "/hero/last_fight");
            return true;
        }
        return super.onContextItemSelected(item);
    }

    public void requestSendToShop() {
        Bundle loaderData = new Bundle();
        loaderData.putString("cmd", "send_to_shop");
        startLoader(TYPE_23, loaderData, this);
    }

    /**
     * Opens SettingsActivity with the extra notif_settings set to 1.
     */
    public void openSettings(View v) {
        Bundle b = new Bundle();
        b.putInt("notif_settings", 1);
        Intent intent = new Intent(getHostActivity(), SettingsActivity.class);
        intent.putExtras(b);
        // After these three calls the intent holds FLAG_ACTIVITY_NEW_TASK and
        // FLAG_ACTIVITY_CLEAR_TOP, because setFlags replaces any earlier flags and addFlags ORs
        // one more in.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onCellClick(View v, int index, Map item) {
        // Branches are tried in order, on "cell" for data rows and on "type" for buttons, since
        // all buttons share the cell "button". The last branch serves both the "sl" row and the
        // "sl" button. A row with no matching branch ignores the tap. Both keys are read as
        // strings and must be present on every row.
        String cell = (String) item.get("cell");
        String type = (String) item.get("type");
        if (cell.equals("header_hero_stats")) {
            openSettings(v);
        } else if (cell.equals("godname")) {
            String godname = DalvalioApp.heroState.getString("godname");
            GVBrowser.openGodPage(v.getContext(), godname);
        } else if (cell.equals("clan")) {
            String guild_name = DalvalioApp.heroState.getClan();
            GVBrowser.launchBrowserWithPath(v.getContext(), AppConfig.getHost(), String.format("/stats/guild/%s", guild_name));
        } else if (cell.equals("aura")) {
            // The aura page path is the auraPathFormat resource filled with aura_name, prefixed
            // with a slash, on the alternate host. The pet class page further down uses the same
            // host with the class text as the path.
            String aura_name = DalvalioApp.heroState.getString("aura_name");
            GVBrowser.launchBrowserWithPath(v.getContext(), AppConfig.getAlternateHost(), String.format("/%s", v.getContext().getString(R.string.auraPathFormat, aura_name)));
        } else if (cell.equals("motto")) {
            String old_motto = DalvalioApp.heroState.getString("motto");
            Bundle bundle = new Bundle();
            bundle.putString("motto", old_motto);
            FragmentManager fragmentManager = getSupportFragmentManager();
            MottoFragment changeMotto = new MottoFragment();
            changeMotto.setArguments(bundle);
            changeMotto.show(fragmentManager, "change_motto_dialog");
        } else if (cell.equals("winlost")) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // The progress dialog is shown before the loader starts, so onLoadFinished or
            // StatsHandler has a dialog to close. TYPE_18 is paired with the "winloss" command.
            progressDialog = new ProgressDialogFragment();
            progressDialog.show(fragmentManager, "progress_dialog");
            Bundle b = new Bundle();
            b.putString("cmd", "winloss");
            startLoader(TYPE_18, b, this);
        } else if (cell.equals("pet_rename")) {
            String old_pet_name = DalvalioApp.heroState.getString("pet_name");
            Bundle bundle = new Bundle();
            bundle.putString("pet_name", old_pet_name);
            FragmentManager fragmentManager = getSupportFragmentManager();
            PetNameDialog changeName = new PetNameDialog();
            changeName.setArguments(bundle);
            changeName.show(fragmentManager, "change_pet_name_dialog");
        } else if (cell.equals("pet_class")) {
            String pet_class = DalvalioApp.heroState.getString("pet_class");
            GVBrowser.launchBrowserWithPath(v.getContext(), AppConfig.getAlternateHost(), String.format("/%s", pet_class));
        } else if (type.equals("ark_rename")) {
            // The ark rename branch matches on type because that row is a button. It passes an
            // empty Bundle, whereas the motto and pet name dialogs receive the current value.
            Bundle bundle = new Bundle();
            FragmentManager fragmentManager = getSupportFragmentManager();
            ArkNameFragment changeName = new ArkNameFragment();
            changeName.setArguments(bundle);
            changeName.show(fragmentManager, "change_ark_name_dialog");
        } else if (cell.equals("shop_rename")) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            ShopNameDialog changeName = new ShopNameDialog();
            changeName.show(fragmentManager, "change_shop_name_dialog");
        } else if (type.equals("finish_reg")) {
            GVBrowser.launchBrowserWithPath(getHostActivity(), AppConfig.getHost(), "/login/register_finish");
        } else if (type.equals("pet_store")) {
            // Storing a pet first checks hasEnoughGodpower(50). When that fails, only a cancel
            // dialog is shown and no loader starts. Otherwise the OK button calls requestStorePet.
            // Sending to the shop below uses the same check and threshold.
            if (!DalvalioApp.heroState.hasEnoughGodpower(50)) {
                new AlertDialog.Builder(getHostActivity())
                        .setMessage(R.string.notEnoughGoldMessage)
                        .setNegativeButton(R.string.cancelButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // dismiss dialog
                            }
                        })
                        .show();
            } else {
                new AlertDialog.Builder(getHostActivity())
                        .setMessage(R.string.petStoreConfirmMessage)
                        .setPositiveButton(R.string.okButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestStorePet();
                            }
                        })
                        .setNegativeButton(R.string.cancelButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // dismiss dialog
                            }
                        })
                        .show();
            }
        } else if (type.equals("show_pets")) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            PetsDialog petsDialog = new PetsDialog();
            petsDialog.show(fragmentManager, "ark_pets_dialog");
        } else if (type.equals("send_to_shop")) {
            if (!DalvalioApp.heroState.hasEnoughGodpower(50)) {
                new AlertDialog.Builder(getHostActivity())
                        .setMessage(R.string.notEnoughGoldMessage)
                        .setNegativeButton(R.string.cancelButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // dismiss dialog
                            }
                        })
                        .show();
            } else {
                new AlertDialog.Builder(getHostActivity())
                        .setMessage(R.string.sendToShopMessage)
                        .setPositiveButton(R.string.okButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestSendToShop();
                            }
                        })
                        .setNegativeButton(R.string.cancelButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // dismiss dialog
                            }
                        })
                        .show();
            }
        } else if (type.equals("leave_shop")) {
            // Leaving the shop only asks for confirmation, with no godpower check, before
            // requestLeaveShop runs.
            new AlertDialog.Builder(getHostActivity())
                    .setMessage(R.string.leaveShopMessage)
                    .setPositiveButton(R.string.okButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestLeaveShop();
                        }
                    })
                    .setNegativeButton(R.string.cancelButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // dismiss dialog
                        }
                    })
                    .show();
        } else if (type.equals("view_orders")) {
            // The progress dialog opens before the orders load. In every non-null case, whether
            // orders, an active notice or no orders come back, onLoadFinished closes it through
            // the handler.
            FragmentManager fragmentManager = getSupportFragmentManager();
            progressDialog = new ProgressDialogFragment();
            progressDialog.show(fragmentManager, "progress_dialog");
            Bundle b = new Bundle();
            b.putString("cmd", "trader_orders");
            startLoader(TYPE_19, b, this);
        } else if (type.equals("open_relics")) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            RelicsDialog relicsDialog = new RelicsDialog();
            relicsDialog.show(fragmentManager, "relics_dialog");
        } else if (type.equals("show_lab")) {
            // The lab, map and upgrade buttons open progressDialog and then call their request
            // methods. StatsHandler closes it once the result dialog is shown, and onLoadFinished
            // closes it if the response is null.
            FragmentManager fragmentManager = getSupportFragmentManager();
            progressDialog = new ProgressDialogFragment();
            progressDialog.show(fragmentManager, "progress_dialog");
            requestLab();
        } else if (type.equals("show_dnmap")) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            progressDialog = new ProgressDialogFragment();
            progressDialog.show(fragmentManager, "progress_dialog");
            requestDmap();
        } else if (type.equals("show_upg")) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            progressDialog = new ProgressDialogFragment();
            progressDialog.show(fragmentManager, "progress_dialog");
            requestUpgrades();
        } else if (type.equals("sl") || cell.equals("sl")) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            HeatActionsDialog heatDialog = new HeatActionsDialog();
            heatDialog.show(fragmentManager, "souls_dialog");
        }
    }

    @Override
    public Loader<HashMap> onCreateLoader(int id, final Bundle args) {
        // loadInBackground always returns a map holding the original command, so onLoadFinished
        // can dispatch even when response is null. args must carry a non-null "cmd", and an
        // unknown command leaves response null.
        AsyncTaskLoader<HashMap> loader = new AsyncTaskLoader<HashMap>(getHostActivity()) {
            @Override
            public HashMap loadInBackground() {
                HashMap result = new HashMap();
                String command = args.getString("cmd");
                result.put("cmd", command);
                JSONObject response = null;
                if (command.equals("winloss")) {
                    response = MobApi.getArenaFightLogs();
                } else if (command.equals("store_pet")) {
                    response = MobApi.sendGodCommand("store_pet");
                } else if (command.equals("restore_pet")) {
                    // restore_pet sends the pet name and class from the Bundle as the "name" and
                    // "class" fields of the god command.
                    String pet_name = args.getString("pet_name");
                    String pet_class = args.getString("pet_class");
                    HashMap petMap = new HashMap();
                    petMap.put("name", pet_name);
                    petMap.put("class", pet_class);
                    response = MobApi.sendGodCommand("restore_pet", petMap);
                } else if (command.equals("send_to_shop")) {
                    response = MobApi.sendGodCommand("send_trader");
                } else if (command.equals("leave_shop")) {
                    response = MobApi.sendGodCommand("stop_trader");
                } else if (command.equals("trader_orders")) {
                    response = MobApi.getOrders();
                } else if (command.equals("load_lab")) {
                    response = MobApi.loadLab();
                } else if (command.equals("load_dmap")) {
                    response = MobApi.getDmap(null, null);
                } else if (command.equals("load_upg")) {
                    response = MobApi.upgradeData(null, null);
                }
                result.put("response", response);
                return result;
            }
        };
        // This anonymous subclass does not override onStartLoading, so without forceLoad the
        // background work would not begin.
        loader.forceLoad();
        return loader;
    }

    @Override
    public void addContextMenuItems(ContextMenu menu, int index) {
        // An index past the end of items adds nothing. Headers and buttons get no menu. Every
        // other row is stored as filter for the base class and gets three shared entries in group
        // 2 with ids 0, 21 and 1. It may also get one row-specific entry: 11 for a high-level
        // quest, 31 for godname, 32 for winlost or 38 for clan.
        if (index >= items.size()) return;
        Map item = items.get(index);
        String cell = (String) item.get("cell");
        if (!cell.equals("header") && !cell.equals("button")) {
            filter = item;
            menu.add(2, 0, 0, getString(R.string.contextItemDefault));
            menu.add(2, 21, 0, getString(R.string.contextItemSecond));
            menu.add(2, 1, 0, getString(R.string.contextItemThird));
            if (cell.equals("quest") && DalvalioApp.heroState.isHighLevel("quest"))
                menu.add(2, 11, 0, getString(R.string.contextQuest));
            else if (cell.equals("godname"))
                menu.add(2, 31, 0, getString(R.string.contextGodname));
            else if (cell.equals("winlost"))
                menu.add(2, 32, 0, getString(R.string.contextWinlost));
            else if (cell.equals("clan"))
                menu.add(2, 38, 0, getString(R.string.contextClan));
        }
    }

    @Override
    public Boolean usesSwipeRefresh() {
        return true;
    }

    /**
     * Turns messages posted by onLoadFinished into dialogs. Each message carries a "cmd" naming
     * the dialog and a "response" holding the JSON text, which is passed to the dialog as its
     * "response" argument. Every message handled while the fragment is added ends by closing and
     * clearing progressDialog.
     */
    static class StatsHandler extends Handler {
        WeakReference<StatsFragment> fragmentRef;

        StatsHandler(StatsFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            StatsFragment fragment = fragmentRef.get();
            // Showing a dialog needs an attached fragment, so a message that arrives after the
            // fragment is removed returns early and leaves progressDialog as it is.
            if (!fragment.isAdded()) return;
            Bundle b = msg.getData();
            String command = b.getString("cmd");
            String response = b.getString("response");
            FragmentManager fragmentManager = fragment.getSupportFragmentManager();
            if (command.equals("winloss")) {
                DuelsHistoryDialog duelsHistoryDialog = new DuelsHistoryDialog();
                Bundle bundle = new Bundle();
                bundle.putString("response", response);
                duelsHistoryDialog.setArguments(bundle);
                duelsHistoryDialog.show(fragmentManager, "winloss_dialog");
                // The duel history and lab dialogs are resized by
                // AppHelpers.postResizeFragmentDialog after show, while the orders, map and
                // upgrades dialogs keep their default size.
                AppHelpers.postResizeFragmentDialog(duelsHistoryDialog, fragment.getResources());
            } else if (command.equals("trader_orders")) {
                OrdersDialog ordersDialog = new OrdersDialog();
                Bundle bundle = new Bundle();
                bundle.putString("response", response);
                ordersDialog.setArguments(bundle);
                ordersDialog.show(fragmentManager, "trader_orders_dialog");
            } else if (command.equals("show_lab")) {
                BossDialogFragment bossDialogFragment = new BossDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putString("response", response);
                bossDialogFragment.setArguments(bundle);
                bossDialogFragment.show(fragmentManager, "lab_dialog");
                AppHelpers.postResizeFragmentDialog(bossDialogFragment, fragment.getResources());
            } else if (command.equals("show_wrdn_map")) {
                WrdDmapDialogFragment wrdmap = new WrdDmapDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putString("response", response);
                wrdmap.setArguments(bundle);
                wrdmap.show(fragmentManager, "wrdn_map_dialog");
            } else if (command.equals("show_upgrades")) {
                UpgradesDialogFragment upgradesDialogFragment = new UpgradesDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putString("response", response);
                upgradesDialogFragment.setArguments(bundle);
                upgradesDialogFragment.show(fragmentManager, "upgrades_dialog");
            }
            // This runs after any branch, including commands such as "dismiss_progress" that open
            // nothing, so the progress dialog closes only after any result dialog has been shown.
            if (fragment.progressDialog != null) {
                fragment.progressDialog.dismissAllowingStateLoss();
                fragment.progressDialog = null;
            }
        }
    }
}
