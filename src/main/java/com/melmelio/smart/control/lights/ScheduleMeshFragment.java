/*
 * Shows five schedule rows for a light (timer, nightlight, dawn simulator, presence simulator and
 * program, at adapter positions 0 to 4) and fills them by reading each property from the first
 * controller in turn. Once the device is connected and advertises firmware 1.3 or newer, a
 * java.util.Timer ticks every 400 ms and posts mReadRunnable to a Handler, which requests the
 * first property whose flag is still false. Each onRead reply sets that flag and replaces the
 * matching row. For the first four properties it also restarts the timer, so the next request goes
 * out at once. Taps open edit dialogs whose change callbacks replace the row, and toggles write
 * straight to the device.
 */
package com.melmelio.smart.control.lights;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.model.DawnSimulator;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.model.Nightlight;
import com.melmelio.core.model.PresenceSimulator;
import com.melmelio.core.model.Program;
import com.melmelio.core.model.Schedule;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SmartControlApplication;
import com.melmelio.smart.control.adapters.SchedulesAdapter;
import com.melmelio.smart.control.util.DeviceUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Timer;
import java.util.TimerTask;

public class ScheduleMeshFragment extends DeviceControlFragment implements SchedulesAdapter.OnScheduleClickListener, ScheduleDialogFragment.OnScheduleChangeListener, TimerDialogFragment.OnTimerChangeListener {

    public static int LAYOUT_ID = R.layout.fragment_schedule_mesh;

    private RecyclerView mRecyclerView;
    private TextView mEmptyView;
    private SchedulesAdapter mAdapter;

    /**
     * Created with no arguments, the handler binds to the looper of the thread that constructs it.
     * Posting through it moves each read off the timer's background thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Cancelled before any replacement in onConnected and onRead, cancelled by mReadRunnable once
     * all five flags are true, and cancelled in onDestroy.
     */
    private Timer mTimer;

    /**
     * Each flag is set when its property's reply arrives, even if the value is null. Nothing here
     * clears them, so after a reconnect properties already read are not requested again.
     */
    private boolean mReadTimer;
    private boolean mReadNightlight;
    private boolean mReadDawnSimulator;
    private boolean mReadPresenceSimulator;
    private boolean mReadProgram;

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
        // The theme's list divider is taken out before the TypedArray is recycled. It may be null
        // when the theme defines none, which the decoration checks.
        TypedArray dividerAttributes = getContext().obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        final Drawable dividerDrawable = dividerAttributes.getDrawable(0);
        dividerAttributes.recycle();
        // Draws the divider under every visible child across the padded width, starting just below
        // the child's bottom margin and as tall as the drawable's intrinsic height. With 16 px
        // padding on a 400 px list, it spans x 16 to 384.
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

