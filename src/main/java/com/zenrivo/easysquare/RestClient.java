/*
 * Builds the single Retrofit instance and its EasysquareApi proxy on the first getInstance,
 * reusing OkSingleton's client and the application's XML serializer. Retrofit tries converter
 * factories in the order they were added. Scalar types such as String therefore go to the scalars
 * converter, and other bodies go to the Simple XML converter.
 */
package com.zenrivo.easysquare;

import android.os.Handler;
import android.os.Looper;

import com.zenrivo.easysquare.api.EasysquareApi;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

public class RestClient {
    private final Retrofit retrofit;
    private final EasysquareApi api;

    public static RestClient getInstance() {
        return LazyHolder.INSTANCE;
    }

    private RestClient() {
        retrofit = new Retrofit.Builder()
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(SimpleXmlConverterFactory.createNonStrict(EasysquareApplication.getSerializer()))
                .baseUrl("http://192.168.0.140:8191/")
                .client(OkSingleton.getInstance().getOkHttpClient())
                // Callbacks run on the main thread, as Retrofit does on a device by default.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
        // Created once with the client and shared by every caller of getApi.
        api = retrofit.create(EasysquareApi.class);
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }

    public EasysquareApi getApi() {
        return api;
    }

    private static class LazyHolder {
        private static final RestClient INSTANCE = new RestClient();
    }
}
