/*
 * Receives Firebase push messages for a video-calling app and turns them into incoming-call and
 * screen-share popups, missed-call notices, contact and mail updates for the web view, and logout.
 * onMessageReceived reads only a notification id from the push and fetches the full notification
 * through RetrofitEntity. handleMessageByNotificationType then routes it, and call requests pass
 * through checkNotificationMessage, a meeting lookup, an avatar load in loadImageAndMakeCall, and
 * finally popUpIncomingCall or popUpRequestMediaSharing. Call state lives in static fields of
 * Values (notifyId, incomingCallId, incomingCallMeetingId, workId, isPopUpInProgress, curBitmap),
 * where a notifyId of 0 reads as no call popup showing. When the fetch needs a new account token,
 * the service binds the account RequestService, and mSACallback replays the fetch stored in
 * mGetNotification once a token arrives.
 */
package com.samsung.connectime.app.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.msc.sa.aidl.ISACallback;
import com.msc.sa.aidl.ISAService;
import com.samsung.connectime.R;
import com.samsung.connectime.app.SEPViewerActivity;
import com.samsung.connectime.app.activity.VCIncomingCallActivity;
import com.samsung.connectime.app.bean.RingTimeOutWorker;
import com.samsung.connectime.app.bean.rest.request.RestTokenRequest;
import com.samsung.connectime.app.broadcast.IncomingCallRejectReceiver;
import com.samsung.connectime.app.service.RetrofitEntity;
import com.samsung.connectime.app.service.SEPMediaService;
import com.samsung.connectime.app.utils.AccountUtil;
import com.samsung.connectime.app.utils.CallUtils;
import com.samsung.connectime.app.utils.CommWithJS;
import com.samsung.connectime.app.utils.Constant;
import com.samsung.connectime.app.utils.SharedPreferencesUtils;
import com.samsung.connectime.app.utils.Values;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VCFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Notification type of a call invitation; it is also put into worker data and intent extras so
     * the receivers of those can tell a call from a screen-share request.
     */
    public static final String REQUEST_JOIN_MEETING = "REQUEST_JOIN_MEETING";
    /**
     * Notification type of a screen-share request, which gets a 20 s popup instead of the 30 s one
     * used for calls.
     */
    public static final String REQUEST_MEDIA_SHARING = "REQUEST_MEDIA_SHARING";
    private static final String TAG = VCFirebaseMessagingService.class.getSimpleName();
    public static String curLifecycle = "";
    /**
     * Overwritten with the body and title of any push that carries a notification payload.
     */
    private String contentBody = "This message takes some data";
    private String contentTitle = "I am title";
    /**
     * User ids for the current call, filled by saveUserInfo with the caller first and sent to the
     * media service as extra_user_id_list; it is cleared and refilled for each call, so a later
     * call replaces an earlier call's list.
     */
    private ArrayList<String> mUserIdList = new ArrayList<>();
    /**
     * Bound account service interface, set in onServiceConnected and set back to null in
     * onServiceDisconnected.
     */
    private ISAService mISAService;
    /**
     * mRegistrationCode identifies the callback registration with the account service and is
     * needed by requestAccessToken and unregisterCallback; mTimestamp is the call timestamp saved
     * by saveUserInfo.
     */
    private String mRegistrationCode, mTimestamp;
    /**
     * Fetch to replay after a token refresh; it is set for each message that needs a fetch, then
     * run once and cleared by onReceiveAccessToken. A second message arriving before the token
     * replaces the first message's runnable.
     */
    private Runnable mGetNotification;
    /**
     * Created in onCreate; every REST call in this class, from fetching notifications, meetings
     * and contacts to sending rejects and push registration, goes through it.
     */
    private RetrofitEntity retrofitEntity;

    @Override
    public void onCreate() {
        super.onCreate();
        retrofitEntity = new RetrofitEntity(this);
    }

    @Nullable
    @Override
    protected Intent getStartCommandIntent(Intent intent) {
        // A start from the reboot path is only logged; the intent goes on unchanged to
        // FirebaseMessagingService.
        String caller = intent.getStringExtra("caller");
        if (caller != null && caller.equals("RebootReceiver")) {
            Log.i(TAG, "Firebase of vc started");
        }
        return super.getStartCommandIntent(intent);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i(TAG, "FCM onMessageReceived From: " + remoteMessage.getFrom());

        // Acquire WakeLock...
        acquireWakeLock();

        // The wake lock is taken before this check, so it is held even when the message is dropped
        // for lack of a signed-in account; its own timeout ends it.
        if(!AccountUtil.isSamsungAccountSigned(getApplicationContext())) {
            Log.i(TAG, "isSamsungAccountSigned false");
            return;
        }
        Log.i(TAG, "samsung account already login");
        // Messages without a data payload skip straight to the notification-payload check at the
        // end.
        if (remoteMessage.getData().size() > 0) {
            ArrayMap<String, String> map = (ArrayMap<String, String>) remoteMessage.getData();
            // Only the first value of the data map is used; it must be a JSON object carrying id
            // and notification, and a value that is not JSON ends in the catch below.
            final String message = map.valueAt(0);
            Log.i(TAG, "onMessageReceived: message" + message);

            try {
                JSONObject messageJson = new JSONObject(message);
                String id = messageJson.optString("id");
                String notification = messageJson.optString("notification");
                Log.i(TAG, "onMessageReceived: id = " + id + ", notificationType = " + notification);
                // GROUP_UPDATED is ignored and USER_DELETED is handled from the push alone; every
                // other type needs the full notification fetched by its id.
                if ("GROUP_UPDATED".equals(notification)) {
                    return;
                } else if ("USER_DELETED".equals(notification)) { //logout
                    Log.i(TAG, "Values.isSepUser = " + Values.isSepUser.get());
                    // Only when isSepUser equals 2 is the viewer activity asked to exit via the
                    // extra_exit flag; NEW_TASK is required because a service has no task of its
                    // own to start an activity in.
                    if (Values.isSepUser.get() == 2) {
                        Intent intent = new Intent(this, SEPViewerActivity.class);
                        intent.putExtra("extra_exit", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    return;
                } else {
                    // Prepared before the fetch so onReceiveAccessToken can replay it after a
                    // token refresh; it unbinds the account service first, then fetches again with
                    // a single retry and no further refresh path.
                    mGetNotification = new Runnable() {
                        @Override
                        public void run() {
                            unbindService(mServiceConnection);
                            retrofitEntity.getNotification(id,
                                    mMessage -> VCFirebaseMessagingService.this.handleMessageByNotificationType(mMessage),
                                    () -> retrofitEntity.getNotification(id,
                                            mMessage -> VCFirebaseMessagingService.this.handleMessageByNotificationType(mMessage),
                                            null, null),
                                    null);

                        }
                    };
                    // Arguments after the id are a handler for the fetched JSON, a callback that
                    // repeats the fetch once with no callbacks of its own, and a callback that
                    // binds the account RequestService to obtain a new token; RetrofitEntity
                    // decides which of the two callbacks runs and when.
                    retrofitEntity.getNotification(id,
                            messsage -> {
                                Log.i(TAG, "getNotification accept :" + messsage);
                                VCFirebaseMessagingService.this.handleMessageByNotificationType(messsage);
                            },
                            () -> retrofitEntity.getNotification(id,
                                    messsage -> VCFirebaseMessagingService.this.handleMessageByNotificationType(messsage),
                                    null, null),
                            () -> {
                                Intent intent = new Intent();
                                intent.setAction("com.msc.action.samsungaccount.REQUEST_SERVICE");
                                intent.setClassName("com.osp.app.signin", "com.msc.sa.service.RequestService");
                                Log.d(TAG, "refresh run: access token present = " + (Values.accessToken != null));
                                // Binding leads to onServiceConnected, which requests a token; the
                                // reply in mSACallback then runs mGetNotification.
                                bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
                            });
                }
            } catch (Exception e) {
                // Any failure while parsing or dispatching is only logged and the push is dropped.
                Log.e(TAG, e.toString());
            }
        }

        // Reached only when the data path did not return early, so not after GROUP_UPDATED or
        // USER_DELETED; the body and title are just stored.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            contentBody = remoteMessage.getNotification().getBody();
            contentTitle = remoteMessage.getNotification().getTitle();
        }
    }

    /**
     * Routes a fetched notification: contact and mail updates go to the web view, and every other
     * type goes to checkNotificationMessage, which parses the same string again.
     */
    private void handleMessageByNotificationType(String message) {
        Log.i(TAG, "handleMessageByNotificationType: " + message);
        try {
            JSONObject messageJson = new JSONObject(message);
            String notification = messageJson.optString("notification");
            if ("CONTACT_UPDATED".equals(notification)) { //contact updated
                onContactUpdatedChanged(message);
            } else if ("MAIL_RECEIVED".equals(notification)) {
                onMailReceived(message);
            } else {
                checkNotificationMessage(message);
            }
        } catch (JSONException e) {
            Log.e(TAG, "handleMessageByNotificationType: " + e);
        }
    }

    /**
     * Decides what a fetched notification does to the call state, reading sender.profile.account,
     * recipient, meeting and meeting.metadata from the JSON. Join and screen-share requests may be
     * rejected or shown; "Ended" for the meeting now ringing closes the popup and records a missed
     * call; other types close the popup when their extra.notificationId matches the current
     * incoming call.
     */
    private void checkNotificationMessage(String message) {
        Log.i(TAG, "checkNotificationMessage :" + message);

        try {
            JSONObject messageJson = new JSONObject(message);
            String id = messageJson.optString("id");
            String notificationType = messageJson.optString("notification");
            Log.i(TAG, "checkNotificationMessage: id = " + id + ", notificationType = " + notificationType);
            String callerId = messageJson.optJSONObject("sender").optString("userId");
            String timestamp = messageJson.optString("timestamp");
            String recipientId = messageJson.optJSONObject("recipient").optString("userId");

            JSONObject account = messageJson.optJSONObject("sender").optJSONObject("profile").optJSONObject("account");

            JSONObject meetingJson = messageJson.optJSONObject("meeting");
            String meetingId = meetingJson.optString("meetingId");
            // isDeviceCall defaults to false and deviceId to empty; the device id is forwarded
            // below only when isDeviceCall is true, otherwise "" is passed on.
            final Boolean isDeviceCall = messageJson.optJSONObject("meeting").optJSONObject("metadata").optBoolean("isDeviceCall", false);
            final String deviceId = messageJson.optJSONObject("meeting").optJSONObject("metadata").optString("deviceId", "");

            // Upper-cased primary locale language, for example ZH or KO, which getNameByLanguage
            // uses to order family and given names.
            String systemLanguage = getResources().getConfiguration().getLocales().get(0).getLanguage().toUpperCase();
            Log.i(TAG, "system language : " + systemLanguage);

            Log.i(TAG, "checkNotificationMessage: Values.notifyId = " + Values.notifyId + ", Values.loginState = " + Values.loginState);
            Log.i(TAG, "checkNotificationMessage: Values.incomingCallId = " + Values.incomingCallId);


            if (notificationType.equals(REQUEST_JOIN_MEETING)) { //Incoming Call
                // A call counts as showing when incomingCallId is set and notifyId is non-zero, or
                // while a popup is being prepared, and a further invitation is then always
                // rejected. A non-zero notifyId with a null incomingCallId and no popup in
                // progress matches neither branch, so the message is dropped.
                if (((Values.incomingCallId != null) && !(Values.notifyId == 0)) || Values.isPopUpInProgress.get()) {
                    //if incoming call showed (also in the progress of popup showing), send reject to MVS
                    JSONObject extra = messageJson.optJSONObject("extra");
                    // If this invitation carries the id of the call already showing, the local
                    // popup, worker and ringtone are closed without a missed-call mark; the reject
                    // below is still sent either way.
                    if (extra != null && extra.has("notificationId") && extra.optString("notificationId").equals(Values.incomingCallId)) {
                        closeNotificationAndWorker(VCFirebaseMessagingService.this, Values.notifyId, Values.workId, false);
                        Log.i(TAG, "Close a incoming call, cause other devices has accepted");
                    }
                    retrofitEntity.replyToReject(id, "Reject");
                } else if (Values.notifyId == 0) {
                    Log.i(TAG, "curLifecycle = " + curLifecycle);
                    String callerName = getNameByLanguage(account.optString("familyName"), account.optString("givenName"), account.optString("username"), systemLanguage);
                    String callerAvatar = account.optString("picture");
                    Values.incomingCallMeetingId = meetingId;
                    // While a call is loading or the web view's route contains Incall, the
                    // invitation is rejected and recorded as a missed call caused by the
                    // interruption instead of ringing.
                    if (Values.isCallLoading || (Values.curUrl != null && Values.curUrl.contains("Incall"))) {
                        Log.i(TAG, "Ignored a incoming call, cause route is Incall");
                        retrofitEntity.replyToReject(id, "Reject");
                        CallUtils.showMissedCallByInterruption(this,
                                callerName,
                                getResources().getString(R.string.MAPP_SID_VC_CDDEC_MISSED_CALL),
                                callerId,
                                callerAvatar,
                                isDeviceCall ? deviceId : "");
                        return;
                    }

                    // A missing attendees array is tolerated: it stays null, the name list stays
                    // empty and saveUserInfo records only the caller.
                    JSONArray attendees = null;
                    try {
                        attendees = messageJson.getJSONArray("attendees");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    ArrayList<String> targetList = new ArrayList<>();
                    // Display names of the other attendees, always given name first regardless of
                    // language, built only for group calls with more than one attendee; the
                    // signed-in account is skipped by comparing userId with Values.accountId.
                    if (attendees != null && attendees.length() > 1) {
                        for (int i = 0; i < attendees.length(); i++) {
                            JSONObject attendee = attendees.optJSONObject(i);
                            if (!attendee.optString("userId").equals(Values.accountId)) {
                                JSONObject attendeeAccount = attendee.optJSONObject("profile").optJSONObject("account");
                                targetList.add(attendeeAccount.optString("givenName") + " " + attendeeAccount.optString("familyName"));
                            }
                        }
                    }

                    // Caller and attendee ids and the timestamp are recorded for the ringtone
                    // service before anything is shown.
                    saveUserInfo(callerId, timestamp, recipientId, attendees);
                    // Set before the asynchronous meeting lookup and avatar load so invitations
                    // arriving meanwhile are rejected by the first branch; popUpIncomingCall
                    // clears it.
                    Values.isPopUpInProgress.set(true);
                    // The popup is built only from getMeeting's completion callback, with the
                    // message JSON and the chosen device id carried through.
                    retrofitEntity.getMeeting(meetingId,
                            () -> loadImageAndMakeCall(callerAvatar, id, meetingId, callerName, targetList, callerId, REQUEST_JOIN_MEETING,
                                    messageJson.toString(), isDeviceCall ? deviceId : "")
                    );

                }
            } else if (notificationType.equals(REQUEST_MEDIA_SHARING)) {
                Log.i(TAG, "REQUEST_MEDIA_SHARINGis coming");
                // Unlike join requests, a screen-share request is not checked against notifyId; it
                // is rejected while a popup is being prepared, a call is loading, or the route is
                // in a call or a screen share.
                if (Values.isPopUpInProgress.get()
                        || Values.isCallLoading
                        || (Values.curUrl != null && (Values.curUrl.contains("Incall") || Values.curUrl.contains("InScreenShare")))) {
                    Log.i(TAG, "Ignored a incoming call REQUEST_MEDIA_SHARING,cause route is Incall or InScreenShare");
                    retrofitEntity.replyToReject(id, "Reject");
                } else {
                    String callerName = getNameByLanguage(account.optString("familyName"), account.optString("givenName"), account.optString("username"), systemLanguage);
                    String callerAvatar = account.optString("picture");
                    Values.incomingCallMeetingId = meetingId;
                    // An empty attendee list is passed, and saveUserInfo is not called for
                    // screen-share requests.
                    retrofitEntity.getMeeting(meetingId,
                            () -> loadImageAndMakeCall(callerAvatar, id, meetingId, callerName, new ArrayList<>(), callerId, REQUEST_MEDIA_SHARING,
                                    messageJson.toString(), isDeviceCall ? deviceId : ""));
                }
            } else if (notificationType.equals("Ended") && Values.incomingCallMeetingId != null && Values.incomingCallMeetingId.equals(meetingId)) { //Remote party left
                // Closed with the missed-call flag set for the media service; the missed-call
                // entry is shown only once getContact has run the handler, whose strange-call flag
                // it reads.
                if (Values.notifyId != 0) { //if incoming call showed, close it.
                    closeNotificationAndWorker(VCFirebaseMessagingService.this, Values.notifyId, Values.workId, true);
                    String callerName = getNameByLanguage(account.optString("familyName"), account.optString("givenName"), account.optString("username"), systemLanguage);
                    String callerAvatar = account.optString("picture", "");
                    retrofitEntity.getContact(callerId, new handleStrangeCall() {
                        @Override
                        public void run() {
                            CallUtils.showMissedCall(VCFirebaseMessagingService.this,
                                    callerName,
                                    getResources().getString(R.string.MAPP_SID_VC_CDDEC_MISSED_CALL),
                                    callerId,
                                    callerAvatar,
                                    isStrangeCall(),
                                    isDeviceCall ? deviceId : ""
                            );
                        }
                    });
                }
                // Cleared whether or not a popup was showing, so a later Ended for the same
                // meeting no longer matches this branch.
                Values.incomingCallMeetingId = null;
                Values.incomingCallId = null;
                // The recent-calls list is refreshed by posting to the web view so the call runs
                // on its UI thread; without an open viewer web view nothing is refreshed.
                if (SEPViewerActivity.getWebView() != null) {
                    SEPViewerActivity.getWebView().post(() -> CommWithJS.refreshRecent(SEPViewerActivity.getWebView()));
                }
                Log.i(TAG, "Close a incoming call, cause sender has left");
            } else {
                Log.d(TAG, "else notificationType : " + notificationType);
                // Any other type closes the local popup only if extra.notificationId names the
                // call ringing now, as happens when another device accepted it.
                JSONObject extra = messageJson.optJSONObject("extra");
                if (extra != null && extra.has("notificationId") && extra.optString("notificationId").equals(Values.incomingCallId)) {
                    //if incoming call showed, close it.
                    closeNotificationAndWorker(VCFirebaseMessagingService.this, Values.notifyId, Values.workId, false);
                    Values.incomingCallId = null;
                    Log.i(TAG, "Close a incoming call, cause other devices has accepted");
                }
                Log.i(TAG, "Ignored a incoming call, else notificationType");
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    private void onContactUpdatedChanged(String message) {
        Log.i(TAG, "onContactUpdatedChanged: " + message);
        try {
            // Expects extra.contacts to be a JSON array; it reaches the web view as JSON text.
            JSONArray contactsJson = new JSONObject(message).optJSONObject("extra").optJSONArray("contacts");
            String contacts = contactsJson.toString();

            if (SEPViewerActivity.getWebView() != null) {
                // WebView methods have to run on the UI thread, hence the post; with no viewer
                // open the update is dropped.
                SEPViewerActivity.getWebView().post(() ->
                        CommWithJS.onContactUpdated(SEPViewerActivity.getWebView(), contacts)
                );
            }
        } catch (JSONException e) {
            Log.e(TAG, "onContactUpdatedChanged: " + e);
        }
    }

    /**
     * The whole notification JSON is forwarded as text; parsing it first only rejects text that is
     * not a JSON object.
     */
    private void onMailReceived(String message) {
        Log.i(TAG, "onMailReceived: " + message);
        try {
            JSONObject json = new JSONObject(message);

            if (SEPViewerActivity.getWebView() != null) {
                SEPViewerActivity.getWebView().post(() ->
                        CommWithJS.onMailReceived(SEPViewerActivity.getWebView(), json.toString())
                );
            }
        } catch (JSONException e) {
            Log.e(TAG, "onMailReceived: " + e);
        }
    }

    /**
     * Builds mUserIdList as the caller followed by every attendee whose id differs from the
     * recipient, but only when there is more than one attendee. Entries are not de-duplicated:
     * caller A, recipient B and attendees [A, B, C] give [A, A, C].
     */
    private void saveUserInfo(String callerId, String timestamp, String recipientUserId, JSONArray attendees) {
        mUserIdList.clear();
        mUserIdList.add(callerId);
        this.mTimestamp = timestamp;
        if (attendees != null && attendees.length() > 1) {
            for (int i = 0; i < attendees.length(); i++) {
                String userId = attendees.optJSONObject(i).optString("userId");
                if (!userId.equals(recipientUserId))
                    mUserIdList.add(userId);
            }
        }
        Log.d(TAG, "mUserIdList: " + mUserIdList.toString());
    }


    @Override
    public void onDeletedMessages() { //firebase can't deliver messages from server as you wish
        Log.i(TAG, "some messages has been deleted!!!!!!!!!!!!!!!!");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy: ");
    }

    @Override
    public void onNewToken(@NonNull String vcToken) {
        Log.i(TAG, "onNewToken Token received");
        Values.fcmToken = vcToken;
        String restApi = (String) SharedPreferencesUtils.getParam(VCFirebaseMessagingService.this, "rest_api_token", "");
        if (restApi != "") {
            Log.i(TAG, "onNewToken: trying to register rest api again");
            // Unregister is issued before register, but both are asynchronous calls started back
            // to back, so their completion order is up to RetrofitEntity.
            retrofitEntity.unregisterDevice();

            String sAToken = (String) SharedPreferencesUtils.getParam(VCFirebaseMessagingService.this, "sa_token", "");
            String sAUserId = (String) SharedPreferencesUtils.getParam(VCFirebaseMessagingService.this, "sa_user_id", "");
            String sAClientId = (String) SharedPreferencesUtils.getParam(VCFirebaseMessagingService.this, "sa_client_id", "");

            retrofitEntity.registerDeviceForPush(new RestTokenRequest(sAToken, sAUserId, sAClientId));
        }
    }

    /**
     * Loads the caller avatar as a round bitmap and then opens the matching popup; the popup is
     * shown whether the load succeeds or fails, with Values.curBitmap holding the bitmap or null.
     * Join requests first go through getContact so popUpIncomingCall receives the strange-call
     * flag; screen-share requests go straight to popUpRequestMediaSharing, and any other type
     * shows nothing.
     */
    private void loadImageAndMakeCall(String targetPhotoURL, String id, String meetingId, String caller_name, ArrayList<String> targetList,
                                      String callerId, String notificateType, String message, String deviceId) {
        Log.d(TAG, "loadImageAndMakeCall: ");
        // DATA caches the downloaded original, so the round transform runs again on each load; a
        // divisor of 2 turns a square avatar into a circle.
        RequestOptions options = new RequestOptions().signature(new ObjectKey(""))
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .transform(new GlideRoundTransform(getApplicationContext(), 2));

        Glide.with(getApplicationContext()).asBitmap().load(targetPhotoURL)
                .apply(options)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        Log.e(TAG, "onLoadFailed");
                        Values.curBitmap = null;
                        if (notificateType.equals(REQUEST_MEDIA_SHARING)) {
                            popUpRequestMediaSharing(id, meetingId, caller_name, targetPhotoURL, targetList, callerId, message, deviceId);
                        } else if (notificateType.equals(REQUEST_JOIN_MEETING)) {
                            retrofitEntity.getContact(callerId, new handleStrangeCall() {
                                @Override
                                public void run() {
                                    popUpIncomingCall(id, meetingId, caller_name, targetPhotoURL, targetList, callerId, isStrangeCall(), deviceId);
                                }
                            });
                        }

                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                }).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                Log.i(TAG, "onResourceReady");
                // Shared through Values because both popup methods read the avatar from there
                // rather than taking it as an argument.
                Values.curBitmap = resource;
                if (notificateType.equals(REQUEST_MEDIA_SHARING)) {
                    popUpRequestMediaSharing(id, meetingId, caller_name, targetPhotoURL, targetList, callerId, message, deviceId);
                } else if (notificateType.equals(REQUEST_JOIN_MEETING)) {
                    retrofitEntity.getContact(callerId, new handleStrangeCall() {
                        @Override
                        public void run() {
                            popUpIncomingCall(id, meetingId, caller_name, targetPhotoURL, targetList, callerId, isStrangeCall(), deviceId);
                        }
                    });
                }
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        });
    }

    /**
     * Runnable that carries a strange-call flag, false by default. getContact receives it, and the
     * popup code inside run() reads isStrangeCall(), so the flag holds whatever setStrangeCall was
     * given before run was invoked.
     */
    public class handleStrangeCall implements Runnable {
        private boolean isStrangeCall = false;

        public boolean isStrangeCall() {
            return isStrangeCall;
        }

        public void setStrangeCall(boolean strangeCall) {
            isStrangeCall = strangeCall;
        }

        @Override
        public void run() {
        }
    }


    /**
     * Shows a call popup and starts its ring timeout. The call is stored in Values and
     * isPopUpInProgress is cleared before checking whether notifications may appear, so the call
     * counts as showing for checkNotificationMessage even when nothing ends up displayed.
     */
    public void popUpIncomingCall(String mId, String mMeetingId, String callerName, String callerAvatar, ArrayList<String> attendees,
                                  String callerId, boolean isStrangeCall, String deviceId) {
        Resources resources = getResources();
        // Casting milliseconds to int keeps only the low 32 bits, so the id can be negative; a
        // value of exactly 0 would read as no call in checkNotificationMessage.
        int notifyId = (int) System.currentTimeMillis();
        Values.notifyId = notifyId;
        Values.incomingCallId = mId;
        Values.incomingCallMeetingId = mMeetingId;
        Values.isPopUpInProgress.set(false);

        String room_id_name = resources.getString(R.string.incoming_call_extra_name_room_id);
        String caller_name_name = resources.getString(R.string.incoming_call_extra_name_caller_name);
        String caller_avatar_name = resources.getString(R.string.incoming_call_extra_name_caller_avatar);
        String extra_name = resources.getString(R.string.incoming_call_extra_name);
        String id_name = resources.getString(R.string.incoming_call_extra_name_id);
        String attendees_name = resources.getString(R.string.incoming_call_extra_name_attendees);
        String notify_id_name = resources.getString(R.string.incoming_call_extra_name_notify_Id);
        String work_id_name = resources.getString(R.string.incoming_call_extra_name_work_Id);
        String channel_id_name = resources.getString(R.string.incoming_call_notification_channel_id);
        String channel_name_name = resources.getString(R.string.incoming_call_notification_channel_name);

        String[] att_array = attendees.toArray(new String[attendees.size()]);
        // RingTimeOutWorker runs after 30 s, matching the notification timeout, and receives the
        // same call data the popup carries, including the strange-call flag and device id.
        OneTimeWorkRequest ringTimeOutWorkRequest = new OneTimeWorkRequest.Builder(RingTimeOutWorker.class)
                .setInitialDelay(30L, TimeUnit.SECONDS)
                .setInputData(new Data.Builder()
                        .putString("id", mId)
                        .putString("caller_name", callerName)
                        .put("notify_id", notifyId)
                        .put("senderId", callerId)
                        .put("caller_avatar", callerAvatar)
                        .put("notificationType", REQUEST_JOIN_MEETING)
                        .put("isStrangeCall", isStrangeCall)
                        .put("caller_deviceId", deviceId)
                        .putStringArray("attendees", att_array)
                        .build())
                .build();
        // The work id is stored in Values so closeNotificationAndWorker can pass it to CallUtils
        // when the call ends before the timeout.
        WorkManager.getInstance(this).beginWith(ringTimeOutWorkRequest).enqueue();
        UUID workId = ringTimeOutWorkRequest.getId();
        Values.workId = workId;

        // Base intent holding every extra; the full-screen, accept and reject intents copy it with
        // putExtras and add their own clickAction. Most extra keys come from string resources, so
        // readers must look them up with the same resources.
        Intent intent = new Intent();
        intent.putExtra(id_name, mId);
        intent.putExtra(room_id_name, mMeetingId);
        intent.putExtra(caller_name_name, callerName);
        intent.putExtra(caller_avatar_name, callerAvatar);
        intent.putExtra("isStrangeCall", isStrangeCall);
        intent.putExtra("senderId", callerId);
        intent.putStringArrayListExtra(attendees_name, attendees);
        intent.putExtra(work_id_name, workId);
        intent.putExtra(notify_id_name, notifyId);
        intent.putExtra(extra_name, true);
        intent.putExtra("uptime_millis", SystemClock.uptimeMillis());
        intent.putExtra("notificationType", REQUEST_JOIN_MEETING);
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        Log.i(TAG, "ringerMode = " + ringerMode);

        // Read with a default of 0, so a missing setting counts as vibration off.
        int vibrateWhenRinging = Settings.System.getInt(getContentResolver(), "vibrate_when_ringing", 0);
        Log.i(TAG, "vibrateWhenRinging = " + vibrateWhenRinging);

        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        boolean areNotificationsEnabled = notificationManagerCompat.areNotificationsEnabled();
        Log.i(TAG, "areNotificationsEnabled = " + areNotificationsEnabled);
        boolean allowIncomingCall = true;
        // Notifications may be on overall while only the call channel is blocked; that channel is
        // found by its display name, and an importance of IMPORTANCE_NONE marks it blocked, which
        // sets allowIncomingCall to false.
        for (NotificationChannel channel : notificationManager.getNotificationChannels()) {
            if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                Log.d(TAG, "NotificationManager.IMPORTANCE_NONE: " + channel.getId() + ", " + channel.getName());
                if (channel_name_name.equals(channel.getName())) {
                    allowIncomingCall = false;
                    break;
                }
            }
        }

        Log.i(TAG, "allowIncomingCall = " + allowIncomingCall);
        if (areNotificationsEnabled && allowIncomingCall) {
            Intent fullScreenIntent = new Intent(this, VCIncomingCallActivity.class);
            fullScreenIntent.putExtras(intent);
            fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Intent fullIntent_OK = new Intent(this, SEPViewerActivity.class);
            fullIntent_OK.putExtras(intent);
            fullIntent_OK.putExtra("clickAction", "Accept");
            // With FLAG_UPDATE_CURRENT and a fixed request code, each new call updates the extras
            // of the previous call's pending intent instead of making another; the separate
            // request codes keep accept, full screen and reject apart.
            PendingIntent acceptPending = PendingIntent.getActivity(this, Constant.INT_101_REQUEST_CODE_PENDING_INTENT, fullIntent_OK, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

            Intent intentReject = new Intent(this, IncomingCallRejectReceiver.class);
            intentReject.setAction(resources.getString(R.string.incoming_call_action_reject));
            intentReject.setPackage(getPackageName());
            intentReject.putExtras(intent);
            intentReject.putExtra("clickAction", "Reject");
            PendingIntent rejectPending = PendingIntent.getBroadcast(this, 0, intentReject, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

            // Android keeps the sound and vibration of an existing channel with the same id, so
            // the sound chosen below takes effect only when the channel is first created, although
            // createNotificationChannel is called again each time.
            NotificationChannel notificationChannel = new NotificationChannel(channel_id_name, channel_name_name, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setShowBadge(false);

            // set ringtone
            if (ringerMode == AudioManager.RINGER_MODE_NORMAL && vibrateWhenRinging == 0) {
                // Normal ringer with vibrate-on-ring off: the channel stays silent and the media
                // service plays the ringtone. Any other combination: the channel plays the bundled
                // ringtone with vibration, the notification repeats it, and the service is told
                // WITHOUT_RINGTONE, so only one of the two sounds plays.
                notificationChannel.setSound(null, null);
            } else {
                AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .build();
                // An android.resource URI built from the package name and the raw resource id, the
                // form a channel needs to refer to a sound bundled in the app.
                String RINGTONE_URI = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + R.raw.my_call_incoming_connecti_me;
                notificationChannel.setSound(Uri.parse(RINGTONE_URI), audioAttributes);
                notificationChannel.enableVibration(true);
            }

            PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(this, Constant.INT_102_REQUEST_CODE_PENDING_INTENT, fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            Bitmap bitmap;
            // An avatar of "null" (JSON null read through optString) or "" uses the default
            // picture; otherwise the bitmap from loadImageAndMakeCall is used, which is null after
            // a failed load and then leaves no large icon.
            if (!callerAvatar.equals("null") && !callerAvatar.equals("")) {
                bitmap = Values.curBitmap;
            } else {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.account_profile_thumb_5);
            }

            // The full-screen intent together with CATEGORY_CALL and maximum priority lets the
            // call screen open directly when the device is locked; the 30 s timeout removes the
            // notification in step with the worker's delay.
            Notification mynotification = new NotificationCompat.Builder(this, channel_id_name)
                    .setSmallIcon(R.drawable.connectime_appicon)
                    .setContentTitle(callerName)
                    .setContentText(getResources().getText(R.string.COM_TV_SID_VC_CCAUG_INCOMING_CALL))
                    .setLargeIcon(bitmap)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setFullScreenIntent(fullScreenPendingIntent, true)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(null))   // StandardLayout을 가지고와서
                    .setOnlyAlertOnce(true) // so when data is updated don't make sound and alert in android 8.0 and above again
                    .setOngoing(true)
                    .setTimeoutAfter(30 * 1000)
                    .setColorized(true)
                    .addAction(new NotificationCompat.Action(0, resources.getString(R.string.COM_TV_SID_VOICE_DECLINE), rejectPending))
                    .addAction(new NotificationCompat.Action(0, resources.getString(R.string.COM_TV_SID_VC_CCAUG_ANSWER), acceptPending))
                    .build();
            if (ringerMode == AudioManager.RINGER_MODE_NORMAL && vibrateWhenRinging == 0) {
                Log.d(TAG, "do nothing");
            } else {
                // FLAG_INSISTENT repeats the channel sound until the notification is cancelled or
                // opened; it is skipped when the channel is silent and the service rings instead.
                mynotification.flags |= Notification.FLAG_INSISTENT;
            }

            // The channel has to exist before notify, or on Android 8 and later the notification
            // is not posted.
            notificationManager.createNotificationChannel(notificationChannel);
            notificationManager.notify(notifyId, mynotification);

            Log.i(TAG, "popUpIncomingCall: popup success");
            // start media service
            Intent serviceIntent = new Intent(VCFirebaseMessagingService.this, SEPMediaService.class);
            if (ringerMode == AudioManager.RINGER_MODE_NORMAL && vibrateWhenRinging == 0) {
                serviceIntent.setAction("com.samsung.connectime.action.PLAY_RINGTONE");
            } else {
                serviceIntent.setAction("com.samsung.connectime.action.WITHOUT_RINGTONE");
            }
            // These are the fields filled by saveUserInfo for this call, not the local timestamp
            // in checkNotificationMessage.
            serviceIntent.putExtra("extra_timestamp", mTimestamp);
            serviceIntent.putExtra("extra_user_id_list", mUserIdList.toArray(new String[0]));
            try {
                // startService can throw on newer Android versions when the app is not allowed to
                // start a background service; the error is logged and the popup stays up without
                // the service.
                startService(serviceIntent);
            } catch (Exception e) {
                Log.e(TAG, "startService error=" + e.getMessage());
            }
        } else {
            Log.i(TAG, "areNotificationsEnabled = false");
            // With notifications or the call channel blocked, only a foreground app (curLifecycle
            // "onResume") gets the call screen, started directly, and the ringtone then always
            // plays through the service; otherwise nothing is shown, though the timeout worker and
            // Values state remain set.
            if (curLifecycle.equals("onResume")) {
                Log.i(TAG, "app is foreground");
                Intent fullScreenIntent = new Intent(this, VCIncomingCallActivity.class);
                fullScreenIntent.putExtras(intent);
                fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(fullScreenIntent);


                // start media service
                Intent serviceIntent = new Intent(VCFirebaseMessagingService.this, SEPMediaService.class);
                serviceIntent.setAction("com.samsung.connectime.action.PLAY_RINGTONE");
                serviceIntent.putExtra("extra_timestamp", mTimestamp);
                serviceIntent.putExtra("extra_user_id_list", mUserIdList.toArray(new String[0]));
                try {
                    startService(serviceIntent);
                } catch (Exception e) {
                    Log.e(TAG, "startService error=" + e.getMessage());
                }
            }
        }
    }

    /**
     * Screen-share counterpart of popUpIncomingCall with a 20 s timeout and the raw message JSON
     * in the extras. It has no full-screen intent and starts no media service, always sets
     * FLAG_INSISTENT, and shows nothing at all when notifications or the call channel are blocked.
     */
    public void popUpRequestMediaSharing(String mId, String mMeetingId, String callerName, String callerAvatar,
                                         ArrayList<String> attendees, String callerId, String message, String deviceId) {
        Resources resources = getResources();
        // Seconds rather than milliseconds, cast to int; with incomingCallId also set, this
        // non-zero id makes join invitations be rejected while the request shows.
        int notifyId = (int) (System.currentTimeMillis() / 1000L);
        Values.notifyId = notifyId;
        Values.incomingCallId = mId;
        Values.incomingCallMeetingId = mMeetingId;
        Values.isPopUpInProgress.set(false);

        String room_id_name = resources.getString(R.string.incoming_call_extra_name_room_id);
        String caller_name_name = resources.getString(R.string.incoming_call_extra_name_caller_name);
        String caller_avatar_name = resources.getString(R.string.incoming_call_extra_name_caller_avatar);
        String extra_name = resources.getString(R.string.incoming_call_extra_name);
        String id_name = resources.getString(R.string.incoming_call_extra_name_id);
        String attendees_name = resources.getString(R.string.incoming_call_extra_name_attendees);
        String notify_id_name = resources.getString(R.string.incoming_call_extra_name_notify_Id);
        String work_id_name = resources.getString(R.string.incoming_call_extra_name_work_Id);
        String channel_id_name = resources.getString(R.string.incoming_call_notification_channel_id);
        String channel_name_name = resources.getString(R.string.incoming_call_notification_channel_name);

        String[] att_array = attendees.toArray(new String[attendees.size()]);
        OneTimeWorkRequest ringTimeOutWorkRequest = new OneTimeWorkRequest.Builder(RingTimeOutWorker.class)
                .setInitialDelay(20L, TimeUnit.SECONDS)
                .setInputData(new Data.Builder()
                        .putString("id", mId)
                        .putString("caller_name", callerName)
                        .put("notify_id", notifyId)
                        .put("senderId", callerId)
                        .put("caller_avatar", callerAvatar)
                        .put("caller_deviceId", deviceId)
                        .put("notificationType", REQUEST_MEDIA_SHARING)
                        .putStringArray("attendees", att_array)
                        .build())
                .build();
        WorkManager.getInstance(this).beginWith(ringTimeOutWorkRequest).enqueue();
        UUID workId = ringTimeOutWorkRequest.getId();
        Values.workId = workId;

        Intent intent = new Intent();
        intent.putExtra(id_name, mId);
        intent.putExtra(room_id_name, mMeetingId);
        intent.putExtra(caller_name_name, callerName);
        intent.putExtra(caller_avatar_name, callerAvatar);
        intent.putExtra("senderId", callerId);
        intent.putStringArrayListExtra(attendees_name, attendees);
        intent.putExtra(work_id_name, workId);
        intent.putExtra(notify_id_name, notifyId);
        intent.putExtra(extra_name, true);
        intent.putExtra("uptime_millis", SystemClock.uptimeMillis());
        intent.putExtra("notificationType", REQUEST_MEDIA_SHARING);
        intent.putExtra("message", message);
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        boolean areNotificationsEnabled = notificationManagerCompat.areNotificationsEnabled();
        Log.i(TAG, "areNotificationsEnabled = " + areNotificationsEnabled);
        boolean allowRequestMediaSharing = true;
        for (NotificationChannel channel : notificationManager.getNotificationChannels()) {
            if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                Log.d(TAG, "NotificationManager.IMPORTANCE_NONE: " + channel.getId() + ", " + channel.getName());
                if (channel_name_name.equals(channel.getName())) {
                    allowRequestMediaSharing = false;
                    break;
                }
            }
        }

        Log.i(TAG, "allowRequestMediaSharing = " + allowRequestMediaSharing);
        if (areNotificationsEnabled && allowRequestMediaSharing) {
            Intent fullIntent_OK = new Intent(this, SEPViewerActivity.class);
            fullIntent_OK.putExtras(intent);
            fullIntent_OK.putExtra("clickAction", "Accept");
            // Request codes differ from the call popup's own (1 here against 0 for reject), so
            // with FLAG_UPDATE_CURRENT a share request does not rewrite the pending intents of a
            // ringing call.
            PendingIntent acceptPending = PendingIntent.getActivity(this, Constant.INT_103_REQUEST_CODE_PENDING_INTENT, fullIntent_OK, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

            Intent intentReject = new Intent(this, IncomingCallRejectReceiver.class);
            intentReject.setAction(resources.getString(R.string.incoming_call_action_reject));
            intentReject.setPackage(getPackageName());
            intentReject.putExtras(intent);
            intentReject.putExtra("clickAction", "Reject");
            final PendingIntent rejectPending = PendingIntent.getBroadcast(this, 1, intentReject, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

            // Uses the same channel id as calls, so it gets whatever sound that channel was first
            // created with; no sound is set here.
            NotificationChannel notificationChannel = new NotificationChannel(channel_id_name, channel_name_name, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setShowBadge(false);

            Bitmap bitmap;
            if (!callerAvatar.equals("null") && !callerAvatar.equals("")) {
                bitmap = Values.curBitmap;
            } else {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.account_profile_thumb_5);
            }

            Notification mynotification = new NotificationCompat.Builder(this, channel_id_name)
                    .setSmallIcon(R.drawable.connectime_appicon)
                    .setContentTitle(callerName)
                    .setContentText(resources.getString(R.string.MAPP_SID_VC_CDDEC_SHARE_SCREEN_MSG))
                    .setLargeIcon(bitmap)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(null))
                    .setOnlyAlertOnce(true) // so when data is updated don't make sound and alert in android 8.0 and above again
                    .setOngoing(true)
                    .setTimeoutAfter(20 * 1000)
                    .setColorized(true)
                    .addAction(new NotificationCompat.Action(0, resources.getString(R.string.COM_TV_SID_VOICE_DECLINE), rejectPending))
                    .addAction(new NotificationCompat.Action(0, resources.getString(R.string.MAPP_SID_VC_CDDEC_SHARE_SCREEN_MSG), acceptPending))
                    .build();
            // Always insistent, whatever the ringer mode.
            mynotification.flags |= Notification.FLAG_INSISTENT;
            notificationManager.createNotificationChannel(notificationChannel);
            notificationManager.notify(notifyId, mynotification);

            Log.i(TAG, "popUpRequestMediaSharing: popup success");
        }
    }

    /**
     * Closes the current call's notification and worker through CallUtils using the ids held in
     * Values, then tells the media service to stop ringing. isMissedCall goes out as
     * extra_missed_call: true when the sender left, false when the call was taken or matched
     * elsewhere.
     */
    private void closeNotificationAndWorker(Context context, int notifyId, UUID workId, boolean isMissedCall) {
        CallUtils.closeNotificationAndWorker(this, Values.notifyId, Values.workId);

        Intent mediaIntent = new Intent(VCFirebaseMessagingService.this, SEPMediaService.class);
        mediaIntent.setAction("com.samsung.connectime.action.STOP_RINGTONE");
        mediaIntent.putExtra("extra_missed_call", isMissedCall);
        try {
            startService(mediaIntent);
        } catch (Exception e) {
            Log.e(TAG, "startService error=" + e.getMessage());
        }
    }

    /**
     * Keeps the CPU on for up to 2 minutes when a push arrives with the screen off, covering the
     * fetch and popup; with the screen on no lock is taken. Nothing releases the lock, so its
     * timeout ends it.
     */
    private void acquireWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = powerManager.isInteractive();

        if (!isScreenOn) {
            PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName());
            if (wl != null) {
                wl.acquire(2 * 60 * 1000L);
                Log.i(TAG, "wl.acquire for 2 min ");
            } else {
                Log.e(TAG, "wl is null");
            }
        }
    }

    /**
     * ZH and KO put the family name first; other languages put the given name first. For example,
     * family F and given G give "F G" for KO and "G F" for EN. A name that is absent ("") or JSON
     * null ("null") is left out.
     */
    private String getNameByLanguage(String familyName, String givenName, String username, String systemLanguage) {
        String name;
        boolean hasFamilyName = !familyName.isEmpty() && !"null".equals(familyName);
        boolean hasGivenName = !givenName.isEmpty() && !"null".equals(givenName);
        if (hasFamilyName && hasGivenName) {
            name = ("ZH".equals(systemLanguage) || "KO".equals(systemLanguage))
                    ? familyName + " " + givenName : givenName + " " + familyName;
        } else if (hasFamilyName || hasGivenName) {
            name = hasFamilyName ? familyName : givenName;
        } else {
            // Falls back to username, which can itself be "" or "null" because it also comes from
            // optString.
            name = username;
        }
        return name;
    }

    /**
     * Connection to the account RequestService bound from onMessageReceived. On connect it
     * registers mSACallback, trying twice, and if the account is still signed in asks for an
     * access token; the reply arrives in mSACallback.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected: ");
            mISAService = ISAService.Stub.asInterface(service);

            if (mISAService == null) {
                Log.d(TAG, "mISAService is null");
                return;
            }

            try {
                // A null registration code is retried once; if it is still null no token is
                // requested and mGetNotification stays pending.
                mRegistrationCode = mISAService.registerCallback("YOUR_SA_CLIENT_ID", "", "com.samsung.connectime", mSACallback);
                Log.d(TAG, "mRegistrationCode: " + mRegistrationCode);
                if (mRegistrationCode == null) {
                    mRegistrationCode = mISAService.registerCallback("YOUR_SA_CLIENT_ID", "", "com.samsung.connectime", mSACallback);
                    Log.d(TAG, "mRegistrationCode 2 : " + mRegistrationCode);
                }

                if (mRegistrationCode == null) {
                    Log.d(TAG, "mRegistrationCode is null");
                    return;
                }

                boolean isLogin = AccountUtil.isSamsungAccountSigned(VCFirebaseMessagingService.this);
                Log.d(TAG, "isLogin: " + isLogin);

                if (isLogin) {
                    String[] usersParams = {"user_id", "client_id"};
                    // Request id sent with the token request and echoed back to
                    // onReceiveAccessToken as reqID, where it is only logged.
                    int requestCode = 1001;
                    Bundle extra_bundle = new Bundle();
                    extra_bundle.putString("client_id", "YOUR_SA_CLIENT_ID");

                    // refresh
                    if (Values.accessToken == null || !Values.accessToken.isEmpty()) {
                        Values.accessToken = (String) SharedPreferencesUtils.getParam(VCFirebaseMessagingService.this, "sa_token", "");
                        Log.d(TAG, "refresh accessToken loaded");
                        extra_bundle.putString("expired_access_token", Values.accessToken);
                    }

                    // Asks for user_id and client_id along with the token; onReceiveAccessToken
                    // reads user_id from the result bundle.
                    extra_bundle.putStringArray("additional", usersParams);
                    mISAService.requestAccessToken(requestCode, mRegistrationCode, extra_bundle);
                }
            } catch (RemoteException e) {
                Log.e(TAG, "onServiceConnected: " + e.getMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected: ");
            try {
                mISAService.unregisterCallback(mRegistrationCode);
            } catch (RemoteException e) {
                Log.e(TAG, "onServiceDisconnected: " + e.getMessage());
            }
            mISAService = null;
        }
    };

    /**
     * Receives the account service's replies over binder. Only onReceiveAccessToken acts; the
     * other callbacks only log.
     */
    private ISACallback.Stub mSACallback = new ISACallback.Stub() {
        @Override
        public void onReceiveAccessToken(int reqID, boolean bSuccess, Bundle bundle) throws RemoteException {
            Log.d(TAG, "onReceiveAccessToken: i = " + reqID + ", b = " + bSuccess);
            // On success the token is saved, the current FCM token is fetched and the device
            // registered for push with a fresh RetrofitEntity, and the fetch left pending by
            // onMessageReceived is replayed.
            if (bSuccess) {
                final String accessToken = bundle.getString("access_token");
                final String userId = bundle.getString("user_id");
                Log.d(TAG, "accessToken received: " + (accessToken != null));
                Log.d(TAG, "userId: " + userId);
                Log.d(TAG, "client_id: YOUR_SA_CLIENT_ID");
                SharedPreferencesUtils.storeSamsungAccountToken(VCFirebaseMessagingService.this, accessToken, "YOUR_SA_CLIENT_ID", userId);
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            // NOT_AVAILABLE marks a failed FCM token fetch, and no push
                            // registration is attempted then.
                            Values.fcmToken = "NOT_AVAILABLE";
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }
                        // Get new FCM registration token
                        final String token = task.getResult();
                        Values.fcmToken = token;
                        Log.w(TAG, "FCM-token received");

                        RestTokenRequest restTokenRequest = new RestTokenRequest(accessToken, userId, "YOUR_SA_CLIENT_ID");

                        RetrofitEntity retrofit = new RetrofitEntity(VCFirebaseMessagingService.this);
                        retrofit.registerDeviceForPush(restTokenRequest);
                    }
                });
                // Runs right after the asynchronous FCM token fetch is started, not after it
                // completes, so the replayed fetch does not wait for push registration. Clearing
                // the field makes a second token reply do nothing here.
                if (mGetNotification != null) {
                    mGetNotification.run();
                    mGetNotification = null;
                }
            } else {
                // A failure only logs the service's error code and message; mGetNotification stays
                // set and runs on the next successful token reply.
                final String errorCode = bundle.getString("error_code");
                final String errorMessage = bundle.getString("error_message");
                Log.e(TAG, String.format("onReceiveAccessToken errorCode=%s, errorMessage=%s", errorCode, errorMessage));
            }
        }

        @Override
        public void onReceiveChecklistValidation(int reqID, boolean bSuccess, Bundle bundle) throws RemoteException {
            Log.d(TAG, "onReceiveChecklistValidation: ");
        }

        @Override
        public void onReceiveDisclaimerAgreement(int reqID, boolean bSuccess, Bundle bundle) throws RemoteException {
            Log.d(TAG, "onReceiveDisclaimerAgreement: ");
        }

        @Override
        public void onReceiveAuthCode(int reqID, boolean bSuccess, Bundle bundle) throws RemoteException {
            Log.d(TAG, "onReceiveAuthCode: ");
        }

        @Override
        public void onReceiveSCloudAccessToken(int reqID, boolean bSuccess, Bundle bundle) throws RemoteException {
            Log.d(TAG, "onReceiveSCloudAccessToken: ");
        }

        @Override
        public void onReceivePasswordConfirmation(int reqID, boolean bSuccess, Bundle bundle) throws RemoteException {
            Log.d(TAG, "onReceivePasswordConfirmation: ");
        }

        @Override
        public void onReceiveRLControlFMM(int reqID, boolean bSuccess, Bundle bundle) throws RemoteException {
            Log.d(TAG, "onReceiveRLControlFMM: ");
        }

        @Override
        public void onReceiveRubinRequest(int reqID, boolean bSuccess, Bundle bundle) throws RemoteException {
            Log.d(TAG, "onReceiveRubinRequest: ");
        }
    };

    /**
     * Rounds the corners with radius = width / radiusDivisor, so a larger value gives smaller
     * corners. 2 turns square input into a circle; 4 gives a radius of a quarter of the width.
     */
    static class GlideRoundTransform extends BitmapTransformation {
        /**
         * Recomputed on every roundCrop call from the source width.
         */
        private float radius = 0f;
        /**
         * Both constructors overwrite this value; the one-argument form passes 4.
         */
        private float radiusDivisor = 5f;

        public GlideRoundTransform(Context context, int divisor) {
            this.radiusDivisor = divisor;
        }

        public GlideRoundTransform(Context context) {
            this(context, 4);
        }

        @Override
        protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap source, int outWidth, int outHeight) {
            return roundCrop(pool, source);
        }

        public Bitmap roundCrop(BitmapPool pool, Bitmap source) {
            if (source == null) return null;
            Log.d(TAG, "source width: " + source.getWidth());
            Log.d(TAG, "source height: " + source.getHeight());

            radius = source.getWidth() / radiusDivisor;
            // The output has the source size and an alpha channel, so the corners outside the
            // rounded rectangle stay transparent. Example: a 100 px wide source with divisor 2
            // gets radius 50, a full circle when the source is square.
            Bitmap output = pool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint();
            // CLAMP would repeat edge pixels, but the rectangle covers the source exactly, so no
            // clamped area is drawn.
            BitmapShader shader = new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setAntiAlias(true);
            RectF rectf = new RectF(0, 0, source.getWidth(), source.getHeight());
            canvas.drawRoundRect(rectf, radius, radius, paint);
            return output;
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
        }
    }

}
