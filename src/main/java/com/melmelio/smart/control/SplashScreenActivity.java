package com.melmelio.smart.control;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.melmelio.core.util.AccountUtils;
import com.parse.ParseUser;

/**
 * Launcher. A user with a verified, not deleted account goes on as after a log-in (to
 * PendingActionActivity while the room migration is pending, else to MainActivity); anyone else
 * goes to LoginActivity.
 */
public class SplashScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // The same test LoginActivity makes before skipping its form.
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null && !AccountUtils.mDeletedAccount && user.get("emailVerified") != null
                && (boolean) user.get("emailVerified")) {
            LoginActivity.nextActivity(this, false);
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
        finish();
    }
}
