/*
 * Adds app-level constants on top of the core Constants class: activity request codes, item alpha
 * values, app-rating thresholds and the keys of intent extras passed between screens.
 */
package com.melmelio.smart.control;

public class Constants extends com.melmelio.core.Constants {
    /**
     * Holds the fully qualified class name of MainActivity, so the value follows any rename or
     * package move of that class.
     */
    public static final String PREF_NAME_SMARTCONTROL = MainActivity.class.getName();

    public static final int REQUEST_CODE_TAKE_PHOTO     = 1;
    public static final int REQUEST_CODE_CHOOSE_PHOTO   = 2;

    /**
     * Request code values repeat across names: 1, 2, 3 and 4 each belong to more than one
     * constant, and REQUEST_CODE_ZONE_WIZARD, REQUEST_CODE_OVERVIEW and
     * REQUEST_CODE_MESH_FIRMWARE_UPGRADE all equal 3.
     */
    public static final int REQUEST_CODE_DEVICE_WIZARD = 1;
    public static final int REQUEST_CODE_SETUP_WIFI_DEVICE = 2;
    final static int REQUEST_CODE_ACCOUNT_ACTIVITY = 1;
    protected final static int REQUEST_CODE_ADD_RCU = 2;
    public static final int REQUEST_CODE_ZONE_WIZARD = 3;
    protected final static int REQUEST_CODE_OVERVIEW = 3;
    public static final int REQUEST_CODE_MESH_FIRMWARE_UPGRADE = 3;
    public static final int REQUEST_CODE_SET_SENSOR_SETTINGS = 4;
    protected final static int REQUEST_CODE_UPDATE = 4;
    protected final static int REQUEST_CODE_WIZARD = 5;
    /**
     * Set to 101, outside the 1 to 5 range that the other request codes use.
     */
    final static int REQUEST_CODE_ENABLE_LOCATION_POP_UP = 101;
    /**
     * Alpha factors for item views: 1.0 is fully opaque, and 0.3 leaves a view at thirty percent
     * opacity.
     */
    public static final float ITEM_VIEW_ALPHA_NORMAL = 1.0f;
    public static final float ITEM_VIEW_ALPHA_GREYED_OUT = 0.3f;

    public static final int SUCCESSFUL_ACTION_COUNT_BEFORE_RATING_APP       = 3;
    public static final int DAY_COUNT_BEFORE_RATE_APP_REMINDER              = 30;
    public static final int APP_LAUNCH_COUNT_TO_RATE_APP                    = 3;
    public static final String INTENT_PARAM_HAS_LOGGED_IN_MANUALLY          = "INTENT_PARAM_HAS_LOGGED_IN_MANUALLY";

    public static final String HOMECONTROL_APP_URL                          = "https://play.google.com/store/apps/details?id=com.melmelio.homecontrol";
    /**
     * These four keys are static but not final, so they are not compile-time constants and any
     * code can reassign them at runtime.
     */
    public static String EXTRA_SWITCH_DEVICE                                = "remote_device";
    public static String EXTRA_PAIRED_SWITCH_MODEL_NAME                     = "paired_rcu_model_name";
    public static String EXTRA_ADD_DEVICE_BACK_TO_SWITCH_GROUP              = "add_device_back_to_rcu_group";
    public static String EXTRA_SWITCH_INSTALL_RUNNING                       = "switch_install_running";

    public static final String EXTRA_MESH_ADDRESS = "mesh_address";
    public static final String EXTRA_DEVICE = "device";
    public static final String EXTRA_HIDE_DISCO_MODE = "hide_disco_mode";
    public static final String EXTRA_ITEM = "item";
    public static final String EXTRA_FRAGMENT = "fragment";
    public static final String EXTRA_REPROVISIONING = "reprovisioning";
    public static final String EXTRA_DISPLAY_DEVICE_INTRO_SCREEN = "display_device_intro_screen";
    public static final String EXTRA_IS_AUTO_DISCOVERY_ASSISTANT = "is_auto_discovery_assistant";
    /**
     * Model name of the controller (remote, switch or sensor) whose mesh network a new device
     * comes from: "RCUm", "SCH-D" or "SMS-M".
     */
    public static final String EXTRA_CONTROLLER_MODEL_NAME = "controller_model_name";
}
