package com.melraro.android.babyonline.fragment;

import com.melraro.android.babyonline.TheAppLike;
import com.melraro.android.babyonline.tip.DatabaseTables;

import d.j.a.c.x;

import java.util.concurrent.Callable;

final class BabyInfoLoader implements Callable {
    public static final BabyInfoLoader INSTANCE;

    @Override
    public final DatabaseTables call() {
        DatabaseTables info = TheAppLike.database.l(DatabaseTables.class, DatabaseTables.READ.k(0));
        if (info != null) {
            info.setRead(1);
            // The row is flagged read before it is shown; if the dialog never appears, the message
            // is still not offered again.
            TheAppLike.database.T(info, x.a.IGNORE);
            return info;
        } else {
            // Null means no unread message is left.
            return null;
        }

    }

    static {
        BabyInfoLoader obj = new BabyInfoLoader();
        INSTANCE = obj;
    }
}
