/*
 * Shows one person's row from the local person table and, when the viewer is that person, lets
 * them edit name, phone, relation and avatar. initViews loads the row into a cursor that is kept
 * while the activity lives, and it decides which buttons are visible. The edit dialogs only update
 * labels and record each change in the inherited pendingChanges map. onConfirm checks the required
 * fields, may upload the photo first, and then runs SaveProfileTask, which posts the changes to
 * the server and writes them to SQLite only after an HTTP 200. onDelete sends an HTTP DELETE,
 * removes the local row on success and returns the deleted index to the caller.
 */
package com.melraro.android.babyonline;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melraro.android.WebViewActivity;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.Person;
import com.melraro.android.kfkt.R;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;

import app.support.ErrorMessages;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;

import java.util.Map;

public class UserProfileActivity extends BabyProfileActivity {

    @BindView(R.id.user_phone)
    protected TextView mPhone;
    @BindView(R.id.user_relation)
    protected TextView mRelation;
    @BindView(R.id.user_relation_container)
    protected ViewGroup mRelationContainer;
    @BindView(R.id.user_page)
    protected TextView mPage;
    @BindView(R.id.user_delete)
    protected Button mDelete;
    @BindView(R.id.user_chat)
    protected Button mChat;

    /**
     * Row of the person being shown. It stays null when userIndex is 0, and initViews then
     * finishes. onClickPhone, onConfirm and onViewPage read columns from it, SaveProfileTask
     * re-queries it and onDestroy closes it.
     */
    protected Cursor cursor;

    /**
     * The viewer's own index, taken from the "key-my-index" extra and 0 when that extra is absent.
     * It is compared with userIndex to decide whether the viewer is editing their own profile.
     */
    private int myIndex;

    /**
     * Set in initViews and checked by every editing entry point: name, avatar, phone, relation and
     * confirm.
     */
    private boolean isSelf = false;

    /**
     * The row's "type" column. A value of 6 swaps the page link for the relation row, and 4 can
     * force the delete button to show.
     */
    private int personType;

