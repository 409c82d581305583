/*
 * Hosts the call UI that runs in the SEPView WebView and passes native Android events to that page
 * through CommWithJS. onCreate wires one MyHandler into SEPView and RetrofitEntity, so background
 * threads, timers and the page reach the main thread through queued messages. It then runs an
 * in-app update check, and the launch URL built from the starting intent is loaded only once that
 * check settles. Network, telephony, headset, screen-state and orientation listeners report
 * changes to the page. Notification extras and dynamic links become accept or reject replies or
 * room joins, and many of them are deferred on executor threads until deviceRegisteredLock is
 * notified. Screen sharing goes from overlay permission to media projection consent to a bound
 * ScreenCaptureService, and onDestroy resets the shared Values flags and releases every
 * registration.
 */
package com.samsung.connectime.app;

import android.Manifest;
import android.app.Activity;
import android.app.PictureInPictureParams;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Rational;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.window.layout.WindowMetrics;
import androidx.window.layout.WindowMetricsCalculator;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.messaging.FirebaseMessaging;
import com.samsung.connectime.NetworkUtil;
import com.samsung.connectime.R;
import com.samsung.connectime.SEPView;
import com.samsung.connectime.app.broadcast.HeadsetPlugReceiver;
import com.samsung.connectime.app.broadcast.ScreenStateReceiver;
import com.samsung.connectime.app.eventbus.MainEventBus;
import com.samsung.connectime.app.eventbus.event.ActivityLifeCycleEvent;
import com.samsung.connectime.app.fcm.VCFirebaseMessagingService;
import com.samsung.connectime.app.screenShare.ScreenShareToolManager;
import com.samsung.connectime.app.service.RetrofitEntity;
import com.samsung.connectime.app.service.SEPIncallForegroundService;
import com.samsung.connectime.app.service.SEPMediaService;
import com.samsung.connectime.app.service.ScreenCaptureService;
import com.samsung.connectime.app.utils.AccountUtil;
import com.samsung.connectime.app.utils.CallUtils;
import com.samsung.connectime.app.utils.ClipboardUtil;
import com.samsung.connectime.app.utils.CommWithJS;
import com.samsung.connectime.app.utils.Constant;
import com.samsung.connectime.app.utils.SharedPreferencesUtils;
import com.samsung.connectime.app.utils.Utils;
import com.samsung.connectime.app.utils.Values;
import com.samsung.connectime.app.view.FullScreenDialog;
import com.samsung.internal.sepsdk.ISEPService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class SEPViewerActivity extends AppCompatActivity {
  private static final String TAG = SEPViewerActivity.class.getSimpleName();
  /**
   * Monitor that the deferred executor tasks in this class block on with wait() before they reply
   * to the server or call the page. Each task resumes only when notify or notifyAll is called on
   * this object. Because the field is static, the monitor is shared by every instance of the
   * activity.
   */
  public static Object deviceRegisteredLock = new Object();
  protected final String PERMISSION_DENIED_MSG = "The permission was denied. You need to allow the permission to use this app.";
  /**
   * Shown when camera and microphone may no longer show a rationale, just before the app settings
   * screen is opened.
   */
  protected final String PERMISSION_DENIED_DONT_ASK_MSG = "The permission was denied. App info > Storage > Manage storage > Clear all data.";
  protected final String PERMISSION_UN_BE_GRANTED = "Permissions should be granted firstly";
  /**
   * Size of mExecutor's pool. Each deferred link or notification task holds one thread while it
   * waits on deviceRegisteredLock, so at most five can wait at once and any further task queues
   * behind them.
   */
  public static final int MAX_THREAD = 5;
  /**
   * Compared with the decoded host of an incoming URI. On a match, the room fragment is read from
   * the nested "link" query parameter.
   */
  private static final String ROOM_SHARE_LINK_HOST = "connectimeapp.page.link";

  /**
   * Values sent to the page through CommWithJS.networkConnectivityChanged when the default network
   * appears or is lost.
   */
  private static final String NETWORK_CONNECTIVITY_ON_AVAILABLE = "onAvailable";
  private static final String NETWORK_CONNECTIVITY_ON_LOST = "onLost";

  /**
   * Static so that the static getWebView can reach it. It is set in onCreate and nulled in
   * onDestroy, so calls that may come after destruction check it for null.
   */
  private static SEPView mSEPView;

  /**
   * Both codes share MyHandler's switch with the Constant message codes, so their values must
   * differ from those constants or the duplicate case labels will not compile.
   */
  private static final int MESSAGE_EXIT_APP_NETWORK_ERROR = 1;

  private static final int MESSAGE_SHOW_WEB_VIEW = 6;

  /**
   * Static so that the static MyHandler can show or dismiss it without holding the activity. A new
   * dialog replaces it on each onCreate.
   */
  private static FullScreenDialog networkUnavailableDialog;
  private MyTelephonyCallback mTelephonyCallback;
  private TelephonyManager mTelephonyManager;
  private PhoneStateListener mPhoneStateListener;
  private RelativeLayout mSplashView;
  private PictureInPictureParams mPIPParams = null;
  /**
   * Built from the starting intent in onCreate and loaded by checkAppUpdateInfo(true) once the
   * update decision is made.
   */
  private String launchUrl = "";
  private AppUpdateManager mAppUpdateManager;
  private AppUpdateInfo mAppUpdateInfo;
  /**
   * True while an update check or the update dialog is pending. onResume schedules a new check
   * only when this is false, and the result handler, the dialog's dismissal and the confirm button
   * clear it.
   */
  private boolean mAppUpdateHandlerAdded;

  /**
   * Request code passed to requestPermissions in onShowPermissionPopup.
   */
  private final int ACTION_MANAGE_PERMISSION_REQUEST = 1888;
  /**
   * Filled by setRequiredPermissions. Its order matters: onRequestPermissionsResult reads index 0
   * (camera) and index 1 (microphone) for the rationale check.
   */
  private ArrayList<String> requiredPermissions = new ArrayList<String>();
  private Snackbar mSnackbar;
  private ProgressBar mProgressBar;
  private OrientationEventListener mOrientationEventListener;
  private boolean mIsPictureInPictureMode;
  /**
   * The Activity Result API requires launchers to be registered before the activity is started, so
   * the three launchers are created as field initializers.
   */
  private ActivityResultLauncher<Intent> mStartScreenSharingLauncher =
      registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        onStartScreenSharingResult(result);
      });
  private ActivityResultLauncher<Intent> requestFloatingPermission =
      registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        onRequestFloatingPermission(result);
      });
  private ActivityResultLauncher<Intent> mFileChooserLauncher =
      registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        onFileChooserResult(result);
      });
  SEPApplication mApplication;
  ISEPService mService;
  RetrofitEntity retrofitEntity;
  private ScreenStateReceiver mSreenStateReceiver;
  private HeadsetPlugReceiver mHeadsetPlugReceiver;
  /**
   * Last orientation computed by the orientation listener. It is reset to UNDEFINED when
   * picture-in-picture ends, so the first reading in the next session counts as a change.
   */
  private int mOrientationOfDevice = Configuration.ORIENTATION_UNDEFINED;
  /**
   * Gate for the pre-draw listener added in onCreate. The content view draws nothing until this
   * becomes true.
   */
  private boolean isStartToDraw = false;
  private Handler mHandler;
  /**
   * A java.util.Timer cannot schedule anything after cancel(). It is cancelled when the network
   * returns, when the app exits and in onDestroy.
   */
  private Timer timer = new Timer();
  private int mNavigationBarColor;
  ConnectivityManager mConnectivityManager;
  /**
   * Updated by the network callback and by loadUrl. showNetworkStatus reads it to decide whether
   * the no-network snackbar is shown.
   */
  private boolean mNetworkAvailable;
  /**
   * Pending screen-share request from a REQUEST_MEDIA_SHARING notification. When projection
   * consent returns, this flag together with the id and meeting id below decides whether an accept
   * or reject reply is sent.
   */
  private boolean isRequestOfScreenShare = false;
  private String REQUEST_MEDIA_SHARING_MEETING_ID;
  private String isRequestOfScreenShare_id;
  private ExecutorService mExecutor = Executors.newFixedThreadPool(MAX_THREAD);
  private MainEventBus mEventBus = new MainEventBus(this);
  private ScreenCaptureService mScreenCaptureService;
  /**
   * Kept so that startScreenCaptureService can pass the projection result code and data to the
   * service.
   */
  private ActivityResult mScreenSharingResult;
  private ScreenShareToolManager mScreenShareToolManager;
  private WindowManager mWindowManager;
  /**
   * Set in onStart and cleared on the first window focus gain after it, so the clipboard is read
   * once per start.
   */
  private boolean hadStartedBeforeResume = false;

  /**
   * Registered with mHandler in registerNetworkChangedCallback, so these callbacks run on the main
   * thread.
   */
  private ConnectivityManager.NetworkCallback mNetworkCallback =
      new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
          super.onAvailable(network);
          Log.i(TAG, "connectivity onAvailable: ");
          if (mSEPView != null) {
            CommWithJS.networkConnectivityChanged(getWebView(), NETWORK_CONNECTIVITY_ON_AVAILABLE);
          }
          mNetworkAvailable = true;
          hideNoNetworkSnackbar();
          // Recovery steps run only when the dialog is showing, which means the app started
          // offline. The 30 s exit timer is cancelled, the dialog closes after 1.5 s, and the
          // update check runs again with true so the launch URL is loaded. A token is requested
          // again if none has arrived yet.
          if (networkUnavailableDialog.isShowing()) {
            timer.cancel();
            mHandler.sendEmptyMessageDelayed(Constant.CLOSE_NETWORK_UNAVAILABLE_DIALOG, 1500);
            checkAppUpdateInfo(true);
            if (Values.accessToken == null) {
              mExecutor.execute(() -> {
                SamsungAccountHelper mSamsungAccountHelper =
                    new SamsungAccountHelper(getApplicationContext());
                mSamsungAccountHelper.requestToken(mHandler);
              });
            }
          }
        }

        @Override
        public void onLost(Network network) {
          super.onLost(network);
          Log.i(TAG, "connectivity onLost: ");
          if (mSEPView != null) {
            CommWithJS.networkConnectivityChanged(getWebView(), NETWORK_CONNECTIVITY_ON_LOST);
          }
          // The snackbar is shown unless the activity is in picture-in-picture; see
          // showNoNetworkSnackbar.
          mNetworkAvailable = false;
          showNoNetworkSnackbar();
        }

        @Override
        public void onUnavailable() {
          super.onUnavailable();
          Log.i(TAG, "connectivity onUnavailable: ");
        }
      };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The SplashScreen library requires installSplashScreen to run before super.onCreate.
    SplashScreen.installSplashScreen(this);
    super.onCreate(savedInstanceState);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.hide();
    }

    retrofitEntity = new RetrofitEntity(this);
    mHandler = new MyHandler(this);
    Log.i(TAG, "onCreate: SamsungAccountHelper");
    // The token request runs off the main thread, and its result returns through mHandler, for
    // example as MESSAGE_ON_RECEIVE_SAMSUNG_ACCOUNT_TOKEN_LOGIN.
    mExecutor.execute(() -> {
      SamsungAccountHelper mSamsungAccountHelper = new SamsungAccountHelper(SEPViewerActivity.this);
      mSamsungAccountHelper.requestToken(mHandler);
    });
    setRequiredPermissions();
    mAppUpdateManager = AppUpdateManagerFactory.create(this);
    // Saved so that setVisibilityOnWebView can restore it after minimize has turned the navigation
    // bar black.
    mNavigationBarColor = getWindow().getNavigationBarColor();

    Log.i(TAG, "OnCreate isInPictureInPictureMode " + this.isInPictureInPictureMode());
    setContentView(R.layout.sep_viewer_acivity);
    Utils.setScreenOrientation(this);
    mSplashView = findViewById(R.id.splash_view);
    mSplashView.setVisibility(View.INVISIBLE);
    mSEPView = findViewById(R.id.sepview);

    // Lifts every StrictMode check for the main thread, so blocking I/O done on it is not flagged.
    StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

    final View content = findViewById(android.R.id.content);
    // Returning false cancels each frame, so nothing is drawn until isStartToDraw is set. That
    // happens through MESSAGE_START_TO_DRAW, the offline path or the update dialog, and the
    // listener then removes itself and lets the frame through.
    content.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
      @Override
      public boolean onPreDraw() {
        if (isStartToDraw) {
          content.getViewTreeObserver().removeOnPreDrawListener(this);
          return true;
        } else {
          return false;
        }
      }
    });
    mSEPView.setUIHandler(mHandler);
    mSEPView.setEventBus(mEventBus);
    retrofitEntity.setmUIHandler(mHandler);
    retrofitEntity.setmContext(this);

    // The dialog must exist before showNetWorkAvailableDialog runs and before the network callback
    // is registered, because both touch it.
    networkUnavailableDialog = new FullScreenDialog(this);
    showNetWorkAvailableDialog();

    mApplication = (SEPApplication) getApplication();
    mApplication.setSEPView(mSEPView);

    // Records whether the user is signed out. onResume reads this flag and opens account sign-in
    // instead of continuing.
    if (AccountUtil.isSamsungAccountSigned(this)) {
      SharedPreferencesUtils.setParam(this, "signout_record", false);
    } else {
      SharedPreferencesUtils.setParam(this, "signout_record", true);
    }
    // Must run before prepareLaunchUrl, because handleLaunchURLByIntent does nothing unless
    // isAllPermissionsGranted is already true.
    checkPermissions();

    Intent intent = getIntent();
    launchUrl = prepareLaunchUrl(intent);
    Log.i(TAG, "onCreate: launchUrl = " + launchUrl);

    // Marks the check below as pending, so onResume does not schedule a second one before it
    // finishes.
    mAppUpdateHandlerAdded = true;
    checkAppUpdateInfo(true);
    // Passing true makes room links wait for deviceRegisteredLock before the page is called.
    getDynamicLink(intent, true);

    registerNetworkChangedCallback();

    // Enabled only while in picture-in-picture on foldables and tablets (see
    // onPictureInPictureModeChanged), and disabled again when that mode ends.
    mOrientationEventListener = new OrientationEventListener(this,
        SensorManager.SENSOR_DELAY_NORMAL) {
      @Override
      public void onOrientationChanged(int orientation) {
        Log.d(TAG, "onOrientationChanged: " + orientation);
        if (mSEPView != null) {
          // Landscape only around 90 and 270 degrees, portrait otherwise
          int curOrientation = Configuration.ORIENTATION_LANDSCAPE;
          // The result is landscape only for readings 71 to 109 and 251 to 289. For example, 100
          // gives landscape, while 120 and 345 give portrait because each falls outside both
          // bands.
          if (orientation > 340 || orientation < 20
              || ((orientation <= 70 || orientation >= 110)
              && (orientation <= 250 || orientation >= 290))) {
            curOrientation = Configuration.ORIENTATION_PORTRAIT;
          }
          // SEPView receives every reading. The page hears only of changes, and only on API 30 or
          // lower on a foldable or tablet in picture-in-picture.
          mSEPView.setOrientationOfDevice(curOrientation);
          if (mOrientationOfDevice != curOrientation) {
            mOrientationOfDevice = curOrientation;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R
                && (Utils.isFolder() || Utils.isTablet())
                && isInPictureInPictureMode()) {
              CommWithJS.onOrientationChanged(getWebView(), curOrientation);
            }
          }
        }
      }
    };

    registerScreenReceiver();
    mWindowManager = getWindowManager();
  }

  @Override
  protected void onResume() {
    super.onResume();
    Log.i(TAG, "onResume");
    EventBus.getDefault().post(ActivityLifeCycleEvent.lifeCycle.RESUME);

    if (mSEPView != null) {
      mSEPView.setChooserActivityStarted(false);
      // getDynamicLink sets disableOnResume to 1 when the intent carries data. That suppresses one
      // onResume report to the page, and the flag is reset here.
      if (Values.disableOnResume == 0) {
        CommWithJS.activityStatusUpdate(getWebView(), "onResume");
      } else {
        Values.disableOnResume = 0;
      }
    }

    // Static lifecycle marker for VCFirebaseMessagingService. It is cleared to "" in onDestroy.
    VCFirebaseMessagingService.curLifecycle = "onResume";

    boolean hasSignOutRecord =
        (boolean) SharedPreferencesUtils.getParam(this, "signout_record", false);
    Log.i(TAG, "hasSignOutRecord = " + hasSignOutRecord);
    // The early return skips the network status update and the update re-check until the account
    // is signed in.
    if (hasSignOutRecord) {
      AccountUtil.openSamsungAccount(this);
      return;
    }

    showNetworkStatus();

    Log.i(TAG, "init: addIdleHandler mAppUpdateHandlerAdded =" + mAppUpdateHandlerAdded);
    // The idle handler runs once, the first time the main queue is idle; returning false removes
    // it. Passing false means the check does not load the launch URL again.
    if (!mAppUpdateHandlerAdded) {
      mAppUpdateHandlerAdded = true;
      Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
        public boolean queueIdle() {
          checkAppUpdateInfo(false);
          return false;
        }
      });
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    Log.i(TAG, "onStart");
    // Consumed by onWindowFocusChanged to read the clipboard once after each start.
    hadStartedBeforeResume = true;

    checkGooglePlayServices();

    checkFCMToken();

    Log.i(TAG, "onStart: Launch url " + launchUrl);
  }

  @Override
  protected void onPause() {
    super.onPause();
    Log.i(TAG, "onPause");
    EventBus.getDefault().post(ActivityLifeCycleEvent.lifeCycle.PAUSE);
    if (mSEPView != null) {
      CommWithJS.activityStatusUpdate(getWebView(), "onPause");
    }
    VCFirebaseMessagingService.curLifecycle = "onPause";
  }

  @Override
  protected void onUserLeaveHint() {
    super.onUserLeaveHint();
    Log.i(TAG, "onUserLeaveHint");
    // Skipped while the screen-capture consent dialog is pending. startScreenSharing sets the flag
    // and onStartScreenSharingResult clears it, so that dialog does not send the call into
    // picture-in-picture.
    if (Values.onPressStartButtonOfScreenShare == false) {
      minimize();
    }
  }

  private void initPhoneStateListener() {
    mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // API 31 and later use TelephonyCallback, and older releases use PhoneStateListener. In both
    // cases the page is told to leave the call when the phone goes OFFHOOK, that is, when a phone
    // call is dialled or answered.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      mTelephonyCallback = new MyTelephonyCallback();
      mTelephonyManager.registerTelephonyCallback(
          getMainExecutor(), mTelephonyCallback);
    } else {
      mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
          super.onCallStateChanged(state, incomingNumber);
          if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
            if (mSEPView != null) {
              CommWithJS.leaveCall(getWebView(), "leave_call");
            }
          }
        }
      };

      mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }
  }

  /**
   * Callback for API 31 and later, registered on the main executor. It is unregistered in
   * onDestroy.
   */
  private class MyTelephonyCallback extends TelephonyCallback
      implements TelephonyCallback.CallStateListener {
    @Override
    public void onCallStateChanged(int state) {
      if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
        if (mSEPView != null) {
          CommWithJS.leaveCall(getWebView(), "leave_call");
        }
      }
    }
  }

  /**
   * Runs 1.5 s after minimize has hidden the WebView on API 30 or lower, and restores the view and
   * the saved navigation bar color.
   */
  private void setVisibilityOnWebView() {
    mSEPView.setVisibility(View.VISIBLE);
    getWindow().setNavigationBarColor(mNavigationBarColor);
  }

  /**
   * Enters picture-in-picture only when the current page URL contains "Incall", no chooser
   * activity is open and no screen capture is running. It returns true when entry was requested
   * and false otherwise. On API 30 or lower the WebView is hidden with a black navigation bar, and
   * MESSAGE_SHOW_WEB_VIEW shows it again after 1500 ms.
   */
  private boolean minimize() {
    Log.i(TAG, "minimize: ");
    if (Values.curUrl != null && Values.curUrl.contains("Incall")
        && mSEPView.getChooserActivityStarted() == false
        && Values.isScreenCaptureMode == false) {
      Log.i(TAG, "minimize: Incall");
      hideNoNetworkSnackbar();

      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
        getWindow().setNavigationBarColor(
            getResources().getColor(R.color.black, getTheme()));
        mSEPView.setVisibility(View.INVISIBLE);
        mHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_WEB_VIEW, 1500);
      }

      // A ratio of 224:112 reduces to 2:1, a landscape window twice as wide as it is tall.
      Rational ratio = new Rational(224, 112);
      // The built value is discarded here, but the aspect ratio stays set on the shared builder,
      // so the build call on the next line uses it.
      mPictureInPictureParamsBuilder.setAspectRatio(ratio).build();

      final boolean ret = enterPictureInPictureMode(mPictureInPictureParamsBuilder.build());
      Log.i(TAG, "enterPictureInPictureMode ret: " + ret);

      return true;
    } else {
      return false;
    }
  }

  /**
   * The URL is loaded only when NetworkUtil reports connectivity. Either way mNetworkAvailable is
   * updated and the snackbar is shown or hidden to match.
   */
  public void loadUrl(String url) {
    if (NetworkUtil.checkNetwork(this)) {
      mNetworkAvailable = true;
      mSEPView.setVisibility(View.VISIBLE);
      Log.i(TAG, "loading url " + url);
      mSEPView.loadUrl(this, url);
    } else {
      mNetworkAvailable = false;
    }
    showNetworkStatus();
  }

  private void clearWebViewInfo() {
    mSEPView.clear();
  }

  /**
   * Stores the FCM registration token in Values.fcmToken, or the sentinel "NOT_AVAILABLE" if the
   * fetch fails. The listener runs asynchronously after onStart returns.
   */
  private void checkFCMToken() {
    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
        new OnCompleteListener<String>() {
          @Override
          public void onComplete(@NonNull Task<String> task) {
            if (!task.isSuccessful()) {
              Values.fcmToken = "NOT_AVAILABLE";
              Log.e(TAG, "Fetching FCM registration token failed", task.getException());
              return;
            }

            Values.fcmToken = task.getResult();
            Log.i(TAG, "get FCM-token");
          }
        });
  }

  /**
   * Returns the home page URL unless the notification extras replace it. A room link in the intent
   * data schedules a join or share call instead of changing the URL. For example, the fragment
   * "/JoinSharePage?roomCode=AB12CD34&hostName=x" is cut at "&" to
   * "/JoinSharePage?roomCode=AB12CD34". Splitting that on "=" gives two parts, the second eight
   * characters long, so a "join" call is queued. Any other key before "=" queues "share".
   */
  private String prepareLaunchUrl(Intent intent) {
    StringBuffer launchUrl = new StringBuffer("https://connectime.net#/Home");
    Log.i(TAG, "prepareLaunchUrl");

    Uri uri = intent.getData();
    Log.i(TAG, "prepareLaunchUrl uri = " + uri);
    if (uri != null) {
      try {
        String fragment = "";
        // Decoding first exposes the host and fragment of an encoded link. The nested "link"
        // parameter, however, is read from the original URI.
        Uri uri_tmp = Uri.parse(Uri.decode(uri.toString()));
        String host = uri_tmp.getHost();
        if (host != null && host.equals(ROOM_SHARE_LINK_HOST)) {
          if (uri.getQueryParameter("link") != null) {
            fragment = Uri.parse(uri.getQueryParameter("link")).getFragment();
          } else {
            fragment = uri_tmp.getFragment();
          }
        } else {
          fragment = uri_tmp.getFragment();
        }
        Log.i(TAG, "prepareLaunchUrl: fragment=" + fragment);
        if (fragment != null) {
          String temp = fragment;
          if (fragment.contains("&hostName")) {
            temp = fragment.split("&")[0];
          }
          final String[] data = temp.split("=");
          Log.i(TAG, "prepareLaunchUrl: split.length=" + data.length);
          if (data.length == 2) {
            final String roomCode = data[1];
            Log.i(TAG, "prepareLaunchUrl: roomCode=" + roomCode);
            // Only eight-character room codes are acted on. Any other length is ignored.
            if (roomCode.length() == 8) {
              // Runs after the lock is notified. The page call is posted to the WebView, because
              // WebView methods must run on its UI thread.
              mExecutor.execute(() -> {
                synchronized (deviceRegisteredLock) {
                  try {
                    Log.i(TAG, "prepareLaunchUrl by link: waiting lock -- deviceRegisteredLock");
                    deviceRegisteredLock.wait();
                    Log.i(TAG, "prepareLaunchUrl by link: obtain lock -- deviceRegisteredLock");

                    if (data[0].equals("/JoinSharePage?roomCode")) {
                      getWebView().post(
                          () -> CommWithJS.enterRoomByLink(getWebView(), roomCode, "join"));
                    } else {
                      getWebView().post(
                          () -> CommWithJS.enterRoomByLink(getWebView(), roomCode, "share"));
                    }
                  } catch (InterruptedException e) {
                    e.printStackTrace();
                  }
                }
              });
            }
          }
        }
      } catch (Exception e) {
        Log.e(TAG, "prepareLaunchUrl: e=" + e.getMessage());
      }
    }

    Bundle b = intent.getExtras();

    if (b != null) {
      Log.i(TAG, "prepareLaunchUrl  b!=null ");
      try {
        for (String key : b.keySet()) {
          Log.i(TAG, "Bundle Content:Key=" + key + ", content=" + b.get(key));

        }
      } catch (Exception e) {
        // An exception while logging the extras is rethrown unchecked, which aborts onCreate.
        throw new RuntimeException(e);
      }

      // The StringBuffer is changed in place; see handleLaunchURLByIntent.
      launchUrl = handleLaunchURLByIntent(launchUrl, b);
    }
    return launchUrl.toString();
  }

  private void checkGooglePlayServices() {
    // When Play services is missing or out of date, makeGooglePlayServicesAvailable shows the
    // system's resolution UI.
    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
        != ConnectionResult.SUCCESS) {
      Log.i(TAG, "checkGooglePlayServices: fail");
      GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
    } else {
      Log.i(TAG, "checkGooglePlayServices: success");
    }
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    Log.i(TAG, "onReStart");
  }

  @Override
  protected void onStop() {
    super.onStop();
    Log.i(TAG, "onStop");
    // Checks both the framework state and the flag kept by onPictureInPictureModeChanged, then
    // shows a toast saying the call is still going on.
    if (isInPictureInPictureMode() || mIsPictureInPictureMode) {
      showToast(getString(R.string.MAPP_SID_VC_CDJAN_VIDE_CALL_STILL_GOING_ON));
    }
  }

  /**
   * Same fragment parsing as prepareLaunchUrl, but it is ignored until permissions are granted.
   * With needVerifyHandlerAdded true (cold start), the page call waits on deviceRegisteredLock.
   * With false (onNewIntent), the page is called directly on the current thread.
   */
  private void handleUri(Uri uri, boolean needVerifyHandlerAdded) {
    if (Values.isAllPermissionsGranted.get() == false) {
      Log.e(TAG, "handleUri: " + PERMISSION_UN_BE_GRANTED);
      return;
    }

    Uri uri_tmp = Uri.parse(Uri.decode(uri.toString()));

    String fragment = "";
    String host = uri_tmp.getHost();
    if (host != null && host.equals(ROOM_SHARE_LINK_HOST)) {
      if (uri_tmp.getQueryParameter("link") != null) {
        fragment = Uri.parse(uri_tmp.getQueryParameter("link")).getFragment();
      } else {
        // The non-link case decodes the already decoded string a second time before taking its
        // fragment.
        fragment = Uri.parse(Uri.decode(uri_tmp.toString())).getFragment();
      }
    } else {
      fragment = Uri.parse(Uri.decode(uri_tmp.toString())).getFragment();
    }

    try {
      Log.i(TAG, "handleUri: fragment=" + fragment);
      if (fragment != null) {
        String temp = fragment;
        if (fragment.contains("&hostName")) {
          temp = fragment.split("&")[0];
        }
        final String[] data = temp.split("=");
        Log.i(TAG, "handleUri: split.length=" + data.length);
        if (data.length == 2) {
          final String roomCode = data[1];
          Log.i(TAG, "handleUri: roomCode=" + roomCode);
          if (roomCode.length() == 8) {
            if (needVerifyHandlerAdded) {
              mExecutor.execute(() -> {
                synchronized (deviceRegisteredLock) {
                  try {
                    Log.i(TAG, "handleUri by link: waiting lock -- deviceRegisteredLock");
                    deviceRegisteredLock.wait();
                    Log.i(TAG, "handleUri by link: obtain lock -- deviceRegisteredLock");
                    if (data[0].equals("/JoinSharePage?roomCode")) {
                      getWebView().post(
                          () -> CommWithJS.enterRoomByLink(getWebView(), roomCode, "join"));
                    } else {
                      getWebView().post(
                          () -> CommWithJS.enterRoomByLink(getWebView(), roomCode, "share"));
                    }
                  } catch (InterruptedException e) {
                    e.printStackTrace();
                  }
                }
              });
            } else if (data[0].equals("/JoinSharePage?roomCode")) {
              CommWithJS.enterRoomByLink(getWebView(), roomCode, "join");
            } else {
              CommWithJS.enterRoomByLink(getWebView(), roomCode, "share");
            }
          }
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "handleUri: e" + e.getMessage());
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replaces the stored intent so that later getIntent calls return this one.
    setIntent(intent);
    Log.i(TAG, "onNewIntent");

    // These two actions come from the foreground service's notification. Stopping screen sharing
    // also brings the app to the front.
    if ("foreground_action_leave_call".equals(intent.getAction())) {
      if (mSEPView != null) {
        CommWithJS.leaveCall(getWebView(), "leave_call");
      }
    } else if ("foreground_action_stop_screen_sharing".equals(intent.getAction())) {
      Log.i(TAG, "stopService");
      stopScreenCaptureService(true);
    } else {
      boolean isExitApp = intent.getBooleanExtra("extra_exit", false);
      Log.i(TAG, "isExitApp " + isExitApp);
      if (isExitApp) {
        finish();
        return;
      }

      Bundle extras = intent.getExtras();
      // Passing false means a resolved room link is handled at once instead of waiting on the
      // lock.
      getDynamicLink(intent, false);
      if (extras != null) {
        handleActionByNewIntent(extras);
      }
    }

    Log.i(TAG, "onNewIntent " + intent.getAction());
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    Log.i(TAG, "OnDestroy");
    // Resets the static Values state so that the next activity instance starts with no URL, no
    // permissions and no account request recorded.
    Values.curUrl = "";
    VCFirebaseMessagingService.curLifecycle = "";
    Values.isSepUser.set(0);
    Values.requestSamsungAccountAccessTokenFromJs.set(false);
    Values.isAllPermissionsGranted.set(false);
    isRequestOfScreenShare = false;
    mEventBus.unregisterEvents();
    unregisterNetworkChangedCallback();
    mOrientationEventListener.disable();
    // The headset receiver is registered only after permissions are granted, so it may be null
    // here.
    if (mHeadsetPlugReceiver != null) {
      unregisterReceiver(mHeadsetPlugReceiver);
    }

    if (mSreenStateReceiver != null) {
      unregisterReceiver(mSreenStateReceiver);
    }
    mSreenStateReceiver = null;
    Intent foregroundIntent = new Intent(this, SEPIncallForegroundService.class);
    stopService(foregroundIntent);

    stopScreenCaptureService(false);

    stopRingtone();

    mSEPView.destroy();
    mSEPView = null;
    mApplication.setSEPView(null);
    timer.cancel();
    // shutdownNow interrupts the worker threads, so tasks still waiting on deviceRegisteredLock
    // end in their InterruptedException handlers.
    mExecutor.shutdownNow();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      if (mTelephonyManager != null && mTelephonyCallback != null) {
        mTelephonyManager.unregisterTelephonyCallback(mTelephonyCallback);
      }
    } else {
      if (mTelephonyManager != null && mPhoneStateListener != null) {
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
      }
    }

    // The dialog is static, so it is dismissed here to keep a destroyed activity's window off the
    // screen.
    if (networkUnavailableDialog.isShowing()) {
      networkUnavailableDialog.dismiss();
    }
  }

  /**
   * Unbinds and stops the service only if a binding has delivered a service instance. The tool
   * overlay is removed in every case, and bringAppToFront is true when the stop comes from the
   * notification action or a handler message.
   */
  private void stopScreenCaptureService(boolean bringAppToFront) {
    Log.i(TAG, "stopScreenCaptureService: ");

    final Intent intent = new Intent(this, ScreenCaptureService.class);
    if (mScreenCaptureService != null) {
      unbindService(mScreenCaptureServiceConnection);
      stopService(intent);
      mScreenCaptureService = null;
    }
    destroyScreenShareToolView();

    if (bringAppToFront) {
      Utils.moveMainActivityToFront(this);
    }
  }

  /**
   * Returns the missing permissions in the same order and with the same version gates as
   * setRequiredPermissions, so its size is never greater than requiredPermissions' size. An empty
   * list means everything is granted.
   */
  private ArrayList<String> getPermissionUnGranted() {
    Log.i(TAG, "allPermissionGranted: ");
    ArrayList<String> unGrantedPermissions = new ArrayList<String>();
    Context mContext = getApplicationContext();

    int permissionCamera = ContextCompat.checkSelfPermission(mContext,
        android.Manifest.permission.CAMERA);

    if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
      Log.i(TAG, "checkAllPermissionGranted: permissions camera = " + permissionCamera);
      unGrantedPermissions.add(android.Manifest.permission.CAMERA);
    }

    int permissionRecordAusio = ContextCompat.checkSelfPermission(mContext,
        android.Manifest.permission.RECORD_AUDIO);
    if (permissionRecordAusio != PackageManager.PERMISSION_GRANTED) {
      Log.i(TAG, "checkAllPermissionGranted: permissions record_audio = " + permissionRecordAusio);
      unGrantedPermissions.add(android.Manifest.permission.RECORD_AUDIO);
    }

    int permissionContacts = ContextCompat.checkSelfPermission(mContext,
        android.Manifest.permission.READ_CONTACTS);
    if (permissionContacts != PackageManager.PERMISSION_GRANTED) {
      Log.i(TAG, "checkAllPermissionGranted: permissions contacts = " + permissionContacts);
      unGrantedPermissions.add(android.Manifest.permission.READ_CONTACTS);
    }

    int permissionPhoneState = ContextCompat.checkSelfPermission(mContext,
        android.Manifest.permission.READ_PHONE_STATE);
    if (permissionPhoneState != PackageManager.PERMISSION_GRANTED) {
      Log.i(TAG, "checkAllPermissionGranted: permissions phoneState = " + permissionPhoneState);
      unGrantedPermissions.add(android.Manifest.permission.READ_PHONE_STATE);
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      int permissionBLConnect = ContextCompat.checkSelfPermission(mContext,
          android.Manifest.permission.BLUETOOTH_CONNECT);
      if (permissionBLConnect != PackageManager.PERMISSION_GRANTED) {
        Log.i(TAG,
            "checkAllPermissionGranted: permissions bl_connect = " + permissionBLConnect);
        unGrantedPermissions.add(android.Manifest.permission.BLUETOOTH_CONNECT);
      }
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      int permissionNotify = ContextCompat.checkSelfPermission(mContext,
          android.Manifest.permission.POST_NOTIFICATIONS);
      if (permissionNotify != PackageManager.PERMISSION_GRANTED) {
        Log.i(TAG,
            "checkAllPermissionGranted: permissions notification = " + permissionNotify);
        unGrantedPermissions.add(android.Manifest.permission.POST_NOTIFICATIONS);
      }
    }

    return unGrantedPermissions;
  }

  /**
   * The battery-optimization exemption counts as a requirement: without it the flag stays false
   * even when every permission is granted. Nothing is requested here; onShowPermissionPopup
   * handles that through MESSAGE_SHOW_PERMISSION_POPUP.
   */
  private void checkPermissions() {
    ArrayList<String> unGrantedPermissions = getPermissionUnGranted();
    Log.i(TAG, "checkPermissions: unGrantedPermissions.size() = " + unGrantedPermissions.size());
    Log.i(TAG, "checkPermissions: requiredPermissions.size() = " + requiredPermissions.size());

    if (!isIgnoreBatteryOptimize()) {
      Log.i(TAG, "checkPermissions: isIgnoreBatteryOptimize() = false");
      Values.isAllPermissionsGranted.set(false);
    } else if (unGrantedPermissions.size() == 0) {
      Log.i(TAG, "all permission granted: launchUrl = " + launchUrl);
      // The telephony listener and headset receiver need these permissions, so they are set up
      // only on this all-granted path or after a successful grant.
      initPhoneStateListener();
      registerHeadsetPlugReceiver();
      Values.isAllPermissionsGranted.set(true);
    } else if (unGrantedPermissions.size() <= requiredPermissions.size()) {
      Log.i(TAG, "checkPermissions: unGrantedPermissions.size() <= requiredPermissions.size()");
      Values.isAllPermissionsGranted.set(false);
    } else {
      Log.e(TAG, "checkPermissions: wrong size");
    }
  }

  /**
   * Requests the full required list, granted ones included, then opens the battery-optimization
   * prompt if the app is not yet exempt.
   */
  private void onShowPermissionPopup() {
    Log.i(TAG, "onShowPermissionPopup: ");
    ActivityCompat.requestPermissions(this, requiredPermissions.toArray(new String[] {}),
        ACTION_MANAGE_PERMISSION_REQUEST);
    ignoreBatteryOptimize();
  }

  private void showToast(String msg) {
    Context mContext = getApplicationContext();
    Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
  }

  /**
   * Battery optimization exists only from API 23. Earlier releases always count as exempt.
   */
  private boolean isIgnoreBatteryOptimize() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      String packageName = getPackageName();
      PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
      if (!pm.isIgnoringBatteryOptimizations(packageName)) {
        return false;
      }
    }

    return true;
  }

  private void ignoreBatteryOptimize() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      String packageName = getPackageName();
      PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
      if (!pm.isIgnoringBatteryOptimizations(packageName)) {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + packageName));
        startActivity(intent);
      }
    }
  }

  /**
   * The screen-share tool overlay needs draw-over-apps permission. If it is missing, the settings
   * screen opens and onRequestFloatingPermission continues only if the user grants it.
   */
  private void onStartScreenSharing() {
    Log.i(TAG, "onStartScreenSharing: ");
    if (!Settings.canDrawOverlays(this)) {
      final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
          Uri.parse("package:" + getPackageName()));
      requestFloatingPermission.launch(intent);
    } else {
      startScreenSharing();
    }
  }

  private void startScreenSharing() {
    Log.i(TAG, "startScreenSharing: ");
    // Set before the system consent screen appears, so onUserLeaveHint does not minimize the call
    // while that screen covers the activity.
    Values.onPressStartButtonOfScreenShare = true;
    final MediaProjectionManager manager =
        getSystemService(MediaProjectionManager.class);
    mStartScreenSharingLauncher.launch(manager.createScreenCaptureIntent());
  }

  /**
   * msg.obj must be a JSON string with a "name" field. Parse errors are caught and logged, and so
   * is any exception when mScreenCaptureService is not bound.
   */
  private void onRequestStreamConnectionStateChange(String data) {
    Log.i(TAG, "onRequestStreamConnectionStateChange: request = " + data);
    try {
      JSONObject request = new JSONObject(data);
      Log.i(TAG, "requestStreamConnectionStateChange:" + request.getString("name"));
      mScreenCaptureService.requestStreamConnectionStateChange(request);
    } catch (Exception e) {
      Log.e(TAG, "requestStreamConnectionStateChange: " + e);
    }
  }

  private void onRequestFloatingPermission(ActivityResult result) {
    Log.i(TAG, "onRequestFloatingPermission");
    Log.i(TAG, "onRequestFloatingPermission: " + ActivityResult.resultCodeToString(result.getResultCode()));
    if (!Settings.canDrawOverlays(this)) {
      Log.i(TAG, "onRequestFloatingPermission: failure");
    } else {
      Log.i(TAG, "onRequestFloatingPermission: success");
      startScreenSharing();
    }
  }

  private void showFileChooser() {
    Log.i(TAG, "showFileChooser");
    try {
      Intent intent = new Intent(Intent.ACTION_PICK,
          MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
      intent.setType("video/*");
      mFileChooserLauncher.launch(intent);
    } catch (Exception e) {
      Log.e(TAG, "showFileChooser: " + e.getMessage());
    }
  }

  /**
   * Answers the stored file callback with the picked URI, or with an empty array when the pick was
   * cancelled or returned nothing. The callback is then cleared so the next chooser starts with a
   * new one.
   */
  private void onFileChooserResult(ActivityResult result) {
    Log.i(TAG, "onFileChooserResult");
    Uri[] results = {};

    try {
      if (result.getResultCode() == Activity.RESULT_OK && Values.filePathCallback != null
          && result.getData() != null) {
        Uri fileUri = result.getData().getData();
        if (fileUri == null) {
          Values.filePathCallback.onReceiveValue(results);
          Log.e(TAG, "onFileChooserResult: empty uri");
        } else {
          Values.filePathCallback.onReceiveValue(new Uri[] { fileUri });
        }
      } else {
        Log.e(TAG, "onFileChooserResult: empty uri");
        Values.filePathCallback.onReceiveValue(results);
      }
    } catch (Exception e) {
      Log.e(TAG, "onFileChooserResult: " + e.getMessage());
      Values.filePathCallback.onReceiveValue(results);
    }
    Values.filePathCallback = null;
    Log.i(TAG, "onFileChooserResult");
  }

  /**
   * A missing result or a non-OK result rejects any pending share request. On success it sends the
   * accept reply, shows the tool overlay, starts the capture service and moves the task to the
   * back, so the shared screen shows whatever the user opens next.
   */
  private void onStartScreenSharingResult(ActivityResult result) {
    Log.i(TAG, "onStartScreenSharingResult");
    Values.onPressStartButtonOfScreenShare = false;
    final int resultCode = result.getResultCode();
    final Intent data = result.getData();

    if (data == null) {
      Log.e(TAG, "ERROR onStartScreenSharingResult: resultData is NULL");
      if (isRequestOfScreenShare) {
        isRequestOfScreenShare = false;
        retrofitEntity.replyToReject(isRequestOfScreenShare_id, "Reject");
      }
      return;
    }
    Log.i(TAG, "onStartScreenSharingResult: " + ActivityResult.resultCodeToString(resultCode));
    if (resultCode != Activity.RESULT_OK) {
      Log.e(TAG, "ERROR onStartScreenSharingResult: " + data.getStringExtra("error_code") + ", "
          + data.getStringExtra("error_message"));
      if (isRequestOfScreenShare) {
        isRequestOfScreenShare = false;
        retrofitEntity.replyToReject(isRequestOfScreenShare_id, "Reject");
      }
      return;
    }
    if (isRequestOfScreenShare) {
      retrofitEntity.replyToAccept(isRequestOfScreenShare_id, "Accept",
          REQUEST_MEDIA_SHARING_MEETING_ID, "REQUEST_MEDIA_SHARING");
    }
    isRequestOfScreenShare = false;

    mScreenSharingResult = result;
    // Removes any earlier overlay so that only one tool view exists at a time.
    destroyScreenShareToolView();
    mScreenShareToolManager = new ScreenShareToolManager(this, mHandler, mWindowManager);
    mScreenShareToolManager.show();
    startScreenCaptureService();
    Values.isScreenCaptureMode = true;
    moveTaskToBack(true);

    if (mSEPView != null) {
      CommWithJS.onScreenShareToolShow(getWebView());
    }
  }

  /**
   * Requires mScreenSharingResult to have been set by a successful consent. The projection grant,
   * the maximum window bounds and the density travel as extras. The service is started in the
   * foreground and then bound, so the connection below supplies mScreenCaptureService.
   */
  private void startScreenCaptureService() {
    final int resultCode = mScreenSharingResult.getResultCode();
    final Intent data = mScreenSharingResult.getData();
    final Intent intent = new Intent(this, ScreenCaptureService.class);
    intent.setAction("ACTION_START_SERVICE");
    intent.putExtra("EXTRA_MEDIA_PROJECTION_RESULT_CODE", resultCode);
    intent.putExtra("EXTRA_MEDIA_PROJECTION_DATA", data);
    WindowMetrics metrics = WindowMetricsCalculator.getOrCreate().computeMaximumWindowMetrics(this);
    Rect bounds = metrics.getBounds();
    final int screenDensity = getResources().getDisplayMetrics().densityDpi;

    intent.putExtra("EXTRA_SCREEN_WIDTH", bounds.width());
    intent.putExtra("EXTRA_SCREEN_HEIGHT", bounds.height());
    intent.putExtra("EXTRA_SCREEN_DENSITY", screenDensity);
    startForegroundService(intent);
    bindService(intent, mScreenCaptureServiceConnection, Context.BIND_AUTO_CREATE);
  }

  private void onReceiveSamsungAccountTokenLogin() {
    Log.i(TAG, "onReceiveSamsungAccountTokenLogin: ");
    // Runs on the main thread when the token arrives through MyHandler, and asks the server for
    // the account status of Values.accountId.
    retrofitEntity.getAccountStatus(Values.accountId);
  }

  /**
   * Reloads the current page. If the user is signed out, it also reopens account sign-in. Any
   * exception, including one from a null WebView after destroy, is logged.
   */
  public void reloadWebView() {
    Log.i(TAG, "reloadWebView: ");

    try {
      Log.i(TAG, "reloadWebView: " + getWebView().getUrl());
      getWebView().reload();
      boolean hasSignOutRecord =
          (boolean) SharedPreferencesUtils.getParam(this, "signout_record", false);
      Log.i(TAG, "hasSignOutRecord = " + hasSignOutRecord);
      if (hasSignOutRecord) {
        AccountUtil.openSamsungAccount(this);
      }
    } catch (Exception e) {
      Log.e(TAG, "reloadWebView: " + e.getMessage());
    }
  }

  /**
   * Can be called from any thread, such as the Timer thread in showNetWorkAvailableDialog, because
   * the message is handled on mHandler's main thread.
   */
  public void sendUIMessage(int messageId) {
    Message message = Message.obtain();
    message.what = messageId;
    mHandler.sendMessage(message);
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    Log.i(TAG, "onRequestPermissionsResult: ");
    // An empty result array means the request was interrupted. If permissions are still missing,
    // the popup is shown again.
    if ((grantResults.length == 0) && getPermissionUnGranted().size() > 0) {
      onShowPermissionPopup();
      return;
    }

    for (String permission : permissions) {
      Log.d(TAG, "onRequestPermissionsResult: 222 " + permission);
    }

    // Counts as granted only when every result is granted and the battery exemption holds.
    boolean granted = true;
    for (int result : grantResults) {
      Log.d(TAG, "onRequestPermissionsResult: 333 " + result);
      if (result != PackageManager.PERMISSION_GRANTED) {
        granted = false;
        break;
      }
    }

    if (!isIgnoreBatteryOptimize()) {
      granted = false;
    }

    if (!granted) {
      // Rationale is unavailable for both camera and microphone once the user has chosen not to be
      // asked again. In that case the app settings screen opens in a new task before the activity
      // finishes.
      if (!ActivityCompat.shouldShowRequestPermissionRationale(
              this, requiredPermissions.get(0))
          && !ActivityCompat.shouldShowRequestPermissionRationale(
              this, requiredPermissions.get(1))) {
        showToast(PERMISSION_DENIED_DONT_ASK_MSG);

        final Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
      } else {
        showToast(PERMISSION_DENIED_MSG);
      }
      // The activity finishes on every denial path.
      finish();
    } else {
      initPhoneStateListener();
      registerHeadsetPlugReceiver();
      Values.isAllPermissionsGranted.set(true);
      // After a grant, the phone book is synced and the page is told that all permissions are now
      // granted.
      retrofitEntity.syncPhoneBooks();
      CommWithJS.onAllPermissionsGranted(getWebView());
    }
  }

  @Override
  public void onPictureInPictureModeChanged(
      boolean isInPictureInPictureMode, Configuration newConfig) {
    super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);

    Log.i(TAG, "onPictureInPictureModeChanged: " + isInPictureInPictureMode);
    // Kept because onStop checks it alongside isInPictureInPictureMode.
    mIsPictureInPictureMode = isInPictureInPictureMode;
    if (isInPictureInPictureMode) {
      if ((Utils.isFolder() || Utils.isTablet())
          && mOrientationEventListener.canDetectOrientation()) {
        mOrientationEventListener.enable();
      }
    } else {
      // Leaving picture-in-picture restores the WebView, which minimize may have hidden. The
      // orientation listener stops, and the stored orientation resets so the next session reports
      // its first reading.
      mSEPView.setVisibility(View.VISIBLE);
      if (Utils.isFolder() || Utils.isTablet()) {
        mOrientationEventListener.disable();
        mOrientationOfDevice = Configuration.ORIENTATION_UNDEFINED;
      }
    }
  }

  /**
   * Returns null once onDestroy has cleared mSEPView, so static callers must check the result.
   */
  public static WebView getWebView() {
    if (mSEPView != null) {
      return mSEPView.getWebView();
    } else {
      return null;
    }
  }

  public void checkSEPConnection() {
    if (getWebView() != null) {
      CommWithJS.onCheckConnection(getWebView());
    }
  }

  /**
   * The extra tells SEPMediaService whether this was a real missed call: false when a call is
   * accepted, true when it is declined. Any exception from startService is logged instead of
   * thrown.
   */
  private void stopPlayRingtone(boolean isRealMissedCall) {
    Intent intent = new Intent(this, SEPMediaService.class);
    intent.setAction("com.samsung.connectime.action.STOP_RINGTONE");
    intent.putExtra("extra_missed_call", isRealMissedCall);
    try {
      startService(intent);
    } catch (Exception e) {
      Log.e(TAG, "startService error=" + e.getMessage());
    }
  }

  private void registerNetworkChangedCallback() {
    ConnectivityManager cm =
        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    // Passing mHandler delivers the callbacks on the main thread.
    cm.registerDefaultNetworkCallback(mNetworkCallback, mHandler);
  }

  private void unregisterNetworkChangedCallback() {
    ConnectivityManager cm =
        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    cm.unregisterNetworkCallback(mNetworkCallback);
  }

  /**
   * Resolves the link twice. The first success that carries a link runs the runnable, which
   * resolves again and then calls handleUri, so handleUri runs only when both resolutions return a
   * link. Having data also sets disableOnResume.
   */
  private void getDynamicLink(Intent intent, boolean needVerifyHandlerAdded) {
    if (intent != null && intent.getData() != null) {
      Values.disableOnResume = 1;
      Log.i(TAG, "getDynamicLink: " + intent.getData());
      getDeepLink(intent, needVerifyHandlerAdded, () -> {
        getDeepLink(intent, needVerifyHandlerAdded, null);
      });
    } else {
      Log.i(TAG, "intent == null");
    }
  }

  private void getDeepLink(Intent intent, boolean needVerifyHandlerAdded, Runnable runnable) {
    FirebaseDynamicLinks.getInstance()
        .getDynamicLink(intent)
        .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
          @Override
          public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
            Log.i(TAG, "getDynamicLink: onSuccess");
            Uri deepLink = null;
            if (pendingDynamicLinkData != null) {
              deepLink = pendingDynamicLinkData.getLink();
            }
            Log.i(TAG, "getDynamicLink: deepLink = " + deepLink);
            if (deepLink != null) {
              if (runnable != null) {
                runnable.run();
              } else {
                handleUri(deepLink, needVerifyHandlerAdded);
              }
            } else {
              Log.d(TAG, "getDynamicLink: no link found");
            }
          }
        })
        .addOnFailureListener(this, new OnFailureListener() {
          @Override
          public void onFailure(@NonNull Exception e) {
            Log.w(TAG, "getDynamicLink:onFailure", e);
          }
        });
  }

  /**
   * Skipped in picture-in-picture. A new snackbar is built only when none is showing, so repeated
   * calls never stack them. It stays until dismissed, and its Settings action opens the wireless
   * settings screen.
   */
  private void showNoNetworkSnackbar() {
    Log.d(TAG, "showNoNetworkSnackbar: ");
    if (isInPictureInPictureMode()) {
      Log.d(TAG, "isInPictureInPictureMode: ");
      return;
    }

    if (mSnackbar == null || mSnackbar.isShown() == false) {
      mSnackbar = Snackbar.make(findViewById(R.id.frameLayout4),
          getResources().getString(R.string.MAPP_SID_BIZTV_CAAUG_NO_INTERNET_CONNECT),
          Snackbar.LENGTH_INDEFINITE);

      mSnackbar.getView().setBackgroundColor(
          getResources().getColor(R.color.snackbar_bg_color, getTheme()));
      mSnackbar.setActionTextColor(
          getResources().getColor(R.color.snackbar_action_text_color, getTheme()));
      mSnackbar.setTextColor(getResources().getColor(R.color.snackbar_text_color, getTheme()));

      mSnackbar.setAction(getResources().getString(R.string.COM_SID_SETTINGS),
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              Log.i(TAG, "onClick: ");
              Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
              startActivity(intent);
            }
          });
      mSnackbar.show();
    }
  }

  private void hideNoNetworkSnackbar() {
    Log.d(TAG, "hideNoNetworkSnackbar: ");
    if (mSnackbar != null && mSnackbar.isShown()) {
      mSnackbar.dismiss();
      // The reference is cleared so that the next show builds a new snackbar.
      mSnackbar = null;
    }
  }

  private void showNetworkStatus() {
    if (mNetworkAvailable) {
      hideNoNetworkSnackbar();
    } else {
      showNoNetworkSnackbar();
    }
  }

  /**
   * Order matters: camera must stay at index 0 and microphone at index 1 for the rationale check
   * in onRequestPermissionsResult. The version gates must match getPermissionUnGranted.
   */
  private void setRequiredPermissions() {
    requiredPermissions.add(Manifest.permission.CAMERA);
    requiredPermissions.add(Manifest.permission.RECORD_AUDIO);
    requiredPermissions.add(Manifest.permission.READ_CONTACTS);
    requiredPermissions.add(Manifest.permission.READ_PHONE_STATE);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      requiredPermissions.add(Manifest.permission.BLUETOOTH_CONNECT);
    }

    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      requiredPermissions.add(Manifest.permission.POST_NOTIFICATIONS);
    }
  }
  /**
   * Static with a weak reference, so delayed messages such as the 4 s finish or the 1.5 s view
   * restore do not keep a destroyed activity alive. It is built in onCreate on the main thread, so
   * it handles messages there. The dialog cases use the static dialog and need no reference check.
   */
  private static class MyHandler extends Handler {
    private WeakReference<SEPViewerActivity> mWeakReference;

    public MyHandler(SEPViewerActivity sepViewerActivity) {
      mWeakReference = new WeakReference<>(sepViewerActivity);
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
      super.handleMessage(msg);
      Log.d(TAG, "handleMessage:" + msg.what);
      switch (msg.what) {
        // Sent by the 30 s offline timer. It stops the progress bar, shows a toast and finishes
        // the activity 4 s later.
        case MESSAGE_EXIT_APP_NETWORK_ERROR:
          if (mWeakReference.get() != null) {
            mWeakReference.get().timer.cancel();
            networkUnavailableDialog.closeProgressBar();
            mWeakReference.get().showToast(
                mWeakReference.get().getString(R.string.MAPP_SID_BIZTV_CAAUG_NO_INTERNET_CONNECT));
            mWeakReference.get().mHandler.postDelayed(() -> mWeakReference.get().finish(), 4000);
          }
          break;
        case Constant.SHOW_NETWORK_UNAVAILABLE_DIALOG:
          networkUnavailableDialog.setCancelable(false);
          networkUnavailableDialog.show();
          break;
        case Constant.CLOSE_NETWORK_UNAVAILABLE_DIALOG:
          networkUnavailableDialog.dismiss();
          break;
        case Constant.MESSAGE_DO_APP_UPDATE:
          if (mWeakReference.get() != null) {
            mWeakReference.get().doAppUpdate();
          }
          break;
        case Constant.MESSAGE_ON_RECEIVE_SAMSUNG_ACCOUNT_TOKEN_LOGIN:
          if (mWeakReference.get() != null) {
            mWeakReference.get().onReceiveSamsungAccountTokenLogin();
          }
          break;
        case Constant.ADD_FLAG_KEEP_SCREEN_ON:
          if (mWeakReference.get() != null) {
            mWeakReference.get().keepScreenOn(true);
          }
          break;
        case Constant.CLEAR_FLAG_KEEP_SCREEN_ON:
          if (mWeakReference.get() != null) {
            mWeakReference.get().keepScreenOn(false);
          }
          break;
        case Constant.MESSAGE_SHOW_PERMISSION_POPUP:
          if (mWeakReference.get() != null) {
            mWeakReference.get().onShowPermissionPopup();
          }
          break;
        case Constant.MESSAGE_PLAY_RINGTONE_WITHOUT_TIMEOUT:
          if (mWeakReference.get() != null) {
            mWeakReference.get().playRingtone();
          }
          break;
        case Constant.MESSAGE_STOP_RINGTONE:
          if (mWeakReference.get() != null) {
            mWeakReference.get().stopRingtone();
          }
          break;
        case Constant.MESSAGE_START_SCREEN_SHARING:
          if (mWeakReference.get() != null) {
            mWeakReference.get().onStartScreenSharing();
          }
          break;
        case Constant.MESSAGE_STOP_SCREEN_SHARING:
          if (mWeakReference.get() != null) {
            mWeakReference.get().stopScreenCaptureService(true);
          }
          break;
        case Constant.MESSAGE_ADD_TRACK_TO_PEER_CONNECTION:
          if (mWeakReference.get() != null) {
            // Assumes the capture service is bound at this point, since the field is used without
            // a null check.
            mWeakReference.get().mScreenCaptureService.addTrackToPeerConnection();
          }
          break;
        case Constant.MESSAGE_REQUEST_STREAM_CONNECTION_STATE_CHANGE:
          if (mWeakReference.get() != null) {
            // The payload must be a JSON string; see onRequestStreamConnectionStateChange.
            mWeakReference.get().onRequestStreamConnectionStateChange((String) msg.obj);
          }
          break;
        case MESSAGE_SHOW_WEB_VIEW:
          if (mWeakReference.get() != null) {
            mWeakReference.get().setVisibilityOnWebView();
          }
          break;
        // Releases the pre-draw gate set up in onCreate so the first frame can draw.
        case Constant.MESSAGE_START_TO_DRAW:
          if (mWeakReference.get() != null) {
            mWeakReference.get().isStartToDraw = true;
          }
          break;
        case Constant.MESSAGE_SHOW_FILE_CHOOSER:
          if (mWeakReference.get() != null) {
            mWeakReference.get().showFileChooser();
          }
          break;
      }
    }
  }

  /**
   * With fromOnCreate true, the launch URL is loaded once the outcome is known: no update, the
   * dialog dismissed, or the check failed. An update already started by the developer is resumed
   * through doAppUpdate. The result is also stored for doAppUpdate and reported to SEPView.
   */
  private void checkAppUpdateInfo(boolean fromOnCreate) {
    Log.d(TAG, "checkAppUpdateInfo: ");
    final Task<AppUpdateInfo> appUpdateInfoTask = mAppUpdateManager.getAppUpdateInfo();

    appUpdateInfoTask.addOnSuccessListener((AppUpdateInfo appUpdateInfo) -> {
      mAppUpdateInfo = appUpdateInfo;
      boolean isAppUpdateAvailable = false;
      if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
          && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
        isAppUpdateAvailable = true;
      } else if (appUpdateInfo.updateAvailability()
          == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
        doAppUpdate();
      }

      if (mSEPView != null) {
        mSEPView.setAppUpdateAvailable(isAppUpdateAvailable);
      }

      Log.i(TAG, "checkAppUpdateInfo = " + isAppUpdateAvailable);
      if (isAppUpdateAvailable) {
        // Releases the draw gate so the update dialog can appear above the splash.
        isStartToDraw = true;

        View dialogView = LayoutInflater.from(this).inflate(R.layout.app_update_dialog_layout,
            null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so only its buttons close it. Confirm starts the
        // immediate update flow, and cancel finishes the activity.
        alertDialogBuilder.setCancelable(false);
        final AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_round_corners);
        dialog.setCanceledOnTouchOutside(false);
        // The inflated layout replaces the dialog window's content after show, so the title and
        // buttons below come from that layout.
        dialog.getWindow().setContentView(dialogView);

        String appName = getString(R.string.COM_TV_SID_VC_CCAUG_SERVICE_NAME);
        // The format string takes the service name as its single argument.
        String title = String.format(getString(R.string.MAPP_SID_VC_MIX_CDJAN_NEED_TO_BE_UPDATED),
            appName);
        TextView tv = dialogView.findViewById(R.id.app_update_dialog_title);
        tv.setText(title);

        Button confirmButton = dialogView.findViewById(R.id.app_update_confirm);
        Button cancelButton = dialogView.findViewById(R.id.app_update_cancel);
        confirmButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            mAppUpdateHandlerAdded = false;
            doAppUpdate();
          }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Log.i(TAG, "onClick: click cancel button");
            finish();
          }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialogInterface) {
            Log.i(TAG, "onDismiss: ");
            mAppUpdateHandlerAdded = false;
            if (fromOnCreate) {
              loadUrl(launchUrl);
            }
          }
        });
      } else {
        mAppUpdateHandlerAdded = false;
        if (fromOnCreate) {
          loadUrl(launchUrl);
        }
      }
    });

    appUpdateInfoTask.addOnFailureListener(new OnFailureListener() {
      @Override
      public void onFailure(@NonNull Exception e) {
        Log.i(TAG, "onFailure: " + e.getMessage());
        if (fromOnCreate) {
          loadUrl(launchUrl);
        }
      }
    });
  }

  /**
   * Acts only after a successful check has stored mAppUpdateInfo; otherwise nothing happens. The
   * immediate flow starts with Constant.APP_UPDATE_REQUEST_CODE, and a failure to send the intent
   * is logged.
   */
  private void doAppUpdate() {
    if (mAppUpdateManager != null && mAppUpdateInfo != null) {
      Log.d(TAG, "doAppUpdate: ");
      try {
        mAppUpdateManager.startUpdateFlowForResult(mAppUpdateInfo, AppUpdateType.IMMEDIATE,
            this, Constant.APP_UPDATE_REQUEST_CODE);
      } catch (IntentSender.SendIntentException e) {
        Log.e(TAG, "doAppUpdate: " + e.toString());
      }
    }
  }

  /**
   * Adds or clears FLAG_KEEP_SCREEN_ON on this window. It is driven by the ADD_ and
   * CLEAR_FLAG_KEEP_SCREEN_ON messages.
   */
  private void keepScreenOn(boolean flag) {
    if (flag) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }

  /**
   * Offline at launch, it shows the blocking dialog, releases the draw gate and starts the exit
   * countdown. If the network callback sees a network before the countdown ends, it cancels the
   * timer and closes the dialog.
   */
  private void showNetWorkAvailableDialog() {
    boolean isNetworkAvailable = NetworkUtil.checkNetwork(this);

    if (!isNetworkAvailable) {
      sendUIMessage(Constant.SHOW_NETWORK_UNAVAILABLE_DIALOG);
      sendUIMessage(Constant.MESSAGE_START_TO_DRAW);
      TimerTask task = new TimerTask() {
        @Override
        public void run() {
          sendUIMessage(MESSAGE_EXIT_APP_NETWORK_ERROR);
        }
      };
      // 30 * 1000 = 30 000 ms, that is, 30 seconds before MESSAGE_EXIT_APP_NETWORK_ERROR is sent.
      timer.schedule(task, 30 * 1000);
    }
  }

  private void destroyScreenShareToolView() {
    if (mScreenShareToolManager != null) {
      mScreenShareToolManager.destroy();
      mScreenShareToolManager = null;
    }
  }

  /**
   * Maps notification extras to a launch URL and to deferred replies that wait on
   * deviceRegisteredLock. Accepting a join request replies Accept. Declining with a video letter
   * replies Reject and opens the letter, and any other join action only replies Reject. A
   * media-share request prompts the page, and a missed call opens a video letter or the
   * incoming-call view. Accepting, sending a letter or a missed call swaps the home URL for the
   * site root; other cases keep it.
   */
  private StringBuffer handleLaunchURLByIntent(StringBuffer launchUrl, Bundle b) {
    if (Values.isAllPermissionsGranted.get() == false) {
      Log.e(TAG, "handleLaunchURLByIntent: " + PERMISSION_UN_BE_GRANTED);
      return launchUrl;
    }

    String type = b.getString("notificationType");
    if (type == null) {
      return launchUrl;
    }
    if (type.equals("REQUEST_JOIN_MEETING")) {
      String action = b.getString("clickAction");
      if (action.equals("Accept")) {
        stopPlayRingtone(false);
        Log.i(TAG, "prepareLaunchUrl  call is coming ");
        CallUtils.closeNotificationAndWorker(this,
            b.getInt(getResources().getString(R.string.incoming_call_extra_name_notify_Id)),
            (UUID) b.getSerializable("work_Id"));

        // Replaces the whole buffer contents. The caller's buffer is changed in place and also
        // returned.
        launchUrl.replace(0, launchUrl.length(), "https://connectime.net");

        mExecutor.execute(() -> {
          synchronized (deviceRegisteredLock) {
            try {
              Log.i(TAG, "prepareLaunchUrl by call: waiting lock -- deviceRegisteredLock");
              deviceRegisteredLock.wait();
              Log.i(TAG, "prepareLaunchUrl by call: obtain lock -- deviceRegisteredLock");

              retrofitEntity.replyToAccept(b.getString(
                                               getResources().getString(R.string.incoming_call_extra_name_id)),
                  "Accept", b.getString("room_id"),
                  "REQUEST_JOIN_MEETING");
            } catch (InterruptedException e) {
              Log.e(TAG, e.toString());
            }
          }
        });

      } else if (action.equals("declineAndSendVideoLetter")) {
        stopPlayRingtone(true);
        launchUrl.replace(0, launchUrl.length(), "https://connectime.net");
        mExecutor.execute(() -> {
          synchronized (deviceRegisteredLock) {
            try {
              Log.i(TAG, "prepareLaunchUrl by call: waiting lock -- deviceRegisteredLock");
              deviceRegisteredLock.wait();
              Log.i(TAG, "prepareLaunchUrl by call: obtain lock -- deviceRegisteredLock");

              retrofitEntity.replyToReject(b.getString(
                                               getResources().getString(R.string.incoming_call_extra_name_id)),
                  "Reject");
              getWebView().post(() -> {
                CommWithJS.handleSendVideoLetter(getWebView(),
                    b.getString("senderId"),
                    b.getString("caller_name"));
              });
            } catch (InterruptedException e) {
              Log.e(TAG, e.toString());
            }
          }
        });

      } else {
        stopPlayRingtone(true);
        mExecutor.execute(() -> {
          synchronized (deviceRegisteredLock) {
            try {
              Log.i(TAG, "prepareLaunchUrl by call: waiting lock -- deviceRegisteredLock");
              deviceRegisteredLock.wait();
              Log.i(TAG, "prepareLaunchUrl by call: obtain lock -- deviceRegisteredLock");

              retrofitEntity.replyToReject(b.getString(
                                               getResources().getString(R.string.incoming_call_extra_name_id)),
                  "Reject");
            } catch (InterruptedException e) {
              Log.e(TAG, e.toString());
            }
          }
        });
      }

    } else if (type.equals("REQUEST_MEDIA_SHARING")) {
      Log.i(TAG, "REQUEST_MEDIA_SHARINGis coming ");
      CallUtils.closeNotificationAndWorker(this,
          b.getInt(getResources().getString(R.string.incoming_call_extra_name_notify_Id)),
          (UUID) b.getSerializable("work_Id"));
      mExecutor.execute(() -> {
        synchronized (deviceRegisteredLock) {
          try {
            Log.i(TAG, "prepareLaunchUrl by call: waiting lock -- deviceRegisteredLock");
            deviceRegisteredLock.wait();
            Log.i(TAG, "prepareLaunchUrl by call: obtain lock -- deviceRegisteredLock");
            // These fields are written here on an executor thread and read later on the main
            // thread, when the projection result arrives.
            REQUEST_MEDIA_SHARING_MEETING_ID = b.getString("room_id");
            isRequestOfScreenShare = true;
            isRequestOfScreenShare_id = b.getString("id");
            getWebView().post(() -> {
              CommWithJS.handleRequestOfMediaShare(
                  getWebView(), REQUEST_MEDIA_SHARING_MEETING_ID, b.getString("message", ""));
            });
          } catch (InterruptedException e) {
            Log.e(TAG, e.toString());
          }
        }
      });
    }
    // A separate if, but the type values differ, so at most one branch runs for a given
    // notification.
    if (type.equals("MISSED_CALL")) {
      String action = b.getString("clickAction");
      CallUtils.closeNotificationByNotifyId(this, b.getInt("notifyId"));
      if (action.equals("send_video_letter")) {
        launchUrl.replace(0, launchUrl.length(), "https://connectime.net");
        mExecutor.execute(() -> {
          synchronized (deviceRegisteredLock) {
            try {
              Log.i(TAG, "prepareLaunchUrl by call: waiting lock -- deviceRegisteredLock");
              deviceRegisteredLock.wait();
              Log.i(TAG, "prepareLaunchUrl by call: obtain lock -- deviceRegisteredLock");

              getWebView().post(() -> {
                CommWithJS.handleSendVideoLetter(getWebView(),
                    b.getString("senderId"),
                    b.getString("caller_name"));
              });

            } catch (InterruptedException e) {
              Log.e(TAG, e.toString());
            }
          }
        });
      } else {
        launchUrl.replace(0, launchUrl.length(), "https://connectime.net");
        mExecutor.execute(() -> {
          synchronized (deviceRegisteredLock) {
            try {
              Log.i(TAG, "prepareLaunchUrl by call: waiting lock -- deviceRegisteredLock");
              deviceRegisteredLock.wait();
              Log.i(TAG, "prepareLaunchUrl by call: obtain lock -- deviceRegisteredLock");

              getWebView().post(() -> {
                CommWithJS.dealWithIncomingCall(getWebView(),
                    b.getString("senderId"),
                    b.getString("caller_name"),
                    b.getString("caller_avatar"),
                    b.getString("caller_deviceId"));
              });

            } catch (InterruptedException e) {
              Log.e(TAG, e.toString());
            }
          }
        });
      }
    }
    return launchUrl;
  }

  /**
   * Same notification mapping as handleLaunchURLByIntent, but it runs immediately on the main
   * thread without waiting on deviceRegisteredLock. A media-share request acts only on Accept, and
   * a missed call also accepts "switch_to_new_call".
   */
  private void handleActionByNewIntent(Bundle extras) {
    if (Values.isAllPermissionsGranted.get() == false) {
      Log.e(TAG, "handleActionByNewIntent: " + PERMISSION_UN_BE_GRANTED);
      return;
    }

    String clickAction = extras.getString("clickAction");
    String notificationType = extras.getString("notificationType");
    if (notificationType == null) {
      return;
    }
    if (notificationType.equals("REQUEST_JOIN_MEETING")) {
      try {
        if (clickAction.equals("Accept")) {
          stopPlayRingtone(false);
          CallUtils.closeNotificationAndWorker(this,
              extras.getInt(getResources().getString(R.string.incoming_call_extra_name_notify_Id)),
              (UUID) extras.getSerializable("work_Id"));
          retrofitEntity.replyToAccept(extras.getString(getResources().getString(
                                           R.string.incoming_call_extra_name_id)),
              "Accept", extras.getString("room_id"),
              "REQUEST_JOIN_MEETING");
        } else if (clickAction.equals("declineAndSendVideoLetter")) {
          stopPlayRingtone(true);
          retrofitEntity.replyToReject(extras.getString(getResources().getString(
                                           R.string.incoming_call_extra_name_id)),
              "Reject");
          CommWithJS.handleSendVideoLetter(getWebView(),
              extras.getString("senderId"),
              extras.getString("caller_name"));
        } else {
          stopPlayRingtone(true);
          retrofitEntity.replyToReject(extras.getString(getResources().getString(
                                           R.string.incoming_call_extra_name_id)),
              "Reject");
        }
      } catch (Resources.NotFoundException ne) {
        Log.e(TAG, ne.toString());
      }
    } else if (notificationType.equals("REQUEST_MEDIA_SHARING")) {
      REQUEST_MEDIA_SHARING_MEETING_ID = extras.getString("room_id");
      if (clickAction.equals("Accept")) {
        isRequestOfScreenShare = true;
        isRequestOfScreenShare_id = extras.getString("id");

        CallUtils.closeNotificationAndWorker(this,
            extras.getInt(getResources().getString(R.string.incoming_call_extra_name_notify_Id)),
            (UUID) extras.getSerializable("work_Id"));

        CommWithJS.handleRequestOfMediaShare(getWebView(), REQUEST_MEDIA_SHARING_MEETING_ID,
            extras.getString("message", ""));
      }
    }
    if (notificationType.equals("MISSED_CALL")) {
      CallUtils.closeNotificationByNotifyId(this, extras.getInt("notifyId"));

      if (clickAction.equals("send_video_letter")) {
        CommWithJS.handleSendVideoLetter(getWebView(),
            extras.getString("senderId"),
            extras.getString("caller_name"));
      } else if (clickAction.equals("switch_to_new_call")) {
        CommWithJS.handleSwitchNewCall(getWebView(),
            extras.getString("senderId"),
            extras.getString("caller_name"),
            extras.getString("caller_avatar"),
            extras.getString("caller_deviceId"));
      } else {
        CommWithJS.dealWithIncomingCall(getWebView(),
            extras.getString("senderId"),
            extras.getString("caller_name"),
            extras.getString("caller_avatar"),
            extras.getString("caller_deviceId"));
      }
    }
  }

  /**
   * Starts SEPMediaService with the WITHOUT_TIMEOUT action. A startService failure is logged.
   */
  private void playRingtone() {
    Log.i(TAG, "playRingtone");
    Intent intent = new Intent(this, SEPMediaService.class);
    intent.setAction("com.samsung.connectime.action.WITHOUT_TIMEOUT");
    try {
      startService(intent);
    } catch (Exception e) {
      Log.e(TAG, "startService error=" + e.getMessage());
    }
  }

  /**
   * Sends the stop action without the missed-call extra. It is also called from onDestroy so that
   * no ringtone outlives the activity.
   */
  private void stopRingtone() {
    Log.i(TAG, "stopRingtone");
    Intent intent = new Intent(this, SEPMediaService.class);
    intent.setAction("com.samsung.connectime.action.STOP_RINGTONE");
    try {
      startService(intent);
    } catch (Exception e) {
      Log.e(TAG, "startService error=" + e.getMessage());
    }
  }

  /**
   * If a Bluetooth headset is already connected, the call audio is sent to the headset over SCO
   * instead of the speaker.
   */
  private void handleHeadsetWorking() {
    Log.i(TAG, "handleHeadsetWorking: ");
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    int headsetState = adapter.getProfileConnectionState(BluetoothHeadset.HEADSET);
    if (headsetState == BluetoothProfile.STATE_CONNECTED) { // 外接耳机正常连接
      Log.i(TAG, "handleHeadsetWorking: headset has been connected.");
      audioManager.setSpeakerphoneOn(false); // 关闭手机扬声器
      audioManager.startBluetoothSco(); // 开启蓝牙耳机
    }
  }

  private void registerHeadsetPlugReceiver() {
    Log.i(TAG, "registerHeadsetPlugReceiver: ");
    // Registered only after permissions are granted. It is then checked against the current
    // headset state, because the broadcasts report only later changes.
    mHeadsetPlugReceiver = new HeadsetPlugReceiver(mSEPView);
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
    intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
    registerReceiver(mHeadsetPlugReceiver, intentFilter);
    handleHeadsetWorking();
  }

  /**
   * Screen on, screen off and unlock broadcasts go to ScreenStateReceiver. The receiver is
   * unregistered in onDestroy.
   */
  private void registerScreenReceiver() {
    mSreenStateReceiver = new ScreenStateReceiver();
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_SCREEN_ON);
    filter.addAction(Intent.ACTION_SCREEN_OFF);
    filter.addAction(Intent.ACTION_USER_PRESENT);
    registerReceiver(mSreenStateReceiver, filter);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    Log.i(TAG, "onWindowFocusChanged: ");
    // Android lets only the focused app read the clipboard, so the read waits for focus and
    // happens once per start. The non-short-circuit & gives the same result here, because both
    // operands are plain booleans.
    if (hasFocus & hadStartedBeforeResume) {
      hadStartedBeforeResume = false;
      String primaryClip = ClipboardUtil.getText(this);
      Log.i(TAG, "onWindowFocusChanged: primary clip=" + primaryClip);
      if (primaryClip != null) {
        CommWithJS.onGetFirstClipboard(getWebView(), primaryClip);
      }
    }
  }

  /**
   * Shared by every minimize call. The aspect ratio set there stays on this builder between calls.
   */
  private final PictureInPictureParams.Builder mPictureInPictureParamsBuilder =
      new PictureInPictureParams.Builder();

  /**
   * When the service connects, the instance is stored and its stream-state events are forwarded to
   * the page.
   */
  private final ServiceConnection mScreenCaptureServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      Log.i(TAG, "onServiceConnected: ");
      final ScreenCaptureService.LocalBinder b =
          (ScreenCaptureService.LocalBinder) iBinder;
      mScreenCaptureService = b.getService();
      mScreenCaptureService.setStreamConnectionStateChangeListener(
          new ScreenCaptureService.StreamConnectionStateChangeListener() {
            @Override
            public void onStreamConnectionStateChange(JSONObject data) {
              handleScreenCaptureStreamConnectionStateChange(data);
              Log.i(TAG, "onStreamConnectionStateChange: ");
            }
          });
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      Log.i(TAG, "onServiceDisconnected: ");
      // Called when the service process dies unexpectedly. Clearing the field makes
      // stopScreenCaptureService skip the unbind.
      mScreenCaptureService = null;
    }

    private void handleScreenCaptureStreamConnectionStateChange(JSONObject data) {
      try {
        Log.i(TAG, "handleScreenCaptureStreamConnectionStateChange: " + data.getString("name"));
        SEPViewerActivity.this.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // The JSON object's text is inserted as the argument of a JavaScript call. For
            // example, {"name":"connected"} becomes
            // ScreenCapture.onStreamConnectionStateChange({"name":"connected"}), and it runs on
            // the UI thread through loadUrl.
            SEPViewerActivity.this.loadUrl(String.format(
                "javascript:ScreenCapture.onStreamConnectionStateChange(%s)", data));
          }
        });
      } catch (Exception e) {
        Log.e(TAG, "handleScreenCaptureStreamConnectionStateChange: " + e);
      }
    }
  };
}
