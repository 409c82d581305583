/*
 * On a locale change broadcast, posts a LanguageReceiverEvent(true) to the default EventBus for
 * its subscribers. Other actions are only logged.
 */
package com.samsung.connectime.app.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.samsung.connectime.app.eventbus.event.LanguageReceiverEvent;

import org.greenrobot.eventbus.EventBus;

public class LanguageReceiver extends BroadcastReceiver {

    public static final String TAG = LanguageReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, " LanguageReceiver onReceive");

        // The action must be non-null, since equals is called on it.
        if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
            Log.i(TAG, "Language change");

            EventBus.getDefault().post(new LanguageReceiverEvent(true));
        }
    }
}
