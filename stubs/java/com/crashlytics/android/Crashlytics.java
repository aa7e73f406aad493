/*
 * Stand-in for Fabric Crashlytics (com.crashlytics.android), which no registry serves.
 * Reports go to the device log (android.util.Log) instead of a crash-reporting server;
 * nothing is recorded while no kit was started with Fabric.with or the core is disabled.
 */
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";
    private static Crashlytics instance;

    private final CrashlyticsCore core;
    private String userIdentifier;

    private Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    @Override
    protected void onStart(android.content.Context context) {
        super.onStart(context);
        instance = this;
    }

    private static boolean enabled() {
        return instance != null && !instance.core.isDisabled();
    }

    public static void log(int priority, String tag, String message) {
        if (enabled()) {
            Log.println(priority, tag, message);
        }
    }

    public static void logException(Throwable throwable) {
        if (enabled()) {
            Log.e(TAG, "non-fatal (user " + instance.userIdentifier + ")", throwable);
        }
    }

    public static void setUserIdentifier(String identifier) {
        if (instance != null) {
            instance.userIdentifier = identifier;
        }
    }

    public static class Builder {
        private CrashlyticsCore core = new CrashlyticsCore.Builder().build();

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core);
        }
    }
}
