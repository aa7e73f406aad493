/*
 * Shows the combined live power draw of the fragment's controllers on a dial gauge and turns it
 * into an annual cost estimate. Each "power_consumption_mesh" reply reaches onRead, which calls
 * updatePowerMeter. That method sums the cached values of every controller, divides by 1000, moves
 * the dial, recomputes the cost and restarts a 3-second polling runnable that requests new
 * readings. The kWh price and the daily usage hours are kept in shared preferences. They are
 * edited through dialogs that save the value and then reload it into the same cost formula. The
 * power button toggles a drawable level and writes that level to every controller.
 */
package com.melmelio.smart.control.plugs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceController;
import com.melmelio.core.util.MathUtils;
import com.melmelio.smart.control.Constants;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.graph.PowerConsumptionMeter;
import com.melmelio.smart.control.util.DeviceUtils;
import com.melmelio.smart.control.util.GraphUtils;
import com.melmelio.smart.control.widget.CustomViewPager;
import com.github.anastr.speedviewlib.util.OnPrintTickLabel;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Iterator;
import java.util.Locale;

public class ConsumptionMeshFragment extends DeviceControlFragment implements ActionBar.OnNavigationListener, TabLayout.OnTabSelectedListener, View.OnClickListener, View.OnTouchListener {

    /**
     * Milliseconds between polling reads, measured from the latest reading or the previous poll,
     * whichever came last.
     */
    private static final int INSTANT_CONSUMPTION_POLLING_FREQUENCY = 3000;
    public static int LAYOUT_ID = R.layout.fragment_consumption_mesh;
    FloatingActionButton mPowerState;
    /**
     * Summed draw of all controllers after dividing their raw integers by 1000; it feeds both the
     * dial and the cost formula, and it stays 0 until the first reply.
     */
    float instantConsumption = 0;
    /**
     * This is static and shared by all instances in the process. onViewCreated sets it back to
     * 4000 before a mesh device sets it to 2500.
     */
    private static int maxGaugeValue = 4000;
    /**
     * Created on the thread that builds the fragment and posts mRunnable back to that same thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Requests a fresh reading from every controller and reposts itself, so after updatePowerMeter
     * first posts it, it repeats every 3 seconds until onDestroyView removes it.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            read("power_consumption_mesh");
            mHandler.postDelayed(this, INSTANT_CONSUMPTION_POLLING_FREQUENCY);
        }
    };
    /**
     * Both keys hold floats in the PREF_NAME_SMARTCONTROL preferences file.
     */
    public static String PREF_KEY_DEFAULT_AVERAGE_KWH_COST = "DEFAULT_AVERAGE_KWH_COST";
    public static String PREF_KEY_DEFAULT_AVERAGE_DAILY_USAGE_DURATION = "DEFAULT_AVERAGE_DAILY_USAGE_DURATION";
    @BindView(R.id.annual_consumption_label) TextView mAnnualConsumptionLabel;
    @BindView(R.id.annual_consumption_value) TextView annualConsumptionValue;
    @BindView(R.id.average_daily_usage_duration_label) TextView averageDailyUsageDurationLabel;

    float averageDailyUsageDuration;
    float defaultKWHCost;
    float averageKWHCost;

    @BindView(R.id.average_kwh_cost_label) TextView averageKWHCostLabel;
    SharedPreferences preferences;

    CustomViewPager viewPager;
    PowerConsumptionMeter speedometer;
    private TabLayout mTabs;

