package app.achievements;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.loader.app.LoaderManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Map;

import ru.dalvalio.android4.base.themes.ThemeManager;

/**
 * Base of the app's screens: themed status bar and toolbar, window-inset paddings, the network progress bar,
 * loaders, popups and the cell callbacks of CellAdapter lists. While it is shown it is the app's top listener
 * (DalvalioApp.getTopListener), on which toasts, dialogs and achievements appear.
 */
public class ThemedActivity extends AppCompatActivity implements CellAdapter.CellListener {
    protected CellAdapter.PositionInfo listener;
    protected SwipeRefreshLayout swipeRefresh;
    protected ProgressOverlay progressOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DalvalioApp.addListener(this);
    }

    // the app is in use while one of its screens is started (SettingsActivity counts itself)
    @Override
    protected void onStart() { super.onStart(); DalvalioApp.incrementRequests(); }

    @Override
    protected void onStop() { DalvalioApp.decrementRequests(); super.onStop(); }

    @Override
    protected void onResume() {
        super.onResume();
        // the resumed screen is the last (top) listener
        DalvalioApp.removeListener(this);
        DalvalioApp.addListener(this);
    }

    @Override
    protected void onDestroy() {
        if (progressOverlay != null) progressOverlay.detach(this);
        DalvalioApp.removeListener(this);
        super.onDestroy();
    }

    public void initViews() {
        int bg = ThemeManager.color_by_name("bg_image");
        if (bg != 0) getWindow().setBackgroundDrawableResource(bg);
        else getWindow().setBackgroundDrawable(new ColorDrawable(ThemeManager.color_by_name("bg_color")));
    }

    public void applyStatusBarStyle() {
        getWindow().setStatusBarColor(ThemeManager.color_by_name("top_sb_bg_color"));
    }

    public void setupToolbar(String title) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(title);
        toolbar.setBackgroundColor(ThemeManager.color_by_name("act_bar_bg_color"));
        setTitle(title);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        applyStatusBarStyle();
    }

    public void addProgressView(int index) {
        ViewGroup mainLayout = findViewById(R.id.main_layout);
        if (mainLayout == null) return;
        View overlayView = getLayoutInflater().inflate(R.layout.progress_overlay, mainLayout, false);

        boolean onTop = DalvalioApp.isStatusBarOnTop();
        mainLayout.addView(overlayView, onTop ? Math.min(index, mainLayout.getChildCount()) : mainLayout.getChildCount());

        progressOverlay = new ProgressOverlay();
        progressOverlay.enabled = Boolean.TRUE;
        progressOverlay.attach(this, onTop);
    }

    public void applyInsetsPadding(final View view, final boolean left, final boolean top, final boolean right, final boolean bottom, final Boolean consume) {
        if (view == null) return;
        final int l = view.getPaddingLeft(), t = view.getPaddingTop(), r = view.getPaddingRight(), b = view.getPaddingBottom();

        ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(l + (left ? insets.left : 0), t + (top ? insets.top : 0), r + (right ? insets.right : 0), b + (bottom ? insets.bottom : 0));
            return consume ? WindowInsetsCompat.CONSUMED : windowInsets;
        });
    }

    /** Starts the loader of this id, or restarts it with the new arguments when it ran before. */
    public void initLoader(Integer id, Bundle args, LoaderManager.LoaderCallbacks callbacks) {
        LoaderManager.getInstance(this).restartLoader(id, args, callbacks);
    }

    /** Shows content in a popup at the touch point, or in the middle of the anchor when there is no touch. */
    public PopupWindow showPopup(View anchor, MotionEvent event, View content) {
        PopupWindow popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(getResources().getDrawable(ThemeManager.color_by_name("popover_bg"), getTheme()));
        popup.setOutsideTouchable(true);
        if (event != null) {
            popup.showAtLocation(anchor, Gravity.NO_GRAVITY, (int) event.getRawX(), (int) event.getRawY());
        } else {
            popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        }
        return popup;
    }

    /** List position of a cell; the activity lists show their cells one to one. */
    public Integer mapValue(int position) {
        return position;
    }

    public Integer cellIndexForPosition(int position) {
        return mapValue(position);
    }

    @Override
    public void onCellClick(View v, int position, Map item) {
    }

    @Override
    public void onCellLongPress(CellAdapter.PositionInfo info) {
        listener = info;
    }

    @Override
    public void onHintClick(Map item) {
    }
}
