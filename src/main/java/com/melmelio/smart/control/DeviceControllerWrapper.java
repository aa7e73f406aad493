/*
 * Sends property writes to one device through the controller best suited to it and manages that
 * controller's connection around each write. write and writeWithMeshId choose a controller on the
 * main thread. A connected controller is written to at once; otherwise the write is queued by
 * property and a connection is started, and onConnected flushes the queue. Once a write or
 * connection attempt goes through the chosen controller, a delayed disconnect is armed, and the
 * next write cancels it first. Callbacks are forwarded to the parent listener.
 */
package com.melmelio.smart.control;

import android.os.Handler;
import android.os.Looper;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.MeshControllable;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.util.OtaUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Delegates writes to the controller of the device specified in the constructor.
 * This is used to simplify the connection sequence: connect(), delegate => write(), disconnect().
 */
public class DeviceControllerWrapper implements DeviceController.DeviceListener
{
    /**
     * Delays before the automatic disconnect: 20000 ms while a connection is awaited and 3000 ms
     * after a write. For example, a write to a connected device at time 0 disconnects at 3 s
     * unless another write arrives first.
     */
    private static final long CONNECT_TIMEOUT = 20000;
    private static final long WRITE_TIMEOUT = 3000;

    /**
     * The no-argument constructor binds this handler to the looper of the thread that builds the
     * wrapper; it holds only the delayed disconnects, and removeCallbacksAndMessages(null) cancels
     * all of them at once.
     */
    private final Handler mHandler = new Handler();

    /**
     * Cleared at the start of each write and set when write routes a mesh device to its gateway,
     * so that onConnected sends queued writes there too.
     */
    private boolean isMeshControlledByGateware = false;
    private Device mDevice;
    private DeviceController.DeviceListener mListener;
    /**
     * Pending writes keyed by property: a second write of the same property before the connection
     * replaces the first one's arguments, and HashMap keeps no order between properties.
     */
    private HashMap<String, Object[]> mQueue;

    /**
     * Chosen by writeWithMeshId for a mesh Bluefi device when no shared mesh connection is used;
     * the cleanup and callback methods prefer it over the manager's controller, and each write
     * call resets it.
     */
    private DeviceController currentBluefiController;

    DeviceControllerWrapper(Device device, DeviceController.DeviceListener listener) {
        super();

        mDevice = device;
        mListener = listener;
        mQueue = new HashMap<>();
    }

    public Device getDevice() {
        return mDevice;
    }

    public void setDevice(Device device) {
        this.mDevice = device;
    }