    /**
     * Opens a numeric dialog prefilled with the current hours; on OK the value is saved and then
     * reloaded through averageDailyUsageDurationPreferenceUpdated.
     */
    View.OnClickListener averageDailyUsageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            final EditText editText = new EditText(getActivity());
            editText.setText(String.valueOf(averageDailyUsageDuration));
            editText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
            alert.setTitle(getString(R.string.pop_up_average_usage_duration));
            alert.setView(editText);
            editText.setRawInputType(InputType.TYPE_CLASS_PHONE);
            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // A comma is turned into a dot so a decimal comma parses, e.g. "7,5" becomes
                    // 7.5.
                    String newValueString = editText.getText().toString().replace(',', '.');
                    float newValue;
                    try {
                        newValue = Float.parseFloat(newValueString);
                    } catch (NumberFormatException e) {
                        // Empty or unparsable text leaves the stored preference and the label
                        // unchanged.
                        return;
                    }
                    // apply() updates the in-memory preferences at once, so the reload in
                    // averageDailyUsageDurationPreferenceUpdated already sees the new value.
                    preferences.edit().putFloat(PREF_KEY_DEFAULT_AVERAGE_DAILY_USAGE_DURATION, newValue).apply();
                    Log.i(getClass().getName(), "onClick() newValueString = " + newValueString);
                    averageDailyUsageDurationPreferenceUpdated();
                }
            });

            alert.setNegativeButton(android.R.string.cancel, null);

            AlertDialog dialog = alert.show();
            // Clearing these flags lets the dialog window take focus, so the forced soft keyboard
            // can attach to the EditText.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            editText.requestFocus();

        }
    };

    /**
     * Same save-then-reload flow as the usage dialog, but for the kWh price; the title carries the
     * default locale's currency symbol.
     */
    View.OnClickListener averageKWHCostListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            final EditText editText = new EditText(getActivity());
            editText.setText(String.valueOf(averageKWHCost));
            editText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
            editText.setRawInputType(InputType.TYPE_CLASS_PHONE);
            Currency currency = Currency.getInstance(Locale.getDefault());
            String currencySymbol = currency.getSymbol();
            alert.setTitle(getString(R.string.pop_up_average_kwh_cost,currencySymbol));
            alert.setView(editText);
            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // This local shadows the field; the field changes only when
                    // averageKWHCostPreferenceUpdated rereads the preference.
                    String averageKWHCost = editText.getText().toString().replace(',', '.');
                    Log.d(getClass().getName(), "onClick() averageKWHCost = " + averageKWHCost);
                    float newValue;
                    try {
                        newValue = Float.parseFloat(averageKWHCost);
                    } catch (NumberFormatException e) {
                        return;
                    }
                    preferences.edit().putFloat(PREF_KEY_DEFAULT_AVERAGE_KWH_COST, newValue).apply();
                    averageKWHCostPreferenceUpdated();
                }
            });

            alert.setNegativeButton(android.R.string.cancel, null);

            AlertDialog dialog = alert.show();
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            editText.requestFocus();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ButterKnife must bind before onViewCreated, which uses the bound labels.
        View v = inflater.inflate(LAYOUT_ID, container, false);
        ButterKnife.bind(this, v);
        return v;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only the first controller decides the gauge range
        Iterator<DeviceController> iterator = getControllers().iterator();
        maxGaugeValue = 4000;
        // With no controllers the range stays 4000.
        if (iterator.hasNext()) {
            DeviceController controller = iterator.next();
            if (DeviceUtils.isMeshDevice(controller.getDevice())) {
                maxGaugeValue = 2500;
            }
        }
        preferences = getContext().getSharedPreferences(Constants.PREF_NAME_SMARTCONTROL, Context.MODE_PRIVATE);

        mTabs = (TabLayout) view.findViewById(android.R.id.tabs);
        mPowerState = (FloatingActionButton) view.findViewById(R.id.power_state);
        // The pager is looked up in the activity's view tree, not in this fragment's layout.
        viewPager = (CustomViewPager) getActivity().findViewById(R.id.view_pager);

        viewPager.setSwipeEnabled(false);

        speedometer = (PowerConsumptionMeter) view.findViewById(R.id.speedometer);
        speedometer.setTickRotation(false);
        speedometer.setTickPadding((int) speedometer.dpTOpx(42));
        speedometer.setSpeedometerWidth(speedometer.dpTOpx(10));

        // The label depends only on the second argument, bucketed at 1000, 1700, 2300 and 3500;
        // e.g. 2500 yields "1000" and 3600 yields the current maxGaugeValue.
        speedometer.setOnPrintTickLabel(new OnPrintTickLabel() {
            @Override
            public String getTickLabel(int tickPosition, int tickCount) {
                if (tickCount >= 3500) {
                    return String.valueOf(maxGaugeValue);
                } else if (tickCount >= 2300){
                    return String.valueOf(1000);
                } else if (tickCount >= 1700){
                    return String.valueOf(100);
                } else if (tickCount >= 1000){
                    return String.valueOf(10);
                }
                return String.valueOf(0);
            }
        });

        // With nothing saved, 24 hours a day is assumed.
        averageDailyUsageDuration = preferences.getFloat(PREF_KEY_DEFAULT_AVERAGE_DAILY_USAGE_DURATION, 24);
        averageDailyUsageDurationLabel.setOnClickListener(averageDailyUsageListener);
        averageDailyUsageDurationLabel.setText(MathUtils.getFloatAsString(averageDailyUsageDuration, MathUtils.twoDecimalsFormat) + " " + getString(R.string.unit_average_use));

        // The device language picks the fallback price used while no preference is stored.
        defaultKWHCost = GraphUtils.getDefaultKWHPrice(Locale.getDefault().getLanguage());
        averageKWHCost = preferences.getFloat(PREF_KEY_DEFAULT_AVERAGE_KWH_COST, defaultKWHCost);
        averageKWHCostLabel.setOnClickListener(averageKWHCostListener);

        // Currency.getInstance throws IllegalArgumentException when the default locale's country
        // has no supported currency.
        Currency currency = Currency.getInstance(Locale.getDefault());
        String currencySymbol = currency.getSymbol();

        // The float is appended as-is with no rounding, e.g. 0.25 shows as "0.25".
        averageKWHCostLabel.setText(String.valueOf(currencySymbol + averageKWHCost + " / " + getString(R.string.unit_kwh)));

        // instantConsumption is still 0 here, so the estimate reads 0.0 until a reading arrives.
        updateAnnualizedCostEstimate();
    }

    /**
     * Maps the draw onto a 0–4000 dial where each range gets 1000 units. For example, 50 gives
     * 1000 + 40·1000/90 ≈ 1444. A draw of 500 gives about 2444. On a mesh device, where the top is
     * 2500, a draw of 1750 gives 3000 + 750·1000/1500 = 3500. Anything above maxGaugeValue is
     * pinned at 4000.
     */
    public void updateConsumptionValue() {

        speedometer.setActualConsumption(instantConsumption);

        // Logarithmic-like gauge: each decade takes 1000 units of the dial
        float speedAt;
        if (instantConsumption <= 10) {
            speedAt = (instantConsumption * 1000) / 10;
        } else if (instantConsumption <= 100) {
            speedAt = 1000 + ((instantConsumption - 10) * 1000) / 90;
        } else if (instantConsumption <= 1000) {
            speedAt = 2000 + ((instantConsumption - 100) * 1000) / 900;
        } else if (instantConsumption <= maxGaugeValue) {
            speedAt = 3000 + ((instantConsumption - 1000) * 1000) / (maxGaugeValue - 1000);
        } else {
            speedAt = 4000;
        }
        speedometer.setSpeedAt(speedAt);
        // The text format switches at 1000, the same point where the last dial band begins.
        speedometer.setSpeedTextFormat(instantConsumption >=1000? (byte) 0 : (byte) 1);

        updateAnnualizedCostEstimate();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                break;
            }
        }
        // Returning false leaves the event unconsumed, so normal touch handling still runs.
        viewPager.requestDisallowInterceptTouchEvent(false);
        return false;
    }


    private void updateAnnualizedCostEstimate() {
        // Example: a draw of 100 at 0.2 per kWh for 24 h gives 365 × 0.1 × 0.2 × 24 = 175.2.
        double annualCostEstimate = 365.0f * (instantConsumption / 1000) * averageKWHCost * averageDailyUsageDuration;
        Currency currency = Currency.getInstance(Locale.getDefault());
        String currencySymbol = currency.getSymbol();
        // The result is rounded by MathUtils.round with argument 1 and printed through double
        // concatenation, so no locale grouping is applied.
        annualCostEstimate = MathUtils.round(annualCostEstimate, 1);
        annualConsumptionValue.setText(annualCostEstimate + " " + currencySymbol);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only controllers that are already connected are read here; controllers that connect
        // later get their reads in onConnected.
        updateAnnualizedCostEstimate();

        mPowerState.setOnClickListener(this);

        for (DeviceController controller : getControllers()) {
            if (controller.isConnected()) {
                controller.read("power_state");
                controller.read("power_consumption_mesh");

            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this, the self-reposting runnable would keep issuing reads after the view is
        // gone.
        mHandler.removeCallbacks(mRunnable);
    }


    @Override
    public void onConnected(DeviceController controller) {
        super.onConnected(controller);
        controller.read("power_state");
        controller.read("power_consumption_mesh");
        // History and hourly replies reach onRead but are handled only by the superclass.
        controller.read("power_consumption_history_mesh");
        controller.read("power_consumption_hourly");
    }

    @Override
    public void onRead(DeviceController controller, String property, Object... values) {
        super.onRead(controller, property, values);
        if ("power_state".equals(property)) {
            // The first value must be an Integer, or the cast throws.
            int level = (Integer) values[0];
            setLevel(level);
        } else if ("power_consumption_mesh".equals(property)) {
            // The reply's own values are ignored; updatePowerMeter reads the cached value of every
            // controller instead.
            updatePowerMeter();
        }
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        return true;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        Log.i(getClass().getName(), "onTabSelected() mTabs.getSelectedTabPosition() = " + mTabs.getSelectedTabPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onClick(View v) {
        // The toggle treats any positive level as on, so it sends 0, and sends 1 when the level is
        // 0. The icon changes before any write is sent.
        int level = mPowerState.getDrawable().getLevel() > 0 ? 0 : 1;
        setLevel(level);
        for (DeviceController controller : getControllers()) {
            controller.write("power_state", level);
        }
    }

    /**
     * Any level other than 1 shows as off, e.g. 2 sets the drawable to 0.
     */
    private void setLevel(int level) {
        if (level == 1) {
            mPowerState.getDrawable().setLevel(1);
        } else {
            mPowerState.getDrawable().setLevel(0);
        }
    }

    private void read(String property) {
        for (DeviceController controller : getControllers()) {
            controller.read(property);
        }
    }

    private void updatePowerMeter() {
        // Dropping the pending poll first means that replies from several controllers leave only
        // one poll scheduled.
        mHandler.removeCallbacks(mRunnable);
        float mConsumption = 0f;
        for (DeviceController controller : getControllers()) {
            Object[] values = controller.getValues("power_consumption_mesh");
            if (values != null) {
                // Each stored first value must be an Integer, and a controller with no reading
                // adds nothing. For example, raw readings of 45000 and 15000 give 60000 / 1000 =
                // 60.
                mConsumption += (float) (int) values[0];
            }
        }
        mConsumption = mConsumption / 1000;
        instantConsumption = mConsumption;
        updateConsumptionValue();
        mHandler.postDelayed(mRunnable, INSTANT_CONSUMPTION_POLLING_FREQUENCY);
    }


    /**
     * Formats with exactly one fraction digit and locale grouping, e.g. 1234.56 becomes "1,234.6"
     * in an English locale.
     */
    private static String format(double value) {
        NumberFormat formatter = NumberFormat.getInstance();
        formatter.setMinimumFractionDigits(1);
        formatter.setMaximumFractionDigits(1);

        return formatter.format(value);
    }

    /**
     * The price is reread from preferences rather than taken from the dialog, so it is refreshed
     * both after OK and whenever the page becomes visible.
     */
    public void averageKWHCostPreferenceUpdated() {
        Currency currency = Currency.getInstance(Locale.getDefault());
        String currencySymbol = currency.getSymbol();
        averageKWHCost = preferences.getFloat(PREF_KEY_DEFAULT_AVERAGE_KWH_COST, defaultKWHCost);
        averageKWHCostLabel.setText(currencySymbol + averageKWHCost + " / " + getString(R.string.unit_kwh));
        updateAnnualizedCostEstimate();
    }

    /**
     * Same reload-and-redisplay pattern as the price, with the same 24-hour default.
     */
    public void averageDailyUsageDurationPreferenceUpdated() {
        averageDailyUsageDuration = preferences.getFloat(PREF_KEY_DEFAULT_AVERAGE_DAILY_USAGE_DURATION, 24);
        averageDailyUsageDurationLabel.setText(MathUtils.getFloatAsString(averageDailyUsageDuration, MathUtils.twoDecimalsFormat) + " " + getString(R.string.unit_average_use));
        updateAnnualizedCostEstimate();
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // isVisible() is false before the view is attached, which keeps this from touching labels
        // that are not yet bound.
        if (isVisible() && isVisibleToUser) {
            averageKWHCostPreferenceUpdated();
        }
    }
}
