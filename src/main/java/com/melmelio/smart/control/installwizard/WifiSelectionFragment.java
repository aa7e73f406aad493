/*
 * Shows the Wi-Fi networks that the device being set up reports and lets the user pick one during
 * the install wizard. onCreate connects a Play Services location client, and onConnected stores
 * the last known latitude and longitude, which are later passed into the provisioning calls.
 * onActivityCreated takes the BluefiController from the host DeviceWizardActivity, attaches a list
 * sorted by SSID and preselects the phone's current network. The first loadWifiAvailable call
 * starts provisioning; once the controller reports a list through onWifiListUpdated, later calls
 * only request the list again. Controller callbacks post their UI work through runOnUiThread and
 * switch the activity's Next button on or off.
 */
package com.melmelio.smart.control.installwizard;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.ESPTouchFinder;
import com.melmelio.core.impl.WifiProvisioningListener;
import com.melmelio.core.model.WifiNetwork;
import com.melmelio.core.util.RoomUtils;
import com.melmelio.smart.control.MainApplication;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.common.Log;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receives provisioning progress from the controller through WifiProvisioningListener, and
 * location client events through the Play Services interfaces.
 */
public class WifiSelectionFragment extends Fragment implements WifiProvisioningListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * Layout inflated in onCreateView; it must contain the three ids bound below.
     */
    public static int LAYOUT_ID = R.layout.wizard_wifi_list;
    @BindView(R.id.wifis)
    RecyclerView mRecyclerViewWifis;
    @BindView(R.id.loading_wifis_progress_bar)
    ProgressBar mProgressBar;
    @BindView(R.id.step_label_text_view)
    TextView stepLabelTextView;
    /**
     * Stays false until the first onWifiListUpdated, and decides whether loadWifiAvailable starts
     * provisioning or only asks for the list again.
     */
    boolean provisioningStarted = false;
    /**
     * Set by onWifiProvisioningError and not cleared anywhere in this class; read through
     * hasErrorOccured.
     */
    boolean errorOccured = false;
    private BluefiController bluefiController;
    private Adapter mWifisAdapter;
    private GoogleApiClient mGoogleApiClient;
    private Location mLocation;

    private DeviceWizardActivity mDeviceWizardActivity;
    /**
     * Phone's current SSID with its quotes removed, used as the preselected network.
     */
    String currentWiFiSSID;
    /**
     * Remain null until onConnected finds a cached location, and are passed on to provisioning as
     * null in that case.
     */
    Double latitude, longitude;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires this fragment to be hosted by DeviceWizardActivity; any other host
        // throws ClassCastException here.
        mDeviceWizardActivity = (DeviceWizardActivity) getActivity();

        mGoogleApiClient = new GoogleApiClient.Builder(mDeviceWizardActivity)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {

                    }
                })
                .build();
        // The connection is asynchronous; onConnected runs later on this fragment, and onDestroy
        // disconnects.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The last location is only read when the coarse location permission is granted
        if (ActivityCompat.checkSelfPermission(mDeviceWizardActivity, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Returns the cached fused location, which can be null if the device has no recent fix.
        mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLocation != null) {
            latitude = mLocation.getLatitude();
            longitude = mLocation.getLongitude();
        } else {
			Log.e(getClass().getName(), "LocationServices location not found");
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(LAYOUT_ID, container, false);
        // Fills the three @BindView fields; this must run before onViewCreated touches
        // stepLabelTextView.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        stepLabelTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity's controller must be a BluefiController, because every provisioning call in
        // this class goes through it.
        bluefiController = (BluefiController) ((DeviceWizardActivity) getActivity()).getController();
        mWifisAdapter = new Adapter(getActivity());
        mRecyclerViewWifis.setHasFixedSize(true);
        mRecyclerViewWifis.setNestedScrollingEnabled(false);
        // A span count of 1 makes the grid a single-column list.
        mRecyclerViewWifis.setLayoutManager(new GridLayoutManager(getActivity(), 1));

        mRecyclerViewWifis.setAdapter(mWifisAdapter);

        WifiManager wm = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Android returns the SSID wrapped in double quotes when it decodes as UTF-8, so the step
        // below strips them.
        currentWiFiSSID = wm.getConnectionInfo().getSSID();

        // Strip the surrounding quotes of the SSID
        if (currentWiFiSSID.length() > 1 && currentWiFiSSID.startsWith("\"") && currentWiFiSSID.endsWith("\"")) {
            // The first and last characters are dropped only when both are quotes, e.g.
            // "\"Home\"" becomes Home.
            currentWiFiSSID = currentWiFiSSID.substring(1, currentWiFiSSID.length() - 1);
        }

        // Preselects the phone's network: onBindViewHolder highlights the row with this SSID and
        // enables Next once it appears.
        bluefiController.setSelectedWifiNetworkSSID(currentWiFiSSID);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Pairs with the connect call in onCreate.
        mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    /**
     * Drives the Wi-Fi step: while the list is empty, Next stays disabled until a row is selected
     * or scanning stops.
     */
    public void loadWifiAvailable() {
        if (mWifisAdapter.getItemCount() == 0) {
            mDeviceWizardActivity.enableNextButton(false);
        }

        if (provisioningStarted) {
            // After provisioning has produced a first list, the controller is asked to keep
            // refreshing it instead of provisioning again.
            bluefiController.setDoKeepRequestingWifiList(true);
            bluefiController.requestWifiList();
        } else {
            // Reprovisioning only passes the device and location, while a first setup also sends
            // the mesh credentials and room read in startProvisioning.
            if (mDeviceWizardActivity.isReprovisioning()) {
                bluefiController.startBLEReprovisioning(this, bluefiController.getDevice(), latitude, longitude);
             } else {
                startProvisioning();
            }
        }
    }


    private void startProvisioning() {
        // Mesh settings come from this private preference file; any missing key yields null, which
        // is passed on unchanged.
        SharedPreferences preferences = mDeviceWizardActivity.getSharedPreferences("com.melmelio.core.model.Mesh", Context.MODE_PRIVATE);
        String meshPassword = preferences.getString("mesh_password", null);
        String meshName = preferences.getString("mesh_name", null);
        String longTermKey = preferences.getString("long_term_key", null);

        // The value sent in the token slot is the application's cloud type.
        String hawkToken =MainApplication.getCloudType();

        ContentValues values = mDeviceWizardActivity.getValues();
        String roomName = values.getAsString("room");
        // Converts the room name chosen earlier in the wizard into the numeric address that is
        // sent as a string.
        int roomAddress = RoomUtils.getRoomAddress(mDeviceWizardActivity, roomName);
        // values.get returns Object, so a non-String value here throws ClassCastException.
        String deviceAddress = (String) values.get("address");
        String deviceVersion = (String) values.get("version");

        bluefiController.startBLEProvisioning(this, bluefiController.getDevice(),
                meshPassword, meshName, longTermKey, hawkToken, String.valueOf(roomAddress), deviceAddress,
                latitude, longitude, deviceVersion);
    }


    @Override
    public void onWifiNetworkInfosRequested() {
    }

    public void onWifiListUpdated() {
        // Set before posting, so a loadWifiAvailable call that arrives before the Runnable runs
        // already takes the refresh path.
        provisioningStarted = true;
        mDeviceWizardActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mProgressBar.setVisibility(View.GONE);
                // Add wifis to recyclerView
                ConcurrentHashMap<String, WifiNetwork> map = bluefiController.getWifiAccessPointMap();
                // Every entry is re-added on each update; SortedList replaces an entry whose SSID
                // compares equal and is the same item, so a refreshed network updates its row
                // rather than duplicating it.
                if (map != null) {
                    Iterator<WifiNetwork> itr = map.values().iterator();
                    while (itr.hasNext()) {
                        mWifisAdapter.addOrUpdate(itr.next());
                    }
                }
            }
        });
    }

    @Override
    public void onDeviceReachable() {

    }

    @Override
    public void discoveryStarted() {

    }

    @Override
    public void discoveryStopped(ESPTouchFinder.DISCOVERY_STATUS discoveryStatus, String ssid) {

    }

    public void initRescueMode(String targetWifiSSID, String targetWifiPassword) {

    }


    public void onConnectionToWifiNetwork(String SSID, String deviceMACAddress) {

    }

    @Override
    public void onWifiProvisioningError(final String errorMsg) {
        // getActivity is null once the fragment is detached; the error flag is still set, but
        // nothing is shown.
        final FragmentActivity fragmentActivity = getActivity();
        errorOccured = true;

        if (fragmentActivity != null) {
            fragmentActivity.runOnUiThread(new Runnable() {
                public void run() {
					Log.e(getClass().getName(), "onWifiProvisioningError() errorMsg = " + errorMsg);
                    mDeviceWizardActivity.enableNextButton(false);
                    mProgressBar.setVisibility(View.GONE);
                    // Turns the step label red and replaces it with the error text.
                    stepLabelTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.error));
                    stepLabelTextView.setText(errorMsg);
                    // Passes the error to the wizard activity after the fragment's own views are
                    // updated.
                    mDeviceWizardActivity.handleSetupError(errorMsg);
                    Toast.makeText(mDeviceWizardActivity, errorMsg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onCurrentStepUpdate(final int stepNumber) {
        final FragmentActivity fragmentActivity = getActivity();

        if (fragmentActivity != null) {
            fragmentActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The step number must be a key in the label map; a missing key unboxes null
                    // and throws NullPointerException.
                    int resId = (Integer) ESPTouchFinder.getProvisioningStepLabelMap().get(stepNumber);
                    String msg = fragmentActivity.getApplicationContext().getString(resId);
                    stepLabelTextView.setText(msg);
                }
            });
        }
    }

    /**
     * Called when the device stops scanning: Next becomes available, and if a password is already
     * entered the wizard goes straight on to connect.
     */
    @Override
    public void onStopScanningWifiAPS() {
        final FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity == null) {
            return;
        }
        fragmentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDeviceWizardActivity.enableNextButton(true);
                if (mDeviceWizardActivity.pwdEntered()) {
                    mDeviceWizardActivity.connectToWifiNetwork();
                }
            }
        });
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    /**
     * Lets the wizard check whether provisioning failed while this step was shown.
     */
    public boolean hasErrorOccured() {
        return errorOccured;
    }

    /**
     * Keeps the networks in a SortedList ordered by SSID with String.compareTo, which is
     * case-sensitive, so "Zeta" sorts before "alpha".
     */
    private class Adapter extends RecyclerView.Adapter<ViewHolder> {

        private SortedList<WifiNetwork> mItems;
        /**
         * Set to the clicked row's adapter position; -1 means no row has been clicked.
         */
        private int mPosition;
        private LayoutInflater mInflater;
        /**
         * Row currently highlighted, kept so the next click can restore its background.
         */
        private View oldItemView;

        public Adapter(Context context) {
            mInflater = LayoutInflater.from(context);
            // The callback turns SortedList changes into RecyclerView notifications, and uses SSID
            // both to order items and to tell whether two entries are the same network.
            mItems = new SortedList<>(WifiNetwork.class, new SortedList.Callback<WifiNetwork>() {
                @Override
                public int compare(WifiNetwork ap1, WifiNetwork ap2) {
                    return ap1.getSSID().compareTo(ap2.getSSID());
                }

                @Override
                public void onInserted(int position, int count) {
                    notifyItemRangeInserted(position, count);
                }

                @Override
                public void onRemoved(int position, int count) {
                    notifyItemRangeRemoved(position, count);
                }

                @Override
                public void onMoved(int fromPosition, int toPosition) {
                    notifyItemMoved(fromPosition, toPosition);
                }

                @Override
                public void onChanged(int position, int count) {
                    notifyItemRangeChanged(position, count);
                }

                @Override
                public boolean areContentsTheSame(WifiNetwork oldItem, WifiNetwork newItem) {
                    return oldItem.getSSID().equals(newItem.getSSID());
                }

                @Override
                public boolean areItemsTheSame(WifiNetwork item1, WifiNetwork item2) {
                    return item1.getSSID().equals(item2.getSSID());
                }
            });
            mPosition = -1;
        }

        public void add(WifiNetwork item) {
            mItems.add(item);
            notifyDataSetChanged();
        }

        public void addOrUpdate(WifiNetwork item) {
            mItems.add(item);
            notifyDataSetChanged();
        }

        public void clear() {
            mItems.clear();
            notifyDataSetChanged();
        }

        public WifiNetwork getItem(int position) {
            return mItems.get(position);
        }

        public void setPosition(int position) {
            mPosition = position;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.list_item_wifi, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // Rows are not recycled, so a highlighted background set on one view is never reused
            // to show a different network.
            holder.setIsRecyclable(false);
            final WifiNetwork item = mItems.get(position);

            String wifi_icon_name = "";
            // Highlights the row that matches the controller's selected SSID, which is also how
            // the phone's own network is shown preselected.
            if (bluefiController.getSelectedWifiNetworkSSID() != null && bluefiController.getSelectedWifiNetworkSSID().equals(item.SSID)) {
                holder.itemView.setBackgroundColor(getResources().getColor(R.color.flavor_main_color));
                oldItemView = holder.itemView;
                mDeviceWizardActivity.enableNextButton(true);
            }

            // Secured networks use the lock icon family; a suffix for signal strength is added
            // below.
            wifi_icon_name = !item.isOpen() ? "wifi_lock" : "wifi";
            int signalLvl = item.getRSSI();
            // Maps RSSI to a clamped 0–100 scale: -70 dBm gives 30, doubled to 60, icon "_3"; -55
            // gives 90, icon "_4"; anything above -50 clamps to 100 and anything below -100 clamps
            // to 0.
            signalLvl += 100; // -100 to 0 => 0 to 100
            signalLvl = signalLvl * 2; // 0 to 100 => 0 to 200
            if (signalLvl < 0) {
                signalLvl = 0;
            } else if (signalLvl > 100) {
                signalLvl = 100;
            }
            if (signalLvl >= 80) {
                wifi_icon_name += "_4";
            } else if (signalLvl >= 60) {
                wifi_icon_name += "_3";
            } else if (signalLvl >= 40) {
                wifi_icon_name += "_2";
            } else if (signalLvl >= 20) {
                wifi_icon_name += "_1";
            } else {
                wifi_icon_name += "_0";
            }

            // Looks up the drawable by name at runtime, so each wifi/wifi_lock name with suffixes
            // _0 to _4 must exist; getIdentifier returns 0 when none matches.
            int resId = getContext().getResources().getIdentifier(wifi_icon_name, "drawable", getContext().getPackageName());
            holder.imageView.setImageResource(resId);
            holder.textView.setText(item.SSID);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A click clears the previous highlight, records the new SSID in the
                    // controller and highlights this row.
                    if (oldItemView != null) {
                        oldItemView.setBackgroundColor(getResources().getColor(R.color.window_background));
                    }
                    bluefiController.setSelectedWifiNetworkSSID(item.SSID);
                    holder.itemView.setBackgroundColor(getResources().getColor(R.color.flavor_main_color));
                    oldItemView = holder.itemView;
                    // Reads the holder's position at click time rather than the bound position,
                    // which can be stale after inserts.
                    mPosition = holder.getAdapterPosition();
                    mDeviceWizardActivity.enableNextButton(true);
                }
            });

            // The shared row layout has a checkbox that this list does not use, so it is hidden.
            holder.checkBox.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

    }

    /**
     * Looks up the row's child views once when the holder is created.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView textView;
        CheckBox checkBox;
        TextView textDevices;

        ViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.image_view);
            textView = (TextView) view.findViewById(R.id.text_view);
            checkBox = (CheckBox) view.findViewById(R.id.check_box);
            textDevices = (TextView) view.findViewById(R.id.text_devices);
        }

    }

}
