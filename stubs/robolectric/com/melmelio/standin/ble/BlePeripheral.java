package com.melmelio.standin.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the radio side of one Bluetooth LE peripheral (a GATT server that advertises),
 * reached through Robolectric's Bluetooth shadows: BleAir hands its advertisement to the phone's
 * active scans, and when the app calls connectGatt on its address, this takes the
 * ShadowBluetoothGatt over. The app's reads, writes and descriptor writes come here first; the
 * answers (completions, reads, notifications) go back to the app's BluetoothGattCallback on the
 * main looper, one message each, as a phone's Bluetooth stack delivers them. Subclasses say what
 * the device advertises and what it does with what the app writes.
 */
public abstract class BlePeripheral {

    /** Client Characteristic Configuration descriptor, written by the app to turn notifications on. */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Status a phone reports when a connection attempt to an absent device gives up. */
    public static final int GATT_ERROR = 133;
    /** How long a phone tries to reach a device before giving up. */
    public static final long CONNECT_TIMEOUT_MS = 30000;

    public final String mac;
    protected String name;
    public int rssi = -50;
    /** Advertises (BleAir.advertise) while true. */
    public boolean inRange = true;
    /** Accepts GATT connections while true; otherwise the attempt fails after CONNECT_TIMEOUT_MS. */
    public boolean answering = true;

    protected final Handler main = new Handler(Looper.getMainLooper());
    private final List<BluetoothGattService> services = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean connected;
    private final List<UUID> notifying = new ArrayList<>();

    protected BlePeripheral(String mac, String name) {
        this.mac = mac;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The manufacturer specific data (AD type 0xFF), company id included. */
    protected abstract byte[] manufacturerData();

    /** 20 bytes of a device off the mesh: company 0x0160, the address reversed, then this firmware at 10-12. */
    protected byte[] offMeshData(byte[] firmware) {
        String[] parts = mac.split(":");
        byte[] data = new byte[20];
        data[0] = 0x60;
        data[1] = 0x01;
        for (int i = 0; i < 6; i++) {
            data[2 + i] = (byte) Integer.parseInt(parts[5 - i], 16);
        }
        System.arraycopy(firmware, 0, data, 10, 3);
        return data;
    }

    /** Handles a value the app wrote to a characteristic of this device. */
    protected abstract void onWrite(UUID characteristic, byte[] value);

    /** The value a read of the characteristic returns. */
    protected byte[] onRead(BluetoothGattCharacteristic characteristic) {
        return characteristic.getValue();
    }

    /** Called once the app has turned notifications on for the characteristic. */
    protected void onNotificationsEnabled(UUID characteristic) {
    }

    /** Called when the link goes down, from either side. */
    protected void onDisconnected() {
    }

    protected BluetoothGattService addService(UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        return service;
    }

    protected BluetoothGattCharacteristic addCharacteristic(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(new byte[1]);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** Advertising data and scan response as the phone reports them: flags, complete name, manufacturer data. */
    public byte[] scanRecord() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        byte[] data = manufacturerData();
        out.write(data.length + 1);
        out.write(0xFF);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * The version a firmware image carries, as the three bytes a device advertises: the last
     * "x.y.z" in the image (the placeholder images the app bundles name theirs so), otherwise the
     * one given (the version the device had).
     */
    protected static byte[] imageVersion(byte[] image, byte[] otherwise) {
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)")
                .matcher(new String(image, StandardCharsets.ISO_8859_1));
        byte[] version = otherwise;
        while (matcher.find()) {
            version = new byte[]{(byte) Integer.parseInt(matcher.group(1)), (byte) Integer.parseInt(matcher.group(2)),
                    (byte) Integer.parseInt(matcher.group(3))};
        }
        return version;
    }

    /** The little-endian int at this offset of the value; bytes past its end read as 0. */
    protected static int int32(byte[] value, int at) {
        return ByteBuffer.wrap(Arrays.copyOf(value, at + 4)).order(ByteOrder.LITTLE_ENDIAN).getInt(at);
    }

    /** Sends a notification on the characteristic, if the app has turned them on. */
    protected void notify(UUID characteristicUuid, byte[] value) {
        final byte[] copy = value.clone();
        main.post(() -> {
            BluetoothGattCharacteristic characteristic = find(characteristicUuid);
            if (connected && notifying.contains(characteristicUuid) && characteristic != null) {
                characteristic.setValue(copy);
                app.onCharacteristicChanged(gatt, characteristic, copy);
            }
        });
    }

    /** The device drops the link (switched off, out of range): the phone sees a supervision timeout. */
    public void dropLink() {
        if (connected) {
            linkDown();
            main.post(() -> app.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED));
        }
    }

    /** Called by BleAir when the app opens a GATT client to this device's address. */
    void attach(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
        app = shadow.getGattCallback();
        gatt = newGatt;
        shadow.setGattCallback(new Server());
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    shadow.allowCharacteristicNotification(characteristic);
                }
            }
        }
        if (answering) {
            main.postDelayed(newGatt::connect, 50);
        } else {
            main.postDelayed(() -> app.onConnectionStateChange(newGatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED),
                    CONNECT_TIMEOUT_MS);
        }
    }

    private void linkDown() {
        connected = false;
        notifying.clear();
        onDisconnected();
    }

    private BluetoothGattCharacteristic find(UUID uuid) {
        for (BluetoothGattService service : services) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }

    /** The callback the shadow calls for each of the app's GATT requests. */
    private final class Server extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected = true;
            } else if (connected) {
                linkDown();
            }
            main.post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue() == null ? new byte[0] : characteristic.getValue().clone();
            onWrite(characteristic.getUuid(), value);
            main.post(() -> app.onCharacteristicWrite(g, characteristic, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] unused, int status) {
            byte[] value = onRead(characteristic);
            main.post(() -> {
                characteristic.setValue(value);
                app.onCharacteristicRead(g, characteristic, value, status);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            UUID characteristic = descriptor.getCharacteristic().getUuid();
            boolean enable = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            main.post(() -> {
                app.onDescriptorWrite(g, descriptor, status);
                if (enable && CCCD.equals(descriptor.getUuid()) && !notifying.contains(characteristic)) {
                    notifying.add(characteristic);
                    onNotificationsEnabled(characteristic);
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            main.post(() -> app.onMtuChanged(g, mtu, status));
        }
    }
}
