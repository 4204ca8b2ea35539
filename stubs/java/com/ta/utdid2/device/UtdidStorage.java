// Stand-in for the UTDID library's (com.ta.utdid2, served by no registry) UtdidStorage: reads the stored value
// and id from the app's private preferences file "utdid"; nothing in the app writes them.
package com.ta.utdid2.device;

import android.content.Context;
import android.content.SharedPreferences;

public class UtdidStorage {
    private static UtdidStorage instance;
    private final SharedPreferences preferences;

    private UtdidStorage(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("utdid", Context.MODE_PRIVATE);
    }

    public static synchronized UtdidStorage getInstance(Context context) {
        if (instance == null) {
            instance = new UtdidStorage(context);
        }
        return instance;
    }

    public String getValue() {
        return preferences.getString("value", null);
    }

    public String getStoredUtdid() {
        return preferences.getString("utdid", null);
    }
}
