/*
 * Shows a grid of theme pictures loaded from resources and, when one is tapped, turns it into
 * light colors for the devices this fragment controls. The tapped picture is shrunk, passed to a
 * tone resolver that sets aside colors close to black or white and merges similar tones, and the
 * resulting list is handed out one color per controller. Each color is pushed to full brightness,
 * written to its controller and logged as an analytics event. Only one resolver exists at a time:
 * a new tap or destroying the view cancels the one in flight, and its own callbacks clear the
 * field when it finishes.
 */
package com.melmelio.smart.control.lights;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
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
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.util.ColorUtils;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.tone.resolver.resolver.Pixel;
import com.melmelio.smart.tone.resolver.resolver.PixelizedImageResolver;
import com.melmelio.smart.tone.resolver.resolver.ToneResolver;
import com.melmelio.smart.tone.resolver.resolver.interceptors.ColorInterceptor;
import com.melmelio.smart.tone.resolver.resolver.processors.SimilarToneRemover;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ThemesFragment extends DeviceControlFragment implements AdapterView.OnItemClickListener {
    /**
     * Longest side, in pixels, that a theme picture is scaled down to before colors are pulled
     * from it.
     */
    private static final int DST_SIZE = 192;
    /**
     * One threshold shared by both color interceptors and the similar-tone post-processor.
     */
    private static final int JND      = 150;

    private GridView mGridView;

    private Adapter mAdapter;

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

        // A picture that throws OutOfMemoryError while decoding is left out of the grid; the other
        // themes still load under their matching names.
        for (int i = 0; i < images.length(); i++) {
            try {
                Bitmap image = BitmapFactory.decodeResource(res,
                        images.getResourceId(i, 0));
                Atmosphere atmosphere = new Atmosphere(image, names[i]);
                mAdapter.add(atmosphere);
            } catch (OutOfMemoryError e) {
                // Ignore
            }
        }
        // Resource ids have all been read by this point, so the typed array can be returned.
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
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Cancelling first keeps an earlier, slower request from writing its colors after this
        // newer one.
        if (mResolver != null) {
            mResolver.cancel();
            mResolver = null;
        }

        Atmosphere a = mAdapter.getItem(position);
        Bitmap bitmap = null;
        if (a != null) {
            bitmap = createScaledBitmap(a.image, DST_SIZE);
        } 

        mResolver = new PixelizedImageResolver()
            .addInterceptor(new ColorInterceptor(new Pixel(0xff000000), JND))
            .addInterceptor(new ColorInterceptor(new Pixel(0xffffffff), JND))
            .setPostProcessor(new SimilarToneRemover(JND))
            .setOnSuccessListener(new ToneResolver.OnSuccess() {
                @Override
                public void onColorsAvailable(Bitmap src,
                        List<Map.Entry<Pixel,Integer>> colors) {
                    // Clearing the field here means a later tap or onDestroyView will not cancel a
                    // resolver that has already finished.
                    mResolver = null;

                    ArrayList<DeviceController> controllers = new ArrayList<>();
                    // For a mesh group the list starts from getControllers(), then gains one
                    // controller from the manager for each mesh device in the group; if that
                    // device is the one currently connected, the connected controller is removed
                    // first.
                    if (DeviceManager.getInstance().isMeshEnabled() && getItem().isGroup()) {
                        for (DeviceController controller : getControllers()) {
                            controllers.add(controller);
                        }
                        for (DeviceItem deviceItem : ((GroupItem)getItem()).deviceItems) {
                            if (DeviceUtils.isMeshDevice(deviceItem.device)) {
                                if (DeviceManager.getInstance().getConnectedController()!= null
                                        && DeviceManager.getInstance().getConnectedController().getDevice().equals(deviceItem.device)) {
                                    controllers.remove(DeviceManager.getInstance().getConnectedController());
                                }
                                controllers.add(DeviceManager.getInstance().getController(deviceItem.device, false));
                            }
                        }
                    } else {
                        controllers = getControllers();
                    }

                    for (int i = 0; i < controllers.size(); i++) {
                        // Colors are handed out in turn and wrap around: with 5 controllers and 3
                        // colors, the controllers get colors 0, 1, 2, 0, 1.
                        int color = colors.get(i % colors.size()).getKey().getColor();
                        float[] hsv = new float[3];
                        Color.colorToHSV(color, hsv);
                        // Value is forced to 1 while hue and saturation stay, so dark tones are
                        // written at full brightness; 0xff800000 (HSV 0, 1, 0.5) is written as
                        // 0xffff0000.
                        hsv[2] = 1;
                        int sampleColor = Color.HSVToColor(hsv);
                        DeviceController controller = controllers.get(i);
                        controller.write("color", sampleColor);
                        String rgb = ColorUtils.getColorAsRGBHexString(sampleColor);
                        Bundle bundle = new Bundle();
                        bundle.putString("RGB", rgb);
                        bundle.putString("modelName", controller.getDevice().modelName);
                        FirebaseAnalytics.getInstance(SingletonApplication.INSTANCE.getApplicationContext()).logEvent("Theme", bundle);
                    }
                }
            })
            .setOnFailureListener(new ToneResolver.OnFailure() {
                @Override
                public void onFailure(Bitmap src) {
                    // Clearing the field on failure too lets the next tap start cleanly.
                    mResolver = null;
                }
            });
        mResolver.resolveAsync(bitmap);
    }

    /**
     * Scales so the longer side equals size and keeps the aspect ratio; 400x300 with size 192
     * gives scale 0.48, so 192x144. A bitmap whose longer side is already size or less comes back
     * unchanged.
     */
    private Bitmap createScaledBitmap(Bitmap src, int size) {
        int width = src.getWidth();
        int height = src.getHeight();
        int maxSize = Math.max(width, height);

        if (size < maxSize) {
            float scale = (float)size / (float)maxSize;
            width = Math.round(width * scale);
            height = Math.round(height * scale);
            src = Bitmap.createScaledBitmap(src, width, height, false);
        }
        return src;
    }

    @Override
    public void onMtuChanged(int mtu, int status) {

    }

    /**
     * Grid adapter that inflates a cell only when no recycled view is passed in, and keeps that
     * cell's image and label views in its tag.
     */
    private static class Adapter extends ArrayAdapter<Atmosphere> {
        private LayoutInflater mInflater;

        public Adapter(Context context) {
            super(context, 0);

            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A null convertView means no cell to reuse, so one is inflated and its holder stored;
            // recycled cells already carry a holder.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.grid_item_atmosphere, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Atmosphere entry = getItem(position);
            if (entry != null) {
                holder.image.setImageBitmap(entry.image);
                holder.name.setText(entry.name);
            }

            return convertView;
        }

        private static class ViewHolder {
            public ImageView image;
            public TextView name;

            public ViewHolder(View view) {
                image = (ImageView) view.findViewById(R.id.image);
                name =  (TextView)  view.findViewById(R.id.name);
            }
        }
    }

    /**
     * One theme: the decoded bitmap serves both as the grid thumbnail and as the source for color
     * extraction.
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
