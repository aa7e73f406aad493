/*
 * Gives empty bodies to the connect, disconnect, write, read and change callbacks of
 * DeviceController.DeviceListener, so a subclass can override only the events it needs. Any
 * callback left alone does nothing.
 */
package com.melmelio.smart.control;

import com.melmelio.core.DeviceController;

public class SimpleDeviceListener implements DeviceController.DeviceListener
{
	@Override
	public void onConnected(DeviceController deviceController)
	{
	}

	@Override
	public void onDisconnected(DeviceController deviceController, int... sources)
	{
	}

	@Override
	public void onWrite(DeviceController deviceController, String property, Object... values)
	{
	}

	@Override
	public void onRead(DeviceController deviceController, String property, Object... values)
	{
	}

	@Override
	public void onChange(DeviceController deviceController, String property, Object... values)
	{
	}
}
