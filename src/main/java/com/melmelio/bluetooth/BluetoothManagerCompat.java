/*
 * Returns one BluetoothAdapter cached in a static field, looked up through the BluetoothManager
 * system service on API 18 and above and through getDefaultAdapter below that.
 */
package com.melmelio.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

public class BluetoothManagerCompat {

       private static BluetoothAdapter mBluetoothAdapter;

       public static BluetoothAdapter getAdapter(Context context) {
              // A null lookup is not cached, so the next call tries again; the context is used
              // only on lookups.
              if (mBluetoothAdapter == null) {
                     if (Build.VERSION.SDK_INT >= 18) {
                            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                            mBluetoothAdapter = bluetoothManager.getAdapter();
                     } else {
                            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                     }

                     return mBluetoothAdapter;
              } else {
                     return mBluetoothAdapter;
              }
       }
}
