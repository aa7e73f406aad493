/*
 * Two gateware rules. A manager bound with null arguments and then reset refuses loadRules through
 * onError before the call returns. In the second flow, the gateware is started and connected to
 * the cloud, and a Wi-Fi provisioning sequence is run with each step awaited. The new device is
 * then found by comparing device references before and after. The device must be linked in
 * DeviceManager and leave the manager, the scanner's converted list and that link once it is
 * unprovisioned.
 */
package com.melmelio.gateware;

import static com.melmelio.gateware.GatewareTestSupport.await;
import static com.melmelio.gateware.GatewareTestSupport.manager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.model.Device;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/** The rules the gateware jobs rest on: requests without a running framework, and devices the cloud removes. */
@RunWith(RobolectricTestRunner.class)
public class GatewareManagerTest {

    @Test
    public void requestWithoutARunningFrameworkIsRefusedAtOnce() {
        // Built with null arguments and reset, so no framework is running behind it.
        GatewareManager stopped = GatewareManagerImpl.newInstanceBound(null, null, null);
        stopped.reset();
        AtomicReference<Integer> code = new AtomicReference<>();
        stopped.loadRules("", new GWListener() {
            @Override
            public void onSuccess(JSONObject data) {
                code.set(200);
            }

            @Override
            public void onError(int errorCode, String message) {
                code.set(errorCode);
            }
        });
        // This is checked right after the call with no wait, which proves the refusal arrives
        // synchronously. The 200 set on success could never equal this code.
        assertEquals(Integer.valueOf(10010), code.get());
    }

    @Test
    public void wifiDeviceUnprovisionedByTheCloudDisappears() throws Exception {
        GatewareTestSupport.startGateware();
        GatewareTestSupport.connectCloud();
        // A copy of the references taken before provisioning, so the new device is found by
        // difference.
        Set<String> before = new HashSet<>(manager().getDeviceList().keySet());
        JSONObject ssid = new JSONObject().put("etouch", new JSONObject().put("ssid", "HomeNetwork"));
        // The steps run in order: start with the SSID, two sleep results, then the network result.
        // Each waits for its success before the next is sent.
        call(l -> manager().handleESPWifiProvisioningAction("start", ssid, l));
        JSONObject ok = new JSONObject().put("success", true);
        call(l -> manager().handleESPWifiProvisioningAction("sleep_result", ok, l));
        call(l -> manager().handleESPWifiProvisioningAction("sleep_result", ok, l));
        call(l -> manager().handleESPWifiProvisioningAction("network_result", ok, l));
        // The device appears some time after the last step, so the size is polled rather than read
        // once.
        await("new plug", () -> manager().getDeviceList().size() > before.size());
        IGWDevice added = manager().getDeviceList().values().stream()
                .filter(d -> !before.contains(d.getReference())).findFirst().get();
        String uuid = DeviceScanner.getRefactorUuid(added);
        Device device = DeviceManager.getInstance().getDeviceByUUID(uuid);
        assertNotNull(device);
        // The converted device is marked as linked by the gateware scan.
        assertTrue(device.getIsLinkedByGatewareScan());

        call(l -> manager().unprovisionDevice(added.getID(), l));

        // Removal is also asynchronous. After it, neither the scanner's converted list nor the
        // device's link flag may still refer to it.
        await("plug removed", () -> manager().getDeviceByReference(added.getReference()) == null);
        assertFalse(DeviceScanner.getInstance().getGatewareDevicesConverted().stream().anyMatch(d -> uuid.equals(d.uuid)));
        assertFalse(device.getIsLinkedByGatewareScan());
    }

    /**
     * Lets a lambda send a request that throws checked exceptions such as JSONException.
     */
    private interface Request {
        void send(GWListener listener) throws Exception;
    }

    /** Sends one request and waits for its success. */
    private static JSONObject call(Request request) throws Exception {
        // Holds a JSONObject on success or a "code message" string on error; null means no reply
        // yet.
        AtomicReference<Object> result = new AtomicReference<>();
        request.send(new GWListener() {
            @Override
            public void onSuccess(JSONObject data) {
                // A null payload is replaced by an empty object, so that a success is not mistaken
                // for no reply.
                result.set(data == null ? new JSONObject() : data);
            }

            @Override
            public void onError(int code, String message) {
                result.set(code + " " + message);
            }
        });
        await("reply", () -> result.get() != null);
        // An error reply fails here with its code and message as the assertion text.
        assertTrue(String.valueOf(result.get()), result.get() instanceof JSONObject);
        return (JSONObject) result.get();
    }
}
