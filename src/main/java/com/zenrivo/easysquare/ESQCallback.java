package com.zenrivo.easysquare;

/**
 * Result callback of the app's asynchronous calls (authentication, profile, resource cache).
 *
 * @param <T> type of the result
 */
public interface ESQCallback<T> {
    void onResponse(T response);

    void onFailure(String errorMessage);
}
