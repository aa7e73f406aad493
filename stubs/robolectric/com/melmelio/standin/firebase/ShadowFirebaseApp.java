/*
 * Stand-in for what Android does at process start before the Application runs: it creates the
 * manifest's content providers, of which Firebase's (FirebaseInitProvider) starts the default
 * FirebaseApp from the google-services values. Robolectric, the host here, creates no provider by
 * itself, so the default app is started the same way on the first FirebaseApp.getInstance().
 */
package com.melmelio.standin.firebase;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.google.firebase.FirebaseApp;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

@Implements(FirebaseApp.class)
public class ShadowFirebaseApp {

    @Implementation
    protected static FirebaseApp getInstance() {
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        }
        return reflector(FirebaseAppReflector.class).getInstance();
    }

    @ForType(FirebaseApp.class)
    interface FirebaseAppReflector {
        @Static
        @Direct
        FirebaseApp getInstance();
    }
}
