/*
 * Hosts the sign-in flow's fragments in one container and gives them helpers that hide the
 * keyboard and check e-mail and phone input. The first fragment is placed only on a fresh start;
 * after recreation, the fragment manager restores whichever screen was showing.
 */
package com.renvodor.renvodor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.renvodor.renvodor.Fragments.LoginFragment;
import com.renvodor.renvodor.R;

/**
 * Hosts the sign-in, sign-up and forgot-password screens. The sign-in screen is the base of the
 * stack: the other screens are added on top of it and go back to it.
 */
public class activity_login_signup extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_signup);
        // On restore, replacing would throw away the restored screen and show sign-in again.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame_container_login_signup, new LoginFragment())
                    .commit();
        }
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard however it was shown; the view must be attached for its window
        // token to be valid.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * A national phone number: digits only, 7 to 15 of them.
     */
    public boolean validatePhone(String phone) {
        // matches tests the whole string: "9876543" passes, a leading "+" fails, and 16 digits
        // fail.
        return phone != null && phone.matches("[0-9]{7,15}");
    }
}
