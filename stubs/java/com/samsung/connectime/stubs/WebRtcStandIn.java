/*
 * Stand-in for WebRTC's Android native library and the phone's screen capture. The org.webrtc natives
 * that the screen-sharing stream reaches hand the peer connection's work to webrtc-java (WebRTC for the
 * desktop JVM): its factory, a custom video source for the screen, its peer connection, whose
 * callbacks reach the app's org.webrtc observers. The media projection and its virtual display are
 * plain stand-ins (the screen's frames stay empty; EGL and GLES are CameraStandIn's). The app's frame
 * encryptor and decryptor get a handle each that keeps their key and algorithm and the sender or
 * receiver they are attached to. Robolectric shadows, set in robolectric.properties. The path's other
 * natives (Android globals, field trials, tracer, audio module, codec factories: webrtc-java brings its
 * own codecs) have nothing to do here and stay Robolectric's no-ops for org.webrtc.
 */
package com.samsung.connectime.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.view.Display;
import android.view.Surface;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceConnectionState;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCPeerConnectionState;
import dev.onvoid.webrtc.RTCRtpEncodingParameters;
import dev.onvoid.webrtc.RTCRtpReceiver;
import dev.onvoid.webrtc.RTCRtpSender;
import dev.onvoid.webrtc.RTCRtpTransceiver;
import dev.onvoid.webrtc.RTCRtpTransceiverDirection;
import dev.onvoid.webrtc.RTCRtpTransceiverInit;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.RTCSignalingState;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import dev.onvoid.webrtc.internal.NativeLoader;
import dev.onvoid.webrtc.media.MediaStreamTrack;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;
import dev.onvoid.webrtc.media.video.CustomVideoSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.webrtc.IceCandidate;
import org.webrtc.JniCommon;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SEPFrameDecryptor;
import org.webrtc.SEPFrameEncryptor;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SSLCertificateVerifier;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;

public class WebRtcStandIn {
    /** The native objects behind org.webrtc's handles; the owned ones are released with their handle. */
    private static final Map<Long, Object> sObjects = new ConcurrentHashMap<>();
    private static final Set<Object> sOwned = ConcurrentHashMap.newKeySet();
    private static final AtomicLong sNext = new AtomicLong();

    /** The native half of a frame encryptor or decryptor. */
    public static class FrameCryptor {
        public int[] key;
        public String algorithm;
        public String operation;
        /** The webrtc-java sender or receiver it was set on. */
        public Object attachedTo;

        void set(char[] algorithm, char[] operation) {
            this.algorithm = new String(algorithm);
            this.operation = new String(operation);
        }
    }

    public static FrameCryptor frameCryptor(long handle) {
        return get(handle);
    }

    private static long handle(Object o) {
        long h = sNext.incrementAndGet();
        sObjects.put(h, o);
        return h;
    }

