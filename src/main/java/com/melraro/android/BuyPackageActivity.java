/*
 * Shows a list of purchasable packages fetched from a server, lets the user pick one and a count,
 * then creates an order on the server and pays for it through the Alipay SDK. onCreate loads the
 * package list and the merchant partner id, seller id and private key in a background task.
 * onItemClick stores selectedPackage and slides a ViewAnimator to a detail page. The number picker
 * drives updateTotalPrice, which writes the shared count and totalFee fields, and the buy button
 * passes those into payPackage. After a "9000" pay status the server's expiry time goes back to
 * the calling activity through setResult.
 */
package com.melraro.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.alipay.sdk.app.PayTask;
import com.melraro.android.babyonline.AppHelper;
import com.melraro.android.babyonline.TheAppLike;
import com.melraro.android.babyonline.payment.util.RsaSigner;
import com.melraro.android.log.Logger2;
import com.melraro.android.kfkt.R;
import com.melraro.android.lnas.babyonline.DesUtil;

import app.support.ErrorMessages;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own listener for list row taps, picker changes and button clicks, so each callback
 * works on the same instance fields.
 */
public class BuyPackageActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, NumberPicker.OnValueChangeListener, View.OnClickListener{

    ListView listView;
    
    /**
     * Set by onItemClick and read by updateTotalPrice and the buy handler; stays null until a row
     * is tapped.
     */
    private JSONObject selectedPackage;
    private TextView totalPriceView;
    /**
     * Both written only by updateTotalPrice and consumed when the buy button is pressed.
     */
    private float totalFee;
    private int count;

    /**
     * Filled from indexes 0, 1 and 2 of the decrypted "alikey" array in onCreate's loader;
     * buildOrderInfo and signOrder read them, so they are null until that load succeeds.
     */
    private String partnerId;
    private String sellerId;
    private String privateKey;


