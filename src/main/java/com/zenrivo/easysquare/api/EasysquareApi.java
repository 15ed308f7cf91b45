/*
 * Declares the easysquare calls as Retrofit endpoints. Every method takes the target address
 * through @Url, a query map such as EasySquareCallBuilder.build() returns, and a header map such
 * as getUTCHeader() returns. Each one returns a Call that does nothing until the caller executes
 * or enqueues it. Nine use GET and two use POST with a request body. getForm and getDeepQuery
 * return the body as raw bytes or text instead of a typed object.
 */
package com.zenrivo.easysquare.api;

import com.zenrivo.easysquare.data.boxlist.Boxlist;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.data.forms.FormUrl;
import com.zenrivo.easysquare.data.forms.ResourceResult;
import com.zenrivo.easysquare.data.forms.SaveResult;
import com.zenrivo.easysquare.data.notification.NotificationUpdates;
import com.zenrivo.easysquare.data.onboarding.AuthenticationResponse;
import com.zenrivo.easysquare.data.onboarding.BrandSettings;
import com.zenrivo.easysquare.data.onboarding.Profile;
import com.zenrivo.easysquare.data.service.ServiceList;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * Queries specific for easysquare-related services.
 */

public interface EasysquareApi {

    @GET
    Call<Boxlist> getBoxlist(
            @Url String command,
            @QueryMap Map<String, String> params,
            @HeaderMap Map<String, String> headers);

    @GET
    Call<AuthenticationResponse> authenticate(
            @Url String command,
            @QueryMap Map<String, String> params,
            @HeaderMap Map<String, String> headers);

    @GET
    Call<ResourceResult> getImage(
            @Url String command,
            @QueryMap Map<String, String> params,
            @HeaderMap Map<String, String> headers);

    /**
     * The response stays as an undecoded ResponseBody, so the caller must read it and close it.
     */
    @GET
    Call<ResponseBody> getForm(
            @Url String command,
            @QueryMap Map<String, String> params,
            @HeaderMap Map<String, String> headers);

    /**
     * Posts a ResourceResult and gets a ResourceResult back.
     */
    @POST
    Call<ResourceResult> saveResource(
            @Url String command,
            @QueryMap Map<String, String> params,
            @Body ResourceResult body,
            @HeaderMap Map<String, String> headers);

    /**
     * Posts a whole Form, and the reply is read as a SaveResult.
     */
    @POST
    Call<SaveResult> saveForm(
            @Url String command,
            @QueryMap Map<String, String> params,
            @Body Form body,
            @HeaderMap Map<String, String> headers);

    @GET
    Call<FormUrl> invokeAction(
            @Url String command,
            @QueryMap Map<String, String> params,
            @HeaderMap Map<String, String> headers);

    @GET
    Call<ServiceList> getServiceList(
            @Url String command,
            @QueryMap Map<String, String> params,
            @HeaderMap Map<String, String> headers);

    @GET
    Call<Profile> getProfile(
            @Url String command,
            @QueryMap Map<String, String> params,
            @HeaderMap Map<String, String> headers);

    @GET
    Call<BrandSettings> getBrandSettings(
            @Url String command,
            @QueryMap Map<String, String> params,
            @HeaderMap Map<String, String> headers);

    /**
     * The body is returned as a plain String.
     */
    @GET
    Call<String> getDeepQuery(
            @Url String command,
            @QueryMap Map<String, String> params,
            @HeaderMap Map<String, String> headers);

    @GET
    Call<NotificationUpdates> getNotificationUpdates(
            @Url String command,
            @QueryMap Map<String, String> params,
            @HeaderMap Map<String, String> headers);


}
