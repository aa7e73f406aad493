/*
 * Stand-in for Fabric's SDK (io.fabric.sdk.android), which no registry serves: starts the
 * kits it is handed and keeps them for the process. Nothing is sent anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Fabric {
    private static final List<Kit> kits = new ArrayList<>();

    private Fabric() {
    }

    public static synchronized void with(Context context, Kit... started) {
        for (Kit kit : started) {
            kit.onStart(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        kits.addAll(Arrays.asList(started));
    }

    public static synchronized boolean isInitialized() {
        return !kits.isEmpty();
    }
}
