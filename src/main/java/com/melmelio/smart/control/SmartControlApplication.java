/*
 * Starts the process-wide services when the app process starts. onCreate sets shared core
 * configuration and starts crash reporting and analytics. Outside demo builds it also sets up the
 * Parse backend through an OkHttp client with certificate pinning. It then migrates a mesh
 * preference and, when mesh credentials and a stored mesh device both exist, starts iBeacon region
 * monitoring that disableRegionBootstrap can later stop. Static helpers expose the application
 * context, the cloud type and a category string per device model, while the ACTION_, SCREEN_NAME_
 * and CATEGORY_ constants are public label strings with no use inside this class.
 */
package com.melmelio.smart.control;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.melmelio.core.ConfigHelper;
import com.melmelio.core.DelayedMeshOperationManager;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.application.LifecycleHandler;
import com.melmelio.core.db.HomeDbHelper;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.CredentialsUtils;
import com.melmelio.core.util.MeshUtils;
import com.melmelio.smart.control.beacon.AwoxBeaconManager;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.util.BitmapUtils;
import com.melmelio.smart.control.util.DeviceUtils;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.ParseUser;

import io.fabric.sdk.android.Fabric;

import java.util.List;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.RegionBootstrap;

public class SmartControlApplication extends Application {
    /**
     * The value is the fully qualified class name, so it changes if the class is renamed or moved
     * to another package.
     */
    public static final String PREFS_NAME = SmartControlApplication.class.getName();

    public static final String CATEGORY_GENERAL = "General";

    public static final String ACTION_CONNECTION_STATE = "Connection state";


    public static final String ACTION_DISCO_STATE = "Disco state";

    public static final String ACTION_COLOR = "Color";
    public static final String ACTION_COLOR_BRIGHTNESS = "Color brightness";
    public static final String ACTION_WHITE_BRIGHTNESS = "White brightness";
    public static final String ACTION_WHITE_TEMPERATURE = "White temperature";

    public static final String ACTION_POWER_STATE = "Power state";
    
    public static final String ACTION_POWER_CONSUMPTION = "Power consumption";
    
    public static final String ACTION_FAN_SPEED = "Fan speed";
    
    public static final String ACTION_ALARM_ON = "Alarm on";
    public static final String ACTION_FAN_ALARM_ON = "Fan alarm on";

    public static final String ACTION_ALARM_OFF = "Alarm off";
    public static final String ACTION_FAN_ALARM_OFF = "Fan alarm off";

    public static final String ACTION_NIGHTLIGHT_ON = "Nightlight on";
    public static final String ACTION_PRESENCE_SIMULATOR_ON = "Presence Simulator on";
    public static final String ACTION_DAWN_SIMULATOR_ON = "Dawn Simulator on";
    public static final String ACTION_PROGRAM_ON = "Program on";
    public static final String ACTION_TIMER_ON = "Timer on";

    public static final String ACTION_DEVICES_COUNT = "Devices count";
    public static final String ACTION_GROUPS_COUNT = "Groups count";
    public static final String ACTION_ROOMS_COUNT = "Rooms count";
    public static final String ACTION_CONTROLLERS_COUNT = "Controllers count";

    public static final String ACTION_GROUP_DEVICES_COUNT = "Group devices count";
    public static final String ACTION_ROOM_DEVICES_COUNT = "Room devices count";
    public static final String ACTION_CONTROLLER_DEVICES_COUNT = "Controller devices count";
    
    
    public static final String ACTION_ENABLE_MESH = "Enable mesh";
    public static final String ACTION_AUTOMATIC_MESH = "Automatic mesh";
    
    public static final String ACTION_COLOR_SEQUENCE_FLASH = "Color sequence flash";
    public static final String ACTION_COLOR_SEQUENCE_SMOOTH = "Color sequence smooth";
    
    public static final String ACTION_RESCUE_PEBBLE = "Rescue Pebble mode";
    public static final String ACTION_DEVICE_UUID = "Device UUID";
    
    public static final String ACTION_MESH_FIRMWARE_UPDATE_STARTED = "Mesh firmware update started";
    public static final String ACTION_MESH_FIRMWARE_UPDATE_SUCCEEDED = "Mesh firmware update succeeded";
    public static final String ACTION_MESH_FIRMWARE_UPDATE_ABORTED = "Mesh firmware update aborted";
    
