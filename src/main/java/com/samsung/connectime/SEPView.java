/*
 * Hosts one WebView that runs the app's web interface and links it to native code. Construction
 * configures the WebView, installs a client that reacts to finished pages and serves intercepted
 * file and asset URLs, and exposes WebAppInterface to scripts as "android". Calls from the page
 * arrive on the bridge thread and are passed on to mHandler, to a single-thread executor, or to
 * the host's UIHandler as Message codes. Calls to the page run scripts through
 * loadUrl("javascript:..."). Shared state includes activity, isConferenceActive and static Values
 * fields. setUIHandler must come before the first finished page, and loadUrl(Activity, String)
 * before any bridge call that uses activity.
 */
package com.samsung.connectime;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.gson.Gson;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.samsung.connectime.app.SEPViewerActivity;
import com.samsung.connectime.app.SamsungAccountHelper;
import com.samsung.connectime.app.bean.rest.request.RestTokenRequest;
import com.samsung.connectime.app.camera.MyCameraX;
import com.samsung.connectime.app.eventbus.MainEventBus;
import com.samsung.connectime.app.eventbus.event.ScreenShareConfigurationChangedEvent;
import com.samsung.connectime.app.eventbus.event.WebRouterChangeEvent;
import com.samsung.connectime.app.fcm.VCFirebaseMessagingService;
import com.samsung.connectime.app.service.RetrofitEntity;
import com.samsung.connectime.app.service.SEPIncallForegroundService;
import com.samsung.connectime.app.utils.AccountUtil;
import com.samsung.connectime.app.utils.ClipboardUtil;
import com.samsung.connectime.app.utils.CommWithJS;
import com.samsung.connectime.app.utils.Constant;
import com.samsung.connectime.app.utils.SharedPreferencesUtils;
import com.samsung.connectime.app.utils.Utils;
import com.samsung.connectime.app.utils.Values;
import com.samsung.connectime.app.utils.savefiles.SaveUtils;
import com.samsung.internal.sepsdk.ISEPServiceCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint warning is suppressed because JavaScript has to be enabled for the page to reach the
 * "android" bridge object.
 */
@SuppressLint("SetJavaScriptEnabled")
public class SEPView extends LinearLayout {
    private static final String TAG = SEPView.class.getSimpleName();
    /**
     * Any request URL containing this prefix is answered from a file on disk. The prefix is
     * removed and the remainder is parsed as a path, so the page must put an absolute path after
     * it. For example, the prefix followed by "/a/files/v.mp4?t=1" gives the path
     * "/a/files/v.mp4", because getPath drops the query.
     */
    public static final String INTERCEPT_KEY = "https://ctnativeapi/";
    /**
     * Honoured only while Constant.isWebSourceInLocal is set. The remainder after the prefix is
     * opened as an asset path. The page learns this prefix from getInterceptKeyAsset, so both
     * sides build and match the same string.
     */
    public static final String INTERCEPT_KEY_ASSET = "https://android_asset/";
    /**
     * ENCODING, REASON_PHRASE and STATUS_CODE are applied to every response built in
     * shouldInterceptRequest, whatever the file type.
     */
    public static final String ENCODING = "UTF-8";
    public static final String REASON_PHRASE = "OK";
    public static final int STATUS_CODE = 200;
    /**
     * A page permission request is granted only if every resource it asks for is in this list. For
     * example, audio plus video capture is granted, but audio plus any third resource is not
     * granted at all.
     */
    private static final List<String> mPermissionAllowList = Arrays.asList(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    private WebView mWebView;
    /**
     * Starts empty, so the first configuration change that reports any non-empty display type is
     * passed on to the page. initConfiguration also writes it.
     */
    private String mDisplayType = "";
    private String mScreenStatus = "Empty";
    /**
     * Set by the host through setOrientationOfDevice. The page reads it through
     * getOrientationOfDevice, and it is pushed to the page in picture-in-picture on foldables and
     * tablets.
     */
    private int mOrientationOfDevice = Configuration.ORIENTATION_PORTRAIT;
    Gson gson = new Gson();
    private Context mContext;
    /**
     * A single thread runs camera, token and download-start tasks one at a time, in the order the
     * page asked for them. This lets a close queued after an open see the camera the open created.
     */
    private ExecutorService mSingleThreadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Passed to SaveUtils for the download itself. Both executors are shut down in destroy.
     */
    private ExecutorService downloadThread = Executors.newSingleThreadExecutor();
    /**
     * Created by openCameraX and set to null by closeCameraX together with myCameraX.
     * stopRecording and closeCameraX act only while both are non-null.
     */
    private LifecycleRegistry mLifecycleRegistry;
    private AudioManager mAudioManager;
    private MyCameraX myCameraX;
    /**
     * Makes Utils.handleInstallReferrer run only for the first page that finishes in this view,
     * not on every navigation.
     */
    private boolean onceGetInstallReferrer = false;

    private final WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Takes focus on every page start so hardware keys reach the WebView subclass's
            // onKeyDown, which handles back and volume-down.
            view.requestFocus();
            Log.d(TAG, "onPageStarted " + url);
        }

