/*
 * Shows a list of color sequences and a smooth-transition switch, and writes the chosen sequence
 * to every controller of the parent DeviceControlFragment. onActivityCreated builds the list from
 * the properties the devices report and asks for the current fade duration. onConnected and onRead
 * keep the switch in step with the device, while onCheckedChanged and onItemClick write the user's
 * choices back. The views found in onViewCreated must exist before onActivityCreated uses them.
 */
package com.melmelio.smart.control.lights;

import android.os.Bundle;
import androidx.appcompat.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.melmelio.core.DeviceController;
import com.melmelio.core.model.Sequence;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SmartControlApplication;
import com.melmelio.smart.control.adapters.SequencesAdapter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class SequencesFragment extends DeviceControlFragment implements CompoundButton.OnCheckedChangeListener,
        AdapterView.OnItemClickListener {

    private SwitchCompat mSmooth;
    private ListView mListView;
    private SequencesAdapter mAdapter;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sequences, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSmooth = (SwitchCompat) view.findViewById(R.id.smooth);
        mListView = (ListView) view.findViewById(R.id.list_sequences);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Properties of all controllers are pooled, so a feature is offered if any one device
        // reports it; duplicates do no harm because only contains is used.
        final ArrayList<String> properties = new ArrayList<String>();
        for (final DeviceController controller: getControllers()) {
            properties.addAll(controller.getDevice().getProperties());
        }
        mAdapter = new SequencesAdapter(getActivity(), null);
        // The six single-color sequences are offered only when some device reports
        // "color_sequence_colors"; the all-colors entry is added in every case, so the list has
        // either seven rows or one.
        if (properties.contains("color_sequence_colors")) {
            mAdapter.add(new Sequence(Sequence.COLOR_SEQUENCE_RED, 1));
            mAdapter.add(new Sequence(Sequence.COLOR_SEQUENCE_YELLOW, 4));
            mAdapter.add(new Sequence(Sequence.COLOR_SEQUENCE_GREEN, 2));
            mAdapter.add(new Sequence(Sequence.COLOR_SEQUENCE_CYAN, 6));
            mAdapter.add(new Sequence(Sequence.COLOR_SEQUENCE_BLUE, 3));
            mAdapter.add(new Sequence(Sequence.COLOR_SEQUENCE_MAGENTA, 5));
        }
        mAdapter.add(new Sequence(Sequence.COLOR_SEQUENCE_ALL, 12));

        // GONE also removes the switch's space; its checked state is still read when an item is
        // clicked.
        if (properties.contains("color_sequence_fade_duration")) {
            mSmooth.setVisibility(View.VISIBLE);
        } else {
            mSmooth.setVisibility(View.GONE);
        }
        mSmooth.setOnCheckedChangeListener(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        // Only connected controllers can answer now; the others are read in onConnected once they
        // connect.
        for (final DeviceController controller: getControllers()) {
            if (controller.isConnected()) {
                controller.read("color_sequence_fade_duration");
            }
        }
    }

    @Override
    public void onConnected(final DeviceController controller) {
        super.onConnected(controller);
        controller.read("color_sequence_fade_duration");
    }

    @Override
    public void onRead(final DeviceController controller, final String property, final Object... values) {
        super.onRead(controller, property, values);
        if ("color_sequence_fade_duration".equals(property)) {
            final int duration = (Integer) values[0];
            // The listener is detached while the device value is shown, otherwise setChecked would
            // call onCheckedChanged and write the same duration straight back to every controller;
            // a read of 2000 checks the switch and a read of 0 unchecks it.
            mSmooth.setOnCheckedChangeListener(null);
            mSmooth.setChecked(duration > 0);
            mSmooth.setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        for (final DeviceController controller: getControllers()) {
            // Smooth means a fade duration of 2000 and flash means 0, the same values onItemClick
            // writes.
            controller.write("color_sequence_fade_duration", isChecked ? 2000 : 0);
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        final Sequence sequence = mAdapter.getItem(position);
        for (final DeviceController controller: getControllers()) {
            // For a row with colors, a preset is written only when nonzero, then the colors, an
            // 8000 color duration and the fade duration from the switch.
            if (sequence != null && sequence.colors != null) {
                if (sequence.preset != 0) {
                    controller.write("color_sequence_preset", sequence.preset);
                }
                controller.write("color_sequence_colors", sequence.colors);
                controller.write("color_sequence_color_duration", 8000);
                controller.write("color_sequence_fade_duration", mSmooth.isChecked() ? 2000 : 0);
            }
            // The event is sent once per controller, even for a row without colors; its label is
            // the one-based row, so the all-colors entry sends "7" when the color rows are shown
            // and "1" when they are not.
            Tracker t = ((SmartControlApplication) getActivity().getApplication()).getTracker();
            String category = SmartControlApplication.getCategory(controller.getDevice());
            String s = mSmooth.isChecked() ? "Color sequence smooth" : "Color sequence flash";
            t.send(new HitBuilders.EventBuilder().setCategory(category)
                    .setAction(s)
                    .setLabel(String.valueOf(position + 1))
                    .build());
        }
    }

}
