/*
 * Sends a text notice to the server over the socket service, either as a preview or for real,
 * reusing SendTopicActivity's screen with its option panel hidden. sendNotify checks the input,
 * may first show a one-time hint dialog whose button calls sendNotify again, and then emits a
 * notify event whose ack goes to SendCallback. A preview comes back through PreviewNotifyActivity
 * and onActivityResult, which sends the same text again as final, now with the index the preview
 * received.
 */
package com.melraro.android;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.melraro.android.babyonline.SendTopicActivity;
import com.melraro.android.babyonline.SocketIOService;
import com.melraro.android.babyonline.TheAppLike;
import com.melraro.android.kfkt.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class SendNotifyActivity extends SendTopicActivity {
    /**
     * Zero until a send succeeds; SendCallback sets it to the id the server returned, and any
     * nonzero value is sent as index.
     */
    int notifyIndex;

    private void sendNotify(final boolean preview) {
        EditText tv = (EditText) findViewById(android.R.id.edit);
        final String content = tv.getText().toString();
        // Empty text stops here with a hint toast and no request.
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, R.string.plz_input_content, Toast.LENGTH_SHORT).show();
            return;
        }
        SocketIOService ss = socketHelper.service;
        // With no bound socket service the notice cannot be sent, so only a failure toast is
        // shown.
        if (ss == null) {
            Toast.makeText(this, R.string.send_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        /**
         * 第一次发送时，有提示信息。
         */
        SharedPreferences mheredFerences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preview) {
            // Each mode has its own preference flag, defaulting to true, so its hint appears until
            // the button has been pressed once.
            if (mheredFerences.getBoolean("key-need-to-hint-notify-preview-receiv-range", true)) {
                final boolean finalPreview = preview;
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.app_name)
                        .setPositiveButton(R.string.i_know, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag before calling sendNotify again makes the
                                // second pass skip this dialog and go on to send; closing the
                                // dialog any other way sends nothing.
                                PreferenceManager.getDefaultSharedPreferences(SendNotifyActivity.this).edit().putBoolean("key-need-to-hint-notify-preview-receiv-range", false).apply();
                                sendNotify(finalPreview);
                            }
                        })
                        .setMessage(getString(R.string.when_preview_other_user_can_see))
                        .show();
                return;
            }
        } else {
            if (mheredFerences.getBoolean("key-need-to-hint-notify-receiv-range", true)) {
                final boolean finalPreview1 = preview;
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.app_name)
                        .setPositiveButton(R.string.i_know, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PreferenceManager.getDefaultSharedPreferences(SendNotifyActivity.this).edit().putBoolean("key-need-to-hint-notify-receiv-range", false).apply();
                                sendNotify(finalPreview1);
                            }
                        });
                String mess;
                // The message names the grade when classIndex is set, otherwise the school; with
                // both at zero the method returns with no dialog and no send.
                if (classIndex != 0) {
                    mess = getString(R.string.s_family_and_teacher_will_receive_this_notification,
                            TheAppLike.getGradeName(classIndex));
                } else {
                    if (schoolIndex == 0)
                        return;
                    mess = getString(R.string.s_family_and_teacher_will_receive_this_notification,
                            TheAppLike.getSchoolName(schoolIndex));
                }
                builder.setMessage(mess)
                        .show();
                return;
            }
        }


        // Cancelable progress dialog; SendCallback dismisses it when the ack arrives.
        ProgressDialog pd = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.please_waiting), false, true);

        try {

            JSONObject obj = new JSONObject();
            obj.put("content", content);
            // status 0 marks a preview and 1 a real send.
            obj.put("status", preview ? 0 : 1);
            if (notifyIndex != 0) {
                obj.put("index", notifyIndex);
            }
            // The ack is handled later by SendCallback; only errors raised while building or
            // emitting reach the catch below.
            ss.emitEvent("notify", obj, new SendCallback(this, content, preview, pd));


        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.send_failed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void initImageList(Bundle savedInstanceState) {
        // Replaces the parent's image setup with an empty image list and hides the topic options,
        // since sendNotify sends only the text.
        imageUris = new ArrayList<>();
        imageGrid = (ViewGroup) findViewById(R.id.topic_img_grid);
        refreshImageGrid();
        EditText tv = (EditText) findViewById(android.R.id.edit);
        tv.setHint(R.string.plz_input_content);
        View optcont = findViewById(R.id.send_topic_option_container);
        optcont.setVisibility(View.GONE);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 is the request code PreviewRunnable uses; an OK result from the preview screen
        // triggers the real send.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                sendNotify(false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.preview_notify, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The preview item sends with status 0; the event is still passed on to super.
        if (item.getItemId() == R.id.action_preview) {
            sendNotify(true);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void sendTopicViaHttp() {
        // The inherited send action becomes a real notice send over the socket.
        sendNotify(false);
    }
}
