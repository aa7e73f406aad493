package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import java.util.UUID;

import com.melmelio.core.util.MeshCredentialsUtils;
import com.melmelio.smart.control.widget.ColorTemperaturePicker;
import com.melmelio.standin.ble.BleAir;
import com.melmelio.standin.ble.TelinkMeshDevice;

import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Switching and dimming, then colour and white temperature, on a stand-in mesh light, from its control screen opened from the home list. */
@RunWith(RobolectricTestRunner.class)
public class DeviceControlMeshTest {

    private TelinkMeshDevice light;
    private Activity control;

    @Before
    public void setUp() throws Exception {
        BleAir.setUp();
        // the control screen is for a signed-in user (local Parse server, stubs/parse-server)
        ParseUser user = new ParseUser();
        // A random email lets each run sign up a new user without clashing with users left on the
        // server.
        String email = "ble-" + UUID.randomUUID() + "@example.com";
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword("Password1");
        user.signUp();
        MeshCredentialsUtils.updateBLEMeshLocalPreferences(RuntimeEnvironment.getApplication(), MeshHomeTest.MESH, MeshHomeTest.PASSWORD, "ltk");
        light = BleAir.add(TelinkMeshDevice.light("A4:C1:38:00:00:01", MeshHomeTest.MESH, MeshHomeTest.PASSWORD, 1));
        MeshHomeTest.store("room-1", "Kitchen", light, "Ceiling light", "SMLm-c9");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Six seconds for the home list to scan and log in to the mesh before the row is tapped.
        MeshHomeTest.live(6);
        MeshHomeTest.row(main, "Ceiling light").performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        control = Robolectric.buildActivity(DeviceControlActivity.class, next).setup().get();
        MeshHomeTest.live(2);
    }

    /** A finger put down and lifted at (x, y) of the view. */
    public static void tap(View view, float x, float y) {
        // Both events share the same down time; the up event is stamped 50 ms later at the same
        // point.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void switchAndDimTheLight() throws Exception {
        // The light starts on: the first click sends off (0), and the second sends on (1).
        control.findViewById(R.id.power_state).performClick();
        MeshHomeTest.live(1);
        assertEquals(0, light.power);
        control.findViewById(R.id.power_state).performClick();
        MeshHomeTest.live(1);
        assertEquals(1, light.power);

        SeekBar brightness = control.findViewById(R.id.brightness_seekbar);
        brightness.setProgress(50);
        // setProgress does not end a drag, and the screen sends brightness on release, so the
        // release callback is called directly; progress 50 arrives as white brightness 64.
        shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
        MeshHomeTest.live(1);
        assertEquals(64, light.whiteBrightness);
    }

    @Test
    public void setColourThenWhiteTemperature() throws Exception {
        ColorTemperaturePicker picker = control.findViewById(R.id.color_temperature);
        float cx = picker.getWidth() / 2f;
        float cy = picker.getHeight() / 2f;
        // The private geometry fields are read so taps land on the disc edge and the ring's middle
        // whatever the laid-out size.
        float disc = ReflectionHelpers.getField(picker, "mDiscRadius");
        float ring = ReflectionHelpers.getField(picker, "mRingWidth");

        // A tap on the disc's edge to the right of centre sets colour mode (1) with pure red.
        tap(picker, cx + disc, cy);
        MeshHomeTest.live(1);
        assertEquals(1, light.lightMode);
        assertEquals(java.util.List.of(255, 0, 0), java.util.List.of(light.red, light.green, light.blue));

        // A tap halfway across the ring below the centre sets white mode (0) with temperature 64.
        tap(picker, cx, cy + disc + ring / 2);
        MeshHomeTest.live(1);
        assertEquals(0, light.lightMode);
        assertEquals(64, light.whiteTemperature);
    }
}
