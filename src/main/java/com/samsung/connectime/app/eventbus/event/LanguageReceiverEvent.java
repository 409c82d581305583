/*
 * Bus event marking a locale change, with a mutable flag. MainEventBus reacts to the event itself
 * and never reads the flag.
 */
package com.samsung.connectime.app.eventbus.event;

public class LanguageReceiverEvent {
    private boolean isLocaleChanged;
    
    public LanguageReceiverEvent(boolean isLocaleChanged) {
        this.isLocaleChanged = isLocaleChanged;
    }
    
    public boolean isLocaleChanged() {
        return isLocaleChanged;
    }
    
    public void setLocaleChanged(boolean localeChanged) {
        isLocaleChanged = localeChanged;
    }
}