        // This fragment becomes the adapter's click and toggle listener. The adapter is attached
        // to the list only in onActivityCreated.
        mAdapter = new SchedulesAdapter(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setEmptyViewVisibility();
        mRecyclerView.setAdapter(mAdapter);

        // Clearing before the five adds keeps positions 0 to 4 fixed for replace() when the
        // activity is created again.
        mAdapter.clear();

        // Only the first controller is polled. onConnected is called directly so that polling also
        // starts when the controller is already connected.
        DeviceController controller = getControllers().get(0);
        if (controller.isConnected()) {
            onConnected(controller);
        }

        // Color is offered only when every controller lists "color" among its properties. The
        // fixed white value stays -1 unless a model matches, and a later controller overrides an
        // earlier one: an "ESMLm-w9n" followed by an "SLW10" yields 100.
        boolean colorSupported = true;
        int fixedWhiteTemperature = -1;
        for (DeviceController deviceController : getControllers()) {
            if (!deviceController.getDevice().getProperties().contains("color")) {
                colorSupported = false;
            }
            switch (deviceController.getDevice().modelName) {
                case "SML-c4-GU10":
                case "SML-c4-GU53":
                case "StriimLIGHT mini Color":
                case "SLW10":
                case "HueWhite":
                case "ESMLm-w9w":
                case "EOutdoor_w14w":
                    fixedWhiteTemperature = 100;
                    break;
                case "ESMLm-w9n":
                    fixedWhiteTemperature = 20;
                    break;
            }
        }
        mAdapter.setColorSupported(colorSupported);
        mAdapter.setFixedWhite(fixedWhiteTemperature);

        // Five null placeholders reserve the rows in the order timer, nightlight, dawn simulator,
        // presence simulator, program. A null reply leaves its placeholder in place.
        mAdapter.add(null);
        mAdapter.add(null);
        mAdapter.add(null);
        mAdapter.add(null);
        mAdapter.add(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both the polling timer and the adapter's own timer are cancelled, so no tick posts reads
        // after the fragment is destroyed.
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

        // Devices advertising firmware below 1.3 are never polled.
        if (isScheduleSupported(controller.getDevice())) {
            // Any running timer is cancelled before the new one starts, so only one timer polls at
            // a time.
            mHandler = new Handler();
            if (mTimer != null) {
                mTimer.cancel();
            }
            mTimer = new Timer();
            // Fires at once (delay 0), then every 400 ms. The task runs on the timer's background
            // thread, so it only posts the runnable.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mHandler.post(mReadRunnable);
                }
            }, 0, 400);
        }
    }

    @Override
    public void onRead(DeviceController controller, String property, Object... values) {
        super.onRead(controller, property, values);

        switch (property) {
            case "timer":
                // The flag is set before the null check, so a null value still counts as read and
                // stops further requests for that property.
                mReadTimer = true;
                com.melmelio.core.model.Timer timer = (com.melmelio.core.model.Timer) values[0];
                if (timer != null) {
                    mAdapter.replace(0, timer);
                }
                break;

            case "nightlight":
                mReadNightlight = true;
                Nightlight nightlight = (Nightlight) values[0];
                if (nightlight != null) {
                    mAdapter.replace(1, nightlight);
                }
                break;

            case "dawn_simulator":
                mReadDawnSimulator = true;
                DawnSimulator dawnSimulator = (DawnSimulator) values[0];
                if (dawnSimulator != null) {
                    mAdapter.replace(2, dawnSimulator);
                }
                break;

            case "presence_simulator":
                mReadPresenceSimulator = true;
                PresenceSimulator presenceSimulator = (PresenceSimulator) values[0];
                if (presenceSimulator != null) {
                    mAdapter.replace(3, presenceSimulator);
                }
                break;

            case "program":
                mReadProgram = true;
                Program program = (Program) values[0];
                if (program != null) {
                    mAdapter.replace(4, program);
                }
                break;
        }

        // After each of these four replies, the timer restarts with zero delay, so the next unread
        // property is requested right away rather than on the next 400 ms tick. A nightlight reply
        // at t=130 ms thus triggers the dawn simulator request at about t=130 ms instead of t=400
        // ms. After the "program" reply, the running timer's next tick finds all flags set and
        // cancels it.
        if (property.equals("timer") ||
                property.equals("nightlight") ||
                property.equals("dawn_simulator") ||
                property.equals("presence_simulator")) {
            if (mTimer != null) {
                mTimer.cancel();
            } else {
                // Reached when a reply arrives while no timer was ever started; a timer is created
                // anyway.
                Log.w(getClass().getName(), "onRead() mTimer is null. " + "model name = " + controller.getDevice().modelName + " property = " + property);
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
     * Issues at most one read per tick, choosing the first property whose flag is false in the
     * order timer, nightlight, dawn simulator, presence simulator, program. A property is
     * requested again on every tick until its reply arrives. Ticks while mActivity is null do
     * nothing and leave the timer running.
     */
    private Runnable mReadRunnable = new Runnable() {
        @Override
        public void run() {
            if (mActivity != null) {
                DeviceController deviceController = getControllers().get(0);
                if (!mReadTimer) {
                    deviceController.read("timer");
                } else if (!mReadNightlight) {
                    deviceController.read("nightlight");
                } else if (!mReadDawnSimulator) {
                    deviceController.read("dawn_simulator");
                } else if (!mReadPresenceSimulator) {
                    deviceController.read("presence_simulator");
                } else if (!mReadProgram) {
                    deviceController.read("program");
                } else {
                    mTimer.cancel();
                }
            }
        }
    };

    // UI

    private void setEmptyViewVisibility() {
        // A group shows a fixed message instead of the list. Otherwise the list is shown only when
        // the relevant device advertises firmware 1.3 or newer: the first controller when mesh is
        // off, or the mesh's connected controller when mesh is on. Every other case, including
        // mesh on with no connected controller, shows the update message.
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
     * Compares the first two dot-separated numbers of the advertised firmware version with 1.3.
     * "1.3" and "2.0" pass, "1.2.9" fails, and a null version counts as unsupported.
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

    // SchedulesAdapter.OnScheduleClickListener

    @Override
    public void onScheduleClick(Object schedule) {
        // Dialogs are shown through the child fragment manager. Timers use TimerDialogFragment;
        // the other four types share ScheduleDialogFragment and are told apart by the type key.
        if (schedule instanceof com.melmelio.core.model.Timer) {
            TimerDialogFragment.instantiate((com.melmelio.core.model.Timer) schedule).show(getChildFragmentManager(), null);
        } else if (schedule instanceof Nightlight) {
            ScheduleDialogFragment.instantiate("type_nightlight", (Nightlight) schedule).show(getChildFragmentManager(), null);
        } else if (schedule instanceof DawnSimulator) {
            ScheduleDialogFragment.instantiate("type_dawn_simulator", (DawnSimulator) schedule).show(getChildFragmentManager(), null);
        } else if (schedule instanceof PresenceSimulator) {
            ScheduleDialogFragment.instantiate("type_presence_simulator", (PresenceSimulator) schedule).show(getChildFragmentManager(), null);
        } else if (schedule instanceof Program) {
            ScheduleDialogFragment.instantiate("type_program", (Program) schedule).show(getChildFragmentManager(), null);
        }
    }

    @Override
    public void onScheduleToggle(Object schedule) {
        // Writes the toggled object to the first controller under its property name. Only the
        // timer row is replaced locally here.
        DeviceController controller = getControllers().get(0);
        if (schedule instanceof com.melmelio.core.model.Timer) {
            controller.write("timer", schedule);
            mAdapter.replace(0, schedule);
        } else if (schedule instanceof Nightlight) {
            controller.write("nightlight", schedule);
        } else if (schedule instanceof DawnSimulator) {
            controller.write("dawn_simulator", schedule);
        } else if (schedule instanceof PresenceSimulator) {
            controller.write("presence_simulator", schedule);
        } else if (schedule instanceof Program) {
            controller.write("program", schedule);
        }
        // An analytics event is sent only when the toggled item is now enabled. The action names
        // its type, and any other Schedule type falls through to "Program on".
        if ((schedule instanceof com.melmelio.core.model.Timer && ((com.melmelio.core.model.Timer) schedule).enabled) || (schedule instanceof Schedule && ((Schedule) schedule).enabled)) {
            Tracker t = ((SmartControlApplication) getActivity().getApplication()).getTracker();
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("General")
                    .setAction(schedule instanceof com.melmelio.core.model.Timer ? "Timer on" :
                            schedule instanceof Nightlight ? "Nightlight on" :
                                    schedule instanceof DawnSimulator ? "Dawn Simulator on" :
                                            schedule instanceof PresenceSimulator ? "Presence Simulator on" :
                                                    "Program on")
                    .build());
        }
    }

    // ScheduleDialogFragment.OnScheduleChangeListener

    @Override
    public void onScheduleChange(Schedule schedule) {
        // Dialog results go into the same fixed rows that onRead fills; any other Schedule type is
        // ignored.
        if (schedule instanceof Nightlight) {
            mAdapter.replace(1, schedule);
        } else if (schedule instanceof DawnSimulator) {
            mAdapter.replace(2, schedule);
        } else if (schedule instanceof PresenceSimulator) {
            mAdapter.replace(3, schedule);
        } else if (schedule instanceof Program) {
            mAdapter.replace(4, schedule);
        }
    }

    // TimerDialogFragment.OnTimerChangeListener

    @Override
    public void onTimerChange(com.melmelio.core.model.Timer timer) {
        // A timer dialog result always goes to row 0.
        mAdapter.replace(0, timer);
    }
}
