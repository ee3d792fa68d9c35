/*
 * Variant of the day palette that redeclares the accent colors for bars, badges, headers, buttons,
 * toasts and pressed rows, plus a handful of drawables. Because the methods are static, any
 * accessor it omits, called as EveningTheme.x(), resolves to DayTheme's body.
 */
package ru.dalvalio.android4.base.themes;

import app.achievements.DrawableIds;
import app.achievements.R;

import android.graphics.Color;

public class EveningTheme extends DayTheme {
    /**
     * actionbar_bg and msg_header_bg share one value while act_bar_bg_color has another, unlike
     * DayTheme, where all three match.
     */
    public static int actionbar_bg() { return Color.parseColor("#fff2a130"); }
    public static int top_sb_bg_color() { return Color.parseColor("#FFC16E2D"); }
    public static int act_bar_bg_color() { return Color.parseColor("#FFf28c18"); }
    public static int duel_turn_sep_color() { return Color.parseColor("#ffA2896B"); }
    public static int badge_bg_color() { return Color.parseColor("#ffF8B370"); }
    public static int msg_header_bg() { return Color.parseColor("#fff2a130"); }
    public static int row_pressed_color() { return Color.parseColor("#ffecd7b7"); }
    public static int toast_bg() { return Color.parseColor("#eeB36613"); }
    public static int button_pressed_color() { return Color.parseColor("#ffE59F33"); }
    public static int button_text_color() { return Color.parseColor("#ff8B6A36"); }
    /**
     * Six hex digits, so parseColor makes it fully opaque.
     */
    public static int react_bg_color_mine() { return Color.parseColor("#e4c8a1"); }
    public static int header_text_color() { return Color.parseColor("#ff493212"); }
    // DrawableIds
    public static int progress_drawable(){ return R.drawable.progress_evening; }
    public static int bg_image() { return R.drawable.bg_evening; }
    public static int duel_progress() { return R.drawable.duel_progress_evening; }
    /**
     * eye_accessory_new is not redeclared, so it keeps DayTheme's drawable while the other
     * accessory icons change.
     */
    public static int news_arrow_left() { return R.drawable.news_arrow_left_evening; }
    public static int news_arrow_right() { return R.drawable.news_arrow_right_evening; }
    public static int map_accessory() { return R.drawable.map_accessory_evening; }
    public static int eye_accessory() { return R.drawable.eye_accessory_evening; }
    public static int mini_remote_bg() { return R.drawable.mini_remote_bg_evening; }
    // StyleRes
    public static int current_theme_no_ab(){return R.style.evening_no_ab; }
}
