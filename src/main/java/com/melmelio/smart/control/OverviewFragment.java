/*
 * One onboarding page whose three resource ids travel in the fragment arguments. onCreateView
 * inflates the layout, and onViewCreated then reads the ids and fills whichever of the image,
 * title and summary views it finds.
 */
package com.melmelio.smart.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * One onboarding page: an image, a title and a summary, given as resource ids in the arguments.
 * Subclasses may inflate their own layout with the same view ids.
 */
public class OverviewFragment extends Fragment {

    /**
     * The ids go into the arguments bundle rather than into fields, because the framework restores
     * the arguments when it recreates the fragment through its no-argument constructor.
     */
    public static OverviewFragment instantiate(int image, int title, int summary) {
        Bundle data = new Bundle();
        data.putInt("image", image);
        data.putInt("title", title);
        data.putInt("summary", summary);

        OverviewFragment fragment = new OverviewFragment();
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_overview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle data = getArguments();
        ImageView image = view.findViewById(R.id.image);
        TextView title = view.findViewById(R.id.title);
        TextView summary = view.findViewById(R.id.summary);
        // Each view is checked for null, so a subclass layout may leave out any of the three ids.
        if (image != null) {
            image.setImageResource(data.getInt("image"));
        }
        if (title != null) {
            title.setText(data.getInt("title"));
        }
        if (summary != null) {
            summary.setText(data.getInt("summary"));
        }
    }
}
