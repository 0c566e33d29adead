/*
 * Binds MapTrackUserActivity's views for ButterKnife. The constructor stores parent_layout and
 * battery_icon on the activity and routes clicks on both header layouts to layout_user_infoClick
 * through debouncing listeners. unbind reverses this.
 */
package com.renvodor.renvodor.activity;

import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.renvodor.renvodor.R;

public class MapTrackUserActivity_ViewBinding implements Unbinder {
    private MapTrackUserActivity target;

    private View userInfoView;

    private View lastSeenView;

    /**
     * Each findRequired call throws if the layout lacks the id, naming the field or method in the
     * message.
     */
    public MapTrackUserActivity_ViewBinding(final MapTrackUserActivity target, View source) {
        this.target = target;

        View view;
        target.parent_layout = Utils.findRequiredViewAsType(source, R.id.parent_layout, "field 'parent_layout'", CoordinatorLayout.class);
        target.battery_icon = Utils.findRequiredViewAsType(source,R.id.battery_icon,"field 'battery_icon'",ImageView.class);

        view = Utils.findRequiredView(source, R.id.layout_user_info, "method 'layout_user_infoClick'");
        userInfoView = view;
        // The debouncing listener ignores rapid repeat taps, so one tap toggles the bottom sheet
        // once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.layout_user_infoClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.layout_last_seen, "method 'layout_user_infoClick'");
        lastSeenView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.layout_user_infoClick();
            }
        });
    }

    @Override
    public void unbind() {
        MapTrackUserActivity target = this.target;
        // A nulled target marks bindings already cleared, so a second unbind throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.parent_layout = null;
        target.battery_icon=null;
        // Detaches both listeners so the views no longer call back into the activity.
        userInfoView.setOnClickListener(null);
        userInfoView = null;
        lastSeenView.setOnClickListener(null);
        lastSeenView = null;
    }
}
