package com.zenrivo.easysquare.api.jobs;

/**
 * Base of the callbacks of the queue jobs: every job reports its errors through onError.
 */
public interface EasysquareApiCallback {
    void onError(String errorMessage);
}
