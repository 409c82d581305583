/*
 * Process-wide mutable state shared through public static fields: tokens, ids, call and UI flags,
 * and a cached version name. The Atomic fields give atomic updates and cross-thread visibility;
 * the plain fields give neither.
 */
package com.samsung.connectime.app.utils;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.ValueCallback;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class Values {
    public static AtomicBoolean isPopUpInProgress = new AtomicBoolean(false);
    public static boolean isCallLoading = false;
    public static AtomicInteger isSepUser = new AtomicInteger(0);
    public static String accessToken, accountId;
    public static String restAPIToken;
    /**
     * Filled by Utils.getDeviceId from memory, preferences or a newly generated id.
     */
    public static String deviceId;
    public static String myProfileId;
    public static String fcmToken;
    public static String samsungAccountClientId;
    public static UUID workId;
    public static String incomingCallMeetingId;
    public static String incomingCallId;
    public static int notifyId;
    public static AtomicBoolean requestSamsungAccountAccessTokenFromJs = new AtomicBoolean(false);
    public static AtomicBoolean isGoingOnRequestSSOToken = new AtomicBoolean(false);
    public static ValueCallback<Uri[]> filePathCallback;
    public static AtomicBoolean isAllPermissionsGranted = new AtomicBoolean(false);
    public static int paletteStrokeProgress = 6;
    public static String curUrl;
    public static Bitmap curBitmap;
    public static int loginState;
    public static boolean onPressStartButtonOfScreenShare;
    public static boolean isScreenCaptureMode;
    public static int disableOnResume;
    /**
     * Empty until Utils.getAppVersionName first fills it; an empty buffer means "not yet read".
     */
    public static StringBuffer appVersionName = new StringBuffer();
}
