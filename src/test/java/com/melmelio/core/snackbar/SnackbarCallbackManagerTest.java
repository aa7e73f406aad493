/*
 * Robolectric checks of the status snackbars that the home screen (MainActivity) and the login
 * screen put up for Bluetooth, internet and location. Each check sets one shadowed service state,
 * builds the screen, and idles the main looper so the screen's posted work runs. It then reads
 * which snackbar texts are visible by walking the window's view tree. It changes the service again
 * through a broadcast or an activity result and reads the texts once more. One check instead
 * counts the location receivers registered on the application as the screen moves through its
 * lifecycle.
 */
package com.melmelio.core.snackbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.core.R;
import com.melmelio.core.application.AwoxActivity;
import com.melmelio.smart.control.LoginActivity;
import com.melmelio.smart.control.MainActivity;
import com.melmelio.standin.gms.PlayServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;

/** The status snackbars for Bluetooth, internet and location, and the settings check. */
@RunWith(RobolectricTestRunner.class)
public class SnackbarCallbackManagerTest {

    /**
     * Shared by every helper and set anew before each test, so no state carries over from a
     * previous test's application.
     */
    private Application app;
    private BluetoothAdapter adapter;
    private LocationManager location;

    /**
     * Grants the location and Bluetooth permissions and turns the adapter on before each test. A
     * test then sees the Bluetooth snackbar only when it switches the adapter off itself.
     */
    @Before
    public void grantPermissions() {
        app = RuntimeEnvironment.getApplication();
        // The two Bluetooth permissions are passed as plain strings; the shadow grants permissions
        // by name.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        adapter = BluetoothManagerCompat.getAdapter(app);
        location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        setBluetooth(true);
    }

    @Test
    public void homeShowsBluetoothOffUntilTheAdapterComesOn() throws Exception {
        // The adapter must be off before the screen is built, because the screen checks the
        // services while it is being set up.
        setBluetooth(false);
        AwoxActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // A singleton list means exactly one snackbar is visible, so the other two services
        // produced none.
        assertEquals(Collections.singletonList(app.getString(R.string.service_bluetooth)), shown(home));

        // The user accepts the Bluetooth prompt while the adapter is still off. The result is
        // delivered on a worker thread so that a wait for the adapter cannot hold the test.
        FutureTask<Void> result = new FutureTask<>(
                () -> shadowOf(home).callOnActivityResult(AwoxActivity.REQUEST_ENABLE_BT, Activity.RESULT_OK, null), null);
        // A daemon thread cannot keep the JVM alive if the result handler never returns.
        Thread worker = new Thread(result);
        worker.setDaemon(true);
        worker.start();
        // The join is bounded at 5 s, so a blocked handler makes the next assertion fail instead
        // of hanging the run.
        worker.join(5000);
        assertTrue("the result waits for the adapter to come on", result.isDone());
        // get() rethrows, wrapped, any exception that callOnActivityResult threw on the worker
        // thread.
        result.get();
        // The snackbar stays because the adapter is still off after the user accepted.
        assertEquals(Collections.singletonList(app.getString(R.string.service_bluetooth)), shown(home));

        // The state observer clears the snackbar once the adapter reports it is on.
        setBluetooth(true);
        // The shadow already reports STATE_ON from the line above, so an observer that re-reads
        // the adapter agrees with the broadcast extra.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertEquals(Collections.emptyList(), shown(home));
    }

    @Test
    public void loginShowsNoInternetUntilTheNetworkReturns() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is disconnected and mobile is always disconnected (see setWifi), so the login
        // screen finds no network when it starts.
        setWifi(connectivity, NetworkInfo.State.DISCONNECTED);
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        assertEquals(Collections.singletonList(app.getString(R.string.service_internet_disabled)), shown(login));

