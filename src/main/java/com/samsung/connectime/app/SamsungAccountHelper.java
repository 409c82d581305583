/*
 * Binds the account app's request service, registers a callback under the app's client id, and
 * asks for an access token with the user id and client id added to the answer. The exchange spans
 * three hops: requestToken binds, onServiceConnected registers the callback and sends the request,
 * and the callback's answer ends the exchange through finish. The handler and follow-up fields
 * hold only the latest request's values, so one instance serves one request at a time.
 */
package com.samsung.connectime.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.msc.sa.aidl.ISACallback;
import com.msc.sa.aidl.ISAService;
import com.samsung.connectime.app.eventbus.event.ReceiveSATokenLoginEvent;
import com.samsung.connectime.app.service.SamsungAccountService;
import com.samsung.connectime.app.utils.AccountUtil;
import com.samsung.connectime.app.utils.SharedPreferencesUtils;
import com.samsung.connectime.app.utils.Values;

import org.greenrobot.eventbus.EventBus;

/**
 * Gets the account access token from the account app's request service, as SamsungAccountService
 * does, for callers that wait on the answer: on success the token is stored and
 * ReceiveSATokenLoginEvent posted, then onToken runs on the given handler's thread. Every ending
 * clears Values.isGoingOnRequestSSOToken and unbinds.
 */
public class SamsungAccountHelper {
    private static final String TAG = SamsungAccountHelper.class.getSimpleName();
    private static final String SA_CLIENT_ID = SamsungAccountService.SA_CLIENT_ID;

    /**
     * The application context is kept so that bindService and unbindService run on the same
     * context, whatever context the caller passed.
     */
    private final Context mContext;
    /**
     * Set by each requestToken call and read when the answer arrives. A later call replaces both.
     */
    private Handler mHandler;
    private Runnable mOnToken;
    private ISAService mISAService;
    /**
     * Code that registerCallback returns. It names this client in requestAccessToken and again in
     * unregisterCallback.
     */
    private String mRegistrationCode;

    public SamsungAccountHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public void requestToken(Handler handler) {
        requestToken(handler, null);
    }

    /**
     * onToken may be null. In that case the token is still stored and the event posted, but
     * nothing runs on the handler.
     */
    public void requestToken(Handler handler, Runnable onToken) {
        Log.i(TAG, "requestToken: ");
        mHandler = handler;
        mOnToken = onToken;
        Intent serviceIntent = new Intent();
        serviceIntent.setAction("com.msc.action.samsungaccount.REQUEST_SERVICE");
        serviceIntent.setClassName("com.osp.app.signin", "com.msc.sa.service.RequestService");
        // When bindService returns false, no connection will ever arrive, so finish runs at once
        // to clear the in-progress flag.
        if (!mContext.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "requestToken: the account service is not available");
            finish();
        }
    }

    /**
     * Unregistering needs mISAService, which is dropped at the end, so it comes before unbinding.
     * Errors from either step, such as unbinding a connection that is not bound, are logged and
     * swallowed.
     */
    private void finish() {
        Values.isGoingOnRequestSSOToken.set(false);
        try {
            if (mISAService != null && mRegistrationCode != null) {
                mISAService.unregisterCallback(mRegistrationCode);
            }
            mContext.unbindService(mServiceConnection);
        } catch (Exception e) {
            Log.e(TAG, "finish: " + e.getMessage());
        }
        // With the reference gone, a later finish skips unregisterCallback.
        mISAService = null;
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected: ");
            mISAService = ISAService.Stub.asInterface(service);
            try {
                // A null registration code, or a device with no signed-in account, ends the
                // attempt before any token request is sent.
                mRegistrationCode = mISAService == null ? null
                        : mISAService.registerCallback(SA_CLIENT_ID, "", "com.samsung.connectime", mSACallback);
                if (mRegistrationCode == null || !AccountUtil.isSamsungAccountSigned(mContext)) {
                    Log.d(TAG, "onServiceConnected: no registration code or not signed in");
                    finish();
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putString("client_id", SA_CLIENT_ID);
                // onReceiveAccessToken reads user_id from the result, which needs this extra
                // field.
                bundle.putStringArray("additional", new String[] {"user_id", "client_id"});
                // The request id comes back as reqID in the callback, where it is only logged.
                mISAService.requestAccessToken(1001, mRegistrationCode, bundle);
            } catch (RemoteException e) {
                Log.e(TAG, "onServiceConnected: " + e.getMessage());
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected: ");
            // Only the reference is dropped here. The binding and the in-progress flag are left
            // for finish.
            mISAService = null;
        }
    };

    private final ISACallback.Stub mSACallback = new ISACallback.Stub() {
        @Override
        public void onReceiveAccessToken(int reqID, boolean bSuccess, Bundle result) {
            Log.i(TAG, "onReceiveAccessToken: i = " + reqID + ", b = " + bSuccess);
            if (bSuccess) {
                // The Values fields and the stored preferences are written before the event is
                // posted, so subscribers read the new token.
                Values.accessToken = result.getString("access_token");
                Values.accountId = result.getString("user_id");
                Values.samsungAccountClientId = SA_CLIENT_ID;
                SharedPreferencesUtils.storeSamsungAccountToken(mContext, Values.accessToken, SA_CLIENT_ID, Values.accountId);
                EventBus.getDefault().post(new ReceiveSATokenLoginEvent());
                if (mOnToken != null) {
                    // The follow-up runs on the caller's handler thread, not on the binder thread
                    // that delivers this callback.
                    mHandler.post(mOnToken);
                }
            } else {
                Log.e(TAG, String.format("onReceiveAccessToken errorCode=%s, errorMessage=%s",
                        result.getString("error_code"), result.getString("error_message")));
            }
            // Runs on success and failure alike, so one answer clears the flag and unbinds.
            finish();
        }

        // This and the callbacks below answer requests this helper never sends, and they do
        // nothing.
        @Override
        public void onReceiveChecklistValidation(int reqID, boolean bSuccess, Bundle result) {
        }

        @Override
        public void onReceiveDisclaimerAgreement(int reqID, boolean bSuccess, Bundle result) {
        }

        @Override
        public void onReceiveAuthCode(int reqID, boolean bSuccess, Bundle result) {
        }

        @Override
        public void onReceiveSCloudAccessToken(int reqID, boolean bSuccess, Bundle result) {
        }

        @Override
        public void onReceivePasswordConfirmation(int reqID, boolean bSuccess, Bundle result) {
        }

        @Override
        public void onReceiveRLControlFMM(int reqID, boolean bSuccess, Bundle result) {
        }

        @Override
        public void onReceiveRubinRequest(int reqID, boolean bSuccess, Bundle result) {
        }
    };
}
