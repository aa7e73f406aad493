/*
 * Shows a smart plug's schedules in two rows: the presence simulator at row 0, and a calendar row
 * at row 1 backed by one MeshScheduleSet. Once the plug is connected and advertises firmware 1.3
 * or newer, a timer posts mReadRunnable every 400 ms. The runnable requests "presence_simulator"
 * and then "plug_mesh_schedule" until each has replied. Mesh schedule replies update both the
 * MeshSchedulesAdapter used by the calendar dialog and the shared set shown in the calendar row.
 * Only the presence simulator can be tapped, toggled or edited from here.
 */
package com.melmelio.smart.control.lights;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.model.MeshSchedule;
import com.melmelio.core.model.MeshScheduleSet;
import com.melmelio.core.model.PresenceSimulator;
import com.melmelio.core.model.Schedule;
import com.melmelio.core.model.schedules.PlugSchedule;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.adapters.MeshSchedulesAdapter;
import com.melmelio.smart.control.adapters.SchedulesPlugMeshAdapter;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.util.DeviceUtils;

import java.util.Timer;
import java.util.TimerTask;

public class SchedulePlugMeshFragment extends DeviceControlFragment implements SchedulesPlugMeshAdapter.OnScheduleClickListener, ScheduleDialogFragment.OnScheduleChangeListener {

    public static int LAYOUT_ID = R.layout.fragment_schedule_mesh;

    /**
     * These positions match the order of the two adds in onActivityCreated.
     */
    public static int PRESENCE_SIMULATOR_ROW_INDEX = 0;
    public static int PROGRAM_ROW_INDEX = 1;

    private RecyclerView mRecyclerView;
    private TextView mEmptyView;
    private SchedulesPlugMeshAdapter mAdapter;


    private Handler mHandler = new Handler();
    private Timer mTimer;