    /**
     * Runs the order request and the blocking SDK payment on a worker thread. The task's result is
     * either an Integer (server errcode, non-200 HTTP status, or 9002 after any exception) or the
     * SDK's result Map, and onPostExecute branches on that type.
     */
    private void payPackage(final JSONObject aPackage, final float totalFee, final int count) {
        AsyncTask<JSONObject, Integer, Object> task = new AsyncTask<JSONObject, Integer, Object>() {

            // message and expireTime are written in doInBackground and read in onPostExecute,
            // which AsyncTask runs on the UI thread after the background work.
            ProgressDialog progressDialog;
            public String message;
            public String expireTime;

            @Override
            protected Object doInBackground(JSONObject... params) {
                try {
                    // Cleared first so a non-empty message in onPostExecute can only mean the
                    // server reported a non-zero errcode on this run.
                    message = null;
                    JSONObject p = params[0];

                    OkHttpClient client = TheAppLike.httpClient;
                    SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(BuyPackageActivity.this);
                    String serverUrl = defaultSharedPreferences.getString("key-nodejs-url", null);

                    // The form body uses the activity's count field rather than the count
                    // parameter; at the only call site both hold the value last set by
                    // updateTotalPrice.
                    String body = TheAppLike.buildQueryString("count", BuyPackageActivity.this.count, "", totalFee);

                    RequestBody formBody = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), body);
                    Request.Builder builder = new Request.Builder();
                    // The package's "index" value becomes the last path segment of the order URL.
                    builder.url(serverUrl + "/order2/" + p.getString("index"));
                    builder.post(formBody);
                    Response response = client.newCall(builder.build()).execute();
                    int responseCode = response.code();

                    // Only a 200 response is parsed; any other status is returned as the Integer
                    // shown in the failure toast.
                    if (responseCode == 200) {
                        body = response.body().string();
                        JSONObject rsp = new JSONObject(body);
                        // optInt yields 0 when errcode is absent, so a response without that field
                        // counts as success.
                        int errCode = rsp.optInt("errcode");
                        if (errCode != 0) {
                            message = rsp.optString("msg");
                            return errCode;
                        }
                        // getString throws when order_id or post_url is missing, which ends in the
                        // 9002 result.
                        String order_id = rsp.getString("order_id");
                        String notify_url = rsp.getString("post_url");
                        expireTime = rsp.optString("expire");

                        //签名orderInfo
                        String orderInfo = buildOrderInfo(p, order_id, notify_url, totalFee);
                        String sign = signOrder(orderInfo);
                        // The signature is URL-encoded before being quoted into payInfo; UTF-8 is
                        // a charset every Java platform must support, so the catch below does not
                        // trigger.
                        try {
                            sign = URLEncoder.encode(sign, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        // 完整的符合支付宝参数规范的订单信息
                        final String payInfo = orderInfo + "&sign=\"" + sign + "\"&sign_type=\"RSA\"";

                        // payV2 blocks until the user finishes or leaves the payment flow, which
                        // is why it runs here on the worker thread; true asks the SDK to show its
                        // own loading indicator.
                        PayTask alipay = new PayTask(BuyPackageActivity.this);
                        //启动调用支付宝接口
                        String ver = alipay.getVersion();
                        Logger2.debug("BuyPackage", ver);
                        Map<String, String> rps = alipay.payV2(payInfo, true);

                        return rps;
                    }
                    return responseCode;
                } catch (JSONException e) {
                    e.printStackTrace();
                }catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached after any exception in the block above.
                return 9002;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // Dismissed first so the blocking dialog goes away whichever branch follows.
                progressDialog.dismiss();
                // An Integer means failure: a server message goes in a dialog, otherwise the code
                // is formatted into a toast, e.g. an HTTP 500 gives a toast carrying 500.
                if(o instanceof Integer){
                    if(!TextUtils.isEmpty(message)){
                        new AlertDialog.Builder(BuyPackageActivity.this).setMessage(message)
                                .setPositiveButton(android.R.string.ok, null).show();
                    }else {
                        String msg = String.format(getString(R.string.create_order_error_code_is), (int)o);
                        //本地订单创建失败，弹出创建订单失败
                        Toast.makeText(BuyPackageActivity.this,
                                msg,
                                Toast.LENGTH_SHORT).show();
                    }
                }else {
                    // Only status "9000" finishes the activity with RESULT_OK and the "expiretime"
                    // extra; any other status leaves the detail page open without a message.
                    Map<String, String> rps = (Map<String, String>) o;
                    PayResult result = new PayResult(rps);
                    if(TextUtils.equals(result.getResultStatus(), "9000")){
                        Intent data = new Intent();
                        data.putExtra("expiretime", expireTime);
                        setResult(Activity.RESULT_OK, data);
                        finish();
                        return;
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progressDialog = new ProgressDialog(BuyPackageActivity.this);
                progressDialog.setMessage(getString(R.string.please_waiting));
                // Not cancelable, so the user cannot dismiss it while the order request and
                // payment are in progress.
                progressDialog.setCancelable(false);
                progressDialog.show();
                final Handler handler = new Handler();
            }
        };
        
        // execute uses AsyncTask's default serial executor, unlike the package loader, which runs
        // on THREAD_POOL_EXECUTOR.
        task.execute(aPackage);
    }


    /**
     * create the order info. 创建订单信息
     *
     */
    private String buildOrderInfo(JSONObject aPackage, String order_id, String notifyUrl, float totalFee) throws JSONException {

        // Builds key="value" pairs joined by '&'. From the service entry on, each fragment opens
        // with the closing quote of the previous value, and the final line supplies the last
        // closing quote, e.g. the string ends in it_b_pay="1m" only after that line. total_fee
        // uses Float's text form, so 29.9f becomes "29.9".
        String orderInfo = "partner=" + "\"" + partnerId + "\"";

        // 订单
        orderInfo += "&out_trade_no=" + "\"" + order_id + "\"";

        // 商品名称
        orderInfo += "&subject=" + "\"" + aPackage.getString("name") + "\"";

        // 商品详情
        orderInfo += "&body=" + "\"" + aPackage.getString("description") + "\"";

        // 商品金额
        orderInfo += "&total_fee=" + "\"" + totalFee + "\"";

        // 服务器异步通知页面路径
        orderInfo += "&notify_url=" + "\"" + notifyUrl + "\"";

        // 服务接口名称， 固定值
        orderInfo += "&service=\"mobile.securitypay.pay";

        // 参数编码， 固定值
        orderInfo += "\"&_input_charset=\"UTF-8";
        // 支付类型， 固定值
        orderInfo += "\"&payment_type=\"1";

        // The seller id comes from the decrypted key info, like the partner id above.
        orderInfo += "\"&seller_id=\"" + sellerId;

        // 设置未付款交易的超时时间
        orderInfo += "\"&it_b_pay=\"1m";

        orderInfo += "\"";
        orderInfo = new String(orderInfo);
        return orderInfo;
    }

    @Override
    public void onBackPressed() {
        // On the detail page (child index not 0), Back slides to the list with reversed animations
        // instead of closing the activity.
        ViewAnimator root = (ViewAnimator)findViewById(R.id.buy_package_activity_root);
        if(root.getDisplayedChild() != 0){
            root.setInAnimation(this, android.R.anim.slide_in_left);
            root.setOutAnimation(this, android.R.anim.slide_out_right);
            root.showPrevious();
        }else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        
        // Only the buy button is registered with this listener in onCreate.
        switch (v.getId()){
            case R.id.buy_package_buy:{
                payPackage(selectedPackage, totalFee, count);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_package);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        listView = (ListView)findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        
        NumberPicker picker = (NumberPicker)findViewById(R.id.number_picker);
        // Starts at 1 to 12; onItemClick later resets the value to 1 and may lower the maximum to
        // the package's available count.
        picker.setMinValue(1);
        picker.setMaxValue(12);
        picker.setValue(1);
        picker.setOnValueChangedListener(this);

        findViewById(R.id.buy_package_buy).setOnClickListener(this);
        totalPriceView = (TextView) findViewById(R.id.dialog_set_trade_total_price);
        
        // Loads the package list and payment credentials off the UI thread; the code is 0 on
        // success, the HTTP status on a non-200 reply, or 9002 after an exception.
        new AsyncTask<Void, Integer, Integer>() {

            JSONArray packages;

            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    OkHttpClient client = TheAppLike.httpClient;
                    SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(BuyPackageActivity.this);
                    String serverUrl = defaultSharedPreferences.getString("key-nodejs-url", null);

                    Request.Builder builder = new Request.Builder();
                    builder.url(serverUrl + "/packages2");
                    Response response = client.newCall(builder.build()).execute();

                    int code = response.code();
                    if (code == 200) {
                        String body = response.body().string();
                        JSONObject rsp = new JSONObject(body);
                        
                        String alipayKey = rsp.getString("alikey");
                        // Base64 flag 0 is DEFAULT decoding; the decoded bytes are then decrypted
                        // with DesUtil.
                        byte[] bytes = Base64.decode(alipayKey, 0);
                        
                        bytes = DesUtil.decrypt(bytes, new byte[]{});
                        
                        // strip trailing zero padding
                        int i = bytes.length - 1;
                        // Walks back past trailing zero bytes so only the real content is decoded,
                        // e.g. a buffer ending ']',0,0,0 leaves i at the ']'. If every byte is
                        // zero, i ends at -1, the string is empty and the JSONArray parse below
                        // throws.
                        for(;i > -1;i--){
                            if(bytes[i] != 0){
                                break;
                            }
                        }
                        String keyInfo = new String(bytes, 0, i + 1);

                        // Expected to be a JSON array holding partner id, seller id and private
                        // key at indexes 0, 1 and 2.
                        JSONArray jsonArray = new JSONArray(keyInfo);

                        partnerId = jsonArray.getString(0);
                        sellerId = jsonArray.getString(1);
                        privateKey = jsonArray.getString(2);

                        packages = rsp.getJSONArray("packages");
                        // 0 marks success so it cannot be mistaken for an HTTP status.
                        return 0;
                    }
                    return code;
                } catch (Exception e) {
                    e.printStackTrace();
                    AppHelper.logError(e);
                }
                return 9002;
            }

            @Override
            protected void onPostExecute(Integer code) {
                super.onPostExecute(code);

                // The empty view is attached only after loading, so the empty placeholder does not
                // appear while the request runs.
                listView.setEmptyView(findViewById(android.R.id.empty));
                findViewById(android.R.id.progress).setVisibility(View.GONE);

                if (code != 0) {
                    Toast.makeText(BuyPackageActivity.this, ErrorMessages.formatError(BuyPackageActivity.this, code), Toast.LENGTH_LONG).show();
                } else {
                    // Each pass fills one slot and sets a new adapter over the same array, so the
                    // adapter set on the last pass shows every entry; a slot whose getJSONObject
                    // throws stays null.
                    JSONObject[] objects = new JSONObject[packages.length()];
                    for (int i = 0; i < packages.length(); i++) {
                        try {
                            objects[i] = packages.getJSONObject(i);
                            ArrayAdapter<JSONObject> adapter = new ArrayAdapter<JSONObject>(BuyPackageActivity.this, R.layout.package_item, objects) {
                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    // Rows are reused when the list supplies a recycled view and
                                    // inflated only otherwise.
                                    if (convertView == null) {
                                        convertView = LayoutInflater.from(BuyPackageActivity.this).inflate(R.layout.package_item, parent, false);
                                    }
                                    try {

                                        ((TextView) convertView.findViewById(R.id.package_item_name))
                                                .setText(getItem(position).getString("name"));
                                        ((TextView) convertView.findViewById(R.id.package_item_desc))
                                                .setText(getItem(position).getString("description"));
                                        ((TextView) convertView.findViewById(R.id.package_item_price))
                                                .setText(getItem(position).getString("price"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    return convertView;
                                }
                            };
                            listView.setAdapter(adapter);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Shown before the background load starts and hidden again in onPostExecute.
                findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        ViewAnimator root = (ViewAnimator)findViewById(R.id.buy_package_activity_root);
        
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Stores the tapped package, slides to the detail page and sets up the picker and prompt
        // for that package's "type" and "available" values.
        selectedPackage = (JSONObject)parent.getItemAtPosition(position);
        ViewAnimator root = (ViewAnimator)findViewById(R.id.buy_package_activity_root);
        root.setInAnimation(this, R.anim.slide_in_right);
        root.setOutAnimation(this, R.anim.slide_out_left);
        root.showNext();
        try{
            ViewGroup countContainer = (ViewGroup)findViewById(R.id.package_count_container);
            NumberPicker picker = (NumberPicker)findViewById(R.id.number_picker);
            // The listener is detached while the value is reset so onValueChange does not fire;
            // the total is then recalculated explicitly for a count of 1.
            picker.setOnValueChangedListener(null);
            picker.setValue(1);
            picker.setOnValueChangedListener(this);
            updateTotalPrice(1);

            int type = selectedPackage.getInt("type");

            // Looked up in the child shown after showNext, which is the detail page.
            TextView descTextView = (TextView)root.getCurrentView().findViewById(R.id.dialog_trade_desc);

            int available = selectedPackage.getInt("available");
            // Fewer than 2 available hides the count picker; otherwise the maximum becomes the
            // available count, e.g. 5 gives a range of 1 to 5.
            if(available < 2){
                countContainer.setVisibility(View.GONE);
            }else {
                countContainer.setVisibility(View.VISIBLE);
                picker.setMaxValue(available);
            }

            // Types 0, 1 and 2 show the picker with their own prompt; any other type hides both
            // the prompt and the picker.
            if(type == 1){
                descTextView.setVisibility(View.VISIBLE);
                root.findViewById(R.id.number_picker).setVisibility(View.VISIBLE);
                descTextView.setText(R.string.select_number);
            }else {
                if(type == 0){
                    descTextView.setText(R.string.select_month_number_to_pay);
                    descTextView.setVisibility(View.VISIBLE);
                    root.findViewById(R.id.number_picker).setVisibility(View.VISIBLE);
                }else if(type == 2) {
                    descTextView.setText(R.string.select_date_number);
                    descTextView.setVisibility(View.VISIBLE);
                    root.findViewById(R.id.number_picker).setVisibility(View.VISIBLE);
                }else {
                    descTextView.setVisibility(View.GONE);
                    root.findViewById(R.id.number_picker).setVisibility(View.GONE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button closes the activity even when the detail page is showing.
        if(item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        try {
            // Every picker change recalculates count and totalFee for the selected package.
            updateTotalPrice(newVal);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * update total fee and show it.
     * */
    public void updateTotalPrice(int count) throws JSONException {
        // Uses price times count when currentprice is 0; otherwise the first unit costs
        // currentprice and each further unit costs price. With price 10 and count 3: currentprice
        // 0 gives 30, currentprice 8 gives 8 + 2 × 10 = 28. getDouble throws if either field is
        // missing.
        this.count = count;
        float currentPrice = (float)selectedPackage.getDouble("currentprice");
        float price = (float) selectedPackage.getDouble("price");
        if(currentPrice == 0) {
            totalFee = price * this.count ;
        }else {
            totalFee = (currentPrice) + (this.count - 1) * price;
        }

        totalPriceView.setText(String.format(getString(R.string.total_fee_is), totalFee));
    }


    /**
     * Signs with the private key loaded in onCreate, so signing depends on that load having
     * succeeded first.
     */
    public String signOrder(String orderInfo) {
        return RsaSigner.sign(orderInfo, privateKey);
    }

    /**
     * Copies the three known keys from the SDK's result map and ignores any others; a null map
     * leaves all three null, so the "9000" check fails.
     */
    public class PayResult {
        private String resultStatus;
        private String result;
        private String memo;
        public PayResult(Map<String, String> rawResult) {
            if (rawResult == null) {
                return;
            }
            for (String key : rawResult.keySet()) {
                if (TextUtils.equals(key, "resultStatus")) {
                    resultStatus = rawResult.get(key);
                } else if (TextUtils.equals(key, "result")) {
                    result = rawResult.get(key);
                } else if (TextUtils.equals(key, "memo")) {
                    memo = rawResult.get(key);
                }
            }
        }

        @Override
        public String toString() {
            // Joins the three fields for display; any missing field prints as "null".
            return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
        }

        public String getResultStatus() {
            return resultStatus;
        }
    }
}
