/*
 * Edits one light schedule (nightlight, dawn simulator, presence simulator, program or timer) in a
 * full-screen dialog hosted by a DeviceControlFragment parent. instantiate stores the schedule
 * type and a schedule; onActivityCreated then picks the parent's controllers whose device has the
 * type's property, registers mListener on one reference controller, builds a default schedule if
 * none was given, fills the views and attaches listeners that edit mSchedule and flag it as
 * changed. Save writes mSchedule to every picked controller. When the reference controller reports
 * that write, the parent, which must implement OnScheduleChangeListener, gets the schedule (in the
 * legacy model if mLegacy) and the dialog closes. Scene-picker and 24h-scheduler callbacks change
 * mSchedule's mode, scene and hours while the dialog is open.
 */
package com.melmelio.smart.control.lights;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceController;
import com.melmelio.core.model.Sequence;
import com.melmelio.core.model.schedules.DawnSimulator;
import com.melmelio.core.model.schedules.Nightlight;
import com.melmelio.core.model.schedules.PresenceSimulator;
import com.melmelio.core.model.schedules.Program;
import com.melmelio.core.model.schedules.Schedule;
import com.melmelio.core.model.schedules.ScheduleTimer;
import com.melmelio.core.model.schedules.StartAndEndTime;
import com.melmelio.core.util.DateUtils;
import com.melmelio.core.util.Hour;
import com.melmelio.smart.control.AbsSeekBarCompat;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SimpleDeviceListener;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.widget.CardImageView;
import com.melmelio.smart.control.widget.ColorTemperaturePicker;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The four listener interfaces are how other components report back. Scene choices arrive through
 * onFavoriteClick, onColorTemperatureClick and onSequenceClick, and hour grids arrive through
 * onSchedulerChange, which scheduler_24h reaches after setFragmentForCallback(this).
 */
