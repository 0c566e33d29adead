/*
 * Decides whether a package is in the background by asking ActivityManager for the running
 * processes and looking for one of foreground importance that hosts the package.
 */
package com.renvodor.renvodor.FirbasePushNotification;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * Tells whether the app is out of the user's sight, from the importance the system gives its
 * running processes.
 */
public class AppForegroundChecker {

    public static boolean isAppInBackground(Context context, String packageName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // With no process list to inspect, the app is treated as being in the background.
        if (processes == null) {
            return true;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only IMPORTANCE_FOREGROUND counts, so a visible or service process of the package
            // still yields true.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.pkgList != null && Arrays.asList(process.pkgList).contains(packageName)) {
                return false;
            }
        }
        return true;
    }
}
