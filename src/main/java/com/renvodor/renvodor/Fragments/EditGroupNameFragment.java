/*
 * Renames an existing group. onCreateView reads the group name and id from the arguments,
 * pre-fills and selects the name, forces the soft keyboard open and reads connectivity once.
 * Tapping OK trims the name, shows a progress dialog and, if connected, calls updateGroupName to
 * post the new name with the group id. A result containing "updated" goes back; anything else
 * shows an error.
 */
package com.renvodor.renvodor.Fragments;

import android.app.ProgressDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.renvodor.renvodor.R;
import com.renvodor.renvodor.Utility.RequestManager;
import com.renvodor.renvodor.Utility.SmsHelper;
import com.renvodor.renvodor.activity.MainActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditGroupNameFragment extends BaseFragment{
    ImageView backButton;
    TextView  cancelView,okView;
    EditText groupNameEdit;
    String oldGroupName;
    String groupId;
    ConnectivityManager connectivityManager;
    NetworkInfo networkInfo;
    String responseMessage;
    /**
     * Created once in onCreateView and reused for each OK tap. The response and error callbacks
     * both dismiss it.
     */
    ProgressDialog progressDialog;

    SmsHelper apiConfig = new SmsHelper();


    public void updateGroupName(){

        String url = apiConfig.getBaseUrl() + "/creategroup/change-groupname";
        Log.d("url2",url);
        StringRequest renameRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(final String response)
            {
                Log.d("jkksksksk",response);
                // Returns before dismissing the dialog or navigating if the fragment is no longer
                // attached.
                if (getActivity() == null || !isAdded()) {
                    return;
                }
                progressDialog.dismiss();


                try {
                    JSONObject responseJson=new JSONObject(response);
                     responseMessage=responseJson.getString("result");



                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that isn't JSON with a "result" field sets an empty message, so the
                    // check below fails and an error is shown instead of reusing an earlier reply.
                    responseMessage = "";
                }

                if (responseMessage.contains("updated")){

                    goBack();
                }else {
                    showMessage("Error");
                }

            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(final VolleyError error)
            {
                if (getActivity() == null || !isAdded()) {
                    return;
                }
                progressDialog.dismiss();

                Toast.makeText(getActivity(), "Some Thing Has Gone Wrong! Please Try Again Later", Toast.LENGTH_SHORT).show();
            }
        })
        {
            @Override
            protected Map<String, String> getParams() {
                final Map<String, String> params = new HashMap<>();

                // Trimmed as in the OK check, so surrounding spaces are not sent as part of the
                // name.
                params.put("groupname", groupNameEdit.getText().toString().trim());
                params.put("groupId", groupId);
                Log.d("groupId",groupId);

                return params;

            }
        };

        RequestManager.getInstance(getActivity()).addToRequestQueue(renameRequest);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){

            case R.id.img_back:
                // The keyboard was forced open in onCreateView, so it is hidden before leaving.
                hideSoftKeyboard();
                goBack();

                break;

            case R.id.tv_ok:

                // Trimming first means a name made only of spaces counts as empty.
                if(!groupNameEdit.getText().toString().trim().matches("")){
                    progressDialog.setMessage("Please Wait...");
                    progressDialog.show();


                    if(networkInfo!=null && networkInfo.isConnected()){
                        updateGroupName();

                    }else{
                        // The dialog was already shown before the connectivity check, so it is
                        // dismissed here.
                        progressDialog.dismiss();
                        Toast.makeText(getActivity(),"Check your internet connection and try again.",Toast.LENGTH_LONG).show();
                    }

                }else{
                    groupNameEdit.setError("GroupName cannot  be empty!");
                    groupNameEdit.requestFocus();
                }
                break;
            case R.id.tv_cancel:

                goBack();
                break;



        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_edit_group_name, null, false);
        Bundle bundle=getArguments();
        oldGroupName=bundle.getString("groupName");
        groupId=bundle.getString("groupId");
        backButton=v.findViewById(R.id.img_back);
        backButton.setOnClickListener(this);


        groupNameEdit=v.findViewById(R.id.et_group_name);
        groupNameEdit.setText(oldGroupName);
        // With the old name selected on focus, typing replaces it instead of appending to it.
        groupNameEdit.setSelectAllOnFocus(true);
        groupNameEdit.requestFocus();

        progressDialog=new ProgressDialog(getActivity());

        cancelView=v.findViewById(R.id.tv_cancel);
        okView=v.findViewById(R.id.tv_ok);
        cancelView.setOnClickListener(this);
        okView.setOnClickListener(this);



        connectivityManager = (ConnectivityManager) getActivity().getSystemService(getActivity().CONNECTIVITY_SERVICE);
        // Read only here; the OK handler uses this snapshot rather than checking the connection
        // again.
        networkInfo = connectivityManager.getActiveNetworkInfo();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, as the back handler
        // does.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);


        if (!(v instanceof EditText)) {

            // Hides the keyboard on any background touch and returns false so the touch is still
            // handled normally.
            v.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ((MainActivity)getActivity()).hideKeyboard(v);
                    return false;
                }
            });
        }


        return v;
    }


}
