package com.melraro.android.babyonline;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.melraro.android.AddMedicationScheduleActivity;
import com.melraro.android.AttendanceListActivity;
import com.melraro.android.BabiesActivity;
import com.melraro.android.CamerasActivity;
import com.melraro.android.CamerasActivity2;
import com.melraro.android.ChatHistoryActivity;
import com.melraro.android.ContactsActivity;
import com.melraro.android.DebugCamerasActivity;
import com.melraro.android.GradeActivity;
import com.melraro.android.LectureRoomActivity;
import com.melraro.android.MasterCamerasActivity;
import com.melraro.android.NotificationsActivity;
import com.melraro.android.SendCookbookActivity;
import com.melraro.android.SendNotifyActivity;
import com.melraro.android.TopicDetailActivity;
import com.melraro.android.WebViewActivity;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.fragment.MainFragment;
import com.melraro.android.babyonline.fragment.MainFragmentKt;
import com.melraro.android.babyonline.v2.BabyDataStore;
import com.melraro.android.ImagePanAnimator;
import com.melraro.android.kfkt.R;
import com.melraro.android.lnas.babyonline.AskForLeaveActivity;
import com.melraro.android.lnas.babyonline.UploadHelper;
import com.melraro.android.update.CheckUpdateIntentService;
import com.viewpagerindicator.CirclePageIndicator;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.allenliu.badgeview.BadgeFactory;
import com.allenliu.badgeview.BadgeView;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import timber.log.Timber;

