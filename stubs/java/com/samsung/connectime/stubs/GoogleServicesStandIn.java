/*
 * Stand-ins for Google's services, which need Play services and Google's servers: Firebase Cloud
 * Messaging (the push token and push delivery), Dynamic Links (short links and the link back), Play
 * in-app update (the library's own FakeAppUpdateManager: no update unless one is set), the Play
 * Store's install referrer (none unless the install came from the store) and Play services
 * availability. They are Robolectric shadows set for all runs in robolectric.properties,
 * with only the calls the app makes.
 */
package com.samsung.connectime.stubs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

public class GoogleServicesStandIn {
    private static String sToken;
    private static FirebaseMessagingService sMessagingService;
    private static FakeAppUpdateManager sAppUpdateManager;
    private static Bundle sInstallReferrer;
    private static final Map<Uri, Uri> sShortLinks = new HashMap<>();

    /** A new install: no push token, no messaging service running, no short links, no update. */
    public static void reset() {
        sToken = null;
        sMessagingService = null;
        sAppUpdateManager = null;
        sInstallReferrer = null;
        sShortLinks.clear();
    }

    /** The app was installed from the Play Store, which recorded the referrer of the link the user followed. */
    public static void installFromPlayStore(String referrer) {
        long now = System.currentTimeMillis() / 1000;
        sInstallReferrer = new Bundle();
        sInstallReferrer.putString("install_referrer", referrer);
        sInstallReferrer.putLong("referrer_click_timestamp_seconds", now - 60);
        sInstallReferrer.putLong("install_begin_timestamp_seconds", now - 30);
    }

    /** The install's push token, made on first use. */
    public static synchronized String token() {
        if (sToken == null) {
            sToken = "fcm-" + UUID.randomUUID();
        }
        return sToken;
    }

    /** The app's messaging service: the one its manifest declares for MESSAGING_EVENT, started once. */
    private static FirebaseMessagingService messagingService(Context context) throws ClassNotFoundException {
        if (sMessagingService == null) {
            List<ResolveInfo> services = context.getPackageManager().queryIntentServices(
                    new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName()), 0);
            sMessagingService = Robolectric.buildService(Class.forName(services.get(0).serviceInfo.name)
                    .asSubclass(FirebaseMessagingService.class)).create().get();
        }
        return sMessagingService;
    }

    /** FCM delivers a data message sent to pushKey, if it is this install's token. Call on the main thread. */
    public static boolean deliver(Context context, String pushKey, Map<String, String> data) throws ClassNotFoundException {
        if (!pushKey.equals(sToken)) {
            return false;
        }
        messagingService(context).onMessageReceived(new RemoteMessage.Builder(pushKey).setData(data).build());
        return true;
    }

    /** FCM rotates the install's token and tells the app. */
    public static String rotateToken(Context context) throws ClassNotFoundException {
        synchronized (GoogleServicesStandIn.class) {
            sToken = "fcm-" + UUID.randomUUID();
        }
        messagingService(context).onNewToken(sToken);
        return sToken;
    }

    /** The Play Store's update records for this app, as AppUpdateManagerFactory hands them out. */
    public static synchronized FakeAppUpdateManager appUpdateManager(Context context) {
        if (sAppUpdateManager == null) {
            sAppUpdateManager = new FakeAppUpdateManager(context.getApplicationContext());
        }
        return sAppUpdateManager;
    }

    @Implements(FirebaseMessaging.class)
    public static class ShadowFirebaseMessaging {
        @Implementation
        protected Task<String> getToken() {
            return Tasks.forResult(token());
        }
    }

    @Implements(AppUpdateManagerFactory.class)
    public static class ShadowAppUpdateManagerFactory {
        @Implementation
        protected static AppUpdateManager create(Context context) {
            return appUpdateManager(context);
        }
    }

    /** The Play Store's referrer service: it answers only for an install it made. */
    @Implements(className = "com.android.installreferrer.api.InstallReferrerClientImpl")
    public static class ShadowInstallReferrerClient {
        @Implementation
        protected void startConnection(InstallReferrerStateListener listener) {
            listener.onInstallReferrerSetupFinished(sInstallReferrer != null ? InstallReferrerClient.InstallReferrerResponse.OK
                    : InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE);
        }

        @Implementation
        protected ReferrerDetails getInstallReferrer() {
            return new ReferrerDetails(sInstallReferrer);
        }

        @Implementation
        protected void endConnection() {
        }
    }

    @Implements(GoogleApiAvailability.class)
    public static class ShadowGoogleApiAvailability {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Implements(FirebaseDynamicLinks.class)
    public static class ShadowFirebaseDynamicLinks {
        @Implementation
        protected static FirebaseDynamicLinks getInstance() {
            return new DynamicLinks();
        }
    }

    /** Short links are made on the long link's own domain and resolve back to it. */
    @Implements(DynamicLink.Builder.class)
    public static class ShadowDynamicLinkBuilder {
        @RealObject
        private DynamicLink.Builder realBuilder;
        private Uri longLink;

        @Implementation
        protected DynamicLink.Builder setLongLink(Uri uri) {
            longLink = uri;
            return realBuilder;
        }

        @Implementation
        protected Task<ShortDynamicLink> buildShortDynamicLink() {
            if (longLink == null || longLink.getQueryParameter("link") == null) {
                return Tasks.forException(new IllegalArgumentException("no long link with a link parameter"));
            }
            Uri shortLink;
            synchronized (sShortLinks) {
                shortLink = new Uri.Builder().scheme("https").authority(longLink.getAuthority())
                        .path(Integer.toString(sShortLinks.size() + 1, 36) + Integer.toHexString(longLink.hashCode())).build();
                sShortLinks.put(shortLink, longLink);
            }
            return Tasks.forResult(new ShortDynamicLink() {
                @Override
                public Uri getShortLink() {
                    return shortLink;
                }

                @Override
                public Uri getPreviewLink() {
                    return shortLink.buildUpon().appendQueryParameter("d", "1").build();
                }

                @Override
                public List<? extends Warning> getWarnings() {
                    return List.of();
                }
            });
        }
    }

    /** Resolves a short link it made, or a long link, to the deep link in its link parameter. */
    public static class DynamicLinks extends FirebaseDynamicLinks {
        @Override
        public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
            return getDynamicLink(intent.getData());
        }

        @Override
        public Task<PendingDynamicLinkData> getDynamicLink(Uri uri) {
            Uri longLink;
            synchronized (sShortLinks) {
                longLink = uri == null ? null : sShortLinks.getOrDefault(uri, uri);
            }
            String deepLink = longLink == null || longLink.isOpaque() ? null : longLink.getQueryParameter("link");
            return Tasks.forResult(deepLink == null ? null
                    : new PendingDynamicLinkData(deepLink, 0, System.currentTimeMillis(), null) {
                    });
        }

        @Override
        public DynamicLink.Builder createDynamicLink() {
            return new DynamicLink.Builder(null);
        }
    }
}
