/*
 * Adds a family member to a baby or, when the extra-add-teacher flag is set, a teacher. initViews
 * reads the baby's index and name from the intent, sets the title and hides the relation row for
 * teachers. The phone can be typed or taken from a contact, and the relation can be picked from a
 * list or typed. onConfirm validates the form, runs the inherited uploadPhoto first when a photo
 * was chosen, then starts SubmitUserTask, which posts the form to serverUrl + "/user" and on
 * success writes the new person and its link row into the local SQLite database. pendingChanges,
 * babyIndex, babyName, photoUri and progressDialog come from the base profile activity.
 */
package com.melraro.android.babyonline;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.Person;
import com.melraro.android.babyonline.data.UserBaby;
import com.melraro.android.babyonline.data.UserClass;
import com.melraro.android.kfkt.R;

import app.support.ErrorMessages;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AddUserActivity extends BabyProfileActivity {
    /**
     * These views are bound by ButterKnife.bind in initViews through AddUserActivity_ViewBinding
     * and are null until that call.
     */
    @BindView(R.id.add_user_phone)
    protected TextView mPhone;
    @BindView(R.id.add_user_relation)
    protected TextView mRelation;
    @BindView(R.id.add_user_name)
    protected TextView mName;
    @BindView(R.id.add_user_relation_container)
    protected ViewGroup mRelationContainer;
    @BindView(R.id.add_user_pick_phonenumber)
    protected ImageButton mPickerPhoneNumber;

    /**
     * Attached to mRelation, not mName: each non-empty relation text rebuilds the name field's
     * hint from babyName and the relation through the one_s_family format. Clearing the relation
     * leaves the last hint in place. onConfirm and SubmitUserTask fall back to this hint when no
     * name is typed.
     */
    final TextWatcher nameTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!TextUtils.isEmpty(s)) {
                mName.setHint(String.format(getString(R.string.one_s_family), babyName,  s));
            }
        }
    };

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // The layout must be set before ButterKnife.bind, which looks the views up in it.
        setContentView(R.layout.activity_add_user);

        ButterKnife.bind(this);

        // A missing index extra gives 0 and a missing name gives null, and nameTextWatcher later
        // formats that name into the hint.
        babyIndex = getIntent().getIntExtra("extra-baby-idx", 0);
        babyName = getIntent().getStringExtra("extra-baby-name");

        mRelation.addTextChangedListener(nameTextWatcher);

        // Teachers have no relation, so the relation row is hidden here, and onConfirm and
        // SubmitUserTask skip the relation when this flag is set.
        final boolean is_add_teacher = getIntent().getBooleanExtra("extra-add-teacher", false);
        final int title_id ;
        if (is_add_teacher) {
            mRelationContainer.setVisibility(View.GONE);
            title_id = R.string.add_teacher;
        } else {
            mRelationContainer.setVisibility(View.VISIBLE);
            title_id = R.string.add_family;
        }
        setTitle(getString(title_id));

        mPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The contact picker button is shown only while the phone field is empty, so it
                // disappears once a number is typed or picked.
                mPickerPhoneNumber.setVisibility(TextUtils.isEmpty(s) ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1004 is the request code that onPickPersonFromContact and onRequestPermissionsResult use
        // to start the contact picker. A cancelled pick or any other request is ignored here.
        if (requestCode == 1004 && resultCode == Activity.RESULT_OK) {
            // Only the first row of the picked contact is read.
            final Cursor c = managedQuery(data.getData(), null, null, null, null);
            if (c == null) return;
            if (c.moveToFirst()) {

                final String id = c
                        .getString(c
                                .getColumnIndexOrThrow(ContactsContract.Contacts._ID));

                final String hasPhoneNumber = c
                        .getString(c
                                .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                // Phones are looked up only when the contact reports a phone number, and the
                // display name below is copied either way.
                if (hasPhoneNumber.equalsIgnoreCase("1")) {
                    final Cursor phones = getContentResolver()
                            .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                    new String[]{id}, null);

                    // Only the contact's first phone row is used.
                    phones.moveToFirst();
                    //手机
                    String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                    // The raw number is compared before normalisation. If it already equals the
                    // field, the method returns, and the name step below is skipped as well.
                    if (mPhone.getText().toString().equals(number)) {
                        phones.close();
                        return;
                    }

                    // Converts the number to local form. For example, "+86 138 0000 0000" loses
                    // "+" and then "86", leaving " 138 0000 0000", and removing spaces gives
                    // "13800000000". A number without these prefixes only has its spaces removed.
                    if (number.startsWith("+")) number = number.substring(1);
                    if (number.startsWith("86")) number = number.substring(2);

                    number = number.replace(" ", "");

                    mPhone.setText(number);
                    mPhone.setError(null);
                    // These entries stay in pendingChanges until SubmitUserTask clears it after a
                    // 200 response.
                    pendingChanges.put("mobilephone", number);
                    pendingChanges.put("baby", babyIndex);

                    phones.close();
                }

                final String name_value =
                        c
                                .getString(c
                                        .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                // The contact name fills only an empty name field, so a name that was already
                // typed is kept.
                if (!TextUtils.isEmpty(name_value) && TextUtils.isEmpty(mName.getText())) {
                    mName.setText(name_value);
                }

            }
        }
    }

    @Override
    public void onClickAvatar(View view) {
        new AlertDialog.Builder(this)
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
                .show()
                .setCanceledOnTouchOutside(true);
    }

    /**
     * Shows the fixed relations with a final free-text entry. Choosing the relation already shown
     * returns early, so pendingChanges is not touched. Setting mRelation fires nameTextWatcher,
     * which updates the name hint. onConfirm also calls this method when no relation is set.
     */
    public void onClickRelation(View view) {
        final CharSequence[] items = new CharSequence[]{getString(R.string.dad), getString(R.string.mom),
                getString(R.string.grandpa), getString(R.string.grandma),
                getString(R.string.other)};
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.set_relation))
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The last index (4 with these five items) opens a second dialog with an
                        // EditText. An empty value entered there changes nothing.
                        if (which == items.length - 1) {
                            final EditText input = new EditText(AddUserActivity.this);
                            input.setPadding(
                                    getResources().getDimensionPixelSize(R.dimen.register_editer_padding),
                                    getResources().getDimensionPixelSize(R.dimen.register_editer_padding),
                                    getResources().getDimensionPixelSize(R.dimen.register_editer_padding),
                                    getResources().getDimensionPixelSize(R.dimen.register_editer_padding));
                            input.requestFocus();
                            new AlertDialog.Builder(AddUserActivity.this)
                                    .setTitle(getString(R.string.please_input_relation))
                                    .setView(input)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            String value = input.getText().toString();
                                            if (TextUtils.isEmpty(value)) return;
                                            mRelation.setText(value);
                                            pendingChanges.put("relation", value);
                                        }
                                    })
                                    .show()
                                    .setCanceledOnTouchOutside(true);

                        } else {
                            if (mRelation.getText().toString().equals(items[which])) return;
                            mRelation.setText(items[which]);
                            pendingChanges.put("relation", items[which].toString());
                        }
                    }
                })
                .show()
                .setCanceledOnTouchOutside(true);
    }

    /**
     * Checks run in order, and each failure stops the method. An empty phone shows an error. For a
     * teacher an empty name is an error. For family an empty relation reopens the relation dialog,
     * and the name is required only when both the text and its hint are empty. Phone and baby
     * index are written to pendingChanges before the later checks, so they stay recorded even when
     * a later check fails.
     */
    @Override
    public void onConfirm(View view) {
        if (TextUtils.isEmpty(mPhone.getText())) {
            mPhone.setError(getString(R.string.please_input_or_chose_number));
            return;
        }

        mPhone.setError(null);
        pendingChanges.put("mobilephone", String.valueOf(mPhone.getText()));
        pendingChanges.put("baby", babyIndex);

        if (getIntent().getBooleanExtra("extra-add-teacher", false)) {
            if (TextUtils.isEmpty(mName.getText())) {
                mName.setError(getString(R.string.please_input_name));
                return;
            }
        } else {
            if (TextUtils.isEmpty(mRelation.getText())) {
                onClickRelation(mRelation);
                return;
            }

            if (TextUtils.isEmpty(mName.getText()) && TextUtils.isEmpty(mName.getHint())) {
                mName.setError(getString(R.string.please_input_name));
                return;
            }
        }

        mName.setError(null);


        final SubmitUserTask task = new SubmitUserTask();
        // The dialog is shown before any upload so that it also covers the photo upload, and
        // SubmitUserTask.onPostExecute dismisses it.
        progressDialog.show();

        // Without a photo the task starts at once. Otherwise it starts only when uploadPhoto runs
        // the given Runnable.
        if (photoUri == null) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            uploadPhoto(new Runnable() {
                @Override
                public void run() {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }
    }

    /**
     * Returns true without calling super or adding items, so this activity adds no menu entries of
     * its own.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Returns 0 on success, the HTTP status for any non-200 response, or 9002 when any exception
     * is thrown. onPostExecute turns every non-zero result into an error toast.
     */
    class SubmitUserTask extends AsyncTask<Void, Integer, Integer> {

        /**
         * A snapshot of the form taken on the UI thread in onPreExecute, before doInBackground
         * runs. relation stays null for a teacher.
         */
        CharSequence userName, phone, relation;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This local variable shadows the field. When the name text is empty, the hint set by
            // nameTextWatcher is used, and the field is assigned from the local below.
            CharSequence userName = mName.getText();
            if (TextUtils.isEmpty(userName))
                userName = mName.getHint();

            final boolean is_add_teacher = getIntent().getBooleanExtra("extra-add-teacher", false);
            this.userName = userName;
            this.phone = mPhone.getText();
            this.relation = is_add_teacher ? null : mRelation.getText();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                final boolean is_add_teacher = getIntent().getBooleanExtra("extra-add-teacher", false);
                final Object photo = pendingChanges.get("photo");
                // photo is read from pendingChanges and may be null, relation is null for
                // teachers, and class_index defaults to 0 when the extra is missing.
                final RequestBody formBody = RequestBody.create(
                        MediaType.parse("application/x-www-form-urlencoded"),
                        TheAppLike.buildQueryString("mobilephone", this.phone,
                                "name", userName,
                                "photo", photo,
                                "relation", this.relation,
                                "baby", babyIndex,
                                "type", is_add_teacher ? "teacher" : "user",
                                "class_index", getIntent().getIntExtra("extra-class-idx", 0)));
                String url = serverUrl + "/user";

                final Request.Builder builder;
                final Request request;
                builder = new Request.Builder();
                builder.url(url);
                builder.post(formBody);

                request = builder.build();

                // This synchronous call is allowed because doInBackground runs off the UI thread.
                final Response response = TheAppLike.httpClient.newCall(request).execute();
                // A non-200 response is closed and its status is returned, and nothing is written
                // locally in that case.
                if (response.code() != 200) {
                    response.close();
                    return response.code();
                }

                final SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();

                // pendingChanges is cleared as soon as the server accepts the user and before the
                // body is parsed. If parsing then fails, the result is 9002 with pendingChanges
                // already empty.
                pendingChanges.clear();

                // The body must be a plain integer, which becomes the new user's index. Any other
                // body throws NumberFormatException, which is caught and gives 9002.
                final int user_index = Integer.parseInt(response.body().string());

                ContentValues cv = new ContentValues();
                cv.put("my_index", user_index);
                cv.put("name", String.valueOf(userName));
                cv.put("mobilephone", String.valueOf(phone));
                cv.put("relation", relation == null ? null : String.valueOf(relation));
                // type is stored as 4 for a teacher and 6 for a family member, and photourl is
                // written only when a photo value exists.
                cv.put("type", is_add_teacher ? 4 : 6);
                if (photo != null) {
                    cv.put("photourl", String.valueOf(photo));
                }
                final String relation_tabel;

                // Family rows get family = 1 and are linked through BabyUserRelation. Teacher rows
                // store class and school indexes (0 when the extras are missing) and are linked
                // through grade_teacher.
                if (!is_add_teacher) {
                    cv.put("family", 1);
                    relation_tabel = "BabyUserRelation";
                } else {
                    cv.put("class_index", getIntent().getIntExtra("extra-class-idx", 0));
                    cv.put("school_index", getIntent().getIntExtra("extra-school-idx", 0));
                    relation_tabel = "grade_teacher";
                }
                BabyOnlineSQLiteOpenHelper.fixCols(cv, Person.class);

                db.insert("person", null, cv);

                // cv is cleared and reused for the link row: b_index and u_index for family,
                // user_index and class_index for a teacher.
                if (!is_add_teacher) {

                    cv.clear();

                    cv.put("b_index", babyIndex);
                    cv.put("u_index", user_index);

                    BabyOnlineSQLiteOpenHelper.fixCols(cv, UserBaby.class);
                } else {
                    cv.clear();
                    cv.put("user_index", user_index);
                    cv.put("class_index", getIntent().getIntExtra("extra-class-idx", 0));
                    BabyOnlineSQLiteOpenHelper.fixCols(cv, UserClass.class);
                }

                // CONFLICT_IGNORE skips a row that would break a constraint instead of failing, so
                // adding a link that already exists is not an error.
                db.insertWithOnConflict(relation_tabel, null, cv, SQLiteDatabase.CONFLICT_IGNORE);

                // RESULT_OK tells the caller that a user was added, and the activity itself
                // finishes in onPostExecute.
                setResult(RESULT_OK, null);

                return 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 9002;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);

            progressDialog.dismiss();

            // On 0 the method shows a success toast and finishes. Any other value (an HTTP status
            // or 9002) is formatted through ErrorMessages into a long toast, and the screen stays
            // open.
            if (integer == 0) {
                final boolean is_add_teacher = getIntent().getBooleanExtra("extra-add-teacher", false);
                Toast.makeText(AddUserActivity.this,
                        getString(is_add_teacher ? R.string.add_teacher_success : R.string.add_family_success),
                        Toast.LENGTH_SHORT)
                        .show();
                AddUserActivity.this.finish();
            } else {
                Toast.makeText(AddUserActivity.this, ErrorMessages.formatWithTemplate(AddUserActivity.this, "%s", integer), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the watcher that initViews attached, before the base teardown runs.
        mRelation.removeTextChangedListener(nameTextWatcher);
        super.onDestroy();
    }

    /**
     * Once READ_CONTACTS is granted, starts the contact picker with request code 1004. Otherwise
     * it asks for the permission with code 1005, first showing an explanation dialog when a
     * rationale is due. Cancelling that dialog requests nothing.
     */
    public void onPickPersonFromContact(View v) {
        final String permission = Manifest.permission.READ_CONTACTS;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)){
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.app_need_read_contacts_permission))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(AddUserActivity.this,
                                        new String[]{permission},
                                        1005);

                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();


            }else{
                ActivityCompat.requestPermissions(this, new String[]{permission}, 1005);
            }
        } else {
            Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(i, 1004);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1005:
                // Only a granted first result opens the picker. A denial or an empty result array
                // does nothing.
                if (grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                    Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(i, 1004);
                }
                break;
            default:
                // The camera permission (BabyProfileActivity's request) opens the camera there.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
