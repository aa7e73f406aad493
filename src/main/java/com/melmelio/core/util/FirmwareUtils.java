/*
 * Compares dotted numeric firmware version strings part by part.
 */
package com.melmelio.core.util;

public class FirmwareUtils {
    public static final String MIN_FIRMWARE_VERSION_FOR_TEMPERATURE_IN_MIRED = "2.0.27";

    /**
     * Non-numeric input gives false. Shorter versions are padded with zeros, so 2.0 against 2.0.0
     * is equal and gives false, while 2.0.27 beats 2.0.3 because 27 > 3.
     */
    public static boolean isFirmwareVersionLeftHigherThanRight(String left, String right) {
        if (!left.matches("[0-9]+(\\.[0-9]+)*") || !right.matches("[0-9]+(\\.[0-9]+)*")) {
            return false;
        }

        String[] leftSplit = left.split("\\.");
        String[] rightSplit = right.split("\\.");

        int length = Math.max(leftSplit.length, rightSplit.length);
        for (int i = 0; i < length; i++) {
            int leftValue = i < leftSplit.length ? Integer.parseInt(leftSplit[i]) : 0;
            int rightValue = i < rightSplit.length ? Integer.parseInt(rightSplit[i]) : 0;
            if (leftValue < rightValue) return false;
            if (leftValue > rightValue) return true;
        }
        return false;
    }
}
