/*
 * Exposes the layout resource ids used by the update code as constants.
 */
package com.melraro.android.update;

public final class LayoutRes{
    public static final int activity_main_updating = R.layout.activity_main_updating;
    public static final int download_dlg_view = R.layout.download_dlg_view;
}
