/*
 * Offers two deprecated ways to read the device id. getUtdid goes through the cached DeviceInfo
 * from DeviceInfoProvider, while getUtdidForUpdate reads UtdidStorage directly. Both return the
 * same fixed fallback string when no id is found.
 */
package com.ta.utdid2.device;

import android.content.Context;

import com.ta.utdid2.common.utils.StringUtils;

public class UTDevice {

    private static String loadCachedUtdid(Context context) {
        String utdid;
        // A null context, or empty storage on the first call, leaves this null and leads to the
        // fallback.
        DeviceInfo deviceInfo = DeviceInfoProvider.getDeviceInfo(context);
        if (deviceInfo == null || StringUtils.isEmpty(deviceInfo.getUtdid())) {
            utdid = "ffffffffffffffffffffffff";
        } else {
            utdid = deviceInfo.getUtdid();
        }
        return utdid;
    }

    private static String loadStoredUtdid(Context context) {
        String storedUtdid = UtdidStorage.getInstance(context).getStoredUtdid();
        if (storedUtdid == null || StringUtils.isEmpty(storedUtdid)) {
            return "ffffffffffffffffffffffff";
        }
        return storedUtdid;
    }

    @Deprecated
    public static String getUtdid(Context context) {
        return loadCachedUtdid(context);
    }

    @Deprecated
    public static String getUtdidForUpdate(Context context) {
        return loadStoredUtdid(context);
    }
}
