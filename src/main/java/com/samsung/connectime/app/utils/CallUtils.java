/*
 * Builds and dismisses missed-call notifications, and tears down the incoming-call screen and its
 * background work. Both show methods create the same high-importance channel and pack caller name,
 * avatar, device id, sender id and notification id into a template Intent. They copy those extras
 * into PendingIntents that open SEPViewerActivity with a clickAction naming the button pressed.
 * The notification id is the current time in whole seconds, and the same number travels in the
 * extras, so the handling activity can pass it back to closeNotificationByNotifyId or
 * closeNotificationAndWorker. Closing writes the shared Values.notifyId and finishes the static
 * VCIncomingCallActivity reference when one is set.
 */
package com.samsung.connectime.app.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.WorkManager;

import com.samsung.connectime.R;
import com.samsung.connectime.app.SEPViewerActivity;
import com.samsung.connectime.app.activity.VCIncomingCallActivity;

import java.util.UUID;

/**
 * Utility class for call
 */
public class CallUtils {
    public static final String TAG = "CallUtils";

    /**
     * show missed call notification with a "start a new call" action and, for calls that are not
     * strange calls and have no caller device id, a "send video message" action. Both actions open
     * SEPViewerActivity.
     *
     * @param title notification title
     * @param text  notification text
     */
    public static void showMissedCall(final Context context,
                                      final String title, final String text,
                                      final String callerId,
                                      final String callerAvatar,
                                      final boolean isStrangeCall,
                                      final String callerDeviceId) {
        Log.i(TAG, "showMissedCall");
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        // Whole seconds fit in an int. This one value serves as notification id, the notifyId
        // extra and a PendingIntent request code, so two notifications shown within the same
        // second share an id and the later replaces the earlier.
        int currentTime = (int) (System.currentTimeMillis() / 1000L);

        // The id must match the channel id given to the builder below; creating an existing
        // channel again is allowed, so each call can do it.
        NotificationChannel channel = new NotificationChannel("ConnecTime", "Missed Call", NotificationManager.IMPORTANCE_HIGH);

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);

        // Never launched itself; it only holds the extras that are copied into each action Intent.
        Intent intent = new Intent();
        intent.putExtra("notificationType", "MISSED_CALL");
        intent.putExtra("senderId", callerId);
        intent.putExtra("notifyId", currentTime);

        intent.putExtra("caller_name", title);
        intent.putExtra("caller_avatar", callerAvatar);
        intent.putExtra("caller_deviceId", callerDeviceId);

        // send video letter
        Intent videoLetterIntent = new Intent(context, SEPViewerActivity.class);
        videoLetterIntent.putExtras(intent);
        videoLetterIntent.putExtra("clickAction", "send_video_letter");
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code; FLAG_MUTABLE states mutability, which newer Android versions require.
        PendingIntent sendVideoLetterPending = PendingIntent.getActivity(
                context,
                currentTime,
                videoLetterIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
        );

        // start a new call; offset keeps the request code distinct from the one above
        Intent startNewCallIntent = new Intent(context, SEPViewerActivity.class);
        startNewCallIntent.putExtras(intent);
        startNewCallIntent.putExtra("clickAction", "start_new_call");
        // With currentTime 500, the request codes are 500 for the video letter and 100000500 for
        // the new call.
        PendingIntent startNewCallPending = PendingIntent.getActivity(
                context,
                (int) Math.pow(10, 8) + currentTime,
                startNewCallIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ConnecTime");
        // The new call action is always added here; the video message action may be appended
        // after.
        builder
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(title)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(largeIcon)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .addAction(new NotificationCompat.Action(0,
                        context.getResources().getString(R.string.MAPP_SID_VC_CDDEC_START_A_NEW_CALL),
                        startNewCallPending));

        // Video message action only for calls that are not strange calls and have no caller device id
        if (!isStrangeCall && callerDeviceId.isEmpty()) {
            // Strange calls never reach this check of callerDeviceId. For the others,
            // callerDeviceId must not be null.
            builder.addAction(new NotificationCompat.Action(0,
                    context.getResources().getString(R.string.MAPP_SID_VC_CDDEC_SEND_VIDEO_MESSAGE),
                    sendVideoLetterPending));
        }

        // Posting under currentTime is what lets closeNotificationByNotifyId cancel this
        // notification when it is given the notifyId extra.
        notificationManager.notify(currentTime, builder.build());
    }

