package com.zenrivo.easysquare.api;

import retrofit2.Response;

/**
 * A server answer that was not a success, as handed to ESQCallback.responseError.
 */
public class ESQResponse<T> {
    private final Response<T> response;

    public ESQResponse(Response<T> response) {
        this.response = response;
    }
}
