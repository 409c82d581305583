/*
 * Keeps the app in the foreground during a video call by showing an ongoing-call notification from
 * a started, unbindable service. Only the action "foreground_action_start" does any work: it
 * creates the channel and builds the notification, then calls startForeground. Tapping the
 * notification reopens SEPViewerActivity, and its single action button launches that activity with
 * the action "foreground_action_leave_call". Any other action, or a null intent, returns
 * START_NOT_STICKY without touching the notification, and onDestroy removes it.
 */
package com.samsung.connectime.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.samsung.connectime.R;
import com.samsung.connectime.app.SEPViewerActivity;
import com.samsung.connectime.app.utils.Constant;

public class SEPIncallForegroundService extends Service {
    private static final String TAG = SEPIncallForegroundService.class.getSimpleName();
    private static final String CHANNEL_ID = "com.samsung.connectime.incall.foreground.notification";
    private static final String CHANNEL_NAME = "com.samsung.connectime.incall.foreground.name";
    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate: " );
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind: ");
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand: ");
        // A null intent carries no action, so nothing is shown. START_NOT_STICKY also keeps the
        // system from recreating the service after killing it.
        if(intent == null){
            Log.i(TAG, "onStartCommand: intent == null");
            return START_NOT_STICKY;
        }

        String actionType = intent.getAction();
        if("foreground_action_start".equals(actionType)){
            Log.i(TAG, "onStartCommand: EXTRA_FOREGROUND_ACTION_START");
            // foreground notification start on the top bar


            // tap to bring SEPViewerActivity to foreground
            PendingIntent pendingIntent = PendingIntent.getActivity(this, Constant.INT_998_REQUEST_CODE_PENDING_INTENT, new Intent(this, SEPViewerActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // the below action: close calling activity and leave call
            Intent leaveCallIntent = new Intent(this, SEPViewerActivity.class);
            leaveCallIntent.setAction("foreground_action_leave_call");

            // A different request code and action keep this PendingIntent from matching the tap
            // one, so FLAG_UPDATE_CURRENT on one never replaces the other. Recent Android targets
            // require an explicit mutability flag.
            PendingIntent leaveCallPendingIntent = PendingIntent.getActivity(this,Constant.INT_999_REQUEST_CODE_PENDING_INTENT,leaveCallIntent,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

            // The channel is created on every start; creating one whose id already exists keeps
            // the existing channel. setShowBadge(false) keeps the call notification from adding a
            // launcher badge.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setShowBadge(false);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

            NotificationCompat.Action action = new NotificationCompat.Action.Builder(null,getResources().getString(R.string.MAPP_SID_VC_CDMAR_LEAVE_THE_CALL), leaveCallPendingIntent).build();
            
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(getResources().getString(R.string.MAPP_SID_VC_CDMAR_YOUR_VIDEO_CALL))
                    .setContentText(getResources().getString(R.string.MAPP_SID_VC_CDMAR_TAP_TO_RETURN_TO_THE_CALL))
                    .setSmallIcon(R.drawable.connectime_appicon)
                    .setContentIntent(pendingIntent)
                    .addAction(action)
                    .build();


            // From API 34 a foreground service must pass its type, and SPECIAL_USE has to match
            // the type declared for this service in the manifest. Both branches use id 1001, so
            // each start replaces the same notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            }else {
                startForeground(1001, notification);
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy: ");
        // Passing true removes the call notification along with the foreground state.
        stopForeground(true);
    }


}
