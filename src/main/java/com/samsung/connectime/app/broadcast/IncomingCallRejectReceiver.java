/*
 * Handles a call reject broadcast. It closes the notification and cancels the worker named in the
 * extras, then stops the ringtone through SEPMediaService for meeting join requests. Last, it
 * sends a "Reject" reply for the call id through RetrofitEntity. All four values are read from the
 * intent extras, so those extras must be present.
 */
package com.samsung.connectime.app.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.samsung.connectime.R;
import com.samsung.connectime.app.service.RetrofitEntity;
import com.samsung.connectime.app.service.SEPMediaService;
import com.samsung.connectime.app.utils.CallUtils;

import java.util.UUID;

public class IncomingCallRejectReceiver extends BroadcastReceiver {
    private static final String TAG = IncomingCallRejectReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing notify id key gives 0 from getInt.
        int notifyId = intent.getExtras().getInt(context.getResources().getString(R.string.incoming_call_extra_name_notify_Id));
        String notificationType = intent.getExtras().getString("notificationType");

        Log.i(TAG, "onReceive: notifyId = " + notifyId);

        // Close Notification and Worker
        CallUtils.closeNotificationAndWorker(context, notifyId, (UUID) intent.getSerializableExtra(context.getResources().getString(R.string.incoming_call_extra_name_work_Id)));

        Log.d(TAG, "onReceive: ");

        // notificationType is dereferenced directly, so the extras must include it.
        if (notificationType.equals("REQUEST_JOIN_MEETING")) {
            Intent mediaIntent = new Intent(context, SEPMediaService.class);
            mediaIntent.setAction("com.samsung.connectime.action.STOP_RINGTONE");
            mediaIntent.putExtra("extra_missed_call", true);

            Log.d(TAG, "startService: ");
            // startService can throw, for example when a background start is refused. The error is
            // only logged, and the reject reply below is still sent.
            try {
                context.startService(mediaIntent);
            } catch (Exception e) {
                Log.e(TAG, "startService error=" + e.getMessage());
            }
        }

        // here to notify server
        RetrofitEntity retrofitEntity = new RetrofitEntity(context);
        String callId = intent.getExtras().getString(context.getResources().getString(R.string.incoming_call_extra_name_id));
        retrofitEntity.replyToReject(callId, "Reject");
    }
}
