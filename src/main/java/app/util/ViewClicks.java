/*
 * Touch feedback and progress-bar helpers. haptic plays a virtual-key vibration, while press
 * briefly shrinks a view and bounce enlarges it, each returning to full scale in a second
 * animation. animateProgressWithText keeps its running animator and last reset token in the bar's
 * view tags. It animates only when the token matches the one from the previous call, and snaps
 * otherwise. The methods lower down forward to these under other names.
 */
package app.util;

import app.achievements.R;
import app.achievements.StringIds;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Small view interaction helpers.
 */
public class ViewClicks {

    public static void setProgress(ProgressBar bar, int progress, Object resetToken) {
        animateProgressWithText(bar, progress, resetToken, null, null);
    }

    public static void animateProgressWithText(ProgressBar bar, int progress, Object resetToken, TextView text,
                                               String format) {
        if (bar == null) return;
        if (progress < 0) progress = 0;
        // Clamped to 0..max first, so 130 on a bar with max 100 becomes 100.
        if (progress > bar.getMax()) progress = bar.getMax();

        // An animator from an earlier call is cancelled so two animations never drive the same
        // bar.
        Animator runningAnimator = (ObjectAnimator) bar.getTag(R.id.tagProgressAnimator);

        if (runningAnimator != null) {
            runningAnimator.cancel();
        }

        Object previousToken = bar.getTag(R.id.tagProgressToken);
        // A null token never matches, so it always snaps; the new token is stored either way and
        // decides the next call.
        boolean sameToken = resetToken != null && resetToken.equals(previousToken);
        bar.setTag(R.id.tagProgressToken, resetToken);

        int from = bar.getProgress();
        // With the same token, 40 to 70 animates; a different token jumps straight to 70, as does
        // a call with no change.
        if (!sameToken || from == progress) {
            snapProgress(bar, progress);
            if (text != null && format != null) {
                text.setText(String.format(format, progress));
            }
            return;
        }

        ObjectAnimator animator = ObjectAnimator.ofInt(bar, "progress", from, progress);
        animator.setDuration(450);
        animator.setInterpolator(new DecelerateInterpolator());
        if (text != null && format != null) {
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Each frame formats the animated int, so the text counts along with the bar.
                    text.setText(String.format(format, (Integer) animation.getAnimatedValue()));
                }
            });
        }
        // Stored so that the next call can cancel it.
        bar.setTag(R.id.tagProgressAnimator, animator);
        animator.start();
    }

    public static void haptic(View view) {
        if (view == null) return;
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    public static void bounce(final View view) {
        if (view == null) return;
        haptic(view);
        // Cancelling and resetting the scale first lets a tap during an animation start again from
        // normal size.
        view.animate().cancel();
        view.setScaleX(1f);
        view.setScaleY(1f);
        view.animate()
                .scaleX(1.35f)
                .scaleY(1.35f)
                .setDuration(120)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // The overshoot carries the view past normal size before it settles at 1.
                        view.animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .setDuration(180)
                                .setInterpolator(new OvershootInterpolator())
                                .start();
                    }
                })
                .start();
    }

    public static void press(final View view) {
        if (view == null) return;
        haptic(view);
        view.animate().cancel();
        view.setScaleX(1f);
        view.setScaleY(1f);
        view.animate()
                .scaleX(0.93f)
                .scaleY(0.93f)
                .setDuration(80)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        view.animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .setDuration(160)
                                .setInterpolator(new DecelerateInterpolator())
                                .start();
                    }
                })
                .start();
    }

    // the same helpers under the names the screens use

    public static void bindProgress(ProgressBar bar, int progress, Object resetToken, TextView text, String format) {
        animateProgressWithText(bar, progress, resetToken, text, format);
    }

    // plain taps on rows and the send button
    public static void recordClick(View view) {
        press(view);
    }

    // the round encourage/punish buttons
    public static void recordButtonClick(View view) {
        bounce(view);
    }

    // action rows that ask for confirmation first
    public static void debounce(View view) {
        // Only the haptic pulse: no scale animation and no suppression of repeated taps.
        haptic(view);
    }

    private static void snapProgress(ProgressBar bar, int progress) {
        // If the bar already holds the target, it is first moved one step away (to 1 for 0,
        // otherwise to target minus 1), so the final setProgress is a real change.
        if (bar.getProgress() == progress) {
            bar.setProgress(progress == 0 ? progress + 1 : progress - 1);
        }
        bar.setProgress(progress);
    }
}
