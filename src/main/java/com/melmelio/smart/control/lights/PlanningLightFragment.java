/*
 * Lists five schedule kinds for a light or a group, fills each slot from one reference controller,
 * and writes user toggles back to every controller. onActivityCreated picks the reference
 * controller, seeds the adapter with five empty slots (timer, nightlight, dawn simulator, presence
 * simulator and program at indexes 0 to 4), and starts reading. Reads go one property at a time. A
 * Timer posts mReadRunnable to the handler every 400 ms, and the runnable requests the first kind
 * whose read flag is still false. onRead sets that flag, fills the slot and restarts the polling;
 * once all five flags are set the runnable stops the timer. Dialog edits only update the slots,
 * while adapter toggles write to the devices.
 */
package com.melmelio.smart.control.lights;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceController;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.model.schedules.DawnSimulator;
import com.melmelio.core.model.schedules.Nightlight;
import com.melmelio.core.model.schedules.PresenceSimulator;
import com.melmelio.core.model.schedules.Program;
import com.melmelio.core.model.schedules.Schedule;
import com.melmelio.core.model.schedules.ScheduleTimer;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.adapters.PlanningLightAdapter;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Timer;
import java.util.TimerTask;

public class PlanningLightFragment extends DeviceControlFragment implements PlanningLightAdapter.OnScheduleClickListener, ScheduleDialogFragment.OnScheduleChangeListener, TimerDialogFragment.OnTimerChangeListener {
    public static int LAYOUT_ID = R.layout.fragment_planning;
    RecyclerView mRecyclerView;
    TextView mEmptyView;
    PlanningLightAdapter mAdapter;
    Timer mTimer;
    /**
     * Read flags, one per schedule kind, set only in onRead; the runnable and the Bluefi branch
     * request the first one still false, in the order timer, nightlight, dawn simulator, presence
     * simulator, program.
     */
    boolean mReadTimer;
    boolean mReadNightlight;
    boolean mReadDawnSimulator;
    boolean mReadPresenceSimulator;
    boolean mReadProgram;
    /**
     * Timer tasks run on a background thread, so they post mReadRunnable through this handler to
     * run it on the thread the handler was created on; onConnected replaces it.
     */
    Handler mHandler = new Handler();
    /**
     * The single controller that schedules are read from, chosen in onActivityCreated; toggles are
     * still written to every controller.
     */
    DeviceController referenceController;
    @BindView(R.id.apply_to_group_text) TextView apply_to_group_text;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LAYOUT_ID, container, false);
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both views must exist in the layout, because the calls below would throw on a null list.
        mRecyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        mEmptyView = (TextView) view.findViewById(R.id.empty_view);

        mRecyclerView.setHasFixedSize(true);
        // A grid with one column lays the rows out as a plain vertical list.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));

        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                int[] attrs = new int[]{android.R.attr.listDivider};
                // The divider drawable is looked up again on every draw pass. The TypedArray from
                // obtainStyledAttributes is recycled once the divider is read.
                TypedArray a = getContext().obtainStyledAttributes(attrs);
                Drawable divider = a.getDrawable(0);
                a.recycle();
                // The divider spans the list's width inside its horizontal padding.
                int left = parent.getPaddingLeft();
                int right = parent.getWidth() - parent.getPaddingRight();

                int childCount = parent.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = parent.getChildAt(i);

                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    // Each child gets a divider just below its bottom margin, as tall as the
                    // drawable's intrinsic height; for example, a child ending at 120 with margin
                    // 0 and a 2-pixel divider gets bounds from 120 to 122.
                    int top = child.getBottom() + params.bottomMargin;
                    int bottom = 0;
                    bottom += top + (divider != null ? divider.getIntrinsicHeight() : 0);
                    // If the theme gives no divider, nothing is drawn.
                    if (divider != null) {
                        divider.setBounds(left, top, right, bottom);
                        divider.draw(c);
                    }
                }
            }
        });

        // Created here but only attached to the list in onActivityCreated.
        mAdapter = new PlanningLightAdapter(this);
        // The note about applying to the group is shown only when the item is a group.
        if(getItem().isGroup()) {
            apply_to_group_text.setVisibility(View.VISIBLE);
        } else {
            apply_to_group_text.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run before setEmptyViewVisibility and any read, because both use
        // referenceController.
        referenceController = getReferenceController();
        setEmptyViewVisibility();

        mRecyclerView.setAdapter(mAdapter);
        // Emptied so a re-created view does not keep old rows before the five slots are added
        // below.
        mAdapter.clear();

        // A connected reference goes through onConnected, which starts polling. A Bluefi device
        // reachable only over Wi-Fi gets a single read of the first unread kind, and its reply
        // restarts polling through onRead.
        if (referenceController.isConnected()) {
            onConnected(referenceController);
        } else if (referenceController.getDevice().isBluefiDevice()){
            // The cast relies on every device that reports isBluefiDevice having a
            // BluefiController.
            BluefiController controller = (BluefiController) referenceController;
            if (controller.isWifiConnected()) {
                if (!mReadTimer) {
                    referenceController.read("timer");
                } else if (!mReadNightlight) {
                    referenceController.read("nightlight");
                } else if (!mReadDawnSimulator) {
                    referenceController.read("dawn_simulator");
                } else if (!mReadPresenceSimulator) {
                    referenceController.read("presence_simulator");
                } else if (!mReadProgram) {
                    referenceController.read("program");
                }
            }
        } else {
            Log.e(getClass().getName(), "master controller not connected : " + referenceController.getDevice());
        }


        // Adapt scheduler to the controllers' capabilities
        boolean isColorAvailable = true;
        // -1 means there is no fixed white temperature. The last controller that has one sets the
        // value: controllers reporting -1, 3 and 5 in that order give 5.
        int wTemp = -1;
        for(DeviceController controller : getControllers()) {
            // Color is offered only if every controller's device lists the color property.
            if (!controller.getDevice().getProperties().contains("color")) {
                isColorAvailable = false;
            }

            if (controller.getDevice().getFixedWhiteTemperature() != -1) {
                wTemp = controller.getDevice().getFixedWhiteTemperature();
            }
        }

        mAdapter.setColorSupported(isColorAvailable);
        mAdapter.setFixedWhite(wTemp);

        // Five empty slots, one per schedule kind, filled later by replace at indexes 0 to 4; a
        // kind read as null keeps its empty slot.
        mAdapter.add(null);
        mAdapter.add(null);
        mAdapter.add(null);
        mAdapter.add(null);
        mAdapter.add(null);
    }

    /**
     * Prefers the first connected light that supports schedules, and failing that the first such
     * light. If there is none it falls back to the first controller of any kind, so the controller
     * list must not be empty.
     */
    private DeviceController getReferenceController() {
        DeviceController reference = null;
        for (DeviceController controller : getControllers()) {
            if (controller.getDevice().isLight() && controller.getDevice().isScheduleSupported()) {
                if (reference == null) {
                    reference = controller;
                }
                if (controller.isConnected()) {
                    reference = controller;
                    break;
                }
            }
        }
        if (reference == null) {
            reference = getControllers().get(0);
        }
        return reference;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops this fragment's polling and the adapter's own timer so that neither keeps running
        // after the fragment is destroyed.
        if (mTimer != null) {
            mTimer.cancel();
        }

        if (mAdapter != null) {
            mAdapter.cancelTimer();
        }
    }

    @Override
    public void onConnected(DeviceController controller) {
        super.onConnected(controller);
        // Devices without schedule support get no polling, so their slots stay empty.
        if (controller.getDevice().isScheduleSupported()) {
            mHandler = new Handler();
            // Any running timer is cancelled first, so only one polling loop exists at a time; the
            // first tick runs at once and the next ones every 400 ms.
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

    @Override
    public void onRead(final DeviceController controller, String property, Object... values) {
        super.onRead(controller, property, values);
        switch (property) {
            case "timer":
                mReadTimer = true;
                // A null value still marks the kind as read and leaves its slot unchanged.
                ScheduleTimer readTimer = (ScheduleTimer) values[0];
                if (readTimer != null) {
                    mAdapter.replace(0, readTimer);

                }
                break;
            case "nightlight":
                mReadNightlight = true;
                Nightlight readNightlight = (Nightlight) values[0];
                if (readNightlight != null) {
                    mAdapter.replace(1, readNightlight);
                }
                break;

            case "dawn_simulator":
                mReadDawnSimulator = true;
                DawnSimulator readDawnSimulator = (DawnSimulator) values[0];
                if (readDawnSimulator != null) {
                    mAdapter.replace(2, readDawnSimulator);
                }
                break;

            case "presence_simulator":
                mReadPresenceSimulator = true;
                PresenceSimulator readPresenceSimulator = (PresenceSimulator) values[0];
                if (readPresenceSimulator != null)
                    mAdapter.replace(3, readPresenceSimulator);
                break;

            case "program":
                mReadProgram = true;
                Program readProgram = (Program) values[0];
                if(readProgram != null)
                    mAdapter.replace(4, readProgram);
                break;
        }

        // After any of the first four kinds, polling restarts at once so that the next unread kind
        // is requested without waiting; a program reply does not restart it.
        if (property.equals("timer") ||
                property.equals("nightlight") ||
                property.equals("dawn_simulator") ||
                property.equals("presence_simulator")) {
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
     * Each tick requests at most one kind and repeats the same request every 400 ms until its
     * reply sets the flag; once all five flags are set it cancels the timer. Ticks do nothing
     * while mActivity is null.
     */
    private Runnable mReadRunnable = new Runnable() {
        @Override
        public void run() {
            if (mActivity != null) {
                if (!mReadTimer) {
                    referenceController.read("timer");
                } else if (!mReadNightlight) {
                    referenceController.read("nightlight");
                } else if (!mReadDawnSimulator) {
                    referenceController.read("dawn_simulator");
                } else if (!mReadPresenceSimulator) {
                    referenceController.read("presence_simulator");
                } else if (!mReadProgram) {
                    referenceController.read("program");
                } else {
                    mTimer.cancel();
                }
            }
        }
    };

    /**
     * Without schedule support the list is hidden and the empty view shows the schedules_update
     * text instead.
     */
    private void setEmptyViewVisibility() {
        if (referenceController.getDevice().isScheduleSupported()) {
            mEmptyView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setText(R.string.schedules_update);
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onScheduleClick(Object item) {
        if (item instanceof ScheduleTimer) {
            TimerDialogFragment newFragment = TimerDialogFragment.instantiate((ScheduleTimer) item);
            newFragment.setReferenceController(referenceController);
            newFragment.show(getChildFragmentManager(), null);
        } else if (item instanceof Nightlight) {
            ScheduleDialogFragment newFragment = ScheduleDialogFragment.instantiate(ScheduleDialogFragment.SCHEDULE_TYPE.NIGHTLIGHT, (Nightlight) item);
            newFragment.setReferenceController(referenceController);
            newFragment.show(getChildFragmentManager(), null);
        } else if (item instanceof DawnSimulator) {
            ScheduleDialogFragment newFragment = ScheduleDialogFragment.instantiate(ScheduleDialogFragment.SCHEDULE_TYPE.DAWN_SIMULATOR, (DawnSimulator) item);
            newFragment.setReferenceController(referenceController);
            newFragment.show(getChildFragmentManager(), null);
        }
        else if (item instanceof PresenceSimulator) {
            ScheduleDialogFragment newFragment = ScheduleDialogFragment.instantiate(ScheduleDialogFragment.SCHEDULE_TYPE.PRESENCE_SIMULATOR, (PresenceSimulator) item);
            newFragment.setReferenceController(referenceController);
            newFragment.show(getChildFragmentManager(), null);
        }
        else if (item instanceof Program) {
            ScheduleDialogFragment newFragment = ScheduleDialogFragment.instantiate(ScheduleDialogFragment.SCHEDULE_TYPE.PROGRAM, (Program) item);
            newFragment.setReferenceController(referenceController);
            newFragment.show(getChildFragmentManager(), null);
        }
    }

    @Override
    public void onMtuChanged(int mtu, int status) {
    }

    @Override
    public void onScheduleToggle(Object item) {
        // The item is written to every controller, but only a timer toggle also refreshes its slot
        // here. An enabled item logs one LightSchedule event per controller, tagged with that
        // controller's model name and the schedule type.
        for (DeviceController controller : getControllers()) {
            if (item instanceof ScheduleTimer) {
                controller.write("timer", item);
                mAdapter.replace(0, item);
                if (((ScheduleTimer)item).enabled) {
                    Bundle bundle = new Bundle();
                    bundle.putString("modelName", controller.getDevice().modelName);
                    bundle.putString("Type", "Timer");
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
                    mFirebaseAnalytics.logEvent("LightSchedule", bundle);
                }
            } else if (item instanceof Nightlight) {
                controller.write("nightlight", item);
                if (((Nightlight)item).enabled) {
                    Bundle bundle = new Bundle();
                    bundle.putString("modelName", controller.getDevice().modelName);
                    bundle.putString("Type", "Nightlight");
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
                    mFirebaseAnalytics.logEvent("LightSchedule", bundle);
                }
            } else if (item instanceof DawnSimulator) {
                controller.write("dawn_simulator", item);
                if (((DawnSimulator)item).enabled) {
                    Bundle bundle = new Bundle();
                    bundle.putString("modelName", controller.getDevice().modelName);
                    bundle.putString("Type", "DawnSimulator");
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
                    mFirebaseAnalytics.logEvent("LightSchedule", bundle);
                }
            } else if (item instanceof PresenceSimulator) {
                controller.write("presence_simulator", item);
                if (((PresenceSimulator)item).enabled) {
                    Bundle bundle = new Bundle();
                    bundle.putString("modelName", controller.getDevice().modelName);
                    bundle.putString("Type", "PresenceSimulator");
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
                    mFirebaseAnalytics.logEvent("LightSchedule", bundle);
                }
            } else if (item instanceof Program) {
                controller.write("program", item);
                if (((Program)item).enabled) {
                    Bundle bundle = new Bundle();
                    bundle.putString("modelName", controller.getDevice().modelName);
                    bundle.putString("Type", "Program");
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
                    mFirebaseAnalytics.logEvent("LightSchedule", bundle);
                }
            }
        }
    }

    @Override
    public void onScheduleChange(Schedule schedule) {
        // Marks the schedule as having unsaved changes before showing it; a schedule of any type
        // not listed below only gets the mark.
        schedule.setHasChangeToSave(true);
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

    @Override
    public void onTimerChange(ScheduleTimer timer) {
        // A timer edit only refreshes slot 0; nothing is written to the devices here.
        mAdapter.replace(0, timer);
    }
}
