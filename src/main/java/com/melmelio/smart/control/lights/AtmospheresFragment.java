/*
 * Fills a grid with preset pictures whose images and names come from two parallel resource arrays.
 * A tap scales the chosen picture down and hands it to an asynchronous tone resolver, which
 * ignores tones close to black or white and merges similar ones. On success, the resolved colours
 * are written one per controller at full brightness. mResolver holds the job that is running and
 * is cancelled by a new tap or by destroying the view, so only the latest tap writes colours.
 */
package com.melmelio.smart.control.lights;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import androidx.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.tone.resolver.resolver.Pixel;
import com.melmelio.smart.tone.resolver.resolver.PixelizedImageResolver;
import com.melmelio.smart.tone.resolver.resolver.ToneResolver;
import com.melmelio.smart.tone.resolver.resolver.interceptors.ColorInterceptor;
import com.melmelio.smart.tone.resolver.resolver.processors.SimilarToneRemover;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AtmospheresFragment extends DeviceControlFragment implements AdapterView.OnItemClickListener {

    /**
     * Longest side in pixels that an image is reduced to before colour analysis.
     */
    private static final int DST_SIZE = 192;
    /**
     * The same threshold is given to both colour interceptors and to the similar-tone post
     * processor.
     */
    private static final int JND = 150;

    private Adapter mAdapter;
    private GridView mGridView;
    private ToneResolver mResolver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_atmospheres, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mGridView = (GridView) view.findViewById(android.R.id.list);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAdapter = new Adapter(getActivity());

        Resources res = getResources();

        TypedArray images = res.obtainTypedArray(R.array.atmospheres_images);
        String[] names = res.getStringArray(R.array.atmospheres_names);

        // Names are indexed in step with images, so the name array must be at least as long as the
        // image array. An image that runs out of memory is skipped, and the rest still load.
        for (int i = 0; i < images.length(); i++) {
            try {
                int id = images.getResourceId(i, 0);
                Bitmap bm = BitmapFactory.decodeResource(res, id);
                Atmosphere atmosphere = new Atmosphere(bm, names[i]);
                mAdapter.add(atmosphere);
            } catch (OutOfMemoryError e) {
                // Skip images that cannot be decoded
            }
        }
        // Returns the TypedArray once every resource id has been read.
        images.recycle();

        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mResolver != null) {
            mResolver.cancel();
            mResolver = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {

        // Cancels an earlier job so a slow result from a previous tap cannot overwrite the colours
        // of this one.
        if (mResolver != null) {
            mResolver.cancel();
            mResolver = null;
        }

        Atmosphere atmosphere = mAdapter.getItem(position);

        // If the adapter has no item at this position, a null bitmap is passed to the resolver as
        // it is.
        Bitmap bm = null;
        if (atmosphere != null) {
            bm = createScaledBitmap(atmosphere.image, DST_SIZE);
        }

        mResolver = new PixelizedImageResolver()
                .addInterceptor(new ColorInterceptor(new Pixel(Color.BLACK), JND))
                .addInterceptor(new ColorInterceptor(new Pixel(Color.WHITE), JND))
                .setPostProcessor(new SimilarToneRemover(JND))
                .setOnSuccessListener(new ToneResolver.OnSuccess() {
                    @Override
                    public void onColorsAvailable(Bitmap bitmap, List<Map.Entry<Pixel, Integer>> list) {
                        // Clearing the field first means a later tap or onDestroyView will not
                        // cancel a job that has already finished.
                        mResolver = null;
                        ArrayList<DeviceController> controllers = new ArrayList<DeviceController>();
                        // For a mesh-enabled group, the list starts from this fragment's
                        // controllers. For each mesh device in the group, the shared connected
                        // controller is removed when it serves that device, and the device's own
                        // controller from DeviceManager is added, so every mesh device gets its
                        // own entry.
                        if (DeviceManager.getInstance().isMeshEnabled() && getItem() instanceof GroupItem) {
                            for (DeviceController controller : getControllers()) {
                                controllers.add(controller);
                            }
                            GroupItem groupItem = (GroupItem) getItem();
                            for (DeviceItem item : groupItem.deviceItems) {
                                if (DeviceUtils.isMeshDevice(item.device)) {
                                    if (DeviceManager.getInstance().getConnectedController() != null && DeviceManager.getInstance().getConnectedController().getDevice().equals(item.device)) {
                                        controllers.remove(DeviceManager.getInstance().getConnectedController());
                                    }
                                    controllers.add(DeviceManager.getInstance().getController(item.device, false));
                                }
                            }
                        } else {
                            controllers = getControllers();
                        }
                        for (int i = 0; i < controllers.size(); i++) {
                            // Colours repeat when there are more controllers than tones: 3
                            // controllers and 2 colours get colours 0, 1, 0.
                            Pixel pixel = list.get(i % list.size()).getKey();
                            int color = pixel.getColor();
                            float[] hsv = new float[3];
                            Color.colorToHSV(color, hsv);
                            // Keeps hue and saturation but sets value to full, so a dark red of
                            // 128,0,0 is written as 255,0,0.
                            hsv[2] = 1;
                            color = Color.HSVToColor(hsv);
                            controllers.get(i).write("color", color);
                        }
                    }
                })
                .setOnFailureListener(new ToneResolver.OnFailure() {
                    @Override
                    public void onFailure(Bitmap bitmap) {
                        mResolver = null;
                    }
                });

        mResolver.resolveAsync(bm);
    }

    /**
     * Scales the bitmap so its longer side is at most dstSize, keeping the aspect ratio: a 768x512
     * image gets a scale of 0.25 and becomes 192x128. Smaller images are returned unchanged.
     */
    private Bitmap createScaledBitmap(Bitmap bm, int dstSize) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        int size = Math.max(width, height);
        if (dstSize < size) {
            float scale = dstSize / ((float) size);
            bm = Bitmap.createScaledBitmap(bm,
                    Math.round(width * scale), Math.round(height * scale), false);
        }
        return bm;
    }

    /**
     * Grid adapter that reuses item views through a ViewHolder stored in each view's tag.
     */
    private static class Adapter extends ArrayAdapter<Atmosphere> {

        private LayoutInflater mInflater;

        public Adapter(Context context) {
            super(context, 0);

            mInflater = LayoutInflater.from(context);
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            ViewHolder vh;

            // A new view is inflated only when there is none to recycle; otherwise its cached
            // holder is reused, which avoids repeated findViewById calls.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.grid_item_atmosphere,
                        parent, false);
                vh = new ViewHolder(convertView);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            Atmosphere atmosphere = getItem(position);

            if (atmosphere != null) {
                vh.image.setImageBitmap(atmosphere.image);
                vh.name.setText(atmosphere.name);
            }

            return convertView;
        }

        private static class ViewHolder {

            public ImageView image;
            public TextView name;

            public ViewHolder(View view) {
                image = (ImageView) view.findViewById(R.id.image);
                name = (TextView) view.findViewById(R.id.name);
            }
        }
    }

    /**
     * Pairs a decoded preset image with its display name; the same bitmap is shown in the grid and
     * analysed on tap.
     */
    private class Atmosphere {

        public Bitmap image;
        public String name;

        Atmosphere(Bitmap image, String name) {
            this.image = image;
            this.name = name;
        }
    }
}
