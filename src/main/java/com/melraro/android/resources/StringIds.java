/*
 * Maps names to int identifiers as public static final fields, ascending from 2131689486 to
 * 2131690351 in declaration order. This band does not overlap the values in the other id classes
 * of this package. Inline-valued fields are compile-time constants copied into readers when those
 * readers are compiled, so changing one here has no effect on already-compiled callers until they
 * are rebuilt. The 28 blank finals assigned in the static block are read at run time instead, and
 * they cause this class to initialize on first use.
 */
package com.melraro.android.resources;

/**
 * Final with only static members, so it acts purely as a namespace of values.
 */
public final class StringIds {
    public static final int abc_action_bar_home_description = 2131689486;
    public static final int abc_action_bar_home_description_format = 2131689487;
    public static final int abc_action_bar_home_subtitle_description_format = 2131689488;
    public static final int abc_action_bar_up_description = 2131689489;
    public static final int abc_action_menu_overflow_description = 2131689490;
    public static final int abc_action_mode_done = 2131689491;
    public static final int abc_activity_chooser_view_see_all = 2131689492;
    public static final int abc_activitychooserview_choose_application = 2131689493;
    public static final int abc_capital_off = 2131689494;
    public static final int abc_capital_on = 2131689495;
    /**
     * Jumps from abc_capital_on at 2131689495 to 2131689508, leaving the twelve values 2131689496
     * through 2131689507 unnamed here.
     */
    public static final int abc_search_hint = 2131689508;
    public static final int abc_searchview_description_clear = 2131689509;
    public static final int abc_searchview_description_query = 2131689510;
    public static final int abc_searchview_description_search = 2131689511;
    public static final int abc_searchview_description_submit = 2131689512;
    public static final int abc_searchview_description_voice = 2131689513;
    public static final int abc_shareactionprovider_share_with = 2131689514;
    public static final int abc_shareactionprovider_share_with_application = 2131689515;
    public static final int abc_toolbar_collapse_description = 2131689516;
    /**
     * action_settings also exists in ViewIds with the value 2131296303, so the qualifying class
     * name, not the field name, decides which identifier is used.
     */
    public static final int action_settings = 2131689534;
    /**
     * Blank final assigned in the static block. As a non-constant it cannot be a switch case
     * label, and code reading it gets the value only after this class has been initialized.
     */
    public static final int app_name;
    public static final int cancel;
    public static final int clear = 2131689650;
    public static final int current_camera_id = 2131689680;
    public static final int do_not_warning_again = 2131689709;
    public static final int down;
    public static final int drag_drop_rotation = 2131689715;
    public static final int end_reached = 2131689718;
    public static final int error_occurs_during_play;
    public static final int error_other = 2131689726;
    public static final int fluency = 2131689740;
    public static final int focus_far;
    public static final int focus_nearly;
    public static final int foucs;
    public static final int full_screen = 2131689760;
    public static final int got_it = 2131689773;
    public static final int hello_blank_fragment = 2131689783;
    public static final int hello_world = 2131689784;
    public static final int hold_to_talk = 2131689787;
    public static final int init_recorder_err_desc;
    public static final int init_speaker_err_desc;
    public static final int key_default_stream_id = 2131689818;
    public static final int key_fix_delay = 2131689821;
    public static final int key_forbid_hw_decode = 2131689822;
    public static final int key_resolution_inner_camera = 2131689825;
    public static final int key_resolution_outter_camera = 2131689826;
    public static final int key_stream_type;
    public static final int key_use_hw_encode = 2131689832;
    public static final int left;
    public static final int loading = 2131689847;
    public static final int mobile_data_usage_description = 2131689876;
    public static final int move_far;
    public static final int move_nearly;
    public static final int move_to_position_x;
    public static final int no_next_camera = 2131689910;
    public static final int no_prev_camera = 2131689913;
    public static final int no_record_date_found = 2131689915;
    public static final int no_record_this_day = 2131689918;
    /**
     * normal here is 2131689924, while ViewIds.normal is 2131296666. If both are statically
     * imported on demand, a bare use of normal is ambiguous and fails to compile.
     */
    public static final int normal = 2131689924;
    public static final int normal_speed = 2131689925;
    public static final int ok;
    public static final int one_day = 2131689941;
    public static final int one_hour = 2131689942;
    public static final int pager_title_talk;
    public static final int pager_title_turn_direction;
    /**
     * Set in the static block to 2131690012, which is 59 above pager_title_turn_direction at
     * 2131689953; the 58 values in between have no name here.
     */
    public static final int press_talk;
    public static final int ptz = 2131690020;
    public static final int pugroup_category_company = 2131690025;
    public static final int pugroup_category_restuarant = 2131690026;
    public static final int pugroup_category_school = 2131690027;
    public static final int pugroup_root_name = 2131690028;
    public static final int quite_full_screen = 2131690042;
    public static final int record = 2131690050;
    public static final int release_to_listen = 2131690058;
    public static final int right;
    public static final int rotate_camera = 2131690071;
    public static final int scroll_to_ctrl_ptz = 2131690090;
    public static final int set_ptz_pos;
    public static final int set_query_date = 2131690133;
    public static final int speak = 2131690160;
    public static final int speaking;
    public static final int status_bar_notification_info_overflow = 2131690163;
    public static final int stream0_desc;
    public static final int stream1_desc;
    public static final int stream2_desc;
    public static final int sure_to_set_preset_pos_x;
    public static final int take_picture = 2131690209;
    public static final int title_activity_live_video2 = 2131690241;
    public static final int title_activity_main1 = 2131690244;
    public static final int title_activity_record_date = 2131690253;
    public static final int title_activity_remote_file_date_picker = 2131690254;
    public static final int title_activity_test = 2131690261;
    public static final int unkown_decoder;
    /**
     * ViewIds.up is 2131296917, so the two up fields are not interchangeable.
     */
    public static final int up;
    public static final int x_slow_down_speed = 2131690337;
    public static final int x_times_speed = 2131690338;
    public static final int zoom;

    static {
        app_name = 2131689569;
        cancel = 2131689633;
        down = 2131689710;
        error_occurs_during_play = 2131689725;
        focus_far = 2131689755;
        focus_nearly = 2131689756;
        foucs = 2131689758;
        init_recorder_err_desc = 2131689796;
        init_speaker_err_desc = 2131689797;
        key_stream_type = 2131689828;
        left = 2131689834;
        move_far = 2131689880;
        move_nearly = 2131689881;
        move_to_position_x = 2131689882;
        ok = 2131689940;
        pager_title_talk = 2131689952;
        pager_title_turn_direction = 2131689953;
        press_talk = 2131690012;
        right = 2131690070;
        set_ptz_pos = 2131690132;
        speaking = 2131690161;
        stream0_desc = 2131690188;
        stream1_desc = 2131690189;
        stream2_desc = 2131690190;
        sure_to_set_preset_pos_x = 2131690204;
        unkown_decoder = 2131690297;
        up = 2131690300;
        zoom = 2131690351;
    }
}
