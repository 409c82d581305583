/*
 * Immutable request body that pairs an id with the replying user, the device and the reply text.
 * toString lists all four fields.
 */
package com.samsung.connectime.app.bean.rest.request;

public class ReplyRequest {

    final String id;
    final String userId;
    final String deviceId;
    final String reply;

    public ReplyRequest(String id, String userId, String deviceId, String reply){
        this.id = id;
        this.userId = userId;
        this.deviceId = deviceId;
        this.reply = reply;
    }

    @Override
    public String toString() {
        return "ReplyRequest{" +
                "id='" + id + '\'' +
                ", userId='" + userId + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", reply='" + reply + '\'' +
                '}';
    }
}
