/*
 * Checks InternetUtils.isInternetAccessWorking and the waiting screen. The check answers true
 * against a local host, after one request for "/", and false when no host answers. With no active
 * network, PendingActionActivity starts InternetAccessActivity. That screen stays open until a
 * resume finds a connected network, and then finishes.
 */
package com.melmelio.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melmelio.smart.control.InternetAccessActivity;
import com.melmelio.smart.control.PendingActionActivity;
import com.melmelio.standin.hosts.LocalHosts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/** Whether the internet is reachable, and the screen that waits for it. */
@RunWith(RobolectricTestRunner.class)
public class InternetUtilsTest {

    @Test
    public void reachabilityCheckAsksTheCheckedHost() throws Exception {
        // The local hosts are opened with try-with-resources, so they are closed before the next
        // test; the no-host test depends on that.
        try (LocalHosts hosts = LocalHosts.start()) {
            assertEquals(Boolean.TRUE, check());
            // Exactly one request was made, and it was for the root path.
            assertEquals(Collections.singletonList("/"), hosts.requests());
        }
    }

    @Test
    public void reachabilityCheckFailsWhenNoHostAnswers() throws Exception {
        // FALSE rather than null shows that the callback did arrive within the wait, with a
        // negative answer.
        assertEquals(Boolean.FALSE, check());
    }

    @Test
    public void syncWithoutNetworkWaitsOnInternetScreenUntilNetworkReturns() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no network at all.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Activity pending = Robolectric.buildActivity(PendingActionActivity.class).setup().get();
        Intent next = shadowOf(pending).getNextStartedActivity();
        assertEquals(InternetAccessActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<InternetAccessActivity> waiting = Robolectric.buildActivity(InternetAccessActivity.class, next).setup();
        assertFalse(waiting.get().isFinishing());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The waiting screen rechecks the network when it resumes, so a pause and resume is enough
        // to make it finish.
        waiting.pause().resume();
        assertTrue(waiting.get().isFinishing());
    }

    /** Runs the app's check and waits (up to 10 s) for its answer on the main thread. */
    private static Boolean check() throws InterruptedException {
        // The answer arrives through a callback, so it is held in an AtomicReference until it is
        // set.
        AtomicReference<Boolean> answer = new AtomicReference<>();
        InternetUtils.isInternetAccessWorking(RuntimeEnvironment.getApplication(), answer::set);
        // At most 1000 passes of 10 ms, about 10 s in all. Each pass idles the main looper, where
        // the callback may be posted. A timeout leaves null, which fails the caller's
        // assertEquals.
        for (int i = 0; i < 1000 && answer.get() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return answer.get();
    }
}
