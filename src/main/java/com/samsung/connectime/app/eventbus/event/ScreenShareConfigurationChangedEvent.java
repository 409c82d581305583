/*
 * Bus event carrying new screen width, height and orientation for screen sharing, with a readable
 * toString() for logging.
 */
package com.samsung.connectime.app.eventbus.event;

public class ScreenShareConfigurationChangedEvent {
    public int mOrientation;
    public int heightPixels;
    public int widthPixels;
    
    /**
     * Arguments come in the order width, height, orientation; for example (1080, 2340, 1) prints
     * "widthPixels=1080, heightPixels=2340, mOrientation=1".
     */
    public ScreenShareConfigurationChangedEvent(int widthPixels, int heightPixels, int mOrientation) {
        this.widthPixels = widthPixels;
        this.heightPixels = heightPixels;
        this.mOrientation = mOrientation;
    }
    
    @Override
    public String toString() {
        return "widthPixels=" + widthPixels +
                ", heightPixels=" + heightPixels +
                ", mOrientation=" + mOrientation;
    }
}