    /**
     * Favorites
     */
    public static final String ACTION_APPLY_FAVORITE = "Apply favorite";
    public static final String ACTION_ADD_FAVORITE = "Add favorite";
    
    public static final String ACTION_PLAY = "Play";
    public static final String ACTION_CHANGE_PHOTO = "Change photo";
    
	public static final String ACTION_PLUG_SCHEDULE = "Plug schedule";
	public static final String ACTION_SWITCH_CONFIGURATION = "Switch configuration";
	
    

    public static final String SCREEN_NAME_PAIRING = "Pairing screen";
    public static final String SCREEN_NAME_DEVICES = "Devices screen";
    public static final String SCREEN_NAME_GROUPS = "Groups screen";
    public static final String SCREEN_NAME_ROOMS = "Rooms screen";
    public static final String SCREEN_NAME_UPDATE = "Update screen";
    public static final String SCREEN_NAME_PALETTE = "Palette screen";
    public static final String SCREEN_NAME_DISCO = "Disco screen";
    public static final String SCREEN_NAME_ALARMS = "Alarm screen";
    public static final String SCREEN_NAME_ACTIONS = "Actions screen";
    public static final String SCREEN_NAME_CALENDAR = "Schedule screen";
    public static final String SCREEN_NAME_SCHEDULES_MESH = "Schedule Mesh screen";
    public static final String SCREEN_NAME_SEQUENCES = "Sequences screen";
    public static final String SCREEN_NAME_MUSIC = "Music screen";
    public static final String SCREEN_NAME_FAVORITES = "Favorites screen";
    public static final String SCREEN_NAME_PRESETS = "Presets screen";
    public static final String SCREEN_NAME_SWITCHES = "Switches screen";
    public static final String SCREEN_NAME_THEMES = "Themes screen";
    public static final String SCREEN_NAME_GATEWARE = "Gateware screen";
    public static final String SCREEN_NAME_CONSUMPTION = "Consumption screen";
    public static final String SCREEN_NAME_DIFFUSER = "Fan screen";

    
    /**
     * Evaluated once when the class loads; a manufacturer M and model X give "M X". onCreate
     * writes it to the Parse installation as both friendlyName and modelName.
     */
    private static final String MODEL_NAME = Build.MANUFACTURER + " " + Build.MODEL;

    /**
     * mPowerSaver and mRegionBootstrap stay null when initializeBeacons skips its setup.
     * disableRegionBootstrap tests mRegionBootstrap for null to tell whether monitoring was ever
     * started.
     */
    private BackgroundPowerSaver mPowerSaver;
    private RegionBootstrap mRegionBootstrap;
    private Tracker mTracker;

    /**
     * Built in the field initializer with this application, so it exists before onCreate runs;
     * RegionBootstrap delivers region events to it.
     */
    private final AwoxBeaconManager notifier = new AwoxBeaconManager(this);
    /**
     * BEACON_REGION and BEACON_MAJOR are compile-time constants, so using them before their
     * declarations is legal. The unique id and first identifier share one UUID string, and the
     * null third identifier matches any value. disableRegionBootstrap stops monitoring this same
     * instance.
     */
    private final Region mRegion = new Region(BEACON_REGION, Identifier.parse(BEACON_REGION),
            Identifier.fromInt(BEACON_MAJOR), null);

    private static final String BEACON_REGION = "432f5349-6e8d-4806-957a-d3f9735ac71b";
    private static final int BEACON_MAJOR = 352;

    private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Static copy of the application, assigned in onCreate; getContext returns null if called
     * before that.
     */
    private static Context context;

    private NewsHandler mNewsHandler;

    @Override
    public void onCreate() {

        super.onCreate();

        // The core singleton is set up before anything else in this method runs.
        SingletonApplication.INSTANCE.init(this);
        Log.setTag(getString(R.string.debug_tag));

        // The static ConfigHelper fields are written once per process, before the Parse, mesh and
        // beacon setup below runs.
        ConfigHelper.DEMO_MODE = BuildConfig.DEMO_MODE;
        ConfigHelper.AUTORITY = "com.melmelio.smart.control.provider";
        ConfigHelper.ACCOUNT_TYPE = "com.melmelio";
        ConfigHelper.FLAVOR = "prod";

        // Must be assigned before the Parse block, which passes this field to
        // Parse.Configuration.Builder, and before the preference and mesh calls that also read it.
        context = this;

        // Crashlytics
        Fabric.with(this, new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(false).build()).build());

