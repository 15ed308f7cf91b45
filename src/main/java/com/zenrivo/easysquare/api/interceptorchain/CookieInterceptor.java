package com.zenrivo.easysquare.api.interceptorchain;

import android.webkit.CookieManager;

import java.io.IOException;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.Response;

import timber.log.Timber;

/**
 * Hands the session cookies the portal sets to the WebView cookie store as well, so that pages of
 * the portal shown in a WebView (url forms, links) run in the same session.
 */
public class CookieInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        List<String> cookies = response.headers("Set-Cookie");
        if (!cookies.isEmpty()) {
            try {
                CookieManager cookieManager = CookieManager.getInstance();
                String url = response.request().url().toString();
                for (String cookie : cookies) {
                    cookieManager.setCookie(url, cookie);
                }
            } catch (RuntimeException e) {
                // no WebView on this device
                Timber.w(e);
            }
        }
        return response;
    }
}
