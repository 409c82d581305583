package com.samsung.connectime;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaDrm;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseApp;
import com.samsung.connectime.app.SEPViewerActivity;
import com.samsung.connectime.app.activity.VCIncomingCallActivity;
import com.samsung.connectime.app.fcm.VCFirebaseMessagingService;
import com.samsung.connectime.app.screenShare.PaletteObject;
import com.samsung.connectime.app.utils.SharedPreferencesUtils;
import com.samsung.connectime.app.utils.Values;
import com.samsung.connectime.stubs.AccountAppStandIn;
import com.samsung.connectime.stubs.CameraStandIn;
import com.samsung.connectime.stubs.GoogleServicesStandIn;
import com.samsung.connectime.stubs.RestServerStandIn;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part of a run, as Android's start-up and the user's phone give it: Firebase's and
 * WorkManager's start-up, the stand-ins from stubs/ (REST server on loopback, the account app, the
 * cameras), the user's answers to the permission prompts, a network, storage, contacts and the
 * ringtones' media. Then the app's own classes run from the manifest's launcher activity.
 */
public class AppHost {
    public static final String ME = "user-me";
    public static final String PEER = "user-peer";
    public static final String PEER_PHONE = "5551234567";

    public final Application app = RuntimeEnvironment.getApplication();
    public final AccountAppStandIn accounts;
    public final RestServerStandIn rest;
    public ActivityController<SEPViewerActivity> controller;

    /** The phone's contacts: {name, number} rows. */
    public static final List<String[]> CONTACTS = new ArrayList<>();

    public AppHost(boolean signedIn) throws Exception {
        // Android's VM: Retrofit then delivers its callbacks on the main thread, as on a device
        System.setProperty("java.vm.name", "Dalvik");
        resetStatics();
        ShadowLog.clear();
        CONTACTS.clear();
        CONTACTS.add(new String[] {"Peer Person", "555-123 4567"});
        CONTACTS.add(new String[] {"Ann Other", "555 000 1111"});
        FirebaseApp.initializeApp(app);
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        accounts = AccountAppStandIn.install(app);
        accounts.setSignedInAccount(signedIn ? ME : null);
        Handler main = new Handler(Looper.getMainLooper());
        rest = new RestServerStandIn(accounts::accountOf, (pushKey, data) -> main.post(() -> {
            try {
                GoogleServicesStandIn.deliver(app, pushKey, data);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }));
        rest.addUser(ME, "Me", "Myself", "5559990000", "togetherness", "devicehome");
        rest.addUser(PEER, "Peer", "Person", PEER_PHONE, "togetherness");
        SharedPreferencesUtils.setParam(app, "REACT_APP_SEP_SERVER_URL", rest.baseUrl());
        SharedPreferencesUtils.setParam(app, "server_url", "DEVICE_HOME_SERVER_URL", rest.baseUrl());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        CameraStandIn.install(app);
        ShadowStatFs.registerStats("/", 1 << 22, 1 << 21, 1 << 21); // 16 GB of storage, half of it free
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        setNetwork(true);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        for (String raw : new String[] {"ringtone", "my_call_incoming_connecti_me"}) {
            Uri uri = Uri.parse("android.resource://" + app.getPackageName() + "/"
                    + app.getResources().getIdentifier(raw, "raw", app.getPackageName()));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(600, 0));
        }
    }

