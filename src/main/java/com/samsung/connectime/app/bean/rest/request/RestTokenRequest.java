/*
 * Request body holding an access token, an account id and a client id, plus a service id. The
 * service id starts as "togetherness" and is the only field that can change afterwards, through
 * setServiceId. toString prints the access token in full.
 */
package com.samsung.connectime.app.bean.rest.request;

public class RestTokenRequest {
    final String accessToken;
    final String accountId;
    final String samsungAccountClientId;
    String serviceId;

    public RestTokenRequest(String accessToken, String accountId, String samsungAccountClientId){
        this.accessToken = accessToken;
        this.accountId = accountId;
        this.samsungAccountClientId = samsungAccountClientId;
        // Default value used unless setServiceId replaces it.
        this.serviceId = "togetherness";
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    @Override
    public String toString() {
        return "RestTokenRequest{" +
                "accessToken='" + accessToken + '\'' +
                ", accountId='" + accountId + '\'' +
                ", samsungAccountClientId='" + samsungAccountClientId + '\'' +
                ", serviceId='" + serviceId + '\'' +
                '}';
    }
}
