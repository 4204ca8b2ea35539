/*
 * Names int identifiers from 2131492883 to 2131492899 in ascending order. The two assigned in the
 * static block are read at run time, while the others are copied into callers as compile-time
 * constants.
 */
package com.melraro.android.resources;

public final class MenuIds {
    public static final int menu_live_video;
    public static final int menu_live_video_landscape = 2131492884;
    public static final int menu_main_activity1 = 2131492886;
    public static final int menu_record_date = 2131492888;
    public static final int menu_remote_file_date_picker;
    public static final int remote_file = 2131492899;

    static {
        menu_live_video = 2131492883;
        menu_remote_file_date_picker = 2131492889;
    }
}
