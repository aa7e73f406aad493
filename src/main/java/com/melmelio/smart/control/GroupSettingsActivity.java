/*
 * Edits one group or room of devices. The item arrives as an intent extra, and onCreate classifies
 * it by its member devices, lists candidate devices read from the devices table and ticks the
 * current members. The user can rename it, change its cover photo and tick devices; save() writes
 * the result to the database and then queues the affected mesh or zigbee devices in
 * pendingMeshDevicesToSet. setMeshGroupIdOnNextDevice writes mesh groups to the head of that
 * queue, and setMeshGroupListener drops that head once the device reports mesh_groups and calls
 * the next step, so writes run one device at a time. A CountDownTimer started before the first
 * write closes the screen if the queue does not drain in time; an empty queue cancels it and
 * finishes with a success message. delete() uses the same queue for groups, while rooms are only
 * removed from the database.
 */
package com.melmelio.smart.control;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.melmelio.core.DelayedMeshOperationManager;
import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.impl.zigbeeble.ZigbeeMeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.util.GroupUtils;
import com.melmelio.core.util.MeshUtils;
import com.melmelio.core.util.RoomUtils;
import com.melmelio.smart.control.adapters.GroupAdapter;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.util.BitmapUtils;
import com.melmelio.smart.control.util.OtaUtils;
import com.melmelio.smart.control.widget.AutoCompleteEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Serves as the TextWatcher for the name field, the click listener for the cover button and the
 * listener for the change-photo dialog's three choices.
 */
public class GroupSettingsActivity extends ToolbarActivity implements TextWatcher, View.OnClickListener, ChangePhotoDialogFragment.ChangePhotoListener {
    public static final int LAYOUT_ID = R.layout.activity_group_settings;
    /**
     * Request codes that let onActivityResult tell a camera result from a gallery pick.
     */
    private static final int REQUEST_CODE_TAKE_PHOTO = 1;
    private static final int REQUEST_CODE_CHOOSE_PHOTO = 2;
    /**
     * Returned by onRegisterScanner to name the scanner this screen registers.
     */
    private static final String[] SCANNERS = {"BLE_SCANNER"};
    public static final String EXTRA_GROUP_ITEM = "group_item";
    public static final String EXTRA_NEW_ROOM = "new_room";

    /**
     * Static, so one value is shared by every instance of this activity; each onCreate overwrites
     * it with the intent's item, and the photo, text and save paths all change it in place.
     */
    private static GroupItem mGroupItem;
    private boolean mCreateRoom;
    /**
     * Name at start, compared in saveGroupInDatabase to decide whether the room's devices need
     * their room name rewritten.
     */
    private String mInitialDisplayName;

    private TextInputLayout mDisplayName;
    private ImageView mCover;

    private LinearLayout mLinearLayout;

    private GroupAdapter mAdapter;
    private DatabaseHelper mHelper;

    /**
     * Content URI handed to the camera in takeNewPhoto; onActivityResult reads the photo from here
     * rather than from the result intent.
     */
    private Uri mUri;

    /**
     * Created by save() or delete() before the first mesh write; its onFinish tears down direct
     * connections and finishes, and setMeshGroupIdOnNextDevice cancels it once the queue is empty.
     */
    private CountDownTimer mCountDownTimer;

    /**
     * Queue of devices whose mesh group list must be written; only index 0 is worked on, and it
     * leaves the queue when setMeshGroupListener sees the mesh_groups read.
     */
    private List<Device> pendingMeshDevicesToSet;
    /**
     * Controllers for direct connections opened while the matching mesh is not activated, kept so
     * the timer can disconnect them and remove the listener.
     */
    private ZigbeeMeshController zigbeeMeshController;
    private DeviceController bleMeshController;

    /**
     * One of the TYPE_ codes, set in onCreate from the group's members; it drives the device
     * filter, the help text, the cover and whether delete is offered.
     */
    private int mGroupType;
    /**
     * Becomes false once a room has a member device, which hides the delete menu item.
     */
    private boolean mIsEmpty;

    /**
     * Timeouts in milliseconds for the save and delete timers: 20 s when either mesh is activated,
     * otherwise 30 s.
     */
    public static final int TIMEOUT_DURATION_MESH_ACTIVATED = 20000;
    public static final int TIMEOUT_DURATION_MESH_NOT_ACTIVATED = 30000;
    /**
     * Static and reassigned in each onCreate from the current mesh state.
     */
    private static int mTimeout = TIMEOUT_DURATION_MESH_NOT_ACTIVATED;

    /**
     * Group type codes; TYPE_RCU_ZIGBEE's value 4 is also compared as a literal in
     * refreshWithDeviceManager.
     */
    private static final int TYPE_NORMAL = 0;
    private static final int TYPE_RCU = 1;
    private static final int TYPE_SCHNEIDER_DIMMER = 2;
    private static final int TYPE_PIR = 3;
    private static final int TYPE_RCU_ZIGBEE = 4;
    private static final int TYPE_PIR_ZIGBEE = 5;

    private TextView debugDeviceIdTextView;
    private TextView deviceCompatibleHelp;

    /**
     * Cover drawable taken from a member device, or -1 when no member supplies one; read again by
     * restoreDefaultPhoto.
     */
    int defaultImageResource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        entryPointNeeded = true;

        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getSupportActionBar().setTitle("");

        // The item and the create flag come only from the launching intent; the create flag
        // defaults to false.
        mGroupItem = getIntent().getParcelableExtra(EXTRA_GROUP_ITEM);
        mCreateRoom = getIntent().getBooleanExtra(EXTRA_NEW_ROOM, false);

