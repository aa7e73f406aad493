/*
 * Drives one Bluetooth LE mesh light, or a clone of it reached through a connected entry point,
 * over a vendor GATT service. After connecting, it trades random tokens on the pair characteristic
 * to derive a session key. Once it has that key, property writes and reads become cluster
 * commands, and the first 16 bytes after the opcode are encrypted before being written to the
 * command characteristic. Notifications on the status characteristic are decrypted and sent by
 * opcode to onRead or the DeviceManager. The pair characteristic also carries mesh credential
 * provisioning, which is followed by Zigbee network provisioning built from the mesh name and the
 * stored long-term key.
 */
package com.melmelio.core.impl.zigbeeble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.melmelio.core.DelayedMeshOperationManager;
import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.bluetooth.AwoXGattManager;
import com.melmelio.core.impl.BluetoothGattController;
import com.melmelio.core.impl.MeshControllable;
import com.melmelio.core.impl.ProtocolTelink;
import com.melmelio.core.impl.zigbeeble.clusters.AwoxGetStatus;
import com.melmelio.core.impl.zigbeeble.clusters.ClusterInterface;
import com.melmelio.core.impl.zigbeeble.clusters.ClusterZigbeeNetworkCreate;
import com.melmelio.core.impl.zigbeeble.clusters.ClusterZigbeeNetworkJoin;
import com.melmelio.core.impl.zigbeeble.clusters.ClusterZigbeeNetworkOpen;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.PIRConfig;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.core.util.MeshCredentialsUtils;
import com.melmelio.smart.control.common.Log;

