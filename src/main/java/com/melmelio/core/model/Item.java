package com.melmelio.core.model;

/**
 * Common view over device and group entries. Exactly one of isDevice and isGroup returns true for
 * each implementation shown.
 */
public interface Item {

    /*
    ** @return string describing the item type
    */
    String getItemAsString();

    boolean isDevice();
    boolean isGroup();
}
