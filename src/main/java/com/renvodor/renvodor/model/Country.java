/*
 * Country entry that Gson fills from the name and dial_code keys.
 */
package com.renvodor.renvodor.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Country {
    @SerializedName("name")
    @Expose
    String name;
    @SerializedName("dial_code")
    @Expose
    String dialCode;

    public String getName() {
        return name;
    }

    public String getDialCode() {
        return dialCode;
    }

    @Override
    public String toString() {
        // Two lines, the name and then the dial code, e.g. "India\n+91".
        return name+ "\n" + dialCode;
    }
}