    private static long own(Object o) {
        sOwned.add(o);
        return handle(o);
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(long handle) {
        return (T) sObjects.get(handle);
    }

    private static <T> T construct(Class<T> cls, long handle) {
        return ReflectionHelpers.callConstructor(cls, ClassParameter.from(long.class, handle));
    }

    @Implements(className = "org.webrtc.NativeLibrary$DefaultLoader", isInAndroidSdk = false)
    public static class ShadowNativeLibraryLoader {
        @Implementation
        protected boolean load(String name) throws Exception {
            // The requested library name is ignored: webrtc-java's own native library is loaded
            // instead, and the call always reports success.
            NativeLoader.loadLibrary("webrtc-java");
            return true;
        }
    }

    @Implements(value = org.webrtc.PeerConnectionFactory.class, isInAndroidSdk = false)
    public static class ShadowPeerConnectionFactory {
        @Implementation
        protected static org.webrtc.PeerConnectionFactory nativeCreatePeerConnectionFactory(Context context,
                org.webrtc.PeerConnectionFactory.Options options, long audioDeviceModule, long audioEncoderFactory,
                long audioDecoderFactory, VideoEncoderFactory encoderFactory, VideoDecoderFactory decoderFactory,
                long audioProcessing, long fecController, long networkController, long networkStatePredictor, long neteq) {
            // the default audio module needs a sound device
            dev.onvoid.webrtc.PeerConnectionFactory factory = new dev.onvoid.webrtc.PeerConnectionFactory(new HeadlessAudioDeviceModule());
            // The options, audio factories, audio processing, FEC, network and NetEq arguments are
            // all ignored, and every factory gets a headless audio module.
            return construct(org.webrtc.PeerConnectionFactory.class, handle(factory));
        }

        @Implementation
        protected static long nativeCreateVideoSource(long factory, boolean isScreencast, boolean alignTimestamps) {
            // isScreencast and alignTimestamps are ignored, so every source is the same plain
            // custom source.
            return own(new CustomVideoSource());
        }

        @Implementation
        protected static long nativeCreateVideoTrack(long factory, String id, long source) {
            dev.onvoid.webrtc.PeerConnectionFactory f = get(factory);
            return own(f.createVideoTrack(id, get(source)));
        }

        @Implementation
        protected static long nativeCreatePeerConnection(long factory, PeerConnection.RTCConfiguration config,
                MediaConstraints constraints, long observer, SSLCertificateVerifier verifier) {
            // Only each ICE server's URLs, user name and password are carried over; the
            // configuration's other fields, the constraints and the certificate verifier are
            // ignored.
            RTCConfiguration c = new RTCConfiguration();
            for (PeerConnection.IceServer s : config.iceServers) {
                RTCIceServer server = new RTCIceServer();
                server.urls = s.urls;
                server.username = s.username;
                server.password = s.password;
                c.iceServers.add(server);
            }
            dev.onvoid.webrtc.PeerConnectionFactory f = get(factory);
            return handle(f.createPeerConnection(c, observer((PeerConnection.Observer) sObjects.remove(observer))));
        }
    }

    private static IceCandidate candidate(RTCIceCandidate c) {
        return new IceCandidate(c.sdpMid, c.sdpMLineIndex, c.sdp);
    }

    private static PeerConnectionObserver observer(PeerConnection.Observer app) {
        return new PeerConnectionObserver() {
            @Override
            public void onSignalingChange(RTCSignalingState state) {
                app.onSignalingChange(PeerConnection.SignalingState.valueOf(state.name().replace("PR_", "PR")));
            }

            @Override
            public void onConnectionChange(RTCPeerConnectionState state) {
                app.onConnectionChange(PeerConnection.PeerConnectionState.valueOf(state.name()));
            }

            @Override
            public void onIceConnectionChange(RTCIceConnectionState state) {
                app.onIceConnectionChange(PeerConnection.IceConnectionState.valueOf(state.name()));
            }

            @Override
            public void onIceConnectionReceivingChange(boolean receiving) {
                app.onIceConnectionReceivingChange(receiving);
            }

            @Override
            public void onIceGatheringChange(RTCIceGatheringState state) {
                app.onIceGatheringChange(PeerConnection.IceGatheringState.valueOf(state.name()));
            }

            @Override
            public void onIceCandidate(RTCIceCandidate c) {
                app.onIceCandidate(candidate(c));
            }

            @Override
            public void onIceCandidatesRemoved(RTCIceCandidate[] candidates) {
                app.onIceCandidatesRemoved(Arrays.stream(candidates).map(WebRtcStandIn::candidate).toArray(IceCandidate[]::new));
            }

            @Override
            public void onRenegotiationNeeded() {
                app.onRenegotiationNeeded();
            }
        };
    }

    private static RTCSessionDescription description(SessionDescription d) {
        return new RTCSessionDescription(RTCSdpType.valueOf(d.type.name().replace("PRANSWER", "PR_ANSWER")), d.description);
    }

    private static SetSessionDescriptionObserver setObserver(SdpObserver o) {
        return new SetSessionDescriptionObserver() {
            @Override
            public void onSuccess() {
                o.onSetSuccess();
            }

            @Override
            public void onFailure(String error) {
                o.onSetFailure(error);
            }
        };
    }

    @Implements(value = PeerConnection.class, isInAndroidSdk = false)
    public static class ShadowPeerConnection {
        @RealObject
        private PeerConnection real;

        private RTCPeerConnection pc() {
            return get(ReflectionHelpers.<Long>getField(real, "nativePeerConnection"));
        }

        @Implementation
        protected static long nativeCreatePeerConnectionObserver(PeerConnection.Observer observer) {
            return handle(observer);
        }

        @Implementation
        protected void nativeCreateOffer(SdpObserver observer, MediaConstraints constraints) {
            // The media constraints are ignored, and every offer is made with default offer
            // options.
            pc().createOffer(new RTCOfferOptions(), new CreateSessionDescriptionObserver() {
                @Override
                public void onSuccess(RTCSessionDescription d) {
                    observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.valueOf(d.sdpType.name().replace("PR_", "PR")), d.sdp));
                }

                @Override
                public void onFailure(String error) {
                    observer.onCreateFailure(error);
                }
            });
        }