    /** Whether the active network reaches the internet. */
    public void setNetwork(boolean online) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** The launcher starts the app (with an intent such as a room link's, or the launcher's own). */
    public SEPViewerActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(SEPViewerActivity.class, intent).setup();
        idle(Duration.ofMillis(500));
        return controller.get();
    }

    public SEPViewerActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).setClassName(app, SEPViewerActivity.class.getName()));
    }

    public WebView webView() {
        return SEPViewerActivity.getWebView();
    }

    /** The page's script: the object the app added to its WebView as "android". */
    public SEPView.WebAppInterface page() {
        return (SEPView.WebAppInterface) shadowOf(webView()).getJavascriptInterface("android");
    }

    /** The WebView finished loading url (a route of the page), as it tells its client. */
    public void pageFinished(String url) {
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        client.onPageFinished(webView(), url);
        idle(Duration.ZERO);
    }

    /** A GET that the page's WebView makes for url in its main frame, as its client is asked. */
    public static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public java.util.Map<String, String> getRequestHeaders() {
                return java.util.Map.of();
            }
        };
    }

    /** The messages the app sent to the page, as CommWithJS logs each jsInterface call. */
    public static List<String> pageMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CommWithJS")) {
            if (item.msg.contains("json data")) {
                messages.add(item.msg);
            }
        }
        return messages;
    }

    public static boolean pageGot(String actionType) {
        return pageMessages().stream().anyMatch(m -> m.startsWith(actionType + ":") || m.contains("\"actionType\":\"" + actionType + "\""));
    }

    /** The snackbar shown on the activity, or null. */
    public static Snackbar.SnackbarLayout snackbar(android.app.Activity activity) {
        return find(activity.getWindow().getDecorView(), Snackbar.SnackbarLayout.class);
    }

    /** The first view of this type in the view's tree, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Lets the main looper and the app's other threads run for this much of the clock. */
    public static void idle(Duration duration) {
        ShadowLooper.idleMainLooper(duration.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper until the condition holds (the server and the app's threads run meanwhile). */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Like idleUntil, with the clock running on a second a round: for what the app's own loopers do later. */
    public static void runUntil(String what, BooleanSupplier condition) {
        runUntil(what, Duration.ofSeconds(1), condition);
    }

    /** Like runUntil, with the clock running on by this step a round (a short one where the app's threads race the clock). */
    public static void runUntil(String what, Duration step, BooleanSupplier condition) {
        idleUntil(what, () -> {
            idle(step);
            return condition.getAsBoolean();
        });
    }

    public void stop() {
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        rest.stop();
        synchronized (SEPViewerActivity.deviceRegisteredLock) {
            SEPViewerActivity.deviceRegisteredLock.notifyAll();
        }
    }

    /** Process-wide state lives on between tests in one JVM: start each run as a new process would. */
    private static void resetStatics() throws Exception {
        for (Field f : Values.class.getDeclaredFields()) {
            Object v = f.get(null);
            if (v instanceof AtomicBoolean) {
                ((AtomicBoolean) v).set(false);
            } else if (v instanceof AtomicInteger) {
                ((AtomicInteger) v).set(0);
            } else if (v instanceof StringBuffer) {
                ((StringBuffer) v).setLength(0);
            } else if (f.getType() == int.class) {
                f.setInt(null, f.getName().equals("paletteStrokeProgress") ? 6 : 0);
            } else if (f.getType() == boolean.class) {
                f.setBoolean(null, false);
            } else {
                f.set(null, null);
            }
        }
        setStatic(SEPViewerActivity.class, "mSEPView", null);
        setStatic(SEPViewerActivity.class, "networkUnavailableDialog", null);
        setStatic(EventBus.class, "defaultInstance", null);
        setStatic(com.samsung.sepsdk.SEPManager.class, "mInstance", null);
        VCFirebaseMessagingService.curLifecycle = "";
        VCIncomingCallActivity.vcIncomingCallActivity = null;
        PaletteObject.currentColorSelected = R.id.palette_black_bg;
        GoogleServicesStandIn.reset();
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** The phone's Widevine DRM, which gives the device's unique id (set for all runs in robolectric.properties). */
    @Implements(MediaDrm.class)
    public static class DeviceDrm {
        @Implementation
        protected byte[] getPropertyByteArray(String propertyName) {
            return MediaDrm.PROPERTY_DEVICE_UNIQUE_ID.equals(propertyName) ? new byte[] {12, -34, 56} : null;
        }
    }

    /** The phone's contacts database, holding CONTACTS. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            boolean phones = uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString());
            MatrixCursor cursor = new MatrixCursor(phones
                    ? new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.CONTACT_ID}
                    : new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_URI});
            for (int i = 0; i < CONTACTS.size(); i++) {
                String[] c = CONTACTS.get(i);
                cursor.addRow(phones ? new Object[] {c[1], String.valueOf(i + 1)} : new Object[] {String.valueOf(i + 1), c[0], null});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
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

    /** The last intent the app started this service with (the test then runs the service, as Android would). */
    public Intent startedService(Class<?> service) {
        List<Intent> started = shadowOf(app).getAllStartedServices();
        for (int i = started.size() - 1; i >= 0; i--) {
            if (started.get(i).getComponent() != null && service.getName().equals(started.get(i).getComponent().getClassName())) {
                return started.get(i);
            }
        }
        throw new AssertionError(service.getSimpleName() + " was not started");
    }

    private final java.util.Map<Class<?>, org.robolectric.android.controller.ServiceController<?>> services = new java.util.HashMap<>();

    /** The launcher starts the app, the page signs in with the service, and the device is registered for push. */
    public SEPViewerActivity launchSignedIn() throws Exception {
        SEPViewerActivity activity = launch();
        idleUntil("account status", () -> Values.isSepUser.get() == 2);
        page().signInSuccessWithSEP(ME);
        idleUntil("push registration", () -> !rest.devices(ME).isEmpty());
        return activity;
    }

    /** callerId calls the user: the push is handled up to the incoming-call notification, and Android runs the ringtone service the app started. Returns {notificationId, meetingId}. */
    public String[] ring(String callerId) {
        String[] call = rest.startCall(callerId, ME);
        idleUntil("incoming-call notification", () -> Values.notifyId != 0);
        runStartedServices();
        idleUntil("ringtone service's thread", () -> ofMediaThread("mHandler") != null);
        return call;
    }

    public List<android.app.Notification> notifications() {
        return shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications();
    }

    /** Android runs the app's startService calls: each service created once (again after it stopped itself), then given the command. */
    public void runStartedServices() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (!app.getPackageName().equals(i.getComponent().getPackageName())) {
                continue;
            }
            Intent intent = i;
            org.robolectric.android.controller.ServiceController<?> c = services.get(classOf(intent));
            if (c != null && shadowOf(c.get()).isStoppedBySelf()) {
                services.remove(classOf(intent)).destroy();
            }
            services.computeIfAbsent(classOf(intent), cls -> Robolectric.buildService(cls.asSubclass(android.app.Service.class), intent).create())
                    .withIntent(intent).startCommand(0, 0);
            idle(Duration.ZERO);
        }
    }

    /** The app's process ends: its running services are destroyed. */
    public void stopServices() {
        services.values().forEach(org.robolectric.android.controller.ServiceController::destroy);
        services.clear();
    }

    /** The app's running service of this class, or null. */
    public <T> T service(Class<T> cls) {
        return services.containsKey(cls) ? cls.cast(services.get(cls).get()) : null;
    }

    /** The last reply the server received. */
    public JSONObject lastReply() {
        return rest.replies.get(rest.replies.size() - 1);
    }

    /** Whether the app's running service of this class has stopped itself. */
    public boolean stoppedItself(Class<?> cls) {
        return services.containsKey(cls) && shadowOf(services.get(cls).get()).isStoppedBySelf();
    }

    /** Whether SEPMediaService's player is playing the ringtone. */
    public boolean ringing() {
        Object player = ofMediaThread("mMediaPlayer");
        return player != null && ((android.media.MediaPlayer) player).isPlaying();
    }

    /** A field of SEPMediaService's media thread, or null while there is none. */
    private Object ofMediaThread(String name) {
        try {
            Object service = service(com.samsung.connectime.app.service.SEPMediaService.class);
            Object thread = service == null ? null : field(service, "mMediaThread");
            return thread == null ? null : field(thread, name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object field(Object o, String name) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Android starts the activity the app (or a PendingIntent) asked for: a new intent to the running singleTask viewer, else a new activity. */
    public android.app.Activity runStartedActivity() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        Class<?> cls = classOf(intent);
        if (cls == SEPViewerActivity.class && controller != null && !controller.get().isDestroyed()) {
            controller.newIntent(intent);
            idle(Duration.ZERO);
            return controller.get();
        }
        android.app.Activity activity = Robolectric.buildActivity(cls.asSubclass(android.app.Activity.class), intent).setup().get();
        idle(Duration.ZERO);
        return activity;
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
