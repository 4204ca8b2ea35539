/*
 * Lists the cameras stored in the local SQLite table key_camera and refreshes that table from the
 * server in the background. loadInBackground fetches the cameras of the current class, then those
 * of every other class the user's babies belong to. It wipes the table and rewrites it in one
 * transaction, then returns a fresh cursor. Rows show a thumbnail, name, play count and open-hours
 * state, which a minute-tick receiver re-evaluates for visible rows. Clicks on a row open the
 * live, open-class or history video screen. All binding and click handlers read the base class's
 * shared cursor after positioning it on the row's adapter position.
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
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melraro.android.babyonline.AppHelper;
import com.melraro.android.babyonline.LocalFileActivity;
import com.melraro.android.babyonline.TheAppLike;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.Camera;
import com.melraro.android.kfkt.R;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CamerasActivity
    extends CursorListFragment {
  private static final String TAG = "CamerasActivity";
  /**
   * Copied from intent extras in onCreate, each defaulting to 0. classIndex is fetched first and
   * excluded from the baby join, userIndex selects the babies, and schoolIndex filters the table
   * only when TheAppLike.isTypeSix is true.
   */
  private int classIndex, userIndex, schoolIndex;
  /**
   * Registered in onCreate and nulled after unregistering in onDestroy, so a second onDestroy pass
   * does not unregister it twice.
   */
  private BroadcastReceiver timeTickReceiver;
  /**
   * Kept together with deadlineCall so onDestroy can cancel both the HTTP call and the task.
   * deadlineCall is assigned on the background thread once the request is built.
   */
  private AsyncTask<Void, Integer, Integer> deadlineTask;
  private Call deadlineCall;

  /**
   * Holds the views of one camera_item row. The subtitle, open-time button and play-history views
   * carry the holder as their tag, so click handlers that receive one of those views can cast the
   * tag back and read the adapter position.
   */
  public static class CameraViewHolder extends RecyclerView.ViewHolder {
    public final ImageView thumbnailView;
    public final TextView nameView,
        subtitleView, playedTimesView, availableView, playHistoryButton, openClassLiveView;
    public final Button deleteButton;
    public final ImageButton openTimeButton;

    public CameraViewHolder(View itemView) {
      super(itemView);
      thumbnailView = (ImageView) itemView.findViewById(android.R.id.icon);
      nameView = (TextView) itemView.findViewById(android.R.id.text1);
      subtitleView = (TextView) itemView.findViewById(android.R.id.text2);
      playedTimesView = (TextView) itemView.findViewById(R.id.played_times);
      availableView = (TextView) itemView.findViewById(R.id.camera_item_camera_availabled);
      subtitleView.setTag(this);
      deleteButton = (Button) itemView.findViewById(R.id.delete_camera);
      openTimeButton = (ImageButton) itemView.findViewById(android.R.id.button1);
      openTimeButton.setTag(this);
      playHistoryButton = (TextView) itemView.findViewById(R.id.play_history_video);
      playHistoryButton.setTag(this);
      openClassLiveView = (TextView) itemView.findViewById(R.id.open_class_live);
    }
  }

  /**
   * Decides from the enabletimes JSON array of {begintime, endtime} objects whether now falls
   * inside a range. It also optionally collects every range as text into openTimes and returns the
   * first matching end time through endtimes[0]. The context argument is not read.
   */
  public static boolean isOpenAtNow(Context context, String enabletimes, StringBuffer openTimes,
      String[] endtimes) {
    Date date = new Date();
    int i;
    String startTime, endTime, nowStr;
    SimpleDateFormat dateFormat;
    boolean result = false;
    JSONArray array = null;
    JSONObject timeRange;
    try {
      array = new JSONArray(enabletimes);
      if (array.length() != 0) {
        for (i = 0; i < array.length(); i++) {
          timeRange = array.getJSONObject(i);
          startTime = timeRange.getString("begintime");
          endTime = timeRange.getString("endtime");
          // The format is chosen by the begintime shape alone: "HH:mm" for daily ranges and
          // "yyyy-MM-dd HH:mm" for dated ones. Any other shape skips the range entirely.
          if (Pattern.matches("\\d\\d:\\d\\d", startTime)) {
            dateFormat = new SimpleDateFormat("HH:mm");
          } else if (Pattern.matches("\\d+-\\d\\d-\\d\\d \\d\\d:\\d\\d", startTime)) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
          } else {
            continue;
          }
          // Now is formatted with the same pattern as the range, so a plain string comparison
          // orders times correctly for these zero-padded fixed-width fields. For example, "08:00"
          // <= "09:15" < "17:30" means open at 09:15; the start is inclusive and the end
          // exclusive.
          nowStr = dateFormat.format(date);
          // The !result guard means only the first matching range sets endtimes[0]; later
          // overlapping ranges are still listed but do not overwrite it.
          if (!result && startTime.compareTo(nowStr) <= 0 && endTime.compareTo(nowStr) > 0) {
            if (null != endtimes) {
              if (endtimes.length > 0) {
                endtimes[0] = endTime;
              }
            }
            result = true;
          }
          // With openTimes supplied, the loop visits every range to build text such as
          // "08:00-11:30,14:00-17:00", adding a comma after every index except the last. Without
          // it, the loop stops at the first match.
          if (null != openTimes) {
            openTimes.append(startTime);
            openTimes.append('-');
            openTimes.append(endTime);
            if (i != array.length() - 1) {
              openTimes.append(',');
            }
          } else if (result) {
            break;
          }
        }
      } else {
        // An empty array means no restriction, so the camera counts as open all day.
        result = true;
      }
    } catch (Exception e) {
      e.printStackTrace();
      AppHelper.logError(e);
      result = true;
    }
    return result;
  }

  /**
   * Looks for a file named "<puid>-<idx>.jpg" in the app's private files directory, e.g. puid
   * "abc" and idx 2 give "abc-2.jpg". It returns null when absent so callers fall back to the
   * default thumbnail drawable.
   */
  private Uri getThumbnailUri(String puid, int idx) {
    String filename = String.format("%s-%d.jpg", puid, idx);
    File file = getFileStreamPath(filename);
    if (!file.exists()) return null;
    return Uri.fromFile(file);
  }

  /**
   * Reads enabletimes from the cursor's current row, so the caller must already have positioned
   * the cursor. A null or empty value becomes "[]", which isOpenAtNow treats as open all day.
   */
  public static void bindOpenTime(Context context, Cursor cursor, CameraViewHolder holder) {
    String enabletime = cursor.getString(cursor.getColumnIndex("enabletimes"));
    if (TextUtils.isEmpty(enabletime)) {
      Log.e(TAG, "enabletime error!!");
      enabletime = "[]";
    }
    showOpenTimes(context, enabletime, holder);
  }

  /**
   * Builds the subtitle and visibility state in one pass of isOpenAtNow. An empty collected list
   * shows the all-day text, which covers an empty array and a list whose every range was skipped.
   */
  public static void showOpenTimes(Context context, String enabletime, CameraViewHolder holder) {
    boolean isOpenAtNow;
    StringBuffer openTimes = new StringBuffer();
    isOpenAtNow = isOpenAtNow(context, enabletime, openTimes, null);
    if (openTimes.length() == 0) {
      holder.subtitleView.setText(R.string.all_day_open);
    } else {
      holder.subtitleView.setText(context.getString(R.string.open_time) + openTimes.toString());
    }
    // Open and closed states are mutually exclusive: the open-time button shows only while open,
    // and availableView shows only while closed.
    if (isOpenAtNow) {
      holder.openTimeButton.setVisibility(View.VISIBLE);
      holder.availableView.setVisibility(View.GONE);
    } else {
      holder.openTimeButton.setVisibility(View.GONE);
      holder.availableView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Performs a blocking OkHttp GET of "<key-nodejs-url>/class_cameras/<clsIndex>", so it must run
   * off the main thread. It returns the HTTP status; reply[0] is written only on 200.
   */
  private int fetchClassCameras(int clsIndex, JSONObject[] reply) throws IOException, JSONException {
    String nodeUrl = PreferenceManager.getDefaultSharedPreferences(this)
        .getString("key-nodejs-url", null);
    String url = nodeUrl + "/class_cameras/" + clsIndex;
    Request.Builder builder = new Request.Builder();
    builder.url(url);
    final Request request = builder.build();
    final Call call = TheAppLike.httpClient.newCall(request);
    // Replaces the base class's canceller with one bound to this call, so each request made in
    // loadInBackground becomes the one that can be cancelled.
    canceller = new BaseRecyclerActivity.Cancellable() {
      final Call pending = call;

      @Override public void cancel() {
        pending.cancel();
      }
    };
    Response response = call.execute();
    // On a non-200 status reply[0] keeps whatever it held before, possibly a previous class's
    // reply. Callers must therefore check the returned code before reading it.
    if (response.code() == 200) {
      reply[0] = new JSONObject(response.body().string());
    } else {
      Log.w(TAG, String.format("%s result :%d,detail:%s", url, response.code(),
          response.body().string()));
    }
    return response.code();
  }

  /**
   * Fetches "<key-nodejs-url>/package_deadline/" on a background thread and stores its expiretime
   * and servertime strings in default preferences. commit() writes synchronously, which is
   * acceptable off the main thread. A non-200 status, an I/O error or bad JSON leave the stored
   * values as they were.
   */
  private void setupDeadline() {
    deadlineTask = new AsyncTask<Void, Integer, Integer>() {
      @Override
      protected Integer doInBackground(Void... params) {
        try {
          String nodeUrl = PreferenceManager.getDefaultSharedPreferences(CamerasActivity.this)
              .getString("key-nodejs-url", null);
          String url = nodeUrl + "/package_deadline/";
          Request.Builder builder = new Request.Builder();
          builder.url(url);
          Request request = builder.build();
          OkHttpClient httpClient = TheAppLike.httpClient;
          deadlineCall = httpClient.newCall(request);
          Response response = deadlineCall.execute();
          if (response.code() == 200) {
            JSONObject jsonObject = new JSONObject(response.body().string());
            String expireTime = jsonObject.getString("expiretime");
            String serverTime = jsonObject.getString("servertime");
            PreferenceManager.getDefaultSharedPreferences(CamerasActivity.this)
                .edit().putString("expiretime", expireTime).putString("servertime", serverTime)
                .commit();
          }
        } catch (JSONException e) {
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        }
        return 0;
      }
    }.execute();
  }

  /**
   * After an item change that flipped the switch, re-binds the thumbnail, name and play count for
   * that row. Unlike onBindItem, it uses Glide's default caching and does not touch the open-time
   * state or the server thumbnail.
   */
  @Override
  protected void onItemChangeFinished(RecyclerView.ViewHolder viewHolder, boolean switchChanged) {
    super.onItemChangeFinished(viewHolder, switchChanged);
    if (switchChanged) {
      CameraViewHolder holder = (CameraViewHolder) viewHolder;
      // The cursor can be null, and moveToPosition fails for NO_POSITION (-1) or positions past
      // the end, so nothing is bound in those cases.
      if (null != cursor && cursor.moveToPosition(holder.getAdapterPosition())) {
        String puid = cursor.getString(cursor.getColumnIndex("puid"));
        int idx = cursor.getInt(cursor.getColumnIndex("idx"));
        Uri uri = getThumbnailUri(puid, idx);
        DrawableRequestBuilder drawableRequestBuilder;
        if (null != uri) {
          drawableRequestBuilder = Glide.with(this).load(uri);
          drawableRequestBuilder.override(320, 240);
          drawableRequestBuilder.centerCrop();
          drawableRequestBuilder.placeholder(R.drawable.camera_thumb_default);
        } else {
          drawableRequestBuilder = Glide.with(this).load(R.drawable.camera_thumb_default);
          drawableRequestBuilder.override(320, 240);
          drawableRequestBuilder.centerCrop();
        }
        drawableRequestBuilder.into(holder.thumbnailView);
        holder.nameView.setText(cursor.getString(cursor.getColumnIndex("name")));
        int playedTime = cursor.getInt(cursor.getColumnIndex("played_times"));
        // The play count is capped for display: 12000 shows "10000+", while 9500 shows "9500".
        holder.playedTimesView.setText(String.format(getString(R.string.watched_time_),
            playedTime > 10000 ? "10000+" : "" + playedTime));
      }
    }
  }

  @Override
  protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
    // Inflates without attaching to the parent, because RecyclerView adds the item view itself.
    return new CameraViewHolder(LayoutInflater.from(this)
        .inflate(R.layout.camera_item, parent, false));
  }

  @Override
  protected void setupRecyclerView(Bundle savedInstanceState) {
    // The base setup runs first; afterwards the base class's decoration field is removed from the
    // list, so rows are drawn without it.
    super.setupRecyclerView(savedInstanceState);
    recyclerView.removeItemDecoration(decoration);
  }

  /**
   * Marks all cameras flagged key_has_new=1 as seen before returning the cached list. If any row
   * changed, RESULT_OK tells the caller that new cameras were viewed.
   */
  @Override
  protected Object getLoadingProgress() {
    SQLiteDatabase database = BabyOnlineSQLiteOpenHelper.getDB();
    ContentValues contentValues = new ContentValues();
    contentValues.put("key_has_new", 0);
    if (database.update("key_camera",
        contentValues, "key_has_new=?", new String[]{String.valueOf(1)}) > 0) {
      setResult(Activity.RESULT_OK);
    }
    boolean is6Type = TheAppLike.isTypeSix(this);
    Cursor cursor;
    // Same filter and ordering as loadInBackground: restricted to schoolIndex only for type six,
    // with open-class cameras sorted first.
    if (is6Type) {
      cursor = database
          .query("key_camera", null, "school_index=?", new String[]{String.valueOf(schoolIndex)},
              null, null, "open_class_camera DESC");
    } else {
      cursor =
          database.query("key_camera", null, null, null, null, null, "open_class_camera DESC");
    }
    // An empty result is closed and reported as null, so only a cursor with at least one row is
    // handed back.
    if (cursor.moveToFirst()) return cursor;
    cursor.close();
    return null;
  }

  /**
   * Builds the complete camera list in memory before touching the table. An IOException or
   * JSONException in any fetch therefore returns null and leaves the previous rows intact.
   */
  @Override protected Object loadInBackground(Object[] params) {
    JSONObject[] reply = new JSONObject[1];
    List<ContentValues> contentValuesList;
    boolean is6Type = TheAppLike.isTypeSix(this);
    SQLiteDatabase database = BabyOnlineSQLiteOpenHelper.getDB();
    try {
      int status = fetchClassCameras(classIndex, reply);
      // A non-200 status for a class only contributes no rows, so if every fetch returns a non-200
      // status the table ends up empty after the rewrite.
      contentValuesList = new ArrayList<>();
      if (status == 200) {
        JSONObject schoolInfo = reply[0].getJSONObject("school");
        JSONArray jsonArray = reply[0].getJSONArray("cameras");
        for (int i = 0; i < jsonArray.length(); i++) {
          JSONObject jsonObject = jsonArray.getJSONObject(i);
          ContentValues contentValues = new ContentValues();
          // School fields go in first, the school's "stream" value is dropped, and then the
          // camera's own fields overwrite any shared keys. extraMdyCamera and fixCols then adjust
          // the values to the Camera columns.
          BabyOnlineSQLiteOpenHelper.json2contentValue(schoolInfo, contentValues);
          contentValues.remove("stream");
          BabyOnlineSQLiteOpenHelper.json2contentValue(jsonObject, contentValues);
          BabyOnlineSQLiteOpenHelper.extraMdyCamera(contentValues);
          BabyOnlineSQLiteOpenHelper.fixCols(contentValues, Camera.class);
          contentValuesList.add(contentValues);
        }
      }
      // Yields one row per baby of userIndex outside classIndex. A class shared by two babies
      // therefore appears twice and is fetched twice. The indexes are ints formatted with %d, so
      // no text enters the SQL.
      Cursor classCursor = database.rawQuery(String
          .format("SELECT b.%s,b.%s FROM baby b " + "INNER JOIN BabyUserRelation ub ON ub.b_index"
                  + " = b.my_index " + "WHERE ub.u_index = %d AND b.`class_index` != %d", "name",
              "class_index", userIndex, classIndex), null);
      try {
      // On an empty result moveToFirst leaves the cursor after the last row, so the loop body
      // never runs.
      classCursor.moveToFirst();
      while (!classCursor.isAfterLast()) {
        int clsIndex = classCursor.getInt(classCursor.getColumnIndex("class_index"));
        status = fetchClassCameras(clsIndex, reply);
        if (status == 200) {
          JSONObject schoolInfo = reply[0].getJSONObject("school");
          JSONArray jsonArray = reply[0].getJSONArray("cameras");
          for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            ContentValues contentValues = new ContentValues();
            BabyOnlineSQLiteOpenHelper.json2contentValue(schoolInfo, contentValues);
            contentValues.remove("stream");
            BabyOnlineSQLiteOpenHelper.json2contentValue(jsonObject, contentValues);
            BabyOnlineSQLiteOpenHelper.extraMdyCamera(contentValues);
            BabyOnlineSQLiteOpenHelper.fixCols(contentValues, Camera.class);
            contentValuesList.add(contentValues);
          }
        }
        classCursor.moveToNext();
      }
      } finally {
        classCursor.close();
      }
      try {
        // Delete and replace share one transaction. If any replace throws, endTransaction runs
        // without setTransactionSuccessful and the old rows are restored.
        database.beginTransaction();
        Log.d(TAG,
            String.format("deleted %d rows", database.delete("key_camera", null, null)));
        for (int i = 0; i < contentValuesList.size(); i++) {
          database.replace("key_camera", null, contentValuesList.get(i));
        }
        database.setTransactionSuccessful();
      } finally {
        database.endTransaction();
      }
      // Re-queries with the same filter as getLoadingProgress; unlike that method, an empty cursor
      // is returned as is.
      if (is6Type) {
        return database
            .query("key_camera", null, "school_index=?", new String[]{String.valueOf(schoolIndex)},
                null, null, "open_class_camera DESC");
      } else {
        return database.query("key_camera", null, null, null, null, null,
            "open_class_camera DESC");
      }
    } catch (JSONException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    // The extras are read before super.onCreate so the index fields already hold their values if
    // the base class's creation calls back into the overrides.
    classIndex = getIntent().getIntExtra("extra-class-idx", 0);
    userIndex = getIntent().getIntExtra("extra_user_index", 0);
    schoolIndex = getIntent().getIntExtra("extra-school-idx", 0);
    super.onCreate(savedInstanceState);
    recyclerView.setHasFixedSize(true);
    setupDeadline();
    // ACTION_TIME_TICK arrives once a minute and can only be received by a receiver registered in
    // code. Each tick rebinds the open-time state of the visible rows, so buttons flip when a
    // range starts or ends.
    timeTickReceiver = new BroadcastReceiver() {

      @Override public void onReceive(Context context, Intent intent) {
        if(isFinishing()) return;
        LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
        // The loop runs from the first to the last visible position inclusive, and each child
        // index is the offset from the first. For example, positions 3 to 6 map to children 0 to
        // 3.
        for(int i=lm.findFirstVisibleItemPosition();i<lm.findLastVisibleItemPosition()+1;i++) {
          int view_index = i - lm.findFirstVisibleItemPosition();
          View view = lm.getChildAt(view_index);
          if(view==null) {
            Log.e(TAG, String.format("getchild at %d result null.", view_index));
            continue;
          }
          CameraViewHolder holder = (CameraViewHolder) recyclerView.getChildViewHolder(view);
          int pos = holder.getAdapterPosition();
          // Rows without an adapter position are skipped; the others move the shared cursor before
          // bindOpenTime reads it.
          if(pos!=RecyclerView.NO_POSITION) {
            cursor.moveToPosition(pos);
            bindOpenTime(CamerasActivity.this, cursor, holder);
          }
        }
      }
    };
    registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    // The replay tooltip is set up only while the preference is unset or true and the previous
    // database version is below 62. Showing it clears the preference, so it appears at most once,
    // and dismissing it detaches both listeners.
    if (PreferenceManager.getDefaultSharedPreferences(this)
        .getBoolean("should_show_replay_tooltip", true) && BabyOnlineSQLiteOpenHelper.getOldDBVersion(this) < 62) {
      replayTooltipListener = new ReplayTooltipScrollListener(this, tapPrompt -> {
        PreferenceManager.getDefaultSharedPreferences(this)
            .edit()
            .putBoolean("should_show_replay_tooltip", false)
            .apply();
        replayTooltip = tapPrompt;
      }, view -> {
        recyclerView.removeOnScrollListener(replayTooltipListener);
        recyclerView.removeOnItemTouchListener(replayTooltipListener);
      });
      recyclerView.addOnScrollListener(replayTooltipListener);
      recyclerView.addOnItemTouchListener(replayTooltipListener);
    }
    // Read after the rest of setup; onBindItem builds server thumbnail URLs from this value.
    nodeUrl = PreferenceManager.getDefaultSharedPreferences(this)
        .getString("key-nodejs-url", null);
  }

  private String nodeUrl;

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_cameras, menu);
    return true;
  }

  @Override protected void onDestroy() {
    // The receiver is unregistered first, then the pending deadline call and its task are
    // cancelled; cancel(true) also interrupts the task's thread.
    if (null != timeTickReceiver) {
      unregisterReceiver(timeTickReceiver);
      timeTickReceiver = null;
    }
    if(null != deadlineCall) {
      deadlineCall.cancel();
    }
    if(null != deadlineTask) {
      deadlineTask.cancel(true);
    }
    super.onDestroy();
  }

  /**
   * Stays null when the tooltip condition in onCreate is false.
   */
  private ReplayTooltipScrollListener replayTooltipListener;

  @Override
  public void onDetachedFromWindow() {
    // Detaches the tooltip listener and dismisses a tooltip still on screen before the window goes
    // away.
    recyclerView.removeOnScrollListener(replayTooltipListener);
    recyclerView.removeOnItemTouchListener(replayTooltipListener);
    if (replayTooltip != null) {
      replayTooltip.dismiss();
    }
    super.onDetachedFromWindow();
  }

  /**
   * Set only by the show callback, so it is non-null once the tooltip has appeared.
   */
  private SimpleTooltip replayTooltip;

  /**
   * Lists every range of the clicked row in a dialog, including ones isOpenAtNow skips for their
   * format. An empty array shows nothing, and invalid JSON is only printed.
   */
  public void onOpenTimeClicked(View view) {
    CameraViewHolder holder = (CameraViewHolder) view.getTag();
    int pos = holder.getAdapterPosition();
    if (pos == RecyclerView.NO_POSITION) return;
    cursor.moveToPosition(pos);
    String enabletimes = cursor.getString(cursor.getColumnIndex("enabletimes"));
    try {
      JSONArray array = new JSONArray(enabletimes);
      if(array.length() < 1) return;
      String[] items = new String[array.length()];
      for(int i=0;i<array.length();i++) {
        JSONObject object = array.getJSONObject(i);
        items[i] = String.format(getString(R.string.begin_time_to_end_time), object.get("begintime"), object.get("endtime"));
      }
      // No item listener is set, so the dialog only displays the ranges; it closes on back or on
      // an outside touch.
      new AlertDialog.Builder(this)
          .setCancelable(true)
          .setItems(items, null).show()
          .setCanceledOnTouchOutside(true);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    // Handle action bar item clicks here.
    int id = item.getItemId();
    // The files menu entry opens LocalFileActivity and consumes the event; other items go to the
    // base class.
    if (id == R.id.action_view_files) {
      Intent intent = new Intent(this, LocalFileActivity.class);
      startActivity(intent);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Opens the history screen after a connectivity check. Unlike onPlayVideo, it does not check
   * open hours.
   */
  public void onPlayHistoryVideo(View view) {
    ConnectivityManager connectivityManager =
        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
    if (null == info || !info.isConnected()) {
      Toast toast = Toast.makeText(this, R.string.net_work_unavailable, Toast.LENGTH_SHORT);
      toast.setGravity(Gravity.CENTER, 0, 0);
      toast.show();
      return;
    }
    CameraViewHolder holder = (CameraViewHolder) view.getTag();
    int pos = holder.getAdapterPosition();
    if (pos == RecyclerView.NO_POSITION) return;
    cursor.moveToPosition(pos);
    Intent intent = new Intent(this, HistoryVideoActivity.class);
    String nickname = cursor.getString(cursor.getColumnIndex("name"));
    intent.putExtra("key_camera", nickname);
    int camIndex = cursor.getInt(cursor.getColumnIndex("my_index"));
    intent.putExtra("camera-index", camIndex);
    intent.putExtra("commentable",
        cursor.getInt(cursor.getColumnIndex("commentable")));
    intent.putExtra("audible",
        cursor.getInt(cursor.getColumnIndex("audible")));
    intent.putExtra("callable",
        cursor.getInt(cursor.getColumnIndex("callable")));
    intent.putExtra("extra_user_index", userIndex);
    intent.putExtra("extra_puid",
        cursor.getString(cursor.getColumnIndex("puid")));
    intent.putExtra("extra_res_idx",
        cursor.getInt(cursor.getColumnIndex("idx")));
    intent.putExtra("icvs2_host",
        cursor.getString(cursor.getColumnIndex("icvs2_host")));
    intent.putExtra("icvs2_port",
        cursor.getInt(cursor.getColumnIndex("icvs2_port")));
    intent.putExtra("icvs2_ep",
        cursor.getString(cursor.getColumnIndex("icvs2_epid")));
    intent.putExtra("icvs2_id",
        cursor.getString(cursor.getColumnIndex("icvs2_id")));
    intent.putExtra("icvs2_password",
        cursor.getString(cursor.getColumnIndex("icvs2_password")));
    intent.putExtra("extra-school-idx", schoolIndex);
    intent.putExtra("extra-class-idx", classIndex);
    intent.putExtra("icvs2_fix_addr",
        cursor.getInt(cursor.getColumnIndex("icvs2_fix_addr")) != 0);
    // key-fixed-address carries the host only when icvs2_fix_addr is non-zero; otherwise the extra
    // is null.
    intent.putExtra("key-fixed-address",
        cursor.getInt(cursor.getColumnIndex("icvs2_fix_addr")) != 0
            ? cursor.getString(
                cursor.getColumnIndex("icvs2_host")) : null);
    // The size passed on is that of the drawable currently shown, which may be the placeholder.
    Drawable dr = holder.thumbnailView.getDrawable();
    if (null != dr) {
      int[] wh = new int[]{dr.getIntrinsicWidth(), dr.getIntrinsicHeight()};
      intent.putExtra("extra-resolution-int-array",
          wh);
    }
    Uri uri = getThumbnailUri(cursor.getString(cursor.getColumnIndex(
        "puid")), cursor.getInt(cursor.getColumnIndex(
        "idx")));
    if (uri != null) {
      intent.putExtra("extra-preview-uri", uri);
    }
    // The thumbnail is shared with the next screen under the transition name "video_thumb".
    Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(this, holder.thumbnailView,
        "video_thumb").toBundle();
    ContextCompat.startActivity(this, intent, bundle);
  }

  /**
   * Plays a camera only when the network is connected and the current time falls inside one of its
   * open ranges. endtimes[0] receives the matching range's end for the countdown below.
   */
  public void onPlayVideo(View view) {
    ConnectivityManager connectivityManager =
        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
    if (null == info || !info.isConnected()) {
      Toast toast = Toast.makeText(this, R.string.net_work_unavailable, Toast.LENGTH_SHORT);
      toast.setGravity(Gravity.CENTER, 0, 0);
      toast.show();
      return;
    }
    CameraViewHolder holder = (CameraViewHolder) view.getTag();
    int pos = holder.getAdapterPosition();
    if (pos == RecyclerView.NO_POSITION) return;
    cursor.moveToPosition(pos);
    String enabletimes = cursor.getString(cursor.getColumnIndex("enabletimes"));
    String[] endtimes = new String[1];
    boolean isOpenAtNow = isOpenAtNow(this, enabletimes, null, endtimes);
    if (!isOpenAtNow) {
      Toast toast = Toast.makeText(this, R.string.camera_not_open_at_now, Toast.LENGTH_SHORT);
      toast.show();
      return;
    }
    Intent intent;
    intent = new Intent(this, BabyOnlineLiveVideoActivity.class);
    String nickname = cursor.getString(cursor.getColumnIndex("name"));
    // endtimes[0] is "HH:mm" (today) or "yyyy-MM-dd HH:mm", as isOpenAtNow matched it.
    if (null != endtimes[0]) {
      try {
        // A daily "HH:mm" string is exactly 5 characters, so anything longer is taken as the dated
        // form.
        boolean dated = endtimes[0].length() > 5;
        Date date = new SimpleDateFormat(dated ? "yyyy-MM-dd HH:mm" : "HH:mm").parse(endtimes[0]);
        Calendar c = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // For "HH:mm", the parsed date lies on the epoch day, so only its hour and minute are
        // copied onto today's calendar. For example, at 09:15:30 with an end of "17:30", available
        // is 8h14m30s, or 29,670,000 ms.
        if (dated) end.setTime(date);
        end.set(Calendar.HOUR_OF_DAY, date.getHours());
        end.set(Calendar.MINUTE, date.getMinutes());
        end.set(Calendar.SECOND, 0);
        long available = end.getTimeInMillis() - c.getTimeInMillis();
        // A zero or negative remainder sends no limit extra.
        if (available > 0) {
          intent.putExtra("key-available-millis", available);
        }
      } catch (ParseException e) {
        //ignore.
      }
    }
    // open_class_camera 0 opens the live player with request code 10001. Any other value opens
    // OpenClassActivity with a separate intent that carries none of the extras built above,
    // including key-available-millis.
    if (cursor.getInt(cursor.getColumnIndex("open_class_camera")) == 0) {
      intent.putExtra("key_camera", nickname);
      int camIndex =
          cursor.getInt(cursor.getColumnIndex("my_index"));
      intent.putExtra("camera-index", camIndex);
      intent.putExtra("commentable",
          cursor.getInt(cursor.getColumnIndex("commentable")));
      intent.putExtra("audible",
          cursor.getInt(cursor.getColumnIndex("audible")));
      intent.putExtra("callable",
          cursor.getInt(cursor.getColumnIndex("callable")));
      intent.putExtra("extra_user_index", userIndex);
      intent.putExtra("extra_puid",
          cursor.getString(cursor.getColumnIndex("puid")));
      intent.putExtra("extra_res_idx",
          cursor.getInt(cursor.getColumnIndex("idx")));
      intent.putExtra("icvs2_host",
          cursor.getString(cursor.getColumnIndex("icvs2_host")));
      intent.putExtra("icvs2_port",
          cursor.getInt(cursor.getColumnIndex("icvs2_port")));
      intent.putExtra("icvs2_ep",
          cursor.getString(cursor.getColumnIndex("icvs2_epid")));
      intent.putExtra("icvs2_id",
          cursor.getString(cursor.getColumnIndex("icvs2_id")));
      intent.putExtra("icvs2_password",
          cursor.getString(cursor.getColumnIndex("icvs2_password")));
      intent.putExtra("extra-school-idx", schoolIndex);
      intent.putExtra("extra-class-idx", classIndex);
      intent.putExtra("icvs2_fix_addr",
          cursor.getInt(cursor.getColumnIndex("icvs2_fix_addr"))
              != 0);
      intent.putExtra("key-fixed-address",
          cursor.getInt(cursor.getColumnIndex("icvs2_fix_addr"))
              != 0
              ? cursor.getString(
              cursor.getColumnIndex("icvs2_host")) : null);
      Drawable dr = holder.thumbnailView.getDrawable();
      if (null != dr) {
        int[] wh = new int[]{dr.getIntrinsicWidth(), dr.getIntrinsicHeight()};
        intent.putExtra("extra-resolution-int-array",
            wh);
      }
      Uri uri = getThumbnailUri(cursor.getString(cursor.getColumnIndex(
          "puid")), cursor.getInt(cursor.getColumnIndex(
          "idx")));
      if (uri != null) {
        intent.putExtra("extra-preview-uri", uri);
      }
      ActivityCompat.startActivityForResult(CamerasActivity.this, intent, 10001,
          ActivityOptionsCompat.makeSceneTransitionAnimation(CamerasActivity.this,
              holder.thumbnailView, "video_thumb").toBundle());
    } else {
      startActivity(OpenClassActivity.createIntent(CamerasActivity.this,
          schoolIndex, cursor.getInt(cursor.getColumnIndex(
              "my_index")),
          userIndex, cursor.getString(cursor.getColumnIndex(
              "puid"))));
    }
  }

  @Override
  protected void onBindItem(RecyclerView.ViewHolder viewHolder, int position) {
    // No moveToPosition happens here, so the reads below rely on the cursor being at position once
    // super returns.
    super.onBindItem(viewHolder, position);
    CameraViewHolder holder = (CameraViewHolder) viewHolder;
    String puid = cursor.getString(cursor.getColumnIndex("puid"));
    int idx = cursor.getInt(cursor.getColumnIndex("idx"));
    Uri uri = getThumbnailUri(puid, idx);
    DrawableRequestBuilder drawableRequestBuilder;
    if (null != uri) {
      drawableRequestBuilder = Glide.with(this).load(uri);
      drawableRequestBuilder.override(320, 240);
      // The local file bypasses Glide's memory and disk caches, so each bind reads the file as it
      // is now rather than an earlier copy under the same name.
      drawableRequestBuilder.skipMemoryCache(true);
      drawableRequestBuilder.diskCacheStrategy(DiskCacheStrategy.NONE);
      drawableRequestBuilder.centerCrop();
      drawableRequestBuilder.placeholder(R.drawable.camera_thumb_default);
    } else {
      drawableRequestBuilder = Glide.with(this).load(R.drawable.camera_thumb_default);
      drawableRequestBuilder.override(320, 240);
      drawableRequestBuilder.centerCrop();
    }
    // the server-side thumbnail replaces the local one once it has loaded
    String thumbnailUrl = nodeUrl + "/icvs/camera/"
        + cursor.getInt(cursor.getColumnIndex("my_index")) + "/thumbnail";
    // The local file is loaded as the thumbnail of this request, so the server image takes the
    // slot once ready.
    DrawableRequestBuilder thumbnailRequestBuilder = Glide.with(this).load(thumbnailUrl);
    // The default drawable shows until either the local thumbnail or the server image is ready.
    thumbnailRequestBuilder.placeholder(R.drawable.camera_thumb_default);
    thumbnailRequestBuilder.thumbnail(drawableRequestBuilder);
    thumbnailRequestBuilder.into(holder.thumbnailView);
    holder.nameView.setText(cursor.getString(cursor.getColumnIndex("name")));
    int playedTime = cursor.getInt(cursor.getColumnIndex("played_times"));
    holder.playedTimesView.setText(String.format(getString(R.string.watched_time_),
        playedTime > 10000 ? "10000+" : "" + playedTime));
    // The history button is shown only when enable_record is exactly 1. The replay tooltip looks
    // for exactly this visibility.
    boolean recordEnabled = cursor.getInt(cursor.getColumnIndex("enable_record")) == 1;
    holder.playHistoryButton.setVisibility(recordEnabled ? View.VISIBLE : View.GONE);
    // The open-time state is set at bind time and refreshed each minute by the tick receiver.
    bindOpenTime(this, cursor, holder);
    int openClassCamera = cursor.getInt(cursor.getColumnIndex("open_class_camera"));
    // The open-class label is shown only when open_class_camera is exactly 1.
    holder.openClassLiveView.setVisibility(openClassCamera != 1 ? View.GONE : View.VISIBLE);
  }

  /**
   * Scroll and touch listener that shows the replay tooltip once. On a scroll it anchors the
   * tooltip to a visible history button, removes itself as a scroll listener, and then blocks list
   * touches until the dismiss callback detaches it.
   */
  public static class ReplayTooltipScrollListener
      extends RecyclerView.OnScrollListener implements RecyclerView.OnItemTouchListener {

    private final Context context;
    private final SimpleTooltip.OnShowListener onShowCallback;
    private final SimpleTooltip.OnDismissListener onDismissCallback;
    /**
     * Stays false until the tooltip is built, so touches pass through to the list before that.
     */
    private boolean tooltipShown;

    public ReplayTooltipScrollListener(Context context, SimpleTooltip.OnShowListener onShowCallback,
        SimpleTooltip.OnDismissListener onDismissCallback) {
      this.context = context;
      this.onShowCallback = onShowCallback;
      this.onDismissCallback = onDismissCallback;
      tooltipShown = false;
    }

    @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
      super.onScrolled(recyclerView, dx, dy);
      LinearLayoutManager linearLayoutManager =
          ((LinearLayoutManager) recyclerView.getLayoutManager());
      int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
      int lastCompleteVisibleItemPosition =
          linearLayoutManager.findLastCompletelyVisibleItemPosition();
      // Scans from the last fully visible row back up to the first visible one. The tooltip
      // therefore anchors to the lowest fully visible row that shows a history button.
      for (int position = lastCompleteVisibleItemPosition;
          position >= firstVisibleItemPosition; position--) {
        // RecyclerView children are indexed from the first visible row, so the offset converts an
        // adapter position into a child index.
        View view = recyclerView.getChildAt(position - firstVisibleItemPosition);
        CameraViewHolder cameraViewHolder =
            (CameraViewHolder) recyclerView.getChildViewHolder(view);
        boolean showTooltip = cameraViewHolder.playHistoryButton.getVisibility() == View.VISIBLE;
        if (showTooltip) {
          // Scrolling is stopped before showing so the anchor view stays in place under the
          // tooltip.
          recyclerView.stopScroll();
          SimpleTooltip.Builder promptBuilder = new SimpleTooltip.Builder(context);
          promptBuilder.anchorView(cameraViewHolder.playHistoryButton);
          promptBuilder.text(R.string.camera_support_to_replay_video);
          promptBuilder.backgroundColor(Color.parseColor("#3E50B4"));
          promptBuilder.arrowColor(Color.parseColor("#3E50B4"));
          promptBuilder.textColor(Color.WHITE);
          promptBuilder.gravity(48);
          promptBuilder.animated(false);
          promptBuilder.transparentOverlay(false);
          // The tooltip is modal and ignores touches inside it.
          promptBuilder.modal(true);
          promptBuilder.dismissOnInsideTouch(false);
          promptBuilder.onDismissListener(onDismissCallback);
          promptBuilder.onShowListener(onShowCallback);
          promptBuilder.build().show();
          // Only the scroll half is removed here; the touch half must stay to block the list until
          // the dismiss callback removes it.
          recyclerView.removeOnScrollListener(this);
          tooltipShown = true;
          break;
        }
      }
    }

    @Override public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
      // Once the tooltip is shown, every touch on the list is intercepted. onTouchEvent does
      // nothing with it, so the list stays inert until dismissal.
      return tooltipShown;
    }

    @Override public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }
  }
}
