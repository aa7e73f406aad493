/*
 * Holds constant byte and int codes for this package as plain static fields, with no behaviour of
 * their own.
 */
package com.melmelio.smart.control.switches;

public class Protocol {
    static final byte VALUE_DEFAULT = 0;
    static final byte VALUE_DISABLED = 1;
    static final int VALUE_REBOOT = 0x02;
    public static final int VALUE_END_PAIRING = 0x01;
    public static final int VALUE_REBOOT_BOOTLOADER = 0x03;
    public static final int VALUE_FACTORY_RESET = 0x04;
}
