/*
 * Shows a floating screen-share toolbar in its own window and turns button taps into handler
 * messages. showView builds the view, wires listeners, adds it with the idle bubble detached, then
 * starts a three-second countdown through MyHandler; the stop button appears only when it reaches
 * zero, and toolbar buttons ignore taps until then. Collapse swaps the toolbar for the idle bubble
 * and moves the window right, expand moves it back, and the sketch pen shifts it by two button
 * widths, so these x offsets must stay in step. Whiteboard and palette requests leave through
 * sendEmptyMessage; stop and add-track go to the main handler.
 */
package com.samsung.connectime.app.screenShare;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ScaleDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.samsung.connectime.R;
import com.samsung.connectime.app.utils.Constant;
import com.samsung.connectime.app.utils.Utils;

import java.lang.ref.WeakReference;

public class ScreenShareToolObject extends BasicFloatingObject {
    private static final String TAG = ScreenShareToolObject.class.getSimpleName();
    private static final int sResource = R.layout.floating_button_view;
    /**
     * Second values handed to onCountdown; MyHandler maps each countdown message to one of these.
     */
    private static final int DELAY_3_SEC = 3;
    private static final int DELAY_2_SEC = 2;
    private static final int DELAY_1_SEC = 1;
    private static final int DELAY_0_SEC = 0;

    private static final int DURATION = 600;
    private static final int DEFAULT_BUTTONS = 3;
    private static final int MORE_BUTTONS = 2;

    /**
     * Field initializers run after the superclass constructor returns, so these read mContext as
     * that constructor left it; each dimension comes back as float pixels and is truncated to int.
     */
    public final int floating_btn_padding_bottom_portrait = (int) mContext.getResources().getDimension(R.dimen.floating_btn_padding_bottom_portrait);
    public final int floating_btn_padding_bottom_landscape = (int) mContext.getResources().getDimension(R.dimen.floating_btn_padding_bottom_landscape);
    /**
     * Right-edge offset of the expanded three-button toolbar: a 60 px button width and 20 px right
     * padding give 60 * 3 + 20 = 200, so the window starts at x = windowWidth - 200.
     */
    public final int xFloatingButtonToRight = (int) (mContext.getResources().getDimension(R.dimen.floating_btn_width) * DEFAULT_BUTTONS
            + mContext.getResources().getDimension(R.dimen.floating_btn_padding_right));
    /**
     * Offset for the two extra buttons shown while the sketch pen is active: with the same numbers
     * 60 * 5 + 20 = 320, which is 120 more, the two button widths that addSketchPenAnimator
     * shifts.
     */
    public final int xFloatingButtonToRight_5 = (int) (mContext.getResources().getDimension(R.dimen.floating_btn_width) * (DEFAULT_BUTTONS + MORE_BUTTONS)
            + mContext.getResources().getDimension(R.dimen.floating_btn_padding_right));
    /**
     * Distance from the window bottom in portrait: button height plus the shared bottom padding
     * plus the portrait-only padding; the next field is the landscape variant.
     */
    public final int yFloatingButtonToBottomPortrait = (int) (mContext.getResources().getDimension(R.dimen.floating_btn_height)
            + mContext.getResources().getDimension(R.dimen.floating_btn_padding_bottom) + floating_btn_padding_bottom_portrait);
    public final int yFloatingButtonToBottomLandscape = (int) (mContext.getResources().getDimension(R.dimen.floating_btn_height)
            + mContext.getResources().getDimension(R.dimen.floating_btn_padding_bottom) + floating_btn_padding_bottom_landscape);
    /**
     * The int cast applies to the sum before doubling: idle width 100 and end margin 10 give (100
     * + 10 + 20) * 2 + 20 = 280, so a collapsed bubble sits at x = windowWidth - 280.
     */
    public final int xFloatingButtonToRightByCollapse =
            (int) (mContext.getResources().getDimension(R.dimen.idle_floating_btn_layout_width)
                    + mContext.getResources().getDimension(R.dimen.idle_floating_btn_layout_margin_end) + 20) * 2 + 20;

