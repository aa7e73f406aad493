/*
 * Models one appliance found by Bluetooth scan, Bluetooth mesh, a gateway stack or the saved
 * database, and tracks how the app can reach it right now. Three link flags (local scan, mesh,
 * gateway scan) feed isValid and updateConnectionType. These pick BLE while any local link is live
 * and otherwise fall back to the alternative connection type. Each scan refresh sets a 15-second
 * expiry, and a one-second Timer per uuid, kept in DeviceManager, re-checks it and calls
 * onScanTimeout when it lapses. Capabilities and the controller come from the DeviceDescriptor for
 * the model name, with hard-coded property lists and controllers for models that have none. Link
 * and connection changes are broadcast locally with the device in an Intent extra, so
 * writeToParcel and the Parcel constructor must stay in step.
 */
package com.melmelio.core.model;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.impl.AwoxSmartLightController;
import com.melmelio.core.impl.AwoxSmartSwitchController;
import com.melmelio.core.impl.AwoxStriimLightController;
import com.melmelio.core.impl.BluetoothGattController;
import com.melmelio.core.impl.EccoStripLedController;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.impl.LedeSmartLightController;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.impl.RevogiSmartPlugController;
import com.melmelio.core.impl.zigbeeble.StatusNotification;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.core.util.EConnectionType;
import com.melmelio.gateware.actuator.ActuatorDevice;
import com.melmelio.gateware.bridge.BridgeDevice;
import com.melmelio.gateware.light.LightDevice;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.device.IGWHardwareDevice;
import com.melmelio.gateware.resource.device.ILightDevice;
import com.melmelio.gateware.sensor.SensorDevice;
import com.melmelio.smart.control.common.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Base class for all devices
 */
public class  Device implements Parcelable, Cloneable {
    /**
     * Extra key under which notifyChange puts the device in its broadcast Intent; receivers read
     * the device back with the same key.
     */
    public static final String KEY_DEVICE = "DEVICE";
    public static final int POWER_STATE_OFF = 0;
    public static final int POWER_STATE_ON = 1;
    public static final int LIGHT_MODE_WHITE = 0;
    public static final int LIGHT_MODE_COLOR = 1;

    /**
     * BLE address or Bluetooth Mesh address
     */
    public String hardwareAddress;

    /**
     * hostAddress
     */
    public String hostAddress;
    /**
     * A unique ID. Used in app and server
     */
    public String uuid;
    /**
     * Mesh address, set only by the scan-with-uart and database constructors or by setMeshId, and
     * parcelled as a boxed Short.
     */
    public short meshId;
    public String friendlyName;
    public String modelName;
    /**
     * Looked up from modelName by the three-argument constructor, the Parcel constructor and
     * setModelName. When it is null, the hard-coded switches on modelName in getStaticProperties,
     * openController, getFixedWhiteTemperature and initConnectionType decide instead.
     */
    DeviceDescriptor deviceDescriptor;
    public String hardwareVersion;
    public String firmwareVersion;

    /**
     * Raw advertisement bytes from the scan; for mesh devices the scan constructors derive
     * hardwareVersion from them.
     */
    public byte[] scanRecord;
    public byte[] productId;
    protected int rssi;
    /**
     * Fallback transport used once no local link is live: updateConnectionType and onScanTimeout
     * switch connectionType to it, and isValid accepts a gateway link through it.
     * getGatewareDevice sets it to GATEWARE.
     */
    protected EConnectionType alternativeConnectionType;
    /**
     * Local scan link, true from scanned() until onScanTimeout clears it after expirationTime has
     * passed.
     */
    protected boolean linkedByScan;
    protected boolean linkedByGatewareScan;
    protected boolean linkedByMesh;
    protected boolean batteryOnDevice;
    /**
     * When set, onScanTimeout keeps linkedByScan, runs scanned() again to restart the timer and
     * then clears the flag, so one user-closed connection outlives one timeout.
     */
    protected boolean connectionClosedByUser;
    protected int batteryLevel;
    /**
     * Wall-clock milliseconds at which the scan link lapses; setLinkedByScan(true) sets it 15000
     * ms ahead and checkScanned compares it once a second.
     */
    protected long expirationTime;
    protected EConnectionType connectionType;
    /**
     * Set by openController and dropped to null by onScanTimeout; setHardwareAddress asks it to
     * refresh when it is a BluetoothGattController.
     */
    protected DeviceController mController;

    /**
     * Cache for getStaticProperties, filled on the first call and not cleared anywhere in this
     * class.
     */
    protected ArrayList<String> mStaticProperties;

    boolean isMeshEntryPoint = false;
    boolean isZigbeeMeshEntryPoint = false;
    boolean isInUserDatabase = false;
    
    /**
     * Parcelled as a single byte; isZigbeeMeshable compares it with a fixed value.
     */
    byte zigbeeProvisionState;

    /**
     * While unset, getMasterDevice returns this device itself.
     */
    protected Device masterDevice;

    Set<Device> controlledDeviceSet;//if not null this device is a zigbee mesh switch

    /**
     * Switches that control this device, the reverse of controlledDeviceSet; null until the first
     * addToControllingSwitchSet.
     */
    Set<Device> controllingSwitchSet;

    StatusNotification currentStatus;//for zigbee devices on Zigbee Mesh only

    /**
     * Pending watchdog from getZigbeeStatusCheckerTask; at most one is kept, because each new
     * request cancels the previous one.
     */
    TimerTask zigbeeStatusCheckerTask;

    public Device() {
    }

    /**
     * Creates the set lazily, so getControlledDeviceSet returns null until the first call; devices
     * with the same uuid collapse into one entry through equals and hashCode.
     */
    public void addToControlledDeviceSet(Device device) {
        if (controlledDeviceSet == null) {
            controlledDeviceSet = new HashSet<>();
        }
        controlledDeviceSet.add(device);
    }

    public Set<Device> getControlledDeviceSet() {
        return controlledDeviceSet;
    }

    public Set<Device> getControllingSwitchSet() {
        return controllingSwitchSet;
    }

    /**
     * Same lazy pattern as addToControlledDeviceSet; getControllingSwitchSet stays null until this
     * runs.
     */
    public void addToControllingSwitchSet(Device device) {
        if (controllingSwitchSet == null) {
            controllingSwitchSet = new HashSet<>();
        }

        controllingSwitchSet.add(device);
    }

    public StatusNotification getCurrentStatus() {
        return currentStatus;
    }

    public void setCurrentStatus(StatusNotification statusNotification) {
        this.currentStatus = statusNotification;
    }

    /**
     * Returns a fresh watchdog task and cancels the previous one, so only the latest can fire; the
     * caller must schedule it. If it runs before being replaced or cancelled, it clears the field
     * and marks the device as no longer linked by mesh. That broadcasts a change when the flag was
     * set. Requesting a new task on each status report therefore restarts the wait.
     */
    public TimerTask getZigbeeStatusCheckerTask() {
        if (zigbeeStatusCheckerTask != null) {
            zigbeeStatusCheckerTask.cancel();
        }

        zigbeeStatusCheckerTask = new TimerTask() {
            @Override
            public void run() {
                zigbeeStatusCheckerTask = null;
                setLinkedByMesh(false);
            }
        };

        return zigbeeStatusCheckerTask;
    }

