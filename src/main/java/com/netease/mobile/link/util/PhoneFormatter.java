package com.netease.mobile.link.util;

/**
 * Shows a phone number with its middle digits hidden: 13812345678 becomes 138****5678.
 */
public final class PhoneFormatter {
    private PhoneFormatter() {
    }

    public static String format(String phone) {
        if (phone == null) {
            return "";
        }
        if (phone.length() != 11) {
            return phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }
}
