/*
 * Connectivity checks over ConnectivityManager's active network. Each method fetches the current
 * NetworkInfo again, treats null as no connection, and requires isConnected before looking at the
 * transport type. Only the active network counts, so at most one of isWifiConnected and
 * isMobileConnected is true at a time.
 */
package com.renvodor.renvodor.Utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * Can return null when there is no default network; every caller here checks for that.
     */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    // Check to see if there is a network connection.
    public static boolean isConnected( Context context ) {
        NetworkInfo networkInfo = NetworkUtils.getActiveNetworkInfo(context);
        return (networkInfo != null && networkInfo.isConnected());
    }

    // Check to see if the network connection is WiFi.
    public static boolean isWifiConnected( Context context ) {
        NetworkInfo networkInfo = NetworkUtils.getActiveNetworkInfo(context);
        return (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
    }

    // Check to see if the network connection is mobile.
    public static boolean isMobileConnected( Context context ) {
        NetworkInfo networkInfo = NetworkUtils.getActiveNetworkInfo( context );
        return (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
    }

}
