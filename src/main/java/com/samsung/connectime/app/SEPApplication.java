package com.samsung.connectime.app;

import android.app.Application;

import com.samsung.connectime.SEPView;

/**
 * Holds the viewer's SEPView while SEPViewerActivity lives, so the sharing service can reach the page.
 */
public class SEPApplication extends Application {
    private SEPView mSEPView;

    public void setSEPView(SEPView sepView) {
        mSEPView = sepView;
    }

    public SEPView getSEPView() {
        return mSEPView;
    }
}
