/*
 * Shows and edits one baby's profile (name, birthday, sex, hobby, avatar) and lists the parents
 * linked to that baby in the local SQLite database. onCreate reads the baby's values from the
 * launching Intent, and initViews fills the views and calls refreshParents. Each edit handler
 * changes the view text and queues the new value in pendingChanges; nothing is sent until
 * onConfirm. onConfirm first uploads a chosen photo when photoUri is set, then runs UpdateBabyTask
 * to POST the changes to serverUrl and copy them into the local baby row. pendingChanges and
 * photoUri are saved across recreation in the instance-state Bundle.
 */
package com.melraro.android.babyonline;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.kfkt.R;
import com.melraro.android.lnas.babyonline.BabyQRCodeActivity;
import com.melraro.android.lnas.babyonline.UploadHelper;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import app.support.ErrorMessages;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BabyProfileActivity extends AppCompatActivity {
    /**
     * Key of the baby row (my_index in table baby) and the id in the server path
     * /baby/<babyIndex>; it is 0 when the Intent lacks the extra.
     */
    protected int babyIndex;
    /**
     * The current user's person index; populateParents compares it with each parent row's my_index
     * to mark that row as the user.
     */
    protected int userIndex;
    protected String babyName;
    protected String age;
    protected String sex;
    protected String hobby;
    protected String photoUrl;
    /**
     * Owned by this activity: refreshParents closes and replaces it, and onDestroy closes it. Its
     * row order matches the child order in mParentsContainer, and onClickParent relies on that to
     * map a clicked view back to a row.
     */
    private Cursor parentsCursor;
    /**
     * Rebuilds the parent list from the current parentsCursor, inflating one item per row in
     * cursor order, and returns the row count. It rewinds the cursor first, so it can run again on
     * the same cursor. With zero rows the container is left empty and 0 is returned.
     */
    private int populateParents(){
        final LinearLayout listContainer = mParentsContainer;
        listContainer.removeAllViews();

        parentsCursor.moveToFirst();
        while(!parentsCursor.isAfterLast()){
            ViewGroup parentItem = (ViewGroup) getLayoutInflater().inflate(R.layout.baby_profile_parent_info_item, listContainer, false);
            TextView parentTitle = parentItem.findViewById(R.id.baby_parent_relation);
            TextView parentName = parentItem.findViewById(R.id.baby_parent_name);

            parentTitle.setText(parentsCursor.getString(parentsCursor.getColumnIndex("relation")));
            int u_idx = parentsCursor.getInt(parentsCursor.getColumnIndex("my_index"));
            // For the current user's row, the relation label gets the "me" suffix, and the
            // add-parent button follows the enable_add_parent_by_user preference, which defaults
            // to true. If no row matches, the button keeps the visibility it already had.
            if(u_idx == userIndex){
                parentTitle.append(getString(R.string.me));
                boolean enableAddParentByUser = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable_add_parent_by_user", true);
                mAddParent.setVisibility(enableAddParentByUser ? View.VISIBLE : View.GONE);
            }
            parentName.setText(parentsCursor.getString(parentsCursor.getColumnIndex("name")));
            listContainer.addView(parentItem);
            parentsCursor.moveToNext();
        }
        return parentsCursor.getCount();
    }
    /**
     * Loads every person row linked to babyIndex through BabyUserRelation (ub.u_index = p.my_index
     * and ub.b_index = babyIndex), swaps in the new cursor and redraws the list. The delete button
     * shows only when no parent is linked: 2 parents hide it, 0 parents show it.
     */
    private void refreshParents(){
        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
        // babyIndex is an int formatted with %d, so only digits go into the SQL text; every table
        // and column name is a constant.
        String qryStr = String.format("SELECT p.* FROM %s p INNER JOIN %s ub ON ub.`%s` = p.`%s` " +
                        "WHERE ub.`%s`=%d",
                "person",
                "BabyUserRelation",
                "u_index",
                "my_index",
                "b_index",
                babyIndex);
        if(AppHelper.debugEnabled){
            Log.i(BabyProfileActivity.class.getSimpleName(), qryStr);
        }
        // The old cursor is closed before it is replaced, so each refresh leaves at most one
        // cursor open.
        if(parentsCursor != null)
            parentsCursor.close();

        parentsCursor = db.rawQuery(qryStr, null);
        int parentCnt = populateParents();
        if(parentCnt > 0){
            mDeleteBaby.setVisibility(View.GONE);
        } else {
            mDeleteBaby.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Request codes that onActivityResult and onRequestPermissionsResult branch on.
     * REQUEST_ADD_PARENT serves both adding a parent and opening a parent's profile, and an OK
     * result from either refreshes the list.
     */
    protected static final int REQUEST_PICK_IMAGE = 1000;
    protected static final int REQUEST_TAKE_PHOTO = 1001;
    protected static final int REQUEST_CROP_IMG = 1002;
    protected static final int REQUEST_ADD_PARENT = 1003;
    protected static final int REQUEST_CAMERA_PERMISSION = 1004;

    @BindView(R.id.baby_birthday) @Nullable protected TextView mBirthday;
    @BindView(R.id.baby_sex) @Nullable protected TextView mSex;
    @BindView(R.id.baby_hobby) @Nullable protected TextView mHobby;
    @BindView(R.id.profile_name) @Nullable protected TextView mName;//姓名
    @BindView(R.id.baby_add_parent) @Nullable protected Button mAddParent;
    @BindView(R.id.baby_parents_container) @Nullable protected LinearLayout mParentsContainer;
    @BindView(R.id.baby_delete) @Nullable protected Button mDeleteBaby;
    @BindView(R.id.baby_profile_qrcode_container) @Nullable protected LinearLayout mQRCodeContainer;
    /**
     * A required binding: ButterKnife.bind throws if the layout has no profile_avatar.
     */
    @BindView(R.id.profile_avatar) protected ImageView mAvatar;


    /**
     * The local image chosen for the avatar, or null when the avatar is unchanged. It is set by
     * capture or pick and then replaced by the crop output. onConfirm uploads it when it is not
     * null, and it is saved under request_url across recreation.
     */
    protected Uri photoUri;
    /**
     * The base URL, read in onCreate from preference key-nodejs-url; requests go to serverUrl +
     * /image and serverUrl + /baby/<babyIndex>.
     */
    protected String serverUrl;
    /**
     * Keys are server field names (name, sex, hobby, birthdate, photo, photourl). UpdateBabyTask
     * clears the map only after both the server call and the local update succeed, so a failed
     * save keeps the queued edits for a retry.
     */
    protected Map<String,Object> pendingChanges = new HashMap<>();//添加修改内容

    // 拍照前先检查相机权限
    protected void requestCameraPermission(){
        // If permission is already granted the camera opens at once. Otherwise the answer comes
        // back through onRequestPermissionsResult, which opens the camera only on a grant.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            // When the user has declined before, an explanation dialog appears first, and the
            // permission request is made only if OK is tapped; Cancel ends the flow.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)){
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.app_need_camera_permission_to_upload_photo))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(BabyProfileActivity.this
                                        , new String[]{Manifest.permission.CAMERA}
                                        , REQUEST_CAMERA_PERMISSION);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            } else {
                ActivityCompat.requestPermissions(this
                        , new String[]{Manifest.permission.CAMERA}
                        , REQUEST_CAMERA_PERMISSION);
            }
        } else {
            launchCamera();
        }
    }
    /**
     * Created in onCreate and shown by onConfirm. It is dismissed by UpdateBabyTask.onPostExecute
     * or by the failure branch in uploadPhoto, so it must exist before any of these run.
     */
    protected ProgressDialog progressDialog = null;
    /**
     * Starts the system camera with an output file when one can be made: first a timestamped jpg
     * under AppHelper.storageDir/Preview, otherwise head_icon.jpg in the external storage root.
     * The file is shared through the FileProvider authority. If storage is not mounted or neither
     * file exists, photoUri stays null, and onActivityResult then uses the thumbnail Bitmap the
     * camera returns in its extras.
     */
    private void launchCamera(){
        Intent takePictIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            String state = Environment.getExternalStorageState();
            // Reset so that a Uri left over from an earlier pick is never passed to the camera as
            // its output target.
            photoUri = null;

            if (Environment.MEDIA_MOUNTED.equals(state)) {
                File dir = new File(AppHelper.storageDir + "/Preview");
                dir.mkdirs();
                // The current time in ms names the file, for example 12345.jpg, so later captures
                // write to new files.
                File takeFile = new File(dir, System.currentTimeMillis() + ".jpg");
                try {
                    takeFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (!takeFile.exists()) {
                    takeFile = new File(Environment.getExternalStorageDirectory() + "/head_icon.jpg");
                    try {
                        takeFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (takeFile.exists())
                    photoUri = FileProvider.getUriForFile(this
                            , "com.melraro.android.kfkt.fileProvider"
                            , takeFile);
            }

            if(photoUri != null){
                takePictIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            }
            // ActivityNotFoundException here means no app handles image capture; the user sees a
            // toast and nothing else changes.
            startActivityForResult(takePictIntent, REQUEST_TAKE_PHOTO);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.camera_error, Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case REQUEST_CAMERA_PERMISSION:
                // An empty grantResults means the request was interrupted. It is treated like a
                // denial, and the camera stays closed.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    launchCamera();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs off the UI thread. It sends pendingChanges to the server and then mirrors them into the
     * local baby row. It returns 0 on success, the HTTP status when that is not 200, or 9002 for
     * any exception. onPostExecute turns that code into a toast and, on 0, finishes with the
     * edited values as the result.
     */
    class UpdateBabyTask extends AsyncTask<Void, Integer, Integer>{
        @Override
        protected Integer doInBackground(Void... voids) {
            try {
                // Keys and values are placed alternately, so {name: A, sex: B} becomes name, A,
                // sex, B; TheAppLike.buildQueryString form-encodes that array.
                Object[] parameters = new Object[2 + pendingChanges.size() * 2];
                int ptIdx=0;
                for(Map.Entry<String,Object> e :pendingChanges.entrySet()){
                    parameters[ptIdx++] = e.getKey();
                    parameters[ptIdx++] = e.getValue();
                }
                RequestBody content = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), TheAppLike.buildQueryString(parameters));
                Request.Builder builder = new Request.Builder();
                String url = serverUrl + "/baby/" + babyIndex;
                builder.url(url);
                builder.post(content);
                Request request = builder.build();
                Response response = TheAppLike.httpClient.newCall(request).execute();
                // Reading the body consumes and releases it so the connection can be reused; the
                // text itself is not used.
                response.body().string();
                // Any status other than 200 is returned as the result code. The local database and
                // pendingChanges are left untouched, so the user can confirm again.
                if (response.code() != 200) {
                    return Integer.valueOf(response.code());
                }

                //更新到数据库
                SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
                ContentValues contentValues = new ContentValues();
                for(Map.Entry<String, Object> entry : pendingChanges.entrySet()){
                    //服务器与本地的列名称有些差别.
                    String key = entry.getKey();
                    // uploadPhoto queues the path under both photo and photourl, so after this
                    // rename both entries write the same value to the photourl column.
                    if(key.equals("photo")){
                        key = "photourl";
                    }
                    // Every value is stored as text via String.valueOf.
                    contentValues.put(key, String.valueOf(entry.getValue()));
                }
                // Only the row whose my_index equals babyIndex is updated; finding no matching row
                // does not raise an error.
                db.update("baby", contentValues,
                        "my_index=?",
                        new String[]{String.valueOf(babyIndex)});
                pendingChanges.clear();
            } catch (Exception e) {
                e.printStackTrace();
                AppHelper.logError(e);
                // 9002 is the code for any exception, such as a network failure. onPostExecute
                // formats it through ErrorMessages like any HTTP status.
                return 9002;
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer resultCode) {
            super.onPostExecute(resultCode);
            progressDialog.dismiss();
            if(resultCode.intValue() == 0){
                Toast.makeText(BabyProfileActivity.this, R.string.modify_baby_success, Toast.LENGTH_SHORT).show();
                // The result carries the on-screen text, not the raw values. extra_sex is the
                // localized label, and extra_icon_path is the local photoUri, or null when the
                // avatar was not changed.
                Intent result = new Intent();
                result.putExtra("extra_icon_path", photoUri);
                result.putExtra("extra_age", mBirthday.getText().toString());
                result.putExtra("extra_sex", mSex.getText().toString());
                result.putExtra("extra_hobby", mHobby.getText().toString());
                result.putExtra("extra_name", mName.getText().toString());
                setResult(RESULT_OK, result);
                finish();
            } else {
                Toast.makeText(BabyProfileActivity.this
                        , ErrorMessages.formatWithTemplate(BabyProfileActivity.this, "%s", resultCode.intValue())
                        , Toast.LENGTH_LONG).show();
            }
        }

    }
    /**
     * Uploads photoUri to serverUrl/image; the callback is given a Handler bound to the calling
     * thread's Looper. An empty returned path shows a toast and dismisses the progress dialog
     * without running onSuccess, so nothing is saved. Otherwise the path is queued under photo and
     * photourl before onSuccess runs.
     */
    protected void uploadPhoto(Runnable onSuccess){
        UploadHelper.uploadImage(this, photoUri, serverUrl + "/image", null, new UploadHelper.UploadCallback(new Handler()) {
            @Override
            public void onUploadResult(String uploadedUnderFilePath, Throwable uploadErr, int rspCode) {
                //上传完毕(ui线程)
                if (TextUtils.isEmpty(uploadedUnderFilePath)) {
                    Toast.makeText(BabyProfileActivity.this, R.string.upload_pic_failed, Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                    return;
                }
                pendingChanges.put("photo", uploadedUnderFilePath);
                pendingChanges.put("photourl",uploadedUnderFilePath);
                //执行后续动作.
                onSuccess.run();
            }
        });
    }
    /**
     * Inflates the layout and binds the views, so it must run before anything touches the
     * m-fields. Intent values are copied into the views only on a fresh start. The avatar prefers
     * a pending local photoUri over the remote photoUrl, which is URL-decoded before loading.
     */
    protected void initViews(Bundle savedInstanceState){
        setContentView(R.layout.activity_baby_profile);
        ButterKnife.bind(this);

        //首次打开时设置默认值.
        if(savedInstanceState == null){
            mName.setText(babyName);
            mBirthday.setText(age);
            // Sex arrives in several encodings. Any of these four values counts as boy, and
            // anything else, including null, shows girl. For example, "MALE" matches because the
            // check ignores case, while "0" gives girl.
            boolean isBoy = "boy".equalsIgnoreCase(sex)
                    || "male".equalsIgnoreCase(sex)
                    || "男".equals(sex)
                    || "1".equals(sex);
            mSex.setText(isBoy ? R.string.boy :R.string.girl);
            mHobby.setText(hobby);
        }
        setTitle(babyName);

        String
                _photoUrl = photoUrl;
        ImageView preview = mAvatar;
        if(savedInstanceState != null){
            // photoUri is restored here because onRestoreInstanceState runs after onCreate, too
            // late for the avatar load below.
            photoUri = savedInstanceState.getParcelable("request_url");
        }
        if(photoUri != null){
            DrawableTypeRequest<Uri> r = Glide.with(this).load(photoUri);
            r.dontAnimate();
            r.placeholder(R.drawable.ic_user);
            r.into(preview);
        } else {
            if(!TextUtils.isEmpty(_photoUrl)){
                _photoUrl = AppHelper.urlDecode(_photoUrl);
                DrawableTypeRequest<String> r = Glide.with(this).load(_photoUrl);
                r.dontAnimate();
                r.placeholder(R.drawable.ic_user);
                r.into(preview);
            }
        }

        // Runs after ButterKnife.bind because it fills mParentsContainer and toggles mDeleteBaby.
        refreshParents();

        // The QR code entry is shown only when the locale check, the build check and at least one
        // of the two type checks all pass.
        if(TheAppLike.isChineseLocale() && TheAppLike.isDevBuild()
                && (TheAppLike.isTypeFour(this) || TheAppLike.isTypeTwo(this))){
            mQRCodeContainer.setVisibility(View.VISIBLE);
        } else {
            mQRCodeContainer.setVisibility(View.GONE);
        }
    }
    /**
     * Replaces photoUri with the crop output from the croped-img-path extra. If the result has no
     * Uri, photoUri becomes null, so onConfirm treats the avatar as unchanged; in that case the
     * displayed avatar is not reloaded.
     */
    public void handleCroppedImage(Intent result){
        photoUri = result.getParcelableExtra("croped-img-path");
        if (photoUri == null) return;
        DrawableTypeRequest<Uri> r = Glide.with(this).load(photoUri);
        r.dontAnimate();
        r.into(mAvatar);
    }
    /**
     * Asks the picker for a single image; the result comes back to onActivityResult under
     * REQUEST_PICK_IMAGE.
     */
    protected void pickImage(){
        Intent intent = new Intent(this, ImagePickerActivity.class);
        intent.putExtra("select_multiple_imgs", false);
        startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PICK_IMAGE) {
            if (data != null && resultCode == RESULT_OK) {
                try {
                    //进裁剪,随后会跳到onActivityResult()->REQUEST_CROP_IMG
                    Uri uri = data.getParcelableExtra("EXTRA_IMAGE_URL");
                    // A null Uri, or one with no path, is ignored; photoUri then keeps its earlier
                    // value and no crop starts.
                    if (uri == null) return;
                    if(uri.getPath() == null) return;
                    photoUri = uri;
                    startCrop(this, photoUri, BabyProfileActivity.REQUEST_CROP_IMG);
                } catch (Exception ex) {
                    Log.e("extra_icon_path", "Error while creating temp file", ex);
                }
            }
        }   else if(requestCode ==  REQUEST_TAKE_PHOTO){
            if(resultCode == Activity.RESULT_OK){
                // photoUri is null only when launchCamera could not make an output file. In that
                // case the camera returns a thumbnail Bitmap under "data", which is written as a
                // quality-100 JPEG to head_icon.jpg in internal files and used as the crop source.
                if(photoUri == null){
                    Bitmap b = (Bitmap) data.getExtras().get("data");

                    FileOutputStream fout = null;
                    try {
                        File fPhoto = new File(getFilesDir(), "head_icon.jpg");
                        fout = new FileOutputStream(fPhoto);
                        b.compress(Bitmap.CompressFormat.JPEG, 100, fout);
                        photoUri = Uri.fromFile(fPhoto);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (fout != null) fout.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Either way the crop starts from the file the camera wrote or from the saved
                // thumbnail.
                startCrop(this, photoUri, BabyProfileActivity.REQUEST_CROP_IMG);
            } else {
                // A cancelled capture leaves only the empty file launchCamera made: no photo.
                photoUri = null;
            }
        } else if(requestCode == REQUEST_CROP_IMG){
            // A cancelled crop leaves photoUri at the uncropped source, which onConfirm still
            // uploads.
            if(resultCode == Activity.RESULT_OK){
                handleCroppedImage(data);
            }
        }else if(requestCode == REQUEST_ADD_PARENT){
            if(resultCode == Activity.RESULT_OK){
                refreshParents();
            }
        }
    }

    /**
     * Passes the source Uri and a destination file in the app's private files dir, named by the
     * current time in ms. handleCroppedImage reads the crop result back from the croped-img-path
     * extra.
     */
    private static void startCrop(final Activity activity, final Uri source, int requestCode) {
        Intent intent = new Intent(activity, CropImage.class);
        intent.putExtra("original-img-path", source);
        intent.putExtra("croped-img-path", Uri.fromFile(activity.getFileStreamPath(String.valueOf(System.currentTimeMillis()))));
        activity.startActivityForResult(intent, requestCode);
    }
    /**
     * Opens AddUserActivity for this baby; an OK result refreshes the parent list through
     * REQUEST_ADD_PARENT. After launching, it stores false through saveShouldActivateBabyName.
     */
    public void onAddParent(View view){
        Intent intent = new Intent(this, AddUserActivity.class);
        intent.putExtra("extra-baby-idx", babyIndex);
        intent.putExtra("extra-baby-name", babyName);
        startActivityForResult(intent, REQUEST_ADD_PARENT);
        TheAppLike.saveShouldActivateBabyName(this, false);
    }
    /**
     * Each edit handler starts with this isTypeSix guard; when the check fails, the field cannot
     * be edited.
     */
    public void onClickAvatar(View avatar){
        if(!TheAppLike.isTypeSix(this)) return;

        // Item 0 leads through the permission check to the camera, and item 1 opens the image
        // picker.
        AlertDialog menuDialog = new AlertDialog
                .Builder(this)
                .setItems(new CharSequence[]{
                        getResources().getString(R.string.take_picture),
                        getResources().getString(R.string.pick_picture)
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            requestCameraPermission();
                        } else {
                            pickImage();
                        }
                    }
                })
                .setCancelable(true)
                .show();
        menuDialog.setCanceledOnTouchOutside(true);
    }
    /**
     * Opens a date picker at the shown birthday, parsed as yyyy-MM-dd. Text that does not parse,
     * such as an empty string, opens the picker at today's date. A changed date is shown and
     * queued under birthdate.
     */
    public void onClickBirthday(View birthday){
        if(!TheAppLike.isTypeSix(this)) return;
        String birthdayStr = mBirthday.getText().toString();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date bd=new Date() ;
        try {
            bd = sdf.parse(birthdayStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar c = Calendar.getInstance();
        c.setTime(bd);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this
                , android.R.style.Theme_DeviceDefault_Dialog_Alert
                , new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                //2005-05-06
                String newBirth = String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth);
                // DatePicker months start at 0, so month + 1 turns May (4) into 05. Picking the
                // date already shown queues nothing.
                if(mBirthday.getText().toString().equals(newBirth)) return;
                mBirthday.setText(newBirth);
                pendingChanges.put("birthdate", newBirth);
            }
        },c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        datePickerDialog.show();
        datePickerDialog.setCanceledOnTouchOutside(true);
    }
    /**
     * Edits the hobby in a padded text dialog. Unchanged text queues nothing, but an empty hobby
     * is accepted, unlike a name.
     */
    public void onClickHobby(View hobby){
        if(!TheAppLike.isTypeSix(this)) return;
        final FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setPadding(
                getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin),
                getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin),
                getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin),
                getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin));
        final EditText input = new EditText(this);
        input.setText(mHobby.getText().toString());
        input.requestFocus();
        frameLayout.addView(input);
        AlertDialog inputDlg = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.please_set_hobby))
                .setView(frameLayout)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String newHobby = input.getText().toString();
                        if(newHobby.equals(mHobby.getText().toString())) return;
                        mHobby.setText(newHobby);
                        pendingChanges.put("hobby", newHobby);
                    }
                })
                .show();
        inputDlg.setCanceledOnTouchOutside(true);
        inputDlg.setOnShowListener(new DialogInterface.OnShowListener() {
            /**
             * This method will be invoked when the dialog is shown.
             *
             * @param dialog The dialog that was shown.
             */
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager inputMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMgr.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }
    /**
     * The input is trimmed before it is checked: "  Tom " becomes "Tom". A blank or unchanged name
     * is dropped, so the name can never be set empty.
     */
    public void onClickName(View name){
        if(!TheAppLike.isTypeSix(this)) return;
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setPadding(
                getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin),
                getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin),
                getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin),
                getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin));
        final EditText input = new EditText(this);
        input.setText(mName.getText().toString());
        frameLayout.addView(input);
        input.requestFocus();
        AlertDialog inputDlg = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.please_input_name))
                .setView(frameLayout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String newName = input.getText().toString().trim();
                        if(TextUtils.isEmpty(newName)) return;
                        if(mName.getText().toString().equals(newName)) return;
                        mName.setText(newName);
                        pendingChanges.put("name", newName);
                    }
                })
                .show();
        inputDlg.setCanceledOnTouchOutside(true);
        inputDlg.setOnShowListener(new DialogInterface.OnShowListener() {
            /**
             * This method will be invoked when the dialog is shown.
             *
             * @param dialog The dialog that was shown.
             */
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager inputMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMgr.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }
    /**
     * Maps the clicked item to a cursor row by its index among its siblings; this works because
     * populateParents adds exactly one child per row, in cursor order. The second extra-baby-name
     * put replaces the first, so the profile receives the parent's name under that key. The result
     * returns under REQUEST_ADD_PARENT, so an OK result refreshes the list.
     */
    public void onClickParent(View parent){
        ViewGroup parentContainer = (ViewGroup) parent.getParent();
        int itemPos = parentContainer.indexOfChild(parent);
        parentsCursor.moveToPosition(itemPos);
        int u_idx=parentsCursor.getInt(parentsCursor.getColumnIndex("my_index"));

        Intent intent = new Intent(this, UserProfileActivity.class);
        intent.putExtra("key-my-index", userIndex);
        intent.putExtra("extra_user_index", u_idx);
        intent.putExtra("extra-baby-idx", babyIndex);
        intent.putExtra("extra-baby-name", babyName);
        intent.putExtra("extra-baby-name", parentsCursor.getString(parentsCursor.getColumnIndex("name")));
        startActivityForResult(intent, REQUEST_ADD_PARENT);
    }
    /**
     * Opened without expecting a result, so nothing here reacts when it closes.
     */
    public void onClickQRCode(View qrCode){
        Intent intent = new Intent(this, BabyQRCodeActivity.class);
        intent.putExtra("extra-baby-idx", babyIndex);
        intent.putExtra("extra-baby-name", babyName);
        intent.putExtra("extra_user_index", userIndex);
        startActivity(intent);
    }
    /**
     * Queues the localized label itself: choosing item 1 queues the text of R.string.female, not a
     * code.
     */
    public void onClickSex(View view){
        if(!TheAppLike.isTypeSix(this)) return;
        final AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(getString(R.string.please_set_gender))
        .setItems(new CharSequence[]{getString(R.string.male), getString(R.string.female)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newSex = getString(which == 0 ? R.string.male: R.string.female);
                if(mSex.getText().toString().equals(newSex)) return;
                mSex.setText(newSex);
                pendingChanges.put("sex", newSex);
            }
        })
        .show();
        dialog.setCanceledOnTouchOutside(true);
    }
    /**
     * With no photo and no queued changes, the activity just closes. With a photo, the upload runs
     * first and UpdateBabyTask starts only from its success callback, so the update includes the
     * uploaded path. Without a photo the task starts at once. The progress dialog stays up until
     * the task finishes or the upload fails.
     */
    public void onConfirm(View view){
        if(photoUri == null && pendingChanges.isEmpty()){
            finish();
            return;
        }

        final UpdateBabyTask updateTask = new UpdateBabyTask();
        progressDialog.show();
        if(photoUri == null){
            // THREAD_POOL_EXECUTOR runs the task on a thread pool instead of AsyncTask's default
            // serial executor.
            updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return;
        }
        uploadPhoto(new Runnable() {
            @Override
            public void run() {
                updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE blocks screenshots and keeps the window off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE
                ,WindowManager.LayoutParams.FLAG_SECURE);


        // Missing int extras default to 0; missing string extras are null.
        this.babyIndex = getIntent().getIntExtra("extra-baby-idx", 0);
        babyName = getIntent().getStringExtra("extra-baby-name");
        age = getIntent().getStringExtra("extra_age");
        sex = getIntent().getStringExtra("extra_sex");
        hobby = getIntent().getStringExtra("extra_hobby");
        photoUrl = getIntent().getStringExtra("extra-photo-url");
        userIndex = getIntent().getIntExtra("extra_user_index", 0);


        initViews(savedInstanceState);

        Toolbar bar = findViewById(R.id.toolbar);
        setSupportActionBar(bar);

        // Read from the default SharedPreferences; it is null when the preference was never set.
        serverUrl = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("key-nodejs-url", null);
        ProgressDialog d = new ProgressDialog(this);
        d.setTitle(R.string.app_name);
        d.setMessage(getString(R.string.loading));
        d.setIndeterminate(true);
        d.setCancelable(false);
        progressDialog = d;

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the toolbar has no extra items; the home
        // button still reaches onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation closes without saving, so queued edits and an unsaved photo are dropped.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * After confirmation, sends DELETE to serverUrl/baby/<babyIndex>. On 200 it deletes the local
     * baby row, sets a result with EXTRA_DELETE_FAMILY_INFO and EXTRA_DELETED_INDEX, then toasts
     * and finishes. A non-200 status is returned as is, and exceptions give 9002; either code is
     * shown after the delete error text, for example the error text followed by 404.
     */
    public void onDelete(View view){
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.sure_to_delete_baby))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new AsyncTask<Void, Integer, Integer>(){
                            private ProgressDialog waitDialog = null;
                            @Override
                            protected Integer doInBackground(Void... voids) {
                                try{
                                    String url = serverUrl + "/baby/"+babyIndex;
                                    Request.Builder b = new Request.Builder();
                                    b.url(url);
                                    b.delete();
                                    Request req = b.build();
                                    Response rsp = TheAppLike.httpClient.newCall(req).execute();
                                    // OkHttp parses the status code from the response headers, so
                                    // code() still works after close() releases the connection.
                                    rsp.close();
                                    if(rsp.code() != 200){
                                        return rsp.code();
                                    }

                                    //删除数据库相关数据
                                    SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
                                    db.delete("baby"
                                            , "my_index=?"
                                            , new String[]{ String.valueOf(babyIndex) });
                                    Intent data = new Intent();
                                    data.putExtra("EXTRA_DELETE_FAMILY_INFO", true);
                                    data.putExtra("EXTRA_DELETED_INDEX", babyIndex);
                                    // The result is set before onPostExecute calls finish, so the
                                    // caller receives it.
                                    setResult(RESULT_OK, data);
                                    return 0;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return 9002;
                            }

                            @Override
                            protected void onPostExecute(Integer errCode) {
                                super.onPostExecute(errCode);
                                waitDialog.dismiss();
                                if(errCode.intValue() == 0){
                                    Toast.makeText(BabyProfileActivity.this, R.string.delete_baby_success, Toast.LENGTH_SHORT).show();
                                    finish();
                                } else {
                                    Toast.makeText(BabyProfileActivity.this, getString(R.string.delete_baby_error)+ errCode.intValue()
                                            , Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            protected void onPreExecute() {
                                // Created in onPreExecute on the UI thread before the background
                                // work starts, so onPostExecute can always dismiss it; it cannot
                                // be cancelled by the user.
                                waitDialog = ProgressDialog.show(BabyProfileActivity.this, getString(R.string.app_name), getString(R.string.please_waiting), true, false);
                                super.onPreExecute();
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    protected void onDestroy() {
        // Closes the cursor that the last refreshParents opened.
        if(parentsCursor != null){
            parentsCursor.close();
        }
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String infoStr = savedInstanceState.getString("mdy_info");
        if(!TextUtils.isEmpty(infoStr)){
            try {
                JSONObject info = new JSONObject(infoStr);
                Iterator<String> iterator = info.keys();
                while(iterator.hasNext()){
                    String key = iterator.next();
                    String val = info.getString(key);
                    pendingChanges.put(key, val);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves photoUri as a Parcelable and pendingChanges as a JSON string; initViews and
        // onRestoreInstanceState read them back.
        super.onSaveInstanceState(outState);
        outState.putParcelable("request_url", photoUri);
        JSONObject mdyInfo = new JSONObject(pendingChanges);
        outState.putString("mdy_info", mdyInfo.toString());
    }
}
