package com.melmelio.smart.control;

import static com.melmelio.gateware.GatewareTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melmelio.gateware.GatewareTestSupport;
import com.melmelio.core.util.MeshCredentialsUtils;
import com.melmelio.smart.control.installwizard.DeviceWizardActivity;
import com.melmelio.smart.control.installwizard.RoomFragment;
import com.melmelio.smart.control.installwizard.WifiPasswordFragment;
import com.melmelio.smart.control.installwizard.WifiProvisioningFragment;
import com.melmelio.smart.control.installwizard.WifiSelectionFragment;
import com.melmelio.standin.ble.BleAir;
import com.melmelio.standin.ble.BluefiPlug;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A Wi-Fi plug bridge found over Bluetooth is put on the home Wi-Fi and added. */
@RunWith(RobolectricTestRunner.class)
public class AddBluefiDeviceTest {

    private BluefiPlug plug;

    @Before
    public void setUp() throws Exception {
        // Set up before anything is added, because the plug joins this air at the end of setUp.
        BleAir.setUp();
        GatewareTestSupport.copyConfig();
        GatewareTestSupport.signIn();
        // The home mesh name and password from MeshHomeTest are saved locally, so the wizard has
        // credentials to work with.
        MeshCredentialsUtils.updateBLEMeshLocalPreferences(RuntimeEnvironment.getApplication(), MeshHomeTest.MESH, MeshHomeTest.PASSWORD, "ltk");
        plug = BleAir.add(new BluefiPlug("A4:C1:38:00:00:31", "A4:C1:38:00:01:31"));
    }

    /** From the home "add" action through the scanner list to the Wi-Fi list of the wizard. */
    private DeviceWizardActivity openWifiList() throws Exception {
        // The shared helper goes from the home screen through the scanner row with this text and
        // returns the built wizard, which should already be connected to the plug.
        DeviceWizardActivity wizard = AddMeshDeviceTest.openWizard("Plug Bridge Wi-Fi").get();
        assertTrue(plug.isConnected());
        // Each next call fails unless the Next button is enabled, then clicks it and lets one
        // second of simulated time run.
        AddMeshDeviceTest.next(wizard, 1); // connected -> picture
        AddMeshDeviceTest.next(wizard, 1); // picture -> name
        AddMeshDeviceTest.next(wizard, 1); // name -> room
        assertTrue(wizard.getCurrentFragment() instanceof RoomFragment);
        AddMeshDeviceTest.next(wizard, 1); // room -> Wi-Fi list
        assertTrue(wizard.getCurrentFragment() instanceof WifiSelectionFragment);
        // Waits until a row showing "Guest" is listed, which marks the network list as filled; the
        // tests themselves then choose "HomeNetwork".
        await("the Wi-Fi list", () -> MeshHomeTest.row(wizard.getCurrentFragment().getView(), "Guest") != null);
        return wizard;
    }

    /**
     * Needs the Wi-Fi list to be showing. It taps the network's row, goes on to the password page,
     * types into that page's first EditText and moves on, ending on the provisioning page.
     */
    private static void enterPassword(DeviceWizardActivity wizard, String ssid, String password) throws Exception {
        MeshHomeTest.row(wizard.getCurrentFragment().getView(), ssid).performClick();
        AddMeshDeviceTest.next(wizard, 1);
        assertTrue(wizard.getCurrentFragment() instanceof WifiPasswordFragment);
        MeshHomeTest.find(wizard.getCurrentFragment().getView(), EditText.class).setText(password);
        AddMeshDeviceTest.next(wizard, 1);
        assertTrue(wizard.getCurrentFragment() instanceof WifiProvisioningFragment);
    }

    @Test
    public void scannedBluefiPlugJoinsTheWifiNetworkAndIsStored() throws Exception {
        DeviceWizardActivity wizard = openWifiList();
        enterPassword(wizard, "HomeNetwork", "home-secret-1"); // the gateware takes only the network's own password

        // Polls the database; each poll opens a fresh cursor and closes it, and the wait ends once
        // a row keyed by the plug's Wi-Fi MAC exists.
        await("the device stored", () -> {
            try (Cursor row = AddMeshDeviceTest.storedDevice(plug.wifiMac)) {
                return row.moveToFirst();
            }
        });
        // Message order the plug saw: "hello" opens the exchange and "connect" is the last
        // message.
        assertEquals("hello", plug.received.get(0));
        assertEquals("connect", plug.received.get(plug.received.size() - 1));
        assertTrue(plug.provisioned);
        // The provisioning page shows its connected view once the plug is on the network.
        View connected = wizard.getCurrentFragment().getView().findViewById(R.id.connected_to_wifi);
        assertEquals(View.VISIBLE, connected.getVisibility());
    }

    /** The gateware refuses a secured network without its password: the provisioning page shows why and offers to quit. */
    @Test
    public void refusedWifiPasswordReachesTheProvisioningPage() throws Exception {
        DeviceWizardActivity wizard = openWifiList();
        enterPassword(wizard, "HomeNetwork", "");

        TextView step = wizard.getCurrentFragment().getView().findViewById(R.id.step_label_text_view);
        // contentEquals compares against the CharSequence directly, so styled text still matches.
        await("the refusal shown", () -> "password required".contentEquals(step.getText()));
        TextView next = wizard.findViewById(R.id.next);
        // After a refusal, Next is relabelled with the quit string and stays enabled so the user
        // can leave.
        assertEquals(wizard.getString(R.string.quit), next.getText().toString());
        assertTrue(next.isEnabled());
        // Refusal leaves the plug unprovisioned and writes no device row.
        assertFalse(plug.provisioned);
        try (Cursor row = AddMeshDeviceTest.storedDevice(plug.wifiMac)) {
            assertFalse(row.moveToFirst());
        }
    }
}
