/*
 * Builds one DeviceInfo per process and caches it. The object takes the value read from
 * UtdidStorage plus the phone's device id, IMSI and the current time. getDeviceInfo returns the
 * cached object, or creates one with a non-null context, and computeChecksum stamps it with an
 * Adler-32 of its fields. If storage holds no value, the cache stays null and the next call tries
 * again.
 */
package com.ta.utdid2.device;

import android.content.Context;

import com.ta.utdid2.common.utils.PhoneInfoUtils;
import com.ta.utdid2.common.utils.StringUtils;

import java.util.zip.Adler32;

public class DeviceInfoProvider {
    /**
     * Stays null until createDeviceInfo returns an object, and from then on it is never replaced.
     */
    private static DeviceInfo cachedInfo = null;
    /**
     * Held while storage is read and a new DeviceInfo is filled in.
     */
    static final Object lock = new Object();

    /**
     * Joins the utdid, device id, timestamp, IMSI and stored value as text, with null fields
     * printed as "null", and returns the Adler-32 of those bytes. A null argument gives 0.
     */
    static long computeChecksum(DeviceInfo deviceInfo) {
        if (deviceInfo != null) {
            String format = String.format("%s%s%s%s%s", deviceInfo.getUtdid(), deviceInfo.getDeviceId(), deviceInfo.getTimestamp(), deviceInfo.getImsi(), deviceInfo.getStoredValue());
            if (!StringUtils.isEmpty(format)) {
                Adler32 adler32 = new Adler32();
                adler32.reset();
                adler32.update(format.getBytes());
                return adler32.getValue();
            }
        }
        return 0;
    }

    private static DeviceInfo createDeviceInfo(Context context) {
        if (context != null) {
            synchronized (lock) {
                String value = UtdidStorage.getInstance(context).getValue();
                if (StringUtils.isEmpty(value)) {
                    return null;
                }
                // Drops one trailing newline so it is left out of both the id and the checksum.
                if (value.endsWith("\n")) {
                    value = value.substring(0, value.length() - 1);
                }
                DeviceInfo deviceInfo = new DeviceInfo();
                long currentTimeMillis = System.currentTimeMillis();
                String deviceId = PhoneInfoUtils.getDeviceId(context);
                String imsi = PhoneInfoUtils.getImsi(context);
                deviceInfo.setUtdid(value);
                deviceInfo.setDeviceId(deviceId);
                deviceInfo.setTimestamp(currentTimeMillis);
                deviceInfo.setImsi(imsi);
                deviceInfo.setStoredValue(value);
                deviceInfo.setChecksum(computeChecksum(deviceInfo));
                return deviceInfo;
            }
        }
        return null;
    }

    /**
     * Takes the class monitor twice, through the synchronized method and the inner block; the lock
     * is reentrant, so concurrent first calls create the object only once.
     */
    public static synchronized DeviceInfo getDeviceInfo(Context context) {
        DeviceInfo deviceInfo;
        synchronized (DeviceInfoProvider.class) {
            if (cachedInfo != null) {
                deviceInfo = cachedInfo;
            } else if (context != null) {
                cachedInfo = createDeviceInfo(context);
                deviceInfo = cachedInfo;
            } else {
                deviceInfo = null;
            }
        }
        return deviceInfo;
    }
}
