/*
 * Wraps a WhiteboardView as a floating object: createView replaces any earlier view with a fresh,
 * empty whiteboard, and the setters forward stroke settings to it.
 */
package com.samsung.connectime.app.screenShare;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

public class WhiteboardObject extends BasicFloatingObject {
    private static final String TAG = WhiteboardObject.class.getSimpleName();

    public WhiteboardObject(Context context, Handler managerHandler, WindowManager windowManager) {
        // Resource 0 because the view is built in code, not inflated.
        super(context, 0, managerHandler, windowManager);
    }

    @Override
    protected void createView() {
        if (mContext == null) {
            Log.e(TAG, "createView: mContext == null || mResource == 0");
            return;
        }
        destroy();
        mView = new WhiteboardView(mContext);
    }

    public void clearView() {
        if (null != mView)
            ((WhiteboardView) mView).clearView();
    }

    /**
     * Requires createView to have run first.
     */
    public void setStrokeWidth(int width) {
        ((WhiteboardView) mView).setStrokeWidth(width);
    }

    public void setStrokeColor(int resource) {
        ((WhiteboardView) mView).setColor(resource);
    }
}
