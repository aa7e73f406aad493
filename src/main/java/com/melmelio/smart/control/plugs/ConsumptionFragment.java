/*
 * Displays plug power state, live consumption and consumption history from property reads sent to
 * the controllers returned by getControllers(). Reads are requested at start-up for connected
 * controllers and again in onConnected, and onRead routes each reply: power_state sets the button
 * drawable level, and power_consumption sums the cached values into a log-scaled bar and restarts
 * a 5-second poll through mHandler. The hourly or daily histories are summed across controllers
 * and plotted for the selected tab. Tapping the button flips the level and writes the new state to
 * each controller, while the inner NumberFormat classes turn point indexes into time labels
 * counted back from now.
 */
package com.melmelio.smart.control.plugs;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import androidx.appcompat.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.melmelio.core.DeviceController;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Shows the power state, the instant consumption and the consumption history
 * of the controlled plugs.
 */
public class ConsumptionFragment extends DeviceControlFragment implements
		ActionBar.OnNavigationListener, TabLayout.OnTabSelectedListener, View.OnClickListener {

	// refresh delay of the instant consumption, 5 seconds
	private static final int DELAY = 5000;
	/**
	 * Shared label patterns, hour of day followed by a literal h and day/month with a slash, used
	 * by the hourly and monthly domain formats below.
	 */
	private static SimpleDateFormat sHourFormat = new SimpleDateFormat(
			"HH'h'", Locale.getDefault());
	private static SimpleDateFormat sMonthFormat = new SimpleDateFormat(
			"dd'/'MM", Locale.getDefault());

	private TabLayout mTabs;
	// A label of a consumption string
	private TextView mTotalConsumptionLabel;
	// A label of a current consumption
	private TextView mInstantConsumptionLabel;

	// a bar that shows the current consumption on a logarithmic scale
	private SeekBar mInstantConsumptionBar;

	/**
	 * mSeries keeps the series currently on the plot so updateGraph can remove it before adding
	 * the next one; mSeriesFormat is built once in onActivityCreated and reused for every series.
	 */
	private XYPlot mPlot;
	private XYSeries mSeries;
	private LineAndPointFormatter mSeriesFormat;

	private FloatingActionButton mPowerState;
	/**
	 * Holds the bottom-axis label format last chosen by updateDomain; it is replaced on each graph
	 * update.
	 */
	NumberFormat domainFormat = null;

	private final Handler mHandler = new Handler();
	/**
	 * Each run requests a fresh power_consumption read and schedules itself again; updateSeekBar
	 * cancels and reposts it, so every reply restarts the 5-second timer instead of starting a
	 * second loop.
	 */
	private final Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			read("power_consumption");
			mHandler.postDelayed(this, DELAY);
		}
	};
	/**
	 * Inflates the consumption layout.
	 * */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.fragment_consumption, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mTabs = (TabLayout) view.findViewById(android.R.id.tabs);
		mTotalConsumptionLabel = (TextView) view
				.findViewById(R.id.total_consumption_label);
		mInstantConsumptionLabel = (TextView) view
				.findViewById(R.id.instant_consumption_label);
		mInstantConsumptionBar = (SeekBar) view
				.findViewById(R.id.instant_consumption_bar);
		mPlot = (XYPlot) view.findViewById(R.id.plot);
		mPowerState = (FloatingActionButton) view.findViewById(R.id.power_state);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Returning true for every touch consumes the events, so the bar only displays progress
		// and cannot be dragged.
		mInstantConsumptionBar.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// Both labels show zero until the first reads arrive.
		mTotalConsumptionLabel
				.setText(getString(R.string.format_consumption_24h,
						getString(R.string.format_wh, format(0.0))));
		mInstantConsumptionLabel.setText(getString(R.string.format_consumption,
				format(0.0)));

		// Left-axis labels are cast to int, which truncates, so 12.8 is shown as 12.
		mPlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT)
				.setFormat(new NumberFormat() {
					public StringBuffer format(double value,
							StringBuffer buffer, FieldPosition field) {
						buffer.append((int) value);
						return buffer;
					}

					public StringBuffer format(long value, StringBuffer buffer,
							FieldPosition field) {
						throw new UnsupportedOperationException();
					}

					public Number parse(String string, ParsePosition position) {
						throw new UnsupportedOperationException();
					}
				});
		mSeriesFormat = new LineAndPointFormatter();
		mSeriesFormat.setPointLabelFormatter(new PointLabelFormatter());
		// Line and point styling for the series comes from the plot XML resource.
		mSeriesFormat.configure(getActivity(), R.xml.plot);
		mPlot.getLegend().setVisible(false);
		mPlot.setRangeLabel(getString(R.string.watts));

		// The day tab starts selected, so position 0 decides the first graph drawn.
		mTabs.addTab(mTabs.newTab().setText(R.string.day), true);
		mTabs.addTab(mTabs.newTab().setText(R.string.week), false);
		mTabs.addTab(mTabs.newTab().setText(R.string.month), false);
		mTabs.setOnTabSelectedListener(this);

		mPowerState.setOnClickListener(this);

		// Only controllers that are already connected are read here; the others receive the same
		// four reads from onConnected once they connect.
		for (DeviceController controller : getControllers()) {
			if (controller.isConnected()) {
				controller.read("power_state");
				controller.read("power_consumption");
				controller.read("power_consumption_hourly");
				controller.read("power_consumption_daily");
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the polling loop so no more reads are posted after the views are gone.
		mHandler.removeCallbacks(mRunnable);
	}

	/*
	 * Will call whenever a peripheral is connected
	 * @see com.melmelio.smart.control.DeviceControlFragment#onConnected(com.melmelio.core.DeviceController)
	 */
	@Override
	public void onConnected(DeviceController controller) {
		super.onConnected(controller);
		controller.read("power_state");
		controller.read("power_consumption");
		controller.read("power_consumption_hourly");
		controller.read("power_consumption_daily");
	}

	/**
	 * Updates the power state, the consumption bar or the graph
	 * depending on the property that was read.
	 * */
	@Override
	public void onRead(DeviceController controller, String characteristic,
			Object... values) {
		super.onRead(controller, characteristic, values);
		if ("power_state".equals(characteristic)) {
			// The first value is unboxed as an Integer; 1 turns the button on and any other value
			// turns it off.
			int state = (Integer) values[0];
			setLevel(state);
		} else if ("power_consumption".equals(characteristic)) {
			// The reply values are not used directly; updateSeekBar reads the cached values of
			// every controller, so the bar shows their sum.
			updateSeekBar();
		} else if ("power_consumption_hourly".equals(characteristic)) {
			// Both history characteristics redraw the selected tab, which pulls whichever history
			// that tab needs.
			updateGraph(mTabs.getSelectedTabPosition());
		} else if ("power_consumption_daily".equals(characteristic)) {
			updateGraph(mTabs.getSelectedTabPosition());
		}
	}

	/**
	 * The navigation item is ignored; the graph is redrawn for the current tab.
	 */
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		updateGraph(mTabs.getSelectedTabPosition());
		return true;
	}

	public void onTabSelected(TabLayout.Tab tab) {
		updateGraph(mTabs.getSelectedTabPosition());
	}

	/**
	 * The position comes from the tab that is selected now, so after a switch the graph is drawn
	 * for the new tab.
	 */
	public void onTabUnselected(TabLayout.Tab tab) {
		updateGraph(mTabs.getSelectedTabPosition());
	}

	public void onTabReselected(TabLayout.Tab tab) {
		updateGraph(mTabs.getSelectedTabPosition());
	}

	public void onClick(View v) {
		// The drawable level is the displayed state: a level above 0 (on) leads to writing 0,
		// otherwise 1. The button changes before any write is sent.
		int state = mPowerState.getDrawable().getLevel() > 0 ? 0 : 1;
		setLevel(state);
		for (DeviceController controller : getControllers()) {
			controller.write("power_state", state);
		}
	}

	/**
	 * setLevel() will be called when the value changes
	 * mPowerState.getDrawable().setLevel(1) is [ON]
	 * mPowerState.getDrawable().setLevel(0) is [OFF]
	 * @param state
	 */
	private void setLevel(int state) {
		if(state == 1){
			mPowerState.getDrawable().setLevel(1);
		}
		else{
			mPowerState.getDrawable().setLevel(0);
		}
	}

	private void read(String characteristic) {
		for (DeviceController controller : getControllers()) {
			controller.read(characteristic);
		}
	}

	/**
	 * This compute the value of the progress,
	 * the value depends on the value of current electricity
	 */
	private void updateSeekBar() {
		// Cancelling the pending run first keeps only one delayed read outstanding.
		mHandler.removeCallbacks(mRunnable);
		double consumption = 0.0;
		for (DeviceController controller : getControllers()) {
			Object[] values = controller.getValues("power_consumption");
			if (values != null) {
				// Controllers without a cached value are skipped; each of the others adds its
				// first value.
				consumption += (Integer) values[0];
			}
		}
		// The sum is divided by 1000 before display, e.g. readings of 1500 and 2500 give 4.0.
		consumption = consumption / 1000;
		// Adding 1 keeps the logarithm's argument at 1 or more, so zero consumption gives progress
		// 1.
		mInstantConsumptionBar.setProgress(getProgress(consumption + 1));
		mInstantConsumptionLabel
				.setText(getString(R.string.format_consumption,
						format(consumption)));
		mHandler.postDelayed(mRunnable, DELAY);
	}

	/**
	 * Draws the consumption graph and sets mTotalConsumptionLabel
	 * to the total in Wh or kWh for the selected period:
	 * position = 0 => day
	 * position = 1 => week
	 * position = 2 => month
	 * 
	 * @param position
	 */
	private void updateGraph(int position) {
		// Null means no controller had this history cached, and nothing is redrawn.
		List<Integer> totalConsumptions = getTotalConsumptions(position);
		if (totalConsumptions != null) {
			updateDomain(position, totalConsumptions.size());
			double maxConsumption = 0.0;
			double totalConsumption = 0.0;
			for (int i = 0; i < totalConsumptions.size(); i++) {
				// Each element is replaced in place. The raw value goes into the total, and the
				// plotted value is divided by 24 with integer division for week and month, e.g. a
				// 2400 Wh day plots as 100 while the total keeps 2400. The day tab plots values
				// unchanged.
				int consumption = totalConsumptions.remove(i);
				totalConsumption += consumption;
				consumption = consumption / (position == 0 ? 1 : 24);
				totalConsumptions.add(i, consumption);
				maxConsumption = Math.max(maxConsumption, consumption);
			}
			// The peak is rounded up to a fixed scale of 10, 100, 1000 or 4000, e.g. a peak of 250
			// gives a range of 0 to 1000 with a step of 200.
			if (maxConsumption < 10.0) {
				maxConsumption = 10.0;
			} else if (maxConsumption < 100.0) {
				maxConsumption = 100.0;
			} else if (maxConsumption < 1000.0) {
				maxConsumption = 1000.0;
			} else {
				maxConsumption = 4000.0;
			}
			mPlot.setRangeBoundaries(0, BoundaryMode.FIXED, maxConsumption,
					BoundaryMode.FIXED);
			mPlot.setRangeStep(StepMode.INCREMENT_BY_VAL, maxConsumption / 5.0);

			// The previous series is removed so that each update does not add another line on top
			// of the old one.
			if (mSeries != null) {
				mPlot.removeSeries(mSeries);
			}

			// With Y_VALS_ONLY the x value is the list index, which the domain formats turn into
			// dates.
			mSeries = new SimpleXYSeries(totalConsumptions,
					SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, null);
			mPlot.addSeries(mSeries, mSeriesFormat);
			mPlot.redraw();

			String unit;
			// Totals above 1000 Wh are shown in kWh, e.g. 2500 becomes 2.5 with the kWh format.
			if (totalConsumption > 1000.0) {
				unit = getString(R.string.format_kwh,
						format(totalConsumption / 1000.0));
			} else {
				unit = getString(R.string.format_wh, format(totalConsumption));
			}
			if (position == 0) {
				mTotalConsumptionLabel.setText(getString(
						R.string.format_consumption_24h, unit));
			} else if (position == 1) {
				mTotalConsumptionLabel.setText(getString(
						R.string.format_consumption_7d, unit));
			} else if (position == 2) {
				mTotalConsumptionLabel.setText(getString(
						R.string.format_consumption_30d, unit));
			}

			// The inner maximum Y matches the fixed range boundary set above.
			mPlot.getInnerLimits().setMaxY(maxConsumption);
		}
	}

	/**
	 * Set 3 different types of labels for mPlot.setDomainStep
	 * 3 different domainFormat will by created:
	 * domainFormat = new HourlyDomainFormat(size) =position = 0
	 * domainFormat = new DailyDomainFormat(size)=position = 1
	 * domainFormat = new MonthlyDomainFormat(size)=position is not 0 or 1
	 * 
	 * @param position
	 * 		0 - Hourly graph
	 * 		1 - Daily graph
	 * 		else - Monthly graph
	 * 
	 * @param size
	 * 		Graph size
	 */
	private void updateDomain(int position, int size) {
		// Domain ticks fall every 3 points on the day tab, every point on the week tab and every 5
		// points on the month tab.
		if (position == 0) {
			mPlot.setDomainStep(StepMode.INCREMENT_BY_VAL, 3.0);
			domainFormat = new HourlyDomainFormat(size);
		} else if (position == 1) {
			mPlot.setDomainStep(StepMode.INCREMENT_BY_VAL, 1.0);
			domainFormat = new DailyDomainFormat(size);
		} else {
			mPlot.setDomainStep(StepMode.INCREMENT_BY_VAL, 5.0);
			domainFormat = new MonthlyDomainFormat(size);
		}
		mPlot.getGraph()
				.getLineLabelStyle(XYGraphWidget.Edge.BOTTOM)
				.setFormat(domainFormat);
		// The label paints of both axes are set to white on every update.
		mPlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).getPaint()
				.setColor(Color.WHITE);
		mPlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM)
				.getPaint().setColor(Color.WHITE);
	}

	/**
	 * Sums the consumptions of all controllers for the selected period:
	 * hourly values for the day, the last 7 daily values for the week
	 * and all daily values for the month.
	 * 
	 * @param position - of graphic tabs mode (day/week/month)
	 * @return the summed consumptions, or null if none was read
	 */
	private List<Integer> getTotalConsumptions(int position) {
		List<Integer> totalConsumptions = null;
		String characteristic;
		boolean rollback;
		// Week and month both read the daily history; rollback makes the week keep only the last
		// seven entries.
		if (position == 0) {
			characteristic = "power_consumption_hourly";
			rollback = false;
		} else if (position == 1) {
			characteristic = "power_consumption_daily";
			rollback = true;
		} else {
			characteristic = "power_consumption_daily";
			rollback = false;
		}
		for (DeviceController controller : getControllers()) {
			Object[] values = controller.getValues(characteristic);
			if (values != null) {
				List<Integer> consumptions = DeviceController
						.<Integer>cast(values[0]);
				if (consumptions != null) {
					if (rollback) {
						// subList is a view over the last seven entries; the first controller's
						// list is copied into a new ArrayList, so the later edits to the totals do
						// not change controller data.
						consumptions = consumptions.subList(
								consumptions.size() - 7, consumptions.size());
					}
					if (totalConsumptions == null) {
						totalConsumptions = new ArrayList<Integer>(consumptions);
					} else {
						// Later controllers are added index by index over their own length, onto
						// the totals built from the first controller.
						for (int i = 0; i < consumptions.size(); i++) {
							int consumption = totalConsumptions.get(i);
							totalConsumptions.set(i,
									consumption + consumptions.get(i));
						}
					}
				}
			}
		}
		return totalConsumptions;
	}

	/**
	 * Formats a consumption with exactly one fraction digit.
	 * */
	private static String format(double consumption) {
		// getInstance uses the default locale, so the separator follows the device, e.g. 4.0 may
		// appear as 4,0.
		NumberFormat formatter = NumberFormat.getInstance();
		formatter.setMinimumFractionDigits(1);
		formatter.setMaximumFractionDigits(1);
		return formatter.format(consumption);
	}

	/**
	 * Maps a consumption between 1 and 4000 onto a logarithmic
	 * progress scale, never below 0.
	 * */
	private static int getProgress(double consumption) {
		// Log mapping: scale is ln(4000)/3999, so 1 maps to 1, 4000 maps to 4000 and about 63 (the
		// square root of 4000) maps to 2000.
		double minp = 1.0;
		double maxp = 4000.0;
		double minv = Math.log(1.0);
		double maxv = Math.log(4000.0);

		// calculate adjustment factor
		double scale = (maxv - minv) / (maxp - minp);
		double posValue = minp + (Math.log(consumption) - minv) / scale;
		int progress = (int) posValue;
		// Inputs below 1 have a negative logarithm and are clamped to 0.
		return Math.max(0, progress);
	}

	/**
	 * The point index is turned into an hour offset from now: index size-1 is the current hour,
	 * e.g. with size 24, value 21 gives offset -2. roll changes only the hour field without
	 * carrying into the date, and only the hour is printed.
	 */
	class HourlyDomainFormat extends NumberFormat {
		int size;

		HourlyDomainFormat(int size) {
			this.size = size;
		}

		public StringBuffer format(double value, StringBuffer buffer,
				FieldPosition field) {
			Calendar calendar = Calendar.getInstance();
			int i = (int) value - size + 1;
			calendar.roll(Calendar.HOUR_OF_DAY, i);
			buffer.append(sHourFormat.format(new Date(calendar.getTimeInMillis())));
			return buffer;
		}

		/**
		 * Only the double overload produces a label; this overload and parse throw.
		 */
		public StringBuffer format(long value, StringBuffer buffer,
				FieldPosition field) {
			throw new UnsupportedOperationException("Not yet implemented.");
		}

		public Number parse(String string, ParsePosition position) {
			throw new UnsupportedOperationException("Not yet implemented.");
		}
	}

	/**
	 * add moves the date by whole days and carries across month and year, so index size-1 is
	 * today, e.g. with size 7, value 0 is six days ago. The label is the short weekday name in the
	 * default locale.
	 */
	class DailyDomainFormat extends NumberFormat {
		int size;

		DailyDomainFormat(int size) {
			this.size = size;
		}

		/**
		 * Labels each point with the short name of its day of the week.
		 */
		public StringBuffer format(double value, StringBuffer buffer,
				FieldPosition field) {
			Calendar calendar = Calendar.getInstance();
			int i = (int) value - size + 1;
			calendar.add(Calendar.DAY_OF_YEAR, i);
			buffer.append(calendar.getDisplayName(Calendar.DAY_OF_WEEK,
					Calendar.SHORT, Locale.getDefault()));
			return buffer;
		}

		public StringBuffer format(long value, StringBuffer buffer, FieldPosition field) {
			throw new UnsupportedOperationException();
		}

		public Number parse(String string, ParsePosition position) {
			throw new UnsupportedOperationException("Not yet implemented.");
		}
	}

	/**
	 * Same backward offset from the last index, rolled on day of year and printed as day/month.
	 */
	class MonthlyDomainFormat extends NumberFormat {
		int size;

		MonthlyDomainFormat(int size) {
			this.size = size;
		}

		public StringBuffer format(double value, StringBuffer buffer,
				FieldPosition field) {
			Calendar calendar = Calendar.getInstance();
			int i = (int) value - size + 1;
			calendar.roll(Calendar.DAY_OF_YEAR, i);
			buffer.append(sMonthFormat.format(new Date(calendar
					.getTimeInMillis())));
			return buffer;
		}

		public StringBuffer format(long value, StringBuffer buffer,
				FieldPosition field) {
			throw new UnsupportedOperationException();
		}

		public Number parse(String string, ParsePosition position) {
			throw new UnsupportedOperationException("Not yet implemented.");
		}
	}
}
