/*
 * Shows a smart plug's or shutter's live controls inside the device-control pager: a power toggle,
 * shutter up/stop/down buttons, and a gauge of instant consumption in watts with an estimated
 * yearly cost. Readings come from the device controllers through onConnected and onRead, or from a
 * local broadcast, and all of them end in setPowerState or updatePowerMeter. updatePowerMeter
 * starts a three-second poll that reads the mesh consumption again, and each answer re-enters
 * updatePowerMeter. The kWh price and daily usage hours are stored in shared preferences, edited
 * through dialogs, and feed updateAnnualizedCostEstimate along with the last consumption.
 */
package com.melmelio.smart.control.plugs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.util.AccountUtils;
import com.melmelio.core.util.MathUtils;
import com.melmelio.smart.control.Constants;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.MainApplication;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.graph.PowerConsumptionMeter;
import com.melmelio.smart.control.util.GraphUtils;
import com.melmelio.smart.control.util.OtaUtils;
import com.melmelio.smart.control.widget.CustomViewPager;
import com.github.anastr.speedviewlib.util.OnPrintTickLabel;
import com.google.android.material.tabs.TabLayout;

import java.text.NumberFormat;
import java.util.Locale;

public class ConsumptionCurrentFragment extends DeviceControlFragment implements ActionBar.OnNavigationListener, TabLayout.OnTabSelectedListener, View.OnClickListener, View.OnTouchListener {
    public static int LAYOUT_ID = R.layout.fragment_consumption_current;

    // Preferences keys
    public static String PREF_KEY_DEFAULT_AVERAGE_KWH_COST = "DEFAULT_AVERAGE_KWH_COST"; //cost of one kWh in local currency
    public static String PREF_KEY_DEFAULT_AVERAGE_DAILY_USAGE_DURATION = "DEFAULT_AVERAGE_DAILY_USAGE_DURATION"; //time in hours that a device is used on average every day

    /**
     * Delay in milliseconds between two reads of the mesh consumption while the gauge is live.
     */
    private static final int INSTANT_CONSUMPTION_POLLING_FREQUENCY = 3000;
    /**
     * Watt value at the top of the gauge. It is static, so every instance shares it; onViewCreated
     * resets it to 4000 and lowers it to 2500 for mesh and Bluefi devices.
     */
    private static int maxGaugeValue = 4000;

    @BindView(R.id.debug_layout_reset_sequence)
    LinearLayout debug_layout_reset_sequence;

    @BindView(R.id.power_state_layout)
    LinearLayout power_state_layout;
    @BindView(R.id.shutter_state_layout)
    LinearLayout shutter_state_layout;
    @BindView(R.id.current_consumption_layout)
    LinearLayout consumptionLayout;
    @BindView(R.id.power_state)
    ImageButton mPowerState;

    @BindView(R.id.power_state_label)
    TextView mPowerStateLabel;

    @BindView(R.id.annual_consumption_value)
    TextView annualConsumptionValue;
    @BindView(R.id.annual_consumption_label)
    TextView mAnnualConsumptionLabel;

    @BindView(R.id.average_daily_usage_duration_label)
    TextView averageDailyUsageDurationLabel;

    @BindView(R.id.average_kwh_cost_label)
    TextView averageKWHCostLabel;

    @BindView(R.id.up_button)
    ImageButton up_button;
    @BindView(R.id.stop_button)
    ImageButton stop_button;
    @BindView(R.id.down_button)
    ImageButton down_button;

    @BindView(R.id.reset_sequence_mesh)
    Button resetSequenceMesh;
    @BindView(R.id.reset_sequence_wifi)
    Button resetSequenceWifi;
    /**
     * Set in onViewCreated when the activity's properties contain "movement_linear"; it decides
     * whether the shutter buttons or the power button get listeners and which descriptors
     * onConnected reads.
     */
    boolean mIsShutter;

    SharedPreferences preferences;

