/*
 * Starts a screen-capture stream under Robolectric and waits for its first offer. It then adds the
 * track and waits for an offer that carries video. Next it keys an encryptor and a decryptor with
 * the same key and algorithm and sets them on the first transceiver's sender and receiver. Through
 * the WebRtcStandIn record it checks what each native hook received and what it is attached to.
 * Every wait polls the list of state messages the listener collects, and the final wait for
 * CLOSE_CONNECTION lets the stream's shutdown finish inside the test.
 */
package com.samsung.connectime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.samsung.connectime.app.service.ScreenCaptureStream;
import com.samsung.connectime.stubs.WebRtcStandIn;

import dev.onvoid.webrtc.RTCRtpReceiver;
import dev.onvoid.webrtc.RTCRtpSender;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.PeerConnection;
import org.webrtc.RtpTransceiver;
import org.webrtc.SEPFrameDecryptor;
import org.webrtc.SEPFrameEncryptor;

/** A caller builds the frame hooks (WebRTC's FrameEncryptor/FrameDecryptor), keys them and sets them on a running stream. */
@RunWith(RobolectricTestRunner.class)
public class FrameCryptorTest {
    @Test
    public void keyedHooksAreSetOnTheStreamsSenderAndReceiver() throws Exception {
        ScreenCaptureStream stream = new ScreenCaptureStream(RuntimeEnvironment.getApplication());
        // A copy-on-write list lets the waits below stream over it while the listener appends,
        // without a ConcurrentModificationException.
        List<JSONObject> sent = new CopyOnWriteArrayList<>();
        stream.setStateChangeListener(sent::add);
        stream.setMediaProjectionData(new Intent());
        stream.start();
        AppHost.idleUntil("the first offer", () -> !sent.isEmpty());
        // The track is added only after the first offer, so the second wait looks for a later
        // offer whose SDP now has an m=video line.
        stream.addTrackToPeerConnection();
        AppHost.idleUntil("the offer with the screen's video", () -> sent.stream().anyMatch(m -> m.optString("sdp").contains("m=video")));

        SEPFrameEncryptor encryptor = new SEPFrameEncryptor();
        SEPFrameDecryptor decryptor = new SEPFrameDecryptor();
        int[] key = {7, 1, 4, 2};
        encryptor.setKey(key);
        decryptor.setKey(key);
        encryptor.setAlgorithm("AES-GCM".toCharArray(), "encrypt".toCharArray());
        decryptor.setAlgorithm("AES-GCM".toCharArray(), "decrypt".toCharArray());
        // The peer connection is a private field of the stream, so it is read by reflection;
        // transceiver 0 is taken as the video one.
        PeerConnection connection = ReflectionHelpers.getField(stream, "mPeerConnection");
        RtpTransceiver video = connection.getTransceivers().get(0);
        video.getSender().setFrameEncryptor(encryptor);
        video.getReceiver().setFrameDecryptor(decryptor);

        WebRtcStandIn.FrameCryptor sending = WebRtcStandIn.frameCryptor(encryptor.getNativeFrameEncryptor());
        WebRtcStandIn.FrameCryptor receiving = WebRtcStandIn.frameCryptor(decryptor.getNativeFrameDecryptor());
        assertArrayEquals(key, sending.key);
        // Algorithm and operation are joined so one assert checks both char arrays passed to
        // setAlgorithm on the decryptor.
        assertEquals("AES-GCM/decrypt", receiving.algorithm + "/" + receiving.operation);
        assertTrue(sending.attachedTo instanceof RTCRtpSender);
        assertTrue(receiving.attachedTo instanceof RTCRtpReceiver);
        stream.stop();
        AppHost.idleUntil("the stream closed", () -> sent.stream().anyMatch(m -> m.optString("name").equals("CLOSE_CONNECTION")));
    }
}
