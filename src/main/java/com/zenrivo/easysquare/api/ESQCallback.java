package com.zenrivo.easysquare.api;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Retrofit callback that splits the outcome into success (HTTP 200 with a body), a response error
 * and a transport error, each delivered on the main thread.
 */
public abstract class ESQCallback<T> implements Callback<T> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public abstract void success(T response);

    public abstract void responseError(ESQResponse<?> response);

    public abstract void exceptionError(Throwable failure);

    @Override
    public void onResponse(@NonNull Call<T> call, @NonNull Response<T> response) {
        if (response.code() == 200 && response.body() != null) {
            mainHandler.post(() -> success(response.body()));
        } else {
            mainHandler.post(() -> responseError(new ESQResponse<>(response)));
        }
    }

    @Override
    public void onFailure(@NonNull Call<T> call, @NonNull Throwable t) {
        mainHandler.post(() -> exceptionError(t));
    }
}
