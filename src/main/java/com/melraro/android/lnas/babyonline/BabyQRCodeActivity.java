/*
 * Shows a baby's WeChat QR code and lets the user send a subscribe link for it. onCreate builds
 * the styled instructions and asks the server for a ticket for the baby index. On an HTTP 200, the
 * ticket is stored and the QR image is loaded with Glide; the send button is enabled only once
 * that image is ready. So onSendToWX, which builds the message link from the stored ticket, can
 * run only after a successful fetch and load. Network callbacks run off the main thread, so all
 * their UI work is posted back.
 */
package com.melraro.android.lnas.babyonline;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import com.melraro.android.babyonline.TheAppLike;
import com.melraro.android.babyonline.TopicsActivity;
import com.melraro.android.kfkt.R;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

public class BabyQRCodeActivity extends AppCompatActivity {
    @BindView(android.R.id.icon)
    protected ImageView mIcon;
    @BindView(android.R.id.text1)
    protected TextView mDesc;
    @BindView(android.R.id.button1)
    protected Button mSend;
    /**
     * Set on the UI thread after a 200 reply, before the send button can be enabled.
     */
    private String ticket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baby_qrcode);
        ButterKnife.bind(this);
        setSupportActionBar((android.support.v7.widget.Toolbar) findViewById(R.id.toolbar));

        OkHttpClient httpClient = TheAppLike.httpClient;
        // Disabled until the QR image is shown, which also keeps onSendToWX from running before
        // ticket is set.
        mSend.setEnabled(false);
        String babyName = getIntent().getStringExtra("extra-baby-name");
        if (!TextUtils.isEmpty(babyName)) {
            setTitle(babyName + getString(R.string.whos_qrcode));
        }

        // Alternates plain text with parts shown 1.3 times larger and in bold: the baby's name and
        // the two actions the parent can take.
        SpannableStringBuilder descSB = new SpannableStringBuilder();
        descSB.append(getString(R.string.plz));
        TheAppLike.appendSpans(descSB, babyName, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                , new RelativeSizeSpan(1.3F), new StyleSpan(Typeface.BOLD));
        descSB.append(getString(R.string.whos_parent));
        TheAppLike.appendSpans(descSB, getString(R.string.use_wechat_scan_this_qrcode), Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                , new RelativeSizeSpan(1.3F), new StyleSpan(Typeface.BOLD));
        descSB.append(getString(R.string.comma_or_click_button));
        TheAppLike.appendSpans(descSB, getString(R.string.send_wechat_message), Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                , new RelativeSizeSpan(1.3F), new StyleSpan(Typeface.BOLD));
        descSB.append(getString(R.string.to_whom_and_invite_to_subscribe_babyonline));

        mDesc.setText(descSB);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        final String nodejs_url = sharedPreferences.getString("key-nodejs-url", null);
        Request.Builder rb = new Request.Builder();
        // Requests "<key-nodejs-url>/baby_qrcode_ticket/<baby index>", with 0 as the index when
        // the extra is absent.
        rb.url(String.format(nodejs_url + "/baby_qrcode_ticket/" + getIntent().getIntExtra("extra-baby-idx", 0)));
        Request request = rb.build();

        // OkHttp calls back on a worker thread, so every toast and view change below is posted to
        // the main thread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mIcon.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(BabyQRCodeActivity.this, R.string.get_qrcode_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    int code = response.code();
                    // The body is read here, off the main thread, for every status; only the
                    // posted runnable checks for 200.
                    final String ticket = response.body().string();


                    mIcon.post(new Runnable() {
                        @Override
                        public void run() {
                            if (code != 200) {
                                Toast.makeText(BabyQRCodeActivity.this, R.string.get_qrcode_error, Toast.LENGTH_SHORT).show();
                            } else {
                                BabyQRCodeActivity.this.ticket = ticket;

                                DrawableTypeRequest<String> glideUrl = Glide.with(BabyQRCodeActivity.this.getApplicationContext())
                                        .load("https://mp.weixin.qq.com/cgi-bin/showqrcode?ticket=" + ticket);
                                // Both callbacks return false, so Glide still applies its own
                                // result or error handling. After a failed load, the send button
                                // stays disabled.
                                glideUrl.listener(new RequestListener<String, GlideDrawable>() {
                                    @Override
                                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                        mSend.setEnabled(true);

                                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(BabyQRCodeActivity.this);
                                        boolean showHint = sharedPreferences.getBoolean("key-should-hint-qrcode-function", true);
                                        if (!isFinishing() && showHint) {
                                            new AlertDialog.Builder(BabyQRCodeActivity.this)
                                                    .setTitle(getString(R.string.usefull_of_qrcode))
                                                    .setMessage(getString(R.string.baby_qrcode_intro))
                                                    .setPositiveButton(R.string.i_know, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            PreferenceManager.getDefaultSharedPreferences(BabyQRCodeActivity.this)
                                                                    .edit()
                                                                    .putBoolean("key-should-hint-qrcode-function", false)
                                                                    .apply();
                                                        }
                                                    })
                                                    .show();
                                        }

                                        return false;
                                    }
                                });
                                glideUrl.into(mIcon);
                            }
                        }
                    });

                } catch (IOException e) {
                    e.printStackTrace();
                    // Covers a failure while reading the body, with the same error toast as a
                    // failed call.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(BabyQRCodeActivity.this, R.string.get_qrcode_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });


    }

    @Override
    protected void onDestroy() {
        // Clears any pending Glide load into mIcon so it cannot finish after the screen is gone.
        Glide.clear(mIcon);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a link carrying the stored ticket and drops it, with the baby's name, into the
     * message template. The text goes out as a WeChat text message, with the same string as its
     * description.
     */
    public void onSendToWX(View v) {
        String ticket_url = String.format("%s/wechat/mp/q?ticket=%s", "https://portal.example", ticket);
        String text = String.format(getString(R.string.dear_s_parent_please_clk_link_and_subscribe), getIntent().getStringExtra("extra-baby-name"), ticket_url);

        WXTextObject textObject = new WXTextObject(text);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObject;
        msg.description = text;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = TopicsActivity.withTimestamp("txt");
        req.message = msg;
        // Field values are passed to the WeChat SDK classes as they stand.
        req.scene = 0;

        WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID").sendReq(req);
    }
}
