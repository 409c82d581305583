/*
 * Small floating button overlay at the top-right. Tapping it removes the button and asks the
 * manager to expand the screen-share tool.
 */
package com.samsung.connectime.app.screenShare;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.samsung.connectime.R;
import com.samsung.connectime.app.utils.Constant;
import com.samsung.connectime.app.utils.Utils;

public class IdleBtnObject extends BasicFloatingObject {
    private static final String TAG = IdleBtnObject.class.getSimpleName();
    private static final int sResource = R.layout.idle_floating_button_view;
    
    public IdleBtnObject(Context context, Handler managerHandler, WindowManager windowManager) {
        super(context, sResource, managerHandler, windowManager);
        // Places the button against the right edge: window width minus layout width and both
        // margins. The three floats are summed before truncation, so 1080 - (120 + 16 + 16) gives
        // 928. y stays 0, the top edge.
        setX(Utils.getWindowWidth(mContext) - (int) (mContext.getResources()
                .getDimension(R.dimen.idle_floating_btn_layout_width) + mContext.getResources()
                .getDimension(R.dimen.idle_floating_btn_layout_margin_start) + mContext.getResources()
                .getDimension(R.dimen.idle_floating_btn_layout_margin_end)));
    }
    
    @Override
    protected void beforeAddView() {
        if (mView == null) {
            Log.e(TAG, "beforeAddView: mView == null");
            return;
        }
        LinearLayout mLayout = mView.findViewById(R.id.idle_layout);
        mLayout.setOnClickListener(view -> {
            Log.i(TAG, "mLayout onClick: ");
            // The button detaches itself before the message is posted; the manager handles the
            // expand request later on the handler's thread.
            destroy();
            sendEmptyMessage(Constant.MESSAGE_SCREEN_SHARING_EXPAND_SCREEN_SHARE_TOOL);
        });
    }
}
