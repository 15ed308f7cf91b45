/*
 * Wraps a Uri to read deep-link query parameters by name, and builds deep-link Uris from the
 * current server address. Reading and building share the same four parameter names, so a link
 * built by createURI parses back to the same values.
 */
package com.zenrivo.easysquare.usecases.navigation;

import android.net.Uri;

import com.zenrivo.easysquare.api.APIConstants;

/**
 * Reads the target of a deep link (service, box, form, box filter) from its query, and builds
 * such links: "<server>/<type>?serviceid=..&boxid=..&boxfilter=..&formid=..", whose last path
 * segment (e.g. "deeplink") gives the link its navigation type.
 */
public class DeepLinkURIParser {
    private static final String PARAM_SERVICE = "serviceid";
    private static final String PARAM_BOX = "boxid";
    private static final String PARAM_BOX_FILTER = "boxfilter";
    private static final String PARAM_FORM = "formid";

    private final Uri uri;

    private DeepLinkURIParser(Uri uri) {
        this.uri = uri;
    }

    public static DeepLinkURIParser withUri(Uri uri) {
        return new DeepLinkURIParser(uri);
    }

    public String getServiceid() {
        return get(PARAM_SERVICE);
    }

    public String getBoxid() {
        return get(PARAM_BOX);
    }

    public String getFormid() {
        return get(PARAM_FORM);
    }

    public String getBoxfilter() {
        return get(PARAM_BOX_FILTER);
    }

    private String get(String name) {
        // Opaque Uris such as mailto: have no query, and getQueryParameter throws on them, so they
        // return null, as does a null Uri; a parameter that is absent also returns null.
        return uri != null && uri.isHierarchical() ? uri.getQueryParameter(name) : null;
    }

    public static Uri createURI(String serviceId, String boxId, String boxFilter, String formId, String type) {
        // The type is appended as a path segment after any path the server URL already has.
        Uri.Builder builder = Uri.parse(APIConstants.currentEasysquareServerUrl()).buildUpon().appendPath(type);
        // Null ids are left out, and Uri.Builder encodes the values: type "deeplink", service "s1"
        // and form "f9" give "<server>/deeplink?serviceid=s1&formid=f9".
        if (serviceId != null) builder.appendQueryParameter(PARAM_SERVICE, serviceId);
        if (boxId != null) builder.appendQueryParameter(PARAM_BOX, boxId);
        if (boxFilter != null) builder.appendQueryParameter(PARAM_BOX_FILTER, boxFilter);
        if (formId != null) builder.appendQueryParameter(PARAM_FORM, formId);
        return builder.build();
    }
}
