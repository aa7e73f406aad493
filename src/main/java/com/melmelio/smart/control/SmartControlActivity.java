/*
 * Main screen of the app, with a navigation drawer whose four entries each swap a fragment into
 * the container. The drawer header shows the signed-in account and the footer holds update,
 * settings, help, news and version entries. onCreate builds the drawer, picks the start fragment
 * from the "fragment" intent extra and fills the account header; onResume re-registers receivers
 * and refreshes the update badge and the news entry. checkUpdate decides whether to open
 * UpdatePopUpActivity, and that activity's result (request 4) recounts the badge.
 * mNoOfupgradeAvailable is shared by those recounts and by the increments from
 * refreshUpgradeNumber.
 */
package com.melmelio.smart.control;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.toolbox.NetworkImageView;
import com.melmelio.apprate.AppRate;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.cloud.AccountManager;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.smart.control.cloud.AccountViewActivity;
import com.melmelio.smart.control.cloud.WearableJobIntentService;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.ota.GenericOTAActivity;
import com.melmelio.smart.control.util.GravatarUtils;
import com.melmelio.smart.control.util.OtaUtils;
import com.melmelio.smart.control.widget.NavigationDrawer;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.melnerix.helpstack.HSHelpStack;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

public class SmartControlActivity extends ToolbarActivity implements AdapterView.OnItemClickListener, View.OnClickListener, NewsHandlerListener {

	/**
	 * Set in onSaveInstanceState and cleared in onResume, so it is true from the moment state is
	 * saved until the next resume.
	 */
	private boolean mSaveInstanceCalled = false;

    /**
     * True when a first back press happened less than 2 seconds ago; onBackPressed sets it and a
     * delayed runnable clears it.
     */
    private boolean mOnBackPressed;
    /**
     * Reports the activity as saved when its state has been saved since the last resume or when it
     * is finishing.
     */
    public boolean isSaveInstanceCalled() {
        return mSaveInstanceCalled || isFinishing();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mSaveInstanceCalled = true;
    }

    private class DrawerToggle extends ToolbarDrawerToggle {

        /**
         * Needs mDrawerLayout to be assigned already; onCreate does this before it adds the
         * toggle.
         */
        DrawerToggle() {
            super(SmartControlActivity.this.mToolbar, SmartControlActivity.this.mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_description);
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            // Any slide, however small, ends an open action mode and collapses an expanded search
            // view, so neither stays active behind the drawer.
            super.onDrawerSlide(drawerView, slideOffset);
            // Close the ActionMode
            if (mActionMode != null) {
                mActionMode.finish();
            }
            // Collapse the SearchView
            if (mToolbar.hasExpandedActionView()) {
                mToolbar.collapseActionView();
            }
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            // The icon is hidden when the cloud isn't needed. The plain cloud icon appears only
            // when both links are up, and the MQTT link is checked first, so the
            // MQTT-not-connected icon wins when both are down.
            if(DeviceScanner.getInstance().getGatewareScanner().isCloudNeeded() == false){
                cloudIconStatus.setVisibility(View.GONE);
            }
            else{
                cloudIconStatus.setVisibility(View.VISIBLE);
                boolean isMqttConnected = DeviceScanner.getInstance().getGatewareScanner().isL4HConnected();
                boolean isMqttCloudConnected = DeviceScanner.getInstance().getGatewareScanner().isL4HCloudConnected();
                if(isMqttConnected && isMqttCloudConnected) {
                    cloudIconStatus.setImageResource(R.drawable.ic_cloud);
                } else if(!isMqttConnected) {
                    cloudIconStatus.setImageResource(R.drawable.ic_cloud_l4h_mqtt_not_connected);
                } else if(!isMqttCloudConnected) {
                    cloudIconStatus.setImageResource(R.drawable.ic_cloud_l4h_cloud_not_connected);
                }
            }
        }
    }

