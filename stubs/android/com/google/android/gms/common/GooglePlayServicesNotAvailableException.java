// Stand-in for Play services' GooglePlayServicesNotAvailableException: Play services is missing and cannot be repaired.
package com.google.android.gms.common;

/**
 * No error code here, unlike Play services' class.
 */
public final class GooglePlayServicesNotAvailableException extends Exception {
}