    /**
     * Stops the pending watchdog, if any, so it can no longer clear the mesh link.
     */
    public void cancelZigbeeStatusCheckerTask() {
        if (zigbeeStatusCheckerTask != null) {
            zigbeeStatusCheckerTask.cancel();
            zigbeeStatusCheckerTask = null;
        }
    }

    /**
     * Tells whether a model name is supported, unpaired and switch models being accepted with default mesh networks
     */
    public static boolean isSupported(String modelName, boolean defaultMeshNetworks) {
        // modelName must not be null. With default mesh networks, "unpaired", the names of lights
        // linked to a Bluetooth switch (S-, P-) and switch-prefixed names are accepted even when
        // absent from the supported list.
        if (defaultMeshNetworks && (modelName.equals("unpaired") || modelName.startsWith("S-") || modelName.startsWith("P-")
                || DeviceDescriptor.isPrefixedForSwitch(modelName))) {
            return true;
        }
        return DeviceConstants.getSupportedModelNames().contains(modelName);
    }

    public Device(String uuid) {
        this.uuid = uuid;
    }

    public Device(String uuid, String friendlyName) {
        this(uuid);
        this.friendlyName = friendlyName;
    }

    /**
     * productId is taken from the descriptor when one matches, and the connection type only when a
     * model name is given. A null modelName leaves connectionType null, which writeToParcel sends
     * as BLE.
     */
    public Device(String uuid, String friendlyName, String modelName) {
        this(uuid, friendlyName);
        this.modelName = modelName;
        deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(modelName);
        if (deviceDescriptor != null) {
            this.productId = deviceDescriptor.getProductId();
        }

        // initConnectionType switches on modelName and would throw NullPointerException on null,
        // hence the guard.
        if (modelName != null) {
            initConnectionType();
        }
    }

    /**
     * This constructor is used by scanner to build a list of devices discover by BT scan
     */
    public Device(String uuid, String friendlyName, String modelName, String hardwareAddress, String hostAddress,
                  int rssi, byte[] scanRecord, byte[] productId) {
        this(uuid, friendlyName, modelName);
        this.friendlyName = friendlyName;
        this.modelName = modelName;
        this.setHardwareAddress(hardwareAddress);
        this.hostAddress = hostAddress;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        // The argument replaces the product id that the delegated constructor took from the
        // descriptor, even when the argument is null.
        this.productId = productId;
        // isMesh reads the descriptor set by the delegated constructor, and
        // getHardwareVersionAdvertised is passed this device, so scanRecord has to be assigned
        // before this check.
        if (scanRecord != null && isMesh()) {
            hardwareVersion = DeviceUtils.getHardwareVersionAdvertised(this);
        }
    }

    /**
     * This constructor is used by scanner to build a list of devices discover by BT MESH scan
     *
     * @param uartAddress     used only by Mesh device, -1 otherwise
     */
    public Device(String uuid, String friendlyName, String modelName, String hardwareAddress, String hostAddress,
                  int rssi, byte[] scanRecord, byte[] productId, short uartAddress) {
        this(uuid, friendlyName, modelName);
        this.friendlyName = friendlyName;
        this.modelName = modelName;
        this.setHardwareAddress(hardwareAddress);
        this.hostAddress = hostAddress;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.productId = productId;
        this.meshId = uartAddress;
        if (scanRecord != null && isMesh()) {
            hardwareVersion = DeviceUtils.getHardwareVersionAdvertised(this);
        }
    }

    /**
     * This constructor is used by the loader to build a list of devices registered in the DB
     *
     * @param hostAddress     used only by WIFI device, null otherwise
     * @param meshAddress     used only by Mesh device, -1 otherwise
     * @param isValid         is linked by scan
     * @param isMeshValid     is linked by mesh scan
     */
    public Device(String uuid, String friendlyName, String modelName, String hardwareAddress, String hostAddress,
                  int rssi, byte[] scanRecord, byte[] productId, short meshAddress, boolean isValid, boolean isMeshValid, boolean isGatewareValid) {
        this(uuid, friendlyName, modelName, hardwareAddress, hostAddress, rssi, scanRecord, productId, meshAddress);
        // The link flags are written straight to the fields, so loading from the database sends no
        // broadcast, sets no expiry and starts no timer.
        linkedByScan = isValid;
        linkedByMesh = isMeshValid;
        linkedByGatewareScan = isGatewareValid;
    }

