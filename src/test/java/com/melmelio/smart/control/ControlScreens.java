package com.melmelio.smart.control;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.melmelio.core.RecordingDeviceController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.model.Item;
import com.melmelio.core.util.MeshCredentialsUtils;
import com.melmelio.standin.ble.BleAir;
import com.melmelio.standin.ble.TelinkMeshDevice;
import com.parse.ParseException;
import com.parse.ParseUser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.UUID;

/** Test helper: opens a device's control screen the way the device list does, for a signed-in user. */
public final class ControlScreens {
    private ControlScreens() {
    }

    /** Signs a new user up on the local Parse server stand-in (the control screen needs a user). */
    public static void signIn() throws ParseException {
        if (ParseUser.getCurrentUser() != null) {
            return;
        }
        ParseUser user = new ParseUser();
        String email = "feat-" + UUID.randomUUID() + "@example.test";
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword("Secret-123");
        user.signUp();
    }

    /** A device of this model whose link is up (its controller records what the screens write). */
    public static RecordingDeviceController connectedDevice(String modelName) {
        Device device = new Device(UUID.randomUUID().toString(), modelName, modelName);
        device.hardwareAddress = "A4:C1:38:00:00:" + String.format("%02X", (int) (Math.random() * 255));
        // Its advertisement: the maker's manufacturer data with firmware 2.0.0 (bytes 10-12), power on.
        device.scanRecord = new byte[]{15, (byte) 0xFF, 0x60, 0x01, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 1};
        device.setLinkedByScan(true);
        return RecordingDeviceController.attach(device);
    }

    /**
     * The home list of a signed-in user whose home holds this mesh stand-in (stored under its model
     * name, on air, the phone keeping its mesh's credentials), once the list has logged in to it.
     */
    public static ActivityController<MainActivity> meshHome(TelinkMeshDevice standIn, String model) throws Exception {
        BleAir.setUp();
        signIn();
        MeshCredentialsUtils.updateBLEMeshLocalPreferences(RuntimeEnvironment.getApplication(), MeshHomeTest.MESH, MeshHomeTest.PASSWORD, "ltk");
        MeshHomeTest.store("room-1", "Kitchen", BleAir.add(standIn), model, model);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MeshHomeTest.live(6);
        return home;
    }

    /**
     * Taps the device's row in the home list, which gives way to the control screen the tap starts
     * (back on the list: close that screen, then resume the list).
     */
    public static ActivityController<DeviceControlActivity> meshOpen(ActivityController<MainActivity> home, String name) throws Exception {
        MeshHomeTest.row(home.get(), name).performClick();
        home.pause();
        ActivityController<DeviceControlActivity> control = Robolectric.buildActivity(DeviceControlActivity.class,
                Shadows.shadowOf(home.get()).getNextStartedActivity()).setup();
        MeshHomeTest.live(2);
        return control;
    }

    public static DeviceControlActivity open(Device device) throws ParseException {
        return open(new DeviceItem(device));
    }

    /** A group of these devices, as the group list hands it to the control screen. */
    public static DeviceControlActivity openGroup(Device... devices) throws ParseException {
        GroupItem group = new GroupItem(UUID.randomUUID().toString(), "Living room", null, 0x8001, 0);
        for (Device device : devices) {
            group.deviceItems.add(new DeviceItem(device));
        }
        return open(group);
    }

    private static DeviceControlActivity open(Item item) throws ParseException {
        signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceControlActivity.class);
        intent.putExtra("item", (android.os.Parcelable) item);
        DeviceControlActivity activity = Robolectric.buildActivity(DeviceControlActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Selects the control screen's tab that shows this fragment class and returns the fragment. */
    public static <T extends Fragment> T showPage(DeviceControlActivity activity, Class<T> type) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i, false);
            ShadowLooper.idleMainLooper();
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(fragment) && fragment.getView() != null) {
                    return type.cast(fragment);
                }
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** The first view of this type in the tree, depth first. */
    public static View find(View view, Class<? extends View> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static List<String> texts(View view) {
        return Home.texts(view);
    }
}
