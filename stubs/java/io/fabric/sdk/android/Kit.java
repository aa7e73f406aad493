/*
 * Stand-in for Fabric's SDK (io.fabric.sdk.android), which no registry serves: a kit that
 * Fabric.with starts. Only what the app calls.
 */
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    protected Context context;

    protected void onStart(Context context) {
        this.context = context;
    }
}
