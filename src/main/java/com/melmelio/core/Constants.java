/*
 * Collects shared constants: device-count and retry thresholds for mesh setup, MAC address
 * prefixes, analytics event and parameter names, a store link base, environment names, preference
 * names and keys, and tutorial timing. getEnvFromFlavor is its only method and maps a build flavor
 * string to one of the environment names.
 */
package com.melmelio.core;

public class Constants {

    /**
     * The MIN_ thresholds are device counts and the failure threshold is a count of connection
     * attempts.
     */
    public static final int MIN_ZIGBEE_MESH_DEVICE_COUNT_FOR_NETWORK_ACTIVATION = 1;
    public static final int MIN_DEVICE_COUNT_FOR_MESH_ASSISTANCE = 2;
    public static final int MIN_DEVICE_COUNT_FOR_AUTO_MESH_NETWORK = 1;
    public static final int FAILED_MESH_CONNECTION_ATTEMPTS_THRESHOLD = 2;

    public static final boolean START_GATEWARE = true;
    public static final short MESH_ADDRESS_ALL = -1; // 0xffff
    public static final String TELINK_START_MAC_ADDRESS_3_BYTES = "A4C138";
    /**
     * Same value as com.melmelio.bluetooth.Constants.AWOX_MAC_ADDRESS_PREFIX.
     */
    public static final String TELINK_START_MAC_ADDRESS = "A4:C1";
    /**
     * Same three bytes as TELINK_START_MAC_ADDRESS_3_BYTES, written with colons.
     */
    public static final String TELINK_MAC_ADDRESS_RANGE = "A4:C1:38";

    // Analytics
    public static final String EVENT_SIGNUP = "sign_up";
    public static final String EVENT_LOGIN = "login";
    public static final String EVENT_DELETE_ACCOUNT = "DeleteAccount";
    public static final String EVENT_LOGOUT = "logout";
    public static final String EVENT_POWER_ON = "PowerOn";
    public static final String EVENT_POWER_OFF = "PowerOff";
    public static final String EVENT_WIDGET_POWER_ON = "WidgetPowerON";
    public static final String EVENT_WIDGET_POWER_OFF = "WidgetPowerOFF";
    public static final String EVENT_WIDGET_SAVED = "WidgetSaved";
    public static final String EVENT_THEME = "Theme";
    public static final String EVENT_PRESET = "Preset";
    public static final String EVENT_PALETTE = "Palette";
    public static final String EVENT_ANIMATION = "Animation";
    public static final String EVENT_LIGHT_SCHEDULE = "LightSchedule";
    public static final String EVENT_PLUG_SCHEDULE = "PlugSchedule";
    public static final String EVENT_DISCO_MODE = "DiscoMode";
    public static final String EVENT_CONNECTION_FAILED = "ConnectionFailed";
    /**
     * EVENT_PARAM_ constants name event parameters rather than events.
     */
    public static final String EVENT_PARAM_MODEL_NAME = "modelName";
    public static final String EVENT_PARAM_LIGHT_COLOR = "RGB";
    public static final String EVENT_PARAM_LIGHT_WHITE_BRIGHTNESS = "whiteBrightness";
    public static final String EVENT_PARAM_LIGHT_COLOR_BRIGHTNESS = "colorBrightness";
    public static final String EVENT_PARAM_LIGHT_TEMPERATURE = "temperature";
    public static final String EVENT_PARAM_SCHEDULE_TYPE = "Type";
    public static final String EVENT_PARAM_INDEX = "index";

    // Google Play Store
    public static final String GOOGLE_PLAY = "https://play.google.com/store/apps/details?id=";

    // Environment
    public static final String PREPROD = "preprod";
    public static final String PROD = "prod";
    public static final String DEV = "dev";

    // Preferences
    public static final String PREF_NAME_PENDING_ACTION = "com.melmelio.smart.control.PendingActionActivity";
    public static final String PREF_NAME_UPDATE_POP_UP = "UPDATE_POP_UP";
    public static final String PREF_KEY_UPDATE_POP_UP_DATE = "UPDATE_POP_UP_DATE";
    public static final String PREF_KEY_ROOM_MIGRATION = "room_migration";
    public static final String PREF_KEY_DISPLAY_LOCATION_ACTIVATION_POPUP = "PREF_KEY_DISPLAY_LOCATION_ACTIVATION_POPUP";

    /**
     * Counted in days from first installation, while the display period that follows is counted in
     * weeks.
     */
    public static final int NUMBER_OF_DAYS_AFTER_FIRST_INSTALLATION_BEFORE_DISPLAYING_HOME_CONTROL_TUTORIAL = 7;
    public static final int NUMBER_OF_WEEKS_DISPLAYING_HOME_CONTROL_TUTORIAL = 5;

    public static final String PREF_KEY_SUCCESSFUL_ACTION_COUNT_KEY = "successful_action_count_key";
    public static final String HOME_CONTROL_FLAVOR_PREFIX = "homecontrol";
    public static final long WRITE_DELAY = 200L;

    /**
     * Picks the environment by prefix: a flavor starting with "prod" gives PROD, one starting with
     * "preprod" gives PREPROD, and anything else, including "homecontrolProd", falls back to DEV.
     * The match is case-sensitive, and a null flavor throws NullPointerException.
     */
    public static String getEnvFromFlavor(String flavor) {
        String env = DEV;
        // "preprod" does not start with "prod", so the order of the two checks does not change the
        // result.
        if (flavor.startsWith(PROD)) {
            env = PROD;
        } else if (flavor.startsWith(PREPROD)) {
            env = PREPROD;
        }
        return env;
    }
}
