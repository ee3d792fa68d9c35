/*
 * Variant of the day palette that redeclares accent colors and five drawables; everything else
 * resolves to DayTheme through static method lookup.
 */
package ru.dalvalio.android4.base.themes;

import app.achievements.DrawableIds;
import app.achievements.R;

import android.graphics.Color;

public class OceanTheme extends DayTheme {
    public static int actionbar_bg() { return Color.parseColor("#ff2BCAC3"); }
    public static int top_sb_bg_color() { return Color.parseColor("#FF0DA298"); }
    public static int act_bar_bg_color() { return Color.parseColor("#FF2bcac3"); }
    public static int duel_turn_sep_color() { return Color.parseColor("#ff87CCBA"); }
    public static int badge_bg_color() { return Color.parseColor("#FFB1E0D7"); }
    /**
     * msg_header_bg differs from actionbar_bg here, unlike in DayTheme.
     */
    public static int msg_header_bg() { return Color.parseColor("#ff139D90"); }
    public static int row_pressed_color() { return Color.parseColor("#ffa1e7e2"); }
    public static int button_pressed_color() { return Color.parseColor("#ff33E5BF"); }
    public static int button_text_color() { return Color.parseColor("#ff348475"); }
    /**
     * Six hex digits, so this is fully opaque.
     */
    public static int react_bg_color_mine() { return Color.parseColor("#9bddd6"); }
    public static int header_text_color() { return Color.parseColor("#ff4C6C6C"); }
    // DrawableIds
    public static int progress_drawable(){ return R.drawable.progress_ocean; }
    public static int bg_image() { return R.drawable.bg_ocean; }
    public static int duel_progress() { return R.drawable.duel_progress_ocean; }
    /**
     * Returns the same id as DayTheme.hints_image, so this redeclaration changes no result, but a
     * different drawable can go here without touching DayTheme.
     */
    public static int hints_image() { return R.drawable.hints_image; }
    public static int mini_remote_bg() { return R.drawable.mini_remote_bg_ocean; }
    // StyleRes
    public static int current_theme_no_ab(){return R.style.ocean_no_ab; }
}
