package com.samsung.connectime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.samsung.connectime.app.SEPViewerActivity;
import com.samsung.connectime.app.camera.MyCameraX;
import com.samsung.connectime.stubs.CameraStandIn;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The page records a video letter with the phone's cameras (CameraStandIn). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xhdpi") // a phone's screen (720x1560 px): CameraX sizes the preview stream from it
public class VideoLetterTest {
    /** A few frames a round: CameraX's threads run in real time while the clock moves on. */
    private static final Duration FRAMES = Duration.ofMillis(100);
    private AppHost host;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void pageOpensTheCameraRecordsSwitchesAndClosesIt() throws Exception {
        host = new AppHost(true);
        SEPViewerActivity activity = host.launch();
        host.page().openCameraX();
        AppHost.runUntil("preview streaming", FRAMES, () -> AppHost.pageGot("onCameraPreviewReady"));
        assertEquals("front lens", "1", CameraStandIn.streaming());

        File video = new File(activity.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), MyCameraX.DIRECTORY_NAME + MyCameraX.FILE_NAME);
        host.page().startRecording();
        AppHost.runUntil("recording", FRAMES, () -> video.length() > 0);
        host.page().stopRecording(true);
        AppHost.runUntil("record result", FRAMES, () -> !recordResults().isEmpty());
        assertEquals(List.of("Success"), recordResults());
        assertTrue(video.length() > 0);
        // the page plays the letter through the app, which serves it, but none of its private files
        WebViewClient client = shadowOf(host.webView()).getWebViewClient();
        assertNotNull(client.shouldInterceptRequest(host.webView(), AppHost.request(SEPView.INTERCEPT_KEY + Uri.fromFile(video))));
        File prefs = new File(activity.getDataDir(), "shared_prefs/share_data.xml");
        assertTrue(prefs.exists());
        assertNull(client.shouldInterceptRequest(host.webView(), AppHost.request(SEPView.INTERCEPT_KEY + Uri.fromFile(prefs))));

        // a second letter records as well
        assertTrue(video.delete());
        host.page().startRecording();
        AppHost.runUntil("recording again", FRAMES, () -> video.length() > 0);
        host.page().stopRecording(true);
        AppHost.runUntil("second record result", FRAMES, () -> recordResults().size() == 2);
        assertEquals(List.of("Success", "Success"), recordResults());

        // The app goes to the background and back while the preview shows.
        host.controller.pause();
        AppHost.idleUntil("camera unbound", () -> CameraStandIn.streaming() == null);
        host.controller.resume();
        AppHost.runUntil("camera bound again", FRAMES, () -> "1".equals(CameraStandIn.streaming()));

        // Recording without the microphone permission reports the error and starts nothing.
        shadowOf(host.app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        long recorded = video.length();
        host.page().startRecording();
        AppHost.idleUntil("record error", () -> recordResults().size() == 3);
        assertEquals("Failure", recordResults().get(2));
        AppHost.idle(Duration.ofSeconds(1));
        assertEquals(recorded, video.length());

        host.page().switchCamera();
        AppHost.runUntil("back lens", FRAMES, () -> "0".equals(CameraStandIn.streaming()));

        host.page().closeCameraX();
        ViewGroup preview = activity.findViewById(R.id.previewLayout);
        AppHost.idleUntil("preview closed", () -> preview.getVisibility() == View.GONE);
        assertEquals(0, preview.getChildCount());
        AppHost.idleUntil("camera released", () -> CameraStandIn.streaming() == null);
    }

    /** The statuses of the page's onRecordCompleted messages, in order. */
    private static List<String> recordResults() {
        return AppHost.pageMessages().stream().filter(m -> m.startsWith("onRecordCompleted:"))
                .map(m -> m.replaceAll(".*\"status\":\"(\\w+)\".*", "$1")).collect(Collectors.toList());
    }
}
