package com.samsung.connectime.app.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A phone contact: its name, photo and phone numbers. The page reads it as JSON.
 */
public class Contacts {
    public String displayName;
    public String picture;
    public List<String> phoneNumberList = new ArrayList<>();

    public Contacts() {
    }

    public Contacts(String displayName, String phoneNumber) {
        this.displayName = displayName;
        this.phoneNumberList.add(phoneNumber);
    }

    public List<String> getPhoneNumberList() {
        return phoneNumberList;
    }
}
