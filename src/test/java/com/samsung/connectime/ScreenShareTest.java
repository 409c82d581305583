package com.samsung.connectime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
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

import java.time.Duration;
import java.util.List;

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
 * Job 12. The user's answers to the overlay and capture prompts are the activity's results; Android
 * binds the app's own service (Robolectric's real bound services) and runs its start command. WebRTC's
 * native library does not load here: the stream stops at PeerConnectionFactory.initialize.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenShareTest {
    private AppHost host;
    private SEPViewerActivity activity;
    private ScreenCaptureService service;

    @Before
    public void setUp() throws Exception {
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

        View tool = overlay(R.id.ll_floating_container);
        TextView countdown = tool.findViewById(R.id.countdown_text);
        assertEquals("3", countdown.getText().toString());
        AppHost.idle(Duration.ofSeconds(1));
        assertEquals("2", countdown.getText().toString());
        AppHost.idle(Duration.ofSeconds(1));
        assertEquals("1", countdown.getText().toString());
        endCountdown();
        assertEquals(View.VISIBLE, tool.findViewById(R.id.stop_img).getVisibility());
        assertNull("DRM tip removed", overlayOrNull(TextView.class));

        WhiteboardView whiteboard = (WhiteboardView) overlay(WhiteboardView.class);
        assertEquals(View.INVISIBLE, whiteboard.getVisibility());
        click(tool, R.id.common_sketch_pen);
        assertEquals(View.VISIBLE, whiteboard.getVisibility());
        click(tool, R.id.palette_img);
        View palette = overlay(R.id.seekBar);
        ((SeekBar) palette.findViewById(R.id.seekBar)).setProgress(40);
        click(palette, R.id.palette_red);
        stroke(whiteboard, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE);
        ShadowLegacyCanvas screen = drawn(whiteboard);
        assertEquals(host.app.getColor(R.color.red), screen.getDrawnPathPaint(0).getColor());
        assertEquals(44f, screen.getDrawnPathPaint(0).getStrokeWidth(), 0f);
        stroke(whiteboard, MotionEvent.ACTION_UP);
        assertTrue(drawn(whiteboard).getDescription().contains("Path [Point(20.0,100.0,MOVE_TO)]"));
        click(tool, R.id.common_delete_black_img);
        assertTrue(logged("WhiteboardView", "clearView"));

        click(tool, R.id.collapsed_img);
        assertNull(tool.findViewById(R.id.bg_layout));
        assertNull("palette hidden", overlayOrNull(R.id.seekBar));
        click(tool, R.id.idle_view);
        assertNotNull(tool.findViewById(R.id.bg_layout));

        host.page().requestStreamConnectionStateChange("{\"name\":\"ANSWER\",\"sdp\":\"v=0\"}");
        AppHost.idle(Duration.ZERO);
        assertTrue(logged("ScreenCaptureStream", "onAnswerRequest"));

        host.page().stopScreenSharing();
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
        assertNull("no capture prompt without the overlay permission", shadowOf(activity).getNextStartedActivityForResult());

        ShadowSettings.setCanDrawOverlays(true);
        host.page().startScreenSharing();
        AppHost.idle(Duration.ZERO);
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
        stop.actionIntent.send();
        Intent delivered = shadowOf(host.app).getNextStartedActivity();
        assertEquals("foreground_action_stop_screen_sharing", delivered.getAction());
        host.controller.newIntent(delivered);
        AppHost.idleUntil("stream closed", () -> String.valueOf(shadowOf(host.webView()).getLastLoadedUrl()).contains("CLOSE_CONNECTION"));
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
        assertNotNull("inert during the countdown", tool.findViewById(R.id.bg_layout));
        AppHost.idle(Duration.ofSeconds(2));
        endCountdown();

        int x0 = x(tool);
        int twoButtons = 2 * (int) host.app.getResources().getDimension(R.dimen.floating_btn_width);
        click(tool, R.id.common_sketch_pen);
        assertEquals(x0 - twoButtons, x(tool));
        click(tool, R.id.collapsed_img);
        click(tool, R.id.idle_view);
        assertEquals(x0 - twoButtons, x(tool));

        click(tool, R.id.palette_img);
        ((SeekBar) overlay(R.id.seekBar).findViewById(R.id.seekBar)).setProgress(30);
        click(overlay(R.id.seekBar), R.id.palette_white);
        assertEquals(2500 + 7500 * 30 / 60, ((ImageView) tool.findViewById(R.id.palette_img_background)).getDrawable().getLevel());
        click(tool, R.id.palette_img);
        assertNull(overlayOrNull(R.id.seekBar));
        click(tool, R.id.palette_img);
        View palette = overlay(R.id.seekBar);
        assertEquals(30, ((SeekBar) palette.findViewById(R.id.seekBar)).getProgress());
        assertTrue(palette.findViewById(R.id.palette_white_bg).isSelected());
        assertFalse(palette.findViewById(R.id.palette_black_bg).isSelected());

        click(tool, R.id.sketch_pen_white_img);
        assertEquals(x0, x(tool));
        assertEquals(View.INVISIBLE, overlay(WhiteboardView.class).getVisibility());
        assertEquals(View.GONE, tool.findViewById(R.id.palette_img).getVisibility());
        assertNull(overlayOrNull(R.id.seekBar));
        click(tool, R.id.collapsed_img);
        click(tool, R.id.idle_view);
        assertEquals(x0, x(tool));

        click(tool, R.id.stop_img);
        assertEquals(1, windows().size());
        assertEquals(6, Values.paletteStrokeProgress);
        assertEquals(R.id.palette_black_bg, PaletteObject.currentColorSelected);
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, shadowOf(activity).getNextStartedActivity().getFlags());
    }

    @Test
    public void streamRequestsFromThePageAreDispatchedByName() throws Exception {
        host.page().requestStreamConnectionStateChange("{\"name\":\"ANSWER\",\"sdp\":\"v=0\"}");
        AppHost.idle(Duration.ZERO);
        assertTrue("no stream before sharing", logged("SEPViewerActivity", "requestStreamConnectionStateChange: java.lang.NullPointerException"));

        ShadowSettings.setCanDrawOverlays(true);
        host.page().startScreenSharing();
        AppHost.idle(Duration.ZERO);
        allowCapture();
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
        // the answer and the candidate reach the peer connection's thread, where WebRTC has no peer connection here
        AppHost.idleUntil("peer connection calls", () -> logged("ScreenCaptureStream", "setRemoteDescription: java.lang.NullPointerException")
                && logged("ScreenCaptureStream", "addIceCandidate: java.lang.NullPointerException"));
    }

    @Test
    public void turningToPortraitPlacesTheToolFromTheNewHeightAndClosesThePalette() throws Exception {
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
        int bottomDistance = (int) (r.getDimension(R.dimen.floating_btn_height) + r.getDimension(R.dimen.floating_btn_padding_bottom)
                + (int) r.getDimension(R.dimen.floating_btn_padding_bottom_portrait));
        assertEquals(r.getDisplayMetrics().heightPixels - bottomDistance, ((WindowManager.LayoutParams) tool.getLayoutParams()).y);
        assertNull("palette closed", overlayOrNull(R.id.seekBar));
    }

    /** The phone turns; the activity handles the change itself (the manifest's configChanges). */
    private void turn(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        host.controller.configurationChange(host.app.getResources().getConfiguration());
        AppHost.idle(Duration.ZERO);
    }

    /** The user allows the capture; Android creates and binds the service and runs its start command. */
    private void allowCapture() {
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
        host.app.bindService(new Intent(host.app, ScreenCaptureService.class), probe, 0);
        AppHost.idle(Duration.ZERO);
        host.app.unbindService(probe);
        service = bound[0];
        Intent start = shadowOf(host.app).getAllStartedServices().stream()
                .filter(i -> ScreenCaptureService.ACTION_START_SERVICE.equals(i.getAction())).reduce((a, b) -> b).get();
        service.onStartCommand(start, 0, 1);
    }

    /** At 0 the tool asks the stream to add its track: there is no peer connection without WebRTC's native library. */
    private static void endCountdown() {
        Throwable noPeer = assertThrows(NullPointerException.class, () -> AppHost.idle(Duration.ofSeconds(1)));
        assertTrue(noPeer.getMessage(), noPeer.getMessage().contains("mPeerConnection"));
        AppHost.idle(Duration.ZERO);
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
    }

    /** The window that holds a view with this id, or that is of this class. */
    private View overlayOrNull(Object idOrClass) {
        return windows().stream().filter(v -> idOrClass instanceof Class ? ((Class<?>) idOrClass).isInstance(v)
                : v.findViewById((Integer) idOrClass) != null).findFirst().orElse(null);
    }

    private View overlay(Object idOrClass) {
        View v = overlayOrNull(idOrClass);
        assertNotNull("window " + idOrClass, v);
        return v;
    }

    private static int x(View window) {
        return ((WindowManager.LayoutParams) window.getLayoutParams()).x;
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        AppHost.idle(Duration.ZERO);
    }

    /** The user's finger on the whiteboard along y = 100. */
    private static void stroke(View v, int... actions) {
        long t = SystemClock.uptimeMillis();
        for (int action : actions) {
            for (int x : action == MotionEvent.ACTION_MOVE ? new int[] {100, 200} : new int[] {action == MotionEvent.ACTION_UP ? 200 : 20}) {
                v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 100, 0));
            }
        }
        AppHost.idle(Duration.ZERO);
    }

    /** What the view draws on the screen (Robolectric's legacy canvas records it). */
    private static ShadowLegacyCanvas drawn(View v) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
        v.draw(canvas);
        return Shadow.extract(canvas);
    }

    static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }
}
