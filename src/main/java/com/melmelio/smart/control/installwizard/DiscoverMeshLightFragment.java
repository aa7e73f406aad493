/*
 * Listens for scanned mesh lights that the wizard's switch expects, lists them, and opens a new
 * wizard for a light the user taps. While resumed, the fragment is registered with the shared
 * DeviceScanner. A scanned device is cloned into the list only if it is not in the devices table,
 * not already listed, not a switch, and advertises the name the switch expects. A five-second
 * timer started on arrival, or on return after a pick, shows the empty-state texts and enables
 * Next if nothing was found. Next stays disabled while the list holds any device.
 */
package com.melmelio.smart.control.installwizard;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.model.Device;
import com.melmelio.smart.control.BuildConfig;
import com.melmelio.smart.control.Constants;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.util.OtaUtils;

import java.util.Timer;
import java.util.TimerTask;

public class DiscoverMeshLightFragment extends Fragment implements DeviceScanner.OnScanListener, AdapterView.OnItemClickListener {
    public static int LAYOUT_ID = R.layout.activity_device_mesh_discovery;

    /**
     * Milliseconds the timer waits before deciding no light was found: 5000 is five seconds.
     */
    public static final int MIN_SCAN_DURATION = 5000;

    private DeviceWizardActivity mDeviceWizardActivity; //the parent activity
    private Adapter mAdapter;
    private DeviceScanner mScanner;
    private DatabaseHelper mHelper;
    private Button mNext;

    /**
     * Set by onItemClick so that the next onResume, on return from the child wizard, disables Next
     * and starts a fresh scan timer. Nothing in this class sets it back to false.
     */
    private boolean restartScanTimer = false;


    @BindView(R.id.no_device_found)
    TextView no_device_found;

    @BindView(R.id.next_step_info)
    TextView next_step_info;

    @BindView(R.id.progress_spinner)
    ProgressBar progress_spinner;


    /**
     * Static, so it is shared by every instance and can be set through
     * setIsLightDiscoveredWithPIR. onViewCreated resets it to false, and onResume reads it to pick
     * the empty-list text.
     */
    private static boolean isLightDiscoveredWithPIR = false;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes the host is a DeviceWizardActivity. The adapter, the click handler and
        // the timer all reach the activity through this reference.
        mDeviceWizardActivity = (DeviceWizardActivity) this.getActivity();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Device p = ((DeviceWizardActivity) this.getActivity()).getDevice();
        TextView tv = ((TextView) view.findViewById(R.id.title));
        tv.setVisibility(View.VISIBLE);
        // The title embeds the commercial name of the device the wizard was opened for.
        tv.setText(getString(R.string.wizard_rcu_import_lights, OtaUtils.getCommercialName(p)));

