/*
 * Shows a device's energy consumption history as a bar chart over three ranges: the last 24 hours,
 * the last week and the last month, with each value shown either as energy or as cost. Device
 * reads arrive in onRead, which fills fixed-size raw lists, either from whole cached lists or from
 * int[] packets whose first element selects a bucket. The update*Serie methods then turn each raw
 * list into its plotted series, applying the cost rate in cost mode and adding to a running total
 * and maximum that callers must reset first. updatePlot then rebuilds the chart for
 * currentTabSelected. The tabs, the energy and cost buttons, and the cost dialog change the shared
 * state (currentTabSelected, isCostMode, averageKWHCost) and then call updateCurrentTab so the
 * values are recomputed from the raw lists.
 */
package com.melmelio.smart.control.plugs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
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

import com.androidplot.ui.Anchor;
import com.androidplot.ui.HorizontalPositioning;
import com.androidplot.ui.VerticalPositioning;
import com.androidplot.xy.BarFormatter;
import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PanZoom;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.melmelio.core.DeviceController;
import com.melmelio.core.util.DateUtils;
import com.melmelio.core.util.MathUtils;
import com.melmelio.smart.control.Constants;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.util.GraphUtils;
import com.melmelio.smart.control.widget.CustomViewPager;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Besides the fragment itself, this class listens for its own tabs, for touches on the plot and
 * for clicks on the energy and cost buttons; the action-bar navigation callback only returns true.
 */
