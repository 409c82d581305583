/*
 * Wraps the app's REST client. It builds a Retrofit service from a server URL kept in shared
 * preferences and sends asynchronous calls to fetch the REST API token, register and unregister
 * the device for push, answer call notifications, look up meetings, contacts, notifications and
 * account status, delete accounts and upload the phone book. Each call is enqueued, and its
 * callback writes shared static state in Values, such as the REST token, login state, pop-up flag
 * and incoming call ids. Callbacks also save the token to preferences and report results to the
 * web view through CommWithJS. registerDeviceForPush has to store a token before registerDevice
 * and syncPhoneBooks can use it, and registerDevice also waits for Values.fcmToken.
 * getNotification can refresh an expired token and then run a retry supplied by the caller.
 */
package com.samsung.connectime.app.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.samsung.connectime.app.SEPViewerActivity;
import com.samsung.connectime.app.bean.rest.request.Metadata;
import com.samsung.connectime.app.bean.rest.request.PhoneBook;
import com.samsung.connectime.app.bean.rest.request.RegisterRequest;
import com.samsung.connectime.app.bean.rest.request.ReplyRequest;
import com.samsung.connectime.app.bean.rest.request.RestTokenRequest;
import com.samsung.connectime.app.bean.rest.request.SyncPhoneBooksRequest;
import com.samsung.connectime.app.bean.rest.request.UnregisterRequest;
import com.samsung.connectime.app.fcm.VCFirebaseMessagingService;
import com.samsung.connectime.app.utils.CommWithJS;
import com.samsung.connectime.app.utils.Constant;
import com.samsung.connectime.app.utils.SharedPreferencesUtils;
import com.samsung.connectime.app.utils.Utils;
import com.samsung.connectime.app.utils.Values;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds no response data of its own. Results go to static fields in Values, to shared preferences
 * and to the web view, so two instances of this class share that state.
 */
public class RetrofitEntity {
    private static final String TAG = RetrofitEntity.class.getSimpleName();
    /**
     * This is the default base URL of deviceHomeRetrofit, for device-home account deletion. The
     * preference DEVICE_HOME_SERVER_URL in the file "server_url" replaces it; that file is not
     * cleared by clearAll.
     */
    private final static String URL_DELETE_DEVICE_HOME = "https://api.example/";
    /**
     * Compared by exact string equality with the whole error body of a getNotification response,
     * and only when the status code is 400. A body that wraps this text in JSON or adds whitespace
     * will not match.
     */
    private static final String ERR_STR_TOKEN_EXPIRED = "TOKEN_EXPIRED";
    /**
     * Lenient parsing lets the Gson converter accept JSON that strict mode rejects, such as
     * unquoted strings. The converters of both Retrofit instances built here use this one Gson.
     */
    Gson gson = new GsonBuilder()
            .setLenient()
            .create();
    /**
     * Set in the constructor and replaced each time deviceHomeRetrofit runs. Replacing it does not
     * touch retrofitService, which keeps the client built in the constructor.
     */
    private Retrofit mRetrofit;
    /**
     * Built once in the constructor against the stored server URL. A server URL changed later in
     * preferences takes effect only in a new RetrofitEntity.
     */
    private RetrofitService retrofitService;
    private Context mContext;
    /**
     * Starts null because the constructor does not set it. sendUIMessage needs setmUIHandler to
     * have been called first.
     */
    private Handler mUIHandler;
    /**
     * The base URL comes from preferences through SharedPreferencesUtils.getSepServerUrl.
     * Retrofit's builder rejects a malformed base URL, so a bad stored value makes construction
     * fail.
     */
    public RetrofitEntity(Context context) {
        mRetrofit = new Retrofit.Builder()
                .baseUrl(SharedPreferencesUtils.getSepServerUrl(context))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        // Every method except deleteDeviceHomeAccount sends its requests through this service
        // instance.
        retrofitService = mRetrofit.create(RetrofitService.class);
        mContext = context;
    }

    /**
     * Builds a fresh client on each call, reading DEVICE_HOME_SERVER_URL from the "server_url"
     * preferences file with URL_DELETE_DEVICE_HOME as the default. deleteDeviceHomeAccount calls
     * it twice, once for the token request and once for the delete, so a preference changed
     * between the two can send them to different hosts.
     */
    private RetrofitService deviceHomeRetrofit() {
        mRetrofit = new Retrofit.Builder()
                .baseUrl((String) SharedPreferencesUtils.getParam(mContext, "server_url", "DEVICE_HOME_SERVER_URL", URL_DELETE_DEVICE_HOME))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        return mRetrofit.create(RetrofitService.class);
    }

