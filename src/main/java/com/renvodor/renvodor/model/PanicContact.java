/*
 * Mutable pair of a name and a mobile number.
 */
package com.renvodor.renvodor.model;

public class PanicContact {
    String name,mobile;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
