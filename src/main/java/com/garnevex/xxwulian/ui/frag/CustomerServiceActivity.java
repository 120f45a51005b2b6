/*
 * Hosts one web page in a WebView, taken from the "URL" intent extra, and adds native behaviour
 * around it. A relative URL is loaded from the app's asset folder, and an absolute one is loaded
 * as given. While a page loads, the WebView is hidden and a loading view is shown. The back key
 * and the up arrow step back through the web history before the activity closes. A file input on
 * the page goes through onShowFileChooser, which keeps the page's callback in uploadMessage and
 * opens a system picker. onActivityResult then hands the picked files back to that callback and
 * clears it.
 */
package com.garnevex.xxwulian.ui.frag;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.garnevex.xxwulian.R;

public class CustomerServiceActivity extends AppCompatActivity {
    private WebView webView;
    private View loadingView;
    /**
     * Callback of the page's file input that is waiting for an answer. It is non-null only between
     * onShowFileChooser and the matching onActivityResult.
     */
    private ValueCallback<Uri[]> uploadMessage;
    /**
     * Pairs the picker started in onShowFileChooser with its result in onActivityResult.
     */
    private static final int FILECHOOSER_REQUEST_CODE = 1;
    private static final String TAG = "web";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_service);
        webView = findViewById(R.id.webView);
        loadingView = findViewById(R.id.loading_view);
        webView.setWebViewClient(new CustomWebViewClient());
        webView.setWebChromeClient(new CustomWebChromeClient());
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#78c5c3")));
        }


        getSupportActionBar().setTitle(R.string.nub_Title);

        // 显示返回按钮
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WebSettings webSettings = webView.getSettings();
        webSettings.setDatabaseEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setJavaScriptEnabled(true);  // 开启 JavaScript 支持
        webSettings.setDomStorageEnabled(true);  // 开启 DOM 存储
        webSettings.setLoadWithOverviewMode(true); // 缩放适应屏幕
        webSettings.setUseWideViewPort(true);      // 支持视口
        webSettings.setAllowFileAccess(true);      // 支持文件访问

        // Runs before loadUrl, so the first page is fetched fresh; later loads use the cache again
        // under LOAD_DEFAULT.
        webView.clearCache(true);
        // 获取传递的 URL
        Intent intent = getIntent();
        String url = intent.getStringExtra("URL");
        // With no extra, nothing is loaded and the WebView stays blank. For example, "faq.html"
        // has no scheme, so it becomes an asset path, while a URL with a scheme passes through
        // unchanged.
        if (url != null) {
            // 加载传递的 URL; a relative one is the app's own asset
            webView.loadUrl(Uri.parse(url).isRelative() ? "file:///android_asset/" + url : url);
        }
    }
    @Override
    public boolean onSupportNavigateUp() {
        // Sends the up arrow through the same path as the back key, so it also walks the web
        // history first.
        onBackPressed(); // 处理返回按钮的点击事件
        return true;
    }

    @Override
    public void onBackPressed() {
        // Goes back a page while the WebView has history; only when there is none does the
        // activity close.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == FILECHOOSER_REQUEST_CODE) {
            // A result that arrives with no callback waiting is ignored.
            if (null == uploadMessage) {
                return;
            }
            // Turns the picker's result code and data into the Uri array the page expects. A
            // cancelled pick gives null, which tells the page that no file was chosen.
            Uri[] result = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
            uploadMessage.onReceiveValue(result);
            // Cleared so that the next file input is not confused with this one.
            uploadMessage = null;
        }
    }

    private class CustomWebChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // An earlier request still waiting is answered with null before it is replaced, so the
            // page is not left waiting.
            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(null);
                uploadMessage = null;
            }
            uploadMessage = filePathCallback;

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});

            startActivityForResult(Intent.createChooser(intent, "File Chooser"), FILECHOOSER_REQUEST_CODE);
            // Returning true tells the WebView that the app will deliver the result through
            // filePathCallback.
            return true;
        }
    }
    private class CustomWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            Log.d(TAG, "Loading URL: " + url);
            view.loadUrl(url);
            return true;
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // 页面开始加载，显示加载动画
            webView.setVisibility(View.GONE);

            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // 页面加载完成，隐藏加载动画
            loadingView.setVisibility(View.GONE);

            webView.setVisibility(View.VISIBLE);
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "Deprecated loading URL: " + url);
            return false;
        }
    }
}
