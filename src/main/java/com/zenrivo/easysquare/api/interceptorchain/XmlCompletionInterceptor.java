package com.zenrivo.easysquare.api.interceptorchain;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The portal answers some successful calls (saves, actions) with an empty body. Such an answer
 * is completed to an empty XML element, so that the XML converter gives the job a result object.
 */
public class XmlCompletionInterceptor implements Interceptor {
    private static final String EMPTY_XML = "<result/>";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        ResponseBody body = response.body();
        if (response.isSuccessful() && response.code() != 204 && (body == null || body.contentLength() == 0)) {
            MediaType type = body != null && body.contentType() != null ? body.contentType() : MediaType.parse("text/xml");
            if (body != null) {
                body.close();
            }
            return response.newBuilder().body(ResponseBody.create(type, EMPTY_XML)).build();
        }
        return response;
    }
}
