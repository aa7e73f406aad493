package com.melmelio.smartlightz;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class to manage all SmartLightZ firmwares
 *
 */
@SuppressWarnings("WeakerAccess")
public class SmartLightZ
{
    private static final String TAG = "SmartLightZ";
    private static final String SMARTLIGHTZ_FIRMWARE_FOLDER = "smartlightz";
    public static final boolean DEBUG_OTA = false;
	/**
	 * Filled once from the assets folder and shared by every call.
	 */
	private static String[] FIRMWARES_IN_APK;	// cached list of the firmware files in the assets folder
	
	public static final String MIN_FIRMWARE_VERSION_FOR_UPDATE_NOT_MANDATORY_RCU = "2.0.28";
    public static final String MIN_FIRMWARE_VERSION_FOR_UPDATE_NOT_MANDATORY = "2.0.28";

    /**
	 * Check if a fw update is available for a SmartLight
	 * @param assetManager
	 * @param productID
	 * @param firmwareVersion
	 * @return true if an update is available
	 * @throws IOException
	 */
	public static boolean isUpdateAvailable(AssetManager assetManager, int productID, String firmwareVersion, String bleModuleVersion) throws IOException
    {
        return findUpdateFile(assetManager, productID, firmwareVersion, bleModuleVersion) != null;
    }

    /**
     * Get an InputStream for a fw update from the aar
     *
     * @param assetManager
     * @param productID : productID. Read from SmartLight FMP Characteristic
     * @param firmwareVersion : fw version of the SmartLight
     * @param bleModuleVersion : BLE module version of the SmartLight
     * @return an InputStream of the latest fw update
     * @throws IOException
     */
    public static InputStream getFwUpdate(AssetManager assetManager, int productID, String firmwareVersion, String bleModuleVersion) throws IOException
    {
        String filePath = findUpdateFile(assetManager, productID, firmwareVersion, bleModuleVersion);
        if (filePath != null)
        {
            return assetManager.open(SMARTLIGHTZ_FIRMWARE_FOLDER+"/"+filePath);
        }

        return null;
    }

    /**
     * Get the filename of the fw to download for given SmartLight parameters
     *
     * @param assetManager
     * @param productID : productID. Read from SmartLight FMP Characteristic
     * @param deviceFirmwareVersion : fw version of the SmartLight
     * @param deviceBLEModuleVersion : BLE module version of the SmartLight
     * @return a string of the fw to download or null if not available in the .aar
     * @throws IOException
     */
    public static String findUpdateFile(AssetManager assetManager, int productID, String deviceFirmwareVersion, String deviceBLEModuleVersion) throws IOException
    {
        // An unknown product ID gives a null SKU, and so no update.
        String SKU = SmartLightZSKU.getSKU(productID);
        Log.d(TAG, "Searching fw update for '"+SKU+"' "+deviceFirmwareVersion+" with BLE module: "+deviceBLEModuleVersion);

        if (SKU == null)
        {
            Log.e(TAG, "Couldn't find a product SKU for product Id: " + String.format("0x%04X", productID));
            return null;
        }

		// Listed again only while the cache is null or empty, so an empty folder is re-read on
		// every call.
		if( FIRMWARES_IN_APK == null || FIRMWARES_IN_APK.length==0 ){
			Log.d(TAG,"Init AssetManager");
			FIRMWARES_IN_APK = assetManager.list(SMARTLIGHTZ_FIRMWARE_FOLDER);
			Log.d(TAG,"-- Nb firmwares retrieved : "+FIRMWARES_IN_APK.length);
		}
		
        String[] files = FIRMWARES_IN_APK;

        if (files.length == 0)
        {
            Log.w(TAG, "Not firmware file found for product SKU: "+SKU);
            return null;
        }
        
        for (String file : files)
        {
        	// Only files whose name starts with the SKU and that are not bootloader builds are
        	// candidates.
        	if( file.startsWith(SKU) && ! file.contains("withBootloader") ){
        		
        		String _curFwBLEModuleVer = getBLEModuleVersion(file);
        		String _curFwVer = getFirmwareVersion(file);
        		boolean snapshot = isSnapshot(file);
        		
        		// The BLE module version must match the device's as an exact string.
        		if(_curFwBLEModuleVer.compareTo(deviceBLEModuleVersion) == 0){
        			// The first newer file in list order is returned; a later file with a higher
        			// version is never looked at.
        			if (isFirmwareVersionLeftHigherThanRight(_curFwVer, deviceFirmwareVersion))
        			{
        				Log.i(TAG, "Found an update: "+file);
        				return file;
        			}
        			else if(snapshot){
        				if( deviceFirmwareVersion.compareTo(_curFwVer) == 0 ){
        					Log.i(TAG, "Found an SNAPSHOT update: "+file);
        					return file;
        				}
        			}
        		}
        	}
        }
        return null;
    }

