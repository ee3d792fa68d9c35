/*
 * Places a padded balloon and a separate arrow image as children of a full-size touch layer, which
 * present() adds to a host ViewGroup and dismiss() removes again. present() converts the anchor
 * from screen to host coordinates, sizes the balloon from the content size plus padding, and lets
 * chooseDirection and placeBalloon set the frame fields left, top, width and height. The
 * outside-tap test and moveBy's resize read those same fields, so they must stay in step with the
 * balloon's layout params. The showing and dismissing flags make repeated present or dismiss calls
 * do nothing, and the delegate and listener callbacks fire around each change.
 */
package app.util;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A balloon with an arrow, shown over a ViewGroup next to an anchor rectangle
 * (the travel map in the diary, the dungeon map in the fight tab).
 * A tap outside the balloon closes it; the balloon can be resized with moveBy.
 */
public class Popover {

    // arrow directions (may be combined)
    public static final int ARROW_UP = 1;
    /**
     * Each direction is its own bit, so callers OR them together and chooseDirection tests each
     * with a mask; ARROW_UP puts the balloon below the anchor with the arrow pointing up at it,
     * ARROW_DOWN puts it above.
     */
    public static final int ARROW_DOWN = 2;
    /**
     * ARROW_LEFT likewise puts the balloon to the right of the anchor, and ARROW_RIGHT puts it to
     * the left.
     */
    public static final int ARROW_LEFT = 4;
    public static final int ARROW_RIGHT = 8;

    // drawable ids of the current theme: balloon background (two spellings) and the arrows
    public static int bgColor = 0;
    /**
     * Static, so values set here apply to every Popover made afterwards; the constructor reads the
     * background ids once, placeBalloon reads the arrow ids each time it places, and 0 means no
     * resource is set.
     */
    public static int backgroundColor = 0;
    public static int leftColor = 0;
    public static int rightColor = 0;
    public static int upColor = 0;
    public static int downColor = 0;

    /**
     * Called in pairs around each change: willShow and willDismiss before it, didShow when the
     * fade-in ends and didDismiss after the layer is removed.
     */
    public interface Delegate {
        void willShow(Popover popover);

        void didShow(Popover popover);

        void willDismiss(Popover popover);

        void didDismiss(Popover popover);
    }

    /**
     * A second callback set kept apart from Delegate; it also hears onPopoverUpdate after every
     * moveBy step, and unlike Delegate gets nothing before a dismissal starts.
     */
    public interface PopoverListener {
        void onPopoverOpen(Popover popover);

        void onPopoverReady(Popover popover);

        void onPopoverUpdate(Popover popover);

        void onPopoverDismissed(Popover popover);
    }

    /**
     * Length of the fade-in and fade-out that present and dismiss use when animated.
     */
    private static final int ANIMATION_MS = 200;

    private final Context context;
    private final View content;
    /**
     * Transparent layer that fills the host and takes every touch over it while shown; the balloon
     * and arrow are placed inside it by margins.
     */
    private final FrameLayout layer;
    private final FrameLayout balloon;
    private final ImageView arrow;
    /**
     * Converted from dp once here; all the frame arithmetic below works in pixels.
     */
    private final int padding;
    private final int arrowSize;

    private Delegate delegate;
    private PopoverListener listener;
    private ViewGroup parent;
    private Point contentSize;
    /**
     * showing is true from adding the layer until the removal runnable ends; dismissing covers the
     * fade-out, so a second dismiss during it is ignored.
     */
    private boolean showing = false;
    private boolean dismissing = false;

    // balloon frame in the parent's coordinates
    private int left;
    /**
     * These four are in the layer's coordinates, which match the host's because the layer fills
     * it; the tap test and moveBy both read them.
     */
    private int top;
    private int width;
    private int height;

    // size and position when a resize drag started
    private boolean resizing = false;
    /**
     * The start values stay fixed while resizing is true, so each moveBy delta is measured from
     * them.
     */
    private int startLeft;
    private int startWidth;
    private int startHeight;

