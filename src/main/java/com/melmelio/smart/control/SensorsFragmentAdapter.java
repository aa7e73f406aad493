package com.melmelio.smart.control;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.devices.connect_wifi.Sensor;
import com.melmelio.core.util.EConnectionType;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.util.OtaUtils;

/**
 * The adapter for the list of sensors, grouped under room headers.
 */
public class SensorsFragmentAdapter extends ArrayAdapter<Object> {

    // Inflater used to create the list's views.
    private LayoutInflater mInflater;

    /**
     * Instantiates a new sensors adapter.
     *
     * @param context The context
     */
    public SensorsFragmentAdapter(Context context) {
        // Resource id 0 is unused because getView inflates every row itself.
        super(context, 0);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public boolean isEnabled(int position) {
        // Entries are either DeviceItem rows or room header Strings.
        Object object = getItem(position);

        // only device items are enabled, headers are not
        return (object instanceof DeviceItem);
    }

    @Override
    public boolean areAllItemsEnabled() {

        // Returning false makes ListView ask isEnabled per position, which keeps header rows
        // non-clickable.
        return false;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View viewToReturn = view;
        Object object = getItem(position);

        // 1. Create or reuse a view
        // 2. Update the view specific design according to item type
        // 3. Put item values inside the view
        // 4. Return the view
        if (object instanceof DeviceItem) {
            // Only one view type is declared, so a recycled view may be a header row. The tag's
            // type decides whether it can be reused.
            SensorViewHolder holder = null;
            if (viewToReturn != null) {
                // try to get the holder to fill its attributes
                Object tag = viewToReturn.getTag();
                if (tag instanceof SensorViewHolder) {
                    holder = (SensorViewHolder) tag;
                }
            }
            // if no holder, recreate it and set the tag
            if (holder == null) {
                viewToReturn = mInflater.inflate(R.layout.list_item_sensor, parent, false);

                holder = new SensorViewHolder(viewToReturn);

                viewToReturn.setTag(holder);

            }

            // set item values to holder attributes
            DeviceItem item = (DeviceItem) object;

            // A stored image URI takes precedence over the model's default cover.
            if (item.image != null) {
                holder.icon.setImageURI(Uri.parse(item.image));
            } else {
                holder.icon.setImageResource(OtaUtils.getCover(item.device));
            }
            String displayName = item.displayName;
            holder.displayName.setText(displayName);
            String modelName = OtaUtils.getCommercialName(item.device);
            holder.modelName.setText(modelName);
            if (item.device.isBluefiDevice()) {
                // Not connected devices show as disabled.
                if (item.device.getConnectionType() == EConnectionType.GATEWARE) {
                    // Bluefi devices are drawn at full opacity only when reached through the
                    // gateware. Any other connection type dims them to 30%.
                    viewToReturn.setAlpha(1);
                } else {
                    viewToReturn.setAlpha(0.3f);
                }

                if (item.device.isBatteryOnDevice()) {
                    // For Bluefi devices the battery icon is only a low-battery warning. For
                    // example, 24 shows the empty icon and 25 hides it.
                    if (item.device.getBatteryLevel() < 25) {
                        holder.battery.getDrawable().setLevel(0);
                        holder.battery.setVisibility(View.VISIBLE);
                    } else {
                        holder.battery.setVisibility(View.GONE);
                    }

                } else {
                    holder.battery.setVisibility(View.GONE);
                }
                DeviceManager deviceManager = DeviceManager.getInstance();
                // Controllers are looked up by the scanned device instance. A device recreated
                // from the database may have none, in which case the miss is only logged.
                BluefiController controller = (BluefiController) deviceManager.getScannedDeviceToControllerMap().get(item.device);
                if (controller != null) {
                    Boolean sensorState = controller.getSensorState();

                    if (sensorState != null) {
                        Sensor sensorDescriptor = (Sensor) item.device.getDeviceDescriptor();
                        String sensorStateLabel = sensorDescriptor.getLabelForState(sensorState);
                        holder.stateLabel.setText(sensorStateLabel);
                    } else {

                        // An unknown sensor state clears any label left over from a recycled row.
                        holder.stateLabel.setText("");

                    }

                } else {
                    Log.e(getClass().getName(), "getView() controller null for " + item.device.getDeviceDescriptor());

                }

            } else if (!item.device.isValid()) {
                holder.battery.setVisibility(View.GONE);
                viewToReturn.setAlpha(0.3f);
            } else {
                if (item.device.isBatteryOnDevice()) {
                    int batteryLevel = item.device.getBatteryLevel();
                    holder.battery.setVisibility(View.VISIBLE);
                    // Levels map as follows: below 50 to 0, 50–79 to 1, 80–89 to 2, and 90 or more
                    // to 3. For example, 85 shows level 2.
                    if (batteryLevel < 50) {
                        holder.battery.getDrawable().setLevel(0);
                    } else if (batteryLevel < 80) {
                        holder.battery.getDrawable().setLevel(1);
                    } else if (batteryLevel < 90) {
                        holder.battery.getDrawable().setLevel(2);
                    } else {
                        holder.battery.getDrawable().setLevel(3);
                    }
                } else {
                    holder.battery.setVisibility(View.GONE);
                }
                // Reset explicitly, because a recycled row may have been dimmed earlier.
                viewToReturn.setAlpha(1);

            }
        } else {
            HeaderViewHolder holder = null;
            // try to reuse the view
            if (viewToReturn != null) {
                // try to get the holder to fill its attributes
                Object tag = viewToReturn.getTag();
                if (tag instanceof HeaderViewHolder) {
                    holder = (HeaderViewHolder) tag;
                }
            }
            // if no holder, recreate it and set the tag
            if (holder == null) {
                viewToReturn = mInflater.inflate(R.layout.list_item_header, parent, false);

                // set holder attributes

                holder = new HeaderViewHolder(viewToReturn);

                viewToReturn.setTag(holder);

            }
            if (object != null) {
                // For a header, toString() is the room name added by SensorsFragment.requery.
                holder.title.setText(object.toString());
            }
        }
        return viewToReturn;
    }

    /**
     * Tool class used to wrap list item views as part to be more efficient when recreating the List.
     */
    private static class HeaderViewHolder {

        /**
         * The title.
         */
        public TextView title;

        /**
         * constructor where the fields are initialized based on the given inflated header list item.
         *
         * @param inflatedLayout: the inflated header list item
         */
        HeaderViewHolder(View inflatedLayout) {
            title = (TextView) inflatedLayout.findViewById(android.R.id.title);
        }
    }

    /**
     * Tool class used to wrap list item views as part to be more efficient when recreating the List.
     */
    public static class SensorViewHolder {

        /**
         * The icon.
         */
        ImageView icon;

        /**
         * The displayName
         */
        TextView displayName;

        /**
         * The modelName.
         */
        TextView modelName;

        /**
         * The battery.
         */
        ImageView battery;

        /**
         * The Sensor State Label.
         */
        TextView stateLabel;



        /**
         * constructor where the fields are initialized based on the given inflated sensor list item.
         *
         * @param inflatedLayout The inflated sensor list item
         */
        SensorViewHolder(View inflatedLayout) {
            // Initialize the specific properties for a sensor list item
            icon = (ImageView) inflatedLayout.findViewById(R.id.icon);
            displayName = (TextView) inflatedLayout.findViewById(R.id.friendly_name);
            modelName = (TextView) inflatedLayout.findViewById(R.id.model_name);
            battery = (ImageView) inflatedLayout.findViewById(R.id.battery);
            stateLabel = (TextView) inflatedLayout.findViewById(R.id.sensor_state_label);
        }
    }

}
