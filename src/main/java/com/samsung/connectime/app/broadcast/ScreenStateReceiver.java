/*
 * Forwards screen on, screen off and user present broadcasts to the JavaScript side of
 * SEPViewerActivity's WebView. They go out as "screenOn", "screenOff" and "screenPresent" events.
 * Any other action is only logged.
 */
package com.samsung.connectime.app.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.samsung.connectime.app.SEPViewerActivity;
import com.samsung.connectime.app.utils.CommWithJS;

public class ScreenStateReceiver extends BroadcastReceiver {
    private static final String TAG = ScreenStateReceiver.class.getSimpleName();

    @Override public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i(TAG, "onReceive: " + action);

        // The constant is placed first in equals, so a null action falls through every branch.
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            CommWithJS.onScreenEvent(SEPViewerActivity.getWebView(), "screenOn");
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            CommWithJS.onScreenEvent(SEPViewerActivity.getWebView(), "screenOff");
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            CommWithJS.onScreenEvent(SEPViewerActivity.getWebView(), "screenPresent");
        }
    }
}
