package com.melmelio.smart.control;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.melmelio.core.DeviceController;
import com.melmelio.core.model.Item;

import java.util.ArrayList;

/**
 * Une classe de base pour un controleur liée à un item.
 */
public abstract class DeviceControlFragment extends DeviceListenerFragment implements InternalStateChanged
{
    /**
     * Time in milliseconds the spinner stays up before the UI is released automatically, counted
     * from when the spinner appears.
     */
    private static int DELAY_PROGRESS_TIMEOUT = 5000;

	private static String TAG = "DeviceControlFragment";
	
	protected SharedPreferences mPreferences;
	
	protected ProgressBar mProgressBar;
	protected boolean mBlocUIFlag = false;
    protected int mProgressTimeoutDelay = DELAY_PROGRESS_TIMEOUT;
    /**
     * Bound to the looper of the thread that creates the fragment, so all posted runnables run
     * there.
     */
    private final Handler mHandler = new Handler();

    protected LinearLayout mProgressBarOwner;

    protected DeviceControlActivity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must be a DeviceControlActivity; any other activity throws a ClassCastException
        // here.
        mActivity = ((DeviceControlActivity) activity);
        mActivity.onAttach(this);

        mPreferences = activity.getSharedPreferences(PowerStatePreferences.PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override public void onDetach() {
        super.onDetach();
        // After this mActivity is null, so getItem, isDoorbell and getControllers may only be
        // called while attached.
        mActivity.onDetach(this);
        mActivity = null;
    }

    // Affichage de la progression et blocage des actions périphériques sur l'IHM
    protected void blockUI() {
        // durée d'attente de l'affichage du loader
        final int LOADER_APPEARANCE_DELAY = 1000;
        mProgressTimeoutDelay = DELAY_PROGRESS_TIMEOUT;
        if (mProgressBar != null && mProgressBarOwner != null)
	    {
            // cf description de la constante
            mProgressBarOwner.setVisibility(View.VISIBLE);
            mProgressBarOwner.setClickable(true);
            mBlocUIFlag = true;
            mHandler.postDelayed(mShowProgress, LOADER_APPEARANCE_DELAY);
	    }
	}

    protected void blockUI(int miliTimeout){
        blockUI();
        // Set after blockUI so it overrides the default; this still works because mShowProgress
        // reads the delay only when it runs, 1000 ms later.
        mProgressTimeoutDelay = miliTimeout;
    }

	protected void releaseUI() {
		if (mBlocUIFlag) {
            // Running the timeout directly also cancels a spinner that has not appeared yet and
            // the pending timeout.
            mProgressTimeout.run();
		}
	}

    private final Runnable mShowProgress = new Runnable() {
        public void run() {
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
                mHandler.postDelayed(mProgressTimeout, mProgressTimeoutDelay);
            }
        }
    };

    private final Runnable mProgressTimeout = new Runnable() {
        @Override
        public void run() {
            if (mProgressBar != null && mProgressBarOwner != null) {
                mHandler.removeCallbacks(mShowProgress);
                mHandler.removeCallbacks(mProgressTimeout);
                mProgressBar.setVisibility(View.GONE);
                mProgressBarOwner.setVisibility(View.GONE);
                mBlocUIFlag = false;
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mBlocUIFlag = false;
    }

    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// These ids are optional in the layout; if they are missing, the views are null and
		// blockUI does nothing.
		mProgressBarOwner = (LinearLayout) view.findViewById(R.id.progress_bar_owner);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
	}

    /**
     * Utilisé pour retrouver l'item associé à ce controleur.
     */
    public Item getItem() {
        return mActivity.getItem();
    }

    protected boolean isDoorbell(){
        return mActivity.mIsDoorbell;
    }

    /**
     * Utilisé pour retrouver la liste des controleurs actuelle.
     */
    public ArrayList<DeviceController> getControllers() {
        return mActivity.getControllers();
    }

    @Override
    public void onInternalStateChanged(STATE_FIELD field, String value) {}

    /**
     * Called by the parent activity when the device goes from online to offline.
     */
    public void deviceOffline() {}

    /**
     * Called by the parent activity when the device goes from offline to online.
     */
    public void deviceOnline() {}

    /**
     * Called by the parent activity to read the offline properties.
     */
    public void readOfflineProperties() {}
}
