/*
 * Copies the local home setup to a connected wearable through the Wearable Data API. enqueueWork
 * queues a job. On the service's worker thread, onHandleWork connects a GoogleApiClient with a
 * blocking call, runs onPerformSync only when the connection succeeds, then disconnects.
 * onPerformSync builds one data item at path /home and blocks until putDataItem completes; the
 * item holds device rows, group rows with their member device uuids, the mesh preference strings
 * and the pref_mesh_enabled flag.
 */
package com.melmelio.smart.control.cloud;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import androidx.core.app.JobIntentService;

import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.util.RoomUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.List;

public class WearableJobIntentService extends JobIntentService {

    /**
     * Job id passed to enqueueWork; JobIntentService expects one fixed id per service class.
     */
    static final int JOB_ID = 1001;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        final GoogleApiClient apiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .build();

        // The blocking connect is allowed because onHandleWork runs off the main thread; a failed
        // connection skips the sync but still reaches disconnect.
        ConnectionResult connectionResult =
                apiClient.blockingConnect();

        if (connectionResult.isSuccess()) {
            onPerformSync(apiClient);
        }

        apiClient.disconnect();
    }

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context) {
        enqueueWork(context, WearableJobIntentService.class, JOB_ID,
                new Intent(context, WearableJobIntentService.class));
    }

    /**
     * Runs on the worker thread with a connected client. Each run writes a fresh snapshot under
     * the same /home path, replacing the previous data item.
     */
    protected void onPerformSync(GoogleApiClient apiClient) {
        PutDataMapRequest dataMapRequest =
                PutDataMapRequest.create("/home");

        Cursor cursor;
        List<DataMap> dataMaps;
        String string;

        //devices
        cursor = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext()).query("devices", new String[]{"uuid",
                        "friendlyName", "modelName",
                        "displayName", "room"}, null,
                null, null);

        dataMaps = new ArrayList<>();

        // Builds one DataMap per devices row; roomAddress is derived from the room string through
        // RoomUtils, so each device carries both the room name and its address.
        while (cursor.moveToNext()) {
            DataMap map = new DataMap();
            map.putString("uuid",
                    cursor.getString(cursor.getColumnIndex("uuid")));
            map.putString("friendlyName", cursor.getString(cursor.getColumnIndex("friendlyName")));
            map.putString("modelName", cursor.getString(cursor.getColumnIndex("modelName")));
            map.putString("displayName", cursor.getString(cursor.getColumnIndex("displayName")));
            map.putString("room", cursor.getString(cursor.getColumnIndex("room")));
            map.putInt("roomAddress",
                    RoomUtils.getRoomAddress(this, cursor.getString(cursor.getColumnIndex("room"))));
            dataMaps.add(map);
        }

        cursor.close();

        // The cast holds because dataMaps was created as an ArrayList just above.
        dataMapRequest.getDataMap().putDataMapArrayList("devices", (ArrayList<DataMap>) dataMaps);

        //groups
        cursor = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext()).query("groups", new String[]{"uuid",
                        "displayName", "address"}, null,
                null, null);

        dataMaps = new ArrayList<>();

        while (cursor.moveToNext()) {
            DataMap map = new DataMap();
            map.putString("uuid",
                    cursor.getString(cursor.getColumnIndex("uuid")));
            map.putString("displayName", cursor.getString(cursor.getColumnIndex("displayName")));
            map.putInt("groupAddress", cursor.getInt(cursor.getColumnIndex("address")));

            // The member uuids for the current group come from the devices_groups table.
            ArrayList<String> deviceUuids = new ArrayList<>();

            //No need to go as deep as the devices table, only the device uuid is needed
            Cursor tree = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext()).query("devices_groups", new String[]{
                    "device_uuid"},
                    new SelectionBuilder().where("group_uuid LIKE ?",
                            cursor.getString(cursor.getColumnIndex("uuid"))).getSelection(),
                    new SelectionBuilder().where("group_uuid LIKE ?",
                            cursor.getString(cursor.getColumnIndex("uuid"))).getSelectionArgs(),
                    null);

            // Each devices_groups row whose group_uuid matches the current group's uuid through
            // LIKE adds one device uuid. The selection and its arguments come from two
            // SelectionBuilder instances built the same way.
            while (tree.moveToNext()) {
                String deviceUuid = tree.getString(tree.getColumnIndex(
                        "device_uuid"));
                deviceUuids.add(deviceUuid);
            }

            tree.close();

            map.putStringArrayList("deviceUuids", deviceUuids);
            dataMaps.add(map);
        }

        cursor.close();

        // Closes the helper only after every cursor taken from it has been closed.
        DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext()).close();

        dataMapRequest.getDataMap().putDataMapArrayList("groups", (ArrayList<DataMap>) dataMaps);

        //mesh settings
        SharedPreferences meshPrefs = getSharedPreferences("com.melmelio.core.model.Mesh", MODE_PRIVATE);

        // A missing key yields null, and that null is put into the map as is.
        string = meshPrefs.getString("mesh_name", null);
        dataMapRequest.getDataMap().putString("meshName", string);

        string = meshPrefs.getString("mesh_password", null);
        dataMapRequest.getDataMap().putString("meshPassword", string);

        string = meshPrefs.getString("long_term_key", null);
        dataMapRequest.getDataMap().putString("longTermKey", string);

        SharedPreferences mainPrefs =
                PreferenceManager.getDefaultSharedPreferences(this);

        // Defaults to true when the preference has never been set.
        boolean favorite =
                mainPrefs.getBoolean("pref_mesh_enabled", true);
        dataMapRequest.getDataMap().putBoolean("pref_mesh_enabled", favorite);

        //send to the wearable
        PutDataRequest putDataRequest = dataMapRequest.asPutDataRequest();
        // Marks the item urgent so that it reaches the wearable without the usual batching delay.
        putDataRequest.setUrgent();

        PendingResult<DataApi.DataItemResult> dataItemResultPendingResult =
                Wearable.DataApi.putDataItem(apiClient,
                        putDataRequest);

        // Blocks the worker thread until the put finishes, so the job does not end and the client
        // is not disconnected while the write is still pending.
        dataItemResultPendingResult.await();
    }

}
