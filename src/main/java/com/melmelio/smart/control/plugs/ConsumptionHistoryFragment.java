/*
 * Shows a plug's energy history as a bar chart with three tabs: the last 24 hours hourly, the last
 * week daily, and the last 30 days daily. The chart can switch between energy in Wh and cost,
 * using an average kWh price kept in shared preferences. Device replies arrive in onRead and are
 * written into raw float lists. The update methods then apply the cost factor, totals and maxima,
 * copy the values into the SimpleXYSeries, and updatePlot redraws the selected tab. Handler
 * runnables keep re-requesting hourly or daily history every 5 seconds until a complete answer
 * arrives or the view is destroyed.
 */
package com.melmelio.smart.control.plugs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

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
import com.androidplot.xy.PointLabeler;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.melmelio.core.DeviceController;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.util.AccountUtils;
import com.melmelio.core.util.DateUtils;
import com.melmelio.core.util.MathUtils;
import com.melmelio.smart.control.Constants;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.util.GraphUtils;
import com.melmelio.smart.control.widget.CustomViewPager;
import com.google.android.material.tabs.TabLayout;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class ConsumptionHistoryFragment extends DeviceControlFragment implements ActionBar.OnNavigationListener, TabLayout.OnTabSelectedListener, View.OnTouchListener, View.OnClickListener {

    public static int LAYOUT_ID = R.layout.fragment_consumption_history;
    /**
     * Delay in milliseconds for each poll; both runnables re-post themselves at this interval
     * until removed.
     */
    private static final int MAX_DURATION_TO_RECEIVE_ALL_BUCKETS = 5000;
    /**
     * Headroom factor for the Y axis: with a tab maximum of 50 the plot's inner max Y becomes 55.
     */
    private static final float MARGIN_ABOVE_MAX = 1.1f;
    private final Handler mHandler = new Handler();
    @BindView(R.id.button_energy)
    TextView buttonEnergy;
    @BindView(R.id.button_cost)
    TextView buttonCost;
    @BindView(R.id.total_consumption_label) TextView mTotalConsumptionLabel;
    @BindView(R.id.average_kwh_cost_label) TextView averageKWHCostLabel;
    private TabLayout mTabs;
    CustomViewPager viewPager;

    /**
     * Point counts of the raw lists. The week list keeps 10 slots but only its last 7 are summed
     * and shown.
     */
    public static int HOURLY_DATA_SERIE_POINT_COUNT = 24;
    public static int DAILY_DATA_SERIE_POINT_COUNT_WEEK_VIEW = 10;
    public static int DAILY_DATA_SERIE_POINT_COUNT_MONTH_VIEW = 30;

    /**
     * A bucket reply is an int array whose element 0 is the bucket index, followed by up to four
     * values.
     */
    public static int BUCKET_SIZE = 4; // 1 bucket size is 4
    public static int BUCKET_COUNT_FOR_HOURLY_DATA = 6; // for 24h, we need 6 bucket of 4 values
    public static int BUCKET_COUNT_FOR_DAILY_DATA = 8; // for a month, we need 8 buckets of 4 values

    private XYPlot mPlot;
    private LineAndPointFormatter mSeriesFormat;

    PanZoom panZoom;

    /* For automatic polling */
    private final Runnable runnableCheckHourlyHistory = new Runnable() {
        @Override public void run() {
            read("power_consumption_hourly");
            mHandler.postDelayed(this, MAX_DURATION_TO_RECEIVE_ALL_BUCKETS);

        }
    };

    /**
     * Bucket index to raw int array; a repeated index overwrites its entry, so size() counts
     * distinct buckets received.
     */
    HashMap hourlyDataBucketByIndex = new HashMap(); // buckets of 4h data

    private final Runnable runnableCheckDailyHistory = new Runnable() {
        @Override public void run() {
            read("power_consumption_daily");
            mHandler.postDelayed(this, MAX_DURATION_TO_RECEIVE_ALL_BUCKETS);

        }
    };

    HashMap dailyDataBucketByIndex = new HashMap();

    /**
     * Raw hourly values with index 23 as the most recent hour, as written by both the bucket and
     * the mesh paths; the series beside it receives the displayed values.
     */
    LinkedList<Float> consumptionHourlyData = GraphUtils.getSizedList(HOURLY_DATA_SERIE_POINT_COUNT);
    SimpleXYSeries hourlySerie = new SimpleXYSeries(consumptionHourlyData, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "Wh");
    LinkedList<Float> dailyDataWeekView = GraphUtils.getSizedList(DAILY_DATA_SERIE_POINT_COUNT_WEEK_VIEW);
    SimpleXYSeries dailySerie = new SimpleXYSeries(dailyDataWeekView, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "Wh");
    LinkedList<Float> dailyDataMonthView = GraphUtils.getSizedList(DAILY_DATA_SERIE_POINT_COUNT_MONTH_VIEW);
    SimpleXYSeries dailySerieMonthView = new SimpleXYSeries(dailyDataMonthView, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "Wh");

    /**
     * Set once updateWeekViewDataSerie has run; onTabSelected checks it to decide whether daily
     * history must still be requested.
     */
    boolean dailyDataLoaded = false;
    boolean monthViewDataLoaded = false;

    float totalConsumption24h = 0;
    float totalConsumptionLastWeek = 0;
    float totalConsumptionLastMonth = 0;
    /**
     * Running maxima that set the Y scale per tab; the update methods only raise them, and only
     * updateCurrentTab zeros them, so a switch to cost mode can shrink the scale.
     */
    private float currentDayViewDataMax;
    private float currentWeekViewDataMax;
    private float currentMonthViewDataMax;

    boolean isCostMode = false;
    ConsumptionHistoryFragment.GraphType currentTabSelected = ConsumptionHistoryFragment.GraphType.LAST_24H;

    /**
     * Bar labels: values strictly between 0 and 0.01 read "<0.01", so 0.004 is not shown as 0;
     * others are rounded to two decimals.
     */
    private PointLabeler consumptionBarLabeler = new PointLabeler() {
        @Override
        public String getLabel(XYSeries series, int index) {
            Number yValue = series.getY(index);
            float y = yValue.floatValue();
            if(y > 0 && y < 0.01)
                return "<0.01";
            return String.valueOf(MathUtils.round(y, 2));
        }
    };
    /**
     * averageKWHCost is the price per kWh; cost mode multiplies Wh by averageKWHCost/1000, so 500
     * Wh at 0.20 gives 0.10.
     */
    SharedPreferences preferences;
    float defaultKWHCost;
    float averageKWHCost;

    public ConsumptionHistoryFragment() {
    }

    @Override
    public void onClick(View view) {

        // Switches between energy and cost mode, moves the underline and colour to the chosen
        // button, retitles the three series with "Wh" or the currency symbol, then recomputes the
        // visible tab.
        switch (view.getId()) {

            case R.id.button_energy:
                isCostMode = false;
                buttonEnergy.setPaintFlags(buttonEnergy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                buttonEnergy.setTextColor(getResources().getColor(R.color.header));
                buttonCost.setPaintFlags(buttonEnergy.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
                buttonCost.setTextColor(getResources().getColor(R.color.light_grey));
                hourlySerie.setTitle("Wh");
                dailySerie.setTitle("Wh");
                dailySerieMonthView.setTitle("Wh");
                break;
            case R.id.button_cost:
                isCostMode = true;
                buttonEnergy.setPaintFlags(buttonEnergy.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
                buttonEnergy.setTextColor(getResources().getColor(R.color.light_grey));
                buttonCost.setPaintFlags(buttonEnergy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                buttonCost.setTextColor(getResources().getColor(R.color.header));
                String currencySymbol = AccountUtils.getCurrency().getSymbol();
                hourlySerie.setTitle(currencySymbol);
                dailySerie.setTitle(currencySymbol);
                dailySerieMonthView.setTitle(currencySymbol);
                break;
        }
        updateCurrentTab();
    }

    /**
     * Zeros only the selected tab's total and maximum before rebuilding its series, so the scale
     * fits the current mode; the other tabs are recomputed when they are selected.
     */
    private void updateCurrentTab() {
        if (currentTabSelected == ConsumptionHistoryFragment.GraphType.LAST_24H) {
            currentDayViewDataMax = 0;
            totalConsumption24h = 0;
            updateHourlyData();
        }
        else if (currentTabSelected == ConsumptionHistoryFragment.GraphType.WEEK_VIEW) {
            currentWeekViewDataMax = 0;
            totalConsumptionLastWeek = 0;
            updateWeekViewDataSerie();
        }
        else if (currentTabSelected == ConsumptionHistoryFragment.GraphType.MONTH_VIEW) {
            currentMonthViewDataMax = 0;
            totalConsumptionLastMonth = 0;
            updateMonthViewDataSerie();
        }
        updatePlot();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LAYOUT_ID, container, false);
        // Binding must happen here because onViewCreated already uses the bound label and buttons.
        ButterKnife.bind(this, rootView);

        return rootView;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTabs = (TabLayout) view.findViewById(android.R.id.tabs);

        // The pager belongs to the hosting activity; onTouch later uses this reference.
        viewPager = (CustomViewPager) getActivity().findViewById(R.id.view_pager);
        // to disable swipe pager
        viewPager.setSwipeEnabled(false);

        // mPlot must be assigned before averageKWHCostPreferenceUpdated below, which reaches
        // updatePlot.
        mPlot = (XYPlot) view.findViewById(R.id.plot);

        // Setup Y axis
        mPlot.setRangeLowerBoundary(0, BoundaryMode.FIXED);

        mPlot.getLegend().setVisible(true);
        mPlot.getLegend().position(0, HorizontalPositioning.ABSOLUTE_FROM_LEFT, 0, VerticalPositioning.ABSOLUTE_FROM_TOP, Anchor.LEFT_TOP);

        // A null paint suppresses the horizontal grid lines.
        mPlot.getGraph().setRangeGridLinePaint(null);

        // Remove vertical lines
        mPlot.getGraph().setDomainGridLinePaint(null);
        // Touch handling on plot
        mPlot.setOnTouchListener(this);

        // Customize X labels
        XYGraphWidget.LineLabelStyle labelStyle = mPlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM);
        labelStyle.getPaint().setTextAlign(Paint.Align.CENTER);
        labelStyle.setRotation(0f);

        // Default tab is Energy mode
        buttonEnergy.setPaintFlags(buttonEnergy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        buttonEnergy.setOnClickListener(this);
        buttonCost.setOnClickListener(this);


        // preferences must be set before averageKWHCostPreferenceUpdated reads the saved price;
        // the language-based default is used when none is saved.
        preferences = getContext().getSharedPreferences(Constants.PREF_NAME_SMARTCONTROL, Context.MODE_PRIVATE);
        defaultKWHCost = GraphUtils.getDefaultKWHPrice(Locale.getDefault().getLanguage());
        averageKWHCostPreferenceUpdated();


        // Tapping the price label opens a dialog prefilled with the current price; OK saves the
        // new value and refreshes the chart.
        averageKWHCostLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                final EditText editText = new EditText(getActivity());
                editText.setText(String.valueOf(averageKWHCost));
                int inputTypeDecimalFlag = InputType.TYPE_NUMBER_FLAG_DECIMAL;
                editText.setInputType(inputTypeDecimalFlag);
                String currencySymbol = AccountUtils.getCurrency().getSymbol();
                builder.setTitle(getString(R.string.pop_up_average_kwh_cost, currencySymbol));
                builder.setView(editText);
                // Replaces the raw input type with the phone class, so a numeric keypad is shown
                // while the decimal entry set above is overridden.
                editText.setRawInputType(InputType.TYPE_CLASS_PHONE);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Commas are turned into dots so that a value typed as "0,15" parses as
                        // 0.15.
                        float averageKWHCost = Float.parseFloat(editText.getText().toString().replace(',', '.'));

                        // Save average KWH in preferences
                        preferences.edit().putFloat(ConsumptionCurrentFragment.PREF_KEY_DEFAULT_AVERAGE_KWH_COST, averageKWHCost).apply();
                        averageKWHCostPreferenceUpdated();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, null);

                AlertDialog alertDialog = builder.show();

                // getButton is called after show(), because the dialog's buttons exist only once
                // it has been shown.
                Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                editText.addTextChangedListener(new FloatTextWatcher(button));
                // show keyboard automatically
                alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                // Clearing these flags and forcing the soft input visible makes the keyboard open
                // with the dialog.
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                editText.requestFocus();

            }
        });

    }

    /**
     * Returns false so the event is not consumed and still reaches the plot's pan handling, while
     * the pager is allowed to intercept touches again.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        event.getAction();

        // Allow the view pager to intercept touch events.
        viewPager.requestDisallowInterceptTouchEvent(false);

        return false;
    }

    /**
     * Cost is shown with the currency symbol after the number. Energy of 1000 Wh or more is
     * switched to kWh, so 1534 Wh reads as 1.5 kWh, with the separator of the default locale.
     */
    private void updateTotalConsumptionLabel24h(double consumptionToDisplay) {
        String consumption;
        if(isCostMode) {
            String currencySymbol = AccountUtils.getCurrency().getSymbol();

            consumption = format(consumptionToDisplay) + " " + currencySymbol;
            mTotalConsumptionLabel.setText(getString(R.string.format_cost_24h, consumption));

        }
        else {
            String unit = getString(R.string.unit_wh);
            if (consumptionToDisplay >= 1000) {
                consumptionToDisplay /= 1000;
                unit = getString(R.string.unit_kwh);
            }
            consumption = format(consumptionToDisplay) + " " + unit;
            mTotalConsumptionLabel.setText(getString(R.string.format_consumption_24h, consumption));
        }
    }

    /**
     * Same formatting as the 24-hour label, using the 7-day strings.
     */
    private void updateTotalConsumptionLabelLastWeek(double consumptionToDisplay) {
        String consumption;
        if(isCostMode) {
            String currencySymbol = AccountUtils.getCurrency().getSymbol();

            consumption = format(consumptionToDisplay) + " " + currencySymbol;
            mTotalConsumptionLabel.setText(getString(R.string.format_cost_7d, consumption));

        }
        else {
            String unit = getString(R.string.unit_wh);
            if (consumptionToDisplay >= 1000) {
                consumptionToDisplay /= 1000;
                unit = getString(R.string.unit_kwh);
            }
            consumption = format(consumptionToDisplay) + " " + unit;
            mTotalConsumptionLabel.setText(getString(R.string.format_consumption_7d, consumption));
        }
    }

    /**
     * Same formatting as the 24-hour label, using the 30-day strings.
     */
    private void updateTotalConsumptionLabelLastMonth(double consumptionToDisplay) {
        String consumption;
        if(isCostMode) {
            String currencySymbol = AccountUtils.getCurrency().getSymbol();

            consumption = format(consumptionToDisplay) + " " + currencySymbol;
            mTotalConsumptionLabel.setText(getString(R.string.format_cost_30d, consumption));

        }
        else {
            String unit = getString(R.string.unit_wh);
            if (consumptionToDisplay >= 1000) {
                consumptionToDisplay /= 1000;
                unit = getString(R.string.unit_kwh);
            }
            consumption = format(consumptionToDisplay) + " " + unit;
            mTotalConsumptionLabel.setText(getString(R.string.format_consumption_30d, consumption));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceHidden) {
        super.onActivityCreated(savedInstanceHidden);

        // Gives the total label a zero value before any data has arrived.
        updateTotalConsumptionLabel24h(0);
        mPlot.setRangeLabel("");

        // Create a formatter to use for drawing a series using LineAndPointRenderer:
        mSeriesFormat = new LineAndPointFormatter(Color.RED, null, null, null);
        mSeriesFormat.setPointLabelFormatter(new PointLabelFormatter());
        mSeriesFormat.configure(getActivity(), R.xml.plot);

        TabLayout.Tab dayTab = mTabs.newTab();
        dayTab.setTag(ConsumptionHistoryFragment.GraphType.LAST_24H);
        dayTab.setText(R.string.day);

        TabLayout.Tab weekTab = mTabs.newTab();
        weekTab.setTag(ConsumptionHistoryFragment.GraphType.WEEK_VIEW);
        weekTab.setText(R.string.week);

        TabLayout.Tab monthTab = mTabs.newTab();
        monthTab.setTag(ConsumptionHistoryFragment.GraphType.MONTH_VIEW);
        monthTab.setText(R.string.month);

        // The day tab is added as selected before the listener is set, so this initial selection
        // does not go through onTabSelected.
        mTabs.addTab(dayTab, true);
        mTabs.addTab(weekTab, false);
        mTabs.addTab(monthTab, false);

        mTabs.setOnTabSelectedListener(this);

        // Each connected controller is asked for the mesh history and for hourly buckets, with
        // hourly polling armed as a fallback. A controller that is only connected over Wi-Fi is
        // asked for the mesh history alone.
        List<DeviceController> controllers = getControllers();
        for (DeviceController controller : controllers) {
            if(controller.isConnected()) {

                controller.read("power_consumption_history_mesh");
                mHandler.postDelayed(runnableCheckHourlyHistory, MAX_DURATION_TO_RECEIVE_ALL_BUCKETS);
                controller.read("power_consumption_hourly");

                // Reset data for new graph
                totalConsumption24h = 0;
                totalConsumptionLastWeek = 0;
            } else if (controller instanceof BluefiController && ((BluefiController)controller).isWifiConnected()){
                controller.read("power_consumption_history_mesh");
            }
        }

        updatePlot();
    }

    /**
     * Rebuilds the chart for the selected tab. It picks the series, axis label format, visible
     * window, Y scale, title and total label, then redraws.
     */
    private void updatePlot() {

        // Removes the previous tab's series so that only one series is drawn.
        mPlot.clear();

        BarFormatter sf1 = new BarFormatter(Color.WHITE, Color.WHITE);
        sf1.setPointLabelFormatter(new PointLabelFormatter(Color.WHITE));
        sf1.setPointLabeler(consumptionBarLabeler);

        double max = 0;
        NumberFormat domainLabelFormat = null;
        Date d = new Date();
        Calendar today = GregorianCalendar.getInstance();
        today.setTime(d);


        String topTitle = null;
        switch (currentTabSelected) {
            case LAST_24H:

                int todayHour = today.get(Calendar.HOUR_OF_DAY);
                domainLabelFormat = new DayViewDomainFormat(todayHour);
                mPlot.setDomainStep(StepMode.INCREMENT_BY_VAL, 1);
                mPlot.addSeries(hourlySerie, sf1);
                // Shows 7 bars, indices 17 to 23, while the outer limits allow panning back to
                // index 0.
                mPlot.setDomainBoundaries(23 - 6.5, 23.5, BoundaryMode.FIXED);
                mPlot.getOuterLimits().set(-0.5, 23.5, 0, null);
                max = currentDayViewDataMax;
                String startDate = DateUtils.getDayMonthHourOnlyLabel(DateUtils.getDayBefore(d));
                String endDate = DateUtils.getDayMonthHourOnlyLabel(d);
                topTitle = startDate + " " + getString(R.string.to) + " " + endDate;
                updateTotalConsumptionLabel24h(totalConsumption24h);
                break;
            case WEEK_VIEW:
                domainLabelFormat = new WeekViewDomainFormat(today);
                mPlot.setDomainStep(StepMode.INCREMENT_BY_VAL, 1);

                mPlot.addSeries(dailySerie, sf1);
                // Shows indices 3 to 9, the 7 days that are summed. The outer limits equal the
                // window, so this tab cannot pan.
                mPlot.setDomainBoundaries(10 - 7.5, 9.5, BoundaryMode.FIXED);
                mPlot.getOuterLimits().set(10 - 7.5, 9.5, 0, null);

                max = currentWeekViewDataMax;

                startDate = DateUtils.getDayMonthLabel(DateUtils.getDateFrom(d, -7));
                endDate = DateUtils.getDayMonthLabel(d);
                topTitle = startDate + " " + getString(R.string.to) + " " + endDate;
                updateTotalConsumptionLabelLastWeek(totalConsumptionLastWeek);
                break;
            case MONTH_VIEW:
                domainLabelFormat = new MonthViewDomainFormat(today);
                mPlot.setDomainStep(StepMode.INCREMENT_BY_VAL, 1);

                mPlot.addSeries(dailySerieMonthView, sf1);
                // Shows the last 7 of 30 days, indices 23 to 29, with panning allowed back to
                // index 0.
                mPlot.setDomainBoundaries(30 - 7.5, 29.5, BoundaryMode.FIXED);
                mPlot.getOuterLimits().set(-0.5, 29.5, 0, null);

                max = currentMonthViewDataMax;
                startDate = DateUtils.getDayMonthLabel(DateUtils.getDateFrom(d, -30));
                endDate = DateUtils.getDayMonthLabel(d);
                topTitle = startDate + " " + getString(R.string.to) + " " + endDate;

                updateTotalConsumptionLabelLastMonth(totalConsumptionLastMonth);
                break;
        }

        // At least 1, so an empty tab still has a Y range; a week maximum of 2400 becomes 2640.
        mPlot.getInnerLimits().setMaxY(Math.max(1, max * MARGIN_ABOVE_MAX));
        mPlot.getRenderer(BarRenderer.class).setBarGroupWidth(BarRenderer.BarGroupWidthMode.FIXED_GAP, 60);
        mPlot.setUserDomainOrigin(0);
        mPlot.setUserRangeOrigin(0);
        // Horizontal panning only; a new PanZoom is attached on every redraw.
        panZoom = PanZoom.attach(mPlot, PanZoom.Pan.HORIZONTAL, PanZoom.Zoom.NONE, PanZoom.ZoomLimit.MIN_TICKS);

        // Right title
        mPlot.setTitle(topTitle);
        mPlot.getTitle().position(15, HorizontalPositioning.ABSOLUTE_FROM_RIGHT, 20, VerticalPositioning.ABSOLUTE_FROM_TOP, Anchor.RIGHT_TOP);

        // Datetime labels
        mPlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(domainLabelFormat);

        mPlot.redraw();
    }

    /**
     * Labels hourly bar positions with the hour of day. Index 23 is the current hour and lower
     * indices count back from it.
     */
    class DayViewDomainFormat extends NumberFormat {

        int hour_of_day;
        DayViewDomainFormat(int hour_of_day) {
            this.hour_of_day = hour_of_day;
        }
        @Override
        public StringBuffer format(double i, StringBuffer sb, FieldPosition pos) {
            // Java's % keeps the sign, hence the correction below. At 14 h, index 23 gives
            // (14-24+24)%24 = 14, and index 0 gives -9, which becomes 15.
            int hour = (hour_of_day - 24 + (int)i + 1) % 24;

            if (hour < 0)
                hour +=24;
            return new StringBuffer(hour + " h");
        }

        @Override
        public StringBuffer format(long l, StringBuffer sb, FieldPosition pos) {
            throw new UnsupportedOperationException("Not yet implemented.");
        }

        @Override
        public Number parse(String string, ParsePosition position) {
            throw new UnsupportedOperationException("Not yet implemented.");
        }
    }

    /**
     * Labels the 10 week slots with day names; index 9 is today.
     */
    class WeekViewDomainFormat extends NumberFormat {

        Calendar today;
        WeekViewDomainFormat(Calendar today) {
            this.today = today;
        }
        @Override
        public StringBuffer format(double i, StringBuffer sb, FieldPosition pos) {

            // Index 9 gives 0 days ago and index 3 gives 6 days ago. The calendar is cloned so the
            // shared today instance is not shifted.
            int daysAgo = ConsumptionHistoryFragment.DAILY_DATA_SERIE_POINT_COUNT_WEEK_VIEW - (int) i - 1;
            Calendar calendar = (Calendar) today.clone();
            calendar.add(Calendar.DATE, daysAgo * -1);

            String dateLabel = DateUtils.getDayLabel(calendar.getTime());
            return new StringBuffer(dateLabel);
        }

        @Override
        public StringBuffer format(long l, StringBuffer sb, FieldPosition pos) {
            throw new UnsupportedOperationException("Not yet implemented.");
        }

        @Override
        public Number parse(String string, ParsePosition position) {
            throw new UnsupportedOperationException("Not yet implemented.");
        }
    }

    /**
     * Labels the 30 month slots with day and month; index 29 is today and index 0 is 29 days ago.
     */
    class MonthViewDomainFormat extends NumberFormat {

        Calendar today;
        MonthViewDomainFormat(Calendar today) {
            this.today = today;
        }

        @Override
        public StringBuffer format(double i, StringBuffer sb, FieldPosition pos) {

            // Datetime label on the horizontal values axis
            int daysAgo = ConsumptionHistoryFragment.DAILY_DATA_SERIE_POINT_COUNT_MONTH_VIEW - (int)i - 1;
            Calendar calendar = (Calendar) today.clone();
            calendar.add(Calendar.DATE, daysAgo * -1);
            String dateLabel = DateUtils.getDayMonthLabel(calendar.getTime());

            return new StringBuffer(dateLabel);
        }

        @Override
        public StringBuffer format(long l, StringBuffer sb, FieldPosition pos) {
            // Same mapping as the double overload: 30 - (l + 1) days back.
            int daysAgo = ConsumptionHistoryFragment.DAILY_DATA_SERIE_POINT_COUNT_MONTH_VIEW - ((int)l + 1);
            Calendar calendar = (Calendar) today.clone();
            calendar.add(Calendar.DATE, daysAgo * -1);
            String dateLabel = DateUtils.getDayMonthLabel(calendar.getTime());
            return new StringBuffer(dateLabel);
        }

        @Override
        public Number parse(String string, ParsePosition position) {
            throw new UnsupportedOperationException("Not yet implemented.");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops both polls so no read is sent after the view is gone. The maps are cleared so that
        // bucket counting starts again with the next view.
        mHandler.removeCallbacks(runnableCheckHourlyHistory);
        mHandler.removeCallbacks(runnableCheckDailyHistory);
        hourlyDataBucketByIndex.clear();
        dailyDataBucketByIndex.clear();
    }

    // Called when a connection has been established with the plug
    @Override
    public void onConnected(DeviceController controller) {
        // On each new connection the power state is requested, then the mesh history and hourly
        // buckets, with hourly polling armed.
        super.onConnected(controller);
        controller.read("power_state");
        // Checking if hourly and daily historic have been fully received
        controller.read("power_consumption_history_mesh");
        mHandler.postDelayed(runnableCheckHourlyHistory, MAX_DURATION_TO_RECEIVE_ALL_BUCKETS);
        controller.read("power_consumption_hourly");
    }

    void updateCostHistory() {

    }

    @Override
    public void onRead(DeviceController controller, String property, Object... values) {
        super.onRead(controller, property, values);

        // Devices that list the "power_consumption" property use the whole-list format. All others
        // send 4-value buckets or the nested mesh array.
        if(controller.getDevice().getProperties().contains("power_consumption")) {

            // Legacy properties management

            if("power_consumption_hourly".equals(property)) {
                // A legacy reply is complete, so polling stops and the full list is loaded from
                // the controller's cached values.
                mHandler.removeCallbacks(runnableCheckHourlyHistory);
                updateHourlyConsumptionsSeriesLegacy();
                updateHourlyData();
                updatePlot();
            }
            else if ("power_consumption_daily".equals(property)) {
                // The daily legacy loader puts todayConsumptionLegacy into the last slot, a value
                // computed by the hourly legacy loader.
                mHandler.removeCallbacks(runnableCheckDailyHistory);
                updateDailyConsumptionsSeriesLegacy();
                updateWeekViewDataSerie();
                updateMonthViewDataSerie();
                updatePlot();
            }

        } else {
            if("power_consumption_hourly".equals(property)) {
                // values[0] is the bucket array: index first, then its values.
                int[] arrResult = (int[]) values[0];

                int index = arrResult[0];
                updateHourlyDataFromRawValues(arrResult);

                // Update GUI
                updateHourlyData();
                updatePlot();

                // The bucket is recorded after drawing; once 6 distinct indices are present,
                // hourly polling stops.
                hourlyDataBucketByIndex.put(index, arrResult);
                if (hourlyDataBucketByIndex.size() == BUCKET_COUNT_FOR_HOURLY_DATA) {
                    mHandler.removeCallbacks(runnableCheckHourlyHistory);
                }
            }
            else if ("power_consumption_daily".equals(property)) {

                int[] arrResult = ((int[])values[0]);
                int index = arrResult[0];
                updateDailyDataFromRawValues(arrResult);

                // Update GUI
                updateWeekViewDataSerie();
                updateMonthViewDataSerie();

                updatePlot();

                // Once 8 distinct daily bucket indices are present, daily polling stops.
                dailyDataBucketByIndex.put(index, arrResult);
                if (dailyDataBucketByIndex.size() == BUCKET_COUNT_FOR_DAILY_DATA) {
                    mHandler.removeCallbacks(runnableCheckDailyHistory);
                }
            }
            else if("power_consumption_history_mesh".equals(property)) {
                // Each inner array is one daily point. Both levels are walked from their last
                // element backward, so the newest values fill the highest indices.
                JSONArray jsonArray = ((JSONArray)values[0]);

                int[] hourlyData = new int[24];

                int hourlyIndex = HOURLY_DATA_SERIE_POINT_COUNT - 1;
                int weekIndex = DAILY_DATA_SERIE_POINT_COUNT_WEEK_VIEW - 1;
                int monthIndex = DAILY_DATA_SERIE_POINT_COUNT_MONTH_VIEW - 1;

                float currentDayConsumption = 0;
                for (int i = jsonArray.length() - 1 ; i > -1 ; i--) {
                    try {
                        JSONArray temp = jsonArray.getJSONArray(i);

                        for (int j = temp.length() - 1 ; j > -1 ; j--) {
                            int anInt = temp.getInt(j);

                            // The first 24 values met, newest first, fill hourly indices 23 down
                            // to 0. An inner array ending in 35, 20 puts 2.0 at index 23 and 3.5
                            // at index 22.
                            if (hourlyIndex > -1) {
                                // Update hourly serie data
                                hourlyData[hourlyIndex] = anInt;
                                // Hourly points are divided by 10, and so are the daily sums
                                // below.
                                consumptionHourlyData.set(hourlyIndex, anInt / 10f);
                                hourlyIndex--;
                            }

                            // Every value of the inner array adds to that array's sum, including
                            // values past the first 24.
                            currentDayConsumption += anInt / 10f;

                        }

                        // Updating daily series
                        if (weekIndex > -1) {
                            dailyDataWeekView.set(weekIndex, currentDayConsumption);
                            weekIndex--;
                        }
                        if (monthIndex > -1) {
                            dailyDataMonthView.set(monthIndex, currentDayConsumption);
                            monthIndex--;
                        }

                        currentDayConsumption = 0;

                    } catch (JSONException e) {
                        // A malformed element is logged and the walk goes on with the next outer
                        // element.
                        e.printStackTrace();
                    }
                }

                // All three tabs are rebuilt, because this one reply feeds the hourly, week and
                // month lists.
                updateHourlyData();
                updateWeekViewDataSerie();
                updateMonthViewDataSerie();
                updatePlot();
            }
        }
    }

    @Override
    public void onMtuChanged(int mtu, int status) {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Each raw value is divided by 10 and placed at size - (4 * bucketIndex + i). Bucket 0 fills
     * indices 23 to 20, and bucket 5's fourth value lands at index 0.
     */
    private void updateHourlyDataFromRawValues(int[] arrResult) {
        int bucketIndex = arrResult[0];
        for (int i = 1; i < arrResult.length; i++) {
            float yValue = ((float)arrResult[i]) / 10;
            int amountOfValuesToSkip = hourlySerie.size() - (BUCKET_SIZE * bucketIndex + i);
            consumptionHourlyData.set(amountOfValuesToSkip, yValue);
        }
    }

    /**
     * Recomputes the 24-hour total and copies the values into the series. Null entries are skipped
     * and non-positive values become null, so no bar or label is drawn for them.
     */
    private void updateHourlyData() {
        totalConsumption24h = 0;
        for (int i = 0 ; i < consumptionHourlyData.size() ; i++ ) {
            Number y = consumptionHourlyData.get(i);
            if (y != null) {
                float valueToDisplay = y.floatValue();

                if(isCostMode) {
                    // Wh times price per Wh: 250 Wh at 0.20 per kWh gives 0.05.
                    valueToDisplay = valueToDisplay * (averageKWHCost/1000);
                }

                totalConsumption24h += valueToDisplay;

                if (valueToDisplay > currentDayViewDataMax) {
                    currentDayViewDataMax = valueToDisplay;
                }

                if(valueToDisplay > 0)
                    hourlySerie.setY(valueToDisplay, i);
                else
                    hourlySerie.setY(null, i);
            }
        }
    }

    /**
     * Raw daily values are doubled, then placed from the newest slot backward in both lists, as in
     * the hourly bucket mapping.
     */
    private void updateDailyDataFromRawValues(int[] arrResult) {
        // First value is the bucket index, followed by the bucket values
        int bucketIndex = arrResult[0];
        for (int i = 1 ; i < arrResult.length ; i++) {
            float yValue = ((float) arrResult[i]) * 2;
            // Week slot = 10 - (4 * bucketIndex + i); only positive slots are written, so buckets
            // never fill week index 0.
            int amountOfValuesToSkip = dailySerie.size() - (BUCKET_SIZE * bucketIndex + i);
            if(amountOfValuesToSkip > 0)
                dailyDataWeekView.set(amountOfValuesToSkip, yValue);

            // Month slot = 30 - (4 * bucketIndex + i), keeping slot 0. Bucket 7's third and fourth
            // values give -1 and -2 and are dropped.
            int amountOfValuesToSkipMonthly = dailySerieMonthView.size() - (BUCKET_SIZE * bucketIndex + i);
            if(amountOfValuesToSkipMonthly >= 0)
                dailyDataMonthView.set(amountOfValuesToSkipMonthly, yValue);

        }
    }

    /**
     * Only the last 7 of the 10 week slots, indices 3 to 9, are summed and copied, matching the
     * visible window in updatePlot. Indices 0 to 2 of the series are left as they were.
     */
    private void updateWeekViewDataSerie() {
        dailyDataLoaded = true;
        totalConsumptionLastWeek = 0;

        int cursor = 0;
        if (dailyDataWeekView.size() > 7) {
            cursor = dailyDataWeekView.size() - 7 ;
        } else {
            cursor = 0;
        }
        for (int i = cursor;  i < dailyDataWeekView.size() ; i++ ) {
            Number y = dailyDataWeekView.get(i);
            if (y != null) {
                float valueToDisplay = y.floatValue();

                if(isCostMode) {
                    valueToDisplay = valueToDisplay * (averageKWHCost/1000);
                }
                totalConsumptionLastWeek += valueToDisplay;

                if(valueToDisplay > currentWeekViewDataMax) {
                    currentWeekViewDataMax = valueToDisplay;
                }
                if(valueToDisplay > 0)
                    dailySerie.setY(valueToDisplay, i);
                else
                    dailySerie.setY(null, i);
            }
        }
    }

    /**
     * Same conversion as the week view, for the month list.
     */
    private void updateMonthViewDataSerie() {
        monthViewDataLoaded = true;
        totalConsumptionLastMonth = 0;

        // All 30 positions count toward the total and are redrawn.
        for (int i = 0;  i < dailyDataMonthView.size() ; i++ ) {
            Number y = dailyDataMonthView.get(i);
            if (y != null) {
                float valueToDisplay = y.floatValue();

                if(isCostMode) {
                    valueToDisplay = valueToDisplay * (averageKWHCost/1000);
                }

                totalConsumptionLastMonth += valueToDisplay;

                if(valueToDisplay > currentMonthViewDataMax) {
                    currentMonthViewDataMax = valueToDisplay;
                }
                if(valueToDisplay > 0)
                    dailySerieMonthView.setY(valueToDisplay, i);
                else
                    dailySerieMonthView.setY(null, i);
            }
        }
    }

    // User touches a tab
    @Override
    public void onTabSelected(TabLayout.Tab tab) {

        // Tabs carry GraphType tags, so identity comparison with == is enough.
        if (tab.getTag() == ConsumptionHistoryFragment.GraphType.LAST_24H) {
            currentTabSelected = ConsumptionHistoryFragment.GraphType.LAST_24H;
            updateCurrentTab();
        } else if(tab.getTag() == ConsumptionHistoryFragment.GraphType.WEEK_VIEW) {
            currentTabSelected = ConsumptionHistoryFragment.GraphType.WEEK_VIEW;
            // If daily data has not been loaded, it is requested from every controller with
            // polling armed. The tab is then drawn when the reply reaches onRead.
            if(dailyDataLoaded) {
                updateCurrentTab();
            } else {
                for (DeviceController controller : getControllers()) {
                    mHandler.postDelayed(runnableCheckDailyHistory, MAX_DURATION_TO_RECEIVE_ALL_BUCKETS);
                    controller.read("power_consumption_daily");

                }
            }
        } else if(tab.getTag() == ConsumptionHistoryFragment.GraphType.MONTH_VIEW) {
            currentTabSelected = ConsumptionHistoryFragment.GraphType.MONTH_VIEW;
            // The month tab checks the same flag as the week tab, because one daily reply fills
            // both lists.
            if(dailyDataLoaded) {
                updateCurrentTab();
            } else {
                for (DeviceController controller : getControllers()) {
                    mHandler.postDelayed(runnableCheckDailyHistory, MAX_DURATION_TO_RECEIVE_ALL_BUCKETS);
                    controller.read("power_consumption_daily");
                }
            }
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Sends the read to every controller, connected or not.
     */
    private void read(String property) {
        List<DeviceController> controllers = getControllers();
        for (DeviceController controller : controllers){
            controller.read(property);
        }
    }

    /**
     * Positive values below 0.1 get two decimals and all others one: 0.046 gives 0.05 and 12.34
     * gives 12.3, in the default locale.
     */
    private static String format(double consumption) {
        // Show two decimals for very small positive values
        return consumption > 0 && consumption < 0.1 ? format(consumption, 2) : format(consumption, 1);
    }

    /**
     * A new NumberFormat per call; fixing both the minimum and maximum fraction digits pads 3 to
     * 3.0 at one digit.
     */
    private static String format(double consumption, int digitCount) {
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMinimumFractionDigits(digitCount);
        numberFormat.setMaximumFractionDigits(digitCount);
        return numberFormat.format(consumption);
    }

    @Override
    public boolean onNavigationItemSelected(int i, long l) {
        // Reports the navigation event as handled without acting on it.
        return true;
    }

    /**
     * Tab tags and the current tab selector shared by updateCurrentTab and updatePlot.
     */
    private enum GraphType{
        LAST_24H,
        WEEK_VIEW,
        MONTH_VIEW
    }

    /**
     * Today's total from the legacy hourly list. Each call recomputes it from zero, summing over
     * every controller, and the daily legacy loader puts it in the newest day slot.
     */
    float todayConsumptionLegacy = 0;
    private void updateHourlyConsumptionsSeriesLegacy() {
        Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

        int todayHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        todayConsumptionLegacy = 0;
        List<DeviceController> controllers = getControllers();
        int cursor = 0;
        // At 14 h this is 10, so list indices 10 and up count toward today; with a 24-entry list
        // that covers 14 values.
        int cursorStartForToday = 24 - todayHour;
        for (DeviceController controller : controllers){
            // Get last 24 points
            Object[] values = controller.getValues("power_consumption_hourly");
            if (values == null)
                continue;

            List<Integer> hourlyConsumptions = DeviceController.cast(values[0]);
            if(hourlyConsumptions != null) {
                // Copies the last 23 entries into positions 0 to 22; with 24 entries the cursor is
                // 1. Position 23 keeps its previous value, and unlike the bucket path the values
                // are not divided by 10.
                cursor = hourlyConsumptions.size() - HOURLY_DATA_SERIE_POINT_COUNT + 1;
                int j = 0;
                for (int index = 0; index<hourlyConsumptions.size(); index++) {
                    Integer item = hourlyConsumptions.get(index);
                    if(index >= cursor) {
                        consumptionHourlyData.set(j, item.floatValue());
                        j++;
                    }
                    if(index >= cursorStartForToday) {
                        todayConsumptionLegacy += item.floatValue();
                    }


                }
            }
        }
    }

    // Loads daily data legacy version
    private void updateDailyConsumptionsSeriesLegacy() {


        List<DeviceController> controllers = getControllers();
        for (DeviceController controller : controllers){
            Object[] values = controller.getValues("power_consumption_daily");
            if(values != null) {
                List<Integer> temp = DeviceController.cast(values[0]);

                if (temp != null) {
                    // With 30 entries the week cursor is 21, so entries 21 to 29 fill slots 0 to 8
                    // and today's value goes into slot 9. The month list likewise takes 29 entries
                    // plus today's value in slot 29.
                    int cursorWeek = temp.size() - DAILY_DATA_SERIE_POINT_COUNT_WEEK_VIEW + 1;
                    int cursorMonth = temp.size() - DAILY_DATA_SERIE_POINT_COUNT_MONTH_VIEW + 1;
                    int j = 0;
                    int k = 0;
                    for (int index = 0; index < temp.size(); index++) {
                        Integer item = temp.get(index);
                        if (index >= cursorWeek) {
                            dailyDataWeekView.set(j, item.floatValue());
                            j++;
                        }
                        if (index >= cursorMonth) {
                            dailyDataMonthView.set(k, item.floatValue());
                            k++;
                        }


                    }

                    // Setting current day consumption
                    dailyDataWeekView.set(j, todayConsumptionLegacy);
                    dailyDataMonthView.set(k, todayConsumptionLegacy);


                }
            }
        }
    }

    /**
     * Reloads the saved price, or the language default when none is stored, shows it on the label,
     * and rebuilds the current tab with it.
     */
    public void averageKWHCostPreferenceUpdated() {
        String currencySymbol = AccountUtils.getCurrency().getSymbol();

        averageKWHCost = preferences.getFloat(ConsumptionCurrentFragment.PREF_KEY_DEFAULT_AVERAGE_KWH_COST , defaultKWHCost);
        averageKWHCostLabel.setText(currencySymbol + averageKWHCost + " / " + getString(R.string.unit_kwh));

        updateCurrentTab();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isVisible() is also required because the label and preferences exist only once the view
        // has been created. The price is reloaded each time the page becomes visible, picking up
        // changes saved under the shared key.
        if(isVisible() && isVisibleToUser) {
            averageKWHCostPreferenceUpdated();
        }
    }
}
