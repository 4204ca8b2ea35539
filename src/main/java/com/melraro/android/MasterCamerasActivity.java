/*
 * Shows a class's or school's cameras in three swipeable pages and keeps the local "key_camera"
 * table in step with the server. The activity builds a list page, a thumbnail page and a record
 * page. It hands them to a FragmentPagerAdapter wired to a tab strip, and it forwards item click
 * handlers to whichever page is current. Both camera pages share CameraCursorFragment, which
 * offers the table's current rows from getLoadingProgress. In loadInBackground it calls
 * syncClassCameras or syncSchoolCameras to replace the table's rows from the server, then
 * requeries the table. The play, history and open-time actions read the tapped row from the
 * fragment's cursor and start the matching activity, passing the row's columns as extras.
 */
package com.melraro.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melraro.android.babyonline.LocalFileActivity;
import com.melraro.android.babyonline.TheAppLike;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.Camera;
import com.melraro.android.babyonline.view.PagerSlidingTabStrip;
import com.melraro.android.kfkt.R;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MasterCamerasActivity extends AppCompatActivity {
    private PagerSlidingTabStrip tabStrip;
    /**
     * Tab labels indexed by page position; onCreate fills them in the same order that
     * initFragments adds the pages, and the adapter reads them by position.
     */
    CharSequence[] pageTitles;
    ViewPager viewPager = null;
    /**
     * Page order of the pager; the click dispatchers below index this list with the pager's
     * current item, so it must hold the same fragments that the adapter returns.
     */
    ArrayList<Fragment> fragments = new ArrayList<Fragment>();

    PagerAdapter pagerAdapter = null;

    /**
     * Looks for a cached thumbnail in the app's private files directory named "<puid>-<idx>.jpg",
     * e.g. puid "cam" and idx 2 give "cam-2.jpg". It returns null when that file is absent, so
     * callers fall back to a default image or skip the preview extra.
     */
    private static Uri getThumbnailUri(Context context, String puid, int idx) {

        File thumbnailFile = context.getFileStreamPath(String.format("%s-%d.jpg", puid, idx));
        if (!thumbnailFile.exists()) {
            return null;
        }
        return Uri.fromFile(thumbnailFile);
    }


    /**
     * Builds the three pages from the launching intent's user, school and class indexes, each
     * defaulting to 0 when missing. The list and record pages receive the same Bundle instance,
     * while the thumbnail page gets a copy.
     */
    private void initFragments() {
        Bundle args = new Bundle();

        args.putInt("extra_user_index", getIntent().getIntExtra("extra_user_index", 0));
        args.putInt("extra-school-idx", getIntent().getIntExtra("extra-school-idx", 0));
        args.putInt("extra-class-idx", getIntent().getIntExtra("extra-class-idx", 0));

        Fragment fragment = new ListCamerasFragment();
        fragment.setArguments(args);
        fragments.add(fragment);

        fragment = new ThumbnailCamerasFragment();
        fragment.setArguments(new Bundle(args));
        fragments.add(fragment);

        fragment = new CamerasActivity2.RecordFragmentFragment();
        fragment.setArguments(args);
        fragments.add(fragment);
    }

    /**
     * Must run after initFragments and after pageTitles is set, because the adapter reports its
     * count from fragments and its titles from pageTitles.
     */
    private void setupPager() {
        pagerAdapter = new CamerasPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.home_pager_inicator);
        tabStrip.setViewPager(viewPager);
    }

    /**
     * Replaces every row of "key_camera" with the cameras of one class. Returns 0 once the table
     * has been rewritten and -1 on a refused request, a JSON or IO failure. The network call and
     * parsing finish before the transaction opens, so the database is never held during the
     * request.
     */
    public static int syncClassCameras(Context context, int classIdx) {

        // Only obtained here; the database is not touched until every row is ready.
        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();

        try {
            JSONObject[] objs = new JSONObject[1];
            ArrayList<ContentValues> valuesList = new ArrayList<>();
            // objs is an out-parameter that fetchClassCameras fills only on HTTP 200.
            if (fetchClassCameras(context, classIdx, objs) == HttpURLConnection.HTTP_OK) {
                JSONObject school = objs[0].getJSONObject("school");
                JSONArray cameras = objs[0].getJSONArray("cameras");

                for (int i = 0; i < cameras.length(); i++) {
                    JSONObject jsonCamera = cameras.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    // School fields go in first, with the school's "stream" removed, and then the
                    // camera's fields are written over them. A key present in both therefore ends
                    // up with the camera's value, and a stream value can only come from the
                    // camera.
                    BabyOnlineSQLiteOpenHelper.json2contentValue(school, values);
                    values.remove("stream");
                    BabyOnlineSQLiteOpenHelper.json2contentValue(jsonCamera, values);
                    BabyOnlineSQLiteOpenHelper.extraMdyCamera(values);
                    BabyOnlineSQLiteOpenHelper.fixCols(values, Camera.class);
                    valuesList.add(values);
                }
            } else {
                // A non-200 reply leaves the table exactly as it was.
                return -1;
            }

            try {
                db.beginTransaction();
                // If any step in this block throws, endTransaction runs without
                // setTransactionSuccessful and rolls the delete back, so the old rows stay.
                int deleteCount = db.delete("key_camera", null, null);
                Log.d("MasterCamerasActivity", String.format("deleted %d rows", deleteCount));

                for (int i = 0; i < valuesList.size(); i++) {
                    // replace resolves a clash on a unique constraint by dropping the older row,
                    // so duplicates in the list leave the later one.
                    db.replace("key_camera", null, valuesList.get(i));
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            return 0;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;

    }

    /**
     * Rebuilds "key_camera" for the user, with the mode chosen by app type. The type-six mode
     * fetches the cameras of each class the user's babies belong to and merges them. The type-two
     * mode fetches one school's camera list in a single request. It returns 0 on success and -1 on
     * a failed request or a JSON or IO failure. When neither type applies it returns 0 without
     * touching the table, so loadInBackground requeries the existing rows.
     */
    public static int syncSchoolCameras(Context context, int userIdx, int schoolIdx) {
        if (TheAppLike.isTypeSix(context)) {
            SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
            try {
                JSONObject[] objs = new JSONObject[1];
                ArrayList<ContentValues> valuesList = new ArrayList<>();

                // Lists the name and class_index of every baby linked to userIdx through
                // BabyUserRelation; userIdx is formatted in as an integer with %d.
                Cursor c = db.rawQuery(String.format("SELECT b.%s,b.%s FROM baby b INNER JOIN BabyUserRelation ub ON ub.b_index = b.my_index WHERE ub.u_index = %d ",
                        "name", "class_index", userIdx), null);

                try {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    int classIdx = c.getInt(c.getColumnIndex("class_index"));

                    // One request per baby row. Two babies in the same class fetch that class
                    // twice and contribute repeated rows, which the replace below collapses when
                    // they clash on a unique key.
                    if (fetchClassCameras(context, classIdx, objs) == HttpURLConnection.HTTP_OK) {
                        JSONObject school = objs[0].getJSONObject("school");
                        JSONArray cameras = objs[0].getJSONArray("cameras");

                        for (int i = 0; i < cameras.length(); i++) {
                            JSONObject jsonCamera = cameras.getJSONObject(i);
                            ContentValues values = new ContentValues();
                            BabyOnlineSQLiteOpenHelper.json2contentValue(school, values);
                            values.remove("stream");
                            BabyOnlineSQLiteOpenHelper.json2contentValue(jsonCamera, values);
                            BabyOnlineSQLiteOpenHelper.extraMdyCamera(values);
                            BabyOnlineSQLiteOpenHelper.fixCols(values, Camera.class);
                            valuesList.add(values);
                        }
                    } else {
                        // A single failed class aborts the whole sync before the transaction, so
                        // the table keeps its previous rows; the finally below still closes the
                        // cursor.
                        return -1;
                    }

                    c.moveToNext();
                }
                } finally {
                // The cursor is closed before the transaction begins, also when a JSON or IO
                // exception leaves the loop early.
                c.close();
                }

                // The rows from all classes are written in one transaction, after the cursor is
                // closed.
                try {
                    db.beginTransaction();
                    int deleteCount = db.delete("key_camera", null, null);
                    Log.d("MasterCamerasActivity", String.format("deleted %d rows", deleteCount));

                    for (int i = 0; i < valuesList.size(); i++) {
                        db.replace("key_camera", null, valuesList.get(i));
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                return 0;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return -1;
        } else if (TheAppLike.isTypeTwo(context)) {
            try {
                // The base URL comes from the "key-nodejs-url" preference; this mode asks for
                // /school_cameras/<schoolIdx>.
                String url = PreferenceManager.getDefaultSharedPreferences(context).getString("key-nodejs-url", null) +
                        "/school_cameras/" + schoolIdx;

                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(url);
                Request request = requestBuilder.build();
                Response response = TheAppLike.httpClient.newCall(request).execute();


                if (response.code() == HttpURLConnection.HTTP_OK) {
                    JSONObject resp = new JSONObject(response.body().string());

                    // Unlike the other mode, the delete and the inserts happen while parsing,
                    // inside the transaction. A JSONException partway leaves the transaction
                    // unmarked, so endTransaction rolls the delete back.
                    SQLiteDatabase db = null;
                    try {
                        db = BabyOnlineSQLiteOpenHelper.getDB();

                        db.beginTransaction();
                        db.delete("key_camera", null, null);
                        JSONObject school = resp.getJSONObject("school");
                        JSONArray cameras = resp.getJSONArray("cameras");
                        for (int i = 0; i < cameras.length(); i++) {
                            JSONObject jsonCamera = cameras.getJSONObject(i);
                            ContentValues values = new ContentValues();
                            BabyOnlineSQLiteOpenHelper.json2contentValue(school, values);
                            values.remove("stream");
                            BabyOnlineSQLiteOpenHelper.json2contentValue(jsonCamera, values);
                            if (TheAppLike.isTypeSix(context)) {
                                values.put("class_index", schoolIdx);
                            }
                            BabyOnlineSQLiteOpenHelper.extraMdyCamera(values);
                            BabyOnlineSQLiteOpenHelper.fixCols(values, Camera.class);
                            // An empty "enabletimes" only logs an error; the row is still
                            // inserted.
                            if (TextUtils.isEmpty(values.getAsString("enabletimes"))) {
                                Log.e("MasterCamerasActivity", "error occurs!");
                            }

                            long insertID;
                            // insert returns -1 for a row that fails. The failure is logged and
                            // the loop moves on, so the commit keeps every other row.
                            if ((insertID = db.insert("key_camera", null, values)) == -1) {
                                Log.w("MasterCamerasActivity", "insert error:" + insertID);
                            }
                        }
                        db.setTransactionSuccessful();
                        // The transaction is committed even when the camera list is empty, and the
                        // page then shows the empty table.
                        return 0;
                    } finally {
                        db.endTransaction();
                    }
                }

                // Reached only for a non-200 response; the body is logged and the method falls
                // through to -1.
                Log.w("MasterCamerasActivity", String.format("%s result :%d,detail:%s", url, response.code(), response.body().string()));

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return -1;
        }

        // Neither type six nor type two: nothing is synced and success is reported.
        return 0;
    }//syncSchoolCameras

    /**
     * Issues a blocking GET for /class_cameras/<classIdx> on the shared OkHttp client, so it
     * belongs on a background thread such as loadInBackground. On 200 it parses the body into
     * objs[0]; on any other code it logs the body and leaves objs[0] unchanged. The status code is
     * returned either way.
     */
    private static int fetchClassCameras(Context context, int classIdx, JSONObject[] objs) throws JSONException, IOException {
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString("key-nodejs-url", null) +
                "/class_cameras/" + classIdx;

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        Request request = requestBuilder.build();
        Response response = TheAppLike.httpClient.newCall(request).execute();

        if (response.code() == HttpURLConnection.HTTP_OK) {
            objs[0] = new JSONObject(response.body().string());
        } else {
            Log.w("MasterCamerasActivity", String.format("%s result :%d,detail:%s", url, response.code(), response.body().string()));
        }

        return response.code();
    }//fetchClassCameras


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.grade_detail);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        viewPager = (ViewPager) findViewById(R.id.pager);

        int schoolIdx = getIntent().getIntExtra("extra-school-idx", 0);
        int userIdx = getIntent().getIntExtra("extra_user_index", 0);

        // Titles follow the page order of initFragments: list, thumbnail, then the third page.
        pageTitles = new CharSequence[]{getString(R.string.title_video_list),
                getString(R.string.title_thumbnail), getString(R.string.title_wklz)
        };
        initFragments();
        setupPager();

        // An intent "label" replaces the default title only when it is non-empty.
        String title = getIntent().getStringExtra("label");
        if (title != null && !title.equals("")) {
            setTitle(title);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cameras, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_view_files) {
            startActivity(new Intent(this, LocalFileActivity.class));
            return true;
        }

        // The toolbar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Click targets for the item layouts. Each forwards only to the fragment on the current page,
     * and does nothing when that page's type has no matching handler.
     */
    public void onPlayHistoryVideo(View v) {
        Fragment f = fragments.get(viewPager.getCurrentItem());
        if (f instanceof CameraCursorFragment) {
            ((CameraCursorFragment) f).onPlayHistoryVideo(v);
        }
    }

    public void onOpenTimeClicked(View v) {
        Fragment f = fragments.get(viewPager.getCurrentItem());
        if (f instanceof ThumbnailCamerasFragment) {
            ((ThumbnailCamerasFragment) f).onOpenTimeClicked(v);
        }
    }

    public void onPlayVideo(View v) {
        Fragment f = fragments.get(viewPager.getCurrentItem());
        // ListCamerasFragment and ThumbnailCamerasFragment both extend CameraCursorFragment, so
        // both pass this first check.
        if (f instanceof CameraCursorFragment) {
            ((CameraCursorFragment) f).onPlayVideo(v);
        } else if (f instanceof CamerasActivity2.RecordFragmentFragment) {
            ((CamerasActivity2.RecordFragmentFragment) f).onPlayVideo(v);
        }

    }

    /**
     * Serves pages straight from the activity's fragments list. FragmentPagerAdapter asks getItem
     * only for pages it has not yet added to the FragmentManager.
     */
    public class CamerasPagerAdapter extends FragmentPagerAdapter {
        public CamerasPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int index) {
            return fragments.get(index);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles[position];
        }
    }//pager adapter

    /**
     * Base for the two camera list pages. It loads and syncs the "key_camera" rows, keeps them in
     * the inherited cursor and holds the play actions shared by both layouts.
     */
    public static class CameraCursorFragment extends CursorAdapter2 {
        /**
         * Server base URL from preferences; subclasses append paths to it to build thumbnail URLs.
         */
        protected String nodejsUrl;

        private int userIdx;
        private int schoolIdx;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            userIdx = getArguments().getInt("extra_user_index");
            schoolIdx = getArguments().getInt("extra-school-idx");

            nodejsUrl = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("key-nodejs-url", null);
        }
        /**
         * Clears every "key_has_new" flag, and if at least one row had it set, the activity
         * finishes with RESULT_OK. It then returns the table's current rows ordered with
         * open-class cameras first. When the table is empty it closes the cursor and returns null.
         */
        @Override
        protected Object getLoadingProgress() {
            SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
            //クリア HasNew
            ContentValues values = new ContentValues();
            values.put("key_has_new", 0);
            int count = db.update("key_camera", values, "key_has_new=?", new String[]{String.valueOf(1)});
            if (count > 0) {
                getActivity().setResult(Activity.RESULT_OK);
            }
            Cursor c = db.query("key_camera", null, null, null, null, null, "open_class_camera DESC");
            if (c.moveToFirst()) {
                return c;
            } else {
                c.close();
            }
            return null;
        }

        @Override
        protected Object loadInBackground(Object[] params) {
            int ret;
            if (TheAppLike.isTypeFour(getContext().getApplicationContext())) {
                ret = MasterCamerasActivity.syncClassCameras(getContext().getApplicationContext(),
                        getArguments().getInt("extra-class-idx", 0));
            } else {
                ret = MasterCamerasActivity.syncSchoolCameras(getActivity().getApplicationContext(),
                        userIdx, schoolIdx);
            }
            if (ret == 0) {
                return BabyOnlineSQLiteOpenHelper.getDB().query("key_camera", null, null, null, null, null, "open_class_camera DESC");
            }
            return null;
        }

        @Override
        protected void onDataLoaded(Object data) {
            super.onDataLoaded(data);
            // The empty-state text is set only when the loaded data has no rows.
            if (getItemCount() == 0) {
                setEmptyText(getResources().getString(R.string.no_camera));
            }
        }

        /**
         * Requires an active, connected network; otherwise it shows a centered toast and stops.
         * The clicked view's tag must be a CamerasActivity.CameraViewHolder, and a holder no
         * longer bound to a position is ignored.
         */
        public void onPlayHistoryVideo(View v) {
            ConnectivityManager cm =
                    (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork == null || !activeNetwork.isConnected()) {
                Toast toast = Toast.makeText(getContext(), R.string.net_work_unavailable, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            CamerasActivity.CameraViewHolder vh = (CamerasActivity.CameraViewHolder) v.getTag();
            int pos = vh.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            Cursor cursor = this.cursor;
            // The holder's adapter position is taken as the cursor row.
            cursor.moveToPosition(pos);


            Intent intent = new Intent(getActivity(), HistoryVideoActivity.class);
            intent.putExtra("key_camera", cursor.getString(cursor.getColumnIndex("name")));
            intent.putExtra("camera-index", cursor.getInt(cursor.getColumnIndex("my_index")));
            intent.putExtra("commentable", cursor.getInt(cursor.getColumnIndex("commentable")));
            intent.putExtra("audible", cursor.getInt(cursor.getColumnIndex("audible")));
            intent.putExtra("callable", cursor.getInt(cursor.getColumnIndex("callable")));
            intent.putExtra("extra_user_index", userIdx);
            String puid = cursor.getString(cursor.getColumnIndex("puid"));
            intent.putExtra("extra_puid", puid);
            int resIdx = cursor.getInt(cursor.getColumnIndex("idx"));
            intent.putExtra("extra_res_idx", resIdx);
            intent.putExtra("icvs2_host", cursor.getString(cursor.getColumnIndex("icvs2_host")));
            intent.putExtra("icvs2_port", cursor.getInt(cursor.getColumnIndex("icvs2_port")));
            intent.putExtra("icvs2_ep", cursor.getString(cursor.getColumnIndex("icvs2_epid")));
            intent.putExtra("icvs2_id", cursor.getString(cursor.getColumnIndex("icvs2_id")));
            intent.putExtra("icvs2_password", cursor.getString(cursor.getColumnIndex("icvs2_password")));
            intent.putExtra("extra-school-idx", schoolIdx);
            intent.putExtra("extra-class-idx", 0);
            // Here any nonzero icvs2_fix_addr counts as fixed. The fixed address passed on is the
            // icvs2_host value, and null otherwise.
            boolean fixedAddr = cursor.getInt(cursor.getColumnIndex("icvs2_fix_addr")) != 0;
            intent.putExtra("icvs2_fix_addr", fixedAddr);
            intent.putExtra("key-fixed-address",
                    fixedAddr ? cursor.getString(cursor.getColumnIndex("icvs2_host")) : null);
            // The size of the currently loaded thumbnail, if there is one, is sent as width and
            // height, e.g. a 320x240 image gives {320, 240}.
            ImageView imageView = vh.thumbnailView;
            Drawable drawable = imageView.getDrawable();
            if (drawable != null) {
                intent.putExtra("extra-resolution-int-array", new int[]{drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()});
            }

            Uri uri = getThumbnailUri(getActivity(), puid, resIdx);
            if (uri != null) {
                intent.putExtra("extra-preview-uri", uri);
            }

            // The thumbnail view is shared with the next screen under the transition name
            // "video_thumb".
            ActivityOptionsCompat options = ActivityOptionsCompat.
                    makeSceneTransitionAnimation(getActivity(), vh.thumbnailView, "video_thumb");
            ContextCompat.startActivity(getActivity(), intent, options.toBundle());
        }//onPlayHistoryVideo

        /**
         * Opens live video for the tapped row if the camera is open now. The tag only needs to be
         * a RecyclerView.ViewHolder, so both the list and thumbnail layouts reach here. Nothing
         * happens without a cursor or a bound position.
         */
        public void onPlayVideo(View v) {
            RecyclerView.ViewHolder vh = (RecyclerView.ViewHolder) v.getTag();
            int pos = vh.getAdapterPosition();
            if (this.cursor != null && pos != RecyclerView.NO_POSITION) {
                this.cursor.moveToPosition(pos);

                String[] date = new String[1];
                // isOpenAtNow decides from the row's "enabletimes" JSON and writes the closing
                // time, when it has one, into date[0].
                if (!CamerasActivity.isOpenAtNow(getActivity(), this.cursor.getString(this.cursor.getColumnIndex("enabletimes")), null, date)) {
                    Toast.makeText(getActivity(), R.string.camera_not_open_at_now, Toast.LENGTH_SHORT).show();
                    return;
                }
                Cursor cursor = this.cursor;
                Intent intent = new Intent(getActivity(), BabyOnlineLiveVideoActivity.class);
                // A closing time longer than five characters is read as "yyyy-MM-dd HH:mm";
                // otherwise it is read as "HH:mm" on today's date. Seconds are zeroed and the
                // remaining time is sent as "key-available-millis". For example, at 14:20:30 with
                // "15:00" that is 39.5 minutes, or 2370000 ms. A time already passed gives a
                // non-positive value and no extra, and an unparseable one is only logged.
                if (date[0] != null) {
                    boolean dated = date[0].length() > 5;
                    SimpleDateFormat dateFormat = new SimpleDateFormat(dated ? "yyyy-MM-dd HH:mm" : "HH:mm");
                    try {
                        Date d = dateFormat.parse(date[0]);
                        Calendar now = Calendar.getInstance();
                        Calendar closeAt = Calendar.getInstance();
                        closeAt.setTime(dated ? d : now.getTime());
                        closeAt.set(Calendar.HOUR_OF_DAY, d.getHours());
                        closeAt.set(Calendar.MINUTE, d.getMinutes());
                        closeAt.set(Calendar.SECOND, 0);

                        long closeDuration = closeAt.getTimeInMillis() - now.getTimeInMillis();
                        if (closeDuration > 0) {
                            intent.putExtra("key-available-millis", closeDuration);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                // Open-class cameras go to OpenClassActivity and return here, so the live intent
                // and its available time are dropped.
                boolean isOpenClassCamera = cursor.getInt(cursor.getColumnIndex("open_class_camera")) != 0;
                if (isOpenClassCamera) {
                    String puid = cursor.getString(cursor.getColumnIndex("puid"));
                    startActivity(OpenClassActivity.createIntent(getContext(), schoolIdx, cursor.getInt(cursor.getColumnIndex("my_index")), userIdx, puid));
                    return;
                }

                intent.putExtra("key_camera", cursor.getString(cursor.getColumnIndex("name")));
                String puid = cursor.getString(cursor.getColumnIndex("puid"));
                intent.putExtra("extra_puid", puid);
                int resIdx = cursor.getInt(cursor.getColumnIndex("idx"));
                intent.putExtra("extra_res_idx", resIdx);
                intent.putExtra("camera-index", cursor.getInt(cursor.getColumnIndex("my_index")));
                intent.putExtra("commentable", cursor.getInt(cursor.getColumnIndex("commentable")));
                intent.putExtra("audible", cursor.getInt(cursor.getColumnIndex("audible")));
                intent.putExtra("callable", cursor.getInt(cursor.getColumnIndex("callable")));
                intent.putExtra("extra_user_index", userIdx);
                intent.putExtra("icvs2_host", cursor.getString(cursor.getColumnIndex("icvs2_host")));
                intent.putExtra("icvs2_port", cursor.getInt(cursor.getColumnIndex("icvs2_port")));
                intent.putExtra("icvs2_ep", cursor.getString(cursor.getColumnIndex("icvs2_epid")));
                intent.putExtra("icvs2_id", cursor.getString(cursor.getColumnIndex("icvs2_id")));
                intent.putExtra("icvs2_password", cursor.getString(cursor.getColumnIndex("icvs2_password")));
                intent.putExtra("extra-school-idx", schoolIdx);
                intent.putExtra("extra-class-idx", 0);

                // Here only a value of exactly 1 counts as a fixed address.
                boolean fixedAddr = cursor.getInt(cursor.getColumnIndex("icvs2_fix_addr")) == 1;
                intent.putExtra("icvs2_fix_addr", fixedAddr);
                intent.putExtra("key-fixed-address",
                        fixedAddr ? cursor.getString(cursor.getColumnIndex("icvs2_host")) : null);

                Uri uri = getThumbnailUri(getActivity(), puid, resIdx);
                if (uri != null) {
                    intent.putExtra("extra-preview-uri", uri);
                }
                // Only the thumbnail layout's holder has a thumbnail view to animate; the list
                // layout starts without a shared element. Both paths use request code 10001.
                if (vh instanceof CamerasActivity.CameraViewHolder) {
                    startActivityForResult(intent, 10001,
                            ActivityOptionsCompat.
                                    makeSceneTransitionAnimation(getActivity(), ((CamerasActivity.CameraViewHolder) vh).thumbnailView,
                                            "video_thumb").toBundle());
                } else {
                    startActivityForResult(intent, 10001);
                }
            }
        }//onPlayVideo

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Lets the RecyclerView skip re-measuring itself when items change, since its own size
            // does not depend on the adapter contents.
            recyclerView.setHasFixedSize(true);
        }
    }

    /**
     * Card-style page that shows each camera's server thumbnail, name, view count, open time and
     * badges. It refreshes the open times of visible cards once a minute.
     */
    public static class ThumbnailCamerasFragment extends CameraCursorFragment {
        private BroadcastReceiver cameraReceiver;
        /**
         * True for type-two apps, and it forces the history button visible on every card. It is
         * set in onCreate and read when binding.
         */
        private boolean openClassEnabled;


        @Override
        protected void onBindItem(RecyclerView.ViewHolder holder, int position) {
            super.onBindItem(holder, position);
            CamerasActivity.CameraViewHolder vh = (CamerasActivity.CameraViewHolder) holder;
            // The thumbnail is requested from the server by the row's my_index and is not stored
            // in Glide's disk cache. The default drawable shows until it arrives.
            String url = nodejsUrl + "/icvs/camera/" + cursor.getInt(cursor.getColumnIndex("my_index")) + "/thumbnail";

            DrawableRequestBuilder requestBuilder = Glide.with(this).load(url);
            requestBuilder.placeholder(R.drawable.camera_thumb_default);
            requestBuilder.diskCacheStrategy(DiskCacheStrategy.NONE);
            requestBuilder.into(vh.thumbnailView);

            String name = cursor.getString(cursor.getColumnIndex("name"));
            Log.i("MasterCamerasActivity", "camera name:" + name);
            vh.nameView.setText(name);

            int playedTimes = cursor.getInt(cursor.getColumnIndex("played_times"));
            // Counts above 10000 show as "10000+", e.g. 12345 gives "10000+", while 10000 itself
            // shows as "10000".
            vh.playedTimesView.setText(String.format(getString(R.string.watched_time_), playedTimes > 10000 ? "10000+" : "" + playedTimes));

            // The history button shows when recording is enabled (value 1) or when open class is
            // enabled for the app type.
            boolean showPlayHistory = cursor.getInt(cursor.getColumnIndex("enable_record")) == 1;
            showPlayHistory = showPlayHistory || openClassEnabled;
            vh.playHistoryButton.setVisibility(showPlayHistory ? View.VISIBLE : View.GONE);

            CamerasActivity.bindOpenTime(getActivity(), cursor, vh);

            int openClassCamera = cursor.getInt(cursor.getColumnIndex("open_class_camera"));
            vh.openClassLiveView.setVisibility(openClassCamera == 1 ? View.VISIBLE : View.GONE);
        }

        @Override
        protected void onItemChangeFinished(RecyclerView.ViewHolder holder, boolean firstChange) {
            super.onItemChangeFinished(holder, firstChange);

            if (firstChange && cursor != null && cursor.moveToPosition(holder.getAdapterPosition())) {
                CamerasActivity.CameraViewHolder vh = (CamerasActivity.CameraViewHolder) holder;
                DrawableRequestBuilder requestBuilder;
                String puid = cursor.getString(cursor.getColumnIndex("puid"));
                int idx = cursor.getInt(cursor.getColumnIndex("idx"));
                Uri uri = getThumbnailUri(getActivity(), puid, idx);

                if (uri == null) {
                    requestBuilder = Glide.with(this).load(R.drawable.camera_thumb_default);
                    requestBuilder.override(320, 240);
                    requestBuilder.centerCrop();
                } else {
                    requestBuilder = Glide.with(this).load(uri);
                    requestBuilder.skipMemoryCache(true);
                    requestBuilder.diskCacheStrategy(DiskCacheStrategy.NONE);
                    requestBuilder.override(320, 240);
                    requestBuilder.centerCrop();
                    requestBuilder.placeholder(R.drawable.camera_thumb_default);
                }
                requestBuilder.into(vh.thumbnailView);

                //show camera name
                vh.nameView.setText(cursor.getString(cursor.getColumnIndex("name")));
                //show watched times
                int playedTimes = cursor.getInt(cursor.getColumnIndex("played_times"));
                vh.playedTimesView.setText(String.format(getString(R.string.watched_time_),
                        playedTimes > 10000 ? "10000+" : "" + playedTimes));
            }
        }

        @Override
        protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            return new CamerasActivity.CameraViewHolder(LayoutInflater.from(getActivity())
                    .inflate(R.layout.camera_item, parent, false));
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The receiver refers to this fragment and its cursor, so it must be unregistered in
            // onDestroy, which does so through the same activity.
            cameraReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (isRemoving()) {
                        return;
                    }
                    // refresh the open time of every visible camera on each clock tick
                    LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    // Walks the visible adapter positions from first to last inclusive. Child
                    // indexes are offset from the first visible position, e.g. positions 4 to 6
                    // map to children 0 to 2.
                    for (int i = manager.findFirstVisibleItemPosition();
                         i < manager.findLastVisibleItemPosition() + 1; i++) {
                        View child = manager.getChildAt(i - manager.findFirstVisibleItemPosition());
                        if (child == null) {
                            Log.e("MasterCamerasActivity", String.format("getchild at %d result null.", i - manager.findFirstVisibleItemPosition()));
                            continue;
                        }
                        CamerasActivity.CameraViewHolder vh = (CamerasActivity.CameraViewHolder) recyclerView.getChildViewHolder(manager.getChildAt(i - manager.findFirstVisibleItemPosition()));
                        int pos = vh.getAdapterPosition();
                        // A child not bound to a position is skipped; otherwise the shared cursor
                        // is moved to its row before the open time is rebound.
                        if (pos != RecyclerView.NO_POSITION) {
                            cursor.moveToPosition(pos);
                            CamerasActivity.bindOpenTime(getActivity(), cursor, vh);
                        }
                    }//for
                }
            };
            // ACTION_TIME_TICK arrives once a minute and is delivered only to receivers registered
            // at runtime.
            getActivity().registerReceiver(cameraReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
            openClassEnabled = TheAppLike.isTypeTwo(getContext());
        }

        @Override
        public void onDestroy() {
            // Clearing the field after unregistering prevents a second unregister, which would
            // throw IllegalArgumentException.
            if (cameraReceiver != null) {
                getActivity().unregisterReceiver(cameraReceiver);
                cameraReceiver = null;
            }
            super.onDestroy();
        }

        /**
         * Lists the row's opening periods in a cancelable dialog. "enabletimes" must be a JSON
         * array of objects with "begintime" and "endtime", and each object becomes one line
         * through the begin_time_to_end_time string. An empty array shows nothing, and malformed
         * JSON is only logged.
         */
        public void onOpenTimeClicked(View v) {
            CamerasActivity.CameraViewHolder vh = (CamerasActivity.CameraViewHolder) v.getTag();
            int pos = vh.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            cursor.moveToPosition(pos);
            String enableTimes = cursor.getString(cursor.getColumnIndex("enabletimes"));
            try {
                JSONArray enables = new JSONArray(enableTimes);
                if (enables.length() < 1) {
                    return;
                }
                CharSequence[] strings = new String[enables.length()];
                for (int i = 0; i < enables.length(); i++) {
                    JSONObject obj = enables.getJSONObject(i);
                    strings[i] = getString(R.string.begin_time_to_end_time, obj.get("begintime"), obj.get("endtime"));
                }

                new AlertDialog.Builder(getActivity())
                        .setCancelable(true)
                        .setItems(strings, null)
                        .show()
                        .setCanceledOnTouchOutside(true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }//onOpenTimeClicked

    }

    /**
     * Plain list page with one line per camera, showing its name and a subtitle describing its
     * opening hours.
     */
    public static class ListCamerasFragment extends CameraCursorFragment {
        @Override
        protected void onBindItem(RecyclerView.ViewHolder holder, int position) {
            CameraListHolder holder1 = (CameraListHolder) holder;
            // The cursor is moved here before binding, because bindCameraItem reads the fragment's
            // cursor at its current position.
            this.cursor.moveToPosition(position);
            bindCameraItem(this.cursor, holder1);
        }

        @Override
        protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity())
                    .inflate(R.layout.camera_list_item, parent, false);
            RecyclerView.ViewHolder holder = new CameraListHolder(view);
            // Tagging the item view with its holder lets click handlers get from the view back to
            // the row.
            holder.itemView.setTag(holder);
            return holder;
        }

        public class CameraListHolder extends RecyclerView.ViewHolder {
            public final TextView titleView;
            public final TextView subtitleView;
            public final ImageView iconView;

            public CameraListHolder(View itemView) {
                super(itemView);
                this.titleView = (TextView) itemView.findViewById(android.R.id.text1);
                this.subtitleView = (TextView) itemView.findViewById(android.R.id.text2);
                this.iconView = (ImageView) itemView.findViewById(R.id.contact_user_icon);
                ImageView imageView = (ImageView) itemView.findViewById(android.R.id.icon1);
            }
        }

        /**
         * Reads from the fragment's own cursor, the same object that onBindItem passes in. An
         * empty "enabletimes" is treated as "[]". isOpenAtNow appends a readable schedule to the
         * buffer, and an empty buffer shows the all-day label.
         */
        protected void bindCameraItem(Cursor cursor, CameraListHolder vh) {
            String puid = this.cursor.getString(this.cursor.getColumnIndex("puid"));
            int idx = this.cursor.getInt(this.cursor.getColumnIndex("idx"));

            String cameraTitle = this.cursor.getString(this.cursor.getColumnIndex("name"));
            Log.i("MasterCamerasActivity", "camera name1:" + cameraTitle);
            vh.titleView.setText(cameraTitle);

            String enableTime = this.cursor.getString(this.cursor.getColumnIndex("enabletimes"));
            if (TextUtils.isEmpty(enableTime)) {
                Log.w("MasterCamerasActivity", "enable times is empty!");
                enableTime = "[]";
            }
            StringBuffer buffer = new StringBuffer();
            CamerasActivity.isOpenAtNow(getActivity(), enableTime, buffer, null);
            if (buffer.length() == 0) {
                vh.subtitleView.setText(R.string.all_day_open);
            } else {
                vh.subtitleView.setText(this.getString(R.string.open_time) + buffer.toString());
            }
            vh.iconView.setImageResource(R.drawable.ic_action_av_play_circle_fill);
            ViewGroup items = (ViewGroup) vh.itemView;
            // The first child view carries the holder as its tag, so a click handler on that child
            // can find the row.
            items.getChildAt(0).setTag(vh);

        }
    }
}
