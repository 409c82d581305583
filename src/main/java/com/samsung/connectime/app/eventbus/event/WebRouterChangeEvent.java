/*
 * Bus event carrying the current web route string; MainEventBus logs it and may bring the activity
 * forward.
 */
package com.samsung.connectime.app.eventbus.event;

public class WebRouterChangeEvent {
    public String curRouter;
    
    public WebRouterChangeEvent(String curRouter) {
        this.curRouter = curRouter;
    }
    
    @Override
    public String toString() {
        return curRouter;
    }
}
