/*
 * Finds one DatabaseTables row whose READ column is 0, sets it to 1, saves it and returns it, or
 * returns null when no such row exists. The static block builds the single shared INSTANCE.
 */
package com.melraro.android.babyonline.fragment;

import com.melraro.android.babyonline.TheAppLike;
import com.melraro.android.babyonline.tip.DatabaseTables;

import com.yahoo.squidb.sql.TableStatement;

import java.util.concurrent.Callable;

final class BabyInfoLoader implements Callable<DatabaseTables> {
    public static final BabyInfoLoader INSTANCE;

    @Override
    public final DatabaseTables call() {
        DatabaseTables info = TheAppLike.database.fetchByCriterion(DatabaseTables.class, DatabaseTables.READ.eq(0));
        if (info != null) {
            info.setRead(1);
            // With IGNORE, a save that hits a constraint conflict is skipped rather than thrown,
            // yet the row is still returned already marked as read.
            TheAppLike.database.persistWithOnConflict(info, TableStatement.ConflictAlgorithm.IGNORE);
            return info;
        } else {
            return null;
        }

    }

    static {
        BabyInfoLoader obj = new BabyInfoLoader();
        INSTANCE = obj;
    }
}
