package com.melmelio.core.impl;

/**
 * Receives the outcome of a pairing attempt.
 */
public interface DIOPairingListener {

	/**
	 * Called when device is successfully paired.
	 */
	void onPairingSuccess();

	/**
	 * Called when pairing has failed for some reason.
	 * @param reason The reason.
	 */
	void onPairingError(String reason);
}
