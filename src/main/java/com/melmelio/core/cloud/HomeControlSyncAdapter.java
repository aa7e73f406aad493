/*
 * Keeps the local groups, devices and devices_groups tables in step with the Group and Device
 * objects held in Parse, in both directions. The download hooks compare each cloud object's
 * updatedAt with the row's updated_at stamp. They insert or rewrite rows that differ, and they
 * delete rows that carry a stamp but no longer appear in the cloud list. Changes to membership or
 * room links queue per-device mesh operations through DelayedMeshOperationManager. The upload
 * hooks push rows that were never stamped, are dirty or are marked deleted, and they change an
 * existing cloud object only while its updatedAt still equals the local stamp. After each
 * successful save the returned updatedAt is written back, so the next download treats that row as
 * unchanged.
 */
package com.melmelio.core.cloud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.melmelio.core.DelayedMeshOperationManager;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.core.util.GroupUtils;
import com.melmelio.core.util.MeshUtils;
import com.melmelio.core.util.RoomUtils;
import com.melmelio.smart.control.common.Log;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows in the groups and devices tables use three sync columns. updated_at holds the cloud
 * updatedAt in milliseconds, or 0 while no save or download has stamped the row. dirty marks local
 * edits to push. deleted marks rows to remove from the cloud; the local row is dropped only once
 * that removal succeeds.
 */
public class HomeControlSyncAdapter extends SyncAdapter {

    HomeControlSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }

    /**
     * Receives the cloud groups of this sync and reconciles them with the local rows by uuid. A
     * row with a matching stamp is left alone. A row with a different stamp is rewritten and its
     * membership is diffed. A missing row is inserted together with its cloud membership.
     * Afterwards, stamped groups absent from the list are removed along with their associations,
     * and their member mesh devices are queued.
     */
    @Override
    protected void onDownloadGroups(List<ParseObject> parseGroups) {
        // list of all groups not downloaded from Parse
        SelectionBuilder slBuilderGroup = new SelectionBuilder()
                .where("updated_at != 0");

        for (ParseObject parseGroup : parseGroups) {
            // Each downloaded uuid adds a NOT LIKE condition to the builder started above. After
            // the loop it therefore selects only stamped rows whose uuid matches none of the cloud
            // groups. Rows with updated_at 0 have never been uploaded and are never selected for
            // deletion.
            slBuilderGroup.where("uuid NOT LIKE ?", parseGroup.getString("uuid"));
            // get update_at on local database
            String UPDATE_AT_PROJECTION[] = {"updated_at"};
            SelectionBuilder builder = new SelectionBuilder()
                    .where("uuid LIKE ?", parseGroup.getString("uuid"));
            // Only updated_at is read. An empty cursor means the group is unknown on this device,
            // and the else branch inserts it.
            Cursor groupCursor = mHelper.query("groups", UPDATE_AT_PROJECTION,
                    builder.getSelection(), builder.getSelectionArgs(), null, true);

            if (groupCursor.moveToFirst()) {
                long updatedAtCursor = groupCursor.getLong(groupCursor.getColumnIndex("updated_at"));
                // The stamps are compared for inequality, not order. Example: local 1000 and cloud
                // 900 still triggers a rewrite, so the cloud copy always wins here.
                if (parseGroup.getUpdatedAt().getTime() != updatedAtCursor) { // need update the group
                    final ContentValues groupValues = new ContentValues();
                    groupValues.put("uuid", parseGroup.getString("uuid"));

                    groupValues.put("displayName", parseGroup.getString("displayName"));
                    put(groupValues, "image", parseGroup.getParseFile("image"));

                    // Use shared mesh config stored in cloud if available
                    boolean operationNeeded = false;
                    // An address that is null, empty or "0" counts as no shared mesh address. A
                    // free id is allocated locally and the row is marked dirty, so the next upload
                    // sends the address to the cloud. operationNeeded also forces the membership
                    // check further down.
                    if ((parseGroup.getString("address") == null) ||
                            parseGroup.getString("address").equals("") ||
                            parseGroup.getString("address").equals("0")
                    )
                    {//If no shared mesh group address we must add the group mesh id in the database and update the devices in it
                        groupValues.put("address", GroupUtils.getFreeGroupId(mContext));
                        operationNeeded = true;
                    } else {
                        groupValues.put("address", parseGroup.getString("address"));
                    }
                    groupValues.put("type", parseGroup.getInt("type"));
                    groupValues.put("isForController", parseGroup.getBoolean("isForController"));

                    // fromDeviceUuids is filled from devices_groups before the purge and holds the
                    // old membership. toDeviceUuids collects the cloud membership as it is written
                    // back. The two lists must be read in this order, because the purge below
                    // erases the old state.
                    List<String> toDeviceUuids = new ArrayList<>();
                    List<String> fromDeviceUuids = new ArrayList<>();

                    {
                        SelectionBuilder slBuilder = new SelectionBuilder()
                                .where("group_uuid LIKE ?", parseGroup.getString("uuid"));
                        Cursor c = mHelper.query("devices_groups", new String[]{"device_uuid"},
                                slBuilder.getSelection(), slBuilder.getSelectionArgs(), null, true);
                        while (c.moveToNext()) {
                            fromDeviceUuids.add(c.getString(c.getColumnIndex("device_uuid")));
                        }
                        c.close();
                    }

                    // Purge the DevicesGroups table
                    SelectionBuilder slBuilder = new SelectionBuilder()
                            .where("group_uuid LIKE ?", parseGroup.getString("uuid"));
                    // Every association for the group is dropped before the refill, so devices
                    // removed in the cloud do not linger in the table.
                    mHelper.delete("devices_groups",
                            slBuilder.getSelection(), slBuilder.getSelectionArgs(), true);
                    // Fill the table with the new values
                    ParseRelation<ParseObject> relation = parseGroup.getRelation("devices");
                    List<ParseObject> parseDevices = null;
                    try {
                        // find() and fetchIfNeeded() both block on the network. If either throws,
                        // the rows inserted before the failure stay, toDeviceUuids holds only
                        // those devices, and parseDevices becomes null so the stamp below is not
                        // written.
                        parseDevices = relation.getQuery().find();
                        for (ParseObject p : parseDevices) {
                            ContentValues devicesGroupsValues = new ContentValues();
                            String uuid = p.fetchIfNeeded().getString("uuid");
                            toDeviceUuids.add(uuid);
                            devicesGroupsValues.put("device_uuid", uuid);
                            devicesGroupsValues.put("group_uuid", parseGroup.getString("uuid"));
                            mHelper.insert("devices_groups", devicesGroupsValues, true);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                        parseDevices = null;
                    }
                    // Storing the cloud updatedAt makes the next download skip this group. It also
                    // lets onUploadGroups accept the row, since that method only pushes rows whose
                    // stamp equals the cloud one. If the membership could not be read, the old
                    // stamp is kept so the next download rewrites the group again.
                    if (parseDevices != null) {
                        groupValues.put("updated_at", parseGroup.getUpdatedAt().getTime());
                    }
                    // dirty is set from operationNeeded alone and replaces whatever the row held.
                    // A group that kept its cloud address is clean after this rewrite.
                    groupValues.put("dirty", operationNeeded);
                    groupValues.put("deleted", false);

                    // Update the Group database
                    mHelper.update("groups", groupValues, builder.getSelection(), builder.getSelectionArgs(), true);

                    // The two loops queue only the devices in the symmetric difference of the
                    // lists. Example: before {A, B} and after {B, C} means A left and C joined, so
                    // A and C are queued if they are mesh devices and B is not. When a new address
                    // was allocated but membership is unchanged, the condition holds and both
                    // loops queue nothing.
                    if (operationNeeded || !toDeviceUuids.containsAll(fromDeviceUuids) || !fromDeviceUuids.containsAll(toDeviceUuids)) {
                        // In case of operation we need to delay the next command to avoid radio saturation
                        // Add the new deconnection operations
                        for (String uuid : fromDeviceUuids) {
                            if (!toDeviceUuids.contains(uuid)) {// If the device left the group we send the mesh info
                                if (MeshUtils.isMeshDeviceFromUuid(mContext, uuid)) {
                                    DelayedMeshOperationManager.addOperation(mContext, uuid);
                                }
                            }
                        }
                        // Add the new connection operations
                        for (String uuid : toDeviceUuids) {
                            if (!fromDeviceUuids.contains(uuid)) {// If originally the device was not in the group we send the mesh info
                                if (MeshUtils.isMeshDeviceFromUuid(mContext, uuid)) {
                                    DelayedMeshOperationManager.addOperation(mContext, uuid);
                                }
                            }
                        }
                    }
                }
            } else {
                // New group: the fields map as in the rewrite path, but the row is inserted only
                // after its membership has been read successfully.
                final ContentValues groupValues = new ContentValues();
                groupValues.put("uuid", parseGroup.getString("uuid"));
                groupValues.put("displayName", parseGroup.getString("displayName"));
                put(groupValues, "image", parseGroup.getParseFile("image"));

                boolean operationNeeded = false;
                if ((parseGroup.getString("address") == null)
                        || (parseGroup.getString("address").equals(""))
                        || parseGroup.getString("address").equals("0")
                    )
                {//If no shared mesh group address we must add the group mesh id in the database and update the devices in it
                    groupValues.put("address", GroupUtils.getFreeGroupId(mContext));
                    operationNeeded = true;
                } else {
                    groupValues.put("address", parseGroup.getString("address"));
                }
                groupValues.put("type", parseGroup.getInt("type"));
                groupValues.put("isForController", parseGroup.getBoolean("isForController"));

                // Fill the table with the new values
                // intially the group is new so we need to force remove all associations
                SelectionBuilder slBuilder = new SelectionBuilder()
                        .where("group_uuid LIKE ?", parseGroup.getString("uuid"));
                // Any association rows already keyed to this uuid are cleared, so the table holds
                // only the cloud membership before the inserts.
                mHelper.delete("devices_groups",
                        slBuilder.getSelection(), slBuilder.getSelectionArgs(), true);
                ParseRelation<ParseObject> relation = parseGroup.getRelation("devices");
                List<ParseObject> parseDevices = null;
                try {
                    parseDevices = relation.getQuery().find();
                    for (ParseObject p : parseDevices) {
                        ContentValues devicesGroupsValues = new ContentValues();
                        String uuid = p.fetchIfNeeded().getString("uuid");
                        devicesGroupsValues.put("device_uuid", uuid);
                        devicesGroupsValues.put("group_uuid", parseGroup.getString("uuid"));
                        mHelper.insert("devices_groups", devicesGroupsValues, true);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                    // The group is left out until its membership can be read, so the next download
                    // inserts it again.
                    mHelper.delete("devices_groups",
                            slBuilder.getSelection(), slBuilder.getSelectionArgs(), true);
                    // continue skips the close at the end of the loop body, so this cursor is
                    // closed here. The uuid's NOT LIKE condition was already added above; it has
                    // no effect because no group row exists for it.
                    groupCursor.close();
                    continue;
                }

                // Unlike the rewrite path, the cloud stamp is written unconditionally here,
                // because a failed membership read leaves through continue and never reaches this
                // line.
                groupValues.put("updated_at", parseGroup.getUpdatedAt().getTime());
                groupValues.put("dirty", operationNeeded);
                groupValues.put("deleted", false);
                // The group is inserted before its operations are queued. getAsInteger turns the
                // address into an Integer whether it was stored as a number or as a numeric
                // string; a non-numeric string gives null.
                mHelper.insert("groups", groupValues, true);

                // Add group operations to ImportOperations list
                GroupUtils.addOperationsForGroup(mContext, new GroupItem(parseGroup.getString("uuid"),
                        parseGroup.getString("displayName"), null, groupValues.getAsInteger("address"), 0));
            }
            // This closes the lookup cursor on both the rewrite and the insert path. The
            // failed-insert path closes it itself before continuing.
            groupCursor.close();
        }

        // detect all local groups deleted on parse
        String PROJECTION[] = {"uuid", "displayName", "address"};
        // The rows matched here are stamped locally but missing from the cloud list, so they were
        // deleted elsewhere. For each, the member mesh devices are queued first, because
        // membership can be read only while the devices_groups rows still exist; only then are the
        // rows deleted.
        Cursor c = mHelper.query("groups", PROJECTION,
                slBuilderGroup.getSelection(), slBuilderGroup.getSelectionArgs(), null, true);
        while (c.moveToNext()) {
            // Add device operations to ImportOperations list
            SelectionBuilder slBuilderDG = new SelectionBuilder()
                    .where("group_uuid LIKE ?",
                            c.getString(c.getColumnIndex("uuid")));
            Cursor cDG = mHelper.query("devices_groups", new String[]{"device_uuid"},
                    slBuilderDG.getSelection(), slBuilderDG.getSelectionArgs(), null, true);
            while (cDG.moveToNext()) {
                String uuid = cDG.getString(cDG.getColumnIndex("device_uuid"));
                if (MeshUtils.isMeshDeviceFromUuid(mContext, uuid)) {
                    DelayedMeshOperationManager.addOperation(mContext, uuid);
                }
            }
            cDG.close();

            mHelper.delete("devices_groups",
                    slBuilderDG.getSelection(), slBuilderDG.getSelectionArgs(), true);
        }
        // The group rows are deleted after the walk above is finished. The same selection is
        // reused, so the groups deleted are the ones whose associations were just cleared.
        c.close();

        // delete local groups deleted on parse
        mHelper.delete("groups", slBuilderGroup.getSelection(),
                slBuilderGroup.getSelectionArgs(), true);
    }

    /**
     * Pushes local groups that were never uploaded, are dirty or are marked deleted. parseGroups
     * is this sync's cloud group list and is searched rather than queried again. parseDevices
     * supplies the cloud device objects used to build each group's devices relation. Each newly
     * saved group is appended to parseGroups.
     */
    @Override
    protected void onUploadGroups(List<ParseObject> parseGroups, List<ParseObject> parseDevices, ParseUser currentUser) {
        final String PROJECTION[] = new String[]{"uuid", "displayName", "image",
                "address", "type", "isForController", "updated_at",
                "dirty", "deleted"};

        // get dirty and deleted groups in the local database
        SelectionBuilder slBuilderGroup = new SelectionBuilder()
                .where("updated_at == 0 OR dirty != 0 OR deleted != 0");
        // updated_at == 0 picks rows that no save or download has stamped yet. Stamped rows that
        // are neither dirty nor deleted are skipped.
        Cursor c = mHelper.query("groups", PROJECTION,
                slBuilderGroup.getSelection(), slBuilderGroup.getSelectionArgs(), null, true);
        while (c.moveToNext()) {
            String uuid = c.getString(c.getColumnIndex("uuid"));
            String displayName = c.getString(c.getColumnIndex("displayName"));
            String image = c.getString(c.getColumnIndex("image"));
            String mesh_addr = c.getString(c.getColumnIndex("address"));
            // The allocated id is sent to the cloud and stored locally once the save succeeds.
            if(mesh_addr == null) {
                mesh_addr = String.valueOf(GroupUtils.getFreeGroupId(mContext));
            }
            int type = c.getInt(c.getColumnIndex("type"));
            boolean isForController = c.getInt(c.getColumnIndex("isForController")) != 0;
            long updatedAt = c.getLong(c.getColumnIndex("updated_at"));
            boolean dirty = (c.getInt(c.getColumnIndex("dirty")) != 0);
            boolean deleted = (c.getInt(c.getColumnIndex("deleted")) != 0);

            // A zero stamp means no save of this row has succeeded yet. If the cloud list already
            // holds an object with this uuid, nothing is sent, and the row waits for a download to
            // stamp it.
            if (updatedAt == 0) { // the group is not already stored in Parse
                ParseObject parseGroup = findParseObject(parseGroups, uuid);
                // if the group is not in parseGroups list
                if (parseGroup == null) {
                    parseGroup = new ParseObject("Group");
                    parseGroup.put("uuid", uuid);
                    parseGroup.put("displayName", displayName);
                    put(parseGroup, "image", image);
                    parseGroup.put("address", mesh_addr);
                    parseGroup.put("type", type);
                    parseGroup.put("isForController", isForController);

                    ParseRelation<ParseObject> relation = parseGroup.getRelation("devices");
                    // Each cloud device is checked against devices_groups. Linked devices are
                    // added to the relation and the others removed, so the relation mirrors local
                    // membership for every device present in parseDevices.
                    for (ParseObject dev : parseDevices) {
                        // check if the device is linked to the group
                        SelectionBuilder slBuilder = new SelectionBuilder()
                                .where("device_uuid LIKE ? AND group_uuid LIKE ?",
                                        dev.getString("uuid"), uuid);
                        // The empty projection is enough, because only whether a row comes back is
                        // used.
                        Cursor ca = mHelper.query("devices_groups", new String[]{},
                                slBuilder.getSelection(), slBuilder.getSelectionArgs(), null, true);
                        if (ca.moveToFirst()) { // the device is linked to the group: addit to relation
                            relation.add(dev);
                        } else {
                            relation.remove(dev);
                        }
                        ca.close();
                    }
                    parseGroup.put("owner", currentUser);

                    try {
                        // save() blocks. On success the object joins parseGroups, so later lookups
                        // in this sync find it. The used address, the new cloud stamp and the
                        // cleared flags are then written back, and the next download sees equal
                        // stamps.
                        parseGroup.save();
                        parseGroups.add(parseGroup);

                        // update the updated_at field
                        final ContentValues groupValues = new ContentValues();
                        groupValues.put("address", mesh_addr);
                        groupValues.put("updated_at", parseGroup.getUpdatedAt().getTime());
                        groupValues.put("dirty", false);
                        groupValues.put("deleted", false);
                        SelectionBuilder builder = new SelectionBuilder()
                                .where("uuid LIKE ?", uuid);
                        mHelper.update("groups", groupValues, builder.getSelection(), builder.getSelectionArgs(), true);
                    } catch (ParseException e) {
                        // On failure the row keeps updated_at 0 and its flags, so the next upload
                        // retries. A null address is allocated again at that point, because the
                        // chosen id was never stored.
                        e.printStackTrace();
                    }
                }
            }
            else { // the group is already stored in Parse
                // A stamped row whose uuid is missing from the cloud list is skipped; the download
                // path deletes such rows.
                ParseObject parseGroup = findParseObject(parseGroups, uuid);
                if (parseGroup == null) {
                    continue;
                }
                // need to check if updated_at of group in Parse match with updated_at of group in local database
                if (parseGroup.getUpdatedAt().getTime() != updatedAt) {
                    continue;
                }

                // deleted takes precedence over dirty. The local row is removed only after the
                // cloud delete succeeds; on failure it stays marked and the next upload retries.
                if (deleted) { // the group is deleted: delete it from Parse
                    try {
                        parseGroup.delete();
                        //need to delete the item in the database
                        SelectionBuilder slBuilder = new SelectionBuilder()
                                .where("uuid LIKE ?", uuid);
                        mHelper.delete("groups",
                                slBuilder.getSelection(), slBuilder.getSelectionArgs(), true);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else if (dirty) { // the group is dirty: upload info to Parse
                    // The local values overwrite the cloud fields, and owner is reset to the
                    // current user, before the relation is rebuilt the same way as for a new
                    // group.
                    parseGroup.put("uuid", uuid);
                    parseGroup.put("displayName", displayName);
                    put(parseGroup, "image", image);
                    parseGroup.put("address", mesh_addr);
                    parseGroup.put("type", type);

                    ParseRelation<ParseObject> relation = parseGroup.getRelation("devices");
                    for (ParseObject dev : parseDevices) {
                        // check if the device is linked to the group
                        SelectionBuilder slBuilder = new SelectionBuilder()
                                .where("device_uuid LIKE ? AND group_uuid LIKE ?",
                                        dev.getString("uuid"), uuid);
                        Cursor ca = mHelper.query("devices_groups", new String[]{},
                                slBuilder.getSelection(), slBuilder.getSelectionArgs(), null, true);
                        if (ca.moveToFirst()) { // the device is linked to the group: add it to relation
                            relation.add(dev);
                        } else {
                            relation.remove(dev);
                        }
                        ca.close();
                    }
                    parseGroup.put("owner", currentUser);

                    try {
                        // After a successful save, writing the returned updatedAt keeps the stamps
                        // equal, so the next download skips this group and a later edit can be
                        // uploaded again.
                        parseGroup.save();
                        // update the updated_at field
                        final ContentValues groupValues = new ContentValues();
                        groupValues.put("address", mesh_addr);
                        groupValues.put("updated_at", parseGroup.getUpdatedAt().getTime());
                        groupValues.put("dirty", false);
                        groupValues.put("deleted", false);
                        SelectionBuilder builder = new SelectionBuilder()
                                .where("uuid LIKE ?", uuid);
                        mHelper.update("groups", groupValues, builder.getSelection(), builder.getSelectionArgs(), true);
                    } catch (ParseException e) {
                        // The failure is logged with the Parse error code. The row stays dirty
                        // with its old stamp, and the next upload retries if the cloud stamp has
                        // not moved.
                        Log.e(getClass().getName(), "Parse exception when updating the group " + displayName
                                + " : " + e.getMessage() + " e.getCode() = " + e.getCode());
                        e.printStackTrace();
                    }
                }
            }
        }
        c.close();
    }

    /**
     * Same reconciliation as for groups, applied to devices. A rewrite also resolves the device's
     * room link into roomUuid, and a change of that link queues a mesh operation. Devices that are
     * new locally are queued unconditionally when they are mesh devices. Stamped devices missing
     * from the cloud have their pending operations removed before their rows are deleted.
     */
    @Override
    protected void onDownloadDevices(List<ParseObject> parseDevices) {
        // list of all devices not downloaded from Parse
        SelectionBuilder slBuilderDevices = new SelectionBuilder()
                .where("updated_at != 0");

        for (ParseObject parseDevice : parseDevices) {
            // As with groups, each uuid is excluded from the final deletion selection, which then
            // keeps only stamped local devices that are absent from the cloud.
            slBuilderDevices.where("uuid NOT LIKE ?", parseDevice.getString("uuid"));
            String UPDATE_AT_PROJECTION[] = {"updated_at", "roomUuid"};
            SelectionBuilder builder = new SelectionBuilder()
                    .where("uuid LIKE ?", parseDevice.getString("uuid"));
            Cursor deviceCursor = mHelper.query("devices", UPDATE_AT_PROJECTION,
                    builder.getSelection(), builder.getSelectionArgs(), null, true);

            if (deviceCursor.moveToFirst()) {
                long updatedAtCursor = deviceCursor.getLong(deviceCursor.getColumnIndex("updated_at"));
                // A row is rewritten when the stamps differ. While RoomUtils reports the room
                // migration as unfinished, every known device is rewritten, so room links get
                // resolved even for unchanged devices.
                if( parseDevice.getUpdatedAt().getTime() != updatedAtCursor ||!(RoomUtils.isMigrationDone(mContext))) { // need update the device
                    // mustCreateOperations decides whether a mesh operation is queued for a
                    // changed room link. needUpdate marks the row dirty so the next upload pushes
                    // a room that was resolved locally.
                    boolean mustCreateOperations = false;
                    boolean needUpdate = false;
                    final ContentValues deviceValues = new ContentValues();
                    deviceValues.put("uuid", parseDevice.getString("uuid"));
                    deviceValues.put("friendlyName", parseDevice.getString("friendlyName"));
                    deviceValues.put("modelName", parseDevice.getString("modelName"));
                    deviceValues.put("displayName", parseDevice.getString("displayName"));
                    deviceValues.put("shortcutIndex", parseDevice.getInt("shortcutIndex"));
                    deviceValues.put("room", parseDevice.getString("room"));

                    put(deviceValues, "image", parseDevice.getParseFile("image"));
                    deviceValues.put("syncable", parseDevice.getBoolean("syncable"));
                    deviceValues.put("version", parseDevice.getString("version"));
                    deviceValues.put("macAddress", parseDevice.getString("macAddress"));
                    deviceValues.put("address", parseDevice.getString("address"));
                    String hardwareVersion = parseDevice.getString("hardwareVersion");
                    // An empty cloud hardwareVersion leaves the stored column untouched instead of
                    // clearing it.
                    if (!TextUtils.isEmpty(hardwareVersion)) {
                        deviceValues.put("hardwareVersion", hardwareVersion);
                    }

                    Device device = new Device(parseDevice.getString("uuid"), parseDevice.getString("friendlyName"), parseDevice.getString("modelName"));
                    final boolean isLegacyBridge = DeviceUtils.isLegacyBridgeDevice(device);
                    // deviceValues holds no roomUuid key at this point, so the remove changes
                    // nothing. The update then leaves a legacy bridge's stored room link as it is.
                    if (isLegacyBridge) {
                        deviceValues.remove("roomUuid");
                    } else {
                        try {
                            // Initialise the roomUuid if migration was already done for current device
                            if (parseDevice.getParseObject("typedRoom") != null
                                    && parseDevice.getParseObject("typedRoom").fetchIfNeeded().getString("displayName").equals(parseDevice.getString("room"))) {
                                deviceValues.put("roomUuid", parseDevice.getParseObject("typedRoom").fetchIfNeeded().getString("uuid"));
                            } else { // Migration was not done: either find correct roomUuid either create the room from the room column
                                String roomUuid = RoomUtils.getRoomUuid(mContext, parseDevice.getString("room"));
                                if (roomUuid != null) {
                                    deviceValues.put("roomUuid", roomUuid);
                                } else {
                                    deviceValues.put("roomUuid", RoomUtils.createNewRoom(mContext, mHelper, parseDevice.getString("room")));
                                }
                                // roomUuid was resolved locally, the device is marked dirty
                                needUpdate = true;
                            }

                            // The stored link decides whether to queue. Example: stored r1 and
                            // resolved r2 gives true, while equal values give false. A null stored
                            // link is reported to Crashlytics and always queues.
                            final String cursorRoomUuid = deviceCursor.getString(deviceCursor.getColumnIndex("roomUuid"));
                            // Create a suspicious log about a missing local roomUuid

                            if (cursorRoomUuid == null) {
                                FirebaseCrashlytics.getInstance().log("SyncAdapter.onDownloadDevices() cursorRoomUUID IS NULL" +" : device name = " + deviceValues.getAsString("displayName") + " MAC adresse = " + deviceValues.getAsString("macAddress") + " room UUID = " + deviceValues.getAsString("roomUuid"));
                                FirebaseCrashlytics.getInstance().recordException(new NullPointerException("APP_CAUGHT_EXCEPTION_NULL_CURSOR_ROOM_ID"));

                                mustCreateOperations = true;
                            } else {
                                mustCreateOperations = !cursorRoomUuid.equals(deviceValues.getAsString("roomUuid"));
                            }

                        } catch (ParseException e) {
                            // 101 is ParseException.OBJECT_NOT_FOUND, raised when fetchIfNeeded
                            // cannot find the typedRoom. No roomUuid is put, so the stored link
                            // stays. The row is marked dirty so the upload rewrites typedRoom from
                            // the local roomUuid.
                            if (e.getCode() == 101) { //When the room does not exist online anymore
                                mustCreateOperations = false;
                                needUpdate = true;
                            } else {
                                e.printStackTrace();
                                mustCreateOperations = false;
                            }
                        }
                    }

                    // The cloud stamp is written even when needUpdate is true. That keeps the
                    // stamps equal, which onUploadDevices requires before it pushes the dirty row.
                    deviceValues.put("updated_at", parseDevice.getUpdatedAt().getTime());
                    deviceValues.put("dirty", needUpdate);
                    deviceValues.put("deleted", false);
                    // Update the Devices database
                    mHelper.update("devices", deviceValues, builder.getSelection(), builder.getSelectionArgs(), true);

                    //Add device operation to ImportOperations list
                    if (mustCreateOperations) {
                        // The device is rebuilt from the stored values, and only mesh devices are
                        // queued.
                        device = new Device(deviceValues.getAsString("uuid"), deviceValues.getAsString("friendlyName"), deviceValues.getAsString("modelName"));
                        if (DeviceUtils.isMeshDevice(device)) {
                            DelayedMeshOperationManager.addOperation(mContext, device.uuid);
                        }

                    }
                }
            } else { //the device is not in database
                // New device: the fields map as in the rewrite path, but there is no old room link
                // to compare. After the insert, a mesh device is always queued.
                final ContentValues deviceValues = new ContentValues();
                deviceValues.put("uuid", parseDevice.getString("uuid"));
                deviceValues.put("friendlyName", parseDevice.getString("friendlyName"));
                deviceValues.put("modelName", parseDevice.getString("modelName"));
                deviceValues.put("displayName", parseDevice.getString("displayName"));
                deviceValues.put("shortcutIndex", parseDevice.getInt("shortcutIndex"));
                deviceValues.put("room", parseDevice.getString("room"));

                put(deviceValues, "image", parseDevice.getParseFile("image"));
                deviceValues.put("syncable", parseDevice.getBoolean("syncable"));
                deviceValues.put("version", parseDevice.getString("version"));
                deviceValues.put("macAddress", parseDevice.getString("macAddress"));
                deviceValues.put("address", parseDevice.getString("address"));
                String hardwareVersion = parseDevice.getString("hardwareVersion");
                if (!TextUtils.isEmpty(hardwareVersion)) {
                    deviceValues.put("hardwareVersion", hardwareVersion);
                }
                boolean needUpdate = false;

                Device device = new Device(parseDevice.getString("uuid"), parseDevice.getString("friendlyName"), parseDevice.getString("modelName"));
                final boolean isLegacyBridge = DeviceUtils.isLegacyBridgeDevice(device);
                if (isLegacyBridge) {
                    deviceValues.remove("roomUuid");
                } else {
                    try {
                        // Initialise the roomUuid if migration was already done for current device
                        if (parseDevice.getParseObject("typedRoom") != null
                                        && parseDevice.getParseObject("typedRoom").fetchIfNeeded().getString("displayName").equals(parseDevice.getString("room"))) {
                            deviceValues.put("roomUuid", parseDevice.getParseObject("typedRoom").fetchIfNeeded().getString("uuid"));
                        } else { // Migration was not done: either find correct roomUuid either create the room from the room column
                            String roomUuid = RoomUtils.getRoomUuid(mContext, parseDevice.getString("room"));
                            if (roomUuid != null) {
                                deviceValues.put("roomUuid", roomUuid);
                            } else {
                                deviceValues.put("roomUuid", RoomUtils.createNewRoom(mContext, mHelper, parseDevice.getString("room")));
                            }
                            needUpdate = true;
                        }
                    } catch (ParseException e) {
                        // On OBJECT_NOT_FOUND the device is inserted without roomUuid and marked
                        // dirty, so the upload clears or replaces its typedRoom.
                        if (e.getCode() == 101) { //When the room does not exist online anymore
                            needUpdate = true;
                        } else {
                            e.printStackTrace();
                        }
                    }
                }

                deviceValues.put("updated_at", parseDevice.getUpdatedAt().getTime());
                deviceValues.put("dirty", needUpdate);
                deviceValues.put("deleted", false);
                // Insert device in local database
                mHelper.insert("devices", deviceValues, true);

                //Add device operation to ImportOperations list
                device = new Device(deviceValues.getAsString("uuid"), deviceValues.getAsString("friendlyName"), deviceValues.getAsString("modelName"));
                if (DeviceUtils.isMeshDevice(device)) {
                    DelayedMeshOperationManager.addOperation(mContext, device.uuid);
                }
            }
            deviceCursor.close();
        }

        // detect all local devices deleted on parse
        String PROJECTION[] = {"uuid", "friendlyName", "modelName"};
        // Each device matched here lost its cloud object. Its pending mesh operation is removed
        // first, and the rows are deleted with the same selection afterwards.
        Cursor c = mHelper.query("devices", PROJECTION,
                slBuilderDevices.getSelection(), slBuilderDevices.getSelectionArgs(), null, true);
        while (c.moveToNext()) {
            // Remove pending device operations
            final Device device = new Device(c.getString(c.getColumnIndex("uuid")),
                    c.getString(c.getColumnIndex("friendlyName")),
                    c.getString(c.getColumnIndex("modelName")));
            DelayedMeshOperationManager.removeOperation(mContext, device.uuid);
        }
        c.close();

        // delete local devices deleted on parse
        mHelper.delete("devices", slBuilderDevices.getSelection(),
                slBuilderDevices.getSelectionArgs(), true);
    }

    /**
     * Pushes local devices that were never uploaded, are dirty or are marked deleted, using the
     * same stamp check as onUploadGroups. parseDevices is this sync's cloud device list, and newly
     * saved devices are appended to it. The room link is sent as a typedRoom pointer found by
     * querying Room objects by the local roomUuid.
     */
    @Override
    protected void onUploadDevices(List<ParseObject> parseDevices, ParseUser currentUser) {
        final String PROJECTION[] = new String[]{"uuid", "friendlyName",
                "modelName", "displayName", "shortcutIndex",
                "room", "image", "syncable",
                "version", "macAddress", "roomUuid",
                "address", "hardwareVersion",
                "updated_at",
                "dirty", "deleted"};

        // get dirty and deleted devices in the local database
        SelectionBuilder slBuilderDevice = new SelectionBuilder()
                .where("updated_at == 0 OR dirty != 0 OR deleted != 0");
        Cursor c = mHelper.query("devices", PROJECTION,
                slBuilderDevice.getSelection(), slBuilderDevice.getSelectionArgs(), null, true);
        while (c.moveToNext()) {
            String uuid = c.getString(c.getColumnIndex("uuid"));
            String friendlyname = c.getString(c.getColumnIndex("friendlyName"));
            String modelname = c.getString(c.getColumnIndex("modelName"));
            String displayname = c.getString(c.getColumnIndex("displayName"));
            int shortcutIndex = c.getInt(c.getColumnIndex("shortcutIndex"));
            String room = c.getString(c.getColumnIndex("room"));
            String image = c.getString(c.getColumnIndex("image"));
            boolean syncable = c.getInt(c.getColumnIndex("syncable")) != 0;
            String version = c.getString(c.getColumnIndex("version"));
            String macaddr = c.getString(c.getColumnIndex("macAddress"));
            String roomUuid = c.getString(c.getColumnIndex("roomUuid"));
            String address = c.getString(c.getColumnIndex("address"));
            String hardwareVersion = c.getString(c.getColumnIndex("hardwareVersion"));
            long updatedAt = c.getLong(c.getColumnIndex("updated_at"));
            boolean dirty = (c.getInt(c.getColumnIndex("dirty")) != 0);
            boolean deleted = (c.getInt(c.getColumnIndex("deleted")) != 0);

            // With a zero stamp, a device already present in the cloud list is left for a download
            // to stamp. Only an unknown uuid creates a new Device object.
            if (updatedAt == 0) { // the device is not already stored in Parse
                ParseObject parseDevice = findParseObject(parseDevices, uuid);
                // if the device is not in parseDevices list
                if (parseDevice == null) {
                    parseDevice = new ParseObject("Device");
                    parseDevice.put("uuid", uuid);
                    parseDevice.put("friendlyName", friendlyname);
                    parseDevice.put("modelName", modelname);
                    parseDevice.put("displayName", displayname);
                    // When a local value is null, remove() clears the cloud field on save instead
                    // of sending null. hardwareVersion is only ever added, never cleared.
                    if (room != null) {
                        parseDevice.put("room", room);
                    } else {
                        parseDevice.remove("room");
                    }
                    // A null address is sent as an empty string, which onDownloadDevices copies
                    // back unchanged.
                    parseDevice.put("address", address==null?"":address);
                    if (hardwareVersion != null) {
                        parseDevice.put("hardwareVersion", hardwareVersion);
                    }
                    put(parseDevice, "image", image);
                    parseDevice.put("syncable", syncable);
                    if (version != null) {
                        parseDevice.put("version", version);
                    } else {
                        parseDevice.remove("version");
                    }
                    if (macaddr != null) {
                        parseDevice.put("macAddress", macaddr);
                    } else {
                        parseDevice.remove("macAddress");
                    }
                    parseDevice.put("shortcutIndex", shortcutIndex);
                    //protect a possible null when roomUuid is not known in the database to avoid crashing
                    Device device = new Device(uuid, friendlyname, modelname);
                    final boolean isLegacyBridge = DeviceUtils.isLegacyBridgeDevice(device);
                    // typedRoom points to the first Room whose uuid equals the local roomUuid. No
                    // match, a legacy bridge or a null roomUuid clears the pointer. If the Room
                    // query throws, typedRoom keeps what the object held and the save still goes
                    // ahead.
                    if (isLegacyBridge) {
                        parseDevice.remove("typedRoom");
                    } else if (roomUuid != null) {
                        try {
                            if (ParseQuery.getQuery("Room")
                                    .whereEqualTo("uuid", roomUuid)
                                    .find()
                                    .isEmpty()) {
                                parseDevice.remove("typedRoom");
                            } else {
                                parseDevice.put("typedRoom", ParseQuery.getQuery("Room")
                                        .whereEqualTo("uuid", roomUuid)
                                        .find()
                                        .get(0));
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else {
                        parseDevice.remove("typedRoom");
                    }

                    parseDevice.put("owner", currentUser);

                    try {
                        // On success the object joins parseDevices, and the row gets the cloud
                        // stamp with its flags cleared. On failure the row stays unstamped and the
                        // next upload retries it.
                        parseDevice.save();
                        parseDevices.add(parseDevice);

                        // update the updated_at field
                        final ContentValues deviceValues = new ContentValues();
                        deviceValues.put("updated_at", parseDevice.getUpdatedAt().getTime());
                        deviceValues.put("dirty", false);
                        deviceValues.put("deleted", false);
                        SelectionBuilder builder = new SelectionBuilder()
                                .where("uuid LIKE ?", uuid);
                        mHelper.update("devices", deviceValues, builder.getSelection(), builder.getSelectionArgs(), true);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
            else { // the device is already stored in Parse
                ParseObject parseDevice = findParseObject(parseDevices, uuid);
                if (parseDevice == null) {
                    continue;
                }
                // need to check if updated_at of device in Parse match with updated_at of device in local database
                if (!(parseDevice.getUpdatedAt().getTime() == updatedAt)) {
                    Log.e(getClass().getName(), "onUploadDevices : parseDevice.getUpdatedAt().getTime() = "
                            + parseDevice.getUpdatedAt().getTime() + " updatedAt = " + updatedAt);
                    continue;
                }

                // deleted takes precedence over dirty, and the local row is removed only after the
                // cloud delete succeeds.
                if (deleted) { // the device is deleted: delete it from Parse
                    try {
                        parseDevice.delete();
                        //need to delete the item in the database
                        SelectionBuilder slBuilder = new SelectionBuilder()
                                .where("uuid LIKE ?", uuid);
                        mHelper.delete("devices",
                                slBuilder.getSelection(), slBuilder.getSelectionArgs(), true);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else if (dirty) { // the device is dirty: upload info to Parse
                    // The same field rules as for a new device apply, but the existing cloud
                    // object is updated in place.
                    parseDevice.put("uuid", uuid);
                    parseDevice.put("friendlyName", friendlyname);
                    parseDevice.put("modelName", modelname);
                    parseDevice.put("displayName", displayname);
                    parseDevice.put("shortcutIndex", shortcutIndex);
                    if (room != null) {
                        parseDevice.put("room", room);
                    } else {
                        parseDevice.remove("room");
                    }
                    parseDevice.put("address", address==null?"":address);
                    if (hardwareVersion != null) {
                        parseDevice.put("hardwareVersion", hardwareVersion);
                    }
                    put(parseDevice, "image", image);
                    parseDevice.put("syncable", syncable);
                    if (version != null) {
                        parseDevice.put("version", version);
                    } else {
                        parseDevice.remove("version");
                    }
                    if (macaddr != null) {
                        parseDevice.put("macAddress", macaddr);
                    } else {
                        parseDevice.remove("macAddress");
                    }
                    //protect a possible null when roomUuid is not known in the database to avoid crashing
                    Device device = new Device(uuid, friendlyname, modelname);
                    final boolean isLegacyBridge = DeviceUtils.isLegacyBridgeDevice(device);
                    if (isLegacyBridge) {
                        parseDevice.remove("typedRoom");
                    } else if (roomUuid != null) {
                        try {
                            if (ParseQuery.getQuery("Room")
                                    .whereEqualTo("uuid", roomUuid)
                                    .find()
                                    .isEmpty()) {
                                parseDevice.remove("typedRoom");
                            } else {
                                parseDevice.put("typedRoom", ParseQuery.getQuery("Room")
                                        .whereEqualTo("uuid", roomUuid)
                                        .find()
                                        .get(0));
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else {
                        parseDevice.remove("typedRoom");
                    }

                    parseDevice.put("owner", currentUser);

                    try {
                        // After a successful save the returned stamp is stored with the flags
                        // cleared. On failure the row stays dirty with its old stamp and is
                        // retried.
                        parseDevice.save();
                        // update the updated_at field
                        final ContentValues deviceValues = new ContentValues();
                        deviceValues.put("updated_at", parseDevice.getUpdatedAt().getTime());
                        deviceValues.put("dirty", false);
                        deviceValues.put("deleted", false);
                        SelectionBuilder builder = new SelectionBuilder()
                                .where("uuid LIKE ?", uuid);
                        mHelper.update("devices", deviceValues, builder.getSelection(), builder.getSelectionArgs(), true);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        c.close();
    }
}
