/*
 * Sends each request on first, then checks the response. For a successful (200 or 201)
 * get-resource request with a non-empty id parameter, it streams the body into the resource cache
 * under that id and resource type. It then hands back a copy of the response whose body is only a
 * small XML element holding the id. A resource request is recognised by substring matches on the
 * request's string form, and every other response passes through untouched.
 */
package com.zenrivo.easysquare.api.interceptorchain;

import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.cache.ResourceCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class GetResourceInterceptor implements Interceptor {

    private final ResourceCache diskLruCache;
    private static final String COMMAND_GET = "command=get";

    public GetResourceInterceptor(final ResourceCache diskLruCache) {
        this.diskLruCache = diskLruCache;
    }

    @Override
    public okhttp3.Response intercept(final Chain chain) throws IOException {
        final Request request = chain.request();
        // The request goes on first; caching happens only on the way back.
        Response response = chain.proceed(request);
        ResponseBody responseBody = response.body();
        if (isSupportedByResourceInterceptor(request, response, responseBody)) {
            String resourceId = request.url().queryParameter("id");
            if (resourceId == null || resourceId.isEmpty()) {
                // Without an id there is no cache key, so the response is returned with its body
                // unread.
                return response;
            } else {
                // The cache consumes the body stream, so the original body cannot be passed on and
                // is replaced below.
                saveResourceToCache(responseBody.byteStream(), resourceId, getResourceCacheType(request.toString()));
                response = buildNewResponse(request, response, responseBody, resourceId);
                return response;
            }
        }
        return response;
    }

    private Response buildNewResponse( final Request request, final Response response, final ResponseBody responseBody, final String resourceId) {
        // Example: id "abc" gives the body "<ResourceResult>abc</ResourceResult>"; null is only
        // possible for a non-resource request and then becomes an empty body.
        String changedBody = getXmlStringForRequest(request.toString(), resourceId);
        return response.newBuilder()
                .body(ResponseBody.create(
                        responseBody.contentType(),
                        changedBody == null? "" : changedBody))
                .build();
    }

    private void saveResourceToCache(final InputStream responseBody, String resourceId, APIConstants.ResourceType resourceType) throws ResourceInterceptorException {
        diskLruCache.put(resourceId, responseBody, resourceType);
    }

    private String getXmlStringForRequest(String request, String resourceId) {
        if (isGetImageRequest(request) || isGetChoiceCatalogRequest(request) || isGetPdfRequest(request)
                || isGetAudioRequest(request)) {
            return "<ResourceResult>" + resourceId + "</ResourceResult>";
        }
        return null;
    }

    /**
     * True only when there is a body, the code is 200 or 201, and the request matches one of the
     * four get-resource patterns.
     */
    private boolean isSupportedByResourceInterceptor(final Request request, final Response response, final ResponseBody responseBody) {
        return !(responseBody == null
                || (response.code() != HttpURLConnection.HTTP_OK
                && response.code() != HttpURLConnection.HTTP_CREATED))
                &&
                (isGetImageRequest(request.toString())
                        || isGetPdfRequest(request.toString())
                        || isGetAudioRequest(request.toString())
                        || isGetChoiceCatalogRequest(request.toString()));
    }

    /**
     * All four checks need both a resourceType substring and "command=get" anywhere in the
     * request's string form.
     */
    private boolean isGetImageRequest(final String request) {
        return request.contains("resourceType=Image") && request.contains(COMMAND_GET);
    }

    private boolean isGetChoiceCatalogRequest(final String request) {
        return request.contains("resourceType=Choice") && request.contains(COMMAND_GET);
    }

    private boolean isGetPdfRequest(final String request) {
        return request.contains("resourceType=Pdf") && request.contains(COMMAND_GET);
    }

    private boolean isGetAudioRequest(final String request) {
        return request.contains("resourceType=Audio") && request.contains(COMMAND_GET);
    }

    /**
     * Checked in the order image, audio, choice, pdf; NOT_SUPPORTED is not reached from intercept,
     * which runs only after a pattern has matched.
     */
    private APIConstants.ResourceType getResourceCacheType(final String requestString) {
        if (isGetImageRequest(requestString)) {
            return APIConstants.ResourceType.IMAGE;
        } else if (isGetAudioRequest(requestString)) {
            return APIConstants.ResourceType.AUDIO;
        } else if (isGetChoiceCatalogRequest(requestString)) {
            return APIConstants.ResourceType.CHOICE;
        } else if (isGetPdfRequest(requestString)) {
            return APIConstants.ResourceType.PDF;
        }
        return APIConstants.ResourceType.NOT_SUPPORTED;
    }
}
