/*
 * Hosts the settings screen for one smart switch over a Bluetooth LE connection. The device comes
 * in through the intent, and the activity takes its controller from DeviceManager. onResume
 * registers as listener and connects, with a background timeout that reports a disconnection if no
 * connection arrives in time. onPause unregisters and disconnects. Save, discard and firmware
 * update each write a different "switch_command" value. onWrite reacts to the echoed command by
 * starting the update wizard or finishing. onActivityResult records the new firmware version in
 * the "devices" table. Auto-connect is turned off from onCreate until onDestroy.
 */
package com.melmelio.smart.control.switches;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.bluetooth.AdvertisingPacket;
import com.melmelio.core.bluetooth.ManufacturerSpecificData;
import com.melmelio.core.db.HomeDbHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.impl.AwoxSmartSwitchController;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.smart.control.PebbleOTADialog;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SmartControlApplication;
import com.melmelio.smart.control.ToolbarActivity;
import com.melmelio.smart.control.ota.FirmwareInfoRawResource;
import com.melmelio.smart.control.ota.GenericOTAActivity;
import com.melmelio.smart.control.util.DeviceUtils;
import com.melmelio.smart.control.widget.CustomViewPager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SwitchSettingsActivity extends ToolbarActivity
        implements DeviceController.DeviceListener, ViewPager.OnPageChangeListener {
    /**
     * Intent key for the Device parcelable; onCreate dereferences mDevice without a null check, so
     * callers must supply it.
     */
    public static final String EXTRA_DEVICE = "device";
    /**
     * Distinguishes the mesh OTA wizard (RCU devices) from the Nordic update wizard when results
     * come back in onActivityResult.
     */
    private static final int REQUEST_CODE_MESH_OTA_WIZARD = 0x01;
    private static final int REQUEST_CODE_UPDATE_WIZARD = 0x02;
    private  Device mDevice;
    private AwoxSmartSwitchController mDeviceController;
    /**
     * True when the connected controller reports DFU mode on a non-RCU device; then declining the
     * update dialog finishes, and accepting updates at the current address.
     */
    private boolean mDfu;
    /**
     * Set once the mesh OTA wizard returns OK; keeps onResume from starting a new connection.
     */
    private boolean mFirmwareUpgradeSuccess;
    /**
     * Set only on the RCU path, so onPause leaves the connection up while the mesh wizard runs.
     */
    private boolean mFirmwareUpgradeStarted;
    private Adapter mAdapter;
    /**
     * Read from the advertisement or the bundled firmware info and may stay null; checkUpdate then
     * always offers the bundled firmware, and the version dialog shows "null".
     */
    private String mFirmwareVersion;
    /**
     * Stays 0 when there is no scan record or packet, which gives a battery device the lowest icon
     * level.
     */
    private int mBatteryLevel;
    /**
     * Set when an older SMS-M goes through the Pebble dialog; onResume then neither re-registers
     * nor reconnects.
     */
    private boolean mEndPebbleUpdate = false;
    /**
     * Set once an ending command (save's 1, or the echoed update command 3) has gone out, so the
     * disconnect that follows no longer shows a toast and finishes.
     */
    private boolean mEndPairingSended = false;
    /**
     * Timeout thread from onResume; onConnected and onPause interrupt it.
     */
    private Thread mThread;
    private static final long TIME_OUT = 8000;
    /**
     * Wait before finishing after discard, and before the save command is written.
     */
    private static final long WRITE_DELAY = 8000;
    /**
     * Created with the activity on the main thread, so posted runnables run there.
     */
    private final Handler mHandler = new Handler();
    /**
     * Sleeps TIME_OUT, then reports a disconnection on the UI thread; an interrupt during the
     * sleep returns without reporting.
     */
    private Runnable mRunnable = new Runnable() {
      @Override
      public void run() {
          try {
              Thread.sleep(TIME_OUT);
              runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                      onDisconnected(mDeviceController);
                  }
              });
          } catch (InterruptedException e) {
              return;
          }
      }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Auto-connect stays off for this activity's lifetime; onDestroy turns it back on.
        DeviceManager.getInstance().disableAutoConnect();

        mToolbar.setNavigationContentDescription(R.string.discard);
        mToolbar.setNavigationIcon(R.drawable.ic_close);
        // The close icon asks for confirmation through showDiscardDialog instead of leaving
        // directly.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDiscardDialog();
            }
        });

        mFirmwareUpgradeSuccess = false;

        Intent intent = getIntent();
        mDevice = intent.getParcelableExtra(EXTRA_DEVICE);
        mDeviceController = (AwoxSmartSwitchController) DeviceManager.getInstance().getController(mDevice, false);

        // Without a scan record or a parsable packet, version and battery keep their defaults
        // (null and 0).
        if (mDevice.scanRecord != null) {
            AdvertisingPacket packet = AdvertisingPacket.from(mDevice.scanRecord, (byte) -1);
            if (packet != null) {
                // mFirmwareVersion is still null here, so that is the fallback passed in.
                // FirmwareInfoRawResource is consulted only when the packet gives no version.
                mFirmwareVersion = ManufacturerSpecificData.getFirmwareVersion(
                        packet.data, com.melmelio.core.util.DeviceUtils.isPlugLegacy(mDevice.modelName), mFirmwareVersion);
                if(mFirmwareVersion==null) {
                    FirmwareInfoRawResource info = FirmwareInfoRawResource.get(this, mDevice);
                    mFirmwareVersion = info != null ? info.version : null;
                }
                mBatteryLevel = mDevice.getBatteryLevel();
            }
        }

        // Tabs are Pairing, then Actions only when the device has "switch_binding", then Presets,
        // so positions shift by one; onPageSelected therefore identifies pages by class.
        mAdapter = new Adapter(getSupportFragmentManager());
        mAdapter.add(new PairingFragment(), getString(R.string.pairing));
        if (mDevice.getProperties().contains("switch_binding")) {
            mAdapter.add(new ActionsFragment(), getString(R.string.actions));
        }
        PresetsFragment preset = new PresetsFragment();
        Bundle presetFragmentBundle = new Bundle();
        presetFragmentBundle.putString("model_name", mDevice.modelName);
        preset.setArguments(presetFragmentBundle);
        mAdapter.add(preset, getString(R.string.presets));

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        CustomViewPager viewPager = (CustomViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(mAdapter);
        viewPager.addOnPageChangeListener(this);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_switch_settings);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful mesh OTA stores version and hardware version, then finishes. A successful
        // Nordic update stores the version and may finish. Any other Nordic result just finishes.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_MESH_OTA_WIZARD && resultCode == RESULT_OK) {
            mFirmwareUpgradeSuccess = true;

            FirmwareInfoRawResource firmwareInfo = FirmwareInfoRawResource.get(this, mDevice);
            SelectionBuilder sb;
            ContentValues values;

            // The version column gets the bundled firmware version, or an empty string when none
            // is found.
            sb = new SelectionBuilder().where("uuid LIKE ?", mDevice.uuid);
            values = new ContentValues();
            values.put("version", firmwareInfo != null ? firmwareInfo.version : "");

            String hardwareVersion = com.melmelio.core.util.DeviceUtils.getHardwareVersionAdvertised(mDevice);
            // Hardware version is written only when one is advertised, leaving the stored value
            // untouched otherwise.
            if (!TextUtils.isEmpty(hardwareVersion)) {
                values.put("hardwareVersion", hardwareVersion);
            }
            HomeDbHelper helper = new HomeDbHelper(this);
            helper.update("devices", values, sb.getSelection(), sb.getSelectionArgs());
            helper.close();

            finish();
        }
        else if (requestCode == REQUEST_CODE_UPDATE_WIZARD && resultCode == RESULT_OK) {
             boolean finish=false;
            // For other models, or with an unknown version, finish stays false and the activity
            // stays open after the database write.
            if (mDevice.modelName.equals("SMS-M") && mFirmwareVersion != null) {
                String[] versionsStr = mFirmwareVersion.split("\\.");
                // Versions up to 1.3 (major < 1, or major 1 and minor < 4, e.g. "1.3" or "0.9") go through
                // the Pebble dialog, which finishes on dismiss. "1.4" or "2.0" finishes right
                // after the database update.
                if(Integer.parseInt(versionsStr[0])<1 || (Integer.parseInt(versionsStr[0])==1 && Integer.parseInt(versionsStr[1])<4)) {
                    mEndPebbleUpdate = true;
                    // Stores the hardware address under the device uuid in the private "OTA_PREF"
                    // preferences.
                    SharedPreferences preferences = getSharedPreferences("OTA_PREF", 0);
                    preferences.edit().putString(mDevice.uuid, mDevice.hardwareAddress).apply();
                    PebbleOTADialog builder = new PebbleOTADialog(this, mDevice.uuid);
                    // On this path the activity closes only when the Pebble dialog is dismissed.
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                    builder.init();
                }else finish=true;
            }
            FirmwareInfoRawResource firmwareInfo = FirmwareInfoRawResource.get(this, mDevice);

            SelectionBuilder sb = new SelectionBuilder().where("uuid LIKE ?", mDevice.uuid);
            ContentValues values = new ContentValues();
            values.put("version", firmwareInfo != null ? firmwareInfo.version : "");
            HomeDbHelper helper = new HomeDbHelper(this);
            helper.update("devices", values, sb.getSelection(), sb.getSelectionArgs());
            helper.close();

            if(finish)
                finish();
        }else if(requestCode == REQUEST_CODE_UPDATE_WIZARD) {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_switch_settings, menu);

        if (mDevice != null) {
            // The icon shows only for battery devices reporting at most 100. Below 50 gives level
            // 0, 50–79 level 1, 80–89 level 2, and 90 or more level 3; e.g. 85 gives level 2.
            if (mDevice.isBatteryOnDevice() && mBatteryLevel <= 100) {
                MenuItem menuItemBattery = menu.findItem(R.id.battery);
                menuItemBattery.setVisible(true);
                if (mBatteryLevel < 50) {
                    menuItemBattery.getIcon().setLevel(0);
                } else if (mBatteryLevel < 80) {
                    menuItemBattery.getIcon().setLevel(1);
                } else if (mBatteryLevel < 90) {
                    menuItemBattery.getIcon().setLevel(2);
                } else {
                    menuItemBattery.getIcon().setLevel(3);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.save:
                showSaveDialog();
                break;
            case R.id.firmware_update:
                showFirmwareUpdateDialog();
                break;
            case R.id.version:
                showVersionDialog();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public String[] onRegisterScanner() {
        return new String[] {
                "BLE_SCANNER"
        };
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Skipped entirely after the Pebble path started. Otherwise it either starts a timed
        // connection or, when already connected or connecting (or after a mesh OTA success), runs
        // onConnected at once.
        if (mDeviceController != null && !mEndPebbleUpdate) {
            mDeviceController.registerDeviceListener(this);
            if (!mDeviceController.isConnected() && !mDeviceController.isConnecting() && !mFirmwareUpgradeSuccess) {
                super.notify(this, "PROGRESS_MESSAGE");
                mThread = new Thread(mRunnable);
                mThread.start();
                mDeviceController.connect();
            }
            else {
                onConnected(mDeviceController);
            }
        }
        // Start of the visible session; onPause reports the elapsed time.
        mTime = System.currentTimeMillis();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DeviceManager.getInstance().enableAutoConnect();
    }

    @Override
    protected void onPause() {
        // Stops the pending timeout so it cannot report a disconnection after the activity left
        // the foreground.
        if (mThread != null)
            mThread.interrupt();
        if (mDeviceController != null) {
            super.notify(this, "SUCCEED_MESSAGE");
            mDeviceController.unregisterDeviceListener(this);
            // Keeps the link open while a mesh OTA that this activity started is running.
            if (!mFirmwareUpgradeStarted) {
                mDeviceController.disconnect();
            }
        }
        // Elapsed milliseconds, sent in whole seconds; e.g. 95,400 ms is sent as 95.
        long time = System.currentTimeMillis() - mTime;
        Tracker t = ((SmartControlApplication) getApplication()).getTracker();
        t.send(new HitBuilders.EventBuilder()
                .setCategory(SmartControlApplication.getCategory(mDevice))
                .setAction("Switch configuration")
                .setValue(time / 1000).build());

        super.onPause();
    }

    // DeviceListener

    @Override
    public void onConnected(DeviceController controller) {
        // A connection cancels the timeout thread; the SUCCEED_MESSAGE notify clears the progress
        // shown by onResume.
        if (mThread!=null)
            mThread.interrupt();
        super.notify(this, "SUCCEED_MESSAGE");

        // Offers the update dialog right away for a non-RCU device that connected in DFU mode.
        mDfu = !DeviceUtils.isRCUDevice(mDevice) && mDeviceController.isInDfuMode();
        if (mDfu) {
            showFirmwareUpdateDialog();
        }
    }

    @Override
    public void onDisconnected(DeviceController controller, int... status) {
        // Also called by the timeout thread. After an ending command a disconnect is expected, so
        // the activity shows nothing and stays open.
        if(!mEndPairingSended) {
            Toast.makeText(this, R.string.popup_connection_interrupted, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onWrite(DeviceController controller, String property, Object... values) {
        // Only "switch_command" writes matter, and values[0] must be a byte array.
        if (property.equals("switch_command")) {
            super.notify(this, "SUCCEED_MESSAGE");
            byte[] v = (byte[]) values[0];
            // First byte 3 is the update command from the firmware dialog. Any other command
            // finishes the activity here.
            if (v.length > 0 && v[0] == 3) {
                mEndPairingSended = true;
                Device device = controller.getDevice();
                BluetoothDevice bluetoothDevice = mDeviceController.getBluetoothDevice();

                // resId is read without a null check, so bundled firmware must exist; checkUpdate
                // ensured that before command 3 could be sent.
                FirmwareInfoRawResource firmwareInfo = FirmwareInfoRawResource.get(this, device);

                // The update target address is the device address with its last byte incremented
                String address = bluetoothDevice.getAddress();
                byte[] bytes = HardwareUtils.getAddress(address);
                // Java byte arithmetic wraps without carry: a last byte of 0x0F becomes 0x10, and
                // 0xFF becomes 0x00.
                bytes[bytes.length - 1] += 1;
                address = HardwareUtils.getAddress(bytes);

                // Cloned so mDevice keeps its own address.
                Device dfuDevice = mDevice.clone();
                dfuDevice.hardwareAddress = address;

                startUpdate(dfuDevice, firmwareInfo.resId);
            }else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mDeviceController.unregisterDeviceListener(SwitchSettingsActivity.this);
                    }
                });
                // Drops every runnable still pending on mHandler, including the delayed unregister
                // and finish queued by the save dialog, since finish() follows directly.
                mHandler.removeCallbacksAndMessages(null);
                finish();
            }
        }
    }

    @Override
    public void onRead(DeviceController controller, String property, Object... values) {
    }

    @Override
    public void onChange(DeviceController controller, String property, Object... values) {
    }

    // ViewPager.OnPageChangeListener

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        Tracker t = ((SmartControlApplication) getApplication()).getTracker();
        // getItem returns the held fragment instance; an unknown class reports its class name as
        // screen name.
        Class pageClass = mAdapter.getItem(position).getClass();
        if (PairingFragment.class.equals(pageClass)) {
            t.setScreenName("Pairing screen");
        } else if (ActionsFragment.class.equals(pageClass)) {
            t.setScreenName("Actions screen");
        } else if (PresetsFragment.class.equals(pageClass)) {
            t.setScreenName("Presets screen");
        } else {
            t.setScreenName(pageClass.getName());
        }
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * SwitchSettingsFragment takes the controller from here in onActivityCreated.
     */
    public DeviceController getDeviceController() {
        return mDeviceController;
    }

    private void showDiscardDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.discard_title)
                .setMessage(R.string.discard_message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.discard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SwitchSettingsActivity.super.notify(SwitchSettingsActivity.this,
                                "PROGRESS_MESSAGE");
                        // Command 2 is written, then the listener is removed so the expected
                        // disconnect no longer toasts. The activity finishes after WRITE_DELAY
                        // whatever the write result.
                        mDeviceController.write("switch_command", 2);
                        mDeviceController.unregisterDeviceListener(SwitchSettingsActivity.this);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, WRITE_DELAY);
                    }
                })
                .show();
    }

    private void showSaveDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.save_title)
                .setMessage(R.string.save_message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SwitchSettingsActivity.super.notify(SwitchSettingsActivity.this,
                                "PROGRESS_MESSAGE");
                        // A count of -1 sends no analytics event.
                        int count = PairingFragment.getDevicesCount();
                        if (count != -1) {
                            Tracker t = ((SmartControlApplication) getApplication()).getTracker();
                            t.send(new HitBuilders.EventBuilder()
                                    .setCategory("General")
                                    .setAction("Controller devices count")
                                    .setValue(count).build());
                        }
                        // After WRITE_DELAY (8 s) command 1 is written. If onWrite has not
                        // finished the activity, it unregisters and finishes LONG_WRITE_DELAY (30
                        // s) later, about 38 s after confirming.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mDeviceController.write("switch_command", 1);
                                mEndPairingSended = true;
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mDeviceController.unregisterDeviceListener(SwitchSettingsActivity.this);
                                        finish();
                                    }
                                }, LONG_WRITE_DELAY);
                            }
                        }, WRITE_DELAY);
                    }
                })
                .show();
    }

    private void showFirmwareUpdateDialog() {
        // Null means no newer bundled firmware, which shows the up-to-date dialog instead.
        final FirmwareInfoRawResource firmwareInfo = checkUpdate();

        if (firmwareInfo != null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.firmware_update)
                    .setMessage(String.format("%s\n\n%s", firmwareInfo.version, firmwareInfo.releaseNote))
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Declining in DFU mode closes the activity, whether by back or by
                            // cancel.
                            if (mDfu) {
                                finish();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mDfu) {
                                finish();
                            }
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // RCU devices go to the mesh wizard. In DFU mode the Nordic update
                            // starts at the current address. Otherwise command 3 is written and
                            // onWrite starts the update at the incremented address.
                            if (DeviceUtils.isRCUDevice(mDevice)) {
                                mFirmwareUpgradeStarted = true;
                                Intent intent = GenericOTAActivity.getMeshUpdate(SwitchSettingsActivity.this, mDevice);
                                startActivityForResult(intent, REQUEST_CODE_MESH_OTA_WIZARD);
                            } else if (mDfu) {
                                Device dfuDevice = mDevice.clone();
                                dfuDevice.hardwareAddress = mDeviceController.getBluetoothDevice().getAddress();
                                startUpdate(dfuDevice, firmwareInfo.resId);
                            } else {
                                SwitchSettingsActivity.super.notify(SwitchSettingsActivity.this, "PROGRESS_MESSAGE");
                                mDeviceController.write("switch_command", 3);
                            }
                        }
                    })
                    .show();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.firmware_update)
                    .setMessage(R.string.firmware_up_to_date)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    private void showVersionDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.version)
                .setMessage(String.valueOf(mFirmwareVersion))
                .show();
    }

    private FirmwareInfoRawResource checkUpdate() {
        FirmwareInfoRawResource firmwareInfo = FirmwareInfoRawResource.get(this, mDevice);
        if (firmwareInfo != null) {
            // Offers the bundled firmware when in DFU mode, when the current version is unknown,
            // or when compare ranks the bundled version above the current one.
            if (mDfu || mFirmwareVersion == null || FirmwareInfoRawResource.compare(firmwareInfo.version, mFirmwareVersion) > 0) {
                return firmwareInfo;
            }
        }
        return null;
    }

    private void startUpdate(Device device, int resId) {
        // Firmware info is looked up from mDevice, not from the passed clone, so a changed address
        // does not change the firmware chosen.
        FirmwareInfoRawResource firmwareInfo = FirmwareInfoRawResource.get(this, mDevice);
        Intent intent = GenericOTAActivity.getNordicUpdate(this, device, firmwareInfo, resId);
        startActivityForResult(intent, REQUEST_CODE_UPDATE_WIZARD);
    }

    /**
     * Longest wait after the save command before the activity unregisters and finishes on its own.
     */
    private static final long LONG_WRITE_DELAY = 30000;
    private long mTime;

    /**
     * Keeps fragments and titles in parallel lists, so the same index gives a page and its tab
     * title.
     */
    private class Adapter extends FragmentStatePagerAdapter {
        private final ArrayList<Fragment> mFragments = new ArrayList<>();
        private final ArrayList<CharSequence> mTitles = new ArrayList<>();

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        public void add(Fragment fragment, CharSequence title) {
            mFragments.add(fragment);
            mTitles.add(title);
            // Notifies the pager so a page added after the adapter was set still appears.
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles.get(position);
        }
    }
}
