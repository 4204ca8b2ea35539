/*
 * Shows one topic, picked by the "my_index" extra, with its images or short video, its discusses
 * and its likes, and lets the user post a reply through the socket service. The topic row stays
 * open in the cursor field for the whole life of the activity, because the click listeners read it
 * again when they fire; onDestroy closes it. The reply target travels as the message box's tag, a
 * discuss row _id. showReplyHint sets it, resetReplyHint clears it and onSend reads it to find the
 * receiver. The send button is enabled only while the socket binding reports a connection.
 */
package com.melraro.android.babyonline;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.support.v7.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melraro.android.WebViewActivity;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.Discuss;
import com.melraro.android.babyonline.data.Person;
import com.melraro.android.babyonline.fragment.ImageGalleryActivity;
import com.melraro.android.babyonline.fragment.ShortVideoFragment;
import com.melraro.android.kfkt.R;
import com.melraro.android.lnas.babyonline.FaceInputHelper;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;

import io.socket.client.Ack;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplayActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Holder for the topic views inside replay_content_container; the image and video listeners
     * also read the video size from it.
     */
    private TopicsActivity.TopicViewHolder topicHolder;
    /**
     * Index of the current user, taken from the "extra_user_index" extra; onCreate finishes when
     * it is 0. It is written as the sender of each stored discuss and passed to the discuss and
     * like renderers.
     */
    private int extraUserIndex;
    /**
     * Discuss row _id from the "_id" extra. -1 means no reply target is chosen when the screen
     * opens.
     */
    private int discussId;
    LinearLayout faceContainer;
    private EditText messageEdit;
    private ViewPager facePager;

    /**
     * Topic row from the "topic" table. It is moved to its first row in onCreate and read later by
     * listeners, so it must stay open until onDestroy.
     */
    private Cursor cursor;

    /**
     * Its service field is read in onSend, which does nothing while that field is null.
     */
    private SocketServiceBinder socketHelper;

    /**
     * Caller must have moved the cursor onto a discuss row. The name comes from the "person" table
     * when a row matches the sender index; otherwise the name stored in the discuss row is used.
     * The row's _id becomes the edit's tag, so for _id 42 onSend later looks up discuss 42 to find
     * the receiver.
     */
    private void showReplyHint(Cursor cursor) {
        int sender_user_index = cursor.getInt(cursor.getColumnIndex(Discuss.DISCUSS_SENDUSER_INDEX));
        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
        Cursor myCursor = db.query("person", new String[]{"photourl", "name"}, "my_index=?",
                new String[]{String.valueOf(sender_user_index)}, null, null, null);
        String senderName = null;
        if (myCursor.moveToFirst()) {
            senderName = myCursor.getString(myCursor.getColumnIndex("name"));
        } else {
            senderName = cursor.getString(cursor.getColumnIndex(Discuss.SENDER_NAME));
        }

        View sendBar = findViewById(R.id.home_replay_send_bar_ref);
        EditText edit = (EditText) sendBar.findViewById(R.id.chat_et_message);
        String hint = String.format(this.getString(R.string.reply_s), senderName);
        edit.setHint(hint);
        edit.setTag(cursor.getInt(cursor.getColumnIndex("_id")));

        myCursor.close();
    }

    /**
     * Clears the reply target only when the box is empty, so text already typed keeps the person
     * it answers.
     */
    private void resetReplyHint() {
        View sendBar = findViewById(R.id.home_replay_send_bar_ref);
        EditText editText = (EditText) sendBar.findViewById(R.id.chat_et_message);
        CharSequence text = editText.getText();
        if (TextUtils.isEmpty(text)) {
            editText.setHint(R.string.say_something);
            editText.setTag(null);
        }
    }

    public void hideSoftInput() {
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(this.getWindow().getAttributes().softInputMode !=2){
            if(this.getCurrentFocus()!=null )
                inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Reads the sender from the topic cursor, not from the clicked view. The page address is the
     * stored "key-nodejs-url" followed by "/profile/" and the index, so sender 15 opens
     * ".../profile/15" with the sender name as title. Any exception is printed and logged rather
     * than thrown.
     */
    public void onAvatarClicked(View v) {

        try {
            int user_type = cursor.getInt(cursor.getColumnIndex("sender_user_type"));
            // no profile page for these sender types
            if (user_type == 6 || user_type == 0) {
                return;
            }
            int userIndex = cursor.getInt(cursor.getColumnIndex("sender_user_index"));
            String userName = cursor.getString(cursor.getColumnIndex("sender_user_name"));
            Intent intent = new Intent(this, WebViewActivity.class);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            String baseUrl = sp.getString("key-nodejs-url", null);
            String detailUrl = String.format("%s/profile/%d", baseUrl, userIndex);
            intent.putExtra("extra-web-url", detailUrl);
            intent.putExtra("extra-title", userName);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            AppHelper.logError(e);
        }
    }

    /**
     * An open emoji panel is closed first; only a second back press leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (faceContainer.getVisibility() == View.VISIBLE) {
            faceContainer.setVisibility(View.GONE);
            return;
        }

        super.onBackPressed();
    }

    /**
     * Handles three sources: a discuss item chooses that discuss as reply target and opens the
     * keyboard, the topic container drops the target, and the message box closes the emoji panel.
     * The last check is a separate if, so it is tested for every click.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.topic_discuss_item) {
            // The item must carry a TopicsActivity.DiscussTag under R.id.click_tag; its discussId
            // picks the row.
            TopicsActivity.DiscussTag tag = (TopicsActivity.DiscussTag) v.getTag(R.id.click_tag);
            SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
            Cursor cursor = db.query(Discuss.TABLE_NAME, null, "_id=?",
                    new String[]{String.valueOf(tag.discussId)}, null, null, null);
            if (cursor.moveToFirst()) {
                showReplyHint(cursor);
            }
            cursor.close();
            View sendBar = findViewById(R.id.home_replay_send_bar_ref);
            EditText messageEdit = (EditText) sendBar.findViewById(R.id.chat_et_message);
            showSoftKeyboard(messageEdit);
        } else if (v.getId() == R.id.replay_content_container) {
            resetReplyHint();
        }
        if (v.getId() == R.id.chat_et_message) {
            if (faceContainer.getVisibility() == View.VISIBLE) {
                faceContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The send bar and emoji panel are wired before the extras are checked. Each early finish
     * returns before the socket is bound, so onDestroy must accept a null cursor and a null
     * socketHelper.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_replay);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        faceContainer = (LinearLayout) findViewById(R.id.chat_face_container);
        View faceButton = findViewById(R.id.home_replay_send_bar_ref).findViewById(R.id.image_face);
        faceButton.setOnClickListener(new View.OnClickListener() {@Override
            public void onClick(View v) {
            hideSoftInput();
            // The keyboard is hidden before the panel is toggled so both are never shown together.
            faceContainer.setVisibility(faceContainer.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        }});

        messageEdit = (EditText) findViewById(R.id.home_replay_send_bar_ref).findViewById(R.id.chat_et_message);
        messageEdit.setOnClickListener(this);
        facePager = (ViewPager) findViewById(R.id.face_viewpager);
        FaceInputHelper.initFacePanel(this, findViewById(R.id.replay_edit_ref));


        int myIndex = getIntent().getIntExtra("my_index", 0);
        if (myIndex == 0) {
            //invalid extras, just close current activity.
            super.finish();
            return;
        }
        extraUserIndex = getIntent().getIntExtra("extra_user_index", 0);
        if (extraUserIndex == 0) {
            Toast.makeText(this, R.string.get_user_info_error, Toast.LENGTH_LONG).show();
            super.finish();
            return;
        }
        // -1 is the default when no discuss is preselected; the finally block below tests for it.
        discussId = getIntent().getIntExtra("_id", -1);

        // myIndex is an int, so the selection is a plain number such as "my_index = 7".
        String selection = "my_index" + " = " + myIndex;
        try {
            cursor = BabyOnlineSQLiteOpenHelper.getDB().rawQuery("select * from topic where " + selection, null);
            // With no matching topic the activity finishes; the finally block still runs before
            // the return.
            if (!cursor.moveToFirst()) {
                super.finish();
                return;
            }

            View top = findViewById(R.id.replay_content_container);
            top.setOnClickListener(this);
            top.findViewById(R.id.topic_item_action_container).setVisibility(View.GONE);

            topicHolder = new TopicsActivity.TopicViewHolder(top);
            topicHolder.shareView.setVisibility(View.GONE);
            top.setTag(topicHolder);
            topicHolder.avatarView.setVisibility(View.VISIBLE);
            String images = cursor.getString(cursor.getColumnIndex("photourl"));

            int sender_user_index = cursor.getInt(cursor.getColumnIndex("sender_user_index"));
            int sender_user_type = cursor.getInt(cursor.getColumnIndex("sender_user_type"));

            String message = cursor.getString(cursor.getColumnIndex("theme"));
            ArrayList<CharSequence> parseResult = new ArrayList<>();
            // When the theme parses as a special message, entry 0 is the video URL and entry 1 the
            // text shown. images is forced to "[]" so no image grid is drawn next to the video.
            if (TheAppLike.parseBracketMessage(message, parseResult)) {
                String videoUrl = String.valueOf(parseResult.get(0));
                topicHolder.setVideoUrl(videoUrl);
                message = String.valueOf(parseResult.get(1));
                images = "[]";

                topicHolder.videoRender.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The theme is parsed again from the cursor at click time, which is why
                        // the cursor must still be open.
                        String message = cursor.getString(cursor.getColumnIndex("theme"));
                        ArrayList<CharSequence> parseResult = new ArrayList<>();
                        if (TheAppLike.parseBracketMessage(message, parseResult)) {
                            ShortVideoFragment.TopicMenuBuilder builder = new ShortVideoFragment.TopicMenuBuilder(ReplayActivity.this);
                            builder.setAnchorView(v);
                            builder.setVideoWidth(topicHolder.videoWidth);
                            builder.setVideoHeight(topicHolder.videoHeight);
                            String videoUrl = String.valueOf(parseResult.get(0));
                            builder.setVideoUri(Uri.parse(videoUrl));
                            builder.show();
                        }
                    }
                });
            } else {
                // A plain topic clears any earlier video and its click listener.
                topicHolder.setVideoUrl(null);
                topicHolder.videoRender.setOnClickListener(null);
            }

            topicHolder.themeView.setText(message);
            if (TextUtils.isEmpty(message)) {
                topicHolder.themeView.setVisibility(View.GONE);
            } else {
                topicHolder.themeView.setVisibility(View.VISIBLE);
            }

            TextView userName = topicHolder.userNameView;
            ImageView avatar = topicHolder.avatarView;
            avatar.setImageResource(R.drawable.ic_user);
            avatar.setTag(R.id.click_tag, topicHolder);

            userName.setText(null);

            // bindSenderProfile reports whether it filled in the avatar. When it did not, the
            // photo, name and role icon stored in the topic row are used instead.
            boolean hasAvatar = TopicsActivity.renderSender(this, avatar, userName, sender_user_index);
            if (!hasAvatar) {
                String sender_user_photo = cursor.getString(cursor.getColumnIndex("sender_user_photo"));
                String sender_user_name = cursor.getString(cursor.getColumnIndex("sender_user_name"));
                if (!TextUtils.isEmpty(sender_user_photo)) {
                    DrawableTypeRequest<String> builder = Glide.with(this)
                            .load(AppHelper.urlDecode(sender_user_photo));
                    builder.centerCrop();
                    builder.into(avatar);
                }
                if (!TextUtils.isEmpty(sender_user_name)) {
                    userName.setText(sender_user_name);
                }
                int identifyIcon = Person.getIdentifyResource(sender_user_type);

                // The icon for the sender type is drawn at the end of the name.
                userName.setCompoundDrawablesWithIntrinsicBounds(0, 0, identifyIcon, 0);
            }

            String schoolName = cursor.getString(cursor.getColumnIndex("school_name"));
            String className = cursor.getString(cursor.getColumnIndex("class_name"));
            // The description line is hidden only when both names are empty; for school "Sunny"
            // and class "Class 2" it reads "Sunny  Class 2".
            if (TextUtils.isEmpty(schoolName) && TextUtils.isEmpty(className)) {
                topicHolder.userDescView.setVisibility(View.GONE);
            } else {
                topicHolder.userDescView.setVisibility(View.VISIBLE);
                topicHolder.userDescView.setText(String.format("%s  %s", schoolName, className));
            }

            TextView sendTimeView = topicHolder.sendTimeView;
            sendTimeView.setText(cursor.getString(cursor.getColumnIndex("sendtime")));
            TopicsActivity.renderImages(this, topicHolder, images, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the image list from the cursor again and URL-decodes each entry. The
                    // tapped view's position in its GridLayout gives the start index, so the third
                    // image opens the gallery at 2; any other parent starts at 0.
                    String images = cursor.getString(cursor.getColumnIndex("photourl"));
                    try {
                        JSONArray jsonArray = new JSONArray(images);
                        int imageCount = jsonArray.length();
                        Uri[] uris = new Uri[imageCount];
                        for (int i = 0; i < imageCount; i++) {
                            String value = jsonArray.getString(i);
                            uris[i] = Uri.parse(AppHelper.urlDecode(value));
                        }
                        ViewParent parent = v.getParent();
                        int index = 0;
                        if (parent instanceof GridLayout) {
                            index = ((GridLayout) parent).indexOfChild(v);
                        }
                        ImageGalleryActivity.launch(ReplayActivity.this, v, uris, index);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            ViewGroup discussContainer = topicHolder.discussContainer;
            // This activity is passed as the click listener, so taps on discuss items come back to
            // onClick.
            TopicsActivity.renderDiscusses(this, cursor, extraUserIndex, discussContainer, this);

            TopicsActivity.renderLikes(this, cursor, topicHolder.likeUsersView, topicHolder.likeButton, extraUserIndex);
        } finally {
            View sendBar = findViewById(R.id.home_replay_send_bar_ref);
            EditText edit = (EditText) sendBar.findViewById(R.id.chat_et_message);
            edit.setHint(this.getString(R.string.say_something));
            AppHelper.setupMessageInput(sendBar);
            if (discussId != -1) {
                SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
                Cursor cursor = db.query(Discuss.TABLE_NAME, null, "_id=?",
                        new String[]{String.valueOf(discussId)}, null, null, null);
                if (cursor.moveToFirst()) {
                    showReplyHint(cursor);
                }
                cursor.close();
            }
        }

        // The send button follows the connection state: disabled on disconnect and enabled on
        // connect.
        SocketServiceBinder binder = new SocketServiceBinder(this);
        binder.bindWithListener(new SocketServiceBinder.ConnectionListener() {
            @Override
            public void onDisconnected() {
                View sendBar = findViewById(R.id.home_replay_send_bar_ref);
                sendBar.findViewById(R.id.btn_send).setEnabled(false);
            }

            @Override
            public void onConnected(SocketIOService service) {
                View sendBar = findViewById(R.id.home_replay_send_bar_ref);
                sendBar.findViewById(R.id.btn_send).setEnabled(true);
            }
        });
        socketHelper = binder;
    }

    /**
     * Closes the topic cursor and unbinds the socket helper. Both may be null after an early
     * finish in onCreate.
     */
    @Override
    protected void onDestroy() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }

        FaceInputHelper.release(this, facePager);

        SocketServiceBinder helper = socketHelper;
        if (helper != null) {
            helper.unbind();
            socketHelper = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Flow: needs a connected service and non-empty text. The receiver comes from the discuss row
     * named by the edit's tag; with no tag receiverIndex stays 0, which replies to the topic
     * itself. The request is sent as a "topic_discuss" event with a cancelable progress dialog. On
     * "OK" the new discuss is stored locally and the activity finishes with RESULT_OK.
     */
    public void onSend(View v) {
        SocketIOService service = socketHelper.service;
        if (service == null) {
            return;
        }
        View sendBar = findViewById(R.id.home_replay_send_bar_ref);
        EditText edit = (EditText) sendBar.findViewById(R.id.chat_et_message);
        final String content = edit.getText().toString();
        if (TextUtils.isEmpty(content)) {
            edit.requestFocus();
            return;
        }
        int receiverIndex = 0;
        String receiverName = null;
        final SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
        // The tag is set only by showReplyHint, always as the Integer _id of a discuss row.
        if (edit.getTag() != null) {
            int discussId = (Integer) edit.getTag();
            Cursor cursor = db.query(Discuss.TABLE_NAME, null, "_id=?",
                    new String[]{String.valueOf(discussId)}, null, null, null);
            if (cursor.moveToFirst()) {
                receiverIndex = cursor.getInt(cursor.getColumnIndex(Discuss.DISCUSS_SENDUSER_INDEX));
                receiverName = cursor.getString(cursor.getColumnIndex(Discuss.SENDER_NAME));
            }
            cursor.close();
        }
        final ProgressDialog progressDialog = ProgressDialog.show(this, null,
                getString(R.string.please_waiting), true, true);
        try {
            JSONObject jsonObject = new JSONObject();
            final int myIndex = getIntent().getIntExtra("my_index", 0);
            jsonObject.put("t_id", myIndex);
            // Content is Base64 of the string's default-charset bytes, the same encoding stored
            // locally below.
            jsonObject.put("content", Base64.encodeToString(content.getBytes(), Base64.DEFAULT));

            final int targetIndex = receiverIndex;
            final String targetName = receiverName;
            jsonObject.put("target", receiverIndex);
            service.emitEvent("topic_discuss", jsonObject, new Ack() {
                @Override
                public void call(Object... args) {
                    try {
                        // The reply's first argument is read as a JSON object with a "result"
                        // string and, on success, the new discuss "id".
                        JSONObject response = (JSONObject) args[0];
                        String result = response.getString("result");
                        if ("OK".equals(result)) {
                            int id = response.getInt("id");
                            JSONObject object = new JSONObject();
                            // The server-assigned id becomes the row's index, so the local copy
                            // matches the server record.
                            object.put(Discuss.INDEX, id);
                            object.put(Discuss.DISCUSS_SENDUSER_INDEX, extraUserIndex);
                            object.put(Discuss.DISCUSS_CONTENT, Base64.encodeToString(content.getBytes(), Base64.DEFAULT));
                            object.put(Discuss.TOPIC_INDEX, myIndex);
                            // Receiver columns are filled only for a reply to a person; a reply to
                            // the topic leaves them out.
                            if (targetIndex != 0) {
                                object.put(Discuss.RECEIVER_INDEX, targetIndex);
                                object.put(Discuss.RECEIVER_NAME, targetName);
                            }

                            // The local send time uses the device clock in "yyyy-MM-dd HH:mm:ss"
                            // form.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            object.put(Discuss.SEND_DATE_TIME, dateFormat.format(new Date()));

                            ContentValues values = new ContentValues();
                            BabyOnlineSQLiteOpenHelper.json2contentValue(object, values);
                            BabyOnlineSQLiteOpenHelper.fixCols(values, Discuss.class);
                            // replace removes any row that clashes on a unique key, so storing the
                            // same id twice keeps one row.
                            db.replace(Discuss.TABLE_NAME, null, values);

                            ReplayActivity.this.setResult(Activity.RESULT_OK);
                            ReplayActivity.this.finish();
                        } else {
                            // The toast is posted through the view so it is shown on the UI
                            // thread.
                            v.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ReplayActivity.this, R.string.discuss_error, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch (Exception e) {
                        AppHelper.logError(e);
                    } finally {
                        // The dialog is dismissed on success, failure and exception alike.
                        progressDialog.dismiss();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            // If the payload cannot be built, nothing is sent and the dialog is closed here.
            progressDialog.dismiss();
        }
    }

    /**
     * Touches that no child view handled drop an empty reply target; the event is always reported
     * as consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        resetReplyHint();
        super.onTouchEvent(event);
        return true;
    }

    public void showSoftKeyboard(View view) {
        // The keyboard is requested only when the view actually took focus.
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
