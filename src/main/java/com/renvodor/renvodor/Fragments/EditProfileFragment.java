/*
 * Runs the profile screen. It shows the stored username and phone, loads the server-hosted profile
 * photo, and routes each settings row to an editing fragment. The email and phone rows first open
 * a password dialog, which posts to the check-password endpoint and opens the next fragment only
 * when the JSON result is "found". Choosing a photo returns through onActivityResult, which
 * decodes the pick into the bitmap field and shows the save button. Save then calls
 * uploadProfileImage, which JPEG-compresses that bitmap, Base64-encodes it and posts it with the
 * user id. The bitmap and imageUri fields carry state from one step to the next.
 */
package com.renvodor.renvodor.Fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.system.ErrnoException;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.renvodor.renvodor.R;
import com.renvodor.renvodor.activity.MainActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each row is wired with setOnClickListener(this), so BaseFragment must implement
 * View.OnClickListener, and every click on those rows arrives in onClick below.
 */
public class EditProfileFragment extends BaseFragment {
    /**
     * Both fields are set once in onCreateView, and the save handler refreshes networkInfo before
     * it reads it.
     */
    ConnectivityManager connectivityManager;
    NetworkInfo networkInfo;
    FrameLayout frameLayout;
    /**
     * Passed to startActivityForResult for the gallery pick; onActivityResult never compares
     * requestCode, so any RESULT_OK result is treated as a picked image.
     */
    private static int REQUEST_PICK_IMAGE = 509;
    CircleImageView profileImageView;
    LinearLayout changePhoneLayout, changeEmailLayout, chooseImageLayout, mainLayout, changeUsernameLayout, changePasswordLayout;
    Button saveButton;
    ImageView editProfileImageButton;
    EditText passwordInput;
    Context context;
    TextView usernameText, phoneText;
    FragmentTransaction fragmentTransaction;
    FragmentManager fragmentManager;
    /**
     * Supplies the base URL used for every endpoint and for the profile image path.
     */
    com.renvodor.renvodor.Utility.SmsHelper apiConfig = new com.renvodor.renvodor.Utility.SmsHelper();
    public CropImageView cropImageView;
     /**
      * URI of the picked image, resolved by getImageUri; getParams only logs it.
      */
     Uri selectedImageUri;
    /**
     * Decoded picked image, set in onActivityResult; uploadProfileImage compresses it and needs it
     * to be non-null.
     */
    Bitmap bitmap;
    /**
     * Holds the Base64 text of the compressed JPEG wrapped in a Uri; getParams turns it back into
     * a string by concatenating it with "".
     */
    private Uri imageUri;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_profile, null, false);
        context = getActivity();
        fragmentManager = getActivity().getSupportFragmentManager();
        changePhoneLayout = (LinearLayout) view.findViewById(R.id.lay_change_phone);
        changeEmailLayout = (LinearLayout) view.findViewById(R.id.lay_change_email);
        editProfileImageButton = (ImageView) view.findViewById(R.id.img_edit_profile);
        profileImageView = (CircleImageView) view.findViewById(R.id.img_self);
        chooseImageLayout = (LinearLayout) view.findViewById(R.id.lay_choose_dp);
        changeUsernameLayout = (LinearLayout) view.findViewById(R.id.lay_change_username);
        changePasswordLayout = (LinearLayout) view.findViewById(R.id.lay_change_password);
        usernameText = (TextView) view.findViewById(R.id.tv_profile_username);
        phoneText = (TextView) view.findViewById(R.id.tv_profile_phone);
        cropImageView = (CropImageView) view.findViewById(R.id.CropImageView);
        saveButton = (Button) view.findViewById(R.id.savebutton);
        mainLayout=(LinearLayout) view.findViewById(R.id.mainrelative);
        frameLayout=(FrameLayout) view.findViewById(R.id.framelauuu);

        // networkInfo here is a snapshot taken when the view is created, which is why the save
        // handler queries it again.
        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = connectivityManager.getActiveNetworkInfo();


        // The icon and all five rows share the single onClick switch, which dispatches on view id.
        editProfileImageButton.setOnClickListener(this);
        changePhoneLayout.setOnClickListener(this);
        changeEmailLayout.setOnClickListener(this);
        chooseImageLayout.setOnClickListener(this);
        changeUsernameLayout.setOnClickListener(this);
        changePasswordLayout.setOnClickListener(this);

        // Both values come from local preferences, so this screen shows what was last saved on the
        // device, not what the server holds.
        usernameText.setText(com.renvodor.renvodor.Utility.PrefsManager.getInstance(getActivity()).getUsername());
        phoneText.setText(com.renvodor.renvodor.Utility.PrefsManager.getInstance(getActivity()).getPhone());

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-queries at click time, because the snapshot taken in onCreateView may be
                // stale; this check needs isConnected, while isNetworkAvailable also accepts a
                // connecting state.
                networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    uploadProfileImage();
                }
                else {
                    Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
                }
            }
        });
        // The photo URL is baseUrl + "/images/" + id + "-self-profile-image.jpg", so id "42" gives
        // .../images/42-self-profile-image.jpg; uploadProfileImage invalidates and reloads this
        // same URL.
        com.renvodor.renvodor.Utility.AppHelper.loadImage(getActivity(), profileImageView, apiConfig.getBaseUrl() + "/images/" + com.renvodor.renvodor.Utility.PrefsManager.getInstance(getActivity()).getId() + "-self-profile-image.jpg");
        return view;
    }

    @Override
    public void onClick(View v) {
        // One variable is shared by the email and phone cases, and each case assigns a fresh
        // Dialog.
        Dialog dialog;
        switch (v.getId()) {
            // The username row and the edit icon (img_edit_profile) both open EditUsernameFragment
            // on the back stack, so Back returns here.
            case R.id.lay_change_username:
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, new EditUsernameFragment()).addToBackStack(null);
                fragmentTransaction.commit();
                break;
            // Email change needs the current password: the dialog verifies it with the server
            // before ChangeEmailFragment opens.
            case R.id.lay_change_email:
                dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setContentView(R.layout.enter_password);
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.copyFrom(dialog.getWindow().getAttributes());
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                // passwordInput is a field, so the listeners below read the widget of whichever
                // dialog last assigned it.
                passwordInput = (EditText) dialog.findViewById(R.id.et_pass);
                TextView cancelText = (TextView) dialog.findViewById(R.id.tv_cancel);
                // A final copy lets the anonymous listeners dismiss this dialog.
                final Dialog dialogRef = dialog;
                TextView okText = (TextView) dialog.findViewById(R.id.tv_ok);
                okText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Checks the trimmed text in two steps: empty is rejected, then anything
                        // shorter than 6 characters. For example, " abc12 " trims to "abc12" (5
                        // characters) and is rejected, while "abc123" goes on to the network
                        // check.
                        if (passwordInput.getText().toString().trim().equals("")) {
                            passwordInput.setError("Password can't be empty");
                            passwordInput.requestFocus();
                        } else if (passwordInput.getText().toString().trim().length() < 6) {
                            passwordInput.setError("Password must be greater than 5 chars");
                            passwordInput.requestFocus();
                        } else {
                            if (isNetworkAvailable()) {
                                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                                progressDialog.setMessage("Please Wait...");
                                progressDialog.setCancelable(true);
                                progressDialog.show();
                                String url = apiConfig.getBaseUrl() + "/login/check-password";
                                StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        // The request can finish after the fragment is detached;
                                        // without this guard, getActivity() and the fragment
                                        // transaction would fail.
                                        if (getActivity() != null && isAdded()) {
                                            progressDialog.dismiss();
                                            try {
                                                JSONObject object = new JSONObject(response);
                                                // Only the exact result "found" closes the dialog
                                                // and replaces the container with
                                                // ChangeEmailFragment. Any other result marks the
                                                // field "Wrong Password" and keeps the dialog open.
                                                // A JSON parse error is only logged, with the
                                                // progress dialog already dismissed.
                                                if (object.getString("result").equals("found")) {
                                                    dialogRef.dismiss();
                                                    fragmentTransaction = fragmentManager.beginTransaction();
                                                    fragmentTransaction.replace(R.id.frame_container, new ChangeEmailFragment()).addToBackStack(null);
                                                    fragmentTransaction.commit();
                                                } else {
                                                    passwordInput.setError("Wrong Password");
                                                    passwordInput.requestFocus();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError volleyError) {
                                        // Shows the toast only while the fragment is still
                                        // attached.
                                        if (getActivity() != null && isAdded()) {
                                            Toast.makeText(getActivity(), "Some Thing Has Gone Wrong! Please Try Again Later", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }) {
                                    @Override
                                    protected Map<String, String> getParams() {
                                        // Sends the trimmed password together with the email
                                        // stored in preferences; the server matches on that pair.
                                        Map<String, String> params = new HashMap<>();
                                        params.put("password", passwordInput.getText().toString().trim());
                                        params.put("email", com.renvodor.renvodor.Utility.PrefsManager.getInstance(getActivity()).getEmail());
                                        return params;
                                    }
                                };
                                // Queued on the shared RequestManager singleton; the listeners
                                // above run later on the main thread.
                                com.renvodor.renvodor.Utility.RequestManager.getInstance(getActivity()).addToRequestQueue(request);
                            } else {
                                Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
                cancelText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogRef.dismiss();
                    }
                });
                dialog.show();
                break;
            // Follows the same flow as the email case, but the password field is a local final,
            // the target is ChangePhoneFragment, and errors go through showMessage.
            case R.id.lay_change_phone:
                dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setContentView(R.layout.enter_password);
                WindowManager.LayoutParams dialogParams = new WindowManager.LayoutParams();
                dialogParams.copyFrom(dialog.getWindow().getAttributes());
                dialogParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                dialogParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                final EditText passwordEdit = (EditText) dialog.findViewById(R.id.et_pass);
                TextView cancelTextView = (TextView) dialog.findViewById(R.id.tv_cancel);
                final Dialog dialogReference = dialog;
                TextView okTextView = (TextView) dialog.findViewById(R.id.tv_ok);
                okTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Same validation as the email dialog: trimmed text must be non-empty and
                        // at least 6 characters.
                        if (passwordEdit.getText().toString().trim().equals("")) {
                            passwordEdit.setError("Password can't be empty");
                            passwordEdit.requestFocus();
                        } else if (passwordEdit.getText().toString().trim().length() < 6) {
                            passwordEdit.setError("Password must be greater than 5 chars");
                            passwordEdit.requestFocus();
                        } else {
                            if (isNetworkAvailable()) {
                                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                                progressDialog.setMessage("Please Wait...");
                                progressDialog.setCancelable(true);
                                progressDialog.show();
                                String url = apiConfig.getBaseUrl() + "/login/check-password";
                                StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        if (getActivity() != null && isAdded()) {
                                            progressDialog.dismiss();
                                            try {
                                                JSONObject object = new JSONObject(response);
                                                // Only "found" opens ChangePhoneFragment; any other
                                                // result leaves the dialog up with a wrong-password
                                                // error.
                                                if (object.getString("result").equals("found")) {
                                                    dialogReference.dismiss();
                                                    fragmentTransaction = fragmentManager.beginTransaction();
                                                    fragmentTransaction.replace(R.id.frame_container, new ChangePhoneFragment()).addToBackStack(null);
                                                    fragmentTransaction.commit();
                                                } else {
                                                    passwordEdit.setError("Wrong Password");
                                                    passwordEdit.requestFocus();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError volleyError) {
                                        if (getActivity() != null && isAdded()) {
                                            // showMessage is inherited from BaseFragment.
                                            showMessage("Some Thing Has Gone Wrong! Please Try Again Later");
                                        }
                                    }
                                }) {
                                    @Override
                                    protected Map<String, String> getParams() {
                                        Map<String, String> params = new HashMap<>();
                                        // Reads the local passwordEdit captured by this dialog,
                                        // not the shared passwordInput field.
                                        params.put("password", passwordEdit.getText().toString().trim());
                                        params.put("email", com.renvodor.renvodor.Utility.PrefsManager.getInstance(getActivity()).getEmail());
                                        return params;
                                    }
                                };
                                com.renvodor.renvodor.Utility.RequestManager.getInstance(getActivity()).addToRequestQueue(request);
                            } else {
                                Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
                cancelTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogReference.dismiss();
                    }
                });
                dialog.show();
                break;
            case R.id.lay_choose_dp:
                // Opens a picker over external storage images; the chosen item comes back in
                // onActivityResult.
                Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(i, REQUEST_PICK_IMAGE);
                break;
            case R.id.img_edit_profile:
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, new EditUsernameFragment()).addToBackStack(null);
                fragmentTransaction.commit();
                break;
            case R.id.lay_change_password:
                fragmentTransaction = fragmentManager.beginTransaction();
                // Password change opens directly, with no confirmation dialog, because the
                // fragment itself is the next step.
                fragmentTransaction.replace(R.id.frame_container, new ChangePasswordFragment()).addToBackStack(null);
                fragmentTransaction.commit();
                break;
        }

    }

    /**
     * Evicts Picasso's cached copy of the profile URL first, so that the reload after a successful
     * upload fetches the new file and not the old bitmap.
     */
    private void uploadProfileImage() {
       Picasso.with(getActivity())
                .invalidate(apiConfig.getBaseUrl() + "/images/" + com.renvodor.renvodor.Utility.PrefsManager.getInstance(getActivity()).getId() + "-self-profile-image.jpg");
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Uploading Image...");
        progressDialog.setCancelable(true);
        progressDialog.show();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Quality 100 keeps full JPEG quality. Base64.DEFAULT wraps lines, so the encoded text
        // contains newlines.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] imageInByte = byteArrayOutputStream.toByteArray();
        imageUri = Uri.parse(Base64.encodeToString(imageInByte, Base64.DEFAULT));
        Log.d("imageString", "" + imageUri);
        String url = apiConfig.getBaseUrl() + "/uploadimage";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Only getActivity() is checked here, not isAdded().
                if (getActivity() != null) {
                    progressDialog.dismiss();
                    // Success is a substring match on "success"; any other response only dismisses
                    // the progress dialog and shows nothing.
                    if (response.contains("success")) {
                        // Reloads the photo at 200x200 with centerInside. The host activity is
                        // then finished and MainActivity is started again, so the whole app screen
                        // is rebuilt.
                        Picasso.with(getActivity())
                                .load(apiConfig.getBaseUrl() + "/images/" + com.renvodor.renvodor.Utility.PrefsManager.getInstance(getActivity()).getId() + "-self-profile-image.jpg")
                                .resize(200, 200)
                                .centerInside()
                                .noFade()
                                .into(profileImageView);
                        showMessage("Upload Successfull !!");
                        getActivity().finish();
                        startActivity(new Intent(getActivity(),MainActivity.class));
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (getActivity() != null && isAdded()) {
                    Toast.makeText(getActivity(), "Some Thing Has Gone Wrong! Please Try Again Later", Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Recovers the Base64 text by string concatenation with the Uri, and sends it with
                // the stored user id as form fields.
                params.put("image", "" + imageUri);
                params.put("userId", com.renvodor.renvodor.Utility.PrefsManager.getInstance(getActivity()).getId());
                Log.d("imagesssss", "" + selectedImageUri);
                return params;
            }
        };
        com.renvodor.renvodor.Utility.RequestManager.getInstance(getActivity()).addToRequestQueue(request);
    }


    /**
     * Returns a file path for a content URI. When the resolver gives no cursor, the URI's own path
     * is used; otherwise the DATA column of the first row is used, and the cursor is closed before
     * returning.
     */
    private String getPathFromUri(Uri contentUri) {
        Cursor cursor = getActivity().getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            String result = contentUri.getPath();
            Log.d("resultnull",result);
            return result;
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            String result = cursor.getString(idx);
            Log.d("resultnotnull",result);
            cursor.close();
            return result;
        }
    }
    /**
     * Handles the gallery result. Only RESULT_OK is acted on; cancelled picks change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
           // getImageUri falls back to the cache file URI when the intent carries no data.
           selectedImageUri = getImageUri(data);
            try {
               // If decoding throws, the exception is logged, bitmap keeps its previous value and
               // the layouts stay as they were; the crop steps below still run.
               bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), selectedImageUri);
               mainLayout.setVisibility(View.GONE);
               saveButton.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d("jdhjksfdfjkdshdj",0+"");
            Log.d("ksahjksadjksh", ""+ isPermissionDenied(selectedImageUri));
           // On Android 6.0 and above, when opening the URI fails with a permission error,
           // READ_EXTERNAL_STORAGE is requested with code 0; the code carries on without waiting
           // for the answer.
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isPermissionDenied(selectedImageUri)) {
                Log.d("mCropImageUri", "" + imageUri);
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            }
           // The crop view loads the image in the background, so this call returns before the
           // image is shown.
           cropImageView.setImageUriAsync(selectedImageUri);
          startCropIntent();
            Log.d("mCropImageUri", "" + cropImageView);
        }
    }

    /**
     * Builds a file URI for pickImageResult.jpeg in the app's external cache, or returns null when
     * external storage is unavailable.
     */
    private Uri createCacheImageUri() {
        File externalCacheDir = getActivity().getExternalCacheDir();
        if (externalCacheDir != null) {
            return Uri.fromFile(new File(externalCacheDir.getPath(), "pickImageResult.jpeg"));
        }
        return null;
    }

    /**
     * Sets up a gallery crop intent with a 2:1 aspect, a 256 by 256 output and return-data set.
     */
    private void startCropIntent() {
        try {
            final Intent intent = new Intent("com.android.gallery.action.CROP");
            intent.setDataAndType(imageUri, "image/*");
            Log.d("mCropImageUricroppppp", "" + imageUri);
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 2);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 256);
            intent.putExtra("outputY", 256);
            intent.putExtra("return-data", true);

        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(getActivity(), "This device doesn't support the crop action!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Get the URI of the selected image.<br>
     * For a camera result the URI of the cached image file is returned.
     *
     *
     * @param data the returned data of the activity result
     */
    public Uri getImageUri(Intent data) {
        // A result counts as a camera shot when there is no intent or no data URI, or when its
        // action is ACTION_IMAGE_CAPTURE. A gallery pick that carries a content URI and a null
        // action returns that URI; a null intent returns the cache file URI, which may itself be
        // null.
        boolean isCamera = (data == null || data.getData() == null);
        if (data != null) {
            if (!isCamera) { // non-camera image
                final String action = data.getAction();
                isCamera = action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
            }
        }
        return isCamera ? createCacheImageUri() : data.getData();
    }

    /** Check if exists and not granted external storage permissions. */
    public boolean isPermissionDenied(Uri uri) {
        // Opens and closes the stream only to probe access. A FileNotFoundException caused by an
        // ErrnoException counts as denied; any other failure, or success, returns false.
        try {
            getActivity()
                    .getContentResolver()
                    .openInputStream(uri)
                    .close(); // check for exists and permission
        } catch (FileNotFoundException e) {
            if (e.getCause() instanceof ErrnoException) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }
    /**
     * Reports true while a network is connected or still connecting.
     */
    protected boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
}
