/*
 * One phone book entry: a display name with its list of phone numbers, held in a list by
 * SyncPhoneBooksRequest.
 */
package com.samsung.connectime.app.bean.rest.request;

import java.util.List;

public class PhoneBook {
    String displayName;
    List<String> phoneNumbers;

    public PhoneBook(String displayName, List<String> phoneNumbers) {
        this.displayName = displayName;
        this.phoneNumbers = phoneNumbers;
    }
}
