// Stand-in for Play services' Status: a status code and message; never carries a resolution here.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.IntentSender;

import java.io.Serializable;

/**
 * Serializable here; Play services' Status is Parcelable.
 */
public final class Status implements Result, Serializable {

    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode) {
        this(statusCode, null);
    }

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /** Starts the resolution if there is one; the stand-in's statuses have none. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
