/*
 * A Device identified by a BLE address that also relies on a companion shadow device, looked up in
 * DeviceManager under its uuid plus "_telink". Mesh-link state is read from that shadow, and BLE
 * resets and the user-database flag are pushed to it. Validity, controllability and cloud
 * visibility are derived from the scan, mesh and gateway-scan link flags together with
 * isTransient. Parcel data extends the superclass's with the BLE address and the transient flag.
 */
package com.melmelio.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.util.DeviceUtils;

public class BluefiDevice extends Device {

    /**
     * When true the device counts as valid and controllable whatever the link flags say; it
     * survives parcelling.
     */
    private boolean isTransient = false;
    private String bleAddress;

    public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
        @Override
        public BluefiDevice createFromParcel(Parcel in) {
            return new BluefiDevice(in);
        }

        @Override
        public BluefiDevice[] newArray(int size) {
            return new BluefiDevice[size];
        }
    };

    public BluefiDevice() {
    }

    /**
     * Reads the superclass fields first, then the BLE address and the transient byte, the exact
     * order writeToParcel writes them; changing one side alone corrupts unparcelling.
     */
    public BluefiDevice(Parcel in) {
        super(in);
        bleAddress = in.readString();
        isTransient = (in.readByte() != 0);
    }

    public BluefiDevice(String uuid) {
        super(uuid);
    }

    public BluefiDevice(String uuid, String friendlyName) {
        super(uuid, friendlyName);
    }

    public BluefiDevice(String uuid, String friendlyName, String modelName) {
        super(uuid, friendlyName, modelName);
    }

    public BluefiDevice(String uuid, String friendlyName, String modelName, String hardwareAddress, String hostAddress, int rssi, byte[] scanRecord, byte[] productId, short meshId, String bleAddress) {
        super(uuid, friendlyName, modelName, hardwareAddress, hostAddress, rssi, scanRecord, productId, meshId);
        this.bleAddress = bleAddress;
    }

    @Override
    public String getHardwareAddress() {
        return bleAddress;
    }

    @Override
    public String getBleAddress() {
        return bleAddress;
    }

    public void setBleAddress(String bluefiBleAddress) {
        this.bleAddress = bluefiBleAddress;
    }

    @Override
    public void setModelName(String modelName) {
        this.modelName = modelName;
        // Refreshes the descriptor from the new model name so the two stay consistent.
        deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(this.modelName);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(bleAddress);
        dest.writeByte((byte) (isTransient ? 1 : 0));
    }

    @Override
    public boolean isValid() {
        String bluefiMeshId = getBleAddress();

        // Any known BLE address is enough; otherwise the link flags below decide, and
        // getLinkedByMesh here consults the shadow device rather than a field of this object.
        if (bluefiMeshId != null) {
            return true;
        }

        // Mesh devices only count as valid through BLE mesh when they are linked by mesh
        if (getLinkedByScan()
                || (DeviceUtils.isMeshDevice((Device) this) && getLinkedByMesh())
                || linkedByGatewareScan
                || isTransient) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isControllable() {
        // Bridge devices are controllable only through a scan or a mesh link; any device becomes
        // controllable once seen by gateway scan or marked transient.
        if (isBluefiBridgeDevice()
                && (getLinkedByScan() || (DeviceUtils.isMeshDevice((Device) this) && getLinkedByMesh()))) {
            return true;
        }

        if (linkedByGatewareScan || isTransient) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isCloudVisible() {
        // If the device has been detected by BLE, it can't be on the cloud
        if (isBluefiBridgeDevice()) {
            // For a bridge, cloud visibility needs a gateway-scan link with neither a BLE scan nor
            // a shadow mesh link; e.g. scanned plus gateway-linked gives false.
            return !getLinkedByScan() && !getLinkedByMesh() && getIsLinkedByGatewareScan();
        } else {
            return getIsLinkedByGatewareScan();
        }
    }

    public boolean isProvisioned() {
        // Assumes the controller is a BluefiController; any other controller type throws
        // ClassCastException.
        return mController != null && ((BluefiController) mController).isProvisioned();
    }

    public boolean isTransient() {
        return isTransient;
    }

    public void setIsTransient(boolean isTransient) {
        this.isTransient = isTransient;
    }

    @Override
    public void setLinkedByScan(boolean linkedByScan) {
        this.linkedByScan = linkedByScan;
        // A scan sighting sets expirationTime 15000 ms ahead of the current time.
        if (linkedByScan) expirationTime = System.currentTimeMillis() + 15000L;
        else {
            // No Bluefi advertisement detected, so for sure the device BLE address is unknown
            setBleAddress(null);
            updateConnectionType();
        }
        // Listeners are notified in both branches, after the address and connection type have been
        // updated.
        notifyChange(this);
    }

    @Override
    public boolean isScanned() {
        return linkedByScan;
    }

    @Override
    public void resetBLELink() {
        super.resetBLELink();
        // If we have lost a device in BLE mesh and it still has a Telink shadow device,
        // also reset the Telink shadow device
        Device device = DeviceManager.getInstance().getScannedDevicebyUUID(uuid + "_telink");
        if (device != null) device.resetBLELink();
    }

    //
    // When the BluefiDevice is a masking device for Telink devices, it partially uses
    // the state of its Telink shadow
    //

    @Override
    public boolean getLinkedByMesh() {
        // Returns false when no shadow is registered, so without one this device never counts as
        // mesh-linked.
        Device device = DeviceManager.getInstance().getScannedDevicebyUUID(uuid + "_telink");
        return device != null ? device.getLinkedByMesh() : false;
    }

    @Override
    public boolean getLinkedByScan() {
        return linkedByScan;
    }

    @Override
    public void setInUserDatabase(boolean inUserDatabase) {
        isInUserDatabase = inUserDatabase;
        Device device = DeviceManager.getInstance().getScannedDevicebyUUID(uuid + "_telink");
        // Mirrors the flag onto the shadow device when one exists so both stay in step.
        if (device != null) device.setInUserDatabase(inUserDatabase);
    }
}
