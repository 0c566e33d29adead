/*
 * Drives a RecyclerView of PanicContact rows, each showing a name, a mobile number and a delete
 * button. onCreateViewHolder hands off to inflatePanicHolder. onBindViewHolder casts to
 * PanicViewHolder and hands off to bindPanic. Pressing delete removes the contact from the list
 * shared with the caller, updates the view and shows a toast naming the contact.
 */
package com.renvodor.renvodor.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.renvodor.renvodor.R;
import com.renvodor.renvodor.model.PanicContact;

import java.util.ArrayList;

public class PanicAdapter extends RecyclerView.Adapter {
    Context context;
    private ArrayList<PanicContact> panics = new ArrayList<>();

    public PanicAdapter(Context context, int layoutResId, ArrayList<PanicContact> items) {

        this.context = context;
        this.panics = items;

    }

    @Override
    public int getItemCount() {

        return panics.size();
    }

    /**
     * Inflating with attachToRoot false is required here, since RecyclerView adds the item view to
     * the parent itself.
     */
    public PanicViewHolder inflatePanicHolder(ViewGroup parent, int viewType) {

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.custompanic, parent, false);
        return new PanicViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {

        PanicViewHolder holder = (PanicViewHolder) viewHolder;
        bindPanic(holder, position);

    }

    public void bindPanic(final PanicViewHolder holder, final int position) {

        holder.nameView.setText(panics.get(position).getName());
        holder.contactsView.setText(panics.get(position).getMobile());

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The name is read before removal, because the item is gone from the list
                // afterwards.
                PanicContact curPanic = panics.get(position);
                final String name = curPanic.getName();

                // notifyItemRemoved animates the row away. The range change makes the following
                // rows rebind, which sets their delete listeners again with their new positions.
                panics.remove(position);
                notifyItemRemoved(position);
                notifyItemRangeChanged(position, panics.size());

                Toast.makeText(context, "Removed : " + name, Toast.LENGTH_SHORT).show();
            }
        });


    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return inflatePanicHolder(parent, viewType);
    }


/**
 * Looks up a row's three views once, when the row is created, so binding only sets text and the
 * click listener.
 */
public class PanicViewHolder extends RecyclerView.ViewHolder {
    TextView nameView;
    TextView contactsView;
    Button deleteButton;

        public PanicViewHolder(View itemView) {
            super(itemView);

           nameView=itemView.findViewById(R.id.tv_panicname);
            contactsView = itemView.findViewById(R.id.tv_paniccontacts);
        deleteButton = itemView.findViewById(R.id.deletpaniccontacts);

        }
    }

}
