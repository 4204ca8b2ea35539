/*
 * Names int identifiers as public static final fields, ascending from 2131296269 to 2131296943 in
 * declaration order with no value repeated. This range lies below those of the other id classes in
 * this package (LayoutIds starts at 2131427328), so among them a value alone tells which class it
 * came from. Fields with an inline value are compile-time constants, copied into any class that
 * reads them when that class is compiled. The 38 blank finals set in the static block are instead
 * read at run time, and the first such read initializes this class.
 */
package com.melraro.android.resources;

/**
 * Final and static-only, so it works as a namespace: code refers to fields such as ViewIds.title,
 * and there is no instance state to share.
 */
public final class ViewIds {
    public static final int action0 = 2131296269;
    public static final int action_bar = 2131296274;
    public static final int action_bar_activity_content = 2131296275;
    public static final int action_bar_container = 2131296276;
    public static final int action_bar_root = 2131296277;
    public static final int action_bar_spinner = 2131296278;
    public static final int action_bar_subtitle = 2131296279;
    public static final int action_bar_title = 2131296280;
    public static final int action_container = 2131296285;
    public static final int action_context_bar = 2131296286;
    public static final int action_divider = 2131296289;
    /**
     * A blank final given 2131296291 in the static block, which fits between action_divider
     * (2131296289) and action_image (2131296292). Switching a field between the two forms keeps
     * the ordering but changes whether callers inline the value.
     */
    public static final int action_full_screen;
    public static final int action_image = 2131296292;
    public static final int action_menu_divider = 2131296293;
    public static final int action_menu_presenter = 2131296294;
    public static final int action_mode_bar = 2131296295;
    public static final int action_mode_bar_stub = 2131296296;
    public static final int action_mode_close_button = 2131296297;
    public static final int action_set_query_date = 2131296302;
    /**
     * action_settings is 2131296303 here and 2131689534 in StringIds; the class name, not the
     * field name, picks the value.
     */
    public static final int action_settings;
    public static final int action_text = 2131296306;
    public static final int actions = 2131296309;
    public static final int activity_chooser_view_content = 2131296311;
    public static final int alertTitle = 2131296325;
    public static final int always = 2131296329;
    public static final int async = 2131296339;
    public static final int beginning = 2131296354;
    public static final int blocking = 2131296367;
    public static final int buttonPanel = 2131296372;
    public static final int calendar_view = 2131296376;
    public static final int cancel_action = 2131296380;
    public static final int checkbox = 2131296397;
    public static final int chronometer = 2131296398;
    public static final int collapseActionView = 2131296403;
    public static final int contentPanel = 2131296406;
    public static final int custom = 2131296419;
    public static final int customPanel = 2131296420;
    public static final int decor_content_parent = 2131296431;
    public static final int default_activity_button = 2131296433;
    public static final int disableHome = 2131296447;
    public static final int edit_query = 2131296452;
    public static final int end = 2131296456;
    public static final int end_padder = 2131296457;
    public static final int expand_activities_button = 2131296462;
    public static final int expanded_menu = 2131296463;
    public static final int fillWindow = 2131296475;
    public static final int fixHeight = 2131296479;
    public static final int fixWidth = 2131296480;
    public static final int forever = 2131296483;
    /**
     * Set to 2131296484 in the static block, just after forever at 2131296483; code elsewhere must
     * use this exact spelling of the name.
     */
    public static final int foucs_type;
    public static final int history_render_ctrl_overlay = 2131296510;
    public static final int history_replay_time_line_ref = 2131296511;
    public static final int history_video_fast_forward = 2131296512;
    public static final int history_video_forward_speed = 2131296513;
    public static final int history_video_play_or_pause = 2131296514;
    public static final int history_video_render_time_day = 2131296516;
    public static final int history_video_render_time_day_container = 2131296517;
    public static final int history_video_render_view = 2131296518;
    public static final int history_video_slower_forward = 2131296519;
    public static final int home = 2131296520;
    public static final int homeAsUp = 2131296521;
    public static final int icon = 2131296557;
    public static final int icon_group = 2131296558;
    public static final int ifRoom = 2131296559;
    public static final int image = 2131296560;
    public static final int info = 2131296570;
    public static final int italic = 2131296572;
    public static final int line1 = 2131296584;
    public static final int line3 = 2131296585;
    public static final int listMode = 2131296588;
    public static final int list_item = 2131296590;
    /**
     * The fields from live_video_bar through live_video_toolbar get static-block values running
     * from 2131296591 to 2131296610. Only live_video_bar_current_camera_type (2131296594) and
     * live_video_rotate_screen (2131296608) are inline constants among them.
     */
    public static final int live_video_bar;
    public static final int live_video_bar_action_container;
    public static final int live_video_bar_back;
    public static final int live_video_bar_current_camera_type = 2131296594;
    /**
     * The value 2131296595, between the camera-type and stream-type fields, has no name here.
     */
    public static final int live_video_bar_current_stream_type;
    public static final int live_video_bar_enable_audio;
    public static final int live_video_bar_quit_fullscreen;
    public static final int live_video_bar_record;
    public static final int live_video_bar_take_picture;
    public static final int live_video_bottom_panel_container;
    public static final int live_video_btn_press_talk;
    /**
     * Takes 2131296604, skipping 2131296603 after live_video_btn_press_talk. As a non-constant it
     * cannot be a case label, so code that branches on it needs an if/else chain rather than a
     * switch case.
     */
    public static final int live_video_render;
    public static final int live_video_render_container;
    public static final int live_video_render_cover;
    public static final int live_video_root;
    public static final int live_video_rotate_screen = 2131296608;
    public static final int live_video_snap_thumb;
    public static final int live_video_toolbar;
    public static final int media_actions = 2131296640;
    public static final int middle = 2131296653;
    public static final int multiply = 2131296657;
    public static final int never = 2131296661;
    public static final int none = 2131296665;
    /**
     * Shares its name with StringIds.normal (2131689924) but holds 2131296666. With both classes
     * statically imported on demand, a bare normal would not compile.
     */
    public static final int normal = 2131296666;
    public static final int notification_background = 2131296669;
    public static final int notification_main_column = 2131296670;
    public static final int notification_main_column_container = 2131296671;
    public static final int pager_title_strip;
    public static final int parentPanel = 2131296693;
    public static final int preset_pos_container;
    public static final int press_talk_progress;
    public static final int press_talk_status_text;
    public static final int progress_circular = 2131296718;
    public static final int progress_horizontal = 2131296719;
    /**
     * The four ptz_ctrl_ctrl_hint fields (2131296720 to 2131296723) are inline constants. The
     * ptz_ctrl_pane fields right after them (2131296724 to 2131296730) are all blank finals, so
     * the two groups behave differently when referenced from other compiled classes.
     */
    public static final int ptz_ctrl_ctrl_hint_bottom = 2131296720;
    public static final int ptz_ctrl_ctrl_hint_left = 2131296721;
    public static final int ptz_ctrl_ctrl_hint_right = 2131296722;
    public static final int ptz_ctrl_ctrl_hint_top = 2131296723;
    public static final int ptz_ctrl_pane_bg;
    public static final int ptz_ctrl_pane_focus_near_ctrl_btn;
    public static final int ptz_ctrl_pane_foucs_far_ctrl_btn;
    public static final int ptz_ctrl_pane_root;
    public static final int ptz_ctrl_pane_turn_ctrl_btn;
    public static final int ptz_ctrl_pane_zoom_in_ctrl_btn;
    public static final int ptz_ctrl_pane_zoom_out_ctrl_btn;
    public static final int ptz_description;
    public static final int ptz_fragment;
    public static final int radio = 2131296736;
    public static final int render_angle_view;
    public static final int render_container = 2131296748;
    public static final int right_icon = 2131296758;
    public static final int right_side = 2131296759;
    public static final int screen = 2131296765;
    public static final int scrollIndicatorDown = 2131296767;
    public static final int scrollIndicatorUp = 2131296768;
    public static final int scrollView = 2131296769;
    public static final int search_badge = 2131296771;
    public static final int search_bar = 2131296772;
    public static final int search_button = 2131296775;
    public static final int search_close_btn = 2131296776;
    public static final int search_edit_frame = 2131296777;
    public static final int search_go_btn = 2131296778;
    public static final int search_mag_icon = 2131296779;
    public static final int search_plate = 2131296780;
    public static final int search_src_text = 2131296781;
    public static final int search_voice_btn = 2131296782;
    public static final int select_dialog_listview = 2131296785;
    public static final int shortcut = 2131296803;
    public static final int showCustom = 2131296804;
    public static final int showHome = 2131296805;
    public static final int showTitle = 2131296806;
    public static final int spacer = 2131296818;
    public static final int split_action_bar = 2131296823;
    public static final int src_atop = 2131296826;
    public static final int src_in = 2131296827;
    public static final int src_over = 2131296828;
    public static final int status_bar_latest_event_content = 2131296831;
    /**
     * stream_0, stream_1 and stream_2 take the consecutive values 2131296832 to 2131296834 in the
     * static block. They sit between status_bar_latest_event_content (2131296831) and submit_area
     * (2131296836), which leaves 2131296835 unnamed.
     */
    public static final int stream_0;
    public static final int stream_1;
    public static final int stream_2;
    public static final int submit_area = 2131296836;
    public static final int tabMode = 2131296841;
    public static final int text = 2131296845;
    public static final int text2 = 2131296847;
    public static final int textSpacerNoButtons = 2131296848;
    public static final int text_record_duration;
    public static final int time = 2131296858;
    public static final int time_displayer = 2131296859;
    public static final int time_displayer_container = 2131296860;
    /**
     * time_line is 2131296861 here but 2131427553 in LayoutIds; using one where the other is
     * expected yields a different integer, so the class prefix matters.
     */
    public static final int time_line = 2131296861;
    /**
     * Jumps from time_line at 2131296861 to 2131296864, so 2131296862 and 2131296863 have no name
     * here.
     */
    public static final int time_line_next = 2131296864;
    public static final int time_line_previous = 2131296865;
    public static final int time_line_scroller = 2131296866;
    public static final int time_line_show_day = 2131296867;
    public static final int title = 2131296869;
    public static final int title_template = 2131296871;
    public static final int topPanel = 2131296876;
    /**
     * up is 2131296917 here and 2131690300 in StringIds. Between topPanel at 2131296876 and this
     * field, 40 values are unnamed.
     */
    public static final int up = 2131296917;
    public static final int useLogo = 2131296918;
    public static final int withText = 2131296940;
    public static final int wrap_content = 2131296942;
    /**
     * Holds the highest value in the class, 2131296943, one above wrap_content at 2131296942, and
     * is assigned last in the static block.
     */
    public static final int zoom_type;

