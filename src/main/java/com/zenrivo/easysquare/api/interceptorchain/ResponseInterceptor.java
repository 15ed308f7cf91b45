package com.zenrivo.easysquare.api.interceptorchain;

import com.zenrivo.easysquare.api.APIConstants;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * For profile requests answered with 500, the status code is replaced by the one given in an HTML
 * meta Status tag of the body.
 */
public class ResponseInterceptor implements Interceptor {

    final String STATUS_HTML = "meta[http-equiv=\"Status\"]";

    public ResponseInterceptor() {
    }

    @Override
    public okhttp3.Response intercept(final Chain chain) throws IOException {
        Request request = chain.request();

        Response response = chain.proceed(request);
        if (isProfileRequest(request) && response.code() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
            // Each peek copies up to 1 MiB and leaves the body unread. The first becomes the body of
            // the rebuilt response, the second is read for the Status meta tag.
            ResponseBody peekBody = response.peekBody(1024 * 1024);
            String bodyString = response.peekBody(1024 * 1024).string();
            Document document = Jsoup.parse(bodyString);
            // Without a Status meta tag carrying content, the 500 response is returned as is, with
            // its body still unread.
            if (document != null && document.select(STATUS_HTML).hasAttr("content")) {
                int statusCode = Integer.parseInt(document.select(STATUS_HTML).attr("content"));
                response = response.newBuilder()
                        .code(statusCode)
                        .body(peekBody)
                        .message(APIConstants.CHANGE_RESPONSE_CODE_FROM_500_TO_401)
                        .build();
            }
            return response;
        }
        return response;
    }

    private boolean isProfileRequest(final Request request) {
        if (request.url().toString().contains(APIConstants.GET_PROFILE)) {
            return true;
        }
        return false;
    }
}
