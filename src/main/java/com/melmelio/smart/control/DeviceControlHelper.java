/*
 * Keeps one DeviceControllerWrapper per device for a single listener. Each wrapper is created on
 * the first write to its device and reused after that. The copy-on-write list lets disconnect and
 * the lookups iterate over a snapshot while entries are added.
 */
package com.melmelio.smart.control;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.model.Device;
import com.melmelio.smart.control.common.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class assisting a parent DeviceListener by managing multiple DeviceControllers that listen on behalf of the top-level DeviceListener.
 * Each DeviceController is wrapped into a DeviceControllerWrapper that makes sure that the DeviceController is disconnected properly when it is no longer needed in order to preserve the shared resource (BLE connections).
 */
class DeviceControlHelper
{
    private static final String TAG = "DeviceControlHelper";

    private CopyOnWriteArrayList<DeviceControllerWrapper> mWrappers;

    private DeviceController.DeviceListener mListener;

    DeviceControlHelper(DeviceController.DeviceListener deviceListener) {
        mListener = deviceListener;
        mWrappers = new CopyOnWriteArrayList<>();
    }

    /**
     * Returns false when no write has created a wrapper for the device yet, or when DeviceManager
     * has no controller for it; otherwise it returns the controller's own connecting state.
     */
    boolean isConnecting(Device device) {
        DeviceControllerWrapper wrapperFound = getWrapper(device);
        if (wrapperFound == null) {
            return false;
        }

        DeviceController controller = DeviceManager.getInstance().getController(wrapperFound.getDevice(), false);
        if(controller == null) {
            Log.e(getClass().getName(), "controller is null for device " + wrapperFound.getDevice());
            return false;
        }
        return wrapperFound != null && controller.isConnecting();
    }

    /**
     * Later writes reuse the same wrapper, so its pending disconnect is cancelled and re-armed
     * rather than duplicated.
     */
    public void write(Device device, String property, Object... args) {
        DeviceControllerWrapper wrapper = getWrapper(device);
        if (wrapper == null) {
            wrapper = new DeviceControllerWrapper(device, mListener);
            mWrappers.add(wrapper);
        }
        wrapper.write(property, args);
    }

    void writeWithMeshId(Device device, int meshId, String property, Object... args) {
        DeviceControllerWrapper wrapper = getWrapper(device);
        if (wrapper == null) {
            wrapper = new DeviceControllerWrapper(device, mListener);
            mWrappers.add(wrapper);
        }
        wrapper.writeWithMeshId(meshId, property, args);
    }

    /**
     * Tears down every wrapper and then forgets all of them, so the next write builds a new
     * wrapper.
     */
    public void disconnect() {
        for (DeviceControllerWrapper wrapper : mWrappers) {
            wrapper.disconnect();
        }
        mWrappers.clear();
    }

    /**
     * Matches with equals and then stores the caller's instance, so the wrapper works on the most
     * recent Device object.
     */
    public DeviceControllerWrapper getWrapper(Device device) {
        for (DeviceControllerWrapper wrapper : mWrappers) {
            if (wrapper.getDevice().equals(device)) {
                wrapper.setDevice(device);
                return wrapper;
            }
        }
        return null;
    }

    /**
     * Drops the timers, queued writes and listener registrations of every wrapper without
     * disconnecting, and keeps the wrappers in the list.
     */
    public void clearAllPendingDisconnect() {
        for (DeviceControllerWrapper wrapper : mWrappers) {
            wrapper.clearPendingDisconnect();
        }
    }
}
