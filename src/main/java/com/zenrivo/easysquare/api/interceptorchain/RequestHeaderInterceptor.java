/*
 * Adds the same client headers to every outgoing request and passes it on with its original method
 * and body. The device id is read once in the constructor, while the preference and locale are
 * read on each request, so changes to them apply to later requests.
 */
package com.zenrivo.easysquare.api.interceptorchain;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.zenrivo.easysquare.util.AppConstants;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class RequestHeaderInterceptor implements Interceptor {

    private final SharedPreferences preferences;
    private final String deviceId;

    public RequestHeaderInterceptor(final Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // May be null, and then the OPPC-ID header is left out.
        deviceId = Settings.Secure.getString(context.getContentResolver(), "android_id");
    }

    @Override
    public okhttp3.Response intercept(final Chain chain) throws IOException {
        final Request originalRequest = chain.request();
        final Request.Builder requestBuilder = originalRequest.newBuilder();

        addDeveloperHeader(requestBuilder);
        addDeviceIdHeader(requestBuilder);
        addDeviceTypeHeader(requestBuilder);
        addDeviceLocaleHeader(requestBuilder);
        addAcceptLanguageHeader(requestBuilder);
        // addHeader appends, so a header of the same name already on the request stays alongside
        // the new one.
        addUserAgent(requestBuilder);

        requestBuilder.method(originalRequest.method(), originalRequest.body());
        Request request = requestBuilder.build();
        return chain.proceed(request);
    }

    private void addUserAgent(Request.Builder requestBuilder) {
        requestBuilder.addHeader("User-Agent", "easysquare/android");
    }

    private void addDeveloperHeader(final Request.Builder requestBuilder) {
        // Gives "0x00000001" when the IS_FIRST_START preference is true or unset, and "0x00000000"
        // otherwise.
        final boolean developer = preferences.getBoolean(AppConstants.IS_FIRST_START, true);
        requestBuilder.addHeader("Dev-Code", String.format("0x%08X", developer ? 1 : 0));
    }

    private void addDeviceIdHeader(final Request.Builder requestBuilder) {
        if (deviceId != null) {
            requestBuilder.addHeader("OPPC-ID", deviceId);
        }
    }

    private void addDeviceTypeHeader( final Request.Builder requestBuilder) {
        requestBuilder.addHeader("Device-Type", Build.DEVICE);
    }

    private void addDeviceLocaleHeader( final Request.Builder requestBuilder) {
        // Upper-cased language code, for example "de" becomes "DE"; Accept-Language below sends
        // the code as Locale returns it.
        requestBuilder.addHeader("Device-Locale",  Locale.getDefault().getLanguage().toUpperCase());
    }

    private void addAcceptLanguageHeader(final Request.Builder requestBuilder) {
        requestBuilder.addHeader("Accept-Language", Locale.getDefault().getLanguage());
    }
}
