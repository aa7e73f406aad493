/*
 * Shows each Sequence as a row whose image is a left-to-right gradient of the sequence's colours,
 * and passes taps on it to the owning fragment. Views are reused through the ViewHolder stored as
 * the convertView tag.
 */
package com.melmelio.smart.control.adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.melmelio.core.model.Sequence;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.lights.OnSequenceClickListener;

public class SequencesAdapter extends ArrayAdapter<Sequence> {

    class ViewHolder {
        ImageView sequence;
    }

    private Fragment mFragment;
    private LayoutInflater mInflater;

    public SequencesAdapter(Context context, Fragment fragment) {
        // Resource id 0 is passed because getView inflates list_item_sequence itself.
        super(context, 0);
        mFragment = fragment;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public
    @NonNull
    View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row is inflated and tagged with its holder once; later calls reuse the tag and
        // skip findViewById.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_sequence, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.sequence = (ImageView) convertView.findViewById(R.id.sequence);
            convertView.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) convertView.getTag();

        final Sequence sequence = getItem(position);
        // A null item yields an empty colour array rather than a dereference; the colours are
        // copied into an int[] because GradientDrawable takes primitive colour values.
        int colorsSize = sequence == null ? 0 : sequence.colors.size();
        int[] grColors = new int[colorsSize];
        for (int i = 0; i < colorsSize; i++) {
            grColors[i] = sequence.colors.get(i);
        }
        GradientDrawable semicircle = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, grColors);
        viewHolder.sequence.setImageDrawable(semicircle);

        // Without a fragment no click listener is set; otherwise the fragment must implement
        // OnSequenceClickListener, since the cast is unchecked, and the bound Sequence, possibly
        // null, is handed on.
        if (mFragment != null) {
            viewHolder.sequence.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((OnSequenceClickListener) mFragment).onSequenceClick(sequence);
                }
            });
        }

        return convertView;
    }

}
