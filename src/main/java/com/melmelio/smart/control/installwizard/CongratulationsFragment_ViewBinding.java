/*
 * Binds CongratulationsFragment's text, layout and help views from the inflated root, and routes
 * taps on the help text to seeHelp. unbind clears these fields and the click listener, and may run
 * only once.
 */
package com.melmelio.smart.control.installwizard;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class CongratulationsFragment_ViewBinding implements Unbinder {
    private CongratulationsFragment target;

    /**
     * Kept so unbind can remove the click listener, which holds a reference to target.
     */
    private View view7f090314;

    public CongratulationsFragment_ViewBinding(final CongratulationsFragment target, View source) {
        this.target = target;

        View view;
        target.congratulations_text = Utils.findRequiredViewAsType(source, R.id.congratulations_text, "field 'congratulations_text'", TextView.class);
        target.smart_rcu_dio_layout = Utils.findRequiredViewAsType(source, R.id.smart_rcu_dio_layout, "field 'smart_rcu_dio_layout'", RelativeLayout.class);
        // One lookup serves both the field and the click handler, so the error message names both
        // uses if the view is missing.
        view = Utils.findRequiredView(source, R.id.see_help_text, "field 'see_help_text' and method 'seeHelp'");
        target.see_help_text = Utils.castView(view, R.id.see_help_text, "field 'see_help_text'", TextView.class);
        view7f090314 = view;
        // The debouncing listener drops a click that comes too soon after the previous one, so a
        // quick double tap runs seeHelp once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.seeHelp();
            }
        });
    }

    @Override
    public void unbind() {
        CongratulationsFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.congratulations_text = null;
        target.smart_rcu_dio_layout = null;
        target.see_help_text = null;

        view7f090314.setOnClickListener(null);
        view7f090314 = null;
    }
}
