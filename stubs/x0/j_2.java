/*
 * x0.j_2: part of a small stand-in for the tutorial bubble library (the BubbleShowCase API) that
 * TutorialController calls under its obfuscated x0.* names; no registry serves that library.
 * Written from its callers. One bubble (title, description, optional close and "Skip" actions) laid
 * over the activity's window: the window is dimmed except for the target view, and the bubble stands
 * next to the target with an arrow pointing at it (centred when there is no target).
 * r() = its id, m() = dismiss; a_2 = the side of the bubble its arrow is on.
 * A click on the target dismisses the bubble, then tells the listener (x0.m_2.b).
 */
package x0;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds the bubble view tree in show() and hangs it on the activity's decor view inside an
 * Overlay that positions it and draws the dim and arrow. The dismissed flag, set only in remove(),
 * makes closing happen once. Close, bubble clicks and target clicks go through m(), so onDismiss
 * runs and the sequence can advance. Skip goes straight through remove() and runs onSkip instead
 * of onDismiss, so the next bubble is not shown.
 */
public class j_2 {

    public enum a_2 {
        RIGHT,
        BOTTOM
    }

    private final l_2 config;
    private Overlay overlay;
    private Runnable onDismiss;
    private boolean dismissed;

    j_2(l_2 config) {
        this.config = config;
    }

    public String r() {
        return config.id;
    }

    public void m() {
        if (remove() && onDismiss != null) {
            onDismiss.run();
        }
    }

