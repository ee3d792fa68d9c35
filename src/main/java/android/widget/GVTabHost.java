/*
 * A TabHost that ignores touch mode changes; its constructors pass everything to TabHost
 * unchanged.
 */
package android.widget;

import android.content.Context;
import android.util.AttributeSet;

public class GVTabHost extends TabHost {
    public GVTabHost(Context context) {
        super(context);
    }

    /**
     * Layout inflation calls this form, with attrs holding the XML attributes.
     */
    public GVTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onTouchModeChanged(boolean isInTouchMode) {
        // Skips TabHost's own handling of touch mode changes.
    }
}
