/*
 * Wraps CameraX for one activity: it shows a rounded front- or back-camera preview inside the
 * activity's preview layout and records SD video with audio to a single cache file. The
 * constructor builds the view and the output directory, then requests the camera provider. When
 * that request completes, bindPreview() binds a Preview and a VideoCapture to the supplied
 * LifecycleRegistry. EventBus events drive the rest: RESUME fetches the provider again and
 * rebinds, PAUSE stops any recording and unbinds, and screen configuration events re-anchor the
 * preview. startRecord() and stopRecord() share mRecording, which stays non-null from start until
 * the Finalize event, and results reach the caller through CameraStateListener.
 */
package com.samsung.connectime.app.camera;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Outline;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraState;
import androidx.camera.core.MirrorMode;
import androidx.camera.core.Preview;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.Observer;

import com.google.common.util.concurrent.ListenableFuture;
import com.samsung.connectime.R;
import com.samsung.connectime.app.eventbus.event.ActivityLifeCycleEvent;
import com.samsung.connectime.app.eventbus.event.ScreenShareConfigurationChangedEvent;
import com.samsung.connectime.app.utils.Utils;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyCameraX {

    public static final String TAG = "MyCameraX";
    /**
     * Camera from the latest successful bind; it keeps its old value when bindPreview() skips
     * binding, and removeObserveCameraState() reads it to drop observers from the previous camera.
     */
    private Camera mCamera;
    private ListenableFuture<ProcessCameraProvider> mCameraProviderFuture;
    private ConstraintLayout mPreviewLayout;
    private PreviewView mPreviewView;
    private Activity mActivity;
    /**
     * Lifecycle the use cases are bound to; bindPreview() binds only while its state is at least
     * STARTED, and onCameraResumed() moves it to RESUMED.
     */
    private LifecycleRegistry mLifecycleRegistry;
    /**
     * Owner of the preview stream-state observer, kept so each bindPreview() can remove the last one.
     */
    private final LifecycleOwner mPreviewOwner = () -> mLifecycleRegistry;
    private Preview mPreview;
    private ProcessCameraProvider mCameraProvider;
    private ExecutorService mCameraExecutor;
    /**
     * Dereferenced without a null check, so setListener() must run before the preview starts
     * streaming or a recording is started.
     */
    private CameraStateListener cameraStateListener;
    /**
     * Lens passed to CameraSelector; switchCamera() toggles only between LENS_FACING_FRONT and
     * LENS_FACING_BACK.
     */
    private int lensFacing;
    private VideoCapture mVideoCapture;
    public static final String DIRECTORY_NAME = "/VideoLetterCache/";

    public static final String FILE_NAME = "connectime-cache.mp4";

    /**
     * Non-null from a successful start until its Finalize event is handled; startRecord() refuses
     * to begin while it is set.
     */
    private Recording mRecording;
    /**
     * Absolute path ending in DIRECTORY_NAME, or null when the app's external pictures directory
     * was unavailable at construction.
     */
    private String mOutputDirectory;

    /**
     * Set to true when a pause stopped an active recording; nothing in this class resets it.
     */
    private boolean shouldCallbackRecordFile = false;

    /**
     * Builds the view before initCamera() because bindPreview() reads mPreviewView once the
     * provider arrives.
     */
    public MyCameraX(Activity activity, LifecycleRegistry lifecycleRegistry) {
        Log.i(TAG, "MyCameraX:");
        lensFacing = CameraSelector.LENS_FACING_FRONT;
        EventBus.getDefault().register(this);
        mActivity = activity;
        mLifecycleRegistry = lifecycleRegistry;
        initView();
        initFile();
        initCamera();

    }

    public MyCameraX(Activity activity, LifecycleRegistry lifecycleRegistry, int lensFacing) {
        this(activity, lifecycleRegistry);
        // The delegated constructor has already started initCamera(), but bindPreview() reads
        // lensFacing only when the provider listener runs.
        this.lensFacing = lensFacing;
    }

    private void initView() {
        Log.i(TAG, "initView: ");
        // Single thread the Recorder uses for its internal work; it must exist before
        // bindPreview() builds the Recorder.
        mCameraExecutor = Executors.newSingleThreadExecutor();

        // The activity layout must contain previewLayout, since every later step dereferences it.
        mPreviewLayout = mActivity.findViewById(R.id.previewLayout);

        mPreviewView = mActivity.findViewById(R.id.previewView);
        if (mPreviewView == null) {
            // When the layout has no PreviewView, one is created and added to fill the preview
            // container.
            mPreviewView = new PreviewView(mActivity);
            mPreviewView.setScaleType(PreviewView.ScaleType.FIT_CENTER);
            mPreviewLayout.addView(mPreviewView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            mPreviewView.setScaleType(PreviewView.ScaleType.FIT_CENTER);
        }
        mPreviewLayout.setVisibility(View.VISIBLE);

        mPreviewLayout.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Rounds all four corners with a 20-pixel radius; with clipping enabled below, the
                // camera image is cut to this shape.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), 20f);
            }
        });
        mPreviewLayout.setClipToOutline(true);

        // Applies the initial position from the current window size and orientation, through the
        // same path that later configuration events take.
        onChangedPreviewMarginTop(new ScreenShareConfigurationChangedEvent(Utils.getWindowWidth(mActivity), Utils.getWindowHeight(mActivity), Utils.getOrientation(mActivity)));
    }

    private void initFile() {
        // getExternalFilesDir returns null when shared storage is unavailable; mOutputDirectory
        // then stays null and createVideoFile() later returns null.
        if (mActivity.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES) != null) {
            mOutputDirectory = mActivity.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath()+ DIRECTORY_NAME;
            Log.i(TAG, "initFile: mOutputDirectory = "+mOutputDirectory);
            File dir = new File(mOutputDirectory);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
    }

    private void initCamera() {
        Log.i(TAG, "initCamera: ");
        mCameraProviderFuture = ProcessCameraProvider.getInstance(mActivity);

        // The listener runs on the main thread once the provider future completes; mCameraProvider
        // stays null until then.
        mCameraProviderFuture.addListener(() -> {
            try {
                // Camera provider is now guaranteed to be available
                mCameraProvider = mCameraProviderFuture.get();
                bindPreview(mCameraProvider);
            } catch (ExecutionException | InterruptedException e) {
                // Handle any errors (including cancellation) here.
                Log.e(TAG, "initCamera: error=" + e);
            }
        }, ContextCompat.getMainExecutor(mActivity));
    }

    private void bindPreview(ProcessCameraProvider cameraProvider) {
        Log.i(TAG, "bindPreview: ");
        Preview.Builder builder = new Preview.Builder();
        ResolutionSelector.Builder selectorBuilder = new ResolutionSelector.Builder();
        // Bounds the preview to 720x480 with FALLBACK_RULE_NONE, giving CameraX no fallback rule
        // when that size is unsupported.
        mPreview = builder.setResolutionSelector(selectorBuilder.setResolutionStrategy(new ResolutionStrategy(new Size(720, 480), ResolutionStrategy.FALLBACK_RULE_NONE)).build()).build();

        CameraSelector cameraSelector = new CameraSelector.Builder().requireLensFacing(lensFacing).build();
        Preview.SurfaceProvider surfaceProvider = mPreviewView.getSurfaceProvider();
        mPreview.setSurfaceProvider(surfaceProvider);

        // Recording quality is fixed to SD, and the Recorder runs its work on mCameraExecutor.
        QualitySelector qualitySelector = QualitySelector.from(Quality.SD);

        Recorder recorder = new Recorder.Builder()
                .setExecutor(mCameraExecutor).setQualitySelector(qualitySelector)
                .build();
        // Mirrors the recorded video only while the front lens is in use.
        mVideoCapture = new VideoCapture.Builder<>(recorder).setMirrorMode(MirrorMode.MIRROR_MODE_ON_FRONT_ONLY).build();
        // Unbinding everything lets a rebind, for the other lens or after a pause, replace the
        // previous Preview and VideoCapture rather than add to them. The state observers are
        // removed here while mCamera still points at the old camera.
        cameraProvider.unbindAll();
        removeObserveCameraState();
        // Below STARTED nothing is bound and mCamera keeps its previous value; onCameraResumed()
        // rebinds later.
        if (mLifecycleRegistry.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            mCamera = cameraProvider.bindToLifecycle(() -> mLifecycleRegistry, cameraSelector, mPreview, mVideoCapture);
            observeCameraState(mCamera.getCameraInfo());
        }

        // Clearing the previous observer keeps one observer per bind; otherwise each switch or
        // resume would add another, and onCameraReady() would fire once per stale observer.
        mPreviewView.getPreviewStreamState().removeObservers(mPreviewOwner);
        mPreviewView.getPreviewStreamState().observe(mPreviewOwner, new Observer<PreviewView.StreamState>() {
            @Override
            public void onChanged(PreviewView.StreamState state) {
                Log.i(TAG, "bindPreview: previewStreamState" + state.name());
                // Only STREAMING counts as ready; other stream states are just logged.
                if (state.equals(PreviewView.StreamState.STREAMING)) {
                    cameraStateListener.onCameraReady();
                }
            }
        });

    }

    /**
     * Flip camera
     */
    public void switchCamera() {
        // Each branch flips the lens and rebinds at once, so mCameraProvider must already be set,
        // which happens only after the provider future completes.
        switch (lensFacing) {
            case CameraSelector.LENS_FACING_BACK: {
                lensFacing = CameraSelector.LENS_FACING_FRONT;
                bindPreview(mCameraProvider);
            }
            break;
            case CameraSelector.LENS_FACING_FRONT: {
                lensFacing = CameraSelector.LENS_FACING_BACK;
                bindPreview(mCameraProvider);
            }
            break;
            default:
                Log.i(TAG, "switchCamera lensFacing is not front or back: " + lensFacing);
                break;
        }
    }

    private void observeCameraState(CameraInfo cameraInfo) {
        // The cast requires the activity to be a LifecycleOwner, and the observer follows the
        // activity's lifecycle rather than mLifecycleRegistry; it only logs state types and error
        // codes.
        cameraInfo.getCameraState().observe((LifecycleOwner) mActivity, cameraState -> {
            switch (cameraState.getType()) {
                case OPEN: {
                    Log.i(TAG, "observeCameraState -> CameraState: Open");
                }
                break;
                case OPENING: {
                    Log.i(TAG, "observeCameraState -> CameraState: Opening");
                }
                break;
                case PENDING_OPEN: {
                    Log.i(TAG, "observeCameraState -> CameraState: Pending Open");
                }
                break;
                case CLOSING: {
                    Log.i(TAG, "observeCameraState -> CameraState: Closing");
                }
                break;
                case CLOSED: {
                    Log.i(TAG, "observeCameraState -> CameraState: Closed");
                }
                break;
                default:
                    break;
            }

            // An error can come with any state type, so it is checked separately from the type
            // switch.
            if (cameraState.getError() != null) {
                switch (cameraState.getError().getCode()) {
                    case CameraState.ERROR_MAX_CAMERAS_IN_USE: {
                        Log.i(TAG, "observeCameraState -> Max cameras in use");
                    }
                    break;
                    case CameraState.ERROR_CAMERA_IN_USE: {
                        Log.i(TAG, "observeCameraState -> Camera in use");
                    }
                    break;
                    case CameraState.ERROR_OTHER_RECOVERABLE_ERROR: {
                        Log.i(TAG, "observeCameraState -> Other recoverable error");
                    }
                    break;
                    case CameraState.ERROR_STREAM_CONFIG: {
                        Log.i(TAG, "observeCameraState -> Stream config error");
                    }
                    break;
                    case CameraState.ERROR_CAMERA_DISABLED: {
                        Log.i(TAG, "observeCameraState -> Camera disabled");
                    }
                    break;
                    case CameraState.ERROR_CAMERA_FATAL_ERROR: {
                        Log.i(TAG, "observeCameraState -> Fatal error");
                    }
                    break;
                    case CameraState.ERROR_DO_NOT_DISTURB_MODE_ENABLED: {
                        Log.i(TAG, "observeCameraState -> Do not disturb mode enabled");
                    }
                    break;
                    default:
                        break;
                }
            }
        });
    }

    private void removeObserveCameraState() {
        if (mCamera != null) {
            // Removes every observer the activity owns on the current camera's state; used before
            // a rebind and on close.
            mCamera.getCameraInfo().getCameraState().removeObservers((LifecycleOwner) mActivity);
        }
    }

    public void startRecord() {
        Log.i(TAG, "startRecord: ");
        // Audio is always enabled for the recording, so a missing RECORD_AUDIO grant is reported
        // as a recording error before anything is prepared.
        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            cameraStateListener.onRecordingError();
            Log.e(TAG, "startRecord: no Manifest.permission.RECORD_AUDIO");
            return;
        }
        // A second call while a recording runs is ignored without any callback.
        if (mRecording != null) {
            Log.e(TAG, "startRecord: mRecording is not null. A recording is already in progress. Do not call startRecord repeatedly!");
            return;
        }

        // Landscape records with ROTATION_90 and any other orientation with ROTATION_0; the
        // rotation is taken once, at start time.
        if (Utils.getOrientation(mActivity) == Configuration.ORIENTATION_LANDSCAPE) {
            mVideoCapture.setTargetRotation(Surface.ROTATION_90);
        } else {
            mVideoCapture.setTargetRotation(Surface.ROTATION_0);
        }

        // Every recording targets the same FILE_NAME in mOutputDirectory. Null here means the
        // directory was never set, and the method returns without notifying the listener.
        File videoFile = createVideoFile();

        if (videoFile == null) {
            Log.e(TAG, "startRecord: videoFile == null");
            return;
        }

        FileOutputOptions fileOutputOptions = new FileOutputOptions.Builder(videoFile).build();
        // Recording events arrive on the main executor; only Start and Finalize are handled.
        mRecording = ((Recorder) mVideoCapture.getOutput()).prepareRecording(mActivity, fileOutputOptions)
                .withAudioEnabled().start(ContextCompat.getMainExecutor(mActivity), videoRecordEvent -> {

            if (videoRecordEvent instanceof VideoRecordEvent.Start) {
                Log.i(TAG, "startRecord: VideoRecordEvent is Start");
            } else if (videoRecordEvent instanceof VideoRecordEvent.Finalize) {
                Log.i(TAG, "startRecord: VideoRecordEvent is Finalize");
                VideoRecordEvent.Finalize finalizeEvent = (VideoRecordEvent.Finalize) videoRecordEvent;
                //A video recording stream has ended and the resulting file may be available. When recording ends due to any reason,
                // such as Recording.stop() being called or encountering a runtime error (like running out of storage),
                // a VideoRecordEvent.Finalize event will always be emitted, and users should check for errors even when recording is explicitly stopped.
                // We can check for errors by calling VideoRecordEvent.Finalize.hasError().
                // When hasError() is false, the file has been recorded successfully.
                // When hasError() is true, the recording file has encountered a runtime error and is not available to be operated on.
                if (!finalizeEvent.hasError()) {
                    Log.i(TAG, "Recording succeed");
                    // The finished recording is cleared too, so startRecord() can begin the next one.
                    mRecording.close();
                    mRecording = null;
                    cameraStateListener.onRecordingCompleted();
                } else {
                    // The null check skips the error callback when mRecording has already been
                    // cleared.
                    if (mRecording != null) {
                        mRecording.close();
                        mRecording = null;
                        Log.e(TAG, "Recording failure");
                        cameraStateListener.onRecordingError();
                    }
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveLifeCycleChanged(ActivityLifeCycleEvent.lifeCycle lifeCycle) {
        Log.i(TAG, "onReceiveLifeCycleChanged: lifeCycle =" + lifeCycle);
        // Only RESUME and PAUSE are acted on; other lifecycle values are just logged.
        switch (lifeCycle) {
            case RESUME:
                onCameraResumed();
                break;
            case PAUSE:
                onCameraPause();
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangedPreviewMarginTop(ScreenShareConfigurationChangedEvent event) {
        Log.i(TAG, "onChangedPreviewMarginTop: " + event.toString());
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clear(mPreviewLayout.getId());
        // Left, right and bottom are pinned to the parent in every case; only the top anchor and
        // top margin depend on the event.
        constraintSet.connect(mPreviewLayout.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
        constraintSet.connect(mPreviewLayout.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
        constraintSet.connect(mPreviewLayout.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        int endAndStartSpace = (int) mActivity.getResources().getDimension(R.dimen.dp_12);
        int topSpacing;
        // Example: in portrait, on a foldable's main screen or on a tablet, the top ties to
        // topGuideline with a 0 margin; on a phone in landscape it ties to the parent with a dp_16
        // margin. Side margins are dp_12 either way.
        if (event.mOrientation == Configuration.ORIENTATION_PORTRAIT || Utils.isFolderMainScreen(mActivity) || Utils.isTablet()) {
            constraintSet.connect(mPreviewLayout.getId(), ConstraintSet.TOP, mActivity.findViewById(R.id.topGuideline).getId(), ConstraintSet.TOP);
            topSpacing = 0;
        } else {
            constraintSet.connect(mPreviewLayout.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            topSpacing = (int) mActivity.getResources().getDimension(R.dimen.dp_16);
        }

        ConstraintLayout parentLayout = mActivity.findViewById(R.id.frameLayout4);
        // Applying to frameLayout4 requires previewLayout to be its child; the margins are then
        // set on the resulting layout params.
        constraintSet.applyTo(parentLayout);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mPreviewLayout.getLayoutParams();
        layoutParams.setMargins(endAndStartSpace, topSpacing, endAndStartSpace, 0);
    }

    private void onCameraPause() {
        Log.i(TAG, "onCameraPause: ");
        if (mRecording != null) {
            // stop() is asynchronous: the Finalize event clears mRecording later and calls
            // onRecordingCompleted() or onRecordingError().
            stopRecord();
            setShouldCallbackRecordFile(true);
        }

        // mCameraProvider is still null when the pause comes before the provider future completes.
        if (mCameraProvider != null) {
            // Unbinding releases the camera while paused; onCameraResumed() binds fresh use cases.
            mCameraProvider.unbindAll();
        }
    }

    private void onCameraResumed() {
        Log.i(TAG, "onCameraResumed: ");

        // A fresh provider request is made on each resume, and its listener rebinds with the
        // current lensFacing.
        mCameraProviderFuture = ProcessCameraProvider.getInstance(mActivity);
        mCameraProviderFuture.addListener(() -> {
            try {
                // Camera provider is now guaranteed to be available
                mCameraProvider = mCameraProviderFuture.get();
                bindPreview(mCameraProvider);
            } catch (ExecutionException | InterruptedException e) {
                // Handle any errors (including cancellation) here.
                Log.e(TAG, "onCameraResumed initCamera: error=" + e);
            }
        }, ContextCompat.getMainExecutor(mActivity));

        // This handler runs with ThreadMode.MAIN, so runOnUiThread applies RESUMED at once, while
        // the provider listener is queued to the main executor. bindPreview() therefore sees at
        // least STARTED and binds.
        mActivity.runOnUiThread(() -> mLifecycleRegistry.setCurrentState(Lifecycle.State.RESUMED));
    }

    public void stopRecord() {
        if (mRecording != null) {
            Log.i(TAG, "stopRecord: mRecording != null");
            // The result arrives as a Finalize event in startRecord()'s callback, which also
            // clears mRecording.
            mRecording.stop();
        }
    }

    public void closeCamera() {
        // Unregistering first stops lifecycle and configuration events from rebinding or
        // repositioning a preview that is being torn down.
        EventBus.getDefault().unregister(this);
        mPreviewLayout.setVisibility(View.GONE);
        removeObserveCameraState();
        mPreviewLayout.removeView(mPreviewView);
        // mPreview is created only in bindPreview(), so this expects a bind to have happened.
        mPreview.setSurfaceProvider(null);
    }

    public MyCameraX setListener(CameraStateListener cameraStateListener) {
        this.cameraStateListener = cameraStateListener;
        // Returns this so the listener can be set in the same expression as construction.
        return this;
    }

    private File createVideoFile() {
        // A null or empty directory means storage was unavailable at construction.
        if (TextUtils.isEmpty(mOutputDirectory)) {
            return null;
        }
        return new File(mOutputDirectory, FILE_NAME);
    }

    /**
     * onCameraReady() fires on each STREAMING update of the current observer.
     * onRecordingCompleted() and onRecordingError() come from a Finalize event, and
     * onRecordingError() also fires when audio permission is missing.
     */
    public interface CameraStateListener {
        void onCameraReady();

        void onRecordingCompleted();

        void onRecordingError();
    }

    public boolean isShouldCallbackRecordFile() {
        return shouldCallbackRecordFile;
    }

    public void setShouldCallbackRecordFile(boolean shouldCallbackRecordFile) {
        this.shouldCallbackRecordFile = shouldCallbackRecordFile;
    }
}
