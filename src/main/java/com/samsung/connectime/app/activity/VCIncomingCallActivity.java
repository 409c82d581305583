/*
 * Shows the incoming video call screen over the lock screen, keeping the display on and building
 * an IncomingCallView from the launching intent's extras. A public static field holds the live
 * instance from onCreate until onDestroy. A handler with only a weak reference finishes the
 * activity 30 seconds after the uptime value passed in the extras, unless the activity is
 * destroyed first.
 */
package com.samsung.connectime.app.activity;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.samsung.connectime.R;
import com.samsung.connectime.app.utils.Utils;
import com.samsung.connectime.app.view.IncomingCallView;

import java.lang.ref.WeakReference;

public class VCIncomingCallActivity extends AppCompatActivity {
    private static final String TAG = VCIncomingCallActivity.class.getSimpleName();

    /**
     * Set in onCreate and reset to null in onDestroy, so it is non-null only while an instance
     * exists.
     */
    public static VCIncomingCallActivity vcIncomingCallActivity;

    private IncomingCallView mIncomingCallView;

    private IncomingCallHandler mHandler;
    private static final int MSG_FINISH_ACTIVITY = 1;

    private Bundle mData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // show on lock screen
        setTurnScreenOn(true);
        setShowWhenLocked(true);

        // Keyguard dismissal is requested only on API 29 exactly; every other level skips this
        // request.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            // To dismiss the keyguard
            ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).requestDismissKeyguard(this, null);
        }

        Intent intent = getIntent();
        // The intent is expected to carry extras, because mData is dereferenced below without a
        // null check.
        mData = intent.getExtras();

        mIncomingCallView = new IncomingCallView(this, mData, R.layout.incoming_call_screen_layout);

        Utils.setScreenOrientation(this);

        vcIncomingCallActivity = this;

        // The deadline is counted from the uptime in the extras, not from now: uptime_millis
        // 1000000 schedules the finish at 1030000, and a value already 30 s old fires at once. A
        // missing key gives 0, so the deadline is uptime 30000.
        long uptimeMillis = mData.getLong("uptime_millis");
        mHandler = new IncomingCallHandler(this);
        Message msg = mHandler.obtainMessage(MSG_FINISH_ACTIVITY);
        mHandler.sendMessageAtTime(msg, uptimeMillis + 30 * 1000L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing pending messages keeps a queued finish from reaching a destroyed instance.
        mHandler.removeCallbacksAndMessages(null);
        vcIncomingCallActivity = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Locks the orientation to what the new configuration reports: landscape stays landscape,
        // and anything else becomes portrait.
        setRequestedOrientation(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * A static class holding a weak reference, so a delayed message does not keep the activity
     * reachable.
     */
    private static class IncomingCallHandler extends Handler {
        private WeakReference<VCIncomingCallActivity> mWeakReference;

        public IncomingCallHandler(VCIncomingCallActivity activity) {
            mWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_FINISH_ACTIVITY) {
                // The activity may already be gone when the delay ends, and then the message does
                // nothing.
                if (mWeakReference.get() != null) {
                    Log.i(TAG, "VCIncomingCallActivity finish");
                    mWeakReference.get().finish();
                }
            }
        }
    }
}
