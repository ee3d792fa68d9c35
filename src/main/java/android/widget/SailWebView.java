/*
 * A WebView whose background is transparent on API level 19 and above and a theme colour from
 * ThemeManager below that. While scroll interception is enabled, which is the default, every touch
 * event it receives asks its parent not to intercept touches, so an enclosing scrolling container
 * does not steal drags meant for the page. Over-scroll and touch handling share the
 * interceptDisallowed flag.
 */
package android.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.webkit.WebView;

import ru.dalvalio.android4.base.themes.ThemeManager;

public class SailWebView extends WebView {

    private Boolean interceptDisallowed = true;
    private Boolean scrollIntercept = true;

    public SailWebView(Context context) {
        super(context);

        // Build.VERSION.SDK is a string, so it is parsed to an int before the level comparison.
        int apiLevel = Integer.parseInt(Build.VERSION.SDK);
        if (apiLevel >= 19) {
            setBackgroundColor(Color.TRANSPARENT);
        } else {
            // Below level 19 the map background colour is looked up by name from the current
            // theme.
            int sColor = ThemeManager.color_by_name("sail_map_bg_color");
            setBackgroundColor(sColor);
        }
    }


    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        if (scrollIntercept) {
            if ((getParent()!=null) && (clampedY)) {
                interceptDisallowed = false;
            }
        }
        // The flag is updated before the superclass over-scroll handling runs.
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }



    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (scrollIntercept) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                interceptDisallowed = true;
            }

            interceptDisallowed = true;

            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(interceptDisallowed);
            }
        }
        return super.onTouchEvent(event);
    }


    /**
     * Passing false makes onTouchEvent leave the parent's interception alone. Passing null fails
     * on the next touch, when the Boolean is unboxed.
     */
    public void setScrollIntercept(Boolean intercept) {
        scrollIntercept = intercept;
    }


}
