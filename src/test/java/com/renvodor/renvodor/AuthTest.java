/*
 * Tests sign-up, sign-in and password reset, each starting from the splash while logged out.
 * startLoggedOut clears the login flag and follows the splash to the sign-in activity. Each screen
 * helper waits for the expected fragment in the sign-in frame, fills its fields and presses its
 * button. Codes are read back from the SMS that the backend records. Checks look at field errors,
 * toasts, the next started activity and the stored preferences.
 */
package com.renvodor.renvodor;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.renvodor.renvodor.Fragments.CreateAccountEmailFragment;
import com.renvodor.renvodor.Fragments.CreateAccountOtpFragment;
import com.renvodor.renvodor.Fragments.CreateAccountPasswordFragment;
import com.renvodor.renvodor.Fragments.CreateAccountPhoneFragment;
import com.renvodor.renvodor.Fragments.CreateAccountUsernameFragment;
import com.renvodor.renvodor.Fragments.CreatePasswordFragment;
import com.renvodor.renvodor.Fragments.ForgotPasswordFragment;
import com.renvodor.renvodor.Fragments.LoginFragment;
import com.renvodor.renvodor.Fragments.OtpFragment;
import com.renvodor.renvodor.Utility.PrefsManager;
import com.renvodor.renvodor.activity.Activity_welcome;
import com.renvodor.renvodor.activity.MainActivity;
import com.renvodor.renvodor.activity.activity_login_signup;
import com.renvodor.renvodor.model.Country;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-up, sign-in and forgot password, each from the app's start while logged out. */
public class AuthTest extends AppTest {

    /**
     * The sign-in activity last opened; open replaces it, and screen, nextStarted and the network
     * checks all use it.
     */
    private activity_login_signup activity;

