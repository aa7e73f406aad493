/*
 * Shows color-sequence and candle-mode controls for the devices of the hosting activity, and turns
 * taps into property writes on every controller. onActivityCreated reads the activity's property
 * list to decide which sequences to list and which controls to show. It then attaches the
 * listeners and asks each connected controller for its fade duration. onRead copies that duration
 * into the smooth-transition switch. Both a switch change and a sequence pick write to the
 * controllers under a property chosen by device kind: Wi-Fi devices, GatewareController instances,
 * and all others. A sequence pick reuses the fade the switch currently shows.
 */
package com.melmelio.smart.control.lights;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceController;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.model.Sequence;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.adapters.SequencesAdapter;

import java.util.ArrayList;

public class AnimationsFragment extends DeviceControlFragment implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener, View.OnClickListener {
    public static final int LAYOUT_ID = R.layout.fragment_animations;
    /**
     * Holds the sequence rows; it is only created in onActivityCreated, so item clicks depend on
     * that having run.
     */
    private SequencesAdapter mAdapter;
    @BindView(R.id.smooth_transition_switch) SwitchCompat smooth_transition_switch;
    @BindView(R.id.candle_mode_activation) Button candle_mode_activation;
    @BindView(R.id.sequences_layout) LinearLayout sequences_layout;
    @BindView(R.id.list_sequences) ListView list_sequences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View v = inflater.inflate(LAYOUT_ID, container, false);
        // Fills the four @BindView fields from the inflated view; they stay null until this runs,
        // and every later callback here uses them.
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The hosting activity must be a DeviceControlActivity or this cast throws; its property
        // names gate everything below.
        ArrayList<String> properties = ((DeviceControlActivity)getActivity()).getProperties();
        // When this property is present, only the combined all-colors sequence is listed.
        boolean singleOnly = properties.contains("color_sequence_preset_single_only");
        mAdapter = new SequencesAdapter(getActivity(), null);

        // Either sequence property is enough to show the list; with neither, the whole sequence
        // section is hidden.
        if(properties.contains("color_sequence_preset") || properties.contains("color_sequence_colors")) {
            if (!singleOnly) {
                mAdapter.add(new Sequence(Sequence.COLOR_SEQUENCE_RED, 1));
                mAdapter.add(new Sequence(Sequence.COLOR_SEQUENCE_YELLOW, 4));
                mAdapter.add(new Sequence(Sequence.COLOR_SEQUENCE_GREEN, 2));
                mAdapter.add(new Sequence(Sequence.COLOR_SEQUENCE_CYAN, 6));
                mAdapter.add(new Sequence(Sequence.COLOR_SEQUENCE_BLUE, 3));
                mAdapter.add(new Sequence(Sequence.COLOR_SEQUENCE_MAGENTA, 5));
            }
            // Added in both cases, so the list has seven rows normally and one row when singleOnly
            // is set.
            mAdapter.add(new Sequence(Sequence.COLOR_SEQUENCE_ALL, 12));
            // The switch is only made visible here; otherwise it keeps the visibility the layout
            // gives it.
            if(properties.contains("color_sequence_fade_duration")){
                smooth_transition_switch.setVisibility(View.VISIBLE);
            }
        } else {
            sequences_layout.setVisibility(View.GONE);
        }

        if(properties.contains("set_candle_mode")) {
            candle_mode_activation.setVisibility(View.VISIBLE);
        } else {
            candle_mode_activation.setVisibility(View.GONE);
        }

        smooth_transition_switch.setOnCheckedChangeListener(this);
        list_sequences.setAdapter(mAdapter);
        list_sequences.setOnItemClickListener(this);

        // Controllers that are already connected are asked now; ones that connect later are read
        // in onConnected, and the reply lands in onRead.
        for(DeviceController controller : getControllers()) {
            if(controller.isConnected()){
                controller.read("color_sequence_fade_duration");
            }
        }

        candle_mode_activation.setOnClickListener(this);
    }

    @Override
    public void onConnected(DeviceController controller) {
        super.onConnected(controller);
        controller.read("color_sequence_fade_duration");
    }

    @Override
    public void onRead(DeviceController controller, String property, Object... values) {
        super.onRead(controller, property, values);
        if("color_sequence_fade_duration".equals(property)) {
            // Assumes the first value is an Integer; a positive duration shows as checked, zero or
            // less as unchecked.
            int duration = (Integer)values[0];

            // The listener is detached while the state from the device is applied, so this update
            // does not reach onCheckedChanged and write the value back to every controller.
            smooth_transition_switch.setOnCheckedChangeListener(null);
            smooth_transition_switch.setChecked(duration > 0);
            smooth_transition_switch.setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Every controller gets the new fade, 2000 when checked and 0 when not, under a property
        // picked by these checks in this order.
        for(DeviceController controller : getControllers()) {

            if (controller.getDevice().isWifiDevice()) {
                // Wi-Fi devices take the fade as the second value of color_sequence_preset, with
                // null in the preset position.
                controller.write("color_sequence_preset", null, (smooth_transition_switch.isChecked() ? 2000 : 0));
            } else if(controller instanceof GatewareController) {
                controller.write("color_sequence_colors", null, (isChecked ? 2000 : 0));
            } else {
                controller.write("color_sequence_fade_duration", isChecked ? 2000 : 0);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position indexes the list built in onActivityCreated; for example, 0 is the red sequence
        // normally but the all-colors sequence when singleOnly is set.
        Sequence sequence = mAdapter.getItem(position);
        if(sequence != null) {
            int duration = smooth_transition_switch.isChecked() ? 2000 : 0;
            for (DeviceController controller : getControllers()) {
                // A sequence without colors sends nothing to any controller, but the click is
                // still logged below.
                if (sequence.colors != null) {
                    if (controller.getDevice().isWifiDevice()) {
                        controller.write("color_sequence_preset", sequence.preset, duration);
                    } else {
                        if(controller instanceof GatewareController) {
                            controller.write("color_sequence_colors", sequence.colors, duration);
                        } else {
                            // Controllers that are neither Wi-Fi nor GatewareController get four
                            // separate writes: preset, colors, a fixed color duration of 8000,
                            // then the fade.
                            controller.write("color_sequence_preset", sequence.preset);
                            controller.write("color_sequence_colors", sequence.colors);
                            controller.write("color_sequence_color_duration", 8000);
                            controller.write("color_sequence_fade_duration", duration);
                        }
                    }
                }
            }
            // Logged once per click, not once per controller, with the row index as the only
            // parameter.
            Bundle bundle = new Bundle();
            bundle.putInt("index", position);
            mActivity.logFirebaseEventWithModelNameParam("Animation", bundle);
            mAdapter.notifyDataSetChanged();
        }
    }
    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.candle_mode_activation) {
            for (DeviceController controller : getControllers()) {
                // Candle mode is a write with no values, sent to every controller.
                controller.write("set_candle_mode");
            }
        }
    }

    @Override
    public void onMtuChanged(int mtu, int status) {
    }
}
