/*
 * Stand-in for the phone's cameras and its video and audio encoders, with the device parts CameraX
 * drives them through: a back lens "0" and a front lens "1" whose capture sessions give a solid-colour
 * frame every 33 ms to their surfaces; AVC and AAC encoders that run-length encode those frames and
 * the microphone's silence; the GPU's EGL, through which CameraX mirrors the front lens's frames onto
 * the video encoder's surface; and the surface a SurfaceView gets from the window system. Robolectric
 * shadows (set in robolectric.properties) on top of Robolectric's camera2, media, EGL and GLES ones.
 */
package com.samsung.connectime.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.AudioRecordingConfiguration;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * install must run before a test opens a camera. It clears the shared INPUTS map, Egl.WINDOWS and
 * sStreaming, then registers the lenses, codecs and microphone. A session's repeating request
 * posts frame on the main looper every FRAME_MS. frame hands a frame to the Encoder of each target
 * surface found in INPUTS. Egl's eglSwapBuffers does the same for window surfaces created on those
 * inputs, so an encoder gets frames either straight from the session or through GL.
 */
public class CameraStandIn {
    static final String AVC = "c2.standin.avc.encoder";
    static final String AAC = "c2.standin.aac.encoder";
    static final int FRAME_MS = 33;
    /** The encoders' input surfaces, each with the encoder it feeds. */
    static final Map<Surface, MediaCodec> INPUTS = new ConcurrentHashMap<>();
    /** The camera whose session streams now, or null. */
    static volatile String sStreaming;