    /**
     * The choice and the write run in a task on the main looper, so this returns before anything
     * is sent; currentBluefiController is cleared right away, before that task runs.
     */
    public void write(final String property, final Object... args) {
        Handler handler = new Handler(Looper.getMainLooper());
        currentBluefiController = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                DeviceController controller = DeviceManager.getInstance().getController(mDevice, false);
                mHandler.removeCallbacksAndMessages(null);
                isMeshControlledByGateware = false;
                if (mDevice instanceof BluefiDevice) {
                    // A Bluefi device goes through its optimal controller, which then follows the
                    // same connect-or-write steps below.
                    controller = ((BluefiController) controller).getOptimalController();
                } else if (controller instanceof MeshController) {
                    MeshController meshController = (MeshController) controller;
                    // Bluetooth off ou device non lié par scan : on lance la commande par le gateway si le device y est lié
                    if ((!DeviceScanner.getInstance().isBluetoothOn() ||
                            (!controller.getDevice().getLinkedByScan() && !mDevice.getLinkedByScan()))
                            && controller.getDevice().getIsLinkedByGatewareScan()) {
                        // GATEWARE
                        if (meshController.getGatewareController() != null) {
                            // The flag makes onConnected send queued writes to this gateway as
                            // well.
                            controller = meshController.getGatewareController();
                            isMeshControlledByGateware = true;
                        } else {
                            Log.e(getClass().getName(), "Device linked by gateware but GATEWARECONTROLLER NOT FOUND  device = " + controller.getDevice());
                        }
                    }
                } else if(mDevice.isGatewareControllable() && controller != null)
                {
                    // Gateware-controllable devices that are not mesh are written directly:
                    // nothing is queued, no listener is registered and no disconnect is armed.
                    controller.write(property, args);
                    return;
                }

                if (controller == null) {
                    Log.e(getClass().getName(), "No controller found for property " + " " + property);
                    return;
                }

                long timeout = CONNECT_TIMEOUT;

                // If connected, the controller is written to and a 3 s disconnect is armed. If
                // connecting, the write is only queued. Otherwise it is queued, this wrapper is
                // registered and a connection is started. Both of these cases arm a 20 s
                // disconnect.
                if (controller.isConnected()) {
                    controller.write(property, args);
                    timeout = WRITE_TIMEOUT;
                } else if (controller.isConnecting()) {
                    mQueue.put(property, args);
                } else {
                    mQueue.put(property, args);
                    controller.registerDeviceListener(DeviceControllerWrapper.this);
                    controller.connect();
                }
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DeviceControllerWrapper.this.disconnect();
                    }
                }, timeout);
            }
        });
    }

    void writeWithMeshId(final int meshId, final String property, final Object... args) {
        Handler handler = new Handler(Looper.getMainLooper());
        currentBluefiController = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                DeviceController controller = DeviceManager.getInstance().getController(mDevice, false);
                mHandler.removeCallbacksAndMessages(null);

                if (mDevice.isBluefiDevice() && OtaUtils.isMeshDevice(mDevice)) {
                    // The && binds before the ||: the connected shared controller is cloned and
                    // pointed at mDevice when BLE mesh is activated and the device is linked by
                    // scan, or when the device is linked by mesh.
                    if (DeviceManager.getInstance().getConnectedController() != null &&
                            (DeviceManager.getInstance().isBLEMeshActivated() && mDevice.getLinkedByScan() || mDevice.getLinkedByMesh())) {
                        TelinkMeshController ctrl = DeviceManager.getInstance().getConnectedController().clone();
                        ctrl.setDevice(mDevice);
                        controller = ctrl;
                    } else {
                        // A BluefiController as the own controller sends over Wi-Fi for the mesh
                        // id and returns with no queue or timer; any other controller is
                        // remembered for the later callbacks.
                        DeviceController ownController = controller != null ? ((BluefiController) controller).getOptimalOwnController() : null;

                        // if there's no BT we need to send property using WIFI
                        if (ownController instanceof BluefiController) {
                            ((BluefiController) ownController).handlePropertyUpdateViaWifiForMeshId(meshId, property, args);
                            return ;
                        }
                        controller = ownController;
                        currentBluefiController = ownController;
                    }
                }

                if (controller instanceof MeshController) {
                    MeshController meshController = (MeshController) controller;
                    // A mesh controller falls back to its gateway only when it is neither
                    // connected nor connecting, and unlike write, this path leaves
                    // isMeshControlledByGateware unchanged.
                    if ((meshController.getGatewareController() != null) && (!controller.isConnected() && !controller.isConnecting())) {
                        controller = meshController.getGatewareController();
                    }
                }

                if (controller == null) {
                    Log.e(getClass().getName(), "No controller found for property " + " " + property);
                    return;
                }

                long timeout = CONNECT_TIMEOUT;

                // Only MeshControllable controllers receive the mesh id. Queued entries keep just
                // the property and args, so onConnected later sends them with a plain write.
                if (controller.isConnected()) {
                    if (controller instanceof MeshControllable)
                        ((MeshControllable) controller).writeInternal(meshId, property, args);
                    else
                        controller.write(property, args);
                    timeout = WRITE_TIMEOUT;
                } else if (controller.isConnecting()) {
                    mQueue.put(property, args);
                } else {
                    mQueue.put(property, args);
                    controller.registerDeviceListener(DeviceControllerWrapper.this);
                    controller.connect();
                }
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DeviceControllerWrapper.this.disconnect();
                    }
                }, timeout);
            }
        });
    }

    /**
     * Cancels the timer, drops queued writes and stops listening. The link is closed, and the
     * parent told, only for devices that are neither mesh nor Zigbee, for devices
     * OtaUtils.isMeshDevice accepts while BLE mesh is off, and for Zigbee mesh devices while
     * Zigbee mesh is off or their provision state differs from 0x60; otherwise the connection
     * stays up.
     */
    public void disconnect() {
        DeviceController deviceController;
        if(mDevice.isMesh()) {
            deviceController = currentBluefiController != null ? currentBluefiController : DeviceManager.getInstance().getController(mDevice, false);
        } else {
            deviceController =  DeviceManager.getInstance().getController(mDevice, false);
        }
        mHandler.removeCallbacksAndMessages(null);
        mQueue.clear();
        deviceController.unregisterDeviceListener(DeviceControllerWrapper.this);
        if (!mDevice.isMeshOrZigbee()) {
            deviceController.disconnect(true);
            if (mListener != null) {
                mListener.onDisconnected(deviceController);
            }
        } else if (OtaUtils.isMeshDevice(mDevice) && !DeviceManager.getInstance().isBLEMeshActivated()) {
            deviceController.disconnect(true);
            if (mListener != null) {
                mListener.onDisconnected(deviceController);
            }
        } else if (mDevice.isZigbeeMesh() && (!DeviceManager.getInstance().isZigbeeMeshActivated() || mDevice.getZigbeeProvisionState() != 0x60)) {
            deviceController.disconnect(true);
            if (mListener != null) {
                mListener.onDisconnected(deviceController);
            }
        }
    }

    /**
     * Same cleanup as disconnect, but it does not close the link or notify the parent, and it
     * prefers the remembered controller for any device type.
     */
    public void clearPendingDisconnect() {
        DeviceController deviceController = currentBluefiController != null ? currentBluefiController : DeviceManager.getInstance().getController(mDevice, false);
        mHandler.removeCallbacksAndMessages(null);
        mQueue.clear();
        deviceController.unregisterDeviceListener(DeviceControllerWrapper.this);
    }

    @Override
    public void onConnected(DeviceController controller) {
        mDevice.cancelScanCheck();
        // Read before the loop because the loop clears the queue after its first entry; the loop
        // walks a copy, so every queued entry is still written.
        boolean hadQueued = !mQueue.isEmpty();
        // iterate over a copy since the queue is cleared inside the loop
        for (Map.Entry<String, Object[]> entry : new HashMap<>(mQueue).entrySet()) {
            // Queued writes follow the route write chose: the remembered Bluefi controller, else
            // the gateway when write routed through it, else the controller that reported the
            // connection.
            if (currentBluefiController != null) {
                currentBluefiController.write(entry.getKey(), entry.getValue());
            } else {
                DeviceController ctrl = DeviceManager.getInstance().getController(mDevice, false);
                if (ctrl instanceof MeshController && isMeshControlledByGateware) {
                    MeshController meshController = (MeshController) ctrl;
                    if (meshController.getGatewareController() != null) {
                        controller = meshController.getGatewareController();
                    } else {
                        controller = ctrl;
                    }
                }
                controller.write(entry.getKey(), entry.getValue());
            }
            mQueue.clear();

            // The timer is re-armed after each entry, so a single 3 s disconnect remains after the
            // last queued write.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DeviceControllerWrapper.this.disconnect();
                }
            }, WRITE_TIMEOUT);
        }
        // The parent is told only when something was queued, and it receives the controller
        // actually written to, which may be the gateway.
        if (hadQueued && mListener != null) {
            mListener.onConnected(controller);
        }
    }

    @Override
    public void onDisconnected(DeviceController controller, int... flags) {
        // Bluefi devices unregister only from a remembered controller, if there is one. The flags
        // reach the parent unchanged.
        if (mDevice.isBluefiDevice()) {
            if (currentBluefiController != null) {
                currentBluefiController.unregisterDeviceListener(DeviceControllerWrapper.this);
            }
        } else {
            DeviceController ctrl = DeviceManager.getInstance().getController(mDevice, false);
            ctrl.unregisterDeviceListener(DeviceControllerWrapper.this);
        }

        if (mListener != null) {
            mListener.onDisconnected(controller, flags);
        }
    }

    /**
     * onWrite, onRead and onChange pass their arguments to the parent listener unchanged when one
     * is set.
     */
    @Override
    public void onWrite(DeviceController controller, String property, Object... args) {

        if (mListener != null) {
            mListener.onWrite(controller, property, args);
        }
    }

    @Override
    public void onRead(DeviceController controller, String property, Object... args) {

        if (mListener != null) {
            mListener.onRead(controller, property, args);
        }
    }

    @Override
    public void onChange(DeviceController controller, String property, Object... args) {

        if (mListener != null) {
            mListener.onChange(controller, property, args);
        }
    }

    /**
     * MTU changes are ignored and not forwarded.
     */
    @Override
    public void onMtuChanged(int mtu, int status) {
    }
}