import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class ZigbeeMeshController extends BluetoothGattController implements Cloneable, MeshControllable {

    /**
     * Static flag shared by every controller instance: it decides whether commands are encrypted,
     * whether status notifications are decrypted, and whether onConnected runs the session-key
     * exchange for every mesh name or only for "unpaired".
     */
    public static boolean USE_ENCRYPTION = true;
    /**
     * Room group address used only in the onboarding-success branch of onCharacteristicRead, where
     * it is passed to provisionZigbeeNetworkOnDevice.
     */
    int meshIdRoom;
    int meshIdRCU;

    private static final long WRITE_DELAY = 200L;
    private static final long WRITE_KICKOUT_DELAY = 1000L;
    private static final long DELAY_BEFORE_READ_STATUS = 500;


    /**
     * Default target address for writeInternal and readInternal. It starts from device.meshId and
     * is replaced by setDevice, setMeshId or an opcode 11 notification.
     */
    private int zMeshAddressThis = 0;
    private byte[] mMeshPassword;
    private byte[] mMeshName;
    private String mMeshNameAsString;
    private byte[] mLongTermKey;
    /**
     * Replaced by the key derived from the opcode 13 pair reply. Every later encryptCommand and
     * status decryption uses whatever value it holds at that moment.
     */
    private byte[] mSessionKey = new byte[16];
    /**
     * The client half of the session-key exchange, regenerated with SecureRandom on every
     * onConnected.
     */
    private byte[] sessionRandomToken = new byte[8];
    boolean isZigBeeProvisioned;

    /**
     * Lighting properties waiting for one shared status notification. While the set is non-empty,
     * further lighting reads send nothing, so it is cleared on connect, on device switch and after
     * each status notification.
     */
    private final HashSet<String> pollingStatusProperties = new HashSet<>();
    /**
     * Bound to the main looper, so the pairing timeout and delayed onWrite callbacks run on the UI
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public interface ReadOTAListener {
        void onReadOTASuccess(byte[] data);
    }

    ReadOTAListener readOTAListener;

    /**
     * One cached clone per device reached through this entry point. Each clone receives this
     * controller's disconnect status, and the map is emptied on disconnect.
     */
    Map<Device, ZigbeeMeshController> clonedControllerByDeviceMap = new HashMap<Device, ZigbeeMeshController>();
    /**
     * Zero while disconnected. readInternal compares against it to hold back early reads.
     */
    private long onConnectedTimestamp;

    /**
     * Mesh name comes from the device's friendlyName. If that is null, the name, password and
     * long-term key are all left unset, and onConnected will then stop at its credentials check.
     */
    public ZigbeeMeshController(Device device) {
        super(device);
        Context context = SingletonApplication.INSTANCE.getApplicationContext();
        String meshName = mDevice.friendlyName;
        this.zMeshAddressThis = device.meshId;
        if (meshName != null) {
            String password;
            // Names equal to "unpaired" or starting with R-, S-, P- or I- use a fixed default
            // password. All other names read a password stored in private preferences, defaulting
            // to an empty string.
            if (isDefaultMeshPassword(meshName)) {
                password = "1234";
            } else {
                SharedPreferences sharedPreferences = context.getSharedPreferences("com.melmelio.core.model.Mesh", Context.MODE_PRIVATE);
                password = sharedPreferences.getString("zigbee_mesh_password", "");
            }
            setMeshName(meshName);
            // This runs after setMeshName, so the password chosen here replaces the one
            // setMeshName just set. Arrays.copyOf pads short values with zero bytes and truncates
            // long ones to 16 bytes.
            mMeshPassword = Arrays.copyOf(password.getBytes(), 16);
            SharedPreferences sharedPreferences = context.getSharedPreferences("com.melmelio.core.model.Mesh", Context.MODE_PRIVATE);
            String ltk = sharedPreferences.getString("zigbee_long_term_key", null);
            if (ltk != null) {
                // The long-term key is loaded only if one was stored. Otherwise it stays null
                // until setLongTermKey is called.
                mLongTermKey = Arrays.copyOf(ltk.getBytes(), 16);
            }
        } else {
            Log.e(this, "meshName (i.e. friendlyName) is null for device uuid = " + device.getUUID());
        }
    }

    /**
     * Returns a per-device controller that reuses this connection. The first call for a device
     * clones this controller and caches the clone. Each call, new or cached, clears pending status
     * polling and points the clone at the device and its meshId.
     */
    public ZigbeeMeshController getClonedController(Device device) {
        ZigbeeMeshController clonedController = clonedControllerByDeviceMap.get(device);
        if (clonedController == null) {
            clonedController = this.clone();
            clonedControllerByDeviceMap.put(device, clonedController);
        }
        clonedController.pollingStatusProperties.clear();
        clonedController.setDevice(device);
        return clonedController;
    }

    @Override
    public void setMeshName(String meshName) {
        // Name bytes are padded or truncated to 16. The trimmed string form drops the padding NUL
        // bytes, so a name like "unpaired" compares equal in later checks.
        mMeshName = Arrays.copyOf(meshName.getBytes(), 16);
        mMeshNameAsString = new String(this.mMeshName).trim();
        String password;
        if (!isDefaultMeshPassword(meshName)) {
            password = MeshCredentialsUtils.getZigBeeMeshPasswordFromPreferences();
        } else {
            password = "1234";
        }
        mMeshPassword = Arrays.copyOf(password.getBytes(), 16);
    }

    /**
     * Chooses the default-password path from the name alone. For example, "R-kitchen" matches by
     * prefix, while "unpairedX" matches neither rule.
     */
    private boolean isDefaultMeshPassword(String meshName) {
        return meshName.equals("unpaired") || meshName.startsWith("R-") || meshName.startsWith("S-") || meshName.startsWith("P-") || meshName.startsWith("I-");
    }

    /**
     * Runs when no pair reply arrives within 5000 ms of onConnected. It disconnects and reports
     * status -1. The opcode 13 reply and onDisconnected both remove it.
     */
    private Runnable mLktRunnable = new Runnable() {
        @Override
        public void run() {
            String meshName = new String(mMeshName).trim();
            String more =  getDevice().hardwareAddress + " MODEL NAME = " + getDevice() + " with meshName = " + meshName;
            Log.e(ZigbeeMeshController.class.getSimpleName(), "CREDENTIALS CHECK TIMEOUT => FAILED TO AUTHENTICATE MESH CREDENTIALS on " + more);
            disconnect();
            onDisconnected(-1);
        }
    };


    @Override
    public void connect() {
        super.connect();
    }

    @Override
    protected void onConnected() {
        // Each connection starts with no pending status reads and a fresh random token. The token
        // must be in place before the pair value is built below.
        mConnecting = false;
        pollingStatusProperties.clear();
        onConnectedTimestamp = System.currentTimeMillis();

        this.sessionRandomToken = new byte[8];
        new SecureRandom().nextBytes(this.sessionRandomToken);

        // Both early returns leave the connection without pairing and without status notifications
        // enabled.
        if (mAwoXGattManager == null) {
            Log.e(this, "onConnected() mBluetoothGattManager == null " + mBluetoothDevice.toString() + "@" + mBluetoothDevice.hashCode());
            return;
        }

        if (mMeshName == null || mMeshPassword == null) {
            Log.e(this, "onConnected() credentials null : " + mMeshName + "@" + mMeshPassword + mBluetoothDevice.toString() + "@" + mBluetoothDevice.hashCode());
            return;
        }

        // With encryption on, this is always true. With it off, only the name "unpaired" goes
        // through the token exchange, and other names finish connecting immediately in the else
        // branch.
        if (USE_ENCRYPTION || (!USE_ENCRYPTION && "unpaired".equals(mMeshNameAsString))) {
            // Arms the 5 s credentials timeout before the pair value is written, so a silent
            // device still gets disconnected.
            mHandler.postDelayed(mLktRunnable, 5000);
            byte[] valuePair = ProtocolTelink.getPairValue(mMeshName, this.mMeshPassword, this.sessionRandomToken);
            mAwoXGattManager.writeCharacteristic(mBluetoothDevice, ProtocolTelink.SERVICE_TELINK_UUID, ProtocolTelink.CHARACTERISTIC_MESH_LIGHT_PAIR_UUID, valuePair, true);
            // The reply to this read arrives in onCharacteristicRead. An opcode 13 reply carries
            // the device's 8-byte token and completes the connection there.
            mAwoXGattManager.readCharacteristic(mBluetoothDevice, ProtocolTelink.SERVICE_TELINK_UUID, ProtocolTelink.CHARACTERISTIC_MESH_LIGHT_PAIR_UUID, true);
        } else {
            Log.w(this.getClass().getName(), "onConnected() bulb is not unpaired ! meshName = " + mMeshNameAsString);
            super.onConnected();
            // Without a session exchange, the controller may register itself at once as the
            // network entry point, but only if the mesh is enabled, auto-connect is on, the device
            // is eligible and no entry point is connected yet.
            if (DeviceManager.getInstance().isMeshEnabled() && DeviceManager.getInstance().isAutoConnectToMesh() && DeviceUtils.isEligibleAsMeshEntryPoint(this.mDevice)) {
                if (!DeviceManager.getInstance().isConnectedToZigbeeMeshEntryPoint()) {
                    DeviceManager.getInstance().setEntryPointZigbeeMeshNetwork(this);
                } else {
                    Log.w(this.getClass().getName(), "onConnected() already connected to entry point : " + DeviceManager.getInstance().getZigbeeMeshNetworkController());

                }
            }
        }
        // Enabled in both branches, so status notifications reach onCharacteristicChanged.
        mAwoXGattManager.setCharacteristicNotification(mBluetoothDevice, ProtocolTelink.SERVICE_TELINK_UUID, ProtocolTelink.CHARACTERISTIC_MESH_LIGHT_STATUS_UUID, true);
    }

    @Override
    public void disconnect() {
        super.disconnect();
    }

    @Override
    protected boolean onDisconnected(int status) {
        // After the parent's handling, the device is flagged as no longer an entry point or
        // mesh-linked, and the pending credentials timeout is dropped.
        boolean returnValue = super.onDisconnected(status);
        mHandler.removeCallbacks(mLktRunnable);
        getDevice().setIsZigbeeMeshEntryPoint(false);
        getDevice().setLinkedByMesh(false);
        // Only status 8 also clears the linked-by-scan flag.
        if (status == 8) {
            getDevice().setLinkedByScan(false);
        }
        // Every cached clone receives the same status before the cache is emptied, so the next
        // getClonedController call builds fresh clones.
        for (ZigbeeMeshController clonedController : clonedControllerByDeviceMap.values()) {
            clonedController.onDisconnected(status);
        }
        clonedControllerByDeviceMap.clear();
        onConnectedTimestamp = 0;
        return returnValue;
    }


    @Override
    protected void onWrite(String propertyName, Object... values) {
        super.onWrite(propertyName, values);
    }


    public void setMeshIdRoom(int meshIdRoom) {
        this.meshIdRoom = meshIdRoom;
    }

    /**
     * The group of the remote that controls this device, sent with the Zigbee network
     * provisioning.
     */
    public void setGroupMeshIdOfRCU(int meshIdRCU) {
        this.meshIdRCU = meshIdRCU;
    }

    @Override
    public void writeInternal(final String propertyName, final Object... values) {
        writeInternal(this.zMeshAddressThis, propertyName, values);
    }

    @Override
    public void writeInternal(int meshId, final String propertyName, final Object... values) {
        if (mAwoXGattManager == null) {
            Log.e(this.getClass().getName(), "writeInternal() mBluetoothGattManager is null for device : " + this.getDevice() + " cannot set property " + propertyName);
            return;
        }
        byte[] data = null;
        // The cluster table is checked first, so a cluster registered under one of the special
        // names below would take precedence over that special handling.
        ClusterInterface zigbeeCommand = (ClusterInterface) ProtocolZigbeeMesh.getPropertyToClusterMap().get(propertyName);
        if (zigbeeCommand != null) {
            data = zigbeeCommand.getBytesArray(meshId, values);
        } else if ("mesh_ota".equals(propertyName)) {
            byte[] array = (byte[]) values[0];
            writeOta(array);
        } else if ("mesh_network".equals(propertyName)) {
            // A null array or one with at most two values sends the kick-out command. Otherwise
            // values[0] and values[1] are read as the new mesh name and password.
            if (values == null || values.length <= 2) {
                Log.i(this, "ERROR: resetMeshNetwork() values = " + values);
                resetMeshNetwork(meshId);
            } else {
                String meshName = (String) values[0];
                String password = (String) values[1];
                if (meshName != null && password != null) {
                    provisionMeshNetworkOnDevice(meshName.getBytes(), password.getBytes());
                } else {
                    Log.e(this, "ERROR: mesh network invalid : meshName = " + meshName);
                }
            }
        } else if ("zigbee_network".equals(propertyName)) {
            // A device whose provision state is -96 is left alone. Any other state provisions it
            // with values[0] and values[1] as room and remote group addresses.
            if (mDevice.getZigbeeProvisionState() == -96) {
                Log.w(this.getClass().getName(), "writeInternal() device is zigbee provisioned on third party network => DO NOT STEAL IT");
            } else {
                provisionZigbeeNetworkOnDevice((Integer)values[0], (Integer)values[1]);
            }
        } else {
            Log.e(this.getClass().getName(), "PROPERTY NOT SUPPORTED : " + propertyName);
        }

        if (data != null) {
            String dataAsString = ByteUtils.getBytesArrayAsString(data);
            // When the opcode byte is 1, bytes 3 and 4 are added to the log as a group ID, so
            // command data is assumed to be at least 5 bytes long here.
            if (data[0] == 1) { // GROUP ID OPCODE FOR CommandID
                dataAsString += " (GROUP ID = 0x" + ByteUtils.getByteAsHexString(data[3]) + ByteUtils.getByteAsHexString(data[4]) + ")";
            }
            Log.i(this.getClass().getName(), "writeInternal() DATA (Not encrypted) (" + zigbeeCommand.getClass().getSimpleName() + ") : " + dataAsString);
            // Encryption needs the session key from the pair exchange. Without that exchange,
            // mSessionKey still holds its initial value.
            if (USE_ENCRYPTION) {
                data = encryptCommand(data);
            } else {
                Log.i(this.getClass().getName(), "writeInternal() ARRAY TO SEND : " + dataAsString);
            }
            mAwoXGattManager.writeCharacteristic(mBluetoothDevice, ProtocolTelink.SERVICE_TELINK_UUID, ProtocolTelink.CHARACTERISTIC_MESH_LIGHT_COMMAND_UUID, data, true);
            // onWrite is reported 200 ms after the write is queued, not in response to the
            // characteristic write callback.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onWrite(propertyName, values);
                }
            }, WRITE_DELAY);
        }
    }

    /**
     * Keeps the opcode byte in clear and encrypts the next 16 bytes with the session key. Any
     * bytes past those 16 are appended unencrypted. For example, 20 input bytes give a 19-byte
     * body: bytes 0..15 are encrypted, the 3 remaining bytes follow as-is, and the output is
     * 1+16+3 = 20 bytes.
     */
    private byte[] encryptCommand(byte[] data) {
        byte[] dataToEncrypt = new byte[data.length - 1];
        System.arraycopy(data, 1, dataToEncrypt, 0, dataToEncrypt.length);
        byte[] encryptedData;
        byte[] concatenatedData = null;
        // Only bodies longer than 16 bytes have a tail. A 10-byte command has a 9-byte body, which
        // is zero-padded to 16 below, so the output grows to 17 bytes.
        if (dataToEncrypt.length > 16) {
            concatenatedData = new byte[dataToEncrypt.length - 16];
            System.arraycopy(dataToEncrypt, 16, concatenatedData, 0, concatenatedData.length);
        }
        // Arrays.copyOf trims the body to 16 bytes or pads it to 16, so the cipher always gets
        // exactly one block.
        dataToEncrypt = Arrays.copyOf(dataToEncrypt, 16);
        encryptedData = ProtocolTelink.encrypt_new(mSessionKey, dataToEncrypt);
        if (concatenatedData != null) {
            byte[] result = new byte[encryptedData.length + concatenatedData.length];
            System.arraycopy(encryptedData, 0, result, 0, encryptedData.length);
            System.arraycopy(concatenatedData, 0, result, encryptedData.length, concatenatedData.length);
            encryptedData = result;
        }
        byte[] encrypted = new byte[encryptedData.length + 1];
        encrypted[0] = data[0];
        System.arraycopy(encryptedData, 0, encrypted, 1, encryptedData.length);
        return encrypted;
    }

    /**
     * Sends the kick-out cluster to the given address and reports "mesh_network" with value 0
     * after 1000 ms, longer than the usual write delay.
     */
    private void resetMeshNetwork(int meshAddress) {
        ClusterInterface zigbeeKickOutCommand = (ClusterInterface) ProtocolZigbeeMesh.getPropertyToClusterMap().get("kick_out_of_mesh_network");
        byte[] data = zigbeeKickOutCommand.getBytesArray(meshAddress, (Object[]) null);
        // The kick-out command is encrypted whatever USE_ENCRYPTION says, so it needs a session
        // key already in place.
        data = encryptCommand(data);
        mAwoXGattManager.writeCharacteristic(mBluetoothDevice, ProtocolTelink.SERVICE_TELINK_UUID, ProtocolTelink.CHARACTERISTIC_MESH_LIGHT_COMMAND_UUID, data, true);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ZigbeeMeshController.this.onWrite("mesh_network", 0);
            }
        }, WRITE_KICKOUT_DELAY);
    }

    @Override
    public void readInternal(String propertyName) {
        readInternal(this.zMeshAddressThis, propertyName);
    }

    /**
     * Lighting properties share one status request. Other properties send their own read cluster,
     * and properties with neither are logged and dropped. The command is built now but encrypted
     * and written later on a timer thread.
     */
    public void readInternal(final int meshAddress, final String propertyName) {
        byte[] data = null;
        if ("power_state".equals(propertyName) || "light_mode".equals(propertyName) || "white_brightness".equals(propertyName) || "white_temperature".equals(propertyName) || "color_brightness".equals(propertyName) || "color".equals(propertyName) || "plug_led".equals(propertyName)) {
            // Only the first lighting read sends the status request. For example, reading
            // "power_state" then "color" sends one command, and both wait in the set until a
            // status notification clears it.
            if (pollingStatusProperties.isEmpty()) {
                // Lighting properties are read together through a single status request:
                // the first property requested sends the AwoxGetStatus command
                pollingStatusProperties.add(propertyName);
                ClusterInterface zigbeeCommand = (ClusterInterface) ProtocolZigbeeMesh.getPropertyToClusterMap().get("get_status_notification");
                if (zigbeeCommand == null) {
                    Log.e(this.getClass().getName(), "readInternal() Notification cluster not found !");
                } else {
                    data = zigbeeCommand.getBytesArray(meshAddress, (Object[]) null);
                }
            } else {
                // The other lighting properties wait for the status notification of the pending request
                pollingStatusProperties.add(propertyName);
            }
        } else {
            ClusterInterface zigbeeCommand = (ClusterInterface) ProtocolZigbeeMesh.getPropertyToClusterMap().get(propertyName);
            if (zigbeeCommand != null) {
                data = zigbeeCommand.getBytesArray(meshAddress, (Object[]) null);
                String dataAsString = ByteUtils.getBytesArrayAsString(data);
                Log.w(this.getClass().getName(), "readInternal() reading " + propertyName + " => " + zigbeeCommand.getClass().getName() + " on meshId : " + meshAddress + " hex : " + ByteUtils.getIntAsBytesToString(meshAddress) + " => RAW DATA : " + dataAsString);
            } else {
                Log.e(this.getClass().getName(), "readInternal() Property not handled : " + propertyName);
                return;
            }
        }
        if (data != null) {
            long requestDelay = 0;
            // Reads issued within 500 ms of onConnected wait 500 ms. For example, 300 ms after
            // connecting, 300 <= 500 gives a 500 ms delay. When disconnected, the timestamp is 0,
            // the difference is huge, and the read is sent at once.
            if (System.currentTimeMillis() - onConnectedTimestamp <= DELAY_BEFORE_READ_STATUS) {
                requestDelay = DELAY_BEFORE_READ_STATUS;
            }
            final byte[] readCommand = data;
            // A new Timer is made for each read, and its thread is ended by cancel after its
            // single task has written.
            final Timer timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    byte[] data = readCommand;
                    // Encryption happens when the timer fires, so it uses the session key held at
                    // send time, not when the read was requested.
                    if (USE_ENCRYPTION) {
                        data = encryptCommand(readCommand);
                    }
                    mAwoXGattManager.writeCharacteristic(mBluetoothDevice, ProtocolTelink.SERVICE_TELINK_UUID, ProtocolTelink.CHARACTERISTIC_MESH_LIGHT_COMMAND_UUID, data, true);
                    timer.cancel();

                }
            };
            timer.schedule(timerTask, requestDelay);
        }
    }

    @Override
    public void subscribeInternal(String propertyName) {
        // Subscribe notifications not supported.
    }

    @Override
    public void unsubscribeInternal(String propertyName) {
        // Unsubscribe notifications not supported.
    }


    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        // Only writes to the OTA characteristic chosen by the current fast-mode setting are echoed
        // to onWrite("mesh_ota") with the written value. Other writes on this service are ignored
        // here.
        if (ProtocolTelink.SERVICE_TELINK_UUID.equals(characteristic.getService().getUuid())) {
            if (getOTACharacUUID().equals(characteristic.getUuid())) {
                onWrite("mesh_ota", characteristic.getValue());
            }
        }
    }

    /**
     * Picks the fast or standard OTA characteristic from the GATT manager's mode, so
     * mAwoXGattManager must be set before this is called.
     */
    private UUID getOTACharacUUID() {
        UUID characteristicUUID;
        if (mAwoXGattManager.isFastOTAMode()) {
            characteristicUUID = ProtocolZigbeeMesh.CHARACTERISTIC_MESH_LIGHT_FAST_OTA_UUID;
        } else {
            characteristicUUID = ProtocolTelink.CHARACTERISTIC_MESH_LIGHT_OTA_UUID;
        }
        return characteristicUUID;
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        // Callbacks for any other Bluetooth device are logged and ignored.
        if (mBluetoothDevice != null && mBluetoothDevice.equals(gatt.getDevice())) {
            byte[] dataReceived = characteristic.getValue();
            if (ProtocolTelink.SERVICE_TELINK_UUID.equals(characteristic.getService().getUuid())) {
                if (ProtocolTelink.CHARACTERISTIC_MESH_LIGHT_PAIR_UUID.equals(characteristic.getUuid())) {
                    // Replies on the pair characteristic are dispatched on byte 0. Opcode 7 ends
                    // mesh credential provisioning, 131 ends Zigbee provisioning, 13 completes the
                    // session exchange, and 14 rejects the credentials.
                    if (dataReceived == null || dataReceived.length == 0) {
                        Log.e(this.getClass().getName(), "onCharacteristicRead() PAIR CHARAC: EMPTY VALUE device = " + getDevice());
                    } else if (dataReceived[0] == 7) {
                        mDevice.setFriendlyName(mMeshNameAsString);
                        if (mDevice.getZigbeeProvisionState() == -96) {
                            Log.w(this.getClass().getName(), "onCharacteristicRead() device is zigbee provisioned on third party network => DO NOT STEAL IT");
                        } else {
                            Log.i(this.getClass().getName(), " onCharacteristicRead() " + mDevice + " OPCODE_AWOX_MESH_ONBOARDING_SUCCESS " + mMeshNameAsString + " => call provisionZigbeeNetworkOnDevice()");
                            provisionZigbeeNetworkOnDevice(meshIdRoom, meshIdRCU);
                        }
                        onRead("mesh_network", true);
                    } else if (ByteUtils.byteToUnsignedInt(dataReceived[0]) == 131) {
                        byte result = dataReceived.length > 1 ? dataReceived[1] : 0;
                        Log.i(this.getClass().getName(), "onCharacteristicRead() OPCODE_ZIGBEE_PROVISIONING_SUCCESS result = " + ByteUtils.getValueBitToBit(result));
                        isZigBeeProvisioned = true;
                        onRead("zigbee_provisioning_done", true);
                    } else if (dataReceived[0] == 13 && dataReceived.length < 1 + 8) {
                        Log.e(this.getClass().getName(), "onCharacteristicRead() PAIR CHARAC: SESSION RANDOM TOO SHORT (" + dataReceived.length + " bytes) device = " + getDevice());
                    } else if (dataReceived[0] == 13) {
                        // The device's token is bytes 1..8. The session key is derived from both
                        // 16-byte credentials, the token sent in onConnected and this token, so
                        // that token must still be the one generated for this connection.
                        mHandler.removeCallbacks(mLktRunnable);
                        byte[] receivedSessionRandom = new byte[8];
                        System.arraycopy(dataReceived, 1, receivedSessionRandom, 0, receivedSessionRandom.length);
                        mSessionKey = ProtocolTelink.getSessionKey(mMeshName, mMeshPassword, this.sessionRandomToken, receivedSessionRandom);
                        // Only now does the parent complete the connection. The entry-point
                        // registration below follows the same rules as the unencrypted path in
                        // onConnected.
                        super.onConnected();
                        if (DeviceManager.getInstance().isMeshEnabled() && DeviceManager.getInstance().isAutoConnectToMesh() && DeviceUtils.isEligibleAsMeshEntryPoint(this.mDevice)) {
                            if (!DeviceManager.getInstance().isConnectedToZigbeeMeshEntryPoint()) {
                                DeviceManager.getInstance().setEntryPointZigbeeMeshNetwork(this);
                            } else {
                                Log.w(this.getClass().getName(), "onCharacteristicRead() OPCODE_AWOX_MESH_PAIRING_SUCCESS but already connected to entry point : " + DeviceManager.getInstance().isConnectedToZigbeeMeshEntryPoint() + " ZigbeeMeshNetworkController : " + DeviceManager.getInstance().getZigbeeMeshNetworkController());
                            }
                        }
                    } else if (dataReceived[0] == 14) {
                        String meshName = new String(mMeshName).trim();
                        String more = getDevice().hardwareAddress + " MODEL NAME = " + getDevice() + " meshName = " + meshName;

                        Log.e(this.getClass().getName(), System.identityHashCode(this) + " onCharacteristicRead()  MESH_CREDENTIALS_REJECTED_BY_DEVICE on mBluetoothDevice " + mBluetoothDevice.toString() + "@" + mBluetoothDevice.hashCode());

                        Log.e(this.getClass().getName(), "%s MESH_CREDENTIALS_REJECTED_BY_DEVICE !", more);
                        // Opcode 14 resets the name and password from the friendlyName, then
                        // reports disconnect status -11 through the parent only.
                        setMeshName(mDevice.friendlyName);
                        super.onDisconnected(-11);
                    } else {
                        Log.e(this.getClass().getName(), "onCharacteristicRead() PAIR CHARAC: UNKNOWN OPCODE VALUE : " + ByteUtils.getByteAsHexString(dataReceived[0]) + " (" + dataReceived[0] + ") device = " + getDevice());
                    }
                } else if (getOTACharacUUID().equals(characteristic.getUuid())) {
                    // An OTA characteristic read goes to the listener, if one is set, as the raw
                    // bytes.
                    if (readOTAListener != null) {
                        readOTAListener.onReadOTASuccess(dataReceived);
                    }
                } else {
                    Log.e(this.getClass().getName(), "onCharacteristicRead() UNKNOWN CHARAC : " + characteristic.getUuid() + " device = " + getDevice());
                }
            }
        } else {
            Log.e(this, "onCharacteristicRead() mBluetoothDevice (" + (mBluetoothDevice != null ? mBluetoothDevice.getAddress() : null) + ") NOT EQUALS gatt.getDevice() (" + gatt.getDevice() + ")");
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        // Status notifications may address any node in the mesh, so the address inside the
        // payload, not the connection, decides whose status this is.
        if (mBluetoothDevice != null && mBluetoothDevice.equals(gatt.getDevice())) {
            byte[] dataReceived = characteristic.getValue();
            String dataReceivedAsString = ByteUtils.getBytesArrayAsString(dataReceived);
            if (ProtocolTelink.SERVICE_TELINK_UUID.equals(characteristic.getService().getUuid())) {
                if (ProtocolTelink.CHARACTERISTIC_MESH_LIGHT_STATUS_UUID.equals(characteristic.getUuid())) {
                    // With encryption on, at least 17 bytes are required: the opcode plus one
                    // 16-byte block.
                    if (dataReceived == null || dataReceived.length == 0 || (USE_ENCRYPTION && dataReceived.length < 1 + 16)) {
                        Log.e(this.getClass().getName(), "onCharacteristicChanged() notification too short : " + dataReceivedAsString);
                        return;
                    }
                    int opCodeReceived = ByteUtils.byteToUnsignedInt(dataReceived[0]);
                    // Bytes 1..16 are decrypted in place, so later parsing reads cleartext. Any
                    // bytes after byte 16 are left as received, matching the layout encryptCommand
                    // produces.
                    if (USE_ENCRYPTION) {
                        byte[] encryptedData = new byte[16];
                        System.arraycopy(dataReceived, 1, encryptedData, 0, encryptedData.length);
                        byte[] decryptedData = ProtocolTelink.decrypt_new(this.mSessionKey, encryptedData);
                        System.arraycopy(decryptedData, 0, dataReceived, 1, decryptedData.length);
                    } else {
                        Log.w(this.getClass().getName(), "onCharacteristicChanged() RAW DATA RECEIVED (not decrypted): " + dataReceivedAsString);
                    }
                    // Both branches pass the status to the DeviceManager. Only "power_state" gets
                    // an onRead here, and the polling set is cleared, so the next lighting read
                    // sends a new request.
                    if (AwoxGetStatus.isStatusNotification(dataReceived[0])) {
                        StatusNotification statusNotification = StatusNotification.getInstanceFromByteValues(dataReceived);
                        if (statusNotification.meshAddress == this.zMeshAddressThis) {
                            Log.d(this.getClass().getName(), "                        is STATUS NOTIFICATION FOR THIS : " + statusNotification);
                            // report to DeviceManager to update model properties !
                            DeviceManager.getInstance().updateZigbeeDeviceStatus(statusNotification);
                        } else {
                            Log.d(this.getClass().getName(), "                        is STATUS NOTIFICATION FOR OTHER: " + statusNotification);
                            // report to DeviceManager to update model properties !
                            DeviceManager.getInstance().updateZigbeeDeviceStatus(statusNotification);
                        }

                        if (pollingStatusProperties.contains("power_state")) {
                            onRead("power_state", statusNotification.powerState);
                        }
                        pollingStatusProperties.clear();
                    } else if (opCodeReceived == 131) {
                        // Opcode 131 can arrive either as a notification here or as a
                        // pair-characteristic read. Both mark the device Zigbee-provisioned and
                        // report "zigbee_provisioning_done".
                        Log.i(this.getClass().getName(), "onCharacteristicChanged() OPCODE_ZIGBEE_PROVISIONING_SUCCESS => notify Wizard");
                        Log.i(getClass().getName(), "onCharacteristicChanged() dataReceived : " + ByteUtils.getBytesArrayAsString(dataReceived));
                        isZigBeeProvisioned = true;
                        onRead("zigbee_provisioning_done", true);
                    } else if (dataReceived[0] == 3) {
                        Log.i(this.getClass().getName(), "onCharacteristicChanged() ClusterProvisionNetwork notification : " + ByteUtils.getBytesArrayAsString(dataReceived));
                    } else if (dataReceived[0] == 4) {
                        Log.i(this.getClass().getName(), "onCharacteristicChanged() ClusterSetNetworkKey notification : " + ByteUtils.getBytesArrayAsString(dataReceived));
                        isZigBeeProvisioned = true;
                    } else if (dataReceived[0] == 12) {
                        // A non-zero error status is only logged. On success, the node whose
                        // address is in the notification gets an empty group list through onRead,
                        // and its delayed mesh operation is removed.
                        GroupNotification groupNotification = GroupNotification.getInstanceFromByteValues(dataReceived);
                        if (groupNotification.getErrorStatus() != 0) {
                            Log.e(this.getClass().getName(), "onCharacteristicChanged() " + mDevice + " SET GROUP ERROR : 0x" + ByteUtils.getByteAsHexString(groupNotification.getErrorStatus()) + " dataReceived: " + ByteUtils.getBytesArrayAsString(dataReceived));
                        } else if (groupNotification.deviceMeshAddress == this.zMeshAddressThis) {
                            Log.i(this.getClass().getName(), "                        is GROUP NOTIFICATION FOR THIS : " + groupNotification + " dataReceived: " + ByteUtils.getBytesArrayAsString(dataReceived));
                            ArrayList<Integer> emptyGroupIdList = new ArrayList<>();
                            onRead("mesh_groups", this.zMeshAddressThis, emptyGroupIdList);
                            DelayedMeshOperationManager.removeOperation(mContext, mDevice.uuid);
                        } else {
                            // A group notification for another node needs a known device for that
                            // address. Otherwise nothing is reported and any pending delayed
                            // operation stays queued.
                            Device device = DeviceManager.getInstance().getDeviceByMeshAddress(groupNotification.getDeviceMeshAddress());
                            Log.i(this.getClass().getName(), "                        is GROUP NOTIFICATION FOR OTHER: " + groupNotification + " dataReceived: " + ByteUtils.getBytesArrayAsString(dataReceived));
                            if (device != null) {
                                Log.i(this.getClass().getName(), "                 ... GROUP NOTIFICATION received FOR " + device + " => remove any delayed mesh operation");

                                ArrayList<Integer> emptyGroupIdList = new ArrayList<>();
                                onRead("mesh_groups", groupNotification.getDeviceMeshAddress(), emptyGroupIdList);
                                DelayedMeshOperationManager.removeOperation(mContext, device.uuid);
                            } else {
                                Log.e(this.getClass().getName(), "onCharacteristicChanged() device not found with mesh address " + groupNotification.getDeviceMeshAddress() + " " + ByteUtils.getShortAsBytesToString(groupNotification.getDeviceMeshAddress()));
                            }
                        }
                    } else if (dataReceived[0] == 15) {
                        Log.i(this.getClass().getName(), "onCharacteristicChanged() ClusterSetGroupRCU notification : " + ByteUtils.getBytesArrayAsString(dataReceived));
                    } else if (dataReceived[0] == 11 && dataReceived.length >= 3) {
                        // Bytes 1 and 2 hold the node's new address in little-endian order. For
                        // example, 0x05 0x01 gives 0x0105 = 261. The value is a signed short, so
                        // addresses above 0x7FFF become negative once widened to int.
                        byte[] bytesAddress = new byte[]{dataReceived[1], dataReceived[2]};
                        short newZigbeeMeshAddress = ByteUtils.bytesToShort(ByteOrder.LITTLE_ENDIAN, bytesAddress);
                        Log.w(this.getClass().getName(), "onCharacteristicChanged() notification of mesh network address : " + ByteUtils.getByteAsHexString(dataReceived[1]) + " " + ByteUtils.getByteAsHexString(dataReceived[2]) + "(" + newZigbeeMeshAddress + ")(" + ByteUtils.getBytesArrayAsString(dataReceived) + ")");
                        // From here on, default reads and writes target the new address, and the
                        // DeviceManager records it for the device.
                        this.zMeshAddressThis = newZigbeeMeshAddress;
                        DeviceManager.getInstance().updateZigbeeMeshId(this.mDevice, newZigbeeMeshAddress);
                    } else if (dataReceived[0] == 0x12) {
                        Log.w(this.getClass().getName(), "onCharacteristicChanged() AwoxSensorSettingsGet notification : " + ByteUtils.getBytesArrayAsString(dataReceived));
                        SensorSettingsNotification sensorSettingsNotification = SensorSettingsNotification.getInstanceFromByteValues(dataReceived);
                        // Copies the parsed sensor settings field by field into a PIRConfig, which
                        // is reported as "pir_settings".
                        PIRConfig pirConfig = new PIRConfig();
                        pirConfig.nightLightScene = sensorSettingsNotification.nightlightSceneConfig.scene;
                        pirConfig.nightlightBrightness = sensorSettingsNotification.nightlightSceneConfig.brightness;
                        pirConfig.nightLightModeType = sensorSettingsNotification.nightlight_mode_type;
                        pirConfig.motionSensorScene = sensorSettingsNotification.motionSensorSceneConfig.scene;
                        pirConfig.motionSensorBrightness = sensorSettingsNotification.motionSensorSceneConfig.brightness;
                        pirConfig.motionSensorModeType = sensorSettingsNotification.motionsensor_mode_type;
                        pirConfig.luminosityThreshold = sensorSettingsNotification.luminosity_thresold;
                        pirConfig.nightLightEnabled = sensorSettingsNotification.nightlight_mode_active;
                        pirConfig.motionSensorEnabled = sensorSettingsNotification.motion_sensor_active;
                        pirConfig.motionSensorSensitivity = sensorSettingsNotification.motion_sensor_sensitivity;
                        pirConfig.motionSensorTimeout = sensorSettingsNotification.pir_timeout;
                        onRead("pir_settings", pirConfig);
                    } else if (dataReceived[0] == 0x13 && dataReceived.length >= 2) {
                        Log.w(this.getClass().getName(), "onCharacteristicChanged() AwoxSensorLuminosityGet notification : " + ByteUtils.getBytesArrayAsString(dataReceived));
                        // The current luminosity is taken from byte 1, so the branch requires at
                        // least 2 bytes.
                        onRead("pir_current_luminosity", ByteUtils.getValueFromBitToBit(dataReceived[1], 0, 8));
                    } else {
                        Log.e(this.getClass().getName(), "onCharacteristicChanged() Command received but not handled : " + opCodeReceived);
                        Log.e(this.getClass().getName(), "onCharacteristicChanged() dataReceived : " + ByteUtils.getBytesArrayAsString(dataReceived));
                    }
                } else if (ProtocolTelink.CHARACTERISTIC_MESH_LIGHT_PAIR_UUID.equals(characteristic.getUuid())) {
                    Log.w(this.getClass().getName(), "onCharacteristicChanged() CHARACTERISTIC_MESH_LIGHT_PAIR_UUID => TODO : SEND zigbee provisionInfo and Network key !");
                } else {
                    Log.e(this.getClass().getName(), "onCharacteristicChanged() UNKNOWN CHARACTERISTIC : " + characteristic.getUuid());
                }
            }
        } else {
            Log.e(this, "onCharacteristicChanged() this.mDevice (" + mDevice + ") NOT EQUALS received gatt.getDevice() (" + gatt.getDevice() + ")");
        }
    }

    /**
     * Stores the new name and password, padded to 16 bytes, on this controller before the device
     * confirms them. Each one is encrypted with the current session key and written with its own
     * prefix byte, 4 for the name and 5 for the password. The read that follows returns the opcode
     * handled in onCharacteristicRead.
     */
    private void provisionMeshNetworkOnDevice(byte[] meshName, byte[] password) {
        meshName = Arrays.copyOf(meshName, 16);
        password = Arrays.copyOf(password, 16);
        this.mMeshName = meshName;
        this.mMeshNameAsString = new String(this.mMeshName).trim();
        this.mMeshPassword = password;
        byte[] meshNameBytes = new byte[1 + 16];
        meshNameBytes[0] = 4;
        System.arraycopy(ProtocolTelink.encrypt_new(this.mSessionKey, mMeshName), 0, meshNameBytes, 1, 16);
        byte[] meshPasswordBytes = new byte[1 + 16];
        meshPasswordBytes[0] = 5;
        System.arraycopy(ProtocolTelink.encrypt_new(this.mSessionKey, mMeshPassword), 0, meshPasswordBytes, 1, 16);
        Log.w(this.getClass().getName(), "provisionMeshNetworkOnDevice() STEP 1: SETTING AWOX MESH CREDENTIALS ON DEVICE meshName = " + mMeshNameAsString);
        // The two writes and the read are queued in this order, so the name, then the password,
        // reach the device before its reply is read.
        mAwoXGattManager.writeCharacteristic(mBluetoothDevice, ProtocolTelink.SERVICE_TELINK_UUID, ProtocolTelink.CHARACTERISTIC_MESH_LIGHT_PAIR_UUID, meshNameBytes, true);
        mAwoXGattManager.writeCharacteristic(mBluetoothDevice, ProtocolTelink.SERVICE_TELINK_UUID, ProtocolTelink.CHARACTERISTIC_MESH_LIGHT_PAIR_UUID, meshPasswordBytes, true);
        mAwoXGattManager.readCharacteristic(mBluetoothDevice, ProtocolTelink.SERVICE_TELINK_UUID, ProtocolTelink.CHARACTERISTIC_MESH_LIGHT_PAIR_UUID, true);
    }

    /**
     * Derives the Zigbee network identity from the mesh name, then sends two commands in order:
     * the network parameters, then the long-term key as network key. Provisioning is confirmed
     * later by opcode 131 or a notification with opcode 4.
     */
    private void provisionZigbeeNetworkOnDevice(int meshIdRoom, int meshIdRCU) {
        // The channel is the fixed value 20, and the PAN ID is the first two bytes of the mesh
        // name.
        byte[] channel = new byte[]{20};
        byte[] PANId = new byte[]{
                mMeshName[0],
                mMeshName[1]
        };
        // The extended PAN ID is mesh name bytes 5..0 in reverse order, followed by two fixed
        // bytes. For name bytes n0..n5 it becomes n5 n4 n3 n2 n1 n0 C1 A4.
        byte[] extPANId = new byte[8];
        extPANId[0] = mMeshName[5];
        extPANId[1] = mMeshName[4];
        extPANId[2] = mMeshName[3];
        extPANId[3] = mMeshName[2];
        extPANId[4] = mMeshName[1];
        extPANId[5] = mMeshName[0];
        extPANId[6] = (byte) 0xC1;
        extPANId[7] = (byte) 0xA4;

        // Set Provision Network
        byte[] meshIdRoomAsBytes = ByteUtils.shortToBytes(ByteOrder.LITTLE_ENDIAN, (short) meshIdRoom);
        // Both group addresses are cut to 16 bits and sent low byte first. For example, 0x1234
        // becomes 34 12.
        byte[] meshIdRCUAsBytes = ByteUtils.shortToBytes(ByteOrder.LITTLE_ENDIAN, (short) meshIdRCU);
        // Reset so that isZigBeeProvisioned reports true only after this run is confirmed.
        this.isZigBeeProvisioned = false;
        Log.w(this.getClass().getName(), "provisionZigbeeNetworkOnDevice() STEP 2.1 : PROVISIONING ZIGBEE NETWORK ... channel: " + ByteUtils.getBytesArrayAsString(channel) + " PANID: " + ByteUtils.getBytesArrayAsString(PANId) + " extPANID: " + ByteUtils.getBytesArrayAsString(extPANId) + " meshIdRoomAsBytes: " + ByteUtils.getBytesArrayAsString(meshIdRoomAsBytes) + " meshIdRCUAsBytes: " + ByteUtils.getBytesArrayAsString(meshIdRCUAsBytes));
        // Sent to this controller's own address through writeInternal, so both commands are
        // encrypted when USE_ENCRYPTION is on and report onWrite after 200 ms.
        writeInternal("zigbee_provision_network", channel, PANId, extPANId, meshIdRoomAsBytes, meshIdRCUAsBytes);

        // Set Network KEY
        Log.w(this.getClass().getName(), "provisionZigbeeNetworkOnDevice() STEP 2.2 : SET ZIGBEE NETWORK KEY");
        // Wrapped in an Object array so the key stays a single argument. The key is null if none
        // was loaded or set.
        writeInternal("zigbee_set_network_key", new Object[]{mLongTermKey});
    }


    /**
     * Writes one OTA chunk to the characteristic for the current mode. A refused write or a
     * missing GATT manager reports status -1 through the parent directly, skipping this class's
     * clone cascade and timeout removal.
     */
    public void writeOta(byte[] array) {
        boolean writeCharacSucceed = true;
        if (this.mAwoXGattManager != null) {
            UUID characteristicUUID = getOTACharacUUID();
            writeCharacSucceed = mAwoXGattManager.writeCharacteristic(mBluetoothDevice, ProtocolTelink.SERVICE_TELINK_UUID, characteristicUUID, array, true);
        } else {
            writeCharacSucceed = false;
        }
        if (!writeCharacSucceed) {
            super.onDisconnected(-1);
        }
    }

    /**
     * Rebinds the controller to another device and its meshId, dropping any pending lighting reads
     * that were meant for the old device.
     */
    public void setDevice(Device device) {
        this.mDevice = device;
        this.zMeshAddressThis = device.meshId;
        this.pollingStatusProperties.clear();
    }

    @Override
    public void setMeshId(int meshAddress) {
        this.zMeshAddressThis = meshAddress;
    }

    @Override
    public ZigbeeMeshController clone() {
        ZigbeeMeshController clone = null;
        try {
            clone = (ZigbeeMeshController) super.clone();
            clone.clonedControllerByDeviceMap = new HashMap<>();
        } catch (CloneNotSupportedException e) {
            return null;
        }
        return clone;
    }

    @Override
    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    public void setReadOTAListener(ReadOTAListener readOTAListener) {
        this.readOTAListener = readOTAListener;
    }

    public void readOtaCharacteristic() {
        boolean readCharacSucceed = mAwoXGattManager.readCharacteristic(mBluetoothDevice, ProtocolTelink.SERVICE_TELINK_UUID, this.getOTACharacUUID(), true);
        if (!readCharacSucceed) {
            Log.e(this.getClass().getName(), "readOtaCharacteristic() ERROR IN readCharacteristic()");
        }
    }

    public byte[] getMeshName() {
        return mMeshName;
    }

    public void setFastOTAMode(boolean fastOTAMode) {
        if (mAwoXGattManager != null) {
            this.mAwoXGattManager.setFastOTAMode(fastOTAMode);
        }
    }

    @Override
    public DeviceController getActualController(boolean sendViaThisEntryPoint) {
        if (sendViaThisEntryPoint) {
            return this;
        }
        if (this.mDevice.getZigbeeProvisionState() != 96) {
            return this;
        }
        if (DeviceManager.getInstance().isZigbeeMeshActivated()) {
            if (DeviceManager.getInstance().getZigbeeMeshNetworkController().getDevice().equals(this.mDevice)) {
                return DeviceManager.getInstance().getZigbeeMeshNetworkController();
            }
            // The clone shares the entry point's connection but targets this device's meshId.
            return DeviceManager.getInstance().getZigbeeMeshNetworkController().getClonedController(this.mDevice);
        }
        return this;
    }

    public void createZigbeeMeshNetwork() {
        // create, open and join all write the cluster registered under each class's property name,
        // to this controller's own address, with no arguments.
        writeInternal(ClusterZigbeeNetworkCreate.getPropertyName(), (Object[]) null);
    }

    public void openZigbeeMeshNetwork() {
        writeInternal(ClusterZigbeeNetworkOpen.getPropertyName(), (Object[]) null);
    }

    public void joinZigbeeMeshNetwork() {
        writeInternal(ClusterZigbeeNetworkJoin.getPropertyName(), (Object[]) null);
    }

    @Override
    public void cleanDeviceReferences() {
        // Only unregisters this controller from the shared GATT manager's callbacks. Connection
        // state and clones are left as they are.
        AwoXGattManager.getInstance(mContext).unregisterCallback(this);
    }

    public boolean isZigBeeProvisioned() {
        return this.isZigBeeProvisioned;
    }

    public byte[] getLongTermKey() {
        return mLongTermKey;
    }

    /**
     * The key string's bytes are padded or truncated to 16 bytes, as the constructor does with the
     * stored key.
     */
    public void setLongTermKey(String longTermKey) {
        this.mLongTermKey = Arrays.copyOf(longTermKey.getBytes(), 16);
    }
}
