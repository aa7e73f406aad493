/*
 * Callback invoked with the Sequence a user selects.
 */
package com.melmelio.smart.control.lights;

import com.melmelio.core.model.Sequence;

public interface OnSequenceClickListener {
    void onSequenceClick(Sequence sequence);
}
