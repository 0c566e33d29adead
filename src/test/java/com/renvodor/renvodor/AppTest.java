/*
 * Gives the app tests their shared setup and helpers. Once per class, the backend is started and
 * its address goes into the system properties the app reads. Before each test the app's singletons
 * are dropped, and after each test every screen opened through launch is closed. The helpers drive
 * the app the way a user does: sign up and log in, post as another device, idle the looper until a
 * condition holds, and read texts from the view tree.
 */
package com.renvodor.renvodor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvodor.renvodor.Utility.PrefsManager;
import com.renvodor.renvodor.Utility.RequestManager;
import com.renvodor.renvodor.activity.MainActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Backend;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the backend stand-in, started in this JVM on a free
 * loopback port; the app's three addresses point at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Shared by the subclasses, which read SMS, mails and pushes from it and post to it.
     */
    protected static Backend backend;
    /**
     * Every screen built through launch, kept until closeScreens; static because launch is static.
     */
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    @BeforeClass
    public static void startBackend() {
        // Port 0 lets the backend take any free port; url() then names the one it took.
        backend = Backend.start(0);
        // Set before any screen starts, so the app reads these addresses instead of its own.
        System.setProperty("renvodor.baseUrl", backend.url());
        System.setProperty("renvodor.mapsApiUrl", backend.url());
        System.setProperty("renvodor.smsGatewayUrl", backend.url());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /**
     * The app keeps its preferences and request queue in singletons; each test gets new ones
     * for its own application.
     */
    @Before
    public void resetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{PrefsManager.class, RequestManager.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            // Clearing the static instance field makes the next getInstance build the object for
            // the current test's application.
            field.set(null, null);
        }
    }

    /**
     * Starts a screen as the host does (a null intent is the launcher's).
     */
    protected static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen;
    }

    /**
     * Closes the test's screens, so that none of their receivers, timers or windows acts in the
     * next test.
     */
    @After
    public void closeScreens() {
        for (ActivityController<?> screen : screens) {
            screen.close();
        }
        screens.clear();
    }

    /**
     * Signs a user up through the backend's own sign-up path and returns the new id.
     */
    protected static String signUp(String username, String phone, String email, String password, String countryCode) {
        // Parameters are sent as key and value pairs. miles is "0" for "+91" and "1" for any other
        // code, for example "1" for "+44".
        return post("/signup/insertuser2", "email", email, "phone", phone, "username", username,
                "et_confirm_password", password, "locationsetting", "true", "countrycode", countryCode,
                "miles", countryCode.equals("+91") ? "0" : "1");
    }

    /**
     * Stores the session the app keeps after signing in.
     */
    protected static void logIn(String id, String username, String phone, String email) {
        // Writes straight into the preferences, with no request to the backend; the id must come
        // from signUp so that the backend knows the user.
        PrefsManager prefs = PrefsManager.getInstance(RuntimeEnvironment.getApplication());
        prefs.setId(id);
        prefs.setUsername(username);
        prefs.setPhone(phone);
        prefs.setEmail(email);
        prefs.setLocationStatus(true);
        prefs.setLoggedIn(true);
    }

    /**
     * A form POST to the backend stand-in, as another user's device would send it.
     */
    protected static String post(String path, String... params) {
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < params.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(params[i]).append('=')
                        .append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(backend.url() + path).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Returns the response body; a failing status or a lost connection throws, and the
            // catch below turns it into a test failure.
            return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper until the condition holds: the app's requests are answered on
     * Volley's threads and delivered to the main looper.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Waits up to 30 seconds, idling the looper before each check and sleeping 20 ms after a
        // failed one.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Picks the item in the home screen's drawer, as a tap on it does, and lets the screen settle.
     */
    protected static void drawer(MainActivity main, int item) {
        // Calls the activity's own handler with the item from its drawer menu, as a tap on the
        // drawer would.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The next activity this screen starts, once it has started one.
     */
    protected static Intent nextStarted(Activity screen) {
        // Held in a one-element array so the lambda can store the intent it takes from the
        // shadow's queue.
        Intent[] next = new Intent[1];
        waitFor("the next screen of " + screen.getClass().getSimpleName(),
                () -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * The view under root that shows exactly this text, or null.
     */
    protected static View withText(View root, String text) {
        // Searches depth first and returns the first match in layout order; hidden views are
        // searched too.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The texts of the shown TextViews (and Buttons) under a view, in layout order.
     */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not VISIBLE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so the list holds only what a user would read.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
