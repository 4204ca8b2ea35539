/*
 * Mirrors string resource ids from R as int constants, so the update service can refer to them
 * through one fixed class.
 */
package com.melraro.android.update;

public final class StringRes {
    public static final int action_settings = R.string.action_settings;
    public static final int download_update = R.string.download_update;
    public static final int title_activity_about = R.string.title_activity_about;
    public static final int exit = R.string.exit;
    public static final int new_version_available = R.string.new_version_available;
    public static final int change_log = R.string.change_log;
    public static final int app_desc = R.string.app_desc;
    public static final int hello_world = R.string.hello_world;
    public static final int cancel_update = R.string.cancel_update;
    public static final int update_hint = R.string.update_hint;
    /**
     * Used as the download notification title and as the prefix of downloaded APK file names.
     */
    public static final int app_name = R.string.app_name;
    public static final int update_available_desc = R.string.update_available_desc;
    public static final int imm_update = R.string.imm_update;
    public static final int update_to_new = R.string.update_to_new;
    /**
     * Shown as a toast when no folder on external storage could be created for the download.
     */
    public static final int download_file_err_storage_err = R.string.download_file_err_storage_err;
    public static final int update2 = R.string.update2;
}
