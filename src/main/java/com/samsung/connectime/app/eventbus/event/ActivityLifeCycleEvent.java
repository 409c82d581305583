/*
 * Holds only a nested two-value enum naming activity resume and pause; it carries no instance
 * data.
 */
package com.samsung.connectime.app.eventbus.event;

public class ActivityLifeCycleEvent {
    public enum lifeCycle {
        RESUME,
        PAUSE
    }
}
