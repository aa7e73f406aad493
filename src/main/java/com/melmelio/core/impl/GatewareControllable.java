package com.melmelio.core.impl;

/**
 * A controller that may hold a Gateware controller for the Wi-Fi side of its device.
 */
public interface GatewareControllable {

	public GatewareController getGatewareController();

	public void setGatewareController(GatewareController gatewareController);

}
