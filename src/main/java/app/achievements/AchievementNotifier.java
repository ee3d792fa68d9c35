/*
 * Shows newly completed achievements one at a time in a pop-up and keeps the server told which
 * ones the player has seen. putPair filters a progress snapshot down to unseen completions. It
 * fetches descriptions it has not cached through the background task, then queues ids in
 * pendingQueue and calls showNext to display them. Ids shown, and lower tiers completed alongside
 * a higher one, collect in toMark and are sent for marking when the pop-up closes. The background
 * step works only on copies passed in its params, and onPostExecute applies results back to the
 * shared lists. Taps are gated by displayUntil, a three-second window started each time content is
 * shown.
 */
package app.achievements;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.joda.time.DateTime;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.JsonConverter;
import ru.dalvalio.android4.base.activities.HeroTabsPager;

public class AchievementNotifier {
    // queue containing achievements to display, in id format ['a10', 'sk5']
    private ArrayList pendingQueue;

    // achievements loaded from the API response, by id
    private HashMap achievements;

    // achievements waiting to be marked
    private ArrayList toMark;
    // achievements already submitted for marking
    private ArrayList marked;
    // currently loading achievements
    private ArrayList loadingIds;

    /**
     * Non-null exactly while the pop-up exists; the dismiss listener clears it, and putPair uses
     * it to decide whether to display or mark now.
     */
    private Dialog dialog;
    /**
     * Id of the last achievement put on screen; handed once to the rating prompt by reportCurrent,
     * which then clears it.
     */
    private String currentId;

    /**
     * The task compares cmd by reference, which works because the params carry these same constant
     * objects.
     */
    private static final Integer LOAD_CMD = 0;
    private static final Integer MARK_CMD = 1;
    /**
     * End of the window during which a tap with an empty queue cannot close the pop-up; null
     * whenever no pop-up is open.
     */
    private DateTime displayUntil;

    /**
     * The description cache made here survives initLists, so ids loaded once are not fetched again
     * after a reset.
     */
    public AchievementNotifier() {
        achievements = new HashMap();
        dialog = null;
        currentId = null;
        initLists();
    }

    /**
     * Returns a string resource id, not text; null or any rank outside 1 to 3, say 7, falls to
     * rankOther.
     */
    private static int getRankText(Integer rank) {
        if(rank == null) { return R.string.rankOther; }
        switch(rank) {
            case 1:
                return R.string.rank1;
            case 2:
                return R.string.rank2;
            case 3:
                return R.string.rank3;
            default:
                return R.string.rankOther;
        }
    }

    /**
     * Clearing currentId after the call means each shown id reaches the rating prompt at most
     * once.
     */
    private void reportCurrent() {
        if (currentId != null) {
            // get top context
            AppCompatActivity activity = DalvalioApp.getTopListener();
            DalvalioApp.ratingPrompt.showReviewDialog(activity, currentId);
            currentId = null;
        }
    }

    /**
     * Ids enter marked before the request returns, so putPair filters them out even while the
     * request is in flight; they leave toMark only on a success response.
     */
    private void submitMarked() {
        marked.addAll(toMark);
        HashMap params = new HashMap();
        params.put("cmd", MARK_CMD);
        params.put("to_mark", toMark);
        // the ones sent now: those shown while the request runs stay to be marked
        params.put("to_mark", new ArrayList(toMark));
        new AchievementSyncTask().execute(params);
    }

