/*
 * Shows the automation rules fetched from the gateway's cloud service. The list can be narrowed to
 * one device. Each row shows its trigger sensor's image and a switch that enables or disables the
 * rule. When the view is created, the fragment reads the optional device UUID argument, binds the
 * views and builds a map from device UUID to image URI out of the local devices table. A caller
 * then invokes loadRules, which stores the filters and requests the rules when the cloud is
 * connected. The response is parsed into the shared RuleManager and copied into the adapter on the
 * UI thread.
 */
package com.melmelio.smart.control;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceScanner;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.model.Rule;
import com.melmelio.core.model.devices.connect_wifi.Sensor;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.rules.RuleManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RulesFragment extends Fragment {

    public static int LAYOUT_ID = R.layout.fragment_rules;
    /**
     * Argument key under which onCreateView reads the device UUID.
     */
    public static String DEVICE_UUID_PARAM = "deviceUUID";

    @BindView(R.id.items_list)
    RecyclerView mRecyclerView;

    @BindView(R.id.refresh_layout)
    SwipeRefreshLayout refreshLayout;

    @BindView(R.id.loading_icon)
    ProgressBar loadingIcon;

    @BindView(R.id.empty_list_layout)
    LinearLayout emptyListLayout;

    private Adapter mAdapter;
    DatabaseHelper mHelper;
    /**
     * Device type prefix joined to deviceUUID in the deviceID filter. Only loadRules sets it.
     */
    String L4HDeviceType;
    /**
     * Null means no device filter: all sensor images are loaded and every rule is shown. It is set
     * from the arguments in onCreateView and overwritten by each loadRules call.
     */
    String deviceUUID = null;
    /**
     * Maps a device UUID to its stored image URI. It is filled in onCreateView and read while
     * rules are parsed, so a rule gets an image only when its trigger device is found here.
     */
    HashMap<String, String> sensorImageMap = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onCreateView, which queries the devices table through it.
        mHelper = DatabaseHelper.getInstance(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LAYOUT_ID, container, false);
        // Binding fills the four annotated view fields; they stay null until this runs.
        ButterKnife.bind(this, rootView);
        Bundle args = getArguments();
        if (args != null) {
            deviceUUID = args.getString(DEVICE_UUID_PARAM);
        }
        // View adapter and layout manager
        mAdapter = new Adapter(getActivity());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        // The divider takes its orientation from this LinearLayoutManager. The one-column
        // GridLayoutManager set just below replaces it as the list's layout manager, so rows still
        // stack vertically.
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), layoutManager.getOrientation());
        mRecyclerView.addItemDecoration(itemDecoration);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        mRecyclerView.setAdapter(mAdapter);
        // Pull-to-refresh is turned off, so a swipe does not start a reload.
        refreshLayout.setEnabled(false);
        refreshLayout.setActivated(false);

        // load sensors to get hashMap for sensor image
        sensorImageMap.clear();
        String[] projection = {
                "uuid",
                "friendlyName",
                "modelName",
                "displayName",
                "room",
                "image",
                "hardwareVersion"};
        // Without a device UUID, every device whose modelName starts with the sensor prefix is
        // loaded. With one, only rows carrying that UUID are loaded.
        String query = "modelName LIKE ?";
        String[] args2 = {Sensor.MODEL_NAME_PREFIX + "%"};
        if (deviceUUID != null) {
            query = "uuid = ?";
            args2 = new String[]{deviceUUID};
        }

        Cursor cursor = mHelper.query("devices", projection, query, args2, null);
        while (cursor.moveToNext()) {
            // This local shadows the deviceUUID field and holds the row's own UUID; a repeated
            // UUID overwrites the earlier image.
            String deviceUUID = cursor.getString(cursor.getColumnIndex("uuid"));
            String imageURI = cursor.getString(cursor.getColumnIndex("image"));
            sensorImageMap.put(deviceUUID, imageURI);
        }
        cursor.close();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Both fields are stored before the connection checks, so they change even when the method
     * returns early. When the gateware manager is missing or not connected to the cloud, only an
     * error is logged; the list and the loading icon stay as they are.
     */
    public void loadRules(String deviceUUIDParam, String L4HDeviceTypeParam) {
        deviceUUID = deviceUUIDParam;
        L4HDeviceType = L4HDeviceTypeParam;
        if (DeviceScanner.getInstance().getGatewareScanner().getGatewareManager() == null) {
            Log.e(getClass().getName(), "loadRules() gatewareManager is null ");
            return;
        }
        if (DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().isL4HCloudConnected()) {
            loadAndDisplayRules();
        } else Log.e(getClass().getName(), "loadRules() User not connected to L4HCloud");
    }

    private void loadAndDisplayRules() {
        String filterParameters = "";
        // Example: type "X", UUID "abc" and a French default locale give "deviceID=X_abc,lang=fr".
        filterParameters = filterParameters + "deviceID=" + L4HDeviceType + "_" + deviceUUID + ",";
        filterParameters = filterParameters + "lang=" + Locale.getDefault().getLanguage();
        DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().loadRules(filterParameters, new GWListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                Log.v("EAR_DEBUG", "loadAndDisplayRules() response:" + (jsonObject != null ? jsonObject.toString() : "NULLLL"));
                // The shared rule store is emptied before parsing. A null response or a parse
                // failure therefore still drops rules from any earlier load.
                RuleManager.getInstance().clear();
                if (jsonObject != null) {
                    try {
                        JSONArray array = jsonObject.getJSONArray("array_response");
                        JSONObject tmpJSON;
                        for (int i = 0; i < array.length(); i++) {
                            tmpJSON = array.getJSONObject(i);
                            String tempTrigger = tmpJSON.optString("triggers");
                            // The trigger's device UUID is the text after the first underscore, so
                            // "X_abc" gives "abc". With no underscore, indexOf returns -1 and the
                            // whole string is kept.
                            String triggersDeviceUUID = tempTrigger.substring(tempTrigger.indexOf("_") + 1);
                            // With no device UUID, every rule is kept.
                            if (deviceUUID == null || deviceUUID.equals(triggersDeviceUUID)) {
                                String ruleId = tmpJSON.optString("id");
                                JSONObject nameObj = tmpJSON.optJSONObject("name");
                                // The rule name is read under the first key the name object's
                                // iterator returns, whatever language that key is.
                                String language = (String) nameObj.keys().next();
                                String ruleName = nameObj.optString(language);
                                boolean isActive = tmpJSON.optBoolean("active");
                                Rule rule = new Rule(ruleId, ruleName, isActive);
                                // The trigger device's UUID is stored on the rule, and the UI step
                                // below filters on it again.
                                rule.setDeviceUUID(triggersDeviceUUID);
                                rule.addTrigger(triggersDeviceUUID);
                                String sensorImageURI = sensorImageMap.get(triggersDeviceUUID);
                                if (sensorImageURI != null) {
                                    rule.setImageUri(sensorImageURI);
                                }
                                RuleManager.getInstance().putRule(rule);
                            }
                        }
                    } catch (JSONException e) {
                        // A JSON error stops the loop. Rules stored before it stay in RuleManager
                        // and are still displayed below.
                        e.printStackTrace();
                    }
                }
                // getActivity is null once the fragment is detached. The UI update is then
                // skipped, but RuleManager keeps the parsed rules.
                Activity activity = getActivity();
                if (activity != null) {
                    // Views may be touched only on the UI thread, so the update is posted through
                    // the activity.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingIcon.setVisibility(View.GONE);
                            // The adapter is rebuilt from RuleManager with the same device filter
                            // used in the parse. Each clear and add already notifies; the final
                            // notify is redundant but harmless.
                            mAdapter.clear();
                            for (Rule rule : RuleManager.getInstance().getRulesMap().values()) {
                                if (deviceUUID == null) {
                                    mAdapter.add(rule);
                                } else {
                                    if (deviceUUID.equals(rule.getDeviceUUID())) {
                                        mAdapter.add(rule);
                                    }
                                }
                            }
                            mAdapter.notifyDataSetChanged();
                            // The empty-list layout is shown exactly when no rule passed the
                            // filter.
                            if (mAdapter.getItemCount() > 0) {
                                emptyListLayout.setVisibility(View.GONE);
                            } else {
                                emptyListLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }

            // On error the message appears as a long toast and the spinner is hidden. The adapter
            // keeps whatever it listed before.
            @Override
            public void onError(int returnCode, final String errorMessage) {
                Log.e("EAR_DEBUG", "loadAndDisplayRules () error : " + errorMessage);
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                            loadingIcon.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }

    /**
     * Handle device Item click .
     *
     * @param groupItem said item
     * @return true if event is consumed , false otherwise
     */
    public boolean onItemClick(final GroupItem groupItem) {
        // Only a non-null uuid marks the click as consumed; no other action is taken.
        boolean eventConsumed = false;
        if (groupItem.uuid != null) {
            eventConsumed = true;
        }
        return eventConsumed;
    }

    /**
     * Holds the rules in display order. Every change notifies the whole data set rather than
     * single positions.
     */
    private class Adapter extends RecyclerView.Adapter<ViewHolder> {

        private LayoutInflater mInflater;
        private ArrayList<Rule> mItems;

        public Adapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mItems = new ArrayList<>();
        }

        public void add(Rule deviceListItemBeans) {
            mItems.add(deviceListItemBeans);
            notifyDataSetChanged();
        }

        public void clear() {
            mItems.clear();
            notifyDataSetChanged();
        }

        /**
         * There is no bounds check: a position outside 0 to size-1 makes ArrayList throw
         * IndexOutOfBoundsException.
         */
        public Rule getItem(int position) {
            return mItems.get(position);
        }

        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemLayoutView = mInflater.inflate(R.layout.list_item_rule, parent, false);
            ViewHolder itemViewHolder = new ViewHolder(itemLayoutView);
            return itemViewHolder;
        }


        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            final Rule rule = (Rule) mItems.get(position);
            if (rule == null) return;
            holder.textView.setText(rule.getName());
            // A null image URI is passed as null, which clears any image left over from a recycled
            // row.
            holder.imageView.setImageURI(rule.getImageUri() != null ? Uri.parse(rule.getImageUri()) : null);
            holder.isActiveToggle.setChecked(rule.isActive());
            // SwitchCompat flips its checked state before calling the click listener, so isChecked
            // here is the new value sent to the gateway. Using a click listener rather than a
            // change listener means the setChecked call during binding sends no request.
            holder.isActiveToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeviceScanner.getInstance().getGatewareScanner().getGatewareManager()
                            .setEnableRule(rule.getId(), holder.isActiveToggle.isChecked(), new GWListener() {
                                // Success needs no handling, and a failure is only logged. Either
                                // way, the Rule object's active flag is left unchanged.
                                @Override
                                public void onSuccess(JSONObject jsonObject) {

                                }

                                @Override
                                public void onError(int returnCode, String errorMessage) {
                                    Log.e(getClass().getName(), "onBindViewHolder () error : " + errorMessage);
                                }
                            });
                }
            });
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }
    }

    /**
     * Looks up the row's image, rule text and enable switch once per inflated row, so binding does
     * not search the view tree.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView textView;
        SwitchCompat isActiveToggle;

        ViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.image_view);
            textView = (TextView) itemView.findViewById(R.id.rule_description_text_view);
            isActiveToggle = (SwitchCompat) itemView.findViewById(R.id.rule_switch);
        }
    }
}
