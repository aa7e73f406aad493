/*
 * Static helpers that read and delete rows of the devices table through a database helper's query
 * and delete calls, each building its where clause with SelectionBuilder as a "column LIKE ?"
 * pattern plus a bound argument. Lookups turn cursor rows into Device objects, and the list
 * methods choose BluefiDevice when the model's DeviceDescriptor is flagged that way. Every method
 * opens and closes its own cursor; the two version getters fetch the shared DatabaseHelper from
 * the application context and close it before returning. Removal deletes a device's group links
 * before its device row.
 */
package com.melmelio.core.db;

import android.database.Cursor;

import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.HomeContract.Devices;
import com.melmelio.core.db.HomeContract.DevicesColumns;
import com.melmelio.core.db.HomeContract.DevicesGroups;
import com.melmelio.core.db.HomeContract.DevicesGroupsColumns;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.smart.control.common.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Specific helper for devices
 * 
 */
public class DevicesDbHelper {

	/**
	 * @param device
	 *            device to look for
	 * @return if the device exist in database
	 */
	public static boolean isDeviceExist(DatabaseHelper helper, Device device) {
		// Result stays false unless the query returns at least one row; a null device or any
		// exception thrown by the query also gives false instead of propagating.
		boolean result = false;
		Cursor c = null;

		if (device == null) {
			return false;
		}

		// No column is needed, only the number of matching rows is checked.
		final String[] columns = {};

		final SelectionBuilder builder = new SelectionBuilder();
		builder.where(DevicesColumns.UUID + " LIKE ?", device.uuid);

		try {
			c = helper.query(Devices.TABLE_NAME, columns, builder.getSelection(), builder.getSelectionArgs(), null);

			if (c.getCount() != 0) {
				result = true;
			}
		} catch (Exception e) {
			return false;
		} finally {
			// The finally block also runs after the return inside the catch, so the cursor is
			// closed on every path that opened it.
			if (c != null) {
				c.close();
			}
		}

		return result;
	}

	/**
	 * @param includeSwitches
	 *            include or not smart switches in order to have full list of
	 *            devices in the existing home or just a devices for the
	 *            application
	 * @return all registered devices
	 */
	@Deprecated
	public static List<Device> getDevices(HomeDbHelper helper, boolean includeSwitches) {
		// Body matches the DatabaseHelper overload below line for line, so a change to the row
		// mapping or filtering has to be made in both.
		String fields[] = new String[] { DevicesColumns.UUID, DevicesColumns.FRIENDLY_NAME, DevicesColumns.MODEL_NAME, DevicesColumns.MAC_ADDRESS, DevicesColumns.FIRMWARE_VERSION };
		String selection = null;
		String args[] = null;
		// Rows come sorted by room and then by display name, case-insensitively, so devices of one
		// room stay together; neither sort column is fetched into the Device.
		final String sortOrder = DevicesColumns.ROOM + " COLLATE NOCASE ASC, " + DevicesColumns.DISPLAY_NAME + " COLLATE NOCASE ASC";

		final List<Device> devices = new ArrayList<Device>();
		final Cursor cursor = helper.query(Devices.TABLE_NAME, fields, selection, args, sortOrder);
		Device device = null;
		String modelName = null;
		DeviceDescriptor deviceDescriptor = null;
		while (cursor.moveToNext()) {
			modelName = cursor.getString(cursor.getColumnIndex(DevicesColumns.MODEL_NAME));
			deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(modelName);
			// The model name picks the class: a descriptor flagged isBluefiDevice gives a
			// BluefiDevice, while an unknown model (null descriptor) or any other model gives a
			// plain Device.
			if (deviceDescriptor != null && deviceDescriptor.isBluefiDevice) {
				device = new BluefiDevice(cursor.getString(cursor.getColumnIndex(DevicesColumns.UUID)), cursor.getString(cursor.getColumnIndex(DevicesColumns.FRIENDLY_NAME)), modelName);
			} else {
				device = new Device(cursor.getString(cursor.getColumnIndex(DevicesColumns.UUID)), cursor.getString(cursor.getColumnIndex(DevicesColumns.FRIENDLY_NAME)), modelName);
			}
			device.setHardwareAddress(cursor.getString(cursor.getColumnIndex(DevicesColumns.MAC_ADDRESS)));
			device.firmwareVersion = cursor.getString(cursor.getColumnIndex(DevicesColumns.FIRMWARE_VERSION));
			// Switches are filtered in memory after each row is mapped, with DeviceUtils.isSwitch
			// deciding, so excluding them does not change the query.
			if (includeSwitches) {
				devices.add(device);
			} else {
				if (!DeviceUtils.isSwitch(device)) {
					devices.add(device);
				}
			}
		}

		cursor.close();
		return devices;

	}

