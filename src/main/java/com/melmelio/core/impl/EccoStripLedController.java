/*
 * Drives a Bluetooth LE light strip by turning keyed write requests into framed command packets
 * for one GATT characteristic, and turning notifications from a second characteristic back into
 * power-state reads. writeInternal builds a packet for the key, writes it, then reports completion
 * through onWrite after a fixed delay on the main thread. readInternal only sends a power-state
 * query. The reply arrives later in onCharacteristicChanged, which depends on notifications being
 * enabled in onServicesDiscovered.
 */
package com.melmelio.core.impl;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.melmelio.core.model.Device;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class EccoStripLedController extends BluetoothGattController {

    /**
     * Bound to the main looper, so the delayed onWrite callbacks run on the main thread whatever
     * thread called writeInternal.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private static class Protocol {

        private static final String UUID_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
        private static final String UUID_CHARACTERISTIC = "0000fff3-0000-1000-8000-00805f9b34fb";
        private static final String UUID_CHARACTERISTIC_NOTIFICATION = "0000fff4-0000-1000-8000-00805f9b34fb";

        /**
         * Frame layout is two header bytes, a length byte equal to the payload length plus one,
         * the payload, then a checksum. For example, a 3-byte payload gives a 7-byte frame with
         * length byte 4.
         */
        private static byte[] getValue(final byte[] packet) {
            final byte[] value = new byte[packet.length + 4];
            value[0] = (byte) 0xfe;
            value[1] = (byte) 0xef;
            value[2] = (byte) (packet.length + 1);
            System.arraycopy(packet, 0, value, 3, packet.length);
            value[value.length - 1] = (byte) checksum(packet);
            return value;
        }

        /**
         * Sums signed bytes, so payload bytes of 0x80 and above count as negative. Only the low 8
         * bits survive the caller's byte cast. For example, payload a3 01 11 sums to -75 (low byte
         * 0xb5), and XOR 0xff gives 0x4a.
         */
        private static int checksum(final byte[] bytes) {
            int checksum = 0;
            for (final byte b : bytes) checksum += b;
            return checksum ^ 0xff;
        }
    }

    public EccoStripLedController(Device device) {
        super(device);
    }

    /**
     * Nothing to do per key, because state updates come from the notification enabled once in
     * onServicesDiscovered.
     */
    @Override
    protected void subscribeInternal(String key) {
    }

    @Override
    protected void unsubscribeInternal(String key) {
    }

    private static final int WHITE_BRIGHTNESS_MIN = 2;
    private static final int WHITE_BRIGHTNESS_MAX = 255;
    private static final int COLOR_BRIGHTNESS_MIN = 1;
    private static final int COLOR_BRIGHTNESS_MAX = 255;

    @Override
    protected void writeInternal(final String key, final Object... values) {
        byte[] value = null;
        if ("power_state".equals(key)) {
            // Any value other than 1 sends the off code 0x12.
            final int powerstate = (int) values[0];
            value = Protocol.getValue(new byte[] {
                    (byte) 0xa3, (byte) 0x01, (byte) (powerstate == 1 ? 0x11 : 0x12)
            });

        } else if ("white_brightness".equals(key)) {
            final int white = (int) values[0];
            // Uses integer arithmetic, so the result truncates before Math.round sees it. For
            // example, 50 gives 50*253/100=126, plus 2 is 128, while 0 gives 2 and 100 gives 255.
            final int brightness = Math.round(white * (WHITE_BRIGHTNESS_MAX - WHITE_BRIGHTNESS_MIN) / 100 + WHITE_BRIGHTNESS_MIN);
            value = Protocol.getValue(new byte[] {
                    (byte) 0xa7, (byte) 0x01, (byte) (brightness)
            });

        } else if ("white_temperature".equals(key)) {
            final int temperature = (int) values[0];
            // Splits 0xff between two channels. For example, 40 gives 102 and 255-102=153. This
            // shares opcode 0xa1 with color but sends four payload bytes instead of five.
            value = Protocol.getValue(new byte[] {
                    (byte) 0xa1,
                    (byte) 0x01,
                    (byte) Math.round(temperature * 0xff / 100),
                    (byte) Math.round(0xff - temperature * 0xff / 100)
            });

        } else if ("color_brightness".equals(key)) {
            final int color = (int) values[0];
            // Maps 0..100 onto 1..255, so 50 gives 50*254/100=127, plus 1 is 128.
            final int brightness = Math.round(color * (COLOR_BRIGHTNESS_MAX - COLOR_BRIGHTNESS_MIN) / 100 + COLOR_BRIGHTNESS_MIN);
            value = Protocol.getValue(new byte[] {
                    (byte) 0xa2, (byte) 0x01, (byte) (brightness)
            });

        } else if ("color".equals(key)) {
            // The alpha channel of the packed color is dropped, and only the red, green and blue
            // channels are sent.
            final int color = (int) values[0];
            value = Protocol.getValue(new byte[] {
                    (byte) 0xa1,
                    (byte) 0x01,
                    (byte) Color.red(color),
                    (byte) Color.green(color),
                    (byte) Color.blue(color)
            });

        }
        // Unknown keys leave value null, so nothing is written and onWrite is never called.
        if (value != null) {
            mAwoXGattManager.writeCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC, value);
            // Completion is reported after a fixed delay rather than on a write acknowledgement.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onWrite(key, values);
                }
            }, WRITE_DELAY);
        }
    }

    /**
     * Milliseconds, as passed to postDelayed.
     */
    private static final long WRITE_DELAY = 200L;

    @Override
    protected void readInternal(String key) {
        // Only power_state can be queried, and other keys are ignored.
        if ("power_state".equals(key)) {
            final byte[] value = Protocol.getValue(new byte[] {
                    (byte) 0xe4, (byte) 0x01
            });
            mAwoXGattManager.writeCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC, value);

        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        // GATT callbacks can concern other devices, so only this controller's device is handled.
        if (gatt.getDevice().equals(mBluetoothDevice)) {
            mAwoXGattManager.setCharacteristicNotification(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_NOTIFICATION, true);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        if (gatt.getDevice().equals(mBluetoothDevice)) {
            final String service = characteristic.getService().getUuid().toString();
            final String uuid = characteristic.getUuid().toString();
            final byte[] bytes = characteristic.getValue();
            if (Protocol.UUID_SERVICE.equals(service)) {
                if (Protocol.UUID_CHARACTERISTIC_NOTIFICATION.equals(uuid)) {
                    try {
                        // The power flag sits at index 5. A value of 1 means on and anything else
                        // means off, and shorter notifications are dropped silently.
                        onRead("power_state", bytes[5] == 1 ? 1 : 0);
                    } catch (final IndexOutOfBoundsException ignored) {
                    }
                }
            }
        }
    }

}
