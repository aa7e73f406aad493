/*
 * Base activity that takes its layout from the subclass's setContentView(), uses the toolbar as
 * action bar with its navigation button acting as back, and holds a HomeDbHelper plus the
 * DeviceScanner instance for subclasses. While an action mode is active it swaps the status bar
 * color and restores the saved one afterwards. Opening the change-photo dialog is gated behind the
 * read-storage permission on API 23 and up. A granted request only sets a flag, and the dialog is
 * then shown in the next onResume.
 */
package com.melmelio.smart.control;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import android.view.View;
import android.view.Window;

import com.melmelio.core.DeviceScanner;
import com.melmelio.core.db.HomeDbHelper;

import java.util.Arrays;

public abstract class ToolbarActivity extends NotifierActivity {
    protected static final int REQUEST_PERMISSION_STORAGE = 1;

    protected Toolbar mToolbar;

    protected ActionMode mActionMode;
    protected int mStatusBarColor;

    protected HomeDbHelper mHelper;
    protected DeviceScanner mDeviceScanner;

    private boolean showChangePhotoDialog = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById; a layout without R.id.toolbar leaves mToolbar null, and
        // both toolbar setup steps are then skipped.
        setContentView();
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
        }
        if (mToolbar != null) {
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        // Created here and closed in onDestroy, so mHelper is only usable between those two
        // callbacks.
        mHelper = new HomeDbHelper(this);
        mDeviceScanner = DeviceScanner.getInstance();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHelper.close();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is set by onRequestPermissionsResult and cleared before showing, so one grant
        // opens the dialog once, after the activity has resumed.
        if (showChangePhotoDialog) {
            showChangePhotoDialog = false;
            ChangePhotoDialogFragment.instantiate().show(getSupportFragmentManager(), null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    protected abstract void setContentView();

    @Override
    public void onSupportActionModeStarted(@NonNull ActionMode mode) {
        super.onSupportActionModeStarted(mode);

        // enable the "dark mode"
        if (mActionMode == null) {
            // Only a start while no mode is tracked saves the color, so a second start cannot
            // overwrite the saved original with the dark color.
            mActionMode = mode;
            Window window = getWindow();
            mStatusBarColor = WindowCompat.getStatusBarColor(window);
            WindowCompat.setStatusBarColor(window, ResourcesCompat.getColor(getResources(), R.color.action_mode_dark, null));
        }
    }

    @Override
    public void onSupportActionModeFinished(@NonNull ActionMode mode) {
        super.onSupportActionModeFinished(mode);

        // disable the "dark mode"
        if (mActionMode != null) {
            mActionMode = null;
            Window window = getWindow();
            WindowCompat.setStatusBarColor(window, mStatusBarColor);
            // Reset so getStatusBarColor returns 0 while no action mode is active.
            mStatusBarColor = 0;
        }
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    public ActionMode getActionMode() {
        return mActionMode;
    }

    public int getStatusBarColor() {
        return mStatusBarColor;
    }

    /**
     * Called when the number of devices with a firmware update changes by inc. Activities that
     * show that number override it.
     */
    public void refreshUpgradeNumber(int inc) {
    }

    /**
     * Shows the wait dialog through this activity's notify broadcast.
     */
    public void showProgressDialog() {
        notify(this, KEY_PROGRESS_MESSAGE);
    }

    public void hideProgressDialog() {
        notify(this, KEY_SUCCEED_MESSAGE);
    }

    // permissions helpers

    public void askChangePhotoDialog() {
        // Below API 23 no runtime request is made, so the dialog opens directly.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasReadExternalStoragePermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (hasReadExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
                // The answer arrives in onRequestPermissionsResult tagged with
                // REQUEST_PERMISSION_STORAGE.
                requestPermissions(new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE
                }, REQUEST_PERMISSION_STORAGE);
            } else {
                ChangePhotoDialogFragment.instantiate().show(getSupportFragmentManager(), null);
            }
        } else {
            ChangePhotoDialogFragment.instantiate().show(getSupportFragmentManager(), null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Arrays.equals demands exactly one result equal to PERMISSION_GRANTED; a denial or an
        // empty result array leaves the flag false, so no dialog appears.
        if(requestCode == REQUEST_PERMISSION_STORAGE && Arrays.equals(grantResults, new int[]{PackageManager.PERMISSION_GRANTED})) {
            showChangePhotoDialog = true;
        }
    }
}
