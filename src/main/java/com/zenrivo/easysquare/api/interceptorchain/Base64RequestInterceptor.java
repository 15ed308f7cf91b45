/*
 * Rewrites each outgoing request as a POST. Any query string is replaced by a single
 * sap-ffield_b64 parameter holding the Base64 of the original encoded query, and a request without
 * a body is given an empty one.
 */
package com.zenrivo.easysquare.api.interceptorchain;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Base64RequestInterceptor implements Interceptor {

    public Base64RequestInterceptor() {
    }

    @Override
    public okhttp3.Response intercept(final Chain chain) throws IOException {
        final Request originalRequest = chain.request();
        final String encodedQuery;
        final String newUrl;
        String originalQueryString = originalRequest.url().encodedQuery();
        // Without a query the URL is kept unchanged, but the request still becomes a POST below.
        if (TextUtils.isEmpty(originalQueryString)) {
            newUrl = originalRequest.url().toString();
        } else {
            encodedQuery = Base64.encodeToString(originalQueryString.getBytes(StandardCharsets.ISO_8859_1), Base64.DEFAULT);
            String originalUrl = originalRequest.url().toString();
            int queryStartIndex = originalUrl.indexOf('?');
            newUrl = originalUrl.substring(0, queryStartIndex + 1) + "sap-ffield_b64=" + encodedQuery;
        }

        RequestBody originalRequestBody;
        if (originalRequest.body() == null) {
            // The POST method needs a body, so an empty one is created when the request had none.
            originalRequestBody = RequestBody.create(null, new byte[]{});
        } else {
            originalRequestBody = originalRequest.body();
        }

        return chain.proceed(originalRequest.newBuilder()
                .url(newUrl)
                .method("POST", originalRequestBody)
                .build());
    }
}
