/*
 * Builds its layout in code: a centred vertical column holding the message and a spinning progress
 * bar, filling the screen under a full-screen theme with no title bar. closeProgressBar hides only
 * the spinner and leaves the message on screen.
 */
package com.samsung.connectime.app.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.samsung.connectime.R;

/**
 * Full-screen "no internet connection" dialog, with a progress bar while the app waits for a network.
 */
public class FullScreenDialog extends Dialog {
    /**
     * Kept so closeProgressBar can reach it. GONE also frees its space in the column, so the
     * message stays centred alone.
     */
    private final ProgressBar mProgressBar;

    public FullScreenDialog(Context context) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView message = new TextView(context);
        message.setText(R.string.MAPP_SID_BIZTV_CAAUG_NO_INTERNET_CONNECT);
        message.setTextColor(context.getColor(R.color.white));
        mProgressBar = new ProgressBar(context);
        layout.addView(message);
        layout.addView(mProgressBar);
        setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void closeProgressBar() {
        mProgressBar.setVisibility(View.GONE);
    }
}