    /** The phone has these cameras, encoders and microphone. */
    public static void install(Context context) {
        INPUTS.clear();
        Egl.WINDOWS.clear();
        sStreaming = null;
        CameraManager manager = context.getSystemService(CameraManager.class);
        shadowOf(manager).addCamera("0", lens(CameraMetadata.LENS_FACING_BACK, 90));
        shadowOf(manager).addCamera("1", lens(CameraMetadata.LENS_FACING_FRONT, 270));
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2);
        ShadowMediaCodecList.addCodec(encoder(AVC, video, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
                new MediaCodecInfo.CodecProfileLevel[] {level(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, MediaCodecInfo.CodecProfileLevel.AVCLevel41)}));
        ShadowMediaCodecList.addCodec(encoder(AAC, audio, 0,
                new MediaCodecInfo.CodecProfileLevel[] {level(MediaCodecInfo.CodecProfileLevel.AACObjectLC, 0)}));
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                // a quiet room: the microphone gives 10 ms of silence at a time, as it is sampled
                int n = Math.min(Math.min(buffer.remaining(), size), record.getSampleRate() * record.getChannelCount() * 2 / 100);
                buffer.put(new byte[n]);
                try {
                    // This sleeps 10 ms even when blocking is false. AudioRecord's non-blocking
                    // read returns at once with whatever is there.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return n;
            }
        });
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 16, CameraStandIn::runLength));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(1 << 17, 1 << 16, CameraStandIn::runLength));
    }

    /** The camera ("0" back, "1" front) streaming to the app now, or null. */
    public static String streaming() {
        return sStreaming;
    }

    private static CameraCharacteristics lens(int facing, int orientation) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = Shadow.extract(c);
        s.set(CameraCharacteristics.LENS_FACING, facing);
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        s.set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_UNKNOWN);
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1920, 1080));
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[] {new Range<>(15, 30), new Range<>(30, 30)});
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (int format : new int[] {0x21, 0x22, 0x23}) { // HAL formats BLOB, private, YUV 420
            for (Size size : new Size[] {new Size(1920, 1080), new Size(1280, 720), new Size(720, 480), new Size(640, 480)}) {
                map.addOutputSize(format, size);
            }
        }
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        return c;
    }

    private static MediaCodecInfo encoder(String name, MediaFormat format, int colorFormat, MediaCodecInfo.CodecProfileLevel[] levels) {
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true).setIsHardwareAccelerated(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(true).setProfileLevels(levels)
                        .setColorFormats(colorFormat == 0 ? new int[0] : new int[] {colorFormat}).build())
                .build();
    }

    private static MediaCodecInfo.CodecProfileLevel level(int profile, int level) {
        MediaCodecInfo.CodecProfileLevel l = new MediaCodecInfo.CodecProfileLevel();
        l.profile = profile;
        l.level = level;
        return l;
    }

    /** Both encoders' work: runs of equal bytes become (count, byte) pairs. */
    static void runLength(ByteBuffer in, ByteBuffer out) {
        while (in.hasRemaining() && out.remaining() >= 2) {
            byte b = in.get();
            int n = 1;
            while (n < 255 && in.hasRemaining() && in.get(in.position()) == b) {
                in.get();
                n++;
            }
            out.put((byte) n).put(b);
        }
    }

    /** A lens's capture session: its repeating request gives a frame to each target every FRAME_MS. */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject private CameraCaptureSessionImpl session;
        private final Handler sensor = new Handler(Looper.getMainLooper());
        private Runnable frames;
        private long frameNumber;

        @Implementation(minSdk = 28)
        protected int setSingleRepeatingRequest(CaptureRequest request, Executor executor, CameraCaptureSession.CaptureCallback callback) {
            stopFrames();
            frames = new Runnable() {
                @Override
                public void run() {
                    frame(request, executor, callback);
                    sensor.postDelayed(this, FRAME_MS);
                }
            };
            sStreaming = cameraId();
            sensor.postDelayed(frames, FRAME_MS);
            // This always returns 1. camera2 gives each repeating request a new capture sequence
            // ID.
            return 1;
        }

        @Implementation(minSdk = 28)
        protected int captureBurstRequests(List<CaptureRequest> requests, Executor executor, CameraCaptureSession.CaptureCallback callback) {
            requests.forEach(request -> sensor.post(() -> frame(request, executor, callback)));
            // This always returns 1. camera2 returns a new capture sequence ID for each burst.
            return 1;
        }

        @Implementation
        protected void stopRepeating() {
            stopFrames();
        }

        @Implementation
        protected void abortCaptures() {
            stopFrames();
        }

        @Override
        @Implementation(minSdk = 28)
        protected void close() {
            stopFrames();
            super.close();
        }

        private void stopFrames() {
            if (frames != null) {
                sensor.removeCallbacks(frames);
                frames = null;
                if (cameraId().equals(sStreaming)) {
                    sStreaming = null;
                }
            }
        }

        private String cameraId() {
            return ReflectionHelpers.getField(session.getDevice(), "mCameraId");
        }

        /** The sensor exposes a frame: each target surface gets it, then the app its capture result. */
        private void frame(CaptureRequest request, Executor executor, CameraCaptureSession.CaptureCallback callback) {
            long timestampNs = System.nanoTime();
            long number = frameNumber++;
            Collection<Surface> targets = ReflectionHelpers.getField(request, "mSurfaceSet");
            for (Surface target : targets) {
                SurfaceTexture texture = ((ShadowSurface) Shadow.extract(target)).getSurfaceTexture();
                if (INPUTS.containsKey(target)) {
                    ((Encoder) Shadow.extract(INPUTS.get(target))).frame(timestampNs);
                } else if (texture != null) { // a GL texture: its consumer hears of the frame
                    ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                            ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
                }
            }
            if (callback != null) {
                executor.execute(() -> {
                    callback.onCaptureStarted(session, request, timestampNs, number);
                    callback.onCaptureCompleted(session, request, TotalCaptureResultBuilder.newBuilder()
                            .set(CaptureResult.SENSOR_TIMESTAMP, timestampNs).build());
                });
            }
        }
    }

    /** The encoders; the video one takes its frames from its input surface instead of buffers. */
    @Implements(MediaCodec.class)
    public static class Encoder extends ShadowMediaCodec {
        @RealObject private MediaCodec codec;
        private String name;
        private volatile boolean started;
        private volatile boolean endPending;

        @Override
        @Implementation
        protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
            super.__constructor__(name, nameIsType, encoder);
            this.name = !nameIsType ? name : MediaFormat.MIMETYPE_VIDEO_AVC.equals(name) ? AVC : MediaFormat.MIMETYPE_AUDIO_AAC.equals(name) ? AAC : null;
        }

        @Implementation
        protected String getCanonicalName() {
            // This gives null for a codec created by a type other than AVC or AAC. MediaCodec
            // gives the name of the codec it chose.
            return name;
        }

        @Implementation
        protected MediaCodecInfo getOwnCodecInfo() {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
                if (info.getName().equals(name)) {
                    return info;
                }
            }
            return null;
        }

        @Implementation
        protected static Surface native_createPersistentInputSurface() {
            return (Surface) ReflectionHelpers.callConstructor((Class<?>) ReflectionHelpers.loadClass(MediaCodec.class.getClassLoader(), "android.media.MediaCodec$PersistentSurface"));
        }

        @Implementation
        protected void native_setInputSurface(Surface surface) {
            INPUTS.put(surface, codec);
        }

        @Override
        @Implementation
        protected void native_start() {
            endPending = false;
            started = true;
            super.native_start();
        }

        @Implementation
        protected void native_stop() {
            started = false;
        }

        @Override
        @Implementation
        protected void native_flush() {
            started = false;
            super.native_flush();
        }

        @Implementation
        protected void signalEndOfInputStream() {
            // This only marks the end. The end-of-stream buffer is queued with the next frame that
            // reaches the input surface. If no further frame arrives, no end of stream comes out,
            // unlike MediaCodec.
            endPending = true;
        }

        /** A frame reached the input surface: the codec takes it into a free buffer, or drops it while busy. */
        synchronized void frame(long timestampNs) {
            List<Integer> free = ReflectionHelpers.getField(this, "inputBuffersPendingQueuing");
            if (!started || free.isEmpty()) {
                return;
            }
            int index = free.get(0);
            ByteBuffer buffer = codec.getInputBuffer(index);
            if (endPending) {
                started = false;
                codec.queueInputBuffer(index, 0, 0, timestampNs / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                return;
            }
            MediaFormat format = codec.getInputFormat();
            int pixels = format.getInteger(MediaFormat.KEY_WIDTH) * format.getInteger(MediaFormat.KEY_HEIGHT);
            for (int i = 0; i < pixels && buffer.hasRemaining(); i++) { // NV12 orange: Y plane, then U and V
                buffer.put((byte) 140);
            }
            for (int i = 0; i < pixels / 4 && buffer.remaining() >= 2; i++) {
                buffer.put((byte) 90).put((byte) 170);
            }
            codec.queueInputBuffer(index, 0, buffer.position(), timestampNs / 1000, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        }
    }

    /** The phone's audio policy: no other app's recording silences the microphone. */
    @Implements(className = "android.media.AudioRecordingMonitorImpl", isInAndroidSdk = false)
    public static class AudioPolicy {
        @Implementation
        protected AudioRecordingConfiguration getActiveRecordingConfiguration() {
            // This is always null. The platform returns the recording's configuration while it
            // records.
            return null;
        }
    }

    /** The GPU's EGL: a window surface drawn on an encoder's input surface gives the encoder a frame on each swap. */
    @Implements(EGL14.class)
    public static class Egl extends ShadowEGL14 {
        private static final Map<Long, Surface> WINDOWS = new ConcurrentHashMap<>();
        private static final AtomicLong HANDLES = new AtomicLong(100);

        @Implementation
        protected static void _nativeClassInit() {
            EGL14.EGL_NO_CONTEXT = handle(EGLContext.class, 0);
            EGL14.EGL_NO_DISPLAY = handle(EGLDisplay.class, 0);
            EGL14.EGL_NO_SURFACE = handle(EGLSurface.class, 0);
        }

        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attributes, int offset) {
            EGLSurface surface = handle(EGLSurface.class, HANDLES.incrementAndGet());
            WINDOWS.put(surface.getNativeHandle(), (Surface) window);
            return surface;
        }

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            Surface window = WINDOWS.get(surface.getNativeHandle());
            MediaCodec encoder = window == null ? null : INPUTS.get(window);
            if (encoder != null) {
                ((Encoder) Shadow.extract(encoder)).frame(System.nanoTime());
            }
            // This returns true even for a surface it never created. EGL returns false for a bad
            // surface.
            return true;
        }

        private static <T> T handle(Class<T> type, long handle) {
            return ReflectionHelpers.callConstructor(type, ReflectionHelpers.ClassParameter.from(long.class, handle));
        }
    }

    /** The GPU's GLES. */
    @Implements(GLES20.class)
    public static class Gles extends ShadowGLES20 {
        @Implementation
        protected static String glGetString(int name) {
            // Any name but GL_VERSION gives an empty string. GLES returns the vendor, renderer and
            // extension strings for those names.
            return name == GLES20.GL_VERSION ? "OpenGL ES 3.2" : "";
        }
    }

    /** The window system: a SurfaceView gets its surface at the size the app fixes. */
    @Implements(SurfaceView.class)
    public static class Screen extends ShadowSurfaceView {
        private final ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            private Surface surface;

            @Override
            public Surface getSurface() {
                return surface;
            }

            @Override
            public void setFixedSize(int width, int height) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (surface == null) {
                        surface = new Surface(new SurfaceTexture(false));
                        getCallbacks().forEach(c -> c.surfaceCreated(this));
                    }
                    emitSurfaceChanged(android.graphics.PixelFormat.RGBX_8888, width, height);
                });
            }
        };

        @Override
        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }
}