    static {
        action_full_screen = 2131296291;
        action_settings = 2131296303;
        foucs_type = 2131296484;
        live_video_bar = 2131296591;
        live_video_bar_action_container = 2131296592;
        live_video_bar_back = 2131296593;
        live_video_bar_current_stream_type = 2131296596;
        live_video_bar_enable_audio = 2131296597;
        live_video_bar_quit_fullscreen = 2131296598;
        live_video_bar_record = 2131296599;
        live_video_bar_take_picture = 2131296600;
        live_video_bottom_panel_container = 2131296601;
        live_video_btn_press_talk = 2131296602;
        live_video_render = 2131296604;
        live_video_render_container = 2131296605;
        live_video_render_cover = 2131296606;
        live_video_root = 2131296607;
        live_video_snap_thumb = 2131296609;
        live_video_toolbar = 2131296610;
        pager_title_strip = 2131296690;
        preset_pos_container = 2131296706;
        press_talk_progress = 2131296708;
        press_talk_status_text = 2131296709;
        ptz_ctrl_pane_bg = 2131296724;
        ptz_ctrl_pane_focus_near_ctrl_btn = 2131296725;
        ptz_ctrl_pane_foucs_far_ctrl_btn = 2131296726;
        ptz_ctrl_pane_root = 2131296727;
        ptz_ctrl_pane_turn_ctrl_btn = 2131296728;
        ptz_ctrl_pane_zoom_in_ctrl_btn = 2131296729;
        ptz_ctrl_pane_zoom_out_ctrl_btn = 2131296730;
        ptz_description = 2131296731;
        ptz_fragment = 2131296732;
        render_angle_view = 2131296747;
        stream_0 = 2131296832;
        stream_1 = 2131296833;
        stream_2 = 2131296834;
        text_record_duration = 2131296852;
        zoom_type = 2131296943;
    }
}
