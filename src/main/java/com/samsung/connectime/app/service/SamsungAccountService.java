/*
 * Binds to an external account service when created, registers a callback with it, and asks for an
 * access token if the device has a signed-in account. The flow is onCreate, then bindService, then
 * onServiceConnected, then registerCallback and requestAccessToken, and finally the result in
 * onReceiveAccessToken. A successful result is written to the shared static Values fields and to
 * preferences, an FCM token is fetched to register the device for push, and a login event is
 * posted. Each failure during connection setup, and the token callback in both outcomes, ends in
 * stopSelf, whose onDestroy unbinds from the remote service.
 */
package com.samsung.connectime.app.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.msc.sa.aidl.ISACallback;
import com.msc.sa.aidl.ISAService;
import com.samsung.connectime.app.bean.rest.request.RestTokenRequest;
import com.samsung.connectime.app.eventbus.event.ReceiveSATokenLoginEvent;
import com.samsung.connectime.app.utils.AccountUtil;
import com.samsung.connectime.app.utils.SharedPreferencesUtils;
import com.samsung.connectime.app.utils.Values;

import org.greenrobot.eventbus.EventBus;

public class SamsungAccountService extends Service {
    private static final String TAG = SamsungAccountService.class.getSimpleName();
    /**
     * The client id is sent at callback registration and in the token request, stored with the
     * token, and included in the push registration request.
     */
    public static final String SA_CLIENT_ID = "YOUR_SAMSUNG_ACCOUNT_CLIENT_ID";

