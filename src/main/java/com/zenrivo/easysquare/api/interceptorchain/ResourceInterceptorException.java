package com.zenrivo.easysquare.api.interceptorchain;

import java.io.IOException;

/**
 * A resource could not be moved between a request/response and the resource cache. It is an
 * IOException so that OkHttp hands it to the call's onFailure.
 */
public class ResourceInterceptorException extends IOException {
    public ResourceInterceptorException(String message) {
        super(message);
    }
}
