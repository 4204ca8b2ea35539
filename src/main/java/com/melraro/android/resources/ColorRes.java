/*
 * Holds integer IDs for colors as public static final int constants, one per name; the class has
 * no methods. Most fields take their value at declaration. That makes them compile-time constants
 * that other classes copy in when they are compiled, so a changed value reaches a caller only
 * after that caller is recompiled. Four live_video fields are blank finals set in the static block
 * instead. They are read from this class at run time, and the first such read initializes the
 * class. Values fall in one block starting at 2131099651 and are not declared in numeric order;
 * nothing here depends on that order.
 */
package com.melraro.android.resources;

public final class ColorRes {
	/**
	 * Names ending in _dark and _light come in pairs whose light value is the dark value plus one,
	 * for example 2131099651 and 2131099652 here.
	 */
	public static final int abc_background_cache_hint_selector_material_dark = 2131099651;
	public static final int abc_background_cache_hint_selector_material_light = 2131099652;
	public static final int abc_color_highlight_material = 2131099655;
	public static final int abc_input_method_navigation_guard = 2131099658;
	public static final int abc_primary_text_disable_only_material_dark = 2131099659;
	public static final int abc_primary_text_disable_only_material_light = 2131099660;
	public static final int abc_primary_text_material_dark = 2131099661;
	public static final int abc_primary_text_material_light = 2131099662;
	/**
	 * The search URL text color and its normal, pressed and selected variants take four
	 * consecutive values, 2131099663 to 2131099666.
	 */
	public static final int abc_search_url_text = 2131099663;
	public static final int abc_search_url_text_normal = 2131099664;
	public static final int abc_search_url_text_pressed = 2131099665;
	public static final int abc_search_url_text_selected = 2131099666;
	public static final int abc_secondary_text_material_dark = 2131099667;
	public static final int abc_secondary_text_material_light = 2131099668;

	/**
	 * Gaps such as the one from 2131099668 to 2131099675 are numbers with no constant in this
	 * class.
	 */
	public static final int accent_material_dark = 2131099675;
	public static final int accent_material_light = 2131099676;
	public static final int background_floating_material_dark = 2131099681;
	public static final int background_floating_material_light = 2131099682;
	public static final int background_material_dark = 2131099683;
	public static final int background_material_light = 2131099684;

	public static final int bright_foreground_disabled_material_dark = 2131099688;
	public static final int bright_foreground_disabled_material_light = 2131099689;
	public static final int bright_foreground_inverse_material_dark = 2131099690;
	public static final int bright_foreground_inverse_material_light = 2131099691;
	public static final int bright_foreground_material_dark = 2131099692;
	public static final int bright_foreground_material_light = 2131099693;

	public static final int button_material_dark = 2131099695;
	public static final int button_material_light = 2131099696;

	public static final int dim_foreground_disabled_material_dark = 2131099732;
	public static final int dim_foreground_disabled_material_light = 2131099733;
	public static final int dim_foreground_material_dark = 2131099734;
	public static final int dim_foreground_material_light = 2131099735;

	public static final int foreground_material_dark = 2131099738;
	public static final int foreground_material_light = 2131099739;

	public static final int highlighted_text_material_dark = 2131099747;
	public static final int highlighted_text_material_light = 2131099748;

	public static final int liveVideoStatusBarColor = 2131099763;

	/**
	 * The material_ entries run consecutively from 2131099774 to 2131099785, but their name
	 * suffixes are not in numeric order: grey_50 has 2131099781, after grey_300 at 2131099780.
	 */
	public static final int material_blue_grey_800 = 2131099774;
	public static final int material_blue_grey_900 = 2131099775;
	public static final int material_blue_grey_950 = 2131099776;
	public static final int material_deep_teal_200 = 2131099777;
	public static final int material_deep_teal_500 = 2131099778;
	public static final int material_grey_100 = 2131099779;
	public static final int material_grey_300 = 2131099780;
	public static final int material_grey_50 = 2131099781;
	public static final int material_grey_600 = 2131099782;
	public static final int material_grey_800 = 2131099783;
	public static final int material_grey_850 = 2131099784;
	public static final int material_grey_900 = 2131099785;

