/*
 * Shows one group. onCreateView reads the group id and the admin id from the arguments and
 * compares the admin id with the signed-in user's id: the admin sees the edit, add and settings
 * rows, anyone else sees the leave row. It then posts to get-group-detail to fill in the name,
 * member count, picture and member list. The members list and groupName come from that reply, and
 * the edit-name, add-member and leave actions pass them on later, so these actions rely on the
 * reply having arrived. Leaving posts to delete-member2 and, on success, restarts MainActivity.
 * Every network callback first checks that the fragment is still attached.
 */
package com.renvodor.renvodor.Fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renvodor.renvodor.R;
import com.renvodor.renvodor.Utility.AppHelper;
import com.renvodor.renvodor.Utility.PrefsManager;
import com.renvodor.renvodor.Utility.RequestManager;
import com.renvodor.renvodor.Utility.SmsHelper;
import com.renvodor.renvodor.activity.GroupSettingActivity;
import com.renvodor.renvodor.activity.MainActivity;
import com.renvodor.renvodor.adapter.GroupMembersAdapter;
import com.renvodor.renvodor.listeners.ItemClickListener;
import com.renvodor.renvodor.model.Contact;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One group: its name, picture and members. The admin can rename the group, add members and open
 * the group settings; a member can leave the group. Needs "groupId" and "admin_of_group" in its
 * arguments.
 */
public class GroupDetailFragment extends BaseFragment implements ItemClickListener {

    ImageView backButton;
    CircleImageView groupImageView;
    TextView groupNameView, memberCountView;
    RecyclerView membersList;
    LinearLayout editNameLayout, addMemberLayout, settingLayout, leaveGroupLayout;
    GroupMembersAdapter membersAdapter;
    ArrayList<Contact> members = new ArrayList<>();
    String groupId, adminOfGroup, groupName;
    SmsHelper apiConfig = new SmsHelper();
    ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the layout_* attributes on the layout's root element are not
        // applied.
        View view = inflater.inflate(R.layout.fragment_group_detail, null, false);

        // getArguments() is null when no Bundle was set, which makes the next line throw, so
        // callers must always pass one.
        Bundle args = getArguments();
        groupId = args.getString("groupId");
        adminOfGroup = args.getString("admin_of_group");

        backButton = view.findViewById(R.id.img_back);
        groupImageView = view.findViewById(R.id.img_group);
        groupNameView = view.findViewById(R.id.tv_group_name);
        memberCountView = view.findViewById(R.id.tv_no_of_members);
        membersList = view.findViewById(R.id.list_group_members);
        editNameLayout = view.findViewById(R.id.lay_edit_group_name);
        addMemberLayout = view.findViewById(R.id.lay_add_member);
        settingLayout = view.findViewById(R.id.lay_group_setting);
        leaveGroupLayout = view.findViewById(R.id.lay_leave_group);

        // the admin manages the group, the others can leave it
        boolean isAdmin = PrefsManager.getInstance(getActivity()).getId().equals(adminOfGroup);
        editNameLayout.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
        addMemberLayout.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
        settingLayout.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
        leaveGroupLayout.setVisibility(isAdmin ? View.GONE : View.VISIBLE);

        backButton.setOnClickListener(this);
        editNameLayout.setOnClickListener(this);
        addMemberLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
        leaveGroupLayout.setOnClickListener(this);

        // The adapter is attached only when the detail reply arrives, so until then the list has a
        // layout manager but no adapter.
        membersList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // One dialog per view, reused by leaveGroup and dismissed in onDestroyView.
        progressDialog = new ProgressDialog(getActivity());

