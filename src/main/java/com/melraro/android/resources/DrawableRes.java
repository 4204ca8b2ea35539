/*
 * Holds integer IDs for drawables as public static final int constants, in a block starting at
 * 2131230726 that is separate from the color and dimension ranges. Most values are given at
 * declaration, so they are compile-time constants copied into callers when those callers compile.
 * Eight are blank finals assigned in the static block at the end. These are read at run time and
 * trigger class initialization on first use. Related states of one image, such as normal, enabled
 * and pressed, usually take consecutive values, and several entries are declared out of numeric
 * order.
 */
package com.melraro.android.resources;

public final class DrawableRes {
	/**
	 * The abc_ drawables span 2131230726 to 2131230808 with gaps; for example, 2131230743, between
	 * abc_control_background_material and abc_edit_text_material, has no constant.
	 */
	public static final int abc_ab_share_pack_mtrl_alpha = 2131230726;
	public static final int abc_action_bar_item_background_material = 2131230727;
	public static final int abc_btn_borderless_material = 2131230728;
	public static final int abc_btn_check_material = 2131230729;
	/**
	 * The _000 and _015 check entries take 2131230730 and 2131230731, directly after
	 * abc_btn_check_material. The radio entries follow the same pattern at 2131230735 and
	 * 2131230736.
	 */
	public static final int abc_btn_check_to_on_mtrl_000 = 2131230730;
	public static final int abc_btn_check_to_on_mtrl_015 = 2131230731;

	public static final int abc_btn_colored_material = 2131230732;
	public static final int abc_btn_default_mtrl_shape = 2131230733;
	public static final int abc_btn_radio_material = 2131230734;
	public static final int abc_btn_radio_to_on_mtrl_000 = 2131230735;
	public static final int abc_btn_radio_to_on_mtrl_015 = 2131230736;
	public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230737;
	public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230738;
	public static final int abc_cab_background_internal_bg = 2131230739;
	public static final int abc_cab_background_top_material = 2131230740;
	public static final int abc_cab_background_top_mtrl_alpha = 2131230741;
	public static final int abc_control_background_material = 2131230742;

	public static final int abc_edit_text_material = 2131230744;

	public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230748;

	public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230750;
	public static final int abc_ic_menu_cut_mtrl_alpha = 2131230751;
	public static final int abc_ic_menu_moreoverflow_normal_holo_light = 2131230752;

	public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230754;

	public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230755;
	public static final int abc_ic_menu_share_mtrl_alpha = 2131230756;

	/**
	 * The star entries skip values between sizes: black_16dp is 2131230758 and black_36dp is
	 * 2131230759. The half star pair starts at 2131230761, leaving 2131230760 without a constant.
	 */
	public static final int abc_ic_star_black_16dp = 2131230758;

	public static final int abc_ic_star_black_36dp = 2131230759;

	public static final int abc_ic_star_half_black_16dp = 2131230761;

	public static final int abc_ic_star_half_black_36dp = 2131230762;

	public static final int abc_item_background_holo_dark = 2131230765;
	public static final int abc_item_background_holo_light = 2131230766;
	public static final int abc_list_divider_mtrl_alpha = 2131230767;
	public static final int abc_list_focused_holo = 2131230768;
	public static final int abc_list_longpressed_holo = 2131230769;
	public static final int abc_list_pressed_holo_dark = 2131230770;
	public static final int abc_list_pressed_holo_light = 2131230771;
	/**
	 * Blank final assigned 2131230772 in the static block, although its _light counterpart on the
	 * next line is the inline constant 2131230773; only the light one can be a switch case label.
	 */
	public static final int abc_list_selector_background_transition_holo_dark;

	public static final int abc_list_selector_background_transition_holo_light = 2131230773;
	public static final int abc_list_selector_disabled_holo_dark = 2131230774;
	public static final int abc_list_selector_disabled_holo_light = 2131230775;
	public static final int abc_list_selector_holo_dark = 2131230776;
	public static final int abc_list_selector_holo_light = 2131230777;
	public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230778;
	public static final int abc_popup_background_mtrl_mult = 2131230779;
	public static final int abc_ratingbar_indicator_material = 2131230780;

	public static final int abc_ratingbar_small_material = 2131230782;

	public static final int abc_scrubber_control_off_mtrl_alpha = 2131230783;
	public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230784;
	public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230785;
	public static final int abc_scrubber_primary_mtrl_alpha = 2131230786;

	public static final int abc_scrubber_track_mtrl_alpha = 2131230787;

	public static final int abc_seekbar_thumb_material = 2131230788;