    public Popover(Context context, View content) {
        this.context = context;
        this.content = content;
        this.padding = dp(10);
        this.arrowSize = dp(12);

        layer = new FrameLayout(context);
        // Returns true for every event, so touches never reach the views under the layer; only an
        // ACTION_DOWN outside the balloon frame closes it, with a fade.
        layer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Rect frame = new Rect(left, top, left + width, top + height);
                    if (!frame.contains((int) event.getX(), (int) event.getY())) {
                        dismiss(true);
                    }
                }
                return true;
            }
        });

        balloon = new FrameLayout(context);
        int bg = bgColor != 0 ? bgColor : backgroundColor;
        if (bg != 0) {
            balloon.setBackgroundResource(bg);
        }
        balloon.setPadding(padding, padding, padding, padding);
        // Clickable, so presses on the balloon are taken by it and never reach the layer's dismiss
        // test.
        balloon.setClickable(true);

        arrow = new ImageView(context);

        // A view can have only one parent and addView would throw otherwise, so the content is
        // detached from its old parent first.
        ViewParent oldParent = content.getParent();
        if (oldParent instanceof ViewGroup) {
            ((ViewGroup) oldParent).removeView(content);
        }
        balloon.addView(content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        layer.addView(balloon);
        // Added after the balloon, so the arrow draws on top where the two meet.
        layer.addView(arrow);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Same name as the Delegate setter; the argument type picks this overload, which sets the
     * listener, so both can be set at once.
     */
    public void setDelegate(PopoverListener listener) {
        this.listener = listener;
    }

    /**
     * Stores a copy, so later changes to the caller's Point do not resize the balloon; it is read
     * on the next present.
     */
    public void setContentSizeForViewInPopover(Point size) {
        contentSize = new Point(size);
    }

    /**
     * Returns a copy, or (0, 0) when nothing was set, although present would then use half the
     * host's size.
     */
    public Point getContentSizeForViewInPopover() {
        return contentSize != null ? new Point(contentSize) : new Point(0, 0);
    }

    // data from the hero state for the open balloon's content (HeroData keeps "ft" here)
    private final java.util.HashMap data = new java.util.HashMap();

    public boolean isEmpty() {
        return data.isEmpty();
    }

    /**
     * putAll overwrites keys already present; other earlier keys stay until clear().
     */
    public void store(java.util.HashMap map) {
        data.putAll(map);
    }

    public void clear() {
        data.clear();
    }

    /**
     * Balloon size including padding, set by present and moveBy; 0 before the first present.
     */
    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Frame of a view on the screen.
     */
    public static Rect frameForView(View view) {
        // getLocationOnScreen gives the top-left corner; adding the view's width and height gives
        // the right and bottom edges, so the view must be laid out for a non-empty frame.
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /**
     * Same result as frameForView.
     */
    public static Rect rectForView(View view) {
        return frameForView(view);
    }

    /**
     * Shows the balloon inside the group, pointing at the anchor frame (screen coordinates).
     */
    public void present(ViewGroup group, Rect anchorFrame, int arrowDirections, boolean animated) {
        // Already shown: ignored, so the layer is never added twice.
        if (showing || group == null) {
            return;
        }
        parent = group;
        if (delegate != null) delegate.willShow(this);
        if (listener != null) listener.onPopoverOpen(this);

        // Subtracting the host's screen origin turns the anchor into host coordinates; for example
        // an anchor at (300, 500) in a host at (0, 200) becomes (300, 300).
        int[] origin = new int[2];
        group.getLocationOnScreen(origin);
        Rect anchor = new Rect(anchorFrame);
        anchor.offset(-origin[0], -origin[1]);

        // With no content size set, the content takes half the host's width and height; the value
        // is kept, so a later present reuses it.
        if (contentSize == null) {
            contentSize = new Point(group.getWidth() / 2, group.getHeight() / 2);
        }
        // Padding counts on both sides: content of 200 by 100 with 10 px padding gives a 220 by
        // 120 balloon.
        width = contentSize.x + 2 * padding;
        height = contentSize.y + 2 * padding;
        placeBalloon(anchor, arrowDirections, group.getWidth(), group.getHeight());

        // The layer is added after placement, so its children already have their margins when it
        // is first laid out.
        group.addView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showing = true;

        Runnable shown = new Runnable() {
            @Override
            public void run() {
                if (delegate != null) delegate.didShow(Popover.this);
                if (listener != null) listener.onPopoverReady(Popover.this);
            }
        };
        // When animated, the show callbacks wait for the fade-in's end action; otherwise they run
        // before present returns.
        if (animated) {
            layer.setAlpha(0f);
            layer.animate().alpha(1f).setDuration(ANIMATION_MS).withEndAction(shown).start();
        } else {
            layer.setAlpha(1f);
            shown.run();
        }
    }

    public void show(ViewGroup group, Rect anchorFrame, int arrowDirections, boolean animated) {
        present(group, anchorFrame, arrowDirections, animated);
    }

    public void dismiss(boolean animated) {
        // Not shown, or already fading out: nothing happens, so the callbacks fire once for each
        // dismissal.
        if (!showing || dismissing) {
            return;
        }
        dismissing = true;
        if (delegate != null) delegate.willDismiss(this);

        Runnable removed = new Runnable() {
            @Override
            public void run() {
                // parent stays set after removal; the next present replaces it.
                if (parent != null) {
                    parent.removeView(layer);
                }
                showing = false;
                dismissing = false;
                if (delegate != null) delegate.didDismiss(Popover.this);
                if (listener != null) listener.onPopoverDismissed(Popover.this);
            }
        };
        // During an animated dismissal the layer stays in place and takes touches until the fade
        // ends; its alpha stays 0, and present sets it again.
        if (animated) {
            layer.animate().alpha(0f).setDuration(ANIMATION_MS).withEndAction(removed).start();
        } else {
            removed.run();
        }
    }

    public void hide(boolean animated) {
        dismiss(animated);
    }

    /**
     * Resizes the balloon by a drag of the handle at its lower left corner: dx widens it to the
     * left, dy makes it taller. Deltas count from the start of the drag; finalize ends the drag.
     */
    public void moveBy(int dx, int dy, boolean finalize) {
        if (!showing) {
            return;
        }
        // The first call of a drag records the start frame; later calls apply their deltas to that
        // frame, not to the previous step.
        if (!resizing) {
            resizing = true;
            startLeft = left;
            startWidth = width;
            startHeight = height;
        }
        // Lower bound for both sides: padding on each side plus 50 dp of content.
        int minSize = 2 * padding + dp(50);
        // Width grows to the left, so it is capped at startLeft + startWidth, all the room up to
        // the host's left edge; for example startLeft 40, startWidth 300 and dx 100 ask for 400
        // but get 340, and left becomes 0.
        int newWidth = Math.max(minSize, Math.min(startWidth + dx, startLeft + startWidth));
        int newHeight = Math.max(minSize, startHeight + dy);
        // Height grows down from a fixed top and is capped at the host's bottom, but only once the
        // host has a height; the cap comes after the minimum, so it wins when top is near the
        // bottom.
        if (parent != null && parent.getHeight() > 0) {
            newHeight = Math.min(newHeight, parent.getHeight() - top);
        }
        // The right edge stays put, so left moves by the width change; only the balloon's params
        // change, and the arrow keeps its place.
        left = startLeft + startWidth - newWidth;
        width = newWidth;
        height = newHeight;
        // contentSize follows the new frame, so a later present opens at the resized size.
        contentSize = new Point(width - 2 * padding, height - 2 * padding);
        balloon.setLayoutParams(frameParams(left, top, width, height));
        if (finalize) {
            resizing = false;
        }
        // The listener hears every step, the final one included; the Delegate is not told.
        if (listener != null) listener.onPopoverUpdate(this);
    }

    private void placeBalloon(Rect anchor, int directions, int parentWidth, int parentHeight) {
        // The direction is picked first, using the width and height that present already set.
        int direction = chooseDirection(anchor, directions, parentWidth, parentHeight);
        int arrowLeft;
        int arrowTop;
        int arrowImage;
        if (direction == ARROW_UP || direction == ARROW_DOWN) {
            // For up or down the balloon is centred on the anchor but kept inside the host, and
            // the arrow is kept within the balloon's span; for example host 1000 wide, balloon 400
            // and anchor centre 100 give left 0 (not -100) and arrow left 94 for a 12 px arrow.
            left = clamp(anchor.centerX() - width / 2, 0, parentWidth - width);
            // The arrow takes arrowSize pixels between the anchor and the balloon; top is not
            // clamped, since the direction choice decides whether the balloon fits.
            top = direction == ARROW_UP ? anchor.bottom + arrowSize : anchor.top - arrowSize - height;
            arrowLeft = clamp(anchor.centerX() - arrowSize / 2, left, left + width - arrowSize);
            arrowTop = direction == ARROW_UP ? top - arrowSize : top + height;
            arrowImage = direction == ARROW_UP ? upColor : downColor;
        } else {
            // Left or right uses the same rules with the axes swapped.
            top = clamp(anchor.centerY() - height / 2, 0, parentHeight - height);
            left = direction == ARROW_LEFT ? anchor.right + arrowSize : anchor.left - arrowSize - width;
            arrowTop = clamp(anchor.centerY() - arrowSize / 2, top, top + height - arrowSize);
            arrowLeft = direction == ARROW_LEFT ? left - arrowSize : left + width;
            arrowImage = direction == ARROW_LEFT ? leftColor : rightColor;
        }
        balloon.setLayoutParams(frameParams(left, top, width, height));
        arrow.setLayoutParams(frameParams(arrowLeft, arrowTop, arrowSize, arrowSize));
        // A zero id leaves the ImageView with whatever image it had before.
        if (arrowImage != 0) {
            arrow.setImageResource(arrowImage);
        }
    }

    // the first allowed direction with room for the balloon, else the first allowed one
    private int chooseDirection(Rect anchor, int directions, int parentWidth, int parentHeight) {
        // The order of preference is fixed whatever bits were combined, and the fit tests use the
        // same offsets as placeBalloon.
        int[] order = {ARROW_UP, ARROW_DOWN, ARROW_LEFT, ARROW_RIGHT};
        int first = 0;
        for (int d : order) {
            if ((directions & d) == 0) continue;
            if (first == 0) first = d;
            boolean fits;
            if (d == ARROW_UP) fits = anchor.bottom + arrowSize + height <= parentHeight;
            else if (d == ARROW_DOWN) fits = anchor.top - arrowSize - height >= 0;
            else if (d == ARROW_LEFT) fits = anchor.right + arrowSize + width <= parentWidth;
            else fits = anchor.left - arrowSize - width >= 0;
            if (fits) return d;
        }
        // With no allowed bit at all, ARROW_UP is used.
        return first != 0 ? first : ARROW_UP;
    }

    /**
     * Places a child of the layer by its margins, measured from the layer's top-left corner.
     */
    private static FrameLayout.LayoutParams frameParams(int x, int y, int w, int h) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
        lp.leftMargin = x;
        lp.topMargin = y;
        return lp;
    }

    private static int clamp(int value, int min, int max) {
        // An empty range, as when the balloon is larger than the host, returns the lower bound and
        // pins the balloon to the host's left or top edge.
        if (max < min) return min;
        return Math.max(min, Math.min(value, max));
    }

    /**
     * The int cast drops the fraction of the pixel value.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }
}
