/*
 * Shows groups in a RecyclerView in an order the user can change by dragging, and restores that
 * order from PrefsManager whenever a list is set. The constructor and setGroups both run
 * applySavedOrder before anything is drawn. onItemMove swaps two entries in the same list and
 * writes both new positions back to PrefsManager, so the next load comes out in the dragged order.
 * bindGroup fills each row and wires four inputs: a tap on the row goes to the group click
 * listener, the picture opens a full-screen image activity, a long press goes to the drag starter,
 * and the settings icon goes to the settings listener.
 */
package com.renvodor.renvodor.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvodor.renvodor.Fragments.BaseFragment;
import com.renvodor.renvodor.R;
import com.renvodor.renvodor.activity.Imagefullactivity;
import com.renvodor.renvodor.Utility.AppHelper;
import com.renvodor.renvodor.Utility.PrefsManager;
import com.renvodor.renvodor.Utility.SmsHelper;
import com.renvodor.renvodor.Utility.ValueComparator;
import com.renvodor.renvodor.Utility.touch.DragStarter;
import com.renvodor.renvodor.Utility.touch.Highlightable;
import com.renvodor.renvodor.Utility.touch.ItemMoveListener;
import com.renvodor.renvodor.listeners.AllowedUserListener;
import com.renvodor.renvodor.listeners.ItemClickListener;
import com.renvodor.renvodor.model.Group;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;

public class GroupListAdapter extends RecyclerView.Adapter implements ItemMoveListener {

    /**
     * Called with the row's holder on a long press to begin a drag.
     */
    private final DragStarter dragStartListener;
    private Context context;
    private ArrayList<Group> groups;
    /**
     * Supplies the base URL that is put in front of each group's image path, both for the row
     * picture and for the full-screen view.
     */
    SmsHelper serverConfig = new com.renvodor.renvodor.Utility.SmsHelper();
    /**
     * Both listeners are public fields, and the click handlers read them at click time, so
     * replacing one after binding takes effect on the next tap.
     */
    public ItemClickListener groupClickListener;
    public AllowedUserListener settingClickListener;



    /**
     * Stores the list itself, not a copy, and reorders it at once through applySavedOrder, so the
     * caller's list is already sorted when construction ends.
     */
    public GroupListAdapter(Context context, ArrayList<Group> groups, ItemClickListener groupClickListener, DragStarter dragStartListener, AllowedUserListener settingClickListener) {
        this.context = context;
        this.groupClickListener = groupClickListener;
        this.groups = groups;
        this.dragStartListener = dragStartListener;
        this.settingClickListener = settingClickListener;
        applySavedOrder();
    }

    /**
     * For a list without dragging or a settings screen (the allowed groups): a tap on a row or on
     * its settings icon goes to the fragment's onGroupClick.
     */
    public GroupListAdapter(Context context, ArrayList<Group> groups, final BaseFragment fragment) {
        this(context, groups, new ItemClickListener() {
            @Override
            public void onItemClick(int pos, View view) {
                fragment.onGroupClick(pos, view);
            }
        }, new DragStarter() {
            @Override
            public void startDrag(RecyclerView.ViewHolder viewHolder) {
            }
        }, new AllowedUserListener() {
            @Override
            public void onItemClick(int pos, View v) {
                fragment.onGroupClick(pos, v);
            }
        });
    }

    /**
     * Copies stored positions onto groups whose id is in the saved map, then sorts with
     * ValueComparator. Groups with no entry keep their current position. When no order is saved,
     * the list is left as it is. The sort works on the list passed in, so the caller's list is
     * reordered too.
     */
    private void applySavedOrder(){
        // apply the stored sorting order
        if(PrefsManager.getInstance(context).getGroupOrder() != null) {
            for (Group group : groups) {
                // Each group first takes its current index as its sort order; the next lines
                // override that only for ids that have a saved position.
                group.setSortOrder(groups.indexOf(group));
                if (PrefsManager.getInstance(context).getGroupOrder().containsKey(group.getGroupId())) {
                    // The stored value is cast to Integer, so the saved map must hold integers for
                    // these ids or the cast throws ClassCastException.
                    group.setSortOrder((Integer) PrefsManager.getInstance(context).getGroupOrder().get(group.getGroupId()));
                }
            }
            // Collections.sort is stable, so groups that compare equal keep their current relative
            // order.
            Collections.sort(groups, new ValueComparator());
            System.out.println("CustomGroupListAdapter   " + groups);
        }
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow a group when rows move.
        return position;
    }


