/*
 * Shows the page named by the extra-web-url extra in a WebView, with JavaScript enabled and
 * screenshots blocked. Before loading, onCreate copies the cookies that the java.net cookie store
 * holds for that url into the WebView cookie manager, so the page shares that session. The load is
 * posted to run after setup, with extra request headers if any were given. A progress bar shows
 * until loading finishes, and a load error replaces the WebView with an error text. Subclasses can
 * swap the layout through setupContentView and react to finished pages through onPageLoaded.
 */
package com.melraro.android;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melraro.android.kfkt.R;

import java.net.CookieHandler;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * Open web page<br/>
 * **/
public class WebViewActivity extends AppCompatActivity {
    protected WebView webView;
    private ProgressBar progressBar;

    /**
     * called when page load finished <br/>
     */
    protected void onPageLoaded(WebView webView) {
        // A nonempty extra-title wins; otherwise the page's own title is shown.
        setTitle(TextUtils.isEmpty(getIntent().getStringExtra("extra-title")) ?
                webView.getTitle() : getIntent().getStringExtra("extra-title"));
        progressBar.setVisibility(View.GONE);
    }

    /**
     * call setContentView<br/>
     * this method is convenient for children activity override standard webview layout<br/>
     * you must make sure contain a WebView which id is R.id.web_view at least<br/>
     * */
    protected void setupContentView() {
        setContentView(R.layout.activity_webview);
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView's history first and leaves the screen only when there is none.
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setupContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        webView = findViewById(R.id.web_view);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setSupportZoom(true);


        String title = getIntent().getStringExtra("extra-title");
        // Without an extra-title, loading_webpage shows until onPageLoaded sets the page title.
        setTitle(title);
        if (TextUtils.isEmpty(title)) {
            setTitle(R.string.loading_webpage);
        }

        String url = getIntent().getStringExtra("extra-web-url");
        Log.i("WEB", url);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Assumes the process-wide default CookieHandler has been set to a java.net.CookieManager,
        // whose store holds the cookies copied below.
        java.net.CookieManager manager = (java.net.CookieManager) CookieHandler.getDefault();
        CookieStore cookieStore = manager.getCookieStore();
        try {
            Log.i("WEBView", String.format("print set cookies before  ========================================"));

            // Only cookies the store matches to this url are copied; an invalid url makes new URI
            // throw, and the catch then skips all copying.
            List<HttpCookie> cookieList = cookieStore.get(new URI(url));
            for (HttpCookie cookie : cookieList) {

                String bDomain = cookie.getDomain();
                String bPath = cookie.getPath();
                bDomain = "domain=" + bDomain + "; ";
                bPath = "path=" + bPath;

                // Builds a Set-Cookie style string from the cookie's toString followed by its
                // domain and path, e.g. ending in "; domain=D; path=/" for domain D and path /.
                StringBuilder builder = new StringBuilder(cookie.toString());
                builder.append("; ").append(bDomain);
                builder.append(bPath);
                String c = builder.toString();
                Log.i("WEBView", String.format("set cookies %s:%s", url, cookie.getName()));
                cookieManager.setCookie(url, c);
            }
            Log.i("WEBView", String.format("print set cookies end      ========================================"));
        } catch (Exception e) {
            e.printStackTrace();
        }


        progressBar = findViewById(android.R.id.progress);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is only hidden once progress reaches 100; intermediate values are not
                // shown.
                if (newProgress == 100) {
                    progressBar.setProgress(100);
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        progressBar.setVisibility(View.VISIBLE);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs for each finished page, so the title follows later navigations too.
                onPageLoaded(view);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The layout must contain android.R.id.text1; it shows the description inside the
                // load_error format while the WebView is hidden.
                TextView errorView = findViewById(android.R.id.text1);
                errorView.setText(String.format(getString(R.string.load_error), description));
                errorView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
            }
        });

        // Posting defers the load until the message queue runs it after onCreate, once the cookies
        // and clients are in place.
        webView.post(new Runnable() {
            @Override
            public void run() {
                String url = getIntent().getStringExtra("extra-web-url");

                // Optional Serializable map of header names to values, sent with this first
                // request only.
                Map<String, String> headers = (Map<String, String>) getIntent().getSerializableExtra("headers");
                if (headers != null) {
                    Log.i("WEB", String.format("%s--->%s", url, headers.keySet()));
                    webView.loadUrl(url, headers);
                } else {
                    Log.i("WEB", url);
                    webView.loadUrl(url);
                }


            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops any load still in progress before the activity is torn down.
        webView.stopLoading();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button closes the screen instead of going back in the web history.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
