/*
 * Drives mesh lights, plugs and sensors through one GATT connection. After the link comes up,
 * onConnected sends a pair request built from the mesh name, the password and a random nonce.
 * onCharacteristicRead then derives the session key once the device accepts. writeInternal and
 * readInternal turn property names into encrypted command packets for the command characteristic,
 * and onCharacteristicChanged decrypts the status notifications and dispatches them by opcode to
 * onRead. Every other mesh device is driven through a shallow clone of the connected controller,
 * which shares its connection and key but targets a different mesh id, while pollingProperties
 * records which requested properties a status reply should report.
 */
package com.melmelio.core.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.melmelio.core.DelayedMeshOperationManager;
import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.model.Alarm;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceConstants;
import com.melmelio.core.model.PIRConfig;
import com.melmelio.core.model.Scene;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.model.schedules.DawnSimulator;
import com.melmelio.core.model.schedules.Nightlight;
import com.melmelio.core.model.schedules.PlugSchedule;
import com.melmelio.core.model.schedules.PresenceSimulator;
import com.melmelio.core.model.schedules.Program;
import com.melmelio.core.model.schedules.ScheduleTimer;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.core.util.DateUtils;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.core.util.Hour;
import com.melmelio.core.util.MathUtils;
import com.melmelio.core.util.MeshCredentialsUtils;
import com.melmelio.core.util.MeshUtils;
import com.melmelio.smart.control.common.Log;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

/**
 * Controller for devices reached through a Telink BLE mesh network.
 *
 * <p>
 * One connected device acts as the mesh entry point; the other mesh devices
 * are driven through clones of its controller (see {@link #getClonedController(Device)}).
 */


public class TelinkMeshController extends BluetoothGattController implements Cloneable, MeshControllable {


    /**
     * Delay before a write is reported through onWrite(), in ms ;
     */
    private static final long WRITE_DELAY = 200;  // in ms
    /**
     * Delay before a mesh network reset is reported, in ms ;
     */
    private static final long WRITE_KICKOUT_DELAY = 1000;
    private static final long OFFLINE_NOTIFICATION_DELAY = 2000;
    /**
     * Lookup from a MeshProperty sub-property name to its enum constant, created on the first call
     * to getPropertyToMeshPropertyMap.
     */
    static HashMap<String, MeshProperty> propertyToMeshPropertyMap;
    /**
     * Mesh name and password, each exactly 16 bytes after zero-padding or truncation. Both feed
     * the pair request in onConnected and the key derivation in onCharacteristicRead, so they must
     * not change between those two steps.
     */
    private byte[] mMeshName;
    private byte[] mMeshPassword;
    /**
     * Mesh id addressed by the single-argument writeInternal and readInternal. It is 0 until
     * setDevice or setMeshId sets it.
     */
    private short mMeshIdThis = 0;
    /**
     * Key used to encrypt every command and decrypt every notification. It stays all zeros until
     * the device accepts the credentials and onCharacteristicRead replaces the array.
     */
    private byte[] mSessionKey = new byte[16];
    /**
     * Nonce regenerated on each connection and sent in the pair request. The same array is used
     * again to derive the session key, so it must stay unchanged until the pair reply arrives.
     */
    private byte[] mSessionRandom = new byte[8];
    /**
     * Properties with an outstanding read; the status reply reports only the properties found
     * here. The set is cleared on connect, on device change and after each status reply. Because
     * the field is final and Object.clone copies references, every clone works on this same set.
     */
    private final HashSet<String> pollingProperties = new HashSet<>();
    /**
     * The properties that a single status request answers.
     */
    private static final List<String> STATUS_PROPERTIES = Arrays.asList("power_state", "light_mode",
            "white_brightness", "white_temperature", "color_brightness", "color", "plug_led");
    /**
     * Bound to the main looper, so the credential timeout and the delayed onWrite callbacks run on
     * the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Address last requested through mesh_address, kept so that the -31 reply can be compared
     * against it.
     */
    private byte[] mSetMeshAddress;
    private Map<Short, Boolean> mOfflineNotificationsNew = new HashMap<>();
    private Map<Short, Timer> mDevicesLinkedByMesh = new HashMap<>();
    /**
     * One clone per mesh device reached through this connection, looked up by Device equality and
     * reused across calls. onDisconnected empties it after telling each clone about the
     * disconnection.
     */
    Map<Device, TelinkMeshController> clonedControllerByDeviceMap = new HashMap<>();
    /**
     * Receives onReadOTASuccess when the OTA characteristic read completes. It may be null, in
     * which case the read result is dropped.
     */
    ReadOTAListener readOTAListener;
    /**
     * Credential timeout, posted 5 s after onConnected. It is removed when the pair characteristic
     * answers with accepted or rejected. If neither answer arrives in time, it drops the link and
     * runs this class's disconnect handling with code -1.
     */
    private Runnable mLktRunnable = new Runnable() {
        @Override
        public void run() {
            // A device without a friendly name has no mesh name set.
            String meshCredentials = mMeshName != null ? new String(mMeshName) : null;
            String msg = getDevice().hardwareAddress + " MODEL NAME = " + getDevice() + " with meshName = " + meshCredentials;
            Log.e("TelinkMeshController", "CREDENTIALS CHECK TIMEOUT => FAILED TO AUTHENTICATE MESH CREDENTIALS on " + msg);
            disconnect();
            onDisconnected(-1);
        }
    };

    /**
     * Created lazily and statically, so the enum constructor can register constants into it no
     * matter which class is initialized first.
     */
    static HashMap<String, MeshProperty> getPropertyToMeshPropertyMap() {
        if (propertyToMeshPropertyMap == null) {
            propertyToMeshPropertyMap = new HashMap<>();
        }
        return propertyToMeshPropertyMap;
    }

    /**
     * @param device the device whose friendlyName is used as mesh name
     */
    public TelinkMeshController(Device device) {
        super(device);

        // Picks the password before storing the credentials. Names accepted by
        // isDefaultMeshPassword use "1234", and other names use the mesh_password preference,
        // which is empty when unset. setMeshName stores its own password too, and the next step
        // overwrites it with the value chosen here. For example, "1234" becomes bytes 31 32 33 34
        // followed by twelve zero bytes. A null friendlyName leaves both credentials null, so
        // onConnected later skips the pair request.
        Context context = SingletonApplication.INSTANCE.getApplicationContext();
        String meshName = mDevice.friendlyName;
        if(meshName != null) {
            String meshPassword = isDefaultMeshPassword(meshName) ? "1234" : context.getSharedPreferences("com.melmelio.core.model.Mesh", 0).getString("mesh_password", "");
            setMeshName(meshName);
            /*
             * Credentials are padded with 0x00 or truncated to exactly 16 bytes
             */
            mMeshPassword = Arrays.copyOf(meshPassword.getBytes(), 16);
        } else {
            Log.e(this, "meshName (i.e. friendlyName) is null for device uuid = " + device.getUUID());
        }
    }

    /**
     * Returns the cached clone for the device or creates one, then retargets it with setDevice.
     * Commands then go to that device's mesh id over this controller's connection and session key.
     * Clearing pollingProperties here also clears the set shared with this controller and the
     * other clones.
     */
    public TelinkMeshController getClonedController(Device device) {
        TelinkMeshController controller = clonedControllerByDeviceMap.get(device);

        if (controller == null) {
            controller = clone();
            clonedControllerByDeviceMap.put(device, controller);
        }
        controller.setDevice(device);
        controller.pollingProperties.clear();
        return controller;
    }

    @Override
    public void setMeshName(String meshName) {
        // Pads or truncates the name to 16 bytes; for example, "unpaired" becomes its 8 ASCII
        // bytes plus 8 zeros. It chooses the password the same way as the constructor, but reads
        // the stored one through MeshCredentialsUtils.
        mMeshName = Arrays.copyOf(meshName.getBytes(), 16);
        String meshPassword = isDefaultMeshPassword(meshName) ? "1234" : MeshCredentialsUtils.getBLEMeshPasswordFromPreferences();
        mMeshPassword = Arrays.copyOf(meshPassword.getBytes(), 16);
    }

    private boolean isDefaultMeshPassword(String meshName) {
        // Names equal to "unpaired", or starting with R-, S-, P- or I-, use the fixed password.
        // The check is case-sensitive, so "r-1" takes the stored password instead.
        return meshName.equals("unpaired") || meshName.startsWith("R-") || meshName.startsWith("S-") || meshName.startsWith("P-") || meshName.startsWith("I-");
    }

    @Override
    public void connect() {
        Log.w(this.getClass().getName(), "connect() connecting to " + mDevice);

        super.connect();
    }

    @Override
    protected void onConnected() {
        // Runs once the GATT link is up but before any mesh session exists. It starts the login
        // exchange and leaves the base onConnected to the accepted branch of onCharacteristicRead.
        // Polls from an earlier session are dropped here because their replies cannot arrive any
        // more.
        mConnecting = false;
        pollingProperties.clear();
        Log.w(this.getClass().getName(), "onConnected()");

        // fails the connection if the device does not confirm the mesh credentials in time
        mHandler.postDelayed(mLktRunnable, 5000);

        // A new nonce is made for each connection. It is stored before the GATT manager check, so
        // it is fresh even when the method returns early.
        mSessionRandom = new byte[8];
        new SecureRandom().nextBytes(mSessionRandom);
        if (mAwoXGattManager == null) {
            Log.e(this, "onConnected() mBluetoothGattManager == null "
                    + mBluetoothDevice.toString() + "@" + mBluetoothDevice.hashCode());
            return;
        }
        // Four operations are queued in order: the pair request, a read of the pair reply (handled
        // in onCharacteristicRead), a 0x01 write to the status characteristic, and notifications
        // on that characteristic, so that status packets reach onCharacteristicChanged.
        if (mMeshName != null && mMeshPassword != null) {
            mAwoXGattManager.writeCharacteristic(mBluetoothDevice, ProtocolTelink.SERVICE_TELINK_UUID, ProtocolTelink.CHARACTERISTIC_MESH_LIGHT_PAIR_UUID, ProtocolTelink.getPairValue(mMeshName, mMeshPassword, mSessionRandom), true);
            mAwoXGattManager.readCharacteristic(mBluetoothDevice, ProtocolTelink.SERVICE_TELINK_UUID, ProtocolTelink.CHARACTERISTIC_MESH_LIGHT_PAIR_UUID, true);
            mAwoXGattManager.writeCharacteristic(mBluetoothDevice, ProtocolTelink.SERVICE_TELINK_UUID, ProtocolTelink.CHARACTERISTIC_MESH_LIGHT_STATUS_UUID, new byte[]{0x01}, true);
            mAwoXGattManager.setCharacteristicNotification(mBluetoothDevice, ProtocolTelink.SERVICE_TELINK_UUID, ProtocolTelink.CHARACTERISTIC_MESH_LIGHT_STATUS_UUID, true);
        } else {
            Log.e(this, "onConnected() credentials null : " + mMeshName + "@" + mMeshPassword
                    + mBluetoothDevice.toString() + "@" + mBluetoothDevice.hashCode());
        }
    }

