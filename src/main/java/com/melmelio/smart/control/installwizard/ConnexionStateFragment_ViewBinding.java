/*
 * Binds ConnexionStateFragment's two debug views from the inflated root and clears them in unbind.
 * Each lookup fails if its id is missing or belongs to another view type. A second unbind throws
 * because target is already null.
 */
package com.melmelio.smart.control.installwizard;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class ConnexionStateFragment_ViewBinding implements Unbinder {
    private ConnexionStateFragment target;

    public ConnexionStateFragment_ViewBinding(ConnexionStateFragment target, View source) {
        this.target = target;

        target.debug_layout_id = Utils.findRequiredViewAsType(source, R.id.debug_layout_id, "field 'debug_layout_id'", LinearLayout.class);
        target.debug_device_id = Utils.findRequiredViewAsType(source, R.id.debug_device_id, "field 'debug_device_id'", TextView.class);
    }

    @Override
    public void unbind() {
        ConnexionStateFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing target first makes any later unbind call fail fast.
        this.target = null;

        target.debug_layout_id = null;
        target.debug_device_id = null;
    }
}
