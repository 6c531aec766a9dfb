/*
 * Shows a settings screen built from pref_compass, whose values go into the default shared
 * preferences that optionPref.load reads.
 */
package com.fenvera.app.compassk;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class prefCompass extends PreferenceActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource( R.xml.pref_compass);
	}

}
