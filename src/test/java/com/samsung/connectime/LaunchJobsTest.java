package com.samsung.connectime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.samsung.connectime.app.SEPViewerActivity;
import com.samsung.connectime.app.broadcast.HeadsetPlugReceiver;
import com.samsung.connectime.app.broadcast.ScreenStateReceiver;
import com.samsung.connectime.app.utils.Values;
import com.samsung.connectime.app.view.FullScreenDialog;
import com.samsung.connectime.stubs.GoogleServicesStandIn;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Launch, room links and the update prompt. */
@RunWith(RobolectricTestRunner.class)
public class LaunchJobsTest {
    private AppHost host;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void signedInLaunchRegistersReceiversAndNetworkCallback() throws Exception {
        host = new AppHost(true);
        host.launch();
        // Screen-off and SCO audio updates are each taken by the app's own receiver, registered on
        // the application.
        assertTrue(shadowOf(host.app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).get(0) instanceof ScreenStateReceiver);
        assertTrue(shadowOf(host.app).getReceiversForIntent(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED))
                .get(0) instanceof HeadsetPlugReceiver);
        ConnectivityManager cm = host.app.getSystemService(ConnectivityManager.class);
        // Exactly one network callback is registered, so the one taken below is the app's.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());

        // the network drops: the page is told and the no-internet snackbar shows
        shadowOf(cm).getNetworkCallbacks().iterator().next().onLost(cm.getActiveNetwork());
        AppHost.idle(Duration.ZERO);
        assertTrue(AppHost.pageMessages().toString().contains("{\"actionData\":\"onLost\",\"actionType\":\"networkConnectivityChanged\"}"));
        assertTrue(AppHost.snackbar(host.controller.get()).isShown());
    }

    @Test
    public void offlineLaunchShowsNoInternetUntilTheNetworkReturns() throws Exception {
        host = new AppHost(true);
        // Offline at launch, the full-screen dialog and the snackbar show and no page URL is
        // loaded yet.
        host.setNetwork(false);
        SEPViewerActivity activity = host.launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof FullScreenDialog && dialog.isShowing());
        assertTrue(AppHost.snackbar(activity).isShown());
        assertNull(shadowOf(host.webView()).getLastLoadedUrl());

        host.setNetwork(true);
        // Two seconds after the network returns, the dialog is gone, the snackbar removed and the
        // home page loaded; only then does the account check reach status 2.
        AppHost.idle(Duration.ofSeconds(2));
        assertFalse(dialog.isShowing());
        assertNull(AppHost.snackbar(activity));
        assertEquals("https://connectime.net#/Home", shadowOf(host.webView()).getLastLoadedUrl());
        AppHost.idleUntil("account status", () -> Values.isSepUser.get() == 2);
    }

    @Test
    public void stillOfflineAfterThirtySecondsClosesTheApp() throws Exception {
        host = new AppHost(true);
        host.setNetwork(false);
        SEPViewerActivity activity = host.launch();
        // the app's timer runs on the wall clock
        long end = System.currentTimeMillis() + 35_000;
        // Polls for up to 35 s of real time, idling the looper 100 ms each round so that a toast
        // posted by the timer gets shown.
        while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) {
            AppHost.idle(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The toast comes first, and the activity is finishing about four seconds later.
        AppHost.idle(Duration.ofSeconds(4));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signedOutLaunchOpensTheAccountSettings() throws Exception {
        host = new AppHost(false);
        host.launch();
        AppHost.idle(Duration.ofSeconds(1));
        Intent started = shadowOf(host.app).getNextStartedActivity();
        // Signed out, the launch opens the account app's settings and leaves no access token and
        // an account status of 0.
        assertEquals("com.samsung.android.samsungaccount.action.OPEN_SASETTINGS", started.getAction());
        assertNull(Values.accessToken);
        assertEquals(0, Values.isSepUser.get());
    }

    @Test
    public void permissionAnswersDecideWhetherTheAppGoesOn() throws Exception {
        host = new AppHost(true);
        shadowOf(host.app).denyPermissions(Manifest.permission.READ_CONTACTS);
        SEPViewerActivity activity = host.launch();
        assertFalse(host.page().isAllPermissionsGranted());
        // With READ_CONTACTS denied, the SCO receiver is not registered.
        assertTrue(shadowOf(host.app).getReceiversForIntent(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)).isEmpty());

        // the page's "continue" asks again; the user allows everything
        host.page().onClickContinueForPermission();
        AppHost.idle(Duration.ZERO);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.READ_CONTACTS));
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // A new int array is all zeros, which is PERMISSION_GRANTED for every requested
        // permission.
        int[] granted = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        AppHost.idleUntil("phone book sync", () -> AppHost.pageGot("onSyncPhoneBooksCompleted"));
        assertTrue(AppHost.pageGot("onAllPermissionsGranted"));
        assertTrue(host.page().isAllPermissionsGranted());
        assertFalse(shadowOf(host.app).getReceiversForIntent(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)).isEmpty());

        // asked again, the user denies for good: the app's settings open and the app closes
        int[] denied = granted.clone();
        // Marking only the first permission denied is enough for the app to open its settings page
        // and finish.
        denied[0] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void roomLinkLaunchEntersTheRoomOnceTheDeviceIsRegistered() throws Exception {
        host = new AppHost(true);
        host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://videocall.example/#/JoinSharePage?roomCode=AB12CD34"))
                .setClassName(host.app, SEPViewerActivity.class.getName()));
        // The link is held while the account status settles, and the room is entered only after
        // the page reports sign-in success, which leaves one registered device.
        AppHost.idleUntil("account status", () -> Values.isSepUser.get() == 2);
        assertFalse(AppHost.pageGot("enterRoomByLink"));

        host.page().signInSuccessWithSEP(AppHost.ME);
        AppHost.idleUntil("room entered", () -> AppHost.pageGot("enterRoomByLink"));
        assertTrue(AppHost.pageMessages().toString().contains("{\"roomCode\":\"AB12CD34\",\"shareOrJoin\":\"join\"}"));
        assertEquals(1, host.rest.devices(AppHost.ME).size());
    }

    @Test
    public void dynamicLinkNewIntentEntersTheRoomAndOtherLinksAreIgnored() throws Exception {
        host = new AppHost(true);
        host.launch();
        // The dynamic link's link parameter carries the room URL; its SharePage route gives
        // shareOrJoin share.
        host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://connectimeapp.page.link/?link="
                + Uri.encode("https://videocall.example/#/SharePage?roomCode=ZZ99YY88&hostName=Ann"))));
        AppHost.idle(Duration.ZERO);
        assertTrue(AppHost.pageMessages().toString().contains("{\"roomCode\":\"ZZ99YY88\",\"shareOrJoin\":\"share\"}"));

        // a code that is not eight characters long is no room
        ShadowLog.clear();
        host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://connectimeapp.page.link/?link="
                + Uri.encode("https://videocall.example/#/JoinSharePage?roomCode=AB12"))));
        AppHost.idle(Duration.ZERO);
        assertFalse(AppHost.pageGot("enterRoomByLink"));
    }

    @Test
    public void updatePromptUpdatesOrClosesTheApp() throws Exception {
        host = new AppHost(true);
        FakeAppUpdateManager play = GoogleServicesStandIn.appUpdateManager(host.app);
        // Play reports an update with version code 2 before launch, so the launch shows the update
        // dialog instead of loading the page.
        play.setUpdateAvailable(2);
        SEPViewerActivity activity = host.launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.app_update_dialog_title)).getText().toString().contains("ConnecTime"));
        assertNull(shadowOf(host.webView()).getLastLoadedUrl());

        dialog.findViewById(R.id.app_update_confirm).performClick();
        // Confirm starts Play's immediate update flow; cancel then closes the app.
        assertTrue(play.isImmediateFlowVisible());
        dialog.findViewById(R.id.app_update_cancel).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageStartsTheUpdateOnlyWhenPlayHasOne() throws Exception {
        host = new AppHost(true);
        FakeAppUpdateManager play = GoogleServicesStandIn.appUpdateManager(host.app);
        host.launch();
        // With no update available, doAppUpdate starts no flow and the page reads no update
        // available.
        host.page().doAppUpdate();
        AppHost.idle(Duration.ZERO);
        assertFalse(play.isImmediateFlowVisible());
        assertFalse(host.page().getAppUpdateAvailable());

        // Play gets an update while the app runs; the app checks again when it comes back
        play.setUpdateAvailable(2);
        host.controller.pause().resume();
        // on a device the resume is a message of the main looper, after which the queue goes idle
        new Handler(Looper.getMainLooper()).post(() -> { });
        // The check's result arrives asynchronously, so the test waits for the flag before asking
        // for the update.
        AppHost.idleUntil("update check", () -> host.page().getAppUpdateAvailable());
        host.page().doAppUpdate();
        AppHost.idle(Duration.ZERO);
        assertTrue(play.isImmediateFlowVisible());
    }
}