public class ScheduleDialogFragment extends DialogFragment implements OnFavoriteClickListener, OnColorTemperatureClickListener, OnSequenceClickListener, PresenceSimulatorScheduler.OnSchedulerChangeListener {
    /**
     * Layout inflated by onCreateView. The field is static and not final, so a change made before
     * onCreateView runs affects every later instance.
     */
    public static int LAYOUT_ID = R.layout.dialog_fragment_schedule;
    @BindView(R.id.schedule_brightness)
    SeekBar schedule_brightness;
    @BindView(R.id.schedule_color)
    CardImageView schedule_color;
    @BindView(R.id.schedule_sequence)
    ImageView schedule_sequence;
    @BindView(R.id.turn_on_off)
    SwitchCompat turn_on_off;
    @BindView(R.id.dawn_duration)
    SeekBar dawn_duration;
    @BindView(R.id.enable_switch)
    SwitchCompat enable_switch;
    @BindView(R.id.start_time)
    TextView start_time;
    @BindView(R.id.end_time)
    TextView end_time;
    @BindView(R.id.layout_schedule_scene)
    LinearLayout layout_schedule_scene;
    @BindView(R.id.layout_scheduler_24h)
    RelativeLayout layout_scheduler_24h;
    @BindView(R.id.layout_random_scheduler)
    RelativeLayout layout_random_scheduler;
    @BindView(R.id.layout_start_time)
    RelativeLayout layout_start_time;
    @BindView(R.id.layout_end_time)
    RelativeLayout layout_end_time;
    @BindView(R.id.layout_turn_on_off)
    RelativeLayout layout_turn_on_off;
    /**
     * Dawn-duration row; every type except DAWN_SIMULATOR hides it in onActivityCreated.
     */
    @BindView(R.id.layout_dawn_duration)
    LinearLayout mLayoutDawnDuration;
    /**
     * day_1 to day_6 show and edit daysOfWeek[1] to daysOfWeek[6]. day_7 uses index 0. The same
     * index is passed to DateUtils.weekDay for each label.
     */
    @BindView(R.id.day_1)
    TextView day_1;
    @BindView(R.id.day_2)
    TextView day_2;
    @BindView(R.id.day_3)
    TextView day_3;
    @BindView(R.id.day_4)
    TextView day_4;
    @BindView(R.id.day_5)
    TextView day_5;
    @BindView(R.id.day_6)
    TextView day_6;
    @BindView(R.id.day_7)
    TextView day_7;
    @BindView(R.id.text_start_time)
    TextView text_start_time;
    @BindView(R.id.text_end_time)
    TextView text_end_time;
    @BindView(R.id.text_dawn)
    TextView text_dawn;
    @BindView(R.id.random_schedule_switch)
    SwitchCompat random_schedule_switch;
    /**
     * 24-hour grid for presence simulation. It is filled from PresenceSimulator.schedule, and
     * edits come back through onSchedulerChange.
     */
    @BindView(R.id.scheduler_24h)
    PresenceSimulatorScheduler scheduler_24h;
    /**
     * Controllers of the parent whose device lists mType's property, built in onActivityCreated;
     * the save menu item writes to each of them.
     */
    ArrayList<DeviceController> deviceControllersList;
    /**
     * Set only by instantiate, and nothing is stored in the arguments bundle. A fragment rebuilt
     * by the framework from its arguments therefore has it null, and onActivityCreated dismisses
     * at once.
     */
    SCHEDULE_TYPE mType;
    Toolbar mToolbar;
    /**
     * Working schedule that every listener edits and that the save writes. A successful read from
     * the reference controller replaces it wholesale.
     */
    Schedule mSchedule;
    /**
     * Scene-picker page last used: -1 until a scene callback sets 0, 1 or 2. It is passed back to
     * SceneDialogFragment.instantiate each time the picker opens.
     */
    int mLastScenePage = -1;
    /**
     * The single controller whose events reach mListener; also used to tell plugs from lights and
     * to decide whether the scene row is shown.
     */
    DeviceController referenceController;
    /**
     * True when the dialog was opened with a legacy schedule (com.melmelio.core.model): the parent
     * then gets the saved schedule back in that generation.
     */
    boolean mLegacy;
    /**
     * Device callbacks, received only from referenceController. Reads refresh the views and a
     * confirmed write hands the schedule to the parent.
     */
    private final DeviceController.DeviceListener mListener = new SimpleDeviceListener() {
        @Override
        public void onConnected(final DeviceController controller) {
            // Requests the current schedule for the dialog's type, using the same string
            // SCHEDULE_TYPE.getProperty gives; the answer arrives in onRead.
            switch(mType){
                case NIGHTLIGHT:
                    controller.read("nightlight");
                    break;
                case DAWN_SIMULATOR:
                    controller.read("dawn_simulator");
                    break;
                case PRESENCE_SIMULATOR:
                    controller.read("presence_simulator");
                    break;
                case PROGRAM:
                    controller.read("program");
                    break;
            }
        }

        @Override
        public void onWrite(DeviceController controller, String property, Object... value) {
            // The property must match mType, so a write of another schedule type on the same
            // controller neither notifies the parent nor closes this dialog.
            if(property.equals("nightlight") && mType.equals(SCHEDULE_TYPE.NIGHTLIGHT)
                || property.equals("dawn_simulator") && mType.equals(SCHEDULE_TYPE.DAWN_SIMULATOR)
                || property.equals("presence_simulator") && mType.equals(SCHEDULE_TYPE.PRESENCE_SIMULATOR)
                || property.equals("program") && mType.equals(SCHEDULE_TYPE.PROGRAM)){
                // value[0] is cast to the schedules model. For a dialog opened with a legacy
                // schedule it is converted back so the parent receives the model it passed in.
                if (mLegacy) {
                    ((OnScheduleChangeListener)getParentFragment()).onScheduleChange(toLegacySchedule((Schedule)value[0]));
                } else {
                    ((OnScheduleChangeListener)getParentFragment()).onScheduleChange((Schedule)value[0]);
                }
                // Closes only after the parent has been told, so the dialog stays open until the
                // reference controller confirms the write.
                dismiss();
            }
        }

        @Override
        public void onRead(final DeviceController controller, final String property, final Object... value) {
            // Same type filter as onWrite; reads of other schedule properties leave the dialog
            // untouched.
            if(property.equals("nightlight") && mType.equals(SCHEDULE_TYPE.NIGHTLIGHT)
                    || property.equals("dawn_simulator") && mType.equals(SCHEDULE_TYPE.DAWN_SIMULATOR)
                    || property.equals("presence_simulator") && mType.equals(SCHEDULE_TYPE.PRESENCE_SIMULATOR)
                    || property.equals("program") && mType.equals(SCHEDULE_TYPE.PROGRAM)){
                Schedule schedule = (Schedule)value[0];
                // A null value keeps the current mSchedule and views as they are.
                if(schedule != null) {
                    // Replaces the working schedule with the device's copy, so unsaved edits made
                    // before this read are discarded.
                    mSchedule = schedule;
                    enable_switch.setChecked(mSchedule.enabled);
                    switch(mType){
                        case NIGHTLIGHT:
                            start_time.setText(showHour((((Nightlight)mSchedule).startTime)));
                            end_time.setText(showHour((((Nightlight)mSchedule).endTime)));
                            break;
                        case DAWN_SIMULATOR:
                            start_time.setText(showHour((((DawnSimulator)mSchedule).startTime)));
                            if(((DawnSimulator)mSchedule).endOn) end_time.setText(R.string.never);
                            else end_time.setText(showHour((((DawnSimulator)mSchedule).endTime)));
                            dawn_duration.setProgress(((DawnSimulator)mSchedule).dawnDuration);
                            break;
                        case PRESENCE_SIMULATOR:
                            scheduler_24h.setSchedule(((PresenceSimulator)mSchedule).schedule);
                            random_schedule_switch.setChecked(((PresenceSimulator) mSchedule).randomSchedule);
                            break;
                        case PROGRAM:
                            start_time.setText(showHour((((Program)mSchedule).startTime)));
                            turn_on_off.setChecked(((Program)mSchedule).turnOn);
                            layout_schedule_scene.setAlpha(((Program)mSchedule).turnOn ? 1.f : 0.3f);
                            // Returning true consumes the touch. While the program has turnOn
                            // false the short-circuit skips onTouchEvent, so the brightness bar
                            // cannot be dragged. Otherwise the bar handles the event itself.
                            schedule_brightness.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    return (mType.equals(SCHEDULE_TYPE.PROGRAM) && !((Program)mSchedule).turnOn) || schedule_brightness.onTouchEvent(event);
                                }
                            });
                            break;
                    }

                    // The view order is shifted by one: day_7 shows daysOfWeek[0], and day_1 to
                    // day_6 show indices 1 to 6.
                    day_1.setActivated(mSchedule.daysOfWeek[1]);
                    day_2.setActivated(mSchedule.daysOfWeek[2]);
                    day_3.setActivated(mSchedule.daysOfWeek[3]);
                    day_4.setActivated(mSchedule.daysOfWeek[4]);
                    day_5.setActivated(mSchedule.daysOfWeek[5]);
                    day_6.setActivated(mSchedule.daysOfWeek[6]);
                    day_7.setActivated(mSchedule.daysOfWeek[0]);

                    // The mode decides the scene's type. Mode 0 holds an Integer white temperature
                    // drawn through ColorTemperaturePicker.getColor, mode 1 holds a float[] HSV
                    // triple, and mode 2 holds a Sequence drawn as a gradient.
                    if (mSchedule.mode == 0) {
                        schedule_sequence.setVisibility(View.GONE);
                        schedule_color.setVisibility(View.VISIBLE);
                        schedule_color.setImageDrawable(new ColorDrawable(ColorTemperaturePicker.getColor((Integer) mSchedule.scene)));
                    } else if (mSchedule.mode == 1) {
                        schedule_sequence.setVisibility(View.GONE);
                        schedule_color.setVisibility(View.VISIBLE);
                        schedule_color.setImageDrawable(new ColorDrawable(Color.HSVToColor((float[])mSchedule.scene)));
                    } else if (mSchedule.mode == 2) {
                        schedule_color.setVisibility(View.GONE);
                        schedule_sequence.setVisibility(View.VISIBLE);
                        Sequence sequence = (Sequence)mSchedule.scene;
                        // GradientDrawable needs an int[], so the sequence's boxed color list is
                        // unboxed entry by entry; for example three colors give a three-stop
                        // left-to-right gradient.
                        int[] colors = new int[sequence.colors.size()];
                        for (int i = 0; i < colors.length; i++)
                            colors[i] = sequence.colors.get(i);
                        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
                        schedule_sequence.setImageDrawable(drawable);
                    }

                    schedule_brightness.setProgress(mSchedule.brightness);

                    // The brightness bar's thumb and track take the scene's color; this path tints
                    // sequences white.
                    ColorStateList colorStateList;
                    if (mSchedule.mode == 0) {
                        colorStateList = ColorStateList.valueOf(ColorTemperaturePicker.getColor((Integer) mSchedule.scene));
                    } else if (mSchedule.mode == 1) {
                        colorStateList = ColorStateList.valueOf(Color.HSVToColor((float[]) mSchedule.scene));
                    } else {
                        colorStateList = ColorStateList.valueOf(Color.WHITE);
                    }
                    AbsSeekBarCompat.setThumbTintList(schedule_brightness, colorStateList);
                    AbsSeekBarCompat.setProgressTintList(schedule_brightness, colorStateList);
                }
            }
        }
    };

    /**
     * Stores the result of the type-matching deepClone as the working schedule. TIMER has no case,
     * so mSchedule stays null and onActivityCreated puts ScheduleTimer's default in its place. The
     * schedule's class must match mType or the cast throws.
     */
    public static ScheduleDialogFragment instantiate(SCHEDULE_TYPE mType, Schedule schedule) {
        Bundle args = new Bundle();
        ScheduleDialogFragment fragment = new ScheduleDialogFragment();
        switch(mType){
            case NIGHTLIGHT:
                fragment.mSchedule = ((Nightlight)schedule).deepClone();
                break;
            case DAWN_SIMULATOR:
                fragment.mSchedule = ((DawnSimulator)schedule).deepClone();
                break;
            case PRESENCE_SIMULATOR:
                fragment.mSchedule = ((PresenceSimulator)schedule).deepClone();
                break;
            case PROGRAM:
                fragment.mSchedule = ((Program)schedule).deepClone();
                break;
        }
        fragment.mType = mType;
        // The bundle is empty; the type and schedule live only in fields of this instance.
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Opens a legacy schedule (com.melmelio.core.model) under its "type_" key: "type_nightlight",
     * "type_dawn_simulator", "type_presence_simulator" or "type_program". The dialog edits it as
     * the matching schedule of the schedules model.
     */
    public static ScheduleDialogFragment instantiate(String type, com.melmelio.core.model.Schedule schedule) {
        // Example: "type_dawn_simulator" loses the leading "type_" to become "dawn_simulator",
        // then "DAWN_SIMULATOR" under the root locale. A name with no enum constant makes valueOf
        // throw IllegalArgumentException.
        SCHEDULE_TYPE scheduleType = SCHEDULE_TYPE.valueOf(type.replaceFirst("^type_", "").toUpperCase(Locale.ROOT));
        ScheduleDialogFragment fragment = instantiate(scheduleType, toSchedule(schedule));
        fragment.mLegacy = true;
        return fragment;
    }

    /**
     * Builds the schedules-model twin of a legacy schedule field by field. Any schedule that is
     * not a nightlight, dawn simulator or presence simulator is cast to Program.
     */
    static Schedule toSchedule(com.melmelio.core.model.Schedule s) {
        if (s instanceof com.melmelio.core.model.Nightlight) {
            com.melmelio.core.model.Nightlight n = (com.melmelio.core.model.Nightlight) s;
            return new Nightlight(n.enabled, n.startTime, n.endTime, n.daysOfWeek, n.mode, n.scene, n.brightness);
        } else if (s instanceof com.melmelio.core.model.DawnSimulator) {
            com.melmelio.core.model.DawnSimulator d = (com.melmelio.core.model.DawnSimulator) s;
            return new DawnSimulator(d.enabled, d.startTime, d.endTime, d.endOn, d.dawnDuration, d.daysOfWeek, d.mode, d.scene, d.brightness);
        } else if (s instanceof com.melmelio.core.model.PresenceSimulator) {
            com.melmelio.core.model.PresenceSimulator p = (com.melmelio.core.model.PresenceSimulator) s;
            return new PresenceSimulator(p.enabled, p.schedule, p.randomSchedule, p.daysOfWeek, p.mode, p.scene, p.brightness);
        } else {
            com.melmelio.core.model.Program p = (com.melmelio.core.model.Program) s;
            return new Program(p.enabled, p.startTime, p.daysOfWeek, p.turnOn, p.mode, p.scene, p.brightness);
        }
    }

    /**
     * Inverse of toSchedule, with the same fields in the same order and the same fallthrough to
     * Program.
     */
    static com.melmelio.core.model.Schedule toLegacySchedule(Schedule s) {
        if (s instanceof Nightlight) {
            Nightlight n = (Nightlight) s;
            return new com.melmelio.core.model.Nightlight(n.enabled, n.startTime, n.endTime, n.daysOfWeek, n.mode, n.scene, n.brightness);
        } else if (s instanceof DawnSimulator) {
            DawnSimulator d = (DawnSimulator) s;
            return new com.melmelio.core.model.DawnSimulator(d.enabled, d.startTime, d.endTime, d.endOn, d.dawnDuration, d.daysOfWeek, d.mode, d.scene, d.brightness);
        } else if (s instanceof PresenceSimulator) {
            PresenceSimulator p = (PresenceSimulator) s;
            return new com.melmelio.core.model.PresenceSimulator(p.enabled, p.schedule, p.randomSchedule, p.daysOfWeek, p.mode, p.scene, p.brightness);
        } else {
            Program p = (Program) s;
            return new com.melmelio.core.model.Program(p.enabled, p.startTime, p.daysOfWeek, p.turnOn, p.mode, p.scene, p.brightness);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops the dialog title bar; the toolbar in the layout serves as the header and onStart
        // stretches the window to full screen.
        setStyle(STYLE_NO_TITLE, R.style.AppTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LAYOUT_ID, container, false);
        // Binds every @BindView field to the inflated view before it is returned.
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The toolbar has no @BindView, so it is looked up here, before onActivityCreated uses it.
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        layout_start_time = view.findViewById(R.id.layout_start_time);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a type there is nothing to show or write, so the dialog closes before any
        // controller is touched.
        if (mType == null) {
            Log.e(getClass().getName(), "onActivityCreated() mType is null => close the dialog");
            dismiss();
            return;
        }

        TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);

        deviceControllersList = new ArrayList<>();
        // Example: if the parent has a color bulb and a plug and only the bulb lists "nightlight",
        // a nightlight save writes to the bulb alone.
        for (DeviceController controller: ((DeviceControlFragment)getParentFragment()).getControllers())
            if(controller.getDevice().getProperties().contains(mType.getProperty())) deviceControllersList.add(controller);
        // referenceController is set through setReferenceController, else it is the parent's first
        // controller. Only this controller's reads and writes reach mListener, even though a save
        // writes to every controller in deviceControllersList.
        if (referenceController == null) {
            // Falls back to the parent's first controller, so the parent's controller list must
            // not be empty.
            referenceController = ((DeviceControlFragment)getParentFragment()).getControllers().get(0);
        }
        // Matched by unregisterDeviceListener in onDestroy.
        referenceController.registerDeviceListener(mListener);

        mToolbar.setTitle(mType.getTitleResId());
        mToolbar.inflateMenu(R.menu.dialog_fragment_schedule);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Save only writes. The dialog closes later, in mListener.onWrite, once the
                // reference controller reports the write.
                if (item.getItemId() == R.id.menu_save) {
                    for(DeviceController controller : deviceControllersList) controller.write(mType.getProperty(), mSchedule);
                }
                // Every menu item is reported as handled, including ones that are not save.
                return true;
            }
        });
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With unsaved edits, back asks for confirmation, and only OK dismisses. Cancel
                // passes a null listener and just closes the alert.
                if (mSchedule.hasChangeToSave()) {
                    new AlertDialog.Builder(getContext()).setMessage(getString(R.string.ignore_change)).
                            setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dismiss();
                                }
                            }).show();
                } else {
                    dismiss();
                }
            }
        });

        // Capabilities are collected from all of the parent's controllers, not only the filtered
        // ones. This chooses the defaults and the picker's light mode.
        boolean containsColor = false, containsWhiteBrightness = false, containsWhiteTemperature = false;
        int fixedWhiteTemperature = 100;

        for (DeviceController controller: ((DeviceControlFragment)getParentFragment()).getControllers()){
            ArrayList<String> properties = controller.getDevice().getProperties();
            if(!containsColor && properties.contains("color")) containsColor = true;
            if(!containsWhiteBrightness && properties.contains("white_brightness")) containsWhiteBrightness = true;
            if(!containsWhiteTemperature && properties.contains("white_temperature")) containsWhiteTemperature = true;
            // The value is replaced only while it still equals 100, so it ends as the first
            // controller value that differs from 100. Example: 100, then -1, then 50 gives -1.
            if(fixedWhiteTemperature == 100) fixedWhiteTemperature = controller.getDevice().getFixedWhiteTemperature();
        }

        // Light mode for the scene picker: 0 when no device has "color", 1 when color exists but
        // no "white_brightness", and 2 when both exist.
        int lightMode = !containsColor ? 0 : !containsWhiteBrightness ? 1 : 2;
        // Copied into a final local so the click listeners below can capture it.
        final boolean finalContainsWhiteTemperature = containsWhiteTemperature;

        if(mType != null) {
            switch (mType) {
                case NIGHTLIGHT:
                    // Each type builds its default only when no schedule came from instantiate,
                    // then hides the rows it does not use.
                    if(mSchedule == null) mSchedule = Nightlight.getDefaultNightlight(containsColor, fixedWhiteTemperature);
                    text_start_time.setText(R.string.nightlight_start_time);
                    text_end_time.setText(R.string.nightlight_end_time);
                    mLayoutDawnDuration.setVisibility(View.GONE);
                    layout_scheduler_24h.setVisibility(View.GONE);
                    layout_random_scheduler.setVisibility(View.GONE);
                    layout_turn_on_off.setVisibility(View.GONE);
                    break;
                case DAWN_SIMULATOR:
                    if(mSchedule == null)  mSchedule = DawnSimulator.getDefaultDawnSimulator(containsColor, fixedWhiteTemperature);
                    text_start_time.setText(R.string.dawn_simulator_start_time);
                    text_end_time.setText(R.string.dawn_simulator_end_time);
                    layout_scheduler_24h.setVisibility(View.GONE);
                    layout_random_scheduler.setVisibility(View.GONE);
                    layout_turn_on_off.setVisibility(View.GONE);
                    break;
                case PRESENCE_SIMULATOR:
                    if(mSchedule == null){
                        // A device descriptor that lacks "white_brightness" selects the plug
                        // default. A null descriptor or one with white brightness selects the
                        // light default.
                        if (referenceController.getDevice().getDeviceDescriptor() != null && !referenceController.getDevice().getDeviceDescriptor().getProperties().contains("white_brightness")) {
                            // PLUG
                            mSchedule = PresenceSimulator.getDefaultPresenceSimulatorForPlug();
                        } else {
                            // LIGHT
                            mSchedule = PresenceSimulator.getDefaultPresenceSimulator(containsColor, fixedWhiteTemperature);
                        }
                    }
                    // Makes scheduler_24h report hour-grid edits to onSchedulerChange.
                    scheduler_24h.setFragmentForCallback(this);
                    layout_start_time.setVisibility(View.GONE);
                    layout_end_time.setVisibility(View.GONE);
                    mLayoutDawnDuration.setVisibility(View.GONE);
                    layout_turn_on_off.setVisibility(View.GONE);
                    break;
                case PROGRAM:
                    if(mSchedule == null) mSchedule = Program.getDefaultProgram(containsColor, fixedWhiteTemperature);
                    text_start_time.setText(R.string.nightlight_start_time);
                    layout_end_time.setVisibility(View.GONE);
                    mLayoutDawnDuration.setVisibility(View.GONE);
                    layout_scheduler_24h.setVisibility(View.GONE);
                    layout_random_scheduler.setVisibility(View.GONE);
                    break;
                case TIMER:
                    if(mSchedule == null) mSchedule = ScheduleTimer.getDefaultProgram();
                    text_start_time.setText(R.string.nightlight_start_time);
                    layout_end_time.setVisibility(View.GONE);
                    mLayoutDawnDuration.setVisibility(View.GONE);
                    layout_scheduler_24h.setVisibility(View.GONE);
                    layout_random_scheduler.setVisibility(View.GONE);
                    break;
            }
        }

        // The views are filled before any listener is attached, so this first fill does not mark
        // the schedule as changed.
        enable_switch.setChecked(mSchedule.enabled);
        switch(mType){
            case NIGHTLIGHT:
                start_time.setText(showHour((((Nightlight)mSchedule).startTime)));
                end_time.setText(showHour((((Nightlight)mSchedule).endTime)));
                break;
            case DAWN_SIMULATOR:
                start_time.setText(showHour((((DawnSimulator)mSchedule).startTime)));
                if(((DawnSimulator)mSchedule).endOn) end_time.setText(R.string.never);
                else end_time.setText(showHour((((DawnSimulator)mSchedule).endTime)));
                // The dawn duration ranges from 0 to 60, and the label shows the current value
                // through the format_min string.
                dawn_duration.setMax(60);
                dawn_duration.setProgress(((DawnSimulator)mSchedule).dawnDuration);
                text_dawn.setText(getString(R.string.format_min, dawn_duration.getProgress()));
                AbsSeekBarCompat.setThumbTintList(dawn_duration, ColorStateList.valueOf(Color.WHITE));
                AbsSeekBarCompat.setProgressTintList(dawn_duration, ColorStateList.valueOf(Color.WHITE));
                break;
            case PRESENCE_SIMULATOR:
                scheduler_24h.setSchedule(((PresenceSimulator) mSchedule).schedule);
                random_schedule_switch.setChecked(((PresenceSimulator) mSchedule).randomSchedule);
                // A presence schedule on a device that is not a light shows no scene row.
                if(!referenceController.getDevice().isLight()) layout_schedule_scene.setVisibility(View.GONE);
                break;
            case PROGRAM:
                start_time.setText(showHour(((Program)mSchedule).startTime));
                turn_on_off.setChecked(((Program)mSchedule).turnOn);
                layout_schedule_scene.setAlpha(((Program)mSchedule).turnOn ? 1.f : 0.3f);
                // Same touch gate as in onRead: brightness is frozen while the program's turnOn is
                // false.
                schedule_brightness.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return (mType.equals(SCHEDULE_TYPE.PROGRAM) && !((Program)mSchedule).turnOn) || schedule_brightness.onTouchEvent(event);
                    }
                });
                break;
            case TIMER:
                // A timer shows its timeout as a plain number in the start-time field rather than
                // as an hour.
                start_time.setText(String.valueOf(((ScheduleTimer)mSchedule).timeout));
                turn_on_off.setChecked(((ScheduleTimer)mSchedule).turnOn);
                break;
        }

        // Each button shows the first character of its day's name; weekDay is called with the same
        // index that is read from daysOfWeek.
        day_1.setText(DateUtils.weekDay(getContext(), 1).substring(0, 1));
        day_1.setActivated(mSchedule.daysOfWeek[1]);
        day_2.setText(DateUtils.weekDay(getContext(), 2).substring(0, 1));
        day_2.setActivated(mSchedule.daysOfWeek[2]);
        day_3.setText(DateUtils.weekDay(getContext(), 3).substring(0, 1));
        day_3.setActivated(mSchedule.daysOfWeek[3]);
        day_4.setText(DateUtils.weekDay(getContext(), 4).substring(0, 1));
        day_4.setActivated(mSchedule.daysOfWeek[4]);
        day_5.setText(DateUtils.weekDay(getContext(), 5).substring(0, 1));
        day_5.setActivated(mSchedule.daysOfWeek[5]);
        day_6.setText(DateUtils.weekDay(getContext(), 6).substring(0, 1));
        day_6.setActivated(mSchedule.daysOfWeek[6]);
        day_7.setText(DateUtils.weekDay(getContext(), 0).substring(0, 1));
        day_7.setActivated(mSchedule.daysOfWeek[0]);

        // In mode 0 with a null scene, neither view's visibility is changed, so the layout's
        // defaults stand.
        if (mSchedule.mode == 0) {
            if(mSchedule.scene != null) {
                schedule_color.setImageDrawable(new ColorDrawable(ColorTemperaturePicker.getColor((Integer) mSchedule.scene)));
                schedule_sequence.setVisibility(View.GONE);
            }
        } else if (mSchedule.mode == 1) {
            schedule_color.setImageDrawable(new ColorDrawable(Color.HSVToColor((float[])mSchedule.scene)));
            schedule_sequence.setVisibility(View.GONE);
        } else if (mSchedule.mode == 2) {
            Sequence sequence = (Sequence)mSchedule.scene;
            int[] colors = new int[sequence.colors.size()];
            for (int i=0; i<colors.length; i++)
                colors[i] = sequence.colors.get(i);
            GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
            schedule_sequence.setImageDrawable(drawable);
            schedule_color.setVisibility(View.GONE);
        }
        schedule_brightness.setProgress(mSchedule.brightness);

        // A sequence with preset 12 tints the bar with colors.get(6); any other preset uses
        // colors.get(3). That requires at least 7 or 4 colors respectively.
        if(mSchedule.scene != null){
            ColorStateList colorStateList;
            if(mSchedule.mode == 0) {
                colorStateList = ColorStateList.valueOf(ColorTemperaturePicker.getColor((Integer) mSchedule.scene));
            } else if(mSchedule.mode == 1) {
                colorStateList = ColorStateList.valueOf(Color.HSVToColor((float[])mSchedule.scene));
            } else {
                colorStateList = ((Sequence)mSchedule.scene).preset == 12 ?
                        ColorStateList.valueOf(((Sequence)mSchedule.scene).colors.get(6)) :
                        ColorStateList.valueOf(((Sequence)mSchedule.scene).colors.get(3));
            }

            AbsSeekBarCompat.setThumbTintList(schedule_brightness, colorStateList);
            AbsSeekBarCompat.setProgressTintList(schedule_brightness, colorStateList);
        }

        // Each editing listener sets the change flag before storing its value, so back asks for
        // confirmation afterwards.
        enable_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSchedule.setHasChangeToSave(true);
                mSchedule.enabled = isChecked;
            }
        });

        // Each listener reads its starting hour and minute from mSchedule now. Later picks update
        // those fields, so the picker reopens at the last chosen time.
        start_time.setOnClickListener(new HourClickListener(true));
        end_time.setOnClickListener(new HourClickListener(false));
        // The label follows the thumb live, but the schedule takes the duration only when the
        // finger lifts.
        dawn_duration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                text_dawn.setText(getString(R.string.format_min, dawn_duration.getProgress()));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mSchedule.setHasChangeToSave(true);
                if(mType.equals(SCHEDULE_TYPE.DAWN_SIMULATOR)) ((DawnSimulator)mSchedule).dawnDuration = seekBar.getProgress();
            }
        });

        // Only a presence schedule is updated; for other types the toggle is ignored.
        random_schedule_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(mType.equals(SCHEDULE_TYPE.PRESENCE_SIMULATOR)){
                    mSchedule.setHasChangeToSave(true);
                    ((PresenceSimulator)mSchedule).randomSchedule = b;
                }
            }
        });

        // For a program, the toggle stores turnOn, dims the scene row to 0.3 alpha when off, and
        // installs a new touch gate that captures the new state b.
        turn_on_off.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, final boolean b) {
                if(mType.equals(SCHEDULE_TYPE.PROGRAM)){
                    mSchedule.setHasChangeToSave(true);
                    ((Program)mSchedule).turnOn = b;
                    layout_schedule_scene.setAlpha(b ? 1.f : 0.3f);
                    schedule_brightness.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return (mType.equals(SCHEDULE_TYPE.PROGRAM) && !b) || schedule_brightness.onTouchEvent(event);
                        }
                    });
                }
            }
        });

        // day_7 edits index 0, matching the labels and states set above.
        day_1.setOnClickListener(new DayClickListener(1));
        day_2.setOnClickListener(new DayClickListener(2));
        day_3.setOnClickListener(new DayClickListener(3));
        day_4.setOnClickListener(new DayClickListener(4));
        day_5.setOnClickListener(new DayClickListener(5));
        day_6.setOnClickListener(new DayClickListener(6));
        day_7.setOnClickListener(new DayClickListener(0));

        // The scene picker is wired only when fixedWhiteTemperature ended as -1. Any other value
        // leaves both scene views dimmed and without click listeners.
        if(fixedWhiteTemperature == -1) {
            schedule_color.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The change flag is set before the turnOn check. The picker opens only for
                    // non-program schedules or for programs that turn the light on.
                    mSchedule.setHasChangeToSave(true);
                    if (!mType.equals(SCHEDULE_TYPE.PROGRAM) || ((Program) mSchedule).turnOn) {
                        // The picker opens as a child fragment, with the last page, light mode,
                        // white-temperature support and the current mode and scene.
                        SceneDialogFragment.instantiate(mLastScenePage, lightMode, finalContainsWhiteTemperature, mSchedule.mode, mSchedule.scene).show(getChildFragmentManager(), null);
                    }
                }
            });

            schedule_sequence.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSchedule.setHasChangeToSave(true);
                    if (!mType.equals(SCHEDULE_TYPE.PROGRAM) || ((Program) mSchedule).turnOn) {
                        SceneDialogFragment.instantiate(mLastScenePage, lightMode, finalContainsWhiteTemperature, mSchedule.mode, mSchedule.scene).show(getChildFragmentManager(), null);
                    }
                }
            });
        } else {
            schedule_color.setAlpha(0.3f);
            schedule_sequence.setAlpha(0.3f);
        }

        // Brightness is stored only when the drag ends; intermediate progress values are ignored.
        schedule_brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mSchedule.setHasChangeToSave(true);
                mSchedule.brightness = seekBar.getProgress();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Full-screen window with the standard dialog animation. Both dialog and window are
        // checked because either can be null here.
        Dialog dialog = getDialog();
        if (dialog != null) {
            if (dialog.getWindow() != null) {
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setWindowAnimations(android.R.style.Animation_Dialog);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // referenceController is null when onActivityCreated stopped before choosing one and no
        // controller was set.
        if (referenceController != null) {
            referenceController.unregisterDeviceListener(mListener);
        }
    }

    /**
     * Formats an hour as two-digit hour, colon, two-digit minute. Example: Hour(7, 5) gives
     * "07:05" and Hour(23, 45) gives "23:45". A null hour gives the empty string.
     */
    String showHour(Hour time) {
        String retour ="";
        if(time != null) {
            int h = time.hourOfDay;
            int m = time.minute;
            retour = h < 10 ? "0" + h : h + "";
            retour += ":";
            retour += m < 10 ? "0" + m : m + "";
        }
        return retour;
    }

    /**
     * The day index must be within daysOfWeek's length; indices 0 to 6 are used here.
     */
    void setRepeat(Schedule schedule, int day, boolean isRepeat){
        schedule.daysOfWeek[day] = isRepeat;
    }

    /**
     * Opens the time picker for a start or end time, writes the chosen time into mSchedule and
     * refreshes the matching text field.
     */
    private class HourClickListener implements View.OnClickListener {

        private boolean start;
        private int hour;
        private int min;

        /**
         * Only nightlight, dawn simulator and program seed a starting time; other types leave hour
         * and min at 0.
         */
        private HourClickListener(boolean start) {
            this.start = start;
            switch(mType){
                case NIGHTLIGHT:
                    hour = (start ?((Nightlight)mSchedule).startTime : ((Nightlight)mSchedule).endTime).hourOfDay;
                    min = (start ?((Nightlight)mSchedule).startTime : ((Nightlight)mSchedule).endTime).minute;
                    break;
                case DAWN_SIMULATOR:
                    hour = (start ?((DawnSimulator)mSchedule).startTime : ((DawnSimulator)mSchedule).endTime).hourOfDay;
                    min = (start ?((DawnSimulator)mSchedule).startTime : ((DawnSimulator)mSchedule).endTime).minute;
                    break;
                case PROGRAM:
                    hour = ((Program)mSchedule).startTime.hourOfDay;
                    min = ((Program)mSchedule).startTime.minute;
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            // The picker reports the chosen time through onTimeSet; a -1 in either hour or minute
            // leaves the schedule untouched.
            TimePickerDialog dialog = new TimePickerDialog(getActivity(),
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePickerDialog tpd, int tpdHour, int tpdMin) {
                            if (tpdHour != -1 && tpdMin != -1) {
                                mSchedule.setHasChangeToSave(true);
                                switch (mType) {
                                    case NIGHTLIGHT:
                                        // A missing start or end Hour is created, and an existing
                                        // one is changed in place.
                                        StartAndEndTime nightlight = (StartAndEndTime) mSchedule;
                                        if (start) {
                                            if (nightlight.getStartTime() == null)
                                                nightlight.setStartTime(new Hour(tpdHour, tpdMin));
                                            else {
                                                nightlight.getStartTime().hourOfDay = tpdHour;
                                                nightlight.getStartTime().minute = tpdMin;
                                            }
                                            start_time.setText(showHour(nightlight.getStartTime()));
                                            // Stores the picked time so the next open of this
                                            // listener starts there.
                                            hour = tpdHour;
                                            min = tpdMin;
                                        } else {
                                            if (nightlight.getEndTime() == null)
                                                nightlight.setEndTime(new Hour(tpdHour, tpdMin));
                                            else {
                                                nightlight.getEndTime().hourOfDay = tpdHour;
                                                nightlight.getEndTime().minute = tpdMin;
                                            }
                                            end_time.setText(showHour(nightlight.getEndTime()));
                                            hour = tpdHour;
                                            min = tpdMin;
                                        }
                                        break;
                                    case DAWN_SIMULATOR:
                                        StartAndEndTime dawnSimulator = (StartAndEndTime) mSchedule;
                                        if (start) {
                                            if (dawnSimulator.getStartTime() == null)
                                                dawnSimulator.setStartTime(new Hour(tpdHour, tpdMin));
                                            else {
                                                dawnSimulator.getStartTime().hourOfDay = tpdHour;
                                                dawnSimulator.getStartTime().minute = tpdMin;
                                            }
                                            start_time.setText(showHour(dawnSimulator.getStartTime()));
                                            hour = tpdHour;
                                            min = tpdMin;
                                        } else {
                                            if (dawnSimulator.getEndTime() == null)
                                                dawnSimulator.setEndTime(new Hour(tpdHour, tpdMin));
                                            else {
                                                dawnSimulator.getEndTime().hourOfDay = tpdHour;
                                                dawnSimulator.getEndTime().minute = tpdMin;
                                            }
                                            // With endOn set, the field shows "never" even though
                                            // the picked end time is still stored in the schedule.
                                            if(((DawnSimulator)mSchedule).endOn){
                                                end_time.setText(R.string.never);
                                                hour = tpdHour;
                                                min = tpdMin;
                                            }else{
                                                end_time.setText(showHour(dawnSimulator.getEndTime()));
                                                hour = tpdHour;
                                                min = tpdMin;
                                            }
                                        }
                                        break;
                                    case PROGRAM:
                                        // Program is reached through StartAndEndTime, but only its
                                        // start time is edited.
                                        StartAndEndTime program = (StartAndEndTime) mSchedule;
                                        if (program.getStartTime() == null)
                                            program.setStartTime(new Hour(tpdHour, tpdMin));
                                        else {
                                            program.getStartTime().hourOfDay = tpdHour;
                                            program.getStartTime().minute = tpdMin;
                                        }
                                        start_time.setText(showHour(program.getStartTime()));
                                        hour = tpdHour;
                                        min = tpdMin;
                                        break;
                                }
                            }
                        }
                    }, hour, min);
            // The shared picker dialog hides its seek bar and text view for schedule times.
            dialog.getSeekBar().setVisibility(View.GONE);
            dialog.getTextView().setVisibility(View.GONE);
            // Only the dawn end time shows the checkbox. Checking it sets endOn at once and dims
            // the picker to 0.3 alpha. end_time's label changes only in onTimeSet.
            if(mType.equals(SCHEDULE_TYPE.DAWN_SIMULATOR) && !start) {
                dialog.getTimePicker().setAlpha(((DawnSimulator)mSchedule).endOn ? 0.3f : 1.f);
                dialog.getLayoutCheckBox().setVisibility(View.VISIBLE);
                dialog.getCheckBox().setChecked(((DawnSimulator)mSchedule).endOn);
                dialog.getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        ((DawnSimulator) mSchedule).endOn = b;
                        dialog.getTimePicker().setAlpha(b ? 0.3f : 1.f);
                    }
                });
            }
            dialog.show();
        }
    }

    /**
     * Toggles one day's repeat flag in the schedule and its button.
     */
    private class DayClickListener implements View.OnClickListener {

        private int dayIndex;

        private DayClickListener(int dayIndex) {
            this.dayIndex = dayIndex;
        }

        @Override
        public void onClick(View v) {
            mSchedule.setHasChangeToSave(true);
            // v is the clicked day button, so the stored value is the opposite of its current
            // state. Toggling the same button afterwards keeps the view and daysOfWeek equal.
            setRepeat(mSchedule, dayIndex, !v.isActivated());
            if(dayIndex == 1) day_1.setActivated(!day_1.isActivated());
            else if(dayIndex == 2) day_2.setActivated(!day_2.isActivated());
            else if(dayIndex == 3) day_3.setActivated(!day_3.isActivated());
            else if(dayIndex == 4) day_4.setActivated(!day_4.isActivated());
            else if(dayIndex == 5) day_5.setActivated(!day_5.isActivated());
            else if(dayIndex == 6) day_6.setActivated(!day_6.isActivated());
            else if(dayIndex == 0) day_7.setActivated(!day_7.isActivated());
        }
    }

    @Override
    public void onFavoriteClick(Favorite favorite) {
        // Records page 0 for the next opening of the scene picker.
        mLastScenePage = 0;
        mSchedule.setMode(favorite.lightMode);
        float[] hsv = new float[3];
        // Mode 0 stores the favorite's white temperature as an Integer. Otherwise the favorite's
        // color int is converted to an HSV triple and stored.
        if (mSchedule.mode == 1) Color.colorToHSV(favorite.color, hsv);
        mSchedule.scene = mSchedule.mode == 0 ? favorite.whiteTemperature : hsv;
        // Brightness comes from the favorite's white or color brightness to match the mode, and
        // the bar is moved to it.
        mSchedule.brightness = mSchedule.mode == 0 ? favorite.whiteBrightness : favorite.colorBrightness;

        if (mSchedule.mode == 0) {
            schedule_color.setImageDrawable(new ColorDrawable(ColorTemperaturePicker.getColor((Integer) mSchedule.scene)));
        } else {
            schedule_color.setImageDrawable(new ColorDrawable(Color.HSVToColor((float[])mSchedule.scene)));
        }
        schedule_sequence.setVisibility(View.GONE);
        schedule_color.setVisibility(View.VISIBLE);
        schedule_brightness.setProgress(mSchedule.brightness);
        ColorStateList colorStateList;
        if(mSchedule.mode == 0) {
            colorStateList = ColorStateList.valueOf(ColorTemperaturePicker.getColor((Integer) mSchedule.scene));
        } else {
            colorStateList = ColorStateList.valueOf(Color.HSVToColor((float[]) mSchedule.scene));
        }
        AbsSeekBarCompat.setThumbTintList(schedule_brightness, colorStateList);
        AbsSeekBarCompat.setProgressTintList(schedule_brightness, colorStateList);
    }

    @Override
    public void onColorTemperatureClick(int lightMode, int whiteTemperature) {
        // Records page 1. In mode 1 the whiteTemperature argument is read as a color int and
        // converted to HSV. The stored brightness is left unchanged.
        mLastScenePage = 1;
        mSchedule.setMode(lightMode);
        float[] hsv = new float[3];
        if (mSchedule.mode == 1) {
            Color.colorToHSV(whiteTemperature, hsv);
        }
        mSchedule.scene = mSchedule.mode == 0 ? whiteTemperature : hsv;

        if (mSchedule.mode == 0) {
            schedule_color.setImageDrawable(new ColorDrawable(ColorTemperaturePicker.getColor((Integer) mSchedule.scene)));
        } else {
            schedule_color.setImageDrawable(new ColorDrawable(Color.HSVToColor((float[])mSchedule.scene)));
        }
        schedule_color.setVisibility(View.VISIBLE);
        schedule_sequence.setVisibility(View.GONE);
        ColorStateList colorStateList;
        if(mSchedule.mode == 0) {
            colorStateList = ColorStateList.valueOf(ColorTemperaturePicker.getColor((Integer) mSchedule.scene));
        } else {
            colorStateList = ColorStateList.valueOf(Color.HSVToColor((float[]) mSchedule.scene));
        }
        AbsSeekBarCompat.setThumbTintList(schedule_brightness, colorStateList);
        AbsSeekBarCompat.setProgressTintList(schedule_brightness, colorStateList);
    }

    @Override
    public void onSequenceClick(Sequence sequence){
        // Records page 2, stores the sequence as the scene and shows it as a gradient in place of
        // the color swatch.
        mLastScenePage = 2;
        mSchedule.setMode(2);
        mSchedule.scene = sequence;
        schedule_color.setVisibility(View.GONE);
        schedule_sequence.setVisibility(View.VISIBLE);
        int[] colors = new int[sequence.colors.size()];
        for (int i=0; i<colors.length; i++)
            colors[i] = sequence.colors.get(i);
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        schedule_sequence.setImageDrawable(drawable);

        // Same tint rule as in onActivityCreated: preset 12 uses the seventh color and other
        // presets the fourth.
        ColorStateList colorStateList = ((Sequence)mSchedule.scene).preset == 12 ?
                ColorStateList.valueOf(((Sequence)mSchedule.scene).colors.get(6)) :
                ColorStateList.valueOf(((Sequence)mSchedule.scene).colors.get(3));
        AbsSeekBarCompat.setThumbTintList(schedule_brightness, colorStateList);
        AbsSeekBarCompat.setProgressTintList(schedule_brightness, colorStateList);
    }

    /**
     * Keeps the array from scheduler_24h as the presence schedule's hours and flags a change.
     */
    @Override
    public void onSchedulerChange(boolean[] schedule) {
        mSchedule.setHasChangeToSave(true);
        ((PresenceSimulator)mSchedule).schedule = schedule;
    }

    /**
     * Takes effect only if called before onActivityCreated, which otherwise falls back to the
     * parent's first controller and registers mListener on it.
     */
    public void setReferenceController(DeviceController controller) {
        this.referenceController = controller;
    }

    /**
     * Each type pairs a title string resource with the device property used for reads and writes
     * and for choosing which controllers to save to.
     */
    public enum SCHEDULE_TYPE{
        NIGHTLIGHT(R.string.nightlight, "nightlight"),
        DAWN_SIMULATOR(R.string.dawn_simulator, "dawn_simulator"),
        PRESENCE_SIMULATOR(R.string.presence_simulator, "presence_simulator"),
        PROGRAM(R.string.program, "program"),
        TIMER(R.string.timer, "timer");

        int titleResId;
        String property;

        SCHEDULE_TYPE(int titleResId, String property){
            this.titleResId = titleResId;
            this.property = property;
        }

        public int getTitleResId(){
            return titleResId;
        }

        public String getProperty(){
            return property;
        }
    }

    /**
     * The parent fragment is cast to this interface. Both methods default to no-ops, so the parent
     * overrides only the overload matching the model it opened the dialog with.
     */
    interface OnScheduleChangeListener{
        default void onScheduleChange(Schedule schedule) {}

        default void onScheduleChange(com.melmelio.core.model.Schedule schedule) {}
    }
}
