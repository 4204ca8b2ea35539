/*
 * Screen that registers a new baby with the server and then stores it in the local SQLite baby
 * table. onConfirm requires a name, shows the progress dialog and starts SaveBabyTask; when a
 * photo URI is set, the task starts only after uploadPhoto calls back. The task copies the form
 * fields in onPreExecute and posts them with the class index from the launching intent. It then
 * parses the returned index, inserts a row and sets RESULT_OK. onPostExecute dismisses the
 * progress dialog and shows either a success dialog or an error toast.
 */
package com.melraro.android.lnas.babyonline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melraro.android.babyonline.BabyProfileActivity;
import com.melraro.android.babyonline.TheAppLike;
import com.melraro.android.babyonline.data.Baby;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.kfkt.R;

import app.support.ErrorMessages;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.util.Locale;

public class AddBabyActivity extends BabyProfileActivity {
    /**
     * ButterKnife.bind in initViews fills these through AddBabyActivity_ViewBinding.
     */
    @BindView(R.id.add_baby_name)
    protected TextView mName;
    @BindView(R.id.add_baby_sex)
    protected TextView mSex;
    @BindView(R.id.add_baby_hobby)
    protected EditText mHobby;

    /**
     * Read from the "extra-class-idx" extra, default 0; sent as "class" and stored as class_index.
     */
    private int classIndex;

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add_baby);
        // Binding must follow setContentView so the ids resolve in the inflated layout.
        ButterKnife.bind(this);
    }

    @Override
    public void onClickAvatar(View view) {
        Dialog materialDialog = new AlertDialog.Builder(this)
                .setItems(new CharSequence[]{getResources().getString(R.string.take_picture), getResources().getString(R.string.pick_picture)},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Index 0 is the take-picture entry; any other index is the
                                // pick-picture entry.
                                if (which == 0) {
                                    requestCameraPermission();
                                } else {
                                    pickImage();
                                }
                            }
                        })
                .setCancelable(true)
                .show();

        materialDialog.setCanceledOnTouchOutside(true);
    }

    @Override
    public void onClickSex(View v) {
        final CharSequence[] items = {getString(R.string.boy), getString(R.string.girl)};

        Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The label text shown here is what SaveBabyTask later sends and stores as
                        // sex.
                        mSex.setText(items[which]);
                    }
                })
                .show();
        dialog.setCanceledOnTouchOutside(true);
    }

    @Override
    public void onConfirm(View view) {
        // An empty name only moves focus to the field; nothing is sent.
        if (TextUtils.isEmpty(mName.getText())) {
            mName.requestFocus();
            return;
        }
        final SaveBabyTask task = new SaveBabyTask();
        progressDialog.show();

        // Without a photo the task runs at once; otherwise it starts only when uploadPhoto runs
        // the callback. THREAD_POOL_EXECUTOR lets it run alongside other AsyncTasks instead of on
        // the serial default.
        if (photoUri == null) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return;
        }

        uploadPhoto(new Runnable() {
            @Override
            public void run() {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classIndex = getIntent().getIntExtra("extra-class-idx", 0);
    }

    /**
     * Result codes are 0 on success, the HTTP status when it is not 200, and 9002 for any
     * exception.
     */
    class SaveBabyTask extends AsyncTask<Void, Integer, Integer> {
        /**
         * Copied from the views in onPreExecute on the UI thread, so doInBackground never reads
         * views.
         */
        String name;
        String sex;
        String hobby;

        private int babyIndex;

        @Override
        protected Integer doInBackground(Void... voids) {
            try {
                // May be null; the "photo" parameter is still passed, and the photourl column is
                // set only when the value is non-null.
                Object photourl = pendingChanges.get("photo");

                RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"),
                        TheAppLike.buildQueryString(
                                "name", name,
                                "photo", photourl,
                                "hobby", hobby,
                                "sex", sex,
                                "class", classIndex));

                String uri = serverUrl + "/baby";
                Request.Builder builder = new Request.Builder();
                builder.url(uri);
                builder.post(body);
                final Request request = builder.build();

                Response response = TheAppLike.httpClient.newCall(request).execute();

                // E.g. a 500 closes the body and returns 500, leaving pendingChanges and the local
                // table untouched; onPostExecute then shows it in a toast.
                if (response.code() != 200) {
                    response.body().close();
                    return response.code();
                }

                SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();

                // Cleared before the body is parsed, so a parse failure after a 200 still leaves
                // them cleared and returns 9002.
                pendingChanges.clear();

                // The body must be a bare integer; anything else throws NumberFormatException and
                // yields 9002.
                babyIndex = Integer.parseInt(response.body().string());

                ContentValues values = new ContentValues();

                values.put("my_index", babyIndex);
                values.put("name", name);
                values.put("sex", sex);
                values.put("class_index", classIndex);
                values.put("hobby", hobby);
                if (photourl != null) {
                    values.put("photourl", String.valueOf(photourl));
                }

                BabyOnlineSQLiteOpenHelper.fixCols(values, Baby.class);

                db.insert("baby", null, values);

                // Reached only when the request, the parse and the insert call did not throw.
                setResult(Activity.RESULT_OK, null);
            } catch (Exception e) {
                e.printStackTrace();
                return 9002;
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer error) {
            super.onPostExecute(error);
            progressDialog.dismiss();
            if (error == 0) {
                android.support.v7.app.AlertDialog.Builder dialog;
                // Only a zh default language offers the QR-code screen; other languages just
                // confirm and close.
                if ("zh".equals(Locale.getDefault().getLanguage())) {
                    dialog = new android.support.v7.app.AlertDialog.Builder(AddBabyActivity.this)
                            .setTitle(getString(R.string.add_baby_success))
                            .setMessage(getString(R.string.send_qrcode_to_user_to_invite_register))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Closes this screen, then opens BabyQRCodeActivity with the
                                    // saved name and the server index.
                                    finish();
                                    Intent intent = new Intent(AddBabyActivity.this, BabyQRCodeActivity.class);
                                    intent.putExtra("extra-baby-name", name);
                                    intent.putExtra("extra-baby-idx", babyIndex);
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                } else {
                    dialog = new android.support.v7.app.AlertDialog.Builder(AddBabyActivity.this)
                            .setTitle(getString(R.string.add_baby_success))
                            .setMessage(getString(R.string.add_baby_success))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                }
                dialog.show();
            } else {

                // Any nonzero code, whether an HTTP status or 9002, is formatted through
                // ErrorMessages with a "%s" template.
                Toast.makeText(AddBabyActivity.this, ErrorMessages.formatWithTemplate(
                        AddBabyActivity.this,
                        "%s",
                        error), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            name = String.valueOf(mName.getText());
            sex = String.valueOf(mSex.getText());
            hobby = String.valueOf(mHobby.getText());
        }
    }
}
