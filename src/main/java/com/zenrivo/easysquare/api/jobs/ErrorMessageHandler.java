/*
 * Gives the jobs the localized connection-error and parsing-error texts they report, looked up
 * through the Context passed in.
 */
package com.zenrivo.easysquare.api.jobs;

import android.content.Context;

import com.zenrivo.easysquare.R;

/**
 * Gives the jobs the localized messages they report to their callbacks.
 */
public class ErrorMessageHandler {
    /**
     * Looked up on every call, not read once and stored.
     */
    private final Context context;

    public ErrorMessageHandler(Context context) {
        this.context = context;
    }

    public String getCommonErrorMessageForNetworkErrors() {
        return context.getString(R.string.confirmation_errorconnection);
    }

    public String getCommonErrorMessageForParsingFailed() {
        return context.getString(R.string.net_error_parsing);
    }
}
