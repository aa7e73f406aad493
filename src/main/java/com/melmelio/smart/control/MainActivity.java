/*
 * Main screen activity that hosts a navigation drawer of four page fragments (devices, groups,
 * sensors, controllers). The drawer's header shows the signed-in cloud account and cloud status,
 * and its footer holds the update badge, settings, help, news and version. onCreate builds the
 * drawer and counts updatable devices from the local database; that count also sets the
 * home-control flags read at the end of onCreate. It then opens the page named by the "fragment"
 * intent extra and decides whether to show the home-control tutorial and info bar. onResume
 * registers receivers and refreshes the account name, update badge and news entry; onPause and
 * onDestroy unregister the receivers. Update checks are posted to the main looper and open
 * UpdatePopUpActivity under request code 4, whose result recounts the badge.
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
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.toolbox.NetworkImageView;
import com.melmelio.apprate.AppRate;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.util.DateUtils;
import com.melmelio.smart.control.cloud.AccountViewActivity;
import com.melmelio.smart.control.cloud.WearableJobIntentService;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.home_control_migration.CheckDisplayHomeControlTutorialAfterInstallationCondition;
import com.melmelio.smart.control.home_control_migration.GoToGooglePlayStore;
import com.melmelio.smart.control.home_control_migration.HomeControlMigrationDatesUtils;
import com.melmelio.smart.control.home_control_migration.IsTimeToDisplayHomeControlInfoBar;
import com.melmelio.smart.control.home_control_migration.homeControlTutorial.HomeControlTutorialActivity;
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
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Drawer list clicks reach onItemClick, header, footer and info-bar clicks reach onClick, and
 * NewsHandler callbacks reach onNewsReceived.
 */
