/*
 * Builds and refreshes a vertical panel of hero control rows (god power bar, god-voice input,
 * encourage and punish, trip buttons with countdowns, accumulator and bless) and sends the chosen
 * commands to the server. Commands go through startActionLoader, which restarts a loader under one
 * id. onCreateLoader calls MobApi off the main thread, and onLoadFinished shows toasts or dialogs
 * and sometimes chains a follow-up command. Pending commands are marked in the shared
 * DalvalioApp.featureFlags map, which drives button highlights. updateControls re-derives every
 * row from DalvalioApp.heroState after each action, on resume, on local broadcasts and after
 * pull-to-refresh.
 */
package ru.dalvalio.android4.base.fragments;

import app.achievements.AppConfig;
import app.achievements.DalvalioApp;
import app.achievements.HeroData;
import app.achievements.HeroUpdateTask;
import app.achievements.R;
import app.achievements.MobApi;

import app.util.AppHelpers;
import app.util.Toaster;
import app.util.ViewClicks;

import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.GodVoiceEdit;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.HashMap;

import org.json.JSONObject;

import ru.dalvalio.android4.base.activities.GVBrowser;
import ru.dalvalio.android4.base.activities.HeroTabsPager;
import ru.dalvalio.android4.base.dialogs.GodSelectDialog;
import ru.dalvalio.android4.base.themes.ThemeManager;

/**
 * Implements loader callbacks so command results come back to onLoadFinished on the main thread,
 * and the refresh listener so a swipe starts a hero update. Views are built once in onCreateView
 * and kept in fields. Most are detached from their template layouts and added to one container,
 * where they start GONE until updateControls decides what to show.
 */