    /**
     * Check if version defined by firmwareLeft is higher than the firmwareRight one.
     * Based on a comparison from number + point only
     * @param firmwareLeft
     * @param firmwareRight
     * @return true if version left is higher than right one, else false
     */
    @Deprecated
    public static boolean isFirmwareVersionLeftHigherThanRight(String firmwareLeft, String firmwareRight){
    	// check the number and point validities...
		if( firmwareLeft.matches( "[0-9]+(\\.[0-9]+)*" ) && firmwareRight.matches("[0-9]+(\\.[0-9]+)*") ){
			
			String [] firmwareLeftParts = firmwareLeft.split("\\.");
			String [] firmwareRightParts = firmwareRight.split("\\.");
			
			int maxLength = Math.max(firmwareLeftParts.length, firmwareRightParts.length);
			for (int i=0; i<maxLength; ++i)
			{
				int v1 = (i < firmwareLeftParts.length ? Integer.parseInt(firmwareLeftParts[i]) : 0);
				int v2 = (i < firmwareRightParts.length ? Integer.parseInt(firmwareRightParts[i]) : 0);
	
				if (v1 < v2)
				{
					return false;
				}
				else if (v1 > v2)
				{
					return true;
				}
			}
			return false;
		}
		else{
			Log.d(TAG, "INVALID FIRMWARE VERSION : "+firmwareLeft + ", " + firmwareRight);
			return false;
		}
	}

    /**
     * Return the firmware version from the firmware file's name
     * @param file name of the firmware file
     * @return firmware version
     */
    private static String getFirmwareVersion(String file)
    {
        // Greedy .* picks the last "SmartLightZ_x.y.z" in the name; only three-part versions
        // match.
        Pattern pattern = Pattern.compile(".*SmartLightZ_(\\d+\\.\\d+\\.\\d+)");
        Matcher matcher = pattern.matcher(file);
        if (matcher.find())
        {
            return matcher.group(1);
        }
        else
        {
            Log.e(TAG, "Couldn't find a version in filename: "+file);
            return null;
        }
    }

    private static String getBLEModuleVersion(String file)
    {
        // Group 2 is the two-part version after the module prefix, e.g. "bpsemi_3.1" gives "3.1".
        Pattern pattern = Pattern.compile(".*(bpsemi_|asian_rf_|luxon_|jing_xun_)(\\d+\\.\\d+)");
        Matcher matcher = pattern.matcher(file);
        if (matcher.find())
        {
            return matcher.group(2);
        }
        else
        {
            Log.e(TAG, "Couldn't find BLE module's version in filename: "+file);
            return null;
        }
    }

    private static boolean isSnapshot(String file){
    	// True when "-b_master" or "-b_FEATURE" appears anywhere in the name.
    	Pattern pattern = Pattern.compile(".*-b_(master|FEATURE)");
    	Matcher matcher = pattern.matcher(file);
    	if( matcher.find() ){
    		return true;
    	}
    	else {
            return false;
        }
    }

    public static String getVersion() {
        return BuildConfig.FW_VERSION;
    }
}
