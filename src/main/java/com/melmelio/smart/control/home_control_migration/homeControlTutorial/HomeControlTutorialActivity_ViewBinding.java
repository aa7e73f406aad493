/*
 * Binds six views of the tutorial screen into the activity's fields, each looked up by id and cast
 * to its expected class. unbind later nulls all six fields and drops the target, so a second
 * unbind is an error.
 */
package com.melmelio.smart.control.home_control_migration.homeControlTutorial;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;
import com.google.android.material.tabs.TabLayout;

/**
 * Binds the tutorial's pager, dots, buttons and title on the target. A missing view makes the
 * binding throw.
 */
public class HomeControlTutorialActivity_ViewBinding implements Unbinder {
  private HomeControlTutorialActivity target;

  public HomeControlTutorialActivity_ViewBinding(HomeControlTutorialActivity target) {
    // Uses the window's decor view as the root of the lookup, so an id anywhere in the activity's
    // window is found.
    this(target, target.getWindow().getDecorView());
  }

  public HomeControlTutorialActivity_ViewBinding(HomeControlTutorialActivity target, View source) {
    this.target = target;

    // The string names the field in the exception message when the id is absent or the view has
    // another class.
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'viewPager'", ViewPager.class);
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.view_pager_dots, "field 'tabLayout'", TabLayout.class);
    target.forwardButton = Utils.findRequiredViewAsType(source, R.id.forward_button, "field 'forwardButton'", Button.class);
    target.prevButton = Utils.findRequiredViewAsType(source, R.id.prev_button, "field 'prevButton'", Button.class);
    target.prevAndForwardButtonsLayout = Utils.findRequiredViewAsType(source, R.id.prev_and_forward_buttons_layout, "field 'prevAndForwardButtonsLayout'", ConstraintLayout.class);
    target.toolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'toolbarTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    HomeControlTutorialActivity target = this.target;
    // The target is cleared before the fields, and any later unbind fails here instead of touching
    // the activity again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields means the activity holds no references to these views once it is unbound.
    target.viewPager = null;
    target.tabLayout = null;
    target.forwardButton = null;
    target.prevButton = null;
    target.prevAndForwardButtonsLayout = null;
    target.toolbarTitle = null;
  }
}