    private static PrefsManager prefs() {
        return PrefsManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Logged out (as the app's log-out leaves it), the app's start leads to the sign-in screen. */
    private void startLoggedOut() {
        // With the flag false, the splash must start the sign-in activity; open asserts that it
        // did.
        prefs().setLoggedIn(false);
        open(nextStarted(launch(Activity_welcome.class, null).get()));
    }

    private void open(Intent intent) {
        assertEquals(activity_login_signup.class.getName(), intent.getComponent().getClassName());
        activity = launch(activity_login_signup.class, intent).get();
    }

    /** Waits until the screen shown is of this class; returns its view. */
    private View screen(Class<? extends Fragment> type) {
        Fragment[] shown = new Fragment[1];
        // Waits until the fragment in the sign-in frame is of the given class and has built its
        // view, because the fragments change after answered requests.
        waitFor(type.getSimpleName(), () -> type.isInstance(shown[0] = activity.getSupportFragmentManager()
                .findFragmentById(R.id.frame_container_login_signup)) && shown[0].getView() != null);
        return shown[0].getView();
    }

    private static void type(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void click(View screen, int id) {
        screen.findViewById(id).performClick();
    }

    private static void waitForError(View screen, int id, String message) {
        EditText field = screen.findViewById(id);
        waitFor(message, () -> field.getError() != null && message.equals(field.getError().toString()));
    }

    private void assertNextIs(Class<?> type) {
        Intent next = nextStarted(activity);
        assertEquals(type.getName(), next.getComponent().getClassName());
        // When the next screen is the sign-in activity again, it becomes the current one, so later
        // helpers act on the new screen.
        if (type == activity_login_signup.class) {
            open(next);
        }
    }

    /** The code in the last SMS to this number. */
    private static String otp(String number) {
        // Waits until at least one SMS has reached this number, then reads the last of them.
        waitFor("an SMS to " + number, () -> !backend.sms(number).isEmpty());
        List<String> sms = backend.sms(number);
        // Keeps the six digits that end the message: "... 123456" gives "123456". A message not
        // ending in six digits is returned whole.
        return sms.get(sms.size() - 1).replaceAll(".*(\\d{6})$", "$1");
    }

    private View emailScreen(String email) {
        click(screen(LoginFragment.class), R.id.lay_signup);
        View screen = screen(CreateAccountEmailFragment.class);
        type(screen, R.id.et_email, email);
        // ch1 is the terms checkbox; the sign-up screen refuses to go on while it is unticked.
        click(screen, R.id.ch1);
        click(screen, R.id.but_next);
        return screen;
    }

    /** Picks the country from the searched list and sends the phone. */
    private View phoneScreen(String country, String phone) {
        View screen = screen(CreateAccountPhoneFragment.class);
        click(screen, R.id.edit_country_code);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SearchView) dialog.findViewById(R.id.search_view)).setQuery(country, false);
        ListView list = dialog.findViewById(R.id.listView_country_code);
        // Checks that the search left the wanted country first in the list before picking it.
        assertEquals(country, ((Country) list.getAdapter().getItem(0)).getName());
        list.performItemClick(null, 0, 0);
        type(screen, R.id.et_phone, phone);
        click(screen, R.id.but_next);
        return screen;
    }

    private View otpScreen(String username) {
        View screen = screen(CreateAccountUsernameFragment.class);
        type(screen, R.id.et_username, username);
        // Pressing next on the username screen sends the code, so the code screen and the SMS
        // follow.
        click(screen, R.id.lay_next);
        return screen(CreateAccountOtpFragment.class);
    }

    /** Signs up on the screens; the code comes by SMS to smsTo (the number as the gateway gets it). */
    private void signUpOnScreens(String email, String country, String phone, String smsTo, String username, String password) {
        startLoggedOut();
        emailScreen(email);
        phoneScreen(country, phone);
        View screen = otpScreen(username);
        type(screen, R.id.et_otp, otp(smsTo));
        click(screen, R.id.but_next);
        screen = screen(CreateAccountPasswordFragment.class);
        type(screen, R.id.et_password, password);
        type(screen, R.id.et_confirm_password, password);
        click(screen, R.id.but_next);
        // A successful sign-up goes straight to the home activity.
        assertNextIs(MainActivity.class);
    }

    private void signIn(String email, String password) {
        View screen = screen(LoginFragment.class);
        type(screen, R.id.et_email, email);
        type(screen, R.id.et_password, password);
        click(screen, R.id.but_login);
    }

    /** Forgot password by phone, up to the sign-in screen it leads back to. */
    private void resetByPhone(String phone, String smsTo, String password) {
        startLoggedOut();
        click(screen(LoginFragment.class), R.id.lay_forgot_password);
        View screen = screen(ForgotPasswordFragment.class);
        type(screen, R.id.et_email, phone);
        click(screen, R.id.but_next);
        screen = screen(OtpFragment.class);
        type(screen, R.id.et_otp, otp(smsTo));
        click(screen, R.id.but_next);
        screen = screen(CreatePasswordFragment.class);
        type(screen, R.id.et_password, password);
        type(screen, R.id.et_confirm_password, password);
        click(screen, R.id.but_next);
        assertNextIs(activity_login_signup.class);
        assertEquals("Password has been reset successfully!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void twoUsersSignUp() {
        // For India the SMS number is the phone as typed.
        signUpOnScreens("asha@example.com", "India", "9876543210", "9876543210", "asha", "secret1");
        String asha = prefs().getId();
        assertEquals("asha@example.com", prefs().getEmail());
        assertEquals("asha", prefs().getUsername());

        // For the United Kingdom the gateway gets "44" before the phone, so the SMS goes to
        // 447700900123.
        signUpOnScreens("tom@example.com", "United Kingdom", "7700900123", "447700900123", "tom", "secret2");
        assertNotEquals(asha, prefs().getId());
        assertEquals("tom@example.com", prefs().getEmail());
        // The password check's answer holds the country code "+44", which the sign-up screens
        // stored.
        assertTrue(post("/login/check-password", "email", "tom@example.com", "password", "secret2").contains("+44"));
    }

    @Test
    public void signUpRefusesATakenEmailOrPhoneAndAWrongOtp() {
        // The account is made through the backend, so its email and its phone are both taken
        // before the screens run.
        signUp("ravi", "9123456780", "ravi@example.com", "secret2", "+91");
        startLoggedOut();
        View screen = emailScreen("ravi@example.com");
        waitForError(screen, R.id.et_email, "Email already registered!");

        type(screen, R.id.et_email, "neha@example.com");
        click(screen, R.id.but_next);
        screen = phoneScreen("India", "9123456780");
        waitForError(screen, R.id.et_phone, "Phone number already registered!");

        type(screen, R.id.et_phone, "9000000001");
        click(screen, R.id.but_next);
        screen = otpScreen("neha");
        // Types a code sure to differ from the one sent: "111111" if "000000" was sent, else
        // "000000".
        type(screen, R.id.et_otp, otp("9000000001").equals("000000") ? "111111" : "000000");
        click(screen, R.id.but_next);
        waitForError(screen, R.id.et_otp, "Wrong otp!");
    }

    @Test
    public void signUpAsksForTheTermsSeesTheNetworkBackAndTellsAnEmailTakenMeanwhile() {
        // The screens must cope with the network dropping: the first switch to the sign-up screen
        // and the code check both happen offline.
        startLoggedOut();
        ConnectivityManager network = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo online = network.getActiveNetworkInfo();
        // Keeps the online network info so it can be restored; a null active network is what the
        // app sees as offline.
        shadowOf(network).setActiveNetworkInfo(null);
        click(screen(LoginFragment.class), R.id.lay_signup);
        View screen = screen(CreateAccountEmailFragment.class);
        shadowOf(network).setActiveNetworkInfo(online);
        type(screen, R.id.et_email, "lena@example.com");
        ((EditText) screen.findViewById(R.id.et_email)).onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("Please agree with the Terms and the Privacy Policy", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.ch1);
        click(screen, R.id.but_next);
        phoneScreen("India", "9000000002");
        screen = otpScreen("lena");
        type(screen, R.id.et_otp, otp("9000000002"));
        shadowOf(network).setActiveNetworkInfo(null);
        click(screen, R.id.but_next);
        // Expects the password screen to show even though the code was sent while offline.
        screen = screen(CreateAccountPasswordFragment.class);
        shadowOf(network).setActiveNetworkInfo(online);
        // Another sign-up takes lena's email after her email was checked, so the last step must be
        // refused.
        signUp("lena", "9000000003", "lena@example.com", "secret1", "+91");
        type(screen, R.id.et_password, "secret2");
        type(screen, R.id.et_confirm_password, "secret2");
        click(screen, R.id.but_next);
        waitFor("the refusal", () -> "Some Thing Has Gone Wrong! Please Try Again Later".equals(ShadowToast.getTextOfLatestToast()));
        // The progress dialog must be closed and the user still logged out after the refusal.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(prefs().isLoggedIn());
    }

    @Test
    public void aUserSignsIn() {
        String mira = signUp("mira", "9988776655", "mira@example.com", "secret3", "+91");
        startLoggedOut();
        signIn("mira@example.com", "secret3");
        assertNextIs(MainActivity.class);
        assertTrue(prefs().isLoggedIn());
        assertEquals(mira, prefs().getId());
        assertEquals("mira@example.com", prefs().getEmail());
        assertEquals("9988776655", prefs().getPhone());
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Signing in must also schedule an alarm.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void signInRefusesAWrongPassword() {
        signUp("kiran", "9811122233", "kiran@example.com", "secret1", "+91");
        startLoggedOut();
        signIn("kiran@example.com", "secret9");
        waitForError(screen(LoginFragment.class), R.id.et_password, "Wrong email or password");
        assertFalse(prefs().isLoggedIn());
    }

    @Test
    public void twoUsersResetTheirPasswordByPhoneAndSignIn() {
        String dev = signUp("dev", "9822233344", "dev@example.com", "secret1", "+91");
        String amy = signUp("amy", "7700900789", "amy@example.com", "secret2", "+44");
        // Indian numbers reach the SMS gateway with "91" in front, and British ones with "44".
        resetByPhone("9822233344", "919822233344", "newpass1");
        signIn("dev@example.com", "newpass1");
        assertNextIs(MainActivity.class);
        assertEquals(dev, prefs().getId());

        resetByPhone("7700900789", "447700900789", "newpass2");
        signIn("amy@example.com", "newpass2");
        assertNextIs(MainActivity.class);
        assertEquals(amy, prefs().getId());
    }

    @Test
    public void forgotPasswordByEmailMailsTheLink() throws Exception {
        signUp("sara", "9833344455", "sara@example.com", "secret1", "+91");
        startLoggedOut();
        click(screen(LoginFragment.class), R.id.lay_forgot_password);
        View screen = screen(ForgotPasswordFragment.class);
        type(screen, R.id.et_email, "sara@example.com");
        click(screen, R.id.but_next);
        // After the email is sent, the flow returns to the sign-in screen.
        screen(LoginFragment.class);
        assertEquals("Link sent to Your email address", ShadowToast.getTextOfLatestToast());
        String link = backend.mails("sara@example.com").get(0);
        assertTrue(link.startsWith(backend.url() + "/forgotpassword/verifymail/sara@example.com/"));
        // Opening the mailed link must give a page containing "verified".
        assertTrue(new String(new URL(link).openStream().readAllBytes()).contains("verified"));
    }
}
