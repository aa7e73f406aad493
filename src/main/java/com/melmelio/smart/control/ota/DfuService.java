/*
 * Subclasses the Nordic DFU library's base service so that its progress notification opens
 * GenericOTAActivity.
 */
package com.melmelio.smart.control.ota;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {

	@Override
	protected Class<? extends Activity> getNotificationTarget() {
		return GenericOTAActivity.class;
	}

}
