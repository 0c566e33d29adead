/*
 * Lists a group's members with a profile picture, name, phone number and a label. The permission
 * status given to the constructor decides whether phone numbers show and whether rows are enabled.
 * adminPhone marks which member gets the label, and a member's own "decline" status turns that
 * label into a red warning. The view holder saves the label's text and colours from the layout, so
 * each bind can restore them before applying these rules.
 */
package com.renvodor.renvodor.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvodor.renvodor.R;
import com.renvodor.renvodor.Utility.AppHelper;
import com.renvodor.renvodor.Utility.PrefsManager;
import com.renvodor.renvodor.Utility.SmsHelper;
import com.renvodor.renvodor.listeners.ItemClickListener;
import com.renvodor.renvodor.model.Contact;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class GroupMembersAdapter extends RecyclerView.Adapter {


    private Context context;
    /**
     * Compared with each member's user id, not the phone number, to decide who gets the admin
     * label.
     */
    public String adminPhone;
    private ArrayList<Contact> members;
    private ItemClickListener memberClickListener;
    /**
     * Only the value "decline", in any letter case, changes the rows; any other value shows phone
     * numbers and enables rows.
     */
    private String permissionStatus;
    SmsHelper serverConfig = new com.renvodor.renvodor.Utility.SmsHelper();


    public GroupMembersAdapter(Context context, ArrayList<Contact> members, ItemClickListener memberClickListener, String admin, String allowedPermission) {
        this.context = context;
        this.members = members;
        this.memberClickListener = memberClickListener;
        this.adminPhone = admin;
        this.permissionStatus = allowedPermission;


    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    public GroupMemberViewHolder createMemberViewHolder(final ViewGroup parent, final int viewType) {
        //Inflate the layout, initialize the View Holder
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.custom_group_members, parent, false);
        return new GroupMemberViewHolder(view);

    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindMember((GroupMemberViewHolder) holder, position);
    }

    public void bindMember(final GroupMemberViewHolder holder, final int position) {

        // The URL is built from the phone number alone: for phone 5551234 it is the base URL
        // followed by /images/5551234-self-profile-image.jpg.
        String imgUrl = serverConfig.getBaseUrl()+"/images/"+ members.get(position).getPhone() + "-self-profile-image.jpg";
        AppHelper.loadImage(context, holder.selfImage, imgUrl);
        holder.memberName.setText(members.get(position).getName());
        // Declined groups disable each row and hide its number. Both branches set both properties
        // because the row may be recycled from the other state.
        if (!(permissionStatus.equalsIgnoreCase("decline"))) {
            holder.itemView.setEnabled(true);
            holder.memberPhone.setVisibility(View.VISIBLE);
            holder.memberPhone.setText(members.get(position).getPhone());
        } else {
            holder.itemView.setEnabled(false);
            holder.memberPhone.setVisibility(View.GONE);

        }
        // The label starts as the layout has it, because rows are recycled and would otherwise
        // keep the previous member's label.
        holder.adminLabel.setVisibility(View.GONE);
        holder.adminLabel.setText(holder.adminText);
        holder.adminLabel.setTextColor(holder.adminColors);
        if (members.get(position).getUserId().equals(adminPhone)) {
            holder.adminLabel.setVisibility(View.VISIBLE);
        }
        // Runs after the admin check, so a declined member shows the red warning even when that
        // member is the admin.
        if (members.get(position).getStatus().equalsIgnoreCase("decline")) {
            holder.adminLabel.setVisibility(View.VISIBLE);
            holder.adminLabel.setText("Permission not Granted");
            holder.adminLabel.setTextColor(Color.RED);
        }
        // The signed-in user's row shows a fixed text instead of the name; the check compares with
        // the id stored in PrefsManager.
        if (members.get(position).getUserId().equals(PrefsManager.getInstance(context).getId())) {
            holder.memberName.setText("It's Me");
        }
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The position passed is the one captured when the row was bound.
                memberClickListener.onItemClick(position, holder.itemView);
                return false;
            }
        });

    }

    public void setMembers(ArrayList<Contact> members) {
        this.members = members;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMemberViewHolder(parent, viewType);
    }


    public class GroupMemberViewHolder extends RecyclerView.ViewHolder {
        TextView memberName, memberPhone, adminLabel;
        CharSequence adminText;
        ColorStateList adminColors;
        CircleImageView selfImage;

        public GroupMemberViewHolder(View itemView) {
            super(itemView);
            memberName = itemView.findViewById(R.id.tv_member_name);
            memberPhone = itemView.findViewById(R.id.tv_member_phone);
            adminLabel = itemView.findViewById(R.id.tv_group_admin);
            // Read once at creation, before any bind has changed the label, so these are the
            // layout's own text and colours.
            adminText = adminLabel.getText();
            adminColors = adminLabel.getTextColors();
            selfImage = itemView.findViewById(R.id.img_self);

        }
    }
}
