/*
 * Manages the floating overlay windows shown during screen sharing: a tool bar, a whiteboard, a
 * palette and a DRM tip, all added through one WindowManager. show() creates the event bus
 * wrapper, then the whiteboard (hidden at first), the tool bar and the tip. The overlay objects
 * receive the private MyHandler, whose messages are routed back into the private show, hide,
 * stroke and clear methods here. Event-bus subscribers and two public methods recompute the tool
 * window's x/y as screen size minus offsets read from the tool object. destroy() tears the windows
 * down and resets the palette's static stroke width and color.
 */
package com.samsung.connectime.app.screenShare;

import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import com.samsung.connectime.R;
import com.samsung.connectime.app.eventbus.ScreenShareEventBus;
import com.samsung.connectime.app.eventbus.event.ScreenShareConfigurationChangedEvent;
import com.samsung.connectime.app.utils.Constant;
import com.samsung.connectime.app.utils.Utils;
import com.samsung.connectime.app.utils.Values;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScreenShareToolManager {
    private final static String TAG = "ScreenShareToolManager";

    private Context mContext;
    /**
     * MyHandler instance that is passed to every overlay object this class creates; mMainHandler
     * is the caller's handler and goes only to the tool object.
     */
    private Handler mHandler;
    private Handler mMainHandler;
    private WindowManager mWindowManager;

    private ScreenShareEventBus mEventBus;

    private ScreenShareToolObject mScreenShareToolObject;
    private WhiteboardObject mWhiteboardObject;
    private PaletteObject mPaletteObject;
    private DRMTipObject mDRMTipObject;
    private IdleBtnObject mIdleBtnObject;

    /**
     * Handler's no-argument constructor binds MyHandler to the looper of the calling thread, so
     * that thread must have a looper, and each message handled below runs on it.
     */
    public ScreenShareToolManager(Context context, Handler handler, WindowManager windowManager) {
        this.mContext = context;
        this.mMainHandler = handler;
        this.mWindowManager = windowManager;
        mHandler = new MyHandler(this);
    }

    /**
     * The event bus wrapper must exist before destroy() runs, because destroy() calls
     * unregisterEvents() on it without a null check; show() is the only place it is assigned.
     */
    public void show() {
        mEventBus = new ScreenShareEventBus(this);

        showWhiteboardView();
        showScreenShareToolView();
        showDRMTipView();
    }

    /**
     * Each overlay is destroyed and nulled, so a second destroy() skips them, though it still
     * needs mEventBus from show().
     */
    public void destroy() {
        Log.i(TAG, "destroy: ");
        clearDRMTipView();

        if (mScreenShareToolObject != null) {
            mScreenShareToolObject.destroy();
            mScreenShareToolObject = null;
        }

        if (mIdleBtnObject != null) {
            mIdleBtnObject.destroy();
            mIdleBtnObject = null;
        }

        if (mWhiteboardObject != null) {
            mWhiteboardObject.destroy();
            mWhiteboardObject = null;
        }

        if (mPaletteObject != null) {
            mPaletteObject.destroy();
            mPaletteObject = null;
        }

        mEventBus.unregisterEvents();
        // Messages still queued for the destroyed views are dropped.
        mHandler.removeCallbacksAndMessages(null);

        // These fields are static and outlive this manager, so they are reset here so the next
        // session starts with stroke progress 6 and the black palette entry selected.
        Values.paletteStrokeProgress = 6;
        PaletteObject.currentColorSelected = R.id.palette_black_bg;
    }

    /**
     * Static and holding only a WeakReference, so queued messages never keep the manager
     * reachable; each case checks get() for null and drops the message once the manager is
     * collected.
     */
    private static class MyHandler extends Handler {
        private WeakReference<ScreenShareToolManager> mWeakReference;

        public MyHandler(ScreenShareToolManager manager) {
            this.mWeakReference = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d(TAG, "handleMessage:" + msg.what);
            switch (msg.what) {
                case Constant.MESSAGE_SCREEN_SHARING_EXPAND_SCREEN_SHARE_TOOL:
                    if (mWeakReference.get() != null) {
                        mWeakReference.get().expandScreenShareToolView();
                    }
                    break;
                case Constant.MESSAGE_SCREEN_SHARING_SHOW_WHITEBOARD:
                    if (mWeakReference.get() != null) {
                        mWeakReference.get().setVisibilityForWhiteboard(VISIBLE);
                    }
                    break;
                case Constant.MESSAGE_SCREEN_SHARING_HIDE_WHITEBOARD:
                    if (mWeakReference.get() != null) {
                        mWeakReference.get().setVisibilityForWhiteboard(INVISIBLE);
                    }
                    break;
                case Constant.MESSAGE_SCREEN_SHARING_SHOW_PALETTE:
                    if (null != mWeakReference.get()) {
                        mWeakReference.get().showPalette();
                    }
                    break;
                case Constant.MESSAGE_SCREEN_SHARING_HIDE_PALETTE:
                    if (null != mWeakReference.get()) {
                        mWeakReference.get().hidePalette();
                    }
                    break;
                case Constant.MESSAGE_SCREEN_SHARING_CLEAR_WHITEBOARD:
                    if (null != mWeakReference.get()) {
                        mWeakReference.get().clearWhiteboardView();
                    }
                    break;
                // msg.obj must hold an Integer here and in the two cases below; any other type
                // throws ClassCastException, and null fails when unboxed.
                case Constant.MESSAGE_SCREEN_SHARING_SET_STROKE_WIDTH:
                    if (null != mWeakReference.get()) {
                        mWeakReference.get().setStrokeWidth((Integer) msg.obj);
                    }
                    break;
                case Constant.MESSAGE_SCREEN_SHARING_SET_STROKE_COLOR:
                    if (null != mWeakReference.get()) {
                        mWeakReference.get().setStrokeColor((Integer) msg.obj);
                    }
                    break;
                case Constant.MESSAGE_SCREEN_SHARING_SET_DRAWABLE_LEVEL:

                    if (null != mWeakReference.get()) {
                        mWeakReference.get().setDrawableScaleLevel((Integer) msg.obj);
                    }
                    break;
                case Constant.MESSAGE_SCREEN_SHARING_CLEAR_DRM_TIP_VIEW:

                    if (null != mWeakReference.get()) {
                        mWeakReference.get().clearDRMTipView();
                    }
                    break;
            }
        }
    }

    /**
     * Replaces any existing whiteboard, sizes it to the full window, adds it and then hides it; it
     * becomes visible only when MESSAGE_SCREEN_SHARING_SHOW_WHITEBOARD arrives.
     */
    private void showWhiteboardView() {
        Log.i(TAG, "showWhiteboardView");
        if (mWhiteboardObject != null) {
            mWhiteboardObject.destroy();
            mWhiteboardObject = null;
        }
        mWhiteboardObject = new WhiteboardObject(mContext, mHandler, mWindowManager);
        mWhiteboardObject.setWidth(Utils.getWindowWidth(mContext));
        mWhiteboardObject.setHeight(Utils.getWindowHeight(mContext));
        mWhiteboardObject.showView();
        mWhiteboardObject.setVisibility(INVISIBLE);

    }

    /**
     * Any older tip is destroyed first, so at most one tip window exists; the new one stays
     * visible until destroy() or MESSAGE_SCREEN_SHARING_CLEAR_DRM_TIP_VIEW removes it.
     */
    private void showDRMTipView() {
        Log.i(TAG, "showDRMTipView");
        if (mDRMTipObject != null) {
            mDRMTipObject.destroy();
            mDRMTipObject = null;
        }
        mDRMTipObject = new DRMTipObject(mContext, mHandler, mWindowManager);
        mDRMTipObject.showView();
        mDRMTipObject.setVisibility(VISIBLE);
    }

    private void clearDRMTipView() {
        Log.i(TAG, "clearDRMTipView: ");
        if (mDRMTipObject != null) {
            mDRMTipObject.destroy();
            mDRMTipObject = null;
        }
    }

    private void setVisibilityForWhiteboard(int visibility) {
        Log.i(TAG, "setVisibilityForWhiteboard: visibility=" + visibility);
        if (mWhiteboardObject != null) {
            mWhiteboardObject.setVisibility(visibility);
        }
    }

    /**
     * Recreates the tool window; unlike the other overlays it gets both the caller's handler and
     * MyHandler.
     */
    private void showScreenShareToolView() {
        Log.i(TAG, "ScreenShareToolView: ");
        if (mScreenShareToolObject != null) {
            mScreenShareToolObject.destroy();
            mScreenShareToolObject = null;
        }
        mScreenShareToolObject = new ScreenShareToolObject(mContext, mMainHandler, mWindowManager, mHandler);
        mScreenShareToolObject.showView();
    }

    private void expandScreenShareToolView() {
        Log.i(TAG, "expandScreenShareToolView: ");
        if (mScreenShareToolObject != null) {
            mScreenShareToolObject.expand();
        }
    }

    /**
     * Places a fresh palette centered above the tool window. With tool width 400 and palette width
     * 300, offsetX is 50 and x is toolX + 50; with palette height 200 and bottom padding 20, y is
     * toolY - 220. mScreenShareToolObject must be non-null, since it is dereferenced unchecked.
     */
    private void showPalette() {
        Log.i(TAG, "showPalette: ");
        if (mScreenShareToolObject.getView() != null) {
            int paletteWidth = (int) mContext.getResources().getDimension(R.dimen.palette_layout_width);
            int paletteHeight = (int) (mContext.getResources().getDimension(R.dimen.palette_layout_height)
                    + mContext.getResources().getDimension(R.dimen.palette_layout_padding_bottom));

            int width = mScreenShareToolObject.getWidth();

            int offsetX = (width - paletteWidth) / 2;

            // A palette already open is destroyed rather than moved, so repeated show messages
            // never stack palette windows.
            if (mPaletteObject != null) {
                mPaletteObject.destroy();
                mPaletteObject = null;
            }
            mPaletteObject = new PaletteObject(mContext, mHandler, mWindowManager);
            mPaletteObject.setX(mScreenShareToolObject.getX() + offsetX);
            mPaletteObject.setY(mScreenShareToolObject.getY() - paletteHeight);
            mPaletteObject.showView();
        }
    }

    /**
     * The palette is removed from the window manager, not hidden; showPalette() builds a new one
     * each time.
     */
    private void hidePalette() {
        Log.i(TAG, "hidePalette: ");
        if (mPaletteObject != null) {
            mPaletteObject.destroy();
            mPaletteObject = null;
        }
    }

    /**
     * Acts only on portrait events while the tool window is visible; landscape events change
     * nothing. It closes the palette, moves the DRM tip, re-anchors the tool to the bottom-right
     * using the event's size, and stretches the whiteboard if it is active.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCorrectToolPositionByLaunchWithLandscapeMode(ScreenShareConfigurationChangedEvent event) {
        Log.i(TAG, "onCorrectToolPositionByLaunchWithLandscapeMode: " + event.toString());
        if (event.mOrientation == Configuration.ORIENTATION_PORTRAIT && mScreenShareToolObject.mView.getVisibility() == VISIBLE) {
            // The tool's palette flag is cleared with the palette, so the tool does not treat the
            // destroyed palette as open.
            mScreenShareToolObject.mPaletteIsActive = false;
            hidePalette();
            if (mDRMTipObject != null) {
                mDRMTipObject.changePosition(event.widthPixels, event.heightPixels);
            }

            WindowManager.LayoutParams params = (WindowManager.LayoutParams) mScreenShareToolObject.mView.getLayoutParams();

            int bottomDistance = mScreenShareToolObject.yFloatingButtonToBottomPortrait;

            params.y = event.heightPixels - bottomDistance;

            // The three checks pick exactly one right offset: expanded without whiteboard uses
            // xFloatingButtonToRight, expanded with whiteboard uses xFloatingButtonToRight_5, and
            // collapsed uses xFloatingButtonToRightByCollapse whatever the whiteboard state. With
            // widthPixels 1080 and an offset of 200, x becomes 880.
            if (!mScreenShareToolObject.isCollapse() && !mScreenShareToolObject.ismWhiteBoardIsActive()) {
                params.x = event.widthPixels - mScreenShareToolObject.xFloatingButtonToRight;
            }

            if (!mScreenShareToolObject.isCollapse() && mScreenShareToolObject.ismWhiteBoardIsActive()) {
                params.x = event.widthPixels - mScreenShareToolObject.xFloatingButtonToRight_5;
            }

            if (mScreenShareToolObject.isCollapse()) {
                params.x = event.widthPixels - mScreenShareToolObject.xFloatingButtonToRightByCollapse;
            }

            if (mScreenShareToolObject.ismWhiteBoardIsActive()) {
                WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams)
                        mWhiteboardObject.mView.getLayoutParams();
                // The whiteboard is sized from Utils' window size, not from the event's
                // widthPixels/heightPixels used for the tool.
                mWhiteboardObject.setWidth(Utils.getWindowWidth(mContext));
                mWhiteboardObject.setHeight(Utils.getWindowHeight(mContext));

                layoutParams.width = Utils.getWindowWidth(mContext);
                layoutParams.height = Utils.getWindowHeight(mContext);
                mWindowManager.updateViewLayout(mWhiteboardObject.mView, layoutParams);

            }

            Log.i(TAG, String.format("onScreenShareConfigurationChanged: params.x=%s, params.y=%s", params.x, params.y));

            mWindowManager.updateViewLayout(mScreenShareToolObject.mView, params);

        }

    }

    private void clearWhiteboardView() {
        Log.i(TAG, "clearWhiteboardView: ");
        if (mWhiteboardObject != null) {
            mWhiteboardObject.clearView();
        }
    }

    private void setStrokeWidth(int width) {
        Log.i(TAG, "setStrokeWidth: ");
        if (mWhiteboardObject != null) {
            mWhiteboardObject.setStrokeWidth(width);
        }
    }


    private void setDrawableScaleLevel(int level) {
        Log.i(TAG, "setDrawableScaleLevel: ");
        if (mScreenShareToolObject != null) {
            mScreenShareToolObject.setDrawableScaleLevel(level);
        }
    }

    /**
     * Besides the stroke, the tool's palette button background takes the same color; both happen
     * only when a whiteboard exists, and the tool object is assumed non-null.
     */
    private void setStrokeColor(int color) {
        Log.i(TAG, "setStrokeColor: ");
        if (mWhiteboardObject != null) {
            mWhiteboardObject.setStrokeColor(color);
            mScreenShareToolObject.setPaletteImageBackgroundByColor(color);
        }
    }


    /**
     * Re-anchors the tool to the bottom-right for the size and orientation the caller supplies,
     * then stretches the whiteboard to exactly that size. With a landscape 2400x1080 screen and a
     * landscape bottom offset of 300, y becomes 780. Unlike the portrait event handler, x has no
     * separate offset for an active whiteboard.
     */
    public void updateToolAndWhiteboardViewLayout(int widthPixels, int heightPixels, int orientation) {
        Log.i(TAG, "updateToolAndWhiteboardViewLayout");
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams)
                mScreenShareToolObject.mView.getLayoutParams();

        int rightDistance = mScreenShareToolObject.xFloatingButtonToRight;

        int bottomDistance;
        if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            bottomDistance = mScreenShareToolObject.yFloatingButtonToBottomPortrait;
        } else {
            bottomDistance = mScreenShareToolObject.yFloatingButtonToBottomLandscape;
        }

        layoutParams.x = (widthPixels - (mScreenShareToolObject.isCollapse() ?
                mScreenShareToolObject.xFloatingButtonToRightByCollapse : rightDistance));
        layoutParams.y = heightPixels - bottomDistance;
        // Rotation follows the sensor only while the whiteboard is not visible; a visible
        // whiteboard locks the tool window's orientation.
        if(mWhiteboardObject.mView.getVisibility() != VISIBLE) {
            layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        } else {
           layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED;
        }
        Log.d(TAG, "updateToolAndWhiteboardViewLayout: params.x=" + layoutParams.x);
        Log.d(TAG, "updateToolAndWhiteboardViewLayout: params.y=" + layoutParams.y);

        // The tool window is updated before the whiteboard; both views must already be attached,
        // or updateViewLayout throws.
        mWindowManager.updateViewLayout(mScreenShareToolObject.mView, layoutParams);

        WindowManager.LayoutParams whiteboardParams = (WindowManager.LayoutParams) mWhiteboardObject.mView.getLayoutParams();
        whiteboardParams.width = widthPixels;
        whiteboardParams.height = heightPixels;
        mWindowManager.updateViewLayout(mWhiteboardObject.mView, whiteboardParams);

    }

    /**
     * Receives every Boolean event posted on the bus, not only ones meant for this method. Each
     * event shifts the tool window one pixel left (true) or right (false), so repeated events in
     * one direction accumulate.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void avoidBlackScreen(Boolean moveLeft) {
        Log.i(TAG, "avoidBlackScreen, moveLeft=" + moveLeft);

        if (mScreenShareToolObject != null) {
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams)
                    mScreenShareToolObject.mView.getLayoutParams();

            if (moveLeft) {
                layoutParams.x -= 1;
                mWindowManager.updateViewLayout(mScreenShareToolObject.mView, layoutParams);
            } else {
                layoutParams.x += 1;
                mWindowManager.updateViewLayout(mScreenShareToolObject.mView, layoutParams);
            }
        }
    }

    /**
     * Only the tool window's screenOrientation changes; the whiteboard's parameters are left as
     * they are.
     */
    public void allowScreenRotation(boolean allow) {
        Log.i(TAG, "allowScreenRotation: ");
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) mScreenShareToolObject.mView.getLayoutParams();
        if (allow) {
            params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        } else {
            params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED;
        }
        mWindowManager.updateViewLayout(mScreenShareToolObject.mView, params);
    }

}