    protected LinearLayout floatingLayout;
    protected LinearLayout mTool;
    protected RelativeLayout mIdle;

    private Handler mHandler;
    private Handler mMainHandler;

    // Whiteboard
    private boolean mWhiteBoardIsActive;
    /**
     * Records whether a show-palette request was the last one sent; activePalette toggles on it
     * and hidePalette resets it.
     */
    public boolean mPaletteIsActive;

    // Palette
    protected ImageView imageView;
    /**
     * Image level for the palette preview; 3250 is what setDrawableScaleLevel yields for progress
     * 6, since 2500 + 7500 * 6 / 60 = 3250.
     */
    protected int level = 3250;

    public ScreenShareToolObject(Context context, Handler mainHandler, WindowManager windowManager, Handler managerHandler) {
        super(context, sResource, managerHandler, windowManager);
        this.mMainHandler = mainHandler;
        // Starts with the portrait bottom margin and switches to the landscape one for any other
        // orientation, then places the window at the bottom-right using the three-button width.
        int floatingBottomMargin = yFloatingButtonToBottomPortrait;
        int windowWidth = Utils.getWindowWidth(mContext);
        int windowHeight = Utils.getWindowHeight(mContext);
        int orientation = Utils.getOrientation(mContext);
        if (Configuration.ORIENTATION_PORTRAIT != orientation) {
            floatingBottomMargin = yFloatingButtonToBottomLandscape;
        }
        setX(windowWidth - xFloatingButtonToRight);
        setY(windowHeight - floatingBottomMargin);
        // MyHandler is created on the constructing thread, so the countdown messages are handled
        // on that thread's looper.
        mHandler = new MyHandler(this);
    }

    @Override
    protected void createView() {
        super.createView();
        // floatingLayout holds either mTool (expanded) or mIdle (collapsed) as a child; collapse
        // and expand swap these two.
        floatingLayout = mView.findViewById(R.id.ll_floating_container);
        mTool = mView.findViewById(R.id.bg_layout);
        mIdle = mView.findViewById(R.id.idle_view);
    }

    @Override
    public void showView() {
        createView();
        if (mView == null) {
            return;
        }
        beforeAddView();
        try {
            mWindowManager.addView(mView, createParams());
            // The layout inflates with the idle bubble present; removing it leaves only the
            // expanded toolbar, which isCollapse then reports as not collapsed.
            floatingLayout.removeView(mIdle);
            afterAddView();
        } catch (Exception e) {
            Log.e(TAG, "showView: " + e.getMessage());
            mView = null;
        }
    }

