/*
 * Request body for a phone book sync: a country code plus a list of PhoneBook entries. toString
 * serializes the whole object, nested entries included, to JSON with Gson.
 */
package com.samsung.connectime.app.bean.rest.request;

import com.google.gson.Gson;

import java.util.List;

public class SyncPhoneBooksRequest {
    final String countryCode;
    final List<PhoneBook> phonebooks;

    public SyncPhoneBooksRequest(String countryCode, List<PhoneBook> phonebooks) {
        this.countryCode = countryCode;
        this.phonebooks = phonebooks;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
