/*
 * Runs a paged wizard for adding a bridge device received as a Parcelable extra, moved by
 * Previous/Next buttons instead of swiping. onCreate looks up the device's controller and builds
 * the pages: a press step and, unless EXTRA_PRESS_LINK is present, a success step plus the device
 * row to store. Next on the press step inserts that row into the devices table and advances. Next
 * on the last page, or on a one-page wizard, finishes with RESULT_OK, while cancelling keeps the
 * RESULT_CANCELED set at creation. setupIndicator matches button labels and states to the current
 * page, and fragments toggle the buttons through makeNextBtnEnable and makeCancelBtnEnable.
 */
package com.melmelio.smart.control.gateware;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.model.Device;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SimpleDeviceListener;
import com.melmelio.smart.control.ToolbarActivity;
import com.melmelio.smart.control.bridges.bridgewizard.PressBridgeFragment;
import com.melmelio.smart.control.bridges.bridgewizard.SuccessBridgeAddedFragment;
import com.melmelio.smart.control.util.DeviceUtils;
import com.melmelio.smart.control.widget.CustomViewPager;
import com.melmelio.smart.control.widget.PagerCircleStrip;

import java.util.ArrayList;

public class BridgeWizardActivity extends ToolbarActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    public static final String EXTRA_DEVICE = "device";
    public static final String EXTRA_PRESS_LINK = "press_link";

    private Device mDevice;
    private ContentValues mValues;
    private DeviceController mController;
    private CustomViewPager mPager;
    private PagerCircleStrip mIndicator;
    private Button mPrevious;
    private Button mNext;
    private Adapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From Lollipop on, content is laid out behind the status bar; older versions keep the
        // default window layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }

        Intent intent = getIntent();
        mDevice = intent.getParcelableExtra(EXTRA_DEVICE);
        mController = DeviceManager.getInstance().getController(mDevice, false);

        ImageView cover = (ImageView) findViewById(R.id.cover);
        mPager = (CustomViewPager) findViewById(R.id.pager);
        // With swiping off, pages change only through onClick, which is also where the device row
        // is inserted before the wizard advances.
        mPager.setSwipeEnabled(false);
        mIndicator = (PagerCircleStrip) findViewById(R.id.indicator);
        mPrevious = (Button) findViewById(R.id.previous);
        mNext = (Button) findViewById(R.id.next);

        mAdapter = new Adapter(getSupportFragmentManager());
        mAdapter.add(new PressBridgeFragment());
        // With EXTRA_PRESS_LINK present there is only the press page and mValues stays null;
        // onClick checks for a single page first, so the insert path is never reached.
        if (!intent.hasExtra(EXTRA_PRESS_LINK)) {
            mAdapter.add(new SuccessBridgeAddedFragment());
            mValues = new ContentValues();
            mValues.put("uuid", mDevice.uuid);
            mValues.put("friendlyName", DeviceUtils.getFriendlyName(mDevice));
            mValues.put("modelName", mDevice.modelName);
            mValues.put("displayName", DeviceUtils.getFriendlyName(mDevice));
            mValues.put("incomingCall", false);
            mValues.put("incomingSms", false);
            mValues.put("syncable", true);
        }

        cover.setImageResource(DeviceUtils.getCover(mDevice));
        mPager.setAdapter(mAdapter);
        mPager.addOnPageChangeListener(this);
        mIndicator.setupWithViewPager(mPager);
        mPrevious.setOnClickListener(this);
        mNext.setOnClickListener(this);

        setupIndicator();
        // The result defaults to cancelled, so leaving by Back or by Cancel on the first page
        // reports no device added; only the Next paths set RESULT_OK.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_device_wizard);
    }

    @Override
    public String[] onRegisterScanner() {
        return new String[]{"GATEWARE_SCANNER"};
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPager.removeOnPageChangeListener(this);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = mAdapter.getItem(mPager.getCurrentItem());
        // Back does nothing on the success page, so the user leaves through Finish. On any other
        // page the activity closes, disconnects the controller if it is connected and unregisters
        // mListener.
        if (!(fragment instanceof SuccessBridgeAddedFragment)) {
            super.onBackPressed();
            if (mController.isConnected()) {
                mController.disconnect();
            }
            mController.unregisterDeviceListener(mListener);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mPrevious) {
            int position = mPager.getCurrentItem();
            if (position > 0) {
                mPager.setCurrentItem(position - 1, true);
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        } else if (v == mNext) {
            // A one-page wizard (press-link mode) finishes straight from the press page.
            if (mAdapter.getCount() == 1) {
                setResult(RESULT_OK);
                finish();
            } else {
                int position = mPager.getCurrentItem();
                Fragment fragment = mAdapter.getItem(position);
                // e.g. with two pages, Next at position 0 inserts mValues into devices and moves
                // to 1; Next at 1 finishes with RESULT_OK.
                if (!(fragment instanceof SuccessBridgeAddedFragment)) {
                    mHelper.insert("devices", mValues);
                    mPager.setCurrentItem(position + 1, true);
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        setupIndicator();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public Device getDevice() {
        return mDevice;
    }

    public DeviceController getController() {
        return mController;
    }

    public ContentValues getValues() {
        return mValues;
    }

    /**
     * Page 0 shows Cancel and a disabled Next, labelled Finish when it is the only page; later
     * pages hide Previous and enable Finish. This runs on every page change and on every connect
     * or disconnect, and each run on page 0 disables Next again, so a fragment must call
     * makeNextBtnEnable(true) after it.
     */
    private void setupIndicator() {
        int position = mPager.getCurrentItem();

        if (position == 0) {
            mPrevious.setText(R.string.cancel);

            if (mAdapter.getCount() == 1) {
                mNext.setText(R.string.finish);
            } else {
                mNext.setText(R.string.next);
            }

            mNext.setEnabled(false);
        } else {
            mPrevious.setVisibility(View.GONE);
            mNext.setText(R.string.finish);
            mNext.setEnabled(true);
        }

        mIndicator.invalidate();
    }

    /**
     * Connection changes refresh the buttons through setupIndicator; read and write events are
     * only passed on to the base class.
     */
    private final SimpleDeviceListener mListener = new SimpleDeviceListener() {
        @Override
        public void onConnected(DeviceController controller) {
            super.onConnected(controller);
            setupIndicator();
        }

        @Override
        public void onDisconnected(DeviceController controller, int... reason) {
            super.onDisconnected(controller);
            setupIndicator();
        }

        @Override
        public void onRead(DeviceController controller, String property, Object... value) {
            super.onRead(controller, property, value);
        }

        @Override
        public void onWrite(DeviceController controller, String property, Object... value) {
            super.onWrite(controller, property, value);
        }
    };

    public void makeNextBtnEnable(boolean isEnable){
        mNext.setEnabled(isEnable);
    }

    public void makeCancelBtnEnable(boolean isEnable){
        mPrevious.setEnabled(isEnable);
    }

    /**
     * Keeps fragment instances in a list and getItem returns the same instance each time, which
     * lets onBackPressed and onClick identify the current page with instanceof.
     */
    private static class Adapter extends FragmentPagerAdapter {

        private final ArrayList<Fragment> mFragments = new ArrayList<>();

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        public void add(Fragment fragment) {
            mFragments.add(fragment);
            // Lets a page added after setAdapter appear; in onCreate both adds happen before the
            // adapter is attached.
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

    }

}