    /**
     * cancel worker by specified work manager id and close the incoming call activity
     */
    public static void cancelWorkById(Context context, UUID id) {
        try {
            // If cancelling the work throws, the activity is not closed. Any failure is caught and
            // logged, so callers never see an exception.
            WorkManager.getInstance(context).cancelWorkById(id);
            closeVCIncomingCallActivity();
            Log.i(TAG, "cancelWorkById success");
        } catch (Exception e) {
            Log.i(TAG, "cancelWorkById fail");
            e.printStackTrace();
        }
    }

    /**
     * close missed call notification
     */
    public static void closeNotificationByNotifyId(Context context, int notifyId) {
        try {
            // Cleared before cancelling, so the shared value is reset even if fetching the
            // NotificationManager or cancelling fails afterwards.
            Values.notifyId = 0;
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.cancel(notifyId);
            Log.i(TAG, "closeNotificationByNotifyId");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * close missed call notification and WorkManager
     */
    public static void closeNotificationAndWorker(Context context, int notifyId, UUID id) {
        // The notification goes first, then the work and the incoming-call screen. Each step
        // catches its own exceptions, so a failure in one does not stop the other.
        closeNotificationByNotifyId(context, notifyId);
        cancelWorkById(context, id);
    }

    /**
     * close VC Incoming Call Activity
     */
    public static void closeVCIncomingCallActivity() {
        // When no activity is stored in the static reference, there is nothing to close and the
        // method does nothing.
        if (VCIncomingCallActivity.vcIncomingCallActivity != null) {
            VCIncomingCallActivity.vcIncomingCallActivity.finish();
        }
    }

    /**
     * show missed call notification with a "start a new call" action that opens
     * SEPViewerActivity with the "switch_to_new_call" click action.
     */
    public static void showMissedCallByInterruption(final Context context,
                                                    final String title, final String text,
                                                    final String callerId,
                                                    final String callerAvatar,
                                                    final String callerDeviceId) {
        // Unlike showMissedCall, this adds no video message action, and its single action sends
        // clickAction switch_to_new_call, so its request code needs no offset.
        Log.i(TAG, "showMissedCallByInterruption");
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        int currentTime = (int) (System.currentTimeMillis() / 1000L);

        NotificationChannel channel = new NotificationChannel("ConnecTime", "Missed Call", NotificationManager.IMPORTANCE_HIGH);

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);

        Intent intent = new Intent();
        intent.putExtra("notificationType", "MISSED_CALL");
        intent.putExtra("senderId", callerId);
        intent.putExtra("notifyId", currentTime);

        intent.putExtra("caller_name", title);
        intent.putExtra("caller_avatar", callerAvatar);
        intent.putExtra("caller_deviceId", callerDeviceId);

        // start a new call
        Intent startNewCallIntent = new Intent(context, SEPViewerActivity.class);
        startNewCallIntent.putExtras(intent);
        startNewCallIntent.putExtra("clickAction", "switch_to_new_call");
        PendingIntent startNewCallPending = PendingIntent.getActivity(
                context,
                currentTime,
                startNewCallIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ConnecTime");
        builder
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(title)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(largeIcon)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .addAction(new NotificationCompat.Action(0,
                        context.getResources().getString(R.string.MAPP_SID_VC_CDDEC_START_A_NEW_CALL),
                        startNewCallPending));

        // Uses the same seconds-based id as showMissedCall, so missed calls from either method
        // within the same second replace one another.
        notificationManager.notify(currentTime, builder.build());
    }
}
