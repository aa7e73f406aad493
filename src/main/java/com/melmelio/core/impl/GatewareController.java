/*
 * Adapts a gateware device (bridge, light, actuator or mesh group) to the app's generic property
 * model. Writes arrive through writeInternal as a property name plus loosely typed values. Each
 * value is cast to the matching device interface and sent with a GWListener, and most success
 * callbacks report back through onWrite. Reads through readInternal take cached state from the
 * device object and pass it to onRead, converting temperature, color and light mode on the way.
 * Most methods expect setGatewareDevice to have been called first. Lock flags allow one brightness
 * request and one color or temperature request in flight at a time, and the last color sequence
 * and preset are kept so a later null value can replay them.
 */
package com.melmelio.core.impl;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.schedules.DawnSimulator;
import com.melmelio.core.model.schedules.Nightlight;
import com.melmelio.core.model.schedules.PlugSchedule;
import com.melmelio.core.model.schedules.PresenceSimulator;
import com.melmelio.core.model.schedules.Program;
import com.melmelio.core.model.schedules.ScheduleTimer;
import com.melmelio.gateware.light.LightDevice;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.connection.ConnectionState;
import com.melmelio.gateware.resource.device.ColorMode;
import com.melmelio.gateware.resource.device.IActuatorDevice;
import com.melmelio.gateware.resource.device.IBridgeDevice;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.device.ILightDevice;
import com.melmelio.gateware.resource.device.ISwitchableDevice;
import com.melmelio.gateware.resource.device.MeshGroupDevice;
import com.melmelio.gateware.resource.rswitch.MovementAllowed;
import com.melmelio.gateware.resource.rswitch.SwitchBinaryState;
import com.melmelio.smart.control.common.Log;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GatewareController extends DeviceController implements GatewareControllerInterface {
    /**
     * Bound to the main looper; the disconnect callbacks in disconnectInternal post through it, so
     * onDisconnected runs on the main thread whatever thread the library calls back on.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private IGWDevice mGatewareDevice;
    /**
     * Returned by getActiveMonitoringDuration when no gateware device is attached.
     */
    public static int DEFAULT_ACTIVE_MONITORING_DURATION = 60;
    /**
     * Static, so one list is shared by every controller instance. It holds the last non-null list
     * written to color_sequence_colors, and a later write with a null list replays it, even on
     * another controller.
     */
    private static ArrayList<Integer> mCurrentSequence;
    /**
     * True while a color or white_temperature request is pending. Writes to either property while
     * it is set are dropped without a callback. Both the success and the error listener clear it.
     */
    private boolean mLockColor = false;
    /**
     * True while a brightness request is pending. It works like mLockColor, but covers
     * color_brightness and white_brightness together.
     */
    private boolean mLockBrightness = false;
    /**
     * Animation id last produced by the color_sequence_preset mapping. It stays null until the
     * first non-null preset write, and a null preset before then makes the write return without
     * sending anything.
     */
    private Integer currentSequenceId;
    /**
     * Cached brightness. It is refreshed when a light connects, after a confirmed brightness
     * write, and by the brightness reads.
     */
    private int mBrightness;
    /**
     * Only the getter and setter touch this value. The power_energy_overload read asks the
     * actuator directly and does not use it.
     */
    private int energyOverload = 0;

    public GatewareController(Device controllerDevice) {
        super(controllerDevice);
    }

    public int getEnergyOverload() {
        return energyOverload;
    }

    public void setEnergyOverload(int energyOverload) {
        this.energyOverload = energyOverload;
    }

    @Override
    public void setGatewareDevice(IGWDevice gatewareDevice) {
        mGatewareDevice = gatewareDevice;
    }

    public IGWDevice getGatewareDevice() {
        return mGatewareDevice;
    }

    @Override
    public Device getMasterBridgeDevice() {
        // Only light devices expose a bridge. The bridge is turned into a UUID with
        // DeviceScanner.getRefactorUuid and then looked up in DeviceManager. Non-light devices and
        // lights without a bridge give null.
        if (mGatewareDevice instanceof ILightDevice) {
            ILightDevice iLightDevice = (ILightDevice) mGatewareDevice;
            if (iLightDevice.getBridge() != null) {

                return DeviceManager.getInstance().getDeviceByUUID(DeviceScanner.getRefactorUuid(iLightDevice.getBridge()));
            }
        }
        return null;
    }

    @Override
    public void connectInternal() {
        // Bridges need a real connect call whose result arrives later through the listener. Lights
        // and actuators count as connected at once. A device of any other type, or a null device,
        // gets neither onConnected nor onDisconnected.
        if (mGatewareDevice instanceof IBridgeDevice) {
            IBridgeDevice iBridgeDevice = (IBridgeDevice) mGatewareDevice;
            iBridgeDevice.connect(new GWListener() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    onConnected();
                }

                @Override
                public void onError(int i, String s) {
                    // Logs the library's error code and message, then passes the same code to
                    // onDisconnected. The disconnect path instead always passes -1.
                    Log.e(this, "Error on connect %d %s %s", i, s, mGatewareDevice.getName());
                    onDisconnected(i);
                }
            });
        } else if (mGatewareDevice instanceof ILightDevice) {
            // onConnected runs before the brightness is cached, so the cache is seeded from the
            // light's current brightness right after connecting.
            onConnected();
            ILightDevice iLightDevice = (ILightDevice) mGatewareDevice;
            mBrightness = iLightDevice.getBrightness();
        } else if (mGatewareDevice instanceof IActuatorDevice) {
            onConnected();
        }
    }

    @Override
    protected void onConnected() {
        // Only delegates to the base class. It is kept as an override point, as is onDisconnected
        // below.
        super.onConnected();
    }

    @Override
    protected boolean onDisconnected(int errorCode) {
        return super.onDisconnected(errorCode);
    }

    /**
     * No per-property subscription happens here. Reads use state the device object already holds.
     */
    @Override
    protected void subscribeInternal(String property) {

    }

    @Override
    protected void unsubscribeInternal(String property) {

    }


    @Override
    public void disconnectInternal() {
        // Only a bridge whose state is Connected is disconnected. For any other device, or a
        // bridge in another state, nothing happens and onDisconnected is not called.
        if (mGatewareDevice != null && mGatewareDevice instanceof IBridgeDevice) {
            IBridgeDevice iBridgeDevice = (IBridgeDevice) mGatewareDevice;
            if (iBridgeDevice.getConnectionState() != null && iBridgeDevice.getConnectionState() == ConnectionState.Connected) {
                iBridgeDevice.disconnect(new GWListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        // Success and error both report onDisconnected(-1) through the main-thread
                        // handler, so the base class sees a disconnect either way.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onDisconnected(-1);
                            }
                        });
                    }

                    @Override
                    public void onError(int i, String s) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onDisconnected(-1);
                            }
                        });
                    }
                });
            }
        }
    }

    MovementAllowed getMovementAllowedFromString(String action) {
        // The literal is the receiver of equalsIgnoreCase, so a null action gives no exception and
        // falls through to null, as any other unmatched string does. For example "UP" gives Up and
        // "left" gives null. The result is passed to doRequestedAction unchanged.
        if ("up".equalsIgnoreCase(action))
            return MovementAllowed.Up;
        if ("down".equalsIgnoreCase(action))
            return MovementAllowed.Down;
        if ("stop".equalsIgnoreCase(action))
            return MovementAllowed.Stop;
        return null;
    }

    @Override
    public void writeInternal(final String property, final Object... values) {
        // Dispatches on the property name. Each branch casts values[0] (and for some properties
        // values[1]) to the type it expects, so a wrong type or a device of the wrong interface
        // throws a ClassCastException. Only some branches check the device type first.
        if (mGatewareDevice == null) {
            Log.e(this, "writeInternal() Cannot write parentProperty because gateware device is null %s", property);
            return;
        }

        // Only the power_state branch uses this listener. It ignores success, so a power write
        // never calls onWrite.
        final GatewareControllerListener listener = new GatewareControllerListener();
        if ("power_state".equals(property)) {
            // values[0] must be an Integer. A value of 1 switches on and any other value switches
            // off.
            int state = (int) values[0];
            final ISwitchableDevice switchable = (ISwitchableDevice) mGatewareDevice;
            if (state == 1) {
                switchable.powerOn(listener);
            } else {
                switchable.powerOff(listener);
            }
        } else if ("movement_linear".equals(property)) {
            String action = (String) values[0];
            final IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            final MovementAllowed value = getMovementAllowedFromString(action);
            // Success is ignored, so a movement write never calls onWrite. Errors are only logged.
            actuator.doRequestedAction(value, new GWListener() {
                @Override
                public void onSuccess(JSONObject jsonObject) {

                }

                @Override
                public void onError(int i, String s) {
                    Log.e(this, "doRequestedAction() onError : s = " + s);
                }
            });
        } else if ("color_brightness".equals(property) || "white_brightness".equals(property)) {
            // While a brightness request is pending, a new one is dropped, not queued, and no
            // callback reports it.
            if (!mLockBrightness) {
                if (!(mGatewareDevice instanceof ILightDevice)) {
                    Log.e(this, "mGatewareDevice is not an ILightDevice => Cannot set brightness parentProperty of an instance of " + mGatewareDevice.getClass().getName() + " name = " + mGatewareDevice.getName());
                    return;
                }
                mLockBrightness = true;
                final ILightDevice light = (ILightDevice) mGatewareDevice;
                int brightness = (int) values[0];
                // A brightness of 0 is raised to 1, so this write never sends 0. For example 0
                // becomes 1 and 50 stays 50.
                brightness = (brightness == 0) ? 1 : brightness;

                final int finalBrightness = brightness;
                light.setBrightness(brightness, new GWListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        mLockBrightness = false;
                        // The cache and onWrite change only after the device confirms. onWrite
                        // reports the adjusted value, so a request for 0 is reported as 1. On
                        // error the lock is released but nothing is reported.
                        mBrightness = finalBrightness;
                        onWrite(property, finalBrightness);
                    }

                    @Override
                    public void onError(int i, String s) {
                        mLockBrightness = false;
                    }
                });
            }
        } else if ("white_temperature".equals(property)) {
            if (!mLockColor) {
                if (!(mGatewareDevice instanceof ILightDevice)) {
                    Log.e(this, "mGatewareDevice is not an ILightDevice => Cannot set white temperature parentProperty of an instance of " + mGatewareDevice.getClass().getName() + " name = " + mGatewareDevice.getName());
                    return;
                }
                mLockColor = true;
                final ILightDevice light = (ILightDevice) mGatewareDevice;
                final int temperature = (int) values[0];
                // The value is flipped before sending, for example 30 becomes 70. onWrite reports
                // the caller's original value, not the flipped one.
                light.setTemperature(reverseTemperature(temperature), new GWListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        mLockColor = false;
                        onWrite(property, temperature);
                    }

                    @Override
                    public void onError(int i, String s) {
                        mLockColor = false;
                        Log.e(this, "error : %s", s);
                    }
                });
            }
        } else if ("color".equals(property)) {
            if (!mLockColor) {
                if (!(mGatewareDevice instanceof ILightDevice)) {
                    Log.e(this, "mGatewareDevice is not an ILightDevice => Cannot set color parentProperty of an instance of " + mGatewareDevice.getClass().getName() + " name = " + mGatewareDevice.getName());
                    return;
                }
                mLockColor = true;
                final ILightDevice light = (ILightDevice) mGatewareDevice;
                final int intColor = (int) values[0];
                // The packed color int is sent as given. readInternal later reports it with full
                // HSV value, so a dim color written here can read back brighter.
                light.setColor(intColor, new GWListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        mLockColor = false;
                        onWrite(property, intColor);
                    }

                    @Override
                    public void onError(int i, String s) {
                        mLockColor = false;
                    }
                });
            }
        } else if ("color_sequence_colors".equals(property)) {
            // Unchecked cast. A null list means reuse the stored sequence, or return at once if
            // none is stored. A non-null list replaces the stored one before anything is sent.
            ArrayList<Integer> colors = (ArrayList<Integer>) values[0];
            if (colors == null) {
                colors = mCurrentSequence;
                if (colors == null) {
                    return;
                }
            } else {
                mCurrentSequence = colors;
            }

            // values[1] must be a non-null Integer, or unboxing throws. By that point a new color
            // list has already been stored.
            final int duration = (Integer) values[1];
            // Unboxes the list into the int array the device call takes. A null element in the
            // list would throw here.
            final int[] arrayColors = new int[colors.size()];
            for (int i = 0; i < colors.size(); i++) {
                arrayColors[i] = colors.get(i);
            }
            final ILightDevice light = (ILightDevice) mGatewareDevice;
            // No lock guards sequence writes, and onWrite is called with the property name only,
            // without the colors.
            light.setColorAnimation(arrayColors, 8, duration, new GWListener() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    onWrite(property);
                }

                @Override
                public void onError(int i, String s) {
                    Log.e(this, "error : %s", s);
                }
            });
        } else if ("power_active_monitoring_duration".equals(property)) {
            final IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            // No lock and no onWrite: success is ignored and errors are only logged.
            actuator.setActiveMonitoringDuration((Integer) values[0], new GWListener() {
                @Override
                public void onSuccess(JSONObject jsonObject) {

                }

                @Override
                public void onError(int i, String s) {
                    Log.e(this, "setActiveMonitoringDuration() onError : s = " + s);
                }
            });
        } else if ("color_sequence_preset".equals(property)) {

            if (!(mGatewareDevice instanceof ILightDevice)) {
                Log.e(this, "mGatewareDevice is not an ILightDevice => Cannot set sequence parentProperty of an instance of " + mGatewareDevice.getClass().getName() + " name = " + mGatewareDevice.getName());
                return;
            }
            // Map the preset index to the device animation id; unknown presets map to 0
            int status;
            // The mapping is a fixed table. For example preset 4 sends animation 2 and is stored,
            // so a later write with a null preset sends 2 again.
            if (values[0] != null) {
                if (((int) values[0]) == 1)
                {
                    status = 1;
                } else if (((int) values[0]) == 4)
                {
                    status = 2;
                } else if (((int) values[0]) == 2)
                {
                    status = 3;
                } else if (((int) values[0]) == 6)
                {
                    status = 4;
                } else if (((int) values[0]) == 3)
                {
                    status = 5;
                } else if (((int) values[0]) == 5)
                {
                    status = 6;
                } else
                    status = 0;
                currentSequenceId = status;
            } else {
                if (currentSequenceId == null)
                    return;
                status = currentSequenceId;
            }
            // values[1] is unboxed in both branches, so it must be non-null even when the preset
            // is replayed.
            final int sequenceDuration = (int) values[1];
            final ILightDevice light = (ILightDevice) mGatewareDevice;
            // onWrite is called with the property name only, after the device confirms.
            light.setColorAnimationWifiLight(status, 8000, sequenceDuration, new GWListener() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    onWrite(property);
                }

                @Override
                public void onError(int i, String s) {
                    Log.e(this, "error : %s", s);
                }
            });
        } else if ("scenes".equals(property)) {
            final ILightDevice light = (ILightDevice) mGatewareDevice;
            final boolean store = (boolean) values[0];
            // Callers number scenes from 1 and the device numbers presets from 0, so scene 1
            // becomes preset 0. onWrite reports the zero-based id together with the store flag.
            final int presetId = ((int) values[1]) - 1;
            // true stores the light's current state into the preset slot, and false restores that
            // slot.
            if (store) {
                light.storePreset(presetId, new GWListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        onWrite(property, store, presetId);
                    }

                    @Override
                    public void onError(int i, String s) {
                        Log.e(this, "storePreset() PROPERTY_SCENES onError : s = " + s);
                    }
                });
            } else {
                light.restorePreset(presetId, new GWListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        onWrite(property, store, presetId);
                    }

                    @Override
                    public void onError(int i, String s) {
                        Log.e(this, "restorePreset() PROPERTY_SCENES onError : s = " + s);
                    }
                });
            }
        } else if ("timer".equals(property)) {
            final ScheduleTimer schedule = (ScheduleTimer) values[0];
            // Each schedule branch follows the same pattern. The model object is encoded to JSON
            // and sent under its class's schedule type with its enabled flag. On success the
            // original object, not the device reply, goes to onWrite.
            final JSONObject jsonSchedule = schedule.encodeDescriptionAsJSON();
            final ILightDevice light = (ILightDevice) mGatewareDevice;
            light.setSchedule(ScheduleTimer.GATEWARE_SCHEDULE_TYPE, schedule.enabled, jsonSchedule, new GWListener() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    onWrite(property, schedule);
                }

                @Override
                public void onError(int i, String s) {
                    Log.e(this, "error : %s", s);
                }
            });
        } else if ("nightlight".equals(property)) {
            final Nightlight schedule = (Nightlight) values[0];
            final JSONObject jsonSchedule = schedule.encodeDescriptionAsJSON();
            final ILightDevice light = (ILightDevice) mGatewareDevice;
            light.setSchedule(Nightlight.GATEWARE_SCHEDULE_TYPE, schedule.enabled, jsonSchedule, new GWListener() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    onWrite(property, schedule);
                }

                @Override
                public void onError(int i, String s) {
                    Log.e(this, "error : %s", s);
                }
            });
        } else if ("dawn_simulator".equals(property)) {
            final DawnSimulator schedule = (DawnSimulator) values[0];
            final JSONObject jsonSchedule = schedule.encodeDescriptionAsJSON();
            final ILightDevice light = (ILightDevice) mGatewareDevice;
            light.setSchedule(DawnSimulator.GATEWARE_SCHEDULE_TYPE, schedule.enabled, jsonSchedule, new GWListener() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    onWrite(property, schedule);
                }

                @Override
                public void onError(int i, String s) {
                    Log.e(this, "error : %s", s);
                }
            });
        } else if ("presence_simulator".equals(property)) {

            // Lights get the full encoding under PresenceSimulator's schedule type. Any other
            // device is cast to an actuator and gets the encoding without a scene under the
            // "switchpresence" key, which is also the key the actuator read path uses.
            if (mGatewareDevice instanceof ILightDevice) {
                final PresenceSimulator schedule = (PresenceSimulator) values[0];
                final JSONObject jsonSchedule = schedule.encodeDescriptionAsJSON();
                final ILightDevice light = (ILightDevice) mGatewareDevice;
                light.setSchedule(PresenceSimulator.GATEWARE_SCHEDULE_TYPE, schedule.enabled, jsonSchedule, new GWListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        onWrite(property, schedule);
                    }

                    @Override
                    public void onError(int i, String s) {
                        Log.e(this, "error : %s", s);
                    }
                });
            } else {
                final PresenceSimulator schedule = (PresenceSimulator) values[0];
                final JSONObject jsonSchedule = schedule.encodeDescriptionAsJSONWithoutScene();
                final IActuatorDevice actuatorDevice = (IActuatorDevice) mGatewareDevice;
                actuatorDevice.setSchedule("switchpresence", schedule.enabled, jsonSchedule, new GWListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        onWrite(property, schedule);
                    }

                    @Override
                    public void onError(int i, String s) {
                        Log.e(this, "error : %s", s);
                    }
                });
            }
        } else if ("program".equals(property)) {

            final Program schedule = (Program) values[0];
            final JSONObject jsonSchedule = schedule.encodeDescriptionAsJSON();
            final ILightDevice light = (ILightDevice) mGatewareDevice;
            light.setSchedule(Program.GATEWARE_SCHEDULE_TYPE, schedule.enabled, jsonSchedule, new GWListener() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    onWrite(property, schedule);
                }

                @Override
                public void onError(int i, String s) {
                    Log.e(this, "error : %s", s);
                }
            });
        } else if ("plug_mesh_schedule".equals(property)) {

            final PlugSchedule schedule = (PlugSchedule) values[0];
            final JSONObject jsonSchedule = schedule.encodeDescriptionAsJSON();
            final IActuatorDevice light = (IActuatorDevice) mGatewareDevice;
            // Plug schedules are stored per slot. The schedule's index becomes the slot key
            // string, so each write replaces one slot only. They go through setPlugSchedule, not
            // setSchedule.
            light.setPlugSchedule(String.valueOf(schedule.index), schedule.enabled, jsonSchedule, new GWListener() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    onWrite(property, schedule);
                }

                @Override
                public void onError(int i, String s) {
                    Log.e(this, "error : %s", s);
                }
            });
        } else if ("plug_led".equals(property)) {
            final boolean ledState = (boolean) values[0];
            final IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            // LED on is sent as quiet mode 0 and LED off as 1. The plug_led read reverses this, so
            // quiet mode 0 reads back as true.
            actuator.setQuietMode(ledState ? 0 : 1, new GWListener() {
                @Override
                public void onSuccess(JSONObject jsonObject) {

                }

                @Override
                public void onError(int i, String s) {
                    Log.e(this, "error : %s", s);
                }
            });
        } else {
            // An unknown property is logged with the device name and nothing is sent.
            Log.e(this, "writeInternal() Property not found : %s for device %s", property, mGatewareDevice.getName());
        }
    }

    /**
     * Sends a write to one mesh address through the given mesh group device instead of
     * mGatewareDevice. The caller's listener gets the result directly, with no locks and no
     * onWrite. It applies the same conversions as writeInternal: 1 means on, brightness 0 becomes
     * 1, and the temperature is flipped. Properties other than the four handled here are ignored
     * without a log.
     */
    public void writeInternalForMeshId(final int _meshId,
                                       final MeshGroupDevice _meshGroupDevice,
                                       GWListener _listener,
                                       final String property,
                                       final Object... values) {

        if (_meshGroupDevice == null) {
            // A missing mesh group is recorded as a non-fatal crash report and the method returns
            // without calling the listener.
            FirebaseCrashlytics.getInstance().recordException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_GATEWARE_NO_MESH_GROUP"));
            return;
        }

        if ("power_state".equals(property)) {
            boolean state = ((int) values[0]) == 1;
            _meshGroupDevice.setPowerState(state, _meshId, _listener);
        } else if ("color_brightness".equals(property) || "white_brightness".equals(property)) {
            int brightness = (int) values[0];
            brightness = (brightness == 0) ? 1 : brightness;
            _meshGroupDevice.setBrightness(brightness, _meshId, _listener);
        } else if ("white_temperature".equals(property)) {
            final int temperature = (int) values[0];
            _meshGroupDevice.setTemperature(reverseTemperature(temperature), _meshId, _listener);
        } else if ("color".equals(property)) {
            final int intColor = (int) values[0];
            _meshGroupDevice.setColor(intColor, _meshId, _listener);
        }
    }

    /**
     * Listener that only logs errors. Being an inner class, each instance holds a reference to its
     * controller.
     */
    class GatewareControllerListener implements GWListener {
        @Override
        public void onSuccess(JSONObject jsonObject) {

        }

        @Override
        public void onError(int i, String s) {
            Log.e(getClass().getName(), "onError() " + s);
        }
    }


    /**
     * Returns 1 for on and 0 otherwise. Actuators are checked first. For lights only the concrete
     * LightDevice class is accepted, so any other type, including a null device, is logged and
     * gives 0.
     */
    public int getPowerState() {
        int powerValue = 0;
        LightDevice lightDevice = null;
        IActuatorDevice actuatorDevice = null;
        if (mGatewareDevice instanceof IActuatorDevice) {
            actuatorDevice = (IActuatorDevice) mGatewareDevice;
        } else if (mGatewareDevice instanceof LightDevice) {
            lightDevice = (LightDevice) mGatewareDevice;
        } else {
            Log.e(this.getClass().getName(), "getPowerState() GATEWARE DEVICE NOT IDENTIFIED gatewareDevice = " + mGatewareDevice);
            return powerValue;
        }

        boolean isOn = actuatorDevice != null ? (actuatorDevice.getPowerState() == SwitchBinaryState.On) : (lightDevice.getPowerState() == SwitchBinaryState.On);
        powerValue = isOn ? 1 : 0;
        return powerValue;
    }

    @Override
    public void readInternal(final String property) {
        if ("power_state".equals(property)) {
            IActuatorDevice actuatorDevice = null;
            ILightDevice lightDevice = null;
            // Actuators report their own power state. Anything else is cast to ILightDevice.
            // Either way on becomes 1 and off becomes 0.
            if (mGatewareDevice instanceof IActuatorDevice) {
                actuatorDevice = (IActuatorDevice) mGatewareDevice;
                if (actuatorDevice == null) {
                    Log.e(this, "Cannot read parentProperty " + property + " Light device not found");
                    return;
                }
                boolean state = actuatorDevice.getPowerState() == SwitchBinaryState.On;
                onRead(property, state ? 1 : 0);
            } else {
                lightDevice = (ILightDevice) mGatewareDevice;
                if (lightDevice == null) {
                    Log.e(this, "Cannot read parentProperty " + property + " Light device not found");
                    return;
                }
                boolean state = lightDevice.getPowerState() == SwitchBinaryState.On;
                onRead(property, state ? 1 : 0);
            }


        }

        if ("movement_linear".equals(property)) {
            // Reports the numeric state() of the shutter state, not the enum itself.
            onRead(property, ((IActuatorDevice) mGatewareDevice).getShutterState().state());
        } else if ("light_mode".equals(property)) {
            onRead(property, readLightMode());
        } else if ("color_brightness".equals(property) || "white_brightness".equals(property)) {
            ILightDevice light = (ILightDevice) mGatewareDevice;
            // Reading brightness also refreshes the cache that writes and readBrightness share.
            mBrightness = light.getBrightness();
            onRead(property, mBrightness);
        } else if ("white_temperature".equals(property)) {
            ILightDevice light = (ILightDevice) mGatewareDevice;
            onRead(property, reverseTemperature(light.getTemperature()));
        } else if ("color".equals(property)) {
            ILightDevice light = (ILightDevice) mGatewareDevice;
            int intColor = light.getColor();
            // Hue and saturation are kept and value is forced to 100 percent. For example
            // 0xFF800000 becomes HSV (0, 1, about 0.5), then 0xFFFF0000 after value is set to 1.
            onRead("color", getColorForAnyBrightness(intColor, 100));
        } else if ("power_consumption_mesh".equals(property)) {
            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            // Energy usage is scaled by 100, the same scale getPowerUsage uses.
            onRead("power_consumption_mesh", actuator.getEnergyUsage() * 100);
        } else if ("power_active_monitoring_duration".equals(property)) {
            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            int duration = actuator.getActiveMonitoringDuration();
            onRead("power_active_monitoring_duration", duration);
        } else if ("power_energy_overload".equals(property)) {
            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            int energy = actuator.getEnergyOverload();
            onRead("power_energy_overload", energy);
        } else if ("timer".equals(property)) {
            ILightDevice iLightDevice = (ILightDevice) mGatewareDevice;
            JSONObject jsonObject = iLightDevice.getSchedule(ScheduleTimer.GATEWARE_SCHEDULE_TYPE);
            // When the device has no schedule of this type, no onRead happens at all, so callers
            // get no empty result. The other schedule reads behave the same way.
            if (jsonObject != null) {
                ScheduleTimer schedule = ScheduleTimer.getInstanceFromJSON(jsonObject);
                onRead("timer", schedule);
            }
        } else if ("nightlight".equals(property)) {
            ILightDevice iLightDevice = (ILightDevice) mGatewareDevice;
            JSONObject jsonObject = iLightDevice.getSchedule(Nightlight.GATEWARE_SCHEDULE_TYPE);
            if (jsonObject != null) {
                Nightlight schedule = Nightlight.getInstanceFromJSON(jsonObject);
                onRead("nightlight", schedule);
            }
        } else if ("dawn_simulator".equals(property)) {
            ILightDevice iLightDevice = (ILightDevice) mGatewareDevice;
            JSONObject jsonObject = iLightDevice.getSchedule(DawnSimulator.GATEWARE_SCHEDULE_TYPE);
            if (jsonObject != null) {
                DawnSimulator schedule = DawnSimulator.getInstanceFromJSON(jsonObject);
                onRead("dawn_simulator", schedule);
            }
        } else if ("presence_simulator".equals(property)) {

            if (mGatewareDevice instanceof IActuatorDevice) {
                IActuatorDevice actuatorDevice = (IActuatorDevice) mGatewareDevice;
                JSONObject jsonObject = actuatorDevice.getSchedule("switchpresence");
                if (jsonObject != null) {
                    // Actuator schedules are parsed with the two-argument overload and false, and
                    // light schedules with the one-argument form, matching the with-scene and
                    // without-scene encodings on write.
                    PresenceSimulator schedule = PresenceSimulator.getInstanceFromJSON(jsonObject, false);
                    onRead("presence_simulator", schedule);
                }
            } else {
                ILightDevice iLightDevice = (ILightDevice) mGatewareDevice;
                JSONObject jsonObject = iLightDevice.getSchedule(PresenceSimulator.GATEWARE_SCHEDULE_TYPE);
                if (jsonObject != null) {
                    PresenceSimulator schedule = PresenceSimulator.getInstanceFromJSON(jsonObject);
                    onRead("presence_simulator", schedule);
                }
            }
        } else if ("program".equals(property)) {
            ILightDevice iLightDevice = (ILightDevice) mGatewareDevice;
            JSONObject jsonObject = iLightDevice.getSchedule(Program.GATEWARE_SCHEDULE_TYPE);
            if (jsonObject != null) {
                Program schedule = Program.getInstanceFromJSON(jsonObject);
                onRead("program", schedule);
            }
        } else if ("plug_mesh_schedule".equals(property)) {
            IActuatorDevice actuatorDevice = (IActuatorDevice) mGatewareDevice;
            JSONArray jsonSchedules = actuatorDevice.getSchedulesArray();
            if (jsonSchedules != null) {
                // Always tries slots 0 to 6 and calls onRead once per slot that parses. A missing
                // or out-of-range slot throws JSONException from getJSONObject, which is printed
                // and skipped, so the later slots are still read.
                for (int i = 0; i < 7; ++i) {
                    try {
                        PlugSchedule schedule = PlugSchedule.getInstanceFromJSON(jsonSchedules.getJSONObject(i));
                        onRead("plug_mesh_schedule", schedule);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (property.startsWith("plug_mesh_schedule")) {

            IActuatorDevice actuatorDevice = (IActuatorDevice) mGatewareDevice;
            JSONArray jsonSchedules = actuatorDevice.getSchedulesArray();
            if (jsonSchedules != null) {
                // Only the last character is the index, so only slots 0 to 9 can be named, for
                // example "plug_mesh_schedule3" gives 3. A non-digit last character makes
                // Integer.valueOf throw NumberFormatException, which is not caught.
                String strIndex = property.substring(property.length() - 1);
                Integer index = Integer.valueOf(strIndex);
                try {
                    PlugSchedule schedule = PlugSchedule.getInstanceFromJSON(jsonSchedules.getJSONObject(index));
                    onRead("plug_mesh_schedule", schedule);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if ("power_consumption_history_mesh".equals(property)) {
            final IActuatorDevice actuator = ((IActuatorDevice) mGatewareDevice);
            // The history is loaded through the scanner's gateware manager by actuator ID. When
            // the reply has no "data" array, the exception is printed and onRead still runs with
            // null. On error no onRead happens.
            DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().loadConsumptionHistory(actuator.getID(), "data", new GWListener() {
                @Override
                public void onSuccess(final JSONObject jsonObject) {
                    JSONArray consumption = null;
                    try {
                        consumption = jsonObject.getJSONArray("data");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    onRead("power_consumption_history_mesh", consumption);
                }

                @Override
                public void onError(int i, final String s) {
                    Log.e(getClass().getName(), "readInternal() => loadConsumptionHistory() error : " + s);
                }
            });
        } else if ("plug_led".equals(property)) {
            final IActuatorDevice light = (IActuatorDevice) mGatewareDevice;
            // Quiet mode 0 reads as true, which is the value the plug_led write sends for LED on,
            // so the reported flag is the LED state.
            final boolean quiet = light.getQuietMode() == 0 ? true : false;
            onRead("plug_led", quiet);
        } else {
            Log.e(this, "Property not supported " + property);
        }
    }

    /**
     * This and the next three helpers return values for light devices directly instead of going
     * through onRead. They cast to ILightDevice without a check.
     */
    public int readPowerState() {
        ILightDevice light = (ILightDevice) mGatewareDevice;
        boolean state = light.getPowerState() == SwitchBinaryState.On;
        return state ? 1 : 0;
    }

    public int readBrightness() {
        ILightDevice light = (ILightDevice) mGatewareDevice;
        // Updates the shared brightness cache, as the brightness read in readInternal does.
        mBrightness = light.getBrightness();
        return mBrightness;
    }

    public int readColor() {
        ILightDevice light = (ILightDevice) mGatewareDevice;
        int intColor = light.getColor();
        return getColorForAnyBrightness(intColor, 100);
    }

    public int readTemperature() {
        ILightDevice light = (ILightDevice) mGatewareDevice;
        return reverseTemperature(light.getTemperature());
    }

    /**
     * Unknown gives -1 and Color gives 1. Every other color mode, and any device that is not a
     * light, gives 0.
     */
    public int readLightMode() {
        if (mGatewareDevice instanceof ILightDevice) {
            ColorMode colorMode = ((ILightDevice) mGatewareDevice).getColorMode();
            switch (colorMode) {
                case Unknown:
                    return -1;
                case Color:
                    return 1;
                default:
                    break;
            }
        } else {
            Log.e(this.getClass().getName(), "readLightMode() CANNOT READ LIGHT MODE FROM THIS GATEWARE DEVICE : " + mGatewareDevice);
        }
        return 0;
    }

    /**
     * brightness is a percentage mapped to HSV value 0 to 1, so 100 gives 1.0 and 50 gives 0.5.
     * HSVToColor returns a fully opaque color, so any alpha in the input is dropped.
     */
    private int getColorForAnyBrightness(int intColor, int brightness) {
        float[] hsv = new float[3];
        Color.colorToHSV(intColor, hsv);
        hsv[2] = (brightness / (float) 100);
        return Color.HSVToColor(hsv);
    }

    private int reverseTemperature(int temperature) {
        // On the range 0 to 100 this undoes itself: 0 and 100 swap, and 25 and 75 swap. That is
        // why the same method serves writes and reads. Outside that range it does not: 120 gives
        // 20, and 20 gives 80.
        return Math.abs(temperature - 100);
    }

    @Override
    public String toString() {
        return this.getClass().getName() + " of " + getDevice();
    }

    public void reset() {
        // After this isConnected is false, writeInternal logs and returns, and most reads throw on
        // the null device.
        mGatewareDevice = null;
    }

    @Override
    public boolean isConnected() {

        // Connected means the device object reports itself reachable, not the bridge connection
        // state.
        if (mGatewareDevice == null) {
            return false;
        } else {
            return mGatewareDevice.isReachable();
        }
    }

    /**
     * Provisioning over Wi-Fi is not done by this controller, so this and
     * resetProvisioningListener do nothing and never call the listener.
     */
    @Override
    public void completeWifiProvisioning(WifiProvisioningListener listener) {
    }

    @Override
    public void resetProvisioningListener() {
    }

    @Override
    public void unprovision(final L4HUnprovisioningListener listener) {
        // A missing device descriptor counts as not a sensor, so the actuator prefix is used.
        boolean isSensor = getDevice().getDeviceDescriptor() != null
                && getDevice().getDeviceDescriptor().isSensor;
        // For a sensor with UUID u the manager receives "L4HSensor_u", otherwise "L4HActuator_u".
        // The listener callbacks get the plain UUID without the prefix.
        final String deviceUUIDWithPrefix = isSensor
                ? "L4HSensor" + "_" + getDevice().getUUID()
                : "L4HActuator" + "_" + getDevice().getUUID();
        DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().unprovisionDevice(deviceUUIDWithPrefix, new GWListener() {
            @Override
            public void onSuccess(final JSONObject jsonObject) {
                listener.onUnprovisioningSuccess(getDevice().getUUID());
            }

            @Override
            public void onError(final int errorCode, final String errorMessage) {
                Log.e(getClass().getName(), "unprovision() error : " + errorMessage + " for " + deviceUUIDWithPrefix);
                listener.onUnprovisioningError(errorMessage, getDevice().getUUID());
            }
        });
    }

    /**
     * Returns the default without a device. With a device it casts to IActuatorDevice, so a
     * non-actuator throws.
     */
    public int getActiveMonitoringDuration() {
        int result = DEFAULT_ACTIVE_MONITORING_DURATION;
        if (mGatewareDevice != null) {
            IActuatorDevice actuatorDevice = (IActuatorDevice) mGatewareDevice;
            result = actuatorDevice.getActiveMonitoringDuration();
        }
        return result;
    }

    /**
     * Returns the requested value at once, before the device confirms. A failed request is only
     * logged, so the return value does not prove the device accepted it.
     */
    public int setActiveMonitoringDuration(int activeMonitoringDuration) {
        IActuatorDevice device = ((IActuatorDevice) getGatewareDevice());
        device.setActiveMonitoringDuration(activeMonitoringDuration, new GWListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {

            }

            @Override
            public void onError(int i, String s) {
                Log.e(getClass().getName(), "setActiveMonitoringDuration() onError() s = " + s);
            }
        });
        return activeMonitoringDuration;
    }

    @Override
    public boolean isWifiConnected() {
        // Same check as isConnected. Reachability stands in for the Wi-Fi state.
        return isConnected();
    }

    /**
     * Check mGatewareDevice is Switchable
     */
    public boolean isSwitchable(){
        boolean isSwitchable = false;
        // A device counts as switchable when one of its resources (keyed by href) is a binary
        // switch ("oic.r.switch.binary").
        for (com.melmelio.gateware.resource.IGWResource resource : mGatewareDevice.getResourceList().values()) {
            // Keeps scanning after a match, and gives false for an empty resource map. A null
            // device throws before the loop.
            if (resource instanceof com.melmelio.gateware.resource.rswitch.ISwitchBinaryResource) {
                isSwitchable = true;
            }
        }
        return isSwitchable;
    }

    /**
     * Returns 0 and logs when no device is attached. Otherwise it returns energy usage times 100,
     * on the same scale as the power_consumption_mesh read.
     */
    public int getPowerUsage() {
        int powerUsageValue = 0;
        IActuatorDevice gatewareDevice = (IActuatorDevice) this.getGatewareDevice();
        if (gatewareDevice == null) {
            Log.e(this.getClass().getName(), "getPowerUsage() device is null");
            return powerUsageValue;
        }
        powerUsageValue = gatewareDevice.getEnergyUsage() * 100;
        return powerUsageValue;
    }

}
