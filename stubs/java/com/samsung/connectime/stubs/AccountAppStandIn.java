/*
 * Stand-in for the account app (package com.osp.app.signin), the sign-in service the app binds with
 * action com.msc.action.samsungaccount.REQUEST_SERVICE, which can't be had here. It keeps one device
 * account: requestAccessToken answers registered callbacks with a fresh access token and user_id while
 * signed in (an error bundle when signed out), its provider answers getSamsungAccountId, and signing
 * in or out sends the broadcasts the account app sends. Installed into Robolectric's host.
 */
package com.samsung.connectime.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.msc.sa.aidl.ISACallback;
import com.msc.sa.aidl.ISAService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public class AccountAppStandIn extends ISAService.Stub {
    public static final String PACKAGE = "com.osp.app.signin";
    public static final String AUTHORITY = "com.samsung.android.samsungaccount.accountmanagerprovider";
    private static AccountAppStandIn sInstance;

    private final Map<String, ISACallback> callbacks = new HashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>(); // token -> account id
    private String signedInAccount;
    private int registrations;

    /** Makes the stand-in the account app of this Robolectric host: bindable service and provider. */
    public static AccountAppStandIn install(Context context) {
        sInstance = new AccountAppStandIn();
        Intent intent = new Intent("com.msc.action.samsungaccount.REQUEST_SERVICE");
        intent.setClassName(PACKAGE, "com.msc.sa.service.RequestService");
        Shadows.shadowOf((android.app.Application) context.getApplicationContext())
                .setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), sInstance);
        Robolectric.setupContentProvider(AccountProvider.class, AUTHORITY);
        return sInstance;
    }

    public synchronized String signedInAccount() {
        return signedInAccount;
    }

    /** The account the account app issued this access token for, while it is still valid. */
    public synchronized String accountOf(String accessToken) {
        return accessTokens.get(accessToken);
    }

    /** The device's account, as it already is when the app starts (null: signed out). */
    public synchronized void setSignedInAccount(String accountId) {
        signedInAccount = accountId;
    }

    /** The user signs in on the device; the account app tells apps with its broadcast. */
    public void signIn(Context context, String accountId) {
        setSignedInAccount(accountId);
        context.sendBroadcast(new Intent("com.samsung.account.SAMSUNGACCOUNT_SIGNIN_COMPLETED"));
    }

    /** The access tokens issued so far expire; the account stays signed in. */
    public synchronized void expireAccessTokens() {
        accessTokens.clear();
    }

    /** Signing out revokes the account's tokens. */
    public void signOut(Context context) {
        synchronized (this) {
            signedInAccount = null;
            accessTokens.clear();
        }
        context.sendBroadcast(new Intent("com.samsung.account.SAMSUNGACCOUNT_SIGNOUT_COMPLETED"));
    }

    @Override
    public synchronized String registerCallback(String clientId, String clientSecret, String packageName, ISACallback callback) {
        String code = packageName + "-" + (++registrations);
        callbacks.put(code, callback);
        return code;
    }

    @Override
    public boolean requestAccessToken(int requestId, String registrationCode, Bundle data) throws android.os.RemoteException {
        ISACallback callback;
        Bundle result = new Bundle();
        synchronized (this) {
            callback = callbacks.get(registrationCode);
            if (callback == null) {
                return false;
            }
            if (signedInAccount != null) {
                // an expired token the app sends back is replaced
                accessTokens.remove(data.getString("expired_access_token"));
                String token = "sa-" + UUID.randomUUID();
                accessTokens.put(token, signedInAccount);
                result.putString("access_token", token);
                result.putString("user_id", signedInAccount);
                result.putString("client_id", data.getString("client_id"));
            } else {
                result.putString("error_code", "SAC_0102");
                result.putString("error_message", "Samsung account does not exist");
            }
        }
        callback.onReceiveAccessToken(requestId, result.containsKey("access_token"), result);
        return true;
    }

    @Override
    public synchronized boolean unregisterCallback(String registrationCode) {
        return callbacks.remove(registrationCode) != null;
    }

    /** The account app's provider: getSamsungAccountId answers result_code 0 and the account id when signed in. */
    public static class AccountProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle result = new Bundle();
            String account = sInstance.signedInAccount();
            if ("getSamsungAccountId".equals(method) && account != null) {
                result.putInt("result_code", 0);
                result.putString("result_message", account);
            } else {
                result.putInt("result_code", 1);
                result.putString("result_message", "not signed in");
            }
            return result;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
