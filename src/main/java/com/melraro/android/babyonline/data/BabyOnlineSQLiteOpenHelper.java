/*
 * Opens and migrates the app's SQLite database, and turns server JSON into table rows. Each
 * Android lifecycle callback builds or rebuilds tables through each model's static createTable,
 * then hands the delegate a squidb adapter over the same database. onOpen also keeps that database
 * in a static field. The static insert path relies on that field: it converts each JSON object to
 * ContentValues, applies per-table changes, strips keys that are not declared columns (found by
 * reflection on annotated static fields) and upserts by my_index inside one transaction. So insert
 * and fixCols can only work after the database has been opened through this helper.
 */
package com.melraro.android.babyonline.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.melraro.android.BabyOnlineLiveVideoActivity;
import com.melraro.android.babyonline.AppHelper;
import com.melraro.android.babyonline.TheAppLike;

import com.yahoo.squidb.android.SQLiteDatabaseAdapter;
import com.yahoo.squidb.data.ISQLiteDatabase;
import com.yahoo.squidb.data.ISQLiteOpenHelper;
import com.yahoo.squidb.data.SquidDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BabyOnlineSQLiteOpenHelper extends SQLiteOpenHelper implements ISQLiteOpenHelper {

    /**
     * Carries only a message such as "update from 38 to 60". onUpgrade throws and at once catches
     * it, so its only use is to hand that message to AppHelper.logError.
     */
    class DatabaseUpdateException extends Exception {

        DatabaseUpdateException(int oldVersion, int newVersion) {
            super(String.format("update from %d to %d", oldVersion, newVersion));
        }
    }

    /**
     * Used for the database path, deleting the database and reading or writing SharedPreferences.
     */
    private final Context mContext;

    public static final int SUPPORT_CAMERA_REPLAY_VERSION = 62;

    /**
     * Also used as the case label for upgrades that start at version 52 in onUpgrade.
     */
    public static final int HINT_PERSONAL_PROFILE_VERSION = 52;

    /**
     * Per model class, the set of column names that hasCol reads. Each entry is filled the first
     * time its class is asked about and is then kept for the life of the process.
     */
    private static final Map<Class, Set<String>> sColMaps = new HashMap<>();
    private static final String TAG = "TAG";
    /**
     * 上个版本数据库版本号
     */
    public static final String OLD_DB_VERSION = "old_db_version";
    /**
     * Default-preferences key for stored user info. onCreate clears it whenever the tables are
     * built, including the full rebuild for versions below 38.
     */
    public static final String EXTRA_USER_INFO = "extra_user_info";
    /**
     * squidb callback target. Each lifecycle callback passes it the same database wrapped in an
     * SQLiteDatabaseAdapter; the pre-38 upgrade path reaches it through onCreate instead of
     * onUpgrade.
     */
    private final SquidDatabase.OpenHelperDelegate delegate;
    /**
     * Last database passed to onOpen, read through getDB by insert, fixCols and extraMdyUserType.
     * It stays null until this helper has opened the database once.
     */
    private static SQLiteDatabase sDataBase;

    public BabyOnlineSQLiteOpenHelper(Context context, String name,
                                      SquidDatabase.OpenHelperDelegate callback, int version) {
        // The null CursorFactory gives default cursors. SQLiteOpenHelper compares version with the
        // stored version to choose onCreate, onUpgrade or onDowngrade.
        super(context, name, null, version);
        this.mContext = context;
        this.delegate = callback;
    }

    public String getDatabasePath() {
        // Resolves the path Android uses for this helper's database name, whether or not the file
        // exists yet.
        return this.mContext.getDatabasePath(this.getDatabaseName()).getAbsolutePath();
    }

    /**
     * Empties the listed tables but keeps their schema. The deletes are not in a transaction: if
     * one fails, the deletes before it stay done, the rest are skipped and the error is only
     * logged.
     */
    public static void clearHistory(SQLiteDatabase db) {
        try{
            db.execSQL("DELETE FROM notify");
            db.execSQL("DELETE FROM im_msg");
            db.execSQL("DELETE FROM topic");
            db.execSQL("DELETE FROM person");
            db.execSQL("DELETE FROM baby");
            db.execSQL("DELETE FROM " + Discuss.TABLE_NAME);
            db.execSQL("DELETE FROM " + Like.TABLE_NAME);
            db.execSQL("DELETE FROM cookbook");
            db.execSQL("DELETE FROM prize");
            db.execSQL("DELETE FROM prize_type");
            db.execSQL("DELETE FROM BabyUserRelation");
            db.execSQL("DELETE FROM key_camera");
            db.execSQL("DELETE FROM knowledge");
            db.execSQL("DELETE FROM attendence");
            db.execSQL("DELETE FROM school_message");
            db.execSQL("DELETE FROM living_video_discuss");
            db.execSQL("DELETE FROM " + UploadFile.TABLE_NAME );
            db.execSQL("DELETE FROM publish");
            db.execSQL("DELETE FROM grade");
            db.execSQL("DELETE FROM school");
            db.execSQL("DELETE FROM grade_teacher");
        }catch (Exception ex){
            ex.printStackTrace();
            AppHelper.logError(ex);
        }
    }

    @Override
    public ISQLiteDatabase openForWriting() {
        // getWritableDatabase may create or migrate the file first, so the callbacks below run
        // before the adapter is returned, including onOpen, which sets sDataBase.
        SQLiteDatabase mDatabase = super.getWritableDatabase();
        return new SQLiteDatabaseAdapter(mDatabase);
    }

    @Override
    public boolean deleteDatabase() {
        // Deletes this helper's database file through the Context; returns false when nothing was
        // deleted.
        return this.mContext.deleteDatabase(this.getDatabaseName());
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        this.delegate.onConfigure(new SQLiteDatabaseAdapter(db));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds every table from scratch. onUpgrade calls this whole method for versions below 38
        // after dropping the old tables.
        ImMsg.createTable(db);
        News.createTable(db);
        Topic.createTable(db);
        Person.createTable(db);
        Baby.createTable(db);
        Discuss.createTable(db);
        Like.createTable(db);
        Cookbook.createTable(db);
        Prize.createTable(db);
        PrizeType.createTable(db);
        UserBaby.createTable(db);
        Camera.createTable(db);
        Knowledge.createTable(db);
        Attendence.createTable(db);
        Claz.createTable(db);
        School.createTable(db);
        UserClass.createTable(db);
        Message.createTable(db);
        LivingVideoDiscuss.createTable(db);
        UploadFile.createTable(db);
        Publish.createTable(db);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Putting null removes the key, so user info never outlives a freshly built database.
        // commit writes synchronously before the delegate runs.
        sp.edit().putString(EXTRA_USER_INFO, null).commit();
        this.delegate.onCreate(new SQLiteDatabaseAdapter(db));
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        this.delegate.onDowngrade(new SQLiteDatabaseAdapter(db), oldVersion, newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        SQLiteDatabaseAdapter mDatabase = new SQLiteDatabaseAdapter(db);
        // The platform calls onConfigure only from API 16 on, so older devices get the delegate's
        // configure step here, just before onOpen.
        if (Build.VERSION.SDK_INT < 16) {
            this.delegate.onConfigure(mDatabase);
        }
        // Set before delegate.onOpen, so getDB already returns this database while the delegate
        // runs.
        sDataBase = db;
        this.delegate.onOpen(mDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try{
            throw new DatabaseUpdateException(oldVersion, newVersion);

        }catch (Exception ex){
            AppHelper.logError(ex);//记录更新前版本
        }
        // Recorded before any migration, so getOldDBVersion reports the starting version even
        // after the full rebuild. apply writes asynchronously.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putInt(OLD_DB_VERSION, oldVersion).apply();

        //所有的表全部更新，清空
        if (oldVersion < 38) {
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "chat"));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "im_msg"));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "notify"));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "topic"));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "person"));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "baby"));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", Discuss.TABLE_NAME));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", Like.TABLE_NAME));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "cookbook"));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "prize"));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "prize_type"));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "BabyUserRelation"));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "key_camera"));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "knowledge"));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "lecture_discuss"));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "lecture"));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "attendence"));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "leave"));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "grade"));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "school"));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "grade_teacher"));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "school_message"));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "living_video_discuss"));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", UploadFile.TABLE_NAME));
            db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "publish"));
            // The stored token is cleared and onCreate rebuilds every table. Returning here means
            // the delegate gets onCreate, not onUpgrade. chat, lecture_discuss, lecture and leave
            // are dropped but not recreated.
            AppHelper.saveToken(mContext, null);
            this.onCreate(db);
            return;
        }
        // The cases have no break, so the switch enters at the stored version and runs every later
        // step down to the break after case 68. Example: from 56 it rebuilds cookbook, knowledge,
        // living_video_discuss, im_msg, topic, attendence, key_camera and then attendence again,
        // in that order.
        switch (oldVersion) {
            case 38: {
                // Clears the whole SharedPreferences file named after the live-video activity
                // class, then falls into the 39 to 45 steps.
                String className = BabyOnlineLiveVideoActivity.class.getName();
                SharedPreferences sp = mContext.getSharedPreferences(className, Context.MODE_PRIVATE);
                sp.edit().clear().apply();
            }
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
                // Drops BabyUserRelation, grade_baby and grade_teacher, then builds the UserBaby
                // and UserClass tables.
                db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "BabyUserRelation"));
                UserBaby.createTable(db);
                db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "grade_baby"));
                db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "grade_teacher"));
                db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "grade_teacher"));

                UserClass.createTable(db);
            case 46:
                db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "lecture"));
                db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "knowledge"));
                Knowledge.createTable(db);
            // Version 47 has no step of its own and continues with the 48 to 49 rebuild.
            case 47:

            case 48:
            case 49:
                db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "living_video_discuss"));
                LivingVideoDiscuss.createTable(db);
            case 50:
            case 51:
                db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "prize"));
                Prize.createTable(db);
                db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "cookbook"));
                Cookbook.createTable(db);
                db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "notify"));
                News.createTable(db);
            case HINT_PERSONAL_PROFILE_VERSION:
                // Besides rebuilding publish and prize, this step drops leave without recreating
                // it.
                db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "publish"));
                Publish.createTable(db);

                db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "prize"));
                Prize.createTable(db);
                db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "leave"));
            case 53:
                db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "grade"));
                Claz.createTable(db);
                db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "person"));
                Person.createTable(db);
            case 54:
                db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", Like.TABLE_NAME));
                Like.createTable(db);
                db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", Discuss.TABLE_NAME));
                Discuss.createTable(db);
                db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "school"));
                School.createTable(db);
            case 55:
                db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "baby"));
                Baby.createTable(db);
            case 56:
                db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "cookbook"));
                Cookbook.createTable(db);
                // Removes the has-gotten-history keys for knowledge and cookbook from the default
                // preferences, alongside the cookbook rebuild.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                sp.edit().
                        remove("has-gotten-history=knowledge").
                        remove("has-gotten-history=cookbook")
                        .apply();
            case 57:
                db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "knowledge"));
                Knowledge.createTable(db);
            case 58:
                db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "living_video_discuss"));
                LivingVideoDiscuss.createTable(db);

                db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "im_msg"));
                ImMsg.createTable(db);
                // After im_msg is rebuilt empty, its history flag is set to false and the stored
                // token is cleared.
                TheAppLike.saveHistoryFlag(mContext.getApplicationContext(), "im_msg", false);

                AppHelper.saveToken(mContext, null);
            case 59:
            case 60:
                db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "topic"));
                Topic.createTable(db);
            // Versions 61 to 64 share this entry point: rebuilding attendence, then the camera
            // table, then attendence again.
            case 61:
            case 62:
            case 63:
            case 64:
                db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "attendence"));
                Attendence.createTable(db);
            case 65:
            case 66:
            case 67:
                db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "key_camera"));
                Camera.createTable(db);
            case 68:
                // Every entry point from 38 to 68 reaches this step, so attendence is always the
                // last table rebuilt.
                db.execSQL(String.format("DROP TABLE IF EXISTS `%s`;", "attendence"));
                Attendence.createTable(db);
                break;
            // Any version above 68 has no case label: it skips every step here and goes straight
            // to the delegate callback.
            default:
                break;
        }
        // Reached for every old version of 38 or more, after whichever table steps above applied.
        this.delegate.onUpgrade(new SQLiteDatabaseAdapter(db), oldVersion, newVersion);
    }

    public static SQLiteDatabase getDB() {
        // Returns null until onOpen has run; the callers in this class use the result without a
        // null check.
        return sDataBase;
    }

    public static String getTableName(Class cls) {
        // Returns the value of the first field declared on cls that carries @TableName, in
        // reflection order, or null if none does. field.get(null) needs a static field. An
        // inaccessible field prints its stack trace and is skipped.
        Field[] fields = cls.getDeclaredFields();
        for (Field field : fields) {
            boolean isName = field.isAnnotationPresent(TableName.class);
            if (!isName) continue;
            String fieldName = field.getName();
            try {
                return (String) field.get(null);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static boolean hasCol(Class<?> cls, String col) {
        // Column names are the values of the static fields annotated with @TableCol, not the field
        // names. They are collected and logged on the first call for a class, then cached, so
        // later calls are a set lookup. A class with no such fields caches an empty set, which
        // makes every key unknown.
        Set<String> colNames = sColMaps.get(cls);
        if (colNames == null) {
            colNames = new HashSet<>();
            Log.i(TAG, String.format("%s's col", cls.getSimpleName()));
            Field[] fields = cls.getDeclaredFields();
            for (Field field : fields) {
                boolean isCol = field.isAnnotationPresent(TableCol.class);
                if (!isCol) continue;
                String fieldName = field.getName();
                try {
                    String colName = (String) field.get(null);
                    Log.i(TAG, String.format("%s:%s", fieldName, colName));
                    colNames.add(colName);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            sColMaps.put(cls, colNames);
        }
        return colNames.contains(col);
    }

    public static int getOldDBVersion(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when no upgrade has ever been recorded, as after a fresh install that went
        // through onCreate.
        return sp.getInt(OLD_DB_VERSION, 0);
    }

    private static void extraMdyTopic(ContentValues values) {
        // Base64-decodes theme with default flags and keeps the original text if it is not valid
        // Base64; either way the stored theme is trimmed. An empty or missing theme is left as it
        // is.
        String theme = values.getAsString("theme");
        if (!TextUtils.isEmpty(theme)) {
            try {
                theme = new String(Base64.decode(theme.getBytes(), 0));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            values.put("theme", theme.trim());
        }
    }

    private static void extraMdyDiscuss(ContentValues values) {
        // Same as extraMdyTopic for the discuss content column, except that a decoding failure is
        // swallowed without any log.
        String content = values.getAsString(Discuss.DISCUSS_CONTENT);
        if (!TextUtils.isEmpty(content)) {
            try {
                content = new String(Base64.decode(content.getBytes(), 0));
            } catch (IllegalArgumentException e) {
            }
            values.put(Discuss.DISCUSS_CONTENT, content.trim());
        }
    }

    private static void extraMdyCookbook(ContentValues values) {
        // insert calls this before fixCols, so url is dropped even if cookbook declares it as a
        // column; the prize and prize_type removers below work the same way.
        values.remove("url");
    }

    private static void extraMdyPrize(ContentValues values) {
        values.remove("expiretime");
    }

    private static void extraMdyPrizeType(ContentValues values) {
        values.remove("modifytime");
    }

    private static void extraMdyLike(ContentValues values) {

    }

    private static void extraMdyGrade(ContentValues values) {

    }

    private static void extraMdyUserType(ContentValues values) {
        // Takes babyindex out of the person row and records the links elsewhere. babyindex arrives
        // as the text of a JSON array, because json2contentValue stores arrays as text. For each
        // baby index, a (u_index, b_index) row in BabyUserRelation is updated or, if none matched,
        // inserted. Example: my_index 7 with babyindex "[3,4]" ensures rows (7,3) and (7,4).
        String babyIndex = values.getAsString("babyindex");
        values.remove("babyindex");
        if (!TextUtils.isEmpty(babyIndex)) {
            // Relies on insert having already renamed index to my_index.
            int personIndex = values.getAsInteger("my_index");
            try {
                JSONArray jsonArray = new JSONArray(babyIndex);
                if (jsonArray.length() == 0) {
                    return;
                }
                // Same database that insert opened its transaction on, so these link writes commit
                // or roll back with the batch.
                SQLiteDatabase db = getDB();
                for (int i = 0; i < jsonArray.length(); i++) {
                    int bIndex = jsonArray.getInt(i);
                    ContentValues values1 = new ContentValues();
                    values1.put("b_index", bIndex);
                    values1.put("u_index", personIndex);
                    // The update sets the same values it matches on, so it only tests whether the
                    // pair exists; a count of 0 means the pair must be inserted.
                    int result = db.update("BabyUserRelation", values1, String.format("%s=? and %s=?", "u_index", "b_index"), new String[]{String.valueOf(personIndex), String.valueOf(bIndex)});
                    if (result == 0) {
                        long ret = db.insert("BabyUserRelation", null, values1);
                        if (ret == -1) {
                            Log.w(TAG, "insert error:" + "BabyUserRelation" + "," + ret);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static void fixCols(ContentValues values, Class cls) {
        // Fits values to the table of cls. index is renamed to my_index, keys that are not
        // declared columns are removed, then class-specific changes are applied. Keys added after
        // the filter, order_index and read_state for ImMsg, are never checked against the columns.
        Integer indexValue = (Integer) values.get("index");
        if (indexValue != null) {
            values.remove("index");
            values.put("my_index", indexValue);
        }
        Iterator<String> keySet = values.keySet().iterator();
        for (; keySet.hasNext(); ) {
            String key = keySet.next();
            if (!hasCol(cls, key)) {
                // Removing through the key-set iterator deletes the entry from values itself.
                keySet.remove();
            }
        }
        if (cls == Topic.class) {
            // Runs after the filter, so theme is decoded only if Topic declares it as a column.
            extraMdyTopic(values);
        } else if (cls == Discuss.class) {
            extraMdyDiscuss(values);
        } else if (cls == ImMsg.class) {
            // order_index copies my_index. If a message with this my_index is already stored, its
            // read_state is carried over; a new message keeps whatever read_state the JSON gave.
            indexValue = values.getAsInteger("my_index");
            if (indexValue != null) {
                values.put("order_index", indexValue);
                Cursor cursor = getDB().query("im_msg", new String[]{"read_state"}, "my_index" + "=?", new String[]{String.valueOf(indexValue)}, null, null, null);
                if (cursor.moveToFirst()) {
                    int indexState = cursor.getColumnIndex("read_state");
                    // Example: a stored 0 is written back as 1, and a stored 2 stays 2.
                    int state = cursor.getInt(indexState);
                    // a stored message is at least marked as read
                    values.put("read_state", state < 1 ? 1 : state);
                }
                cursor.close();
            }
        } else if (cls == Baby.class) {
        }
    }

    public static final void json2contentValue(JSONObject json, ContentValues values) {
        // Copies each top-level key of json into values, overwriting keys already present.
        // Strings, Integers and Floats keep their type. Any other value is stored as its toString
        // text: a Long or Double becomes a string, a Boolean becomes "true" or "false", a nested
        // array becomes its JSON text and JSONObject.NULL becomes "null".
        Iterator<String> iter = json.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            Object object = null;
            try {
                object = json.get(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (object instanceof String) {
                values.put(key, (String) object);
            } else if (object instanceof Integer) {
                values.put(key, (Integer) object);
            } else if (object instanceof Float) {
                values.put(key, (Float) object);
            } else {

                values.put(key, object.toString());
            }
        }
    }

    /**
     * Upsert keyed by my_index. The objects are sorted by ascending index first so that rows are
     * written in index order; an object with no index sorts before every other. Each JSON
     * object gets an "_id" value holding its row id. The return value counts only newly inserted
     * rows.
     */
    public static int insert(Context context, Class cls, JSONArray jsonArray) {
        long a = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        String tableName = getTableName(cls);
        SQLiteDatabase db = getDB();
        int result = 0;
        try {
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                // getJSONObject throws JSONException for an element that is not an object. That
                // aborts the call before any write, and it returns 0.
                JSONObject json = jsonArray.getJSONObject(i);
                if (json != null) {
                    list.add(json);
                }
            }
            if (list.isEmpty()) return 0;
            Collections.sort(list, (o1, o2) -> {
                // optInt also parses numeric strings, so "5" sorts as 5.
                int index1 = o1.optInt("index", Integer.MIN_VALUE);
                int index2 = o2.optInt("index", Integer.MIN_VALUE);
                return Integer.compare(index1, index2);
            });
            // The whole batch runs in one transaction. An exception thrown inside the loop
            // skips setTransactionSuccessful, so the batch is rolled back when the transaction ends.
            db.beginTransaction();
            try {
            for (JSONObject json : list) {
                values.clear();
                json2contentValue(json, values);
                // index also keys the update and the _id lookup below. When it is absent, both
                // compare my_index with the text "null".
                Integer index = values.getAsInteger("index");
                if (index != null) {
                    values.remove("index");
                    values.put("my_index", index);
                }
                // Per-table changes run on the raw converted values, before fixCols filters them
                // by column.
                if (Like.TABLE_NAME.equals(tableName)) {
                    extraMdyLike(values);
                } else if ("cookbook".equals(tableName)) {
                    extraMdyCookbook(values);
                } else if ("prize".equals(tableName)) {
                    extraMdyPrize(values);
                } else if ("prize_type".equals(tableName)) {
                    extraMdyPrizeType(values);
                } else if ("person".equals(tableName)) {
                    extraMdyUserType(values);
                } else if ("attendence".equals(tableName)) {
                    try {
                        // Fills a missing user_index from the stored user info. Any exception
                        // while reading it is logged, and the row is written without it.
                        Integer user_index = values.getAsInteger("user_index");
                        if (user_index == null) {
                            values.put("user_index", AppHelper.userInfo.getInt("index"));
                        }
                    } catch (Exception e) {
                        AppHelper.logError(e);
                    }
                } else if ("grade".equals(tableName)) {
                    extraMdyGrade(values);
                }

                fixCols(values, cls);
                // Upsert: update the rows whose my_index matches; if none matched, insert.
                int update = db.update(tableName, values, "my_index" + " = ?", new String[]{String.valueOf(index)});
                if (update == 0) {
                    long ret = db.insert(tableName, null, values);
                    // A failed insert is logged and skipped: that object gets no _id and is not
                    // counted.
                    if (ret == -1) {
                        Log.w(TAG, "insert error:" + ret);
                        continue;
                    }
                    json.put("_id", ret);
                    result += 1;
                } else {
                    // After an update, the existing row's _id is read back so the caller's JSON
                    // object still gets it.
                    Cursor cursor = db.query(tableName, new String[]{"_id"}, "my_index" + " = ?", new String[]{String.valueOf(index)}, null, null, null);
                    if (cursor.moveToFirst()) {
                        json.put("_id", cursor.getInt(cursor.getColumnIndex("_id")));
                    }
                    cursor.close();
                }
            }
            db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }


    public static void extraMdyCamera(ContentValues values) {
        // Renames index to my_index and drops className; if index is absent, my_index is stored as
        // null. Unlike insert's path, no other keys are filtered.
        Integer index = values.getAsInteger("index");
        values.remove("index");
        values.put("my_index", index);
        values.remove("className");
    }
}