    @Override
    public void disconnect() {
        super.disconnect();
    }

    /**
     * The actual Disconnection handler
     *
     * @param code the reason for which we are disconnected...
     */
    @Override
    protected boolean onDisconnected(int code) {
        // The base class decides whether the drop was an authentication failure. This handler then
        // clears the entry-point flags, forwards the same code to each clone so their devices are
        // updated too, and forgets the clones. The device is removed from DeviceManager unless
        // keepOnDisconnected is set or the base class reported an auth failure. Each clone has its
        // own empty clone map, so the forwarding goes only one level deep.
        Log.w(this.getClass().getName(), " onDisconnected()");

        boolean authFail = super.onDisconnected(code);
        getDevice().setMeshEntryPoint(false);

        getDevice().setLinkedByMesh(false);
        for (TelinkMeshController controller : clonedControllerByDeviceMap.values()) {
            controller.onDisconnected(code); // notify all devices reached through this mesh entry point
        }
        clonedControllerByDeviceMap.clear();
        if (!keepOnDisconnected && !authFail) {
            DeviceManager.getInstance().remove(getDevice(), false);
        }

        return authFail;
    }

    @Override
    protected void onWrite(String property, Object... values) {
        // After the base handling, a mesh_groups write that sent a full group list (values[0] not
        // a Boolean) is followed by a group read on the device's meshId. The -44 reply to that
        // read checks the result against the stored target groups.
        super.onWrite(property, values);
        if (property.equals("mesh_groups")) {
            if (!(values[0] instanceof Boolean)) {
                readInternal(mDevice.meshId, "mesh_groups");
            }
        }

    }

    /**
     * Writes a property using this controller's mesh id
     */
    @Override
    public void writeInternal(String property, Object... values) {
        // Uses the id set by setDevice or setMeshId, which is how each clone addresses its own
        // device.
        writeInternal(mMeshIdThis, property, values);
    }