        // Without an item nothing below can run, so a non-fatal exception is reported to
        // Crashlytics and the screen closes before any view is filled.
        if (mGroupItem == null) {
            FirebaseCrashlytics.getInstance().recordException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_GROUP_ITEM_NULL"));
            finish();
            return;
        }

        mInitialDisplayName = mGroupItem.displayName;

        // Shared helper instance; onDestroy closes it.
        mHelper = DatabaseHelper.getInstance(getApplicationContext());

        // A non-zero type is passed as the adapter's second flag, and the rest of the class asks
        // mAdapter.isRoomAdapter() to tell rooms from groups.
        mAdapter = new GroupAdapter(this, mGroupItem.type != 0, true, mGroupItem);

        ImageButton imageButton = findViewById(R.id.cover_button);
        RecyclerView recyclerView = findViewById(android.R.id.list);

        // The header is inflated against the list for layout parameters but not attached;
        // setHeaderView hands it to the adapter further down.
        View header = LayoutInflater.from(this).inflate(R.layout.activity_group_settings_header, recyclerView, false);

        LinearLayout linearLayout = header.findViewById(R.id.devices);
        TextView headerDevices = header.findViewById(R.id.header_devices);
        // The device section is hidden while a new room is being created, and the devices title
        // shows only for rooms.
        linearLayout.setVisibility(mCreateRoom ? View.GONE : View.VISIBLE);
        headerDevices.setVisibility(mAdapter.isRoomAdapter() ? View.VISIBLE : View.GONE);

        mCover = findViewById(R.id.cover);

        mLinearLayout = header.findViewById(R.id.linear_layout);

        LinearLayout help = header.findViewById(R.id.help);

        mDisplayName = header.findViewById(R.id.display_name);

        deviceCompatibleHelp = header.findViewById(R.id.help_compatible_devices);

        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        debugDeviceIdTextView = findViewById(R.id.debug_device_id);

        recyclerView.setAdapter(mAdapter);

        // Defaults before the member scan: a plain group, an empty room and no device cover.
        mGroupType = TYPE_NORMAL;
        mIsEmpty = true;
        defaultImageResource = -1;

        // Picks the timer length once per screen.
        if (DeviceManager.getInstance().isBLEMeshActivated() || DeviceManager.getInstance().isZigbeeMeshActivated())
            mTimeout = TIMEOUT_DURATION_MESH_ACTIVATED;
        else
            mTimeout = TIMEOUT_DURATION_MESH_NOT_ACTIVATED;

        // For groups each member can overwrite the type, and the loop never breaks, so the last
        // matching member wins. For example, an RCU mesh device followed by an SCH-D device leaves
        // TYPE_SCHNEIDER_DIMMER, while defaultImageResource keeps the RCU cover because the dimmer
        // branch does not reset it. For rooms the loop only marks the room as not empty.
        for (DeviceItem deviceItem : mGroupItem.deviceItems) {
            if (!mAdapter.isRoomAdapter()){
                if(OtaUtils.isRCUDevice(deviceItem.device) && deviceItem.device.isMesh()) {
                    mGroupType = TYPE_RCU;
                    defaultImageResource = OtaUtils.getCover(deviceItem.device);
                } else if(OtaUtils.isRCUDevice(deviceItem.device) && deviceItem.device.isZigbeeMesh()) {
                    mGroupType = TYPE_RCU_ZIGBEE;
                    defaultImageResource = OtaUtils.getCover(deviceItem.device);
                    // The help line names the member device through its commercial name.
                    String helpCompatible = getResources().getString(R.string.rcu_zigbee_group, deviceItem.device.getCommercialName());
                    deviceCompatibleHelp.setText(helpCompatible);
                } else if (deviceItem.device.modelName.equals("SCH-D"))
                    mGroupType = TYPE_SCHNEIDER_DIMMER;
                else if (deviceItem.device.isSensor()) {
                    if(deviceItem.device.isMesh()) {
                        mGroupType = TYPE_PIR;
                        defaultImageResource = OtaUtils.getCover(deviceItem.device);
                        String helpCompatible = getResources().getString(R.string.group_settings_mesh_warning, deviceItem.device.getCommercialName());
                        deviceCompatibleHelp.setText(helpCompatible);
                    }  else if(deviceItem.device.isZigbeeMesh()) {
                        mGroupType = TYPE_PIR_ZIGBEE;
                        defaultImageResource = OtaUtils.getCover(deviceItem.device);
                        String helpCompatible = getResources().getString(R.string.group_settings_mesh_warning, deviceItem.device.getCommercialName());
                        deviceCompatibleHelp.setText(helpCompatible);
                    } else {
                        // A sensor on neither network is only logged, and the type stays as it
                        // was.
                        Log.e(getClass().getName(), "onCreate() Sensor not recognized : " + deviceItem.device);
                    }
                }
            }
            else
                mIsEmpty = false;
        }
        // The help block is shown for every type except TYPE_NORMAL.
        help.setVisibility((mGroupType == TYPE_NORMAL) ? View.GONE : View.VISIBLE);

        // Cover priority: the item's saved image URI, then a member device's cover, then the
        // type-based default from getCoverImage.
        if (mGroupItem.image != null) {
            mCover.setImageURI(Uri.parse(mGroupItem.image));
        } else {
            if (defaultImageResource != -1) {
                mCover.setImageResource(defaultImageResource);
            } else {
                mCover.setImageResource(getCoverImage());
            }
        }