    /**
     * Inflating with attachToRoot false leaves attaching the row view to the RecyclerView.
     */
    public GroupViewHolder createGroupViewHolder(final ViewGroup parent, final int viewType) {
        //Inflate the layout, initialize the View Holder
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.custom_group_list, parent, false);
        return new GroupViewHolder(view);

    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindGroup((GroupViewHolder) holder, position);
    }

    public void bindGroup(final GroupViewHolder holder, final int position) {

        holder.groupName.setText(groups.get(position).getGroupName());
        holder.lastChat.setText(groups.get(position).getLastChat());
        // The last-chat text is filled in but hidden on every bind.
        holder.lastChat.setVisibility(View.GONE);
        // The value "temp" means no picture; any other value is a path appended to the base URL. A
        // null image makes this call throw.
        if(!groups.get(position).getImage().equalsIgnoreCase("temp")){
            AppHelper.loadImage(context, holder.groupImage, serverConfig.getBaseUrl() + groups.get(position).getImage());

        }else{
            // Clearing the bitmap matters because the holder may be recycled from a row that
            // showed a picture.
            holder.groupImage.setImageBitmap(null);
        }
        // The listeners read the row's current position: a drag moves rows without rebinding them.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                groupClickListener.onItemClick(holder.getAdapterPosition(),holder.itemView);
            }
        });
        holder.groupImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, Imagefullactivity.class);
                // The full-screen activity gets the same URL as the row image and the group name,
                // under the keys "image_url" and "username".
                i.putExtra("image_url", serverConfig.getBaseUrl()+groups.get(holder.getAdapterPosition()).getImage());
                i.putExtra("username", groups.get(holder.getAdapterPosition()).getGroupName());
                context.startActivity(i);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // start a drag on long press
                dragStartListener.startDrag(holder);
                // Returning false leaves the long press unconsumed by this listener.
                return false;
            }
        });

        // The Group object is kept as the icon's tag, so code that holds only that view can read
        // which group it belongs to.
        holder.settingImage.setTag(groups.get(position));
        holder.settingImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingClickListener.onItemClick(holder.getAdapterPosition(), holder.settingImage);

            }
        });

    }

    /**
     * Replaces the list reference, sorts the new list in place by the saved order and redraws
     * every row; the new list is not copied.
     */
    public void setGroups(ArrayList<Group> groups) {
        this.groups = groups;
        applySavedOrder();
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createGroupViewHolder(parent, viewType);
    }


    /**
     * Implements Highlightable so the drag code can mark the row while it is held and unmark it
     * when it is released.
     */
    public class GroupViewHolder extends RecyclerView.ViewHolder implements Highlightable {
        TextView groupName, lastChat;
        CircleImageView groupImage;
        ImageView settingImage;
        public GroupViewHolder(View itemView) {
            super(itemView);
            groupName = itemView.findViewById(R.id.tv_group_name);
            lastChat = itemView.findViewById(R.id.tv_last_chat);
            groupImage = itemView.findViewById(R.id.img_group);
            settingImage = itemView.findViewById(R.id.img_setting);

        }

        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemCleared() {
            // Colour 0 is fully transparent, which removes the highlight rather than painting a
            // new colour.
            itemView.setBackgroundColor(0);
        }
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) { //Called when the item is moved on a list

            // After the swap, the dragged group sits at toPosition, so its id is stored with that
            // index, and the group it passed is stored at fromPosition. The flag is true when the
            // group moved up, for example from 3 to 2.
            try {
                Collections.swap(groups, fromPosition, toPosition);
                // notifyItemMoved animates one row's move without rebinding it, which is why the
                // click listeners use getAdapterPosition.
                notifyItemMoved(fromPosition, toPosition);

                if (toPosition < fromPosition) {
                    PrefsManager.getInstance(context).updateGroupOrder(groups.get(toPosition).getGroupId(), toPosition, true);
                } else {
                    PrefsManager.getInstance(context).updateGroupOrder(groups.get(toPosition).getGroupId(), toPosition, false);
                }
                // For the group that was passed, the flag is true when the drag went down.
                // Dragging from 2 to 3 stores the passed group at 2 with true, because that group
                // moved up.
                PrefsManager.getInstance(context).updateGroupOrder(groups.get(fromPosition).getGroupId(), fromPosition, toPosition > fromPosition);

                Log.d("ItemMoved" , "ItemMoved "+toPosition+"   "+groups.get(toPosition));

                return true;
            }
            catch (Exception e){
                e.printStackTrace();
                // Any exception, for example a position outside the list, is printed and reported
                // as false.
                return false;
            }
           }

    @Override
    public void onItemDismiss(int position) {
    }

    /**
     * Returns the adapter's own list, so callers see the current dragged order, and any change
     * they make to it changes the adapter's data.
     */
    public ArrayList<Group> getGroups() {
        return groups;
    }
}
