/*
 * Lists network entries by username and phone number. A tap on a row opens the device's
 * new-contact screen, already filled with that name and number. The list comes from the
 * constructor or setNetworks, and each bind reads the entry at its position both for the shown
 * text and for the insert intent.
 */
package com.renvodor.renvodor.adapter;

import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvodor.renvodor.R;
import com.renvodor.renvodor.model.Contact2;

import java.util.ArrayList;

public class NetworkListAdapter extends RecyclerView.Adapter implements View.OnClickListener {


    Context context;
    /**
     * The empty list is replaced by the constructor's argument, so a null argument leaves networks
     * null and getItemCount would throw.
     */
    private ArrayList<Contact2> networks = new ArrayList<>();


    public NetworkListAdapter(Context context, ArrayList<Contact2> networks) {
        this.context = context;
        this.networks = networks;

    }

    @Override
    public int getItemCount() {
        return networks.size();
    }

    public NetworkViewHolder createNetworkViewHolder(final ViewGroup parent, final int viewType) {
        //Inflate the layout, initialize the View Holder
        LayoutInflater inflater = LayoutInflater.from(context);
        // Rows use R.layout.custom_network_list and are attached by the RecyclerView rather than
        // by the inflater.
        View view = inflater.inflate(R.layout.custom_network_list, parent, false);
        return new NetworkViewHolder(view);

    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindNetwork((NetworkViewHolder) holder, position);
    }

    public void bindNetwork(final NetworkViewHolder holder, final int position) {

        holder.networkName.setText(networks.get(position).getUsername());
        holder.networkPhone.setText(networks.get(position).getPhone());
        // Only the inner container lay_network_first takes the tap, not the whole row view.
        holder.networkContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ACTION_INSERT with the Contacts content type asks the contacts app to create a
                // new contact; the NAME and PHONE extras fill in its fields.
                Intent intent = new Intent(Intent.ACTION_INSERT);
                intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                // The entry is read at click time from the position captured at bind time, so it
                // is whatever the list holds at that index when tapped.
                intent.putExtra(ContactsContract.Intents.Insert.NAME, networks.get(position).getUsername());
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, networks.get(position).getPhone());
                context.startActivity(intent);
            }
        });

    }

    public void setNetworks(ArrayList<Contact2> networks) {
        this.networks = networks;
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createNetworkViewHolder(parent, viewType);
    }


    public class NetworkViewHolder extends RecyclerView.ViewHolder {
        TextView networkName, networkPhone;
        LinearLayout networkContainer;
        public NetworkViewHolder(View itemView) {
            super(itemView);
            networkName = itemView.findViewById(R.id.tv_name);
            networkPhone = itemView.findViewById(R.id.tv_phone);
            networkContainer = itemView.findViewById(R.id.lay_network_first);

        }
    }
}
