/*
 * Static helpers used across the app: reading device contacts into app beans, fetching an image
 * over HTTP, detecting device traits through reflection, reading screen metrics and app version,
 * and handling the install referrer once. The contact helpers share one path: getContactsList
 * joins two content-provider queries, and both sync converters reshape its result. Shared state
 * lives in Values: getDeviceId fills Values.deviceId, and getAppVersionName caches into
 * Values.appVersionName. Most methods catch their own exceptions and return a fallback (empty
 * list, null, false, 0, "undefined") instead of throwing.
 */
package com.samsung.connectime.app.utils;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;
import android.webkit.WebView;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.common.util.CollectionUtils;
import com.samsung.connectime.app.SEPViewerActivity;
import com.samsung.connectime.app.bean.Contacts;
import com.samsung.connectime.app.bean.rest.request.PhoneBook;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Utils {
    public static final String TAG = "Utils";

    /**
     * Builds contacts in two passes. The first query reads every contact, keyed by _ID in a
     * LinkedHashMap so the map keeps the query's sort order. The second reads all phone rows and
     * appends each cleaned number to the contact whose CONTACT_ID matches. Returns an empty list
     * when there are no contacts or a column lookup throws IllegalArgumentException.
     */
    public static List<Contacts> getContactsList(Context context) {
        LinkedHashMap<String, Contacts> contactsHashMap = new LinkedHashMap<>();
        try {
            String sortType = ContactsContract.Data.SORT_KEY_PRIMARY;
            // Sorted ascending by the primary sort key using locale-aware collation, and that
            // order carries through to the returned list.
            Cursor contactCursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, sortType + " COLLATE LOCALIZED asc");
            while (contactCursor.moveToNext()) {
                Contacts temp = new Contacts();

                String id = contactCursor.getString(contactCursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                String name = contactCursor.getString(contactCursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                String photo = contactCursor.getString(contactCursor.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_URI));

                temp.displayName = name;
                temp.picture = photo;
                contactsHashMap.put(id, temp);
            }
            contactCursor.close();

            // The phone query only runs when at least one contact was found.
            if (contactsHashMap.size() > 0) {
                Cursor phoneCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
                while (phoneCursor.moveToNext()) {
                    String phone = phoneCursor.getString(phoneCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    // Strips dashes and spaces, so "555-12 34" becomes "5551234". A number that
                    // ends up empty is skipped.
                    phone = phone.replace("-", "").replace(" ", "");
                    if (phone.isEmpty())
                        continue;
                    String id = phoneCursor.getString(phoneCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

                    // A phone row whose CONTACT_ID was not seen in the first pass is logged and
                    // dropped.
                    Contacts temp = contactsHashMap.get(id);
                    if(temp != null){
                        temp.getPhoneNumberList().add(phone);
                    }else{
                        Log.e(TAG, "temp is null ");
                    }
                }
                phoneCursor.close();

                List<Contacts> contactsList = new ArrayList<>(contactsHashMap.size());
                contactsHashMap.forEach((String s, Contacts contacts) -> {
                    // Keeps only contacts with a non-null, non-empty number list, so contacts
                    // without any phone row are excluded from the result.
                    if(contacts.phoneNumberList != null && !contacts.phoneNumberList.isEmpty()){
                        contactsList.add(contacts);
                    }
                });
                return contactsList;
            }
            else {
                Log.i(TAG, "contactsHashMap size <= 0");
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.e(TAG, "Fail to getContactsList: " + e.getMessage());
        }
        return new ArrayList<>();
    }

    /**
     * Maps each contact to a PhoneBook holding its display name and full number list. Any
     * exception is logged and yields an empty list.
     */
    public static ArrayList<PhoneBook> getPhoneBooksToSync(Context context) {

        try {
            List<Contacts> contactsList = getContactsList(context);
            return contactsList.size() == 0 ? new ArrayList<>() : (ArrayList<PhoneBook>) contactsList.stream()
                    .map(contacts -> new PhoneBook(contacts.displayName, contacts.phoneNumberList))
                    .collect(Collectors.toList());

        }catch (Exception e){
            Log.e(TAG, "getPhoneBooksToSync: "+ e.toString());
        }
        return new ArrayList<>();

    }

    /**
     * Reduces each contact to its first number only. get(0) is reached only for contacts that
     * getContactsList kept because their number list was non-empty.
     */
    public static ArrayList<Contacts> getPhoneBooksWithSingleNumber(Context context) {

        try {
            List<Contacts> contactsList = getContactsList(context);
            return contactsList.size() == 0 ? new ArrayList<>() : (ArrayList<Contacts>) contactsList.stream()
                    .map(contacts -> new Contacts(contacts.displayName, contacts.phoneNumberList.get(0)))
                    .collect(Collectors.toList());

        }catch (Exception e){
            Log.e(TAG, "getPhoneBooksWithSingleNumber: "+ e.toString());
        }

        return new ArrayList<>();
    }

    /**
     * Does a blocking download and decodes the body as a bitmap. The 6000 ms limit covers
     * connecting only. Returns null if any step throws or the data cannot be decoded.
     */
    public static Bitmap getURLImage(String url) {
        URL aURL;
        HttpURLConnection conn;
        Bitmap bm = null;
        try{
            aURL = new URL(url);
            conn = (HttpURLConnection) aURL.openConnection();
            conn.setConnectTimeout(6 * 1000);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.connect();
            InputStream is = conn.getInputStream();
            bm = BitmapFactory.decodeStream(is);
            is.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return bm;
    }

    public static String getDeviceName() {
        return Build.DEVICE;
    }

    /**
     * Resolves the id in three tiers and stores it in Values.deviceId instead of returning it.
     * First it uses the in-memory value, then the stored "device_id" preference, then a freshly
     * generated id. A generated id is persisted, so later process starts reuse it.
     */
    public static void getDeviceId(Context context) {
        Log.d(TAG, "Values.deviceId="+Values.deviceId);
        if(Values.deviceId == null || Values.deviceId.isEmpty()){
            Values.deviceId = (String) SharedPreferencesUtils.getParam(context, "device_id", "");
            Log.d(TAG, "SharedPreferencesUtils Values.deviceId="+Values.deviceId);
            if(Values.deviceId == null || Values.deviceId.isEmpty()){
                Values.deviceId = UniqueIdUtils.getUniqueId();
                SharedPreferencesUtils.setParam(context, "device_id", Values.deviceId);
                Log.d(TAG, "UniqueIdUtils.getUniqueId Values.deviceId="+ Values.deviceId);
            }
        }
    }

    /**
     * Reads a vendor Configuration field by reflection. 0 maps to "main" and 5 maps to "sub". Any
     * other value, or a missing field, gives "undefined".
     */
    public static String getDisplayType(Configuration config) {
        try {
            Field field = config.getClass().getField("semDisplayDeviceType");
            int type = field.getInt(config);
            if (type == 0) {
                return "main";
            } else if (type == 5) {
                return "sub";
            }
         } catch (Exception e) {
            e.printStackTrace();
        }
        return "undefined";
    }

    public static void setScreenOrientation(Activity activity){
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        Log.i(TAG, "setScreenOrientation : "+ activity.getRequestedOrientation());
    }

    /**
     * True only when the device is detected as a fold type and the application configuration
     * reports the "main" display. Any exception gives false.
     */
    public static boolean isFolderMainScreen(Context context) {
        boolean isMain = false;
        try {
            isMain = isFolder() && "main".equals(getDisplayType(context.getApplicationContext().getResources().getConfiguration()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isMain;
    }

    /**
     * Uses two detection paths. On exactly API 29 it matches substrings of the product-name system
     * property. On every other level it asks a vendor feature class for a boolean. Any reflection
     * failure or null result leaves the answer false.
     */
    public static boolean isFolder(){
        boolean fold = false;
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q){
            try {
                Class<?> clazz = Class.forName("android.os.SemSystemProperties");
                Method method = clazz.getMethod("get", String.class);
                // Lowercased with Locale.US so the substring checks do not depend on the device's
                // default locale.
                String model = ((String) Objects.requireNonNull(method.invoke(null, "ro.product.name"))).toLowerCase(Locale.US);
                Log.i(TAG, "getDeviceModel fold : "+ model);
                fold = model.contains("winner") || model.contains("f2q") || model.contains("zodiac") || model.contains("q2q");
            }catch (Exception e){
                e.printStackTrace();
            }
        }else{
            try {
                Class<?> clazz = Class.forName("com.samsung.android.feature.SemFloatingFeature");
                Method methodInstance = clazz.getMethod("getInstance");
                Method methodString = clazz.getMethod("getBoolean", String.class);
                // The feature object comes from the static getInstance call. requireNonNull turns
                // a null answer into an exception, and that exception leaves fold false.
                fold = Objects.requireNonNull((Boolean) methodString.invoke(methodInstance.invoke(null), "SEC_FLOATING_FEATURE_FRAMEWORK_SUPPORT_FOLDABLE_TYPE_FOLD"));
                Log.i(TAG, "getDeviceModel fold : "+ fold);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return fold;
    }

    public static boolean isTablet(){
        boolean tablet = false;
        try {
            Class<?> clazz = Class.forName("android.os.SemSystemProperties");
            Method method = clazz.getMethod("get", String.class);
            // The device counts as a tablet when the build characteristics property contains
            // "tablet" anywhere in its value.
            String characteristics =  Objects.requireNonNull(method.invoke(null, "ro.build.characteristics")).toString();
            if(characteristics.contains("tablet")){
                tablet = true;
            }
            Log.i(TAG, "getDeviceModel tablet : "+ tablet);
        }catch (Exception e){
            e.printStackTrace();
        }
        return tablet;
    }


    public static boolean isSamsungMobile() {
        // Exact, case-sensitive match against Build.BRAND.
        return "samsung".equals(Build.BRAND);
    }


    /**
     * Cuts the list into consecutive chunks of batchSize, in original order. For example, 10 items
     * with batchSize 4 give remainder 1 and packetCount 3, so the chunks cover indexes 0-3, 4-7
     * and 8-9. A null or empty list returns an immutable empty list.
     */
    public static <T> List<List<T>> splitList(List<T> list, int batchSize) {
        if (CollectionUtils.isEmpty(list)) {
            return Collections.emptyList();
        }
        int totalSize = list.size();
        int remainder = totalSize % batchSize == 0 ? 0 : 1;
        int packetCount = totalSize / batchSize + remainder;
        // Both streams are ordered, so skip and limit select the same slice even when run in
        // parallel, and the chunks are collected in index order.
        return Stream.iterate(0, x -> x + 1).limit(packetCount).parallel()
                .map(x -> list.parallelStream().skip((long) x * batchSize).limit(batchSize).collect(Collectors.toList()))
                .filter(inner -> !inner.isEmpty()).collect(Collectors.toList());
    }


    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive results to the nearest pixel. For example,
        // 10 dp at density 2.75 gives 27.5 + 0.5, which truncates to 28.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int getWindowWidth(Context context) {
        return context.getApplicationContext().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getWindowHeight(Context context) {
        return context.getApplicationContext().getResources().getDisplayMetrics().heightPixels;
    }

    public static int getOrientation(Context context) {
        return context.getApplicationContext().getResources().getConfiguration().orientation;
    }

    public static int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        // Looks up the framework dimension by name. If the lookup returns 0 (not found), the
        // method returns 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    public static long getAppVersionCode(Context context) {
        long currentVersionCode = 0;
        try {
            PackageInfo packageInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode includes the major version bits. The method returns 0 if the
            // package lookup fails.
            currentVersionCode = packageInfo.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("", e.getMessage());
        }
        return currentVersionCode;
    }

    /**
     * Caches the version name in the shared Values.appVersionName buffer. The first call with an
     * empty buffer reads PackageInfo and writes it into the buffer; later calls return the
     * buffered text without querying the package manager.
     */
    public static String getAppVersionName(Context context) {
        String appVersionName = "";
        if(!Values.appVersionName.toString().equals("")){
            appVersionName = Values.appVersionName.toString();
        }else {
            try {
                PackageInfo packageInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0);
                appVersionName = packageInfo.versionName;
                // Replacing from 0 on an empty buffer simply sets its contents to the version
                // name.
                Values.appVersionName.replace(0, appVersionName.length(), appVersionName);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("", e.getMessage());
            }
        }
        return appVersionName;
    }

    public static void moveMainActivityToFront(Activity activity) {
        Intent intent = new Intent(activity, SEPViewerActivity.class);
        // With REORDER_TO_FRONT, an existing SEPViewerActivity in the task is moved to the top
        // instead of a second instance being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
    }

    public static void cancelAllNotification(Context context) {
        Log.i(TAG, "cancelAllNotification: ");
        try {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.cancelAll();
        }catch (Exception e){
            Log.e(TAG, "cancelAllNotification: "+ e.getMessage());
        }
    }

    /**
     * Runs at most once per stored preference. The "first_run" flag defaults to true, and the
     * method returns immediately once the flag is false. On an OK response it reads the referrer
     * details, logs them, and passes the referrer URL to the page in the given WebView through
     * CommWithJS. Other response codes only log.
     */
    public static void handleInstallReferrer(Context context, WebView webView) {
        final String KEY = "first_run";
        final boolean DEFAULT = true;
        boolean firstRun = (boolean) SharedPreferencesUtils.getParam(context, KEY, KEY, DEFAULT);
        if (!firstRun) return;
        // The flag is cleared before connecting, so a failed or disconnected referrer lookup is
        // not attempted again on later runs.
        SharedPreferencesUtils.setParam(context, KEY, KEY, !DEFAULT);

        InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                Log.i(TAG, "[InstallReferrer] onInstallReferrerSetupFinished." + responseCode);
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        try {
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            String referrerUrl = response.getInstallReferrer();
                            long referrerClickTime = response.getReferrerClickTimestampSeconds();
                            long appInstallTime = response.getInstallBeginTimestampSeconds();
                            boolean instantExperienceLaunched = response.getGooglePlayInstantParam();

                            Log.i(TAG, "[InstallReferrer] referrerUrl:" + referrerUrl);
                            Log.i(TAG, "[InstallReferrer] referrerClickTime:" + referrerClickTime);
                            Log.i(TAG, "[InstallReferrer] appInstallTime:" + appInstallTime);
                            Log.i(TAG, "[InstallReferrer] instantExperienceLaunched:" + instantExperienceLaunched);
                            CommWithJS.onInstallReferrerReceived(webView, referrerUrl);
                        } catch (RemoteException e) {
                            Log.e(TAG, "[InstallReferrer] getInstallReferrer failed." + e);
                        } finally {
                            // Ends the connection in finally, so it is released after a successful
                            // read and after a RemoteException alike.
                            referrerClient.endConnection();
                        }
                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                Log.i(TAG, "[InstallReferrer] onInstallReferrerServiceDisconnected.");
            }
        });
    }
}
