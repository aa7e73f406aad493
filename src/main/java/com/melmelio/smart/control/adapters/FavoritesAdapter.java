/*
 * Shows a mixed list of Favorite entries and header objects in a RecyclerView grid.
 * getItemViewType picks a row type per item by instanceof, and onCreateViewHolder and
 * onBindViewHolder follow it, so a Favorite always meets a ViewHolder and anything else meets a
 * HeaderViewHolder. A favorite row shows a color swatch, a brightness bar tinted in that color and
 * a name. A tap on it is sent to the fragment, which must implement OnFavoriteClickListener.
 */
package com.melmelio.smart.control.adapters;

import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmelio.smart.control.R;
import com.melmelio.smart.control.lights.Favorite;
import com.melmelio.smart.control.lights.OnFavoriteClickListener;
import com.melmelio.smart.control.widget.ColorTemperaturePicker;

import java.util.ArrayList;

public class FavoritesAdapter extends RecyclerView.Adapter {

    /**
     * Cast to OnFavoriteClickListener on every favorite tap, so a fragment without that interface
     * fails with ClassCastException only when a row is tapped.
     */
    private Fragment mFragment;
    /**
     * Holds Favorite objects and header objects in display order; any item that is not a Favorite
     * is shown as a header through its toString.
     */
    private ArrayList<Object> mItems = new ArrayList<>();

    public FavoritesAdapter(Fragment fragment) {
        mFragment = fragment;
        mItems = new ArrayList<>();
    }

    public void add(Object item) {
        mItems.add(item);
        // Signals a full refresh rather than a single insertion, so all visible rows are rebound
        // after each add.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The resource ids returned by getItemViewType serve as view-type values; any type other
        // than the favorite id gets the header layout.
        return viewType == R.id.view_type_favorite
                ? new ViewHolder(inflater.inflate(R.layout.grid_item_favorite, parent, false))
                : new HeaderViewHolder(inflater.inflate(R.layout.grid_item_header, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Object item = mItems.get(position);
        if (item instanceof Favorite) {
            ViewHolder viewHolder = (ViewHolder) holder;
            final Favorite favorite = (Favorite) item;
            // light mode 0 is white mode
            if (favorite.lightMode == 0) {
                // The swatch color is derived from the white temperature, and the same value tints
                // the brightness bar.
                int color = ColorTemperaturePicker.getColor(favorite.whiteTemperature);
                viewHolder.color.setImageDrawable(new ColorDrawable(color));
                viewHolder.brightness.setProgress(favorite.whiteBrightness);
                // SRC_ATOP paints the color only over the bar's drawn pixels, so the bar keeps its
                // shape and takes the swatch color.
                viewHolder.brightness.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
            else {
                // Other modes show the stored color as is, and the bar uses colorBrightness
                // instead of whiteBrightness.
                int color = favorite.color;
                viewHolder.color.setImageDrawable(new ColorDrawable(color));
                viewHolder.brightness.setProgress(favorite.colorBrightness);
                viewHolder.brightness.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
            viewHolder.name.setText(favorite.name);
            // The listener captures this row's favorite and is replaced on each bind, so a
            // recycled row reports the item it now shows.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnFavoriteClickListener listener = (OnFavoriteClickListener) mFragment;
                    listener.onFavoriteClick(favorite);
                }
            });
        }
        else {
            HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
            viewHolder.title.setText(item.toString());
        }
    }

    @Override
    public int getItemViewType(int position) {
        Object item = mItems.get(position);
        if (item instanceof Favorite) {
            return R.id.view_type_favorite;
        } else {
            return R.id.view_type_header;
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView color;
        public ProgressBar brightness;
        public TextView name;

        public ViewHolder(View itemView) {
            super(itemView);
            color = (ImageView) itemView.findViewById(R.id.color);
            brightness = (ProgressBar) itemView.findViewById(R.id.brightness);
            name = (TextView) itemView.findViewById(R.id.name);
        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        HeaderViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
        }
    }
}
