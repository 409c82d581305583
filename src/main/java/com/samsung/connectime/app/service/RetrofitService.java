/*
 * Declares the REST endpoints the app calls through Retrofit. Each method only builds a Call, and
 * nothing is sent until that Call is executed or enqueued. Every endpoint except the token request
 * and the account status query sends the token in a "RestApiToken" header.
 */
package com.samsung.connectime.app.service;

import com.google.gson.JsonElement;
import com.samsung.connectime.app.bean.rest.request.RegisterRequest;
import com.samsung.connectime.app.bean.rest.request.ReplyRequest;
import com.samsung.connectime.app.bean.rest.request.RestTokenRequest;
import com.samsung.connectime.app.bean.rest.request.SyncPhoneBooksRequest;
import com.samsung.connectime.app.bean.rest.request.UnregisterRequest;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface RetrofitService {




    /**
     * This is the only call that carries no token. Its reply is converted into a Gson JsonElement,
     * so the Retrofit instance needs a converter that can produce one.
     */
    @POST("api/account/restapitoken")
    Call<JsonElement> getRestAPIToken(@Body RestTokenRequest restTokenRequest);

    @DELETE("api/users")
    Call<ResponseBody> deleteUser(@Header("RestApiToken") String token);
    /**
     * A path with a leading slash resolves against the host root and drops any path in the base
     * URL. Relative paths such as "api/users" are appended to the base URL path instead.
     */
    @GET("/api/profiles/me")
    Call<ResponseBody> getMyProfile(@Header("RestApiToken") String token);
    @GET("api/contact/{userId}")
    Call<ResponseBody> getContact(@Header("RestApiToken") String token,@Path("userId") String userId);
    @POST("api/phonebooks")
    Call<ResponseBody> syncPhoneBooks(@Header("RestApiToken") String token, @Body SyncPhoneBooksRequest syncPhoneBooksRequest);
    /**
     * This call is authenticated by a "serviceId" header instead of a token, and the same service
     * id is also sent as a path segment.
     */
    @GET("/api/account/status/{serviceId}/{accountId}")
    Call<ResponseBody> getAccountStatus(@Header("serviceId") String serviceIdHeader,@Path("serviceId") String serviceId,@Path("accountId") String accountId);

    @POST("api/push/registration")
    Call<ResponseBody> registerDevive(@Header("RestApiToken") String token, @Body RegisterRequest registerRequest);
    @POST("api/push/unregistration")
    Call<ResponseBody> unregisterDevive(@Header("RestApiToken") String token, @Body UnregisterRequest unregisterRequest);

    @GET("/api/push/{notificationId}")
    Call<ResponseBody> getNotification(@Header("RestApiToken") String token, @Path("notificationId") String notiId);
    @POST("api/push/reply")
    Call<ResponseBody> replyNotification(@Header("RestApiToken") String token,@Body ReplyRequest replyRequest);

    @GET("api/meeting/{meetingId}")
    Call<ResponseBody> getMeeting(@Header("RestApiToken") String token, @Path("meetingId") String meetingId);
}