        // webrtc-java throws an Error for SDP or a candidate it cannot parse; Android's library reports a failure

        @Implementation
        protected void nativeSetLocalDescription(SdpObserver observer, SessionDescription sdp) {
            try {
                pc().setLocalDescription(description(sdp), setObserver(observer));
            } catch (Error e) {
                observer.onSetFailure(e.getMessage());
            }
        }

        @Implementation
        protected void nativeSetRemoteDescription(SdpObserver observer, SessionDescription sdp) {
            try {
                pc().setRemoteDescription(description(sdp), setObserver(observer));
            } catch (Error e) {
                observer.onSetFailure(e.getMessage());
            }
        }

        @Implementation
        protected boolean nativeAddIceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
            try {
                pc().addIceCandidate(new RTCIceCandidate(sdpMid, sdpMLineIndex, sdp));
                return true;
            } catch (Error e) {
                return false;
            }
        }

        @Implementation
        protected RtpTransceiver nativeAddTransceiverWithTrack(long track, RtpTransceiver.RtpTransceiverInit init) {
            RTCRtpTransceiverInit i = new RTCRtpTransceiverInit();
            i.direction = RTCRtpTransceiverDirection.valueOf(ReflectionHelpers.<Enum<?>>getField(init, "direction").name());
            i.streamIds = ReflectionHelpers.getField(init, "streamIds");
            i.sendEncodings = new ArrayList<>();
            for (RtpParameters.Encoding e : ReflectionHelpers.<List<RtpParameters.Encoding>>getField(init, "sendEncodings")) {
                RTCRtpEncodingParameters p = new RTCRtpEncodingParameters();
                p.active = e.active;
                p.maxBitrate = e.maxBitrateBps;
                p.minBitrate = e.minBitrateBps;
                p.maxFramerate = e.maxFramerate == null ? null : e.maxFramerate.doubleValue();
                p.scaleResolutionDownBy = e.scaleResolutionDownBy;
                p.ssrc = e.ssrc;
                i.sendEncodings.add(p);
            }
            return construct(RtpTransceiver.class, handle(pc().addTransceiver(get(track), i)));
        }

        @Implementation
        protected List<RtpTransceiver> nativeGetTransceivers() {
            List<RtpTransceiver> transceivers = new ArrayList<>();
            for (RTCRtpTransceiver t : pc().getTransceivers()) {
                transceivers.add(construct(RtpTransceiver.class, handle(t)));
            }
            return transceivers;
        }

        @Implementation
        protected void nativeClose() {
            pc().close();
        }

        @Implementation
        protected static void nativeFreeOwnedPeerConnection(long pc) {
            // Only the handle is dropped; the webrtc-java connection itself is not disposed here,
            // unlike Android's library, which frees the native connection.
            sObjects.remove(pc);
        }
    }

    @Implements(value = RtpTransceiver.class, isInAndroidSdk = false)
    public static class ShadowRtpTransceiver {
        @Implementation
        protected static RtpSender nativeGetSender(long transceiver) {
            return construct(RtpSender.class, handle(((RTCRtpTransceiver) get(transceiver)).getSender()));
        }

        @Implementation
        protected static RtpReceiver nativeGetReceiver(long transceiver) {
            return construct(RtpReceiver.class, handle(((RTCRtpTransceiver) get(transceiver)).getReceiver()));
        }
    }

    @Implements(value = RtpSender.class, isInAndroidSdk = false)
    public static class ShadowRtpSender {
        @Implementation
        protected static String nativeGetMediaType(long sender) {
            return ((RTCRtpSender) get(sender)).getTrack().getKind();
        }

        @Implementation
        protected static void nativeSetFrameEncryptor(long sender, long encryptor) {
            // The encryptor is only recorded against the sender and is never handed to
            // webrtc-java, so no outgoing frames pass through it.
            frameCryptor(encryptor).attachedTo = get(sender);
        }
    }

    @Implements(value = RtpReceiver.class, isInAndroidSdk = false)
    public static class ShadowRtpReceiver {
        @Implementation
        protected static long nativeGetTrack(long receiver) {
            return handle(((RTCRtpReceiver) get(receiver)).getTrack());
        }

        @Implementation
        protected static void nativeSetFrameDecryptor(long receiver, long decryptor) {
            // The decryptor is only recorded against the receiver and is never handed to
            // webrtc-java, so no incoming frames pass through it.
            frameCryptor(decryptor).attachedTo = get(receiver);
        }
    }

    @Implements(value = org.webrtc.MediaStreamTrack.class, isInAndroidSdk = false)
    public static class ShadowMediaStreamTrack {
        @Implementation
        protected static String nativeGetKind(long track) {
            return ((MediaStreamTrack) get(track)).getKind();
        }

        @Implementation
        protected static boolean nativeSetEnabled(long track, boolean enabled) {
            ((MediaStreamTrack) get(track)).setEnabled(enabled);
            // The track's result is not checked; this always reports success.
            return true;
        }
    }

    @Implements(value = JniCommon.class, isInAndroidSdk = false)
    public static class ShadowJniCommon {
        @Implementation
        protected static void nativeReleaseRef(long handle) {
            Object o = sObjects.remove(handle);
            if (o != null && sOwned.remove(o)) {
                try {
                    if (o instanceof CustomVideoSource) {
                        ((CustomVideoSource) o).dispose();
                    } else {
                        ((MediaStreamTrack) o).dispose();
                    }
                } catch (Error stillHeld) {
                    // a closed connection's sender still holds the track: WebRTC counts the references
                }
            }
        }
    }

    @Implements(value = SEPFrameEncryptor.class, isInAndroidSdk = false)
    public static class ShadowSEPFrameEncryptor {
        @RealObject
        private SEPFrameEncryptor real;

        @Implementation
        protected static long nativeGetSEPFrameEncryptor() {
            return handle(new FrameCryptor());
        }

        @Implementation
        protected void nativeSetKey(int[] key) {
            frameCryptor(real.getNativeFrameEncryptor()).key = key.clone();
        }

        @Implementation
        protected void nativeSetAlgorithm(char[] algorithm, char[] operation) {
            frameCryptor(real.getNativeFrameEncryptor()).set(algorithm, operation);
        }
    }

    @Implements(value = SEPFrameDecryptor.class, isInAndroidSdk = false)
    public static class ShadowSEPFrameDecryptor {
        @RealObject
        private SEPFrameDecryptor real;

        @Implementation
        protected static long nativeGetSEPFrameDecryptor() {
            return handle(new FrameCryptor());
        }

        @Implementation
        protected void nativeSetKey(int[] key) {
            frameCryptor(real.getNativeFrameDecryptor()).key = key.clone();
        }

        @Implementation
        protected void nativeSetAlgorithm(char[] algorithm, char[] operation) {
            frameCryptor(real.getNativeFrameDecryptor()).set(algorithm, operation);
        }
    }

    /** The user allowed the capture: the permission's result gives a projection of the screen. */
    @Implements(MediaProjectionManager.class)
    public static class ShadowMediaProjectionManager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            // Any non-null result data with RESULT_OK gives a projection here, whereas Android
            // also needs the projection binder the system put in the intent and returns null
            // without it.
            return resultCode == Activity.RESULT_OK && resultData != null ? Shadow.newInstanceOf(MediaProjection.class) : null;
        }
    }

    @Implements(MediaProjection.class)
    public static class ShadowMediaProjection {
        private MediaProjection.Callback callback;

        /**
         * Only the last callback is kept and the handler is ignored, whereas Android keeps every
         * registered callback and runs each one on its handler.
         */
        @Implementation
        protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
            this.callback = callback;
        }

        @Implementation
        protected void unregisterCallback(MediaProjection.Callback callback) {
            // The argument is ignored: whichever callback is held is dropped, even if it is a
            // different one.
            this.callback = null;
        }

        /** A display that draws into the surface; nothing is drawn here. */
        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            // The name, size, density, flags, callback and handler are ignored; the display has no
            // Display behind it and nothing is ever drawn into the surface.
            return ReflectionHelpers.callConstructor(VirtualDisplay.class,
                    ClassParameter.from(DisplayManagerGlobal.class, DisplayManagerGlobal.getInstance()),
                    ClassParameter.from(Display.class, null),
                    ClassParameter.from(IVirtualDisplayCallback.class, null),
                    ClassParameter.from(Surface.class, surface));
        }

        @Implementation
        protected void stop() {
            if (callback != null) {
                // onStop runs directly on the caller's thread and nothing else is released, unlike
                // Android, which posts it to the registered handler and also has the system stop
                // the projection.
                callback.onStop();
            }
        }
    }
}