        mAdapter = new Adapter(mDeviceWizardActivity);
        mScanner = DeviceScanner.getInstance();
        mHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());

        // Hides the toolbar
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setVisibility(View.GONE);

        final ListView listView = (ListView) view.findViewById(android.R.id.list);
        listView.setEmptyView(view.findViewById(android.R.id.empty));
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        if (BuildConfig.DEBUG_MODE) {
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(final AdapterView<?> adapterView, View view, final int position, long l) {
                    final Device device = mAdapter.getItem(position);
                    String mac = device != null ?
                            device.hardwareAddress +
                                    (OtaUtils.isMeshDevice(device) ? "\n" + device.friendlyName : "") : "null";
                    Toast.makeText(mDeviceWizardActivity, mac, Toast.LENGTH_SHORT).show();
                    return true; //consume
                }
            });
        }

        // Next is part of the activity's layout, not this fragment's, so it is looked up on the
        // activity. refreshNextButton logs an error instead of failing if Next is absent.
        mNext = (Button) mDeviceWizardActivity.findViewById(R.id.next);

        // Because of this reset, onResume shows the "no more" text only if the flag was set after
        // this view was created.
        isLightDiscoveredWithPIR = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View convertView = inflater.inflate(LAYOUT_ID, container, false);
        ButterKnife.bind(this, convertView);
        return convertView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is cleared on every resume, so it is rebuilt only from scan results that arrive
        // after this point.
        mAdapter.clear();

        no_device_found.setGravity(Gravity.CENTER);
        next_step_info.setGravity(Gravity.CENTER);

        // Paired with the unregister call in onPause, so scan callbacks reach the fragment only
        // while it is resumed.
        mScanner.registerOnScanListener(this);

        // When the flag is set, the empty text says no more lights were found and the activity
        // receives the flag. Otherwise the plain empty text is used.
        if (isLightDiscoveredWithPIR) {
            no_device_found.setText((R.string.wizard_no_more_discovered_mesh_bulb));
            ((DeviceWizardActivity) getActivity()).setIsLightDiscoveredWithRCU(isLightDiscoveredWithPIR);
        } else {
            no_device_found.setText(R.string.wizard_no_discovered_mesh_bulb);
        }

        next_step_info.setText(R.string.wizard_next_step);

        // Only update the wizard buttons when this fragment is the current one
        if (mDeviceWizardActivity.getCurrentFragment() instanceof DiscoverMeshLightFragment) {
            refreshNextButton();

            // after a light was selected, restart the scan timer
            if (restartScanTimer) {
                mNext.setEnabled(false);
                startScanTimer();
            }

        }

        mScanner.restartBLEScan();
    }

    @Override
    public void onPause() {
        super.onPause();
        mScanner.unregisterOnScanListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mHelper != null)
            mHelper.close();
    }

    @Override
    public void onScan(DeviceScanner scanner, Device device) {
        // Finds rows in the devices table whose uuid matches the scanned one. Any such row means
        // the device is already stored, and it is skipped.
        Cursor c = mHelper.query(
                "devices",
                new String[]{},
                new SelectionBuilder().where("uuid LIKE ?", device.uuid).getSelection(),
                new SelectionBuilder().where("uuid LIKE ?", device.uuid).getSelectionArgs(),
                null);

        // Three filters are applied. The device must not be stored, must not already be listed
        // (getPosition compares with equals), and must not be a switch.
        if (c.getCount() == 0 && mAdapter.getPosition(device) == -1 && !OtaUtils.isSwitch(device)) {

            DeviceWizardActivity wizardActivity = mDeviceWizardActivity;

            Device discoveringSwitch = wizardActivity.getDevice();

            boolean handleDevice = false;
            // The device is kept only when the wizard's own device is a switch, the scanned
            // friendly name equals the name that switch expects from a paired light, and a scan
            // record is present. The scanned friendly name is the receiver of equals, so it must
            // not be null.
            if (OtaUtils.isSwitch(discoveringSwitch)
                    && device.friendlyName.equals(OtaUtils.getAdvertisedNameIfPairedToSwitch(discoveringSwitch))
                    && device.scanRecord != null) {
                //We keep devices advertising the name expected for this remote control
                //and that have a scan record
                handleDevice = true;
            }

            if (handleDevice) {
                // The list holds this clone, not the scanner's object, and onItemClick later
                // passes the clone on.
                Device device1 = device.clone();
                mAdapter.add(device1);

                // Only update the wizard buttons when this fragment is the current one
                if (mDeviceWizardActivity.getCurrentFragment() instanceof DiscoverMeshLightFragment) {
                    // Adding a device disables Next through refreshNextButton, because the list is
                    // now non-empty.
                    refreshNextButton();
                }

                mAdapter.notifyDataSetChanged();
            }
        }

        c.close();
    }

    @Override
    public void onScanStarted(DeviceScanner scanner) {

    }

    @Override
    public void onScanFinished(DeviceScanner scanner) {

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Starts another DeviceWizardActivity for the chosen light and passes the switch along
        // with it.
        final Device p = mAdapter.getItem(position);
        final Intent i = new Intent(mDeviceWizardActivity, DeviceWizardActivity.class);
        i.putExtra("device", p);
        i.putExtra(Constants.EXTRA_SWITCH_DEVICE, mDeviceWizardActivity.getDevice());

        restartScanTimer = true;

        startActivity(i);
    }

    private void refreshNextButton() {
        // Next is enabled only when the list is empty. With any light listed it is disabled. If
        // the adapter is not yet created, Next is enabled.
        if (mNext != null) {
            if (mAdapter != null && !mAdapter.isEmpty()) {
                mNext.setEnabled(false);
            } else {
                mNext.setEnabled(true);
            }
        } else {
            Log.e(this.getClass().getName(), "refreshNextButton() mNext button is null");
        }
    }

    /**
     * Called when the wizard moves to this fragment
     */
    public void movedToFragment() {
        // This only ever disables Next. Enabling it is left to the timer, which does so if the
        // list is still empty after the wait.
        if (mAdapter != null) {
            if (!mAdapter.isEmpty()) {
                mNext.setEnabled(false);
            }
        }

        startScanTimer();
    }

    private void startScanTimer() {

        // Hides the empty-state texts and shows the spinner during the wait. Each view is
        // null-checked in case it is not bound.
        if (next_step_info != null)
            next_step_info.setVisibility(View.GONE);

        if (no_device_found != null)
            no_device_found.setVisibility(View.GONE);

        if (progress_spinner != null)
            progress_spinner.setVisibility(View.VISIBLE);

        final Timer timer = new Timer();

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Cancelling from inside the task lets the timer's thread end after this single
                // run.
                timer.cancel();
                if (mDeviceWizardActivity != null) {
                    // The task runs on the Timer's background thread, so view updates are posted
                    // to the UI thread.
                    mDeviceWizardActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // If any light arrived during the wait, nothing changes here, and the
                            // spinner stays visible with Next disabled.
                            if (mAdapter.isEmpty()) {
                                next_step_info.setVisibility(View.VISIBLE);
                                no_device_found.setVisibility(View.VISIBLE);
                                progress_spinner.setVisibility(View.GONE);
                                mNext.setEnabled(true);
                            }
                        }
                    });
                } else {
                    Log.e(this.getClass().getName(), "startScanTimer().timerTask.run() mDeviceWizardActivity is null");
                }
            }
        };

        timer.schedule(timerTask, MIN_SCAN_DURATION);
    }

    /**
     * Shows scanned devices as rows. A ViewHolder stored as the row's tag means the three child
     * lookups happen once per row view, not on every bind.
     */
    private static class Adapter extends ArrayAdapter<Device> {

        private LayoutInflater mInflater;

        public Adapter(Context context) {
            // Resource id 0 is passed because getView inflates the rows itself.
            super(context, 0);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_device_scanner, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Device p = getItem(position);
            holder.icon.setImageResource(OtaUtils.getIcon(p));
            holder.friendlyNameTV.setText(OtaUtils.getFriendlyName(p));
            holder.modelNameTV.setText(OtaUtils.getCommercialName(p));

            return convertView;
        }

        @Override
        public void add(Device p) {
            super.add(p);
        }

        private static class ViewHolder {
            public ImageView icon;
            TextView friendlyNameTV;
            TextView modelNameTV;

            public ViewHolder(View c) {
                icon = (ImageView) c.findViewById(R.id.icon);
                friendlyNameTV = (TextView) c.findViewById(R.id.friendly_name);
                modelNameTV = (TextView) c.findViewById(R.id.model_name);
            }

        }
    }

    /**
     * Public static setter for the flag read in onResume. It only has an effect if it is called
     * after onViewCreated, which resets the flag.
     */
    public static void setIsLightDiscoveredWithPIR(boolean isLightDiscoveredWithPIR) {
        DiscoverMeshLightFragment.isLightDiscoveredWithPIR = isLightDiscoveredWithPIR;
    }
}
