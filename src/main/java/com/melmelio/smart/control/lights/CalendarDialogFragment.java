/*
 * Full-screen dialog that hosts one calendar child fragment under a toolbar. Callers choose the
 * child through getCalendarFragment, getCalendarMeshFragment or an adapter setter before the
 * dialog is shown. The view is a toolbar above a FrameLayout with a generated id, and
 * onViewCreated places the chosen child in that frame. The frame id is saved and restored, so the
 * child fragment manager finds the same container after recreation, and onStart stretches the
 * window to the full screen.
 */
package com.melmelio.smart.control.lights;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.melmelio.smart.control.R;
import com.melmelio.smart.control.adapters.CalendarPlugAdapter;
import com.melmelio.smart.control.adapters.MeshSchedulesAdapter;
import com.melmelio.smart.control.plugs.CalendarFragment;
import com.melmelio.smart.control.plugs.CalendarMeshFragment;

/**
 * Full-screen dialog that shows a plug's calendar: the CalendarFragment for PlugSchedule rows or
 * the CalendarMeshFragment for MeshSchedule rows, whichever was asked for before it is shown. The
 * calendar is a child of this dialog and reaches the device through the DeviceControlActivity
 * that shows the dialog.
 */
public class CalendarDialogFragment extends DialogFragment {

    /**
     * Holds at most one calendar; asking for the other kind replaces it with a fresh instance,
     * which drops the earlier one and its adapter.
     */
    private Fragment mCalendarFragment;

    private static final String KEY_CONTAINER_ID = "container_id";

    /**
     * Generated per instance so the id does not clash with other views; onCreate overwrites it
     * with the saved id when the dialog is recreated.
     */
    private int mContainerId = View.generateViewId();

    public static CalendarDialogFragment instantiate() {
        Bundle args = new Bundle();

        CalendarDialogFragment fragment = new CalendarDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public Fragment getCalendarFragment() {
        // Only an existing CalendarFragment is reused; null or a CalendarMeshFragment is replaced
        // by a new CalendarFragment.
        if (!(mCalendarFragment instanceof CalendarFragment)) {
            mCalendarFragment = CalendarFragment.instantiate();
        }
        return mCalendarFragment;
    }

    public Fragment getCalendarMeshFragment() {
        if (!(mCalendarFragment instanceof CalendarMeshFragment)) {
            mCalendarFragment = CalendarMeshFragment.instantiate();
        }
        return mCalendarFragment;
    }

    /**
     * Both overloads share one name, so the argument type picks the calendar: a
     * CalendarPlugAdapter selects CalendarFragment, and a MeshSchedulesAdapter selects
     * CalendarMeshFragment.
     */
    public void setMeshScheduleAdapter(CalendarPlugAdapter adapter) {
        ((CalendarFragment) getCalendarFragment()).setAdapter(adapter);
    }

    public void setMeshScheduleAdapter(MeshSchedulesAdapter adapter) {
        ((CalendarMeshFragment) getCalendarMeshFragment()).setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The freshly generated id is kept only when there is no saved state.
        if (savedInstanceState != null) {
            mContainerId = savedInstanceState.getInt(KEY_CONTAINER_ID, mContainerId);
        }
        // Set in onCreate so the style applies before the dialog is built.
        setStyle(STYLE_NO_TITLE, R.style.AppTheme);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CONTAINER_ID, mContainerId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        Toolbar toolbar = new Toolbar(inflater.getContext());
        toolbar.setTitle(R.string.calendar);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        layout.addView(toolbar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setId(mContainerId);
        // A height of 0 with weight 1 makes the frame fill all the space below the toolbar.
        layout.addView(frame, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Skipped when no calendar was chosen; the isAdded check keeps an already attached child
        // from being added a second time.
        if (mCalendarFragment != null && !mCalendarFragment.isAdded()) {
            getChildFragmentManager().beginTransaction()
                    .replace(mContainerId, mCalendarFragment)
                    .commit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // The dialog or its window can be null; once both exist, the layout is set so the window
        // fills the screen instead of wrapping its content.
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