    private boolean remove() {
        if (dismissed) {
            return false;
        }
        dismissed = true;
        if (overlay != null) {
            ViewParent parent = overlay.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(overlay);
            }
        }
        return true;
    }

    /** Shows the bubble; false when there is no window to show it in. */
    boolean show(Runnable onDismiss, final Runnable onSkip) {
        Activity activity = config.activity;
        if (activity == null || activity.isFinishing() || activity.getWindow() == null) {
            return false;
        }
        this.onDismiss = onDismiss;
        float dp = activity.getResources().getDisplayMetrics().density;

        LinearLayout bubble = new LinearLayout(activity);
        bubble.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (12 * dp);
        bubble.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(config.backgroundColor);
        background.setCornerRadius(8 * dp);
        bubble.setBackground(background);
        bubble.setOnClickListener(v -> {
            if (config.listener != null) {
                config.listener.d(this);
            } else {
                m();
            }
        });

        if (!config.closeActionDisabled) {
            TextView close = text(activity, "\u2715", 16);
            close.setGravity(Gravity.END);
            close.setContentDescription("Close");
            close.setOnClickListener(v -> {
                m();
                if (config.listener != null) {
                    config.listener.a(this);
                }
            });
            bubble.addView(close);
        }
        if (config.title != null && config.title.length() > 0) {
            TextView title = text(activity, config.title, 16);
            title.setTypeface(null, Typeface.BOLD);
            bubble.addView(title);
        }
        if (config.description != null) {
            bubble.addView(text(activity, config.description, 14));
        }
        if (onSkip != null) {
            SpannableString label = new SpannableString("Skip");
            label.setSpan(new UnderlineSpan(), 0, label.length(), 0);
            TextView skip = text(activity, label, 14);
            skip.setGravity(Gravity.END);
            skip.setPadding(0, pad / 2, 0, 0);
            skip.setOnClickListener(v -> {
                if (remove()) {
                    onSkip.run();
                }
            });
            bubble.addView(skip);
        }

        overlay = new Overlay(activity, bubble, dp);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(overlay,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return true;
    }

    private static TextView text(Context context, CharSequence s, int sizeSp) {
        TextView view = new TextView(context);
        view.setText(s);
        view.setTextColor(Color.WHITE);
        view.setTextSize(sizeSp);
        return view;
    }

    /** Dims the window around the target, places the bubble and draws its arrow. */
    private class Overlay extends FrameLayout {
        private final View bubble;
        private final int margin;
        private final int arrow;
        private final int maxBubbleWidth;
        private final Rect target = new Rect();
        private boolean hasTarget;
        private final Paint dimPaint = new Paint();
        private final Paint arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path arrowPath = new Path();

        Overlay(Context context, View bubble, float dp) {
            super(context);
            this.bubble = bubble;
            this.margin = (int) (16 * dp);
            this.arrow = (int) (10 * dp);
            this.maxBubbleWidth = (int) (320 * dp);
            dimPaint.setColor(0xB3000000);
            arrowPaint.setColor(config.backgroundColor);
            setWillNotDraw(false);
            setClickable(true);
            addView(bubble, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int width = Math.min(getMeasuredWidth() - 2 * margin, maxBubbleWidth);
            bubble.measure(MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            int w = right - left;
            int h = bottom - top;
            int bw = bubble.getMeasuredWidth();
            int bh = bubble.getMeasuredHeight();
            View t = config.target;
            hasTarget = t != null && t.isShown() && t.getWidth() > 0 && t.getHeight() > 0;
            arrowPath.reset();
            int x;
            int y;
            if (!hasTarget) {
                x = (w - bw) / 2;
                y = (h - bh) / 2;
            } else {
                int[] own = new int[2];
                int[] pos = new int[2];
                getLocationInWindow(own);
                t.getLocationInWindow(pos);
                target.set(pos[0] - own[0], pos[1] - own[1], pos[0] - own[0] + t.getWidth(), pos[1] - own[1] + t.getHeight());
                if (config.arrowPosition == a_2.RIGHT) {
                    // bubble on the left of the target, arrow on its right side
                    x = target.left - arrow - bw;
                    y = target.centerY() - bh / 2;
                    arrowPath.moveTo(target.left, target.centerY());
                    arrowPath.lineTo(target.left - arrow, target.centerY() - arrow);
                    arrowPath.lineTo(target.left - arrow, target.centerY() + arrow);
                } else if (config.arrowPosition == a_2.BOTTOM
                        || (h - target.bottom < bh + arrow + margin && target.top > h - target.bottom)) {
                    // bubble above the target, arrow at its bottom
                    x = target.centerX() - bw / 2;
                    y = target.top - arrow - bh;
                    arrowPath.moveTo(target.centerX(), target.top);
                    arrowPath.lineTo(target.centerX() - arrow, target.top - arrow);
                    arrowPath.lineTo(target.centerX() + arrow, target.top - arrow);
                } else {
                    // bubble below the target, arrow at its top
                    x = target.centerX() - bw / 2;
                    y = target.bottom + arrow;
                    arrowPath.moveTo(target.centerX(), target.bottom);
                    arrowPath.lineTo(target.centerX() - arrow, target.bottom + arrow);
                    arrowPath.lineTo(target.centerX() + arrow, target.bottom + arrow);
                }
                arrowPath.close();
            }
            x = Math.max(margin, Math.min(x, w - margin - bw));
            y = Math.max(margin, Math.min(y, h - margin - bh));
            bubble.layout(x, y, x + bw, y + bh);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            if (!hasTarget) {
                canvas.drawRect(0, 0, w, h, dimPaint);
                return;
            }
            canvas.drawRect(0, 0, w, target.top, dimPaint);
            canvas.drawRect(0, target.bottom, w, h, dimPaint);
            canvas.drawRect(0, target.top, target.left, target.bottom, dimPaint);
            canvas.drawRect(target.right, target.top, w, target.bottom, dimPaint);
            canvas.drawPath(arrowPath, arrowPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (hasTarget && target.contains((int) event.getX(), (int) event.getY())) {
                    m();
                    if (config.listener != null) {
                        config.listener.b(j_2.this);
                    }
                } else if (config.listener != null) {
                    config.listener.c(j_2.this);
                }
            }
            return true;
        }
    }
}
