package com.melmelio.smart.control.install_connect_wifi;

import static com.melmelio.gateware.GatewareTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.melmelio.core.model.Device;
import com.melmelio.gateware.GatewareTestSupport;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.installwizard.DeviceWizardActivity;
import com.melmelio.standin.hosts.LocalHosts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Collections;

/**
 * A Wi-Fi ESP light is set up through its own access point (soft AP): the phone joins the
 * light's access point, the gateware hands it the home network, and the light, found on the home
 * network, goes to the install wizard. A wrong home network password is refused by the light.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiAccessPointSetupTest {

    @Test
    public void lightSetUpThroughItsAccessPointGoesToTheWizard() throws Exception {
        WifiDiscoveryActivity activity = setUp("HomeNetwork", "APConfig_0201", "home-secret-1").get();

        await("the light on the home network", () -> GatewareTestSupport.device("esp-0201") != null);
        await("the wizard", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent wizard = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceWizardActivity.class.getName(), wizard.getComponent().getClassName());
        Device light = wizard.getParcelableExtra("device");
        assertEquals("a4c138020201", light.getUUID());
        assertTrue(light.isWifiESPDevice() && light.isLight());

        // the next set-up on the home network finds its password in the field
        joined((WifiManager) activity.getSystemService(Context.WIFI_SERVICE), "HomeNetwork");
        assertEquals("home-secret-1", toPassword(Robolectric.buildActivity(WifiDiscoveryActivity.class).setup().get()).getText().toString());
    }

    @Test
    public void wrongHomeNetworkPasswordIsRefused() throws Exception {
        WifiDiscoveryActivity activity = setUp("HomeNetwork", "APConfig_0202", "").get();

        View error = activity.findViewById(R.id.layout_on_error);
        await("the refusal", () -> error.getVisibility() == View.VISIBLE);
        assertTrue(GatewareTestSupport.texts(error.getRootView()).toString(), GatewareTestSupport.texts(error.getRootView()).contains(activity.getString(R.string.prov_error_wifi_auth)));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals(null, GatewareTestSupport.device("esp-0202"));
    }

    /**
     * Runs the steps up to the results, the phone on the network and the light offering its access
     * point, from the given start intent if any.
     */
    static ActivityController<WifiDiscoveryActivity> setUp(String network, String accessPoint, String password, Intent... start) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        GatewareTestSupport.startGateware();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        joined(wifi, network);
        ScanResult ap = new ScanResult();
        ap.SSID = accessPoint;
        ap.capabilities = "[ESS]";
        shadowOf(wifi).setScanResults(Collections.singletonList(ap));

        ActivityController<WifiDiscoveryActivity> controller = Robolectric.buildActivity(WifiDiscoveryActivity.class, start.length > 0 ? start[0] : null).setup();
        WifiDiscoveryActivity activity = controller.get();
        toPassword(activity).setText(password);
        try (LocalHosts hosts = LocalHosts.start()) {
            click(activity, R.id.wifi_discovery_continue);
            await("the access point step", () -> activity.findViewById(R.id.wifi_access_point_continue) != null);
        }
        // the scan finds the light's access point and asks the system for it; the system joins it
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        await("the request for the access point", () -> !shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        joined(wifi, accessPoint);
        shadowOf(connectivity).getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(7));
        assertNotNull(connectivity.getBoundNetworkForProcess());
        controller.pause().resume();
        View next = activity.findViewById(R.id.wifi_access_point_continue);
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();
        return controller;
    }

    /** The steps from the light's kind to the home network's password field. */
    private static EditText toPassword(WifiDiscoveryActivity activity) {
        click(activity, R.id.add_light_dio1_color_color);
        click(activity, R.id.confirm_reset_state_link);
        ((CheckBox) activity.findViewById(R.id.confirm_slow_blinking_checkbox)).setChecked(true);
        click(activity, R.id.confirm_blinking);
        return activity.findViewById(R.id.wifi_password);
    }

    /** A click, then the looper runs (the steps' buttons take one click per looper turn). */
    private static void click(WifiDiscoveryActivity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void joined(WifiManager wifi, String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0a01a8c0;     // 192.168.1.10
        dhcp.netmask = 0x00ffffff;
        shadowOf(wifi).setDhcpInfo(dhcp);
    }
}
