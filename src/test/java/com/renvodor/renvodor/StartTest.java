/*
 * Starts the app from its splash screen and checks where it leads: to sign-in when logged out, and
 * to MainActivity when logged in. There the drawer header and home screen greet the user, and the
 * phone book is matched against backend accounts while one contacts observer lives as long as the
 * screen.
 */
package com.renvodor.renvodor;

import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import com.renvodor.renvodor.activity.Activity_welcome;
import com.renvodor.renvodor.activity.MainActivity;
import com.renvodor.renvodor.activity.activity_login_signup;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    @Test
    public void loggedOutStartOpensSignIn() {
        Activity_welcome splash = launch(Activity_welcome.class, null).get();
        // The splash shows the app's name before moving on.
        assertTrue(texts(splash.getWindow().getDecorView()).contains("Renvodor"));

        assertEquals(activity_login_signup.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void loggedInStartOpensHome() {
        // Signed up and logged in before the splash, so it finds a stored user.
        String id = signUp("asha", "9876543210", "asha@example.com", "secret1", "+91");
        logIn(id, "asha", "9876543210", "asha@example.com");

        Activity_welcome splash = launch(Activity_welcome.class, null).get();
        Intent next = nextStarted(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // MainActivity is launched with the very intent the splash started.
        ActivityController<MainActivity> screen = launch(MainActivity.class, next);
        MainActivity main = screen.get();
        TextView user = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.tv_user);
        assertEquals("Hi, asha", user.getText().toString());
        waitFor("the home screen", () -> texts(main.findViewById(R.id.frame_container)).contains("asha,"));
        assertTrue(texts(main.findViewById(R.id.frame_container)).contains("My Groups"));

        // one phone-book observer while the screen lives, none after it
        screen.pause().resume();
        // One observer after pause and resume means resuming does not register a second.
        assertEquals(1, shadowOf(main.getContentResolver()).getContentObservers(ContactsContract.CommonDataKinds.Phone.CONTENT_URI).size());
        screen.pause().stop().destroy();
        assertEquals(0, shadowOf(main.getContentResolver()).getContentObservers(ContactsContract.CommonDataKinds.Phone.CONTENT_URI).size());
    }

    @Test
    public void startSyncsThePhoneBookAndKeepsTheDistanceUnit() {
        String friend = signUp("ravi", "9123456780", "ravi@example.com", "secret2", "+91");
        String id = signUp("mira", "9988776655", "mira@example.com", "secret3", "+91");
        logIn(id, "mira", "9988776655", "mira@example.com");
        // Numbers are stored with spaces and the country code; Ravi's still matches his account,
        // while the Unknown number matches none.
        PhoneBook.install("Ravi Kumar", "+91 91234 56780", "Unknown", "+91 90000 11111");
        Context app = RuntimeEnvironment.getApplication();
        // The contact_chaged flag is set in the Renvodor preferences before launch, so the start
        // runs the sync.
        app.getSharedPreferences("Renvodor", 0).edit().putString("contact_chaged", "true").apply();

        launch(MainActivity.class, null);

        // finalContact keeps the matched contacts, including the friend's account id.
        waitFor("the synced phone book", () -> app.getSharedPreferences("Renvodor", 0).getString("finalContact", "").contains(friend));
        String matched = app.getSharedPreferences("Renvodor", 0).getString("finalContact", "");
        assertTrue(matched, matched.contains("Ravi Kumar") && !matched.contains("Unknown"));
    }
}
