/*
 * Supplies the base look for every theme as parameterless static methods: most return an ARGB
 * color int parsed from a hex string, and the rest return R.drawable or R.style resource ids. Each
 * sibling theme extends this class and redeclares only what it changes. Because the methods are
 * static, those redeclarations hide rather than override, so the value used depends on the class
 * named at the call site, and any method a theme leaves out resolves here. No state is kept; every
 * color call parses its string afresh.
 */
package ru.dalvalio.android4.base.themes;

import app.achievements.DrawableIds;
import app.achievements.R;

import android.graphics.Color;

/**
 * A redeclaration in a subclass must stay public static int with no parameters, since declaring it
 * as an instance method or with narrower access is a compile error. A call made through a variable
 * typed DayTheme still reaches these bodies.
 */
public class DayTheme {
    /**
     * Color.parseColor reads #RRGGBB or #AARRGGBB with letters in either case, and a leading ff
     * byte means fully opaque. A malformed string throws IllegalArgumentException only when the
     * method is called, not when the class loads.
     */
    public static int actionbar_bg() { return Color.parseColor("#ff1cabe8"); }
    public static int actionbar_indicator() { return Color.parseColor("#ffF5F0EB"); }
    public static int top_sb_bg_color() { return Color.parseColor("#FF0F94C0"); }
    /**
     * Same color as actionbar_bg here, but EveningTheme gives the two different values, so the
     * accessors are not interchangeable.
     */
    public static int act_bar_bg_color() { return Color.parseColor("#FF1cabe8"); }
    /**
     * NightTheme redeclares both ends of this pair with these same values.
     */
    public static int status_bar_gr_start() { return Color.parseColor("#FF616261"); }
    public static int status_bar_gr_end() { return Color.parseColor("#FF131313"); }
    public static int hp_red_color() { return Color.parseColor("#ffC80000"); }
    public static int hp_green_color() { return Color.parseColor("#ff007800"); }
    public static int status_bar_hp_red_color() { return Color.parseColor("#ffFFBFBF"); }
    public static int status_bar_hp_green_color() { return Color.parseColor("#ff8fe88f"); }
    public static int status_bar_text_color() { return Color.parseColor("#FFEEEEEE"); }
    public static int bg_color() { return Color.parseColor("#FFFEFEFE"); }
    public static int text_color() { return Color.parseColor("#ff000000"); }
    public static int shout_color() { return Color.parseColor("#ff888888"); }
    public static int influence_color() { return Color.parseColor("#ff0043C4"); }
    public static int opp_influence_color() { return Color.parseColor("#ff800000"); }
    public static int gc_system_text_color() { return Color.parseColor("#FF777777"); }
    public static int refresh_cell_bg() { return Color.parseColor("#FFDADADA"); }
    public static int duel_turn_sep_color() { return Color.parseColor("#ff87ADCC"); }
    /**
     * The four diary colors carry alpha 0x40, which is 64 of 255 or about 25% opacity, so they
     * tint what lies beneath instead of covering it.
     */
    public static int diary_pl1(){ return Color.parseColor("#40a3b4e1"); }
    public static int diary_pl2(){ return Color.parseColor("#40efa169"); }
    public static int diary_pl3(){ return Color.parseColor("#40b3e6b3"); }
    public static int diary_pl4(){ return Color.parseColor("#4026dfbd"); }
    public static int fb_bg_color(){ return Color.parseColor("#ffC9C9C9"); }
    public static int fb_text_color(){ return Color.parseColor("#ff000000"); }
    public static int fingerprint_bg_color(){ return Color.parseColor("#ffC9C9C9"); }
    public static int fingerprint_fg_color(){ return Color.parseColor("#ff000000"); }
    public static int bold_text_color() { return Color.parseColor("#ff000000"); }
    public static int cell_border_color() { return Color.parseColor("#ffB4B4B4"); }
    /**
     * Alpha 00 makes this fully transparent, whatever its RGB digits.
     */
    public static int cell_border_color_start() { return Color.parseColor("#00E9E9E9"); }
    public static int header_text_color() { return Color.parseColor("#ff4C566C"); }
    public static int button_text_color() { return Color.parseColor("#ff36478B"); }
    public static int button_pressed_color() { return Color.parseColor("#ff33b5e5"); }
    /**
     * Returns a drawable resource id, not an ARGB color, even though it sits among the colors.
     */
    public static int popover_bg() { return R.drawable.popover_bg; }
    public static int badge_bg_color() { return Color.parseColor("#FFB1CEE0"); }
    public static int badge_text_color() { return Color.parseColor("#FFFEFEFE"); }
    public static int msg_header_bg() { return Color.parseColor("#ff1cabe8"); }
    public static int msg_header_mine() { return Color.parseColor("#ffDDDDDD"); }
    public static int msg_header_to_me() { return Color.parseColor("#ffffffff"); }
    /**
     * Black at alpha 0x22, about 13% opacity; react_bg_color below uses 0x15, about 8%, so both
     * only darken the backdrop slightly.
     */
    public static int msg_bg_mine() { return Color.parseColor("#22000000"); }
    public static int react_bg_color() { return Color.parseColor("#15000000"); }
    /**
     * Six hex digits, so parseColor fills in alpha ff and this is fully opaque, unlike the
     * translucent react_bg_color above.
     */
    public static int react_bg_color_mine() { return Color.parseColor("#a9e2ff"); }
    public static int row_pressed_color() { return Color.parseColor("#ffcfeffb"); }