public class MainActivity extends ToolbarActivity
        implements AdapterView.OnItemClickListener, View.OnClickListener, NewsHandlerListener {

    /**
     * Log tag used by refreshUpgradeNumber.
     */
    public static String TAG = "MainActivity";
    /**
     * Layout inflated by the setContentView() override below.
     */
    public static int LAYOUT_ID = R.layout.activity_main;
    /**
     * True from onSaveInstanceState until the next onResume resets it.
     */
    private boolean mSaveInstanceCalled = false;
    /**
     * Also reports true while the activity is finishing, so one check covers both the saved-state
     * window and teardown.
     */
    public boolean isSaveInstanceCalled() {
        return mSaveInstanceCalled || isFinishing();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mSaveInstanceCalled = true;
    }

    /**
     * Drawer item helper
     */
    private class DrawerItem {
        /**
         * Title of the drawer item (displayed in the drawer)
         */
        public String title;
        /**
         * Drawable id of the drawer item (displayed in the drawer)
         */
        public int icon;
        /**
         * The fragment name
         */
        String fname;

        /**
         * Create a drawer item helper
         *
         * @param title The title of the drawer item
         * @param icon  The drawable id
         * @param fname The fragment name
         */
        DrawerItem(String title, int icon, String fname) {
            this.title = title;
            this.icon = icon;
            this.fname = fname;
        }
    }

    /**
     * Drawer list adapter
     */
    private class DrawerAdapter extends ArrayAdapter<DrawerItem> {
        /**
         * Inflate drawable items
         */
        private LayoutInflater mLayoutInflater;

        /**
         * Create a drawer list adapter
         *
         * @param context A simple UI context to inflate views
         */
        DrawerAdapter(Context context) {
            // The layout id given to the superclass is the same one getView inflates itself. The
            // row layout's root must be a TextView, because getView casts it.
            super(context, R.layout.drawer_list_item);
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so inflation happens only for a null convertView.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.drawer_list_item, parent, false);
            }
            DrawerItem item = getItem(position);
            if (item != null) {
                TextView v = (TextView) convertView;
                v.setText(item.title);
                // The icon goes in the left compound-drawable slot; a value of 0 leaves the other
                // three slots empty.
                v.setCompoundDrawablesWithIntrinsicBounds(item.icon, 0, 0, 0);
            }
            return convertView;
        }
    }

    /**
     * The constructor reads mToolbar and mDrawerLayout, so it can only be created after onCreate
     * has looked up mDrawerLayout.
     */
    private class DrawerToggle extends ToolbarDrawerToggle {
        DrawerToggle() {
            super(mToolbar, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_description);
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            // As soon as the drawer starts to slide, an open action mode is finished and an
            // expanded toolbar action view is collapsed, so none of that state stays behind the
            // drawer.
            super.onDrawerSlide(drawerView, slideOffset);
            // Making the option menu collapsed
            if (mActionMode != null) {
                mActionMode.finish();
            }
            if (mToolbar.hasExpandedActionView()) {
                mToolbar.collapseActionView();
            }
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            // The cloud status icon is refreshed only when the drawer opens, not live. When the
            // gateway scanner says no cloud is needed, the icon is hidden and the connection
            // checks are skipped.
            if (!DeviceScanner.getInstance().getGatewareScanner().isCloudNeeded()) {
                cloudIconStatus.setVisibility(View.GONE);
                return;
            } else {
                cloudIconStatus.setVisibility(View.VISIBLE);
            }

            boolean l4hConnected = DeviceScanner.getInstance().getGatewareScanner().isL4HConnected();
            boolean l4hCloudConnected = DeviceScanner.getInstance().getGatewareScanner().isL4HCloudConnected();

            // There are three outcomes. If both links are up, the plain cloud icon shows. If
            // l4hConnected is false, the "mqtt not connected" icon shows. Otherwise the last
            // branch is reached with l4hConnected true and l4hCloudConnected false, and the "cloud
            // not connected" icon shows.
            if (l4hConnected && l4hCloudConnected) {
                cloudIconStatus.setImageResource(R.drawable.ic_cloud);
            } else if (!l4hConnected) {
                cloudIconStatus.setImageResource(R.drawable.ic_cloud_l4h_mqtt_not_connected);
            } else if (!l4hCloudConnected) {
                cloudIconStatus.setImageResource(R.drawable.ic_cloud_l4h_cloud_not_connected);
            }
        }
    }

    /**
     * Drawer layout
     */
    private DrawerLayout mDrawerLayout;
    /**
     * Holds the four page entries in a fixed order; the routing in onCreate relies on that order.
     */
    private DrawerAdapter mDrawerAdapter;
    /**
     * The list also carries a non-selectable header and footer, so list positions are offset from
     * adapter indexes by the header count.
     */
    private ListView mDrawerList;
    private NavigationDrawer mNavigationDrawer;
    private NetworkImageView mProfilePhoto;
    private TextView mDisplayName;
    private TextView mAccountName;
    /**
     * Cloud status icon in the drawer header, updated by DrawerToggle.onDrawerOpened.
     */
    private ImageView cloudIconStatus;

    /**
     * Scanner names handed back through onRegisterScanner.
     */
    private final static String[] SCANNERS = new String[]{"BLE_SCANNER"};
    /**
     * Number of devices with an available update, shown in the footer badge. It is recounted from
     * the database in onCreate, in onResume and after request 4, and is adjusted in place by
     * refreshUpgradeNumber.
     */
    private int mNoOfupgradeAvailable = 0;
    /**
     * Listens for DATA_CHANGED; it is registered in onResume and unregistered in onPause.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only while MainApplication reports the app in the foreground. It then queues
            // the wearable work and refreshes the header name and email.
            if (((MainApplication) getApplicationContext()).isAppInForeground()) {
                WearableJobIntentService.enqueueWork(context);
                // we received a broadcast : the parse account may have changed !
                updateUserName();
            }
        }
    };
    // This watches for network connectivity changes so we can take action
    private NetworkChangeReceiver mNetworkChangeReceiver = null;

    /**
     * Kept as a field so later code can look up the badge and news views inside the footer.
     */
    private View footerView;
    /**
     * Double-back-to-exit flag. It is true for 2000 ms after the first back press that finds the
     * drawer closed.
     */
    private boolean mOnBackPressed;
    /**
     * Looked up in onResume and used by updateNewsMenu, so they are null until the first onResume.
     */
    TextView drawer_news;
    TextView drawer_news_count_badge;


    /**
     * Shared news source taken from MainApplication; onResume may register this activity as its
     * listener.
     */
    NewsHandler newsHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        entryPointNeeded = true;

        // Set views
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mNavigationDrawer = findViewById(R.id.navigation_drawer);
        mDrawerList = findViewById(R.id.drawer_list);
        // The adapter is filled below in the order devices, groups, sensors, controllers, which
        // gives adapter indexes 0 to 3.
        mDrawerAdapter = new DrawerAdapter(this);

        // Setup drawer
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        // The toggle reads mDrawerLayout, so it must be added after the lookup above.
        mDrawerLayout.addDrawerListener(new DrawerToggle());

        String title = getString(R.string.drawer_devices);
        int icon = R.drawable.ic_drawer_devices;
        String fname = MainFragmentDevices.class.getName();
        mDrawerAdapter.add(new DrawerItem(title, icon, fname));

        title = getString(R.string.drawer_groups);
        icon = R.drawable.ic_drawer_groups;
        fname = GroupsFragment.class.getName();
        mDrawerAdapter.add(new DrawerItem(title, icon, fname));

        title = getString(R.string.drawer_sensors);
        icon = R.drawable.ic_sensor;
        fname = SensorsFragment.class.getName();
        mDrawerAdapter.add(new DrawerItem(title, icon, fname));

        title = getString(R.string.drawer_controllers);
        icon = R.drawable.ic_drawer_switches;
        fname = SwitchesFragment.class.getName();
        mDrawerAdapter.add(new DrawerItem(title, icon, fname));

        LayoutInflater inflater = LayoutInflater.from(this);
        // The header is inflated with the list as parent only for layout params and is not
        // attached here; addHeaderView attaches it further down.
        View header = inflater.inflate(R.layout.drawer_list_header, mDrawerList, false);

        // Setup views
        mProfilePhoto = header.findViewById(R.id.profile_photo);
        mDisplayName = header.findViewById(R.id.account_name);
        mAccountName = header.findViewById(R.id.account_email);
        cloudIconStatus = header.findViewById(R.id.cloud_status);
        // Tapping the cover area starts the account flow through onClick.
        header.findViewById(R.id.cover).setOnClickListener(this);

        footerView = inflater.inflate(R.layout.drawer_list_footer, mDrawerList, false);
        // Besides counting updates, this call resets and recomputes the two home-control flags and
        // may store the first installation date. The tutorial block at the end of onCreate reads
        // all of these, so this call must come first.
        mNoOfupgradeAvailable = getUpdatableDevices().size();
        TextView drawer_update_nb = footerView.findViewById(R.id.drawer_update_nb);
        drawer_update_nb.setText(String.valueOf(mNoOfupgradeAvailable));
        // The badge is hidden when the count is 0.
        drawer_update_nb.setVisibility(mNoOfupgradeAvailable == 0 ? View.GONE : View.VISIBLE);

        footerView.findViewById(R.id.drawer_update).setOnClickListener(this);

        footerView.findViewById(R.id.drawer_settings).setOnClickListener(this);
        footerView.findViewById(R.id.drawer_help).setOnClickListener(this);

        newsHandler = ((MainApplication) getApplicationContext()).getNewsHandler();

        // Version
        final TextView version = footerView.findViewById(R.id.drawer_version);
        version.setText(getString(R.string.version_short, "7.1.3"));
        // A long press on the short version label opens a dialog with the longer version string.
        version.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.version)
                        .setMessage(getString(R.string.version_long, "7.1.3", "236", "prod"))
                        .show();
                return true;
            }
        });

        // Header and footer are added as non-selectable and before the adapter is set, which older
        // ListView versions require. With one header, the devices page sits at list position 1 and
        // groups at 2.
        mDrawerList.addHeaderView(header, null, false);
        mDrawerList.addFooterView(footerView, null, false);
        mDrawerList.setAdapter(mDrawerAdapter);
        mDrawerList.setOnItemClickListener(this);

        // Setup system windows insets
        setupNavigationDrawer();

        // The automatic update check runs only on a fresh start, not when the activity is
        // recreated from saved state.
        if (savedInstanceState == null) {
            // Check the update
            checkUpdate(false);
        }

        // Route to fragment from notification, or choose default
        int position = mDrawerList.getHeaderViewsCount();

        Intent intent = getIntent();
        // The "fragment" extra picks the start page. A missing extra, or a name that matches none
        // of the four below, keeps the devices position.
        if (intent.hasExtra("fragment")) {
            String fragment = intent.getStringExtra("fragment");
            // matches() treats the class name as a regex; its dots match any character, and a
            // class name always matches itself. For example, with one header, GroupsFragment's
            // name gives position 2.
            if (fragment.matches(MainFragmentDevices.class.getName()))
                position = mDrawerList.getHeaderViewsCount();
            else if (fragment.matches(GroupsFragment.class.getName()))
                position = mDrawerList.getHeaderViewsCount() + 1;
            else if (fragment.matches(SensorsFragment.class.getName()))
                position = mDrawerList.getHeaderViewsCount() + 2;
            else if (fragment.matches(SwitchesFragment.class.getName()))
                position = mDrawerList.getHeaderViewsCount() + 3;
        }
        // selectItemFragment subtracts the header count again to get adapter index 0 to 3.
        selectItemFragment(position);

        // Retrieve the user account and set in TextViews/ImageViews
        setupAccount();

        // Setup AppRate library to launch its selection procedure
        AppRate.with(this)
                .setInstallDays(3)
                .setLaunchTimes(3)
                .setRemindInterval(30)
                .setShowLaterButton(true)
                .setDebug(false)
                .monitor();

        DeviceScanner.getInstance().startBLEScan();
        if (!hasDeviceIncompatibleWithHomeControl) {
            if (hasAtLeastOneDeviceCompatibleWithHomeControl) {
                Date currentDate = new Date();

                // get first device scan date
                Date firstDeviceBleScanDate = getHomeControlMigrationDatesUtils().getFirstDeviceInstallationDate();
                if (firstDeviceBleScanDate != null) {
                    Date actualTutorialStartDate = DateUtils.addDays(firstDeviceBleScanDate, 7);
                    if (currentDate.after(actualTutorialStartDate)) {
                        Date tutorialStartDate = getHomeControlMigrationDatesUtils().getTutorialStartDate();
                        // The tutorial start date is stored the first time the 7-day threshold has
                        // passed. It is then read back, so both handlers work from the stored
                        // value.
                        if (tutorialStartDate == null) {
                            getHomeControlMigrationDatesUtils().setTutorialStartDate(currentDate);
                            tutorialStartDate = getHomeControlMigrationDatesUtils().getTutorialStartDate();
                        }
                        handleTimeToDisplayHomeControlTutorial(tutorialStartDate);
                        // The info bar lives in the drawer header, so it is found through the
                        // header view.
                        handleTimeToDisplayHomeControlInfoBar(
                                tutorialStartDate,
                                header.findViewById(R.id.info_bar),
                                currentDate);
                    } else {
                        Log.w(getClass().getName(), "onCreate() STILL WITHIN 7 DAYS AFTER FIRST INSTALLATION DATE => No tutorial");

                    }
                } else {
                    Log.w(getClass().getName(), "onCreate() NO FIRST INSTALLATION DATE => No tutorial");

                }
            } else {
                Log.w(getClass().getName(), "onCreate() NO DEVICE HC COMPATIBLE => No tutorial");

            }
        }
    }

    @Override
    protected void setContentView() {
        // Uses the static layout id.
        setContentView(LAYOUT_ID);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes: 1 returns from the account view, 3 reruns the non-forced update check, 4
        // returns from the update popup, and 101 re-checks Bluetooth and permissions.
        if (requestCode == 1) {
            if (data != null) {
                // Check required actions
                if (data.hasExtra("ACTION")) {
                    // A user disconnected
                    DeviceManager.getInstance().reset();

                    // Clear database
                    DatabaseHelper.getInstance(getApplicationContext()).clear();

                    // Clear shared preferences
                    SharedPreferences sp = getApplicationContext().getSharedPreferences("com.melmelio.core.model.Mesh", Context.MODE_PRIVATE);
                    sp.edit().clear().apply();
                    sp  = getApplicationContext().getSharedPreferences("com.melmelio.smart.control.PendingActionActivity", Context.MODE_PRIVATE);
                    sp.edit().remove("room_migration").apply();
                    // Clearing UPDATE_POP_UP removes the stored popup date, so the next
                    // checkUpdate is not held back by the 3-day window.
                    sp  = getApplicationContext().getSharedPreferences("UPDATE_POP_UP", Context.MODE_PRIVATE);
                    sp.edit().clear().apply();

                    // Restart the SplashScreen activity
                    startActivity(new Intent(getApplicationContext(), SplashScreenActivity.class));
                    // Finishing means back does not return to this stale screen after the splash
                    // screen starts.
                    finish();
                }
            }
        } else if (requestCode == 3) {
            checkUpdate(false);
        } else if (requestCode == 4) {
            // After the update popup closes, the badge is recounted from the database rather than
            // adjusted.
            mNoOfupgradeAvailable = getUpdatableDevices().size();
            TextView drawer_update_nb = footerView.findViewById(R.id.drawer_update_nb);
            drawer_update_nb.setText(String.valueOf(mNoOfupgradeAvailable));
            drawer_update_nb.setVisibility(mNoOfupgradeAvailable == 0 ? View.GONE : View.VISIBLE);
        } else if (requestCode == 101) {
            // The snackbar manager may be null, and this path then does nothing.
            if (mSnackbarManager != null) {
                mSnackbarManager.checkBluetoothServiceAndPermissions();
            }
        }
    }

    @Override
    public String[] onRegisterScanner() {
        // Returns the shared static array, not a copy.
        return SCANNERS;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The activity is interactive again, so the saved-state flag is cleared.
        mSaveInstanceCalled = false;

        // Register broadcast Receiver : the parse account may change !
        IntentFilter intentFilter = new IntentFilter("com.melmelio.smart.control.action.DATA_CHANGED");
        // Registered on every resume and balanced by the unregister in onPause.
        registerReceiver(mReceiver, intentFilter);

        // Update the current user information
        updateUserName();

        // Register network change receiver
        if (mNetworkChangeReceiver == null) {
            // The network receiver is registered once, on the application context, and stays
            // registered across pause and resume until onDestroy.
            mNetworkChangeReceiver = new NetworkChangeReceiver();
            getApplicationContext().registerReceiver(mNetworkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        TextView drawer_update_nb = footerView.findViewById(R.id.drawer_update_nb);
        // Recounting here also recomputes the home-control flags from the current database.
        mNoOfupgradeAvailable = getUpdatableDevices().size();
        drawer_update_nb.setText(String.valueOf(mNoOfupgradeAvailable));
        drawer_update_nb.setVisibility(mNoOfupgradeAvailable == 0 ? View.GONE : View.VISIBLE);

        drawer_news = footerView.findViewById(R.id.drawer_news);
        drawer_news_count_badge = footerView.findViewById(R.id.drawer_news_count_badge);
        // When no news exists yet for the device language, the activity registers as listener so
        // onNewsReceived can show the entry later. When news already exists, no listener is set.
        boolean hasLocalisedNews = updateNewsMenu();
        if (!hasLocalisedNews) {
            newsHandler.setListener(this);
        }


        // Ask the user the application feeling
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The rating prompt is considered only after at least 3 successful actions are recorded
        // under this key, and AppRate must also agree.
        int nbAction = sp.getInt("successful_action_count_key", 0);
        if (nbAction >= 3) {
            AppRate appRate = AppRate.with(getApplicationContext());
            if (appRate.shouldShowRateDialog()) {
                mSnackbarManager.checkRateApp(true);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // onPause can run without a matching registration; the IllegalArgumentException thrown
            // for an unregistered receiver is swallowed.
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            // Do nothing : done to prevent
            // java.lang.IllegalArgumentException: Receiver not registered
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Delete network receiver.
        // Note: this only works because we are unregistering the receiver in onDestroy instead of onPause.
        if (mNetworkChangeReceiver != null) {
            // Unregisters from the application context it was registered on; the field is not set
            // back to null.
            getApplicationContext().unregisterReceiver(mNetworkChangeReceiver);
        }
    }

    @Override
    public void onBackPressed() {
        // When the drawer is open, back only closes it.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            if (mOnBackPressed) {
                super.onBackPressed();
            } else {
                // The first press shows a toast and arms the flag for 2000 ms; a second press
                // inside that window falls through to the default back behaviour. For example: a
                // press at 0 ms shows the toast, a press at 1500 ms exits, and a press at 2500 ms
                // would show the toast again.
                mOnBackPressed = true;
                Toast.makeText(this, R.string.popup_on_back_pressed, Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mOnBackPressed = false;
                    }
                }, 2000);
            }

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position counts the header, and selectItemFragment removes that offset.
        selectItemFragment(position);
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    @Override
    public void onClick(View view) {
        // Every branch, and any unmatched id, ends by closing the drawer at the bottom of the
        // method.
        switch (view.getId()) {
            case R.id.cover:
                startAccountActivity();
                break;
            case R.id.drawer_update:
                checkUpdate(true);
                break;
            case R.id.drawer_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.drawer_help:
                HSHelpStack.getInstance(getApplicationContext()).showHelp(this);
                break;
            case R.id.info_bar:
                goToGooglePlayStore();
                break;
            case R.id.drawer_news:
                startActivity(new Intent(this, NewsReaderActivity.class));
                break;
        }
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * The posted Runnable runs later on this activity's (main) looper, after the current lifecycle
     * call returns.
     */
    private void setupAccount() {
        // We do not want to refresh the current account on the Main Thread
        // The very first time of the app the application is blocked !
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {

                // Retrieve the default Parse user
                final ParseUser parseUser = ParseUser.getCurrentUser();
                // Retrieve the account information from device
                Account[] accounts = com.melmelio.core.cloud.AccountManager.getInstance(MainActivity.this).getAccountsByType("com.melmelio");
                // Stays false unless a device account name equals the Parse user's email; a null
                // email never matches.
                boolean validUser = false;
                // Try to check if the Parse user is in the device account
                if (parseUser != null) {
                    String email = parseUser.getEmail();
                    for (Account account : accounts) {
                        // The Parse user counts only if its email matches the name of a device
                        // account of type "com.melmelio". The first match wins.
                        if (account.name.equals(email)) {
                            validUser = true;
                            setupAccount(parseUser);
                            // The Parse user is in the account information
                            // Refresh the email and first / and last name
                            parseUser.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                                @Override
                                public void done(ParseUser parseUser2, ParseException e) {
                                    if (parseUser2 != null) {
                                        // Check if something changed
                                        String nemail = parseUser.getEmail();
                                        String fname = parseUser.getString("firstName");
                                        String lname = parseUser.getString("lastName");
                                        boolean refresh = false;
                                        if (!nemail.equals(parseUser2.getEmail())) refresh = true;
                                        else if (!TextUtils.equals(fname, parseUser2.getString("firstName")))
                                            refresh = true;
                                        else if (!TextUtils.equals(lname, parseUser2.getString("lastName")))
                                            refresh = true;

                                        if (refresh) setupAccount(parseUser2);
                                    }
                                }
                            });

                            // Only the first matching account is used.
                            break;
                        }
                    }
                }

                // With no Parse user or no matching account, the placeholder path runs; that path
                // also resets the sync columns.
                if (!validUser) {
                    // Default user account : show default placeholder and reset the database sync state
                    setupAccount(null);
                }
            }
        });
    }

    /**
     * A non-null user fills the header from the user's email and names. A null user shows
     * placeholders and resets sync state on every device and group row.
     */
    private void setupAccount(ParseUser parseUser) {
        if (parseUser != null) {
            // Parse user
            String email = parseUser.getEmail();
            String name = parseUser.getString("firstName") + " " + parseUser.getString("lastName");
            int px = getResources().getDimensionPixelSize(R.dimen.profile_photo_size);
            // Builds a Gravatar URL for the email, sized to profile_photo_size in pixels.
            String profilePhoto = GravatarUtils.getProfilePhoto(email, px);
            // push it to views
            mAccountName.setText(email);
            mDisplayName.setText(name);
            mProfilePhoto.setDefaultImageResId(R.drawable.profile_photo);
            // The NetworkImageView loads the URL through Volley's image loader and shows the
            // default drawable while loading.
            mProfilePhoto.setImageUrl(profilePhoto, VolleyManager.getInstance(this).getImageLoader());
        } else {
            // Null parse user : show placeholder
            mAccountName.setText(R.string.placeholder_account_name);
            mDisplayName.setText(R.string.placeholder_display_name);
            mProfilePhoto.setDefaultImageResId(R.drawable.profile_photo);
            // A null URL clears any earlier image request, so only the default drawable stays.
            mProfilePhoto.setImageUrl(null, null);
            // reset the sync state of all device and group data
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(getApplicationContext());
            ContentValues cv = new ContentValues();
            // A null where clause applies the update to every row of the table: updated_at goes to
            // 0 and dirty and deleted go to false.
            cv.put("updated_at", 0);
            cv.put("dirty", false);
            cv.put("deleted", false);
            dbHelper.update("devices", cv, null, null, true);
            // A fresh ContentValues is built for the groups table with the same three resets.
            cv = new ContentValues();
            cv.put("updated_at", 0);
            cv.put("dirty", false);
            cv.put("deleted", false);
            dbHelper.update("groups", cv, null, null, true);
            dbHelper.close();
        }
    }

    private void startAccountActivity() {

        com.melmelio.core.cloud.AccountManager accountManager = com.melmelio.core.cloud.AccountManager.getInstance(this);
        // Looks up the device accounts of the app's own account type.
        Account[] accounts = accountManager.getAccountsByType("com.melmelio");
        ParseUser parseUser = ParseUser.getCurrentUser();

        // Having either no device account or no Parse user starts the system add-account flow for
        // type "com.melmelio" with token type "oauth2". Otherwise the account view opens, with its
        // result handled under code 1.
        if (accounts.length == 0 || (parseUser == null)) {
            // Offer to create/restore account
            accountManager.getAccountManager().addAccount("com.melmelio", "oauth2", null, null, MainActivity.this, null, null);
        } else {
            // Show account activity
            Intent intent = new Intent(this, AccountViewActivity.class);
            startActivityForResult(intent, 1);
        }
    }

    private void setupNavigationDrawer() {
        // The cover view belongs to the drawer header.
        final View cover = findViewById(R.id.cover);

        // With system window insets, the cover gets the top inset as top padding and the drawer
        // gets the left, right and bottom insets.
        mNavigationDrawer.setCallback(new NavigationDrawer.Callback() {
            @Override
            public void fitSystemWindows(Rect insets) {
                // Apply lateral paddings to custom views
                cover.setPadding(0, insets.top, 0, 0);
                mNavigationDrawer.setPadding(insets.left, 0, insets.right, insets.bottom);
            }
        });
    }

    private Fragment selectItemFragment(int position) {
        // Converts a list position to an adapter index by removing the header count. The fragment
        // is returned, or null when no item exists.
        DrawerItem item = mDrawerAdapter.getItem(position - mDrawerList.getHeaderViewsCount());
        if (item != null) {
            // Create fragment
            Fragment fragment = Fragment.instantiate(this, item.fname);
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().replace(R.id.container, fragment).commit();
            // Update action bar title
            setTitle(item.title);
            getToolbar().setTitleTextColor(Color.WHITE);
            // Highlight selected item
            mDrawerList.setItemChecked(position, true);
            return fragment;
        }
        return null;
    }

    private void checkUpdate(final boolean force_update_verification) {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sharedpreferences = getSharedPreferences("UPDATE_POP_UP", Context.MODE_PRIVATE);

                // The popup is allowed unless it was shown within the last 3 days. For example,
                // with a stored date of day 0 the window ends on day 3: a check on day 2 is held
                // back and one on day 4 goes ahead.
                boolean activeBleOtaWaking = true;
                if (sharedpreferences.contains("UPDATE_POP_UP_DATE")) {
                    long storeDate = sharedpreferences.getLong("UPDATE_POP_UP_DATE", 0);
                    Calendar endDate = GregorianCalendar.getInstance();
                    endDate.setTimeInMillis(storeDate);
                    endDate.add(Calendar.DATE, 3);
                    Calendar startDate = GregorianCalendar.getInstance();
                    if (startDate.getTimeInMillis() < endDate.getTimeInMillis())
                        activeBleOtaWaking = false;
                }

                boolean mandatoryUpgrade = false;
                // Devices
                HashMap<Device, String> devices = getUpdatableDevices();

                /* To show the update pop-up, if at least one device with FW version < 1.3.x */
                for (Device device : devices.keySet()) {
                    // A mesh device stored with firmware below 1.3 reopens the popup even inside
                    // the 3-day window.
                    if (OtaUtils.isMeshDevice(device)) {
                        String versionStr = DevicesDbHelper.getFirmwareVersionOfDevice(device.uuid);
                        if (versionStr != null) {
                            /* If FW version < 1.3.x*/
                            String[] version = versionStr.split("\\.");
                            if (version.length < 2 || version[0].equals("")) {
                                // bypass unidentified version : version[0] or version[1] are null
                                if (version.length > 0) {
                                    String versionStr1 = " versionStr[0] = " + version[0];
                                }
                                if (version.length > 1) {
                                    String versionStr1b = version[1];
                                }
                                // The unreadable version is reported to Crashlytics as a non-fatal
                                // exception, and the device is skipped.
                                FirebaseCrashlytics.getInstance().recordException(new NumberFormatException("AWOX_CAUGHT_EXCEPTION_FIRMWARE_VERSION_UNIDENTIFIED"));
                                continue;
                            }
                            // An empty middle part, as in "1..2", is read as 0, so that version
                            // counts as 1.0.
                            if (version[1].equals("")) {
                                version[1] = "0";
                            }
                            // Examples: "0.9" passes because 0 < 1, "1.2" passes because 1 == 1
                            // and 2 < 3, and "1.3" or "2.0" do not pass.
                            if ((Integer.parseInt(version[0]) < 1) ||
                                    ((Integer.parseInt(version[0]) == 1) && (Integer.parseInt(version[1]) < 3))) {
                                activeBleOtaWaking = true;
                                // The break ends the loop, so any later Zigbee devices are not
                                // checked; the popup still opens because activeBleOtaWaking is now
                                // true.
                                break;
                            }
                        }
                    } else if (device.isZigbeeMesh()) {
                        // For Zigbee devices the advertised version is preferred and the database
                        // is the fallback; when neither gives a version, the upgrade is treated as
                        // mandatory.
                        String versionStr = OtaUtils.getFirmwareVersionAdvertised(device);
                        if (versionStr == null) {
                            // fetch from DB
                            versionStr = DevicesDbHelper.getFirmwareVersionOfDevice(device.uuid);
                        }
                        if (versionStr != null) {
                            // check compatibility version
                            if (OtaUtils.isZigbeeDeviceUpgradeMandatory(versionStr, device)) {
                                mandatoryUpgrade = true;
                            }
                        } else {
                            mandatoryUpgrade = true;
                        }
                    }
                }

                // An automatic check with no updatable devices and no mandatory upgrade shows
                // nothing. A forced check from the drawer opens the popup even when the map is
                // empty.
                if (activeBleOtaWaking || force_update_verification || mandatoryUpgrade) {
                    if ((!devices.isEmpty()) || (force_update_verification || mandatoryUpgrade)) {
                        Intent intent = new Intent(MainActivity.this, UpdatePopUpActivity.class);
                        // Passes the map of updatable devices to their display names, plus the
                        // forced and mandatory flags.
                        intent.putExtra("DEVICES", devices);
                        intent.putExtra("FORCE_UPDATE_VERIFICATION", force_update_verification);
                        intent.putExtra(GenericOTAActivity.EXTRA_FORCE_FIRMWARE_UPGRADE, mandatoryUpgrade);
                        // Request code 4 makes onActivityResult recount the badge.
                        startActivityForResult(intent, 4);
                    }
                }
            }
        });
    }

    /**
     * Created lazily by the getter below; handleTimeToDisplayHomeControlTutorial builds its own
     * separate instance.
     */
    HomeControlMigrationDatesUtils homeControlDatesUtils;

    public HomeControlMigrationDatesUtils getHomeControlMigrationDatesUtils() {
        if (homeControlDatesUtils == null) {
            homeControlDatesUtils = new HomeControlMigrationDatesUtils(getApplicationContext());
        }
        return homeControlDatesUtils;
    }

    /**
     * Written only by getUpdatableDevices and read by onCreate's tutorial block.
     */
    boolean hasDeviceIncompatibleWithHomeControl;
    boolean hasAtLeastOneDeviceCompatibleWithHomeControl;

    /**
     * Walks every row of the devices table and returns those with an available update, each keyed
     * by a Device and mapped to its displayName column. On the way it resets and recomputes the
     * two home-control flags and stores a first installation date if none exists and the table has
     * rows.
     */
    private HashMap<Device, String> getUpdatableDevices() {
        HashMap<Device, String> updatable = new HashMap<>();

        Cursor c = mHelper.queryForAll("devices", null, null);
        hasDeviceIncompatibleWithHomeControl = false;
        hasAtLeastOneDeviceCompatibleWithHomeControl = false;

        Date firstDeviceBleScanDate = getHomeControlMigrationDatesUtils().getFirstDeviceInstallationDate();
        while (c.moveToNext()) {
            // The date is read once before the loop, so when none was stored, every row writes the
            // current time again.
            if (firstDeviceBleScanDate == null) {
                getHomeControlMigrationDatesUtils().setFirstDeviceInstallationDate(new Date());
            }
            String model = c.getString(c.getColumnIndex("modelName"));
            DeviceDescriptor deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(model);
            // Set once any row has a known model that is home-control compatible.
            if ((deviceDescriptor != null) && (deviceDescriptor.isHomeControlCompatible)) {
                hasAtLeastOneDeviceCompatibleWithHomeControl = true;
            }
            // Latches to true at the first row whose model is unknown or incompatible. For
            // example, rows [compatible, unknown] leave it false after the first row and true
            // after the second, and it stays true.
            if (!hasDeviceIncompatibleWithHomeControl) {
                if (deviceDescriptor != null) {
                    hasDeviceIncompatibleWithHomeControl = !deviceDescriptor.isHomeControlCompatible;
                } else {
                    hasDeviceIncompatibleWithHomeControl = true;
                }
            }
            String name = c.getString(c.getColumnIndex("friendlyName"));
            String uuid = c.getString(c.getColumnIndex("uuid"));
            Device device;
            // Models whose descriptor marks them as Bluefi get the BluefiDevice subclass.
            if ((deviceDescriptor != null) && deviceDescriptor.isBluefiDevice) {
                device = new BluefiDevice(uuid, name, model);
            } else {
                device = new Device(uuid, name, model);
            }
            device.hardwareVersion = c.getString(c.getColumnIndex("hardwareVersion"));
            try {
                // An IOException from the update check is printed, and that device is left out of
                // the map.
                if (OtaUtils.isUpdateAvailable(device)) {
                    updatable.put(device, c.getString(c.getColumnIndex("displayName")));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The cursor is closed after the loop, once every row has been read.
        c.close();

        return updatable;
    }

    /**
     * Refreshes only the name and email, and only when a Parse user exists; unlike setupAccount,
     * it leaves the photo and placeholders alone.
     */
    private void updateUserName() {
        if (ParseUser.getCurrentUser() != null) {
            String firstName = String.format(Locale.getDefault(), "%s %s", ParseUser.getCurrentUser().getString("firstName"), ParseUser.getCurrentUser().getString("lastName"));
            mDisplayName.setText(firstName);
            String email = ParseUser.getCurrentUser().getEmail();
            mAccountName.setText(email);
        }
    }

    /**
     * Shows the news entry, with a badge of "1" when the news is unread, when news exists for the
     * device language; otherwise it hides both. Returns whether news was found, which onResume
     * uses to decide on listener registration.
     */
    private boolean updateNewsMenu() {
        boolean hasNews = false;
        NewsLocalized news = newsHandler.getNews(Locale.getDefault().getLanguage());
        if (news != null) {
            drawer_news.setOnClickListener(this);
            drawer_news.setVisibility(View.VISIBLE);
            // Update count of unopened news: now assumed that there is 1 news at a time, therefore unread count = 1 or 0
            if (news.isUnread()) {
                drawer_news_count_badge.setText("1");
                drawer_news_count_badge.setVisibility(View.VISIBLE);
            } else {
                drawer_news_count_badge.setVisibility(View.GONE);
            }
            hasNews = true;
        } else {
            drawer_news.setVisibility(View.GONE);
            drawer_news_count_badge.setVisibility(View.GONE);
        }
        return hasNews;
    }

    @Override // to NewsHandlerListener
    public void onNewsReceived() {
        // Re-reads the news for the current language and updates the footer entry.
        updateNewsMenu();
    }

    /**
     * Adds inc, which may be negative, to the cached count without a database recount. For
     * example, a count of 3 with inc -1 shows 2; the next recount in onResume replaces this value.
     */
    @Override
    public void refreshUpgradeNumber(int inc) {
        super.refreshUpgradeNumber(inc);
        Log.e(TAG, "refreshUpgradeNumber mNoOfupgradeAvailable:" + mNoOfupgradeAvailable + "; increment:" + inc);
        mNoOfupgradeAvailable += inc;
        TextView drawer_update_nb = footerView.findViewById(R.id.drawer_update_nb);
        drawer_update_nb.setText(String.valueOf(mNoOfupgradeAvailable));
        drawer_update_nb.setVisibility(mNoOfupgradeAvailable == 0 ? View.GONE : View.VISIBLE);
    }

    private void handleTimeToDisplayHomeControlTutorial(Date firstIsStartAtDate) {
        // Stores the last display date in its own HomeControlMigrationDatesUtils instance.
        HomeControlMigrationDatesUtils helper = new HomeControlMigrationDatesUtils(getApplicationContext());
        Date lastDisplayTutoDate = helper.getTutorialLastDisplayDate();
        Date currentDate = new Date();
        // The condition gets the tutorial start date, the last display date and now. When it
        // returns true, the tutorial opens and now is stored as the last display date, which the
        // condition receives on the next check.
        if (new CheckDisplayHomeControlTutorialAfterInstallationCondition().handle(
                firstIsStartAtDate,
                lastDisplayTutoDate,
                currentDate)) {
            launchDownloadHomeControlTutorial();

            // Tag last display
            helper.setTutorialLastDisplayDate(currentDate);
        }
    }

    private void handleTimeToDisplayHomeControlInfoBar(Date tutorialStartDate, View infoBar, Date currentDate) {
        // When due, the header info bar is shown and made clickable; onClick sends its taps to
        // goToGooglePlayStore.
        if (new IsTimeToDisplayHomeControlInfoBar().handle(tutorialStartDate, currentDate)) {
            infoBar.setVisibility(View.VISIBLE);
            infoBar.setOnClickListener(this);
        }
    }

    private void launchDownloadHomeControlTutorial() {
        Intent intent = new Intent(this, HomeControlTutorialActivity.class);
        // Opens the tutorial without expecting a result.
        startActivity(intent);
    }

    private void goToGooglePlayStore() {
        //open google play store
        new GoToGooglePlayStore(this).startPlayStoreActivity();
        // Closes the drawer after the store opens; when this runs from onClick, onClick then
        // closes it again.
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }
}
