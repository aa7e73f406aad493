/*
 * Chooses the store intent the dialog's positive button opens.
 */
package com.melmelio.apprate;

public enum StoreType {
	GOOGLEPLAY , AMAZON

}
