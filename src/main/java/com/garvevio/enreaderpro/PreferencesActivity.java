/*
 * Shows the settings screen by inflating the preferences XML resource into a PreferenceActivity.
 */
package com.garvevio.enreaderpro;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.garvevio.enreaderfree.R;

/**
 * The settings screen; the reader reads these keys through the default shared preferences.
 */
public class PreferencesActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must follow super.onCreate, which sets up the activity that the inflated preference
		// hierarchy is attached to.
		addPreferencesFromResource(R.xml.preferences);
	}
}
