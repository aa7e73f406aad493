/*
 * Stores a bridge device, starts the gateware and disconnects the bridge, then opens the bridges
 * screen and checks its first row's name and model. Reconnecting the bridge should put it in the
 * PressLink state and make the screen show a link action. Clicking that action starts the bridge
 * wizard with the press-link extra. The test runs the wizard until Next is enabled, finishes it
 * with RESULT_OK and waits for the bridge to report Connected. One flag, set by the listener on
 * either outcome, marks when the disconnect has answered.
 */
package com.melmelio.smart.control.gateware;

import static com.melmelio.gateware.GatewareTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.gateware.GatewareTestSupport;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.connection.ConnectionState;
import com.melmelio.gateware.resource.device.IBridgeDevice;
import com.melmelio.smart.control.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicBoolean;

/** A stored Hue bridge that asks for its link button is linked again from the bridges screen. */
@RunWith(RobolectricTestRunner.class)
public class GatewareLinkTest {

    @Test
    public void bridgeAskingForPressLinkIsLinkedThroughTheWizard() {
        GatewareTestSupport.storeDevice("001788fffe0a1b00", "Hue bridge", "HueBridge");
        GatewareTestSupport.startGateware();
        IBridgeDevice bridge = (IBridgeDevice) GatewareTestSupport.device("hue-bridge");
        AtomicBoolean done = new AtomicBoolean();
        // Disconnecting first leaves the stored bridge unlinked, so the later connect asks for its
        // link button.
        bridge.disconnect(listener(done));
        await("bridge unlinked", done::get);

        Activity bridges = Robolectric.buildActivity(GatewareActivity.class).setup().get();
        RecyclerView list = bridges.findViewById(android.R.id.list);
        // Robolectric does not lay out the RecyclerView by itself; a measure and a 1000x2000
        // layout make it bind rows, so getChildAt(0) returns the first one.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        View row = list.getChildAt(0);
        assertEquals("Hue bridge", ((TextView) row.findViewById(R.id.display_name)).getText().toString());
        assertEquals(bridges.getString(R.string.gateware_bridge_hue),
                ((TextView) row.findViewById(R.id.model_name)).getText().toString());
        // Clears the reused flag so that it reflects only the connect call, not the earlier
        // disconnect.
        done.set(false);
        bridge.connect(listener(done));
        // Searches the whole decor view, because the link action is expected to appear only after
        // the bridge enters PressLink.
        await("link action offered", () -> bridges.getWindow().getDecorView().findViewById(R.id.link) != null);
        assertEquals(ConnectionState.PressLink, bridge.getConnectionState());
        View link = bridges.getWindow().getDecorView().findViewById(R.id.link);
        link.performClick();

        // Robolectric records the started intent without running it, so the wizard is built by
        // hand from that intent.
        Intent next = Shadows.shadowOf(bridges).getNextStartedActivity();
        assertTrue(next.getBooleanExtra(BridgeWizardActivity.EXTRA_PRESS_LINK, false));
        ActivityController<BridgeWizardActivity> wizard = Robolectric.buildActivity(BridgeWizardActivity.class, next).setup();
        Button finish = wizard.get().findViewById(R.id.next);
        // Next stays disabled until the wizard has linked the bridge, so the wait covers the
        // asynchronous link.
        await("bridge linked", finish::isEnabled);
        finish.performClick();
        assertTrue(wizard.get().isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(wizard.get()).getResultCode());
        // Connected arrives asynchronously after the wizard closes, hence a wait rather than a
        // direct assertion.
        await("link button pressed", () -> bridge.getConnectionState() == ConnectionState.Connected);
    }

    /**
     * Success and error both set the flag, so await only shows that the call answered, not that it
     * succeeded.
     */
    private static GWListener listener(AtomicBoolean done) {
        return new GWListener() {
            @Override
            public void onSuccess(JSONObject data) {
                done.set(true);
            }

            @Override
            public void onError(int code, String message) {
                done.set(true);
            }
        };
    }
}
