// Stand-in for Play services' ConnectionResult: why a GoogleApiClient failed to connect (the stand-in's clients never fail).
package com.google.android.gms.common;

/**
 * Empty here; Play services' ConnectionResult carries an error code and a resolution.
 */
public final class ConnectionResult {
}
