/*
 * Gives names to int identifiers as public static final fields, with no methods or instance state.
 * The values rise strictly in declaration order from 2131427328 to 2131427565, so none repeats.
 * Fields with an inline value are compile-time constants that the compiler copies into each class
 * that reads them. The nine blank finals set in the static block are instead read at run time, and
 * the first such read initializes this class.
 */
package com.melraro.android.resources;

/**
 * Final and static-only; the implicit public constructor yields an object with nothing in it.
 */
public final class LayoutIds {
    public static final int abc_action_bar_title_item = 2131427328;
    public static final int abc_action_bar_up_container = 2131427329;
    public static final int abc_action_bar_view_list_nav_layout = 2131427330;
    public static final int abc_action_menu_item_layout = 2131427331;
    public static final int abc_action_menu_layout = 2131427332;
    public static final int abc_action_mode_bar = 2131427333;
    public static final int abc_action_mode_close_item_material = 2131427334;
    public static final int abc_activity_chooser_view = 2131427335;
    public static final int abc_activity_chooser_view_list_item = 2131427336;
    public static final int abc_alert_dialog_button_bar_material = 2131427337;
    public static final int abc_alert_dialog_material = 2131427338;
    /**
     * Follows 2131427338 with 2131427340, leaving 2131427339 unnamed; the values ascend but are
     * not contiguous.
     */
    public static final int abc_dialog_title_material = 2131427340;
    public static final int abc_expanded_menu_layout = 2131427341;
    public static final int abc_list_menu_item_checkbox = 2131427342;
    public static final int abc_list_menu_item_icon = 2131427343;
    public static final int abc_list_menu_item_layout = 2131427344;
    public static final int abc_list_menu_item_radio = 2131427345;
    public static final int abc_popup_menu_item_layout = 2131427347;
    public static final int abc_screen_content_include = 2131427348;
    public static final int abc_screen_simple = 2131427349;
    public static final int abc_screen_simple_overlay_action_mode = 2131427350;
    public static final int abc_screen_toolbar = 2131427351;
    public static final int abc_search_dropdown_item_icons_2line = 2131427352;
    public static final int abc_search_view = 2131427353;
    public static final int abc_select_dialog_material = 2131427354;
    /**
     * The sixteen values 2131427355 through 2131427370, after abc_select_dialog_material at
     * 2131427354, have no name here.
     */
    public static final int activity_history_video = 2131427371;
    public static final int activity_live_video = 2131427372;
    /**
     * Blank final assigned exactly once in the static block, as the compiler requires. Because it
     * is not a constant variable, it cannot be a switch case label or an annotation value, unlike
     * its inline-valued neighbours.
     */
    public static final int activity_live_video2;
    public static final int activity_record_date;
    public static final int activity_remote_file_date_picker = 2131427386;
    public static final int controller_bar = 2131427420;
    public static final int file_date_list_item;
    public static final int fragment_date_picker = 2131427452;
    public static final int fragment_fullscreen_ctrl_ptz_hint = 2131427453;
    /**
     * Gets 2131427458 in the static block, which places it between
     * fragment_fullscreen_ctrl_ptz_hint (2131427453) and live_video_bar_ref (2131427477).
     */
    public static final int fragment_ptz_ctrl_pane;
    public static final int live_video_bar_ref = 2131427477;
    public static final int live_video_bottom_view_ref = 2131427479;
    public static final int live_video_pager_item_ptz;
    public static final int live_video_pager_item_talk;
    public static final int live_video_snap_thumb_ref = 2131427483;
    public static final int mobile_data_usage_warning_dlg;
    public static final int notification_action = 2131427497;
    public static final int notification_action_tombstone = 2131427498;
    public static final int notification_media_action = 2131427499;
    public static final int notification_media_cancel_action = 2131427500;
    public static final int notification_template_big_media = 2131427501;
    public static final int notification_template_big_media_narrow = 2131427503;
    public static final int notification_template_custom_big = 2131427505;
    public static final int notification_template_icon_group = 2131427506;
    public static final int notification_template_media = 2131427508;
    public static final int notification_template_part_chronometer = 2131427510;
    public static final int notification_template_part_time = 2131427511;
    public static final int ptz_ctrl_hint_down = 2131427525;
    public static final int ptz_ctrl_hint_left = 2131427526;
    public static final int ptz_ctrl_hint_right = 2131427527;
    public static final int ptz_ctrl_hint_up = 2131427528;
    public static final int render_view_layout = 2131427540;
    public static final int sample_angle_view = 2131427542;
    public static final int select_dialog_item_material = 2131427544;
    public static final int select_dialog_multichoice_material = 2131427545;
    public static final int select_dialog_singlechoice_material = 2131427546;
    public static final int stream_type_switch_pop;
    public static final int support_simple_spinner_dropdown_item = 2131427551;
    /**
     * ViewIds also has a time_line field, valued 2131296861, so the qualifying class decides which
     * integer is meant.
     */
    public static final int time_line = 2131427553;
    public static final int video_pinch_hinter;

    static {
        activity_live_video2 = 2131427373;
        activity_record_date = 2131427383;
        file_date_list_item = 2131427444;
        fragment_ptz_ctrl_pane = 2131427458;
        live_video_pager_item_ptz = 2131427481;
        live_video_pager_item_talk = 2131427482;
        mobile_data_usage_warning_dlg = 2131427494;
        stream_type_switch_pop = 2131427550;
        video_pinch_hinter = 2131427565;
    }
}
