/*
 * Variant of the day palette that redeclares bar, badge, pressed-state and toast colors plus four
 * drawables. button_text_color and header_text_color are not redeclared, so those two come from
 * DayTheme along with every other omitted accessor.
 */
package ru.dalvalio.android4.base.themes;

import app.achievements.DrawableIds;
import app.achievements.R;

import android.graphics.Color;

public class MorningTheme extends DayTheme {
    /**
     * actionbar_bg and msg_header_bg share one value, as in DayTheme.
     */
    public static int actionbar_bg() { return Color.parseColor("#ffc7a4f2"); }
    public static int msg_header_bg() { return Color.parseColor("#ffc7a4f2"); }
    public static int top_sb_bg_color() { return Color.parseColor("#FF9C81BB"); }
    public static int act_bar_bg_color() { return Color.parseColor("#FFbb99e8"); }
    public static int duel_turn_sep_color() { return Color.parseColor("#ffA4A1D5"); }
    public static int badge_bg_color() { return Color.parseColor("#ffCFB2F2"); }
    public static int row_pressed_color() { return Color.parseColor("#ffe8d3f1"); }
    public static int toast_bg() { return Color.parseColor("#ee9279B2"); }
    public static int button_pressed_color() { return Color.parseColor("#ffCD98E5"); }
    /**
     * Written with an explicit ff alpha, whereas the other light themes give this accessor six
     * digits; both forms parse as fully opaque.
     */
    public static int react_bg_color_mine() { return Color.parseColor("#ffd5c3e9"); }
    // DrawableIds
    public static int progress_drawable(){ return R.drawable.progress_morning; }
    public static int bg_image() { return R.drawable.bg_morning; }
    public static int duel_progress() { return R.drawable.duel_progress_morning; }
    public static int mini_remote_bg() { return R.drawable.mini_remote_bg_morning; }
    // StyleRes
    public static int current_theme_no_ab(){return R.style.morning_no_ab; }
}
