/*
 * Builds the bundled firmware catalogue from five parallel resource arrays and picks the entry
 * that fits a given device. get(Context) zips the arrays by index into FirmwareInfo objects,
 * resolving release-note names through a static cache that persists across calls. get(Context,
 * Device) scans that catalogue and returns the first match. compare orders dotted version strings
 * numerically.
 */
package com.melmelio.smart.control.ota;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import androidx.annotation.NonNull;
import androidx.annotation.RawRes;

import com.melmelio.core.model.Device;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.core.util.StringUtils;
import com.melmelio.smart.control.R;

import java.util.HashMap;
import java.util.Map;

public class FirmwareInfo
{
	@RawRes
	public final int resId;
	@NonNull
	public final String modelName;
	@NonNull
	public final String version;
	@NonNull
	public final String releaseNote;
	@NonNull
	public final String hardwareVersion;

	private FirmwareInfo(@RawRes int resId, @NonNull String modelName, @NonNull String version,
			@NonNull String releaseNote, @NonNull String hardwareVersion)
	{
		this.resId = resId;
		this.modelName = modelName;
		this.version = version;
		this.releaseNote = releaseNote;
		this.hardwareVersion = hardwareVersion;
	}

	/**
	 * Returns the first matching entry in resource-array order, or null when nothing matches. RCU
	 * devices need both hardware version and model name equal; other devices match on model name
	 * alone.
	 */
	public static FirmwareInfo get(Context context, Device device)
	{
		FirmwareInfo[] list = get(context);

		for (FirmwareInfo info : list)
		{
			if (DeviceUtils.isRCUDevice(device))
			{
				String itemModelName = info.modelName;
				String itemHardwareVersion = info.hardwareVersion;

				if (itemHardwareVersion.equals(device.hardwareVersion) && itemModelName.equals(device.modelName))
				{
					return info;
				}
			}

			else
			{
				if (info.modelName.equals(device.modelName))
				{
					return info;
				}

				// Legacy plugs fall back to a suffix match: for a model "XY-100" the suffix "100"
				// matches any entry whose model name contains it.
				if (DeviceUtils.isPlugLegacy(device.modelName))
				{
					String local = device.modelName.substring(device.modelName.length() - 3, device.modelName.length());
					if (info.modelName.contains(local))
					{
						return info;
					}
				}
			}
		}

		return null;
	}

	// Cache of translated release notes, keyed by resource name
	private static Map<String, String> mTrads;

	public static FirmwareInfo[] get(Context context)
	{
		if (mTrads == null)
			mTrads = new HashMap<>();

		Resources res = context.getResources();

		TypedArray resIds = res.obtainTypedArray(R.array.firmware_res_ids);
		String[] modelNames = res.getStringArray(R.array.firmware_model_names);
		String[] versions = res.getStringArray(R.array.firmware_versions);
		String[] releaseNotes = res.getStringArray(R.array.firmware_release_notes);
		String[] hardwareVersions = res.getStringArray(R.array.hardware_versions);

		// Truncating to the shortest array keeps index i valid in all five arrays; surplus items
		// in longer arrays are ignored.
		FirmwareInfo[] list = new FirmwareInfo[min(resIds.length(), modelNames.length, versions.length,
				releaseNotes.length, hardwareVersions.length)];

		for (int i = 0; i < list.length; i++)
		{
			String releaseNote;
			// Each release-note name is resolved to text once, then served from the cache on later
			// calls.
			if (mTrads.containsKey(releaseNotes[i]))
			{
				releaseNote = mTrads.get(releaseNotes[i]);
			}

			else
			{
				releaseNote = StringUtils.getResString(context, releaseNotes[i]);
				mTrads.put(releaseNotes[i], releaseNote);
			}

			// getResourceId yields 0 when an item is not a resource reference.
			list[i] = new FirmwareInfo(resIds.getResourceId(i, 0), modelNames[i], versions[i], releaseNote,
				hardwareVersions[i]);
		}

		// The TypedArray must not be read after recycle, so this comes after the loop.
		resIds.recycle();

		return list;
	}

	private static int min(int... args)
	{
		// With no arguments the result stays Integer.MAX_VALUE.
		int min = Integer.MAX_VALUE;
		for (int arg : args)
			min = Math.min(min, arg);
		return min;
	}

	/**
	 * Compares versions
	 * 
	 * @return 0 if versions are equals, -1 if older, +1 if newer
	 */
	public static int compare(String lhs, String rhs)
	{
		if (rhs == null || lhs == null)
			return 0;

		String[] lhsDigits = lhs.split("\\.");
		String[] rhsDigits = rhs.split("\\.");

		// Missing or non-numeric parts count as 0, so "1.2" vs "1.2.1" compares 0 with 1 and
		// returns -1, while "1.a" equals "1.0".
		for (int i = 0; i < Math.max(lhsDigits.length, rhsDigits.length); i++)
		{
			int lhsVersion = 0;
			try
			{
				lhsVersion = Integer.parseInt(lhsDigits[i]);
			} catch (IndexOutOfBoundsException | NumberFormatException e)
			{
			}

			int rhsVersion = 0;
			try
			{
				rhsVersion = Integer.parseInt(rhsDigits[i]);
			} catch (IndexOutOfBoundsException | NumberFormatException e)
			{
			}

			if (lhsVersion < rhsVersion)
				return -1;
			else if (lhsVersion > rhsVersion)
				return 1;
		}

		return 0;
	}
}
