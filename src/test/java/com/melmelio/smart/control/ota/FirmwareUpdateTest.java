package com.melmelio.smart.control.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.db.HomeContract;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.core.util.MeshCredentialsUtils;
import com.melmelio.smart.control.ControlScreens;
import com.melmelio.smart.control.DeviceSettingsActivity;
import com.melmelio.smart.control.Home;
import com.melmelio.smart.control.MainActivity;
import com.melmelio.smart.control.MeshHomeTest;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SwitchesFragment;
import com.melmelio.smart.control.SwitchesScannerActivity;
import com.melmelio.smart.control.UpdatePopUpActivity;
import com.melmelio.smart.control.util.OtaUtils;
import com.melmelio.smartledrx.SmartLEDRx;
import com.melmelio.smartlightz.SmartLightZ;
import com.melmelio.standin.ble.BleAir;
import com.melmelio.standin.ble.LegacyPlug;
import com.melmelio.standin.ble.SmartSwitchDevice;
import com.melmelio.standin.ble.TelinkMeshDevice;
import com.melmelio.standin.ble.ZigbeeBleDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

/**
 * A device whose advertised firmware is older than the one bundled in the assets is
 * offered the update, and the update screen hands it to the service of its kind.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    /**
     * A device advertising firmware major.minor.patch on BLE module hardware 1.1 (bytes 18-19, or
     * 19-20 for ZigBee firmware above 2.0.27).
     */
    private static Device advertising(String modelName, int major, int minor, int patch) {
        byte[] data = new byte[21];
        data[0] = 0x60;
        data[1] = 0x01;
        // Bytes 10 to 12 carry the version; bytes 18, 19 and 20 are all set to 1, so the hardware
        // reads as 1.1 whichever pair, 18-19 or 19-20, the parser uses.
        data[10] = (byte) major;
        data[11] = (byte) minor;
        data[12] = (byte) patch;
        data[13] = 1;
        data[18] = 1;
        data[19] = 1;
        data[20] = 1;
        // The bytes are wrapped as one advertising structure: a length of 22 counts the 0xFF type
        // byte (manufacturer-specific data) plus the 21 data bytes, for 23 bytes in all.
        byte[] scanRecord = new byte[23];
        scanRecord[0] = 22;
        scanRecord[1] = (byte) 0xFF;
        System.arraycopy(data, 0, scanRecord, 2, data.length);
        // A random UUID per call keeps the devices built by one test apart.
        Device device = new Device(UUID.randomUUID().toString(), modelName, modelName);
        device.hardwareAddress = "A4:C1:38:00:01:01";
        device.scanRecord = scanRecord;
        return device;
    }

    /**
     * Opens the update screen for the intent and returns the service its start button launches;
     * the assertNull below proves nothing starts before the press, and the result is null if the
     * press starts nothing.
     */
    private static Intent startedService(Intent update) {
        Application app = RuntimeEnvironment.getApplication();
        Activity screen = Robolectric.buildActivity(GenericOTAActivity.class, update).setup().get();
        ShadowLooper.idleMainLooper();
        assertNull(Shadows.shadowOf(app).peekNextStartedService());
        screen.findViewById(R.id.start_update).performClick();
        ShadowLooper.idleMainLooper();
        return Shadows.shadowOf(app).getNextStartedService();
    }

    @Test
    public void meshAndZigbeeLightsGoToTheirOwnUpdateService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Version 2.0.0 is older than the bundled 2.2.6 for this model, so an update is offered.
        Device mesh = advertising("SMLm-c9", 2, 0, 0);
        assertTrue(OtaUtils.isUpdateAvailable(mesh));
        Intent meshService = startedService(GenericOTAActivity.getMeshUpdate(app, mesh));
        assertEquals(MeshOTAService.class.getName(), meshService.getComponent().getClassName());
        assertEquals(mesh.uuid, ((Device) meshService.getParcelableExtra("DEVICE")).uuid);
        // The version passed to the service is the bundled library's own, so the stored version
        // later matches what was sent.
        assertEquals(SmartLEDRx.getVersion(), meshService.getStringExtra(GenericOTAActivity.EXTRA_VERSION));

        // 2.0.30 is above 2.0.27, so the hardware is read from bytes 19-20; it is below the
        // bundled 2.0.34.
        Device zigbee = advertising("ESMLzm-c5-GU10", 2, 0, 30);
        assertTrue(OtaUtils.isUpdateAvailable(zigbee));
        Intent zigbeeService = startedService(GenericOTAActivity.getZigbeeMeshUpdate(app, zigbee));
        assertEquals(ZigBeeMeshOTAService.class.getName(), zigbeeService.getComponent().getClassName());
        assertEquals(SmartLightZ.getVersion(), zigbeeService.getStringExtra(GenericOTAActivity.EXTRA_VERSION));
    }

    @Test
    public void bundledFirmwareIsOfferedOnlyToOlderDevicesOfTheSameModule() throws Exception {
        android.content.res.AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        // Only an older version on the same hardware gets a file: 2.2.5 gets the 2.2.6 image, an
        // equal version gets none, and so does 2.10.0, which is higher when compared number by
        // number although it sorts lower as text.
        assertEquals("SMLm_C9_SmartLEDRx_2.2.6-bpsemi_1.1.bin", SmartLEDRx.findUpdateFile(assets, 0x13, "2.2.5", "1.1"));
        assertNull(SmartLEDRx.findUpdateFile(assets, 0x13, "2.2.6", "1.1"));
        assertNull(SmartLEDRx.findUpdateFile(assets, 0x13, "2.10.0", "1.1"));
        // Hardware 1.0 gets nothing even from an older version, since the bundled image is for
        // 1.1.
        assertNull(SmartLEDRx.findUpdateFile(assets, 0x13, "2.0.0", "1.0"));
        assertFalse(OtaUtils.isUpdateAvailable(advertising("SMLm-c9", 2, 2, 6)));
        assertFalse(OtaUtils.isUpdateAvailable(advertising("ESMLzm-c5-GU10", 2, 0, 34)));
    }

    @Test
    public void versionsCompareNumberByNumber() {
        // Parts are compared as numbers: 9 < 16, so 2.0.9 is lower; as text "9" would sort after
        // "16".
        assertTrue(SmartLEDRx.isfirmwareVersionLower("2.0.9", "2.0.16"));
        assertFalse(SmartLEDRx.isfirmwareVersionLower("2.0.16", "2.0.9"));
        assertTrue(SmartLEDRx.isfirmwareVersionLower("1.9.9", "2.0.0"));
        assertFalse(SmartLEDRx.isfirmwareVersionLower("2.1.0", "2.0.16"));
        // The two-part 2.0 is not reported lower than 2.0.1, while compare below reports 1.2 and
        // 1.2.0 equal; the two routines differ on versions of unequal length.
        assertFalse(SmartLEDRx.isfirmwareVersionLower("2.0", "2.0.1"));
        assertEquals(1, FirmwareInfoRawResource.compare("1.10", "1.9"));
        assertEquals(0, FirmwareInfoRawResource.compare("1.2", "1.2.0"));
        // compare returns -1, 0 or 1 in these cases, with 1.10 above 1.9 for the same
        // number-by-number reason.
        assertEquals(-1, FirmwareInfoRawResource.compare("0", "1.0.1"));
    }

    @Test
    public void zigbeeLightReceivesTheBundledFirmwareAndItsVersionIsStored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BleAir.setUp();
        MeshCredentialsUtils.updateBLEMeshLocalPreferences(app, "home-mesh", "s3cret", "ltk");
        MeshCredentialsUtils.updateZigBeeMeshLocalPreferences(app, "home-mesh", "z-pass", "0123456789abcdef");
        ZigbeeBleDevice light = BleAir.add(new ZigbeeBleDevice("A4:C1:38:00:00:59", new byte[]{0x20, 0x3C}, true, "home-mesh", "z-pass", 0x59));
        light.provisionState = ZigbeeBleDevice.PROVISIONED;
        // The light runs 2.0.30, below the bundled 2.0.34.
        light.firmware = new byte[]{2, 0, 30};
        DeviceScanner.getInstance().startBLEScan();
        // Two advertising rounds: each advances the looper by one second of simulated time and
        // sleeps 200 ms of real time for work done off the main thread.
        for (int i = 0; i < 2; i++) {
            BleAir.advertise();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(200);
        }
        Device device = DeviceManager.getInstance().getDeviceByAddress(light.mac);
        // A database row holding the device's current version is inserted before the check and the
        // update, which later read and rewrite that version.
        ContentValues row = new ContentValues();
        row.put(HomeContract.Devices.UUID, device.uuid);
        row.put(HomeContract.Devices.MODEL_NAME, device.modelName);
        row.put(HomeContract.Devices.FIRMWARE_VERSION, "2.0.30");
        DatabaseHelper.getInstance(app).insert(HomeContract.Devices.TABLE_NAME, row);
        assertTrue(OtaUtils.isUpdateAvailable(device));

        Activity screen = Robolectric.buildActivity(GenericOTAActivity.class,
                GenericOTAActivity.getZigbeeMeshUpdate(app, device)).setup().get();
        screen.findViewById(R.id.start_update).performClick();
        // The recorded service intent is built into the service by hand and started with flags 0
        // and start id 1.
        Robolectric.buildService(ZigBeeMeshOTAService.class, Shadows.shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The service connects, waits, erases, then polls the erase state from a Timer thread.
        for (int i = 0; i < 60 && light.image == null; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(200);
        }
        // One more idle after the image arrives, so the completion steps that store the version
        // and update the screen can run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        byte[] bundled;
        try (InputStream in = app.getAssets().open("smartlightz/ESMLzm_c5_GU10_SmartLightZ_2.0.34-bpsemi_1.1.bin")) {
            bundled = in.readAllBytes();
        }
        // the tail packet pads the image to whole 16-byte blocks
        assertEquals((bundled.length + 15) / 16 * 16, light.image.length);
        // Only the prefix is compared, so the content of the padding bytes is not checked.
        assertArrayEquals(bundled, Arrays.copyOf(light.image, bundled.length));
        assertEquals(SmartLightZ.getVersion(), DevicesDbHelper.getFirmwareVersionOfDevice(device.uuid));
        assertEquals(app.getString(R.string.firmware_update_completed), ((TextView) screen.findViewById(R.id.update_state)).getText().toString());
    }

    /** The legacy plug, from its settings' upgrade row: the bundled image goes to the plug and its version is stored. */
    @Test
    public void legacyPlugIsUpdatedFromItsSettings() throws Exception {
        BleAir.setUp();
        LegacyPlug plug = ControlScreens.legacyDevice(new LegacyPlug("C4:BE:84:00:30:01"), "Kettle plug");
        // The user is signed in before the main screen is built.
        ControlScreens.signIn();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MeshHomeTest.live(3);
        // A long press on the plug's row opens its settings; performLongClick returns true only
        // when a listener handled it.
        assertTrue(MeshHomeTest.row(main, "Kettle plug").performLongClick());
        Activity settings = Robolectric.buildActivity(DeviceSettingsActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        MeshHomeTest.live(2);

        View upgrade = settings.findViewById(R.id.linear_layout_upgrade);
        assertEquals(View.VISIBLE, upgrade.getVisibility());
        upgrade.performClick();
        Activity ota = Robolectric.buildActivity(GenericOTAActivity.class, Shadows.shadowOf(settings).getNextStartedActivity()).setup().get();
        ota.findViewById(R.id.start_update).performClick();
        Robolectric.buildService(RevogiOTAService.class, Shadows.shadowOf(ota).getNextStartedService()).create().startCommand(0, 1);
        TextView state = ota.findViewById(R.id.update_state);
        // Up to ten ticks until the state text reads completed.
        for (int i = 0; i < 10 && !ota.getString(R.string.firmware_update_completed).contentEquals(state.getText()); i++) {
            MeshHomeTest.live(1);
        }

        try (InputStream bundled = ota.getResources().openRawResource(R.raw.firmware_smp_b16)) {
            assertArrayEquals(bundled.readAllBytes(), plug.image);
        }
        assertEquals(ota.getString(R.string.firmware_update_completed), state.getText().toString());
        // The stored version is looked up under the UUID derived from the plug's MAC with
        // HardwareUtils.getUuid.
        assertEquals("1.3.0", DevicesDbHelper.getFirmwareVersionOfDevice(HardwareUtils.getUuid(plug.mac)));
    }

    /**
     * Reads a whole raw resource into memory, closing the stream afterwards.
     */
    private static byte[] raw(int resId) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(resId)) {
            return in.readAllBytes();
        }
    }

    /**
     * The message text of the most recently shown dialog.
     */
    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The next screen the activity opened, of the given class (others, like the update prompt, are passed by). */
    private static Intent opened(Activity from, Class<? extends Activity> screen) {
        // Each recorded activity taken here is consumed, including the ones passed by, so a later
        // call starts after them.
        for (Intent next; (next = Shadows.shadowOf(from).getNextStartedActivity()) != null; ) {
            if (screen.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        throw new AssertionError("no " + screen.getSimpleName());
    }

    /**
     * Runs the Nordic DFU update that the screen starts until the screen reports it done. The DFU
     * library works on the service's own thread and waits for the callbacks live() runs.
     */
    private static void dfuUpdate(Intent update) throws Exception {
        // Shared by both Pebble tests: starts the update, builds the recorded DFU service, and
        // waits up to 40 ticks for the done text.
        GenericOTAActivity screen = Robolectric.buildActivity(GenericOTAActivity.class, update).setup().get();
        screen.findViewById(R.id.start_update).performClick();
        Intent dfu = Shadows.shadowOf(screen).getNextStartedService();
        assertEquals(DfuService.class.getName(), dfu.getComponent().getClassName());
        ServiceController<DfuService> service = Robolectric.buildService(DfuService.class, dfu).create().startCommand(0, 1);
        TextView state = screen.findViewById(R.id.update_state);
        for (int i = 0; i < 40 && !screen.getString(R.string.dfu_completed).equals(state.getText().toString()); i++) {
            MeshHomeTest.live(1);
        }
        // The service is destroyed after the loop whether or not the update finished; the
        // assertions that follow then tell which.
        service.destroy();
        assertEquals(screen.getString(R.string.dfu_completed), state.getText().toString());
        assertEquals(screen.getString(R.string.firmware_update_completed), dialogMessage());
    }

    /** The application image in the bundled Smart Pebble DFU zip. */
    private static byte[] pebbleApplication() throws Exception {
        try (ZipInputStream zip = new ZipInputStream(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.firmware_sms_m))) {
            // The application image must be the zip's first entry; readAllBytes then reads only
            // that entry, since the stream ends at the entry's end.
            assertEquals("application.bin", zip.getNextEntry().getName());
            return zip.readAllBytes();
        }
    }

    /**
     * A stored Smart Pebble is offered the bundled image in the update prompt; the prompt sends it
     * into its bootloader, and the Nordic DFU library (DfuService) uploads the image there.
     */
    @Test
    public void smartPebbleIsUpdatedThroughNordicDfuFromTheUpdatePrompt() throws Exception {
        BleAir.setUp();
        // The database row gives the Pebble version 1.4.0 and stores its MAC in lower case.
        SmartSwitchDevice pebble = BleAir.add(SmartSwitchDevice.pebble("C4:BE:84:10:20:3F"));
        ContentValues values = new ContentValues();
        values.put(HomeContract.Devices.UUID, HardwareUtils.getUuid(pebble.mac));
        values.put(HomeContract.Devices.FRIENDLY_NAME, "SMS-M");
        values.put(HomeContract.Devices.DISPLAY_NAME, "Hall pebble");
        values.put(HomeContract.Devices.MODEL_NAME, "SMS-M");
        values.put(HomeContract.Devices.MAC_ADDRESS, pebble.mac.toLowerCase());
        values.put(HomeContract.Devices.ROOM, "Hall");
        values.put(HomeContract.Devices.FIRMWARE_VERSION, "1.4.0");
        Home.db().insert(HomeContract.Devices.TABLE_NAME, values);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Letting the main screen settle is what makes it open the update prompt that opened()
        // takes next.
        Home.idle();
        UpdatePopUpActivity prompt = Robolectric.buildActivity(UpdatePopUpActivity.class, opened(main, UpdatePopUpActivity.class)).setup().get();
        MeshHomeTest.live(2);
        Home.click(prompt.findViewById(android.R.id.list), "Hall pebble");
        MeshHomeTest.live(2);
        // the Pebble rebooted into its bootloader: the update goes to the address after its own
        Intent update = opened(prompt, GenericOTAActivity.class);
        // The bootloader address is the Pebble's own plus one in the last byte: 0x3F + 1 = 0x40.
        assertEquals("C4:BE:84:10:20:40", update.getStringExtra(DfuService.EXTRA_DEVICE_ADDRESS));
        dfuUpdate(update);
        assertArrayEquals(pebbleApplication(), pebble.bootloader.image);
        // After the update the Pebble runs 1.5.0, and the database row below is changed to match.
        assertArrayEquals(new byte[]{1, 5, 0}, pebble.firmware);
        assertEquals("1.5.0", Home.single("SELECT version FROM devices WHERE modelName = 'SMS-M'"));
    }

    /**
     * A new Smart Pebble whose update stopped half-way waits in its bootloader: the switches
     * scanner finds it there and, once the user accepts the update, hands it straight to DfuService
     * at the address after its own.
     */
    @Test
    public void smartPebbleLeftInItsBootloaderIsUpdatedFromTheSwitchesScanner() throws Exception {
        BleAir.setUp();
        SmartSwitchDevice pebble = BleAir.add(SmartSwitchDevice.pebble("C4:BE:84:10:20:3F"));
        // The Pebble is left on 1.3.0 and sitting in its bootloader before the app sees it.
        pebble.firmware = new byte[]{1, 3, 0};
        pebble.enterBootloader();

        // The fragment extra opens the main screen on the switches list.
        Intent controllers = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("fragment", SwitchesFragment.class.getName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, controllers).setup().get();
        MeshHomeTest.live(1);
        Shadows.shadowOf(main).clickMenuItem(R.id.add);
        Activity scanner = Robolectric.buildActivity(SwitchesScannerActivity.class, opened(main, SwitchesScannerActivity.class)).setup().get();
        MeshHomeTest.live(2);
        ListView list = scanner.findViewById(android.R.id.list);
        // The scanner lists one device, the Pebble in its bootloader.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Picking it asks the user to accept the update before anything starts.
        assertEquals(scanner.getString(R.string.constrain_pebble_update), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent update = opened(scanner, GenericOTAActivity.class);
        // No command reaches the Pebble, unlike the prompt path, which first sends it into its
        // bootloader.
        assertTrue(pebble.commands.isEmpty());
        assertEquals("C4:BE:84:10:20:40", update.getStringExtra(DfuService.EXTRA_DEVICE_ADDRESS));
        dfuUpdate(update);
        assertArrayEquals(pebbleApplication(), pebble.bootloader.image);
        // back on its own image, it shows in the scanner as a plain switch with the new version
        Shadows.shadowOf(main).clickMenuItem(R.id.add);
        scanner = Robolectric.buildActivity(SwitchesScannerActivity.class, opened(main, SwitchesScannerActivity.class)).setup().get();
        MeshHomeTest.live(2);
        Device found = (Device) ((ListView) scanner.findViewById(android.R.id.list)).getAdapter().getItem(0);
        assertFalse(OtaUtils.isSwitchInDfu(found));
        assertEquals("1.5.0", OtaUtils.getFirmwareVersionAdvertised(found));
    }

    /** A stored mesh remote is offered the bundled image in its settings and takes it from MeshOTAService. */
    @Test
    public void meshRemoteIsUpdatedFromItsSettings() throws Exception {
        BleAir.setUp();
        MeshCredentialsUtils.updateBLEMeshLocalPreferences(RuntimeEnvironment.getApplication(), MeshHomeTest.MESH, MeshHomeTest.PASSWORD, "ltk");
        TelinkMeshDevice remote = BleAir.add(new TelinkMeshDevice("A4:C1:38:00:00:61", new byte[]{0x00, 0x20}, false,
                MeshHomeTest.MESH, MeshHomeTest.PASSWORD, 0x61));
        // The remote reports 1.1.2, and the stored version is set to the same value so that both
        // sides agree.
        remote.firmware = new byte[]{1, 1, 2};
        MeshHomeTest.store("room-1", "Kitchen", remote, "Hall remote", "RCUm");
        Home.db().getWritableDatabase().execSQL("UPDATE devices SET version = '1.1.2' WHERE modelName = 'RCUm'");

        Intent controllers = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("fragment", SwitchesFragment.class.getName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, controllers).setup().get();
        MeshHomeTest.live(2);
        ListView list = MeshHomeTest.find(main.getWindow().getDecorView(), ListView.class);
        // Only DeviceItem rows are clicked, so rows of other types in the list are passed over;
        // opened() then takes the first settings screen that was started.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof DeviceItem) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        DeviceSettingsActivity settings = Robolectric.buildActivity(DeviceSettingsActivity.class, opened(main, DeviceSettingsActivity.class)).setup().get();
        MeshHomeTest.live(2);
        assertTrue(settings.findViewById(R.id.linear_layout_upgrade).performClick());
        GenericOTAActivity screen = Robolectric.buildActivity(GenericOTAActivity.class, opened(settings, GenericOTAActivity.class)).setup().get();
        screen.findViewById(R.id.start_update).performClick();
        Intent ota = Shadows.shadowOf(screen).getNextStartedService();
        assertEquals(MeshOTAService.class.getName(), ota.getComponent().getClassName());
        Robolectric.buildService(MeshOTAService.class, ota).create().startCommand(0, 1);
        // Ten ticks are given for the mesh transfer and its completion to run.
        MeshHomeTest.live(10);

        assertEquals(screen.getString(R.string.firmware_update_completed), dialogMessage());
        assertEquals(screen.getString(R.string.firmware_update_completed), ((TextView) screen.findViewById(R.id.update_state)).getText().toString());
        // The remote holds exactly the bundled image, with no padding.
        assertArrayEquals(raw(R.raw.firmware_rcum), remote.otaImage);
        // The stored version moves from 1.1.2 to 1.2.0 once the update completes.
        assertEquals("1.2.0", Home.single("SELECT version FROM devices WHERE modelName = 'RCUm'"));
    }
}
