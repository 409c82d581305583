/*
 * Marker bus event with no data; MainEventBus forwards it to the activity as a UI message.
 */
package com.samsung.connectime.app.eventbus.event;

public class ReceiveSATokenLoginEvent {
    
    public ReceiveSATokenLoginEvent() {
    }
}