    /**
     * Value the user saved, falling back to defaultKWHCost when nothing is stored.
     */
    float averageKWHCost; //in local currency (per kWh)
    /**
     * Price derived from the device language, used only as the fallback for averageKWHCost.
     */
    float defaultKWHCost; //in local currency (per kWh)

    float averageDailyUsageDuration; //in hours

    /**
     * Last consumption computed by updatePowerMeter; it stays 0 until a reading arrives, so the
     * yearly estimate starts at 0.
     */
    float instantConsumption = 0.0f; // in W

    CustomViewPager viewPager;
    PowerConsumptionMeter speedometer;

    Drawable drawable_circle_shape_on;
    Drawable drawable_circle_shape_off;


    private final Handler mHandler = new Handler();
    /**
     * Polls the mesh consumption every INSTANT_CONSUMPTION_POLLING_FREQUENCY ms. The answer
     * reaches onRead, and updatePowerMeter then removes this callback before posting it again, so
     * only one poll stays pending.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            read("power_consumption_mesh");
            mHandler.postDelayed(this, INSTANT_CONSUMPTION_POLLING_FREQUENCY);
        }
    };

    /**
     * Receives the MainApplication broadcasts registered in onResume and applies power or shutter
     * changes for the device this fragment shows.
     */
    private final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Device device = intent.getParcelableExtra("DEVICE");
            // A broadcast concerns this screen when the item is that exact device, or a group that
            // holds exactly one device item equal to one built from the broadcast device; groups
            // with more members are ignored.
            final boolean concerned = (getItem() instanceof DeviceItem && ((DeviceItem) getItem()).device.equals(device)) ||
                    (getItem().isGroup() && ((GroupItem) getItem()).deviceItems.size() == 1 && ((GroupItem) getItem()).deviceItems.contains(new DeviceItem(device)));
            if (concerned) {
                Log.d(ConsumptionCurrentFragment.class.getSimpleName(), "mReceiverLocal device:" + device);

                // POWER_STATE wins when both extras are present, and the shutter branch is then
                // skipped.
                if (intent.hasExtra("POWER_STATE")) {
                    int powerState = intent.getIntExtra("POWER_STATE", 1);
                    setPowerState(powerState);

                } else if (intent.hasExtra("SHUTTER_STATE")) {
                    // Skips the button update while the hosting activity is finishing.
                    if (!getActivity().isFinishing()) {
                        String valueButtonClicked = intent.getStringExtra("SHUTTER_STATE");
                        ImageButton currentBtn = null;
                        // Values other than up, down or stop leave currentBtn null, and nothing
                        // changes.
                        if (valueButtonClicked.equalsIgnoreCase("up")) {
                            currentBtn = up_button;

                        } else if (valueButtonClicked.equalsIgnoreCase("down")) {
                            currentBtn = down_button;

                        } else if (valueButtonClicked.equalsIgnoreCase("stop")) {
                            currentBtn = stop_button;
                        }
                        if (currentBtn != null)
                            updateShutterButtons(currentBtn);
                    }
                }
            }
        }
    };

    /**
     * Drawable levels encode the pushed look. The chosen button toggles, so a second identical
     * broadcast unpushes it, and the other two are forced to 0, so at most one shutter button
     * looks pushed.
     */
    private void updateShutterButtons(ImageButton currentBtn){
        // level 1 = pushed, level 0 = unpushed
        if (currentBtn.getDrawable().getLevel() > 0) {
            currentBtn.getDrawable().setLevel(0);
        }
        else {
            currentBtn.getDrawable().setLevel(1);
        }

        if (up_button.getId() != currentBtn.getId()) {
            up_button.getDrawable().setLevel(0);
        }
        if (down_button.getId() != currentBtn.getId()){
            down_button.getDrawable().setLevel(0);
        }
        if (stop_button.getId() != currentBtn.getId()) {
            stop_button.getDrawable().setLevel(0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(LAYOUT_ID, container, false);
        // Fills the @BindView fields; every later method relies on them being bound.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        boolean bleIsNotValid = false;
        boolean energyOverload = false;
        String itemName = "";

        // Reset here because the static value may still hold 2500 from a previous device.
        maxGaugeValue = 4000;
        // only the first controller is examined
        for (DeviceController controller : getControllers()) {
            // The loop breaks after its first pass, so with several controllers only the first
            // decides the gauge maximum, the overload warning and the BLE check; with none, the
            // defaults stay.
            if(OtaUtils.isMeshDevice(controller.getDevice()))
                maxGaugeValue = 2500;
            else if(controller.getDevice().isBluefiDevice()){
                maxGaugeValue = 2500;
            }

            if (controller.getDevice().isBluefiDevice()) {
                // The energy overload flag is read from the controller that DeviceManager holds
                // for this device, cast to BluefiController; that cast relies on the
                // isBluefiDevice check above.
                if (((BluefiController) DeviceManager.getInstance().getController(controller.getDevice(), false)).getEnergyOverload() == 1) {
                    energyOverload = true;
                    itemName = ((DeviceControlActivity) getActivity()).getItemDisplayName();
                }
            } else {
                // The BLE check applies only to devices that are not Bluefi, so a Bluefi device
                // always keeps the consumption layout.
                if (!controller.getDevice().isBLEValid())
                    bleIsNotValid = true;
            }
            break;
        }

        mIsShutter = ((DeviceControlActivity)getActivity()).getProperties().contains("movement_linear");

        preferences = this.getContext().getSharedPreferences(Constants.PREF_NAME_SMARTCONTROL, 0);
        // The pager belongs to the activity, not to this fragment's view, so it is looked up
        // through getActivity().
        viewPager = (CustomViewPager) this.getActivity().findViewById(R.id.view_pager);
        viewPager.setSwipeEnabled(false); // disable horizontal swipe of the view pager


        drawable_circle_shape_on = getResources().getDrawable(R.drawable.circle_shape_on);
        drawable_circle_shape_off = getResources().getDrawable(R.drawable.circle_shape_off);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mPowerState.getLayoutParams();

        Resources resources = getResources();
        // With a valid BLE device, the small power button sits at the bottom and the consumption
        // gauge is shown. Otherwise the gauge is hidden and either the shutter controls appear or
        // an enlarged power button is centred.
        if (!bleIsNotValid) {
            int margin = getResources().getDimensionPixelSize(R.dimen.fab_size_half);
            layoutParams.setMargins(margin, margin, margin, margin);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            mPowerState.setLayoutParams(layoutParams);
            mPowerState.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            mPowerStateLabel.setVisibility(View.GONE);
            consumptionLayout.setVisibility(View.VISIBLE);
        }else {
            consumptionLayout.setVisibility(View.GONE);
            if(mIsShutter){
                power_state_layout.setVisibility(View.GONE);
                shutter_state_layout.setVisibility(View.VISIBLE);
            } else{
                FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                frameLayoutParams.gravity = Gravity.CENTER;
                power_state_layout.setLayoutParams(frameLayoutParams);

                mPowerState.setImageDrawable(getResources().getDrawable(R.drawable.ic_power_state_large));
                int margin = getResources().getDimensionPixelSize(R.dimen.list_item_height);
                // setMargins sets all four sides, then the left and right margins are overwritten
                // with fab_size, so only top and bottom keep list_item_height.
                layoutParams.setMargins(margin, margin, margin, margin);
                layoutParams.height = layoutParams.width = getResources().getDimensionPixelSize(R.dimen.large_power_button_width);
                layoutParams.leftMargin = resources.getDimensionPixelSize(R.dimen.fab_size);
                layoutParams.rightMargin = resources.getDimensionPixelSize(R.dimen.fab_size);
                layoutParams.gravity = Gravity.CENTER;
                mPowerState.setLayoutParams(layoutParams);
            }
        }

        speedometer = (PowerConsumptionMeter) view.findViewById(R.id.speedometer);
        speedometer.setTickRotation(false);
        speedometer.setTickPadding((int)speedometer.dpTOpx(42.0f));
        speedometer.setSpeedometerWidth(speedometer.dpTOpx(10.0f));   // 10dp wide
        speedometer.setOnPrintTickLabel(new OnPrintTickLabel() {
            @Override
            public String getTickLabel(int tickPosition, int tick) {
                // Ticks lie on the 0..4000 gauge scale, which updateConsumptionValue fills one
                // decade per 1000 units. The thresholds fall between decade marks, so a tick at
                // 2000 prints "100", one at 3000 prints "1000", and anything from 3500 up prints
                // the current maxGaugeValue.
                if (tick >= 3500) {
                    return String.valueOf(maxGaugeValue); //in  Watts
                } else if (tick >= 2300) {
                    return "1000";
                } else if (tick >= 1700) {
                    return "100";
                } else if (tick >= 1000) {
                    return "10";
                } else {
                    return "0";
                }
            }
        });

        //Average daily usage duration
        this.averageDailyUsageDuration = preferences.getFloat(PREF_KEY_DEFAULT_AVERAGE_DAILY_USAGE_DURATION, 24); // 24 hours(# of hours in a day)
        averageDailyUsageDurationLabel.setOnClickListener(this.averageDailyUsageListener);
        // Default is 24 hours, so a fresh install estimates the cost as if the device runs all
        // day.
        averageDailyUsageDurationLabel.setText(MathUtils.getFloatAsString(averageDailyUsageDuration, MathUtils.twoDecimalsFormat) + " " + getString(R.string.unit_average_use));

        //Average KWH cost
        this.defaultKWHCost = GraphUtils.getDefaultKWHPrice(Locale.getDefault().getLanguage());
        this.averageKWHCost = preferences.getFloat(PREF_KEY_DEFAULT_AVERAGE_KWH_COST, this.defaultKWHCost);
        averageKWHCostLabel.setOnClickListener(this.averageKWHCostListener);
        String currencySymbol = AccountUtils.getCurrency().getSymbol();
        averageKWHCostLabel.setText(String.valueOf(currencySymbol + this.averageKWHCost + " / " + getString(R.string.unit_kwh)));

        // Shows the initial estimate, which is 0 until a consumption reading arrives.
        updateAnnualizedCostEstimate();

        // The warning comes after the layout setup and uses the item name captured in the
        // controller loop.
        if (energyOverload){
            ((DeviceControlActivity) getActivity()).displayEnergyOverloadWarning(itemName);
        }
    }

    /**
     * Converts instantConsumption from watts to the gauge's 0..4000 scale, where each 1000 units
     * covers one decade and the last covers 1000 W up to maxGaugeValue. For example, 50 W gives
     * (50-10)*1000/90+1000 ≈ 1444.4. With maxGaugeValue 2500, 1500 W gives 500*1000/1500+3000 ≈
     * 3333.3.
     */
    public void updateConsumptionValue() {
        speedometer.setActualConsumption(instantConsumption); // in Watts

        // map the consumption onto the logarithmic-like gauge range [0,4000]
        float gaugeValue;
        if (instantConsumption <= 10) {
            // [0,10] W -> [0,1000]
            gaugeValue = instantConsumption * 1000 / 10;
        } else if (instantConsumption <= 100) {
            // ]10,100] W -> ]1000,2000]
            gaugeValue = (instantConsumption - 10) * 1000 / 90 + 1000;
        } else if (instantConsumption <= 1000) {
            // ]100,1000] W -> ]2000,3000]
            gaugeValue = (instantConsumption - 100) * 1000 / 900 + 2000;
        } else if (instantConsumption <= maxGaugeValue) {
            // ]1000,maxGaugeValue] W -> ]3000,4000]
            gaugeValue = (instantConsumption - 1000) * 1000 / (maxGaugeValue - 1000) + 3000;
        } else {
            // Anything above maxGaugeValue pins the needle at the end of the dial.
            gaugeValue = 4000;
        }

        speedometer.setSpeedAt(gaugeValue);

        //check Watt or kW necessary.
        byte textFormatValue = 1;
        // The switch happens at exactly 1000 W: 999.9 W keeps format 1 and 1000 W selects format
        // 0.
        if (instantConsumption >= 1000){
            textFormatValue = 0;
        }
        speedometer.setSpeedTextFormat(textFormatValue);

        // Recomputed on every reading, because the yearly cost scales with the latest consumption.
        updateAnnualizedCostEstimate();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        // Lets the parent pager intercept touches again; returning false leaves the event to the
        // view's own handling.
        viewPager.requestDisallowInterceptTouchEvent(false);
        return false;
    }

    /**
     * Example: 60 W at 24 h/day and a price of 0.20 gives 0.06*365*0.20*24 = 105.12, shown as
     * 105.1 followed by the currency symbol.
     */
    private void updateAnnualizedCostEstimate() {
        // Yearly cost: consumption in kW * 365 days * daily usage hours * price of one kWh
        double annualizedCostEstimate = (instantConsumption / 1000f) * 365 * averageKWHCost * averageDailyUsageDuration;

        String currencySymbol = AccountUtils.getCurrency().getSymbol();
        annualConsumptionValue.setText(MathUtils.round(annualizedCostEstimate, 1) + " " + currencySymbol);
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        return true;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs again here so the label is set even if onViewCreated's values changed before the
        // activity was ready.
        updateAnnualizedCostEstimate();

        // Shutter screens wire only the movement buttons. Plug screens wire the power and reset
        // buttons and seed the power state from what each controller already holds.
        if(mIsShutter){
            up_button.setOnClickListener(this);
            down_button.setOnClickListener(this);
            stop_button.setOnClickListener(this);
        } else{
            mPowerState.setOnClickListener(this);

            resetSequenceMesh.setOnClickListener(this);
            resetSequenceWifi.setOnClickListener(this);

            for (DeviceController controller : getControllers()) {
                Object[] values = controller.getValues("power_state");
                if (values != null) {
                    // Cached values show the last known state at once, before the fresh read below
                    // answers through onRead.
                    int powerState = (Integer) values[0];
                    setPowerState(powerState);
                }
                if (controller.isConnected()) {
                    controller.read("power_state");
                    controller.read("power_consumption_mesh");
                } else if (controller instanceof GatewareController) {
                    GatewareController awoxController = (GatewareController) controller;
                    if (awoxController.isWifiConnected()) {
                        setPowerState(awoxController.getPowerState());
                        updatePowerMeter();
                    }
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the polling loop with the view, so the runnable cannot touch the gauge after the
        // views are released.
        mHandler.removeCallbacks(mRunnable);
    }

    @Override
    public void onConnected(DeviceController controller) {
        super.onConnected(controller);
        // Shutters only need the movement state; plugs request their state, live consumption,
        // history and hourly data. Of these, only power_state and power_consumption_mesh are
        // handled in onRead below.
        if(mIsShutter){
            controller.read("movement_linear");
        } else{
            controller.read("power_state");
            controller.read("power_consumption_mesh");
            controller.read("power_consumption_history_mesh");
            controller.read("power_consumption_hourly");
        }
    }

    @Override
    public void onRead(DeviceController controller, String descriptorUUID, Object... values) {
        super.onRead(controller, descriptorUUID, values);
        if ("power_state".equals(descriptorUUID)) {
            // The first value is cast to Integer, so this descriptor must deliver an Integer as
            // values[0].
            int powerState = (Integer) values[0];
            setPowerState(powerState);
        } else if ("power_consumption_mesh".equals(descriptorUUID)) {
            // Each consumption answer redraws the gauge and re-arms the poll.
            updatePowerMeter();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered only while resumed and unregistered in onPause, so broadcasts
        // that arrive while paused are not applied.
        LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(mReceiverLocal, new IntentFilter(MainApplication.class.getName()));
    }

    @Override
    public void onMtuChanged(int mtu, int status) {

    }

    @Override
    public void onPause() {
        // Unregisters before super.onPause, keeping it paired with the registration in onResume.
        LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(mReceiverLocal);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == mPowerState.getId()) {
            // The drawable level holds the current state: a level above 0 means on, so a click
            // sends 0 and otherwise 1. The UI is updated before the writes go out, without waiting
            // for a reply.
            int powerState = mPowerState.getDrawable().getLevel() > 0 ? 0 : 1;
            setPowerState(powerState);
            for (DeviceController controller : getControllers()) {
                controller.write("power_state", powerState);
            }
        }
        else if (v.getId() == up_button.getId()) {
            for (DeviceController controller : getControllers()) {
                controller.write("movement_linear", "up");
            }
        }
        else if (v.getId() == down_button.getId()) {
            for (DeviceController controller : getControllers()) {
                controller.write("movement_linear", "down");
            }
        }
        else if (v.getId() == stop_button.getId()) {
            for (DeviceController controller : getControllers()) {
                controller.write("movement_linear", "stop");
            }
        } else if (v.getId() == resetSequenceMesh.getId()){
            // The two reset sequences differ only in the value written: 1 for mesh and 2 for
            // Wi-Fi.
            Toast.makeText(getContext(),"RESET SEQUENCE MESH started ...",Toast.LENGTH_LONG).show();
            for (DeviceController controller : getControllers()) {
                controller.write("plug_reset_sequence", 1);
            }
        } else if (v.getId() == resetSequenceWifi.getId()){
            Toast.makeText(getContext(),"RESET SEQUENCE WIFI started ...",Toast.LENGTH_LONG).show();
            for (DeviceController controller : getControllers()) {
                controller.write("plug_reset_sequence", 2);
            }
        }
    }

    /**
     * Only the value 1 counts as on; any other value, including unexpected ones, shows the off
     * look.
     */
    private void setPowerState(int powerState) {
        if (powerState == 1) {
            mPowerState.getDrawable().setLevel(1);
            mPowerState.setBackground(drawable_circle_shape_on);
            mPowerStateLabel.setText(getResources().getString(R.string.power_on_label));
        } else {
            mPowerState.getDrawable().setLevel(0);
            mPowerState.setBackground(drawable_circle_shape_off);
            mPowerStateLabel.setText(getResources().getText(R.string.power_off_label));
        }
    }

    /**
     * Issues the read on every controller; the answers come back asynchronously through onRead.
     */
    private void read(final String uuid) {
        for (final DeviceController controller : getControllers()) {
            controller.read(uuid);
        }
    }

    private void updatePowerMeter() {
        // Clears any pending poll first, so the repost at the end leaves exactly one scheduled
        // run.
        mHandler.removeCallbacks(mRunnable);

        float powerUsage = 0;
        for (final DeviceController controller : getControllers()) {
            if (controller instanceof GatewareController) {
                GatewareController awoxController = (GatewareController) controller;
                // A Gateware controller's usage is assigned, whereas other controllers add their
                // cached mesh reading to the running total.
                powerUsage = awoxController.getPowerUsage();

                // A monitoring duration of 0 is replaced by the controller's default.
                if (awoxController.getActiveMonitoringDuration() == 0) {
                    awoxController.setActiveMonitoringDuration(GatewareController.DEFAULT_ACTIVE_MONITORING_DURATION);
                }
            } else {
                Object[] formerValues = controller.getValues("power_consumption_mesh");
                if (formerValues != null) {
                    powerUsage += (Integer) formerValues[0];
                }
            }
        }
        // The summed reading is divided by 1000 to get watts, so a reading of 60000 gives 60 W.
        instantConsumption = powerUsage / 1000f;
        updateConsumptionValue();
        // Re-arms the poll, so the gauge keeps refreshing until the view is destroyed or the next
        // reading re-enters here.
        mHandler.postDelayed(mRunnable, INSTANT_CONSUMPTION_POLLING_FREQUENCY);
    }

    private static String format(double param) {
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMinimumFractionDigits(1);
        numberFormat.setMaximumFractionDigits(1);
        return numberFormat.format(param);
    }

    /**
     * Opens a dialog to edit the average daily usage hours. A valid number is stored in
     * preferences, and the label and yearly estimate are then reloaded from there.
     */
    View.OnClickListener averageDailyUsageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final EditText editText = new EditText(getActivity());
            editText.setText(String.valueOf(averageDailyUsageDuration));
            editText.setInputType(8192);
            builder.setTitle(getString(R.string.pop_up_average_usage_duration));

            builder.setView(editText);
            editText.setRawInputType(Configuration.KEYBOARD_12KEY);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Commas become dots so that decimal input in comma locales still parses with
                    // Float.parseFloat; "1,5" becomes 1.5.
                    String newValueString = editText.getText().toString().replace(',', '.');
                    try {
                        float newValue = Float.parseFloat(newValueString);
                        preferences.edit().putFloat(PREF_KEY_DEFAULT_AVERAGE_DAILY_USAGE_DURATION, newValue).apply();
                        averageDailyUsageDurationPreferenceUpdated();
                    } catch (NumberFormatException e) {
                        Log.e(getClass().getName(), "onClick() NumberFormatException : newValueString = " + newValueString);
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            AlertDialog dialog = builder.show();
            Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

            // The watcher receives the positive button and every later text change; the button
            // exists only after builder.show(), so this must follow it.
            editText.addTextChangedListener(new FloatTextWatcher(button));

            // Clearing these window flags lets the EditText take focus and receive the soft
            // keyboard, and the soft input mode below shows the keyboard as soon as the dialog
            // opens.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            editText.requestFocus();
        }
    };

    /**
     * Same flow as the daily usage dialog, but for the price of one kWh; the title includes the
     * account's currency symbol.
     */
    View.OnClickListener averageKWHCostListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final EditText editText = new EditText(getActivity());
            editText.setText(String.valueOf(averageKWHCost));
            editText.setInputType(8192);
            editText.setRawInputType(Configuration.KEYBOARD_12KEY);
            String currencySymbol = AccountUtils.getCurrency().getSymbol();

            builder.setTitle(getResources().getString(R.string.pop_up_average_kwh_cost, currencySymbol));
            builder.setView(editText);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Commas are turned into dots before parsing, as in the daily usage dialog.
                    String newValueString = editText.getText().toString().replace(',', '.');
                    float newValue = Float.parseFloat(newValueString);
                    preferences.edit().putFloat(PREF_KEY_DEFAULT_AVERAGE_KWH_COST, newValue).apply();
                    averageKWHCostPreferenceUpdated();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            AlertDialog dialog = builder.show();
            Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

            editText.addTextChangedListener(new FloatTextWatcher(button));

            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            editText.requestFocus();
        }
    };


    /**
     * Rereads the stored price with the same language-based fallback used at setup, then refreshes
     * its label and the yearly estimate.
     */
    public void averageKWHCostPreferenceUpdated() {
        String currencySymbol = AccountUtils.getCurrency().getSymbol();
        this.averageKWHCost = preferences.getFloat(PREF_KEY_DEFAULT_AVERAGE_KWH_COST, defaultKWHCost);
        averageKWHCostLabel.setText(currencySymbol + this.averageKWHCost + " / " + getString(R.string.unit_kwh));
        updateAnnualizedCostEstimate();
    }

    /**
     * Rereads the stored hours with the same 24-hour default used at setup.
     */
    public void averageDailyUsageDurationPreferenceUpdated() {
        this.averageDailyUsageDuration = preferences.getFloat(PREF_KEY_DEFAULT_AVERAGE_DAILY_USAGE_DURATION, 24);
        averageDailyUsageDurationLabel.setText(MathUtils.getFloatAsString(this.averageDailyUsageDuration, MathUtils.twoDecimalsFormat) + " " + getString(R.string.unit_average_use));
        updateAnnualizedCostEstimate();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isVisible() holds only once the view is attached, so the labels exist. Each time the
        // page becomes visible, the price is reread and the estimate redrawn.
        if (isVisible() && isVisibleToUser) {
            averageKWHCostPreferenceUpdated();
        }
    }
}
