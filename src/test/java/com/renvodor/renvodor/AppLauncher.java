/*
 * Runs the app once and prints its texts instead of asserting on them. It builds the splash
 * activity and waits for the next activity the splash starts. It then builds that activity from
 * the same intent and waits again before printing its texts. The main looper is idled by hand in
 * both waits, because under Robolectric only that delivers the app's posted work and answered
 * requests.
 */
package com.renvodor.renvodor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.renvodor.renvodor.activity.Activity_welcome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher does, against the backend that renvodor.baseUrl names, and
 * prints what the splash and the first screen show. Run by the README's start command; the
 * test run leaves it out (its name doesn't end in Test).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Activity splash = Robolectric.buildActivity(Activity_welcome.class).setup().get();
        System.out.println("Splash (" + splash.getClass().getSimpleName() + "): " + AppTest.texts(splash.getWindow().getDecorView()));
        Intent next = null;
        // Allows up to 300 rounds of 20 ms, about 6 seconds, for the splash to start its next
        // screen.
        for (int i = 0; i < 300 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        // Loads the class named by the started intent, so the first screen is whichever one the
        // splash chose.
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity first = Robolectric.buildActivity(type, next).setup().get();
        // Allows a fixed 100 rounds of 20 ms, about 2 seconds, for the first screen's requests to
        // be answered before its texts are read.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("First screen (" + type.getSimpleName() + "): " + AppTest.texts(first.getWindow().getDecorView()));
    }
}
