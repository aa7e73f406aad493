/*
 * Builds a catalog of bundled firmware images from five parallel resource arrays and picks the
 * entry that fits a given device. get(Context) zips the arrays up to the shortest one and resolves
 * each release note through a static cache. get(Context, Device) scans that catalog in resource
 * order. compare orders dotted version strings numerically.
 */
package com.melmelio.smart.control.ota;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import com.melmelio.core.model.Device;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.core.util.StringUtils;
import com.melmelio.smart.control.R;

import java.util.HashMap;
import java.util.Map;

public class FirmwareInfoRawResource {

	public final int resId;
	public final String version;
	public final String releaseNote;
	public final String hardwareVersion;
	public final String modelName;
	/**
	 * Maps a release-note resource key to its resolved text. It is filled lazily and never cleared
	 * here, so a note resolved once is reused on every later call.
	 */
	private static Map<String, String> mTrads;

	private FirmwareInfoRawResource(int resId, String modelName, String version, String releaseNote, String hardwareVersion) {
		this.resId = resId;
		this.modelName = modelName;
		this.version = version;
		this.releaseNote = releaseNote;
		this.hardwareVersion = hardwareVersion;
	}

	/**
	 * The whole catalog is rebuilt on each call, and the first matching entry in resource order
	 * wins; null means no entry matched.
	 */
	public static FirmwareInfoRawResource get(Context context, Device device) {
		FirmwareInfoRawResource[] firmwareInfoRawResources = get(context);

		for (FirmwareInfoRawResource resource : firmwareInfoRawResources) {

			boolean isRCUDevice = DeviceUtils.isRCUDevice(device);

			if (isRCUDevice) {
				String hardwareVersion = resource.hardwareVersion;
				String modelName = resource.modelName;

				// RCU devices must match on both hardware version and model name, so entries that
				// share a model name are told apart by their hardware revision.
				if (hardwareVersion.equals(device.hardwareVersion) && modelName.equals(device.modelName)) {
					return resource;
				}
			} else {
				if (resource.modelName.equals(device.modelName)) {
					return resource;
				} else if (DeviceUtils.isPlugLegacy(device.modelName)) {
					// Legacy plugs fall back to the last three characters of the model name, so a
					// name ending in "XYZ" matches any entry whose model name contains "XYZ". This
					// assumes the name has at least three characters.
					String legacyModelName = device.modelName.substring(device.modelName.length() - 3, device.modelName.length());

					if (resource.modelName.contains(legacyModelName)) {
						return resource;
					}
				}
			}
		}

		return null;
	}

	public static FirmwareInfoRawResource[] get(Context context) {
		if (mTrads == null)
			mTrads = new HashMap<String, String>();

		Resources res = context.getResources();
		TypedArray resIds = res.obtainTypedArray(R.array.firmware_res_ids);
		String[] modelNamesKeys = res.getStringArray(R.array.firmware_model_names);
		String[] versionsKeys = res.getStringArray(R.array.firmware_versions);
		String[] releaseNotesKeys = res.getStringArray(R.array.firmware_release_notes);
		String[] hardwareVersionKeys = res.getStringArray(R.array.hardware_versions);

		// The arrays are read as columns of one table. Taking the shortest length keeps index i
		// valid in all of them, and surplus entries in longer arrays are ignored.
		int length = min(resIds.length(), modelNamesKeys.length, versionsKeys.length, releaseNotesKeys.length, hardwareVersionKeys.length);

		FirmwareInfoRawResource[] result = new FirmwareInfoRawResource[length];
		String releaseNote;

		for (int i = 0; i < length; i++) {
			if (mTrads.containsKey(releaseNotesKeys[i])) {
				releaseNote = mTrads.get(releaseNotesKeys[i]);
			} else {
				releaseNote = StringUtils.getResString(context, releaseNotesKeys[i]);
				mTrads.put(releaseNotesKeys[i], releaseNote);
			}
			// getResourceId yields 0 for an item that is not a resource reference.
			result[i] = new FirmwareInfoRawResource(resIds.getResourceId(i, 0), modelNamesKeys[i], versionsKeys[i], releaseNote, hardwareVersionKeys[i]);
		}

		// The TypedArray is recycled only after the loop, because every getResourceId call needs
		// it.
		resIds.recycle();

		return result;
	}

	private static int min(int... array) {
		// Called with no arguments, this returns Integer.MAX_VALUE.
		int result = Integer.MAX_VALUE;
		for (int i : array) {
			result = Math.min(result, i);
		}
		return result;
	}

	/**
	 * If either side is null, the result is 0 (equal). Otherwise the strings are compared part by
	 * part as integers, and missing or non-numeric parts count as 0. So "1.2" equals "1.2.0", and
	 * "1.10" is greater than "1.9" because 10 > 9. The result is only ever -1, 0 or 1.
	 */
	public static int compare(String lhs, String rhs) {
		if (rhs == null || lhs == null) {
			return 0;
		}
		String[] lhsVersion = lhs.split("\\.");
		String[] rhsVersion = rhs.split("\\.");

		for (int i = 0; i < Math.max(lhsVersion.length, rhsVersion.length); i++) {
			int a = 0;
			try {
				a = Integer.parseInt(lhsVersion[i]);
			} catch (IndexOutOfBoundsException e) {
			} catch (NumberFormatException e) {
			}

			int b = 0;
			try {
				b = Integer.parseInt(rhsVersion[i]);
			} catch (IndexOutOfBoundsException e) {
			} catch (NumberFormatException e) {
			}

			if (a < b)
				return -1;
			else if (a > b)
				return 1;
		}

		return 0;
	}
}
