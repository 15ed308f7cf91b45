/*
 * Reworks resource save requests before they reach the portal. Requests that are not resource
 * saves, that save a Form, or that have no body pass through unchanged. For a save, the XML body
 * is parsed for a local file path and the request is sent with that file's bytes instead. On a
 * successful answer, the new id in the reply is used to put the file into the resource cache. The
 * answer body is read once for this, then rebuilt so the caller can still read it.
 */
package com.zenrivo.easysquare.api.interceptorchain;

import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.cache.ResourceManager;
import com.zenrivo.easysquare.data.forms.ResourceResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

import org.simpleframework.xml.Serializer;

/**
 * Turns the save of a resource into its upload. The jobs send
 * &lt;ResourceResult&gt;local file path&lt;/ResourceResult&gt;; this interceptor sends the bytes of
 * that file instead and, once the portal answered with the new resource id, keeps a copy of the
 * file in the resource cache under that id (the job deletes the local file afterwards).
 * Resource saves are "command=action&amp;name=save" and "command=save" with a resourceType other
 * than Form.
 */
public class SaveResourceInterceptor implements Interceptor {
    /**
     * Parses both the outgoing body and the portal's answer as ResourceResult, with strict reading
     * turned off.
     */
    private final Serializer serializer;

    public SaveResourceInterceptor(Serializer serializer) {
        this.serializer = serializer;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl url = request.url();
        APIConstants.ResourceType type = APIConstants.ResourceType.fromString(url.queryParameter("resourceType"));
        if (!isResourceSave(url) || type == APIConstants.ResourceType.FORM || request.body() == null) {
            return chain.proceed(request);
        }

        // A RequestBody is read by writing it out, so it is first copied into a buffer.
        Buffer buffer = new Buffer();
        request.body().writeTo(buffer);
        String localPath;
        try {
            localPath = serializer.read(ResourceResult.class, buffer.readUtf8(), false).getResourceUrl();
        } catch (Exception e) {
            // Any parse failure becomes an IOException, so the call fails instead of sending the
            // path text.
            throw new ResourceInterceptorException("Resource save without a readable file path");
        }
        File file = localPath != null ? new File(localPath) : null;
        // A null path, a missing file or a directory all stop the call here.
        if (file == null || !file.isFile()) {
            throw new ResourceInterceptorException("The file to upload does not exist: " + localPath);
        }

        RequestBody upload = RequestBody.create(MediaType.parse(mimeTypeOf(type, file)), file);
        // The URL, method and headers are kept; only the body is replaced by the file.
        Response response = chain.proceed(request.newBuilder().method(request.method(), upload).build());
        if (response.isSuccessful() && response.body() != null) {
            String answer = response.body().string();
            try {
                String newId = serializer.read(ResourceResult.class, answer, false).getResourceUrl();
                // An empty or missing id leaves the cache untouched, but the answer is still
                // returned.
                if (newId != null && !newId.isEmpty()) {
                    ResourceManager.getInstance().putToResourceCache(newId, new FileInputStream(file), type);
                }
            } catch (Exception e) {
                throw new ResourceInterceptorException("Unreadable answer to a resource save");
            }
            // string() consumed the body, so a new body with the same text and content type is
            // handed on.
            return response.newBuilder().body(ResponseBody.create(response.body().contentType(), answer)).build();
        }
        // Unsuccessful answers go back unchanged, with nothing cached.
        return response;
    }

    private static boolean isResourceSave(HttpUrl url) {
        String command = url.queryParameter("command");
        // Matches command=save, or command=action with name=save, spelled as the Command
        // constants' toString gives them.
        return APIConstants.Command.SAVE.toString().equals(command)
                || (APIConstants.Command.ACTION.toString().equals(command)
                && APIConstants.Command.SAVE.toString().equals(url.queryParameter("name")));
    }

    private static String mimeTypeOf(APIConstants.ResourceType type, File file) {
        // The .png check runs before the type switch and wins over it. Example: photo.PNG gives
        // image/png even with type PDF, while doc.bin with type PDF gives application/pdf.
        String name = file.getName().toLowerCase();
        if (name.endsWith(".png")) {
            return "image/png";
        }
        switch (type) {
            case PDF:
                return "application/pdf";
            case AUDIO:
                return "audio/mp4";
            case IMAGE:
                return "image/jpeg";
            default:
                return "application/octet-stream";
        }
    }
}
