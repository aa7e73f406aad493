/*
 * Stand-in for speedviewlib's OnPrintTickLabel (com.github.anastr:speedviewlib, not served by a
 * registry): the callback DeluxeSpeedView (in the folder above) asks for the text of each tick.
 */
package com.github.anastr.speedviewlib.util;

public interface OnPrintTickLabel {

    /**
     * @param tickPosition the index of the tick, from 0 at the start of the arc
     * @param tick the speed value at that tick
     * @return the text drawn at the tick
     */
    String getTickLabel(int tickPosition, int tick);
}
