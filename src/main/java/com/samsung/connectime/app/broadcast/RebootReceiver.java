/*
 * On any broadcast it receives, starts VCFirebaseMessagingService with a "caller" extra naming
 * this receiver. If the start fails, for example because of a background start limit, the error is
 * caught and only logged.
 */
package com.samsung.connectime.app.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.samsung.connectime.app.fcm.VCFirebaseMessagingService;

public class RebootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, VCFirebaseMessagingService.class);
        i.putExtra("caller", "RebootReceiver");
        try {
            context.startService(i);
        } catch (Exception e) {
            Log.e("RebootReceiver:", "startService error=" + e.getMessage());
        }
    }
}
