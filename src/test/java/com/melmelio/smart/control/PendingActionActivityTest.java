/*
 * Each test starts from a reset cloud backend with one new user, whose email and the shared
 * PASSWORD are registered with the Android AccountManager. The first test logs in, lets
 * PendingActionActivity request a sync for that account, then runs the sync and expects
 * MainActivity to start only after it. The second opens the onboarding pager on its third page and
 * waits until the app is signed in as that account. Waits go through await with a label naming
 * what is awaited.
 */
package com.melmelio.smart.control;

import static com.melmelio.smart.control.cloud.CloudTestSupport.PASSWORD;
import static com.melmelio.smart.control.cloud.CloudTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Application;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.melmelio.core.db.HomeContract;
import com.melmelio.smart.control.cloud.CloudTestSupport;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

/** The onboarding pager signs in with the stored account; the first sync is awaited before home. */
@RunWith(RobolectricTestRunner.class)
public class PendingActionActivityTest {

    private Application app;
    private Account account;

    @After
    public void tearDown() throws Exception {
        // Paired with the reset in setUp, so cloud state does not carry into the next test.
        CloudTestSupport.tearDown();
    }

    @Before
    public void setUp() throws Exception {
        CloudTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        String email = CloudTestSupport.newUser(true);
        account = new Account(email, "com.melmelio");
        // Registers the account with its password, so the app can sign in with it without user
        // input.
        android.accounts.AccountManager.get(app).addAccountExplicitly(account, PASSWORD, null);
    }

    @Test
    public void homeOpensOnceTheFirstSyncHasFinished() throws Exception {
        // Logged in beforehand, so the activity starts with a current user.
        ParseUser.logIn(account.name, PASSWORD);
        PendingActionActivity activity = Robolectric.buildActivity(PendingActionActivity.class).setup().get();
        await("the sync request", () -> {
            // getStatus stays null until a sync has been requested for this account and authority,
            // hence the null check.
            ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, HomeContract.AUTHORITY);
            return status != null && status.syncRequests > 0;
        });
        // While the sync is only requested, nothing is started: home must wait for it.
        assertEquals(null, Shadows.shadowOf(activity).peekNextStartedActivity());

        // Performs the sync the activity requested; only after it may the activity finish and open
        // home.
        assertTrue(CloudTestSupport.runRequestedSync(account));
        await("home", activity::isFinishing);
        // getNextStartedActivity consumes the intent, where peek above only looked.
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onboardingSyncPageSignsInWithTheStoredAccount() {
        OverviewActivity activity = Robolectric.buildActivity(OverviewActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2, false);
        await("the sign-in", () -> ParseUser.getCurrentUser() != null);
        assertEquals(account.name, ParseUser.getCurrentUser().getEmail());
        await("the hidden log-in link", () -> {
            View link = ((ViewPager) activity.findViewById(R.id.pager)).findViewById(R.id.log_in);
            // The link may not exist yet while the page is being built, hence the null check
            // before reading its visibility.
            return link != null && link.getVisibility() == View.GONE;
        });
    }
}
