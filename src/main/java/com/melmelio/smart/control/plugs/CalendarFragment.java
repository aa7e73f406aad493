/*
 * Shows a plug's schedule list and keeps it in step with the device. setAdapter fills the adapter
 * with seven placeholder PlugSchedule rows, onActivityCreated attaches that adapter to the
 * RecyclerView, and device reads replace rows as data arrives. When a controller connects, a
 * java.util.Timer posts mReadRunnable through mHandler every 400 ms, asking the first controller
 * for "timer" until the first "timer" reply sets mReadTimer; the next tick after that cancels the
 * timer. Clicks open SchedulePlugDialogFragment, toggles write the item back to the device, and
 * the dialog callbacks update rows in place.
 */
package com.melmelio.smart.control.plugs;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.DeviceController;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.model.schedules.PlugSchedule;
import com.melmelio.core.model.schedules.ScheduleTimer;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.adapters.CalendarPlugAdapter;
import com.melmelio.smart.control.lights.TimerDialogFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Timer;
import java.util.TimerTask;

public class CalendarFragment extends DeviceControlFragment implements CalendarPlugAdapter.OnScheduleClickListener,OnSchedulerChangeListener, TimerDialogFragment.OnTimerChangeListener {

    public static int LAYOUT_ID = R.layout.fragment_calendar_plug;

    private RecyclerView mRecyclerView;
    private CalendarPlugAdapter mAdapter;

    /**
     * Set by the first "timer" read in onRead; once true, the next polling tick cancels mTimer
     * instead of reading again.
     */
    private boolean mReadTimer;

    /**
     * Polling timer, cancelled in onConnected before a new one is made, in mReadRunnable once the
     * timer value has been read, and in onDestroy.
     */
    private Timer mTimer;

    /**
     * Reassigned in onConnected, so posted runnables run on the looper of the thread that called
     * onConnected rather than on the Timer's background thread.
     */
    private Handler mHandler = new Handler();

