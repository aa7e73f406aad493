/*
 * Opens the Wi-Fi discovery screen and, through confirm, clicks a product entry and accepts the
 * dialog that entry shows. While no launcher is known for the other app's package, accepting
 * starts a view intent for its store page. Once the package manager has a launcher activity for
 * that package, the same flow starts that app instead. Cancelling the dialog starts nothing.
 */
package com.melmelio.smart.control.install_connect_wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.melmelio.smart.control.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Wi-Fi plugs and switches are set up in the DiO One app, or its store page when it is missing. */
@RunWith(RobolectricTestRunner.class)
public class Step1SelectorFragmentTest {

    @Test
    public void plugAndSwitchesGoToTheDiOOneAppOrItsStorePage() {
        WifiDiscoveryActivity activity = Robolectric.buildActivity(WifiDiscoveryActivity.class).setup().get();

        // No launcher is registered for the package yet, so the store page is expected.
        confirm(activity, R.id.add_plug_dio1);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.chacon.dioone"), store.getData());

        // Registers a launcher activity for the package, so a lookup of that package's launch
        // intent resolves to it.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.chacon.dioone";
        launcher.activityInfo.name = "com.chacon.dioone.MainActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.chacon.dioone"), launcher);
        confirm(activity, R.id.add_shutter_switch_dio1);
        Intent app = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.chacon.dioone", app.getComponent().getPackageName());
        // The launch intent must also carry the boolean extra PLUG_WIFI_DISCOVERY_ACTIVITY set to
        // true.
        assertTrue(app.getBooleanExtra("PLUG_WIFI_DISCOVERY_ACTIVITY", false));

        // Cancel stays on the selector.
        activity.findViewById(R.id.add_light_switch_dio1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs any work the negative button posted, so a start it queued would already be recorded
        // before the null check.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static void confirm(WifiDiscoveryActivity activity, int entry) {
        // Each entry opens a confirmation dialog, and getLatestDialog returns the one this click
        // showed.
        activity.findViewById(entry).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work posted by the positive button run before the caller reads the started intent.
        ShadowLooper.idleMainLooper();
    }
}
