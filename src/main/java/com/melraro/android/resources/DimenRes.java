/*
 * Holds integer IDs for dimensions as public static final int constants, in a block starting at
 * 2131165184 that is separate from the color and drawable ranges. Most are assigned where
 * declared, making them compile-time constants whose literal values are copied into callers'
 * compiled code. A changed value therefore reaches a caller only once that caller is recompiled.
 * Eight fields are blank finals given their values in the static block at the end. Those are read
 * from this class at run time, and the first such read initializes the class.
 */
package com.melraro.android.resources;

public final class DimenRes {
	/**
	 * The abc_ entries span 2131165184 to 2131165257 with gaps; for example, 2131165185 and
	 * 2131165189 have no constant.
	 */
	public static final int abc_action_bar_content_inset_material = 2131165184;
	public static final int abc_action_bar_default_height_material = 2131165186;
	public static final int abc_action_bar_default_padding_end_material = 2131165187;
	public static final int abc_action_bar_default_padding_start_material = 2131165188;
	public static final int abc_action_bar_icon_vertical_padding_material = 2131165190;
	public static final int abc_action_bar_overflow_padding_end_material = 2131165191;
	public static final int abc_action_bar_overflow_padding_start_material = 2131165192;
	public static final int abc_action_bar_progress_bar_size = 2131165193;
	public static final int abc_action_bar_stacked_max_height = 2131165194;
	public static final int abc_action_bar_stacked_tab_max_width = 2131165195;
	public static final int abc_action_bar_subtitle_bottom_margin_material = 2131165196;
	public static final int abc_action_bar_subtitle_top_margin_material = 2131165197;
	public static final int abc_action_button_min_height_material = 2131165198;
	public static final int abc_action_button_min_width_material = 2131165199;
	public static final int abc_action_button_min_width_overflow_material = 2131165200;
	public static final int abc_alert_dialog_button_bar_height = 2131165201;
	public static final int abc_button_inset_horizontal_material = 2131165202;
	public static final int abc_button_inset_vertical_material = 2131165203;
	public static final int abc_button_padding_horizontal_material = 2131165204;
	public static final int abc_button_padding_vertical_material = 2131165205;
	public static final int abc_config_prefDialogWidth = 2131165207;
	public static final int abc_control_corner_material = 2131165208;
	public static final int abc_control_inset_material = 2131165209;
	public static final int abc_control_padding_material = 2131165210;
	public static final int abc_dialog_fixed_height_major = 2131165211;
	public static final int abc_dialog_fixed_height_minor = 2131165212;
	public static final int abc_dialog_fixed_width_major = 2131165213;
	public static final int abc_dialog_fixed_width_minor = 2131165214;
	public static final int abc_dialog_min_width_major = 2131165217;
	public static final int abc_dialog_min_width_minor = 2131165218;
	public static final int abc_dialog_padding_material = 2131165219;
	public static final int abc_dialog_padding_top_material = 2131165220;
	/**
	 * This disabled alpha pair uses 2131165222 and 2131165223. That is distinct from
	 * disabled_alpha_material_dark and _light further down at 2131165336 and 2131165337, although
	 * the names differ only by the abc_ prefix.
	 */
	public static final int abc_disabled_alpha_material_dark = 2131165222;
	public static final int abc_disabled_alpha_material_light = 2131165223;
	public static final int abc_dropdownitem_icon_width = 2131165224;
	public static final int abc_dropdownitem_text_padding_left = 2131165225;
	public static final int abc_dropdownitem_text_padding_right = 2131165226;
	public static final int abc_edit_text_inset_bottom_material = 2131165227;
	public static final int abc_edit_text_inset_horizontal_material = 2131165228;
	public static final int abc_edit_text_inset_top_material = 2131165229;
	public static final int abc_floating_window_z = 2131165230;
	public static final int abc_list_item_padding_horizontal_material = 2131165231;
	public static final int abc_panel_menu_list_width = 2131165232;
	public static final int abc_search_view_preferred_width = 2131165235;
	public static final int abc_seekbar_track_background_height_material = 2131165236;
	public static final int abc_seekbar_track_progress_height_material = 2131165237;
	public static final int abc_select_dialog_padding_start_material = 2131165238;
	public static final int abc_switch_padding = 2131165239;
	/**
	 * Text size entries are consecutive from 2131165240 to 2131165257, except that 2131165251 is
	 * skipped between the medium and menu sizes.
	 */
	public static final int abc_text_size_body_1_material = 2131165240;
	public static final int abc_text_size_body_2_material = 2131165241;
	public static final int abc_text_size_button_material = 2131165242;
	public static final int abc_text_size_caption_material = 2131165243;
	public static final int abc_text_size_display_1_material = 2131165244;
	public static final int abc_text_size_display_2_material = 2131165245;
	public static final int abc_text_size_display_3_material = 2131165246;
	public static final int abc_text_size_display_4_material = 2131165247;
	public static final int abc_text_size_headline_material = 2131165248;
	public static final int abc_text_size_large_material = 2131165249;
	public static final int abc_text_size_medium_material = 2131165250;
	public static final int abc_text_size_menu_material = 2131165252;
	public static final int abc_text_size_small_material = 2131165253;
	public static final int abc_text_size_subhead_material = 2131165254;
	public static final int abc_text_size_subtitle_material_toolbar = 2131165255;
	public static final int abc_text_size_title_material = 2131165256;
	public static final int abc_text_size_title_material_toolbar = 2131165257;

