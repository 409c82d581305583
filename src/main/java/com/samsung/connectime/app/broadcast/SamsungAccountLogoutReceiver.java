/*
 * On the account sign-out completed broadcast, clears the signed-in state in a fixed order. It
 * asks the server to unregister this device and clears the stored account token. It then sets
 * "signout_record" to true, clears saved missed call user info and posts a ReceiveSALogoutEvent.
 * Finally it cancels all notifications and resets Values.isSepUser to 0.
 */
package com.samsung.connectime.app.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.samsung.connectime.app.eventbus.event.ReceiveSALogoutEvent;
import com.samsung.connectime.app.service.RetrofitEntity;
import com.samsung.connectime.app.utils.SharedPreferencesUtils;
import com.samsung.connectime.app.utils.Utils;
import com.samsung.connectime.app.utils.Values;

import org.greenrobot.eventbus.EventBus;

public class SamsungAccountLogoutReceiver extends BroadcastReceiver {
    private static final String TAG = SamsungAccountLogoutReceiver.class.getSimpleName();

    private static String ACTION_ACCOUNT_SIGNOUT = "com.samsung.account.SAMSUNGACCOUNT_SIGNOUT_COMPLETED";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "onReceive action = " + action);

        if (action != null && action.equals(ACTION_ACCOUNT_SIGNOUT)) {
            RetrofitEntity retrofitEntity = new RetrofitEntity(context);
            // Unregistering is the first step, so it runs while the stored account token is still
            // present.
            retrofitEntity.unregisterDevice();

            SharedPreferencesUtils.clearSamsungAccountToken(context);

            // This is the same flag that the sign-in receiver sets back to false.
            SharedPreferencesUtils.setParam(context, "signout_record", true);

            SharedPreferencesUtils.clearMissedCallUserInfo(context);

            EventBus.getDefault().post(new ReceiveSALogoutEvent());

            Utils.cancelAllNotification(context);

            Values.isSepUser.set(0);
        }
    }
}
