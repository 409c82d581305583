package com.samsung.connectime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.camera.view.PreviewView;

import com.samsung.connectime.app.SEPViewerActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 15. Robolectric's phone has no camera: CameraX starts with an empty camera list and binding the
 * lens throws on the main thread, so no preview streams; the recorder runs and ends without data.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoLetterTest {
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
        assertEquals("front lens", "LensFilter:0", noCamera());
        ViewGroup preview = activity.findViewById(R.id.previewLayout);
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertTrue(preview.getChildAt(0) instanceof PreviewView);

        host.page().startRecording();
        host.page().stopRecording(true);
        AppHost.idleUntil("record result", () -> AppHost.pageGot("onRecordCompleted"));
        assertTrue(AppHost.pageMessages().get(1).contains("\"status\":\"Failure\",\"errorCode\":\"ERROR_NO_VALID_DATA\""));

        host.page().switchCamera();
        assertEquals("back lens", "LensFilter:1", noCamera());

        host.page().closeCameraX();
        AppHost.idleUntil("preview closed", () -> preview.getVisibility() == View.GONE);
        assertEquals(0, preview.getChildCount());
    }

    /** Binding the lens to the page's lifecycle finds no camera; returns the lens it asked for. */
    private static String noCamera() {
        Throwable e = assertThrows(IllegalArgumentException.class, () -> AppHost.idleUntil("camera binding", () -> false));
        assertTrue(e.getMessage(), e.getMessage().startsWith("No available camera can be found"));
        return e.getMessage().substring(e.getMessage().indexOf("LensFilter:"));
    }
}
