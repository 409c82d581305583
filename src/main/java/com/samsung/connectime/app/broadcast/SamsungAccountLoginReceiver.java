/*
 * Reacts only to the account sign-in completed broadcast. It clears the stored "signout_record"
 * flag and then starts SamsungAccountService. A null or different action is only logged.
 */
package com.samsung.connectime.app.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.samsung.connectime.app.service.SamsungAccountService;
import com.samsung.connectime.app.utils.SharedPreferencesUtils;

public class SamsungAccountLoginReceiver extends BroadcastReceiver {
    private static final String TAG = SamsungAccountLoginReceiver.class.getSimpleName();

    private static String ACTION_ACCOUNT_SIGNIN = "com.samsung.account.SAMSUNGACCOUNT_SIGNIN_COMPLETED";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i(TAG, "onReceive action = " + action);

        if (action != null && action.equals(ACTION_ACCOUNT_SIGNIN)) {
            Log.i(TAG, "start SamsungAccountService");
            // The flag is reset before the service starts, so it reads false even if the start
            // below fails.
            SharedPreferencesUtils.setParam(context, "signout_record", false);

            // A failure to start the service is caught and logged; it does not escape onReceive.
            try {
                context.startService(new Intent(context, SamsungAccountService.class));
            } catch (Exception e) {
                Log.e(TAG, "startService error=" + e.getMessage());
            }
        }
    }
}
