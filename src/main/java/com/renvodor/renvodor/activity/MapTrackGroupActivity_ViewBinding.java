/*
 * Binds MapTrackGroupActivity's parent_layout field to the CoordinatorLayout with that id, and
 * clears both the field and the target on unbind.
 */
package com.renvodor.renvodor.activity;

import android.support.design.widget.CoordinatorLayout;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.renvodor.renvodor.R;

public class MapTrackGroupActivity_ViewBinding implements Unbinder {
  private MapTrackGroupActivity target;

  public MapTrackGroupActivity_ViewBinding(MapTrackGroupActivity target, View source) {
    this.target = target;

    // Fails with an error if the layout lacks this id or the view is not a CoordinatorLayout.
    target.parent_layout = Utils.findRequiredViewAsType(source, R.id.parent_layout, "field 'parent_layout'", CoordinatorLayout.class);
  }

  @Override
  public void unbind() {
    target.parent_layout = null;

    target = null;
  }
}
