/*
 * Opens an RFCOMM connection to one Bluetooth device on its own thread, writes framed
 * characteristic messages to it and decodes incoming bytes back into characteristics. The
 * constructor creates the socket. connect() starts run(), which connects, publishes the output
 * stream and then loops on blocking reads. writeCharacteristic() uses that stream from the
 * caller's thread. All four listener callbacks are posted through one Handler, so listeners are
 * called in posting order on the thread that built this object.
 */
package com.melmelio.core.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.core.util.ByteUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

public class BluetoothSocketManager extends Thread {

    private static final String SPP_UUID = "00001101-0000-1000-8000-00805f9b34fb";

    public interface BluetoothSocketListener {
        void onConnected(BluetoothSocket bluetoothSocket);
        void onDisconnected(BluetoothSocket bluetoothSocket);
        void onCharacteristicRead(BluetoothSocket bluetoothSocket, BluetoothSocketCharacteristic characteristic);
        void onCharacteristicWrite(BluetoothSocket bluetoothSocket, BluetoothSocketCharacteristic characteristic);
    }

    private Context mContext;
    private BluetoothSocket mSocket;
    private OutputStream mOutputStream;
    private ArrayList<BluetoothSocketListener> mListeners;

    /**
     * Created without a Looper argument, so it binds to the Looper of the constructing thread. The
     * constructor must therefore run on a thread that has a Looper, and every callback lands on
     * that thread.
     */
    private final Handler mHandler = new Handler();

    public BluetoothSocketManager(Context context, BluetoothDevice bluetoothDevice) throws IOException {
        mContext = context;
        // Only creates the socket; no connection is attempted until connect(). An IOException here
        // means the socket could not be created.
        mSocket = bluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));
        mListeners = new ArrayList<>();
    }

    public BluetoothSocket getBluetoothSocket() {
        return mSocket;
    }

    public void registerBluetoothSocketListener(final BluetoothSocketListener bluetoothSocketListener) {
        mListeners.add(bluetoothSocketListener);
    }

    public void unregisterBluetoothSocketListener(final BluetoothSocketListener bluetoothSocketListener) {
        mListeners.remove(bluetoothSocketListener);
    }

    /**
     * As with any Thread, a second call throws IllegalThreadStateException, so each instance
     * connects at most once.
     */
    public void connect() {
        start();
    }

    /**
     * Closing the socket makes a blocking connect or read in run() throw IOException, which posts
     * onDisconnected to listeners.
     */
    public void close() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Frames the message and writes it synchronously on the calling thread. onCharacteristicWrite
     * is posted only after the write returns. When the link is not yet connected or has already
     * dropped, or when the write throws, nothing is sent and no callback follows.
     */
    public void writeCharacteristic(final byte serviceId, final byte characteristicId, final byte operation, final byte[] payload) {
        final BluetoothSocketCharacteristic characteristic = new BluetoothSocketCharacteristic(serviceId, characteristicId, operation, payload);
        final BluetoothSocketPacket packet = new BluetoothSocketPacket(characteristic.getBytes());
        if (mOutputStream != null) {
            try {
                mOutputStream.write(packet.getBytes());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (BluetoothSocketListener listener : mListeners) {
                            listener.onCharacteristicWrite(mSocket, characteristic);
                        }
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        BluetoothManagerCompat.getAdapter(mContext).cancelDiscovery();
        try {
            // Blocks until connected or throws. A failure goes straight to the catch, so listeners
            // get onDisconnected without ever getting onConnected.
            mSocket.connect();
            InputStream inputStream = mSocket.getInputStream();
            mOutputStream = mSocket.getOutputStream();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (BluetoothSocketListener listener : mListeners) {
                        listener.onConnected(mSocket);
                    }
                }
            });
            final byte[] tempBuffer = new byte[1024];
            int readBytes;
            byte[] readBuffer;
            while (inputStream != null) {
                readBytes = inputStream.read(tempBuffer);
                // Copies only the bytes read this time, so split never sees stale data left in
                // tempBuffer by an earlier, longer read.
                readBuffer = new byte[readBytes];
                System.arraycopy(tempBuffer, 0, readBuffer, 0, readBytes);
                // Each piece is parsed on its own. Pieces that fail the packet checks or the
                // characteristic decoding are dropped without notice.
                final byte[][] rawPackets = ByteUtils.split(readBuffer, BluetoothSocketPacket.HEADER);
                for (byte[] rawPacket : rawPackets) {
                    final BluetoothSocketPacket packet = BluetoothSocketPacket.fromBytes(rawPacket);
                    if (packet != null) {
                        final BluetoothSocketCharacteristic characteristic = BluetoothSocketCharacteristic.fromBytes(packet.payload);
                        if (characteristic != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    for (BluetoothSocketListener listener : mListeners) {
                                        listener.onCharacteristicRead(mSocket, characteristic);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Clearing the stream turns later writeCharacteristic calls into no-ops.
            mOutputStream = null;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (BluetoothSocketListener listener: mListeners) {
                        listener.onDisconnected(mSocket);
                    }
                }
            });
        }
    }
}