	public static final int abc_seekbar_track_material = 2131230790;
	public static final int abc_spinner_mtrl_am_alpha = 2131230791;
	public static final int abc_spinner_textfield_background_material = 2131230792;
	public static final int abc_switch_thumb_material = 2131230793;
	public static final int abc_switch_track_mtrl_alpha = 2131230794;
	public static final int abc_tab_indicator_material = 2131230795;
	public static final int abc_tab_indicator_mtrl_alpha = 2131230796;
	public static final int abc_text_cursor_material = 2131230797;

	/**
	 * Text field entries resume at 2131230804 after abc_text_cursor_material at 2131230797, so the
	 * six values in between have no constant here.
	 */
	public static final int abc_textfield_activated_mtrl_alpha = 2131230804;
	public static final int abc_textfield_default_mtrl_alpha = 2131230805;
	public static final int abc_textfield_search_activated_mtrl_alpha = 2131230806;
	public static final int abc_textfield_search_default_mtrl_alpha = 2131230807;
	public static final int abc_textfield_search_material = 2131230808;

	public static final int common_loading = 2131230853;

	public static final int edit_text_bg = 2131230871;

	public static final int history_replay_time_line_pointer = 2131230890;
	public static final int history_replay_time_line_time_background = 2131230891;
	public static final int history_video_play_or_pause = 2131230892;

	/**
	 * Audio icon states take consecutive values: base 2131230900, enabled 2131230901, pressed
	 * 2131230902. Camera follows the same layout at 2131230905 to 2131230907, while record adds a
	 * checked state between base and enabled.
	 */
	public static final int ic_action_audio = 2131230900;
	public static final int ic_action_audio_enabled = 2131230901;
	public static final int ic_action_audio_pressed = 2131230902;

	public static final int ic_action_camera = 2131230905;
	public static final int ic_action_camera_enabled = 2131230906;
	public static final int ic_action_camera_pressed = 2131230907;

	public static final int ic_action_date_picker = 2131230912;

	public static final int ic_action_fast_forward = 2131230917;

	public static final int ic_action_forward = 2131230919;
	/** 全屏按钮图片 */
	public static final int ic_action_full_screen = 2131230920;

	/**
	 * The next, pause, play and previous item icons are not consecutive: 2131230928, 2131230931,
	 * 2131230933 and 2131230934.
	 */
	public static final int ic_action_next_item = 2131230928;

	public static final int ic_action_pause_over_video = 2131230931;

	public static final int ic_action_play_over_video = 2131230933;
	public static final int ic_action_previous_item = 2131230934;
	/** 退出全屏按钮图片 */
	public static final int ic_action_quit_fullscreen = 2131230937;
	public static final int ic_action_record = 2131230938;
	public static final int ic_action_record_checked = 2131230939;
	public static final int ic_action_record_enabled = 2131230940;
	public static final int ic_action_record_pressed = 2131230941;

	/** 返回按钮图片 */
	public static final int ic_back = 2131230954;
	/** 返回按钮图片 */
	public static final int ic_back_pressed = 2131230955;

	public static final int ic_mic_black_48dp = 2131230985;

	public static final int ic_stat_uploading = 2131231001;

	public static final int image_button_bg = 2131231024;

	/** 直播界面返回按钮 */
	public static final int live_video_bar_back_src_selector = 2131231036;
	/** 直播界面喇叭按钮 */
	public static final int live_video_bar_btn_audio = 2131231037;
	/** 直播界面其它按钮的背景 */
	public static final int live_video_bar_btn_bg = 2131231038;
	/** 直播界面录像按钮 */
	public static final int live_video_bar_btn_record = 2131231039;
	/** 直播界面截图按钮 */
	public static final int live_video_bar_btn_snapshot = 2131231040;
	/** 直播界面退出全屏按钮 */
	public static final int live_video_bar_quit_fullscreen_src_selector = 2131231041;


	/**
	 * The pinch tip 2131231042 comes right after the live video bar drawables above, which run
	 * from 2131231036 to 2131231041, and just before the progress bar at 2131231043.
	 */
	public static final int live_video_pinch_tip = 2131231042;
	/** 旋转的菊花*/
	public static final int live_video_progress_bar=2131231043;

	public static final int my_list_selector = 2131231067;

	/**
	 * Notification drawables run consecutively from 2131231073 to 2131231083; 2131231084 is
	 * skipped before notify_panel_notification_icon_bg.
	 */
	public static final int notification_action_background = 2131231073;
	public static final int notification_bg = 2131231074;
	public static final int notification_bg_low = 2131231075;
	public static final int notification_bg_low_normal = 2131231076;
	public static final int notification_bg_low_pressed = 2131231077;
	public static final int notification_bg_normal = 2131231078;
	public static final int notification_bg_normal_pressed = 2131231079;
	public static final int notification_icon_background = 2131231080;
	public static final int notification_template_icon_bg = 2131231081;
	public static final int notification_template_icon_low_bg = 2131231082;
	public static final int notification_tile_bg = 2131231083;

