/*
 * Callback told which dialog button was pressed, as DialogInterface's button constant.
 */
package com.melmelio.apprate;

public interface OnClickButtonListener {

	void onClickButton(int which);
}
