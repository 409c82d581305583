/*
 * Plays the incoming-call ringtone on a dedicated looper thread and turns an unanswered ring into
 * a missed call. onStartCommand reads the intent action, stores the timestamp and user ids,
 * creates MediaThread on first use and forwards the action as an internal message. All MediaPlayer
 * work and timers then run on that thread's Handler. A timed ring ends by a stop action or by the
 * 30-second timeout, which records the missed call and sends a reject reply. After any stop the
 * thread stops the service ten seconds later, and onDestroy tears the thread down.
 */
package com.samsung.connectime.app.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.samsung.connectime.R;
import com.samsung.connectime.app.utils.SharedPreferencesUtils;
import com.samsung.connectime.app.utils.Values;

import java.io.IOException;

public class SEPMediaService extends Service {
    private static final String TAG = SEPMediaService.class.getSimpleName();
    // Playing ringtone in broadcast will have a 30-second timeout
    public static final String ACTION_PLAY_RINGTONE = "com.samsung.connectime.action.PLAY_RINGTONE";
    // Playing ringtone in broadcast does not have a 30-second timeout
    public static final String ACTION_PLAY_RINGTONE_WITHOUT_TIMEOUT = "com.samsung.connectime.action.WITHOUT_TIMEOUT";
    // Stop playing ringtone in broadcast
    public static final String ACTION_STOP_RINGTONE = "com.samsung.connectime.action.STOP_RINGTONE";
    // Enter the Call interface, but do not need to play ringtone
    public static final String ACTION_WITHOUT_RINGTONE = "com.samsung.connectime.action.WITHOUT_RINGTONE";

    // 30 seconds
    private static final int TIME_OUT_MILLIS = 30 * 1000;

    // handler private internal message mapping
    private static final int INTERNAL_ACTION_PLAY_RINGTONE = 1;
    /**
     * These are private Message.what codes understood only by MediaThread's handler.
     */
    private static final int INTERNAL_ACTION_STOP_RINGTONE = 2;
    private static final int INTERNAL_ACTION_DESTROY_MEDIA_THREAD = 3;
    private static final int INTERNAL_ACTION_EXIT_SERVICE = 4;

    /**
     * TIMEOUT and STOP_RINGTONE_WITH_MISSED_CALL share one branch, but only TIMEOUT also sends the
     * reject reply.
     */
    private static final int INTERNAL_ACTION_TIMEOUT = 5;
    private static final int INTERNAL_ACTION_STOP_RINGTONE_WITH_MISSED_CALL = 6;
    private static final int INTERNAL_ACTION_WITHOUT_RINGTONE = 7;
    private static final int INTERNAL_ACTION_PLAY_RINGTONE_WITHOUT_TIMEOUT = 8;


