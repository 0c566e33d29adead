/*
 * Connects GroupSettingActivity's four check boxes to their layout views and routes each box's
 * click to the matching handler method. The constructor looks up each view, assigns it to the
 * activity field, keeps a reference to it and installs a debouncing click listener. unbind removes
 * those listeners and drops the references, so the views no longer call into the activity.
 */
package com.renvodor.renvodor.activity;

import android.view.View;
import android.widget.CheckBox;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.renvodor.renvodor.R;

public class GroupSettingActivity_ViewBinding implements Unbinder {
  private GroupSettingActivity target;

  /**
   * Each of these four fields is kept only so that unbind can remove the listener set on that
   * view.
   */
  private View geoTagView;

  private View locationSharingView;

  private View batteryStatusAlertView;

  private View nearbyView;

  public GroupSettingActivity_ViewBinding(final GroupSettingActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails with an error quoting this description if the id is absent, so the
    // layout must contain all four ids.
    view = Utils.findRequiredView(source, R.id.switch_geoTag, "method 'geoTagSetting'");
    target.switch_geoTag = Utils.castView(view, R.id.switch_geoTag, "field 'switch_geoTag'", CheckBox.class);
    geoTagView = view;
    // The debouncing listener drops further clicks until the main thread has handled the current
    // one, which limits duplicate requests from rapid taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.geoTagSetting(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.switch_location_sharing, "method 'locationSharingSetting'");
    target.switch_location_sharing = Utils.castView(view, R.id.switch_location_sharing, "field 'switch_location_sharing'", CheckBox.class);
    locationSharingView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.locationSharingSetting(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.battery_status_alert, "method 'batteryStatusAlertSetting'");
    target.battery_status_alert = Utils.castView(view, R.id.battery_status_alert, "field 'battery_status_alert'", CheckBox.class);
    batteryStatusAlertView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.batteryStatusAlertSetting(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.switch_nearBy, "method 'nearbySetting'");
    target.switch_nearBy = Utils.castView(view, R.id.switch_nearBy, "field 'switch_nearBy'", CheckBox.class);
    nearbyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.nearbySetting(v);
      }
    });
  }

  @Override
  public void unbind() {
    // After this no bound view keeps a listener that reaches the activity.
    target = null;

    geoTagView.setOnClickListener(null);
    geoTagView = null;
    locationSharingView.setOnClickListener(null);
    locationSharingView = null;
    batteryStatusAlertView.setOnClickListener(null);
    batteryStatusAlertView = null;
    nearbyView.setOnClickListener(null);
    nearbyView = null;
  }
}
