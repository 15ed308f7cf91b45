/*
 * Builds the app's single OkHttpClient on first use through a lazy holder, and exposes it along
 * with a way to clear its cookies. The constructor asks Play services to update the security
 * provider. It then wires the cookie jar, serializer and resource cache from EasysquareApplication
 * into a chain of interceptors, so the application must have been created before the first
 * getInstance call. Base64RequestInterceptor is added only when AppConstants reports that the app
 * is not under test.
 */
package com.zenrivo.easysquare;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.google.android.gms.security.ProviderInstaller;
import com.zenrivo.easysquare.api.interceptorchain.Base64RequestInterceptor;
import com.zenrivo.easysquare.api.interceptorchain.CookieInterceptor;
import com.zenrivo.easysquare.api.interceptorchain.GetResourceInterceptor;
import com.zenrivo.easysquare.api.interceptorchain.RequestHeaderInterceptor;
import com.zenrivo.easysquare.api.interceptorchain.ResponseInterceptor;
import com.zenrivo.easysquare.api.interceptorchain.SaveResourceInterceptor;
import com.zenrivo.easysquare.api.interceptorchain.XmlCompletionInterceptor;
import com.zenrivo.easysquare.util.AppConstants;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import timber.log.Timber;

public class OkSingleton {
    private final OkHttpClient okHttpClient;
    /**
     * Idle keep-alive for dispatcher threads, in milliseconds: 60000 ms is 60 seconds.
     */
    private static final int HTTP_TIMEOUT_RELEASE_KEEPALIVE = 60000;

    /**
     * JVM class initialisation creates INSTANCE exactly once, on the first call, without explicit
     * locking.
     */
    public static OkSingleton getInstance() {
        return LazyHolder.INSTANCE;
    }

    private OkSingleton() {
        try {
            // A failure is only logged; the client is still built with whatever provider is
            // installed.
            ProviderInstaller.installIfNeeded(EasysquareApplication.getInstance());
        } catch (Exception e) {
            Timber.e(e);
        }

        ResponseInterceptor responseInterceptor = new ResponseInterceptor();
        SaveResourceInterceptor saveResourceInterceptor = new SaveResourceInterceptor(EasysquareApplication.getSerializer());
        XmlCompletionInterceptor xmlCompletionInterceptor = new XmlCompletionInterceptor();
        GetResourceInterceptor getResourceInterceptor = new GetResourceInterceptor(EasysquareApplication.getResourceCache());
        RequestHeaderInterceptor requestHeaderInterceptor = new RequestHeaderInterceptor(EasysquareApplication.getInstance());
        CookieInterceptor cookieInterceptor = new CookieInterceptor();

        // With zero core threads, no upper limit and a SynchronousQueue, each call either reuses
        // an idle thread or starts a new one, and a thread that sits idle for 60 s ends; OkHttp's
        // Dispatcher still limits concurrent calls itself.
        Dispatcher dispatcher = new Dispatcher(new ThreadPoolExecutor(0, Integer.MAX_VALUE,
                HTTP_TIMEOUT_RELEASE_KEEPALIVE, TimeUnit.MILLISECONDS,
                new SynchronousQueue<>(), r -> {
            Thread thread = new Thread(r, "Low Priority Dispatcher");
            // Threads run at normal priority, the same as the Thread default.
            thread.setPriority(Thread.NORM_PRIORITY);
            return thread;
        }));

        // Application interceptors run in the order they are added on the way out; the network
        // interceptor sits closest to the wire and sees each network request, including redirects.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .readTimeout(30000L, TimeUnit.MILLISECONDS)
                .connectTimeout(30000L, TimeUnit.MILLISECONDS)
                .writeTimeout(30000L, TimeUnit.MILLISECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .cookieJar(EasysquareApplication.getCookieJar())
                .dispatcher(dispatcher)
                .addNetworkInterceptor(responseInterceptor)
                .addInterceptor(saveResourceInterceptor)
                .addInterceptor(xmlCompletionInterceptor)
                .addInterceptor(getResourceInterceptor)
                .addInterceptor(requestHeaderInterceptor)
                .addInterceptor(cookieInterceptor);

        if (!AppConstants.isIsTesting()) {
            builder.addInterceptor(new Base64RequestInterceptor());
        }

        okHttpClient = builder.build();
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }


    /**
     * The cast holds because the builder was given the application's PersistentCookieJar.
     */
    public void clearCookies() {
        ((PersistentCookieJar) getOkHttpClient().cookieJar()).clear();
    }

    private static class LazyHolder {
        private static final OkSingleton INSTANCE = new OkSingleton();
    }
}
