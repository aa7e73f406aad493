/*
 * Holds a motion sensor's night-light and motion settings as plain fields, with static helpers
 * converting between range ids, progress values and lux range labels.
 */
package com.melmelio.core.model;

/**
 * A model class used to represent a motion sensor configuration
 */
public class PIRConfig implements Cloneable{

    public int nightLightModeType;
    public int nightLightEnabled;
    public int nightlightBrightness;
    public Object nightLightScene;
    public int motionSensorEnabled;
    public int motionSensorSensitivity;
    public int motionSensorTimeout;
    public int motionSensorBrightness;
    public Object motionSensorScene;
    public int luminosityThreshold;
    public int motionSensorModeType;
    /**
     * These bounds are not final, so any code can change them for all users of the class.
     */
    public static int MIN_TIMEOUT_DURATION = 20;
    public static int MAX_TIMEOUT_DURATION = 600;

    /**
     * The default configuration of a motion sensor
     *
     * @return new default motion sensor configuration
     */
    public static PIRConfig getDefaultPIRConfig(){
        // No field is set, so the default has every int at 0 and both scene objects null.
        PIRConfig defaultConfig = new PIRConfig();

        return defaultConfig;
    }

    @Override
    public Object clone(){
        PIRConfig newPIRConfig = null;
        try {
            // Shallow copy that shares the two scene objects with the original; null is returned
            // only if cloning throws, after the stack trace is printed.
            newPIRConfig = (PIRConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace(System.err);
        }
        return newPIRConfig;
    }

    @Override
    public String toString() {
        String pirDescription = "";
        pirDescription += (" nightLightEnabled = " + nightLightEnabled
                                                   + " nightlightBrightness = "
                                                   + nightlightBrightness + "\n");
        pirDescription += (" motionSensorEnabled = " + motionSensorEnabled
                                                   + " motionSensorSensitivity = "
                                                   + motionSensorSensitivity + " timeout = " +"\n" + motionSensorTimeout
                                                   + " motionSensorBrightness = "
                + motionSensorBrightness + "\n");
        pirDescription += "luminosityThreshold = " + luminosityThreshold;
        return pirDescription;
    }

    /**
     * Range ids map down by one with clamping: 1 or below gives 0, 2 to 5 give 1 to 4, and
     * anything above 5 gives 5; e.g. 4 gives 3.
     */
    public static int getProgressFromRangeId(int range){

        int progress = 5;
        if(range <= 1){
            progress= 0;
        } else if(range ==2){
            progress= 1;
        } else if(range ==3){
            progress= 2;
        } else if(range ==4){
            progress= 3;
        } else if(range ==5){
            progress= 4;
        } else {
            progress= 5;
        }
        return progress;
    }

    /**
     * Reverses getProgressFromRangeId: -1 gives 0, 0 gives 1, 1 to 4 give 2 to 5, and 5 or more
     * gives 6. Negatives other than -1 give 2, and range 0 round-trips to 1, not 0.
     */
    public static int getLuxRangeIdFromProgress(int progress){
        int range = 4;

        if(progress == -1){
            range =0;
        } else if(progress == 0){
            range =1;
        } else if(progress <=1){
            range = 2;
        } else if(progress <=2){
            range = 3;
        } else if(progress <=3){
            range =4;
        } else if(progress <=4){
            range = 5;
        } else {
            range = 6;
        }
        return range;
    }

    /**
     * Buckets by upper bound: -1 gives an empty string, any other value up to 5 (negatives
     * included) gives "0-5 Lux", e.g. 42 gives "31-50 Lux", and 100 or more gives "101-2000 Lux".
     */
    public static String getLuxRangeStringFromPercent(int progress){
        String rangeStr  = "";
        if(progress ==-1) {
            rangeStr = "";
        } else if(progress <=5){
            rangeStr = "0-5"+ " Lux";
        } else if(progress <=15){
            rangeStr = "6-15" + " Lux";
        } else if (progress <= 30){
            rangeStr = "16-30" + " Lux";
        } else if (progress <= 50){
            rangeStr = "31-50" + " Lux";
        }
        else if (progress <= 99){
            rangeStr = "51-100" + " Lux";
        } else {
            rangeStr = "101-2000" + " Lux";
        }
        return rangeStr;
    }
}