    /**
     * Three outcomes: report and stop on an empty queue, open a new pop-up, or swap content into
     * the open one once its window has passed.
     */
    private void showNext() {
        if (pendingQueue.size() == 0) {
            reportCurrent();
            return;
        }

        // A pop-up is opened only while the top activity is a HeroTabsPager; otherwise ids stay
        // queued for a later call.
        if (dialog == null && DalvalioApp.getTopListener() != null && DalvalioApp.getTopListener() instanceof HeroTabsPager) {
            String nextAchievementId = (String) pendingQueue.remove(0);
            // Every id in pendingQueue is already cached, because both places that queue ids check
            // or fill the cache first.
            HashMap achievement = (HashMap) achievements.get(nextAchievementId);
            String title = (String) achievement.get("title");
            String description = (String) achievement.get("desc");
            Integer rank = (Integer) achievement.get("rank");
            // Shown ids wait in toMark until the pop-up is dismissed, and only then are sent.
            toMark.add(nextAchievementId);
            currentId = nextAchievementId;

            // A tap with more ids queued advances at once; with the queue empty, a tap closes only
            // after the three-second window, and earlier taps are swallowed.
            dialog = new Dialog(DalvalioApp.getTopListener(), 0) {
                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    // fire only on lift
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // empty queue
                        if (pendingQueue.size() == 0) {
                            // if a display time is set, check it against the current time
                            if (displayUntil != null && new DateTime().isAfter(displayUntil)) {
                                // On this path the pop-up closes without reportCurrent, so
                                // currentId stays set until a later showNext finds the queue
                                // empty.
                                if (DalvalioApp.serviceState.isReportSuppressed()) {
                                    dismiss();
                                    return true;
                                } else {
                                    reportCurrent();
                                    dismiss();
                                }
                            }
                        } else {
                            // Backdating the window lets the else-if branch of showNext pass its
                            // time check immediately, so the tap swaps in the next achievement.
                            displayUntil = new DateTime().plusSeconds(-1);
                            showNext();
                        }
                        return true;
                    } else { return super.onTouchEvent(event); }
                }

                @Override
                public void show() {
                    super.show();
                    // The window is started here rather than before show, so it counts from when
                    // the pop-up is actually visible.
                    displayUntil = new DateTime().plusSeconds(3);
                }
            };
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.setContentView(R.layout.achievement_dialog);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Clearing the field lets the next putPair or load result open a fresh pop-up.
                    AchievementNotifier.this.dialog = null;
                    displayUntil = null;
                    // Runs on every dismissal, sending whatever toMark holds, including lower
                    // tiers added by putPair while the pop-up was open.
                    submitMarked();
                }
            });
            ((TextView) dialog.findViewById(R.id.achievementTitle)).setText(title);
            ((TextView) dialog.findViewById(R.id.achievementDescription)).setText(description);
            ((TextView) dialog.findViewById(R.id.achievementRank)).setText(getRankText(rank));
            dialog.show();
            // A local broadcast, delivered only to receivers registered in this process.
            Intent intent = new Intent("confetti");
            LocalBroadcastManager bm = LocalBroadcastManager.getInstance(DalvalioApp.getContext());
            bm.sendBroadcast(intent);
        } else if (displayUntil != null && new DateTime().isAfter(displayUntil)) {
            // dialog already open: put the next achievement into it
            String nextAchievementId = (String) pendingQueue.remove(0);
            HashMap achievement = (HashMap) achievements.get(nextAchievementId);
            String title = (String) achievement.get("title");
            String description = (String) achievement.get("desc");
            Integer rank = (Integer) achievement.get("rank");
            toMark.add(nextAchievementId);
            currentId = nextAchievementId;
            ((TextView) dialog.findViewById(R.id.achievementTitle)).setText(title);
            ((TextView) dialog.findViewById(R.id.achievementDescription)).setText(description);
            ((TextView) dialog.findViewById(R.id.achievementRank)).setText(getRankText(rank));
            // Restarting the window means that, if this was the last queued id, the pop-up cannot
            // be closed for three more seconds.
            displayUntil = new DateTime().plusSeconds(3);

            Intent intent = new Intent("confetti");
            LocalBroadcastManager bm = LocalBroadcastManager.getInstance(DalvalioApp.getContext());
            bm.sendBroadcast(intent);
        }
    }

    /***
     * Resets pendingQueue, loadingIds, toMark, and marked.
     */
    public void initLists() {
        // The cache, dialog, currentId and displayUntil are untouched; emptying marked lets
        // putPair surface ids again that were sent before.
        pendingQueue = new ArrayList();
        loadingIds = new ArrayList();
        toMark = new ArrayList();
        marked = new ArrayList();
    }

    public boolean isDialogShowing() { return dialog != null; }

    // true when no achievement pop-up is shown or waiting, so other pop-ups may take the screen
    public boolean isReady() { return dialog == null && pendingQueue.isEmpty(); }

    /***
     *
     * @param achData achievement progress by id; 100 means complete
     * @param achEarnedDates achievements already awarded, by id
     */
    public void putPair(HashMap<String, Integer> achData, HashMap<String, Integer> achEarnedDates) {
        // Ids at exactly 100 progress; the later steps only remove from this list.
        ArrayList availableCompletions = new ArrayList();

        // lower tiers of each achievement; completed lower tiers of a completed achievement are marked without being shown
        final Map<String, List> prerequisites = Collections.unmodifiableMap(new HashMap<String, List>() {{
            put("sk5_2", Arrays.asList("sk5"));
            put("sk5_3", Arrays.asList("sk5", "sk5_2"));
            put("sk5_4", Arrays.asList("sk5", "sk5_2", "sk5_3"));
            put("a10_2", Arrays.asList("a10"));
            put("a10_3", Arrays.asList("a10", "a10_2"));
            put("a10_4", Arrays.asList("a10", "a10_2", "a10_3"));
            put("evilm_2", Arrays.asList("evilm"));
            put("evilm_3", Arrays.asList("evilm", "evilm_2"));
            put("evilm_4", Arrays.asList("evilm", "evilm_2", "evilm_3"));
            put("goodm_2", Arrays.asList("goodm"));
            put("goodm_3", Arrays.asList("goodm", "goodm_2"));
            put("goodm_4", Arrays.asList("goodm", "goodm_2", "goodm_3"));
            put("gcard_2", Arrays.asList("gcard"));
            put("gcard_3", Arrays.asList("gcard", "gcard_2"));
            put("tmpl_2", Arrays.asList("tmpl_3"));
            put("tmpl", Arrays.asList("tmpl_2", "tmpl_3"));
            put("wood_2", Arrays.asList("wood_3"));
            put("wood", Arrays.asList("wood_2", "wood_3"));
            put("wood_4", Arrays.asList("wood_2", "wood_3", "wood"));
            put("pet_2", Arrays.asList("pet_3"));
            put("pet", Arrays.asList("pet_2", "pet_3"));
            put("pet_4", Arrays.asList("pet", "pet_2", "pet_3"));
            put("absnt_2", Arrays.asList("absnt"));
            put("absnt_3", Arrays.asList("absnt", "absnt_2"));
            put("absnt_4", Arrays.asList("absnt", "absnt_2", "absnt_3"));
            put("reglr_2", Arrays.asList("reglr"));
            put("reglr_3", Arrays.asList("reglr", "reglr_2"));
            put("reglr_4", Arrays.asList("reglr", "reglr_2", "reglr_3"));
            put("train_2", Arrays.asList("train"));
            put("train_3", Arrays.asList("train", "train_2"));
            put("train_4", Arrays.asList("train", "train_2", "train_3"));
            put("dth_2", Arrays.asList("dth"));
            put("dth_3", Arrays.asList("dth", "dth_2"));
            put("dth_4", Arrays.asList("dth", "dth_2", "dth_3"));
            put("lfght_2", Arrays.asList("lfght"));
            put("lfght_3", Arrays.asList("lfght", "lfght_2"));
            put("bmk_2", Arrays.asList("bmk"));
            put("bmk_3", Arrays.asList("bmk", "bmk_2"));
            put("bmk_4", Arrays.asList("bmk", "bmk_2", "bmk_3"));
            put("dgn_2", Arrays.asList("dgn"));
            put("dgn_3", Arrays.asList("dgn", "dgn_2"));
            put("dgn_4", Arrays.asList("dgn", "dgn_2", "dgn_3"));
            put("ar2_2", Arrays.asList("ar2"));
            put("ar2_3", Arrays.asList("ar2", "ar2_2"));
            put("ar2_4", Arrays.asList("ar2", "ar2_2", "ar2_3"));
            put("sscs_2", Arrays.asList("sscs"));
            put("sscs_3", Arrays.asList("sscs", "sscs_2"));
            put("sscs_4", Arrays.asList("sscs", "sscs_2", "sscs_3"));
            put("rtrm_2", Arrays.asList("rtrm"));
            put("rtrm_3", Arrays.asList("rtrm", "rtrm_2"));
            put("rtrm_4", Arrays.asList("rtrm", "rtrm_2", "rtrm_3"));
            put("rs_2", Arrays.asList("rs"));
            put("rs_3", Arrays.asList("rs", "rs_2"));
            put("rs_4", Arrays.asList("rs", "rs_2", "rs_3"));
            put("wrd_2", Arrays.asList("wrd"));
            put("wrd_3", Arrays.asList("wrd", "wrd_2"));
            put("q2_2", Arrays.asList("q2"));
            put("q2_3", Arrays.asList("q2", "q2_2"));
            put("bss_2", Arrays.asList("bss"));
            put("bss_3", Arrays.asList("bss", "bss_2"));
            put("sls_2", Arrays.asList("sls"));
            put("sls_3", Arrays.asList("sls", "sls_2"));
            put("upg_2", Arrays.asList("upg"));
            put("upg_3", Arrays.asList("upg", "upg_2"));
            put("ft_2", Arrays.asList("ft"));
            put("ft_3", Arrays.asList("ft", "ft_2"));
            put("rls_2", Arrays.asList("rls"));
            put("rls_3", Arrays.asList("rls", "rls_2"));
        }});

        // achievements that are marked without being shown
        final ArrayList leaflet = new ArrayList();
        // These four are always treated as mark-only; they are marked only if their own progress
        // is 100.
        leaflet.addAll(Arrays.asList("dig", "hint", "equip", "voice"));

        Iterator it = achData.keySet().iterator();

        while(it.hasNext()) {
            String ach_id = (String)it.next();
            if((Integer)achData.get(ach_id) == 100) {
                availableCompletions.add(ach_id);
            }
        }

        it = availableCompletions.iterator();

        // Example: with a10, a10_2 and a10_3 all at 100, the a10_2 entry adds a10 and the a10_3
        // entry adds a10_2, so only a10_3 stays to be shown.
        while(it.hasNext()) {
            String ach_id = (String)it.next();
            List dependents = prerequisites.get(ach_id);
            if (dependents != null) {
                Iterator dependentIt = dependents.iterator();
                while (dependentIt.hasNext()) {
                    String dependent_ach = (String) dependentIt.next();
                    // A listed tier is hidden only if it is itself complete in this snapshot.
                    if (availableCompletions.indexOf(dependent_ach) != -1) {
                        // a completed lower tier is only marked, once
                        if (leaflet.indexOf(dependent_ach) == -1) {
                            leaflet.add(dependent_ach);
                        }
                    }
                }
            }
        }

        // remove achievements that are only marked, not shown
        if (availableCompletions.removeAll(leaflet)) {
            // The loop runs only when removeAll dropped something; the progress check skips
            // default entries that are not complete.
            it = leaflet.iterator();
            while (it.hasNext()) {
                String ach_id = (String) it.next();
                if (!Integer.valueOf(100).equals(achData.get(ach_id))) continue;
                // check to see if unawarded leaf is in any of the other lists
                // if it is, leave it out, otherwise, it's a new achievement that was earned
                if (!achEarnedDates.containsKey(ach_id) && toMark.indexOf(ach_id) == -1 && marked.indexOf(ach_id) == -1) {
                    // Such ids are marked without a pop-up, on the next dismissal or by the submit
                    // at the end of this method.
                    toMark.add(ach_id);
                }
            }
        }

        // figure out which achievements are already-awarded and filter them out
        ArrayList completedAchievements = new ArrayList();
        // Ids in achEarnedDates were awarded already, whatever their date value.
        it = availableCompletions.iterator();

        while(it.hasNext()) {
            String ach_id = (String)it.next();
            if (achEarnedDates.containsKey(ach_id)) {
                completedAchievements.add(ach_id);
            }
        }
        availableCompletions.removeAll(completedAchievements);

        // drop newly earned achievements that are already in toMark or marked
        availableCompletions.removeAll(toMark);
        availableCompletions.removeAll(marked);

        // go through the remaining completions if any
        if (availableCompletions.size() > 0) {
            it = availableCompletions.iterator();
            // Ids not yet described must be fetched before they can be shown.
            ArrayList achievementsToLoad = new ArrayList();

            // attempt to load previously unloaded achievements
            while (it.hasNext()) {
                String achievementId = (String)it.next();
                if (!achievements.containsKey(achievementId)) {
                    achievementsToLoad.add(achievementId);
                }
            }

            // remove already loading achievements from list if present
            achievementsToLoad.removeAll(loadingIds);

            // When a fetch is sent, cached ids from this batch are not queued now; the load result
            // queues only the fetched ids, and the rest wait for a later call.
            if(achievementsToLoad.size() > 0) {
                HashMap params = new HashMap();
                params.put("cmd", LOAD_CMD);
                params.put("to_load", achievementsToLoad);
                // Recorded so an overlapping call does not request the same ids again while this
                // fetch runs.
                loadingIds.addAll(achievementsToLoad);
                new AchievementSyncTask().execute(params);
            } else {
                it = availableCompletions.iterator();
                while (it.hasNext()) {
                    String achievementId = (String) it.next();
                    // check the pending queue to see if this achievement is already queued
                    if (achievements.containsKey(achievementId) && pendingQueue.indexOf(achievementId) == -1) {
                        pendingQueue.add(achievementId);
                    }
                }

                // If nothing new was queued, the empty-queue branch of showNext reports the
                // current id instead.
                showNext();
            }
        }

        // ensure display
        if (dialog == null && pendingQueue.size() > 0) {
            showNext();
        }

        // and ensure mark
        if (dialog == null && toMark.size() > 0) {
            // If a pop-up was just opened above, this is skipped and marking waits for its
            // dismissal.
            submitMarked();
        }
    }

    /**
     * doInBackground does only the network call for one command; onPostExecute then updates the
     * notifier's lists.
     */
    private class AchievementSyncTask extends AsyncTask<HashMap, Void, HashMap> {
        @Override
        protected HashMap doInBackground(HashMap... params) {
            HashMap payload = (HashMap) params[0];
            Integer cmd = (Integer) payload.get("cmd");
            HashMap res = new HashMap();
            res.put("cmd", cmd);
            JSONObject jo = null;
            // Reference comparison, matching because the payload holds the LOAD_CMD or MARK_CMD
            // object itself.
            if (cmd == LOAD_CMD) {
                ArrayList toLoad = (ArrayList) payload.get("to_load");
                res.put("to_load", toLoad);
                jo = MobApi.describeAchievements(toLoad);
            }
            if (cmd == MARK_CMD) {
                ArrayList toMark = (ArrayList) payload.get("to_mark");
                res.put("to_mark", toMark);
                jo = MobApi.markAchievements((ArrayList) toMark);
            }
            // A null result from the API leaves response out, and onPostExecute then treats the
            // call as failed.
            if (jo != null) {
                res.put("response", jo);
            }
            return res;
        }

        @Override
        protected void onPostExecute(HashMap payload) {
            // Runs on the main thread after the network call, so the shared lists are changed only
            // there.
            Integer cmd = (Integer) payload.get("cmd");
            JSONObject response = (JSONObject) payload.get("response");

            if (cmd == LOAD_CMD) {
                if (response != null) {
                    if (response.optString("status", "").equals("success")) {
                        // load into queue
                        try {
                            // This local shadows the cache field, hence the qualified name below.
                            JSONObject achievements = response.getJSONObject("ach");
                            Iterator<String> it = achievements.keys();
                            while (it.hasNext()) {
                                String k = it.next();
                                HashMap v = (HashMap) JsonConverter.toMap((JSONObject) achievements.get(k));
                                AchievementNotifier.this.achievements.put(k, v);
                                // Every returned key is queued without a duplicate check and then
                                // shown in response order.
                                pendingQueue.add(k);
                            }
                            showNext();
                        } catch (JSONException e) {

                        }
                    }
                }
                // Cleared whether or not the load succeeded, and for all ids, including those of
                // any other fetch still running.
                loadingIds = new ArrayList();
            } else if(cmd == MARK_CMD) {
                // Example: toMark holds a, b and c, with a and b sent, so unsent is c. On success
                // toMark becomes just c; on failure it keeps all three and the next submit sends a
                // and b again.
                ArrayList unsent = new ArrayList(toMark);
                unsent.removeAll((ArrayList) payload.get("to_mark"));
                if (response != null) {
                    if (response.optString("status", "").equals("success")) {
                        toMark = new ArrayList();
                    }
                }
                // On failure toMark is not empty, so nothing is added and the unsent ids are not
                // duplicated.
                if (toMark.isEmpty()) toMark.addAll(unsent);
            }
        }
    }
}
