package com.samsung.connectime.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.samsung.connectime.R;
import com.samsung.connectime.app.SEPViewerActivity;
import com.samsung.connectime.app.utils.Constant;
import com.samsung.connectime.app.utils.Values;

import org.json.JSONObject;

/**
 * ScreenCaptureService is responsible for handling the sharing of screen frames.
 * It runs as a foreground service and uses a ScreenCaptureStream configured with
 * the media projection data to capture the screen.
 */

public class ScreenCaptureService extends Service {
    private static final String TAG = ScreenCaptureService.class.getSimpleName();

    public static final String ACTION_START_SERVICE = "ACTION_START_SERVICE";
    public static final String ACTION_STOP_SERVICE = "ACTION_STOP_SERVICE";
    public static final String EXTRA_MEDIA_PROJECTION_DATA = "EXTRA_MEDIA_PROJECTION_DATA";
    public static final String EXTRA_MEDIA_PROJECTION_RESULT_CODE = "EXTRA_MEDIA_PROJECTION_RESULT_CODE";
    public static final String EXTRA_SCREEN_WIDTH = "EXTRA_SCREEN_WIDTH";
    public static final String EXTRA_SCREEN_HEIGHT = "EXTRA_SCREEN_HEIGHT";
    public static final String EXTRA_SCREEN_DENSITY = "EXTRA_SCREEN_DENSITY";

    private static final String CHANNEL_ID = "com.samsung.connectime.screensharing.foreground.notification";
    private static final String CHANNEL_NAME = "com.samsung.connectime.screensharing.foreground.name";
    private static final int NOTIFICATION_ID = 1000;

    /**
     * In-process clients get the service instance through this binder and then call its public
     * methods directly.
     */
    private final IBinder mLocalBinder = new LocalBinder(this);
    private ScreenCaptureStream mScreenCaptureStream;
    private StreamConnectionStateChangeListener mStreamConnectionStateChangeListener;

    public interface StreamConnectionStateChangeListener {
        void onStreamConnectionStateChange(JSONObject message);
    }

    public class LocalBinder extends Binder {
        private final ScreenCaptureService mService;

        public LocalBinder(ScreenCaptureService service) {
            mService = service;
        }

        public ScreenCaptureService getService() {
            return mService;
        }
    }

    public ScreenCaptureService() {
    }

    /**
     * The foreground notification is shown at creation, so it appears whether the service is first
     * started or first bound.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        showNotification();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        // Reuses the stop path: stops any stream, leaves the foreground state and clears
        // Values.isScreenCaptureMode.
        onActionStopService();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        return mLocalBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        Log.i(TAG, "onUnbind");
        // ScreenCaptureService is a started service as well as a bound service.
        // If onUnbind() returns true, then when clients bind to the service again, onRebind() is called instead of onBind().
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand: intent " + intent.getAction());
        switch (intent.getAction()) {
            case ACTION_START_SERVICE:
                onActionStartService(intent);
                break;
            case ACTION_STOP_SERVICE:
                onActionStopService();
                break;
            default:
                Log.e(TAG, "onStartCommand: invalid action");
                break;
        }

        // Not recreated after being killed; a new ACTION_START_SERVICE with fresh projection data
        // is needed.
        return START_NOT_STICKY;
    }

    private void onActionStartService(Intent intent) {
        // A stop action left the foreground state, which the capture needs again.
        showNotification();
        startScreenCaptureStream(intent);
    }

    /**
     * Neither calls stopSelf nor clears mScreenCaptureStream. The service lives on while clients
     * stay bound.
     */
    private void onActionStopService() {
        Log.i(TAG, "onActionStopService: ");
        if(mScreenCaptureStream != null) {
            mScreenCaptureStream.stop();
        }
        stopForeground(true);
        Values.isScreenCaptureMode = false;
    }

