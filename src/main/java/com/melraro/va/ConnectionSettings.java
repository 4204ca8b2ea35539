/*
 * Typed key-value store over one HashMap. Its getters cast stored values, and the OrDefault
 * variants fall back to a given value.
 */
package com.melraro.va;

import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class ConnectionSettings {
    private Map<String, Object> values = new HashMap();

    public final boolean getBoolean(String key, boolean defaultValue) {
        try {
            // A missing key unboxes null and throws NullPointerException, and another type throws
            // ClassCastException; both return defaultValue.
            return ((Boolean) this.values.get(key)).booleanValue();
        } catch (NullPointerException | ClassCastException e) {
            return defaultValue;
        }
    }

    public final int getInt(String key) {
        // Throws on a missing key or a non-Integer value. A value stored by putLong is a Long, so
        // getIntOrDefault returns the default for it.
        return ((Integer) this.values.get(key)).intValue();
    }

    public final int getIntOrDefault(String key, int defaultValue) {
        try {
            return getInt(key);
        } catch (NullPointerException | ClassCastException e) {
            return defaultValue;
        }
    }

    public final long getLong(String key) {
        return ((Long) this.values.get(key)).longValue();
    }

    public final long getLongOrDefault(String key, long defaultValue) {
        try {
            return getLong(key);
        } catch (NullPointerException | ClassCastException e) {
            return defaultValue;
        }
    }

    public Parcelable getParcelable(String key) {
        // Throws ClassCastException when the stored value is not a Parcelable.
        Parcelable parcelable = (Parcelable) this.values.get(key);
        return parcelable != null ? parcelable : null;
    }

    public String getString(String key) {
        Object obj = this.values.get(key);
        // Any stored type becomes text: after putInt("port", 80) this returns "80".
        return obj != null ? String.valueOf(obj) : null;
    }

    public final void putBoolean(String key, boolean value) {
        this.values.put(key, new Boolean(value));
    }

    public final void putInt(String key, int value) {
        this.values.put(key, new Integer(value));
    }

    public final void putLong(String key, long value) {
        this.values.put(key, new Long(value));
    }

    public void putParcelable(String key, Parcelable parcelable) {
        this.values.put(key, parcelable);
    }

    public void putString(String key, String value) {
        this.values.put(key, value);
    }
}
