/*
 * Wraps Android SharedPreferences for settings, an account token and call records. An instance
 * binds to one named file and stores lists or objects as Gson JSON strings. The static helpers
 * mostly use the "share_data" file and pick the typed putter or getter from the runtime class of
 * the value or default. The token helpers store an issue time and an expiry one hour later, and
 * the expiry check compares the clock against it. Missed calls are saved as one record per call
 * under a key prefix plus a millisecond stamp; they are later gathered, pruned after three hours
 * or cleared by a prefix scan.
 */
package com.samsung.connectime.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharedPreferencesUtils {
    private static final String TAG = SharedPreferencesUtils.class.getSimpleName();
    private static final String FILE_NAME = "share_data";
    private static final String KEY_TOKEN_ISSUE_TIME = "token_issue_time";
    private static final String KEY_TOKEN_EXPIRES_IN_TIME = "token_expires_in_time";
    /**
     * 3600 * 1000 ms is one hour, the lifetime added to the issue time when a token is stored;
     * 3,600,000 fits in an int, so the product does not overflow.
     */
    private static final long vaildTokenTimeGap = 3600 * 1000;
    private SharedPreferences.Editor editor;
    private SharedPreferences preferences;

    /**
     * 首次登录标志
     */
    public static final String KEY_FIRST_RUN = "first_run";

    /**
     * Same text as KEY_FIRST_RUN, but this one names a preferences file rather than a key.
     */
    public static final String FILE_NAME_FIRST_RUN = "first_run";

    public static final String KEY_SIGNOUT_RECORD = "signout_record";

    public static final String KEY_SA_TOKEN = "sa_token";

    public static final String KEY_SA_USER_ID = "sa_user_id";

    public static final String KEY_SA_CLIENT_ID = "sa_client_id";

    public static final String KEY_REACT_APP_SEP_SERVER_URL = "REACT_APP_SEP_SERVER_URL";

    public static final String KEY_DEVICE_ID = "device_id";
    public static final String KEY_REST_API_TOKEN = "rest_api_token";

    public static final String KEY_MY_PROFILE_ID = "my_profile_id";

    public static final String KEY_RECENT_USER = "recent_user";

    public static final String KEY_RECENT_ALL = "recent_all";

    /**
     * A prefix, not a full key: each saved record appends its millisecond stamp, and the readers
     * find records with startsWith.
     */
    private static final String KEY_MISSED_CALL_USER_INFO = "missed_call_user_info";
    private static final String KEY_REJECTED_CALL_USER_INFO = "rejected_call_user_info";

    /**
     * One editor is kept for the object's lifetime.
     */
    public SharedPreferencesUtils(Context context, String fileName) {
        preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    /**
     * A null list returns early and leaves any earlier value under key untouched; otherwise the
     * whole list is written as one JSON array string, and commit writes synchronously.
     */
    public <T> void setDataList(String key, List<T> dataList) {
        if (null == dataList) {
            return;
        }
        Gson gson = new Gson();
        String strJson = gson.toJson(dataList);
        editor.putString(key, strJson);
        editor.commit();
    }

    /**
     * Never returns null, since an absent key gives an empty list. Elements are decoded one at a
     * time, so if parsing fails partway the error is logged and the elements decoded so far are
     * returned; a failure on the third element yields a two-element list.
     */
    public <T> List<T> getDataList(String key, Class<T> cls) {
        List<T> dataList = new ArrayList<T>();
        String strJson = preferences.getString(key, null);
        if (null == strJson) {
            return dataList;
        }
        try {
            Gson gson = new Gson();
            JsonArray array = new JsonParser().parse(strJson).getAsJsonArray();
            for (JsonElement elem : array) {
                dataList.add(gson.fromJson(elem, cls));
            }

        } catch (Exception e) {
            Log.e("--sp保存data--", "EXCEPTION");
        }
        return dataList;
    }

    /**
     * Works like setDataList for a single object; null is ignored rather than clearing the key.
     */
    public <T> void setData(String key, T data) {
        if (null == data) {
            return;
        }
        Gson gson = new Gson();
        String strJson = gson.toJson(data);
        editor.putString(key, strJson);
        editor.commit();
    }

    /**
     * Returns null both when the key is absent and when the stored text fails to parse or map to
     * cls.
     */
    public <T> T getData(String key, Class<T> cls) {
        String strJson = preferences.getString(key, null);
        if (null == strJson) {
            return null;
        }
        T data = null;
        try {
            Gson gson = new Gson();
            data = gson.fromJson(new JsonParser().parse(strJson), cls);
        } catch (Exception e) {
            Log.e("--sp获取data--", "EXCEPTION");
        }
        return data;
    }

    /**
     * Writes to FILE_NAME, "share_data".
     */
    public static void setParam(Context context, String key, Object object) {
        setParam(context, FILE_NAME, key, object);
    }

    public static void setParam(Context context, String fileName, String key, Object object) {

        // Dispatch uses the simple class name, so only the five boxed types below are stored; any
        // other type writes nothing, though commit still runs. object must be non-null because
        // getClass() is called on it.
        String type = object.getClass().getSimpleName();
        SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        if ("String".equals(type)) {
            editor.putString(key, (String) object);
        } else if ("Integer".equals(type)) {
            editor.putInt(key, (Integer) object);
        } else if ("Boolean".equals(type)) {
            editor.putBoolean(key, (Boolean) object);
        } else if ("Float".equals(type)) {
            editor.putFloat(key, (Float) object);
        } else if ("Long".equals(type)) {
            editor.putLong(key, (Long) object);
        }

        editor.commit();
    }

    public static Object getParam(Context context, String key, Object defaultObject) {
        return getParam(context, FILE_NAME, key, defaultObject);
    }

    /**
     * Mirrors setParam: the class of the default picks the typed getter, so passing 0L reads with
     * getLong. A default of any other type returns null. If the stored value's type differs from
     * the default's, the typed getter throws ClassCastException.
     */
    public static Object getParam(Context context, String fileName, String key, Object defaultObject) {
        String type = defaultObject.getClass().getSimpleName();
        SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);

        if ("String".equals(type)) {
            return sp.getString(key, (String) defaultObject);
        } else if ("Integer".equals(type)) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if ("Boolean".equals(type)) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if ("Float".equals(type)) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if ("Long".equals(type)) {
            return sp.getLong(key, (Long) defaultObject);
        }

        return null;
    }

    /**
     * Clears only FILE_NAME; the "data" file and the files opened by instances are left as they
     * are.
     */
    public static void clearAll(Context context) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        sp.edit().clear().commit();
    }

    public static void clear(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        editor.commit();
    }

    public static void setSharedPreference(String sharedkey, String[] data, Context context) {
        // File "data" is separate from FILE_NAME.
        SharedPreferences sp = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        StringBuilder stringBuilder = new StringBuilder();
        // A null or empty array writes nothing and keeps any earlier value. Each element gets a
        // trailing '#', so {"a","b"} is stored as "a#b#".
        if (data != null && data.length > 0) {

            for (String date : data) {
                stringBuilder.append(date).append("#");
            }
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(sharedkey, stringBuilder.toString());
            editor.commit();
        }
    }

    public static String[] getSharedPreference(String sharedkey, Context context) {
        SharedPreferences sp = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        String text = sp.getString(sharedkey, "");
        // split drops trailing empty strings, so "a#b#" returns {"a","b"}; an absent key reads as
        // "" and returns a one-element array holding an empty string.
        return text.split("#");
    }

    /**
     * The token, user id, client id and both times go into one apply, so they land together in
     * memory while the disk write is asynchronous. A token issued at 1,000,000 ms expires at
     * 4,600,000 ms.
     */
    public static void storeSamsungAccountToken(Context context, String token, String clientId, String userId) {
        long issueTime = System.currentTimeMillis();
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_SA_TOKEN, token);
        editor.putString(KEY_SA_USER_ID, userId);
        editor.putString(KEY_SA_CLIENT_ID, clientId);
        editor.putLong(KEY_TOKEN_ISSUE_TIME, issueTime);
        editor.putLong(KEY_TOKEN_EXPIRES_IN_TIME, issueTime + vaildTokenTimeGap);
        editor.apply();
    }

    /**
     * Removes the same five keys that storeSamsungAccountToken writes, in one apply.
     */
    public static void clearSamsungAccountToken(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(KEY_SA_TOKEN);
        editor.remove(KEY_SA_USER_ID);
        editor.remove(KEY_SA_CLIENT_ID);
        editor.remove(KEY_TOKEN_ISSUE_TIME);
        editor.remove(KEY_TOKEN_EXPIRES_IN_TIME);
        editor.apply();
    }

    public static boolean isSamsungAccountTokenExpired(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // A missing expiry reads as 0, so with no stored token the check reports expired. The
        // comparison is strictly greater, so at exactly the expiry millisecond the token still
        // counts as valid.
        long expiresIn = preferences.getLong(KEY_TOKEN_EXPIRES_IN_TIME, 0);
        long currentTime = System.currentTimeMillis();
        return currentTime > expiresIn;
    }

    /**
     * Null or empty id arrays are logged and skipped, so no record without ids is written.
     */
    public static void saveMissedCallUserInfo(Context context, String timestamp, String[] missedUserIds) {
        if (missedUserIds == null || missedUserIds.length == 0) {
            Log.i(TAG, "saveMissedCallUserInfo: no user id");
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        long currentTimeStamp = System.currentTimeMillis();
        JSONObject object = new JSONObject();
        try {
            // current_timestamp is the save time used later for pruning; timestamp is the caller's
            // value, kept as given.
            object.put("current_timestamp", currentTimeStamp);
            object.put("timestamp", timestamp);
            JSONArray missedUserIdsArray = new JSONArray();
            for (int i = 0; i < missedUserIds.length; i++) {
                missedUserIdsArray.put(missedUserIds[i]);
            }
            object.put("user_id", missedUserIdsArray);
            Log.d(TAG, "object: " + object);
        } catch (JSONException e) {
            Log.e(TAG, "saveMissedCallUserInfo: " + e.getMessage());
        }
        // The key is the prefix plus the save time, so each call adds a record; two saves in the
        // same millisecond share a key, and the later one replaces the earlier.
        editor.putString(KEY_MISSED_CALL_USER_INFO + currentTimeStamp, object.toString());
        editor.apply();
    }

    /**
     * Builds {"missed_call_user_info":[...]} from every record with the prefix and drops stale
     * records as it goes; returns "" if JSON handling fails.
     */
    public static String getMissedCallUserInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        long currentTime = System.currentTimeMillis();
        Map<String, ?> spMap = preferences.getAll();
        String userInfoStr = "";
        if (spMap != null) {
            JSONArray infoArray = new JSONArray();
            try {
                for (Map.Entry<String, ?> entry : spMap.entrySet()) {
                    String key = entry.getKey();
                    if (key.startsWith(KEY_MISSED_CALL_USER_INFO)) {
                        String info = (String) entry.getValue();
                        Log.d(TAG, "UserInfo: " + info);
                        JSONObject jsonObject = new JSONObject(info);
                        long timeStamp = jsonObject.optLong("current_timestamp");
                        // The cutoff is 3 * 3600 * 1000 = 10,800,000 ms, three hours before now; a
                        // record with no current_timestamp reads as 0 and is removed.
                        if (timeStamp < currentTime - 3 * 3600 * 1000) {
                            editor.remove(key);
                        } else {
                            // Each record is added as its JSON text, so the result array holds
                            // strings rather than nested objects.
                            infoArray.put(info);
                        }
                    }
                }
                JSONObject resObj = new JSONObject();
                resObj.put("missed_call_user_info", infoArray);
                userInfoStr = resObj.toString();
                Log.d(TAG, "userInfoStr: " + resObj.toString());
            } catch (JSONException e) {
                Log.e(TAG, "getMissedCallUserInfo: " + e.getMessage());
            }
        }
        // Applies all the removals queued for stale records as one batch.
        editor.apply();
        return userInfoStr;
    }

    public static String getRejectedCallUserInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        String userInfoStr = "";
        try {
            // Reads one string from FILE_NAME with an empty default; rejected-call info sits under
            // a single key, not in a set of prefixed records.
            userInfoStr = (String) getParam(context, KEY_REJECTED_CALL_USER_INFO, "");
            Log.d(TAG, "userInfoStr: " + userInfoStr);
        } catch (Exception e) {
            Log.e(TAG, "getRejectedCallUserInfo: " + e.getMessage());
        }

        editor.apply();
        return userInfoStr;
    }

    /**
     * Removes every prefixed record regardless of age, using the same prefix scan as
     * getMissedCallUserInfo.
     */
    public static void clearMissedCallUserInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        Map<String, ?> spMap = preferences.getAll();
        if (spMap != null) {
            for (Map.Entry<String, ?> entry : spMap.entrySet()) {
                String key = entry.getKey();
                if (key.startsWith(KEY_MISSED_CALL_USER_INFO)) {
                    editor.remove(key);
                }
            }
        }
        editor.apply();
    }

    public static String getSepServerUrl(Context context) {
        String defaultSepServerUrl = "https://server.example/";
        // A value stored under KEY_REACT_APP_SEP_SERVER_URL wins; the fixed default is returned
        // only when none is stored.
        return (String) getParam(context, KEY_REACT_APP_SEP_SERVER_URL, defaultSepServerUrl);
    }
}
