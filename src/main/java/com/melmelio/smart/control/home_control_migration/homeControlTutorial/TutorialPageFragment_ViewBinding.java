/*
 * Links a TutorialPageFragment's view fields to the views with matching ids in its inflated page,
 * and clears those fields again on unbind.
 */
package com.melmelio.smart.control.home_control_migration.homeControlTutorial;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class TutorialPageFragment_ViewBinding implements Unbinder {
  private TutorialPageFragment target;

  public TutorialPageFragment_ViewBinding(TutorialPageFragment target, View source) {
    this.target = target;

    // Each lookup requires a view with that id and type in the page, and fails otherwise, naming
    // the quoted field. So all five ids must exist in the shared page layout, even on pages that
    // keep some of them hidden.
    target.titleView = Utils.findRequiredViewAsType(source, R.id.page_title, "field 'titleView'", TextView.class);
    target.textContentView = Utils.findRequiredViewAsType(source, R.id.page_text_content, "field 'textContentView'", TextView.class);
    target.iconView = Utils.findRequiredViewAsType(source, R.id.page_icon, "field 'iconView'", ImageView.class);
    target.imagesContentView = Utils.findRequiredViewAsType(source, R.id.page_images_content, "field 'imagesContentView'", LinearLayout.class);
    target.footerLinkView = Utils.findRequiredViewAsType(source, R.id.footer_text, "field 'footerLinkView'", TextView.class);
  }

  @Override
  public void unbind() {
    TutorialPageFragment target = this.target;
    // A second unbind fails here, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleView = null;
    target.textContentView = null;
    target.iconView = null;
    target.imagesContentView = null;
    target.footerLinkView = null;
  }
}
