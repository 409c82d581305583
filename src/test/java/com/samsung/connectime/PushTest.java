/*
 * Robolectric tests of server pushes to a signed-in session: host.rest causes server events (a
 * screen-share request, a contact update, a mail, an account deletion, a token rotation), and each
 * test waits with AppHost.idleUntil for the result, which may be a notification, a page message, a
 * reply recorded in host.rest.replies or a device registration. A share request runs through the
 * notification, its share action, the page's startScreenSharing and the capture prompt, and the
 * prompt's result decides whether the reply is Accept or Reject. setUp grants the overlay
 * permission so startScreenSharing goes straight to the capture prompt.
 */
package com.samsung.connectime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;

import com.samsung.connectime.app.SEPViewerActivity;
import com.samsung.connectime.app.service.ScreenCaptureService;
import com.samsung.connectime.stubs.GoogleServicesStandIn;

import java.time.Duration;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

/** Screen-share requests, contact and mail pushes, account deletion and push-token renewal. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private AppHost host;
    /**
     * The signed-in activity from setUp, whose results stand for the user's answers to prompts.
     */
    private SEPViewerActivity activity;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(true);
        activity = host.launchSignedIn();
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        // Services stop before the host, which each test's share flow may have started.
        host.stopServices();
        host.stop();
    }

    /** The peer asks to see the user's screen; waits for the request's notification. Returns {notificationId, meetingId}. */
    private String[] shareRequest() {
        // The null third argument is passed as is; the array's first entry is later matched
        // against a reply's id, the second against the page's roomCode.
        String[] request = host.rest.requestScreenShare(AppHost.PEER, AppHost.ME, null);
        // The notification is posted asynchronously, so this polls instead of idling once.
        AppHost.idleUntil("share request notification", () -> !host.notifications().isEmpty());
        return request;
    }

    /** The user taps the notification's share action, then the page starts screen sharing: Android's capture prompt opens. */
    private Intent acceptUpToCapturePrompt() throws Exception {
        // actions[1] is share and actions[0] decline; the pending intent is only recorded, and
        // runStartedActivity delivers it.
        host.notifications().get(0).actions[1].actionIntent.send();
        host.runStartedActivity();
        host.page().startScreenSharing();
        AppHost.idle(Duration.ZERO);
        // The capture prompt is the activity's most recent start for result.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void acceptedShareRequestTellsThePageAndRepliesAcceptAfterCapturePermission() throws Exception {
        // Android binds the app's capture service for it once sharing starts
        shadowOf(host.app).setComponentNameAndServiceForBindService(new ComponentName(host.app, ScreenCaptureService.class),
                Robolectric.buildService(ScreenCaptureService.class).get().onBind(null));
        String[] request = shareRequest();
        Notification n = host.notifications().get(0);
        assertEquals("Peer Person", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Share screen", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Decline", n.actions[0].title.toString());

        Intent prompt = acceptUpToCapturePrompt();
        // Accepting tells the page the meeting id as roomCode and removes the notification, but no
        // reply goes out until the capture prompt is answered.
        assertTrue(AppHost.pageMessages().stream().anyMatch(m -> m.startsWith("handleRequestOfMediaShare:")
                && m.contains("\"roomCode\":\"" + request[1] + "\"")));
        assertTrue(host.notifications().isEmpty());
        assertTrue(host.rest.replies.isEmpty());

        // RESULT_OK with an empty intent is the user allowing capture.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent());
        AppHost.idleUntil("reply", () -> !host.rest.replies.isEmpty());
        // The reply's id is the notification id returned by the request.
        assertEquals(request[0], host.lastReply().getString("id"));
        assertEquals("Accept", host.lastReply().getString("reply"));
    }

    @Test
    public void refusedCaptureOrDeclinedShareRequestRepliesReject() throws Exception {
        String[] request = shareRequest();
        // A cancelled capture prompt leads to Reject; replies accumulate, so the waits count 1 and
        // then 2.
        shadowOf(activity).receiveResult(acceptUpToCapturePrompt(), Activity.RESULT_CANCELED, null);
        AppHost.idleUntil("reply", () -> host.rest.replies.size() == 1);
        assertEquals(request[0], host.lastReply().getString("id"));
        assertEquals("Reject", host.lastReply().getString("reply"));

        request = shareRequest();
        // Declining from the notification replies Reject without any page or prompt step, and also
        // clears the notification.
        host.notifications().get(0).actions[0].actionIntent.send();
        AppHost.idleUntil("reply", () -> host.rest.replies.size() == 2);
        assertEquals(request[0], host.lastReply().getString("id"));
        assertEquals("Reject", host.lastReply().getString("reply"));
        assertTrue(host.notifications().isEmpty());
    }

    @Test
    public void contactAndMailPushesReachThePage() throws Exception {
        JSONArray contacts = new JSONArray().put(new JSONObject(Map.of("userId", AppHost.PEER, "name", "Peer Person")));
        host.rest.updateContacts(AppHost.ME, contacts);
        host.rest.sendMail(AppHost.PEER, AppHost.ME, "Hello there");
        AppHost.idleUntil("page told", () -> AppHost.pageGot("onContactUpdated") && AppHost.pageGot("onMailReceived"));
        String updated = AppHost.pageMessages().stream().filter(m -> m.startsWith("onContactUpdated:")).findFirst().get();
        // The JSON starts after the message's first '='; its actionData text equals the contacts
        // list the server sent.
        assertEquals(contacts.toString(), new JSONObject(updated.substring(updated.indexOf('=') + 1)).getString("actionData"));
        assertTrue(AppHost.pageMessages().stream().anyMatch(m -> m.startsWith("onMailReceived:") && m.contains("Hello there")));
    }

    @Test
    public void newPushTokenRegistersAgainAndDeletedUserClosesTheApp() throws Exception {
        // Takes the single device key registered for the signed-in user before rotating.
        String oldKey = host.rest.devices(AppHost.ME).values().iterator().next();
        String newKey = GoogleServicesStandIn.rotateToken(host.app);
        AppHost.idleUntil("registered with the new token", () -> host.rest.devices(AppHost.ME).containsValue(newKey));
        assertNotEquals(oldKey, newKey);
        // The old registration is removed rather than kept beside the new one, and the
        // unregistration call is logged.
        assertEquals(1, host.rest.devices(AppHost.ME).size());
        assertTrue(host.rest.requests.contains("POST /api/push/unregistration"));

        host.rest.deleteAccount(AppHost.ME);
        // Deleting the account makes the app start an activity; delivering it finishes the
        // activity.
        AppHost.idleUntil("exit asked", () -> shadowOf(host.app).peekNextStartedActivity() != null);
        host.runStartedActivity();
        assertTrue(activity.isFinishing());
    }
}
