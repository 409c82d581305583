/*
 * Drives this app's sharing service from the other app's side: the SEPManager binds it, sends
 * share requests that must reach the viewer's page as javascript: URLs, and hears the page's
 * events back through its listener. Every listener callback appends a line to events, so ordered
 * list comparisons check both delivery and order. Requests only reach the page once a listener is
 * set, the service is connected, the viewer runs and a conference is connected.
 */
package com.samsung.connectime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ServiceConnection;

import com.samsung.sepsdk.SEPEventListener;
import com.samsung.sepsdk.SEPManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Another app's SEPManager binds this app's sharing service by its implicit intent; Android's
 * binding is played by Robolectric's real bound services, which resolve it through the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingServiceTest {
    private AppHost host;
    private final List<String> events = new ArrayList<>();
    private SEPManager sdk;

    @Before
    public void setUp() throws Exception {
        // Set before the manager binds so Robolectric starts the real service; cleared in tearDown
        // so later tests in the same JVM don't inherit it.
        System.setProperty("robolectric.bindRealServices", "true");
        // True gives the device a signed-in account, as StartApp passes the negation of
        // --signed-out.
        host = new AppHost(true);
        sdk = SEPManager.getInstance(host.app);
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.bindRealServices");
        host.stop();
    }

    @Test
    public void otherAppSharesAnActivityThroughThePageAndHearsItsEvents() {
        host.launch();
        host.page().onConferenceConnected();
        sdk.setEventListener(new Listener());
        assertEquals(SEPManager.ReturnValue.SUCCESS, sdk.connectSEPService());
        // Lets the queued binding complete so onSEPServiceConnected has fired before events is
        // checked.
        AppHost.idle(Duration.ZERO);
        assertEquals(List.of("connected"), events);
        assertTrue(sdk.isConferenceActive());

        assertEquals(SEPManager.ReturnValue.SUCCESS, sdk.startShareActivity("act-1", "Quiz", "{\"round\":1}"));
        // The service inserts the app's package as the second argument and escapes the JSON
        // payload, so {"round":1} arrives as {\"round\":1} inside the JavaScript string.
        assertPage("javascript:startShareActivity(\"act-1\",\"com.samsung.connectime\",\"Quiz\",\"{\\\"round\\\":1}\")");
        sdk.updateShareActivity("act-1", "score", "3");
        // update and stop add a trailing empty-string argument that the caller never supplies.
        assertPage("javascript:updateShareActivity(\"act-1\",\"score\",\"3\",\"\")");
        sdk.joinShareActivity("act-1");
        assertPage("javascript:joinShareActivity(\"act-1\")");
        sdk.sendContent("board", "move e4");
        assertPage("javascript:sendContent(\"board\",\"move e4\")");
        sdk.stopShareActivity("act-1");
        assertPage("javascript:stopShareActivity(\"act-1\",\"\")");

        // Page events go back to the listener in call order; onIncomingShareContent's first
        // argument, text/plain, arrives in the listener's activityId slot.
        host.page().onSharedActivityStarted("act-1");
        host.page().onSharedActivityUpdated("act-1", "score", "4");
        host.page().onParticipantJoined("act-1", "user-peer");
        host.page().onParticipantLeft("act-1", "user-peer");
        host.page().onIncomingShareContent("text/plain", "hello");
        host.page().onSharedActivityTerminated("act-1", "done");
        AppHost.idle(Duration.ZERO);
        assertEquals(List.of("connected", "started act-1", "updated act-1 score 4", "joined act-1 user-peer",
                "left act-1 user-peer", "content text/plain hello", "terminated act-1"), events);
    }

    @Test
    public void requestsNeedAListenerAConnectionAConferenceAndTheViewer() {
        // Without a binding every request fails before anything is sent.
        assertEquals(SEPManager.ReturnValue.SERVICE_NOT_CONNECTED, sdk.startShareActivity("act-1", "Quiz", ""));
        assertFalse(sdk.isConferenceActive());
        // Connecting needs a listener first; setting one afterwards is what lets the next connect
        // succeed.
        assertEquals(SEPManager.ReturnValue.LISTENER_NOT_SET, sdk.connectSEPService());

        // bound while the viewer is not running: requests are dropped by the service
        sdk.setEventListener(new Listener());
        assertEquals(SEPManager.ReturnValue.SUCCESS, sdk.connectSEPService());
        AppHost.idle(Duration.ZERO);
        // SUCCESS reflects only the binding; the service still drops the request, as the logged
        // line proves.
        assertEquals(SEPManager.ReturnValue.SUCCESS, sdk.sendContent("board", "x"));
        assertFalse(sdk.isConferenceActive());
        assertTrue(ScreenShareTest.logged("SharingActivityService", "getSEPView: the viewer is not running"));
        sdk.disconnectSEPService();
        AppHost.idle(Duration.ZERO);
        // After disconnecting, requests fail again until the next connect.
        assertEquals(SEPManager.ReturnValue.SERVICE_NOT_CONNECTED, sdk.startShareActivity("act-1", "Quiz", ""));

        // the viewer runs, but no conference: the page gets nothing
        host.launch();
        // Snapshot of the last URL, so an unchanged value shows the page received no call.
        String before = shadowOf(host.webView()).getLastLoadedUrl();
        sdk.connectSEPService();
        AppHost.idle(Duration.ZERO);
        assertFalse(sdk.isConferenceActive());
        sdk.startShareActivity("act-1", "Quiz", "");
        sdk.sendContent("board", "x");
        AppHost.idle(Duration.ZERO);
        assertEquals(before, shadowOf(host.webView()).getLastLoadedUrl());

        // the other app clears its listener, then this app's process dies: its requests find no connection
        sdk.setEventListener(null);
        // Calling each bound connection's onServiceDisconnected mimics this process dying without
        // the manager unbinding.
        for (ServiceConnection connection : shadowOf(host.app).getBoundServiceConnections()) {
            connection.onServiceDisconnected(new ComponentName(host.app, "com.samsung.connectime.app.service.SharingActivityService"));
        }
        assertEquals(SEPManager.ReturnValue.SERVICE_NOT_CONNECTED, sdk.sendContent("board", "x"));
    }

    /**
     * Idles first so the posted loadUrl has run; it checks only the latest URL, so each request
     * must be checked right after it is made.
     */
    private void assertPage(String url) {
        AppHost.idle(Duration.ZERO);
        assertEquals(url, shadowOf(host.webView()).getLastLoadedUrl());
    }

    /** The other app's listener. */
    private class Listener implements SEPEventListener {
        /**
         * Each callback records a fixed word plus its arguments, which the tests compare as
         * ordered lists.
         */
        public void onSEPServiceConnected() {
            events.add("connected");
        }

        public void onSEPServiceDisconnected() {
            events.add("disconnected");
        }

        public void onSharedActivityStarted(String activityId) {
            events.add("started " + activityId);
        }

        public void onshareActivityCreated(String activityId) {
            events.add("created " + activityId);
        }

        public void onSharedActivityTerminated(String activityId) {
            events.add("terminated " + activityId);
        }

        public void onParticipantJoined(String activityId, String participantId) {
            events.add("joined " + activityId + " " + participantId);
        }

        public void onParticipantLeft(String activityId, String participantId) {
            events.add("left " + activityId + " " + participantId);
        }

        public void onIncomingShareContent(String activityId, String content) {
            events.add("content " + activityId + " " + content);
        }

        /**
         * Logged as "updated", the word the page's update event is expected under.
         */
        public void onsharedActivityUpdated(String activityId, String key, String value) {
            events.add("updated " + activityId + " " + key + " " + value);
        }
    }
}
