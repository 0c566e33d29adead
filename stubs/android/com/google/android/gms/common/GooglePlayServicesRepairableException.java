// Stand-in for Play services' GooglePlayServicesRepairableException: Play services is unusable until the user repairs it.
package com.google.android.gms.common;

/**
 * Extends Exception directly and carries no status code or intent, unlike Play services' class.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