	/**
	 * @param includeSwitches
	 *            include or not smart switches in order to have full list of
	 *            devices in the existing home or just a devices for the
	 *            application
	 * @return all registered devices
	 */
	public static List<Device> getDevices(DatabaseHelper helper, boolean includeSwitches) {
		String fields[] = new String[] { DevicesColumns.UUID, DevicesColumns.FRIENDLY_NAME, DevicesColumns.MODEL_NAME, DevicesColumns.MAC_ADDRESS, DevicesColumns.FIRMWARE_VERSION };
		String selection = null;
		String args[] = null;
		final String sortOrder = DevicesColumns.ROOM + " COLLATE NOCASE ASC, " + DevicesColumns.DISPLAY_NAME + " COLLATE NOCASE ASC";

		final List<Device> devices = new ArrayList<Device>();
		// Selection and arguments are null, so every row of the devices table is read.
		final Cursor cursor = helper.query(Devices.TABLE_NAME, fields, selection, args, sortOrder);
		Device device = null;
		String modelName = null;
		DeviceDescriptor deviceDescriptor = null;
		while (cursor.moveToNext()) {
			modelName = cursor.getString(cursor.getColumnIndex(DevicesColumns.MODEL_NAME));
			deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(modelName);
			if (deviceDescriptor != null && deviceDescriptor.isBluefiDevice) {
				device = new BluefiDevice(cursor.getString(cursor.getColumnIndex(DevicesColumns.UUID)), cursor.getString(cursor.getColumnIndex(DevicesColumns.FRIENDLY_NAME)), modelName);
			} else {
				device = new Device(cursor.getString(cursor.getColumnIndex(DevicesColumns.UUID)), cursor.getString(cursor.getColumnIndex(DevicesColumns.FRIENDLY_NAME)), modelName);
			}
			device.setHardwareAddress(cursor.getString(cursor.getColumnIndex(DevicesColumns.MAC_ADDRESS)));
			device.firmwareVersion = cursor.getString(cursor.getColumnIndex(DevicesColumns.FIRMWARE_VERSION));
			if (includeSwitches) {
				devices.add(device);
			} else {
				if (!DeviceUtils.isSwitch(device)) {
					devices.add(device);
				}
			}
		}

		cursor.close();
		return devices;

	}

