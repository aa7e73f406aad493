/*
 * Runs the blink-confirmation step of a Wi-Fi setup flow. Two image views alternate between a
 * bulb-on and a bulb-off drawable to show a fast and a slow blink, and the user must tick a
 * checkbox before the confirm button becomes usable. The fragment reads the mode and device type
 * from its host WifiDiscoveryActivity and also changes it: root padding, help menu and the
 * access-point flag. onResume starts blinking by posting both runnables on a Handler, and each
 * runnable then reposts itself on its own image view until onPause sets the stop flags and removes
 * callbacks from both places. Confirming calls the host, which shows the credentials step.
 */
package com.melmelio.smart.control.install_connect_wifi;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.melmelio.core.util.StringUtils;
import com.melmelio.smart.control.R;

public class Step3BlinkingFragment  extends Fragment {

    /**
     * Blink periods in milliseconds. The runnables repost with the 500 and 1500 values, so the
     * fast image toggles every 500 ms and the slow one every 1500 ms.
     */
    static final int BLINKING_PATTERN_ACCESS_POINT_ON = 1500;
    static final int BLINKING_PATTERN_ACCESS_POINT_OFF = 1500;
    static final int BLINKING_PATTERN_DISCOVERY_MODE_OFF = 500;
    static final int BLINKING_PATTERN_DISCOVERY_MODE_ON = 500;

    public static int LAYOUT_ID = R.layout.fragment_wifi_step3_blinking;

    /**
     * Set in onCreate by casting getActivity(), which throws ClassCastException under any other
     * host type; the null checks below cover a null activity.
     */
    WifiDiscoveryActivity parentWifiActivity;

    @BindView(R.id.confirm_slow_blinking_checkbox)      public CheckBox confirm_slow_blinking_checkbox;
    @BindView(R.id.confirm_blinking)                    public Button   confirm_blinking;
    @BindView(R.id.step_2_fast_blink_image)             public ImageView step_2_fast_blink_image;
    @BindView(R.id.step_4_slow_blink_image)             public ImageView step_4_slow_blink_image;

    @BindView(R.id.wifi_discovery_blinking_help)             public TextView wifi_discovery_blinking_help;
    @BindView(R.id.see_help)
    public TextView see_help;
    /**
     * Created in onCreate, so it is bound to the looper of the thread running onCreate; only the
     * first run of each blink is posted here.
     */
    private Handler mHandler;
    /**
     * Returned by ButterKnife.bind in onCreateView and released in onDestroyView.
     */
    private Unbinder unbinder;

    /**
     * Drawables the two runnables alternate between; onResume assigns them before it posts the
     * runnables.
     */
    int deviceOffResource;
    int deviceOnResource;
    int blinkingPatternOnDuration;
    int blinkingPatternOffDuration;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        parentWifiActivity = (WifiDiscoveryActivity) getActivity();
        mHandler = new Handler();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(LAYOUT_ID, container, false);

        // Fills every @BindView field and wires both @OnClick methods through the generated
        // _ViewBinding class, so it must run before any view field is used below.
        unbinder = ButterKnife.bind(this, inflatedView);

        // Clears any bottom padding on the host's root layout; onResume adds it back when a
        // snackbar is showing.
        if (parentWifiActivity != null && parentWifiActivity.root_layout != null)
            parentWifiActivity.root_layout.setPadding(0, 0, 0, 0);

        // The help string holds HTML markup, which fromHtml turns into styled text.
        wifi_discovery_blinking_help.setText(StringUtils.fromHtml(getString(R.string.wifi_discovery_blinking_help)));