@SuppressLint("UseSparseArrays")
public class HeroControlFragment extends Fragment implements LoaderManager.LoaderCallbacks<HashMap>, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Handles the hero_update, send_to_x and send_infl broadcasts. It is built lazily in
     * registerReceivers and set back to null in onDestroy, so it is registered at most once per
     * fragment instance.
     */
    private BroadcastReceiver heroUpdateReceiver;
    /**
     * Refreshes the controls and ends the pull-to-refresh spinner when a background update reports
     * completion; created in onCreateView.
     */
    private BroadcastReceiver asyncUpdateReceiver;
    /**
     * Starts VISIBLE and is hidden by the first updateControls pass. Its visibility is part of the
     * test that switches the panel to the leave-shop layout.
     */
    private TextView statusLabel;
    /**
     * Shown only in the leave-shop layout. Its leave_shop action is turned into the stop_trader
     * command by the loader.
     */
    private TextView leaveShopAction;
    private View godpowerRow;
    private TextView godpowerValue;
    private ProgressBar godpowerBar;
    private TextView fightStatusText;
    private GodVoiceEdit godVoiceEdit;
    private View encourageRow;
    private View encourageDivider;
    private Button encourageButton;
    private Button punishButton;
    private TextView thirdActionButton;
    private View thirdActionDivider;
    private TextView resurrectButton;
    private View resurrectDivider;
    private TextView arenaTimerText;
    private TextView arenaAction;
    private View arenaRowDivider;
    private View arenaDivider;
    private TextView chfTimerText;
    private TextView chfRow;
    private View chfDivider;
    private TextView dungeonTimerText;
    private TextView dungeonAction;
    private View dungeonDivider;
    private TextView sailTimerText;
    private TextView sailAction;
    private View sailDivider;
    private TextView royaleTimerText;
    private TextView royaleAction;
    private TextView arenaCmdLeftText;
    private TextView accumulatorText;
    private TextView accumulateAction;
    private TextView accRestoreAction;
    private View accDivider;
    /**
     * Cached so a repeated onCreateView returns the same tree, which keeps the view fields and
     * listeners from being created twice.
     */
    View rootView;
    private TextView plogsAction;
    private TextView blessAction;
    private TextView blessStatusText;
    /**
     * Phrase echoed back by the last successful god_phrase result. Together with lastStepCount, it
     * lets sendGodPhrase drop a repeat of the same phrase on the same arena step.
     */
    private String lastGodPhraseReply="";
    /**
     * Arena step of the last successful command that carried a step. It stays -1 until such a
     * result arrives, so it cannot match a real step before then.
     */
    private Integer lastStepCount=-1;
    /**
     * Null when layout_root has no swipeRefresh view; in that case no refresh listener is
     * attached.
     */
    SwipeRefreshLayout swipeRefresh;

    /**
     * Static, so the last phrase outlives view recreation and is shared across instances. It is
     * written on send and by hero_update broadcasts, and is copied back into the edit field
     * whenever that field is empty.
     */
    public static String lastGodPhrase = "";

    /**
     * Every command in this class is started under loaderId. restartLoader with the same id
     * replaces any existing loader of that id, so a new command supersedes the previous request.
     */
    public final Integer
            loaderId = 6,
            secondaryLoaderId = 24;

    /**
     * Applies VISIBLE or GONE to a row and its companion, which is usually the divider above it.
     * second may be null; first may not. Callers rely on this pairing: showing a timer with its
     * divider and then hiding the sibling button with null leaves the divider visible.
     */
    private void setVisibilityPair(View first, View second, boolean doShow) {
        Integer visibility = (doShow? View.VISIBLE: View.GONE);
        if (second != null) second.setVisibility(visibility);
        first.setVisibility(visibility);
    }

    /**
     * Paints the pressed color while an action is pending and transparent otherwise. It always
     * re-enables the view, which lifts the disable that handleActionClick puts on encourage and
     * punish.
     */
    private void setButtonHighlight(View button, boolean doHighlight) {
        if (doHighlight) {
            button.setBackgroundColor(ThemeManager.color_by_name("button_pressed_color"));
        } else {
            button.setBackgroundColor(0x00000000);
        }
        button.setEnabled(true);
    }

    /**
     * Marks an action as pending and dispatches it. to_dungeon_str and bless_confirm are only
     * server checks, so they skip the highlight and the flag. Encourage, punish and third_action
     * clear each other's flags, so at most one of the three is pending at a time. The four trips
     * go to an availability check first, and its answer becomes the real command or a dialog;
     * other actions are sent directly. updateControls then repaints highlights from the new flags.
     */
    private void handleActionClick(View view, String action) {
        if (!action.equals("to_dungeon_str") && !action.equals("bless_confirm")) {
            if (view != null) {
                view.setBackgroundColor(ThemeManager.color_by_name("button_pressed_color"));
                // Only encourage and punish are disabled here; the next setButtonHighlight call on
                // them re-enables them.
                if (action.equals("encourage") || action.equals("punish")) {
                    view.setEnabled(false);
                }
            }
            if (action.equals("encourage") || action.equals("punish") || action.equals("third_action")) {
                DalvalioApp.featureFlags.remove("encourage");
                DalvalioApp.featureFlags.remove("punish");
                DalvalioApp.featureFlags.remove("third_action");
            }
            DalvalioApp.featureFlags.put(action, true);
        }
        // Trips carry req_confirm, so the loader runs checkFightAvailable instead of the command.
        // A proceed status in onLoadFinished then resends the action without req_confirm.
        if (action.equals("to_arena") || action.equals("to_sail") || action.equals("to_dungeon") || action.equals("to_royale")) {
            Bundle args = new Bundle();
            args.putString("action_type", action);
            args.putString("req_confirm", "true");
            startActionLoader(loaderId, args, this);
        } else if (action.equals("leave_shop")) {
            Bundle args = new Bundle();
            args.putString("cmd","leave_shop");
            // leave_shop is dispatched like any other direct action; the loader maps it to
            // stop_trader.
            sendAction("leave_shop",null);
        } else {
            sendAction(action, null);
        }
        updateControls();
    }

    /**
     * Builds the loader arguments for a direct command. god_phrase gets the literal value v here,
     * while sendGodPhrase passes the typed text. A non-null cidInput answers a server prompt, and
     * the loader turns it into confirm=1 plus cid.
     */
    private void sendAction(String action, String cidInput) {
        Bundle args = new Bundle();
        args.putString("action_type", action);
        if (action.equals("god_phrase")) {
            args.putString("god_phrase", "v");
        }
        if (cidInput != null) {
            args.putString("cid", cidInput);
        }
        startActionLoader(loaderId, args, this);
    }

    /**
     * Hides the keyboard, filters out repeats, records the phrase and starts the god_phrase
     * command. While a god_phrase flag is pending, a new phrase is dropped outside an arena fight.
     * Inside a fight it is dropped only when it equals the last successful phrase and the step has
     * not changed. For example, if x last succeeded at step 4, sending x at step 4 returns early,
     * while x at step 5 is sent.
     */
    private void sendGodPhrase(String phrase) {
        InputMethodManager imm = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            View view = getView();
            if (view != null && view.getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
        }
        Boolean isArenaFight = DalvalioApp.heroState.getFlag("arena_fight");
        if (DalvalioApp.featureFlags.containsKey("god_phrase")) {
            if(isArenaFight) {
                // Skip re-sending the same phrase on the same arena step.
                Integer currentStepCount = DalvalioApp.heroState.getInt("arena_step_count");
                if (lastGodPhraseReply != null && phrase.equals(lastGodPhraseReply) && lastStepCount.equals(currentStepCount)) {
                    return;
                }
            }else{
                return;
            }
        }
        Boolean isArenaFightNow = DalvalioApp.heroState.getFlag("arena_fight");
        Boolean isTalkableDungeon = false;
        // A dungeon fight type marks the phrase as spoken in a talkable dungeon when it is
        // recorded.
        String fightType = DalvalioApp.heroState.getString2("fight_type");
        if (fightType != null && fightType.equals("dungeon")) {
            isTalkableDungeon = true;
        }
        // Empty phrases and phrases that start with a special prefix are still sent, but they are
        // not recorded in preferences.
        if (phrase.length() > 0 && !isSpecialPhrase(phrase)) {
            DalvalioApp.preferences.recordPhrase(phrase, isArenaFightNow, isTalkableDungeon);
        }
        // Set before the request so updateControls disables the voice field. It is cleared when a
        // failed result replaces the whole flag map.
        DalvalioApp.featureFlags.put("god_phrase", true);
        Bundle bundle = new Bundle();
        bundle.putString("action_type","god_phrase");
        bundle.putString("god_phrase", phrase);
        // Kept so the edit field can be refilled with this text after it is emptied or rebuilt.
        lastGodPhrase = phrase;
        startActionLoader(loaderId, bundle, this);
    }

    // Accessors for listener classes in this package
    static TextView getResurrectButton(HeroControlFragment fragment) {
        return fragment.resurrectButton;
    }

    static GodVoiceEdit getGodVoiceEdit(HeroControlFragment fragment) {
        return fragment.godVoiceEdit;
    }

    /**
     * requestAction goes through onActionRequested, so the pending check and the hint dialog
     * apply; invokeActionClick calls handleActionClick and skips both.
     */
    static void requestAction(HeroControlFragment fragment, String action) {
        fragment.onActionRequested(action);
    }

    static void refreshControls(HeroControlFragment fragment) {
        fragment.updateControls();
    }

    static void invokeActionClick(HeroControlFragment fragment, View view, String action) {
        fragment.handleActionClick(view, action);
    }

    static void dispatchAction(HeroControlFragment fragment, String action, String cidInput) {
        fragment.sendAction(action, cidInput);
    }

    static void submitGodPhrase(HeroControlFragment fragment, String phrase) {
        fragment.sendGodPhrase(phrase);
    }

    /**
     * Decides for each trip slot whether to show a countdown or a button. Nothing changes while
     * isDmoOn is true. Outside an arena fight with health above 0, a slot shows its timer when its
     * seconds value is positive, and otherwise shows its button when the matching availability
     * flag is set. In every other case all slots are hidden.
     */
    private void updateTimers(boolean fromRefresh) {
        if (DalvalioApp.heroState.isDmoOn()) {
            return;
        }
        Integer healthCurrent = DalvalioApp.heroState.getInt("health");
        Boolean isArenaFight = DalvalioApp.heroState.getFlag("arena_fight");
        Integer level = DalvalioApp.heroState.getInt("level");
        // Heroes in an arena fight, or with health 0 or less, take the else branch, which hides
        // every timer and button pair.
        if (isArenaFight != null && !isArenaFight && healthCurrent>0) {
            Integer arenaSendAfter = DalvalioApp.heroState.getInt("arena_send_after");
            Integer dSendAfter = DalvalioApp.heroState.getInt("d_send_after");
            Integer sSendAfter = DalvalioApp.heroState.getInt("s_send_after");
            Integer rAfter = DalvalioApp.heroState.getInt("r_after");
            Boolean arenaIsDisabled = DalvalioApp.heroState.getFlag("is_arena_disabled");
            Boolean arenaIsAvailable = DalvalioApp.heroState.getFlag("is_arena_available");
            Boolean dIsAvailable = DalvalioApp.heroState.getFlag("d_a");
            Boolean sIsAvailable = DalvalioApp.heroState.getFlag("s_a");
            Boolean rIsAvailable = DalvalioApp.heroState.getFlag("r_a");

            // Check if arena is disabled
            if (level >= 10 && arenaIsDisabled != null && arenaIsDisabled){
                // At level 10 and above with arena disabled, only the disabled notice shows in the
                // arena slot, and every other slot is hidden whatever its timer says.
                arenaTimerText.setText(getLocalizedString(R.string.arenaDisabled));
                setVisibilityPair(arenaTimerText, arenaRowDivider, true);
                setVisibilityPair(arenaAction, null, false);

                setVisibilityPair(chfTimerText, null, false);
                setVisibilityPair(chfRow, arenaDivider, false);
                setVisibilityPair(dungeonTimerText, null, false);
                setVisibilityPair(dungeonAction, chfDivider, false);
                setVisibilityPair(sailTimerText, null, false);
                setVisibilityPair(sailAction, dungeonDivider, false);
                setVisibilityPair(royaleTimerText, null, false);
                setVisibilityPair(royaleAction, sailDivider, false);
            }else {
                // A running arena/chf/dungeon/sail/royale timer is shown in place of its button.
                // Otherwise the timer is hidden and the button is shown when available.
                if(level >= 10 && arenaSendAfter>0){
                    // Rounds up to whole minutes, then splits the total into hours and minutes.
                    // Example: 3725 s gives ceil(62.08)=63 minutes or 3780 s, hours 1 and minutes
                    // ceil(63-60)=3, which uses the hours-minutes format. 90 s gives ceil(1.5)=2
                    // minutes, hours 0 and the minutes-only format.
                    Integer minutes = (int) Math.ceil(arenaSendAfter/60f) * 60;
                    Integer hours = minutes / 3600;
                    minutes = (int) Math.ceil(minutes/60f-hours*60);
                    String timeString = "";
                    if(hours > 0){
                        timeString = String.format(getLocalizedString(R.string.timeHoursMinutes), hours, minutes);
                    }else{
                        timeString = String.format(getLocalizedString(R.string.timeMinutes), minutes);
                    }
                    String timerText = String.format("%s %s", getLocalizedString(R.string.arenaPrefix), timeString);
                    arenaTimerText.setText(timerText);
                    // The timer takes arenaRowDivider and the button is hidden with null, so the
                    // divider stays up for the timer.
                    setVisibilityPair(arenaTimerText, arenaRowDivider, true);
                    setVisibilityPair(arenaAction, null, false);
                }else {
                    setVisibilityPair(arenaTimerText, null, false);
                    // The arena button needs level 10 and the availability flag. Its highlight
                    // follows a pending to_arena flag.
                    if(level >= 10) {
                        if(arenaIsAvailable){
                            boolean doHighlight = DalvalioApp.featureFlags.containsKey("to_arena");
                            setButtonHighlight(arenaAction, doHighlight);
                            setVisibilityPair(arenaAction, arenaRowDivider, true);
                        }else{
                            setVisibilityPair(arenaAction, arenaRowDivider, false);
                        }
                    }else{
                        setVisibilityPair(arenaAction, arenaRowDivider, false);
                    }

                }

                // The chf slot has no level gate and no highlight. Its row opens a dialog instead
                // of starting a loader command.
                Integer chfrAfter = DalvalioApp.heroState.getInt("chfr_after");
                if(chfrAfter>0){
                    Integer minutes = (int) Math.ceil(chfrAfter/60f) * 60;
                    Integer hours = minutes / 3600;
                    minutes = (int) Math.ceil(minutes/60f-hours*60);
                    String timeString = "";
                    if(hours > 0){
                        timeString = String.format(getLocalizedString(R.string.timeHoursMinutes), hours, minutes);
                    }else{
                        timeString = String.format(getLocalizedString(R.string.timeMinutes), minutes);
                    }
                    String timerText = String.format("%s %s", getLocalizedString(R.string.chfPrefix), timeString);
                    chfTimerText.setText(timerText);
                    setVisibilityPair(chfTimerText, arenaDivider, true);
                    setVisibilityPair(chfRow, null, false);
                }else {
                    setVisibilityPair(chfTimerText, null, false);
                    Boolean chfAvailable = DalvalioApp.heroState.getFlag("is_chf_available");
                    if(chfAvailable != null && chfAvailable) {
                        setVisibilityPair(chfRow, arenaDivider, true);
                    }else{
                        setVisibilityPair(chfRow, arenaDivider, false);
                    }
                }

                // The remaining slots follow the arena pattern, each with its own seconds value,
                // availability flag and divider: dungeon uses chfDivider, sail uses dungeonDivider
                // and royale uses sailDivider.
                if(dSendAfter != null && dSendAfter>0){
                    Integer minutes = (int) Math.ceil(dSendAfter/60f) * 60;
                    Integer hours = minutes / 3600;
                    minutes = (int) Math.ceil(minutes/60f-hours*60);
                    String timeString = "";
                    if(hours > 0){
                        timeString = String.format(getLocalizedString(R.string.timeHoursMinutes), hours, minutes);
                    }else{
                        timeString = String.format(getLocalizedString(R.string.timeMinutes), minutes);
                    }
                    String timerText = String.format("%s %s", getLocalizedString(R.string.darkPrefix), timeString);
                    dungeonTimerText.setText(timerText);
                    setVisibilityPair(dungeonTimerText, chfDivider, true);
                    setVisibilityPair(dungeonAction, null, false);
                }else {
                    setVisibilityPair(dungeonTimerText, null,false);
                    // The dungeon button is never highlighted, because its action to_dungeon_str
                    // never sets a pending flag.
                    if(dIsAvailable){
                        setVisibilityPair(dungeonAction, chfDivider, true);
                    }else{
                        setVisibilityPair(dungeonAction, chfDivider, false);
                    }
                }

                if(sSendAfter != null && sSendAfter>0) {
                    Integer minutes = (int) Math.ceil(sSendAfter/60f) * 60;
                    Integer hours = minutes / 3600;
                    minutes = (int) Math.ceil(minutes/60f-hours*60);
                    String timeString = "";
                    if(hours > 0){
                        timeString = String.format(getLocalizedString(R.string.timeHoursMinutes), hours, minutes);
                    }else{
                        timeString = String.format(getLocalizedString(R.string.timeMinutes), minutes);
                    }
                    String timerText = String.format("%s %s", getLocalizedString(R.string.sailPrefix), timeString);
                    sailTimerText.setText(timerText);
                    setVisibilityPair(sailTimerText, dungeonDivider, true);
                    setVisibilityPair(sailAction, null, false);
                }else {
                    setVisibilityPair(sailTimerText, null, false);
                    if(sIsAvailable){
                        boolean doHighlight = DalvalioApp.featureFlags.containsKey("to_sail");
                        setButtonHighlight(sailAction, doHighlight);
                        setVisibilityPair(sailAction, dungeonDivider, true);
                    }else{
                        setVisibilityPair(sailAction, dungeonDivider, false);
                    }
                }

                if(rAfter != null && rAfter>0) {
                    Integer minutes = (int) Math.ceil(rAfter/60f) * 60;
                    Integer hours = minutes / 3600;
                    minutes = (int) Math.ceil(minutes/60f-hours*60);
                    String timeString = "";
                    if(hours > 0){
                        timeString = String.format(getLocalizedString(R.string.timeHoursMinutes), hours, minutes);
                    }else{
                        timeString = String.format(getLocalizedString(R.string.timeMinutes), minutes);
                    }
                    // The prefix depends on r_t: the value st selects royalePrefixSt, and any
                    // other value selects royalePrefixOther.
                    String timerText = String.format("%s %s", getLocalizedString(DalvalioApp.heroState.getString2("r_t").equals("st")?R.string.royalePrefixSt:R.string.royalePrefixOther), timeString);
                    royaleTimerText.setText(timerText);
                    setVisibilityPair(royaleTimerText, sailDivider, true);
                    setVisibilityPair(royaleAction, null, false);
                }else {
                    setVisibilityPair(royaleTimerText, null, false);
                    // This runs after the bss_name check in updateControls, so its decision about
                    // the royale button wins whenever this branch is reached.
                    if(rIsAvailable){
                        boolean doHighlight = DalvalioApp.featureFlags.containsKey("to_royale");
                        setButtonHighlight(royaleAction, doHighlight);
                        setVisibilityPair(royaleAction, sailDivider, true);
                    }else{
                        setVisibilityPair(royaleAction, sailDivider, false);
                    }
                }
            }
        }else{
            setVisibilityPair(arenaTimerText, arenaAction, false);
            setVisibilityPair(chfTimerText, chfRow, false);
            setVisibilityPair(dungeonTimerText, dungeonAction, false);
            setVisibilityPair(sailTimerText, sailAction, false);
            setVisibilityPair(royaleTimerText, royaleAction, false);
        }
    }

    /**
     * Delegates binding to ViewClicks.bindProgress with the godpower key, the value label and a
     * percent-style pattern. updateControls sets the bar maximum before calling this.
     */
    private void updateGodpowerBar(int godpower) {
        ViewClicks.bindProgress(godpowerBar, godpower, "godpower", godpowerValue, "%d%%");
    }

    /**
     * Entry point for encourage, punish and broadcast-requested actions. It returns at once when
     * the action is already a key in featureFlags, so a pending command is not sent twice. The
     * target view is the encourage button for encourage and the punish button for every other
     * action. When HeroTabsPager returns a hint, the action waits for OK in a dialog, and Cancel
     * leaves the flags untouched.
     */
    private void onActionRequested(String action) {
        if (DalvalioApp.featureFlags.get(action) != null) {
            return;
        }
        View view = punishButton;
        if (action.equals("encourage")) {
            view = encourageButton;
        }
        final View target = view;
        final String actionType = action;
        String messageString = HeroTabsPager.getActionHint(getActivity(), action);
        if (messageString != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(messageString)
                    .setPositiveButton(R.string.btnOk,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    handleActionClick(target, actionType);
                                    updateControls();
                                }
                            })
                    .setNegativeButton(R.string.btnCancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
            builder.show();
        } else {
            handleActionClick(view, action);
            updateControls();
        }
    }

    /**
     * Fragment.getString needs an attached fragment. A detached fragment, for example one reached
     * by a late broadcast or loader result, reads the string through the application context
     * instead.
     */
    private String getLocalizedString(Integer stringId) {
        if (!isAdded()) {
            return DalvalioApp.getContext().getString(stringId);
        }
        return getString(stringId);
    }

    /**
     * Builds a horizontal gradient divider that goes from the start color at both ends to the
     * border color in the middle. The view is removed from its inflated parent, because a view
     * that still has a parent cannot be added to another container. It starts GONE, and
     * setVisibilityPair shows it together with its row.
     */
    @SuppressLint("InflateParams")
    private View createDivider(LayoutInflater inflater) {
        int[] colors = new int[3];
        colors[0] = ThemeManager.color_by_name("cell_border_color_start");
        colors[1] = ThemeManager.color_by_name("cell_border_color");
        colors[2] = ThemeManager.color_by_name("cell_border_color_start");
        GradientDrawable gradientDrawable = new GradientDrawable(
                GradientDrawable.Orientation.RIGHT_LEFT, colors);
        View inflater_view = inflater.inflate(R.layout.layout_divider, null, false);
        View divider = inflater_view.findViewById(R.id.dividerView);
        divider.setBackgroundDrawable(gradientDrawable);
        ((ViewGroup) divider.getParent()).removeView(divider);
        divider.setVisibility(View.GONE);
        return divider;
    }

    /**
     * Used while god commands are locked or a fight has ended. Hides the voice field, the
     * encourage row, the third action and resurrect, and leaves their dividers in their current
     * state.
     */
    private void hideExtraRows() {
        setVisibilityPair(godVoiceEdit, encourageRow, false);
        setVisibilityPair(thirdActionButton, resurrectButton, false);
    }

    /**
     * The initial highlight reflects whether the action is already pending, and a missing key
     * counts as not pending. Clicks go to FriendClickListener along with the action name.
     */
    private void setupActionView(View actionView, String buttonActionName) {
        Boolean enabled = DalvalioApp.featureFlags.get(buttonActionName);
        if (enabled == null) {
            enabled = false;
        }
        FragmentActivity activity = getActivity();
        setButtonHighlight(actionView, enabled);
        actionView.setOnClickListener(new FriendClickListener(this, buttonActionName, activity, actionView));
    }

    /**
     * Case-insensitive prefix match against the specialPrefixes string array; a null or empty
     * phrase is never special. For example, a prefix Ab matches the phrase abc. sendGodPhrase uses
     * this to keep such phrases out of the recorded history.
     */
    public static boolean isSpecialPhrase(String phrase) {
           if (phrase == null || phrase.isEmpty()) return false;
           Resources res = DalvalioApp.getContext().getResources();
           String lowerCasePhrase = phrase.toLowerCase();
           String[] specialPrefixes = res.getStringArray(R.array.specialPrefixes);
           for (String prefix : specialPrefixes) {
               if (lowerCasePhrase.startsWith(prefix.toLowerCase())) {
                   return true;
               }
           }
           return false;
    }

    /**
     * Inflates a template, takes the TextView with the given id and detaches it so it can join the
     * shared container. A stringResource of 0 means no text is set. Only the button and
     * small-button layouts get the button text color; both kinds get the app text size. Every row
     * starts GONE.
     */
    private TextView createActionRow(LayoutInflater inflater, Integer layoutResource, Integer textViewResource, Integer stringResource) {
        View inflater_view = inflater.inflate(layoutResource, null, false);
        TextView inflated_text_view = inflater_view.findViewById(textViewResource);
        boolean useButtonColor = false;
        if (stringResource != 0) inflated_text_view.setText(getString(stringResource));
        if (layoutResource == R.layout.layout_button_small || layoutResource == R.layout.layout_button) {
            useButtonColor = true;
        }
        if (useButtonColor) {
            inflated_text_view.setTextColor(ThemeManager.color_by_name("button_text_color"));
            inflated_text_view.setTextSize(DalvalioApp.getTextSize());
        } else {
            inflated_text_view.setTextColor(ThemeManager.color_by_name("text_color"));
            inflated_text_view.setTextSize(DalvalioApp.getTextSize());
        }
        inflated_text_view.setVisibility(View.GONE);
        ((ViewGroup) inflated_text_view.getParent()).removeView(inflated_text_view);
        return inflated_text_view;
    }

    /**
     * Repaints the whole panel from heroState and featureFlags and may be called any number of
     * times. It does nothing when the fragment is detached, when the hero state is expired, or
     * before onCreateView has built the views. The normal layout shows god power, voice, influence
     * buttons, timers, accumulator and bless. The leave-shop layout keeps only god power, the
     * leave button and whatever trip rows updateTimers re-shows.
     */
    private void updateControls() {
        if (!isAdded()) {
            return;
        }
        if(DalvalioApp.heroState.expired) return;
        if (statusLabel == null) return;
        int t_cmd = DalvalioApp.heroState.getInt("t_cmd");

        // && binds tighter than ||, so the normal layout is chosen when t_cmd is not 2 or when
        // statusLabel is still visible. statusLabel starts visible and this branch hides it. As a
        // result, the first pass that gets past the guards takes the normal layout, and the
        // leave-shop layout appears from a later pass with t_cmd 2.
        if (statusLabel != null && statusLabel.getVisibility() != View.GONE || t_cmd != 2) {
            leaveShopAction.setVisibility(View.GONE);
            statusLabel.setVisibility(View.GONE);

            godpowerRow.setVisibility(View.VISIBLE);
            godVoiceEdit.setVisibility(View.VISIBLE);

            Integer godpower = DalvalioApp.heroState.getInt("godpower");
            Integer healthCurrent = DalvalioApp.heroState.getInt("health");
            Boolean arenaGodCommandsDisabled = DalvalioApp.heroState.getFlag("arena_god_cmd_disabled");
            Boolean arenaHasEnded = DalvalioApp.heroState.getFlag("fight_end");
            Boolean isArenaFight = DalvalioApp.heroState.getFlag("arena_fight");
            String fightType = DalvalioApp.heroState.getString2("fight_type");
            int maxGodpower = DalvalioApp.heroState.getMaxGp();
            // The maximum comes from heroState and is set before the bar is bound to the current
            // value.
            godpowerBar.setMax(maxGodpower);
            updateGodpowerBar(godpower);

            // There are three states. If god commands are disabled during an arena fight, the
            // fight text is shown, or the sail text for a sail fight. If the fight has ended, a
            // type-specific end text is shown. Otherwise the voice and influence rows are
            // evaluated.
            if (isArenaFight != null && isArenaFight && arenaGodCommandsDisabled != null && arenaGodCommandsDisabled) {
                Integer stringRes = R.string.arenaFightText;
                if (fightType != null) {
                    if (fightType.equals("sail")) {
                        stringRes = R.string.sailFightText;
                    }
                }
                fightStatusText.setText(getLocalizedString(stringRes));
                fightStatusText.setVisibility(View.VISIBLE);
                hideExtraRows();
            } else if (isArenaFight != null && isArenaFight && arenaHasEnded != null && arenaHasEnded) {
                int stringId = R.string.dungeonFightText;
                if (fightType != null) {
                    if (fightType.equals("dungeon") || fightType.equals("sail")) {
                        stringId = R.string.dungeonSailText;
                    } else if (fightType.equals("royale")) {
                        stringId = R.string.royaleFightText;
                    }
                }

                fightStatusText.setText(getLocalizedString(stringId));
                fightStatusText.setVisibility(View.VISIBLE);
                hideExtraRows();
            } else {
                fightStatusText.setVisibility(View.GONE);
                // canFight decides whether the voice field is shown. The field is disabled while a
                // god_phrase is pending, and it is refilled with lastGodPhrase only when it is
                // blank, so text the user has typed is not overwritten.
                if (DalvalioApp.heroState.canFight()) {
                    godVoiceEdit.setEnabled(true);
                    if (DalvalioApp.featureFlags.containsKey("god_phrase")) {
                        godVoiceEdit.setEnabled(false);
                    } else {
                        godVoiceEdit.setEnabled(true);
                    }
                    if (lastGodPhrase.length() > 0 && godVoiceEdit.getText().trim().length() == 0) {
                        godVoiceEdit.setText(lastGodPhrase);
                    }
                    setVisibilityPair(godVoiceEdit, null, true);
                } else {
                    setVisibilityPair(godVoiceEdit, null, false);
                }

                // Encourage and punish need 25 god power and a living hero. The third action needs
                // 50 god power, a living hero and a temple_completed_at value other than the text
                // null.
                if (DalvalioApp.heroState.hasEnoughGodpower(25) && healthCurrent > 0) {
                    boolean doHighlight = DalvalioApp.featureFlags.containsKey("encourage");
                    boolean doHighlightPunish = DalvalioApp.featureFlags.containsKey("punish");
                    setButtonHighlight(punishButton, doHighlightPunish);
                    setButtonHighlight(encourageButton, doHighlight);
                    setVisibilityPair(encourageRow, encourageDivider, true);
                } else {
                    setVisibilityPair(encourageRow, encourageDivider, false);
                }
                String templeCompletedAt = DalvalioApp.heroState.getString2("temple_completed_at");
                if(templeCompletedAt != null && !templeCompletedAt.equals("null") && DalvalioApp.heroState.hasEnoughGodpower(50) && healthCurrent > 0) {
                    boolean doHighlight = DalvalioApp.featureFlags.containsKey("third_action");
                    setButtonHighlight(thirdActionButton, doHighlight);
                    setVisibilityPair(thirdActionButton, thirdActionDivider, true);
                } else {
                    setVisibilityPair(thirdActionButton, thirdActionDivider, false);
                }
                // A non-empty bss_name shows the royale button here. updateTimers runs afterwards
                // and may change it again.
                String bssName = DalvalioApp.heroState.getString2("bss_name");
                if(bssName != null && bssName.length()>0){
                    boolean doHighlight = DalvalioApp.featureFlags.containsKey("to_royale");
                    setButtonHighlight(royaleAction, doHighlight);
                    setVisibilityPair(royaleAction, sailDivider, true);
                }else{
                    setVisibilityPair(royaleAction, sailDivider, false);
                }
                // Resurrect is offered only to a hero with health 0 or less.
                if (healthCurrent <= 0) {
                    setVisibilityPair(resurrectButton, resurrectDivider, true);
                } else {
                    setVisibilityPair(resurrectButton, resurrectDivider, false);
                }
            }
            // Update timers
            updateTimers(false);
            // Update arena commands-left text
            boolean visible = false;
            // The commands-left text appears only during an active arena fight with god commands
            // allowed, and only when the count is 0 or more.
            if(arenaGodCommandsDisabled != null && arenaHasEnded != null && isArenaFight && !arenaGodCommandsDisabled && !arenaHasEnded) {
                Integer arenaCommandsLeft = DalvalioApp.heroState.getInt("arena_cmd_left");
                if (arenaCommandsLeft != null && arenaCommandsLeft >= 0) {
                    String arenaCmdLeftString = String.format(getLocalizedString(R.string.arenaCmdLeftFormat), arenaCommandsLeft);
                    arenaCmdLeftText.setText(arenaCmdLeftString);
                    visible = true;
                }
            }
            setVisibilityPair(arenaCmdLeftText, null, visible);

            // A missing accumulator counts as 0. The block is shown from level 3 up, and below
            // that only when the accumulator is not zero.
            Double accumulator = DalvalioApp.heroState.getAccumulator("accumulator");
            if (accumulator==null) accumulator=0.0;
            Integer level = DalvalioApp.heroState.getInt("level");
            //Either the hero is level 3 or higher OR the accumulator has value
            if((level!=null && level>=3) || accumulator!=0){
                String acc_str;
                if(accumulator==0){
                    acc_str = getLocalizedString(R.string.accumulatorEmpty);
                } else {
                    // For example, 2.0 prints as 2 and 2.5 prints as 2.5. %.1f follows the default
                    // locale, so the decimal separator may be a comma.
                    String acc_raw = String.format("%.1f", accumulator);
                    // no need for ".0" part if the value is an integer
                    String acc_fmt = (accumulator == accumulator.intValue()) ? String.format("%d", accumulator.intValue()) : acc_raw;
                    acc_str = String.format(getLocalizedString(R.string.accumulatorFormat), acc_fmt);

                }
                accumulatorText.setText(acc_str);
                setVisibilityPair(accumulatorText, null, true);
                visible = false;
                // Accumulate needs 100 god power and an accumulator of at least 0 and below 3.
                // Restore needs god power below the maximum and an accumulator of at least 1.
                // visible records whether either button shows and controls accDivider.
                if(godpower >= 100 && accumulator < 3 && accumulator>=0){
                    setVisibilityPair(accumulateAction, null, true);
                    visible = true;
                }else{
                    setVisibilityPair(accumulateAction, null, false);
                }
                if(godpower < maxGodpower && accumulator >= 1){
                    boolean doHighlight = DalvalioApp.featureFlags.containsKey("acc_restore");
                    setButtonHighlight(accRestoreAction, doHighlight);
                    setVisibilityPair(accRestoreAction, null, true);
                    visible = true;
                }else{
                    setVisibilityPair(accRestoreAction, null, false);
                }

                // accDivider and plogsAction change only when AppConfig.isEnabled is set;
                // otherwise they keep their previous visibility.
                if (AppConfig.isEnabled) {
                    setVisibilityPair(accDivider, null, visible);
                    setVisibilityPair(plogsAction, null, true);
                }

            } else {
                setVisibilityPair(accumulatorText, accRestoreAction, false);
                if (AppConfig.isEnabled) {
                    setVisibilityPair(accDivider, null, false);
                    setVisibilityPair(plogsAction, null, false);
                }
            }

            // Bless applies only when the bla flag is set. An empty bld shows the button; a
            // non-empty bld replaces the button with that text. When bla is unset, neither view is
            // changed.
            if (DalvalioApp.heroState.getFlag("bla")) {
                String bldv = DalvalioApp.heroState.getString2("bld");
                if (bldv.length()==0) {
                    setVisibilityPair(blessAction, null, true);
                    setVisibilityPair(blessStatusText, null, false);
                } else {
                    setVisibilityPair(blessAction, null, false);
                    setVisibilityPair(blessStatusText, null, true);
                    blessStatusText.setText(bldv);
                }
            }

        } else {
            // Leave-shop layout: god power and the leave button stay, and the other rows are
            // hidden. updateTimers then re-derives the trip rows from hero state.
            leaveShopAction.setVisibility(View.VISIBLE);
            godpowerRow.setVisibility(View.VISIBLE);
            godVoiceEdit.setVisibility(View.GONE);
            fightStatusText.setVisibility(View.GONE);
            setVisibilityPair(resurrectButton, resurrectDivider, false);
            setVisibilityPair(thirdActionButton, thirdActionDivider, false);
            setVisibilityPair(encourageRow, encourageDivider, false);
            setVisibilityPair(arenaTimerText, arenaAction, false);
            setVisibilityPair(chfTimerText, chfRow, false);
            setVisibilityPair(dungeonTimerText, dungeonAction, false);
            setVisibilityPair(sailTimerText, sailAction, false);
            setVisibilityPair(royaleTimerText, royaleAction, false);
            updateTimers(true);
        }
    }

    /**
     * Nothing is cached from loader results, so there is nothing to release on reset.
     */
    @Override
    public void onLoaderReset(Loader<HashMap> arg0) {
    }

    /**
     * All commands pass through here, and nothing happens while the fragment is detached. During
     * an arena fight with a known step count, the caller's bundle gains step and a nonce equal to
     * the current time in whole seconds. The loader forwards these as s and n. For example, step 7
     * adds step=7 together with currentTimeMillis/1000 as the nonce.
     */
    protected void startActionLoader(Integer requestType, Bundle requestArgs, LoaderManager.LoaderCallbacks callbacks) {
        if (!isAdded()) {
            return;
        }
        LoaderManager lm = getLoaderManager();
        if (lm != null) {
            HashMap args = new HashMap();
            args.put(requestType, true);
            Boolean isArenaFight = DalvalioApp.heroState.getFlag("arena_fight");
            Integer arenaStepCount = DalvalioApp.heroState.getInt("arena_step_count");
            if(isArenaFight != null && isArenaFight && arenaStepCount != null){
                requestArgs.putString("step", arenaStepCount.toString());
                Integer currentTime = (int)(System.currentTimeMillis() / 1000L);
                String nonce = currentTime.toString();
                requestArgs.putString("nonce", nonce);
            }
            lm.restartLoader(requestType, requestArgs, callbacks);
        }
    }


    /**
     * Builds the shared receiver once and registers it under three separate filters; onDestroy
     * removes it from all of them with one call.
     */
    protected void registerReceivers() {
    if (heroUpdateReceiver == null) {
        heroUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String heroGodVoiceEdit = intent.getStringExtra("godvoice_edit");

                if (action.equals("hero_update")) {
                    int godpower = intent.getIntExtra("godpower", -1);
                    int diary = intent.getIntExtra("diary", -1);
                    int duel = intent.getIntExtra("duel", -1);
                    int turnStart = intent.getIntExtra("turn_start", -1);

                    // Any of the four extras being present means a real state change and triggers
                    // a repaint. Otherwise a godvoice_edit extra only copies the phrase into the
                    // edit field, and only when the texts differ.
                    if (godpower != -1 || diary != -1 || duel != -1 || turnStart != -1) {
                        // If hero_update was executed due to a significant change, update controls
                        updateControls();
                    } else if (heroGodVoiceEdit != null) {
                        lastGodPhrase = heroGodVoiceEdit;
                        if (godVoiceEdit!=null && !godVoiceEdit.getText().equals(lastGodPhrase)) {
                            godVoiceEdit.setText(lastGodPhrase);
                        }
                    }

                    // switch_to_control forces a repaint even when none of the other extras is
                    // present.
                    if (intent.getBooleanExtra("switch_to_control", false)) {
                        updateControls();
                    }

                } else if (action.equals("send_to_x")) {
                    String xAction = intent.getStringExtra("x_action");
                    if (xAction != null) {
                        HeroData heroData = DalvalioApp.heroState;
                        Integer healthCurrent = heroData.getInt("health");
                        // Resurrect is accepted only when health is exactly 0. Other actions need
                        // 50 god power and a living hero, or else a short toast reports that the
                        // command is unavailable. send_infl skips these checks and goes straight
                        // to onActionRequested.
                        if (xAction.equals("resurrect")) {
                            if (healthCurrent == 0) {
                                handleActionClick(resurrectButton, "resurrect");
                            }
                        } else if (heroData.hasEnoughGodpower(50) && healthCurrent > 0) {
                            onActionRequested(xAction);
                        } else {
                            Toaster.showToastRes(context, R.string.cmdUnavailable, Toaster.ToastDuration.Short);
                        }
                    }
                } else if (action.equals("send_infl")) {
                    String xAction = intent.getStringExtra("x_action");
                    if (xAction != null) {
                        onActionRequested(xAction);
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(heroUpdateReceiver, new IntentFilter("hero_update"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(heroUpdateReceiver, new IntentFilter("send_to_x"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(heroUpdateReceiver, new IntentFilter("send_infl"));
    }
}

    /**
     * Builds the panel on the first call and returns the cached tree on later calls. Rows are
     * appended to actionContainer in a fixed top-to-bottom order. Most dividers are added just
     * before the row they are paired with in setVisibilityPair calls. The method ends with a first
     * repaint and then registers the receivers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if(rootView != null) return rootView;

        rootView = inflater.inflate(R.layout.layout_root, container, false);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh);
        if(swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(this);
        }
        // Refresh controls when a background hero update completes
        asyncUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("async_update_completed") || action.equals("friends_update_completed")) {
                    updateControls();
                    // Stops the spinner that onRefresh started.
                    swipeRefresh.setRefreshing(false);
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(asyncUpdateReceiver, new IntentFilter("async_update_completed"));
        // Add elements to rc_container in vertical order
        ViewGroup rcContainer = (ViewGroup) rootView.findViewById(R.id.actionContainer);

        Integer layoutResource = R.layout.layout_line;
        Integer textViewResource = R.id.actionText;
        Integer stringResource = R.string.statusLabelText;
        statusLabel = createActionRow(inflater, layoutResource, textViewResource, stringResource);
        rcContainer.addView(statusLabel);
        // Visible at first so that the first updateControls pass takes the normal layout, which
        // then hides it.
        statusLabel.setVisibility(View.VISIBLE);

        godpowerRow = inflater.inflate(R.layout.layout_godpower_row, rcContainer, false);
        TextView godpowerLabel = (TextView)godpowerRow.findViewById(textViewResource);
        godpowerLabel.setText(getString(R.string.godpowerLabel));
        godpowerLabel.setTextColor(ThemeManager.color_by_name("text_color"));
        godpowerLabel.setTextSize(DalvalioApp.getTextSize());
        godpowerValue = (TextView)godpowerRow.findViewById(R.id.secondaryText);
        godpowerValue.setTextColor(ThemeManager.color_by_name("text_color"));
        godpowerValue.setTextSize(DalvalioApp.getTextSize());
        godpowerBar = (ProgressBar)godpowerRow.findViewById(R.id.godpowerBar);
        // The theme lookup supplies the drawable resource id used for the bar.
        Drawable progressDrawable = DalvalioApp.getContext().getDrawable(ThemeManager.color_by_name("progress_drawable"));
        godpowerBar.setProgressDrawable(progressDrawable);
        rcContainer.addView(godpowerRow);
        godpowerRow.setVisibility(View.GONE);

        layoutResource = R.layout.layout_timer_text;
        textViewResource = R.id.actionText;
        stringResource = 0;
        fightStatusText = createActionRow(inflater, layoutResource, textViewResource, stringResource);
        rcContainer.addView(fightStatusText);

        View inflaterView = inflater.inflate(R.layout.layout_god_voice, rcContainer, false);
        godVoiceEdit = (GodVoiceEdit) inflaterView.findViewById(R.id.godVoiceEdit);
        TextView charCntView = (TextView) inflaterView.findViewById(R.id.charCounter);
        godVoiceEdit.setCharCntView(charCntView);
        // Refilled from the static lastGodPhrase, so a rebuilt view shows the last phrase.
        godVoiceEdit.setText(lastGodPhrase);
        godVoiceEdit.setVisibility(View.GONE);
        getContext();

        View.OnClickListener sendPhraseClick=new View.OnClickListener(){
            @Override
            public void onClick(View view){
                ViewClicks.recordClick(view);
                String s=godVoiceEdit.getText().trim();
                int len=s.length();
                // A phrase longer than 120 characters after trimming is rejected with a long toast
                // that shows its length, for example 121. Otherwise it is sent and the field is
                // disabled until updateControls enables it again.
                if(len<=120){
                    sendGodPhrase(s);
                    godVoiceEdit.setEnabled(false);
                }else{
                    String errormsg=String.format(getString(R.string.charLimitExceeded),len);
                    Toaster.showToast(getActivity(),errormsg,Toaster.ToastDuration.Long);
                }
            }
        };
        godVoiceEdit.setOnButtonClickListener(sendPhraseClick);
        rcContainer.addView(inflaterView);
        encourageDivider = createDivider(inflater);
        rcContainer.addView(encourageDivider);

        // encourageRow holds both influence buttons, which share one row and one divider.
        View view = encourageRow = inflater.inflate(R.layout.layout_encourage_row, rcContainer, false);
        encourageButton = (Button)view.findViewById(R.id.actionText);
        encourageButton.setTextSize(DalvalioApp.getTextSize());
        encourageButton.setText(getString(R.string.encourageLabel));
        view.setVisibility(View.GONE);
        DalvalioApp.showTooltip("enc_ref", encourageButton);
        DalvalioApp.showTooltip("rc_ref",rootView);
        punishButton =  (Button)view.findViewById(R.id.secondaryText);
        punishButton.setTextSize(DalvalioApp.getTextSize());
        punishButton.setText(getString(R.string.punishLabel));

        int[] colors = new int[3];
        colors[0] = ThemeManager.color_by_name("cell_border_color_start");
        colors[1] = ThemeManager.color_by_name("cell_border_color");
        colors[2] = ThemeManager.color_by_name("cell_border_color_start");
        // A vertical gradient for the row background, using the same colors as the horizontal
        // dividers.
        GradientDrawable gradientDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, colors);
        view.findViewById(R.id.encourageRowBg).setBackgroundDrawable(gradientDrawable);
        encourageButton.setTextColor(ThemeManager.color_by_name("button_text_color"));
        punishButton.setTextColor(ThemeManager.color_by_name("button_text_color"));
        // Both buttons go through onActionRequested, so the pending check and the hint dialog
        // apply.
        encourageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewClicks.recordButtonClick(view);
                onActionRequested("encourage");
            }
        });
        punishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewClicks.recordButtonClick(view);
                onActionRequested("punish");
            }
        });
        // A null transformation removes any text transformation, such as all-caps, that the theme
        // would apply to the labels.
        encourageButton.setTransformationMethod(null);
        punishButton.setTransformationMethod(null);
        rcContainer.addView(view);

        thirdActionDivider = createDivider(inflater);
        rcContainer.addView(thirdActionDivider);

        layoutResource = R.layout.layout_button;
        textViewResource = R.id.actionText;
        stringResource = R.string.thirdActionLabel;
        thirdActionButton = createActionRow(inflater, layoutResource, textViewResource, stringResource);
        setupActionView(thirdActionButton, "third_action");
        rcContainer.addView(thirdActionButton);

        // Spacers are visible rows holding a single space, used only to add vertical gaps.
        layoutResource = R.layout.layout_spacer;
        textViewResource = R.id.actionText;
        stringResource = 0;
        TextView spacer = createActionRow(inflater, layoutResource, textViewResource, stringResource);
        spacer.setVisibility(View.VISIBLE);
        spacer.setText(" ");
        rcContainer.addView(spacer);

        resurrectDivider = createDivider(inflater);
        rcContainer.addView(resurrectDivider);

        layoutResource = R.layout.layout_button;
        textViewResource = R.id.actionText;
        stringResource = R.string.resurrectLabel;
        resurrectButton = createActionRow(inflater, layoutResource, textViewResource, stringResource);
        setupActionView(resurrectButton, "resurrect");
        rcContainer.addView(resurrectButton);

        leaveShopAction = createActionRow(inflater, R.layout.layout_button, R.id.actionText, R.string.leaveShopLabel);
        setupActionView(leaveShopAction, "leave_shop");
        rcContainer.addView(leaveShopAction);

        arenaRowDivider = createDivider(inflater);
        rcContainer.addView(arenaRowDivider);

        inflater.inflate(R.layout.layout_button_small, rcContainer, false);

        layoutResource = R.layout.layout_timer_text;
        textViewResource = R.id.actionText;
        stringResource = R.string.arenaDisabled;
        // Starts with the disabled text; updateTimers replaces it with a countdown when one is
        // running.
        arenaTimerText = createActionRow(inflater, layoutResource, textViewResource, stringResource);
        rcContainer.addView(arenaTimerText);

        layoutResource = R.layout.layout_button;
        textViewResource = R.id.actionText;
        stringResource = R.string.arenaLabel;
        arenaAction = createActionRow(inflater, layoutResource, textViewResource, stringResource);
        setupActionView(arenaAction, "to_arena");
        rcContainer.addView(arenaAction);

        arenaDivider = createDivider(inflater);
        rcContainer.addView(arenaDivider);

        layoutResource = R.layout.layout_timer_text;
        textViewResource = R.id.actionText;
        stringResource = 0;
        chfTimerText = createActionRow(inflater, layoutResource, textViewResource, stringResource);
        rcContainer.addView(chfTimerText);

        layoutResource = R.layout.layout_button;
        textViewResource = R.id.actionText;
        stringResource = R.string.chfLabel;
        chfRow = createActionRow(inflater, layoutResource, textViewResource, stringResource);
        rcContainer.addView(chfRow);

        // Opens a GodSelectDialog tagged chf_dialog instead of sending a command, then asks
        // AppHelpers to resize the dialog after it is shown.
        chfRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewClicks.recordClick(view);
                FragmentManager manager = getActivity().getSupportFragmentManager();
                DialogFragment dialog = new GodSelectDialog();
                String str = "chf_dialog";
                dialog.show(manager, str);
                AppHelpers.postResizeFragmentDialog(dialog, getResources());
            }
        });

        chfDivider = createDivider(inflater);
        rcContainer.addView(chfDivider);

        layoutResource = R.layout.layout_timer_text;
        textViewResource = R.id.actionText;
        stringResource = 0;
        dungeonTimerText = createActionRow(inflater, layoutResource, textViewResource, stringResource);
        rcContainer.addView(dungeonTimerText);

        layoutResource = R.layout.layout_button;
        textViewResource = R.id.actionText;
        stringResource = R.string.dungeonLabel;
        dungeonAction = createActionRow(inflater, layoutResource, textViewResource, stringResource);
        // Sends to_dungeon_str, a server check. onLoadFinished shows its msg before starting the
        // real to_dungeon trip.
        setupActionView(dungeonAction, "to_dungeon_str");
        rcContainer.addView(dungeonAction);

        dungeonDivider = createDivider(inflater);
        rcContainer.addView(dungeonDivider);

        layoutResource = R.layout.layout_timer_text;
        textViewResource = R.id.actionText;
        stringResource = 0;
        sailTimerText = createActionRow(inflater, layoutResource, textViewResource, stringResource);
        rcContainer.addView(sailTimerText);

        layoutResource = R.layout.layout_button;
        textViewResource = R.id.actionText;
        stringResource = R.string.sailLabel;
        sailAction = createActionRow(inflater, layoutResource, textViewResource, stringResource);
        setupActionView(sailAction, "to_sail");
        rcContainer.addView(sailAction);

        sailDivider = createDivider(inflater);
        rcContainer.addView(sailDivider);

        layoutResource = R.layout.layout_timer_text;
        textViewResource = R.id.actionText;
        stringResource = 0;
        royaleTimerText = createActionRow(inflater, layoutResource, textViewResource, stringResource);
        rcContainer.addView(royaleTimerText);

        layoutResource = R.layout.layout_button;
        textViewResource = R.id.actionText;
        stringResource = R.string.royaleLabel;
        royaleAction = createActionRow(inflater, layoutResource, textViewResource, stringResource);
        setupActionView(royaleAction, "to_royale");
        rcContainer.addView(royaleAction);

        layoutResource = R.layout.layout_line;
        textViewResource = R.id.actionText;
        stringResource = R.string.sailLabel;
        // The initial text is replaced by the commands-left format whenever updateControls shows
        // this row.
        arenaCmdLeftText = createActionRow(inflater, layoutResource, textViewResource, stringResource);
        rcContainer.addView(arenaCmdLeftText);

        layoutResource = R.layout.layout_spacer;
        textViewResource = R.id.actionText;
        stringResource = 0;
        TextView spacer2 = createActionRow(inflater, layoutResource, textViewResource, stringResource);
        spacer2.setVisibility(View.VISIBLE);
        spacer2.setText(" ");
        rcContainer.addView(spacer2);

        layoutResource = R.layout.layout_line;
        textViewResource = R.id.actionText;
        stringResource = 0;
        accumulatorText = createActionRow(inflater, layoutResource, textViewResource, stringResource);
        rcContainer.addView(accumulatorText);

        // Converts 6 dp side padding and 8 dp bottom padding to pixels. At density 2.0 that gives
        // 12 px and 16 px.
        float density = getResources().getDisplayMetrics().density;
        int padding = (int)(6 * density);
        int bottomPadding = (int)(density * 8.0F);
        accumulatorText.setPadding(padding, 0, padding, bottomPadding);

        layoutResource = R.layout.layout_button_small;
        textViewResource = R.id.actionText;
        stringResource = R.string.accumulateLabel;
        accumulateAction = createActionRow(inflater, layoutResource, textViewResource, stringResource);
        setupActionView(accumulateAction, "accumulate");
        rcContainer.addView(accumulateAction);

        layoutResource = R.layout.layout_button_small;
        textViewResource = R.id.actionText;
        stringResource = R.string.accRestoreLabel;
        accRestoreAction = createActionRow(inflater, layoutResource, textViewResource, stringResource);
        setupActionView(accRestoreAction, "acc_restore");
        rcContainer.addView(accRestoreAction);

        accDivider = createDivider(inflater);
        rcContainer.addView(accDivider);

        layoutResource = R.layout.layout_button;
        textViewResource = R.id.actionText;
        stringResource = R.string.plogsLabel;
        plogsAction = createActionRow(inflater, layoutResource, textViewResource, stringResource);
        rcContainer.addView(plogsAction);
        // Opens the configured main activity class when one is set, and otherwise opens the plogs
        // path on the AppConfig host in GVBrowser.
        plogsAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewClicks.recordClick(view);
                if (DalvalioApp.mainActivityClass != null) {
                    Intent intent = new Intent(getActivity(), DalvalioApp.mainActivityClass);
                    startActivity(intent);
                } else {
                    GVBrowser.launchBrowserWithPath(getActivity(), AppConfig.getHost(), "/user/profile/plogs");
                }
            }
        });

        layoutResource = R.layout.layout_spacer;
        textViewResource = R.id.actionText;
        stringResource = 0;
        spacer2 = createActionRow(inflater, layoutResource, textViewResource, stringResource);
        spacer2.setVisibility(View.VISIBLE);
        spacer2.setText(" ");
        rcContainer.addView(spacer2);

        layoutResource = R.layout.layout_button_small;
        textViewResource = R.id.actionText;
        stringResource = 0;
        blessAction = createActionRow(inflater, layoutResource, textViewResource, stringResource);
        String btnBless = getString(R.string.blessLabel);
        // When n_b is 1, an extra trailing symbol is appended to the label.
        if (DalvalioApp.heroState.getInt("n_b")==1) btnBless = String.format("%s \uD83C\uDD95",btnBless);
        blessAction.setText(btnBless);
        rcContainer.addView(blessAction);

        blessAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewClicks.recordClick(view);
                // bless_confirm only asks the server, with no highlight or flag. onLoadFinished
                // then offers the real bless.
                handleActionClick(view, "bless_confirm");
            }
        });

        layoutResource = R.layout.layout_line;
        textViewResource = R.id.actionText;
        stringResource = 0;
        blessStatusText = createActionRow(inflater, layoutResource, textViewResource, stringResource);
        rcContainer.addView(blessStatusText);


        // The first repaint needs the view fields set above. Registering the receivers afterwards
        // means their handlers find those fields already in place.
        updateControls();
        registerReceivers();

        return rootView;
    }

    @Override
    public void onDestroy() {
    // Unregistering removes the receiver from every filter it was registered with. Setting the
    // field to null lets registerReceivers build a new one later.
    if (heroUpdateReceiver != null) {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(heroUpdateReceiver);
        heroUpdateReceiver = null;
    }

    if (asyncUpdateReceiver != null) {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(asyncUpdateReceiver);
        asyncUpdateReceiver = null;
    }
    super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repaints in case hero state changed while the fragment was paused.
        updateControls();
    }

    // Keeps the saved state bundle from being empty
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState.isEmpty()) {
            outState.putBoolean("bug:fix", true);
        }
    }

    @Override
    public void onRefresh() {
    // Turns the spinner on only if it is not already spinning; the update task starts in either
    // case. asyncUpdateReceiver stops the spinner when completion is broadcast.
    if (swipeRefresh != null && !swipeRefresh.isRefreshing()) {
        swipeRefresh.setRefreshing(true);
    }
    new HeroUpdateTask().execute("true", "rc_ptr");
}

    /**
     * The loader id is not consulted; the args decide which call is made. A trip with req_confirm
     * asks checkFightAvailable. leave_shop and bless_confirm map to fixed calls, and everything
     * else is a god command carrying the step as s and the nonce as n. The result map echoes
     * action_type, req_confirm, the phrase as v and the step as s, so onLoadFinished knows what
     * was requested.
     */
    @Override
    public Loader<HashMap> onCreateLoader(int arg0, final Bundle args) {

        Loader<HashMap> loader = new AsyncTaskLoader<HashMap>(getActivity())
        {
            @Override
            public HashMap loadInBackground() {
                HashMap result = new HashMap();
                JSONObject response;
                String requested_confirmation_action = (String)args.getString("req_confirm");
                String action_type = (String)args.getString("action_type");
                String god_phrase = (String)args.getString("god_phrase");
                result.put("action_type", action_type);
                if (requested_confirmation_action != null) {
                    result.put("req_confirm", requested_confirmation_action);
                    response = MobApi.checkFightAvailable(action_type);
                } else {
                    if (action_type.equals("leave_shop")){
                        response = MobApi.sendGodCommand("stop_trader");
                    }else if(action_type.equals("bless_confirm")){
                        response = MobApi.checkFightAvailable("bless_confirm");
                    }else{
                        HashMap parameters = new HashMap();
                        String step = (String)args.getString("step");
                        if(step != null){
                            parameters.put("s", step);
                            result.put("s", step);
                        }

                        String nonce = (String)args.getString("nonce");
                        if(nonce != null){
                            parameters.put("n", nonce);
                        }

                        // Only god_phrase puts the phrase into the result, which is how
                        // onLoadFinished learns which phrase succeeded.
                        if (action_type.equals("god_phrase")) {
                            parameters.put("god_phrase", god_phrase);
                            result.put("v", god_phrase);
                            response = MobApi.sendGodCommand(action_type, parameters);
                        } else if (action_type.equals("to_dungeon_str")) {
                            // to_dungeon_str sends no command; onLoadFinished shows the msg field
                            // of the confirmWood reply.
                            response = MobApi.confirmWood();
                        } else {
                            String cidInput = args.getString("cid");
                            if (cidInput != null) {
                                // A cid confirms a previously prompted action
                                parameters.put("confirm", "1");
                                parameters.put("cid", cidInput);
                            }
                            response = MobApi.sendGodCommand(action_type, parameters);
                        }
                    }
                }

                result.put("response", response);
                return result;
            }
        };

        // Start loading right away
        loader.forceLoad();
        return loader;
    }

    /**
     * Runs on the main thread with the map built in loadInBackground. It branches on what was
     * requested: a trip availability check, the to_dungeon_str check, the bless_confirm check, or
     * any other command. Failure and cancel paths replace featureFlags with an empty map, so every
     * highlight clears on the next repaint.
     */
    @Override
    public void onLoadFinished(Loader<HashMap> loader, HashMap loaderData) {
        JSONObject response = (JSONObject)loaderData.get("response");
        String requested_confirmation_action = (String)loaderData.get("req_confirm");
        String action_type = (String)loaderData.get("action_type");

        // proceed resends the action without req_confirm, so the loader sends the real command.
        // prompt asks the user first, and deny shows the reason.
        if (requested_confirmation_action != null && response != null) {
            String desc = response.optString("desc");
            String status = response.optString("status");
            if (status != null) {
                if (status.equals("proceed")) {
                    sendAction(action_type, null);
                } else if (status.equals("prompt")) {
                    String yes = response.optString("yes");
                    String no = response.optString("no");
                    final Integer t = response.optInt("t");
                    final String tcv = response.optString("tcv");
                    // tbv is the label of the reminder button
                    final String tbv = response.optString("tbv");
                    // The pending flag is dropped before the dialog appears, so the button stops
                    // looking pressed while the user decides. Yes resends the action with the cid
                    // and cancels the gv_reminder alarm with id 1.
                    DalvalioApp.featureFlags.remove(action_type);
                    updateControls();
                    final String cidInput = response.optString("cid");
                    if (yes != null && no != null && desc != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                .setMessage(desc)
                                .setPositiveButton(yes,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                sendAction(action_type, cidInput);
                                                DalvalioApp.cancelAlarm(getActivity(),1,"gv_reminder");
                                            }
                                        });
                        builder.setNegativeButton(no,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });

                        // The neutral button schedules a reminder from the server's time t and
                        // text tcv; tbv is only the button label.
                        if (tcv != null && tbv != null) {
                            builder.setNeutralButton(tbv,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            DalvalioApp.scheduleReminder(getActivity(), t, tcv);
                                        }
                                    });
                        }

                        builder.create().show();
                    }
                } else if (status.equals("deny")) {
                    // The dialog and the flag removal happen only when desc is non-empty; with an
                    // empty desc the flag stays set.
                    if (desc != null && desc.length() > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                .setMessage(desc)
                                .setPositiveButton(R.string.btnClose,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {

                                            }
                                        });
                        builder.create().show();
                        DalvalioApp.featureFlags.remove(action_type);
                        updateControls();
                    }
                }
            }
        } else if (action_type != null && action_type.equals("to_dungeon_str")) {
            // A response opens a dialog with its msg. OK starts the to_dungeon trip through the
            // availability check, and Cancel clears all flags. A null response clears all flags
            // immediately.
            if (response != null) {
                String messageString = response.optString("msg");
                if (messageString != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                            .setMessage(messageString)
                            .setPositiveButton(R.string.btnOk,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            handleActionClick(null, "to_dungeon");
                                        }
                                    });
                    builder.setNegativeButton(R.string.btnCancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    DalvalioApp.featureFlags = new HashMap<String, Boolean>();
                                    updateControls();
                                }
                            });
                    builder.create().show();
                } else {
                    DalvalioApp.featureFlags = new HashMap<String, Boolean>();
                    updateControls();
                }
            } else {
                DalvalioApp.featureFlags = new HashMap<String, Boolean>();
                updateControls();
            }
        } else if (action_type != null && action_type.equals("bless_confirm")) {
            // deny shows desc with a Close button. prompt asks for OK, which sends the real bless
            // action. In both cases all flags are cleared as soon as the dialog is shown, not when
            // it is closed.
            if (response != null) {
                String messageString = response.optString("desc");
                String status = response.optString("status");
                if (status.equals("deny")) {
                   AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                           .setMessage(messageString)
                           .setPositiveButton(R.string.btnClose,
                                   new DialogInterface.OnClickListener() {
                                       @Override
                                       public void onClick(DialogInterface dialog, int id) {
                                       }
                                   });
                   builder.create().show();
                } else if (status.equals("prompt")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                            .setMessage(messageString)
                            .setPositiveButton(R.string.btnOk,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            handleActionClick(null, "bless");
                                        }
                                    });
                    builder.setNegativeButton(R.string.btnCancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    DalvalioApp.featureFlags = new HashMap<String, Boolean>();
                                    updateControls();
                                }
                            });
                    builder.create().show();
                }
                DalvalioApp.featureFlags = new HashMap<String, Boolean>();
                updateControls();
            }
        } else {
            // optString returns an empty string for an absent key, and the length checks below
            // skip the toast in that case.
            String displayString = null;
            if (response != null) {
                displayString = response.optString("display_string");
            }
            if (response != null && response.optString("status").equals("success")) {
                // Toast for success
                if (displayString != null && displayString.length() > 0) {
                    Toaster.showToast(getActivity(), displayString, Toaster.ToastDuration.Short);
                }
                // On success, the phrase and step echoed by the loader become the reference for
                // the repeat check in sendGodPhrase. For example, v=x with s=4 turns a second x at
                // step 4 into a no-op.
                String g_p = (String) loaderData.get("v");
                if (g_p != null) {
                    lastGodPhraseReply = g_p;
                }
                String s = (String) loaderData.get("s");
                if (s != null) {
                    lastStepCount = Integer.parseInt(s);
                }
            } else {
                // Toast for failure
                if (displayString != null && displayString.length() > 0) {
                    // Failures use a long toast and fall back to requestFailed when the server
                    // gives no text.
                    Toaster.showToast(getActivity(), displayString, Toaster.ToastDuration.Long);
                } else {
                    Toaster.showToast(getActivity(), getLocalizedString(R.string.requestFailed), Toaster.ToastDuration.Long);
                }
                // Clearing every flag unhighlights all buttons and, through the god_phrase key,
                // re-enables the voice field on the repaint.
                DalvalioApp.featureFlags = new HashMap<String, Boolean>();
                updateControls();
            }
        }
    }
}
