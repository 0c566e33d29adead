/*
 * Checks the profile, settings and account screens the way a signed-in user reaches them. Each
 * test first calls `home`, which creates a new +91 user in the backend, signs them in and waits
 * for the home greeting. Steps then tap views inside the fragment container, and checks compare
 * the screen, the stored preferences and the backend record. `account` reads that record back by
 * email and password through the backend's password check.
 */
package com.renvodor.renvodor;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;

import com.renvodor.renvodor.Fragments.AboutUsFragment;
import com.renvodor.renvodor.Fragments.ChangeEmailFragment;
import com.renvodor.renvodor.Fragments.ChangePhoneFragment;
import com.renvodor.renvodor.Fragments.ContactListFragment;
import com.renvodor.renvodor.Fragments.EditProfileFragment;
import com.renvodor.renvodor.Fragments.GroupListFragment;
import com.renvodor.renvodor.Fragments.HelpFragment;
import com.renvodor.renvodor.Utility.PrefsManager;
import com.renvodor.renvodor.activity.Activity_addcontact;
import com.renvodor.renvodor.activity.Activity_welcome;
import com.renvodor.renvodor.activity.MainActivity;
import com.renvodor.renvodor.activity.activity_login_signup;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile, settings and account jobs, each from the home screen of a signed-in user. */
public class ProfileTest extends AppTest {

    /**
     * Replaced when a test relaunches the home screen from a restart intent.
     */
    private MainActivity main;
    /**
     * The backend id of the user signed up by `home`, used when building group posts.
     */
    private String id;

    /** Signs a new +91 user up and in, and starts the app at its home screen. */
    private void home(String name, String phone, String password) {
        id = signUp(name, phone, name + "@example.com", password, "+91");
        logIn(id, name, phone, name + "@example.com");
        main = launch(MainActivity.class, null).get();
        // The greeting shows the name followed by a comma.
        waitFor("the home screen", () -> texts(screen()).contains(name + ","));
    }

