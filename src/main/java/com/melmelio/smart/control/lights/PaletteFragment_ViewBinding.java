/*
 * Connects PaletteFragment's two @BindView fields to views found in the source view, and unbind
 * sets both fields back to null.
 */
package com.melmelio.smart.control.lights;

import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class PaletteFragment_ViewBinding implements Unbinder {
  private PaletteFragment target;

  public PaletteFragment_ViewBinding(PaletteFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType fails with a message naming the field if the id is absent or the view
    // has the wrong type.
    target.mBrightnessSeekBar = Utils.findRequiredViewAsType(source, R.id.brightness_seekbar, "field 'mBrightnessSeekBar'", SeekBar.class);
    target.add_to_favorites = Utils.findRequiredViewAsType(source, R.id.add_to_favorites, "field 'add_to_favorites'", Button.class);
  }

  @Override
  public void unbind() {
    PaletteFragment target = this.target;
    // Unbinding works only once; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBrightnessSeekBar = null;
    target.add_to_favorites = null;
  }
}
