/*
 * Streams the device screen to one remote peer over WebRTC, with this side making the offer and
 * all signaling carried as JSON messages. start() queues factory setup and peer connection setup
 * on a shared single-thread executor. Setup builds a screen capturer from the stored projection
 * intent, starts capture, creates a video track and sends an offer. Outgoing OFFER, ICE_CANDIDATE,
 * ICE_GATHERING_CHANGE and CLOSE_CONNECTION messages go to the listener. Incoming ANSWER and
 * ICE_CANDIDATE messages are applied on the same executor, so they run after any setup already
 * queued. The listener should be set before start(), because messages sent while it is null are
 * dropped.
 */
package com.samsung.connectime.app.service;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.samsung.connectime.app.utils.Constant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpTransceiver;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class ScreenCaptureStream {
    private static final String TAG = "ScreenCaptureStream";
    /**
     * Passed as the encoding's scale-down divisor, so 1.0 sends frames at the captured resolution
     * with no downscaling.
     */
    private static final double SCALING_FACTOR = 1.0;

    /**
     * Static and single-threaded, so setup, teardown and remote answers or candidates from every
     * instance run one at a time in the order they were queued.
     */
    private static final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Static so one factory and its EGL context are created once per process and reused by later
     * instances. closePeerConnection never disposes them.
     */
    private static PeerConnectionFactory mPeerConnectionFactory;
    private static EglBase mEglBase;

    private final Context mContext;
    private OnConnectionStateChangeListener mOnConnectionStateChangeListener;
    private int mDisplayWidth;
    private int mDisplayHeight;
    private int mDisplayDensity;
    private String mPeerConnectionId;
    private PeerConnection mPeerConnection;
    private VideoTrack mVideoTrack;
    private VideoSource mVideoSource;
    private VideoCapturer mVideoCapturer;
    private SurfaceTextureHelper mVideoSurfaceTextureHelper;
    private Intent mMediaProjectionData;

    public ScreenCaptureStream(Context context) {
        mContext = context;
        // Millisecond timestamp sent with each OFFER as connectionId; two instances built in the
        // same millisecond would share it.
        mPeerConnectionId = String.valueOf(System.currentTimeMillis());
    }

    /**
     * Must be called before start(), because createScreenCapturer reads this intent during the
     * queued setup.
     */
    public void setMediaProjectionData(Intent intent) {
        mMediaProjectionData = intent;
    }

    public void setMediaProjectionDisplay(int _width, int _height, int _density) {
        mDisplayWidth = _width;
        mDisplayHeight = _height;
        mDisplayDensity = _density;
    }

    /**
     * Only queues the work and returns at once; the offer reaches the listener later, from
     * WebRTC's callback.
     */
    public void start() {
        Log.i(TAG, "start");
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                createPeerConnectionFactory();
                createPeerConnection();
            }
        });
    }

    /**
     * Queued behind any pending start or remote request, so teardown never runs in the middle of
     * setup.
     */
    public void stop() {
        Log.i(TAG, "stop");
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                closePeerConnection();
            }
        });
    }

    private void createPeerConnectionFactory() {
        Log.i(TAG, "createPeerConnectionFactory");
        // The early return means PeerConnectionFactory.initialize and EglBase.create run only for
        // the first instance in the process.
        if (mPeerConnectionFactory != null) {
            Log.i(TAG, "createPeerConnectionFactory: the factory already exists");
            return;
        }
        // One EGL context is shared by the encoder factory, the decoder factory and the capture
        // SurfaceTextureHelper, so frames can pass between them as textures.
        mEglBase = EglBase.create();

        PeerConnectionFactory.InitializationOptions initializationOptions =
                PeerConnectionFactory.InitializationOptions.builder(mContext.getApplicationContext())
                        .setEnableInternalTracer(true)
                        .createInitializationOptions();
        PeerConnectionFactory.initialize(initializationOptions);

        DefaultVideoEncoderFactory encoderFactory =
                new DefaultVideoEncoderFactory(mEglBase.getEglBaseContext(), true, true);
        DefaultVideoDecoderFactory decoderFactory =
                new DefaultVideoDecoderFactory(mEglBase.getEglBaseContext());
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        options.disableEncryption = false;
        // A mask of 0 ignores no network adapter type when gathering candidates.
        options.networkIgnoreMask = 0;

        mPeerConnectionFactory = PeerConnectionFactory.builder()
                .setOptions(options)
                .setVideoEncoderFactory(encoderFactory)
                .setVideoDecoderFactory(decoderFactory)
                .createPeerConnectionFactory();
    }

    private VideoCapturer createScreenCapturer() {
        // The callback only logs when the projection stops; capture teardown happens only through
        // closePeerConnection.
        return new ScreenCapturerAndroid(
                mMediaProjectionData,
                new MediaProjection.Callback() {
                    @Override
                    public void onStop() {
                        super.onStop();
                        Log.i(TAG, "MediaProjection.Callback: onStop");
                    }
                });
    }

    private void createPeerConnection() {
        Log.i(TAG, "createPeerConnection");

        // Builds the track before the connection exists, but the track is not attached here. It is
        // attached only by addTrackToPeerConnection.
        createVideoTrack();

        // With an empty ICE server list there is no STUN or TURN, so only host candidates are
        // gathered. This limits the connection to peers reachable directly.
        ArrayList<PeerConnection.IceServer> iceServers = new ArrayList<>();
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);

        mPeerConnection = mPeerConnectionFactory.createPeerConnection(rtcConfig, new PeerConnectionObserverAdapter() {
            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
                Log.i(TAG, "PeerConnectionObserver.onIceGatheringChange: " + iceGatheringState);
                // Gathering-state changes are forwarded as strings such as GATHERING or COMPLETE,
                // so the remote side can tell when candidates are finished.
                SendIceGatheringChange(iceGatheringState.toString());
            }

            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {
                Log.i(TAG, "PeerConnectionObserver.onIceCandidate");
                SendIceCandidate(iceCandidate);
            }
        });

        // This first offer is sent before any local track is attached. It asks to receive video
        // because of the constraint set in createOffer.
        createOffer();
    }

    /**
     * Runs on the caller's thread rather than the executor, and uses mPeerConnection and
     * mVideoTrack directly. It therefore needs start's queued setup to have finished, and must not
     * race stop().
     */
    public void addTrackToPeerConnection() {
        Log.i(TAG, "addTrackToPeerConnection");
        List<String> streamIds = Collections.singletonList("ScreenCaptureMediaStream");
        // The "0" RID marks a single active encoding; its frame-rate cap matches the rate passed
        // to startCapture.
        RtpParameters.Encoding encoding = new RtpParameters.Encoding("0", true, SCALING_FACTOR);
        encoding.maxFramerate = Constant.SCREEN_SHARE_VIDEO_FRAME_RATE;
        // Attaching the transceiver changes the session, so a new offer is created and sent right
        // after. The remote side must answer it again.
        mPeerConnection.addTransceiver(
                mVideoTrack,
                new RtpTransceiver.RtpTransceiverInit(
                        RtpTransceiver.RtpTransceiverDirection.SEND_RECV, streamIds, Arrays.asList(encoding)));

        createOffer();

        // For the first seconds, post alternating move events so the screen keeps changing
        // and the capture does not stay black.
        Handler handler = new Handler(Looper.getMainLooper());
        // A one-element array lets the anonymous Runnable flip a value it captures, since the
        // local variable itself must be effectively final.
        boolean[] isMoveLeft = {true};
        Runnable avoidBlackScreen = new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "run: For avoidBlackScreen");
                // Posts a Boolean on the default EventBus, starting with true, to whatever
                // subscriber moves content on screen. The posts repeat about every 500 ms, so
                // roughly five alternating events go out before the 3000 ms stopper removes the
                // loop.
                EventBus.getDefault().post(isMoveLeft[0]);
                isMoveLeft[0] = !isMoveLeft[0];
                handler.postDelayed(this, 500);
            }
        };

        handler.postDelayed(avoidBlackScreen, 500);

        Runnable stopBlackScreenRunnable = new Runnable() {
            @Override
            public void run() {
                // Removing the callbacks cancels the pending repost, which ends the
                // self-rescheduling loop.
                handler.removeCallbacks(avoidBlackScreen);
            }
        };

        handler.postDelayed (stopBlackScreenRunnable, 3000);
    }

    private void createOffer() {
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));

        // On success the local description is set and the offer is sent at once, without waiting
        // for onSetSuccess. Setting the local description starts ICE gathering, so onIceCandidate
        // messages follow the OFFER. On failure no offer is sent.
        mPeerConnection.createOffer(new SdpObserverAdapter("CreateOffer") {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                super.onCreateSuccess(sessionDescription);
                Log.i(TAG, "onCreateSuccess: ");
                mPeerConnection.setLocalDescription(new SdpObserverAdapter("SetLocalDescription"), sessionDescription);
                SendOffer(sessionDescription);
            }

            @Override
            public void onCreateFailure(String s) {
                super.onCreateFailure(s);
                Log.i(TAG, "onCreateFailure: ");
            }
        }, constraints);
    }

    private void closePeerConnection() {
        Log.i(TAG, "closePeerConnection");

        // The close message goes out first so the listener hears of the close even if disposal
        // below fails.
        SendCloseConnectionStateChange();

        // The connection is disposed before the capturer, source, helper and track it uses. Each
        // field is nulled so a second stop is harmless.
        if (mPeerConnection != null) {
            mPeerConnection.dispose();
            mPeerConnection = null;
        }

        if (mVideoCapturer != null) {
            // If stopCapture is interrupted, the catch skips dispose and the field keeps its
            // reference.
            try {
                mVideoCapturer.stopCapture();
                mVideoCapturer.dispose();
                mVideoCapturer = null;
            } catch (InterruptedException e) {
                Log.e(TAG, "closePeerConnection: " + e.getMessage());
            }
        }

        if (mVideoSource != null) {
            mVideoSource.dispose();
            mVideoSource = null;
        }

        if (mVideoSurfaceTextureHelper != null) {
            mVideoSurfaceTextureHelper.dispose();
            mVideoSurfaceTextureHelper = null;
        }

        if (mVideoTrack != null) {
            mVideoTrack.dispose();
            mVideoTrack = null;
        }
    }

    /**
     * Messages are dropped without notice while no listener is set. Exceptions thrown by the
     * listener are caught and logged, so they do not escape into WebRTC callback threads or the
     * executor.
     */
    private void sendConnectionStateChangeEvent(JSONObject msg) {
        if (mOnConnectionStateChangeListener != null) {
            try {
                Log.i(TAG, "sendConnectionStateChangeEvent: " + msg.getString("name"));
                mOnConnectionStateChangeListener.onConnectionStateChange(msg);
            } catch (Exception e) {
                Log.e(TAG, "sendConnectionStateChangeEvent" + e);
            }
        }
    }

    private void SendOffer(SessionDescription sessionDescription) {
        JSONObject msg;
        try {
            msg = new JSONObject();
            msg.put("name", "OFFER");
            // canonicalForm gives the lowercase SDP type, such as "offer", that the remote side
            // needs to rebuild the description.
            msg.put("type", sessionDescription.type.canonicalForm());
            msg.put("sdp", sessionDescription.description);
            msg.put("connectionId", mPeerConnectionId);
            sendConnectionStateChangeEvent(msg);
        } catch (Exception e) {
            Log.e(TAG, "SendOffer" + e);
        }
    }

    private void SendIceCandidate(IceCandidate iceCandidate) {
        JSONObject msg;
        try {
            msg = new JSONObject();
            msg.put("name", "ICE_CANDIDATE");
            // sdpMid, sdpMLineIndex and sdp are the same keys onIceCandidateRequest reads, so both
            // directions share one candidate format.
            msg.put("sdpMid", iceCandidate.sdpMid);
            msg.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
            msg.put("sdp", iceCandidate.sdp);
            sendConnectionStateChangeEvent(msg);
        } catch (Exception e) {
            Log.e(TAG, "SendIceCandidate" + e);
        }
    }

    private void SendIceGatheringChange(String state) {
        JSONObject msg;
        try {
            msg = new JSONObject();
            msg.put("name", "ICE_GATHERING_CHANGE");
            msg.put("state", state);
            sendConnectionStateChangeEvent(msg);
        } catch (Exception e) {
            Log.e(TAG, "SendIceGatheringChange" + e);
        }
    }

    private void SendCloseConnectionStateChange() {
        JSONObject msg;
        try {
            msg = new JSONObject();
            msg.put("name", "CLOSE_CONNECTION");
            msg.put("state", "close");
            sendConnectionStateChangeEvent(msg);
        } catch (Exception e) {
            Log.e(TAG, "SendOffer" + e);
        }
    }

    private void createVideoTrack() {

        Log.i(TAG, "createVideoTrack");
        // Order matters here. The capturer needs the helper and the source's CapturerObserver from
        // initialize before startCapture can deliver frames.
        mVideoCapturer = createScreenCapturer();
        
        mVideoSurfaceTextureHelper = SurfaceTextureHelper.create("VideoCaptureThread", mEglBase.getEglBaseContext());
        // isScreencast tells the source the frames are screen content, which changes how WebRTC
        // adapts quality.
        mVideoSource = mPeerConnectionFactory.createVideoSource(mVideoCapturer.isScreencast());
        mVideoCapturer.initialize(mVideoSurfaceTextureHelper, mContext,
                mVideoSource.getCapturerObserver());

        // Capture size and rate come from Constant, not from the display size stored by
        // setMediaProjectionDisplay.
        int width = Constant.SCREEN_SHARE_VIDEO_WIDTH;
        int height = Constant.SCREEN_SHARE_VIDEO_HEIGHT;
        int frameRate = Constant.SCREEN_SHARE_VIDEO_FRAME_RATE;
        Log.i(TAG, "startCapture width: " + width);
        Log.i(TAG, "startCapture height: " + height);
        Log.i(TAG, "startCapture frame rate: " + frameRate);
        mVideoCapturer.startCapture(width, height, frameRate);

        // The track id is the fixed string "1000", so every instance's track carries the same id.
        mVideoTrack =
                mPeerConnectionFactory.createVideoTrack(String.valueOf(1000), mVideoSource);
        mVideoTrack.setEnabled(true);
    }

    public void setStateChangeListener(OnConnectionStateChangeListener newListener) {
        mOnConnectionStateChangeListener = newListener;
    }

    /**
     * Dispatch happens on the caller's thread, but the ANSWER and ICE_CANDIDATE handlers queue
     * their work on the executor. A message without "name" throws a JSONException, which is caught
     * and logged. Unknown names are logged and ignored.
     */
    public void requestConnectionStateChange(JSONObject msg) {
        try {
            String request = msg.getString("name");
            switch (request) {
                case "ANSWER":
                    onAnswerRequest(msg);
                    break;
                case "ICE_CANDIDATE":
                    onIceCandidateRequest(msg);
                    break;
                case "ICE_CANDIDATE_COMPLETE":
                    onIceCandidateCompleteRequest(msg);
                    break;
                default:
                    Log.e(TAG, "requestConnectionStateChange: invalid request " + request);
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "requestConnectionStateChange: " + e);
        }
    }

    private void onAnswerRequest(JSONObject msg) {
        Log.i(TAG, "onAnswerRequest");
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the executor, so it happens after any queued setup. If stop()
                    // already ran, mPeerConnection is null and the resulting exception is caught
                    // and logged.
                    mPeerConnection.setRemoteDescription(new SdpObserverAdapter("SetRemoteDescription"), new SessionDescription(SessionDescription.Type.ANSWER, msg.getString("sdp")));
                } catch (Exception e) {
                    Log.e(TAG, "setRemoteDescription: " + e);
                }
            }
        });
    }

    /**
     * Only logs; the end of remote candidates changes nothing locally.
     */
    private void onIceCandidateCompleteRequest(JSONObject msg) {
        Log.i(TAG, "onIceCandidateCompleteRequest: ");
    }

    private void onIceCandidateRequest(JSONObject msg) {
        Log.i(TAG, "onIceCandidateRequest");
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A missing key or a non-integer sdpMLineIndex throws here, so the candidate
                    // is skipped and logged rather than added.
                    IceCandidate iceCandidate =
                            new IceCandidate(msg.getString("sdpMid"), msg.getInt("sdpMLineIndex"), msg.getString("sdp"));
                    mPeerConnection.addIceCandidate(iceCandidate);
                } catch (Exception e) {
                    Log.e(TAG, "addIceCandidate: " + e);
                }
            }
        });
    }

    public interface OnConnectionStateChangeListener {
        void onConnectionStateChange(JSONObject msg);
    }

    /**
     * Logging-only SdpObserver. The name labels which SDP operation a log line belongs to.
     * createOffer overrides two callbacks and calls super so the log line is kept.
     */
    public class SdpObserverAdapter implements SdpObserver {

        private final String mName;

        public SdpObserverAdapter(String name) {
            super();
            mName = name;
        }

        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            Log.i(TAG, "[SdpObserverAdapter][" + mName + "]" + " onCreateSuccess: " + sessionDescription.type);
        }

        @Override
        public void onSetSuccess() {
            Log.i(TAG, "[SdpObserverAdapter][" + mName + "]" + " onSetSuccess");
        }

        @Override
        public void onCreateFailure(String s) {
            Log.i(TAG, "[SdpObserverAdapter][" + mName + "]" + " onCreateFailure: " + s);
        }

        @Override
        public void onSetFailure(String s) {
            Log.i(TAG, "[SdpObserverAdapter][" + mName + "]" + " onSetFailure: " + s);
        }
    }

    /**
     * Logging-only PeerConnection.Observer, so the anonymous subclass in createPeerConnection can
     * override just gathering and candidate events. Remote media events such as onAddStream are
     * only logged.
     */
    public class PeerConnectionObserverAdapter implements PeerConnection.Observer {

        public PeerConnectionObserverAdapter() {
            super();
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
            Log.i(TAG, "[PeerConnectionObserver] onSignalingChange");
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            Log.i(TAG, "[PeerConnectionObserver] onIceConnectionChange");
        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {
            Log.i(TAG, "[PeerConnectionObserver] onIceConnectionChange");
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
            Log.i(TAG, "[PeerConnectionObserver] onIceGatheringChange");
        }

        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            Log.i(TAG, "[PeerConnectionObserver] onIceCandidate");
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
            Log.i(TAG, "[PeerConnectionObserver] onIceCandidatesRemoved");
        }

        @Override
        public void onAddStream(MediaStream mediaStream) {
            Log.i(TAG, "[PeerConnectionObserver] onAddStream");
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {
            Log.i(TAG, "[PeerConnectionObserver] onRemoveStream");
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
            Log.i(TAG, "[PeerConnectionObserver] onDataChannel");
        }

        @Override
        public void onRenegotiationNeeded() {
            Log.i(TAG, "[PeerConnectionObserver] onRenegotiationNeeded");
        }
    }
}
