package ru.dalvalio.android.components;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Date;

import ru.dalvalio.android.DimenRes;
import ru.dalvalio.android.LayoutIds;
import ru.dalvalio.android.StringIds;
import ru.dalvalio.android.ViewIdRes;

/**
 * Container that can detect scroll beyond the top of the content, and allows
 * view to pull the content downwards and issue refresh event, handled by
 * {@link PullListener}
 */
public class PullToRefreshContainer extends LinearLayout {

    PullState state = PullState.Hidden;

    /**
     * Current view, enclosed by control (usually it is ListView)
     */
    View contentView;

    /**
     * Is it a ListView?
     */
    boolean contentIsListView;

    /**
     * Is it a ScrollView?
     */
    boolean contentIsScrollView;

    /**
     * Item that's used to indicate pull action
     */
    private View headerView;

    /**
     * Height (in pixels) of header's content
     */
    int headerHeight;

    /**
     * Header view padding in pixels
     */
    private int[] headerPadding; // left, top, right, bottom

    private TextView headerText;
    private ImageView headerArrow;
    private Animation flipAnimation;
    private Animation reverseFlipAnimation;

    /**
     * Footer view, showing refresh progress or the error state.
     */
    private View footerView;

    private TextView footerText;
    private View footerProgress;
    @SuppressWarnings("FieldCanBeLocal")
    private TextView footerSubText;

    /**
     * Last time that data was updated
     */
    Date lastUpdated;

    /**
     * Y position at which the current pull started, or -1 when no pull is in progress.
     */
    float pullStartY = -1.0f;

    /**
     * Handler used to post UI tasks.
     */
    final Handler handler = new Handler();

    /**
     * Stores history of recent pull events, which are used to determine speed
     */
    float[] pullHistory = new float[3];

    /**
     * Current pull event listener
     */
    private PullListener pullListener;

    /**
     * The only "custom" listener, that is handled by this class. All other listeners are propagate up (see {@link #setOnTouchListener(View.OnTouchListener)}
     */
    private final OnTouchListener touchHandler = new PullTouchListener(this);

    /**
     * When content pull is canceled, this is a task that scrolls the
     * content back step by step.
     */
    final Runnable scrollBackTask = new ScrollBackTask(this);

    /**
     * Indicates whether pull can happen or not. If {@code true} that's pull action is enabled.
     */
    boolean pullEnabled = true;

    /**
     * Listener set from outside; receives the touches that are not consumed by pulling.
     */
    OnTouchListener touchListener;

    public PullToRefreshContainer(Context context) {
        this(context, null);
    }

