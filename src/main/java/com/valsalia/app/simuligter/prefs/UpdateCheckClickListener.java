/*
 * Forwards clicks on the update-check preference to the owning SettingsActivity's checkForUpdates,
 * and returns true to mark them handled.
 */
package com.valsalia.app.simuligter.prefs;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

class UpdateCheckClickListener implements OnPreferenceClickListener {
	final SettingsActivity activity;
	
	UpdateCheckClickListener(SettingsActivity activity) {
		this.activity = activity;
	}
	
	public boolean onPreferenceClick(Preference preference) {
		activity.checkForUpdates();
		
		return true;
	}
}
