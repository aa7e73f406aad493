package com.melmelio.smart.control;

import com.melmelio.core.DeviceController;

/**
 * One of the activity extended for device monitoring.
 * The activity is listening for device read/write operation
 * It support read/write disconnect operation
 */
public abstract class DeviceListenerActivity extends ToolbarActivity implements DeviceController.DeviceListener {

    /* **************************** */
    /* DeviceListener Interface call */
    /* **************************** */

    @Override
    public void onConnected(DeviceController controller) {}

    /**
     * Every callback here is an empty default, so a subclass overrides only the events it needs.
     * Any event it does not override, disconnects included, is silently ignored.
     */
    @Override
    public void onDisconnected(DeviceController controller, int... params) {}

    @Override
    public void onChange(DeviceController controller, String characteristic, Object... values) {}

    @Override
    public void onRead(DeviceController controller, String characteristic, Object... values) {}

    @Override
    public void onWrite(DeviceController controller, String characteristic, Object... values) {}


}