    /**
     * Each flag is set on the first reply for its property, null or not. Nothing here clears them,
     * so each property stops being requested once answered.
     */
    private boolean mReadPresenceSimulator;
    private boolean mReadCalendar;
    /**
     * Created with the view and handed to the main adapter; its calendar fragment is given to
     * meshScheduleAdapter.
     */
    CalendarDialogFragment calendarDialogFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LAYOUT_ID, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        mEmptyView = (TextView) view.findViewById(R.id.empty_view);

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        TypedArray dividerAttributes = getContext().obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        final Drawable dividerDrawable = dividerAttributes.getDrawable(0);
        dividerAttributes.recycle();
        // Draws the divider under every visible child across the padded width, as tall as the
        // drawable's intrinsic height.
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {

                int left = parent.getPaddingLeft();
                int right = parent.getWidth() - parent.getPaddingRight();

                int childCount = parent.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = parent.getChildAt(i);

                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    int top = child.getBottom() + params.bottomMargin;
                    int bottom = top + (dividerDrawable != null ? dividerDrawable.getIntrinsicHeight() : 0);

                    if (dividerDrawable != null) {
                        dividerDrawable.setBounds(left, top, right, bottom);
                        dividerDrawable.draw(canvas);
                    }
                }
            }
        });

        // The wiring runs in this order. The mesh adapter needs the dialog's calendar fragment,
        // then the dialog receives the mesh adapter, then the main adapter receives the dialog.
        // meshScheduleAdapter must exist before any "plug_mesh_schedule" reply, because onRead
        // writes into it.
        calendarDialogFragment = CalendarDialogFragment.instantiate();
        meshScheduleAdapter = new MeshSchedulesAdapter(calendarDialogFragment.getCalendarMeshFragment());

        calendarDialogFragment.setMeshScheduleAdapter(meshScheduleAdapter);



        mAdapter = new SchedulesPlugMeshAdapter(this, getActivity());
        mAdapter.setCalendarDialogFragment(calendarDialogFragment);
    }

    /**
     * Holds the per-slot mesh schedules for the calendar dialog; onRead fills it at each
     * schedule's own index.
     */
    private MeshSchedulesAdapter meshScheduleAdapter;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setEmptyViewVisibility();
        mRecyclerView.setAdapter(mAdapter);

        mAdapter.clear();

        // Starts polling directly when the first controller is already connected.
        DeviceController controller = getControllers().get(0);
        if (controller.isConnected()) {
            onConnected(controller);
        }

        // Plug rows are always shown without color controls.
        boolean colorSupported = false;
        mAdapter.setColorSupported(colorSupported);
        // Row 0 is a null placeholder until the presence simulator arrives. Row 1 is the shared
        // set object itself, so later changes to it appear after notifyDataSetChanged.
        mAdapter.add(null);
        mAdapter.add(meshScheduleSet);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mTimer != null) {
            mTimer.cancel();
        }
        if(mAdapter != null) {
            mAdapter.cancelTimer();
        }
    }

    @Override
    public void onConnected(DeviceController controller) {
        super.onConnected(controller);

        // Devices below firmware 1.3 are never polled. Any running timer is cancelled before the
        // new one starts, so only one polls at a time.
        if (isScheduleSupported(controller.getDevice())) {
            mHandler = new Handler();
            if (mTimer != null) {
                mTimer.cancel();
            }
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mHandler.post(mReadRunnable);
                }
            }, 0, 400);
        }
    }


    /**
     * Created with the fragment and added as row 1; onRead changes this same instance for each
     * schedule slot.
     */
    MeshScheduleSet meshScheduleSet = new MeshScheduleSet();
    @Override
    public void onRead(DeviceController controller, String property, Object... values) {
        super.onRead(controller, property, values);

        switch (property) {
            case "presence_simulator":
                // Unlike ScheduleMeshFragment, replies here do not restart the timer, so each next
                // request waits for the following 400 ms tick.
                mReadPresenceSimulator = true;
                PresenceSimulator presenceSimulator = (PresenceSimulator) values[0];
                if (presenceSimulator != null) {
                    mAdapter.replace(PRESENCE_SIMULATOR_ROW_INDEX, presenceSimulator);
                }
                break;

            case "plug_mesh_schedule":
                // A single reply marks the calendar as read, so the next tick cancels the timer.
                mReadCalendar = true;
                MeshSchedule meshSchedule = (MeshSchedule) values[0];
                if (meshSchedule != null) {
                    // The schedule's own index is used as the slot in both the mesh adapter and
                    // the set.
                    meshScheduleAdapter.replace(meshSchedule.index, meshSchedule);
                    // The set holds the schedules generation (PlugSchedule) of the same slot.
                    meshScheduleSet.addSchedule(meshSchedule.index, new PlugSchedule(meshSchedule.enabled, meshSchedule.startTime,
                            meshSchedule.stopTime, meshSchedule.daysOfWeek, meshSchedule.index, meshSchedule.startOn, meshSchedule.stopOn));

                    Log.i(getClass().getName(), "scheduleCount = " + meshScheduleSet.activeProgramCount());
                    // The calendar row still holds the same set object, so the whole adapter is
                    // notified to redraw it.
                    mAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * Issues at most one read per tick: the presence simulator first, then the mesh schedule. Once
     * both flags are true, the timer cancels itself. Ticks while mActivity is null do nothing and
     * leave the timer running.
     */
    private Runnable mReadRunnable = new Runnable() {
        @Override
        public void run() {
            if (mActivity != null) {
                DeviceController deviceController = getControllers().get(0);

                if (!mReadPresenceSimulator) {
                    deviceController.read("presence_simulator");
                } else if (!mReadCalendar) {
                    deviceController.read("plug_mesh_schedule");
                } else {
                    mTimer.cancel();
                }
            }
        }
    };

    // UI

    private void setEmptyViewVisibility() {
        // A group shows a fixed message. Otherwise the list is shown only when the first
        // controller (mesh off) or the mesh's connected controller (mesh on) advertises firmware
        // 1.3 or newer; every other case shows the update message.
        if (getItem() instanceof GroupItem) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setText(R.string.no_schedules_group);
            mEmptyView.setVisibility(View.VISIBLE);
        } else if ((!DeviceManager.getInstance().isMeshEnabled() && isScheduleSupported(getControllers().get(0).getDevice())) || (DeviceManager.getInstance().isMeshEnabled() && DeviceManager.getInstance().getConnectedController() != null && isScheduleSupported(DeviceManager.getInstance().getConnectedController().getDevice()))) {
            mEmptyView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setText(R.string.schedules_update);
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the same 1.3 threshold on the first two dot-separated numbers: "1.3" passes, "1.2"
     * fails, and a null version counts as unsupported.
     */
    private boolean isScheduleSupported(Device device) {
        boolean scheduleSupported = false;

        String version = com.melmelio.core.util.DeviceUtils.getFirmwareVersionAdvertised(device);
        if (version != null) {
            String[] versionStr = version.split("\\.");
            if (Integer.parseInt(versionStr[0]) > 1 || (Integer.parseInt(versionStr[0]) == 1 && Integer.parseInt(versionStr[1]) >= 3)) {
                scheduleSupported = true;
            }
        }

        return scheduleSupported;
    }

    // SchedulesPlugMeshAdapter.OnScheduleClickListener

    @Override
    public void onScheduleClick(Object schedule) {

        // Only presence simulator rows react to taps; any other object is ignored.
        if (schedule instanceof PresenceSimulator) {
            ScheduleDialogFragment.instantiate("type_presence_simulator", (PresenceSimulator) schedule).show(getChildFragmentManager(), null);
        }
    }

    @Override
    public void onScheduleToggle(Object schedule) {
        DeviceController controller = getControllers().get(0);

        // Writes the toggled presence simulator to the first controller; the row is not replaced
        // here.
        if (schedule instanceof PresenceSimulator) {
            controller.write("presence_simulator", schedule);
        }
    }

    // ScheduleDialogFragment.OnScheduleChangeListener

    @Override
    public void onScheduleChange(Schedule schedule) {

        // Results from the presence simulator dialog go to row 0; other Schedule types are
        // ignored.
        if (schedule instanceof PresenceSimulator) {
            mAdapter.replace(PRESENCE_SIMULATOR_ROW_INDEX, schedule);
        }
    }


}
