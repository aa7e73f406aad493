/*
 * Shows a plug's presence-simulator entry and its weekly program list, filling both by polling one
 * reference device. onActivityCreated picks the reference controller, and once it is connected
 * onConnected starts a Timer whose 400 ms ticks post mReadRunnable to a Handler. Each tick
 * requests the presence simulator first, then every schedule slot 0 to 6 that has not yet
 * answered. onRead stores each reply in the list adapter, the calendar adapter and
 * meshScheduleSet, and sets the read flags that make the runnable cancel the timer. Toggles are
 * written to every controller, while edits from the dialog only update row 0.
 */
package com.melmelio.smart.control.lights;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.model.MeshScheduleSet;
import com.melmelio.core.model.schedules.PlugSchedule;
import com.melmelio.core.model.schedules.PresenceSimulator;
import com.melmelio.core.model.schedules.Schedule;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.adapters.CalendarPlugAdapter;
import com.melmelio.smart.control.adapters.PlanningPlugAdapter;
import com.melmelio.smart.control.common.Log;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class PlanningPlugFragment extends DeviceControlFragment implements PlanningPlugAdapter.OnScheduleClickListener,
                                                                           ScheduleDialogFragment.OnScheduleChangeListener {
    public static int LAYOUT_ID = R.layout.fragment_planning;
    /**
     * Row 0 of mAdapter; onActivityCreated adds a null placeholder there, which a read presence
     * simulator or a dialog change later replaces.
     */
    public static int PRESENCE_SIMULATOR_ROW_INDEX = 0;
    /**
     * Row 1 holds meshScheduleSet, the second row added in onActivityCreated.
     */
    public static int PROGRAM_ROW_INDEX = 1;

    @BindView(R.id.apply_to_group_text) TextView apply_to_group_text;

    private RecyclerView mRecyclerView;
    private TextView mEmptyView;
    private PlanningPlugAdapter mAdapter;

    // PlugSchedule
    CalendarPlugAdapter calendarAdapter;
    CalendarDialogFragment calendarDialogFragment;
    DeviceController referenceController;
    /**
     * Polling timer; it is replaced on each onConnected and cancelled by the runnable once both
     * reads finish, or in onDestroy.
     */
    private Timer mTimer;
    /**
     * Set in onRead; together with mReadSchedules it decides which requests mReadRunnable still
     * sends.
     */
    private boolean mReadPresenceSimulator;
    private boolean mReadSchedules;
    /**
     * Tracks which of the seven schedule slots have answered. Keys 0 to 6 must be present before
     * the first tick, which onViewCreated ensures because onActivityCreated runs after it.
     */
    private HashMap<Integer,Boolean> scheduleIndexToIsReadMap = new HashMap();
    private Handler readRunnableHandler = new Handler();
    MeshScheduleSet meshScheduleSet = new MeshScheduleSet();
    /**
     * Schedule reads end only when meshScheduleSet.programCount() equals this value, which matches
     * the seven slots polled by mReadRunnable.
     */
    int SCHEDULE_COUNT_TO_READ = 7;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LAYOUT_ID, container, false);
        // Fills apply_to_group_text from the layout; the other views are looked up in
        // onViewCreated.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = view.findViewById(android.R.id.list);
        mEmptyView = view.findViewById(R.id.empty_view);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        // Draws the theme's list divider under each visible child, spanning the width inside the
        // padding.
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                // The divider drawable is fetched from the theme on every draw, and a theme
                // without one draws nothing.
                TypedArray a = getContext().obtainStyledAttributes(new int[]{android.R.attr.listDivider});
                Drawable divider = a.getDrawable(0);
                a.recycle();
                int left = parent.getPaddingLeft();
                int right = parent.getWidth() - parent.getPaddingRight();
                int childCount = parent.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = parent.getChildAt(i);
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The divider starts below the child's bottom margin. For example, a child
                    // bottom of 120 with a margin of 8 and a 2 px divider gives bounds from 128 to
                    // 130.
                    int top = child.getBottom() + params.bottomMargin;
                    int bottom = top + (divider != null ? divider.getIntrinsicHeight() : 0);
                    if (divider != null) {
                        divider.setBounds(left, top, right, bottom);
                        divider.draw(c);
                    }
                }
            }
        });

        // The calendar dialog and its adapter are shared with the list adapter, and onRead pushes
        // each schedule into calendarAdapter by its index.
        calendarDialogFragment = CalendarDialogFragment.instantiate();
        calendarAdapter = new CalendarPlugAdapter(calendarDialogFragment.getCalendarFragment());
        calendarDialogFragment.setMeshScheduleAdapter(calendarAdapter);
        mAdapter = new PlanningPlugAdapter(this, getActivity());
        mAdapter.setCalendarDialogFragment(calendarDialogFragment);
        // All seven slots start unread, so the first polling ticks request every one of them.
        scheduleIndexToIsReadMap.put(0, false);
        scheduleIndexToIsReadMap.put(1, false);
        scheduleIndexToIsReadMap.put(2, false);
        scheduleIndexToIsReadMap.put(3, false);
        scheduleIndexToIsReadMap.put(4, false);
        scheduleIndexToIsReadMap.put(5, false);
        scheduleIndexToIsReadMap.put(6, false);

        if (getItem().isGroup()) {
            apply_to_group_text.setVisibility(View.VISIBLE);
        }
        else {
            apply_to_group_text.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        referenceController = getReferenceController();
        setEmptyViewVisibility();
        mRecyclerView.setAdapter(mAdapter);
        // The list is emptied before the two fixed rows are added at the end of this method, so
        // they land at rows 0 and 1.
        mAdapter.clear();

        // A connected controller gets the repeating poll. A Bluefi device reachable only over
        // Wi-Fi instead gets one request per unread property, with no retry.
        if (referenceController.isConnected()) {
            onConnected(referenceController);
        }
        else if (referenceController.getDevice().isBluefiDevice()){
            // The controller is looked up again through DeviceManager and cast, because
            // isWifiConnected is called on BluefiController.
            BluefiController bluefiController = (BluefiController) DeviceManager.getInstance().getController(referenceController.getDevice(), false);
            if (bluefiController != null && bluefiController.isWifiConnected()) {
                if (!mReadPresenceSimulator) {
                    referenceController.read("presence_simulator");
                }
                if (!mReadSchedules) {
                    referenceController.read("plug_mesh_schedule");
                }
            }
        }
        else {
            Log.e(this.getClass().getName(), "onActivityCreated() Schedule not handled");
        }

        mAdapter.setLightSupported(false);
        mAdapter.setColorSupported(false);
        // The order of these two adds fixes the row indices used by PRESENCE_SIMULATOR_ROW_INDEX
        // and PROGRAM_ROW_INDEX.
        mAdapter.add(null);
        mAdapter.add(meshScheduleSet);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this the timer thread would keep posting reads after the fragment is destroyed.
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
        // Devices without schedule support never start polling, which matches the empty view shown
        // for them.
        if (deviceController.getDevice().isScheduleSupported()) {
            readRunnableHandler = new Handler();
            // Cancelling first stops a repeated onConnected from leaving two timers polling at
            // once.
            if (mTimer != null) {
                mTimer.cancel();
            }
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // A TimerTask runs on the Timer's own thread, so the read is handed to the
                    // Handler's looper rather than issued here; the first run has no delay and
                    // later runs follow every 400 ms.
                    readRunnableHandler.post(mReadRunnable);
                }
            }, 0, 400);
        }
    }

    @Override
    public void onRead(final DeviceController deviceController, String property, Object... values) {
        super.onRead(deviceController, property, values);
        switch (property) {
            case "presence_simulator": {
                // The flag is set even when the value is null, so a null reply still ends
                // presence-simulator polling and leaves the placeholder row unchanged.
                mReadPresenceSimulator = true;
                PresenceSimulator presenceSimulator = (PresenceSimulator) values[0];
                if (presenceSimulator != null) {
                    mAdapter.replace(PRESENCE_SIMULATOR_ROW_INDEX, presenceSimulator);
                }
                break;
            }
            case "plug_mesh_schedule": {
                PlugSchedule meshSchedule = (PlugSchedule) values[0];
                if (meshSchedule != null) {
                    // The schedule's own index selects its slot in both the calendar adapter and
                    // the set.
                    calendarAdapter.replace(meshSchedule.index, meshSchedule);
                    meshScheduleSet.addSchedule(meshSchedule.index, meshSchedule);
                    // Marks the slot so that later ticks stop requesting it.
                    scheduleIndexToIsReadMap.put(meshSchedule.index, true);
                    // Schedule polling ends only when the set counts exactly
                    // SCHEDULE_COUNT_TO_READ programs; mReadRunnable then cancels the timer on its
                    // next tick.
                    if (meshScheduleSet.programCount() == SCHEDULE_COUNT_TO_READ) {
                        mReadSchedules = true;
                        if (mReadPresenceSimulator) {
                            readRunnableHandler.removeCallbacks(null);
                        }
                    }
                    // All rows are refreshed because the program row shows the whole set.
                    mAdapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }

    @Override
    public void onMtuChanged(int rxTxMtu, int status) {

    }

    private void setEmptyViewVisibility() {
        // Devices without schedule support hide the list and show the schedules_update string
        // instead.
        if (referenceController.getDevice().isScheduleSupported()) {
            mEmptyView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
        else {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setText(R.string.schedules_update);
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onScheduleClick(Object schedule) {
        // Only the presence simulator opens an editor; clicks on other row types do nothing here.
        if (schedule instanceof PresenceSimulator) {
            ScheduleDialogFragment dialog = ScheduleDialogFragment.instantiate(ScheduleDialogFragment.SCHEDULE_TYPE.PRESENCE_SIMULATOR, (PresenceSimulator) schedule);
            dialog.setReferenceController(referenceController);
            dialog.show(getChildFragmentManager(), null);
        }
    }

    @Override
    public void onScheduleToggle(Object schedule) {
        // The toggle is written to every controller of the item, not just the reference one. Each
        // enabled write logs a PlugSchedule analytics event carrying that device's model name.
        for (DeviceController deviceController : getControllers()) {
            if (schedule instanceof PresenceSimulator) {
                deviceController.write("presence_simulator", schedule);
                if (((PresenceSimulator) schedule).enabled) {
                    Bundle bundle = new Bundle();
                    bundle.putString("Type", "PresenceSimulator");
                    bundle.putString("modelName", deviceController.getDevice().modelName);
                    FirebaseAnalytics.getInstance(SingletonApplication.INSTANCE.getApplicationContext()).logEvent("PlugSchedule", bundle);
                }
            }
        }
    }

    @Override
    public void onScheduleChange(Schedule schedule) {
        // Only the local row changes here; nothing is written to the device.
        if (schedule instanceof PresenceSimulator) {
            mAdapter.replace(PRESENCE_SIMULATOR_ROW_INDEX, schedule);
        }
    }

    private Runnable mReadRunnable = new Runnable() {
        @Override
        public void run() {
            // When mActivity is null the fragment is detached, so this tick is skipped while the
            // timer keeps running.
            if (mActivity != null) {
                // The presence simulator comes first: no schedule slot is requested until it has
                // answered.
                if (!mReadPresenceSimulator) {
                    referenceController.read("presence_simulator");
                }
                else if (!mReadSchedules) {
                    // Every unread slot is requested on each tick. For example, with slots 0 to 4
                    // answered, each 400 ms tick sends reads for slots 5 and 6 only.
                    if (scheduleIndexToIsReadMap.get(0) == false) {
                        referenceController.read(TelinkMeshController.MeshProperty.PLUG_SCHEDULE_INDEX_0.getProperty());
                    }
                    if (scheduleIndexToIsReadMap.get(1) == false) {
                        referenceController.read(TelinkMeshController.MeshProperty.PLUG_SCHEDULE_INDEX_1.getProperty());
                    }
                    if (scheduleIndexToIsReadMap.get(2) == false) {
                        referenceController.read(TelinkMeshController.MeshProperty.PLUG_SCHEDULE_INDEX_2.getProperty());
                    }
                    if (scheduleIndexToIsReadMap.get(3) == false) {
                        referenceController.read(TelinkMeshController.MeshProperty.PLUG_SCHEDULE_INDEX_3.getProperty());
                    }
                    if (scheduleIndexToIsReadMap.get(4) == false) {
                        referenceController.read(TelinkMeshController.MeshProperty.PLUG_SCHEDULE_INDEX_4.getProperty());
                    }
                    if (scheduleIndexToIsReadMap.get(5) == false) {
                        referenceController.read(TelinkMeshController.MeshProperty.PLUG_SCHEDULE_INDEX_5.getProperty());
                    }
                    if (scheduleIndexToIsReadMap.get(6) == false) {
                        referenceController.read(TelinkMeshController.MeshProperty.PLUG_SCHEDULE_INDEX_6.getProperty());
                    }
                }
                else {
                    // Both reads are done, so polling stops here.
                    mTimer.cancel();
                }
            }
        }
    };

    /**
     * Prefers a connected controller that supports schedules. Failing that it takes the first one
     * that supports schedules, then the item's first controller, and finally the activity's Bluefi
     * bridge controller.
     */
    private DeviceController getReferenceController() {
        DeviceController referenceController = null;
        for (DeviceController controller : getControllers()) {
            if (controller.getDevice().isScheduleSupported()) {
                if (referenceController == null) {
                    referenceController = controller;
                }
                // For example, with controllers A (schedules, offline) and B (schedules,
                // connected), A is kept first, then B replaces it and the loop ends.
                if (controller.isConnected()) {
                    referenceController = controller;
                    break;
                }
            }
        }
        if (referenceController == null) {
            if (getControllers().size() > 0) {
                referenceController = getControllers().get(0);
            }
            else {
                referenceController = mActivity.getBluefiBridgeDeviceController();
            }
        }
        return referenceController;
    }
}
