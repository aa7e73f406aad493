package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.Item;
import com.melmelio.core.util.MeshCredentialsUtils;
import com.melmelio.standin.ble.BleAir;
import com.melmelio.standin.ble.BlePeripheral;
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

    private static DeviceControlActivity open(Item item) throws ParseException {
        signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceControlActivity.class);
        intent.putExtra("item", (android.os.Parcelable) item);
        DeviceControlActivity activity = Robolectric.buildActivity(DeviceControlActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Taps the control screen's tabs, each showing its page's title, until this fragment class shows, and returns it. */
    public static <T extends Fragment> T showPage(DeviceControlActivity activity, Class<T> type) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        TabLayout tabs = activity.findViewById(R.id.pager_tab);
        assertEquals(pager.getAdapter().getCount(), tabs.getTabCount());
        for (int i = 0; i < tabs.getTabCount(); i++) {
            assertEquals(pager.getAdapter().getPageTitle(i).toString(), tabs.getTabAt(i).getText().toString());
            tabs.getTabAt(i).view.performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(i, pager.getCurrentItem());
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(fragment) && fragment.getView() != null && fragment.getUserVisibleHint()) {
                    return type.cast(fragment);
                }
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** The first view of this type in the tree, depth first. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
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

    /** Puts a device that is off the mesh in the air and stores it in the room "Kitchen" as the app keeps it. */
    public static <T extends BlePeripheral> T legacyDevice(T standIn, String name) {
        MeshHomeTest.store("room-1", "Kitchen", BleAir.add(standIn), standIn.getName(), name, standIn.getName(), null);
        return standIn;
    }

    /**
     * Opens the home list, lets the stand-ins be scanned, taps the device (or room button) showing
     * this text and, on the control screen, the page of this type while the link comes up.
     */
    public static <T extends Fragment> T legacyOpen(String text, Class<T> page) throws Exception {
        signIn();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MeshHomeTest.live(3);
        Home.click(main.getWindow().getDecorView(), text);
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        T shown = showPage(Robolectric.buildActivity(DeviceControlActivity.class, next).setup().get(), page);
        MeshHomeTest.live(2);
        return shown;
    }
}
