/*
 * Connects WifiSelectionFragment's three @BindView fields to views in the inflated layout and sets
 * them back to null on unbind.
 */
package com.melmelio.smart.control.installwizard;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class WifiSelectionFragment_ViewBinding implements Unbinder {
    private WifiSelectionFragment target;

    public WifiSelectionFragment_ViewBinding(WifiSelectionFragment target, View source) {
        this.target = target;

        // Each lookup throws IllegalStateException naming the field if the layout lacks the id or
        // the view has a different type.
        target.mRecyclerViewWifis = Utils.findRequiredViewAsType(source, R.id.wifis, "field 'mRecyclerViewWifis'", RecyclerView.class);
        target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.loading_wifis_progress_bar, "field 'mProgressBar'", ProgressBar.class);
        target.stepLabelTextView = Utils.findRequiredViewAsType(source, R.id.step_label_text_view, "field 'stepLabelTextView'", TextView.class);
    }

    @Override
    public void unbind() {
        WifiSelectionFragment target = this.target;
        // Unbinding a second time throws, because target is cleared on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRecyclerViewWifis = null;
        target.mProgressBar = null;
        target.stepLabelTextView = null;
    }
}