import java.io.File;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private BroadcastReceiver notificationReceiver;
    private View[] pagerItems;

    private FloatingActionMenu fabMenu;

    private IWXAPI wxApi;

    private ViewPager homePager;

    private Handler handler;

    private Runnable autoScrollRunnable;

    private ImagePanAnimator profileImageTarget;

    private Cursor topicCursor;

    private Cursor publishCursor;

    private int schoolIndex, classIndex;
    private int babyIndex;
    private int userIndex;

    private String babyName;
    private String userName;

    private PopupWindow morePopup;


    private boolean routeToLoginOrHome(boolean immediately) {
        String[] user = new String[2];

        BabyDataStore dataStore = new BabyDataStore();

        // The verifier is given a fixed certificate fingerprint; a failed check is treated the
        // same as having no stored account.
        SignatureVerifier verifier = new SignatureVerifier(getApplicationContext(), "D3:85:11:26:B8:19:9E:3B:A4:41:0C:F9:54:DF:31:17:04:A6:A8:48");

        // Any one of these sends the user to login: a login is required, the user logged out, the
        // local data store is empty, the signature check fails, or no account can be loaded into
        // user.
        if(LoginActivity.needsLogin() || LoginActivity.isLoggedOut() || dataStore.isEmpty()
                || !verifier.matchesSignature()
                || !AppHelper.loadLoginCredentials(getApplicationContext(), user)){
            Bundle arg = new Bundle();
            // Tells the login screen whether to try logging in without waiting for input; routes
            // from the logout flow pass false.
            arg.putBoolean("com.android.mycamera.LoginActivity.AUTO_LOGIN", immediately);
            Intent login = new Intent(MainActivity.this, LoginActivity.class);

            // The openid and access_token extras from the launching intent are handed on, so a
            // login started from outside reaches the login screen.
            login.putExtra("openid", getIntent().getStringExtra("openid"));
            login.putExtra("access_token", getIntent().getStringExtra("access_token"));
            login.putExtra("extra_bundle", arg);
            startActivity(login);
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            // Returns false after finish() so that onCreate stops building the home UI for an
            // activity that is already closing.
            finish();
            return false;
        }else{
            // A parent account needs a current baby row. Without one the saved account is cleared,
            // which forces a full login the next time.
            if(TheAppLike.isTypeSix(MainActivity.this)){
                Cursor baby = TheAppLike.queryCurrentBaby(MainActivity.this);
                try {
                    if (baby.moveToFirst() == false) {
                        // no baby stored locally, log in again
                        AppHelper.saveToken(MainActivity.this, null);

                        Bundle arg = new Bundle();
                        arg.putBoolean("com.android.mycamera.LoginActivity.AUTO_LOGIN", immediately);
                        Intent login = new Intent(MainActivity.this, LoginActivity.class);
                        login.putExtra("extra_bundle", arg);
                        startActivity(login);
                        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                        finish();
                        return false;
                    }
                }finally {
                    baby.close();
                }
            }


            // Posting delays the service start until after the current message, which in onCreate
            // is the rest of setup. By then initHomeGrid has set babyIndex, which the parent sync
            // calls read.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    startBackgroundServices();
                }
            });
        }
        return true;
    }

    /**
     * Stores the newest unread my_index under the table's own name. unreadVisibility later
     * compares against this value, so only rows that arrive afterwards light the badge.
     */
    private void saveUnreadCount(String tableName){
        int latestIndex = queryLatestIndex(tableName);

        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putInt(tableName, latestIndex)
                .apply();
    }

    /**
     * The three keys are removed first so that values from an earlier account or baby do not
     * remain. They are written again at the end of this method.
     */
    private void  applyCustomization(FrameLayout viewInflater, View topHeaderView, JSONObject customization){
        customization.optJSONArray("main_functions");

        PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
                .remove("enable_add_parent_by_user")
                .remove("key-topic-extra")
                .remove("enable_group_chat")
                .apply();

        // The layout picked depends on the role: teacher, then master, then the default home grid.
        TheAppLike.refreshCustomization(MainActivity.this);
        if(TheAppLike.isTypeFour(this)){
            getLayoutInflater().inflate(R.layout.home_grid_layout_teacher, viewInflater, true);
        }else if(TheAppLike.isTypeTwo(this)){
            getLayoutInflater().inflate(R.layout.home_grid_layout_master, viewInflater, true);
        }else{
            getLayoutInflater().inflate(R.layout.home_grid_layout_ref, viewInflater, true);
        }

        topHeaderView.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.main_header_profile_height);

        // If the server omits a flag, adding parents and group chat default to on and buying a
        // package defaults to off.
        int allow_add_parent = customization.optInt("enable_add_parent_by_user", 1);
        int allow_group_chat = customization.optInt("enable_group_chat", 1);
        int allow_buy_package =  customization.optInt("enable_buy_package", 0);
        String jf_du = customization.optString("jfdu", "");
        String coin = customization.optString("llgm", "");
        boolean play_on_tv = customization.optBoolean("play_on_tv");

        // enable_group_chat is stored as an int, while the other flags are stored as booleans.
        // Readers must use the matching getter, or they get a ClassCastException.
        PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
                .putBoolean("enable_add_parent_by_user", (allow_add_parent != 0))
                .putInt("enable_group_chat", allow_group_chat)
                .putBoolean("enable_buy_package", allow_buy_package != 0)
                .putString("jfdu", jf_du)
                .putString("llgm", coin)
                .putBoolean("play_on_tv", play_on_tv)
                .apply();
    }

    /**
     * Wraps the logout POST so the caller can chain a completion callback. LogoutCallback receives
     * the emitter and signals when the call ends.
     */
    private Completable logoutRequest(){
        return Completable.create(emitter -> {
            String nodeUrl = PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                    .getString("key-nodejs-url", null);

            TheAppLike.httpClient.newCall(new Request.Builder().url(nodeUrl + "/logout")
                    .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), ""))
                    .build())
                    .enqueue(new RequestCallback(MainActivity.this, emitter));

        });

    }

    /**
     * Returns the highest my_index among rows not marked read (read_state != 1), or 0 if there are
     * none. Example: unread rows 5, 9 and 12 give 12.
     */
    private int queryLatestIndex(String tableName){
        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
        Cursor cursor;
        if(tableName.equals("topic")){
            String topicFilter = TheAppLike.getPushToken(this);
            String[] args = TheAppLike.getDefaultIds(this, schoolIndex, classIndex);
            String whereClause;
            String[] whereArgs;
            // When a topic filter exists, its own args come first and the read_state value goes
            // last, in the same order as the placeholders. Example: args {"3","7"} become
            // {"3","7","1"}.
            if(!TextUtils.isEmpty(topicFilter)){
                whereClause = topicFilter + " AND ";

                whereClause += "read_state";
                whereClause += " != ?";

                whereArgs = new String[args.length + 1];
                System.arraycopy(args, 0, whereArgs, 0, args.length);
                whereArgs[args.length] = String.valueOf(1);
            }else{
                whereArgs = new String[]{String.valueOf(1)};
                whereClause = "read_state!= ?";
            }

            // The limit of "1" with DESC ordering means only the top index is fetched.
            cursor = db.query(tableName, new String[]{"my_index"}, whereClause, whereArgs, null, null, "my_index DESC", "1");
        }else{
            String whereClause = "read_state!= ?";
            String[] whereArgs = new String[] {String.valueOf(1)};
            cursor = db.query(tableName, new String[]{"my_index"}, whereClause, whereArgs, null, null, "my_index DESC", "1");
        }
        try {
            return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("my_index")) : 0;
        }finally {
            cursor.close();
        }
    }

    /**
     * Shows the newest attendance row for the baby. Returns false, with the text cleared, when the
     * baby has no row or the display fails.
     */
    private boolean showAttendanceStatus(int babyIdx, TextView statusView){
        Calendar.getInstance();
        // babyIdx is an int, so it is formatted straight into the SQL as a number.
        String statusQuery = String.format("SELECT * FROM %s WHERE %s=%d ORDER BY %s DESC LIMIT 1",
                "attendence",
                "baby_index", babyIdx,
                "punchedtime");

        Cursor attence = BabyOnlineSQLiteOpenHelper.getDB().rawQuery(statusQuery, null);

        try {
            if(!attence.moveToFirst()) {
                statusView.setText(null);
                return false;
            }
            int direct = attence.getInt(attence.getColumnIndex("direct"));
            // A direct value of 2 marks a leave record. Among the other values, 0 is arrival at
            // school and anything else is leaving school.
            int leave = direct == 2?1:0;
            String punchedTime = attence.getString(attence.getColumnIndex("punchedtime"));
            try {
                // If parsing fails, punchedTime keeps the raw stored string, which is shown as it
                // is.
                punchedTime = new SimpleDateFormat(getString(R.string.time_in_hh_mm)).format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(punchedTime));
            }catch (Exception exp){
                exp.printStackTrace();
            }

            try {

                statusView.setText(null);

                if(leave != 0){ //请假
                    String leaveDesc = attence.getString(attence.getColumnIndex("description"));
                    try {
                        // The leave description has the form "days/text". For example, "3/fever"
                        // shows the three-day absence string followed by "fever". With no slash,
                        // only the day count is shown.
                        String[] leaveRaw = leaveDesc.split("/");
                        if(leaveRaw.length > 1){
                            // The substring skips the day count and the slash, so any further
                            // slashes stay in the text.
                            String leaveDescf = leaveDesc.substring((leaveRaw[0].length()+1));
                            statusView.append(getString(R.string.absent_d_day, Integer.parseInt(leaveRaw[0])));
                            statusView.append("\t\t");
                            statusView.append(leaveDescf);
                        }else{
                            String leaveDescf = getString(R.string.absent_d_day, Integer.parseInt(leaveRaw[0]));
                            statusView.append(leaveDescf);
                        }
                    }catch (NumberFormatException numberException){
                        numberException.printStackTrace();
                    }
                }else{//上学或者放学
                    String desc = attence.getString(attence.getColumnIndex("description"));
                    statusView.append(punchedTime);
                    statusView.append("\t\t");
                    statusView.append(direct == 0?getString(R.string.in_school):getString(R.string.out_school));
                    statusView.append("\t\t");
                    statusView.append(desc);
                }
            }catch (Exception exp){
                exp.printStackTrace();
                statusView.setText(null);
                return false;
            }
        }finally {
            attence.close();
        }

        return true;
    }
    /**
     * The cake shows only when the stored config's date equals today's date in yyyy-MM-dd form.
     * The config is kept per baby under "birthday-cake-<index>".
     */
    private void showBirthdayCake(int showtBaby, boolean shouldAnimate){
        String cakeCfg = PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                .getString("birthday-cake-"+showtBaby, null);
        View cakeView = findViewById(R.id.home_header_cake);
        // The view is hidden first, so a missing, stale or unparsable config leaves no cake
        // showing.
        cakeView.setVisibility(View.GONE);
        if(TextUtils.isEmpty(cakeCfg)){
            return;
        }

        try {
            JSONObject cake = new JSONObject(cakeCfg);
            String birthDate = cake.getString("date");
            String nowString = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            if(!birthDate.equals(nowString)){
                return;
            }
            cakeView.setVisibility(View.VISIBLE);
            // The parsed JSON is kept on the view so that onCakeClicked can read its url.
            cakeView.setTag(cake);

            if(shouldAnimate){
                // Pivoting at the bottom makes the cake grow upward from zero height. The hint is
                // shown only after the animation ends.
                cakeView.setPivotY(cakeView.getHeight());
                cakeView.setScaleY(0);
                cakeView.animate().setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if(TheAppLike.shouldShowCakeHint(MainActivity.this)){
                            TheAppLike.showFlowerHinter(MainActivity.this);
                        }
                    }
                });
                cakeView.animate().scaleY(1.0f);
            }else if(TheAppLike.shouldShowCakeHint(MainActivity.this)){
                TheAppLike.showFlowerHinter(MainActivity.this);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the user's own background first, then the server default, then the bundled drawable.
     */
    private void loadProfileBackground(){
        ImageView canvas = (ImageView) findViewById(R.id.profile_canvas);

        SharedPreferences defValues = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        String userBg = defValues.getString("profile_background" , null);
        String defaultBg = defValues.getString("profile_background_default", null);

        String imgUrl = TextUtils.isEmpty(userBg)?defaultBg:userBg;

        DrawableTypeRequest requesBuilder;
        if(!TextUtils.isEmpty(imgUrl)){
            requesBuilder = Glide.with(MainActivity.this).load(imgUrl);
            // If the remote image fails, the failure callback loads the bundled header background
            // into the same view.
            requesBuilder.listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    // fall back to the bundled header background
                    DrawableTypeRequest builder = Glide.with(MainActivity.this)
                            .load(R.drawable.main_header_bg);
                    builder.listener(new RequestListener<Integer, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, Integer model, Target<GlideDrawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, Integer model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            canvas.setImageDrawable(resource);
                            // Each loaded image cancels the previous pan animator before creating
                            // a new one, so only one animation drives the canvas.
                            if(profileImageTarget != null){
                                profileImageTarget.cancelAnimation();
                                profileImageTarget = null;
                            }
                            profileImageTarget = new ImagePanAnimator(canvas);
                            return true;
                        }
                    });
                    builder.into(canvas);
                    return true;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    canvas.setImageDrawable(resource);
                    if(profileImageTarget != null){
                        profileImageTarget.cancelAnimation();
                        profileImageTarget = null;
                    }
                    profileImageTarget = new ImagePanAnimator(canvas);
                    return true;
                }
            });
        }else{
            requesBuilder = Glide.with(MainActivity.this)
                    .load(R.drawable.main_header_bg);
            requesBuilder.listener(new RequestListener<Integer, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, Integer model, Target<GlideDrawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, Integer model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    canvas.setImageDrawable(resource);
                    if(profileImageTarget != null){
                        profileImageTarget.cancelAnimation();
                        profileImageTarget = null;
                    }
                    profileImageTarget = new ImagePanAnimator(canvas);

                    return true;
                }
            });
        }
        requesBuilder.into(canvas);
    }

    /**
     * photourl holds a JSON array. Only its first entry becomes the thumbnail, and an empty array
     * shows the default camera thumbnail. Text that is not a JSON array throws to the caller.
     */
    private void bindTopicItem(View item,Cursor cursor) throws JSONException{

        int senderIndex = cursor.getInt(cursor.getColumnIndex("sender_user_index"));

        ImageView icon = (ImageView) item.findViewById(android.R.id.icon1);
        TextView sender = (TextView) item.findViewById(android.R.id.text1);

        // Falls back to the stored sender name when the sender cannot be bound from local data.
        if(!TopicsActivity.renderSender(MainActivity.this, icon, sender, senderIndex)){
            sender.setText(cursor.getString(cursor.getColumnIndex("sender_user_name")));
        }

        ((TextView)item.findViewById(android.R.id.text2)).setText(cursor.getString(cursor.getColumnIndex("sendtime")));
        ((TextView)item.findViewById(android.R.id.content)).setText(cursor.getString(cursor.getColumnIndex("theme")));
        ImageView imgIcon = (ImageView)item.findViewById(android.R.id.icon);
        JSONArray photos = new JSONArray(cursor.getString(cursor.getColumnIndex("photourl")));
        if(photos.length()<1){
            imgIcon.setImageResource(R.drawable.camera_thumb_default);
        }else{
            String url = photos.getString(0);
            Glide.with(MainActivity.this).load(AppHelper.urlDecode(url)).into(imgIcon);
        }
    }

    /**
     * Returns at once if the flower is already showing, so repeated refreshes or broadcasts do not
     * animate it again.
     */
    private void showPrizeFlower(final ImageView flower, final int babyIndex, final boolean shouldAnumate){
        if(flower.getVisibility() == View.VISIBLE)
            return;
        AsyncTask<Void, Void,Object> loadFlowInfo = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                // The query runs off the main thread and matches today's date, in yyyy-MM-dd form,
                // against the date part of the prize table's datetime.
                String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                Cursor todayFlower = null;
                try {
                    todayFlower = BabyOnlineSQLiteOpenHelper.getDB()
                            .query("prize",
                                    new String[]{"prizename"},
                                    "date(prizetime)=? AND baby_index=?",
                                    new String[]{today, String.valueOf(babyIndex)}, null, null, null);
                    if (todayFlower.moveToFirst()) {
                        return todayFlower.getString(todayFlower.getColumnIndex("prizename"));
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    AppHelper.logError(e);
                }finally {
                    if(todayFlower!= null)
                    todayFlower.close();
                }
                // Any non-String result, here the integer 0, means there is no prize today, and
                // onPostExecute hides the flower.
                return 0;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);

                if(result instanceof String){
                    final Object tag = result;
                    // The prize name is stored under click_tag so that onFlowerClicked can toast
                    // it.
                    flower.setTag(R.id.click_tag, tag);
                    flower.setVisibility(View.VISIBLE);
                    if(shouldAnumate){
                        flower.setPivotY(flower.getHeight());
                        flower.setScaleY(0);

                        flower.animate().setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if(TheAppLike.shouldShowFlowerHint(MainActivity.this)){
                                    TheAppLike.showFlowerHinter(MainActivity.this);
                                }
                            }
                        });
                        flower.animate().scaleY(1.0f);
                    }else if(TheAppLike.shouldShowFlowerHint(MainActivity.this)){
                        TheAppLike.showFlowerHinter(MainActivity.this);
                    }
                }else {
                    flower.setVisibility(View.GONE);
                }
            }
        };
        loadFlowInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sets userIndex, userName, babyIndex, schoolIndex and classIndex, which most click handlers
     * read. Returns false when there is no logged-in user info or a required field is missing.
     */
    private boolean initHomeGrid(){
        JSONObject user = AppHelper.userInfo;
        if(user == null){
            return false;
        }
        try {
            userIndex = user.getInt("index");
            userName = user.getString("name");
            babyIndex = TheAppLike.getCurrentBabyIndex(MainActivity.this);

            FrameLayout viewInflater = (FrameLayout)findViewById(R.id.home_grid_container);
            // Old grid children are removed first, because each inflate below adds a layout on top
            // of what is already there.
            viewInflater.removeAllViews();

            View header = findViewById(R.id.home_header_ref);

            JSONObject customizationTmp;

            if(TheAppLike.isTypeSix(MainActivity.this)){
                Cursor babyInfo = TheAppLike.queryCurrentBaby(MainActivity.this);
                // The baby cursor is read with no moveToFirst call here. It relies on
                // getCurrentBaby returning a positioned row.
                classIndex = babyInfo.getInt(babyInfo.getColumnIndex("class_index"));
                schoolIndex = babyInfo.getInt(babyInfo.getColumnIndex("school_index"));
                babyName = babyInfo.getString(babyInfo.getColumnIndex("name"));
                babyInfo.close();

                customizationTmp = TheAppLike.getBabyCustomization(MainActivity.this, babyIndex);
                if(customizationTmp != null){
                    applyCustomization(viewInflater, header, customizationTmp);
                }else{
                    getLayoutInflater().inflate(R.layout.home_grid_layout_ref, viewInflater, true);
                    header.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.main_header_profile_height);
                }
            }else{

                if(TheAppLike.isTypeFour(MainActivity.this)){
                    classIndex = user.getInt("class_index");
                    schoolIndex = user.getInt("school_index");
                }else{
                    schoolIndex = user.getInt("school_index");
                    classIndex = 0;
                }

                customizationTmp = user.optJSONObject("customization");

                if(customizationTmp != null){
                    applyCustomization(viewInflater, header, customizationTmp);
                }else{

                    if(TheAppLike.isTypeFour(MainActivity.this)){
                        getLayoutInflater().inflate(R.layout.home_grid_layout_teacher, viewInflater, true);
                    }else{
                        getLayoutInflater().inflate(R.layout.home_grid_layout_master, viewInflater, true);
                    }

                    header.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.main_header_profile_height);
                }
            }
            header.requestLayout();
            if(!TheAppLike.isTypeSix(MainActivity.this)){
                // The floating menu is shown for staff after one second. Masters lose the fab3
                // button if their layout has one.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(TheAppLike.isTypeTwo(MainActivity.this)){
                            FloatingActionButton button = ((FloatingActionButton)fabMenu.findViewById(R.id.fab3));
                            if(button != null){
                                fabMenu.removeMenuButton(button);
                            }
                        }
                        fabMenu.showMenuButton(true);
                        fabMenu.setClosedOnTouchOutside(true);
                    }
                }, 1000);
            }else {
                fabMenu.hideMenuButton(false);
            }
        }catch (JSONException jsone){
            jsone.printStackTrace();
            AppHelper.logError(jsone);
            return false;
        }
        return true;
    }

    /**
     * A null item refreshes the badges on every grid tile present in the current layout. Otherwise
     * it updates the one tile given.
     */
    private void pulseGridItem(View item){
        if(item == null){

            if(findViewById(R.id.home_grid_item_message) != null)
                pulseGridItem(findViewById(R.id.home_grid_item_message));
            if(findViewById(R.id.home_grid_item_news) != null)
                pulseGridItem(findViewById(R.id.home_grid_item_news));
            if(findViewById(R.id.home_grid_item_topic) != null)
                pulseGridItem(findViewById(R.id.home_grid_item_topic));
            if(findViewById(R.id.home_grid_item_preview) != null)
                pulseGridItem(findViewById(R.id.home_grid_item_preview));
            if(findViewById(R.id.home_grid_item_lecture_room) != null) {
                pulseGridItem(findViewById(R.id.home_grid_item_lecture_room));
            }
        }else{
            int viewType = item.getId();
            // This value never equals View.VISIBLE, so a tile id not listed below gets no pulse.
            int unreadCount = -1111;
            String tableName = null;
            if(viewType == R.id.home_grid_item_message){
                tableName = "im_msg";
                unreadCount = unreadVisibility(tableName);
                ((ViewGroup)item).getChildAt(0).setVisibility(unreadCount);
            }else if(viewType == R.id.home_grid_item_news){
                tableName = "notify";
                unreadCount = unreadVisibility(tableName);
                ((ViewGroup)item).getChildAt(0).setVisibility(unreadCount);
            }else if(viewType == R.id.home_grid_item_topic){
                tableName = "topic";
                unreadCount = unreadVisibility(tableName);
                ((ViewGroup)item).getChildAt(0).setVisibility(unreadCount);
            }else if(viewType == R.id.home_grid_item_lecture_room){
                tableName = "knowledge";
                unreadCount = unreadVisibility(tableName);
                ((ViewGroup)item).getChildAt(0).setVisibility(unreadCount);
            }else if(viewType == R.id.home_grid_item_cookbook){
                tableName = "cookbook";
                unreadCount = unreadVisibility(tableName);
                ((ViewGroup)item).getChildAt(0).setVisibility(unreadCount);
            }
            if(unreadCount == View.VISIBLE){
                View newMart = ((ViewGroup)item).getChildAt(1);

                AnimatorSet pulse = new AnimatorSet()
                        .setDuration(500);
                // The scale-up to 1.3 plays first, then the scale back to 1, over 500 ms.
                pulse.play(ObjectAnimator.ofFloat(newMart, "scaleX", 1))
                        .with(ObjectAnimator.ofFloat(newMart, "scaleY", 1))
                        .after(ObjectAnimator.ofFloat(newMart, "scaleX", 1.3f))
                        .after(ObjectAnimator.ofFloat(newMart, "scaleY", 1.3f));

                pulse.setInterpolator(new AccelerateInterpolator());
                pulse.start();
            }
        }
    }

    /**
     * Returns VISIBLE when the newest unread index is above the value stored by saveUnreadCount.
     * For example, latest 12 against a stored 9 is VISIBLE, and 9 against 9 is GONE.
     */
    private int unreadVisibility(String tableName){
        int unreadVisibility;
        int latestIndex = queryLatestIndex(tableName);

        int savedValue = PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                .getInt(tableName, 0);

        unreadVisibility = latestIndex > savedValue?View.VISIBLE:View.GONE;
        return unreadVisibility;
    }

    /**
     * The crop output goes to a new app-private file named by the current time in milliseconds, so
     * earlier crops are not overwritten.
     */
    private static void startImageCrop(Activity activity, Uri fileName, int resultCode) {
        Intent intent = new Intent(activity, CropImage.class);

        intent.putExtra("original-img-path", fileName);
        intent.putExtra("croped-img-path", Uri.fromFile(activity.getFileStreamPath(String.valueOf(System.currentTimeMillis()))));
        activity.startActivityForResult(intent, resultCode);
    }

    /**
     * Parents sync the data and health of the current baby. Staff sync the staff list only when
     * shouldSyncStaff says so.
     */
    private void startBackgroundServices(){
        SocketIOService.scheduleService(this);
        if(TheAppLike.isTypeSix(MainActivity.this)){
            KBBIntentService.startPrizeSync(this, babyIndex);

            KBBIntentService.startLastAttendanceQuery(this, babyIndex);
        }
        if(TheAppLike.isTypeTwo(MainActivity.this)
                || TheAppLike.isTypeFour(MainActivity.this)){
            if(TheAppLike.shouldSyncStaff(this)) {
                TheAppLike.syncStaff(this);
            }
        }
    }
    /**
     * Any earlier tooltip on the settings button is dismissed first, so calling this again does
     * not stack tooltips.
     */
    private void checkAppUpdate(){
        View settingItems = findViewById(R.id.main_toolbar_settings);
        BadgeView tips = (BadgeView) settingItems.getTag(R.id.click_tag);
        if(tips != null){
            tips.unbind();
            settingItems.setTag(R.id.click_tag, null);
        }

        try {
            String buildVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            String cachedVersion = PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                    .getString("cached_version", buildVersion);

            boolean ignoreThis = PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                    .getBoolean("ignore_version_"+cachedVersion, false);
            // Versions are compared part by part, so "1.10" is newer than "1.9". A version the
            // user chose to ignore shows no tooltip.
            if(CheckUpdateIntentService.isNewer(cachedVersion, buildVersion) && !ignoreThis){
                // mark the settings button when a newer version is known
                BadgeView tooltip = BadgeFactory.createDot(MainActivity.this);
                tooltip.setBadgeCount(20);
                tooltip.bind(settingItems);
                settingItems.setTag(R.id.click_tag, tooltip);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parents see the baby's name, photo, school and class, prize, cake and attendance. Staff see
     * their own person row and the school and class from user info.
     */
    protected void refreshHeader(){
        View header = findViewById(R.id.home_header_ref);

        loadProfileBackground();
        TextView nameView = (TextView)header.findViewById(android.R.id.text1);
        TextView classView = (TextView)findViewById(android.R.id.text2);
        ImageView icon = (ImageView)header.findViewById(android.R.id.icon);
        TextView status = (TextView)header.findViewById(R.id.home_baby_attence);
        ImageView flower = ((ImageView)header.findViewById(R.id.home_header_flower));
        // The flower is hidden here so that showPrizeFlower, which skips a visible flower, loads
        // it fresh.
        flower.setVisibility(View.GONE);
        View optionTips = findViewById(R.id.main_toolbar_options);
        View attenceTips = findViewById(R.id.main_toolbar_attendance);



        if(TheAppLike.isTypeSix(this)){
            Cursor baby = TheAppLike.queryCurrentBaby(this);
            nameView.setText(babyName = baby.getString(baby.getColumnIndex("name")));
            String photoUrl = baby.getString(baby.getColumnIndex("photourl"));

            int classIndex = baby.getInt(baby.getColumnIndex("class_index"));
            int schoolIndex = baby.getInt(baby.getColumnIndex("school_index"));

            baby.close();
            if(!TextUtils.isEmpty(photoUrl))
            {
                photoUrl = AppHelper.urlDecode(photoUrl);
                DrawableTypeRequest builder = Glide.with(MainActivity.this).load(photoUrl);
                builder.placeholder(R.drawable.default_baby_icon);
                builder.override(getResources().getDimensionPixelSize(R.dimen.header_avatar_size)
                , getResources().getDimensionPixelSize(R.dimen.header_avatar_size));
                builder.centerCrop();
                builder.into(icon);
            }else{
                icon.setImageResource(R.drawable.default_baby_icon);
            }

            showPrizeFlower(flower, babyIndex, false);
            showBirthdayCake(babyIndex, false);

            classView.setText(String.format("%s %s", TheAppLike.getSchoolName(schoolIndex) , TheAppLike.getGradeName(classIndex)));
            status.setVisibility(View.VISIBLE);
            showAttendanceStatus(babyIndex, status);

            TheAppLike.loadBabyExtras();


            optionTips.setVisibility(View.GONE);
            attenceTips.setVisibility(View.GONE);
        }else {
            optionTips.setVisibility(View.GONE);
            attenceTips.setVisibility(View.VISIBLE);
            try {
                status.setVisibility(View.GONE);
                JSONObject user = AppHelper.userInfo;
                if(user == null)
                    return;


                int my_index = user.getInt("index");
                Cursor userValues = BabyOnlineSQLiteOpenHelper.getDB()
                        .query("person", null,
                                "my_index=?", new String[]{String.valueOf(my_index)}, null,null,null);
                // A missing self row is raised as a JSONException so it reaches the same error
                // report as bad user info.
                if(userValues.moveToFirst() == false){
                    userValues.close();
                    throw new JSONException("mySelf is empty!!!");
                }
                nameView.setText(userValues.getString(userValues.getColumnIndex("name")));

                String photoUrl = userValues.getString(userValues.getColumnIndex("photourl"));

                if(photoUrl != null && !TextUtils.isEmpty(photoUrl)){
                    photoUrl = AppHelper.urlDecode(photoUrl);
                    DrawableTypeRequest builder = Glide.with(this).load(photoUrl);
                    builder.placeholder(R.drawable.ic_user);
                    builder.override(getResources().getDimensionPixelSize(R.dimen.header_avatar_size)
                            , getResources().getDimensionPixelSize(R.dimen.header_avatar_size));
                    builder.centerCrop();
                    builder.into(icon);
                }else {
                    icon.setImageResource(R.drawable.ic_user);
                }

                userValues.close();
                classView.setText(String.format("%s %s", user.getString("school_name") ,user.getString("class_name")));
            }catch (JSONException e){
                AppHelper.logError(e);
            }
        }
    }

    /**
     * Closes the old cursors and rebuilds the header pager: up to 4 publish items, then topics
     * that have photos, then, in non-enterprise builds, a final app-info page.
     */
    protected void reloadPublishPager() {
        if(topicCursor != null)
            topicCursor.close();
        if(publishCursor != null){
            publishCursor.close();
        }

        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
        int nums = 4;
        publishCursor = db.query("publish", null, "(type=1 OR type=3) AND content != ''",null, null,null, "my_index DESC", String.valueOf(nums));
        publishCursor.moveToFirst();
        int count1 = publishCursor.getCount();
        // The adapter is detached before the cursors are replaced, so it cannot read the closed
        // ones.
        homePager.setAdapter(null);
        String topicFilter = TheAppLike.getPushToken(this);
        String[] args = TheAppLike.getDefaultIds(this, schoolIndex, classIndex);
        String whereClause;
        String[] whereArgs;
        if(TextUtils.isEmpty(topicFilter)){
            whereClause = "photourl != ?";
            whereArgs = new String[] {"[]"};
        }else{
            whereClause = topicFilter + " AND photourl != ?";
            whereArgs = new String[args.length + 1];
            System.arraycopy(args, 0, whereArgs, 0, args.length);
            whereArgs[args.length] = "[]";
        }

        // Worked example: 3 publish rows leave 4 - 3 = 1 topic, and the app-info page takes that
        // slot, giving 0. The floor raises it to 1, so there can be up to 5 pages.
        int topicNeeded = nums - count1;
        if(!TheAppLike.isStandalone(MainActivity.this)){
            topicNeeded-=1;// leave room for the app info page
        }
        if(topicNeeded < 1)
            topicNeeded = 1;

        topicCursor = db.query("topic", null, whereClause, whereArgs, null,null, "sendtime DESC", String.valueOf(topicNeeded));
        topicCursor.moveToFirst();
        int count2 = topicCursor.getCount();

        // Page count = publish rows + topic rows + 1 for app info in non-enterprise builds.
        // Example: 2 + 1 + 1 = 4.
        int totalCount = count1 + count2;
        if(!TheAppLike.isStandalone(MainActivity.this)){// extra last page for the app info banner
            totalCount++;
        }
        pagerItems = new View[totalCount];

        PagerAdapter myAdapter = new PagerAdapter() {
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // The slot is cleared when a page is destroyed, so pagerItems only holds pages
                // that are currently attached.
                container.removeView(pagerItems[position]);
                pagerItems[position] = null;
            }

            @Override
            public int getCount() {
                return pagerItems.length;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View created = null;
                final boolean isAppInfo = !TheAppLike.isStandalone(MainActivity.this) && position == getCount() - 1;

                // Publish pages and the final page share the app-info layout. The last position
                // counts as the app-info page only in non-enterprise builds.
                if(position < publishCursor.getCount() || isAppInfo){
                    created = LayoutInflater.from(MainActivity.this).inflate(R.layout.main_pager_appinfo, container, false);
                    ImageView sampleView = (ImageView)created.findViewById(R.id.main_pager_item_appinfo_img);
                    final View unread = created.findViewById(R.id.main_pager_item_appinfo_unred);
                    DrawableTypeRequest imageRequest;
                    if(isAppInfo){
                        // The unread dot on the app-info page stays until app-info-viewed is set
                        // by a tap on it.
                        unread.setVisibility(PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                                .getBoolean("app-info-viewed", false)?View.GONE:View.VISIBLE);
                        // kfkt builds use their own banner and do nothing when it is tapped.
                        int resId = !TheAppLike.isKfktBuild()?R.drawable.app_desc_banner_default:R.drawable.app_desc_banner_kfkt;
                        imageRequest = Glide.with(MainActivity.this).load(resId);
                    }else{
                        publishCursor.moveToPosition(position);

                        String imgUrl = publishCursor.getString(publishCursor.getColumnIndex("content"));

                        unread.setVisibility(publishCursor.getInt(publishCursor.getColumnIndex("read")) == 1?View.GONE:View.VISIBLE);
                        TextView title = (TextView) created.findViewById(android.R.id.text1);
                        String titleStr = publishCursor.getString(publishCursor.getColumnIndex("title"));

                        if(TextUtils.isEmpty(titleStr))
                            title.setVisibility(View.GONE);
                        else
                            title.setVisibility(View.VISIBLE);

                        title.setText(titleStr);

                        imageRequest = Glide.with(MainActivity.this).load(imgUrl);
                    }

                    imageRequest.into(sampleView);

                    created.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            unread.setVisibility(View.GONE);
                            if(isAppInfo){
                                if(TheAppLike.isKfktBuild()){
                                    return;
                                }else{
                                    PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
                                            .putBoolean("app-info-viewed", true)
                                            .apply();
                                    try {
                                        String url = AppHelper.userInfo.getString("app_info_url");
                                        if(TextUtils.isEmpty(url))
                                            return;
                                        Intent view = new Intent(MainActivity.this, WebViewActivity.class);
                                        view.putExtra("extra-title", getString(R.string.app_name));
                                        view.putExtra("extra-web-url", url);
                                        startActivity(view);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }else{
                                // After marking the row read, the cursor is queried again with the
                                // same filter, order and limit of 4. The same position should then
                                // point at the same row, now with read = 1.
                                publishCursor.moveToPosition(position);
                                SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();

                                ContentValues updateValues = new ContentValues();
                                updateValues.put("read", 1);

                                db.update("publish", updateValues, "_id=?", new String[]{String.valueOf(publishCursor.getInt(publishCursor.getColumnIndex("_id")))});


                                publishCursor.close();
                                publishCursor = db.query("publish", null, "(type=1 OR type=3) AND content != ''",null, null,null, "my_index DESC", String.valueOf(4));
                                publishCursor.moveToPosition(position);

                                String link = publishCursor.getString(publishCursor.getColumnIndex("medias"));

                                try {
                                    // Only a medias value that parses as a JSON array continues.
                                    // Only type 3 opens the published cameras screen; type 1 does
                                    // nothing more.
                                    new JSONArray(link);
                                    int type = publishCursor.getInt(publishCursor.getColumnIndex("type"));
                                    Intent viewVideos = null;
                                    if(type == 3){
                                        viewVideos = new Intent(MainActivity.this, PublishedCamerasActivity.class);
                                        viewVideos.putExtra("extra-cameras", link);
                                        viewVideos.putExtra("extra_user_index", userIndex);
                                    }
                                        if(viewVideos != null)
                                            startActivity(viewVideos);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    container.addView(created);
                }else if(position<publishCursor.getCount() + topicCursor.getCount()){
                    created = LayoutInflater.from(MainActivity.this).inflate(R.layout.main_pager_item, container, false);
                    container.addView(created);

                    topicCursor.moveToPosition(position - publishCursor.getCount());
                    try {
                        bindTopicItem(created, topicCursor);
                        created.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The cursor is moved again when tapped, because other pages may
                                // have moved the shared topicCursor since this page was bound.
                                topicCursor.moveToPosition(position - publishCursor.getCount());
                                int topicIndex = topicCursor.getInt(topicCursor.getColumnIndex("_id"));
                                openTopicDetail(topicIndex);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        AppHelper.logError(e);
                    }
                }

                pagerItems[position] = created;
                return created;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        };

        homePager.setAdapter(myAdapter);
        homePager.setPageTransformer(true, new com.melraro.android.babyonline.transformer.HomePageTransformer());

        CirclePageIndicator pagerIndicator = (CirclePageIndicator)findViewById(R.id.home_pager_inicator);
        pagerIndicator.setViewPager(homePager);

        pagerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The pending auto-scroll is removed first, so a manual page change restarts the 5
                // second wait instead of adding a second timer.
                handler.removeCallbacks(autoScrollRunnable);

                if(homePager.getAdapter().getCount() > 1)
                    handler.postDelayed(autoScrollRunnable, 5000);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * The socket service is restarted so it picks up the refreshed account state.
     */
    public void refreshAll() {
        initHomeGrid();
        refreshHeader();
        SocketIOService.cancelService(this);
        SocketIOService.scheduleService(this);
    }

    public void openTopicDetail(int topicIndex){
        // An index of 0 opens the topic list rather than a single topic. onTopic uses this.
        Intent topicIntent = new Intent(MainActivity.this, topicIndex == 0?TopicsActivity.class:TopicDetailActivity.class);
        topicIntent.putExtra("extra_user_index", userIndex);
        if(TheAppLike.isTypeSix(MainActivity.this) || TheAppLike.isTypeFour(MainActivity.this)){
            topicIntent.putExtra("extra-class-idx", classIndex);
            topicIntent.putExtra("extra-school-idx", schoolIndex);
        }else if(TheAppLike.isTypeTwo(MainActivity.this)){
            topicIntent.putExtra("extra-school-idx", schoolIndex);
        }
        topicIntent.putExtra("_id", topicIndex);
        // Request code 4103 comes back to onActivityResult, which saves the topic unread mark and
        // may reload the pager.
        startActivityForResult(topicIntent, 4103);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request codes pair with the startActivityForResult calls in this class. For the list
        // screens, the unread mark is saved on return whatever the result.
        if(4103 == requestCode){
            saveUnreadCount("topic");

            pulseGridItem(findViewById(R.id.home_grid_item_topic));
            // RESULT_OK or the value 111 triggers a pager reload.
            if(resultCode == RESULT_OK
            || resultCode == 111)
                reloadPublishPager();
        }else if(4108 == requestCode){
            saveUnreadCount("im_msg");
            pulseGridItem(findViewById(R.id.home_grid_item_message));
        }else if(4110 == requestCode){
            saveUnreadCount("notify");
            pulseGridItem(findViewById(R.id.home_grid_item_news));
        }else if(4104 == requestCode){
            if(resultCode == Activity.RESULT_OK){
                pulseGridItem(findViewById(R.id.home_grid_item_preview));
            }
        }else if(4113 == requestCode){
            saveUnreadCount("knowledge");
            pulseGridItem(findViewById(R.id.home_grid_item_lecture_room));
        }else if(4107 == requestCode){
            if(resultCode == Activity.RESULT_OK){
                refreshHeader();
            }
        }else if(PROFILE_BACKGROUND_REQUEST_CODE == requestCode){
            if(resultCode == RESULT_OK){
                // Without data or a usable path, the picker result is dropped silently.
                if(data == null){
                    return;
                }
                try {
                    Uri selectedImageUri = data.getParcelableExtra("EXTRA_IMAGE_URL");

                    if(selectedImageUri == null)
                        return;

                    String selectedPath  = selectedImageUri.getPath();

                    if(selectedPath == null){
                        return;
                    }

                    startImageCrop(MainActivity.this, Uri.fromFile(new File(selectedPath)), PROFILE_CROP_RESULT_CODE);
                } catch (Exception e) {
                    Log.e("MainActivity", "Error while creating temp file", e);
                }
            }
        }else if(PROFILE_CROP_RESULT_CODE == requestCode){
            if(Activity.RESULT_OK == resultCode){
                Uri originFile = data.getParcelableExtra("croped-img-path");
                if(originFile == null){
                    Toast.makeText(MainActivity.this, R.string.crop_photo_failed, Toast.LENGTH_SHORT).show();
                }else{
                    String nodeUrl = PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                            .getString("key-nodejs-url", null);
                    // The image is uploaded first, then its URL is saved on the user record. The
                    // local preference changes only after an HTTP 200.
                    UploadHelper.uploadImage(this, originFile, nodeUrl+"/image", null, new UploadHelper.UploadCallback(new Handler()) {
                        @Override
                        public void onUploadResult(final String url, Throwable throwable, int uploadState) {
                            if(TextUtils.isEmpty(url)){
                                Toast.makeText(MainActivity.this, R.string.change_background_failed, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            TheAppLike.httpClient.newCall(new Request.Builder()
                                    .url(nodeUrl + "/user/"+ userIndex)
                                    .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), TheAppLike.buildQueryString("profile_background", url)))
                                    .build()).enqueue(new Callback() {
                                @Override
                                public void onResponse(Call call, Response response) {
                                    response.close();
                                    if(response.code() == 200){
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                                                        .edit()
                                                        .putString("profile_background", url)
                                                        .apply();
                                                loadProfileBackground();
                                            }
                                        });
                                    }else{
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(MainActivity.this, R.string.change_background_failed, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onFailure(Call call, IOException e) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(MainActivity.this, R.string.change_background_failed, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            }
        }else if(4099 == requestCode){
            // The settings screen reports its choice through resultCode: 2 logout, 3 full refresh,
            // 4 pager reload, 5 delete account.
            if(2 == resultCode){
                Timber.i("logout...");

                ProgressDialog logouting = ProgressDialog.show(MainActivity.this, "正在注销", "请稍后", false);
                // The socket is stopped before the logout request. Once the request completes, on
                // the main thread, the user data, the saved account and all cookies are cleared
                // before routing to login.
                SocketIOService.cancelService(MainActivity.this);

                logoutRequest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(() -> {
                            AppHelper.userInfo = null;
                            AppHelper.saveToken(MainActivity.this, null);
                            logouting.dismiss();

                            ((CookieManager)CookieHandler.getDefault()).getCookieStore().removeAll();

                            runOnUiThread(() -> {
                                routeToLoginOrHome(false);
                            });
                        })
                .subscribe();
            }else if(3 == resultCode){
                refreshAll();
            }else if(4 == resultCode){
                reloadPublishPager();
            }else if(5 == resultCode){
                startActivityForResult(new Intent(MainActivity.this, DeleteUserActivity.class), 4115);
            }
        }else if(4115 == requestCode){
            if(RESULT_OK == resultCode){
                ProgressDialog logouting = ProgressDialog.show(MainActivity.this, "正在注销", "请稍后", false);
                SocketIOService.cancelService(MainActivity.this);

                logoutRequest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(() -> {
                            AppHelper.userInfo = null;
                            AppHelper.saveToken(MainActivity.this, null);
                            logouting.dismiss();

                            ((CookieManager)CookieHandler.getDefault()).getCookieStore().removeAll();
                            runOnUiThread(() -> {
                                routeToLoginOrHome(false);
                            });
                        })
                        .subscribe();
            }
        }else if(4102 == requestCode){
            if(-1 == resultCode){
                // commit writes synchronously, so the new user info is on disk before the home
                // screen is rebuilt from it.
                String userInfoStr = AppHelper.userInfo.toString();
                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
                        .putString("extra_user_info", userInfoStr)
                        .commit();
                initHomeGrid();
                startBackgroundServices();
                refreshHeader();
                pulseGridItem(null);
                reloadPublishPager();
            }else{
                // Any result other than OK from this screen closes the home activity.
                finish();
            }
        }else if(4114 == requestCode){
            SocketIOService.cancelService(MainActivity.this);
            AppHelper.saveToken(MainActivity.this, null);
            // -1 is RESULT_OK, and only then does the login screen try to log in automatically.
            routeToLoginOrHome(-1 == resultCode);
        }
    }

    public void onAddPill(View view){
        if(morePopup != null)
            morePopup.dismiss();

        Intent intent = new Intent(MainActivity.this, AddMedicationScheduleActivity.class);
        intent.putExtra("extra-baby-idx", babyIndex);
        intent.putExtra("extra-baby-name", babyName);
        startActivity(intent);
    }
    public void onAskLeave(View view){
        if(morePopup != null)
            morePopup.dismiss();

        Intent intent = new Intent(MainActivity.this, AskForLeaveActivity.class);
        intent.putExtra("extra-baby-idx", TheAppLike.getCurrentBabyIndex(MainActivity.this));
        intent.putExtra("extra_user_index", userIndex);
        startActivity(intent);
    }

    public void onAvatarClicked(View v) {

        boolean isParentAccount = TheAppLike.isTypeSix(MainActivity.this);
        Intent userInfo = new Intent(MainActivity.this, isParentAccount?BabyProfileActivity.class:UserProfileActivity.class);
        if(isParentAccount){
            Cursor baby = TheAppLike.queryCurrentBaby(MainActivity.this);
            userInfo.putExtra("extra-baby-idx", babyIndex);
            userInfo.putExtra("extra_user_index", userIndex);

            userInfo.putExtra("extra-baby-name", babyName);
            userInfo.putExtra("extra_age", baby.getString(baby.getColumnIndex("birthdate")));
            userInfo.putExtra("extra_sex", baby.getString(baby.getColumnIndex("sex")));
            userInfo.putExtra("extra_hobby", baby.getString(baby.getColumnIndex("hobby")));
            userInfo.putExtra("extra-photo-url", baby.getString(baby.getColumnIndex("photourl")));
            baby.close();
        }else{
            userInfo.putExtra("key-my-index", userIndex);
            userInfo.putExtra("extra_user_index", userIndex);
        }
        // 4107 with RESULT_OK refreshes the header to show profile edits.
        startActivityForResult(userInfo, 4107);
    }


    public void onBabysafe(View v) {
        Intent babysafe = new Intent(MainActivity.this, AttendanceListActivity.class);
        babysafe.putExtra("extra-baby-idx", babyIndex);
        babysafe.putExtra("extra-baby-name", babyName);
        babysafe.putExtra("extra_user_index", userIndex);
        startActivityForResult(babysafe, 4106);
    }




    @Override
    public void onBackPressed() {
        // Back first closes an open floating menu and only leaves the activity when the menu is
        // already closed.
        if(fabMenu != null && fabMenu.isOpened()){
            fabMenu.close(true);
            return;
        }
        super.onBackPressed();
    }

    public void onCakeClicked(View v){
        // The tag is set by showBirthdayCake. The cake is only visible when a tag has been set.
        JSONObject cake = (JSONObject)v.getTag();
        String url = cake.optString("url");
        if(!TextUtils.isEmpty(url)) {
            Intent view = new Intent(MainActivity.this, WebViewActivity.class);
            view.putExtra("extra-title", getString(R.string.habby_birthday));
            view.putExtra("extra-web-url", url);
            startActivity(view);
        }else {
            Intent birthdayCake = new Intent(MainActivity.this, BabyBirthdayCakeActivity.class);
            birthdayCake.putExtra("extra-baby-name", babyName);
            startActivity(birthdayCake);
        }
    }

    public void onChatHistory(View v) {
        Intent view = new Intent(MainActivity.this, ChatHistoryActivity.class);
        view.putExtra("extra_user_index", userIndex);
        view.putExtra("extra-user-name", userName);
        startActivityForResult(view, 4108);
    }


    public void onContactTeacher(View v) {

        Intent view = new Intent(MainActivity.this, ContactsActivity.class);

        String schoolName;
        String className;
        int school_idx;
        int class_idx;
        if(TheAppLike.isTypeSix(MainActivity.this)){
            school_idx = schoolIndex;
            class_idx = classIndex;

            className = TheAppLike.getGradeName(class_idx);
            schoolName = TheAppLike.getSchoolName(schoolIndex);

            view.putExtra("extra-baby-idx", babyIndex);
        }else {
            school_idx = schoolIndex;
            class_idx = classIndex;
            className = TheAppLike.getGradeName(class_idx);
            schoolName = TheAppLike.getSchoolName(schoolIndex);
        }

        view.putExtra("extra-class-idx", class_idx);
        view.putExtra("extra-school-idx", school_idx);
        view.putExtra("extra_user_index", userIndex);
        view.putExtra("extra-user-name", userName);
        view.putExtra("extra-school-name", schoolName);
        view.putExtra("extra-class-name", className);
        startActivity(view);
    }


    public void onCookbook(View v) {
        Intent cookbook;
        if(!TheAppLike.isKfktBuild()){
            cookbook = new Intent(MainActivity.this, WebViewActivity.class);
            cookbook.putExtra("extra-web-url", "https://app.example/cookbook?phoneNumber="+PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("com.Lo.EMAIL", ""));
        }else{
            cookbook = new Intent(MainActivity.this, WebViewActivity.class);
            cookbook.putExtra("extra-web-url", "https://app.example/homework/default?phoneNumber="+PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("com.Lo.EMAIL", ""));
        }
        startActivity(cookbook);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops here when the user was sent to login, because the activity has already finished.
        if (!routeToLoginOrHome(false))
            return;
        showHome(savedInstanceState);
    }

    /**
     * Builds the home as onCreate does once the gate has passed.
     */
    void showHome(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);

        Toolbar mainToolbar = (Toolbar)findViewById(R.id.toolbar);

        setSupportActionBar(mainToolbar);

        //-----disable up button at main activity------
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // The API object is created with the app id, and the app id is then registered on it.
        wxApi = WXAPIFactory.createWXAPI(MainActivity.this, "YOUR_WECHAT_APP_ID", false);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        handler = new Handler();

        fabMenu = (FloatingActionMenu)findViewById(R.id.menu1);

        fabMenu.hideMenuButton(false);

        // initHomeGrid must run before refreshHeader and reloadPublishPager, which use the indexes
        // and name it sets.
        initHomeGrid();
        refreshHeader();

        homePager = (ViewPager)findViewById(R.id.home_pager);

        reloadPublishPager();

        autoScrollRunnable = new Runnable() {
            @Override
            public void run() {
                int selected = homePager.getCurrentItem();
                // Wraps to page 0 from the last page; otherwise it moves one page forward. It then
                // reschedules itself every 5 seconds.
                if(selected >= homePager.getAdapter().getCount() - 1){
                    selected = 0;
                }else{
                    selected+=1;
                }
                homePager.setCurrentItem(selected);


                handler.postDelayed(this, 5000);
            }
        };

        notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                View unread;
                // Each message-type broadcast falls through to pulse the tile it names. Actions
                // that handle themselves return early. A registered action with no branch, such as
                // action-received-cookbook, is ignored.
                if(intent.getAction().equals("action-received-message")){

                    unread = findViewById(R.id.home_grid_item_message);

                }else if(intent.getAction().equals("action-received-notification")){

                    unread = findViewById(R.id.home_grid_item_news);
                }else if(intent.getAction().equals("action-received-topics")){

                    unread = findViewById(R.id.home_grid_item_topic);
                }else if(intent.getAction().equals("action-snap-from-server")){
                    unread = findViewById(R.id.home_grid_item_preview);

                }else if(intent.getAction().equals("action-received-knowledge")){
                    unread = findViewById(R.id.home_grid_item_lecture_room);

                }else if("action-data-deleted".equals(intent.getAction())){
                    unread = findViewById(R.id.home_grid_item_topic);

                }else if(intent.getAction().equals("action-received-prize-from-server")){
                    int prizedBaby = intent.getIntExtra("extra-baby-idx", 0);
                    // The flower is shown only if the prize is for the baby currently displayed.
                    if(TheAppLike.getCurrentBabyIndex(MainActivity.this) == prizedBaby)
                        showPrizeFlower((ImageView) findViewById(R.id.home_header_flower), prizedBaby, true);
                    return;
                }else if(intent.getAction().equals("action-received-birthday-cake")){
                    int birthdayBaby = intent.getIntExtra("extra-baby-idx", 0);
                    showBirthdayCake(birthdayBaby, true);
                    return;
                }else if(intent.getAction().equals("action-invalid-user")
                        || intent.getAction().equals("action-invalid-device")
                        || intent.getAction().equals("action-logined-by-other-device")
                        || intent.getAction().equals("action-session-timeout")
                        || intent.getAction().equals("action-banned")){
                    // handled in onNewIntent
                    Intent reqLogin = new Intent(MainActivity.this, MainActivity.class);
                    reqLogin.setAction(intent.getAction());
                    // CLEAR_TOP together with SINGLE_TOP brings back this existing instance
                    // through onNewIntent instead of creating a new MainActivity.
                    reqLogin.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(reqLogin);
                    return;
                }else  if(intent.getAction().equals("action-content-published")){
                    reloadPublishPager();
                    return;
                }else {
                    return;
                }
                pulseGridItem(unread);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("action-received-message");
        filter.addAction("action-received-notification");
        filter.addAction("action-received-topics");
        filter.addAction("action-received-knowledge");
        filter.addAction("action-received-cookbook");
        filter.addAction("action-received-prize-from-server");
        filter.addAction("action-received-birthday-cake");
        filter.addAction("action-snap-from-server");
        filter.addAction("action-logined-by-other-device");
        filter.addAction("action-invalid-device");
        filter.addAction("action-invalid-user");
        filter.addAction("action-banned");
        filter.addAction("action-session-timeout");
        filter.addAction("action-content-published");
        filter.addAction("action-data-deleted");
        // Registration is local to the app process and is undone in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, filter);

        pulseGridItem(null);

        findViewById(R.id.main_toolbar_debug_camera).setVisibility(View.GONE);
        checkAppUpdate();

        // The fragment is added only on a first start. After recreation the fragment manager
        // restores it, so adding again would duplicate it.
        if(savedInstanceState == null){

            Fragment fragment = Fragment.instantiate(this, MainFragment.class.getName());

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(0, fragment, "MainFragment")
                    .commit();
        }

        // The member sync refreshes the header when it completes, and its subscription is disposed
        // when the lifecycle is destroyed.
        MainFragmentKt.disposeOnDestroy(MainFragmentKt.syncMembers(getApplicationContext())
                .subscribe(() -> refreshHeader()), getLifecycle());
    }

    private static final int PROFILE_BACKGROUND_REQUEST_CODE = 4111;
    private static final int PROFILE_CROP_RESULT_CODE = 4112;

    public void onDebugCamera(View v){
        Intent intent = new Intent(MainActivity.this, DebugCamerasActivity.class);
        intent.putExtra("extra_user_index", userIndex);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {

        // Cursors and the receiver may be null when onCreate returned early for login, so each is
        // checked.
        if(topicCursor != null){
            topicCursor.close();
            topicCursor = null;
        }
        if(publishCursor != null){
            publishCursor.close();
            publishCursor = null;
        }

        if(notificationReceiver != null)
            LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(notificationReceiver);

        if(profileImageTarget != null){
            profileImageTarget.cancelAnimation();
            profileImageTarget = null;
        }
        super.onDestroy();
    }

    public void onEvaluation(View v) {
        Toast.makeText(MainActivity.this, "该功能暂不开放", Toast.LENGTH_SHORT).show();
    }

    public void onFlowerClicked(View v) {
        // The tag is set only when a prize was found today. An empty tag shows nothing.
        String prizeName = (String)v.getTag(R.id.click_tag);
        if(!TextUtils.isEmpty(prizeName)){
            Toast.makeText(MainActivity.this, prizeName, Toast.LENGTH_SHORT).show();
        }
    }


    public void onLectureRoom(View v) {
        if(TheAppLike.isKfktBuild()){
            Intent cookbook = new Intent(MainActivity.this, WebViewActivity.class);
            cookbook.putExtra("extra-web-url", "https://app.example/timetable/default?phoneNumber="+PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("com.Lo.EMAIL", ""));
            startActivity(cookbook);
            return;
        }
        Intent lectureRoom = new Intent(MainActivity.this, LectureRoomActivity.class);
        startActivityForResult(lectureRoom, 4113);
    }

    public void onMoreOption(View v) {
        View menuView = getLayoutInflater().inflate(R.layout.main_toolbar_options_tip, null);
        if(TheAppLike.isAskForLeaveEnabled()){
            menuView.findViewById(R.id.ask_for_leave).setVisibility(View.VISIBLE);
        }else{
            menuView.findViewById(R.id.ask_for_leave).setVisibility(View.GONE);
        }

        // A new popup is created on every tap. onAddPill and onAskLeave dismiss the last one.
        morePopup = new PopupWindow(menuView,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);

        morePopup.setAnimationStyle(R.style.popUpAnimation);
        morePopup.setBackgroundDrawable(new ColorDrawable(0));
        morePopup.setOutsideTouchable(true);
        morePopup.setFocusable(true);

        morePopup.showAsDropDown(v,0, 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(intent==null)
            return;

        // Only the session actions below show a dialog. The first three finish the activity, and
        // the last two return to login.
        if(TextUtils.isEmpty(intent.getAction())){
            return;
        }

        AlertDialog.Builder closeBuilder ;
        if(intent.getAction().equals("action-logined-by-other-device")){
            closeBuilder = new AlertDialog.Builder(MainActivity.this)
                    .setMessage(getString(R.string.account_login_in_other_device));
            closeBuilder.setPositiveButton(R.string.ok, (dialog, which) -> {
                finish();
            });
        }else if(intent.getAction().equals("action-invalid-device")){
            closeBuilder = new AlertDialog.Builder(MainActivity.this)
                    .setMessage(getString(R.string.account_not_allow_login_in_this_device));
            closeBuilder.setPositiveButton(R.string.ok, (dialog, which) -> {
                finish();
            });
        }else if(intent.getAction().equals("action-invalid-user")){
            closeBuilder = new AlertDialog.Builder(MainActivity.this)
                    .setMessage(getString(R.string.account_is_deleted));
            closeBuilder.setPositiveButton(R.string.ok, (dialog, which) -> {
                finish();
            });
        }else if(intent.getAction().equals("action-session-timeout")){
            closeBuilder = new AlertDialog.Builder(MainActivity.this)
                    .setMessage(getString(R.string.need_relogin));
            closeBuilder.setPositiveButton(R.string.ok, (dialog, which) -> {
                routeToLoginOrHome(false);
            });
        }else if(intent.getAction().equals("action-banned")){
            closeBuilder = new AlertDialog.Builder(MainActivity.this)
                    .setMessage("您的账号已被禁用");
            closeBuilder.setPositiveButton(R.string.ok, (dialog, which) -> {
                routeToLoginOrHome(false);
            });
        }else {
            return;
        }
        // The dialog cannot be cancelled, so the user must confirm before continuing.
        closeBuilder
                .setCancelable(false)
                .show();
    }

    public void onNews(View v) {
        Intent notificationIntent = new Intent(MainActivity.this, NotificationsActivity.class);
        notificationIntent.putExtra("extra-web-url", "https://www.baidu.com");

        TheAppLike.isTypeSix(MainActivity.this);

        notificationIntent.putExtra("extra-class-idx", classIndex);
        notificationIntent.putExtra("extra-school-idx", schoolIndex);
        notificationIntent.putExtra("extra_user_index", userIndex);

        startActivityForResult(notificationIntent, 4110);
    }

    @Override
    protected void onPause() {
        // handler is null when onCreate returned early for login.
        if(handler != null)
            handler.removeCallbacks(autoScrollRunnable);
        // The shared lock is released in onPause and acquired in onResume, so it is held only
        // while the activity is in the foreground.
        TheAppLike.sharedLock.release(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Auto-scroll resumes only when the pager has more than one page.
        if(homePager != null && homePager.getAdapter().getCount() > 1){

            handler.postDelayed(autoScrollRunnable, 5000);
        }

        TheAppLike.sharedLock.acquire(this);
    }

    public void onSendCookbook(View v){
        // The screen opens only after the menu finishes closing. The listener then removes itself,
        // so it acts once per tap.
        fabMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                if(!opened){
                    Intent intent = new Intent(MainActivity.this, SendCookbookActivity.class);
                    intent.putExtra("extra-school-idx", schoolIndex);
                    startActivity(intent);
                }
                fabMenu.setOnMenuToggleListener(null);
            }
        });
        fabMenu.toggle(true);
    }
    public void onSendFlower(View v) {
        fabMenu.toggle(true);
        onViewAllBabies(null);
    }

    public void onSendNotify(View v) {
        fabMenu.toggle(true);
        Intent sendNotifyIntent = new Intent(MainActivity.this, SendNotifyActivity.class);
        sendNotifyIntent.putExtra("extra-class-idx", classIndex);
        sendNotifyIntent.putExtra("extra-school-idx", schoolIndex);
        startActivity(sendNotifyIntent);
    }

    public void onSendTopic(View v) {
        fabMenu.toggle(true);
        Intent topicIntent = new Intent(MainActivity.this, SendTopicActivity.class);
        topicIntent.putExtra("extra-class-idx", classIndex);
        topicIntent.putExtra("extra-school-idx", schoolIndex);
        topicIntent.putExtra("extra_user_index", userIndex);
        startActivity(topicIntent);
    }

    public void onSetProfileBackground(View v) {

        new AlertDialog.Builder(MainActivity.this)
        .setItems(new CharSequence[]{
            getString(R.string.change_background), getString(R.string.use_default_background)
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which == 0){
                    Intent intent = new Intent(MainActivity.this, ImagePickerActivity.class);
                    intent.putExtra("select_multiple_imgs", false);
                    startActivityForResult(intent,PROFILE_BACKGROUND_REQUEST_CODE);
                }else{
                    // Sends an empty profile_background. On a 200 response the local value is
                    // cleared, so loadProfileBackground falls back to the server default or the
                    // bundled image. A failed request changes nothing.
                    TheAppLike.httpClient.newCall(new Request.Builder()
                            .url(PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                                    .getString("key-nodejs-url", null) + "/user/"+ userIndex)
                            .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), TheAppLike.buildQueryString("profile_background", "")))
                            .build()).enqueue(new Callback() {
                            @Override
                            public void onResponse(Call call, Response response) {
                                response.close();
                                if(response.code() == 200){
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                                                    .edit()
                                                    .putString("profile_background", null)
                                                    .apply();
                                            loadProfileBackground();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFailure(Call call, IOException e) {
                            }
                        });
                }
            }
        }).show().setCanceledOnTouchOutside(true);
    }


    public void onSettings(View v) {
        BadgeView tips = (BadgeView)v.getTag(R.id.click_tag);
        if(tips != null){
            // Tapping settings while the update tooltip shows marks that cached version as
            // ignored, so checkAppUpdate will not show it again.
            String cachedVersion = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("cached_version", "");
            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit()
                    .putBoolean("ignore_version_"+cachedVersion, true)
                    .apply();

            tips.unbind();
            v.setTag(R.id.click_tag, null);
        }

        Intent settingsIntent = new Intent(MainActivity.this, SettingsActivity.class);
        settingsIntent.putExtra("extra_user_index", userIndex);
        startActivityForResult(settingsIntent, 4099);
    }

    public void onTopic(View v) {
        openTopicDetail(0);
    }

    /**
     * Reads the school and class from user info, not the fields, and reports an error instead of
     * opening when any of them is missing.
     */
    public void onViewAllBabies(View v){
        try{
            JSONObject user = AppHelper.userInfo;

            if(user == null){
                throw new JSONException("user info is null!!!");
            }

            int userIdx = user.getInt("index");
            String userName = user.getString("name");

            int school_idx = user.getInt("school_index");
            int class_idx = user.getInt("class_index");

            String className = user.getString("class_name");
            String schoolName = user.getString("school_name");
            Intent babiesIntent = new Intent(MainActivity.this, BabiesActivity.class);
            babiesIntent.putExtra("extra-school-idx", school_idx);
            babiesIntent.putExtra("extra-class-idx", class_idx);
            babiesIntent.putExtra("extra_user_index", userIdx);
            babiesIntent.putExtra("extra-user-name", userName);

            babiesIntent.putExtra("extra-school-name", schoolName);
            babiesIntent.putExtra("extra-class-name", className);
            startActivity(babiesIntent);
        }catch (JSONException e){
            e.printStackTrace();
            AppHelper.logError(e);
        }
    }

    public void onViewAllClass(View v) {
        Intent viewAllClassIntent = new Intent(MainActivity.this, GradeActivity.class);
        viewAllClassIntent.putExtra("extra_user_index", userIndex);
        viewAllClassIntent.putExtra("extra-school-idx", schoolIndex);
        viewAllClassIntent.putExtra("extra-user-name", userName);
        startActivity(viewAllClassIntent);
    }

    public void onViewAttendance(View view) {
        Intent viewAttendances = new Intent(MainActivity.this, AttendanceListActivity.class);
        viewAttendances.putExtra("extra_user_index", userIndex);
        startActivityForResult(viewAttendances, 4106);
    }

    public void onWatchVideo(View v){
        Intent previewIntent;
        // The camera screen depends on the role and build: masters first, then kfkt builds, then
        // the default.
        if(TheAppLike.isTypeTwo(MainActivity.this)){
            previewIntent = new Intent(MainActivity.this, MasterCamerasActivity.class);
        }else if(TheAppLike.isKfktBuild()){
            previewIntent = new Intent(MainActivity.this, CamerasActivity2.class);
        }else {
            previewIntent = new Intent(MainActivity.this, CamerasActivity.class);
        }

        previewIntent.putExtra("extra-school-idx", schoolIndex);
        previewIntent.putExtra("extra-class-idx", classIndex);
        previewIntent.putExtra("extra_user_index", userIndex);
        startActivityForResult(previewIntent, 4104);
    }
}
