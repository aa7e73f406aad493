/*
 * Carries a platform ScanSettings built on API 21 and above, or null below, so older devices scan
 * with no settings. The mode constants are passed unchanged to ScanSettings.Builder.setScanMode.
 */
package com.melmelio.bluetooth.le;

import android.bluetooth.le.ScanSettings;
import android.os.Build;

public class ScanSettingsCompat {
	public static final int SCAN_MODE_LOW_POWER = 0;
	public static final int SCAN_MODE_BALANCED = 1;
	public static final int SCAN_MODE_LOW_LATENCY = 2;

	private final ScanSettings mScanSettings;

	private ScanSettingsCompat(ScanSettings scanSettings) {
		mScanSettings = scanSettings;
	}

	ScanSettings getScanSettings() {
		return mScanSettings;
	}

	public static class Builder {

		private final ScanSettings.Builder mBuilder;

		public Builder() {
			if (Build.VERSION.SDK_INT >= 21) { // LOLLIPOP
				mBuilder = new ScanSettings.Builder();
				if (Build.VERSION.SDK_INT >= 23) { // M
					// On API 23 and above, the number of matches per filter is set to one
					// advertisement.
					mBuilder.setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT);
				}
			} else {
				mBuilder = null;
			}
		}

		public Builder setScanMode(int scanMode) {
			// Below API 21 the mode is silently ignored.
			if (null != mBuilder) {
				mBuilder.setScanMode(scanMode);
			}

			return this;
		}

		public ScanSettingsCompat build() {
			if (null != mBuilder) {
				return new ScanSettingsCompat(mBuilder.build());
			} else {
				return new ScanSettingsCompat(null);
			}
		}
	}
}
