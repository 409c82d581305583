/*
 * Background work that runs when an incoming call rings out. It removes the call notification and
 * the incoming call screen. For a meeting join request with no attendees, it then shows a missed
 * call notification built from the input data. It always returns success, so the work is never
 * retried.
 */
package com.samsung.connectime.app.bean;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.samsung.connectime.R;
import com.samsung.connectime.app.utils.CallUtils;

public class RingTimeOutWorker extends Worker {
    public static final String TAG = RingTimeOutWorker.class.getSimpleName();

    public RingTimeOutWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data data = getInputData();
        Context context = getApplicationContext();

        // A missing notify_id defaults to 0, and 0 is still passed on to close.
        int notifyId = data.getInt("notify_id", 0);
        CallUtils.closeNotificationByNotifyId(context, notifyId);
        CallUtils.closeVCIncomingCallActivity();

        Log.w(TAG, "I missed a incoming call !!!");

        String caller_name = data.getString(context.getResources().getString(R.string.incoming_call_extra_name_caller_name));
        String callerId = data.getString("senderId");
        String attendees[] = data.getStringArray("attendees");
        String caller_avatar_url = data.getString("caller_avatar");
        String notificationType = data.getString("notificationType");
        boolean isStrangeCall = data.getBoolean("isStrangeCall", false);
        String callerDeviceId = data.getString("caller_deviceId");

        // The input data is expected to carry notificationType, since equals is called on it
        // directly.
        if (notificationType.equals("REQUEST_JOIN_MEETING")) {
            if (isMissedCall(attendees)) {
                CallUtils.showMissedCall(context,
                        caller_name,
                        context.getResources().getString(R.string.MAPP_SID_VC_CDDEC_MISSED_CALL),
                        callerId,
                        caller_avatar_url,
                        isStrangeCall,
                        callerDeviceId);
            }
        }

        return Result.success();
    }

    /**
     * True when the attendee array is null or empty: a missing "attendees" key counts as missed,
     * while even one entry skips the missed call notification.
     */
    private boolean isMissedCall(String[] attendees) {
        return attendees == null || attendees.length == 0;
    }
}