        imageButton.setOnClickListener(this);

        ArrayList<DeviceItem> items = new ArrayList<>();

        String[] projection = {"uuid", "friendlyName", "modelName", "displayName", "room", "image", "macAddress", "address"};
        // Reads every stored device; rows are turned into list items only when they pass the
        // filters below.
        Cursor cursor = mHelper.query("devices", projection, null, null, null);

        while (cursor.moveToNext()) {
            Device device = new Device(cursor.getString(cursor.getColumnIndex("uuid"))
            , cursor.getString(cursor.getColumnIndex("friendlyName"))
            , cursor.getString(cursor.getColumnIndex("modelName")));

            // Mesh and zigbee devices get their mesh id from MeshUtils, and a matching group
            // member gets the same id, so later mesh writes use the id of the current stored
            // address.
            if (device.isMeshOrZigbee()) {
                int meshId = MeshUtils.getMeshId(this, cursor.getString(cursor.getColumnIndex("uuid"))
                        , cursor.getString(cursor.getColumnIndex("macAddress"))
                        , cursor.getString(cursor.getColumnIndex("address")));
                device.setMeshId((short)meshId);
                // Matching relies on DeviceItem equality, with a fresh DeviceItem built as the
                // lookup key.
                if (mGroupItem.deviceItems.contains(new DeviceItem(device))) {
                    mGroupItem.deviceItems.get(mGroupItem.deviceItems.indexOf(new DeviceItem(device))).device.setMeshId(device.meshId);
                }
            }

            // In RCU and PIR groups, on either network, RCU devices and sensors are left out; any
            // other group type lets every device reach the next check.
            if ((mGroupType != TYPE_RCU && mGroupType != TYPE_RCU_ZIGBEE && mGroupType != TYPE_PIR && mGroupType != TYPE_PIR_ZIGBEE) ||
                    ((!OtaUtils.isRCUDevice(device) && !device.isSensor()))) {
                // Devices already in the room are always listed
                if (!mAdapter.isRoomAdapter() || !mGroupItem.deviceItems.contains(new DeviceItem(device))) {
                    // Keeps only devices that fit the group: BLE mesh devices for RCU, PIR and
                    // dimmer groups, zigbee mesh devices for the zigbee RCU and PIR groups, and
                    // for plain groups anything that is not a switch, legacy bridge or sensor. A
                    // room keeps TYPE_NORMAL, so every clause is false and only devices already in
                    // the room are listed.
                    if (!(((mGroupType == TYPE_RCU || mGroupType == TYPE_PIR || mGroupType == TYPE_SCHNEIDER_DIMMER) && device.isMesh()) ||
                        (mGroupType == TYPE_RCU_ZIGBEE && device.isZigbeeMesh()) || (mGroupType == TYPE_PIR_ZIGBEE && device.isZigbeeMesh()) || (!mAdapter.isRoomAdapter() && mGroupType == TYPE_NORMAL && !OtaUtils.isSwitch(device) && !OtaUtils.isLegacyBridgeDevice(device) && !device.isSensor()))) {
                        continue;
                    }
                }

                DeviceItem deviceItem = new DeviceItem(device);

                // Display name, room and image come from the same row as the device identity.
                deviceItem.displayName = cursor.getString(cursor.getColumnIndex("displayName"));
                deviceItem.room = cursor.getString(cursor.getColumnIndex("room"));
                deviceItem.image = cursor.getString(cursor.getColumnIndex("image"));

                items.add(deviceItem);
            }
        }

        // Closed once every row has been read; the list keeps only the built items.
        cursor.close();

        mAdapter.setItems(items);

        // Ticks every listed device that is already a member, matched by DeviceItem equality.
        for (DeviceItem deviceItem : mAdapter.getDeviceItems()) {
            boolean checked = mGroupItem.deviceItems.contains(deviceItem);

            mAdapter.setItemChecked(mAdapter.getPosition(deviceItem), checked);
        }

        mAdapter.setHeaderView(header);

        // The name is appended and the cursor moved to its end before the watcher is added, so the
        // initial fill does not run afterTextChanged.
        mDisplayName.getEditText().append(mGroupItem.displayName);
        mDisplayName.getEditText().setSelection(mDisplayName.getEditText().length());
        mDisplayName.getEditText().addTextChangedListener(this);
        mDisplayName.getEditText().setEnabled(true);

        // Room name suggestions are offered only when a new room is being created.
        if (mCreateRoom) {
            ((AutoCompleteEditText) mDisplayName.getEditText()).setSuggestions(getRoomSuggestions());
        }

        ((AutoCompleteEditText) mDisplayName.getEditText()).setTouchEnable(true);

        // Filled by save() or delete(), and worked through by setMeshGroupIdOnNextDevice.
        this.pendingMeshDevicesToSet = new ArrayList<>();

        // Must run after setItems so the listed devices can be swapped for the scanned ones.
        refreshWithDeviceManager();

