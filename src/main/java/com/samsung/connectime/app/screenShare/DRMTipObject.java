/*
 * Overlay tip centred on the screen. The constructor computes a centred start position from the
 * window size and the tip's dimension resources. changePosition() recentres the attached view for
 * new window dimensions, for example after rotation.
 */
package com.samsung.connectime.app.screenShare;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import com.samsung.connectime.R;
import com.samsung.connectime.app.utils.Utils;

public class DRMTipObject extends BasicFloatingObject {
    public static final String TAG = DRMTipObject.class.getSimpleName();
    private static final int sResource = R.layout.drm_tip_view;
    
    public DRMTipObject(Context context, Handler ManagerHandler, WindowManager windowManager) {
        super(context, sResource, ManagerHandler, windowManager);
    
        // Centring uses integer division, so an odd leftover rounds down; a 1080-wide window and a
        // 600-wide tip give x = 240.
        int windowWidth = Utils.getWindowWidth(mContext);
        int windowHeight = Utils.getWindowHeight(mContext);
        setX((windowWidth - (int) mContext.getResources()
                .getDimension(R.dimen.drm_tip_layout_width)) / 2);
        setY((windowHeight - (int) mContext.getResources()
                .getDimension(R.dimen.drm_tip_layout_height)) / 2);
    }
    
    /**
     * Works on the attached view's params, so showView() must have run first; the new position is
     * applied at once through updateViewLayout().
     */
    public void changePosition(int windowWidth, int windowHeight) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) mView.getLayoutParams();
        params.x = (windowWidth - (int) mContext.getResources()
                .getDimension(R.dimen.drm_tip_layout_width)) / 2;
        params.y = (windowHeight - (int) mContext.getResources()
                .getDimension(R.dimen.drm_tip_layout_height)) / 2;
        Log.i(TAG, String.format("changePosition: params.x=%s, params.y=%s", params.x, params.y));
        mWindowManager.updateViewLayout(mView, params);
    }
}
