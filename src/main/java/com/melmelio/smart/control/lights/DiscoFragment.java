/*
 * Drives lights from the microphone's sound level and hosts a music-library list. The enable
 * button goes through a microphone permission check to toggleDiscoMode. That starts a timer that
 * sends a disco-mode heartbeat to every controller every 30 seconds, and a RecordingThread that
 * reports audio levels to updateAudioData. updateAudioData filters out quiet input, throttles
 * writes and turns each level into a hue or a brightness for every light. isDiscoModeEnabled and
 * the DeviceManager running flag are kept in step by the start and stop paths, and stopDiscoMode
 * runs when the view is destroyed. Media-store loaders feed MusicCursorAdapter, which matches each
 * song's album id to its cover art.
 */
package com.melmelio.smart.control.lights;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.lights.audio.AudioListener;
import com.melmelio.smart.control.lights.audio.RecordingThread;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class DiscoFragment extends DeviceControlFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
        AudioListener {

    public static final int LAYOUT_ID = R.layout.fragment_disco;
    private static final int MEDIA_STORE_AUDIO_MEDIA = 0;
    private static final int MEDIA_STORE_AUDIO_ALBUMS = 1;
    private static final int REQUEST_PERMISSION_AUDIO = 1;
    private Button browseMusicBtn;
    private ImageView enableDiscoModeButton;
    private CheckedTextView mBrightnessModeCheckBox;
    private CheckedTextView mColorModeCheckBox;
    private MediaPlayer mMediaPlayer;
    private boolean mPlaying;
    private RecordingThread mRecordingThread;
    private MusicCursorAdapter mAdapter;
    private Timer heartbeatTimer;
    /**
     * Used in seconds: it is both the heartbeat period (30 * 1000 ms) and the value written with
     * set_disco_mode on each beat.
     */
    private int HEARTBEAT_FREQUENCY = 30;
    private boolean isDiscoModeEnabled = false;
    private SeekBar noiseFilterSeekBar;
    private LinearLayout disabledLayout;
    private LinearLayout mainLayout;
    /**
     * Audio levels below this negative threshold are ignored in updateAudioData. The seekbar moves
     * it between -30 and -70.
     */
    private int currentMinNoiseFilterLevel = DEFAULT_MIN_DB_LEVEL;
    public static int DEFAULT_MIN_DB_LEVEL = -45;
    /**
     * Filled once in onCreateView from the activity's controllers. Color and brightness writes go
     * only to these lights, while the heartbeat goes to every controller from getControllers.
     */
    ArrayList<DeviceController> lightOnlyControllers;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mAdapter = new MusicCursorAdapter();
        View root = inflater.inflate(LAYOUT_ID, container, false);
        disabledLayout = (LinearLayout) root.findViewById(R.id.disabled_layout);
        mainLayout = (LinearLayout) root.findViewById(R.id.main_layout);

        enableDiscoModeButton = (ImageView) root.findViewById(R.id.enable_microphone_button);
        mBrightnessModeCheckBox = (CheckedTextView) root.findViewById(R.id.brightness_mode);
        mColorModeCheckBox = (CheckedTextView) root.findViewById(R.id.color_mode);
        browseMusicBtn = (Button) root.findViewById(R.id.browse_music_btn);
        browseMusicBtn.setOnClickListener(this);
        // Kept as a field so onViewStateRestored, the checkbox clicks and updateAudioData all work
        // on the same list.
        lightOnlyControllers = new ArrayList<DeviceController>();
        //we only show this mode for the lights:
        for (DeviceController controller : mActivity.getControllers()) {
            if (controller.getDevice().isLight()) {
                lightOnlyControllers.add(controller);
            }
        }
        noiseFilterSeekBar = (SeekBar) root.findViewById(R.id.noise_filer_seekbar);
        noiseFilterSeekBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.awox_green), PorterDuff.Mode.SRC_ATOP);
        // Progress 0..40 maps to a threshold of -30..-70 through level = -(30 + progress).
        noiseFilterSeekBar.setMax(40);

        // Starts the seekbar at the current threshold. With the default of -45, progress is 45 -
        // 30 = 15.
        noiseFilterSeekBar.setProgress(Math.abs(currentMinNoiseFilterLevel) - 30);
        noiseFilterSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The threshold is only updated when the drag ends, not on every intermediate
                // progress change.
                int noiseFilterProgress = 30 + seekBar.getProgress();
                currentMinNoiseFilterLevel = noiseFilterProgress * -1;
            }
        });
        // When the activity asks to hide disco mode, the controls are swapped for the disabled
        // layout. The views are still wired up as usual.
        if (mActivity.isHideDiscoMode()) {
            mainLayout.setVisibility(View.GONE);
            disabledLayout.setVisibility(View.VISIBLE);
        } else {
            mainLayout.setVisibility(View.VISIBLE);
            disabledLayout.setVisibility(View.GONE);
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the timer and the recording thread and writes set_disco_mode 0, so the lights
        // don't stay in disco mode once the screen is gone.
        stopDiscoMode();

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Click listeners for these three views are set here, while the browse button's listener
        // is set in onCreateView.
        enableDiscoModeButton.setOnClickListener(this);
        mBrightnessModeCheckBox.setOnClickListener(this);
        mColorModeCheckBox.setOnClickListener(this);
        // Color mode is offered if any one light lists a "color" property. Otherwise brightness
        // mode is forced and both checkboxes are hidden.
        boolean atLeastOneLightSupportsColor = false;
        for (DeviceController controller : lightOnlyControllers) {
            if (controller.getDevice().getProperties().contains("color")) {
                atLeastOneLightSupportsColor = true;
            }
        }
        if (atLeastOneLightSupportsColor) {
            mColorModeCheckBox.setChecked(true);
            mBrightnessModeCheckBox.setChecked(false);
            mColorModeCheckBox.setEnabled(true);
        } else {
            mBrightnessModeCheckBox.setChecked(true);
            mColorModeCheckBox.setChecked(false);
            mColorModeCheckBox.setEnabled(false);

            mColorModeCheckBox.setVisibility(View.GONE);
            mBrightnessModeCheckBox.setVisibility(View.GONE);
        }

        // A page made after the link came up reads the device now, as PaletteFragment does.
        for (DeviceController controller : getControllers()) {
            if (controller.isConnected()) {
                onConnected(controller);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The playing state is sampled before pausing. The player is left running while disco mode
        // is active.
        mPlaying = isPlaying();
        if (!isDiscoModeEnabled && mPlaying) {
            pause();
        }
    }


    @Override
    public void onConnected(DeviceController controller) {
        super.onConnected(controller);
        // Caches the device's light_mode value, which setBrightness later uses to choose between
        // white and color brightness.
        controller.read("light_mode");

    }

    @Override
    public void onMtuChanged(int mtu, int status) {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.browse_music_btn) {
            try {
                Intent intent = new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER);
                // NEW_TASK launches the music player as a separate task rather than on top of this
                // one.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (ActivityNotFoundException anf) {
                Log.e(getClass().getName(), "No activity found to play music");
                new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.no_music_player_found))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.e(getClass().getName(), "No activity found to play music displayed");
                            }
                        })
                        .show();

            }
        } else if (v == enableDiscoModeButton) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    // The running flag is raised before the system permission dialog appears.
                    // onRequestPermissionsResult lowers it again if the grant doesn't come back.
                    DeviceManager.getInstance().setDiscoModeRunning(true);

                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION_AUDIO);
                } else {
                    // On versions before M the permission is granted at install, so the mode
                    // toggles directly.
                    toggleDiscoMode();
                }
            } else {
                toggleDiscoMode();
            }

        } else if (v == mBrightnessModeCheckBox) {
            // Brightness mode has no write of its own here. updateAudioData reads the checkbox
            // state on every sample.
            mBrightnessModeCheckBox.setChecked(true);
            mColorModeCheckBox.setChecked(false);


        } else if (v == mColorModeCheckBox) {
            mColorModeCheckBox.setChecked(true);
            mBrightnessModeCheckBox.setChecked(false);
            // Color-mode samples write only a hue, so each light is first set to 100% brightness
            // to show the colors at full strength.
            for (DeviceController controller : lightOnlyControllers) {
                setBrightness(controller, 100);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode != REQUEST_PERMISSION_AUDIO) {
            return;
        }
        // A new int[1] holds {0}, which equals PERMISSION_GRANTED. The match holds only for
        // exactly one result that was granted; an empty result from a cancelled request fails it
        // without showing the dialog.
        int[] grantedResults = new int[1];
        if (!Arrays.equals(grantResults, grantedResults)) {
            // Without a grant, the flag raised before the request goes back to the real mode state.
            DeviceManager.getInstance().setDiscoModeRunning(isDiscoModeEnabled);
        }
        if (Arrays.equals(grantResults, grantedResults)) {

            toggleDiscoMode();
        } else if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            // Permission denied: offer to open the application settings page
            new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.pop_up_disco_open_app_settings))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            openSettings();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .setCancelable(false)
                    .show();
        }
    }

    private void openSettings() {
        // Opens this app's details page in system settings so the user can grant the microphone
        // permission by hand.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 101);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onCompletion(mp);
        // Returning true marks the error as handled, so the player won't call onCompletion itself;
        // it is called here instead to stop playback.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stop();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Loader id 0 returns music tracks sorted by title, id 1 returns album ids with cover-art
        // paths, and any other id gets null.
        if (id == MEDIA_STORE_AUDIO_MEDIA) {

            // select files from media storage
            Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

            String projection[] = new String[]{
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ARTIST_ID,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.DATA
            };

            // where clause
            String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";

            // sort order (can be null)
            String sortOrder = MediaStore.Audio.Media.TITLE + " ASC";

            // the id parameter tells the loader which uri is performing the request
            // once complete it'll inform our loader callbacks (this)
            return new CursorLoader(getActivity(), contentUri, projection, selection, null, sortOrder);

        } else if (id == MEDIA_STORE_AUDIO_ALBUMS) {

            Uri contentUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;

            String projection[] = new String[]{
                    MediaStore.Audio.Albums._ID,
                    MediaStore.Audio.Albums.ALBUM,
                    MediaStore.Audio.Albums.ALBUM_ART
            };

            return new CursorLoader(getActivity(), contentUri, projection, null, null, null);
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // Tracks replace the adapter's main cursor, while albums go to its separate lookup cursor,
        // which changeAlbums closes when it is replaced.
        if (loader.getId() == MEDIA_STORE_AUDIO_MEDIA) {
            mAdapter.swapCursor(data);
        } else if (loader.getId() == MEDIA_STORE_AUDIO_ALBUMS) {
            mAdapter.changeAlbums(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        if (loader.getId() == MEDIA_STORE_AUDIO_MEDIA) {
            mAdapter.swapCursor(null);
        } else if (loader.getId() == MEDIA_STORE_AUDIO_ALBUMS) {
            mAdapter.changeAlbums(null);
        }
    }

    private void startDiscoMode() {
        // The heartbeat starts first, so set_disco_mode is written at once, before any
        // audio-driven writes.
        startHeartbeatTimer();
        startRecordingThead();
    }

    private void stopDiscoMode() {
        isDiscoModeEnabled = false;
        DeviceManager.getInstance().setDiscoModeRunning(false);
        enableDiscoModeButton.setImageResource(R.drawable.ic_icons8_mute_unmute);
        stopHeartbeatTimer();
        stopRecordingThead();
    }

    private void startRecordingThead() {
        // Any running thread is stopped first, so at most one recording thread feeds this
        // fragment.
        stopRecordingThead();
        mRecordingThread = new RecordingThread(this);
        mRecordingThread.start();
    }

    private void stopRecordingThead() {
        if (mRecordingThread != null) {
            mRecordingThread.stopRunning();
            // Detaching the listener keeps a thread that is still winding down from calling
            // updateAudioData again.
            mRecordingThread.setAudioListener(null);
            mRecordingThread = null;
        }
    }

    private void startHeartbeatTimer() {
        TimerTask heartbeatTimerTask = new TimerTask() {
            @Override
            public void run() {
                for (DeviceController controller : getControllers()) {
                    controller.write("set_disco_mode", HEARTBEAT_FREQUENCY);
                }
            }
        };
        heartbeatTimer = new Timer();
        // The first beat is immediate (delay 0), then repeats every 30 000 ms. Each beat re-sends
        // 30 to every controller.
        heartbeatTimer.schedule(heartbeatTimerTask, 0, HEARTBEAT_FREQUENCY * 1000);
    }

    private void stopHeartbeatTimer() {
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
        }
        // Writing 0 turns disco mode off on every controller, even when no timer was running.
        for (DeviceController controller : getControllers()) {
            controller.write("set_disco_mode", 0);
        }
    }

    private void toggleDiscoMode() {
        // Turning off goes through stopDiscoMode, which also resets the icon and the flag. Turning
        // on sets the flag, the microphone icon, starts the timer and thread, and logs an
        // analytics event.
        if (isDiscoModeEnabled) {
            isDiscoModeEnabled = false;
            enableDiscoModeButton.setImageResource(R.drawable.ic_icons8_mute_unmute);
            DeviceManager.getInstance().setDiscoModeRunning(false);
            stopDiscoMode();

        } else {
            isDiscoModeEnabled = true;
            enableDiscoModeButton.setImageResource(R.drawable.ic_icons8_microphone);
            DeviceManager.getInstance().setDiscoModeRunning(true);
            startDiscoMode();
            Bundle disco = new Bundle();
            mActivity.logFirebaseEventWithModelNameParam("DiscoMode", disco);
        }
    }

    /** MEDIA PLAYER HELPERS **/

    private void pause() {
        // Each player helper checks for null and catches IllegalStateException, so a call in the
        // wrong player state only logs.
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.pause();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    private void stop() {
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isPlaying() {
        if (mMediaPlayer != null) {
            try {
                return mMediaPlayer.isPlaying();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /*** AWoX LED mode management ***/

    float[] hsv = new float[3];
    long lastWriteTimestamp = 0;

    /**
     * The level is mapped linearly onto 0..1 between minDb and maxDb. For example, with minDb -90,
     * maxDb 0 and max -45, brightness is 0.5, which gives 50% in brightness mode or hue 180 in
     * color mode. The hsv array is reused across calls.
     */
    @Override
    public void updateAudioData(short[] buffer, double max, double minDb, double maxDb) {

        // The noise gate comes before the throttle, so ignored quiet samples don't reset the 200
        // ms window.
        if (max < currentMinNoiseFilterLevel) {
            return;
        }


        double d = max - minDb;
        double diff = maxDb - minDb;

        double brightness = d / diff;

        int brightnessPercent = (int) (brightness * 100);

        long timestamp = System.currentTimeMillis();

        // Writes are limited to one round every 200 ms, and lastWriteTimestamp only advances after
        // a round is sent.
        if ((timestamp - lastWriteTimestamp) < 200) {
            return;
        }

        for (DeviceController controller : lightOnlyControllers) {
            if (mColorModeCheckBox.isChecked()) {

                hsv[0] = (float) brightness * 360;
                // Full saturation and value keep the color bright, so only the hue follows the
                // sound.
                hsv[1] = 1;
                hsv[2] = 1;
                final int color = Color.HSVToColor(hsv);

                controller.write("color", color);
                // The button tint is posted to the UI thread because views may only be changed
                // there. The mActivity check skips the post when the fragment has no activity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            enableDiscoModeButton.setColorFilter(color);
                        }
                    });

                }
            } else {
                setBrightness(controller, brightnessPercent);
            }
        }
        lastWriteTimestamp = timestamp;
    }

    /**
     * Picks the brightness property from the cached light_mode value. If that value was never
     * read, it falls back on whichever brightness property the device lists, white first. A
     * light_mode other than 0 or 1 writes nothing.
     */
    private void setBrightness(DeviceController controller, int brightnessPercent) {

        Object[] lightModeValues = controller.getValues("light_mode");
        if (lightModeValues != null) {
            // light mode 0 is white, 1 is color
            if (((Integer) lightModeValues[0]) == 0) {
                controller.write("white_brightness", brightnessPercent);
            } else if (((Integer) lightModeValues[0]) == 1) {
                controller.write("color_brightness", brightnessPercent);
            }
        } else {
            if (controller.getDevice().getProperties().contains("white_brightness")) {
                controller.write("white_brightness", brightnessPercent);

            } else if (controller.getDevice().getProperties().contains("color_brightness")) {

                controller.write("color_brightness", brightnessPercent);
            }

        }
    }


    /**
     * Binds each track's album id to the thumbnail, title to title and artist to artist.
     * setViewImage therefore receives the album id and looks up the cover in the separate albums
     * cursor.
     */
    public class MusicCursorAdapter extends SimpleCursorAdapter {

        private Cursor mAlbums;
        private int mIdColumn;
        private int mAlbumArtColumn;

        MusicCursorAdapter() {
            super(getActivity(), R.layout.list_item_music, null,
                    new String[]{MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST},
                    new int[]{R.id.thumbnail, R.id.title, R.id.artist}, 0);
        }

        void changeAlbums(Cursor cursor) {
            // swapAlbums returns null when the same cursor is passed again, so the cursor still in
            // use is never closed here.
            Cursor old = swapAlbums(cursor);
            if (old != null) {
                old.close();
            }
        }

        Cursor swapAlbums(Cursor cursor) {
            if (cursor == mAlbums) {
                return null;
            }
            Cursor oldCursor = mAlbums;
            mAlbums = cursor;
            if (cursor != null) {
                // Media._ID and Albums._ID are the same "_id" column, so this is the album's id in
                // the albums cursor.
                mIdColumn = mAlbums.getColumnIndex(MediaStore.Audio.Media._ID);
                mAlbumArtColumn = mAlbums.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
            } else {
                // -1 marks the columns as missing while no albums cursor is set. setViewImage then
                // skips the lookup because mAlbums is null.
                mIdColumn = -1;
                mAlbumArtColumn = -1;
            }
            notifyDataSetChanged();
            return oldCursor;
        }


        @Override
        public void setViewImage(ImageView v, String value) {

            if (mAlbums != null) {

                // A linear scan from the first row for each bound item. The first row whose id
                // matches ends the search with break, whether or not art is found.
                mAlbums.moveToFirst();
                while (!mAlbums.isAfterLast()) {

                    if (TextUtils.equals(mAlbums.getString(mIdColumn), value)) {

                        String uri = mAlbums.getString(mAlbumArtColumn);

                        if (uri != null) {

                            File file = new File(uri);

                            if (file.exists()) {

                                Uri albumCover = Uri.fromFile(file);

                                try {
                                    Log.e(this, uri);
                                    // Picasso loads the cover file into the view asynchronously.
                                    // The return skips the placeholder below.
                                    Picasso.with(getContext())
                                            .load(albumCover)
                                            .into(v);
                                    return;

                                } catch (OutOfMemoryError oom) {
                                    oom.printStackTrace();
                                }
                            }
                        }
                        break;
                    }
                    mAlbums.moveToNext();
                }
            }

            // The placeholder is used when there is no albums cursor, no matching album, no art
            // path, a missing file, or an out-of-memory error.
            v.setImageResource(R.drawable.ic_music);
        }
    }
}