	/**
	 * @param deviceUuid
	 *            uuid of device
	 * @return the device with specific uuid or null if it does not exist in
	 *         local database
	 */
	public static Device getDeviceByUUID(DatabaseHelper helper, String deviceUuid) {

		// Only friendly name and model name are fetched; the uuid comes from the argument, and the
		// hardware address and firmware version are left unset on the returned Device.
		final String[] fields = { DevicesColumns.FRIENDLY_NAME, DevicesColumns.MODEL_NAME };

		final SelectionBuilder builder = new SelectionBuilder();
		builder.where(DevicesColumns.UUID + " LIKE ?", deviceUuid);

		Cursor c = null;
		Device device = null;
		try {
			c = helper.query(Devices.TABLE_NAME, fields, builder.getSelection(), builder.getSelectionArgs(), null);
			// When several rows match, only the first one is used; when none match, an error is
			// logged and device stays null.
			if (c.getCount() > 0) {
				c.moveToNext();
				final String modelName = c.getString(c.getColumnIndex(DevicesColumns.MODEL_NAME));
				// Always a plain Device here, even for a model whose descriptor is flagged as
				// Bluefi, unlike the list methods.
				device = new Device(deviceUuid, c.getString(c.getColumnIndex(DevicesColumns.FRIENDLY_NAME)), modelName);
			} else {
				Log.e("DevicesDbHelper", "getDeviceByUUID() device not found with UUID = " + deviceUuid);
			}
		} catch (Exception e) {
			// An exception gives the same null result as a missing device, so callers cannot tell
			// the two apart.
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return device;
	}

	/**
	 * @param deviceMACAddress
	 *            mac address of device
	 * @return the device with specific mac address or null if it does not exist in local database
	 */
	public static Device getDeviceByMACAddress(DatabaseHelper helper, String deviceMACAddress) {

		// Here the uuid is fetched because the lookup key is the MAC address rather than the uuid.
		final String[] fields = { DevicesColumns.UUID, DevicesColumns.FRIENDLY_NAME, DevicesColumns.MODEL_NAME };

		final SelectionBuilder builder = new SelectionBuilder();
		builder.where(DevicesColumns.MAC_ADDRESS + " LIKE ?", deviceMACAddress);

		Cursor c = null;
		Device device = null;
		try {
			c = helper.query(Devices.TABLE_NAME, fields, builder.getSelection(), builder.getSelectionArgs(), null);
			if (c.getCount() > 0) {
				c.moveToNext();
				final String deviceUUID = c.getString(c.getColumnIndex(DevicesColumns.UUID));
				final String modelName = c.getString(c.getColumnIndex(DevicesColumns.MODEL_NAME));
				final String friendlyName = c.getString(c.getColumnIndex(DevicesColumns.FRIENDLY_NAME));
				device = new Device(deviceUUID, friendlyName, modelName);
				// The hardware address is set from the argument, not read back from the row.
				device.setHardwareAddress(deviceMACAddress);
				
			} else {
				Log.e("DevicesDbHelper", "getDeviceByUUID() device not found with macAddress = " + deviceMACAddress);
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return device;
	}
	
	/**
	 * Remove a device with uuid
	 * 
	 * @param device
	 *            device to delete
	 */
	@Deprecated
	public static void removeDevice(HomeDbHelper helper, Device device) {

		// Group links in devices_groups go first, then the device row, both matched by uuid; the
		// two deletes are separate calls.
		final SelectionBuilder builder2 = new SelectionBuilder();
		builder2.where(DevicesGroupsColumns.DEVICE_UUID + " LIKE ?", device.uuid);
		helper.delete(DevicesGroups.TABLE_NAME, builder2.getSelection(), builder2.getSelectionArgs());

		final SelectionBuilder builder = new SelectionBuilder();
		builder.where(DevicesColumns.UUID + " LIKE ?", device.uuid);
		helper.delete(Devices.TABLE_NAME, builder.getSelection(), builder.getSelectionArgs());

	}

	/*
	 * Remove a device with uuid
	 * 
	 * @param device device to delete
	 */
	public static void removeDevice(DatabaseHelper helper, Device device) {

		// Same two-step delete as the deprecated overload: link rows first, then the device row.
		final SelectionBuilder builder2 = new SelectionBuilder();
		builder2.where(DevicesGroupsColumns.DEVICE_UUID + " LIKE ?", device.uuid);
		helper.delete(DevicesGroups.TABLE_NAME, builder2.getSelection(), builder2.getSelectionArgs());

		final SelectionBuilder builder = new SelectionBuilder();
		builder.where(DevicesColumns.UUID + " LIKE ?", device.uuid);
		helper.delete(Devices.TABLE_NAME, builder.getSelection(), builder.getSelectionArgs());

	}
	
	/**
	 * 
	 * @return can be null
	 */
	public static String getFirmwareVersionOfDevice(String deviceUuid) {
		// The helper comes from the application singleton, so callers need no helper argument; it
		// is closed on both return paths below.
		DatabaseHelper helper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE
				.getApplicationContext());
		
		// A null projection fetches all columns, of which only the firmware version is read.
		final String[] fields = null;
		final SelectionBuilder builder = new SelectionBuilder();
		builder.where(DevicesColumns.UUID + " LIKE ?", deviceUuid);
		final Cursor cursor = helper.query(Devices.TABLE_NAME, fields, builder.getSelection(), builder.getSelectionArgs(), null);
					
		// On a freshly returned cursor the position is before the first row, so with no matching
		// row moveToNext fails and null is returned; with matches, only the first row's version is
		// read.
		if (!cursor.isLast() && cursor.moveToNext()){
			String ver = cursor.getString(cursor.getColumnIndex(DevicesColumns.FIRMWARE_VERSION));
			cursor.close();
			// Cursor and helper are both closed before the version is handed back.
			helper.close();
			return ver;
		}
		cursor.close();
		helper.close();
		
		return null;
	}
	
	
	/**
	 * 
	 * @return can be null
	 */
	public static String getHardwareVersionOfDevice(String deviceUuid) {
		DatabaseHelper helper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE
				.getApplicationContext());
		
		// Stays null when no row matches the uuid.
		String hardwareVersion = null;

		final String[] fields = null;
		final SelectionBuilder builder = new SelectionBuilder();
		builder.where(DevicesColumns.UUID + " LIKE ?", deviceUuid);
		final Cursor cursor = helper.query(Devices.TABLE_NAME, fields, builder.getSelection(), builder.getSelectionArgs(), null);
						
		// Same first-row check as getFirmwareVersionOfDevice; only HARDWARE_VERSION is read from
		// the full-column row.
		if (!cursor.isLast() && cursor.moveToNext()){
			hardwareVersion = cursor.getString(cursor.getColumnIndex(DevicesColumns.HARDWARE_VERSION));
		}
		cursor.close();
		// The cursor and helper are closed whether or not a row was found.
		helper.close();
		
		return hardwareVersion;
	}

}
