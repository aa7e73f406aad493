/*
 * Holds one constant, PREFS_NAME, equal to this class's fully qualified name.
 */
package com.melmelio.smart.control;

public class PowerStatePreferences {

	public final static String PREFS_NAME = PowerStatePreferences.class.getName();
}
