/*
 * Base class for overlay views shown on top of other apps through a WindowManager. A subclass
 * passes its layout resource and may set position or size. showView() inflates a fresh view,
 * removing any earlier one, then runs the beforeAddView() hook, adds the view with params built
 * from the stored geometry, and finally runs afterAddView(). Views report user actions to a
 * manager by posting messages to a shared Handler, and destroy() detaches the view.
 */
package com.samsung.connectime.app.screenShare;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

public abstract class BasicFloatingObject {
    private static final String TAG = BasicFloatingObject.class.getSimpleName();
    protected Context mContext;
    protected WindowManager mWindowManager;
    /**
     * Receives messages from subclasses. A null handler is tolerated; sends are then logged and
     * dropped.
     */
    protected Handler mManagerHandler;
    
    private int mResource;
    protected View mView;
    
    /**
     * Stored geometry is read only by createParams(), so setting it after showView() does not move
     * the attached view until the next show.
     */
    private int mX;
    private int mY;
    private int mWidth;
    private int mHeight;
    
    public BasicFloatingObject(Context context, int resource, Handler managerHandler, WindowManager windowManager) {
        // WRAP_CONTENT by default, so the view sizes to its layout unless setWidth() or
        // setHeight() is called.
        mWidth = WindowManager.LayoutParams.WRAP_CONTENT;
        mHeight = WindowManager.LayoutParams.WRAP_CONTENT;
        mContext = context;
        mResource = resource;
        mManagerHandler = managerHandler;
        mWindowManager = windowManager;
    }
    
    public void setX(int x) {
        mX = x;
    }
    
    /**
     * Reads the live position from the attached view's params rather than mX, so it can differ
     * from the last setX(); returns 0 when no view exists.
     */
    public int getX() {
        if (mView != null) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) mView.getLayoutParams();
            return params.x;
        }
        Log.e(TAG, "getX: mView == null");
        return 0;
    }
    
    public void setY(int y) {
        mY = y;
    }
    
    public int getY() {
        if (mView != null) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) mView.getLayoutParams();
            return params.y;
        }
        Log.e(TAG, "getY: mView == null");
        return 0;
    }
    
    public void setWidth(int width) {
        mWidth = width;
    }
    
    public void setHeight(int height) {
        mHeight = height;
    }
    
    protected void createView() {
        // A resource id of 0 means no layout to inflate, so nothing is created and showView()
        // stops.
        if (mContext == null || mResource == 0) {
            Log.e(TAG, "createView: mContext == null || mResource == 0");
            return;
        }
        // Removing the old view first keeps repeated showView() calls from leaving an earlier
        // overlay attached.
        destroy();
        LayoutInflater inflater = LayoutInflater.from(mContext.getApplicationContext());
        // Inflated with no parent, so the view gets its layout params only from createParams()
        // when it is added.
        mView = inflater.inflate(mResource, null);
    }
    
    protected WindowManager.LayoutParams createParams() {
    
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // TOP|LEFT gravity makes x and y offsets from the top-left corner of the screen.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = mX;
        params.y = mY;
        // This overlay type needs the overlay permission. Without it addView() throws, and
        // showView() logs that and drops the view.
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        params.format = PixelFormat.RGBA_8888;
        // NOT_FOCUSABLE leaves key input with whatever is underneath, LAYOUT_NO_LIMITS lets the
        // view extend past the screen edges, and KEEP_SCREEN_ON holds the display on while the
        // overlay is shown.
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_LOCAL_FOCUS_MODE;
        
        params.width = mWidth;
        params.height = mHeight;
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        
        return params;
    }
    
    public View getView() {
        return mView;
    }
    
    protected void sendEmptyMessage(int what) {
        if (mManagerHandler != null) {
            mManagerHandler.sendEmptyMessage(what);
        } else {
            Log.e(TAG, "sendEmptyMessage: mManagerHandler == null");
        }
    }
    
    protected void sendMessageWithObj(int what, Object obj) {
        if (mManagerHandler != null) {
            // Message.obtain() takes a message from the shared pool instead of allocating one.
            Message msg = Message.obtain();
            msg.what = what;
            msg.obj = obj;
            mManagerHandler.sendMessage(msg);
        } else {
            Log.e(TAG, "sendEmptyMessage: mManagerHandler == null");
        }
    }
    
    public void destroy() {
        // Clearing mView after removal makes further destroy() calls no-ops.
        if (mView != null && mWindowManager != null) {
            mWindowManager.removeView(mView);
            mView = null;
        }
    }
    
    /**
     * Does nothing before showView() or after destroy().
     */
    public void setVisibility(int visibility) {
        if (mView != null) {
            mView.setVisibility(visibility);
        }
    }
    
    /**
     * beforeAddView() sees the inflated view before it is attached. afterAddView() runs only if
     * addView() succeeded; otherwise the view is dropped, as it was never attached.
     */
    public void showView() {
        createView();
        if (mView == null) {
            return;
        }
        // Hooks run before addView(), so listeners are in place before the view can receive
        // touches.
        beforeAddView();
        try {
            mWindowManager.addView(mView, createParams());
            afterAddView();
        } catch (Exception e) {
            Log.e(TAG, "showView: " + e.getMessage());
            // Clearing mView keeps a later destroy() from calling removeView() on a view that was
            // never added.
            mView = null;
        }
    }
    
    /**
     * Default hooks do nothing; subclasses override them to bind listeners.
     */
    protected void beforeAddView() {
    }
    
    protected void afterAddView() {
    }
}
