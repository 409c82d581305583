/*
 * Subscribes a screen-share manager object to the default EventBus for as long as this wrapper
 * lives. The manager itself is registered, not this wrapper, so its own @Subscribe methods receive
 * events. Registration happens in the constructor, and unregisterEvents() removes the manager
 * again.
 */
package com.samsung.connectime.app.eventbus;

import com.samsung.connectime.app.screenShare.ScreenShareToolManager;

import org.greenrobot.eventbus.EventBus;

public class ScreenShareEventBus {
    private ScreenShareToolManager manager;
    
    public ScreenShareEventBus(ScreenShareToolManager manager) {
        this.manager = manager;
        registerEvents();
    }
    
    public void registerEvents() {
        EventBus.getDefault()
                .register(manager);
    }
    
    public void unregisterEvents() {
        EventBus.getDefault()
                .unregister(manager);
    }
}
