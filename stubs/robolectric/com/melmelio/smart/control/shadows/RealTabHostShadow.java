package com.melmelio.smart.control.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Stands in for Robolectric's own ShadowTabHost, whose getTabWidget() only looks in an Activity's
 * window and so returns null for a TabHost inside a dialog fragment (the scene picker). With these
 * empty shadows the framework's TabHost and TabSpec run as they are.
 */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpecShadow {
    }
}
