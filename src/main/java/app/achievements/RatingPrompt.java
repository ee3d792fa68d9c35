/*
 * Decides whether to ask the player to rate the app, shows a two-button dialog and records the
 * answer. showReviewDialog checks a per-instance flag, hero level, stored declines and elapsed
 * days before building the dialog. Declining writes the prompt time and an incremented count to
 * preferences under "rev_at" and "rev_cnt", which later calls read back. Accepting starts the Play
 * in-app review flow, with a fallback handled by launchReview. Each answer, and
 * reportReviewStatus, sends a one-line status string through sendReviewEvent.
 */
package app.achievements;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import org.joda.time.DateTime;
import org.joda.time.Days;

import java.util.Date;
import java.util.List;

import androidx.appcompat.app.AlertDialog;
import ru.dalvalio.android4.base.activities.GVBrowser;

public class RatingPrompt {
    /**
     * Built at most once per instance; the null check in showReviewDialog keeps a second call from
     * stacking another dialog.
     */
    private AlertDialog dialog;
    /**
     * Set before any other check, so a call that returns early still blocks every later call on
     * this instance.
     */
    private Boolean dialogShown = false;
    /**
     * Sends the current prompt count and day gap with an empty result and source "about", then
     * marks the rating as shown.
     */
    public void reportReviewStatus() {
        Integer count = DalvalioApp.preferences.getInt("rev_cnt");
        if( count == null ){
            count = 0;
        } else if( count == -1 ){
            count = 0;
        }

        DateTime lastShown = DalvalioApp.preferences.getDateTime("rev_at");
        Integer lastShownDays = 0;
        if( lastShown != null ){
            Days days = Days.daysBetween(lastShown, new DateTime());
            lastShownDays = days.getDays();
        } else {
            Long installDate = DalvalioApp.preferences.getFirstRunTime();
            // Milliseconds since first run, truncated to whole days, e.g. 259,200,000 ms gives 3.
            lastShownDays = (int) ((new Date().getTime() - installDate) / 1000 / 3600 / 24);
        }

        sendReviewEvent(count, "", lastShownDays, "about");
        DalvalioApp.preferences.setRatingShown(true);
    }

    /**
     * Packs the values into a "rrm" request, e.g. count 1, "no", 21 days, "settings" gives "cnt:1
     * res:no d:21 event:settings", and hands it to SendRequestTask.
     */
    private void sendReviewEvent(Integer countValue, String result, Integer lastShownDays, String source){
        String[] params = new String[2];
        params[0] = "rrm";
        params[1] = String.format("cnt:%d res:%s d:%d event:%s", countValue, result, lastShownDays, source);
        SendRequestTask task = new SendRequestTask();
        task.execute(params);
    }

    public void showReviewDialog(Activity activity, String source){
        if( dialogShown )
            return;
        dialogShown = true;

        if( DalvalioApp.mainActivityClass == null ){
            return;
        }

        if( DalvalioApp.preferences.hasReviewed()){
            return;
        }

        Integer level = DalvalioApp.heroState.getInt("level");
        if( level == null )
            return;

        // Players at level 60 or above are never prompted.
        if( level >= 60 )
            return;

        Integer storedCount = DalvalioApp.preferences.getInt("rev_cnt");
        if( storedCount != null ){
            // Two stored declines end prompting for good, since only the negative button raises
            // the count.
            if( storedCount >= 2)
                return;
        } else {
            storedCount = 0;
        }
        storedCount = Math.max(storedCount, 0); // a count never stored reads -1
        final Integer count = storedCount;

        Boolean showDialog = false;
        DateTime lastShown = DalvalioApp.preferences.getDateTime("rev_at");
        Integer daysBetween;
        if( lastShown != null ){
            Days days = Days.daysBetween(lastShown, new DateTime());
            daysBetween = days.getDays();

            // A later prompt needs at least 20 whole days since the last decline.
            if( daysBetween >= 20 ){ //HARDCODE
                showDialog = true;
            }
        } else {
            Long installDate = DalvalioApp.preferences.getFirstRunTime();
            int days = (int) ((new Date().getTime() - installDate) / 1000 / 3600 / 24);
            daysBetween = days;

            // With no decline stored, the first prompt waits 3 days after first run.
            if( days >= 3 ){ //HARDCODE
                showDialog = true;
            }
        }

        // Copied into a final local so the button listeners can capture it.
        final Integer days = daysBetween;

        if( dialog == null ){
            if( showDialog ){
                dialog = new AlertDialog.Builder(activity)
                        .setMessage(R.string.RATING_MESSAGE)
                        .setNegativeButton(R.string.RATING_NEGATIVE, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The count is logged and stored one higher, e.g. a first decline
                                // turns 0 into 1, so the next prompt after 20 days can reach 2 and
                                // stop.
                                logReviewEvent(RatingPrompt.this,count+1, "no", days, source);
                                DalvalioApp.preferences.putDateTime("rev_at", new DateTime());
                                DalvalioApp.preferences.putInt("rev_cnt", count +1);
                            }
                        })
                        .setPositiveButton(R.string.RATING_POSITIVE, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The positive answer leaves "rev_cnt" and "rev_at" unchanged.
                                DalvalioApp.preferences.setRatingShown(true);
                                logReviewEvent(RatingPrompt.this,count+1, "yes", days, source);
                                // The market link is built now so the fallback can open it if the
                                // review request fails.
                                String playmarketLink = String.format("market://details?id=%s", DalvalioApp.appConfig.packageName);
                                final ReviewManager manager = ReviewManagerFactory.create(DalvalioApp.getContext());
                                Task<ReviewInfo> request = manager.requestReviewFlow();
                                // launchReview runs when the asynchronous request completes,
                                // whether it succeeded or not.
                                request.addOnCompleteListener(task -> launchReview(manager, activity, playmarketLink, task));
                            }
                        })
                        .setCancelable(false)
                        .create();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Static entry point that forwards to the given instance's sendReviewEvent.
     */
    static void logReviewEvent(RatingPrompt ratingPrompt, Integer count, String result, Integer days, String source) {
        ratingPrompt.sendReviewEvent(count, result, days, source);
    }

    // Falls back to the store link in a browser when the in-app review flow is unavailable
    private static void launchReview(ReviewManager manager, Activity activity, String playmarketLink, Task<ReviewInfo> task) {
        if (task.isSuccessful()) {
            ReviewInfo reviewInfo = task.getResult();
            Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
            flow.addOnCompleteListener(result -> ignoreResult(result));
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(playmarketLink));
            // When no installed app can handle the market link, nothing is opened.
            List<ResolveInfo> bars = activity.getPackageManager().queryIntentActivities(intent, 0);
            if (bars.size() == 0) {
                return;
            }
            GVBrowser.openUrl(activity, playmarketLink);
        }
    }

    /**
     * Takes the review flow's completion without reading its outcome.
     */
    private static void ignoreResult(Task<Void> task) {
        
    }
}