        // Analytics
        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(this);
        googleAnalytics.setDryRun(false);
        mTracker = googleAnalytics.newTracker(R.xml.tracker);

        // Certificate pinning for the Parse server
        String parseURL = "api.example";
        // OkHttp accepts a connection to the parseURL host if any one of these pins matches a
        // certificate in the server's chain; connections to other hosts are not pinned.
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add(parseURL, "sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI=")
                .add(parseURL, "sha256/f0KW/FtqTjs108NpYj42SrGvOB2PpxIVM8nWxjPqJGE=")
                .add(parseURL, "sha256/NqvDJlas/GRcYbcWE8S/IceH9cq77kg0jVhZeAPXq8k=")

                .add(parseURL, "sha256/9+ze1cZgR9KO1kZrVDxA4HQ6voHRCSVNz4RdTCx4U8U=")
                .add(parseURL, "sha256/KwccWaCgrnaw6tsrrSO61FgLacNgG2MMLq8GE6+oP5I=")
                .add(parseURL, "sha256/FfFKxFycfaIz00eRZOgTf+Ne4POK6FgYPwhBDqgqxLQ=")

                .build();

        // newBuilder below copies this client's settings, the pinner included, into the builder
        // handed to Parse, so Parse traffic uses the same pinning.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .certificatePinner(certificatePinner)
                .build();

        // Builder for Parse, keeping the certificate pinning
        OkHttpClient.Builder builder = okHttpClient.newBuilder();


        // Demo builds skip all Parse setup, so no installation is registered or saved.
        if (!BuildConfig.DEMO_MODE) {

            // Initialize Parse
            Parse.initialize(new Parse.Configuration.Builder(context)
                    .applicationId(getString(R.string.application_id))
                    .clientKey(getString(R.string.client_id))
                    .server(getString(R.string.url))
                    .clientBuilder(builder)
                    .build()
            );

            // An ACL with no grants becomes the default for new objects; with the true flag, the
            // Parse SDK also gives the current user access to each object it creates.
            ParseACL defaultACL = new ParseACL();
            ParseACL.setDefaultACL(defaultACL, true);

            ParsePush.subscribeInBackground("");
            ParseInstallation installation = ParseInstallation.getCurrentInstallation();

            // The installation fields are filled in and saved in the background without blocking
            // onCreate. The user pointer is added only when someone is logged in.
            if (installation != null) {

                installation.put("friendlyName", MODEL_NAME);
                installation.put("modelName", MODEL_NAME);
                installation.put("GCMSenderId", GCM_SENDER_ID);

                ParseUser parseUser = ParseUser.getCurrentUser();
                if (parseUser != null) {
                    installation.put("user", parseUser);
                }
                installation.saveInBackground();
            }
        }

        /*
         * If a user is logged in, set the user ID for Crashlytics
         */
        ParseUser parseUser = ParseUser.getCurrentUser();

        // Runs in every build, demo included; when no user is logged in, no identifier is set.
        if (parseUser != null) {
            Crashlytics.setUserIdentifier(parseUser.getObjectId());
        }

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Migration for existing settings: if mesh is enabled but auto-mesh was never stored,
        // auto-mesh is written as false. This must run before setDefaultValues, which only fills
        // absent keys, or the XML default would be stored instead. For example, enable=true with
        // auto absent gives auto=false; enable=false or absent leaves auto absent, so the default
        // applies.
        if (!defaultSharedPreferences.contains("pref_auto_mesh")
                && defaultSharedPreferences.contains("pref_enable_mesh")
                && defaultSharedPreferences.getBoolean("pref_enable_mesh", false)) {
            defaultSharedPreferences.edit().putBoolean("pref_auto_mesh", false).apply();
        }

        // With readAgain false, defaults are applied only if this has never been done before, and
        // they never overwrite stored values.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        MeshUtils.enableMesh(context);

        BitmapUtils.cleanUp(this);

        // May do nothing: beacons start only if credentials and a stored mesh device exist.
        initializeBeacons();

        DeviceUtils.resetPopupNewDevice(defaultSharedPreferences);

