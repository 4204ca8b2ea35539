/*
 * Shows one conversation, either with a single peer or with a class group, as a reversed
 * RecyclerView over a local SQLite cursor of im_msg rows sorted newest first, so position 0 is the
 * newest message at the bottom. Rows reach the table in two ways: HTTP fetches bring the latest
 * messages on load and older ones on pull-to-refresh, and local sends insert a row at once and
 * then emit it through the bound SocketIOService. Images are uploaded first and sent once their
 * remote URL is known. Each send registers an ack in pendingSends. The ack, the upload receivers
 * and the service's new-message signal each reload the cursor on a background thread and swap it
 * in on the UI thread through CursorCallback objects. The single cursor field is shared and
 * repositioned by nearly every bind, click and scan, so any code that reads a row must first move
 * the cursor to it.
 */
package com.melraro.android.babyonline;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melraro.android.CursorListFragment;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.ImMsg;
import com.melraro.android.babyonline.data.News;
import com.melraro.android.babyonline.data.Person;
import com.melraro.android.babyonline.data.UploadFile;
import com.melraro.android.babyonline.fragment.ImageGalleryActivity;
import com.melraro.android.kfkt.R;
import com.melraro.android.lnas.babyonline.FaceInputHelper;
import com.melraro.android.lnas.babyonline.UploadHelper;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;

import io.socket.client.Ack;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the medication status icon, the message field and the face and
 * extend buttons, and as the long-click listener that opens the copy and share popup on plain text
 * messages.
 */
public class ChatActivity extends CursorListFragment implements View.OnClickListener, View.OnLongClickListener {

    private static final String TAG = ChatActivity.class.getSimpleName();
    /**
     * Panel holding the face pager; onClick switches it between the face pages and the last
     * (extend) page, and onBackPressed hides it before the activity can close.
     */
    LinearLayout faceContainer;
    /**
     * Kept in a field because the scanner client's callbacks call scanFile and disconnect on this
     * connection; a new one is made for each camera result.
     */
    private MediaScannerConnection mediaScanner;

    /**
     * Completion callback for one image upload, keyed by the local im_msg row _id. The activity is
     * held weakly, so an upload still running does not keep it reachable. The table is updated
     * even when the activity is gone, so the row is right the next time it is shown.
     */
    static class UploadResultReceiver extends UploadHelper.UploadCallback {
        final long messageId;
        final WeakReference<ChatActivity> activityRef;

        public UploadResultReceiver(long id, ChatActivity activity) {
            super(new Handler());
            messageId = id;
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onUploadResult(String url, Throwable tr, int code) {

            // A non-empty url means success. file_url is switched from the local path to the
            // remote url, so bindImageMessage takes its uploaded branch from then on, and the
            // message itself is then sent over the socket.
            if (!TextUtils.isEmpty(url)) {
                ContentValues values = new ContentValues();
                values.put("file_url", url);
                SQLiteDatabase database = BabyOnlineSQLiteOpenHelper.getDB();
                database.update("im_msg"
                        , values
                        , "_id=?"
                        , new String[]{String.valueOf(messageId)});
                values.clear();
                ChatActivity activity = activityRef.get();
                if (activity == null) {
                    Log.e(TAG, "Adapter is null!!!!!");
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject();
                    // Group chats address the group and leave receiver_id 0, and direct chats do
                    // the reverse; for example, a group with peerId 12 sends g_id 12 and
                    // receiver_id 0.
                    jsonObject.put("g_id", activity.groupChat ? activity.peerId : 0)
                            .put("receiver_id", activity.groupChat ? 0 : activity.peerId);
                    jsonObject.put("file_url", url);

                    activity.sendToServer(jsonObject, database, messageId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // An empty url means the upload failed: read_state -1 makes the bind show the
                // error image, and the reloaded cursor lets UploadedItemCursorCallback redraw that
                // row.
                ContentValues values = new ContentValues();
                values.put("read_state", -1);
                BabyOnlineSQLiteOpenHelper.getDB().update("im_msg"
                        , values
                        , "_id=?"
                        , new String[]{String.valueOf(messageId)});
                ChatActivity activity = activityRef.get();
                if (activity == null) {
                    Log.e(TAG, "Adapter is null!!!!!");
                    return;
                }

                // No reload is started for an activity that is finishing.
                if (!activity.isFinishing()) {
                    activity.queryCursorThen(
                            new UploadedItemCursorCallback(this, Objects.requireNonNull(activity), activity));
                }
            }

        }
    }

    /**
     * Progress callback for one image upload. It does not store the progress itself: it redraws
     * the row, and bindImageMessage reads the uploaded and total sizes from the upload file table
     * to set the bar.
     */
    private static class UploadProgressReceiver extends UploadHelper.UploadProgressListener {
        private final long messageId;

        private WeakReference<ChatActivity> activityRef;

        public UploadProgressReceiver(long id, ChatActivity activity) {
            messageId = id;
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onProgress(long current) {
            super.onProgress(current);

            ChatActivity activity = activityRef.get();
            if (activity == null) {
                Log.e(TAG, "Adapter is null!!!!!");
                return;
            }

            if (activity.isFinishing()) {
                return;
            }

            // The scan and the notify run on the UI thread, where the cursor field is also
            // swapped, so the positions found match the cursor the adapter shows.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int where = -1;
                    Cursor cursor = activity.cursor;
                    // This moves the shared cursor without restoring it. Callers that need a row
                    // must position the cursor themselves, as onBindItem does through
                    // getItemViewType.
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        if (cursor.getLong(cursor.getColumnIndex("_id")) == messageId) {
                            where = cursor.getPosition();
                            break;
                        }

                        cursor.moveToNext();
                    }


                    // A row missing from the current cursor leaves where at -1, and nothing is
                    // redrawn.
                    if (where != -1) {
                        activity.recyclerView.getAdapter().notifyItemChanged(where);
                    }
                }
            });
        }
    }

    /**
     * Base for the callbacks passed to queryCursorThen. It closes the cursor being replaced and
     * installs the new one, which is null when the conversation has no rows. Subclasses call it
     * first and then tell the adapter what changed. It runs on the UI thread because
     * queryCursorThen delivers there.
     */
    class CursorUpdater implements CursorCallback {

        @Override
        public void onCursorReady(Cursor loaded) {
            if (cursor != null) {
                cursor.close();
            }
            cursor = loaded;
        }
    }

    /**
     * Upload endpoint given to UploadHelper: the key-nodejs-url preference followed by /image.
     */
    private String imageUrlBase;
    /**
     * The peer's user index in a direct chat, or the group id when groupChat is true; taken from
     * the sender_id extra, and 0 when that extra is absent.
     */
    private int peerId;
    private boolean groupChat;
    /**
     * Acks of sends still waiting for the server, keyed by the local row _id cast to int.
     * ImSendCallback removes its entry when the server answers, sendToServerWithFlag uses the map
     * to skip duplicate sends, and onDestroy marks every remaining row as failed.
     */
    SparseArray<Ack> pendingSends;
    /**
     * The user's own display name, written into source_name of each row this screen inserts.
     */
    private String sourceName;

    /**
     * File URI handed to the camera as its output. It is saved in the instance state, so
     * onActivityResult can still find the photo if the activity is recreated while the camera app
     * is open.
     */
    private Uri cameraImageUri;
    private View sendButton;

    /**
     * The signed-in user's index, used to tell own messages from others and written as the source
     * of new rows. It falls back to the user info preference when the extra is 0.
     */
    private int userIndex;

    private EditText messageEdit;

    /**
     * Creates an empty .jpg named after System.currentTimeMillis under
     * AppHelper.storageDir/Preview, or at the external storage root when that file could not be
     * created, and asks the camera app to write into it. When storage is not mounted, or neither
     * file exists, a toast reports the missing card and no camera is started.
     */
    private void launchCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        try {
            Uri uri = null;
            String storageState = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(storageState)) {
                File file = new File(AppHelper.storageDir + "/Preview");
                file.mkdirs();
                file = new File(file, System.currentTimeMillis() + ".jpg");

                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (!file.exists()) {
                    file = new File(Environment.getExternalStorageDirectory() + "/" + System.currentTimeMillis() + ".jpg");
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (file.exists()) {
                    uri = Uri.fromFile(file);
                }
            }

            if (uri != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                // cameraImageUri is assigned only after startActivityForResult returns; an
                // ActivityNotFoundException skips it and shows the camera error toast instead.
                startActivityForResult(takePictureIntent, REQUEST_CODE_IMAGE_CAM);
                cameraImageUri = uri;
            } else {
                Toast.makeText(this, R.string.sdcard_not_found, Toast.LENGTH_SHORT).show();
            }

        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.camera_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("camera_image_uri", cameraImageUri);
    }