    /**
     * Writes a property to the mesh device with the given mesh id
     */
    @Override
    public void writeInternal(int meshId, String property, Object... values) {
        // Builds one plaintext packet from the property and its values and encrypts it with the
        // reversed hardware address and the session key. It writes the packet to the command
        // characteristic and reports onWrite 200 ms later with the same arguments. Some branches
        // leave value null: mesh_ota, mesh_network, a null preset and any unknown property. These
        // send nothing from the final block and get no delayed onWrite. Each value is cast to the
        // type its branch expects, so a value of another type throws ClassCastException.
        if (mAwoXGattManager == null) {
            Log.e(this.getClass().getName(), "writeInternal() mBluetoothGattManager is null device : "
                    + getDevice() + " cannot set parentProperty " + property + " uuid = " + getDevice().getUUID());
            return;
        }
        if (mBluetoothDevice == null) {
            Log.e(this.getClass().getName(), "writeInternal() mBluetoothDevice is null device : "
                    + getDevice() + " cannot set parentProperty " + property + " uuid = " + getDevice().getUUID());
            return;
        }
        byte[] value = null;
        if ("mesh_ota".equals(property)) {
            writeOta((byte[]) values[0]);
        } else if ("power_state".equals(property)) {
            // values[0] goes out as a single byte with opcode -48. The same opcode also carries
            // the 0xee-prefixed sub-commands further down and the full group list.
            value = ProtocolTelink.getValue((short) meshId, (byte) -48, new byte[]{(byte) (int) values[0]});
        } else if ("light_mode".equals(property)) {
            value = ProtocolTelink.getValue((short) meshId, (byte) 51, new byte[]{(byte) (int) values[0]});
        } else if ("white_brightness".equals(property)) {
            // Percentages are scaled to the device range before sending: white brightness to
            // 1..127, temperature to 0..127 and color brightness to 10..100. The -37 status
            // handler converts back using the same ranges.
            int brightness = MathUtils.percentageToValue((int) values[0], 1, 127);
            value = ProtocolTelink.getValue((short) meshId, (byte) -15, new byte[]{(byte) brightness});
        } else if ("white_temperature".equals(property)) {
            int temperature = MathUtils.percentageToValue((int) values[0], 0, 127);
            value = ProtocolTelink.getValue((short) meshId, (byte) -16, new byte[]{(byte) temperature});
        } else if ("color".equals(property)) {
            int color = (Integer) values[0];
            // The payload is a leading 0x04 byte followed by the red, green and blue components of
            // the packed int; for example, 0xFF8000 gives 04 FF 80 00. Alpha is dropped.
            value = ProtocolTelink.getValue((short) meshId, (byte) -30, new byte[]{(byte) 0x04, (byte) Color.red(color), (byte) Color.green(color), (byte) Color.blue(color)});
        } else if ("color_brightness".equals(property)) {
            int brightness = MathUtils.percentageToValue((int) values[0], 10, 100);
            value = ProtocolTelink.getValue((short) meshId, (byte) -14, new byte[]{(byte) brightness});
        } else if ("color_sequence_preset".equals(property)) {
            if (values[0] != null) {
                int sequencePreset = (int) values[0];
                byte sequencePresetCode;
                // Preset numbers map to device codes as follows: 1→0x01, 4→0x02, 2→0x03, 6→0x04,
                // 3→0x05, 5→0x06. Any other number sends 0x00.
                if (sequencePreset == 1) {
                    sequencePresetCode = 0x01;
                } else if (sequencePreset == 4) {
                    sequencePresetCode = 0x02;
                } else if (sequencePreset == 2) {
                    sequencePresetCode = 0x03;
                } else if (sequencePreset == 6) {
                    sequencePresetCode = 0x04;
                } else if (sequencePreset == 3) {
                    sequencePresetCode = 0x05;
                } else if (sequencePreset == 5) {
                    sequencePresetCode = 0x06;
                } else {
                    sequencePresetCode = 0x00;
                }
                value = ProtocolTelink.getValue((short) meshId, (byte) -56, new byte[]{sequencePresetCode});
            } else {
                // should not happen
                Log.e(this.getClass().getName(), "Given sequencePreset is null => Cannot set PROPERTY_COLOR_SEQUENCE_PRESET");
            }
        } else if ("color_sequence_color_duration".equals(property)) {
            int duration = (int) values[0];
            // Durations go out as four little-endian bytes; for example, 1000 becomes E8 03 00 00.
            // Command 1 and 2 notifications, and -40 sub-commands 0x01 and 0x02, decode them the
            // same way.
            value = ProtocolTelink.getValue((short) meshId, (byte) -11, ByteUtils.intToBytes(ByteOrder.LITTLE_ENDIAN, duration));
        } else if ("color_sequence_fade_duration".equals(property)) {
            int duration = (int) values[0];
            value = ProtocolTelink.getValue((short) meshId, (byte) -10, ByteUtils.intToBytes(ByteOrder.LITTLE_ENDIAN, duration));
        } else if ("time".equals(property)) {
            // The time packet is addressed to mesh id -1 (0xFFFF), whatever meshId was passed in.
            value = ProtocolTelink.getValue((short) -1, (byte) -28, DateUtils.timeToBytes((long) values[0]));
        } else if ("power_loss_recovery".equals(property)) {
            // values[0] must be a Byte here, because it is cast with (byte). plug_reset_sequence,
            // set_disco_mode and rescue_pebble expect an Integer instead.
            value = ProtocolTelink.getValue((short) meshId, (byte) -48,  new byte[]{(byte) 0xee, (byte) 0x1d, (byte) values[0]});
        } else if ("plug_led".equals(property)) {
            boolean enabled = (boolean) values[0];
            byte settings = 0;
            // The LED flag is placed in bit 0 of an otherwise zero settings byte, sent after 0xee
            // 0x17.
            settings = ByteUtils.setBitInByte(settings, 0, enabled);
            value = ProtocolTelink.getValue((short) meshId, (byte) -48, new byte[]{(byte) 0xee, (byte) 0x17, settings});
        } else if ("plug_reset_sequence".equals(property)) {
            value = ProtocolTelink.getValue((short) meshId, (byte) -48, new byte[]{(byte) 0xee, (byte) 0x1c, (byte) (int) values[0]});
        } else if ("set_disco_mode".equals(property)) {
            value = ProtocolTelink.getValue((short) meshId, (byte) -48, new byte[]{(byte) 0xee, (byte) 0x1b, (byte) (int) values[0]});
        } else if ("set_candle_mode".equals(property)) {
            // Candle mode uses opcode -55 with an empty payload, so it needs no values.
            value = ProtocolTelink.getValue((short) meshId, (byte) -55, new byte[]{});
        } else if ("alarms".equals(property)) {
            // values[0] is the action and values[1] the index. Actions 1, 3 and 4 carry only the
            // index, and index 0 is sent as 0xff. Any other action needs an Alarm in values[2] and
            // fills the full 10-byte record, in which byte 9 always stays 0.
            int action = (int) values[0];
            int index = (int) values[1];
            byte[] data = new byte[10];

            data[0] = (byte) action;
            if (action == 1
                    || action == 3
                    || action == 4) {
                data[1] = index == 0 ? (byte) 0xff : (byte) index;
            } else {
                Alarm newAlarm = (Alarm) values[2];
                Calendar calendar = Calendar.getInstance();
                boolean onetime = (newAlarm.type == 0);
                boolean newAlarmEnabled = newAlarm.enabled;
                data[1] = (byte) newAlarm.index;
                // The flags byte holds enabled in bit 7, the type shifted to bit 4 and the action
                // added in the low bits. For example, enabled, type 1 and action 1 give 0x80 +
                // 0x10 + 1 = 0x91. The -25 handler reads the same bits back.
                data[2] = (byte) ((newAlarmEnabled ? 1 << 7 : 0) + (newAlarm.type << 4) + newAlarm.action);
                // A one-time alarm (type 0) stores today's 1-based month and day of month. A
                // repeating alarm stores 0 and a weekday mask with daysOfWeek[0] in bit 0 through
                // daysOfWeek[6] in bit 6; for example, entries 0 and 2 set give 0x05.
                data[3] = (byte) (onetime ? (calendar.get(Calendar.MONTH) + 1) : 0);
                data[4] = (byte) (onetime ? calendar.get(Calendar.DAY_OF_MONTH) :
                        ((newAlarm.daysOfWeek[0] ? 1 : 0) + (newAlarm.daysOfWeek[1] ? 1 << 1 : 0)
                                + (newAlarm.daysOfWeek[2] ? 1 << 2 : 0) + (newAlarm.daysOfWeek[3] ? 1 << 3 : 0)
                                + (newAlarm.daysOfWeek[4] ? 1 << 4 : 0) + (newAlarm.daysOfWeek[5] ? 1 << 5 : 0)
                                + (newAlarm.daysOfWeek[6] ? 1 << 6 : 0)));
                data[5] = (byte) newAlarm.hour.hourOfDay;
                data[6] = (byte) newAlarm.hour.minute;
                data[7] = (byte) 0;

                // The date bytes and the alarm's hour, minute and zero byte are copied out. A
                // one-time alarm whose hour has already passed today then moves to the next day
                // before the date is copied back. Repeating alarms keep their mask unchanged.
                byte[] newAlarmDate = new byte[2];
                byte[] currentTime = new byte[3];
                System.arraycopy(data, 3, newAlarmDate, 0, newAlarmDate.length);
                System.arraycopy(data, 5, currentTime, 0, currentTime.length);
                if (onetime && DateUtils.hourIsPassed(currentTime)) {
                    newAlarmDate = DateUtils.incrementDay(newAlarmDate);
                }
                System.arraycopy(newAlarmDate, 0, data, 3, newAlarmDate.length);
                // The fade duration is stored in tens to fit one byte; for example, 300 becomes
                // 30, and the -25 handler multiplies by 10 again. Above 2559 the quotient exceeds
                // 255, and the byte cast keeps only its low 8 bits.
                data[8] = (byte) (newAlarm.fadeDuration / 10);
            }
            value = ProtocolTelink.getValue((short) meshId, (byte) -27, data);
        } else if ("timer".equals(property)) {
            // Every schedule kind uses opcode -34; only the payload built by getDataForSchedule
            // for the given type differs.
            value = ProtocolTelink.getValue((short) meshId, (byte) -34, ProtocolTelink.getDataForSchedule((ScheduleTimer) values[0]));
        } else if ("nightlight".equals(property)) {
            value = ProtocolTelink.getValue((short) meshId, (byte) -34, ProtocolTelink.getDataForSchedule((Nightlight) values[0]));
        } else if ("dawn_simulator".equals(property)) {
            value = ProtocolTelink.getValue((short) meshId, (byte) -34, ProtocolTelink.getDataForSchedule((DawnSimulator) values[0]));
        } else if ("presence_simulator".equals(property)) {
            value = ProtocolTelink.getValue((short) meshId, (byte) -34, ProtocolTelink.getDataForSchedule((PresenceSimulator) values[0]));
        } else if ("program".equals(property)) {
            value = ProtocolTelink.getValue((short) meshId, (byte) -34, ProtocolTelink.getDataForSchedule((Program) values[0]));
        }
        else if ("plug_mesh_schedule".equals(property)) {
            value = ProtocolTelink.getValue((short) meshId, (byte) -34, ProtocolTelink.getDataForSchedule((PlugSchedule) values[0]));
        }
        else if ("mesh_network".equals(property)) {
            // With two or fewer values, or none, the addressed node is reset. Three strings
            // (current name, current password and new name) go to setMeshNetwork instead. A null
            // among the three is only logged.
            if (values == null || values.length <= 2) { //When there is no parameters send, we're doing a reset
                resetMeshNetwork((short) meshId);
            } else {
                String meshName = (String) values[0];
                String meshPassword = (String) values[1];
                String newMeshName = (String) values[2];
                if (meshName != null && meshPassword != null && newMeshName != null) {
                    setMeshNetwork(meshName.getBytes(), meshPassword.getBytes(), newMeshName.getBytes());
                } else {
                    Log.e(this, "ERROR: mesh network invalid : meshName = " + meshName);
                }
            }
        } else if ("mesh_groups".equals(property)) {
            // A Boolean first value adds (true) or removes (false) one group. It is sent as the
            // group id's low byte followed by 0x80, so group 0x8003 goes out as 03 80. Otherwise
            // values[0] is the complete list of ids, each sent as its low byte after the two
            // extended-command bytes.
            if (values[0] instanceof Boolean) {
                boolean isAddAction = Boolean.class.cast(values[0]);
                int groupId = Integer.class.cast(values[1]);
                byte data[] = new byte[3];
                data[0] = isAddAction ? (byte) 0x01 : (byte) 0x00;
                data[1] = (byte) groupId;
                data[2] = (byte) 0x80;

                value = ProtocolTelink.getValue((short) meshId, (byte) -41, data);
            } else {
                List<Integer> groupIds = (List<Integer>) values[0];
                byte data[] = new byte[2 + groupIds.size()];
                data[0] = ProtocolTelink.PARAMETER_EXTENDED_COMMANDS;
                data[1] = ProtocolTelink.EXTENDED_COMMAND_SET_ALL_GROUPS;
                for (int i = 0; i < groupIds.size(); i++) {
                    data[i + 2] = (byte) (int) groupIds.get(i);
                }
                value = ProtocolTelink.getValue((short) meshId, (byte) -48, data);
            }
        } else if ("mesh_address".equals(property)) {
            // Both values must be Byte objects, low byte first. The pair is remembered in
            // mSetMeshAddress for the check in the -31 reply.
            byte low_address = (byte) values[0];
            byte high_address = (byte) values[1];

            byte[] data = {low_address, high_address};
            mSetMeshAddress = new byte[]{low_address, high_address};
            value = ProtocolTelink.getValue((short) meshId, (byte) -32, data);
        } else if ("rescue_pebble".equals(property)) {
            value = ProtocolTelink.getValue((short) meshId, (byte) -48, new byte[]{(byte) 0xee, (byte) 0x01, (byte) (int) values[0]});
        } else if ("scenes".equals(property)) {
            // true stores the current state under scene_id with opcode -1, and false deletes it
            // with opcode -17. The read-side scenes poll is marked as pending.
            pollingProperties.add(property);

            boolean store_else_delete = (boolean) values[0];
            int scene_id = (int) values[1];
            value = ProtocolTelink.getValue((short) meshId, store_else_delete ? (byte) -1 : (byte) -17, new byte[]{(byte) scene_id});
        } else if ("pir_settings_set".equals(property)) {
            // Packs a PIRConfig into nine bytes. The two mode types and the sensitivity share
            // data[0], the timeout fills data[1], and each mode's scene config takes three bytes.
            // data[8] holds the two enable flags and the threshold. The offset and width pairs
            // match the ones the 0x11 notification decoder uses, and a leading 0x00 makes a
            // ten-byte parameter block.
            byte[] data = new byte[9];
            pollingProperties.add(property);
            PIRConfig pirConfig = (PIRConfig) values[0];
            int nightlightSource = pirConfig.luminosityThreshold;
            int nightLightEnabled = pirConfig.nightLightEnabled;
            int nightLightModeType = pirConfig.nightLightModeType;
            int nightlightBrightness = pirConfig.nightlightBrightness;
            Object nightlightWakeUpScene = pirConfig.nightLightScene;
            int motionSensorEnabled = pirConfig.motionSensorEnabled;
            int motionSensorModeType = pirConfig.motionSensorModeType;
            int motionSensorBrightness = pirConfig.motionSensorBrightness;
            Object motionSensorWakeUpScene = pirConfig.motionSensorScene;
            int motionSensorSensitivity = pirConfig.motionSensorSensitivity;
            int motionSensorTimeout = pirConfig.motionSensorTimeout;
            data[0] = ByteUtils.setValueFromBitToBit(data[0], 0, 2, nightLightModeType, 0);
            data[0] = ByteUtils.setValueFromBitToBit(data[0], 2, 2, motionSensorModeType, 0);
            data[0] = ByteUtils.setValueFromBitToBit(data[0], 4, 4, motionSensorSensitivity, 0);
            data[1] = (byte) motionSensorTimeout;
            byte[] nightlightBytes = ProtocolTelink.encodeSceneConfigIntoBytes(nightLightModeType, nightlightBrightness, nightlightWakeUpScene);
            data[2] = nightlightBytes[0];
            data[3] = nightlightBytes[1];
            data[4] = nightlightBytes[2];
            byte[] motionSensorBytes = ProtocolTelink.encodeSceneConfigIntoBytes(motionSensorModeType, motionSensorBrightness, motionSensorWakeUpScene);
            data[5] = motionSensorBytes[0];
            data[6] = motionSensorBytes[1];
            data[7] = motionSensorBytes[2];

            data[8] = ByteUtils.setValueFromBitToBit(data[8], 0, 1, motionSensorEnabled, 0);
            data[8] = ByteUtils.setValueFromBitToBit(data[8], 1, 1, nightLightEnabled, 0);
            data[8] = ByteUtils.setValueFromBitToBit(data[8], 2, 3, nightlightSource, 0);
            byte[] parameters = {0x00, data[0], data[1], data[2], data[3], data[4], data[5], data[6], data[7], data[8],};
            value = ProtocolTelink.getValue((short) meshId, (byte) -9, parameters);
        }


        // Nothing is sent unless a branch built a packet. onWrite is posted on a timer rather than
        // tied to the GATT write callback, so it runs after 200 ms regardless of the write's
        // outcome.
        if (value != null) {

            byte[] encryptValue = ProtocolTelink.encryptValue(getReversedHardwareAddress(), mSessionKey, value);
            mAwoXGattManager.writeCharacteristic(mBluetoothDevice, ProtocolTelink.SERVICE_TELINK_UUID, ProtocolTelink.CHARACTERISTIC_MESH_LIGHT_COMMAND_UUID, encryptValue, true);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onWrite(property, values);
                }
            }, WRITE_DELAY);

        }
    }

    @Override
    public void readInternal(String property) {
        // Sub-properties listed in MeshProperty, one plug schedule slot each, are requested as a
        // single component. Every other name goes through the property chain of the String
        // overload.
        MeshProperty meshProperty = getPropertyToMeshPropertyMap().get(property);
        if (meshProperty != null) {
            readInternal(mMeshIdThis, meshProperty);
        }else {
            readInternal(mMeshIdThis, property);
        }
    }

    /**
     * The parent property is marked as polled rather than the slot name, so the reply is tracked
     * under plug_mesh_schedule.
     */
    private void readInternal(short meshId, MeshProperty meshProperty){
        if (mAwoXGattManager == null) {
             return;
        }
        pollingProperties.add(meshProperty.parentProperty);
        writeCharacteristicComponent(meshId, meshProperty.mainCommand, meshProperty.componentId);
    }

    /**
     * Requests a property from the mesh device with the given mesh id
     */
    private void readInternal(short meshId, String property) {

        // Builds the request for a property, records it in pollingProperties and writes it
        // encrypted with the device address. Power history and plug schedule reads instead send
        // one request per component and leave value null. An unknown property is only logged and
        // nothing is sent.
        if (mAwoXGattManager == null) {
            return;
        }
        byte[] value = null;
        // For example, if power_state and then color are read, the first read sends one status
        // request and the second is only recorded. The -37 reply then reports both.
        if (STATUS_PROPERTIES.contains(property)) {
            // a single status request answers all of these properties; other reads pending in the
            // set don't hold it back
            if (Collections.disjoint(pollingProperties, STATUS_PROPERTIES)) {
                pollingProperties.add(property);
                value = ProtocolTelink.getValue(meshId, (byte) -38, new byte[]{});
            } else {
                pollingProperties.add(property);
                return;
            }
        } else if ("color_sequence_color_duration".equals(property)) {
            pollingProperties.add(property);
            // Most reads share opcode -22 with RELAY_TIMES followed by a parameter constant and,
            // for schedules, a slot index constant. Only the constants differ between branches.
            value = ProtocolTelink.getValue(meshId, (byte) -22, new byte[]{ProtocolTelink.RELAY_TIMES, ProtocolTelink.PARAM_USER_NOTIFY_SEQUENCE_COLOR_DURATION});
        } else if ("color_sequence_fade_duration".equals(property)) {
            pollingProperties.add(property);
            value = ProtocolTelink.getValue(meshId, (byte) -22, new byte[]{ProtocolTelink.RELAY_TIMES, ProtocolTelink.PARAM_USER_NOTIFY_SEQUENCE_TRANSITION_DURATION});
        } else if ("time".equals(property)) {
            pollingProperties.add(property);
            value = ProtocolTelink.getValue(meshId, (byte) -24, new byte[]{});
        } else if ("alarms".equals(property)) {
            pollingProperties.add(property);
            value = ProtocolTelink.getValue(meshId, (byte) -26, new byte[]{});
        } else if ("timer".equals(property)) {
            pollingProperties.add(property);
            value = ProtocolTelink.getValue(meshId, (byte) -22, new byte[]{ProtocolTelink.RELAY_TIMES, ProtocolTelink.PARAM_USER_NOTIFY_SIMPLE_SCHEDULE, ProtocolTelink.INDEX_TIMER});
        } else if ("nightlight".equals(property)) {
            pollingProperties.add(property);
            value = ProtocolTelink.getValue(meshId, (byte) -22, new byte[]{ProtocolTelink.RELAY_TIMES, ProtocolTelink.PARAM_USER_NOTIFY_SIMPLE_SCHEDULE, ProtocolTelink.INDEX_NIGHTLIGHT});
        } else if ("dawn_simulator".equals(property)) {
            pollingProperties.add(property);
            value = ProtocolTelink.getValue(meshId, (byte) -22, new byte[]{ProtocolTelink.RELAY_TIMES, ProtocolTelink.PARAM_USER_NOTIFY_SIMPLE_SCHEDULE, ProtocolTelink.INDEX_DAWN_SIMULATOR});
        } else if ("presence_simulator".equals(property)) {
            pollingProperties.add(property);
            value = ProtocolTelink.getValue(meshId, (byte) -22, new byte[]{ProtocolTelink.RELAY_TIMES, ProtocolTelink.PARAM_USER_NOTIFY_DAILY_SCHEDULE, ProtocolTelink.INDEX_PRESENCE_SIMULATOR});
        } else if ("program".equals(property)) {
            pollingProperties.add(property);
            value = ProtocolTelink.getValue(meshId, (byte) -22, new byte[]{ProtocolTelink.RELAY_TIMES, ProtocolTelink.PARAM_USER_NOTIFY_SIMPLE_SCHEDULE, ProtocolTelink.INDEX_PROGRAM});
        } else if ("mesh_groups".equals(property)) {
            pollingProperties.add(property);
            value = ProtocolTelink.getValue(meshId, (byte) -35, new byte[]{});
        } else if ("scenes".equals(property)) {
            pollingProperties.add(property);
            value = ProtocolTelink.getValue(meshId, (byte) -64, new byte[]{});
        } else if ("pir_settings".equals(property)) {
            pollingProperties.add(property);
            value = ProtocolTelink.getValue(meshId, (byte) -22, new byte[]{ProtocolTelink.RELAY_TIMES, ProtocolTelink.COMMAND_GET_PIR_SETTINGS});
        } else if ("pir_current_luminosity".equals(property)) {
            pollingProperties.add(property);
            value = ProtocolTelink.getValue(meshId, (byte) -22, new byte[]{ProtocolTelink.RELAY_TIMES, ProtocolTelink.COMMAND_GET_PIR_CURRENT_LUMINOSITY});
        } else if ("power_loss_recovery".equals(property)) {
            pollingProperties.add(property);
            value = ProtocolTelink.getValue(meshId, (byte) -22, new byte[]{ProtocolTelink.RELAY_TIMES, ProtocolTelink.COMMAND_GET_POWER_LOSS});
        } else if ("power_consumption_history_mesh".equals(property)) {
            pollingProperties.add(property);
            value = ProtocolTelink.getValue(meshId, (byte) -22, new byte[]{});
        } else if ("power_consumption_mesh".equals(property)) {
            pollingProperties.add(property);
            value = ProtocolTelink.getValue(meshId, (byte) -22, new byte[]{ProtocolTelink.RELAY_TIMES, ProtocolTelink.COMMAND_GET_PLUG_MESH_CURRENT_DATA});
        } else if ("power_consumption_hourly".equals(property)) {
            pollingProperties.add(property);
            /*
             * The history is requested one component at a time
             */
            try {
                // Components 5 down to 1 are queued, the calling thread then sleeps 500 ms, and
                // component 0 follows. If the sleep is interrupted, only the stack trace is
                // printed and component 0 is not sent. Command 20 is 0x14, the same value as the
                // hourly case in the -40 notification handler.
                writeCharacteristicComponent(meshId, (byte) 20, (byte)5);
                writeCharacteristicComponent(meshId, (byte) 20, (byte)4);
                writeCharacteristicComponent(meshId, (byte) 20, (byte)3);
                writeCharacteristicComponent(meshId, (byte) 20, (byte)2);
                writeCharacteristicComponent(meshId, (byte) 20, (byte)1);
                Thread.sleep(500);
                writeCharacteristicComponent(meshId, (byte) 20, (byte)0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else if ("power_consumption_daily".equals(property)) {
            pollingProperties.add(property);
            /*
             * The history is requested one component at a time
             */
                writeCharacteristicComponent(meshId, (byte) 21, (byte)7);
                // Command 21 (0x15) requests the daily history components 7 down to 0 back to
                // back, with no pause. This is the value of the daily case in the -40 handler.
                writeCharacteristicComponent(meshId, (byte) 21, (byte)6);
                writeCharacteristicComponent(meshId, (byte) 21, (byte)5);
                writeCharacteristicComponent(meshId, (byte) 21, (byte)4);
                writeCharacteristicComponent(meshId, (byte) 21, (byte)3);
                writeCharacteristicComponent(meshId, (byte) 21, (byte)2);
                writeCharacteristicComponent(meshId, (byte) 21, (byte)1);
                writeCharacteristicComponent(meshId, (byte) 21, (byte)0);
        } else if ("plug_mesh_schedule".equals(property)) {
            pollingProperties.add(property);
            /*
             * The schedules are requested one slot at a time
             */
            writeCharacteristicComponent(meshId, (byte) 22, (byte)6);
            // Command 22 (0x16) requests schedule slots 6 down to 0. These are the same command
            // and indices that the MeshProperty constants use for single-slot reads.
            writeCharacteristicComponent(meshId, (byte) 22, (byte)5);
            writeCharacteristicComponent(meshId, (byte) 22, (byte)4);
            writeCharacteristicComponent(meshId, (byte) 22, (byte)3);
            writeCharacteristicComponent(meshId, (byte) 22, (byte)2);
            writeCharacteristicComponent(meshId, (byte) 22, (byte)1);
            writeCharacteristicComponent(meshId, (byte) 22, (byte)0);
        } else {
            Log.e(this.getClass().getName(), "Property not handled : " + property);
        }

        if (value != null) {
            value = ProtocolTelink.encryptValue(mBluetoothDevice.getAddress(), mSessionKey, value);
            mAwoXGattManager.writeCharacteristic(mBluetoothDevice, ProtocolTelink.SERVICE_TELINK_UUID, ProtocolTelink.CHARACTERISTIC_MESH_LIGHT_COMMAND_UUID, value, true);

            return;
        } 
    }

    /**
     * Sends a component request: opcode -22 with 0x10, the command and the component index,
     * encrypted like any other read. It uses the GATT manager and the Bluetooth device without
     * checking them, and the readInternal overloads check the manager before calling it.
     */
    private void writeCharacteristicComponent(short meshId, byte command, byte componentId){
        byte[] value = ProtocolTelink.getValue(meshId, (byte) -22, new byte[]{(byte)0x10, command, componentId});
        byte[] encrypted = ProtocolTelink.encryptValue(mBluetoothDevice.getAddress(), mSessionKey, value);
        mAwoXGattManager.writeCharacteristic(mBluetoothDevice, ProtocolTelink.SERVICE_TELINK_UUID, ProtocolTelink.CHARACTERISTIC_MESH_LIGHT_COMMAND_UUID, encrypted, true);
    }


    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Only OTA writes on this controller's own device are reported, as onWrite("mesh_ota",
        // bytes written), which lets the OTA sender pace its packets. Callbacks for any other
        // device are ignored.
        super.onCharacteristicWrite(gatt, characteristic, status);
        if (mBluetoothDevice == null) {
            return;
        }

        if (!mBluetoothDevice.equals(gatt.getDevice())) {
            return;
        }
        if (ProtocolTelink.SERVICE_TELINK_UUID.equals(characteristic.getService().getUuid()) && ProtocolTelink.CHARACTERISTIC_MESH_LIGHT_OTA_UUID.equals(characteristic.getUuid())) {
            onWrite("mesh_ota", characteristic.getValue());
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Handles two reads: the pair characteristic reply queued in onConnected or
        // setMeshNetwork, and the OTA read. A first byte of 0x0D with at least 9 bytes means
        // accepted, 0x0E rejected and 0x07 an existing network. Any other reply is ignored, and
        // the 5 s timeout keeps running.
        super.onCharacteristicRead(gatt, characteristic, status);

        if (mBluetoothDevice == null) {
            return;
        }
        if (!mBluetoothDevice.equals(gatt.getDevice())) {
            Log.e(this, "onCharacteristicRead() mBluetoothDevice (" + mBluetoothDevice.getAddress() + ") NOT EQUALS gatt.getDevice() (" + gatt.getDevice() + ")");
            return;
        }

        byte[] value = characteristic.getValue();
        if (ProtocolTelink.SERVICE_TELINK_UUID.equals(characteristic.getService().getUuid())) {
            if (ProtocolTelink.CHARACTERISTIC_MESH_LIGHT_PAIR_UUID.equals(characteristic.getUuid()) && value != null && value.length > 0) {
                if (value[0] == 0x0D && value.length >= 9) {
                    /*
                     * Credentials accepted : derive the session key
                     */
                    mHandler.removeCallbacks(mLktRunnable);

                    // Bytes 1..8 of the reply are combined with the name, the password and our
                    // nonce to give the session key. The key must exist before the time write that
                    // follows, because that write is encrypted with it.
                    byte[] array = new byte[8];
                    System.arraycopy(value, 1, array, 0, array.length);
                    mSessionKey = ProtocolTelink.getSessionKey(mMeshName, mMeshPassword, mSessionRandom, array);
                    writeInternal(mDevice.meshId, "time", System.currentTimeMillis());

                    // This controller becomes the mesh entry point only when mesh and auto-connect
                    // are both enabled, the device qualifies, and no entry point is connected yet.
                    if (DeviceManager.getInstance().isMeshEnabled() && DeviceManager.getInstance().isAutoConnectToMesh()
                            && DeviceUtils.isEligibleAsMeshEntryPoint(mDevice) && !DeviceManager.getInstance().isConnectedToBLEMeshEntryPoint()) {
                        DeviceManager.getInstance().setEntryPointBLEMeshNetwork(this);
                    }
                    // A pending group change for this device is resent with its stored target
                    // groups. onWrite then reads the groups back, and the -44 reply clears or
                    // keeps the pending entry.
                    if(DelayedMeshOperationManager.hasDelayedOperation(mDevice.uuid)) {
                        List<Integer> targetMeshGroups = MeshUtils.getMeshGroups(mContext, mDevice);
                        writeInternal(mDevice.meshId, "mesh_groups", targetMeshGroups);
                    }
                    // The base onConnected runs only here, after the session key exists and the
                    // time has been sent, so listeners never see a connection that cannot yet
                    // encrypt.
                    super.onConnected();
                } else if (value[0] == 0x0E) {
                    /*
                     * Credentials rejected by the device
                     */
                    mHandler.removeCallbacks(mLktRunnable);
                    // On rejection, the device is logged and a non-fatal exception is recorded.
                    // The credentials are reset to "unpaired" with its fixed password, and the
                    // base disconnect handler is called directly with -11. This class's
                    // onDisconnected clean-up of clones, entry-point flags and device removal is
                    // therefore not run on this path.
                    String meshCredentials = new String(mMeshName);
                    String msg = getDevice().hardwareAddress + " MODEL NAME = " + getDevice() + " meshName = " + meshCredentials;
                    Log.e("TelinkMeshController()", "onCharacteristicRead() = " + hashCode() + " MESH_CREDENTIALS_REJECTED_BY_DEVICE on mBluetoothDevice " + mBluetoothDevice.toString() + "@" + mBluetoothDevice.hashCode());
                    Log.e("TelinkMeshController()", "%s MESH_CREDENTIALS_REJECTED_BY_DEVICE !", msg);
                    FirebaseCrashlytics.getInstance().log("TelinkMeshController.onCharacteristicRead() MESH_CREDENTIALS_REJECTED_BY_DEVICE ! " + msg);

                    // reported as a non-fatal in the crash console
                    FirebaseCrashlytics.getInstance().recordException(new Exception("AWOX_CAUGHT_EXCEPTION_MESH_CREDENTIALS_AUTHENTICATION_FAILED"));

                    setMeshName("unpaired");
                    super.onDisconnected( -11);

                } else if (value[0] == 0x07) {
                    /*
                     * Existing mesh network
                     */
                    onRead("mesh_network", true);
                }
            } else if (ProtocolTelink.CHARACTERISTIC_MESH_LIGHT_OTA_UUID.equals(characteristic.getUuid())) {
                // The OTA read completes through the listener set with setReadOTAListener. With no
                // listener, the result is dropped.
                if (readOTAListener != null) {
                    readOTAListener.onReadOTASuccess();
                }
            }
        }
    }

    /**
     * @param gatt           the GATT client the notification comes from
     * @param characteristic holds the raw value
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        // Decrypts each notification with the device address and the session key. Packets too
        // short for the fixed offsets read below are dropped. The opcode comes from the decrypted
        // packet and the payload from its data part, and only status characteristic notifications
        // are decoded.
        super.onCharacteristicChanged(gatt, characteristic);

        if (mBluetoothDevice == null) {
            return;
        }
        if (!mBluetoothDevice.equals(gatt.getDevice())) {
            return;
        }

        byte[] value = characteristic.getValue();
        if (value == null) {
            return;
        }
        byte[] deviceValue = ProtocolTelink.decryptValue(mBluetoothDevice.getAddress(), mSessionKey, value);
        // the handlers below read up to index 17 of the decrypted value
        if (deviceValue == null || deviceValue.length < 18) {
            Log.e(this.getClass().getName(), "onCharacteristicChanged() notification too short, ignored");
            return;
        }
        byte command = ProtocolTelink.getCommand(deviceValue);
        byte[] eventData = ProtocolTelink.getData(deviceValue);
        // the handlers below read up to index 9 of the event data
        if (eventData == null || eventData.length < 10) {
            Log.e(this.getClass().getName(), "onCharacteristicChanged() notification data too short, ignored");
            return;
        }

        if (ProtocolTelink.SERVICE_TELINK_UUID.equals(characteristic.getService().getUuid())) {
            if (ProtocolTelink.CHARACTERISTIC_MESH_LIGHT_STATUS_UUID.equals(characteristic.getUuid())) {
                // The -37 status reply carries power in bit 0 of data[0] and the light mode in bit
                // 1, then white brightness, temperature, color brightness and three color bytes.
                // Each is converted back with the ranges writeInternal used. Only polled
                // properties are reported, and the whole polling set is cleared afterwards.
                // plug_led is not part of this reply.
                if (command == -37) {
                    int powerState = (eventData[0] & 0x01) == 0x01 ? 1 : 0;
                    if (pollingProperties.contains("power_state")) {
                        onRead("power_state", powerState);
                    }
                    int whiteBrightness = MathUtils.valueToPercentage(eventData[1] & 0xff, 1, 127);
                    if (pollingProperties.contains("white_brightness")) {
                        onRead("white_brightness", whiteBrightness);
                    }
                    int whiteTemperature = MathUtils.valueToPercentage(eventData[2] & 0xff, 0, 127);
                    if (pollingProperties.contains("white_temperature")) {
                        onRead("white_temperature", whiteTemperature);
                    }
                    int colorBrightness = MathUtils.valueToPercentage(eventData[3] & 0xff, 10, 100);
                    if (pollingProperties.contains("color_brightness")) {
                        onRead("color_brightness", colorBrightness);
                    }
                    int color = ByteUtils.bytesToColor(new byte[]{eventData[4], eventData[5], eventData[6]});
                    if (pollingProperties.contains("color")) {
                        onRead("color", color);
                    }
                    int lightMode = ((eventData[0] >> 1) & 0x1) == 0x1 ? 1 : 0;
                    if (pollingProperties.contains("light_mode")) {
                        onRead("light_mode", lightMode);
                    }
                    pollingProperties.clear();
                } else if (command == -21) {
                    // The node's mesh address is taken from packet bytes 4 and 3, high byte first.
                    // The product id comes from data 0..1, and four MAC bytes come from data 5
                    // down to 2.
                    byte[] meshAddress = new byte[]{deviceValue[4], deviceValue[3]};
                    byte[] productId = new byte[]{eventData[0], eventData[1]};
                    byte[] macAddress = new byte[]{eventData[5], eventData[4], eventData[3], eventData[2]};
                    onMeshDeviceDiscovered(meshAddress, productId, macAddress);
                } else if (command == 1) {
                    // Commands 1 and 2 carry a duration in the first four data bytes,
                    // little-endian, the layout writeInternal sends.
                    byte[] durationBytes = new byte[4];
                    System.arraycopy(eventData, 0, durationBytes, 0, durationBytes.length);
                    int duration = ByteUtils.bytesToInt(ByteOrder.LITTLE_ENDIAN, durationBytes);
                    onRead("color_sequence_color_duration", duration);
                } else if (command == 2) {
                    byte[] durationBytes = new byte[4];
                    System.arraycopy(eventData, 0, durationBytes, 0, durationBytes.length);
                    int duration = ByteUtils.bytesToInt(ByteOrder.LITTLE_ENDIAN, durationBytes);
                    onRead("color_sequence_fade_duration", duration);
                } else if (command == -23) {
                    // Seven data bytes are decoded by DateUtils.bytesToTime and reported as a
                    // long.
                    byte[] timeBytes = new byte[7];
                    System.arraycopy(eventData, 0, timeBytes, 0, timeBytes.length);
                    long time = DateUtils.bytesToTime(timeBytes);
                    onRead("time", time);
                } else if (command == -25) {
                    // 0xa5 in data[0] marks an alarm record, decoded with the layout writeInternal
                    // packs. 0x00 is reported as onRead("alarms", 0).
                    if (eventData[0] == (byte) 0xa5) {
                        byte alarmIndex = eventData[1];
                        //Bit 7 to know if the alarm is enabled or not
                        boolean enable = ((eventData[2] >> 7) & 1) == 1;
                        //Bit 0 holds the alarm action
                        int action = eventData[2] & 1;
                        byte hour = eventData[5];
                        byte minute = eventData[6];
                        Hour alarmHour = new Hour(hour, minute);
                        //Multiply by 10 because it was divided by 10 when written to fit in the byte size
                        int fadeDuration = eventData[8] * 10;
                        /*
                         * Bit 4 holds the alarm type
                         */
                        int type = ((eventData[2] >> 4) & 1);
                        /*
                         * Days of week are only decoded when bit 4 is set
                         */

                        boolean daysOfWeek[] = ((eventData[2] >> 4) & 1) == 0x00 ? new boolean[]{false, false, false, false, false, false, false} :
                                new boolean[]{
                                        (eventData[4] & 1) == 1,
                                        ((eventData[4] >> 1) & 1) == 1,
                                        ((eventData[4] >> 2) & 1) == 1,
                                        ((eventData[4] >> 3) & 1) == 1,
                                        ((eventData[4] >> 4) & 1) == 1,
                                        ((eventData[4] >> 5) & 1) == 1,
                                        ((eventData[4] >> 6) & 1) == 1};
                        // For example, data[4] = 0x05 with bit 4 of data[2] set gives entries 0
                        // and 2 true. For type 0 every entry stays false, matching the write side,
                        // where one-time alarms store a day of month in that byte.
                        Alarm alarm = new Alarm(alarmIndex, enable, action, alarmHour, fadeDuration, type, daysOfWeek);
                        /*
                         * Check if the date of the given alarm is already passed or not.
                         */
                        byte[] dateBytes = new byte[5];
                        System.arraycopy(eventData, 3, dateBytes, 0, dateBytes.length);
                        // Bytes 3..7 of the data go to dateIsPassed, and the result travels with
                        // the alarm. data[9] is passed to onRead as the first value.
                        boolean alarmPassed = DateUtils.dateIsPassed(dateBytes);

                        onRead("alarms", (int) eventData[9], alarm, alarmPassed);
                    } else if (eventData[0] == 0x00) {
                        onRead("alarms", 0);
                    }
                } else if (command == -40) {
                    // With sub-command 0x00, discovery carries the same fields as -21 but shifted
                    // one byte further, because data[0] holds the sub-command.
                    if (eventData[0] == 0x00) {
                        byte[] meshAddress = new byte[]{deviceValue[4], deviceValue[3]};
                        byte[] productId = new byte[]{eventData[1], eventData[2]};
                        byte[] macAddress = new byte[]{eventData[6], eventData[5], eventData[4], eventData[3]};
                        onMeshDeviceDiscovered(meshAddress, productId, macAddress);
                    } else if (eventData[0] == 0x01) {
                        byte[] array = new byte[4];
                        System.arraycopy(eventData, 1, array, 0, array.length);
                        int duration = ByteUtils.bytesToInt(ByteOrder.LITTLE_ENDIAN, array);
                        onRead("color_sequence_color_duration", duration);
                    } else if (eventData[0] == 0x02) {
                        byte[] array = new byte[4];
                        System.arraycopy(eventData, 1, array, 0, array.length);
                        int duration = ByteUtils.bytesToInt(ByteOrder.LITTLE_ENDIAN, array);
                        onRead("color_sequence_fade_duration", duration);
                    } else if (eventData[0] == 0x07) {
                        // Because eventData has at least 10 bytes here, the copy always fills all
                        // nine bytes. getScheduleFromData returns a typed schedule or an Integer.
                        // An Integer selects the property reported as null: 0x00 timer, 0x01 dawn
                        // simulator, 0x08 nightlight and 0x0f program. Other values are dropped.
                        byte[] array = new byte[9];
                        System.arraycopy(eventData, 1, array, 0, Math.min(eventData.length - 1, array.length));
                        Object result = ProtocolTelink.getScheduleFromData(array);
                        if (result instanceof ScheduleTimer) {
                            onRead("timer", result);
                        } else if (result instanceof Nightlight) {
                            onRead("nightlight", result);
                        } else if (result instanceof DawnSimulator) {
                            onRead("dawn_simulator", result);
                        } else if (result instanceof Program) {
                            onRead("program", result);
                        }else if (result instanceof PlugSchedule) {
                            onRead("plug_mesh_schedule", result);
                        }
                        else if (result instanceof Integer) {
                            // an empty schedule slot
                            int resultInt = (int) result;
                            switch (resultInt) {
                                case 0x00:
                                    // Wrapping null in a one-element array makes onRead receive a
                                    // single null value rather than a null varargs array.
                                    onRead("timer", new Object[] {null});
                                    break;
                                case 0x01:
                                    onRead("dawn_simulator", new Object[] {null});
                                    break;
                                case 0x08:
                                    onRead("nightlight", new Object[] {null});
                                    break;
                                case 0x0f:
                                    onRead("program", new Object[] {null});
                                    break;
                            }
                        }
                    } else if (eventData[0] == 0x08) {
                        byte[] array = new byte[9];
                        System.arraycopy(eventData, 1, array, 0, Math.min(eventData.length - 1, array.length));
                        Object result = ProtocolTelink.getScheduleFromData(array);
                        // 0x08 holds the presence simulator slot, and an Integer 0 reports it as
                        // null.
                        if (result instanceof PresenceSimulator) {
                            onRead("presence_simulator", ProtocolTelink.getScheduleFromData(array));
                        } else if ((result instanceof Integer) && (int) result == 0x00) {
                            onRead("presence_simulator", new Object[] {null});
                        }
                    } else if (eventData[0] == 0x11) {
                        byte[] array = new byte[9];
                        System.arraycopy(eventData, 1, array, 0, Math.min(eventData.length - 1, array.length));

                        // Decodes the fields pir_settings_set packs. data[1] holds the mode types
                        // and the sensitivity, and data[2] the timeout. data[3..5] and data[6..8]
                        // hold the two scene configs, and data[9] the enable flags and the
                        // threshold.
                        PIRConfig pirSettings = new PIRConfig();
                        int nightlightSource = ByteUtils.getValueFromBitToBit(eventData[1], 0, 2);
                        int nightLightModeType = ByteUtils.getValueFromBitToBit(eventData[1], 0, 2);
                        int motionSensorModeType = ByteUtils.getValueFromBitToBit(eventData[1], 2, 2);
                        int motionSensorSensitivity = ByteUtils.getValueFromBitToBit(eventData[1], 4, 4);
                        int motionSensorTimeout = ByteUtils.getValueFromBitToBit(eventData[2], 0, 8);
                        ProtocolTelink.SceneConfig nightlightSceneConfig = ProtocolTelink.decodeSceneConfig(nightlightSource, eventData[3], eventData[4], eventData[5]);
                        pirSettings.nightLightScene = nightlightSceneConfig.scene;
                        pirSettings.nightlightBrightness = nightlightSceneConfig.brightness;
                        pirSettings.nightLightModeType = nightLightModeType;
                        ProtocolTelink.SceneConfig motionSensorSettings = ProtocolTelink.decodeSceneConfig(motionSensorModeType, eventData[6], eventData[7], eventData[8]);
                        pirSettings.motionSensorScene = motionSensorSettings.scene;
                        pirSettings.motionSensorBrightness = motionSensorSettings.brightness;
                        pirSettings.motionSensorModeType = motionSensorModeType;
                        int motionSensorEnabled = ByteUtils.getValueFromBitToBit(eventData[9], 0, 1);
                        int nightLightEnabled = ByteUtils.getValueFromBitToBit(eventData[9], 1, 1);
                        int luminosityThreshold = ByteUtils.getValueFromBitToBit(eventData[9], 2, 3);
                        pirSettings.luminosityThreshold = luminosityThreshold;
                        pirSettings.nightLightEnabled = nightLightEnabled;
                        pirSettings.motionSensorEnabled = motionSensorEnabled;
                        pirSettings.motionSensorSensitivity = motionSensorSensitivity;
                        pirSettings.motionSensorTimeout = motionSensorTimeout;
                        onRead("pir_settings", pirSettings);
                    } else if (eventData[0] == 0x12) {
                        // 0x12 reports the full byte data[1] as the current luminosity, and 0x1c
                        // reports the raw data[1] byte for power_loss_recovery.
                        onRead("pir_current_luminosity", ByteUtils.getValueFromBitToBit(eventData[1], 0, 8));
                    } else if (eventData[0] == 0x1c) {
                        onRead("power_loss_recovery", eventData[1]);
                    } else if (eventData[0] == 0x13) {
                        // 0x13 builds the consumption from data[4] and data[3], passed in that
                        // order, and multiplies it by 100. The plug LED flag comes from data[5],
                        // and this is how plug_led reads are answered.
                        byte[] consumption = new byte[2];
                        consumption[0] = eventData[4];
                        consumption[1] = eventData[3];
                        int consumptionMesh = ByteUtils.bytesToInt(consumption) * 100;
                        onRead("power_consumption_mesh", consumptionMesh);
                        onRead("plug_led", eventData[5] == 0x01);
                    } else if (eventData[0] == 0x14) {
                        // History replies give the component index from data[1] and four values,
                        // each built from a byte pair passed higher index first. The values are
                        // delivered as one int array, wrapped so that onRead sees a single
                        // argument.
                        onRead("power_consumption_hourly", new Object[] {new int[] {eventData[1], ByteUtils.bytesToInt(eventData[3], eventData[2]), ByteUtils.bytesToInt(eventData[5], eventData[4]), ByteUtils.bytesToInt(eventData[7], eventData[6]), ByteUtils.bytesToInt(eventData[9], eventData[8])}});
                    } else if (eventData[0] == 0x15) {
                        onRead("power_consumption_daily", new Object[] {new int[] {eventData[1], ByteUtils.bytesToInt(eventData[3], eventData[2]), ByteUtils.bytesToInt(eventData[5], eventData[4]), ByteUtils.bytesToInt(eventData[7], eventData[6]), ByteUtils.bytesToInt(eventData[9], eventData[8])}});
                    } else if (eventData[0] == 0x16) {
                        byte[] array = new byte[9];
                        System.arraycopy(eventData, 1, array, 0, Math.min(eventData.length - 1, array.length));

                        // 0x16 carries one plug schedule slot, decoded by getMeshScheduleFromData
                        // from up to nine bytes.
                        onRead("plug_mesh_schedule", ProtocolTelink.getMeshScheduleFromData(array));

                    } else {
                        Log.e(this.getClass().getName(), "onCharacteristicChanged() COMMAND_GET_USER_NOTIFY_RECEIVED : Command received but not handled : 0x" + Integer.toHexString(eventData[0]));
                    }

                } else if (command == -63) {
                    // Scene fields are read as follows: the id from data[0], the status from bit 0
                    // of data[7] and the light mode from bit 0 of data[5]. Byte data[1] is white
                    // brightness (1..127) in mode 0 and color brightness (10..100) in mode 1, and
                    // the other brightness is set to 0. data[8] is passed alongside the scene.
                    byte sceneId = eventData[0];
                    int sceneStatus = eventData[7] & 1;
                    int sceneLightModeConfig = eventData[5] & 0x1;
                    int sceneWhiteTemperature = MathUtils.valueToPercentage(eventData[6] & 0xff, 0, 127);
                    int sceneWhiteBrightness = sceneLightModeConfig == 0 ? MathUtils.valueToPercentage(eventData[1] & 0xff, 1, 127) : 0;
                    int sceneColor = ByteUtils.bytesToColor(new byte[]{eventData[2], eventData[3], eventData[4]});
                    int sceneColorBrightness = sceneLightModeConfig == 1 ? MathUtils.valueToPercentage(eventData[1] & 0xff, 10, 100) : 0;
                    Scene result = new Scene(sceneId, sceneStatus, sceneLightModeConfig, sceneWhiteTemperature, sceneWhiteBrightness, sceneColor, sceneColorBrightness);

                    onRead("scenes", result, (int) eventData[8]);
                }
                else if (command == -36) {
                    // The node's mesh id has data[9] as the high byte and data[0] as the low byte,
                    // assembled through two-digit hex strings; for example, 0x12 and 0x34 give
                    // "1234", which is 4660. Ids unknown to DeviceManager are only logged.
                    String meshHex1 = Integer.toString((eventData[0] & 0xff) + 0x100, 16).substring(1);
                    String meshHex2 = Integer.toString((eventData[9] & 0xff) + 0x100, 16).substring(1);
                    short meshId = Short.parseShort(meshHex2 + meshHex1, 16);

                    Device deviceFromScannedMap = DeviceManager.getInstance().getDeviceByMeshAddress(meshId);

                    if (deviceFromScannedMap == null) {
                        /*
                         * The device that sends us this was never scanned/discovered before
                         */
                        Log.e(this.getClass().getName(), "onCharacteristicChanged() COMMAND_NOTIFICATION_RECEIVED for meshId : " + meshId + " but this device is unknown !");
                    } else {
                        // A non-zero data[1] passes the whole data block to updateMeshState. Zero
                        // only clears the device's linked-by-mesh flag.
                        if (eventData[1] != 0x00) {
                            /*
                             * Device is ONLINE
                             */
                            Log.i(this.getClass().getName(), "onCharacteristicChanged() COMMAND_NOTIFICATION_RECEIVED device is ONLINE : meshId = " + meshId + " deviceFromScannedMap = " + deviceFromScannedMap);
                            DeviceManager.getInstance().updateMeshState(deviceFromScannedMap, eventData);
                        } else {
                            /*
                             * Device is OFFLINE
                             */
                            Log.w(this.getClass().getName(), "onCharacteristicChanged() COMMAND_NOTIFICATION_RECEIVED device is OFFLINE : meshId = " + meshId +" deviceFromScannedMap = " + deviceFromScannedMap);

                            deviceFromScannedMap.setLinkedByMesh(false);
                        }
                    }

                } else if (command == -44) {

                    // The mesh id comes from packet bytes 4 (high) and 3 (low). The eight bytes
                    // from index 10 hold group low bytes, with 0xFF marking an unused entry. Each
                    // group id is rebuilt by adding 0x8000; for example, 0x03 gives 32771.
                    short deviceMeshId = Short.parseShort(Integer.toString((deviceValue[4] & 0xff) + 0x100, 16).substring(1) + Integer.toString((deviceValue[3] & 0xff) + 0x100, 16).substring(1), 16);

                    List<Integer> groups = new ArrayList<>();
                    for (int i = 0; i < 8; i++) {
                        if (deviceValue[i + 10] == (byte) 0xFF)
                            continue;
                        groups.add((int) (0x8000 + (deviceValue[i + 10] & 0xff)));
                    }

                    Device device = MeshUtils.getDeviceFromMeshId(mContext, deviceMeshId);
                    if (device != null) {
                        List<Integer> targetGroups = MeshUtils.getMeshGroups(mContext, device);
                        // Groups are compared as sets by mutual containsAll, so order and
                        // duplicates do not matter. A match removes the pending group operation,
                        // and a mismatch adds it, so it is resent after the next accepted login.
                        if (groups.containsAll(targetGroups) && targetGroups.containsAll(groups)) {
                            DelayedMeshOperationManager.removeOperation(mContext, device.uuid);
                        } else {
                            DelayedMeshOperationManager.addOperation(mContext, device.uuid);
                        }
                    }

                    onRead("mesh_groups", deviceMeshId, groups);
                } else if (command == -31) {
                    // The reply is checked only if this controller has sent a mesh_address
                    // request.
                    byte[] sendMeshAdr = mSetMeshAddress;
                    if (sendMeshAdr == null) {
                        Log.e(this, "error setting mesh address : mSetMeshAddress is null");
                        return;
                    }
                    if (deviceValue == null) {
                        Log.e(this, "error setting mesh address : value is null");
                        return;
                    }
                    // Packet bytes 10 and 11 must equal the requested address. A mismatch is only
                    // logged in hex, and nothing is retried.
                    byte[] returnMeshAdr = new byte[]{deviceValue[10], deviceValue[11]};
                    if (!Arrays.equals(returnMeshAdr, sendMeshAdr)) {
                        String sendHex1 = Integer.toString((mSetMeshAddress[0] & 0xff) + 0x100, 16).substring(1);
                        String sendHex2 = Integer.toString((mSetMeshAddress[1] & 0xff) + 0x100, 16).substring(1);
                        String returnHex1 = Integer.toString((deviceValue[10] & 0xff) + 0x100, 16).substring(1);
                        String returnHex2 = Integer.toString((deviceValue[11] & 0xff) + 0x100, 16).substring(1);
                        Log.e(this, "error setting mesh address, sent %s %s, received %s %s", sendHex1, sendHex2, returnHex1, returnHex2);
                    }
                } else {
                    Log.e(this.getClass().getName(), "onCharacteristicChanged() Command received but not handled : 0x" + Integer.toHexString(command));
                }
            }
        }
    }



    /**
     * Replaces the stored credentials with the given ones. It then writes three 17-byte packets to
     * the pair characteristic, tagged 4, 5 and 6, each with a 16-byte field encrypted with the
     * current session key and reversed. Finally it reads the pair characteristic, and a reply
     * starting 0x07 becomes onRead("mesh_network", true). Inputs longer than 16 bytes are
     * truncated, and shorter ones are zero-padded.
     */
    private void setMeshNetwork(byte[] meshName, byte[] meshPassword, byte[] newMeshName) {
        byte[] name = Arrays.copyOf(meshName, 16);
        byte[] password = Arrays.copyOf(meshPassword, 16);
        byte[] new_name = Arrays.copyOf(newMeshName, 16);

        mMeshName = name;
        mMeshPassword = password;

        byte[] nameData = new byte[17];
        byte[] passwordData = new byte[17];
        byte[] newNameData = new byte[17];

        nameData[0] = 4;
        System.arraycopy(ByteUtils.reverse(ProtocolTelink.encrypt(mSessionKey, mMeshName)), 0, nameData, 1, 16);

        passwordData[0] = 5;
        System.arraycopy(ByteUtils.reverse(ProtocolTelink.encrypt(mSessionKey, mMeshPassword)), 0, passwordData, 1, 16);

        newNameData[0] = 6;
        System.arraycopy(ByteUtils.reverse(ProtocolTelink.encrypt(mSessionKey, new_name)), 0, newNameData, 1, 16);

        mAwoXGattManager.writeCharacteristic(mBluetoothDevice, ProtocolTelink.SERVICE_TELINK_UUID, ProtocolTelink.CHARACTERISTIC_MESH_LIGHT_PAIR_UUID, nameData, true);
        mAwoXGattManager.writeCharacteristic(mBluetoothDevice, ProtocolTelink.SERVICE_TELINK_UUID, ProtocolTelink.CHARACTERISTIC_MESH_LIGHT_PAIR_UUID, passwordData, true);
        mAwoXGattManager.writeCharacteristic(mBluetoothDevice, ProtocolTelink.SERVICE_TELINK_UUID, ProtocolTelink.CHARACTERISTIC_MESH_LIGHT_PAIR_UUID, newNameData, true);
        mAwoXGattManager.readCharacteristic(mBluetoothDevice, ProtocolTelink.SERVICE_TELINK_UUID, ProtocolTelink.CHARACTERISTIC_MESH_LIGHT_PAIR_UUID, true);
    }

    /**
     * @param meshId the mesh id of the node to send the mesh reset command to
     */
    private void resetMeshNetwork(short meshId) {
        // Sends opcode -29 with no payload to the node. It reports onWrite("mesh_network", 0)
        // after 1000 ms whether or not the node answers.
        byte[] value = ProtocolTelink.getValue(meshId, (byte) -29, new byte[]{});
        byte[] encryptValue = ProtocolTelink.encryptValue(mBluetoothDevice.getAddress(), mSessionKey, value);
        mAwoXGattManager.writeCharacteristic(mBluetoothDevice, ProtocolTelink.SERVICE_TELINK_UUID, ProtocolTelink.CHARACTERISTIC_MESH_LIGHT_COMMAND_UUID, encryptValue, true);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onWrite("mesh_network", 0);
            }
        }, WRITE_KICKOUT_DELAY);
    }

    /**
     * Sends an empty -22 request to the given node. The packet is built and encrypted before the
     * GATT manager is checked.
     */
    private void getNetworkDevices(short meshId) {
        byte[] value = ProtocolTelink.getValue(meshId, (byte) -22, new byte[]{});
        value = ProtocolTelink.encryptValue(mBluetoothDevice.getAddress(), mSessionKey, value);
        if (mAwoXGattManager != null) {

            Log.w(this.getClass().getName(), "getNetworkDevices() CALLED ! meshId = " + meshId);
            mAwoXGattManager.writeCharacteristic(mBluetoothDevice, ProtocolTelink.SERVICE_TELINK_UUID, ProtocolTelink.CHARACTERISTIC_MESH_LIGHT_COMMAND_UUID, value, true);
        }
    }

    /**
     * Node Discovered Reception
     */
    private void onMeshDeviceDiscovered(byte[] meshAddress, byte[] productId, byte[] macAddressBytes) {
        // Builds an upper-case MAC string in which each byte is preceded by a colon; for example,
        // bytes A1 B2 C3 D4 give ":A1:B2:C3:D4". The device uuid is derived from that string.
        String macAddress = "";
        for (byte element : macAddressBytes) {
            macAddress += ":" + Integer.toString((element & 0xff) + 0x100, 16).substring(1).toUpperCase(Locale.US);
        }
        String uuid = HardwareUtils.getUuid(macAddress);

        String modelName = Device.getModelNameFromProductId(productId);
        /*
         * Filter the given device if this is a pebble
         */
        boolean isPebble = DeviceConstants.PRODUCT_ID_PLIDGE_MESH_SHIP[1] == productId[1];
        if (isPebble) {
            return;
        }
        DeviceDescriptor deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(modelName);
        // For descriptors with isBluefiDevice set, the already-known device gets a controller if
        // it has none. Its "_telink" counterpart is marked as reached through the mesh when mesh
        // is activated. No new Device is created on this path.
        if(deviceDescriptor != null && deviceDescriptor.isBluefiDevice){
            BluefiDevice bluefiDevice = (BluefiDevice) DeviceManager.getInstance().getDeviceByUUID(uuid);
            if (bluefiDevice != null && bluefiDevice.getController() == null){
                DeviceManager.getInstance().addToControllerMap(bluefiDevice, null);
                bluefiDevice.setmController((BluefiController) DeviceManager.getInstance().getController(bluefiDevice, false));
            }

            // the Telink side of the same device is registered with the "_telink" suffix
            Device telinkDevice = DeviceManager.getInstance().getDeviceByUUID(uuid + "_telink");
            if(telinkDevice != null && DeviceManager.getInstance().isBLEMeshActivated()) {
                telinkDevice.setLinkedByMesh(true);
            }
            return;
        }
        Log.w(this.getClass().getName(), "onMeshDeviceDiscovered() address = " + macAddress + " modelName = " + modelName);
        Device device = DeviceManager.getInstance().getDeviceByAddress(macAddress);
        if (device == null) {
            // An unknown node gets a new Device named after this controller's mesh, with meshId =
            // address[0] * 256 + address[1]; for example, {0x00, 0x02} gives 2. A known device
            // keeps its data. Either way it is passed to updateMeshDeviceWithNewController.
            short meshId = (short) (((0xff & meshAddress[0]) * 0x100) + (0xff & meshAddress[1]));
            device = new Device(uuid, this.mDevice.friendlyName, modelName, macAddress, null,
                    0, null, productId, meshId);
        } else {
            Log.w(this.getClass().getName(), "onMeshDeviceDiscovered() device already known from scanned map : " + device);

        }
        DeviceManager.getInstance().updateMeshDeviceWithNewController(device);
    }

    /**
     * Writes a packet to the OTA characteristic, disconnecting when the write can't be issued
     *
     * @param value prepared value of a packet to write
     */
    public void writeOta(byte[] value) {
        // A missing GATT manager or a rejected write calls the base disconnect handler with -1,
        // which bypasses this class's clean-up of clones and flags. Successful writes are reported
        // later through onCharacteristicWrite.
        if (mAwoXGattManager == null
                || !mAwoXGattManager.writeCharacteristic(mBluetoothDevice, ProtocolTelink.SERVICE_TELINK_UUID, ProtocolTelink.CHARACTERISTIC_MESH_LIGHT_OTA_UUID, value, true)) {
            super.onDisconnected( -1);
        }
    }

    /**
     * Retargets the controller: the mesh id is taken from the new device and pending polls are
     * dropped. Since the polling set is shared, the drop also affects the original controller and
     * every other clone.
     */
    public void setDevice(Device device) {
        mDevice = device;
        mMeshIdThis = device.meshId;
        pollingProperties.clear();
    }

    @Override
    public void setMeshId(int meshId) {
        // The cast keeps the low 16 bits; for example, 0x18001 becomes 0x8001, which is -32767 as
        // a short.
        mMeshIdThis = (short) meshId;
    }



    @Override
    public TelinkMeshController clone() {
        try {
            // Object.clone copies field references, so the clone shares this controller's
            // credentials, handler, polling set and GATT manager, and the session key array as it
            // is at clone time. Only the clone map is replaced, so each clone starts with its own
            // empty map.
            TelinkMeshController clone = (TelinkMeshController) super.clone();
            clone.clonedControllerByDeviceMap = new HashMap<>();
            return clone;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    @Override
    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    @Override
    public void subscribeInternal(String property) {
        // do NOTHING
    }

    @Override
    public void unsubscribeInternal(String property) {
        // do NOTHING
    }

    /**
     * Notified when the Telink Mesh OTA characteristic has been read.
     */
    public interface ReadOTAListener {
        void onReadOTASuccess();
    }

    public void setReadOTAListener(ReadOTAListener listener) {
        readOTAListener = listener;
    }

    /**
     * The result arrives in onCharacteristicRead, which calls the registered ReadOTAListener. A
     * request that cannot be issued is only logged, and the listener is not called.
     */
    public void readOtaCharacteristic() {
        boolean result = mAwoXGattManager.readCharacteristic(mBluetoothDevice, ProtocolTelink.SERVICE_TELINK_UUID, ProtocolTelink.CHARACTERISTIC_MESH_LIGHT_OTA_UUID, true);
        if (!result) {
            Log.e(this.getClass().getName(), "readOtaCharacteristic() ERROR IN readCharacteristic()");
        }
    }

    public byte[] getMeshName() {
        return mMeshName;
    }

    @Override
    public DeviceController getActualController(boolean useThis) {
        // With useThis, this controller is returned. Switches always use their own controller.
        // When mesh is activated, the connected controller serves its own device, and any other
        // device gets a clone of it, with the gateware controller copied when both are
        // MeshController instances. Otherwise this controller is used.
        if(useThis) {
            return this;
        }
        TelinkMeshController actualController;
        if (DeviceUtils.isSwitch(mDevice)) {
            actualController = this;
        } else if (DeviceManager.getInstance().isBLEMeshActivated()) {
            /*
             * Devices other than the connected one are driven through a clone of the connected controller
             */
                if (DeviceManager.getInstance().getConnectedController().getDevice().equals(mDevice)) {
                    actualController = DeviceManager.getInstance().getConnectedController();
                } else {
                    actualController = DeviceManager.getInstance().getConnectedController().getClonedController(mDevice);
                    if (this instanceof MeshController){
                        GatewareController gateWare = ((MeshController)this).getGatewareController();
                        if (gateWare != null && actualController instanceof MeshController){
                            ((MeshController) actualController).setGatewareController(gateWare);
                        }

                    }
                }
        } else {
            actualController = this;
        }
        return actualController;
    }

    public void setSleepDelayOTAWrite(long delay ){
        // Forwards the OTA write delay to the GATT manager. Nothing happens while no manager is
        // attached.
        if(mAwoXGattManager != null){
            mAwoXGattManager.setSleepDelayOTAWrite(delay);
        }

    }

    /**
     * Each constant names one plug schedule slot that can be read on its own. property is the slot
     * name, parentProperty is the name tracked in pollingProperties, mainCommand is 22 and
     * componentId is the slot index 0..6.
     */
    @SuppressWarnings("unused")
    public enum MeshProperty{
        PLUG_SCHEDULE_INDEX_0("plug_mesh_schedule", "plug_mesh_schedule_index_0", (byte) 22, (byte)0),
        PLUG_SCHEDULE_INDEX_1("plug_mesh_schedule", "plug_mesh_schedule_index_1", (byte) 22, (byte)1),
        PLUG_SCHEDULE_INDEX_2("plug_mesh_schedule", "plug_mesh_schedule_index_2", (byte) 22, (byte)2),
        PLUG_SCHEDULE_INDEX_3("plug_mesh_schedule", "plug_mesh_schedule_index_3", (byte) 22, (byte)3),
        PLUG_SCHEDULE_INDEX_4("plug_mesh_schedule", "plug_mesh_schedule_index_4", (byte) 22, (byte)4),
        PLUG_SCHEDULE_INDEX_5("plug_mesh_schedule", "plug_mesh_schedule_index_5", (byte) 22, (byte)5),
        PLUG_SCHEDULE_INDEX_6("plug_mesh_schedule", "plug_mesh_schedule_index_6", (byte) 22, (byte)6);


        String property, parentProperty;
        byte mainCommand, componentId;

        /**
         * Each constant registers itself under its slot name, so the lookup map holds entries only
         * after the enum class has been initialized, which happens on first use of one of its
         * constants or static members.
         */
        MeshProperty(String parentProperty, String property, byte mainCommand, byte componentId){
            this.parentProperty = parentProperty;
            this.property = property;
            this.mainCommand = mainCommand;
            this.componentId = componentId;
            // fill Map
            getPropertyToMeshPropertyMap().put(property, this);
        }


        /**
         * Returns the slot name, the same key under which this constant is registered in the
         * lookup map.
         */
        public String getProperty() {
            return property;
        }
    }

}