    /**
     * Set by registerCallback and passed to requestAccessToken and unregisterCallback; null means
     * registration failed.
     */
    private String mRegistrationCode;
    private ISAService mISAService;
    /**
     * The remote service calls this stub through the binder; only onReceiveAccessToken acts, and
     * the other callbacks just log.
     */
    private ISACallback.Stub mSACallback = new ISACallback.Stub() {
        @Override
        public void onReceiveAccessToken(int reqID, boolean bSuccess, Bundle result)
                throws RemoteException {
            Log.i(TAG, "onReceiveAccessToken: i = " + reqID + ", b = " + bSuccess);
            if (bSuccess) {
                // user_id is present because onServiceConnected listed it under "additional" in
                // the token request bundle.
                String access_token = result.getString("access_token");
                String user_id = result.getString("user_id");
                Log.d(TAG, "accessToken received: " + (access_token != null));
                Log.d(TAG, "userId: " + user_id);
                Log.d(TAG, "client_id: " + SA_CLIENT_ID);
                // These static Values fields let the rest of the app read the account credentials
                // without a reference to this service.
                Values.accessToken = access_token;
                Values.accountId = user_id;
                Values.samsungAccountClientId = SA_CLIENT_ID;

                SharedPreferencesUtils.storeSamsungAccountToken(SamsungAccountService.this, access_token, SA_CLIENT_ID, user_id);

                // The FCM token arrives asynchronously. Push registration happens only when the
                // fetch succeeds; on failure, fcmToken holds a marker string and no registration
                // request is sent.
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(Task<String> task) {
                                if (!task.isSuccessful()) {
                                    Values.fcmToken = "NOT_AVAILABLE";
                                    android.util.Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                                    return;
                                }
                                String fcmToken = task.getResult();
                                Values.fcmToken = fcmToken;
                                android.util.Log.w(TAG, "FCM-token = " + fcmToken);
                                RetrofitEntity retrofitEntity = new RetrofitEntity(SamsungAccountService.this);
                                // The request carries the account token, user id and client id,
                                // and Values.fcmToken was set just above, before the request is
                                // built.
                                retrofitEntity.registerDeviceForPush(new RestTokenRequest(access_token, user_id, SA_CLIENT_ID));
                            }
                        });

                // The event is posted right away and does not wait for the FCM fetch to finish.
                EventBus.getDefault().post(new ReceiveSATokenLoginEvent());
            } else {
                String errCode = result.getString("error_code");
                String errMsg = result.getString("error_message");
                Log.e(TAG, String.format("onReceiveAccessToken errorCode=%s, errorMessage=%s", errCode, errMsg));
            }
            // Runs on both success and failure, because a single token fetch is this service's
            // whole job.
            stopSelf();
        }

        @Override
        public void onReceiveChecklistValidation(int reqID, boolean bSuccess, Bundle result)
                throws RemoteException {
            Log.d(TAG, "onReceiveChecklistValidation: ");

        }

        @Override
        public void onReceiveDisclaimerAgreement(int reqID, boolean bSuccess, Bundle result)
                throws RemoteException {
            Log.d(TAG, "onReceiveDisclaimerAgreement: ");

        }

        @Override
        public void onReceiveAuthCode(int reqID, boolean bSuccess, Bundle result)
                throws RemoteException {
            Log.d(TAG, "onReceiveAuthCode: ");

        }

        @Override
        public void onReceiveSCloudAccessToken(int reqID, boolean bSuccess, Bundle result)
                throws RemoteException {
            Log.d(TAG, "onReceiveSCloudAccessToken: ");

        }

        @Override
        public void onReceivePasswordConfirmation(int reqID, boolean bSuccess, Bundle result)
                throws RemoteException {
            Log.d(TAG, "onReceivePasswordConfirmation: ");

        }

        @Override
        public void onReceiveRLControlFMM(int reqID, boolean bSuccess, Bundle result)
                throws RemoteException {
            Log.d(TAG, "onReceiveRLControlFMM: ");

        }

        @Override
        public void onReceiveRubinRequest(int reqID, boolean bSuccess, Bundle result)
                throws RemoteException {
            Log.d(TAG, "onReceiveRubinRequest: ");

        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate: ");
        Intent serviceIntent = new Intent();
        serviceIntent.setAction("com.msc.action.samsungaccount.REQUEST_SERVICE");
        // The action and explicit class name target the remote request service, and
        // BIND_AUTO_CREATE creates it if needed; when bindService returns false no connection
        // callback will follow, so the service stops itself.
        serviceIntent.setClassName("com.osp.app.signin", "com.msc.sa.service.RequestService");
        if (!bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
        // Releases the binding made in onCreate.
        unbindService(mServiceConnection);
        mServiceConnection = null;
        mISAService = null;
    }

    ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected: ");

            // asInterface wraps the raw binder in a proxy for the remote interface; a null result
            // leaves nothing to call.
            mISAService = ISAService.Stub.asInterface(service);
            if (mISAService == null) {
                Log.d(TAG, "mISAService is null");
                stopSelf();
                return;
            }
            try {
                // If the remote service returns null, registration is tried exactly once more; a
                // second null ends the service.
                mRegistrationCode = mISAService.registerCallback(SA_CLIENT_ID, "", "com.samsung.connectime", mSACallback);
                Log.d(TAG, "mRegistrationCode: " + mRegistrationCode);
                if (mRegistrationCode == null) {
                    // Try once more
                    mRegistrationCode = mISAService.registerCallback(SA_CLIENT_ID, "", "com.samsung.connectime", mSACallback);
                    Log.d(TAG, "mRegistrationCode 2 : " + mRegistrationCode);
                }
                if (mRegistrationCode == null) {
                    Log.d(TAG, "mRegistrationCode is null");
                    stopSelf();
                    return;
                }
                // A token is requested only for a signed-in account; otherwise there is nothing to
                // fetch and the service stops.
                boolean isLogin = AccountUtil.isSamsungAccountSigned(SamsungAccountService.this);
                Log.d(TAG, "isLogin: " + isLogin);
                if (isLogin) {
                    // These keys ask for user_id and client_id in the result bundle that
                    // onReceiveAccessToken reads.
                    String[] additional = new String[] {"user_id", "client_id"};
                    Bundle bundle = new Bundle();
                    bundle.putString("client_id", SA_CLIENT_ID);
                    bundle.putStringArray("additional", additional);
                    mISAService.requestAccessToken(1001, mRegistrationCode, bundle);
                } else {
                    stopSelf();
                }
            } catch (RemoteException e) {
                // Any remote failure during setup ends the service the same way as a failed
                // registration.
                Log.e(TAG, "onServiceConnected: " + e.getMessage());
                stopSelf();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected: ");
            try {
                // Unregisters the callback using the code from onServiceConnected.
                mISAService.unregisterCallback(mRegistrationCode);
            } catch (RemoteException e) {
                Log.e(TAG, "onServiceDisconnected: " + e.getMessage());
            }
            // Cleared so no further calls go through the disconnected binder.
            mISAService = null;
        }
    };
}