    interface CursorCallback {
        void onCursorReady(Cursor loaded);
    }


    private SwipeRefreshLayout refreshLayout;
    private View.OnClickListener imageClickListener;

    /**
     * Reads the source column of the cursor's current row and looks it up as my_index in the
     * person table. A known person supplies the stored photo and name, and their type picks the
     * icon shown above the name. An unknown sender falls back to the source_photo and source_name
     * saved with the message, and identify stays 6. The name view is null for outgoing rows, which
     * then only get the avatar.
     */
    private void bindSenderInfo(ImageView icon, TextView name) {
        String personName;
        int identify = 6;

        SQLiteDatabase database = BabyOnlineSQLiteOpenHelper.getDB();

        int source = cursor.getInt(cursor.getColumnIndex("source"));
        Cursor personCursor = database.query("person"
                , new String[]{"photourl", "name", "type"}
                , "my_index=?"
                , new String[]{String.valueOf(source)}
                , null
                , null
                , null);

        if (personCursor.moveToFirst()) {
            personName = personCursor.getString(personCursor.getColumnIndex("name"));
            String photoUrl = personCursor.getString(personCursor.getColumnIndex("photourl"));
            if (TextUtils.isEmpty(photoUrl)) {
                Glide.with(this)
                        .load(R.drawable.ic_user)
                        .into(icon);
            } else {
                // Remote photos are decoded by AppHelper.urlDecode, sized to the square
                // chat_item_usr_icon_size and center-cropped, with the default user icon as
                // placeholder.
                int iconWidth = getResources().getDimensionPixelSize(R.dimen.chat_item_usr_icon_size);
                DrawableTypeRequest<?> builder = Glide.with(this)
                        .load(AppHelper.urlDecode(photoUrl));
                builder.placeholder(R.drawable.ic_user);
                builder.override(iconWidth, iconWidth);
                builder.centerCrop();
                builder.into(icon);
            }

            // A null type keeps the default identify of 6.
            if (!personCursor.isNull(personCursor.getColumnIndex("type"))) {
                identify = personCursor.getInt(personCursor.getColumnIndex("type"));
            }
        } else {
            // sender is not a known person, use the photo stored with the message
            String photoUrl = cursor.getString(cursor.getColumnIndex("source_photo"));
            DrawableTypeRequest<?> builder;
            if (TextUtils.isEmpty(photoUrl)) {
                builder = Glide.with(this)
                        .load(R.drawable.ic_user);
            } else {
                int iconWidth = getResources().getDimensionPixelSize(R.dimen.chat_item_usr_icon_size);
                builder = Glide.with(this)
                        .load(AppHelper.urlDecode(photoUrl));
                builder.placeholder(R.drawable.ic_user);
                builder.override(iconWidth, iconWidth);
                builder.centerCrop();
            }
            builder.into(icon);

            personName = cursor.getString(cursor.getColumnIndex("source_name"));
        }

        if (name != null) {
            name.setText(personName);
            name.setCompoundDrawablesWithIntrinsicBounds(0, Person.getIdentifyResource(identify), 0, 0);
        }

        personCursor.close();
    }

