/*
 * Sends a snapshot of the local home database and mesh settings to connected Wear devices as one
 * urgent data item at "/home". requestSync starts the service. onHandleIntent builds a Wearable
 * client and blocks until it connects, runs onPerformSync only on success, and disconnects in
 * either case. onPerformSync copies every device row and every group row into DataMap lists,
 * giving each group the uuids of its member devices. It then adds the mesh name, password,
 * long-term key and two mesh preferences, and waits for the put to complete.
 */
package com.melmelio.smart.control.cloud;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.melmelio.core.db.HomeDbHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.model.Mesh;
import com.melmelio.core.util.RoomUtils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;

/**
 * This service encapsulates the logic used to synchronize the list of devices, groups and mesh
 * configuration with Wear devices.
 */
public class WearableService extends IntentService {

    /**
     * The intent carries no data and onHandleIntent ignores it, so each call queues another full
     * sync on the service's worker thread.
     */
    public static void requestSync(Context context) {
        Intent intent = new Intent(context, WearableService.class);
        context.startService(intent);
    }

    public WearableService() {
        // IntentService uses this name for its worker thread.
        super(WearableService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Blocking calls are allowed here because onHandleIntent runs on the worker thread;
        // disconnect follows whether or not the connection succeeded.
        final GoogleApiClient client = new GoogleApiClient.Builder(this).addApi(Wearable.API)
                .build();
        if (client.blockingConnect().isSuccess()) {
            onPerformSync(client);
        }
        client.disconnect();
    }

    protected void onPerformSync(GoogleApiClient client) {
        // Every sync writes under the same "/home" path, so each one replaces the previous
        // snapshot instead of adding a new item.
        PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/home");
        ArrayList<DataMap> deviceMapList = new ArrayList<>();
        HomeDbHelper helper = new HomeDbHelper(this);
        String[] deviceColumns = { "uuid", "friendlyName",
                "modelName", "displayName", "room" };
        // No selection is given, so every device row is sent.
        Cursor deviceCursor = helper.query("devices", deviceColumns, null, null,
                null);
        while (deviceCursor.moveToNext()) {
            DataMap dataMap = new DataMap();
            dataMap.putString("uuid",
                    deviceCursor.getString(deviceCursor.getColumnIndex("uuid")));
            dataMap.putString("friendlyName",
                    deviceCursor.getString(deviceCursor.getColumnIndex("friendlyName")));
            dataMap.putString("modelName",
                    deviceCursor.getString(deviceCursor.getColumnIndex("modelName")));
            dataMap.putString("displayName",
                    deviceCursor.getString(deviceCursor.getColumnIndex("displayName")));
            String room = deviceCursor.getString(deviceCursor.getColumnIndex("room"));
            dataMap.putString("room", room);
            // The watch receives both the room name and the numeric address that RoomUtils derives
            // from it.
            dataMap.putInt("roomAddress", RoomUtils.getRoomAddress(this, room));
            deviceMapList.add(dataMap);
        }
        deviceCursor.close();
        putDataMapReq.getDataMap().putDataMapArrayList("devices", deviceMapList);

        ArrayList<DataMap> groupMapList = new ArrayList<>();
        String[] groupColumns = { "uuid", "displayName", "address" };
        // The device cursor was closed above, so the variable is reused for the groups query.
        deviceCursor = helper.query("groups", groupColumns, null, null, null);
        while (deviceCursor.moveToNext()) {
            DataMap dataMap = new DataMap();
            dataMap.putString("uuid",
                    deviceCursor.getString(deviceCursor.getColumnIndex("uuid")));
            dataMap.putString("displayName",
                    deviceCursor.getString(deviceCursor.getColumnIndex("displayName")));
            dataMap.putInt("groupAddress",
                    deviceCursor.getInt(deviceCursor.getColumnIndex("address")));
            ArrayList<String> uuidList = new ArrayList<>();
            String[] deviceGroupColumns = { "device_uuid" };
            // Member device uuids come from devices_groups rows whose group_uuid matches this
            // group's uuid; SQLite's LIKE compares ASCII letters without regard to case.
            SelectionBuilder selectionBuilder = new SelectionBuilder()
                    .where("group_uuid LIKE ?",
                            deviceCursor.getString(deviceCursor.getColumnIndex("uuid")));
            Cursor cursor = helper.query("devices_groups", deviceGroupColumns,
                    selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs(), null);
            while (cursor.moveToNext()) {
                uuidList.add(cursor.getString(cursor.getColumnIndex("device_uuid")));
            }
            cursor.close();
            dataMap.putStringArrayList("deviceUuids", uuidList);
            groupMapList.add(dataMap);
        }
        deviceCursor.close();
        // The helper stays open until both outer queries and every per-group query have finished.
        helper.close();
        putDataMapReq.getDataMap().putDataMapArrayList("groups", groupMapList);

        // Mesh credentials come from the Mesh.PREFS_NAME file, and a missing key is sent as null.
        SharedPreferences prefs = getSharedPreferences(Mesh.PREFS_NAME, MODE_PRIVATE);
        putDataMapReq.getDataMap().putString("meshName",
                prefs.getString("mesh_name", null));
        putDataMapReq.getDataMap().putString("meshPassword",
                prefs.getString("mesh_password", null));
        putDataMapReq.getDataMap().putString("longTermKey",
                prefs.getString("long_term_key", null));

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // When never set, auto mesh defaults to true and mesh enabling defaults to false.
        putDataMapReq.getDataMap().putBoolean("pref_auto_mesh",
                prefs.getBoolean("pref_auto_mesh", true));
        putDataMapReq.getDataMap().putBoolean("pref_enable_mesh",
                prefs.getBoolean("pref_enable_mesh", false));

        PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
        // Urgent items are delivered without the data layer's batching delay, and await blocks
        // until the put finishes so onHandleIntent does not disconnect the client first.
        putDataReq.setUrgent();
        Wearable.DataApi.putDataItem(client, putDataReq).await();
    }
}
