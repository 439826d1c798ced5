package com.netease.mobile.link.core;

/**
 * A phone number known for the account; token, when present, proves the user holds it.
 */
public class PhoneRecord {
    public final String phone;
    public final String token;

    public PhoneRecord(String phone, String token) {
        this.phone = phone;
        this.token = token;
    }
}
