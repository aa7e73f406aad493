/*
 * Checks that the report request button in the account screen's dialog stays disabled while the
 * L4H cloud is disconnected and turns on once the cloud is connected again. A click then shows the
 * report status alert. The test signs in, starts the gateware, disconnects the cloud and waits for
 * that before opening the account screen. It issues no reconnect itself, so it relies on the
 * connection returning through the running gateware.
 */
package com.melmelio.smart.control.cloud;

import static com.melmelio.gateware.GatewareTestSupport.await;
import static com.melmelio.gateware.GatewareTestSupport.manager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.melmelio.gateware.GatewareTestSupport;
import com.melmelio.smart.control.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The personal-data report is requested through the L4H cloud, once it is connected. */
@RunWith(RobolectricTestRunner.class)
public class ReportInfoTest {

    @Test
    public void reportRequestWaitsForTheCloudThenIsSent() throws Exception {
        GatewareTestSupport.signIn();
        GatewareTestSupport.startGateware();
        manager().l4hCloudDisconnect(null);
        // Waiting for the disconnect makes the disabled state certain when the dialog first opens.
        await("cloud disconnected", () -> !manager().isL4HCloudConnected());

        AccountViewActivity account = Robolectric.buildActivity(AccountViewActivity.class).setup().get();
        account.findViewById(R.id.request_info).performClick();
        // Lets the fragment transaction posted by the click commit, so the dialog fragment is in
        // the manager's list.
        ShadowLooper.idleMainLooper();
        Fragment dialog = account.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ReportInfoDialogFragment).findFirst().get();
        View request = dialog.getView().findViewById(R.id.request_report_info);
        assertFalse(request.isEnabled());

        // The button turning on is the only sign of the cloud coming back; await fails the test if
        // that never happens.
        await("report button enabled", request::isEnabled);
        request.performClick();

        await("report sent", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The latest alert must carry the report popup title.
        AlertDialog status = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(account.getString(R.string.account_report_popup_title),
                org.robolectric.Shadows.shadowOf(status).getTitle().toString());
    }
}