    /**
     * Field order here is a contract with Device(Parcel): each write needs a read at the same
     * position there. alternativeConnectionType, the mesh entry-point flags, isInUserDatabase,
     * masterDevice, the switch sets, currentStatus, the controller and the property cache are not
     * written, so a received copy has them at their defaults.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeString(friendlyName);
        dest.writeString(modelName);
        dest.writeString(hardwareAddress);
        dest.writeString(hostAddress);
        dest.writeInt(rssi);
        dest.writeByteArray(scanRecord);
        dest.writeByteArray(productId);
        // writeValue boxes the short with a type tag, which the readValue and cast in the Parcel
        // constructor expect.
        dest.writeValue(meshId);
        dest.writeByte((byte) (batteryOnDevice ? 1 : 0));
        dest.writeInt(batteryLevel);
        dest.writeByte((byte) (linkedByScan ? 1 : 0));
        dest.writeByte((byte) (linkedByMesh ? 1 : 0));
        dest.writeLong(expirationTime);
        // A null connectionType is sent as BLE, so the reader always finds a type string at this
        // position.
        if (connectionType != null) {
            dest.writeString(connectionType.getType());
        } else {
            dest.writeString(EConnectionType.BLE.getType());
        }
        dest.writeString(hardwareVersion);
        dest.writeString(firmwareVersion);
        dest.writeByte((byte) (linkedByGatewareScan ? 1 : 0));
        dest.writeByte((byte) (connectionClosedByUser ? 1 : 0));
        dest.writeByte(zigbeeProvisionState);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android rebuild a Device from a Parcel through the Parcel constructor, for instance
     * when an Intent extra is unparcelled.
     */
    public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        public Device[] newArray(int size) {
            return new Device[size];
        }
    };

    /**
     * This constructor is used when receiving a Device instance acrosse Intent (by BroadcastManager for instance)
     */
    public Device(Parcel in) {
        // Reads back in exactly the order writeToParcel wrote; a new field must be added at the
        // same position in both methods.
        uuid = in.readString();
        friendlyName = in.readString();
        modelName = in.readString();
        setHardwareAddress(in.readString());
        hostAddress = in.readString();
        rssi = in.readInt();
        scanRecord = in.createByteArray();
        productId = in.createByteArray();
        // readValue returns a boxed Short here; the cast unboxes it and would throw
        // NullPointerException if a null had been written.
        meshId = (short) in.readValue(short.class.getClassLoader());
        batteryOnDevice = in.readByte() != 0;
        batteryLevel = in.readInt();
        linkedByScan = in.readByte() != 0;
        linkedByMesh = in.readByte() != 0;
        expirationTime = in.readLong();
        connectionType = EConnectionType.valueOf(in.readString());
        hardwareVersion = in.readString();
        firmwareVersion = in.readString();
        linkedByGatewareScan = in.readByte() != 0;
        // The descriptor is re-derived from the model name rather than parcelled, while productId
        // keeps the parcelled bytes.
        deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(modelName);
        connectionClosedByUser = in.readByte() != 0;
        zigbeeProvisionState = in.readByte();
    }

    /**
     * Bridges are handled before lights.
     * We also look for a known productId to link to our devices
     */
    private static String getModelNameFromGWDevice(IGWDevice gatewareDevice) {
        // Starts empty. In the three-provider branch, a device that is neither a bridge nor a
        // light ends up with just the provider name.
        String modelName = "";
        String provider = gatewareDevice.getProvider();

        // Bluetooth lights reported by the gateway use their own name as model name.
        if (provider.equalsIgnoreCase("BLELight")) {
            modelName = gatewareDevice.getName();

        } else if (provider.equalsIgnoreCase("UPnPLight")) {
            if (gatewareDevice instanceof LightDevice) {
                if (((LightDevice) gatewareDevice).supportColorRGB()) {
                    modelName = "SLCW13";
                } else {
                    modelName = "SLW10";
                }
            }

        } else if (provider.equalsIgnoreCase("Hue") ||
                provider.equalsIgnoreCase("Lightify") ||
                provider.equalsIgnoreCase("Lifx")) {
            // Each of the three providers gets its own name with "Bridge", "Color" or "White"
            // appended; for example, provider "X" with an RGB light gives "XColor".
            if (gatewareDevice instanceof BridgeDevice) {
                modelName = "Bridge";
            } else if (gatewareDevice instanceof LightDevice) {
                if (((LightDevice) gatewareDevice).supportColorRGB()) {
                    modelName = "Color";
                } else {
                    modelName = "White";
                }
            }
            modelName = provider + modelName;
        } else {
            //look for a known productId
            if (gatewareDevice instanceof IGWHardwareDevice){
                modelName = ((IGWHardwareDevice)gatewareDevice).getModelName();
            }
            if (modelName.length() > 0) {
                DeviceDescriptor deviceDescriptor = DeviceDescriptor.getDeviceDescriptorByLegacyProductId(modelName);
                if (deviceDescriptor != null) {
                    modelName = deviceDescriptor.getModelName();
                }
            } else {
                // Without a hardware model name the device name is used. For the two listed
                // providers everything from the last underscore is dropped, so "Motion_3" becomes
                // "Motion", and a name without an underscore stays whole.
                modelName = gatewareDevice.getName();
                if(provider.equalsIgnoreCase("L4HActuator")||provider.equalsIgnoreCase("L4HSensor")){
                    int index =  (modelName.lastIndexOf("_"));
                    if(index>-1) {
                        modelName = modelName.substring(0, index);
                    }
                }

            }
        }
        return modelName;
    }

    /**
     * Builds a Device for stack devices like Wifi, or existing devices with alternative connection GATEWARE
     */
    public static Device getGatewareDevice(IGWDevice gatewareDevice) {

        // Unreachable Bluetooth lights reported by the gateway are ignored; unreachable devices of
        // other providers are still built.
        if ("BLELight".equals(gatewareDevice.getProvider())) {
            if (!gatewareDevice.isReachable()) {
                return null;
            }
        }
        String uuid = DeviceScanner.getRefactorUuid(gatewareDevice);
        // A known device with the same refactored uuid is updated in place instead of being
        // replaced.
        Device device = DeviceManager.getInstance().getDeviceByUUID(uuid);

        if (device != null) {
            if(DeviceUtils.isMeshDevice(device)) {
                device.friendlyName = DeviceScanner.getInstance().getHomeMeshNetworkName();
            }
            else {
                device.friendlyName = gatewareDevice.getName();
            }
            device.linkedByGatewareScan = gatewareDevice.isReachable();
            device.alternativeConnectionType = EConnectionType.GATEWARE;
            DeviceManager.getInstance().addGatewareDevice(device, gatewareDevice);
            // A live local link keeps BLE as the transport. Otherwise GATEWARE is chosen only if
            // the gateway reaches the device; if it does not, the type is left unchanged.
            if(device.getLinkedByScan()||device.getLinkedByMesh()){
                device.setConnectionType(EConnectionType.BLE);
            }
            else if(gatewareDevice.isReachable()){
                device.setConnectionType(EConnectionType.GATEWARE);
            }
            // Only bridges get their model name recomputed; other known devices keep theirs.
            if (gatewareDevice instanceof BridgeDevice) {
                device.modelName = getModelNameFromGWDevice(gatewareDevice);
            }
            return device;
        }

        // if not in the list of devices, create a new Device
        if (gatewareDevice instanceof ActuatorDevice || gatewareDevice.getProvider().equals("L4HActuator")
                || gatewareDevice.getProvider().equals("L4HDIO1")) {
            device = DeviceDescriptor.getNewDeviceFromModelName(getModelNameFromGWDevice(gatewareDevice));

            if (device == null) {
                Log.e("Device", "getGatewareDevice() ERROR unknown Actuator Device");
                return null;
            }
        } else if (gatewareDevice instanceof SensorDevice) {
            device = DeviceDescriptor.getNewDeviceFromModelName(getModelNameFromGWDevice(gatewareDevice));

            if (device == null) {
                Log.e("Device", "getGatewareDevice() ERROR unknown Sensor Device");
                return null;
            }
            ((BluefiDevice) device).setIsTransient(true);
            device.setBatteryLevel(((SensorDevice) gatewareDevice).getBatteryLevel());
        } else {
            // Any other gateway device becomes a plain Device; when no descriptor matches, its
            // properties and controller come from the model-name switches.
            device = new Device();
            device.modelName = getModelNameFromGWDevice(gatewareDevice);

        }

        device.uuid = DeviceScanner.getRefactorUuid(gatewareDevice);
        device.linkedByGatewareScan = gatewareDevice.isReachable();
        if(DeviceUtils.isMeshDevice(device)) {
            device.friendlyName = DeviceScanner.getInstance().getHomeMeshNetworkName();
        }
        else {
            device.friendlyName = gatewareDevice.getName();
        }
        device.alternativeConnectionType = EConnectionType.GATEWARE;
        // Resolved after the model name is final, so the descriptor matches the name just
        // assigned.
        device.deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(device.modelName);
        DeviceManager.getInstance().addGatewareDevice(device, gatewareDevice);


        // Unless the factory already marked a local link, a new device starts on GATEWARE even
        // when the gateway cannot reach it; isValid then depends on linkedByGatewareScan.
        if(device.getLinkedByScan()||device.getLinkedByMesh()){
            device.setConnectionType(EConnectionType.BLE);
        }
        else{
            device.setConnectionType(EConnectionType.GATEWARE);
        }

        return device;
    }

    /**
     * On GATEWARE any of the three links counts. On other types a local link counts only with a
     * known hardware or host address, and the gateway link is the fallback only when the
     * alternative type is GATEWARE. Example: BLE type, null addresses, alternative GATEWARE and
     * gateway link up give true; the same with a null alternative gives false.
     */
    public boolean isValid() {
        boolean valid = false;
        if(connectionType == EConnectionType.GATEWARE){
            if (linkedByScan||(isMeshOrZigbee() && linkedByMesh) || linkedByGatewareScan) {
                valid = true;
            }
        }
        else {
            if ((hardwareAddress != null) || (hostAddress != null)) {
                if (linkedByScan||(isMeshOrZigbee() && linkedByMesh)) {
                    valid = true;
                }
            }

            if (!valid && getAlternativeConnectionType() == EConnectionType.GATEWARE) {
                valid = (linkedByGatewareScan);
            }
        }
        return valid;
    }

    /**
     * Check whether or not you can communicate with this appliance.
     * This method mirrors isValid().
     *
     * @return true if the user can use or control this appliance, which does not necessarily mean that the appliance is
     * switched on.
     */
    public boolean isControllable() {
        return isValid();
    }

    /**
     * Counts only the local scan link, and only when an address is known; mesh and gateway links
     * are ignored, and checkScanned relies on this to decide whether an expiry applies.
     */
    public boolean isScanned() {
        boolean scanned = false;
        if ((hardwareAddress != null) || (hostAddress != null)) {
            scanned = (linkedByScan);
        }

        return scanned;
    }

    public boolean getLinkedByScan() {
        return linkedByScan;
    }

    public boolean getLinkedByMesh() {
        return linkedByMesh;
    }

    public boolean isConnectionClosedByUser() {
        return connectionClosedByUser;
    }

    public void setConnectionClosedByUser(boolean connectionClosedByUser) {
        this.connectionClosedByUser = connectionClosedByUser;

    }

    /**
     * True pushes the expiry 15 s forward; false re-derives the transport. Both cases broadcast,
     * even when the value is unchanged.
     */
    public void setLinkedByScan(boolean scanned) {
        this.linkedByScan = scanned;
        if (scanned) {
            expirationTime = System.currentTimeMillis() + 15000;//15 seconds
        } else {
            this.updateConnectionType();
        }
        notifyChange(this);
    }

    /**
     * Broadcasts only when the value changes and, unlike setLinkedByMesh, does not re-derive the
     * connection type.
     */
    public void setGatewareDeviceScanned(boolean scanned) {
        boolean change = false;

        if (linkedByGatewareScan != scanned) {
            change = true;
        }

        linkedByGatewareScan = scanned;

        if (change) {
            notifyChange(this);
        }
    }

    /**
     * Linked by mesh is true for mesh device
     * Only mesh device will call this to update their linked status
     *
     * @param scanned
     */
    public void setLinkedByMesh(boolean scanned) {
        // Devices that are neither mesh nor Zigbee ignore the call entirely.
        if (this.isMeshOrZigbee()) {
            boolean change = false;
            if (linkedByMesh != scanned) {
                change = true;
            }
            linkedByMesh = scanned;

            // Re-derived even when the flag is unchanged; setConnectionType broadcasts on its own
            // if the type changes.
            updateConnectionType();

            if (change) {
                notifyChange(this);
            }
        }
    }

    /**
     * A live local link wins, otherwise the alternative applies, and with neither the type is
     * kept. Example: scan link lost, mesh link false and alternative GATEWARE move the device from
     * BLE to GATEWARE.
     */
    protected void updateConnectionType() {
        if (linkedByScan || linkedByMesh) {
            setConnectionType(EConnectionType.BLE);
        } else if (alternativeConnectionType != null) {
            setConnectionType(alternativeConnectionType);
        }
    }

    public EConnectionType getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(EConnectionType connectionType) {
        // The broadcast is sent before the field is assigned, and only when the value differs.
        if (this.connectionType != connectionType) {
            notifyChange(this);
        }
        this.connectionType = connectionType;
    }

    /**
     * Called for each advertisement: it refreshes the link and the expiry, and moves a device
     * currently on WIFI or GATEWARE back to its descriptor-based type, which needs a non-null
     * modelName.
     */
    public void scanned() {
        setLinkedByScan(true);
        if ((getConnectionType()==EConnectionType.WIFI) || getConnectionType() == EConnectionType.GATEWARE) {
            initConnectionType();
            notifyChange(this);
        }
        //start the expire timer task if not already started
        if (DeviceManager.getInstance().getScanDeviceTimer(this.uuid) == null && getConnectionType() != EConnectionType.WIFI && getConnectionType() != EConnectionType.B) {
            startTimer();
        }
    }

    /**
     * Runs the check once a second after a one-second delay. The task looks the device up by uuid
     * each time, so the check runs on the instance DeviceManager holds, which may not be this one.
     * While the uuid is unknown the task does nothing but keeps running. The Timer is registered
     * under the uuid so cancelScanCheck can stop it.
     */
    public void startTimer() {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                Device theDevice = DeviceManager.getInstance().getDeviceByUUID(uuid);

                if (null != theDevice) {
                    theDevice.checkScanned();
                }
            }
        };
        Timer t = new Timer();
        t.schedule(timerTask, 1000, 1000);
        DeviceManager.getInstance().putTimer(this.uuid, t);
    }

    /**
     * Called every 1000 ms until the device is invalid
     */
    private void checkScanned() {
        // Acts only when the expiry has passed and the device still counts as scanned. A
        // non-switch device with a mesh link or an active mesh connection, or a device being
        // provisioned, gets the link renewed for another 15 s; any other device takes the timeout
        // path.
        if ((expirationTime - System.currentTimeMillis() <= 0) && isScanned()) {

            if ((!DeviceUtils.isSwitch(this) && (linkedByMesh || DeviceManager.getInstance().isMeshConnectedOrConnecting(this))) || DeviceManager.getInstance().isProvisioningRunning(this)) {
                setLinkedByScan(true);
            } else {//Notify NOT_SCANNED
                onScanTimeout();
            }
        }
    }


    /**
     * Called when the connection timed out
     */
    public void onScanTimeout(){
        // Works on the instance DeviceManager holds and mirrors the change on this one, which may
        // be a separate copy.
        Device d = DeviceManager.getInstance().getDeviceByUUID(uuid);
        if(d== null) {
            Log.e(getClass().getName(),"onScanTimeout() device not found in DeviceManager : uuid = "+uuid);
            return;
        }
        if(!d.isConnectionClosedByUser()){
            d.setLinkedByScan(false);
            this.setLinkedByScan(false);
        }
        // The fields are set directly, so setConnectionType sends no broadcast here; the single
        // broadcast at the end covers the change.
        if(d.alternativeConnectionType!=null) {
            this.connectionType = alternativeConnectionType;
            d.connectionType = d.alternativeConnectionType;
        }
        d.mController = null;
        mController = null;
        // The timer is stopped before scanned() runs, so scanned() finds no timer for the uuid and
        // starts a fresh one.
        d.cancelScanCheck();
        if(d.isConnectionClosedByUser()){
            d.scanned();
            d.setConnectionClosedByUser(false);
        }
        d.notifyChange(d);
    }

    /**
     * Cancel the scan check task
     */
    public void cancelScanCheck() {
        Timer timerTask = DeviceManager.getInstance().getScanDeviceTimer(uuid);
        if (timerTask != null) {
            timerTask.cancel();
            DeviceManager.getInstance().removeScanDeviceTimer(uuid);
        }
    }


    /**
     * Broadcast the change of the given device locally
     */
    public void notifyChange(Device device) {
        // The action is the application context's class name, so receivers must register with
        // LocalBroadcastManager for that same string; the device travels under KEY_DEVICE.
        Context context = SingletonApplication.INSTANCE.getApplicationContext();

        Intent intent = new Intent(context.getClass().getName());
        intent.putExtra(Device.KEY_DEVICE, device);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Determines whether this device can be considered a light.
     *
     * @return true if the device has light properties, whether or not the properties support changing.
     */
    public boolean isLight() {
        // Any one of the four light properties is enough.
        ArrayList<String> properties = getProperties();
        if (properties.contains("white_brightness") || properties.contains("white_temperature") || properties.contains("color_brightness")
                || properties.contains("color")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Determines whether this device can be considered a light with colors.
     *
     * @return true if the device has light  properties and supports color.
     */
    public boolean isColorLight() {
        ArrayList<String> properties = getProperties();
        if (properties.contains("color")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Determines whether this device can be considered a light with white that can take variables temperature.
     *
     * @return true if the device has light  properties and supports white temperature.
     */
    public boolean isWhiteTemperatureVariable() {
        ArrayList<String> properties = getProperties();
        return properties.contains("white_temperature");
    }

    public boolean isPlug() {
        // Any one of the four listed plug properties is enough.
        ArrayList<String> properties = getProperties();
        if (properties.contains("plug_power_control") || properties.contains("plidge_power_consumption")
                || properties.contains("plug_mesh_schedule") || properties.contains("plug_schedule")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses the descriptor's list when a descriptor exists, otherwise the cached hard-coded list
     * for the model name.
     */
    public ArrayList<String> getProperties() {
        if(this.deviceDescriptor!= null ){
            return deviceDescriptor.getProperties();
        }else {
            return getStaticProperties();
        }
    }

    /**
     * A switch on a null modelName throws NullPointerException. Unknown model names get an empty
     * list, which is cached like any other.
     */
    private ArrayList<String> getStaticProperties() {

        if (mStaticProperties == null) {
            ArrayList<String> properties = new ArrayList<String>();

            switch (modelName) {
                case "ELK_BLE":
                case "RGB1024":
                    properties.add("power_state");
                    properties.add("white_brightness");
                    properties.add("white_temperature");
                    properties.add("color_brightness");
                    properties.add("color");
                    break;
                case "AL-Bc7":
                    properties.add("power_state");
                    properties.add("timer_on_delay");
                    properties.add("timer_off_delay");
                    properties.add("timer_on_fade_duration");
                    properties.add("timer_off_fade_duration");
                    properties.add("light_mode");
                    properties.add("white_brightness");
                    properties.add("white_temperature");
                    properties.add("color_brightness");
                    properties.add("color");
                    properties.add("color_sequence_colors");
                    properties.add("color_sequence_color_duration");
                    properties.add("color_sequence_fade_duration");
                    properties.add("fan_speed");
                    properties.add("fan_timer_on_delay");
                    properties.add("fan_timer_off_delay");
                    properties.add("set_disco_mode");
                    break;
                case "SCH-D":
                    properties.add("switch_group_1");
                    properties.add("switch_preset_1");
                    properties.add("switch_command");
                    properties.add("mesh_groups");
                    break;
                case "SMS-M":
                    properties.add("switch_group_1");
                    properties.add("switch_group_2");
                    properties.add("switch_preset_1");
                    properties.add("switch_preset_2");
                    properties.add("switch_preset_3");
                    properties.add("switch_preset_4");
                    properties.add("switch_preset_5");
                    properties.add("switch_preset_6");
                    properties.add("switch_preset_7");
                    properties.add("switch_binding");
                    properties.add("switch_command");
                    properties.add("mesh_groups");
                    break;
                /*
                 * Special case for StriimLight Color
                 */
                case "StriimLIGHT Color":
                    properties.add("power_state");
                    properties.add("timer_on_delay");
                    properties.add("timer_off_delay");
                    properties.add("light_mode");
                    properties.add("white_brightness");
                    properties.add("white_temperature");
                    properties.add("color_brightness");
                    properties.add("color");
                    properties.add("color_sequence_colors");
                    properties.add("color_sequence_fade_duration");

                    properties.add("set_disco_mode");
                    break;
                /*
                 * Special case for StriimLight mini Color
                 */
                case "StriimLIGHT mini Color":
                    properties.add("power_state");
                    properties.add("timer_on_delay");
                    properties.add("timer_off_delay");
                    properties.add("light_mode");
                    properties.add("white_brightness");
                    properties.add("color_brightness");
                    properties.add("color");
                    properties.add("color_sequence_colors");
                    properties.add("color_sequence_fade_duration");
                    properties.add("set_disco_mode");
                    break;
                case "GENLm": {
                    properties.add("power_state");
                    properties.add("light_mode");
                    properties.add("white_brightness");
                    properties.add("white_temperature");
                    properties.add("color_brightness");
                    properties.add("color");
                    properties.add("color_sequence_colors");
                    properties.add("color_sequence_preset");
                    properties.add("color_sequence_color_duration");
                    properties.add("color_sequence_fade_duration");
                    properties.add("time");
                    properties.add("alarms");
                    properties.add("timer");
                    properties.add("nightlight");
                    properties.add("dawn_simulator");
                    properties.add("presence_simulator");
                    properties.add("program");
                    properties.add("scenes");
                    properties.add("mesh_network");
                    properties.add("mesh_groups");
                    properties.add("mesh_address");
                    properties.add("rescue_pebble");
                    properties.add("mesh_ota");
                    properties.add("set_disco_mode");
                    properties.add("set_candle_mode");
                    properties.add("color_current sequence_sequence_id");
                    properties.add("power_loss_recovery");
                    break;
                }
                case "SML_c9":
                case "SML_c13":
                case "KSL_c362":
                case "SSL_c362":
                    properties.add("power_state");
                    properties.add("timer_on_delay");
                    properties.add("timer_off_delay");
                    properties.add("timer_on_fade_duration");
                    properties.add("timer_off_fade_duration");
                    properties.add("light_mode");
                    properties.add("white_brightness");
                    properties.add("white_temperature");
                    properties.add("color_brightness");
                    properties.add("color");
                    properties.add("color_sequence_colors");
                    properties.add("color_sequence_color_duration");
                    properties.add("color_sequence_fade_duration");
                    properties.add("set_disco_mode");
                    break;
                case "SML-c4-GU10":
                case "SML-c4-GU53":
                    properties.add("power_state");
                    properties.add("timer_on_delay");
                    properties.add("timer_off_delay");
                    properties.add("timer_on_fade_duration");
                    properties.add("timer_off_fade_duration");
                    properties.add("light_mode");
                    properties.add("white_brightness");
                    properties.add("color_brightness");
                    properties.add("color");
                    properties.add("color_sequence_colors");
                    properties.add("color_sequence_color_duration");
                    properties.add("color_sequence_fade_duration");
                    properties.add("set_disco_mode");
                    break;
                case "SML-CU40":
                case "SML-SP40":
                    properties.add("power_state");
                    properties.add("timer_on_delay");
                    properties.add("timer_off_delay");
                    properties.add("timer_on_fade_duration");
                    properties.add("timer_off_fade_duration");
                    properties.add("color_brightness");
                    properties.add("color");
                    properties.add("color_sequence_colors");
                    properties.add("color_sequence_color_duration");
                    properties.add("color_sequence_fade_duration");
                    properties.add("battery_level");
                    properties.add("set_disco_mode");
                    break;
                case "SML_w7":
                case "SML_w9":
                case "SML_w13":
                case "SML-w4-GU10":
                case "SML-w4-GU53":
                case "SML-w6-GU10":
                    properties.add("power_state");
                    properties.add("timer_on_delay");
                    properties.add("timer_off_delay");
                    properties.add("timer_on_fade_duration");
                    properties.add("timer_off_fade_duration");
                    properties.add("white_brightness");
                    properties.add("white_temperature");
                    properties.add("set_disco_mode");
                    break;
                case "SML-w7":
                case "SimpleBLEPeripheral":
                    properties.add("power_state");
                    properties.add("timer_on_delay");
                    properties.add("timer_off_delay");
                    properties.add("white_brightness");
                    properties.add("white_temperature");
                    properties.add("set_disco_mode");
                    break;
                case "AWOXPLUG":
                case "KSMP-B16-FR":
                case "SMP-B16-FR":
                case "SMP-B16-GR":
                case "VEMITER":
                case "SMP-B13-UK":
                    properties.add("friendly_name");
                    properties.add("power_state");
                    properties.add("power_consumption");
                    properties.add("power_consumption_mesh");
                    properties.add("power_consumption_history_mesh");
                    properties.add("power_consumption_hourly");
                    properties.add("power_consumption_daily");
                    properties.add("time");
                    properties.add("plug_schedule");
                    properties.add("plug_led");
                    properties.add("revogi_update");
                    properties.add("revogi_read");
                    properties.add("revogi_pre_post_update");
                    properties.add("revogi_factory_reset");
                    break;
                case "HueWhite":
                case "HueColor":
                case "LightifyWhite":
                case "LightifyColor":
                case "SLW10":
                case "SLCW13":
                    // The gateway device for this uuid must implement ILightDevice, or the cast
                    // throws. When no such device is found the list stays empty, and that empty
                    // list is cached, so later calls do not retry.
                    ILightDevice gatewareDevice = (ILightDevice) DeviceScanner.getInstance().getGatewareDevicesByKey(uuid);
                    if (gatewareDevice != null) {
                        properties.add("power_state");
                        if (modelName.equals("SLW10") || modelName.equals("SLCW13")) {
                            properties.add("legacy_wifi_product");
                        }

                        // Example: an RGB and temperature capable model other than SLW10 and
                        // SLCW13 gets power_state, color, color_brightness, white_temperature,
                        // white_brightness, light_mode and set_disco_mode, in that order.
                        if (gatewareDevice.supportColorRGB()) {
                            properties.add("color");
                            properties.add("color_brightness");
                            // only the SLCW13 exposes color animations
                            if (modelName.equals("SLCW13") && gatewareDevice.supportColorAnimation()) {
                                properties.add("color_sequence_colors");
                                properties.add("color_sequence_color_duration");
                                properties.add("color_sequence_fade_duration");
                            }
                        } else {
                            properties.add("white_brightness");
                        }
                        if (gatewareDevice.supportTemperature()) {
                            properties.add("white_temperature");
                            // Temperature needs a white brightness control, which RGB lights did
                            // not get in the branch above.
                            if (!properties.contains("white_brightness")) {
                                properties.add("white_brightness");
                            }
                        }
                        if (gatewareDevice.supportColorRGB() && gatewareDevice.supportTemperature()) {
                            properties.add("light_mode");
                        }

                        properties.add("set_disco_mode");
                    }
                    break;
                default:
                    break;
            }
            mStaticProperties = properties;
        }
        return this.mStaticProperties;
    }

    /**
     * Stores the new controller in mController before returning it. Without a descriptor, a null
     * modelName throws NullPointerException, and an unknown one logs and returns null while
     * leaving any earlier controller in mController.
     */
    public DeviceController openController() throws UnsupportedOperationException {
        if(this.deviceDescriptor!= null ){
            mController = deviceDescriptor.openController(this);
            return mController;
        }else {
            switch (modelName) {
                case "ELK_BLE":
                case "RGB1024":
                    mController = new EccoStripLedController(this);
                    break;
                case "SML_c9":
                case "SML_c13":
                case "KSL_c362":
                case "SSL_c362":
                case "SML_w7":
                case "SML_w9":
                case "SML_w13":
                case "SML-c4-GU10":
                case "SML-c4-GU53":
                case "SML-w4-GU10":
                case "SML-w4-GU53":
                case "SML-w6-GU10":
                case "SML-CU40":
                case "SML-SP40":
                case "AL-Bc7":
                    mController = new AwoxSmartLightController(this);
                    break;
                case "SML-w7":
                case "SimpleBLEPeripheral":
                    mController = new LedeSmartLightController(this);
                    break;
                case "AWOXPLUG":
                case "KSMP-B16-FR":
                case "SMP-B16-FR":
                case "SMP-B16-GR":
                case "VEMITER":
                case "SMP-B13-UK":
                    mController = new RevogiSmartPlugController(this);
                    break;
                case "SCH-D":
                case "SMS-M":
                    mController = new AwoxSmartSwitchController(this);
                    break;
                case "StriimLIGHT Color":
                case "StriimLIGHT mini Color":
                    mController = new AwoxStriimLightController(this);
                    break;
                case "GENLm":
                    mController = new MeshController(this);
                    break;
                case "LightifyWhite":
                case "LightifyColor":
                case "HueColor":
                case "HueWhite":
                case "LightifyBridge":
                case "HueBridge":
                case "SLW10":
                case "SLCW13":
                    mController = new GatewareController(this);
                    break;
                default:
                    Log.e(this, "openController() ERROR unknown device %s", modelName);
                    return null;
            }
        }
        return mController;
    }


    /**
     * super.clone copies fields shallowly, so scanRecord, productId, the switch sets, the
     * controller and the property cache are shared with the original. Because Device implements
     * Cloneable, the catch branch is not reached; if it were, it would rebuild the device through
     * the database constructor.
     */
    public Device clone() {

        Device clonedTheDevice;

        try {
            clonedTheDevice = (Device) super.clone();
        } catch (CloneNotSupportedException e) {
            clonedTheDevice = new Device(uuid, friendlyName, modelName, hardwareAddress, hostAddress, rssi, scanRecord, productId, meshId, linkedByScan, linkedByMesh, linkedByGatewareScan);
        }

        return clonedTheDevice;
    }

    /**
     * Clears bit 4 of the first byte, as ByteUtils.setBitInByte numbers bits, directly in the
     * caller's array before the lookup. A null or unmatched id yields "GENLm".
     */
    public static String getModelNameFromProductId(byte[] productId) {

        if (null != productId) {
            productId[0] = ByteUtils.setBitInByte(productId[0], 4, false);
        }

        DeviceDescriptor deviceDescriptor = DeviceDescriptor.getDeviceDescriptorByProductId(productId);

        if (null != deviceDescriptor) {
            return deviceDescriptor.getModelName();
        } else {
            return "GENLm";
        }
    }

    /**
     * Sets a descriptor-based default first: GATEWARE for models that need internet access and are
     * not Bluefi, BLE otherwise. The switch then overrides it for the listed models regardless of
     * the descriptor, and throws NullPointerException on a null modelName.
     */
    protected void initConnectionType(){
        if(deviceDescriptor!= null &&(deviceDescriptor.doRequireInternetAccess && !deviceDescriptor.isBluefiDevice)) {
            connectionType = EConnectionType.GATEWARE;
        }
        else{
            connectionType = EConnectionType.BLE;
        }

        switch (modelName) {
            case "StriimLIGHT Color":
            case "StriimLIGHT mini Color":
                connectionType = EConnectionType.B;
                break;
            case "HueWhite":
            case "HueColor":
            case "LightifyWhite":
            case "LightifyColor":
            case "HueBridge":
            case "LightifyBridge":
            case "SLW10":
            case "SLCW13":
                connectionType = EConnectionType.GATEWARE;
                break;
            default:
                break;
        }
    }

    /**
     * Identity is the uuid alone, matching hashCode, so two devices with null uuids are equal. A
     * device whose uuid changes through setUuid while it sits in a HashSet stays filed under its
     * old hash.
     */
    @Override
    public boolean equals(Object other) {

        if (this == other) {
            return true;
        }

        if (!(other instanceof Device)) {
            return false;
        }

        Device device = (Device) other;

        return uuid == null ? device.uuid == null : uuid.equals(device.uuid);
    }

    @Override
    public int hashCode() {

        // Example: a uuid with hash h gives 31 * 17 + h = 527 + h; a null uuid gives 527.
        final int prime = 31;
        int result = 17;
        result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
        return result;
    }

    /**
     * Get battery level in percent
     *
     * @return battery level in %
     */
    public int getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * Set battery level in percent
     *
     * @param batteryLevel in %
     */
    public void setBatteryLevel(int batteryLevel) {
        // Any call, even with 0, marks the device as having a battery.
        this.batteryLevel = batteryLevel;
        this.batteryOnDevice = true;
    }

    public boolean isBatteryOnDevice() {
        return batteryOnDevice;
    }

    /**
     * Addresses are stored upper-case. The constructors call this before any controller exists, so
     * the refresh only happens for later changes while a Bluetooth GATT controller is open.
     */
    public void setHardwareAddress(String hardwareAddress) {
        this.hardwareAddress = hardwareAddress;
        if (hardwareAddress != null) {
            this.hardwareAddress = hardwareAddress.toUpperCase();
        }

        if (mController instanceof BluetoothGattController) {
            ((BluetoothGattController)mController).updateBluetoothDevice();
        }
    }

    public String getHardwareAddress() {
        return hardwareAddress;
    }

    public DeviceDescriptor getDeviceDescriptor() {
        return deviceDescriptor;
    }

    /**
     * Only the descriptor follows the new name; productId, connectionType and the cached static
     * properties keep their earlier values.
     */
    public void setModelName(String modelName) {
        this.modelName = modelName;
        deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(modelName);
    }

    public boolean isBluefiDevice() {
        return deviceDescriptor != null && deviceDescriptor.isBluefiDevice;
    }

    public boolean isWifiESPDevice() {
        return deviceDescriptor != null && deviceDescriptor.isWifiESPDevice;
    }

    public boolean isWifiDevice(){
        return deviceDescriptor != null && (deviceDescriptor.isBluefiDevice || deviceDescriptor.isWifiESPDevice);
    }
    public boolean isBluefiBridgeDevice() {
        return deviceDescriptor != null && deviceDescriptor.isBluefiBridge;
    }

    public boolean isSensor() {
        return deviceDescriptor != null && deviceDescriptor.isSensor;
    }

     /**
     * Determines whether the device is a remote-control.
     *
     * @return true if the device can theoretically influence other devices wirelessly. This includes sensors and remote-controls.
     */
    public boolean isSwitch() {
        return isRCU() || isSensor();
    }

    public boolean isActuator() {
        return deviceDescriptor != null && deviceDescriptor.isActuator;
    }

    public boolean isDIO1Device() {
        return deviceDescriptor != null && deviceDescriptor.isDIO1Device;
    }

    public boolean isMockDiO1Device() {
        return deviceDescriptor != null && deviceDescriptor.isMockDiO1Device;
    }

    public boolean isDIOWifiBridge() {
        return deviceDescriptor != null && deviceDescriptor.isDIO1WifiBridge;
    }

    /**
     * Mesh devices count as controllable through the gateway even without the descriptor flag.
     */
    public boolean isGatewareControllable() {

        boolean isGwControllable = deviceDescriptor != null && deviceDescriptor.isGatewareDevice;
        if(DeviceUtils.isMeshDevice(this))
            return true;
        return isGwControllable;
    }

    /**
     * Returns -1 when the model has no fixed white temperature; when a descriptor is present, it
     * alone decides.
     */
    public int getFixedWhiteTemperature() {
        if (deviceDescriptor != null) {
            return deviceDescriptor.getFixedWhiteTemperature();
        } else {
            switch (modelName) {
                case "StriimLIGHT mini Color":
                case "SML-c4-GU10":
                case "SML-c4-GU53":
                case "SLW10":
                case "HueWhite":
                    return 100;
                default:
                    return -1;
            }
        }
    }

    public String toString() {

        return modelName + " " + (this.getBleAddress() != null ? this.getBleAddress() : "");
    }

    public String getBleAddress() {
        return hardwareAddress;
    }

    public String getUUID(){
        return uuid;
    }

    public void setUuid(String uuid){
        this.uuid = uuid;
    }

    public DeviceController getController() {
        return mController;
    }

    public void setDeviceDescriptor(DeviceDescriptor deviceDescriptor) {
        this.deviceDescriptor = deviceDescriptor;
    }

    public void setmController(DeviceController mController) {
        this.mController = mController;
    }

    public EConnectionType getAlternativeConnectionType() {
        return alternativeConnectionType;
    }

    /**
     * Takes effect at the next updateConnectionType or timeout; setting it sends no broadcast.
     */
    public void setAlternativeConnectionType(EConnectionType alternativeConnectionType) {
        this.alternativeConnectionType = alternativeConnectionType;
    }

    public boolean getIsLinkedByGatewareScan() {
        return linkedByGatewareScan;
    }
    /**
     * Sets the flag without broadcasting or re-deriving the connection type, unlike
     * setGatewareDeviceScanned.
     */
    public void setIsLinkedByGatewareScan(boolean linkedByGatewareScan) {
        this.linkedByGatewareScan = linkedByGatewareScan;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getRssi() {
        return this.rssi;
    }

    /**
     * True only when the gateway link is the way in: Bluetooth is off, or the device is valid with
     * neither local link, and the gateway link is up on a mesh or Wi-Fi device. Example: Bluetooth
     * on, a mesh device reached only through the gateway and type GATEWARE give true; once
     * linkedByMesh is set again it gives false.
     */
    public boolean isCloudVisible(){
       return (!(DeviceScanner.getInstance().isBluetoothOn()) || (isValid() && !getLinkedByMesh() && !getLinkedByScan())) &&
               ((this.getIsLinkedByGatewareScan() && DeviceUtils.isMeshDevice(this)) ||  (this.getIsLinkedByGatewareScan() && this.isWifiDevice()));
    }

    public boolean isMeshEntryPoint() {
        return isMeshEntryPoint;
    }

    public boolean isZigbeeMeshEntryPoint() {
        return isZigbeeMeshEntryPoint;
    }
    public boolean isRCU() {
        return DeviceUtils.isRCUDevice(this);
    }

    public void setMeshEntryPoint(boolean isMeshEntryPoint) {
        this.isMeshEntryPoint = isMeshEntryPoint;
    }

    public void setIsZigbeeMeshEntryPoint(boolean isZigbeeMeshEntryPoint) {
        this.isZigbeeMeshEntryPoint = isZigbeeMeshEntryPoint;
    }
    /**
     * Unlike isValid, ignores the connection type, the host address and the gateway link.
     */
    public boolean isBLEValid() {
        boolean valid;
        if (getBleAddress() != null) {
            // A known BLE address counts only while the device is linked by scan or, for a mesh
            // or Zigbee device, by mesh.
            valid = linkedByScan || (isMeshOrZigbee() && linkedByMesh);
        }else {
            valid = false;
        }

        return valid;
    }
    /**
     * Either name counts as unpaired; null gives false.
     */
    public static boolean isMeshDeviceUnpaired(String modelName) {
        return "unpaired".equals(modelName) ||
                "awbridge".equals(modelName);
    }

    /**
     * Defaults to true for models without a descriptor.
     */
    public boolean canBeResetFromApp() {
        return this.deviceDescriptor != null? this.deviceDescriptor.canBeResetFromApp():true;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setMasterDevice(Device master){
        this.masterDevice = master;
    }

    /**
     * Each link setter may broadcast, and setLinkedByMesh has no effect on devices that are
     * neither mesh nor Zigbee. The entry-point flags are cleared without a broadcast.
     */
    public void resetBLELink() {
        setLinkedByScan(false);
        setLinkedByMesh(false);
        this.isMeshEntryPoint = false;
        this.isZigbeeMeshEntryPoint = false;
    }

    /**
     * isDIO1Device and isWifiDevice are true only with a descriptor, so getDeviceDescriptor is
     * non-null in the first branch. For mesh devices with BLE mesh active, the firmware checked is
     * that of the device behind the connected controller, which must then exist.
     */
    public boolean isScheduleSupported() {
        if (isDIO1Device() || isWifiDevice()){
            return getDeviceDescriptor().isScheduleSupported();
        }
        else if (isMesh()) {
            return DeviceManager.getInstance().isBLEMeshActivated() ?
                    isMeshFirmwareSupportingSchedules(DeviceManager.getInstance().getConnectedController().getDevice()) : isMeshFirmwareSupportingSchedules(this);
        }
        return false;
    }

    /**
     * Example: "1.3" and "2.0" pass, "1.2" fails, and a null advertised version gives false.
     * Non-numeric parts throw NumberFormatException, and a bare "1" throws
     * ArrayIndexOutOfBoundsException because the minor part is then read.
     */
    public boolean isMeshFirmwareSupportingSchedules(Device device) {
        boolean result = false;
        String deviceFirmwareVersion = DeviceUtils.getFirmwareVersionAdvertised(device);
        if (deviceFirmwareVersion != null) {
            String[] firmwareVersionSplit = deviceFirmwareVersion.split("\\.");
            if (Integer.parseInt(firmwareVersionSplit[0]) > 1 || (Integer.parseInt(firmwareVersionSplit[0]) == 1 && Integer.parseInt(firmwareVersionSplit[1]) >= 3)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * The mesh name is pushed to a connected controller only when the name changes or was unset;
     * the field is assigned in every case.
     */
    public void setFriendlyName(String friendlyName) {
        if ((this.friendlyName == null) || !(this.friendlyName).equals(friendlyName)) {
            DeviceController connectedController = DeviceManager.getInstance().getController(this, true);

            if (connectedController != null){
                connectedController.setMeshName(friendlyName);
                Log.i(this, "setFriendlyName() friendly name of " + this + " has changed from: " + this.friendlyName + " to: " + friendlyName);
            }
        }
        this.friendlyName = friendlyName;
    }

    /**
     * Without a descriptor, only "GENLm" counts as mesh.
     */
    public boolean isMesh() {
        if (deviceDescriptor != null) {
            return deviceDescriptor.isMeshDevice;
        } else {
            return "GENLm".equals(modelName);
        }
    }

    public boolean isMeshOrZigbee(){
        return isMesh() || isZigbeeMesh();
    }

    /**
     * With a descriptor, remotes and sensors are excluded; without one, it falls back to the same
     * model-name test as isMesh.
     */
    public boolean isMeshLightOrPlug() {
        if (deviceDescriptor != null) {
            return deviceDescriptor.isMeshDevice && !deviceDescriptor.isRCU && !deviceDescriptor.isSensor;
        } else {
            return "GENLm".equals(modelName);
        }

    }

    public boolean isZigbeeMesh() {
        if (deviceDescriptor != null) {
            return deviceDescriptor.isZigbeeMeshDevice;
        } else {
            return false;
        }
    }

    /**
     * Needs a Zigbee mesh descriptor and a provisioning state, stored by setZigbeeProvisionState
     * or read from the parcel, equal to 96.
     */
    public boolean isZigbeeMeshable() {
        return isZigbeeMesh() && zigbeeProvisionState == 96;
    }


    /**
     * Without an RCU descriptor, falls back to two model names; a null modelName then throws
     * NullPointerException.
     */
    public boolean isController(){
        if (deviceDescriptor != null && deviceDescriptor.isRCU()){
            return true;
        }else
            return modelName.equals("SMS-M") || modelName.equals("SCH-D");
    }

    /**
     * -1 means no icon, both without a descriptor and when its resource id is 0.
     */
    public int getIcon() {
        if(deviceDescriptor!=null && deviceDescriptor.getIconResource() !=0){
            return deviceDescriptor.getIconResource();
        }
        return -1;
    }

    public void copySensibleFields(Device other) {

    }

    /**
     * Falls back to this device, so callers always get a non-null device.
     */
    public Device getMasterDevice() {
        return masterDevice != null? masterDevice:this;
    }

    /**
     * Returns an empty string without a descriptor; otherwise the name is resolved through the
     * application context.
     */
    public String getCommercialName() {
        String commercialName = "";
        if (deviceDescriptor != null) {
            Context context = SingletonApplication.INSTANCE.getApplicationContext();
            commercialName = deviceDescriptor.getCommercialName(context);
        }

        return commercialName;
    }

    public void setMeshId(short meshId) {
        this.meshId = meshId;
    }

    public byte getZigbeeProvisionState() {
        return zigbeeProvisionState;
    }

    public void setZigbeeProvisionState(byte zigbeeProvisionState) {
        this.zigbeeProvisionState = zigbeeProvisionState;
    }

    public boolean isInUserDatabase() {
        return isInUserDatabase;
    }

    public void setInUserDatabase(boolean value) {
        this.isInUserDatabase = value;
    }
}
