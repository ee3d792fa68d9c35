/*
 * Keeps an activity's progress view in step with DalvalioApp.remainingSeconds. attach finds the
 * view and registers a local broadcast receiver for "nw_progress", each broadcast calls update,
 * and detach unregisters the receiver. update does nothing until attach has found the view.
 */
package app.achievements;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The thin network progress bar of an activity (layout progress_overlay): shown while requests are
 * running, i.e. while DalvalioApp.remainingSeconds (the "nw_progress" counter) is above zero.
 */
public class ProgressOverlay {
    public Boolean enabled = Boolean.FALSE;
    private View progressView;
    private BroadcastReceiver receiver;

    public void attach(Activity activity, boolean statusBarOnTop) {
        progressView = activity.findViewById(R.id.progress_overlay);
        // When the status bar is not on top, the bar is turned 180 degrees.
        if (progressView != null && !statusBarOnTop) progressView.setRotation(180f);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                update();
            }
        };
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter("nw_progress"));
        update();
    }

    public void detach(Activity activity) {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
            receiver = null;
        }
        progressView = null;
    }

    public void update() {
        if (progressView == null) return;
        // Visible only while enabled is true and the counter is non-null and positive; enabled
        // starts false, so the bar stays hidden until its owner sets it.
        boolean busy = enabled && DalvalioApp.remainingSeconds != null && DalvalioApp.remainingSeconds > 0;
        progressView.setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
    }
}
