package com.melmelio.standin.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.UUID;

/**
 * Stand-in for the Nordic legacy DFU bootloader a remote switch (SmartSwitchDevice) reboots into,
 * as the served Nordic DFU library (no.nordicsemi.android:dfu, LegacyDfuImpl) that the app's
 * ota.DfuService runs speaks to it. It takes connections at the switch's address + 1 (last byte,
 * wrapping) and does not advertise:
 * - DFU service 00001530-1212-efde-1523-785feabcd123 with the control point ...1531 (write,
 *   notify) and the packet characteristic ...1532 (write without response), no version
 *   characteristic (so no init packet is required);
 * - control point: 01 [type] start, then the packet characteristic takes the soft device,
 *   bootloader and application sizes (3 x uint32 LE), answered 10 01 01 for an application alone
 *   (type 4, the other sizes 0), 10 01 03 (not supported) otherwise; 03 receive the image (the
 *   library sends it without receipt notifications), answered 10 03 01 once the announced size
 *   came in; 04 validate, answered 10 04 01 when the image has the announced size, 10 04 06
 *   otherwise; 05 activate and reset: the link drops and the switch runs the validated image.
 */
public class NordicDfuBootloader extends BlePeripheral {

    public static final UUID SERVICE = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
    public static final UUID CONTROL_POINT = UUID.fromString("00001531-1212-efde-1523-785feabcd123");
    public static final UUID PACKET = UUID.fromString("00001532-1212-efde-1523-785feabcd123");

    private final SmartSwitchDevice owner;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private int type = -1;
    private boolean receiving;
    private int size = -1;
    /** The image received and validated, null until then. */
    public byte[] image;

    NordicDfuBootloader(SmartSwitchDevice owner) {
        super(next(owner.mac), "DfuTarg");
        this.owner = owner;
        inRange = false;
        BluetoothGattService service = addService(SERVICE);
        addCharacteristic(service, CONTROL_POINT,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        addCharacteristic(service, PACKET, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
    }

    /** The address with its last byte one higher (FF wraps to 00), as a Nordic bootloader takes. */
    static String next(String mac) {
        int last = mac.lastIndexOf(':') + 1;
        int next = (Integer.parseInt(mac.substring(last), 16) + 1) & 0xFF;
        return mac.substring(0, last) + String.format(Locale.US, "%02X", next);
    }

    @Override
    protected byte[] manufacturerData() {
        return new byte[0];
    }

    @Override
    protected synchronized void onWrite(UUID characteristic, byte[] value) {
        if (PACKET.equals(characteristic)) {
            packet(value);
        } else if (CONTROL_POINT.equals(characteristic) && value.length > 0) {
            switch (value[0]) {
                case 0x01:
                    type = value.length > 1 ? value[1] : 0;
                    size = -1;
                    break;
                case 0x03:
                    received.reset();
                    receiving = size >= 0;
                    break;
                case 0x04:
                    boolean valid = size >= 0 && received.size() == size;
                    image = valid ? received.toByteArray() : null;
                    notify(CONTROL_POINT, new byte[]{0x10, 0x04, (byte) (valid ? 0x01 : 0x06)});
                    break;
                case 0x05:
                    main.postDelayed(() -> {
                        dropLink();
                        owner.leaveBootloader(image);
                    }, 100);
                    break;
                default:
                    break;
            }
        }
    }

    private void packet(byte[] value) {
        if (type >= 0 && value.length == 12) {
            boolean application = type == 0x04 && int32(value, 0) == 0 && int32(value, 4) == 0;
            size = application ? int32(value, 8) : -1;
            type = -1;
            notify(CONTROL_POINT, new byte[]{0x10, 0x01, (byte) (application ? 0x01 : 0x03)});
        } else if (receiving) {
            received.write(value, 0, value.length);
            if (received.size() >= size) {
                receiving = false;
                notify(CONTROL_POINT, new byte[]{0x10, 0x03, 0x01});
            }
        }
    }
}
