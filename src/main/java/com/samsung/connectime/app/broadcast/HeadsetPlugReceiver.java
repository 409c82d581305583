/*
 * Handles two broadcasts. A headset connection change switches between the SCO link and the
 * speakerphone. A SCO audio state change reports the resulting device to the page as bluetooth or
 * speaker. The page hears of a change only once the SCO link itself reports it, not when the
 * headset first connects.
 */
package com.samsung.connectime.app.broadcast;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import com.samsung.connectime.SEPView;
import com.samsung.connectime.app.utils.CommWithJS;

/**
 * Routes call audio to a Bluetooth headset while one is connected, and tells the page which device
 * plays the call once the SCO link is up or down.
 */
public class HeadsetPlugReceiver extends BroadcastReceiver {
    private static final String TAG = HeadsetPlugReceiver.class.getSimpleName();
    /**
     * May be null. In that case SCO state broadcasts are ignored, while headset changes still
     * reroute the audio.
     */
    private final SEPView mSEPView;

    public HeadsetPlugReceiver(SEPView sepView) {
        mSEPView = sepView;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i(TAG, "onReceive: " + action);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            // A missing state extra counts as disconnected. The connecting and disconnecting
            // states match neither branch and change nothing.
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
            if (state == BluetoothProfile.STATE_CONNECTED) {
                audioManager.setSpeakerphoneOn(false);
                audioManager.startBluetoothSco();
            } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                audioManager.stopBluetoothSco();
                audioManager.setSpeakerphoneOn(true);
            }
        } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action) && mSEPView != null) {
            // A missing extra reads as an error state which, like the connecting state, matches
            // neither branch.
            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
            if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                CommWithJS.changeAudioDevice(mSEPView.getWebView(), "bluetooth");
            } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                CommWithJS.changeAudioDevice(mSEPView.getWebView(), "speaker");
            }
        }
    }
}
