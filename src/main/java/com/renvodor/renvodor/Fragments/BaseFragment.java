/*
 * Gives every app fragment one set of helpers: short toasts and a generic error snackbar, debug
 * logging under one tag, popping the back stack, dismissing progress dialogs, hiding the keyboard
 * and checking email and phone text. Many public methods are aliases that forward to one
 * implementation. A subclass that overrides logDebug, goBack, prepareFragmentSwitch, dismissDialog
 * or hideKeyboard therefore changes every alias with it. Helpers that need a host check
 * getActivity() or getView() first and do nothing once the fragment is detached.
 */
package com.renvodor.renvodor.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.renvodor.renvodor.Utility.AppHelper;

import org.json.JSONArray;

/**
 * What the app's fragments share: messages, logging, going back, dialogs and the keyboard.
 */
public class BaseFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = "BaseFragment";

    /**
     * Set in onAttach, so it is null until the fragment is first attached and then holds the last
     * host it was attached to.
     */
    Context context;
    LinearLayout inviteFriendsLayout;
    String countryCode;
    JSONArray usersJson;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // Fragments with clickable views handle them
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Fragments with lists handle the taps
    }

    /**
     * Called when a group in a list is tapped; fragments that list groups handle it.
     */
    public void onGroupClick(int position, View v) {
        logDebug("group clicked " + position);
    }

    public void showMessage(String message) {
        // A toast needs a host activity, so a message that arrives after the fragment is detached
        // is dropped without a toast.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    protected void showErrorSnackbar() {
        // getView() is null before onCreateView and after onDestroyView, when there is no view to
        // anchor the snackbar to.
        if (getView() != null) {
            Snackbar.make(getView(), "Some Thing Has Gone Wrong! Please Try Again Later", Snackbar.LENGTH_LONG).show();
        }
    }

    protected void showRetrySnackbar() {
        showErrorSnackbar();
    }

    public void logDebug(String message) {
        Log.d(TAG, message);
    }

    public void logMessage(String message) {
        logDebug(message);
    }

    public void printLog(String message) {
        logDebug(message);
    }

    public void handleResponse(String response) {
        logDebug("response " + response);
    }

    public void handleRequestError() {
        logDebug("request failed");
    }

    /**
     * Goes back one screen.
     */
    public void goBack() {
        if (getActivity() != null) {
            // popBackStack is asynchronous: the entry is popped when the manager next runs its
            // pending transactions, not before this returns.
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    public void clearBackStack() {
        goBack();
    }

    public void resetState() {
        goBack();
    }

    /**
     * Before a tab opens another list, the current list leaves the back stack, so that Back
     * leaves the tabs instead of walking through them.
     */
    public void prepareFragmentSwitch() {
        // Pops exactly one back stack entry, the same as goBack.
        goBack();
    }

    public void resetTabs() {
        prepareFragmentSwitch();
    }

    public void beforeFragmentChange() {
        prepareFragmentSwitch();
    }

    public void dismissDialog(ProgressDialog dialog) {
        // Accepts null for a dialog that was never created, and the isShowing check skips a dialog
        // that was never shown or is already closed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void dismissProgress(ProgressDialog dialog) {
        dismissDialog(dialog);
    }

    public void hideProgressDialog(ProgressDialog dialog) {
        dismissDialog(dialog);
    }

    public void hideKeyboard() {
        if (getActivity() != null) {
            AppHelper.hideKeyboard(getActivity());
        }
    }

    public void hideSoftKeyboard() {
        hideKeyboard();
    }

    public boolean isValidEmail(String email) {
        // The pattern must match the whole string, and null gives false instead of an exception.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public boolean isValidPhone(String phone) {
        // Patterns.PHONE is loose, accepting digits together with a plus sign, spaces, dashes and
        // parentheses.
        return phone != null && Patterns.PHONE.matcher(phone).matches();
    }
}
