/*
 * Immutable request body with platform, service id and device id, the same identifying fields as
 * RegisterRequest without the push key and metadata. toString lists all three.
 */
package com.samsung.connectime.app.bean.rest.request;

public class UnregisterRequest {
    final String platform;
    final String serviceId;
    final String deviceId;

    public UnregisterRequest(String platform, String serviceId, String deviceId) {
        this.platform = platform;
        this.serviceId = serviceId;
        this.deviceId = deviceId;
    }

    @Override
    public String toString() {
        return "UnregisterRequest{" +
                "platform='" + platform + '\'' +
                ", serviceId='" + serviceId + '\'' +
                ", deviceId='" + deviceId + '\'' +
                '}';
    }
}
