/*
 * Robolectric tests of screen sharing started from the page: startScreenSharing asks for the
 * overlay permission when missing, then for capture, and allowing capture starts
 * ScreenCaptureService, whose start command opens floating windows (tool, palette, whiteboard) and
 * a WebRTC stream. The stream's messages to the page are read back from SEPViewerActivity's log by
 * stream(), and the page's replies go in through requestStreamConnectionStateChange. allowCapture
 * stores the running service in a field that later assertions read, windows() and overlay() find
 * floating windows in the activity's window manager by id or root class, and viewerAnswers
 * completes a real offer/answer with a second peer connection.
 */
package com.samsung.connectime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.samsung.connectime.app.SEPViewerActivity;
import com.samsung.connectime.app.screenShare.PaletteObject;
import com.samsung.connectime.app.screenShare.WhiteboardView;
import com.samsung.connectime.app.service.ScreenCaptureService;
import com.samsung.connectime.app.utils.Values;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionFactory;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCPeerConnectionState;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The user's answers to the overlay and capture prompts are the activity's results; Android
 * binds the app's own service (Robolectric's real bound services) and runs its start command. The stream
 * runs on WebRtcStandIn; the page's viewer is a second peer connection of the same desktop WebRTC.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenShareTest {
    private AppHost host;
    private SEPViewerActivity activity;
    /**
     * Null until allowCapture binds to the running service.
     */
    private ScreenCaptureService service;

    @Before
    public void setUp() throws Exception {
        // A JVM-wide system property, set before the host exists and cleared in tearDown so it
        // doesn't reach later test classes.
        System.setProperty("robolectric.bindRealServices", "true");
        host = new AppHost(true);
        activity = host.launch();
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.bindRealServices");
        host.stop();
    }

    @Test
    public void pageSharesTheScreenWithTheFloatingToolUntilItStops() throws Exception {
        // With no overlay permission the first prompt is the overlay settings screen. The test
        // grants the permission but answers CANCELED, and the capture prompt still follows, so the
        // app checks the permission itself rather than the result code.
        ShadowSettings.setCanDrawOverlays(false);
        host.page().startScreenSharing();
        AppHost.idle(Duration.ZERO);
        Intent overlayPrompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlayPrompt.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(overlayPrompt, Activity.RESULT_CANCELED, null);
        allowCapture();
        assertTrue(AppHost.pageGot("onScreenShareToolShow"));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Share screen", notification.extras.getString(Notification.EXTRA_TITLE));

        // The tool counts down from 3, one step per second of idled time.
        View tool = overlay(R.id.ll_floating_container);
        TextView countdown = tool.findViewById(R.id.countdown_text);
        assertEquals("3", countdown.getText().toString());
        AppHost.idle(Duration.ofSeconds(1));
        assertEquals("2", countdown.getText().toString());
        AppHost.idle(Duration.ofSeconds(1));
        assertEquals("1", countdown.getText().toString());
        endCountdown();
        assertEquals(View.VISIBLE, tool.findViewById(R.id.stop_img).getVisibility());
        // After the countdown no window whose root is a plain TextView is left.
        assertNull("DRM tip removed", overlayOrNull(TextView.class));

        WhiteboardView whiteboard = (WhiteboardView) overlay(WhiteboardView.class);
        // The whiteboard window exists but stays invisible until the pen is chosen.
        assertEquals(View.INVISIBLE, whiteboard.getVisibility());
        click(tool, R.id.common_sketch_pen);
        assertEquals(View.VISIBLE, whiteboard.getVisibility());
        click(tool, R.id.palette_img);
        View palette = overlay(R.id.seekBar);
        ((SeekBar) palette.findViewById(R.id.seekBar)).setProgress(40);
        click(palette, R.id.palette_red);
        stroke(whiteboard, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE);
        // Before ACTION_UP the live path is drawn with the chosen paint; after it, the kept path
        // starts with a move to the down point (20, 100).
        ShadowLegacyCanvas screen = drawn(whiteboard);
        assertEquals(host.app.getColor(R.color.red), screen.getDrawnPathPaint(0).getColor());
        assertEquals(44f, screen.getDrawnPathPaint(0).getStrokeWidth(), 0f);
        stroke(whiteboard, MotionEvent.ACTION_UP);
        assertTrue(drawn(whiteboard).getDescription().contains("Path [Point(20.0,100.0,MOVE_TO)]"));
        click(tool, R.id.common_delete_black_img);
        assertTrue(logged("WhiteboardView", "clearView"));

        // Collapsing removes bg_layout from the tool and closes the palette window; a click on
        // idle_view brings it back.
        click(tool, R.id.collapsed_img);
        assertNull(tool.findViewById(R.id.bg_layout));
        assertNull("palette hidden", overlayOrNull(R.id.seekBar));
        click(tool, R.id.idle_view);
        assertNotNull(tool.findViewById(R.id.bg_layout));

        // Waits until ICE gathering is complete; the last offer has a video section and keeps the
        // first offer's connectionId, so renegotiation stays on one connection.
        AppHost.idleUntil("the stream's candidates", () -> stream("ICE_GATHERING_CHANGE").stream().anyMatch(m -> m.optString("state").equals("COMPLETE")));
        List<JSONObject> offers = stream("OFFER");
        JSONObject offer = offers.get(offers.size() - 1);
        assertTrue(offer.getString("sdp"), offer.getString("sdp").contains("m=video"));
        assertEquals(offers.get(0).getString("connectionId"), offer.getString("connectionId"));
        assertFalse(stream("ICE_CANDIDATE").isEmpty());
        // An ANSWER without sdp only logs a JSONException from setRemoteDescription; the stream
        // carries on and the real answer below still connects.
        host.page().requestStreamConnectionStateChange("{\"name\":\"ANSWER\"}");
        AppHost.idleUntil("answer without sdp", () -> logged("ScreenCaptureStream", "setRemoteDescription: org.json.JSONException"));
        viewerAnswers(offer);

        host.page().stopScreenSharing();
        // Stopping sends CLOSE_CONNECTION as the last URL loaded into the web view, ends the
        // foreground state, clears the capture flag and removes every floating window.
        AppHost.idleUntil("stream closed", () -> String.valueOf(shadowOf(host.webView()).getLastLoadedUrl())
                .equals("javascript:ScreenCapture.onStreamConnectionStateChange({\"name\":\"CLOSE_CONNECTION\",\"state\":\"close\"})"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(Values.isScreenCaptureMode);
        assertEquals("only the activity's window is left", 1, windows().size());
    }

    @Test
    public void refusedPromptsShareNothingAndTheNotificationStopsSharing() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        host.page().startScreenSharing();
        AppHost.idle(Duration.ZERO);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Refusing the overlay permission ends the attempt: no capture prompt follows.
        assertNull("no capture prompt without the overlay permission", shadowOf(activity).getNextStartedActivityForResult());

        ShadowSettings.setCanDrawOverlays(true);
        host.page().startScreenSharing();
        AppHost.idle(Duration.ZERO);
        // Refusing capture opens no window, doesn't tell the page about the tool and never asks
        // for ScreenCaptureService's start action.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        AppHost.idle(Duration.ZERO);
        assertEquals(1, windows().size());
        assertFalse(AppHost.pageGot("onScreenShareToolShow"));
        assertTrue(shadowOf(host.app).getAllStartedServices().stream().noneMatch(i -> ScreenCaptureService.ACTION_START_SERVICE.equals(i.getAction())));

        host.page().startScreenSharing();
        AppHost.idle(Duration.ZERO);
        allowCapture();
        Notification.Action stop = shadowOf(service).getLastForegroundNotification().actions[0];
        assertEquals("Stop screen sharing", stop.title.toString());
        // The notification's stop action reaches the activity as a recorded intent; delivering it
        // with newIntent closes the stream and removes the windows.
        stop.actionIntent.send();
        Intent delivered = shadowOf(host.app).getNextStartedActivity();
        assertEquals("foreground_action_stop_screen_sharing", delivered.getAction());
        host.controller.newIntent(delivered);
        AppHost.idleUntil("stream closed", () -> !stream("CLOSE_CONNECTION").isEmpty());
        assertEquals(1, windows().size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void toolButtonsWaitForTheCountdownAndKeepThePlaceAndThePaletteState() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        host.page().startScreenSharing();
        AppHost.idle(Duration.ZERO);
        allowCapture();
        View tool = overlay(R.id.ll_floating_container);
        click(tool, R.id.collapsed_img);
        // Tool clicks are ignored while the countdown runs.
        assertNotNull("inert during the countdown", tool.findViewById(R.id.bg_layout));
        // With 2 of the 3 seconds passed, endCountdown waits for the first offer and then one more
        // second.
        AppHost.idle(Duration.ofSeconds(2));
        endCountdown();

        int x0 = x(tool);
        int twoButtons = 2 * (int) host.app.getResources().getDimension(R.dimen.floating_btn_width);
        click(tool, R.id.common_sketch_pen);
        // Choosing the pen shifts the tool left by two button widths, and that place holds across
        // collapse and expand.
        assertEquals(x0 - twoButtons, x(tool));
        click(tool, R.id.collapsed_img);
        click(tool, R.id.idle_view);
        assertEquals(x0 - twoButtons, x(tool));

        click(tool, R.id.palette_img);
        ((SeekBar) overlay(R.id.seekBar).findViewById(R.id.seekBar)).setProgress(30);
        click(overlay(R.id.seekBar), R.id.palette_white);
        // The palette button's level tracks the stroke progress: 2500 + 7500 * 30 / 60 = 2500 +
        // 3750 = 6250, in integer arithmetic.
        assertEquals(2500 + 7500 * 30 / 60, ((ImageView) tool.findViewById(R.id.palette_img_background)).getDrawable().getLevel());
        click(tool, R.id.palette_img);
        assertNull(overlayOrNull(R.id.seekBar));
        click(tool, R.id.palette_img);
        View palette = overlay(R.id.seekBar);
        // Reopening the palette shows the progress and colour chosen before it was closed.
        assertEquals(30, ((SeekBar) palette.findViewById(R.id.seekBar)).getProgress());
        assertTrue(palette.findViewById(R.id.palette_white_bg).isSelected());
        assertFalse(palette.findViewById(R.id.palette_black_bg).isSelected());

        click(tool, R.id.sketch_pen_white_img);
        // Leaving pen mode puts the tool back at x0, hides the whiteboard, hides the palette
        // button and closes the palette.
        assertEquals(x0, x(tool));
        assertEquals(View.INVISIBLE, overlay(WhiteboardView.class).getVisibility());
        assertEquals(View.GONE, tool.findViewById(R.id.palette_img).getVisibility());
        assertNull(overlayOrNull(R.id.seekBar));
        click(tool, R.id.collapsed_img);
        click(tool, R.id.idle_view);
        assertEquals(x0, x(tool));

        click(tool, R.id.stop_img);
        assertEquals(1, windows().size());
        // Stopping resets the shared palette state to progress 6 and black, and brings the
        // activity to the front with REORDER_TO_FRONT.
        assertEquals(6, Values.paletteStrokeProgress);
        assertEquals(R.id.palette_black_bg, PaletteObject.currentColorSelected);
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, shadowOf(activity).getNextStartedActivity().getFlags());
    }

    @Test
    public void streamRequestsFromThePageAreDispatchedByName() throws Exception {
        // Before sharing there is no stream, so the activity logs a NullPointerException instead
        // of crashing.
        host.page().requestStreamConnectionStateChange("{\"name\":\"ANSWER\",\"sdp\":\"v=0\"}");
        AppHost.idle(Duration.ZERO);
        assertTrue("no stream before sharing", logged("SEPViewerActivity", "requestStreamConnectionStateChange: java.lang.NullPointerException"));

        ShadowSettings.setCanDrawOverlays(true);
        host.page().startScreenSharing();
        AppHost.idle(Duration.ZERO);
        allowCapture();
        // Each row holds the request, the log tag and the text expected: known names reach their
        // stream handler, an unknown name is logged as invalid, and a request without a name ends
        // in a JSONException the activity logs.
        String[][] requests = {
            {"{\"name\":\"ANSWER\",\"sdp\":\"v=0\"}", "ScreenCaptureStream", "onAnswerRequest"},
            {"{\"name\":\"ICE_CANDIDATE\",\"sdpMid\":\"0\",\"sdpMLineIndex\":0,\"sdp\":\"candidate:1\"}", "ScreenCaptureStream", "onIceCandidateRequest"},
            {"{\"name\":\"ICE_CANDIDATE_COMPLETE\"}", "ScreenCaptureStream", "onIceCandidateCompleteRequest"},
            {"{\"name\":\"BYE\"}", "ScreenCaptureStream", "requestConnectionStateChange: invalid request BYE"},
            {"{}", "SEPViewerActivity", "requestStreamConnectionStateChange: org.json.JSONException"},
        };
        for (String[] r : requests) {
            host.page().requestStreamConnectionStateChange(r[0]);
            AppHost.idle(Duration.ZERO);
            assertTrue(r[0], logged(r[1], r[2]));
        }
        // the answer reaches the peer connection, which refuses it
        AppHost.idleUntil("peer connection calls", () -> logged("ScreenCaptureStream", "[SetRemoteDescription] onSetFailure"));
    }

    @Test
    public void turningToPortraitPlacesTheToolFromTheNewHeightAndClosesThePalette() throws Exception {
        // Sharing starts in landscape so the turn to portrait happens with the tool and palette
        // open.
        turn("+land");
        ShadowSettings.setCanDrawOverlays(true);
        host.page().startScreenSharing();
        AppHost.idle(Duration.ZERO);
        allowCapture();
        AppHost.idle(Duration.ofSeconds(2));
        endCountdown();
        View tool = overlay(R.id.ll_floating_container);
        click(tool, R.id.common_sketch_pen);
        click(tool, R.id.palette_img);
        assertNotNull(overlayOrNull(R.id.seekBar));

        turn("+port");
        Resources r = host.app.getResources();
        // Expected y is the screen height minus the button height, the bottom padding and the
        // portrait padding, which is truncated before the sum is truncated again: with 800 px,
        // 48.0, 16.5 and 20.7, 48 + 16.5 + 20 = 84.5 becomes 84, so y = 716.
        int bottomDistance = (int) (r.getDimension(R.dimen.floating_btn_height) + r.getDimension(R.dimen.floating_btn_padding_bottom)
                + (int) r.getDimension(R.dimen.floating_btn_padding_bottom_portrait));
        assertEquals(r.getDisplayMetrics().heightPixels - bottomDistance, ((WindowManager.LayoutParams) tool.getLayoutParams()).y);
        assertNull("palette closed", overlayOrNull(R.id.seekBar));
        // the board grew taller: the strokes it keeps are held in a buffer that covers all of it
        WhiteboardView whiteboard = (WhiteboardView) overlay(WhiteboardView.class);
        // The second line of the canvas record is the buffer bitmap as "Bitmap (W x H)"; the regex
        // keeps H, which must be at least the view's height.
        String buffer = drawn(whiteboard).getDescription().split("\n")[1];
        assertTrue(buffer, Integer.parseInt(buffer.replaceAll("Bitmap \\(\\d+ x (\\d+)\\)", "$1")) >= whiteboard.getHeight());
    }

    @Test
    public void anotherStartStopsTheRunningStreamAndTheCaptureRunsInTheForegroundAgain() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        host.page().startScreenSharing();
        AppHost.idle(Duration.ZERO);
        Intent start = allowCapture();
        // A second start command with the same intent closes the first stream, so exactly one
        // CLOSE_CONNECTION is sent.
        service.onStartCommand(start, 0, 2);
        AppHost.idleUntil("the first stream closed", () -> stream("CLOSE_CONNECTION").size() == 1);

        // a stop, then a start while the activity stays bound
        service.onStartCommand(new Intent(ScreenCaptureService.ACTION_STOP_SERVICE), 0, 3);
        assertTrue(shadowOf(service).isForegroundStopped());
        // the start stops the stopped stream once more, which must not crash the stream's thread
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Every thread's uncaught exceptions are collected during the third start; the previous
        // handler comes back in finally, even if the wait times out.
        Thread.UncaughtExceptionHandler android = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            service.onStartCommand(start, 0, 4);
            // Each stream logs createPeerConnectionFactory once, so 3 means the starts with ids 1,
            // 2 and 4 each built one.
            AppHost.idleUntil("the third stream", () -> ShadowLog.getLogsForTag("ScreenCaptureStream").stream()
                    .filter(l -> l.msg.equals("createPeerConnectionFactory")).count() == 3);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(android);
        }
        assertEquals(List.of(), crashes);
        // The last start put the service back in the foreground after the stop.
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    /** The phone turns; the activity handles the change itself (the manifest's configChanges). */
    private void turn(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        // Hands the new configuration to the running activity instead of recreating it.
        host.controller.configurationChange(host.app.getResources().getConfiguration());
        AppHost.idle(Duration.ZERO);
    }

    /** The user allows the capture; Android creates and binds the service and runs its start command, which it returns. */
    private Intent allowCapture() {
        // Answers the capture prompt, which must be the activity's most recent start for result.
        Intent capturePrompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(capturePrompt, Activity.RESULT_OK, new Intent());
        AppHost.idle(Duration.ZERO);
        ScreenCaptureService[] bound = new ScreenCaptureService[1];
        ServiceConnection probe = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((ScreenCaptureService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // Flags of 0 leave out BIND_AUTO_CREATE, so this only reaches a service the app has
        // already created; the probe is unbound right away and the reference is kept.
        host.app.bindService(new Intent(host.app, ScreenCaptureService.class), probe, 0);
        AppHost.idle(Duration.ZERO);
        host.app.unbindService(probe);
        service = bound[0];
        Intent start = shadowOf(host.app).getAllStartedServices().stream()
                .filter(i -> ScreenCaptureService.ACTION_START_SERVICE.equals(i.getAction())).reduce((a, b) -> b).get();
        // Runs the start command by hand with start id 1; the intent is returned so a test can run
        // it again.
        service.onStartCommand(start, 0, 1);
        return start;
    }

    /** The page's viewer: its own peer connection answers the offer, and both sides' candidates cross the bridge. */
    private void viewerAnswers(JSONObject offer) throws Exception {
        // The viewer's candidates arrive on WebRTC threads; the queue holds them until the
        // idleUntil condition hands them to the page interface.
        BlockingQueue<String> toApp = new LinkedBlockingQueue<>();
        // A one-element array so the anonymous observer can record the latest state.
        RTCPeerConnectionState[] state = {null};
        RTCPeerConnection viewer = new PeerConnectionFactory(new HeadlessAudioDeviceModule()).createPeerConnection(new RTCConfiguration(), new PeerConnectionObserver() {
            @Override
            public void onIceCandidate(RTCIceCandidate c) {
                toApp.add(new JSONObject(Map.of("name", "ICE_CANDIDATE", "sdpMid", c.sdpMid, "sdpMLineIndex", c.sdpMLineIndex, "sdp", c.sdp)).toString());
            }

            @Override
            public void onIceGatheringChange(RTCIceGatheringState s) {
                if (s == RTCIceGatheringState.COMPLETE) {
                    toApp.add("{\"name\":\"ICE_CANDIDATE_COMPLETE\"}");
                }
            }

            @Override
            public void onConnectionChange(RTCPeerConnectionState s) {
                state[0] = s;
            }
        });
        Step set = new Step();
        viewer.setRemoteDescription(new RTCSessionDescription(RTCSdpType.OFFER, offer.getString("sdp")), set);
        // Waits up to 5 seconds; on failure get throws with Step's AssertionError as the cause.
        set.get(5, TimeUnit.SECONDS);
        // The app's logged candidates are added only after the remote offer is set, which WebRTC
        // requires.
        for (JSONObject c : stream("ICE_CANDIDATE")) {
            viewer.addIceCandidate(new RTCIceCandidate(c.getString("sdpMid"), c.getInt("sdpMLineIndex"), c.getString("sdp")));
        }
        Step answer = new Step();
        viewer.createAnswer(new RTCAnswerOptions(), answer);
        // The viewer's local description is not awaited; its Step is dropped.
        viewer.setLocalDescription(answer.get(5, TimeUnit.SECONDS), new Step());
        // answer.get() returns at once because the timed get above already completed it.
        host.page().requestStreamConnectionStateChange(new JSONObject(Map.of("name", "ANSWER", "sdp", answer.get().sdp)).toString());
        AppHost.idleUntil("the viewer connected", () -> {
            for (String m; (m = toApp.poll()) != null; ) {
                host.page().requestStreamConnectionStateChange(m);
            }
            // Done once the viewer reports CONNECTED and the app has logged the viewer's
            // end-of-candidates request.
            return state[0] == RTCPeerConnectionState.CONNECTED && logged("ScreenCaptureStream", "onIceCandidateCompleteRequest");
        });
        viewer.close();
    }

    /**
     * Adapts both WebRTC observer types to one future: setting completes it with null, creating
     * completes it with the description, and failure completes it with an AssertionError.
     */
    private static class Step extends CompletableFuture<RTCSessionDescription> implements SetSessionDescriptionObserver, CreateSessionDescriptionObserver {
        @Override
        public void onSuccess() {
            complete(null);
        }

        @Override
        public void onSuccess(RTCSessionDescription description) {
            complete(description);
        }

        @Override
        public void onFailure(String error) {
            completeExceptionally(new AssertionError(error));
        }
    }

    /** The stream's messages with this name that the app sent to the page (ScreenCapture.onStreamConnectionStateChange). */
    private static List<JSONObject> stream(String name) {
        // Each page call is logged with this prefix; the JSON lies between it and the closing
        // parenthesis, which substring drops.
        String call = "loading url javascript:ScreenCapture.onStreamConnectionStateChange(";
        return ShadowLog.getLogsForTag("SEPViewerActivity").stream().filter(l -> l.msg.startsWith(call)).map(l -> {
            try {
                return new JSONObject(l.msg.substring(call.length(), l.msg.length() - 1));
            } catch (JSONException e) {
                // Rethrown unchecked because the lambda can't throw JSONException.
                throw new AssertionError(e);
            }
        }).filter(m -> m.optString("name").equals(name)).collect(Collectors.toList());
    }

    /** At 0 the tool has the stream add its track to the connection, which its first offer shows is there. */
    private static void endCountdown() {
        // The first offer marks count 0; one more second lets the tool finish switching to its
        // buttons.
        AppHost.idleUntil("the stream's first offer", () -> !stream("OFFER").isEmpty());
        AppHost.idle(Duration.ofSeconds(1));
    }

    private List<View> windows() {
        // The views added to the activity's window manager, the activity's own window among them,
        // so a size of 1 means no floating window is left.
        return ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
    }

    /** The window that holds a view with this id, or that is of this class. */
    private View overlayOrNull(Object idOrClass) {
        // A class matches only a window's root view; an id matches any view inside the window.
        return windows().stream().filter(v -> idOrClass instanceof Class ? ((Class<?>) idOrClass).isInstance(v)
                : v.findViewById((Integer) idOrClass) != null).findFirst().orElse(null);
    }

    private View overlay(Object idOrClass) {
        View v = overlayOrNull(idOrClass);
        assertNotNull("window " + idOrClass, v);
        return v;
    }

    private static int x(View window) {
        // The window's horizontal place comes from its WindowManager layout params.
        return ((WindowManager.LayoutParams) window.getLayoutParams()).x;
    }

    private static void click(View root, int id) {
        // Idles after the click so posted UI work is done before the next assertion.
        root.findViewById(id).performClick();
        AppHost.idle(Duration.ZERO);
    }

    /** The user's finger on the whiteboard along y = 100. */
    private static void stroke(View v, int... actions) {
        long t = SystemClock.uptimeMillis();
        for (int action : actions) {
            // DOWN at x 20, MOVE at 100 then 200, UP at 200, all with the same event time.
            for (int x : action == MotionEvent.ACTION_MOVE ? new int[] {100, 200} : new int[] {action == MotionEvent.ACTION_UP ? 200 : 20}) {
                v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 100, 0));
            }
        }
        AppHost.idle(Duration.ZERO);
    }

    /** What the view draws on the screen (Robolectric's legacy canvas records it). */
    private static ShadowLegacyCanvas drawn(View v) {
        // A bitmap of the view's size gives draw a canvas whose calls the legacy shadow records.
        Canvas canvas = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
        v.draw(canvas);
        return Shadow.extract(canvas);
    }

    static boolean logged(String tag, String text) {
        // Substring match on any log line under the tag, including lines logged by earlier tests
        // in the same class run unless the log was cleared.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }
}
