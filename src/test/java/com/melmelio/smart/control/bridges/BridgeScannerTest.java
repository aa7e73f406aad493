/*
 * Runs the bridge discovery screen against the copied gateway configuration, waits for exactly one
 * listed bridge and clicks it. The click leads into BridgeWizardActivity, which is built from the
 * intent the scanner started. The wizard must enable its next button once connected. Pressing that
 * button must store the device in the database and switch the button to the finish label.
 */
package com.melmelio.smart.control.bridges;

import static com.melmelio.gateware.GatewareTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.model.Device;
import com.melmelio.gateware.GatewareTestSupport;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.gateware.BridgeWizardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** A bridge found on the network is added through the bridge wizard. */
@RunWith(RobolectricTestRunner.class)
public class BridgeScannerTest {

    @Test
    public void foundBridgeIsConnectedAndStored() {
        GatewareTestSupport.copyConfig();
        Activity scanner = Robolectric.buildActivity(BridgeScannerActivity.class).setup().get();
        RecyclerView list = scanner.findViewById(android.R.id.list);
        await("bridge listed", () -> {
            // A RecyclerView under Robolectric has no child views until it is measured and laid
            // out, so each poll forces a 1000 by 2000 layout pass before counting.
            list.measure(0, 0);
            list.layout(0, 0, 1000, 2000);
            return list.getChildCount() > 0;
        });
        assertEquals(1, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();

        // The click only records the intent; building the wizard from it hands over whatever
        // extras the scanner set.
        Intent next = Shadows.shadowOf(scanner).getNextStartedActivity();
        assertEquals(BridgeWizardActivity.class.getName(), next.getComponent().getClassName());
        BridgeWizardActivity wizard = Robolectric.buildActivity(BridgeWizardActivity.class, next).setup().get();
        Button nextButton = wizard.findViewById(R.id.next);
        await("bridge connected", nextButton::isEnabled);
        nextButton.performClick();

        Device bridge = wizard.getDevice();
        assertEquals("HueBridge", bridge.modelName);
        assertTrue(DevicesDbHelper.isDeviceExist(DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()), bridge));
        // The label changing to the finish string marks that the wizard has moved past its
        // connection step.
        assertEquals(wizard.getString(R.string.finish), nextButton.getText().toString());
    }
}
