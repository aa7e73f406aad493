package com.melmelio.smart.control.plugs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.DeviceController;
import com.melmelio.core.model.MeshSchedule;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.adapters.MeshSchedulesAdapter;

/**
 * Lists the seven MeshSchedule slots of a mesh plug. The rows are filled by the fragment that
 * reads them from the device; a click opens SchedulePlugMeshDialogFragment for the slot and a
 * toggle writes the slot back to the device.
 */
public class CalendarMeshFragment extends DeviceControlFragment implements MeshSchedulesAdapter.OnScheduleClickListener, OnSchedulerChangeListener {

    private RecyclerView mRecyclerView;
    private MeshSchedulesAdapter mAdapter;

    public static CalendarMeshFragment instantiate() {
        Bundle args = new Bundle();

        CalendarMeshFragment fragment = new CalendarMeshFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(CalendarFragment.LAYOUT_ID, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mAdapter != null) {
            mAdapter.cancelTimer();
        }
    }

    @Override
    public void onMtuChanged(int mtu, int status) {

    }

    /**
     * Clears the adapter, then seeds seven disabled slots with indices 0 to 6, which the read
     * replies replace by index.
     */
    public void setAdapter(MeshSchedulesAdapter adapter) {
        mAdapter = adapter;

        mAdapter.clear();
        for (int i = 0; i < 7; i++) {
            mAdapter.add(new MeshSchedule(false, null, null, new boolean[7], i, false, false));
        }
    }

    @Override
    public void onScheduleClick(Object schedule) {
        if (schedule instanceof MeshSchedule) {
            SchedulePlugMeshDialogFragment.instantiate((MeshSchedule) schedule).show(getChildFragmentManager(), null);
        }
    }

    @Override
    public void onScheduleToggle(Object schedule) {
        DeviceController deviceController = getControllers().get(0);
        deviceController.write("plug_mesh_schedule", schedule);
    }

    @Override
    public void onScheduleChange(MeshSchedule schedule) {
        mAdapter.replace(schedule.index, schedule);
    }
}