    @Override
    protected void beforeAddView() {
        if (mView == null) {
            Log.e(TAG, "beforeAddView: mView == null");
            return;
        }
        // Each button is gated in addListenerOnLayout, so none of these callbacks runs before the
        // countdown has made stop_img visible.
        addListenerOnLayout(R.id.stop_img, () -> mMainHandler.sendEmptyMessage(Constant.MESSAGE_STOP_SCREEN_SHARING));
        addListenerOnLayout(R.id.collapsed_img, this::collapse);
        addListenerOnLayout(R.id.common_sketch_pen, this::activeSketchPen);
        addListenerOnLayout(R.id.sketch_pen_white_img, this::inactiveSketchPen);
        addListenerOnLayout(R.id.palette_img, this::activePalette);
        addListenerOnLayout(R.id.common_delete_black_img, this::clearWhiteboardView);

        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // ACTION_OUTSIDE is a touch outside this window; it closes the palette and
                    // consumes the event, while any other action is left unhandled here.
                    case MotionEvent.ACTION_OUTSIDE: {
                        Log.i(TAG, "onTouch: ACTION_OUTSIDE");
                        ScreenShareToolObject.this.hidePalette();
                        return true;
                    }
                    default:
                        return false;
                }
            }
        });
        // The idle bubble's click is not gated on stop_img, and it brings the toolbar back through
        // expand.
        mIdle.setOnClickListener(view -> {
            Log.i(TAG, "mIdle onClick: ");
            expand();
        });
    }

    @Override
    protected void afterAddView() {
        countdown();
    }

    @Override
    protected WindowManager.LayoutParams createParams() {
        WindowManager.LayoutParams params = super.createParams();
        // The window requests portrait orientation whatever the device's current orientation is.
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        return params;
    }

    private void countdown() {
        // Posts all three steps at once with delays of 1, 2 and 3 s, so the text reads 2, then 1,
        // and the toolbar becomes live at 3 s.
        mHandler.sendEmptyMessageDelayed(Constant.MESSAGE_SCREEN_SHARING_COUNTDOWN_2_SECOND, 1000);
        mHandler.sendEmptyMessageDelayed(Constant.MESSAGE_SCREEN_SHARING_COUNTDOWN_1_SECOND, 1000 + 1000);
        mHandler.sendEmptyMessageDelayed(Constant.MESSAGE_SCREEN_SHARING_COUNTDOWN_0_SECOND, 1000 + 1000 + 1000);
    }

    private void onCountdown(int second) {
        Log.i(TAG, "onCountdown: second = " + second);
        // Messages can arrive after showView failed and cleared mView; they are then ignored.
        if (mView == null) {
            return;
        }
        switch (second) {
            case DELAY_0_SEC: {
                // The zero step ends the countdown: revealing the stop button also ungates every
                // toolbar button, and the main handler is asked to add the track and the manager
                // handler to clear the DRM tip.
                setVisibilityOfRelativeLayout(R.id.countdown_layout, View.GONE);
                setVisibilityOfRelativeLayout(R.id.stop_img, View.VISIBLE);
                mMainHandler.sendEmptyMessage(Constant.MESSAGE_ADD_TRACK_TO_PEER_CONNECTION);
                mManagerHandler.sendEmptyMessage(Constant.MESSAGE_SCREEN_SHARING_CLEAR_DRM_TIP_VIEW);
            }
            break;
            case DELAY_1_SEC:
            case DELAY_2_SEC: {
                TextView textView = mView.findViewById(R.id.countdown_text);
                textView.setText(String.valueOf(second));
            }
            break;
            default:
        }
    }

    private void addListenerOnLayout(int id, Runnable callback) {
        RelativeLayout button = mView.findViewById(id);
        button.setOnClickListener(view -> {
            // stop_img is looked up on every click, so the gate follows its current visibility; a
            // null callback leaves the button inert.
            RelativeLayout stopImg = mView.findViewById(R.id.stop_img);
            if (stopImg.getVisibility() != View.VISIBLE) {
                return;
            }
            if (callback != null) {
                callback.run();
            }
        });
    }

    private void collapse() {
        Log.i(TAG, "collapse: ");
        hidePalette();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) mView.getLayoutParams();
        // Sets an absolute x rather than a delta, so collapsing from either toolbar width lands at
        // the same spot.
        params.x = Utils.getWindowWidth(mContext) - xFloatingButtonToRightByCollapse;
        mWindowManager.updateViewLayout(mView, params);
        floatingLayout.removeView(mTool);
        floatingLayout.addView(mIdle);
    }

    public void expand() {
        Log.i(TAG, "expand: ");
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) mView.getLayoutParams();
        // Subtracting the difference restores the pre-collapse offset: with the example figures x
        // goes from windowWidth - 280 to windowWidth - 200, or to windowWidth - 320 while the
        // whiteboard is active.
        if (mWhiteBoardIsActive) {
            params.x -= (xFloatingButtonToRight_5 - xFloatingButtonToRightByCollapse);
        } else {
            params.x -= (xFloatingButtonToRight - xFloatingButtonToRightByCollapse);
        }
        mWindowManager.updateViewLayout(mView, params);
        floatingLayout.removeView(mIdle);
        floatingLayout.addView(mTool);
    }

    public boolean isCollapse() {
        // Collapsed exactly when the idle bubble is currently a child of floatingLayout.
        View iv = floatingLayout.findViewById(R.id.idle_view);
        return iv != null;
    }

    public boolean ismWhiteBoardIsActive() {
        return mWhiteBoardIsActive;
    }

    private void activeSketchPen() {
        Log.i(TAG, "activeSketchPen: ");
        mWhiteBoardIsActive = true;
        sendEmptyMessage(Constant.MESSAGE_SCREEN_SHARING_SHOW_WHITEBOARD);

        // Moves the window left by two button widths before revealing delete, palette and the
        // white pen, so the wider toolbar keeps its right edge.
        addSketchPenAnimator(true);

        setVisibilityOfRelativeLayout(R.id.common_delete_black_img, View.VISIBLE);
        setVisibilityOfRelativeLayout(R.id.palette_img, View.VISIBLE);
        {
            // imageView is first assigned here, so setDrawableScaleLevel and
            // setPaletteImageBackgroundByColor rely on the pen having been activated at least
            // once.
            imageView = mView.findViewById(R.id.palette_img_background);
            imageView.setImageLevel(level);
        }
        setVisibilityOfRelativeLayout(R.id.sketch_pen_white_img, View.VISIBLE);
        setVisibilityOfRelativeLayout(R.id.common_sketch_pen, View.GONE);
    }

    public void setDrawableScaleLevel(int progress) {
        Log.i(TAG, "setDrawableScaleLevel: ");
        // Maps progress linearly onto levels with integer arithmetic: 0 gives 2500, 30 gives 2500
        // + 225000 / 60 = 6250, 60 gives 10000; progress above 60 yields levels beyond 10000.
        level = 2500 + 7500 * progress / 60;
        imageView.setImageLevel(level);
    }

    private void inactiveSketchPen() {
        Log.i(TAG, "inactiveSketchPen: ");
        mWhiteBoardIsActive = false;
        sendEmptyMessage(Constant.MESSAGE_SCREEN_SHARING_HIDE_WHITEBOARD);

        setVisibilityOfRelativeLayout(R.id.common_delete_black_img, View.GONE);
        // Reverses the shift made in activeSketchPen; the later hidePalette and clear message mean
        // turning the pen off also closes the palette and discards the drawing.
        addSketchPenAnimator(false);
        setVisibilityOfRelativeLayout(R.id.palette_img, View.GONE);
        setVisibilityOfRelativeLayout(R.id.sketch_pen_white_img, View.GONE);
        hidePalette();
        sendEmptyMessage(Constant.MESSAGE_SCREEN_SHARING_CLEAR_WHITEBOARD);
        setVisibilityOfRelativeLayout(R.id.common_sketch_pen, View.VISIBLE);
    }

    private void addSketchPenAnimator(boolean isActive) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) mView.getLayoutParams();
        int x = params.x;
        // Two button widths, the same as the gap between the five- and three-button offsets; left
        // when active, right when inactive.
        int widthFloatingButton = (int) (2 * mContext.getResources().getDimension(R.dimen.floating_btn_width));
        x = isActive ? x - widthFloatingButton : x + widthFloatingButton;
        params.x = x;
        mWindowManager.updateViewLayout(mView, params);
    }

    private void activePalette() {
        Log.i(TAG, "activePalette: ");
        // Toggles on the flag alone, so a palette closed by collapse or an outside tap opens again
        // on the next tap.
        if (mPaletteIsActive) {
            hidePalette();
        } else {
            showPalette();
        }
    }

    private void clearWhiteboardView() {
        Log.i(TAG, "clearWhiteboardView: ");
        sendEmptyMessage(Constant.MESSAGE_SCREEN_SHARING_CLEAR_WHITEBOARD);
    }

    public int getWidth() {
        if (null != mView) {
            LinearLayout bg = mView.findViewById(R.id.ll_floating_container);
            // Returns 0 when there is no view, and also before the container has been laid out.
            return bg.getWidth();
        }
        Log.e(TAG, "getWidth: mView == null");
        return 0;
    }

    private void hidePalette() {
        mPaletteIsActive = false;
        sendEmptyMessage(Constant.MESSAGE_SCREEN_SHARING_HIDE_PALETTE);
    }

    private void showPalette() {
        mPaletteIsActive = true;
        sendEmptyMessage(Constant.MESSAGE_SCREEN_SHARING_SHOW_PALETTE);
    }

    /**
     * Ids passed here are looked up as RelativeLayout; nothing changes when mView is null.
     */
    private void setVisibilityOfRelativeLayout(int id, int visible) {
        if (null != mView) {
            RelativeLayout view = mView.findViewById(id);
            view.setVisibility(visible);
        }
    }

    /**
     * Holds the tool object weakly, so pending countdown messages do not keep it reachable; once
     * it is collected they are dropped.
     */
    private static class MyHandler extends Handler {
        private WeakReference<ScreenShareToolObject> mWeakReference;

        public MyHandler(ScreenShareToolObject screenShareToolObject) {
            mWeakReference = new WeakReference<>(screenShareToolObject);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d(TAG, "handleMessage:" + msg.what);
            switch (msg.what) {
                case Constant.MESSAGE_SCREEN_SHARING_COUNTDOWN_2_SECOND: {
                    if (mWeakReference.get() != null)
                        mWeakReference.get().onCountdown(DELAY_2_SEC);
                    break;
                }
                case Constant.MESSAGE_SCREEN_SHARING_COUNTDOWN_1_SECOND: {
                    if (mWeakReference.get() != null)
                        mWeakReference.get().onCountdown(DELAY_1_SEC);
                    break;
                }
                case Constant.MESSAGE_SCREEN_SHARING_COUNTDOWN_0_SECOND: {
                    if (mWeakReference.get() != null)
                        mWeakReference.get().onCountdown(DELAY_0_SEC);
                    break;
                }
                default:
                    break;
            }

        }
    }

    /**
     * color is compared with color resource ids, not color values; an unmatched value keeps the
     * current drawable but still reapplies the level.
     */
    public void setPaletteImageBackgroundByColor(int color) {
        if (null == mView) return;
        switch (color) {
            case R.color.yellow: {
                // round_button_yellow
                ScaleDrawable scaleDrawable = new ScaleDrawable(mContext.getDrawable(R.drawable.round_button_yellow), Gravity.CENTER, 1.0f, 1.0f);
                imageView.setImageDrawable(scaleDrawable);
            }
            break;
            case R.color.red: {
                // round_button_red
                ScaleDrawable scaleDrawable = new ScaleDrawable(mContext.getDrawable(R.drawable.round_button_red), Gravity.CENTER, 1.0f, 1.0f);
                imageView.setImageDrawable(scaleDrawable);
            }
            break;
            case R.color.white: {
                // round_button_white
                ScaleDrawable scaleDrawable = new ScaleDrawable(mContext.getDrawable(R.drawable.round_button_white), Gravity.CENTER, 1.0f, 1.0f);
                imageView.setImageDrawable(scaleDrawable);
            }
            break;
            case R.color.black: {
                // round_button_black
                ScaleDrawable scaleDrawable = new ScaleDrawable(mContext.getDrawable(R.drawable.round_button_black), Gravity.CENTER, 1.0f, 1.0f);
                imageView.setImageDrawable(scaleDrawable);
            }
            break;
            default:
                break;
        }
        // Reapplies the stored level to whichever drawable the view now holds.
        imageView.setImageLevel(level);
    }
}
