/*
 * Connects an AnimationsFragment to its layout by finding four views by id and storing them in the
 * fragment's fields, then clears those fields again on unbind. ButterKnife.bind creates this
 * object, and unbind may be called only once.
 */
package com.melmelio.smart.control.lights;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class AnimationsFragment_ViewBinding implements Unbinder {
    private AnimationsFragment target;

    public AnimationsFragment_ViewBinding(AnimationsFragment target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is missing or the view is not of the given
        // class; the quoted text names the field in that error.
        target.smooth_transition_switch = Utils.findRequiredViewAsType(source, R.id.smooth_transition_switch, "field 'smooth_transition_switch'", SwitchCompat.class);
        target.candle_mode_activation = Utils.findRequiredViewAsType(source, R.id.candle_mode_activation, "field 'candle_mode_activation'", Button.class);
        target.sequences_layout = Utils.findRequiredViewAsType(source, R.id.sequences_layout, "field 'sequences_layout'", LinearLayout.class);
        target.list_sequences = Utils.findRequiredViewAsType(source, R.id.list_sequences, "field 'list_sequences'", ListView.class);
    }

    @Override
    public void unbind() {
        AnimationsFragment target = this.target;
        // A second unbind finds target already null and throws, so each binding must be unbound
        // exactly once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the fields drops the fragment's references to views that belong to a destroyed
        // layout.
        target.smooth_transition_switch = null;
        target.candle_mode_activation = null;
        target.sequences_layout = null;
        target.list_sequences = null;
    }
}