        // The confirm button is only usable once the checkbox is checked
        confirm_slow_blinking_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    confirm_blinking.setEnabled(true);
                    confirm_blinking.setAlpha(1.0f);
                }
                else {
                    confirm_blinking.setEnabled(false);
                    confirm_blinking.setAlpha(0.5f);
                }
            }
        });
        return inflatedView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // unbind() nulls all view fields and throws IllegalStateException on a second call, so the
        // reference is cleared after the first use.
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume first restores snackbar padding, then sets the drawables, then picks the
        // blink mode, and only then restarts the animation.
        if (parentWifiActivity != null) {
            if (parentWifiActivity.snackbarIsShown()) {
                int bottomPadding = getResources().getDimensionPixelSize(R.dimen.padding_for_snackbar);
                parentWifiActivity.root_layout.setPadding(0, 0, 0, bottomPadding);
            }
            see_help.setVisibility(View.VISIBLE);
            deviceOffResource = R.drawable.connect_step_bulb_off;
            deviceOnResource = R.drawable.connect_step_bulb_on;

            // In access-point mode displayWifiAccessPointReady sets the host flag again and
            // unchecks the box, so the user has to tick it again on every resume in that mode.
            if (parentWifiActivity.isWifiAccessPointMode())
                displayWifiAccessPointReady();
            else {
                blinkingPatternOnDuration = BLINKING_PATTERN_DISCOVERY_MODE_ON;
                blinkingPatternOffDuration = BLINKING_PATTERN_DISCOVERY_MODE_OFF;
            }
        }
        if (parentWifiActivity != null)
            parentWifiActivity.setHelpMenuVisible(false);
        // onPause left both flags true; without this reset each runnable would toggle once and
        // then stop.
        slowBlinkStop = false;
        fastBlinkStop = false;

        // A zero delay still queues the run behind the current message, so the first toggle
        // happens after onResume returns.
        mHandler.postDelayed(slowBlinkRunnable, 0);
        mHandler.postDelayed(fastBlinkRunnable, 0);
    }

    /**
     * Picks the confirm-button label from device type and mode. For a PLUG, SHUTTER_SWITCH or
     * LIGHT_SWITCH device it returns slow red in access-point mode and rapid red otherwise. For
     * any other type it returns slow blue in access-point mode and rapid blue otherwise. Example:
     * a PLUG in access-point mode gives wifi_discovery_confirm_blinking_slow_red. Without a host
     * it returns rapid blue.
     */
    private int getButtonString() {
        int buttonRes = R.string.wifi_discovery_confirm_blinking_rapid_blue;
        if (parentWifiActivity != null) {
            if (parentWifiActivity.getCurrentDeviceType()!=WifiDiscoveryActivity.DEVICE_TYPE.PLUG && parentWifiActivity.getCurrentDeviceType()!=WifiDiscoveryActivity.DEVICE_TYPE.SHUTTER_SWITCH && parentWifiActivity.getCurrentDeviceType()!=WifiDiscoveryActivity.DEVICE_TYPE.LIGHT_SWITCH) {
                if (parentWifiActivity.isWifiAccessPointMode()) {
                    buttonRes = R.string.wifi_discovery_confirm_blinking_slow_blue;
                }
            } else {
                if (parentWifiActivity.isWifiAccessPointMode()) {
                    buttonRes = R.string.wifi_discovery_confirm_blinking_slow_red;
                } else {
                    buttonRes = R.string.wifi_discovery_confirm_blinking_rapid_red;
                }
            }
        }
        return  buttonRes;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The flags stop any run still in progress from reposting itself, and the removals cancel
        // runs already queued on either target.
        slowBlinkStop = true;
        fastBlinkStop = true;
        // The first run of each blink is posted on mHandler and the next ones on its image view.
        mHandler.removeCallbacks(slowBlinkRunnable);
        mHandler.removeCallbacks(fastBlinkRunnable);
        step_2_fast_blink_image.removeCallbacks(fastBlinkRunnable);
        step_4_slow_blink_image.removeCallbacks(slowBlinkRunnable);
        // Removes the snackbar padding that onResume added.
        if (parentWifiActivity != null)
            if (parentWifiActivity.snackbarIsShown())
                parentWifiActivity.root_layout.setPadding(0,0,0,0);
    }

    /**
     * The generated binding calls this on a confirm click; because the button stays disabled until
     * the box is ticked, clicks only get through after confirmation.
     */
    @OnClick(R.id.confirm_blinking)
    void continueDiscovery() {

        if (parentWifiActivity != null)
            parentWifiActivity.displayCredentialsFragment();

    }

    /**
     * Opens the help video for the access-point page or the discovery page, depending on the
     * host's current mode flag.
     */
    @OnClick(R.id.see_help)
    void seeHelp() {
        if (parentWifiActivity != null)
        {
            if (parentWifiActivity.isWifiAccessPointMode()) {
                WifiDiscoveryActivity.showResetHelpVideo(getActivity(), WifiDiscoveryActivity.HelpPage.ACCESS_POINT_MODE);

            }
            else {
                WifiDiscoveryActivity.showResetHelpVideo(getActivity(), WifiDiscoveryActivity.HelpPage.DISCOVERY_MODE);
            }
        }
    }

    /**
     * Tracks which drawable the fast image shows. It is not reset in onResume, so after a pause
     * the blink carries on from its last state.
     */
    boolean fastBlinkIsOnState = false;
    boolean fastBlinkStop = false;
    /**
     * Toggles the fast image and, while fastBlinkStop is false, reposts itself on that view 500 ms
     * later. Starting from off, the image turns on at t=0, off at t=500 and on at t=1000.
     */
    Runnable fastBlinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (fastBlinkIsOnState) {
                step_2_fast_blink_image.setImageResource(deviceOffResource);
                fastBlinkIsOnState = false;
            } else {
                step_2_fast_blink_image.setImageResource(deviceOnResource);
                fastBlinkIsOnState = true;
            }
                if (!fastBlinkStop)
                    step_2_fast_blink_image.postDelayed(this, BLINKING_PATTERN_DISCOVERY_MODE_ON);

        }
    };

    /**
     * Same on/off tracking for the slow image, also kept across pauses.
     */
    boolean slowBlinkisOnState = false;
    boolean slowBlinkStop = false;
    /**
     * Slow counterpart of fastBlinkRunnable, reposting on the slow image view every 1500 ms: on at
     * t=0, off at t=1500, on at t=3000.
     */
    Runnable slowBlinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (slowBlinkisOnState) {
                step_4_slow_blink_image.setImageResource(deviceOffResource);
                slowBlinkisOnState = false;
            } else {
                step_4_slow_blink_image.setImageResource(deviceOnResource);
                slowBlinkisOnState = true;
                }
                if (!slowBlinkStop)
                    step_4_slow_blink_image.postDelayed(this, BLINKING_PATTERN_ACCESS_POINT_OFF);
        }
    };

    /**
     * Switches the screen to access-point mode. It sets the host flag and the 1500 ms durations,
     * makes the help text visible and unticks the checkbox. If the box was ticked, the checkbox
     * listener then disables and dims the confirm button.
     */
    void displayWifiAccessPointReady() {
        if (parentWifiActivity != null) {
            parentWifiActivity.setIsWifiAccessPointMode(true);
            blinkingPatternOnDuration = BLINKING_PATTERN_ACCESS_POINT_ON;
            blinkingPatternOffDuration = BLINKING_PATTERN_ACCESS_POINT_OFF;
        }
        // After these two calls the help text is visible.
        wifi_discovery_blinking_help.setVisibility(View.GONE);
        wifi_discovery_blinking_help.setVisibility(View.VISIBLE);
        confirm_slow_blinking_checkbox.setChecked(false);
    }
}
