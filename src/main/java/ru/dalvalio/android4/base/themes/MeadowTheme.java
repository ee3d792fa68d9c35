/*
 * Variant of the day palette that redeclares accent colors, the own-message and reaction
 * backgrounds, and four drawables. toast_bg is not among them, so toasts keep DayTheme's color,
 * and every other omitted accessor likewise resolves to DayTheme's static method.
 */
package ru.dalvalio.android4.base.themes;

import app.achievements.DrawableIds;
import app.achievements.R;

import android.graphics.Color;

public class MeadowTheme extends DayTheme {
    public static int actionbar_bg() { return Color.parseColor("#ff36BE2D"); }
    public static int act_bar_bg_color() { return Color.parseColor("#FF36be2d"); }
    public static int top_sb_bg_color() { return Color.parseColor("#FF428B19"); }
    public static int duel_turn_sep_color() { return Color.parseColor("#ff99CC87"); }
    public static int badge_bg_color() { return Color.parseColor("#FFB1E0B3"); }
    /**
     * Unlike in DayTheme, msg_header_bg differs from actionbar_bg here.
     */
    public static int msg_header_bg() { return Color.parseColor("#ff319D13"); }
    public static int row_pressed_color() { return Color.parseColor("#ffdfeaca"); }
    public static int button_pressed_color() { return Color.parseColor("#ff73E533"); }
    public static int button_text_color() { return Color.parseColor("#ff498434"); }
    /**
     * Six hex digits, so this is fully opaque.
     */
    public static int react_bg_color_mine() { return Color.parseColor("#b8eaab"); }
    /**
     * Alpha 0x99, about 60% opacity, far denser than DayTheme's 0x22 for the same accessor.
     */
    public static int msg_bg_mine() { return Color.parseColor("#99aaeeaa"); }
    public static int header_text_color() { return Color.parseColor("#ff425B3D"); }
    /**
     * Black at 0x20, slightly denser than DayTheme's 0x15.
     */
    public static int react_bg_color() { return Color.parseColor("#20000000"); }
    // DrawableIds
    public static int progress_drawable(){ return R.drawable.progress_meadow; }
    public static int bg_image() { return R.drawable.bg_meadow; }
    public static int duel_progress() { return R.drawable.duel_progress_meadow; }
    public static int mini_remote_bg() { return R.drawable.mini_remote_bg_meadow; }
    // StyleRes
    public static int current_theme_no_ab(){return R.style.meadow_no_ab; }
}