    private void showNotification() {
        // Opens SEPViewerActivity when the user taps the notification.
        Intent intentMain = new Intent(this, SEPViewerActivity.class);
        // Request codes 201 and 202 keep the tap intent and the stop intent as separate
        // PendingIntents.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, Constant.INT_201_REQUEST_CODE_PENDING_INTENT,
                intentMain, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        // The stop action is delivered to SEPViewerActivity, which stops the screen sharing.
        Intent intentStop = new Intent(this, SEPViewerActivity.class);
        // SEPViewerActivity must check for this exact action string to stop the sharing.
        intentStop.setAction("foreground_action_stop_screen_sharing");
        PendingIntent pendingIntentStop = PendingIntent.getActivity(this, Constant.INT_202_REQUEST_CODE_PENDING_INTENT,
                intentStop, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        // Creating a channel that already exists does not duplicate it, so this is repeated on
        // every onCreate and start.
        NotificationChannel mNotificationChannel = new NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT);
        mNotificationChannel.setShowBadge(false);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(mNotificationChannel);

        NotificationCompat.Action actionStopSharingScreen = new NotificationCompat.Action
                .Builder(null, getResources().getString(R.string.COM_LFD_SID_MFLIP_CBMAR_STOP_SCREEN_SHARING), pendingIntentStop)
                .build();

        Notification notification = new NotificationCompat.Builder(ScreenCaptureService.this, CHANNEL_ID)
                .setContentTitle(getResources().getString(R.string.MAPP_SID_VC_CDDEC_SHARE_SCREEN_MSG))
                .setSmallIcon(R.drawable.connectime_appicon)
                .setContentIntent(pendingIntent)
                .addAction(actionStopSharingScreen)
                .build();

        // stopForeground(true) in onActionStopService removes this notification.
        startForeground(1002, notification);
        Log.i(TAG, "startForeground");
    }

    private void startScreenCaptureStream(Intent intent) {
        Log.i(TAG, "startScreenCaptureStream");

        // Each start creates a new screen capture stream; one still running is stopped first.
        if (mScreenCaptureStream != null) {
            mScreenCaptureStream.stop();
        }
        mScreenCaptureStream = new ScreenCaptureStream(ScreenCaptureService.this);

        // Set a listener on the stream so state changes are propagated.
        mScreenCaptureStream.setStateChangeListener(new ScreenCaptureStream.OnConnectionStateChangeListener() {
            @Override
            public void onConnectionStateChange(JSONObject message) {
                handleStreamConnectionStateChange(message);
            }
        });

        // Configure the data that is returned from the user on the screen capture prompt.
        mScreenCaptureStream.setMediaProjectionData(intent.getParcelableExtra(EXTRA_MEDIA_PROJECTION_DATA));
        // A missing extra is passed on as 0.
        mScreenCaptureStream.setMediaProjectionDisplay(
                intent.getIntExtra(EXTRA_SCREEN_WIDTH, 0),
                intent.getIntExtra(EXTRA_SCREEN_HEIGHT, 0),
                intent.getIntExtra(EXTRA_SCREEN_DENSITY, 0));
        mScreenCaptureStream.start();
    }

    /**
     * Messages are dropped while no listener is set.
     */
    private void handleStreamConnectionStateChange(JSONObject message) {
        Log.i(TAG, "handleStreamConnectionStateChange: ");

        if (mStreamConnectionStateChangeListener != null) {
            mStreamConnectionStateChangeListener.onStreamConnectionStateChange(message);
        }
    }

    /**
     * Only one listener is held; a later call replaces it, and null detaches it.
     */
    public void setStreamConnectionStateChangeListener(StreamConnectionStateChangeListener listener) {
        mStreamConnectionStateChangeListener = listener;
    }

    /**
     * Request a state change of the stream connection.
     */
    public void requestStreamConnectionStateChange(JSONObject message) {
        // Valid only after ACTION_START_SERVICE has created a stream; before that
        // mScreenCaptureStream is null.
        mScreenCaptureStream.requestConnectionStateChange(message);
    }

    /**
     * Add tracks to the peer connection of the ScreenCaptureStream, if one exists.
     */
    public void addTrackToPeerConnection() {
        if (mScreenCaptureStream != null) {
            mScreenCaptureStream.addTrackToPeerConnection();
        }
    }
}