	public static final int notify_panel_notification_icon_bg = 2131231085;

	/**
	 * Declared ahead of preset_pos_bg but valued 2131231124. By number it falls between
	 * ptz_ctrl_pane_zoom_out_pressed at 2131231123 and radio_button_text at 2131231127.
	 */
	public static final int ptz_preset_pos_btn_bg = 2131231124;

	/** 预置点背景图片*/
	public static final int preset_pos_bg = 2131231100;
	/** 预置点背景图片(被按下状态)*/
	public static final int preset_pos_bg_pressed = 2131231101;

	/** 按住通话按钮 */
	public static final int press_talk = 2131231103;
	/** 按住通话按钮背景 */
	public static final int press_talk_btn_bg = 2131231104;
	/**
	 * The press_talk entries run from 2131231103 to 2131231108, with this pressed form at
	 * 2131231105, one above the button background at 2131231104.
	 */
	public static final int press_talk_pressed = 2131231105;
	public static final int press_talk_shap = 2131231106;
	public static final int press_talk_shap_pressed = 2131231107;
	public static final int press_talk_src = 2131231108;

	/**
	 * The center control and its pressed and selector forms take 2131231112 to 2131231114. The
	 * pane add entries continue at 2131231115 in the static block.
	 */
	public static final int ptz_ctrl_center = 2131231112;
	public static final int ptz_ctrl_center_pressed = 2131231113;
	public static final int ptz_ctrl_center_selector = 2131231114;

	/** 云台控制，增加预置点的图标*/
	public static final int ptz_ctrl_pane_add;
	/** 云台控制，增加预置点的图标(被按下状态)*/
	public static final int ptz_ctrl_pane_add_pressed;
	
	/**
	 * Inline constant 2131231117, lying by value between the blank finals add_pressed at
	 * 2131231116 and dec at 2131231118. Within the one run from 2131231115 to 2131231123, some IDs
	 * are compile-time constants and some are set at run time.
	 */
	public static final int ptz_ctrl_pane_bg = 2131231117;
	/** 云台控制，减小预置点的图标*/
	public static final int ptz_ctrl_pane_dec;
	/** 云台控制，减小预置点的图标(被按下状态)*/
	public static final int ptz_ctrl_pane_dec_pressed;

	/**
	 * Zoom in and zoom out each have a pressed form one above the base value, covering 2131231120
	 * to 2131231123.
	 */
	public static final int ptz_ctrl_pane_zoom_in = 2131231120;
	public static final int ptz_ctrl_pane_zoom_in_pressed = 2131231121;
	public static final int ptz_ctrl_pane_zoom_out = 2131231122;
	public static final int ptz_ctrl_pane_zoom_out_pressed = 2131231123;

	public static final int radio_button_text = 2131231127;
	public static final int radio_buttons = 2131231128;

	/**
	 * This shape and its highlight form are blank finals set to 2131231129 and 2131231130 in the
	 * static block, directly after radio_buttons at 2131231128.
	 */
	public static final int recording_text_left_shape;

	public static final int recording_text_left_shape_highlight;

	/**
	 * Blank final set to 2131231149 below. That value falls numerically before
	 * time_line_radio_group at 2131231165, although it is declared above it.
	 */
	public static final int stream_pop_item_bg;

	public static final int time_line_radio_group = 2131231165;
	public static final int time_line_time_displayer = 2131231166;

	/**
	 * The two weibobrowser entries take the highest values in this class, 2131231221 and
	 * 2131231222.
	 */
	public static final int weibobrowser_goback_res = 2131231221;
	public static final int weibobrowser_goforward_res = 2131231222;

	static {
		// Each of the eight blank finals is assigned exactly once; leaving one out or assigning it
		// twice is a compile error. The values become fixed once this block finishes during class
		// initialization.
		abc_list_selector_background_transition_holo_dark = 2131230772;
		ptz_ctrl_pane_add = 2131231115;
		ptz_ctrl_pane_add_pressed = 2131231116;
		ptz_ctrl_pane_dec = 2131231118;
		ptz_ctrl_pane_dec_pressed = 2131231119;
		recording_text_left_shape = 2131231129;
		recording_text_left_shape_highlight = 2131231130;
		stream_pop_item_bg = 2131231149;
	}
}
