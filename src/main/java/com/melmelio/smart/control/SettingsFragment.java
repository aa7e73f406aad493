/*
 * Builds the settings screen from the preferences XML. Click listeners open the rooms, rescue and
 * bridge screens, and change listeners on the two mesh switches send each new value to the
 * analytics tracker. onCreate records the stored mesh values as baselines. onPause compares them
 * with the current stored values and calls MeshUtils.enableMesh if either differs, so the
 * listeners themselves never apply mesh changes. The automatic-mesh switch decides whether the
 * manual mesh switch can be used.
 */
package com.melmelio.smart.control;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.melmelio.core.ConfigHelper;
import com.melmelio.core.util.MeshUtils;
import com.melmelio.smart.control.bridges.BridgeActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class SettingsFragment extends PreferenceFragment
{
	public static final String KEY_SETUP_WIZARD = "pref_setup_wizard";

	public static final boolean DEFAULT_SETUP_WIZARD = true;

	private static final String KEY_MANAGE_ROOMS = "manage_rooms";
	private static final String KEY_RESCUE_PEBBLE = "rescue_pebble";
	private static final String KEY_MANAGE_BRIDGES = "manage_bridges";

	private boolean initialAutoMesh;
	private boolean initialSetupMesh;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// These stored values set both the onPause baselines and the starting enabled state of the
		// manual mesh switch.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		addPreferencesFromResource(R.xml.preferences);

		final PreferenceScreen preferenceScreen = getPreferenceScreen();

		// A disabled preference cannot be toggled, so in demo mode neither mesh value can change
		// from this screen.
		if (BuildConfig.DEMO_MODE)
		{
			getPreferenceScreen().findPreference("pref_auto_mesh").setEnabled(false);
			getPreferenceScreen().findPreference("pref_enable_mesh").setEnabled(false);
		}

		// Every key looked up here must exist in R.xml.preferences, because each result is used
		// without a null check.
		Preference myPref = findPreference(KEY_MANAGE_ROOMS);
		myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				Intent intent = new Intent(getActivity(), RoomsActivity.class);
				startActivity(intent);
				// Returning true marks the click as handled.
				return true;
			}
		});

		myPref = findPreference(KEY_RESCUE_PEBBLE);
		myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				Intent intent = new Intent(getActivity(), RescuePebbleActivity.class);
				startActivity(intent);
				return true;
			}
		});

		myPref = findPreference("pref_auto_mesh");
		// If nothing is stored yet, the default true makes the baseline count automatic mesh as
		// on.
		initialAutoMesh = prefs.getBoolean("pref_auto_mesh", true);
		myPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// newValue is the Boolean the switch is about to store, so the cast assumes a
				// two-state preference.
				boolean enabled = (boolean) newValue;
				Preference setupMesh = getPreferenceScreen().findPreference("pref_enable_mesh");
				// For example, turning automatic mesh on (true) disables the manual mesh switch,
				// and turning it off enables it again.
				setupMesh.setEnabled(!enabled);
				setupMesh.setSelectable(!enabled);

				Tracker tracker = ((SmartControlApplication) getActivity().getApplication()).getTracker();
				tracker.send(new HitBuilders.EventBuilder().setCategory("General").setAction("Automatic mesh").setLabel(String.valueOf(enabled)).build());

				// Returning true lets the value be persisted, and onPause later compares that
				// value with the baseline.
				return true;
			}
		});

		myPref = findPreference("pref_enable_mesh");
		// Stored value, used as the baseline for the change check in onPause.
		initialSetupMesh = prefs.getBoolean("pref_enable_mesh", false);
		// This matches the listener above: the switch is enabled only outside demo mode and while
		// automatic mesh is stored as off.
		myPref.setEnabled(!BuildConfig.DEMO_MODE && !prefs.getBoolean("pref_auto_mesh", false));
		myPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				boolean enabled = (boolean) newValue;

				Tracker tracker = ((SmartControlApplication) getActivity().getApplication()).getTracker();
				tracker.send(new HitBuilders.EventBuilder().setCategory("General").setAction("Enable mesh").setLabel(String.valueOf(enabled)).build());

				return true;
			}
		});

		myPref = findPreference(KEY_MANAGE_BRIDGES);
		// Outside the ConfigHelper.isAwoX() case, the bridges entry is removed from the screen
		// instead of getting a listener.
		if (ConfigHelper.isAwoX())
		{
			myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					Intent intent = new Intent(getActivity(), BridgeActivity.class);
					startActivity(intent);
					return true;
				}
			});
		}
		else
		{
			preferenceScreen.removePreference(myPref);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// For example, opened with auto on and mesh off, turning auto off makes the first test
		// differ, so enableMesh runs. Toggling a switch and back leaves both equal. The baselines
		// are set only in onCreate, so after a change, every later pause of this fragment instance
		// also calls enableMesh.
		if ((initialAutoMesh != prefs.getBoolean("pref_auto_mesh", true)) || (initialSetupMesh != prefs.getBoolean("pref_enable_mesh", false)))
		{
			MeshUtils.enableMesh(getActivity());
		}
	}
}