        DelayedMeshOperationManager.setOperations(context);

        // This handler supplies the visibility state that isAppInForeground reads.
        registerActivityLifecycleCallbacks(new LifecycleHandler());

        // News handling is enabled only outside demo builds.
        mNewsHandler = new NewsHandler(this, !BuildConfig.DEMO_MODE);
    }

    public NewsHandler getNewsHandler() {
        return mNewsHandler;
    }

    /**
     * Reads LifecycleHandler's static visibility flag, which is kept up to date only because
     * onCreate registers the handler's callbacks.
     */
    public boolean isAppInForeground() {
        return LifecycleHandler.isApplicationVisible();
    }

    /**
     * The cloud account type sent with the Parse session token to the L4H cloud. The gateware
     * reports it back (l4hCloudAccountType), and DeviceScanner compares it with the environment.
     */
    public static String getCloudType() {
        return BuildConfig.ENVIRONMENT;
    }

    public Tracker getTracker() {
        return mTracker;
    }

    /**
     * Maps the two model names below to short codes and returns any other model name unchanged. A
     * switch on a null String throws NullPointerException, so device.modelName must be set.
     */
    public static String getCategory(Device device) {
        String category = device.modelName;

        switch (category) {
            case "StriimLIGHT mini Color":
                category = "SLmC-B13";
                break;

            case "StriimLIGHT Color":
                category = "SLC-B13";
                break;
        }

        return category;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Returns true as soon as one row of the devices table is a mesh device according to
     * DeviceUtils.isMeshDevice; an empty table or no match returns false. Only the three columns
     * needed to build a Device are read, and the sort order only decides which matching row is met
     * first.
     */
    private boolean isMeshDeviceInsideDB() {
        HomeDbHelper helper = new HomeDbHelper(this);
        String[] projection = { "uuid", "friendlyName", "modelName" };

        String sortOrder = "room COLLATE NOCASE ASC, displayName COLLATE NOCASE ASC";
        Cursor cursor = helper.query("devices", projection, null, null, sortOrder);

        Device device = null;
        boolean isMeshDevice = false;
        while (cursor.moveToNext()) {
            String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
            String friendlyName = cursor.getString(cursor.getColumnIndex("friendlyName"));
            String modelName = cursor.getString(cursor.getColumnIndex("modelName"));

            device = new Device(uuid, friendlyName, modelName);

            if (DeviceUtils.isMeshDevice(device)) {
                isMeshDevice = true;
                break;
            }
        }

        // The cursor and helper are closed after the loop, whether it ran to the end or broke
        // early.
        cursor.close();

        helper.close();

        return isMeshDevice;
    }

    /**
     * Monitoring starts only when the stored credentials hold a MESH_PASSWORD entry and the
     * devices table has a mesh device. Because && short-circuits, the database is queried only if
     * the credential check passes.
     */
    private void initializeBeacons() {
        if (CredentialsUtils.getCredentials(this).get("MESH_PASSWORD") != null && isMeshDeviceInsideDB()) {
            Log.e(this, "Initialize Beacon");
            // iBeacon layout
            BeaconManager.setsManifestCheckingDisabled(true);

            // The parser list of the shared BeaconManager is changed in place, and the new layout
            // is appended after any parsers already registered.
            BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this);
            List<BeaconParser> beaconParsers = beaconManager.getBeaconParsers();
            beaconParsers.add(new BeaconParser().setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24"));

            // Creating the RegionBootstrap starts monitoring mRegion and sends its enter and exit
            // events to notifier.
            mRegionBootstrap = new RegionBootstrap(notifier, mRegion);

            // Holding a reference enables battery saving in the background
            mPowerSaver = new BackgroundPowerSaver(this);
        }

    }

    /**
     * Acts only if initializeBeacons created the bootstrap. It stops monitoring the same mRegion
     * instance and removes every monitor notifier from the shared BeaconManager. mRegionBootstrap
     * stays set, so a later call repeats both steps. A RemoteException from the beacon service is
     * only printed.
     */
    public void disableRegionBootstrap() {
        if (mRegionBootstrap != null) {
            try {
                BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this);
                beaconManager.stopMonitoringBeaconsInRegion(mRegion);
                beaconManager.removeAllMonitorNotifiers();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

}