    public static int search_bg_color() { return Color.parseColor("#fff0f0f0"); }
    public static int search_disabled_color() { return Color.parseColor("#ffaaaaaa"); }
    public static int split_view_bg_color() { return Color.parseColor("#10000000"); }
    /**
     * Alpha 0xEE, 238 of 255, leaves the toast slightly translucent.
     */
    public static int toast_bg() { return Color.parseColor("#EE1689BA"); }
    public static int bottom_sheet_bg_color() { return Color.parseColor("#fffefefe"); }
    public static int sail_map_bg_color() { return Color.parseColor("#fffefefe"); }
    // DrawableIds
    public static int progress_drawable(){ return R.drawable.progress_day; }
    /**
     * ClassicTheme hides this and returns 0 instead, which is not a drawable id.
     */
    public static int bg_image() { return R.drawable.bg_day; }
    public static int refresh_icon() { return R.drawable.refresh_icon; }
    public static int stats_notif_icon() { return R.drawable.stats_notif_icon; }
    public static int gv_logo() { return R.drawable.gv_logo; }
    public static int news_arrow_left() { return R.drawable.news_arrow_left; }
    public static int news_arrow_right() { return R.drawable.news_arrow_right; }
    public static int gc_sep_bg() { return R.drawable.gc_sep_bg; }
    public static int hints_image() { return R.drawable.hints_image; }
    public static int search_close() { return R.drawable.search_close; }
    public static int search_down() { return R.drawable.search_down; }
    public static int search_up() { return R.drawable.search_up; }
    public static int map_accessory() { return R.drawable.map_accessory; }
    public static int eye_accessory() { return R.drawable.eye_accessory; }
    public static int eye_accessory_new() { return R.drawable.eye_accessory_new; }
    public static int new_msg_icon() { return R.drawable.new_msg_icon; }
    public static int mini_remote_bg() { return R.drawable.mini_remote_bg_day; }
    public static int sb_gold_inv() { return R.drawable.sb_gold_inv; }
    public static int sb_inv_inv() { return R.drawable.sb_inv_inv; }
    public static int sb_hp_ark_inv() { return R.drawable.sb_hp_ark_inv; }
    public static int sb_ark_cargo_inv() { return R.drawable.sb_ark_cargo_inv; }
    public static int sb_ark_food_inv() { return R.drawable.sb_ark_food_inv; }
    public static int sb_godpower_inv() { return R.drawable.sb_godpower_inv; }
    /**
     * NightTheme returns these two ids from its sb_boss_elements_inv and sb_boss_spring_inv, so
     * changing them here changes the night theme too.
     */
    public static int sb_loot_boss() { return R.drawable.sb_loot_boss; }
    public static int sb_readiness_boss() { return R.drawable.sb_readiness_boss; }
    public static int sb_boss_elements_inv() { return R.drawable.sb_boss_elements_inv; }
    public static int sb_boss_spring_inv() { return R.drawable.sb_boss_spring_inv; }
    public static int duel_progress() { return R.drawable.duel_progress_day; }
    public static int sb_health_inv() { return R.drawable.sb_health_inv; }
    /**
     * NightTheme returns one drawable from both duel_progress and this method, whereas here the
     * two differ.
     */
    public static int duel_progress_inv() { return R.drawable.duel_progress_inv; }
    public static int dungeon_own() { return R.drawable.dungeon_own; }
    public static int t_notif_icon() { return R.drawable.t_notif_icon; }
    public static int t_notif_on_icon() { return R.drawable.t_notif_on_icon; }
    public static int vote_img() { return R.drawable.vote_img; }
    /**
     * These two are colors even though they sit among the drawable ids.
     */
    public static int panth_down_color() { return Color.parseColor("#ffDB5353"); }
    public static int panth_up_color() { return Color.parseColor("#ff3EA481"); }
    public static int popover_left() { return R.drawable.popover_left; }
    public static int popover_up() { return R.drawable.popover_up; }
    public static int popover_right() { return R.drawable.popover_right; }
    public static int popover_down() { return R.drawable.popover_down; }
    // StyleRes
    public static int current_theme_no_ab(){return R.style.day_no_ab; }
}