    /**
     * Each row is the TextView from drawer_list_item, showing the entry's title with its icon on
     * the leading side.
     */
    private class DrawerAdapter extends ArrayAdapter<DrawerItem> {

        private LayoutInflater mLayoutInflater;

        DrawerAdapter(Context context) {
            super(context, R.layout.drawer_list_item);
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused. Inflating against the parent without attaching it gives
            // the row the list's layout params.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.drawer_list_item, parent, false);
            }

            DrawerItem drawerItem = getItem(position);
            if (drawerItem != null) {
                TextView textView = (TextView) convertView;
                textView.setText(drawerItem.title);
                textView.setCompoundDrawablesWithIntrinsicBounds(drawerItem.icon, 0, 0, 0);
            }
            return convertView;
        }

    }

    /**
     * title and icon are resource ids; fname is the fully qualified fragment class name that
     * Fragment.instantiate receives in selectItemFragment.
     */
    private class DrawerItem {
        String fname;
        public int title;
        public int icon;
        DrawerItem(int title, int icon, String fname) {
            this.title = title;
            this.icon = icon;
            this.fname = fname;
        }

    }

    public static String TAG = SmartControlActivity.class.getSimpleName();

    public static int LAYOUT_ID = R.layout.activity_smart_control;

    /**
     * onRegisterScanner returns this, so only the BLE scanner is registered for this screen.
     */
    private static final String[] SCANNERS = {"BLE_SCANNER"};

    private DrawerLayout mDrawerLayout;
    private NavigationDrawer mNavigationDrawer;
    private ListView mDrawerList;
    private DrawerAdapter mDrawerAdapter;
    private NetworkImageView mProfilePhoto;
    private TextView mDisplayName;
    private TextView mAccountName;
    private ImageView cloudIconStatus;
    private View footerView;
    /**
     * Badge count in the drawer footer. It is recomputed from the devices table in onCreate,
     * onResume and on request 4, and refreshUpgradeNumber adds to it.
     */
    private int mNoOfupgradeAvailable = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        entryPointNeeded = true;
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mNavigationDrawer = (NavigationDrawer) findViewById(R.id.navigation_drawer);
        mDrawerList = (ListView) findViewById(R.id.drawer_list);
        mDrawerAdapter = new DrawerAdapter(this);

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        // mDrawerLayout must be set before this line because the DrawerToggle constructor reads
        // it.
        mDrawerLayout.addDrawerListener(new DrawerToggle());

        // The order of these adds fixes the positions that the "fragment" extra maps to below:
        // Devices 0, Groups 1, Sensors 2, Controllers 3, each offset by the header count.
        mDrawerAdapter.add(new DrawerItem(R.string.drawer_devices, R.drawable.ic_drawer_devices, DevicesFragment.class.getName()));
        mDrawerAdapter.add(new DrawerItem(R.string.drawer_groups, R.drawable.ic_drawer_groups, GroupsFragment.class.getName()));
        mDrawerAdapter.add(new DrawerItem(R.string.drawer_sensors, R.drawable.ic_sensor, SensorsFragment.class.getName()));
        mDrawerAdapter.add(new DrawerItem(R.string.drawer_controllers, R.drawable.ic_drawer_switches, SwitchesFragment.class.getName()));

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View headerView = layoutInflater.inflate(R.layout.drawer_list_header, mDrawerList, false);
        mProfilePhoto = (NetworkImageView) headerView.findViewById(R.id.profile_photo);
        mDisplayName = (TextView) headerView.findViewById(R.id.account_name);
        mAccountName = (TextView) headerView.findViewById(R.id.account_email);
        cloudIconStatus = (ImageView) headerView.findViewById(R.id.cloud_status);
        View v = headerView.findViewById(R.id.cover);
        // Taps on the header cover go to onClick, which opens the account flow.
        v.setOnClickListener(this);

        footerView = layoutInflater.inflate(R.layout.drawer_list_footer, mDrawerList, false);

        // Posted to this thread's queue, so the devices query runs after the current lifecycle
        // call returns. The badge is hidden when the count is zero.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                mNoOfupgradeAvailable = getUpdatableDevices().size();
                ((TextView) footerView.findViewById(R.id.drawer_update_nb)).setText(String.valueOf(mNoOfupgradeAvailable));
                footerView.findViewById(R.id.drawer_update_nb).setVisibility(mNoOfupgradeAvailable == 0 ? View.GONE : View.VISIBLE);
            }
        });

        footerView.findViewById(R.id.drawer_update).setOnClickListener(this);
        footerView.findViewById(R.id.drawer_settings).setOnClickListener(this);
        footerView.findViewById(R.id.drawer_help).setOnClickListener(this);
        // newsHandler must be set here because onResume calls updateNewsMenu, which reads it.
        newsHandler = ((SmartControlApplication)getApplicationContext()).getNewsHandler();


        TextView version = (TextView) footerView.findViewById(R.id.drawer_version);
        version.setText(getString(R.string.version_short, "7.0.8"));
        // A long press shows the longer version text; returning true consumes the event.
        version.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                new AlertDialog.Builder(SmartControlActivity.this)
                        .setTitle(R.string.version)
                        .setMessage(getString(R.string.version_long, "7.0.8", "86228", "prod"))
                        .show();
                return true;
            }
        });
        
        // Header and footer are added before setAdapter and are not selectable, so onItemClick
        // only gets entry rows, whose positions still include the header offset.
        mDrawerList.addHeaderView(headerView, null, false);
        mDrawerList.addFooterView(footerView, null, false);
        mDrawerList.setAdapter(mDrawerAdapter);
        mDrawerList.setOnItemClickListener(this);

        setupNavigationDrawer();

        // Only on a fresh start, so recreating the activity with saved state does not run another
        // update check.
        if (savedInstanceState == null) {
            checkUpdate(false);
        }

        Intent intent = getIntent();
        // Defaults to the first entry (Devices), and an unrecognised name keeps that default. With
        // one header view, a Groups extra gives position 2, which selectItemFragment maps back to
        // adapter index 1.
        int position = mDrawerList.getHeaderViewsCount();
        if (intent.hasExtra("fragment")) {
            String fname = intent.getStringExtra("fragment");
            if (fname.matches(DevicesFragment.class.getName())) {
                position = mDrawerList.getHeaderViewsCount();
            } else if (fname.matches(GroupsFragment.class.getName())) {
                position = mDrawerList.getHeaderViewsCount() + 1;
            } else if (fname.matches(SensorsFragment.class.getName())) {
                position = mDrawerList.getHeaderViewsCount() + 2;
            } else if (fname.matches(SwitchesFragment.class.getName())) {
                position = mDrawerList.getHeaderViewsCount() + 3;
            }
        }

        selectItemFragment(position);
        setupAccount();

        // Check for App rating
        AppRate.with(this)
                .setInstallDays(3)
                .setLaunchTimes(3)
                .setRemindInterval(30)
                .setShowLaterButton(true)
                .setDebug(false)
                .monitor();


    }

    @Override
    protected void setContentView() {
            setContentView(LAYOUT_ID);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1 is AccountViewActivity. An ACTION extra wipes the device manager, the
        // database, the mesh prefs, the room_migration flag and the update pop-up prefs, then
        // restarts at the splash screen and closes this activity.
        if (requestCode == 1) {
            if (data != null && data.hasExtra("ACTION")) {
                DeviceManager.getInstance().reset();
                DatabaseHelper.getInstance(getApplicationContext()).clear();
                getApplicationContext().getSharedPreferences("com.melmelio.core.model.Mesh", MODE_PRIVATE).edit().clear().apply();
                getApplicationContext().getSharedPreferences("com.melmelio.smart.control.PendingActionActivity", MODE_PRIVATE).edit().remove("room_migration").apply();
                // Clearing these prefs removes the stored pop-up date, so the next checkUpdate is
                // not held back by the 3-day wait.
                getApplicationContext().getSharedPreferences("UPDATE_POP_UP", MODE_PRIVATE).edit().clear().apply();

                Intent intent = new Intent(getApplicationContext(), SplashScreenActivity.class);
                startActivity(intent);
                finish();
            }
        } else if (requestCode == 6 && resultCode == RESULT_OK) {
            finish();
        } else if (requestCode == 3) {
            checkUpdate(false);
        } else if (requestCode == 4) {
            mNoOfupgradeAvailable = getUpdatableDevices().size();
            ((TextView) findViewById(R.id.drawer_update_nb)).setText(String.valueOf(mNoOfupgradeAvailable));
            findViewById(R.id.drawer_update_nb).setVisibility(mNoOfupgradeAvailable == 0 ? View.GONE : View.VISIBLE);
        } else if (requestCode == 101) {
            // Request 101 re-checks Bluetooth state and permissions, but only when a snackbar
            // manager exists.
            if (mSnackbarManager != null) {
                mSnackbarManager.checkBluetoothServiceAndPermissions();
            }
        }

    }

    @Override
    public String[] onRegisterScanner() {
        return SCANNERS;
    }

    @Override
    protected void onResume() {
        super.onResume();
            // Cleared on resume so isSaveInstanceCalled reports false again while the activity is
            // visible.
            mSaveInstanceCalled = false;

            // Registered on each resume and unregistered in onPause, so the receiver only runs
            // while the screen is in front.
            IntentFilter intentFilter = new IntentFilter("com.melmelio.smart.control.action.DATA_CHANGED");
            registerReceiver(mReceiver, intentFilter);

            updateUserName();

        // Registered once on the application context and kept until onDestroy; the null check
        // stops a second registration on later resumes.
        if (mNetworkChangeReceiver == null) {
            mNetworkChangeReceiver = new NetworkChangeReceiver();
            getApplicationContext().registerReceiver(mNetworkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        TextView nbUpgradeTextView = (TextView) footerView.findViewById(R.id.drawer_update_nb);
        mNoOfupgradeAvailable = getUpdatableDevices().size();
        nbUpgradeTextView.setText(String.valueOf(mNoOfupgradeAvailable));
        nbUpgradeTextView.setVisibility(mNoOfupgradeAvailable == 0 ? View.GONE : View.VISIBLE);

        drawer_news = (TextView)footerView.findViewById(R.id.drawer_news);
        drawer_news_count_badge = (TextView)footerView.findViewById(R.id.drawer_news_count_badge);
        // When no news is available yet, this activity registers as listener, and onNewsReceived
        // re-runs updateNewsMenu once news arrives.
        if(!updateNewsMenu()){
            newsHandler.setListener(this);
        }


        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The rate prompt is considered only after at least 3 successful actions, and only when
        // AppRate also reports that the dialog is due.
        int nb = pref.getInt("successful_action_count_key", 0);

        // Apprate check on MainPage
        if (nb >= 3) {
            if (AppRate.with(getApplicationContext()).shouldShowRateDialog()) {
                mSnackbarManager.checkRateApp(true);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
            // The catch covers an unregister call for a receiver that is not registered.
            try {
                unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                // Nothing to do: receiver was not registered!
            }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the one-time registration in onResume; the receiver stays on the application
        // context until here.
        if (mNetworkChangeReceiver != null) {
            getApplicationContext().unregisterReceiver(mNetworkChangeReceiver);
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while the app is in the background are ignored: no wearable
            // work is queued and the names are not refreshed.
            boolean isAppInForeground = (((SmartControlApplication) getApplicationContext()).isAppInForeground());
            if (isAppInForeground) {
                WearableJobIntentService.enqueueWork(context);
                updateUserName();
            }
        }

    };

    @Override
    public void onBackPressed() {
        // An open drawer is closed first; otherwise exiting needs two presses within 2 seconds. A
        // press at 0 s shows the toast, a press at 1.5 s exits, and a press at 2.5 s would only
        // show the toast again.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else if (mOnBackPressed) {
            super.onBackPressed();
        } else {
            mOnBackPressed = true;
            Toast.makeText(this, R.string.popup_on_back_pressed, Toast.LENGTH_SHORT).show();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mOnBackPressed = false;
                }
            }, 2000);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position includes the header offset; selectItemFragment removes it.
        selectItemFragment(position);
        mDrawerLayout.closeDrawer(Gravity.START);
    }

    @Override
    public void onClick(View view) {
        // Any id, even one not listed, ends with the drawer closed.
        switch (view.getId()) {
            case R.id.cover:
                startAccountActivity();
                break;

            case R.id.drawer_news:
                startActivity(new Intent(this, NewsReaderActivity.class));
                break;
            case R.id.drawer_update:
                checkUpdate(true);
                break;
            case R.id.drawer_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;

            case R.id.drawer_help:

                HSHelpStack.getInstance(getApplicationContext()).showHelp(SmartControlActivity.this);
                break;
        }
        mDrawerLayout.closeDrawer(Gravity.START);
    }

    /**
     * Posted so the account lookup runs after the current call returns.
     */
    private void setupAccount() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // The Parse user is shown only if an Android account of type "com.melmelio" has the
                // same name as its email. In every other case the placeholders are shown and the
                // sync state is reset.
                final ParseUser parseUser = ParseUser.getCurrentUser();
                Account[] accounts = AccountManager.getInstance(SmartControlActivity.this).getAccountsByType("com.melmelio");
                if (parseUser != null) {
                    String parseUserAccountName = parseUser.getEmail();
                    for (Account account : accounts) {
                        if (account.name.equals(parseUserAccountName)) {
                            setupAccount(parseUser);
                            final ParseUser currentParseUser = parseUser;
                            // The header is drawn at once from the cached user and then refreshed
                            // in the background, and redrawn only when the email, first name or
                            // last name differs between the cached and the fetched user.
                            parseUser.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                                @Override
                                public void done(ParseUser parseUser, ParseException e) {
                                    if (parseUser != null) {
                                        String oldAccountName = currentParseUser.getEmail();
                                        String oldFirstName = currentParseUser.getString("firstName");
                                        String oldLastName = currentParseUser.getString("lastName");

                                        String currentAccountName = parseUser.getEmail();
                                        String currentFirstName = parseUser.getString("firstName");
                                        String currentLastName = parseUser.getString("lastName");
                                        if (!TextUtils.equals(oldAccountName, currentAccountName) ||
                                                !TextUtils.equals(oldFirstName, currentFirstName) ||
                                                !TextUtils.equals(oldLastName, currentLastName)) {
                                            setupAccount(parseUser);
                                        }
                                    }
                                }
                            });
                            // Returning here skips the placeholder fallback below.
                            return;
                        }
                    }
                }
                // Reached when there is no current Parse user or no account name matches,
                // including when no accounts exist.
                setupAccount(null);
            }
        });
    }

    private void setupAccount(ParseUser parseUser) {

        if (parseUser != null) {
            String accountName = parseUser.getEmail();
            String displayName = parseUser.getString("firstName")
                    + " " + parseUser.getString("lastName");
            // The Gravatar URL is requested at the profile_photo_size in pixels, and the default
            // image shows until the photo loads.
            int pixelSize = getResources().getDimensionPixelSize(R.dimen.profile_photo_size);
            String imageUri = GravatarUtils.getProfilePhoto(accountName, pixelSize);
            mAccountName.setText(accountName);
            mDisplayName.setText(displayName);
            mProfilePhoto.setDefaultImageResId(R.drawable.profile_photo);
            mProfilePhoto.setImageUrl(imageUri, VolleyManager.getInstance(this).getImageLoader());
        } else {
            mAccountName.setText(R.string.placeholder_account_name);
            mDisplayName.setText(R.string.placeholder_display_name);
            mProfilePhoto.setDefaultImageResId(R.drawable.profile_photo);
            // A null URL drops any earlier load, so the default image shows.
            mProfilePhoto.setImageUrl(null, null);

            // Reset rev
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(getApplicationContext());
            // Every row of both tables (null selection) gets updated_at 0 with dirty and deleted
            // false; the helper is closed once both updates are done.
            ContentValues cv = new ContentValues();
            cv.put("updated_at", 0);
            cv.put("dirty", false);
            cv.put("deleted", false);
            dbHelper.update("devices", cv, null, null, true);

            cv = new ContentValues();
            cv.put("updated_at", 0);
            cv.put("dirty", false);
            cv.put("deleted", false);
            dbHelper.update("groups", cv, null, null, true);
            dbHelper.close();
        }
    }

    private void startAccountActivity() {
        AccountManager accountManager = AccountManager.getInstance(this);
        // With no account of type "com.melmelio" or no Parse user, the add-account flow starts;
        // otherwise the account view opens under request 1, whose ACTION result onActivityResult
        // handles.
        if (accountManager.getAccountsByType("com.melmelio").length == 0 || ParseUser.getCurrentUser() == null) {
            accountManager.getAccountManager().addAccount("com.melmelio", "oauth2", null, null, this, null, null);
        } else {
            Intent intent = new Intent(this, AccountViewActivity.class);
            startActivityForResult(intent, 1);
        }
    }

    private void setupNavigationDrawer() {
        final View cover = findViewById(R.id.cover);
        // The top inset pads the header cover to clear the status bar; the left, right and bottom
        // insets pad the drawer itself.
        mNavigationDrawer.setCallback(new NavigationDrawer.Callback() {
            @Override
            public void fitSystemWindows(Rect insets) {
                cover.setPadding(0, insets.top, 0, 0);
                mNavigationDrawer.setPadding(insets.left, 0, insets.right, insets.bottom);
            }
        });
    }

    private Fragment selectItemFragment(int position) {
        // Turns a list position into an adapter index by subtracting the header count; null means
        // no entry was found, and the method then returns null.
        DrawerItem drawerItem = mDrawerAdapter.getItem(position - mDrawerList.getHeaderViewsCount());
        if (drawerItem != null) {
            // Each selection creates a new fragment instance from its class name and replaces
            // whatever is in the container.
            Fragment fragment = Fragment.instantiate(this, drawerItem.fname);
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
            setTitle(drawerItem.title);
            getToolbar().setTitleTextColor(Color.WHITE);
            mDrawerList.setItemChecked(position, true);
            return fragment;
        }
        return null;
    }

    /**
     * Decides whether to open UpdatePopUpActivity. The user's update tap passes true, which
     * bypasses the 3-day wait; other callers pass false.
     */
    private void checkUpdate(final boolean forceCheckUpdate) {
        new Handler().post(new Runnable() {
            // Held in the runnable and reset for each Zigbee mesh device, so only the device
            // checked last counts.
            boolean forceUpgrade = false;
            @Override
            public void run() {
                boolean showPopUp = true;
                SharedPreferences prefs = getSharedPreferences("UPDATE_POP_UP", MODE_PRIVATE);
                // The pop-up waits 3 days after the stored date: a date stored on day 10 hides it
                // until day 13, unless a device below forces it.
                if (prefs.contains("UPDATE_POP_UP_DATE")) {
                    long dateInMillis = prefs.getLong("UPDATE_POP_UP_DATE", 0);
                    Calendar nextUpdatePopUpDate = GregorianCalendar.getInstance();
                    nextUpdatePopUpDate.setTimeInMillis(dateInMillis);
                    nextUpdatePopUpDate.add(Calendar.DATE, 3);
                    Calendar currentDate = GregorianCalendar.getInstance();
                    if (currentDate.getTimeInMillis() < nextUpdatePopUpDate.getTimeInMillis()) {
                        showPopUp = false;
                    }
                }

                // The loop stops at the first mesh device with firmware below 1.3 or at the first
                // Zigbee mesh device; other devices and newer mesh devices are skipped.
                HashMap<Device, String> updatableDevices = getUpdatableDevices();
                for (Device device : updatableDevices.keySet()) {
                    if(OtaUtils.isMeshDevice(device))
                    {
                        String firmwareVersion = DevicesDbHelper.getFirmwareVersionOfDevice(device.uuid);
                        // skip upgrade availability check for Mesh device which have not updated their firmwareVersion yet
                        if(firmwareVersion==null) {
                            continue;
                        }
                        // split drops trailing empty parts, so "1." gives just ["1"] and is
                        // skipped below, while "1..2" keeps an empty second part.
                        String[] versionStr = firmwareVersion.split("\\.");
                        // A version without both a major and a minor part is reported to
                        // Crashlytics and that device is skipped.
                        if(versionStr.length < 2 || versionStr[0].equals("")) {
                            String msg = "";
                            if(versionStr.length>0) msg = msg + " versionStr[0] = " + versionStr[0];
                            if(versionStr.length>1) msg = msg + " versionStr[1] = " + versionStr[1];
                            FirebaseCrashlytics.getInstance().recordException(new NumberFormatException("AWOX_CAUGHT_EXCEPTION_FIRMWARE_VERSION_UNIDENTIFIED"));
                            continue;
                        }

                        // An empty minor part counts as 0, so "1..2" is read as 1.0.
                        if(versionStr[1].equals("")) versionStr[1] = "0";

                        // Below 1.3 the pop-up is shown even inside the 3-day wait: "1.2" and
                        // "0.9" pass, "1.3" and "2.0" don't.
                        if (Integer.parseInt(versionStr[0]) < 1
                                || (Integer.parseInt(versionStr[0]) == 1 && Integer.parseInt(versionStr[1]) < 3)) {
                            showPopUp = true;
                            break;
                        }
                        continue;
                    } else if (device.isZigbeeMesh()) {
                        forceUpgrade = false;
                        String firmwareVersion = OtaUtils.getFirmwareVersionAdvertised(device);
                        // if firmwareVersion is null it means that device could not be reached
                        // and should be handled by pop-up
                        if (firmwareVersion == null) firmwareVersion = DevicesDbHelper.getFirmwareVersionOfDevice(device.uuid);
                        // No advertised or stored version, or a version that OtaUtils marks as a
                        // mandatory upgrade, forces the upgrade.
                        if (firmwareVersion == null) forceUpgrade = true;
                        else if (OtaUtils.isZigbeeDeviceUpgradeMandatory(firmwareVersion, device)) forceUpgrade = true;
                    } else {
                        continue;
                    }

                    // Only Zigbee mesh devices reach this break, so the loop ends at the first
                    // one.
                    break;
                }

                // Launches when the wait has passed, the user asked, or an upgrade is forced, and
                // also some device is updatable, the user asked, or an upgrade is forced. A user
                // tap with no updatable devices still opens the pop-up with an empty map.
                if ((showPopUp || forceCheckUpdate || forceUpgrade) && (!updatableDevices.isEmpty() || forceCheckUpdate || forceUpgrade)) {
                    Intent intent = new Intent(SmartControlActivity.this, UpdatePopUpActivity.class);
                    intent.putExtra("DEVICES", updatableDevices);
                    intent.putExtra("FORCE_UPDATE_VERIFICATION", forceCheckUpdate);
                    intent.putExtra(GenericOTAActivity.EXTRA_FORCE_FIRMWARE_UPGRADE, forceUpgrade);
                    startActivityForResult(intent, 4);
                }
            }
        });
    }

    /**
     * Builds a map from each updatable device to its displayName column, reading every row of the
     * devices table.
     */
    private HashMap<Device, String> getUpdatableDevices() {
        HashMap<Device, String> result = new HashMap<>();
        Cursor cursor = mHelper.queryForAll("devices", null, null);
        while (cursor.moveToNext()) {
            Device device;
            String modelName = cursor.getString(cursor.getColumnIndex("modelName"));
            DeviceDescriptor deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(modelName);
            String displayName = cursor.getString(cursor.getColumnIndex("friendlyName"));
            String uuid = cursor.getString(cursor.getColumnIndex("uuid"));

            // Rows whose descriptor is marked Bluefi become BluefiDevice objects; rows with any
            // other model, or with an unknown model, become plain Device objects.
            if (deviceDescriptor != null && deviceDescriptor.isBluefiDevice) {
                device = new BluefiDevice(uuid, displayName, modelName);
            } else {
                device = new Device(uuid, displayName, modelName);
            }

            device.hardwareVersion = cursor.getString(cursor.getColumnIndex("hardwareVersion"));

            // A row whose check throws IOException is left out, and the scan goes on to the next
            // row.
            try {
                if (OtaUtils.isUpdateAvailable(device)) {
                    displayName = cursor.getString(cursor.getColumnIndex("displayName"));
                    result.put(device, displayName);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The cursor is closed only after the whole table has been read.
        cursor.close();
        return result;
    }


    /**
     * Refreshes the header names from the current Parse user and leaves them unchanged when there
     * is none.
     */
    private void updateUserName() {
        if (ParseUser.getCurrentUser() != null) {
            String fullName = String.format(Locale.getDefault(), "%s %s", ParseUser.getCurrentUser().getString("firstName"), ParseUser.getCurrentUser().getString("lastName"));
            mDisplayName.setText(fullName);

            String email = ParseUser.getCurrentUser().getEmail();
            mAccountName.setText(email);
        }
    }

    /* News */
    TextView drawer_news;
    TextView drawer_news_count_badge;
    NewsHandler newsHandler;
    /**
     * Returns true when news exists for the device language, which also makes the news entry
     * visible and clickable; false hides both the entry and its badge.
     */
    private boolean updateNewsMenu(){
        boolean ret = false;
        NewsLocalized l = newsHandler.getNews(Locale.getDefault().getLanguage());
        if (l != null) {
            drawer_news.setOnClickListener(this);
            drawer_news.setVisibility(View.VISIBLE);
            // The badge shows "1" for unread news, whatever its content.
            if (l.isUnread()) {
                drawer_news_count_badge.setText("1");
                drawer_news_count_badge.setVisibility(View.VISIBLE);
            } else {
                drawer_news_count_badge.setVisibility(View.GONE);
            }
            ret = true;
        } else {
            drawer_news.setVisibility(View.GONE);
            drawer_news_count_badge.setVisibility(View.GONE);
        }
        return ret;

    }

    @Override
    public void onNewsReceived(){
        updateNewsMenu();
    }

    @Override
    public void refreshUpgradeNumber(int noOfUpgrade) {
        super.refreshUpgradeNumber(noOfUpgrade);
        Log.e(TAG, "refreshUpgradeNumber mNoOfupgradeAvailable:" + mNoOfupgradeAvailable + "; increment:" + noOfUpgrade);
        mNoOfupgradeAvailable += noOfUpgrade;
        ((TextView) footerView.findViewById(R.id.drawer_update_nb)).setText(String.valueOf(mNoOfupgradeAvailable));
        footerView.findViewById(R.id.drawer_update_nb).setVisibility(mNoOfupgradeAvailable == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Created in the first onResume and unregistered in onDestroy.
     */
    private NetworkChangeReceiver mNetworkChangeReceiver = null;

}