	/**
	 * The horizontal margin and its half take 2131165258 and 2131165259. The vertical margin is
	 * set to 2131165261 in the static block, so it is not a constant expression.
	 */
	public static final int activity_horizontal_margin = 2131165258;
	public static final int activity_horizontal_margin_half = 2131165259;
	/**
	 * Blank final: unlike its inline neighbours, it cannot serve as a switch case label or
	 * annotation value, because its value exists only after class initialization.
	 */
	public static final int activity_vertical_margin;

	public static final int angleView_arcWidth = 2131165263;

	public static final int bar_padding_horizontal = 2131165264;


	/**
	 * The compat_ entries run consecutively from 2131165273 to 2131165277.
	 */
	public static final int compat_button_inset_horizontal_material = 2131165273;
	public static final int compat_button_inset_vertical_material = 2131165274;
	public static final int compat_button_padding_horizontal_material = 2131165275;
	public static final int compat_button_padding_vertical_material = 2131165276;
	public static final int compat_control_corner_material = 2131165277;


	public static final int disabled_alpha_material_dark = 2131165336;
	public static final int disabled_alpha_material_light = 2131165337;

	public static final int dlg_horizontal_margin = 2131165341;
	public static final int dlg_vertical_margin = 2131165342;


	/**
	 * The three highlight alpha variants, colored, dark and light, take consecutive values
	 * starting at 2131165357.
	 */
	public static final int highlight_alpha_material_colored = 2131165357;
	public static final int highlight_alpha_material_dark = 2131165358;
	public static final int highlight_alpha_material_light = 2131165359;

	/**
	 * These five fields and the landscape height below are blank finals set in the static block to
	 * the consecutive values 2131165371 to 2131165376.
	 */
	public static final int live_video_bar_container_left_margin;
	public static final int live_video_bar_height;
	public static final int live_video_snap_thumb_height;
	public static final int live_video_snap_thumb_width;
	public static final int live_video_toolbar_height;

	public static final int live_video_view_pager_landscape_height;

	/**
	 * Assigned inline to 2131165377, one above the landscape height set in the static block, so
	 * this pair is split between a compile-time constant and a run-time value.
	 */
	public static final int live_video_view_pager_landscape_width = 2131165377;

	/**
	 * Notification dimensions run consecutively from 2131165390 to 2131165404 in declaration
	 * order.
	 */
	public static final int notification_action_icon_size = 2131165390;
	public static final int notification_action_text_size = 2131165391;
	public static final int notification_big_circle_margin = 2131165392;
	public static final int notification_content_margin_start = 2131165393;
	public static final int notification_large_icon_height = 2131165394;
	public static final int notification_large_icon_width = 2131165395;
	public static final int notification_main_column_padding_top = 2131165396;
	public static final int notification_media_narrow_margin = 2131165397;
	public static final int notification_right_icon_size = 2131165398;
	public static final int notification_right_side_padding_top = 2131165399;
	public static final int notification_small_icon_background_padding = 2131165400;
	public static final int notification_small_icon_size_as_large = 2131165401;
	public static final int notification_subtext_size = 2131165402;
	public static final int notification_top_pad = 2131165403;
	public static final int notification_top_pad_large_text = 2131165404;

	public static final int pager_item_ptz_panel_height = 2131165407;
	public static final int pager_item_ptz_panel_width = 2131165408;

	/**
	 * Blank final assigned 2131165416 in the static block, while render_wnd_width on the next line
	 * is the inline constant 2131165417.
	 */
	public static final int render_wnd_height;
	public static final int render_wnd_width = 2131165417;

	static {
		// Each blank final above must be assigned exactly once in this block or compilation fails.
		// The order of assignments here does not matter, since none reads another.
		activity_vertical_margin = 2131165261;
		live_video_bar_container_left_margin = 2131165371;
		live_video_bar_height = 2131165372;
		live_video_snap_thumb_height = 2131165373;
		live_video_snap_thumb_width = 2131165374;
		live_video_toolbar_height = 2131165375;
		live_video_view_pager_landscape_height = 2131165376;
		render_wnd_height = 2131165416;
	}
}