        @Override
        public void onPageFinished(WebView view, String curUrl) {
            super.onPageFinished(view, curUrl);
            // Every finished page, including in-page hash route changes that WebView reports as
            // page finishes, is broadcast on the default EventBus with its URL.
            EventBus.getDefault().post(new WebRouterChangeEvent(curUrl));
            Log.i(TAG, String.format("[%s] onPageFinished: %s", Utils.getAppVersionName(mContext), curUrl));
            // The last finished URL becomes the reference host for shouldOverrideUrlLoading. It is
            // updated on every page, so the host check follows the current page.
            Values.curUrl = curUrl;
            if (!onceGetInstallReferrer) {
                onceGetInstallReferrer = true;
                Utils.handleInstallReferrer(mContext, mWebView);
            }
            sendUIMessage(Constant.MESSAGE_START_TO_DRAW);

            Intent intent = new Intent(mContext, SEPIncallForegroundService.class);
            // Hash-routed pages other than Home get a transparent background so native content
            // behind the WebView shows through. For example, "...#/Incall" is transparent, while
            // "...#/HomeX" or a URL without "#/" is white, because the checks are plain substring
            // matches.
            if (curUrl.contains("#/") && !curUrl.contains("Home")) {
                mWebView.setBackgroundColor(Color.TRANSPARENT);
            } else {
                mWebView.setBackgroundColor(getResources().getColor(R.color.web_white));
            }
            // In-call and screen-share pages start the foreground service and ask the host to keep
            // the screen on. Any other page stops that same service and clears the flag. If screen
            // capture mode is still set, it also sends SEPViewerActivity an intent to stop screen
            // sharing, so leaving the call page ends the share.
            if (curUrl.contains("Incall") || curUrl.contains("InScreenShare")) {
                intent.setAction("foreground_action_start");
                mContext.startForegroundService(intent);
                sendUIMessage(Constant.ADD_FLAG_KEEP_SCREEN_ON);
            } else {
                mContext.stopService(intent);
                sendUIMessage(Constant.CLEAR_FLAG_KEEP_SCREEN_ON);
                if (Values.isScreenCaptureMode) {
                    Log.i(TAG, "onPageFinished: Values.isScreenCaptureMode");
                    Intent stopIntent = new Intent(mContext, SEPViewerActivity.class);
                    stopIntent.setAction("foreground_action_stop_screen_sharing");
                    mContext.startActivity(stopIntent);
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Log.e(TAG, "onReceivedError " + error.getDescription() + " , " + error.getErrorCode());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The bridge is for the app's own page: a page of another origin opens in the browser instead
            String pageHost = Values.curUrl == null ? null : Uri.parse(Values.curUrl).getHost();
            // Only main-frame navigations are checked, so subframe loads always stay in the
            // WebView. While Values.curUrl is null, before any page has finished, every navigation
            // stays as well. A main-frame link from host A while the page is on host B is sent to
            // an external viewer.
            if (request.isForMainFrame() && pageHost != null && !pageHost.equals(request.getUrl().getHost())) {
                try {
                    // FLAG_ACTIVITY_NEW_TASK lets the intent start even if mContext is not an
                    // Activity. The method returns true whether or not an app handled the link, so
                    // the WebView itself never loads the other origin's page.
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "shouldOverrideUrlLoading: " + e);
                }
                return true;
            }
            // Returning false lets the WebView load same-host URLs itself.
            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, final WebResourceRequest request) {
            // WebView calls this on a background thread, not the UI thread, so only
            // thread-independent calls such as file and asset access are made here.
            String url = request.getUrl().toString();
            if (url.contains(INTERCEPT_KEY)) {
                try {
                    // The prefix is removed with a plain replace, so every occurrence in the URL
                    // is stripped, not just a leading one.
                    String path = Uri.parse(url.replace(INTERCEPT_KEY, "")).getPath();
                    // Only the app's own external files, such as the recorded video letter, are served
                    File file = new File(path).getCanonicalFile();
                    File filesDir = mContext.getExternalFilesDir(null);
                    // Both sides are canonical, so ".." segments and symbolic links are resolved
                    // before the comparison. The trailing separator stops a sibling such as
                    // ".../files2" from matching ".../files". For example, ".../files/../x"
                    // resolves outside and is rejected. Storage being unavailable makes
                    // getExternalFilesDir return null, which is rejected too.
                    if (filesDir == null || !file.getPath().startsWith(filesDir.getCanonicalPath() + File.separator)) {
                        // A FileNotFoundException is an IOException, so the catch below logs it
                        // and the request falls through to the default handling.
                        throw new FileNotFoundException(path + " is not one of the app's files");
                    }
                    // The MIME type comes from the extension. For example, "v.mp4" gives "mp4" and
                    // then "video/mp4", while an unknown extension gives a null type.
                    String extension = MimeTypeMap.getFileExtensionFromUrl(path);
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    String type = mime.getMimeTypeFromExtension(extension);
                    // The open stream is handed to the response for the WebView to read; nothing
                    // in this method closes it.
                    InputStream inputStream = new FileInputStream(file);
                    Map<String, String> headers = new HashMap<>();
                    // The wildcard origin header lets page scripts read these responses through
                    // fetch or XHR, even though the intercept host differs from the page's own
                    // origin.
                    headers.put("Access-Control-Allow-Origin", "*");
                    return new WebResourceResponse(type, ENCODING, STATUS_CODE, REASON_PHRASE, headers, inputStream);
                } catch (IOException e) {
                    Log.e(TAG, "shouldInterceptRequest: ", e);
                }
            } else if (Constant.isWebSourceInLocal && url.contains(INTERCEPT_KEY_ASSET)) {
                try {
                    // The remainder is an asset-relative path. For example, the prefix followed by
                    // "web/index.html" opens the asset "web/index.html". Any exception, such as a
                    // missing asset, is logged and falls through.
                    String path = url.replace(INTERCEPT_KEY_ASSET, "");
                    Log.i(TAG, "shouldInterceptRequest: path=" + path);
                    String extension = MimeTypeMap.getFileExtensionFromUrl(path);
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    String type = mime.getMimeTypeFromExtension(extension);
                    InputStream inputStream = mContext.getAssets().open(path);
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Access-Control-Allow-Origin", "*");
                    return new WebResourceResponse(type, ENCODING, STATUS_CODE, REASON_PHRASE, headers, inputStream);
                } catch (Exception e) {
                    Log.e(TAG, "shouldInterceptRequest: ", e);
                }
            }
            // Reached for URLs that match neither prefix and for failed lookups. The default
            // result lets the WebView fetch the resource normally.
            return super.shouldInterceptRequest(view, request);
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            Log.e(TAG, "onReceivedHttpError " + errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.e(TAG, "onReceivedSslError bypassing " + error.getPrimaryError() + " ## " + error.getUrl());
            // Every SSL error cancels the load, whatever its type. The log line records the error
            // code and URL.
            handler.cancel();
        }
    };

    /**
     * Keyed by the caller's key, so registering again with the same key replaces the earlier
     * callback. Bridge events go only to the first key in HashMap iteration order, which is not
     * registration order, so with several entries the receiver is not chosen by when it was added.
     */
    private Map<String, ISEPServiceCallback> mCallbacks = new HashMap<>();

    /**
     * Bound to the main looper. Bridge methods run on a separate thread, so they post work that
     * touches the WebView or remote callbacks through this handler.
     */
    private Handler mHandler;
    /**
     * Supplied by the host. sendUIMessage uses it without a null check, so it must be set before
     * any page finishes or any bridge method sends a message.
     */
    private Handler UIHandler;
    /**
     * Becomes true when the page calls onConferenceConnected; this class never sets it back to
     * false. Until then, sendContent and the share-activity methods silently drop their calls.
     */
    private boolean isConferenceActive;
    private MainEventBus mEventBus;
    /**
     * Null until loadUrl(Activity, String) runs. Camera, orientation, share-link, first-run and
     * front-moving bridge methods dereference it.
     */
    private Activity activity;
    /**
     * Set by the host. It decides both what getAppUpdateAvailable tells the page and whether
     * doAppUpdate does anything.
     */
    private boolean mAppUpdateAvailable;
    /**
     * Set to true after the share chooser opens, and cleared by setWebViewActivityToFront.
     * Together with an "onPause" lifecycle, it lets exitPictureInPictureMode bring the main
     * activity back.
     */
    private boolean mChooserActivityStarted;

    public SEPView(Context context) {
        super(context);
        init(context);
    }

    public SEPView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * mContext and mHandler must be assigned before initWebView. That call creates
     * WebAppInterface, whose field initializer and constructor read mContext.
     */
    private void init(Context context) {
        mContext = context;
        mHandler = new Handler(mContext.getMainLooper());
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        addWebView(context);
        initWebView();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The page is told about a new display type only when it differs from the last one sent.
        // Orientation is re-applied then, except on in-call pages, where the page keeps its
        // current orientation.
        String curType = Utils.getDisplayType(newConfig);
        if (!mDisplayType.equals(curType)) {
            mDisplayType = curType;
            if (mWebView != null) {
                CommWithJS.onConfigurationChanged(mWebView, curType);
                // getUrl is null before anything has loaded, so the null check comes before the
                // substring test.
                if (mWebView.getUrl() != null && !mWebView.getUrl().contains("Incall")) {
                    Utils.setScreenOrientation(activity);
                }
            }
        }
        Log.d(TAG, "onConfigurationChanged: ");
        // Posted on every configuration change, even when the display type is unchanged, with the
        // current window width, height and orientation.
        EventBus.getDefault().post(new ScreenShareConfigurationChangedEvent(Utils.getWindowWidth(mContext), Utils.getWindowHeight(mContext), Utils.getOrientation(mContext)));

        // The check is strictly greater than R, so this runs only from API 31 on. It pushes the
        // stored orientation to the page while a foldable or tablet is in picture-in-picture.
        if (Build.VERSION.SDK_INT  > Build.VERSION_CODES.R) {
            if ((Utils.isFolder() || Utils.isTablet()) && (activity != null && activity.isInPictureInPictureMode() && mWebView != null)) {
                Log.i(TAG, "toSetVideoHeight mOrientationOfDevice: " + mOrientationOfDevice);
                CommWithJS.onOrientationChanged(mWebView, mOrientationOfDevice);
            }
        }
    }

    public void setUIHandler(Handler handler) {
        UIHandler = handler;
    }

    public void setEventBus(MainEventBus bus) {
        mEventBus = bus;
    }

    public void setOrientationOfDevice(int orientation) {
        this.mOrientationOfDevice = orientation;
    }

    private void addWebView(Context context) {
        // An anonymous WebView subclass, so back and volume-down keys can be handled before the
        // WebView's own key processing.
        mWebView = new WebView(context) {
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                View focus = this.findFocus();
                Log.d(TAG, "focus: " + focus);
                // Back never walks WebView history. The page receives
                // javascript:jsInterface({"actionType":"onKeyDownBack"}) and decides what to do.
                // Returning true consumes the key, so the default back handling does not run.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    JSONObject actionJSON = new JSONObject();
                    try{
                        actionJSON.put("actionType", "onKeyDownBack");
                        mWebView.loadUrl(String.format("javascript:jsInterface(%s)", actionJSON));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    Log.d(TAG, "this.getUrl(): " + getUrl());
                    if (getUrl() != null && getUrl().contains("Incall")) {
                        int volumeValue = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        Log.d(TAG, "volumeValue: " + volumeValue);
                        if ((volumeValue-1) == mAudioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC)) {
                            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeValue, AudioManager.FLAG_SHOW_UI);
                            return true;
                        }
                    }
                }
                return super.onKeyDown(keyCode, event);
            }