        // The list is only written to the log.
        List<?> tmpList = GroupUtils.getAllDevicesInGroupItem(mGroupItem);
        Log.w(getClass().getName(), "TMP tmpList = " + tmpList);
    }

    /**
     * Groups get the dimmer cover for TYPE_SCHNEIDER_DIMMER and the generic group cover otherwise;
     * rooms get the cover of the room type enum looked up from mGroupItem.type.
     */
    private int getCoverImage() {
        return !mAdapter.isRoomAdapter() ? (mGroupType == TYPE_SCHNEIDER_DIMMER) ? R.drawable.cover_schneider_dimmer : R.drawable.cover_smart_group :
                RoomUtils.ROOM_TYPE.getRoomTypeEnumByTypeId(mGroupItem.type).getCoverImageResId();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_group_settings);
    }

    @Override
    protected  void  onActivityResult ( int  requestCode , int  resultCode , Intent data ) {
        // A cancelled or unknown result leaves uri null, and nothing changes.
        super .onActivityResult(requestCode, resultCode, data);

        Uri uri =  null;

        if (requestCode == REQUEST_CODE_TAKE_PHOTO &&  resultCode == RESULT_OK) {
            uri = mUri;

            // The new photo file is announced to the media scanner through a broadcast carrying
            // its URI.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

            intent.setData(mUri);
            sendBroadcast(intent);
        } else if (requestCode == REQUEST_CODE_CHOOSE_PHOTO &&  resultCode == RESULT_OK) {
            // For a gallery pick the chosen content URI comes from the result data.
            uri = data.getData();
        }

        if (uri != null) {
            // Compression runs in doInBackground, off the main thread, and the cover is updated in
            // onPostExecute on the main thread.
            new  AsyncTask <Uri, Void, Uri> () {
                @Override
                protected  Uri doInBackground ( Uri ... params ) {
                    Uri uri = BitmapUtils.compress(GroupSettingsActivity. this , params[0]);

                    return  uri;
                }

                @Override
                protected  void  onPostExecute ( Uri uri) {
                    // A null result from BitmapUtils.compress keeps the previous cover and image.
                    if (uri != null ) {
                        mCover.setImageURI(uri);

                        // The new image lives only in memory until save() writes the item to the
                        // database.
                        mGroupItem.image = uri.toString();
                    }
                }
            }.execute(uri);
        }
    }

    @Override
    public  String[] onRegisterScanner() {
        return SCANNERS;
    }

    @Override
    public  void  onResume() {
        super .onResume();

        // The receiver is registered in onResume and unregistered in onPause, so device updates
        // reach the list only while the screen is in front; the filter action is the
        // MainApplication class name.
        LocalBroadcastManager.getInstance( this ).registerReceiver(mReceiverLocal,  new  IntentFilter(MainApplication. class .getName()));
    }

    @Override
    public  void  onPause() {
        super .onPause();

        LocalBroadcastManager.getInstance( this ).unregisterReceiver(mReceiverLocal);
    }

    @Override
    protected  void  onDestroy() {
        super .onDestroy();

        // Guards against onCreate having returned early before the helper and name field were set.
        if (mHelper != null ) {
            mHelper.close();
        }

        if (mDisplayName != null ) {
            mDisplayName.getEditText().removeTextChangedListener( this );
        }
    }

    @Override
    public  boolean onCreateOptionsMenu ( Menu menu) {
        
        getMenuInflater().inflate(R.menu.activity_group_settings, menu);

        // Delete is hidden for every special group type and for rooms that still hold devices.
        if (mGroupType != TYPE_NORMAL || (mAdapter.isRoomAdapter() && !mIsEmpty)) {
            menu.findItem(R.id.menu_delete). setVisible( false );
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public  boolean onOptionsItemSelected( MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_delete) {
            delete();

            return  true ;
        } else if (itemId == R.id.menu_save) {
            save();

            return  true ;
        } else {
            return  super .onOptionsItemSelected(item);
        }
    }

    @Override
    public  void  beforeTextChanged(CharSequence s,  int start,  int count,  int after) {
    }

    @Override
    public  void  onTextChanged(CharSequence s,  int start,  int before,  int count) {
    }

    @Override
    public  void  afterTextChanged(Editable s) {
        // Typing clears any error left by save().
        mDisplayName.setErrorEnabled( false );

        // When creating a room, the type becomes the 1-based position of the first suggestion
        // found in the name, ignoring case. If the third suggestion appears in the name, the type
        // is 3; if none appears, the type keeps its previous value.
        if (mCreateRoom && mDisplayName.getEditText() != null ) {
            int  i =  1 ;

            for (String string : getRoomSuggestions()) {
                if (mDisplayName.getEditText().getText().toString().toLowerCase().matches(
                        ".*"  + string.toLowerCase() + ".*" )) {
                    mGroupItem.type = i;

                    break ;
                }

                i++;
            }

            // A match at position 15 is stored as 14.
            if (mGroupItem.type == 15) {
                mGroupItem.type--;
            }
        }
    }

    // =====================================================================================
    // View.OnClickListener
    // =====================================================================================
    @Override
    public  void  onClick( View v) {
        // The cover button opens the change-photo dialog, whose choices return through the three
        // listener methods below.
        if (v.getId() == R.id.cover_button) {
            askChangePhotoDialog();
        }
    }

    // =====================================================================================
    // ChangePhotoListener
    // =====================================================================================
    @Override
    public  void  takeNewPhoto () {
        Intent intent =  new  Intent( MediaStore.ACTION_IMAGE_CAPTURE);
        File file =  null ;

        try {
            // Creates the target file in the app's pictures directory; on IOException the file
            // stays null and no camera is started.
            file = ChangePhotoDialogFragment.createImageFile(getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (file != null ) {
            // The camera gets a FileProvider URI under the package name plus ".fileprovider", and
            // the same URI is kept in mUri for onActivityResult.
            mUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".fileprovider", file);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);

            // setDoKeepBLEConnexion(true) is set on the device manager before the camera activity
            // takes over.
            DeviceManager.getInstance().setDoKeepBLEConnexion( true );

            startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
        }
    }

    @Override
    public  void  choosePhoto () {
        try {
            // Asks for any openable image; with no app able to handle it the exception is printed
            // and nothing else happens.
            Intent intent =  new  Intent(Intent.ACTION_GET_CONTENT).setType( "image/*" ).addCategory(Intent.CATEGORY_OPENABLE);

            startActivityForResult(Intent.createChooser(intent,  null ), REQUEST_CODE_CHOOSE_PHOTO);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public  void  restoreDefaultPhoto () {
        // Same fallback order as onCreate, minus the stored image, which is cleared so save()
        // writes null.
        if (defaultImageResource != -1) {
            mCover.setImageResource(defaultImageResource);
        } else {
            mCover.setImageResource(getCoverImage());
        }

        mGroupItem.image = null;
    }

    private List<String> getRoomSuggestions() {
        List<String> roomSuggestions =  new  ArrayList<>();

        // The order of this resource array defines the room type numbers assigned in
        // afterTextChanged.
        roomSuggestions.addAll(Arrays.asList(getResources().getStringArray(R.array.room_suggestions)));

        return roomSuggestions;
    }

    private  void  delete() {
        // Nothing is deleted unless the user confirms in the dialog.
        new  AlertDialog.Builder( this )
                .setMessage(mAdapter.isRoomAdapter() ? R.string.dialog_delete_room : R.string.dialog_delete_group)
                .setNegativeButton(android.R.string.cancel,  null )
                .setPositiveButton(R.string.delete,  new  DialogInterface.OnClickListener() {
                    @Override
                    public  void  onClick(DialogInterface dialog, int which) {
                        // Groups need mesh devices updated after the rows are gone; rooms are
                        // removed from the rooms table only.
                        if (!mAdapter.isRoomAdapter()) {
                            //Group case
                            GroupSettingsActivity.this.notify(GroupSettingsActivity.this, "PROGRESS_MESSAGE");

                            // Each mesh or zigbee member gets a delayed operation recorded, and is
                            // queued only if it can be reached: valid when its mesh is activated,
                            // or scanned when it is not. Members matching neither case are left
                            // out of the queue.
                            for (DeviceItem deviceItem : mGroupItem.deviceItems) {
                                if (deviceItem.device.isMeshOrZigbee()) {
                                    DelayedMeshOperationManager.addOperation(getApplicationContext(),deviceItem.device.uuid);

                                    //Device known as valid on the activated BLE mesh
                                    if (!deviceItem.device.isZigbeeMesh() && DeviceManager.getInstance().isBLEMeshActivated() && deviceItem.device.isValid()) {
                                        pendingMeshDevicesToSet.add(DeviceManager.getInstance()
                                                .getDeviceByAddress(deviceItem.device.hardwareAddress));
                                    } else if (!deviceItem.device.isZigbeeMesh() && !DeviceManager.getInstance().isBLEMeshActivated() && deviceItem.device.isScanned()) {
                                            //Device scanned while the BLE mesh is not activated
                                            pendingMeshDevicesToSet.add(DeviceManager.getInstance()
                                                    .getDeviceByAddress(deviceItem.device.hardwareAddress));
                                    }

                                    if (deviceItem.device.isZigbeeMesh() && DeviceManager.getInstance().isZigbeeMeshActivated() && deviceItem.device.isValid()) {
                                        pendingMeshDevicesToSet.add(DeviceManager.getInstance().getDeviceByAddress(deviceItem.device.hardwareAddress));
                                    } else if (deviceItem.device.isZigbeeMesh() && !DeviceManager.getInstance().isZigbeeMeshActivated() && deviceItem.device.isScanned()) {
                                            //Device scanned while the zigbee mesh is not activated
                                            pendingMeshDevicesToSet.add(DeviceManager.getInstance().getDeviceByAddress(deviceItem.device.hardwareAddress));
                                    }
                                }
                            }

                            // Membership rows and the group row are deleted before the first mesh
                            // write starts.
                            SelectionBuilder builder = new SelectionBuilder()
                                    .where("group_uuid LIKE ?", mGroupItem.uuid);
                            mHelper.delete("devices_groups", builder.getSelection(), builder.getSelectionArgs());

                            builder = new SelectionBuilder()
                                    .where("uuid LIKE ?", mGroupItem.uuid);
                            mHelper.delete("groups", builder.getSelection(), builder.getSelectionArgs());

                            // With neither mesh activated, auto connect is turned off during the
                            // writes; the timer or the end of the queue turns it back on.
                            if (!DeviceManager.getInstance().isBLEMeshActivated() && !DeviceManager.getInstance().isZigbeeMeshActivated()) {
                                DeviceManager.getInstance().disableAutoConnect();
                            }

                            // After mTimeout the timer drops any direct connections and finishes,
                            // whether or not every queued device answered.
                            mCountDownTimer = new CountDownTimer(mTimeout, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {}

                                @Override
                                public void onFinish() {
                                    if (!DeviceManager.getInstance().isZigbeeMeshActivated() && zigbeeMeshController != null) {
                                        zigbeeMeshController.disconnect();
                                        zigbeeMeshController.unregisterDeviceListener(setMeshGroupListener);
                                    }

                                    if (!DeviceManager.getInstance().isBLEMeshActivated()) {
                                        if(bleMeshController != null) {
                                            bleMeshController.disconnect();
                                            bleMeshController.unregisterDeviceListener(setMeshGroupListener);
                                        }
                                        DeviceManager.getInstance().enableAutoConnect();
                                    }
                                    finish();
                                }
                            }.start();

                            // With an empty queue this finishes at once with the success message
                            // and cancels the timer.
                            setMeshGroupIdOnNextDevice();
                        } else {
                            //Room case
                            SelectionBuilder builder = new SelectionBuilder()
                                    .where("uuid LIKE ?", mGroupItem.uuid);

                            mHelper.delete("rooms",
                                           builder.getSelection(),
                                           builder.getSelectionArgs());

                            finish();
                        }
                    }
                }).show();
    }

    private  void  save () {
        // The keyboard is hidden and focus moved to the header layout before the name is read.
        View view = getCurrentFocus();

        if (view != null) {
            InputMethodManager input = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            input.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        mLinearLayout.requestFocus();

        String name = mDisplayName.getEditText().getText().toString();

        // An empty name shows a required-name error.
        boolean error = name.isEmpty();

        if (error) {
            mDisplayName.setError(getString(R.string.display_name_required));
        }

        // Room names are checked for uniqueness only when creating or when the name changed, so
        // saving an unchanged room does not clash with itself. If both checks fail, this second
        // message replaces the first.
        if (mAdapter.isRoomAdapter() && (mCreateRoom || !name.equals(mGroupItem.displayName)) && !RoomUtils.isFreeRoomName(this, name)) {
            error = true;
            mDisplayName.setError(getString(R.string.room_already_exists, name));
        }

        // On any error nothing is saved and the screen stays open.
        if (error) return;

        mGroupItem.displayName = mDisplayName.getEditText().getText().toString();
        // Compares each listed device's tick with the current membership and updates
        // mGroupItem.deviceItems in place.
        for (DeviceItem deviceItem : mAdapter.getDeviceItems()) {
            boolean checked = mAdapter.isItemChecked(mAdapter.getPosition(deviceItem));
            if (checked) {
                // Every ticked mesh or zigbee device is queued on each save, including ones that
                // were already members.
                if (deviceItem.device.isMeshOrZigbee()) {
                    DelayedMeshOperationManager.addOperation(getApplicationContext(), deviceItem.device.uuid);

                    // The live device is found by hardware address or UUID; if none is found the
                    // device is logged and not queued, though it still joins the group.
                    Device foundDevice = DeviceManager.getInstance().getDeviceByAddressOrUUID(deviceItem.device.hardwareAddress, deviceItem.device.getUUID());
                    if (foundDevice != null) {
                        pendingMeshDevicesToSet.add(foundDevice);
                    } else {
                        Log.e(getClass().getName(), "save() Adding device into group could not be done : " + deviceItem.device);
                    }
                }

                if (!mGroupItem.deviceItems.contains(deviceItem)) {
                    mGroupItem.deviceItems.add(deviceItem);
                }
            } else if (!checked && mGroupItem.deviceItems.contains(deviceItem)) {
                if (deviceItem.device.isMeshOrZigbee()) {
                    DelayedMeshOperationManager.addOperation(getApplicationContext(), deviceItem.device.uuid);

                    if  ((deviceItem.device.isValid())) {
                        Device foundDevice = DeviceManager.getInstance().getDeviceByAddressOrUUID(deviceItem.device.hardwareAddress, deviceItem.device.getUUID());
                        if (foundDevice != null) {
                            pendingMeshDevicesToSet.add(foundDevice);
                        } else {
                            Log.e(getClass().getName(), "save() Removing device from group could not be done : " + deviceItem.device);
                        }
                    }
                }

                mGroupItem.deviceItems.remove(deviceItem);
            }
        }

        // The database is written before the mesh writes start.
        saveGroupInDatabase();

        // Auto connect is turned off only while neither mesh is activated.
        if (!DeviceManager.getInstance().isBLEMeshActivated() && !DeviceManager.getInstance().isZigbeeMeshActivated()) {
            DeviceManager.getInstance().disableAutoConnect();
        }
        notify(this, "PROGRESS_MESSAGE");

        // Same fallback as in delete(): after mTimeout, direct connections for inactive meshes are
        // closed, auto connect is restored and the screen closes.
        mCountDownTimer = new CountDownTimer(mTimeout, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish() {
                if (!DeviceManager.getInstance().isBLEMeshActivated()) {
                    if (bleMeshController != null) {
                        bleMeshController.disconnect();
                        bleMeshController.unregisterDeviceListener(setMeshGroupListener);
                    }
                    DeviceManager.getInstance().enableAutoConnect();
                }
                if (!DeviceManager.getInstance().isZigbeeMeshActivated()) {
                    if (zigbeeMeshController != null) {
                        zigbeeMeshController.disconnect();
                        zigbeeMeshController.unregisterDeviceListener(setMeshGroupListener);
                    }
                    DeviceManager.getInstance().enableAutoConnect();
                }
                finish();
            }
        }.start();

        // Starts the chain; an empty queue ends the screen at once with the success message.
        setMeshGroupIdOnNextDevice();
    }

    // =====================================================================================
    // TOOLS
    // =====================================================================================
    /**
     * Replaces each listed device by a copy of the matching scanned device,
     * and drops zigbee devices that are not meshable from an RCU zigbee group.
     * */
    private  void  refreshWithDeviceManager() {
        // Scanned devices are the key set of the device manager's device-to-controller map.
        ArrayList<DeviceItem> deviceItems = mAdapter.getDeviceItems();

        Set<Device> devices = DeviceManager.getInstance().getScannedDeviceToControllerMap().keySet();

        Iterator<DeviceItem> iterDeviceItem = deviceItems.iterator();
        while (iterDeviceItem.hasNext()) {
            DeviceItem nextDeviceItem = iterDeviceItem.next();
            for (Device device : devices) {
                if (nextDeviceItem.device.equals(device)) {
                    // The literal 4 is TYPE_RCU_ZIGBEE. Removal goes through the iterator so the
                    // list can change during the loop without a ConcurrentModificationException.
                    if (mGroupType == 4 && device.isZigbeeMesh() && !device.isZigbeeMeshable()) {
                        //A device not compatible with this RCU zigbee group
                        iterDeviceItem.remove();
                    } else {
                        // The list item keeps device.clone() rather than the scanned instance
                        // itself.
                        nextDeviceItem.device = device.clone();
                    }
                    // Only the first scanned device equal to the item is used.
                    break;
                }
            }
        }
        // One redraw after all items are updated.
        mAdapter.notifyDataSetChanged();
    }

    private final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {
        @Override
        public  void  onReceive(Context context, Intent intent) {
            // Each broadcast carries one device under the key "DEVICE".
            Device device = intent.getParcelableExtra("DEVICE");

            if (mAdapter != null ) {
                for (DeviceItem deviceItem : mAdapter.getDeviceItems()) {
                    if (deviceItem.device.equals(device)) {
                        // An item is redrawn only when its scanned state changed, or, with the BLE
                        // mesh activated, its validity changed; other broadcasts leave the list
                        // alone.
                        if ((DeviceManager.getInstance().isBLEMeshActivated() && deviceItem.device.isValid() != device.isValid())
                                || deviceItem.device.isScanned() != device.isScanned()) {
                            deviceItem.device = device.clone();
                            mAdapter.updateItem(deviceItem);
                        }
                        // Only the first equal item is looked at.
                        break;
                    }
                }
            }
        }
    };

    /**
     * Moves the queue forward: it reacts only to a read of the mesh_groups property, which ends
     * the write to the current device.
     */
    private final SimpleDeviceListener setMeshGroupListener = new SimpleDeviceListener()  {
        @Override
        public  void  onRead(DeviceController controller, String property, Object... params) {
            super .onRead(controller, property, params);

            if (property.equals( "mesh_groups" )) {
                // The listener is removed from this controller first, so a later mesh_groups read
                // from the same controller does not advance the queue again.
                controller.unregisterDeviceListener(this);
                if (controller.getDevice().isZigbeeMesh()) {
                    if (DeviceManager.getInstance().isZigbeeMeshActivated()) {
                        // With the mesh activated the head is removed by position; otherwise the
                        // direct connection is closed and the controller's device is removed by
                        // equality.
                        pendingMeshDevicesToSet.remove(pendingMeshDevicesToSet.get(0));
                    } else {
                        controller.disconnect();
                        pendingMeshDevicesToSet.remove(controller.getDevice());
                    }
                } else {
                    if (DeviceManager.getInstance().isBLEMeshActivated()) {
                        pendingMeshDevicesToSet.remove(pendingMeshDevicesToSet.get(0));
                    } else {
                        controller.disconnect();
                        pendingMeshDevicesToSet.remove(controller.getDevice());
                    }
                }
                // Moves on to the next head, or finishes if the queue is now empty.
                setMeshGroupIdOnNextDevice();
            }
        }
    };

    /**
     * Works only on the head of the queue and chooses one of four paths. A zigbee device that is
     * meshable while the zigbee mesh is activated uses the manager's controller. Any other zigbee
     * device gets a controller from getController(device, true) and a direct connection. A BLE
     * device uses getMeshController, either right away when the BLE mesh is activated or over its
     * own connection when it is not.
     */
    private  void  setMeshGroupIdOnNextDevice() {
        if (!pendingMeshDevicesToSet.isEmpty()) {
            Device device =  pendingMeshDevicesToSet.get(0);
            if (device != null)
                if (device.isZigbeeMesh()) {
                    if(device.isZigbeeMeshable() && DeviceManager.getInstance().isZigbeeMeshActivated()) {
                        // Zigbee mesh activated case
                        DeviceController controller = DeviceManager.getInstance().getController(device, false);
                        controller.registerDeviceListener(setMeshGroupListener);

                        // The group list for the device comes from MeshUtils and is written as the
                        // mesh_groups property at the device's mesh id.
                        List<Integer> groups = MeshUtils.getMeshGroups(this, controller.getDevice());
                        ((ZigbeeMeshController)controller).writeInternal(controller.getDevice().meshId,
                                "mesh_groups",
                                groups);
                    } else {
                        zigbeeMeshController = (ZigbeeMeshController)DeviceManager.getInstance().getController(device, true);

                        zigbeeMeshController.registerDeviceListener(setMeshGroupListener);

                        // If the direct connection is already open the write goes out now;
                        // otherwise connect() is called.
                        if (zigbeeMeshController.isConnected()) {
                            List<Integer> groups = MeshUtils.getMeshGroups(this, zigbeeMeshController.getDevice());

                            zigbeeMeshController.writeInternal(zigbeeMeshController.getDevice().meshId,
                                    "mesh_groups",
                                    groups);
                        } else {
                            zigbeeMeshController.connect();
                        }
                    }
                } else {
                    if (DeviceManager.getInstance().isBLEMeshActivated()) {
                        // Bluetooth mesh activated case
                        DeviceController controller = DeviceManager.getInstance().getMeshController(device);
                        if (controller != null) {
                            controller.registerDeviceListener(setMeshGroupListener);

                            List<Integer> groups = MeshUtils.getMeshGroups(this, controller.getDevice());
                            ((TelinkMeshController)controller).writeInternal(controller.getDevice().meshId,
                                                                                "mesh_groups",
                                                                                groups);
                        } else {
                            // The missing controller is logged and reported to Crashlytics as a
                            // non-fatal exception.
                            Log.e(getClass().getName(), "setMeshGroupIdOnNextDevice() controller is null. device = " + device);
                            FirebaseCrashlytics.getInstance().log("setMeshGroupIdOnNextDevice() controller is null. device = "  + device);
                            FirebaseCrashlytics.getInstance().recordException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_NULL_CONTROLLER"));
                        }
                    } else {
                        // Kept in the field so the timer's onFinish can close this connection.
                        bleMeshController = DeviceManager.getInstance().getMeshController(device);
                        if (bleMeshController != null) {
                            bleMeshController.registerDeviceListener(setMeshGroupListener);

                            if (bleMeshController.isConnected()) {

                                List<Integer> groups = MeshUtils.getMeshGroups(this, bleMeshController.getDevice());
                                ((TelinkMeshController)bleMeshController).writeInternal(bleMeshController.getDevice().meshId,
                                                                                        "mesh_groups",
                                                                                        groups);
                            } else {
                                bleMeshController.connect();
                            }
                        } else {
                            Log.e(getClass().getName(), "setMeshGroupIdOnNextDevice() bleMeshController is null. device = " + device);
                            FirebaseCrashlytics.getInstance().log("setMeshGroupIdOnNextDevice() bleMeshController is null. device = " + device);
                            FirebaseCrashlytics.getInstance().recordException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_NULL_BLE_MESH_CONTROLLER"));
                        }
                    }
                }
        }
        else {
            // With the queue empty, auto connect is restored unless the BLE mesh is activated.
            if (!DeviceManager.getInstance().isBLEMeshActivated()) {
                DeviceManager.getInstance().enableAutoConnect();
            }
            Log.i(getClass().getName(), "setMeshGroupIdToDevices() NO MORE DEVICE TO SET => finish activity");
            notify(GroupSettingsActivity.this, "SUCCEED_MESSAGE");
            // The timer is cancelled so its onFinish does not run after this finish.
            mCountDownTimer.cancel();
            finish();
        }
    }

    private  void  saveGroupInDatabase() {
        // The same values object serves both the update and the insert.
        ContentValues contentValues =  new  ContentValues();

        if (!mAdapter.isRoomAdapter()) {
            contentValues.put( "uuid" , mGroupItem.uuid);
            contentValues.put( "displayName" , mGroupItem.displayName);
            contentValues.put( "image" , mGroupItem.image);
            contentValues.put( "address" , mGroupItem.groupMeshId);

            // Group membership is replaced as a whole: every row for this group is deleted and one
            // row per current member is inserted.
            SelectionBuilder builder = new SelectionBuilder()
                    .where( "group_uuid LIKE ?" , mGroupItem.uuid);

            mHelper.delete("devices_groups", builder.getSelection(), builder.getSelectionArgs());

            for (DeviceItem deviceItem : mGroupItem.deviceItems) {
                ContentValues values = new ContentValues();

                values.put( "device_uuid" , deviceItem.device.uuid);
                values.put( "group_uuid" , mGroupItem.uuid);

                mHelper.insert( "devices_groups" , values);
            }

            String selection = "uuid LIKE ?" ;
            String[] selectionArgs = {mGroupItem.uuid};

            // update returns the number of rows changed; 0 means the group is new, so it is
            // inserted.
            if (mHelper.update( "groups" , contentValues, selection, selectionArgs) == 0 ) {
                mHelper.insert( "groups" , contentValues);
            }
        } else {
            // Computed before the room row is written, from the name captured in onCreate.
            boolean hasChanged = !mGroupItem.displayName.equals(mInitialDisplayName);

            contentValues.put( "uuid" , mGroupItem.uuid);
            contentValues.put( "displayName" , mGroupItem.displayName);
            contentValues.put( "image" , mGroupItem.image);
            contentValues.put( "address" , mGroupItem.groupMeshId);
            // Only rooms store a type, the value possibly set in afterTextChanged.
            contentValues.put( "type" , mGroupItem.type);

            String selection = "uuid LIKE ?" ;
            String[] selectionArgs = {mGroupItem.uuid};

            // Same update-or-insert step as for groups, on the rooms table.
            if (mHelper.update( "rooms" , contentValues, selection, selectionArgs) == 0 ) {
                mHelper.insert( "rooms" , contentValues);
            }

            // The devices' room name is rewritten only when the room was renamed.
            if (hasChanged) {
                // Updates the room name of the room's devices after a delay
                new  Handler().postDelayed( new  Runnable() {
                    @Override
                    public  void  run() {
                        SelectionBuilder builder = new SelectionBuilder()
                                .where("roomUuid LIKE ?", mGroupItem.uuid);

                        ContentValues values = new ContentValues();

                        values.put("roomUuid", mGroupItem.uuid);
                        values.put("room", mGroupItem.displayName);

                        // Every device row whose roomUuid is this room gets the new room name.
                        mHelper.update("devices", values, builder.getSelection(), builder.getSelectionArgs());
                    }
                }, 3000 );
            }
        }
    }
}
