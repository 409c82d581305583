/*
 * Immutable holder for a single sign-on result: an access token, a user id and a client id. They
 * are set once through the package-private constructor and read through getters.
 */
package com.samsung.connectime.app.bean;

public class SSOInfo
{
    final String SAAccessToken;
    final String SAUserId;
    final String SAClientId;

    SSOInfo(String SAAccessToken, String SAUserId, String SAClientId)
    {
        super();
        this.SAAccessToken = SAAccessToken;
        this.SAUserId = SAUserId;
        this.SAClientId = SAClientId;
    }

    public String getSAAccessToken()
    {
        return SAAccessToken;
    }

    public String getSAUserId()
    {
        return SAUserId;
    }


    public String getSAClientId()
    {
        return SAClientId;
    }

}
