// Stand-in for the UTDID library's (com.ta.utdid2, served by no registry) PhoneInfoUtils: the device id is the
// platform's ANDROID_ID; no SIM identity is read (that needs a phone permission the app does not ask for).
package com.ta.utdid2.common.utils;

import android.content.Context;
import android.provider.Settings;

public class PhoneInfoUtils {

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getImsi(Context context) {
        return null;
    }
}
