/*
 * Checks the application's beacon start-up step, reaching its private initializeBeacons method and
 * mRegionBootstrap field by reflection. The first test runs the step with only the home's
 * credentials, then again after a mesh device is stored. It inspects the bootstrap's notifier and
 * regions and the parsers on the beacon manager, and checks that disabling the bootstrap leaves no
 * monitoring notifier. The second test brings a simulated mesh light online and drops its link. It
 * then calls the region-entry callback by hand and waits for the light's clock to be set and the
 * connection to close again.
 */
package com.melmelio.smart.control.beacon;

import static com.melmelio.gateware.GatewareTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.util.CredentialsUtils;
import com.melmelio.core.util.MeshCredentialsUtils;
import com.melmelio.smart.control.Home;
import com.melmelio.smart.control.MainActivity;
import com.melmelio.smart.control.MeshHomeTest;
import com.melmelio.smart.control.SmartControlApplication;
import com.melmelio.standin.ble.BleAir;
import com.melmelio.standin.ble.TelinkMeshDevice;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * With the home's mesh credentials and a mesh device stored, the start-up beacon step
 * monitors the home's iBeacon region, with the app's beacon manager as the notifier.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconMonitoringTest {

    private SmartControlApplication app;
    private Method initializeBeacons;
    private java.lang.reflect.Field bootstrap;

    @Before
    public void setUp() throws Exception {
        app = (SmartControlApplication) RuntimeEnvironment.getApplication();
        // The handles are made in setUp, so each test calls the same private method on its own
        // application instance.
        initializeBeacons = SmartControlApplication.class.getDeclaredMethod("initializeBeacons");
        initializeBeacons.setAccessible(true);
        bootstrap = SmartControlApplication.class.getDeclaredField("mRegionBootstrap");
        bootstrap.setAccessible(true);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void homeRegionMonitoredOnlyWithCredentialsAndMeshDevice() throws Exception {

        Home.signIn();
        CredentialsUtils.getCredentialsWithInit(app);
        initializeBeacons.invoke(app);
        // With credentials but no device stored, the step starts nothing, so the field stays null.
        assertEquals(null, bootstrap.get(app));

        Home.device("lamp-a", "Lamp A", "SMLm-c9", "A4:C1:38:00:00:81", 0x81, "Hall");
        initializeBeacons.invoke(app);
        BeaconManager beacons = BeaconManager.getInstanceForApplication(app);
        Object started = bootstrap.get(app);
        // The failure message prints the notifier actually found, so a wrong registration shows
        // which object took the app's beacon manager's place.
        assertTrue(String.valueOf(field(started, "monitorNotifier")), field(started, "monitorNotifier") instanceof AwoxBeaconManager);
        List<String> regions = new ArrayList<>();
        for (Region region : (List<Region>) field(started, "regions")) {
            regions.add(region.getUniqueId() + " " + region.getId1() + " " + region.getId2() + " " + region.getId3());
        }
        // Exactly one region is monitored: its unique id equals its first identifier, the second
        // identifier is fixed, and the third is null, which in a region matches any value.
        assertEquals(List.of("432f5349-6e8d-4806-957a-d3f9735ac71b 432f5349-6e8d-4806-957a-d3f9735ac71b 352 null"), regions);
        // anyMatch only requires a parser with exactly this layout to be present; other parsers
        // may be registered too.
        assertTrue(beacons.getBeaconParsers().stream().anyMatch(parser -> "m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24".equals(parser.getLayout())));

        app.disableRegionBootstrap();
        // The notifier the bootstrap added is removed from the same shared manager instance
        // fetched above.
        assertTrue(beacons.getMonitoringNotifiers().isEmpty());
    }

    /** Back home with no mesh link: entering the home region logs in to a home light, which sets its clock, then lets go. */
    @Test
    @SuppressWarnings("unchecked")
    public void enteringTheHomeRegionSetsTheMeshOnTime() throws Exception {
        BleAir.setUp();
        MeshCredentialsUtils.updateBLEMeshLocalPreferences(app, MeshHomeTest.MESH, MeshHomeTest.PASSWORD, "ltk");
        TelinkMeshDevice light = BleAir.add(TelinkMeshDevice.light("A4:C1:38:00:00:01", MeshHomeTest.MESH, MeshHomeTest.PASSWORD, 1));
        MeshHomeTest.store("room-1", "Kitchen", light, "Ceiling light", "SMLm-c9");
        initializeBeacons.invoke(app);
        Robolectric.buildActivity(MainActivity.class).setup();
        MeshHomeTest.live(6);
        // The light must be logged in before its link is cut, or the later login could not be told
        // apart from the first one.
        assertTrue(light.isLoggedIn());

        // Auto-connect is turned off first, so a later login can only come from the region-entry
        // handler.
        DeviceManager.getInstance().disableAutoConnect();
        light.dropLink();
        MeshHomeTest.live(1);
        // Zeroing the light's time makes any later nonzero value proof that the entry handler set
        // the clock.
        light.time = 0;
        Object started = bootstrap.get(app);
        ((AwoxBeaconManager) field(started, "monitorNotifier")).didEnterRegion(((List<Region>) field(started, "regions")).get(0));
        await("the light's time", () -> light.time != 0);
        assertTrue(light.isLoggedIn());
        MeshHomeTest.live(1);
        // After one more period the light is disconnected, so the handler lets the link go once
        // the time is set.
        assertFalse(light.isConnected());
    }

    /**
     * getDeclaredField looks only at the object's own class, so a field declared on a superclass
     * would throw NoSuchFieldException here.
     */
    private static Object field(Object target, String name) throws Exception {
        java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
