/*
 * Checks the account screen's profile photo against locally served avatars. A user whose address
 * has a red avatar registered must see that bitmap, and a second user with none must keep the
 * placeholder drawable. Each test resets the cloud state, clears the image-loader singleton and
 * starts fresh local hosts, then closes them afterwards. openAccountOf logs the user in and opens
 * the activity. It then waits until the shared request queue reports a finished request, and idles
 * the main looper so the answer reaches the view.
 */
package com.melmelio.smart.control.cloud;

import static com.melmelio.smart.control.cloud.CloudTestSupport.PASSWORD;
import static com.melmelio.smart.control.cloud.CloudTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.VolleyManager;
import com.melmelio.standin.hosts.LocalHosts;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.awt.Color;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The profile photo: the account screen shows the Gravatar of the user's address, or keeps the placeholder. */
@RunWith(RobolectricTestRunner.class)
public class GravatarTest {

    /**
     * Started in setUp and closed in tearDown, so each test serves avatars from its own hosts.
     */
    private LocalHosts hosts;

    @Before
    public void setUp() throws Exception {
        CloudTestSupport.reset();
        // The image loader of an earlier test's application would wait for a delivery its looper dropped.
        Field loader = VolleyManager.class.getDeclaredField("sInstance");
        loader.setAccessible(true);
        // With the static field cleared, the next getInstance builds a loader bound to this test's
        // application.
        loader.set(null, null);
        hosts = LocalHosts.start();
    }

    @After
    public void tearDown() throws Exception {
        hosts.close();
        CloudTestSupport.tearDown();
    }

    /** Opens the account screen of that user and waits for the answer to its photo request. */
    private static ImageView openAccountOf(String email) throws Exception {
        ParseUser.logOut();
        ParseUser.logIn(email, PASSWORD);
        RequestQueue queue = VolleyManager.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue();
        AtomicInteger answered = new AtomicInteger();
        // Counts every request the queue finishes, with or without an error, so the wait also ends
        // for an address that has no avatar.
        RequestQueue.RequestFinishedListener<Object> listener = request -> answered.incrementAndGet();
        queue.addRequestFinishedListener(listener);
        AccountViewActivity activity = Robolectric.buildActivity(AccountViewActivity.class).setup().get();
        await("the photo request", () -> answered.get() > 0);
        // Removed before returning so later requests on the shared queue don't add to a counter
        // nobody reads.
        queue.removeRequestFinishedListener(listener);
        // Volley's image loader hands the answers over in batches, 100 ms apart.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return activity.findViewById(R.id.profile_photo);
    }

    @Test
    public void avatarOfTheAddressIsShownAndAnAddressWithoutOneKeepsThePlaceholder() throws Exception {
        String withAvatar = CloudTestSupport.newUser(true);
        hosts.addAvatar(withAvatar, Color.RED);
        ImageView photo = openAccountOf(withAvatar);
        assertTrue(photo.getDrawable() instanceof BitmapDrawable);
        // The avatar was registered with java.awt's red, so the pixel read from the decoded bitmap
        // must equal Android's red.
        assertEquals(android.graphics.Color.RED, ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(5, 5));

        ImageView placeholder = openAccountOf(CloudTestSupport.newUser(true));
        Drawable shown = placeholder.getDrawable();
        // No avatar was registered for this second user, so the view must still hold the drawable
        // created from the placeholder resource.
        assertEquals(R.drawable.profile_photo, Shadows.shadowOf(shown).getCreatedFromResId());
    }
}
