package com.melmelio.core;

import com.melmelio.core.model.Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test stand-in for a connected device's transport (the BLE/mesh link a DeviceController
 * subclass drives). It connects at once, keeps every write as "property=[values]" and answers
 * it through the base class's onWrite, as a device that accepted the value does. Like a device,
 * it keeps the last value of each property (written, or set with hold) and answers reads with it.
 */
public class RecordingDeviceController extends DeviceController {
    public final List<String> writes = new CopyOnWriteArrayList<>();
    private final List<Object[]> values = new CopyOnWriteArrayList<>();
    private final Map<String, Object[]> state = new HashMap<>();
    private final Map<String, Object[][]> replies = new HashMap<>();
    private final Map<String, String> aliases = new HashMap<>();

    public RecordingDeviceController(Device device) {
        super(device);
    }

    /** Maps this controller to the device in DeviceManager and reports it connected. */
    public static RecordingDeviceController attach(Device device) {
        RecordingDeviceController controller = new RecordingDeviceController(device);
        DeviceManager.getInstance().putControllerToDeviceMap(device, controller);
        controller.mConnected = true;
        return controller;
    }

    /** The writes of one property, oldest first, each as the list of its values. */
    public List<List<Object>> writesOf(String property) {
        List<List<Object>> found = new ArrayList<>();
        for (int i = 0; i < writes.size(); i++) {
            if (writes.get(i).startsWith(property + "=")) {
                found.add(Arrays.asList(values.get(i)));
            }
        }
        return found;
    }

    /** Gives the device a value of one of its properties, which its next read reports. */
    public void hold(String property, Object... values) {
        state.put(property, values);
    }

    /** Gives the device several replies to a read of this property (e.g. a history in buckets). */
    public void holdReplies(String property, Object[]... replies) {
        this.replies.put(property, replies);
    }

    /**
     * Gives the device a value it reports under another property when this one is read, as a mesh
     * device answers a read of one component (e.g. "plug_mesh_schedule_index_2") on its parent.
     */
    public void holdAs(String readProperty, String replyProperty, Object... values) {
        aliases.put(readProperty, replyProperty);
        state.put(readProperty, values);
    }

    /** The device notifies a new value of one of its properties. */
    public void report(String property, Object... values) {
        onChange(property, values);
    }

    @Override
    protected void connectInternal() {
        onConnected();
    }

    @Override
    protected void disconnectInternal() {
    }

    @Override
    protected void writeInternal(String property, Object... values) {
        writes.add(property + "=" + Arrays.deepToString(values));
        this.values.add(values);
        state.put(property, values);
        onWrite(property, values);
    }

    @Override
    protected void readInternal(String property) {
        if (replies.containsKey(property)) {
            for (Object[] reply : replies.get(property)) {
                onRead(property, reply);
            }
        } else if (state.containsKey(property)) {
            onRead(aliases.containsKey(property) ? aliases.get(property) : property, state.get(property));
        }
    }

    @Override
    protected void subscribeInternal(String property) {
    }

    @Override
    protected void unsubscribeInternal(String property) {
    }
}
