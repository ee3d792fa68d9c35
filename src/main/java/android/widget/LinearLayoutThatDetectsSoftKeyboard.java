/*
 * Tracks whether the soft keyboard is open by comparing the height offered to this layout on each
 * measure pass with the screen height minus the status bar top. The result is stored, so the
 * listener set through setListener hears only changes. The context must be an Activity or the cast
 * fails.
 */
package android.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

public class LinearLayoutThatDetectsSoftKeyboard extends LinearLayout {
    public LinearLayoutThatDetectsSoftKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean keyboardVisible;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = MeasureSpec.getSize(heightMeasureSpec);
        Activity activity = (Activity) getContext();
        Rect rect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // The top of the visible frame is used as the status bar height; e.g. screen 800, top 25
        // and offered height 500 leave 275 hidden, so the keyboard counts as open.
        int statusBarHeight = rect.top;
        int screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
        // More than 128 px of hidden height is taken as an open soft keyboard.
        boolean keyboardVisible = (screenHeight - statusBarHeight - h) > 128;

        // Since the stored flag starts false, a first pass with no keyboard notifies nothing.
        if (this.keyboardVisible != keyboardVisible) {
            this.keyboardVisible = keyboardVisible;
            if (listener != null) listener.onKeyboardVisibilityChanged(keyboardVisible);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private Listener listener;

    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onKeyboardVisibilityChanged(boolean keyboardVisible);
    }
}