    /**
     * Only acts for the viewer's own profile. OK trims the input, then ignores empty or unchanged
     * names. Otherwise it updates the label and records "name" in pendingChanges, which is saved
     * only when onConfirm runs. For example, "  Ann " becomes "Ann", and nothing is recorded if
     * the label already reads "Ann".
     */
    private void showNameDialog() {
        if (!isSelf) {
            return;
        }
        FrameLayout layout = new FrameLayout(this);
        layout.setPadding(getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin),
                getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin),
                getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin),
                getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin));

        EditText input = new EditText(this);
        input.setText(mName.getText().toString());
        layout.addView(input);
        input.requestFocus();
        Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.please_input_name)
                .setView(layout)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newName = input.getText().toString().trim();
                        if (TextUtils.isEmpty(newName)) {
                            return;
                        }
                        if (mName.getText().toString().equals(newName)) {
                            return;
                        }
                        mName.setText(newName);
                        pendingChanges.put("name", newName);
                    }
                }).create();
        // Touching outside the dialog cancels it, which drops whatever was typed.
        dialog.setCanceledOnTouchOutside(true);
        // The listener is set before show(), so it fires once the dialog is shown and brings up
        // the keyboard.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                manager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        dialog.show();
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_user_profile);
        ButterKnife.bind(this);

        // Defaults to 0 when the caller passes no index.
        myIndex = getIntent().getIntExtra("key-my-index", 0);

        // userIndex comes from the superclass. A nonzero index with no matching row closes the
        // screen at once, and the cursor is closed first so nothing leaks.
        if (userIndex != 0) {
            SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
            cursor = db.rawQuery("select * from person where my_index = " + userIndex, null);
            if (!cursor.moveToFirst()) {
                cursor.close();
                cursor = null;
                finish();
                return;
            }
        }
        isSelf = (myIndex == userIndex);

        // The cursor is only null here when userIndex is 0, because no query was made, so the
        // screen closes without showing anything.
        if (cursor == null) {
            finish();
            return;
        }

        String relation = cursor.getString(cursor.getColumnIndex("relation"));
        String name = cursor.getString(cursor.getColumnIndex("name"));

        personType = cursor.getInt(cursor.getColumnIndex("type"));
        // Type 6 shows the relation row and hides the page link. Every other type does the
        // reverse.
        if (personType == 6) {
            mPage.setVisibility(View.GONE);
            mRelationContainer.setVisibility(View.VISIBLE);
        } else {
            mPage.setVisibility(View.VISIBLE);
            mRelationContainer.setVisibility(View.GONE);
        }

        // A null name becomes empty text, so the title and label still get a value and onConfirm
        // treats the name as missing and reopens the name dialog.
        if (name == null) {
            name = "";
        }

        setTitle(name);

        mName.setText(name);
        mRelation.setText(relation);
        mPhone.setText(cursor.getString(cursor.getColumnIndex("mobilephone")));

        // Rows with status 1 count as active. This also decides whether onClickPhone allows the
        // number to be changed.
        boolean isActive = cursor.getInt(cursor.getColumnIndex("status")) == 1;

        // Active person: delete is hidden and chat appears only for other people. Inactive person:
        // chat is hidden and delete appears unless it is the viewer. For example, viewer 3 looking
        // at active person 5 sees chat but not delete.
        if (isActive) {
            mDelete.setVisibility(View.GONE);
            mChat.setVisibility(myIndex == userIndex ? View.GONE : View.VISIBLE);
        } else {
            mDelete.setVisibility(isSelf ? View.GONE : View.VISIBLE);
            mChat.setVisibility(View.GONE);
        }

        // For type 4 rows, delete is shown whenever TheAppLike.isTypeTwo(this) is true, overriding
        // the choice above even on the viewer's own profile.
        if (personType == 4) {
            if (TheAppLike.isTypeTwo(this)) {
                mDelete.setVisibility(View.VISIBLE);
            }
        }

        String thumbUrl = cursor.getString(cursor.getColumnIndex("photourl"));
        ImageView imageView = mAvatar;

        // photoUri is restored from the "request_url" entry of the saved state, so a newly chosen
        // photo still shows, and is still uploaded by onConfirm, after the activity is recreated.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("request_url");
        }

        // Picks the image in priority order: first the locally chosen photo, then the default icon
        // when the row has no URL, else the decoded remote URL. ic_user is the placeholder while
        // an image loads.
        if (photoUri != null) {
            DrawableTypeRequest<android.net.Uri> builder = Glide.with(this)
                    .load(photoUri);
            builder.placeholder(R.drawable.ic_user);
            builder.into(imageView);
        } else if (TextUtils.isEmpty(thumbUrl)) {
            imageView.setImageResource(R.drawable.ic_user);
        } else {
            DrawableTypeRequest<String> builder = Glide.with(this)
                    .load(AppHelper.urlDecode(thumbUrl));
            builder.placeholder(R.drawable.ic_user);
            builder.into(imageView);
        }


        // The caller can ask for the name dialog to open at once. showNameDialog still does
        // nothing unless the viewer is editing their own profile.
        if (getIntent().getBooleanExtra("key-request-modify-name", false)) {
            showNameDialog();
        }


    }

    /**
     * Only request code 1004 is handled; it is the contact picker opened by onClickPhone or
     * onRequestPermissionsResult. The first phone number of the picked contact is normalized and
     * recorded. For example, "+86 139 1234 5678" loses "+", then "86", then its spaces, leaving
     * "13912345678". The unchanged check compares the raw contact number with the label before
     * this stripping.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1004:
                if (resultCode == RESULT_OK) {
                    // managedQuery hands the cursor to the activity to manage, so it is not closed
                    // here, unlike the phones cursor below.
                    Cursor cursor = this.managedQuery(data.getData(), null, null, null, null);
                    if (cursor == null) {
                        return;
                    }
                    if (cursor.moveToFirst()) {
                        String id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

                        String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                        // Contacts without a phone number are skipped silently, leaving the label
                        // and pendingChanges untouched.
                        if (hasPhone.equalsIgnoreCase("1")) {
                            // The query can return several numbers for the contact, but only the
                            // first row is used.
                            Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                            phones.moveToFirst();

                            TextView phoneView = mPhone;
                            String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            String old = phoneView.getText().toString();
                            if (old.equals(phoneNumber)) {
                                //用户没有做修改
                                phones.close();
                                return;
                            }
                            if (phoneNumber.startsWith("+")) {
                                //去掉+
                                phoneNumber = phoneNumber.substring(1);
                            }
                            if (phoneNumber.startsWith("86")) {
                                //去掉86
                                phoneNumber = phoneNumber.substring(2);
                            }
                            //删除空格
                            phoneNumber = phoneNumber.replace(" ", "");

                            phoneView.setText(phoneNumber);
                            pendingChanges.put("mobilephone", phoneNumber);
                            // The baby link is recorded together with the phone, as the
                            // manual-entry path in onClickPhone also does.
                            pendingChanges.put("baby", babyIndex);

                            phones.close();
                        }
                    }
                }
                break;
        }

    }

    /**
     * The viewed person goes in as "sender_id" and the viewer as "extra_user_index". The chat
     * button is only visible for active people other than the viewer.
     */
    public void onChat(View v) {
        Intent chatIntent = new Intent(this, ChatActivity.class);
        chatIntent.putExtra("sender_id", userIndex);
        chatIntent.putExtra("extra_user_index", myIndex);

        startActivity(chatIntent);
    }

    /**
     * Only for the viewer's own profile. Item 0 goes through the camera permission request and
     * item 1 opens the image picker, both in the superclass.
     */
    @Override
    public void onClickAvatar(View v) {
        if (isSelf) {
            new AlertDialog.Builder(this)
                    .setItems(new CharSequence[]{getResources().getString(R.string.take_picture),
                            getResources().getString(R.string.pick_picture)}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                requestCameraPermission();
                            } else {
                                pickImage();
                            }
                        }
                    }).setCancelable(true).show().setCanceledOnTouchOutside(true);
        }
    }

    @Override
    public void onClickName(View view) {
        if (isSelf) {
            showNameDialog();
        }
    }

    /**
     * Only for the viewer's own profile, and only while the row's status is not 1, so an active
     * person's number cannot be changed here. The user can either pick from contacts, which needs
     * READ_CONTACTS and ends in onActivityResult, or type a number by hand.
     */
    public void onClickPhone(View v) {
        if (!isSelf) {
            return;
        }

        boolean isActiveUser = cursor.getInt(cursor.getColumnIndex("status")) == 1;

        if (!isActiveUser) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.input_number)
                    .setItems(new CharSequence[]{getString(R.string.chose_from_contacts), getString(R.string.input)}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                // Without the permission, the app either explains why first or
                                // asks directly. Either way the answer arrives in
                                // onRequestPermissionsResult with code 1005, which then opens the
                                // picker. With the permission already granted, the picker opens
                                // straight away.
                                if (ContextCompat.checkSelfPermission(UserProfileActivity.this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

                                    if (ActivityCompat.shouldShowRequestPermissionRationale(UserProfileActivity.this, Manifest.permission.READ_CONTACTS)) {
                                        new AlertDialog.Builder(UserProfileActivity.this)
                                                .setMessage(R.string.app_need_read_contacts_permission)
                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        ActivityCompat.requestPermissions(UserProfileActivity.this,
                                                                new String[]{Manifest.permission.READ_CONTACTS},
                                                                1005);
                                                    }
                                                })
                                                .setNegativeButton(android.R.string.cancel, null)
                                                .show();
                                    } else {
                                        ActivityCompat.requestPermissions(UserProfileActivity.this,
                                                new String[]{Manifest.permission.READ_CONTACTS},
                                                1005);
                                    }
                                } else {
                                    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                                    startActivityForResult(intent, 1004);
                                }

                            } else {

                                FrameLayout layout = new FrameLayout(UserProfileActivity.this);
                                layout.setPadding(getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin),
                                        getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin),
                                        getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin),
                                        getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin));

                                EditText input = new EditText(UserProfileActivity.this);
                                // The number keyboard is used for entry.
                                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                                layout.addView(input);
                                input.requestFocus();
                                Dialog inputDialog = new AlertDialog.Builder(UserProfileActivity.this)
                                        .setTitle(getString(R.string.plz_input_phone_number))
                                        .setView(layout)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                TextView phone = mPhone;
                                                String newPhone = input.getText().toString();

                                                // Entering the number already shown records nothing.
                                                // Otherwise the phone and baby link are recorded, as
                                                // in the contact path.
                                                if (newPhone.equals(phone.getText().toString())) {
                                                    return;
                                                }

                                                phone.setText(newPhone);
                                                pendingChanges.put("mobilephone", newPhone);
                                                //添加孩子关联
                                                pendingChanges.put("baby", babyIndex);
                                            }
                                        }).show();
                                inputDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface dialog) {
                                        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                        manager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                                    }
                                });
                                inputDialog.setCanceledOnTouchOutside(true);
                            }
                        }
                    }).show().setCanceledOnTouchOutside(true);
        }
    }

    /**
     * Only for the viewer's own profile. It offers four preset relations plus a last item that
     * asks for free text. The relation is stored as the displayed string, so the saved value
     * depends on the device language.
     */
    public void onClickRelation(View view) {
        if (!isSelf) {
            return;
        }
        CharSequence objects[] = new CharSequence[]{
                getString(R.string.dad),
                getString(R.string.mom),
                getString(R.string.grandpa),
                getString(R.string.grandma),
                getString(R.string.other)
        };

        new AlertDialog.Builder(this)
                .setTitle(R.string.set_relation)
                .setItems(objects, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // With five items, this is the case where which is 4, the "other" choice.
                        // It opens a text dialog instead of using a preset.
                        if (which == objects.length - 1) {
                            FrameLayout layout = new FrameLayout(UserProfileActivity.this);
                            layout.setPadding(getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin),
                                    getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin),
                                    getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin),
                                    getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin));
                            EditText text = new EditText(UserProfileActivity.this);
                            text.requestFocus();
                            layout.addView(text);
                            new AlertDialog.Builder(UserProfileActivity.this)
                                    .setTitle(R.string.please_input_relation)
                                    .setView(layout)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            String relation = text.getText().toString();
                                            // Empty free text is ignored. Unlike the name dialog,
                                            // the text is not trimmed or compared with the current
                                            // label.
                                            if (TextUtils.isEmpty(relation)) {
                                                return;
                                            }
                                            TextView tv = mRelation;
                                            tv.setText(relation);
                                            pendingChanges.put("relation", relation);
                                        }
                                    }).show().setCanceledOnTouchOutside(true);

                            return;
                        }
                        // Choosing the relation already shown records nothing.
                        if (mRelation.getText().toString().equals(objects[which])) {
                            return;
                        }

                        mRelation.setText(objects[which]);
                        pendingChanges.put("relation", objects[which].toString());
                    }

                }).show().setCanceledOnTouchOutside(true);
    }

    /**
     * A viewer on someone else's profile just closes the screen. Otherwise the required fields are
     * checked in order: name, then relation (only for type 6), then phone. The first empty one
     * reopens its editor and stops. With no new photo and no pending changes the screen closes.
     * Otherwise a progress dialog appears and SaveProfileTask runs, either at once or after the
     * photo upload.
     */
    @Override
    public void onConfirm(View view) {

        if (!isSelf) {
            finish();
            return;
        }

        if (TextUtils.isEmpty(mName.getText())) {
            // The view argument is not used by onClickName; it is passed only to fit the
            // click-handler signature.
            onClickName((View) mName.getParent());
            return;
        }

        int type = cursor.getInt(cursor.getColumnIndex("type"));
        if (type == 6 && TextUtils.isEmpty(mRelation.getText())) {
            onClickRelation((View) mRelation.getParent());
            return;
        }
        if (TextUtils.isEmpty(mPhone.getText())) {
            onClickPhone((View) mPhone.getParent());
            return;
        }

        if (photoUri == null && pendingChanges.isEmpty()) {
            finish();
            return;
        }

        final SaveProfileTask task = new SaveProfileTask();

        progressDialog.show();
        if (photoUri == null) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return;
        }

        // The save is wrapped so that it starts only when uploadPhoto invokes this Runnable, never
        // before the upload step.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        };

        uploadPhoto(r);

    }

    /**
     * Returns true without adding any items, so the options menu stays empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }


    /**
     * After confirmation, a background task sends DELETE to serverUrl + "/user/" + userIndex, for
     * example ".../user/42" for index 42. A non-200 status is returned and shown in a toast. On
     * 200 the local person row is deleted and the result carries EXTRA_DELETE_FAMILY_INFO and
     * EXTRA_DELETED_INDEX. Any exception yields 9002.
     */
    @Override
    public void onDelete(View v) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.sure_to_delete_this_user))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new AsyncTask<Void, Integer, Integer>() {

                            // Created in onPreExecute on the UI thread before the request starts,
                            // and dismissed in onPostExecute.
                            ProgressDialog progress = null;

                            @Override
                            protected Integer doInBackground(Void... params) {
                                try {

                                    String url = serverUrl + "/user/" + userIndex;
                                    Request.Builder builder = new Request.Builder();
                                    builder.url(url);
                                    builder.delete();
                                    Request request = builder.build();

                                    Response response = TheAppLike.httpClient.newCall(request).execute();
                                    int code = response.code();
                                    response.close();
                                    if (code != 200) {
                                        return code;
                                    }
                                    //delete from database;
                                    int my_index = userIndex;

                                    BabyOnlineSQLiteOpenHelper.getDB().delete("person", "my_index=?", new String[]{String.valueOf(my_index)});

                                    Intent intent = new Intent();
                                    intent.putExtra("EXTRA_DELETE_FAMILY_INFO", true);
                                    intent.putExtra("EXTRA_DELETED_INDEX", my_index);

                                    // The caller receives this result when onPostExecute finishes
                                    // the activity.
                                    setResult(RESULT_OK, intent);

                                    return 0;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return 9002;
                                }
                            }

                            @Override
                            protected void onPostExecute(Integer integer) {
                                super.onPostExecute(integer);
                                progress.dismiss();
                                // 0 means success. Any other value is either the HTTP status or
                                // 9002 after an exception, and it is appended to the error text.
                                if (integer == 0) {
                                    Toast.makeText(UserProfileActivity.this, R.string.delete_success, Toast.LENGTH_SHORT).show();
                                    finish();
                                } else {
                                    Toast.makeText(UserProfileActivity.this, getString(R.string.delete_error_and_code_is) + integer, Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            protected void onPreExecute() {
                                progress = ProgressDialog.show(UserProfileActivity.this,
                                        getString(R.string.app_name),
                                        getString(R.string.please_waiting),
                                        true, false);
                                super.onPreExecute();
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }).setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Closes the cursor, which may have been re-queried by SaveProfileTask, before the superclass
     * teardown.
     */
    @Override
    protected void onDestroy() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 1005 is the contacts request made by onClickPhone. If granted, the picker opens
            // exactly as onClickPhone does. A denial does nothing.
            case 1005:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(intent, 1004);
                }
                break;
            default:
                // The camera permission (BabyProfileActivity's request) opens the camera there.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Posts pendingChanges as a form-encoded body to serverUrl + "/user/" + userIndex. On HTTP 200
     * it applies the same values to the local person row. For example, {name=Ann, photo=p} is sent
     * as name, Ann, photo, p in the map's iteration order, and stored locally as name=Ann,
     * photourl=p. Returns 0 on success, the HTTP status otherwise, or 9002 on any exception.
     */
    class SaveProfileTask extends AsyncTask<Void, Integer, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            try {

                // Holds the entries as alternating key and value slots for
                // TheAppLike.buildQueryString, plus two slots that stay null.
                Object[] args = new Object[pendingChanges.size() * 2 + 2];
                ContentValues values = new ContentValues();
                int index = 0;
                for (Map.Entry<String, Object> entry : pendingChanges.entrySet()) {
                    String key = entry.getKey();
                    args[index++] = key;
                    args[index++] = entry.getValue();

                    // Only the local column name is changed; the server still receives the "photo"
                    // key. Every local value is stored as its string form.
                    if ("photo".equals(key)) {
                        key = "photourl";
                    }
                    values.put(key, String.valueOf(entry.getValue()));
                }
                RequestBody body = RequestBody.create(
                        MediaType.parse("application/x-www-form-urlencoded"),
                        TheAppLike.buildQueryString(args)
                );
                String url = serverUrl + "/user/" + userIndex;

                Request.Builder builder = new Request.Builder();
                builder.url(url);
                builder.post(body);
                Request request = builder.build();

                Response response = TheAppLike.httpClient.newCall(request).execute();
                int code = response.code();
                response.close();
                // A non-200 status returns before the database is touched. pendingChanges then
                // stays intact, so confirming again resends the same changes.
                if (code != 200) {
                    return code;
                }
                SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
                BabyOnlineSQLiteOpenHelper.fixCols(values, Person.class);
                db.update("person", values, "my_index=?", new String[]{String.valueOf(userIndex)});

                // Only when editing one's own profile, a changed name is also copied into
                // AppHelper.userInfo. Errors there are only logged and do not fail the save.
                if (myIndex == userIndex) {
                    //本地同步账户信息
                    try {
                        Object o;
                        if ((o = pendingChanges.get("name")) != null) {
                            AppHelper.userInfo.put("name", o);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


                // Cleared only after success. A later confirm without a new photo then just closes
                // the screen.
                pendingChanges.clear();

                setResult(RESULT_OK, null);

                return 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 9002;
        }

        /**
         * Dismisses the progress dialog that onConfirm showed. On success the cursor is re-read
         * from the updated row, a toast is shown and the screen closes. On failure
         * ErrorMessages.formatWithTemplate turns the code into the message, and the screen stays
         * open for another attempt.
         */
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            progressDialog.dismiss();

            if (result == 0) {
                //更新页面
                if (cursor != null) {
                    cursor.close();
                    cursor = BabyOnlineSQLiteOpenHelper.getDB().rawQuery("select * from person where my_index = " + userIndex, null);
                    cursor.moveToFirst();
                }
                Toast.makeText(UserProfileActivity.this, R.string.modify_success, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(UserProfileActivity.this, ErrorMessages.formatWithTemplate(UserProfileActivity.this, "%s", result.intValue()), Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Opens the web profile at the "key-nodejs-url" preference followed by "/profile/" and the
     * index, for example ".../profile/7" for index 7. The person's name from the cursor is used as
     * the page title.
     */
    public void onViewPage(View view) {
        Intent intent = new Intent(this, WebViewActivity.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        intent.putExtra("extra-web-url", String.format("%s/%s/%d",
                prefs.getString("key-nodejs-url", null),
                "profile",
                userIndex));
        intent.putExtra("extra-title", cursor.getString(cursor.getColumnIndex("name")));
        startActivity(intent);
    }
}
