/*
 * Marker bus event with no data; MainEventBus answers it by loading the home route and reloading
 * the web view.
 */
package com.samsung.connectime.app.eventbus.event;

public class ReceiveSALogoutEvent {
    public ReceiveSALogoutEvent() {
    }
}
