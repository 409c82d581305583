/*
 * Reads the device unique ID property from a MediaDrm for the scheme named by WIDEVINE_UUID and
 * returns it as text. An unsupported scheme is logged and yields an empty string, and the MediaDrm
 * is closed whenever it was created.
 */
package com.samsung.connectime.app.utils;

import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

public class UniqueIdUtils {

    private static final String TAG = UniqueIdUtils.class.getSimpleName();

    public static String getUniqueId() {
        Log.i(TAG, "getUniqueId start");
        String id = "";
        final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
        MediaDrm wvDrm = null;
        try {
            wvDrm = new MediaDrm(WIDEVINE_UUID);
            byte[] wvId = wvDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            // Arrays.toString renders signed byte values, so {1, -2} becomes "[1, -2]".
            id = Arrays.toString(wvId);
            Log.i(TAG, "getUniqueId success: uniqueId=" + id);
        } catch (UnsupportedSchemeException e) {
            Log.e(TAG, "getUniqueId: error", e);
        } finally {
            if (wvDrm != null) {
                wvDrm.close();
            }
        }
        return id;
    }
}