        setWifi(connectivity, NetworkInfo.State.CONNECTED);
        // The connectivity broadcast is what tells the screen that the network came back; changing
        // the shadow alone notifies nothing.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(Collections.emptyList(), shown(login));
    }

    @Test
    public void locationOffAsksTheSettingsResolutionAndClearsWhenAccepted() {
        // Both the GPS and the network provider are turned off, so no location provider is on.
        setLocation(false);
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(Collections.singletonList(app.getString(R.string.service_location)), shown(home));

        // Tapping the location snackbar's action is what starts the settings resolution.
        tapAction(home);
        // The resolution is started for a result through an IntentSender, which the shadow records
        // along with its request code.
        ShadowActivity.IntentSenderRequest resolution = shadowOf(home).getLastIntentSenderRequest();
        assertEquals(AwoxActivity.REQUEST_GPS, resolution.requestCode);
        // Firing the sender must open the system location settings.
        resolution.send();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // The user accepts: location comes on and the result comes back to the screen.
        setLocation(true);
        // The result is fed back under the same request code the resolution used, so the screen
        // treats it as the answer to its own request.
        shadowOf(home).callOnActivityResult(resolution.requestCode, Activity.RESULT_OK, null);
        idle();
        assertEquals(Collections.emptyList(), shown(home));
    }

    @Test
    public void withoutPlayServicesNoDialogOpensAndTheLocationRequestStaysQueued() {
        // With Play services reported unavailable, tapping the action must open no resolution.
        PlayServices.setAvailable(false);
        setLocation(false);
        AwoxActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        tapAction(home);
        assertNull(shadowOf(home).getLastIntentSenderRequest());
        // The GPS activation snackbar is still in the manager's list, so it remains queued for
        // later.
        assertTrue(home.mSnackbarManager.mSnackbarList.contains(home.mSnackbarManager.mSnackbarGPSActivation));
    }

    @Test
    public void locationReceiverIsDroppedWhenTheScreenPausesAndBackWhenItReturns() {
        // setup() runs create, start and resume, so the receiver exists once the screen is
        // resumed.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertEquals(1, locationReceivers());

        home.pause();
        idle();
        assertEquals(0, locationReceivers());

        // The user leaves the screen and comes back to it.
        home.stop().restart().resume();
        idle();
        assertEquals(1, locationReceivers());

        // After destroy, no location receiver may remain registered on the application.
        home.pause().stop().destroy();
        idle();
        assertEquals(0, locationReceivers());
    }

    /**
     * Both the enabled flag and the adapter state are set, so code reading either one sees the
     * same value.
     */
    private void setBluetooth(boolean on) {
        shadowOf(adapter).setEnabled(on);
        shadowOf(adapter).setState(on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
    }

    private void setLocation(boolean on) {
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    /**
     * Builds a Wi-Fi NetworkInfo whose detailed state matches the given state, and makes it both
     * the active network and the Wi-Fi entry. Mobile is always reported disconnected, so only the
     * Wi-Fi state decides.
     */
    private static void setWifi(ConnectivityManager connectivity, NetworkInfo.State state) {
        NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        NetworkInfo info = ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state);
        shadowOf(connectivity).setActiveNetworkInfo(info);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    /** Receivers registered on the application for location provider changes. */
    private long locationReceivers() {
        // Counts the registered receivers whose filter has PROVIDERS_CHANGED_ACTION; a receiver
        // registered twice counts twice.
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction(LocationManager.PROVIDERS_CHANGED_ACTION)).count();
    }

    private static void idle() {
        // Runs main-looper tasks due within the next 5 s, moving the clock forward, so that
        // delayed checks run as well.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
    }

    private static void tapAction(Activity activity) {
        // Clicks the first view in the decor tree with the snackbar action id; if none is shown,
        // findViewById returns null and the click throws.
        activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
    }

    /** The texts of the snackbars on screen. */
    private static List<String> shown(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // An invisible or gone view is skipped together with all its children, so a hidden
        // snackbar's text is not counted.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() == com.google.android.material.R.id.snackbar_text) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
