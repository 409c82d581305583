package com.samsung.connectime;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.webrtc.FrameDecryptor;
import org.webrtc.FrameEncryptor;
import org.webrtc.SEPFrameDecryptor;
import org.webrtc.SEPFrameEncryptor;

/** Job 26. The hooks are WebRTC's FrameEncryptor/FrameDecryptor; their native part cannot load here. */
public class FrameCryptorTest {
    @Test
    public void hooksAreWebRtcFrameCryptorsWhoseNativePartIsMissingHere() {
        Throwable enc = assertThrows(UnsatisfiedLinkError.class, () -> {
            FrameEncryptor e = new SEPFrameEncryptor();
        });
        assertTrue(enc.getMessage(), enc.getMessage().contains("nativeGetSEPFrameEncryptor"));
        Throwable dec = assertThrows(UnsatisfiedLinkError.class, () -> {
            FrameDecryptor d = new SEPFrameDecryptor();
        });
        assertTrue(dec.getMessage(), dec.getMessage().contains("nativeGetSEPFrameDecryptor"));
    }
}
