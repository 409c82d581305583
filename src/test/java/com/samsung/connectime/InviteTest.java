/*
 * Launches the app and drives the page's two invite calls. The first must open the share chooser
 * around an ACTION_SEND intent, and the second an SMS view intent to the peer's number.
 * assertInvite checks that both carry the same invitation text: the inviter's line first, the call
 * ID last, and on the third line a short link that Dynamic Links resolves back to the room's join
 * route.
 */
package com.samsung.connectime;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.samsung.connectime.app.SEPViewerActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Dynamic Links are GoogleServicesStandIn's: the short link resolves back to the room link. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {
    private AppHost host;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void pageInvitesThroughTheShareSheetAndBySms() throws Exception {
        host = new AppHost(true);
        SEPViewerActivity activity = host.launch();
        host.page().shareOnAndroid("Me Myself", "AB12CD34");
        // Idling with a zero duration runs what the page call posted, so the started activity can
        // be read.
        AppHost.idle(Duration.ZERO);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual share intent in its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("ConnecTime", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertInvite(share.getStringExtra(Intent.EXTRA_TEXT));

        host.page().shareCallDirectlyBySMS("Me Myself", "AB12CD34", AppHost.PEER_PHONE);
        AppHost.idle(Duration.ZERO);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals(Uri.parse("smsto:" + AppHost.PEER_PHONE), sms.getData());
        assertInvite(sms.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static void assertInvite(String text) {
        String[] lines = text.split("\n");
        assertEquals("Me Myself invited you to a video call.", lines[0]);
        assertEquals("Call ID: AB12CD34", lines[lines.length - 1]);
        Uri shortLink = Uri.parse(lines[2]);
        assertEquals("invite-links.example", shortLink.getHost());
        String deepLink = FirebaseDynamicLinks.getInstance().getDynamicLink(shortLink).getResult().getLink().toString();
        assertEquals("https://videocall.example/#/JoinSharePage?roomCode=AB12CD34", deepLink);
    }
}
