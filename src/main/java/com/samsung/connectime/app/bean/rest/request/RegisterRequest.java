/*
 * Immutable request body carrying platform, push key, service id, device id and a Metadata object.
 * toString prints every field; for the metadata it uses the default Object form, since Metadata
 * defines no toString.
 */
package com.samsung.connectime.app.bean.rest.request;

public class RegisterRequest {
    final String platform;
    final String pushKey;
    final String serviceId;
    final String deviceId;

    final Metadata metadata;

    public RegisterRequest(String platform, String pushKey, String serviceId, String deviceId, Metadata metadata){
        this.platform = platform;
        this.pushKey = pushKey;
        this.serviceId = serviceId;
        this.deviceId = deviceId;
        this.metadata = metadata;
    }

    @Override
    public String toString() {
        return "RegisterRequest{" +
                "platform='" + platform + '\'' +
                ", pushKey='" + pushKey + '\'' +
                ", serviceId='" + serviceId + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", metadata=" + metadata +
                '}';
    }
}
