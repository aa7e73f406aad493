/*
 * Keeps the app's local tables for rooms, devices, groups, device–group links, lighting favorites
 * and settings, and the mesh credentials in local preferences, in step with the current user's
 * Parse objects, as an Android sync adapter singleton. requestSync checks the Parse session, then
 * asks ContentResolver to sync each app account with an upload flag and an optional class name.
 * onPerformSync reads these back and starts the matching per-class sync. Each one queries the
 * user's objects in the background, merges them into local rows unless the request is an upload,
 * then pushes local rows that are new, dirty or deleted. Rows match by uuid; updated_at holds the
 * server's updatedAt in milliseconds, with 0 meaning never uploaded.
 */
package com.melmelio.core.cloud;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.melmelio.core.ConfigHelper;
import com.melmelio.core.Constants;
import com.melmelio.core.DelayedMeshOperationManager;
import com.melmelio.core.application.LifecycleHandler;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.HomeContract;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.util.AccountUtils;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.core.util.GroupUtils;
import com.melmelio.core.util.MeshCredentialsUtils;
import com.melmelio.core.util.MeshUtils;
import com.melmelio.core.util.RoomUtils;
import com.melmelio.smart.control.common.Log;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * Broadcast by performMainSync once its rooms, devices and groups chain reaches a non-null
     * groups list. The per-class paths for rooms, devices, groups, credentials, favorites and
     * preferences send no broadcast, so listeners hear about completion only after a main or full
     * sync.
     */
    public static final String ACTION_SYNC_FINISHED = "com.melmelio.smart.control.action.SYNC_FINISHED";
    /**
     * Key of the sync extra that names the Parse class to sync. When it is absent, or holds a name
     * onPerformSync does not recognise, every class is synced.
     */
    private static final String SYNC_EXTRA_PARSE_CLASS = "parseClass";
    /**
     * These class names serve two purposes: they are the Parse class queried or created, and they
     * are the values accepted in the parseClass extra. requestSync answers CLASS_USER with a
     * DATA_CHANGED broadcast and requests no sync for it.
     */
    public static final String CLASS_ROOM = "Room";
    public static final String CLASS_DEVICE = "Device";
    public static final String CLASS_GROUP = "Group";
    public static final String CLASS_PREFERENCES = "Preferences";
    public static final String CLASS_LIGHTING_FAVORITE = "LightingFavorite";
    public static final String CLASS_USER = "User";
    private static final String CLASS_CREDENTIAL = "Credential";

    /**
     * Created lazily by getInstance. The concrete type is fixed by the flavor check on the first
     * call, and later calls return the same object.
     */
    private static SyncAdapter sInstance;

    /**
     * Holds the application context that getInstance passes in. It is used for the broadcasts and
     * for the RoomUtils, GroupUtils and mesh helpers.
     */
    Context mContext;
    /**
     * Database helper obtained once from the application context. All local reads, updates,
     * inserts and deletes in this class go through it.
     */
    DatabaseHelper mHelper;
    /**
     * Set to true after the first successful save in onUploadCredentials, and nothing in this
     * class sets it back. Once it is set, performCredentialSync stops uploading credentials but
     * still downloads them on non-upload syncs.
     */
    boolean credentialsUploaded = false;

    /**
     * Package-private, so instances come from getInstance or from a subclass in this package. The
     * database helper is always fetched with the application context.
     */
    SyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        mContext = context;
        mHelper = DatabaseHelper.getInstance(getContext().getApplicationContext());
    }

    /**
     * Synchronized, so two concurrent first calls cannot create two adapters. After the first
     * call, autoInitialize and allowParallelSyncs are ignored. Only the application context
     * reaches the constructor, so the singleton holds no reference to the caller's context.
     */
    public static synchronized SyncAdapter getInstance(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        if (sInstance == null) {
            // The Home Control flavors sync with their own adapter, as they use their own database helper
            if (ConfigHelper.FLAVOR != null && ConfigHelper.FLAVOR.startsWith(Constants.HOME_CONTROL_FLAVOR_PREFIX)) {
                sInstance = new HomeControlSyncAdapter(context.getApplicationContext(), autoInitialize, allowParallelSyncs);
            } else {
                sInstance = new SyncAdapter(context.getApplicationContext(), autoInitialize, allowParallelSyncs);
            }
        }

        return sInstance;
    }

    /**
     * Shorthand for a sync with no class name. onPerformSync turns that into performAllSync.
     */
    public static void requestSync(final Context context, final boolean upload) {
        requestSync(context, upload, null);
    }

    public static void requestSync(final Context context, final boolean upload, final String parseClass) {

        // The request goes ahead only while Parse sync is enabled, the application is visible and
        // no account deletion is flagged. Otherwise the call returns without doing anything.
        if (LifecycleHandler.isDoParseSync() && LifecycleHandler.isApplicationVisible() && !AccountUtils.mDeletedAccount) {
            final ParseUser parseUser = ParseUser.getCurrentUser();
            // With no logged-in Parse user there is nothing to sync against, so the local session
            // is ended instead.
            if (parseUser == null) {
                AccountUtils.logOut(context);
                return;
            }
            // The user is refreshed from the server first, so an expired session surfaces here as
            // INVALID_SESSION_TOKEN before any sync is scheduled. Everything after this point runs
            // in the callback.
            parseUser.fetchInBackground(new GetCallback<ParseUser>() {
                @Override
                public void done(ParseUser user, ParseException e) {
                    if (e != null) {


                        // An invalid token logs the user out. Any other error is logged and
                        // recorded with Crashlytics along with the class name and, when available,
                        // the user's object id. In both cases no sync is requested.
                        if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                            Log.e(getClass().getName(), "requestSync() INVALID_SESSION_TOKEN => Log out");
                            AccountUtils.logOut(context);
                        } else {

                            String exceptionMessage = "requestSync() a parse exception occured : " + e.getMessage() + " CODE = " + e.getCode() + " parseClass = " + parseClass;
                            if (user != null)
                                exceptionMessage += " user object id = " + user.getObjectId();

                            Log.e(getClass().getName(), "requestSync() " + exceptionMessage);

                            FirebaseCrashlytics.getInstance().log("SyncAdapter.requestSync()" + exceptionMessage);
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                        return;
                    }

                    if (user != null) {

                        // A change to the user object needs no table sync. Listeners of
                        // DATA_CHANGED receive TABLE_NAME "User", and the method stops here.
                        if (parseClass != null && parseClass.equals(CLASS_USER)) {
                            Intent intent = new Intent("com.melmelio.smart.control.action.DATA_CHANGED");
                            intent.putExtra("TABLE_NAME", parseClass);
                            context.sendBroadcast(intent);
                            return;
                        }
                    }

                    if (user != null) {
                        AccountManager accountManager = AccountManager.getInstance(context);
                        Account[] accounts = accountManager.getAccountsByType(ConfigHelper.ACCOUNT_TYPE);
                        // Without a system account of ACCOUNT_TYPE, ContentResolver has nothing to
                        // attach a sync to, so the request is dropped after logging.
                        if (accounts.length == 0) {
                            Log.e(getClass().getName(), "requestSync() No account found in AccountManager for ACCOUNT_TYPE = " + ConfigHelper.ACCOUNT_TYPE);
                            return;
                        }

                        // Each matching account gets one expedited request for
                        // HomeContract.AUTHORITY. The upload flag and the class name travel in the
                        // extras that onPerformSync reads back.
                        for (Account account : accounts) {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, upload);
                            bundle.putString(SYNC_EXTRA_PARSE_CLASS, parseClass);
                            ContentResolver.requestSync(account, HomeContract.AUTHORITY, bundle);
                        }
                    }
                }
            });
        }
    }

    /**
     * Entry point called by the sync framework. Account, authority, provider and syncResult are
     * not used. The work depends only on the current Parse user and the extras, and nothing
     * happens if no user is logged in.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras,
                              String authority, ContentProviderClient provider, SyncResult syncResult) {

        final ParseUser parseUser = ParseUser.getCurrentUser();
        if (parseUser == null)
            return;

        onPerformSync(parseUser, extras);
    }

    private void onPerformSync(ParseUser parseUser, Bundle extras) {

        try {
            // Examples of the dispatch: parseClass "Room" with upload false runs performRoomsSync,
            // which downloads and then uploads rooms. "Credential" with upload true runs
            // performCredentialSync with download skipped. A null class, or a name not in the
            // chain such as "User", runs performAllSync.
            String parseClass = extras.getString(SYNC_EXTRA_PARSE_CLASS);
            boolean upload = extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD);
            if (parseClass == null)
                performAllSync(parseUser, upload);
            else {
                // Device or group uploads run the whole main sync
                if (upload && (parseClass.equals(CLASS_DEVICE) || parseClass.equals(CLASS_GROUP)))
                    performMainSync(parseUser, true);
                else if (parseClass.equals(CLASS_ROOM))
                    performRoomsSync(parseUser, upload);
                else if (parseClass.equals(CLASS_DEVICE))
                    performDevicesSync(parseUser, upload);
                else if (parseClass.equals(CLASS_GROUP))
                    performGroupsSync(parseUser, upload);
                else if (parseClass.equals(CLASS_CREDENTIAL))
                    performCredentialSync(parseUser, upload);
                else if (parseClass.equals(CLASS_LIGHTING_FAVORITE))
                    performFavoritesSync(parseUser, upload);
                else if (parseClass.equals(CLASS_PREFERENCES))
                    performPreferencesSync(parseUser, upload);
                else
                    performAllSync(parseUser, upload);
            }
        } catch (Exception e) {
            // Any exception thrown while the queries are being started is printed and swallowed,
            // and syncResult is never written. Failures inside the background query callbacks
            // occur after this method has returned, so this catch never sees them.
            e.printStackTrace();
        }
    }

    /**
     * Starts the four sync paths one after another without waiting for any of them. Each issues
     * its own background query, so their callbacks can complete in any order.
     */
    private void performAllSync(final ParseUser parseUser, final boolean upload) throws ParseException {
        performMainSync(parseUser, upload);
        performCredentialSync(parseUser, upload);
        performFavoritesSync(parseUser, upload);
        performPreferencesSync(parseUser, upload);
    }

    // Rooms, devices and groups are synced one after the other
    private void performMainSync(final ParseUser parseUser, final boolean upload) throws ParseException {

        // Every query in this class filters on the owner pointer, so only the current user's
        // objects come back.
        ParseQuery<ParseObject> roomsParseQuery = ParseQuery.getQuery(CLASS_ROOM);
        roomsParseQuery.whereEqualTo("owner", parseUser);
        roomsParseQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseRooms, ParseException e) {
                // Only this first query in the chain inspects its error. An invalid session logs
                // the user out, and any other error is recorded. Either way the chain stops here,
                // and ACTION_SYNC_FINISHED is not sent.
                if (e != null) {

                    if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                        Log.e(getClass().getName(), "performMainSync() INVALID_SESSION_TOKEN => Log out");
                        AccountUtils.logOut(getContext());
                    } else {
                        String exceptionMessage = "performMainSync() a parse exception occured : " + e.getMessage() + " CODE = " + e.getCode();
                        Log.e(getClass().getName(), "performMainSync() " + exceptionMessage);
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    return;
                }

                // Download runs before upload, so remote changes are merged into local rows first.
                // onUploadRooms then pushes the remaining local changes and appends each Room it
                // creates to parseRooms.
                if (parseRooms != null) {
                    if (!upload)
                        onDownloadRooms(parseRooms);
                    onUploadRooms(parseRooms, parseUser);

                    ParseQuery<ParseObject> devicesQuery = ParseQuery.getQuery(CLASS_DEVICE);
                    devicesQuery.whereEqualTo("owner", parseUser);
                    devicesQuery.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(final List<ParseObject> parseDevices, ParseException e) {
                            // The errors from the device and group queries are not inspected. A
                            // null list simply ends the chain at that step, with no broadcast.
                            if (parseDevices != null) {

                                if (!upload)
                                    onDownloadDevices(parseDevices);
                                onUploadDevices(parseDevices, parseUser);

                                // Query the devices again after the upload before syncing the groups
                                ParseQuery<ParseObject> devicesQuery = ParseQuery.getQuery(CLASS_DEVICE);
                                devicesQuery.whereEqualTo("owner", parseUser);
                                devicesQuery.findInBackground(new FindCallback<ParseObject>() {
                                    @Override
                                    public void done(final List<ParseObject> parseDevices, ParseException e) {
                                        // This second device list carries the server's current
                                        // updatedAt values and includes the devices
                                        // onUploadDevices just created. onUploadGroups needs those
                                        // objects to build the group relations.
                                        if (parseDevices != null) {

                                            ParseQuery<ParseObject> groupParseQuery = ParseQuery.getQuery(CLASS_GROUP);
                                            groupParseQuery.whereEqualTo("owner", parseUser);
                                            groupParseQuery.findInBackground(new FindCallback<ParseObject>() {
                                                @Override
                                                public void done(List<ParseObject> parseGroups, ParseException e) {
                                                    if (parseGroups != null) {
                                                        if (!upload)
                                                            onDownloadGroups(parseGroups);

                                                        // Groups are uploaded against the refetched device
                                                        // list, so a relation can point at any device the
                                                        // server now holds, including ones saved moments
                                                        // earlier.
                                                        onUploadGroups(parseGroups, parseDevices, parseUser);

                                                        // Flag the room migration as pending if it is not done yet
                                                        if (!RoomUtils.isMigrationDone(getContext())) {
                                                            // Stores key "room_migration" as true in the shared
                                                            // preferences file named after
                                                            // PendingActionActivity. Nothing in this class
                                                            // clears it.
                                                            getContext().getSharedPreferences("com.melmelio.smart.control.PendingActionActivity", Context.MODE_PRIVATE).edit().putBoolean("room_migration", true).apply();
                                                        }

                                                        // Sent only at the end of this chain, through the
                                                        // application context, after the group download and
                                                        // upload have returned.
                                                        mContext.sendBroadcast(new Intent(ACTION_SYNC_FINISHED));
                                                    }
                                                }
                                            });

                                        }
                                    }

                                });

                            }
                        }
                    });

                }
            }
        });

    }

    /**
     * Syncs rooms alone. Query errors are not inspected, and a null list ends the sync silently.
     */
    private void performRoomsSync(final ParseUser parseUser, final boolean upload) throws ParseException {

        ParseQuery<ParseObject> roomsParseQuery = ParseQuery.getQuery(CLASS_ROOM);
        roomsParseQuery.whereEqualTo("owner", parseUser);
        roomsParseQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseRooms, ParseException e) {
                if (parseRooms != null) {
                    if (!upload)
                        onDownloadRooms(parseRooms);
                    onUploadRooms(parseRooms, parseUser);
                }
            }
        });

    }

    /**
     * Syncs devices alone, without refreshing rooms or groups. Query errors are not inspected, and
     * a null list ends the sync silently.
     */
    private void performDevicesSync(final ParseUser parseUser, final boolean upload) throws ParseException {

        ParseQuery<ParseObject> devicesQuery = ParseQuery.getQuery(CLASS_DEVICE);
        devicesQuery.whereEqualTo("owner", parseUser);
        devicesQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> parseDevices, ParseException e) {
                if (parseDevices != null) {
                    if (!upload)
                        onDownloadDevices(parseDevices);
                    onUploadDevices(parseDevices, parseUser);
                }
            }
        });

    }

    /**
     * Group upload needs the device list to build relations, so devices are queried first. Groups
     * are still queried and downloaded when the device list is null, but in that case the upload
     * is skipped.
     */
    private void performGroupsSync(final ParseUser parseUser, final boolean upload) throws ParseException {

        ParseQuery<ParseObject> devicesQuery = ParseQuery.getQuery(CLASS_DEVICE);
        devicesQuery.whereEqualTo("owner", parseUser);
        devicesQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> parseDevices, ParseException e) {
                ParseQuery<ParseObject> groupParseQuery = ParseQuery.getQuery(CLASS_GROUP);
                groupParseQuery.whereEqualTo("owner", parseUser);
                groupParseQuery.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> parseGroups, ParseException e) {
                        if (parseGroups != null) {
                            if (!upload)
                                onDownloadGroups(parseGroups);
                            if (parseDevices != null)
                                onUploadGroups(parseGroups, parseDevices, parseUser);
                        }
                    }
                });
            }
        });
    }

    private void performCredentialSync(final ParseUser parseUser, final boolean upload) throws ParseException {

        ParseQuery<ParseObject> credentialsQuery = ParseQuery.getQuery(CLASS_CREDENTIAL);
        credentialsQuery.whereEqualTo("owner", parseUser);
        credentialsQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseCredentials, ParseException e) {

                // Error handling matches the rooms query in performMainSync: an invalid session
                // logs the user out, and any other error is recorded before returning.
                if (e != null) {
                    if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                        Log.e(getClass().getName(), "performCredentialSync() INVALID_SESSION_TOKEN => Log out");
                        AccountUtils.logOut(getContext());
                    } else {
                        String exceptionMessage = "performCredentialSync() a parse exception occured : " + e.getMessage() + " CODE = " + e.getCode();
                        Log.e(getClass().getName(), "performCredentialSync() " + exceptionMessage);
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    return;
                }

                // An empty list passes this null check. In that case, on a download,
                // onDownloadCredentials logs and returns at once. Upload is skipped once
                // credentialsUploaded is true, so a later change to local mesh credentials is not
                // pushed by this instance.
                if (parseCredentials != null) {
                    if (!upload)
                        onDownloadCredentials(parseCredentials);
                    if (!credentialsUploaded)
                        onUploadCredentials(parseCredentials, parseUser);

                    return;
                }

                Log.e(getClass().getName(), "performCredentialSync() parseCredential == null ");

            }
        });
    }

    /**
     * Follows the same download-then-upload pattern for lighting favorites. Query errors are not
     * inspected.
     */
    public void performFavoritesSync(final ParseUser parseUser, final boolean upload) throws ParseException {

        ParseQuery<ParseObject> favoritesParseQuery = ParseQuery.getQuery(CLASS_LIGHTING_FAVORITE);
        favoritesParseQuery.whereEqualTo("owner", parseUser);
        favoritesParseQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseFavorites, ParseException e) {
                if (parseFavorites != null) {
                    if (!upload)
                        onDownloadFavorites(parseFavorites);
                    onUploadFavorites(parseFavorites, parseUser);
                }
            }
        });

    }

    /**
     * Follows the same pattern for preferences. Both helpers treat the remote objects and the
     * local settings table as a single record.
     */
    public void performPreferencesSync(final ParseUser parseUser, final boolean upload) throws ParseException {

        ParseQuery<ParseObject> preferencesParseQuery = ParseQuery.getQuery(CLASS_PREFERENCES);
        preferencesParseQuery.whereEqualTo("owner", parseUser);
        preferencesParseQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parsePreferences, ParseException e) {
                if (parsePreferences != null) {
                    if (!upload)
                        onDownloadPreferences(parsePreferences);
                    onUploadPreferences(parsePreferences, parseUser);
                }
            }
        });
    }

    /**
     * Merges remote rooms by uuid. A room with no local match is inserted, and a room whose local
     * updated_at differs from the server's is overwritten. Example: local R1 at 4000 and remote R1
     * at 5000 give a row with the remote fields, updated_at 5000 and dirty and deleted cleared. A
     * remote change therefore replaces unsent local edits. Equal timestamps leave the row, and its
     * flags, for onUploadRooms.
     */
    private void onDownloadRooms(List<ParseObject> parseRooms) {
        ContentValues values;

        // The delete condition starts as updated_at != 0 and gains one NOT LIKE clause per remote
        // uuid inside the loop. Rows still at updated_at 0, which have never been uploaded, are
        // excluded from the delete so onUploadRooms can create them.
        SelectionBuilder noSyncBuilder = new SelectionBuilder();
        noSyncBuilder.where("updated_at != 0", new String[]{});

        for (ParseObject parseRoom : parseRooms) {
            noSyncBuilder.where("uuid NOT LIKE ?", new String[]{parseRoom.getString("uuid")});

            String[] roomsProjection = {"updated_at"};
            SelectionBuilder roomBuilder = new SelectionBuilder();
            roomBuilder.where("uuid LIKE ?", new String[]{parseRoom.getString("uuid")});
            // SQLite's LIKE compares ASCII letters without regard to case, so a uuid differing
            // only in letter case matches the same row.
            Cursor c = mHelper.query("rooms", roomsProjection, roomBuilder.getSelection(), roomBuilder.getSelectionArgs(), null, true);
            if (c.moveToFirst()) {
                long updatedAt = c.getLong(c.getColumnIndex("updated_at"));
                if (parseRoom.getUpdatedAt().getTime() != updatedAt) {
                    // If there is already a room in the local database with the same UUID, but different updatedAt
                    values = new ContentValues();
                    values.put("uuid", parseRoom.getString("uuid"));
                    values.put("displayName", parseRoom.getString("displayName"));
                    // The image file is downloaded and stored as a local file URI. If the room has
                    // no image or the download fails, the column ends up null.
                    put(values, "image", parseRoom.getParseFile("image"));
                    values.put("address", parseRoom.getString("address"));
                    values.put("type", parseRoom.getInt("type"));
                    values.put("updated_at", parseRoom.getUpdatedAt().getTime());
                    values.put("dirty", false);
                    values.put("deleted", false);
                    mHelper.update("rooms", values, roomBuilder.getSelection(), roomBuilder.getSelectionArgs(), true);
                }
            } else {
                // If there is no existing room in the local database with the same UUID
                values = new ContentValues();
                values.put("uuid", parseRoom.getString("uuid"));
                values.put("displayName", parseRoom.getString("displayName"));
                put(values, "image", parseRoom.getParseFile("image"));
                values.put("address", parseRoom.getString("address"));
                values.put("type", parseRoom.getInt("type"));
                values.put("updated_at", parseRoom.getUpdatedAt().getTime());
                values.put("dirty", false);
                values.put("deleted", false);
                mHelper.insert("rooms", values, true);
            }
            c.close();
        }

        // Removes rooms that were synced before but are absent from this download, which is how a
        // deletion made on another device reaches this one.
        mHelper.delete("rooms", noSyncBuilder.getSelection(), noSyncBuilder.getSelectionArgs(), true);
    }


    /**
     * Uses the same merge scheme as rooms, with two additions: room resolution and mesh
     * bookkeeping. Mesh devices that are newly inserted, and known mesh devices whose room
     * changed, are queued in DelayedMeshOperationManager. Devices about to be deleted have their
     * queued operations removed first.
     */
    protected void onDownloadDevices(List<ParseObject> parseDevices) {
        ContentValues values;

        SelectionBuilder noSyncBuilder = new SelectionBuilder();
        noSyncBuilder.where("updated_at != 0", new String[]{});

        for (ParseObject parseDevice : parseDevices) {
            noSyncBuilder.where("uuid NOT LIKE ?", new String[]{parseDevice.getString("uuid")});

            // roomUuid is read so the row's previous room can be compared with the newly resolved
            // one.
            String[] deviceProjection = {"updated_at", "roomUuid"};
            SelectionBuilder deviceBuilder = new SelectionBuilder();
            deviceBuilder.where("uuid LIKE ?", new String[]{parseDevice.getString("uuid")});
            Cursor c = mHelper.query("devices", deviceProjection, deviceBuilder.getSelection(), deviceBuilder.getSelectionArgs(), null, true);
            if (c.moveToFirst()) {
                long updatedAt = c.getLong(c.getColumnIndex("updated_at"));
                // While the room migration is not done, every known device is rewritten even when
                // the timestamps match, so that its roomUuid gets resolved.
                if (parseDevice.getUpdatedAt().getTime() != updatedAt || !RoomUtils.isMigrationDone(mContext)) {
                    // If there is already a device in the local database with the same UUID, but different updatedAt
                    values = new ContentValues();
                    values.put("uuid", parseDevice.getString("uuid"));
                    values.put("friendlyName", parseDevice.getString("friendlyName"));
                    values.put("modelName", parseDevice.getString("modelName"));
                    values.put("displayName", parseDevice.getString("displayName"));
                    values.put("room", parseDevice.getString("room"));
                    put(values, "image", parseDevice.getParseFile("image"));
                    values.put("syncable", parseDevice.getBoolean("syncable"));
                    values.put("version", parseDevice.getString("version"));
                    values.put("macAddress", parseDevice.getString("macAddress"));
                    values.put("address", parseDevice.getString("address"));

                    // An empty or missing hardware version leaves the key out of values, so an
                    // update keeps the local column unchanged instead of blanking it.
                    String hardwareVersion = parseDevice.getString("hardwareVersion");
                    if (!TextUtils.isEmpty(hardwareVersion))
                        values.put("hardwareVersion", hardwareVersion);

                    boolean migrationRequired = false;
                    boolean updateRoom = false;
                    // The Device is built from uuid, friendlyName and modelName only so it can be
                    // classified. Legacy bridges get no roomUuid.
                    if (DeviceUtils.isLegacyBridgeDevice(new Device(parseDevice.getString("uuid"), parseDevice.getString("friendlyName"), parseDevice.getString("modelName")))) {
                        // If the device is a bridge we don't need the Room UUID column
                        values.remove("roomUuid");
                    } else {
                        try {
                            // typedRoom is trusted only when the pointed room's displayName equals
                            // the device's plain room string. Example: room "Kitchen" with a
                            // typedRoom named "Kitchen" and uuid K gives roomUuid K and dirty
                            // false. With a mismatch or no pointer, the name is looked up locally
                            // or a new room is created, and the device is marked dirty.
                            if (parseDevice.getParseObject("typedRoom") != null && parseDevice.getParseObject("typedRoom").fetchIfNeeded().getString("displayName").equals(parseDevice.getString("room"))) {
                                values.put("roomUuid", parseDevice.getParseObject("typedRoom").fetchIfNeeded().getString("uuid"));
                            } else {
                                String roomUuid = RoomUtils.getRoomUuid(mContext, parseDevice.getString("room"));
                                if (roomUuid != null)
                                    values.put("roomUuid", roomUuid);
                                else
                                    values.put("roomUuid", RoomUtils.createNewRoom(mContext, mHelper, parseDevice.getString("room")));
                                migrationRequired = true;
                            }
                            // Cursor c still sits on the matched local row, so this reads the
                            // device's room before the update.
                            String cursorRoomID = c.getString(c.getColumnIndex("roomUuid"));
                            if (cursorRoomID == null) {
                                // This should not happen
                                FirebaseCrashlytics.getInstance().log("SyncAdapter.onDownloadDevices() cursorRoomUUID IS NULL : device name = " + values.getAsString("displayName") + " MAC adresse = " + values.getAsString("macAddress") + " room UUID = " + values.getAsString("roomUuid"));
                                FirebaseCrashlytics.getInstance().recordException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_NULL_CURSOR_ROOM_ID"));
                                updateRoom = true;
                            } else {
                                // Example: a previous roomUuid K and a newly resolved K2 set
                                // updateRoom to true. The same K on both sides leaves it false.
                                updateRoom = !cursorRoomID.equals(values.getAsString("roomUuid"));
                            }
                        } catch (ParseException e) {
                            // A typedRoom that no longer exists on the server is treated like a
                            // mismatch: dirty is set so the next upload rewrites the pointer. No
                            // roomUuid is put in this case, so the update keeps the stored column
                            // value.
                            if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                                // The typed room was not found on the server
                                migrationRequired = true;
                            } else {
                                e.printStackTrace();
                            }
                        }

                    }

                    values.put("updated_at", parseDevice.getUpdatedAt().getTime());
                    // dirty carries migrationRequired. A device whose room had to be resolved
                    // locally is therefore sent again by the next onUploadDevices pass, which
                    // writes typedRoom from the stored roomUuid.
                    values.put("dirty", migrationRequired);
                    values.put("deleted", false);
                    mHelper.update("devices", values, deviceBuilder.getSelection(), deviceBuilder.getSelectionArgs(), true);

                    // For a device already known locally, only a room change queues a mesh
                    // operation. Rewriting the other fields does not.
                    if (updateRoom) {
                        Device device = new Device(values.getAsString("uuid"), values.getAsString("friendlyName"), values.getAsString("modelName"));
                        if (DeviceUtils.isMeshDevice(device))
                            DelayedMeshOperationManager.addOperation(mContext, device.uuid);
                    }
                }
            } else {
                // If there is no existing device in the local database with the same UUID
                values = new ContentValues();
                values.put("uuid", parseDevice.getString("uuid"));
                values.put("friendlyName", parseDevice.getString("friendlyName"));
                values.put("modelName", parseDevice.getString("modelName"));
                values.put("displayName", parseDevice.getString("displayName"));
                values.put("room", parseDevice.getString("room"));
                put(values, "image", parseDevice.getParseFile("image"));
                values.put("syncable", parseDevice.getBoolean("syncable"));
                values.put("version", parseDevice.getString("version"));
                values.put("macAddress", parseDevice.getString("macAddress"));
                values.put("address", parseDevice.getString("address"));

                String hardwareVersion = parseDevice.getString("hardwareVersion");
                if (!TextUtils.isEmpty(hardwareVersion))
                    values.put("hardwareVersion", hardwareVersion);

                boolean migrationRequired = false;
                // The insert path resolves the room with the same rules as the update path. It has
                // no previous room to compare with.
                if (!DeviceUtils.isLegacyBridgeDevice(new Device(parseDevice.getString("uuid"), parseDevice.getString("friendlyName"), parseDevice.getString("modelName")))) {
                    try {
                        if (parseDevice.getParseObject("typedRoom") != null && parseDevice.getParseObject("typedRoom").fetchIfNeeded().getString("displayName").equals(parseDevice.getString("room"))) {
                            values.put("roomUuid", parseDevice.getParseObject("typedRoom").fetchIfNeeded().getString("uuid"));
                        } else {
                            String roomUuid = RoomUtils.getRoomUuid(mContext, parseDevice.getString("room"));
                            if (roomUuid != null)
                                values.put("roomUuid", roomUuid);
                            else
                                values.put("roomUuid", RoomUtils.createNewRoom(mContext, mHelper, parseDevice.getString("room")));
                            migrationRequired = true;
                        }
                    } catch (ParseException e) {
                        if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                            // The typed room was not found on the server
                            migrationRequired = true;
                        } else {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // If the device is a bridge we don't need the Room UUID column
                    values.remove("roomUuid");
                }

                values.put("updated_at", parseDevice.getUpdatedAt().getTime());
                values.put("dirty", migrationRequired);
                values.put("deleted", false);
                mHelper.insert("devices", values, true);

                // Every newly inserted mesh device is queued, whatever its room.
                Device device = new Device(values.getAsString("uuid"), values.getAsString("friendlyName"), values.getAsString("modelName"));
                if (DeviceUtils.isMeshDevice(device))
                    DelayedMeshOperationManager.addOperation(mContext, device.uuid);
            }
            c.close();
        }

        // Each device matched by the delete selection has its pending mesh operation removed
        // first, so nothing stays queued for a device about to leave the local table.
        String[] devicesProjection = {"uuid", "friendlyName", "modelName"};
        Cursor c = mHelper.query("devices", devicesProjection, noSyncBuilder.getSelection(), noSyncBuilder.getSelectionArgs(), null, true);
        while (c.moveToNext()) {
            Device device = new Device(c.getString(c.getColumnIndex("uuid")), c.getString(c.getColumnIndex("friendlyName")), c.getString(c.getColumnIndex("modelName")));
            DelayedMeshOperationManager.removeOperation(mContext, device.uuid);
        }
        c.close();

        mHelper.delete("devices", noSyncBuilder.getSelection(), noSyncBuilder.getSelectionArgs(), true);
    }


    /**
     * Merges groups with the same scheme as rooms. It also rebuilds the devices_groups rows from
     * the server's "devices" relation, assigns a group address when none is set, and queues mesh
     * operations for devices whose membership changes.
     */
    protected void onDownloadGroups(List<ParseObject> parseGroups) {
        ContentValues values;

        SelectionBuilder noSyncBuilder = new SelectionBuilder();
        noSyncBuilder.where("updated_at != 0", new String[]{});

        for (ParseObject parseGroup : parseGroups) {
            noSyncBuilder.where("uuid NOT LIKE ?", new String[]{parseGroup.getString("uuid")});

            String[] groupProjection = {"updated_at"};
            // Selects the local group row by uuid. The same selection is reused for the update
            // below.
            SelectionBuilder roomBuilder = new SelectionBuilder();
            roomBuilder.where("uuid LIKE ?", new String[]{parseGroup.getString("uuid")});
            Cursor c = mHelper.query("groups", groupProjection, roomBuilder.getSelection(), roomBuilder.getSelectionArgs(), null, true);

            if (c.moveToFirst()) {
                long updatedAt = c.getLong(c.getColumnIndex("updated_at"));
                long parseUpdatedAt = parseGroup.getUpdatedAt().getTime();
                if (parseUpdatedAt != updatedAt) {
                    // If there is already a group in the local database with the same UUID, but different updatedAt
                    values = new ContentValues();
                    values.put("uuid", parseGroup.getString("uuid"));
                    values.put("displayName", parseGroup.getString("displayName"));
                    put(values, "image", parseGroup.getParseFile("image"));
                    boolean runSync = false;
                    // An address that is null, empty or "0" means no group id was assigned. A free
                    // id from GroupUtils is stored instead, and dirty is set so the next upload
                    // sends it to the server. Example: "0" becomes the free id with dirty true,
                    // while "12" is kept as is with dirty false.
                    if (parseGroup.getString("address") == null
                            || parseGroup.getString("address").equals("")
                            || parseGroup.getString("address").equals("0")) {
                        values.put("address", GroupUtils.getFreeGroupId(mContext));
                        runSync = true;
                    } else {
                        values.put("address", parseGroup.getString("address"));
                    }

                    List<String> remoteDeviceList = new ArrayList<>();
                    List<String> savedDeviceList = new ArrayList<>();

                    // Current members are read before their rows are deleted, so they can be
                    // compared with the rebuilt list. If the relation query below fails, the member
                    // rows are kept and the group is left for the next sync.
                    SelectionBuilder deviceGroupBuilder = new SelectionBuilder();
                    deviceGroupBuilder.where("group_uuid LIKE ?", new String[]{parseGroup.getString("uuid")});
                    Cursor cSavedDevices = mHelper.query("devices_groups", new String[]{"device_uuid"}, deviceGroupBuilder.getSelection(), deviceGroupBuilder.getSelectionArgs(), null, true);

                    while (cSavedDevices.moveToNext())
                        savedDeviceList.add(cSavedDevices.getString(cSavedDevices.getColumnIndex("device_uuid")));

                    cSavedDevices.close();
                    try {
                        // The relation query and each fetchIfNeeded are blocking Parse calls. All
                        // remote member uuids are collected before any local membership row is
                        // deleted.
                        List<ParseObject> devices = parseGroup.getRelation("devices").getQuery().find();
                        for (ParseObject device : devices) {
                            device = device.fetchIfNeeded();
                            remoteDeviceList.add(device.getString("uuid"));
                        }
                        mHelper.delete("devices_groups", deviceGroupBuilder.getSelection(), deviceGroupBuilder.getSelectionArgs(), true);
                        for (String deviceUuid : remoteDeviceList) {
                            ContentValues deviceGroupValues = new ContentValues();
                            deviceGroupValues.put("device_uuid", deviceUuid);
                            deviceGroupValues.put("group_uuid", parseGroup.getString("uuid"));
                            mHelper.insert("devices_groups", deviceGroupValues, true);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                        c.close();
                        // On failure, the group row and its memberships stay as they were. The
                        // cursor is closed here because continue skips the close at the end of the
                        // loop body.
                        continue;
                    }

                    values.put("updated_at", parseGroup.getUpdatedAt().getTime());
                    values.put("dirty", runSync);
                    values.put("deleted", false);
                    mHelper.update("groups", values, roomBuilder.getSelection(), roomBuilder.getSelectionArgs(), true);

                    // If the group had no address yet
                    // OR if there is a difference between the devices currently in the group and the remote group devices
                    if (runSync || !savedDeviceList.containsAll(remoteDeviceList) || !remoteDeviceList.containsAll(savedDeviceList)) {
                        for (String savedDevice : savedDeviceList) {
                            if (!remoteDeviceList.contains(savedDevice) && MeshUtils.isMeshDeviceFromUuid(mContext, savedDevice))
                                DelayedMeshOperationManager.addOperation(mContext, savedDevice);
                        }
                        for (String remoteDevice : remoteDeviceList) {
                            if (!savedDeviceList.contains(remoteDevice) && MeshUtils.isMeshDeviceFromUuid(mContext, remoteDevice))
                                DelayedMeshOperationManager.addOperation(mContext, remoteDevice);
                        }
                    }
                }
            } else {

                // If there is no existing group in the local database with the same UUID
                values = new ContentValues();
                values.put("uuid", parseGroup.getString("uuid"));
                values.put("displayName", parseGroup.getString("displayName"));
                put(values, "image", parseGroup.getParseFile("image"));

                boolean runSync = false;
                if (parseGroup.getString("address") == null
                        || parseGroup.getString("address").equals("")
                        || parseGroup.getString("address").equals("0")) {
                    values.put("address", GroupUtils.getFreeGroupId(mContext));
                    runSync = true;
                } else {
                    values.put("address", parseGroup.getString("address"));
                }

                SelectionBuilder deviceGroupBuilder = new SelectionBuilder();
                deviceGroupBuilder.where("group_uuid LIKE ?", new String[]{parseGroup.getString("uuid")});
                // Clears any leftover membership rows for this uuid before the relation is read,
                // so stale links cannot mix with the new ones.
                mHelper.delete("devices_groups", deviceGroupBuilder.getSelection(), deviceGroupBuilder.getSelectionArgs(), true);

                try {
                    List<ParseObject> devices = parseGroup.getRelation("devices").getQuery().find();
                    for (ParseObject device : devices) {
                        device = device.fetchIfNeeded();
                        ContentValues deviceGroupValues = new ContentValues();
                        deviceGroupValues.put("device_uuid", device.getString("uuid"));
                        deviceGroupValues.put("group_uuid", parseGroup.getString("uuid"));
                        mHelper.insert("devices_groups", deviceGroupValues, true);
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                    // The group is left out until its membership can be read, so the next download
                    // inserts it again.
                    mHelper.delete("devices_groups", deviceGroupBuilder.getSelection(), deviceGroupBuilder.getSelectionArgs(), true);
                    c.close();
                    continue;
                }

                values.put("updated_at", parseGroup.getUpdatedAt().getTime());
                values.put("dirty", runSync);
                values.put("deleted", false);
                // The group row is inserted only after its memberships were written successfully.
                mHelper.insert("groups", values, true);

                // Operations for the whole group are queued. getAsInteger turns a numeric address
                // string such as "12" into 12, and it also accepts the integer from
                // getFreeGroupId.
                GroupUtils.addOperationsForGroup(mContext, new GroupItem(parseGroup.getString("uuid"), parseGroup.getString("displayName"), null, values.getAsInteger("address"), 0));

            }

            c.close();
        }

        // For each group about to be removed, its member mesh devices are queued and its
        // devices_groups rows are deleted. Only then are the groups themselves deleted with the
        // same selection.
        String[] groupsProjection = {"uuid", "displayName", "address"};
        Cursor c = mHelper.query("groups", groupsProjection, noSyncBuilder.getSelection(), noSyncBuilder.getSelectionArgs(), null, true);

        while (c.moveToNext()) {
            SelectionBuilder deviceGroupBuilder = new SelectionBuilder();
            deviceGroupBuilder.where("group_uuid LIKE ?", new String[]{c.getString(c.getColumnIndex("uuid"))});
            Cursor cSavedDevices = mHelper.query("devices_groups", new String[]{"device_uuid"}, deviceGroupBuilder.getSelection(), deviceGroupBuilder.getSelectionArgs(), null, true);

            while (cSavedDevices.moveToNext()) {
                String deviceUuid = cSavedDevices.getString(cSavedDevices.getColumnIndex("device_uuid"));
                if (MeshUtils.isMeshDeviceFromUuid(mContext, deviceUuid))
                    DelayedMeshOperationManager.addOperation(mContext, deviceUuid);
            }

            cSavedDevices.close();

            mHelper.delete("devices_groups", deviceGroupBuilder.getSelection(), deviceGroupBuilder.getSelectionArgs(), true);
        }

        c.close();

        mHelper.delete("groups", noSyncBuilder.getSelection(), noSyncBuilder.getSelectionArgs(), true);
    }

    /**
     * Copies the client id, access token and refresh token of each "mesh" or "zigbee" credential
     * into the matching local preferences. Objects with any other service are skipped. An empty
     * list is logged and ignored.
     */
    private void onDownloadCredentials(List<ParseObject> parseCredentials) {
        if (parseCredentials == null || parseCredentials.isEmpty()) {
            Log.e(getClass().getName(), "onDownloadCredentials() THIS SHOULD NOT BE CALLED");
            return;
        }

        for (ParseObject parseCredential : parseCredentials) {
            String service = parseCredential.getString("service");
            String clientId = parseCredential.getString("client_id");
            String accessToken = parseCredential.getString("access_token");
            String refreshToken = parseCredential.getString("refresh_token");

            if ("mesh".equals(service))
                MeshCredentialsUtils.updateBLEMeshLocalPreferences(mContext, clientId, accessToken, refreshToken);
            else if ("zigbee".equals(service))
                MeshCredentialsUtils.updateZigBeeMeshLocalPreferences(mContext, clientId, accessToken, refreshToken);

        }

    }

    /**
     * The settings table is handled as one record: the query and the update carry no selection.
     * The first row's updated_at is compared, and an update applies to every row. With several
     * remote preferences each is applied in turn, so the last one whose timestamp differs wins.
     */
    private void onDownloadPreferences(List<ParseObject> parsePreferences) {
        ContentValues values;

        for (ParseObject parsePreference : parsePreferences) {
            String[] projection = {"updated_at"};
            SelectionBuilder builder = new SelectionBuilder();
            Cursor c = mHelper.query("settings", projection, null, null, null, true);
            if (c.moveToFirst()) {
                long updatedAt = c.getLong(c.getColumnIndex("updated_at"));
                if (parsePreference.getUpdatedAt().getTime() != updatedAt) {
                    values = new ContentValues();
                    values.put("newsletter_opt_in", parsePreference.getBoolean("newsletter_opt_in"));
                    values.put("updated_at", parsePreference.getUpdatedAt().getTime());
                    values.put("dirty", false);
                    values.put("deleted", false);
                    mHelper.update("settings", values, builder.getSelection(), builder.getSelectionArgs(), true);
                }
            } else {
                values = new ContentValues();
                values.put("newsletter_opt_in", parsePreference.getBoolean("newsletter_opt_in"));
                values.put("updated_at", parsePreference.getUpdatedAt().getTime());
                values.put("dirty", false);
                values.put("deleted", false);
                mHelper.insert("settings", values, true);
            }
            c.close();
        }
    }

    /**
     * Merges favorites with the same scheme as rooms. The remote colour arrives as hue, saturation
     * and value and is stored packed into one ARGB int. The single remote brightness fills both
     * colorBrightness and whiteBrightness.
     */
    private void onDownloadFavorites(List<ParseObject> parseFavorites) {
        ContentValues values;

        SelectionBuilder noSyncBuilder = new SelectionBuilder();
        noSyncBuilder.where("updated_at != 0", new String[]{});

        for (ParseObject parseFavorite : parseFavorites) {
            noSyncBuilder.where("uuid NOT LIKE ?", new String[]{parseFavorite.getString("uuid")});

            String[] favoritesProjection = {"updated_at"};
            SelectionBuilder favoriteBuilder = new SelectionBuilder();
            favoriteBuilder.where("uuid LIKE ?", new String[]{parseFavorite.getString("uuid")});
            Cursor c = mHelper.query("favorites", favoritesProjection, favoriteBuilder.getSelection(), favoriteBuilder.getSelectionArgs(), null, true);

            if (c.moveToFirst()) {
                long updatedAt = c.getLong(c.getColumnIndex("updated_at"));
                if (parseFavorite.getUpdatedAt().getTime() != updatedAt) {
                    // If there is already a favorite in the local database with the same UUID, but different updatedAt
                    values = new ContentValues();
                    values.put("uuid", parseFavorite.getString("uuid"));
                    values.put("name", parseFavorite.getString("name"));
                    values.put("lightMode", parseFavorite.getInt("mode"));
                    // Example: hue 0, saturation 1 and value 1 convert to opaque red, 0xFFFF0000.
                    // HSVToColor always sets alpha to 255.
                    float[] hsv = new float[]{parseFavorite.getNumber("hue").floatValue(), parseFavorite.getNumber("saturation").floatValue(), parseFavorite.getNumber("value").floatValue()};
                    values.put("color", Color.HSVToColor(hsv));
                    values.put("colorBrightness", parseFavorite.getInt("brightness"));
                    values.put("whiteTemperature", parseFavorite.getInt("temperature"));
                    values.put("whiteBrightness", parseFavorite.getInt("brightness"));
                    values.put("updated_at", parseFavorite.getUpdatedAt().getTime());
                    values.put("dirty", false);
                    values.put("deleted", false);
                    mHelper.update("favorites", values, favoriteBuilder.getSelection(), favoriteBuilder.getSelectionArgs(), true);
                }
            } else {

                // If there is no existing favorite in the local database with the same UUID
                values = new ContentValues();
                values.put("uuid", parseFavorite.getString("uuid"));
                values.put("name", parseFavorite.getString("name"));
                values.put("lightMode", parseFavorite.getInt("mode"));
                float[] hsv = new float[]{parseFavorite.getNumber("hue").floatValue(), parseFavorite.getNumber("saturation").floatValue(), parseFavorite.getNumber("value").floatValue()};
                values.put("color", Color.HSVToColor(hsv));
                values.put("colorBrightness", parseFavorite.getInt("brightness"));
                values.put("whiteTemperature", parseFavorite.getInt("temperature"));
                values.put("whiteBrightness", parseFavorite.getInt("brightness"));
                values.put("updated_at", parseFavorite.getUpdatedAt().getTime());
                values.put("dirty", false);
                values.put("deleted", false);
                mHelper.insert("favorites", values, true);

            }
            c.close();

        }

        // Removes favorites that were synced before but are absent from this download. Favorites
        // still at updated_at 0 are kept for onUploadFavorites.
        mHelper.delete("favorites", noSyncBuilder.getSelection(), noSyncBuilder.getSelectionArgs(), true);
    }

    /**
     * Pushes local room changes. A row at updated_at 0 is created remotely unless a remote object
     * already has its uuid. A previously uploaded row is deleted or overwritten remotely only when
     * the server copy is unchanged, that is, its updatedAt equals the stored updated_at. After
     * each successful save the server time is stored and the flags are cleared.
     */
    private void onUploadRooms(List<ParseObject> parseRooms, ParseUser parseUser) {
        // Iterate through local rooms that are new, edited or deleted
        String[] roomsProjection = {"uuid", "displayName", "image", "address", "type", "updated_at", "dirty", "deleted"};
        SelectionBuilder rowBuilder = new SelectionBuilder();
        rowBuilder.where("updated_at == 0 OR dirty != 0 OR deleted != 0", new String[]{});
        Cursor c = mHelper.query("rooms", roomsProjection, rowBuilder.getSelection(), rowBuilder.getSelectionArgs(), null, true);
        while (c.moveToNext()) {
            String uuid = c.getString(c.getColumnIndex("uuid"));
            String displayName = c.getString(c.getColumnIndex("displayName"));
            String image = c.getString(c.getColumnIndex("image"));
            String address = c.getString(c.getColumnIndex("address"));
            int type = c.getInt(c.getColumnIndex("type"));
            long updatedAt = c.getLong(c.getColumnIndex("updated_at"));
            boolean dirty = c.getInt(c.getColumnIndex("dirty")) != 0;
            boolean deleted = c.getInt(c.getColumnIndex("deleted")) != 0;

            // If the room has never been uploaded before
            if (updatedAt == 0) {
                // If the room is not found in the room we downloaded from parse
                ParseObject parseRoom = findParseObject(parseRooms, uuid);
                if (parseRoom == null) {

                    // Create a new ParseObject for this local room
                    parseRoom = new ParseObject(CLASS_ROOM);
                    parseRoom.put("owner", parseUser);
                    parseRoom.put("uuid", uuid);
                    parseRoom.put("displayName", displayName);
                    // Reads the local image URI and uploads its content as a ParseFile. A null or
                    // unreadable URI leaves the image unset.
                    put(parseRoom, "image", image);
                    parseRoom.put("address", address);
                    parseRoom.put("type", type);

                    // Save the room to the remote database
                    try {
                        // save() blocks until the server answers. On ParseException the local row
                        // keeps updated_at 0 and is tried again on the next sync.
                        parseRoom.save();
                        // Add the new room to our list of remote rooms
                        parseRooms.add(parseRoom);
                        // Update local room with updatedAt, dirty and deleted columns
                        ContentValues values = new ContentValues();
                        values.put("updated_at", parseRoom.getUpdatedAt().getTime());
                        values.put("dirty", false);
                        values.put("deleted", false);
                        SelectionBuilder roomBuilder = new SelectionBuilder();
                        roomBuilder.where("uuid LIKE ?", new String[]{uuid});
                        mHelper.update("rooms", values, roomBuilder.getSelection(), roomBuilder.getSelectionArgs(), true);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }

            // If the room has already been uploaded before
            else {
                // If the room is found in the room we downloaded from parse
                ParseObject parseRoom = findParseObject(parseRooms, uuid);
                if (parseRoom != null) {

                    // If the local room has the same updatedAt as its corresponding remote room
                    if (parseRoom.getUpdatedAt().getTime() == updatedAt) {

                        // If the room has been set as deleted in our local database
                        if (deleted) {
                            // Deletion takes precedence over edits. The local row is removed only
                            // after the server delete succeeds, so a failed delete is retried
                            // later.
                            try {
                                // Delete the remote room from the remote database
                                parseRoom.delete();
                                // Delete our local room from our local database
                                SelectionBuilder roomBuilder = new SelectionBuilder();
                                roomBuilder.where("uuid LIKE ?", new String[]{uuid});
                                mHelper.delete("rooms", roomBuilder.getSelection(), roomBuilder.getSelectionArgs(), true);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        // If the room has been edited in our local database
                        else if (dirty) {
                            // Override the corresponding remote room with our local room
                            parseRoom.put("uuid", uuid);
                            parseRoom.put("displayName", displayName);
                            put(parseRoom, "image", image);
                            parseRoom.put("address", address);
                            parseRoom.put("type", type);
                            parseRoom.put("owner", parseUser);
                            // Save the remote room to the remote database
                            try {
                                parseRoom.save();
                                // Update dirty and updatedAt values in local rooms table
                                ContentValues values = new ContentValues();
                                values.put("updated_at", parseRoom.getUpdatedAt().getTime());
                                values.put("dirty", false);
                                values.put("deleted", false);
                                SelectionBuilder roomBuilder = new SelectionBuilder();
                                roomBuilder.where("uuid LIKE ?", new String[]{uuid});
                                mHelper.update("rooms", values, roomBuilder.getSelection(), roomBuilder.getSelectionArgs(), true);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

        }

        c.close();
    }

    /**
     * Uploads devices with the same scheme as rooms. It also rebuilds the typedRoom pointer from
     * the local roomUuid, and removes optional fields that are null locally from the Parse object
     * instead of sending them.
     */
    protected void onUploadDevices(List<ParseObject> parseDevices, ParseUser parseUser) {
        // Iterate through local devices that are new, edited or deleted
        String[] roomsProjection = {"uuid", "friendlyName", "modelName", "displayName", "room", "image", "syncable", "version", "macAddress", "roomUuid", "address", "hardwareVersion", "updated_at", "dirty", "deleted"};
        SelectionBuilder rowBuilder = new SelectionBuilder();
        rowBuilder.where("updated_at == 0 OR dirty != 0 OR deleted != 0", new String[]{});
        Cursor c = mHelper.query("devices", roomsProjection, rowBuilder.getSelection(), rowBuilder.getSelectionArgs(), null, true);

        while (c.moveToNext()) {

            String uuid = c.getString(c.getColumnIndex("uuid"));
            String friendlyName = c.getString(c.getColumnIndex("friendlyName"));
            String modelName = c.getString(c.getColumnIndex("modelName"));
            String displayName = c.getString(c.getColumnIndex("displayName"));
            String room = c.getString(c.getColumnIndex("room"));
            String image = c.getString(c.getColumnIndex("image"));
            boolean syncable = c.getInt(c.getColumnIndex("syncable")) != 0;
            String version = c.getString(c.getColumnIndex("version"));
            String macAddress = c.getString(c.getColumnIndex("macAddress"));
            String roomUUID = c.getString(c.getColumnIndex("roomUuid"));
            String address = c.getString(c.getColumnIndex("address"));
            String hardwareVersion = c.getString(c.getColumnIndex("hardwareVersion"));
            long updatedAt = c.getLong(c.getColumnIndex("updated_at"));
            boolean dirty = c.getInt(c.getColumnIndex("dirty")) != 0;
            boolean deleted = c.getInt(c.getColumnIndex("deleted")) != 0;

            // If the device has never been uploaded before
            if (updatedAt == 0) {

                // If the device is not found in the devices we downloaded from parse
                ParseObject parseDevice = findParseObject(parseDevices, uuid);
                if (parseDevice == null) {
                    // Create a new ParseObject for this local device
                    parseDevice = new ParseObject(CLASS_DEVICE);
                    parseDevice.put("uuid", uuid);
                    parseDevice.put("friendlyName", friendlyName);
                    parseDevice.put("modelName", modelName);
                    parseDevice.put("displayName", displayName);
                    if (room != null)
                        parseDevice.put("room", room);
                    else
                        parseDevice.remove("room");
                    // A null address is sent as an empty string, so the field is always present on
                    // the server.
                    parseDevice.put("address", address != null ? address : "");

                    if (hardwareVersion != null)
                        parseDevice.put("hardwareVersion", hardwareVersion);

                    put(parseDevice, "image", image);
                    parseDevice.put("syncable", syncable);
                    if (version != null)
                        parseDevice.put("version", version);
                    else
                        parseDevice.remove("version");
                    if (macAddress != null)
                        parseDevice.put("macAddress", macAddress);
                    else
                        parseDevice.remove("macAddress");

                    // Legacy bridges never carry a typedRoom pointer.
                    if (DeviceUtils.isLegacyBridgeDevice(new Device(uuid, friendlyName, modelName))) {
                        parseDevice.remove("typedRoom");
                    } else {
                        if (roomUUID != null) {
                            try {
                                // The Room is looked up on the server by uuid with a blocking
                                // query, which runs a second time to fetch the match. No match
                                // removes the pointer. A query error leaves typedRoom as it was.
                                if (ParseQuery.getQuery(CLASS_ROOM).whereEqualTo("uuid", roomUUID).find().isEmpty())
                                    parseDevice.remove("typedRoom");
                                else
                                    parseDevice.put("typedRoom", ParseQuery.getQuery(CLASS_ROOM).whereEqualTo("uuid", roomUUID).find().get(0));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        } else {
                            parseDevice.remove("typedRoom");
                        }
                    }

                    parseDevice.put("owner", parseUser);

                    // Save the device to the remote database
                    try {
                        parseDevice.save();
                        // Add the new device to our list of remote devices
                        parseDevices.add(parseDevice);
                        // Update local device with updatedAt, dirty and deleted columns
                        ContentValues values = new ContentValues();
                        values.put("updated_at", parseDevice.getUpdatedAt().getTime());
                        values.put("dirty", false);
                        values.put("deleted", false);
                        SelectionBuilder deviceBuilder = new SelectionBuilder();
                        deviceBuilder.where("uuid LIKE ?", new String[]{uuid});
                        mHelper.update("devices", values, deviceBuilder.getSelection(), deviceBuilder.getSelectionArgs(), true);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                }
            }

            // If the device has already been uploaded before
            else {
                ParseObject parseDevice = findParseObject(parseDevices, uuid);
                // If the device is found in the devices we downloaded from parse
                // and has the same updatedAt as its local device
                if (parseDevice != null && parseDevice.getUpdatedAt().getTime() == updatedAt) {
                    // If the device has been set as deleted in our local database
                    if (deleted) {
                        try {
                            // Delete the remote device from the remote database
                            parseDevice.delete();
                            // Delete our local device from our local database
                            SelectionBuilder deviceBuilder = new SelectionBuilder();
                            deviceBuilder.where("uuid LIKE ?", new String[]{uuid});
                            mHelper.delete("devices", deviceBuilder.getSelection(), deviceBuilder.getSelectionArgs(), true);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    // If the device has been edited in our local database
                    else if (dirty) {
                        // Override the corresponding remote device with our local device
                        parseDevice.put("uuid", uuid);
                        parseDevice.put("friendlyName", friendlyName);
                        parseDevice.put("modelName", modelName);
                        parseDevice.put("displayName", displayName);
                        if (room != null)
                            parseDevice.put("room", room);
                        else
                            parseDevice.remove("room");
                        parseDevice.put("address", address != null ? address : "");

                        if (hardwareVersion != null)
                            parseDevice.put("hardwareVersion", hardwareVersion);

                        put(parseDevice, "image", image);
                        parseDevice.put("syncable", syncable);
                        if (version != null)
                            parseDevice.put("version", version);
                        else
                            parseDevice.remove("version");
                        if (macAddress != null)
                            parseDevice.put("macAddress", macAddress);
                        else
                            parseDevice.remove("macAddress");

                        if (DeviceUtils.isLegacyBridgeDevice(new Device(uuid, friendlyName, modelName))) {
                            parseDevice.remove("typedRoom");
                        } else {
                            if (roomUUID != null) {
                                try {
                                    if (ParseQuery.getQuery(CLASS_ROOM).whereEqualTo("uuid", roomUUID).find().isEmpty())
                                        parseDevice.remove("typedRoom");
                                    else
                                        parseDevice.put("typedRoom", ParseQuery.getQuery(CLASS_ROOM).whereEqualTo("uuid", roomUUID).find().get(0));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                parseDevice.remove("typedRoom");
                            }
                        }

                        parseDevice.put("owner", parseUser);
                        // Save the remote device to the remote database
                        try {
                            parseDevice.save();
                            // Update dirty and updatedAt values in local devices table
                            ContentValues values = new ContentValues();
                            values.put("updated_at", parseDevice.getUpdatedAt().getTime());
                            values.put("dirty", false);
                            values.put("deleted", false);
                            SelectionBuilder deviceBuilder = new SelectionBuilder();
                            deviceBuilder.where("uuid LIKE ?", new String[]{uuid});
                            mHelper.update("devices", values, deviceBuilder.getSelection(), deviceBuilder.getSelectionArgs(), true);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.e(getClass().getName(), "onUploadDevices : parseDevice : " + parseDevice + " updatedAt = " + updatedAt);
                }
            }

        }

        c.close();
    }

    /**
     * Uploads groups with the same scheme as rooms. The server relation "devices" is rebuilt from
     * the local devices_groups rows, and a group with no address receives one.
     */
    protected void onUploadGroups(List<ParseObject> parseGroups, List<ParseObject> parseDevices, ParseUser parseUser) {
        // Iterate through local groups that are new, edited or deleted
        String[] groupsProjection = {"uuid", "displayName", "image", "address", "updated_at", "dirty", "deleted"};
        SelectionBuilder rowBuilder = new SelectionBuilder();
        rowBuilder.where("updated_at == 0 OR dirty != 0 OR deleted != 0", new String[]{});
        Cursor c = mHelper.query("groups", groupsProjection, rowBuilder.getSelection(), rowBuilder.getSelectionArgs(), null, true);
        while (c.moveToNext()) {
            String uuid = c.getString(c.getColumnIndex("uuid"));
            String displayName = c.getString(c.getColumnIndex("displayName"));
            String image = c.getString(c.getColumnIndex("image"));
            String address = c.getString(c.getColumnIndex("address"));
            // A null address becomes a free group id. It is written back to the local row only
            // after a successful save.
            if (address == null)
                address = String.valueOf(GroupUtils.getFreeGroupId(mContext));
            long updatedAt = c.getLong(c.getColumnIndex("updated_at"));
            boolean dirty = c.getInt(c.getColumnIndex("dirty")) != 0;
            boolean deleted = c.getInt(c.getColumnIndex("deleted")) != 0;

            // If the group has never been uploaded before
            if (updatedAt == 0) {
                // If the group is not found in the groups we downloaded from parse
                ParseObject parseGroup = findParseObject(parseGroups, uuid);
                if (parseGroup == null) {
                    // Create a new ParseObject for this local group
                    parseGroup = new ParseObject(CLASS_GROUP);
                    parseGroup.put("uuid", uuid);
                    parseGroup.put("displayName", displayName);
                    put(parseGroup, "image", image);
                    parseGroup.put("address", address);
                    ParseRelation<ParseObject> relation = parseGroup.getRelation("devices");
                    // For each server device, a devices_groups row linking it to this group adds
                    // it to the relation, and no such row removes it. Local links to devices
                    // missing from parseDevices are not reflected. The empty projection is enough
                    // because only whether a row exists matters.
                    for (ParseObject device : parseDevices) {
                        SelectionBuilder groupDeviceBuilder = new SelectionBuilder();
                        groupDeviceBuilder.where("device_uuid LIKE ? AND group_uuid LIKE ?", new String[]{device.getString("uuid"), uuid});
                        Cursor cGroupDevices = mHelper.query("devices_groups", new String[]{}, groupDeviceBuilder.getSelection(), groupDeviceBuilder.getSelectionArgs(), null, true);
                        if (cGroupDevices.moveToFirst()) {
                            relation.add(device);
                        } else {
                            relation.remove(device);
                        }
                        cGroupDevices.close();
                    }
                    parseGroup.put("owner", parseUser);

                    // Save the group to the remote database
                    try {
                        // A failed save leaves updated_at at 0 and the address unwritten, so a
                        // fresh free id may be taken on the next attempt.
                        parseGroup.save();
                        // Add the new group to our list of remote groups
                        parseGroups.add(parseGroup);
                        // Update local group with updatedAt, dirty and deleted columns
                        ContentValues values = new ContentValues();
                        values.put("address", address);
                        values.put("updated_at", parseGroup.getUpdatedAt().getTime());
                        values.put("dirty", false);
                        values.put("deleted", false);
                        SelectionBuilder groupBuilder = new SelectionBuilder();
                        groupBuilder.where("uuid LIKE ?", new String[]{uuid});
                        mHelper.update("groups", values, groupBuilder.getSelection(), groupBuilder.getSelectionArgs(), true);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }

            // If the group has already been uploaded before
            else {
                // If the group is found in the groups we downloaded from parse
                ParseObject parseGroup = findParseObject(parseGroups, uuid);
                if (parseGroup != null) {
                    // If the local group has the same updatedAt as its corresponding remote group
                    if (parseGroup.getUpdatedAt().getTime() == updatedAt) {
                        // If the group has been set as deleted in our local database
                        if (deleted) {
                            try {
                                // Delete the remote group from the remote database
                                parseGroup.delete();
                                // Delete our local group from our local database
                                SelectionBuilder groupBuilder = new SelectionBuilder();
                                groupBuilder.where("uuid LIKE ?", new String[]{uuid});
                                mHelper.delete("groups", groupBuilder.getSelection(), groupBuilder.getSelectionArgs(), true);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                        // If the group has been edited in our local database
                        else if (dirty) {
                            // Override the corresponding remote group with our local group
                            parseGroup.put("uuid", uuid);
                            parseGroup.put("displayName", displayName);
                            put(parseGroup, "image", image);
                            parseGroup.put("address", address);
                            ParseRelation<ParseObject> relation = parseGroup.getRelation("devices");
                            for (ParseObject device : parseDevices) {
                                SelectionBuilder groupDeviceBuilder = new SelectionBuilder();
                                groupDeviceBuilder.where("device_uuid LIKE ? AND group_uuid LIKE ?", new String[]{device.getString("uuid"), uuid});
                                Cursor cGroupDevices = mHelper.query("devices_groups", new String[]{}, groupDeviceBuilder.getSelection(), groupDeviceBuilder.getSelectionArgs(), null, true);
                                if (cGroupDevices.moveToFirst()) {
                                    relation.add(device);
                                } else {
                                    relation.remove(device);
                                }
                                cGroupDevices.close();
                            }

                            parseGroup.put("owner", parseUser);
                            // Save the remote group to the remote database
                            try {
                                parseGroup.save();
                                // Update dirty and updatedAt values in local groups table
                                ContentValues values = new ContentValues();
                                values.put("address", address);
                                values.put("updated_at", parseGroup.getUpdatedAt().getTime());
                                values.put("dirty", false);
                                values.put("deleted", false);
                                SelectionBuilder groupBuilder = new SelectionBuilder();
                                groupBuilder.where("uuid LIKE ?", new String[]{uuid});
                                mHelper.update("groups", values, groupBuilder.getSelection(), groupBuilder.getSelectionArgs(), true);
                            } catch (ParseException e) {
                                Log.e(getClass().getName(), "Parse exception when updating the group " + displayName + " : " + e.getMessage() + " e.getCode() = " + e.getCode());
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        c.close();
    }

    /**
     * Sends the local BLE mesh name, password and LTK as client_id, access_token and refresh_token
     * of a "mesh" Credential. Nothing is sent unless all three are present locally.
     */
    private void onUploadCredentials(List<ParseObject> parseCredentials, ParseUser parseUser) {
        Map<String, String> bleMeshCredentialsMap = MeshCredentialsUtils.getBLEMeshCredentialsFromLocalPreferences(mContext);
        String meshName = bleMeshCredentialsMap.get("MESH_NAME");
        String meshPassword = bleMeshCredentialsMap.get("MESH_PASSWORD");
        String meshLTK = bleMeshCredentialsMap.get("MESH_LTK");
        ParseObject parseCredential;

        // If the app has no credentials for mesh lights
        if (meshName == null || meshPassword == null || meshLTK == null)
            return;

        parseCredential = null;
        // The first remote object with service "mesh" is reused. If there is none, a new
        // Credential object is created.
        for (ParseObject object : parseCredentials) {
            if ("mesh".equals(object.getString("service"))) {
                parseCredential = object;
                break;
            }
        }

        if (parseCredential == null) {
            // Create a new ParseObject for mesh credentials
            parseCredential = new ParseObject(CLASS_CREDENTIAL);
        }

        String clientID = parseCredential.getString("client_id");
        String accessToken = parseCredential.getString("access_token");
        String refreshToken = parseCredential.getString("refresh_token");
        // The object is saved only when a stored field is missing or differs from the local value.
        // Example: an identical name, password and LTK send nothing and leave credentialsUploaded
        // false, so the comparison runs again on the next sync.
        if (clientID == null || accessToken == null || refreshToken == null
                || !meshName.equals(clientID) || !meshPassword.equals(accessToken) || !meshLTK.equals(refreshToken)) {

            parseCredential.put("service", "mesh");
            parseCredential.put("client_id", meshName);
            parseCredential.put("access_token", meshPassword);
            parseCredential.put("refresh_token", meshLTK);
            // expires is fixed at 0 for mesh credentials.
            parseCredential.put("expires", 0);
            parseCredential.put("owner", parseUser);

            // Save mesh credentials to the remote database
            try {
                parseCredential.save();
                credentialsUploaded = true;
            } catch (ParseException e) {
                Log.e(getClass().getName(), "onUploadCredentials() ERROR = " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Uploads preferences. The first remote preference stands in for the whole class, and the
     * settings rows are addressed without a selection.
     */
    public void onUploadPreferences(List<ParseObject> parsePreferences, ParseUser parseUser) {
        // Iterate through local preferences that are new, edited or deleted
        String[] favoritesProjection = {"newsletter_opt_in", "updated_at", "dirty", "deleted"};
        SelectionBuilder rowBuilder = new SelectionBuilder();
        rowBuilder.where("updated_at == 0 OR dirty != 0 OR deleted != 0", new String[]{});
        Cursor c = mHelper.query("settings", favoritesProjection, rowBuilder.getSelection(), rowBuilder.getSelectionArgs(), null, true);

        // An empty remote list gives null, so a never-uploaded row creates a new object. Once it
        // is saved, later rows see it as non-null and do not create another one.
        ParseObject parsePreference = parsePreferences.isEmpty() ? null : parsePreferences.get(0);

        while (c.moveToNext()) {
            boolean newsletterOptIn = c.getInt(c.getColumnIndex("newsletter_opt_in")) != 0;
            long updatedAt = c.getLong(c.getColumnIndex("updated_at"));
            boolean dirty = c.getInt(c.getColumnIndex("dirty")) != 0;
            boolean deleted = c.getInt(c.getColumnIndex("deleted")) != 0;

            // If the preference has never been uploaded before
            if (updatedAt == 0) {
                // If the preference is not found in the preferences we downloaded from parse
                if (parsePreference == null) {
                    // Create a new ParseObject for this local preference
                    parsePreference = new ParseObject(CLASS_PREFERENCES);
                    parsePreference.put("newsletter_opt_in", newsletterOptIn);
                    parsePreference.put("owner", parseUser);

                    // Save the preference to the remote database
                    try {
                        parsePreference.save();
                        // Add the new preference to our list of remote preferences
                        parsePreferences.add(parsePreference);
                        // Update local preference with updatedAt, dirty and deleted columns
                        ContentValues values = new ContentValues();
                        values.put("updated_at", parsePreference.getUpdatedAt().getTime());
                        values.put("dirty", false);
                        values.put("deleted", false);
                        SelectionBuilder preferenceBuilder = new SelectionBuilder();
                        // With no where clause, every settings row receives the new updated_at and
                        // cleared flags.
                        mHelper.update("settings", values, preferenceBuilder.getSelection(), preferenceBuilder.getSelectionArgs(), true);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }

            // If the preference has already been uploaded before
            else {
                // If the preference is found in the preferences we downloaded from parse
                if (parsePreference != null) {
                    // If the local preference has the same updatedAt as its corresponding remote preference
                    if (parsePreference.getUpdatedAt().getTime() == updatedAt) {
                        // If the preference has been set as deleted in our local database
                        if (deleted) {
                            try {
                                // Delete the remote preference from the remote database
                                parsePreference.delete();
                                // Delete our local preference from our local database
                                SelectionBuilder preferenceBuilder = new SelectionBuilder();
                                mHelper.delete("settings", preferenceBuilder.getSelection(), preferenceBuilder.getSelectionArgs(), true);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                        // If the preference has been edited in our local database
                        else if (dirty) {
                            // Override the corresponding remote preference with our local preference
                            parsePreference.put("newsletter_opt_in", newsletterOptIn);
                            parsePreference.put("owner", parseUser);
                            // Save the remote preference to the remote database
                            try {
                                parsePreference.save();
                                // Update dirty and updatedAt values in local preferences table
                                ContentValues values = new ContentValues();
                                values.put("updated_at", parsePreference.getUpdatedAt().getTime());
                                values.put("dirty", false);
                                values.put("deleted", false);
                                SelectionBuilder preferenceBuilder = new SelectionBuilder();
                                mHelper.update("settings", values, preferenceBuilder.getSelection(), preferenceBuilder.getSelectionArgs(), true);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

        }

        c.close();
    }

    /**
     * Uploads favorites with the same scheme as rooms. The packed colour is split back into hue,
     * saturation and value, and one brightness is chosen according to the mode.
     */
    public void onUploadFavorites(List<ParseObject> parseFavorites, ParseUser parseUser) {
        // Iterate through local favorites that are new, edited or deleted
        String[] favoritesProjection = {"uuid", "name", "lightMode", "color", "colorBrightness", "whiteTemperature", "whiteBrightness", "updated_at", "dirty", "deleted"};
        SelectionBuilder rowBuilder = new SelectionBuilder();
        rowBuilder.where("updated_at == 0 OR dirty != 0 OR deleted != 0", new String[]{});
        Cursor c = mHelper.query("favorites", favoritesProjection, rowBuilder.getSelection(), rowBuilder.getSelectionArgs(), null, true);
        while (c.moveToNext()) {
            String uuid = c.getString(c.getColumnIndex("uuid"));
            String name = c.getString(c.getColumnIndex("name"));
            int lightMode = c.getInt(c.getColumnIndex("lightMode"));
            int color = c.getInt(c.getColumnIndex("color"));
            int colorBrightness = c.getInt(c.getColumnIndex("colorBrightness"));
            int whiteTemperature = c.getInt(c.getColumnIndex("whiteTemperature"));
            int whiteBrightness = c.getInt(c.getColumnIndex("whiteBrightness"));
            long updatedAt = c.getLong(c.getColumnIndex("updated_at"));
            boolean dirty = c.getInt(c.getColumnIndex("dirty")) != 0;
            boolean deleted = c.getInt(c.getColumnIndex("deleted")) != 0;

            // If the favorite has never been uploaded before
            if (updatedAt == 0) {
                // If the favorite is not found in the favorites we downloaded from parse
                ParseObject parseFavorite = findParseObject(parseFavorites, uuid);
                if (parseFavorite == null) {
                    // Create a new ParseObject for this local favorite
                    parseFavorite = new ParseObject(CLASS_LIGHTING_FAVORITE);
                    parseFavorite.put("uuid", uuid);
                    parseFavorite.put("name", name);
                    parseFavorite.put("mode", lightMode);
                    float[] hsv = new float[3];
                    // Example: 0xFF00FF00 yields hue 120, saturation 1 and value 1. Alpha is not
                    // uploaded.
                    Color.colorToHSV(color, hsv);
                    parseFavorite.put("hue", hsv[0]);
                    parseFavorite.put("saturation", hsv[1]);
                    parseFavorite.put("value", hsv[2]);
                    parseFavorite.put("temperature", whiteTemperature);
                    // Mode 0 uses the white brightness
                    parseFavorite.put("brightness", lightMode == 0 ? whiteBrightness : colorBrightness);
                    parseFavorite.put("owner", parseUser);

                    // Save the favorite to the remote database
                    try {
                        parseFavorite.save();
                        // Add the new favorite to our list of remote favorites
                        parseFavorites.add(parseFavorite);
                        // Update local favorite with updatedAt, dirty and deleted columns
                        ContentValues values = new ContentValues();
                        values.put("updated_at", parseFavorite.getUpdatedAt().getTime());
                        values.put("dirty", false);
                        values.put("deleted", false);
                        SelectionBuilder favoriteBuilder = new SelectionBuilder();
                        favoriteBuilder.where("uuid LIKE ?", new String[]{uuid});
                        mHelper.update("favorites", values, favoriteBuilder.getSelection(), favoriteBuilder.getSelectionArgs(), true);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }

            // If the favorite has already been uploaded before
            else {
                // If the favorite is found in the favorites we downloaded from parse
                ParseObject parseFavorite = findParseObject(parseFavorites, uuid);
                if (parseFavorite != null) {
                    // If the local favorite has the same updatedAt as its corresponding remote favorite
                    if (parseFavorite.getUpdatedAt().getTime() == updatedAt) {
                        // If the favorite has been set as deleted in our local database
                        if (deleted) {
                            try {
                                // Delete the remote favorite from the remote database
                                parseFavorite.delete();
                                // Delete our local favorite from our local database
                                SelectionBuilder favoriteBuilder = new SelectionBuilder();
                                favoriteBuilder.where("uuid LIKE ?", new String[]{uuid});
                                mHelper.delete("favorites", favoriteBuilder.getSelection(), favoriteBuilder.getSelectionArgs(), true);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                        // If the favorite has been edited in our local database
                        else if (dirty) {
                            // Override the corresponding remote favorite with our local favorite
                            parseFavorite.put("uuid", uuid);
                            parseFavorite.put("name", name);
                            parseFavorite.put("mode", lightMode);
                            float[] hsv = new float[3];
                            Color.colorToHSV(color, hsv);
                            parseFavorite.put("hue", hsv[0]);
                            parseFavorite.put("saturation", hsv[1]);
                            parseFavorite.put("value", hsv[2]);
                            parseFavorite.put("temperature", whiteTemperature);
                            // Mode 0 uses the white brightness
                            parseFavorite.put("brightness", lightMode == 0 ? whiteBrightness : colorBrightness);
                            parseFavorite.put("owner", parseUser);
                            // Save the remote favorite to the remote database
                            try {
                                parseFavorite.save();
                                // Update dirty and updatedAt values in local favorites table
                                ContentValues values = new ContentValues();
                                values.put("updated_at", parseFavorite.getUpdatedAt().getTime());
                                values.put("dirty", false);
                                values.put("deleted", false);
                                SelectionBuilder favoriteBuilder = new SelectionBuilder();
                                favoriteBuilder.where("uuid LIKE ?", new String[]{uuid});
                                mHelper.update("favorites", values, favoriteBuilder.getSelection(), favoriteBuilder.getSelectionArgs(), true);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

        }

        c.close();
    }

    /**
     * Scans the list in order and returns the first object whose uuid is String.equals to the
     * given one. This comparison is case-sensitive, unlike the local LIKE match. A null uuid, or
     * no match, gives null.
     */
    protected ParseObject findParseObject(List<ParseObject> parseObjects, String uuid) {
        if (uuid == null)
            return null;

        for (ParseObject parseObject : parseObjects) {
            if (uuid.equals(parseObject.getString("uuid")))
                return parseObject;
        }

        return null;
    }

    /**
     * Upload helper. The key is removed first, so a null URI, a failed read or a failed save
     * leaves the field unset. Otherwise the whole content is read into memory in 1024-byte chunks,
     * saved with a blocking call as a ParseFile named after the URI's last path segment, and only
     * then attached.
     */
    protected void put(ParseObject parseObject, String key, String fileUri) {
        parseObject.remove(key);
        if (fileUri != null) {
            Uri uri = Uri.parse(fileUri);
            try {
                InputStream inputStream = getContext().getContentResolver().openInputStream(uri);
                if (inputStream != null) {
                    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
                    int bufferSize = 1024;
                    byte[] buffer = new byte[bufferSize];
                    int len;
                    // read returns -1 at end of stream, which ends the loop. The buffer is never
                    // empty, so a read of 0 does not occur.
                    while ((len = inputStream.read(buffer)) > 0) {
                        byteBuffer.write(buffer, 0, len);
                    }
                    inputStream.close();
                    byte[] data = byteBuffer.toByteArray();
                    byteBuffer.close();
                    ParseFile parseFile = new ParseFile(uri.getLastPathSegment(), data);
                    try {
                        parseFile.save();
                        parseObject.put(key, parseFile);
                    } catch (ParseException e1) {
                        e1.printStackTrace();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Download helper and counterpart of the upload put. The column is set to null first, so a
     * missing file or any failure leaves it null. Otherwise the bytes are fetched with a blocking
     * getData and written to an app-private file with the ParseFile's name, overwriting any file
     * of that name.
     */
    protected void put(ContentValues contentValues, String key, ParseFile parseFile) {
        contentValues.putNull(key);
        if (parseFile != null) {
            try {
                byte[] data = parseFile.getData();
                try {
                    OutputStream outputStream = getContext().openFileOutput(parseFile.getName(), Context.MODE_PRIVATE);
                    try {
                        outputStream.write(data);
                    } finally {
                        outputStream.close();
                    }
                    // getFileStreamPath resolves the same path that openFileOutput wrote. The
                    // stored file URI therefore points at the saved copy, which put(ParseObject,
                    // …) can read back through the content resolver on the next upload.
                    Uri uri = Uri.fromFile(getContext().getFileStreamPath(parseFile.getName()));
                    contentValues.put(key, uri.toString());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (ParseException e1) {
                e1.printStackTrace();
            }
        }
    }
}