    private Runnable mReadRunnable = new Runnable() {
        public void run() {
            // Does nothing while mActivity is null; polling carries on and tries again on the next
            // tick.
            if (mActivity != null) {
                DeviceController deviceController = getControllers().get(0);

                if (!mReadTimer) {
                    deviceController.read("timer");
                } else {
                    mTimer.cancel();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LAYOUT_ID, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Programs list
        mRecyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        mRecyclerView.setHasFixedSize(true);

        // A one-column grid lays the rows out as a plain vertical list.
        GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 1);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                // Fetches the theme's listDivider on every draw pass and recycles the TypedArray
                // right away; a theme without one gives null, and then nothing is drawn.
                TypedArray a = getContext().obtainStyledAttributes(new int[]{android.R.attr.listDivider});
                Drawable divider = a.getDrawable(0);
                a.recycle();
                int left = parent.getPaddingLeft();
                int right = parent.getWidth() - parent.getPaddingRight();

                int childCount = parent.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = parent.getChildAt(i);

                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    // The divider sits just under each visible child, e.g. child bottom 120,
                    // bottomMargin 8 and divider height 2 give a band from 128 to 130, spanning
                    // the list width inside its left and right padding.
                    int top = child.getBottom() + params.bottomMargin;
                    int bottom = top + (divider != null ? divider.getIntrinsicHeight() : 0);

                    if (divider != null) {
                        divider.setBounds(left, top, right, bottom);
                        divider.draw(c);
                    }

                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setAdapter must run before this so the list shows the seven placeholder rows.
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops polling and the adapter's own timer so neither keeps running after the fragment is
        // destroyed.
        if (mTimer != null) {
            mTimer.cancel();
        }

        if (mAdapter != null) {
            mAdapter.cancelTimer();
        }
    }

    @Override
    public void onConnected(final DeviceController deviceController) {
        super.onConnected(deviceController);

        mHandler = new Handler();

        // Cancelling the earlier timer keeps a single polling loop alive when onConnected runs
        // again.
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        // First tick at 0 ms, then every 400 ms; the TimerTask only posts mReadRunnable, so the
        // read itself runs on mHandler's thread.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(mReadRunnable);
            }
        }, 0, 400);
    }

    @Override
    public void onRead(final DeviceController deviceController, String prop, Object... objects) {
        super.onRead(deviceController, prop, objects);

        switch (prop) {
            case "plug_mesh_schedule":
                PlugSchedule schedule = (PlugSchedule) objects[0];

                if (schedule != null) {
                    // schedule.index picks the row to replace; a null payload leaves the list
                    // unchanged.
                    mAdapter.replace(schedule.index, schedule);
                }
                break;

            case "timer":
                // Marks the timer as read even when the payload is null, which ends polling on the
                // next tick.
                mReadTimer = true;
                ScheduleTimer timer = (ScheduleTimer) objects[0];
                if (timer != null) {
                    // The timer always goes into row 0.
                    mAdapter.replace(0, timer);
                }
                break;
        }
    }

    @Override
    public void onMtuChanged(int mtu, int status) {

    }

    /**
     * Creates the fragment with an empty arguments bundle; the adapter has to be supplied
     * separately through setAdapter.
     */
    public static CalendarFragment instantiate() {
        Bundle args = new Bundle();

        CalendarFragment fragment = new CalendarFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public void setAdapter(CalendarPlugAdapter adapter) {
        mAdapter = adapter;

        // Clearing first keeps repeated calls from stacking rows; each placeholder gets false
        // flags, nulls for the two object arguments, an all-false seven-day array and a fifth
        // argument running 0 to 6, one per row.
        mAdapter.clear();

        boolean[] days = new boolean[7];

        mAdapter.add(new PlugSchedule(false, null, null, days, 0, false, false));
        mAdapter.add(new PlugSchedule(false, null, null, days, 1, false, false));
        mAdapter.add(new PlugSchedule(false, null, null, days, 2, false, false));
        mAdapter.add(new PlugSchedule(false, null, null, days, 3, false, false));
        mAdapter.add(new PlugSchedule(false, null, null, days, 4, false, false));
        mAdapter.add(new PlugSchedule(false, null, null, days, 5, false, false));
        mAdapter.add(new PlugSchedule(false, null, null, days, 6, false, false));
    }

    /**
     * Replaced by a new dialog on every click, so each dialog starts from the clicked schedule.
     */
    SchedulePlugDialogFragment schedulePlugDialogFragment = SchedulePlugDialogFragment.instantiate();

    @Override
    public void onScheduleClick(Object schedule) {
        schedulePlugDialogFragment = null;
        schedulePlugDialogFragment = SchedulePlugDialogFragment.instantiate();
        // The clicked item is cast to PlugSchedule before the dialog is shown.
        schedulePlugDialogFragment.updateSchedule((PlugSchedule) schedule);
        schedulePlugDialogFragment.show(getChildFragmentManager(), null);
    }

    @Override
    public void onScheduleToggle(Object schedule, boolean state) {
        // Writes go to the first controller, under "timer" or "plug_mesh_schedule" depending on
        // whether the item is a ScheduleTimer.
        DeviceController deviceController = getControllers().get(0);
        if (schedule instanceof ScheduleTimer) {
            deviceController.write("timer", schedule);
            // The analytics event is logged only when the toggle turns the item on, with Type
            // "Timer" and the device's model name.
            if (state){
                Bundle params = new Bundle();
                params.putString("Type", "Timer");
                params.putString("modelName", deviceController.getDevice().modelName);
                FirebaseAnalytics.getInstance(SingletonApplication.INSTANCE.getApplicationContext()).logEvent("PlugSchedule", params);
            }

        } else {
            deviceController.write("plug_mesh_schedule", schedule);
            // Same event as for the timer, but with Type "Program".
            if (state){
                Bundle params = new Bundle();
                params.putString("Type", "Program");
                params.putString("modelName", deviceController.getDevice().modelName);
                FirebaseAnalytics.getInstance(SingletonApplication.INSTANCE.getApplicationContext()).logEvent("PlugSchedule", params);
            }
        }
    }

    @Override
    public void onScheduleChange(PlugSchedule schedule) {
        // Changes the adapter row only; nothing in this method writes to the device.
        mAdapter.replace(schedule.index, schedule);
    }

    @Override
    public void onTimerChange(ScheduleTimer schedule) {
        // Timer edits land in row 0, just as timer reads do in onRead.
        mAdapter.replace(0, schedule);
    }

}
