/*
 * Checks that opening MainActivity with a Wi-Fi plug stored for a signed-in user makes the app
 * provision the user and connect to the L4H cloud through the gateware manager. Gateware state can
 * outlast a test, so a running manager is first unprovisioned and disconnected. The connection
 * happens in the background, so the test waits with await and then checks the account type against
 * MainApplication.getCloudType().
 */
package com.melmelio.smart.control;

import static com.melmelio.gateware.GatewareTestSupport.await;
import static com.melmelio.gateware.GatewareTestSupport.manager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melmelio.gateware.GatewareTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A Wi-Fi device in the home makes the app connect the user to the L4H cloud. */
@RunWith(RobolectricTestRunner.class)
public class L4HConnectionTest {

    @Test
    public void homeWithWifiPlugProvisionsAndConnectsTheUser() throws Exception {
        GatewareTestSupport.copyConfig();
        // manager() can be null before any gateware start, so the reset runs only when a started
        // manager exists.
        if (manager() != null && manager().isStarted()) {   // left connected by another test
            manager().l4hMQTTUnprovision(null);
            manager().l4hCloudDisconnect(null);
            await("L4H reset", () -> !manager().isL4HProvisioned() && !manager().isL4HCloudConnected());
        }
        GatewareTestSupport.signIn();
        GatewareTestSupport.storeDevice("a4c138000002", "Wi-Fi plug", "SAct-P-FR");

        Robolectric.buildActivity(MainActivity.class).setup();

        await("L4H cloud connection", () -> manager() != null && manager().isL4HCloudConnected());
        assertTrue(manager().isL4HProvisioned());
        assertEquals(MainApplication.getCloudType(), manager().l4hCloudAccountType());
    }
}