    private View screen() {
        return main.findViewById(R.id.frame_container);
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private void tap(int viewId) {
        screen().findViewById(viewId).performClick();
        waitFor("the tap to settle", () -> true);
    }

    private EditText fill(int viewId, String text) {
        // Looks the field up inside the fragment container, so it only finds fields of the
        // fragment shown at that moment.
        EditText field = screen().findViewById(viewId);
        field.setText(text);
        return field;
    }

    private static String account(String email, String password) {
        // The raw response body. The tests look for substrings such as "found", "not" or a field's
        // stored value.
        return post("/login/check-password", "email", email, "password", password);
    }

    /** Taps a row behind the enter_password dialog and types the password into the dialog. */
    private EditText enterPassword(int row, String password) {
        tap(row);
        // The most recent dialog is the password dialog the tap just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.et_pass);
        field.setText(password);
        dialog.findViewById(R.id.tv_ok).performClick();
        return field;
    }

    @Test
    public void settingsShowTheProfileAndSwitchTheDistanceUnit() {
        home("asha", "9876543210", "secret1");
        tap(R.id.lay_settings);
        waitFor("the distance unit", () -> texts(screen()).contains("Kilometres"));
        assertTrue(texts(screen()).containsAll(Arrays.asList("asha", "9876543210")));

        // Switches to miles and then back to kilometres, so the test ends on the unit it started
        // with.
        for (String unit : new String[]{"Miles", "Kilometres"}) {
            tap(R.id.lay_distance);
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(unit.equals("Miles") ? R.id.miles : R.id.lay_killometer).performClick();
            // The backend and the "Renvodor" preferences store the unit as "1" for miles and "0"
            // for kilometres.
            String code = unit.equals("Miles") ? "1" : "0";
            waitFor("the backend's unit", () -> post("/creategroup/fetch-country-code", "phone", "9876543210").contains("\"miles\":" + code));
            assertFalse(dialog.isShowing());
            assertTrue(texts(screen()).contains(unit));
            assertEquals(code, main.getSharedPreferences("Renvodor", 0).getString("miles", ""));
        }
    }

    @Test
    public void editProfileChangesNamePasswordAndEmail() {
        home("ravi", "9123456780", "secret2");
        tap(R.id.lay_settings);
        tap(R.id.lay_profile);
        tap(R.id.lay_change_username);
        // A name of spaces only counts as empty and is refused.
        EditText name = fill(R.id.et_username, "   ");
        tap(R.id.tv_ok);
        assertEquals("Username can't  be empty!", String.valueOf(name.getError()));
        fill(R.id.et_username, "Ravi K");
        tap(R.id.tv_ok);
        waitFor("the profile screen", () -> shown() instanceof EditProfileFragment);
        assertTrue(texts(screen()).contains("Ravi K"));
        assertTrue(account("ravi@example.com", "secret2").contains("\"username\":\"Ravi K\""));

        ConnectivityManager network = main.getSystemService(ConnectivityManager.class);
        NetworkInfo online = network.getActiveNetworkInfo();
        // The change-password screen is opened with no active network. The network is restored
        // before the form is sent.
        shadowOf(network).setActiveNetworkInfo(null);
        tap(R.id.lay_change_password);
        shadowOf(network).setActiveNetworkInfo(online);
        fill(R.id.et_old_pass, "wrong22");
        fill(R.id.et_new_pass, "secret8");
        fill(R.id.et_confirm_pass, "secret8");
        tap(R.id.tv_ok);
        EditText oldPassword = main.findViewById(R.id.et_old_pass);
        waitFor("the refusal", () -> "Wrong Password".equals(String.valueOf(oldPassword.getError())));
        // After the refused change the old password still signs in.
        assertTrue(account("ravi@example.com", "secret2").contains("found"));
        fill(R.id.et_old_pass, "secret2");
        fill(R.id.et_new_pass, "secret9");
        fill(R.id.et_confirm_pass, "secret9");
        tap(R.id.tv_ok);
        waitFor("the profile screen", () -> shown() instanceof EditProfileFragment);
        assertEquals("Password Changed Successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(account("ravi@example.com", "secret9").contains("found"));

        // The password from before the change must now be refused.
        EditText password = enterPassword(R.id.lay_change_email, "secret2");
        waitFor("the refusal", () -> "Wrong Password".equals(String.valueOf(password.getError())));
        assertTrue(shown() instanceof EditProfileFragment);
        enterPassword(R.id.lay_change_email, "secret9");
        waitFor("the email screen", () -> shown() instanceof ChangeEmailFragment);
        fill(R.id.et_email, "ravi.k@example.com");
        tap(R.id.tv_ok);
        waitFor("the new email", () -> "ravi.k@example.com".equals(PrefsManager.getInstance(main).getEmail()));
        assertTrue(account("ravi.k@example.com", "secret9").contains("found"));
    }

    @Test
    public void changePhoneNeedsTheCodeSentBySms() {
        home("mira", "9988776655", "secret3");
        tap(R.id.lay_settings);
        tap(R.id.lay_profile);
        enterPassword(R.id.lay_change_phone, "secret3");
        waitFor("the phone screen", () -> shown() instanceof ChangePhoneFragment);
        waitFor("the country code", () -> texts(screen()).contains("+91"));

        fill(R.id.et_phone, "9988770000");
        tap(R.id.tv_request_otp);
        waitFor("the code", () -> "OTP sent".equals(ShadowToast.getTextOfLatestToast()));
        // The last six characters of the SMS sent to the new number are the code.
        String sms = backend.sms("9988770000").get(0);
        String code = sms.substring(sms.length() - 6);
        // Picks a six-digit code that is sure to differ from the real one.
        fill(R.id.edit_otp, code.equals("000000") ? "111111" : "000000");
        tap(R.id.tv_submit);
        assertEquals("Invalid Otp.", ShadowToast.getTextOfLatestToast());
        assertEquals("9988776655", PrefsManager.getInstance(main).getPhone());

        // Typing the right code is enough to change the number, without tapping submit.
        fill(R.id.edit_otp, code);
        waitFor("the new phone", () -> "9988770000".equals(PrefsManager.getInstance(main).getPhone()));
        assertTrue(account("mira@example.com", "secret3").contains("\"phone\":\"9988770000\""));
    }

    @Test
    public void pictureIsPickedShownAndUploaded() throws Exception {
        home("nina", "9000011111", "secret4");
        tap(R.id.lay_settings);
        tap(R.id.lay_profile);
        tap(R.id.lay_choose_dp);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40×30 PNG made in memory, so no file is needed.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        // a picked image with no file path: a contact's photo
        PhoneBook.install();
        Uri picked = Uri.parse("content://com.android.contacts/display_photo/7");
        // The supplier makes a new stream on each call, so the image can be read more than once.
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ImageView crop = (ImageView) ((ViewGroup) screen().findViewById(R.id.CropImageView)).getChildAt(0);
        waitFor("the picked image", () -> crop.getDrawable() != null);
        // The width of 40 shows it is the picked image that was loaded.
        assertEquals(40, crop.getDrawable().getIntrinsicWidth());

        tap(R.id.savebutton);
        waitFor("the upload", () -> "Upload Successfull !!".equals(ShadowToast.getTextOfLatestToast()));
        // A successful upload restarts the home screen. The test relaunches it with that same
        // intent.
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        main = launch(MainActivity.class, restart).get();
        ImageView drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.img_self);
        // Picasso hands its results over in batches after a short delay: let the time pass
        waitFor("the new picture in the drawer", () -> {
            // Each check lets 250 ms of main-looper time pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return drawer.getDrawable() != null;
        });
        tap(R.id.lay_settings);
        waitFor("the new picture on Settings", () -> ((ImageView) screen().findViewById(R.id.img_self)).getDrawable() != null);
    }

    @Test
    public void notificationSettingsKeepVibrateAndTone() {
        home("omar", "9000022222", "secret5");
        tap(R.id.lay_settings);
        tap(R.id.lay_notifications);
        // "Default" is the tone label shown before any tone is picked.
        assertTrue(texts(screen()).contains("Default"));
        Switch vibrate = screen().findViewById(R.id.switchButton);
        for (boolean on : new boolean[]{true, false}) {
            vibrate.performClick();
            // Each tap flips the vibrate switch, and the stored status follows it: on, then off.
            assertEquals(on, PrefsManager.getInstance(main).getStatus());
        }

        tap(R.id.layNotificationTone);
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        Uri tone = Uri.parse("file:///system/media/audio/ringtones/Bells.ogg");
        // Gives the media player a duration for the tone's URI, so the picked tone can be
        // prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, tone), new ShadowMediaPlayer.MediaInfo(3000, 0));
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), PrefsManager.getInstance(main).getRingtone());
        String title = PrefsManager.getInstance(main).getRingtoneName();
        assertFalse(title.isEmpty());
        assertTrue(texts(screen()).contains(title));
    }

    @Test
    public void privacySwitchSendsTheLocationSetting() {
        home("lena", "9000033333", "secret6");
        // An empty phone book, so contact queries from these screens return no rows.
        PhoneBook.install();
        tap(R.id.lay_settings);
        tap(R.id.lay_privacy);
        SwitchCompat location = screen().findViewById(R.id.switch_location);
        assertTrue(location.isChecked());
        AlarmManager alarms = main.getSystemService(AlarmManager.class);
        // Clears all alarms, so the checks below only see alarms set by the switch.
        alarms.cancelAll();

        location.performClick();
        waitFor("the setting off", () -> !PrefsManager.getInstance(main).isLocationEnabled());
        assertTrue(account("lena@example.com", "secret6").contains("\"locationsetting\":\"false\""));
        // With location off no alarm is left. Turning it on schedules one again.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        location.performClick();
        waitFor("the setting on", () -> PrefsManager.getInstance(main).isLocationEnabled());
        assertTrue(account("lena@example.com", "secret6").contains("\"locationsetting\":\"true\""));
        assertFalse(shadowOf(alarms).getScheduledAlarms().isEmpty());

        tap(R.id.lay_who_track_me);
        assertTrue(shown() instanceof ContactListFragment);
        // Pops the contact list off the back stack, returning to the privacy screen.
        main.getSupportFragmentManager().popBackStackImmediate();
        tap(R.id.layout_allowed_group);
        assertTrue(shown() instanceof GroupListFragment);
    }

    private void deleteAndConfirm() {
        tap(R.id.but_delete_my_account);
        // The dialog's positive button confirms the deletion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void deleteAccountNeedsNoGroupsAndTheRightDetails() {
        home("kiran", "9000044444", "secret7");
        // A group with this user as admin, which has to block deleting the account.
        String group = post("/creategroup", "group_info", "{\"group_name\":\"Home\",\"admin_of_group\":\"" + id + "\"}");
        tap(R.id.lay_settings);
        tap(R.id.lay_delete_my_account);
        fill(R.id.et_phone, "9000044444");
        EditText password = fill(R.id.et_password, "secret0");

        deleteAndConfirm();
        // The group check comes before the details check: the password is still wrong here, yet
        // the group message is the one shown.
        waitFor("the group refusal", () -> "Please Exit From all Groups First".equals(ShadowToast.getTextOfLatestToast()));
        // The regex takes the `_id` value out of the create response. Removing the user from that
        // group lets the next attempt get past the group check.
        post("/creategroup/delete-member2", "groupId", group.replaceAll(".*\"_id\":\"([^\"]+)\".*", "$1"), "member", "{\"memberId\":\"" + id + "\"}");
        deleteAndConfirm();
        waitFor("the wrong details", () -> "Wrong details".equals(String.valueOf(password.getError())));
        // A wrong password leaves the user signed in.
        assertTrue(PrefsManager.getInstance(main).isLoggedIn());

        password.setText("secret7");
        deleteAndConfirm();
        waitFor("the sign-in screen", () -> !PrefsManager.getInstance(main).isLoggedIn());
        assertEquals(activity_login_signup.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The deleted account no longer passes the password check, and the backend's answer
        // contains "not".
        assertTrue(account("kiran@example.com", "secret7").contains("not"));
    }

    @Test
    public void aboutUsHelpAndLogOut() {
        home("tara", "9000055555", "secret8");
        tap(R.id.tv_view_more);
        assertTrue(shown() instanceof AboutUsFragment);
        // Goes back to the home screen, where the settings row is.
        tap(R.id.img_back);
        tap(R.id.lay_settings);
        tap(R.id.lay_help);
        assertTrue(shown() instanceof HelpFragment);
        tap(R.id.lay_panic_contacts);
        assertEquals(Activity_addcontact.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        drawer(main, R.id.nav_logout);
        // Logging out finishes the home screen and starts the sign-in screen.
        assertTrue(main.isFinishing());
        assertEquals(activity_login_signup.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Clears the started intents, so the next one read is the splash screen's own.
        shadowOf(main).clearNextStartedActivities();
        Activity_welcome splash = launch(Activity_welcome.class, null).get();
        // With nobody signed in, the splash screen goes straight to the sign-in screen.
        assertEquals(activity_login_signup.class.getName(), nextStarted(splash).getComponent().getClassName());
    }
}
