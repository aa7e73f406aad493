/*
 * Shows a sensor's stored history of boolean states as labelled, dated rows, plus its current
 * state in a text view. The host activity supplies the device. displayCurrentState reads the live
 * state from the device's controller. displayHistoryItems asks the gateway manager for the
 * history, parses each entry into a date and label off the UI thread, and fills the adapter on it.
 * The deviceID and sensorDescriptor fields are shared between these paths, and a request counter
 * plus an in-flight flag keep stale responses out of the list. Views must be bound in onCreateView
 * before any display method runs.
 */
package com.melmelio.smart.control;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.model.ActionHistory;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.model.devices.connect_wifi.Sensor;
import com.melmelio.core.util.DateUtils;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.smart.control.common.Log;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryFragment extends Fragment
{
    public static int LAYOUT_ID = R.layout.fragment_history;

    /**
     * Argument key read in onCreateView; its value gets the fixed prefix to form deviceID.
     */
    public static String DEVICE_UUID_PARAM = "deviceUUID";

    private Adapter mAdapter;

    @BindView(R.id.current_state)
    public TextView currentStateTextView;

    @BindView(R.id.items_list)
    RecyclerView mRecyclerView;

    @BindView(R.id.refresh_layout)
    SwipeRefreshLayout refreshLayout;

    @BindView(R.id.loading_icon)
    ProgressBar loadingIcon;

    @BindView(R.id.empty_list_layout)
    LinearLayout emptyListLayout;

    public HistoryFragment()
    {
    }

    /**
     * Gateway id of the sensor: the fixed prefix followed by the device UUID, set by whichever of
     * onCreateView, loadHistory or displayCurrentState ran last.
     */
    String deviceID;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(LAYOUT_ID, container, false);
        ButterKnife.bind(this, rootView);

        Bundle args = getArguments();
        // Without arguments, deviceID stays null until loadHistory or displayCurrentState sets it.
        if (args != null)
        {
            deviceID = "L4HSensor_" + args.getString(DEVICE_UUID_PARAM);
        }

        mAdapter = new Adapter(getActivity());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        mRecyclerView.setLayoutManager(layoutManager);
        // The divider takes the vertical orientation of this linear manager; the list itself ends
        // up using the one-column grid manager set below.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), layoutManager.getOrientation());
        mRecyclerView.addItemDecoration(dividerItemDecoration);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));

        mRecyclerView.setAdapter(mAdapter);

        // Swipe-to-refresh is turned off, so reloading happens only through loadHistory.
        refreshLayout.setEnabled(false);
        refreshLayout.setActivated(false);

        return rootView;
    }

    /**
     * Points the fragment at a device and starts a history load. A different device drops the
     * cached descriptor so its type is inferred again from the response; the same device keeps it.
     * While a load is in flight, deviceID is still updated but no new load starts.
     */
    public void loadHistory(String deviceUUID)
    {
        String newDeviceID = "L4HSensor_" + deviceUUID;
        if (!newDeviceID.equals(deviceID))
            sensorDescriptor = null;
        deviceID = newDeviceID;
        displayHistoryItems();
    }
    private void updateCurrentState(String value)
    {
        currentStateTextView.setText(value);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Clears the in-flight guard so that a load whose callback never arrived, or arrived while
        // paused, does not block later loads. A late callback of that load is then ignored.
        historyLoading = false;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Clears the flag on pause too; a callback of that load arriving later is still applied if
        // no newer load has started since.
        historyLoading = false;
    }

    /**
     * Requires the host to be a HistoryActivity, or the cast throws. Makes that activity's device
     * the current one, then posts the controller lookup to the main thread because the result is
     * written to a TextView.
     */
    void displayCurrentState()
    {
        Device device = ((HistoryActivity) this.getActivity()).currentDevice;

        if (device == null)
        {
            Log.e(getClass().getName(), "displayCurrentState() currentDevice is null => Cannot display current state");
            return;
        }

        deviceID = "L4HSensor_" + device.uuid;
        sensorDescriptor = (Sensor) device.getDeviceDescriptor();

        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {

                // The controller map is keyed by the Device object itself.
                BluefiController controller = (BluefiController) DeviceManager.getInstance().getScannedDeviceToControllerMap().get(device);
                if (controller != null)
                {
                    Boolean sensorState = controller.getSensorState();

                    if (sensorState != null)
                    {
                        String value = ((Sensor)device.getDeviceDescriptor()).getLabelForState(sensorState);
                        updateCurrentState(value);
                    }
                    else
                    {
                        // An unknown state blanks the text instead of leaving an older label.
                        updateCurrentState("");
                    }
                }
                else
                {
                    // With no controller the text is left unchanged; the failure is logged and
                    // recorded to Crashlytics.
                    Log.e(getClass().getName(), "displayCurrentState() controller is null for device " + deviceID);

                    FirebaseCrashlytics.getInstance().recordException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_CONTROLLER_NULL"));
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * True from the start of a load until its result is shown or fails; also reset in onPause and
     * onResume.
     */
    boolean historyLoading = false;
    /**
     * Incremented per load started; each callback captures its own number and drops itself once a
     * newer load has begun.
     */
    int historyRequest;
    /**
     * Turns states into labels; set from the device, or inferred from the first history entry, and
     * cleared by loadHistory on a device change.
     */
    Sensor sensorDescriptor;
    /**
     * Entries parsed for the current load, filled off the UI thread and copied into the adapter on
     * it.
     */
    ArrayList<ActionHistory> historyItems = new ArrayList<>();

    private void displayHistoryItems()
    {
        if (historyLoading)
            return;

        historyLoading = true;
        // For example, if historyRequest is 3 this load takes 4, and a late response carrying 3
        // fails the check.
        final int request = ++historyRequest;
        historyItems.clear();
        DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().loadHistory(deviceID, "list", new GWListener()
        {
            @Override
            public void onSuccess(JSONObject response)
            {
                if (request != historyRequest)
                    return;
                try
                {
                    JSONArray arrayHistoryValues = response.getJSONArray("array_response");
                    for (int idxItem = 0; idxItem < arrayHistoryValues.length(); idxItem++)
                    {
                        JSONObject jsonItem = arrayHistoryValues.getJSONObject(idxItem);
                        String strDate = jsonItem.optString("date");
                        // An unparsable date throws ParseException and ends the loop.
                        Date date = DateUtils.dayTimeTimeZoneFormat.parse(strDate);

                        // The state is either an "openState" string or a boolean "value"
                        JSONObject jsonState = jsonItem.optJSONObject("state");
                        JSONArray jsonLinks = jsonState.getJSONArray("links");
                        // Only the first link of each entry is read.
                        JSONObject jsonLink = jsonLinks.getJSONObject(0);
                        boolean isOpen;
                        // The comparison is exact and case-sensitive; any other string, or a
                        // missing one, gives false.
                        if (jsonLink.has("openState"))
                            isOpen = jsonLink.optString("openState").equals("Open");
                        else
                            isOpen = jsonLink.optBoolean("value");

                        // Inferred once, from the first entry, then reused for later entries and
                        // later loads of the same device.
                        if (sensorDescriptor == null)
                        {
                            // Infer the sensor type from the format of its state
                            if (jsonLink.has("openState"))
                                sensorDescriptor = (Sensor)DeviceDescriptor.getDeviceDescriptor("SSns-D");
                            else
                                sensorDescriptor = (Sensor)DeviceDescriptor.getDeviceDescriptor("SSns-M");
                        }

                        String value = sensorDescriptor.getLabelForState(isOpen);

                        ActionHistory actionHistory = new ActionHistory(date, value);
                        historyItems.add(actionHistory);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }

                // When detached, nothing is displayed, but the flag is cleared so a later load can
                // start.
                Activity activity = getActivity();
                if (activity != null)
                {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            // Checked again here because another load may have started between
                            // parsing and this posted runnable.
                            if (request != historyRequest)
                                return;
                            loadingIcon.setVisibility(View.GONE);

                            // The adapter is rebuilt from scratch; each add notifies, and the
                            // final notify covers the whole batch.
                            mAdapter.clear();
                            for (ActionHistory actionHistory : historyItems)
                            {
                                mAdapter.add(actionHistory);
                            }
                            mAdapter.notifyDataSetChanged();

                            // The empty placeholder shows only when the load produced no rows.
                            if (mAdapter.getItemCount() > 0)
                                emptyListLayout.setVisibility(View.GONE);
                            else
                                emptyListLayout.setVisibility(View.VISIBLE);

                            historyLoading = false;
                        }
                    });
                }
                else
                {
                    historyLoading = false;
                }
            }

            @Override
            public void onError(int iErrorCode, final String szErrorMsg)
            {
                if (request != historyRequest)
                    return;
                Log.e(getClass().getName(), "loadAndDisplayItems() onError() : historyLoading = " + historyLoading);
                // Cleared before posting the toast so a new load can start at once; the list keeps
                // its previous contents.
                historyLoading = false;

                final Activity activity = getActivity();
                if (activity != null)
                {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, szErrorMsg, Toast.LENGTH_LONG).show();
                            loadingIcon.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }

    /**
     * Only blanks the label; an update already posted by displayCurrentState can still overwrite
     * it.
     */
    public void clearCurrentState()
    {
        currentStateTextView.setText("");
    }

    /**
     * Keeps its own list separate from historyItems; every change notifies the whole data set, so
     * all visible rows are rebound.
     */
    private class Adapter extends RecyclerView.Adapter<ViewHolder>
    {

        private LayoutInflater mInflater;
        private ArrayList<ActionHistory> mItems;

        public Adapter(Context context)
        {
            mInflater = LayoutInflater.from(context);
            mItems = new ArrayList<ActionHistory>();
        }

        public void add(ActionHistory item)
        {
            mItems.add(item);
            notifyDataSetChanged();
        }

        public void clear()
        {
            mItems.clear();
            notifyDataSetChanged();
        }

        public ActionHistory getItem(int position)
        {
            return mItems.get(position);
        }

        @Override
        public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType)
        {
            final View view = mInflater.inflate(R.layout.list_item_history, parent, false);
            final ViewHolder vh = new ViewHolder(view);
            return vh;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position)
        {
            ActionHistory item = mItems.get(position);

            // A null entry leaves the recycled row showing whatever it last displayed.
            if (null == item)
                return;

            // Dates are formatted with the shared DateUtils format, so the display pattern follows
            // that formatter.
            String strDate = DateUtils.dayNameAndMonthHourFormat.format(item.getDate());

            holder.dateView.setText(strDate);

            holder.valueView.setText(item.getValue());
        }

        @Override
        public int getItemCount()
        {
            return mItems.size();
        }
    }

    /**
     * Caches a row's two text views so that binding does not repeat the id lookups.
     */
    private class ViewHolder extends RecyclerView.ViewHolder
    {
        TextView dateView;
        TextView valueView;

        ViewHolder(final View v)
        {
            super(v);
            dateView = (TextView) v.findViewById(R.id.action_history_date);
            valueView = (TextView) v.findViewById(R.id.action_history_value);
        }
    }
}
