/*
 * Accepts a text only when the whole of it matches the pattern, and refuses null before matching.
 */
package com.renvodor.renvodor.validation;

/**
 * Checks that a text is a phone number: an optional leading "+" and then 7 to 15 digits, the
 * lengths a phone number may have.
 */
public class PhoneValidator {

    private static final String PHONE_PATTERN = "^\\+?[0-9]{7,15}$";

    public boolean isValid(String phone) {
        return phone != null && phone.matches(PHONE_PATTERN);
    }
}