    /**
     * Exchanges the account credentials in the request for a REST API token. On success it stores
     * the token, arms device registration to run once an FCM token exists, and syncs the phone
     * book if permissions allow. An error response or a network failure is only logged, so nothing
     * after the token step runs.
     */
    public void registerDeviceForPush(RestTokenRequest restTokenRequest) {
        Log.i(TAG, "registerDeviceForPush: request="+ restTokenRequest.toString());
        Call<JsonElement> call = retrofitService.getRestAPIToken(restTokenRequest);
        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                Log.i(TAG, "registerDeviceForPush :" + response.toString());
                if (response.errorBody() != null) {
                    Log.e(TAG, "registerDeviceForPush fail: " + response.code() + ", " + response.message());
                } else {
                    // The token is the body itself read as a JSON string. It is written to Values
                    // first and then to preferences, so registerDevice and syncPhoneBooks, which
                    // read Values.restAPIToken, see it at once.
                    String restAPIToken = response.body().getAsString();
                    Values.restAPIToken = restAPIToken;
                    Log.i(TAG, "onResponse: restAPIToken received");
                    SharedPreferencesUtils.setParam(mContext, "rest_api_token", restAPIToken);
                    Log.i(TAG, "registerDeviceForPush success");
                    // Wait until the message queue is idle and the FCM token is known before registering the device.
                    Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                        @Override
                        public boolean queueIdle() {

                            // Retrofit on Android delivers callbacks on the main thread, so this
                            // handler sits on the main looper's queue. While Values.fcmToken stays
                            // null, the handler is called again at each idle moment until a token
                            // appears.
                            if (Values.fcmToken != null) {
                                // The sentinel "NOT_AVAILABLE" stops the polling without
                                // registering, so registerDevice does not run on this path.
                                if (Values.fcmToken.equals("NOT_AVAILABLE")) {
                                    Log.i(TAG, "queueIdle: fcmToken is not available");
                                } else {
                                    Log.i(TAG, "queueIdle: fcmToken is not null");
                                    // Register device for using Togetherness service
                                    registerDevice();
                                }
                                return false;

                            } else {
                                Log.i(TAG, "queueIdle: fcmToken is null");
                                // Returning true keeps this handler in the queue; returning false removes it after the
                                // handler is executed.
                                return true;
                            }
                        }
                    });
                    // Runs right after the idle handler is added, without waiting for it. The
                    // phone-book sync therefore does not depend on device registration having
                    // finished.
                    if (Values.isAllPermissionsGranted.get()) {
                        syncPhoneBooks();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                Log.e(TAG, "Failure call registerDeviceForPush : " + t.toString());
            }
        });
    }

    /**
     * Unlike registerDeviceForPush, it builds the token request from credentials kept in
     * preferences. On success it stores the new token and runs retried. On an error response it
     * runs refreshSaToken, so the caller can renew the account token first. Either runnable may be
     * null. A network failure runs neither.
     */
    public void refreshRESTApiTokenAndRetried(Runnable retried, Runnable refreshSaToken) {
        // Missing preferences default to empty strings, so the request is still sent with empty
        // credentials and the server's error response leads to refreshSaToken.
        String saAccessToken = (String) SharedPreferencesUtils.getParam(getmContext(), "sa_token", "");
        String saAccountId = (String) SharedPreferencesUtils.getParam(getmContext(), "sa_user_id", "");
        String samsungAccountClientId = (String) SharedPreferencesUtils.getParam(getmContext(), "sa_client_id", "");
        RestTokenRequest restTokenRequest = new RestTokenRequest(saAccessToken, saAccountId, samsungAccountClientId);
        Call<JsonElement> call = retrofitService.getRestAPIToken(restTokenRequest);
        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                Log.i(TAG, "refreshRESTApiTokenAndRetried :" + response.toString());
                if (response.errorBody() != null) {
                    Log.e(TAG, "refreshRESTApiTokenAndRetried fail: " + response.code() + ", " + response.message());
                    if (refreshSaToken != null) {
                        refreshSaToken.run();
                    }
                } else {
                    // Same storage order as registerDeviceForPush: memory first, then preferences,
                    // before retried runs, so the retry reads the new token from Values.
                    String restAPIToken = response.body().getAsString();
                    Values.restAPIToken = restAPIToken;
                    SharedPreferencesUtils.setParam(mContext, "rest_api_token", restAPIToken);

                    Log.i(TAG, "refreshRESTApiTokenAndRetried success");
                    if(retried != null){
                        retried.run();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                Log.e(TAG, "Failure call refreshRESTApiTokenAndRetried : " + t.toString());
            }
        });
    }

    /**
     * Sends the user's reply to a call notification and then asks the web view to reload recent
     * history. Both the profile id and the REST token are read from Values. The profile id falls
     * back to preferences when it is empty. The token is used as it is.
     */
    public void replyToReject(String notificationId, String reply) {
        Log.i(TAG, String.format("replyToReject : notificationId = (%s), reply = (%s)", notificationId, reply));

        //mark the call is handled
        if(null != Values.incomingCallId && Values.incomingCallId.equals(notificationId)) {
            // The incoming-call markers are cleared only when this reply is for the call being
            // tracked. A reply to an older notification leaves a newer pending call in place.
            Values.incomingCallMeetingId = null;
            Values.incomingCallId = null;
        }

        // getProfileId
        if (Values.myProfileId == null || Values.myProfileId.isEmpty()) {
            // Read from preferences only when the in-memory value is null or empty. If neither
            // source has it, the request goes out with an empty profile id.
            Values.myProfileId = (String) SharedPreferencesUtils.getParam(mContext,  "my_profile_id",    "");
            Log.d(TAG, "Values.myProfileId = "+Values.myProfileId);
        }


        // getDeviceId
        Utils.getDeviceId(mContext);

        // Utils.getDeviceId is called just above for its effect. Its return value is not used, and
        // the request reads Values.deviceId instead.
        ReplyRequest replyRequest = new ReplyRequest(notificationId, Values.myProfileId, Values.deviceId, reply);
        Log.i(TAG, "replyToReject: replyRequest = "+replyRequest.toString());
        Call<ResponseBody> call = retrofitService.replyNotification(Values.restAPIToken, replyRequest);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                //Refresh the recent history in the web view.
                if(SEPViewerActivity.getWebView() != null){
                    // Runs for any HTTP response, successful or not, and before the status is
                    // checked. A network failure goes to onFailure and skips this refresh.
                    CommWithJS.refreshRecent(SEPViewerActivity.getWebView());
                }

                if (response.errorBody() != null) {
                    Log.e(TAG, "replyToReject fail:" + response.code() + ", " + response.message());
                    try {
                        String errByteString = response.errorBody().string();
                        Log.e(TAG, "replyToReject errStr: " + errByteString);
                    } catch (IOException e) {
                        Log.e(TAG, "onResponse: " + e.getMessage());
                    }
                } else {
                    Log.i(TAG, "replyToReject success");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "Failure call replyToReject", t);
            }
        });



    }

    /**
     * Unlike replyToReject, it clears Values.incomingCallId whatever the notification id is, and
     * leaves incomingCallMeetingId as it is. For a join-meeting notification, the web view is told
     * the result once the server answers.
     */
    public void replyToAccept(String notificationId, String reply, String meetingId, String notificationType) {
        Log.i(TAG, String.format("replyToAccept : notificationId = (%s), reply = (%s)", notificationId, reply));

        //mark the call is handled
        Values.incomingCallId = null;

        // getProfileId
        if (Values.myProfileId == null || Values.myProfileId.isEmpty()) {
            Values.myProfileId = (String) SharedPreferencesUtils.getParam(mContext,  "my_profile_id",    "");
            Log.d(TAG, "Values.myProfileId = "+Values.myProfileId);
        }

        // getDeviceId
        Utils.getDeviceId(mContext);

        // Built the same way as in replyToReject: the profile id is loaded from preferences when
        // empty, and the device id is read from Values after Utils.getDeviceId runs.
        ReplyRequest replyRequest = new ReplyRequest(notificationId, Values.myProfileId, Values.deviceId, reply);
        Log.i(TAG, "replyToAccept: replyRequest = "+replyRequest.toString());
        Call<ResponseBody> call = retrofitService.replyNotification(Values.restAPIToken, replyRequest);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.errorBody() != null) {
                    Log.e(TAG, "replyToAccept fail:" + response.code() + ", " + response.message());
                } else {
                    Log.i(TAG, "replyToAccept success");
                }

                // The HTTP status code is passed on as it is, so the web view gets error codes
                // too, for example 403 on a rejected join as well as 200. The web view is not
                // called on a network failure.
                if("REQUEST_JOIN_MEETING".equals(notificationType)){
                    CommWithJS.dealWithIncomingCall(SEPViewerActivity.getWebView(), meetingId, response.code());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "Failure call replyToAccept", t);
            }
        });
    }

    /**
     * Called only from the idle handler armed in registerDeviceForPush, after Values.restAPIToken
     * has been set and Values.fcmToken is known. No fallback to preferences is needed for either
     * value.
     */
    private void registerDevice() {
        Log.d(TAG, "registerDevice start");
        // getDeviceId
        Utils.getDeviceId(mContext);
        // Values.fcmToken and Values.deviceId are read at this moment, so the FCM token captured
        // is the one that ended the idle polling.
        RegisterRequest registerRequest = new RegisterRequest("ANDROID", Values.fcmToken, "togetherness", Values.deviceId, new Metadata("mobile", Utils.getDeviceName()));
        Log.i(TAG, "registerDevice: registerRequest=" + registerRequest.toString());
        Call<ResponseBody> call = retrofitService.registerDevive(Values.restAPIToken, registerRequest);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.errorBody() != null) {
                    Log.e(TAG, "registerDevice fail: " + response.code() + ", " + response.message());
                } else {
                    Log.i(TAG, "registerDevice success");
                    // Login state 2 is set only here, on a successful registration, and
                    // unregisterDevice sets it back to 0. Failures leave the previous value.
                    Values.loginState = 2;
                    // Taking the monitor of SEPViewerActivity.deviceRegisteredLock can block if another
                    // thread holds it. Doing it on a worker thread keeps the callback thread from
                    // waiting. notifyAll wakes every thread waiting on the lock.
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    executor.execute(() -> {
                        synchronized (SEPViewerActivity.deviceRegisteredLock){
                            Log.i(TAG, "onResponse: release lock -- deviceRegisteredLock");
                            SEPViewerActivity.deviceRegisteredLock.notifyAll();
                        }
                    });
                    // shutdown lets the task already queued finish and then lets the worker thread
                    // end. Without it, a new idle thread would be left behind on each successful
                    // registration.
                    executor.shutdown();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "Failure call registerDevice : ", t);
            }
        });
    }

    /**
     * Asks the server to drop this device's push registration. The in-memory token is used, with
     * preferences as a fallback. Only a successful response resets Values.loginState to 0. An
     * error or failure leaves it as it was.
     */
    public void unregisterDevice() {
        Log.d(TAG, "unregisterDevice start");
        // getDeviceId
        Utils.getDeviceId(mContext);
        // Needed when the process restarted and Values lost its token. The saved preference still
        // holds it, unless clearAll has wiped it.
        if (Values.restAPIToken == null || Values.restAPIToken.isEmpty()) {
            Values.restAPIToken = (String) SharedPreferencesUtils.getParam(mContext,  "rest_api_token",    "");
        }
        UnregisterRequest unregisterRequest = new UnregisterRequest("ANDROID", "togetherness", Values.deviceId);
        Log.d(TAG, "unregisterDevice: unregisterRequest=" + unregisterRequest.toString());
        Call<ResponseBody> call = retrofitService.unregisterDevive(Values.restAPIToken, unregisterRequest);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.errorBody() != null) {
                    Log.e(TAG, "unregisterDevice fail: " + response.code() + ", " + response.message());
                } else {
                    Log.i(TAG, "unregisterDevice success");
                    Values.loginState = 0;
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "Failure call unregisterDevice : ", t);
            }
        });

    }

    /**
     * acceptProcess runs only when the meeting's status is anything other than "Ended".
     * isPopUpInProgress is cleared for an ended meeting, on error responses, on exceptions and on
     * network failure.
     */
    public void getMeeting(String meetingId, Runnable acceptProcess) {
        Log.d(TAG, "getMeeting start");
        // getMeeting information using REST API
        Log.d(TAG, "getMeeting: meetingId = " + meetingId);
        // The same token fallback as unregisterDevice. With neither source set, the token is empty
        // and the server's error response clears isPopUpInProgress.
        if (Values.restAPIToken == null || Values.restAPIToken.isEmpty()) {
            Values.restAPIToken = (String) SharedPreferencesUtils.getParam(mContext,  "rest_api_token",    "");
        }
        Call<ResponseBody> call = retrofitService.getMeeting(Values.restAPIToken, meetingId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.errorBody() != null) {
                    Log.e(TAG, "getMeeting fail: " + response.code() + ", " + response.message());
                    // Clears the pop-up flag before the error body is read, so a failure while
                    // reading it still leaves the flag cleared.
                    Values.isPopUpInProgress.set(false);
                    try {
                        String errByteString = response.errorBody().string();
                        Log.e(TAG, "getMeeting errStr: " + errByteString);
                    } catch (IOException e) {
                        Log.e(TAG, "onResponse: " + e.getMessage());
                    }
                } else {
                    Log.i(TAG, "getMeeting success");
                    try (ResponseBody responseBody = response.body()) {
                        if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

                        String bodyString = responseBody.string();
                        // Reads the top-level "status" field of the JSON body. A body without it
                        // throws JSONException, which the catch below turns into a cleared pop-up
                        // flag, as for an ended meeting.
                        String status = new JSONObject(bodyString).getString("status");
                        Log.i(TAG, "status = " + status);
                        // For example, status "Ended" clears the flag and drops the call, while
                        // "Started" runs acceptProcess. An exception thrown inside acceptProcess
                        // is also caught below and clears the flag.
                        if (!status.equals("Ended")) {
                            acceptProcess.run();
                        } else {
                            Values.isPopUpInProgress.set(false);
                            Log.e(TAG, "meeting is invalid, ignore the call");
                        }
                    } catch (Exception e) {
                        Values.isPopUpInProgress.set(false);
                        Log.e(TAG, "getMeeting onResponse: " + e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Values.isPopUpInProgress.set(false);
                Log.e(TAG, "Failure call getMeeting, meeting is invalid, ignore the call : ", t);
            }
        });
    }

    /**
     * Checks whether the caller is a known contact and hands the result to notifyStrangeCall. It
     * sets the strange-call flag and then runs the handler once for any HTTP response. A network
     * failure skips the handler and clears isPopUpInProgress instead.
     */
    public void getContact(String userId, VCFirebaseMessagingService.handleStrangeCall notifyStrangeCall) {
        Log.d(TAG, "getContact start");
        // getContact information using REST API
        Log.d(TAG, "getContact: userId = " + userId);
        if (Values.restAPIToken == null || Values.restAPIToken.isEmpty()) {
            Values.restAPIToken = (String) SharedPreferencesUtils.getParam(mContext,  "rest_api_token",    "");
        }
        Call<ResponseBody> call = retrofitService.getContact(Values.restAPIToken, userId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The body runs exactly once. Whichever branch is taken, control then reaches
                // notifyStrangeCall.run().
                do {
                    if (response.errorBody() != null) {
                        Log.e(TAG, "getContact fail: " + response.code() + ", " + response.message());
                        try {
                            String errByteString = response.errorBody().string();
                            Log.e(TAG, "getContact errStr: " + errByteString);
                            // Set to true only after the error body was read. If reading it throws
                            // IOException, the flag keeps whatever value the handler already held.
                            notifyStrangeCall.setStrangeCall(true);
                        } catch (IOException e) {
                            Log.e(TAG, "onResponse: " + e.getMessage());
                        }
                    } else {
                        Log.i(TAG, "getContact success");
                        try (ResponseBody responseBody = response.body()) {
                            if (!response.isSuccessful()) {
                                throw new IOException("Unexpected code " + response);
                            } else {
                                // Set before the body is read, so an exception while reading it
                                // still leaves the call marked as a known contact.
                                notifyStrangeCall.setStrangeCall(false);
                                String bodyString = responseBody.string();
                                Log.i(TAG, "onResponse: " + bodyString);
                                break;
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "getContact onResponse: " + e.getMessage());
                        }
                    }
                } while (false);
                notifyStrangeCall.run();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // This is the only path in getContact that clears the pop-up flag. HTTP responses
                // leave that to the strange-call handler.
                Values.isPopUpInProgress.set(false);
                Log.e(TAG, "Failure call getContact, contact is invalid, ignore the call : ", t);
            }
        });
    }

    /**
     * The token and the service are both passed in, so one method can delete the user on either
     * server. deleteTogethernessAccount passes the main service, and deleteDeviceHomeAccount
     * passes a client built from the device-home URL. The response body is read only for logging.
     */
    public void deleteUser(String restApiToken, RetrofitService retrofitService) {
        Log.i(TAG, "deleteUser start");
        Call<ResponseBody> call = retrofitService.deleteUser(restApiToken);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.errorBody() != null) {
                    Log.e(TAG, "deleteUser fail: " + response.code() + ", " + response.message());
                } else {
                    Log.i(TAG, "deleteUser success");
                    Log.i(TAG, "response.code() = " + response.code());
                    // The try-with-resources closes the response body after it is read.
                    try (ResponseBody responseBody = response.body()) {
                        if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
                        String bodyString = responseBody.string();
                        Log.i(TAG, "bodyString = " + bodyString);
                    } catch (Exception e) {
                        Log.e(TAG, "onResponse: " + e.getMessage());
                    }
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "Failure call deleteUser : ", t);
            }
        });
    }

    /**
     * Gets a fresh REST token with the in-memory account credentials, wipes local state, and then
     * deletes the user on the main server. Unlike deleteDeviceHomeAccount, the wipe and delete
     * also run after an error response.
     */
    public void deleteTogethernessAccount() {
        // Uses Values.accessToken, accountId and samsungAccountClientId as they are in memory.
        // refreshRESTApiTokenAndRetried reads the same kind of credentials from preferences
        // instead.
        RestTokenRequest restTokenRequest = new RestTokenRequest(Values.accessToken, Values.accountId, Values.samsungAccountClientId);
        Log.i(TAG, "deleteTogethernessAccount: request = " + restTokenRequest.toString());
        Call<JsonElement> call = retrofitService.getRestAPIToken(restTokenRequest);
        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                Log.i(TAG, "deleteTogethernessAccount :" + response.toString());
                if (response.errorBody() != null) {
                    Log.e(TAG, "deleteTogethernessAccount fail: " + response.code() + ", " + response.message());
                    try {
                        String errByteString = response.errorBody().string();
                        Log.e(TAG, "deleteTogethernessAccount errStr: " + errByteString);
                    } catch (IOException e) {
                        Log.e(TAG, "deleteTogethernessAccount onResponse: " + e.getMessage());
                    }
                } else {
                    String restAPIToken = response.body().getAsString();
                    Values.restAPIToken = restAPIToken;
                    SharedPreferencesUtils.setParam(mContext, "rest_api_token", restAPIToken);

                    Log.i(TAG, "deleteTogethernessAccount success");
                }
                // Runs whether or not a new token was obtained. clearAll also wipes the token just
                // saved above, but Values.restAPIToken keeps it, so deleteUser below still
                // has a token: the fresh one on success, or whatever was in memory on error. A
                // network failure reaches onFailure and clears nothing.
                Values.myProfileId = null;
                SharedPreferencesUtils.clearAll(mContext);

                deleteUser(Values.restAPIToken, retrofitService);
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                Log.e(TAG, "Failure call registerDeviceForPush : " + t.toString());
            }
        });
    }

    /**
     * Runs the same token-then-delete sequence against the device-home server, with service id
     * "devicehome". Only a successful token response leads to deletion. No local state or
     * preference is cleared here, and the main REST token in Values is left alone.
     */
    public void deleteDeviceHomeAccount() {
        RestTokenRequest restTokenRequest = new RestTokenRequest(Values.accessToken, Values.accountId, Values.samsungAccountClientId);
        // The service id changes the token request so that the token is issued for the device-home
        // service rather than the default one.
        restTokenRequest.setServiceId("devicehome");
        Log.i(TAG, "deleteDeviceHomeAccount: request = " + restTokenRequest.toString());
        Call<JsonElement> call = deviceHomeRetrofit().getRestAPIToken(restTokenRequest);
        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                Log.i(TAG, "deleteDeviceHomeAccount :" + response.toString());
                if (response.errorBody() != null) {
                    Log.e(TAG, "deleteDeviceHomeAccount fail: " + response.code() + ", " + response.message());
                    try {
                        String errByteString = response.errorBody().string();
                        Log.e(TAG, "deleteDeviceHomeAccount errStr: " + errByteString);
                    } catch (IOException e) {
                        Log.e(TAG, "deleteDeviceHomeAccount onResponse: " + e.getMessage());
                    }
                } else {
                    String restAPIToken = response.body().getAsString();
                    // This token is passed straight to deleteUser and not stored, so it cannot
                    // replace Values.restAPIToken. A second client is built here for the delete.
                    deleteUser(restAPIToken, deviceHomeRetrofit());
                    Log.i(TAG, "deleteDeviceHomeAccount success");
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                Log.e(TAG, "Failure call registerDeviceForPush : " + t.toString());
            }
        });
    }


    /**
     * Fetches a notification and passes its raw JSON text to notifyPopUp. If the token has
     * expired, it asks for a new one and then runs refresh, or runs refreshSaToken when that token
     * request also fails. Other errors and network failures are only logged.
     */
    public void getNotification(String notificationId, Consumer<String> notifyPopUp, Runnable refresh, Runnable refreshSaToken) {
        Log.d(TAG, "getNotification start");
        // getNotification information using REST API
        Log.d(TAG, "getNotification: notificationId = " + notificationId);
        if (Values.restAPIToken == null || Values.restAPIToken.isEmpty()) {
            Values.restAPIToken = (String) SharedPreferencesUtils.getParam(mContext,  "rest_api_token",    "");
        }
        Call<ResponseBody> call = retrofitService.getNotification(Values.restAPIToken, notificationId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.errorBody() != null) {
                    Log.e(TAG, "getNotification fail: " + response.code() + ", " + response.message());
                    try {
                        String errByteString = response.errorBody().string();
                        Log.e(TAG, "getNotification errStr: " + errByteString);

                        // For example, status 400 with body TOKEN_EXPIRED starts a token refresh,
                        // while status 401 with the same body, or 400 with another body, is only
                        // logged.
                        if (errByteString.equals(ERR_STR_TOKEN_EXPIRED) && response.code() == 400) {
                            refreshRESTApiTokenAndRetried(refresh,refreshSaToken);
                        } else {
                            Log.e(TAG, "meeting is invalid, ignore the call");
                        }

                    } catch (IOException e) {
                        Log.e(TAG, "getNotification onResponse: " + e.getMessage());
                    }
                } else {
                    Log.i(TAG, "getNotification success");
                    try (ResponseBody responseBody = response.body()) {
                        if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
                        String bodyString = responseBody.string();
                        Log.i(TAG, "bodyString = " + bodyString);
                        // notifyPopUp may be null, in which case the body is only logged. The
                        // string is the unparsed response body.
                        if(notifyPopUp != null){
                            // notify popup page, if there is a function passed by
                            notifyPopUp.accept(bodyString);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "getNotification onResponse: " + e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "Failure call getNotification, notification is invalid : ", t);
            }
        });
    }

    /**
     * Asks whether the account is registered with the service. No REST token is sent, since this
     * runs before one may exist. The results are stored in Values.isSepUser (1 for not found, 2
     * for found) and, when the web view asked for the account token, reported to the web view.
     */
    public void getAccountStatus(String accountId) {
        Log.i(TAG, "getAccountStatus start");
        // getAccountStatus using REST API
        Log.i(TAG, "getAccountStatus: accountId = " + accountId);
        // Both fixed arguments are passed as the same literal string. The account id comes from
        // the caller.
        Call<ResponseBody> call = retrofitService.getAccountStatus("togetherness", "togetherness", accountId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.errorBody() != null) {
                    Log.e(TAG, "getAccountStatus fail: " + response.code() + ", " + response.message());
                    try {
                        String errByteString = response.errorBody().string();
                        Log.e(TAG, errByteString);

                        // Only an error body that is exactly NOT_FOUND sets isSepUser. Other error
                        // responses leave it unchanged.
                        if (errByteString.equals("NOT_FOUND")) {
                            Log.e(TAG, "getAccountStatus:  not found");
                            Values.isSepUser.set(1);

                            // On this path, requestSamsungAccountAccessTokenFromJs stays set. The
                            // web view is sent to the service page, but only if it exists.
                            if (Values.requestSamsungAccountAccessTokenFromJs.get()) {
                                Log.i(TAG, "Values.requestSamsungAccountAccessTokenFromJs true");
                                if(SEPViewerActivity.getWebView() != null) {
                                    SEPViewerActivity.getWebView().loadUrl("https://app.example#/ServiceDetail");
                                }
                            }
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "getAccountStatus: " + e.getMessage());
                    }
                } else {
                    try (ResponseBody responseBody = response.body()) {
                        if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
                        // Set before the JS flag is checked, so the web view, once called, can
                        // read isSepUser as 2.
                        Values.isSepUser.set(2);

                        if (Values.requestSamsungAccountAccessTokenFromJs.get()) {
                            Log.i(TAG, "Values.requestSamsungAccountAccessTokenFromJs true");
                            // Reset before the token is sent, so the web view gets the token once
                            // per request. Later successful status checks do not send it again.
                            Values.requestSamsungAccountAccessTokenFromJs.set(false);

                            // Return SS Access Token after User has successfully signed into Samsung Account
                            CommWithJS.onSSAAccessTokenResponse(SEPViewerActivity.getWebView(), Values.accessToken, Values.accountId, Values.samsungAccountClientId);
                        }

                        String bodyString = responseBody.string();
                        Log.i(TAG, "getAccountStatus success: " + bodyString);
                    } catch (Exception e) {
                        Log.e(TAG, "getAccountStatus Exception: " + e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "Failure call getAccountStatus : ", t);
            }
        });
    }

    /**
     * Uploads the phone book in chunks of at most Constant.MAX_PARTITION_SYNC_PHONE_BOOKS entries,
     * one request per chunk, all sent at once. It tells the web view once the last request has
     * finished, whether it succeeded or not. It uses Values.restAPIToken as set by
     * registerDeviceForPush.
     */
    public void syncPhoneBooks() {
        Log.d(TAG, "syncPhoneBooks start");
        // The country comes from the device's current locale configuration and is sent with every
        // chunk.
        String country_code = mContext.getResources().getConfiguration().locale.getCountry();
        List<List<PhoneBook>> splitPhoneBooks = Utils.splitList(Utils.getPhoneBooksToSync(mContext), Constant.MAX_PARTITION_SYNC_PHONE_BOOKS);
        // With nothing to sync, completion is reported at once, so the web view does not wait for
        // callbacks that will never come.
        if (splitPhoneBooks.isEmpty()) {
            Log.i(TAG, "syncPhoneBooks: splitPhoneBooks is empty");
            CommWithJS.onSyncPhoneBooksCompleted(SEPViewerActivity.getWebView());
            return;
        }
        // sum starts at the number of chunks. Each response or failure counts it down, and the one
        // that reaches 0 reports completion. For 3 chunks the callbacks take it 3 → 2 → 1 → 0, and only
        // the last reports.
        AtomicInteger sum = new AtomicInteger(splitPhoneBooks.size());
        for (int i = 0; i < splitPhoneBooks.size(); i++) {
            SyncPhoneBooksRequest syncPhoneBooksRequest = new SyncPhoneBooksRequest(country_code, splitPhoneBooks.get(i));
            Log.i(TAG, "syncPhoneBooks: index=" + i + ", syncPhoneBooksRequest=" + syncPhoneBooksRequest.toString());
            int finalI = i;
            // The requests run at the same time and can finish in any order. finalI only labels
            // the log lines and does not affect the order.
            Call<ResponseBody> call = retrofitService.syncPhoneBooks(Values.restAPIToken, syncPhoneBooksRequest);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.errorBody() != null) {
                        Log.e(TAG, "syncPhoneBooks fail: " + response.code() + ", " + response.message());
                    } else {
                        Log.i(TAG, "syncPhoneBooks success");
                    }
                    Log.i(TAG, "syncPhoneBooks success finalI" + finalI);
                    Log.i(TAG, "syncPhoneBooks success splitPhoneBooks.size()" + splitPhoneBooks.size());
                    Log.i(TAG, "onResponse: syncPhoneBooks sum=" + sum.get());
                    // Error responses count down as well, so completion means every chunk got an
                    // answer, not that every chunk succeeded.
                    if (sum.decrementAndGet() == 0) {
                        CommWithJS.onSyncPhoneBooksCompleted(SEPViewerActivity.getWebView());
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.e(TAG, "Failure call registerDevice : ", t);
                    // Network failures count down too. Without this, one failed chunk would stop
                    // the counter from reaching 0, and completion would never be reported.
                    if (sum.decrementAndGet() == 0) {
                        CommWithJS.onSyncPhoneBooksCompleted(SEPViewerActivity.getWebView());
                    }
                }
            });
        }
    }

    /**
     * Message.obtain takes a message from the platform's shared pool. The message goes to
     * mUIHandler, which has to be set through setmUIHandler before this is called.
     */
    public void sendUIMessage(int what) {
        Message msg = Message.obtain();
        msg.what = what;
        mUIHandler.sendMessage(msg);
    }

    public Context getmContext() {
        return mContext;
    }

    /**
     * The new context is used for later preference reads and writes and for getDeviceId.
     * retrofitService keeps the base URL read from the constructor's context.
     */
    public void setmContext(Context mContext) {
        this.mContext = mContext;
    }

    public Handler getmUIHandler() {
        return mUIHandler;
    }

    /**
     * Needed before sendUIMessage is called, since nothing else sets mUIHandler.
     */
    public void setmUIHandler(Handler mUIHandler) {
        this.mUIHandler = mUIHandler;
    }



}
