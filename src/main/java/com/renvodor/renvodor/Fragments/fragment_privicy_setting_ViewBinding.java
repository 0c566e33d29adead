/*
 * Fills the two annotated fields of fragment_privicy_setting from a root view and clears them on
 * unbind. The constructor looks up each id and fails if the view is missing or has the wrong type.
 * unbind nulls the fields so the fragment keeps no views, and it can run only once.
 */
package com.renvodor.renvodor.Fragments;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;

import com.renvodor.renvodor.R;

public class fragment_privicy_setting_ViewBinding implements Unbinder {
  private fragment_privicy_setting target;

  public fragment_privicy_setting_ViewBinding(fragment_privicy_setting target, View source) {
    this.target = target;

    target.layout_allowed_group = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.layout_allowed_group, "field 'layout_allowed_group'", LinearLayout.class);
    target.switch_location = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.switch_location, "field 'switch_location'", SwitchCompat.class);
  }

  @Override
  public void unbind() {
    fragment_privicy_setting target = this.target;
    // A second unbind throws because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.layout_allowed_group = null;
    target.switch_location = null;
  }
}