            @Override
            protected void onWindowVisibilityChanged(int visibility) {
                Log.i(TAG, "mWebView onWindowVisibilityChanged: visibility=" + visibility);
                // The WebView is told about VISIBLE and INVISIBLE window changes but not GONE.
                if (visibility != GONE) {
                    super.onWindowVisibilityChanged(visibility);
                }
            }
        };
        // The WebView fills the layout, and it is the only child this class adds.
        addView(mWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public WebView getWebView() {
        return mWebView;
    }

    /**
     * Only the WebView's visibility changes. super is not called, so the SEPView itself keeps its
     * own visibility and its place in the layout.
     */
    @Override
    public void setVisibility(int visibility) {
        mWebView.setVisibility(visibility);
    }

    /**
     * Stores the activity used by bridge methods before starting the load, so it is in place by
     * the time the page can call them.
     */
    public void loadUrl(Activity activity, String url) {
        this.activity = activity;
        mWebView.loadUrl(url);
    }

    public void clear() {
        if (mWebView != null) {
            // true also deletes the disk cache files, not only the in-memory cache.
            mWebView.clearCache(true);
        }

        // clear Cookie
        CookieManager.getInstance().removeSessionCookies(null);
    }

    public void destroy() {
        // After shutdown, tasks already queued still run, but later execute calls are rejected
        // with RejectedExecutionException. Bridge calls arriving after destroy can therefore no
        // longer queue work.
        mWebView.destroy();
        mSingleThreadExecutor.shutdown();
        downloadThread.shutdown();
    }

    public void sendUIMessage(int message) {
        // Message.obtain reuses a pooled message. Only what is set, and the host's handler
        // interprets the code.
        Message msg = Message.obtain();
        msg.what = message;
        UIHandler.sendMessage(msg);
    }

    public String getUrl() {
        return mWebView.getUrl();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void initWebView() {
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setNetworkAvailable(true);
        // JavaScript must be on for the bridge. Multiple-window support sends window.open calls
        // through onCreateWindow instead of the current page.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // LOAD_NO_CACHE makes every load come from the network, so the web UI is always the latest
        // deployed version.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        // Mixed content is never allowed, so an https page cannot load http subresources.
        mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Lets call audio and video start playing without a tap first.
        mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Consumes every long press, so the WebView's text-selection and context handling never
        // starts.
        mWebView.setOnLongClickListener(v -> true);
        // Exposed to page scripts as window.android. Only methods annotated with
        // @JavascriptInterface are callable from scripts.
        mWebView.addJavascriptInterface(new WebAppInterface(), "android");
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                String[] permissions = request.getResources();
                Log.d(TAG, "onPermissionRequest : " + Arrays.toString(permissions));
                // containsAll on an empty request is true, so a request with no resources is
                // "granted" with an empty array. Partially listed requests are only logged.
                if (mPermissionAllowList.containsAll(Arrays.asList(permissions))) {
                    request.grant(request.getResources());
                } else {
                    Log.e(TAG, "onPermissionRequest: not contain all permission");
                }
            }

            // A popup becomes a child WebView stacked inside mWebView. It gets JavaScript,
            // multiple windows and DOM storage, but no bridge, no request interception and no host
            // check.
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                final WebView newWebView = new WebView(getContext()) {
                    @Override
                    public boolean onKeyDown(int keyCode, KeyEvent event) {
                        View focus = this.findFocus();
                        Log.d(TAG, "focus: " + focus);
                        // Back walks the popup's own history first. With no history left, back
                        // closes the popup through its chrome client, which removes and destroys
                        // it.
                        if (keyCode == KeyEvent.KEYCODE_BACK && this.canGoBack()) {
                            this.goBack();
                            return true;
                        } else if (keyCode == KeyEvent.KEYCODE_BACK && !this.canGoBack()) {
                            getWebChromeClient().onCloseWindow(this);
                            return true;
                        }
                        return super.onKeyDown(keyCode, event);
                    }
                };
                newWebView.getSettings().setJavaScriptEnabled(true);
                newWebView.getSettings().setSupportMultipleWindows(true);
                newWebView.getSettings().setDomStorageEnabled(true);
                newWebView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                mWebView.addView(newWebView);
                // The transport has to receive the new WebView before sendToTarget, so the pending
                // window.open load goes into this child.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        view.requestFocus();
                        Log.d(TAG, "onPageStarted " + url);
                    }
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        Log.d(TAG, "onPageFinished " + url);
                    }
                });
                newWebView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onPermissionRequest(final PermissionRequest request) {
                        String[] permissions = request.getResources();
                        Log.d(TAG, "onPermissionRequest : " + Arrays.toString(permissions));
                        if (mPermissionAllowList.containsAll(Arrays.asList(permissions))) {
                            request.grant(request.getResources());
                        } else {
                            Log.e(TAG, "onPermissionRequest: not contain all permission");
                        }
                    }
                    @Override
                    public void onCloseWindow(WebView view) {
                        super.onCloseWindow(view);
                        if (newWebView != null) {
                            mWebView.removeView(newWebView);
                            newWebView.destroy();
                        }
                    }
                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        super.onProgressChanged(view, newProgress);
                    }
                });
                // Returning true tells the WebView a new window was supplied through the
                // transport.
                return true;

            }
            @Override
            public void onCloseWindow(WebView view) {
                super.onCloseWindow(view);
            }
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // The callback is stored for the host to complete after the chooser finishes.
                // Returning true claims responsibility for invoking it.
                Values.filePathCallback = filePathCallback;
                sendUIMessage(Constant.MESSAGE_SHOW_FILE_CHOOSER);
                return true;
            }
        });
    }

    public void registerCallback(String key, ISEPServiceCallback sepExtendedServiceCallback) {
        mCallbacks.put(key,sepExtendedServiceCallback);
    }

    public void sendContent(String contentMimeType, String contentDescription, String contentPath) {
        mHandler.post(() -> {
            if (isConferenceActive) {
                Log.d(TAG, "sendContent");
                // JSONObject.quote turns each argument into an escaped JavaScript string literal;
                // for example, a"b becomes "a\"b". The conference flag is checked when the posted
                // task runs, not when sendContent is called.
                mWebView.loadUrl("javascript:sendContent(" + JSONObject.quote(contentDescription) + "," + JSONObject.quote(contentPath) + ")");
            }
        });
    }

    public boolean isConferenceActive() throws RemoteException {
        return isConferenceActive;
    }

    public void startShareActivity(final String id, final String url, final String name, final String extraData) {
        Log.d(TAG, "startShareActivity : " + isConferenceActive);
        // The log reads the flag on the calling thread. The posted task checks it again on the
        // main thread before injecting the script.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isConferenceActive) {
                    mWebView.loadUrl("javascript:startShareActivity(" + JSONObject.quote(id) + "," + JSONObject.quote(url) + "," + JSONObject.quote(name) + "," + JSONObject.quote(extraData) + ")");
                }
            }
        });
    }

    public void updateShareActivity(final String share_id, final String activity_url, String activity_extra_param, String metadata) {
        // Same pattern as startShareActivity: the arguments are quoted, the call is dropped while
        // no conference is active, and the script runs on the main thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "updateShareActivity : " + isConferenceActive);
                if (isConferenceActive) {
                    mWebView.loadUrl("javascript:updateShareActivity(" + JSONObject.quote(share_id) + "," + JSONObject.quote(activity_url) + "," + JSONObject.quote(activity_extra_param) + "," + JSONObject.quote(metadata) + ")");
                }
            }
        });
    }

    public void stopShareActivity(final String share_id, final String data) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "stopShareActivity : " + isConferenceActive);
                if (isConferenceActive) {
                    mWebView.loadUrl("javascript:stopShareActivity(" + JSONObject.quote(share_id) + "," + JSONObject.quote(data) + ")");
                }
            }
        });
    }
    public void joinShareActivity(final String share_id, final String action) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "joinShareActivity : " + isConferenceActive);
                if (isConferenceActive) {
                    mWebView.loadUrl("javascript:joinShareActivity(" + JSONObject.quote(action) + ")");
                }
            }
        });
    }
    public void setPipMode(boolean isInPic) {
        // The boolean is sent as a quoted string, for example setPipMode("true"). loadUrl is
        // called directly, so this must be invoked on the main thread.
        mWebView.loadUrl("javascript:setPipMode(\"" + isInPic + "\")");
    }

    public void setAppUpdateAvailable(boolean isAppUpdateAvailable) {
        mAppUpdateAvailable = isAppUpdateAvailable;
    }

    public boolean getChooserActivityStarted() {
        return mChooserActivityStarted;
    }

    public void setChooserActivityStarted(boolean chooserActivityStarted) {
        mChooserActivityStarted = chooserActivityStarted;
    }

    // Visibility GONE is not passed on to the view
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        if (visibility != GONE) {
            super.onWindowVisibilityChanged(visibility);
        }
    }

    /*
     * Javascript bridge
     */
    class WebAppInterface {
        /**
         * Methods of this bridge run on the WebView's JavaBridge thread, so UI and WebView work is
         * posted to mHandler, mWebView, runOnUiThread or UIHandler.
         */
        private SamsungAccountHelper mSamsungAccountHelper;
        /**
         * Counts sepAuthenticateFail calls. Only a completed token request started from
         * sepAuthenticateFail resets it to zero.
         */
        private int mSepAuthenticateFailTimes;
        /**
         * Built once, when the bridge object is created, with the outer mContext.
         */
        RetrofitEntity retrofitEntity = new RetrofitEntity(mContext);
        WebAppInterface() {
            mSamsungAccountHelper = new SamsungAccountHelper(mContext);
        }
        @JavascriptInterface
        public void shareOnAndroid(String hostName, String roomCode) {
            Log.d(TAG, "shareOnAndroid: ");
            String longLink = "https://invite-links.example/?link=https://videocall.example/%23/JoinSharePage?roomCode=" + roomCode + "&apn=com.samsung.connectime&afl=https://videocall.example/%23/JoinSharePage?roomCode=" + roomCode + "%26hostName=" + Uri.encode(hostName);
            FirebaseDynamicLinks.getInstance().createDynamicLink()
                    .setLongLink(Uri.parse(longLink))
                    .buildShortDynamicLink()
                    .addOnFailureListener(activity, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.e(TAG, "onFailure: " + e.getMessage());
                            e.printStackTrace();
                        }
                    })
                    .addOnCompleteListener(activity, new OnCompleteListener<ShortDynamicLink>() {
                        @Override
                        public void onComplete(@NonNull Task<ShortDynamicLink> task) {
                            // The complete listener also runs on failure, with isSuccessful false,
                            // so a failed task is logged by both listeners.
                            if (task.isSuccessful()) {
                                Log.d(TAG, "onComplete: isSuccessful");
                                Uri shortLink = task.getResult().getShortLink();
                                String subject = mContext.getString(R.string.COM_TV_SID_VC_CCAUG_SERVICE_NAME);
                                // The invite text joins, line by line, the localized greeting with
                                // hostName, a join prompt, the short link, a line about joining
                                // from an existing install, a join-directly line, and the call ID
                                // equal to roomCode.
                                String text = String.format(mContext.getString(R.string.MAPP_SID_VC_MIX_CCOCT_INVITED_YOU_TO_A_VIDEO_CALL), hostName) + "\n" +
                                        mContext.getString(R.string.MAPP_SID_VC_CCOCT_SELECT_THE_LINK_TO_JOIN_THE_CALL) + "\n" +
                                        shortLink + "\n" +
                                        String.format(mContext.getString(R.string.MAPP_SID_VC_MIX_CCOCT_ALREADY_USING), mContext.getString(R.string.COM_TV_SID_VC_CCAUG_SERVICE_NAME)) + "\n" +
                                        mContext.getString(R.string.MAPP_SID_VC_CCOCT_JOIN_DIRECTLY_ON_YOUR_TV_OR_MOBILE_APP) +"\n"+
                                        mContext.getString(R.string.COM_TV_SID_VC_CCAUG_CALL_ID) +": " + roomCode;
                                Intent waySelectionIntent = new Intent();
                                waySelectionIntent.setAction(Intent.ACTION_SEND);
                                waySelectionIntent.setType("text/plain");
                                waySelectionIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                                waySelectionIntent.putExtra(Intent.EXTRA_TEXT, text);

                                Intent intent = Intent.createChooser(waySelectionIntent, "share with your friend");
                                // The chooser intent has no FLAG_ACTIVITY_NEW_TASK, so mContext
                                // must be an Activity for startActivity to succeed. The chooser
                                // flag is set only after the chooser starts.
                                mContext.startActivity(intent);
                                mChooserActivityStarted = true;
                            } else {
                                Log.e(TAG, "onComplete: task fail");
                            }
                        }
                    });
        }

        @JavascriptInterface
        public void shareCallDirectlyBySMS(String hostName, String roomCode, String contactPhone) {
            Log.d(TAG, "shareCallDirectlyBySMS");
            String longLink = "https://invite-links.example/?link=https://videocall.example/%23/JoinSharePage?roomCode=" + roomCode + "&apn=com.samsung.connectime&afl=https://videocall.example/%23/JoinSharePage?roomCode=" + roomCode + "%26hostName=" + Uri.encode(hostName);
            FirebaseDynamicLinks.getInstance().createDynamicLink()
                    .setLongLink(Uri.parse(longLink))
                    .buildShortDynamicLink()
                    .addOnFailureListener(activity, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.e(TAG, "onFailure: " + e.getMessage());
                            e.printStackTrace();
                        }
                    })
                    .addOnCompleteListener(activity, new OnCompleteListener<ShortDynamicLink>() {
                        @Override
                        public void onComplete(@NonNull Task<ShortDynamicLink> task) {
                            if (task.isSuccessful()) {
                                Log.d(TAG, "onComplete: isSuccessful");
                                Uri shortLink = task.getResult().getShortLink();
                                String subject = mContext.getString(R.string.COM_TV_SID_VC_CCAUG_SERVICE_NAME);
                                String text = String.format(mContext.getString(R.string.MAPP_SID_VC_MIX_CCOCT_INVITED_YOU_TO_A_VIDEO_CALL), hostName) + "\n" +
                                        mContext.getString(R.string.MAPP_SID_VC_CCOCT_SELECT_THE_LINK_TO_JOIN_THE_CALL) + "\n" +
                                        shortLink + "\n" +
                                        String.format(mContext.getString(R.string.MAPP_SID_VC_MIX_CCOCT_ALREADY_USING), mContext.getString(R.string.COM_TV_SID_VC_CCAUG_SERVICE_NAME)) + "\n" +
                                        mContext.getString(R.string.MAPP_SID_VC_CCOCT_JOIN_DIRECTLY_ON_YOUR_TV_OR_MOBILE_APP) +"\n"+
                                        mContext.getString(R.string.COM_TV_SID_VC_CCAUG_CALL_ID) +": " + roomCode;
                                // Builds the same invite text as shareOnAndroid, but opens an SMS
                                // composer addressed to contactPhone instead of a chooser.
                                // mChooserActivityStarted is not set here.
                                Uri uri = Uri.parse("smsto:"+contactPhone);
                                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                                mContext.startActivity(intent);
                            } else {
                                Log.i(TAG, "onComplete: task fail");
                            }
                        }
                    });
        }

        @JavascriptInterface
        public String getPhoneContactList() {
            Log.i(TAG, "getPhoneContactList: start ");
            List<?> phoneBooks = Utils.getPhoneBooksWithSingleNumber(mContext);
            Log.i(TAG, "getPhoneContactList: finish " + phoneBooks.size());
            // Contacts are returned as a Gson JSON array. An empty list gives null to the page.
            if (phoneBooks != null && phoneBooks.size() > 0) {
                return gson.toJson(phoneBooks);
            } else {
                Log.e(TAG, "getContactMember fail");
            }
            return null;
        }

        @JavascriptInterface
        public void openCameraX() {
            try {
                Log.i(TAG, "openCameraX: ");
                // Submitting through the single-thread executor keeps the camera open in order
                // with later close, record and switch requests. The camera itself is built on the
                // UI thread. The catch covers only the submission, not exceptions inside the
                // UI-thread task.
                mSingleThreadExecutor.execute(() -> activity.runOnUiThread(() -> {
                    // mContext is cast to LifecycleOwner, so it must be one. A fresh registry
                    // moved to STARTED drives the camera's lifecycle independently of the
                    // activity's.
                    mLifecycleRegistry = new LifecycleRegistry((LifecycleOwner) mContext);
                    mLifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);
                    myCameraX = new MyCameraX(activity, mLifecycleRegistry).setListener(new MyCameraX.CameraStateListener() {
                        @Override
                        public void onRecordingError() {
                            // Recording results reach the page only if stopRecording(true) set the
                            // callback flag. An error is reported as Failure with
                            // "ERROR_NO_VALID_DATA".
                            if (myCameraX != null && myCameraX.isShouldCallbackRecordFile()) {
                                CommWithJS.onRecordCompleted(mWebView, "Failure", "ERROR_NO_VALID_DATA");
                            }
                        }
                        @Override
                        public void onRecordingCompleted() {
                            if (myCameraX != null && myCameraX.isShouldCallbackRecordFile()) {
                                CommWithJS.onRecordCompleted(mWebView, "Success", "");
                            }
                        }
                        @Override
                        public void onCameraReady() {
                            if (myCameraX != null) {
                                CommWithJS.onCameraPreviewReady(mWebView);
                            }
                        }
                    });
                }));
            } catch (Exception e) {
                Log.e(TAG, "openCameraX error=" + e);
            }
        }

        @JavascriptInterface
        public void openCameraX(int cameraFacing) {
            try {
                Log.i(TAG, "openCameraX: ");
                sendUIMessage(Constant.ADD_FLAG_KEEP_SCREEN_ON);
                mSingleThreadExecutor.execute(() -> activity.runOnUiThread(() -> {
                    mLifecycleRegistry = new LifecycleRegistry((LifecycleOwner) mContext);
                    mLifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);
                    myCameraX = new MyCameraX(activity, mLifecycleRegistry, cameraFacing).setListener(new MyCameraX.CameraStateListener() {
                        @Override
                        public void onRecordingError() {
                            if (myCameraX != null && myCameraX.isShouldCallbackRecordFile()) {
                                CommWithJS.onRecordCompleted(mWebView, "Failure", "ERROR_NO_VALID_DATA");
                            }
                        }
                        @Override
                        public void onRecordingCompleted() {
                            if (myCameraX != null && myCameraX.isShouldCallbackRecordFile()) {
                                CommWithJS.onRecordCompleted(mWebView, "Success", "");
                            }
                        }
                        @Override
                        public void onCameraReady() {
                            if (myCameraX != null) {
                                CommWithJS.onCameraPreviewReady(mWebView);
                            }
                        }
                    });
                }));
            } catch (Exception e) {
                Log.e(TAG, "openCameraX error=" + e);
            }
        }

        @JavascriptInterface
        public void closeCameraX() {
            try {
                Log.i(TAG, "closeCameraX: ");
                // The keep-screen-on flag is cleared at once. The camera close waits its turn on
                // the executor.
                sendUIMessage(Constant.CLEAR_FLAG_KEEP_SCREEN_ON);
                mSingleThreadExecutor.execute(() -> {
                    if (myCameraX != null && mLifecycleRegistry != null) {
                        activity.runOnUiThread(() -> {
                            // The camera is closed before its lifecycle goes to DESTROYED. Both
                            // fields are then set to null, so later record and switch calls only
                            // log.
                            myCameraX.closeCamera();
                            mLifecycleRegistry.setCurrentState(Lifecycle.State.DESTROYED);
                            mLifecycleRegistry = null;
                            myCameraX = null;
                        });
                    } else {
                        Log.e(TAG,"closeCameraX error: myCameraX is null or mLifecycleRegistry is null");
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "closeCameraX error=" + e);
            }
        }

        @JavascriptInterface
        public void startRecording() {
            try {
                Log.i(TAG, "startRecording: ");
                // Unlike the other camera actions, recording starts directly on the executor
                // thread, not on the UI thread.
                mSingleThreadExecutor.execute(() -> {
                    if (myCameraX != null) {
                        myCameraX.startRecord();
                    } else {
                        Log.e(TAG,"startRecording error: myCameraX is null");
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "startRecording error=" + e);
            }
        }

        @JavascriptInterface
        public void stopRecording(boolean shouldCallbackRecordFile) {
            try {
                Log.i(TAG, "stopRecording: ");
                mSingleThreadExecutor.execute(() -> {
                    if (myCameraX != null && mLifecycleRegistry != null) {
                        activity.runOnUiThread(() -> {
                            // The flag is set before stopRecord, so the completion or error
                            // callback that follows already sees it. For example,
                            // stopRecording(false) stops without notifying the page.
                            myCameraX.setShouldCallbackRecordFile(shouldCallbackRecordFile);
                            myCameraX.stopRecord();
                        });
                    } else {
                        Log.e(TAG,"stopRecording error: myCameraX is null or mLifecycleRegistry is null");
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "stopRecording error=" + e);
            }
        }

        @JavascriptInterface
        public void switchCamera() {
            try {
                Log.i(TAG, "switchCamera: ");
                mSingleThreadExecutor.execute(() -> activity.runOnUiThread(() -> {
                    if (myCameraX != null) {
                        myCameraX.switchCamera();
                    } else {
                        Log.e(TAG,"switchCamera error: myCameraX is null");
                    }
                }));
            } catch (Exception e) {
                Log.e(TAG, "switchCamera error=" + e);
            }
        }

        @JavascriptInterface
        public String openSamsungAccount() {
            // Returns "1" when startActivity did not throw and "0" otherwise, for example when no
            // activity handles the action.
            String res = "0";
            try {
                Intent intent = new Intent();
                intent.setAction("com.samsung.android.samsungaccount.action.OPEN_SASETTINGS");
                mContext.startActivity(intent);
                res = "1";
            } catch (Exception e) {
                res = "0";
                Log.e(TAG, e.toString());
            }
            return res;
        }

        @JavascriptInterface
        public String openAppNotificationSettings() {
            String res = "0";
            try {
                Intent intent = new Intent();
                // FLAG_ACTIVITY_NEW_TASK is added here, so the settings screen can open from any
                // context. The package and uid extras identify this app to the settings screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("android.provider.extra.APP_PACKAGE", mContext.getPackageName());
                intent.putExtra("app_uid", mContext.getApplicationInfo().uid);
                mContext.startActivity(intent);
                res = "1";
            } catch (Exception e) {
                res = "0";
                Log.e(TAG, e.toString());
            }
            return res;
        }

        @JavascriptInterface
        public boolean isAllPermissionsGranted() {
            Log.i(TAG,"isAllPermissionsGranted: " + Values.isAllPermissionsGranted.get());
            return Values.isAllPermissionsGranted.get();
        }

        @JavascriptInterface
        public void requestSamsungAccountAccessToken() {
            Log.i(TAG, "requestSamsungAccountAccessToken");
            // Every request sets loginState to 1. Values.isSepUser then chooses the path: 1 loads
            // a fixed page URL, 2 sends the stored token, account ID and client ID to the page at
            // once, and any other value marks the request as coming from JS.
            Values.loginState = 1;
            if (Values.isSepUser.get() == 1) {
                Log.i(TAG, "Values.isSepUser 1");
                mWebView.post(() -> mWebView.loadUrl("https://videocall.example#/ServiceDetail"));
            } else if (Values.isSepUser.get() == 2) {
                Log.i(TAG, "Values.isSepUser 2, Values.isAllPermissionsGranted.get() =" + Values.isAllPermissionsGranted.get());
                Values.requestSamsungAccountAccessTokenFromJs.set(false);
                mWebView.post(() -> CommWithJS.onSSAAccessTokenResponse(mWebView, Values.accessToken, Values.accountId, Values.samsungAccountClientId));
            } else {
                Log.i(TAG, "Values.isSepUser 0");
                Values.requestSamsungAccountAccessTokenFromJs.set(true);
                if (Values.accessToken == null) {
                    // A token is requested only when none is held yet. The helper receives
                    // mHandler to report on the main thread.
                    mSingleThreadExecutor.execute(() -> mSamsungAccountHelper.requestToken(mHandler));
                }
            }
        }

        @JavascriptInterface
        public void requestSamsungAccountAccessToken(String skipCheckIsSEPUser) {
            Log.d(TAG, "requestSamsungAccountAccessToken skipCheckIsSEPUser=" + skipCheckIsSEPUser);
            Values.loginState = 1;
            // Only the exact string "true" triggers a reply to the page. Any other value just sets
            // loginState. CommWithAndroid also reaches this method for the
            // "requestSamsungAccountAccessTokenSkipCheck" action.
            if (skipCheckIsSEPUser.equals("true")) {
                Values.requestSamsungAccountAccessTokenFromJs.set(false);
                mWebView.post(() -> CommWithJS.onSSAAccessTokenResponse(mWebView, Values.accessToken, Values.accountId, Values.samsungAccountClientId));
            }
        }

        @JavascriptInterface
        public void signInSuccessWithSEP(String sepId) throws JSONException {
            Log.d(TAG, "signInSuccessWithSEP sepId = " + sepId);
            Values.myProfileId = sepId;
            // Setting isSepUser to 2 makes later token requests answer from the stored values. The
            // profile ID is kept both in Values and in preferences under "my_profile_id".
            Values.isSepUser.set(2);
            SharedPreferencesUtils.setParam(mContext, "my_profile_id", sepId);
            // Device registration uses the token, account ID and client ID held in Values when
            // this runs.
            retrofitEntity.registerDeviceForPush(new RestTokenRequest(Values.accessToken, Values.accountId, Values.samsungAccountClientId));
        }

        @JavascriptInterface
        public void exitApp() {
            Intent intent = new Intent(mContext, SEPViewerActivity.class);
            // The exit extra goes to SEPViewerActivity through startActivity on mContext, without
            // FLAG_ACTIVITY_NEW_TASK.
            intent.putExtra("extra_exit", true);
            mContext.startActivity(intent);
        }

        @JavascriptInterface
        public void changeLoadingState(String state) {
            // Only "fail" is logged; every other state is ignored.
            switch (state) {
                case "fail":
                    Log.i(TAG, "changeLoadingState: The Call is not exist ! Maybe it's an outdated call");
                    break;
                default:
                    break;
            }
        }

        @JavascriptInterface
        public void onSharedActivityStarted(final String share_id) {
            Log.d(TAG, "onSharedActivityStarted " + share_id);
            if (!mCallbacks.isEmpty()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Only the first key's callback is invoked, and the lookup runs on the
                            // main thread. A RemoteException is logged and the event is lost.
                            mCallbacks.get(mCallbacks.keySet().toArray()[0]).onSharedActivityStarted(share_id);
                        } catch (RemoteException e) {
                            Log.e(TAG, "Error invoking callback");
                        }
                    }
                });
            }
        }

        @JavascriptInterface
        public void onSharedActivityUpdated(final String share_id, final String activity_url, String activity_extra_param) {
            if (!mCallbacks.isEmpty()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Same single-receiver forwarding as onSharedActivityStarted. Nothing
                            // is posted while no callback is registered.
                            mCallbacks.get(mCallbacks.keySet().toArray()[0]).onsharedActivityUpdated(share_id, activity_url, activity_extra_param);
                        } catch (RemoteException e) {
                            Log.e(TAG, "Error invoking callback");
                        }
                    }
                });
            }
        }

        @JavascriptInterface
        public void onSharedActivityTerminated(final String share_id, final String activity_extra_param) {
            if (!mCallbacks.isEmpty()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mCallbacks.get(mCallbacks.keySet().toArray()[0]).onSharedActivityTerminated(share_id, activity_extra_param);
                        } catch (RemoteException e) {
                            Log.e(TAG, "Error invoking callback");
                        }
                    }
                });
            }
        }

        @JavascriptInterface
        public void onParticipantJoined(final String share_id, final String participant_list) {
            if (!mCallbacks.isEmpty()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mCallbacks.get(mCallbacks.keySet().toArray()[0]).onParticipantJoined(share_id, participant_list);
                        } catch (RemoteException e) {
                            Log.e(TAG, "Error invoking callback");
                        }
                    }
                });
            }
        }

        @JavascriptInterface
        public void onParticipantLeft(final String share_id, final String participant_list) {
            if (!mCallbacks.isEmpty()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mCallbacks.get(mCallbacks.keySet().toArray()[0]).onParticipantLeft(share_id, participant_list);
                        } catch (RemoteException e) {
                            Log.e(TAG, "Error invoking callback");
                        }
                    }
                });
            }
        }

        @JavascriptInterface
        public void onIncomingShareContent(final String mimeType, final String content) {
            if (!mCallbacks.isEmpty()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.d(TAG, "onIncomingShareContent " + mimeType + " content :" + content );
                            mCallbacks.get(mCallbacks.keySet().toArray()[0]).onIncomingShareContent(mimeType, content);
                        } catch (RemoteException e) {
                            Log.e(TAG, "Error invoking callback");
                        }
                    }
                });
            }
        }

        @JavascriptInterface
        public void onNewShareActivity(final String id, final String name, final String url, final String extra, final String metadata) {
            // Unlike the other share events, this one does not depend on registered callbacks or
            // the conference flag. It opens url in a new task with the metadata and id extras.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.putExtra("metadata", metadata);
                    intent.putExtra("id", id);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            });
        }

        @JavascriptInterface
        public void onConferenceConnected() {
            Log.d(TAG, "onConferenceConnected ");
            // After this call, sendContent and the share-activity methods start injecting their
            // scripts.
            isConferenceActive = true;
        }


        /* API to support landscape mode.
         * mode:
         * 0: portrait
         * 1: follow the sensor
         */
        @JavascriptInterface
        public void setscreenOrientation(int mode) {
            // Any mode other than 0 or 1 leaves the requested orientation unchanged.
            if (mode == 0) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (mode == 1) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }

        @JavascriptInterface
        public void setFirstRunFlag(int firstRun) {
            switch (firstRun) {
                case 0:
                    Log.i(TAG, "setFirstRunFlag: 0");
                    break;
                case 1:
                    // Value 1 deletes two server-side account registrations, cancels all
                    // notifications and finishes the activity. 0 only logs, and other values do
                    // nothing.
                    Log.i(TAG, "setFirstRunFlag: 1");
                    retrofitEntity.deleteDeviceHomeAccount();
                    retrofitEntity.deleteTogethernessAccount();
                    Utils.cancelAllNotification(mContext);
                    activity.finish();
                    break;
                default:
                    break;
            }
        }

        @JavascriptInterface
        public void sepAuthenticateFail(String code, String message) {
            Log.e(TAG, "sepAuthenticateFail code = " + code + ", message = " + message);
            // The count is incremented before the comparison. Calls 1 to 3 proceed, and the 4th
            // and later return at once, since for example ++3 gives 4, which is more than 3. This
            // stays so until a successful token request resets the count.
            if (++mSepAuthenticateFailTimes > 3) {
                Log.e(TAG, "sepAuthenticateFail too many times");
                return;
            }
            boolean isSignInToAccount = AccountUtil.isSamsungAccountSigned(mContext);
            Log.i(TAG, "isLogin : " + isSignInToAccount);

            // Nothing else happens while no account is signed in on the device. The isSepUser
            // branches match requestSamsungAccountAccessToken.
            if (isSignInToAccount) {
                if (Values.isSepUser.get() == 1) {
                    Log.i(TAG, "Values.isSepUser 1");
                    mWebView.post(() -> mWebView.loadUrl("https://videocall.example#/ServiceDetail"));
                } else if (Values.isSepUser.get() == 2) {
                    boolean isGoingOnRequestSSOToken = Values.isGoingOnRequestSSOToken.get();
                    Log.i(TAG, "Values.isSepUser 2, isGoingOnRequestSSOToken =" + isGoingOnRequestSSOToken);
                    if (!isGoingOnRequestSSOToken) {
                        Log.i(TAG, "sepAuthenticateFail: try get new ssa token");
                        // The in-progress flag is set before queuing, so a failure arriving while
                        // a request is pending does not start a second one.
                        Values.isGoingOnRequestSSOToken.set(true);
                        mSingleThreadExecutor.execute(() -> {
                            Log.i(TAG, "sepAuthenticateFail: mSingleThreadExecutor in, mSepAuthenticateFailTimes=" + mSepAuthenticateFailTimes);
                            // On success the fail count goes back to zero and the new token is
                            // posted to the page on the UI thread.
                            mSamsungAccountHelper.requestToken(mHandler, () -> {
                                mSepAuthenticateFailTimes = 0;
                                if (mWebView != null) {
                                    mWebView.post(() -> CommWithJS.onSSAAccessTokenResponse(mWebView, Values.accessToken, Values.accountId, Values.samsungAccountClientId));
                                }
                            });
                        });
                    }
                } else {
                    Log.i(TAG, "Values.isSepUser 0");
                    Values.requestSamsungAccountAccessTokenFromJs.set(true);
                }
            }
        }

        @JavascriptInterface
        public boolean isFolder() {
            return Utils.isFolder();
        }

        @JavascriptInterface
        public boolean isTablet() {
            return Utils.isTablet();
        }

        @JavascriptInterface
        public boolean isLargeScreen() {
            // Large means a tablet, or a foldable whose current display type is "main".
            return isTablet() || (isFolder() && "main".equals(Utils.getDisplayType(mContext.getResources().getConfiguration())));
        }

        @JavascriptInterface
        public int getScreenOrientation() {
            // Returns Configuration.ORIENTATION_PORTRAIT (1) or ORIENTATION_LANDSCAPE (2) for the
            // current configuration.
            return getResources().getConfiguration().orientation;
        }

        @JavascriptInterface
        public void initConfiguration() {
            Configuration configuration = getResources().getConfiguration();
            // Recording the type here means a later onConfigurationChanged forwards only a real
            // change. The page is notified on the UI thread through mWebView.post.
            mDisplayType = Utils.getDisplayType(configuration);
            mWebView.post(() -> CommWithJS.onConfigurationChanged(mWebView, mDisplayType));
        }

        @JavascriptInterface
        public void notifyScreenStatus(String status) {
            Log.d(TAG, "notifyScreenStatus : " + status);
            mScreenStatus = status;
        }

        /* Get the stored sso info.
         *
         * info:
         * JSONObject {accessToken=?, accountId=?, samsungAccountClientId=?}
         */
        @JavascriptInterface
        public String getSSOInfo() throws JSONException {
            Log.i(TAG, "getSSOInfo");
            // Each value is read from preferences with a default given here, and the three are
            // returned as a JSON object string with the keys listed above.
            String accessToken = (String) SharedPreferencesUtils.getParam(mContext, "sa_token", "");
            String accountId = (String) SharedPreferencesUtils.getParam(mContext, "sa_user_id", "");
            String samsungAccountClientId =(String) SharedPreferencesUtils.getParam(mContext, "sa_client_id", "");
            JSONObject jsonSSA = new JSONObject();
            jsonSSA.put("accessToken", accessToken);
            jsonSSA.put("accountId", accountId);
            jsonSSA.put("samsungAccountClientId", samsungAccountClientId);
            return jsonSSA.toString();
        }

        /* Requests a new token when ssoTokenIsExpire is true; always returns null.
         */
        @JavascriptInterface
        public String getSSOInfo(boolean ssoTokenIsExpire) throws JSONException {
            Log.i(TAG, "getSSOInfo: ssoTokenIsExpire=" + ssoTokenIsExpire);
            if (ssoTokenIsExpire) {
                // The token request runs on the executor. When the argument is false, nothing is
                // requested.
                mSingleThreadExecutor.execute(() -> mSamsungAccountHelper.requestToken(mHandler));
            }
            return null;
        }

        @JavascriptInterface
        public String getMissedCallUserInfo() throws JSONException {
            return SharedPreferencesUtils.getMissedCallUserInfo(mContext);
        }

        @JavascriptInterface
        public void exitPictureInPictureMode() throws JSONException {
            Log.d(TAG, "exitPictureInPictureMode: ");
            if (null == activity) {
                return;
            }
            // The main activity is brought forward when it is in picture-in-picture. It is also
            // brought forward when a share chooser was opened and the tracked lifecycle string is
            // "onPause".
            if (activity.isInPictureInPictureMode() || (mChooserActivityStarted && "onPause".equals(VCFirebaseMessagingService.curLifecycle))) {
                Log.d(TAG, "isInPictureInPictureMode or activity is onPause");
                Utils.moveMainActivityToFront(activity);
            }
        }

        @JavascriptInterface
        public boolean isInPictureInPictureMode() throws JSONException {
            Log.d(TAG, "isInPictureInPictureMode: ");
            if (activity != null) {
                // false is returned while no activity has been set.
                return activity.isInPictureInPictureMode();
            }
            return false;
        }

        @JavascriptInterface
        public int getOrientationOfDevice() throws JSONException {
            Log.d(TAG, "toSetVideoHeight getOrientationOfDevice: " + mOrientationOfDevice);
            return mOrientationOfDevice;
        }

        @JavascriptInterface
        public void setKeepScreenOn() throws JSONException {
            Log.d(TAG, "setKeepScreenOn: ");
            mWebView.post(() -> {
                if (activity != null) {
                    // The window flag is changed on the UI thread through mWebView.post. This is
                    // separate from the ADD_FLAG_KEEP_SCREEN_ON message route handled by the host.
                    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        }

        @JavascriptInterface
        public void clearKeepScreenOn() throws JSONException {
            Log.d(TAG, "clearKeepScreenOn: ");
            mWebView.post(() -> {
                if (activity != null) {
                    // setFlags with 0 as the value and FLAG_KEEP_SCREEN_ON as the mask clears only
                    // that bit and leaves the other window flags as they are.
                    activity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        }

        @JavascriptInterface
        public String getVersionName() {
            String versionName = Utils.getAppVersionName(mContext);
            Log.d(TAG, "getVersionName : " + versionName);
            return  versionName;
        }

        @JavascriptInterface
        public void linkToUrl(String url) {
            Log.d(TAG, "link to : " + url);
            // Opens any URL from the page in an external viewer through mContext, without
            // FLAG_ACTIVITY_NEW_TASK.
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }

        @JavascriptInterface
        public void saveAllRecent(String recentData) {
            Log.d(TAG, "saveAllRecent" + recentData);
            // Recent lists are kept as opaque strings under "recent_all" and "recent_user". The
            // getters return the default given here when nothing is stored.
            SharedPreferencesUtils.setParam(mContext, "recent_all", recentData);
        }

        @JavascriptInterface
        public String getAllRecent() {
            Log.d(TAG, "getAllRecent");
            return (String) SharedPreferencesUtils.getParam(mContext, "recent_all", "");
        }

        @JavascriptInterface
        public void saveUserRecent(String recentData) {
            Log.d(TAG, "saveUserRecent" + recentData);
            SharedPreferencesUtils.setParam(mContext, "recent_user", recentData);
        }

        @JavascriptInterface
        public String getUserRecent() {
            Log.d(TAG, "getUserRecent");
            return (String) SharedPreferencesUtils.getParam(mContext, "recent_user", "");
        }

        @JavascriptInterface
        public String CommWithAndroid(String action, String data) {
            Log.d(TAG, "CommWithAndroid data= " + data);
            // Dispatches by action name and always returns an empty string. Unknown actions are
            // ignored, and data is used only by the token action.
            switch (action) {
                case "turnToBackground":
                    turnToBackground();
                    break;
                case "requestSamsungAccountAccessTokenSkipCheck":
                    requestSamsungAccountAccessToken(data);
                    break;
                default:
                    break;
            }
            return "";
        }

        @JavascriptInterface
        public void turnToBackground() {
            Log.i(TAG, "turnToBackground");
            try {
                // Starts the home screen, which sends the app to the background without finishing
                // it.
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_HOME);
                mContext.startActivity(i);
            } catch (Exception e) {
                Log.e(TAG, "turnToBackground: " + e.getMessage());
            }
        }

        @JavascriptInterface
        public int getWindowWidth() {
            WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            // From API 30, the width comes from the current window's bounds. Earlier releases use
            // the default display's metrics. The two sources can report different sizes on the
            // same device.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return windowManager.getCurrentWindowMetrics().getBounds().width();
            } else {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                return displayMetrics.widthPixels;
            }
        }
        @JavascriptInterface
        public int getWindowHeight() {
            WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return windowManager.getCurrentWindowMetrics().getBounds().height();
            } else {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                return displayMetrics.heightPixels;
            }
        }
        @JavascriptInterface
        public int getWindowWidthDp() {
            // Pixels are converted to dp and rounded up. For example, 1080 px at density 2.625 is
            // 411.43, which becomes 412.
            int dpWidth = (int) Math.ceil(getWindowWidth() / mContext.getResources().getDisplayMetrics().density);
            return dpWidth;
        }

        @JavascriptInterface
        public int getWindowHeightDp() {
            int dpHeight = (int) Math.ceil(getWindowHeight() / mContext.getResources().getDisplayMetrics().density);
            return dpHeight;
        }

        @JavascriptInterface
        public String getDeviceId() {
            // The return value of Utils.getDeviceId is not used. The page gets whatever
            // Values.deviceId holds after the call.
            Utils.getDeviceId(mContext);
            return Values.deviceId;
        }

        @JavascriptInterface
        public boolean getAppUpdateAvailable() {
            return mAppUpdateAvailable;
        }

        @JavascriptInterface
        public void doAppUpdate() {
            // Only when the host has marked an update as available is the update request passed to
            // the host through UIHandler.
            if (mAppUpdateAvailable) {
                if (mContext != null) {
                    sendUIMessage(Constant.MESSAGE_DO_APP_UPDATE);
                }
            }
        }

        @JavascriptInterface
        public void onClickContinueForPermission() {
            sendUIMessage(Constant.MESSAGE_SHOW_PERMISSION_POPUP);
        }

        @JavascriptInterface
        public void setWebViewActivityToFront() {
            Log.d(TAG, "setWebViewActivityToFront");
            // The chooser flag is cleared first, so a later exitPictureInPictureMode no longer
            // treats the app as returning from the chooser. The activity is moved forward only
            // while its decor view is visible.
            setChooserActivityStarted(false);
            if (activity.getWindow().getDecorView().getVisibility() == VISIBLE) {
                Utils.moveMainActivityToFront(activity);
            }
        }

        @JavascriptInterface
        public void startScreenSharing() {
            Log.i(TAG, "startScreenSharing: ");
            if (mContext == null) {
                Log.e(TAG,"startScreenSharing: mContext == null");
                return;
            }
            sendUIMessage(Constant.MESSAGE_START_SCREEN_SHARING);
        }

        @JavascriptInterface
        public void requestStreamConnectionStateChange(String state) {
            Log.i(TAG, "requestStreamConnectionStateChange: ");
            if (mContext == null) {
                Log.e(TAG,"requestStreamConnectionStateChange: mContext == null");
                return;
            }
            Message msg = Message.obtain();
            msg.what = Constant.MESSAGE_REQUEST_STREAM_CONNECTION_STATE_CHANGE;
            // The requested state travels to the host in msg.obj, alongside the code in what.
            msg.obj = state;
            UIHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void stopScreenSharing() {
            Log.i(TAG, "stopScreenSharing: ");
            if (mContext == null) {
                Log.e(TAG,"stopScreenSharing: mContext == null");
                return;
            }
            sendUIMessage(Constant.MESSAGE_STOP_SCREEN_SHARING);
        }

        @JavascriptInterface
        public void downloadAndSaveFileToAlbum(String url, String filenameWithNoSuffix, String suffix) {
            // Queued on the camera/token executor, so the download starts after any pending tasks
            // there. SaveUtils receives downloadThread for the transfer and mWebView to report
            // back.
            mSingleThreadExecutor.execute(() -> SaveUtils.downloadAndSaveFileToAlbum(url, mContext, mWebView, filenameWithNoSuffix, suffix, downloadThread));
        }

        @JavascriptInterface
        public void playRingtone() {
            sendUIMessage(Constant.MESSAGE_PLAY_RINGTONE_WITHOUT_TIMEOUT);
        }

        @JavascriptInterface
        public void stopRingtone() {
            sendUIMessage(Constant.MESSAGE_STOP_RINGTONE);
        }

        @JavascriptInterface
        public boolean isWebSourceInLocal() {
            return Constant.isWebSourceInLocal;
        }

        @JavascriptInterface
        public String getSharedPreferences(String key) {
            // The stored value is cast to String, so the key must hold a string or be absent. An
            // absent key returns the default given here.
            return (String) SharedPreferencesUtils.getParam(mContext, key, "");
        }

        @JavascriptInterface
        public void setSharedPreferences(String key, String value) {
            SharedPreferencesUtils.setParam(mContext, key, value);
        }

        @JavascriptInterface
        public void restartApp() {
            // ProcessPhoenix relaunches the app in a fresh process, so all state in this view and
            // in Values starts over.
            ProcessPhoenix.triggerRebirth(mContext);
        }

        @JavascriptInterface
        public String getFirstClipboard() {
            return ClipboardUtil.getText(mContext);
        }

        @JavascriptInterface
        public void clearFirstClipboard() {
            ClipboardUtil.clearFirstClipboard(mContext);
        }

        @JavascriptInterface
        public void setIsCallLoading(boolean status) {
            Values.isCallLoading = status;
        }

        @JavascriptInterface
        public boolean isSamsungMobile() {
            return Utils.isSamsungMobile();
        }

        @JavascriptInterface
        public String getInterceptKeyAsset() {
            // Gives the page the exact prefix that shouldInterceptRequest matches for asset
            // requests.
            return INTERCEPT_KEY_ASSET;
        }
    }

    public interface WebEventListener {
        void onWebEvent(String url, String event);
    }
}