	public static final int primary_dark_material_dark = 2131099835;
	public static final int primary_dark_material_light = 2131099836;
	public static final int primary_material_dark = 2131099837;
	public static final int primary_material_light = 2131099838;
	public static final int primary_text_default_material_dark = 2131099839;
	public static final int primary_text_default_material_light = 2131099840;
	public static final int primary_text_disabled_material_dark = 2131099841;
	public static final int primary_text_disabled_material_light = 2131099842;

	public static final int ripple_material_dark = 2131099853;
	public static final int ripple_material_light = 2131099854;

	public static final int secondary_text_default_material_dark = 2131099855;
	public static final int secondary_text_default_material_light = 2131099856;
	public static final int secondary_text_disabled_material_dark = 2131099857;
	public static final int secondary_text_disabled_material_light = 2131099858;

	public static final int switch_thumb_disabled_material_dark = 2131099866;
	public static final int switch_thumb_disabled_material_light = 2131099867;
	public static final int switch_thumb_material_dark = 2131099868;
	public static final int switch_thumb_material_light = 2131099869;
	public static final int switch_thumb_normal_material_dark = 2131099870;
	public static final int switch_thumb_normal_material_light = 2131099871;

	/**
	 * From here on, constants are declared out of numeric order. By value, 2131099754 falls
	 * between 2131099749 (history_video_render_time_day_textcolor) and 2131099760 (light_blue_).
	 */
	public static final int holo_grey_light = 2131099754;

	public static final int history_video_render_time_day_textcolor = 2131099749;

	public static final int company_text_color = 2131099709;

	public static final int notification_action_color_filter = 2131099825;
	public static final int notification_icon_bg_color = 2131099826;

	/**
	 * Names with a trailing underscore are used as written; dark_blue_ and light_blue_ are
	 * separate IDs, 2131099711 and 2131099760.
	 */
	public static final int dark_blue_ = 2131099711;
	public static final int light_blue_ = 2131099760;

	public static final int main_item_text_color = 2131099771;
	public static final int main_bar_item_text_color = 2131099770;

	/**
	 * The highlight constant is declared first, but its value 2131099848 is one above the plain
	 * recoding_text_left_color value 2131099847.
	 */
	public static final int recoding_text_left_color_highlight = 2131099848;
	public static final int recoding_text_left_color = 2131099847;

	public static final int my_blue = 2131099816;
	public static final int list_item_pressed = 2131099762;

	public static final int press_talk_btn_bg_color = 2131099833;
	public static final int press_talk_btn_stoke_color = 2131099834;

    /**
     * The live_video color IDs occupy 2131099763 to 2131099769. This text color is 2131099767, the
     * pager strip text color is 2131099766, and the other four are assigned in the static block
     * below.
     */
    public static final int live_video_text_color = 2131099767;
    /**
     * 直播界面头部状态栏背景颜色
     * */
    public static final int live_video_bar_background_fullscreen;
    /**
     * 直播界面头部状态栏背景颜色
     */
    public static final int live_video_bar_background;

    /**
     * 直播界面底部音/视频工具栏背景色
     */
    public static final int live_video_toolbar_background;
    /**
     * 直播界面底部音/视频工具栏背景色
     */
    public static final int live_video_toolbar_overlay_background;
    /**
     * Initialized inline, so unlike the four blank finals above it is a compile-time constant and
     * can be used as a switch case label.
     */
    public static final int live_video_bottom_panel_pager_strip_text_color = 2131099766;

	static {
		// Each blank final must be assigned exactly once here or compilation fails. These
		// assignments run during class initialization, after which the values cannot change.
		live_video_bar_background = 2131099764;
		// The full-screen variant takes 2131099765, one above the normal bar background assigned
		// just above.
		live_video_bar_background_fullscreen = 2131099765;
		// The toolbar and its overlay variant take 2131099768 and 2131099769, leaving 2131099766
		// and 2131099767 to the inline text color constants.
		live_video_toolbar_background = 2131099768;
		live_video_toolbar_overlay_background = 2131099769;
	}
}
