/*
 * Keeps the last toast in a static field and cancels it if its view is still showing before a new
 * one appears. Every public entry point ends in the four-argument showToast. That method inflates
 * a custom layout from the top activity when there is one, and uses the platform's plain text
 * toast otherwise.
 */
package app.util;

import app.achievements.DalvalioApp;
import app.achievements.R;
import app.achievements.StringIds;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Easy way to show a toast
 * Prevents toasts from overlapping
 */
public class Toaster {

    public enum ToastDuration {
        /**
         * 0 and 1 match Toast.LENGTH_SHORT and Toast.LENGTH_LONG.
         */
        Short(0), Long(1);
        private final int length;

        private ToastDuration(int length) {
            this.length = length;
        }

        static int getLength(ToastDuration duration) {
            return duration.length;
        }
    }

    private static Toast lastToast;

    public static Toast showResId(Context ctx, int resId, ToastDuration duration) {
        // Needs a non-null context, because getString is called on it before any check.
        return showToast(ctx, ctx.getString(resId), duration, false);
    }

    public static Toast showText(Context context, CharSequence text, ToastDuration length) {
        if (context != null) {
            return showToast(context, text, length, false);
        } else {
            return null;
        }
    }

    // the same calls under the names the screens use

    public static Toast show(Context context, CharSequence text, ToastDuration length) {
        return showText(context, text, length);
    }

    public static Toast show(Context ctx, int resId, ToastDuration duration) {
        return showResId(ctx, resId, duration);
    }

    public static Toast showToastRes(Context ctx, int resId, ToastDuration duration) {
        return showResId(ctx, resId, duration);
    }

    public static Toast showToast(Context context, CharSequence text, ToastDuration length) {
        return showText(context, text, length);
    }

    public static Toast makeText(Context context, CharSequence text, ToastDuration length) {
        return showText(context, text, length);
    }

    public static Toast makeToast(Context context, CharSequence text, ToastDuration length) {
        return showText(context, text, length);
    }

    public static Toast showCancelable(Context context, CharSequence text, ToastDuration duration, boolean dreamboardfont) {
        return showToast(context, text, duration, dreamboardfont);
    }

    /**
     * Show a custom toast
     * There can only be one! If a toast is already showing, it will be replaced.
     *
     * @param context
     * @param text
     * @param duration
     * @param dreamboardfont
     */
    public static Toast showToast(Context context, CharSequence text, ToastDuration duration, boolean dreamboardfont) {
        // Shows nothing and leaves any earlier toast untouched.
        if (text == null || text.length() == 0) {
            return null;
        }

        // Hide previous if still visible
        if (lastToast != null) {
            View prev = lastToast.getView();
            // A toast with no view, or whose view is no longer shown, is not cancelled.
            if (prev != null && prev.isShown()) {
                lastToast.cancel();
            }
        }

        Activity activity = DalvalioApp.getTopListener();
        if (activity != null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            // When the activity has no view with id toastLayoutRoot, the parent is null and the
            // layout is inflated without being attached.
            View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) DalvalioApp.getTopListener().findViewById(R.id.toastLayoutRoot));


            TextView txt = (TextView) layout.findViewById(R.id.toastText);
            if (dreamboardfont) {
                // The typeface is loaded from the passed context's assets again on every call.
                Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/em.ttf");
                txt.setTypeface(myTypeface);
            }
            txt.setText(text);


            lastToast = new Toast(context);
            lastToast.setDuration(ToastDuration.getLength(duration));
            lastToast.setView(layout);
            lastToast.show();
        } else {
            // Without a top activity there is no inflater, so the default text toast is used.
            lastToast = Toast.makeText(context, text, ToastDuration.getLength(duration));
            if (lastToast != null) {
                lastToast.show();
            }
        }

        return lastToast;
    }
}