    public PullToRefreshContainer(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(VERTICAL);

        LayoutInflater inflater = LayoutInflater.from(context);

        headerView = inflater.inflate(LayoutIds.pullToRefreshHeader, this, false);
        headerPadding = new int[] {
                headerView.getPaddingLeft(), headerView.getPaddingTop(),
                headerView.getPaddingRight(), headerView.getPaddingBottom()};
        headerText = (TextView)headerView.findViewById(ViewIdRes.pullText);
        headerArrow = (ImageView)headerView.findViewById(ViewIdRes.pullArrow);

        footerView = inflater.inflate(LayoutIds.pullToRefreshHeader, this, false);
        footerView.setVisibility(View.GONE);
        footerText = (TextView)footerView.findViewById(ViewIdRes.pullText);
        footerSubText = (TextView)footerView.findViewById(ViewIdRes.pullSubText);
        footerSubText.setVisibility(View.GONE);
        footerView.findViewById(ViewIdRes.pullArrow).setVisibility(View.GONE);
        footerProgress = footerView.findViewById(ViewIdRes.pullProgress);
        footerProgress.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = layoutParams.rightMargin = getResources().getDimensionPixelSize(DimenRes.pullHeaderMargin);

        addView(headerView, layoutParams);
        addView(footerView, layoutParams);

        // Measure header content, so we know its own height
        ViewGroup.LayoutParams params = headerView.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        int width = ViewGroup.getChildMeasureSpec(0, 0, params.width);
        int height = params.height;
        int childHeightSpec;
        if (height > 0) {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(height,
                    View.MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = View.MeasureSpec
                    .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        headerView.measure(width, childHeightSpec);
        headerHeight = headerView.getMeasuredHeight();

        flipAnimation = new RotateAnimation(0, -180,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        flipAnimation.setInterpolator(new LinearInterpolator());
        flipAnimation.setDuration(250);
        flipAnimation.setFillAfter(true);

        reverseFlipAnimation = new RotateAnimation(-180, 0,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        reverseFlipAnimation.setInterpolator(new LinearInterpolator());
        reverseFlipAnimation.setDuration(250);
        reverseFlipAnimation.setFillAfter(true);

        // Hide the header above the top edge with a negative top padding
        setPadding(getPaddingLeft(), -headerHeight, getPaddingRight(), getPaddingBottom());
    }

    /**
     * One step of scrolling the content back: halves the remaining offset
     * and schedules the next step until nothing is left.
     */
    static void scrollBackStep(PullToRefreshContainer container) {
        int offset = -container.getScrollY();
        if (offset != 0) {
            int next = offset - offset / 2;
            container.setHeaderOffset(next < 2 ? 0 : next);
            container.handler.postDelayed(container.scrollBackTask, 20L);
        }
    }

    static void dispatchEvent(PullToRefreshContainer container, PullEvent event) {
        container.handleEvent(event);
    }

    static void changeState(PullToRefreshContainer container, PullState newState) {
        container.setState(newState);
    }

    /**
     * Sends event to state and performs appropriate action if any
     */
    private void handleEvent(PullEvent event) {
        PullState newState = state.next(event);
        if (newState != null) {
            setState(newState);
        }
    }

    /**
     * Changes state of the container and appearance of header view.
     */
    private void setState(PullState newState) {
        if (newState == state) {
            return;
        }

        state = newState;

        PullState headerState = state;

        headerView.setVisibility(View.VISIBLE); // Make header visible first; the cases below adjust it

        switch (headerState) {
            case Hidden:
                headerView.setVisibility(View.VISIBLE);
                headerText.setText(StringIds.pullToRefresh);
                headerArrow.setVisibility(View.VISIBLE);
                headerArrow.clearAnimation();
                footerView.setVisibility(View.GONE);
                break;
            case PullToRefresh:
                headerView.setVisibility(View.VISIBLE);
                headerText.setText(StringIds.pullToRefresh);
                headerArrow.clearAnimation();
                headerArrow.startAnimation(reverseFlipAnimation);
                footerView.setVisibility(View.GONE);
                break;
            case ReleaseToRefresh:
                headerView.setVisibility(View.VISIBLE);
                headerText.setText(StringIds.releaseToRefresh);
                headerArrow.clearAnimation();
                headerArrow.startAnimation(flipAnimation);
                footerView.setVisibility(View.GONE);
                break;
            case Refreshing:
                headerView.setVisibility(View.INVISIBLE);

                footerProgress.setVisibility(View.VISIBLE);
                footerText.setText(StringIds.refreshing);
                footerSubText.setVisibility(View.GONE);
                footerView.setVisibility(View.VISIBLE);
                break;
            case Error:
                headerView.setVisibility(View.VISIBLE);

                footerProgress.setVisibility(View.GONE);

                footerSubText.setVisibility(View.VISIBLE);
                footerText.setText(StringIds.refreshError);

                footerSubText.setVisibility(lastUpdated != null ? View.VISIBLE : View.GONE);
                footerSubText.setText(getResources().getString(StringIds.lastUpdated, lastUpdated));

                footerView.setVisibility(View.VISIBLE);
                break;
            default:
        }

        switch (state) {
            case Hidden:
                // Task will revert content of the container to initial position (just above the view, with 'hidden' area above content)
                handler.post(scrollBackTask);
                resetPullHistory();
                pullStartY = -1.0f;
                break;
            case Refreshing:
                setHeaderOffset(0);
                if (pullListener != null) {
                    PullListener.notifyRefresh(pullListener, this);
                }
                break;
            default:
        }
    }

    /**
     * Touch handling of the content view: tracks downward drags at the top
     * of the content and turns them into pull events.
     */
    static boolean handleTouch(PullToRefreshContainer container, View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                container.resetPullHistory();
                container.pullStartY = -1.0f;
                container.handleEvent(PullEvent.Release);
                break;
            case MotionEvent.ACTION_MOVE: {
                // Shift history and store the current position in container coordinates
                for (int i = 0; i < 2; i++) {
                    container.pullHistory[i] = container.pullHistory[i + 1];
                }
                container.pullHistory[2] = event.getY() + container.contentView.getTop();

                boolean canStartPull = false;
                if (container.pullEnabled && container.state != PullState.Refreshing
                        && container.pullHistory[0] != 0.0f && container.pullHistory[2] != 0.0f
                        && Math.abs(container.pullHistory[0] - container.pullHistory[2]) > 10.0f
                        && container.pullHistory[0] < container.pullHistory[2]) {
                    boolean atTop;
                    if (container.contentIsListView) {
                        ListView listView = (ListView) container.contentView;
                        atTop = listView.getCount() == 0 || (listView.getFirstVisiblePosition() == 0
                                && listView.getChildAt(0).getTop() <= listView.getTop());
                    } else if (container.contentIsScrollView) {
                        ScrollView scrollView = (ScrollView) container.contentView;
                        atTop = scrollView.getChildCount() == 0
                                || (scrollView.getChildAt(0).getTop() <= scrollView.getTop() && scrollView.getScrollY() == 0);
                    } else {
                        atTop = true;
                    }
                    canStartPull = atTop;
                }

                if (canStartPull && container.pullStartY == -1.0f) {
                    if (container.pullStartY == -1.0f) {
                        container.pullStartY = event.getY();
                    }
                    return false;
                }

                if (container.pullStartY != -1.0f && !container.contentView.isPressed()) {
                    float startY = container.pullStartY;
                    float sum = 0.0f;
                    for (int i = 0; i < 3; i++) {
                        sum += container.pullHistory[i];
                    }
                    int offset = (int) Math.max(sum / 3.0f - startY, 0.0f);
                    container.handleEvent(offset - container.headerHeight <= 0 ? PullEvent.LittlePull : PullEvent.OverPull);
                    container.setHeaderOffset(offset);
                    return true;
                }
                break;
            }
            default:
                break;
        }
        return container.touchListener != null ? container.touchListener.onTouch(view, event) : false;
    }

    final void setHeaderOffset(int offset) {
        int correctedOffset = offset - headerHeight;

        if (correctedOffset < 0) {
            correctedOffset = 0;
        }

        headerView.setPadding(
                headerPadding[0],
                headerPadding[1] + correctedOffset,
                headerPadding[2],
                headerPadding[3]);

        scrollTo(0, correctedOffset + -offset);
    }

    final void resetPullHistory() {
        for (int i = 0; i < 3; i++) {
            pullHistory[i] = 0;
        }
    }

    public final void setListener(PullListener listener) {
        if (pullListener == listener) {
            return;
        }

        if (pullListener != null) {
            pullListener.detach(this);
        }

        pullListener = listener;

        if (pullListener != null) {
            pullListener.attach(this);
        }
    }

    /**
     * Posts a task that starts refreshing.
     */
    public final void startRefreshing() {
        handler.post(new StartRefreshTask(this));
    }

    /**
     * Posts a task that stops refreshing.
     */
    public final void stopRefreshing() {
        handler.post(new StopRefreshTask(this));
    }

    /**
     * Sets the view that is enclosed by this pull-to-refresh container
     */
    public final void setContentView(View view) {
        // Remove listeners from existing view if any
        if (contentView != null) {
            contentView.setOnTouchListener(null);
            removeView(contentView);
        }

        this.contentView = view;

        // Update event listener
        contentView.setOnTouchListener(touchHandler);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        addView(contentView, params);

        contentIsListView = contentView instanceof ListView;
        contentIsScrollView = contentView instanceof ScrollView;
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        touchListener = listener;
    }
}