    private MediaThread mMediaThread;
    /**
     * This holds the last action received. MediaThread reads it in run(), initMedia() and
     * onPrepared, so a later start intent changes what those code paths see.
     */
    private String mActionType;
    /**
     * This field and mUserIdList come from the latest play or without-ringtone intent; a stop
     * intent leaves them unchanged. They are saved only if the call becomes missed.
     */
    private String mTimestamp;
    private String[] mUserIdList;
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate: ");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The superclass returns START_STICKY on current targets, so after the process is killed
        // the service may be restarted with a null intent. It simply stops itself in that case.
        if(intent == null){
            Log.i(TAG, "onStartCommand: intent is null");
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        mActionType = intent.getAction();
        Log.i(TAG, "onStartCommand: mActionType = " + mActionType);
        if(mActionType.equals(ACTION_PLAY_RINGTONE) || mActionType.equals(ACTION_PLAY_RINGTONE_WITHOUT_TIMEOUT)){
            mTimestamp = intent.getStringExtra("extra_timestamp");
            mUserIdList = intent.getStringArrayExtra("extra_user_id_list");
            if(mMediaThread == null){
                mMediaThread = new MediaThread(this);
                mMediaThread.start();
            }
            // Right after start(), run() may not have created mHandler yet, so this message can be
            // dropped. That is why run() calls initMedia() itself. If the message does arrive, it
            // finds the player already created and not yet prepared, so it does nothing and
            // onPrepared starts playback; the player is built only once.
            if(mMediaThread != null){
                if(mActionType.equals(ACTION_PLAY_RINGTONE)) {
                    mMediaThread.sendMessage(INTERNAL_ACTION_PLAY_RINGTONE, 0);
                }else {
                    mMediaThread.sendMessage(INTERNAL_ACTION_PLAY_RINGTONE_WITHOUT_TIMEOUT, 0);
                }
            }
        }else if(mActionType.equals(ACTION_STOP_RINGTONE) ){
            // Without a running thread a stop is ignored. The missed-call extra routes the stop to
            // the branch that saves the caller list.
            boolean isMissedCall = intent.getBooleanExtra("extra_missed_call", false);
            if(mMediaThread != null){
                if(isMissedCall) {
                    mMediaThread.sendMessage(INTERNAL_ACTION_STOP_RINGTONE_WITH_MISSED_CALL, 0);
                }else {
                    mMediaThread.sendMessage(INTERNAL_ACTION_STOP_RINGTONE, 0);
                }
            }
        }else if(mActionType.equals(ACTION_WITHOUT_RINGTONE)){
            // No message is sent here. run() posts INTERNAL_ACTION_WITHOUT_RINGTONE itself, and
            // only when the thread is new.
            mTimestamp = intent.getStringExtra("extra_timestamp");
            mUserIdList = intent.getStringArrayExtra("extra_user_id_list");
            if(mMediaThread == null){
                mMediaThread = new MediaThread(this);
                mMediaThread.start();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
        // The destroy message makes the looper quit. join() then blocks this thread until run()
        // returns, so the player is released before the service is gone. If join is interrupted,
        // mMediaThread stays set.
        if(mMediaThread != null){
            mMediaThread.sendMessage(INTERNAL_ACTION_DESTROY_MEDIA_THREAD, 0);
            try{
                mMediaThread.join();
                mMediaThread = null;
            }catch (InterruptedException e){
                Log.e(TAG, "onDestroy: " + e.getMessage());
            }
        }
        Log.i(TAG, "onDestroy: mMediaThread exit");
    }


    /**
     * This thread owns its own Looper. mHandler is only assigned inside run(), so sendMessage
     * before that point is a logged no-op.
     */
    public class MediaThread extends Thread{
        private Handler mHandler;
        private Service mService;
        private MediaPlayer mMediaPlayer;
        private Uri mRingtoneUri;
        /**
         * This becomes true when the asynchronous prepare finishes. Until then, play messages
         * leave the player alone and playback starts from onPrepared.
         */
        private boolean mMediaPrepared;
        MediaThread(Service service){
            Log.d(TAG, "MediaThread : " );
            mService = service;
        }
        @Override
        public void run() {
            Log.d(TAG, "MediaThread run: ");
            Looper.prepare();
            mHandler = new Handler(Looper.myLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    Log.i(TAG, "handleMessage: " + msg.what);
                    if(msg.what == INTERNAL_ACTION_PLAY_RINGTONE || msg.what == INTERNAL_ACTION_PLAY_RINGTONE_WITHOUT_TIMEOUT){
                        // A new ring cancels a pending exit and restarts the 30-second window. For
                        // example, a stop at 0 s schedules an exit at 10 s; a play at 4 s removes
                        // that exit and keeps the service alive.
                        if(mHandler.hasMessages(INTERNAL_ACTION_EXIT_SERVICE)){
                            Log.d(TAG, "hasMessages: INTERNAL_ACTION_EXIT_SERVICE");
                            mHandler.removeMessages(INTERNAL_ACTION_EXIT_SERVICE);
                        }
                        if(mHandler.hasMessages(INTERNAL_ACTION_TIMEOUT)){
                            Log.d(TAG, "hasMessages: INTERNAL_ACTION_TIMEOUT");
                            mHandler.removeMessages(INTERNAL_ACTION_TIMEOUT);
                        }
                        // The prepared player is reused: seekTo(0) restarts the tone from its
                        // beginning. Only ACTION_PLAY_RINGTONE schedules a new timeout.
                        if (mMediaPlayer != null){
                            if(mMediaPrepared) {
                                mMediaPlayer.seekTo(0);
                                mMediaPlayer.start();
                                if(msg.what == INTERNAL_ACTION_PLAY_RINGTONE) {
                                    sendMessage(INTERNAL_ACTION_TIMEOUT, TIME_OUT_MILLIS);
                                }
                            }
                        }else {
                            initMedia();
                        }
                    }else if(msg.what == INTERNAL_ACTION_STOP_RINGTONE){
                        // On a plain stop the timeout is removed so it cannot later reject the
                        // call. The player is paused, not released, so a ring within the next ten
                        // seconds can reuse it.
                        mHandler.removeMessages(INTERNAL_ACTION_TIMEOUT);
                        if(mMediaPlayer != null && mMediaPlayer.isPlaying()){
                            mMediaPlayer.pause();
                        }
                        sendMessage(INTERNAL_ACTION_EXIT_SERVICE, 10*1000);
                    }else if(msg.what == INTERNAL_ACTION_STOP_RINGTONE_WITH_MISSED_CALL || msg.what == INTERNAL_ACTION_TIMEOUT){
                        mHandler.removeMessages(INTERNAL_ACTION_TIMEOUT);
                        if(mMediaPlayer != null && mMediaPlayer.isPlaying()){
                            mMediaPlayer.pause();
                        }
                        saveMissedCallUserInfo();
                        // Only the timeout path resets notifyId and sends a "Reject" reply for
                        // Values.incomingCallId; an explicit missed-call stop does neither.
                        if(msg.what == INTERNAL_ACTION_TIMEOUT){
                            Values.notifyId = 0;
                            new RetrofitEntity(mService).replyToReject(Values.incomingCallId, "Reject");
                        }
                        sendMessage(INTERNAL_ACTION_EXIT_SERVICE, 10*1000);
                    }else if(msg.what == INTERNAL_ACTION_EXIT_SERVICE){
                        mService.stopSelf();
                    }else if(msg.what == INTERNAL_ACTION_DESTROY_MEDIA_THREAD){
                        // Clearing the queue first drops any pending timeout or exit, so no reject
                        // or stopSelf runs after teardown. quitSafely then lets Looper.loop()
                        // return and run() end.
                        mHandler.removeCallbacksAndMessages(null);
                        if(mMediaPlayer != null){
                            mMediaPlayer.stop();
                            mMediaPlayer.release();
                            mMediaPlayer = null;
                        }
                        Looper.myLooper().quitSafely();
                    }else if(msg.what == INTERNAL_ACTION_WITHOUT_RINGTONE){
                        if(mMediaPlayer != null){
                            mMediaPlayer.stop();
                            mMediaPlayer.release();
                            mMediaPlayer = null;
                        }
                        sendMessage(INTERNAL_ACTION_TIMEOUT, TIME_OUT_MILLIS);
                    }
                    // Returning false lets Handler fall through to its own handleMessage, which
                    // the base Handler leaves empty.
                    return false;
                }
            });
            // The first action is chosen from mActionType, because a message sent from
            // onStartCommand before mHandler existed would have been lost.
            if(mActionType.equals(ACTION_WITHOUT_RINGTONE)) {
                sendMessage(INTERNAL_ACTION_WITHOUT_RINGTONE, 0);
            }else {
                initMedia();
            }
            // Looper.loop() blocks this thread until quitSafely is called in the destroy branch.
            Looper.loop();
        }

        private void initMedia(){
            Log.d(TAG, "initMedia: ");
            // ringtone for incoming calls, voice communication otherwise
            int attributeType = AudioAttributes.USAGE_NOTIFICATION_RINGTONE;
            // Usage is ringtone for a ring with timeout and voice communication for a ring without
            // timeout.
            if (mActionType.equals(ACTION_PLAY_RINGTONE_WITHOUT_TIMEOUT)) {
                attributeType = AudioAttributes.USAGE_VOICE_COMMUNICATION;
            }
            AudioAttributes attributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(attributeType).build();

            // ringtone sound
            mRingtoneUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.ringtone);

            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioAttributes(attributes);
            // Looping repeats the tone until it is paused or stopped, so every ending path has to
            // pause the player explicitly.
            mMediaPlayer.setLooping(true);
            try
            {
                mMediaPlayer.setDataSource(mService, mRingtoneUri);
            }catch (IOException e){
                Log.e(TAG, "setDataSource: " + e.getMessage());
            }
            // The player is created on this looper thread, so the callback runs here too. It
            // checks the current mActionType: if a stop intent arrived before prepare finished,
            // mActionType is the stop action and playback never starts.
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Log.i(TAG, "onPrepared: ");
                    mMediaPrepared = true;
                    if(mActionType.equals(ACTION_PLAY_RINGTONE) || mActionType.equals(ACTION_PLAY_RINGTONE_WITHOUT_TIMEOUT)) {
                        mp.start();
                        if (mActionType.equals(ACTION_PLAY_RINGTONE)) {
                            sendMessage(INTERNAL_ACTION_TIMEOUT, TIME_OUT_MILLIS);
                        }
                    }
                }
            });
            // Returning false makes MediaPlayer go on to its completion listener, and none is set
            // here.
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.e(TAG, "onError: " + what);
                    return false;
                }
            });
            // prepareAsync returns at once, and playback begins only in onPrepared.
            mMediaPlayer.prepareAsync();
        }

        private void saveMissedCallUserInfo(){
            Log.d(TAG, "saveMissedCallUserInfo: ");
            // Nothing is saved for a null or empty list. mTimestamp comes from the same start
            // intent.
            if(mUserIdList!=null && mUserIdList.length>0){
                for (String userId : mUserIdList) {
                    Log.d(TAG, "userId: " + userId);
                }
                // The timestamp and all user ids are stored together in one call.
                SharedPreferencesUtils.saveMissedCallUserInfo(mService, mTimestamp, mUserIdList);
            }
        }

        /**
         * Message.obtain takes a message from the global pool. A timeout of 0 posts the message
         * immediately; any other value delays it by that many milliseconds. This is called both
         * from the main thread and from inside the handler.
         */
        public void sendMessage(int action, long timeout){
            Log.i(TAG, "sendMessage: "+ action +", delayMillis : "+timeout);
            if(mHandler == null){
                Log.e(TAG, "sendMessage: mHandler is null");
                return;
            }

            Message msg = Message.obtain();
            msg.what = action;
            if(timeout == 0){
                mHandler.sendMessage(msg);
            }else {
                mHandler.sendMessageDelayed(msg, timeout);
            }
        }
    }

}
