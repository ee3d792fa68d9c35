/*
 * Dark palette that redeclares every color accessor DayTheme has and points most drawables at
 * _night variants. Accessors it omits, such as sb_loot_boss or search_close, still resolve to
 * DayTheme when called as NightTheme.x(), because the methods are static. AmoledTheme extends this
 * class and changes only the background, so every value here also shapes that theme.
 */
package ru.dalvalio.android4.base.themes;

import app.achievements.DrawableIds;
import app.achievements.R;

import android.graphics.Color;

public class NightTheme extends DayTheme {
    public static int actionbar_bg() { return Color.parseColor("#ff1E1E1F"); }
    public static int actionbar_indicator() { return Color.parseColor("#ff33B5E5"); }
    public static int top_sb_bg_color() { return Color.parseColor("#FF000000"); }
    public static int act_bar_bg_color() { return Color.parseColor("#FF2d2d2d"); }
    /**
     * The gradient ends, hp_green_color and status_bar_hp_green_color repeat DayTheme's values, so
     * these redeclarations change no result.
     */
    public static int status_bar_gr_start() { return Color.parseColor("#FF616261"); }
    public static int status_bar_gr_end() { return Color.parseColor("#FF131313"); }
    public static int status_bar_text_color() { return Color.parseColor("#ffD8D8D8"); }
    public static int hp_red_color() { return Color.parseColor("#ffE88888"); }
    public static int hp_green_color() { return Color.parseColor("#ff007800"); }
    /**
     * Same value as hp_red_color here, whereas DayTheme gives the status-bar variant a different
     * color from hp_red_color.
     */
    public static int status_bar_hp_red_color() { return Color.parseColor("#ffE88888"); }
    public static int status_bar_hp_green_color() { return Color.parseColor("#ff8fe88f"); }
    public static int bg_color(){ return Color.parseColor("#FFDAEAF4"); }
    public static int text_color(){ return Color.parseColor("#ffDDDDDD"); }
    public static int bold_text_color(){ return Color.parseColor("#ffE0E0E0"); }
    public static int header_text_color() { return Color.parseColor("#ffD4D4D4"); }
    public static int toast_bg(){ return Color.parseColor("#ff64727B"); }
    public static int shout_color() { return Color.parseColor("#ff777777"); }
    /**
     * Opaque, where DayTheme uses a translucent black overlay for the same accessor.
     */
    public static int react_bg_color() { return Color.parseColor("#ff333333"); }
    public static int row_pressed_color() { return Color.parseColor("#ff124152"); }
    public static int react_bg_color_mine() { return Color.parseColor("#ff264d60"); }
    public static int influence_color() { return Color.parseColor("#ff689BFF"); }
    public static int opp_influence_color() { return Color.parseColor("#ffDB5555"); }
    /**
     * A drawable id placed among the colors.
     */
    public static int eye_accessory_new() { return R.drawable.eye_accessory_new_night; }
    public static int gc_system_text_color() { return Color.parseColor("#FF7F7F7F"); }
    public static int refresh_cell_bg() { return Color.parseColor("#FF0C1114"); }
    /**
     * duel_turn_sep_color and cell_border_color share one value in this theme.
     */
    public static int duel_turn_sep_color() { return Color.parseColor("#ff395F74"); }
    /**
     * Keeps DayTheme's 0x40 alpha for all four diary colors; only the RGB part changes.
     */
    public static int diary_pl1(){ return Color.parseColor("#40748dd2"); }
    public static int diary_pl2(){ return Color.parseColor("#40e26c18"); }
    public static int diary_pl3(){ return Color.parseColor("#403cb43c"); }
    public static int diary_pl4(){ return Color.parseColor("#4019a98e"); }
    public static int fb_bg_color(){ return Color.parseColor("#ff484A4C"); }
    public static int fb_text_color(){ return Color.parseColor("#ffE0E0E0"); }
    public static int fingerprint_bg_color(){ return Color.parseColor("#ff5A595B"); }
    public static int fingerprint_fg_color(){ return Color.parseColor("#ffffffff"); }
    public static int cell_border_color() { return Color.parseColor("#ff395F74"); }
    /**
     * Fully transparent, like DayTheme's, despite the different RGB digits.
     */
    public static int cell_border_color_start() { return Color.parseColor("#00000000"); }
    public static int button_text_color() { return Color.parseColor("#ff7A98FF"); }
    /**
     * Equals row_pressed_color here, so pressed buttons and pressed rows get the same color.
     */
    public static int button_pressed_color() { return Color.parseColor("#ff124152"); }
    public static int popover_bg() { return R.drawable.popover_bg_night; }
    public static int badge_bg_color() { return Color.parseColor("#ff6594AE"); }
    public static int badge_text_color() { return Color.parseColor("#ffD8D8D8"); }
    public static int msg_header_bg() { return Color.parseColor("#ff136697"); }
    public static int msg_header_mine() { return Color.parseColor("#ffC0C0C0"); }
    public static int msg_header_to_me() { return Color.parseColor("#ffE6E6E6"); }
    /**
     * Alpha 0x99, about 60% opacity.
     */
    public static int msg_bg_mine() { return Color.parseColor("#99777777"); }
    public static int search_bg_color() { return Color.parseColor("#ff222222"); }
    public static int search_disabled_color() { return Color.parseColor("#ff333333"); }
    /**
     * Alpha 0x55, about 33% opacity.
     */
    public static int split_view_bg_color() { return Color.parseColor("#55111111"); }
    public static int bottom_sheet_bg_color() { return Color.parseColor("#ff292929"); }
    public static int sail_map_bg_color() { return Color.parseColor("#ff111111"); }
    // DrawableIds
    public static int progress_drawable(){ return R.drawable.progress_night; }
    public static int duel_progress(){ return R.drawable.duel_progress_night; }
    /**
     * Returns the same drawable as duel_progress, so the two accessors give identical results in
     * this theme.
     */
    public static int duel_progress_inv() { return R.drawable.duel_progress_night; }
    public static int bg_image(){ return R.drawable.bg_night; }
    public static int dungeon_own() { return R.drawable.dungeon_own_night; }
    public static int refresh_icon() { return R.drawable.refresh_icon_night; }
    public static int stats_notif_icon() { return R.drawable.stats_notif_icon_night; }
    public static int gv_logo() { return R.drawable.gv_logo_night; }
    public static int news_arrow_left() { return R.drawable.news_arrow_left_night; }
    public static int news_arrow_right() { return R.drawable.news_arrow_right_night; }
    public static int gc_sep_bg() { return R.drawable.gc_sep_bg_night; }
    public static int hints_image() { return R.drawable.hints_image_night; }
    public static int map_accessory() { return R.drawable.map_accessory_night; }
    public static int eye_accessory() { return R.drawable.eye_accessory_night; }
    public static int new_msg_icon() { return R.drawable.new_msg_icon_night; }
    public static int mini_remote_bg() { return R.drawable.mini_remote_bg_night; }
    public static int sb_gold_inv() { return R.drawable.sb_gold_inv_night; }
    public static int sb_inv_inv() { return R.drawable.sb_inv_inv_night; }
    public static int sb_hp_ark_inv() { return R.drawable.sb_hp_ark_inv_night; }
    public static int sb_ark_cargo_inv() { return R.drawable.sb_ark_cargo_inv_night; }
    public static int sb_ark_food_inv() { return R.drawable.sb_ark_food_inv_night; }
    public static int sb_godpower_inv() { return R.drawable.sb_godpower_inv_night; }
    /**
     * These two return the ids DayTheme gives sb_loot_boss and sb_readiness_boss rather than night
     * variants, so in this theme the elements and spring accessors share images with those two.
     */
    public static int sb_boss_elements_inv() { return R.drawable.sb_loot_boss; }
    public static int sb_boss_spring_inv() { return R.drawable.sb_readiness_boss; }
    public static int sb_health_inv() { return R.drawable.sb_health_inv_night; }
    public static int t_notif_icon() { return R.drawable.t_notif_icon_night; }
    public static int t_notif_on_icon() { return R.drawable.t_notif_on_icon_night; }
    public static int vote_img() { return R.drawable.vote_img_night; }
    /**
     * Colors, not drawable ids, despite where they sit.
     */
    public static int panth_down_color() { return Color.parseColor("#ffDB8D8D"); }
    public static int panth_up_color() { return Color.parseColor("#ff53DBAB"); }
    public static int popover_left() { return R.drawable.popover_left_night; }
    public static int popover_up() { return R.drawable.popover_up_night; }
    public static int popover_right() { return R.drawable.popover_right_night; }
    public static int popover_down() { return R.drawable.popover_down_night; }
    // StyleRes
    public static int current_theme_no_ab(){return R.style.night_no_ab; }
}
