/*
 * Floating palette with a seek bar for stroke width and four colour swatches. Each user change is
 * posted to the manager's handler as a message. The chosen swatch and seek-bar progress are kept
 * in static state, so a palette shown again restores the last choices.
 */
package com.samsung.connectime.app.screenShare;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.samsung.connectime.R;
import com.samsung.connectime.app.utils.Constant;
import com.samsung.connectime.app.utils.Values;

public class PaletteObject extends BasicFloatingObject {
    private static final String TAG = PaletteObject.class.getSimpleName();
    private static final int sResource = R.layout.palette_layout;
    /**
     * Sent width is this floor plus the seek-bar progress: progress 0 gives 4, progress 10 gives
     * 14.
     */
    public static final int MIN_STROKE_WIDTH = 4;
    /**
     * Static, so the highlighted swatch survives destroy() and a later show, and all instances
     * share it.
     */
    public static int currentColorSelected = R.id.palette_black_bg;
    
    public PaletteObject(Context context, Handler managerHandler, WindowManager windowManager) {
        super(context, sResource, managerHandler, windowManager);
    }
    
    @Override
    protected void beforeAddView() {
        if (mView == null) {
            Log.e(TAG, "beforeAddView: mView == null");
            return;
        }
        SeekBar seekBar = mView.findViewById(R.id.seekBar);
        // Progress is restored before the listener is attached, so restoring the saved value sends
        // no messages.
        seekBar.setProgress(Values.paletteStrokeProgress);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.i(TAG, "onProgressChanged: progress = " + progress);
                // stroke width
                sendMessageWithObj(Constant.MESSAGE_SCREEN_SHARING_SET_STROKE_WIDTH, MIN_STROKE_WIDTH + progress);
                // seek bar progress
                sendMessageWithObj(Constant.MESSAGE_SCREEN_SHARING_SET_DRAWABLE_LEVEL, progress);
                // Saved so the next palette shown starts at the same position.
                Values.paletteStrokeProgress = progress;
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Re-highlights the swatch recorded on the last selection.
        setSelectedById(currentColorSelected, true);
        
        // 115: brush color change
        addListenerOnLayout(R.id.palette_black, () -> {
            setSelectedById(R.id.palette_black_bg, true);
            sendMessageWithObj(Constant.MESSAGE_SCREEN_SHARING_SET_STROKE_COLOR, R.color.black);
        });
        
        addListenerOnLayout(R.id.palette_white, () -> {
            setSelectedById(R.id.palette_white_bg, true);
            sendMessageWithObj(Constant.MESSAGE_SCREEN_SHARING_SET_STROKE_COLOR, R.color.white);
        });
        
        addListenerOnLayout(R.id.palette_red, () -> {
            setSelectedById(R.id.palette_red_bg, true);
            sendMessageWithObj(Constant.MESSAGE_SCREEN_SHARING_SET_STROKE_COLOR, R.color.red);
        });
        
        addListenerOnLayout(R.id.palette_orange, () -> {
            setSelectedById(R.id.palette_orange_bg, true);
            sendMessageWithObj(Constant.MESSAGE_SCREEN_SHARING_SET_STROKE_COLOR, R.color.yellow);
        });
    }
    
    /**
     * Called only from beforeAddView() after its null check, since mView is used directly.
     * Highlights are cleared before the runnable runs. The order matters: setSelectedById()
     * records every id it touches, so the clear leaves the orange swatch recorded, and only the
     * runnable that follows records the real choice.
     */
    private void addListenerOnLayout(int layoutId, Runnable runnable) {
        mView.findViewById(layoutId)
                .setOnClickListener(view -> {
                    if (runnable != null) {
                        removeAllSelected();
                        runnable.run();
                    }
                });
    }
    
    private void removeAllSelected() {
        setSelectedById(R.id.palette_black_bg, false);
        setSelectedById(R.id.palette_white_bg, false);
        setSelectedById(R.id.palette_red_bg, false);
        setSelectedById(R.id.palette_orange_bg, false);
    }
    
    /**
     * The id is stored as current even when deselecting; a missing view is skipped.
     */
    private void setSelectedById(int id, boolean isSelected) {
        currentColorSelected = id;
        View view = mView.findViewById(id);
        if (view != null) {
            view.setSelected(isSelected);
        }
    }
}
