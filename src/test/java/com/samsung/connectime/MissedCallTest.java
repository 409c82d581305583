/*
 * Rings the signed-in app and lets calls go unanswered through ringOut. It then checks the reject
 * reply, the missed-call notification and its actions, and the missed-call list the page reads
 * back through getMissedCallUserInfo. ringOut must follow a ring, since it reads Values.workId and
 * waits for one more reply than before it started. The cases are ringing out with the screen
 * shown, vibrate mode, a group call the third user has already joined, and a caller not in the
 * phone's contacts.
 */
package com.samsung.connectime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.media.AudioManager;
import android.view.View;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.samsung.connectime.app.utils.Values;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A call that rings out becomes a missed call, and the rules that decide what it shows. */
@RunWith(RobolectricTestRunner.class)
public class MissedCallTest {
    private AppHost host;

    @After
    public void tearDown() {
        host.stopServices();
        host.stop();
    }

    /** 30 s pass unanswered: the clock runs on and the timeout work's delay is met; the ringtone service rejects the call. */
    private void ringOut() {
        // Replies are counted first so that the wait ends on the new reject, not on replies left
        // from earlier calls.
        int replies = host.rest.replies.size();
        AppHost.idle(Duration.ofSeconds(30));
        // Advancing the clock does not run WorkManager's delayed work under test, so the test
        // driver marks the delay as met.
        WorkManagerTestInitHelper.getTestDriver(host.app).setInitialDelayMet(Values.workId);
        AppHost.runUntil("reject on timeout", () -> host.rest.replies.size() > replies);
    }

    private Notification missedCall() {
        return host.notifications().stream()
                .filter(n -> "Missed call".equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())).findFirst().orElse(null);
    }

    /** The missed calls the page reads back, each as its callers' ids, sorted. */
    private List<String> missedCallers() throws Exception {
        JSONArray kept = new JSONObject(host.page().getMissedCallUserInfo()).getJSONArray("missed_call_user_info");
        List<String> calls = new ArrayList<>();
        for (int i = 0; i < kept.length(); i++) {
            // Each kept entry is itself a JSON string; its user_id array is joined with commas and
            // the quotes stripped, so ["a","b"] becomes a,b and a single caller gives a plain id.
            calls.add(new JSONObject(kept.getString(i)).getJSONArray("user_id").join(",").replace("\"", ""));
        }
        // Sorting makes the result independent of the order in which the app stores calls.
        Collections.sort(calls);
        return calls;
    }

    @Test
    public void ringOutShowsMissedCallWhoseActionsReachThePage() throws Exception {
        host = new AppHost(true);
        host.launchSignedIn();
        String[] call = host.ring(AppHost.PEER);
        host.notifications().get(0).fullScreenIntent.send();
        Activity screen = host.runStartedActivity();
        AppHost.idleUntil("ringtone", host::ringing);
        ringOut();

        assertEquals(call[0], host.rest.replies.get(0).getString("id"));
        assertEquals("Reject", host.rest.replies.get(0).getString("reply"));
        assertTrue(screen.isFinishing());
        assertFalse(host.ringing());
        assertEquals(1, host.notifications().size());
        Notification missed = missedCall();
        assertEquals("Peer Person", missed.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(List.of("user-peer"), missedCallers());
        assertEquals("Start a new call", missed.actions[0].title.toString());
        assertEquals("Send video message", missed.actions[1].title.toString());

        // Start a new call sends the caller's id and name to the page in a dealWithIncomingCall
        // message.
        missed.actions[0].actionIntent.send();
        host.runStartedActivity();
        assertTrue(AppHost.pageMessages().stream().anyMatch(m -> m.startsWith("dealWithIncomingCall:")
                && m.contains("\"callerData\":{\"userId\":\"user-peer\",\"userName\":\"Peer Person\"")));
        missed.actions[1].actionIntent.send();
        host.runStartedActivity();
        assertTrue(AppHost.pageMessages().contains("handleSendVideoLetter: json data={\"actionData\":{\"userId\":\"user-peer\","
                + "\"callerName\":\"Peer Person\"},\"actionType\":\"handleSendVideoLetter\"}"));
        assertTrue(host.notifications().isEmpty());
    }

    @Test
    public void vibrateModeKeepsTheCallersAndGroupCallRingOutShowsNoMissedCall() throws Exception {
        host = new AppHost(true);
        host.launchSignedIn();
        AudioManager audio = host.app.getSystemService(AudioManager.class);
        // In vibrate mode no ringtone plays, yet the call still rings out into a missed call that
        // keeps its caller.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        host.ring(AppHost.PEER);
        assertFalse(host.ringing());
        ringOut();
        assertEquals("Peer Person", missedCall().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(List.of("user-peer"), missedCallers());

        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        host.rest.addUser("user-third", "Third", "Caller", "5550002222", "togetherness");
        // The peer first calls the third user, who accepts from another device; calling this user
        // into the same meeting then makes a group call.
        String[] meeting = host.rest.startCall(AppHost.PEER, "user-third");
        host.rest.replyFromOtherDevice(meeting[0], "user-third", "Accept");
        host.rest.startCall(AppHost.PEER, AppHost.ME, meeting[1]);
        // Waits for notifyId to turn non-zero before running the ringtone service.
        AppHost.idleUntil("incoming-call notification", () -> Values.notifyId != 0);
        host.runStartedServices();
        AppHost.idleUntil("ringtone", host::ringing);
        ringOut();
        // The notification count stays at one, while the kept list gains a second entry whose
        // callers include the third user.
        assertEquals(1, host.notifications().size());
        assertEquals(2, missedCallers().size());
        assertTrue(missedCallers().get(1).contains("user-third"));
    }

    @Test
    public void strangerCallOffersNoVideoLetter() throws Exception {
        host = new AppHost(true);
        // Removing the peer's number from the contacts makes the caller a stranger, though the
        // contact is still fetched from the server.
        AppHost.CONTACTS.removeIf(c -> c[1].equals("555-123 4567"));
        host.launchSignedIn();
        host.ring(AppHost.PEER);
        assertTrue(host.rest.requests.contains("GET /api/contact/user-peer"));
        host.notifications().get(0).fullScreenIntent.send();
        Activity screen = host.runStartedActivity();
        // For a stranger the screen hides the video-message button, and the missed call offers
        // only one action.
        assertEquals(View.GONE, screen.findViewById(R.id.incoming_call_send_video_message).getVisibility());
        ringOut();
        Notification missed = missedCall();
        assertEquals(1, missed.actions.length);
        assertEquals("Start a new call", missed.actions[0].title.toString());
    }
}