    /**
     * Binds an outgoing image row in one of three states. A read_state of -1 shows the error
     * image. An http or https file_url is already uploaded, and the original local file is shown
     * when the upload file table still maps that url to a path. Any other file_url is a local path
     * still being uploaded: the bar shows the stored progress, a recorded upload url triggers the
     * send, and a path with no upload record starts the upload. Binding is what starts an image's
     * upload and send, because sendImageMessage only inserts the row.
     */
    private void bindImageMessage(SentImageViewHolder holder) {

        boolean sendError = false;
        SQLiteDatabase database = BabyOnlineSQLiteOpenHelper.getDB();

        sendError = cursor.getInt(cursor.getColumnIndex("read_state")) == -1;
        if (sendError) {
            holder.progressBar.setVisibility(View.GONE);
            holder.sendStateError.setVisibility(View.VISIBLE);

            DrawableTypeRequest<?> errorBuilder = Glide.with(this)
                    .load(R.drawable.send_img_error);
            errorBuilder.centerCrop();
            errorBuilder.into(holder.imageIcon);

        } else {
            long id = cursor.getInt(cursor.getColumnIndex("_id"));
            String file_url = cursor.getString(cursor.getColumnIndex("file_url"));


            Uri uri = Uri.parse(file_url);
            boolean local = false;
            // local becomes true only for an http or https file_url; every other value is treated
            // as a file path and turned into a file URI below.
            if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                local = true;
            }

            if (!local) {
                uri = Uri.fromFile(new File(file_url));
            }


            if (!local) {
                holder.progressBar.setVisibility(View.VISIBLE);

                Cursor uploadFileCursor = database.query(UploadFile.TABLE_NAME
                        , new String[]{UploadFile.UPLOADED_SIZE, UploadFile.SIZE, UploadFile.URL}
                        , UploadFile.PATH + "=?"
                        , new String[]{file_url}
                        , null
                        , null
                        , null);


                int upload_size = 0;
                int total_size = 100;
                // The upload record for this path gives the bytes done and the total; with no
                // record, the bar stays at 0 of the default total of 100.
                if (uploadFileCursor.moveToFirst()) {
                    upload_size = uploadFileCursor.getInt(uploadFileCursor.getColumnIndex(UploadFile.UPLOADED_SIZE));
                    total_size = uploadFileCursor.getInt(uploadFileCursor.getColumnIndex(UploadFile.SIZE));
                    String uploadedUrl = uploadFileCursor.getString(uploadFileCursor.getColumnIndex(UploadFile.URL));
                    // An upload that has finished while its row still holds the local path is
                    // completed here. The message is sent, and file_url is switched to the remote
                    // url so the next bind takes the uploaded branch.
                    if (!TextUtils.isEmpty(uploadedUrl)) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("g_id", groupChat ? peerId : 0)
                                    .put("receiver_id", groupChat ? 0 : peerId);

                            jsonObject.put("file_url", uploadedUrl);

                            sendToServer(jsonObject, database, id);

                            holder.progressBar.setVisibility(View.GONE);


                            ContentValues values = new ContentValues();
                            values.put("file_url", uploadedUrl);
                            database.update("im_msg", values, "_id=?"
                                    , new String[]{String.valueOf(id)});
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // The receivers get the row _id so they can update and redraw this row when
                    // the upload reports progress or ends.
                    UploadHelper.uploadImage(this, uri, imageUrlBase
                            , new UploadProgressReceiver(id, this), new UploadResultReceiver(id, this));
                }
                uploadFileCursor.close();

                // Percent done in integer math: 300 of 1200 bytes gives 300 * 100 / 1200 = 25.
                holder.progressBar.setProgress(upload_size * 100 / total_size);
            } else {
                holder.progressBar.setVisibility(View.GONE);

                //如果图片已经上传完成，显示本地图片

                Cursor localPathCursor = database.query(UploadFile.TABLE_NAME
                        , new String[]{UploadFile.PATH}
                        , UploadFile.URL + "=?"
                        , new String[]{file_url}
                        , null
                        , null
                        , null);

                // Without a matching record, the remote URI is loaded as it is.
                if (localPathCursor.moveToFirst()) {

                    String path = localPathCursor.getString(localPathCursor.getColumnIndex(UploadFile.PATH));
                    uri = Uri.fromFile(new File(path));
                }
                localPathCursor.close();
            }

            DrawableTypeRequest<?> builder = Glide.with(this)
                    .load(uri);
            builder.centerCrop();
            builder.into(holder.imageIcon);

            holder.sendStateError.setVisibility(View.GONE);
        }

    }

    /**
     * Fills a text bubble from the content column of the current row, as classified by
     * TheAppLike.matchMessageType. Types 1 and 2 show a clickable status icon. Types 1, 2 and 3
     * get no copy and share popup, and every other type gets the long-click popup. The icon is
     * hidden and its listener cleared first because holders are reused across rows.
     */
    private void bindTextMessage(TextView content, ImageView statusIcon) {
        String plainText = cursor.getString(cursor.getColumnIndex("content"));

        statusIcon.setVisibility(View.GONE);
        statusIcon.setOnClickListener(null);
        switch (TheAppLike.matchMessageType(plainText)) {
            case 1: {
                // medication taken
                content.setOnLongClickListener(null);
                statusIcon.setVisibility(View.VISIBLE);
                statusIcon.setImageResource(R.drawable.medication_finish);
                statusIcon.setOnClickListener(this);
            }
            break;
            case 2: {
                // medication reminder
                content.setOnLongClickListener(null);
                // The content loses two characters at each end and is split on "/", and field 3 is
                // parsed as the scheduled time; for #[a/7/b/T]# the fields are a, 7, b and T.
                String[] infos = plainText.substring(2, plainText.length() - 2).split("/");

                try {
                    Date medical = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(infos[3]);
                    Calendar calendar = Calendar.getInstance();
                    long wait = medical.getTime() - calendar.getTimeInMillis();

                    boolean pending = wait > 0;

                    // A time still ahead shows the pending icon and a passed time shows the
                    // timeout icon; a time that fails to parse leaves the icon hidden.
                    if (pending) {
                        statusIcon.setImageResource(R.drawable.medication_pendding);
                    } else {
                        boolean alert = wait < 10800000L;

                        statusIcon.setImageResource(R.drawable.medication_timeout);
                    }

                    statusIcon.setOnClickListener(this);
                    statusIcon.setVisibility(View.VISIBLE);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }
            break;
            case 3: {
                content.setOnLongClickListener(null);
            }
            break;
            default: {
                content.setOnLongClickListener(this);
            }
            break;
        }

        CharSequence spanText = TheAppLike.formatMessage(this, content, plainText);
        content.setText(spanText);
    }

    /**
     * Shows the row's send_time, then looks at the next cursor row. Because the cursor is newest
     * first, that row is the previous message, shown just above in the reversed list. Example:
     * 12:00:00 and 12:04:59 on the same day differ by 299000 ms, so this row's time is hidden,
     * while 12:05:00 gives 300000 ms and the time stays. The last row has no next row and always
     * shows its time.
     */
    private void bindTimestamp(TextView timestamp) {
        String time = cursor.getString(cursor.getColumnIndex("send_time"));
        timestamp.setText(time);

        timestamp.setVisibility(View.VISIBLE);
        int current = cursor.getPosition();
        if (cursor.moveToNext()) {
            String next = cursor.getString(cursor.getColumnIndex("send_time"));

            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date c = sdf.parse(time);
                Date n = sdf.parse(next);

                //如果两条消息发送时间间隔小于5分钟，则隐藏第二条消息的时间
                boolean foldTimeReserve = Math.abs(c.getTime() - n.getTime()) < 300 * 1000;

                if (foldTimeReserve) {
                    timestamp.setVisibility(View.GONE);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Moves back to the bound row. When moveToNext fails, the cursor is left after the
            // last row, and onBindItem reads nothing after this call.
            cursor.moveToPosition(current);
        }
    }


    /**
     * Each holder tags its clickable views with itself under R.id.click_tag, so listeners can find
     * the adapter position of the clicked row and move the cursor there. imageClickListener is
     * read when the holder is built, so it has to be assigned before the first holder is created.
     */
    class SentImageViewHolder extends RecyclerView.ViewHolder {
        private final ImageView sendStateError;
        private final ImageView avatar;
        private final ImageView imageIcon;
        private final ProgressBar progressBar;
        private final TextView timestamp;

        public SentImageViewHolder(View itemView) {
            super(itemView);

            sendStateError = itemView.findViewById(R.id.send_state_error);
            avatar = itemView.findViewById(R.id.iv_userhead);
            imageIcon = itemView.findViewById(android.R.id.icon);
            imageIcon.setOnClickListener(imageClickListener);
            imageIcon.setTag(R.id.click_tag, this);
            progressBar = itemView.findViewById(android.R.id.progress);
            timestamp = itemView.findViewById(R.id.timestamp);
        }
    }

    class ReceivedImageViewHolder extends RecyclerView.ViewHolder {
        private final ImageView avatar;
        private final TextView userId;
        private final ImageView imageIcon;
        private final TextView timestamp;

        public ReceivedImageViewHolder(View itemView) {
            super(itemView);

            avatar = itemView.findViewById(R.id.iv_userhead);
            imageIcon = itemView.findViewById(android.R.id.icon);
            imageIcon.setOnClickListener(imageClickListener);
            imageIcon.setTag(R.id.click_tag, this);
            userId = itemView.findViewById(R.id.tv_userid);
            timestamp = itemView.findViewById(R.id.timestamp);
        }
    }

    /**
     * The content view's long-click listener and the status icon's click listener are set for each
     * row in bindTextMessage, not here.
     */
    class ReceivedTextViewHolder extends RecyclerView.ViewHolder {
        private final ImageView avatar;
        private final TextView contentView;
        private final ImageView statusIcon;
        private final TextView userId;
        private final TextView timestamp;

        public ReceivedTextViewHolder(View itemView) {
            super(itemView);

            avatar = itemView.findViewById(R.id.iv_userhead);
            contentView = itemView.findViewById(R.id.tv_chatcontent);
            contentView.setTag(R.id.click_tag, this);
            userId = itemView.findViewById(R.id.tv_userid);
            statusIcon = itemView.findViewById(R.id.iv_text_msg_status);
            statusIcon.setTag(R.id.click_tag, this);
            timestamp = itemView.findViewById(R.id.timestamp);
        }
    }

    class SentTextViewHolder extends RecyclerView.ViewHolder {
        private final ImageView sendStateError;
        private final ImageView avatar;
        private final TextView contentView;
        private final ImageView statusIcon;
        private final TextView timestamp;

        public SentTextViewHolder(View itemView) {
            super(itemView);

            sendStateError = itemView.findViewById(R.id.send_state_error);
            contentView = itemView.findViewById(R.id.tv_chatcontent);
            contentView.setTag(R.id.click_tag, this);
            avatar = itemView.findViewById(R.id.iv_userhead);
            statusIcon = itemView.findViewById(R.id.iv_text_msg_status);
            statusIcon.setTag(R.id.click_tag, this);
            timestamp = itemView.findViewById(R.id.timestamp);
        }
    }

    /**
     * Handles the copy and share items of the popup opened by onLongClick; the items carry the
     * long-pressed holder in their click tag.
     */
    private View.OnClickListener popupItemClickListener;

    /**
     * The view type numbers match TXT_IN=0, TXT_OUT=1, IMG_OUT=2 and IMG_IN=3 from
     * getItemViewType. An unknown type returns null.
     */
    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        LayoutInflater inflater = getLayoutInflater();

        switch (viewType) {
            case 1: {
                //text-出方向

                View itemView = inflater.inflate(R.layout.im_sent_txt, parent, false);

                holder = new SentTextViewHolder(itemView);
            }
            break;
            case 0: {
                //text-入方向

                View itemView = inflater.inflate(R.layout.im_received_txt, parent, false);

                holder = new ReceivedTextViewHolder(itemView);
            }
            break;
            case 2: {
                //image-出方向

                View itemView = inflater.inflate(R.layout.im_sent_img, parent, false);
                holder = new SentImageViewHolder(itemView);
            }
            break;
            case 3: {
                //image-入方向

                View itemView = inflater.inflate(R.layout.im_received_img, parent, false);
                holder = new ReceivedImageViewHolder(itemView);
            }
            break;
            default: {

            }
            break;
        }

        return holder;
    }

    /**
     * Reverse layout puts adapter position 0, the newest row of the DESC cursor, at the bottom.
     * New messages are therefore inserted at position 0, and scrolling to 0 shows the latest.
     */
    @Override
    protected void setupRecyclerView(Bundle savedInstanceState) {
        super.setupRecyclerView(savedInstanceState);

        recyclerView.removeItemDecoration(decoration);

        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        manager.setReverseLayout(true);
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.activity_chat);
    }

    /**
     * socketService is set in onServiceConnected and cleared on a rebind or in onDestroy; the send
     * button is enabled while it is set.
     */
    private ServiceConnection serviceConnection;
    private SocketIOService socketService;
    private boolean serviceBound;
    private String chatTitle;

    /**
     * The copy and share popup currently shown, kept so that a click on one of its items can
     * dismiss it.
     */
    private PopupWindow popupWindow;
    private BroadcastReceiver connectionReceiver;
    private ViewPager facePager;

    /**
     * Ignores the given text and passes null to the base class, so an empty conversation shows no
     * empty-state text.
     */
    @Override
    protected void setEmptyText(CharSequence text) {
        super.setEmptyText(null);
    }

    /**
     * Before closing, every unread row (read_state 0) of this conversation is marked read (1). A
     * group chat matches its g_id. The result is RESULT_OK whenever the screen is left through
     * finish.
     */
    @Override
    public void finish() {

        ContentValues readState = new ContentValues();
        readState.put("read_state", 1);

        if (groupChat) {
            BabyOnlineSQLiteOpenHelper.getDB()
                    .update("im_msg", readState, "g_id=? AND read_state =0"
                            , new String[]{String.valueOf(peerId)});
        } else {
            // For peerId 9 this matches rows sent by 9 or sent to 9, outside any group.
            BabyOnlineSQLiteOpenHelper.getDB()
                    .update("im_msg", readState
                            , String.format("(%s=? OR %s=?) AND %s=0 AND %s=0", "source", "receiver_id", "read_state", "g_id")
                            , new String[]{String.valueOf(peerId), String.valueOf(peerId)});
        }


        setResult(Activity.RESULT_OK);
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The intent extras are read before super.onCreate, so peerId, groupChat and userIndex are
        // set before any base-class code that runs from it.
        peerId = getIntent().getIntExtra("sender_id", 0);
        groupChat = getIntent().getBooleanExtra("extra_group_chat", false);
        sourceName = getIntent().getStringExtra("extra-user-name");
        userIndex = getIntent().getIntExtra("extra_user_index", 0);

        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            cameraImageUri = savedInstanceState.getParcelable("camera_image_uri");
        }

        pendingSends = new SparseArray<>();

        imageUrlBase = PreferenceManager.getDefaultSharedPreferences(this).getString("key-nodejs-url", null) + "/image";


        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swiperefresh);
        refreshLayout = swipeRefreshLayout;
        // Pull-to-refresh loads older messages. The cursor's last row is the oldest shown, and its
        // my_index is sent as id to instanceMessagesBack on a background thread. For group 12 with
        // oldest my_index 340, the url ends in /api/v2/class/12/instanceMessagesBack?id=340, and a
        // direct chat uses /user/ instead. With no cursor, the spinner is stopped and nothing is
        // fetched.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                final Cursor existCursor = cursor;
                if (existCursor == null) {
                    refreshLayout.setRefreshing(false);
                    return;
                }

                existCursor.moveToLast();
                final int id = existCursor.getInt(existCursor.getColumnIndex("my_index"));

                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {

                        final Cursor loaded;

                        OkHttpClient httpClient = TheAppLike.httpClient;
                        String url = PreferenceManager.getDefaultSharedPreferences(ChatActivity.this)
                                .getString("key-nodejs-url", null);

                        if (groupChat) {
                            url = String.format("%s/api/v2/class/%d/instanceMessagesBack?id=%d", url, peerId, id);
                        } else {
                            url = String.format("%s/api/v2/user/%d/instanceMessagesBack?id=%d", url, peerId, id);
                        }

                        Request.Builder requestBuilder = new Request.Builder();
                        requestBuilder.url(url);
                        Request request = requestBuilder.build();

                        try {
                            Response response = httpClient.newCall(request).execute();
                            boolean success = response.code() == 200;
                            if (success && !isFinishing()) {
                                JSONObject resultJson = new JSONObject(response.body().string());
                                JSONArray records = resultJson.optJSONArray("records");
                                if (records == null) {
                                    return;
                                }

                                SQLiteDatabase database = BabyOnlineSQLiteOpenHelper.getDB();

                                List<JSONObject> jsonObjects = new ArrayList<>();
                                for (int i = 0; i < records.length(); i++) {
                                    jsonObjects.add(records.getJSONObject(i));
                                }

                                // Records are applied in ascending order of their index field.
                                Collections.sort(jsonObjects, new Comparator<JSONObject>() {
                                    @Override
                                    public int compare(JSONObject o1, JSONObject o2) {
                                        return o1.optInt("index") - o2.optInt("index");
                                    }
                                });

                                ContentValues contentValues = new ContentValues();
                                for (int i = 0; i < jsonObjects.size(); i++) {
                                    JSONObject jsonObject = jsonObjects.get(i);

                                    // A record with dl 1 deletes the local row with that my_index;
                                    // every other record is inserted, replacing any row it
                                    // conflicts with on a unique column.
                                    int state = jsonObject.optInt("dl");
                                    if (state == 1) {

                                        database.delete("im_msg"
                                                , "my_index=?"
                                                , new String[]{String.valueOf(jsonObject.opt("index"))});
                                    } else {
                                        contentValues.clear();
                                        BabyOnlineSQLiteOpenHelper.json2contentValue(jsonObject, contentValues);
                                        // end_point is the other party of the row. For an own
                                        // message it is the receiver in a direct chat or peerId in
                                        // a group; otherwise it is the sender. With userIndex 5
                                        // and peer 9, a record from 5 to 9 and a record from 9
                                        // both get 9.
                                        contentValues.put("end_point", jsonObject.optInt("source") == userIndex
                                                ? (jsonObject.optInt("g_id") == 0 ? jsonObject.optInt("receiver_id") : peerId) : jsonObject.optInt("source"));
                                        BabyOnlineSQLiteOpenHelper.fixCols(contentValues, ImMsg.class);

                                        database.insertWithOnConflict("im_msg", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                                    }
                                }

                                // The reload runs here, off the UI thread; it is null when the
                                // conversation has no rows.
                                loaded = (Cursor) getLoadingProgress();

                            } else {
                                response.close();
                                loaded = null;
                            }

                            // On failure or an empty result the method returns without updating
                            // the list.
                            if (loaded == null) {
                                return;
                            }

                            // On the UI thread the older rows are counted. The old cursor's last
                            // row, the oldest shown, is found again in the new cursor, and the new
                            // rows are those after it. Example: 20 old rows (last position 19) and
                            // 35 new ones give inserted = 34 - 19 = 15, announced at positions 20
                            // to 34. Because of the reverse layout, these appear above the old
                            // top.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshLayout.setRefreshing(false);

                                    int firstMsgId = -1;
                                    int lastPosition = -1;

                                    int inserted = 0;

                                    if (cursor != null) {
                                        cursor.moveToLast();
                                        firstMsgId = cursor.getInt(cursor.getColumnIndex("_id"));
                                        lastPosition = cursor.getPosition();

                                        cursor.close();
                                    }
                                    cursor = loaded;


                                    if (firstMsgId != -1) {
                                        cursor.moveToLast();
                                        while (!cursor.isBeforeFirst()) {
                                            int id = cursor.getInt(cursor.getColumnIndex("_id"));
                                            if (firstMsgId == id) {
                                                cursor.moveToLast();
                                                int current = cursor.getPosition();
                                                inserted = current - lastPosition;
                                                break;
                                            }

                                            cursor.moveToPrevious();
                                        }
                                        // If the old oldest row is missing from the new cursor,
                                        // the whole list is refreshed.
                                        if (cursor.isBeforeFirst()) {
                                            recyclerView.getAdapter().notifyDataSetChanged();
                                        } else {
                                            recyclerView.getAdapter().notifyItemRangeInserted(lastPosition + 1, inserted);
                                        }
                                    } else {
                                        recyclerView.getAdapter().notifyDataSetChanged();
                                    }
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();

                            AppHelper.logError(e);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            AppHelper.logError(e);
                        } finally {
                            // The finally block stops the spinner on every exit, including the
                            // early returns for no records, a failed response or an empty reload.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshLayout.setRefreshing(false);
                                }
                            });
                        }
                    }
                });
            }
        });

        // Copies or shares the content column of the long-pressed row, found through the holder's
        // current adapter position; a holder no longer in the adapter does nothing. The popup is
        // dismissed after a handled click.
        popupItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) v.getTag(R.id.click_tag);
                int itemPosition = holder.getAdapterPosition();
                if (itemPosition == RecyclerView.NO_POSITION) {
                    return;
                }

                cursor.moveToPosition(itemPosition);

                if (v.getId() == R.id.txt_chat_item_pop_copy) {
                    String content = cursor.getString(cursor.getColumnIndex("content"));
                    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    // The content serves both as the clip label and as its text.
                    clipboardManager.setPrimaryClip(ClipData.newPlainText(content, content));
                } else if (v.getId() == R.id.txt_chat_item_pop_share) {

                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    String content = cursor.getString(cursor.getColumnIndex("content"));
                    share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.from_babyonline));
                    share.putExtra(Intent.EXTRA_TEXT, content);

                    startActivity(Intent.createChooser(share, getString(R.string.send_to)));
                }

                if (popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
            }
        };

        // Opens the gallery over every message of this conversation with a non-empty file_url,
        // ordered by order_index and then _id, starting at the tapped row's _id. Group chats
        // filter on g_id; direct chats filter on rows sent by or to the peer outside groups.
        // peerId is an int, so it is placed in the SQL text directly.
        imageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) v.getTag(R.id.click_tag);
                int itemPosition = holder.getAdapterPosition();

                if (itemPosition == RecyclerView.NO_POSITION) {
                    return;
                }

                cursor.moveToPosition(itemPosition);

                String plainText = "SELECT _id, file_url as url from im_msg where file_url is not null and file_url != ''";

                if (groupChat) {
                    plainText += " and g_id = " + peerId;
                } else {
                    String peerFilter = String.format("and (%s=%d or %s=%d) and %s = 0", "source", peerId, "receiver_id", peerId, "g_id");
                    plainText += peerFilter;
                }
                plainText += " ORDER BY order_index,_id";

                long id = getStableItemId(itemPosition);
                ImageGalleryActivity.start(ChatActivity.this, v, plainText, id);
            }
        };

        faceContainer = findViewById(R.id.chat_face_container);
        ImageView imageFace = findViewById(R.id.image_face);
        imageFace.setOnClickListener(this);

        findViewById(R.id.image_extend).setOnClickListener(this);

        facePager = findViewById(R.id.face_viewpager);


        // When no user index came with the intent, the index and name come from the
        // extra_user_info JSON preference; any failure to read or parse it is caught and leaves
        // both values unchanged.
        if (userIndex == 0) {
            String userInfo = PreferenceManager.getDefaultSharedPreferences(this).getString("extra_user_info", null);

            try {
                JSONObject json = new JSONObject(userInfo);
                userIndex = json.getInt("index");
                sourceName = json.getString("name");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // A direct chat is titled with the peer's name from the person table and keeps the default
        // title when the peer is unknown; a group chat uses the class_room string.
        if (!groupChat) {
            Cursor cursor = BabyOnlineSQLiteOpenHelper.getDB()
                    .query("person", new String[]{"name"}
                            , "my_index=?", new String[]{String.valueOf(peerId)}, null, null, null);

            if (cursor.moveToFirst()) {
                chatTitle = cursor.getString(cursor.getColumnIndex("name"));
                setTitle(chatTitle);
            }
            cursor.close();
        } else {
            setTitle(getString(R.string.class_room));
        }


        View senderBar = findViewById(R.id.sender_bar_ref);

        AppHelper.setupMessageInput(senderBar);
        messageEdit = senderBar.findViewById(R.id.chat_et_message);
        messageEdit.setOnClickListener(this);
        sendButton = senderBar.findViewById(R.id.btn_send);

        FaceInputHelper.initFacePanelWithExtend(this, findViewById(R.id.bar_bottom), true);

        //bind socket service
        connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // On action-connection-built, any current binding is dropped and the service is
                // bound again so the new connection is used; the send button stays disabled until
                // onServiceConnected runs.
                if (intent.getAction().equals("action-connection-built")) {
                    if (socketService != null) {
                        socketService = null;
                        unbindService(serviceConnection);
                        sendButton.setEnabled(false);
                    }

                    Intent serviceIntent = new Intent(ChatActivity.this, SocketIOService.class);
                    serviceBound = bindService(serviceIntent, serviceConnection, 0);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter("action-connection-built");
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver, intentFilter);

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                SocketIOService.LocalBinder binder = (SocketIOService.LocalBinder) service;
                socketService = binder.getService();

                // resultCode 100 from the service is handled as a possible new message. The newest
                // shown _id, on the cursor's first row, is checked against the table on a
                // background thread. If this conversation has a newer listed row, or the list was
                // empty, the cursor is reloaded and the new rows are inserted at the top.
                // Otherwise the event is passed on locally as action-received-message.
                ResultReceiver receiver = new ResultReceiver(new Handler()) {
                    @Override
                    protected void onReceiveResult(int resultCode, final Bundle resultData) {
                        super.onReceiveResult(resultCode, resultData);
                        if (resultCode == 100) {
                            if (cursor != null) {
                                // In the DESC cursor the first row is the newest shown.
                                cursor.moveToFirst();
                            }
                            final int lastId = cursor == null ? -1 : cursor.getInt(cursor.getColumnIndex("_id"));

                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    boolean empty = false;
                                    // With lastId -1 no check is made and empty stays false, so an
                                    // empty list goes straight to a reload.
                                    if (lastId != -1) {
                                        Cursor test = null;
                                        try {
                                            SQLiteDatabase database = BabyOnlineSQLiteOpenHelper.getDB();

                                            if (groupChat) {
                                                // Only rows with a higher _id than the newest shown
                                                // count, and rows with read_state 2 are left out, as
                                                // in getLoadingProgress.
                                                test = database.query("im_msg"
                                                        , new String[]{"_id"}
                                                        , "g_id=? AND _id > ? AND read_state != 2"
                                                        , new String[]{String.valueOf(peerId), String.valueOf(lastId)}, null, null
                                                        , "order_index DESC,_id DESC");
                                            } else {
                                                String sql = String.format("(%s=? or %s=?) AND %s = 0 AND `_id` > %d AND `%s` != 2", "source", "receiver_id", "g_id", lastId, "read_state");
                                                test = database.query("im_msg"
                                                        , new String[]{"_id"}
                                                        , sql
                                                        , new String[]{String.valueOf(peerId), String.valueOf(peerId)}, null, null
                                                        , "order_index DESC,_id DESC");
                                            }

                                            empty = !test.moveToFirst();

                                        } finally {
                                            if (test != null) {
                                                test.close();
                                            }
                                        }
                                    }

                                    if (!empty) {

                                        final Cursor loaded = (Cursor) ChatActivity.this.getLoadingProgress();
                                        if (loaded != null) {
                                            // A finishing activity does not swap its cursor.
                                            if (isFinishing()) {
                                                return;
                                            }

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The new rows are the difference in count: 30 rows
                                                    // before and 32 after inserts 2 at position 0. The
                                                    // list follows them only when the newest row was
                                                    // already the first visible one, so a reader of
                                                    // older messages keeps their place.
                                                    int lastCount = getItemCount();

                                                    if (cursor != null) {
                                                        cursor.close();
                                                    }
                                                    cursor = loaded;

                                                    int inserted = getItemCount() - lastCount;
                                                    recyclerView.getAdapter().notifyItemRangeInserted(0, inserted);

                                                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                                                    if (layoutManager.findFirstVisibleItemPosition() == 0) {
                                                        layoutManager.scrollToPosition(0);
                                                    }
                                                }
                                            });
                                        }
                                    } else {
                                        Intent intent = new Intent("action-received-message");
                                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                    }
                                }
                            });
                        }
                    }
                };

                // From here the service reports to this receiver; onDestroy sets it back to null.
                socketService.setResultReceiver(receiver);

                sendButton.setEnabled(true);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };


        // Flags 0 binds without creating the service, so onServiceConnected runs only once
        // SocketIOService exists; the connection-built broadcast binds again later. Sending stays
        // disabled until then.
        serviceBound = bindService(new Intent(this, SocketIOService.class), serviceConnection, 0);

        sendButton.setEnabled(false);

    }

    /**
     * Detaches from the service and the broadcast. Then, on a background thread, every row still
     * waiting for an ack is marked failed (read_state -1), so it shows the error icon when the
     * conversation is opened again.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected void onDestroy() {

        if (socketService != null) {
            socketService.setResultReceiver(null);
            socketService = null;
        }
        if (serviceBound) {
            serviceBound = false;
            unbindService(serviceConnection);
        }

        if (connectionReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver);
            connectionReceiver = null;
        }

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase database = BabyOnlineSQLiteOpenHelper.getDB();
                // The keys are the row _id values registered by sendToServerWithFlag.
                for (int i = 0; i < pendingSends.size(); i++) {
                    int row = pendingSends.keyAt(i);

                    ContentValues values = new ContentValues();
                    values.put("read_state", -1);
                    database.update("im_msg", values, "_id=?", new String[]{String.valueOf(row)});
                }

                pendingSends.clear();
            }
        });

        FaceInputHelper.release(this, facePager);

        super.onDestroy();
    }

    /**
     * Returns the _id of the row at position, or -1 when there is no open cursor; moves the shared
     * cursor to that row.
     */
    @Override
    protected long getStableItemId(int position) {

        Cursor loaded = cursor;
        if (loaded == null || loaded.isClosed()) {
            return -1L;
        }
        loaded.moveToPosition(position);

        return loaded.getInt(loaded.getColumnIndex("_id"));
    }

    /**
     * View types, also used as the case numbers of createItemViewHolder.
     */
    private static final int TXT_IN = 0;
    private static final int TXT_OUT = 1;
    private static final int IMG_OUT = 2;
    private static final int IMG_IN = 3;

    /**
     * Besides choosing the type, this leaves the shared cursor on the row at position, which
     * onBindItem relies on. A row with a file_url is an image, and one without is text. In a group
     * chat, a row is outgoing when its source is the user. In a direct chat, a row is incoming
     * when its source is the peer, so any other source counts as outgoing. Example: in a direct
     * chat with peer 9, a row from 9 with an empty file_url is TXT_IN (0).
     */
    @Override
    protected int getItemViewType(int position) {
        Cursor loaded = cursor;
        loaded.moveToPosition(position);

        if (groupChat) {
            if (loaded.getInt(loaded.getColumnIndex("source")) == userIndex) {
                if (TextUtils.isEmpty(loaded.getString(loaded.getColumnIndex("file_url")))) {
                    return TXT_OUT;
                } else {
                    return IMG_OUT;
                }
            } else {

                if (TextUtils.isEmpty(loaded.getString(loaded.getColumnIndex("file_url")))) {
                    return TXT_IN;
                } else {
                    return IMG_IN;
                }
            }
        } else {
            if (loaded.getInt(loaded.getColumnIndex("source")) == peerId) {
                if (TextUtils.isEmpty(loaded.getString(loaded.getColumnIndex("file_url")))) {
                    return TXT_IN;
                } else {
                    return IMG_IN;
                }
            } else {
                if (TextUtils.isEmpty(loaded.getString(loaded.getColumnIndex("file_url")))) {
                    return TXT_OUT;
                } else {
                    return IMG_OUT;
                }
            }
        }
    }

    @Override
    protected void onBindItem(RecyclerView.ViewHolder holder, int position) {

        // getItemViewType below positions the shared cursor on this row; the bind helpers then
        // read from it.
        super.onBindItem(holder, position);

        ImageView avatar = null;
        TextView timestamp = null;
        TextView userName = null;

        // Each case collects the avatar, name and timestamp views of its holder and binds the
        // message body; sender and time are bound after the switch. Incoming rows have a name
        // view, while outgoing ones leave it null.
        int type = getItemViewType(position);
        switch (type) {
            case TXT_IN: {

                ReceivedTextViewHolder realType = (ReceivedTextViewHolder) holder;
                avatar = realType.avatar;
                userName = realType.userId;
                timestamp = realType.timestamp;
                bindTextMessage(realType.contentView, realType.statusIcon);
            }
            break;
            case TXT_OUT: {
                SentTextViewHolder realType = (SentTextViewHolder) holder;
                avatar = realType.avatar;
                timestamp = realType.timestamp;
                bindTextMessage(realType.contentView, realType.statusIcon);

                // A failed send (read_state -1) shows the error icon on the bubble.
                boolean sendError = cursor.getInt(cursor.getColumnIndex("read_state")) == -1;
                if (sendError) {
                    realType.sendStateError.setVisibility(View.VISIBLE);
                } else {
                    realType.sendStateError.setVisibility(View.GONE);
                }
            }
            break;
            case IMG_IN: {

                ReceivedImageViewHolder realType = (ReceivedImageViewHolder) holder;
                timestamp = realType.timestamp;
                avatar = realType.avatar;
                userName = realType.userId;

                Cursor loaded = cursor;
                String fileUrl = loaded.getString(loaded.getColumnIndex("file_url"));

                // Incoming images are loaded straight from the file_url stored with the row.
                Uri image = Uri.parse(fileUrl);

                DrawableTypeRequest<?> requestBuilder = Glide.with(this)
                        .load(image);
                requestBuilder.centerCrop();
                requestBuilder.into(realType.imageIcon);
            }
            break;
            case IMG_OUT: {
                SentImageViewHolder realType = (SentImageViewHolder) holder;
                timestamp = realType.timestamp;
                avatar = realType.avatar;

                bindImageMessage(realType);

                int state = cursor.getInt(cursor.getColumnIndex("read_state"));
                boolean sendError = state == -1;
                ImageView error = realType.sendStateError;
                if (sendError) {
                    error.setVisibility(View.VISIBLE);
                } else {
                    error.setVisibility(View.GONE);
                }
            }
            break;
            default: {

            }
            break;
        }

        bindSenderInfo(avatar, userName);
        // bindTimestamp runs last because it steps the cursor to the next row and back.
        bindTimestamp(timestamp);
    }

    /**
     * Sends with refreshList true, so the ack reloads the cursor and redraws the row.
     */
    public void sendToServer(JSONObject payload, SQLiteDatabase database, long _id) {
        sendToServerWithFlag(payload, database, _id, true);
    }
    /**
     * Registers the callback in pendingSends under the row _id, cast to int, until the server
     * answers, so onDestroy can mark it failed. When socketService is not bound, the row is marked
     * read_state -1 instead.
     */
    public void sendToServerWithFlag(JSONObject payload, SQLiteDatabase database, long _id, boolean refreshList) {
        // An upload's result and a rebind of its row both send it: once on its way or acknowledged, it is not sent again.
        try (Cursor sent = database.rawQuery("SELECT _id FROM im_msg WHERE _id=? AND my_index>0", new String[]{String.valueOf(_id)})) {
            if (pendingSends.get((int) _id) != null || sent.moveToFirst()) {
                return;
            }
        }
        // Without a bound service nothing is sent and no ack is registered; the row is marked
        // failed at once.
        if (socketService == null) {
            ContentValues values = new ContentValues();
            values.put("read_state", -1);
            database.update("im_msg", values, "_id=?", new String[]{String.valueOf(_id)});
            return;
        }
        final ImSendCallback listener = new ImSendCallback(this, _id, database, refreshList);
        // The entry is added before the emit, so a second call for the same row made in the
        // meantime is skipped; ImSendCallback removes it when the server answers.
        pendingSends.append((int) _id, listener);
        socketService.emitEvent("im_msg", payload, listener);
    }


    /**
     * Hides the soft keyboard only when the window is not already set to hide it and some view has
     * focus.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null)
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    /**
     * Queries the rows of this conversation, newest first by order_index and then _id, leaving out
     * read_state 2. Group chats match g_id = peerId; direct chats match rows from or to peerId
     * with g_id 0. The cursor is returned already on its first row, or closed and replaced by null
     * when there are no rows. Several CursorCallback subclasses answer null with a full list
     * refresh.
     */
    @Override
    protected Object getLoadingProgress() {

        SQLiteDatabase database = BabyOnlineSQLiteOpenHelper.getDB();

        Cursor loaded;
        if (groupChat) {
            loaded = database.query("im_msg"
                    , null
                    , "g_id=? AND read_state != 2"
                    , new String[]{String.valueOf(peerId)}, null, null
                    , "order_index DESC,_id DESC");
        } else {

            loaded = database.query("im_msg"
                    , null
                    , String.format("(%s=? or %s=?) and %s = 0 AND read_state != 2", "source", "receiver_id", "g_id")
                    , new String[]{String.valueOf(peerId), String.valueOf(peerId)}, null, null
                    , "order_index DESC,_id DESC");
        }

        if (!loaded.moveToFirst()) {
            loaded.close();
            return null;
        }

        return loaded;
    }

    /**
     * Initial background load. Fetches /api/v2/instanceMessages and applies the records to im_msg
     * in ascending index order: records with dl 1 are deleted, and the rest are inserted or
     * replaced with their end_point filled in. Then returns the conversation cursor from
     * getLoadingProgress. A non-200 response, a finishing activity, a missing records array or an
     * IO or JSON error returns null.
     */
    @Override
    protected Object loadInBackground(Object[] params) {

        OkHttpClient httpClient = TheAppLike.httpClient;
        String url = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("key-nodejs-url", null);

        url = String.format("%s/api/v2/instanceMessages", url);

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        Request request = requestBuilder.build();

        try {
            Response response = httpClient.newCall(request).execute();
            boolean success = response.code() == 200;
            if (success && !isFinishing()) {
                JSONObject resultJson = new JSONObject(response.body().string());
                JSONArray records = resultJson.optJSONArray("records");
                if (records == null) {
                    return null;
                }

                SQLiteDatabase database = BabyOnlineSQLiteOpenHelper.getDB();

                List<JSONObject> jsonObjects = new ArrayList<>();
                for (int i = 0; i < records.length(); i++) {
                    jsonObjects.add(records.getJSONObject(i));
                }

                Collections.sort(jsonObjects, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject o1, JSONObject o2) {
                        return o1.optInt("index") - o2.optInt("index");
                    }
                });

                ContentValues contentValues = new ContentValues();
                for (int i = 0; i < jsonObjects.size(); i++) {
                    JSONObject jsonObject = jsonObjects.get(i);

                    int state = jsonObject.optInt("dl");
                    if (state == 1) {

                        database.delete("im_msg"
                                , "my_index=?"
                                , new String[]{String.valueOf(jsonObject.opt("index"))});
                    } else {
                        contentValues.clear();
                        BabyOnlineSQLiteOpenHelper.json2contentValue(jsonObject, contentValues);
                        contentValues.put("end_point", jsonObject.optInt("source") == userIndex
                                ? (jsonObject.optInt("g_id") == 0 ? jsonObject.optInt("receiver_id") : peerId) : jsonObject.optInt("source"));
                        BabyOnlineSQLiteOpenHelper.fixCols(contentValues, ImMsg.class);
                        database.insertWithOnConflict("im_msg", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }

                return getLoadingProgress();
            }
            // Only the path that skips reading the body closes the response here; on success,
            // body().string() has already read and closed the body.
            response.close();
        } catch (IOException e) {
            e.printStackTrace();
            AppHelper.logError(e);
        } catch (JSONException e) {
            e.printStackTrace();
            AppHelper.logError(e);
        }

        return null;
    }

    /**
     * A picked image arrives as a Uri in the EXTRA_IMAGE_URL extra, and its path is used. A camera
     * photo uses the path of cameraImageUri and is also handed to the media scanner. Any other
     * request code, a cancel, or a picker result without data sends nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String path = null;
        if (requestCode == REQUEST_CODE_IMAGE_PICKER) {

            if (data == null) {
                return;
            }

            if (resultCode != RESULT_OK) {
                return;
            }

            //read path from data
            Uri imageUri = (Uri) data.getParcelableExtra("EXTRA_IMAGE_URL");

            // The path of the returned Uri is what gets stored as file_url and later uploaded.
            path = imageUri.getPath();
        } else if (requestCode == REQUEST_CODE_IMAGE_CAM) {
            if (resultCode != RESULT_OK) {
                return;
            }

            path = cameraImageUri.getPath();

            final String scanPath = path;
            // The scan starts once the connection is up, and the connection is dropped when the
            // scan of this path completes.
            mediaScanner = new MediaScannerConnection(this, new MediaScannerConnection.MediaScannerConnectionClient() {
                @Override
                public void onMediaScannerConnected() {
                    mediaScanner.scanFile(scanPath, null);
                }

                @Override
                public void onScanCompleted(String path, Uri uri) {
                    if (path.equals(scanPath)) {
                        mediaScanner.disconnect();
                    }
                }
            });
            mediaScanner.connect();
        } else {
            return;
        }


        sendImageMessage(path);
    }

    /**
     * Inserts an outgoing image row whose file_url is the local path, and shows it; no upload
     * starts here. The upload and the socket send begin when bindImageMessage binds the row and
     * finds no upload record for the path. A failed insert returns without changing anything.
     */
    private void sendImageMessage(String imageUrl) {


        JSONObject jsonObject = new JSONObject();
        try {
            SQLiteDatabase database = BabyOnlineSQLiteOpenHelper.getDB();

            jsonObject.put("source_name", sourceName);
            jsonObject.put("source", String.valueOf(userIndex));
            jsonObject.put("receiver_id", groupChat ? 0 : peerId);
            jsonObject.put("file_url", imageUrl);
            jsonObject.put("g_id", groupChat ? peerId : 0);
            jsonObject.put("read_state", 1);
            jsonObject.put("send_time", News.getCurrentDateTime());
            jsonObject.put("end_point", groupChat ? userIndex : peerId);

            ContentValues cv = new ContentValues();
            BabyOnlineSQLiteOpenHelper.json2contentValue(jsonObject, cv);

            long _id = database.insert("im_msg", null, cv);

            if (_id < 0) {
                return;
            }

            // NewImageCursorCallback installs the reloaded cursor and shows the new row at
            // position 0.
            queryCursorThen(new NewImageCursorCallback(this));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        if (faceContainer.getVisibility() == View.VISIBLE) {
            faceContainer.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // The status icon of a medication message. income is true when the row was not sent by
            // this user, and only such rows can be marked as taken.
            case R.id.iv_text_msg_status: {
                RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) v.getTag(R.id.click_tag);
                int itemPosition = holder.getAdapterPosition();

                if (itemPosition == RecyclerView.NO_POSITION) {
                    return;
                }

                final Cursor loaded = cursor;
                loaded.moveToPosition(itemPosition);
                String msg = loaded.getString(loaded.getColumnIndex("content"));
                boolean income = loaded.getInt(loaded.getColumnIndex("source")) != userIndex;

                switch (TheAppLike.matchMessageType(msg)) {
                    case 2: {

                        // Type 2 is a reminder: field 3 is the scheduled time, and wait is its
                        // distance from now in ms. A wait of 1500000 gives 25 minutes and only an
                        // alert. A wait of 600000 gives 10 minutes, and on an incoming row the
                        // medicine_taken button replaces the i_know positive button. A wait of
                        // 30000 gives 0 minutes and the take-now branch. A passed time within
                        // 10800000 ms can still be marked taken on incoming rows, while older ones
                        // show the timeout message.
                        msg = msg.substring(2, msg.length() - 2);
                        String[] infos = msg.split("/");

                        try {
                            Date medical = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(infos[3]);
                            Calendar calendar = Calendar.getInstance();
                            long wait = medical.getTime() - calendar.getTimeInMillis();

                            boolean pending = wait > 0;

                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            if (pending) {
                                long minutes = wait / 60000L;
                                if (minutes > 0) {
                                    builder.setMessage(String.format(getString(R.string.medicine_alert), minutes))
                                            .setPositiveButton(R.string.i_know, null);

                                    //20分钟内可以设置已喂药
                                    if (income && minutes < 20) {
                                        builder.setPositiveButton(getString(R.string.medicine_taken), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                takeMedicine(loaded);
                                            }
                                        }).setNegativeButton(R.string.i_know, null);
                                    }
                                } else {
                                    if (income) {
                                        builder.setMessage(getString(R.string.baby_need_take_medicine_now))
                                                .setPositiveButton(getString(R.string.medicine_taken), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        takeMedicine(loaded);
                                                    }
                                                }).setNegativeButton(R.string.i_know, null);
                                    } else {
                                        builder.setMessage(getString(R.string.medicine_not_taken))
                                                .setPositiveButton(R.string.i_know, null);
                                    }
                                }
                            } else {
                                if (wait < -10800000L) {
                                    builder.setMessage(getString(R.string.medicine_alert_timeout))
                                            .setPositiveButton(R.string.i_know, null);
                                } else {
                                    if (income) {
                                        builder.setMessage(getString(R.string.baby_need_take_medicine_now))
                                                .setPositiveButton(getString(R.string.medicine_taken), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        takeMedicine(loaded);
                                                    }
                                                }).setNegativeButton(R.string.i_know, null);
                                    } else {
                                        builder.setMessage(getString(R.string.baby_has_not_taken_medicine_please_contact_teacher))
                                                .setPositiveButton(R.string.i_know, null);
                                    }
                                }

                            }

                            builder.show();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                    case 1: {
                        // Type 1 is a taken medication: field 6 is parsed as the time it was given
                        // and shown in a toast using the date_time_formater pattern.
                        msg = msg.substring(2, msg.length() - 2);
                        String[] infos = msg.split("/");

                        try {
                            Date medical = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(infos[6]);
                            Toast.makeText(this
                                    , String.format(getString(R.string.baby_has_taken_medicine_at_s)
                                            , new SimpleDateFormat(getString(R.string.date_time_formater)).format(medical))
                                    , Toast.LENGTH_SHORT)
                                    .show();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
            }
            break;
            case R.id.chat_et_message: {

                if (faceContainer.getVisibility() == View.VISIBLE) {
                    faceContainer.setVisibility(View.GONE);
                }
            }
            break;
            // The face button shows the panel on page 0. If the panel is already open on a face
            // page it closes, and if it is on the last (extend) page it switches to page 0. The
            // extend button below does the mirror image with the last page.
            case R.id.image_face: {
                hideKeyboard();

                if (faceContainer.getVisibility() == View.GONE) {
                    faceContainer.setVisibility(View.VISIBLE);
                } else {
                    if (facePager.getCurrentItem() != facePager.getAdapter().getCount() - 1) {
                        faceContainer.setVisibility(View.GONE);
                        break;
                    }
                }

                facePager.setCurrentItem(0);
            }
            break;
            case R.id.image_extend: {
                hideKeyboard();

                if (faceContainer.getVisibility() == View.GONE) {
                    faceContainer.setVisibility(View.VISIBLE);
                } else {
                    if (facePager.getCurrentItem() == facePager.getAdapter().getCount() - 1) {
                        faceContainer.setVisibility(View.GONE);
                        break;
                    }
                }

                facePager.setCurrentItem(facePager.getAdapter().getCount() - 1);
            }
            break;
            default: {

            }
            break;
        }
    }

    /**
     * Reads my_index and content from the cursor's current row; field 1 of the stripped content is
     * the schedule id. A background task posts feed_time, set to the current time, as a form to
     * /medication_schedule/<id>. The task returns 0 on success, the HTTP status otherwise, -1 on
     * an IO error and -2 on a NumberFormatException.
     */
    private void takeMedicine(Cursor loaded) {
        final int id = loaded.getInt(loaded.getColumnIndex("my_index"));
        String msg = loaded.getString(loaded.getColumnIndex("content"));
        final String content = msg.substring(2, msg.length() - 2);
        String[] infos = content.split("/");
        final int scheduleId = Integer.parseInt(infos[1]);


        final ProgressDialog progressDialog = ProgressDialog.show(ChatActivity.this, null, getString(R.string.please_waiting));
        // The row position is read before the task starts; only a result of 0 redraws that
        // position, and the progress dialog is dismissed in every case.
        final int position = loaded.getPosition();
        new AsyncTask<Void, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {

                int result;
                try {
                    String url = PreferenceManager.getDefaultSharedPreferences(ChatActivity.this)
                            .getString("key-nodejs-url", null);

                    url = String.format("%s/medication_schedule/%d", url, scheduleId);
                    String format = "yyyy-MM-dd HH:mm:ss";
                    String date = new SimpleDateFormat(format)
                            .format(new Date());

                    // TheAppLike.buildQueryString builds the form body from the feed_time name and
                    // value.
                    RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), TheAppLike.buildQueryString("feed_time", date));
                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(url);
                    requestBuilder.post(body);
                    Request request = requestBuilder.build();

                    Response response = TheAppLike.httpClient.newCall(request).execute();
                    int status = response.code();
                    response.close();
                    if (status == 200) {
                        SQLiteDatabase database = BabyOnlineSQLiteOpenHelper.getDB();

                        ContentValues values = new ContentValues();
                        // The feed time is appended as one more "/"-separated field inside the #[
                        // and ]# markers.
                        values.put("content", String.format("#[%s/%s]#", content, date));

                        database.update("im_msg", values, "my_index=?", new String[]{String.valueOf(id)});

                        result = 0;
                    } else {
                        result = status;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    AppHelper.logError(e);
                    result = -2;
                } catch (IOException e) {
                    e.printStackTrace();
                    AppHelper.logError(e);
                    result = -1;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                progressDialog.dismiss();

                if (result == 0) {
                    recyclerView.getAdapter().notifyItemChanged(position);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Opens a copy and share popup over the long-pressed text. Both items get the view's holder
     * tag so popupItemClickListener can find the row. The popup is measured first so it can be
     * centered: a 400 px wide view and a 200 px popup give an x offset of 100, and a y offset of
     * minus the popup and view heights lifts it from below the view to above it. Returning true
     * consumes the long press.
     */
    @Override
    public boolean onLongClick(View v) {

        final View contentView = LayoutInflater.from(this).inflate(R.layout.txt_chat_item_pop, null, false);
        //calculate popup window size
        contentView.measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        View copy = contentView.findViewById(R.id.txt_chat_item_pop_copy);
        copy.setTag(R.id.click_tag, v.getTag(R.id.click_tag));
        copy.setOnClickListener(popupItemClickListener);

        View share = contentView.findViewById(R.id.txt_chat_item_pop_share);
        share.setTag(R.id.click_tag, v.getTag(R.id.click_tag));
        share.setOnClickListener(popupItemClickListener);

        PopupWindow contentWindow = new PopupWindow(contentView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        contentWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.pop));
        contentWindow.setOutsideTouchable(true);
        contentWindow.showAsDropDown(v, v.getWidth() / 2 - contentView.getMeasuredWidth() / 2, -contentView.getMeasuredHeight() - v.getHeight());
        popupWindow = contentWindow;

        return true;
    }

    /**
     * Request code of the camera permission prompt, matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_CAMERA = 100;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Starts the camera when the permission is held. Otherwise it asks for the permission, first
     * explaining why when the system says a rationale should be shown; the camera then opens from
     * onRequestPermissionsResult if the permission is granted.
     */
    public void onPickPictureFromCamera(View view) {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            String perms = Manifest.permission.CAMERA;
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, perms)) {
                // Show an explanation to the user, then request the permission again
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.app_require_camera_permission))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(ChatActivity.this
                                        , new String[]{Manifest.permission.CAMERA}
                                        , REQUEST_PERMISSION_CAMERA);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            } else {
                ActivityCompat.requestPermissions(this
                        , new String[]{Manifest.permission.CAMERA}
                        , REQUEST_PERMISSION_CAMERA);
            }
        } else {

            launchCamera();
        }
    }

    /**
     * Request codes matched in onActivityResult.
     */
    private static final int REQUEST_CODE_IMAGE_PICKER = 5123;
    private static final int REQUEST_CODE_IMAGE_CAM = 5124;

    /**
     * Opens ImagePickerActivity for a single image, newest first; the chosen image comes back to
     * onActivityResult under REQUEST_CODE_IMAGE_PICKER.
     */
    public void onPickPictureFromGallery(View view) {
        try {
            Intent i = new Intent(this, ImagePickerActivity.class);
            i.putExtra("select_multiple_imgs", false);
            i.putExtra("EXTRA_ORDER_BY", "date_added DESC");

            startActivityForResult(i, REQUEST_CODE_IMAGE_PICKER);
        } catch (Exception e) {
            e.printStackTrace();

            Toast.makeText(this, R.string.pic_image_failed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_CAMERA: {
                // A denied or cancelled request, which leaves grantResults empty, does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchCamera();
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * An empty input only focuses the field; otherwise the field is cleared before the message is
     * stored and sent.
     */
    public void onSend(View view) {

        String input = messageEdit.getText().toString();
        if (TextUtils.isEmpty(input)) {
            messageEdit.requestFocus();
            return;
        }

        messageEdit.setText(null);
        sendTextMessage(input);
    }

    /**
     * Behaves the same as onSend.
     */
    public void onSwitchSendType(View view) {
        String input = messageEdit.getText().toString();
        if (TextUtils.isEmpty(input)) {
            messageEdit.requestFocus();
            return;
        }

        messageEdit.setText(null);
        sendTextMessage(input);
    }

    /**
     * The row is stored locally and shown at once, then sent; the socket answer sets the server
     * index or marks the row failed.
     */
    private void sendTextMessage(String input) {
        JSONObject jsonObject = new JSONObject();
        try {
            SQLiteDatabase database = BabyOnlineSQLiteOpenHelper.getDB();
            // The local row starts with read_state 1 and an empty file_url, so getItemViewType
            // shows it as text; the ack or onDestroy sets read_state to -1 on failure.
            jsonObject.put("source_name", sourceName);
            jsonObject.put("source", String.valueOf(userIndex));
            jsonObject.put("receiver_id", groupChat ? 0 : peerId);
            jsonObject.put("content", input);
            jsonObject.put("g_id", groupChat ? peerId : 0);
            jsonObject.put("read_state", 1);
            jsonObject.put("file_url", "");
            jsonObject.put("send_time", News.getCurrentDateTime());
            jsonObject.put("end_point", groupChat ? userIndex : peerId);


            ContentValues cv = new ContentValues();
            BabyOnlineSQLiteOpenHelper.json2contentValue(jsonObject, cv);

            long _id = database.insert("im_msg", null, cv);

            if (_id < 0) {
                return;
            }

            queryCursorThen(new NewTextCursorCallback(this));

            // The socket payload holds only the target and the text, for example
            // {"g_id":12,"content":"hi"} in group 12; the server's answer supplies the id and send
            // time.
            JSONObject postJson = new JSONObject();
            if (groupChat) {
                postJson.put("g_id", peerId);
            } else {
                postJson.put("receiver_id", peerId);
            }
            postJson.put("content", input);


            sendToServer(postJson, database, _id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs getLoadingProgress on a background thread and hands the cursor, or null when the
     * conversation is empty, to the callback on the UI thread.
     */
    public void queryCursorThen(final CursorCallback callback) {

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                final Cursor loaded = (Cursor) getLoadingProgress();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCursorReady(loaded);
                    }
                });

            }
        });
    }
}
