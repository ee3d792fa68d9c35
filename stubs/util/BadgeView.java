/*
 * util.BadgeView: a small stand-in for the BadgeView of the android-viewbadger library (no registry
 * serves it), written from its callers (CellAdapter), with only the members they call.
 * A small rounded label (a count or a short text) shown over a target view: the target is wrapped in
 * a FrameLayout that takes its place (and layout params) in its parent, and the badge is laid over it.
 * Positions: 1 top left, 2 top right (the default), 3 bottom left, 4 bottom right, 5 centre,
 * 6 right edge, centred vertically. Margins are in pixels.
 */
package util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {
    private final View target;
    private final GradientDrawable background = new GradientDrawable();
    private int position = 2;
    private int marginH;
    private int marginV;

    public BadgeView(Context context, View target) {
        super(context);
        this.target = target;
        float dp = context.getResources().getDisplayMetrics().density;
        background.setCornerRadius(8 * dp);
        background.setColor(Color.RED);
        setBackground(background);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        int pad = (int) (5 * dp);
        setPadding(pad, 0, pad, 0);
        marginH = marginV = pad;
        setVisibility(View.GONE);
        attach();
    }

    private void attach() {
        ViewParent parent = target.getParent();
        if (!(parent instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) parent;
        int index = group.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        group.removeView(target);
        FrameLayout container = new FrameLayout(getContext());
        group.addView(container, index, params);
        container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        applyPosition();
    }

    public void setBadgeBackgroundColor(int color) {
        background.setColor(color);
    }

    public void setBadgePosition(int position) {
        this.position = position;
        applyPosition();
    }

    public void setBadgeMargin(int horizontal, int vertical) {
        marginH = horizontal;
        marginV = vertical;
        applyPosition();
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    private void applyPosition() {
        if (!(getLayoutParams() instanceof FrameLayout.LayoutParams)) {
            return;
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        switch (position) {
            case 1:
                params.gravity = Gravity.TOP | Gravity.LEFT;
                params.setMargins(marginH, marginV, 0, 0);
                break;
            case 3:
                params.gravity = Gravity.BOTTOM | Gravity.LEFT;
                params.setMargins(marginH, 0, 0, marginV);
                break;
            case 4:
                params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                params.setMargins(0, 0, marginH, marginV);
                break;
            case 5:
                params.gravity = Gravity.CENTER;
                params.setMargins(0, 0, 0, 0);
                break;
            case 6:
                params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                params.setMargins(0, 0, marginH, 0);
                break;
            default:
                params.gravity = Gravity.TOP | Gravity.RIGHT;
                params.setMargins(0, marginV, marginH, 0);
                break;
        }
        setLayoutParams(params);
    }
}
