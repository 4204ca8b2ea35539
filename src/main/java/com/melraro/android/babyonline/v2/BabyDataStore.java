package com.melraro.android.babyonline.v2;

import android.database.Cursor;
import android.text.TextUtils;

import com.melraro.android.babyonline.TheAppLike;

/**
 * The data the app keeps about its account on this device: the people and babies synced at login,
 * and the device id that the login sends.
 */
public class BabyDataStore {

    /**
     * True when no person is stored; a login stores at least the user's own row.
     */
    public boolean isEmpty() {
        Cursor cursor = TheAppLike.getDatabase().rawQuery("SELECT _id FROM person LIMIT 1", null);
        try {
            return !cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * True when the device has no id to log in with.
     */
    public boolean isDeviceInvalid() {
        return TextUtils.isEmpty(TheAppLike.getAndroidId(TheAppLike.instance));
    }
}
