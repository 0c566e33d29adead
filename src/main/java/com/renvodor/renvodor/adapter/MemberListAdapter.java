/*
 * Lists contacts in a RecyclerView by name and phone number, and passes a tap on a row to the
 * ItemClickListener together with the row's view. It reuses the group member row layout.
 * setMembers swaps in a new list and redraws every row.
 */
package com.renvodor.renvodor.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvodor.renvodor.R;
import com.renvodor.renvodor.Utility.SmsHelper;
import com.renvodor.renvodor.listeners.ItemClickListener;
import com.renvodor.renvodor.model.Contact;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class MemberListAdapter extends RecyclerView.Adapter {

    private Context context;
    private ArrayList<Contact> members;
    /**
     * Receives the tapped row's position and view.
     */
    private ItemClickListener memberClickListener;
    SmsHelper serverConfig = new com.renvodor.renvodor.Utility.SmsHelper();

    public MemberListAdapter(Context context, ArrayList<Contact> members, ItemClickListener memberClickListener) {
        this.context = context;
        this.members = members;
        this.memberClickListener = memberClickListener;
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    public MemberListViewHolder createMemberListViewHolder(final ViewGroup parent, final int viewType) {
        //Inflate the layout, initialize the View Holder
        LayoutInflater inflater = LayoutInflater.from(context);
        // Same layout as the group member screen, so the view ids looked up in the holder refer to
        // that layout.
        View view = inflater.inflate(R.layout.custom_group_members, parent, false);
        return new MemberListViewHolder(view);

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindMember((MemberListViewHolder) holder, position);
    }

    public void bindMember(final MemberListViewHolder holder, final int position) {

        holder.memberName.setText(members.get(position).getName());
        holder.memberPhone.setText(members.get(position).getPhone());
        // A new listener is set on each bind and replaces the one from the row's previous use.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position passed is the one captured at bind time.
                memberClickListener.onItemClick(position, holder.itemView);
            }
        });
    }

    /**
     * Keeps the given list itself rather than a copy.
     */
    public void setMembers(ArrayList<Contact> members) {
        this.members = members;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMemberListViewHolder(parent, viewType);
    }


    public class MemberListViewHolder extends RecyclerView.ViewHolder {
        TextView memberName, memberPhone;
        CircleImageView selfImage;

        public MemberListViewHolder(View itemView) {
            super(itemView);
            memberName = itemView.findViewById(R.id.tv_member_name);
            memberPhone = itemView.findViewById(R.id.tv_member_phone);
            selfImage = itemView.findViewById(R.id.img_self);

        }
    }
}
