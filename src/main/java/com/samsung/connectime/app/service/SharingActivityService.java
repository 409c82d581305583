/*
 * Implements the sharing binder by looking up the viewer's SEPView in the application object on
 * every call and forwarding to it, with the SDK's arguments mapped onto SEPView's own parameter
 * order. Because each lookup is fresh, calls start working once the viewer stores its view and
 * stop when it clears it. Void calls return normally when no view is found, and isConferenceActive
 * answers false.
 */
package com.samsung.connectime.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.samsung.connectime.SEPView;
import com.samsung.connectime.app.SEPApplication;
import com.samsung.internal.sepsdk.ISEPService;
import com.samsung.internal.sepsdk.ISEPServiceCallback;

/**
 * The sharing service other apps bind through SEPManager (action com.samsung.SEP.SharingActivityService).
 * Each request is handed to the page of the running viewer; with no viewer it is dropped.
 */
public class SharingActivityService extends Service {
    private static final String TAG = SharingActivityService.class.getSimpleName();

    private final ISEPService.Stub mBinder = new ISEPService.Stub() {
        @Override
        public void registerCallback(String packageName, ISEPServiceCallback callback) {
            SEPView sepView = getSEPView();
            if (sepView != null) {
                // The callback is registered under the caller's package name.
                sepView.registerCallback(packageName, callback);
            }
        }

        /**
         * The SDK gives no mime type; the target and data reach the page as description and path.
         */
        @Override
        public void sendContent(String packageName, String target, String data) {
            SEPView sepView = getSEPView();
            if (sepView != null) {
                sepView.sendContent(null, target, data);
            }
        }

        /**
         * The calling app's package is the url the other side opens the shared activity with.
         */
        @Override
        public void startShareActivity(String packageName, String activityId, String title, String data) {
            SEPView sepView = getSEPView();
            if (sepView != null) {
                sepView.startShareActivity(activityId, packageName, title, data);
            }
        }

        @Override
        public void updateShareActivity(String packageName, String activityId, String key, String value) {
            SEPView sepView = getSEPView();
            if (sepView != null) {
                // packageName is not passed on here, nor in the join and stop calls below. SEPView
                // gets only the activity id and the other arguments.
                sepView.updateShareActivity(activityId, key, value, null);
            }
        }

        @Override
        public void joinShareActivity(String packageName, String activityId) {
            SEPView sepView = getSEPView();
            if (sepView != null) {
                // The activity id fills both of SEPView's parameters.
                sepView.joinShareActivity(activityId, activityId);
            }
        }

        @Override
        public void stopShareActivity(String packageName, String activityId) {
            SEPView sepView = getSEPView();
            if (sepView != null) {
                sepView.stopShareActivity(activityId, null);
            }
        }

        @Override
        public boolean isConferenceActive() throws RemoteException {
            SEPView sepView = getSEPView();
            return sepView != null && sepView.isConferenceActive();
        }
    };

    private SEPView getSEPView() {
        // The cast requires the application class to be SEPApplication.
        SEPView sepView = ((SEPApplication) getApplication()).getSEPView();
        if (sepView == null) {
            Log.e(TAG, "getSEPView: the viewer is not running");
        }
        return sepView;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind: ");
        // Every client gets the same stub. It has no fields, so it keeps no per-client state.
        return mBinder;
    }
}
