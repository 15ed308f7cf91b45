package com.zenrivo.easysquare.usecases.common;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zenrivo.easysquare.MainActivity;
import com.zenrivo.easysquare.OkSingleton;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.util.AppConstants;
import com.zenrivo.easysquare.util.ESQLinkUtil;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * In-app browser for links with apptarget=_self: shows the intent's URL with the app's session
 * cookies, titled with "t_title". Mail, phone and other app links leave the page through
 * ESQLinkUtil; Back goes back in the page history first.
 */
public class EasysquareBrowser extends MainActivity {
    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        TextView title = findViewById(R.id.title_text);
        String toolbarTitle = getIntent().getStringExtra(AppConstants.EXTRA_TOOLBAR_TITLE);
        title.setText(toolbarTitle != null ? toolbarTitle : "");

        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                    return false;
                }
                Intent intent = ESQLinkUtil.getNavigationIntent(url, null);
                if (intent != null) {
                    startActivity(intent);
                }
                return true;
            }
        });

        Uri data = getIntent().getData();
        if (data != null) {
            copySessionCookies(data.toString());
            webView.loadUrl(data.toString());
        }
    }

    /**
     * Hands the cookies the app's HTTP client holds for the page to the WebView, so single
     * sign-on pages see the logged-in session.
     */
    private void copySessionCookies(String url) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) return;
        CookieManager cookieManager = CookieManager.getInstance();
        for (Cookie cookie : OkSingleton.getInstance().getOkHttpClient().cookieJar().loadForRequest(httpUrl)) {
            if (!TextUtils.isEmpty(cookie.name())) {
                cookieManager.setCookie(url, cookie.toString());
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