public class ConsumptionHistoryMeshFragment extends DeviceControlFragment implements ActionBar.OnNavigationListener,
        TabLayout.OnTabSelectedListener, View.OnTouchListener, View.OnClickListener {

    /**
     * This is the layout inflated in onCreateView. ButterKnife binds the annotated views from it.
     */
    public static int LAYOUT_ID = R.layout.fragment_consumption_history_mesh;


    // Used to size the Y-axis
    private static final float MARGIN_ABOVE_MAX = 1.1f;

    /**
     * Each tab's tag is one of these values, and so is currentTabSelected. updatePlot switches on
     * it to choose the series, the domain window, the label format and the total label.
     */
    private enum GraphType {
        LAST_24H,
        WEEK_VIEW,
        MONTH_VIEW
    }

    private static final int NUM_GRIDLINES = 10;

    private static final int DELAY = 5000;

    // Required number of points in hourly data serie
    public static int HOURLY_DATA_SERIE_POINT_COUNT = 24;

    // Required number of points in daily data serie
    public static int DAILY_DATA_SERIE_POINT_COUNT = 10;

    /**
     * Gives the 30 slots of the month view. MonthViewDomainFormat maps slot 29 to today and slot 0
     * to 29 days earlier.
     */
    public static int DAILY_DATA_SERIE_POINT_COUNT_MONTH_VIEW = 30;

    /**
     * Gives the index shift per packet bucket: a value goes to slot size - (BUCKET_SIZE *
     * rangeIndex + i). For the 24-slot hourly list, bucket 0 element 1 lands at 23, and bucket 1
     * element 1 lands at 19.
     */
    public static int BUCKET_SIZE = 4;

    public static int BUCKET_COUNT = 6;

    /**
     * Holds the largest displayed value of each view, which updatePlot uses to size the Y axis. It
     * is only ever raised during a pass, so it must be set to 0 before each recompute.
     */
    private float currentDayViewDataMax;

    private float currentWeekViewDataMax;

    private float currentMonthViewDataMax;

    @BindView(R.id.button_energy)
    TextView buttonEnergy;

    @BindView(R.id.button_cost)
    TextView buttonCost;

    private XYPlot mPlot;
    private TabLayout mTabs;
    private LineAndPointFormatter mSeriesFormat;

    @BindView(R.id.total_consumption_label)
    TextView mTotalConsumptionLabel;

    @BindView(R.id.average_kwh_cost_label)
    TextView averageKWHCostLabel;

    /**
     * Holds raw hourly readings, with the newest hour in the last slot. The series below gets the
     * displayed, possibly cost-scaled, values through setY, so the raw list stays unchanged across
     * mode switches.
     */
    LinkedList<Float> consumptionHourlyData = GraphUtils.getSizedList(HOURLY_DATA_SERIE_POINT_COUNT);

    /**
     * The title shows as the legend text. onClick swaps it between "Wh" and the currency symbol.
     */
    SimpleXYSeries hourlySerie = new SimpleXYSeries(consumptionHourlyData, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "Wh");

    /**
     * Holds ten raw daily values. Only slots 3 to 9 fall inside the week view's domain window of
     * 2.5 to 9.5.
     */
    LinkedList<Float> consumptionDailyData = GraphUtils.getSizedList(DAILY_DATA_SERIE_POINT_COUNT);

    SimpleXYSeries dailySerie = new SimpleXYSeries(consumptionDailyData, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "Wh");

    LinkedList<Float> consumptionMonthViewDailyData = GraphUtils.getSizedList(DAILY_DATA_SERIE_POINT_COUNT_MONTH_VIEW);

    SimpleXYSeries monthViewDailySerie = new SimpleXYSeries(consumptionMonthViewDailyData,
            SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "Wh");

    /**
     * The plot is cleared and PanZoom is attached again on every updatePlot call.
     */
    PanZoom panZoom;

    /**
     * This pager comes from the host activity rather than from this fragment's view. Swiping is
     * turned off in onViewCreated so horizontal drags can pan the plot.
     */
    CustomViewPager viewPager;

    /**
     * Set once the week series has been computed. onTabSelected checks it to choose between
     * redrawing and asking the devices for daily data.
     */
    boolean dailyDataLoaded = false;

    boolean monthViewDataLoaded = false;

    /**
     * Opened in onViewCreated before averageKWHCostPreferenceUpdated reads from it. Every later
     * cost read and write goes through it.
     */
    SharedPreferences preferences;

    /**
     * This is the fallback rate when no cost has been stored, taken from the device language.
     */
    float defaultKWHCost;

    /**
     * This is the price per kWh. The readings are in Wh, so the cost code multiplies each value by
     * averageKWHCost / 1000.
     */
    float averageKWHCost;

    /**
     * These running sums are filled by the update*Serie methods and shown in the total label. Each
     * one is reset to 0 before its series is recomputed.
     */
    float totalConsumption24h = 0;

    float totalConsumptionLastWeek = 0;

    float totalConsumptionLastMonth = 0;

    /**
     * Toggled by the two buttons. When it is true, every series value and total is a cost instead
     * of an energy amount.
     */
    boolean isCostMode = false;

    /**
     * Starts on the 24-hour view, matching the tab that onActivityCreated adds as selected.
     */
    GraphType currentTabSelected = GraphType.LAST_24H;

    /**
     * Switching mode changes the underline and colour of both buttons and the series titles.
     * updateCurrentTab then recomputes the displayed values from the raw lists so they are
     * rescaled.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.button_energy:
                isCostMode = false;
                // enabled underline
                buttonEnergy.setPaintFlags(buttonEnergy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                buttonEnergy.setTextColor(getResources().getColor(R.color.header));
                // disable underline
                buttonCost.setPaintFlags(buttonEnergy.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
                buttonCost.setTextColor(getResources().getColor(R.color.gray));
                hourlySerie.setTitle("Wh");
                dailySerie.setTitle("Wh");
                monthViewDailySerie.setTitle("Wh");
                break;
            case R.id.button_cost:
                isCostMode = true;
                // disable underline
                buttonEnergy.setPaintFlags(buttonEnergy.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
                buttonEnergy.setTextColor(getResources().getColor(R.color.gray));
                // enabled underline
                buttonCost.setPaintFlags(buttonEnergy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                buttonCost.setTextColor(getResources().getColor(R.color.header));
                Currency currency = Currency.getInstance(Locale.getDefault());
                String symbol = currency.getSymbol();
                hourlySerie.setTitle(symbol);
                dailySerie.setTitle(symbol);
                monthViewDailySerie.setTitle(symbol);
                break;
        }
        updateCurrentTab();
    }

    /**
     * The update*Serie methods only add to the total and raise the maximum, so the selected view's
     * values are zeroed first; without this a redraw would double the total. Only the selected
     * view is recomputed before the plot is rebuilt.
     */
    private void updateCurrentTab() {
        if (currentTabSelected == GraphType.LAST_24H) {
            currentDayViewDataMax = 0;
            totalConsumption24h = 0;
            updateHourlyDataSerie();
        } else if (currentTabSelected == GraphType.WEEK_VIEW) {
            currentWeekViewDataMax = 0;
            totalConsumptionLastWeek = 0;
            updateWeekViewDailyDataSerie();
        } else if (currentTabSelected == GraphType.MONTH_VIEW) {
            currentMonthViewDataMax = 0;
            totalConsumptionLastMonth = 0;
            updateMonthViewDataSerie();
        }
        updatePlot();
    }

    /**
     * ButterKnife binding must happen here, before onViewCreated and onActivityCreated use the
     * bound TextViews.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LAYOUT_ID, container, false);
        ButterKnife.bind(this, v);
        return v;
    }

    /**
     * The order matters: mPlot and preferences are assigned before
     * averageKWHCostPreferenceUpdated. That call goes through updateCurrentTab and updatePlot, so
     * it draws the plot and label before onActivityCreated runs.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        mTabs = (TabLayout) view.findViewById(android.R.id.tabs);
        viewPager = (CustomViewPager) getActivity().findViewById(R.id.view_pager);
        viewPager.setSwipeEnabled(false);

        mPlot = (XYPlot) view.findViewById(R.id.plot);
        // Fixing the lower bound at 0 keeps the bars standing on the axis whatever the data holds.
        mPlot.setRangeLowerBoundary(0, BoundaryMode.FIXED);
        mPlot.getLegend().setVisible(true);
        mPlot.getLegend().position(0, HorizontalPositioning.ABSOLUTE_FROM_LEFT,
                0, VerticalPositioning.ABSOLUTE_FROM_TOP, Anchor.LEFT_TOP);
        // A null paint leaves out the range and domain grid lines.
        mPlot.getGraph().setRangeGridLinePaint(null);
        mPlot.getGraph().setDomainGridLinePaint(null);
        mPlot.setOnTouchListener(ConsumptionHistoryMeshFragment.this);
        XYGraphWidget.LineLabelStyle bottomLineStyle = mPlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM);
        bottomLineStyle.getPaint().setTextAlign(Paint.Align.CENTER);
        bottomLineStyle.setRotation(0);

        // Energy mode is the default, since isCostMode starts false, so its button starts
        // underlined.
        buttonEnergy.setPaintFlags(buttonEnergy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        buttonEnergy.setOnClickListener(ConsumptionHistoryMeshFragment.this);
        buttonCost.setOnClickListener(ConsumptionHistoryMeshFragment.this);

        preferences = getContext().getSharedPreferences(Constants.PREF_NAME_SMARTCONTROL, Activity.MODE_PRIVATE);
        defaultKWHCost = GraphUtils.getDefaultKWHPrice(Locale.getDefault().getLanguage()) ;
        averageKWHCostPreferenceUpdated();
        // Tapping the cost label opens a dialog that edits the stored per-kWh price, prefilled
        // with the current value.
        averageKWHCostLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                final EditText editText = new EditText(getActivity());
                editText.setText(String.valueOf(averageKWHCost));
                editText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                String symbol = Currency.getInstance(Locale.getDefault()).getSymbol();
                alert.setTitle(ConsumptionHistoryMeshFragment.this.getString(R.string.pop_up_average_kwh_cost, symbol));
                alert.setView(editText);
                editText.setRawInputType(Configuration.KEYBOARD_12KEY);
                alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newValueString = editText.getText().toString();
                        // Float.parseFloat only accepts '.', so a decimal comma such as "0,25" is
                        // turned into "0.25" first.
                        newValueString = newValueString.replace(',', '.');
                        Log.i(getClass().getName(), "onClick() newValueString = " + newValueString);
                        // This local shadows the field. The field is refreshed by
                        // averageKWHCostPreferenceUpdated, which reads the new value back from the
                        // preferences.
                        float averageKWHCost;
                        try {
                            averageKWHCost = Float.parseFloat(newValueString);
                        } catch (NumberFormatException e) {
                            // keep the previous cost when the input is not a number
                            return;
                        }
                        // apply writes the in-memory preferences at once, so the getFloat call
                        // that follows already sees the new price.
                        preferences.edit().putFloat(ConsumptionMeshFragment.PREF_KEY_DEFAULT_AVERAGE_KWH_COST, averageKWHCost).apply();
                        averageKWHCostPreferenceUpdated();
                    }
                });

                alert.setNegativeButton(android.R.string.cancel, null);
                AlertDialog dialog = alert.show();
                // Clearing these window flags lets the EditText take focus and receive input from
                // the soft keyboard. The soft-input mode then opens the keyboard together with the
                // dialog.
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|
                        WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                editText.requestFocus();
            }
        });
    }

    void updateCostHistory() {

    }

    /**
     * Returning false leaves the event unconsumed. Allowing interception lets the pager handle
     * later touch events again.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
        }
        viewPager.requestDisallowInterceptTouchEvent(false);
        return false;
    }

    /**
     * In energy mode, totals of 1000 Wh or more are shown in kWh; for example 1530 becomes "1.5
     * kWh". In cost mode the value is already a cost, so only the currency symbol is appended and
     * no unit switch happens.
     */
    private void updateTotalConsumptionLabel24h(double totalConsumption) {
        String consumptionString;
        if (isCostMode) {
            String symbol = Currency.getInstance(Locale.getDefault()).getSymbol();
            consumptionString = format(totalConsumption) + " " + symbol;
            mTotalConsumptionLabel.setText(getString(R.string.format_cost_24h, consumptionString));
        } else {
            String unit = getString(R.string.unit_wh);
            if (totalConsumption >= 1000) {
                totalConsumption /= 1000;
                unit = getString(R.string.unit_kwh);
            }
            consumptionString = format(totalConsumption) + " " + unit;
            mTotalConsumptionLabel.setText(getString(R.string.format_consumption_24h, consumptionString));
        }
    }

    /**
     * Follows the same rules as the 24-hour label, with the 7-day format strings.
     */
    private void updateTotalConsumptionLabelLastWeek(double totalConsumption) {
        String consumptionString;
        if (isCostMode) {
            String symbol = Currency.getInstance(Locale.getDefault()).getSymbol();
            consumptionString = format(totalConsumption) + " " + symbol;
            mTotalConsumptionLabel.setText(getString(R.string.format_cost_7d, consumptionString));
        } else {
            String unit = getString(R.string.unit_wh);
            if (totalConsumption >= 1000) {
                totalConsumption /= 1000;
                unit = getString(R.string.unit_kwh);
            }
            consumptionString = format(totalConsumption) + " " + unit;
            mTotalConsumptionLabel.setText(getString(R.string.format_consumption_7d, consumptionString));
        }
    }

    /**
     * Follows the same rules as the 24-hour label, with the 30-day format strings.
     */
    private void updateTotalConsumptionLabelLastMonth(double totalConsumption) {
        String consumptionString;
        if (isCostMode) {
            String symbol = Currency.getInstance(Locale.getDefault()).getSymbol();
            consumptionString = format(totalConsumption) + " " + symbol;
            mTotalConsumptionLabel.setText(getString(R.string.format_cost_30d, consumptionString));
        } else {
            String unit = getString(R.string.unit_wh);
            if (totalConsumption >= 1000) {
                totalConsumption /= 1000;
                unit = getString(R.string.unit_kwh);
            }
            consumptionString = format(totalConsumption) + " " + unit;
            mTotalConsumptionLabel.setText(getString(R.string.format_consumption_30d, consumptionString));
        }
    }

    /**
     * The initial tab is added as selected before the listener is registered, so onTabSelected
     * does not fire for it. This matches currentTabSelected already being LAST_24H.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        updateTotalConsumptionLabel24h(0);

        mPlot.setRangeLabel("");

        // Create a formatter to use for drawing a series using LineAndPointRenderer
        // and configure it from xml:
        mSeriesFormat = new LineAndPointFormatter(Color.RED, null, null, null);
        mSeriesFormat.setPointLabelFormatter(new PointLabelFormatter());
        mSeriesFormat.configure(getActivity(), R.xml.plot);

        TabLayout.Tab hourlyTab = mTabs.newTab();
        hourlyTab.setTag(GraphType.LAST_24H);
        hourlyTab.setText(R.string.day);
        TabLayout.Tab dailyTab = mTabs.newTab();
        dailyTab.setTag(GraphType.WEEK_VIEW);
        dailyTab.setText(R.string.week);
        TabLayout.Tab monthlyTab = mTabs.newTab();
        monthlyTab.setTag(GraphType.MONTH_VIEW);
        monthlyTab.setText(R.string.month);

        mTabs.addTab(hourlyTab, true);
        mTabs.addTab(dailyTab, false);
        mTabs.addTab(monthlyTab, false);
        mTabs.setOnTabSelectedListener(this);

        // Only connected controllers are asked for history here.
        for (DeviceController controller : getControllers()) {
            if (controller.isConnected()) {
                controller.read("power_consumption_history_mesh");
                totalConsumption24h = 0;
                totalConsumptionLastWeek = 0;
            }
        }

        updatePlot();

    }


    /**
     * Rebuilds the whole plot for the selected tab. Each view shows seven bars at once: hours 17
     * to 23, days 3 to 9, or month slots 23 to 29. The outer limits let the 24-hour view pan back
     * to slot 1 and the month view back to slot 1, while the week view cannot pan past its window.
     */
    private void updatePlot() {
        mPlot.clear();
        BarFormatter consumptionFormatter = new BarFormatter(Color.WHITE, Color.WHITE);
        consumptionFormatter.setPointLabelFormatter(new PointLabelFormatter(Color.WHITE));
        NumberFormat domainFormat = null;
        String plotTitle = null;
        double currentDataMax = 0;
        Date rangeStartDate;
        Date today = new Date();

        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(today);

        switch (currentTabSelected) {
            case LAST_24H:
                // The current hour is passed in so that DayViewDomainFormat labels the last slot
                // with the current clock hour.
                int hour_of_day = calendar.get(Calendar.HOUR_OF_DAY);
                domainFormat = new DayViewDomainFormat(hour_of_day);
                mPlot.setDomainStep(StepMode.INCREMENT_BY_VAL, 1);
                mPlot.addSeries(hourlySerie, consumptionFormatter);
                mPlot.setDomainBoundaries(16.5, 23.5, BoundaryMode.FIXED);
                mPlot.getOuterLimits().set(0.5, 23.5, 0, null);
                currentDataMax = currentDayViewDataMax;
                rangeStartDate = DateUtils.getDayBefore(today);
                plotTitle = DateUtils.getDayMonthHourLabel(rangeStartDate) + " " +
                        getString(R.string.to) + " " + DateUtils.getDayMonthHourLabel(today);
                updateTotalConsumptionLabel24h(totalConsumption24h);
                break;
            case WEEK_VIEW:
                domainFormat = new WeekViewDomainFormat(calendar);
                mPlot.setDomainStep(StepMode.INCREMENT_BY_VAL, 1);
                mPlot.addSeries(dailySerie, consumptionFormatter);
                mPlot.setDomainBoundaries(2.5, 9.5, BoundaryMode.FIXED);
                mPlot.getOuterLimits().set(2.5, 9.5, 0, null);
                currentDataMax = currentWeekViewDataMax;
                rangeStartDate = DateUtils.getDateFrom(today, -7);
                plotTitle = DateUtils.getDayMonthLabel(rangeStartDate) + " " +
                        getString(R.string.to) + " " + DateUtils.getDayMonthLabel(today);
                updateTotalConsumptionLabelLastWeek(totalConsumptionLastWeek);
                break;
            case MONTH_VIEW:
                domainFormat = new MonthViewDomainFormat(calendar);
                mPlot.setDomainStep(StepMode.INCREMENT_BY_VAL, 1);
                mPlot.addSeries(monthViewDailySerie, consumptionFormatter);
                mPlot.setDomainBoundaries(22.5, 29.5, BoundaryMode.FIXED);
                mPlot.getOuterLimits().set(0.5, 29.5, 0, null);
                currentDataMax = currentMonthViewDataMax;
                rangeStartDate = DateUtils.getDateFrom(today, -30);
                plotTitle = DateUtils.getDayMonthLabel(rangeStartDate) + " " +
                        getString(R.string.to) + " " + DateUtils.getDayMonthLabel(today);
                updateTotalConsumptionLabelLastMonth(totalConsumptionLastMonth);
                break;
        }

        // Headroom above the highest bar: a maximum of 200 gives an axis top of 220. With no data
        // the maximum is 0, and the floor of 1 still leaves a usable axis.
        mPlot.getInnerLimits().setMaxY(Math.max(1, MARGIN_ABOVE_MAX * currentDataMax));
        BarRenderer renderer = mPlot.getRenderer(BarRenderer.class);
        renderer.setBarGroupWidth(BarRenderer.BarGroupWidthMode.FIXED_GAP, 60);
        mPlot.setUserDomainOrigin(0);
        mPlot.setUserRangeOrigin(0);
        // Only horizontal panning is allowed, which moves the seven-bar window within the outer
        // limits; zooming is turned off.
        panZoom = PanZoom.attach(mPlot, PanZoom.Pan.HORIZONTAL, PanZoom.Zoom.NONE, PanZoom.ZoomLimit.MIN_TICKS);
        mPlot.setTitle(plotTitle);
        mPlot.getTitle().position(15, HorizontalPositioning.ABSOLUTE_FROM_RIGHT,
                20, VerticalPositioning.ABSOLUTE_FROM_TOP, Anchor.RIGHT_TOP);

        // Each tab passes its own NumberFormat, which turns slot indices into hour, weekday or
        // day-month labels.
        mPlot.getGraph().
                getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(domainFormat);

        mPlot.redraw();


    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }

    /**
     * On every new connection, the power state, the history and the hourly data are requested.
     */
    @Override
    public void onConnected(DeviceController controller) {
        super.onConnected(controller);
        controller.read("power_state");
        controller.read("power_consumption_history_mesh");
        controller.read("power_consumption_hourly");
    }

    /**
     * Devices whose properties contain "power_consumption" follow the legacy path, which copies
     * whole lists from the controller's cached values. Other devices send int[] packets in
     * values[0]. In both paths the matching maximum and total are zeroed before the recompute, and
     * a daily read refreshes both the week and the month series.
     */
    @Override
    public void onRead(DeviceController controller, String property, Object... values) {
        super.onRead(controller, property, values);
        if (controller.getDevice().getProperties().contains("power_consumption")) {
            if ("power_consumption_hourly".equals(property)) {
                updateHourlyConsumptionsSeriesLegacy();
                currentDayViewDataMax = 0;
                totalConsumption24h = 0;
                updateHourlyDataSerie();
                updatePlot();
            } else if ("power_consumption_daily".equals(property)) {
                updateDailyConsumptionsSeriesLegacy();
                currentWeekViewDataMax = 0;
                totalConsumptionLastWeek = 0;
                currentMonthViewDataMax = 0;
                totalConsumptionLastMonth = 0;
                updateWeekViewDailyDataSerie();
                updateMonthViewDataSerie();
                updatePlot();
            }
        } else {
            if ("power_consumption_hourly".equals(property)) {
                // Hourly data switches the drawn view to 24 hours. A daily packet, further down,
                // switches to the week view unless the month view is showing.
                currentTabSelected = GraphType.LAST_24H;
                updateHourlyDataSerie((int[]) values[0]);
                currentDayViewDataMax = 0;
                totalConsumption24h = 0;
                updateHourlyDataSerie();
                updatePlot();
            } else if ("power_consumption_daily".equals(property)) {
                if (currentTabSelected != GraphType.MONTH_VIEW) {
                    currentTabSelected = GraphType.WEEK_VIEW;
                }
                updateDailyData((int[]) values[0]);
                currentWeekViewDataMax = 0;
                totalConsumptionLastWeek = 0;
                currentMonthViewDataMax = 0;
                totalConsumptionLastMonth = 0;
                updateWeekViewDailyDataSerie();
                updateMonthViewDataSerie();
                updatePlot();
            } else if ("power_consumption_monthly".equals(property)) {

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }


    /**
     * Element 0 of the packet is the bucket index, and the remaining elements are divided by 10,
     * so 1234 becomes 123.4. The values are written backwards from the end of the list: for bucket
     * 0, element 1 goes to slot 23 and element 2 goes to slot 22.
     */
    private void updateHourlyDataSerie(int[] hourlyData) {
        int rangeIndex = hourlyData[0];
        for (int i = 1; i < hourlyData.length; i++) {
            float dataValue = (float)(hourlyData[i]) / 10;
            int dataIndex = hourlySerie.size() - (BUCKET_SIZE * rangeIndex + i);
            consumptionHourlyData.set(dataIndex, dataValue);
        }
    }

    /**
     * Null slots are skipped, so they add nothing to the total or maximum and leave their series
     * point untouched. Zero or negative values still count toward the total but are plotted as
     * null, so no bar is drawn. Positive values are rounded to three decimals only after the
     * maximum is taken.
     */
    private void updateHourlyDataSerie() {
        for (int i = 0; i < consumptionHourlyData.size(); i++) {
            Float dataValue = consumptionHourlyData.get(i);
            if (dataValue != null) {
                if (isCostMode) {
                    // Cost mode scales each value by averageKWHCost / 1000. For example, 500 at a
                    // cost of 0.15 gives 0.075.
                    dataValue = dataValue * (averageKWHCost / 1000f);
                }
                totalConsumption24h += dataValue;
                if (dataValue > currentDayViewDataMax) {
                    currentDayViewDataMax = dataValue;
                }
                if (dataValue > 0) {
                    dataValue = (float)MathUtils.round(dataValue, 3);
                    hourlySerie.setY(dataValue, i);
                } else {
                    hourlySerie.setY(null, i);
                }
            }
        }
    }

    /**
     * Each element is doubled, so 150 becomes 300. The same backward index is used for both lists:
     * bucket 0, element 1 lands at slot 9 of the week list and slot 29 of the month list. The week
     * list only accepts indices above 0, while the month list has no such check.
     */
    private void updateDailyData(int[] dailyData) {
        int rangeIndex = dailyData[0];
        Log.i(getClass().getName(), "updateDailyData() rangeIndex = " + rangeIndex);
        for (int i = 1; i < dailyData.length; i++) {
            float dataValue = dailyData[i] * 2f;
            int dataIndex = dailySerie.size() - (BUCKET_SIZE * rangeIndex + i);
            if (dataIndex > 0) {
                consumptionDailyData.set(dataIndex, dataValue);
            }
            int dataIndexMonthView = monthViewDailySerie.size() - (BUCKET_SIZE * rangeIndex + i);
            consumptionMonthViewDailyData.set(dataIndexMonthView, dataValue);
        }
    }

    /**
     * Marks the daily data as loaded, so later tab switches redraw without reading again. Rules
     * for nulls and non-positive values match the hourly pass, but values are rounded to one
     * decimal.
     */
    private void updateWeekViewDailyDataSerie() {
        dailyDataLoaded = true;
        Log.i(getClass().getName(), "updateWeekViewDailyDataSerie()");
        // Starts at 3 because indices 0 to 2 lie outside the week view's domain. Totals and max
        // accumulate, so callers reset them first.
        for (int i = 3; i < consumptionDailyData.size(); i++) {
            Float dataValue = consumptionDailyData.get(i);
            if (dataValue != null) {
                if (isCostMode) {
                    dataValue = dataValue * (averageKWHCost / 1000f);
                }
                totalConsumptionLastWeek += dataValue;
                if (dataValue > currentWeekViewDataMax) {
                    currentWeekViewDataMax = dataValue;
                }
                if (dataValue > 0) {
                    dataValue = (float)MathUtils.round(dataValue, 1);
                    dailySerie.setY(dataValue, i);
                } else {
                    dailySerie.setY(null, i);
                }
                Log.i(getClass().getName(), "                       set dataValue = " + dataValue + " at " + i);
            }
        }
    }

    /**
     * Uses the same conversion and rounding as the week pass, but over the 30-slot month list.
     */
    private void updateMonthViewDataSerie() {
        monthViewDataLoaded = true;
        Log.i(getClass().getName(), "updateMonthViewDataSerie()");
        // Starts at 0, so all 30 positions count toward the total. Totals and max accumulate, so
        // callers reset them first.
        for (int i = 0; i < consumptionMonthViewDailyData.size(); i++) {
            Float dataValue = consumptionMonthViewDailyData.get(i);
            if (dataValue != null) {
                if (isCostMode) {
                    dataValue = dataValue * (averageKWHCost / 1000f);
                }
                totalConsumptionLastMonth += dataValue;
                if (dataValue > currentMonthViewDataMax) {
                    currentMonthViewDataMax = dataValue;
                }
                if (dataValue > 0) {
                    dataValue = (float)MathUtils.round(dataValue, 1);
                    monthViewDailySerie.setY(dataValue, i);
                } else {
                    monthViewDailySerie.setY(null, i);
                }
                Log.i(getClass().getName(), "                       set dataValue = " + dataValue + " at " + i);
            }
        }
    }

    /**
     * Action-bar navigation is not used to change views; the event is only reported as handled.
     */
    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        return true;
    }

    /**
     * The tags are enum constants, so comparing them with == is enough. Both the week and month
     * tabs depend on dailyDataLoaded. Without daily data, every controller is asked for it,
     * whether connected or not, and the plot is redrawn when onRead receives the result.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        Log.i(getClass().getName(), "onTabSelected() mTabs.getSelectedTabPosition() = " + mTabs.getSelectedTabPosition());
        if (tab.getTag() == GraphType.LAST_24H) {
            currentTabSelected = GraphType.LAST_24H;
            updateCurrentTab();
        } else if (tab.getTag() == GraphType.WEEK_VIEW) {
            currentTabSelected = GraphType.WEEK_VIEW;
            if (dailyDataLoaded) {
                updateCurrentTab();
            } else {
                for (DeviceController controller : getControllers()) {
                    controller.read("power_consumption_daily");
                }
            }
        } else if (tab.getTag() == GraphType.MONTH_VIEW) {
            currentTabSelected = GraphType.MONTH_VIEW;
            if (dailyDataLoaded) {
                updateCurrentTab();
            } else {
                for (DeviceController controller : getControllers()) {
                    controller.read("power_consumption_daily");
                }
            }
        }
    }

    /**
     * Leaving a tab needs no work; the next selection redraws.
     */
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        return;
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        return;
    }

    /**
     * Sends the same read to every controller.
     */
    private void read(String property) {
        for (DeviceController controller : getControllers()) {
            controller.read(property);
        }
    }

    /**
     * Uses exactly one decimal and the default locale's separators: 1.53 becomes "1.5", or "1,5"
     * under a comma locale.
     */
    private static String format(double consumption) {
        final NumberFormat amount = NumberFormat.getInstance();
        amount.setMinimumFractionDigits(1);
        amount.setMaximumFractionDigits(1);
        return amount.format(consumption);
    }

    /**
     * Reads the stored price, falling back to defaultKWHCost. The label joins the symbol to
     * Float.toString, so it always uses '.', for example "0.25 / kWh" after the symbol.
     * updateCurrentTab then rescales the plot if cost mode is on.
     */
    public void averageKWHCostPreferenceUpdated() {
        String symbol = Currency.getInstance(Locale.getDefault()).getSymbol();
        averageKWHCost = preferences.getFloat(ConsumptionMeshFragment.PREF_KEY_DEFAULT_AVERAGE_KWH_COST, defaultKWHCost);
        averageKWHCostLabel.setText(symbol + averageKWHCost + " / " + getString(R.string.unit_kwh));
        updateCurrentTab();
    }

    /**
     * isVisible() is false until the view is attached, so the preference is only re-read once the
     * views exist. A value stored under the key while this page was hidden is picked up here.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisible() && isVisibleToUser) {
            averageKWHCostPreferenceUpdated();
        }
    }

    /**
     * Legacy
     */
    private void updateHourlyConsumptionsSeriesLegacy() {
        // Copies the cached list position by position into the hourly slots, with no scaling. It
        // expects at most 24 entries, because LinkedList.set rejects indices past the end. If
        // several controllers have values, the last one wins.
        final String property = "power_consumption_hourly";
        for (DeviceController controller : getControllers()) {
            Object[] values = controller.getValues(property);
            if (values != null) {
                List<Integer> consumptions = DeviceController.cast(values[0]);
                if (consumptions != null) {
                    for (int i = 0; i < consumptions.size(); i++) {
                        consumptionHourlyData.set(i, (float)consumptions.get(i));
                    }
                }
            }
        }
    }

    /**
     * Legacy
     */
    private void updateDailyConsumptionsSeriesLegacy() {
        // The last ten entries go into the week list and every entry goes into the month list at
        // the same position. For 30 entries, startIndexWeekView is 20, so entries 20 to 29 fill
        // week slots 0 to 9. With fewer than ten entries the start index is negative and copying
        // starts at slot 0.
        final String property = "power_consumption_daily";
        for (DeviceController controller : getControllers()) {
            Object[] values = controller.getValues(property);
            if (values != null) {
                List<Integer> consumptions = DeviceController.cast(values[0]);
                if (consumptions != null) {
                    int startIndexWeekView = consumptions.size() - DAILY_DATA_SERIE_POINT_COUNT;
                    int j = 0;
                    for (int i = 0; i < consumptions.size(); i++) {
                        float consumptionValue = consumptions.get(i);
                        if (i >= startIndexWeekView) {
                            consumptionDailyData.set(j, consumptionValue);
                            j++;
                        }
                        consumptionMonthViewDailyData.set(i, consumptionValue);
                    }
                }
            }
        }
    }

    /**
     * Turns an hourly slot index into a clock hour, counting back from the hour given to it so
     * that slot 23 shows that hour.
     */
    class DayViewDomainFormat extends NumberFormat {

        int hour_of_day;

        DayViewDomainFormat(int hourOfDay) {
            hour_of_day = hourOfDay;
        }
        @Override
        public StringBuffer format(double value, StringBuffer buffer, FieldPosition field) {
            // At hour 14, slot 23 gives 14 and slot 17 gives 8. At hour 2, slot 17 gives -4, which
            // the next lines wrap to 20.
            int valueAsInt = hour_of_day - 24 + (int)value + 1;
            valueAsInt = (valueAsInt % 24);
            // in Java, modulo operator is not the same as in other languages: result can be negative
            if (valueAsInt < 0) {
                valueAsInt = 24 + valueAsInt;
            }
            return new StringBuffer(valueAsInt + " h");
        }

        @Override
        public StringBuffer format(long value, StringBuffer buffer, FieldPosition field) {
            throw new UnsupportedOperationException("Not yet implemented.");
        }

        @Override
        public Number parse(String string, ParsePosition position) {
            throw new UnsupportedOperationException("Not yet implemented.");
        }
    }

    /**
     * Slot i is shown as the weekday that lies (10 - i - 1) days before today: slot 9 is today and
     * slot 3 is six days ago.
     */
    class WeekViewDomainFormat extends NumberFormat {

        Calendar today;

        WeekViewDomainFormat(Calendar today) {
            this.today = today;
        }
        @Override
        public StringBuffer format(double value, StringBuffer buffer, FieldPosition field) {
            int valueAsInt = (int)value;
            int dayCountFromToday = DAILY_DATA_SERIE_POINT_COUNT - valueAsInt - 1;
            // The calendar is cloned so that moving it back for one label does not shift the date
            // used for the next label.
            Calendar valueDate = (Calendar)today.clone();
            valueDate.add(Calendar.DAY_OF_MONTH, dayCountFromToday * -1);
            String dayLabel = DateUtils.getDayLabel(valueDate.getTime());
            return new StringBuffer(dayLabel);
        }

        @Override
        public StringBuffer format(long value, StringBuffer buffer, FieldPosition field) {
            throw new UnsupportedOperationException("Not yet implemented.");
        }

        @Override
        public Number parse(String string, ParsePosition position) {
            throw new UnsupportedOperationException("Not yet implemented.");
        }
    }

    /**
     * Slot i is shown as the day and month that lie (30 - i - 1) days before today: slot 29 is
     * today and slot 0 is 29 days ago.
     */
    class MonthViewDomainFormat extends NumberFormat {

        Calendar today;

        MonthViewDomainFormat(Calendar today) {
            this.today = today;
        }
        @Override
        public StringBuffer format(double value, StringBuffer buffer, FieldPosition field) {
            int valueAsInt = (int)value;
            int dayCountFromToday = DAILY_DATA_SERIE_POINT_COUNT_MONTH_VIEW - valueAsInt - 1;
            Calendar valueDate = (Calendar)today.clone();
            valueDate.add(Calendar.DAY_OF_MONTH, dayCountFromToday * -1);
            String dayLabel = DateUtils.getDayMonthLabel(valueDate.getTime());
            return new StringBuffer(dayLabel);
        }

        /**
         * Works out the same date as the double overload for whole-number slots, cloning the
         * calendar for the same reason.
         */
        @Override
        public StringBuffer format(long value, StringBuffer toAppendTo, FieldPosition pos) {
            int valueAsInt = (int)value;
            int dayCountFromToday = DAILY_DATA_SERIE_POINT_COUNT_MONTH_VIEW - (valueAsInt + 1);
            Calendar valueDate = (Calendar)today.clone();
            valueDate.add(Calendar.DAY_OF_MONTH, dayCountFromToday * -1);
            String dayLabel = DateUtils.getDayMonthLabel(valueDate.getTime());
            return new StringBuffer(dayLabel);
        }

        @Override
        public Number parse(String string, ParsePosition position) {
            throw new UnsupportedOperationException("Not yet implemented.");
        }
    }
}
