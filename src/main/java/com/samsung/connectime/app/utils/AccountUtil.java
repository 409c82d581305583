/*
 * Answers whether a Samsung account is signed in on the device, and opens the Samsung Account
 * settings screen. The sign-in check takes one of two paths by Android version. Up to API level 30
 * it counts accounts of one type through AccountManager. Above that it calls a Samsung Account
 * content provider and reads a result code and message from the returned Bundle. Both methods are
 * static, keep no state, and log failures instead of throwing.
 */
package com.samsung.connectime.app.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

/**
 * Account utility class
 */
public class AccountUtil {

    private static final String TAG = "AccountUtil";

    /**
     * check if the user has logged in Samsung account
     */
    public static boolean isSamsungAccountSigned(Context context) {
        // Starts true and is only ever cleared, so each failure step below can set it to false
        // without a later step undoing it.
        boolean result = true;
        // At API level 30 and below, signed in means at least one account of this type exists.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            AccountManager am = AccountManager.get(context);
            Account[] accounts = am.getAccountsByType("com.osp.app.signin");
            Log.d(TAG, "accounts.length: " + accounts.length);

            if (accounts.length == 0) result = false;
        } else {
            ContentResolver resolver = context.getContentResolver();
            String clientId = "YOUR_CLIENT_ID";
            Bundle resultBundle = null;
            try {
                Uri uri = Uri.parse(
                        "content://com.samsung.android.samsungaccount.accountmanagerprovider"
                );
                // If this call throws, resultBundle stays null, so the else branch below also
                // yields false.
                resultBundle = resolver.call(
                        uri,
                        "getSamsungAccountId", clientId,
                        null
                );
            } catch (Exception e) {
                Log.e(TAG, "check SamsungAccountLogin fail: " + e.getMessage());
                result = false;
            }
            Log.d(TAG, "resultBundle: " + (resultBundle == null ? "null" : "not null"));
            if (resultBundle != null) {
                // A missing result_code defaults to 1, so a Bundle without it counts as not signed
                // in; only 0 means success.
                int resultCode = resultBundle.getInt("result_code", 1);
                String resultMessage = resultBundle.getString("result_message", "");

                Log.d(TAG, "resultCode: " + resultCode);
                if (resultCode == 0) {
                    Log.d(TAG, "resultMessage: " + resultMessage);
                    // Success with an empty or absent message, which defaults to "", still counts
                    // as not signed in.
                    if (resultMessage.isEmpty()) result = false;
                } else {
                    Log.e(TAG, "check SamsungAccountLogin fail: " + resultMessage);
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * start launch the entry point of Samsung account
     * (direct to Samsung Account Settings app)
     *
     * @return "1" if the settings screen was started, "0" otherwise
     */
    public static String openSamsungAccount(Context context) {
        try {
            Intent intent = new Intent();
            intent.setAction("com.samsung.android.samsungaccount.action.OPEN_SASETTINGS");
            // If no activity handles this action, startActivity throws and the method returns "0".
            context.startActivity(intent);
            return "1";
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return "0";
    }
}