        fetchGroupDetail();
        return view;
    }

    private void fetchGroupDetail() {
        String url = apiConfig.getBaseUrl() + "/get-group-detail";
        StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("groupdetail", response);
                // The reply can arrive after the user has left the screen, when views and
                // getActivity() can no longer be used, so it is dropped.
                if (getActivity() == null || !isAdded()) {
                    return;
                }
                try {
                    JSONObject responseJson = new JSONObject(response);
                    // Uses contains rather than equals, so any result text that includes "false"
                    // counts as a missing group, and nothing on screen is filled in.
                    if (responseJson.getString("result").contains("false")) {
                        showMessage("This group no longer exists.");
                        return;
                    }
                    // getString also accepts a nested object and returns its JSON text, so this
                    // parses data whether it arrives as an object or as an encoded string.
                    JSONObject groupData = new JSONObject(responseJson.getString("data"));
                    groupName = groupData.getString("group_name");
                    groupNameView.setText(groupName);
                    // The count is shown exactly as sent, e.g. 3 becomes "3 members", and is not
                    // checked against the users array.
                    memberCountView.setText(groupData.getString("no_of_members") + " members");
                    String groupImage = groupData.getString("group_image");
                    // A picture value of "temp", in any letter case, leaves the image view as the
                    // layout set it; any other value is a path appended to the base URL.
                    if (!groupImage.equalsIgnoreCase("temp")) {
                        AppHelper.loadImage(getActivity(), groupImageView, apiConfig.getBaseUrl() + groupImage);
                    }

                    // Stays empty when the signed-in user is not in the users array, and the
                    // adapter then receives that empty status.
                    String myStatus = "";
                    // Cleared before refilling, so a repeated reply does not duplicate members.
                    members.clear();
                    JSONArray users = groupData.getJSONArray("users");
                    for (int i = 0; i < users.length(); i++) {
                        JSONObject user = users.getJSONObject(i);
                        String status = user.getString("status");
                        // The user's own row is still added to members; it is only also used to
                        // pick up their status.
                        if (user.getString("userId").equals(PrefsManager.getInstance(getActivity()).getId())) {
                            myStatus = status;
                        }
                        // A missing username or userphone becomes an empty string, but userId and
                        // status are required: a missing one throws, the rest of the list is
                        // skipped and no adapter is set.
                        members.add(new Contact(user.optString("username"), user.optString("userphone"), user.getString("userId"), status));
                    }
                    // A new adapter is built for each reply and given this fragment as its
                    // ItemClickListener, together with the admin id and the user's own status.
                    membersAdapter = new GroupMembersAdapter(getActivity(), members, GroupDetailFragment.this, adminOfGroup, myStatus);
                    membersList.setAdapter(membersAdapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() != null && isAdded()) {
                    showMessage("Some Thing Has Gone Wrong! Please Try Again Later");
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The form body is built when Volley sends the request, from the field values at
                // that moment.
                params.put("groupId", groupId);
                params.put("admin_of_group", adminOfGroup);
                return params;
            }
        };
        RequestManager.getInstance(getActivity()).addToRequestQueue(postRequest);
    }

    private void leaveGroup() {
        // Shown before the request is sent, and dismissed in either callback when the fragment is
        // still attached.
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();

        // The member is sent as JSON text holding only the signed-in user's id.
        final JSONObject member = new JSONObject();
        try {
            member.put("memberId", PrefsManager.getInstance(getActivity()).getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = apiConfig.getBaseUrl() + "/creategroup/delete-member2";
        StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("leavegroup", response);
                if (getActivity() == null || !isAdded()) {
                    return;
                }
                // Dismissed here only while the fragment is attached; otherwise onDestroyView has
                // already closed it.
                dismissDialog(progressDialog);
                // Success is detected by the word "removed" anywhere in the reply; any other reply
                // only closes the dialog and leaves the user on this screen.
                if (response.contains("removed")) {
                    showMessage("You have left the group");
                    // The current activity is finished before MainActivity starts, so Back does
                    // not return to the group the user has left.
                    getActivity().finish();
                    startActivity(new Intent(getActivity(), MainActivity.class));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() != null && isAdded()) {
                    dismissDialog(progressDialog);
                    showMessage("Some Thing Has Gone Wrong! Please Try Again Later");
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("member", member.toString());
                params.put("groupId", groupId);
                params.put("member_name", PrefsManager.getInstance(getActivity()).getName());
                // groupName stays null until the detail reply has set it.
                params.put("group_name", groupName);
                params.put("Type", "1");
                return params;
            }
        };
        RequestManager.getInstance(getActivity()).addToRequestQueue(postRequest);
    }

    /**
     * Replaces the content of frame_container and records the step on the back stack so that Back
     * returns here; getActivity() must not be null, as during a click.
     */
    private void openFragment(BaseFragment fragment, Bundle args) {
        fragment.setArguments(args);
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.frame_container, fragment).addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void onClick(View v) {
        // One bundle is filled per case; the back and settings cases ignore it.
        Bundle args = new Bundle();
        switch (v.getId()) {
            case R.id.img_back:
                goBack();
                break;
            case R.id.lay_edit_group_name:
                args.putString("groupName", groupName);
                args.putString("groupId", groupId);
                openFragment(new EditGroupNameFragment(), args);
                break;
            case R.id.lay_add_member:
                // Passes the members as parcelables, which is whatever the last detail reply
                // loaded, and an empty list before any reply.
                args.putParcelableArrayList("finalContactList", members);
                args.putString("groupId", groupId);
                openFragment(new AddGroupMemberFragment(), args);
                break;
            case R.id.lay_group_setting:
                // Settings is a separate activity rather than a fragment, so the ids travel as
                // intent extras.
                Intent intent = new Intent(getActivity(), GroupSettingActivity.class);
                intent.putExtra("groupId", groupId);
                intent.putExtra("admin_of_group", adminOfGroup);
                startActivity(intent);
                break;
            case R.id.lay_leave_group:
                leaveGroup();
                break;
        }
    }

    /**
     * A long press on a member; the details screen has nothing to do with it.
     */
    @Override
    public void onItemClick(int pos, View view) {
        logDebug("member long-pressed " + pos);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Keeps a progress dialog from outliving its window when the view is destroyed while a
        // request is still running.
        dismissDialog(progressDialog);
    }
}
