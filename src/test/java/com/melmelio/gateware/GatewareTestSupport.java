package com.melmelio.gateware;

import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.content.Context;
import android.view.View;

import com.melmelio.core.DeviceScanner;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.HomeContract;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.parse.ParseUser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Helpers of the gateware tests: the gateware started as the app starts it (DeviceScanner), the
 * simulated devices of the jawGateware stand-in (stubs/native/gateware/sim.c), a signed-in user on
 * the local Parse stand-in, bounded waits that idle the main looper while the native event thread
 * answers, and what a screen shows. The simulation keeps its state for the whole test run.
 */
public final class GatewareTestSupport {

    private GatewareTestSupport() {
    }

    /**
     * Waits up to 15 s for the condition, running the main looper with its clock moving on as
     * real time does, so that the screens' delayed checks run too.
     */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Starts the gateware scan as the screens do and waits until the simulated devices are in (bridges come last). */
    public static GatewareManager startGateware() {
        copyConfig();
        await("gateware start", () -> {
            DeviceScanner.getInstance().startGatewareScan();
            return manager() != null && manager().isStarted() && device("dio-bridge") != null;
        });
        return manager();
    }

    /**
     * The app copies the gateware's ini files into its files directory once, when the scanner is
     * built; each test has a new files directory, so they are copied again in the same way.
     */
    public static void copyConfig() {
        Context context = RuntimeEnvironment.getApplication();
        GatewareManagerImpl.copyResource(context, R.raw.configpath, GatewareManager.kConfigFileName_Path, false);
        GatewareManagerImpl.copyResource(context, R.raw.gateware, GatewareManager.kConfigFileName_Gateware, false);
    }

    public static GatewareManager manager() {
        return DeviceScanner.getInstance().getGatewareScanner().getGatewareManager();
    }

    /** A simulated device by the last part of its reference, e.g. "wifi-plug". */
    public static IGWDevice device(String name) {
        return manager().getDeviceByReference("/v1/devices/" + name);
    }

    /** Connects the gateware to the L4H cloud for the signed-in user, as L4HConnectionChecker does. */
    public static void connectCloud() throws Exception {
        String token = signIn().getSessionToken();
        manager().handleL4HCloudConnectAction(token, "dev", null);
        await("L4H cloud connection", () -> manager().isL4HCloudConnected());
    }

    /** Signs a fresh user up on the local Parse stand-in, unless one is signed in. */
    public static ParseUser signIn() throws Exception {
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null) {
            user = new ParseUser();
            String email = "gw-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
            user.setUsername(email);
            user.setEmail(email);
            user.setPassword("secret-1");
            user.signUp();
        }
        return user;
    }

    /** Stores a device of the user's home in a room, as the install wizards leave it. */
    public static void storeDevice(String uuid, String name, String model) {
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        ContentValues room = new ContentValues();
        room.put(HomeContract.Rooms.UUID, "room-gw");
        room.put(HomeContract.Rooms.DISPLAY_NAME, "Living room");
        room.put(HomeContract.Rooms.ADDRESS, 0x8002);
        db.insert(HomeContract.Rooms.TABLE_NAME, room);
        ContentValues device = new ContentValues();
        device.put(HomeContract.Devices.UUID, uuid);
        device.put(HomeContract.Devices.FRIENDLY_NAME, name);
        device.put(HomeContract.Devices.DISPLAY_NAME, name);
        device.put(HomeContract.Devices.MODEL_NAME, model);
        device.put(HomeContract.Devices.ROOM, "Living room");
        device.put("syncable", true);
        device.put(HomeContract.Devices.ROOM_UUID, "room-gw");
        db.insert(HomeContract.Devices.TABLE_NAME, device);
    }

    public static List<String> texts(View view) {
        return com.melmelio.smart.control.Home.texts(view);
    }
}
