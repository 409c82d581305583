/*
 * Robolectric tests that drive the activity through AppHost, either by calling the page's
 * JavaScript interface from host.page() or by reporting a page URL as finished, and then check
 * what the app did: window flags, started and stopped services and activities, toasts, audio
 * routing and the messages sent back to the page as read from AppHost.pageMessages(). Posted work
 * only runs when a test idles the looper, and started services only run when runStartedServices is
 * called, so each test idles or runs services before it asserts on their effects.
 */
package com.samsung.connectime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.view.WindowManager;

import com.jakewharton.processphoenix.ProcessPhoenix;
import com.samsung.connectime.app.SEPViewerActivity;
import com.samsung.connectime.app.fcm.VCFirebaseMessagingService;
import com.samsung.connectime.app.service.SEPIncallForegroundService;
import com.samsung.connectime.app.utils.SharedPreferencesUtils;
import com.samsung.connectime.stubs.GoogleServicesStandIn;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** In-call notification, picture-in-picture, ringtone, page helpers and events, reboot. */
@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {
    /**
     * Assigned per test, by launch() or directly, and stopped in tearDown.
     */
    private AppHost host;

    @After
    public void tearDown() {
        // Runs after every test, failed ones included; it dereferences host, so every test has to
        // create one first.
        host.stop();
    }

    private SEPViewerActivity launch() throws Exception {
        host = new AppHost(true);
        return host.launch();
    }

    private boolean keepsScreenOn(SEPViewerActivity activity) {
        // Masks the window's current layout flags, so other flags set on the window don't affect
        // the answer.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void incallPageShowsTheNotificationWhoseActionLeavesTheCall() throws Exception {
        SEPViewerActivity activity = launch();
        // Finishing the in-call route sets the keep-screen-on flag at once, but the foreground
        // service it requests only runs in runStartedServices, so its notification can be read
        // only after that call.
        host.pageFinished("https://connectime.net#/Incall");
        assertTrue(keepsScreenOn(activity));
        host.runStartedServices();
        Notification notification = shadowOf(host.service(SEPIncallForegroundService.class)).getLastForegroundNotification();
        assertEquals("Leave the call", notification.actions[0].title.toString());

        // the user taps "leave the call"
        notification.actions[0].actionIntent.send();
        // The notification's pending intent is recorded as a started activity rather than
        // delivered, so the test hands it to the activity with newIntent itself.
        Intent tapped = shadowOf(host.app).getNextStartedActivity();
        assertEquals("foreground_action_leave_call", tapped.getAction());
        host.controller.newIntent(tapped);
        AppHost.idle(Duration.ZERO);
        // The leave action reaches the page as JSON with actionData before actionType; the
        // substring check depends on that key order.
        assertTrue(AppHost.pageMessages().toString().contains("{\"actionData\":\"leave_call\",\"actionType\":\"leaveCall\"}"));

        // the page left the call: the service stops and the screen may turn off
        host.pageFinished("https://connectime.net#/Home");
        // Any route other than the call route, here Home, stops the service and clears the
        // screen-on flag.
        assertEquals(SEPIncallForegroundService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
        assertFalse(keepsScreenOn(activity));
    }

    @Test
    public void leavingDuringACallEntersPictureInPicture() throws Exception {
        SEPViewerActivity activity = launch();
        // Without the in-call route, leaving does not enter picture-in-picture; the same gesture
        // after that route does, and the page interface reports the mode too.
        host.controller.userLeaving();
        assertFalse(activity.isInPictureInPictureMode());

        host.pageFinished("https://connectime.net#/Incall");
        host.controller.userLeaving();
        assertTrue(activity.isInPictureInPictureMode());
        assertTrue(host.page().isInPictureInPictureMode());
        // Stopping while in picture-in-picture shows the toast that the call goes on.
        host.controller.pause().stop();
        assertEquals("Your video call is still going on.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pagePlaysAndStopsTheRingtone() throws Exception {
        launch();
        // playRingtone posts work; idling runs it, which starts a service, runStartedServices runs
        // that service, and idleUntil polls until host.ringing() turns true. Stopping follows the
        // same three steps.
        host.page().playRingtone();
        AppHost.idle(Duration.ZERO);
        host.runStartedServices();
        AppHost.idleUntil("ringtone playing", host::ringing);

        host.page().stopRingtone();
        AppHost.idle(Duration.ZERO);
        host.runStartedServices();
        AppHost.idleUntil("ringtone stopped", () -> !host.ringing());
        host.stopServices();
    }

    @Test
    public void pageHelpers() throws Exception {
        SEPViewerActivity activity = launch();
        SEPView.WebAppInterface page = host.page();
        float density = activity.getResources().getDisplayMetrics().density;
        // Size in dp is pixels divided by density, rounded up: 1081 px at density 2 gives 540.5,
        // hence 541. A delta of 0 demands exact equality.
        assertEquals(Math.ceil(page.getWindowWidth() / density), page.getWindowWidthDp(), 0);
        assertEquals(Math.ceil(page.getWindowHeight() / density), page.getWindowHeightDp(), 0);
        assertEquals(Configuration.ORIENTATION_PORTRAIT, page.getScreenOrientation());
        // setscreenOrientation maps 0 to locked portrait and 1 to sensor-driven rotation.
        page.setscreenOrientation(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        page.setscreenOrientation(1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        assertFalse(page.isLargeScreen());
        page.initConfiguration();
        AppHost.idle(Duration.ZERO);
        assertTrue(AppHost.pageMessages().toString().contains("{\"displayType\":\"undefined\"}"));

        // The id the page reads is the same text stored under "device_id" in shared preferences.
        assertEquals("[12, -34, 56]", page.getDeviceId());
        assertEquals("[12, -34, 56]", SharedPreferencesUtils.getParam(host.app, "device_id", ""));
        assertEquals("1.0.0", page.getVersionName());
        // Values stored through the page read back unchanged, each under its own key.
        page.saveAllRecent("[all]");
        page.saveUserRecent("[user]");
        page.setSharedPreferences("theme", "dark");
        assertEquals("[all]", page.getAllRecent());
        assertEquals("[user]", page.getUserRecent());
        assertEquals("dark", page.getSharedPreferences("theme"));

        host.app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "AB12CD34"));
        assertEquals("AB12CD34", page.getFirstClipboard());
        page.clearFirstClipboard();
        // After clearing, the page gets null, not an empty string.
        assertNull(page.getFirstClipboard());

        page.setKeepScreenOn();
        AppHost.idle(Duration.ZERO);
        assertTrue(keepsScreenOn(activity));
        page.clearKeepScreenOn();
        AppHost.idle(Duration.ZERO);
        assertFalse(keepsScreenOn(activity));

        // The page gets "1" once the settings intent is started; the intent names this app's
        // package.
        assertEquals("1", page.openAppNotificationSettings());
        Intent settings = shadowOf(host.app).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals(host.app.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
        assertEquals("1", page.openSamsungAccount());
        assertEquals("com.samsung.android.samsungaccount.action.OPEN_SASETTINGS", shadowOf(host.app).getNextStartedActivity().getAction());
        // Going to the background starts a home-category intent instead of finishing the activity.
        page.turnToBackground();
        assertTrue(shadowOf(host.app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        page.linkToUrl("https://videocall.example/help");
        assertEquals("https://videocall.example/help", shadowOf(host.app).getNextStartedActivity().getDataString());
        page.restartApp();
        // Restarting goes through ProcessPhoenix's activity.
        assertEquals(ProcessPhoenix.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

        // exitApp does not finish the activity directly; it starts an intent, and only delivering
        // that intent with newIntent makes the activity finish.
        page.exitApp();
        host.controller.newIntent(shadowOf(host.app).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eventsReachThePage() throws Exception {
        SEPViewerActivity activity = launch();
        // Clears the logs gathered during launch before the events under test.
        ShadowLog.clear();
        // installed from an invite: the page's first load gets the store's referrer
        GoogleServicesStandIn.installFromPlayStore("utm_source=invite&utm_medium=link");
        host.pageFinished("https://connectime.net#/Home");
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // With SCO audio connected and then the headset reported disconnected, the app turns the
        // speakerphone on and tells the page of a bluetooth device change.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        host.app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        AppHost.idle(Duration.ZERO);
        assertTrue(host.app.getSystemService(AudioManager.class).isSpeakerphoneOn());

        // The qualifier change alters the resources' configuration, and configurationChange hands
        // it to the running activity, which reports it to the page.
        RuntimeEnvironment.setQualifiers("+land");
        host.controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        host.controller.pause().resume();
        AppHost.idle(Duration.ZERO);
        String messages = AppHost.pageMessages().toString();
        // Plain substring checks: the locale, pause and resume entries are JSON prefixes only, so
        // fields after them may be anything.
        for (String expected : new String[] {"{\"actionData\":\"utm_source=invite&utm_medium=link\",\"actionType\":\"onInstallReferrerReceived\"}",
            "{\"actionData\":\"screenOff\",\"actionType\":\"onScreenEvent\"}",
            "{\"actionData\":{\"locale\":\"en_US\"}", "{\"actionData\":\"bluetooth\",\"actionType\":\"onAudioDeviceChange\"}",
            "{\"actionData\":{\"displayType\":\"undefined\"},\"actionType\":\"onConfigurationChanged\"}",
            "{\"actionData\":\"onPause\"", "{\"actionData\":\"onResume\""}) {
            // The failure message carries all page messages for diagnosis.
            assertTrue(expected + " in " + messages, messages.contains(expected));
        }
    }

    @Test
    public void rebootStartsThePushService() throws Exception {
        // No activity is launched; the boot broadcast alone has to start the push service.
        host = new AppHost(true);
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.idle(Duration.ZERO);
        Intent start = host.startedService(VCFirebaseMessagingService.class);
        assertEquals("RebootReceiver", start.getStringExtra("caller"));
        // Clears the logs so the check below sees only what running the service writes.
        ShadowLog.clear();
        host.runStartedServices();
        assertNotNull(ShadowLog.getLogsForTag("VCFirebaseMessagingService").stream()
                .filter(l -> l.msg.equals("Firebase of vc started")).findFirst().orElse(null));
    }
}
