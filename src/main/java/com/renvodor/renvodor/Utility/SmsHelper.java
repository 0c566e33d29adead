/*
 * Builds service addresses from JVM system properties that fall back to built-in defaults. It also
 * composes SMS gateway GET URLs with a percent-encoded recipient and message. The gateway falls
 * back to the backend address when its own property is unset, so by default codes go through the
 * backend.
 */
package com.renvodor.renvodor.Utility;

import android.net.Uri;

/**
 * Addresses of the services the app talks to: its backend, the SMS gateway that delivers the
 * one-time codes, and Google's web APIs. Each one comes from a system property so that a run
 * can point it at another machine.
 */
public class SmsHelper {

    private static final String DEFAULT_BASE_URL = "http://203.0.113.10:3001";
    private static final String DEFAULT_MAPS_API_URL = "https://maps.googleapis.com";

    /**
     * The backend's address, without a trailing slash.
     */
    public static String getBaseUrl() {
        return System.getProperty("renvodor.baseUrl", DEFAULT_BASE_URL);
    }

    /**
     * The address of Google's web APIs (geocoding, nearby places).
     */
    public static String getMapsApiUrl() {
        return System.getProperty("renvodor.mapsApiUrl", DEFAULT_MAPS_API_URL);
    }

    private static String getSmsGatewayUrl() {
        // With renvodor.smsGatewayUrl unset, setting renvodor.baseUrl also moves the gateway.
        return System.getProperty("renvodor.smsGatewayUrl", getBaseUrl());
    }

    /**
     * The gateway URL that sends the code to a national (Indian) number.
     */
    public String buildSmsUrl(String phone, String code) {
        return buildUrl("/sms/send", phone, code);
    }

    /**
     * The gateway URL that sends the code to an international number (country code and number,
     * without the "+").
     */
    public String buildAlternateSmsUrl(String number, String code) {
        return buildUrl("/sms/send-international", number, code);
    }

    private String buildUrl(String path, String number, String code) {
        // Uri.encode escapes the number and the message, so spaces become %20. The path is
        // appended directly, so a base ending in a slash gives a double slash.
        return getSmsGatewayUrl() + path + "?to=" + Uri.encode(number)
                + "&message=" + Uri.encode("Your Renvodor verification code is " + code);
    }
}
