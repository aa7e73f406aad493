/*
 * Picks a firmware update file from the app's bundled assets for a device, given its product ID,
 * current firmware version and BLE module version. findUpdateFile does the search,
 * isUpdateAvailable and getFwUpdate wrap it, and getFwUpdate also opens the chosen asset. The
 * search maps the ID to a SKU through SmartLEDRxSKU and lists the asset folder into the shared
 * static FIRMWARES array. It then takes the first file whose name starts with the SKU, whose
 * module version equals the caller's, and whose firmware version is higher, or equal when the file
 * is a snapshot. The regex helpers pull those fields out of each file name.
 */
package com.melmelio.smartledrx;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmartLEDRx {

    private static final String TAG = "SMLm";

    /**
     * Cached listing of the firmware folder, shared by all callers. It is filled on the first
     * search and listed again whenever it is still null or empty, so an empty folder is queried
     * anew on every call.
     */
    private static String[] FIRMWARES;

    public static boolean isUpdateAvailable(final AssetManager assetManager, int productID, String fwVersion,
                                            String moduleVersion) throws IOException {
        // True exactly when findUpdateFile returns a name; an IOException from listing the assets
        // propagates to the caller.
        String fwUpdate = findUpdateFile(assetManager, productID, fwVersion, moduleVersion);
        return fwUpdate != null;
    }

    /**
     *
     * @param assetManager
     * @param productID
     * @param fwVersion
     * @param moduleVersion
     * @return InputStream of the fw update, or null
     */
    public static InputStream getFwUpdate(final AssetManager assetManager, int productID, String fwVersion,
                                          String moduleVersion) throws IOException {
        String fwUpdate = findUpdateFile(assetManager, productID, fwVersion, moduleVersion);
        InputStream firmwareInputStream;
        if (fwUpdate != null) {
            // Names from the listing are relative to the folder, so the folder prefix is added
            // back. The caller gets the open stream and must close it.
            firmwareInputStream = assetManager.open(SMARTLEDRX_FIRMWARE_FOLDER + "/" + fwUpdate);
        } else {
            return null;
        }
        return firmwareInputStream;
    }

    /**
     *
     * @param assetManager
     * @param productID
     * @param fwVersion
     * @param moduleVersion
     * @return path to correct firmware, or null
     * @throws IOException
     */
    public static String findUpdateFile(final AssetManager assetManager, int productID, String fwVersion,
                                          String moduleVersion) throws IOException {
        String correctFwUpdate = null;
        // Null for any product ID missing from the SKU map, which skips the whole search and
        // returns null.
        String productSKU = SmartLEDRxSKU.getSKU(productID);

        Log.d(TAG, "Searching fw update for '"+productSKU+"' "+
                fwVersion+" with BLE module: "+ moduleVersion);
        if (productSKU != null) {
            if (FIRMWARES == null || FIRMWARES.length == 0) {
                Log.d(TAG, "Init AssetManager");
                // grab all smartledrx firmware files
                FIRMWARES = assetManager.list(SMARTLEDRX_FIRMWARE_FOLDER);
                Log.d(TAG, "-- Nb firmwares retrieved : "+FIRMWARES.length);
            }

            if (FIRMWARES.length == 0) {
                Log.w(TAG, "Not firmware file found for product SKU: " + productSKU);
            } else {
                for (String firmwareFile : FIRMWARES) {
                    // let's see if that firmware is for this product
                    if (firmwareFile.startsWith(productSKU)) {
                        String firmwareModuleVersion = getBLEModuleVersion(firmwareFile);
                        String firmwareVersion = getFirmwareVersion(firmwareFile);
                        boolean isNewSnapshot = isSnapshot(firmwareFile);

                        // Exact string equality, so a file carrying module version "1.00" does not
                        // match a caller passing "1.0".
                        if (firmwareModuleVersion.compareTo(moduleVersion) == 0) {
                            // Because the loop breaks on the first hit, the chosen file is the
                            // first qualifying entry in listing order, not necessarily the highest
                            // version.
                            if (isfirmwareVersionLower(fwVersion, firmwareVersion)) {
                                // found a viable update, stop searching
                                Log.i(TAG, "Found an update: "+firmwareFile);
                                correctFwUpdate = firmwareFile;
                                break;
                            } else if (isNewSnapshot && fwVersion.compareTo(firmwareVersion) == 0) {
                                // special case for snapshot builds -> if same version, then check if
                                // the snapshot is more recent.
                                Log.i(TAG, "Found an SNAPSHOT update: "+firmwareFile);
                                // Chosen when the version strings are exactly equal and the file
                                // name carries a snapshot branch tag.
                                correctFwUpdate = firmwareFile;
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            // The ID is logged as four uppercase hex digits, e.g. 19 prints as 0x0013.
            Log.w(TAG, "Couldn't find a product SKU for product Id: "+
                            String.format("0x%04X", productID));
        }
        return correctFwUpdate;
    }

    /**
     *
     * @param current
     * @param candidate
     * @return true if current is lower than candidate
     */
    public static boolean isfirmwareVersionLower(String current, String candidate) {
        // Each string needs a first and a second dot. If either is missing in either string, the
        // method logs and returns false instead of comparing.
        int cFirstSep = -1, cSecSep = -1;
        int cFMinVersionIndex = candidate.indexOf(".");

        int lFirstSep = -1, lSecSep = -1;
        int lFMinVersionIndex = current.indexOf(".");

        if (lFMinVersionIndex != -1 && cFMinVersionIndex != -1) {
            // left
            lFirstSep = lFMinVersionIndex + 1;
            lSecSep = current.indexOf(".", lFirstSep);
            if (lSecSep != -1) {
                // ok
            } else {
                Log.d(TAG, "INVALID FIRMWARE VERSION (right) : " + candidate);
                return false;
            }

            // right
            cFirstSep = cFMinVersionIndex + 1;
            cSecSep = candidate.indexOf(".", cFirstSep);
            if (cSecSep != -1) {
                // ok
            } else {
                Log.d(TAG, "INVALID FIRMWARE VERSION (right) : " + candidate);
                return false;
            }
        } else {
            Log.d(TAG, "INVALID FIRMWARE VERSION (left) : " + current);
            return false;
        }

        String firstNumberRight = candidate.substring(0, cFMinVersionIndex);
        String firstNumberLeft = current.substring(0, lFMinVersionIndex);
        String secondNumberRight = candidate.substring(cFirstSep, cSecSep);
        String secondNumberLeft = current.substring(lFirstSep, lSecSep);
        String thirdNumberRight = candidate.substring(cSecSep + 1);
        String thirdNumberLeft = current.substring(lSecSep + 1);
        Log.d(TAG, "firstNumberLeft" + firstNumberLeft);
        Log.d(TAG, "firstNumberRight" + firstNumberRight);
        Log.d(TAG, "secondNumberLeft" + secondNumberLeft);
        Log.d(TAG, "secondNumberRight" + secondNumberRight);
        Log.d(TAG, "thirdNumberLeft" + thirdNumberLeft);
        Log.d(TAG, "thirdNumberRight" + thirdNumberRight);

        // Fields compare as integers, not strings: current "2.0.9" against candidate "2.0.16"
        // gives 9 < 16 and returns true. A non-numeric field such as "16-b" throws
        // NumberFormatException.
        int firstNumberLeftInt = Integer.valueOf(firstNumberLeft);
        int secondNumberLeftInt = Integer.valueOf(secondNumberLeft);
        int thirdNumberLeftInt = Integer.valueOf(thirdNumberLeft);

        int firstNumberRightInt = Integer.valueOf(firstNumberRight);
        int secondNumberRightInt = Integer.valueOf(secondNumberRight);
        int thirdNumberRightInt = Integer.valueOf(thirdNumberRight);

        // 1rst number first
        if (firstNumberLeftInt < firstNumberRightInt) {
            return true;
        } else if (firstNumberLeftInt == firstNumberRightInt) {
            // if equal, loop onto sec number: correctFwUpdate or not

            // 2nd number second
            if (secondNumberLeftInt < secondNumberRightInt) {
                return true;
            } else if (firstNumberLeftInt == firstNumberRightInt &&
                    secondNumberLeftInt == secondNumberRightInt) {
                // if equal, loop onto third num correctFwUpdate or not
                if (thirdNumberLeftInt < thirdNumberRightInt) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Asset subfolder that findUpdateFile lists and that getFwUpdate prefixes onto the chosen
     * name.
     */
    private static final String SMARTLEDRX_FIRMWARE_FOLDER = "smartledrx";

    /**
     *
     * @param filename firmware asset name
     * @return firmware version
     * filename = SmartLEDRx_2.0.16-b_master_300718-fw_0.3.07-bpsemi_1.00.bin
     */
    private static String getFirmwareVersion(final String filename) {
        // The leading greedy .* makes find() take the last "SmartLEDRx_x.y.z" in the name; the
        // sample name below yields "2.0.16". Returns null when no such part exists.
        Pattern p = Pattern.compile(".*SmartLEDRx_(\\d+\\.\\d+\\.\\d+)");
        Matcher m = p.matcher(filename);

        if (m.find()) {
            return m.group(1);
        }
        Log.e(TAG, "Couldn't find a version in filename: " + filename);
        return null;
    }

    /**
     *
     * @param filename firmware asset name
     * @return BLE module version number
     * filename = SmartLEDRx_2.0.16-b_master_300718-fw_0.3.07-bpsemi_1.00.bin
     */
    private static String getBLEModuleVersion(String filename) {
        // The module version is the x.y digits after one of four fixed prefixes, so the sample
        // name yields "1.00". Returns null when none of the prefixes is present.
        Pattern p = Pattern.compile(".*(bpsemi_|asian_rf_|luxon_|jing_xun_)(\\d+\\.\\d+)");
        Matcher m = p.matcher(filename);

        if (m.find()) {
            return m.group(2);
        }
        Log.e(TAG, "Couldn't find BLE module's version in filename: " + filename);
        return null;
    }

    /**
     *
     * @param filename
     * @return true if firmware is a snapshot from master or FEATURE branch
     * filename = SmartLEDRx_2.4.42-b_master_300718-fw_0.3.07-bpsemi_1.00.bin
     */
    private static boolean isSnapshot(String filename) {
        // True when the name contains "-b_master" or "-b_FEATURE", as the sample name does. Any
        // other name returns false.
        Pattern p = Pattern.compile(".*-b_(master|FEATURE)");
        Matcher m = p.matcher(filename);

        if (m.find()) {
            return true;
        }
        return false;
    }

    /**
     *
     * @return build branch
     */
    public static String getBuildBranch() {
        // Read from the generated BuildConfig, so it follows that class's build-type fields.
        return BuildConfig.SMARTLEDRX_BUILD_BRANCH;
    }

    /**
     *
     * @return build number
     */
    public static int getBuildNumber() {
        return 36;
    }

    /**
     *
     * @return full target version
     */
    public static String getVersion() {
        // Also read from BuildConfig rather than computed here.
        return BuildConfig.SMARTLEDRX_VERSION;
    }

    /**
     *
     * @return SmartLEDRx_{VERSION}-{COMMITS_FROM_TAG}-g{COMMIT_ID}
     */
    public static String getVersionFull() {
        return "SmartLEDRx_2.2.36-26-g6177d71";
    }
}
