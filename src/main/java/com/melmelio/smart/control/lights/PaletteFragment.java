/*
 * Drives a light's color/white-temperature picker and a shared brightness slider for the devices
 * or group shown by DeviceControlActivity, and keeps both in step with those devices. User
 * gestures go through the listener callbacks to writeColor, writeTemperature and writeBrightness.
 * These write properties to each controller from getControllers(), or route them through the
 * activity when a Bluefi bridge exists and mesh is enabled. Device reads, writes and change
 * notifications, plus local broadcasts received while resumed, flow back through invalidate or the
 * receiver to update the views. mLightMode (0 white, 1 color) picks the brightness property the
 * slider targets, and a per-view timestamp blocks device updates for a short window after the user
 * lets go of a control.
 */
package com.melmelio.smart.control.lights;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.util.ColorUtils;
import com.melmelio.smart.control.AbsSeekBarCompat;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.MainApplication;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.util.OtaUtils;
import com.melmelio.smart.control.widget.ColorTemperaturePicker;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Listens to its own picker, slider and favorites button; the listeners are attached in
 * onActivityCreated, after the views have been bound and looked up.
 */
public class PaletteFragment extends DeviceControlFragment implements ColorTemperaturePicker.OnColorTemperatureChangeListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    @BindView (R.id.brightness_seekbar)
    SeekBar             mBrightnessSeekBar;

    @BindView (R.id.add_to_favorites)
    Button              add_to_favorites;

    ColorTemperaturePicker  mColorTemperaturePicker;

    /**
     * 0 means white and 1 means color; other values can arrive from light_mode reads. Decides
     * which brightness property writeBrightness sends and whether the write helpers also send
     * brightness.
     */
    private int         mLightMode;
    /**
     * Fixed white temperature for items that have white brightness but no white_temperature
     * property; otherwise it stays 0, and that 0 is passed to setTemperature in onActivityCreated.
     */
    private int         mTemperature;

    /**
     * As an ARGB int, -1 is opaque white (0xFFFFFFFF); used as the picker's starting color and as
     * the fallback when light mode 1 has no cached color.
     */
    private static final int DEFAULT_COLOR = -1;

    public final int LAYOUT_ID = R.layout.fragment_palette;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The brightness bar was already bound in onCreateView and is assigned again here from the
        // same view.
        mColorTemperaturePicker = (ColorTemperaturePicker) view.findViewById(R.id.color_temperature);
        mBrightnessSeekBar = (SeekBar) view.findViewById(R.id.brightness_seekbar);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(LAYOUT_ID, container, false);
        // Fills the @BindView fields from the inflated view through PaletteFragment_ViewBinding.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registered here, after onViewCreated has located the picker, so none of the three views
        // is null.
        mColorTemperaturePicker.setOnColorTemperatureChangeListener(this);
        mBrightnessSeekBar.setOnSeekBarChangeListener(this);
        add_to_favorites.setOnClickListener(this);

        // Initialize controls with default values.
        ArrayList<String> properties = ((DeviceControlActivity) getActivity()).getProperties();
        // Stays -1 when no device reports a fixed white temperature; if several devices do, the
        // last controller in the list wins.
        int temperature = -1;

        for (DeviceController controller : getControllers()) {
            if (controller.getDevice().getFixedWhiteTemperature() != -1) {
                temperature = controller.getDevice().getFixedWhiteTemperature();
            }

            // Requests initial reads from controllers that are already linked. A Bluefi device
            // also counts when only its Wi-Fi link is up; the cast relies on isBluefiDevice()
            // matching the controller's type.
            if (controller.isConnected()) {
                onConnected(controller);
            } else if (controller.getDevice().isBluefiDevice() && ((BluefiController) controller).isWifiConnected()) {
                onConnected(controller);
            }
        }

        // A white-only item with a fixed temperature takes that device value, or 100 when none was
        // reported. For example, a fixed 2700 stays 2700, while -1 becomes 100.
        if (properties.contains("white_brightness") && !properties.contains("white_temperature")) {
            if (temperature == -1) {
                mTemperature = 100;
            } else {
                mTemperature = temperature;
            }
        }

        if (properties.contains("color")) {
            mColorTemperaturePicker.setColorEnabled(true);
            mColorTemperaturePicker.setColor(DEFAULT_COLOR);
        } else {
            mColorTemperaturePicker.setColorEnabled(false);
        }

        // -1 is passed both when temperature is itself a device property and when white is off;
        // only the fixed-temperature case passes mTemperature.
        if (properties.contains("white_brightness")) {
            if (properties.contains("white_temperature")) {
                mColorTemperaturePicker.setTemperatureEnabled(true, -1);
            } else {
                mColorTemperaturePicker.setTemperatureEnabled(true, mTemperature);
            }
            mColorTemperaturePicker.setTemperature(mTemperature);
        } else {
            mColorTemperaturePicker.setTemperatureEnabled(false, -1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Broadcasts whose action is the MainApplication class name are received only while
        // resumed; onPause unregisters this same receiver instance, so the two calls must stay
        // paired.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiverLocal,
                new IntentFilter(MainApplication.class.getName()));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiverLocal);
        super.onPause();
    }

    @Override
    public void onConnected(DeviceController controller) {
        super.onConnected(controller);

        // Requests every light property so that the results handled by onRead reach invalidate.
        // light_mode is read last, and its branch in invalidate replays the cached values of the
        // active mode.
        controller.read("white_brightness");
        controller.read("white_temperature");
        controller.read("color_brightness");
        controller.read("color");
        controller.read("light_mode");
    }

    @Override
    public void onWrite(DeviceController controller, String property, Object... values) {
        super.onWrite(controller, property, values);
        // Writes, reads and change notifications all share invalidate, so the views follow
        // whichever value the device last reported or accepted.
        invalidate(controller, property, values);
    }

    @Override
    public void onRead(DeviceController controller, String property, Object... values) {
        super.onRead(controller, property, values);
        invalidate(controller, property, values);
    }

    @Override
    public void onChange(DeviceController controller, String property, Object... values) {
        super.onChange(controller, property, values);
        invalidate(controller, property, values);
    }

    @Override
    public void onColorChanged(ColorTemperaturePicker picker, int color, boolean fromUser) {
        // Any color or temperature change restores the thumb, undoing removeCursor after an
        // unknown light mode.
        mColorTemperaturePicker.addThumb();
        ColorStateList colorStateList = ColorStateList.valueOf(color);
        // The brightness bar is tinted with the chosen color, so it shows which light it is
        // adjusting.
        AbsSeekBarCompat.setThumbTintList(mBrightnessSeekBar, colorStateList);
        AbsSeekBarCompat.setProgressTintList(mBrightnessSeekBar, colorStateList);
        // User drags are written only when ViewUtils.canWriteProperty allows it for this picker;
        // changes made from device values just record color mode.
        if (fromUser) {
            if (ViewUtils.canWriteProperty(picker)) {
                writeColor(color);
            }
        } else {
            mLightMode = 1;
        }
    }

    @Override
    public void onTemperatureChanged(ColorTemperaturePicker picker, int temperature, boolean fromUser) {
        mColorTemperaturePicker.addThumb();
        // The tint is the color the picker maps this temperature to.
        ColorStateList colorStateList = ColorStateList.valueOf(ColorTemperaturePicker.getColor(temperature));
        AbsSeekBarCompat.setThumbTintList(mBrightnessSeekBar, colorStateList);
        AbsSeekBarCompat.setProgressTintList(mBrightnessSeekBar, colorStateList);
        if (fromUser) {
            if (ViewUtils.canWriteProperty(picker)) {
                writeTemperature(temperature);
            }
        } else {
            mLightMode = 0;
        }
    }

    @Override
    public void onStartTrackingTouch(ColorTemperaturePicker picker) {
    }

    @Override
    public void onStopTrackingTouch(ColorTemperaturePicker picker) {
        // Stamping the release time makes invalidate and the receiver ignore device values for
        // this picker for the next 200 ms (1500 ms for gateway notifications), so an older
        // reported value does not pull the thumb back.
        ViewUtils.setTime(picker, System.currentTimeMillis());

        int color = mColorTemperaturePicker.getColor();
        int temperature = mColorTemperaturePicker.getTemperature();

        ((DeviceControlActivity) getActivity()).getItem();

        Bundle bundle = new Bundle();

        // A non-zero color wins. Otherwise a temperature other than -1 is written, and with
        // neither, nothing is written or logged. This final write runs even if canWriteProperty
        // skipped the last drag step.
        if (color != 0) {
            writeColor(color);
            bundle.putString("RGB", ColorUtils.getColorAsRGBHexString(color));
            // Logs a Palette event through the activity, carrying the color as an RGB hex string.
            mActivity.logFirebaseEventWithModelNameParam("Palette", bundle);
        } else if (temperature != -1) {
            writeTemperature(temperature);
            bundle.putInt("temperature", temperature);
            mActivity.logFirebaseEventWithModelNameParam("Palette", bundle);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Each drag step writes brightness when ViewUtils permits; onStopTrackingTouch then writes
        // the final position without that check.
        if (fromUser && ViewUtils.canWriteProperty(seekBar)) {
            writeBrightness(progress);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        ViewUtils.setTime(seekBar, System.currentTimeMillis());

        int progress = mBrightnessSeekBar.getProgress();
        // The event logs the value under whiteBrightness even when the write targeted
        // color_brightness.
        writeBrightness(progress);

        Bundle bundle = new Bundle();
        bundle.putInt("whiteBrightness", progress);
        mActivity.logFirebaseEventWithModelNameParam("Palette", bundle);
    }

    @Override
    public void onClick(View v) {
        // Asks for a name and, on OK, stores the current picker and slider state as a new
        // favorites row keyed by a random UUID.
        final AppCompatEditText editText = new AppCompatEditText(getActivity());
        editText.setHint(R.string.favorite);
        int padding = getResources().getDimensionPixelSize(R.dimen.dialog_edit_text_padding);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.favorite_name)
                .setView(editText, padding, padding, padding, padding)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        DatabaseHelper databaseHelper =
                                DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
                        ContentValues values = new ContentValues();
                        values.put("uuid", UUID.randomUUID().toString());
                        // An empty field falls back to the hint text, which is the favorite string
                        // resource.
                        String name = (editText.length() > 0 ? editText.getText().toString() : editText.getHint().toString());
                        values.put("name", name);
                        values.put("lightMode", mLightMode);
                        int whiteTemperature = mColorTemperaturePicker.getTemperature();
                        int colorColor = mColorTemperaturePicker.getColor();
                        int brightness = mBrightnessSeekBar.getProgress();
                        // A temperature of -1 is stored as 0, and the single slider value is
                        // stored as both white and color brightness.
                        values.put("whiteTemperature",
                                whiteTemperature == -1 ? 0 : whiteTemperature);
                        values.put("whiteBrightness", brightness);
                        values.put("color", colorColor == 0 ? 0 : colorColor);
                        values.put("colorBrightness", brightness);
                        // The helper comes from the application context and is closed right after
                        // this single insert.
                        databaseHelper.insert("favorites", values);
                        databaseHelper.close();
                    }
                })
                .show();
    }

    @Override
    public void onMtuChanged(int mtu, int status) {
    }

    /**
     * Applies one property value to the views. values[0] is cast to int, so each handled property
     * must carry an Integer first. Brightness, color and temperature updates are dropped within
     * 200 ms of the user releasing that control; for example, a read arriving 150 ms after release
     * is ignored, while one at 250 ms moves the view.
     */
    private void invalidate(DeviceController controller, String property, Object... values) {
        if ("white_brightness".equals(property)) {
            if (System.currentTimeMillis() - ViewUtils.getTime(mBrightnessSeekBar) > 200) {
                int brightness = (int) values[0];
                mBrightnessSeekBar.setProgress(brightness);
            }
        } else if ("white_temperature".equals(property)) {
            if (System.currentTimeMillis() - ViewUtils.getTime(mColorTemperaturePicker) > 200) {
                int temperature = (int) values[0];
                mColorTemperaturePicker.setTemperature(temperature);
            }
        } else if ("color_brightness".equals(property)) {
            if (System.currentTimeMillis() - ViewUtils.getTime(mBrightnessSeekBar) > 200) {
                int brightness = (int) values[0];
                mBrightnessSeekBar.setProgress(brightness);
            }
        } else if ("color".equals(property)) {
            if (System.currentTimeMillis() - ViewUtils.getTime(mColorTemperaturePicker) > 200) {
                int color = (int) values[0];
                mColorTemperaturePicker.setColor(color);
            }
        } else if ("light_mode".equals(property)) {
            // The new mode replays its cached values through this method, so the slider shows the
            // matching brightness. A missing temperature falls back to mTemperature, and a missing
            // color falls back to white.
            int lightMode = (int) values[0];
            mLightMode = lightMode;
            if (lightMode == 0) {
                values = controller.getValues("white_brightness");
                if (values != null) {
                    invalidate(controller, "white_brightness", values);
                }
                values = controller.getValues("white_temperature");
                if (values != null) {
                    invalidate(controller, "white_temperature", values);
                } else {
                    invalidate(controller, "white_temperature", mTemperature);
                }
            } else if (lightMode == 1) {
                values = controller.getValues("color_brightness");
                if (values != null) {
                    invalidate(controller, "color_brightness", values);
                }
                values = controller.getValues("color");
                if (values != null) {
                    invalidate(controller, "color", values);
                } else {
                    invalidate(controller, "color", DEFAULT_COLOR);
                }
            } else {
                // Any mode other than 0 or 1 hides the picker thumb until the next color or
                // temperature change restores it.
                removeCursor();
            }
        }
    }

    private void removeCursor() {
        mColorTemperaturePicker.removeThumb();
    }

    /**
     * With a Bluefi bridge and mesh enabled, color and brightness go once through the activity for
     * mesh devices, and only non-mesh controllers are written directly; otherwise every controller
     * is written.
     */
    private void writeColor(int color) {
        DeviceControlActivity activity = (DeviceControlActivity) getActivity();
        BluefiController bluefiController = activity.getBluefiBridgeDeviceController();

        // Modify only the desired properties for each controller:
        if (bluefiController != null && DeviceManager.getInstance().isMeshEnabled()) {
            activity.handleMeshPropertyUpdateViaBluefiDevice("color", color);
            activity.handleMeshPropertyUpdateViaBluefiDevice("color_brightness", mBrightnessSeekBar.getProgress());
            for (DeviceController controller : getControllers()) {
                if (!OtaUtils.isMeshDevice(controller.getDevice())) {
                    // Brightness is sent only when coming from another mode, carrying the slider
                    // value into color brightness; within color mode the slider writes it on its
                    // own.
                    if (mLightMode != 1) {
                        controller.write("color_brightness", mBrightnessSeekBar.getProgress());
                    }
                    // Devices without a color property get light_mode 1 instead. This branch
                    // checks each device's own properties, while the other branch checks the
                    // activity's property list.
                    if (controller.getDevice().getProperties().contains("color")) {
                        controller.write("color", color);
                    } else {
                        controller.write("light_mode", 1);
                    }
                }
            }
        } else {
            for (DeviceController controller : getControllers()) {
                if (mLightMode != 1) {
                    controller.write("color_brightness", mBrightnessSeekBar.getProgress());
                }
                if (activity.getProperties().contains("color")) {
                    controller.write("color", color);
                } else {
                    controller.write("light_mode", 1);
                }
            }
        }

        // Set after the writes, so the checks above still see the previous mode.
        mLightMode = 1;
    }

    /**
     * Mirrors writeColor for white mode: brightness only when coming from another mode, then the
     * temperature, then light_mode 0 for each controller written directly.
     */
    private void writeTemperature(int temperature) {
        DeviceControlActivity activity = (DeviceControlActivity) getActivity();
        BluefiController bluefiController = activity.getBluefiBridgeDeviceController();

        // Modify only the desired properties for each controller:
        if (bluefiController != null && DeviceManager.getInstance().isMeshEnabled()) {
            activity.handleMeshPropertyUpdateViaBluefiDevice("white_brightness", mBrightnessSeekBar.getProgress());
            activity.handleMeshPropertyUpdateViaBluefiDevice("white_temperature", temperature);
            for (DeviceController controller : getControllers()) {
                // For the non mesh devices
                if (!OtaUtils.isMeshDevice(controller.getDevice())) {
                    if (mLightMode != 0) {
                        controller.write("white_brightness", mBrightnessSeekBar.getProgress());
                    }
                    controller.write("white_temperature", temperature);
                    controller.write("light_mode", 0);
                }
            }
        } else {
            for (DeviceController controller : getControllers()) {
                if (mLightMode != 0) {
                    controller.write("white_brightness", mBrightnessSeekBar.getProgress());
                }
                controller.write("white_temperature", temperature);
                controller.write("light_mode", 0);
            }
        }

        mLightMode = 0;
    }

    /**
     * Sends brightness to the property for the current mode without changing mLightMode. Devices
     * with both color and white choose by mLightMode, white-only devices get white_brightness, and
     * color-only devices get color_brightness.
     */
    private void writeBrightness(int brightness) {
        DeviceControlActivity activity = (DeviceControlActivity) getActivity();

        // Modify only the desired properties for each controller:
        if (activity.getBluefiBridgeDeviceController() != null && DeviceManager.getInstance().isMeshEnabled()) {
            activity.handleMeshPropertyUpdateViaBluefiDevice("color_brightness", brightness);
            activity.handleMeshPropertyUpdateViaBluefiDevice("white_brightness", brightness);
            for (DeviceController controller : getControllers()) {
                // For the non mesh devices
                if (!OtaUtils.isMeshDevice(controller.getDevice())) {
                    boolean hasColor = controller.getDevice().getProperties().contains("color");
                    boolean hasWhite = controller.getDevice().getProperties().contains("white_brightness");
                    if (hasColor && hasWhite) {
                        if (mLightMode == 1) {
                            controller.write("color_brightness", brightness);
                        } else {
                            controller.write("white_brightness", brightness);
                        }
                    } else if (!hasColor) {
                        controller.write("white_brightness", brightness);
                    } else {
                        controller.write("color_brightness", brightness);
                    }
                }
            }
        } else {
            for (DeviceController controller : getControllers()) {
                boolean hasColor = controller.getDevice().getProperties().contains("color");
                boolean hasWhite = controller.getDevice().getProperties().contains("white_brightness");
                if (hasColor && hasWhite) {
                    if (mLightMode == 1) {
                        controller.write("color_brightness", brightness);
                    } else {
                        controller.write("white_brightness", brightness);
                    }
                } else if (!hasColor) {
                    // A white-only mesh light or plug, while mLightMode is 1 and BLE mesh is
                    // active, is written through the connected controller by its mesh id rather
                    // than through its own controller.
                    if (mLightMode == 1 && controller.getDevice().isMeshLightOrPlug() && DeviceManager.getInstance().isBLEMeshActivated()) {
                        DeviceManager.getInstance().getConnectedController()
                                .writeInternal(controller.getDevice().meshId, "white_brightness", new Object[]{brightness});
                    } else
                        controller.write("white_brightness", brightness);
                } else {
                    controller.write("color_brightness", brightness);
                }
            }
        }
    }

    private final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Two cases. A LIGHT_MODE extra for the shown device, or for a group holding only that
            // device, updates the views from the extras. Otherwise, a gateway device matching the
            // shown item is read back through its GatewareController.
            Device device = intent.getParcelableExtra("DEVICE");

            // Device mode change (by others)
            if (intent.hasExtra("LIGHT_MODE") && ((getItem() instanceof DeviceItem && ((DeviceItem) getItem()).device.equals(device)) ||
                    (getItem().isGroup() && ((GroupItem) getItem()).deviceItems.size() == 1 && ((GroupItem) getItem()).deviceItems.contains(new DeviceItem(device))))) {
                int lightMode = intent.getIntExtra("LIGHT_MODE", 0);
                if (lightMode == 1) {
                    // Missing extras take defaults; for example, no COLOR_BRIGHTNESS gives 10. A
                    // missing or negative temperature leaves the picker unchanged, and the
                    // temperature update has no 200 ms guard.
                    int brightness = intent.getIntExtra("COLOR_BRIGHTNESS", 10);
                    if (System.currentTimeMillis() - ViewUtils.getTime(mBrightnessSeekBar) > 200) {
                        mBrightnessSeekBar.setProgress(brightness);
                    }
                    int color = intent.getIntExtra("COLOR", 0);
                    if (System.currentTimeMillis() - ViewUtils.getTime(mColorTemperaturePicker) > 200) {
                        mColorTemperaturePicker.setColor(color);
                    }
                } else {
                    int brightness = intent.getIntExtra("WHITE_BRIGHTNESS", 1);
                    if (System.currentTimeMillis() - ViewUtils.getTime(mBrightnessSeekBar) > 200) {
                        mBrightnessSeekBar.setProgress(brightness);
                    }
                    int temperature = intent.getIntExtra("WHITE_TEMPERATURE", -1);
                    if (temperature >= 0) {
                        mColorTemperaturePicker.setTemperature(temperature);
                    }
                }
            } else if ((getItem() instanceof DeviceItem) && OtaUtils.isGatewareDevice(device) && device.equals(((DeviceItem) getItem()).device)) {
                // Only the first controller is used, and the gateway controller is reached
                // according to that controller's concrete type; any other type is logged and the
                // update stops.
                DeviceController controller = getControllers().get(0);
                GatewareController gatewareController = null;
                if (controller instanceof BluefiController) {
                    gatewareController = ((BluefiController) controller).getGatewareController();
                } else if (controller instanceof MeshController) {
                    gatewareController = ((MeshController) controller).getGatewareController();
                } else if (controller instanceof GatewareController) {
                    gatewareController = (GatewareController) controller;
                } else {
                    Log.e("PaletteFragment", "onReceive() HOUSTON wrong controller here : " + controller.getClass().getName());
                    return;
                }

                if (mBrightnessSeekBar == null) {
                    Log.e("PaletteFragment", "onReceive() mBrightnessSeekBar SeekBar is null");
                    return;
                }

                if (gatewareController == null) {
                    Log.e("PaletteFragment", "onReceive() controller is null");
                    return;
                }

                // Gateway values use a 1500 ms guard instead of 200 ms.
                if (System.currentTimeMillis() - ViewUtils.getTime(mBrightnessSeekBar) > 1500) {
                    mBrightnessSeekBar.setProgress(gatewareController.readBrightness());
                }

                int light_mode_notification = gatewareController.readLightMode();

                if (light_mode_notification == 1) {
                    if (System.currentTimeMillis() - ViewUtils.getTime(mColorTemperaturePicker) > 1500) {
                        mColorTemperaturePicker.setColor(gatewareController.readColor());
                    }
                } else if (light_mode_notification == 0) {
                    // Temperature is applied only when the device has a white_temperature
                    // property.
                    if (device.getProperties().contains("white_temperature")) {
                        if (System.currentTimeMillis() - ViewUtils.getTime(mColorTemperaturePicker) > 1500) {
                            mColorTemperaturePicker.setTemperature(gatewareController.readTemperature());
                        }
                    }
                }
            }
        }
    };
}
