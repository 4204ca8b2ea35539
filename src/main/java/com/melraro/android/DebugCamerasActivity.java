/*
 * Looks up a user's classes by phone number and lists the cameras of one chosen class. onCreate
 * shows a phone-number dialog. Its background task fetches /user_class/<phone>, then either takes
 * the only class or lets the user pick one by name, and sets classIndex and schoolIndex before
 * calling loadData. loadInBackground then fetches /class_cameras/<classIndex>, and onDataLoaded
 * keeps the reply's school object and camera array, one row per camera name. Tapping a row starts
 * BabyOnlineLiveVideoActivity with that camera's fields plus the school's connection settings.
 */
package com.melraro.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melraro.android.babyonline.TheAppLike;
import com.melraro.android.kfkt.R;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DebugCamerasActivity extends BaseRecyclerActivity implements View.OnClickListener {

    /**
     * Class chosen from the /user_class reply; it forms the camera request path and is passed on
     * as extra-class-idx.
     */
    private int classIndex;

    /**
     * School of the chosen class, passed on as extra-school-idx.
     */
    private int schoolIndex;

    /**
     * Number typed into the dialog; only non-empty entries are stored.
     */
    private String phoneNumber;

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return new CameraViewHolder(getLayoutInflater().inflate(android.R.layout.simple_list_item_1,
                parent, false));
    }

    /**
     * Both are set together in onDataLoaded on the main thread. Until then they are null, which
     * getItemCount reports as no items.
     */
    private JSONObject school;
    private JSONArray cameras;

    /**
     * Runs after loadData, with classIndex already set. Returns the parsed reply object, or null
     * on a non-200 status, a network error or bad JSON.
     */
    @Override
    protected Object loadInBackground(Object[] params) {
        try {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            String nodeJsUrl = defaultSharedPreferences.getString("key-nodejs-url", null);
            String url = nodeJsUrl + "/class_cameras/" + classIndex;

            Request request = new Request.Builder().url(url).build();
            Response response = TheAppLike.httpClient.newCall(request).execute();
            if(response.code() == 200){
                return new JSONObject(response.body().string());
            }
            response.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onClick(View view) {
        // The tag is the camera object set in onBindItem; a row without one does nothing.
        JSONObject camera = (JSONObject)view.getTag();
        if(camera == null)return;

        Intent intent = new Intent(this, BabyOnlineLiveVideoActivity.class);
        intent.putExtra("key_camera", camera.optString("name"));
        intent.putExtra("camera-index", camera.optInt("index"));
        // The opt getters fill absent keys with 0 or an empty string instead of throwing.
        intent.putExtra("commentable", camera.optInt("commentable"));
        intent.putExtra("audible", camera.optInt("audible"));
        intent.putExtra("callable", camera.optInt("callable"));
        intent.putExtra("extra_user_index", getIntent().getIntExtra("extra_user_index", 0));
        intent.putExtra("extra_puid", camera.optString("puid"));

        intent.putExtra("extra_res_idx", camera.optInt("idx"));

        intent.putExtra("icvs2_host", school.optString("icvs2_host"));
        intent.putExtra("icvs2_port", school.optInt("icvs2_port"));
        intent.putExtra("icvs2_ep", school.optString("icvs2_epid"));
        intent.putExtra("icvs2_id", school.optString("icvs2_id"));
        intent.putExtra("icvs2_password", school.optString("icvs2_password"));

        intent.putExtra("extra-school-idx", schoolIndex);
        intent.putExtra("extra-class-idx", classIndex);
        // A nonzero icvs2_fix_addr turns on the fixed address, which then repeats icvs2_host;
        // otherwise key-fixed-address is null.
        boolean fixed = school.optInt("icvs2_fix_addr") != 0;
        intent.putExtra("icvs2_fix_addr", fixed);
        intent.putExtra("key-fixed-address", fixed? school.optString("icvs2_host") : null);

        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // autoLoad is cleared before the base setup, and the dialog sets it again once a number is
        // entered.
        autoLoad = false;
        super.onCreate(savedInstanceState);

        final View dialogView = getLayoutInflater().inflate(R.layout.debug_camera_dlg_view, null);
        new AlertDialog.Builder(this)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EditText phoneNumberText = (EditText)dialogView.findViewById(R.id.phone_number);
                        Editable text = phoneNumberText.getText();
                        // An empty entry just closes the dialog; nothing loads and the activity
                        // stays open.
                        if(TextUtils.isEmpty(text)){
                            return;
                        }

                        phoneNumber = String.valueOf(text);
                        autoLoad = true;

                        new AsyncTask<Void, Void, JSONArray>(){
                            @Override
                            protected JSONArray doInBackground(Void... params) {
                                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(DebugCamerasActivity.this);
                                String nodeJsUrl = defaultSharedPreferences.getString("key-nodejs-url", null);
                                String url = nodeJsUrl + "/user_class/" + phoneNumber;

                                Request request = new Request.Builder().url(url).build();
                                OkHttpClient client = TheAppLike.httpClient;

                                try {
                                    Response response = client.newCall(request).execute();
                                    if(response.code() == 200){
                                        return new JSONArray(response.body().string());
                                    }
                                    response.close();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(final JSONArray jsonArray) {
                                // No reply, an empty array or a JSON error ends in finish(). One
                                // class loads at once; several open a chooser listing the class
                                // names, and the tapped entry sets both indexes.
                                if(jsonArray != null && jsonArray.length() >= 1){
                                    try {
                                        if(jsonArray.length()==1){
                                            classIndex = jsonArray.getJSONObject(0).optInt("index");

                                            schoolIndex = jsonArray.getJSONObject(0).optInt("school_index");
                                            loadData();
                                        }
                                        else{
                                            String[] items = new String[jsonArray.length()];
                                            for (int i = 0; i < items.length; i++){
                                                // getString throws for an entry without a name,
                                                // which leads to the finish below.
                                                items[i] = jsonArray.getJSONObject(i).getString("name");
                                            }

                                            new AlertDialog.Builder(DebugCamerasActivity.this)
                                                    .setItems(items, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    classIndex = jsonArray.optJSONObject(which).optInt("index");
                                                    schoolIndex = jsonArray.optJSONObject(which).optInt("school_index");
                                                    loadData();
                                                }
                                            }).show();
                                        }
                                        // Returning here skips the finish below on both paths that
                                        // reached a load or the chooser.
                                        return;
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                DebugCamerasActivity.this.finish();
                            }
                        }.execute();
                    }
                })
                .show();
    }

    @Override
    protected void onDataLoaded(Object data) {
        // A failed load leaves the list as it was.
        if(data == null)return;
        JSONObject jsonObject = (JSONObject)data;
        try {
            // A missing school or cameras key throws and is only logged, so the adapter is not
            // notified.
            school = jsonObject.getJSONObject("school");
            cameras = jsonObject.getJSONArray("cameras");
            recyclerView.getAdapter().notifyDataSetChanged();
            setEmptyText(null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getItemCount() {
        if(cameras == null){
            return 0;
        }

        return cameras.length();
    }

    @Override
    protected void onBindItem(RecyclerView.ViewHolder viewHolder, int position) {
        super.onBindItem(viewHolder, position);
        CameraViewHolder cameraVh = (CameraViewHolder)viewHolder;

        // The camera object is stored on the text view's tag for onClick.
        JSONObject camera = cameras.optJSONObject(position);
        cameraVh.nameText.setTag(camera);
        cameraVh.nameText.setText(camera.optString("name"));
    }

    /**
     * Each row is the bare TextView of simple_list_item_1, which is also the click target.
     */
    class CameraViewHolder extends RecyclerView.ViewHolder{

        private final TextView nameText;

        public CameraViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView)itemView;
            nameText.setOnClickListener(DebugCamerasActivity.this);
        }
    }
}
