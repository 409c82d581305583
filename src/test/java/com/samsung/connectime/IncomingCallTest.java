package com.samsung.connectime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.view.View;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.samsung.connectime.app.activity.VCIncomingCallActivity;
import com.samsung.connectime.app.service.SEPMediaService;
import com.samsung.connectime.app.utils.Values;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A call push rings, and the call is answered, declined or ends elsewhere. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(true);
        host.launchSignedIn();
    }

    @After
    public void tearDown() {
        host.stopServices();
        host.stop();
    }

    /** Android launches the incoming-call screen from the notification's full-screen intent. */
    private Activity showScreen() throws Exception {
        // Fires the first notification that has a full-screen intent (get() fails the test if
        // there is none), then runs the activity it started.
        host.notifications().stream().filter(n -> n.fullScreenIntent != null).findFirst().get().fullScreenIntent.send();
        return host.runStartedActivity();
    }

    private long shown(String text) {
        // Counting by body text lets the waits below tell an incoming-call notification being
        // replaced by a missed-call one from both showing at once.
        return host.notifications().stream().filter(n -> text.equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())).count();
    }

    private WorkInfo.State workState(UUID id) throws Exception {
        // WorkManager lookups return a future, so this blocks on it before reading the state.
        return WorkManager.getInstance(host.app).getWorkInfoById(id).get().getState();
    }

    @Test
    public void callPushRingsWithNotificationScreenRingtoneAndTimeoutWork() throws Exception {
        String[] call = host.ring(AppHost.PEER);
        List<String> requests = host.rest.requests;
        // From the push fetch onward the requests must come in exactly this order: push, meeting,
        // caller's avatar, then contact; indexOf cuts off the requests made earlier by sign-in.
        assertEquals(List.of("GET /api/push/" + call[0], "GET /api/meeting/" + call[1], "GET /avatars/user-peer.png",
                "GET /api/contact/user-peer"), requests.subList(requests.indexOf("GET /api/push/" + call[0]), requests.size()));

        Notification n = host.notifications().get(0);
        assertEquals("Peer Person", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Incoming call", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.CATEGORY_CALL, n.category);
        assertNotNull("the caller's avatar", n.getLargeIcon());
        // Decline is action 0 and Answer is action 1; other tests send actions by these indexes.
        assertEquals("Decline", n.actions[0].title.toString());
        assertEquals("Answer", n.actions[1].title.toString());

        Activity screen = showScreen();
        assertTrue(screen instanceof VCIncomingCallActivity);
        assertEquals("Peer Person", ((TextView) screen.findViewById(R.id.incoming_call_caller_name)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.incoming_call_send_video_message).getVisibility());
        AppHost.idleUntil("ringtone", host::ringing);

        // The timeout work waits with an initial delay of 30 000 ms, the same 30 s after which the
        // decline test sees the screen close itself.
        WorkInfo work = WorkManager.getInstance(host.app).getWorkInfoById(Values.workId).get();
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        assertEquals(30_000, work.getInitialDelayMillis());
    }

    @Test
    public void callerWithoutNamesIsShownByTheUsername() throws Exception {
        // The user is added with both name fields empty, and the notification title then shows the
        // user id.
        host.rest.addUser("user-nameless", "", "", "5550003333", "togetherness");
        host.ring("user-nameless");
        assertEquals("user-nameless", host.notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void answerOnTheScreenRepliesAcceptAndTellsThePage() throws Exception {
        String[] call = host.ring(AppHost.PEER);
        Activity screen = showScreen();
        AppHost.idleUntil("ringtone", host::ringing);
        screen.findViewById(R.id.incoming_call_answer).performClick();
        // Answering finishes the screen at once; the activity and services it started are then run
        // so that the reply is sent and the page is told.
        assertTrue(screen.isFinishing());
        host.runStartedActivity();
        host.runStartedServices();
        AppHost.idleUntil("page told", () -> AppHost.pageGot("dealWithIncomingCall"));

        assertEquals(call[0], host.lastReply().getString("id"));
        assertEquals("Accept", host.lastReply().getString("reply"));
        // The page message carries the room code and the reply's HTTP status, 200.
        assertTrue(AppHost.pageMessages().contains("dealWithIncomingCall: json data={\"actionData\":{\"roomCode\":\""
                + call[1] + "\",\"replyResponse\":200},\"actionType\":\"dealWithIncomingCall\"}"));
        assertTrue(host.notifications().isEmpty());
        AppHost.idleUntil("ringtone stopped", () -> !host.ringing());
    }

    @Test
    public void screenDeclinesWithOrWithoutVideoLetterAndClosesItselfAfter30s() throws Exception {
        host.ring(AppHost.PEER);
        Activity screen = showScreen();
        // The work id is read before the click, because the next ring replaces Values.workId and
        // the old id is still needed to check that it was cancelled.
        UUID work = Values.workId;
        screen.findViewById(R.id.incoming_call_decline).performClick();
        assertTrue(screen.isFinishing());
        AppHost.idleUntil("reply", () -> host.rest.replies.size() == 1);
        assertEquals("Reject", host.lastReply().getString("reply"));
        assertTrue(host.notifications().isEmpty());
        assertEquals(WorkInfo.State.CANCELLED, workState(work));

        // Ringing again on the same host shows that after a decline the app is free to ring once
        // more.
        String[] second = host.ring(AppHost.PEER);
        screen = showScreen();
        work = Values.workId;
        // Sending a video letter also rejects the call, then opens the page with the caller's id
        // and name.
        screen.findViewById(R.id.incoming_call_send_video_message).performClick();
        assertTrue(screen.isFinishing());
        host.runStartedActivity();
        AppHost.idleUntil("reply", () -> host.rest.replies.size() == 2);
        assertEquals(second[0], host.lastReply().getString("id"));
        assertEquals("Reject", host.lastReply().getString("reply"));
        assertTrue(AppHost.pageMessages().contains("handleSendVideoLetter: json data={\"actionData\":{\"userId\":\"user-peer\","
                + "\"callerName\":\"Peer Person\"},\"actionType\":\"handleSendVideoLetter\"}"));
        assertTrue(host.notifications().isEmpty());
        assertEquals(WorkInfo.State.CANCELLED, workState(work));

        host.ring(AppHost.PEER);
        screen = showScreen();
        // After 29 s of idle time the screen is still open and one more second finishes it, so it
        // closes itself at 30 s.
        AppHost.idle(Duration.ofSeconds(29));
        assertFalse(screen.isFinishing());
        AppHost.idle(Duration.ofSeconds(1));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void notificationAnswerAndDeclineReachServerAndPage() throws Exception {
        String[] call = host.ring(AppHost.PEER);
        Activity screen = showScreen();
        AppHost.idleUntil("ringtone", host::ringing);
        // Idling 25 s before answering puts the run below past the ringtone's 30 s timeout, which
        // checks that the timeout does not keep an answered call as missed.
        AppHost.idle(Duration.ofSeconds(25));
        host.notifications().get(0).actions[1].actionIntent.send();
        host.runStartedActivity();
        host.runStartedServices();
        AppHost.idleUntil("page told", () -> AppHost.pageGot("dealWithIncomingCall"));
        assertEquals(call[0], host.lastReply().getString("id"));
        assertEquals("Accept", host.lastReply().getString("reply"));
        assertTrue(AppHost.pageMessages().stream().anyMatch(m -> m.contains("\"roomCode\":\"" + call[1] + "\",\"replyResponse\":200")));
        assertTrue(screen.isFinishing());
        assertTrue(host.notifications().isEmpty());
        // past the ringtone's own 30 s timeout, until its service stops itself: the answered call is not kept as missed
        AppHost.runUntil("ringtone service stopped", () -> host.stoppedItself(SEPMediaService.class));
        assertEquals("{\"missed_call_user_info\":[]}", host.page().getMissedCallUserInfo());

        String[] second = host.ring(AppHost.PEER);
        AppHost.idleUntil("ringtone", host::ringing);
        // A decline from the notification: the reply goes over the network, so it is awaited
        // before the services the action started are run.
        host.notifications().get(0).actions[0].actionIntent.send();
        AppHost.idleUntil("reply", () -> host.rest.replies.size() == 2);
        host.runStartedServices();
        assertEquals(second[0], host.lastReply().getString("id"));
        assertEquals("Reject", host.lastReply().getString("reply"));
        assertTrue(host.notifications().isEmpty());
        AppHost.idleUntil("ringtone stopped", () -> !host.ringing());
    }

    @Test
    public void callerHangingUpOrAnotherDeviceAnsweringStopsTheRinging() throws Exception {
        String[] call = host.ring(AppHost.PEER);
        Activity screen = showScreen();
        UUID work = Values.workId;
        AppHost.idleUntil("ringtone", host::ringing);
        // The caller hanging up must replace the incoming-call notification with exactly one
        // missed-call notification.
        host.rest.hangUp(call);
        AppHost.idleUntil("missed call", () -> shown("Missed call") == 1 && shown("Incoming call") == 0);
        host.runStartedServices();
        assertTrue(screen.isFinishing());
        assertEquals(WorkInfo.State.CANCELLED, workState(work));
        AppHost.idleUntil("ringtone stopped", () -> !host.ringing());

        call = host.ring(AppHost.PEER);
        screen = showScreen();
        work = Values.workId;
        AppHost.idleUntil("ringtone", host::ringing);
        // Another device of the same user accepting also stops the ringing here and leaves a
        // missed-call notification.
        host.rest.replyFromOtherDevice(call[0], AppHost.ME, "Accept");
        AppHost.idleUntil("closed", () -> shown("Incoming call") == 0);
        assertEquals(1, shown("Missed call"));
        host.runStartedServices();
        assertTrue(screen.isFinishing());
        assertEquals(WorkInfo.State.CANCELLED, workState(work));
        AppHost.idleUntil("ringtone stopped", () -> !host.ringing());
    }

    @Test
    public void newCallIsRejectedWhileOneRingsOrThePageIsInACall() throws Exception {
        String[] ringing = host.ring(AppHost.PEER);
        host.rest.addUser("user-third", "Third", "Caller", "5550002222", "togetherness");
        // A second caller while one call rings is rejected at once, adds no notification, and
        // Values.incomingCallId keeps the ringing call.
        String[] second = host.rest.startCall("user-third", AppHost.ME);
        AppHost.idleUntil("reply", () -> !host.rest.replies.isEmpty());
        assertEquals(second[0], host.lastReply().getString("id"));
        assertEquals("Reject", host.lastReply().getString("reply"));
        assertEquals(1, host.notifications().size());
        assertEquals(ringing[0], Values.incomingCallId);

        host.notifications().get(0).actions[0].actionIntent.send();
        AppHost.idleUntil("declined", () -> host.rest.replies.size() == 2);
        // Reporting that the page finished loading its in-call route puts the app in a call; a new
        // call is then rejected as well, but this time it leaves a missed-call notification.
        host.pageFinished("https://connectime.net#/Incall");
        String[] third = host.rest.startCall("user-third", AppHost.ME);
        AppHost.idleUntil("reply", () -> host.rest.replies.size() == 3);
        assertEquals(third[0], host.lastReply().getString("id"));
        assertEquals("Reject", host.lastReply().getString("reply"));
        Notification missed = host.notifications().stream()
                .filter(n -> "Third Caller".equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
        assertEquals("Missed call", missed.extras.getString(Notification.EXTRA_TEXT));
        // notifyId back at 0 shows that no incoming-call notification is active.
        assertEquals(0, Values.notifyId);
        // its action switches the page to a call with the missed caller
        missed.actions[0].actionIntent.send();
        host.runStartedActivity();
        assertTrue(AppHost.pageGot("handleSwitchNewCall"));
    }

    @Test
    public void callEndedBeforeItRangLeavesTheNextCallFreeToRing() throws Exception {
        String[] gone = host.rest.startCall(AppHost.PEER, AppHost.ME);
        host.rest.hangUp(gone);
        // Waits until the meeting was fetched and the pop-up flag cleared, so the ended call is
        // known to have been dropped with no notification and no reply.
        AppHost.idleUntil("ended meeting dropped", () -> host.rest.requests.contains("GET /api/meeting/" + gone[1])
                && !Values.isPopUpInProgress.get());
        assertTrue(host.notifications().isEmpty());

        String[] call = host.ring(AppHost.PEER);
        assertEquals(call[0], Values.incomingCallId);
        assertTrue(host.rest.replies.isEmpty());
    }

    @Test
    public void expiredTokensAreRenewedAndTheCallStillRings() throws Exception {
        // With the server's tokens expired, the push must still be handled and the call ring.
        host.rest.expireTokens();
        String[] call = host.ring(AppHost.PEER);
        assertEquals(call[0], Values.incomingCallId);
        host.notifications().get(0).actions[0].actionIntent.send();
        AppHost.idleUntil("declined", () -> host.rest.replies.size() == 1);

        // the account app's token has expired too: the app asks it for a new one and registers again
        host.rest.expireTokens();
        host.accounts.expireAccessTokens();
        // The push key and the count of registrations are taken before the account app's token
        // also expires, so the wait below sees a new POST and the last assert sees that the key is
        // unchanged.
        String pushKey = host.rest.devices(AppHost.ME).values().iterator().next();
        int registrations = (int) host.rest.requests.stream().filter("POST /api/push/registration"::equals).count();
        call = host.ring(AppHost.PEER);
        assertEquals(call[0], Values.incomingCallId);
        AppHost.idleUntil("registered again", () -> host.rest.requests.stream().filter("POST /api/push/registration"::equals).count() > registrations);
        assertEquals(pushKey, host.rest.devices(AppHost.ME).values().iterator().next());
    }
}
