/*
 * Connects app-wide bus events to the main viewer activity so that web-route, locale and login or
 * logout changes act on its web view and message queue. The constructor registers the instance on
 * the default greenrobot EventBus at once, so events posted afterwards reach the four @Subscribe
 * handlers. Each handler runs on the main thread and acts through the stored activity.
 * unregisterEvents() must be called when the activity goes away to stop delivery.
 */
package com.samsung.connectime.app.eventbus;

import android.content.Context;
import android.util.Log;

import com.samsung.connectime.app.SEPViewerActivity;
import com.samsung.connectime.app.eventbus.event.LanguageReceiverEvent;
import com.samsung.connectime.app.eventbus.event.ReceiveSALogoutEvent;
import com.samsung.connectime.app.eventbus.event.ReceiveSATokenLoginEvent;
import com.samsung.connectime.app.eventbus.event.WebRouterChangeEvent;
import com.samsung.connectime.app.utils.CommWithJS;
import com.samsung.connectime.app.utils.Constant;
import com.samsung.connectime.app.utils.Utils;
import com.samsung.connectime.app.utils.Values;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainEventBus {
    public static final String TAG = MainEventBus.class.getSimpleName();
    /**
     * Target of every handler. It is set once in the constructor; handlers other than
     * onLocaleChanged use it without a null check.
     */
    private SEPViewerActivity mActivity;
    
    public MainEventBus(SEPViewerActivity activity) {
        mActivity = activity;
        // Registering in the constructor means a second registration of the same instance would
        // make greenrobot throw, so call registerEvents() again only after unregisterEvents().
        registerEvents();
    }
    
    /**
     * ThreadMode.MAIN delivers on the main thread whatever thread posted, so handlers may touch
     * views and the web view directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebRouterChangeEvent(WebRouterChangeEvent event) {
        Log.i(TAG, "onWebRouterChangeEvent: " + event.curRouter);
        // The activity is brought to the front only while this global flag is set; otherwise the
        // route change is just logged.
        if (Values.onPressStartButtonOfScreenShare) {
            Utils.moveMainActivityToFront(mActivity);
        }
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocaleChanged(LanguageReceiverEvent event) {
        try {
            if (mActivity != null) {
                Context context = mActivity.getApplicationContext();
                // Takes the first entry of the configured locale list, the user's top preference.
                Locale locale = context.getResources().getConfiguration().getLocales().get(0);
                Log.i(TAG, "onLocaleChanged: " + locale);
                // Joins language and country with an underscore, for example en and US become
                // "en_US"; a locale with no country gives "en_".
                String language = locale.getLanguage() + "_" + locale.getCountry();
                Log.i(TAG, "onLocaleChanged: language=" + language);
                CommWithJS.onLanguageChanged(SEPViewerActivity.getWebView(), language);
            }
        } catch (Exception e) {
            Log.e(TAG, "onLocaleChanged: ", e);
        }
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveSALogout(ReceiveSALogoutEvent event) {
        Log.i(TAG, "onReceiveSALogout: ");
        // The home route is loaded first and the web view is reloaded after it.
        mActivity.loadUrl("https://app-portal.example#/Home");
        mActivity.reloadWebView();
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveSATokenLogin(ReceiveSATokenLoginEvent event) {
        Log.i(TAG, "onReceiveSATokenLogin: ");
        // Passes the login on as a message to the activity instead of acting here.
        mActivity.sendUIMessage(Constant.MESSAGE_ON_RECEIVE_SAMSUNG_ACCOUNT_TOKEN_LOGIN);
    }
    
    public void registerEvents() {
        EventBus.getDefault()
                .register(this);
    }
    
    public void unregisterEvents() {
        EventBus.getDefault()
                .unregister(this);
    }
}
