package com.melmelio.standin.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for a Wi-Fi plug bridge provisioned over Bluetooth ("Bluefi", model SMPWBm10FR,
 * product id 0x0067), as the app's BluetoothScanner and BluefiController speak to it. Besides
 * the Telink mesh service of the mesh plugs it builds on, it has the provisioning service 0xFFFF:
 * the app writes on FF01 the payloads the gateware's provisioning machine hands it (a JSON
 * command, {"cmd":"hello"|"scan"|"connect"}), and the device answers each write with one
 * notification on FF02 naming the command it got: its identity for hello, its scan for scan, and
 * for connect the outcome of joining the Wi-Fi network, after which it closes the Bluetooth link
 * to restart on Wi-Fi (the gateware's machine, not the app, reads these answers). Until then it
 * advertises its model name with the Bluefi manufacturer data (vendor 60 01, product id, Wi-Fi
 * MAC, provisioned bit, firmware).
 */
public class BluefiPlug extends TelinkMeshDevice {

    public static final UUID BLUEFI_SERVICE = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    public static final UUID BLUEFI_WRITE = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public static final UUID BLUEFI_NOTIFY = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    public static final String MODEL_NAME = "SMPWBm10FR";
    /** How long the device takes to restart on Wi-Fi once told to connect. */
    public static final long RESTART_MS = 3000;

    /** The Wi-Fi MAC, advertised and used by the app as the device's hardware address. */
    public final String wifiMac;
    /** The commands the app carried to the device, in order. */
    public final List<String> received = new ArrayList<>();
    public boolean provisioned;

    public BluefiPlug(String bleMac, String wifiMac) {
        super(bleMac, new byte[]{0x00, 0x67}, false, MODEL_NAME, DEFAULT_PASSWORD, 0);
        this.wifiMac = wifiMac;
        BluetoothGattService service = addService(BLUEFI_SERVICE);
        addCharacteristic(service, BLUEFI_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE);
        addCharacteristic(service, BLUEFI_NOTIFY, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        firmware = new byte[]{1, 0, 4};
    }

    @Override
    protected byte[] manufacturerData() {
        byte[] data = new byte[20];
        data[0] = 0x60;
        data[1] = 0x01;
        data[2] = productId[0];
        data[3] = productId[1];
        String[] parts = wifiMac.split(":");
        for (int i = 0; i < 6; i++) {
            data[4 + i] = (byte) Integer.parseInt(parts[i], 16);
        }
        data[13] = (byte) (provisioned ? 1 : 0);
        System.arraycopy(firmware, 0, data, 14, 3);
        return data;
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        if (!BLUEFI_WRITE.equals(characteristic)) {
            super.onWrite(characteristic, value);
            return;
        }
        JSONObject answer = new JSONObject();
        try {
            String command = new JSONObject(new String(value, StandardCharsets.UTF_8)).optString("cmd");
            received.add(command);
            answer.put("re", command);
            if ("hello".equals(command)) {
                answer.put("mac", wifiMac);
                answer.put("fw", (firmware[0] & 0xff) + "." + (firmware[1] & 0xff) + "." + (firmware[2] & 0xff));
            } else if ("scan".equals(command)) {
                answer.put("scanned", true);
            } else if ("connect".equals(command)) {
                provisioned = true;
                answer.put("ok", true);
                main.postDelayed(this::dropLink, RESTART_MS);
            } else {
                answer.put("error", "unknown command");
            }
        } catch (JSONException e) {
            received.add(null);
            try {
                answer.put("error", "bad frame");
            } catch (JSONException never) {
                throw new AssertionError(never);
            }
        }
        // the answer follows the write's completion, as the device handles the command after acknowledging it
        byte[] frame = answer.toString().getBytes(StandardCharsets.UTF_8);
        main.post(() -> notify(BLUEFI_NOTIFY, frame));
    }
}
