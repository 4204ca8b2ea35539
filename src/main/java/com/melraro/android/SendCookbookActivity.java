/*
 * Lets the user compose a cookbook entry for a school and post it: up to six photos from the
 * camera or a picker, a meal type, a day and a description. imageUris drives the thumbnail grid,
 * with the photo entries ahead of the add-photo placeholder, so the photo count is the list size
 * minus one. Sending first uploads each photo through UploadHelper. Once every photo has a URL,
 * uploadCookbook posts the entry as JSON and stores the returned rows in the local cookbook table.
 * Picker, camera, permission and gallery-preview results come back through onActivityResult and
 * onRequestPermissionsResult, keyed by the request codes below. The list, day, type and pending
 * camera uri survive recreation through the saved instance state.
 */
package com.melraro.android;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melraro.android.babyonline.AppHelper;
import com.melraro.android.babyonline.ImagePickerActivity;
import com.melraro.android.babyonline.TheAppLike;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.Cookbook;
import com.melraro.android.babyonline.fragment.ImageGalleryActivity;
import com.melraro.android.kfkt.R;
import com.melraro.android.lnas.babyonline.UploadHelper;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendCookbookActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code for the camera and storage permission request; onRequestPermissionsResult
     * starts the capture when it comes back fully granted.
     */
    private static final int TAKE_CAMERA = 5125;
    /**
     * Result code of ImagePickerActivity; the chosen uris arrive in the EXTRA_IMAGE_URLS list
     * extra.
     */
    private static final int REQUEST_PICK_IMAGE = 5123;
    /**
     * Result code of the editable gallery opened by tapping a thumbnail; only result code 2 is
     * acted on, and it carries the remaining uris.
     */
    private static final int REQUEST_PREVIEW = 5126;
    /**
     * Result code of the system camera, which writes into the file behind cameraUri.
     */
    private static final int REQUEST_CAPTURE_IMAGE = 5124;
    /**
     * Day the entry is for; only its date part is used, formatted as yyyy-MM-dd for the request,
     * the stored rows and the result intent.
     */
    private Calendar calendar;
    /**
     * Meal type in steps of two (0, 2, 4 or 6), mapped to cookTypeNames index 0 to 3 by cookType /
     * 2; it is sent and stored as is.
     */
    private int cookType;
    /**
     * Localized names for breakfast, lunch, supper and snack, in that order.
     */
    public String[] cookTypeNames;
    /**
     * Read from the extra-school-idx intent extra, 0 if absent, and written into every stored
     * cookbook row.
     */
    protected int schoolIndex;
    @BindView(R.id.cookbook_img_grid)
    protected ViewGroup mImgGrid;
    @BindView(R.id.sendcookbook_daily)
    protected TextView mDailyPicker;
    @BindView(R.id.sendcookbook_type)
    protected TextView mCookType;
    @BindView(android.R.id.edit)
    protected EditText mDescription;
    // the last entry is always the add-photo placeholder
    protected ArrayList<Uri> imageUris;
    protected Uri cameraUri;

    /**
     * Adds one photo thumbnail just before the placeholder, or returns false with no change if the
     * uri is already listed. The view and the uri are inserted at the same index, so a thumbnail's
     * position in the grid equals its index in imageUris, which onClick relies on. Example: with
     * [photo, placeholder], the new view and uri go to index 1, giving [photo, new, placeholder].
     */
    private boolean addImageView(Uri uri) {
        if(imageUris.contains(uri))
            return false;
        final ViewGroup group = mImgGrid;
        ImageView imageView = new ImageView(this);
        Resources res = getResources();
        res.getDimensionPixelSize(R.dimen.cookbook_image_thumb_size);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                res.getDimensionPixelSize(R.dimen.cookbook_image_thumb_size),
                res.getDimensionPixelSize(R.dimen.cookbook_image_thumb_size));
        // Padding of 2dp rounded to pixels: at density 3.0 this gives (int)(6.5) = 6 px on each
        // side.
        imageView.setPadding(
                (int)(res.getDisplayMetrics().density * 2 + 0.5f),
                (int)(res.getDisplayMetrics().density * 2 + 0.5f),
                (int)(res.getDisplayMetrics().density * 2 + 0.5f),
                (int)(res.getDisplayMetrics().density * 2 + 0.5f)
        );
        imageView.setLayoutParams(layoutParams);
        imageView.setId(R.id.grid_item);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setOnClickListener(this);
        DrawableTypeRequest<Uri> request = Glide.with(this).load(uri);
        request.centerCrop();
        request.into(imageView);
        // The index is taken from the list size before the uri is added, so the view lands just
        // ahead of the placeholder view.
        group.addView(imageView, imageUris.size() - 1);

        imageUris.add(imageUris.size() - 1, uri);
        // Seven entries mean six photos plus the placeholder, so the add tile is hidden.
        if(imageUris.size() > 6) {
            View add = findViewById(R.id.send_topic_add_item);
            if(add != null) {
                add.setVisibility(View.GONE);
            }
        }
        return true;
    }

    /**
     * Posts the entry to the server's /cookbook endpoint off the UI thread. On success it mirrors
     * the entry into the local database and closes the activity with the chosen date. photoUrls
     * holds the uploaded URL of each photo. c is the progress dialog already showing from
     * uploadPhotos, or null to show a new one; it is dismissed when the task finishes.
     */
    private void uploadCookbook(final Map<Uri, String> photoUrls, ProgressDialog c) {
        if(null == c) {
            c = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.please_waiting), false, true);
        }
        // Read on the UI thread before the task starts, because the EditText must not be touched
        // from the background thread.
        final String description = String.valueOf(mDescription.getText());
        final ProgressDialog ccc = c;
        new AsyncTask<Void, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SendCookbookActivity.this);
                // Result codes: 0 for success, the HTTP status for any non-200 reply, -1 for an
                // I/O failure, -2 for a number format error and -3 for a JSON error. Any non-zero
                // code is shown in the failure toast.
                int ret = -1;
                String url = sp.getString("key-nodejs-url", null);
                url = String.format("%s/cookbook", url);
                try {
                    JSONObject p = new JSONObject();
                    p.put("description", description);
                    p.put("type", cookType);
                    String daily = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
                    p.put("daily", daily);
                    JSONArray photos = new JSONArray();
                    // The photo URLs are sent in the map's iteration order, and the same array is
                    // indexed below to pair each returned id with a URL.
                    for(String photoUrl : photoUrls.values()) {
                        photos.put(photoUrl);
                    }
                    p.put("photos", photos);
                    RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), String.valueOf(p));
                    Request.Builder rb = new Request.Builder();
                    rb.url(url);
                    rb.post(body);
                    Request request = rb.build();
                    Response response = TheAppLike.httpClient.newCall(request).execute();
                    ret = response.code();
                    if(ret == 200) {
                        // A 200 reply is a JSON array of integer ids, one per row to store; row i
                        // takes id i and the photo URL at position i of the sent array.
                        JSONArray jsonArray = new JSONArray(response.body().string());
                        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
                        for(int i = 0; i < jsonArray.length(); i++) {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("my_index", jsonArray.getInt(i));
                            contentValues.put("type", cookType);
                            contentValues.put("date", daily);
                            contentValues.put("name", description);
                            contentValues.put("description", "");
                            contentValues.put("ingredients", "");
                            contentValues.put("school_index", schoolIndex);
                            contentValues.put("photourl", photos.getString(i));
                            BabyOnlineSQLiteOpenHelper.fixCols(contentValues, Cookbook.class);
                            // CONFLICT_REPLACE overwrites a row that clashes on a unique key
                            // instead of failing the insert.
                            db.insertWithOnConflict("cookbook", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                        }
                        ret = 0;
                    } else {
                        // The body is closed on a non-200 reply so the connection is released; on
                        // the success path, reading it with string() closes it.
                        response.body().close();
                    }
                } catch(NumberFormatException e) {
                    e.printStackTrace();
                    AppHelper.logError(e);
                    ret = -2;
                } catch (IOException e) {
                    e.printStackTrace();
                    AppHelper.logError(e);
                    ret = -1;
                } catch (JSONException e) {
                    e.printStackTrace();
                    ret = -3;
                }
                return ret;
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);
                ccc.dismiss();
                // On success the caller receives the day as a yyyy-MM-dd "date" extra along with
                // RESULT_OK.
                if(integer.intValue() == 0) {
                    Toast.makeText(SendCookbookActivity.this, R.string.add_food_success, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    intent.putExtra("date", new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()));
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    // The failure toast includes the numeric code, for example 500 for a server
                    // error or -1 for a network failure.
                    Toast.makeText(SendCookbookActivity.this, String.format(getString(R.string.add_food_failed), integer), Toast.LENGTH_SHORT).show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Opens the image picker limited to the free photo slots: 7 minus the list size, clamped to
     * 0..6. Example: [placeholder] gives 6, three photos plus the placeholder give 3, and a full
     * list of 7 gives 0, so nothing opens.
     */
    private void pickImages() {
        int restCount = Math.min(Math.max(0, 7 - imageUris.size()), 6);
        if(restCount == 0)
            return;
        Intent intent = new Intent(SendCookbookActivity.this, ImagePickerActivity.class);
        intent.putExtra("EXTRA_ORDER_BY", "date_added DESC");
        intent.putExtra("EXTRA_SELECT_LIMIT", restCount);
        startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    /**
     * Held in a field so the scanner callbacks can call scanFile and disconnect on the same
     * connection.
     */
    private MediaScannerConnection mediaScanner;

    /**
     * Offers take picture (item 0) or pick from gallery (item 1). Taking a picture needs both
     * camera and external storage write permission. If either is missing, both are requested under
     * TAKE_CAMERA, with an explanation shown first when the system says a rationale is due for the
     * camera permission.
     */
    private void showAddPhotoDialog(final View view) {
        AlertDialog.Builder b = new AlertDialog.Builder(SendCookbookActivity.this);
        b.setItems(new String[]{getString(R.string.take_picture),
                getString(R.string.pick_picture)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    if (ContextCompat.checkSelfPermission(SendCookbookActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(SendCookbookActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        takePicture();
                    } else {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(SendCookbookActivity.this, Manifest.permission.CAMERA)) {
                            new AlertDialog.Builder(SendCookbookActivity.this)
                                    .setMessage(R.string.app_need_camera_permission_to_upload_photo)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int i) {
                                            ActivityCompat.requestPermissions(SendCookbookActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, TAKE_CAMERA);
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .show();
                        } else {
                            ActivityCompat.requestPermissions(SendCookbookActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, TAKE_CAMERA);
                        }

                    }
                } else {
                    pickImages();
                }
            }
        });
        b.show();
    }

    private void takePicture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            String sDStatus = Environment.getExternalStorageState();
            // Cleared first, so a uri from an earlier capture is not launched when the new file
            // can't be made.
            cameraUri = null;
            File preview;
            if(Environment.MEDIA_MOUNTED.equals(sDStatus)) {
                File dir = new File(AppHelper.storageDir + "/Preview");
                dir.mkdirs();
                preview = new File(dir, System.currentTimeMillis() + ".jpg");
                preview.createNewFile();
                Uri u = Uri.fromFile(preview);
                cameraUri = u;
                // the camera is handed the file through the app's FileProvider: a file:// uri is refused from API 24
                intent.putExtra(MediaStore.EXTRA_OUTPUT, android.support.v4.content.FileProvider.getUriForFile(this, "com.melraro.android.kfkt.fileProvider", preview));
            }
            if(cameraUri != null)
                startActivityForResult(intent, REQUEST_CAPTURE_IMAGE);
            else
                throw new IOException("Uri is null..");
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.camera_error, Toast.LENGTH_SHORT).show();
        } catch(IOException e) {
            e.printStackTrace();
            return;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_PICK_IMAGE) {
            if (null == data || resultCode != RESULT_OK)
                return;
            ArrayList<Uri> uris = data.getParcelableArrayListExtra("EXTRA_IMAGE_URLS");
            boolean notAdded = false;
            for (final Uri uri : uris) {
                // More than six entries means six photos plus the placeholder are already present.
                if(imageUris.size() > 6) {
                    Toast.makeText(SendCookbookActivity.this, getString(R.string.you_can_only_select_up_to_d_pics, 6), Toast.LENGTH_SHORT).show();
                    notAdded = false;
                    break;
                }
                // Set if any uri was a duplicate; the toast text then depends on whether one image
                // or several were picked.
                notAdded |= !addImageView(uri);
            }
            if(notAdded) {
                int toastStringResId = uris.size() > 1 ? R.string.some_pic_has_already_selected :
                        R.string.this_pic_has_already_selected;
                Toast.makeText(SendCookbookActivity.this, toastStringResId, Toast.LENGTH_SHORT).show();
            }
        } else if(requestCode == REQUEST_CAPTURE_IMAGE) {
            if (resultCode == RESULT_OK) {
                if (imageUris.size() > 6) {
                    Toast.makeText(SendCookbookActivity.this, getString(R.string.you_can_only_select_up_to_d_pics, 6), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The capture result carries no data; the photo is the file already named by
                // cameraUri.
                addImageView(cameraUri);
                final String path = cameraUri.getPath();
                // Scanning the file path makes the new photo known to the media store; the
                // connection is closed once the scan of this path completes.
                mediaScanner = new MediaScannerConnection(this, new MediaScannerConnection.MediaScannerConnectionClient() {
                    @Override
                    public void onMediaScannerConnected() {
                        mediaScanner.scanFile(path, null);
                    }

                    @Override
                    public void onScanCompleted(String scannedPath, Uri uri) {
                        if(scannedPath.equals(path)) {
                            mediaScanner.disconnect();
                        }
                    }
                });
                mediaScanner.connect();
            }
        } else if(requestCode == REQUEST_PREVIEW && 2 == resultCode) {
            Parcelable[] uris = data.getParcelableArrayExtra("resultUris");
            imageUris.clear();
            for (Parcelable uri : uris) {
                if(imageUris.size() >= 6) {
                    Toast.makeText(getApplicationContext(), getString(R.string.you_can_only_select_up_to_d_pics, 6), Toast.LENGTH_SHORT).show();
                    break;
                }
                imageUris.add((Uri) uri);
            }
            // Re-added after the photos, because the gallery was given photo uris only.
            imageUris.add(Uri.parse("android.resource://" + getPackageName() + "/2131231178"));
            refreshImageGrid();
        }
    }

    @Override
    public void onClick(final View view) {
        // The add tile and every thumbnail share this listener and are told apart by the view id
        // set when each was created.
        switch (view.getId()) {
            case R.id.send_topic_add_item:
                showAddPhotoDialog(view);
                break;
            case R.id.grid_item:
                // Every entry except the placeholder is passed to the gallery. It opens at the
                // tapped thumbnail's index in the grid, which equals its index in imageUris.
                final int imageCount = imageUris.size() - 1;
                Uri[] args = new Uri[imageCount];
                for(int i = 0; i < args.length; i++) {
                    args[i] = imageUris.get(i);
                }
                ImageGalleryActivity.ImageGalleryBuilder imageGalleryBuilder = new ImageGalleryActivity.ImageGalleryBuilder(SendCookbookActivity.this);
                imageGalleryBuilder.setEditable(true);
                imageGalleryBuilder.setImages(args);
                imageGalleryBuilder.setSourceView(view);
                ViewGroup vg = (ViewGroup) view.getParent();
                imageGalleryBuilder.setPosition(vg.indexOfChild(view));
                imageGalleryBuilder.setRequestCode(REQUEST_PREVIEW);
                imageGalleryBuilder.start();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if(activeNetwork == null || !activeNetwork.isConnected()) {
            finish();
            return;
        }
        cookTypeNames = new String[]{
                getString(R.string.breakfast),
                getString(R.string.lunch),
                getString(R.string.supper),
                getString(R.string.snack)};
        schoolIndex = getIntent().getIntExtra("extra-school-idx", 0);
        setContentView(R.layout.activity_send_cookbook);
        ButterKnife.bind(this);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        imageUris = new ArrayList<>();
        if(null == savedInstanceState) {
            // The same placeholder resource uri that is re-added after a gallery result.
            Uri ic_add_uri = Uri.parse("android.resource://" + getPackageName() + "/2131231178");
            imageUris.add(ic_add_uri);
        } else {
            Parcelable[] uris = savedInstanceState.getParcelableArray("paths");
            if(null != uris) {
                for (Parcelable uri : uris) {
                    imageUris.add((Uri) uri);
                }
            }
            cameraUri = savedInstanceState.getParcelable("request_url");
        }
        // Built from whichever list was chosen above, before the day and type are set.
        refreshImageGrid();
        if(null != savedInstanceState) {
            calendar = (Calendar) savedInstanceState.getSerializable("calendar");
            cookType = savedInstanceState.getInt("type");
            Calendar today = Calendar.getInstance();
            // Whole days from today to the chosen day are counted, up to three, so a choice past a
            // month end still matches. Any other day shows the date itself.
            int diff = 0;
            // Example: today is Jan 30 and the saved day is Feb 1. d steps to Jan 31, then Feb 1,
            // so diff is 2 and the label reads the day after tomorrow. A past day never matches,
            // so diff stops at 3 and the date itself is shown.
            Calendar d = (Calendar) today.clone();
            while(diff < 3 && (d.get(Calendar.YEAR) != calendar.get(Calendar.YEAR) || d.get(Calendar.DAY_OF_YEAR) != calendar.get(Calendar.DAY_OF_YEAR))) {
                d.add(Calendar.DAY_OF_MONTH, 1);
                diff++;
            }
            switch (diff) {
                case 0:
                    mDailyPicker.setText(getString(R.string.today));
                    break;
                case 1:
                    mDailyPicker.setText(getString(R.string.tomorrow));
                    break;
                case 2:
                    mDailyPicker.setText(R.string.the_day_after_tomorrow);
                    break;
                default:
                    mDailyPicker.setText(new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()));
                    break;
            }
        } else {
            // Without saved state, the day and type follow the clock. From 20:00 the entry is for
            // tomorrow's breakfast. 7:00-8:59 gives breakfast (0), 9:00-12:59 lunch (2) and
            // 13:00-18:59 supper (4). Hours 0-6 and 19 keep the default 0.
            calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            if(hour > 19) {
                // Calendar is lenient by default, so day + 1 past the month end rolls over; for
                // example, Jan 31 becomes Feb 1.
                calendar.set(Calendar.DAY_OF_MONTH, day + 1);
                mDailyPicker.setText(R.string.tomorrow);
                cookType = 0;
            } else {
                mDailyPicker.setText(R.string.today);
                if (hour < 9 && hour > 6) {
                    cookType = 0;
                } else if(hour >= 9 && hour < 13) {
                    cookType = 2;
                } else if(hour >= 13 && hour < 19) {
                    cookType = 4;
                }
            }
        }
        // cookType / 2 maps 0, 2, 4 and 6 to name indices 0 to 3.
        mCookType.setText(cookTypeNames[cookType / 2]);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.send_topic, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_send:
                uploadPhotos();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * The dialog choice which (0..3) is stored as which * 2 to keep the step-of-two encoding.
     */
    public void onPickCookType(View v) {
        AlertDialog dlg = new AlertDialog.Builder(this).setItems(cookTypeNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                cookType = which * 2;
                mCookType.setText(cookTypeNames[which]);
            }
        }).show();
        dlg.setCanceledOnTouchOutside(true);
    }
    /**
     * Lets the user pick today, tomorrow or the day after; the choice index is the offset in days.
     */
    public void onPickDaily(View v) {
        final String dailys[] = new String[] {
                getString(R.string.today),
                getString(R.string.tomorrow),
                getString(R.string.the_day_after_tomorrow)};
        AlertDialog dlg = new AlertDialog.Builder(this).setItems(dailys, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                Calendar today = Calendar.getInstance();
                // The date fields are set to today plus the offset, with lenient rollover past the
                // month end; the time of day already in calendar is left as it was.
                calendar.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH) + which);
                mDailyPicker.setText(dailys[which]);
            }
        }).show();
        dlg.setCanceledOnTouchOutside(true);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any denied permission ends the flow; when all are granted, the capture starts straight
        // away.
        if(requestCode == TAKE_CAMERA) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED)
                    return;
            }

            takePicture();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("request_url", cameraUri);
        Uri[] urls = new Uri[imageUris.size()];
        imageUris.toArray(urls);
        outState.putParcelableArray("paths", urls);
        outState.putInt("type", cookType);
        outState.putSerializable("calendar", calendar);
    }

    /**
     * Checks for at least one photo, then uploads each photo except the placeholder to the
     * server's /image endpoint under one non-cancellable progress dialog. Each callback records
     * its URL in imageUrls; when the count reaches N - 1, uploadCookbook posts the entry. A failed
     * upload shows a toast and dismisses the dialog. An empty server URL setting returns without a
     * message.
     */
    protected void uploadPhotos() {
        Map<Uri, String> imageUrls = new HashMap<>();
        int N = imageUris.size();
        // N < 2 means only the placeholder is present.
        if (N < 2) {
            Toast.makeText(SendCookbookActivity.this, R.string.please_insert_at_least_one_picture, Toast.LENGTH_SHORT).show();
        } else {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SendCookbookActivity.this);
            String url = sp.getString("key-nodejs-url", null);
            if (TextUtils.isEmpty(url))
                return;
            url += "/image";
            final ProgressDialog c = ProgressDialog.show(SendCookbookActivity.this, getString(R.string.app_name), getString(R.string.please_waiting), false, false);
            for (int i = 0; i < N - 1; i++) {
                final Uri uri = imageUris.get(i);
                // The callback is built with a Handler created here on the UI thread.
                UploadHelper.uploadImage(SendCookbookActivity.this, uri, url, null, new UploadHelper.UploadCallback(new Handler()) {
                    @Override
                    public void onUploadResult(String imageUrl, Throwable e, int responseCode) {
                        if (TextUtils.isEmpty(imageUrl)) {
                            Toast.makeText(SendCookbookActivity.this, R.string.upload_picture_failed, Toast.LENGTH_SHORT).show();
                            c.dismiss();
                        } else {
                            imageUrls.put(uri, imageUrl);

                            if (imageUrls.size() == (N - 1)) {
                                uploadCookbook(imageUrls, c);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Rebuilds every thumbnail from imageUris. The last entry becomes the add tile, loaded
     * directly with setImageURI and centred without scaling. All other entries are loaded through
     * Glide, centre-cropped and given the grid_item id. The add tile is hidden once the list holds
     * more than six entries.
     */
    protected void refreshImageGrid() {
        final ViewGroup group = mImgGrid;
        group.removeAllViews();
        final int imageCount = imageUris.size();
        View addItem = null;
        for(int i = 0; i < imageCount; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setPadding(
                    (int)(getResources().getDisplayMetrics().density * 2 + 0.5f),
                    (int)(getResources().getDisplayMetrics().density * 2 + 0.5f),
                    (int)(getResources().getDisplayMetrics().density * 2 + 0.5f),
                    (int)(getResources().getDisplayMetrics().density * 2 + 0.5f)
            );
            imageView.setLayoutParams(new LinearLayout.LayoutParams(
                    getResources().getDimensionPixelSize(R.dimen.cookbook_image_thumb_size),
                    getResources().getDimensionPixelSize(R.dimen.cookbook_image_thumb_size)));
            group.addView(imageView);
            if(i == imageCount - 1) {
                imageView.setOnClickListener(this);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setImageURI(imageUris.get(i));
                imageView.setId(R.id.send_topic_add_item);
                addItem = imageView;
            } else {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                DrawableTypeRequest<Uri> request = Glide.with(this).load(imageUris.get(i));
                request.centerCrop();
                request.into(imageView);
                imageView.setOnClickListener(this);
                imageView.setId(R.id.grid_item);
            }
        }
        if(null != addItem) {
            if(imageUris.size() > 6) {
                addItem.setVisibility(View.GONE);
            } else {
                addItem.setVisibility(View.VISIBLE);
            }
        }
    }
}
